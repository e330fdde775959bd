// Stand-in for the host engine's device facts.
package com.uzmap.pkg.uzcore;

import android.content.res.Resources;

public class DeviceInfo {

    private static DeviceInfo instance;

    public final int statusBarHeight;

    private DeviceInfo() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }
}
