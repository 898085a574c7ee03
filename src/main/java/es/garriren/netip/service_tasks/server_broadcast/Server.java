/*
 * Runs a UDP broadcast listener on its own thread. run() binds the configured broadcast port,
 * retrying in rounds of three attempts with a 10 s pause between rounds. It then loops on receive
 * until cancel() sets stop and closes the socket. Each datagram is de-duplicated by its SHA-1 for
 * one second, then wrapped in a ClientAction and started. That action calls executeAction on its
 * own thread, which either passes raw data to PlayerController or runs ServerActions and sends
 * back the reply. All sends serialize with Gson and go out from short-lived ThreadSendMessage
 * threads over the same serverSocket, so run() must have bound it first.
 */
package es.garriren.netip.service_tasks.server_broadcast;

import android.os.Looper;

import com.google.gson.Gson;

import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Server extends Thread implements ClientAction.ClientAction_Interface {

    // En internet, la dirección broadcast es la 255.255.255.255
    private final String ipBroadcast = "255.255.255.255";

    /**
     * This timer thread expires SHA-1 entries one second after they are added; cancel() stops it.
     */
    private final Timer timerSHA1 = new Timer("SERVER_TIMER_REMOVE_SHA1_PACKAGE");
    /**
     * A concurrent queue is used because the receive loop adds and checks hashes while the timer
     * thread removes them.
     */
    private final ConcurrentLinkedQueue<String> sha1List = new ConcurrentLinkedQueue<>();

    // flag indicating whether the server must stop
    private boolean stop = false;
    /**
     * The same socket both receives in run() and sends every outgoing datagram in sendingMessage.
     */
    private DatagramSocket serverSocket;
    /**
     * The list is created in run() only when the server has not already been stopped, and finish()
     * removes entries from the action threads.
     */
    private ArrayList<ClientAction> clientsList;

    public Server() {
        super("ServerSocket.Server");
    }

    public boolean isStopping() {
        return this.stop;
    }

    public void run() {

        try {
            boolean bind = false;
            int port = Config.getInstance().getCore().getBroadcastPort();

            // only if cancel was not executed yet
            if (!this.stop) {
                this.clientsList = new ArrayList<>();

                // The outer loop retries until the port is bound or stop is set. For example,
                // attempts 0, 1 and 2 fail, the thread waits 10 s, then attempts 0, 1 and 2 run
                // again.
                while (!this.stop && !bind) {
                    int n = 0;
                    while (!bind && n < 3 && !this.stop) {
                        try {
                            this.serverSocket = new DatagramSocket(null);
                            this.serverSocket.setReuseAddress(true);
                            this.serverSocket.bind(new InetSocketAddress("0.0.0.0", port));
                            this.serverSocket.setBroadcast(true);
                            bind = true;
                            Logger.i(this, "run", "Start socket udp server at port " + port);
                        } catch (Exception e) {
                            this.serverSocket = null;
                            Logger.e(this, "run", "[" + n + "] Binding socket for UDP communication at port " + port, e);
                        }

                        n++;
                    }

                    if (!bind && !this.stop) {
                        Logger.e(this, "run", "No bind done, try later.");
                        try {
                            Thread.sleep(10000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                FileUtils fileUtils = new FileUtils();

                // create a buffer of length maxlength
                int maxlength = 65000;
                byte[] buffer = new byte[maxlength];
                // A single packet and buffer are reused for every receive.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                while (!this.stop) {
                    try {
                        // waiting for message in serverSocket
                        Logger.m(this, "run", "waiting message");
                        this.serverSocket.receive(packet);

                        // take only the length of data
                        byte[] bytes = new byte[packet.getLength()];
                        // Each datagram is copied to its own array because the shared buffer is
                        // overwritten by the next receive while the action thread still works on
                        // the data.
                        System.arraycopy(packet.getData(), 0, bytes, 0, bytes.length);

                        // control duplicated packages
                        String SHA1 = fileUtils.getCheckSum(Internet.DIGEST_METHODS.DIGEST_METHOD_SHA1, bytes, 0, bytes.length);
                        // A datagram whose bytes match one seen in the last second is dropped. The
                        // TaskRemoveSHA1 constructor records the hash before the task is
                        // scheduled.
                        if (this.sha1List.contains(SHA1)) {
                            Logger.w(this, "run", "SHA1 package received duplicated, discard");
                            continue;
                        } else {
                            timerSHA1.schedule(new TaskRemoveSHA1(SHA1, packet.getAddress().getHostAddress()), 1000L);
                        }

                        ClientAction clientAction = new ClientAction(packet.getAddress(), packet.getPort(), bytes, this);
                        // Only accepted actions are tracked, since rejected ones start no thread.
                        if (clientAction.start()) {
                            this.clientsList.add(clientAction);
                        }
                    } catch (Exception e) {
                        // cancel() closes the socket, which makes the blocked receive throw; this
                        // check keeps that expected error out of the log, and the loop then ends
                        // on stop.
                        if (!this.stop)
                            Logger.e(this, "run", "Error receiving package", e);
                    }
                }

                Logger.i(this, "run", "Stop socket udp server. Closing enqueued " + this.clientsList.size());
                // Entries are removed from the end and each thread is joined, so no action is
                // still running when run() returns.
                for (int i = this.clientsList.size() - 1; i >= 0; i--) {
                    this.clientsList.remove(i).stop();
                }
            }
        } catch (Exception e) {
            Logger.e(this, "run", "Error with socket udp service.", e);
        }
    }

    public void sendMessage(DataConnection dataConnection) {
        // A call from the Android main thread re-dispatches itself to a new thread, because
        // address lookups and network I/O are not allowed on the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            (new Thread("SEND_BROADCAST_NO_MAIN_THREAD") {
                public void run() {
                    Server.this.sendMessage(dataConnection);
                }
            }).start();
        } else {
            try {
                InetAddress host;
                int port;
                // Messages meant only for this device go to the local host on the listen port. All
                // others go to the broadcast address on the requested reply port, falling back to
                // the listen port when that is zero or negative.
                if (dataConnection.amITheOnly()) {
                    host = InetAddress.getLocalHost();
                    port = Config.getInstance().getCore().getBroadcastPort();
                } else {
                    host = InetAddress.getByName(this.ipBroadcast);
                    port = dataConnection.getPortReply();
                    if (port <= 0) {
                        // el default del cliente.
                        port = Config.getInstance().getCore().getBroadcastPort();
                    }
                }

                (new ThreadSendMessage(this, dataConnection, host, port, null)).start();
            } catch (Exception e) {
                Logger.e(this, "sendMessage", "Error preparing message to send.", e);
            }
        }
    }

    /**
     * This is the reply path used by executeAction; unlike the broadcast path, it splits the
     * payload into datagrams of at most 65000 bytes.
     */
    private void sendMessage(DataConnection dataConnection, InetAddress host, int port) {
        (new ThreadSendMessage(this, dataConnection, host, port, 65000)).start();
    }

    private void sendingMessage(DataConnection dataConnection, InetAddress host, int port, Integer max_package) {
        Logger.m(this, "sendMessage", "Preparing for send message.");

        // getBytes() uses the platform default charset.
        byte[] buf = new Gson().toJson(dataConnection).getBytes();
        // A null max_package sends the whole JSON as a single datagram.
        int pack = (max_package == null ? buf.length : max_package);

        DatagramPacket packet;
        int ibf = 0;
        while (ibf < buf.length) {
            try {
                // The last chunk is cut to the bytes that remain, e.g. 150000 bytes with pack
                // 65000 are sent as 65000, 65000 and 20000.
                if (buf.length < (ibf + pack)) {
                    pack = (buf.length - ibf);
                }

                packet = new DatagramPacket(buf, ibf, pack, host, port);
                this.serverSocket.send(packet);

                ibf += pack;
            } catch (Exception e) {
                Logger.e(this, "sendMessage", "Error sending message '" + new String(buf, Charset.defaultCharset()) + "' [" + ibf + "/" + buf.length + "] to {" + host.getHostAddress() + ":" + port + "}.", e);
                // On a send error, ibf is moved past the end. This stops the loop and makes ibf
                // differ from the length, so the success log below is skipped.
                ibf = buf.length + 1;
            }
        }

        if (ibf == buf.length) {
            Logger.d(this, "sendMessage", "[ip:" + host.getHostAddress() + "]");
            Logger.d(this, "sendMessage", "[message:" + new String(buf, Charset.defaultCharset()) + "]");
        }
    }

    // Cierra el socket para que el thread no se quede esperando en receive.
    public void cancel() {
        // The flag is set before the socket is closed, so the exception from the blocked receive
        // is not logged. join() then waits for run() to finish joining the client threads.
        this.stop = true;
        this.timerSHA1.cancel();
        try {
            this.serverSocket.close();
            this.join();
            Logger.d(this, "cancel", "ok");
        } catch (Exception e) {
            Logger.e(this, "cancel", "waiting for thread finish.", e);
        }
    }

    @Override
    public void finish(ClientAction clientAction) {
        // This is called from the ClientAction's own thread once its work is done.
        this.clientsList.remove(clientAction);
    }

    @Override
    public void executeAction(ClientAction clientAction) {
        // A null DataConnection means the datagram was not a recognised message, so its JSON
        // raw-data form goes to the player.
        if (clientAction.getDataConnection() == null) {
            PlayerController.RUN_UDP_DATA(clientAction.getData());
        } else {
            try {
                DataConnection dcr = (new ServerActions()).executeAction(clientAction.getDataConnection(), ServerActions.ACTION_FROM.UDP);
                if (dcr != null) {
                    // The reply goes to the sender's IP, on the port the request asked for, or
                    // else on the packet's source port.
                    int port = clientAction.getDataConnection().getPortReply();
                    if (port <= 0) {
                        port = clientAction.getPortSource();
                    }

                    sendMessage(dcr, clientAction.getAddressSource(), port);
                }
            } catch (Exception e) {
                Logger.e(this, "executeAction", "Executing DataConnection action.", e);
            }
        }
    }

    /**
     * Performs one send off the caller's thread; a null max_package means the payload is not
     * split.
     */
    private static class ThreadSendMessage extends Thread {
        private final Server server;
        private final DataConnection dataConnection;
        private final InetAddress inetAddress;
        private final Integer port;
        private final Integer max_package;

        ThreadSendMessage(Server server, DataConnection dataConnection, InetAddress inetAddress, Integer port, Integer max_package) {
            super("SERVER.SEND_MESSAGE." + System.currentTimeMillis());
            this.server = server;
            this.dataConnection = dataConnection;
            this.inetAddress = inetAddress;
            this.port = port;
            this.max_package = max_package;
        }

        public void run() {
            Logger.m(this, "sendMessage", "sending in secondary thread.");
            server.sendingMessage(this.dataConnection, this.inetAddress, this.port, this.max_package);
        }
    }

    /**
     * Each instance adds its hash to sha1List when constructed and removes it when the timer
     * fires.
     */
    private class TaskRemoveSHA1 extends TimerTask {

        private final String SHA1, from;

        TaskRemoveSHA1(String sha1, String from) {
            sha1List.add(this.SHA1 = sha1);
            this.from = from;
        }

        public void run() {
            sha1List.remove(this.SHA1);
            try {
                Logger.d(this, "RemoveSHA1", "Removed " + this.SHA1 + " (from " + this.from + "), " + sha1List.size() + " rest ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
