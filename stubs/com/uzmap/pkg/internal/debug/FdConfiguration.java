// Stand-in for the host engine's debug settings: the IDE's address, kept in preferences.
package com.uzmap.pkg.internal.debug;

import android.content.Context;
import android.content.SharedPreferences;

public class FdConfiguration {

    private final SharedPreferences preferences;

    private FdConfiguration(Context context) {
        preferences = context.getSharedPreferences("fd_configuration", Context.MODE_PRIVATE);
    }

    public static FdConfiguration getInstance(Context context) {
        return new FdConfiguration(context);
    }

    /** The IDE's address, host:port; empty when none was saved. */
    public String getSsid() {
        return preferences.getString("ssid", "");
    }

    public void setSsid(String ssid) {
        preferences.edit().putString("ssid", ssid).apply();
    }
}
