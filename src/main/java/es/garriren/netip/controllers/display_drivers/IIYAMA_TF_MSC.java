/*
 * Drives a display over a text protocol in which each request is a CR-terminated ASCII frame: '8',
 * the display id in two hex digits, a command letter, a property character and a three-digit
 * value. The getMessage* methods build these frames through checkMessage. checkResponseResult
 * sorts each reply into a get reply, a '+' acknowledgement or a '-' acknowledgement, and stores
 * the extracted text as the response message. getStatus and the input-source readers then
 * interpret that message. Power saving is not supported: its builders return empty frames and its
 * readers return null.
 */
package es.garriren.netip.controllers.display_drivers;

import es.garriren.netip.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class IIYAMA_TF_MSC extends DisplayDriverBase {

    /**
     * Terminator that checkMessage appends after the logged part of every frame.
     */
    private final static char cr=0x0D; // CR

    @Override
    protected Byte CHECKSUM(byte[] bytes) {
        if (bytes!=null&&bytes.length>0) {
            return bytes[bytes.length-1];
        } else return null;
    }

    @Override
    protected boolean checkResponseResult(Response response) {
        byte[] res;
        // A null response becomes an empty array, so the length check below returns false before
        // setMessage could be called on null.
        if (response == null) {
            res = new byte[0];
        } else {
            res = response.getData();
        }
        if (res.length < 4) return false;
        String result;
        boolean bRes;
        if (res[3] == 'r') { //get response
            // The first reply byte is an ASCII digit giving the frame length, and the value starts
            // at index 5. For example, a leading '8' gives 8 - 5 = 3 bytes, read from indexes 5 to
            // 7.
            result = new String(res, 5, res[0] - '0' - 5);
            // A get reply and a '+' acknowledgement return true. A '-' acknowledgement returns
            // false. Acknowledgements carry OK or KO as the message.
            bRes = true;
        } else if (res[3] == '+') {
            result = "OK";
            bRes = true;
        } else if (res[3] == '-') {
            result = "KO";
            bRes = false;
        } else {
            result = "[UNKNOWN_RESPONSE:" + new String(res) + "]";
            bRes = false;
        }
        try {
            Logger.d(this, "RECEIVED", new String(res, 0, res.length));
            response.setMessage(result);
        } catch (Exception e) {
            Logger.e(this, "RECEIVED", new String(res, 0, res.length), e);
            response.setMessage("");
        }

        return bRes;
    }

    /**
     * Builds '8', tvId, command, property and value, then CR. With tvId 1, power on gives
     * "801s!001" followed by CR. Returns null if writing fails.
     */
    private byte[] checkMessage(char command, char property, String value) {
        byte[] out=null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write((int) '8');
            // The id is always two lowercase hex digits, so tvId 10 is sent as "0a".
            baos.write(String.format("%02x",tvId).getBytes());
            baos.write(command);
            baos.write(property);
            baos.write(value.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : baos.toByteArray()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(String.format("%02x", b));
            }
            // The log is written before the CR is appended, so the hex dump shows only the visible
            // frame.
            Logger.d(this,"checkMessage","["+baos+"]["+sb+"]");
            baos.write(cr);
            out = baos.toByteArray();
        } catch (Exception e) {
            Logger.e(this, "checkMessage", ": Error coding message", e);
        }

        return out;
    }

    @Override
    protected String getStatus(Response response) {
        String out = "";
        // An "OK" message comes from a '+' acknowledgement and carries no power state, so it is
        // reported as unknown like a failed reply.
        if (response == null || !response.getResult() || response.getMessage().equals("OK")) {
            out = "[UNKNOWN_STATUS]";
        } else {
            // Only the exact value "001" (case ignored) counts as on. Any other get reply reads
            // as off; an acknowledgement carries no status.
            out= response.getMessage().equalsIgnoreCase("001") ? "on" : "off";
        }
        return out;
    }

    @Override
    protected byte[] getMessagePowerOff() { return checkMessage('s','!',"000"); }

    @Override
    protected byte[] getMessageStatus() {
        return checkMessage('g','l',"000");
    }

    @Override
    protected byte[] getMessagePowerOn() {
        return checkMessage('s','!',"001");
    }

    @Override
    protected byte[] getMessageVolume(int percent) {
        // Left-pads to three digits: 5 becomes "005" and 42 becomes "042", while 100 is sent
        // unchanged.
        String val=""+percent;
        if (val.length()<2) val="0"+val;
        if (val.length()<3) val="0"+val;
        return checkMessage('s','5',val);
    }

    @Override
    protected byte[] getMessageMute() {
        return checkMessage('s','6',"000");
    }

    @Override
    protected byte[] getMessageUnMute() {
        return checkMessage('s','6',"001");
    }

    /**
     * Maps the three-digit source codes to names. The map is rebuilt on each call and is shared by
     * the reply readers and by getMessageSetInputSource.
     */
    private Map<String, String> getSources() {
        Map<String, String> map = new HashMap<>();
        map.put("000", "VGA");
        map.put("001", "HDMI1");
        map.put("002", "HDMI2");
        map.put("003", "AV");
        map.put("004", "YPBPR");
        map.put("005", "S-VIDEO");
        map.put("006", "DVI");
        map.put("007", "DISPLAY PORT");
        map.put("008", "SDI");
        map.put("009", "MULTI-MEDIA");
        map.put("010", "NETWORK");
        map.put("011", "USB DISPLAY");
        return map;
    }

    private String analyzeInputSourceResponse(Response response) {
        if (response==null||!response.getResult()) return "[WRONG_RESPONSE]";
        // Returns "name;code", for example "002" gives "HDMI2;002". A code missing from the table
        // gives "UNKNOWN;" followed by the code.
        String input = getSources().get(response.getMessage());
        if (input == null) input = "UNKNOWN";
        return input + ";" + response.getMessage();
    }

    @Override
    protected String getInputSource(Response response) {
        return analyzeInputSourceResponse(response);
    }

    @Override
    protected byte[] getMessageGetInputSource() {
        return checkMessage('g','j',"000");
    }

    @Override
    protected String setInputSource(Response response) {
        return analyzeInputSourceResponse(response);
    }

    @Override
    protected byte[] getMessageSetInputSource(String source) throws Exception {
        String srcId = null;

        // One to three digits are taken as a raw code and left-padded, so "7" becomes "007"; the
        // code is not checked against the table. Any other text is matched case-insensitively
        // against the names, so "hdmi1" gives "001".
        if (!source.matches("^\\d?\\d?\\d$")) {
            //text input
            for (Map.Entry<String, String> entry : getSources().entrySet()) {
                if (entry.getValue().equalsIgnoreCase(source)) {
                    srcId = entry.getKey();
                    break;
                }
            }
        } else {
            StringBuilder str = new StringBuilder(source);

            while (str.length() < 3) {
                str.insert(0, "0");
            }

            srcId = str.toString();
        }
        // Thrown when text input matches none of the source names.
        if (srcId == null) throw new Exception("WRONG_INPUT");
        return checkMessage('s','"', srcId);
    }

    @Override
    protected boolean checkPowerOffDisconnect(Response response) {
        return true;
    }

    /**
     * Power-saving frames are empty here, and the matching readers below return null.
     */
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

    @Override
    protected int getRJ45port() {
        return 0;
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
