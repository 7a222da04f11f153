/*
 * Binds a list of UserAllGatewaiesInfo entries to ListView rows showing each gateway's name and
 * online state. A row is inflated once, its two TextViews are cached in a ListItemView tag, and
 * later binds reuse them. The status text and color come from the entry's onlineFlag.
 */
package com.garmelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmelor.common.UserAllGatewaiesInfo;
import com.zenrario.garmelor.R;

import java.util.List;

//安防主界面网关列表ListView的Adapter
public class ListViewSecurityGatewaysListAdapter extends BaseAdapter{
	
	private LayoutInflater listContainer;           
	private int itemViewResource;                      
	/**
	 * Used only to look up the label colors in getView.
	 */
	private Context context;
	
	//存放一个用户所有网关信息的列表
	private List<UserAllGatewaiesInfo> listItems;
	
	public ListViewSecurityGatewaysListAdapter(Context context, List<UserAllGatewaiesInfo> data, int resource){
		this.context=context;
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
	
	/**
	 * Position doubles as id, so ids do not stay stable across changes to the list.
	 */
	public long getItemId(int position) {             
		return position;                 
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {              
	    ListItemView  listItemView = null;              
	    if (convertView == null) {                  
	        convertView = listContainer.inflate(this.itemViewResource, null);                                             
	        listItemView = new ListItemView();                 
	        //获取list_item布局文件的视图          
	        listItemView.gwname_tx = (TextView) convertView.findViewById(R.id.gwname_tx);  
	        listItemView.gwstate_tx=(TextView) convertView.findViewById(R.id.gwstate_tx);  
	        // 设置控件集到convertView               
	        convertView.setTag(listItemView);           
	    }else { 
	        listItemView = (ListItemView)convertView.getTag();   
	    }         
	    //为控件赋值         
	    listItemView.gwname_tx.setText(listItems.get(position).getgatewayName());
	    // A flag of 1 gives the online label in appyellow; any other value gives the offline label
	    // in apptextfont. Text and color are set in both cases, so a reused row drops the previous
	    // gateway's look.
	    if(listItems.get(position).getonlineFlag()==1)
	    {
	    	listItemView.gwstate_tx.setText("状态在线");
	    	listItemView.gwstate_tx.setTextColor(context.getResources().getColor(R.color.appyellow));
	    }
	    else
	    {
	    	listItemView.gwstate_tx.setText("状态离线");	
	    	listItemView.gwstate_tx.setTextColor(context.getResources().getColor(R.color.apptextfont));
	    }
	    
	    return convertView;
	}         
	
	/**
	 * Holder for the two TextViews, found once per inflated row.
	 */
	public final class ListItemView{
		public TextView gwname_tx;
		public TextView gwstate_tx;
	}
	
}
