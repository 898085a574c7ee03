/*
 * Removes an installed package and then waits up to about ten seconds for it to disappear. On
 * Android 9 (P) and later it calls PackageInstaller.uninstall. Before that it runs pm uninstall,
 * through su on rooted devices. execute returns null once the package is gone, and an error tag if
 * the call throws or the package is still present.
 */
package es.garriren.netip.utils.system;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UninstallApk {

    private static final int MAX_WAIT_TRIES = 10;

    private final Context context;
    private final String packageName;

    public UninstallApk(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public String execute() {
        PackageManager pm = context.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                fromPieAbove(pm);
            } else {
                beforePie();
            }
        } catch (Exception e) {
            Logger.e(this, "execute", "Error uninstalling.");
            return "[ERROR_EXECUTING_UNINSTALL][" + e + "]";
        }
        // Each pass sets success before the lookup and clears it afterwards, and only
        // NameNotFoundException leaves the loop with success still true. For example, if the
        // package vanishes on the third check, the loop exits after about three seconds and
        // returns null. If it is still present after ten checks, the REQUIRES_PIE tag is returned.
        boolean success = false;
        int wait = MAX_WAIT_TRIES;
        while (wait-- > 0) {
            success = true;
            try {
                Thread.sleep(1000);
                pm.getPackageInfo(packageName, 0);
            } catch (InterruptedException e) {
                // An interrupted sleep still falls through to success = false and uses up a try.
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                break;
            }
            success = false;
        }
        return success ? null : "[REQUIRES_PIE]";
    }

    private void fromPieAbove(PackageManager pm) {
        PackageInstaller installer = pm.getPackageInstaller();
        // The PendingIntent receives the uninstall status; it uses request code 0 and carries no
        // extras.
        Intent intent = new Intent(context, UninstallApk.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        installer.uninstall(packageName, pendingIntent.getIntentSender());
    }
    
    private void beforePie() throws IOException, InterruptedException {
        // Same command scheme as InstallApk: pm runs directly, or, when rooted, su is fed the
        // command on its standard input.
        String[] args = {""};
        if (Constants.IS_ROOTED) {
            args = new String[]{"su", ""};
        }
        args[args.length - 1] = "pm uninstall " + packageName;
        Process process = Runtime.getRuntime().exec(args[0].split(" "));
        try {
            InputStream inputStream = process.getInputStream();
            OutputStream outputStream = process.getOutputStream();
            for (int i = 1; i < args.length; i++) {
                outputStream.write((args[i] + "\n").getBytes(Constants.CHARSET));
                outputStream.flush();
            }
            outputStream.close();
            inputStream.close();
            // Waits for pm or su to exit before destroy runs in the finally block.
            process.waitFor();
        } finally {
            // destroy also closes the process's streams.
            process.destroy();
        }
    }
}
