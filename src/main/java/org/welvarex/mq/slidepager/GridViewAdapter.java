/*
 * Supplies the icon cells of one grid page from a slice of the full item list. The constructor
 * copies its page's items using the static cols and rows of GridSlideModule. getView inflates a
 * cell, sizes it from the grid height and row count, and sends icon taps to the IControlGrid it
 * was given, with the item's list index as the view id.
 */
package org.welvarex.mq.slidepager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页GridView适配器
 */
public class GridViewAdapter extends BaseAdapter {
	/**
	 * This page's own copy of its items, separate from the caller's list.
	 */
	private List<DataBean> dataList = new ArrayList<DataBean>();

	/**
	 * Pixel height of the whole grid, split evenly among the rows.
	 */
	private int mHeight;
	
	private IControlGrid mControl;

	public GridViewAdapter(List<DataBean> dataList, int currentPage, int height, IControlGrid control) {

		this.mHeight = height;
		this.mControl = control;

		// First item of the page: on a 3x3 grid page 1 starts at 9 and takes indexes 9 to 17,
		// stopping early at the end of the list.
		int curIndex = GridSlideModule.cols * currentPage
				* GridSlideModule.rows;

		for (int i = curIndex; i < dataList.size()
				&& i < curIndex + GridSlideModule.cols * GridSlideModule.rows; i++) {
			this.dataList.add(dataList.get(i));
		}
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position within this page, not the index in the full list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					SlideR.layout.gridslide_module_item_gridview, parent, false);
			mHolder.iv_img = convertView
					.findViewById(SlideR.id.iv_img);
			mHolder.tv_text = convertView.findViewById(SlideR.id.tv_text);
	        mHolder.iv_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mControl.clickGridImage(v);
				}
			});

			convertView.setTag(mHolder);
			// Sizing happens only when a cell is inflated; recycled cells keep their layout
			// params.
			AbsListView.LayoutParams parentparams = (AbsListView.LayoutParams) convertView.getLayoutParams();
			// A 600 px grid with 3 rows gives 200 px cells and a 133 px square icon.
			int height = mHeight / GridSlideModule.rows;
			if (parentparams == null) {
				parentparams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,height);
				convertView.setLayoutParams(parentparams);
			}else{
				parentparams.height = height;
				parentparams.width = AbsListView.LayoutParams.FILL_PARENT;
			}
			
			mHolder.iv_img.setLayoutParams(new LinearLayout.LayoutParams(height*2/3,height*2/3));
			
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		DataBean dataBean = dataList.get(position);
		if (dataBean != null) {
			// The id carries the item's index in the full list so the click handler can find it;
			// recycled cells keep the same click listener.
			mHolder.iv_img.setId(dataBean.index);
			mHolder.iv_img.setImageBitmap(dataBean.bitMap);
			mHolder.tv_text.setText(dataBean.name);
		}
		return convertView;
	}

	private class ViewHolder {
		private TextView tv_text;
		private ImageView iv_img;
	}
}
