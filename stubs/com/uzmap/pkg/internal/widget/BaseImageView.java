// Stand-in for the host engine's image view base: a plain ImageView.
package com.uzmap.pkg.internal.widget;

import android.content.Context;
import android.widget.ImageView;

public class BaseImageView extends ImageView {

    public BaseImageView(Context context) {
        super(context);
    }
}
