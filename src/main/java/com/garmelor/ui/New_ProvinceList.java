/*
 * Shows the province list and hands the chosen province on to a city list screen. The list comes
 * from AppContext.listprovince when it is cached; otherwise a getdata thread SAX-parses the
 * ProvinceAndCity.xml asset into listprovince and posts message 1 or 2 to mhandler, where message
 * 1 binds the adapter and caches the list in AppContext. Tapping a row stores its name and id in
 * SelectedProCityArea, and a result of 1 from the city list is passed back to this screen's
 * caller. Alarm broadcasts that arrive while this screen is current become message 8888, which
 * shows the alarm icon and plays a sound.
 */
package com.garmelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garmelor.adapter.ListViewProvinceListAdapter;
import com.garmelor.app.AppContext;
import com.garmelor.common.ProvinceHandler;
import com.garmelor.common.ProvinceInfo;
import com.garmelor.common.SelectedProCityArea;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class New_ProvinceList extends BaseClassOfActivities{
	private ProgressBar province_progressBar;
	private RelativeLayout provincelist_reback_layout;
	private ListView sortListView;
	private ImageView alarmimg;
    private Intent intent;
	private ListViewProvinceListAdapter adapter;
	private Handler mhandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_province_list);
		// Marks this screen as current so that receiverHandler acts on broadcasts; onResume sets
		// it again because other screens, such as New_ResetPassword, overwrite the same field.
		AppContext.whichActivity=CurrentActivity.Provincelist;

		intent=getIntent();
		
		// Bound to the main looper so the parsing thread and receiverHandler can post through
		// AppContext.setmessage while every view change still runs on the UI thread.
		mhandler=new Handler(Looper.getMainLooper()){
			public void handleMessage(Message msg){
				switch(msg.what){
				case 1:
						// listprovince was filled by ProvinceHandler during the parse; copying it
						// into AppContext lets a later opening of this screen skip the parse.
						adapter = new ListViewProvinceListAdapter(New_ProvinceList.this, listprovince,R.layout.new_provincelist_item);
				        sortListView.setAdapter(adapter);
				        province_progressBar.setVisibility(View.INVISIBLE);
				        AppContext.listprovince=listprovince;
					break;
				case 2:
					// Hiding the bar on failure, with an empty list, is what lets the back key
					// close the screen again.
					province_progressBar.setVisibility(View.INVISIBLE);
					AppToast.dialogcenter(New_ProvinceList.this,"省份数据加载失败，请稍后重试");
					break;
				case 8888:
					AppContext.haswarminfo=1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				}
			}
		};
		
		initViews();
		// A null cache means no parse has succeeded yet; a cached but empty list matches neither
		// branch, so no adapter is set and the progress bar stays visible.
		if(AppContext.listprovince==null){
			new getdata().start();
		}else{
			if(AppContext.listprovince.size()>0){
				adapter = new ListViewProvinceListAdapter(this,AppContext.listprovince,R.layout.new_provincelist_item);
			    sortListView.setAdapter(adapter);
			    province_progressBar.setVisibility(View.INVISIBLE);
			}
		}
		
		provincelist_reback_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fast-click guard keeps a double tap from setting the result and finishing
				// twice.
				if (!FastClickUtils.isFastClick()) {
				  setResult(0,intent);
					New_ProvinceList.this.finish();  
				}
			}
		});
		
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both name and id go into the shared SelectedProCityArea before the id is
				// checked, so a refused id must clear them again with setnull.
				String selectprovince=((ProvinceInfo)adapter.getItem(position)).getName();
				SelectedProCityArea.province=selectprovince;
				String provinceid=((ProvinceInfo)adapter.getItem(position)).getid();
				SelectedProCityArea.provincecode=provinceid;
				
				  // these region codes are not served
				  if((!provinceid.equals("710000"))&&(!provinceid.equals("810000"))&&
						  (!provinceid.equals("820000"))){
					  UIHelper.showCityList(New_ProvinceList.this,provinceid);
				  }else{
					  SelectedProCityArea.setnull();
					  AppToast.dialogcenter(New_ProvinceList.this, "暂不支持该地区服务");
				  }
			}
		});

		alarmimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext.haswarminfo=0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_ProvinceList.this);
			}
		});
		
	}

	public void initViews(){
		
		provincelist_reback_layout=(RelativeLayout)findViewById(R.id.provincelist_reback_layout);
		sortListView = (ListView) findViewById(R.id.province_listview);
		province_progressBar=(ProgressBar) findViewById(R.id.province_progressBar);
		alarmimg=(ImageView)findViewById(R.id.alarmimg);
		// The list must exist before getdata starts because ProvinceHandler adds into it; onCreate
		// calls initViews before it starts the thread.
		listprovince=new ArrayList<ProvinceInfo>();
	}
	
	private List<ProvinceInfo> listprovince;
	public class getdata extends Thread{
		public void run(){
			parserXMl();
		}
	}
	/**
	 * Runs on the getdata thread, so it only reports its outcome to mhandler and touches no views.
	 */
	private void parserXMl(){
		boolean flag;
		InputStream inputStream = null;
		try {
			inputStream=New_ProvinceList.this.getAssets().open("ProvinceAndCity.xml");
			InputSource inputSource=new InputSource(inputStream);
			SAXParserFactory saxParserFactory=SAXParserFactory.newInstance();
			SAXParser parser=saxParserFactory.newSAXParser();
			XMLReader reader=parser.getXMLReader();
			ProvinceHandler handler = new ProvinceHandler(listprovince);
			reader.setContentHandler(handler);
			reader.parse(inputSource);
			// flag becomes true only when the parse finishes without an exception; any failure,
			// including a missing asset, leads to message 2.
			flag=true;
		} catch (Exception e) {
			flag=false;
			e.printStackTrace();
		}finally{
			// The asset stream is closed on both outcomes, before the result is posted.
			if(inputStream!=null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		if(flag){
			AppContext.setmessage(mhandler, 1);
		}else{
			AppContext.setmessage(mhandler, 2);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		switch (keyCode){  
		 case KeyEvent.KEYCODE_BACK: 
			 if(event.getAction()==KeyEvent.ACTION_DOWN){                  
				 // While the bar is visible, during the first load, back is swallowed without
				 // closing; an event other than ACTION_DOWN falls through to default.
				 if(province_progressBar.getVisibility()==View.INVISIBLE){
					 setResult(0,intent);
					 New_ProvinceList.this.finish();
				 }
				 flag=true;
				 break; 
			 }
		 default: 
			 flag= super.onKeyDown(keyCode, event); 
		 }
		 return flag;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode){  
	      case UIHelper.CITYLIST_REQUESTCODE: 
	    	  // Result 1 from the city list is passed on as result 1 from this screen as well; any
	    	  // other result keeps this screen open for a new choice.
	    	  if(resultCode==1){
	    		  setResult(1,intent);
				  New_ProvinceList.this.finish();
	    	  } 
	        break;  
	      case UIHelper.ARMINFOLIST_REQUEST_CODE: 
	    	  // Returning from the alarm list resets the shared isdonearminfo flag.
	    	  AppContext.isdonearminfo=0;
	        break;
	      default:  
	        break;  
	      } 
	    }

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.whichActivity=CurrentActivity.Provincelist;
		// Brings the alarm icon in line with alarms that may have arrived while another screen was
		// in front.
		AppContext.fromsubinterface(alarmimg);
	}
   
	@Override
	protected void onPause() {	
	   super.onPause();  
	   }
	
	@Override
	public void onDestroy() {    
		super.onDestroy();
	    }

	@Override
    public void startsendData() {
	}
	
	@Override
	public void receiverHandler(Intent intent) {
		Bundle bundle;
		// Broadcasts are ignored unless this screen is the current one; all four alarm signals
		// post the same 8888 message.
		if(AppContext.whichActivity==CurrentActivity.Provincelist){
	    bundle=intent.getExtras();
		int keyvalue=bundle.getInt("signal");
		switch(keyvalue){
		case OperationType.POWERLOWARMING:
			AppContext.setmessage(mhandler, 8888);
			break;
		case OperationType.ARMINFOTIP:
			AppContext.setmessage(mhandler, 8888);
			break;
		case OperationType.TERMINALOFFLINEARM:
			AppContext.setmessage(mhandler, 8888);
			break;
		case OperationType.GATEWAYOFFLINEARM:
			AppContext.setmessage(mhandler, 8888);
			break;
		default:
			break;
		}
	}
	}
}
