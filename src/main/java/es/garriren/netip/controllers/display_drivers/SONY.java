/*
 * Implements the DisplayDriverBase hooks for another display family. Replies are validated by a
 * header byte and a status code. Input sources are one- or two-byte codes kept in a name-to-array
 * map. getInputSource decodes a reply into "NAME;Base64", and getMessageSetInputSource accepts
 * either a map key or that Base64 text and builds a frame whose length depends on the code size.
 * After a set command succeeds, the reported source is the value the base class read with the GET
 * message, not anything parsed from the set reply.
 */
package es.garriren.netip.controllers.display_drivers;

import android.util.Base64;

import es.garriren.netip.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class SONY extends DisplayDriverBase {
    @Override
    protected boolean[] getUSBPurgeHwBuffers() {
        return new boolean[]{true, false};
    }

    /**
     * Adds every byte except the last, starting at index 0, with silent byte wrap-around. For
     * example, {0x8C,0x00,0x02,0x02,0x04,0x00} gives 0x8C+0x02+0x02+0x04 = 0x94. Returns null for
     * null input or arrays of two bytes or fewer.
     */
    @Override
    protected Byte CHECKSUM(byte[] data) {
        if (data != null && data.length > 2) {
            StringBuilder sb = new StringBuilder();
            byte sum = 0x00;
            sb.append(String.format("", data[0]));
            try {
                for (int i = 0; i < data.length - 1; i++) {
                    sum += data[i];
                    if (i > 1) {
                        sb.append(" + ");
                    }
                    sb.append(String.format("", data[i]));
                }
            } catch (Exception e) {
                Logger.e(this, "CHECKSUM", "Can not be calculated [" +  sb + "]", e);
                return null;
            }
            Logger.d(this, "CHECKSUM", sb + " = " + String.format("", sum) + "  [" + String.format("", data[data.length - 1]) + "]");
            return sum;
        }
        return null;
    }

    @Override
    protected boolean checkResponseResult(Response msg) {
        byte[] data = msg == null ? null : msg.getData();
        // Needs at least three bytes. Byte 0 must be 0x70, and byte 1 carries the status code,
        // where only 0x00 means success and every other code is logged and rejected.
        if (data != null && data.length >= 3){
            if (data[0] == 0x70){
                switch (data[1]){
                    case 0x01:
                        Logger.e(this, "checkResponseResult", "ANSWER : Limit Over (Abnormal End-Exceed maximum value).");
                        return false;
                    case 0x02:
                        Logger.e(this, "checkResponseResult", "ANSWER : Limit Over (Abnormal End-Exceed minimum value).");
                        return false;
                    case 0x03:
                        Logger.e(this, "checkResponseResult", "ANSWER : Command canceled (Abnormal End).");
                        return false;
                    case 0x00:
                        return true;
                    case 0x04:
                        Logger.e(this, "checkResponseResult", "ANSWER : Parse Error (Data From Error).");
                        return false;
                    default:
                        Logger.e(this, "checkResponseResult", "ANSWER : Unknown code for response [" + String.format("", data[1]) + "]");
                        return false;
                }
            }else {
                Logger.e(this, "checkResponseResult", "Message received is not an ANSWER [" + String.format("", data[0]) + "]");
                return false;
            }
        }
        Logger.e(this, "checkResponseResult", "Wrong data received");
        return false;
    }

    @Override
    protected boolean checkPowerOffDisconnect(Response msg) {
        // True only after a successful result check when byte 3 is zero.
        return msg != null && msg.getResult() && msg.getData() != null && msg.getData().length > 3 && msg.getData()[3] == 0x00;
    }

    @Override
    protected String getStatus(Response msg) {
        // Byte 3 equal to 0x01 selects the first label, and any other value gives "off". Missing,
        // failed or short replies give "[UNKNOWN_STATUS]".
        return msg == null || !msg.getResult() || msg.getData() == null || msg.getData().length <= 3 ? "[UNKNOWN_STATUS]" : msg.getData()[3] == 0x01 ? "" : "off";
    }

    @Override
    protected byte[] getMessageStatus() {
        return new byte[]{};
    }

    @Override
    protected byte[] getMessagePowerOff() {
        return new byte[]{};
    }

    @Override
    protected byte[] getMessagePowerOn() {
        return new byte[]{};
    }

    @Override
    protected byte[] getMessageMute() {
        return new byte[]{};
    }

    @Override
    protected byte[] getMessageUnMute() {
        return new byte[]{};
    }

    /**
     * Codes are one or two bytes long. Entries with empty arrays can never match a reply code,
     * because getInputSource only compares arrays of equal length.
     */
    private Map<String,byte[]> getSources(){
        Map<String,byte[]> hmSources = new HashMap<>();

        hmSources.put("TOGGLE",         new byte[]{0x00});

        hmSources.put("VIDEO1",         new byte[]{});
        hmSources.put("VIDEO2",         new byte[]{0x02, 0x02});
        hmSources.put("VIDEO3",         new byte[]{0x02, 0x03});

        hmSources.put("COMPONENT1",     new byte[]{});
        hmSources.put("COMPONENT2",     new byte[]{});
        hmSources.put("COMPONENT3",     new byte[]{0x03, 0x03});

        hmSources.put("",               new byte[]{});
        hmSources.put("",               new byte[]{});
        hmSources.put("",               new byte[]{});


        hmSources.put("",               new byte[]{0x04, 0x04});
        hmSources.put("",               new byte[]{0x04, 0x05});
        hmSources.put("",               new byte[]{});

        hmSources.put("SHARED INPUT",   new byte[]{});

        return hmSources;
    }

    @Override
    protected String getInputSource(Response msg) {
        if (msg != null && msg.getResult() && msg.getData() != null && msg.getData().length >= 5) {
            // Byte 2 minus one gives the code length. For example, {0x70,0x00,0x03,0x02,0x02}
            // gives len 2, reads bytes 3 and 4, and returns "VIDEO2;AgI=".
            int len = msg.getData()[2] - 1;
            byte[] val = new byte[len];
            val[0] = msg.getData()[3];
            if (len > 1) {
                val[1] = msg.getData()[4];
            }
            String inputSourceDescription = "UNKNOWN";
            for (Map.Entry<String, byte[]> entry : getSources().entrySet()) {
                // An entry matches only when its length equals len, its first byte matches, and
                // for two-byte codes its second byte matches too.
                if (entry.getValue().length == len && entry.getValue()[0] == val[0] && (len < 2 || entry.getValue()[1] == val[1])) {
                    inputSourceDescription = entry.getKey();
                    break;
                }
            }
            return inputSourceDescription + ";" + Base64.encodeToString(val, Base64.NO_WRAP);
        }
        return "[RESPONSE_WRONG]";
    }

    @Override
    protected byte[] getMessageGetInputSource() {
        return new byte[]{};
    }

    @Override
    protected String setInputSource(Response msg) {
        // A failed or empty reply short-circuits, so the base class's stored GET value is reported
        // only after a valid set reply.
        if (msg == null || !msg.getResult() || msg.getData() == null) {
            return "[WRONG_RESPONSE]";
        }
        // Report the input source as read by the GET message.
        return getINPUT_SOURCE_GET();
    }

    @Override
    protected byte[] getMessageSetInputSource(String src) throws Exception {
        if (src == null || src.length() == 0){
            throw new Exception("EMPTY_INPUT");
        }
        // A name that is not a key is decoded as Base64. Android's decoder throws
        // IllegalArgumentException on malformed text.
        byte[] source = getSources().get(src);//src can be a key of the hash or a Base64 with two bytes
        if (source == null){
            source = Base64.decode(src, Base64.NO_WRAP);
            if (source == null || source.length == 0){
                throw new Exception("INPUT_WRONG_PARSE");
            }
            // Bytes after the second are ignored by the frame builder below.
            if (source.length > 2){
                Logger.w(this, "getMessageGetInputSource", "Input source length too long, use 2 first bytes.");
            }
        }

        // The frame is seven bytes for a two-byte code and six bytes for a one-byte code. Byte 3
        // holds the frame length minus four, which is 3 or 2.
        final int messageLenght = source.length >= 2 ? 2 + 5 : 1 + 5;
        byte[] message = new byte[messageLenght];
        message[0] = (byte) 0x8C;
        message[1] = 0x00;
        message[2] = 0x02;
        message[3] = (byte) (messageLenght - 4);
        // For example, "VIDEO3" builds {0x8C,0x00,0x02,0x03,0x02,0x03,0x00}. "TOGGLE" builds
        // {0x8C,0x00,0x02,0x02,0x00,0x00}.
        message[4] = source[0];
        if (source.length > 1){
            message[5] = source[1];
        }
        // The last byte starts at zero. For a one-byte code this line also fills index 5, which
        // the optional second byte would otherwise occupy.
        message[messageLenght - 1] = 0x00;
        return message;
    }

    @Override
    protected int getRJ45port() {
        // currently RJ45 is not allowed for SONY devices
        return 0;
    }

    @Override
    protected byte[] getMessageGetPowerSavingStatus() {
        return new byte[0];
    }

    @Override
    protected String getPowerSavingStatus(Response msg) {
        return null;
    }

    @Override
    protected byte[] getMessageSetPowerSavingStatus(String ps) {
        return new byte[0];
    }

    @Override
    protected String setPowerSavingStatus(Response msg) {
        return null;
    }

    @Override
    protected byte[] getMessageVolume(int val) {
        return new byte[]{};
    }

    @Override
    protected String requirePowerSavingStatus(String status) {
        return null;
    }
}
