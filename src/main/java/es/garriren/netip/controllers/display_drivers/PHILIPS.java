/*
 * Drives a Philips display with short binary packets. Each packet holds its own length, the
 * display id tvId, the group tvGroup read in init, a command byte, any parameters and a final 0x00
 * byte. CHECKSUM XORs every byte but the last. checkResponseResult accepts replies unchecked, and
 * the readers take their value from byte index 4. Input sources travel as a name from getSources
 * or as a Base64-encoded code byte.
 */
package es.garriren.netip.controllers.display_drivers;

import android.util.Base64;

import es.garriren.netip.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class PHILIPS extends DisplayDriverBase {
    private static final int TV_GROUP_DEFAULT = 0x00;

    /**
     * Sent as the third byte of every packet. The (byte) cast keeps only the low eight bits, so a
     * configured 256 goes out as 0x00.
     */
    private int tvGroup = TV_GROUP_DEFAULT;

    @Override
    protected void init() {
        // The "tvGroup" extra is parsed as a decimal int only when it matches the validation
        // pattern; anything else, including null, falls back to the default. It is settled before
        // super.init() runs.
        String tg = configDisplay.getExtra("tvGroup", String.valueOf(TV_GROUP_DEFAULT));

        if (tg != null && Pattern.matches("", tg)) {
            tvGroup = Integer.parseInt(tg);
        } else {
            tvGroup = TV_GROUP_DEFAULT;
        }

        Logger.i(this, "init[@Override]"
                , "initialize display controller [tvGroup:" + tvGroup + "]");
        super.init();

    }

    @Override
    protected Byte CHECKSUM(byte[] data) {
        if (data == null || data.length <= 1) {
            return null;
        }

        StringBuilder log = new StringBuilder();
        byte checksum;

        try {
            // Starts from the first byte and XORs through the next-to-last, skipping the final
            // byte. For the status packet 0x05,0x01,0x00,0x19,0x00 with tvId 1, this gives 0x1D.
            checksum = data[0];
            log.append(String.format("", checksum));

            for (int i = 1; i < data.length - 1; i++) {
                checksum ^= data[i];

                log.append(" ^ ");
                log.append(String.format("", data[i]));
            }
        } catch (Exception e) {
            Logger.e(this, "CHECKSUM", "Can not be calculated", e);
            return null;
        }

        Logger.d(this, "CHECKSUM", log + " = " + String.format("", checksum) + "  [" + String.format("", data[data.length - 1]) + "]");
        return checksum;
    }

    @Override
    protected String getStatus(Response response) {
        if (response != null && response.getResult() && response.getData() != null && response.getData().length > 4) {
            // Byte 4 of the reply holds the power state. 0x02, the value getMessagePowerOn sends,
            // returns one status string; every other value, including 0x01, reports "off".
            if (response.getData()[4] == 0x02) {
                return "";
            } else {
                return "off";
            }
        }

        return "[UNKNOWN_STATUS]";
    }

    @Override
    protected byte[] getMessageStatus() {
        return new byte[]{
                (byte) 0x05
                , (byte) tvId
                , (byte) tvGroup
                , (byte) 0x19
                , 0x00};
    }

    @Override
    protected byte[] getMessagePowerOff() {
        // Power off and on share command 0x18 and differ only in the parameter: 0x01 for off, 0x02
        // for on.
        return new byte[]{
                (byte) 0x06
                , (byte) tvId
                , (byte) tvGroup
                , (byte) 0x18
                , (byte) 0x01
                , 0x00};
    }

    @Override
    protected byte[] getMessagePowerOn() {
        return new byte[]{
                (byte) 0x06
                , (byte) tvId
                , (byte) tvGroup
                , (byte) 0x18
                , (byte) 0x02
                , 0x00};
    }

    @Override
    protected byte[] getMessageVolume(int volume) {
        // The volume is narrowed to one byte, so only 0 to 255 pass unchanged; 300 would go out as
        // 0x2C.
        return new byte[]{
                (byte) 0x06 // mensage size
                , (byte) tvId
                , (byte) tvGroup
                , (byte) 0x44
                , (byte) volume
                , 0x00};
    }

    /**
     * Built anew on each call; getMessageSetInputSource looks up the names and getInputSource
     * searches the codes in reverse.
     */
    private Map<String, Byte> getSources() {
        Map<String, Byte> sources = new HashMap<>();
        sources.put("VIDEO", (byte) 0x01);
        sources.put("S-VIDEO", (byte) 0x02);
        sources.put("COMPONENT", (byte) 0x03);
        sources.put("CVI 2 (NOT APPLICABLE)", (byte) 0x04);
        sources.put("", (byte) 0x05);
        sources.put("", (byte) 0x06);
        sources.put("DISPLAY PORT 2", (byte) 0x07);
        sources.put("USB 2", (byte) 0x08);
        sources.put("", (byte) 0x09);
        sources.put("DISPLAY PORT 1", (byte) 0x0A);
        sources.put("", (byte) 0x0B);
        sources.put("USB 1", (byte) 0x0C);
        sources.put("", (byte) 0x0D);
        sources.put("", (byte) 0x0E);
        sources.put("", (byte) 0x0F);
        sources.put("BROWSER", (byte) 0x10);
        sources.put("SMART CMS", (byte) 0x11);
        sources.put("DMS (DIGITAL MEDIA SERVER)", (byte) 0x12);
        sources.put("INTERNAL STORAGE", (byte) 0x13);
        sources.put("MEDIA PLAYER", (byte) 0x16);
        sources.put("PDF PLAYER", (byte) 0x17);
        sources.put("CUSTOM", (byte) 0x18);
        sources.put("", (byte) 0x19);
        sources.put("", (byte) 0x1A);
        sources.put("", (byte) 0x1B);
        sources.put("", (byte) 0x1C);
        sources.put("CMND&PLAY WEB", (byte) 0x1D);
        return sources;
    }

    @Override
    protected byte[] getMessageGetInputSource() {
        return new byte[]{
                (byte) 0x05 // mensage size
                , (byte) tvId
                , (byte) tvGroup
                , (byte) 0xAD
                , 0x00};
    }

    @Override
    protected byte[] getMessageSetInputSource(String input) throws Exception {
        // A known name is used directly. Otherwise the input is taken as Base64 of one code byte,
        // the form getInputSource returns, and only its first byte is used.
        Byte sourceCode = getSources().get(input);

        if (sourceCode == null) {
            byte[] sourceBytes = Base64.decode(input, Base64.NO_WRAP);

            if (sourceBytes.length < 1) {
                throw new Exception("WRONG_INPUT");
            }

            if (sourceBytes.length > 1) {
                Logger.w(this, "getMessageSetInputSource", "Input Base64 too long, truncate.");
            }

            sourceCode = sourceBytes[0];
        }

        // Nine bytes, matching the 0x09 length byte; the source code sits at index 4, the same
        // position getInputSource reads.
        return new byte[]{
                (byte) 0x09 // mensage size
                , (byte) tvId
                , (byte) tvGroup
                , (byte) 0xAC
                , sourceCode
                , 0x00
                , 0x01
                , (byte) 0x00
                , (byte) 0x00};
    }

    @Override
    protected String getInputSource(Response response) {
        // Each kind of bad reply gets its own marker, and a reply of four bytes or fewer yields
        // UNKNOWN without a lookup.
        if (response == null) {
            return "[WRONG_RESPONSE]";
        } else if (!response.getResult()) {
            return "[WRONG_RESULT][" + response + "]";
        } else if (response.getData() == null || response.getData().length <= 4) {
            return "UNKNOWN";
        }

        Byte dataSource = response.getData()[4];
        String source = "UNKNOWN";
        Iterator<Map.Entry<String, Byte>> it = getSources().entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, Byte> entry = it.next();

            if (entry.getValue().equals(dataSource)) {
                source = entry.getKey();
                break;
            }
        }

        // Returns the name and the Base64 code byte, e.g. code 0x0A gives "DISPLAY PORT 1;Cg==".
        return source + ";" + Base64.encodeToString(new byte[]{dataSource}, Base64.NO_WRAP);
    }

    @Override
    protected String setInputSource(Response response) {
        if (response != null) {
            Logger.d(this, "setInputSource", response.toString());
        }

        // The reply is only logged; the result always comes from getINPUT_SOURCE_GET(), whatever
        // the reply holds.
        return getINPUT_SOURCE_GET();
    }

    @Override
    protected byte[] getMessageGetPowerSavingStatus() {
        return new byte[]{
                (byte) 0x05 // mensage size
                , (byte) tvId
                , (byte) tvGroup
                , (byte) 0xD3
                , 0x00};
    }

    @Override
    protected byte[] getMessageSetPowerSavingStatus(String status) {
        // The status is parsed as a decimal number and narrowed to a byte for command 0xD2;
        // non-numeric text throws NumberFormatException.
        byte value = (byte) Integer.parseInt(status);

        return new byte[]{
                (byte) 0x06 // mensage size
                , (byte) tvId
                , (byte) tvGroup
                , (byte) 0xD2
                , value
                , 0x00};
    }

    @Override
    protected String getPowerSavingStatus(Response response) {
        if (response != null && response.getResult() && response.getData() != null && response.getData().length > 4) {
            // Byte 4 is returned as a signed decimal string, e.g. 0x06 gives "6", the form
            // requirePowerSavingStatus compares against.
            return String.valueOf(response.getData()[4]);
        }

        return "[UNKNOWN_STATUS]";
    }

    @Override
    protected String setPowerSavingStatus(Response response) {
        if (response != null) {
            Logger.d(this, "setPowerSavingStatus", response.toString());
        }

        // As in setInputSource, the reply is only logged and the result comes from
        // getPOWER_SAVING_STATUS_GET().
        return getPOWER_SAVING_STATUS_GET();
    }

    @Override
    protected String requirePowerSavingStatus(String status) {
        // Returns null when the status is already "6" or "7"; any other value, including null,
        // yields "6".
        if (status != null && (status.equals("6") || status.equals("7"))) {
            return null;
        } else {
            return "6";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // MESSAGES NOT IMPLEMENTED FOR THIS MODEL
    // ---------------------------------------------------------------------------------------------

    @Override
    protected int getRJ45port() {
        return 5000;
    }

    @Override
    protected boolean checkPowerOffDisconnect(Response response) {
        return true;
    }

    @Override
    protected boolean checkResponseResult(Response response) {
        // Every reply is accepted as is, with no trimming or validation.
        return true;
    }

    @Override
    protected byte[] getMessageMute() {
        return new byte[0];
    }

    @Override
    protected byte[] getMessageUnMute() {
        return new byte[0];
    }
}
