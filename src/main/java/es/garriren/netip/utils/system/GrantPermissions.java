/*
 * Sets each permission a package requests to granted through the device policy manager, on Android
 * 6.0 (M) and later. The list is read from the package's requested permissions. When that cannot
 * be read, a fixed set of common runtime permissions is used instead. Each grant is attempted
 * separately and its failure only logged, so one rejected permission does not stop the rest.
 */
package es.garriren.netip.utils.system;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.utils.Logger;

public class GrantPermissions {

    private String[] permissions;

    public void execute(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.i(this, "execute", "Begin to assign permissions to '" + packageName + "'.");

            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    // GET_PERMISSIONS is needed for requestedPermissions to be filled in. A
                    // package that is not installed throws NameNotFoundException, which the catch
                    // below logs.
                    PackageInfo packagesInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                    if (packagesInfo != null) {
                        // requestedPermissions is null for a package that declares no permissions,
                        // and that null leads to the fallback list below.
                        permissions = packagesInfo.requestedPermissions;
                    }
                }
            } catch (Exception e) {
                Logger.e(this, "execute", "Getting permissions.", e);
            }

            if (permissions == null) {
                permissions = new String[] {
                        "ACCESS_COARSE_LOCATION", "ACCESS_FINE_LOCATION", "CAMERA", "READ_EXTERNAL_STORAGE",
                        "READ_PHONE_STATE", "READ_PRIVILEGED_PHONE_STATE", "RECORD_AUDIO", "WRITE_EXTERNAL_STORAGE"
                };
                // Prefixes each short name to form the full permission id. For example, CAMERA
                // becomes android.permission.CAMERA.
                for (int i = 0; i < permissions.length; i++) {
                    permissions[i] = "android.permission." + permissions[i];
                }
            }

            MyDevicePolicyManager manager = MyDevicePolicyManager.getInstance();
            // Without the policy manager no grant can be made, so the method ends here after the
            // permission lookup.
            if (manager == null) {
                Logger.e(this, "execute", "Policy manager not initialized !");
                return;
            }

            for (String permission : permissions) {
                try {
                    // Grants as the admin component. The call throws, for example a
                    // SecurityException, when this app is not the device or profile owner, and
                    // that is caught and logged for this permission alone.
                    manager.getDPM().setPermissionGrantState(manager.getAdminComponentName(), packageName, permission,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                } catch (Exception e) {
                    Logger.e(this, "execute", "Problems with permission : " + permission, e);
                }
            }
            Logger.i(this, "execute", "End of assignation.");
        } else {
            Logger.w(this, "execute", "Android version lower [device:" + Build.VERSION.SDK_INT +
                    " < required:" + Build.VERSION_CODES.M + "].");
        }

    }
}
