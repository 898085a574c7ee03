/*
 * Drives a display over a binary protocol whose requests are fixed byte arrays that carry the
 * display id in their second byte. CHECKSUM XORs every byte but the last and logs the result
 * beside that last byte. checkResponseResult accepts every reply, so getStatus and getInputSource
 * read the raw reply bytes at fixed offsets. Input sources are reported as a name plus a Base64
 * form of the two code bytes. getMessageSetInputSource takes a name from its own table, or a
 * Base64 code, with an optional flag.
 */
package es.garriren.netip.controllers.display_drivers;

import android.util.Base64;

import es.garriren.netip.utils.Logger;

public class IYAMA extends DisplayDriverBase {

    @Override
    protected Byte CHECKSUM(byte[] msg) {
        // At least two bytes are needed, because the last byte is left out of the XOR.
        if (msg==null||msg.length<=1) return null;
        StringBuilder sb = new StringBuilder();
        byte cs;
        try {
            cs = msg[0];
            sb.append(String.format("%02x", msg[0]));
            // XORs bytes 0 to length-2. For example, {0x01,0x02,0x04,0xff} gives 0x01^0x02^0x04 =
            // 0x07, and 0xff is logged in brackets for comparison.
            for (int i = 1; i < msg.length - 1; i++) {
                cs ^= msg[i];
                sb.append(" ^ ");
                sb.append(String.format("%02x", msg[i]));
            }
        } catch (Exception e) {
            Logger.e(this,"CHECKSUM","Can not be calculated",e);
            return null;
        }
        Logger.d(this, "CHECKSUM", sb + " = " + String.format("%02x", cs) + "  [" + String.format("%02x", msg[msg.length - 1]) + "]");
        return cs;
    }

    @Override
    protected boolean checkResponseResult(Response response) {
        // Every reply is taken as successful, so the readers below must check the data length
        // themselves.
        return true;
    }

    @Override
    protected String getStatus(Response response) {
        String status;
        // The power byte sits at index 7, so the reply must hold at least 8 bytes.
        if (response == null || !response.getResult() || response.getData() == null || response.getData().length <= 7) {
            status = "[UNKNOWN_STATUS]";
        } else {
            // Only 0x02 at index 7 reads as on; any other value reads as off.
            status = response.getData()[7] == 0x02 ? "on" : "off";
        }
        return status;
    }

    @Override
    protected byte[] getMessageStatus() {
        // tvId is cast to byte, so only its low eight bits are sent.
        return new byte[]{(byte) 0xa6, (byte) tvId, 0, 0, 0, 3, 0x01, 0x19, (byte) 0xbc};
    }

    @Override
    protected byte[] getMessagePowerOff() {
        return new byte[]{(byte) 0xa6, (byte) tvId, 0, 0, 0, 4, 0x01, 0x18, 0x01, (byte) 0xbb};
    }

    @Override
    protected byte[] getMessagePowerOn() {
        return new byte[]{(byte) 0xa6, (byte) tvId, 0, 0, 0, 4, 0x01, 0x18, 0x02, (byte) 0xb8};
    }

    @Override
    protected byte[] getMessageVolume(int percent) {
        // The percent is cast to a byte, so values above 255 wrap around.
        return new byte[]{(byte) 0xa6, (byte) tvId, 0, 0, 0, 4, 0x01, (byte) 0x44, (byte) percent, 0,};
    }

    @Override
    protected byte[] getMessageMute() {
        return new byte[]{(byte) 0xa6, (byte) tvId, 0, 0, 0, 4, 0x01, (byte) 0xfd, (byte) 0xa5, 0};
    }

    @Override
    protected byte[] getMessageUnMute() {
        // Unmute sends exactly the same frame as mute.
        return getMessageMute();
    }

    @Override
    protected String getInputSource(Response response) {
        if (response == null) return "[WRONG_RESPONSE]";
        if (!response.getResult()) return "[WRONG_RESULT][" + response + "]";
        String input = "UNKNOWN";
        // The source code occupies indexes 7 and 8, so replies of 9 bytes or fewer give a bare
        // "UNKNOWN" with no code part.
        if (response.getData() == null || response.getData().length <= 8) return input;

        byte[] encoded = new byte[2];
        encoded[0] = response.getData()[7];
        encoded[1] = response.getData()[8];

        // When index 7 is 0xfd, index 8 selects the name, and codes without a case stay "UNKNOWN".
        // Any other first byte is reported as "SmartCard".
        if (response.getData()[7] == (byte)0xfd) {
            switch (response.getData()[8]) {
                case 0x01:
                    input = "VIDEO";
                    break;
                case 0x02:
                    input = "S-VIDEO";
                    break;
                case 0x06:
                    input = "COMPONENT";
                    break;
                case 0x07:
                    input = "CVI 2";
                    break;
                case 0x08:
                    input = "VGA";
                    break;
                case 0x09:
                    input = "HDMI 2";
                    break;
                case 0x0A:
                    input = "HDMI";
                    break;
                case 0x0B:
                    input = "DVI-D";
                    break;
                case 0x0C:
                    input = "CARD DVI-D";
                    break;
                case 0x0D:
                    input = "DISPLAY PORT";
                    break;
                case 0x0E:
                    input = "CARD OPS";
                    break;
                case 0x0F:
                    input = "USB";
                    break;
                case 0x10:
                    input = "USB 2";
                    break;
                case 0x11:
                    input = "DISPLAY PORT 2";
                    break;
            }
        }
        else
        {
            input = "SmartCard";
        }
        // For example, 0xfd 0x0A gives "HDMI;/Qo=".
        return input + ";" + Base64.encodeToString(encoded, Base64.NO_WRAP);
    }

    @Override
    protected byte[] getMessageGetInputSource() {
        return new byte[]{(byte) 0xa6, (byte) tvId, 0, 0, 0, 3, 0x01, (byte) 0xAD, (byte) 0x08};
    }

    @Override
    protected String setInputSource(Response response) {
        if (response != null) Logger.d(this, "setInputSource", response.toString());
        // The reply is only logged; the value returned comes from getINPUT_SOURCE_GET.
        return getINPUT_SOURCE_GET();
    }

    @Override
    protected byte[] getMessageSetInputSource(String source) throws Exception {
        String[] inputs = source.split(";");
        String input = inputs[0];
        byte i1 = 0;
        // String.matches needs the whole string to fit one alternative, so only "true", "yes", "1"
        // or "on" set the third byte to 1, with case ignored.
        if (inputs.length > 1 && inputs[1].matches("^[Tt][Rr][Uu][Ee]|[Yy][Ee][Ss]|1|[Oo][Nn]$")){
            i1 = 1;
        }
        byte[] encodedInputs;
        // Names are matched case-sensitively, and the code pairs here are a separate table from
        // the bytes decoded in getInputSource.
        switch (input) {
            case "VIDEO":
                encodedInputs = new byte[]{0x01, 0x00, i1};
                break;
            case "S-VIDEO":
            case "S_VIDEO":
                encodedInputs = new byte[]{0x01, 0x01, i1};
                break;
            case "COMPONENT":
                encodedInputs = new byte[]{0x03, 0x00, i1};
                break;
            case "CVI 2":
                encodedInputs = new byte[]{0x03, 0x01, i1};
                break;
            case "VGA":
                encodedInputs = new byte[]{0x05, 0x00, i1};
                break;
            case "HDMI 2":
                encodedInputs = new byte[]{0x05, 0x01, i1};
                break;
            case "USB 2":
                encodedInputs = new byte[]{0x06, 0x00, i1};
                break;
            case "DISPLAY PORT 2":
                encodedInputs = new byte[]{0x06, 0x01, i1};
                break;
            case "CARD DVI-D":
                encodedInputs = new byte[]{0x07, 0x00, i1};
                break;
            case "DISPLAY PORT":
                encodedInputs = new byte[]{0x07, 0x01, i1};
                break;
            case "CARD OPS":
                encodedInputs = new byte[]{0x08, 0x00, i1};
                break;
            case "USB":
                encodedInputs = new byte[]{0x08, 0x01, i1};
                break;
            case "HDMI":
                encodedInputs = new byte[]{0x09, 0x00, i1};
                break;
            case "DVI-D":
                encodedInputs = new byte[]{0x09, 0x01, i1};
                break;

            default:
                // Any other text is decoded as Base64. An invalid string makes Base64.decode throw
                // IllegalArgumentException.
                encodedInputs = Base64.decode(input, Base64.NO_WRAP);
                if (encodedInputs.length < 2) throw new Exception("WRONG_INPUT");
                if (encodedInputs.length > 3)
                    Logger.w(this, "getMessageSetInputSource", "Input Base64 too long, truncate.");
                break;
        }
        // Only the first three decoded bytes are used, and a two-byte code gets 0 as its third
        // byte.
        return new byte[]{(byte) 0xa6, (byte) tvId, 0, 0, 0, 7, 0x01,
                (byte) 0xAC, encodedInputs[0], encodedInputs[1], (byte)(encodedInputs.length>2?encodedInputs[2]:0), 0, 0};
    }

    @Override
    protected boolean checkPowerOffDisconnect(Response response) {
        return true;
    }

    @Override
    protected byte[] getMessageGetPowerSavingStatus() {
        return new byte[0];
    }

    @Override
    protected byte[] getMessageSetPowerSavingStatus(String status) {
        return new byte[0];
    }

    @Override
    protected String getPowerSavingStatus(Response response) {
        return null;
    }

    /**
     * TCP port used for this display.
     */
    @Override
    protected int getRJ45port() {
        return 5000;
    }

    @Override
    protected String requirePowerSavingStatus(String status) {
        return null;
    }

    @Override
    protected String setPowerSavingStatus(Response response) {
        return null;
    }
}
