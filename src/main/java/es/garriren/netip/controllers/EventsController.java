/*
 * Drives scheduled playback and display power from the Events schedule; TimerController polls it
 * through checkTime. Each check starts two worker threads. CheckEvent finds the event due now and
 * hands its playlist to PlayerController. CheckDisplayEvent applies 'on' and 'off' display events
 * through DisplayController. The workers share eventActual and displayEventActual with the
 * controller, and each one nulls its own thread field when it finishes, so a later check can start
 * it again. While an 'off' display event is current, event playback is not changed until that
 * event is replaced or cleared.
 */
package es.garriren.netip.controllers;

import es.garriren.netip.controllers.display_drivers.DisplayDriverBase;
import es.garriren.netip.entities.Events;
import es.garriren.netip.entities.events.DisplayEvent;
import es.garriren.netip.entities.events.Event;
import es.garriren.netip.listeners.ScreenSaverListener;
import es.garriren.netip.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Timer Controller to run events
 */
public class EventsController implements TimerController.TimerControllerInterface
{
    /**
     * 30 seconds in milliseconds: the minimum gap checkTime keeps between calls to check.
     */
    private static final long INTERVAL = 1000 * 30;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final EventsController eventsController = new EventsController();
    public static EventsController getInstance() {
        return EventsController.eventsController;
    }
    public static boolean isDisplayEventOFF() {
        // True while the last applied display event has type 'off', compared case-sensitively.
        return (getInstance().displayEventActual != null && getInstance().displayEventActual.getType().equals("off"));
    }

    private EventsController() {}

    private Event eventActual;
    public Event getEventActual(){
        return this.eventActual;
    }
    private DisplayEvent displayEventActual;
    private Thread threadChecking;
    private Thread threadDisplaying;
    public void clear()
    {
        // Resetting last lets the next checkTime run check at once. Clearing both events makes the
        // workers treat whatever is due next as new.
        last = 0;
        this.eventActual = null;
        this.displayEventActual = null;
    }
    private long last = 0;
    public void check()
    {
        // The time is stamped even when the workers are still busy, so a skipped check still
        // delays the next one by a full interval.
        last = System.currentTimeMillis();
        // New workers start only when neither thread is alive.
        if((this.threadChecking == null || !this.threadChecking.isAlive())
                && (this.threadDisplaying == null || !this.threadDisplaying.isAlive()))
        {
            // With no schedule loaded, no workers start, and the player is given a null playlist
            // in events mode.
            if(Events.getInstance() == null)
                PlayerController.RUN(null, PlayerController.PLAY_MODE.MODE_EVENTS);
            else
            {
                // A thread is started only when its field is null; each worker nulls its field in
                // a finally block.
                if(this.threadChecking == null)
                {
                    this.threadChecking = new Thread(new CheckEvent(this));
                    this.threadChecking.start();
                }
                if(this.threadDisplaying == null)
                {
                    this.threadDisplaying = new Thread(new CheckDisplayEvent(this));
                    this.threadDisplaying.start();
                }
            }
        }
    }

    // --- Interface functions ---
    @Override
    public void checkTime() {
        // E.g. with last at 100000 ms, every tick before 130000 returns without doing any work.
        if(System.currentTimeMillis() - last < INTERVAL)
            return;
        check();
    }
    @Override
    public TimerController.STATUS getStatus() {
        return TimerController.STATUS.running;
    }

    // --- Run Threads ---
    /** Check if any event has changes (play, stop ...). */
    private static class CheckEvent implements Runnable
    {
        private final EventsController eventsController;
        CheckEvent(EventsController eventsController)
        {
            this.eventsController = eventsController;
        }
        @Override
        public void run() {
            try {
                this.makeCheck();
            }catch (Exception ex){
                Logger.e(this, "run", "Checking event", ex);
            }finally {
               // Cleared in finally, even after an exception, so check can start a new worker next
               // time.
               eventsController.threadChecking = null;
            }
        }

        private void makeCheck()
        {
            Events events = Events.getInstance();
            // ignore when no events item
            if(events == null)
                return;

            // check in display only pause when event OFF is running or is due now
            if(eventsController.displayEventActual != null)
            {
                // While 'off' is current, the player that the off event cleared is left stopped.
                if(eventsController.displayEventActual.getType().equals("off"))
                    return;
            }
            DisplayEvent _displayEventNow = events.getDisplayEventNow();
            // Also skips when an 'off' event is due but CheckDisplayEvent, running in parallel,
            // has not applied it yet.
            if(_displayEventNow != null && "off".equals(_displayEventNow.getType()))
                return;

            // get event now
            Event _eventInCourse = events.getEventNow();

            // when not event stop currently player and clear actual variable
            if(_eventInCourse == null)
            {
                Logger.w(this, "makeCheck", "No events loaded");
                PlayerController.RUN(null, PlayerController.PLAY_MODE.MODE_EVENTS, null);
                // Forgetting the event makes the next due event start as new.
                if(eventsController.eventActual != null)
                    eventsController.eventActual = null;
                return;
            }

            // ignore event without playlist.
            if (_eventInCourse.getPlaylistLength() == 0)
            {
                Logger.w(this, "makeCheck","Event without playlist ["+_eventInCourse+"].");
                PlayerController.RUN(null, PlayerController.PLAY_MODE.MODE_EVENTS);
                return;
            }

            // ignore when is same event
            if ( (eventsController.eventActual == null || (eventsController.eventActual != _eventInCourse && eventsController.eventActual.allowInterrupt())) )
            {
                eventsController.eventActual = _eventInCourse;
                Logger.i(this, "makeCheck","Running event [" + _eventInCourse+"][mode:"+ PlayerController.PLAY_MODE.MODE_EVENTS +"]");
                Event.TimeShare timeshare = _eventInCourse.getTimeshare();
                Map<PlayerController.ITEM_EXTRA_KEYS, Object> extras = null;
                if(timeshare != null)
                {
                    extras = new HashMap<>();
                    // With time sharing, the playlist passes through timeshare.init, and the
                    // result goes to the player as the TIME_SHARE extra alongside the plain
                    // playlist.
                    extras.put(PlayerController.ITEM_EXTRA_KEYS.TIME_SHARE, timeshare.init(_eventInCourse.getPlaylistList()));
                    Logger.i(this, "makeCheck","Detect event with time share ["+timeshare+"]");
                }
                PlayerController.RUN(_eventInCourse.getPlaylistList(), PlayerController.PLAY_MODE.MODE_EVENTS, extras);
                return;
            }
            Logger.i(this, "makeCheck","same event or can not be interrupted.");
        }
    }

    /** Check if any display event has changes (ON, OFF). */
    private static class CheckDisplayEvent implements Runnable
    {
        private final EventsController eventsController;
        CheckDisplayEvent(EventsController eventsController) {
            this.eventsController = eventsController;
        }

        @Override
        public void run() {
            try {
                this.makeCheck();
            }catch (Exception ex){
                Logger.e(this, "run", "Checking Display Events", ex);
            }finally {
                eventsController.threadDisplaying = null;
            }
        }
        public void makeCheck()
        {
            Events events = Events.getInstance();
            // Stop and clear display events
            if(events == null)
            {
                eventsController.displayEventActual = null;
                return;
            }

            // load display events in course
            DisplayEvent _eventInCourse = events.getDisplayEventNow();
            // ignore when not event, stop and clear display events
            if (_eventInCourse == null)
            {
                Logger.w(this, "makeCheck", "no events loaded");
                if(eventsController.displayEventActual != null)
                    eventsController.displayEventActual = null;
                return;
            }

            // ignore if the event is the same
            if (eventsController.displayEventActual != null && eventsController.displayEventActual== _eventInCourse)
            {
                Logger.i(this, "makeCheck", "same event [" + _eventInCourse + "].");
                return;
            }

            // load
            eventsController.displayEventActual = _eventInCourse;
            // run the display event
            Logger.i(this, "makeCheck", "Running event [" + _eventInCourse + "]");
            // Only 'on' and 'off' trigger actions; any other type is recorded and nothing else
            // happens.
            switch (_eventInCourse.getType())
            {
                case "off":
                    DisplayController.EXECUTE(DisplayDriverBase.REQUEST.POWER_OFF, null);
                    // Clear and stop periods
                    Logger.w(this, "makeCheck", "Clear events, Display Events OFF loaded.");
                    // Clearing the player and forgetting the current event means that, once 'off'
                    // ends, CheckEvent starts the due event afresh.
                    PlayerController.CLEAR();
                    // if current event playeling clear var reference
                    if(eventsController.eventActual != null)
                        eventsController.eventActual = null;
                    break;
                case "on":
                    DisplayController.EXECUTE(DisplayDriverBase.REQUEST.POWER_ON, null);
                    ScreenSaverListener.RESTART();
                    break;
            }
        }
    }
}
