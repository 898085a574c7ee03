package es.garriren.netip.controllers;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.R;
import es.garriren.netip.service_tasks.InitProcessAsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Input devices feeding the display: a barcode scanner's keys and a camera's preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputsTest {

    @After
    public void leaveInitAsFound() {
        InitProcessAsync.CLEAR();
    }

    @Test
    public void scannerCodeInterruptsWithItsMappedPlaylistAndIsReported() throws Exception {
        List<String> reports = new CopyOnWriteArrayList<>();
        HttpServer server = PlaybackTest.serve(Map.of());
        server.createContext("/ws/reportAnalytics", ex -> {
            reports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        try {
            PlayerHost host = PlaybackTest.play(PlaybackTest.colours(60, ",\"conditions\":{\"8412\":\"content_3\"}"), "http://127.0.0.1:" + server.getAddress().getPort() + "/", false,
                    "},\"reports\":{\"trigger_num\":1},\"scanner\":{\"enabled\":true,\"name\":\"Scanner\",\"vendorId\":1234,\"productId\":5678");
            assertTrue(PlaybackTest.shows(host, 20000, Color.RED));
            InputDevice scanner = ShadowInputDevice.makeInputDeviceNamed("USB Barcode Scanner");
            ((ShadowInputDevice) Shadow.extract(scanner)).setVendorId(1234);
            ((ShadowInputDevice) Shadow.extract(scanner)).setProductId(5678);
            for (int key : new int[]{KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent event = new KeyEvent(action, key);
                    ((ShadowInputEvent) Shadow.extract(event)).setDevice(scanner);
                    host.current().dispatchKeyEvent(event);
                }
            }
            assertTrue(PlaybackTest.shows(host, 5000, Color.BLUE));
            assertEquals(PlayerController.PLAY_MODE.MODE_BARCODE, PlayerController.GET_INSTANCE().getItemActual().getMode());
            assertTrue(host.runUntil(10000, () -> reports.stream().anyMatch(r -> r.contains("\"eventCategory\":\"DEVICE_INPUT\"") && r.contains("\"eventValue\":\"8412\""))));
        } finally {
            server.stop(0);
        }
    }

    /** The camera2 session of the sandbox, keeping the repeating request it is given. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class RepeatingSession extends ShadowCameraCaptureSessionImpl {
        static CaptureRequest repeating;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
            repeating = request;
            return 1;
        }
    }

    /** Robolectric's camera2 device posts to the handler given; Android takes null for the calling thread's looper. */
    @Implements(CameraDeviceImpl.class)
    public static class LooperDevice extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler == null ? new Handler(Looper.myLooper()) : handler);
        }
    }

    @Test
    @Config(shadows = {RepeatingSession.class, LooperDevice.class})
    public void videoInputPreviewsTheCameraInItsZone() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", characteristics);
        RepeatingSession.repeating = null;
        PlayerHost host = PlaybackTest.play(PlaybackTest.playlist(PlaybackTest.zone(0, 0, 960, 540, "", "{\"id\":1,\"type\":\"video_input\",\"filename\":\"camera\",\"timeout\":60}")), "http://127.0.0.1:9/", false, "");
        TextureView[] view = new TextureView[1];
        assertTrue(host.runUntil(20000, () -> (view[0] = (TextureView) PlaybackTest.find(host.current().findViewById(R.id.principal), TextureView.class)) != null
                && view[0].getSurfaceTextureListener() != null));
        // Robolectric draws no TextureView: the host hands it its surface as the renderer would
        SurfaceTexture texture = new SurfaceTexture(0);
        view[0].setSurfaceTexture(texture);
        view[0].getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1920, 1080);
        assertTrue(host.runUntil(10000, () -> RepeatingSession.repeating != null));
        assertEquals(CameraMetadata.CONTROL_MODE_AUTO, (int) RepeatingSession.repeating.get(CaptureRequest.CONTROL_MODE));
    }
}
