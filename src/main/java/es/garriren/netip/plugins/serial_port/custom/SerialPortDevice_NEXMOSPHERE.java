/*
 * Drives a serial device that speaks a CRLF-terminated ASCII protocol. init sends a type query for
 * each module key from 000 to 018. filterRead buffers incoming bytes, splits them into lines and
 * queues each line that matches the main pattern, with any pending XR line appended to it. For
 * each batch it updates the module type map and asks modules of an XR type for their initial
 * values, then publishes the batch through eventInfo. After 50 ms on HANDLER each message is
 * evaluated again to update mapXR, and every change sends all of mapXR's values to
 * PlayerController.RUN_CONDITION.
 */
package es.garriren.netip.plugins.serial_port.custom;

import android.text.TextUtils;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.plugins.serial_port.SerialPortDevice;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialPortDevice_NEXMOSPHERE extends SerialPortDevice {

    /**
     * Accepts a line that starts with X, G, S or D, then three digits (captured as the module),
     * then A, B or S, then bracketed content to the end of the line, such as "D003B[TYPE=XR1]".
     */
    private final Pattern pattern = Pattern.compile("^[XGSD](\\d{3})([ABS])\\[.*\\]$");
    /**
     * Accepts a line with "XR", any one character, two letters, digits and one final character;
     * "XR[PB005]" gives group 1 "PB" and group 2 "005".
     */
    private final Pattern patternXR = Pattern.compile("^XR.([a-zA-Z]{2})(\\d+).$");
    /**
     * temporal keeps the unterminated text left over between reads; temporalXR keeps the last XR
     * line until the next accepted line picks it up.
     */
    private String temporal = "";
    private String temporalXR = "";

    /**
     * Reply to a TYPE query; group 1 is the module and group 2 is the raw type text.
     */
    private final Pattern patternType = Pattern.compile("^D(\\d{3})B\\[TYPE=(.*)\\]$");
    private final Map<String, String> mapTypes = new Hashtable<>();

    /**
     * Maps each module to a space-separated list of three-digit values, for example "005 012".
     */
    private final Map<String, String> mapXR = new HashMap<>();
    /**
     * Full-state reply such as "X001B[ d000 d005]", where group 2 is " d000 d005".
     */
    private final Pattern patternXR_init = Pattern.compile("^X(\\d{3})B\\[((?: d\\d{3})+)\\]$");
    /**
     * Single change, built by filterRead from an accepted line plus its pending XR line:
     * "X001A[1]" + "XR[PB005]" gives module 001, action B and value 005.
     */
    private final Pattern patternXR_value = Pattern.compile("^X(\\d{3})A\\[[01]\\]XR\\[P([UB])(\\d{3})\\]$");

    protected SerialPortDevice_NEXMOSPHERE(UsbSerialPort driver) {
        super(driver);
        SEPARATOR = "\r\n".getBytes(Constants.CHARSET);
        // Keeps at least 500 ms between writes, even when the inherited delay is shorter.
        writeTimeDelay = Math.max(writeTimeDelay, 500);
        isModeAscii = true;
    }

    @Override
    protected void init() {

        Logger.d(this, "init", "Init process !!");

        for (int i = 0; i < 19; i++) {

            // Zero-pads to three digits: i=7 gives "007" and i=12 gives "012".
            String key = (i < 10 ? "00" : "0") + i;

            try {
                // Each query, for example "D007B[TYPE]", is tried on its own, so a failed write is
                // logged and the loop moves on to the next module.
                write(("D" + key + "B[TYPE]").getBytes(Constants.CHARSET), (int) writeTimeDelay);
            } catch (Exception e) {
                Logger.e(this, "init", "Calling to get type for module " + key, e);
            }
        }

    }

    @Override
    protected boolean filterRead(byte[] buffer) {

        final String CRLF = new String(SEPARATOR, Constants.CHARSET);
        String read = new String(buffer, Constants.CHARSET);
        List<String> listMessages = new ArrayList<>();
        Matcher matcher;

        // A single read can end partway through a line, so the new text is appended to what is
        // left from earlier reads.
        temporal += read;

        while (temporal.contains(CRLF)) {

            // Takes the text up to the first CRLF as one line and keeps the rest for the next loop
            // pass or the next read.
            String sequence = temporal.substring(0, temporal.indexOf(CRLF));
            temporal = temporal.substring(temporal.indexOf(CRLF) + CRLF.length());
            matcher = pattern.matcher(sequence);
            if (matcher.find()) {

                String module = matcher.group(1);

                Logger.d(this, "filterRead", "Append data " + sequence + temporalXR);

                // The pending XR line is attached to exactly one accepted line and then cleared.
                listMessages.add(sequence + temporalXR);
                temporalXR = "";

            } else {

                matcher = patternXR.matcher(sequence);
                if (matcher.find()) {
                    // A newer XR line replaces any earlier one that has not yet been attached.
                    temporalXR = sequence;

                    Logger.d(this, "filterRead", "Loaded data " + read + " with action " +
                            matcher.group(1) + " and value " + matcher.group(2));

                } else {

                    Logger.i(this, "filterRead", "Discard data received: " + sequence);
                }
            }
        }

        // After the loop no CRLF remains in the buffer, so more than 1000 characters without a
        // terminator are dropped.
        if (this.temporal.length() > 1000) {

            Logger.w(this, "filterRead", "Temporal too long (" + this.temporal.length()
                    + " > 1000), clear it.");

            this.temporal = "";
        }

        if (listMessages.size() > 0) {

            // The type and XR patterns are anchored with ^ and $ and do not use MULTILINE. So each
            // message of the batch is evaluated on its own.
            String data = TextUtils.join("\n", listMessages);

            Logger.i(this, "filterRead", "Set event info " + data);

            // Type replies are handled at once, before the batch is published. XR state is updated
            // later, through the delayed runnables.
            for (String message : listMessages) {
                evaluateSpecialTypeMessage(message);
            }
            eventInfo.set(data);

            for (String message : listMessages) {
                HANDLER.postDelayed(new RunnableEvalXR(this, message), 50);
            }

            // true only when at least one accepted line was found in this read.
            return true;
        }

        return false;
    }

    /**
     * @param message Un mensaje
     */
    private void evaluateSpecialTypeMessage(String message) {

        // A new or changed type is stored per module. Only then, and only when the type starts
        // with "XR", is the module asked for its current values.
        Matcher matcher = patternType.matcher(message);

        if (matcher.find()) {

            String module = matcher.group(1);
            String type = matcher.group(2);

            if (module == null) {
                Logger.w(this, "evaluateSpecialTypeMessage", "No module received in message: " + message);
                return;
            }

            if (type == null || type.trim().length() == 0) {
                Logger.w(this, "evaluateSpecialTypeMessage", "No type received in message: " + message);
                return;
            }
            type = type.trim();

            boolean callForValues = false;
            String oldType = mapTypes.get(module);

            // A repeated TYPE reply with the same type changes nothing, so it does not send the
            // values query again.
            if (oldType == null) {

                mapTypes.put(module, type);
                callForValues = true;
                Logger.i(this, "evaluateSpecialTypeMessage", "Received type '" +
                        type + "' for module '" + module + "'.");

            } else if (!oldType.equals(type)) {

                mapTypes.put(module, type);
                callForValues = true;
                Logger.i(this, "evaluateSpecialTypeMessage", "Update type '" + type +
                        "' for module '" + module + "', previous type '" + oldType + "'.");
            }

            if (callForValues && type.startsWith("XR")) {

                try {

                    // For example "X003B[]"; the device's answer is parsed later by
                    // patternXR_init.
                    write(("X" + module + "B[]").getBytes(Constants.CHARSET), (int) writeTimeDelay);

                    Logger.i(this, "evaluateSpecialTypeMessage",
                            "Call for check initial values in module '" + module + "'.");

                } catch (Exception e) {

                    Logger.e(this, "evaluateSpecialTypeMessage",
                            "Error calling for get initial values in module '" + module + "'.");
                }
            }
        }
    }

    /**
     * Updates mapXR from a full-state reply or from a single add or remove change. It calls
     * RUN_CONDITION only when the map actually changed.
     */
    private void evaluateSpecialXR(String message) {

        Matcher matcher = patternXR_init.matcher(message);

        boolean apply = false;

        if (matcher.find()) {

            String module = matcher.group(1);
            String value = matcher.group(2);

            Logger.d(this, "evaluateSpecialXR", "Apply " + module + ": initial value=" +
                    value + " (type:" + mapTypes.get(module) + ")");

            if (value == null) {
                value = "";
            }

            // Example: " d000 d005 d012" becomes " d005 d012", then " 005 012", then "005 012";
            // every " d000" entry is dropped.
            value = value.replaceAll(" d000", "");
            value = value.replaceAll("d", "");
            value = value.trim();

            Logger.d(this, "evaluateSpecialXR", "Apply " + module + ": after parse value=" + value);

            String oldValue = mapXR.get(module);
            Logger.d(this, "evaluateSpecialXR", "Apply " + module + ": old value=" + oldValue);

            // The new value replaces the stored one only when it differs, so an identical
            // full-state reply does not trigger RUN_CONDITION.
            if (oldValue == null || !oldValue.equals(value)) {

                mapXR.put(module, value);
                apply = true;

                Logger.d(this, "evaluateSpecialXR",
                        "Apply in map: module=" + module + ", value=" + value);
            }

        } else {

            matcher = patternXR_value.matcher(message);

            if (matcher.find()) {

                String module = matcher.group(1);
                String action = matcher.group(2);
                String value = matcher.group(3);
                String oldValue = mapXR.get(module);

                if (module == null) {
                    Logger.w(this, "evaluateSpecialXR", "Module null received: " + message);
                    return;
                }

                if (action == null) {
                    Logger.w(this, "evaluateSpecialXR", "Action null received: " + message);
                    return;
                }

                if (value == null) {
                    Logger.w(this, "evaluateSpecialXR", "Value null received: " + message);
                    return;
                }

                switch (action.toUpperCase()) {
                    // U removes the value. contains works on substrings: with old "005 012" and
                    // value "012", the text " 005 012" has " 012" removed, giving "005".
                    case "U":
                        if (oldValue != null && oldValue.contains(value)) {

                            value = " " + oldValue;
                            value = value.replace(" " + matcher.group(3), "");
                            value = value.trim();

                            // When no values remain, the module is removed so that it adds nothing
                            // to the joined condition.
                            if (value.length() == 0) {

                                mapXR.remove(module);
                                Logger.d(this, "evaluateSpecialXR", "Remove value " + matcher.group(3) + " and clear module " + module);

                            } else {

                                mapXR.put(module, value);
                                Logger.d(this, "evaluateSpecialXR", "Remove value " + matcher.group(3) + " for module " + module);
                            }

                            apply = true;
                        }
                        break;

                    // B adds the value unless it is already present: old "005" plus value "012"
                    // gives "005 012".
                    case "B":
                        if (oldValue == null) {

                            mapXR.put(module, value);
                            apply = true;

                            Logger.d(this, "evaluateSpecialXR", "Add value " + matcher.group(3) + " and create module " + module);

                        } else if (!oldValue.contains(value)) {

                            mapXR.put(module, (oldValue + " " + value).trim());
                            apply = true;

                            Logger.d(this, "evaluateSpecialXR", "Add value " + matcher.group(3) + " to module " + module);
                        }
                        break;

                    default:
                        Logger.w(this, "evaluateSpecialXR", "Action " + action + " is unknown");
                }
            }
        }

        // Joins the values of all modules. HashMap gives no fixed order. {001:"005 012",
        // 003:"007"} gives three entries, and an empty map still passes an empty array.
        if (apply) {

            StringBuilder sb = new StringBuilder();
            String[] arrayCondition;
            for (String moduleValue : mapXR.values()) {
                sb.append(" ").append(moduleValue);
            }
            String condition = sb.toString().trim();
            arrayCondition = condition.length() == 0 ? new String[]{} : condition.split(" ");

            Logger.d(this, "evaluateSpecialXR", "Call RUN_CONDITION for list: '" + condition + "'");
            PlayerController.RUN_CONDITION(arrayCondition, PlayerController.PLAY_MODE.MODE_SERIAL_PORT);
        }
    }

    /**
     * Carries a device and one message to HANDLER so that evaluateSpecialXR runs later; exceptions
     * are logged inside run.
     */
    private static class RunnableEvalXR implements Runnable {

        private final SerialPortDevice_NEXMOSPHERE spd;
        private final String message;

        private RunnableEvalXR(SerialPortDevice_NEXMOSPHERE spd, String message) {
            this.spd = spd;
            this.message = message;
        }

        @Override
        public void run() {
            try {
                spd.evaluateSpecialXR(this.message);

            } catch (Exception e) {
                Logger.e(this, "run", "Error executing XR evaluation.", e);
            }
        }
    }
}
