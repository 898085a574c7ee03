/*
 * Runs one listening TCP endpoint, either plain or TLS, that accepts WebSocket upgrade requests
 * and passes each accepted connection to TalkService as a TalkSocket. updateConfig reads the port
 * from the shared ConfigTalk and restarts the listener only when that port changes. start opens
 * the server socket and posts runRead to this instance's own handler thread, where a blocking
 * accept loop starts one RunnableAnalyzeSocket thread per client. analyzeSocket parses the HTTP
 * request, checks the destination id in the path, and either answers the handshake and registers
 * the socket, or writes a discard reason and closes it. stop sets finish and closes the server
 * socket, which ends the accept loop, and a failed start retries itself every 10 seconds.
 */
package es.garriren.netip.service_tasks.server_tcp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.entities.config.ConfigTalk;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Reports;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class TalkServer {

    /**
     * Runs the blocking accept loop and the delayed start retries; runRead holds this single
     * thread while listening, so anything else posted here waits until that loop returns.
     */
    private final Handler handler;

    private ConfigTalk configTalk;
    /**
     * Port currently bound or last tried; it stays 0 until start first reads it from the config,
     * and updateConfig compares it with the new config to decide whether to restart.
     */
    private int port;
    private final boolean isSecure;
    /**
     * True only while start is opening the socket, so a second start call in that window returns
     * without opening another listener.
     */
    private boolean isPreparing = false;

    private transient ServerSocket serverSocket;
    /**
     * Set by stop before it closes the socket, so the accept loop treats the resulting exception
     * as a normal shutdown; start clears it.
     */
    private boolean finish = false;
    /**
     * Limits the CAN_NOT_LISTEN report to the first failure in a series; a successful start clears
     * it.
     */
    private boolean sendReportWrongConnect = false;

    /**
     * Constructs a new instance.
     */
    protected TalkServer() {
        this(false);
    }

    /**
     * Constructs a new instance.
     *
     * @param isSecure The is secure
     */
    protected TalkServer(boolean isSecure) {
        String tag = "CONSTRUCTOR[" + isSecure + "]";

        this.isSecure = isSecure;

        // The thread name carries the creation time in base 36, so several servers get distinct
        // names.
        HandlerThread handlerThread = new HandlerThread("TalkServer." + (isSecure ? "SECURE." : "") + Long.toString(System.currentTimeMillis(), Character.MAX_RADIX));
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        Logger.i(this, tag, "Initialize server > " + configTalk);
    }

    /**
     * Updates config.
     *
     * @param config The configuration
     */
    protected void updateConfig(ConfigTalk config) {
        String tag = "updateConfig[" + port + ":" + isSecure + "]";

        if (configTalk != null && configTalk.equals(config)) {
            Logger.d(this, tag, "Update config detected, but data is equals.");
            return;
        }

        // The secure instance follows the secure port and the standard one follows the plain port,
        // so one shared config drives both.
        int portCurrent = isSecure ? config.getSecurePort() : config.getPort();

        configTalk = config;

        // Restarts only on a port change: moving from 0 to 8080 skips stop and calls start, and
        // moving to 0 stops without restarting; other config changes are stored but do not reopen
        // the socket.
        if (port != portCurrent) {
            if (port > 0)
                stop();

            if (portCurrent > 0)
                start();
        }
    }

    /**
     * Start.
     */
    protected void start() {
        String tag = "start[" + port + ":" + isSecure + "]";

        // A non-null serverSocket means a listener is already up; stop sets it to null, so stop
        // must run first to rebind.
        if (serverSocket != null) {
            Logger.w(this, tag, "This server is just running.");
            return;
        }

        if (isPreparing) {
            Logger.w(this, tag, "The server is preparing.");
            return;
        }

        isPreparing = true;
        finish = false;

        // Falls back to a default ConfigTalk when no config has arrived yet, so start can run
        // before updateConfig.
        ConfigTalk config = configTalk;
        if (config == null) config = new ConfigTalk();

        port = isSecure ? config.getSecurePort() : config.getPort();

        // Rebuilt because the port was resolved only just above.
        tag = "start[" + port + ":" + isSecure + "]";
        try {
            // Loads the BKS keystore from the app assets and uses its key through a TLS server
            // socket factory; this needs an Android context, otherwise it throws into the retry
            // path below.
            if (isSecure) {
                char[] keyStorePass = "KEYSTORE_PASSWORD".toCharArray();
                char[] keyPass = "KEY_PASSWORD".toCharArray();

                Context context = AndroidController.getContext();
                if (context == null)
                    throw new Exception("No context Available");

                KeyStore keySecureStore = KeyStore.getInstance("BKS");

                InputStream keySecureStoreStream = context.getAssets().open("nsign.keystore");
                try {
                    keySecureStore.load(keySecureStoreStream, keyStorePass);
                } finally {
                    // Closed in finally, so a wrong password or an unreadable keystore still
                    // releases the asset stream.
                    keySecureStoreStream.close();
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keySecureStore, keyPass);

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());

                SSLServerSocketFactory socketFactory = sslContext.getServerSocketFactory();
                serverSocket = socketFactory.createServerSocket(port);

                ((SSLServerSocket) serverSocket).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
            } else
                serverSocket = new ServerSocket(port);

            // The accept loop runs on the handler thread, not on the caller's thread, so start
            // returns right away.
            handler.post(this::runRead);

            sendReportWrongConnect = false;

            Logger.i(this, tag, "Listen at port " + port + ".");
        } catch (Exception e) {
            // Any failure, including a busy port or a missing context, schedules another start in
            // 10 seconds; the retry reads the config again, so a corrected port is picked up.
            Logger.w(this, tag, "Can't listen at port " + port + ". Wait next try.", e);

            // Drops a half-created socket reference, so the retry's serverSocket check does not
            // take it for a running server.
            if (serverSocket != null) {
                serverSocket = null;
            }

            handler.postDelayed(this::start, 10000);

            if (!sendReportWrongConnect) {
                sendReportWrongConnect = true;

                Reports.getInstance().makeReport()
                        .setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
                        .setEventAction(Reports.REPORT_ACTIONS.TALK)
                        .setEventLabel("CAN_NOT_LISTEN")
                        .setEventValue(String.valueOf(port))
                        .addExtra("isSecure", String.valueOf(isSecure))
                        .addException(e)
                        .send();
            }
        }

        // Cleared on both the success and the failure path, so later start calls are not blocked.
        isPreparing = false;
    }

    /**
     * Runs read.
     */
    private void runRead() {
        final String tag = "runRead[" + port + ":" + isSecure + "]";

        // Loops until stop sets finish; each accept blocks this handler thread until a client
        // connects or the socket is closed.
        while (!finish) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                // Each client is analyzed on its own new thread, so a slow handshake never delays
                // the next accept.
                if (socket != null)
                    new RunnableAnalyzeSocket(this, socket).start();
            } catch (Exception e) {
                // After stop, closing the socket makes accept throw; finish separates that case
                // from a real error.
                if (finish)
                    Logger.i(this, tag, "Server socket accept thread closed.");
                else {
                    // A null serverSocket while not finishing means the listener is gone without
                    // stop, so a fresh start is posted and this loop exits to free the handler
                    // thread for it.
                    if (serverSocket == null) {
                        Logger.e(this, tag, "Error with server socket connection, is null");
                        handler.post(this::start); // Retry start
                        return;
                    }

                    Logger.e(this, tag, "Error with connection", e);
                }

                // socket is non-null here only if accept returned and starting the analysis thread
                // then threw; the connection is closed rather than left open.
                if (socket != null && socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (Exception exS) {
                        Logger.e(this, tag, "Closing pending socket.", exS);
                    }
                }
            }
        }
    }

    /**
     * Analyze socket: checks the request and answers the web socket handshake.
     *
     * @param socket The socket
     */
    private void analyzeSocket(Socket socket) {
        String tag = "analyzeSocket[" + port + ":" + isSecure + "]";

        try {
            // Reads up to the first blank line, which ends the HTTP request header; a stream that
            // closes before any data makes next() throw into the catch below, which closes the
            // socket.
            Scanner scanner = new Scanner(socket.getInputStream(), Constants.CHARSET.name()).useDelimiter("\r\n\r\n");

            String request = scanner.next();
            Logger.d(this, tag, "Request received: " + request);

            // Takes the request target from the request line; for "GET /P1/S7/ HTTP/1.1" the group
            // is "/P1/S7/".
            Pattern p = Pattern.compile("^GET (.*) HTTP");
            Matcher m = p.matcher(request);

            if (!m.find()) {
                analyzeSocketDiscard(socket, request, "WRONG_HEADER");
                return;
            }

            String pathInfo = m.group(1);
            if (pathInfo == null || pathInfo.length() == 0) {
                analyzeSocketDiscard(socket, request, "PATH_INFO_NOT_FOUND");
                return;
            }

            // Continuing the example, removing the leading and trailing slash leaves "P1/S7",
            // which splits into destination "P1" and source "S7"; any further segments are
            // ignored.
            if (pathInfo.startsWith("/"))
                pathInfo = pathInfo.substring(1);

            // Path: /DESTINATION_ID/SOURCE_ID/...
            String[] pathInfoSplitAll = pathInfo.endsWith("/") ?
                    pathInfo.substring(0, pathInfo.length() - 1).split("/") :
                    pathInfo.split("/");

            // Both a destination segment and a source segment are required.
            if (pathInfoSplitAll.length < 2) {
                analyzeSocketDiscard(socket, request, "WRONG_PATH_INFO");
                return;
            }

            // Only requests addressed to this player's id or to the broadcast marker [ALL] are
            // accepted; the discard reason carries both ids for the log and the client.
            if (!pathInfoSplitAll[0].equals(Constants.PLAYER_ID) && !pathInfoSplitAll[0].equals("[ALL]")) {
                analyzeSocketDiscard(socket, request, "WRONG_DESTINATION_ID.s" + Constants.PLAYER_ID + "-r" + pathInfoSplitAll[0]);
                return;
            }

            // This header is only logged and does not affect acceptance.
            p = Pattern.compile("Upgrade-Insecure-Requests: (.*)");
            m = p.matcher(request);

            if (m.find())
                Logger.w(this, tag, "Found Upgrade Insecure Request: " + m.group(1));

            // Without a Sec-WebSocket-Key the request is not a WebSocket upgrade and is discarded;
            // the capture stops at the line end because the dot matches neither carriage return
            // nor newline.
            p = Pattern.compile("Sec-WebSocket-Key: (.*)");
            m = p.matcher(request);

            if (!m.find()) {
                analyzeSocketDiscard(socket, request, "Sec-WebSocket-Key_NOT_FOUND");
                return;
            }

            String webSocketKey = m.group(1);

            String idSource = pathInfoSplitAll[1];
            // Builds the 101 upgrade reply; the accept value is the Base64 of the SHA-1 of the
            // client key joined with the fixed GUID the WebSocket handshake defines, which the
            // client checks before switching protocols.
            String response = "HTTP/1.1 101 Switching Protocols\r\n"
                    + "Connection: Upgrade\r\n"
                    + "Upgrade: websocket\r\n"
                    + "Sec-WebSocket-Accept: "
                    + Base64.encodeToString(
                    MessageDigest.getInstance("SHA-1")
                            .digest((webSocketKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8))
                    , Base64.NO_WRAP)
                    + "\r\n\r\n";

            byte[] responseByteArray = response.getBytes(Constants.CHARSET);

            // Flushed before the socket is registered, so the reply reaches the client ahead of
            // anything TalkSocket writes.
            socket.getOutputStream().write(responseByteArray, 0, responseByteArray.length);
            socket.getOutputStream().flush();

            TalkSocket talkSocket = new TalkSocket(idSource, socket);

            // Registration keys the connection by source id, replacing and closing any older
            // connected socket with the same id.
            TalkService.getInstance().addTalkSocket(talkSocket);

            Logger.i(this, tag, String.format(Locale.getDefault(), "add host:[name:%s, address:%s] source:%s]", socket.getInetAddress().getHostName(), socket.getInetAddress().getHostAddress(), idSource));
        } catch (Exception e) {
            // Any read, parse or write failure closes the client socket, so the analysis thread
            // leaves nothing open.
            Logger.e(this, tag, "Error while getting data from socket to show info", e);
            try {
                socket.close();
            } catch (Exception exS) {
                Logger.e(this, tag, "Closing socket.", exS);
            }
        }
    }

    /**
     * Analyze socket discard.
     *
     * @param socket    The socket
     * @param request   The request
     * @param reason    The discard reason
     */
    private void analyzeSocketDiscard(Socket socket, String request, String reason) {
        String tag = "analyzeSocketDiscard";

        // Logs the whole request with the reason, then replies with plain "DISCARD.<reason>" text
        // instead of an HTTP response and closes the connection.
        Logger.w(this, tag, "No socket accepted from [host name:" + socket.getInetAddress().getHostName() + "][host address:" + socket.getInetAddress().getHostAddress() + "], " + reason + ": " + request);
        try {
            // Skips the reply when the socket has already been closed on this side.
            if (!socket.isClosed()) {
                byte[] dataBytes = ("DISCARD." + reason).getBytes(StandardCharsets.UTF_8);
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(dataBytes, 0, dataBytes.length);
                outputStream.flush();

                socket.close();
            }
        } catch (Exception e) {
            Logger.e(this, tag, "closing socket.", e);
        }
    }

    /**
     * Stops this instance.
     */
    protected void stop() {
        String tag = "stop[" + port + ":" + isSecure + "]";

        // finish is set before closing, so the accept exception is logged as a shutdown instead of
        // triggering a restart.
        finish = true;
        if (serverSocket != null) {
            if (!serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                    Logger.e(this, tag, "Closing server socket.", e);
                }
            }
            // Setting the field to null lets a later start open a new listener.
            serverSocket = null;
        }
    }

    /**
     * Gets the port.
     *
     * @return The port.
     */
    public int getPort() {
        // Port last resolved by start; it is 0 before the first start.
        return port;
    }

    /**
     * Gets the json.
     *
     * @return The json.
     */
    protected String getJSON() {
        // The status checks run in order and finish wins, so a stopped server reports FINISHED
        // even though serverSocket is null; STOPPED appears only when start failed and is waiting
        // to retry, or never ran.
        return String.format(Locale.getDefault(), "{\"port\":%d,\"isSecure\":%s,\"status\":\"%s\"}", port, isSecure, finish ? "FINISHED" : isPreparing ? "PREPARING" : serverSocket == null ? "STOPPED" : "RUNNING");
    }

    /**
     * Analyze socket (own class) Used for the threads runnable
     */
    private static class RunnableAnalyzeSocket extends Thread {
        final TalkServer server;
        final Socket socket;

        RunnableAnalyzeSocket(TalkServer server, Socket socket) {
            // Named with the creation time in base 36; run hands the accepted socket to the owning
            // server's analyzeSocket.
            super("ANALYZE_SOCKET." + Long.toString(System.currentTimeMillis(), Character.MAX_RADIX));
            this.server = server;
            this.socket = socket;
        }

        @Override
        public void run() {
            server.analyzeSocket(socket);
        }
    }
}
