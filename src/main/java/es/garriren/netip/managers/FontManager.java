package es.garriren.netip.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

public class FontManager {
    // Asset manager.
    private final String ASSET_PROTOCOL = "assets";

    // Singleton
    private static FontManager instance = null;

    private FontManager(){
    }

    public static Typeface getFont(final String name) {
        return getFont(null, name);
    }

    /**
     * A null or empty name logs an error and returns null before the singleton is created. A null
     * context is allowed, because asset lookups fall back to AndroidController.getContext().
     */
    public static Typeface getFont(final Context context, final String name) {
        if (name == null || name.length() == 0) {
            Logger.e(FontManager.class, "getFont", "Received empty value for font name.");
            return null;
        }
        if (instance == null) {
            instance = new FontManager();
        }
        return instance._getFont(context, name);
    }

    // Private methods.
    private static class ItemDir {
        /**
         * A path starting with "!" names an Android asset folder, not a file-system directory.
         */
        private final String path;
        private final boolean recursively;
        ItemDir(String path, boolean recursively) {
            this.path = path;
            this.recursively = recursively;
        }
    }

    // FILEPATH FONT GETTER
    private URI _getFontUri(final Context context, final String name) {
        final FileUtils fileUtils = new FileUtils();
        // Folders in search order. Only the ones marked true are searched in subfolders. For the
        // asset entry the flag is not read, since searchInAsset lists a single folder.
        ItemDir[] fontPaths = new ItemDir[] {
            new ItemDir(fileUtils.getFile("media" + File.separator + "fonts", true).getAbsolutePath(), true),
            new ItemDir(fileUtils.getFile("media", true).getAbsolutePath(), false),
            new ItemDir(fileUtils.getFile("nsign" + File.separator + "fonts", true).getAbsolutePath(), false),
            new ItemDir("!fonts", true),
            new ItemDir(File.separator + "usr" + File.separator + "share" + File.separator + "fonts", true),
            new ItemDir(File.separator + "system" + File.separator + "fonts", true),
        };
        // Names are split on commas without trimming. "Arial,Verdana" tries "Arial", then
        // "Verdana", while "Arial, Verdana" would look for " Verdana".
        final ArrayList<String> fonts = new ArrayList<>(Arrays.asList(
            name.split(",")
        ));
        if (!fonts.contains("Roboto-Regular.ttf")) { fonts.add("Roboto-Regular.ttf"); }
        if (!fonts.contains("DroidSans.ttf")) { fonts.add("DroidSans.ttf"); }
        // The empty candidate makes FilenameFilterFont accept the first .ttf or .otf found in any
        // folder. The search therefore returns null only when no font file is reachable at all.
        fonts.add("");

        // Names form the outer loop, so name priority beats folder priority. "Arial" in
        // /system/fonts wins over Roboto-Regular.ttf in the media fonts folder.
        for (final String font : fonts) {
            URI result;
            for (ItemDir path : fontPaths) {
                if (path.path.startsWith("!")) {
                    result = searchInAsset(context, path.path, font);
                } else {
                    result = searchInFile(new File(path.path), font, path.recursively);
                }

                if (result != null) {
                    Logger.d(this, "getFont", "Found font searched '" + font + "' into '" + path.path + "'.");
                    return result;
                }
            }
        }

        // Font not found.
        Logger.w(this, "getFont", "Font '" + name + "' not found.");
        return null;
    }

    private Typeface _getFont(final Context context, final String name) {
        final URI location = this._getFontUri(context, name);
        return location == null ? null : loadFont(context, location);
    }

    /**
     * Checks the folder's own matching entries first, then goes depth-first into subfolders when
     * recursive. File.listFiles has no defined order, so with several matches the one returned is
     * not fixed.
     */
    private URI searchInFile(File path, final String name, final boolean recursive) {
        if (path == null || !path.exists()) { return null; }

        // listFiles returns null for a missing or unreadable folder, which is why both results are
        // null-checked.
        final File[] files = path.listFiles(new FilenameFilterFont(name));
        if (files != null && files.length > 0) {
            return files[0].toURI();
        }

        if (recursive) {
            final File[] files_all = path.listFiles();
            if (files_all != null && files_all.length > 0) {
                for (File folder : files_all) {
                    if (folder.isDirectory()) {
                        final URI subresult = searchInFile(folder, name, true);
                        if (subresult != null) {
                            return subresult;
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Lists one asset folder and returns the first entry the filter accepts. Any exception,
     * including from URI building, is logged and turns into null.
     */
    private URI searchInAsset(Context context, String path, final String name) {
        try {
            final FilenameFilterFont filter = new FilenameFilterFont(name);

            if (context == null) { context = AndroidController.getContext(); }
            if (context == null) { return null; }

            AssetManager assets = context.getAssets();
            if (assets == null) { return null; }

            if (path.startsWith("!")) { path = path.substring(1); }
            final String[] assetsList = assets.list(path);
            if (assetsList != null && assetsList.length != 0) {
                for (final String asset : assetsList) {
                    final String startPath = ASSET_PROTOCOL + "://" + "localhost" + "/";
                    if (filter.accept(null, asset)) {
                        return new URI(startPath + path + "/" + asset);
                    }
                }
            }
        } catch (final Exception ignore) {
            Logger.e(this, "searchInAsset", "Error searching into android asset '" + path + "' + '" + name + "'");
        }
        return null;
    }

    // TEXT FONT BUILDER
    private Typeface loadFont(final Context context, final URI path) {
        try {
            // Android Specific Load.
            if (path.getScheme().equals(ASSET_PROTOCOL)) {
                final Context ref = (context != null ? context : AndroidController.getContext());
                if (ref == null) { return null; }
                final AssetManager assets = ref.getAssets();
                if (assets == null) { return null; }
                return Typeface.createFromAsset(assets, path.getPath().substring(1));
            } else {
                return Typeface.createFromFile(path.getPath());
            }
        } catch (Exception e) {
            Logger.e(this, "loadForAndroid", "Error loading font from " + path, e);
        }
        return null;
    }

    // Used on Font seacher as Filter with possible fontnames to search.
    private static class FilenameFilterFont implements FilenameFilter {

        private final String name;
        FilenameFilterFont(final String name) {
            this.name = name;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Matches the exact name or the name with ".ttf" or ".otf" added, with case mattering.
            // "Roboto" accepts "Roboto.ttf" but not "roboto.ttf". The dir argument is never read,
            // so searchInAsset can pass null.
            if (this.name != null && this.name.length() > 0 && (name.equals(this.name) || name.equals(this.name + ".ttf") || name.equals(this.name + ".otf"))) {
                return true;
            } else {
                // An empty pattern accepts any file ending in .ttf or .otf. A non-empty pattern
                // that did not match returns false here.
                return (this.name == null || this.name.length() == 0) && (name.endsWith(".ttf") || name.endsWith(".otf"));
            }
        }
    }
}
