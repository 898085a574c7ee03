// Stand-in for usb-serial-for-android's SerialInputOutputManager (the library is not served by any registry here).
// A stand-in: a read loop thread over a UsbSerialPort that hands each chunk to its Listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private static final int READ_TIMEOUT = 200;

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running = false;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public Listener getListener() { return listener; }

    public void setListener(Listener listener) { this.listener = listener; }

    public synchronized void start() {
        if (thread != null) throw new IllegalStateException("Already started");
        running = true;
        thread = new Thread(this, "SerialInputOutputManager");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The loop ends within one read timeout.
     */
    public synchronized void stop() { running = false; }

    @Override
    public void run() {
        byte[] buffer = new byte[16384];
        try {
            while (running) {
                int read = port.read(buffer, READ_TIMEOUT);
                Listener l = listener;
                if (read > 0 && l != null) l.onNewData(Arrays.copyOf(buffer, read));
            }
        } catch (Exception e) {
            Listener l = listener;
            if (running && l != null) l.onRunError(e);
        } finally {
            running = false;
        }
    }
}
