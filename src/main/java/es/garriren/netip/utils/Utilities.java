package es.garriren.netip.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextPaint;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.entities.FileMemory;
import es.garriren.netip.plugins.MediaProjectionScreenCapture;
import es.garriren.netip.plugins.ScreenshotPixelCopy;
import es.garriren.netip.utils.frame_grabber.media.FrameGrabber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressWarnings({"unused"})
public class Utilities {

    private static class ThreadMakePoster extends Thread {

        private final File file;
        private final File poster;

        ThreadMakePoster(File source, File destination) {
            super("SAVE_THE_POSTER");
            file = source;
            poster = destination;
        }

        private void save(Bitmap posterImage) {
            if (posterImage == null) {
                Logger.d(this, "save", "No generated image.");
            } else {
                try (FileOutputStream out = new FileOutputStream(poster)) {
                    posterImage.compress(Constants.VIDEO_POSTER_FORMAT, 100, out);
                    out.flush();
                } catch (Exception ex) {
                    Logger.e(this, "save", "Error saving poster image for file '" + file.getName() + "'.", ex);
                }
            }
        }

        @Override
        public void run() {

            Logger.d(this, "run: ", "Try get frame\nfrom: " + file.getAbsolutePath() + "\nto: " + poster.getAbsolutePath());

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            int heightImage = 0;
            int widthImage = 0;
            try {
                mediaMetadataRetriever.setDataSource(file.getPath());
                String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                assert height != null;
                heightImage = Integer.parseInt(height);
                String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                assert width != null;
                widthImage = Integer.parseInt(width);
                Logger.d(this, "run: ", "begin with Metadata Retriever");
                mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
                save(mediaMetadataRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST));
            } catch (Exception ex) {
                Logger.e(this, "run: ", "Error getting size.", ex);
            } finally {
                try {
                    mediaMetadataRetriever.release();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mediaMetadataRetriever.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Fall back to the frame grabber when the retriever produced no poster
            if (!poster.exists() || poster.length() == 0) {
                if (heightImage != 0 && widthImage != 0) {
                    FrameGrabber fg = new FrameGrabber();
                    try {
                        fg.setDataSource(file.getAbsolutePath());
                        fg.setTargetSize(widthImage, heightImage);
                        fg.init();
                        Logger.d(this, "run: ", "begin with FrameGrabber");
                        save(fg.getFrameAtTime(1));
                    } catch (Exception ex) {
                        Logger.e(this, "run: ", "error saving poster", ex);
                    } finally {
                        try {
                            fg.release();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    final private String maskChain = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ[]{}.:-_,;()/@ ";

    /******************************************************************************************************************
     * CONSTRUCTORS
     *****************************************************************************************************************/

    public Utilities() {
    }

    /******************************************************************************************************************
     * GRAPHICS FUNCTIONS SECTION
     *****************************************************************************************************************/

    public String checkColorHex(String colorHex, String defColorHex) {
        String valorFont = colorHex;
        if (!Pattern.compile("^#?[\\da-fA-F]{6,8}$").matcher(valorFont).matches()) {
            if (Pattern.compile("^#?[\\da-fA-F]{3,4}$").matcher(valorFont).matches()) {
                int desde = 0;
                if (valorFont.charAt(0) == '#') {
                    desde = 1;
                }
                valorFont = (desde == 0 ? "" : "#") +
                              valorFont.charAt(desde) + valorFont.charAt(desde) +
                              valorFont.charAt(desde + 1) + valorFont.charAt(desde + 1) +
                              valorFont.charAt(desde + 2) + valorFont.charAt(desde + 2) +
                              ((valorFont.length() - desde == 4) ? "" + valorFont.charAt(desde + 3) + valorFont.charAt(desde + 3) : "");
            } else {
                if (defColorHex != null && defColorHex.length() > 0) {
                    valorFont = checkColorHex(defColorHex, null);
                } else {
                    valorFont = "00000000";
                }
            }
        }
        return valorFont;
    }

    public int getColorFromHex(String colorHex) {
        return getColorFromHex(colorHex, "000");
    }

    public int getColorFromHex(String colorHex, String defColorHex) {
        int rojo;
        int verde;
        int azul;
        int transparencia;
        String colorHex2 = checkColorHex(colorHex, defColorHex);
        if (colorHex2.startsWith("#")) colorHex2 = colorHex2.substring(1);
        rojo = Integer.parseInt(colorHex2.substring(0, 2), 16);
        verde = Integer.parseInt(colorHex2.substring(2, 4), 16);
        azul = Integer.parseInt(colorHex2.substring(4, 6), 16);
        transparencia = (colorHex2.length() == 8 ? Integer.parseInt(colorHex2.substring(6, 8), 16) : 255);
        return Color.argb(transparencia, rojo, verde, azul);
    }

    public String showLogMemory(String add) {
        Runtime info = Runtime.getRuntime();
        double free = (double) info.totalMemory() - (double) info.freeMemory();
        free = free / 1048576d;
        double max = (double) info.maxMemory() / 1048576d;
        String message = String.format(Locale.getDefault(), "%1$.2f/%2$.2f (%3$.2f)", free, max, max - free) + ((add != null) ? "\n" + add : "");
        if (Settings.getInstance().getCore().isModeDebug()) {
            Logger.m(this, "showLogMemory", message);
        }
        return message;
    }

    /**
     * Create a Bitmap type screen with the system tools
     *
     * @param params A map of background parameters. The following values:<br>
     *               - name_base: The base name of the file.<br>
     *               - compress_format: Compression format. (png, jpg)<br>
     *               - quality: Compression quality (if applicable).<br>
     *               - max_width: Maximum width of compression.<br>
     *               - max_height: Maximum height of compression.
     * @return A FileMemory File with the results.
     * @throws Exception If the capture, scaling or compression fails.
     */
    public synchronized FileMemory makeScreenShot(Map<String, String> params) throws Exception {
        long time = System.currentTimeMillis();
        String nameBase;
        String compressFormat;
        String maxWidth;
        String maxHeight;
        String quality = null;
        Bitmap outputImage = null;
        if (params != null && params.containsKey("name_base")) nameBase = params.get("name_base");
        else nameBase = "screenshot-" + System.currentTimeMillis();
        if (params != null && params.containsKey("compress_format")) compressFormat = params.get("compress_format");
        else compressFormat = "png";
        if (params != null && params.containsKey("quality")) quality = params.get("quality");
        else quality = (!(compressFormat != null && !compressFormat.equals("jpg")) ? "85" : "95");
        maxWidth = (params != null ? params.get("max_width") : null);
        maxHeight = (params != null ? params.get("max_height") : null);
        if (nameBase == null || nameBase.length() == 0) nameBase = "screenshot";
        if (compressFormat == null || compressFormat.length() == 0) compressFormat = "jpg";
        if (!"png,jpg".contains(compressFormat)) compressFormat = "png";
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) || Settings.getInstance().getCore().isRooted() || MediaProjectionScreenCapture.getInstance().isEnabled() || !new SystemCommandActions().amIForeground(null)) {
            if (MediaProjectionScreenCapture.getInstance().isEnabled()) {
                Logger.i(this, "makeScreenShot", "Making screen capture with Media Projection Screen Capture");
                outputImage = MediaProjectionScreenCapture.getInstance().snapshot();
            }
            if (outputImage == null) {
                Logger.i(this, "makeScreenShot", "Making screen capture without SU");
                try {
                    Process pr = Runtime.getRuntime().exec(new String[]{"screencap", "-p"});
                    InputStream in = pr.getInputStream();
                    OutputStream os = pr.getOutputStream();
                    os.flush();
                    os.close();
                    outputImage = BitmapFactory.decodeStream(in);
                    in.close();
                    pr.waitFor();
                } catch (Exception ex) {
                    Logger.e(this, "makeScreenShot", "Error making screen capture without SU.", ex);
                    outputImage = null;
                }
            }
            if ((outputImage == null) && Settings.getInstance().getCore().isRooted()) {
                Logger.i(this, "makeScreenShot", "Making screen capture with SU");
                try {
                    Process pr = Runtime.getRuntime().exec(Constants.SU_PATH);
                    InputStream in = pr.getInputStream();
                    OutputStream os = pr.getOutputStream();
                    os.write("screencap -p ".getBytes(Constants.CHARSET));
                    os.flush();
                    os.close();
                    outputImage = BitmapFactory.decodeStream(in);
                    in.close();
                    pr.waitFor();
                } catch (Exception ex) {
                    Logger.e(this, "makeScreenShot", "Error making screen capture with SU.", ex);
                    outputImage = null;
                }
            }
        }
        if (outputImage == null) {
            Logger.i(this, "makeScreenShot", "Making screen capture Pixel Copy");
            outputImage = new ScreenshotPixelCopy().screenshot();
        }
        if (outputImage == null) {
            Logger.d(this, "makeScreenShot", "Elapsed time: " + (System.currentTimeMillis() - time));
            throw new Exception("Error making screen capture.");
        }
        try {
            float factor = 1;
            float fw = 1;
            float fh = 1;
            if (maxWidth != null && maxWidth.length() > 0) {
                fw = Float.parseFloat(maxWidth) / outputImage.getWidth();
            }
            if (maxHeight != null && maxHeight.length() > 0) {
                fh = Float.parseFloat(maxHeight) / outputImage.getHeight();
            }
            factor = Math.min(fw, fh);
            if (factor < 1) {
                Matrix matrix = new Matrix();
                matrix.setScale(factor, factor);
                outputImage = Bitmap.createBitmap(outputImage, 0, 0, outputImage.getWidth(), outputImage.getHeight(), matrix, true);
                Logger.d(this, "makeScreenShot", "Image scaled [factor:" + factor + "][" + outputImage.getWidth() + "x" + outputImage.getHeight() + "]");
            }
        } catch (Exception ex) {
            if (outputImage != null) {
                outputImage.recycle();
            }
            Logger.d(this, "makeScreenShot", "Elapsed time: " + (System.currentTimeMillis() - time), ex);
            throw new Exception("Error scaling poster image.");
        }
        FileMemory file = new FileMemory(nameBase + "." + compressFormat);
        try {
            if (quality == null || quality.length() == 0)
                quality = (compressFormat.equals("jpg") ? "85" : "95");
            outputImage.compress((compressFormat.equals("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG), Integer.parseInt(quality), file.getOutputStream());
            outputImage.recycle();
            outputImage = null;
        } catch (Exception ex) {
            outputImage.recycle();
            outputImage = null;
            file.clear();
            Logger.d(this, "makeScreenShot", "Elapsed time: " + (System.currentTimeMillis() - time), ex);
            throw new Exception("Error compressing image.");
        }
        Logger.d(this, "makeScreenShot", "Elapsed time: " + (System.currentTimeMillis() - time));
        return file;
    }

    public void makePoster(File source, String posterPath) {
        String posterName = source.getName();
        if (posterName.contains(".")) {
            posterName = posterName.substring(0, posterName.lastIndexOf("."));
        }
        posterName += "_poster." + Constants.VIDEO_POSTER_FORMAT.toString().toLowerCase();
        File fileDst = new File(posterPath, posterName);
        getPoster(source, fileDst, true);
    }

    public Bitmap getPoster(File source, File destination) {
        return getPoster(source, destination, false);
    }

    private Bitmap getPoster(File source, File destination, boolean force) {
        Bitmap result = null;
        if (!destination.exists() || force) {
            if (!destination.exists() && source != null && source.exists()) {
                ThreadMakePoster TMP = new ThreadMakePoster(source, destination);
                TMP.start();
            } else {
                Logger.d(this, "getPoster", "Only generate, not read image.");
            }
        } else {
            try {
                if (Settings.getInstance().isModeDebug()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    result = BitmapFactory.decodeFile(destination.getAbsolutePath(), options);
                    Canvas canvas = new Canvas(result);
                    TextPaint mTextPaint = new TextPaint();
                    mTextPaint.setColor(Color.RED);
                    mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
                    mTextPaint.setTextSize(60);
                    String msg = "POSTER";
                    Rect bb = new Rect();
                    mTextPaint.getTextBounds(msg, 0, msg.length(), bb);
                    canvas.drawText(msg, -bb.left, -bb.top, mTextPaint);
                } else {
                    result = BitmapFactory.decodeFile(destination.getAbsolutePath());
                }
            } catch (Exception ex) {
                Logger.e(this, "getPoster", "Error getting poster for file '" + source.getName() + "'.", ex);
            }
        }
        return result;
    }

    /******************************************************************************************************************
     * SYSTEM FUNCTIONS SECTION
     *****************************************************************************************************************/

    public String getSerial() {
        String result;
        Context context = AndroidController.getContext();
        if (context == null) {
            return "NO_CONTEXT";
        }
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    result = Build.getSerial();
                } else
                    result = Build.SERIAL;
            } else {
                result = "NO_PERMISSIONS";
            }
        } catch (Exception ex) {
            Logger.e(this, "getSerial", "Error getting SERIAL from variables", ex);
            result = "NO_PERMISSIONS";
        }
        if (result.equals("NO_PERMISSIONS")) {
            // Fall back to reading the original serial file as root
            try {
                SystemCommand su = new SystemCommand();
                su.execute(new String[]{"su", "test -r /data/misc/wifi/serial no.orig && cat /data/misc/wifi/serial no.orig"});
                if (su.getExitValue() == 0) {
                    String output = su.getExitStandard();
                    if (output != null && !output.trim().equalsIgnoreCase(result)) {
                        result = output + "/" + result;
                    }
                }
            } catch (Exception ex) {
                Logger.e(this, "getSerial", "Error while reading file for serial origin.");
            }
        }
        return result;
    }

    public int getOrientationDisplay() {
        int ori = -1;
        try {
            Context ctx = AndroidController.getContext();
            if (ctx != null) {
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null && wm.getDefaultDisplay() != null) {
                    ori = wm.getDefaultDisplay().getRotation();
                } else {
                    Logger.w(this, "getOrientationDisplay", "Can't obtain metrics.");
                }
            } else {
                Logger.w(this, "getOrientationDisplay", "No context available.");
            }
        } catch (Exception ex) {
            Logger.e(this, "getOrientationDisplay", "Getting orientation", ex);
        }
        return ori;
    }

    public int getAutoOrientationDisplay() {
        int ori = -1;
        try {
            Context ctx = AndroidController.getContext();
            if (ctx != null) {
                ori = android.provider.Settings.System.getInt(ctx.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION);
            } else {
                Logger.w(this, "getAutoOrientationDisplay", "No context available.");
            }
        } catch (Exception ex) {
            Logger.e(this, "getAutoOrientationDisplay", "Getting accelerometer rotation auto", ex);
        }
        return ori;
    }

    public String getSetting(String setting, String def) {
        String result = def;
        Context ctx = AndroidController.getContext();
        if (ctx != null) {
            String valSys = getSettingSystem(ctx, setting);
            if (valSys == null) valSys = getSettingSecure(ctx, setting);
            if (valSys == null) valSys = getSettingGlobal(ctx, setting);
            if (valSys != null) result = valSys;
        }
        return result;
    }

    private String getSettingSystem(Context ctx, String setting) {
        String result = null;
        try {
            result = android.provider.Settings.System.getString(ctx.getContentResolver(), setting);
        } catch (Exception ignore) {
        }
        return result;
    }

    private String getSettingSecure(Context ctx, String setting) {
        String result = null;
        try {
            result = android.provider.Settings.Secure.getString(ctx.getContentResolver(), setting);
        } catch (Exception ignore) {
        }
        return result;
    }

    private String getSettingGlobal(Context ctx, String setting) {
        String result = null;
        try {
            result = android.provider.Settings.Global.getString(ctx.getContentResolver(), setting);
        } catch (Exception ignore) {
        }
        return result;
    }

    /******************************************************************************************************************
     * CYPHER FUNCTIONS SECTION
     *****************************************************************************************************************/

    public String unmask(String string) {
        return unmask(string, Constants.LICENSE);
    }

    public String unmask(String string, String key) {
        if (string == null || string.trim().length() == 0) return "";
        if (key == null || key.length() == 0) return string;
        StringBuilder result = new StringBuilder();
        int cntString = 0;
        for (char theChar : key.toCharArray()) {
            if (string.length() <= cntString) break;
            int i = maskChain.indexOf("" + string.charAt(cntString));
            if (i >= 0) {
                i -= theChar;
                while (i < 0) i += maskChain.length();
                result.append(maskChain.charAt(i));
            } else {
                result.append(string.charAt(cntString));
            }
            cntString++;
        }
        if (string.length() > cntString) result.append(string.substring(cntString));
        return result.toString();
    }

    public String mask(String string) {
        return mask(string, Constants.LICENSE);
    }

    public String mask(String string, String key) {
        if (string == null || string.trim().length() == 0) return "";
        if (key == null || key.length() == 0) return string;
        StringBuilder result = new StringBuilder();
        int cntString = 0;
        for (char theChar : key.toCharArray()) {
            if (string.length() <= cntString) break;
            int i = maskChain.indexOf("" + string.charAt(cntString));
            if (i >= 0) {
                i += theChar;
                result.append(maskChain.charAt(i % maskChain.length()));
            } else {
                result.append(string.charAt(cntString));
            }
            cntString++;
        }
        result.append(string.substring(cntString));
        return result.toString();
    }

    public List<List<String>> permutation(List<String> elements) {
        List<List<String>> lists = new ArrayList<>();
        permutation(lists, Collections.emptyList(), elements);
        return lists;
    }

    private void permutation(List<List<String>> lists, List<String> originalElements, List<String> remainingElements) {
        int size = remainingElements.size();

        if (size == 0) {
            lists.add(originalElements);
        } else {

            for (int i = 0; i < size; i++) {
                List<String> original = new ArrayList<>(originalElements);
                original.add(remainingElements.get(i));

                List<String> remaining = new ArrayList<>(remainingElements);
                remaining.remove(i);

                permutation(lists, original, remaining);
            }
        }
    }

}
