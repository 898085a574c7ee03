package es.garriren.netip.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.config.ConfigCore;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.SystemCommand;
import es.garriren.netip.utils.SystemCommandActions;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single instance that watches connectivity through broadcasts and polling and notifies listeners.
 * While no network lasts, it restarts interfaces and may reboot the player.
 */
public class ConnectivityController {
    private static ConnectivityController instance;

    /**
     * 300000 ms = 5 minutes between no-connectivity checks.
     */
    private final long timerCheckBetween = 300000L;
    /**
     * 599000 ms, one second under 10 minutes, so the second 5-minute check passes the strict
     * comparison.
     */
    private final static long TIME_BETWEEN_RESTART_INTERFACES = 599000L;

    private Timer timerCheck = null;
    private long LAST_CONNECTION_TIME = System.currentTimeMillis();
    private String LAST_CONNECTION_INTERFACE = null;
    private long LAST_RESTART_INTERFACES = 0;

    /**
     * A concurrent queue lets onChange iterate over listeners while others are added or removed.
     */
    private final ConcurrentLinkedQueue<ConnectivityControllerInterface> listObjectsService = new ConcurrentLinkedQueue<>();
    private boolean availableModeIp = true;
    private boolean availableModeIfConfig = true;
    private boolean availableModeNetCfg = true;

    /** Receives intents broadcast when the connectivity changes */
    private final ConnectivityBroadcastReceiver receiver = new ConnectivityBroadcastReceiver();

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            Logger.i(this, "onReceive", "Receiver broadcast for connectivity.");
            new ThreadChangeReceived().start();
        }
    }

    // Variable with the connection data.
    private DeviceNetwork deviceNetworkActive = new DeviceNetwork("", "", "","","");

    protected class ThreadChangeReceived extends Thread {
        public ThreadChangeReceived() {
            super("THREAD_CHANGE_RECEIVE");
        }

        public void run() {
            onChange();
        }
    }

    private synchronized void onChange() {
        // Check if run in main. Should be use in onChange(Intent intent).
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.i(this, "onChange", "Run secondary thread.");
            ThreadChangeReceived tCR = new ThreadChangeReceived();
            tCR.start();
        } else {
            Logger.i(this, "onChange", "Checking data.");
            DeviceNetwork deviceNetwork = getDeviceNetworkActive();
            Logger.i(this, "onChange", "[deviceNetwork:" + deviceNetwork + "]");

            // Si estaba a null y sigue a null, o no son nulos pero no se han actualizado los datos. No hago nada.
            if ((deviceNetworkActive == null && deviceNetwork == null) ||
                    (deviceNetworkActive != null && deviceNetworkActive.equals(deviceNetwork))) {
                Logger.i(this, "onChange", "No changes [" + deviceNetwork + "]");
            } else {
                // Add to the log for know what change.
                Logger.i(this, "onChange", "update [pre:" + deviceNetworkActive + "][pos:" + deviceNetwork + "]");
                deviceNetworkActive = deviceNetwork;
                // Start timer for no connectivity.
                if (deviceNetwork == null) {
                    startTimerCheck();
                } else {
                    stopTimerCheck();
                }

                // Informar a los objetos que han cambiado los datos de red.
                for (ConnectivityControllerInterface cci : listObjectsService) {
                    cci.updateDeviceNetwork(deviceNetwork);
                }
            }
        }
    }


    private class TimerCheckTask extends TimerTask {
        public void run() {
            Logger.i(
                    ConnectivityController.this,
                    "TimerCheckTask.run", "Next check " +
                            Constants.SIMPLE_DATE_FORMAT.format(
                                    new Date(System.currentTimeMillis() + timerCheckBetween)
                            )
            );
            checkLastConnection();
        }
    }

    private class TimerSecondaryTask extends TimerTask {
        public void run() {
            // Realizo una comprobación de interfaces de red.
            // Si hay alguna nueva. Lanzo el evento de actualización.
            Boolean activeDevices = true;
            DeviceNetwork[] newDevices = getDevicesNetwork(activeDevices,activeDevices);
            // If any active, connected interface equals the stored one, the stored snapshot is
            // still valid and no change is raised.
            if (newDevices != null && newDevices.length > 0 && deviceNetworkActive != null) {
                for (DeviceNetwork network: newDevices) {
                    if (network.equals(deviceNetworkActive)) {
                        return;
                    }
                }
            }

            // Otherwise the first interface found stands for the current state. onChange then
            // works out the real active one.
            DeviceNetwork intefaceActive = null;
            if (newDevices != null && newDevices.length != 0) {
                intefaceActive = newDevices[0];
            }

            // Hay algún cambio.
            if ((intefaceActive == null && deviceNetworkActive != null) ||
                    (intefaceActive != null && deviceNetworkActive == null) ||
                    (intefaceActive != null && !intefaceActive.equals(deviceNetworkActive))) {
                Logger.d(this, "SecondaryTask", "Detected changes in interfaces connection!!");
                onChange();
            }
        }
    }

    private ConnectivityController(){
        // Iniciar el hilo que se encargará de ir emitiendo los eventos de recepción / cambios.
        ThreadChangeReceived tChR = new ThreadChangeReceived();
        // An initial check runs at once, before any receiver is registered.
        tChR.start();

        // Creo el timer secundario para detectar cambios,
        long timeSecondaryConnectivityCheck = Config.getInstance().getCore().getTimeSecondaryConnectivityCheck();
        // This timer polls at the configured period alongside the broadcasts, so a change the
        // broadcasts miss is still picked up. It is never cancelled.
        new Timer("ConnectivityControllerSecondary").schedule(new TimerSecondaryTask(), timeSecondaryConnectivityCheck, timeSecondaryConnectivityCheck);
    }

    private synchronized void startTimerCheck(){
        // Keeps a second timer from starting when a loss is reported again while the first timer
        // runs.
        if(timerCheck != null){
            Logger.i(this, "startTimerCheck", "Timer instance running.");
        }
        else{
            timerCheck = new Timer("TIMER_CHECK_CONNECTION");
            // The first run comes one period after the loss, 300000 ms = 5 minutes, then every 5
            // minutes until a network returns.
            timerCheck.schedule(new TimerCheckTask(), timerCheckBetween, timerCheckBetween);

            Logger.i(this, "startTimerCheck", "Run timer, next check: " + Constants.SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis() + timerCheckBetween)));
        }
    }

    private synchronized void stopTimerCheck(){
        if(timerCheck == null){
            Logger.i(this, "stopTimerCheck: ", "No instance running.");
        }
        else{
            timerCheck.cancel();
            timerCheck.purge();
            // Clearing the field lets startTimerCheck create a new timer on the next loss, since a
            // cancelled Timer cannot be scheduled again.
            timerCheck = null;
            Logger.i(this, "stopTimerCheck: ", "Instance finished.");
        }
    }

    /**
     * Get or generate the connectivity controller instance.
     * @return the instance of the ConnectivityController
     */
    static public ConnectivityController getInstance(){
        if(instance == null){
            instance = new ConnectivityController();
        }

        return instance;
    }


    /**
     * Register the receiver for connectivity changes.
     * @param context The context where the Android controller will be executed.
     */
    public void register(Context context){
        if(context != null) {
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(this.receiver, filter);

            Logger.i(this, "register", "registered in broadcast service.");

            // Run the verification of the interfaces. Need the context for ConnectivityManager
            ThreadChangeReceived tChR = new ThreadChangeReceived();
            // A fresh check runs now that the receiver is in place, because changes before
            // registration were not delivered to it.
            tChR.start();
        }
        else{
            Logger.w(this, "register", "no context where register to broadcast service.");
        }
    }

    /**
     * Unregister the broadcast receivers on Android context.
     * @param context The context where the Android controller will be executed.
     */
    public void unregister(Context context) {
        // context must not be null and must hold this registered receiver, or unregisterReceiver
        // throws.
        context.unregisterReceiver(this.receiver);
        Logger.i(this, "Unregister", "unregister broadcast service [" + context + "].");
    }

    public void addToService(ConnectivityControllerInterface cci){
        // Duplicates are ignored, so each listener is notified once per change.
        if(!listObjectsService.contains(cci)) {
            listObjectsService.add(cci);
            Logger.i(this, "addToService", "Object ["+cci+"] registered");
        }
        else{
            Logger.i(this, "addToService", "Object ["+cci+"] registered previously.");
        }
    }

    public void removeFromService(ConnectivityControllerInterface cci){
        try {
            // The log shows whether the listener was present.
            Logger.i(this, "removeFromService", "[" + cci + "][" + listObjectsService.remove(cci) + "]");
        }
        catch (Exception e){
            Logger.e(this, "removeFromService", "Error removing ["+cci+"]", e);
        }
    }


    public void setLastConnection(){
        LAST_CONNECTION_TIME = System.currentTimeMillis();
        try {
            // Records the interface in use when the connection was reported, or null when no
            // network is active. The reboot check logs that case as never connected.
            LAST_CONNECTION_INTERFACE = (deviceNetworkActive != null) ? deviceNetworkActive.name : null;
        }
        catch (Exception e){
            Logger.e(this, "setLastConnection", "Error getting network interface.", e);
        }

        Logger.i(this, "setLastConnection", "set ["+Constants.SIMPLE_DATE_FORMAT.format(new Date(LAST_CONNECTION_TIME))+"]["+LAST_CONNECTION_INTERFACE+"]");
    }

    /**
     * Runs on the check timer, which exists only while there is no network. Each call logs and
     * runs the interface restart check before the reboot check.
     */
    public void checkLastConnection(){
        Logger.w(
                this,
                "checkLastConnection",
                "No connectivity [last connection:"+
                        Constants.SIMPLE_DATE_FORMAT.format(new Date(LAST_CONNECTION_TIME)) +
                        "][" + LAST_CONNECTION_INTERFACE + "]"
        );

        checkInterfaceReset();
        checkPlayerReboot();
    }

    private void checkInterfaceReset(){
        // Check no connection last 10 minutes.
        if( TIME_BETWEEN_RESTART_INTERFACES < System.currentTimeMillis()-LAST_CONNECTION_TIME &&
            TIME_BETWEEN_RESTART_INTERFACES < System.currentTimeMillis()-LAST_RESTART_INTERFACES){
            Logger.w(this, "checkInterfaceReset", "Restart for active networks.");


            try{

                // Obtain active networks.
                DeviceNetwork[] networks = getDevicesNetwork(true, null);

                if(networks != null && networks.length != 0){
                    // Restart interfaces.
                    List<String> command = new ArrayList<>();
                    // All commands follow "su" in one list. Each interface is taken down, given 2
                    // s, and brought up again.
                    command.add("su");

                    for(DeviceNetwork net : networks){
                        command.add("netcfg "+net.name+" down");
                        command.add("sleep 2");
                        command.add("netcfg "+net.name+" up");
                    }

                    SystemCommand systemCommad = new SystemCommand();
                    systemCommad.execute(command.toArray(new String[0]));
                }
                else{
                    Logger.w(this, "checkInterfaceReset", "No interfaces actives !!!");
                    // Returning here skips the stamp below, so the restart is tried again on the
                    // next tick instead of waiting another 599000 ms.
                    return;
                }

            }
            catch (Exception e){
                Logger.e(this, "checkInterfaceReset", "Error while restart network interface.", e);
            }

            // Set the reset time.
            LAST_RESTART_INTERFACES = System.currentTimeMillis();
        }
    }

    private void checkPlayerReboot(){
        ConfigCore configCore = Config.getInstance().getCore();
        long timeWithoutConnectionBeforeReset = configCore.getTimeWithoutConnectionBeforeReset();

        // Zero or a negative value disables the reboot. Otherwise the time since the last reported
        // connection must exceed it.
        if(timeWithoutConnectionBeforeReset > 0 && timeWithoutConnectionBeforeReset < System.currentTimeMillis()-LAST_CONNECTION_TIME) {

            String range = configCore.getRangeResetWithoutConnection();

            // A null or empty range allows the reboot at any hour.
            if ((range != null) && (range.length() > 0)) {
                // Check rank format
                if(!Pattern.matches("\\d{2}:\\d{2} \\d{2}:\\d{2}", range)){ // 00:00 00:00
                    Logger.w(this, "checkPlayerReboot", "Wrong range format [" + range + "] for reboot, no connectivity.");
                }
                else{
                    String[] dates = range.split(" ");
                    String current = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

                    // Zero-padded 24-hour "HH:mm" strings sort like times, so plain string
                    // comparison works, with both ends inclusive. With "08:00 20:00", a check at
                    // 12:30 reboots and one at 21:00 does not. A start later than the end spans midnight.
                    boolean inRange = (dates[0].compareTo(dates[1]) <= 0)
                            ? (dates[0].compareTo(current) <= 0 && current.compareTo(dates[1]) <= 0)
                            : (dates[0].compareTo(current) <= 0 || current.compareTo(dates[1]) <= 0);
                    if(! inRange ){
                        Logger.w(this, "checkPlayerReboot", "No connectivity, time exceed and out of range [" +range + "]. No reboot.");
                        return;
                    }
                }
            }

            // If exceed and rank ok.
            Logger.w(this, "checkPlayerReboot", "No connection: REBOOTING");

            // This is only logged. The reboot below still runs.
            if(LAST_CONNECTION_INTERFACE == null || LAST_CONNECTION_INTERFACE.length() == 0){
                Logger.w(this, "checkPlayerReboot", "No interface, never connected.");
            }

            SystemCommandActions commandActions = new SystemCommandActions();
            commandActions.playerREBOOT(AndroidController.getContext());
        }
    }


    // ----------------------------------- INTERFACE ------------------------------------ //

    /**
     * Get the network connection data of the device.
     * @return DeviceNetwork containing the device connection data.
     */
    private DeviceNetwork getDeviceNetworkActive(){
        DeviceNetwork deviceNetwork = null;
        Context context = AndroidController.getContext();

        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                // Si no hay conectividad envío a null.
                if(info == null || !info.isConnected()) {
                    Logger.w(this, "getDeviceNetworkActive", "No active network.");
                    return null;
                }

                // getActiveNetwork exists from API 23. Below that, or when the link-properties
                // lookup fails, the interface scan below is used.
                if (Build.VERSION.SDK_INT >= 23) {
                    Network currentNetwork = connectivityManager.getActiveNetwork();

                    try {
                        LinkProperties currentLP = connectivityManager.getLinkProperties(currentNetwork);
                        if (currentLP != null) {
                            deviceNetwork = new DeviceNetwork(NetworkInterface.getByName(currentLP.getInterfaceName()));
                        } else {
                            Logger.w(this, "getDeviceNetworkActive", "Error getting LinkProperties from connectivity manager");
                        }
                    } catch (Exception e) {
                        Logger.e(this, "getDeviceNetworkActive", "Error getting Network Interface", e);
                    }
                } else {
                    Logger.w(this, "getDeviceNetworkActive", "function getActiveNetwork not available.");
                }
            }
        }

        // Si está él null, lo busco usando los métodos del sistema.
        if(deviceNetwork == null) {

            // Get all active networks.
            DeviceNetwork[] devices = getDevicesNetwork(true, true);

            // If found.
            if(devices != null && devices.length != 0){

                // Check if set eth, wlan or any interfaces.
                DeviceNetwork eth = null;
                DeviceNetwork wlan = null;
                DeviceNetwork any = null;

                // With several interfaces, the last name containing "eth" wins over any "wlan",
                // which wins over the first other one. A single interface is taken whatever its
                // name.
                if(devices.length > 1){
                    for (DeviceNetwork network: devices){
                        if(network.name.toLowerCase(Locale.getDefault()).contains("eth")){
                            eth = network;
                        }
                        else if(network.name.toLowerCase(Locale.getDefault()).contains("wlan")){
                            wlan = network;
                        }
                        else{
                            if(any == null) {
                                any = network;
                            }
                        }
                    }
                }
                else{
                    any = devices[0];
                }

                // Filter.
                if(eth != null) {
                    deviceNetwork = eth;         // Eth priority
                }
                else if (wlan != null){
                    deviceNetwork = wlan;        // Wlan priority since eth. none.
                }
                else{
                    deviceNetwork = any;         // Any priority since eth or wlan. none.
                }
            }
        }

        return deviceNetwork;
    }

    /**
     * Check if the device has an active and connected network.
     * In this case returns the DeviceNetwork active.
     * @return DeviceNetwork active and connected
     */
    public DeviceNetwork getDeviceNetworkConnected(){
        return getDeviceNetworkConnected(false);
    }

    /**
     * Check if the device has an active and connected network.
     * In this case returns the DeviceNetwork active.
     * @param getFictive Boolean for return fictive device instead null.
     * @return DeviceNetwork active and connected
     */
    public DeviceNetwork getDeviceNetworkConnected(boolean getFictive){
        return (deviceNetworkActive != null) ? deviceNetworkActive : (getFictive) ? new DeviceNetwork("", "DOWN", "0.0.0.0","","") : null;
    }

    /**
     * Get a list of network interfaces of the device
     * @param active Boolean for set that want active interfaces
     * @param connected Boolean for set that want connected interfaces
     * @return DeviceNetwork[] with network interfaces of the device
     */
    public DeviceNetwork[] getDevicesNetwork(Boolean active, Boolean connected){
        // Try get by SDK method.
        DeviceNetwork[] devices = getDevicesNetworkSdk(active, connected);

        // If not found tray fix method by shell command.
        if(devices.length == 0) {
            devices = getDevicesNetworkSystem(active, connected);
        }

        // Return data.
        return devices;
    }

    // --------------------- SDK MODE ---------------------
    /**
     * Get a list of network interfaces of the device
     * @param active Boolean for set that want active interfaces
     * @param connected Boolean for set that want connected interfaces
     * @return DeviceNetwork[] with network interfaces of the device
     */
    private DeviceNetwork[] getDevicesNetworkSdk(Boolean active, Boolean connected){
        ArrayList<DeviceNetwork> listData = new ArrayList<>();

        try{
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                // For all but not is loopback device.
                if (!networkInterface.getDisplayName().equals("lo")) {
                    DeviceNetwork deviceNetwork = new DeviceNetwork(networkInterface);

                    // A null filter accepts both states. Otherwise the Boolean is unboxed and must
                    // match.
                    if((active == null) || active == deviceNetwork.isActive()) { // Active status.
                        if((connected == null) || connected == deviceNetwork.isConnected()) { // Connected status.
                            listData.add(deviceNetwork);
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Logger.e(this, "getDevicesNetworkSdk", "Error getting network data", e);
        }

        return listData.toArray(new DeviceNetwork[0]);
    }


    // --------------------- OLD SYSTEM MODE ---------------------

    private DeviceNetwork[] getDevicesNetworkSystem(Boolean active, Boolean connected){
        // Store the devices on buffer array.
        ArrayList<DeviceNetwork> listData = new ArrayList<>();
        ArrayList<DeviceNetwork> bListData = new ArrayList<>();

        try{

            // Each source runs only when the ones before gave nothing: ip, then ifconfig, then
            // netcfg. A source marked unavailable is never run again for the life of this
            // instance.
            if(availableModeIp){
                getDevicesNetworkIp(bListData);
            }

            if(bListData.size() == 0 && availableModeIfConfig){
                getDevicesNetworkIfConfig(bListData);
            }

            if(bListData.size() == 0 && availableModeNetCfg){
                getDevicesNetworkNetCfg(bListData);
            }

            if(bListData.size() > 0){
                for (DeviceNetwork element: bListData){
                    if(!element.getName().equals("lo") && // Not looback
                            (active == null || active == element.isActive()) && // Active status
                            (connected == null || connected == element.isConnected())){ // Connected status
                        listData.add(element);
                    }
                }
            }
        }
        catch (Exception e){
            Logger.e(this, "getDevicesNetworkSystem", "Error getting interfaces from system.", e);
        }

        // Devuelvo el resultado del array
        return (listData.size() == 0) ? null : listData.toArray(new DeviceNetwork[0]);
    }

    private void getDevicesNetworkIp(ArrayList<DeviceNetwork> listData){
        try{
            SystemCommand systemCommad;

            // Get info like comand promp
            systemCommad = new SystemCommand().execute("ip@@addr");

            String strError = systemCommad.getExitError();
            String strData = systemCommad.getExitStandard();

            // Check aviable
            if(strError.toLowerCase().contains("not found") || strError.toLowerCase().contains("permission denied") ){
                // "not found" or "permission denied" on stderr disables this source for good. An
                // empty stdout without them only returns, and the source is tried again next time.
                availableModeIp = false;
                return;
            }

            // Si no tiene datos, salgo
            if(strData.length() == 0){
                return;
            }


            StringBuilder sbuBuffer = new StringBuilder();
            for (String line: strData.split("\n")) {
                // Check if current line is a initial device block.
                if(!line.startsWith(" ")){
                    if(sbuBuffer.length() > 0) {
                        getDevicesNetworkIpCreate(listData, sbuBuffer.toString());
                        sbuBuffer = new StringBuilder();
                    }
                }

                // Lines are appended without a newline, so each interface block becomes one line
                // and the ".+" and ".*" in the patterns can span what were separate lines of the
                // command output.
                sbuBuffer.append(line);
            }

            // Get last data. Del añadir en el final del buffer.
            if(sbuBuffer.length() > 0) {
                getDevicesNetworkIpCreate(listData, sbuBuffer.toString());
            }

        }
        catch (Exception e){
            Logger.e(this, "getDevicesNetworkIp", "Error getting interfaces.", e);
            if(e.toString().toLowerCase().contains("permission denied") ){
                availableModeIp = false;
            }
        }
    }

    private void getDevicesNetworkIpCreate(ArrayList<DeviceNetwork> listData, String loe){

        // Groups: 1 interface name, 2 state, 3 MAC. Only the first interface header in the block
        // is read.
        String regIp = "\\d+: ([^:]+): .+ state (UP|DOWN) .* link/[a-zA-Z0-9]+ ([a-fA-F\\d]{2}(:[a-fA-F\\d]{2}){5})";

        // Get device data.
        Matcher mIp = Pattern.compile(regIp).matcher(loe);
        if(mIp.find()) {

            String name = mIp.group(1);
            String status = mIp.group(2);
            String mac = mIp.group(3);
            // Get ip and mask. Does not has standard format must get 1 by 1.
            String ip = "0.0.0.0";
            String mask = "";

            // Get IP.
            regIp = "inet (\\d{1,3}(.\\d{1,3}){3})/(\\d{1,2})";
            mIp = Pattern.compile(regIp).matcher(loe);
            if (mIp.find()) {
                ip = mIp.group(1);
                mask = mIp.group(3);
            }

            listData.add(new DeviceNetwork(name, status, ip, mask, mac));
        }
    }

    private void getDevicesNetworkIfConfig(ArrayList<DeviceNetwork> listData){
        try{
            SystemCommand systemCommad;

            // Get info like comand promp
            systemCommad = new SystemCommand();
            systemCommad.execute("ifconfig");

            String strError = systemCommad.getExitError();
            String strData = systemCommad.getExitStandard();

            // Check aviable
            if(strError.toLowerCase().contains("not found") || strError.toLowerCase().contains("permission denied") ){
                availableModeIfConfig = false;
                return;
            }

            // Si no tiene datos, salgo
            if(strData.length() == 0){
                return;
            }


            StringBuilder sbuBuffer = new StringBuilder();
            for (String line: strData.split("\n")) {
                // Check if current line is a initial device block.
                if(!line.startsWith(" ")){
                    if(sbuBuffer.length() > 0) {
                        getDevicesNetworkIfConfigCreate(listData, sbuBuffer.toString());
                        sbuBuffer = new StringBuilder();
                    }
                }

                // Lines are joined without a newline, so each block is matched as one line even
                // though the HWaddr, UP/DOWN and "inet addr" parts sit on different lines of the
                // raw output.
                sbuBuffer.append(line);
            }

            // Get last data. Del añadir en el final del buffer.
            if(sbuBuffer.length() > 0) {
                getDevicesNetworkIfConfigCreate(listData, sbuBuffer.toString());
            }

        }
        catch (Exception e){
            Logger.e(this, "getDevicesNetworkIfConfig", "Error getting interfaces.", e);
            if(e.toString().toLowerCase().contains("permission denied") ){
                availableModeIfConfig = false;
            }
        }
    }

    private void getDevicesNetworkIfConfigCreate(ArrayList<DeviceNetwork> listData, String loe){
        // Get device data.
        String regIp = "([\\S]+)\\s+.*HWaddr ([a-fA-F\\d]{2}(:[a-fA-F\\d]{2}){5}) .* (UP|DOWN) ";
        Matcher mIp = Pattern.compile(regIp).matcher(loe);
        if(mIp.find()) {

            String name = mIp.group(1);
            String status = mIp.group(4);
            String mac = mIp.group(2);
            // Get ip and mask. Does not has standard format must get 1 by 1.
            String ip = "0.0.0.0";
            String mask = "";

            // Get IP & Mask
            regIp = "inet addr:(\\d{1,3}(.\\d{1,3}){3}) .* Mask:(\\d{1,3}(.\\d{1,3}){3})";
            mIp = Pattern.compile(regIp).matcher(loe);
            if (mIp.find()) {
                ip = mIp.group(1);
                mask = mIp.group(3);
            }

            listData.add(new DeviceNetwork(name, status, ip, mask, mac));
        }
    }

    private void getDevicesNetworkNetCfg(ArrayList<DeviceNetwork> listData){
        try{
            SystemCommand systemCommad;

            // Get info like comand promp
            systemCommad = new SystemCommand().execute("netcfg");

            String strError = systemCommad.getExitError();
            String strData = systemCommad.getExitStandard();

            // Check aviable
            if(strError.toLowerCase().contains("not found") || strError.toLowerCase().contains("permission denied") ){
                availableModeNetCfg = false;
                return;
            }

            // Si no tiene datos, salgo
            if(strData.length() == 0){
                return;
            }


            // Separo por líneas.
            for (String line: strData.split("\n")) {

                // The trailing space keeps names that merely begin with "lo" from being skipped.
                if(line.startsWith("lo ")){
                    continue; // Skip loopback.
                }

                try{
                    listData.add(new DeviceNetwork(line));
                }
                catch (Exception e){
                    Logger.e(this, "getDevicesNetworkNetCfg", "No insert into list", e);
                }
            }
        }
        catch (Exception e){
            Logger.e(this, "getDevicesNetworkNetCfg", "Error getting interfaces.", e);
            if(e.toString().toLowerCase().contains("permission denied") ){
                availableModeNetCfg = false;
            }
        }
    }

    private String byteToString(byte[] bytes){
        StringBuilder strData = new StringBuilder();
        if(bytes != null) {
            for (byte element : bytes) {
                // Each byte becomes two upper-case hex digits and a colon, and the last colon is
                // removed, so {0x0A, 0x1B} gives "0A:1B". A null address gives "".
                strData.append(String.format("%02X:", element));
            }

            if (strData.length() > 0) {
                strData.deleteCharAt(strData.length() - 1);
            }
        }

        return strData.toString();
    }

    public interface ConnectivityControllerInterface {
        void updateDeviceNetwork(DeviceNetwork deviceNetwork);
    }

    /**
     * Snapshot of one interface, built from a NetworkInterface, an ip or ifconfig block, or one
     * netcfg line.
     */
    public class DeviceNetwork{
        private final String name; // Name of de interface (ethx | wlanx | rmnet0)
        protected String displayName;
        private String status = "DOWN"; // Status UP | DOWN
        private String mask = ""; // Mask of the IP
        private String ip = ""; // Address IP
        private String mac = ""; // Physical Address

        DeviceNetwork(String name, String status, String ip, String mask, String mac){
            this.name = name;
            this.status = status;
            this.ip = ip;
            this.mask = mask;
            this.mac = mac;

            if(Settings.getInstance().isModeDebug()){
                Logger.m(this, "Constructor(params)", this.toString());
            }
        }

        /**
         * Crear el objeto de la red.
         * @param networkInterface NetworkInterface recuperado de la interfaz de red.
         */
        DeviceNetwork(NetworkInterface networkInterface){
            this.name = networkInterface.getDisplayName();
            this.displayName = networkInterface.getDisplayName();
            this.ip = "0.0.0.0";

            try {
                this.mac = byteToString(networkInterface.getHardwareAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // If isUp() throws, status keeps its default "DOWN".
                this.status = networkInterface.isUp() ? "UP" : "DOWN";
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<InterfaceAddress> addressList = networkInterface.getInterfaceAddresses();

            if(addressList != null && addressList.size() > 0) {
                for (InterfaceAddress element : addressList) {
                    try {
                        InetAddress inetAddress = element.getAddress();

                        // Only allow if is 4v (not ip v6)
                        if (inetAddress.isReachable(10000) && inetAddress instanceof Inet4Address) {
                            this.ip = inetAddress.getHostAddress();
                            this.mask = "" + element.getNetworkPrefixLength();
                        }
                    }
                    catch (Exception e){
                        Logger.w(this, "Constructor(NetworkInterface)", "Error getting ip from interface [" + this.name + "]", e);
                    }
                }
            }

            if(Settings.getInstance().isModeDebug()){
                Logger.m(this, "Constructor(NetworkInterface)", this.toString());
            }
        }

        /**
         * Crear el objeto a partir de un NetCfg
         * @param netCfg texto con los datos del {@link DeviceNetwork}
         */
        DeviceNetwork(String netCfg)throws Exception{
            // Filtro datos para forzar el número idéntico de espacio.
            netCfg = netCfg.replaceAll("\\s+", " ");

            // Divido los datos por espacios.
            String[] data = netCfg.split(" ");

            // After whitespace is collapsed, the expected fields are: name, UP or DOWN,
            // address/prefix, a 0x field with eight hex digits, and the MAC. The 0x field is not
            // stored. A line that does not match throws, and the caller logs and skips it.
            if(!netCfg.matches("^\\w+ (UP|DOWN) \\d{1,3}(\\.\\d{1,3}){3}/\\d+ 0x[\\da-fA-F]{8} [\\da-fA-F]{2}(:[\\da-fA-F]{2}){5}$")){
                throw new Exception("Wrong format");
            }

            // Recupero el nombre.
            this.name = data[0];

            // Estado (UP | DOWN)
            this.status = data[1]; // UP | DOWN

            // IP & Mask
            this.ip = data[2].substring(0, data[2].indexOf("/"));
            this.mask = data[2].substring(data[2].indexOf("/")+1);

            // MAC
            this.mac = data[4];

            if(Settings.getInstance().isModeDebug()){
                Logger.m(this, "Constructor(netCfg)", this.toString());
            }
        }


        public String getName() { return this.name; }
        /**
         * Falls back to name for objects built from text, which have no displayName.
         */
        public String getDisplayName() {
            if(this.displayName == null || this.displayName.length() == 0){
                return this.name;
            }

            return this.displayName;
        }
        public String getMac() { return this.mac; }
        public String getIp() { return this.ip; }
        public String getMask() { return this.mask; }

        public boolean isActive(){ return this.status.equalsIgnoreCase("UP"); }
        public boolean isConnected(){ return this.ip.length() > 0 && !this.ip.equals("0.0.0.0"); }

        @Override
        public String toString(){
            StringBuilder result = new StringBuilder();

            result.append("{");
            result.append(this.getClass().getSimpleName());
            result.append(".");
            result.append("[");
            result.append("name=").append(this.name);
            result.append(", status=").append(this.status);
            result.append(", ip=").append(this.ip);
            result.append(", mask=").append(this.mask);
            result.append(", mac=").append(this.mac);
            result.append(", hash=").append(this.hashCode());
            result.append("]");
            result.append("}");

            return result.toString();
        }

        @Override
        public boolean equals(Object other){
            boolean result = false;

            if(other instanceof DeviceNetwork){
                DeviceNetwork deviceNetwork = (DeviceNetwork) other;

                // All five fields are compared case-sensitively, but displayName is not. Any
                // change of address or status makes two snapshots differ, and onChange treats that
                // as a network change.
                if(this.name.equals(deviceNetwork.name) &&
                   this.status.equals(deviceNetwork.status) &&
                   this.ip.equals(deviceNetwork.ip) &&
                   this.mask.equals(deviceNetwork.mask) &&
                   this.mac.equals(deviceNetwork.mac)){
                    result = true;
                }
            }

            return result;
        }

    }
}
