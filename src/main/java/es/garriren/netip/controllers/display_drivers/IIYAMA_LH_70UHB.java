/*
 * Driver on IYAMA overriding the USB parameters, the volume message and input source handling.
 * Source names map to single bytes through a small table, with byte 7 of a reply holding the
 * current source. Setting a source accepts a table name or a Base64-encoded byte.
 */
package es.garriren.netip.controllers.display_drivers;

import android.util.Base64;

import es.garriren.netip.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class IIYAMA_LH_70UHB extends IYAMA {
    @Override
    protected int[] getUSBParams() {
        return new int[]{};
    }

    @Override
    protected byte[] getMessageVolume(int i) {
        return new byte[]{};
    }

    /**
     * Built fresh on every call; getInputSource walks a HashMap, so if two names shared a byte,
     * which name is reported would depend on hash order.
     */
    private Map<String, Byte> getSources() {
        Map<String, Byte> out = new HashMap<>();
        out.put("", (byte) 0x0D);
        out.put("", (byte) 0x06);
        out.put("LAUNCHER", (byte) 0x20);
        return out;
    }

    @Override
    protected String getInputSource(Response rsp) {
        // Needs a successful reply of at least 8 bytes, otherwise the result is "UNKNOWN;null";
        // byte 0x20 gives "LAUNCHER;IA==".
        Byte input = (rsp != null && rsp.getResult() && rsp.getData() != null && rsp.getData().length > 7 ?
                rsp.getData()[7] :
                null
        );
        if (input != null) {
            String value = "UNKNOWN";
            for (Map.Entry<String, Byte> entry : getSources().entrySet()) {
                if (entry.getValue().equals(input)) {
                    value = entry.getKey();
                    break;
                }
            }
            value += ";" + Base64.encodeToString(new byte[]{input}, Base64.NO_WRAP);
            return value;
        } else {
            return "UNKNOWN;null";
        }
    }

    @Override
    protected byte[] getMessageSetInputSource(String input) throws Exception {
        // Names must match a key exactly, case included; otherwise the input is Base64-decoded and
        // its first byte used, e.g. "IA==" becomes 0x20, and an empty decode throws WRONG_SOURCE.
        Byte toSend = getSources().get(input);
        if (toSend == null) {
            byte[] b64 = Base64.decode(input, Base64.NO_WRAP);
            if (b64 == null || b64.length == 0) {
                throw new Exception("WRONG_SOURCE");
            } else {
                if (b64.length > 1) {
                    Logger.w(this, "getMessageSource", "Input received " + input + " has extra length. Get first byte.");
                }
                toSend = b64[0];
            }
        }

        byte[] message = new byte[]{};

        return message;
    }
}
