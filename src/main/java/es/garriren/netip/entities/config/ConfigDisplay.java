/*
 * Display driver name plus a free-form map of extra string settings.
 */
package es.garriren.netip.entities.config;

import java.util.Map;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigDisplay {
	private String driver;
	private Map<String, String> extras;
	
	public String getDriver() {
		return driver;
	}
	
	// Returns defaultValue when there is no map or no such key; a key mapped to null yields null.
	public String getExtra(String name, String defaultValue) {
		return extras != null && extras.containsKey(name) ? extras.get(name) : defaultValue;
	}
}
