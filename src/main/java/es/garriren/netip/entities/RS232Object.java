/*
 * Describes one serial-port exchange over a USB device. The driver name, line parameters, device
 * filter and timing config select and set up the port, a Base64 message carries the bytes to send,
 * and the response fields hold what came back. checkParams fills every missing part with defaults
 * and should run before the int getters of RS232ObjectParams, which unbox fields that start as
 * null. equals compares two objects by device identity and line parameters only, ignoring driver,
 * config and payloads.
 */
package es.garriren.netip.entities;

import android.util.Base64;

import com.google.gson.Gson;

import es.garriren.netip.utils.Logger;

public class RS232Object {

    /** Driver name for Nexmosphere devices. **/
    public static final String SERIAL_PORT_DRIVER_NEXMOSPHERE = "nexmosphere";

    /** Serial port driver name. **/
    public String driver;
    /** Specify USB parameter specifications. **/
    public RS232ObjectParams params;
    /** Specify USB device parameter specifications. **/
    public USBDeviceFilter device;
    /** Specify USB configuration parameter specifications. **/
    public RS232ObjectConfig config;
    /** Specify serial port message. **/
    private String message;
    /** Specify serial port response. **/
    private String response;
    /** Specify serial port response list. **/
    private String[] responseList;
    /** Number of responses expected. **/
    private int numResponseExpected = -1;

    @Override
    public String toString() {
        try {
            // Gson serialisation of the nested parts is wrapped so that a failure still yields a
            // string with at least the driver name.
            return this.getClass().getSimpleName() +
                    ".{driver:" + this.driver +
                    ",params:" + (this.params == null ? "NULL" : new Gson().toJson(this.params)) +
                    ",device:" + (this.device == null ? "NULL" : new Gson().toJson(this.device)) +
                    ",config:" + (this.config == null ? "NULL" : new Gson().toJson(this.config)) +
                    "}";
        } catch (Exception e) {
            Logger.e(this, "toString", "Parsing data", e);
            return this.getClass().getSimpleName() + ".{driver:" + this.driver + "}";
        }
    }

    /**
     * A device field that is null on either side is skipped, so a filter giving only a vendor id
     * matches any device with that vendor. The four line parameters are stricter and must be both
     * null or equal. Both objects need non-null device and params, which checkParams guarantees.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RS232Object)) return false;

        RS232Object _obj = (RS232Object)obj;

        if (this.device.getPath() != null && _obj.device.getPath() != null && !this.device.getPath().equals(_obj.device.getPath())) return false;
        if (this.device.getVendorId() != null && _obj.device.getVendorId() != null && !this.device.getVendorId().equals(_obj.device.getVendorId())) return false;
        if (this.device.getProductId() != null && _obj.device.getProductId() != null && !this.device.getProductId().equals(_obj.device.getProductId())) return false;
        if (this.device.getDeviceName() != null && _obj.device.getDeviceName() != null && !this.device.getDeviceName().equals(_obj.device.getDeviceName())) return false;
        if (this.device.getSerialNumber() != null && _obj.device.getSerialNumber() != null && !this.device.getSerialNumber().equals(_obj.device.getSerialNumber())) return false;

        if (!(this.params.baudRate == null && _obj.params.baudRate == null || this.params.baudRate != null && this.params.baudRate.equals(_obj.params.baudRate))) return false;
        if (!(this.params.dataBits == null && _obj.params.dataBits == null || this.params.dataBits != null && this.params.dataBits.equals(_obj.params.dataBits))) return false;
        if (!(this.params.parity == null && _obj.params.parity == null || this.params.parity != null && this.params.parity.equals(_obj.params.parity))) return false;
        if (!(this.params.stopBits == null && _obj.params.stopBits == null || this.params.stopBits != null && this.params.stopBits.equals(_obj.params.stopBits))) return false;

        return true;
    }

    /**
     * Order matters here. The Nexmosphere block runs first, and the generic defaults below only
     * fill what is still null. Driver "NEXMOSPHERE" (case ignored) with nothing set gives 115200
     * baud, 8 data bits, stop bits "1" and parity "none". Any other driver gives 9600, 8, "1" and
     * "even". Values already set are kept in both cases.
     */
    public void checkParams() {
        if (this.params == null) this.params = new RS232ObjectParams();
        if (this.device == null) this.device = new USBDeviceFilter();
        if (this.config == null) this.config = new RS232ObjectConfig();
        if (this.driver == null) this.driver = "";

        if (this.driver.equalsIgnoreCase(RS232Object.SERIAL_PORT_DRIVER_NEXMOSPHERE)) {
            if (this.params.baudRate == null) this.params.baudRate = 115200;
            if (this.params.dataBits == null) this.params.dataBits = 8;
            if (this.params.stopBits == null) this.params.stopBits = "1";
            if (this.params.parity == null) this.params.parity = "none";
        }

        if (this.params.baudRate == null) this.params.baudRate = 9600;
        if (this.params.dataBits == null) this.params.dataBits = 8;
        if (this.params.stopBits == null) this.params.stopBits = "1";
        if (this.params.parity == null) this.params.parity = "even";
    }

    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * Stores the bytes as Base64 without line breaks, the same encoding getMessage decodes. If
     * encoding fails, the previous response is kept.
     */
    public void setResponse(byte[] response) {
        try {
            this.response = Base64.encodeToString(response, 0, response.length, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.e(this, "toBase64", "Error while encode byte data to string.", e);
        }
    }

    public void setResponseList(String[] response) {
        this.responseList = response;
    }

    /**
     * Decodes the Base64 message. A null or malformed message is logged and yields null instead of
     * an exception.
     */
    public byte[] getMessage() {
        try {
            return Base64.decode(this.message, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.e(this, "fromBase64", "Error while writing in file memory '{this.name}' data from base64 data.", e);
            return null;
        }
    }

    public String getDriver() {
        return this.driver;
    }

    public RS232ObjectParams getParams() {
        return this.params;
    }

    public RS232ObjectConfig getConfig() {
        return this.config;
    }

    public USBDeviceFilter getDevice() {
        return this.device;
    }

    public int getNumResponseExpected() {
        return this.numResponseExpected;
    }

    public String getResponse() {
        return this.response;
    }

    public String[] getResponseList() {
        return this.responseList;
    }

    /**
     * Timing and buffer options for the port. The write timeout defaults to 1000 and the read
     * timeout to 10000, and both flushes default to true.
     */
    public static class RS232ObjectConfig {
        private int time_out_write = 1000;
        private int time_out_read = 10000;
        private boolean flushRX = true;
        private boolean flushTX = true;
        private Boolean purge_write_buffers = null;
        private Boolean purge_read_buffers = null;

        protected RS232ObjectConfig() {}

        public int getTimeOutWrite() {
            return this.time_out_write;
        }

        public int getTimeOutRead() {
            return this.time_out_read;
        }

        public boolean flushRX() {
            return this.flushRX;
        }

        public boolean flushTX() {
            return this.flushTX;
        }

        /**
         * An unset purge flag reads as false, so this Boolean getter never returns null. The same
         * holds for getPurgeReadBuffers.
         */
        public Boolean getPurgeWriteBuffers() {
            return this.purge_write_buffers != null && this.purge_write_buffers;
        }

        public Boolean getPurgeReadBuffers() {
            return this.purge_read_buffers != null && this.purge_read_buffers;
        }
    }

    public static class RS232ObjectParams {
        private Integer baudRate = null;
        private Integer dataBits = null;
        private String parity = null;
        private String stopBits = null;

        protected RS232ObjectParams() { }

        /**
         * Unboxes the stored value, so it throws NullPointerException while baudRate is still
         * null. checkParams fills it first, and getDataBits below works the same way.
         */
        public int getBaudRate() {
            return this.baudRate;
        }

        public int getDataBits() {
            return this.dataBits;
        }

        /**
         * Maps the parity text to a numeric code: "odd" 1, "even" 2, "mark" 3, "space" 4, and
         * "none" or any other text 0. Matching is case-sensitive, so "Even" gives 0. Null stays
         * null.
         */
        public Integer getParity() {
            if (this.parity == null) return null;

            switch (this.parity) {
                case "odd":
                    return 1;
                case "even":
                    return 2;
                case "mark":
                    return 3;
                case "space":
                    return 4;
                case "none":
                default:
                    return 0;
            }
        }

        /**
         * "2" gives 2 and "1.5" gives 3, so the result is a code and not the stop-bit count
         * itself. "1" and any unrecognised text give 1, and null stays null.
         */
        public Integer getStopBits() {
            if (this.stopBits == null) return null;

            switch (this.stopBits) {
                case "2":
                    return 2;
                case "1.5":
                    return 3;
                case "1":
                default:
                    return 1;
            }
        }
    }
}
