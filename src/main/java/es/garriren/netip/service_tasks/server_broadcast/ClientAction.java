/*
 * Wraps one received UDP datagram and runs the work for it on its own thread. The constructor
 * tries to read the bytes as a JSON DataConnection; if that fails, or the action is unknown, it
 * keeps the raw bytes as a DataPart instead. start() rejects structured messages that are not
 * aimed at this player. Otherwise it starts a non-daemon thread that calls the interface's
 * executeAction and then finish. The owner reads the getters inside executeAction to choose the
 * reply address and payload, and stop() blocks until that thread ends.
 */
package es.garriren.netip.service_tasks.server_broadcast;

import android.util.Base64;

import com.google.gson.Gson;

import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.net.InetAddress;

class ClientAction {

    // request information
    private final ClientAction_Interface clientActionInterface;

    private final InetAddress address_source;
    private final int port_source;

    private DataConnection dataConnection;
    private DataPart data;

    private Thread thread;

    ClientAction(InetAddress address_source, int port_source, byte[] data, ClientAction_Interface clientActionInterface) throws Exception {
        if (data == null || data.length == 0) {
            throw new Exception("No data available received by UPD socket");
        }

        this.address_source = address_source;
        this.port_source = port_source;

        Logger.d(this, "Constructor", "from " + address_source.getHostAddress() + ":" + port_source + " length " + data.length);
        Logger.d(this, "Constructor", "MESSAGE >> " + new String(data));

        try {
            // Decoding uses Constants.CHARSET, while the log line above uses the platform default
            // charset; any parse error or exception from initialize() sends the message down the
            // raw-data path.
            this.dataConnection = (new Gson().fromJson(new String(data, Constants.CHARSET), DataConnection.class)).initialize();
        } catch (Exception e) {
            Logger.w(this, "Constructor", "no DataConnection message.");
            this.dataConnection = null;
        }

        // After this step exactly one of dataConnection and data is non-null, because an unknown
        // action is handled like unparseable input.
        if (this.dataConnection == null || this.dataConnection.getActionAsACTIONS() == DataConnection.ACTIONS.unknown) {
            this.dataConnection = null;
            this.data = new DataPart(data);
        }

        this.clientActionInterface = clientActionInterface;
    }

    // Todo el trabajo se ejecuta en un thread paralelo, que al acabar llama a end().
    // La interface se llama desde ese thread paralelo.
    // IMPORTANTE: el thread no se marca como DAEMON.
    public boolean start() {
        // Raw-data messages are never filtered here. A rejected message creates no thread, so the
        // caller must not keep track of it.
        if (this.dataConnection != null && !this.dataConnection.inTargets(Constants.PLAYER_ID)) {
            Logger.d(this, "start", "Message Socket is not for this player.");
            return false;
        }

        // end() runs on the same thread right after run(), so finish is reported only once
        // executeAction has returned.
        this.thread = new Thread(() -> {
            run();
            end();
        });
        this.thread.start();

        return true;
    }

    private void run() {
        if (this.dataConnection != null) {
            Logger.d(this, "run", "received request from [" + this.dataConnection.getSource() + "]");

            if (this.dataConnection.getActionAsACTIONS() == DataConnection.ACTIONS.ACTION_CONNECT && this.dataConnection.getExtra("ip", "").length() == 0) {
                this.dataConnection.setExtra("ip", this.getAddressSource().getHostAddress());
            }
        }

        if (this.clientActionInterface != null) {
            this.clientActionInterface.executeAction(this);
        }
    }

    private void end() {
        // The field is cleared before finish, so a later stop() sees no thread and returns without
        // joining.
        this.thread = null;
        if (this.clientActionInterface != null) {
            this.clientActionInterface.finish(this);
        }
    }

    void stop() {
        try {
            // The field is copied to a local because end() may set it to null between the check
            // and the join.
            Thread thread = this.thread;
            if (thread != null && thread.isAlive()) {
                thread.join();
            }
            Logger.i(this, "stop", "ok");
        } catch (Exception e) {
            Logger.w(this, "stop", "Error finishing thread.", e);
        }
    }

    ///***************************
    ///*
    ///* GETTERS
    ///*
    ///**************************
    InetAddress getAddressSource() {
        return this.address_source;
    }

    int getPortSource() {
        return this.port_source;
    }

    public DataConnection getDataConnection() {
        return this.dataConnection;
    }

    public String getData() {
        // This is empty for structured messages, since data is set only when dataConnection is
        // null.
        return (this.data == null ? "" : this.data.toString());
    }

    interface ClientAction_Interface {
        void finish(ClientAction clientAction);

        void executeAction(ClientAction clientAction);
    }

    /**
     * Holds the raw payload in two JSON-friendly forms: Base64 without line breaks, and the bytes
     * as signed ints, e.g. byte 0xFF becomes -1.
     */
    private static class DataPart {
        private final String base64;
        private final int[] byteList;

        DataPart(byte[] data) {
            base64 = Base64.encodeToString(data, 0, data.length, Base64.NO_WRAP);

            byteList = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                byteList[i] = data[i];
            }
        }

        public String toString() {
            String result;

            try {
                // Gson serializes both fields, giving {"base64":"...","byteList":[...]}; if that
                // fails, the Base64 text is the fallback.
                result = (new Gson()).toJson(this);
            } catch (Exception e) {
                result = "ERROR PARSING: " + this.base64;
            }

            return result;
        }
    }
}
