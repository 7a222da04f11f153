/*
 * Shows the registration agreement and closes with result 0 when the user goes back. The text
 * comes from the registerprotocal string resource and goes through StringHelper.ToDBC before
 * display. The screen registers itself with AppManager in onCreate and asks AppManager to finish
 * it in onDestroy.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppManager;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.tools.StringHelper;
import com.zenrario.garmelor.R;

public class New_Register_Protocal extends Activity{
	private Intent intent;
	private RelativeLayout protocal_reback_layout;
	private TextView protocal_content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_register_protocal);
    	AppManager.getAppManager().addActivity(this);
		intent=getIntent();
		initWidget();
		
		protocal_reback_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fast-click guard keeps a double tap from setting the result and finishing
				// twice.
				if (!FastClickUtils.isFastClick()) {
					setResult(0,intent);
					New_Register_Protocal.this.finish();
				}
			}
		});
	}

	public void initWidget(){
		protocal_reback_layout=(RelativeLayout)findViewById(R.id.protocal_reback_layout);
		protocal_content=(TextView)findViewById(R.id.protocal_content);
		String content=getResources().getString(R.string.registerprotocal);
		protocal_content.setText(StringHelper.ToDBC(content));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		switch (keyCode){  
		 case KeyEvent.KEYCODE_BACK: 
			 // Only ACTION_DOWN closes the screen; other back actions fall through to default and
			 // reach the superclass.
			 if(event.getAction()==KeyEvent.ACTION_DOWN){   
				 setResult(0,intent);
				 New_Register_Protocal.this.finish();
				 flag=true;
				 break; 
			  }
		 default: 
			 flag= super.onKeyDown(keyCode, event); 
		 }
		 return flag;
	}
	
	@Override
	public void onDestroy() {    
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
    }
}
