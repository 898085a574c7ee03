/*
 * Reuses its parent driver, overriding only the USB parameters, an empty array, and the RJ-45
 * port, 0.
 */
package es.garriren.netip.controllers.display_drivers;

public class IIYAMA_LH_UHS extends IIYAMA_TF_MSC {

    @Override
    protected int[] getUSBParams() {
        return new int[]{};
    }

    @Override
    protected int getRJ45port() {
        return 0;
    }
}
