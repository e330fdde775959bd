/*
 * A ViewPager that adds no behaviour of its own; its only constructor takes the attribute set that
 * inflating it from a layout supplies.
 */
package org.welvarex.mq.slidepager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The menu layout's pager, one grid page per item.
 */
public class GridViewPager extends ViewPager {

	public GridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
