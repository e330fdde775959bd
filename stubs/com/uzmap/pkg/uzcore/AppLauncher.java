// Stand-in for the host engine's app launcher: starts the entrance activity carrying a script;
// an activity started so is previewing.
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.EntranceActivity;

public class AppLauncher {

    public static final String EXTRA_SCRIPT = "script";

    public static final String EXTRA_BUNDLE_JS = "bundleJs";

    private final Activity activity;

    private AppLauncher(Activity activity) {
        this.activity = activity;
    }

    public static AppLauncher get(Activity activity) {
        return new AppLauncher(activity);
    }

    public void launch(String script, boolean bundleJs) {
        Intent intent = new Intent(activity, EntranceActivity.class);
        intent.putExtra(EXTRA_SCRIPT, script);
        intent.putExtra(EXTRA_BUNDLE_JS, bundleJs);
        activity.startActivity(intent);
    }

    public boolean isPreviewing() {
        return activity.getIntent().hasExtra(EXTRA_SCRIPT);
    }

    public void restart(String reason) {
        activity.recreate();
    }
}
