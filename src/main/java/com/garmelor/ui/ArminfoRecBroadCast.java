/*
 * Turns each received alarm broadcast into a single status-bar notification that counts unread
 * alarms and opens the alarm list. The AppConfig and preferences handle are created once per
 * receiver instance. The sound and vibration flags are reread on every receive. Posting also
 * updates shared AppContext state: lastcount grows, haswarminfo becomes 1, and if the alarm detail
 * screen is current, the list is marked current and the top activity is finished.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.app.AppManager;
import com.garmelor.tools.CurrentActivity;
import com.zenrario.garmelor.R;

/*
 * 警报信息的通知由该模块负责
 * */
public class ArminfoRecBroadCast extends BroadcastReceiver{
	
	private String contentTitle="明川安防";
	private SharedPreferences app_preference;
	private NotificationManager notificationmgr;
	private int voiceflag;
	private int shakeflag;
	private AppConfig appconfig;
	private Context mcontext;
	
	@Override
	public void onReceive(Context context, Intent intent){
		mcontext = context;
		// Created lazily on the first receive. The voice and shake flags below are not cached, so
		// preference changes take effect on the next alarm.
		if(appconfig==null){
			appconfig = new AppConfig();
			app_preference= appconfig.getSharedPreferences(context);
		}
		voiceflag = appconfig.getvoiceflag(app_preference);
		shakeflag=appconfig.getshakeflag(app_preference);
		appnotification(mcontext);
	}
	
	@SuppressLint("SimpleDateFormat")
	public void appnotification(Context context){
		if(notificationmgr==null)
			notificationmgr=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification=new Notification(R.drawable.notification,"警报信息",System.currentTimeMillis());
		if(voiceflag==1){
			int selectpos = appconfig.getselectsoundposition(app_preference);
			// Position 0 uses the system default sound. Any other position builds an
			// android.resource URI from the package name and the resource id AppConfig returns for
			// it.
			if(selectpos==0)
				notification.defaults|=Notification.DEFAULT_SOUND;
			else
				notification.sound=Uri.parse("android.resource://"+context.getPackageName()+"/"+appconfig.getsoundresid(selectpos));
		}
		if(shakeflag==1)
			notification.defaults|=Notification.DEFAULT_VIBRATE;//震动需要用户权限
		notification.flags=Notification.FLAG_AUTO_CANCEL;//点击后自动取消

		Intent mintent=new Intent( );
		Bundle bundle=new Bundle();//0->回复list跳转的通知     1->接收到报警主动发起的通知
		bundle.putInt("who", 1);
		mintent.putExtras(bundle);
		mintent.setClass (context,New_Security_Warminfo_List.class);
		mintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentintent=PendingIntent.getActivity(context, 0, mintent, 0);
		// The pre-increment makes the text show the new total: with lastcount 2 before this alarm,
		// it reads 3. The count returns to 0 only in BaseClassOfActivities.cleanNotification.
		notification.setLatestEventInfo(context, contentTitle,"您有"+String.valueOf(++AppContext.lastcount)+"条新的警报信息", contentintent);
		// Tag "garmelor" with id 0 replaces the previous alarm notification instead of stacking a
		// new one. cleanNotification cancels the same pair.
		notificationmgr.notify("garmelor", 0,notification); 
		AppContext.haswarminfo=1;
		
		// Leaving the detail screen makes the list current again. The stack-size check keeps the
		// bottom activity alive.
		if(AppContext.whichActivity==CurrentActivity.Arminfodetail){
			AppContext.whichActivity=CurrentActivity.Arminfolist;
			if(AppManager.getAppManager().getStackSize()>1){//栈底的activity必然是Main(表示未启动过activity)
				AppManager.getAppManager().finishActivity();	
			}
		}
	}
}
