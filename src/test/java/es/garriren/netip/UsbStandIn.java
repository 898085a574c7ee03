package es.garriren.netip;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's USB side: a CDC-ACM serial device plugged in through Robolectric's USB shadows. Its far
 * end is {@link #device}: it gets each frame written and gives the reply the device sends back.
 */
@Implements(UsbDeviceConnection.class)
public class UsbStandIn extends ShadowUsbDeviceConnection {

    public static volatile Function<byte[], byte[]> device = frame -> null;
    public static final List<byte[]> written = new CopyOnWriteArrayList<>();
    private static final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    public static volatile byte[] lineCoding;
    /** A stalled device refuses every transfer written to it. */
    public static volatile boolean stalled;

    /** Plugs in a CDC-ACM serial device, or with serial false a printer (one interface, bulk in and out). */
    public static UsbDevice plug(String name, boolean granted, boolean serial) {
        written.clear();
        replies.clear();
        device = frame -> null;
        stalled = false;
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(serial ? 1 : 0, 0, "data", serial ? UsbConstants.USB_CLASS_CDC_DATA : UsbConstants.USB_CLASS_PRINTER, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0, 0);
        configuration.setInterfaces(serial ? new Parcelable[]{comm, data} : new Parcelable[]{data});
        UsbDevice usb = new UsbDevice.Builder(name, 1027, 24577, UsbConstants.USB_CLASS_COMM, 0, 0, "maker", "serial", "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, granted);
        return usb;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (stalled) return -1;
            byte[] frame = Arrays.copyOfRange(buffer, offset, offset + length);
            written.add(frame);
            byte[] reply = device.apply(frame);
            if (reply != null) replies.add(reply);
            return length;
        }
        try {
            byte[] reply = replies.poll(Math.min(timeout <= 0 ? 200 : timeout, 200), TimeUnit.MILLISECONDS);
            if (reply == null) return 0;
            System.arraycopy(reply, 0, buffer, offset, reply.length);
            return reply.length;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /** The device sends on its own, e.g. a button pressed. */
    public static void send(byte[] data) {
        replies.add(data);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 0x20) lineCoding = buffer;
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
