// Stand-in for the host engine's entrance activity; the engine (here the example or a test)
// sets its content, a UZWebView.
package com.uzmap.pkg;

import android.app.Activity;

public class EntranceActivity extends Activity {
}
