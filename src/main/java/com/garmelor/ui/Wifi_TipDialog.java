/*
 * Shows a title-less dialog with one confirm text view. Lifting a finger from that view calls the
 * registered WifiTipDialogListener. Only the one-argument constructor inflates the layout and
 * wires the touch handler; the other two leave submit_tx null. setDialogListener must be called
 * before the user can tap.
 */
package com.garmelor.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenrario.garmelor.R;

public class Wifi_TipDialog extends Dialog {
	private TextView submit_tx;
	private WifiTipDialogListener wifitipdialoglistener;
	public Wifi_TipDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	public Wifi_TipDialog(Context context, int theme){
		super(context, theme);
	}
	public Wifi_TipDialog(Context context) {
		super(context);	
		View view = getLayoutInflater().inflate(R.layout.wifi_tipdialog, null);
		submit_tx=(TextView)view.findViewById(R.id.submit_tx);		
		submit_tx.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					wifitipdialoglistener.tipcallback();
				}
				// Returns true for every event, so the view consumes all touches, and only
				// ACTION_UP reaches the listener.
				return true;
			}
		});
		// requestWindowFeature has to come before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		super.setContentView(view);				
	}
	public void setDialogListener(WifiTipDialogListener wifitipdialoglistener) {
		this.wifitipdialoglistener = wifitipdialoglistener;
	}
	public interface WifiTipDialogListener{
		void tipcallback();
	}
}
