/*
 * Shows the user's gateways in a list and lets the user open, delete, unbind or Wi-Fi-configure
 * one. Requests go out through mBinder, and each carries a one-shot Timer that posts a timeout
 * code if no reply comes. Replies arrive in receiverHandler, which stores the packet in innerdata
 * and starts a parsing thread. That thread fills templist or failure and posts a result code to
 * mhandler. The handler cancels the timers, copies templist into list and refreshes the adapter or
 * dialogs. Whether logintype is 1 decides which request, dialog texts and handler branches are
 * used.
 */
package com.garmelor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
import com.garmelor.common.UserAllGatewaiesInfo;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppPackData;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.tools.StringHelper;
import com.garmelor.tools.ToSendData;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the gateways on the account, or in logintype 1 mode the one gateway logged in with.
 * Parsing threads fill templist and post result codes to mhandler, which copies the data into list
 * on the main thread and updates the UI; both hold templist's lock while they touch it.
 */
public class New_DeviceMgr_Gateway_List extends BaseClassOfActivities {
	/**
	 * Rows come from the adapter built in paddingdata; item and long clicks index into list by
	 * position, so list must match what the adapter shows.
	 */
	private ListView gateway_list;
	/**
	 * Backing data for the adapter, which holds this same list object. It is cleared and refilled
	 * in place, never replaced, so notifyDataSetChanged is enough to refresh the rows.
	 */
	private List<UserAllGatewaiesInfo> list;
	/**
	 * Staging list written by the parsing threads. It is copied into list on the main thread in
	 * handler cases 1 and 5.
	 */
	private List<UserAllGatewaiesInfo> templist;
	/**
	 * Stays null until the first successful load calls paddingdata.
	 */
	private ListViewDeviceNewGatewayListAdapter adapter;
	private ImageView addgw_img;
	
	/**
	 * Built once and reused for every delete or unbind confirmation; delgateway rewrites its texts
	 * and buttons on each call.
	 */
	private AlertDialog mydelDialog;
	/**
	 * Progress dialogs built once in initWidget: one for loading, one for deleting and one for
	 * unbinding in logintype 1 mode.
	 */
	private Dialog querygwsDialog,deletegwDialog,unbindDialog;
	
	/**
	 * Error text from element 1 of a failed reply. A parsing thread writes it, then posts code 2,
	 * 4 or 6 so the handler can toast it.
	 */
	private String failure;
	/**
	 * Each is non-null only while a timeout is pending. distimer cancels it and sets it back to
	 * null.
	 */
	private Timer querygwsDialogmTimer,deletegwDialogmTimer;

	/**
	 * Serial picked by the last long click. Handler case 3 uses it to find the row to remove.
	 */
	private String delselectgw = null;
	/**
	 * Static, so each onCreate replaces it. Timers and parsing threads post to whichever handler
	 * was created last.
	 */
	private static Handler mhandler;
	
	/**
	 * Shared by addgwtip and gwloginConfigWifi, which differ only in texts and in the value passed
	 * to showConfigfirstpage.
	 */
	private AlertDialog myaddDialog;
	
	private SharedPreferences app_preference;
	private AppConfig appconfig;
	/**
	 * Read once from preferences in initWidget. The value 1 switches to single-gateway mode:
	 * detail query, hidden add button and unbind wording.
	 */
	private int logintype;
	/**
	 * Set only when logintype is 1. It is the argument of the detail query and the fallback name
	 * in handler case 5.
	 */
	private String gwlogingatewaysn;
    private RelativeLayout bottomsecurity_layout,bottomdevice_layout,bottomusercenter_layout,bottomhelpful_layout;	
	
	private ImageView alarmimg;
	private AppNetInfo appnetinfo;
	private AppLoadDataDialog apploaddialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.new_devicemgr_gateway_list);
		AppContext.whichActivity = CurrentActivity.Gatewaylist;
		// Widgets, lists, dialogs and logintype are all set up here, before super.onCreate runs.
		initWidget();
	    super.onCreate(savedInstanceState);
	   		
	    // Runs on the main thread. Every result code from timers and parsing threads ends here,
	    // which keeps list, the adapter and the dialogs on one thread.
	    mhandler = new Handler(getMainLooper()){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				// Full-list reply with code 0. distimer stops the pending 9999 so it cannot toast
				// a timeout after success.
				case 1:		
					distimer();
					if(!list.isEmpty()){
					   list.clear();
					}					
					// Locking matches AnalyzeAllGws, so a later reply cannot clear templist while
					// it is being copied.
					if(!templist.isEmpty()){
						synchronized (templist) {
							for(int i=0 ; i<templist.size() ; i++){
								list.add(templist.get(i));
							}
						}
						paddingdata();	
						querygwsDialog.dismiss();
					}else{
						querygwsDialog.dismiss();
						addgwtip();
					}				   
				  break;
				// Full-list reply with a nonzero code; failure holds the server's text.
				case 2:		
					distimer();
					querygwsDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, failure);
					break;
				// Delete reply with code 0. Outside logintype 1 the deleted row is removed locally
				// rather than reloaded.
				case 3:	
					distimer();
					if(logintype != 1){
						if(AppContext.clickedGwSerial!=null)
						{
							if(AppContext.clickedGwSerial.equals(delselectgw))
							{
								AppContext.clickedGwSerial= null;
							}
						}
						// Saved first, because the loop sets delselectgw to null once the row is
						// found.
						String deletedgw = delselectgw;
						Iterator<UserAllGatewaiesInfo> iterator = list.iterator();
						while (iterator.hasNext()) {
							UserAllGatewaiesInfo tmp = iterator.next();
							if (tmp.getgatewaySerial().equals(delselectgw)) {
								iterator.remove();
								delselectgw = null;
								break;
							}
						}
						adapter.notifyDataSetChanged();	
						AppContext.delckVersionList(deletedgw);
					   // With no gateways left, the alarm flag and icon are cleared.
					   if(list.isEmpty()){
						   AppContext.haswarminfo = 0;
						   AppContext.setalarmgone(alarmimg);
					   }
					   deletegwDialog.dismiss();

					  
					}else{
						AppContext.haswarminfo = 0;
						AppContext.setalarmgone(alarmimg);
						AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, "账号绑定解除成功");
						unbindDialog.dismiss();
					}
				   break;
				// Delete or unbind reply with a nonzero code.
				case 4:	
					distimer();
					deletegwDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, failure);
				   break;
				// Detail reply in logintype 1 mode. Unlike case 1, the copy runs even when
				// templist is empty, and the emptiness check follows it.
				case 5:		
					distimer();
					if(!list.isEmpty()){
						list.clear();
					}	
					synchronized (templist) {
						for(int i=0 ; i<templist.size() ;i++){
							list.add(templist.get(i));
						}
					}
					
					if(list.size()>0){
						if(!StringHelper.isEmpty(list.get(0).getgatewayName())){
							paddingdata();	
							querygwsDialog.dismiss();
						}else{
							list.get(0).setgatewayName(gwlogingatewaysn);
							paddingdata();
							querygwsDialog.dismiss();
							gwloginConfigWifi();
						}	
					}else{
						querygwsDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, "未获取到数据");					   
					}
					break;
				case 6:		
					distimer();
					querygwsDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, failure);
					break;
				case 8888:		
					AppContext.haswarminfo = 1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				// Delete or unbind timeout from deletegwDialogmTimer. The toast shows only if the
				// matching progress dialog is still up, so a late timer stays silent.
				case 9998://超时		
					distimer();
					if(logintype != 1){
						if(deletegwDialog!=null ){
							if(deletegwDialog.isShowing()){
								deletegwDialog.dismiss();
								AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.timeoutfailure);							
							}
						}
					}else{
						if(unbindDialog!=null){
							if(unbindDialog.isShowing()){
								unbindDialog.dismiss();
								AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.timeoutfailure);							
							}
						}
					}
					break;
				// Query timeout from querygwsDialogmTimer. It only acts if the loading dialog is
				// still showing.
				case 9999:		
					distimer();
					if(querygwsDialog!=null ){
						if(querygwsDialog.isShowing()){
							querygwsDialog.dismiss();
							AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.timeoutfailure);							
						}
					}
				default:
				break;
				}			
			}			
	    };
	    
	    // Hidden in logintype 1 mode (see initWidget), so this prompt is reached there only
	    // through handler case 1.
	    addgw_img.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				addgwtip();				
			}
		});
	    
	    gateway_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 // Opening details needs both a network and a binder connection status of 3;
				 // otherwise a toast is shown instead.
				 if (!appnetinfo.isNetworkAvailable(New_DeviceMgr_Gateway_List.this)) {
						AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.neterror);
					} else {
						if (mBinder.getConnectStatus() == 3) {	
							String gatewaySerial = list.get(position).getgatewaySerial();
							UIHelper.showNewDevicemgrGwDetail(New_DeviceMgr_Gateway_List.this, gatewaySerial);
						} else {
							AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.serviceerror);
						}
					}							
			}	    	
	    });
	    
	    // Long press starts the delete (or unbind) confirmation. The serial is stored in
	    // delselectgw for handler case 3.
	    gateway_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				    if(logintype!=1){
						String delserial = list.get(position).getgatewaySerial();	
						delselectgw = delserial;
						delgateway(delserial);
				    }else{
				    	// A serial equal to the name marks a gateway named by the fallback in
				    	// handler case 5, and no action is offered for it.
				    	if(list.get(position).getgatewaySerial().equals(list.get(position).getgatewayName())){
				    		AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, "未配置，无法操作");
				    	}else{
				    		String delserial = list.get(position).getgatewaySerial();	
							delselectgw = delserial;
							delgateway(delserial);
				    	}			    	
				    }					
				   // Returning true consumes the long press, so the item click does not fire as
				   // well.
				   return true;
			}
	    	
	    });
	    
	    bottomsecurity_layout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UIHelper.showSecurityMain(New_DeviceMgr_Gateway_List.this);				
			}
		});
		
		// The device tab is this screen, so its click does nothing.
		bottomdevice_layout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			}
		});
		
		bottomusercenter_layout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UIHelper.showUserCenter(New_DeviceMgr_Gateway_List.this);					
			}
		});
		
		bottomhelpful_layout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UIHelper.showCompanyIntroduce(New_DeviceMgr_Gateway_List.this);					
			}
		});
		
		
		// Opening the alarm list clears the alarm flag and icon first.
		alarmimg.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			  AppContext.haswarminfo = 0;
			  AppContext.setalarmgone(alarmimg);
			  UIHelper.showArmInfoList(New_DeviceMgr_Gateway_List.this);
			}
		});
	}
	
	public void initWidget(){
		gateway_list = (ListView)findViewById(R.id.gateway_list);
		addgw_img = (ImageView)findViewById(R.id.addgw_img);
		
		bottomsecurity_layout = (RelativeLayout)findViewById(R.id.bottomsecurity_layout);
		bottomdevice_layout = (RelativeLayout)findViewById(R.id.bottomdevice_layout);
		bottomusercenter_layout = (RelativeLayout)findViewById(R.id.bottomusercenter_layout);
		bottomhelpful_layout = (RelativeLayout)findViewById(R.id.bottomhelpful_layout);
		alarmimg = (ImageView)findViewById(R.id.alarmimg);
		// Both lists start empty; templist also serves as the lock object shared with the parsing
		// threads.
		list = new ArrayList<UserAllGatewaiesInfo>();
		templist = new ArrayList<UserAllGatewaiesInfo>();
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		// The three progress dialogs are built once here. The query, delete and unbind paths later
		// show and dismiss them.
		querygwsDialog = apploaddialog.showMyDialog(New_DeviceMgr_Gateway_List.this, "正在加载...");
		deletegwDialog = apploaddialog.showMyDialog(New_DeviceMgr_Gateway_List.this, "正在删除...");
		unbindDialog = apploaddialog.showMyDialog(New_DeviceMgr_Gateway_List.this, "正在解除绑定...");
		appconfig = new AppConfig();
        app_preference = appconfig.getSharedPreferences(New_DeviceMgr_Gateway_List.this);
        // In logintype 1 mode the login serial is loaded and the add button is hidden but still
        // takes space.
        logintype = appconfig.getlogintype(app_preference);
        if(logintype == 1){
        	gwlogingatewaysn = appconfig.getgwaccount(app_preference);
            addgw_img.setVisibility(View.INVISIBLE);
        }  
        // Restores the alarm icon if an alarm arrived while another screen was shown.
        if(AppContext.haswarminfo == 1){
        	AppContext.setalarmvisible(alarmimg);
        }      
	}
	
	/**
	 * Asks the server for every gateway on the account. The reply comes back through
	 * receiverHandler as QUERYUSERALLGATEWAYS. The loading dialog is shown first and dismissed at
	 * once if there is no network or binder connection.
	 */
	public void getallgws() {
		querygwsDialog.show();
		if (!appnetinfo.isNetworkAvailable(New_DeviceMgr_Gateway_List.this)) {
			querygwsDialog.dismiss();
			AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.neterror);
		} else if (mBinder.getConnectStatus() == 3) {
			byte[] querygws = null;
			try {
				querygws = ToSendData.msgqueryuserallgws("[]");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Starts a timer only if none is pending, so repeated requests share one timeout that
			// is counted from the first of them.
			if (querygwsDialogmTimer == null) {
				querygwsDialogmTimer = new Timer();
				querygwsDialogmTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						
						AppContext.setmessage(mhandler, 9999);
					}
				}, AppContext.dialogtimeout);
			}

			// The timer is armed before the send, so even an immediate reply finds a timer for
			// distimer to cancel.
			mBinder.senddata(querygws, 0, querygws.length);
		} else {
			querygwsDialog.dismiss();
			AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.serviceerror);
		}
	}
	
	/**
	 * Logintype 1 counterpart of getallgws. It queries one gateway by gwlogingatewaysn, and the
	 * reply arrives as QUERYGATEWAYINFO and is handled in cases 5, 6 and 9999.
	 */
	public void getgatewaydetail() {
		querygwsDialog.show();
		if (!appnetinfo.isNetworkAvailable(New_DeviceMgr_Gateway_List.this)) {
			querygwsDialog.dismiss();
			AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.neterror);
		} else if (mBinder.getConnectStatus() == 3) {
			byte[] querygwdetail = null;
			try {
				querygwdetail = ToSendData.msgquerygwinfo(gwlogingatewaysn);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (querygwsDialogmTimer == null) {
				querygwsDialogmTimer = new Timer();
				querygwsDialogmTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						AppContext.setmessage(mhandler, 9999);
					}
				}, AppContext.dialogtimeout);
			}
			mBinder.senddata(querygwdetail, 0, querygwdetail.length);
		} else {
			querygwsDialog.dismiss();
			AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.serviceerror);
		}

	}
	
	/**
	 * Shows the confirmation for deleting, or in logintype 1 mode unbinding, the given gateway.
	 * Confirming shows a progress dialog, arms the 9998 timeout and sends the delete message. The
	 * reply lands in handler case 3 or 4.
	 */
	public void delgateway(String deletegwserial){
		if (mydelDialog == null){
			mydelDialog = new AlertDialog.Builder(this).create();  
			
		}
		// Content is set after show because AlertDialog installs its own layout when it is first
		// shown, and that would replace a layout set earlier.
		mydelDialog.setCanceledOnTouchOutside(false);
		mydelDialog.show();
		mydelDialog.setContentView(R.layout.new_shared_dialog);	
		
		TextView title = (TextView)mydelDialog.findViewById(R.id.title);
		TextView content = (TextView)mydelDialog.findViewById(R.id.content);
		if(logintype !=1){
		title.setText("删除安盒");
		content.setText("删除安盒将影响系统正常使用\n确定删除？");
		}
		else{
			title.setText("解除绑定");
			content.setText("确定解除安盒和账号之间的绑定关系？");
		}
		// The listeners are set again on every call, so the confirm button always captures the
		// latest deletegwserial.
		mydelDialog.findViewById(R.id.cancle_bt).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mydelDialog.dismiss();
			}
		});
		
		mydelDialog.findViewById(R.id.confirm_bt).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The request is sent only when isFastClick returns false, which keeps a quick
				// second tap from sending it twice.
				if (!FastClickUtils.isFastClick()){
				mydelDialog.dismiss();
				if(logintype != 1){
					deletegwDialog.show();
				}else{
					unbindDialog.show();
				}			
				
				// Without a network or binder connection, shareDialog closes the progress dialog
				// that was just shown.
				if (!appnetinfo.isNetworkAvailable(New_DeviceMgr_Gateway_List.this)) {
					shareDialog();
					AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.neterror);
				} else {
					if (mBinder.getConnectStatus() == 3) {
						byte[] delgwmsg = null;
						try {
							delgwmsg = ToSendData.msgdeletegw(deletegwserial);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Shares the single-timer rule of the query path: an already pending
						// delete timeout is not restarted.
						if(deletegwDialogmTimer ==null){
							deletegwDialogmTimer = new Timer();
							deletegwDialogmTimer.schedule(new TimerTask() {
					
								@Override
								public void run() {
									AppContext.setmessage(mhandler, 9998);
								}
							}, AppContext.dialogtimeout);
						}
						mBinder.senddata(delgwmsg, 0, delgwmsg.length);
					} else {
						shareDialog();
						AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, AppToastContent.serviceerror);
					}
				}
				}
			}
		});

	}
	
	/**
	 * Dismisses whichever progress dialog the current logintype uses for delete or unbind.
	 */
	public void shareDialog(){
		if(logintype == 1){
			unbindDialog.dismiss();
		}else{
			deletegwDialog.dismiss();
		}
	}
	
	//-----------------------------------------------封装类------------------------------------------------
	public final class ListItemView { // 自定义控件集合
		/**
		 * Views of one row, kept in the row's tag so a recycled row skips findViewById.
		 */
		public RelativeLayout layout2;
		public TextView gwname_tx;
		public TextView gwstate_tx;
		public TextView gwserial_tx;
	}
	
	/**
	 * Adapter over list, given in by paddingdata. Each row shows name, serial and online state,
	 * and clicking the inner layout starts Wi-Fi reconfiguration.
	 */
	public class ListViewDeviceNewGatewayListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater listContainer; // 视图容器
		private int itemViewResource;// 自定义项视图源
		private List<UserAllGatewaiesInfo> listItems;// 数据集合

		public ListViewDeviceNewGatewayListAdapter(Context context,
				List<UserAllGatewaiesInfo> data, int resource) {
			this.context = context;
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.itemViewResource = resource;
			this.listItems = data;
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

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ListItemView listItemView;
			// A new row is inflated and its holder stored in the tag; a recycled convertView
			// reuses that holder.
			if (convertView == null) {
				// 获取list_item布局文件的视图
				convertView = listContainer.inflate(this.itemViewResource, null);
				listItemView = new ListItemView();
				listItemView.gwname_tx = (TextView) convertView.findViewById(R.id.gwname_tx);
				listItemView.gwstate_tx = (TextView)convertView.findViewById(R.id.gwstate_tx);
				listItemView.gwserial_tx = (TextView)convertView.findViewById(R.id.gwserial_tx);
			    listItemView.layout2 = (RelativeLayout) convertView.findViewById(R.id.layout2);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			                                         
          listItemView.gwname_tx.setText(listItems.get(position).getgatewayName());
          listItemView.gwserial_tx.setText(""+"序列号  "+listItems.get(position).getgatewaySerial());
          // Only flag 1 shows the online text in appyellow. Any other value, including the default
          // when status was missing, shows offline.
          if(listItems.get(position).getonlineFlag() == 1){
        	 listItemView.gwstate_tx.setText(""+"状态  "+"在线");
        	 listItemView.gwstate_tx.setTextColor(context.getResources().getColor(R.color.appyellow));
          }else{
             listItemView.gwstate_tx.setText(""+"状态  "+"离线");
             listItemView.gwstate_tx.setTextColor(context.getResources().getColor(R.color.apptextfont));
          }
          // The listener is set again on each bind, so a recycled row captures its current
          // position.
          listItemView.layout2.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
 
					// Acts only when getNetworkType returns 3; otherwise a toast is shown.
					if (appnetinfo.getNetworkType(New_DeviceMgr_Gateway_List.this) == 3) {
                      if(logintype !=1){
                    	  UIHelper.showWifireset(New_DeviceMgr_Gateway_List.this, listItems.get(position).getgatewaySerial());						
                      }else{
                    	  // In logintype 1 mode the row named with the login serial, which was set
                    	  // in handler case 5, goes to the configuration prompt instead of the
                    	  // Wi-Fi reset screen.
                    	  if(gwlogingatewaysn.equals(listItems.get(position).getgatewayName())){
                    		  gwloginConfigWifi();					
                    	  }else{
                    		  UIHelper.showWifireset(New_DeviceMgr_Gateway_List.this, listItems.get(position).getgatewaySerial());	
                    	  }
                    	  
                      }	
						
					} else {
						AppToast.dialogcenter(New_DeviceMgr_Gateway_List.this, "请切换至WIFI环境");
					}	
				}
	    	 });
           
			return convertView;
		}
	}

	/**
	 * Creates and attaches the adapter on the first load; after that it only notifies it, because
	 * the adapter already holds list.
	 */
	public void paddingdata(){
		if(adapter==null){
	        adapter = new ListViewDeviceNewGatewayListAdapter(New_DeviceMgr_Gateway_List.this, list, R.layout.new_devicemgr_gateway_list_item);
	        gateway_list.setAdapter(adapter);  
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Dismisses every dialog that is showing, so none stays attached to a destroyed activity.
	 */
	public void disdialog(){
		if(querygwsDialog!=null && querygwsDialog.isShowing()){
			querygwsDialog.dismiss();
		}
		if(deletegwDialog!=null && deletegwDialog.isShowing()){
			deletegwDialog.dismiss();
		}
		if(unbindDialog!=null && unbindDialog.isShowing()){
			unbindDialog.dismiss();
		}
		if(mydelDialog!=null && mydelDialog.isShowing()){
		  mydelDialog.dismiss();
		}
		if(myaddDialog != null && myaddDialog.isShowing()){
			myaddDialog.dismiss();
		}
	}
	
	/**
	 * Reloads after a child screen reports a change. Clearing list first keeps old rows from
	 * staying visible; adapter is non-null here because list only holds items after paddingdata
	 * has run.
	 */
	public void regetinfo(){
		if(!list.isEmpty()){
			list.clear();
			adapter.notifyDataSetChanged();	
		}
		if(logintype != 1){
		 getallgws();
		}else{
		 getgatewaydetail();	
		}	
	}
	
	/**
	 * Confirmation before opening the add-gateway flow with mode 1. Handler case 1 opens it for an
	 * empty account, and so does the add button.
	 */
	public void addgwtip(){
		if (myaddDialog == null){
			myaddDialog = new AlertDialog.Builder(this).create();  
			
		}
		myaddDialog.setCanceledOnTouchOutside(false);
		myaddDialog.show();
		myaddDialog.setContentView(R.layout.new_shared_dialog);	
		
		TextView title = (TextView)myaddDialog.findViewById(R.id.title);
		TextView content = (TextView)myaddDialog.findViewById(R.id.content);
		title.setText("添加安盒");
		content.setText("您即将在您的账号下添加新的\n安盒设备，继续吗？");
		myaddDialog.findViewById(R.id.cancle_bt).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				myaddDialog.dismiss();
			}
		});
		
		myaddDialog.findViewById(R.id.confirm_bt).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				myaddDialog.dismiss();		
			   UIHelper.showConfigfirstpage(New_DeviceMgr_Gateway_List.this,1);
			}
		});
	}
	
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data); 
    	// Each of the three child screens triggers a reload only when it returns result code 1.
    	// The alarm list return only resets isdonearminfo.
    	switch(requestCode){
    	case UIHelper.ARMINFOLIST_REQUEST_CODE:
    		AppContext.isdonearminfo = 0;
    	    break;
    	case UIHelper.WIFIRESET_REQUESTCODE:
    	    if(resultCode == 1){
    		 regetinfo();
    	    }
    	    break;
    	case UIHelper.GWDETAILINFO_REQUESTCODE:
    	    if(resultCode == 1){
    	     regetinfo();
    	    }
    	    break;
    	case UIHelper.FIRSTSTEP_REQUESTCODE:
    	    if(resultCode == 1){
    	     regetinfo();
    	    }
    	    break;
    	}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;

		// Back sends the whole task to the background instead of finishing this screen, and
		// returns true to consume the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			moveTaskToBack(true);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		// Claims whichActivity again, since receiverHandler ignores broadcasts unless it equals
		// Gatewaylist.
		AppContext.whichActivity = CurrentActivity.Gatewaylist;
		AppContext.fromsubinterface(alarmimg);
	}
	
	/**
	 * Cancels both timeouts and clears the fields so the next request can arm a new timer. Each
	 * handler result case calls it first.
	 */
	public void distimer(){
		if (querygwsDialogmTimer != null) {
			querygwsDialogmTimer.cancel();
			querygwsDialogmTimer=null;
		}
		
		if (deletegwDialogmTimer != null) {
			deletegwDialogmTimer.cancel();
			deletegwDialogmTimer=null;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		distimer();
		disdialog();
	}
	
	/**
	 * Same dialog flow as addgwtip, but for configuring the logged-in gateway, so it passes mode 2
	 * to showConfigfirstpage.
	 */
	public void gwloginConfigWifi(){
		if (myaddDialog == null){
			myaddDialog = new AlertDialog.Builder(this).create();  
			
		}
		myaddDialog.setCanceledOnTouchOutside(false);
		myaddDialog.show();
		myaddDialog.setContentView(R.layout.new_shared_dialog);	
		
		TextView title = (TextView)myaddDialog.findViewById(R.id.title);
		TextView content = (TextView)myaddDialog.findViewById(R.id.content);
		title.setText("配置安盒");
		content.setText("您即将配置安盒设备，继续吗？");
		myaddDialog.findViewById(R.id.cancle_bt).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				myaddDialog.dismiss();
			}
		});
		
		myaddDialog.findViewById(R.id.confirm_bt).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				myaddDialog.dismiss();		
			   UIHelper.showConfigfirstpage(New_DeviceMgr_Gateway_List.this,2);
			}
		});
	}
	
	@Override
	public void receiverHandler(Intent intent) {
		// Broadcasts are handled only while this screen is marked current, so replies that reach a
		// background instance are dropped.
		if(AppContext.whichActivity == CurrentActivity.Gatewaylist){
        	Bundle bundle = intent.getExtras();
            int keyvalue = bundle.getInt("signal");
            switch (keyvalue) {
            // The four alarm signals all post 8888, which shows the alarm icon and plays a sound.
            case OperationType.POWERLOWARMING:
                AppContext.setmessage(mhandler, 8888);
                break;
            case OperationType.QUERYGATEWAYINFO:
            	// The packet is stored in the shared innerdata field. The parsing thread started
            	// next takes it from there when it is made.
            	innerdata = bundle.getByteArray("MsgPack");
            	new AnalyzeGwdetail().start();
                break;
            case OperationType.ARMINFOTIP:
                AppContext.setmessage(mhandler, 8888);
                break;
            case OperationType.DELETEGATEWAY:
                innerdata = bundle.getByteArray("MsgPack");
                new AnalyzeDelgw().start();
                break;
            case OperationType.QUERYUSERALLGATEWAYS:
            	innerdata = bundle.getByteArray("MsgPack");
            	new AnalyzeAllGws().start();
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
	
	@Override
	public void startsendData() {
		if(logintype != 1){
			getallgws();
		}else{
			getgatewaydetail();
		}
	}
	
	/**
	 * Parses the full-list reply. Element 0 holds the result code and each later element is one
	 * gateway. For example, a three-element array with code 0 gives two gateways in templist and
	 * then message 1.
	 */
	public class AnalyzeAllGws extends Thread{
	        // The reply is taken when the thread is made, before a later reply replaces innerdata.
	        private final byte[] data = innerdata;

	        public void run() {
	        	String innerdatastr = new String(data);
	        	try {
					JSONArray jsonArr = new JSONArray(innerdatastr);
					int code = AppPackData.unpackCode(jsonArr);
					if(code == 0){
						synchronized (templist) {
							if(templist.size()>0){
								templist.clear();
							}
							// Starts at 1 to skip the code element. A key missing from a gateway
							// object leaves that field at its default.
							for(int i=1 ; i<jsonArr.length() ; i++){
						  	    UserAllGatewaiesInfo quserallgwesinfo = new UserAllGatewaiesInfo();
						  	    JSONObject json = new JSONObject();
						  	    json = (JSONObject) jsonArr.get(i);
						  	    if(json.has("gatewayname")){
						  	    	quserallgwesinfo.setgatewayName(json.getString("gatewayname"));
						  	    }
						  	    if(json.has("gatewaysn")){
						  	    	quserallgwesinfo.setgatewaySerial(json.getString("gatewaysn"));
						  	    }
						  	    if(json.has("status")){
						  	    	quserallgwesinfo.setonlineFlag(json.getInt("status"));
						  	    }
						  	    templist.add(quserallgwesinfo);
							 }
						}
						// Posted after the lock is released, so the handler can lock templist to
						// copy it.
						AppContext.setmessage(mhandler, 1);
						}else{
			
							// On failure, element 1 is taken as the error text.
							failure = jsonArr.getString(1);
							AppContext.setmessage(mhandler, 2);
						}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

	        	}
	     }
	 
	/**
	 * Parses the delete or unbind reply. Only the code matters: 0 posts 3, anything else stores
	 * element 1 in failure and posts 4.
	 */
	public class AnalyzeDelgw extends Thread{
		// The reply is taken when the thread is made, before a later reply replaces innerdata.
		private final byte[] data = innerdata;

		public void run() {
        	String innerdatastr = new String(data);
        	try {
				JSONArray jsonArr = new JSONArray(innerdatastr);
				int code = AppPackData.unpackCode(jsonArr);
				if(code == 0){
				 AppContext.setmessage(mhandler, 3);
				}else{
				 failure = jsonArr.getString(1);
				 AppContext.setmessage(mhandler, 4);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Parses the single-gateway reply into templist for handler case 5, or the error text for case
	 * 6.
	 */
	public class AnalyzeGwdetail extends Thread{
		// The reply is taken when the thread is made, before a later reply replaces innerdata.
		private final byte[] data = innerdata;

		public void run() {
        	String innerdatastr = new String(data);
        	try {
				JSONArray jsonArr = new JSONArray(innerdatastr);
				int code = AppPackData.unpackCode(jsonArr);
				if(code == 0){
					synchronized (templist) {
						if(templist.size()>0){
							templist.clear();
						}
						UserAllGatewaiesInfo quserallgwesinfo = new UserAllGatewaiesInfo();
						JSONObject json = new JSONObject();
						// Only element 1 is read; any further elements are ignored.
						json = (JSONObject) jsonArr.get(1);
						 if(json.has("gatewayname")){
					  	    quserallgwesinfo.setgatewayName(json.getString("gatewayname"));
					  	 }
					  	 if(json.has("gatewaysn")){
					  	    quserallgwesinfo.setgatewaySerial(json.getString("gatewaysn"));
					  	 }
					  	 if(json.has("status")){
					  	    quserallgwesinfo.setonlineFlag(json.getInt("status"));
					  	 }
					  	 templist.add(quserallgwesinfo);
					}
					AppContext.setmessage(mhandler, 5);
				}else{
					failure = jsonArr.getString(1);
					AppContext.setmessage(mhandler, 6);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Last raw reply from receiverHandler. Each parsing thread copies it when it is constructed,
	 * so it is read once per reply.
	 */
	private byte[] innerdata;

}
