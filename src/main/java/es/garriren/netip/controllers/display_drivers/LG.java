/*
 * Drives a display over an ASCII protocol of CR-terminated lines, each made of a two-letter
 * command, the display id in two hex digits and a value. checkMessage builds every request.
 * checkResponseResult finds the OK or NG marker in a reply and replaces the response data with the
 * text after it, so getStatus and setInputSource read only that payload. Input source names are
 * kept in an array whose index is the source code. Power saving is not supported.
 */
package es.garriren.netip.controllers.display_drivers;

import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

public class LG extends DisplayDriverBase {

    private final static char cr=0x0D; // CR
    private final static char sp=0x20; // space
    /**
     * The index is the numeric source code; null slots are codes with no name.
     */
    private final String[] sources = new String[] { null, null, "AV", null, "COMPONENT 1", "COMPONENT 2", "RGB (DTV)", "RGB (PC)", "HDMI (DTV)", "HDMI (PC)" };

    private byte[] checkMessage(String cmd, String msg) {
        // For example, tvId 1 with "ka" and "01" gives "ka 01 01". trim also removes any trailing
        // CR, so the check below always appends one.
        String res = (cmd + sp + String.format("%02x", tvId) + sp + msg).trim();
        if (mode== MODE.RS232) res = res.replaceAll("" + sp, " "); //utf8 space
        if (!res.endsWith(String.valueOf(cr))) res += cr;
        // The log drops the final CR.
        Logger.d(this,"checkMessage","["+res.substring(0,res.length()-1)+"]");
        byte[] bytes;
        try {
            // Falls back to the platform default charset if encoding with Constants.CHARSET fails.
            bytes = res.getBytes(Constants.CHARSET);
        } catch (Exception e) {
            bytes = res.getBytes();
        }
        return bytes;
    }

    @Override
    protected Byte CHECKSUM(byte[] bytes) {
        if (bytes!=null && bytes.length > 0) {
            return bytes[bytes.length - 1];
        }
        else return null;
    }

    @Override
    protected boolean checkResponseResult(Response response) {
        if (response == null) return false;
        String data = new String(response.getData());
        String res;
        boolean bRes;
        // "OK" is searched before "NG". For example, "a 01 OK01x" leaves "01x", and the trailing
        // 'x' is then stripped to give "01".
        if (data.contains("OK")) {
            res = data.substring(data.indexOf("OK") + 2);
            bRes = true;
        } else if (data.contains("NG")) {
            res = data.substring(data.indexOf("NG") + 2);
            bRes = false;
        } else {
            res = "[UNKNOWN_RESPONSE:" + data + "]";
            bRes = false;
        }
        if ((data.contains("NG") || data.contains("OK")) && data.endsWith("x")) {
            res = res.substring(0, res.length() - 1);
        }
        try {
            // The payload overwrites the raw data even on failure, so later readers never see the
            // full reply.
            response.setData(res.getBytes(Constants.CHARSET));
        } catch (Exception e) {
            response.setData(res.getBytes());
        }
        return bRes;
    }

    @Override
    protected String getStatus(Response response) {
        String status;
        if (response == null || !response.getResult() || response.getData()==null) {
            status = "[UNKNOWN_STATUS]";
        } else {
            // Only the exact payload "01" reads as on.
            status = new String(response.getData()).equals("01") ? "on" : "off";
        }
        return status;
      }

    @Override
    protected byte[] getMessageStatus() {
        return checkMessage("ka","FF");
    }

    @Override
    protected byte[] getMessagePowerOff() {
        return checkMessage("ka","00");
    }

    @Override
    protected byte[] getMessagePowerOn() {
        return checkMessage("ka","01");
    }

    @Override
    protected byte[] getMessageVolume(int percent) {
        String val;
        try {
            // Sent in hex: 20 becomes "14" and 5 becomes "05".
            val = Integer.toHexString(percent);
        } catch (Exception e) {
            return null;
        }
        if (val.length() < 2) val = "0" + val;
        return checkMessage("kf",val);
    }

    @Override
    protected byte[] getMessageMute() {
        return checkMessage("ke","00");
    }

    @Override
    protected byte[] getMessageUnMute() {
        return checkMessage("ke","01");
    }

    @Override
    protected String getInputSource(Response response) {
        return setInputSource(response);
    }

    @Override
    protected byte[] getMessageGetInputSource() {
        return checkMessage("kb","f");
    }

    @Override
    protected String setInputSource(Response response) {
        if (response==null) return "[WRONG_RESPONSE]";
        if (!response.getResult()) return "[WRONG_RESULT]["+response+"]";
        String str = new String(response.getData());

        // Only single-digit payloads are looked up; a digit whose slot is null returns null.
        if(str.matches("^\\d$")) {
            int i = Integer.parseInt(str);
            if (i>sources.length-1) return "[UNKNOWN][INDEX_OUT_OF_BOUNDS]";
            return sources[i];
        }
        return "[UNKNOWN]["+str+"]";
    }

    @Override
    protected byte[] getMessageSetInputSource(String source) throws Exception {
        if (source==null||source.length()==0) throw new Exception("EMPTY_INPUT");
        int i;
        String context="getMessageSetInputSource("+source+")";
        // One or two digits are taken as a code. Out-of-range or unnamed codes only log a warning
        // and are still sent.
        if(!source.matches("^\\d?\\d$")) {
            //text input search
            i=-1;
            // Searches names from the end, ignoring case, so "rgb (pc)" gives 7 and the request
            // "kb 01 7".
            for (int j=sources.length-1; j>=0; j--) {
                if (sources[j]!=null&&sources[j].equalsIgnoreCase(source)) {
                    i = j;
                    break;
                }
            }
            if (i<0) throw new Exception("WRONG_SOURCE");
        } else {
            i=Integer.parseInt(source);
            if (i>sources.length-1) Logger.w(this,context, "Index out of bounds, maybe new or unknown code.");
            else if (sources[i]==null) Logger.w(this,context, "Value detected as null, try to continue, maybe new or unknown code.");
        }
        return checkMessage("kb",""+i);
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

    @Override
    protected int getRJ45port() {
        // TCP port used for this display.
        return 9761;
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
