/*
 * Player settings whose getters turn missing values into defaults: 30000 for the connection check
 * and 2000 between event loads when null or 0, "false" for the SSL string, and false for the
 * no-events image.
 */
package es.garriren.netip.entities.config;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigPlayer {
	private Long player_html_check_connection;
	private String player_html_ignore_ssl;
	private Boolean show_image_no_events;
	private Long time_between_two_events_load;
	
	public long getPlayerHtmlCheckConnection() {
		return player_html_check_connection == null || player_html_check_connection == 0 ? (1000 * 30) : player_html_check_connection;
	}
	
	public String getPlayerHtmlIgnoreSsl() {
		return player_html_ignore_ssl == null ? "false" : player_html_ignore_ssl;
	}
	
	public boolean showImageNoEvents() {
		return show_image_no_events != null && show_image_no_events;
	}
	
	public long getTimeBetweenTwoEventsLoad() {
		return time_between_two_events_load == null || time_between_two_events_load == 0 ? 2000 : time_between_two_events_load;
	}
}
