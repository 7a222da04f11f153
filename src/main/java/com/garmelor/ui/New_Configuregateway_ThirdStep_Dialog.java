/*
 * A title-less dialog built from an inflated layout with a cancel view and a reset view. Only the
 * single-argument constructor inflates the layout and wires the touch handlers; the other two
 * constructors leave the dialog with no content. Touching cancel closes the dialog. Releasing a
 * touch on reset calls clickReset on the listener that the host passes in through
 * setBackKeyListener, so that call has to happen first.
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

public class New_Configuregateway_ThirdStep_Dialog extends Dialog
{
	private BackKeyListener backkeyListener;
	private TextView cancle;
	private TextView reset;
	
	public New_Configuregateway_ThirdStep_Dialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public New_Configuregateway_ThirdStep_Dialog(Context context, int theme)
	{
		super(context, theme);
	}

	public interface BackKeyListener
	{
		void clickReset();
		void clickCancle();
	}

	public New_Configuregateway_ThirdStep_Dialog(Context context)
	{
		super(context);
		View view = getLayoutInflater().inflate(R.layout.new_configuregateway_thirdstep_dialog, null);
		cancle = (TextView) view.findViewById(R.id.cancle);
		reset = (TextView) view.findViewById(R.id.reset);
		// Window features must be requested before content is added, so this call has to stay
		// ahead of setContentView at the end of the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		cancle.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Dismisses on any touch event, including the first ACTION_DOWN, so the dialog
				// closes as soon as a finger lands, without calling the listener.
				New_Configuregateway_ThirdStep_Dialog.this.dismiss();
				return true;
			}
		});
		reset.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// backkeyListener stays null until setBackKeyListener runs. Returning true
				// consumes every touch event, but only the release resets, once per tap.
				if (event.getAction() == MotionEvent.ACTION_UP)
					backkeyListener.clickReset();
				return true;
			}
		});
		super.setContentView(view);
	}

	// The given context is expected to implement BackKeyListener.
	public void setBackKeyListener(Context context)
	{
		// The cast throws ClassCastException when the context does not implement BackKeyListener.
		backkeyListener = (BackKeyListener) context;
	}
}
