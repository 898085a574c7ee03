/*
 * Adds to the download progress callbacks the view operations a controller drives: toast messages,
 * captured images, status images that a flag shows or hides, kiosk mode, the launcher action, and
 * the web app that a barcode may open. It also exposes the context and the main and root views.
 */
package es.garriren.netip.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import es.garriren.netip.entities.config.ConfigWebApp;

/**
 * Interface to Communicate CONTROLLER - VIEW
 */
public interface DisplayInterface extends DownloadInterface {
    void showToastMessage(final String message, final int type);
    void showImageCaptured(final Bitmap capture, final long time);
    void showImagePendingActions(final boolean flag);
    void showImageNoEvents(final boolean flag);
    void showImageErrorDownloadingTheme(final boolean flag);
    void showImageErrorDownloading(final boolean flag);
    void showIdentify(final long time);

    void startKioskMode();
    void stopKioskMode();
    void executeActionLauncher();
    void setWebApp(ConfigWebApp webApp);
    boolean launchWebApp(String barcode);
    Context getContext();
    View getMainLayout();
    View getRootView();
}
