/*
 * Embedded HTTP server settings: a port (0 when unset), feature switches, and an optional regex
 * filter on client IPs.
 */
package es.garriren.netip.entities.config;

import java.util.regex.Pattern;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigServerHTTP {
	private Integer server_port;
	
	private boolean enable_media = true;
	private boolean enable_sdk = true;
	private boolean enable_actions = true;
	private boolean enable_applet = true;
	
	private boolean default_allow = true;
	private String filter_IP = null;
	
	public int getServerPort() {
		return server_port == null ? 0 : server_port;
	}
	
	public boolean isEnableMedia() {
		return enable_media;
	}
	
	public boolean isEnableSdk() {
		return enable_sdk;
	}
	
	public boolean isEnableActions() {
		return enable_actions;
	}
	
	public boolean isEnableApplet() {
		return enable_applet;
	}
	
	public boolean isIPAllowed(String IP) {
		if (filter_IP == null || filter_IP.length() == 0) {
			return default_allow;
		} else {
			return Pattern.compile(filter_IP).matcher(IP).matches();
		}
	}
}
