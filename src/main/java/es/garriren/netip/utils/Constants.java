package es.garriren.netip.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Values shared by the whole player. The mutable ones are filled at start by NsignApplication
 * (package, version, device flags) and by Settings (license, player id, api key).
 */
public class Constants {

    public static String PACKAGE_NAME = "es.garriren.netip";
    public static long VERSION_CODE = 0;
    public static String VERSION_NAME = "";

    public static boolean IS_IIYAMA_DEVICE = false;
    public static boolean IS_MODE_DEBUG = false;
    public static boolean IS_SYSTEM_APP = false;
    public static boolean IS_ROOTED = false;
    public static boolean IS_SYSTEM_SIGNED = false;
    public static boolean IS_TV = false;
    public static String SU_PATH = null;
    public static int MAX_BITMAP_SIZE = 2048;

    public static String LICENSE = "";
    public static String PLAYER_ID = "";
    public static String API_KEY = "";

    public static final Charset CHARSET = StandardCharsets.UTF_8;
    // Events compare dates as text, so the order of the fields matters.
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static final String DIRECTORY_LOGS = "logs";
    public static final String DIRECTORY_HTML_TEMP = "media" + File.separator + "html_temp";
    public static final String DIRECTORY_CMDLINE = "TEMPORAL" + File.separator + "cmdline_";
    public static final String FILE_CONFIG = "media" + File.separator + "config.json";
    public static final String FILE_SCHEDULE = "media" + File.separator + "events.json";
    public static final String FILE_PENDING = "pending" + File.separator + "pending.json";
    public static final String FILE_THEME = "theme" + File.separator + "theme.zip";
    public static final Bitmap.CompressFormat VIDEO_POSTER_FORMAT = Bitmap.CompressFormat.JPEG;

    public static String TODAY_FORMATTED() {
        return TODAY_FORMATTED(0);
    }

    public static String TODAY_FORMATTED(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    public static String MAKE_URL(String path) {
        String url = Settings.getInstance().getCore().getUrl();
        return url + (url.endsWith("/") ? "" : "/") + path;
    }

    public static File GET_DIRECTORY_CAMERA() {
        return new FileUtils().getFile("camera", true);
    }
}
