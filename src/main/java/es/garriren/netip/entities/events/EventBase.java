/*
 * Holds the time window shared by the event types: priority, date bounds, weekdays, hour range and
 * a type string. It decides by plain string comparison whether a given moment falls inside the
 * window. Times are compared as yyyy-MM-dd HH:mm text with the hour starting at index 11, so text
 * order matches time order. An empty field means no limit.
 */
package es.garriren.netip.entities.events;

public class EventBase {
    // Propiedades mapeadas
    int priority = 100;
    String start_date = "";
    String end_date = "";
    String week_days = "";
    String range_hour_start = "";
    String range_hour_end = "";
    protected String type = "";

    public int getPriority() { return priority; }

    public String getType() { return type; }

    /**
     * True while the window has not ended: there is no end date, or the end date sorts after
     * sTime, or it is equal and the hour end has not passed.
     */
    public boolean isPendingInTime(String sTime) {
        return (end_date.length() == 0 || end_date.compareTo(sTime) > 0 ||
                (end_date.compareTo(sTime) == 0 &&
                        (range_hour_end.length() == 0 || range_hour_end.compareTo(sTime.substring(11)) >= 0)) );
    }

    /**
     * Both hour bounds are inclusive, so a range of 09:00-17:00 accepts "17:00" and rejects
     * "17:01". The weekday test uses substring containment, so week_days "135" matches "3". It is
     * skipped when sWeekDay is null or empty.
     */
    public  boolean isActiveInTime(String sTime, String sWeekDay) {
        //Si se puede filtrar por fechas
        if ( (start_date.length() != 0 && start_date.compareTo(sTime) > 0) ||
                (end_date.length() != 0 && end_date.compareTo(sTime) < 0) ||
                (week_days.length() != 0 && sWeekDay != null && sWeekDay.length() != 0 && !week_days.contains(sWeekDay)))
            return false;

        //Si se puede filtrar por horas
        String sHourNow = sTime.substring(11);
        return (range_hour_start.length() == 0 || range_hour_start.compareTo(sHourNow) <= 0) &&
                (range_hour_end.length() == 0 || range_hour_end.compareTo(sHourNow) >= 0);
    }

    /**
     * Covers only the base window fields and the type. Two Events with different ids or playlists
     * but the same window compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof EventBase) &&
                (this.priority == ((EventBase)obj).priority) &&
                this.start_date.equals(((EventBase)obj).start_date) &&
                (this.end_date.equals(((EventBase)obj).end_date)) &&
                (this.week_days.equals(((EventBase)obj).week_days)) &&
                (this.range_hour_start.equals(((EventBase)obj).range_hour_start)) &&
                (this.range_hour_end.equals(((EventBase)obj).range_hour_end)) &&
                (this.type.equals(((EventBase)obj).type));
    }

    @Override
    public String toString() {
        return "{" + getClass().getSimpleName() +
                ".[" + priority + "p" +
                ";" + start_date + "_" + end_date +
                ";" + range_hour_start + "_" + range_hour_end +
                ";" + week_days + "wd" +
                ";" + type + "t" +
                "]}";
    }
}
