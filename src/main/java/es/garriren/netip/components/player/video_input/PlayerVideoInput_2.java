/*
 * Shows a camera preview on a TextureView using the camera2 API. getInput lists the cameras that
 * match the optional cameraId, width and height properties, keeps the largest fitting output size
 * for each, and selects the first into item. play() starts a background handler thread and opens
 * the camera once the texture is available. The CameraDevice state callback then builds a preview
 * capture session, whose repeating request runs on that thread. Camera errors close the device and
 * call openCamera again five seconds later. stop() only cancels that retry and ends the thread,
 * while clear() closes the device and releases the surfaces.
 */
package es.garriren.netip.components.player.video_input;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.CameraController;
import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PlayerVideoInput_2 extends PlayerVideoInputBase {
    private TextureView view = null;
    private CameraDevice cameraDevice = null;
    private CaptureRequest.Builder captureRequestBuilder = null;
    private CameraCaptureSession cameraCaptureSessions = null;
    private ImageReader imageReader = null;
    /**
     * Kept so clear() can release it and a later preview can replace it without leaking the old
     * Surface.
     */
    private Surface previewSurface = null;

    /**
     * Created lazily, on the looper of the thread that receives the first camera error; it carries
     * only the retry runnable.
     */
    private Handler handler;

    private HandlerThread mBackgroundThread;
    /**
     * Used only as the callback handler for the repeating preview request; it is null outside
     * play/stop.
     */
    private Handler mBackgroundHandler;

    /**
     * Registered by play() only when the texture is not yet available; the camera is opened on the
     * first availability event.
     */
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture,
                                              int width, int height) {
            Logger.d(this, "onSurfaceTextureAvailable",
                    "Dimension " + width + "x" + height);
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture,
                                                int width, int height) {
            Logger.d(this, "onSurfaceTextureSizeChanged",
                    "Dimension " + width + "x" + height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
            Logger.d(this, "onSurfaceTextureDestroyed", "Surface was destroyed");
            // Returning true tells the TextureView to release the SurfaceTexture when it is
            // destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
        }
    };
    /**
     * openCamera passes a null handler, so these callbacks arrive on the looper of the thread that
     * called openCamera.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Logger.d(this, "onOpened", "Camera received and state opened");
            cameraDevice = camera;
            createCameraPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // No retry is scheduled on disconnect, so the preview stays down until play() or a
            // later error opens the camera again.
            Logger.d(this, "onDisconnected", "Camera was disconnected");
            try {
                camera.close();
            } catch (Exception e) {
                Logger.e(this, "onDisconnected", "Error closing camera device", e);
            } finally {
                cameraDevice = null;
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int i) {
            Logger.e(this, "onError", "Error with camera received [code:"
                    + i + "]");
            // The device passed in is closed first. cameraDevice is still null if the error came
            // before onOpened, which is when the in-use case reaches the else branch.
            camera.close();
            if (cameraDevice != null) {
                try {
                    cameraDevice.close();
                } catch (Exception e) {
                    Logger.e(this, "onError", "Error closing camera device", e);
                } finally {
                    cameraDevice = null;
                }
            } else {
                if (i == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE) {
                    CameraController.getInstance().clearMediaService();
                }
            }

            if (handler == null) {
                handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
            }
            Logger.i(this, "onError", "Delaying retry camera connect 5 seconds.");
            handler.postDelayed(retryCameraConnect, 5000);
        }
    };
    /**
     * The retry reopens the camera chosen in item without searching again.
     */
    private final Runnable retryCameraConnect = this::openCamera;

    public PlayerVideoInput_2(Resource resource) {
        super(resource);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void getInput(String tag) {
        // Get context
        item = null;
        @SuppressLint("UseRequireInsteadOfGet")
        Context context = (view != null)? view.getContext() : AndroidController.getContext();
        if (context == null) {
            Logger.e(this, tag, "No context available");
            return;
        }

        // Get camera
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            Logger.e(this, tag, "Can't open camera manager");
            return;
        }

        // Params
        String check_id = resource.getProperty("cameraId", null);
        Integer check_width = null;
        try {
            check_width = Integer.parseInt(resource.getProperty("width", null));
        } catch (Exception e) {}
        Integer check_height = null;
        try {
            check_height = Integer.parseInt(resource.getProperty("height", null));
        } catch (Exception e) {}

        // Search
        ArrayList<Item> itemList = new ArrayList<>();
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // A null or empty cameraId matches every camera; otherwise ids are compared
                // ignoring case.
                if (check_id == null || check_id.length() == 0 || check_id.equalsIgnoreCase(id)) {
                    CameraCharacteristics detail = cameraManager.getCameraCharacteristics(id);
                    StreamConfigurationMap map = detail.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        Size max = null;
                        // Sizes are asked for SurfaceTexture outputs, the kind of target a
                        // TextureView preview uses.
                        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                        for (Size size : sizes) {
                            Logger.d(this, tag, "Dimension for camera " + id + ": "
                                    + size.getWidth() + "x" + size.getHeight());
                            // A size replaces the current pick when it has a larger area and fits
                            // any width/height filter. For 1280x720 followed by 1920x1080 with no
                            // filter, 1920x1080 is kept.
                            if ((max == null
                                    || (long) max.getWidth() * max.getHeight()
                                    < (long) size.getWidth() * size.getHeight())
                                    && (check_width == null || check_width == size.getWidth())
                                    && (check_height == null || check_height == size.getHeight())) {
                                max = size;
                            }
                        }
                        // Cameras with no size that passes the filters are left out. With width
                        // 1280 and sizes 1920x1080, 1280x720 and 1280x960, the camera is kept at
                        // 1280x960.
                        if (max != null) {
                            itemList.add(new Item(id, new int[]{max.getWidth(), max.getHeight()}));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the whole search, but the items collected before it are still used
            // below.
            Logger.e(this, tag, "Getting video inputs data");
        }
        if (itemList.size() == 0) {
            Logger.e(this, tag, "No video input found.");
        } else {
            if (itemList.size() > 1) {
                Logger.w(this, tag, "More than one video input found. Choose first.");
            }
            // "First" follows the order of getCameraIdList.
            item = itemList.get(0);
        }
    }

    @Override
    public void clear(String tag) {
        // item may be null in these log messages; string concatenation prints it as "null".
        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (Exception e) {
                Logger.e(this, tag, "Closing camera device for " + item);
            } finally {
                cameraDevice = null;
            }
        }
        if (previewSurface != null) {
            try {
                previewSurface.release();
            } finally {
                previewSurface = null;
            }
        }
        if (imageReader != null) {
            try {
                imageReader.close();
            } catch (Exception e) {
                Logger.e(this, tag, "Closing image reader for " + item);
            } finally {
                imageReader = null;
            }
        }
    }

    @Override
    public View makeView(Context context) {
        view = new TextureView(context);
        return view;
    }

    @Override
    public void play(String tag) {
        int count = 3;
        // Waits up to three sleeps of 100 ms, on the calling thread, for makeView to have created
        // the view.
        while (view == null && count-- > 0) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (view == null) {
            Logger.e(this, tag, "View no loaded, can't play.");
            return;
        }
        Logger.d(this, tag, "Run preview");

        // A new background thread is created on each play; stop() quits and joins it.
        startBackgroundThread();

        // When the texture already exists the listener's availability event will not fire, so the
        // camera is opened right away.
        if (view.isAvailable()) {
            openCamera();
        } else {
            view.setSurfaceTextureListener(textureListener);
        }
    }

    @Override
    public void stop(String tag) {
        // Leaves the camera device and surfaces open; closing them is done by clear().
        try {
            stopBackgroundThread();
        } catch (Exception e) {
            Logger.e(this, tag, "While stopping video input", e);
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("Camera Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (handler != null) {
            try {
                if (handler.hasCallbacks(retryCameraConnect)) {
                    handler.removeCallbacks(retryCameraConnect);
                }
            } catch (Exception e) {
                Logger.e(this, "stopBackgroundThread",
                        "Removing Retry Camera Connect.", e);
            }
        }

        if (mBackgroundThread != null) {
            // quitSafely lets already-queued messages run, and join then waits for the thread to
            // end before the references are dropped.
            mBackgroundThread.quitSafely();
        }
        try {
            if (mBackgroundThread != null) {
                mBackgroundThread.join();
                mBackgroundThread = null;
            }
        } catch (InterruptedException e) {
            Logger.e(this, "stopBackgroundThread",
                    "Interrupted exception while exit", e);
        } catch (Exception e) {
            Logger.e(this, "stopBackgroundThread",
                    "While stopping background process", e);
        } finally {
            // Nulled even when the join fails, so a later preview request does not post to a
            // quitting looper.
            mBackgroundHandler = null;
        }
    }

    private void createCameraPreview() {
        try {
            int count = 5;
            // Because the test is count-- >= 0, this loop sleeps up to six times (count 5 down to
            // 0), at most 600 ms.
            while (view == null && count-- >= 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Logger.e(this, "createCameraPreview",
                            "Waiting for view instance", e);
                }
            }
            if (view == null) {
                Logger.e(this, "createCameraPreview",
                        "No view instance and exit to avoid crash.");
                return;
            }
            // This is null if the texture is not available. The NullPointerException then thrown
            // below is caught by the generic catch, and no preview is created.
            SurfaceTexture texture = view.getSurfaceTexture();
            Logger.d(this, "createCameraPreview",
                    "Size for buffer size: " + item.size[0] + "x" + item.size[1]);
            // The buffer takes the size chosen in getInput, so the camera streams at that size and
            // the TextureView scales it to the view.
            texture.setDefaultBufferSize(item.size[0], item.size[1]);
            // On a reopen after an error, the previous preview Surface is released before a new
            // one is made from the same texture.
            if (previewSurface != null) {
                previewSurface.release();
            }
            Surface surface = new Surface(texture);
            previewSurface = surface;
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(surface);
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surfaces.get(0));
            // A null handler delivers the session callbacks on the calling thread's looper, which
            // is the one that received onOpened.
            cameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // The device may have been closed by an error or clear() while the
                            // session was being configured; the session is then ignored.
                            if (cameraDevice == null) { return; }
                            cameraCaptureSessions = session;
                            updatePreview();
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            Logger.d(this, "onConfigurationFailed",
                                    "Receive event configure failed.");
                        }
                    }, null);

        } catch (CameraAccessException e) {
            Logger.e(this, "createCameraPreview", "Accessing to camera", e);
        } catch (Exception e) {
            Logger.e(this, "createCameraPreview",
                    "While creating capture video input instance.", e);
        }
    }

    private void openCamera() {
        if (item == null) {
            Logger.w(this, "openCamera", "No camera found, exit without try open camera.");
            return;
        }

        @SuppressLint("UseRequireInsteadOfGet")
        Context context = (view != null)? view.getContext() : AndroidController.getContext();
        if (context == null){
            Logger.e(this, "openCamera", "Context no available");
            return;
        }

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            Logger.e(this, "openCamera", "Camera Manager no available");
            return;
        }
        try {
            //noinspection ConstantConditions
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                cameraManager.openCamera(item.cameraId, stateCallback, null);
                Logger.d(this, "openCamera", "Identifier for camera opened " + item.cameraId);
            } else {
                Logger.e(this, "openCamera", "No camera permission and is required.");
            }
        } catch (CameraAccessException e) {
            Logger.e(this, "openCamera", "Opening camera " + item, e);
        }
    }

    private void updatePreview() {
        if (cameraDevice == null) {
            Logger.e(this, "updatePreview", "No camera device instance to make preview, exit");
            return;
        }
        if (captureRequestBuilder == null) {
            Logger.e(this, "updatePreview", "No capture request builder instance to make preview, exit");
            return;
        }
        // Auto control mode lets the device handle exposure, focus and white balance for the
        // preview.
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        try {
            // The repeating request keeps delivering preview frames to the surface until the
            // session is closed; no capture callback is set.
            cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Logger.e(this, "updatePreview", "Accessing camera", e);
        }
    }
}
