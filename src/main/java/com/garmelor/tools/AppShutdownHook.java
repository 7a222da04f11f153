/*
 * A Thread whose run method looks up this app's launch intent through the package manager and
 * starts it, relaunching the app from the stored context.
 */
package com.garmelor.tools;

import android.content.Context;
import android.content.Intent;

public class AppShutdownHook extends Thread{
	private Context context=null;
	public AppShutdownHook(Context context){
		this.context=context;
	}
	public void run(){
	       Intent intent = context.getPackageManager()
	                .getLaunchIntentForPackage("com.zenrario.garmelor");
	        context.startActivity(intent);
	}
}
