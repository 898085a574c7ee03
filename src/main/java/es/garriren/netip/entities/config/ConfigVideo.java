/*
 * Video output placement: x and y offsets, a mode string, and a type that starts as TYPE_EMBEDDED.
 * The static parser turns a mode string into width, height and refresh rate, logging and returning
 * null when it cannot.
 */
package es.garriren.netip.entities.config;

import android.util.Log;

import java.util.regex.Pattern;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigVideo {
	public static final String TYPE_EMBEDDED = "embedded";
	public static final String TYPE_FULL = "full";
	public static final String TYPE_FULL_EMBEDDED = "full_embedded";
	
	private int offset_x = 0;
	private int offset_y = 0;
	private String mode = "";
	private String type = TYPE_EMBEDDED;
	
	public String getMode() {
		return mode;
	}
	
	public String getType() {
		return type;
	}
	
	public int getOffset_x() {
		return offset_x;
	}
	
	public int getOffset_y() {
		return offset_y;
	}
	
	public int[] getModeSize() {
		// Returns null for the default empty mode.
		return GET_SIZE_FROM_VIDEO_MODE(mode);
	}
	
	// Returns {width, height, refresh rate} for modes like "1920x1080" or "1920x1080p-50"
	public static int[] GET_SIZE_FROM_VIDEO_MODE(final String mode0) {
		final String prefix = "GET_SIZE_FROM_VIDEO_MODE(" + mode0 + "): ";
		
		if (mode0 == null || mode0.length() == 0) {
			Log.w("ConfigVideo", prefix + "no configuration mode.");
			return null;
		}
		
		// \d* also accepts empty digits, so "x1080" matches but parseInt fails; the exception is
		// logged, and the method ends in the wrong-format branch and returns null.
		if (Pattern.matches("^\\d*x\\d*$", mode0)) {
			try {
				final int v = mode0.indexOf("x");
				// Plain "WxH" modes get a refresh rate of 60.
				return new int[]{
					Integer.parseInt(mode0.substring(0, v)),
					Integer.parseInt(mode0.substring(v + 1)),
					60
				};
			} catch (Exception e) {
				Log.e("ConfigVideo", prefix + "Error getting mode sizes", e);
			}
		}
		
		if (Pattern.matches("^\\d*x\\d*p-\\d{2,3}$", mode0)) {
			try {
				final int v = mode0.indexOf("x");
				// p + 2 skips "p-", so "1920x1080p-50" gives {1920, 1080, 50}; the rate must have
				// 2 or 3 digits.
				final int p = mode0.indexOf("p");
				return new int[]{
					Integer.parseInt(mode0.substring(0, v)),
					Integer.parseInt(mode0.substring(v + 1, p)),
					Integer.parseInt(mode0.substring(p + 2))
				};
			} catch (Exception e) {
				Log.e("ConfigVideo", prefix + "Error getting mode sizes", e);
			}
		}
		
		Log.w("ConfigVideo", prefix + "Wrong video format.");
		return null;
	}
}
