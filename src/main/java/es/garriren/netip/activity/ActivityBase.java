package es.garriren.netip.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import es.garriren.netip.R;
import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.controllers.ThemeController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.config.ConfigWebApp;
import es.garriren.netip.interfaces.AndroidInterface;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.managers.PermissionsManager;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.utils.ActionLauncher;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

/**
 * Base of the player's screens: layout, theme, registration with AndroidController, kiosk mode,
 * progress, toasts and overlays, and a handler on the main looper for the subclasses.
 */
public abstract class ActivityBase extends Activity implements DisplayInterface, AndroidInterface,
        ThemeController.ThemeControllerInterface, Config.ConfigInterface {

    abstract int getLayoutId();

    void handlerMessage(Message msg) {
    }

    protected final BaseHandler HANDLER = new BaseHandler(this);

    /** Request code of the runtime permissions asked at the start. */
    private static final int PERMISSIONS_REQUEST = 5004;
    /** The application (one per start of the process) whose screens have asked for the runtime permissions. */
    private static Application permissionsAskedIn;

    protected static class BaseHandler extends Handler {
        private final ActivityBase activity;

        BaseHandler(ActivityBase activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.handlerMessage(msg);
        }

        public void sendMessage(int what) {
            sendMessage(what, null);
        }

        public void sendMessage(int what, Object obj) {
            sendMessage(obtainMessage(what, obj));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        applyTheme();
        if (Build.VERSION.SDK_INT >= 23 && permissionsAskedIn != getApplication()) requestMissingPermissions();
    }

    /** Asks once per start for the default permissions not granted yet; each screen works on while it waits. */
    private void requestMissingPermissions() {
        PermissionsManager permissions = PermissionsManager.getInstance();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions.getPermissions())
            if (!permissions.hasPermission(this, permission)) missing.add(permission);
        if (missing.isEmpty()) return;
        permissionsAskedIn = getApplication();
        requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidController.add(this);
        applyTheme();
        if (Settings.getInstance().getCore().isKioskModeEnabled()) startKioskMode();
        init();
    }

    @Override
    protected void onPause() {
        AndroidController.remove(this);
        Config.removeObserver(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AndroidController.remove(this);
        HANDLER.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** The overlay-permission request of ActivityDisplay.launchWebApp answers through its permission result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 202) onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        else super.onActivityResult(requestCode, resultCode, data);
    }

    protected void init() {
    }

    protected void applyTheme() {
        ThemeController theme = ThemeController.setInterface(this);
        theme.load();
        View main = findViewById(R.id.themeMain);
        if (main instanceof ViewGroup) theme.applyToMainLayout((ViewGroup) main);
        View progress = findViewById(R.id.progressBar);
        if (progress instanceof ProgressBar) theme.applyProgressBar((ProgressBar) progress);
    }

    @Override
    public void onClickButton(View view) {
    }

    @Override
    public void updateConfig(Config config) {
    }

    // == DownloadInterface ==

    @Override
    public String progressStart(final String fileToDownload, final int sizeToDownload) {
        runOnUiThread(() -> {
            ProgressBar bar = findViewById(R.id.progressBar);
            if (bar == null) return;
            bar.setMax(Math.max(sizeToDownload, 1));
            bar.setProgress(0);
            bar.setVisibility(View.VISIBLE);
        });
        return fileToDownload == null ? String.valueOf(System.currentTimeMillis()) : fileToDownload;
    }

    @Override
    public void progressValue(final String fileToDownload, final int sizeDownloaded) {
        runOnUiThread(() -> {
            ProgressBar bar = findViewById(R.id.progressBar);
            if (bar != null) bar.setProgress(sizeDownloaded);
        });
    }

    @Override
    public void progressFinish(final String fileToDownload) {
        runOnUiThread(() -> {
            ProgressBar bar = findViewById(R.id.progressBar);
            if (bar != null) bar.setVisibility(View.INVISIBLE);
        });
    }

    // == DisplayInterface ==

    @Override
    public void showToastMessage(final String message, final int type) {
        runOnUiThread(() -> Toast.makeText(this, message, type).show());
    }

    @Override
    public void showImageCaptured(final Bitmap capture, final long time) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(capture);
        showOverlay(image, time);
    }

    @Override
    public void showIdentify(final long time) {
        TextView text = new TextView(this);
        text.setText(Constants.PLAYER_ID + "\n" + Constants.LICENSE);
        text.setTextSize(64);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xC0000000);
        text.setGravity(Gravity.CENTER);
        showOverlay(text, time);
    }

    private void showOverlay(final View view, final long time) {
        runOnUiThread(() -> {
            final ViewGroup root = (ViewGroup) getWindow().getDecorView();
            root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            HANDLER.postDelayed(() -> root.removeView(view), time);
        });
    }

    @Override
    public void showImagePendingActions(boolean flag) {
    }

    @Override
    public void showImageNoEvents(boolean flag) {
    }

    @Override
    public void showImageErrorDownloadingTheme(boolean flag) {
    }

    @Override
    public void showImageErrorDownloading(boolean flag) {
    }

    @Override
    public void startKioskMode() {
        if (MyDevicePolicyManager.isInitialized() && MyDevicePolicyManager.getInstance().isDeviceOwnerApp()) {
            try {
                startLockTask();
            } catch (Exception e) {
                Logger.e(this, "startKioskMode", "Error starting lock task", e);
            }
        }
    }

    @Override
    public void stopKioskMode() {
        try {
            stopLockTask();
        } catch (Exception e) {
            Logger.e(this, "stopKioskMode", "Error stopping lock task", e);
        }
    }

    @Override
    public void executeActionLauncher() {
        runOnUiThread(() -> ActionLauncher.getInstance().launch(this));
    }

    @Override
    public void setWebApp(ConfigWebApp webApp) {
    }

    @Override
    public boolean launchWebApp(String barcode) {
        return false;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public View getMainLayout() {
        View main = findViewById(R.id.principal);
        return main != null ? main : findViewById(R.id.themeMain);
    }

    @Override
    public View getRootView() {
        return getWindow().getDecorView().getRootView();
    }

    @Override
    public void applyNsignCondition(DataConnection dataConnection) {
        PlayerController.RUN_CONDITION(dataConnection);
    }
}
