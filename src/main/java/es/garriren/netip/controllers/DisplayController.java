/*
 * Holds at most one display driver, chosen by name from configuration, and routes display requests
 * to it. updateConfig, the Config.ConfigInterface callback, clears the current driver and then
 * loads the named class from the display_drivers package by reflection. The static EXECUTE methods
 * accept a request by name or by enum, tell SleepModeManager about power on and off when the core
 * config allows it, and return the driver's reply or a bracketed error text. Replacing the driver
 * and executing the enum form both lock on the DisplayController class, so a request never runs
 * while the driver is being swapped.
 */
package es.garriren.netip.controllers;

import es.garriren.netip.controllers.display_drivers.DisplayDriverBase;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.config.ConfigDisplay;
import es.garriren.netip.managers.SleepModeManager;
import es.garriren.netip.utils.Logger;

import java.util.Map;

public class DisplayController implements Config.ConfigInterface {

    private static DisplayController instance = null;

    public static DisplayController getInstance()
    {
        if(DisplayController.instance == null)
           DisplayController.instance = new DisplayController();
        return DisplayController.instance;
    }

    public static boolean HAS_INSTANCE(){
        // True once updateConfig has loaded a driver; creates the controller first if it does not
        // exist yet.
        return (getInstance().displayController != null);
    }

    private DisplayDriverBase displayController = null;

    /**
     * A missing driver is reported before the name is checked. An unknown or null name makes
     * valueOf throw, which yields '[UNKNOWN_REQUEST][name]'.
     */
    public static String EXECUTE(String request, Map<String, String> data)
    {
        if(getInstance().displayController != null)
        {
            DisplayDriverBase.REQUEST requestEnum = null;
            try {
                requestEnum = DisplayDriverBase.REQUEST.valueOf(request);
            }catch (Exception ex){}

            if(requestEnum == null)
            {
                Logger.e(DisplayController.class,"EXECUTE", "Undefined request [" + request + "]");
                return "[UNKNOWN_REQUEST][" + request + "]";
            }

            return EXECUTE(requestEnum, data);
        }
        Logger.w(DisplayController.class,"EXECUTE", "controller not associated.");
        return "[NO_DRIVER_LOADED]";
    }

    /**
     * SleepModeManager is notified even when no driver is loaded, so POWER_OFF still sleeps and
     * then returns '[NO_DRIVER_LOADED]'.
     */
    public static synchronized String EXECUTE(DisplayDriverBase.REQUEST request, Map<String, String> data)
    {
        // notify sleepManager
        if(Config.getInstance().getCore().allowSleepManager())
        {
            if(request.equals(DisplayDriverBase.REQUEST.POWER_OFF))
                SleepModeManager.sleep();

            else if(request.equals(DisplayDriverBase.REQUEST.POWER_ON))
                SleepModeManager.wakeUp();
        }

        if(getInstance().displayController != null)
        {
            String _TXT_request = String.valueOf(request);
            String _TXT_data = String.valueOf(data);
            Logger.i(DisplayController.class, "EXECUTE", "executing [" + _TXT_request + "][" + _TXT_data + "]");
            return getInstance().displayController.execute(request, data);
        }
        Logger.w(DisplayController.class,"EXECUTE", "controller not associated.");
        return "[NO_DRIVER_LOADED]";
    }

    private DisplayController() {}

    @Override
    public void updateConfig(Config config)
    {
        // Holds the same class lock as the enum EXECUTE, which keeps requests out while the old
        // driver is cleared and the new one installed.
        synchronized (DisplayController.class) {
        // clear driver before
        if(this.displayController != null)
        {
            // The old driver is always cleared first, so a null config, an empty driver name or a
            // failed load leaves no driver at all.
            this.displayController.clear();
            this.displayController = null;
        }

        // get config
        ConfigDisplay config_tv = (config == null)
                ? null
                : config.getDisplayManager();

        // validating driver
        if (config_tv != null && (config_tv.getDriver() == null || config_tv.getDriver().length() == 0))
        {
            config_tv = null;
        }


        if (config_tv == null)
            return;

        // loading driver
        String driverClass = "es.garriren.netip.controllers.display_drivers." + config_tv.getDriver();
        try
        {
            Class<?> cls = Class.forName(driverClass);
            // newInstance needs an accessible no-argument constructor, and a class that is not a
            // DisplayDriverBase fails the cast. Either failure is logged and leaves
            // displayController null.
            this.displayController = (DisplayDriverBase) cls.newInstance();

            String _log = String.valueOf(this.displayController);
            Logger.i(DisplayController.class, "SET_CONFIGURATION", "Driver loaded for " +  driverClass + " [" + _log + "]");
        }catch (Exception ex){
            Logger.e(DisplayController.class, "SET_CONFIGURATION", "Can't load driver requested [" + driverClass + "]", ex);
            return;
        }


        // asociate to driver
        this.displayController.setConfigTV(config_tv);
        }
    }

}
