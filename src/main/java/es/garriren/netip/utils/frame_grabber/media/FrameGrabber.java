package es.garriren.netip.utils.frame_grabber.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import es.garriren.netip.utils.Logger;

/**
 * Grabs one frame of a video at a target size: setDataSource, setTargetSize, init, then
 * getFrameAtTime as often as needed, and release.
 */
public class FrameGrabber {

    private String path;
    private int width = 0;
    private int height = 0;
    private MediaMetadataRetriever retriever;

    public void setDataSource(String path) {
        this.path = path;
    }

    public void setTargetSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void init() {
        release();
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
    }

    /**
     * @param timeUs position in microseconds; the nearest sync frame is taken
     * @return the frame at the target size (its own size when none is set), or null
     */
    public Bitmap getFrameAtTime(long timeUs) {
        if (retriever == null) {
            throw new IllegalStateException("FrameGrabber not initialized");
        }
        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (frame == null || width <= 0 || height <= 0 || (frame.getWidth() == width && frame.getHeight() == height)) {
            return frame;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        if (scaled != frame) {
            frame.recycle();
        }
        return scaled;
    }

    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.w(this, "release", "Error releasing retriever.", e);
            }
            retriever = null;
        }
    }
}
