/*
 * Display driver on DisplayDriverBase whose command builders return empty arrays and whose logic
 * lies in reading replies: a one-byte checksum, acceptance of two reply shapes, and mapping a
 * source byte to a name from a fixed table. Reading the input source reuses the status query. The
 * power-saving hooks return null, empty arrays or fixed values.
 */
package es.garriren.netip.controllers.display_drivers;

import android.util.Base64;

import es.garriren.netip.utils.Logger;

public class IIYAMA_AD2662 extends DisplayDriverBase {
    /**
     * Indexed by the source byte of a reply; index 0 is null, so it is reported as UNKNOWN and
     * never matched by name.
     */
    private final String[] sources = new String[]{
            null,
            "", "", "", "",
            "", "", ""
    };

    @Override
    protected int[] getUSBParams() {
        return new int[]{};
    }

    /**
     * Subtracts every byte except the last from zero, wrapping to a byte, so the last slot is left
     * for the checksum itself: {0x01, 0x02, 0x00} gives 0 - 1 - 2 = 0xFD. Null or buffers shorter
     * than two bytes give null.
     */
    @Override
    protected Byte CHECKSUM(byte[] buffer) {
        Byte checksum = null;

        if (buffer != null && buffer.length > 1) {
            checksum = 0;
            for (int i = 0; i < buffer.length - 1; i++) {
                int b2Int = buffer[i];
                checksum = (byte) (checksum - b2Int);
            }
        }

        return checksum;
    }

    @Override
    protected boolean checkResponseResult(Response rsp) {
        byte[] data = rsp.getData();
        if (data == null) {
            return false;
        } else {
            return ((data.length == 3 && data[0] == 0x03 && data[1] == 0x0C && data[2] == (byte) 0xF1)
                    || (data.length == 8 && data[0] == 0x08));
        }
    }

    @Override
    protected String getStatus(Response rsp) {
        String value;
        if (rsp == null || !rsp.getResult()) {
            value = "[UNKNOWN_STATUS]";
        } else {
            if (rsp.getData()[0] == 0x08) {
                value = (rsp.getData()[1] == (byte) 1 ? "" : "off");
            } else {
                value = "[UNKNOWN_STATUS]";
            }
        }
        return value;
    }

    @Override
    protected byte[] getMessageStatus() {
        return new byte[]{};
    }

    @Override
    protected byte[] getMessagePowerOn() {
        return new byte[]{};
    }

    @Override
    protected byte[] getMessagePowerOff() {
        return new byte[]{};
    }

    @Override
    protected byte[] getMessageVolume(int i) {
        if (i < 0) {
            i = 0;
        } else if (i > 100) {
            i = 100;
        }

        byte[] message = new byte[]{};
        sendMessageUsb(message);
        return new byte[]{};
    }

    @Override
    protected byte[] getMessageGetInputSource() {
        return getMessageStatus();
    }

    @Override
    protected String setInputSource(Response rsp) {
        if (rsp == null) {
            return "[WRONG_RESPONSE]";
        } else if (!rsp.getResult()) {
            return "[WRONG_RESULT][" + rsp + "]";
        } else {
            return getINPUT_SOURCE_GET();
        }
    }

    @Override
    protected String getInputSource(Response rsp) {
        String value;
        if (rsp == null) {
            value = "[WRONG_RESPONSE]";
        } else if (!rsp.getResult() || rsp.getData()[0] != 0x08) {
            value = "[WRONG_RESULT][" + rsp + "]";
        } else {
            // Byte 5 of the reply is the table index; bytes 0x80 and up are negative in Java, and
            // they and values above 7 give INDEX_OUT_OF_BOUNDS. Byte 0x03 yields sources[3]
            // followed by ";Aw==".
            byte byteInput = rsp.getData()[5];
            value = (byteInput < 0 || byteInput > sources.length - 1 ?
                    "INDEX_OUT_OF_BOUNDS" :
                    (sources[byteInput] == null ? "UNKNOWN" : sources[byteInput])
            );
            value += ";" + Base64.encodeToString(new byte[]{rsp.getData()[5]}, Base64.NO_WRAP);
        }
        return value;
    }

    @Override
    protected byte[] getMessageSetInputSource(String input) throws Exception {
        if (input == null || input.length() == 0) {
            throw new Exception("EMPTY_INPUT");
        }
        int byteInput = -1;
        if (!input.matches("")) {
            for (int i = sources.length - 1; i >= 0; i--) {
                if (sources[i] != null && sources[i].equalsIgnoreCase(input)) {
                    byteInput = i;
                    break;
                }
            }
        } else {
            byteInput = Integer.parseInt(input);
            if (byteInput > sources.length - 1) {
                throw new Exception("INDEX_OUT_OF_BOUNDS");
            } else if (sources[byteInput] == null) {
                throw new Exception("WRONG_INDEX");
            }
        }

        if (byteInput < 0) {
            byte[] b64 = Base64.decode(input, Base64.NO_WRAP);
            if (b64 == null || b64.length == 0) {
                throw new Exception("WRONG_INPUT_B64");

            } else if (b64.length > 1) {
                Logger.w(this, "getMessageSetInputSource", "Input source decoded too long, truncate.");
            }
        }

        byte[] message = new byte[]{};

        sendMessageUsb(message);
        return new byte[] {};
    }

    @Override
    protected String getPowerSavingStatus(Response rsp) {
        return null;
    }

    @Override
    protected int getRJ45port() {
        return 0;
    }

    @Override
    protected String requirePowerSavingStatus(String flag) {
        return null;
    }

    @Override
    protected boolean checkPowerOffDisconnect(Response rsp) {
        return true;
    }

    @Override
    protected String setPowerSavingStatus(Response rsp) {
        return null;
    }

    @Override
    protected byte[] getMessageGetPowerSavingStatus() {
        return new byte[0];
    }

    @Override
    protected byte[] getMessageMute() {
        return new byte[0];
    }

    @Override
    protected byte[] getMessageSetPowerSavingStatus(String power) {
        return new byte[0];
    }

    @Override
    protected byte[] getMessageUnMute() {
        return new byte[0];
    }
}
