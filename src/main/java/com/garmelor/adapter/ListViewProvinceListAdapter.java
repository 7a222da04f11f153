/*
 * Feeds a list of ProvinceInfo entries to a ListView, one row per province showing only its name.
 * Each row is inflated from the given layout once and reused through a ListItemView holder stored
 * as the view's tag.
 */
package com.garmelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmelor.common.ProvinceInfo;
import com.zenrario.garmelor.R;

import java.util.List;

/*********************************
 * 属性描述:省份列表ListViewAdapter
 *********************************/
public class ListViewProvinceListAdapter extends BaseAdapter {
	// 定义Context
	private Context context;
	private List<ProvinceInfo> list;
	private LayoutInflater listContainer;
	private int itemViewResource;

	public ListViewProvinceListAdapter(Context context, List<ProvinceInfo> list,
			int itemViewResource) {
		this.context = context;
		this.list = list;
		this.listContainer = LayoutInflater.from(this.context);
		this.itemViewResource = itemViewResource;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * position must lie in 0..size-1 of the list, the range getCount reports. A recycled
	 * convertView must come from this adapter so that its tag is a ListItemView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			// 将item布局文件转化为View
			convertView = listContainer
					.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			// 获取item布局文件的视图
			listItemView.provincename_tx = (TextView) convertView
					.findViewById(R.id.provincename_tx);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		listItemView.provincename_tx.setText(list.get(position)
				.getName());
		return convertView;
	}


	// 控件集合的类
	static final class ListItemView {
		/**
		 * Cached reference to the name TextView, filled once per inflated row.
		 */
		TextView provincename_tx;
	}
}
