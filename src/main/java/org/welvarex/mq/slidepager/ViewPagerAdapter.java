/*
 * Hands a ViewPager a growing list of prebuilt GridView pages: add appends pages and notifies the
 * pager, instantiateItem attaches the stored page itself, and destroyItem detaches it, so pages
 * are reused rather than rebuilt.
 */
package org.welvarex.mq.slidepager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over the grid pages.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<GridView> pages = new ArrayList<GridView>();

	public void add(List<GridView> gridViews) {
		pages.addAll(gridViews);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so identity is the whole match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView page = pages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
