/*
 * Singleton that matches attached USB devices against the configured RS232 filters while its
 * configuration is enabled. For each match it opens a SerialPortDevice per serial port.
 * updateConfig starts or closes the service, and attach adds devices to poolList.
 * evalDeviceInFilters runs on a private handler thread and takes one device per pass: it probes
 * the driver, opens and configures each port, and records the result in three maps. Those maps
 * link filter to devices, device to filter, and USB device to devices. detach and close undo those
 * records and disconnect ports; getSerialPortDevice and getFilterFromUsbDevice answer lookups from
 * the maps.
 */
package es.garriren.netip.plugins.serial_port;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.HandlerThread;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.DisplayController;
import es.garriren.netip.controllers.USBController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.RS232Object;
import es.garriren.netip.entities.config.ConfigSerialPortService;
import es.garriren.netip.utils.ConcurrentList;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SerialPortService
        implements Config.ConfigInterface {

    private static SerialPortService instance = null;
    /**
     * Lazy creation without locking; the first caller creates the instance.
     */
    public static SerialPortService getInstance() {
        if(instance == null) {
            instance = new SerialPortService();
        }
        return instance;
    }

    private SerialPortService() {}

    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * The three maps index the same opened ports from different sides; detach and close must
     * update all of them together.
     */
    private final Map<RS232Object, ArrayList<SerialPortDevice>> mapDevicesByFilter = new ConcurrentHashMap<>();
    private final Map<SerialPortDevice, RS232Object> mapDevicesBySPD = new ConcurrentHashMap<>();
    private final Map<UsbDevice, ArrayList<SerialPortDevice>> mapUsbDevices = new ConcurrentHashMap<>();

    /**
     * Devices waiting for evaluation, consumed from the front by evalDeviceInFilters.
     */
    private final List<USBController.UsbDeviceData> poolList = new ConcurrentList<>();
    private ConfigSerialPortService config = null;

    @Override
    public void updateConfig(final Config _config) {

        // Acts on the first call, on a null config, or when the serial-port section differs from
        // the current one. An enabled service is closed first; then the new section is applied, or
        // a default one for null, and started if enabled.
        if(this.config == null || _config == null || !this.config.equals(_config.getSerialPortService())) {

            if(this.config != null && this.config.isEnabled()) {
                close();
            }

            this.config = _config == null ? new ConfigSerialPortService() : _config.getSerialPortService();

            if(this.config.isEnabled()) {
                start();
            }
        }
    }

    private void start() {

        // The handler thread is created once and reused until close clears it.
        if(handler == null) {
            handlerThread = new HandlerThread("SerialPortService");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        // begin runs on the handler thread, so the device scan does not block the caller.
        handler.post(this::begin);
    }

    private void begin() {

        // Each USB device in the controller's list goes through attach, the same entry point other
        // callers use.
        final USBController.UsbDeviceData[] list = USBController.getInstance().getList(null);

        for(final USBController.UsbDeviceData device : list) {
            attach(device);
        }
    }

    /**
     * Ignored unless the service is enabled. evalIsRunning is set under the lock, so concurrent
     * attaches add to the pool without posting a second loop.
     */
    public synchronized void attach(final USBController.UsbDeviceData device) {
        if(this.config != null && this.config.isEnabled()) {
            poolList.add(device);

            if(!evalIsRunning) {
                evalIsRunning = true;
                handler.post(this::evalDeviceInFilters);
            }
        }
    }

    /**
     * True while the evaluation loop is scheduled; the loop clears it when the pool is empty, and
     * close clears it too.
     */
    private boolean evalIsRunning = false;
    /**
     * Pause in ms between evaluation passes.
     */
    private final long TIME_TO_WAIT = 1000;

    private void evalDeviceInFilters() {

        // The emptiness check and flag reset share the lock with attach, so a device added at that
        // moment either is seen here or starts a new loop.
        synchronized (this) {
            if(poolList.size() == 0) {
                evalIsRunning = false;
                return;
            }
        }

        evalIsRunning = true;
        // One device per pass: with three pooled devices and TIME_TO_WAIT 1000, the last is
        // handled about two seconds after the first.
        final USBController.UsbDeviceData usbDeviceData = poolList.remove(0);
        int ii;
        UsbSerialPort usbSerialPort;

        Logger.i(this, "evalDeviceInFilters", "Device: " + usbDeviceData);
        // The device is tested against every configured filter, so its ports can be opened once
        // per matching filter.
        for(final RS232Object rs232Object : this.config.getListDevices()) {

            try {
                // A filter whose parameters fail validation is skipped for this device.
                rs232Object.checkParams();
            } catch (final Exception exception) {
                Logger.e(this, "evalDeviceInFilters", "Error checking params. " + rs232Object);
                continue;
            }

            if(usbDeviceData.isAllowed(rs232Object.getDevice())) {

                // The library's default prober chooses a driver for the device; null means it
                // recognises no serial chip.
                final UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(usbDeviceData.getDevice());

                if (driver == null) {
                    Logger.w(this, "evalDeviceInFilters", "No serial driver found for selected device.");

                } else {

                    final List<UsbSerialPort> ports = driver.getPorts();
                    Logger.d(this, "evalDeviceInFilters", "Found [" + ports.size() + "] ports.");

                    // Each port asks for its own connection and opens on its own; a failure on one
                    // port does not stop the others.
                    for (ii = 0, usbSerialPort = null; ii < ports.size(); ++ii) {

                        UsbDeviceConnection connection = USBController.getInstance().getConnection(AndroidController.getContext(), usbDeviceData);
                        if(connection != null) {

                            try {

                                usbSerialPort = ports.get(ii);
                                usbSerialPort.open(connection);
                                // Line settings come from the filter's params, then hardware
                                // buffers are purged as the filter's config asks.
                                usbSerialPort.setParameters(rs232Object.getParams().getBaudRate(), rs232Object.getParams().getDataBits(), rs232Object.getParams().getStopBits(), rs232Object.getParams().getParity());
                                usbSerialPort.purgeHwBuffers(rs232Object.getConfig().getPurgeWriteBuffers(), rs232Object.getConfig().getPurgeReadBuffers());

                                // CUSTOM FOR OTHER USB DEVICE
                                SerialPortDevice serialPortDevice = null;
                                // A named driver is loaded by reflection from the custom package:
                                // driver "abc" maps to SerialPortDevice_ABC, which must have a
                                // constructor taking a UsbSerialPort. Any loading failure leaves
                                // serialPortDevice null.
                                final String driverDevice = rs232Object.getDriver();

                                if(driverDevice == null || driverDevice.length() <= 0) {
                                    Logger.i(this, "evalDeviceInFilters", "No driver received, apply generic");
                                } else {
                                    final String clazzName = Constants.PACKAGE_NAME + ".plugins.serial_port.custom.SerialPortDevice_" + driverDevice.toUpperCase();
                                    try {
                                        final Constructor<?> ctor = Class.forName(clazzName).getDeclaredConstructor(UsbSerialPort.class);

                                        if (!ctor.isAccessible()) {
                                            ctor.setAccessible(true);
                                        }

                                        serialPortDevice = (SerialPortDevice) ctor.newInstance(usbSerialPort);
                                        Logger.i(DisplayController.class, "evalDeviceInFilters", "Driver loaded for " + clazzName + " [" + serialPortDevice + "]");

                                    } catch (final Exception exception) {
                                        serialPortDevice = null;
                                        Logger.e(this, "evalDeviceInFilters", "Can't load driver requested [" + clazzName + "]", exception);
                                    }
                                }

                                // IF NOT EXISTS DRIVER FOR CUSTOM DEVICE -> APPLY GENERIC
                                usbDeviceData.check(null);

                                // Falls back to the generic implementation when no driver is named
                                // or loading failed.
                                serialPortDevice = serialPortDevice == null ? new SerialPortDevice(usbSerialPort) : serialPortDevice;

                                // Registers the port in all three indexes, creating each per-key
                                // list on first use.
                                mapDevicesBySPD.put(serialPortDevice, rs232Object);

                                ArrayList<SerialPortDevice> __serialPortDeviceAll = mapUsbDevices.get(usbDeviceData.getDevice());
                                if(__serialPortDeviceAll == null) {
                                    __serialPortDeviceAll = new ArrayList();
                                    __serialPortDeviceAll.add(serialPortDevice);
                                    mapUsbDevices.put(usbDeviceData.getDevice(), __serialPortDeviceAll);

                                } else {
                                    __serialPortDeviceAll.add(serialPortDevice);
                                }

                                ArrayList<SerialPortDevice> __serialPortDeviceFilter = mapDevicesByFilter.get(rs232Object);
                                if(__serialPortDeviceFilter == null) {
                                    __serialPortDeviceFilter = new ArrayList();
                                    __serialPortDeviceFilter.add(serialPortDevice);
                                    mapDevicesByFilter.put(rs232Object, __serialPortDeviceFilter);

                                } else {
                                    __serialPortDeviceFilter.add(serialPortDevice);
                                }

                                Logger.i(this, "evalDeviceInFilters", "Connection established and opened.");

                            } catch (final Exception exception) {

                                // If opening or configuring failed after the port opened, it is
                                // closed again before logging.
                                if(usbSerialPort != null && usbSerialPort.isOpen()) {

                                    try {
                                        usbSerialPort.close();
                                    } catch (final Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                Logger.e(this, "evalDeviceInFilters", "Connection can't be opened [device:" + usbDeviceData + "]", exception);
                            }

                        } else {
                            Logger.w(this, "evalDeviceInFilters", "Connection can't be established.");
                        }
                    }
                }
            }
        }

        // Reschedules while the service is running; the next pass stops the loop if nothing is pooled.
        final Handler currentHandler = this.handler;
        // The handler is read once because close sets the field to null; after close the loop
        // stops rescheduling.
        if(currentHandler != null) {
            currentHandler.postDelayed(this::evalDeviceInFilters, TIME_TO_WAIT);
        }
    }

    /**
     * Disconnects every port opened for the USB device and removes it from the filter indexes; a
     * filter whose list becomes empty is removed. An unknown device does nothing.
     */
    public void detach(final UsbDevice usbDevice) {

         final ArrayList<SerialPortDevice> spdList = mapUsbDevices.remove(usbDevice);

         if(spdList != null) {
             for(final SerialPortDevice spd : spdList) {

                 spd.disconnect();

                 final RS232Object object = mapDevicesBySPD.remove(spd);

                 if(object != null) {
                     final List<SerialPortDevice> spdList2 = mapDevicesByFilter.get(object);

                     if(spdList2 != null && spdList2.size() > 0){
                         if(spdList2.remove(spd) && spdList2.size() == 0){
                             mapDevicesByFilter.remove(object);
                         }
                     }
                 }
             }
         }
     }

    /**
     * Collects the ports whose filter equals the argument; returns null, not an empty array, when
     * none match.
     */
    public SerialPortDevice[] getSerialPortDevice(final RS232Object filter) {

        final ArrayList<SerialPortDevice> response = new ArrayList();

        for(final Map.Entry<RS232Object, ArrayList<SerialPortDevice>> e : mapDevicesByFilter.entrySet()) {
            if(e.getKey() != null && e.getKey().equals(filter)) {
                response.addAll(e.getValue());
            }
        }

        return response.size() == 0 ? null : response.toArray(new SerialPortDevice[]{});
    }

    /**
     * Returns the filter of each port opened for the device, one entry per port, so a filter can
     * repeat; returns an empty array when the device is unknown.
     */
    public RS232Object[] getFilterFromUsbDevice(final UsbDevice usbDevice) {
        final ArrayList<RS232Object> responseList = new ArrayList();

        for(final Map.Entry<UsbDevice, ArrayList<SerialPortDevice>> e : mapUsbDevices.entrySet()) {
            if(e.getKey() == null || e.getValue() == null) {
                continue;
            }
            if(e.getKey().equals(usbDevice)) {
                for(final SerialPortDevice serialPortDevice : e.getValue()) {
                    final RS232Object uniqueMap = mapDevicesBySPD.get(serialPortDevice);
                    if(uniqueMap != null) {
                        responseList.add(uniqueMap);
                    }
                }
            }
        }

        return responseList.toArray(new RS232Object[]{});
    }

    /**
     * Clearing handler first stops the evaluation loop from rescheduling, and quitSafely still
     * lets messages already due run. Ports are disconnected through mapDevicesBySPD before every
     * map is cleared.
     */
    private void close() {

        this.handler = null;
        this.evalIsRunning = false;

        if(this.handlerThread != null) {
            try {
                this.handlerThread.quitSafely();
                this.handlerThread = null;
            } catch (Exception e) {
                Logger.e(this, "close", "Closing handler thread.", e);
            }
        }

        if(mapDevicesByFilter.size() > 0) {
            mapDevicesByFilter.clear();
        }

        if(mapDevicesBySPD.size() > 0) {
            for (SerialPortDevice spd : mapDevicesBySPD.keySet()) {
                spd.disconnect();
            }
            mapDevicesBySPD.clear();
        }

        if(mapUsbDevices.size() > 0) {
            mapUsbDevices.clear();
        }
    }
}
