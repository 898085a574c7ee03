/*
 * Serial port service switch and device list; getListDevices returns an empty array rather than
 * null when no devices are set.
 */
package es.garriren.netip.entities.config;

import es.garriren.netip.entities.RS232Object;

public class ConfigSerialPortService {
	private boolean enabled = false;
	private RS232Object[] devices = null;
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public RS232Object[] getListDevices() {
		return devices == null ? new RS232Object[0] : devices;
	}
}
