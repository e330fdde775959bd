/*
 * Robolectric tests of GridSlideModule's menu through its jsmethod_ calls, with native graphics so
 * that bitmaps hold real pixels. Each call gets a UZModuleContext whose callback appends "ret err"
 * to calls, so tests compare the callback history as one string. open() builds a ten-item menu,
 * idles the main looper so the pager lays out and attaches its pages, and returns the web view's
 * last child, the menu root. page() selects a pager page and finds the GridView scrolled into
 * view.
 */
package org.welvarex.mq.slidepager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridSlideModuleTest {

	private EntranceActivity activity;
	private UZWebView webView;
	private GridSlideModule module;
	/**
	 * Callback text for any call made while no menu is open.
	 */
	private static final String CLOSED = "{\"status\":false} {\"msg\":\"菜单未打开!\"}";
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.setupActivity(EntranceActivity.class);
		webView = new UZWebView(activity);
		activity.setContentView(webView);
		module = new GridSlideModule(webView);
		icon("red.png", Color.RED);
		icon("blue.png", Color.BLUE);
	}

	private void icon(String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private UZModuleContext call(String json) throws Exception {
		return new UZModuleContext(new JSONObject(json), (ret, err) -> calls.add(ret + " " + err));
	}

	/** Ten items: 0 has a file icon, 1 a missing one, 2 none; 9 has an empty id. */
	private String menu(String extra) throws Exception {
		JSONArray data = new JSONArray();
		for (int i = 0; i < 10; i++) {
			data.put(new JSONObject().put("id", i == 9 ? "" : "id" + i).put("name", "item" + i)
					.put("icon", i == 0 ? "fs://red.png" : i == 1 ? "fs://none.png" : ""));
		}
		// extra is spliced in after the data array, so it must begin with a comma or be empty.
		return "{\"data\":" + data + extra + "}";
	}

	private View open(String extra) throws Exception {
		module.jsmethod_openMenu(call(menu(extra)));
		shadowOf(Looper.getMainLooper()).idle();
		return webView.getChildAt(webView.getChildCount() - 1);
	}

	private GridView page(View menu, int index) {
		GridViewPager pager = menu.findViewById(SlideR.id.view_pager);
		// No smooth scroll, so the pager jumps straight to the page; idling runs the layout and
		// the page-change callback.
		pager.setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i);
			// The shown page is the child whose left edge equals the pager's scrollX; child order
			// follows attach order, not page order, so the loop searches instead of indexing.
			if (grid.getLeft() == pager.getScrollX()) {
				return grid;
			}
		}
		throw new AssertionError("page " + index + " not shown");
	}

	private static Bitmap shownIcon(View cell) {
		// A cell's first child is its ImageView, and its drawable must be a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) ((ViewGroup) cell).getChildAt(0)).getDrawable()).getBitmap();
	}

	@Test
	public void openMenuBuildsPagesAtRectAndCallsBackOpenThenPage0() throws Exception {
		View menu = open(",\"rect\":{\"x\":5,\"y\":7,\"w\":300,\"h\":200},\"background\":\"#00ff00\","
				+ "\"defaultIcon\":\"fs://blue.png\"");

		assertEquals(1, webView.getChildCount());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu.getLayoutParams();
		// rect sets the left and top margins and the layout size, in pixels.
		assertEquals(5, params.leftMargin);
		assertEquals(7, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		assertEquals(Color.GREEN, ((ColorDrawable) menu.getBackground()).getColor());
		// Ten items at nine per page, as the counts below show, give two pages holding 9 and 1.
		assertEquals(2, ((GridViewPager) menu.findViewById(SlideR.id.view_pager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, menu.findViewById(SlideR.id.indicator).getVisibility());
		GridView first = page(menu, 0);
		assertEquals(9, first.getAdapter().getCount());
		ViewGroup cell = (ViewGroup) first.getChildAt(0);
		assertEquals("item0", ((TextView) cell.getChildAt(1)).getText().toString());
		// Item 0 shows its own red file; item 1's missing file and item 2's empty icon both fall
		// back to defaultIcon, which is blue.
		assertEquals(Color.RED, shownIcon(cell).getPixel(1, 1));
		assertEquals(Color.BLUE, shownIcon(first.getChildAt(1)).getPixel(1, 1));
		assertEquals(Color.BLUE, shownIcon(first.getChildAt(2)).getPixel(1, 1));
		// open is reported first, then pageIndex 0, each with a null err.
		assertEquals("[{\"status\":true,\"evenType\":\"open\"} null, "
				+ "{\"status\":true,\"currentPage\":0,\"evenType\":\"pageIndex\"} null]", calls.toString());
		assertEquals(1, page(menu, 1).getAdapter().getCount());

		// Reopening replaces the menu; without defaultIcon a missing icon takes the app icon.
		View second = open(",\"isShowDot\":false,\"cols\":5,\"rows\":2");
		assertEquals(1, webView.getChildCount());
		assertSame(second, webView.getChildAt(0));
		assertEquals(View.GONE, second.findViewById(SlideR.id.indicator).getVisibility());
		GridView grid = page(second, 0);
		// Five columns by two rows hold ten, so all ten items share one page.
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals(5, grid.getNumColumns());
		// Only presence is checked, since the app icon's pixels are not fixed.
		assertNotNull(shownIcon(grid.getChildAt(2)));
	}

	@Test
	public void pageChangeCallsBackAndMovesTheIndicatorDot() throws Exception {
		View menu = open(",\"rect\":{\"w\":300,\"h\":200}");
		View indicator = menu.findViewById(SlideR.id.indicator);
		// Two centred dots put one in each half of the indicator; on page 0 the left one is
		// filled.
		assertTrue(filled(indicator, false) && !filled(indicator, true));
		calls.clear();

		page(menu, 1);

		assertEquals("[{\"status\":true,\"currentPage\":1,\"evenType\":\"pageIndex\"} null]", calls.toString());
		assertTrue(!filled(indicator, false) && filled(indicator, true));
	}

	/** Whether the dot in the left or right half of the indicator is filled at its centre. */
	private static boolean filled(View indicator, boolean right) {
		// Draws the indicator into a bitmap and scans the middle row of one half for painted
		// pixels. A ring is painted only at its edges, so the midpoint between the first and last
		// painted pixel is blank for a ring and painted for a filled dot. A half with no painted
		// pixel gives false.
		int w = indicator.getWidth(), y = indicator.getHeight() / 2, first = -1, last = -1;
		Bitmap bitmap = Bitmap.createBitmap(w, indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(bitmap));
		for (int x = right ? w / 2 : 0; x < (right ? w : w / 2); x++) {
			if (bitmap.getPixel(x, y) != 0) {
				first = first < 0 ? x : first;
				last = x;
			}
		}
		return first >= 0 && bitmap.getPixel((first + last) / 2, y) != 0;
	}

	@Test
	public void clickOnASecondPageIconCallsBackItsNameAndIdUnlessEmpty() throws Exception {
		View menu = open(",\"rect\":{\"w\":300,\"h\":200}");
		// Page 0's fifth cell is item 4; page 1's only cell is item 9.
		page(menu, 0).getChildAt(4).findViewById(4).performClick();
		((ViewGroup) page(menu, 1).getChildAt(0)).getChildAt(0).performClick();

		// Entries 0 and 1 are open and pageIndex 0, and entry 3 is the pageIndex from switching to
		// page 1, so the clicks land at 2 and 4.
		assertEquals("{\"status\":true,\"name\":\"item4\",\"id\":\"id4\",\"evenType\":\"click\"} null",
				calls.get(2));
		// Item 9's empty id is left out of its click result.
		assertEquals("{\"status\":true,\"name\":\"item9\",\"evenType\":\"click\"} null", calls.get(4));
	}

	@Test
	public void hideAndShowToggleTheMenu() throws Exception {
		View menu = open("");
		module.jsmethod_hideMenu(call("{}"));
		// Hiding uses INVISIBLE, not GONE, so the menu keeps its space in the layout.
		assertEquals(View.INVISIBLE, menu.getVisibility());
		module.jsmethod_showMenu(call("{}"));
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The first two entries come from open().
		assertEquals("[{\"status\":true} null, {\"status\":true} null]", calls.subList(2, 4).toString());
	}

	@Test
	public void closeRemovesTheMenuAndLaterCallsFail() throws Exception {
		open("");
		calls.clear();
		module.jsmethod_closeMenu(call("{}"));
		assertEquals(0, webView.getChildCount());

		module.jsmethod_hideMenu(call("{}"));
		module.jsmethod_showMenu(call("{}"));
		module.jsmethod_closeMenu(call("{}"));
		// After the close, hide, show and a second close all fail with the not-open result.
		assertEquals("[{\"status\":true} null, " + CLOSED + ", " + CLOSED + ", " + CLOSED + "]", calls.toString());
	}

	@Test
	public void openWithoutDataFailsAndBuildsNothing() throws Exception {
		// With no data the call fails before any view is added.
		module.jsmethod_openMenu(call("{\"cols\":3}"));
		assertEquals(0, webView.getChildCount());
		assertEquals("[{\"status\":false} {\"msg\":\"data数据不能为空!\"}]", calls.toString());
	}

	@Test
	public void closingThePageRemovesTheMenu() throws Exception {
		open("");
		// Replacing the activity content detaches the web view, and the module is expected to drop
		// its menu then, so later calls find no menu.
		activity.setContentView(new View(activity));
		assertEquals(0, webView.getChildCount());
		calls.clear();
		module.jsmethod_hideMenu(call("{}"));
		assertEquals("[" + CLOSED + "]", calls.toString());
	}
}
