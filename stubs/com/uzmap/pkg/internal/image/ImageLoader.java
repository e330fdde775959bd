// Stand-in for the host engine's image loader: a drawable from an image file.
package com.uzmap.pkg.internal.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.uzmap.pkg.uzkit.UZUtility;

public class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** Null when the file is missing or is no image. */
    public Drawable loadDrawable(String path, Context context) {
        Bitmap bitmap = UZUtility.getLocalImage(path);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }
}
