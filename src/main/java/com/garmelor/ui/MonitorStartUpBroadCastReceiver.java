/*
 * Starts MonitorService on each broadcast it receives unless the static MonitorService.stop flag
 * is set; in that case it only clears the flag, so the following broadcast starts the service
 * again.
 */
package com.garmelor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机启动广播接收器
 * @ClassName MonitorStartUpBroadCastReceiver
 */
public class MonitorStartUpBroadCastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
			//如果没有手动关闭就启动服务
			if(!MonitorService.stop){
			   // Explicit intent naming the service class; starting a service that is already
			   // running delivers the intent to it again instead of creating a second instance.
			   Intent MonitorServiceIntent=new Intent(context,MonitorService.class);
			   context.startService(MonitorServiceIntent);
			}else{
			  //手动关闭则下次打开程序将默认开启服务
			  MonitorService.stop=false;
			}
	}

}
