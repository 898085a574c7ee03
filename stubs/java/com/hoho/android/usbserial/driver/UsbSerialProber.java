// Stand-in for usb-serial-for-android's UsbSerialProber (the library is not served by any registry here).
// A stand-in: finds CDC-ACM ports only, with the members the player calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() { return DEFAULT; }

    /**
     * @return the driver, or null when the device has no CDC-ACM data interface
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (device == null) return null;
        UsbSerialDriver driver = new UsbSerialDriver(device);
        return driver.getPorts().isEmpty() ? null : driver;
    }
}
