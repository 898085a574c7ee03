/*
 * Styles the app's screens from a theme packed as a zip archive. A theme.json entry is parsed with
 * Gson into ThemeData, and image entries named background.<ext> and logo.<ext> supply optional
 * pictures. One lazily created ThemeController loads the theme when first requested. It then
 * applies colours, typefaces, button drawables and the logo to views found by resource id, through
 * applyToMainLayout or the individual apply methods. Buttons share one ButtonsStateListener that
 * swaps text colour and drawable as focus and clicks change, then forwards clicks to the
 * ThemeControllerInterface given to setInterface.
 */
package es.garriren.netip.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import es.garriren.netip.R;
import es.garriren.netip.entities.Config;
import es.garriren.netip.managers.FontManager;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ThemeController {

    /**
     * Current theme. A successfully parsed theme.json replaces this object entirely, so the
     * defaults that init wrote into the previous object do not carry over.
     */
    private ThemeData themeData = new ThemeData();
    /**
     * Singleton instance, created on the first getInstance call.
     */
    private static ThemeController themeController = null;
    /**
     * Receiver of button clicks; the shared button listener captures it when the listener is
     * built.
     */
    private ThemeControllerInterface themeInterface;
    /**
     * SHA-1 checksum of the theme archive, compared in load. While it is empty, the checksum
     * comparison is skipped and the theme is always reloaded.
     */
    private String hash = "";

    /**
     * Border of one button state. type picks the shape drawn by ButtonDrawable (RECT, ROUND or
     * ROUNDRECT, compared case-insensitively), size is the stroke width and inset in pixels, and
     * radius is the corner radius for ROUNDRECT.
     */
    private static class ButtonBorder {
        private String color = "", type = "";
        private int size = 0, radius = 0;
    }

    private static class ButtonBackground {
        private String color = "";
        private ButtonBorder border = new ButtonBorder();
    }

    /**
     * Look of a button in one state: text colour plus background and border. ThemeData holds six
     * of these, three for ordinary buttons and three for the cancel button.
     */
    private static class ButtonState {
        private String color = "";
        private ButtonBackground background = new ButtonBackground();
    }

    /**
     * Theme settings mapped field by field from theme.json. The field names are the JSON keys, so
     * renaming a field stops it being read from existing theme files.
     */
    private static class ThemeData {

        private long timestamp = 0;
        private String client_name;
        /**
         * Either a hex colour or the extension of a background.<ext> entry in the archive;
         * applyBackground decides which.
         */
        private String background;
        /**
         * Either the literal default, which selects a bundled drawable, or the extension of a
         * logo.<ext> entry in the theme archive.
         */
        private String logo;
        /**
         * A single character: L or R for start or end alignment, anything else centres. Null or
         * longer values fall back to L.
         */
        private String logo_gravity;
        /**
         * activation_code starts as true, is only read through showActivationCode, and init leaves
         * it unchanged.
         */
        private boolean showWelcome = false, activation_code = true;
        public String	color_progress_main = "",
                        color_progress_secondary = "";
        private String	color_text_main = "",
                        color_text_secondary = "",
                        font_primary = "",
                        font_secondary = "",
                        font_button = "",
                        font_mini = "";
        private ButtonState
                        button_normal_enabled = new ButtonState(),
                        button_normal_focused = new ButtonState(),
                        button_normal_pressed = new ButtonState(),
                        button_cancel_enabled = new ButtonState(),
                        button_cancel_focused = new ButtonState(),
                        button_cancel_pressed = new ButtonState();
        
        /**
         * Resolved from the font_ names by check(). Being transient, Gson neither reads nor writes
         * them, so check() must run after every parse.
         */
        private transient Typeface 
                typeface_primary = null,
                typeface_secondary = null,
                typeface_button = null,
                typeface_mini = null;

        /**
         * Resolves each non-empty font name through FontManager. A null or empty name leaves its
         * typeface null, and the apply methods then keep the view's own typeface.
         */
        private void check() {
            if (font_primary != null && font_primary.length() > 0)
                typeface_primary = FontManager.getFont(font_primary);
            if (font_secondary != null && font_secondary.length() > 0)
                typeface_secondary = FontManager.getFont(font_secondary);
            if (font_button != null && font_button.length() > 0)
                typeface_button = FontManager.getFont(font_button);
            if (font_mini != null && font_mini.length() > 0)
                typeface_mini = FontManager.getFont(font_mini);
        }        
    }

    /**
     * Host supplied by the screen. Clicks on themed buttons reach onClickButton after the pressed
     * look has been applied.
     */
    public interface ThemeControllerInterface {
        Context getContext();
        void onClickButton(View view);
    }
    
    /**
     * Draws a button background from a ButtonState: an optional fill, then an optional border
     * stroke, both in the same shape.
     */
    private static class ButtonDrawable extends Drawable {
        
        private Paint paint;
        private int background;
        private String border_type;
        private int border_color, border_size, border_radius;

        /**
         * Colours are converted once here, with an empty fallback. draw treats a resulting colour
         * of 0 as no fill or no border.
         */
        ButtonDrawable(ButtonState state) {
            Utilities utils = new Utilities();
            
            this.background = utils.getColorFromHex(state.background.color, "");
            this.border_color = utils.getColorFromHex(state.background.border.color, "");
            this.border_size = state.background.border.size;
            this.border_type = state.background.border.type;
            this.border_radius = state.background.border.radius;

            paint = new Paint();
            paint.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas) {
            // The fill is drawn first so the stroke drawn afterwards stays on top of it.
            if (background != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(background);
                paintShape(canvas);
            }
            // A border needs a positive size, a non-zero colour and a non-empty type. border_type
            // must not be null when this runs.
            if (border_size > 0 && border_color != 0 && border_type.length() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(border_size);
                paint.setColor(border_color);
                paintShape(canvas);
            }
        }

        /**
         * The shape is inset by border_size on every side, so a stroke of that width lies inside
         * the canvas; the fill uses the same inset. For example, a 200x60 canvas with size 2 draws
         * from (2,2) to (198,58).
         */
        private void paintShape(Canvas canvas) {
            int widht = canvas.getWidth(),
                height = canvas.getHeight();

            // ROUNDRECT with a radius of 0 or less falls back to a plain rectangle. A type that
            // matches none of the branches draws nothing.
            if (border_type.equalsIgnoreCase("RECT") || (border_type.equalsIgnoreCase("ROUNDRECT") && border_radius <= 0)) {
                canvas.drawRect(border_size, border_size, widht-border_size, height-border_size, paint);
            }
            else if (border_type.equalsIgnoreCase("ROUND")) {
                // A corner radius of half the height gives fully rounded ends; a 60 px tall button
                // gets radius 30.
                int round = height/2;
                // The float-coordinate drawRoundRect overload exists from API 21; older devices go
                // through a RectF instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(border_size, border_size, widht-border_size, height-border_size, round, round, paint);
                }
                else {
                    RectF rectf = new RectF(border_size, border_size, widht-border_size, height-border_size);
                    canvas.drawRoundRect(rectf, round, round, paint);
                }
            }
            else if (border_type.equalsIgnoreCase("ROUNDRECT")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(border_size, border_size, widht-border_size, height-border_size, border_radius, border_radius, paint);
                }
                else {
                    RectF rectf = new RectF(border_size, border_size, widht-border_size, height-border_size);
                    canvas.drawRoundRect(rectf, border_radius, border_radius, paint);
                }
            }
        }

        @Override public void setAlpha(int i) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() {return PixelFormat.TRANSLUCENT;}
    }
    
    /**
     * Track behind a progress bar: a bar in the secondary colour, inset 2 px from the top and
     * bottom of its bounds.
     */
    private static class ProgressMainDrawable extends Drawable {
        
        private final Paint paint = new Paint();

        ProgressMainDrawable(String color) {
            Utilities utils = new Utilities();
            paint.setColor(utils.getColorFromHex(color));
        }

        @Override
        public void draw(Canvas canvas) {
            int widht = getBounds().width(),
                height = getBounds().height();

            // Corners of radius 3 on API 21 and above; square corners below, where that overload
            // is unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(0, 2, widht, height-2, 3, 3, paint);
            }
            else {
                canvas.drawRect(0, 2, widht, height-2, paint);
            }        
        }

        @Override public void setAlpha(int i) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() {return PixelFormat.OPAQUE;}
    }

    /**
     * One listener shared by all themed buttons. It keeps six precomputed text colours and
     * drawables, indexed like the states array built in applyButton: 0 to 2 for ordinary buttons,
     * 3 to 5 for the cancel button.
     */
    private static class ButtonsStateListener implements View.OnFocusChangeListener, View.OnClickListener {

        private int[] colors_text;
        private ButtonDrawable[] backs;
        private final ThemeControllerInterface themeInterface;

        ButtonsStateListener(ThemeControllerInterface themeInterface, ButtonState[] states) {
            Utilities utilities = new Utilities();
            
            this.themeInterface = themeInterface;
            
            colors_text = new int[states.length];
            backs = new ButtonDrawable[states.length];
            // Fill order does not matter; each index i takes the text colour (fallback 000) and
            // drawable of states[i].
            for (int i = colors_text.length-1; i >= 0; i--) {
                colors_text[i] = utilities.getColorFromHex(states[i].color, "000");
                backs[i] = new ButtonDrawable(states[i]);
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // The base index is 3 for the view with id dialogCancel and 0 for any other; gaining
            // focus adds 1. So a focused cancel button uses index 4 (cancel focused) and an
            // unfocused ordinary button index 0 (normal enabled).
            int indice = ((view.getId() == R.id.dialogCancel) ? 3:0);
            if (hasFocus) {
                indice++;
            }

            // Non-Button views only get the background swap.
            if (view instanceof Button) {
                ((Button)view).setTextColor(colors_text[indice]);
            }
            view.setBackground(backs[indice]);
        }

        @Override
        public void onClick(View view) {
            // A click adds 2 to the base, selecting the pressed state: index 2 for ordinary
            // buttons, 5 for cancel. That look stays until the next focus change replaces it.
            int indice = ((view.getId() == R.id.dialogCancel) ? 3:0);
            indice+=2;

            if (view instanceof Button) {
                ((Button)view).setTextColor(colors_text[indice]);
            }
            view.setBackground(backs[indice]);

            // This is the interface captured at construction, so a later setInterface does not
            // reach an existing listener.
            if (themeInterface != null) {
                themeInterface.onClickButton(view);
            }
        }
    }

    /**
     * Built lazily by applyButton and reused afterwards. init clears it, so the next applyButton
     * rebuilds it with the current button states and interface.
     */
    private ButtonsStateListener buttonsStateListener;

    /**
     * Loading happens in the constructor, so the first getInstance call reads the theme archive.
     */
    private ThemeController() {
        load();
    }

    public static ThemeController getInstance() {
        if (themeController == null) {
            themeController = new ThemeController();
        }
        return themeController;
    }

    /**
     * Stores the click receiver on the singleton, creating the singleton if needed, and returns it
     * so calls can be chained.
     */
    public static ThemeController setInterface(ThemeControllerInterface themeInterface) {
        ThemeController me = getInstance();
        me.themeInterface = themeInterface;
        return me;
    }

    private String getClientName() {
        return themeData.client_name;
    }

    protected boolean showActivationCode() {
        return themeData.activation_code;
    }

    /**
     * Writes built-in defaults into the current ThemeData and drops the shared button listener.
     * The progress colours and button states copy the text and background colours set just above,
     * so those assignments must come first.
     */
    private void init() {
        themeData.timestamp = 0;
        themeData.client_name = null;
        themeData.background = "383838";
        themeData.logo = "default";
        themeData.logo_gravity = null;
        themeData.showWelcome = false;

        themeData.color_text_main = "fe175f";
        themeData.color_text_secondary = "959595";
        themeData.font_primary = "RobotoMono-Light";
        themeData.font_secondary = "Roboto-Light,RobotoMono-Light";
        themeData.font_button = "DroidSansMono,RobotoMono-Light";
        themeData.font_mini = "RobotoMono-Medium";

        themeData.color_progress_main = themeData.color_text_main;
        themeData.color_progress_secondary = themeData.color_text_main+"11";
        
        themeData.button_normal_enabled.color = themeData.color_text_secondary;
        themeData.button_normal_enabled.background.color = themeData.background;
        themeData.button_normal_enabled.background.border.color = themeData.color_text_secondary;
        themeData.button_normal_enabled.background.border.radius = 15;
        themeData.button_normal_enabled.background.border.size = 2;
        themeData.button_normal_enabled.background.border.type = "ROUNDRECT";

        themeData.button_normal_focused.color = "fff";
        themeData.button_normal_focused.background.color = themeData.color_text_main;
        themeData.button_normal_focused.background.border.color = themeData.color_text_main;
        themeData.button_normal_focused.background.border.radius = 15;
        themeData.button_normal_focused.background.border.size = 2;
        themeData.button_normal_focused.background.border.type = "ROUNDRECT";

        themeData.button_normal_pressed.color = "fff";
        themeData.button_normal_pressed.background.color = themeData.color_text_main;
        themeData.button_normal_pressed.background.border.color = themeData.color_text_main;
        themeData.button_normal_pressed.background.border.radius = 15;
        themeData.button_normal_pressed.background.border.size = 2;
        themeData.button_normal_pressed.background.border.type = "ROUNDRECT";

        themeData.button_cancel_enabled.color = themeData.color_text_secondary;
        themeData.button_cancel_enabled.background.color = themeData.background;
        themeData.button_cancel_enabled.background.border.color = themeData.color_text_secondary;
        themeData.button_cancel_enabled.background.border.radius = 15;
        themeData.button_cancel_enabled.background.border.size = 2;
        themeData.button_cancel_enabled.background.border.type = "ROUNDRECT";

        themeData.button_cancel_focused.color = "fff";
        themeData.button_cancel_focused.background.color = themeData.color_text_secondary;
        themeData.button_cancel_focused.background.border.color = themeData.color_text_secondary;
        themeData.button_cancel_focused.background.border.radius = 15;
        themeData.button_cancel_focused.background.border.size = 2;
        themeData.button_cancel_focused.background.border.type = "ROUNDRECT";

        themeData.button_cancel_pressed.color = "fff";
        themeData.button_cancel_pressed.background.color = themeData.color_text_secondary;
        themeData.button_cancel_pressed.background.border.color = themeData.color_text_secondary;
        themeData.button_cancel_pressed.background.border.radius = 15;
        themeData.button_cancel_pressed.background.border.size = 2;
        themeData.button_cancel_pressed.background.border.type = "ROUNDRECT";

        buttonsStateListener = null;

        // Resolves the default font names so typefaces are available even when no theme.json gets
        // parsed.
        themeData.check();
    }

    /**
     * Reloads the theme: defaults first, then theme.json from the archive replaces them when
     * present and parseable. With a non-empty stored hash, an unchanged archive checksum ends the
     * call early and keeps the current theme; otherwise the new checksum is stored before
     * reloading.
     */
    public void load() {
        if (hash.length() > 0) {
            FileUtils fileUtils = new FileUtils();
            String hash_file = fileUtils.getCheckSum(Internet.DIGEST_METHODS.DIGEST_METHOD_SHA1, fileUtils.getFile(Constants.FILE_THEME));
            if (hash.equals(hash_file))
                return;
            hash = hash_file;
        }

        init();
        // A missing archive, a missing entry or an empty entry returns null and leaves the
        // defaults in place.
        byte[] byt = getFromThemeZip("theme.json");
        if (byt != null) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(byt);
                // If parsing throws, the assignment never happens and the defaults from init
                // remain.
                themeData = new Gson().fromJson(new JsonReader(new InputStreamReader(stream)), ThemeData.class);
                // Typefaces are transient, so they must be resolved again for the new object.
                themeData.check();
            }
            catch (Exception e) {
                Logger.e(this, "load", "error loading theme.", e);
            }
        }
    }

    /**
     * Returns the bytes of the archive entry whose name equals location exactly, read fully into
     * memory in 8192-byte chunks. It returns null when the theme directory or archive is absent,
     * no entry matches, the entry is empty or reading fails.
     */
    private byte[] getFromThemeZip(String location) {
        FileUtils fileUtils = new FileUtils();
        File directory = fileUtils.getFile("theme");
        if (directory != null && directory.exists() && directory.isDirectory()) {
            File zipFile = fileUtils.getFile(Constants.FILE_THEME);
            if (zipFile != null && zipFile.exists()) {
                ZipInputStream zipInS = null;
                try {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    zipInS = new ZipInputStream(new FileInputStream(zipFile));
                    boolean found = false;
                    // Entries are scanned in archive order until the first match; a null entry
                    // marks the end of the archive.
                    while (!found) {
                        ZipEntry zipEnt = zipInS.getNextEntry();
                        if (zipEnt == null) {
                            break;
                        }
                        if (zipEnt.getName().equals(location)) {
                            found = true;
                            byte buffer[] = new byte[8192];
                            int read;
                            // read returns -1 at the end of the current entry, which ends the
                            // copy.
                            while ((read = zipInS.read(buffer, 0, buffer.length)) > 0) {
                                content.write(buffer, 0, read);
                            }
                        }
                    }
                    zipInS.close();
                    // An entry of zero bytes is treated the same as a missing one.
                    if (content.size() <= 0) {
                        return null;
                    }
                    return content.toByteArray();
                }
                catch (Exception e) {
                    Logger.e(this, "getFromThemeZip", "Error loading theme data", e);
                    if (zipInS != null) {
                        try { zipInS.close(); } catch (Exception ignored) {}
                    }
                }
            }
            else {
                Logger.d(this, "getFromThemeZip", "Theme main file not exists ["+Constants.FILE_THEME+"]");
            }
        }
        else {
            Logger.d(this, "getFromThemeZip", "Theme directory not exists");
        }
        return null;
    }

    /**
     * Shows the theme background in the given view, either as a solid colour or as an archive
     * image cropped to the screen's aspect ratio.
     */
    private void applyBackground(ImageView themeBackground) {
        if (themeBackground == null || themeData.background == null || themeData.background.length() == 0)
            return;
        
        Utilities utls = new Utilities();

        // When checkColorHex returns the value compared here, the setting is not used as a colour.
        // It is taken instead as the extension of a background.<ext> archive entry.
        if (utls.checkColorHex(themeData.background, "").equals("00000000")) {
            byte byt[] = getFromThemeZip("background."+themeData.background);
            if (byt != null) {
                Logger.i(this, "applyBackground", "load background ["+themeData.background+"]");
                try {
                    // Undecodable bytes give a null bitmap, so getWidth throws into the catch
                    // below and the view is left unchanged.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byt, 0, byt.length);

                    int wi = bitmap.getWidth();
                    int he = bitmap.getHeight();

                    // Recortar la imagen a la proporcion de la vista
                    int pantallaWi = 1920;
                    int pantallaHe = 1080;

                    // The target size comes from the configured video mode (width at index 0,
                    // height at index 1), falling back to 1920x1080.
                    Point tamano = new Point();
                    if  (Config.getInstance() != null && Config.getInstance().getVideo().getModeSize() != null) {
                        int[] mode = Config.getInstance().getVideo().getModeSize();
                        tamano.x = mode[0];
                        tamano.y = mode[1];
                    }
                    else {
                        tamano.x = pantallaWi;
                        tamano.y = pantallaHe;
                    }

                    pantallaWi = tamano.x;
                    pantallaHe = tamano.y;

                    Logger.i(this, "applyBackground", "image " +
                        "[" + wi + "x" + he + "], " +
                        "view[" + pantallaWi + "x" + pantallaHe + "]");

                    // Cropping runs only when both dimensions differ from the target; an image
                    // matching either one is shown as is. The crop keeps the target aspect ratio
                    // at the largest size that fits, centred. For example, a 2000x1500 image with
                    // a 1920x1080 target gives scale min(1.042, 1.389) = 1.042, a 2000x1125 region
                    // and a vertical offset of 187.
                    if (wi != pantallaWi && he != pantallaHe) {
                        float scale = Math.min(wi / (float) pantallaWi, he / (float) pantallaHe);
                        int scaleW = Math.round(pantallaWi * scale);
                        int scaleH = Math.round(pantallaHe * scale);
                        Logger.i(this, "applyBackground",
                                "rescale " +
                                "[" + scaleW + "x" + scaleH + "]");

                        bitmap = Bitmap.createBitmap(
                                bitmap,
                                (wi - scaleW) / 2,
                                (he - scaleH) / 2,
                                scaleW,
                                scaleH);
                    }
                    themeBackground.setImageBitmap(bitmap);
                }
                catch (Exception e) {
                    Logger.e(this, "applyBackground", "Error loading logo ["+themeData.logo+"]", e);
                }
            }
        }
        else {
            // A colour background clears any previous image so the colour shows through.
            themeBackground.setImageBitmap(null);
            themeBackground.setBackgroundColor(utls.getColorFromHex(themeData.background, "#000"));
        }
    }

    /**
     * Sets the logo image and its placement, or hides the view when the theme names no logo or its
     * image cannot be loaded.
     */
    private void applyLogo(ImageView themeLogo) {
        if (themeLogo == null) {
            return;
        }

        if (themeData.logo != null && themeData.logo.length() != 0) {
            // The bundled logo leaves visibility as it is, so the gravity step below runs only if
            // the layout already shows the view.
            if (themeData.logo.equalsIgnoreCase("default")) {
                themeLogo.setImageResource(R.drawable.ic_logo_theme_default);
            }
            else {
                byte byt[] = getFromThemeZip("logo."+themeData.logo);
                Bitmap bitmap = null;
                if (byt != null) {
                    Logger.i(this, "applyLogo", "load logo ["+themeData.logo+"]");
                    try {                    
                        // The extension is matched case-sensitively, so only lowercase jpg, jpeg
                        // and png are decoded; anything else leaves bitmap null.
                        switch (themeData.logo) {
                            case "jpg":
                            case "jpeg":
                            case "png":
                                bitmap = BitmapFactory.decodeByteArray(byt, 0, byt.length);
                                break;

                            default:
                                Logger.w(this, "applyLogo", "logo format unknown ["+themeData.logo+"]");
                                break;
                        }
                        themeLogo.setImageBitmap(bitmap);                   
                    }
                    catch (Exception e) {
                        Logger.e(this, "applyLogo", "Error loading logo ["+themeData.logo+"]", e);
                    }
                }
                // GONE when the entry is missing, the format is unknown or decoding failed, so the
                // hidden logo takes no space.
                themeLogo.setVisibility((bitmap != null) ? View.VISIBLE:View.GONE);
            }
            
            if (themeLogo.getVisibility() == View.VISIBLE) {
                // Only a single character is honoured; null or longer values become L, start
                // alignment.
                String logo_gravity = (themeData.logo_gravity != null && themeData.logo_gravity.length() == 1) ? themeData.logo_gravity:"L";
                Logger.d(this, "applyLogo", "apply logo gravity ["+themeData.logo+"]["+logo_gravity+"]");
                int gravity, etiqueta;

                // Each case gives a gravity for frame and linear parents and a rule for relative
                // parents, each anchored to the top.
                switch (logo_gravity) {
                    case "L":
                    case "l":
                        gravity = Gravity.START | Gravity.TOP;
                        etiqueta = RelativeLayout.ALIGN_PARENT_START;
                        break;

                    case "R":
                    case "r":
                        gravity = Gravity.END | Gravity.TOP;
                        etiqueta = RelativeLayout.ALIGN_PARENT_END;
                        break;

                    default:
                        gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        etiqueta = RelativeLayout.CENTER_HORIZONTAL;
                        break;
                }

                // The gravity or rule goes into whichever LayoutParams type the parent uses. Other
                // types are left untouched but are still set back on the view, which requests a
                // new layout.
                ViewGroup.LayoutParams params = themeLogo.getLayoutParams();
                if (params instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams)params).gravity =  gravity;
                }
                else
                if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams)params).gravity = gravity;
                }
                else
                if (params instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    ((RelativeLayout.LayoutParams)params).addRule(etiqueta);
                }
                themeLogo.setLayoutParams(params);
            }
        }
        else {
            themeLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the progress drawable with the main progress colour via SRC_ATOP, which keeps the
     * drawable's shape and alpha, and sets a ProgressMainDrawable in the secondary colour behind
     * it. The bar and its progress drawable must be non-null.
     */
    public void applyProgressBar(ProgressBar progressBar) {
        progressBar.getProgressDrawable().setColorFilter(new Utilities().getColorFromHex(themeData.color_progress_main), PorterDuff.Mode.SRC_ATOP);
        progressBar.setBackground(new ProgressMainDrawable(themeData.color_progress_secondary));
    }

    public void applyTextMain(TextView[] texts) {
        applyText(texts, themeData.color_text_main, themeData.typeface_primary);
    }

    public void applyTextSecondary(TextView[] texts) {
        applyText(texts, themeData.color_text_secondary, themeData.typeface_secondary);
    }

    /**
     * Does nothing when there are no views, or no colour and no typeface to apply. Otherwise it
     * sets the colour (fallback fff) and the typeface wherever each is given.
     */
    private void applyText(TextView[] texts, String colorText, Typeface typeFace) {
        if (texts == null || texts.length == 0 || ((colorText == null || colorText.length() == 0) && typeFace == null))
            return;

        Utilities utilities = new Utilities();
        Integer text_color = null;
        if (colorText != null && colorText.length() != 0)
            text_color = utilities.getColorFromHex(colorText, "fff");

        for (TextView view : texts) {
            if (text_color != null)
                view.setTextColor(text_color);
            // The view's current style, such as bold, carries over to the new typeface, so each
            // view must already report a non-null typeface.
            if (typeFace != null)
                view.setTypeface(typeFace, view.getTypeface().getStyle());
        }
    }

    /**
     * Gives every button its enabled look, attaches the shared listener for focus and click
     * changes, and sets all buttons to the same width.
     */
    public void applyButton(Button[] buttons) {
        if (buttons != null && buttons.length != 0) {

            // This order fixes the indices ButtonsStateListener uses: normal enabled, focused,
            // pressed, then cancel enabled, focused, pressed.
            ButtonState[] states = new ButtonState[] {
                            themeData.button_normal_enabled, 
                            themeData.button_normal_focused,
                            themeData.button_normal_pressed,
                            themeData.button_cancel_enabled, 
                            themeData.button_cancel_focused, 
                            themeData.button_cancel_pressed};

            if (buttonsStateListener == null)
                buttonsStateListener = new ButtonsStateListener(themeInterface, states);
            
            Rect bounds = new Rect();
            Utilities utilities = new Utilities();
            int maxWidth = 0;
            for (Button button : buttons) {

                 // The dialogCancel button starts from cancel enabled (index 3); every other
                 // button starts from normal enabled (index 0).
                 int indice = ((button.getId() == R.id.dialogCancel) ? 3:0);

                if (themeData.typeface_button != null) {
                    button.setTypeface(themeData.typeface_button);
                }
                button.setTextColor(utilities.getColorFromHex(states[indice].color, "000"));
                button.setBackground(new ButtonDrawable(states[indice]));

                button.setOnFocusChangeListener(buttonsStateListener);
                button.setOnClickListener(buttonsStateListener);

                // The text is measured with the button's own paint after the typeface is set, so
                // the width reflects the themed font.
                button.getPaint().getTextBounds(button.getText().toString(), 0, button.getText().length(), bounds);
                // Widest text plus 50 px of padding; texts 120 and 200 px wide give every button a
                // width of 250.
                if ((bounds.width()+50) > maxWidth)
                    maxWidth = (bounds.width()+50);

                // A String tag containing INIT marks the button that should take focus. If several
                // carry it, each requests focus in turn and the last one processed keeps it.
                if (button.getTag() != null && (button.getTag() instanceof String) && ((String)button.getTag()).contains("INIT"))
                    button.requestFocus();
            }

            for (Button button : buttons) {
                button.setWidth(maxWidth);
            }
        }
    }

    /**
     * Same as the overload below, without setting a title.
     */
    public void applyToMainLayout(ViewGroup parent) {
        applyToMainLayout(parent, 0);
    }
    
    /**
     * Themes a whole screen by looking up known view ids inside parent. Each step is skipped when
     * its view is absent, except the welcome block.
     */
    public void applyToMainLayout(ViewGroup parent, int resolTitle) {
        if (parent == null)
            return;
            
        applyBackground((ImageView)parent.findViewById(R.id.themeBackground));
        applyLogo((ImageView)parent.findViewById(R.id.themeLogo));

        TextView versions = parent.findViewById(R.id.themeVersion);
        if (versions != null) {
            versions.setText(String.format("%s Powered By ", Constants.VERSION_NAME));
            if (themeData.typeface_mini != null) {
                versions.setTypeface(themeData.typeface_mini, versions.getTypeface().getStyle());
            }
        }
        TextView alert = parent.findViewById(R.id.activationAlert);
        if (alert != null && themeData.typeface_mini != null) {
            alert.setTypeface(themeData.typeface_mini, alert.getTypeface().getStyle());
        }
        
        //-- Botones
        ArrayList<Button> buttons = new ArrayList<>();
        // Buttons anywhere under themeButtons, plus themeBack if present, are themed in one call,
        // so they share one width.
        ViewGroup buttonsLayout = parent.findViewById(R.id.themeButtons); 
        if (buttonsLayout != null && buttonsLayout.getChildCount() > 0) {
            buttons = searchButtons(buttonsLayout);
        }
        if (parent.findViewById(R.id.themeBack)!= null) {
            buttons.add((Button)parent.findViewById(R.id.themeBack));
        }
        if (buttons.size() > 0) {
            applyButton(buttons.toArray(new Button[0]));
            buttons.clear();
        }
        
        // A title resource id of 0 means no title.
        if (resolTitle != 0) {
            TextView title = parent.findViewById(R.id.dialogTitle);
            if (title != null) {
                title.setText(resolTitle);
                applyTextMain(new TextView[]{title});
            }
        }
        
        // Layouts containing activationWelcome must also contain activationLayoutWelcome and
        // activationWelcomeName, which are used without null checks.
        if (parent.findViewById(R.id.activationWelcome) != null) {
            ViewGroup welcomeLayout = parent.findViewById(R.id.activationLayoutWelcome); 
            TextView welcome = parent.findViewById(R.id.activationWelcome);
            TextView welcomeName = parent.findViewById(R.id.activationWelcomeName);
    
            if (themeData.showWelcome) {
                String cliente = getClientName();
                // With a client name, the name view shows it and the welcome text switches to the
                // name variant. Without one, the name view is INVISIBLE and still keeps its space
                // in the layout.
                if (cliente != null && cliente.length() > 0) {
                    welcomeName.setText(cliente);
                    welcomeName.setVisibility(View.VISIBLE);
                    welcome.setText(R.string.activation_welcome_name);
                }
                else {
                    welcomeName.setVisibility(View.INVISIBLE);
                    welcome.setText(R.string.activation_welcome);
                }
                welcomeLayout.setVisibility(View.VISIBLE);
            }
            else {
                welcomeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Collects Button views under parent depth-first, visiting children from last to first, so at
     * each level the result is in reverse layout order.
     */
    private ArrayList<Button> searchButtons(ViewGroup parent) {
        ArrayList<Button> buttons = new ArrayList<>();
        if (parent != null && parent.getChildCount() > 0) {
            for (int x = parent.getChildCount()-1; x >= 0; x--) {
                if (parent.getChildAt(x) instanceof Button) {
                    buttons.add((Button) parent.getChildAt(x));
                }
                else if (parent.getChildAt(x) instanceof ViewGroup) {
                    ArrayList<Button> list2 = searchButtons((ViewGroup) parent.getChildAt(x));
                    buttons.addAll(list2);
                }
            }
        }
        return buttons;
    }
}
