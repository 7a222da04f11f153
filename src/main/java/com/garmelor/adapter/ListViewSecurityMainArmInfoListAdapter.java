/*
 * Shows a list of GatewaylogInfo entries as ListView rows, each with the entry's time and
 * description text. Rows are inflated from the given layout only when no recycled view is offered,
 * and the looked-up views are kept in a ListItemView tag. Each bind copies the two strings from
 * the entry at that position.
 */
package com.garmelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.common.GatewaylogInfo;
import com.zenrario.garmelor.R;

import java.util.List;

//安防主界面布防警告信息列表ListView的Adapter
public class ListViewSecurityMainArmInfoListAdapter extends BaseAdapter{
	
	private LayoutInflater listContainer;           
	private int itemViewResource;                      
	
	//存放一个用户所有网关log信息的列表
	private List<GatewaylogInfo> listItems;
	
	/**
	 * No Context is stored; it is needed here only to obtain the inflater.
	 */
	public ListViewSecurityMainArmInfoListAdapter(Context context, List<GatewaylogInfo> data, int resource){
		this.listContainer = LayoutInflater.from(context);          
		this.itemViewResource = resource;                               
		this.listItems=data;
	}
	public int getCount() {              
		return listItems.size();                               
	}
	
	public Object getItem(int position) {             
		return listItems.get(position);                           
	}
	
	public long getItemId(int position) {              
		return position;                 
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {              
	    ListItemView  listItemView = null;              
	    if (convertView == null) {                  
	        convertView = listContainer.inflate(this.itemViewResource, null);                                             
	        listItemView = new ListItemView();                 
	        //获取list_item布局文件的视图  
	        listItemView.ck_layout=(RelativeLayout) convertView.findViewById(R.id.ck_layout);
	        listItemView.date_tx=(TextView) convertView.findViewById(R.id.date_tx);
	        listItemView.desc_tx=(TextView) convertView.findViewById(R.id.desc_tx);
	        // 设置控件集到convertView               
	        convertView.setTag(listItemView);           
	    }else { 
	        // The tag is cast to ListItemView, so any recycled row handed back must have been
	        // inflated by this adapter.
	        listItemView = (ListItemView)convertView.getTag();   
	    }         
	    //为控件赋值         
	    listItemView.date_tx.setText(listItems.get(position).gettime());

	    // Both texts are overwritten on every bind, so a recycled row never shows the previous
	    // entry's time or description.
	    listItemView.desc_tx.setText(listItems.get(position).getdesc());

	    return convertView;
	}         
	
	public final class ListItemView{
		public RelativeLayout ck_layout;
		public TextView date_tx;
		public TextView desc_tx;
	}
	
}
