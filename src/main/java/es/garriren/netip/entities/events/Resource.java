/*
 * Describes one media item in a zone: its type, file or URL, display timeout, free-form properties
 * and extras, and an optional time window. Local files are looked up through FileUtils under a
 * media folder. Names that begin with a scheme and "://" are used unchanged. isActiveInTime
 * formats the current time and weekday into the strings EventBase compares. A resource with no
 * window is always active.
 */
package es.garriren.netip.entities.events;

import es.garriren.netip.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class Resource {

    public final static String TYPE_AUDIO = "audio";
    public final static String TYPE_HTML = "html";
    public final static String TYPE_IMAGE = "image";
    public final static String TYPE_TICKER = "ticker";
    public final static String TYPE_VIDEO = "video";
    public final static String TYPE_VIDEO_INPUT = "video_input";

    private long id;
    private String name;
    private String type = "";
    private String filename = "";
    private long timeout = 0;
    private Long timeoutMillis = null;
    private Map<String, String> properties;
    private Map<String, String>[] extras;
    private EventBase time;
    private transient boolean modeLoop = false;

    public long getId() { return this.id; }
    public String getName() { return this.name; }
    public String getFilename() { return this.filename; }
    public boolean isURL() { return Pattern.compile("^[a-zA-Z]+://").matcher(this.filename).find(); }
    public String getPath() { return isURL() ? filename : new FileUtils().getFile("media" + File.separator + this.filename, true).getAbsolutePath(); }
    /**
     * video_input needs no file, so it always counts as present.
     */
    public boolean existsPath() { return isURL() || type.equalsIgnoreCase(TYPE_VIDEO_INPUT) || new FileUtils().getFile("media" + File.separator + this.filename) != null; }
    public String getType() { return this.type; }

    /**
     * The millisecond value wins whenever it is set, even when it is 0. Otherwise a timeout of 10
     * gives 10000.
     */
    public long getTimeout() {
        return timeoutMillis != null ? timeoutMillis : timeout * 1000;
    }

    /**
     * modeLoop is transient and false by default. In this class, only this method sets it.
     */
    public void setModeLoop() { this.modeLoop = true; }
    public boolean isModeLoop() { return this.modeLoop; }

    public String getProperty(String key, String defaultValue) {
        if (this.properties != null && this.properties.containsKey(key)) { return this.properties.get(key); }
        else return defaultValue;
    }

    public int getExtrasLength() { return this.extras == null ? 0 : this.extras.length; }

    /**
     * A null or empty array, an index out of range or a missing key all give defaultValue.
     */
    public String getExtraProperty(int index, String key, String defaultValue) {
        if (this.extras == null || this.extras.length == 0 || index < 0 || index >= this.extras.length) return defaultValue;
        if (this.extras[index] != null && this.extras[index].containsKey(key)) { return this.extras[index].get(key); }
        else return defaultValue;
    }

    public EventBase getTime() { return time; }

    public boolean isActiveInTime() {

        if (time == null) return true;
        // This pattern puts the hour at index 11, where EventBase reads it.
        String dateNow = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives "0" to "6" to
        // test against week_days.
        String strDayNow = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);

        return time.isActiveInTime(dateNow, strDayNow);
    }

    @Override
    public String toString() {
        String detailProps;
        if (this.properties != null && this.properties.size() > 0) {
            StringBuilder sProps = new StringBuilder();
            for(Map.Entry<String, String> prop : this.properties.entrySet()) sProps.append(String.format(Locale.getDefault(), ",%s:%s", prop.getKey(), prop.getValue()));
            // substring(1) drops the comma written before the first entry.
            detailProps = "{" + sProps.substring(1) + "}";
        }
        else detailProps = "NO_PROPERTIES";

        String detailExtras;
        if (this.extras != null && this.extras.length > 0) {
            StringBuilder sProps = new StringBuilder();
            for (Map<String, String> ve : this.extras) {
                sProps.append(",{");

                StringBuilder sPropExtra = new StringBuilder();
                for (Map.Entry<String, String> prop : ve.entrySet()) sPropExtra.append(String.format(Locale.getDefault(), ",%s:%s", prop.getKey(), prop.getValue()));
                sProps.append(sPropExtra.substring(1));

                sProps.append("}");
            }
            // Each extra adds a leading ",{"; substring(1) removes the comma before the first one.
            detailExtras = "[" + sProps.substring(1) + "]";
        }
        else detailExtras = "NO_EXTRAS";

        return String.format(Locale.getDefault(),
                "{%s.[id:%d,name:%s,type:%s,file:%s,duration:%s,props:%s,extras:%s,time:%s]}",
                getClass().getSimpleName(),
                id,
                name,
                type,
                filename,
                timeoutMillis != null && timeoutMillis > 0 ? timeoutMillis + "ms" : timeout + "s",
                detailProps,
                detailExtras,
                time
        );
    }
}
