/*
 * Builds a non-cancelable loading dialog that shows the given text, using the new_tipdialog layout
 * and the loading_dialog style. The dialog is returned unshown, so the caller must call show() and
 * later dismiss() it.
 */
package com.garmelor.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrario.garmelor.R;

public class AppLoadDataDialog {

	public Dialog showMyDialog(Context context, String txt) {

		LayoutInflater inflater = LayoutInflater.from(context);

		View view_toast = inflater.inflate(R.layout.new_tipdialog, null);

		TextView tx = (TextView) view_toast
				.findViewById(R.id.message_textview);
		tx.setText(txt);

		Dialog dialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		// The view was inflated without a parent, so these wrap-content parameters decide its
		// size.
		dialog.setContentView(view_toast, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false); // 点击外部不可取消
		dialog.setCancelable(false); // 不可以用“返回键”取消
		return dialog;

	}

}
