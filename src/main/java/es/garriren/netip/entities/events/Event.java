/*
 * Models a scheduled playback event: the EventBase time window plus an id, a name, playlists, an
 * interrupt flag and optional time-sharing rules. load fills the window fields and turns nulls
 * into empty strings, so the string comparisons in EventBase never meet null. load returns this so
 * calls can be chained. isActiveInTime adds a once-per-day rule by remembering the date of its
 * last match. The nested TimeShare splits a cycle duration among playlists by percentage. Its init
 * must run before any per-playlist duration is read.
 */
package es.garriren.netip.entities.events;

import es.garriren.netip.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Event extends EventBase {

    private final String TYPE_BUCLE = "bucle";
    /**
     * A type value for events that may match only once per calendar date.
     */
    private final String TYPE_ONCE = "once";
    private long id;
    private String name;
    private String schedule;
    private boolean allow_interrupt;
    private TimeShare timeshare;
    private String[] playlists;
    /**
     * The date part, the first ten characters of the time string, of the most recent successful
     * match. It stays null until the first match.
     */
    private String last;

    /**
     * Events can be interrupted unless they are told otherwise.
     */
    public Event() {
        allow_interrupt = true;
        last = null;
    }

    /**
     * A null priority, allow_interrupt or type keeps the current value. Null text fields become
     * empty, and EventBase treats empty as no limit. playlists is stored as given, even when null.
     */
    public Event load(Integer priority, String start_date, String end_date, String week_days, String range_hour_start, String range_hour_end, Boolean allow_interrupt, String type, String[] playlists) {
        if (priority!= null) this.priority = priority;
        if (allow_interrupt != null) this.allow_interrupt = allow_interrupt;
        if (type!= null) this.type = type;
        if (end_date == null) end_date = "";
        if (range_hour_start == null) range_hour_start = "";
        if (range_hour_end == null) range_hour_end = "";
        if (week_days == null) week_days = "";
        this.start_date = start_date == null ? "" : start_date;
        this.end_date = end_date;
        this.range_hour_start = range_hour_start;
        this.range_hour_end = range_hour_end;
        this.week_days = week_days;
        this.playlists = playlists;
        return this;
    }

    public long getId() { return this.id; }
    public String getName() { return this.name; }
    public boolean allowInterrupt() { return allow_interrupt; }
    public String[] getPlaylistList() { return playlists; }
    /**
     * A null list counts as 0 playlists, so callers can loop without checking for null.
     */
    public int getPlaylistLength() { return playlists == null ? 0 : playlists.length; }
    public TimeShare getTimeshare() { return timeshare; }

    @Override
    public  boolean isActiveInTime(String sTime, String sWeekDay) {
        // Every successful match overwrites last. For a once event, the first match on a date
        // returns true, and later calls with the same date prefix return false until the date
        // changes. The order of calls therefore matters.
        if (super.isActiveInTime(sTime, sWeekDay)) {
            // Takes the first ten characters as the date, as in a yyyy-MM-dd HH:mm value.
            String sNow = sTime.substring(0, 10);

            // Si es de tipo once, no reprogramo si ya en las asignaciones ha pasado en la fecha actual
            if (type.equals(TYPE_ONCE) && last != null && last.equals(sNow)) return false;

            last = sNow;

            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sPl = new StringBuilder();
        if (playlists != null && playlists.length != 0)
            for (String pl : playlists) {
                if (sPl.length() > 0) sPl.append(",");
                sPl.append(pl);
            }
        else
            sPl.append("[PLAYLISTS_EMPTY]");
        return "{" + getClass().getSimpleName() +
                ".[" + id + "." + name +
                ";" + schedule + "SCH" +
                ";" + super.toString() +
                ";" + (allowInterrupt() ? "" : "Not_") + "AllowInterrupt" +
                ";PL(" + sPl + ")" +
                ";" + (timeshare != null ? "TS:" + timeshare : "no_time_share") +
                "]}";
    }

    /**
     * Splits one cycle among playlists by percentage. The keys of percents and durations are the
     * ids passed to init. getDurationForPlaylist looks up "content_" plus the numeric id, so the
     * ids given to init must use that form, or lookups return 0.
     */
    public static class TimeShare {
        public static final String MODE_ADD_EXTRA_TO_OTHER_PLAYLIST = "add_extra_to_other_playlist";
        public static final String MODE_ALLOW_BREAK_RESOURCE = "allow_break_resource";
        public static final String MODE_REDUCE_EXTRA_NEXT_PLAY = "reduce_extra_next_play"; // DEFAULT

        private Long cycle_duration;
        private Map<String, Double> percents;
        /**
         * transient, so Java serialization leaves it out; init rebuilds it from percents.
         */
        private final transient Map<String, Long> durations = new HashMap<>();
        private String mode;

        /**
         * Returns 0 while no cycle is set, before init fills in the default.
         */
        public long getCycleDuration() { return this.cycle_duration == null ? 0 : this.cycle_duration; }
        public long getDurationForPlaylist(long id_playlist) { Long dur = durations.get("content_" + id_playlist); return dur == null ? 0 : dur; }
        public String getMode() { return mode; }

        /**
         * Fills in defaults in a fixed order: cycle length, missing percents, durations, then
         * mode. The default cycle is 5 minutes per playlist, so 3 ids give 900000 ms. Missing
         * percents are only filled when fewer entries than ids are given. With as many entries or
         * more, any id without a percent gets no duration.
         */
        public TimeShare init(String[] ids_playlist) {
            // Duracion del ciclo por defecto, si no lo fijan lo calculo. 5 min. por item
            if (cycle_duration == null || cycle_duration <= 0) cycle_duration = ids_playlist.length * 5 * 60 * 1000L;
            // Busco el numero de items con porcentaje añadido, si no se añade alguno se asigna el 100/length_without_percents para todos
            if (percents == null || percents.size() < ids_playlist.length) {
                // Construyo los que no tienen porcentaje
                double percent_default = 0;
                // With no percents at all, every id gets an equal share, so 3 ids give 33.33 each.
                if (percents == null) {
                    percents = new HashMap<>();
                    percent_default = (double) 100 / (double) ids_playlist.length;
                }
                else {
                    // Busco que porcentaje queda libre
                    double percent_occupied = 0;
                    for (Map.Entry<String, Double> p: percents.entrySet()) {
                        percent_occupied += p.getValue();
                    }
                    // The free share is split among the ids that have no percent. For ids a, b and
                    // c with {a:50}, 50 is taken, and (100-50)/(3-1) gives 25 each for b and c.
                    percent_default = (100 - percent_occupied) / (double) (ids_playlist.length - percents.size());
                }

                // Asigno porcentaje por defecto a todos los id's que no tengan porcentaje
                for (String id : ids_playlist) {
                    if (!percents.containsKey(id)) percents.put(id, percent_default);
                }
            }

            // Creo la lista de tiempos que tendra que consumir cada contenido
            durations.clear();
            for (Map.Entry<String, Double> p: this.percents.entrySet()) {
                // Math.round on the double gives whole milliseconds. A cycle of 900000 ms at 25
                // gives 225000.
                this.durations.put(p.getKey(), Math.round(cycle_duration * p.getValue() / 100));
            }

            // Si no se indica el modo, por defecto lo coloco en reduce_extra_next_play
            if (mode == null || mode.length() == 0 || Arrays.binarySearch(new String[] {MODE_ADD_EXTRA_TO_OTHER_PLAYLIST, MODE_ALLOW_BREAK_RESOURCE, MODE_REDUCE_EXTRA_NEXT_PLAY}, mode) < 0) mode = MODE_REDUCE_EXTRA_NEXT_PLAY;

            // At this point mode is one of the three constants. The binarySearch above works
            // because its array is in sorted order. An unknown, empty or null mode falls back to
            // reduce_extra_next_play.
            Logger.i(this, "init", "Initial construction: " + this);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder str_pers = new StringBuilder();
            if (this.percents == null)
                str_pers.append("no_percents");
            else {
                for (Map.Entry<String, Double> pers : this.percents.entrySet()) {
                    if (str_pers.length() > 0) str_pers.append(",");
                    // Before init, durations has no entries, so %d prints null for each percent.
                    str_pers.append(String.format(Locale.getDefault(), "%s:%.2f(%d)", pers.getKey(), pers.getValue(), durations.get(pers.getKey()) ));
                }
                str_pers.insert(0, "percents:");
            }
            return "{" + getClass().getSimpleName() +
                    ".[" + (cycle_duration == null ? "no_cycle_duration" : "cycle:" + cycle_duration) +
                    ";" + str_pers +
                    ";" + "mode:" + mode +
                    "]}";
        }
    }
}
