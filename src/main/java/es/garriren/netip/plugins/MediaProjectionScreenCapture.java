package es.garriren.netip.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.ByteBuffer;

import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

/**
 * Screen capture through MediaProjection: the user grants a token once (ActivityMediaProjectionToken),
 * then the screen is mirrored into an ImageReader and the newest frame is kept for snapshot().
 */
public class MediaProjectionScreenCapture {

    private static final int REQUEST_CODE = 5001;
    private static MediaProjectionScreenCapture instance;

    public static synchronized MediaProjectionScreenCapture getInstance() {
        if (instance == null) {
            instance = new MediaProjectionScreenCapture();
        }
        return instance;
    }

    private boolean enabled = false;
    private int resultCode = 0;
    private Intent resultData = null;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private Image latestImage;
    private HandlerThread handlerThread;

    private MediaProjectionScreenCapture() { }

    public boolean isEnabled() { return enabled; }

    /**
     * From the settings file's core media_projection.
     */
    public void setEnabled() {
        setEnabled(Settings.getInstance().getCore().isMediaProjection());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (!this.enabled) {
            release();
        }
    }

    /**
     * True while capture is enabled but no token has been granted yet.
     */
    public synchronized boolean requireInit() {
        return enabled && projection == null;
    }

    /**
     * Asks the user for the capture token; the answer comes back to the activity's
     * onActivityResult with request code 5001.
     */
    public void init(Activity activity) {
        try {
            MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
        } catch (Exception e) {
            Logger.e(this, "init", "Can't request media projection token, screen capture disabled.", e);
            setEnabled(false);
        }
    }

    /**
     * Keeps the token and starts mirroring the screen. A token already in use is kept.
     */
    public synchronized void setInfo(int resultCode, Intent data, Context context) {
        this.resultCode = resultCode;
        this.resultData = data;
        if (!enabled || resultCode != Activity.RESULT_OK || data == null) {
            Logger.w(this, "setInfo", "No media projection started [enabled:" + enabled + "][resultCode:" + resultCode + "]");
            return;
        }
        if (projection != null) {
            Logger.d(this, "setInfo", "Media projection already running.");
            return;
        }
        try {
            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            final MediaProjection mediaProjection = manager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                Logger.w(this, "setInfo", "Media projection not granted.");
                return;
            }
            projection = mediaProjection;

            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);

            handlerThread = new HandlerThread("MEDIA_PROJECTION");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());

            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    synchronized (MediaProjectionScreenCapture.this) {
                        if (projection == mediaProjection) {
                            Logger.w(MediaProjectionScreenCapture.this, "onStop", "Media projection stopped.");
                            projection = null;
                            release();
                        }
                    }
                }
            }, handler);

            imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 3);
            imageReader.setOnImageAvailableListener(reader -> {
                synchronized (MediaProjectionScreenCapture.this) {
                    if (reader != imageReader) return;
                    try {
                        Image image = reader.acquireLatestImage();
                        if (image != null) {
                            if (latestImage != null) latestImage.close();
                            latestImage = image;
                        }
                    } catch (Exception e) {
                        Logger.w(MediaProjectionScreenCapture.this, "onImageAvailable", "Can't acquire image.", e);
                    }
                }
            }, handler);

            virtualDisplay = mediaProjection.createVirtualDisplay("SCREEN_CAPTURE",
                    metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
            Logger.i(this, "setInfo", "Media projection started [" + metrics.widthPixels + "x" + metrics.heightPixels + "]");
        } catch (Exception e) {
            Logger.e(this, "setInfo", "Can't start media projection.", e);
            release();
        }
    }

    public void saveInfo(Bundle bundle) {
        if (bundle != null && resultData != null) {
            bundle.putInt("result_code", resultCode);
            bundle.putParcelable("result_data", resultData);
        }
    }

    /**
     * @return the newest frame of the screen, or null when there is none yet
     */
    public synchronized Bitmap snapshot() {
        if (latestImage == null) {
            Logger.w(this, "snapshot", "No frame available.");
            return null;
        }
        try {
            Image.Plane plane = latestImage.getPlanes()[0];
            int width = latestImage.getWidth();
            int height = latestImage.getHeight();
            int rowStride = plane.getRowStride();
            ByteBuffer buffer = plane.getBuffer();
            buffer.rewind();
            // The last row may come without its padding, which copyPixelsFromBuffer would miss.
            if (buffer.remaining() < rowStride * height) {
                buffer = (ByteBuffer) ByteBuffer.allocate(rowStride * height).put(buffer).rewind();
            }
            Bitmap padded = Bitmap.createBitmap(rowStride / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            if (padded.getWidth() == width) {
                return padded;
            }
            Bitmap frame = Bitmap.createBitmap(padded, 0, 0, width, height);
            padded.recycle();
            return frame;
        } catch (Exception e) {
            Logger.e(this, "snapshot", "Error reading frame.", e);
            return null;
        }
    }

    private synchronized void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (latestImage != null) {
            latestImage.close();
            latestImage = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (projection != null) {
            MediaProjection mediaProjection = projection;
            projection = null;
            mediaProjection.stop();
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }
}
