/*
 * Read-only view of the core player configuration. Nullable fields hold whatever values were
 * loaded, and most getters swap an absent value, and for most numeric ones also a zero, for a
 * fixed default, so callers get a usable number or string. Time defaults are written as 1000 times
 * a number of seconds. A few defaults depend on flags in Constants, and getModulesExtraMap parses
 * the raw extra-module strings into a nested map.
 */
package es.garriren.netip.entities.config;

import es.garriren.netip.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigCore {
	private Boolean allow_sleep_manager;
	private Integer broadcast_port;
	private Long current_sync_time_interval;
	private ConfigCustomer customer;
	private String date_time_zone;
	private String locale;
	private String[] modules_extra;
	private String name;
	
	private String range_reset_without_connection;
	private Long time_without_connection_before_reset;
	private Long time_without_connection_checker;
	private Long time_without_connection_restart_interfaces;
	private Long time_preventive_alarm;
	private Long time_preventive_alarm_when_launch_app_controlled;
	private Long time_initial_wait_bug_fix;
	private Long time_secondary_connectivity_check;
	
	private boolean show_image_no_events = true, show_image_pending = false, show_image_error_download = true,
		show_image_error_download_theme = false;
	
	public String getPlayer_name() {
		return name;
	}
	
	public int getBroadcastPort() {
		return broadcast_port == null ? 0 : broadcast_port;
	}
	
	public long getTimeCurrentSync() {
		// Unlike the other time getters, negative values also fall back here, so null, 0 or -5 all
		// yield 60000.
		return current_sync_time_interval == null || current_sync_time_interval <= 0 ? 1000 * 60 : current_sync_time_interval;
	}
	
	public long getTimeWithoutConnectionBeforeReset() {
		// Only null or exactly 0 falls back to 3600000 (1000 * 60 * 60); a negative value is
		// returned as is.
		return time_without_connection_before_reset == null || time_without_connection_before_reset == 0 ? 1000 * 60 * 60 : time_without_connection_before_reset;
	}
	
	public String getRangeResetWithoutConnection() {
		// The default window uses the same "start end" format as ConfigLogs.upload_range, and the
		// string is not validated here.
		return range_reset_without_connection == null ? "02:00 03:00" : range_reset_without_connection;
	}
	
	public long getTimeWithoutConnectionChecker() {
		return time_without_connection_checker == null || time_without_connection_checker == 0 ? 1000 * 60 * 5 : time_without_connection_checker;
	}
	
	public long getTimeWithoutConnectionRestartInterfaces() {
		// The default is 599000, which is ten minutes minus one second.
		return time_without_connection_restart_interfaces == null || time_without_connection_restart_interfaces == 0 ? (1000 * 60 * 10) - 1000 : time_without_connection_restart_interfaces;
	}
	
	public long getTimeSecondaryConnectivityCheck() {
		// The default is 30000, applied for null or 0.
		return time_secondary_connectivity_check == null || time_secondary_connectivity_check == 0 ? 1000 * 30 : time_secondary_connectivity_check;
	}
	
	public String getTimeZone() {
		// Falls back to the ID of the JVM's default TimeZone; a configured ID is returned without
		// checking that it is a real zone.
		return date_time_zone == null ? TimeZone.getDefault().getID() : date_time_zone;
	}
	
	public String getLocale() {
		// An unset locale becomes the empty string rather than null.
		return locale == null ? "" : locale;
	}
	
	public boolean showImageNoEvents() {
		return show_image_no_events;
	}
	
	public boolean showImagePending() {
		return show_image_pending;
	}
	
	public boolean showImageErrorDownload() {
		return show_image_error_download;
	}
	
	public boolean showImageErrorDownloadTheme() {
		return show_image_error_download_theme;
	}
	
	public String[] getModulesExtra() {
		// Returns the stored array itself when one is present, so changes to it show up in later
		// calls; otherwise returns a fresh empty array.
		return modules_extra == null ? new String[0] : modules_extra;
	}
	
	// Builds a new map from module name to its properties on every call. Each entry is split at
	// its first ':' into a name and a property list. The list is split on ';', and each piece is
	// split at its first '=', so pieces without '=' are dropped and values may contain '='. For
	// example, "cam:res=720;fps" gives {"cam": {"res": "720"}}, and "gps" gives {"gps": {}}. When
	// a module name repeats, the last entry wins.
	public Map<String, Map<String, String>> getModulesExtraMap() {
		final Map<String, Map<String, String>> r = new HashMap<>();
		
		String module;
		String name;
		String line;
		Map<String, String> map;
		
		if (modules_extra != null && modules_extra.length > 0) {
			final int nn = modules_extra.length;
			
			for (int n = 0; n < nn; n++) {
				module = modules_extra[n];
				
				// Format: "module:key1=value1;key2=value2"
				if (module.contains(":")) {
					name = module.substring(0, module.indexOf(":"));
					line = module.substring(module.indexOf(":") + 1);
					map = new HashMap<>();
					
					for (String prop : line.split(";")) {
						if (prop.contains("=")) {
							map.put(prop.substring(0, prop.indexOf("=")), prop.substring(prop.indexOf("=") + 1));
						}
					}
					
					r.put(name, map);
				} else {
					r.put(module, new HashMap<String, String>());
				}
			}
		}
		
		return r;
	}
	
	public long getTimePreventiveAlarm() {
		// Null picks 0 when Constants.IS_TV is set and 30000 otherwise; unlike most getters here,
		// an explicit 0 is kept.
		return time_preventive_alarm == null ? (Constants.IS_TV ? 0 : 30000) : time_preventive_alarm;
	}
	
	public long getTimePreventiveAlarmWhenLaunchAppControlled() {
		// Null picks 0 on TV and 600000 otherwise; an explicit 0 is kept.
		return time_preventive_alarm_when_launch_app_controlled == null ? (Constants.IS_TV ? 0 : 600000) : time_preventive_alarm_when_launch_app_controlled;
	}
	
	public long getTimeInitialWaitBugFix() {
		// The default is 30000 or 90000, depending on a device flag in Constants, and applies when
		// the value is null or 0.
		final long default_time = (Constants.IS_IIYAMA_DEVICE ? 30000 : 90000);
		return time_initial_wait_bug_fix == null || time_initial_wait_bug_fix == 0 ? default_time : time_initial_wait_bug_fix;
	}
	
	public ConfigCustomer getCustomer() {
		// When no customer is configured, each call returns a new empty ConfigCustomer whose
		// getters give 0 and "", so changes made to that object are lost.
		return customer == null ? new ConfigCustomer() : customer;
	}
	
	public boolean allowSleepManager() {
		// Null counts as false.
		return allow_sleep_manager == null ? false : allow_sleep_manager;
	}
}
