// Stand-in for the host engine's IDE link listener: what ClientConnectionManager reports.
package com.uzmap.pkg.internal.debug;

public interface ConnectListener {

    void onProgress(String fileName, int progress);

    /** 1 means connected; any other code is a failure. */
    void onError(int code);

    void onExecutJs(String script);

    void UpdateProgress(String fileName, int msgFlag, int progress);

    void conuploadSuccessnectfailure(String startInfo);
}
