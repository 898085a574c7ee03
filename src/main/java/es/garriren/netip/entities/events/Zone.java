/*
 * Describes a rectangular screen area: position, size, type, a background spec, a shuffle flag and
 * a list of resources. getBackground turns the background string into a colour, a local file,
 * inline image data or a URL, and returns null when none of these fits. The resource helpers guard
 * against a null list, so callers get null or 0 instead of an exception. Shuffling changes the
 * order that getResource and getResources return from then on.
 */
package es.garriren.netip.entities.events;

import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Utilities;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class Zone {

    private String name;
    private int type;
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;
    private String background;

    private boolean shuffle = false;

    private Resource[] resources;

    //Metodos Publicos
    public int getX() { return this.x; }
    public int getY() { return this.y; }
    public int getWidth() { return this.width; }
    public int getHeight() { return this.height; }
    public int getType() { return this.type; }
    public String getName() { return this.name; }
    public boolean isShuffle() { return this.shuffle; }

    public Resource[] getResources() { return this.resources; }
    /**
     * Returns null when there is no list or the index is out of range.
     */
    public Resource getResource(int index) { return this.resources == null || index < 0 || index >= this.resources.length ? null : this.resources[index]; }
    public int getResourcesLength() { return this.resources == null ? 0 : this.resources.length; }

    /**
     * Arrays.asList wraps the array itself, so the shuffle reorders this.resources in place, and
     * toArray copies into that same array. Lists with fewer than two entries stay as they are.
     */
    public void resourcesShuffle() {
        if (this.resources != null && this.resources.length >= 2) {
            List<Resource> listShuffle = Arrays.asList(this.resources);
            Collections.shuffle(listShuffle);
            this.resources = listShuffle.toArray(this.resources);
            Logger.d(this, "resourcesShuffle", "Applied shuffle to list in zone " + this);
        }
    }

    /**
     * Adds up each resource's getTimeout in milliseconds, so timeouts of 10 s and 5 s give 15000.
     * Returns 0 when there is no list.
     */
    public long getResourcesTime() {
        long lTtotal = 0;
        if (this.resources != null)
            for (Resource r : this.resources) {
                lTtotal += r.getTimeout();
            }
        return lTtotal;
    }

    /**
     * "#334455"
     * "#334455ff"
     * "data:image/type;base64,{base64data}"
     * "url:http://example.com/pretty/background.png"
     * "file:path_defined_for_background.png"
     * @return String
     */
    public String getBackground() {
        if (background == null) return null;

        // Accepts 3, 4, 6, 7 or 8 hex digits, with or without '#'. The '#' is added to the field
        // itself, so later calls see the prefixed form. checkColorHex then checks the value, with
        // black as the fallback.
        if (Pattern.compile("^#?[0-9a-fA-F]{3,4}$").matcher(background).matches() || Pattern.compile("^#?[0-9a-fA-F]{6,8}$").matcher(background).matches()) {
            if (!background.startsWith("#")) background = "#" + background;
            Logger.d(this, "getBackground", "Background color found " + this.background);
            return new Utilities().checkColorHex(background, "#000000");
        }
        else if (background.startsWith("file:") && background.length() > 6) {
            // The length test requires at least two characters after "file:". The path is first
            // tried as given. If it does not exist, FileUtils searches under media, then another
            // folder, then the bare name. A file found this way comes back as "file:" plus its
            // absolute path. If none is found, the code drops to the final null.
            if (!new File(background.substring(5)).exists()) {
                // Loop para buscar el fichero con el path en diferentes ubicaciones
                String sPath = background.substring(5);
                FileUtils f_utils = new FileUtils();
                String[] paths = new String[] {"media" + File.separator + sPath, "nsign" + File.separator + sPath, sPath};
                for (String path : paths) {
                    File fBackground = f_utils.getFile(path);
                    if (fBackground != null && fBackground.exists()) {
                        Logger.d(this, "getBackground", "Background file found " + this.background);
                        return "file:" + fBackground.getAbsolutePath();
                    }
                }
            }
            else {
                Logger.d(this, "getBackground", "Background file found " + this.background);
                return background;
            }
        }
        else if (Pattern.compile("^data:image/[a-zA-Z0-9]+;base64,.*").matcher(background).matches()) { // Background is a data:image
            // Only the prefix shape is checked and the base64 payload is passed on undecoded.
            // Because "." does not match line breaks, data containing a newline fails the pattern.
            Logger.d(this, "getBackground", "Background data base64 found " + this.background);
            return background;
        }
        else if (background.startsWith("url:"))
            // De momento solo de permite cargar comprobando el protocolo de manera laxa, url con formato no formal NO son tenidas en cuenta
            try {
                // Only the text after "url:" is parsed. A malformed URL throws, is logged by the
                // catch below, and the method returns null. Protocol names are compared without
                // regard to case.
                URL url = new URL(background.substring(4));
                if (url.getProtocol().equalsIgnoreCase("HTTP") ||
                        url.getProtocol().equalsIgnoreCase("HTTPS") ||
                        url.getProtocol().equalsIgnoreCase("FTP") ||
                        url.getProtocol().equalsIgnoreCase("SFTP")) {

                    Logger.d(this, "getBackground", "Background url found " + this.background);
                    return background;
                }
                else {
                    Logger.w(this, "getBackground", "Background from URL with protocol not allowed (HTTP/S, S/FTP) : " + background);
                }
            } catch (Exception e) { Logger.e(this, "getBackground", "Background from URL can not be parsed : " + background, e); }

        // Reached when no format matched, when no file was found, or when a URL was rejected.
        Logger.d(this, "getBackground", "Background can't be parsed: " + background);

        return null;
    }

    @Override
    public String toString() {
        return  "{" + getClass().getSimpleName() +
                ".[" + name + "(" + type+
                ");" + x + "," + y +
                ";" + width + "x" + height +
                ";" + (resources == null ? "NO RESOURCES" : (resources.length + " resources")) +
                (shuffle ? ";SHUFFLE" : "") +
                "]}";
    }
}
