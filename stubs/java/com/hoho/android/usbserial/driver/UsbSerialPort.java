// Stand-in for usb-serial-for-android's UsbSerialPort (the library is not served by any registry here).
// A stand-in: a CDC-ACM port over android.hardware.usb with only the members the player calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import java.io.IOException;

public class UsbSerialPort {

    public static final int PARITY_NONE = 0;

    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice device;
    private final int portNumber;
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private volatile UsbDeviceConnection connection;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    UsbSerialPort(UsbDevice device, int portNumber, UsbInterface controlInterface, UsbInterface dataInterface) {
        this.device = device;
        this.portNumber = portNumber;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
    }

    public UsbDevice getDevice() { return device; }

    public int getPortNumber() { return portNumber; }

    public boolean isOpen() { return connection != null; }

    /**
     * Claims the control and data interfaces and raises DTR/RTS. The port owns the connection
     * from here on: close() closes it, and so does a failed open.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("Port already open");
        if (connection == null) throw new IOException("No connection");
        try {
            if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
                throw new IOException("Could not claim control interface");
            }
            if (!connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim data interface");
            }
            endpointIn = null;
            endpointOut = null;
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = dataInterface.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) endpointIn = ep;
                else endpointOut = ep;
            }
            if (endpointIn == null || endpointOut == null) throw new IOException("No bulk endpoints");
            this.connection = connection;
            controlOut(SET_CONTROL_LINE_STATE, 0x03, null);
        } catch (IOException e) {
            this.connection = null;
            if (controlInterface != null) connection.releaseInterface(controlInterface);
            connection.releaseInterface(dataInterface);
            connection.close();
            throw e;
        }
    }

    /**
     * @param stopBits 1, 2, or 3 for 1.5
     * @param parity   0 none, 1 odd, 2 even, 3 mark, 4 space (the CDC codes)
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
        if (dataBits < 5 || dataBits > 8) throw new IllegalArgumentException("Invalid data bits: " + dataBits);
        if (parity < 0 || parity > 4) throw new IllegalArgumentException("Invalid parity: " + parity);
        byte charFormat;
        switch (stopBits) {
            case 1: charFormat = 0; break;
            case 3: charFormat = 1; break;
            case 2: charFormat = 2; break;
            default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
        }
        controlOut(SET_LINE_CODING, 0, new byte[]{
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                charFormat, (byte) parity, (byte) dataBits});
    }

    /**
     * CDC-ACM has no request to purge the device's buffers: the write side has nothing to do, and
     * the read side drains what the device has already queued.
     */
    public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
        UsbDeviceConnection c = checkOpen();
        if (purgeReadBuffers) {
            byte[] buffer = new byte[endpointIn.getMaxPacketSize()];
            for (int i = 0; i < 64 && c.bulkTransfer(endpointIn, buffer, buffer.length, 10) > 0; i++) { }
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection c = checkOpen();
        int offset = 0;
        while (offset < src.length) {
            int written = c.bulkTransfer(endpointOut, src, offset, Math.min(src.length - offset, 16384), timeout);
            if (written <= 0) throw new IOException("Error writing " + (src.length - offset) + " bytes at offset " + offset);
            offset += written;
        }
    }

    /**
     * @return bytes read, 0 on timeout
     */
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection c = checkOpen();
        long start = SystemClock.elapsedRealtime();
        int read = c.bulkTransfer(endpointIn, dest, dest.length, timeout);
        if (read < 0) {
            // A failure well before the timeout is a lost device, not a timeout.
            if (timeout == 0 || SystemClock.elapsedRealtime() - start < timeout / 2) {
                throw new IOException("Connection lost");
            }
            return 0;
        }
        return read;
    }

    public void close() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) return;
        connection = null;
        c.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, 0, interfaceIndex(), null, 0, CONTROL_TIMEOUT);
        if (controlInterface != null) c.releaseInterface(controlInterface);
        c.releaseInterface(dataInterface);
        c.close();
    }

    private UsbDeviceConnection checkOpen() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("Port not open");
        return c;
    }

    private int interfaceIndex() {
        return (controlInterface != null ? controlInterface : dataInterface).getId();
    }

    private void controlOut(int request, int value, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        int result = checkOpen().controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value, interfaceIndex(), data, length, CONTROL_TIMEOUT);
        if (result < 0) throw new IOException("Control transfer 0x" + Integer.toHexString(request) + " failed: " + result);
    }
}
