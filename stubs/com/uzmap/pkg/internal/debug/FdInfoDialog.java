// Stand-in for the host engine's sync progress dialog: the file name and a progress bar.
package com.uzmap.pkg.internal.debug;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FdInfoDialog extends Dialog {

    private TextView fileName;

    private ProgressBar progressBar;

    public FdInfoDialog(Context context) {
        super(context);
    }

    public void init() {
        fileName = new TextView(getContext());
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(fileName);
        content.addView(progressBar);
        setContentView(content);
    }

    public void update(String name, int msgFlag, int progress) {
        fileName.setText(name);
        progressBar.setProgress(progress);
    }
}
