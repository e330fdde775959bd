/*
 * Runs as a Robolectric test but asserts nothing; it prints what happens instead. It hosts
 * GridSlideModule on a UZWebView set as the activity's content, writes an icon file that the
 * sample menu can point to, then configures the singleton ball and polls for its first toast.
 */
package org.welvarex.mq.slidepager;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.internal.debug.FdConfiguration;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.floatball.FloatBall;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.FileInputStream;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: plays the engine. It opens the menu from the JSON file named by -Dmenu (the
 * sample menu.json beside this class by default), printing each callback, then shows the floating
 * ball, connecting to the IDE at -Dide=host:port if given. Run by name only (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

	@Test
	public void run() throws Exception {
		EntranceActivity activity = Robolectric.setupActivity(EntranceActivity.class);
		UZWebView webView = new UZWebView(activity);
		// The menu is added as a child of this web view, as GridSlideModuleTest checks.
		activity.setContentView(webView);
		// The sample's icon, a plain square; its last item has none and takes the app icon.
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.rgb(30, 136, 229));
		try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "icon.png"))) {
			icon.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String menu = System.getProperty("menu", "");
		try (InputStream in = menu.isEmpty() ? getClass().getResourceAsStream("menu.json") : new FileInputStream(menu)) {
			// The \A delimiter makes next() return the whole stream as one token; an empty file
			// makes next() throw.
			JSONObject params = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			// The callback only prints; openMenu reports its open and page events through it.
			new GridSlideModule(webView).jsmethod_openMenu(new UZModuleContext(params,
					(ret, err) -> System.out.println("openMenu callback: ret=" + ret + " err=" + err)));
		}

		FloatBall ball = FloatBall.getInstance(activity);
		// Saved before setActive, and the manager reads the address from FdConfiguration each time
		// it connects.
		FdConfiguration.getInstance(activity).setSsid(System.getProperty("ide", ""));
		ball.setProjectInfo(true, "example");
		ball.setActive(true);
		ball.addToWindow();
		System.out.println("floating ball shown: " + ball.isShown());
		// Polls up to 100 times at 50 ms, about five seconds, idling the main looper so the
		// connection result can post its toast, and stops at the first toast.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("floating ball toast: " + ShadowToast.getTextOfLatestToast());
	}
}
