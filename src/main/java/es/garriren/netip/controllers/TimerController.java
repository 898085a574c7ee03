/*
 * Keeps two registries of objects implementing TimerControllerInterface and drives their checkTime
 * calls from one shared scheduled executor. Items added with ADD(item) go into a polled list:
 * every 500 ms the executor copies the list under the trafficLight lock and starts a new thread
 * for each item whose status is running. Items added with a start time and period get their own
 * task on the same executor, run once or at a fixed rate aligned to that start time. START creates
 * the executor and schedules the pending fixed items. STOP shuts it down and cancels them but
 * keeps them registered, so a later START reschedules them, while CLEAR drops both registries.
 */
package es.garriren.netip.controllers;

import es.garriren.netip.utils.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimerController {
    /**
     * Poll period in milliseconds; each tick starts a fresh thread per running item without
     * waiting for threads started by earlier ticks.
     */
    private static final long TIMER_COUNTER = 500;
    /**
     * Lock guarding LIST, which is a plain ArrayList; LIST_FUTURE is a concurrent map and is only
     * touched under this lock inside REMOVE.
     */
    private static final Object trafficLight = new Object();
    private static final ArrayList<TimerControllerInterface> LIST = new ArrayList<>();
    private static final ConcurrentMap<TimerControllerInterface, FutureFixed> LIST_FUTURE = new ConcurrentHashMap<>();
    /**
     * Null means stopped; START and STOP use it as the started flag, and ADD with a period
     * schedules at once only when it is non-null.
     */
    private static ScheduledExecutorService scheduled;
    private static Future<?> future;

    /**
     * Null is ignored silently and an item already present by equals is not added twice; once
     * started, the item is polled from the next tick on.
     */
    public static void ADD(TimerControllerInterface controllerInterface) {
        if (controllerInterface == null) {
            return;
        }
        synchronized (trafficLight) {
            if (LIST.contains(controllerInterface)) {
                Logger.d(
                        TimerController.class.getName(),
                        "ADD",
                        "Item just exists [" + controllerInterface + "][size:" + LIST.size() + "]"
                );
            } else {
                LIST.add(controllerInterface);
                Logger.d(
                        TimerController.class.getName(),
                        "ADD",
                        "Item inserted [" + controllerInterface + "][size:" + LIST.size() + "]"
                );
            }
        }
    }

    /**
     * Registers an item to be called at dateTimeStart, an epoch-millisecond time, and then every
     * periodTimer ms, where 0 means a single call. If the timer is running the task is scheduled
     * now, otherwise START schedules it. A negative period is stored and logged here without
     * scheduling, and START would later schedule it as a one-shot.
     */
    @SuppressWarnings("unused")
    public static void ADD(TimerControllerInterface controllerInterface, long dateTimeStart, long periodTimer) {
        if (controllerInterface == null) {
            return;
        }
        // A key already present keeps its original start and period; the new values are dropped.
        if (!LIST_FUTURE.containsKey(controllerInterface)) {
            FutureFixed fixed = new FutureFixed(dateTimeStart, periodTimer);
            LIST_FUTURE.put(controllerInterface, fixed);
            Logger.d(TimerController.class, "ADD", "Future Fixed << " + controllerInterface);
            if (scheduled != null) { // Already started.
                if (periodTimer == 0) {
                    fixed.future = scheduled.schedule(new RunnableFixed(controllerInterface), fixed.getDelay(), TimeUnit.MILLISECONDS);
                    Logger.d(TimerController.class, "ADD", "Future Fixed :: scheduled");
                } else if (periodTimer > 0) {
                    fixed.future = scheduled.scheduleAtFixedRate(new RunnableFixed(controllerInterface), fixed.getDelay(), periodTimer, TimeUnit.MILLISECONDS);
                    Logger.d(TimerController.class, "ADD", "Future Fixed :: scheduled");
                } else {
                    Logger.w(TimerController.class, "ADD", "Future Fixed :: period must be greater than 0 (" + periodTimer + ").");
                }
            }
        } else {
            Logger.d(TimerController.class, "ADD", "Future fixed exists for " + controllerInterface);
        }
    }

    /**
     * Looks in the polled list first, then in the fixed registry, so an item registered in both is
     * removed only from the list by one call.
     */
    public static void REMOVE(TimerControllerInterface controllerInterface) {
        synchronized (trafficLight) {
            if (LIST.contains(controllerInterface)) {
                LIST.remove(controllerInterface);
                Logger.d(
                        TimerController.class.getName(),
                        "REMOVE",
                        "Item removed [" + controllerInterface + "][size:" + LIST.size() + "]"
                );
            } else if (LIST_FUTURE.containsKey(controllerInterface)) {
                FutureFixed fixed = LIST_FUTURE.remove(controllerInterface);
                if (fixed != null) {
                    if (fixed.future != null) {
                        // The entry is already out of the map, so START will not reschedule it;
                        // cancel(false) lets a run already in progress finish.
                        fixed.future.cancel(false);
                        fixed.future = null;
                    }
                }
                Logger.d(
                        TimerController.class.getName(),
                        "REMOVE",
                        "Item Future removed [" + controllerInterface + "][size:" + LIST_FUTURE.size() + "]"
                );
            } else {
                Logger.i(
                        TimerController.class.getName(),
                        "REMOVE",
                        "Item not exists [" + controllerInterface + "][size:" + LIST.size() + "+" + LIST_FUTURE.size() + "]"
                );
            }
        }
    }

    public static void START() {
        if (scheduled != null) {
            Logger.d(TimerController.class.getName(), "START", "Start previously.");
            return;
        }
        Logger.d(TimerController.class.getName(), "START", "Start timer.");

        // The single thread runs the poll task and every fixed task, so a slow checkTime inside a
        // RunnableFixed delays the others, while polled items run on their own threads.
        scheduled = Executors.newSingleThreadScheduledExecutor();
        future = scheduled.scheduleAtFixedRate(() -> {
            // Copying under the lock lets ADD and REMOVE proceed while threads are started and
            // keeps the ArrayList from being iterated during a change.
            TimerControllerInterface[] copy;
            synchronized (trafficLight) {
                copy = LIST.toArray(new TimerControllerInterface[0]);
            }
            // The catch keeps the periodic task alive, since an exception escaping a
            // scheduleAtFixedRate task suppresses all its later runs.
            try {
                for (TimerControllerInterface item : copy) {
                    if (item.getStatus() == STATUS.running) {
                        new RunNotify(item)
                                .start();
                    }
                }
            } catch (Exception e) {
                Logger.e(TimerController.class.getName(), "schedule", "Error checkTime", e);
            }
        }, 0, TIMER_COUNTER, TimeUnit.MILLISECONDS);

        // Add Futures
        for (Map.Entry<TimerControllerInterface, FutureFixed> item : LIST_FUTURE.entrySet()) {
            Logger.i(TimerController.class, "START", "Scheduled future item to add: " + item.getKey().getClass().getSimpleName() + " >> " + item.getKey() + " >> " + item.getValue());
            // Fixed items registered while stopped are scheduled here. getDelay keeps runs on the
            // initial + k*period grid: with initial = now - 2500 and period 1000, the delay is
            // 1000 - 2500 % 1000 = 500 ms.
            if (item.getValue().period > 0) {
                item.getValue().future = scheduled.scheduleAtFixedRate(new RunnableFixed((item.getKey())), item.getValue().getDelay(), item.getValue().period, TimeUnit.MILLISECONDS);
            } else {
                item.getValue().future = scheduled.schedule(new RunnableFixed((item.getKey())), item.getValue().getDelay(), TimeUnit.MILLISECONDS);
            }
        }

        Logger.d(TimerController.class.getName(), "START", "Started.");
    }

    public static void STOP() {
        if (scheduled == null) {
            Logger.d(TimerController.class.getName(), "STOP", "Stopped previously.");
            return;
        }
        Logger.d(TimerController.class.getName(), "STOP", "Stop timer.");

        // cancel(true) interrupts the poll task if it is mid-tick; the loop below cancels the
        // fixed tasks explicitly, because shutdown alone does not cancel delayed one-shot tasks by
        // default.
        future.cancel(true);
        future = null;
        scheduled.shutdown();
        scheduled = null;
        Logger.d(TimerController.class.getName(), "STOP", "Stopped.");

        // Entries stay in LIST_FUTURE with their future cleared, which is what lets a later START
        // schedule them again.
        for (Map.Entry<TimerControllerInterface, FutureFixed> item : LIST_FUTURE.entrySet()) {
            if (item.getValue().future != null) {
                // Stop
                item.getValue().future.cancel(true);
                item.getValue().future = null;
            }
        }
    }

    /**
     * Empties both registries without stopping the executor; when started, the poll task keeps
     * running over an empty list.
     */
    public static void CLEAR() {
        synchronized (trafficLight) {
            Logger.d(TimerController.class.getName(), "CLEAR", "Clear [" + LIST.size() + "] items");
            LIST.clear();
        }
        Logger.d(TimerController.class.getName(), "CLEAR", "Clear [" + LIST_FUTURE.size() + "] future items");
        for (Map.Entry<TimerControllerInterface, FutureFixed> item : LIST_FUTURE.entrySet()) {
            if (item.getValue().future != null) {
                // Stop
                item.getValue().future.cancel(true);
                item.getValue().future = null;
            }
        }
        LIST_FUTURE.clear();
    }

    // Complements
    private static class FutureFixed {
        /**
         * Absolute epoch-millisecond time of the first run, compared against
         * System.currentTimeMillis().
         */
        private final long initial;
        /**
         * Milliseconds between runs; 0 or less means the task is scheduled once.
         */
        private final long period;
        /**
         * Handle of the currently scheduled task, null while nothing is scheduled for this entry.
         */
        private ScheduledFuture<?> future;

        private FutureFixed(long initial, long period) {
            this.initial = initial;
            this.period = period;
        }

        /**
         * Before initial, returns the time left until it, e.g. initial = now + 3000 gives 3000.
         * After initial with a positive period, returns the time to the next point initial +
         * k*period.
         */
        private long getDelay() {
            return (initial > System.currentTimeMillis() ?
                    initial - System.currentTimeMillis() : // First time.
                    (period <= 0 ?
                            initial :
                            period - ((System.currentTimeMillis() - initial) % period) // Next times.
                    )
            );
        }

        @Override
        public String toString() {
            // Calls getDelay, so the logged delay is relative to the moment of logging.
            return "{" + getClass().getSimpleName() +
                    ".[initial:" + initial
                    + ",period:" + period
                    + ",getDelay:" + getDelay()
                    + "]}";
        }
    }

    /**
     * Runs checkTime directly on the scheduler thread; status is read on every run, so a stopped
     * item stays scheduled but is skipped, and the catch stops one failure from suppressing later
     * fixed-rate runs.
     */
    private static class RunnableFixed implements Runnable {

        private final TimerControllerInterface item;

        RunnableFixed(TimerControllerInterface item) {
            this.item = item;
        }

        @Override
        public void run() {
            if (item.getStatus() == STATUS.running) {
                try {
                    item.checkTime();
                } catch (Exception e) {
                    Logger.e(this, "run", "Found some exception not expected  while evaluation the item " + item + "!!!", e);
                }
            }
        }
    }

    /**
     * One short-lived thread per running item per tick, named after the item's toString so log
     * output and thread dumps identify it.
     */
    private static class RunNotify extends Thread {
        private final TimerControllerInterface observer;

        private RunNotify(TimerControllerInterface observer) {
            super("TIMER_NOTIFY_" + observer.toString());
            this.observer = observer;
        }

        @Override
        public void run() {
            try {
                observer.checkTime();
            } catch (Exception e) {
                Logger.e(this, "run", "Found some exception not expected  while evaluation the item " + observer + "!!!", e);
            }
        }
    }

    /**
     * Only the static members are used, so no instance is created.
     */
    private TimerController() {
    }

    /**
     * checkTime is called from poll threads or the scheduler thread, never from the thread that
     * registered the item; getStatus is read before each call.
     */
    public interface TimerControllerInterface {
        void checkTime();
        STATUS getStatus();
    }

    /**
     * Only running items get checkTime calls; stopped items stay registered and are skipped.
     */
    public enum STATUS {
        running,
        stopped
    }
}
