/*
 * Finds, filters and writes to USB devices for the rest of the app, either as raw bulk transfers
 * or through serial-port drivers, and asks for USB permission when a device lacks it. Every lookup
 * starts from a cached UsbManager that loadManager fills from the given context or the app's
 * default one. Devices are wrapped as UsbDeviceData snapshots, matched against a USBDeviceFilter,
 * then passed through a permission check that may block for several seconds before a connection is
 * opened. The permission request and the broadcast receiver share the volatile permissionGranted
 * flag: one clears and polls it, the other sets it. Both write paths return null on success and an
 * error code string otherwise.
 */
package es.garriren.netip.controllers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.RS232Object;
import es.garriren.netip.entities.USBDeviceFilter;
import es.garriren.netip.plugins.serial_port.SerialPortDevice;
import es.garriren.netip.plugins.serial_port.SerialPortService;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommand;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class USBController {

    /**
     * Suffix appended to the package name to build the broadcast action. The same action string is
     * used for the permission PendingIntent and for the receiver's IntentFilter, so the two must
     * stay in step.
     */
    private static final String USB_ACTION_PERMISSION = ".USB_PERMISSION";

    protected static USBController instance;
    private UsbManager usbManager;

    /**
     * Tri-state answer to the user permission dialog: null while no reply has come in, otherwise
     * the granted flag from the broadcast. getPermission clears and polls it, and the receiver
     * thread sets it, hence volatile.
     */
    private volatile Boolean permissionGranted;

    /**
     * Creates the shared controller on first call and returns the same instance on every later
     * call.
     */
    public static USBController getInstance() {
        if (instance == null) {
            instance = new USBController();
        }
        return instance;
    }

    /**
     * Static access function to write (NO duplex)
     *
     * @param context Application context. If null, default context is loaded.
     * @param device  Device filter
     * @param data    Message to send.
     */
    public static String WRITE(Context context, USBDeviceFilter device, byte[] data) {
        return getInstance().write(context, device, data);
    }

    /**
     * Static access function to write
     *
     * @param context Application context. If null, default context is loaded.
     * @param data    Message to send.
     */
    public static String WRITE(Context context, RS232Object data) {
        return getInstance().write(context, data);
    }


    protected USBController() {

    }

    /**
     * Returns true if a UsbManager is cached. The manager is fetched only once, so after the first
     * success the context argument is ignored; a null context falls back to AndroidController's
     * context.
     */
    private boolean loadManager(Context context) {
        try {
            if (usbManager == null) {
                if (context == null) context = AndroidController.getContext();
                if (context != null) {
                    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                }
            }
        } catch (Exception e) {
            Logger.e(this, "loadManager", "USB Service not found.", e);
            usbManager = null;
        }
        return usbManager != null;
    }

    /**
     * Forwards a newly attached device to the serial-port service when that service is enabled,
     * then fires a player condition keyed by the device's path name. Wrapping it in UsbDeviceData
     * already queries its permission and descriptor strings.
     */
    public void attach(Context context, UsbDevice newDev) {
        Logger.i(this, "attach", "Device Attached: " + newDev);

        if (Config.getInstance().getSerialPortService().isEnabled()) {
            SerialPortService.getInstance().attach(new UsbDeviceData(context, newDev));
            Logger.i(this, "attach", "Send Device Attached to serial port service: " + newDev);
        }

        PlayerController.RUN_CONDITION(
                "nsign.usb_attached." + newDev.getDeviceName(),
                PlayerController.PLAY_MODE.MODE_SERIAL_PORT);
    }


    /**
     * Mirror of attach: the service receives the raw UsbDevice rather than a wrapper, and the
     * condition name uses the detached prefix.
     */
    public void detach(UsbDevice newDev) {
        Logger.i(this, "detach", "Device Detached: " + newDev);

        if (Config.getInstance().getSerialPortService().isEnabled()) {
            SerialPortService.getInstance().detach(newDev);
            Logger.i(this, "detach", "Send Device Detached to serial port service: " + newDev);
        }

        PlayerController.RUN_CONDITION(
                "nsign.usb_detached." + newDev.getDeviceName(),
                PlayerController.PLAY_MODE.MODE_SERIAL_PORT);
    }

    /**
     * Get list of usb devices with/without permission
     *
     * @param context Application context. If null, default context is loaded.
     */
    public UsbDeviceData[] getList(Context context) {
        // Returns an empty array rather than null when the manager is unavailable, so callers can
        // loop over the result without a check.
        if (!loadManager(context)) {
            Logger.e(this, "getList", "USB Manager can't be loaded.");
            return new UsbDeviceData[0];
        }

        ArrayList<UsbDeviceData> finalUsbDevices = new ArrayList<>();
        if (this.usbManager.getDeviceList() != null) {
            for (UsbDevice usbDevice : this.usbManager.getDeviceList().values()) {
                if (usbDevice != null) {
                    // Each wrapper reads permission and descriptor strings at construction time,
                    // so the list is a snapshot that later calls do not refresh.
                    finalUsbDevices.add(new UsbDeviceData(context, usbDevice));
                }
            }
        }
        return finalUsbDevices.toArray(new UsbDeviceData[0]);
    }


    /**
     * Keeps trying openDevice until it gets a connection, sleeping one second after each failure.
     * After 11 failed opens it returns null, about 11 seconds later. An exception, for example
     * from null data, also yields null.
     */
    public UsbDeviceConnection getConnection(Context context, UsbDeviceData data) {
        if (!loadManager(context)) {
            Logger.e(this, "getConnection", "USB Manager can't be loaded.");
            return null;
        }
        UsbDeviceConnection connection = null;
        int count = 0;
        try {
            // First attempt plus up to 10 retries, one second apart
            while (connection == null) {

                connection = usbManager.openDevice(data.getDevice());
                if (connection != null)
                    break;
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Logger.e(this, "getConnection", "Error waiting", e);
                }

                // count is tested before it is incremented. It compares 0 through 9 and keeps
                // looping, then 10 ends the loop after the eleventh failed open.
                if (count++ >= 10)
                    break;
            }
        } catch (Exception e) {
            Logger.e(this, "getConnection", "Error getting connection from usb device.", e);
        }
        return connection;
    }

    /**
     * Applies the filter to the full device list. It does not check or request permission; write
     * uses it again after a failure to tell NOT_FOUND apart from NOT_PERMISSION.
     */
    private UsbDeviceData[] getDevice(Context context, USBDeviceFilter device) {
        if (!loadManager(context)) {
            Logger.e(this, "getDevice", "USB Manager can't be loaded.");
            return new UsbDeviceData[0];
        }

        Logger.i(this, "getDevice", "Search usb devices with this filters: " + device);

        ArrayList<UsbDeviceData> finalUsbDevices = new ArrayList<>();
        UsbDeviceData[] devices = getList(context);
        for (UsbDeviceData usb : devices) {
            if (usb != null && usb.isAllowed(device)) {
                // If match, device added
                finalUsbDevices.add(usb);
            }
        }

        Logger.i(this, "getDevice", "Search usb devices, found: " + finalUsbDevices.size());

        return finalUsbDevices.toArray(new UsbDeviceData[0]);
    }


    /**
     * Keeps only the matching devices whose permission is granted. check may start a permission
     * request for each device that lacks it, so this call can block for many seconds per device.
     */
    public UsbDeviceData[] getDeviceWithPermission(Context context, USBDeviceFilter device) {
        UsbDeviceData[] allDevices = this.getDevice(context, device);
        if (allDevices.length == 0) {
            return allDevices;
        }
        // Return devices with permission
        ArrayList<UsbDeviceData> finalUsbDevices = new ArrayList<>();
        for (UsbDeviceData currentDevice : allDevices) {
            if (currentDevice.check(context).isGranted()) {
                finalUsbDevices.add(currentDevice);
            }
        }

        return finalUsbDevices.toArray(finalUsbDevices.toArray(new UsbDeviceData[0]));
    }

    /**
     * Returns a device handle that has permission, or null. If permission is missing it first
     * tries getPermission, then looks up the device again in the manager's current list and checks
     * permission on that fresh handle.
     */
    private UsbDevice checkDevicePermission(Context context, UsbDevice finalDevice) {
        if (context == null) {
            context = AndroidController.getContext();
        }

        if (context == null) {
            Logger.w(this, "checkDevicePermission", "No Context Available");
            return null;
        }

        boolean hasPermission = hasPermission(context, finalDevice);
        if (!hasPermission) {
            // Intento tomar permiso
            if (getPermission(context, finalDevice)) {
                // Detenemos por un tiempo
                try {
                    // Gives the grant time to take effect before the device list is read again.
                    Thread.sleep(5000);
                } catch (Exception e) {
                    Logger.e(this, "checkDevicePermission",
                            "Error waiting for accept permission.", e);
                }
            }

            // Search for the device in usbManager
            UsbDevice deviceInList = null;
            if (this.usbManager.getDeviceList() != null) {
                for (UsbDevice device : this.usbManager.getDeviceList().values()) {
                    // A device counts as the same only if its id, path, vendor id and product id
                    // all match the original handle.
                    if (device != null &&
                            device.getDeviceId() == finalDevice.getDeviceId() &&
                            device.getDeviceName().equals(finalDevice.getDeviceName()) &&
                            device.getVendorId() == finalDevice.getVendorId() &&
                            device.getProductId() == finalDevice.getProductId()) {
                        deviceInList = device;
                        break;
                    }
                }
            }

            if (deviceInList != null) {
                // Check permission again
                if (hasPermission(context, deviceInList)) {
                    // WE HAVE IT
                    finalDevice = deviceInList;
                } else {
                    Logger.w(this, "checkDevicePermission",
                            "Error getting permissions for device USB " + deviceInList);
                    finalDevice = null;
                }
            } else {
                finalDevice = null;
            }
        }
        return finalDevice;
    }


    /**
     * Raw write path. It sends data to every permitted device that matches the filter and returns
     * null only when every device took the write. Otherwise it returns a single code
     * (EMPTY_MESSAGE, CONTEXT_NOT_AVAILABLE, NOT_FOUND, NOT_PERMISSION) or one {[device][CODE]}
     * group per failed device.
     */
    private String write(Context context, USBDeviceFilter device, byte[] data) {
        if (data == null || data.length == 0) {
            Logger.w(this, "write", "No message to send.");
            return "EMPTY_MESSAGE";
        }

        if (context == null) {
            context = AndroidController.getContext();
        }

        if (context == null) {
            return "CONTEXT_NOT_AVAILABLE";
        }

        String filterInfo = "[vendorId:" + device.getVendorId() + "]" +
                "[productId:" + device.getProductId() + "]" +
                "[name:" + device.getDeviceName() + "]";

        UsbDeviceData[] devices = getDeviceWithPermission(context, device);
        // A second, permission-free search decides the code: no match at all gives NOT_FOUND,
        // while matches that all lack permission give NOT_PERMISSION.
        if (devices == null || devices.length == 0) {
            // HANDLER EXCEPTIONS
            UsbDeviceData[] devicesBad = getDevice(context, device);
            Logger.e(this, "write",
                    (devicesBad.length == 0 ? "Error getting device USB " :
                            "Error getting permissions for device USB ") +
                            filterInfo);
            return devicesBad.length == 0 ? "NOT_FOUND" : "NOT_PERMISSION";
        }

        StringBuilder errors = new StringBuilder();
        for (UsbDeviceData dev : devices) {
            // GETTING INTERFACE
            UsbInterface usbInterface;
            try {

                if (dev.getDevice().getInterfaceCount() <= 0) {
                    // Without interfaces, can't write
                    Logger.e(this, "write",
                            "Error, device without interfaces [" + dev + "]" +
                                    filterInfo);
                    errors.append("{[").append(dev).append("][NO_DEVICE_INTERFACES]}");
                    continue;
                }

                // Only the first interface is ever used for the raw write.
                usbInterface = dev.getDevice().getInterface(0);
            } catch (Exception e) {
                Logger.e(this, "write",
                        "Error getting interface for write " + filterInfo, e);
                errors.append("{[").append(dev).append("][NO_INTERFACE_FOR_WRITE]}");
                continue;
            }

            // GETTING WRITE ENDPOINT
            UsbEndpoint writeEndPoint = null;
            try {
                // The loop does not stop at the first match, so if the interface has several bulk
                // OUT endpoints, the last one found is used.
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint usbEndPoint = usbInterface.getEndpoint(i);
                    if (usbEndPoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                        continue;
                    if (usbEndPoint.getDirection() == UsbConstants.USB_DIR_OUT)
                        writeEndPoint = usbEndPoint;
                }
            } catch (Exception e) {
                Logger.e(this, "write",
                        "Error getting write interface" + filterInfo, e);
                errors.append("{[").append(dev).append("][GETTING_INTERFACE]}");
                continue;
            }
            // CHECK ENDPOINT
            if (writeEndPoint == null) {
                Logger.e(this, "write",
                        "Error getting write endpoint " + filterInfo);
                errors.append("{[").append(dev).append("][NO_WRITE_ENDPOINT]}");
                continue;
            }

            // OPEN DEVICE AND WRITE
            boolean written = true;
            UsbDeviceConnection usbDeviceConnection;
            try {
                // If getConnection gives up and returns null, claimInterface throws here and the
                // device is reported as NO_CONNECTION. Passing true to claimInterface forces the
                // kernel driver off the interface.
                usbDeviceConnection = this.getConnection(context, dev);
                usbDeviceConnection.claimInterface(usbInterface, true);
            } catch (Exception e) {
                Logger.e(this, "write",
                        "Error connecting with device " + filterInfo, e);
                errors.append("{[").append(dev).append("][NO_CONNECTION]}");
                continue;
            }
            // WRITING
            try {
                // HERE THE WRITE (a negative count is a failed transfer)
                written = usbDeviceConnection.bulkTransfer(writeEndPoint, data, data.length, 0) >= 0;
            } catch (Exception e) {
                Logger.e(this, "write",
                        "Error writing in usb " + filterInfo, e);
                written = false;
            }
            // Close it
            try {
                // Close it
                usbDeviceConnection.close();
            } catch (Exception e) {
                Logger.w(this, "write",
                        "Error closing connection with usb " + filterInfo, e);
            }


            if (!written) {
                errors.append("{[").append(dev).append("][WRITING]}");
            }
        }

        return errors.length() == 0 ? null : errors.toString();
    }


    /**
     * Serial write path. checkParams runs first, so the request's fields can be used without
     * further checks. If the serial-port service returns a device array, the message goes only
     * through it. Otherwise each matching permitted device is probed for a usb-serial driver, the
     * first port that opens is configured and written to, and replies are read back into the
     * request.
     */
    private String write(Context context, RS232Object request) {
        // FIRST OF ALL, CHECKING PARAMETERS
        request.checkParams();

        String filterInfo =
                "[service:" + request.getDriver() + "]" +
                        "[path:" + request.device.getPath() + "]" +
                        "[vendor:" + request.device.getVendorId() + "]" +
                        "[product:" + request.device.getProductId() + "]" +
                        "[name:" + request.device.getDeviceName() + "]";

        // WE SEARCH FOR SERIAL PORT SERVICE
        SerialPortDevice[] services = SerialPortService.getInstance().getSerialPortDevice(request);

        // Any non-null array ends here, even an empty one, and an empty array returns null with
        // nothing written. The response marker is set after each successful service write.
        if (services != null) {
            // We send here
            StringBuilder errors = new StringBuilder();
            for (SerialPortDevice service : services) {
                try {
                    service.write(request.getMessage(), request.config.getTimeOutWrite());
                    request.setResponse("[RESPONSE_VIA_SERVICE]");
                } catch (Exception e) {
                    errors
                            .append("{[")
                            .append(service.getUsbDevice())
                            .append("][EXCEPTION:")
                            .append(e)
                            .append("]}");
                }
            }
            return errors.length() == 0 ? null : errors.toString();
        }


        // NO SERVICES, LET'S GO WITH NORMAL PROCEDURE
        // AND CHECK PERMISSIONS
        UsbDeviceData[] devices = getDeviceWithPermission(context, request.device);
        if (devices == null || devices.length == 0) {
            // HANDLER EXCEPTIONS
            UsbDeviceData[] devicesBad = getDevice(context, request.device);
            Logger.e(this, "write",
                    (devicesBad.length == 0 ? "Error getting device USB " :
                            "Error getting permissions for device USB ") + filterInfo);
            return devicesBad.length == 0 ? "NOT_FOUND" : "NOT_PERMISSION";
        }

        Logger.i(this, "write", "Find " + devices.length + " devices.");


        StringBuilder errors = new StringBuilder();
        for (UsbDeviceData dev : devices) {
            // CREATE PROBE DEVICE AND GET PORTS
            UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(dev.getDevice());
            if (driver == null) {
                Logger.w(this, "write", "No usb driver found for device " + filterInfo);
                errors.append("{[").append(dev).append("][USB_DRIVER_NOT_FOUND]}").append("\n");
                continue;
            }
            if (driver.getPorts() == null || driver.getPorts().size() == 0) {
                Logger.w(this, "write", "No usb port found for device " + filterInfo);
                errors.append("{[").append(dev).append("][USB_PORT_NOT_FOUND]}").append("\n");
                continue;
            }

            // CHECK EACH PORT
            int numPorts = driver.getPorts().size();
            Logger.i(this, "write", "Found " + numPorts + " ports.");
            UsbSerialPort port = null;
            // Tries each port in order and stops at the first one that opens and takes the line
            // settings. Errors from earlier ports stay in the result even if a later port works,
            // so a non-null return does not always mean nothing was sent.
            for (int numPort = 0; numPort < numPorts; numPort++) {
                port = driver.getPorts().get(numPort);

                // CONNECTION
                UsbDeviceConnection connection = this.getConnection(context, dev);
                if (connection == null) {
                    Logger.w(this, "write", "[port:" + numPort + "] Connection can't be established " + filterInfo);
                    errors.append("{[").append(dev).append("][NOT_ESTABLISH_CONNECTION]}").append("\n");
                } else {
                    // OPEN AND SETUP CONNECTION
                    try {
                        port.open(connection);
                        // Baud rate, data bits, stop bits and parity are all taken from the
                        // request's params.
                        port.setParameters(request.params.getBaudRate(), request.params.getDataBits(), request.params.getStopBits(), request.params.getParity());
                        // Clears the receive and/or transmit hardware buffers as the request's
                        // config asks, so stale bytes are not read as the reply.
                        port.purgeHwBuffers(request.config.flushRX(), request.config.flushTX());
                        Logger.d(this, "write", "[port:" + numPort + "] Connection established and opened " + filterInfo);
                        // OK, we don't want probe more ports, we found what we want.
                        break;
                    } catch (Exception e) {
                        Logger.e(this, "write", "[port:" + numPort + "] Connection can't be opened " + filterInfo, e);
                        errors.append("{[").append(dev).append("][NOT_ESTABLISH_CONNECTION]}").append("\n");
                        try {
                            port.close();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }

                // This is only reached when the port failed, because a successful open breaks out
                // first. If every port fails, port stays null and the device is skipped.
                port = null;
            }

            if (port == null) {
                continue;
            }

            // WRITING
            try {
                // If the write throws, the port is closed here and the read stage is skipped for
                // this device.
                port.write(request.getMessage(), request.config.getTimeOutWrite());
            } catch (Exception e) {
                Logger.e(this, "write", "Error sending message to device " + filterInfo, e);
                try {
                    port.close();
                } catch (Exception e2) {
                    Logger.w(this, "write", "Error closing", e2);
                }
                errors.append("{[").append(dev).append("][WRITING_IN_DEVICE][").append(e).append("]}").append("\n");
                continue;
            }

            // READING AFTER WRITING
            try {
                byte[] buffer = new byte[16384];
                int size;
                ByteArrayOutputStream finalBuffer = new ByteArrayOutputStream();
                ArrayList<String> buffers = new ArrayList<String>();
                // A negative count means read until a read returns nothing. Otherwise it reads
                // until that many chunks have arrived. For example, with 2 expected, reads of 5
                // and then 3 bytes stop the loop, giving an 8-byte response and two Base64
                // strings. With 0 expected, nothing is read.
                int countResponses = request.getNumResponseExpected();
                while (countResponses < 0 || countResponses > buffers.size()) {
                    size = port.read(buffer, request.config.getTimeOutRead());
                    if (size > 0) {
                        // Each chunk goes both into the joined byte response and, Base64-encoded
                        // without line breaks, into the per-read list.
                        finalBuffer.write(buffer, 0, size);
                        buffers.add(Base64.encodeToString(buffer, 0, size, Base64.NO_WRAP));
                    } else {
                        break;
                    }
                }

                // The request holds one response, so with several matching devices the last device
                // read overwrites earlier ones.
                request.setResponse(finalBuffer.toByteArray());
                request.setResponseList(buffers.toArray(new String[0]));
            } catch (Exception e) {
                Logger.w(this, "write", "Error getting response " + filterInfo, e);
                errors.append("{[").append(dev).append("][READING][").append(e).append("]}");
            }

            // CLOSE THE CONNECTION
            try {
                port.close();
            } catch (Exception e) {
                Logger.w(this, "write", "Error closing", e);
            }
        }

        return errors.length() == 0 ? null : errors.toString();
    }


    /**
     * Returns false when no manager can be loaded. It only queries and never asks for permission.
     */
    private boolean hasPermission(Context context, UsbDevice device) {
        if (!loadManager(context)) return false;
        return this.usbManager.hasPermission(device);
    }

    /**
     * Tries to give this app USB permission for the device without user action, and falls back to
     * the system permission dialog. Returns true after the direct grant, or after the dialog
     * reports a grant.
     */
    private boolean getPermission(Context context, UsbDevice device) {
        if (context == null) {
            context = AndroidController.getContext();
        }
        // From API 28, reflective access to non-SDK methods depends on the hidden API policy, so
        // these global settings are set through su first. A failure is only logged, and the
        // reflection below is still tried.
        if (Build.VERSION.SDK_INT >= 28) {
            // ANDROID PIE
            try {
                new SystemCommand().execute(new String[]{
                        "su",
                        "settings put global hidden_api_policy_pre_p_apps 1",
                        "settings put global hidden_api_policy_p_apps 1"
                });
            } catch (Exception e) {
                Logger.e(this, "getPermission",
                        "Executing system command to grant USB permissions.", e);
            }
        }


        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Gets the USB service binder from ServiceManager and wraps it in the IUsbManager
            // interface. Both calls go through reflection.
            Class<?> serviceManager          = Class.forName("android.os.ServiceManager");
            Method   getServiceMethod        = serviceManager.getDeclaredMethod("getService", String.class);
            // Make hidden method accessible
            if (!getServiceMethod.isAccessible()) getServiceMethod.setAccessible(true);
            //Procedo a adquirir el servicio USB que es el encargado que conceder los permisos.
            IBinder  iBinder              = (IBinder) getServiceMethod.invoke(null, Context.USB_SERVICE);
            Class<?> iUsbManagerStub      = Class.forName("android.hardware.usb.IUsbManager");
            Class<?> iUsbManagerStubClass = Class.forName("android.hardware.usb.IUsbManager$Stub");
            Method   asInterfaceMethod        = iUsbManagerStubClass.getDeclaredMethod("asInterface", IBinder.class);
            // Make hidden method accessible
            if (!asInterfaceMethod.isAccessible()) asInterfaceMethod.setAccessible(true);
            Object iUsbManagerStubProxyObject = asInterfaceMethod.invoke(null, iBinder);
            final String msg =
                    "Preparing for grant usb permission > UID : " + applicationInfo.uid + " " +
                            applicationInfo.processName + " " + applicationInfo.permission;
            Logger.d(this, "getPermission", msg);
            Method   grantDevicePermission          = iUsbManagerStub.getDeclaredMethod("grantDevicePermission", UsbDevice.class, int.class);
            // Make hidden method accessible
            if (!grantDevicePermission.isAccessible()) grantDevicePermission.setAccessible(true);
            // Grants the device to this app's uid, then binds the device to this package. Any
            // exception in this block falls through to the dialog below.
            grantDevicePermission.invoke(iUsbManagerStubProxyObject, device, applicationInfo.uid);
            Logger.i(this, "getPermission", "OK granting permission for usb device " + device);

            Method   setDevicePackageMethod         = iUsbManagerStub.getDeclaredMethod("setDevicePackage", UsbDevice.class, String.class, int.class);
            // Make hidden method accessible
            if (!setDevicePackageMethod.isAccessible()) setDevicePackageMethod.setAccessible(true);
            setDevicePackageMethod.invoke(iUsbManagerStubProxyObject, device, context.getPackageName(), applicationInfo.uid);

            Logger.i(this, "getPermission", "OK setting  usb device " + device + " to our package.");

            return true;
        } catch (Exception e) {
            Logger.e(this, "getPermission", "Error granting permission for usb device " + device, e);
        }

        // ASK TO USER FOR GIVING PERMMISIONS

        this.permissionGranted = null;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + USB_ACTION_PERMISSION), 0);
        this.usbManager.requestPermission(device, permissionIntent);
        // Esperamos 10 segundos o si es true.
        int wait = 10;
        // wait-- is tested before it is decremented, so it counts 10 down to 0. That is 11
        // one-second sleeps, about 11 seconds, before giving up. If registerPermissionReceiver was
        // never called, nothing sets the flag and the method returns false after the timeout.
        while(this.permissionGranted == null && wait-- >= 0){
            try {
                Thread.sleep( 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.permissionGranted != null && this.permissionGranted;
    }



    /**
     * Remembers that the receiver was registered, so unregistering does not fail on a receiver
     * that never was.
     */
    private boolean isPermissionRegistered = false;
    /**
     * Must be called before getPermission can learn the user's reply, because that reply only
     * arrives through this receiver.
     */
    public void registerPermissionReceiver(Context context) {
        context.registerReceiver(usbPermissionReceiver, new IntentFilter(context.getPackageName() + USB_ACTION_PERMISSION));
        isPermissionRegistered = true;
    }
    public void unregisterPermissionReceiver(Context context) {
        if(isPermissionRegistered){
            context.unregisterReceiver(usbPermissionReceiver);
        }
    }

    /**
     * Receives the permission dialog's reply. Only this package's permission action sets the flag,
     * taken from EXTRA_PERMISSION_GRANTED and false if missing. The log line and toast run for
     * every broadcast delivered.
     */
    private final BroadcastReceiver
            usbPermissionReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isIntoIf = false;
                    if (intent != null && intent.getAction() != null &&
                            intent.getAction().equalsIgnoreCase(context.getPackageName()+USB_ACTION_PERMISSION)) {
                        // Yep, we are into if
                        isIntoIf = true;

                        permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    }
                    Logger.d(this, "onReceive",
                            "Pass into if:" + isIntoIf + ", permission granted:" + permissionGranted);
                    Toast.makeText(context, "INTO USB CONTROLLER RECEIVER", Toast.LENGTH_SHORT).show();
                }
    };



    /**
     * Holds a UsbDevice together with the descriptor values read when it was wrapped. This
     * snapshot is what filters and log strings use. The values stay fixed when check swaps in a
     * fresh device handle; only granted changes.
     */
    @SuppressLint("DefaultLocale")
    @SuppressWarnings("unused")
    public static class UsbDeviceData {
        // android usb device
        private transient UsbDevice device;


        private boolean granted;
        private final String path;
        private final int vendorId;
        private final int productId;
        private final String productName;
        private final String manufacturer;
        private final String serialNumber;

        /**
         * Reads permission first, then the descriptors. Before API 21 the product name,
         * manufacturer and serial number are fixed placeholders. Reading the serial number can
         * throw SecurityException when permission is missing. Each serial fallback starts with
         * UNKNOWN, which isAllowed relies on to treat the serial as unknown.
         */
        private UsbDeviceData(Context context, UsbDevice device) {
            // Link the device
            this.device = device;
            // Does we have permission?
            this.granted = USBController.getInstance().hasPermission(context, this.device);

            this.path = this.device.getDeviceName();
            this.vendorId = this.device.getVendorId();
            this.productId = this.device.getProductId();
            this.productName = Build.VERSION.SDK_INT < 21 ? "UNKNOWN_PRODUCT_NAME [REQUIRE_LOLLIPOP]" : this.device.getProductName();
            this.manufacturer = Build.VERSION.SDK_INT < 21 ? "UNKNOWN_MANUFACTURER [REQUIRE_LOLLIPOP]" : this.device.getManufacturerName();
            String serialNumber = null;
            try {
                serialNumber =
                        Build.VERSION.SDK_INT < 21 ? "UNKNOWN_SERIAL_NUMBER [REQUIRE_LOLLIPOP]" : device.getSerialNumber();
            } catch (SecurityException e) {
                Logger.e(this, "CONSTRUCTOR", "No Permissions for get serial number.", e);
                serialNumber = "UNKNOWN_SERIAL_NUMBER [SECURITY_EXCEPTION]";
            }catch (Exception e) {
                Logger.e(this, "CONSTRUCTOR", "Unexpected error getting serial number.", e);
                serialNumber = "UNKNOWN_SERIAL_NUMBER [EXCEPTION]";
            }
            this.serialNumber = serialNumber == null ? "UNKNOWN_SERIAL_NUMBER [null]" : serialNumber;

        }

        public UsbDevice getDevice() {
            return device;
        }

        public String getPath() {
            return path;
        }

        /**
         * Asks for permission only if it was not granted. That can block for the permission waits
         * above. On success it replaces device with the freshly listed handle. Returns this so
         * callers can chain isGranted.
         */
        public UsbDeviceData check(Context context) {
            if (!this.granted) {
                // Check and get permission
                UsbDevice checkedDevice = USBController.getInstance()
                        .checkDevicePermission(context, this.device);
                if (checkedDevice != null) {
                    this.device = checkedDevice;
                    this.granted = true;
                }
            }
            return this;
        }


        /**
         * Each filter field set to null matches any device. Path, device id, vendor id and product
         * id must be equal. The name and serial filters are regexes that must match the whole
         * string: for example FT.* matches FT232R USB UART, but FT alone does not. Any exception,
         * such as an invalid regex or a null filter, makes the result false.
         */
        public boolean isAllowed(USBDeviceFilter filter) {
            boolean devicePass = false;

            try {
                String filterPathFile       = filter.getPath();
                String filterDeviceName     = filter.getDeviceName();
                String filterSerialNumber   = filter.getSerialNumber();
                Integer filterVendorId      = filter.getVendorId();
                Integer filterProductId     = filter.getProductId();
                Integer filterDeviceId      = filter.getDeviceId();
                Pattern filterDeviceNamePattern   = null;
                Pattern filterSerialNumberPattern = null;
                // An empty name or serial string counts as no filter, while an empty path is still
                // compared exactly.
                if(filterDeviceName != null && filterDeviceName.length()> 0){
                    filterDeviceNamePattern = Pattern.compile(filterDeviceName);
                }
                if(filterSerialNumber != null && filterSerialNumber.length() > 0){
                    filterSerialNumberPattern = Pattern.compile(filterSerialNumber);
                }
                if(Build.VERSION.SDK_INT < 21 && filterSerialNumberPattern != null){
                    Logger.w(this, "isAllowed", "Android version lower LOLLIPOP, serial number filter disabled.");
                }
                // Placeholder serials are turned into null, and a null serial passes the serial
                // filter. So devices whose serial cannot be read are never excluded by it.
                String serialNumber = this.serialNumber.startsWith("UNKNOWN") ? null : this.serialNumber;
                devicePass =
                        (filterPathFile == null || filterPathFile.equals(this.path)) &&
                        (filterDeviceId == null || device.getDeviceId() == filterDeviceId) &&
                        (filterVendorId == null || this.vendorId == filterVendorId) &&
                        (filterProductId == null || this.productId == filterProductId) &&
                        (filterDeviceNamePattern == null || (this.productName != null && filterDeviceNamePattern.matcher(this.productName).matches()) || (this.manufacturer != null && filterDeviceNamePattern.matcher(this.manufacturer).matches())) &&
                        (filterSerialNumberPattern == null || serialNumber == null || filterSerialNumberPattern.matcher(serialNumber).matches());
            } catch (Exception e) {
                Logger.e(
                        this,
                        "isAllowed",
                        "Evaluating device received and trying to filter.",
                        e
                );
            }
            return devicePass;
        }


        /**
         * Re-queries the manager with the default context while not granted. It never asks for
         * permission, and once true it stays true.
         */
        public boolean isGranted() {
            if (!this.granted) {
                this.granted = USBController.getInstance().hasPermission(null, this.device);
            }
            return this.granted;
        }


        /**
         * Multi-line, human-readable summary. Ids appear in hex followed by decimal: vendor id
         * 1027 is shown as 403[1027].
         */
        public String toStringInfo() {
            return String.format(Locale.getDefault(),"" +
                            "Path: %s\n" +
                            "VendorId/ProductId: %s[%d] /  %s[%d]\n" +
                            "Product Name: %s\n" +
                            "Manufacturer: %s\n" +
                            "S/N: %s\n" +
                            "Permission Granted: %s",
                    this.path,
                    Integer.toHexString(this.vendorId), this.vendorId,
                    Integer.toHexString(this.productId), this.productId,
                    this.productName,
                    this.manufacturer,
                    serialNumber,
                    this.granted
            );
        }


        /**
         * Single-line form used inside the error groups that the write methods return.
         */
        @Override
        public String toString() {
            return String.format(Locale.getDefault(),"%s." +
                            "{path:%s, " +
                            "vendorId:%s[%d], " +
                            "productId:%s[%d], " +
                            "productName:%s, " +
                            "mManufacturer:%s, " +
                            "S/N:%s, " +
                            "permissionGranted:%s}",
                    getClass().getSimpleName(),
                    this.path,
                    Integer.toHexString(this.vendorId), this.vendorId,
                    Integer.toHexString(this.productId), this.productId,
                    this.productName,
                    this.manufacturer,
                    serialNumber,
                    this.granted
            );
        }

    }
}
