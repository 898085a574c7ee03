/*
 * Wraps one opened USB serial port and handles traffic in both directions. Incoming bytes arrive
 * from a SerialInputOutputManager in onNewData, pass through filterRead into the shared EventInfo,
 * and go to PlayerController.RUN_CONDITION. Outgoing messages go through write(byte[], int). It
 * sends at once when the queue is empty and the last send is at least writeTimeDelay ms old;
 * otherwise SerialPortService_Write drains the queue later on a static handler thread. Subclasses
 * adapt framing and logging by overriding init and filterRead and by setting the protected fields.
 * The constructor starts reading at once and posts init; disconnect stops the reader and closes
 * the port.
 */
package es.garriren.netip.plugins.serial_port;

import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.google.gson.Gson;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SerialPortDevice implements SerialInputOutputManager.Listener {

    /**
     * Holds the last received payload in two forms plus the device description. One instance per
     * device is reused, so each set overwrites the previous payload.
     */
    public static class EventInfo {

        private final DeviceInfo device;
        private String sData;
        private byte[] bData;

        private EventInfo(final UsbSerialPort usbPort) {
            device = new DeviceInfo(usbPort);
        }

        /**
         * Binary payload: the string form is Base64 without line breaks, so bytes {0x01,0x02} give
         * "AQI=", while the byte form keeps the given array.
         */
        public void set(final byte[] data) {
            sData = Base64.encodeToString(data, Base64.NO_WRAP);
            bData = data;
        }

        /**
         * Text payload: the byte form is derived with Constants.CHARSET so both getters describe
         * the same data.
         */
        public void set(final String data) {
            sData = data;
            bData = data.getBytes(Constants.CHARSET);
        }

        public String getDataString() {
            return sData;
        }

        public byte[] getDataByte() {
            return bData;
        }

        @Override
        public String toString() {

            // bData is left out, so binary payloads show only as their Base64 string.
            return this.getClass().getSimpleName() + ".{" +
                    "device=" + device +
                    ", sData=" + sData +
                    '}';
        }
    }

    /**
     * Snapshot of USB identifiers, taken once when the port is wrapped; it is serialised with Gson
     * in the closed-port warning.
     */
    private static class DeviceInfo {
        private final String path;
        private final String manufacturer;
        private final String serialNumber;
        private final String pnpId;
        private final String locationId;
        private final String productId;
        private final String vendorId;

        private DeviceInfo(final UsbSerialPort usbPort) {

            final UsbDevice _device = usbPort.getDevice();

            path = _device.getDeviceName();
            // Manufacturer and serial number need API 21; on older releases they stay null and
            // toString omits them.
            manufacturer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    _device.getManufacturerName() : null;
            String __serialNumber;
            // Reading the serial number can throw; the failure is logged and the field is left
            // null, so construction still completes.
            try {
                __serialNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        _device.getSerialNumber() : null;
            } catch (final Exception exception) {
                Logger.e(this, "DeviceInfo", "Getting Serial Number for USB Device:" + _device, exception);
                __serialNumber = null;
            }
            serialNumber = __serialNumber;
            pnpId = null;
            // Identifiers are lowercase hex without padding, e.g. vendor id 1027 becomes "403";
            // locationId holds the port index on the device.
            locationId = Integer.toHexString(usbPort.getPortNumber());
            productId = Integer.toHexString(_device.getProductId());
            vendorId = Integer.toHexString(_device.getVendorId());
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + ".{" +
                    "path=" + path +
                    ", vendorId=" + vendorId +
                    ", productId=" + productId +
                    ", locationId=" + locationId +
                    (manufacturer != null ? (", manufacturer=" + manufacturer) : "") +
                    (serialNumber != null ? (", serialNumber=" + serialNumber) : "") +
                    '}';
        }
    }

    /**
     * Pairs a queued message with the timeout later passed to UsbSerialPort.write.
     */
    private static class WriteData {
        private final byte[] message;
        private final int timeout;

        private WriteData(final byte[] message, final int timeout) {
            this.message = message;
            this.timeout = timeout;
        }
    }

    // Drains the pending write queue, one message per delay interval
    private static class SerialPortService_Write
            implements Runnable {

        private final SerialPortDevice spd;

        private SerialPortService_Write(final SerialPortDevice spd) {
            this.spd = spd;
        }

        @Override
        public void run() {

            // Locks the device so a drain step cannot interleave with the synchronized public
            // write, which also reads the queue size and writeLastTime.
            synchronized (spd) {
            try {

                // Takes one message per run; null means the queue is already empty.
                final WriteData writeData = spd.writeList.poll();
                Logger.d(this, "run", "Extract data to write [remain:" + spd.writeList.size() + "].");

                if(writeData != null) {
                    spd.write(writeData);
                }

            } catch (final Exception exception) {
                Logger.e(this, "run", "Wrong write message.", exception);
            }

            // Reposts itself while messages remain, so with a 200 ms delay three queued messages
            // go out about 200 ms apart. Once the queue is empty the loop ends, and a later write
            // restarts it.
            if(spd.writeList.size() > 0) {
                HANDLER.postDelayed(this, spd.writeTimeDelay);
            }
            }
        }
    }


    private final UsbSerialPort usbSerialPort;
    private final SerialInputOutputManager usbIoManager;
    /**
     * One EventInfo per device, overwritten by filterRead on every read and passed to the
     * controller.
     */
    protected final EventInfo eventInfo;

    /**
     * Optional bytes appended to every outgoing message; null sends messages unchanged.
     */
    protected byte[] SEPARATOR = null;
    /**
     * Time in ms of the last send attempt, used to space writes by writeTimeDelay.
     */
    protected long writeLastTime = 0;
    protected long writeTimeDelay = 200;
    /**
     * When true, payloads are also logged as text decoded with Constants.CHARSET.
     */
    protected boolean isModeAscii = false;

    private final ConcurrentLinkedQueue<WriteData> writeList = new ConcurrentLinkedQueue<>();

    /**
     * Shared by every device: one handler thread runs all init calls and write drains. The first
     * constructor creates it.
     */
    protected static Handler HANDLER;

    protected SerialPortDevice(final UsbSerialPort usbSerialPort) {

        if(HANDLER == null) {
            final HandlerThread handlerThread = new HandlerThread("SERIAL_PORT_DEVICE");
            handlerThread.start();
            HANDLER = new Handler(handlerThread.getLooper());
        }

        this.usbSerialPort = usbSerialPort;

        // The manager reads the port on its own thread and calls onNewData and onRunError on this
        // object; start begins reading before init runs.
        usbIoManager = new SerialInputOutputManager(usbSerialPort, this);
        eventInfo = new EventInfo(usbSerialPort);
        usbIoManager.start();

        // init runs asynchronously on the shared handler thread, not inside the constructor.
        HANDLER.post(this::init);
    }

    @Override
    public void onNewData(final byte[] data) {

        // Data arriving after the port closed is logged with the device description and dropped.
        if(usbSerialPort.isOpen()) {
            Logger.i(this, "onNewData", "Received [" + data.length + "] " + (isModeAscii ? (new String(data, Constants.CHARSET)) : ""));

            // The condition is evaluated only when filterRead accepts the chunk; the base filter
            // accepts every chunk.
            if (filterRead(data)) {
                PlayerController.RUN_CONDITION(eventInfo);
            }

        } else {
            Logger.w(this, "onNewData", "Serial port is closed: " + new Gson().toJson(this.eventInfo.device));
        }
    }

    @Override
    public void onRunError(Exception e) {
        Logger.e(this, "onRunError", "Error while running serial port.", e);
        // Any reader failure ends the connection.
        disconnect();
    }

    protected void init() {
        Logger.d(this, "init", "Base init process !!");
    }

    public UsbDevice getUsbDevice() {
        return usbSerialPort.getDevice();
    }

    /**
     * A non-empty queue always takes the new message, which keeps the order. An empty queue takes
     * it only if less than writeTimeDelay ms passed since the last send, and a drain is then
     * posted. Example: last send at t=1000, delay 200; a call at t=1100 queues and drains near
     * t=1300, while a call at t=1250 sends directly.
     */
    public synchronized void write(final byte[] message, final int timeout)
            throws IOException {

        final WriteData wd = new WriteData(message, timeout);
        final String msg = isModeAscii ? " '" + (new String(message, Constants.CHARSET)) + "'" : "";

        if(writeList.size() > 0) {
            writeList.add(wd);
            Logger.i(this, "write", "Add new message to writeList " + msg + "...[size:" + writeList.size() + "]");

        } else {
            if( (System.currentTimeMillis() - writeLastTime ) < writeTimeDelay) {
                writeList.add(wd);
                HANDLER.postDelayed(new SerialPortService_Write(this), writeTimeDelay);
                Logger.i(this, "write", "Add new message to writeList " + msg + "...[size:" + writeList.size() + "] and start handler process.");

            } else {
                Logger.i(this, "write", "Write without wait.");
                write(wd);
            }
        }
    }

    /**
     * writeLastTime is stamped before the open check, so even a skipped send starts a new delay
     * window.
     */
    private void write(final WriteData wd)
            throws IOException {

        writeLastTime = System.currentTimeMillis();
        byte[] message = wd.message;

        // With message "AB" and SEPARATOR "\r\n" the port receives "AB\r\n"; the log still shows
        // the message without the separator.
        if(SEPARATOR != null) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(wd.message);
            byteArrayOutputStream.write(SEPARATOR);
            message = byteArrayOutputStream.toByteArray();
        }

        // On a closed port the message is dropped with a warning, and no exception is thrown.
        if(!usbSerialPort.isOpen()) {
            Logger.w(this, "write(wd)", "Device disconnected!!");

        } else {
            usbSerialPort.write(message, wd.timeout);
            Logger.i(this, "write(wd)", "Write message " + (isModeAscii ? ("'" + (new String(wd.message, Constants.CHARSET)) + "' ") : "") + "to serial port.");
        }
    }

    /**
     * Subclass hook: stores the data into eventInfo and returns whether the event should fire.
     */
    protected boolean filterRead(final byte[] data) {
        eventInfo.set(data);
        return true;
    }

    /**
     * Returns at once when the port is already closed. The listener is cleared before stop so no
     * callback reaches this object during shutdown, then the port is closed; failures are only
     * logged.
     */
    protected void disconnect() {

        if(!usbSerialPort.isOpen()) {
            return;
        }

        if(usbIoManager.getListener() != null) {

            try {
                usbIoManager.setListener(null);
                usbIoManager.stop();
                Logger.i(this, "disconnect", "IO Manager disconnected.");

            } catch (final Exception exception) {
                Logger.e(this, "disconnect", "Error disconnecting IO Manager.", exception);
            }
        }

        if(usbSerialPort.isOpen()) {

            try {
                usbSerialPort.close();
                Logger.i(this, "disconnect", "Serial POrt disconnected.");

            } catch (final Exception exception) {
                Logger.e(this, "close", "Error while try closing usb port.", exception);
            }
        }
    }

}
