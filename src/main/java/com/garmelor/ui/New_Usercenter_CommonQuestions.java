/*
 * Shows the common questions as an accordion list: rows come from the shared list in QuestionUnit,
 * and a position-to-boolean map given to ListViewQuestionAdapter marks which row's answer is open.
 * A tap opens the tapped row and closes any other, or closes it if it was already open, then
 * redraws the list. Alarm broadcasts reach receiverHandler, which acts only while
 * AppContext.whichActivity names this screen, and are handed to AppContext.setmessage with
 * mhandler, whose message 8888 shows the alarm icon and plays a tone. Tapping the icon clears the
 * alarm flag and opens the alarm list, whose return resets AppContext.isdonearminfo.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garmelor.adapter.ListViewQuestionAdapter;
import com.garmelor.app.AppContext;
import com.garmelor.common.QuestionInfo;
import com.garmelor.common.QuestionUnit;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.CurrentActivity;
import com.zenrario.garmelor.R;

import java.util.HashMap;
import java.util.List;

/****************************************************************************************************
 * 功能概要： <BR>
 * 常见问题的提醒界面
 *****************************************************************************************************/
@SuppressLint("UseSparseArrays")
public class New_Usercenter_CommonQuestions extends BaseClassOfActivities {

	// 常见问题的listview列表
	private ListView listViewQuestion;

	// 自定义listview的Adapter
	private ListViewQuestionAdapter adapter;

	// 保存数据源
	List<QuestionInfo> questionList;

	// 用来标注是否点开了该项，来展示答案
	private HashMap<Integer, Boolean> isSeeMap = new HashMap<Integer, Boolean>();

	/**
	 * Back area in the title bar; it finishes with result 0, the same as the hardware back key.
	 */
	private RelativeLayout question_reback_layout;

	private ImageView alarmimg;

	/**
	 * The launching intent, handed back through setResult(0, intent) on both back paths.
	 */
	private Intent intent;

	private Handler mhandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.new_usercenter_commonquestions);
		// Marks this screen as current so that receiverHandler accepts alarm broadcasts.
		AppContext.whichActivity = CurrentActivity.Question;
		
		intent = getIntent();
		
		initWidget();
		
		// Bound to the main looper so that handleMessage can change the alarm icon view.
		mhandler = new Handler(getMainLooper()) {  
			public void handleMessage(Message msg) {   
				switch (msg.what) {   
				case 8888:
					// Records a pending alarm before the icon is shown and the tone is played.
					AppContext.haswarminfo=1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;  
				}   
			}  
		};

		question_reback_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(0,intent);
				finish();
			}
		});
		alarmimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clears the pending flag and hides the icon before the alarm list opens.
				AppContext.haswarminfo=0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_Usercenter_CommonQuestions.this);
			}
		});
	}

	/****************************************************************************************************
	 * 功能概要：初始化控件并且进行相关的初始化
	 *****************************************************************************************************/
	public void initWidget() {
		question_reback_layout=(RelativeLayout)findViewById(R.id.question_reback_layout);
		alarmimg=(ImageView)findViewById(R.id.alarmimg);
		listViewQuestion = (ListView) findViewById(R.id.listViewQuestion);
		// The adapter reads this shared list directly, and its row positions are the keys of
		// isSeeMap.
		questionList = QuestionUnit.getInstance().getQuestionList();
		adapter = new ListViewQuestionAdapter(
				New_Usercenter_CommonQuestions.this,
				questionList,
				R.layout.new_usercenter_commonquestions_list_item, isSeeMap);
		listViewQuestion.setAdapter(adapter);

		listViewQuestion.setOnItemClickListener(new OnItemClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// 当前点击的项
				if (isSeeMap.get(position)) {
					// Tapping an open row only closes it and leaves the scroll position alone.
					isSeeMap.put(position, false);
					adapter.notifyDataSetChanged();
				} else {
					// 将以前查看的隐藏
					int size = isSeeMap.size();
					// Closes every recorded row first so that at most one answer is open; for
					// example, with row 2 open, tapping row 5 sets 2 to false, sets 5 to true and
					// scrolls row 5 to the top.
					for (int i = 0; i < size; i++) {
						isSeeMap.put(i, false);
					}
					isSeeMap.put(position, true);
					adapter.notifyDataSetChanged();
					// 使被点击的条目显示在屏幕的开头
					listViewQuestion.setSelection(position);
				}
			}
		});
	}

	// 响应startactivityforresult
	@Override
	protected void onActivityResult(int requestcode, int resultcode,
			Intent intent) {
		super.onActivityResult(requestcode, resultcode, intent);
		switch (requestcode) {

		// Return from the alarm list opened by the icon tap.
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			AppContext.isdonearminfo=0;
			break;
		
		}
	}

	/** 接收物理按键值反馈 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean re=false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key ends the screen the same way as the back area.
			setResult(0,intent);
			finish();
			return true;
		} else {
			re= super.onKeyDown(keyCode, event);
		}
		return re;
	}
	
	/** onResume方法需要在子类中进行覆盖 */
	@Override
	protected void onResume() {
		super.onResume();
		// Claims the screen again on return, since another screen may have set whichActivity while
		// this one was covered, then refreshes the alarm icon.
		AppContext.whichActivity=CurrentActivity.Question;
		AppContext.fromsubinterface(alarmimg);
	}

	/** onPause方法需要在子类中进行覆盖 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/** 执行onDestroy方法 */
	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void receiverHandler(Intent intent) {
	// Broadcasts are ignored unless this screen is current.
	if(AppContext.whichActivity==CurrentActivity.Question){
		int type=intent.getExtras().getInt("signal");
		// All four alarm types lead to the same message, 8888.
		switch (type) {
		case OperationType.POWERLOWARMING:
			AppContext.setmessage(mhandler, 8888);
			break;
		case OperationType.ARMINFOTIP:
			AppContext.setmessage(mhandler, 8888);
			break;
		case OperationType.TERMINALOFFLINEARM:
			AppContext.setmessage(mhandler, 8888);
			break;
		case OperationType.GATEWAYOFFLINEARM:
			AppContext.setmessage(mhandler, 8888);
			break;
		}
	}
			
	}

	/**
	 * Nothing is sent from this screen.
	 */
	@Override
	public void startsendData() {
		
	}

}
