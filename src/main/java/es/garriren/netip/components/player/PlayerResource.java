/*
 * Shared logic for players that show one resource. loadData records the resource and the sync
 * mode, resolves the media file and a poster, and then calls rescale. rescale fits the content
 * into the given area and applies the result as layout params, on the main thread or through
 * ActionLauncher. Subclasses supply getResourceSize and rely on file, poster and resourceSize
 * being set once super.loadData returns.
 */
package es.garriren.netip.components.player;

import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.utils.ActionLauncher;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;

import java.io.File;

public abstract class PlayerResource extends PlayerBase{
    protected Resource resource;
    protected File file;
    protected File poster;
    protected PlayerZone playerZone;
    protected DisplayInterface displayInterface;
    protected String identifier;
    /**
     * Cached pixel size of the content, null until rescale computes it; loadData clears it so each
     * new resource is measured again.
     */
    int[] resourceSize;
    /**
     * True by default for players that need no preparation; PlayerAudio sets it false while its
     * player prepares.
     */
    boolean prepared = true;

    /**
     * checkFiles must run before rescale, because getResourceSize in the subclasses reads file and
     * poster.
     */
    void loadData(int w, int h, Resource r, boolean synchro){
        resourceSize = null;
        resource = r;
        modeSynchronized = synchro;
        checkFiles();
        Log.i(PlayerResource.this.getClass().getSimpleName(),"loadData: initial coordinates [" + r.getPath() + ": 0,0 " + w + "x" + h + "][modeSynchronized:" + modeSynchronized + "]");
        rescale(w, h);
    }

    /**
     * file is null for URL resources and for PlayerText, and a poster is looked up only for
     * PlayerVideo and PlayerAudio. Each lookup below runs only when the previous one returned
     * null.
     */
    protected void checkFiles() {
        file = (resource.isURL() || this instanceof PlayerText)?null:new File(resource.getPath());
        if(file == null || !(this instanceof PlayerVideo || this instanceof PlayerAudio)){
            poster = null;
        } else {
            FileUtils fileUtils = new FileUtils();
            String fileName = file.getName();
            // The check uses > 0, so a name starting with a dot, such as ".mp4", keeps its full
            // name.
            if(fileName.indexOf(".") > 0){
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            // The explicit "poster" property is tried first. Example: for "clip_01.mp4" without
            // it, "clip_poster.png" is tried next, then "clip_01_poster.png", then the configured
            // poster format.
            poster = fileUtils.getFile("media" + File.separator + resource.getProperty("poster", "[NOT_EXISTS]"));

            if(poster == null && fileName.indexOf("_") > 0){
                poster = fileUtils.getFile("media" + File.separator + fileName.substring(0, fileName.indexOf("_")) + "_poster.png");
            }
            if(poster == null) {
                poster = fileUtils.getFile("media" + File.separator + fileName + "_poster.png");
            }
            if(poster == null) {
                poster = fileUtils.getFile("media" + File.separator + fileName + "_poster." + Constants.VIDEO_POSTER_FORMAT.toString().toLowerCase(), true);
            }
        }
    }

    void restart(){/* nothing on base method*/}
    void synchronizeStart(){/* nothing on base method*/}

    public boolean isPrepared(){ return prepared; }
    public PlayerZone getPlayerZone(){ return this.playerZone; }
    public PlayerResource setIdentifier(String id){ this.identifier = id; return this;}
    public String getIdentifier(){ return identifier;}
    public PlayerResource setPlayerZone(PlayerZone pZone){
        this.playerZone = pZone;
        return this;
    }

    public void setDisplayInterface(DisplayInterface iDisplay){
        this.displayInterface = iDisplay;
    }

    // Fits the resource into the given area according to the video type and updates the view's layout
    void rescale(int w, int h){
        String traceLabel = "rescale[resource:" + resource.getFilename() + "]";
        // The fitting starts from the full area at the origin, and the steps below only narrow it.
        this.x = 0;
        this.y = 0;
        this.w = w;
        this.h = h;
        Config configInstance = Config.getInstance();
        // Falls back to "embedded" when there is no config or no video settings.
        String defaultVideoType = (configInstance != null && configInstance.getVideo() != null)?configInstance.getVideo().getType():"embedded";
        String resourceVideoType = resource.getProperty("video_type", defaultVideoType);
        // "full_embedded" skips fitting, so the view takes the whole w by h area.
        if(!resourceVideoType.equals("full_embedded")) {
            int resourceWidth;
            int resourceHeight;
            // A second rescale for the same resource reuses the cached size instead of measuring
            // again.
            if(resourceSize == null) {
                int imageWidth = Integer.parseInt(resource.getProperty("width", "0"));
                int imageHeight = Integer.parseInt(resource.getProperty("height", "0"));
                if (imageWidth == 0 || imageHeight == 0) {
                    int[] sizes = null;
                    try {
                        sizes = getResourceSize();
                    } catch (Exception ex) {
                        Logger.e(PlayerResource.this, traceLabel, "error getting resource size [" + resource.getPath() + "]", ex);
                    }
                    // An unknown size falls back to the area size, which leads to no change below.
                    if (sizes == null || (sizes[0] <= 0 && sizes[1] <= 0)) {
                        sizes = new int[]{w, h};
                    }
                    imageWidth = sizes[0];
                    imageHeight = sizes[1];
                }
                Logger.i(PlayerResource.this, traceLabel, "sizes calculated [" + imageWidth + "x" + imageHeight + "]");
                resourceSize = new int[]{imageWidth, imageHeight};
                resourceWidth = imageWidth;
                resourceHeight = imageHeight;
            } else {
                resourceWidth = resourceSize[0];
                resourceHeight = resourceSize[1];
            }
            // Example: area 1920x1080 and resource 1280x1024 give ratios 1.5 and 1.0547.
            // "embedded" takes the minimum and gets 1350x1080 with x=285. "full" takes the maximum
            // and gets 1920x1536 with y=-228, so the content overflows and is centered.
            if(resourceWidth != w || resourceHeight != h) {
                float ratioWidth = (w / (float) resourceWidth);
                float ratioHeight = (h / (float) resourceHeight);
                float ratio;
                switch (resourceVideoType) {
                    case "full":
                        ratio = Math.max(ratioWidth, ratioHeight);
                        break;
                    case "embedded":
                        ratio = Math.min(ratioWidth, ratioHeight);
                        break;
                    default:
                        // Other types keep the content's natural size, centered.
                        ratio = 1;
                }
                int newWidth = (int) (resourceWidth * ratio);
                int newHeight = (int) (resourceHeight * ratio);
                if (newWidth != this.w) {
                    this.x = (this.w - newWidth) / 2;
                    this.w = newWidth;
                }
                if (newHeight != this.h) {
                    this.y = (this.h - newHeight) / 2;
                    this.h = newHeight;
                }
                Logger.i(PlayerResource.this, traceLabel, "update coordinates [" + resource.getPath() + ": " + this.x + "," + this.y + " " + this.w + "x" + this.h + "]");
            }
        }
        // With no attached view, only the fields are updated; a later rescale applies them.
        if(view == null || view.getParent() == null) {
            Logger.i(PlayerResource.this, traceLabel, "No assign to view.");
            return;
        }
        // Gravity.CENTER centers the view in its FrameLayout, so x and y are not applied here.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.w, this.h, Gravity.CENTER);
        // Layout params are set only on the UI thread; from any other thread they are queued to
        // ActionLauncher.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            view.setLayoutParams(layoutParams);
            Logger.i(PlayerResource.this, traceLabel, "Assign params to view [" + this.w + "x" + this.h + "]");
        } else {
            ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.PLAYER_PARAMS, view, layoutParams);
            Logger.i(PlayerResource.this, traceLabel, "Action Launcher to assign params to view [" + this.w + "x" + this.h + "]");
        }
    }

    /**
     * Base size is unknown (null), so rescale uses the area size unless a subclass overrides this.
     */
    protected int[] getResourceSize(){return null;}
}
