/*
 * Scanner device settings: an absent name gives "", and an absent vendor or product ID gives -1.
 */
package es.garriren.netip.entities.config;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigScanner {
	private boolean enabled = false;
	
	private String name;
	private Long vendorId;
	private Long productId;
	
	// The only way to change enabled, and it can only turn it on.
	public void setEnabled() {
		this.enabled = true;
	}
	
	public String getName() {
		return name == null ? "" : name;
	}
	
	public long getProductId() {
		return productId == null ? -1 : productId;
	}
	
	public long getVendorId() {
		return vendorId == null ? -1 : vendorId;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
