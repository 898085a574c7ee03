/*
 * Turns one named printer action with a text value into ESC/POS bytes appended to an output
 * buffer. The action is held as an enum name string and resolved in write, which switches on it to
 * choose a command form: single control bytes, ESC or GS prefixed commands built by writeESC and
 * writeGS, text with a euro patch, raw byte lists or Base64, files under a media directory, or
 * images rasterised into vertical dot stripes. Image rendering flows through
 * printIMAGE_recollectSlice, which packs k rows of pixels per column into bytes, and
 * printIMAGE_shouldPrintColor, which decides each dot by alpha and luminance. Invalid values are
 * reported by throwing an Exception whose message is a bracketed error code.
 */
package es.garriren.netip.plugins;

import android.util.Base64;

import com.google.gson.Gson;

import es.garriren.netip.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintESCPOSAction
{
    /**
     * Names accepted in the action field; write resolves the string with ACTIONS.valueOf, so
     * spelling must match exactly.
     */
    public enum ACTIONS
    {
        CUT,
        ITALIC,
        BOLD,
        UNDERLINE,
        STRING,
        SIZE,
        CHARACTER_FONT,
        FEED,
        FEED_SPACE,
        FONT,
        JUSTIFY,
        HORIZONTAL_TAB,
        BARCODE,
        REVERSE_PRINT,
        RESTORE,
        FILENAME,
        RAW_DATA,
        IMAGE,
        CODE_PAGE,
        CHARSET
    }

    private String action;
    private String value;

    /**
     * Leaves action and value null; write then fails with UNKNOWN_ACTION unless both are filled in
     * first.
     */
    public PrintESCPOSAction()
    {
    }

    public PrintESCPOSAction(ACTIONS type, String value)
    {
        this.action = type.toString();
        this.value = value;
    }

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte HORIZONTAL_TAB = 0x09;
    private static final byte LINE_FEED = 0x0A;
    private static final byte ITALIC = 0x34;
    private static final byte BOLD = 0x45;
    private static final byte UNDERLINE = 0x2D;
    private static final byte CHARACTER_FONT = 0x4D;
    private static final byte SIZE = 0x21;
    /**
     * Same byte as SIZE: sent after ESC it sets print mode, after GS it sets character size.
     */
    private static final byte FONT = 0x21;
    private static final byte FEED = 0x64;
    private static final byte CUT_MODE = 0x56;
    private static final byte CUT = 0x69;
    private static final byte CHARSET = 0x52;
    private static final byte JUSTIFY = 0x61;
    private static final byte REVERSE_PRINT = 0x42;
    private static final byte BIT_IMAGE_MODE = 0x2A;
    private static final byte CODE_PAGE = 0x74;
    private static final byte CODE_PAGE_WPC1250 = 0x0E;
    private static final byte LINE_FEED_INIT = 0x32;
    private static final byte LINE_FEED_SET = 0x33;
    private static final byte ITALIC_CANCEL = 0x35;

    /**
     * Writes ESC, then each given byte in order; with no extra bytes only the ESC prefix is
     * emitted.
     */
    private void writeESC(ByteArrayOutputStream out, Byte... values) {
        out.write(ESC);

        if (values == null || values.length <= 0) { return; }

        for (byte character : values) {
            out.write(character);
        }
    }

    /**
     * Same as writeESC but with the GS prefix byte.
     */
    private void writeGS(ByteArrayOutputStream out, Byte... values) {
        out.write(GS);

        if (values == null || values.length <= 0) { return; }

        for (byte character : values) {
            out.write(character);
        }
    }

    /**
     * Only the bytes for this one action are written; the buffer may hold partial output when an
     * exception is thrown mid-action.
     */
    void write(ByteArrayOutputStream out) throws Exception
    {
        ACTIONS type;
        try {
            // valueOf throws on null or an unknown name, and both cases are turned into
            // UNKNOWN_ACTION.
            type = ACTIONS.valueOf(this.action);
        } catch (Exception e) {
            throw new Exception("[UNKNOWN_ACTION][" + this.action + "]");
        }

        switch(type) {
            // An empty value, or one not shaped as one or two digits optionally followed by a
            // comma and up to three digits, falls back to a plain ESC i cut. Otherwise the mode
            // must be one of 0, 1, 48, 49, 65 or 66, or nothing is written; only 65 and 66 append
            // the feed byte, so "65,10" gives GS V 0x41 0x0A.
            case CUT:
                //-- -------------------------------------
                if (value == null || value.length() <= 0 || !value.matches("^\\d{1,2}(,\\d{1,3})?$")) {
                    writeESC(out, CUT);

                } else {
                    String[] _values = value.split(",");
                    int mode = Integer.parseInt(_values[0]);
                    int feed = _values.length > 1 ? Integer.parseInt(_values[1]) : 0;

                    // Wrong order
                    if (mode != 0x00 && mode != 0x30 && mode != 0x01 && mode != 0x31 && mode != 0x41 && mode != 0x42)
                        break;

                    // Execute
                    writeGS(out, CUT_MODE, (byte) mode);

                    // EXTRA FEED
                    if (mode == 0x41 || mode == 0x42)
                        out.write((byte) feed);
                }
                break;

            // Emits the baseline state: code page, italic off, bold off, underline off, left
            // justify, font 0, print mode 0, reverse off and default line spacing.
            case RESTORE:
                //-- Page -----------------------------
                writeESC(out, CODE_PAGE, CODE_PAGE_WPC1250);
                writeESC(out, ITALIC_CANCEL);
                writeESC(out, BOLD, (byte) 0);
                writeESC(out, UNDERLINE, (byte) 0);
                writeESC(out, JUSTIFY, (byte) 0);
                writeESC(out, CHARACTER_FONT, (byte) 0);
                writeESC(out, FONT, (byte) 0); // SIZE
                writeGS(out, REVERSE_PRINT, (byte) 0);
                writeESC(out, LINE_FEED_INIT);
                break;

            // Only the exact value "0" cancels italic; any other value, including "1" or an empty
            // string, turns it on.
            case ITALIC:
                //-- Italic ---------------------------
                writeESC(out, value.equals("0") ? ITALIC_CANCEL : ITALIC);
                break;

            case BOLD:
                //-- Bold ---------------------------
                writeESC(out, BOLD, (byte) Integer.parseInt(value));
                break;

            case UNDERLINE:
                //-- Underline
                writeESC(out, UNDERLINE, (byte) Integer.parseInt(value));
                break;

            case CHARACTER_FONT:
                //-- Character Font ---------------------------
                writeESC(out, CHARACTER_FONT, (byte) Integer.parseInt(value));
                break;

            // For example "5€" becomes bytes 0x35 then '?', and the loop below rewrites index 1 to
            // 0x80.
            case STRING:
                //-- String ---------------------------
                byte[] data = value.getBytes(StandardCharsets.ISO_8859_1);

                // ISO-8859-1 gives one byte per code point, so the code point index is the byte
                // index. '€' has no mapping there and is encoded as
                // '?', then patched to 0x80 here.
                char[] shows = {'€'};
                // Parallel to shows: the byte that replaces the character at the same index.
                int[] chars = {0x80};

                // The scan only runs when the text actually contains the euro sign.
                if (value.contains(shows[0] + "")) {
                    char c = shows[0];

                    int i = 0;
                    while (i < value.length()) {
                        int idx = value.indexOf(c, i);
                        // Setting i past the end is how the loop stops once no further match
                        // exists.
                        if (idx < 0) { i = value.length() + 1; }
                        else {
                            data[value.codePointCount(0, idx)] = (byte) chars[0];
                            i = idx + 1;
                        }
                    }
                }

                out.write(data);
                break;

            // The value is taken three ways: a JSON-style list of numbers such as "[27,64]" is
            // parsed by Gson into bytes; a "base64:" prefix, in any letter case, is stripped and
            // the rest decoded; anything else is written as text bytes in the platform default
            // charset.
            case RAW_DATA:
                //-- Raw Data ---------------------------------------------------------------------------
                Pattern pb = Pattern.compile("^\\[(,?\\d)*]$");
                Matcher mb = pb.matcher(value);
                if (mb.find()) {
                    try {
                        out.write(new Gson().fromJson(value, byte[].class));
                    } catch (Exception e) {
                        throw new Exception("[ERROR_PARSING_RAW][WRONG_BYTE_LIST]");
                    }
                } else if (value.toLowerCase().startsWith("base64:")) {
                    // substring(7) skips exactly the seven characters of the "base64:" prefix.
                    try {
                        out.write(Base64.decode(value.substring(7), Base64.DEFAULT));
                    } catch (Exception e) {
                        throw new Exception("[ERROR_PARSING_RAW][WRONG_BASE64]");
                    }
                } else {
                    out.write(value.getBytes());
                }
                break;

            // The value is "height,width", each 0 to 7; height fills the high nibble and width the
            // low nibble, so "1,2" gives 0x10 | 0x02 = 0x12 sent as GS ! 0x12.
            case SIZE:
                //-- Size ---------------------------
                byte[] sizeh = {0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70};
                byte[] sizew = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07};

                if (!value.matches("^[0-7],[0-7]$"))
                    throw new Exception("[ERROR_SIZE_VALUE][" + value + "][0-7,0-7]");

                else {
                    String[] sizev = value.split(",");
                    byte size = (byte) (sizeh[Integer.parseInt(sizev[0])] | sizew[Integer.parseInt(sizev[1])]);
                    writeGS(out, FONT, size);
                }
                break;

            // Null, empty or "1" sends one bare line feed; any other number n sends ESC d n, which
            // feeds n lines at once.
            case FEED:
                //-- Feed ---------------------------
                if (value == null || value.length() == 0 || value.equals("1")) {
                    out.write(LINE_FEED);

                } else {
                    int feed;
                    try {
                        feed = Integer.parseInt(value);
                    } catch (Exception e) {
                        throw new Exception("[ERROR_FEED_VALUE][NOT NUMBER VALUE]");
                    }

                    writeESC(out, FEED, (byte) feed);
                }
                break;

            // Null, empty or "INIT" in any case restores default line spacing with ESC 2; a number
            // n sets spacing to n with ESC 3 n.
            case FEED_SPACE:
                //-- Feed Space ---------------------------
                if (value == null || value.length() == 0 || value.equalsIgnoreCase("INIT")) {
                    writeESC(out, LINE_FEED_INIT);

                } else {
                    int feed2 = 1;
                    try {
                        feed2 = Integer.parseInt(value);
                    } catch (Exception e) {
                        throw new Exception("[ERROR_FEED_SET_VALUE][NOT NUMBER VALUE]");
                    }

                    writeESC(out, LINE_FEED_SET, (byte) feed2);
                }
                break;

            // The value holds five comma fields in the order TYPE, BOLD, UNDERLINE, DOUBLE_WIDTH,
            // DOUBLE_HEIGHT, each 0 or 1, with A or B allowed for TYPE. For example "B,1,0,0,1"
            // gives 0x01 | 0x08 | 0x10 = 0x19, sent as ESC ! 0x19.
            case FONT:
                //-- Font ---------------------------
                String[] vF = value.split(",");
                // String.split drops trailing empty strings, so an empty last field makes the
                // count fall below five.
                if (vF.length != 5) {
                    throw new Exception("[ERROR_FONT_VALUES][" + value + "][5 fields]");
                }

                // Valores vacíos = 0
                for (int i = vF.length - 1; i >= 0; i--) {
                    // Empty fields count as 0.
                    if (vF[i].length() == 0)
                        vF[i] = "0";
                }

                // A = 0, B = 1
                if (vF[0].matches("^[ABab]$")) {
                    vF[0] = vF[0].replaceAll("[aA]", "0");
                    vF[0] = vF[0].replaceAll("[bB]", "1");
                }

                // Validar
                String[] vFname = new String[]{"TYPE", "BOLD", "UNDERLINE", "DOUBLE_WIDTH", "DOUBLE_HEIGHT"};
                // vFname shares indexes with vF, so the error message names the field that failed.
                for (int i = vF.length - 1; i >= 0; i--) {
                    if (!vF[i].matches("^[01]$"))
                        throw new Exception("[ERROR_FONT_" + vFname[i] + "_VALUE][" + vF[i] + "][01]");
                }

                // Each flag maps to its print-mode bit: type 0x01, bold 0x08, double height 0x10,
                // double width 0x20, underline 0x80.
                byte _BT = (byte)(vF[0].equals("0") ? 0x00 : 0x01);
                byte _BB = (byte)(vF[1].equals("0") ? 0x00 : 0x08);
                byte _BH = (byte)(vF[4].equals("0") ? 0x00 : 0x10);
                byte _BW = (byte)(vF[3].equals("0") ? 0x00 : 0x20);
                byte _BU = (byte)(vF[2].equals("0") ? 0x00 : 0x80);
                byte _BF = (byte)(_BT | _BB | _BH | _BW | _BU);
                writeESC(out, FONT, _BF);
                break;

            case JUSTIFY:
                //-- Justify ---------------------------
                writeESC(out, JUSTIFY, (byte) Integer.parseInt(value));
                break;

            case HORIZONTAL_TAB:
                //-- Tab ---------------------------
                out.write(HORIZONTAL_TAB);
                break;

            case REVERSE_PRINT:
                if (value == null || !value.matches("^[01]$")) {
                    throw new Exception("[ERROR_REVERSE_PRINT_VALUE][" + value + "][01]");
                }

                writeGS(out, REVERSE_PRINT, (byte) Integer.parseInt(value));
                break;

            // The value is "code,format,height,width,font,position"; fewer than six fields or any
            // non-number throws. Numbers outside range are clamped rather than rejected: format to
            // 0x41..0x49, height 1..255, width 2..6, font 0..1, position 0..3.
            case BARCODE:
                //-- Barcode ---------------------------------------------------------------------------
                String[] fields = value.split(",");
                String code = fields[0];
                int format = Integer.parseInt(fields[1]);
                int height = Integer.parseInt(fields[2]);
                int width = Integer.parseInt(fields[3]);
                int font = Integer.parseInt(fields[4]);
                int position = Integer.parseInt(fields[5]);

                // Valores
                format = format < 0x41 ? 0x41 : format > 0x49 ? 0x49 : format;
                height = height < 1 ? 1 : height > 255 ? 255 : height;
                width = width < 2 ? 2 : width > 6 ? 6 : width;
                font = font < 0 ? 0 : font > 1 ? 1 : font;
                position = position < 0 ? 0 : position > 3 ? 3 : position;

                // Sets label position, label font, bar height and module width before the barcode
                // itself.
                writeGS(out, (byte) 0x48, (byte) position);
                writeGS(out, (byte) 0x66, (byte) font);
                writeGS(out, (byte) 0x68, (byte) height);
                writeGS(out, (byte) 0x77, (byte) width);
                // GS k, then the format, then a length byte counted in characters, then the data
                // bytes; a trailing 0 byte is written after them.
                out.write(29);
                out.write("k".getBytes());
                out.write(format);
                out.write(code.length());
                out.write(code.getBytes());
                out.write(0);
                break;

            // Any ".." segment, split on either slash, is refused with the same not-found error as
            // a missing file.
            case FILENAME:
                /*** OPEN FILE ***/
                if (value == null || hasParentSegment(value)) {
                    throw new Exception("[ERROR_FILE_NOT_FOUND][" + value + "]");
                }

                FileUtils utils = new FileUtils();
                // The value is appended straight after "media", so it needs its own leading
                // separator to form a sub-path.
                File file = utils.getFile("media" + value);

                if (file == null) {
                    throw new Exception("[ERROR_FILE_NOT_FOUND][" + value + "]");
                }

                out.write(utils.getFileDataByte(file));
                break;

            // The value is "path" optionally followed by comma options: dN for density, lN for
            // luminance threshold, aN for alpha threshold. Options with any other first letter are
            // ignored, and a repeated option keeps the last one seen.
            case IMAGE:
                //-- IMAGE -----------------------------------------------------
                if (value == null || value.length() == 0) {
                    throw new Exception("[ERROR_IMAGE_VALUE][EMPTY][PATH(,dx|lx|ax)]");
                }

                // Get Parameters
                String[] param = value.split(",");
                String path = param[0];
                // Defaults: density 0x21, dots kept only for pixels darker than 180 luminance and
                // with alpha at least 48.
                int density = 0x21;
                int thresholdLuminance = 180;
                int thresholdAlpha = 48;

                for (int i = 1; i < param.length; i++) {
                    if (param[i].startsWith("d")) {
                        try {
                            density = Integer.parseInt((param[i].substring(1)));
                        } catch (Exception e) {
                            throw new Exception("[ERROR_IMAGE_DENSITY][" + param[i] + "][dNUMBER]");
                        }

                    } else if (param[i].startsWith("l")) {
                        try {
                            thresholdLuminance = Integer.parseInt((param[i].substring(1)));
                        } catch (Exception e) {
                            throw new Exception("[ERROR_IMAGE_LUMINANCE_THRESHOLD][" + param[i] + "][lNUMBER]");
                        }

                    } else if (param[i].startsWith("a")) {
                        try {
                            thresholdAlpha = Integer.parseInt((param[i].substring(1)));
                        } catch (Exception e) {
                            throw new Exception("[ERROR_IMAGE_ALPHA_THRESHOLD][" + param[i] + "][aNUMBER]");
                        }
                    }
                }

                // Get image
                int[][] mData = new FileUtils().getImagePixelsFromFile(path, 1);
                // mData is read as rows, with mData[y][x] the ARGB pixel at column x of row y.
                if (mData == null) {
                    throw new Exception("[ERROR_IMAGE_LOADING][" + path + "]");
                }

                // Density: modes 0 and 1 are 8-dot, the rest 24-dot
                int k = (density == 0 || density == 1) ? 8 : 24;

                // Generate
                int offset = 0;
                // Line spacing equal to the stripe height makes consecutive stripes touch with no
                // blank gap.
                writeESC(out, LINE_FEED_SET, (byte) k);

                // Each pass prints one stripe of k rows; the column count is taken from the
                // stripe's first row and sent as a low byte then a high byte, so 384 columns
                // become 0x80, 0x01.
                while (offset < mData.length) {
                    writeESC(
                            out,
                            BIT_IMAGE_MODE,                             // cmd byte 1
                            (byte) density,                             // cmd byte 2
                            (byte) (mData[offset].length & 0xFF),       // cmd byte 3
                            (byte) (mData[offset].length >> 8 & 0xFF)   // cmd byte 4
                    );

                    for (int x = 0; x < mData[offset].length; ++x) {
                        // Next k rows of pixels = next image slice
                        // k / 8  Because: "1 byte of k-vertical-pixels", we are writing single byte in each iteration).
                        out.write(printIMAGE_recollectSlice(offset, x, mData, k, thresholdLuminance, thresholdAlpha));
                    }

                    // The line feed moves the paper to the next stripe, spaced by the k dots set
                    // above.
                    offset += k;
                    out.write(LINE_FEED);
                }

                // Restaurar el interlineado por defecto
                writeESC(out, LINE_FEED_INIT);
                break;

            // Any non-number value turns into MUST_BE_NUMBER; only the low eight bits of the
            // number are sent.
            case CODE_PAGE:
                //-- Code Page ---------------------------
                try {
                    writeESC(out, CODE_PAGE, (byte) Integer.parseInt(value));
                } catch (Exception e) {
                    throw new Exception("[ERROR_CODE_PAGE][" + value + "][MUST_BE_NUMBER]");
                }
                break;

            case CHARSET:
                //-- Charset ---------------------------
                try {
                    writeESC(out, CHARSET, (byte) Integer.parseInt(value));
                } catch (Exception e) {
                    throw new Exception("[ERROR_CHARSET][" + value + "][MUST_BE_NUMBER]");
                }
                break;
        }
    }

    /**
     * Splits on both forward and back slashes so either separator is checked.
     */
    private static boolean hasParentSegment(String path)
    {
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) { return true; }
        }
        return false;
    }

    /**
     * Builds the k/8 bytes for column x of the stripe starting at row offset; bit 7 of each byte
     * is the topmost of its eight rows. Rows past the bottom of the image stay 0, so a final
     * partial stripe is padded with blank dots.
     */
    private byte[] printIMAGE_recollectSlice(int offset, int x, int[][] img, int k, int thresholdLuminance, int thresholdAlpha)
    {
        byte[] slice = new byte[k / 8];
        Arrays.fill(slice, (byte) 0x00);
        for (int yy = offset, i = 0; yy < offset + k && i < slice.length; yy += 8, ++i) {
            byte slice_byte = 0x00;
            for (int b = 0; b < 8; ++b) {
                int y = yy + b;

                if (y >= img.length) { continue; }

                int iValue = (printIMAGE_shouldPrintColor(img[y][x], thresholdLuminance, thresholdAlpha) ? 1 : 0);
                slice_byte |= (byte) (iValue << (7 - b));
            }
            slice[i] = slice_byte;
        }

        return slice;
    }

    /**
     * Returns true when the pixel should print as a dot. A pixel with alpha below thresholdAlpha
     * never prints. Otherwise luminance uses the 0.299, 0.587, 0.114 weighting; black gives 0 and
     * prints, white gives 255 and does not, and mid grey (128,128,128) gives 128, which prints
     * under the default 180.
     */
    private boolean printIMAGE_shouldPrintColor(int colorARGB, int thresholdLuminance, int thresholdAlpha)
    {
        int a = colorARGB >> 24 & 0xFF; // Alpha
        if (a < thresholdAlpha) { return false; }

        int r = colorARGB >> 16 & 0xFF; // Red
        int g = colorARGB >> 8 & 0xFF;  // Green
        int b = colorARGB & 0xFF;       // Blue

        // calculate luminance
        double luminance = 0.299 * r + 0.587 * g + 0.114 * b;

        // The cast truncates, so 179.9 counts as 179 and prints under a threshold of 180.
        return (int) luminance < thresholdLuminance;
    }
}
