/*
 * Four helpers that each show a toast at once. They differ only in duration, LENGTH_SHORT or
 * LENGTH_LONG, and in placement, centered or at the bottom.
 */
package com.garmelor.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class AppToast {
	public static void dialogbuttom(Context con, String msg) {
		Toast toast = Toast.makeText(con, msg, Toast.LENGTH_SHORT);
		// The y offset of 20 lifts this toast above the bottom edge, unlike dialogSbuttom, which
		// uses 0.
		toast.setGravity(Gravity.BOTTOM, 0, 20);
		toast.show();
	}

	public static void dialogcenter(Context con, String msg) {
		Toast toast = Toast.makeText(con, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void dialogLcenter(Context con, String msg) {
		Toast toast = Toast.makeText(con, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void dialogSbuttom(Context con, String msg) {
		Toast toast = Toast.makeText(con, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}

}
