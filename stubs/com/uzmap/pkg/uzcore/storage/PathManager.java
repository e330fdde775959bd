// Stand-in for the host engine's storage paths: each project has a folder under the app's files.
package com.uzmap.pkg.uzcore.storage;

import android.app.ActivityThread;

public class PathManager {

    private static final PathManager INSTANCE = new PathManager();

    public static PathManager getInstance() {
        return INSTANCE;
    }

    /** The project's folder, ending in a slash. */
    public String getProjectPath(String projectId) {
        return ActivityThread.currentApplication().getFilesDir() + "/projects/" + projectId + "/";
    }
}
