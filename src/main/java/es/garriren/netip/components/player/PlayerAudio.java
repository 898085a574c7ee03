/*
 * Plays an audio file through one Android MediaPlayer and shows an optional poster image in an
 * ImageView. loadData resets the playback flags and lets the parent class resolve the file, poster
 * and size. It then reads the poster bytes unless they are too large, sets the data source and
 * prepares the player asynchronously. play draws the poster and either starts at once or leaves
 * playAfterSeek set so that onPrepared starts it later. The MediaPlayer callbacks read the
 * prepared, playAfterSeek, position and onError fields that the other methods write, and use them
 * to decide whether to start, seek or loop.
 */
package es.garriren.netip.components.player;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Utilities;

public class PlayerAudio extends PlayerResource
        implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Reused from one load to the next; null before the first load and after cleanView.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Raw bytes of the poster file, decoded into a bitmap only when play runs; dropped on each
     * load and by cleanView.
     */
    private byte[] image;

    /**
     * Set when loading fails or MediaPlayer reports an error; onCompletion then skips
     * auto-looping. Cleared at the start of each load.
     */
    private boolean onError = false;
    /**
     * Millisecond offset that onPrepared seeks to when it is above zero, then resets to zero so
     * the seek happens once.
     */
    private int position = 0;
    /**
     * Marks that playback is wanted. play and auto-looping set it; stop and loadData clear it.
     * onPrepared and onSeekComplete start the player only while it is true.
     */
    private boolean playAfterSeek = false;

    /**
     * Flags are reset first so that callbacks from the newly prepared source never act on a
     * previous load's intent to play or seek.
     */
    @Override
    protected void loadData(int w, int h, Resource r, boolean synchro) {
        String traceLabel = "loadData[resource:" + r.getFilename() + "]";
        prepared = false;
        onError = false;
        playAfterSeek = false;
        position = 0;
        // super.loadData resolves file and poster, then fills resourceSize from the width/height
        // properties or, failing those, from the poster's bounds through getResourceSize; the size
        // check below reads that array.
        super.loadData(w, h, r, synchro);
        // Drops the old poster bytes but leaves the view's current picture in place until play or
        // stop.
        clearBitmapAndView(false, true);
        // With no file, prepared stays false and no data source is set, so play only records
        // playAfterSeek and nothing starts.
        if(file.exists()) {
            if(poster != null && poster.exists()) {
                boolean posterTooLarge = false;
                try {
                    // An oversized poster is skipped, but the audio source is still set.
                    if (resourceSize != null && resourceSize.length >= 2 && (resourceSize[0] > Constants.MAX_BITMAP_SIZE || resourceSize[1] > Constants.MAX_BITMAP_SIZE)) {
                        Logger.w(PlayerAudio.this, traceLabel, "Image too large [" + resourceSize[0] + "x" + resourceSize[1] + "] > [" + Constants.MAX_BITMAP_SIZE + "]");
                        posterTooLarge = true;
                    }
                } catch (Exception ex) {
                    Logger.e(PlayerAudio.this, traceLabel, "Error getting maximum size for resource image '" + resource.getName() + "'", ex);
                }
                // If reading the poster fails, image stays null and play shows no picture.
                if (!posterTooLarge) prepareImage();
            }
            try {
                // One MediaPlayer is kept across loads until cleanView releases it. Its listeners
                // are registered only when it is created.
                if(mediaPlayer == null) {
                    Logger.d(PlayerAudio.this, traceLabel, "Initializing media player instance.");
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnSeekCompleteListener(this);
                } else {
                    Logger.d(PlayerAudio.this, traceLabel, "Media player instance exists.");
                    try {
                        // A player still playing the previous resource is stopped, then reset
                        // returns it to the idle state, the only state in which setDataSource is
                        // accepted.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            Logger.d(PlayerAudio.this, traceLabel, "Call to stop previous instance.");
                        }
                    } catch (Exception ex) {
                        Logger.e(PlayerAudio.this, traceLabel, "Error when controlling status playing.", ex);
                    }
                    try {
                        mediaPlayer.reset();
                    } catch (Exception ex) {
                        Logger.e(PlayerAudio.this, traceLabel, "Error while reset media player.", ex);
                    }
                }
                mediaPlayer.setDataSource(r.getPath());
                // prepareAsync returns at once; onPrepared later sets prepared and starts playback
                // if play has already run.
                mediaPlayer.prepareAsync();

            } catch (Exception e) {
                Logger.e(PlayerAudio.this, traceLabel, "Error loading player.", e);
                // prepared stays false here, and onError makes onCompletion skip looping.
                onError = true;
            }
        } else {
            Logger.w(PlayerAudio.this, traceLabel, "Resource '" + resource.getName() + "' not exists.");
        }
    }

    /**
     * FIT_XY stretches the poster to the view's bounds, and rescale sets those bounds to the
     * fitted size.
     */
    @Override
    protected View makeView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(false);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * Reads only the poster's header (inJustDecodeBounds) to get its pixel size without allocating
     * a bitmap. If the poster file is missing or its bounds are unreadable, it returns the base
     * result, which is null.
     */
    @Override
    protected int[] getResourceSize() {
        if(!poster.exists()) return super.getResourceSize();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(poster.getAbsolutePath(),options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        if(imageWidth <= 0 || imageHeight <= 0) {
             Logger.w(PlayerAudio.this, "getResourceSize", "Resource image poster '" + resource.getName() + "' sizes of can not be obtained from [" + poster.getName() + "]");
             return super.getResourceSize();
        }
        return new int[]{imageWidth, imageHeight};
    }

    /**
     * Reads the whole poster file into memory. On failure image becomes null, so applyImage does
     * nothing.
     */
    private void prepareImage() {
        try{
            image = (new FileUtils()).getFileDataByte(poster);
            Logger.d(PlayerAudio.this, "prepareImage: ", "Resource image '" + resource.getName() + "' loaded from [" + resource.getPath() + "]");
        } catch(Exception ex) {
            image = null;
            Logger.e(PlayerAudio.this, "prepareImage: ", "Error getting resource image '" + resource.getName() + "' from [" + resource.getPath() + "]", ex);
        }
    }

    /**
     * PlayerBase.clean calls this on the main thread before detaching the view. It clears both the
     * picture and the bytes, then releases the native player.
     */
    @Override
    public void cleanView() {
        clearBitmapAndView(true, true);
        // The component is discarded after this; a later loadData builds a new player.
        try {
            if (mediaPlayer != null) mediaPlayer.release();
        } catch (Exception ex) {
            Logger.e(PlayerAudio.this, "cleanView", "Error releasing media player.", ex);
        }
        mediaPlayer = null;
        // Keeps play from calling start on a released or missing player.
        prepared = false;
    }

    /**
     * Pauses instead of stopping, so the player stays prepared and a later play resumes it from
     * the same position with start. The poster is removed from the view, but its bytes are kept
     * for that next play.
     */
    @Override
    public void stop() {
        clearBitmapAndView(true, false);
        // Clearing this keeps a pending onPrepared or onSeekComplete from starting playback after
        // stop.
        playAfterSeek = false;
        try {
            if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
        } catch (Exception ex) {
            Logger.e(PlayerAudio.this, "stop", "Error pausing media player.", ex);
        }
    }

    /**
     * Decodes the poster into the view again on every call.
     */
    @Override
    public void play() {
        Logger.m(PlayerAudio.this, "play", "begin process");
        clearBitmapAndView(true, false);
        applyImage();
        // If preparation is still running, this flag lets onPrepared start playback once it
        // finishes.
        playAfterSeek = true;
        if(prepared) {
            mediaPlayer.start();
        }
        Logger.m(PlayerAudio.this, "play", "finish process");
    }

    /**
     * Decodes the full byte array without subsampling, which is why loadData skips posters larger
     * than the maximum bitmap size.
     */
    private void applyImage(){
        if(view != null && image != null) {
            try {
                ((ImageView) view).setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
            } catch (Exception e) {
                Logger.e(PlayerAudio.this, "applyImage: ", "Error while assign resource image '" + resource.getName() + "' from [" + resource.getPath() + "] into view ", e);
            }
        }
    }

    /**
     * clearView empties the ImageView and clearBitmap drops the poster bytes. Each part has its
     * own try, so a failure in one does not skip the other.
     */
    private void clearBitmapAndView(boolean clearView, boolean clearBitmap) {
        try {
            if(clearView && view != null) {
                ImageView imageView = (ImageView) view;
                imageView.setImageResource(0);
                imageView.setImageDrawable(null);
                imageView.setImageBitmap(null);
                Logger.d(PlayerAudio.this, "clearBitmapAndView", "Initialized View.");
            }
        } catch (Exception e) {
            Logger.e(PlayerAudio.this, "clearBitmapAndView", "Error cleaning ImageView.", e);
        }
        try {
            if(clearBitmap && image != null) {
                image = null;
                (new Utilities()).showLogMemory("[" + PlayerAudio.this + "][clearBitmapAndView] Recycled and null Bitmap.");
            }
        } catch (Exception e) {
            Logger.e(PlayerAudio.this, "clearBitmapAndView", "Error cleaning Bitmap.", e);
        }
    }

    /**
     * Decides whether to loop. The timeout counts as 0 when resource is null or in loop mode, and
     * it is compared directly with getDuration, which is in milliseconds. Example: timeout 30000
     * and duration 25000 give a difference of 5000, which is above 3000, so an unsynchronized
     * player loops. Timeout 26000 gives a difference of 1000, so playback just ends.
     */
    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        String traceLabel = "onCompletion [resource:" + (resource != null? resource.getFilename():"null") + "]";
        if(onError){
            Logger.w(this,traceLabel,"video with error");
            return;
        }
        long resourceTimeOut = ((resource != null && !resource.isModeLoop())?resource.getTimeout():0);
        long timeDiff = Math.abs(resourceTimeOut - mediaplayer.getDuration());
        if(!modeSynchronized && (resourceTimeOut == 0 || timeDiff > 3000)) {
            // The seek to 0 completes in onSeekComplete, which restarts playback because this flag
            // is true.
            playAfterSeek = true;
            mediaPlayer.seekTo(0);
            Logger.i(this,traceLabel,"auto looping");
        } else {
            Logger.i(this,traceLabel,"finished (no looping) [timeout:" + resourceTimeOut + "][timeDiff:" + timeDiff + ">3000]");
        }
    }

    /**
     * Maps the error codes to names for the log only; values that match no case stay "UNKNOWN".
     */
    @Override
    public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
        String traceLabel = "onError [resource:" + (resource != null? resource.getFilename():"null") + "]";
        onError = true;

        String whatCod = "UNKNOWN";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                whatCod = "MEDIA_ERROR_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatCod = "MEDIA_ERROR_SERVER_DIED";
                break;
        }
        String extraCod = "UNKNOWN";
        switch (extra){
            case MediaPlayer.MEDIA_ERROR_IO:
                extraCod = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                extraCod = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extraCod = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extraCod = "MEDIA_ERROR_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                extraCod = "MEDIA_ERROR_SYSTEM";
                break;
        }
        Logger.e(this, traceLabel, "MediaPlayer[" + what + ":" + whatCod + "][" + extra + ":" + extraCod + "]");
        // Returning false makes MediaPlayer call onCompletion as well, where the onError flag set
        // above stops any looping.
        return false;
    }

    /**
     * Marks the player ready. A pending position takes priority: the seek is issued, and
     * onSeekComplete starts playback if it is wanted. Otherwise the player starts at once if play
     * has already run.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if(position > 0){
            player.seekTo(position);
            // Reset so that a later preparation does not seek again.
            position = 0;
        } else if(playAfterSeek) {
            player.start();
        }

    }

    /**
     * Handles both the position restore and the auto-loop seek. It starts playback only if stop
     * has not cleared playAfterSeek in the meantime.
     */
    @Override
    public void onSeekComplete(MediaPlayer player) {
        if(prepared && playAfterSeek) player.start();
    }
}
