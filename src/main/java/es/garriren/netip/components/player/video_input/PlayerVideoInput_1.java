/*
 * Shows a camera preview on a SurfaceView using the legacy android.hardware.Camera API. getInput
 * picks the first camera index that matches the optional cameraId, width and height properties,
 * and stores it in item. Preview starts only once play() has run and the surface has been created;
 * start() checks both flags, so the two events can come in either order. stop() and
 * surfaceDestroyed release the camera and cancel any pending retry. A camera error schedules
 * start() again five seconds later.
 */
package es.garriren.netip.components.player.video_input;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;

import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.utils.Logger;

import java.util.List;
import java.util.Objects;

public class PlayerVideoInput_1 extends PlayerVideoInputBase
        implements SurfaceHolder.Callback {
    private SurfaceView view = null;
    private Camera camera = null;

    private boolean onPlay = false;
    private boolean onCreated = false;
    private Handler handler;

    private final Runnable retryCameraConnect = () -> start("retryCameraConnect");

    public PlayerVideoInput_1(Resource resource) {
        super(resource);
    }

    @Override
    public void getInput(String tag) {
        // Params
        Integer check_id = null;
        // A missing or non-numeric property makes parseInt throw (parseInt(null) throws
        // NumberFormatException). The filter then stays null, which means "no filter".
        try {
            check_id = Integer.parseInt(resource.getProperty("cameraId", null));
        } catch (Exception e) {}
        Integer check_width = null;
        try {
            check_width = Integer.parseInt(resource.getProperty("width", null));
        } catch (Exception e) {}
        Integer check_height = null;
        try {
            check_height = Integer.parseInt(resource.getProperty("height", null));
        } catch (Exception e) {}

        // Search
        int index = -1;
        int cameras = Camera.getNumberOfCameras();
        for (int i = 0; i < cameras; i++) {
            // Once index is set, the remaining cameras are skipped, so the lowest matching index
            // wins. With cameraId "1" and two cameras, only i = 1 is considered.
            if (index < 0) {
                if (check_id == null || check_id == i) {
                    if (check_width == null && check_height == null) {
                        index = i;
                    } else {
                        // The camera is opened only to read its supported preview sizes. On a
                        // match it stays open in the field and is reused below instead of being
                        // opened twice.
                        camera = Camera.open(i);
                        Camera.Parameters parameters = camera.getParameters();
                        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                        for (Camera.Size size : sizes) {
                            if ((check_width == null || size.width == check_width)
                                    && (check_height == null || size.height == check_height)) {
                                index = i;
                                break;
                            }
                        }
                        // With no matching size the camera must be released, so the next index can
                        // be opened and a non-matching camera is not left held.
                        if (index < 0) {
                            try {
                                camera.release();
                            } catch (Exception e) {
                                Logger.e(this, tag, "Error clearing camera", e);
                            } finally {
                                camera = null;
                            }
                        }
                    }
                }
            }
        }

        // Connect
        if (index >= 0) {
            try {
                // Reuse the camera already opened while checking sizes
                if (camera == null) {
                    camera = Camera.open(index);
                }
                // The lambda parameter shadows the camera field. The field is not cleared here, so
                // the retry restarts the preview on the same instance.
                camera.setErrorCallback((errNo, camera) -> {
                    camera.stopPreview();
                    if (handler == null) {
                        // The handler is bound to the looper of the thread running this callback.
                        // If that thread has no Looper, requireNonNull throws.
                        handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                    }
                    Logger.i(this, "ErrorCallback",
                            "Delaying retry camera connect 5 seconds.");
                    handler.postDelayed(retryCameraConnect, 5000);
                });
                // The size recorded here is always 1920x1080, whatever size matched; only the
                // camera id is used by start().
                item = new Item(String.valueOf(index),
                        new int[] {1920, 1080});
            } catch (Exception e) {
                // If opening fails, item keeps its earlier value, which is null on a first call,
                // so start() reports that no camera was found.
                Logger.e(this, tag, "Opening camera for id " + index, e);
            }
        }
    }

    @Override
    public void clear(String tag) {
        // Only detaches the preview display and drops the reference; stopping the preview and
        // releasing the camera happen in stop().
        if (camera != null) {
            try {
                camera.setPreviewDisplay(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }
    }

    @Override
    public View makeView(Context context) {
        view = new SurfaceView(context);
        // The view must come from here before play, because onCreated is set only by the
        // surfaceCreated callback registered on this holder.
        view.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void play(String tag) {
        onPlay = true;
        start(tag);
    }

    /**
     * onPlay is never reset, so after surfaceDestroyed calls this, a later surfaceCreated starts
     * the preview again by itself.
     */
    @Override
    public void stop(String tag) {
        // Stop schedules
        if (handler != null) {
            try {
                if (handler.hasCallbacks(retryCameraConnect)) {
                    handler.removeCallbacks(retryCameraConnect);
                }
            } catch (Exception e) {
                Logger.e(this, tag, "Removing Retry Camera Connect.", e);
            }
        }

        if (camera != null) {
            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                Logger.e(this, tag, "Releasing camera !", e);
            }
            camera = null;
        }
    }

    // SurfaceHolder.Callback

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        onCreated = true;
        start("surfaceCreated");
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        stop("surfaceDestroyed");
    }

    private void start(String tag) {
        if (onPlay && onCreated) {
            // item is set only by getInput, and getInput is reached below only after this check.
            // The caller must therefore run getInput before play, or nothing starts.
            if (item == null) {
                Logger.w(this, tag, "No camera found on system.");
                return;
            }
            if (view == null) {
                Logger.e(this, tag, "No view instance and exit to avoid crash.");
                return;
            }
            // After stop() has released the camera, it is reopened by rerunning the whole search,
            // which also replaces item.
            if (camera == null) {
                try {
                    getInput(tag);
                } catch (Exception e) {
                    Logger.e(this, tag, "Opening camera for id " + item.cameraId, e);
                }
            }
            if (camera == null) {
                Logger.e(this, tag, "No camera instance and exit to avoid crash.");
                return;
            }
            try {
                camera.setPreviewDisplay(view.getHolder());
                camera.startPreview();
            } catch (Exception e) {
                Logger.e(this, tag, "Opening camera for id " + item.cameraId, e);
                // Releasing and dropping the camera makes the next start open one again through
                // getInput().
                try {
                    camera.release();
                } catch (Exception ex) {
                    Logger.e(this, tag, "Releasing camera !", ex);
                }
                camera = null;
            }
        } else {
            Logger.d(this, tag,
                    "Waiting for play (" + onPlay + ") or created (" + onCreated + ").");
        }
    }
}
