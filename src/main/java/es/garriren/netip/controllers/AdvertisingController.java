/*
 * Keeps the advertising events that are still pending, grouped by type string, and rebuilds this
 * set each time updateEvents delivers new Events. A rebuild first finishes the old wrappers so
 * time_repeat entries leave TimerController, then wraps every event pending at the current date.
 * Wrapping a time_repeat event registers it with TimerController using its last time and interval.
 * The timer then calls getStatus to decide whether it is running, and calls checkTime, which plays
 * the event's playlists in advertising mode. Counting and happy-hour queries re-check the dates at
 * call time.
 */
package es.garriren.netip.controllers;

import es.garriren.netip.entities.Events;
import es.garriren.netip.entities.events.AdvertisingEvent;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdvertisingController implements Events.EventsInterface {

    /**
     * Key is the event type string; each list holds wrappers that were pending when the map was
     * built.
     */
    private final ConcurrentHashMap<String, ArrayList<AdvertisingCommonEvent>> map = new ConcurrentHashMap<>();
    private static AdvertisingController instance; //NOSONAR
    /**
     * Lazily creates the single shared instance on first call.
     */
    public static AdvertisingController getInstance() {
        if (instance == null) {
            instance = new AdvertisingController();
        }
        return instance;
    }
    private AdvertisingController() {}

    private void setAdvertisingList(AdvertisingEvent[] list) {
        // Old wrappers are finished before clearing, otherwise their time_repeat timers would keep
        // firing.
        if (this.map.size() > 0) {
            for (ArrayList<AdvertisingCommonEvent> child : this.map.values()) {
                if (child == null) continue;
                for (AdvertisingCommonEvent current : child) {
                    current.finish();
                }
            }
            this.map.clear();
        }
        if (list == null || list.length == 0) {
            Logger.d(this, "setAdvertisingList", "Without advertising associated.");
            return;
        }

        //ADD EVENTS
        final String date = Constants.SIMPLE_DATE_FORMAT.format(new Date());
        for (AdvertisingEvent current : list) {
            // Events no longer pending are dropped here and never reach the map.
            if (current.isPendingInTime(date)) {
                ArrayList<AdvertisingCommonEvent> advertisings = this.map.get(current.getType());
                if (advertisings == null) {
                    this.map.put(current.getType(), advertisings = new ArrayList<>());
                }
                advertisings.add(new AdvertisingCommonEvent(current));
            }
        }

        //LOG
        Logger.i(this, "setAdvertisingList", "-------------------------");
        Logger.i(this, "setAdvertisingList", "ADVERTISING ASSOCIATED:");
        for (String key : ((AbstractMap<String, ArrayList<AdvertisingCommonEvent>>) this.map).keySet()) {
            ArrayList<AdvertisingCommonEvent> advertisings = this.map.get(key);
            if (advertisings != null) {
                Logger.i(this, "setAdvertisingList", "  [" + key + ":" + advertisings.size() + "]");
            }
        }
        Logger.i(this, "setAdvertisingList", "-------------------------");
    }

    public int getAdvertisingNum(AdvertisingEvent.TYPE type) {
        return getAdvertisingNum(type, null);
    }

    /**
     * A null value matches every event of the type. Pending state is checked again, so events that
     * expired since the last rebuild are not counted.
     */
    public int getAdvertisingNum(AdvertisingEvent.TYPE type, String value) {
        List<AdvertisingCommonEvent> list = map.get(type.toString());
        int total = 0;
        if (list != null) {
            String date = Constants.SIMPLE_DATE_FORMAT.format(new Date());
            for (AdvertisingCommonEvent current : list) {
                if ((value == null || value.equals(current.getEvent().getValue()))
                        && current.getEvent().isPendingInTime(date)) {
                    total ++;
                }
            }
        }
        return total;
    }

    public String[] getHappyHourNow(AdvertisingEvent.HAPPY_TYPE type) {
        ArrayList<String> list = new ArrayList<>();
        // This local shadows the field and holds only the happy_hour list.
        ArrayList<AdvertisingCommonEvent> map = this.map.get(AdvertisingEvent.TYPE.happy_hour.toString());
        if (map != null && map.size() > 0) {
            String date = Constants.SIMPLE_DATE_FORMAT.format(new Date());
            // Calendar numbers days from Sunday as 1, so subtracting 1 gives 0 for Sunday to 6 for
            // Saturday; Wednesday gives "3".
            String weekday = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
            for (AdvertisingCommonEvent current : map) {
                // Events without playlists can't contribute and are skipped.
                if (current.getEvent().getPlaylistList() == null) continue;
                if (type.toString().equals(current.getEvent().getValue())
                        && current.getEvent().isActiveInTime(date, weekday)) {
                    Logger.d(this, "getHappyHourNow", "HAPPY HOUR add ["
                            + current.getEvent().getPlaylistList().length + "] playlist");
                    list.addAll(Arrays.asList(current.getEvent().getPlaylistList()));
                }
            }
        }
        Logger.i(this, "getHappyHourNow", "Found HAPPY HOUR [" + list.size() + "]");
        // Returns null instead of an empty array when no happy hour applies.
        return list.size() > 0 ? list.toArray(new String[0]) : null;
    }



    /*******************************
     * INTERFACE EVENTS INTERFACE
     *******************************/

    @Override
    public void updateEvents(Events events) {
        // A null Events object clears all advertising and stops their timers.
        AdvertisingEvent[] list = (events == null ? null : events.getAdvertisingEventsList());
        setAdvertisingList(list);
    }


    /************
     * TO STING *
     ************/

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Builds a summary such as "{AdvertisingController.[time_repeat:2, happy_hour:1]}", or
        // NO_ITEMS when the map is empty.
        for (String key : ((AbstractMap<String, ArrayList<AdvertisingCommonEvent>>) map).keySet()) {
            ArrayList<AdvertisingCommonEvent> advertisings = map.get(key);
            if (advertisings != null) {
                builder.append(String.format(((builder.length() > 0 ? ", " : "") + "%s:%d"), key, advertisings.size()));
            }
        }
        return "{" + this.getClass().getSimpleName() + ".[" + (builder.length() > 0 ? builder.toString() : "NO_ITEMS") + "]}";
    }




    /********************
     * ADVERTISING CLASS
     ********************/

    private static class AdvertisingCommonEvent implements TimerController.TimerControllerInterface {

        private final AdvertisingEvent event;

        /**
         * Calls init() on the event each time it is wrapped, which happens on every list rebuild.
         */
        private AdvertisingCommonEvent(AdvertisingEvent event) {
            this.event = event;
            event.init();
            if (event.getType().equals(AdvertisingEvent.TYPE.time_repeat.toString())) {
                // Only time_repeat events are timer-driven; other types are read through the query
                // methods.
                TimerController.ADD(this, event.getLast(), event.getInterval());
            }
        }

        private AdvertisingEvent getEvent() {
            return event;
        }

        private void finish() {
            // Removes exactly the wrappers that the constructor registered with the timer.
            if (event.getType().equals(AdvertisingEvent.TYPE.time_repeat.toString())) {
                TimerController.REMOVE(this);
            }
        }

        @Override
        public void checkTime() {
            Logger.i(this, "checkTime", "Running advertising > " + this);
            // Called by the timer; plays the event's playlists in advertising mode.
            PlayerController.RUN(event.getPlaylistList(), PlayerController.PLAY_MODE.MODE_ADVERTISING, null);
        }

        /**
         * Running while the event is active at the current date and weekday. Once it is no longer
         * even pending, the wrapper removes itself from the timer so it stops being polled.
         */
        @Override
        public TimerController.STATUS getStatus() {
            final String date = Constants.SIMPLE_DATE_FORMAT.format(new Date());
            final String weekday = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);

            Logger.d(this, "getStatus", "Checking active time for advertising " + this);
            if (event.isActiveInTime(date, weekday)) {
                return TimerController.STATUS.running;
            }
            if (!event.isPendingInTime(date)) {
                Logger.w(this, "getStatus", "Advertising out of time (" + this + "), remove from timer.");
                TimerController.REMOVE(this);
            }
            return TimerController.STATUS.stopped;
        }
    }
}
