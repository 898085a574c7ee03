/*
 * Customer identity in which id and name take precedence over customerId and customerName; with
 * neither set, getId gives 0 and getName gives "".
 */
package es.garriren.netip.entities.config;

public class ConfigCustomer {
	private Long id;
	private Long customerId;
	private String name;
	private String customerName;
	
	public long getId() {
		return id == null ? (customerId == null ? 0 : customerId) : id;
	}
	
	public String getName() {
		return name == null ? (customerName == null ? "" : customerName) : name;
	}
}
