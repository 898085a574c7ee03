/*
 * Handles advertising on top of the date, weekday and hour window from EventBase, and the type
 * string chooses how it behaves. For time_repeat events, value holds an interval in seconds. init
 * lines up last with the latest interval boundary, counted from the start date or from today's
 * start hour. For happy_hour events, init fills an empty value with at_the_end. init has to run
 * after the fields are filled, because last and the interval it uses both come from them.
 */
package es.garriren.netip.entities.events;

import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.util.Calendar;
import java.util.Date;

public class AdvertisingEvent extends EventBase {

    public enum TYPE {happy_hour, time_repeat, overlaid}
    public enum HAPPY_TYPE {interleaved, at_the_end}

    private long last;
    private String value = "";
    private String[] playlists;

    public String getValue() {
        return value;
    }

    public long getLast() {
        return last;
    }

    /**
     * Turns value from seconds into milliseconds, so "90" gives 90000. A value that is null or not
     * a number gives 0.
     */
    public long getInterval() {
        long lbase;
        try { lbase = Long.parseLong(value); } catch (Exception e) { return 0; }
        return lbase * 1000;
    }

    public String[] getPlaylistList() { return playlists; }

    public void init() {
        if (type.equals(TYPE.time_repeat.toString())) {
            // Calculo de un base para cortar los mismos minutos
            try {
                long lInterval = Long.parseLong(value) * 1000;
                long lBase = 0;

                // The base is the start date when one is given. Otherwise it is today at
                // range_hour_start, or at midnight, so the repeats fall on the same minutes of
                // each hour.
                if (start_date != null && start_date.length() > 0) {
                    Date dStart = Constants.SIMPLE_DATE_FORMAT.parse(start_date);
                    if (dStart != null) lBase = dStart.getTime();
                }
                else {
                    String sStart = range_hour_start != null && range_hour_start.length() > 0 ? range_hour_start : "00:00";
                    Calendar cBase = Calendar.getInstance();
                    // Reads the hour from characters 0-2 and the minute from characters 3-5, so
                    // the start hour must be written as HH:mm.
                    cBase.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sStart.substring(0,2)));
                    cBase.set(Calendar.MINUTE, Integer.parseInt(sStart.substring(3,5)));
                    cBase.set(Calendar.SECOND, 0);
                    cBase.set(Calendar.MILLISECOND, 0);
                    lBase = cBase.getTimeInMillis();
                }

                // Rounds now down to the latest boundary. With a base of 10:00, an interval of
                // 900000 ms and a time of 10:40, the elapsed 40 minutes leave a remainder of 10
                // minutes, so last becomes 10:30. An interval of zero throws ArithmeticException,
                // which the catch logs, and last keeps its old value.
                last = System.currentTimeMillis() - ((System.currentTimeMillis() - lBase) % lInterval);
                Logger.i(this, "init", "advertising [" + this + "]");

            } catch (Exception e) { Logger.e(this, "init", "Error parsing Date [start_date:" + start_date + "][range_start:" + range_hour_start + "]", e); }

        }
        else if (type.equals(TYPE.happy_hour.toString())) {
            // When no mode is given, happy hour defaults to at_the_end.
            if (value == null || value.length() == 0) value = HAPPY_TYPE.at_the_end.toString();
        }
    }

    @Override
    public String toString() {
        StringBuilder sPls = new StringBuilder();
        if (playlists != null && playlists.length != 0)
            for (String pl : playlists) {
                if (sPls.length() > 0) sPls.append(", ");
                sPls.append(pl);
            }
        else
            sPls.append("[PLAYLIST_EMPTY]");
        // last is printed as a date, so before init it shows the instant 0.
        return "{" + super.toString() + "-" + "-" + getClass().getSimpleName() + ".[value:" + value + ",last:" + Constants.SIMPLE_DATE_FORMAT.format(new Date(last)) + ",playlists:(" + sPls + ")]}";
    }

}
