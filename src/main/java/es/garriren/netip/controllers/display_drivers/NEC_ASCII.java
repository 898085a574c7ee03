/*
 * Drives an NEC display with plain-text commands: a word such as "power" or "input", an optional
 * argument, and a closing carriage return. checkResponseResult trims each reply to its first
 * carriage return and stores the text before it as the response message. A reply fails when that
 * text contains "error". getStatus, getInputSource and setInputSource then read the last
 * space-separated word of the message.
 */
package es.garriren.netip.controllers.display_drivers;

import es.garriren.netip.utils.Logger;

public class NEC_ASCII extends DisplayDriverBase {
    private static final char cr = '\r';

    @Override
    protected boolean[] getUSBPurgeHwBuffers() {
        return new boolean[]{true, true};
    }

    @Override
    protected Byte CHECKSUM(byte[] data) {
        // Returns the byte just before the trailing carriage return, e.g. 'B' for "A B\r", and
        // null when the last byte is not a carriage return; no arithmetic is done.
        if (data[data.length - 1] != cr) {
            return null;
        }

        return data[data.length - 1 - getDelimiters().length];
    }

    @Override
    protected boolean checkResponseResult(Response response) {
        byte[] data = response.getData();

        if (data != null && data.length > 0) {
            // avoid control bytes
            if (data[data.length - 1] != cr) {
                int pos = -1;

                for (int i = 0; i < data.length && pos < 0; i++) {
                    if (data[i] == cr) {
                        pos = i;
                    }
                }

                // Unlike the framed NEC driver, this keeps the first carriage return: bytes up to
                // and including it survive. So whenever data is non-null its last byte is a
                // carriage return, and the message step below drops exactly that byte.
                if (pos > 0) {
                    byte[] newData = new byte[pos + 1];
                    System.arraycopy(data, 0, newData, 0, pos + 1);
                    data = newData;
                } else {
                    data = null;
                }

                response.setData(data);
            }

            if (data != null) {
                String message = new String(data, 0, data.length - 1);
                response.setMessage(message);

                // The check for "error" is case-sensitive; an error reply is logged and reported
                // as failed.
                if (!message.contains("error")) {
                    return true;
                } else {
                    Logger.w(this, "checkResponseResult", "Received error from driver: " + message);
                }
            }
        }

        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // GENERAL CLASS FUNCTIONS
    // ---------------------------------------------------------------------------------------------

    @Override
    protected String getStatus(Response response) {
        if (response != null && response.getResult() && response.getMessage() != null && response.getMessage().length() > 0) {
            // Only the last word counts, e.g. "power off" gives "off". It is returned as received
            // when it matches one of the two accepted values, ignoring case.
            String[] message = response.getMessage().split(" ");
            String status = message[message.length - 1];

            if (status.equalsIgnoreCase("") || status.equalsIgnoreCase("off")) {
                return status;
            }
        }

        return "[UNKNOWN_STATUS]";
    }

    @Override
    protected byte[] getMessageStatus() {
        return "power\r".getBytes();
    }

    @Override
    protected byte[] getMessagePowerOff() {
        return "power off\r".getBytes();
    }

    @Override
    protected byte[] getMessagePowerOn() {
        return "power on\r".getBytes();
    }

    @Override
    protected byte[] getMessageVolume(int volume) {
        // The volume goes out as decimal text, e.g. "volume 30\r".
        return ("volume " + volume + "\r").getBytes();
    }

    @Override
    protected byte[] getMessageMute() {
        return "avmute on\r".getBytes();
    }

    @Override
    protected byte[] getMessageUnMute() {
        return "avmute off\r".getBytes();
    }

    /**
     * Shared by get and set, since both replies end with the source name. The last word is
     * returned, and a one-word message is reported raw inside a format-error marker.
     */
    private String analyzeInputSourceResponse(Response response) {
        if (response == null || !response.getResult() || response.getMessage() == null || response.getMessage().length() <= 0) {
            return "[UNKNOWN_INPUT]";
        }

        String[] message = response.getMessage().split(" ");

        if (message.length == 1) {
            return "[WRONG_RESPONSE_FORMAT][" + response.getMessage() + "]";
        } else {
            return message[message.length - 1];
        }
    }

    @Override
    protected String getInputSource(Response response) {
        return analyzeInputSourceResponse(response);
    }

    @Override
    protected byte[] getMessageGetInputSource() {
        return "input\r".getBytes();
    }

    @Override
    protected String setInputSource(Response response) {
        return analyzeInputSourceResponse(response);
    }

    @Override
    protected byte[] getMessageSetInputSource(String input) throws Exception {
        if (input == null || input.length() == 0) {
            throw new Exception("EMPTY_INPUT");
        }

        // The input name is sent as given, without checking it against any list.
        return ("input " + input + "\r").getBytes();
    }

    // ---------------------------------------------------------------------------------------------
    // MESSAGES NOT IMPLEMENTED FOR THIS MODEL
    // ---------------------------------------------------------------------------------------------

    @Override
    protected int getRJ45port() {
        return 7142;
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
    protected String getPowerSavingStatus(Response response) {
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
