/*
 * Lists TerminalInfo entries as check boxes labelled with the terminal name. It records which rows
 * are checked in isSelectedmap, a map passed in by the caller and keyed by row position. The
 * constructor marks every index unchecked. getView then forces rows with safestatus 1 to checked,
 * shows the stored value for other rows, and attaches a listener that writes each user toggle back
 * to the map.
 */
package com.garmelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garmelor.common.TerminalInfo;
import com.zenrario.garmelor.R;

import java.util.HashMap;
import java.util.List;

//场景模式终端列表ListView的Adapter
public class ListViewSceneModeTerminalListAdapter extends BaseAdapter{
	
	private LayoutInflater listContainer;           
	private int itemViewResource;                      
	
	//存放一个用户所有终端信息的列表
	private List<TerminalInfo> listItems;
	
	private HashMap<Integer,Boolean> isSelectedmap;
	
	
	/**
	 * The map is the caller's object, so every value written here is visible through the caller's
	 * own reference.
	 */
	public ListViewSceneModeTerminalListAdapter(Context context,List<TerminalInfo> data, int resource,HashMap<Integer,Boolean> isSelectedmap){
		this.listContainer = LayoutInflater.from(context);          
		this.itemViewResource = resource;                               
		this.listItems=data;
		this.isSelectedmap=isSelectedmap;
		init();
	}
	
	public void init()
	{
		for(int i=0;i<listItems.size();i++)
		{
			// For example, 4 terminals give keys 0 to 3, all false; getView reads these keys for
			// rows whose safestatus is not 1.
			isSelectedmap.put(i, false);
		}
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
	
	/**
	 * position is final because the listener created below captures it to know which key to write.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {              
	    ListItemView  listItemView = null;              
	    if (convertView == null) {                  
	        convertView = listContainer.inflate(this.itemViewResource, null);                                             
	        listItemView = new ListItemView();                 
	        //获取list_item布局文件的视图          
	        listItemView.terminal_ck=(CheckBox)convertView.findViewById(R.id.terminal_ck);
	        // 设置控件集到convertView               
	        convertView.setTag(listItemView);           
	    }else { 
	        listItemView = (ListItemView)convertView.getTag();   
	    }         
	    //为控件赋值         
	    listItemView.terminal_ck.setText(listItems.get(position).getterminalName());
	    // A recycled checkbox still holds the listener of the row it showed before: drop it before
	    // the state is set, or that row's key would change too.
	    listItemView.terminal_ck.setOnCheckedChangeListener(null);
	    // A safestatus of 1 pre-checks the box and records that row as selected in the map; any other
	    // row shows what the map holds for it.
	    if(listItems.get(position).getsafestatus()==1)
	    {
	    	 listItemView.terminal_ck.setChecked(true);
	    	 isSelectedmap.put(position, true);
	    }
	    else
	    {
	    	 // Unboxing the stored Boolean needs a key for this position, which init supplies for
	    	 // each index present at construction.
	    	 listItemView.terminal_ck.setChecked(isSelectedmap.get(position));
	    }
	   
	    // Attached only after setChecked, so setting the state for this bind does not fire it;
	    // only later toggles reach the map.
	    listItemView.terminal_ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					
					isSelectedmap.put(position, true);
				}
				else
				{
					isSelectedmap.put(position, false);
				}
			}
		});
	   
	    
	    return convertView;
	}         
	
	public final class ListItemView{
		public CheckBox terminal_ck;
	}
	
}
