/*
 * Drives an NEC display over a framed protocol. checkMessage builds each request: the payload
 * bytes go between STX (2) and ETX (3), behind a seven-byte header that carries the block length,
 * and the frame ends with a 0x00 byte and a carriage return. checkResponseResult cuts each reply
 * and keeps only the text between STX and ETX, and getStatus, getInputSource and setInputSource
 * read that inner text. Input sources are exchanged either as a name from getSources or as a
 * single Base64-encoded code byte.
 */
package es.garriren.netip.controllers.display_drivers;

import android.util.Base64;

import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NEC extends DisplayDriverBase {
    /**
     * Carriage return that closes every request from checkMessage; CHECKSUM and
     * checkResponseResult look for it at the end of a frame, and getDelimiters returns it.
     */
    private static final char cr = '\r';

    @Override
    protected boolean[] getUSBPurgeHwBuffers() {
        return new boolean[]{true, true};
    }

    @Override
    protected Byte CHECKSUM(byte[] data) {
        // Only frames longer than eight bytes that end in a carriage return are summed; anything
        // else, including null, gives null.
        if (data != null && data.length > 8) {
            byte checksum = 0x00;

            if (data[data.length - 1] != cr) {
                return null;
            }

            StringBuilder log = new StringBuilder();

            try {
                log.append(String.format("", data[0]));

                // XORs from index 1 up to but not including the last two bytes, which in
                // checkMessage's layout are the 0x00 byte and the carriage return; for a 10-byte
                // frame that is indices 1 to 7.
                for (int i = 1; i < data.length - 2; i++) {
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

        return null;
    }

    @Override
    protected boolean checkResponseResult(Response response) {
        byte[] data = response.getData();

        if (data != null && data.length > 0) {
            // avoid control bytes
            if (data[data.length - 1] != cr) {
                // A reply that does not end in a carriage return is cut at the first one, and that
                // carriage return is dropped, so 'A','B','\r','x' becomes 'A','B'. A carriage
                // return at index 0, or none at all, sets data to null.
                int pos = -1;

                for (int i = 0; i < data.length && pos < 0; i++) {
                    if (data[i] == cr) {
                        pos = i;
                    }
                }

                if (pos > 0) {
                    byte[] newData = new byte[pos];
                    System.arraycopy(data, 0, newData, 0, pos);
                    data = newData;
                } else {
                    data = null;
                }

                response.setData(data);
            }

            if (data != null && data.length > 0) {
                String message = new String(data);
                int stx = message.indexOf(new String(new byte[]{2}));
                int etx = message.indexOf(new String(new byte[]{3}));

                // Equal positions can only mean both markers are missing, which clears the data
                // and fails the reply. Otherwise the inner text is kept: a missing STX starts from
                // index 0 and a missing ETX runs to the end. So STX,'O','K',ETX,CR yields "OK".
                if (stx != etx) {
                    message = message.substring(stx >= 0 ? stx + 1 : 0, etx < 0 ? message.length() : etx);
                    response.setData(message.getBytes());

                    return true;
                } else {
                    response.setData(null);
                }
            }
        }

        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // GENERAL CLASS FUNCTIONS
    // ---------------------------------------------------------------------------------------------

    private byte[] checkMessage(byte[] data) {
        // Single-payload form used by the status and power requests; it passes message type 0x41
        // and no second or third part.
        return checkMessage((byte) 0x41, data, null, null);
    }

    /**
     * Up to three payload parts are joined inside the STX/ETX block, and null parts are skipped.
     * The block size, formatted and uppercased, goes into header positions 5 and 6. The frame is
     * then the first seven header bytes, the block, 0x00 and a carriage return, in that order.
     */
    private byte[] checkMessage(byte messageType, byte[] data1, byte[] data2, byte[] data3) {
        byte[] header = {};

        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(2);

        if (data1 != null) {
            block.write(data1, 0, data1.length);
        }
        if (data2 != null) {
            block.write(data2, 0, data2.length);
        }
        if (data3 != null) {
            block.write(data3, 0, data3.length);
        }

        block.write(3);

        String countByte = String.format("", block.size()).toUpperCase();
        header[5] = (byte) countByte.charAt(0);
        header[6] = (byte) countByte.charAt(1);

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(header, 0, 7);
        message.write(block.toByteArray(), 0, block.size());
        message.write((byte) 0x00);
        message.write(cr);

        return message.toByteArray();
    }

    @Override
    protected String getStatus(Response response) {
        if (response != null && response.getResult() && response.getData() != null && response.getData().length > 0) {
            String data = new String(response.getData());
            Logger.d(this, "getStatus", "Data received: " + data);

            // Only the last character of the inner text decides: '2', '3' and '4' all report
            // "off", '1' returns its own status string, and anything else reaches the unknown
            // marker.
            switch (data.charAt(data.length() - 1)) {
                case '1':
                    return "";
                case '2':
                case '3':
                case '4':
                    return "off";
            }
        }

        return "[UNKNOWN_STATUS]";
    }

    @Override
    protected byte[] getMessageStatus() {
        return checkMessage(new byte[]{});
    }

    @Override
    protected byte[] getMessagePowerOff() {
        return checkMessage(new byte[]{});
    }

    @Override
    protected byte[] getMessagePowerOn() {
        return checkMessage(new byte[]{});
    }

    @Override
    protected byte[] getMessageMute() {
        return checkMessage((byte) 0x45, new byte[]{}, new byte[]{}, new byte[]{});
    }

    @Override
    protected byte[] getMessageUnMute() {
        return checkMessage((byte) 0x45, new byte[]{}, new byte[]{}, new byte[]{});
    }

    /**
     * Built anew on each call. Codes are stored as narrowed bytes, so 0x80 and above are negative,
     * which matches how getInputSource narrows the parsed code.
     */
    private Map<String, Byte> getSources() {
        Map<String, Byte> sources = new HashMap<>();
        sources.put("", (byte) 0x01);
        sources.put("RGB/HV", (byte) 0x02);
        sources.put("", (byte) 0x03);
        sources.put("", (byte) 0x04);
        sources.put("S-VIDEO", (byte) 0x07);
        sources.put("", (byte) 0x0C);
        sources.put("OPTION", (byte) 0x0D);
        sources.put("", (byte) 0x0E);
        sources.put("DisplayPort1", (byte) 0x0F);
        sources.put("DisplayPort2", (byte) 0x10);
        sources.put("", (byte) 0x11);
        sources.put("", (byte) 0x12);
        sources.put("DisplayPort3", (byte) 0x80);
        sources.put("", (byte) 0x82);
        sources.put("", (byte) 0x87);
        sources.put("COMPUTE MODULE", (byte) 0x88);
        return sources;
    }

    @Override
    protected String getInputSource(Response response) {
        // The code sits in characters 6 and 7 of the inner text, so a failed reply or one shorter
        // than eight bytes is rejected.
        if (response == null || !response.getResult() || response.getData() == null || response.getData().length < 8) {
            return "[WRONG_RESPONSE]";
        }

        String data = new String(response.getData());
        // codes above 0x7F do not fit Byte.parseByte, parse as int and narrow
        byte dataSource = (byte) Integer.parseInt(data.substring(6, 8), 16);
        String source = "UNKNOWN";

        Iterator<Map.Entry<String, Byte>> it = getSources().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Byte> entry = it.next();
            if (entry.getValue().equals(dataSource)) {
                source = entry.getKey();
                break;
            }
        }

        // An unmatched code keeps the name UNKNOWN. The code byte follows in Base64, e.g. "0F" in
        // characters 6 and 7 gives "DisplayPort1;Dw==", and getMessageSetInputSource accepts this
        // form back.
        return source + ";" + Base64.encodeToString(new byte[]{dataSource}, Base64.NO_WRAP);
    }

    @Override
    protected byte[] getMessageGetInputSource() {
        return checkMessage((byte) 0x43, new byte[]{}, new byte[]{}, null);
    }

    @Override
    protected String setInputSource(Response response) {
        if (response != null && response.getResult() && response.getData() != null && response.getData().length > 0) {
            String data = new String(response.getData());
            // A final '0' counts as success and hands over to getINPUT_SOURCE_GET(); any other
            // final character reports a setting error.
            if (data.charAt(data.length() - 1) == '0') {
                return getINPUT_SOURCE_GET();
            } else {
                return "[ERROR_SETTING]";
            }
        }

        return "[WRONG_RESPONSE]";
    }

    @Override
    protected byte[] getMessageSetInputSource(String input) throws Exception {
        if (input == null || input.length() == 0) {
            throw new Exception("EMPTY_INPUT");
        }

        // A known name is used directly. Anything else is taken as Base64 of the code byte, and
        // only the first decoded byte is kept. Base64.decode throws IllegalArgumentException on
        // malformed text.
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

        // The code is formatted, uppercased, prefixed with "00" and encoded with
        // Constants.CHARSET, then sent as the third payload part under message type 0x45, the same
        // type mute and unmute use.
        String source = "00" + String.format("", Integer.valueOf(sourceCode.byteValue())).toUpperCase();
        Logger.d(this, "getMessageSetInputSource", "Request for set " + input + " (" + source + ")");
        return checkMessage((byte) 0x45, new byte[]{}, new byte[]{}, source.getBytes(Constants.CHARSET));
    }

    // ---------------------------------------------------------------------------------------------
    // MESSAGES NOT IMPLEMENTED FOR THIS MODEL
    // ---------------------------------------------------------------------------------------------

    @Override
    protected int getRJ45port() {
        return 7142;
    }

    @Override
    protected byte[] getMessageVolume(int volume) {
        // Volume is not supported, so an empty array is returned instead of a request.
        return new byte[0];
    }

    @Override
    protected boolean checkPowerOffDisconnect(Response response) {
        return true;
    }

    @Override
    protected byte[] getDelimiters() {
        return new byte[]{cr};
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
    protected long getUSBTimeBetween() {
        return 15000;
    }

    @Override
    protected int getUSBTimeOutRead() {
        return 15000;
    }

    @Override
    protected String getPowerSavingStatus(Response response) {
        // Power saving is not supported: the string hooks return null and the message builders
        // return empty arrays.
        return null;
    }

    @Override
    protected String setPowerSavingStatus(Response response) {
        return null;
    }

    @Override
    protected String requirePowerSavingStatus(String parameter) {
        return null;
    }
}
