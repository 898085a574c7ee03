/*
 * Holds optional criteria for picking a USB device: id, path, vendor and product ids, name and
 * serial number, each with a chainable setter. Vendor and product ids are kept as hexadecimal text
 * and converted to Integer when read.
 */
package es.garriren.netip.entities;

public class USBDeviceFilter {
    private Integer deviceId;
    private String path;
    private String vendorId;
    private String productId;
    private String deviceName;
    private String serialNumber;

    public Integer getDeviceId() {
        return this.deviceId;
    }

    public String getPath() {
        return this.path;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public USBDeviceFilter setDeviceId(int deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public USBDeviceFilter setPath(String path) {
        this.path = path;
        return this;
    }

    public USBDeviceFilter setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public USBDeviceFilter setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public Integer getVendorId() {
        // Returns null unless the text is made only of hex digits. For example, "0x1a86" gives
        // null while "1a86" gives 6790. getProductId parses the same way.
        return this.vendorId == null || !this.vendorId.matches("^[\\da-fA-F]+$") ? null : Integer.parseInt(this.vendorId, 16);
    }

    public Integer getProductId() {
        return this.productId == null || !this.productId.matches("^[\\da-fA-F]+$") ? null : Integer.parseInt(this.productId, 16);
    }

    public USBDeviceFilter setVendorId(Integer vendorId) {
        // Stores lowercase hex with no prefix, so 6790 becomes "1a86", which getVendorId parses
        // back to 6790. setProductId converts the same way.
        this.vendorId = vendorId == null ? null : Integer.toString(vendorId, 16);
        return this;
    }

    public USBDeviceFilter setProductId(Integer productId) {
        this.productId = productId == null ? null : Integer.toString(productId, 16);
        return this;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ".{" +
                "deviceId:" + this.deviceId +
                ", path:" + this.path +
                ", vendorId:" + this.vendorId +
                ", productId: " + this.productId +
                ", deviceName:" + this.deviceName +
                ", serialNumber: " + this.serialNumber +
                "}";
    }
}
