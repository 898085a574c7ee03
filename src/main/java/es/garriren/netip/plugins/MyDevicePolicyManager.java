/*
 * Wraps the platform device-policy service and this app's device-admin receiver component in a
 * process-wide singleton. init must run before getInstance returns anything but null, and
 * isInitialized lets callers check that. Every lock-task and lock-now call goes through the stored
 * service and passes the stored admin component as the acting admin.
 */
package es.garriren.netip.plugins;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import es.garriren.netip.utils.Constants;

public class MyDevicePolicyManager
{
    /**
     * Null until init is called; each later init call replaces it with a new wrapper built from
     * the given context.
     */
    private static MyDevicePolicyManager instance;

    public final DevicePolicyManager mDPM;
    public final ComponentName mAdminComponent;

    public static void init(Context context)
    {
        instance = new MyDevicePolicyManager(context);
    }

    public static MyDevicePolicyManager getInstance()
    {
        return instance;
    }

    public static boolean isInitialized()
    {
        return instance != null;
    }

    private MyDevicePolicyManager(Context context)
    {
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // The receiver is addressed as the package name plus a fixed class suffix, so the class
        // must live at that path inside the app's package.
        mAdminComponent = new ComponentName(context.getPackageName(), context.getPackageName()+".service_tasks.receivers.MyDeviceAdminReceiver");
    }

    public DevicePolicyManager getDPM()
    {
        return mDPM;
    }

    public ComponentName getAdminComponentName()
    {
        return mAdminComponent;
    }

    public boolean isDeviceOwnerApp()
    {
        // Asks about Constants.PACKAGE_NAME, not the context's package name used to build the
        // admin component.
        return mDPM.isDeviceOwnerApp(Constants.PACKAGE_NAME);
    }

    public void setLockTaskPackages(String[] packages)
    {
        // Writes only on API levels above 21; on older devices the call does nothing.
        if (Build.VERSION.SDK_INT > 21) {
            mDPM.setLockTaskPackages(mAdminComponent, packages);
        }
    }

    public String[] getLockTaskPackages()
    {
        // Reads only from Android O upward; earlier levels get an empty array rather than null.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? mDPM.getLockTaskPackages(mAdminComponent) : new String[]{});
    }

    public void clearLockTaskPackages()
    {
        // Clears by writing an empty list, with the same API-level guard as setLockTaskPackages.
        if (Build.VERSION.SDK_INT > 21) {
            mDPM.setLockTaskPackages(mAdminComponent, new String[]{});
        }
    }

    /**
     * Locks the screen at once through the policy service.
     */
    public void performDeviceLock()
    {
        mDPM.lockNow();
    }
}
