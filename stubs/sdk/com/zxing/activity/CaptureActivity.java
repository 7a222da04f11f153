// Stand-in for the zxing scanner activity (com.zxing.activity.CaptureActivity, library project with
// camera): instead of the camera preview, a text field holds what the camera would read; the confirm
// button returns it as RESULT_OK with extra "result", back returns RESULT_CANCELED.
// Content view: a vertical LinearLayout whose child 0 is the EditText and child 1 the "确定" Button.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	private EditText resultText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		resultText = new EditText(this);
		resultText.setHint("将二维码放入框内，即可自动扫描");
		Button confirm = new Button(this);
		confirm.setText("确定");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("result", resultText.getText().toString());
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		layout.addView(resultText);
		layout.addView(confirm);
		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
