/*
 * Log retention and upload settings with plain defaults, plus helpers that read the upload window
 * from upload_range. That string holds an optional "HH:mm" start followed by an optional
 * space-separated "HH:mm" end. getInitialRange and getDelayForInitialRange schedule the next start
 * of the window, and isInRange tells whether the current local time falls inside it.
 */
package es.garriren.netip.entities.config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigLogs {
	private boolean enabled = true;
	private int max_days_saved = 7;
	
	private int num_retries = 2;
	private long time_between_retries = 60000, time_between_uploads = 5000;
	
	private String upload_range = "02:00 03:00";
	private boolean upload_at_start = false;
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public int getMaxDaysSaved() {
		return max_days_saved;
	}
	
	public int getNumRetries() {
		return num_retries;
	}
	
	public long getTimeBetweenRetries() {
		return time_between_retries;
	}
	
	public long getTimeBetweenUploads() {
		return time_between_uploads;
	}
	
	public boolean allowUploadAtStart() {
		return upload_at_start;
	}
	
	public String getInitialRange() {
		// Returns "00:00" when logging is disabled, when the range is empty or malformed, or when
		// it starts with a space, which means only an end time was given, as in " 03:00".
		if (!enabled || upload_range == null || upload_range.length() == 0 || !upload_range.matches("^([012]\\d:[0-5]\\d)?( [012]\\d:[0-5]\\d)?$") || upload_range.startsWith(" ")) {
			return "00:00";
		} else {
			return upload_range.split(" ")[0];
		}
	}
	
	public long getDelayForInitialRange() {
		final String init = getInitialRange();
		final Calendar sleep = Calendar.getInstance();
		
		// getInitialRange yields a five-character "HH:mm", so offsets 0-2 and 3-5 pick out the
		// hour and the minute.
		sleep.set(Calendar.HOUR_OF_DAY, Integer.parseInt(init.substring(0, 2)));
		sleep.set(Calendar.MINUTE, Integer.parseInt(init.substring(3, 5)));
		sleep.set(Calendar.SECOND, 0);
		sleep.set(Calendar.MILLISECOND, 0);
		
		long out = sleep.getTimeInMillis();
		// A start time that has already passed today moves to tomorrow; for example, at 10:00 with
		// a 02:00 start, the delay is 16 hours, or 57600000 ms.
		if (out < System.currentTimeMillis()) {
			sleep.add(Calendar.DATE, 1);
			out = sleep.getTimeInMillis();
		}
		
		return out - System.currentTimeMillis();
	}
	
	public boolean isInRange() {
		// Unlike getInitialRange, this ignores enabled, and a missing or malformed range counts as
		// in range.
		boolean out = true;
		
		if (upload_range != null && upload_range.length() != 0 && upload_range.matches("^([012]\\d:[0-5]\\d)?( [012]\\d:[0-5]\\d)?$")) {
			final String[] split = upload_range.split(" ");
			final String init, end;
			
			// " 03:00" splits into {"", "03:00"} and "02:00" into a single element, so a missing
			// start becomes 00:00 and a missing end becomes 23:59.
			if (split[0].length() == 0) {
				init = "00:00";
			} else {
				init = split[0];
			}
			
			if (split.length == 1 || split[1].length() == 0) {
				end = "23:59";
			} else {
				end = split[1];
			}
			
			final String now = (new SimpleDateFormat("HH:mm", Locale.getDefault())).format(new Date());
			
			// A range whose start is after its end wraps past midnight
			if (init.compareTo(end) > 0) {
				// Zero-padded "HH:mm" strings sort in time order; for example, "22:00 02:00"
				// includes 23:30 and 01:00 but not 12:00.
				out = now.compareTo(init) >= 0 || now.compareTo(end) <= 0;
			} else {
				out = now.compareTo(init) >= 0 && now.compareTo(end) <= 0;
			}
		}
		
		return out;
	}
}
