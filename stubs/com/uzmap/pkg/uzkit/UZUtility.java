// Stand-in for the host engine's utilities: image files and dp units.
package com.uzmap.pkg.uzkit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class UZUtility {

    /** Decodes the image file, or null when there is none. */
    public static Bitmap getLocalImage(String path) {
        return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }

    public static int dipToPix(int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
