/*
 * Binds a list of TerminalInfo entries to ListView rows, each showing a terminal name and an
 * online or offline label. getView inflates the row layout only when no recycled view is offered.
 * It keeps the two TextViews in a ListItemView tag, then fills them from the entry at that
 * position. The list is the caller's object and is read directly by getCount, getItem and getView.
 */
package com.garmelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmelor.common.TerminalInfo;
import com.zenrario.garmelor.R;

import java.util.List;

//网关详情终端列表ListView的Adapter
public class ListViewGatewayDetailTerListAdapter extends BaseAdapter{
	
	private LayoutInflater listContainer;           
	private int itemViewResource;                      
	/**
	 * Kept so getView can resolve the color resources for the state label.
	 */
	private Context context;
	
	//存放一个用户所有终端信息的列表
	private List<TerminalInfo> listItems;
	
	public ListViewGatewayDetailTerListAdapter(Context context, List<TerminalInfo> data, int resource){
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
	
	public long getItemId(int position) {             
		// Ids are just row indexes, so a row's id changes whenever entries are inserted or removed
		// before it.
		return position;                 
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {              
	    ListItemView  listItemView = null;              
	    if (convertView == null) {                  
	        convertView = listContainer.inflate(this.itemViewResource, null);                                             
	        listItemView = new ListItemView();                 
	        //获取list_item布局文件的视图          
	        listItemView.terminal_name_tx = (TextView) convertView.findViewById(R.id.terminal_name_tx);  
	        listItemView.terminal_state_tx=(TextView) convertView.findViewById(R.id.terminal_state_tx);  
	        // 设置控件集到convertView               
	        convertView.setTag(listItemView);           
	    }else { 
	        // A recycled row already carries the holder tagged in the branch above, so the
	        // findViewById lookups are not repeated.
	        listItemView = (ListItemView)convertView.getTag();   
	    }         
	    //为控件赋值         
	    listItemView.terminal_name_tx.setText(listItems.get(position).getterminalName());
	    // Only a flag of exactly 1 counts as online; 0 or any other value takes the offline
	    // branch. Both branches set text and color, so a recycled row never keeps the previous
	    // terminal's state.
	    if(listItems.get(position).getonlineFlag()==1)
	    {
	    	listItemView.terminal_state_tx.setText("在线");
	    	listItemView.terminal_state_tx.setTextColor(context.getResources().getColor(R.color.appyellow));
	    }
	    else
	    {
	    	listItemView.terminal_state_tx.setText("离线");	
	    	listItemView.terminal_state_tx.setTextColor(context.getResources().getColor(R.color.apptextfont));
	    }
	    
	    return convertView;
	}         
	
	public final class ListItemView{
		public TextView terminal_name_tx;
		public TextView terminal_state_tx;
	}
	
}
