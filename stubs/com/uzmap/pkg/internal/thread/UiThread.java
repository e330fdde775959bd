// Stand-in for the host engine's UI thread helper.
package com.uzmap.pkg.internal.thread;

import android.os.Handler;
import android.os.Looper;

public class UiThread {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable task) {
        MAIN.post(task);
    }
}
