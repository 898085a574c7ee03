package es.garriren.netip.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.utils.Logger;

/**
 * Class to provide general method about permission checking.
 */
public class PermissionsManager {

    /**
     * Filled by the instance initializer according to SDK_INT. On API 33 (Android 13) and above,
     * the READ_MEDIA_* permissions introduced in that level are added.
     */
    private final String[] permissions;

    {
        // Compatibility for old and new Android versions (33).
        if (Build.VERSION.SDK_INT < 33) {
            permissions = new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    /**
     * Static method to get instance of permissions manager.
     *
     * @return {@link PermissionsManager} instance.
     */
    public static PermissionsManager getInstance() {
        // Returns a new instance on every call. Nothing is shared, so changes to the array from
        // getPermissions() stay in that instance.
        return new PermissionsManager();
    }

    /**
     * Method to get array of default permissions used in the applications.
     * <br>
     *
     * @return Array of permissions.
     */
    public String[] getPermissions() {
        return permissions;
    }

    /**
     * We check the current write permission to the external storage.
     */
    public boolean hasWritePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * We check the current read permission to the external storage.
     */
    public boolean hasReadPermission() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Method to check if the given permission has been granted or not.
     *
     * @param permission Permission to check String. Should be one of the constants provided by {@link Manifest.permission}
     * @return True if we have the permission and false otherwise.
     */
    public boolean hasPermission(final String permission) {
        return hasPermission(null, permission);
    }

    /**
     * Method to check if the given permission has been granted or not. In case no context is available, it
     * will return false.
     *
     * @param context {@link Context} to use it to check the permission. In case it is null we will use the provided by
     * {@link AndroidController}.
     * @param permission Permission to check String. Should be one of the constants provided by {@link Manifest.permission}
     * @return True if we have the permission and false otherwise.
     */
    public boolean hasPermission(Context context, final String permission) {
        // Returning false here means "no context" cannot be told apart from "not granted".
        if (context == null) context = AndroidController.getContext();
        if (context == null) {
            Logger.m(this, "hasPermission", "No context available.");
            return false;
        } else {
            // ContextCompat handles the runtime-permission check across API levels.
            return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission);
        }
    }
}
