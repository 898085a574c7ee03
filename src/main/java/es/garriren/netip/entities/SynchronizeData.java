/*
 * Tracks one synchronised playback round identified by an id. Players report readiness through
 * addPrepared until allPreparedReceived holds. Then start hands the round to the stored
 * PlayerItem, and stop ends its playlist and notifies the PlayerController. Each incoming signal
 * is checked against the identify value and ignored when it names another round. Status is a plain
 * string moving among "init", "running", "stop" and "error"; once it is "error", start refuses to
 * run.
 */
package es.garriren.netip.entities;

import android.widget.Toast;

import es.garriren.netip.components.PlayerItem;
import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

import java.util.ArrayList;
import java.util.List;

public class SynchronizeData {
    private final String source;
    private final String identify;
    /**
     * Ids of the players that reported ready, each counted once.
     */
    private final List<String> prepared = new ArrayList<>();
    private String status;
    private PlayerItem item;
    /**
     * Stays zero until setPreparedRequired is called, and while it is zero allPreparedReceived is
     * already true with no players.
     */
    private int preparedRequired = 0;

    public SynchronizeData(String source, String identify) {
        this.source = source;
        this.identify = identify;
        this.status = "init";
    }

    public String getSource() {
        return this.source;
    }

    public String getIdentify() {
        return this.identify;
    }

    public PlayerItem getItem() {
        return this.item;
    }

    public void setItem(PlayerItem item) {
        Logger.d(this, "setItem(" + this.item + ")", "Add item for synchro " + this.identify);
        this.item = item;
    }

    public SynchronizeData setPreparedRequired(int required) {
        this.preparedRequired = required;
        return this;
    }

    public String getStatus() {
        return this.status;
    }

    public void setError() {
        this.status = "error";
    }

    public boolean hasError() {
        return this.status.equals("error");
    }

    public void setStop() {
        this.status = "stop";
    }

    public void setRunning() {
        this.status = "running";
    }

    public boolean isRunning() {
        return this.status.equals("running");
    }

    /**
     * A repeated report from the same player is logged but not counted again, so two calls for
     * player "A" leave the count at 1 of, say, 3 required. Any exception moves the round to
     * "error", which blocks later starts.
     */
    public void addPrepared(String player, String sync_id) {
        String tag = "addPrepared(" + player + "," + this.identify + ")";
        try {
            if (!this.identify.equals(sync_id)) {
                Logger.w(this, tag, "Add prepared received for another synchro (now:" + this.identify + ")");
                return;
            }

            if (!this.prepared.contains(player)) {
                this.prepared.add(player);

                Logger.i(this, tag, "Increment players for synchronize prepared.");
                showMessageToast("SYNCHRO PREPARE added " + player + "(" + this.prepared.size() + "/" + this.preparedRequired + ")");
            } else {
                Logger.w(this, tag, "No Increment players for synchronize prepared, received previously.");
            }
        } catch (Exception e) {
            Logger.e(this, tag, "Sending signal for add target " + player + ".", e);
            this.setError();
        }
    }

    /**
     * Uses >= so reports beyond the required number still count as complete.
     */
    public boolean allPreparedReceived() {
        return this.prepared.size() >= this.preparedRequired;
    }

    public void start(String sync_id) {
        String tag = "start(" + sync_id + ")";
        Logger.d(this, tag, "Come in !!");

        try {
            if (!this.identify.equals(sync_id)) {
                Logger.w(this, tag, "Start received for another synchro (now:" + this.identify + ")");
                return;
            }

            // A round that is already running or in error is not started twice. The status is set
            // to running before the item is called, so an exception from synchronizeStart leaves
            // it marked error instead.
            if (this.isRunning() || this.hasError()) {
                Logger.w(this, tag, "Synchro is just running or contain error. Status: " + this.status);
                return;
            }
            if (this.item == null) {
                Logger.w(this, tag, "No item for start synchronize " + sync_id + ".");
                return;
            }

            this.setRunning();
            this.item.synchronizeStart(sync_id);
        } catch (Exception e) {
            Logger.e(this, tag, "Sending signal for start.", e);
            this.setError();
        }
    }

    /**
     * Unlike start, this neither checks nor changes the status, and exceptions from the item or
     * the controller are not caught here. The playlist is ended before the controller is told, and
     * the controller step is skipped when no instance exists.
     */
    public void stop(String sync_id) {
        String tag = "stop(" + sync_id + ")";
        Logger.d(this, tag, "Come in !!");

        if (!this.identify.equals(sync_id)) {
            Logger.w(this, tag, "Start received for another synchro (now:" + this.identify + ")");
            return;
        }

        if (this.item == null) {
            Logger.w(this, tag, "No item for stop synchronize " + sync_id + ".");
            return;
        }

        Logger.i(this, tag, "Call to playlist end for " + this.item + ".");
        this.item.playlistEnd();

        PlayerController player = PlayerController.GET_INSTANCE();
        if (player != null) player.synchronizeStop(this);
    }

    /**
     * Toasts appear only in debug mode and only when a display interface is available.
     */
    private void showMessageToast(String message) {
        DisplayInterface display = AndroidController.getDisplayInterface();
        if (Settings.getInstance().isModeDebug() && display != null) {
            display.showToastMessage(message, Toast.LENGTH_SHORT);
        }
    }
}
