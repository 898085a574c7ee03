/*
 * Static registry of the app's AndroidInterface objects. Each object that also implements
 * DisplayInterface or DownloadInterface goes into a matching extra list, and remove keeps the
 * three lists in step. The getters return the first entry of a list, or the last one for
 * getLastDownloadInterface, and null when that list is empty. openSettings opens the system
 * settings screen and has a fallback.
 */
package es.garriren.netip.controllers;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import es.garriren.netip.interfaces.AndroidInterface;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.interfaces.DownloadInterface;
import es.garriren.netip.utils.ConcurrentList;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommandActions;

public class AndroidController {

    private static final ConcurrentList<AndroidInterface> list = new ConcurrentList<>();
    private static final ConcurrentList<DisplayInterface> listDisplay = new ConcurrentList<>();
    private static final ConcurrentList<DownloadInterface> listDownload = new ConcurrentList<>();

    public static void add(AndroidInterface obj) {
        // One object can end up in up to three lists, depending on which interfaces it implements.
        list.add(obj);
        if (obj instanceof DisplayInterface)  { listDisplay.add((DisplayInterface) obj);  }
        if (obj instanceof DownloadInterface) { listDownload.add((DownloadInterface) obj); }
    }

    public static void remove(AndroidInterface obj) {
        list.remove(obj);
        if (obj instanceof DisplayInterface)  { listDisplay.remove((DisplayInterface)         obj); }
        if (obj instanceof DownloadInterface) { listDownload.remove((DownloadInterface)       obj); }
    }

    public static Context getContext() {
        // The context comes from the first registered object; callers must handle null before
        // anything is registered.
        return list.size() > 0 ? list.peekFirst().getContext() : null;
    }

    public static DisplayInterface getDisplayInterface() {
        return listDisplay.size() > 0 ? listDisplay.peekFirst() : null;
    }

    public static DownloadInterface getDownloadInterface() {
        return listDownload.size() > 0 ? listDownload.peekFirst() : null;
    }

    public static DownloadInterface getLastDownloadInterface() {
        return listDownload.size() > 0 ? listDownload.peekLast() : null;
    }



    /**
     * Tries the standard settings intent first. If that throws, it passes the TV and phone
     * settings package names to SystemCommandActions.openApp, and a second failure is only logged.
     */
    public synchronized static void openSettings(final Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        } catch (Exception e) {
            try {
                new SystemCommandActions().openApp(
                        context, new String[]{"com.android.tv.settings", "com.android.settings"}, null);
            } catch (Exception e1) {
                Logger.e(AndroidController.class, "openSettings", "Getting System Command instance.", e1);
            }
        }
    }

}
