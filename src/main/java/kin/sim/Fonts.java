/*
 * Maps the names Serif, SansSerif and 7Segments to TrueType files under resources/ on the class
 * path, derives the requested style and size, and caches each result, so repeated calls return the
 * same Font.
 */
package kin.sim;

import java.awt.Font;
import java.io.InputStream;
import java.util.HashMap;

import platform.Syslog;

public class Fonts {

    private static HashMap<String, Font> fontCache = new HashMap<>();

    /**
     * This is a replacement for Font() constructor, that loads special fonts.
     */
    public static Font createFont(String name, int style, int size) {
        // Example: Serif with Font.BOLD (1) and size 33 gives the key Serif/1/33.
        String index = name + "/" + style + "/" + size;
        Font font = fontCache.get(index);
        if (font!=null) return font;

        String fileName = null;
        if (name.equals("Serif"))           {fileName = "palatino.ttf";      }
        else if (name.equals("SansSerif"))  {fileName = "tahoma.ttf";        }
        else if (name.equals("7Segments"))  {fileName = "sevensegment.ttf";  }
        else {
            // Any other name logs a message and ends the whole program with exit code 1.
            Syslog.println("createFont only supports 'Serif', 'SansSerif' and '7Segments', but not '" + name + "'");
            System.exit(1);
        }
        try {
            fileName = "resources/" + fileName;
            // A missing resource makes getResource return null; the resulting exception reaches
            // the catch below.
            InputStream is = Fonts.class.getClassLoader().getResource(fileName).openStream();
            try (is) { // createFont does not close the stream
                font = Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(style, size);
            }
        } catch (Exception ex) {
            Syslog.println("Cannot open Font file '" + fileName + "' for " + index + " (" + ex.toString() + "). Using standard font");
            // The fallback is cached as well, so the file is not tried again for this key.
            font = new Font(name, style, size); // fall back to standard font
        }
        fontCache.put(index, font);
        return font;
    }
}
