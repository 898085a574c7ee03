/*
 * Report batching settings, plus an allow list of category/action pairs that gates which reports
 * are available, and an equals that treats that list as unordered.
 */
package es.garriren.netip.entities.config;

import java.util.Objects;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigReports {
	private int size_list = 200;
	private int trigger_num = 50;
	private long trigger_time = 1000 * 60 * 10;
	private boolean enabled = true;
	private PairWL[] allow_list = null;
	private boolean allow_save_when_no_connection = false;
	
	public int getSizeList() {
		return size_list;
	}
	
	public int getTriggerNum() {
		return trigger_num;
	}
	
	public long getTriggerTime() {
		return trigger_time;
	}
	
	public boolean isAllowSaveWhenNoConnection() {
		return allow_save_when_no_connection;
	}
	
	public boolean isReportsEnabled() {
		return enabled;
	}
	
	public boolean isReportAvailable(String category, String action) {
		// With no allow list, everything is allowed; an empty list allows nothing.
		if (allow_list== null) {
			return true;
		} else {
			for (PairWL i : allow_list) {
				// Each side of an entry matches when it is null, empty, "*" or equal; for example,
				// {category "video", action "*"} allows ("video", "play") but not ("audio",
				// "play").
				if ((i.category == null || i.category.equals(category) || i.category.equals("*") || i.category.length() == 0) && (i.action == null || i.action.equals(action) || i.action.equals("*") || i.action.length() == 0)) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof ConfigReports)) {
			return false;
		}
		
		final ConfigReports out = (ConfigReports) o;
		// When both lists are present, their lengths must match and each entry of o must appear
		// here with an equal category and action, in any order; otherwise both lists must be null.
		if (out.allow_list != null && allow_list != null) {
			if (out.allow_list.length == allow_list.length) {
				boolean found;
				
				for (PairWL i : out.allow_list) {
					found = false;
					for (PairWL j : allow_list) {
						if (Objects.equals(j.category, i.category) && Objects.equals(j.action, i.action)) {
							found = true;
							break;
						}
					}
					
					if (!found) {
						return false;
					}
				}
			} else {
				return false;
			}
		} else if (out.allow_list != allow_list) {
			return false;
		}
		
		// allow_save_when_no_connection is not part of the comparison.
		return out.enabled == enabled && out.size_list == size_list && out.trigger_num == trigger_num && out.trigger_time == trigger_time;
	}
	
	private static class PairWL {
		String category;
		String action;
	}
}
