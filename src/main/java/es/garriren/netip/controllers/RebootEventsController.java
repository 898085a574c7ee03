/*
 * Schedules one device reboot at the earliest time among the reboot events it receives.
 * updateEvents computes that time and re-registers with TimerController when the stored time is
 * unset, past or different, or unregisters when no reboot events remain. checkTime, the timer
 * callback, clears the schedule, waits a grace period and reboots. next holds the scheduled epoch
 * milliseconds, null meaning no timer, and getStatus reports from it.
 */
package es.garriren.netip.controllers;

import es.garriren.netip.entities.Events;
import es.garriren.netip.entities.events.RebootEvent;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommandActions;

import java.util.Date;

/**
 * Class intended to control and manage Reboot Events
 */
public class RebootEventsController implements Events.EventsInterface, TimerController.TimerControllerInterface {
    private static RebootEventsController instance = null;
    public static RebootEventsController getInstance() {
        if(instance == null)
            instance = new RebootEventsController();

        return instance;
    }

    private Long next;
    private RebootEventsController() {
        next = null;
    }

    // Events.EventsInterface methods
    @Override
    public void updateEvents(Events events) {

        // If there are reboot events
        if (events != null && events.hasRebootEvents()) {
            RebootEvent[] data = events.getRebootEventsList();

            // Finds the earliest event time; 0 marks "none yet", so event times of 1000 and 500
            // give 500.
            long newNext = 0;
            for (RebootEvent event : data) {
                long dateMillis = event.getNext();
                if(newNext == 0 || newNext > dateMillis) {
                    newNext = dateMillis;
                }
            }

            // When next timer is null (no date)
            // or date is past
            // or newDate differs
            if(next == null || next < System.currentTimeMillis() || next != newNext) {

                // if next isn't null (and it isn't past or newDate differs), remove existing timer
                if(next != null){
                    TimerController.REMOVE(this);
                }

                next = newNext;
                // The delay is relative to now, with 0L as the last argument.
                TimerController.ADD(this, next - System.currentTimeMillis(), 0L);
            }
        }else{
            if(next != null) {
                TimerController.REMOVE(this);
                next = null;
            }
        }
    }

    //TimerController.TimerControllerInterface methods
    @Override
    public void checkTime() {
        Logger.d(this, "checkTime", "Reboot events reached.");

        // Cleared before the wait so getStatus reports stopped during the grace period.
        TimerController.REMOVE(this);
        next = null;

        try {
            Logger.d(this, "checkTime", "Begin period grace for reboot events.");
            // One minute of grace before rebooting; the thread that called checkTime is blocked
            // for that time.
            Thread.sleep(60000);
        } catch (Exception e) {
            Logger.w(this, "checkTime", "Waiting period grace for reboot events.", e);
        }

        try {
            Logger.d(this, "checkTime", "Finish period grace for reboot events, run Reboot.");
            SystemCommandActions sca = new SystemCommandActions();
            sca.playerREBOOT(null);
        } catch (Exception e) {
            Logger.e(this, "checkTime", "Getting System Command instance.", e);
        }
    }

    @Override
    public TimerController.STATUS getStatus() {
        // Running exactly while a reboot time is stored.
        return (next == null)? TimerController.STATUS.stopped : TimerController.STATUS.running;
    }

    @Override
    public String toString() {
        return "{"
                + this.getClass().getSimpleName()
                + ".["
                + "next:" + ((next == null)? "never" : Constants.SIMPLE_DATE_FORMAT.format(new Date(next)))
                + "]}";
    }
}
