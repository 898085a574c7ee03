/*
 * Drives a display over one of two transports chosen by configuration: a TCP socket (RJ45 mode) or
 * USB serial ports (RS232 mode). Subclasses supply the command bytes, checksum rule, delimiters
 * and reply parsers. The base class opens the link on demand, writes the checksum into each
 * command, sends it, reads one reply and validates it via Response.checkResult. setConfigTV must
 * run before any request, since init reads mode, host, MAC and USB filters from the config extras.
 * execute dispatches a REQUEST by reflection to the matching public get<NAME> method. The socket,
 * streams and USB port array are shared state, and most TCP access goes through the synchronized
 * checkSocket, sendMessage and disconnect.
 */
package es.garriren.netip.controllers.display_drivers;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.USBController;
import es.garriren.netip.entities.USBDeviceFilter;
import es.garriren.netip.entities.config.ConfigDisplay;
import es.garriren.netip.utils.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class DisplayDriverBase {

    /**
     * Returned by getVersion and embedded in toString.
     */
    private static final String VERSION = "1.0";
    /**
     * Used when the "tvId" extra is missing or is not one to three digits.
     */
    private static final int TV_ID_DEFAULT = 1;

    protected ConfigDisplay configDisplay;

    /**
     * The three timing fields are final and filled once by the constructor from overridable
     * getters, so later config changes cannot alter them.
     */
    private final int port_connect;
    private final int soTimeout;
    private final int connectTimeout;
    /**
     * The 20000 here is replaced by the constructor and may be replaced again by init from the
     * "time_after_wol" extra.
     */
    private long time_after_wol = 20000;

    /**
     * socket, os and is are set together by connect and cleared together by disconnect; a null
     * stream makes sendMessage return null.
     */
    private Socket socket;
    private OutputStream os;
    private InputStream is;
    /**
     * Stays null until checkSocketUsb opens at least one port, so it is either null or non-empty;
     * disconnectUsb resets it to null, which forces a fresh probe.
     */
    private UsbSerialPort[] usbSerialPort = null;

    /**
     * Stays RS232 until init parses the "mode" extra.
     */
    protected MODE mode = MODE.RS232;

    /**
     * After init it holds 0 to 999, because the accepted string has at most three digits.
     */
    protected int tvId = TV_ID_DEFAULT;
    private String host = "";
    /**
     * After init this is either empty or exactly twelve hex digits without colons; empty disables
     * wake-on-LAN.
     */
    private String mac = "";
    /**
     * path, vendorId and productId are null when the extra is missing, empty or not a plain
     * decimal number, and are passed as-is to the USB device filter.
     */
    private String path = null;
    private Integer vendorId = null;
    private Integer productId = null;

    /**
     * Calls overridable getters during construction, when subclass fields are not yet assigned, so
     * overrides must return values that do not depend on subclass instance state.
     */
    protected DisplayDriverBase() {
        port_connect = getRJ45port();
        soTimeout = getRJ45soTimeOut();
        connectTimeout = getRJ45connectTimeOut();
        time_after_wol = getRJ45timeAfterWol();
    }

    /**
     * execute turns each constant into a method name by prefixing "get", e.g. VOLUME_SET is served
     * by getVOLUME_SET(int).
     */
    public enum REQUEST {

        GET_STATUS, // to get status of display
        POWER_OFF, // to turn off the display
        POWER_ON, // to turn on the display
        VOLUME_SET, // to set display volume
        VOLUME_MUTE, // set mute display
        VOLUME_UN_MUTE, // set unmute display
        INPUT_SOURCE_SET, // to set an input source
    }

    /**
     * Connection mode to display.
     * RJ45 in ethernet
     * RS232 on serial port
     */
    protected enum MODE {RJ45, RS232}

    /**
     * Represents a result response for a request display.
     * Wrap data sent by display.
     */
    public class Response {

        /**
         * Null until setData; responses built for send errors keep it null and only carry a
         * message.
         */
        private byte[] data;
        /**
         * False until checkResult succeeds, so every error path leaves a Response with result
         * false.
         */
        private boolean result = false;
        private String message = "";

        public byte[] getData() {
            return data;
        }

        public boolean getResult() {
            return result;
        }

        public String getMessage() {
            return message;
        }

        public Response setMessage(String message) {
            this.message = message;
            return this;
        }

        public Response setData(byte[] data) {
            this.data = data;
            return this;
        }

        /**
         * The checksum is expected just before the trailing delimiters: with 8 bytes and 2
         * delimiters it is compared at index 8-1-2=5, with no delimiters at the last byte. Because
         * of the && chain, checkResponseResult only runs when the checksum matches.
         */
        public void checkResult() {
            // The same CHECKSUM runs on outgoing commands before their checksum slot is filled, so
            // it must give the same value whatever that slot holds for replies to verify.
            Byte checksum = CHECKSUM(data);
            result = checksum != null
                    && data[data.length - 1 - getDelimiters().length] == checksum && checkResponseResult(this);
            Logger.d(DisplayDriverBase.this, "Response.checkResult", toString());
        }

        @Override
        public String toString() {
            // Renders data as comma-separated two-digit hex, e.g. bytes 0x01 and 0xAB become
            // "01,ab".
            StringBuilder sb = new StringBuilder();
            if (data != null) {
                for (byte b : data) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(String.format("%02x", b));
                }
            }
            return "{" + this.getClass().getSimpleName()
                    + ".[result:" + result
                    + "][data:" + sb
                    + "][message:" + message
                    + "]}";
        }
    }

    /**
     * LOW LEVEL: To set parameters for USB connection.
     *
     * @return array with [0] = baudRate, [1] data bits, [2] stop bits, [3] parity.
     */
    protected int[] getUSBParams() {
        // 9600 baud, 8 data bits, 1 stop bit, no parity; the index order must match the
        // setParameters call in checkSocketUsb.
        return new int[]{9600, 8, 1, UsbSerialPort.PARITY_NONE};
    }

    //----------------------------------------------------------------------------------------------
    // LOW LEVEL: Commands Raw
    //----------------------------------------------------------------------------------------------

    /**
     * Get port in display to connect in RJ45 mode.
     *
     * @return value port.
     */
    protected abstract int getRJ45port();

    /**
     * Get timeout to check response was received a timeout exception.
     *
     * @return milliseconds for timeout.
     */
    protected int getRJ45soTimeOut() {
        // Read timeout for the TCP input stream; read once in the constructor.
        return 1000;
    }

    /**
     * Get timeout to check connection was established a timeout exception.
     *
     * @return milliseconds for timeout.
     */
    protected int getRJ45connectTimeOut() {
        // Upper bound for establishing the TCP connection; read once in the constructor.
        return 1000;
    }

    /**
     * Time to wait after sending the WOL message when display is powered off.
     *
     * @return Milliseconds to wait response or turn on after packet.
     */
    protected long getRJ45timeAfterWol() {
        // Read once in the constructor; a numeric "time_after_wol" extra overrides it in init.
        return 20000;
    }

    //----------------------------------------------------------------------------------------------
    // LOW LEVEL: Config
    //----------------------------------------------------------------------------------------------

    /**
     * Establish the timeout from attempt read e data to giving up.
     *
     * @return Milliseconds to timeout.
     */
    protected int getUSBTimeOutRead() {
        // Per-port read wait in sendMessageUsbPort after each write.
        return 10000;
    }

    /**
     * Establish the timeout to send data to device.
     *
     * @return Milliseconds to timeout.
     */
    protected int getUSBTimeOutWrite() {
        // Per-port write timeout in sendMessageUsbPort.
        return 1000;
    }

    /**
     * Wait between two attempts to send a message.
     *
     * @return milliseconds to wait.
     */
    protected long getUSBTimeBetween() {
        // Pause before each retry round in sendMessageUsb; not applied before the first round.
        return 2000;
    }

    /**
     * Set if need purge hardware buffers in Input or Output.
     *
     * @return array [purge_INPUT, purge_OUTPUT] or null to skip purging.
     */
    protected boolean[] getUSBPurgeHwBuffers() {
        // When non-null, index 0 and index 1 are passed to purgeHwBuffers right after a port is
        // opened.
        return null;
    }

    /**
     * To check if response was successful checking bytes array data at least.
     *
     * @param response result obtained from display after sent message successful.
     * @return true if result indicates correct data received.
     */
    protected abstract boolean checkResponseResult(Response response);

    /**
     * Check if display is required disconnect when turn off display.
     *
     * @param response result obtained from display after sent message successful.
     * @return true if is need disconnect display.
     */
    protected abstract boolean checkPowerOffDisconnect(Response response);

    /**
     * Exists some devices with require delimiters some commands. Inform here.
     *
     * @return array with delimiters required.
     */
    protected byte[] getDelimiters() {
        // Its length sets where the checksum sits in commands and replies, namely length - 1 -
        // delimiters.length.
        return new byte[0];
    }

    /**
     * To calculate checksum of command with delimiters parameters
     *
     * @param command command to general response.
     * @return byte with value.
     */
    protected abstract Byte CHECKSUM(byte[] command);

    //----------------------------------------------------------------------------------------------
    // LOW LEVEL: Commands
    //----------------------------------------------------------------------------------------------

    protected abstract byte[] getMessageStatus();

    /**
     * Each command builder's array gets its checksum written in place by sendMessage; a null or
     * empty array yields an error Response without connecting.
     */
    protected abstract byte[] getMessagePowerOff();

    protected abstract byte[] getMessagePowerOn();

    protected abstract byte[] getMessageVolume(int level);

    protected abstract byte[] getMessageMute();

    protected abstract byte[] getMessageUnMute();

    protected abstract byte[] getMessageSetInputSource(String source) throws Exception;

    protected abstract byte[] getMessageGetInputSource();

    protected abstract byte[] getMessageSetPowerSavingStatus(String mode) throws Exception;

    protected abstract byte[] getMessageGetPowerSavingStatus();

    /**
     * Handle status display response to set a levels [ON/OFF/UNKNOWN].
     *
     * @param response result obtained from display.
     * @return status display.
     */
    protected abstract String getStatus(Response response);

    /**
     * The parse methods receive whatever sendMessage returned, which can be null; a null result
     * makes the matching public method report "UNKNOWN" and, in RJ45 mode, drop the socket.
     */
    protected abstract String getInputSource(Response response);

    protected abstract String setInputSource(Response response);

    protected abstract String getPowerSavingStatus(Response response);

    protected abstract String setPowerSavingStatus(Response response);

    /**
     * Given the current power saving status string, returns the status to apply, or null to apply
     * nothing; used only by checkPowerSavingStatus.
     */
    protected abstract String requirePowerSavingStatus(String mode);

    //----------------------------------------------------------------------------------------------
    // GENERAL METHODS TO RS232/LCD
    //----------------------------------------------------------------------------------------------

    /**
     * Get the version of this controller.
     *
     * @return version string.
     */
    public String getVersion() {
        return VERSION;
    }

    /**
     * Get current display configuration.
     * NOTE: Display configuration extras used:
     * "extras":
     * {
     * "host": "", -> ip to connect
     * "tvId": "1", -> to send command with id
     * "mac": "", ->mac to turn on
     * "path": "", ->to connect by USB
     * "productId": "", ->to connect by USB
     * "vendorId": "", ->to connect by USB
     * "mode": "RJ45", ->RJ45/RS232 type of way to control
     * "time_after_wol": "", ->Time to wait after turn on with event
     * }
     *
     * @return display configuration
     */
    public ConfigDisplay getConfigDisplay() {
        return configDisplay;
    }

    /**
     * Set current configuration device data if possible.
     * To set connection mode, address and display data.
     *
     * @param configTV device configuration.
     */
    public void setConfigTV(ConfigDisplay configTV) {
        // init runs immediately, so in RS232 mode this call already tries to open the USB ports.
        this.configDisplay = configTV;
        init();
    }

    /**
     * In RJ45 mode an existing socket is reused as long as isConnected is true, which only shows
     * that a connect once succeeded; a dead link surfaces later as a SocketException in
     * sendMessage, which disconnects and retries.
     */
    private synchronized boolean checkSocket(boolean isWakeUp) {
        if (mode == MODE.RJ45) {

            if (socket != null && socket.isConnected()) {
                return true;
            }

            if (host.length() > 0 && !connect()) {

                // Wake-on-LAN is tried only for power-on commands and only when init kept a valid
                // MAC.
                if (mac.length() > 0 && isWakeUp) {

                    try {
                        sendWakeUp();
                    } catch (Exception ex) {
                        Logger.e(this, "checkSocket", "Error with broadcast to send WAKE UP signal.", ex);
                    }

                    // checkSocket is synchronized, so the caller holds this driver's lock while
                    // sleeping time_after_wol ms (20000 by default) before the single reconnect
                    // attempt below.
                    try {
                        // TIMEOUT FOR TURN TV ON
                        Thread.sleep(time_after_wol);
                    } catch (Exception ex) {
                        Logger.w(this, "checkSocket", "Error waiting WOL");
                    }

                    // Returns straight away, so the localhost power-saving check below is skipped
                    // on this path.
                    return connect();

                } else {
                    Logger.e(this, "checkSocket", "No found tv connected.");
                    return false;
                }
            }

            // For a localhost display, each fresh connection starts a background check. That
            // thread calls checkSocket again and waits for this lock; by then the socket is
            // connected, so it returns early without starting another thread.
            if (host.equalsIgnoreCase("localhost")) {
                new Thread("POWER_SAVING_STATUS") {
                    @Override
                    public void run() {
                        checkPowerSavingStatus();
                    }
                }.start();
            }

            return true;

        } else {
            // RS232 delegates to the USB path with the filters from init and the subclass's purge
            // and serial settings.
            return checkSocketUsb(
                    path,
                    vendorId,
                    productId,
                    getUSBPurgeHwBuffers(),
                    getUSBParams());
        }
    }

    /**
     * Once ports are held, the method returns true without any further checks; only after
     * disconnectUsb has cleared the array does it probe devices again.
     */
    public boolean checkSocketUsb(String path, Integer vendorId, Integer productId, boolean[] purgeHwBuffers, int[] params) {

        if (this.usbSerialPort == null) {

            // Without an Android context no USB access is possible, so the method reports no
            // connection.
            Context context = AndroidController.getContext();
            if (context == null) {
                Logger.d(this, "checkSocketUsb", "No context available.");
                return false;
            }
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager == null) {
                Logger.e(this, "checkSocketUsb", "Error with USB Manager (null)");
                return false;
            }

            //CHECK CONFIGURATION
            USBController.UsbDeviceData[] devices = USBController.getInstance().getDeviceWithPermission(
                    context,
                    new USBDeviceFilter()
                            .setPath(path)
                            .setVendorId(vendorId)
                            .setProductId(productId));
            if (devices.length == 0) {

                Logger.e(this, "checkSocketUsb", "No usb for vendorId " + vendorId + " neither productId " + productId);
                return false;

            } else {

                List<UsbSerialPort> list = new ArrayList<>();

                for (USBController.UsbDeviceData deviceData : devices) {

                    // Find a serial driver for the device.
                    try {
                        // This first probe only tests whether a serial driver exists; the device
                        // is probed again below to get its ports.
                        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(deviceData.getDevice());

                        if (driver == null) {
                            Logger.w(this, "checkSocketUsb", "No usb serial driver found (" + deviceData + ").");
                            continue;
                        }

                    } catch (Exception ex) {
                        Logger.e(this, "checkSocketUsb", "Error getting usb serial driver (" + deviceData + ").", ex);
                        continue;
                    }

                    List<UsbSerialPort> ports = UsbSerialProber.getDefaultProber().probeDevice(deviceData.getDevice()).getPorts();
                    Logger.d(this, "checkSocketUsb", "Found [" + ports.size() + "] ports for (" + deviceData + ").");

                    // Only the first port of each device is opened, so a device contributes at
                    // most one entry to the list.
                    if (ports.size() > 0) {

                        UsbDeviceConnection connection = USBController.getInstance().getConnection(context, deviceData);
                        if (connection != null) {

                            UsbSerialPort serialPort = null;
                            try {

                                serialPort = ports.get(0);
                                serialPort.open(connection);
                                // params order is baud rate, data bits, stop bits, parity, as
                                // returned by getUSBParams.
                                serialPort.setParameters(params[0], params[1], params[2], params[3]);
                                if (purgeHwBuffers != null) {
                                    serialPort.purgeHwBuffers(purgeHwBuffers[0], purgeHwBuffers[1]);
                                }

                                // DEBUG INFO FOR CONNECTION
                                Logger.i(this, "checkSocketUsb", "Connection established and opened (" + deviceData + ").");

                            } catch (Exception ex) {
                                Logger.e(this, "checkSocketUsb", "Connection can't be opened (" + deviceData + ")", ex);
                                try {
                                    if (serialPort != null) {
                                        serialPort.close();
                                    }
                                } catch (Exception ex1) {
                                    Logger.w(this, "checkSocketUsb", "Error closing port (" + deviceData + ")", ex1);
                                }
                                // Closing the connection releases the device after a failed open,
                                // and nulling serialPort keeps it out of the list.
                                connection.close();
                                serialPort = null;
                            }

                            if (serialPort != null) {
                                list.add(serialPort);
                            }

                        } else {
                            Logger.w(this, "checkSocketUsb", "Connection can't be established (" + deviceData + ").");
                        }

                    } else {
                        Logger.w(this, "checkSocketUsb", "No found USB connections (" + deviceData + ").");
                    }
                }

                // With no port opened the field stays null and the method returns false, so the
                // next call probes all devices again.
                if (list.size() > 0) {
                    this.usbSerialPort = list.toArray(new UsbSerialPort[0]);
                }
            }
        }

        return this.usbSerialPort != null;
    }

    /**
     * Reads the current status, asks the subclass for the wanted one and applies it whenever that
     * is non-null. Example: old "on", new "off" logs the change and sets "off"; old "on", new "on"
     * logs nothing but still sends the set command.
     */
    private void checkPowerSavingStatus() {
        String powerSavingStatus_OLD = getPOWER_SAVING_STATUS_GET();
        String powerSavingStatus_NEW = requirePowerSavingStatus(powerSavingStatus_OLD);
        // The log line fires when both values are null or when a non-null old value differs from
        // the new one; a null old value with a non-null new one is not logged.
        if ((powerSavingStatus_OLD == null && powerSavingStatus_NEW == null) || (powerSavingStatus_OLD != null && !powerSavingStatus_OLD.equals(powerSavingStatus_NEW))) {
            Logger.i(this, "checkPowerSavingStatus", "Require Update Status [" + powerSavingStatus_OLD + "] > [" + powerSavingStatus_NEW + "]");
        }
        if (powerSavingStatus_NEW != null) {
            Logger.i(this, "checkPowerSavingStatus", "Status set: " + getPOWER_SAVING_STATUS_SET(powerSavingStatus_NEW));
        }
    }

    /**
     * Builds a standard wake-on-LAN magic packet: six 0xFF bytes followed by the MAC repeated
     * sixteen times, 6 + 16*6 = 102 bytes, sent as a UDP broadcast.
     */
    private void sendWakeUp() {
        DatagramSocket server = null;
        try {
            server = new DatagramSocket();
            server.setBroadcast(true);

            String mac = this.mac;
            Logger.d(this, "sendWakeUp", "waking up [255.255.255.255," + mac + "]");

            byte[] macBytes = new byte[6];
            // init already removes colons, so this only matters for values that did not pass
            // through init.
            if (mac.contains(":")) {
                mac = mac.replace(":", "");
            }
            // Consumes two hex digits per byte until the string is empty; "001122334455" fills
            // macBytes with 0x00, 0x11, 0x22, 0x33, 0x44, 0x55.
            for (int i = 0; mac.length() > 0; i++) {
                macBytes[i] = (byte) Integer.parseInt(mac.substring(0, 2), 16);
                mac = mac.substring(2);
            }

            byte[] bytes = new byte[102];
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }
            // append replicated mac address bytes
            for (int i = 6; i < bytes.length; i += 6) {
                // i takes the values 6, 12, up to 96, so the six MAC bytes are copied sixteen
                // times and fill the array exactly.
                System.arraycopy(macBytes, 0, bytes, i, 6);
            }

            // Sent to the limited broadcast address on UDP port 9, so only the local network
            // segment receives it.
            DatagramPacket dp = new DatagramPacket(bytes, bytes.length, InetAddress.getByName("255.255.255.255"), 9);
            Logger.d(this, "sendWakeUp", "Send package wake on lan");

            server.send(dp);
            server.close();

            Logger.m(this, "sendWakeUp", "Wake on lan socket closed");

        } catch (Exception ex) {
            Logger.e(this, "sendWakeUp", "ERROR WAKING UP ON LAN", ex);
        } finally {
            if (server != null) {
                server.close();
            }
        }
    }

    /**
     * Creates a new Socket on every call, replacing the previous fields, and connects to host on
     * the port from getRJ45port.
     */
    private boolean connect() {
        try {
            //SEND MESSAGE BY TCP CONNECTION
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port_connect), connectTimeout);
            // With this timeout, a read that waits longer than soTimeout ms (1000 by default)
            // throws SocketTimeoutException, which sendMessage handles without retrying.
            socket.setSoTimeout(soTimeout);

            os = socket.getOutputStream();
            is = socket.getInputStream();

            return true;

        } catch (SocketTimeoutException ex) {
            // A timeout is logged without its stack trace; any other failure is logged with the
            // exception, and both return false.
            Logger.e(this, "connect", "Socket TIME OUT");
            return false;

        } catch (Exception ex) {
            Logger.e(this, "connect", "error establishing connection.", ex);
            return false;
        }
    }

    /**
     * Closing the socket also closes its streams; the fields are nulled so the next checkSocket
     * reconnects. In RS232 mode only the USB ports are released.
     */
    private synchronized void disconnect() {
        if (mode == MODE.RJ45) {

            if (socket != null) {
                // A socket whose connect never succeeded is not closed, only dropped.
                if (socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (Exception ex) {
                        Logger.w(this, "disconnect", "error disconnecting", ex);
                    }
                }
                socket = null;
            }
            if (os != null) {
                os = null;
            }
            if (is != null) {
                is = null;
            }

        } else {
            disconnectUsb();
        }
    }

    /**
     * Keeps closing the remaining ports when one fails, then nulls the array so checkSocketUsb has
     * to probe and reopen.
     */
    public void disconnectUsb() {
        if (usbSerialPort != null) {
            for (UsbSerialPort serialPort : usbSerialPort) {
                try {
                    serialPort.close();
                } catch (Exception ex) {
                    Logger.e(this, "disconnectUsb", "Error closing connection", ex);
                }
            }
            usbSerialPort = null;
        }
    }

    /**
     * Commands sent through this overload never trigger wake-on-LAN.
     */
    private Response sendMessage(byte[] bytes) {
        return sendMessage(bytes, false);
    }

    private synchronized Response sendMessage(byte[] bytes, boolean isPowerOnCommand) {

        // Empty commands are rejected before any connection attempt.
        if (bytes == null || bytes.length == 0) {
            return new Response().setMessage("ERROR SENDING: EMPTY MESSAGE");
        }
        // The byte count appears in every log tag, e.g. a 7-byte command logs as "sendMessage[7]".
        final String methodName = "sendMessage[" + bytes.length + "]";

        // CHECK TV STATUS
        if (!checkSocket(isPowerOnCommand)) {
            Logger.w(this, methodName, "Can't send message, connection closed.");
            return new Response().setMessage("ERROR SENDING: CAN'T CONNECT");
        }

        // CALCULATE CHECKSUM AND EDIT MESSAGE
        Byte checksum = CHECKSUM(bytes);
        // Without a checksum the command is not sent and the connection is left as it is.
        if (checksum == null) {
            return new Response().setMessage("ERROR CHECKSUM: NULL RESULT");
        }
        // Writes into the caller's array, e.g. a 9-byte command with one delimiter gets its
        // checksum at index 7. A retry re-sends the same array and recomputes the checksum into
        // that slot.
        bytes[bytes.length - 1 - getDelimiters().length] = checksum;

        Response r;
        // RJ45 writes the whole command and flushes, then performs a single read for the reply.
        if (mode == MODE.RJ45) {

            //SEND MESSAGE BY TCP CONNECTION
            try {
                if (os != null) {
                    os.write(bytes);
                } else {
                    Logger.w(this, methodName, "Output Stream has been closed !");
                    // A null return reaches callers, including the parse methods, which are handed
                    // it unchanged.
                    return null;
                }

                if (os != null) {
                    os.flush();
                } else {
                    Logger.w(this, methodName, "Output Stream has been closed !");
                    return null;
                }

            } catch (SocketException ex) {
                // A write-level SocketException drops the link and runs the whole send again,
                // which reconnects through checkSocket with the same power-on flag.
                Logger.w(this, methodName, "ERROR WRITE, check reboot socket.");
                disconnect();
                return sendMessage(bytes, isPowerOnCommand);
            } catch (Exception ex) {
                Logger.e(this, methodName, "Error sending message", ex);
                return new Response().setMessage("ERROR SENDING: " + ex);
            }

            r = new Response();

            // READ RESPONSE
            try {
                // The first read, of up to 16384 bytes, is taken as the complete reply; bytes that
                // arrive later are left in the stream for the next read.
                byte[] temp = new byte[16384];
                int size = 0;
                if (is != null) {
                    size = is.read(temp, 0, temp.length);
                } else {
                    Logger.w(this, methodName, "Input Stream has been closed !");
                    return null;
                }

                // read returns -1 at end of stream, which lands in the no-response branch; a
                // positive count is trimmed to an exact-length copy so checkResult finds the
                // checksum position from the real reply length.
                if (size > 0) {
                    if (size < temp.length) {
                        byte[] tempClean = new byte[size];
                        System.arraycopy(temp, 0, tempClean, 0, tempClean.length);
                        temp = tempClean;
                    }
                    r.setData(temp).checkResult();
                } else {
                    Logger.w(this, methodName, "No response !");
                    r.setMessage("ERROR SENDING: empty message");
                }

            } catch (SocketException ex) {
                // A reset during reading is handled like a write failure: disconnect, then send
                // the command again.
                Logger.w(this, methodName, "ERROR READING, check reboot socket.");
                disconnect();
                return sendMessage(bytes, isPowerOnCommand);
            } catch (SocketTimeoutException ex) {
                // SocketTimeoutException is not a SocketException, so a read timeout reaches this
                // branch; it drops the socket but does not retry, and returns a Response with
                // result false.
                Logger.w(this, methodName, "ERROR READING (TIMEOUT), check reboot socket.");
                disconnect();
                r.setMessage("ERROR SENDING: read timeout (" + ex + ")");
            } catch (Exception ex) {
                Logger.e(this, methodName, "Error getting response.", ex);
                r.setMessage("ERROR SENDING: lost response (" + ex + ")");
            }

        } else {
            // USB mode depends on checkSocket having filled usbSerialPort.
            r = sendMessageUsb(bytes);
        }
        return r;
    }

    /**
     * Runs up to three rounds. Each round tries the held ports in order and stops at the first
     * valid reply; rounds after the first start with a getUSBTimeBetween pause. One Response is
     * reused, so its message and data come from the last attempt. An exception escaping the loop,
     * such as when no ports are held, makes it return null.
     */
    public Response sendMessageUsb(byte[] bytes) {
        Response r = new Response();
        try {
            // tries counts down 3, 2, 1; any value other than 3 means this is a retry round.
            int tries = 3;
            do {

                if (tries != 3) {
                    // WAIT BEFORE RETRYING
                    try {
                        Thread.sleep(getUSBTimeBetween());
                    } catch (Exception ex) {
                        Logger.e(this, "sendMessageUsb", "ERROR waiting.", ex);
                    }
                }

                // SEND MESSAGE BY USB CONNECTION
                for (UsbSerialPort serialPort : usbSerialPort) {

                    // SEND A COMMAND
                    sendMessageUsbPort(serialPort, bytes, r, tries);

                    // Leaves the port loop; the while condition then ends the rounds because the
                    // result is true.
                    if (r.getResult()) {
                        // FINALIZE IF ALL OK
                        break;
                    }
                }

            } while (!r.getResult() && --tries > 0 && usbSerialPort != null);

        } catch (Exception ex) {
            return null;
        }
        return r;
    }

    /**
     * Writes the outcome into the shared Response r rather than returning one; tries is used only
     * in log messages.
     */
    private void sendMessageUsbPort(UsbSerialPort serialPort, byte[] bytes, Response r, int tries) {

        // SEND MESSAGE USING REQUIRED LIBRARIES
        try {
            // On write failure every held port is closed and the whole port array is dropped. The next
            // checkSocketUsb then probes and reopens from scratch.
            serialPort.write(bytes, getUSBTimeOutWrite());
        } catch (Exception ex) {
            Logger.e(this, "sendMessageUsbPort", "Error sending message", ex);
            disconnectUsb();
            r.setMessage("ERROR SENDING: exception (" + ex + ")");
            return;
        }

        // A write failure on another port may have cleared the array through disconnectUsb, in
        // which case no read is attempted.
        if (usbSerialPort != null) {

            // WAIT RESPONSE
            try {
                byte[] temp = new byte[16384];
                // Blocks for up to getUSBTimeOutRead ms (10000 by default); the single read is
                // treated as the whole reply.
                int size = serialPort.read(temp, getUSBTimeOutRead());
                if (size > 0) {
                    if (size < temp.length) {
                        byte[] tempClean = new byte[size];
                        System.arraycopy(temp, 0, tempClean, 0, tempClean.length);
                        temp = tempClean;
                    }
                    // The trimmed copy makes the checksum position depend on the actual reply
                    // length, as in the TCP path.
                    r.setData(temp).checkResult();
                } else {
                    Logger.w(this, "sendMessageUsbPort", "No response received [" + tries + "]");
                    r.setMessage("ERROR RECEIVING: empty message");
                }

            } catch (Exception ex) {
                Logger.w(this, "sendMessageUsbPort", "Error getting response [" + tries + "]", ex);
                r.setMessage("ERROR RECEIVING: reading exception (" + ex + ")");
            }

        } else {
            Logger.w(this, "sendMessageUsbPort", "No sent message [" + tries + "]");
            r.setMessage("ERROR SENDING: not sent");
        }
    }

    //----------------------------------------------------------------------------------------------
    // INITIALIZATION
    //----------------------------------------------------------------------------------------------

    protected void init() {
        // Every setting comes from the config extras, each with a fallback used when the key is
        // absent.
        String param_mode = configDisplay.getExtra("mode", MODE.RS232.toString());
        host = configDisplay.getExtra("host", "");
        String sTvId = configDisplay.getExtra("tvId", String.valueOf(TV_ID_DEFAULT));
        mac = configDisplay.getExtra("mac", "");
        path = configDisplay.getExtra("path", null);
        String sVendorId = configDisplay.getExtra("vendorId", "");
        String sProductId = configDisplay.getExtra("productId", "");

        // A missing or empty mode falls back to RS232.
        if (param_mode == null || param_mode.length() == 0) {
            Logger.w(this, "init", "Apply mode by default.");
            param_mode = MODE.RS232.toString();
        }
        try {
            // valueOf is case-sensitive, so "rj45" fails here and the driver falls back to RS232.
            mode = MODE.valueOf(param_mode);
        } catch (Exception ex) {
            Logger.w(this, "init", "error loading mode [" + param_mode + "]", ex);
            mode = MODE.RS232;
        }
        if (host == null) {
            host = "";
        }
        // Only one to three digits are accepted, e.g. "12" gives 12, while "1000" or "a" give the
        // default 1.
        if (sTvId != null && Pattern.matches("^\\d{1,3}$", sTvId)) {
            tvId = Integer.parseInt(sTvId);
        } else {
            tvId = TV_ID_DEFAULT;
        }
        // Accepts "00:11:22:33:44:55" or "001122334455" and stores both as "001122334455"; any
        // other form clears the MAC and disables wake-on-LAN.
        if (mac == null || !Pattern.matches("^[\\da-fA-F]{2}((:[\\da-fA-F]{2}){5}|[\\da-fA-F]{10})$", mac)) {
            mac = "";
        } else if (mac.contains(":")) {
            mac = mac.replace(":", "");
        }
        // An empty path is treated like an absent one.
        if (path != null && path.length() == 0) {
            path = null;
        }
        // Vendor and product ids must be plain decimal; a hex form such as "0x0403" fails the
        // pattern and leaves the filter value null.
        if (sVendorId != null && Pattern.matches("^\\d+$", sVendorId)) {
            vendorId = Integer.parseInt(sVendorId);
        } else {
            vendorId = null;
        }
        if (sProductId != null && Pattern.matches("^\\d+$", sProductId)) {
            productId = Integer.parseInt(sProductId);
        } else {
            productId = null;
        }

        String time = configDisplay.getExtra("time_after_wol", "");
        // matches needs the whole string to match, so only an all-digit value replaces the wait;
        // otherwise the value from the constructor stays.
        if (time.length() > 0 && Pattern.matches("^\\d+", time)) {
            time_after_wol = Long.parseLong(time);
        }

        Logger.i(this, "init", "initialize display controller"
                + " [mode:" + mode + "]"
                + "[tvId:" + tvId + "]"
                + "[host:" + host + "]"
                + "[port:" + port_connect + "]"
                + "[mac:" + mac + "]"
                + "[path:" + path + "]"
                + "[vendorId:" + vendorId + "]"
                + "[productId:" + productId + "]"
                + "[time_after_wol:" + time_after_wol + "]");

        // USB ports are opened right away, whereas the TCP socket is only opened by the first
        // request.
        if (mode == MODE.RS232) {
            checkSocket(false);
        }
    }

    //----------------------------------------------------------------------------------------------
    // REQUESTS
    //----------------------------------------------------------------------------------------------

    public String execute(REQUEST action, Map<String, String> params) {
        // Any failure, including a missing method, an unparsable parameter or an exception inside
        // the invoked method, yields the empty string.
        String result = "";
        try {

            Method methodRequest = null;
            // Takes the first public method named "get" + action, including methods declared by
            // subclasses; REQUEST.POWER_ON resolves to getPOWER_ON.
            for (Method method : getClass().getMethods()) {
                if (method.getName().equals("get" + action)) {
                    methodRequest = method;
                    break;
                }
            }

            if (methodRequest == null) {
                Logger.e(this, "execute", "No method " + action + " found.");
                return result;
            }

            Object response = null;
            String param = params != null ? params.get("param") : null;
            Class[] classParams = methodRequest.getParameterTypes();
            // The argument comes only from the "param" entry and is converted by the first
            // declared parameter type; when it is absent the method is invoked with no arguments.
            if (param != null && classParams.length > 0) {
                // A parameter type not listed below leaves response null, so the result stays "".
                switch (classParams[0].getSimpleName()) {
                    case "int":
                    case "Integer": {
                        // {"param":"25"} with VOLUME_SET calls getVOLUME_SET(25); "abc" throws
                        // NumberFormatException, which the outer catch turns into "".
                        response = methodRequest.invoke(this, Integer.parseInt(param));
                        break;
                    }
                    case "Float": {
                        response = methodRequest.invoke(this, Float.parseFloat(param));
                        break;
                    }
                    case "Long": {
                        response = methodRequest.invoke(this, Long.parseLong(param));
                        break;
                    }
                    case "String": {
                        response = methodRequest.invoke(this, param);
                        break;
                    }
                }

            } else {
                response = methodRequest.invoke(this);
            }

            Logger.d(this, "execute", "Request done and received [" + response + "]");

            if (response != null) {
                // Non-string returns are converted with String.valueOf.
                result = response instanceof String ? (String) response : String.valueOf(response);
            }

        } catch (Exception ex) {
            Logger.e(this, "execute", "Executing Action >> " + action, ex);
        }
        return result;
    }

    /**
     * To obtain display status.
     *
     * @return [on/off/unknown]
     */
    public String getGET_STATUS() {

        Logger.d(this, "getGET_STATUS", "start request get status");

        // In RJ45 mode a display that cannot be reached counts as "off"; no wake-on-LAN is tried
        // because the flag is false.
        if (mode == MODE.RJ45) {
            if (!checkSocket(false)) {
                return "off";
            }
            String result = getStatus(sendMessage(getMessageStatus()));
            if (result == null) {
                result = "UNKNOWN";
            }
            // Any answer other than "on" or "off", including the "UNKNOWN" fallback, drops the
            // socket so the next request reconnects. In RS232 mode the parser's value, possibly
            // null, is returned as it is.
            if (!result.equals("on") && !result.equals("off")) {
                try {
                    disconnect(); // DISCONNECT EVERY TIME THE RESPONSE IS UNKNOWN, THE FOLLOWING CALLS TO THE TV WILL RESET THE SOCKET
                } catch (Exception ex) {
                    Logger.e(this, "getGET_STATUS", "closing socket.", ex);
                }
            }
            return result;

        } else {
            return getStatus(sendMessage(getMessageStatus()));
        }
    }

    /**
     * To turn off display.
     *
     * @return response description
     */
    public String getPOWER_OFF() {

        Logger.d(this, "getPOWER_OFF", "start request for power off display");

        // SEND MESSAGE
        Response r = sendMessage(getMessagePowerOff());
        // sendMessage returns null when a TCP stream is gone or the USB send throws.
        if (r == null) {
            Logger.e(this, "getPOWER_OFF", "No response received");
            return "";
        }

        // CHECK IF ALL GOES WELL OR ERROR
        if (mode == MODE.RJ45 && checkPowerOffDisconnect(r)) {
            // The subclass decides from the reply whether the display drops the link after
            // powering off; closing it here makes the next request reconnect, where it may need
            // wake-on-LAN.
            try {
                disconnect();
            } catch (Exception ex) {
                Logger.e(this, "getPOWER_OFF", "closing socket.", ex);
            }
        }

        // Returns the Response description, e.g. "{Response.[result:true][data:...][message:]}".
        return r.toString();
    }

    /**
     * To turn on the display, sending wake on lan if it can't connect.
     *
     * @return response description
     */
    public String getPOWER_ON() {

        Logger.d(this, "getPOWER_ON", "start request for power on display");
        // The true flag lets checkSocket send wake-on-LAN and wait before reconnecting when the
        // first connect fails.
        Response r = sendMessage(getMessagePowerOn(), true);
        return r == null ? "[NULL_RESPONSE]" : r.toString();
    }

    /**
     * To set the display volume.
     *
     * @param level volume level
     * @return response description
     */
    public String getVOLUME_SET(int level) {
        Logger.d(this, "getVOLUME_SET", "start request for power off display");
        // level reaches the subclass builder unchecked; its range is up to that builder.
        Response r = sendMessage(getMessageVolume(level));
        return r == null ? "[NULL_RESPONSE]" : r.toString();
    }

    /**
     * To mute the display.
     *
     * @return response description
     */
    public String getVOLUME_MUTE() {
        Response r = sendMessage(getMessageMute());
        return r == null ? "[NULL_RESPONSE]" : r.toString();
    }

    /**
     * Set display unmute (return normal volume)
     *
     * @return response description
     */
    public String getVOLUME_UN_MUTE() {
        Response r = sendMessage(getMessageUnMute());
        return r == null ? "[NULL_RESPONSE]" : r.toString();
    }

    public String getINPUT_SOURCE_GET() {

        Logger.d(this, "getINPUT_SOURCE_GET", "start request for get input source");

        // TCP reachability is checked first; a closed link is reported as "[DISCONNECTED]" without
        // sending.
        if (mode == MODE.RJ45 && !checkSocket(false)) {
            return "[DISCONNECTED]";
        }

        String result;
        try {
            // Exceptions from the builder or the parser, such as one caused by a null Response,
            // are returned as text instead of being thrown.
            result = getInputSource(sendMessage(getMessageGetInputSource()));
        } catch (Exception ex) {
            return "[ERROR][" + ex + "]";
        }

        // A null parse result drops the TCP socket so the next request starts a new connection.
        if (result == null) {
            try {
                if (mode == MODE.RJ45) {
                    disconnect();
                }
            } catch (Exception ex) {
                Logger.e(this, "getINPUT_SOURCE_GET", "closing socket.", ex);
            }
            result = "UNKNOWN";
        }

        return result;
    }

    public String getINPUT_SOURCE_SET(String source) {

        Logger.d(this, "getINPUT_SOURCE_SET", "start request for set input source " + source);

        // Same connection check and error handling as getINPUT_SOURCE_GET.
        if (mode == MODE.RJ45 && !checkSocket(false)) {
            return "[DISCONNECTED]";
        }

        String result;
        try {
            // The reply is parsed with setInputSource, but the requested source is returned, or
            // "UNKNOWN" when parsing yields null.
            result = setInputSource(sendMessage(getMessageSetInputSource(source)));
        } catch (Exception ex) {
            return "[ERROR][" + ex + "]";
        }

        if (result == null) {
            try {
                if (mode == MODE.RJ45) {
                    disconnect();
                }
            } catch (Exception ex) {
                Logger.e(this, "getINPUT_SOURCE_SET", "closing socket.", ex);
            }
            source = "UNKNOWN";
        }

        return source;
    }

    /**
     * Also called from the background thread started by checkSocket. Its "[DISCONNECTED]",
     * "[ERROR]..." and "UNKNOWN" strings are then handed to requirePowerSavingStatus like real
     * statuses.
     */
    public String getPOWER_SAVING_STATUS_GET() {

        if (mode == MODE.RJ45 && !checkSocket(false)) {
            return "[DISCONNECTED]";
        }

        String result;
        try {
            result = getPowerSavingStatus(sendMessage(getMessageGetPowerSavingStatus()));
        } catch (Exception ex) {
            return "[ERROR][" + ex + "]";
        }

        if (result == null) {
            try {
                if (mode == MODE.RJ45) {
                    disconnect();
                }
            } catch (Exception ex) {
                Logger.e(this, "getPOWER_SAVING_STATUS_GET", "closing socket.", ex);
            }
            result = "UNKNOWN";
        }

        return result;
    }

    /**
     * The parameter mode shadows the connection-mode field, so this.mode is used wherever the
     * transport is checked.
     */
    public String getPOWER_SAVING_STATUS_SET(String mode) {

        if (this.mode == MODE.RJ45 && !checkSocket(false)) {
            return "[DISCONNECTED]";
        }

        String result;
        try {
            result = setPowerSavingStatus(sendMessage(getMessageSetPowerSavingStatus(mode)));
        } catch (Exception ex) {
            return "[ERROR][" + ex + "]";
        }

        if (result == null) {
            try {
                if (this.mode == MODE.RJ45) {
                    disconnect();
                }
            } catch (Exception ex) {
                Logger.e(this, "getPOWER_SAVING_STATUS_SET", "closing socket.", ex);
            }
            mode = "UNKNOWN";
        }

        // Like getINPUT_SOURCE_SET, returns the requested value on success and "UNKNOWN" only when
        // setPowerSavingStatus gives null.
        return mode;
    }

    /**
     * Clear driver data and close connections.
     */
    public void clear() {
        Logger.m(this, "clear", "start");
        // disconnect only closes the transport of the current mode.
        disconnect();
        Logger.m(this, "clear", "end");
    }

    /**
     * Simple representation of this controller with its version.
     *
     * @return String  data.
     */
    @Override
    public String toString() {
        // Produces "{<simple class name>.[version:1.0]}" using the runtime subclass name.
        return "{" + getClass().getSimpleName() + ".[version:" + getVersion() + "]}";
    }
}
