/*
 * Callback through which a grid item's image view reports its clicks.
 */
package org.welvarex.mq.slidepager;

import android.view.View;

/**
 * Receives clicks on a grid item's image; the view's id is the item's index.
 */
public interface IControlGrid {

	void clickGridImage(View view);
}
