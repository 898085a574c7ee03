/*
 * Works out the next reboot time from range_hour_start, read as H:M:S.
 */
package es.garriren.netip.entities.events;

import java.util.Calendar;

public class RebootEvent extends EventBase {

    public final static int PERIOD_GRACE = 60 * 1000;

    /**
     * Starts from today at that time and adds days until the time is not before now, so 03:00:00
     * checked at 10:00 gives 03:00 tomorrow. The hour needs three colon-separated parts, or
     * parsing throws.
     */
    public long getNext() {
        String[] sStart = range_hour_start.split(":");
        Calendar cEvent = Calendar.getInstance();
        cEvent.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sStart[0]));
        cEvent.set(Calendar.MINUTE, Integer.parseInt(sStart[1]));
        cEvent.set(Calendar.SECOND, Integer.parseInt(sStart[2]));
        cEvent.set(Calendar.MILLISECOND, 0);

        while (cEvent.getTimeInMillis() < System.currentTimeMillis()) cEvent.add(Calendar.DAY_OF_MONTH, 1);
        return cEvent.getTimeInMillis();
    }
}
