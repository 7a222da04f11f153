/*
 * Displays a list of SoundInfo entries as rows with the sound name and a marker image. The marker
 * is drawn only for entries whose selectFlag is true. Views are inflated once per row and cached
 * in a ListItemView tag. The selection lives in the SoundInfo objects themselves, so the list the
 * caller holds decides which rows show the marker.
 */
package com.garmelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmelor.common.SoundInfo;
import com.zenrario.garmelor.R;

import java.util.List;

public class ListViewSoundListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater listContainer;           
    private int itemViewResource;                      
    private List<SoundInfo> listItems;
    
	public ListViewSoundListAdapter(Context context, List<SoundInfo> data, int resource){
		this.context=context;
		this.listContainer = LayoutInflater.from(this.context);          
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
	    if (convertView == null) 
	    {                  
	        convertView = listContainer.inflate(this.itemViewResource, null);                                             
	        listItemView = new ListItemView();
             
	        //获取list_item布局文件的视图          
	        listItemView.soundname = (TextView) convertView.findViewById(R.id.soundname_tx);
	        listItemView.select=(ImageView) convertView.findViewById(R.id.select_img);
	        // 设置控件集到convertView               
	        convertView.setTag(listItemView);           
	    }
	    else 
	    { 
	        listItemView = (ListItemView)convertView.getTag();   
	    }         
	    //为控件赋值         
	    listItemView.soundname.setText(listItems.get(position).getsoundName());
	    // The marker is the image view's background: R.drawable.select when selected. It is set to
	    // null otherwise, so a recycled row loses the marker of the entry it showed before.
	    if(listItems.get(position).getselectFlag())
	    {
	    	listItemView.select.setBackgroundResource(R.drawable.select);
	    }
	    else
	    {
	    	listItemView.select.setBackgroundDrawable(null);
	    }
	    
	    return convertView;
	}
	/**
	 * Static, so holders keep no reference to the adapter instance.
	 */
	static class ListItemView{
		public TextView soundname;
		public ImageView select;
	}
}
