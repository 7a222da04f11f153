/*
 * Binds a list of AreaInfo to a ListView, showing each entry's area name in the sectionname_tx
 * TextView of the item layout passed in. Rows are recycled through a view holder: a newly inflated
 * row keeps its looked-up TextView as its tag, and a recycled row reads that tag back, so
 * findViewById runs only once per row.
 */
package com.garmelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmelor.common.AreaInfo;
import com.zenrario.garmelor.R;

import java.util.List;

/*********************************
 * 属性描述:区县列表ListViewAdapter
 *********************************/
public class ListViewAreaListAdapter extends BaseAdapter {
	// 定义Context
	private Context context;
	/**
	 * Held by reference, not copied, so changes to the caller's list appear after
	 * notifyDataSetChanged.
	 */
	private List<AreaInfo> list;
	private LayoutInflater listContainer;
	private int itemViewResource;

	public ListViewAreaListAdapter(Context context, List<AreaInfo> list,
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
		// The row position is used as the id, so an id does not follow its item if the list is
		// reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			// 将item布局文件转化为View
			convertView = listContainer
					.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();
			// 获取item布局文件的视图
			listItemView.sectionname_tx = (TextView) convertView
					.findViewById(R.id.sectionname_tx);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		listItemView.sectionname_tx.setText(list.get(position)
				.getAreaName());
		return convertView;
	}


	// 控件集合的类
	static final class ListItemView {
		TextView sectionname_tx;
	}
}
