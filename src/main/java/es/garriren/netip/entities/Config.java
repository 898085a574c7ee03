/*
 * Holds the application configuration as one shared instance, which Gson parses from JSON given as
 * text, as a file path, or read from media/config.json when nothing is passed. reload skips text
 * whose digest matches the current instance. Otherwise it replaces or clears the instance, and
 * then checkConfig applies the core time zone and locale and starts one thread per registered
 * observer. Each getter except getWebApp returns the parsed section or a fresh default object, so
 * callers need no null checks.
 */
package es.garriren.netip.entities;

import com.google.gson.Gson;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.entities.config.ConfigCore;
import es.garriren.netip.entities.config.ConfigCustomer;
import es.garriren.netip.entities.config.ConfigDisplay;
import es.garriren.netip.entities.config.ConfigDownload;
import es.garriren.netip.entities.config.ConfigHtmlTemplate;
import es.garriren.netip.entities.config.ConfigLogs;
import es.garriren.netip.entities.config.ConfigModulesItem;
import es.garriren.netip.entities.config.ConfigPlayer;
import es.garriren.netip.entities.config.ConfigQueueManager;
import es.garriren.netip.entities.config.ConfigReports;
import es.garriren.netip.entities.config.ConfigScanner;
import es.garriren.netip.entities.config.ConfigSerialPortService;
import es.garriren.netip.entities.config.ConfigServerHTTP;
import es.garriren.netip.entities.config.ConfigTalk;
import es.garriren.netip.entities.config.ConfigVideo;
import es.garriren.netip.entities.config.ConfigWebApp;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommandActions;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Config {


    /**
     * Listeners shared by all reload calls; the concurrent queue lets notification iterate while
     * observers are added or removed from other threads.
     */
    private static final ConcurrentLinkedQueue<ConfigInterface> observers = new ConcurrentLinkedQueue<>();

    public interface ConfigInterface {
        void updateConfig(Config config);
    }

    /**
     * Starts as an empty Config with every section null, so getters return defaults before the
     * first reload; a failed load later sets it to null.
     */
    private static Config instance = new Config();


    /**
     * An observer already present, as judged by equals, is not added again, so each is notified
     * once per change.
     */
    public static void addObserver(ConfigInterface o) {
        if (  observers.contains( o) ) {
            Logger.i( Config.class, "addObserver", o +" just exists" );
            return;
        }

        observers.add(o);
        Logger.i( Config.class, "addObserver", o + " added" );
    }

    public static void removeObserver(ConfigInterface o) {

        Logger.i( Config.class, "removeObserver", o + ( observers.remove(o) ? " removed" : " no remove, no exists" ) );

    }

    /**
     * Gson fills each section from the JSON key equal to the field name, for example queue_manager
     * or display_manager; a missing key leaves the field null.
     */
    private ConfigCustomer customer = null;

    private ConfigCore core = null;
    private ConfigCore apk = null;

    private ConfigHtmlTemplate htmlTemplate = null;
    private ConfigPlayer player = null;
    private ConfigQueueManager queue_manager = null;
    private ConfigScanner scanner = null;
    private ConfigWebApp webApp = null;
    private ConfigVideo video = null;
    private ConfigDisplay display_manager = null;
    private ConfigReports reports = null;
    private List<ConfigModulesItem> modules = null;
    private ConfigTalk talk = null;
    private ConfigServerHTTP serverHTTP = null;
    private ConfigDownload download = null;
    private ConfigLogs logs = null;
    private ConfigSerialPortService serialPortService = null;

    /**
     * Digest of the text this instance came from; reload writes it after each parse and compares
     * it on the next call.
     */
    private String hash = "";

    //region SingleTon

    public static Config getInstance() {
        // While instance is null, each call returns a new, unstored Config whose getters all give
        // defaults.
        return instance == null ? new Config() : instance;
    }

    /**
     * Text starting with "{" or "[" is parsed directly; any other string, including JSON with
     * leading whitespace, is read as a file path. Every failure to find, read or parse sets the
     * instance to null and notifies observers, but only if an instance existed before.
     */
    public static void reload( String strData ) {
        Logger.i( Config.class, "reload", "(Re)Loading config data." );

        FileUtils fileUtils = new FileUtils();

        if ( strData == null || strData.length() == 0 ) {
            Logger.d( Config.class, "reload", "Config data no received, check default file." );
            // The default file is used only if it exists and is non-empty; its path then goes
            // through the file-reading branch below.
            File file = fileUtils.getFile( "media" + File.separator + "config.json" );
            if ( file != null && file.exists() && file.length() > 0 ) {
                strData = file.getAbsolutePath();
            }

            if ( strData == null || strData.length() == 0 ) {
                Logger.e( Config.class, "reload", "Config data empty" );
                if ( instance != null ) {
                    instance = null;
                    checkConfig();
                }
                return;
            }
        }

        if ( !strData.startsWith("{") && !strData.startsWith("[") ) {

            try {
                strData = fileUtils.getFileData( new File( strData ) );
            } catch ( Exception e ) {
                Logger.e( Config.class, "reload", "Error reading file", e );
                strData = null;
            }

            if ( strData == null || strData.length() == 0 ) {
                Logger.e( Config.class, "reload", "Can't read config from file: " + strData );
                if ( instance != null ) {
                    instance = null;
                    checkConfig();
                }
                return;
            }

        }

        // The digest is computed with the MD5 method; if it throws, the value stays empty and the
        // comparison below still runs.
        String sha1 = "";

        try {
            sha1 = fileUtils.getCheckSum( Internet.DIGEST_METHODS.DIGEST_METHOD_MD5, strData );

        } catch ( Exception e ) {
            Logger.e( Config.class, "reload", "Error getting instance SHA1", e );
        }

        // A matching digest means the same text as the current instance, so parsing, time zone and
        // locale changes, and notifications are all skipped.
        if ( instance != null && instance.hash.equals( sha1 ) ) {
            Logger.i( Config.class, "reload", "Loaded and new hash equals (" + sha1 + ")" );
            return;
        }

        try {

            instance = new Gson().fromJson( strData, Config.class );
            Logger.i( Config.class, "reload", "Config reloaded." );

        } catch ( Exception e ) {

            Logger.e( Config.class, "reload", "Loading instance >> " + strData, e );
            if ( instance != null ) {
                instance = null;
                checkConfig();
            }
            return;

        }

        // Written after parsing, so any "hash" key in the JSON is overwritten by the computed
        // digest.
        instance.hash = sha1;

        checkConfig();

    }

    /**
     * Runs after every change of instance, including clearing it. Each observer gets its own
     * RunNotify thread, so updateConfig calls run concurrently, in no fixed order, and may receive
     * null.
     */
    private static void checkConfig() {

        Logger.i( Config.class, "checkConfig", "start" );

        if ( instance != null ) {

            // Comes from core, else apk, else a default ConfigCore, so it is not null here.
            ConfigCore config = instance.getCore();

            if ( config.getTimeZone().length() > 0 ) {
                SystemCommandActions systemCommandActions = new SystemCommandActions();
                systemCommandActions.setDateTimeZone( AndroidController.getContext(),0, 0, config.getTimeZone() );
            }
            if ( config.getLocale().length() > 0 ) {
                SystemCommandActions systemCommandActions = new SystemCommandActions();
                systemCommandActions.setLocale( config.getLocale() );
            }

        }

        for ( ConfigInterface o : observers ) {
            new RunNotify( o ).start();
        }

        Logger.i( Config.class, "checkConfig", " finish" );

    }

    private Config() {
        //Do Nothing;
    }

    //endregion

    //region Public Getters
    public ConfigCustomer getCustomer() {
        return customer == null ? new ConfigCustomer() : customer;
    }

    public ConfigCore getCore() {
        // Example: JSON with only an "apk" section returns that section; with both sections, core
        // wins; with neither, a new default ConfigCore.
        return core == null ? ( apk == null ? new ConfigCore() : apk ) : core;
    }

    public ConfigDisplay getDisplayManager() {
        return display_manager == null ? new ConfigDisplay() : display_manager;
    }

    public ConfigHtmlTemplate getHtmlTemplate() {
        return htmlTemplate == null ? new ConfigHtmlTemplate() : htmlTemplate;
    }

    public ConfigPlayer getPlayer()  {
        return player == null ? new ConfigPlayer() : player;
    }

    public ConfigQueueManager getQueueManager() {
        return queue_manager == null ? new ConfigQueueManager() : queue_manager;
    }

    public ConfigReports getReports() {
        return reports == null ? new ConfigReports() : reports;
    }

    public ConfigScanner getScanner() {
        return scanner == null ? new ConfigScanner() : scanner;
    }

    public ConfigVideo getVideo() {
        return video == null ? new ConfigVideo() : video;
    }

    public ConfigWebApp getWebApp() {
        // Unlike the other getters, this returns null when the JSON has no webApp section.
        return webApp;
    }

    public ConfigModulesItem[] getModules() {
        // Copies the list into a new array on each call, or returns an empty array when the list
        // is absent.
        return modules == null ? new ConfigModulesItem[]{} : modules.toArray( new ConfigModulesItem[]{} );
    }

    public ConfigTalk getTalk() {
        return talk == null ? new ConfigTalk() : talk;
    }

    public ConfigServerHTTP getServerHTTP() {
        return serverHTTP == null ? new ConfigServerHTTP() : serverHTTP;
    }

    public ConfigDownload getDownload() {
        return download == null ? new ConfigDownload() : download;
    }

    public ConfigLogs getLogs() {
        return logs == null ? new ConfigLogs() : logs;
    }

    public ConfigSerialPortService getSerialPortService() { return serialPortService == null ? new ConfigSerialPortService() : serialPortService; }
    //endregion

    private static class RunNotify extends Thread {

        private final ConfigInterface oReference;

        private RunNotify( ConfigInterface o ) {
            super("CONFIG_NOTIFY_" + o.toString() );
            oReference = o;
        }

        @Override
        public void run() {
            // Reads the shared instance when the thread runs, not when it was started, so the
            // observer may receive the result of a later reload.
            oReference.updateConfig( instance );
        }

    }

}
