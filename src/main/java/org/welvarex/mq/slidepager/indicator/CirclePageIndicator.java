/*
 * Reads the dot count from the pager's adapter on every draw and the filled dot from
 * setCurrentItem. Nothing here listens to the pager, so its owner must forward page changes.
 */
package org.welvarex.mq.slidepager.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page of the pager, centred in a row; the current page's dot is filled, the
 * others are rings.
 */
public class CirclePageIndicator extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewPager viewPager;

	private int currentItem;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF888888);
		paint.setStrokeWidth(2);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		invalidate();
	}

	public void setCurrentItem(int item) {
		currentItem = item;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = viewPager == null || viewPager.getAdapter() == null ? 0
				: viewPager.getAdapter().getCount();
		float radius = getHeight() / 2f - 1;
		float step = radius * 4;
		// Dots sit four radii apart and the row is centred. For example, height 22, width 300 and
		// two pages give radius 10, step 40 and centres at 130 and 170. With no pager or adapter
		// the count is 0 and nothing is drawn.
		float x = (getWidth() - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++, x += step) {
			paint.setStyle(i == currentItem ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x, getHeight() / 2f, radius, paint);
		}
	}
}
