package es.garriren.netip.managers;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * To manage kiosk mode.
 */
public class KioskModeManager implements Config.ConfigInterface {
    /**
     * Lazily created singleton. The constructor registers it as a Config observer, so every later
     * config change recomputes the lock task allow-list.
     */
    private static KioskModeManager instance;
    private final MyDevicePolicyManager dpm;

    private KioskModeManager() {
        dpm = MyDevicePolicyManager.getInstance();
        // Registering before the first sync means config updates that arrive after construction
        // are not missed.
        Config.addObserver(this);
        // Initialize the packages we want to add to the white list.
        String[] packages = getAllPackages();
        addPackagesToWhiteList(packages);
    }

    public static KioskModeManager initialize() {
        if (instance == null) {
            instance = new KioskModeManager();
        }
        return instance;
    }

    /**
     * Method called when Config is updated. So we only check to add or no some package.
     * @param configNew Config.
     */
    @Override
    public void updateConfig(Config configNew) {
        String[] packages = getAllPackages();
        addPackagesToWhiteList(packages);
    }

    /**
     * Method to set the packages into DPM. These packages will be whitelisted and elements defined
     * by the packages will be able to be displayed on the screen even though the Kiosk Mode is set.
     * @param packages Array of packages to manage.
     */
    private void addPackagesToWhiteList(String[] packages) {
        // Lock task packages can only be set by the device owner app. Without it, both
        // construction and updates do nothing.
        if (!dpm.isDeviceOwnerApp()) {
            Logger.w(this, "addPackagesToWhiteList", "No DPM is enabled! Do Nothing.");
            return;
        }
        boolean addPackages = true;
        // First check if we already have packages.
        String[] currentPackages = dpm.getLockTaskPackages();
        // The write and kiosk restart are skipped only when the stored list has the same length
        // and contains every computed package, in any order. A null or empty stored list always
        // triggers a write.
        if (currentPackages != null && currentPackages.length > 0) {
            if (currentPackages.length != packages.length) {
                addPackages = true;
            } else {
                addPackages = false;
                List<String> listOfPackages = Arrays.asList(currentPackages);
                for (String pkg : packages) {
                    if (!listOfPackages.contains(pkg)) {
                        addPackages = true;
                        break;
                    }
                }
            }
        }

        if (addPackages) {
            Logger.i(this, "addPackagesToWhiteList", "New packages added to lock task white list. Packages: " + java.util.Arrays.toString(packages));
            // Add the packages and restart kiosk to apply these changes in the elements defined by the packages.
            dpm.setLockTaskPackages(packages);
            restartKiosk();
            Logger.i(this, "addPackagesToWhiteList", "Packages added and Kiosk restart done!");
        }
    }

    /**
     * Reset the Kiosk Mode. This will be done by calling to stop kioskModeManager and then start it.
     */
    private void restartKiosk() {
        // With no display interface the list is still written, but it only takes effect at the
        // next kiosk start.
        DisplayInterface display = AndroidController.getDisplayInterface();
        if (display != null) {
            display.stopKioskMode();
            display.startKioskMode();
        }
    }

    /**
     * Method to get all packages which are used by our system.
     * @return String array with the corresponding packages.
     */
    private String[] getAllPackages() {
        // Our package and the two settings packages are always present, even when Config is not
        // loaded.
        final List<String> packages = new ArrayList<>();

        // Add our packages.
        packages.add(Constants.PACKAGE_NAME);
        // Add essential packages
        packages.add("com.android.settings");
        packages.add("com.android.tv.settings");

        // Get info from Config.
        Config config = Config.getInstance();
        if (config != null) {
            // Adds WebApp source and target package name if they are different than ours.
            if (config.getWebApp() != null) {
                final String webAppPackageName = config.getWebApp().getSourcePackage();
                final String webAppPackageNameClone = config.getWebApp().getTargetPackage();
                // Adds to the list depending on the packages are different than ours or not.
                if (webAppPackageName.equals(Constants.PACKAGE_NAME) || webAppPackageNameClone.equals(Constants.PACKAGE_NAME)) {
                    // We have the same packageName as the one used in the target app, so we add only the different one.
                    if (webAppPackageName.equals(Constants.PACKAGE_NAME)) {
                        packages.add(webAppPackageNameClone);
                    } else {
                        packages.add(webAppPackageName);
                    }
                } else {
                    // As the webApp package name is different than ours, we add it.
                    packages.add(webAppPackageName);
                    packages.add(webAppPackageNameClone);
                }
            }
            // Adds extra packages added through Configuration.
            if (config.getCore().getModulesExtra() != null) {
                // Extra modules from the core config are treated as package names and appended as
                // given.
                String[] extraPackages = config.getCore().getModulesExtra();
                if (extraPackages.length > 0) {
                    packages.addAll(Arrays.asList(extraPackages));
                }
            }
            Logger.i(this, "getAllPackages", "Obtained all packages used by our system. Packages: " + packages);
        }
        return packages.toArray(new String[0]);
    }
}
