// Stand-in for the host engine's core utilities.
package com.uzmap.pkg.uzcore;

import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UZCoreUtil {

    /** The version this stand-in reports for the engine. */
    private static final String VERSION = "1.0.0";

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /** Writes text as UTF-8, making the parent folders; returns false when it cannot. */
    public static boolean writeString(String path, String text, boolean append) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String getUzVersion() {
        return VERSION;
    }
}
