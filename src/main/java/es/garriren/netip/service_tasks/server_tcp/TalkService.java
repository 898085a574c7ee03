/*
 * Holds the two TalkServer listeners, one plain and one TLS, and a registry of live TalkSocket
 * connections keyed by source id, and is the single access point for sending messages to connected
 * peers. The observers registered in the constructor forward config changes to both servers,
 * restart them when the network changes, and push a path update to every peer when the applied
 * license changes. Connections arrive either from TalkServer's handshake through addTalkSocket or
 * from a DataConnection through addConnect. Adding a server-mode socket wakes RunnableEchoCheck,
 * which echoes every server-mode socket at the configured interval while any exist. The send
 * methods look sockets up by map key or by each socket's identifier and report per-target results.
 */
package es.garriren.netip.service_tasks.server_tcp;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;

import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.config.ConfigTalk;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TalkService implements Config.ConfigInterface, ConnectivityController.ConnectivityControllerInterface, Settings.SettingsObserver {

    /**
     * Created lazily by getInstance; creating it builds both servers and registers this object
     * with Config, Settings and ConnectivityController.
     */
    private static TalkService instance = null;

    // Runnable Echo check.
    private final RunnableEchoCheck runnableEchoCheck = new RunnableEchoCheck(this);

    private ConfigTalk configTalk = null;

    /**
     * Keyed by TalkSocket source id, so each peer has at most one entry; it is accessed from
     * analysis threads, the echo handler thread and outside callers.
     */
    private final ConcurrentMap<String, TalkSocket> socketMap = new ConcurrentHashMap<>();
    private final TalkServer serverStandard = new TalkServer();
    private final TalkServer serverSecure = new TalkServer(true);

    /**
     * License last pushed to peers; compared with Constants.LICENSE on each settings update.
     */
    private String licenseApplied = Constants.LICENSE;

    /**
     * Gets the instance.
     *
     * @return The instance.
     */
    static public TalkService getInstance() {
        if (instance == null)
            instance = new TalkService();

        return instance;
    }

    /**
     * Constructs a new instance.
     */
    private TalkService() {
        Config.addObserver(this);
        Settings.addObserver(this);
        ConnectivityController.getInstance().addToService(this);
    }

    //region INTERFACES
    /**
     * Updates config.
     *
     * @param config The configuration
     */
    @Override
    public void updateConfig(Config config) {
        // Forwards only when the talk section differs from the stored one; each server then
        // decides for itself whether its port changed.
        if (config != null && (configTalk == null || !configTalk.equals(config.getTalk()))) {
            configTalk = config.getTalk();

            serverStandard.updateConfig(configTalk);
            serverSecure.updateConfig(configTalk);
        }
    }

    /**
     * Updates device network.
     *
     * @param deviceNetwork The device network
     */
    @Override
    public void updateDeviceNetwork(ConnectivityController.DeviceNetwork deviceNetwork) {
        // Any network change closes both listeners, and a non-null network reopens them; a null
        // network leaves them stopped.
        serverStandard.stop();
        serverSecure.stop();

        if (deviceNetwork != null) {
            serverStandard.start();
            serverSecure.start();
        }
    }

    @Override
    public void updateSettingsValues(Object object) {
        if (object instanceof Settings.CoreConfig) {
            // When the license has changed, every connected peer is sent the new
            // PLAYER_ID/VERSION_NAME/LICENSE path; licenseApplied is updated first, so the push
            // happens once per change.
            if (!licenseApplied.equals(Constants.LICENSE)) {
                licenseApplied = Constants.LICENSE;
                for (String id : socketMap.keySet()) sendMessage(id, "UPDATE_PATH=" + Constants.PLAYER_ID + "/" + Constants.VERSION_NAME + "/" + Constants.LICENSE);
            }
        }
    }
    //endregion

    /**
     * Adds a connection.
     *
     * @param dataConnection The data connection
     */
    public void addConnect(DataConnection dataConnection) {
        try {
            // A failure while building the socket is returned to the caller through setError
            // instead of being thrown.
            TalkSocket talkSocket = new TalkSocket(dataConnection);

            // put replaces any entry with the same source id; the replaced socket is not closed
            // here.
            socketMap.put(talkSocket.getIdSource(), talkSocket);
            Logger.i(this, "addConnect", "size[map:" + socketMap.size() + "]");

            // Waking the echo check does nothing if a run is already waiting or running.
            if (talkSocket.isModeServer())
                runnableEchoCheck.next();
        } catch (Throwable e) {
            Logger.e(this, "addConnect", "error making talk socket.", e);

            dataConnection.setError("Error making talk socket", e);
        }
    }

    /**
     * Adds a talk socket.
     *
     * @param talkSocket The talk socket
     */
    protected void addTalkSocket(TalkSocket talkSocket) {
        String tag = "addTalkSocket[" + talkSocket.getIdSource() + "]";

        if (socketMap.containsKey(talkSocket.getIdSource()))
            Logger.i(this, tag, "This socket connection just exists, replace.");

        // put returns the previous socket for this id, which is closed only after the new one is
        // in place, so lookups never find the id missing.
        TalkSocket socket = socketMap.put(talkSocket.getIdSource(), talkSocket);
        Logger.i(this, tag, "Add socket connection.");

        if (talkSocket.isModeServer())
            runnableEchoCheck.next();

        try {
            if (socket != null && socket.isConnected())
                socket.close();
        } catch (Exception e) {
            Logger.e(this, tag, "Error closing old socket.", e);
        }
    }

    /**
     * Removes the given socket.
     *
     * @param socket The socket
     */
    public void remove(TalkSocket socket) {
        // The two-argument remove deletes the entry only if it still maps to this exact socket, so
        // a replaced connection that is closing cannot evict its successor.
        socketMap.remove(socket.getIdSource(), socket);
        Logger.i(this, "remove[" + socket.getIdSource() + "]", "size[" + socketMap.size() + "]");
    }

    /**
     * Removes the given ids.
     *
     * @param id The id
     * @return True if able to remove, False if not.
     */
    public boolean remove(String id) {
        // Matches on getIdentifier rather than the map key and removes only the first match; the
        // result is false if no socket matched or that entry changed between lookup and removal.
        for (Map.Entry<String, TalkSocket> socketEntry : socketMap.entrySet())
            if (socketEntry.getValue().getIdentifier().equals(id))
                return socketMap.remove(socketEntry.getKey(), socketEntry.getValue());

        return false;
    }

    /**
     * Sends dataConnection.
     *
     * @param dataConnection The data connection
     */
    public void sendMessage(DataConnection dataConnection) {
        try {
            // Serialized once with a trailing newline, then written to each socket whose key is in
            // the connection's targets; a failing socket is logged and skipped, so the others
            // still receive the message.
            String message = new Gson().toJson(dataConnection) + "\n";

            String tag = "sendMessage(dataConnection)";
            Logger.i(this, tag, message);

            Iterator<Map.Entry<String, TalkSocket>> socketMapIterator = socketMap.entrySet().iterator();
            Map.Entry<String, TalkSocket> entry;
            while (socketMapIterator.hasNext()) {
                entry = socketMapIterator.next();
                if (entry.getValue() != null && dataConnection.inTargets(entry.getKey())) {
                    try {
                        entry.getValue().sendMessage(message);
                        Logger.i(this, tag, "  sent to [id:" + entry.getKey() + "]");

                    } catch (Exception e) {
                        Logger.e(this, tag, "error with socket [" + entry.getValue().getAddress() + "]", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this, "sendMessage(dataConnection)", "error sending message", e);
        }
    }

    /**
     * Sends a message.
     *
     * @param id             The id
     * @param dataConnection The data connection
     * @return True if able to send, False if not.
     */
    public boolean sendMessage(String id, DataConnection dataConnection) {
        try {
            // Serialized without the trailing newline that the broadcast variant adds.
            return sendMessage(id, new Gson().toJson(dataConnection));
        } catch (Exception e) {
            Logger.e(this, "sendMessage[" + id + ",dataConnection]", "Error parsing data connection before send", e);
        }

        return false;
    }

    /**
     * Sends a message.
     *
     * @param id      The id
     * @param message The message
     * @return True if able to send, False if not.
     */
    public boolean sendMessage(String id, String message) {
        try {
            // Looks up by map key, which is the source id; an unknown id returns false without an
            // error.
            TalkSocket talkSocket = socketMap.get(id);
            if (talkSocket == null)
                return false;

            return talkSocket.sendMessage(message);
        } catch (Exception e) {
            Logger.e(this, "sendMessage[" + id + ":" + message + "]", "Error sending message");
        }

        return false;
    }

    /**
     * Sends a message.
     *
     * @param ids     The ids
     * @param message The message
     * @return A map of identifier and the send result.
     */
    public Map<String, Boolean> sendMessage(String[] ids, String message) {
        Map<String, Boolean> map = new HashMap<>();

        if (ids == null || ids.length == 0) {
            Logger.w(this, "sendMessage([], x)", "Not sed because identifiers is empty.");
            return map;
        }

        // Every requested id starts as false, so ids with no live socket, or ids not reached
        // because the loop threw, still appear in the result; duplicate ids collapse into one
        // entry.
        for (String id : ids)
            map.put(id, false);

        if (message == null || message.length() == 0) {
            Logger.w(this, "sendMessage([], x)", "Not send because message is empty.");
            return map;
        }

        try {
            // Sockets are matched by getIdentifier, not by map key; if two sockets share an
            // identifier, the one visited later overwrites the earlier result.
            for (TalkSocket talkSocket : socketMap.values())
                if (map.containsKey(talkSocket.getIdentifier()))
                    map.put(talkSocket.getIdentifier(), talkSocket.sendMessage(message));
        } catch (Exception e) {
            Logger.e(this, "sendMessage([], x)", "Processing socket map");
        }

        return map;
    }

    /**
     * Gets the ports.
     *
     * @return The ports.
     */
    public Integer[] getPorts() {
        Integer[] ports = new Integer[2];

        // Index 0 is the plain port and index 1 the secure one; each is 0 until that server has
        // started.
        ports[0] = serverStandard != null ? serverStandard.getPort() : null;
        ports[1] = serverSecure != null ? serverSecure.getPort() : null;

        return ports;
    }

    /**
     * Gets the delay average.
     *
     * @param id The id
     * @return The delay average.
     */
    public float getDelayAverage(String id) {
        TalkSocket talkSocket = socketMap.get(id);

        // An unknown id gives 0 rather than an error.
        return talkSocket == null ? 0f : talkSocket.getStatistics().getDelayAverage();
    }


    /**
     * Gets the delay average.
     *
     * @param ids The ids
     * @return The delay average.
     */
    public float getDelayAverage(String[] ids) {
        if (ids == null || ids.length == 0) return 0f;

        float avg = 0f;
        for (String id : ids) {
            avg += getDelayAverage(id);
        }

        // Missing ids still count in the divisor: for id a with average 30 and id b with no
        // socket, the result is (30 + 0) / 2 = 15.
        return avg / ids.length;
    }

    /**
     * Gets the json.
     *
     * @return The json.
     */
    public String getJSON() {
        String standardJSON = "";
        String standardServerJSON = "";

        String map = "";
        int socketMapSize = socketMap.size();
        if (socketMapSize > 0) {
            StringBuilder mapStringBuilder = new StringBuilder();
            // Each entry is prefixed with a comma and substring(1) cuts the first one, so two
            // sockets give "map":{"a":{...},"b":{...}}.
            for (Map.Entry<String, TalkSocket> entry : socketMap.entrySet())
                mapStringBuilder.append(String.format(Locale.getDefault(), ",\"%s\":%s", entry.getKey(), entry.getValue().toJSON()));

            map = "\"map\":{" + mapStringBuilder.substring(1) + "}";
        }

        standardJSON = (serverStandard != null ? "\"standard\":" + serverStandard.getJSON() : "");
        if (serverStandard != null && serverSecure != null)
            standardJSON += ",";
        standardJSON += (serverSecure != null ? "\"secure\":" + serverSecure.getJSON() : "");
        if ((serverStandard != null || serverSecure != null) && !map.isEmpty())
            standardServerJSON += ",";

        standardServerJSON += map;

        // The result has the shape {"standard":{...},"secure":{...},"map":{...}}, and map is left
        // out when there are no sockets.
        return "{" + standardJSON + standardServerJSON + "}";
    }

    /**
     * Close all.
     */
    public void closeAll() {
        // Closes every socket, logging and continuing past failures, then empties the map; the
        // listeners keep running.
        for (TalkSocket talkSocket : socketMap.values())
            if (talkSocket != null) {
                try {
                    talkSocket.close();
                } catch (Exception e) {
                    Logger.e(this, "closeAll", "Closing socket (map).", e);
                }
            }

        socketMap.clear();
    }

    //region HELPERS
    /**
     * Runnable Echo check: sends an echo to every server mode socket periodically.
     */
    private static class RunnableEchoCheck implements Runnable {

        /**
         * One of IDLE, WAITING (a run is posted) or RUNNING; next schedules only from IDLE, so
         * repeated wake-ups never queue more than one run.
         */
        private volatile String status = "IDLE";
        private final TalkService talkService;
        private final Handler handler;

        private RunnableEchoCheck(TalkService talkService) {
            this.talkService = talkService;

            HandlerThread handlerThread = new HandlerThread("TalkService.RunnableEchoCheck" + Long.toString(System.currentTimeMillis(), Character.MAX_RADIX));
            handlerThread.start();

            // Echo runs execute on this dedicated handler thread.
            handler = new Handler(handlerThread.getLooper());
        }

        @Override
        public void run() {
            status = "RUNNING";

            int echoNumber = 0;
            // Iterates the live map; the concurrent map allows sockets to be added or removed
            // during the loop.
            for (TalkSocket talkSocket : talkService.socketMap.values()) {
                if (talkSocket.isModeServer()) {
                    try {
                        talkSocket.echoCheck();
                    } catch (Exception e) {
                        Logger.e(this, "run", "Sending echo message >> " + talkSocket);
                    } finally {
                        // Counted in finally, so a socket whose echo threw still keeps the cycle
                        // going.
                        echoNumber++;
                    }
                }
            }

            // Set to IDLE before next, so next can schedule the following run; when no server-mode
            // socket remains, the cycle stops until addConnect or addTalkSocket wakes it again.
            status = "IDLE";

            if (echoNumber > 0)
                next();
        }

        private synchronized void next() {
            if (status.equals("IDLE")) {
                status = "WAITING";
                // The delay is the echo interval from the current talk config.
                handler.postDelayed(this , talkService.configTalk.getTimeoutBetweenEcho());
            }
        }
    }
    //endregion
}
