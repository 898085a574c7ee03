// Stand-in for usb-serial-for-android's UsbSerialDriver (the library is not served by any registry here).
// A stand-in: the CDC-ACM ports of one device, only the members the player calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialDriver {

    private final List<UsbSerialPort> ports = new ArrayList<>();

    /**
     * One port per CDC data interface, paired with the communication interface before it.
     */
    UsbSerialDriver(UsbDevice device) {
        UsbInterface control = null;
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && !seen.contains(usbInterface.getId()) && hasBulkInOut(usbInterface)) {
                seen.add(usbInterface.getId());
                ports.add(new UsbSerialPort(device, ports.size(), control, usbInterface));
                control = null;
            }
        }
    }

    private static boolean hasBulkInOut(UsbInterface usbInterface) {
        boolean in = false, out = false;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) in = true;
            else out = true;
        }
        return in && out;
    }

    public List<UsbSerialPort> getPorts() { return ports; }
}
