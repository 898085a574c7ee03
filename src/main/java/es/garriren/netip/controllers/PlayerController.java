/*
 * Decides which PlayerItem is on screen and which ones wait, for a player whose playlists are
 * started by server actions, barcodes, serial input, UDP and HTTP data. A single shared instance
 * is created lazily by SET_DISPLAY_INTERFACE; the static entry points resolve condition text or
 * playlist names through Events, build a Playlist array, and pass it to the private run, which
 * wraps it in a new PlayerItem and hands it to replaceEvent. replaceEvent keeps four references
 * (itemActual, listEvent, listScreenSaver, listInterrupt) and starts, stops or pauses items as one
 * replaces another, calling the DisplayInterface's executeActionLauncher after each change. Until
 * SET_DISPLAY_INTERFACE has run, RUN returns an error string and most other static calls log and
 * return without effect.
 */
package es.garriren.netip.controllers;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;

import es.garriren.netip.components.PlayerItem;
import es.garriren.netip.components.PlayerPlaylist;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.Events;
import es.garriren.netip.entities.SynchronizeData;
import es.garriren.netip.entities.WatchingNow;
import es.garriren.netip.entities.config.ConfigVideo;
import es.garriren.netip.entities.events.Event;
import es.garriren.netip.entities.events.Playlist;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.plugins.serial_port.SerialPortDevice;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The constructor is private, so the only instance is the one SET_DISPLAY_INTERFACE stores in the
 * static field; all static entry points act on that instance.
 */
@SuppressWarnings("WeakerAccess")
public class PlayerController {

    // extra keys used when run a item
    public enum ITEM_EXTRA_KEYS {
        /**
         * In the calls shown here only CONDITION is ever put into the map, by each RUN_CONDITION
         * path that found a playlist; RUN and run pass the map as it is into the PlayerItem
         * constructor, and it may be null.
         */
        SYNC_DATA, // value SynchronizeData to manage stop from remote in interruptions.
        CONDITION, // value String with last condition that launch interruption.
        TIME_SHARE,
        ADVERTISING_TYPE // value String inform of type of Ad that iniciate the playlist.
    }

    // modes of play items, for decide way to manage.
    public static enum PLAY_MODE {
        /**
         * replaceEvent treats only MODE_EVENTS and MODE_SCREEN_SAVER as lasting modes with their
         * own slots; every other value is handled as an interruption and stored in listInterrupt.
         */
        MODE_EVENTS,                       // modo loop normal de playlists.
        MODE_BARCODE,                      // modo for scanner barcode event
        MODE_SYNC,                         // modo syncronize event
        MODE_QUIVIDI,                      // modo run quividi event
        MODE_CURRENT_SYNC,                 // modo current syncronizze event
        MODE_SERVER_ACTION,                // modo sub-point on incoming interrupt from server action.
        MODE_WEB_SCRIPT,                   // modo sub-point on incoming interrupt from web script.
        MODE_BEACON,                       // scanner for ibeacons.
        MODE_ADVERTISING,                  // play AD.
        MODE_SCREEN_SAVER,                 // pause current play and play screen saver.
        MODE_SERIAL_PORT                   // modo for sub events from serial input event.
    }

    // interface to tie with ITEM
    public interface ItemPlayerInterface {

        void playlistEnd();

        PlayerPlaylist getNextPlaylist();

        PlayerItem getItem();

        Event.TimeShare getTimeShare();

        void addTimeShareExtraToOthers(long ownPlaylistId, long extraMillis);
    }


    /*
     * STARTIC playerController and controllers of repropductor.
     */
    private static PlayerController playerController = null;

    /**
     * Returns null until SET_DISPLAY_INTERFACE has been called at least once.
     */
    public static PlayerController GET_INSTANCE() {
        return playerController;
    }

    /*
     * PlayerController dates
     */

    public static class VideoConfig {
        /**
         * Written only by the constructor and updateVideo; mode stays null when the configuration
         * has no mode size, and type falls back to "embedded" when no type is configured at start.
         */
        String mode = null;
        String type = null;
        int offsetX = 0;
        int offsetY = 0;

        public String getMode() {
            return mode;
        }

        public String getType() {
            return type;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }
    }

    /**
     * Null until SET_DISPLAY_INTERFACE; every use in this class checks for null first, so items
     * can be switched without a view attached.
     */
    private DisplayInterface displayInterface;
    /**
     * Final and changed in place, so callers holding the object from getVideoConfig see the values
     * that updateVideo writes later.
     */
    private final VideoConfig videoConfig = new VideoConfig();
    /**
     * When set through replaceEvent this is the same object as one of the three slot fields below;
     * EXIT_FROM_SCREENSAVER can also set it to listEvent or to null.
     */
    private PlayerItem itemActual; // item (MODE) currently displayed
    /**
     * Each slot holds at most one item; replaceEvent overwrites a slot with the newest item of
     * that kind, whether that item runs now or waits.
     */
    private PlayerItem
            listEvent, // items stops and set in waiting mode for run.
            listScreenSaver, // secondary the same but for screen SAVER.
            listInterrupt; // manage of item (MODE) interrupted.

    /**
     * Set at the start and again at the end of replaceEvent, so after a switch it marks when all
     * start and stop calls had finished.
     */
    private long lastReplaceEvent = 0; // last time execution replace event.

    /**
     * Holds only the most recent object from makeSynchronizeData; synchronizeStop clears it only
     * for that same object.
     */
    private SynchronizeData synchronizeData;

    /*
     * Getters && Setters
     */

    public DisplayInterface getDisplayInterface() {
        return displayInterface;
    }

    public VideoConfig getVideoConfig() {return videoConfig;}

    public PlayerItem getListEvent() {
        return listEvent;
    }

    public PlayerItem getListScreenSaver() {
        return listScreenSaver;
    }

    public PlayerItem getListInterrupt() {
        return listInterrupt;
    }

    public PlayerItem getItemActual() {
        return itemActual;
    }

    public long getLastReplaceEvent() {
        return lastReplaceEvent;
    }

    /**
     * Unlike replaceEvent this neither starts nor stops any item and does not notify the display.
     */
    public void setItemActual(PlayerItem itemActual) {
        this.itemActual = itemActual;
    }

    public void setListInterrupt(PlayerItem listInterrupt) {
        this.listInterrupt = listInterrupt;
    }

    /*
     * METHODS
     */

    private PlayerController() {
        // Every value is read through a chain of null checks, so a missing Config or video section
        // leaves type "embedded", mode null and both offsets 0.
        videoConfig.type = (Config.getInstance() == null || Config.getInstance().getVideo() == null || Config.getInstance().getVideo().getType() == null)?
                "embedded": Config.getInstance().getVideo().getType();
        videoConfig.mode = (Config.getInstance() == null || Config.getInstance().getVideo() == null || Config.getInstance().getVideo().getModeSize() == null)?
                null: Config.getInstance().getVideo().getMode();
        videoConfig.offsetX = 0;
        videoConfig.offsetY = 0;
        // Offsets are copied only when a video section exists, otherwise the zeros set just above
        // remain.
        if (Config.getInstance() != null && Config.getInstance().getVideo() != null) {
            videoConfig.offsetX = Config.getInstance().getVideo().getOffset_x();
            videoConfig.offsetY = Config.getInstance().getVideo().getOffset_y();
        }
        Logger.d(this, "Constructor", "Loaded video configuration [" + videoConfig + "]");
    }

    // method to generate new SynchronizeData to synchronize preview stop.
    public SynchronizeData makeSynchronizeData(String identify) {
        return makeSynchronizeData(null, identify);
    }

    public SynchronizeData makeSynchronizeData(String source, String identify) {
        Logger.d(this, "makeSynchronizeData", "source:" + source + ", identify:" + identify);
        // Replaces any earlier object, so a later synchronizeStop with the earlier one will no
        // longer clear the field.
        synchronizeData = new SynchronizeData(source, identify);
        return synchronizeData;
    }

    public SynchronizeData getSynchronizeData() {
        return synchronizeData;
    }

    // method to notice of playlist end.
    public synchronized void synchronizeStop(SynchronizeData synchronizeData) {
        // Comparison is by reference: a stop reported by an older SynchronizeData leaves a newer
        // one in place. The debug toast is shown in both cases.
        if (synchronizeData == this.synchronizeData) this.synchronizeData = null;
        showToastMessage("PlayList End Called from Synchronize Stop!");
    }

    // show toast message on view
    private void showToastMessage(String message) {
        // Toasts appear only in debug mode and only when a view is attached; otherwise the message
        // is dropped.
        if (Settings.getInstance().isModeDebug() && displayInterface != null)
            displayInterface.showToastMessage(message, Toast.LENGTH_SHORT);
    }

    // to generate text to view at debug.
    public String getTextDebug() {
        // Example result with an event on screen and a screen saver waiting:
        // "\nMODE_EVENTS\nPlaylist: name\n  Screen Saver WAITING.".
        String text="";
        try {
            if (itemActual == null) text = "\nNO ItemActual LOADED";
            else {
                PlayerPlaylist playlist = itemActual.getPlaylistNow();
                text = "\n" + itemActual.getMode() + "\nPlaylist: " + (playlist == null? "NO playlist": playlist.getName());
            }
            // A slot that is the item on screen is not reported as waiting, since the first line
            // already describes it.
            if (listEvent != null && listEvent != itemActual) text += "\n  Event WAITING.";
            if (listScreenSaver != null && listScreenSaver != itemActual) text += "\n  Screen Saver WAITING.";
            if (listInterrupt != null && listInterrupt != itemActual) text += "\n  Interrupt WAITING.";
        }catch (Exception e) {
            Logger.e(this, "getTextDebug", "Error getting information for debug.", e);
            text +="\n\nERROR GETTING DATA (" + e + ")";
        }
        return text;
    }

    // reorder lists.
    private synchronized void replaceEvent(PlayerItem newItem){

        // A null item is ignored and lastReplaceEvent is left untouched.
        if (newItem == null) {
            return;
        }
        lastReplaceEvent = System.currentTimeMillis();

        Logger.i(this, "replaceEvent", "Item running now " + itemActual + " and received " + newItem);
        showToastMessage("Replace Event: begin " + newItem);

        // new is screen saver or event
        if (newItem.getMode() == PLAY_MODE.MODE_EVENTS || newItem.getMode() == PLAY_MODE.MODE_SCREEN_SAVER) {
            // new is more priority (screenSaver when event or any when is interrupted from screenSaver)
            if (itemActual == null || itemActual.getMode() == newItem.getMode() || itemActual.getMode() == PLAY_MODE.MODE_EVENTS) {
                // The new lasting item takes the screen when nothing runs, when an item of its own
                // mode runs, or when an event runs. Example: an event is on screen and a screen
                // saver arrives, so the saver starts and the event is stopped. If a screen saver
                // or an interruption is on screen and an event arrives, the else branch runs
                // instead.
                Logger.i(this, "replaceEvent", "Start >> " + newItem);
                // The new item is started before the old one is stopped, and the launcher is
                // notified after each step.
                newItem.start();
                if (displayInterface != null) displayInterface.executeActionLauncher();

                if (itemActual != null) {
                    Logger.i(this, "replaceEvent", "Stop >> " + itemActual);
                    itemActual.stop();
                }
                itemActual = newItem;
                if (displayInterface != null) displayInterface.executeActionLauncher();
                if (itemActual != null)itemActual.alienZones();
            }
            // running is more priority (should wait, because is event or screen saver and not running before)
            else {
                // stop the previous item waiting in the same list
                PlayerItem waiting = (newItem.getMode() == PLAY_MODE.MODE_EVENTS)?listEvent:listScreenSaver;
                // Only the earlier waiting item of the same kind is stopped; newItem itself is not
                // started here and waits in its slot until something such as EXIT_FROM_SCREENSAVER
                // starts it.
                if (waiting != null) {
                    Logger.i(this, "replaceEvent", "Stop (waiting) previous >> " + waiting);
                    waiting.stop();
                }
            }
            // Runs in both branches, so the slot always points at the newest event or screen saver
            // item, running or waiting.
            if (newItem.getMode() == PLAY_MODE.MODE_EVENTS) listEvent = newItem;
            else listScreenSaver = newItem;

            if (displayInterface != null) displayInterface.executeActionLauncher();
        }
        // newItem is an interruption
        else {
            // An interruption always takes the screen at once. A previous interruption still in
            // listInterrupt is dropped from the slot here and is stopped only if it was the item
            // on screen.
            Logger.i(this, "replaceEvent", "Start >> " + newItem);
            listInterrupt = newItem;
            newItem.start();
            if (displayInterface != null) displayInterface.executeActionLauncher();

            if (itemActual != null) {
                // events and screen saver are paused, others are stopped
                Logger.i(this, "replaceEvent", (itemActual.getMode() != PLAY_MODE.MODE_EVENTS && itemActual.getMode() != PLAY_MODE.MODE_SCREEN_SAVER ? "Stop" : "Pause") + ">> " + itemActual);
                // The boolean is true only for events and screen savers, which stay in their slots
                // paused. Example: an event runs and a barcode playlist arrives, so the event is
                // paused, remains in listEvent, and itemActual becomes the barcode item.
                itemActual.stop(itemActual.getMode() == PLAY_MODE.MODE_EVENTS || itemActual.getMode() == PLAY_MODE.MODE_SCREEN_SAVER);
                if (displayInterface != null) displayInterface.executeActionLauncher();
            }
            itemActual = newItem;
            newItem.alienZones();
        }

        // Written again after the switch so the value reflects the end of all start and stop
        // calls.
        lastReplaceEvent = System.currentTimeMillis();
    }

    // method for associated player controller with view mode (activity), to apply events.
    public static void SET_DISPLAY_INTERFACE(DisplayInterface displayInterface) {
        // The first call creates the instance from the current Config; later calls only swap the
        // interface and keep the slots and video settings.
        if (playerController == null) playerController = new PlayerController();
        // set (or set again) display interface to manage view events.
        playerController.setDisplayInterface(displayInterface);
    }

    // run conditions incoming from server action.
    public static synchronized void RUN_CONDITION(DataConnection connection) {
        // An empty result or one not starting with "ERROR" is sent as the result; anything
        // starting with "ERROR" is sent as an error.
        String result = RUN_CONDITION(connection.getData(), PLAY_MODE.MODE_SERVER_ACTION);
        if (result.length() == 0 || !result.startsWith("ERROR"))
            connection.setResult(result);
        else connection.setError(result);
    }

    /**
     * Looks up the serial data string as a single condition, with no default fallback and without
     * leaving the screen saver.
     */
    public static synchronized void RUN_CONDITION(SerialPortDevice.EventInfo currentEventInfo) {
        final String tag = "RUN_CONDITION[SERIAL]";
        String condition = currentEventInfo.getDataString();
        Events events = Events.getInstance();
        // A missing Events instance is treated the same as a condition with no playlist.
        String playNameList = (events == null)? null: events.getPlaylistFromCondition(condition);
        if (playNameList == null) {
            String eventString = String.valueOf(currentEventInfo);
            Logger.i(PlayerController.class, tag, "Condition '" + condition + "' fom '" + eventString + "' not found, search for html zones");
            if (playerController != null && playerController.itemActual != null) {
                Gson gson = new Gson();
                // The whole EventInfo object, not only its data string, is serialized to JSON with
                // Gson for the item on screen.
                String currentEventInfoAsJson = gson.toJson(currentEventInfo);
                // run data event if the condition does not exist.
                playerController.itemActual.runSerialInput_data(currentEventInfoAsJson);
            }
        }
        else {
            Map<PlayerController.ITEM_EXTRA_KEYS, Object> extras = new HashMap<>();
            extras.put(PlayerController.ITEM_EXTRA_KEYS.CONDITION, condition);
            // Runs the matched playlist as a serial-port interruption, with the condition text
            // stored under CONDITION.
            RUN(new String[] {playNameList}, PLAY_MODE.MODE_SERIAL_PORT, extras);
        }
    }

    // run conditions incoming from condition interrupt (allow multilple conditions list to select play).
    public static synchronized void RUN_CONDITION(String[] conditions, PLAY_MODE mode) {

        // The conditions array must not be null, since Arrays.asList is called on it directly.
        final String tag = "RUN_CONDITION[LIST," + mode + "]";

        // search for play condition.
        List<String> listConditions = Arrays.asList(conditions);
        int listConditionsSize = listConditions.size();
        String condition, playNameList;
        Logger.d(PlayerController.class, tag, "Condition list size " + listConditionsSize + ".");
        if (listConditions.isEmpty()) {
            // An empty array is looked up under this fixed condition name instead of being joined.
            condition = "nsign.condition_empty_list";
            playNameList = (Events.getInstance() == null)? null : Events.getInstance().getPlaylistFromCondition(condition);
            if (playNameList == null) Logger.i(PlayerController.class, tag, "Condition for empty list not found.");
        }
        else {
            // Conditions are joined with "-", so ["a","b"] is first looked up as "a-b".
            condition = TextUtils.join("-", listConditions);
            playNameList = (Events.getInstance() == null)? null : Events.getInstance().getPlaylistFromCondition(condition);
            // if no exists list condition, will try by permutation but first without permutation.
            if (playNameList == null) {
                Logger.i(PlayerController.class, tag, "Condition list initial " + condition + " not found.");
                // get list of permutations of one list.
                List<List<String>> conditions2 = new Utilities().permutation(listConditions);
                for (List<String> permutation : conditions2) {
                    condition = TextUtils.join("-", permutation);
                    playNameList = (Events.getInstance() == null)? null : Events.getInstance().getPlaylistFromCondition(condition);
                    if (playNameList != null) break;
                }
                if (playNameList == null) Logger.i(PlayerController.class, tag, "No one of permutation list not found in conditions.");
            }
        }

        // condition execute.
        if (playNameList == null) {
            Logger.i(PlayerController.class, tag, "Condition not found, search for html zones");
            // if not found condition, run barcode data in html zones.
            if (playerController != null && playerController.itemActual != null && !mode.equals(PLAY_MODE.MODE_SERIAL_PORT)) {
                Gson gson = new Gson();
                String conditionAsJson = gson.toJson(conditions);
                playerController.itemActual.runBarcode(conditionAsJson);
            }
        }
        else {
            Map<PlayerController.ITEM_EXTRA_KEYS, Object> extras = new HashMap<>();
            extras.put(PlayerController.ITEM_EXTRA_KEYS.CONDITION, condition);
            RUN(new String[] {playNameList}, mode, extras);
        }
    }

    // run condition from interrupt type.
    public static synchronized String RUN_CONDITION(String condition, PLAY_MODE mode) {

        // The screen saver is left first, so it ends even if the condition then matches nothing.
        final String tag = "RUN_CONDITION[condition:" + condition + "][" + mode + "]";

        // exit screen saver if is running.
        EXIT_FROM_SCREENSAVER();

        // search for play condition.
        String playNameList = (Events.getInstance() == null)? null: Events.getInstance().getPlaylistFromCondition(condition);
        String oldMessage = "";
        // if no exists condition try search for default_scan_barcode.
        if (playNameList == null) {
            // Example: "1234" has no playlist but "default_scan_barcode" does, so that playlist
            // runs while CONDITION still holds "1234", and the message begins with "Using
            // condition default".
            playNameList = (Events.getInstance() == null)? null: Events.getInstance().getPlaylistFromCondition("default_scan_barcode");
            Logger.i(PlayerController.class, tag, "Condition not found, select by default [" + (playNameList != null) + "]");
            // if condition default barcode not found, execute condition to barcode zones
            if (playNameList == null) {
                Logger.i(PlayerController.class, tag, "Condition by default not found, search for html zones");
                // run barcode data in html zones.
                if (playerController != null && playerController.itemActual != null) {
                    playerController.itemActual.runBarcode(condition);
                }

                // This text does not start with "ERROR", so RUN_CONDITION(DataConnection) reports
                // it as a result.
                return "Not found, search zones.";
            }
            oldMessage = "Using condition default 'default_scan_barcode'. ";
        }

        Map<PlayerController.ITEM_EXTRA_KEYS, Object> extras = new HashMap<>();
        extras.put(PlayerController.ITEM_EXTRA_KEYS.CONDITION, condition);
        // The string returned by RUN is not checked; the message below is built whatever RUN
        // reports.
        RUN(new String[] {playNameList}, mode, extras);

        return oldMessage + "Run playlist '" + playNameList + "'";
    }

    // to run playList from named from server.
    public static synchronized void RUN(DataConnection connection) {
        String data = connection.getData();
        // Null or empty data is rejected before splitting.
        if (data == null || data.length() == 0) {
            connection.setError("NO DATA INFORMED.");
            return;
        }
        // Names are split on commas and not trimmed, so "a, b" looks up " b". Data of "," splits
        // into an empty array, which RUN rejects with an error for this mode.
        String result = RUN(data.split( "," ), PLAY_MODE.MODE_SERVER_ACTION, null);
        // RUN returns null only for an empty list in MODE_EVENTS, which this mode never reaches;
        // the null check keeps startsWith from failing.
        if (result == null || result.length() == 0 || !result.startsWith("ERROR"))
            connection.setResult(result);
        else connection.setError(result);
    }

    // to run playList from named
    public static synchronized void RUN(String name, PLAY_MODE mode) {
        RUN(new String[] {name}, mode, null);
    }

    // to run playList from named and extra keys
    public static synchronized String RUN(final String[] playlistNameList, PLAY_MODE mode, final Map<PlayerController.ITEM_EXTRA_KEYS, Object> extra){

        // Checks run in a fixed order: controller exists, display events are on, list not empty,
        // Events loaded; each failure returns a string starting with "ERROR" that callers use to
        // tell errors from results.
        final String tag = "RUN";
        Logger.d(PlayerController.class, tag, "start [mode:" + mode + "][extras:" + extra + "]");

        if (playerController == null) {
            Logger.e(PlayerController.class, tag, "player controller no initialized");
            return "ERROR: no Player Controller initialized.";
        }
        if (EventsController.isDisplayEventOFF()) {
            Logger.w(PlayerController.class, tag, "No play item received, because status is DISPLAY EVENT OFF");
            if (Settings.getInstance().isModeDebug() && playerController.displayInterface != null) playerController.displayInterface.showToastMessage("DISPLAY EVENT OFF: no show " + mode + " -- " + extra, Toast.LENGTH_SHORT);
            return "ERROR: real mode DISPLAY EVENT OFF, display nothing.";
        }
        if (playlistNameList == null || playlistNameList.length == 0) {
            Logger.w(PlayerController.class, tag, "Empty list received to run.");
            if (mode.equals(PLAY_MODE.MODE_EVENTS)) {
                // In MODE_EVENTS an empty list still builds a PlayerItem with a null playlist
                // array, which replaces the current event, and null is returned.
                playerController.run(null, mode, extra);
                Logger.m(PlayerController.class, tag, "Finish");
                return null;
            }
            else return "ERROR: No playlists to run.";
        }
        if (Events.getInstance() == null) {
            Logger.w(PlayerController.class, tag, "No Events instance");
            return "ERROR: No events instance.";
        }

        List<Playlist> playlistList = new ArrayList<>();
        StringBuilder oldMessage = new StringBuilder();
        // Unknown names are skipped but reported. Example: ["a","x"] with only "a" known gives
        // "Run with >> [playlist:a] enqueued, [playlist:x] not found". A name listed twice is
        // enqueued twice.
        for (String playlistName : playlistNameList) {
            // build playList.
            Playlist playlist = Events.getInstance().getPlaylist(playlistName);
            if (playlist == null) {
                Logger.w(PlayerController.class, tag, String.format(Locale.getDefault(), "[playlist:%s] not found", playlistName));
                String partialMessage = String.format(Locale.getDefault(), "[playlist:%s] not found", playlistName);
                if (oldMessage.length() > 0) oldMessage.append(", ");
                oldMessage.append(partialMessage);
            } else {
                Logger.i(PlayerController.class, tag, String.format(Locale.getDefault(), "[playlist:%s] enqueued", playlistName));
                playlistList.add(playlist);
                if (oldMessage.length() > 0) oldMessage.append(", ");
                oldMessage.append(String.format(Locale.getDefault(), "[playlist:%s] enqueued", playlistName));
            }
        }
        // When no name is found nothing is run, yet the returned text still starts with "Run
        // with", not "ERROR".
        if (playlistList.size() > 0) playerController.run(playlistList.toArray(new Playlist[0]), mode, extra);

        return "Run with >> " + oldMessage;
    }

    public static synchronized void RUN_UDP_DATA(String message){
        // execute on item if exist.
        if (playerController != null && playerController.itemActual != null) {
            // Data is dropped when there is no controller or no item on screen.
            playerController.itemActual.runUDP_data(message);
        }
    }

    /**
     * Pass incoming HTTP data to the current item.
     */
    public static synchronized String[] RUN_HTTP_DATA(String message){
        // execute on item if exist.
        String[] ret = null;
        // Returns null when there is no controller or no item on screen; otherwise whatever the
        // item returns.
        if (playerController != null && playerController.itemActual != null) {
            ret = playerController.itemActual.runHTTP_data(message);
        }
        return ret;
    }

    /**
     * CLEAR all playlist, all event delete and view is ready for another use.
     */
    public static void CLEAR() {
        // Not synchronized, unlike the RUN methods. The display interface and video settings are
        // kept, so the controller can be used again at once.
        final String tag = "CLEAR";
        Logger.d(PlayerController.class, tag, "Start");
        if (playerController != null) {
            // The item on screen is not stopped directly; when it was set through replaceEvent it
            // is also held in one of the three slots stopped below.
            if (playerController.itemActual != null) playerController.itemActual = null;
            if (playerController.listEvent != null) {
                playerController.listEvent.stop();
                playerController.listEvent = null;
                Logger.i(PlayerController.class, tag, "clear {listEvent}");
            }
            if (playerController.listInterrupt != null) {
                playerController.listInterrupt.stop();
                playerController.listInterrupt = null;
                Logger.i(PlayerController.class, tag, "clear {listInterrupt}");
            }
            if (playerController.listScreenSaver != null) {
                playerController.listScreenSaver.stop();
                playerController.listScreenSaver = null;
                Logger.i(PlayerController.class, tag, "clear {listScreenSaver}");
            }
            if (playerController.displayInterface != null) playerController.displayInterface.executeActionLauncher();
        }
        else Logger.w(PlayerController.class, tag, "PlayerController no initialized.");

        Logger.d(PlayerController.class, tag, "Finish");
    }

    // reset index of event list, and stop and start actual playList if correspond.
    public static void RESTART() {
        // Does nothing when no event has been stored.
        if (playerController == null) return;// no exist player controller
        if (playerController.listEvent == null) return;// event is no start

        playerController.listEvent.stop();
        // The event is stopped and its position reset to the first playlist entry before it is
        // restarted.
        playerController.listEvent.setIndexActual(0);

        if (playerController.displayInterface != null) playerController.displayInterface.executeActionLauncher();

        // The event is started again only when it is the item on screen; if a screen saver or
        // interruption is showing, it stays stopped and waits.
        if (playerController.listEvent == playerController.itemActual) {
            playerController.listEvent.start();
            if (playerController.displayInterface != null) playerController.displayInterface.executeActionLauncher();
        }
    }

    /**
     * method for return to event from screen saver.
     */
    public static void EXIT_FROM_SCREENSAVER() {
        // Without a controller or a stored screen saver there is nothing to leave.
        if (playerController == null || playerController.listScreenSaver == null) {
            Logger.i(PlayerController.class, "EXIT_FROM_SCREENSAVER", "Player controller no loaded or without screensaver active");
            return;
        }
        // stop actual screensaver and remove from list.
        playerController.listScreenSaver.stop();
        // if are the current item in player, re-run original event.
        if (playerController.listScreenSaver == playerController.itemActual) {
            // When the saver is on screen, the stored event takes its place and is started; with
            // no event stored, itemActual becomes null.
            playerController.itemActual = playerController.listEvent;
            if (playerController.itemActual != null) playerController.itemActual.start();
            // if don't, interrupt wait until original finish.
        }
        else Logger.i(PlayerController.class, "EXIT_FROM_SCREENSAVER", "Interrupt is running, enter in wait mode.");
        // The slot is cleared in both cases, so an interruption on screen will not fall back to
        // the saver.
        playerController.listScreenSaver = null;
        if (playerController.displayInterface != null) playerController.displayInterface.executeActionLauncher();
    }

    // method to set displayInterface to emit events.
    private void setDisplayInterface(DisplayInterface displayInterface) {
        this.displayInterface = displayInterface;
    }

    /**
     * Compares the stored settings with the current Config and applies changes to all items only
     * when mode, type or an offset differs.
     */
    public void updateVideo() {
        ConfigVideo config =
                (Config.getInstance() == null)?
                        new ConfigVideo():
                        Config.getInstance().getVideo();
        // The "act" size comes from the mode still stored, before it is overwritten below, so
        // items receive both the old size and the new one ("res").
        int[] videoConActSize = ConfigVideo.GET_SIZE_FROM_VIDEO_MODE(videoConfig.mode);
        int[] videoConResSize = config.getModeSize();
        // The offset array is also built from the old offsets, before the new ones are copied in.
        int[] videoConOffset = new int[] {videoConfig.offsetX, videoConfig.offsetY};
        Logger.i(this, "updateVideo", "[act:" + (videoConActSize == null? "null": videoConActSize[0] + "," + videoConActSize[1] + "," + videoConActSize[2]) + "] >> [res:" + (videoConResSize == null? "null": videoConResSize[0] + "," + videoConResSize[1] + "," + videoConResSize[2]) + "]");

        if (
                // mode is equal to mode configured (if are the same of (mode==mode) or null (mode==null)
                (videoConfig.mode == null && config.getMode() == null || videoConfig.mode != null && videoConfig.mode.equals(config.getMode())) &&
                        // type is equal to type configured (if are the same of (type==type) or null (type==null)
                        (videoConfig.type == null && config.getType() == null || videoConfig.type != null && videoConfig.type.equals(config.getType())) &&
                        videoConfig.offsetX == config.getOffset_x() &&
                        videoConfig.offsetY == config.getOffset_y()
        ) {
            Logger.d(this, "updateVideo", "video configuration not change, exit without apply.");
            return;
        }

        // update configuration for new loaded.
        videoConfig.mode = config.getMode();
        videoConfig.type = config.getType();
        videoConfig.offsetX = config.getOffset_x();
        videoConfig.offsetY = config.getOffset_y();

        Logger.i(this, "updateVideo", "update video config [mode:" + videoConfig.getMode() + "][type:" + videoConfig.getType() + "][offset:" + videoConfig.getOffsetX() + "," + videoConfig.getOffsetY() + "]");

        // All three slots are updated, whether their item runs or waits; an item on screen set
        // through replaceEvent is covered through its slot.
        PlayerItem[] list = new PlayerItem[] {this.listEvent, this.listInterrupt, this.listScreenSaver};
        for (PlayerItem playerItem: list)
            if (playerItem != null) playerItem.updateVideo(videoConActSize, videoConResSize, videoConOffset, videoConfig);
    }

    /*
     * execute method for add new event.
     */
    private void run(Playlist[] playlistList, PLAY_MODE mode, Map<PlayerController.ITEM_EXTRA_KEYS, Object> extra) {
        // Playlist names are written to the log only in debug mode; otherwise only a placeholder
        // is logged.
        StringBuilder builder = new StringBuilder();
        if (playlistList == null) builder.append("{null}");
        else if (playlistList.length == 0) builder.append("{}");
        else if (Settings.getInstance().isModeDebug())
            for (Playlist playlistEvent: playlistList) {
                builder.append(builder.length() > 0?",":"");
                builder.append((playlistEvent == null)? "null": playlistEvent.getName());
            }
        else builder.append("{playlistList}");
        Logger.i(this, "run", "[playlistList:" + builder + "][mode:" + mode + "][extra:" + extra + "]");
        // A new PlayerItem is created on every call, even for a null playlist array, and receives
        // this controller so it can call back.
        this.replaceEvent(
                new PlayerItem(
                        playlistList,
                        mode,
                        extra,
                        this
                )
        );
    }

    /**
     * Null when no item is on screen.
     */
    public WatchingNow getWatchingNow(){
        return (itemActual == null)? null: itemActual.getWatchingNow();
    }

    /**
     * Only the playlist currently playing in the item on screen is told to refresh its debug mode.
     */
    public void updateModeDebug() {
        PlayerPlaylist playSyncZoneLast = null;
        if (itemActual != null) playSyncZoneLast = itemActual.getPlaylistNow();
        if (playSyncZoneLast != null) playSyncZoneLast.updateModeDebug();
    }
}
