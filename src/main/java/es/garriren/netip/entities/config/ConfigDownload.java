/*
 * Download limits whose getters apply fixed defaults only for null; a configured 0 or negative
 * value is returned unchanged.
 */
package es.garriren.netip.entities.config;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigDownload {
	private Long min_space_on_device_in_bytes = null;
	
	private Long min_download_speed_limit_bytes_per_second = null;
	private Integer min_download_speed_limit_num_times = null;
	private Integer min_download_speed_limit_check_seconds = null;
	
	public long getMinSpaceOnDeviceInBytes() {
		// The default is 1048576 bytes (1024 * 1024).
		return min_space_on_device_in_bytes == null ? (1024 * 1024) : min_space_on_device_in_bytes;
	}
	
	public long getMinDownloadSpeedLimitBytesPerSecond() {
		// The default is 102400 bytes per second.
		return min_download_speed_limit_bytes_per_second == null ? (1024 * 100) : min_download_speed_limit_bytes_per_second;
	}
	
	public int getMinDownloadSpeedLimitNumTimes() {
		return min_download_speed_limit_num_times == null ? 3 : min_download_speed_limit_num_times;
	}
	
	public int getMinDownloadSpeedLimitCheckSeconds() {
		return min_download_speed_limit_check_seconds == null ? 30 : min_download_speed_limit_check_seconds;
	}
}
