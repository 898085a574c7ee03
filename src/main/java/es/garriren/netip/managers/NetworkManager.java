package es.garriren.netip.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.utils.ActionLauncher;
import es.garriren.netip.utils.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Each instance holds the settings parsed from one command; the static members let an off-main
 * call of set wait for a result that a main-looper call stores.
 */
public class NetworkManager {

    /**
     * Result handoff shared by all calls, where null means no result yet. The main-looper branch
     * of set stores each result here, ThreadExecute's constructor clears it, and ThreadExecute
     * polls it.
     */
    private static String WAITING_RESULT;
    /**
     * Addressing mode from the M field, either "static" or "dynamic"; assign,
     * assignKitkatAndBefore and assignEthernet choose STATIC or DHCP from it, and only static mode
     * applies ip, gateway and DNS.
     */
    private String mode = "dynamic";
    private String ip = "";
    /**
     * Prefix length used for the static LinkAddress; an N field replaces it when it parses as 0 to
     * 32, otherwise 24 or the earlier value stays.
     */
    private int netMask = 24;
    private String gateway = "";
    private String dns1 = "";
    /**
     * Optional second DNS server, added to the server list only when non-empty.
     */
    private String dns2 = "";

    /**
     * Non-null only while an off-main call of set is blocked in join; a second off-main call that
     * sees it returns ERROR_ANOTHER_INSTANCE_EXECUTING instead of waiting.
     */
    private static ThreadExecute executor;

    /**
     * Returns "OK" or an error string for data prefixed with WIFI: or ETHERNET:. A call from
     * another thread does no network work itself: it starts ThreadExecute, queues data, and joins
     * until WAITING_RESULT is non-null, and in this class only the main-looper branch below stores
     * a non-null value there.
     */
    public static String set(Context context, String data) {
        NetworkManager manager = null;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Not main looper, execute on main looper by own DisplayInterface if exists.
            Logger.i("NetworkManager", "set", "No Main looper, try send by action launcher.");
            // The single shared executor and WAITING_RESULT cannot tell two waiting callers apart,
            // so only one off-main call may wait at a time.
            if(executor != null) {
                Logger.w("NetworkManager", "set", "Another instance waiting for apply data.");
                return "ERROR_ANOTHER_INSTANCE_EXECUTING";
            }
            DisplayInterface display = AndroidController.getDisplayInterface();
            if (display == null) {
                // Can't execute on main, so discard data.
                Logger.e("NetworkManager", "set", "Can't get display interface, and it is required for execute action launcher.");
                return "ERROR_NO_DISPLAY_INTERFACE";
            } else {
                try {
                    // The thread is created before the action is queued because its constructor
                    // sets WAITING_RESULT to null; created afterwards, it could erase a result
                    // already stored.
                    executor = new ThreadExecute();
                    executor.start();

                    // The action carries the raw data string; the join below ends only when some
                    // call stores a result, since ThreadExecute has no time limit.
                    ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.NETWORK_MANAGER, data);
                    display.executeActionLauncher();

                    // Wait for response executed on main looper.
                    executor.join();
                } catch (Exception error) {
                    Logger.e("NetworkManager", "set", "Exception while waiting for main execution.", error);
                } finally {
                    // Clearing executor in finally lets the next off-main call proceed even when
                    // queuing or joining threw.
                    executor = null;
                }
            }
            // A null here means no result was stored, for example after an exception above, and is
            // reported as ERROR_EXECUTING. This branch returns before the logging below, so only
            // main-looper runs log their outcome.
            return WAITING_RESULT == null ? "ERROR_EXECUTING" : WAITING_RESULT;
        } else {
            // Main looper, execute normally.
            if (data.startsWith("WIFI:")) {
                // data must not be null on this branch, since startsWith would throw. The prefixes
                // are case sensitive, and substring(5) drops "WIFI:", so "WIFI:S:Home;T:NONE"
                // passes "S:Home;T:NONE" on.
                manager = new NetworkManager();
                WAITING_RESULT = manager.connectToWifi(context, data.substring(5));
            } else if (data.startsWith("ETHERNET:")) {
                manager = new NetworkManager();
                // substring(9) drops "ETHERNET:", so "ETHERNET:M:dynamic" passes "M:dynamic" on.
                WAITING_RESULT = manager.connectToEthernet(context, data.substring(9));
            } else {
                // Any other prefix, including lower-case "wifi:", is rejected without creating an
                // instance.
                WAITING_RESULT = "ERROR_WRONG_DATA";
            }
        }

        // Success is compared ignoring case; the password value is masked before the data reaches
        // the log.
        if(WAITING_RESULT.equalsIgnoreCase("OK")) {
            Logger.i("NetworkManager", "set", "Successfully network assign with data: " + maskPassword(data));
        } else {
            Logger.e("NetworkManager", "set", "Error with NetworkManager : " + WAITING_RESULT);
        }

        return WAITING_RESULT;
    }

    /**
     * Only set creates instances, one per command, so parsed values in the instance fields never
     * carry over between commands.
     */
    private NetworkManager() {
    }

    // Hides the value of the password parameter (P:) before logging.
    private static String maskPassword(String data) {
        // The group keeps the preceding start, ';' or ':' so only the value is replaced:
        // "WIFI:S:Home;P:secret;T:WPA" becomes "WIFI:S:Home;P:***;T:WPA". Null passes through as
        // null.
        return data == null ? null : data.replaceAll("(?i)(^|[;:])P:[^;]*", "$1P:***");
    }

    /**
     * Handles three command forms: ENABLE or DISABLE toggles the radio, REMOVE:<ssid> deletes a
     * saved network, and anything else is parsed as key:value fields (S, P, T, H, M, I, N, G, D or
     * D1, D2) to build, address, add, enable and save a network. Every sleep here blocks the
     * calling thread, which set only reaches on the main looper; a successful add waits at least
     * 20 seconds in total.
     */
    private String connectToWifi(Context context, String params) {
        String SSID = "";
        String password = "";
        String type = "";
        String hiddenSSID = "false";

        Logger.d(this, "connectToWifi", ": start process for data > " + maskPassword(params));

        // Null is checked here; the log line above tolerates it because maskPassword returns null
        // for null.
        if (params == null || params.length() == 0) {
            Logger.d(this, "connectToWifi", "No info received for wifi");
            return "ERROR_NO_DATA_CONNECT";
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            Logger.e(this, "connectToWifi", "Can not get WIFI SERVICE");
            return "ERROR_GET_WIFI_MANAGER";
        }

        // Only exact matches, ignoring case, are toggles; "ENABLE" with any extra text falls
        // through to the field parser.
        if (params.equalsIgnoreCase("DISABLE") || params.equalsIgnoreCase("ENABLE")) {
            boolean enable = params.equalsIgnoreCase("ENABLE");

            // If the radio is already in the requested state nothing happens and the method falls
            // through to the final "OK".
            if (enable != wifiManager.isWifiEnabled()) {
                if (!wifiManager.setWifiEnabled(enable)) {
                    Logger.e(this, "connectToWifi", "Can not " + params.toLowerCase() + " wifi service");
                    // The params text is echoed in upper case, so "enable" yields
                    // ERROR_SET_WIFI_ENABLE.
                    return "ERROR_SET_WIFI_" + params.toUpperCase();
                } else {
                    try {
                        // A fixed 5 s pause, then up to 10 polls one second apart, gives the state
                        // change about 15 s before the timeout error ERROR_ENABLE_WIFI or
                        // ERROR_DISABLE_WIFI.
                        Thread.sleep(5000);
                    } catch (Exception exception) {
                        Logger.e(this, "connectToWifi", "Error waiting", exception);
                    }
                    int limit = 10;
                    while (enable != wifiManager.isWifiEnabled() && limit > 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception exception) {
                            Logger.e(this, "connectToWifi", "Error waiting", exception);
                        }
                        limit--;
                    }
                    if (enable != wifiManager.isWifiEnabled()) {
                        Logger.e(this, "connectToWifi", "Time exceed while wait for " + params.toLowerCase() + " wifi service.");
                        return "ERROR_" + params.toUpperCase() + "_WIFI";
                    }
                }
            }
        } else if (params.toUpperCase().startsWith("REMOVE:")) {
            try {
                // split(":") drops trailing empty strings, so "REMOVE:" gives one token and
                // reaches the no-name error, while "REMOVE:Home" gives ssid "Home", looked up as
                // "\"Home\"" to match the quoted form that makeWC stores.
                String tokens[] = params.split(":");
                String ssid = null;
                if (tokens.length > 1)
                    ssid = tokens[1];

                if (ssid == null || ssid.length() == 0) {
                    Logger.e(this, "connectToWifi", "S S I D  name for remove not informed.");
                    return "ERROR_REMOVE_NETWORK_NO_NAME";
                } else {
                    return removeWCFromName(context, wifiManager, convertToQuotedString(ssid));
                }
            } catch (Exception exception) {
                Logger.e(this, "connectToWifi", "Error removing wifi S S I D: " + params);
                return "ERROR_REMOVING_NETWORK";
            }
        } else {
            String paramNameVal[] = null;

            Pattern PATTERN_IP = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

            // Fields are checked in order and the first bad one ends parsing with its text in the
            // error, as "ERROR_PARAM>X" for a field without a colon. A repeated key overwrites the
            // earlier value, and keys outside the switch are ignored.
            String[] fields = params.split(";");
            for (String field : fields) {
                if (field.length() < 2) {
                    return "ERROR_PARAM>" + field;
                } else if (!field.contains(":")) {
                    return "ERROR_PARAM>" + field;
                }

                paramNameVal = field.split(":");

                switch (paramNameVal[0].toUpperCase()) {
                    case "S":
                        // An empty name becomes null through convertToQuotedString, leaving SSID
                        // null, and a null SSID matches no saved network when removing.
                        SSID = convertToQuotedString( paramNameVal.length > 1 ? paramNameVal[1] : "");
                        break;
                    case "P":
                        password = paramNameVal.length > 1 ? paramNameVal[1] : "";
                        break;
                    case "T":
                        // Without a T field type stays "" and makeWC builds an open network; a T
                        // field, even "T:", must name WEP, WPA or NONE in any letter case.
                        type = paramNameVal.length > 1 ? paramNameVal[1].toUpperCase() : "";
                        if (!type.equals("WEP") && !type.equals("WPA") && !type.equals("NONE")) {
                            return "ERROR_TYPE_UNKNOWN>" + field;
                        }
                        break;
                    case "H":
                        // Values other than "true" or "false" are reset to "false" once parsing
                        // ends.
                        hiddenSSID = paramNameVal.length > 1 ? paramNameVal[1].toLowerCase() : "false";
                        break;
                    case "M":
                        // Kept on the instance because the assign step reads it later; the value
                        // is lower-cased, so "M:STATIC" is accepted.
                        mode = paramNameVal.length > 1 ? paramNameVal[1].toLowerCase() : "";
                        if (!mode.equals("static") && !mode.equals("dynamic")) {
                            return "ERROR_MODE_UNKNOWN>" + field;
                        }
                        break;
                    case "I":
                        ip = paramNameVal.length > 1 ? paramNameVal[1] : "";
                        // I, G, D and D2 fields are validated whenever present, even in dynamic
                        // mode, though their values are applied only in static mode.
                        if (!PATTERN_IP.matcher(ip).find()) {
                            return "ERROR_IP_FORMAT>" + field;
                        }
                        break;
                    case "N":
                        try {
                            String netmaskTxt = paramNameVal.length > 1 ? paramNameVal[1] : "";
                            // Only plain digits reach parseInt: "N:abc" or "N:" logs a warning and
                            // keeps the current netMask, "N:33" is reset to 24, and a digit string
                            // too long for an int, such as "N:99999999999", throws and returns
                            // ERROR_MASK.
                            if (netmaskTxt.length() > 0 && netmaskTxt.matches("^\\d+$")) {
                                netMask = Integer.parseInt(netmaskTxt);
                                if (netMask < 0 || netMask > 32) {
                                    Logger.w(this, "connectToWifi", "Wrong mask format '" + netmaskTxt + "', assume 24");
                                    netMask = 24;
                                }
                            } else {
                                Logger.w(this, "connectToWifi", "Wrong mask format '" + netmaskTxt + "', assume 24");
                            }
                        } catch (Exception exception) {
                            Logger.e(this, "connectToWifi", "Error with mask format", exception);
                            return "ERROR_MASK>" + field;
                        }
                        break;
                    case "G":
                        gateway = paramNameVal.length > 1 ? paramNameVal[1] : "";
                        if (!PATTERN_IP.matcher(gateway).find()) {
                            return "ERROR_GATEWAY_FORMAT>" + field;
                        }
                        break;
                    case "D":
                    case "D1":
                        dns1 = paramNameVal.length > 1 ? paramNameVal[1] : "";
                        if (!PATTERN_IP.matcher(dns1).find()) {
                            return "ERROR_DNS1_FORMAT>" + field;
                        }
                        break;
                    case "D2":
                        dns2 = paramNameVal.length > 1 ? paramNameVal[1] : "";
                        if (!PATTERN_IP.matcher(dns2).find()) {
                            return "ERROR_DNS2_FORMAT>" + field;
                        }
                        break;
                }
            }

            // Leaves hiddenSSID as exactly "true" or "false" for Boolean.parseBoolean in makeWC.
            if (!hiddenSSID.equals("true") && !hiddenSSID.equals("false")) {
                hiddenSSID = "false";
            }

            if (mode.equals("static")) {
                if (ip.length() == 0 || gateway.length() == 0)
                    return "ERROR_STATIC_EMPTY_PARAMS>I:" + ip + ";G:" + gateway;

                if (dns1.length() == 0) {
                    if (dns2.length() > 0) {
                        dns1 = dns2;
                        dns2 = "";
                    } else {
                        dns1 = "8.8.8.8";
                    }
                }
            }

            // The configuration is built before the radio is checked, but it only reaches
            // WifiManager through addNetwork below.
            WifiConfiguration wifiConfiguration = makeWC(SSID, password, type, hiddenSSID);

            // Adding a network needs the radio on; the same 5 s pause plus up to 10 one-second
            // polls as the ENABLE command apply, failing with ERROR_ENABLING_WIFI.
            if (!wifiManager.isWifiEnabled()) {
                if (!wifiManager.setWifiEnabled(true)) {
                    Logger.e(this, "connectToWifi", "Can not enable wifi service");
                    return "ERROR_SET_WIFI_ENABLED";
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception exception) {
                        Logger.e(this, "connectToWifi", "Error waiting", exception);
                    }
                    int limit = 10;
                    while (!wifiManager.isWifiEnabled() && limit > 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception exception) {
                            Logger.e(this, "connectToWifi", "Error waiting", exception);
                        }
                        limit--;
                    }
                    if (!wifiManager.isWifiEnabled()) {
                        Logger.e(this, "connectToWifi", "Time exceed while wait for enable wifi service.");
                        return "ERROR_ENABLING_WIFI";
                    }
                }
            }

            // Delete current network with same SSID.
            removeWCFromName(context, wifiManager, SSID);
            // The IP settings are written into wifiConfiguration before addNetwork because that
            // call registers the configuration as it stands. The removal just above runs to its
            // end whatever it returns, and adding proceeds either way.
            String result = "OK";

            // Below Lollipop the IP settings live in fields of the configuration; from Lollipop on
            // they go through setter methods and a StaticIpConfiguration object.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                result = assign(wifiConfiguration);
            } else {
                result = assignKitkatAndBefore(wifiConfiguration);
            }

            if (result.equalsIgnoreCase("OK")) {
                // addNetwork returns the new id or a negative value on failure; the id is stored
                // back on the configuration and checked after a 5 s pause.
                wifiConfiguration.networkId = wifiManager.addNetwork(wifiConfiguration);
                Logger.d(this, "connectToWifi", "added and get id " + wifiConfiguration.networkId);
                try {
                    Thread.sleep(5000);
                } catch (Exception exception) {
                    Logger.w(this, "connectToWifi", "Error waiting", exception);
                }

                if (wifiConfiguration.networkId >= 0) {
                    // The second argument true asks WifiManager to disable the other saved
                    // networks so this one is chosen for connection.
                    if (wifiManager.enableNetwork(wifiConfiguration.networkId, true)) {
                        Logger.d(this, "connectToWifi", "Connection WIFI established to '" + SSID + "'");
                        // saveConfiguration persists the network list; on success the method waits
                        // another 10 s before returning "OK".
                        if (!wifiManager.saveConfiguration()) {
                            Logger.e(this, "connectToWifi", "Error saving configuration wifi manager.");
                            return "ERROR_WIFI_MANAGER_SAVING";
                        } else {
                            try {
                                Thread.sleep(10000);
                            } catch (Exception exception) {
                                Logger.w(this, "connectToWifi", "Error waiting", exception);
                            }
                            return "OK";
                        }
                    } else {
                        Logger.e(this, "connectToWifi", "Can not establish WIFI to '" + SSID + "'");
                        return "ERROR_SETTING_CONFIGURATION";
                    }
                } else {
                    Logger.e(this, "connectToWifi", "Can not add new WIFI Network '" + SSID + "'");
                    return "ERROR_ADDING_NETWORK";
                }
            } else {
                // result holds the error code from assign or assignKitkatAndBefore and is passed
                // through unchanged.
                Logger.e(this, "connectToWifi", "Error assign attributes to wifi configuration. " + this);
                return result;
            }
        }

        // Reached only after an ENABLE or DISABLE that succeeded or needed no change.
        return "OK";
    }

    /**
     * Deletes the saved network whose SSID equals the given quoted SSID and saves the list, also
     * returning "OK" when none matches. The location permission is checked before
     * getConfiguredNetworks is read; without it nothing is scanned or removed.
     */
    private String removeWCFromName(Context context, WifiManager wifiManager, String SSID) {
        String result = "OK";

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "ERROR_PERMISSION_GET_CONFIGURED_NETWORKS";
        }

        int networkId = -1;

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            // If several entries share the SSID, the last one in the list wins and only that one
            // is removed.
            for (WifiConfiguration i : list) {
                if (i.SSID != null && i.SSID.equals(SSID)) {
                    networkId = i.networkId;
                    Logger.d(this, "removeWCFromName", "S S I D " + SSID + " found (" + networkId + ")");
                }
            }
        }

        try {
            // This 5 s pause runs whether or not a match was found; a removal adds another 5 s
            // after saving.
            Thread.sleep(5000);
        } catch (Exception exception) {
            Logger.w(this, "removeWCFromName", "Error waiting", exception);
        }

        if (networkId >= 0) {
            Logger.d(this, "removeWCFromName", "Remove  S S I D  (" + SSID + ")");
            if (!wifiManager.removeNetwork(networkId)) {
                return "ERROR_REMOVING_NETWORK";
            } else if (!wifiManager.saveConfiguration()) {
                return "ERROR_SAVING CONFIGURATION";
            } else {
                try {
                    Thread.sleep(5000);
                } catch (Exception exception) {
                    Logger.w(this, "removeWCFromName", "Error waiting", exception);
                }
            }
        }

        return result;
    }

    /**
     * Builds a disabled configuration with priority 40, clearing all five bit sets first so only
     * the flags of the chosen type are set. WPA and WEP get their key setup, while NONE or "" get
     * KeyMgmt.NONE and no key.
     */
    private WifiConfiguration makeWC(String SSID, String password, String type, String hiddenSSID) {
        WifiConfiguration config = new WifiConfiguration();

        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        config.SSID = SSID;
        config.hiddenSSID = Boolean.parseBoolean(hiddenSSID);
        config.status = WifiConfiguration.Status.DISABLED;
        config.priority = 40;

        switch (type) {
            case "WPA":
                setWPA(config, password);
                break;
            case "WEP":
                setWEP(config, password);
                break;
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }

        return config;
    }

    private void setWEP(WifiConfiguration config, String wep) {
        // The key is stored raw when it is 10, 26 or 58 hex digits and quoted otherwise, so
        // "0123456789" stays as is while "abcde" becomes "\"abcde\"". Only slot 0 is filled and it
        // is marked as the transmit key.
        config.wepKeys[0] = quoteNonHex(wep, 10, 26, 58);
        config.wepTxKeyIndex = 0;
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    }

    private void setWPA(WifiConfiguration config, String wpa) {
        // Only a 64-hex-digit key is stored raw; any other passphrase is quoted, and an empty one
        // becomes null through convertToQuotedString.
        config.preSharedKey = quoteNonHex(wpa, 64);
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    }

    private String quoteNonHex(String value, int... allowedLengths) {
        // Returns value unchanged when isHexOfLength accepts it, otherwise its quoted form.
        return isHexOfLength(value, allowedLengths) ? value : convertToQuotedString(value);
    }

    /**
     * Wraps the value in double quotes unless it already starts and ends with one, so "Home"
     * becomes "\"Home\"" and "\"Home\"" is kept; null and "" both give null.
     */
    private String convertToQuotedString(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        } else if (string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') {
            return string;
        }
        return "\"" + string + "\"";
    }

    /**
     * Used with matches(), so the whole value must consist of hex digits.
     */
    private final Pattern HEX_DIGITS = Pattern.compile("[0-9A-Fa-f]+");

    /**
     * Empty input never passes because the pattern needs at least one digit. With no lengths any
     * hex string passes, otherwise its length must equal one of them, so a 26-digit key checked
     * against 10, 26 and 58 returns true.
     */
    private boolean isHexOfLength(CharSequence value, int... allowedLengths) {
        if (value == null || !HEX_DIGITS.matcher(value).matches()) {
            return false;
        }
        if (allowedLengths.length == 0) {
            return true;
        }
        for (int length : allowedLengths) {
            if (value.length() == length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the mode into the public enum field ipAssignment and, in static mode, replaces the
     * address, route and DNS lists held in private fields of the linkProperties object. Any
     * reflection or address failure becomes ERROR_SETTING_DATA_KK after the instance is logged as
     * JSON.
     */
    private String assignKitkatAndBefore(WifiConfiguration config) {
        try {
            setEnumField(config, mode.equals("static") ? "STATIC" : "DHCP", "ipAssignment");
            if (mode.equals("static")) {
                Object linkProperties = getField(config, "linkProperties");

                if (linkProperties == null)
                    return "ERROR_GETTING_LINK_PROPERTIES";

                Class staticClass = Class.forName("android.net.LinkAddress");
                // InetAddress.getByName receives dotted literals already checked by PATTERN_IP, so
                // it parses them rather than looking up a host name.
                Object linkAddress = staticClass.getConstructor(InetAddress.class, Integer.TYPE).newInstance(InetAddress.getByName(ip), netMask);
                ArrayList addresses = (ArrayList) getDeclaredField(linkProperties, "mLinkAddresses");
                // Each list is cleared before adding so existing addresses, routes or DNS servers
                // on the configuration are replaced, not appended to.
                addresses.clear();
                addresses.add(linkAddress);

                Class staticClass2 = Class.forName("android.net.RouteInfo");
                Object routeInfo = staticClass2.getConstructor(InetAddress.class).newInstance(InetAddress.getByName(gateway));
                ArrayList routes = (ArrayList) getDeclaredField(linkProperties, "mRoutes");
                routes.clear();
                routes.add(routeInfo);

                ArrayList dnsList = (ArrayList) getDeclaredField(linkProperties, "mDnses");
                dnsList.clear();
                dnsList.add(InetAddress.getByName(dns1));
                if (dns2.length() > 0)
                    dnsList.add(InetAddress.getByName(dns2));
            }
        } catch (Exception exception) {
            Logger.e(this, "assignKitkatAndBefore", "Error assign data " + new Gson().toJson(this), exception);
            return "ERROR_SETTING_DATA_KK";
        }

        return "OK";
    }

    /**
     * Uses getField, so only a public field of the runtime class or its supertypes is found; a
     * missing one throws NoSuchFieldException.
     */
    private Object getField(Object target, String fieldName) throws
            SecurityException,
            NoSuchFieldException,
            IllegalArgumentException,
            IllegalAccessException {

        Class<?> targetClass = target.getClass();
        Field field = targetClass.getField(fieldName);
        return field.get(target);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, and
     * setAccessible lets private fields such as mLinkAddresses be read.
     */
    private Object getDeclaredField(Object target, String fieldName) throws
            SecurityException,
            NoSuchFieldException,
            IllegalArgumentException,
            IllegalAccessException {

        Class<?> targetClass = target.getClass();
        Field field = targetClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Converts the name to a constant of the field's own enum type, so value must match a constant
     * exactly, as "STATIC" or "DHCP", or valueOf throws IllegalArgumentException.
     */
    private void setEnumField(Object target, String value, String fieldName) throws
            SecurityException,
            NoSuchFieldException,
            IllegalArgumentException,
            IllegalAccessException {

        Class<?> targetClass = target.getClass();
        Field field = targetClass.getField(fieldName);
        field.set(target, Enum.valueOf((Class<Enum>) field.getType(), value));
    }

    /**
     * Lollipop-and-later path: in static mode it calls setIpAssignment with STATIC, builds a
     * StaticIpConfiguration holding ip/netMask, the gateway and the DNS list, then calls
     * setStaticIpConfiguration. In dynamic mode no call is made, so config keeps the assignment it
     * was created with. Failures return ERROR_SETTING_DATA.
     */
    private String assign(WifiConfiguration config) {
        try {
            // The enum is resolved by class name in both modes, so a missing IpAssignment class
            // fails even a dynamic request.
            Object enumValue = getEnumValue("android.net.IpConfiguration$IpAssignment", mode.equals("static") ? "STATIC" : "DHCP");
            if (mode.equals("static")) {
                ArrayList dnsList = new ArrayList();
                // connectToWifi and connectToEthernet already fill dns1 in static mode, so with
                // their input the list holds dns1 and, if given, dns2.
                if (dns1.length() > 0) {
                    dnsList.add(InetAddress.getByName(dns1));
                    if (dns2.length() > 0)
                        dnsList.add(InetAddress.getByName(dns2));
                } else {
                    dnsList.add(InetAddress.getByName("8.8.8.8"));
                }
                
                callMethod(config, "setIpAssignment", new String[]{"android.net.IpConfiguration$IpAssignment"},new Object[]{enumValue});
                Object staticIpConfig = newInstance("android.net.StaticIpConfiguration");
                setField(staticIpConfig, "ipAddress", newInstance("android.net.LinkAddress", new Class[]{InetAddress.class, int.class}, new Object[]{InetAddress.getByName(ip), netMask}));
                setField(staticIpConfig, "gateway", InetAddress.getByName(gateway));
                // dnsServers is read through the three-argument getField, which casts it to
                // ArrayList; it is cleared and then filled in dnsList order.
                getField(staticIpConfig, "dnsServers", ArrayList.class).clear();
                for (Object obj : dnsList) {
                    getField(staticIpConfig, "dnsServers", ArrayList.class).add((InetAddress) obj);
                }
                callMethod(config, "setStaticIpConfiguration", new String[]{ "android.net.StaticIpConfiguration" }, new Object[]{staticIpConfig});
            }
        } catch (Exception exception) {
            Logger.e(this, "assign", "Error assign data " + new Gson().toJson(this), exception);
            return "ERROR_SETTING_DATA";
        }

        return "OK";
    }

    /**
     * Shortcut for the public no-argument constructor of the named class.
     */
    private Object newInstance(String className) throws
            ClassNotFoundException,InstantiationException,
            IllegalAccessException,NoSuchMethodException,
            IllegalArgumentException,InvocationTargetException{

        return newInstance(className, new Class[0], new Object[0]);
    }

    /**
     * getConstructor finds only public constructors whose parameter types match exactly, such as
     * (InetAddress, int) for LinkAddress.
     */
    private Object newInstance(String className,Class<?>[] parameterTypes,Object[] parameterValues) throws
            NoSuchMethodException,InstantiationException,
            IllegalAccessException,IllegalArgumentException,
            InvocationTargetException,ClassNotFoundException{

        Class<?> clazz = Class.forName(className);
        Constructor<?> constructor = clazz.getConstructor(parameterTypes);
        return constructor.newInstance(parameterValues);
    }

    /**
     * Looks up a constant of the named enum class by exact name; an unknown class throws
     * ClassNotFoundException and an unknown name IllegalArgumentException.
     */
    private Object getEnumValue(String enumClass, String enumValue) throws ClassNotFoundException {
        return Enum.valueOf((Class<Enum>) Class.forName(enumClass), enumValue);
    }

    /**
     * Writes a field declared on the runtime class itself without calling setAccessible, so the
     * field must already be accessible or IllegalAccessException propagates.
     */
    private void setField(Object target, String fieldName, Object fieldValue) throws
            IllegalAccessException,
            IllegalArgumentException,
            NoSuchFieldException{

        Class<?> targetClass = target.getClass();
        Field field = targetClass.getDeclaredField(fieldName);
        field.set(target, fieldValue);
    }

    /**
     * Same lookup as setField; type.cast throws ClassCastException when the value is not of the
     * requested type.
     */
    private <T> T getField(Object target, String fieldName, Class<T> type) throws
            IllegalAccessException,
            IllegalArgumentException,
            NoSuchFieldException{

        Class<?> targetClass = target.getClass();
        Field field = targetClass.getDeclaredField(fieldName);
        return type.cast(field.get(target));
    }

    /**
     * Parameter types are given as class names and resolved with Class.forName, so nested types
     * such as IpConfiguration$IpAssignment can be named. getDeclaredMethod searches only the
     * runtime class, not its superclasses, and setAccessible allows non-public methods. Exceptions
     * thrown by the method arrive wrapped in InvocationTargetException.
     */
    private void callMethod(Object target,String methodName,String[] parameterTypes,Object[] parameterValues) throws
            ClassNotFoundException,
            IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException,
            NoSuchMethodException{

        Class<?>[] classes = new Class<?>[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            classes[i] = Class.forName(parameterTypes[i]);
        }
        Class<?> targetClass = target.getClass();
        Method method = targetClass.getDeclaredMethod(methodName,classes);
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
        method.invoke(target,parameterValues);
    }

    /**
     * Thread that set joins on: it only polls WAITING_RESULT once a second and ends when it
     * becomes non-null, with no time limit.
     */
    private static class ThreadExecute extends Thread {
        private ThreadExecute() {
            super("NETWORK_MANAGER_EXECUTING");
            // Clearing the shared result at construction keeps an earlier command's result from
            // ending the wait at once.
            WAITING_RESULT = null;
        }

        @Override
        public void run() {
            while(WAITING_RESULT == null) {
                try {
                    // An interruption is printed and polling goes on, so interrupting the thread
                    // does not end the wait.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same field format as connectToWifi without P, T and H, where S names the interface
     * and is passed unquoted. ENABLE or DISABLE toggles the ethernet service, and anything else is
     * parsed and applied through assignEthernet. Lollipop or later is required, so on SDK 19 the
     * result is "ERROR_VERSION_LOWER_19<21".
     */
    private String connectToEthernet(Context context, String params) {
        String ifName = "";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.e(this, "connectToEthernet", "Version detected before LOLLIPOP and it's not available, discard data > " + params + ".");
            return "ERROR_VERSION_LOWER_" + Build.VERSION.SDK_INT + "<" + Build.VERSION_CODES.LOLLIPOP;
        }

        Logger.d(this, "connectToEthernet", "start process for data > " + params);

        if (params == null || params.length() == 0) {
            Logger.d(this, "connectToEthernet", "No info received for ethernet");
            return "ERROR_NO_DATA_CONNECT";
        }

        // The service is looked up by the name "ethernet" and is used only through reflection, so
        // no typed manager class is needed.
        Object ethernetManager = context.getSystemService("ethernet");

        if (ethernetManager == null) {
            Logger.e(this, "connectToEthernet", "Can not get ETHERNET SERVICE");
            return "ERROR_GET_ETHERNET_MANAGER";
        }

        if (params.equalsIgnoreCase("DISABLE") || params.equalsIgnoreCase("ENABLE")) {
            // Any non-OK result from the reflective setter is returned as is.
            String assignResult = setEthernetEnabled(ethernetManager, params.equalsIgnoreCase("ENABLE"));

            if(!assignResult.equalsIgnoreCase("OK")) {
                return assignResult;
            }
        } else {
            String paramNameVal[] = null;

            Pattern PATTERN_IP = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

            String[] fields = params.split(";");
            for (String field : fields) {
                if (field.length() < 2) {
                    return "ERROR_PARAM>" + field;
                } else if (!field.contains(":")) {
                    return "ERROR_PARAM>" + field;
                }

                paramNameVal = field.split(":");

                switch (paramNameVal[0].toUpperCase()) { // Valid params: S, M, I, N, G, D, D1, D2
                    case "S":
                        // No value, or no S field at all, leaves ifName "", which reaches a
                        // two-argument setConfiguration unchanged.
                        ifName = paramNameVal.length > 1 ? paramNameVal[1] : "";
                        break;
                    case "M":
                        mode = paramNameVal.length > 1 ? paramNameVal[1].toLowerCase() : "";
                        if (!mode.equals("static") && !mode.equals("dynamic")) {
                            return "ERROR_MODE_UNKNOWN>" + field;
                        }
                        break;
                    case "I":
                        ip = paramNameVal.length > 1 ? paramNameVal[1] : "";
                        if (!PATTERN_IP.matcher(ip).find()) {
                            return "ERROR_IP_FORMAT>" + field;
                        }
                        break;
                    case "N":
                        try {
                            String netmaskTxt = paramNameVal.length > 1 ? paramNameVal[1] : "";
                            // Same netmask rules as in connectToWifi: digits 0 to 32 are kept,
                            // other digit values reset to 24, and non-digits keep the current
                            // value.
                            if (netmaskTxt.length() > 0 && netmaskTxt.matches("^\\d+$")) {
                                netMask = Integer.parseInt(netmaskTxt);
                                if (netMask < 0 || netMask > 32) {
                                    Logger.w(this, "connectToEthernet", "Wrong mask format '" + netmaskTxt + "', assume 24");
                                    netMask = 24;
                                }
                            } else {
                                Logger.w(this, "connectToEthernet", "Wrong mask format '" + netmaskTxt + "', assume 24");
                            }
                        } catch (Exception exception) {
                            Logger.e(this, "connectToEthernet", "Error with mask format", exception);
                            return "ERROR_MASK>" + field;
                        }
                        break;
                    case "G":
                        gateway = paramNameVal.length > 1 ? paramNameVal[1] : "";
                        if (!PATTERN_IP.matcher(gateway).find()) {
                            return "ERROR_GATEWAY_FORMAT>" + field;
                        }
                        break;
                    case "D":
                    case "D1":
                        dns1 = paramNameVal.length > 1 ? paramNameVal[1] : "";
                        if (!PATTERN_IP.matcher(dns1).find()) {
                            return "ERROR_DNS1_FORMAT>" + field;
                        }
                        break;
                    case "D2":
                        dns2 = paramNameVal.length > 1 ? paramNameVal[1] : "";
                        if (!PATTERN_IP.matcher(dns2).find()) {
                            return "ERROR_DNS2_FORMAT>" + field;
                        }
                        break;
                }
            }

            if (mode.equals("static")) {
                if (ip.length() == 0 || gateway.length() == 0)
                    return "ERROR_STATIC_EMPTY_PARAMS>I:" + ip + ";G:" + gateway;

                if (dns1.length() == 0) {
                    if (dns2.length() > 0) {
                        dns1 = dns2;
                        dns2 = "";
                    } else {
                        dns1 = "8.8.8.8";
                    }
                }
            }

            String assignResult = assignEthernet(ifName, ethernetManager);

            if (!assignResult.equalsIgnoreCase("OK")) {
                Logger.e(this, "connectToEthernet", "Error assign attributes to wifi configuration. " + this);
                return assignResult;
            }
        }

        return "OK";
    }

    /**
     * Invokes the first declared method whose name starts with "setEth" and ends with "Enabled",
     * passing the boolean. getDeclaredMethods has no fixed order, so with several matches which
     * one runs is not determined. A failed call returns ERROR_SET_ETHERNET_true or
     * ERROR_SET_ETHERNET_false.
     */
    private String setEthernetEnabled(Object ethernetManager, boolean isEnabled) {
        try {
            Method setMethod = null;

            for(Method method : ethernetManager.getClass().getDeclaredMethods()) {
                if(method.getName().startsWith("setEth") && method.getName().endsWith("Enabled")) {
                    Logger.d(this, "setEthernetEnabled", "Found " + method.getName() + " method.");
                    setMethod = method;
                    break;
                }
            }

            if (setMethod == null) {
                return "ERROR_SET_ETHERNET_ENABLED_METHOD_NOT_FOUND";
            }

            if (!setMethod.isAccessible()) {
                setMethod.setAccessible(true);
            }

            setMethod.invoke(ethernetManager, isEnabled);
        } catch (Exception e) {
            Logger.e(this, "setEthernetEnabled", "Can set ethernet to " + isEnabled, e);
            return "ERROR_SET_ETHERNET_" + isEnabled;
        }

        return "OK";
    }

    /**
     * Builds an IpConfiguration through its no-argument constructor and its declared init method
     * with the mode, proxy setting NONE, the static configuration (null in dynamic mode) and a
     * null ProxyInfo, then hands it to the manager's setConfiguration. A method with one parameter
     * gets only the configuration; any other count gets ifName first.
     */
    private String assignEthernet(String ifName, Object ethernetManager) {
        try {
            Object staticIpConfig = null;
            Object enumValue = getEnumValue("android.net.IpConfiguration$IpAssignment", mode.equals("static") ? "STATIC" : "DHCP");

            if (mode.equals("static")) {
                ArrayList dnsList = new ArrayList();
                if (dns1.length() > 0) {
                    dnsList.add(InetAddress.getByName(dns1));
                    if (dns2.length() > 0)
                        dnsList.add(InetAddress.getByName(dns2));
                } else {
                    dnsList.add(InetAddress.getByName("8.8.8.8"));
                }
                
                // Built exactly as in assign, but kept in a local because IpConfiguration.init
                // takes it instead of a setter on a WifiConfiguration.
                staticIpConfig = newInstance("android.net.StaticIpConfiguration");
                setField(staticIpConfig, "ipAddress", newInstance("android.net.LinkAddress", new Class[]{InetAddress.class, int.class}, new Object[]{InetAddress.getByName(ip), netMask}));
                setField(staticIpConfig, "gateway", InetAddress.getByName(gateway));
                getField(staticIpConfig, "dnsServers", ArrayList.class).clear();
                for (Object obj : dnsList) {
                    getField(staticIpConfig, "dnsServers", ArrayList.class).add((InetAddress) obj);
                }
            }

            Object proxyEnumValue = getEnumValue("android.net.IpConfiguration$ProxySettings", "NONE");
            Object ipConfiguration = newInstance("android.net.IpConfiguration");

            callMethod(ipConfiguration, "init", new String[]{"android.net.IpConfiguration$IpAssignment", "android.net.IpConfiguration$ProxySettings", "android.net.StaticIpConfiguration", "android.net.ProxyInfo"}, new Object[]{enumValue, proxyEnumValue, staticIpConfig, null});

            Method setMethod = null;

            // The first declared method named setConfiguration is taken whatever its parameters;
            // the count check below decides how it is called.
            for (Method method : ethernetManager.getClass().getDeclaredMethods()) {
                if (method.getName().equals("setConfiguration")) {
                    setMethod = method;
                    break;
                }
            }

            if (setMethod == null) {
                return "ERROR_SET_CONFIGURATION_METHOD_NOT_FOUND";
            }

            if (!setMethod.isAccessible()) {
                setMethod.setAccessible(true);
            }

            if (setMethod.getParameterTypes().length == 1) {
                setMethod.invoke(ethernetManager, ipConfiguration);
            } else {
                setMethod.invoke(ethernetManager, ifName, ipConfiguration);
            }
        } catch(InvocationTargetException targetException) {
            // A failure caused by missing INTERACT_ACROSS_USERS permission is only warned about.
            if(targetException.getCause() != null && targetException.getCause().toString().contains("INTERACT_ACROSS_USERS")) {
                // After this warning execution continues to the pause and returns "OK", the same
                // as a call that succeeded.
                Logger.w(this, "assignEthernet: ", "Exception assign with INTERACT ACROSS USERS.");
            } else {
                Logger.e(this, "assignEthernet: ", "Error assign data " + new Gson().toJson(this), targetException);
                return "ERROR_INVOCATION_TARGET_WHEN_SETTING_DATA";
            }
        } catch (Exception exception) {
            Logger.e(this, "assignEthernet: ", "Error assign data " + new Gson().toJson(this), exception);
            return "ERROR_SETTING_DATA";
        }

        try {
            // A 1 s pause follows every successful or warned call before "OK" is returned.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "OK";
    }
}
