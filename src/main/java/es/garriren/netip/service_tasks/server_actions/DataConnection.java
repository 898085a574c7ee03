/*
 * Models one message passed between devices: an action name, a data string, string extras, routing
 * details (source, targets, reply port, request id, response queue) and an optional OK or ERROR
 * response. Fluent setters build the message, and initialize fills missing routing defaults from
 * Constants.PLAYER_ID and the core broadcast port. The two send methods deliver a copy addressed
 * to each target through TalkService and hand any targets that failed to ServerBroadcast; send()
 * also fires a UDP broadcast copy first and stamps each copy with a NOW time. Both send methods
 * rewrite this object's target list while sending, so afterwards it no longer holds the original
 * targets.
 */
package es.garriren.netip.service_tasks.server_actions;

import android.os.Looper;

import com.google.gson.Gson;

import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.service_tasks.ServerBroadcast;
import es.garriren.netip.service_tasks.server_tcp.TalkService;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class DataConnection {

    /**
     * Holds either an ACTIONS constant name or free text; getActionAsACTIONS maps it back and
     * turns anything unmatched into unknown.
     */
    protected String action;
    protected String data;
    /**
     * May be shared with other instances, because setExtras and getClone store the given map
     * reference rather than a copy.
     */
    protected Map<String, String> extras;
    /**
     * Created lazily by every routing setter, which is why most getters below check it for null
     * before reading.
     */
    protected DataConnectionInfo info;
    /**
     * A non-null value is what makes isReply true.
     */
    protected DataConnectionResponse response;


    /**
     * getActionAsACTIONS matches these names exactly, so the upper-case, lower-case and camel-case
     * spellings are separate constants and a name differing only in case maps to unknown.
     */
    public enum ACTIONS {
        ACTION_ECHO, ACTION_IDENTIFY, ACTION_GET_INSTANCE, ACTION_GET_INFO, ACTION_GET_WATCHING_NOW, ACTION_CONNECT,
        ACTION_SYNC_VIDEO, ACTION_RUN_PLAYLIST, ACTION_RUN_CONDITION, ACTION_TV_REMOTE, ACTION_DATE_TIME_ZONE,
        ACTION_RESTORE, ACTION_RESET, ACTION_REBOOT, ACTION_UPDATE_CORE, ACTION_WATCH_CONNECT, ACTION_SCREENSHOT,
        ACTION_CURRENT_SYNC, ACTION_VOLUME, ACTION_PENDING_ACTION, ACTION_CHECK_HASHES, ACTION_GET_LOGS,
        ACTION_GET_CURRENT_SYNG_RESULT, ACTION_SET, ACTION_COMMAND_LINE, ACTION_TALK, ACTION_INPUT,
        ACTION_DOWNLOAD_FILE, ACTION_SETTINGS, ACTION_RESTART_APP, ACTION_USB_MANAGER,
        echo,
        identify,
        getinstance,
        getinfo,
        getwatchingnow,
        connect,
        currentsync,
        runplaylist,
        runcondition,
        restore,
        reset,
        reboot,
        updatecore,
        screenshot,
        display,
        watch,
        volume,
        pendingaction,
        checkhashes,
        getlogs,
        @Deprecated
        getcurretsyncresult,
        getcurrentsyncresult,
        set,
        commandline,
        talk,
        input,
        settings,
        usbmanager,


        getInstance,
        getInfo,
        getWatchingNow,
        runPlaylist,
        runCondition,
        updateCore,
        pendingAction,
        checkHashes,
        getLogs,
        getCurrentSyncResult,
        downloadFile,
        restartApp,
        usbManager,
        unknown,
        ACTION_ECHO_REPLY,
        echo_reply
    }

    public enum TALK_ACTIONS {
        get_info, send_message, close_connection
    }

    public enum USB_MANAGER_ACTIONS {
        list, grant, write, write_rs232
    }

    public enum SET_ATTRIBUTES {
        mode_debug, locale, network, rotation, ignore_ssl, url_default, license, media_projection, kiosk_mode
    }

    public enum LOGS_ACTIONS {
        get, list, remove
    }

    public enum FILE_DATA_SEND_TO {
        platform, base64, local
    }

    protected static class DataConnectionInfo {
        public String source;
        public String[] target;
        public int portReply;
        public String requestId;
        public String queueResponse;
    }

    protected static class DataConnectionResponse {
        public String result;
        public String message;
        public String exception;
    }

    /**
     * inTargets treats this id as matching every device only when it is the sole entry in the
     * target list.
     */
    public final static String ALL_PLAYERS_ID = "[ALL]";

    public DataConnection() {
    }

    public DataConnection initialize() {
        return initialize(false);
    }

    /**
     * Marked transient so Gson leaves it out of the JSON; records whether info.target has already
     * been sorted in place for binary search, and setTargets resets it.
     */
    private transient boolean targetsSorted = false;

    /**
     * Fills only fields still missing, except that isMine forces the source to this device's
     * PLAYER_ID, or an empty string when that is null.
     */
    public DataConnection initialize(boolean isMine) {
        if (info == null) info = new DataConnectionInfo();

        if (info.source == null || isMine) setSource(Constants.PLAYER_ID == null ? "" : Constants.PLAYER_ID);

        // Prefers the IDENTIFY extra; otherwise builds "DC_" plus the current millis in base 24,
        // upper-cased, so 1000 ms gives "DC_1HG".
        if (info.requestId == null)
            setRequestId(getExtra("IDENTIFY", "DC_" + Long.toString(System.currentTimeMillis(), 24).toUpperCase()));

        // A zero or negative port is replaced by the core broadcast port from Config.
        if (info.portReply <= 0) setPortReply(Config.getInstance().getCore().getBroadcastPort());

        return this;
    }

    public DataConnection setSource(String source) {
        if (info == null) info = new DataConnectionInfo();

        info.source = source;
        return this;
    }

    public DataConnection setPortReply(int portReply) {
        if (info == null) info = new DataConnectionInfo();

        info.portReply = portReply;
        return this;
    }

    public DataConnection setRequestId(String requestId) {
        if (info == null) info = new DataConnectionInfo();

        info.requestId = requestId;
        return this;
    }

    public DataConnection setQueueResponse(String queueResponse) {
        if (info == null) info = new DataConnectionInfo();

        info.queueResponse = queueResponse;
        return this;
    }

    /**
     * Stores a copy so later in-place sorting by inTargets and changes to the caller's array stay
     * independent; a null or empty array is stored as null.
     */
    public DataConnection setTargets(String[] targets) {
        if (info == null) info = new DataConnectionInfo();

        info.target = null;
        targetsSorted = false;
        if (targets != null && targets.length != 0) info.target = Arrays.copyOf(targets, targets.length);
        return this;
    }

    public DataConnection setAction(ACTIONS action) {
        this.action = action.toString();
        return this;
    }

    public DataConnection setAction(String action) {
        this.action = action;
        return this;
    }

    public DataConnection setData(String data) {
        this.data = data;
        return this;
    }

    public DataConnection setExtras(Map<String, String> extras) {
        this.extras = extras;
        return this;
    }

    public DataConnection setExtra(String extra, String value) {
        if (extras == null) extras = new HashMap<>();

        extras.put(extra, value);
        return this;
    }

    /**
     * Turns this into a reply with result OK and no message.
     */
    void setIsReply() {
        setResult();
    }

    /**
     * The ERROR result is matched case-insensitively.
     */
    boolean isError() {
        return response != null && response.result != null && response.result.equalsIgnoreCase("ERROR");
    }


    public void setResult() {
        setResult(null);
    }

    public DataConnection setResult(String message) {
        setResponse("OK", message, null);
        return this;
    }

    //THROWABLE NULL
    public DataConnection setError(String message) {
        return setError(message, null);
    }

    /**
     * The exception text is the throwable's toString followed by each stack frame on its own line,
     * indented four spaces.
     */
    public DataConnection setError(String message, Throwable throwable) {
        StringBuilder strThrowable = null;
        if (throwable != null) {
            strThrowable = new StringBuilder(throwable.toString());
            for (StackTraceElement stackTraceElement : throwable.getStackTrace())
                strThrowable.append(String.format(Locale.getDefault(), "\n    %s", stackTraceElement.toString()));
        }

        setResponse("ERROR", message, strThrowable != null ? strThrowable.toString() : null);
        return this;
    }

    /**
     * Overwrites all three fields together, so a later OK clears any exception left by an earlier
     * error.
     */
    private void setResponse(String result, String message, String exception) {
        if (response == null) response = new DataConnectionResponse();

        response.result = result;
        response.message = message;
        response.exception = exception;
    }

    public String getSource() {
        return (info != null && info.source != null ? info.source : "");
    }

    public String getRequestId() {
        return (info != null && info.requestId != null ? info.requestId : "UNKNOWN");
    }

    public int getPortReply() {
        // Falls back to 9012 only when info is missing; an info that was never initialized still
        // returns 0.
        return (info == null ? 9012 : info.portReply);
    }

    public String getQueueResponse() {
        return (info != null && info.queueResponse != null ? info.queueResponse : "");
    }


    public String[] getTargets() {
        return info.target;
    }

    /**
     * Returns false when there are no targets at all.
     */
    public boolean inTargets(String idInside) {
        if (info == null || info.target == null || info.target.length == 0) return false;

        if (info.target.length == 1 && info.target[0].equals(DataConnection.ALL_PLAYERS_ID))
            return true;

        // Sorting reorders info.target itself, so after the first lookup getTargets, toString and
        // send see the targets in sorted order.
        if (!targetsSorted) {
            Arrays.sort(info.target);
            targetsSorted = true;
        }

        return Arrays.binarySearch(info.target, idInside) >= 0;
    }


    /**
     * Returns the worst average delay over all targets, for example 40 and 90 give 90, and 0 when
     * there are no targets.
     */
    public float getDelayAverage() {
        String[] targets = (info != null && info.target != null && info.target.length > 0) ? info.target : new String[0];
        float delay = 0;
        for (String target : targets)
            delay = Math.max(delay, TalkService.getInstance().getDelayAverage(target));
        return delay;
    }


    /**
     * True only when PLAYER_ID consists solely of digits and is the single target; the
     * ALL_PLAYERS_ID marker does not count.
     */
    public boolean amITheOnly() {
        return Constants.PLAYER_ID != null && Constants.PLAYER_ID.length() > 0 &&
                Pattern.compile("^\\d+$").matcher(Constants.PLAYER_ID).matches() &&
                info != null && info.target != null && info.target.length == 1 && info.target[0].equals(Constants.PLAYER_ID);

    }

    public String getAction() {
        return action;
    }

    /**
     * valueOf throws for null or unmatched text, and both cases yield unknown.
     */
    public ACTIONS getActionAsACTIONS() {
        ACTIONS action;
        try {
            action = ACTIONS.valueOf(this.action);
        } catch (Exception e) {
            action = ACTIONS.unknown;
        }
        return action;
    }

    public String getData() {
        return data;
    }

    public boolean isReply() {
        return response != null;
    }

    public String getExtra(String key, String valueDefault) {
        return (extras != null && extras.containsKey(key) ? extras.get(key) : valueDefault);
    }

    Map<String, String> getExtras() {
        return extras;
    }


    @Override
    public String toString() {
        try {
            StringBuilder targets = new StringBuilder();
            if (info != null && info.target != null && info.target.length > 0)
                for (String target : info.target) {
                    if (targets.length() > 0) targets.append(",");
                    targets.append(target);
                }

            return new StringBuilder().append("sourceData: {").append(info == null ? "null" : "source: " + info.source +
                    ", target: [" + targets + "]" +
                    ", portReply: " + info.portReply + ", requestId: " + info.requestId +
                    ", responseQueue: " + info.queueResponse
            ).append("}").append(", action: ").append(action)
                    .append(", data: ").append(data)
                    .append(", extras: [").append(extras).append("]")
                    .append(", response: {").append(response == null ? "null" : "result: " + response.result
                            + ", message: " + response.message + ", exception: " + response.exception)
                    .append("}").toString();

        } catch (Exception e) {
            Logger.e(this, "toString", "Error getting data", e);
            return super.toString() + " [ERROR]";
        }
    }


    /**
     * initialize runs first but every routing field is then overwritten, so the clone keeps this
     * request id and port; targets are copied, the extras map is shared, and the response is
     * copied field by field.
     */
    public DataConnection getClone() {
        DataConnection clone = new DataConnection()
                .initialize()
                .setSource(info.source)
                .setRequestId(info.requestId)
                .setQueueResponse(info.queueResponse)
                .setPortReply(info.portReply)
                .setTargets(info.target)
                .setAction(action)
                .setData(data)
                .setExtras(extras);

        if (response != null)
            clone.setResponse(response.result, response.message, response.exception);

        return clone;
    }

    public void send(final long timeWaitForConnect) {
        // On the Android main thread the call reruns itself on a new background thread and returns
        // at once, so the caller never waits for the network or the sleep.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            //NO SE PUEDE REALIZAR LA CONEXIÓN EN EL HILO PRINCIPAL
            Thread thread = new Thread("SENDING_NO_MAIN_THREAD") {
                @Override
                public void run() {
                    send(timeWaitForConnect);
                }
            };
            thread.start();
            return;
        }

        // targetsSend keeps the original array; setTargets inside the loop swaps info.target for a
        // fresh one-element copy, so the loop still walks the full list.
        String[] targetsSend = (info != null && info.target != null && info.target.length > 0 ? info.target : null);
        if (targetsSend == null) {
            Logger.e(this, "send", "Empty targets assigned for message !!");
            return;
        }

        ArrayList<String> targetFailed = new ArrayList<>();
        TalkService talkService = TalkService.getInstance();
        // Each TCP send receives this object narrowed to that single target.
        for (String target : targetsSend)
            if (!talkService.sendMessage(target, setTargets(new String[]{target})))
                targetFailed.add(target);

        // Only when a wait is given: failed targets get a broadcast ACTION_CONNECT carrying this
        // device's ports and IP, then after the wait each is tried once more over TCP.
        if (targetFailed.size() > 0 && timeWaitForConnect > 0) {
            Integer[] currentPorts = TalkService.getInstance().getPorts();
            Map<String, String> extras = new HashMap<>();
            // A null port is left out of the extras rather than sent as text.
            if (currentPorts[0] != null) extras.put("port_standard", String.valueOf(currentPorts[0]));
            if (currentPorts[1] != null) extras.put("port_secure", String.valueOf(currentPorts[1]));

            ConnectivityController.DeviceNetwork deviceNetwork = ConnectivityController.getInstance().getDeviceNetworkConnected(false);
            if (deviceNetwork != null) extras.put("ip", deviceNetwork.getIp());

            ServerBroadcast.sendMessage(new DataConnection()
                    .initialize(true)
                    .setTargets(targetFailed.toArray(new String[0]))
                    .setAction(ACTIONS.ACTION_CONNECT)
                    .setExtras(extras));

            // The copy is needed because targetFailed is cleared and reused to collect failures
            // from the retry.
            ArrayList<String> retryTargets = new ArrayList<>(targetFailed);
            targetFailed.clear();

            try {
                // An interrupted or failed sleep is only logged, and the retry still runs.
                Thread.sleep(timeWaitForConnect);
            } catch (Exception e) {
                Logger.e(this, "THREAD_MESSAGE", "waiting", e);
            }

            for (String target : retryTargets)
                if (!talkService.sendMessage(target, setTargets(new String[]{target})))
                    targetFailed.add(target);
        }

        // Targets still unreachable fall back to a broadcast with the target list narrowed to
        // them.
        if (targetFailed.size() > 0)
            ServerBroadcast.sendMessage(setTargets(targetFailed.toArray(new String[0])));
    }

    /**
     * Always broadcasts a UDP copy for all targets, sends TCP to every target in parallel threads,
     * and broadcasts again to the targets whose TCP send failed.
     */
    public void send() {
        //ENVIO UDP
        new ThreadSendUDPFast(this).start();

        String[] targetsSend = (info != null && info.target != null && info.target.length > 0 ? info.target : null);
        if (targetsSend == null) {
            Logger.e(this, "send", "Empty targets assigned for message !!");
            return;
        }

        ArrayList<String> targetFailed = new ArrayList<>();
        ThreadSendTCPFast[] arrayThreads = new ThreadSendTCPFast[targetsSend.length];
        // Built in reverse index order; each constructor narrows this object to its target and
        // serializes it immediately, so every message is fixed on creation and index 0's target is
        // what remains in info.target.
        for (int targetIndex = targetsSend.length - 1; targetIndex >= 0; targetIndex--)
            arrayThreads[targetIndex] = new ThreadSendTCPFast(targetsSend[targetIndex], this);

        for (ThreadSendTCPFast threadSend : arrayThreads)
            threadSend.start();

        // All threads are already running, so joining them in array order only waits for the
        // slowest and does not serialize the sends.
        for (ThreadSendTCPFast threadSend : arrayThreads) {
            if (threadSend.isAlive()) {
                try {
                    threadSend.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A thread whose send never completed leaves result at its default false and counts as
            // failed; failed targets get a SOCKET_DELAY extra of half their average delay,
            // rounded, so 125 ms gives 63.
            if (!threadSend.result) {
                targetFailed.add(threadSend.target);

                //ESTABLECEMOS COMO DELAY PARA EL ENVIO UNA APROXIMACION DEL TIEMPO DE ESTE TARGET
                setExtra(threadSend.target + "_SOCKET_DELAY",
                        String.valueOf(Math.round(TalkService.getInstance().getDelayAverage(threadSend.target) / 2f))
                );
            }
        }

        // Here NOW is the plain current time, replacing the delay-shifted value left by the last
        // TCP thread constructor.
        if (targetFailed.size() > 0)
            ServerBroadcast.sendMessage(setTargets(targetFailed.toArray(new String[0])).setExtra("NOW", String.valueOf(System.currentTimeMillis())));
    }

    /**
     * Carries the JSON text fixed at construction and records whether TalkService accepted it.
     */
    private static class ThreadSendTCPFast extends Thread {
        private final String message;
        private final String target;
        private boolean result;

        ThreadSendTCPFast(String target, DataConnection dataConnection) {
            this.target = target;
            // NOW is set to the current time plus half of this target's average delay, so an
            // average of 100 ms gives now + 50.
            this.message = new Gson().toJson(dataConnection.setTargets(new String[]{target})//ESTABLECEMOS SOLO EL TARGET ACTUAL !!
                    .setExtra("NOW", String.valueOf(System.currentTimeMillis() + Math.round(TalkService.getInstance().getDelayAverage(target) / 2f))));//DELAY DE ESTE TARGET !!
        }

        @Override
        public void run() {
            result = TalkService.getInstance().sendMessage(target, message);
        }
    }


    /**
     * Sends an independent copy by broadcast, so changes made to the original after construction
     * do not reach it.
     */
    private static class ThreadSendUDPFast extends Thread {
        private DataConnection dataConnection;

        ThreadSendUDPFast(DataConnection dataConnection) {
            try {
                this.dataConnection = dataConnection.getClone();
                // The clone shares the original extras map, so a new map is made before the delay
                // and NOW extras are added to it.
                if (dataConnection.extras != null)
                    this.dataConnection.setExtras(new HashMap<>(dataConnection.extras));
                if (this.dataConnection.info.target != null)
                    for (String target : this.dataConnection.info.target)
                        this.dataConnection.setExtra(target + "_SOCKET_DELAY",
                                String.valueOf(Math.round(TalkService.getInstance().getDelayAverage(target) / 2f))
                        );
            } catch (Exception cloneException) {
                // After any failure while copying, run sends nothing.
                this.dataConnection = null;
                Logger.e(this, "CONSTRUCTOR", "SEND UDP FAST ERROR CLONING", cloneException);
            }
        }

        @Override
        public void run() {
            // NOW is stamped when the thread runs, not when it was constructed.
            if (dataConnection != null)
                ServerBroadcast.sendMessage(dataConnection.setExtra("NOW", String.valueOf(System.currentTimeMillis())));
        }
    }


}
