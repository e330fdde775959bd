// Stand-in for the host engine's module base class: places a module's views in its web view and
// calls onClean() when the engine closes the page (the web view leaves its window).
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                onClean();
            }
        });
    }

    public Context context() {
        return webView.getContext();
    }

    /** Maps "scheme://rest" to the file "rest" under the app's files folder; plain paths stay. */
    public String makeRealPath(String path) {
        int scheme = path.indexOf("://");
        return scheme < 0 ? path : new File(context().getFilesDir(), path.substring(scheme + 3)).getPath();
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn,
            boolean fixed) {
        // This stub ignores fixedOn and fixed and always adds the view to its web view, unlike the
        // engine, which uses them to choose the named frame and whether the view scrolls.
        webView.addView(view, params);
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn,
            boolean fixed, boolean scrollWithPage) {
        insertViewToCurWindow(view, params, fixedOn, fixed);
    }

    public void removeViewFromCurWindow(View view) {
        webView.removeView(view);
    }

    protected void onClean() {
    }
}
