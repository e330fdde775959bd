/*
 * Holds one grid item: its id, name, icon bitmap and position in the full list.
 */
package org.welvarex.mq.slidepager;

import android.graphics.Bitmap;

import java.io.Serializable;

public class DataBean implements Serializable{
	private static final long serialVersionUID = 1L;

	public String id;

	public Bitmap bitMap;

	public String name;

	public int index;

}
