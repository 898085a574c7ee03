/*
 * Turns key presses from input devices into scanned codes. dispatchKeyEvent keeps one text buffer
 * per device id and edits it on Delete. A terminating key flushes the buffer, which is cut to 80
 * characters. eventFromScanner then matches the device against ConfigScanner. Codes from the
 * configured scanner are reported, sent to every observer on its own thread, and run as a barcode
 * condition in PlayerController. From other devices only codes starting with "NSIGN." reach
 * observers. setConfig must run before scanning can be recognised, because a default ConfigScanner
 * is used until then.
 */
package es.garriren.netip.listeners;

import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;

import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.entities.config.ConfigScanner;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Reports;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects key presses per input device into a buffer until Enter or a non-modifier key with no Unicode
 * character, then dispatches the code.
 */
public class ScannerCodeListener {
    // singleton.
    private static ScannerCodeListener scannerCodeListener = null;

    // Config and list of input devices identifiers.
    private ConfigScanner config = new ConfigScanner();
    /**
     * Pending characters keyed by InputDevice id, so two devices typing at once never mix their
     * codes. An entry exists only while its buffer is non-empty.
     */
    private final SparseArray<String> barCode = new SparseArray<>();

    // Observer pattern.
    public interface ScannerCodeInterface {
        void codeRead(String code);
    }
    /**
     * Registered in order, with no duplicates or nulls (see addObserver).
     */
    private final List<ScannerCodeInterface> observers = new ArrayList<>();

    /**
     * Lazily creates the single instance on its first call. The check has no locking.
     */
    public static ScannerCodeListener getInstance() {
        if (scannerCodeListener == null) {
            scannerCodeListener = new ScannerCodeListener();
        }
        return scannerCodeListener;
    }

    private ScannerCodeListener() {
    }

    public void setConfig(ConfigScanner config) {
        // A null config falls back to a new ConfigScanner. If the result is disabled, any
        // half-typed buffers are dropped.
        this.config = (config != null ? config : new ConfigScanner());
        if (!this.config.isEnabled()) {
            this.barCode.clear();
        }
    }

    public void addObserver(final ScannerCodeInterface observer) {
        if (observer == null || observers.contains(observer)) {
            return;
        }
        observers.add(observer);
    }

    /**
     * Each observer gets a new NotifyObserver thread, so codeRead runs off the key-event thread
     * and observers may finish in any order.
     */
    private void notifyObservers(final String barcode) {
        for (final ScannerCodeInterface observer : observers) {
            new NotifyObserver(observer, barcode).start();
        }
    }

    /**
     * Returns true when the key is consumed: a key-down from the configured scanner other than
     * Enter or Delete. Key-ups, events without a device and empty flushes return false.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        int keycode = event.getKeyCode();
        // Characters with no Unicode mapping become 0. That value is what separates terminators
        // and modifiers from keys that are typed.
        char character = (char) event.getUnicodeChar();
        Logger.d(this, "dispatchEvent", "[keycode:" + keycode + "][unicode:" + event.getUnicodeChar() + "][char:" + (keycode == 66 ? "\\n" : (keycode == 67 ? "<-" : character)) + "]");

        InputDevice device;
        if ((device = event.getDevice()) == null) {
            return false;
        }

        int deviceKey = device.getId();
        // Devices with no buffer read as "", so the first character starts a new entry.
        String currentBarCode = barCode.get(deviceKey, "");
        // Delete trims the device buffer. For "AB" it stores "A". For "A" or an empty buffer it
        // removes the entry instead of storing "".
        if (keycode == KeyEvent.KEYCODE_DEL) {
            // Remove the last char entred.
            if ( currentBarCode.length() > 1) {
                // Remove last character.
                barCode.put(deviceKey,currentBarCode.substring(0, currentBarCode.length()-1));
                Logger.d(this, "dispatchEvent", "REMOVE CHAR [deviceId:" + deviceKey + "][barcode:" + barCode.get(deviceKey) + "]");
            } else {
                // If remove the last char, remove device.
                barCode.remove(deviceKey);
                Logger.d(this, "dispatchEvent", "REMOVE CHAR, last char, clear device [" + deviceKey + "] list.");
            }
        } else if (character == '\n' || (event.getUnicodeChar() == 0 && !KeyEvent.isModifierKey(keycode))) {
            // Returns before delete(), which is harmless because an empty buffer has no entry.
            if (currentBarCode.length() == 0) {
                // prevent events if barcode will be empty.
                return false;
            }
            String barcodeText = currentBarCode;
            boolean tooLarge  = false;
            // Codes over 80 characters are cut. For 85 characters, the first 80 are reported and
            // dispatched, and the full 85 go into the report's INPUT_ORIGIN extra.
            if (currentBarCode.length() > 80) {
                barcodeText = currentBarCode.substring(0, 80);
                tooLarge = true;
            }
            // The scanner test is applied to the terminating key event, using its device, name and
            // ids.
            if (eventFromScanner(event)) {
                Logger.i(this, "dispatchEvent", "Device Input " + device.getName() + " (" + deviceKey + ") read : [" + currentBarCode + "]" + (tooLarge ? " **WILL BE TRUNCATED**" : ""));

                final Reports.Report report = Reports.getInstance().makeReport()
                        .setEventCategory(Reports.REPORT_CATEGORIES.DEVICE_INPUT)
                        .setEventAction(Reports.REPORT_ACTIONS.RECEIVED)
                        .setEventValue(barcodeText)
                        .addExtra("SOURCE", Reports.REPORT_DEVICES_SOURCE.KEYCODE)
                        .addExtra("DEVICE_ID", String.valueOf(deviceKey))
                        .addExtra("DEVICE_NAME", device.getName())
                        .addExtra("DEVICE_PRODUCT", String.valueOf(device.getProductId()))
                        .addExtra("DEVICE_VENDOR", String.valueOf(device.getVendorId()));
                if (tooLarge) {
                    report.addExtra("INPUT_ORIGIN", currentBarCode);
                }
                report.send();
                // Observers are started before the condition runs, and both receive the truncated
                // text.
                notifyObservers(barcodeText);

                // Show in Display
                PlayerController.RUN_CONDITION(barcodeText, PlayerController.PLAY_MODE.MODE_BARCODE);
            } else if (barcodeText.startsWith("NSIGN.")) {
                // Not from the configured scanner: only NSIGN codes are forwarded to observers.
                notifyObservers(barcodeText);
            }
            // The buffer is cleared after every non-empty flush. A code from another device that
            // lacks the "NSIGN." prefix is discarded here.
            barCode.delete(deviceKey);
        } else if (character != 0) {
            barCode.put(deviceKey,currentBarCode + character);
            Logger.d(this, "dispatchEvent", "ADD CHAR [deviceId:" + deviceKey + "][barcode:" + barCode.get(deviceKey) + "]");
        }

        // Return true if it is a scanner input that is not a click (del or enter).
        return eventFromScanner(event) && keycode != KeyEvent.KEYCODE_ENTER && keycode != KeyEvent.KEYCODE_DEL;
    }

    /**
     * Decides whether an event counts as scanner input. It needs scanning enabled, a key that is
     * not navigation, volume, menu, info, guide, settings or back, a key-down, and a device whose
     * name contains the configured name. A negative product or vendor id on either side acts as a
     * wildcard. With a configured product 5, a device reporting 5 or -1 matches, and one reporting
     * 6 does not.
     */
    public boolean eventFromScanner(final KeyEvent event) {
        if (!this.config.isEnabled()) {
            // Scanner is disabled.
            return false;
        }
        int keycode = event.getKeyCode();
        if (keycode == KeyEvent.KEYCODE_MENU || keycode == KeyEvent.KEYCODE_VOLUME_MUTE ||
                keycode == KeyEvent.KEYCODE_VOLUME_DOWN || keycode == KeyEvent.KEYCODE_VOLUME_UP ||
                keycode == KeyEvent.KEYCODE_DPAD_UP || keycode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keycode == KeyEvent.KEYCODE_INFO || keycode == KeyEvent.KEYCODE_GUIDE ||
                keycode == KeyEvent.KEYCODE_SETTINGS || keycode == KeyEvent.KEYCODE_BACK) {
            return false;
        }


        InputDevice device = event.getDevice();
        if (device == null) {
            return false;
        }

        final int pid = device.getProductId();
        final int vid = device.getVendorId();
        return event.getAction() == KeyEvent.ACTION_DOWN &&
                device.getName().contains(this.config.getName()) &&
                (pid < 0 || this.config.getProductId() < 0 || this.config.getProductId() == pid) &&
                (vid < 0 || this.config.getVendorId() < 0 || this.config.getVendorId() == vid);
    }

    /**
     * Runs one observer callback for one code on its own thread. The thread is started and never
     * joined.
     */
    private static class NotifyObserver extends Thread {
        private final ScannerCodeInterface observer;
        private final String code;

        NotifyObserver(final ScannerCodeInterface observer, final String code) {
            this.observer = observer;
            this.code = code;
        }

        public void run() {
            this.observer.codeRead(this.code);
        }
    }
}
