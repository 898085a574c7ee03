package es.garriren.netip.components.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import es.garriren.netip.R;
import es.garriren.netip.components.PlayerPlaylist;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.entities.Events;
import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.entities.events.Zone;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.utils.ActionLauncher;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Reports;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.Utilities;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PlayerZone extends PlayerBase implements TimerController.TimerControllerInterface {
    /**
     * Zones identifier
     */
    private final long idZoneCount = ZONE_COUNT++;
    /**
     * Static counter; each new zone takes the next value at construction, starting at 0.
     */
    private static long ZONE_COUNT;
    /**
     * Original zone data
     */
    private final Zone zone;
    /**
     * The resource that is being played (current)
     */
    private Resource resource;
    /**
     * Main player of this view
     */
    private PlayerResource player;
    /**
     * If the zone has finished, in order to not initialize more resources
     */
    private boolean finished = false;
    /**
     * Timestamps
     */
    private long timePaused;
    private long timeOut = 0, timeStarted = 0;
    /**
     * Last resource index played
     */
    private int indexResource;
    /**
     * Variable to control when always the same resources is not active
     */
    private Integer INITIAL_INDEX_RESOURCE_NO_ACTIVE = null;
    /**
     * Control for number of resources viewed/played
     */
    private int numResourcesViewed = 0;
    /**
     * Object to save last resource message error and its time
     */
    private final HashMap<String, Long> lastMessage = new HashMap<>();
    /**
     * Playlist ID (for reporting and so)
     */
    private final long playlistID;
    /**
     * Parent playlist
     */
    private final PlayerPlaylist playlist;
    /**
     * Mode (as in parent)
     */
    private final PlayerController.PLAY_MODE playMode;
    /**
     * Parent display interface instance
     */
    private final DisplayInterface displayInterface;
    /**
     * Original playlist duration/timeout
     */
    private final long parentTimeout;
    /**
     * Condition to play this zone (only for reporting)
     */
    private String condition = null;

    /**
     * Constructor
     * @param playlist current playlist where this zone is included
     * @param zone original zone
     * @param offsetX initial offset x
     * @param offsetY initial offset y
     * @param factorW factor to recalculate with (width)
     * @param factorH factor to recalculate with (height)
     * @param modeSynchronized if this resource is to be played in synchronized mode
     */
    public PlayerZone(PlayerPlaylist playlist, Zone zone, int offsetX, int offsetY, float factorW, float factorH, boolean modeSynchronized) {
        super();

        this.playlist = playlist;
        this.playlistID = this.playlist.getId();
        this.playMode = this.playlist.getMode();
        this.zone = zone;
        this.parentTimeout = this.playlist.getDuration();
        this.displayInterface = this.playlist.getDisplayInterface();
        this.indexResource = 0;
        this.modeSynchronized = modeSynchronized;

        // Transform view
        this.x = zone.getX();
        this.y = zone.getY();
        this.w = zone.getWidth();
        this.h = zone.getHeight();

        this.rescale(offsetX, offsetY, factorW, factorH);
    }

    /**
     * Get the identifier of this zone instance, can be used for Threads errors tracking
     * @return long
     */
    public long getIdZoneCount() {
        return this.idZoneCount;
    }

    public long getTimeOut() {
        return this.timeOut;
    }

    @Override
    public void cleanView() {

        // finished is set first so a pending delay thread or displayZone stops before loading
        // anything else. Errors from the player's clean are only printed.
        this.finished = true;
        Logger.i(this, "cleanView[" + this.idZoneCount + "]", "[player:" + this.player + "]");

        // Stop timer
        TimerController.REMOVE(this);

        // Clean player
        try {
            if (this.player != null) {
                this.player.clean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View makeView(Context context) {

        // Views can only be built on the main thread; null is returned otherwise and when there is
        // no context.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Error, not in main thread
            return null;
        }

        if (context == null) {
            return null;
        }

        String fTag = "makeView[" + this.idZoneCount + "]";

        // Initial view
        FrameLayout layout = new FrameLayout(context);

        // Background in case
        String background = this.getZone().getBackground();
        if (background != null) {
            // A value starting with "#" is a color. Anything else is loaded asynchronously as an
            // image with a file:, data: or url: prefix.
            if (background.startsWith("#")) {
                layout.setBackgroundColor(new Utilities().getColorFromHex(background));
                Logger.i(this, fTag, "Apply background color " + background + " to " + this);
            } else {
                layout.setBackground(new DrawableBackground(background, this.getWidth(), this.getHeight()));
                Logger.i(this, fTag, "Apply background image " + background + " to " + this);
            }
        }

        // Specify the parent instance zone
        layout.setTag(this);

        return layout;

    }

    @Override
    public void stop() {

        Logger.i(this, "stop[" + this.idZoneCount + "]", "[player:" + this.player + "]");
        this.finished = true;
        // The pause time is used by play to resume with the time already played.
        this.timePaused = System.currentTimeMillis();

        // Stop timer
        TimerController.REMOVE(this);

        // Stop player if exists
        if (this.player != null) {
            this.player.stop();
        }

    }

    @Override
    public void play() {

        this.finished = false;

        // If remaining time add to timer
        if (this.player != null) {

            // Only the time played before the pause is kept. Example: started at 10000 and paused
            // at 14000 leaves 4000 ms. Resuming at 20000 sets timeStarted to 16000, so a 10000 ms
            // timeout fires at 26000.
            long time = this.timePaused - this.timeStarted;
            if (time < 0) {
                Logger.w(this, "play[" + this.idZoneCount + "]", "Position for resource " + this.resource.getName() + " has wrong value " + time + ", initialize value to 0");
                time = 0;
            }
            // Calculate how much time from previous resource was played before pause
            this.timeStarted = System.currentTimeMillis() - time;
            this.timePaused = 0;

            // Execute play function
            this.player.play();

            // Without a timeout the timer is not re-added; the player ends the resource itself.
            if (this.timeOut > 0) {
                // Restart timer
                TimerController.ADD(this);
            }

        } else {
            // Load next resource
            this.displayZone();
        }

    }

    @Override
    public void checkTime() {

        // Check expired time
        if (this.timeOut <= 0) {
            return;
        }

        // Check time to change resource
        long now = System.currentTimeMillis();
        if (now - this.timeStarted >= this.timeOut) {
            Logger.i(this, "checkTime[" + this.idZoneCount + "]", "accomplish [finished:" + this.finished + "]");

            // Finish the resource manual calling this function
            this.notifyEndResource();
        }

    }

    @Override
    public TimerController.STATUS getStatus() {
        // Running means timePaused is 0. stop sets it to the current time, and play and resetTimes
        // set it back to 0.
        return (this.timePaused == 0 ? TimerController.STATUS.running : TimerController.STATUS.stopped);
    }

    @Override
    public String toString() {

        String text = super.toString() + ".[ID:" + this.idZoneCount + ",PlaylistID:" + this.playlistID + ",Finished:" + this.finished + "]";

        String resourceString;
        if (this.resource != null) {
            String type;
            switch (this.resource.getType()) {
                case "ticker": type = "TICKER"; break;
                case "html": type = "HTML"; break;
                case "audio": type = "AUDIO"; break;
                case "image": type = "IMAGE"; break;
                case "video": type = "VIDEO"; break;
                case "video_input": type = "VIDEO_INPUT"; break;
                default: type = "[UNKNOWN]"; break;
            }
            resourceString = type + ":" + this.resource.getFilename();
        } else {
            resourceString = "NO_RESOURCE";
        }

        return "{" + text + ".[" + resourceString + "]}";
    }

    @Override
    public int getX() {
        return this.x;
    }

    @Override
    public int getY() {
        return this.y;
    }

    @Override
    public int getWidth() {
        return this.w;
    }

    @Override
    public int getHeight() {
        return this.h;
    }

    public PlayerResource getPlayer() {
        return this.player;
    }

    public Zone getZone() {
        return this.zone;
    }

    public Resource getResource() {
        return this.resource;
    }

    public boolean allResourcesViewed() {
        return this.numResourcesViewed >= this.zone.getResourcesLength();
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
    public DisplayInterface getDisplayInterface() {
        return this.displayInterface;
    }
    public boolean isFinished() {
        return this.finished;
    }

    private void displayZone() {

        String fTag = "displayZone[" + this.idZoneCount + "]";

        if (this.finished) {
            Logger.w(this, fTag, "Exit, this zone is finished (1).");
            return;
        }

        if (this.zone.getResourcesLength() <= 0) {
            Logger.w(this, fTag, "No resources for this zone.");
            return;
        }

        try {

            boolean sameResource = false;
            Bitmap background = null;

            // Shuffle resources
            if (this.indexResource == 0 && this.zone.getResourcesLength() > 1 && this.zone.isShuffle()) {
                this.zone.resourcesShuffle();
            }

            // Prepare index to obtain the resource after finish playing it
            int indexToNextResource = this.indexResource++;
            if (this.indexResource >= this.zone.getResourcesLength()) {
                this.indexResource = 0;
            }

            // Initialize resource
            Resource resource = this.zone.getResource(indexToNextResource);

            // If current resource not active
            if (resource == null) {

                this.delayAndNextResource(this.displayInterface.getContext().getString(R.string.player_zone_resource_null), null);
                return;

            } else if (!resource.isActiveInTime()) {

                // Try with next index, but firstly check if the initial index is repeated (not exists any active resource), stop in this case
                Logger.w(this, fTag, "Resource out of time [id:" + resource.getId() + "][time:" + resource.getTime() + "]");
                // The first inactive resource records the already advanced index and recurses to
                // the next index. Later inactive resources recurse to the next index
                // until the recorded one comes round again. So a zone with no active resource ends
                // with no player and no timer.
                if (this.INITIAL_INDEX_RESOURCE_NO_ACTIVE == null) {
                    this.INITIAL_INDEX_RESOURCE_NO_ACTIVE = this.indexResource;
                    this.displayZone();
                } else if (this.INITIAL_INDEX_RESOURCE_NO_ACTIVE != this.indexResource) {
                    this.displayZone();
                }
                return;

            } else {
                // Once an active resource is found, the next inactive run starts recording again.
                this.INITIAL_INDEX_RESOURCE_NO_ACTIVE = null;
            }

            String resourcePath = resource.getPath();
            if (resourcePath == null || resourcePath.length() == 0) {

                this.delayAndNextResource(this.displayInterface.getContext().getString(R.string.player_zone_resource_unknown), resource);
                return;

            } else if (!resource.existsPath()) {

                this.delayAndNextResource(this.displayInterface.getContext().getString(R.string.player_zone_resource_not_found, resource.getFilename(), resource.getName()), resource);
                return;

            } else if (this.resource != null && !this.resource.getType().equals("video") && this.resource.getType().equals(resource.getType())) {
                sameResource = true;
            }

            // Clean player and variables in case player is different
            if (!sameResource) {

                // Clean player
                if (this.player != null) {
                    // The old player is cleaned through the queued launcher, run by
                    // executeActionLauncher at the end of this method, not immediately.
                    ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.PLAYER_CLEAN, this.player);
                    this.player = null;
                }

                // An unknown type leaves player null. Nothing is played, but the resource and its
                // timeout are still set and the timer is added.
                switch (resource.getType()) {
                    case "image":
                        Logger.d(this, fTag, "Load ResourceImage: " + resource.getFilename());
                        this.player = new PlayerImage();
                        break;
                    case "video":
                        Logger.d(this, fTag, "Load ResourceVideo: " + resource.getFilename());
                        this.player = new PlayerVideo();
                        break;
                    case "audio":
                        Logger.d(this, fTag, "Load ResourceAudio: " + resource.getFilename());
                        this.player = new PlayerAudio();
                        break;
                    case "html":
                        Logger.d(this, fTag, "Load ResourceHTML: " + resource.getFilename());
                        this.player = new PlayerHtml();
                        break;
                    case "video_input":
                        Logger.d(this, fTag, "Load ResourceVideoInput: " + resource.getFilename());
                        this.player = new PlayerVideoInput();
                        break;
                    case "ticker":
                        Logger.d(this, fTag, "Load ResourceText");
                        this.player = new PlayerText();
                        break;
                }

                if (this.player != null) {
                    // Create/initialize instance with main data
                    this.player
                            .setIdentifier("PL" + this.playlistID + "Z" + this.zone.getType() + "R" + resource.getId())
                            .setPlayerZone(this)
                            .setDisplayInterface(this.displayInterface);
                }

            }

            // finished can be set by stop or cleanView while this method runs, for instance when
            // it is called from the delay thread. It is therefore checked again before the player
            // is loaded and before play is queued.
            if (this.finished) {
                Logger.w(this, fTag, "Exit, this zone is finished (2).");
                return;
            }

            if (this.player != null) {

                // Initialize player
                this.player.loadData(this.w, this.h, resource, this.modeSynchronized);

                // Load poster of videos to use it as background
                if (this.player instanceof PlayerVideo) {
                    background = ((PlayerVideo) this.player).getPoster();
                    this.player.setPlayerZone(this);
                }

                if (!sameResource) {
                    // Add the player to this zone's view
                    ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.PLAYER_ADD_TO_ZONE, this, this.player, new FrameLayout.LayoutParams(this.player.getWidth(), this.player.getHeight(), Gravity.CENTER), background);

                } else if (this.player instanceof PlayerVideo) {

                    // Add background
                    ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.BLACK_TO_ZONE, 'A', this, background);

                }

                // Clear mode synchronized, only first resource can be synchronized
                if (this.modeSynchronized) {
                    Logger.i(this, fTag, "Disable mode synchronized");
                    this.modeSynchronized = false;
                }

                if (this.finished) {
                    Logger.w(this, fTag, "Exit, this zone is finished (3).");
                    return;
                }

                // Play
                ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.PLAYER_PLAY, this.player, this);

            }

            this.resource = resource;
            // Both stamps are zeroed so resetTimes starts the new resource from now.
            this.timePaused = this.timeStarted = 0;
            this.timeOut = this.resource.getTimeout();
            // A resource loops when it is alone in the zone or has no timeout. This applies only
            // if its timeout differs from the playlist duration by more than 500 ms. Example:
            // playlist 30000 ms and resource 10000 ms give a difference of 20000, so it loops;
            // 29800 ms would not.
            if (this.zone.getResourcesLength() == 1 || this.timeOut == 0) {
                // Set loop mode if there is only one resource or no timeout
                if (Math.abs(this.parentTimeout - this.timeOut) > 500) {
                    this.resource.setModeLoop();
                }
            }

            // Add this zone to handle correct time with finish current resource and play the next one
            this.resetTimes();
            TimerController.ADD(this);

        } catch (Exception e) {
            Logger.e(this, fTag, "Error loading zone " + this, e);
        }

        // Run the action launchers stored for play
        this.displayInterface.executeActionLauncher();

    }

    /**
     * The resource path, "unknown" or "null" becomes the key that limits repeated messages. Unlike
     * displayZone, the player is cleaned immediately here, not through a launcher.
     */
    private void delayAndNextResource(String message, Resource resource) {

        String resourceID;
        if (resource == null) {
            resourceID = "null";
        } else {
            resourceID = (resource.getPath() != null && resource.getPath().length() != 0 ? resource.getPath() : "unknown");
        }

        // Clean data
        if (this.player != null) {
            this.player.clean();
            this.player = null;
        }
        if (this.resource != null) {
            this.resource = null;
        }

        // Start thread and show message
        new ThreadDelayAndNextRecourse(this, message, resourceID).start();

    }

    /**
     * Resume configured resource, this time without initialize instance
     */
    public void resume() {

        String fTag = "resume[" + this.idZoneCount + "]";
        Logger.d(this, fTag, "start function.");

        // resume needs a player loaded before. The view is added again without a background
        // bitmap, and the elapsed time from before the stop is kept by resetTimes.
        this.finished = false;

        // Check configured player
        if (this.player == null) {
            Logger.e(this, fTag, "Error with player instance ! It isn't loaded !!");
            return;
        }

        // Add the player again
        ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.PLAYER_ADD_TO_ZONE, this, this.player, new FrameLayout.LayoutParams(this.player.getWidth(), this.player.getHeight(), Gravity.CENTER));

        // Play player
        ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.PLAYER_PLAY, this.player, this);

        // Add this zone and reset time for timer
        this.resetTimes();
        TimerController.ADD(this);

        Logger.d(this, fTag, "end function.");

    }

    /**
     * Report the resource load and restart the timing of this resource
     */
    private void resetTimes() {

        String fTag = "resetTimes[" + this.idZoneCount + "]";

        // Get the parent Playlist to extract its name for reports
        String playlistName;
        try {
            playlistName = Events.getInstance().getPlaylist("content_" + this.playlistID).getName();
        } catch (Exception e) {
            Logger.w(this, fTag, "Can not load playlist from its name [" + this.playlistID + "]", e);
            playlistName = "[UNKNOWN]";
        }

        // Report event for load resource
        Reports.Report report = Reports.getInstance().makeReport()
                .setEventCategory(Reports.REPORT_CATEGORIES.RESOURCE)
                .setEventAction(Reports.REPORT_ACTIONS.LOAD)
                .setEventLabel(this.resource.getName())
                .setEventValue(this.resource.getId() + "")
                .addExtra("TYPE", this.resource.getType())
                .addExtra("PLAY_MODE", this.playMode)
                .addExtra("PLAYLIST_ID", this.playlistID)
                .addExtra("PLAYLIST_NAME", playlistName);
        if (this.condition != null && this.condition.length() > 0) report.addExtra("CONDITION", this.condition);
        report.send();

        // Calculate how much time from previous resource was played before pause
        long time = this.timePaused - this.timeStarted;
        if (time < 0) {
            Logger.w(this, fTag, "Position for resource " + this.resource.getName() + " has wrong value " + time + ", initialize value to 0");
            time = 0;
        }
        this.timeStarted = System.currentTimeMillis() - time;
        this.timePaused = 0;

        Logger.i(this, fTag, "Time Loaded [started:" + Constants.SIMPLE_DATE_FORMAT.format(new Date(this.timeStarted)) + "][timeout:" + this.timeOut + (this.timeOut > 0 ? ">" + Constants.SIMPLE_DATE_FORMAT.format(new Date(this.timeStarted + this.timeOut)) : "") + "]");

    }

    /**
     * Rescale with suggested values
     */
    public void rescale(int offsetX, int offsetY, float factorW, float factorH) {

        String fTag = "rescale[" + this.idZoneCount + "]";

        // A finished zone ignores rescaling, including of its player.
        if (this.finished) {
            Logger.w(this, fTag, "Go out, finished zone.");
            return;
        }

        // Check to skip rescaling when nothing changes
        if (factorW == 1 && factorH == 1 && offsetX == 0 && offsetY == 0) {
            Logger.d(this, fTag, "No factor/offset changes");
        } else {
            // Rescale size variables
            Logger.d(this, fTag, "Initial Coordinates [" + this.x + "," + this.y + " " + this.w + "x" + this.h + "]");

            // Position is scaled, then offset; size is only scaled. Example: x 100 with factor 1.5
            // and offset 20 becomes 170, and width 200 becomes 300.
            this.x = (Math.round((float) this.x * factorW) + offsetX);
            this.y = (Math.round((float) this.y * factorH) + offsetY);
            this.w = Math.round((float) this.w * factorW);
            this.h = Math.round((float) this.h * factorH);

            Logger.d(this, fTag, "Final Coordinates [" + this.x + "," + this.y + " " + this.w + "x" + this.h + "]");

            // Set new size in drawer view
            if (this.view != null) {

                // The zone view is placed by margins inside a RelativeLayout.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.w, this.h);
                params.leftMargin = this.x;
                params.topMargin = this.y;

                this.view.setLayoutParams(params);

                Logger.d(this, fTag, "Set new coordinates [associated view:" + (this.view.getParent() != null) + "]");
            } else {
                Logger.d(this, fTag, "View not initialized");
            }
        }

        // Rescale player if it exists
        if (this.player != null) {
            Logger.i(this, fTag, "[Player:" + this.player + "].rescale(" + this.w + "," + this.h + ")");
            this.player.rescale(this.w, this.h);

            // Run the action launchers stored for play
            this.displayInterface.executeActionLauncher();
        } else {
            Logger.i(this, fTag, "No associated player");
        }

    }

    /**
     * Method called by timer to detect wen resource has finished, the player notifies here when it has timeout/finish
     */
    public void notifyEndResource() {

        // The counter is never reset here. Once it reaches the resource count, every later end
        // calls zoneAllResourcesViewed again.
        if (++this.numResourcesViewed >= this.zone.getResourcesLength()) {
            this.playlist.zoneAllResourcesViewed();
        }

        // Notify end of one resource
        this.playlist.notifyResourceEnd(this, this.resource);

        // Loop play when this zone has a single resource whose timeout differs from the parent's
        if (this.zone.getResourcesLength() == 1 && Math.abs(this.parentTimeout - this.timeOut) > 500) {
            // Restart player
            if (this.player != null) {
                this.player.restart();
            }

            // Set the start point of this resource and update it on final report
            this.timeStarted = 0;
            this.resetTimes();

        } else {
            // Remove this zone from timer to be played again later on
            TimerController.REMOVE(this);

            // Show next resource if not finished
            if (!this.finished) {
                this.displayZone();
            }
        }

    }

    public void synchronizeStart() {
        // Drops any elapsed time; counting restarts now.
        this.timeStarted = System.currentTimeMillis();
        if (this.player != null) {
            this.player.synchronizeStart();
        }
    }

    /**
     * Display the error/message to debug
     *
     * @param message String
     */
    private void showMessageToast(String message) {
        if (Settings.getInstance().isModeDebug() && this.displayInterface != null) {
            this.displayInterface.showToastMessage(message, Toast.LENGTH_SHORT);
        }
    }

    private static class DrawableBackgroundLoad extends Thread {

        private final DrawableBackground localInstance;
        private String background;
        private final int height;
        private final int width;

        DrawableBackgroundLoad(DrawableBackground localInstance, String background, int width, int height) {
            super("LOADING_BACKGROUND_" + background);

            this.localInstance = localInstance;

            this.background = background;
            this.height = height;
            this.width = width;
        }

        @Override
        public void run() {

            Bitmap bitmap = null;
            try {
                // "file:" is followed by a path, "data:" by Base64 after the first comma, and
                // "url:" by an address that is downloaded first. Any other prefix yields no
                // bitmap.
                if (this.background.startsWith("file:")) {
                    String file = this.background.substring(5);
                    bitmap = (new FileUtils().getImageObjectFromFile(file));

                } else if (this.background.startsWith("data:")) {
                    if (this.background.contains(",")) {
                        String encodedImage = this.background.substring(this.background.indexOf(",") + 1);
                        byte[] decodedBytes = Base64.decode(encodedImage, Base64.NO_WRAP);
                        bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    } else {
                        Logger.w(this, "run", "Wrong Background format, ',' character not found.");
                    }

                } else if (this.background.startsWith("url:")) {

                    Internet.Download file = Internet.download(this.background.substring(4));

                    InputStream is = new Internet().getUrlStream(file);
                    if (is != null) {
                        bitmap = BitmapFactory.decodeStream(is);

                        // Close stream
                        try {
                            is.close();
                        } catch (Exception e) {
                            try {
                                Logger.w(this, "run", "Error while closing stream after download background " + this.background, e);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(this, "run", "Error loading background image from ");
                this.background = null;
            }

            // Check loaded image
            if (bitmap == null) {
                Logger.w(this, "run", "Can't load background for zone " + this.background);
                return;
            }

            // Resize it
            if (bitmap.getWidth() != this.width || bitmap.getHeight() != this.height) {
                try {
                    // Calculate aspect ratio to centre and crop image if is different to centre it properly
                    double ratio = Math.min(
                            (float) bitmap.getWidth() / this.width,
                            (float) bitmap.getHeight() / this.height
                    );

                    // Scale new image
                    int newWidth = Math.round((float) this.width * (float) ratio);
                    int newHeight = Math.round((float) this.height * (float) ratio);

                    // Crop it
                    bitmap = Bitmap.createBitmap(bitmap, Math.abs(newWidth - bitmap.getWidth()) / 2, Math.abs(newHeight - bitmap.getHeight()) / 2, newWidth, newHeight);

                    // Scale to the exact size if the cropped image still differs
                    if (bitmap.getWidth() != this.width || bitmap.getHeight() != this.height) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, this.width, this.height, true);
                    }
                } catch (Exception e) {
                    Logger.e(this, "run", "Error while rescaling background image.", e);
                }
            }

            Logger.d(this, "run", String.format(Locale.getDefault(), "Load background with sizes %dx%d to zone for %s", bitmap.getWidth(), bitmap.getHeight(), this.background));
            // Set from the loading thread without invalidating the drawable; until then, and until
            // the next draw, draw paints nothing.
            this.localInstance.background = bitmap;
        }
    }

    private static class DrawableBackground extends Drawable {

        private final Paint paint;
        private Bitmap background;

        DrawableBackground(String background, int width, int height) {

            (new DrawableBackgroundLoad(this, background, width, height)).start();

            // Create global objects to optimize in next draw
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        public void draw(Canvas canvas) {

            if (this.background == null) {
                return;
            }

            // Drawn at the top-left, unscaled, regardless of the drawable bounds.
            canvas.drawBitmap(this.background, 0f, 0f, this.paint);

        }

        /**
         * Alpha and color filters are ignored by this drawable.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private static class ThreadDelayAndNextRecourse extends Thread {

        private final PlayerZone playerZone;
        private final String showMessage;
        private final String resourceID;

        ThreadDelayAndNextRecourse(PlayerZone playerZone, String message, String resourceID) {
            // The current time in the name distinguishes successive delay threads in logs.
            super("DELAY_AND_NEXT_RESOURCE." + System.currentTimeMillis());

            this.playerZone = playerZone;
            this.showMessage = message;
            this.resourceID = resourceID;
        }

        /**
         * Runs off the main thread. Each resource key shows its message at most once per minute,
         * and only in debug mode. After a one second wait the next resource is loaded on this
         * thread, unless the zone has finished.
         */
        @Override
        public void run() {

            // Initialize
            Long timeLastMessage = this.playerZone.lastMessage.get(this.resourceID);
            if (timeLastMessage == null) {
                timeLastMessage = 0L;
            }

            // Show message
            if (!this.playerZone.finished && this.showMessage != null && this.showMessage.length() > 0 && System.currentTimeMillis() - timeLastMessage > DateUtils.MINUTE_IN_MILLIS) {
                this.playerZone.showMessageToast(this.showMessage);
                this.playerZone.lastMessage.put(this.resourceID, System.currentTimeMillis());
            }

            // Wait time
            if (!this.playerZone.finished) {
                try {
                    Thread.sleep(DateUtils.SECOND_IN_MILLIS);
                } catch (Exception e) {
                    Logger.e(this, "run", "Error waiting");
                }
            }

            // Get next resource
            if (!this.playerZone.finished) {
                this.playerZone.displayZone();
            }

        }
    }
}
