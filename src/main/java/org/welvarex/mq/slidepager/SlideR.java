/*
 * Mirrors the module's layout and view id constants under nested holders, so the module and its
 * tests reach them as SlideR.layout and SlideR.id.
 */
package org.welvarex.mq.slidepager;

/**
 * Resource ids the module uses, taken from the R class that aapt generates.
 */
public final class SlideR {

	public static final class layout {
		public static final int gridslide_module_activity = R.layout.gridslide_module_activity;
		public static final int gridslide_module_item_gridview = R.layout.gridslide_module_item_gridview;
	}

	public static final class id {
		public static final int view_pager = R.id.view_pager;
		public static final int indicator = R.id.indicator;
		public static final int iv_img = R.id.iv_img;
		public static final int tv_text = R.id.tv_text;
	}
}
