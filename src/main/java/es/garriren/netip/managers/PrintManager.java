package es.garriren.netip.managers;

import android.content.Context;

import es.garriren.netip.controllers.USBController;
import es.garriren.netip.entities.USBDeviceFilter;

import java.util.regex.Pattern;

/**
 * Class to manage printer connections.
 * <br>
 * At this moment only works with USB connected printer. A printer can be found by path, vendor id,
 * product id and/or device name.
 */
public class PrintManager {

    /** Data provider to manage how can we find device */
    public static class PrintData {

        /**
         * These fields are forwarded unchanged to USBDeviceFilter by WRITE(). filterName becomes
         * the device name.
         */
        private String path;
        private Integer vendorId;
        private Integer productId;
        private String filterName;
        private byte[] message;
        /**
         * Only exposed through isAllowDefault(). WRITE() does not pass it on.
         */
        private boolean allowDefault = true;

        public PrintData setAllowDefault(boolean allowDefault) {
            this.allowDefault = allowDefault;
            return this;
        }

        public PrintData addPath(String path) {
            this.path = path;
            return this;
        }

        public PrintData addVendorId(Integer vendorId) {
            this.vendorId = vendorId;
            return this;
        }

        public PrintData addProductId(Integer productId) {
            this.productId = productId;
            return this;
        }

        // filter name can contain simple text or a regular expression
        public PrintData addFilterName(String filterName) {
            this.filterName = filterName;
            return this;
        }

        /**
         * Keeps the caller's array rather than copying it, so later changes to that array change
         * the message.
         */
        public PrintData addData(byte[] data) {
            this.message = data;
            return this;
        }

        /**
         * Copies a slice, e.g. data of 10 bytes with offset 2 and length 4 gives bytes 2 to 5. An
         * offset or length out of range throws.
         */
        public PrintData addData(byte[] data, int offset, int length) {
            this.message = new byte[length];
            System.arraycopy(data, offset, this.message, 0, length);
            return this;
        }

        public boolean isAllowDefault() {
            return allowDefault;
        }

        public byte[] getMessage() {
            return message;
        }

        public boolean hasFilters() {
            return !((path == null || path.length() == 0) && vendorId == null && productId == null && (filterName == null || filterName.length() == 0));
        }

        public String getFiltersString() {
            String s = "";
            if (hasFilters()) {
                s += path != null ? "[path:"+path+"]" : "";
                s += vendorId != null ? "[vendorId:"+vendorId+"]" : "";
                s += productId != null ? "[productId:"+productId+"]" : "";
                s += filterName != null ? "[filterName:"+filterName+"]" : "";
            }
            return s;
        }

        /**
         * Checks whether the given print service is accepted by the filter name (simple text or a
         * regular expression). A print service without filter name is accepted when it has a name.
         */
        public boolean printAccepted(Object p) {
            // A null service is rejected. The class is looked up by reflection, and any lookup or
            // invoke failure returns false.
            if (p == null) return false;
            try {
                Class<?> printServiceClass = Class.forName("javax.print.PrintService");
                String printName = "[NO_NAME_FOUND]";

                if (printServiceClass.isInstance(p)) {
                    printName = (String) printServiceClass.getDeclaredMethod("getName").invoke(p);
                    if (printName == null || printName.length() == 0) return false;
                    // Any printers allowed by default
                    if (filterName == null || filterName.length() == 0) return true;
                }
                // Pattern.matches requires the whole name to match: "HP.*" accepts "HP LaserJet",
                // but "HP" alone does not.
                return Pattern.matches(filterName, printName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Lazily created singleton. The constructor is protected so subclasses can supply the
     * instance.
     */
    protected static PrintManager instance;
    public static PrintManager getInstance() {
        if (instance == null) instance = new PrintManager();
        return instance;
    }

    protected PrintManager () {
    }

    /**
     * Method to send data to connected USB printer using {@link PrintManager.PrintData} and invoking
     * implementation inside {@link USBController}.
     *
     * @param context where we need the device.
     * @param data with the information.
     * @return String containing detailed information about any write try.
     */
    public String WRITE(Context context, PrintManager.PrintData data) {
        return USBController.WRITE(
                context, (new USBDeviceFilter()).setPath(data.path).setVendorId(data.vendorId).setProductId(data.productId).setDeviceName(data.filterName),
                data.message
        );
    }
    public String getPrinterList() {
        return "";
    }
}
