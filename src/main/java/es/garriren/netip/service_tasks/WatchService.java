package es.garriren.netip.service_tasks;

import com.google.gson.Gson;

import es.garriren.netip.entities.FileMemory;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.Utilities;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote watch session: a TCP connection the player opens to a watch peer, kept until stopped or
 * closed by the peer. Each frame is one JSON header line (playerId, name, mime, length) followed by
 * that many bytes of a screenshot.
 */
public class WatchService extends Thread {

    private static final long INTERVAL = 2000L;
    private static final int CONNECT_TIMEOUT = 10000;

    private static WatchService instance = null;

    private final String host;
    private final int port;
    private volatile boolean stop = false;
    private Socket socket;

    public static synchronized boolean isRunning() {
        return instance != null && instance.isAlive();
    }

    public static synchronized void force_stop() {
        if (instance != null) {
            instance.finish();
            instance = null;
        }
    }

    /**
     * A null host or port is taken from the settings file's watch section. A session already open
     * is closed first.
     */
    public static synchronized void execute(String host, Integer port) {
        Settings.WatchConfig watch = Settings.getInstance().getWatch();
        if (host == null || host.isEmpty()) host = watch.getHost();
        if (port == null || port <= 0) port = watch.getPort();
        if (host == null || host.isEmpty() || port <= 0) {
            Logger.w(WatchService.class, "execute", "No watch host/port [" + host + ":" + port + "]");
            return;
        }
        force_stop();
        instance = new WatchService(host, port);
        instance.start();
    }

    private WatchService(String host, int port) {
        super("WATCH_SERVICE");
        this.host = host;
        this.port = port;
    }

    private void finish() {
        stop = true;
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
            Logger.w(this, "finish", "Closing socket.", e);
        }
        interrupt();
    }

    @Override
    public void run() {
        Logger.i(this, "run", "Start watch to " + host + ":" + port);
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            OutputStream outputStream = socket.getOutputStream();
            Map<String, String> params = new HashMap<>();
            params.put("name_base", "watch");
            params.put("compress_format", "jpg");
            params.put("quality", "60");
            params.put("max_width", "1280");
            params.put("max_height", "720");
            Utilities utilities = new Utilities();
            while (!stop) {
                FileMemory capture = null;
                try {
                    capture = utilities.makeScreenShot(params);
                } catch (Exception e) {
                    Logger.w(this, "run", "No screenshot for watch.", e);
                }
                if (capture != null) {
                    Map<String, Object> header = new HashMap<>();
                    header.put("playerId", Constants.PLAYER_ID);
                    header.put("name", capture.getName());
                    header.put("mime", capture.getMimeType());
                    header.put("length", capture.getOutputStream().size());
                    outputStream.write((new Gson().toJson(header) + "\n").getBytes(Constants.CHARSET));
                    outputStream.write(capture.getOutputStream().toByteArray());
                    outputStream.flush();
                }
                Thread.sleep(INTERVAL);
            }
        } catch (InterruptedException e) {
            Logger.i(this, "run", "Watch interrupted.");
        } catch (Exception e) {
            if (!stop) Logger.e(this, "run", "Watch session with " + host + ":" + port + " ended.", e);
        } finally {
            try {
                if (socket != null) socket.close();
            } catch (Exception e) {
                Logger.w(this, "run", "Closing socket.", e);
            }
            synchronized (WatchService.class) {
                if (instance == this) instance = null;
            }
            Logger.i(this, "run", "Stop watch to " + host + ":" + port);
        }
    }
}
