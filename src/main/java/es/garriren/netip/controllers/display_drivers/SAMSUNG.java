/*
 * Implements the device-specific hooks of DisplayDriverBase for one display family: it builds
 * command frames and reads values out of the replies. Command frames use fixed header bytes, then
 * the tvId, then a payload byte, then a trailing zero byte. Input sources are kept in a map from
 * name to a one-byte code. A reply is turned into a "NAME;Base64" string, and the Base64 part of
 * that string can be passed back unchanged to getMessageSetInputSource.
 */
package es.garriren.netip.controllers.display_drivers;

import android.util.Base64;

import es.garriren.netip.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class SAMSUNG extends DisplayDriverBase {

    @Override
    protected boolean[] getUSBPurgeHwBuffers() {
        return new boolean[]{true, false};
    }

    /**
     * Adds every byte except the first and the last, in byte arithmetic, so the total wraps modulo
     * 256. For example, {0xAA,0x12,0x01,0x01,0x20,0x00} gives 0x12+0x01+0x01+0x20 = 0x34. Returns
     * null for null input or for arrays of two bytes or fewer, which have no bytes to add. It logs
     * the sum next to the frame's current last byte so the two can be compared.
     */
    @Override
    protected Byte CHECKSUM(byte[] data) {
        if (data != null && data.length > 2) {
            StringBuilder sb = new StringBuilder();
            byte sum = 0x00;
            sb.append(String.format("", data[0]));
            try {
                for (int i = 1; i < data.length - 1; i++) {
                    // Overflow is silent, so 0xF0 + 0x20 leaves 0x10 in sum.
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
        // A reply counts as a success only if it has at least six bytes and byte 4 holds the ASCII
        // character 'A'.
        return data != null && data.length > 5 && (char) data[4] == 'A';
    }

    @Override
    protected boolean checkPowerOffDisconnect(Response msg) {
        // True only when the reply already passed the result check and byte 6 is zero.
        return msg != null && msg.getResult() && msg.getData() != null && msg.getData().length > 6 && msg.getData()[6] == 0x00;
    }

    @Override
    protected String getStatus(Response msg) {
        // Missing, failed or short replies give "[UNKNOWN_STATUS]". Otherwise byte 6 equal to 0x01
        // selects the first label and any other value gives "off".
        return msg == null || !msg.getResult() || msg.getData() == null || msg.getData().length <= 6 ? "[UNKNOWN_STATUS]" : msg.getData()[6] == 0x01 ? "" : "off";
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

    /**
     * The cast keeps only the low eight bits, so 256 is sent as 0 and -1 is sent as 0xFF.
     */
    @Override
    protected byte[] getMessageVolume(int val) {
        return new byte[]{
                (byte) 0xAA,
                0x12,
                (byte) tvId,
                0x01,
                (byte) val,
                0x00//CHECKSUM
        };
    }

    @Override
    protected String requirePowerSavingStatus(String status) {
        return null;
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
     * Builds a fresh map on each call, and lookups by name must match the key exactly, including
     * case.
     */
    private Map<String, Byte> getSources() {
        Map<String, Byte> hmSources = new HashMap<>();

        hmSources.put("S-VIDEO", (byte) 0x04);
        hmSources.put("COMPONENT", (byte) 0x08);
        hmSources.put("", (byte) 0x0C);
        hmSources.put("", (byte) 0x0D);
        hmSources.put("EXT. (SCART 1)", (byte) 0x0E);
        hmSources.put("", (byte) 0x18);
        hmSources.put("", (byte) 0x14);
        hmSources.put("", (byte) 0x1E);
        hmSources.put("DVI_VIDEO", (byte) 0x1F);
        hmSources.put("MAGICINFO", (byte) 0x20);
        hmSources.put("", (byte) 0x21);
        hmSources.put("", (byte) 0x22);
        hmSources.put("", (byte) 0x23);
        hmSources.put("", (byte) 0x24);
        hmSources.put("DISPLAY PORT", (byte) 0x25);
        hmSources.put("DISPLAY PORT 2", (byte) 0x26);
        hmSources.put("DISPLAY PORT 3", (byte) 0x27);
        hmSources.put("", (byte) 0x30);
        hmSources.put("", (byte) 0x31);
        hmSources.put("", (byte) 0x32);
        hmSources.put("", (byte) 0x33);
        hmSources.put("", (byte) 0x34);
        hmSources.put("", (byte) 0x40);
        hmSources.put("PLUG IN MODULE", (byte) 0x50);
        hmSources.put("HDBASET", (byte) 0x55);
        hmSources.put("", (byte) 0x56);
        hmSources.put("MEDIA/MAGICINFO S", (byte) 0x60);
        hmSources.put("WIDI/SCREEN MIRRORING", (byte) 0x61);
        hmSources.put("INTERNAL/USB", (byte) 0x62);
        hmSources.put("URL LAUNCHER", (byte) 0x63);
        hmSources.put("", (byte) 0x64);
        hmSources.put("WEB BROWSER", (byte) 0x65);

        return hmSources;
    }

    private String analyzeInputSourceResponse(Response msg, int valIdx){
        // Yields null when the reply is missing, failed, or too short to reach valIdx.
        Byte val = msg == null || !msg.getResult() || msg.getData() == null || msg.getData().length <= valIdx ? null : msg.getData()[valIdx];
        if (val == null){
            return "UNKNOWN;null";
        }
        String inputSourceDescription = "UNKNOWN";
        // Scans the entries in HashMap order and takes the first whose code equals the byte. Codes
        // with no matching entry keep the "UNKNOWN" label.
        for (Map.Entry<String ,Byte> entry : getSources().entrySet()){
            if (entry.getValue().equals(val)) {
                inputSourceDescription = entry.getKey();
                break;
            }

        }
        // For example, byte 0x25 yields "DISPLAY PORT;JQ==".
        return inputSourceDescription + ";" + Base64.encodeToString(new byte[]{val}, Base64.NO_WRAP);

    }

    @Override
    protected String getInputSource(Response msg) {
        return analyzeInputSourceResponse(msg, 6);
    }

    @Override
    protected byte[] getMessageGetInputSource() {
        return new byte[]{};
    }

    @Override
    protected String setInputSource(Response msg) {
        return analyzeInputSourceResponse(msg, 6);
    }

    @Override
    protected byte[] getMessageSetInputSource(String src) throws Exception {
        // Looks the value up as a source name first and falls back to Base64 only when no name
        // matches. Android's Base64.decode throws IllegalArgumentException on malformed text.
        Byte source = getSources().get(src);
        if (source == null){
            byte[] raw = Base64.decode(src, Base64.NO_WRAP);
            if (raw == null || raw.length == 0){
                throw new Exception("WRONG_SOURCE");
            }
            // Only the first decoded byte is sent, so "JQ==" selects code 0x25.
            if (raw.length > 1){
                Logger.w(this, "getMessageSource", "Input received " + src + " has extra length. Get first byte.");
            }
            source = raw[0];
        }
        return new byte[]{
                (byte) 0xAA,
                (byte) 0x14,
                (byte) tvId,
                (byte) 0x01,
                source,
                (byte) 0x00
        };
    }

    @Override
    protected int getRJ45port() {
        return 1515;
    }

    @Override
    protected long getRJ45timeAfterWol() {
        // 25 seconds, expressed in milliseconds.
        return 25 * 1000;  /* ms */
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
}
