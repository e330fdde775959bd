// Stand-in for the host engine's toast helper: a plain Android toast.
package com.uzmap.pkg.uzcore.external;

import android.app.ActivityThread;
import android.widget.Toast;

public class ToastUtil {

    public static void show(String text) {
        Toast.makeText(ActivityThread.currentApplication(), text, Toast.LENGTH_SHORT).show();
    }
}
