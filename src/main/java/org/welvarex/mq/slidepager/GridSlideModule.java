/*
 * Exposes JavaScript methods that show a paged grid of icons inside the current window. openMenu
 * reads cols, rows, data and a position rectangle and turns each data entry into a DataBean. It
 * splits the items into pages of cols×rows, each shown by a GridView inside a ViewPager with a dot
 * indicator, and inserts the view. Events go back on the openMenu callback: open, the page index
 * on each page change, and clicks routed from GridViewAdapter through clickGridImage. hideMenu and
 * showMenu toggle visibility, closeMenu and onClean remove the view and clear its lists, and hide,
 * show and close return an error when no menu is open.
 */
package org.welvarex.mq.slidepager;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvarex.mq.slidepager.indicator.CirclePageIndicator;

/**
 * MoDule主类，插件入口
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class GridSlideModule extends UZModule implements IControlGrid{

	/** 列数 **/
	public static int cols;
	/** 行数 **/
	public static int rows;

	/** 模块x坐标(距离父容器左边缘) **/
	private int mX = 0;
	/** 模块y坐标(距离父容器上边缘) **/
	private int mY = 0;
	/** 模块的宽度 **/
	private int mW = RelativeLayout.LayoutParams.WRAP_CONTENT;
	/** 模块的高度 **/
	private int mH = 250;

	// Root of the open menu; null means no menu is open, which the hide, show and close methods
	// check.
	private View menuView;

	// Items of the current menu in data order; each DataBean's index equals its position here,
	// which clickGridImage relies on.
	private List<DataBean> dataList = new ArrayList<DataBean>();

	// One GridView per page, rebuilt on each openMenu.
	private List<GridView> gridList = new ArrayList<GridView>();

	// Number of pages, from the formula below.
	public int pageSize;

	// Callback of the last openMenu call; click events are sent on it.
	private UZModuleContext openContext;

	public GridSlideModule(UZWebView webView) {
		super(webView);
	}


	// The static cols and rows are shared with every GridViewAdapter, so they are set here before
	// any adapter is built.
	public void jsmethod_openMenu(final UZModuleContext moduleContext) {
		openContext = moduleContext;

		cols = moduleContext.optInt("cols",3);

		rows = moduleContext.optInt("rows", 3);

		final JSONArray data = moduleContext.optJSONArray("data");

		// Without a data array nothing is shown, and an error with status false is returned.
		if (null != data) {
			JSONObject rect = moduleContext.optJSONObject("rect");
			// The rect fields go straight into the layout params below, and h also sets the grid
			// height; missing fields fall back to 0, 0, wrap content and 250.
			if (null != rect) {
				mX = rect.optInt("x", 0);
				mY = rect.optInt("y", 0);
				mW = rect.optInt("w",
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				mH = rect.optInt("h", 250);
			}

			String fixedOn = moduleContext.optString("fixedOn");
			boolean fixed = moduleContext.optBoolean("fixed", true);
			boolean isShowDot = moduleContext.optBoolean("isShowDot", true);

			String background = moduleContext.optString("background");

			String defaultIcon = moduleContext.optString("defaultIcon");

			// Fallback for items that have no icon or whose icon fails to load; it may itself be
			// null.
			final Bitmap defaultBitMap = this.getDefaultIcon(defaultIcon);

			if (menuView != null) {
				//容错处理。防止多次打开
				removeViewFromCurWindow(menuView);
				menuView = null;
			}
			menuView = LayoutInflater.from(context()).inflate(
					SlideR.layout.gridslide_module_activity, null);

			menuView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					//点住 不能弹起 灰色地带 防止穿透
					return true;
				}
			});

			GridViewPager view_pager = menuView.findViewById(SlideR.id.view_pager);
			ViewPagerAdapter mAdapter = new ViewPagerAdapter();
			view_pager.setAdapter(mAdapter);
			final CirclePageIndicator indicator = menuView
					.findViewById(SlideR.id.indicator);

			if(isShowDot){
				indicator.setVisibility(View.VISIBLE);
			}else{
				indicator.setVisibility(View.GONE);
			}

			indicator.setViewPager(view_pager);

			// Clearing both lists drops the items of an earlier openMenu, so indexes restart at 0.
			if(dataList.size() > 0){
				dataList.clear();
			}
			if(gridList.size() > 0){
				gridList.clear();
			}

			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.optJSONObject(i);
				String id = obj.optString("id");
				String name = obj.optString("name");
				String icon = obj.optString("icon");

				// A non-empty icon path is resolved with makeRealPath; an exception keeps the
				// default, and a null result is replaced by it below.
				Bitmap bitMap = defaultBitMap;
				if (!TextUtils.isEmpty(icon)) {
					String makeRealPath = makeRealPath(icon);
					try {
						bitMap = UZUtility.getLocalImage(makeRealPath);
					} catch (Exception e) {

					}
				}
				if (null == bitMap) {
					bitMap = defaultBitMap;
				}
				DataBean bean = new DataBean();
				// The index is later set as the icon view's id and read back by clickGridImage to
				// find this bean.
				bean.index = i;
				bean.id = id;
				bean.name = name;
				bean.bitMap = bitMap;
				dataList.add(bean);
			}

			//计算页数
			// Ceiling of items / (cols*rows): 10 items on a 3x3 grid give 2 pages, 9 give 1, and
			// an empty array gives 0.
			pageSize = dataList.size()%(cols*rows)==0?dataList.size()/(cols*rows):dataList.size()/(cols*rows)+1;

			GridView gridView = null;
			// Each page gets its own adapter, which copies the slice of dataList for page i.
			for (int i = 0; i < pageSize; i++) {
				gridView = new GridView(context());
				// The grid height is mH minus 10, converted from dp to pixels; the adapter divides
				// it by rows to size each cell.
				GridViewAdapter adapter = new GridViewAdapter(dataList, i, UZUtility.dipToPix(mH-10), this);
				gridView.setNumColumns(cols);
				gridView.setAdapter(adapter);
		        // A transparent selector hides the pressed-item highlight.
		        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				gridList.add(gridView);
			}
			// All pages are handed to the pager's adapter at once.
			mAdapter.add(gridList);
			
			view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int state) {				
				}
	    	
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int currentPage) {
					// Keeps the dots in step with swipes and reports the new page as a pageIndex
					// event on the openMenu callback.
					indicator.setCurrentItem(currentPage);

					JSONObject ret = new JSONObject();

					try {
							ret.put("status",true);
							ret.put("currentPage",currentPage);
							ret.put("evenType", "pageIndex");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Event replies on this callback pass false, while the single replies of
						// hide, show and close pass true.
						moduleContext.success(ret, false);
				}
	    	
	    });

			// Only values starting with "#" are parsed; a parse failure leaves the layout's own
			// background.
			if (!TextUtils.isEmpty(background)
					&& background.startsWith("#")) {
				try {
					menuView.setBackgroundColor(UZCoreUtil
							.parseColor(background));
				} catch (Exception ex) {

				}
			}
			// Width and height come from rect without conversion; x and y become the margins.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					mW, mH);
			layoutParams.leftMargin = mX;
			layoutParams.topMargin = mY;

			// The two insert calls differ only in the extra true passed when fixed is false.
			if (fixed) {
				insertViewToCurWindow(menuView, layoutParams, fixedOn,
						fixed);
			} else {
				insertViewToCurWindow(menuView, layoutParams, fixedOn,
						fixed, true);
			}

			// Sends open and then pageIndex 0, because the page listener reports only later page
			// changes.
			JSONObject ret = new JSONObject();
			
			try {
				ret.put("status",true);
				ret.put("evenType", "open");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			moduleContext.success(ret, false);
			
			JSONObject ret2 = new JSONObject();
			
			try {
				ret2.put("status",true);
				ret2.put("currentPage",0);
				ret2.put("evenType", "pageIndex");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			moduleContext.success(ret2, false);
		} else {
			JSONObject ret = new JSONObject();

			JSONObject err = new JSONObject();
			
			try {
				ret.put("status", false);
				err.put("msg", "data数据不能为空!");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			moduleContext.error(ret, err, true);
		}
			
	}

	// Called by GridViewAdapter when an icon is tapped; the view id is the bean's index in
	// dataList. The id key is sent only for a non-empty id, and any exception, such as an
	// out-of-range id, is only printed.
	@Override
	public void clickGridImage(View view) {
		try {
			JSONObject ret = new JSONObject();
			
			DataBean dataBean = dataList.get(view.getId());

			ret.put("status",true);

			ret.put("name", dataBean.name);
			
			if(!TextUtils.isEmpty(dataBean.id)){
				ret.put("id", dataBean.id);
			}
			
			ret.put("evenType", "click");

			openContext.success(ret, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// INVISIBLE keeps the view in the window, so showMenu can restore it without rebuilding.
	public void jsmethod_hideMenu(UZModuleContext moduleContext) {
		if (null == menuView) {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			try {
				ret.put("status", false);
				err.put("msg", "菜单未打开!");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(ret, err, true);
		} else {
			menuView.setVisibility(View.INVISIBLE);
			JSONObject ret = new JSONObject();
			try {
				ret.put("status", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, true);
		}
	}

	public void jsmethod_showMenu(UZModuleContext moduleContext) {
		if (null == menuView) {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			try {
				ret.put("status", false);
				err.put("msg", "菜单未打开!");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(ret, err, true);
		} else {
			menuView.setVisibility(View.VISIBLE);
			JSONObject ret = new JSONObject();
			try {
				ret.put("status", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, true);
		}
	}

	// Removes the view and clears both lists, so the menu can only come back through openMenu.
	public void jsmethod_closeMenu(UZModuleContext moduleContext) {
		if (null == menuView) {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			try {
				ret.put("status", false);
				err.put("msg", "菜单未打开!");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(ret, err, true);
		} else {
			removeViewFromCurWindow(menuView);
			menuView = null;
			dataList.clear();
			gridList.clear();
			JSONObject ret = new JSONObject();
			try {
				ret.put("status", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, true);
		}
	}

	@Override
	protected void onClean() {
		super.onClean();
		if (null != menuView) {
			//释放资源
			removeViewFromCurWindow(menuView);
			menuView = null;
		}
		dataList.clear();
		gridList.clear();
	}

	// Draws the drawable at its intrinsic size; a width or height of 0 or less makes
	// Bitmap.createBitmap throw. Opaque drawables get RGB_565 and all others ARGB_8888.
	public Bitmap drawableToBitmap(Drawable d) {
		// 取 drawable 的长宽
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		// 取 drawable 的颜色格式
		Bitmap.Config config = d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		// 建立对应 bitmap
		Bitmap bitmap = Bitmap.createBitmap(w, h, config);
		// 建立对应 bitmap 的画布
		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before drawing, or the drawable draws into empty bounds.
		d.setBounds(0, 0, w, h);
		// 把 drawable 内容画到画布中
		d.draw(canvas);
		return bitmap;
	}

	// Tries the given path first and then the application icon; errors at either step are
	// swallowed, so the result can be null.
	public Bitmap getDefaultIcon(String defaultIcon) {
		Bitmap bitMap = null;
		if (!TextUtils.isEmpty(defaultIcon)) {
			String makeRealPath = makeRealPath(defaultIcon);
			try {
				bitMap = UZUtility.getLocalImage(makeRealPath);
			} catch (Exception e) {

			}
		}
		if (null == bitMap) {
			try {
				ApplicationInfo appInfo = context().getPackageManager()
						.getApplicationInfo(context().getPackageName(),
								0);
				bitMap = drawableToBitmap(appInfo.loadIcon(context()
						.getPackageManager()));
			} catch (Exception e) {

			}
		}
		return bitMap;
	}

}
