/*
 * Plays a video file or URL resource on a SurfaceView through Android's MediaPlayer, and hides the
 * zone's poster once frames are shown. loadData resets state and reads the video's size and
 * duration. play registers for surface callbacks, and surfaceCreated calls loadPlayer, which
 * prepares the player asynchronously. onPrepared and onInfo then start playback, or, in
 * synchronized mode, hold at the first frame until synchronizeStart. onCompletion and restart loop
 * through restartResource. The flags prepared, videoPrepared, playAfterSeek, onError and the saved
 * position are shared by these callbacks, so their order matters.
 */
package es.garriren.netip.components.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.utils.ActionLauncher;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Utilities;

import java.io.IOException;

public class PlayerVideo extends PlayerResource implements SurfaceHolder.Callback, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Created lazily by loadPlayer and released and nulled by cleanView, so a null value means the
     * next load builds a fresh instance with all five listeners.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Taken from the view in play; while it and mediaPlayer are both set, loadData can reload at
     * once instead of waiting for surfaceCreated.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Set by the error callback and cleared by play and onPrepared; while set, onCompletion skips
     * any restart.
     */
    private boolean onError = false;

    /**
     * Playback offset in milliseconds saved by stop when the player was playing, otherwise 0;
     * onPrepared seeks to it when it is above 0, and loadData resets it.
     */
    private int position = 0;
    /**
     * Second readiness flag: set at the first rendered frame in non-synchronized mode or whenever
     * a seek completes; isPrepared needs it together with prepared.
     */
    private boolean videoPrepared = false;
    /**
     * When true, the next onSeekComplete starts playback and clears it; it must be set before
     * seekTo is called so the callback sees it.
     */
    private boolean playAfterSeek = false;

    /**
     * Cached by getMetadata, which always assigns an instance, so it is non-null after that call;
     * loadData clears it for each new resource.
     */
    private Metadata metadata = null;

    // Para controlar el timing entre llamadas de repetición
    private long lastCallRestartResource = 0;

    /**
     * Resets every readiness and resume flag before the parent stores the new resource, so
     * callbacks from a previous load cannot mark the new one prepared.
     */
    @Override
    void loadData(int w, int h, Resource pResource, boolean modeSynchronized) {
        final String FUNC = "loadData [resource:" + pResource.getFilename() + "]";
        Logger.d(this, FUNC, "start");
        this.prepared = false;
        this.videoPrepared = false;
        this.position = 0;
        this.metadata = null;

        super.loadData(w, h, pResource, modeSynchronized);

        // Precarga de la información
        if ((mediaPlayer != null) && (surfaceHolder != null)) {
            Logger.i(this, FUNC, "Start player load");
            // A null holder keeps the display already set on the existing player, because
            // loadPlayer only calls setDisplay for a non-null holder.
            loadPlayer(null);
        }
        // Metadata is read here at the latest so later size queries use the cache instead of
        // opening the file again.
        if (metadata == null){
            getMetadata();
        }

        Logger.d(this, FUNC, "finish");
    }

    /**
     * Reports the video's own pixel size when it can be read, for example {1920, 1080}; with no
     * file, or a width or height of 0 from a failed read, the parent's size is used.
     */
    @Override
    protected int[] getResourceSize() {
        if (file == null || !file.exists()) {
            return super.getResourceSize();
        }

        final String FUNC = "getResourceSize [resource:" + (resource != null ? resource.getFilename() : "null") + "]";

        if (metadata == null) {
            getMetadata();
        }

        if (metadata.width == 0 || metadata.height == 0) {
            Logger.w(this, FUNC, "No metadata found, delegate on parent function.");
            return super.getResourceSize();
        }

        Logger.i(this, FUNC, "Metadata informed, send: " + metadata.width + "x" + metadata.height);
        return new int[]{metadata.width, this.metadata.height};
    }

    @Override
    public boolean isPrepared() {
        // In synchronized mode the two flags are set in turn: prepared at the first frame in
        // onInfo, then videoPrepared when the seek to 0 issued there completes.
        return this.prepared && this.videoPrepared;
    }

    @Override
    public void play() {
        final String TAG = "play [resource:" + (resource != null ? resource.getFilename() : "null") + "]";
        Logger.d(this, TAG, "start");
        // Does not start playback itself; loading begins only when the surface exists and
        // surfaceCreated fires. The cast relies on makeView having produced a SurfaceView.
        SurfaceView surfaceView = (SurfaceView) view;

        if (surfaceView == null) {
            Logger.w(this, TAG, "No view, do nothing.");
            return;
        }

        // Se limpia la marca de error
        onError = false;

        // The callback is added once; repeated play calls do not register it again until cleanView
        // nulls the holder.
        if (surfaceHolder == null) {
            Logger.i(this, TAG, "assigned surface holder");
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
        }
        Logger.d(this, TAG, "Finish");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d(this, "surfaceCreated [resource:" + (resource != null ? resource.getFilename() : "null") + "]", "come in");
        // The surface is now valid, so the player can be created or reset and given this holder as
        // its display.
        loadPlayer(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d(this, "surfaceChanged [resource:" + (resource != null ? resource.getFilename() : "null") + "]", "[format:" + format + "][" + width + "x" + height + "]");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        final String TAG = "onCompletion [resource:" + (resource != null ? resource.getFilename() : "null") + "]";
        // Si ha dado algún fallo, aborto ya que no tengo video que mostrar
        if (onError) {
            Logger.w(this, TAG, "video with error");
            return;
        }

        // Sin bucle, o si la duración coincide con el timeout de la zona, no se reinicia.
        if ((resource != null && !resource.isModeLoop()) || Math.abs(mp.getDuration() - this.playerZone.getTimeOut()) <= 100) {
            Logger.d(this, TAG, "Reach completion resource and NO invoke restart (" + mp.getDuration() + "-" + this.playerZone.getTimeOut() + ">100)");
        } else {
            Logger.d(this, TAG, "Reach completion resource and invoke restart (" + mp.getDuration() + "-" + this.playerZone.getTimeOut() + ">100)");
            restartResource(mp);
        }
    }

    /**
     * In synchronized mode playback starts at once only so that onInfo sees a first frame and can
     * pause at 0. Otherwise, after starting, a saved position is restored: a 100 ms wait, then
     * seekTo with playAfterSeek set, so onSeekComplete restarts playback and removes the poster.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        final String FUNC = "onPrepared[resource:" + (resource != null ? resource.getFilename() : "null") + "]";
        onError = false;

        if (modeSynchronized) {
            Logger.i(this, FUNC, "prepared [modeSynchronized]");
            mp.start();
        } else {
            Logger.d(this, FUNC, "start");
            try {
                mp.start();

                // Si en la posición hay algún valor,
                if (position > 0) {
                    try {
                        waitForState();
                        // A la espera de completar el seek, para hacer un play
                        playAfterSeek = true;
                        mediaPlayer.seekTo(position);

                        Logger.i(this, FUNC, "Going to point [" + position + "]");
                    } catch (Exception e) {
                        Logger.e(this, FUNC, "Error when going to [position:" + position + "]", e);
                    }

                }
            } catch (Exception e) {
                Logger.e(this, FUNC, "Error starting video", e);
            }
            Logger.d(this, FUNC, "finish");
        }
    }

    /**
     * Any completed seek marks the video ready, including the seek to 0 that onInfo issues in
     * synchronized mode and the loop seek in restartResource.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        final String TAG = "onSeekComplete[resource:" + (resource != null ? resource.getFilename() : "null") + "]";

        // En caso de repetición, se fuerza play, para que no este parado.
        this.videoPrepared = true;
        Logger.i(this, TAG, "seek completed and videoPrepared status updated");

        if (playAfterSeek) {
            playAfterSeek = false;
            mediaPlayer.start();
            quitPoster();
            Logger.i(this, TAG, "play after seek");
        }
    }

    /**
     * Acts only once per load: at the first rendered frame while prepared is still false. The loop
     * sleeps at most 8 times of 100 ms (cont runs 1 to 8) while the position is still 0. Returning
     * false leaves the event unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Logger.d(this, "onInfo", "what=" + what + " - extra=" + extra);
        if (!this.prepared) {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                final String TAG = "onInfo Rendering Start: [resource:" + (resource != null ? resource.getFilename() : "null") + "]";

                // Si estoy preparando, espero hasta tener un estado válido.
                int cont = 0;
                while (mp.getCurrentPosition() == 0 && ++cont < 9) {
                    waitForState();
                }

                // Synchronized players are parked at the start, paused, until synchronizeStart;
                // other players are ready now and drop the poster.
                if (modeSynchronized) {
                    mp.pause();
                    mp.seekTo(0);
                } else {
                    this.videoPrepared = true;
                    quitPoster();
                }

                this.prepared = true;
                Logger.i(this, TAG, "prepared status updated");
            }
        }
        return false;
    }

    /**
     * The codes are mapped to names only for the log. Returning false lets MediaPlayer go on to
     * call onCompletion, which sees onError set and does not restart.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        final String TAG = "onError [resource:" + (resource != null ? resource.getFilename() : "null") + "]";
        onError = true;
        String whatString;
        String extraString;

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatString = "MEDIA_ERROR_SERVER_DIED";
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                whatString = "MEDIA_ERROR_UNKNOWN";
                break;

            default:
                whatString = "UNKNOWN";
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                extraString = "MEDIA_ERROR_IO";
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                extraString = "MEDIA_ERROR_MALFORMED";
                break;

            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                extraString = "MEDIA_ERROR_SYSTEM";
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extraString = "MEDIA_ERROR_TIMED_OUT";
                break;

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extraString = "MEDIA_ERROR_UNSUPPORTED";
                break;

            default:
                extraString = "UNKNOWN";
        }

        Logger.e(this, TAG, "MediaPlayer[" + what + ":" + whatString + "][" + extra + ":" + extraString + "]");

        return false;
    }

    /**
     * With no view it returns at once and leaves the player untouched. Stopping before release
     * avoids releasing a playing player; the finally blocks null both fields even on failure so a
     * later load starts from scratch.
     */
    @Override
    public void cleanView() {
        final String TAG = "cleanView [resource:" + (resource != null ? resource.getFilename() : "null") + "]";
        if (view == null) {
            Logger.w(this, TAG, "no view associated, do nothing.");
            return;
        }

        // Liberar el media player
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                Logger.i(this, TAG, "media player cleared");
            }
        } catch (Exception e) {
            Logger.e(this, TAG, "Error clearing media player", e);
        } finally {
            mediaPlayer = null;
        }

        try {
            if (surfaceHolder != null) {
                // Removing the callback stops later surface events on this holder from reloading
                // the player.
                surfaceHolder.removeCallback(this);
                Logger.i(this, TAG, "surface holder cleared");
            }
        } catch (Exception e) {
            Logger.e(this, TAG, "Error clearing surface holder", e);
        } finally {
            surfaceHolder = null;
        }
        Logger.i(this, TAG, "video cleared");
    }

    @Override
    public View makeView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Saves the offset only while the player is actually playing, for example 4200 ms, before
     * clean runs; the saved value is used only if the player is loaded again without loadData
     * resetting it to 0.
     */
    @Override
    public void stop() {
        final String TAG = "stop [resource:" + (resource != null ? resource.getFilename() : "null") + "]";

        quitPoster();
        try {
            if ((view != null) && (mediaPlayer != null) && mediaPlayer.isPlaying()) {
                position = mediaPlayer.getCurrentPosition();
            } else {
                position = 0;
            }
            clean();
            Logger.i(this, TAG, "Video paused in [" + position + "]");
        } catch (Exception e) {
            Logger.e(this, TAG, "Error pausing video", e);
        }
    }


    /**
     * Immutable snapshot of the values read by getMetadata; any value that could not be read is 0.
     */
    private static class Metadata {
        private final int duration;
        private final int width;
        private final int height;

        private Metadata(int pDuration, int pWidth, int pHeight) {
            this.duration = pDuration;
            this.width = pWidth;
            this.height = pHeight;
        }

        @Override
        public String toString() {
            return "{PlayerVideo." + Metadata.class.getSimpleName() + "[size:" + this.width + "x" + this.height + ",duration:" + this.duration + "ms]}";
        }
    }

    /**
     * If the first frame has already been rendered and parked, playback starts now; otherwise
     * playAfterSeek is set so the seek to 0 that onInfo issues later starts playback when it
     * completes.
     */
    @Override
    void synchronizeStart() {
        super.synchronizeStart();

        final String FUNC = "synchronizeStart [resource:" + (resource != null ? resource.getFilename() : "null") + "]";
        Logger.i(this, FUNC, "!!!!");

        if (mediaPlayer != null) {
            if (this.prepared) {
                mediaPlayer.start();
                quitPoster();
            } else {
                playAfterSeek = true;
                Logger.w(this, FUNC, "Wait start until not prepared.");
            }
        }
    }

    @Override
    void restart() {
        // Uses the current player; the restart is ignored if another one happened less than 500 ms
        // earlier.
        restartResource(mediaPlayer);
    }

    /**
     * Each key is parsed in its own try block, so a missing or non-numeric value (extractMetadata
     * can give null) zeroes only that field. The retriever is released in all cases, and metadata
     * is assigned even after a total failure.
     */
    private void getMetadata() {
        final String TAG = "getMetadata [resource:" + (resource != null ? resource.getFilename() : "null") + "]";
        int sizeX = 0;
        int sizeY = 0;
        int duration = 0;
        try {

            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

            try {
            metaRetriever.setDataSource(resource.getPath());

            try {
                duration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                Logger.e(this, TAG, "Error getting duration from metadata.");
            }

            try {
                sizeX = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            } catch (Exception e) {
                Logger.e(this, TAG, "Error getting width from metadata.");
            }

            try {
                sizeY = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception e) {
                Logger.e(this, TAG, "Error getting height from metadata.");
            }

            } finally {
                metaRetriever.release();
            }

        } catch (Exception e) {
            Logger.e(this, TAG, "error calculating resource sizes [" + ((file == null) ? "null file" : file.getName()) + "]");
        }

        this.metadata = new Metadata(duration, sizeX, sizeY);
        Logger.i(this, TAG, "Resume metadata loaded: " + this.metadata);
    }


    /**
     * Returns early if the resource path is missing, or if there is neither a player nor a holder
     * to build one for. An existing player is stopped, given 100 ms, and reset to the idle state,
     * because MediaPlayer accepts setDataSource only there. prepareAsync returns at once;
     * onPrepared continues the flow. Failures are only logged.
     */
    private void loadPlayer(SurfaceHolder holder) {
        final String TAG = "loadPlayer [resource:" + (resource != null ? resource.getFilename() : "null") + "]";
        Logger.i(this, TAG, "[" + ((holder == null) ? "NO_HOLDER" : "WITH_HOLDER") + "][position:" + position + "]");

        checkFiles();

        if (!resource.existsPath()) {
            Logger.w(this, TAG, "[" + resource.getPath() + "] not exists.");
            return;
        }

        if (mediaPlayer == null && holder == null) {
            Logger.e(this, TAG, "Error loading, media player [Media and Holder NULL]");
            return;
        }

        try {
            if (mediaPlayer == null) {
                Logger.i(this, TAG, "Initializing media player instance.");
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);

            } else {
                Logger.i(this, TAG, "Media player instance exists.");
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        Logger.i(this, TAG, "Call to stop video.");

                        waitForState();
                    }
                } catch (Exception e) {
                    Logger.e(this, TAG, "Error when controlling status playing.", e);
                }

                try {
                    mediaPlayer.reset();

                } catch (Exception e) {
                    Logger.e(this, TAG, "Error while reset media player.", e);
                }

            }
            if (holder != null) {
                Logger.i(this, TAG, "Load holder in media player.");
                mediaPlayer.setDisplay(holder);
            }

            mediaPlayer.setDataSource(resource.getPath());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.e(this, TAG, "Error loading player.", e);
        }
    }

    /**
     * Returns null when the local file is absent; otherwise the image comes from
     * Utilities.getPoster with the stored poster.
     */
    Bitmap getPoster() {
        final String TAG = "getPoster [resource:" + (resource != null ? resource.getFilename() : "null") + "]";
        if (file != null && file.exists()) {
            Logger.d(this, TAG, "Come in to obtain poster");
            Utilities utilities = new Utilities();
            return utilities.getPoster(file, poster);
        }
        Logger.w(this, TAG, "No file exists.");
        return null;
    }

    /**
     * Fixed 100 ms pause on the calling thread, used to give the player time to change state; an
     * interrupt is only logged.
     */
    private void waitForState() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            Logger.e(this, "waitForState", "Give time to change state.", e);
        }
    }

    /**
     * Tarea que se encarga de borrar el poster inicial, cuando el vídeo actual ha sido cargado
     */
    private void quitPoster() {

        // Each call starts its own thread, waits 50 ms, queues a BLACK_TO_ZONE action with 'R' for
        // this zone, and asks the display interface to run the queued actions.
        new Thread(() -> {
            final String TAG = "quitPoster [resource:" + (resource != null ? resource.getFilename() : "null") + "]";
            Logger.d(this, TAG, "begin");
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                Logger.e(this, TAG, "error sleeping", e);
            }

            ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.BLACK_TO_ZONE, 'R', playerZone);
            Logger.i(this, TAG, "action launcher");

            displayInterface.executeActionLauncher();
            Logger.d(this, TAG, "finish");
        }).start();

    }

    /**
     * Reinicio del recurso que se está ejecutando.<br>
     *
     * @param mp MediaPlayer cuya duración se compara con el timeout del recurso.
     */
    private synchronized void restartResource(MediaPlayer mp) {
        final String TAG = "restartResource [resource:" + (resource != null ? resource.getFilename() : "null") + "]";
        if (resource == null) {
            Logger.e(this, TAG, "No resource info found !!!");
        } else {
            // Frecuencia mínima entre llamadas al método.
            long diffLastCall = System.currentTimeMillis() - lastCallRestartResource;
            if (diffLastCall < 500) {
                Logger.w(this, TAG, "Restart called before 500 millis (" + diffLastCall + "ms)");
                return;
            }
            // The timestamp is updated before the loop decision, so a call that then decides not
            // to loop still blocks restarts for the next 500 ms.
            lastCallRestartResource = System.currentTimeMillis();

            long diffResourceMP = Math.abs(mp.getDuration() - resource.getTimeout());
            // In loop mode, a timeout within 1000 ms of the video length is treated as 0, meaning
            // loop always. For example, length 10000 and timeout 10300 give timeOut 0, so the
            // video restarts; without looping, timeout 30000 gives a difference of 20000 (> 1000),
            // so it restarts; timeout 10500 gives 500, so it does not.
            long timeOut = ((resource.isModeLoop() && diffResourceMP < 1000) ? 0 : resource.getTimeout());
            long timeDiff = Math.abs(timeOut - mp.getDuration());

            Logger.d(this, TAG, "resourceLoop:" + resource.isModeLoop() + ",diffResourceMP:" + diffResourceMP + ",timeOut:" + timeOut + ",timeDiff:" + timeDiff + ",modeSynchro:" + modeSynchronized);

            // Synchronized players never loop here; their restart is left to synchronizeStart.
            if (!modeSynchronized && (timeOut == 0 || timeDiff > 1000)) {
                // Si es una url, se recarga el stream.
                if (resource.isURL()) {
                    try {
                        // Streams are reloaded from the source with a blocking prepare and then
                        // started directly, since seeking back may not apply to them.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(resource.getPath());
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e) {
                        Logger.e(this, TAG, "failed resetting stream");
                    }
                } else {
                    // Files loop by seeking to 0; onSeekComplete starts playback and removes the
                    // poster because this flag is set first.
                    playAfterSeek = true;

                    // Vuelve al inicio; el play se hace al completar el seek
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);

                    Logger.i(this, TAG, "auto looping");
                }
            } else {
                Logger.i(this, TAG, "finished (no looping) [timeout:" + timeOut + "][timeDiff:" + timeDiff + ">1000]");
            }
        }
    }

}
