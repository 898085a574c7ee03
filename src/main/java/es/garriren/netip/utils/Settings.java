package es.garriren.netip.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player's own settings, kept in the file .settings.json (the shape Migrations writes):
 * core, watch and queue_manager. The api key is stored masked with the license.
 */
public class Settings {

    private static final String FILE_NAME = ".settings.json";
    private static volatile Settings instance = null;
    private static final List<SettingsObserver> OBSERVERS = new CopyOnWriteArrayList<>();

    public interface SettingsObserver {
        void updateSettingsValues(Object object);
    }

    private CoreConfig core = new CoreConfig();
    private WatchConfig watch = new WatchConfig();
    @SerializedName("queue_manager")
    private QueueConfig queueManager = new QueueConfig();

    public static Settings getInstance() {
        if (instance == null) {
            synchronized (Settings.class) {
                if (instance == null) instance = read();
            }
        }
        return instance;
    }

    /** Reads the file again and publishes license, player id and api key. */
    public static void reload() {
        synchronized (Settings.class) {
            instance = read();
        }
        instance.applyConstants();
    }

    public static void addObserver(SettingsObserver observer) {
        if (observer != null && !OBSERVERS.contains(observer)) OBSERVERS.add(observer);
    }

    private static void notifyObservers(Object changed) {
        for (SettingsObserver observer : OBSERVERS) observer.updateSettingsValues(changed);
    }

    private static Settings read() {
        Settings settings = null;
        try {
            File file = new FileUtils().getFile(FILE_NAME);
            if (file != null) settings = new Gson().fromJson(new FileUtils().getFileData(file), Settings.class);
        } catch (Exception e) {
            Logger.e(Settings.class, "read", "Error reading " + FILE_NAME, e);
        }
        if (settings == null) settings = new Settings();
        if (settings.core == null) settings.core = new CoreConfig();
        if (settings.watch == null) settings.watch = new WatchConfig();
        if (settings.queueManager == null) settings.queueManager = new QueueConfig();
        settings.core.apiKey = new Utilities().unmask(settings.core.apiKey, settings.core.getLicense());
        return settings;
    }

    private void applyConstants() {
        Constants.LICENSE = core.getLicense();
        Constants.PLAYER_ID = core.playerId == null ? "" : core.playerId;
        Constants.API_KEY = core.apiKey == null ? "" : core.apiKey;
    }

    public boolean isModeDebug() {
        return core.isModeDebug();
    }

    public CoreConfig getCore() {
        return core;
    }

    public WatchConfig getWatch() {
        return watch;
    }

    public QueueConfig getQueueManager() {
        return queueManager;
    }

    public void setCore(CoreConfig core) {
        this.core = core;
        applyConstants();
        notifyObservers(core);
    }

    public void save() {
        try {
            File file = new FileUtils().getFile(FILE_NAME, true);
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
                Logger.w(this, "save", "Can not create " + file.getParent());
            new FileUtils().writeData(file, toString());
        } catch (Exception e) {
            Logger.e(this, "save", "Error writing " + FILE_NAME, e);
        }
    }

    /** Clears the player's pairing; the license stays only when asked to. */
    public void restore(boolean keepLicense) {
        CoreConfig cleared = new CoreConfig(core);
        cleared.playerId = "";
        cleared.apiKey = "";
        if (!keepLicense) cleared.license = "";
        setCore(cleared);
    }

    @Override
    public String toString() {
        Settings copy = new Settings();
        copy.core = new CoreConfig(core);
        copy.core.apiKey = new Utilities().mask(core.apiKey, core.getLicense());
        copy.watch = watch;
        copy.queueManager = queueManager;
        return new Gson().toJson(copy);
    }

    public static class CoreConfig {
        private String license = "";
        private String playerId = "";
        private String apiKey = "";
        private String url = "";
        @SerializedName("ignore_SSL")
        private boolean ignoreSSL = false;
        @SerializedName("media_projection")
        private boolean mediaProjection = false;
        @SerializedName("clone_wars")
        private boolean cloneWars = false;
        @SerializedName("mode_debug")
        private boolean modeDebug = false;
        @SerializedName("system_app")
        private boolean systemApp = false;
        private boolean rooted = false;
        @SerializedName("kiosk_mode")
        private boolean kioskMode = false;

        public CoreConfig() {
        }

        public CoreConfig(CoreConfig other) {
            license = other.license;
            playerId = other.playerId;
            apiKey = other.apiKey;
            url = other.url;
            ignoreSSL = other.ignoreSSL;
            mediaProjection = other.mediaProjection;
            cloneWars = other.cloneWars;
            modeDebug = other.modeDebug;
            systemApp = other.systemApp;
            rooted = other.rooted;
            kioskMode = other.kioskMode;
        }

        public String getUrl() {
            return url == null ? "" : url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isModeDebug() {
            return modeDebug;
        }

        /** Changing the debug mode of the settings in use is told to the observers and saved. */
        public void setModeDebug(boolean modeDebug) {
            this.modeDebug = modeDebug;
            if (instance != null && instance.core == this) {
                notifyObservers(this);
                instance.save();
            }
        }

        public boolean isRooted() {
            return rooted;
        }

        public boolean isCloneWars() {
            return cloneWars;
        }

        public boolean connectivityIgnoreSSL() {
            return ignoreSSL;
        }

        public void setIgnoreSSL(boolean ignoreSSL) {
            this.ignoreSSL = ignoreSSL;
        }

        public boolean isSystemApp() {
            return systemApp;
        }

        public boolean isKioskModeEnabled() {
            return kioskMode;
        }

        public void setKioskMode(boolean kioskMode) {
            this.kioskMode = kioskMode;
        }

        public boolean isMediaProjection() {
            return mediaProjection;
        }

        public void setMediaProjection(boolean mediaProjection) {
            this.mediaProjection = mediaProjection;
        }

        public String getLicense() {
            return license == null ? "" : license;
        }

        public void setLicense(String license) {
            this.license = license;
        }

        public void setPlayerId(String playerId) {
            this.playerId = playerId;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    public static class WatchConfig {
        private String host = "";
        private int port = 0;

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    public static class QueueConfig {
        private boolean useSecure = false;
        private String protocol = "amqp";
        private String user = "";
        private String pass = "";
        private String host = "";
        private int port = 5672;
        @SerializedName("virt")
        private String virtual = "/";

        public boolean getUseSecure() {
            return useSecure;
        }

        public String getProtocol() {
            return protocol == null ? "" : protocol;
        }

        public String getUser() {
            return user == null ? "" : user;
        }

        public String getPass() {
            return pass == null ? "" : pass;
        }

        public String getHost() {
            return host == null ? "" : host;
        }

        public int getPort() {
            return port;
        }

        public String getVirtual() {
            return virtual == null ? "" : virtual;
        }
    }
}
