/*
 * Queues analytics reports and posts them in batches to a web endpoint. A caller builds a Report,
 * and send() hands it to a worker thread that runs sendReport. sendReport filters the report
 * against the current ConfigReports and appends it to the shared list under the trafficLight lock.
 * sendData then uploads the whole list when the list size reaches a multiple of the trigger count,
 * when the config changes, on flush, or when a one-shot timer fires. A failed upload leaves the
 * list in place, trims or archives it to the configured size, and arms the timer to try again.
 * Work that reaches sendReport or sendData on the Android main thread is moved to a new thread
 * first, so the network call never runs there.
 */
package es.garriren.netip.utils;

import android.os.Looper;

import com.google.gson.Gson;

import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.config.ConfigReports;
import es.garriren.netip.service_tasks.server_actions.DataConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as a Config listener; updateConfig is the only place the reports configuration is
 * replaced after construction.
 */
public class Reports implements Config.ConfigInterface {
    //region Private Variables
    private static Reports reports;
    /**
     * Pending reports, oldest first; every read or change happens while holding trafficLight.
     */
    private final List<Report> list     = new ArrayList<Report>();
    private final Object trafficLight   = new Object();
    /**
     * Starts as a default ConfigReports, so the first updateConfig call with the same settings
     * logs nothing and does not stop the timer.
     */
    private ConfigReports configReports = new ConfigReports();
    private Timer timer;
    private TimerTaskSend timerTaskSend;
    //endregion

    private Reports() {
        try {
            // Serialising the config for the log is wrapped in try/catch so a Gson failure cannot
            // stop the singleton from being built.
            Logger.i(this,"CONSTRUCTOR","Reports initialize >> "+ (new Gson().toJson(configReports)));
        } catch (final Exception ex) {
            Logger.e(this,"CONSTRUCTOR","Error generating log while parse config reports as json",ex);
        }
    }

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each build one.
     */
    public static synchronized Reports getInstance() {return (reports!=null) ? reports : (reports = new Reports());}

    /**
     * Fires when there are changes on Config.
     * @param config Config object
     */
    @Override
    public void updateConfig(Config config) {
        // A null config, or a config without a reports section, falls back to default settings
        // rather than leaving configReports null.
        ConfigReports cfg = (config!=null)
                ? config.getReports()
                : null;
        if (cfg==null) {
            cfg = new ConfigReports();
        }

        // Only a real change stops the running timer; sendData below arms it again if reports
        // remain after a failed upload.
        if (!cfg.equals(configReports)) {
            stopTimer();
            try {
                Logger.i(this,"setConfigReports","Update reports config. [before:"+(new Gson().toJson(configReports))+"][after:"+(new Gson().toJson(cfg))+"]");
            } catch (final Exception ex) {
                Logger.e(this,"setConfigReports","Error generating log while parse config reports as json",ex);
            }
        }

        configReports = cfg;
        // Enabling triggers an immediate send attempt of whatever is queued, while disabling
        // throws the queued reports away.
        if (configReports.isReportsEnabled()) {
            sendData();
        } else {
            synchronized (trafficLight) {
                list.clear();
            }
        }
    }

    public Report makeReport(){return new Report();}

    /**
     * Send data to end-point.
     */
    public void flush() {sendData();}

    //region Public Enums
    public enum REPORT_CATEGORIES {
        EMPTY,
        SYSTEM,
        PLAYLIST,
        RESOURCE,
        DEVICE_INPUT,
        WEBVIEW,
        REMOTE_ACTIONS,
        PDF_VIEWER
    }
    public enum REPORT_ACTIONS {
        EMPTY,
        LOAD,
        RECEIVED,
        UPDATE_CORE,
        INSTALL_APK,
        UNINSTALL_APK,
        DATETIME_ZONE,
        ACTIVITY_ACTION_EXTRA,
        RESTART_APP,
        LINK,
        INTERFACE,
        BUTTON,
        OPEN,
        CLOSE,
        TALK,
    }
    public enum REPORT_DEVICES_SOURCE {
        KEYCODE,
        CAMERA,
        QUIVIDI
    }
    //endregion

    //region Post data
    private void sendReport(Report report) {
        // The summary string is built only for logging, whichever branch below is taken.
        final StringBuilder sb = new StringBuilder();
        sb.append("apk:").append(report.apkName).append("[").append(report.apkVersion).append("] => ");
        sb.append("ec:").append(report.eventCategory).append(" > ea:").append(report.eventAction).append(" > el:").append(report.eventLabel).append(" = ev:").append(report.eventValue);
        sb.append(" >> ei:").append(report.extraInfo);
        if (!configReports.isReportsEnabled()) {
            Logger.i(this,"sendReport","[DISABLED REPORTS] "+sb);
        } else if (Settings.getInstance().getCore().isCloneWars()) {
            Logger.d(this,"sendReport","[MODE CLONE WARS] "+sb);
        } else if (!configReports.isReportAvailable(report.eventCategory, report.eventAction)) {
            Logger.i(this,"sendReport","[NO REPORT AVAILABLE] "+sb);
        } else if (Looper.myLooper()==Looper.getMainLooper()) {
            Logger.i(this,"sendReport","in main thread, make new thread");
            (new ThreadSendReport(report)).start();
        } else {
            Logger.i(this,"sendReport","Add report "+sb);
            synchronized (trafficLight) {
                list.add(report);
                // Sends every time the count lands on a multiple of the trigger number; with a
                // trigger of 10, the 10th, 20th and 30th queued reports each cause an upload
                // attempt.
                if ((list.size() % configReports.getTriggerNum())==0) {
                    // sendData takes trafficLight again while this thread already holds it; Java
                    // monitors are reentrant, so this does not deadlock.
                    sendData();
                }
            }
        }
    }

    private void sendData() {
        synchronized (trafficLight) {
            // An empty list also cancels any pending timer, so an idle queue leaves no retry
            // scheduled.
            if (list.size() == 0) {
                // nothing pending, stop the timer
                stopTimer();
                return;
            }
        }

        if (Looper.getMainLooper()==Looper.myLooper()) {
            (new Thread("REPORT_SEND_DATA") {
                @Override
                public void run() {
                    // Goes through getInstance so the background thread works on the same
                    // singleton and its list.
                    Reports.getInstance().sendData();
                }
            }).start();
        } else {
            if (uploadData()) {
                Logger.d(this,"sendData","OK");
                return;
            }
            Logger.d(this,"sendData","KO");
            // Cuando falla el envío de datos almaceno los que hay en la lista hasta el límite.
            synchronized (trafficLight) {
                // Overflow handling runs only after a failed upload and only when the list is
                // larger than the configured size.
                if (list.size()>configReports.getSizeList()) {
                    Logger.i(this,"sendData", "Report list size exceed configured size ("+list.size()+">"+configReports.getSizeList()+"). Remove first elements.");
                    // Reused as a flag: it stays true only if archiving was allowed but writing
                    // the file failed, so trimming still happens below.
                    boolean stillExceedSize = configReports.isAllowSaveWhenNoConnection();
                    if (stillExceedSize) {
                        try {
                            FileUtils utils = new FileUtils();
                            // Appends the whole list as one JSON line to a "reports." file for
                            // today in the logs directory, then empties the list once the write
                            // succeeds.
                            utils.writeData(
                                    utils.getFile(Constants.DIRECTORY_LOGS+File.separator+"reports."+Constants.TODAY_FORMATTED(), true),
                                    (new Gson()).toJson(list)+"\n",
                                    true
                            );
                            list.clear();
                            stillExceedSize = false;
                        } catch (Exception e) {
                            Logger.e(this,"sendData","While writing list in reports file.");
                        }
                    }
                    if (stillExceedSize || !configReports.isAllowSaveWhenNoConnection()) {
                        // Drops the oldest entries first; with a limit of 100 and 103 queued,
                        // indexes 0 are removed three times, leaving the 100 newest.
                        while (list.size() > configReports.getSizeList() && list.size() > 0)
                            list.remove(0);
                    }
                }
                // Anything still queued after a failure schedules a retry through the timer.
                if (list.size()>0)
                    runTimer();
            }
        }
    }

    private boolean uploadData() {
        final Internet internet = new Internet();
        // An upload is attempted only when Internet.check() returns 0; any other result is logged
        // as no connection and counts as a failure.
        if (Internet.check()==0) {
            try {
                final String url = Constants.MAKE_URL("ws/reportAnalytics");
                synchronized (trafficLight) {
                    // The whole list is posted as a JSON array under the lock, so no report can be
                    // added or removed while it is being sent; any non-null response counts as
                    // success.
                    if (internet.getUrlData(Internet.download(url).setPost((new Gson()).toJson(list)))!=null) {
                        Logger.i(this,"uploadData","["+list.size()+"] Reports sent.");
                        // reset list & stop timer
                        list.clear();
                        stopTimer();
                        return true;
                    }
                    Logger.e(this,"uploadData","Error sending report data.");
                }
            } catch (final Exception ex) {
                Logger.e(this,"uploadData","Error sending reports info", ex);
            }
        } else
            Logger.e(this,"uploadData","No reports send, no internet connection.");
        return false;
    }
    //endregion

    //region Timer Task
    private void runTimer() {
        if (timer!=null)
            stopTimer();

        // A new one-shot Timer is created each time because a cancelled java.util.Timer cannot
        // schedule again.
        timer = new Timer("REPORTS_TRIGGER_TIME");
        // getTriggerTime is passed as the delay in milliseconds; the task runs once, not
        // periodically.
        timer.schedule(timerTaskSend = new TimerTaskSend(), configReports.getTriggerTime());
        Logger.d(this,"runTimer","started");
    }

    private void stopTimer() {
        try {
            if (timerTaskSend!=null)
                timerTaskSend.cancel();
        } catch (Exception e) {
            Logger.e(this,"stopTimer","Error stopping task.", e);
        } finally {
            // The field is cleared in finally so a failing cancel still leaves no stale task
            // reference.
            timerTaskSend = null;
        }
        try {
            if (timer!=null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception e) {
            Logger.e(this,"stopTimer","Error stopping timer.", e);
        } finally {
            // Nulling timer also tells an already-running TimerTaskSend to skip its work.
            timer = null;
        }
        Logger.d(this,"stopTimer"," finish");
    }

    private class TimerTaskSend extends TimerTask {
        private TimerTaskSend(){}
        @Override
        public void run() {
            // Guards against a task that fired just as stopTimer cleared the timer.
            if (timer==null)
                return;
            synchronized (trafficLight) {
                if (list.size() > 0)
                    sendData();
            }
        }
    }
    //endregion

    //region Class Reports.Report
    public static class Report {
        // Default values
        private Long playerId              = Long.parseLong((Constants.PLAYER_ID.length()==0)?"0":Constants.PLAYER_ID);
        /**
         * Every field has a default, so a Report built with no setters still serialises with empty
         * category and action and the current time.
         */
        private String eventCategory       = REPORT_CATEGORIES.EMPTY.toString();
        private String eventAction         = REPORT_ACTIONS.EMPTY.toString();
        private String eventLabel          = "";
        private String eventValue          = "";
        private Map<String,String> extraInfo = new HashMap<String, String>();
        private String apkName             = Constants.PACKAGE_NAME;
        private String apkVersion          = Constants.VERSION_CODE+" - "+Constants.VERSION_NAME;
        private String date                = Constants.SIMPLE_DATE_FORMAT.format(new Date());
        private long dateMs                = System.currentTimeMillis();
        private boolean modeDebug          = Settings.getInstance().isModeDebug();

        public Report() {}

        /**
         * Keeps the millisecond value and the formatted date in step, since both are serialised.
         */
        public Report setDate(Long dateMs) {
            this.dateMs = dateMs;
            this.date = Constants.SIMPLE_DATE_FORMAT.format(new Date(dateMs));
            return this;
        }

        public Report setEventCategory(REPORT_CATEGORIES eventCategory) {
            this.eventCategory = eventCategory.toString();
            return this;
        }
        public Report setEventCategory(String eventCategory) {
            this.eventCategory = eventCategory;
            return this;
        }

        public Report setEventAction(REPORT_ACTIONS eventAction) {
            this.eventAction = eventAction.toString();
            return this;
        }
        public Report setEventAction(DataConnection.ACTIONS eventAction) {
            this.eventAction = eventAction.toString();
            return this;
        }
        public Report setEventAction(String eventAction) {
            this.eventAction = eventAction;
            return this;
        }

        public Report setEventLabel(String eventLabel) {
            this.eventLabel = eventLabel;
            return this;
        }

        public Report setEventValue(String eventValue) {
            this.eventValue = eventValue;
            return this;
        }

        public Report setApkName(String apkName) {
            this.apkName = apkName;
            return this;
        }

        public Report setApkVersion(String apkVersion) {
            this.apkVersion = apkVersion;
            return this;
        }

        public Report addExtras(Map<String,String> extras) {
            // Null or empty maps are ignored, and keys that already exist are overwritten.
            if (extras!=null && extras.size()>0)
                this.extraInfo.putAll(extras);
            return this;
        }

        public Report addException(Exception exception){return addExtra("EXCEPTION", exception);}

        public Report addExtra(String key, Object extra) {
            // exceptions are stored as their formatted stack trace
            Object value = extra;
            // Exceptions are stored as their stack frames, one per line, each prefixed with file,
            // class, method and line number.
            if (extra instanceof Exception) {
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement ste : ((Exception)extra).getStackTrace()) {
                    if (sb.length()>0) {
                        sb.append("\n");
                    }
                    sb.append("["+ste.getFileName()+"] "+ste.getClassName()+":"+ste.getMethodName()+"("+ste.getLineNumber()+") "+ste);
                }
                value = sb.toString();
            }
            // String.valueOf turns a null extra into the text "null" rather than storing null.
            extraInfo.put(key, String.valueOf(value));
            return this;
        }

        /**
         * Each call starts its own thread, so send() is safe to call from the main thread but
         * gives no ordering between reports.
         */
        public void send() {
            (new ThreadSendReport(this)).start();
        }

        public String getEventCategory() {return eventCategory;}
        public String getEventAction()   {return eventAction;}
        public String getEventLabel()    {return eventLabel;}
        public String getEventValue()    {return eventValue;}
    }
    /**
     * The thread name is fixed, so every report dispatch shows up as REPORT_SEND.
     */
    private static class ThreadSendReport extends Thread {
        private final Report report;

        private ThreadSendReport(Report report) {
            super("REPORT_SEND");
            this.report = report;
        }

        @Override
        public void run() {Reports.getInstance().sendReport(report);}
    }
    //endregion
}
