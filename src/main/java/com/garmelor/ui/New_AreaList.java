/*
 * Lists the areas under one city and returns the user's pick. onCreate reads the city ID extra,
 * binds the views and builds a main-looper handler. It then starts a worker thread that SAX-parses
 * the ProvinceAndCity.xml asset with AreaHandler and reports 1 (parsed) or 2 (failed) to that
 * handler, which fills the list or shows a toast. A tapped row goes into SelectedProCityArea's
 * static fields and the screen finishes with result 1, while the back layout and back key finish
 * with 0. Alarm broadcasts reaching receiverHandler while this screen is current post 8888, which
 * lights the alarm icon and plays a sound.
 */
package com.garmelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garmelor.adapter.ListViewAreaListAdapter;
import com.garmelor.app.AppContext;
import com.garmelor.common.AreaHandler;
import com.garmelor.common.AreaInfo;
import com.garmelor.common.SelectedProCityArea;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.CurrentActivity;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class New_AreaList extends BaseClassOfActivities { // 区域选择
	private List<AreaInfo> arealist;
	private RelativeLayout sectionlist_reback_layout;
	private ListView section_listview;
	private Intent intent;
	/**
	 * City ID from the launching intent, read once in onCreate and handed to AreaHandler by the
	 * worker thread.
	 */
	private String SeletcteCity_ID;

	private ProgressBar area_progressBar;
	private ImageView alarmimg;
	private ListViewAreaListAdapter adapter;
	/**
	 * Main-looper handler that receives the parse outcome (1 or 2) and alarm notices (8888), so
	 * every view update happens on the UI thread rather than on the worker.
	 */
	private Handler mhandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_area_list);
		AppContext.whichActivity = CurrentActivity.Arealist;

		intent = getIntent();
		// The launching intent must carry extras; getExtras() returns null otherwise and this line
		// throws before any view is wired.
		SeletcteCity_ID = intent.getExtras().getString("SeletcteCity_ID");

		initWidget();
		mhandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The adapter exists only after a successful parse, so rows and clicks cannot
					// occur before this; arealist was replaced on the worker thread before message
					// 1 was posted.
					adapter = new ListViewAreaListAdapter(New_AreaList.this,
							arealist, R.layout.new_arealist_item);
					section_listview.setAdapter(adapter);
					// The bar is hidden in both outcomes, and onKeyDown uses that hidden state to
					// decide that loading is over.
					area_progressBar.setVisibility(View.INVISIBLE);
					break;
				case 2:
					area_progressBar.setVisibility(View.INVISIBLE);
					AppToast.dialogcenter(New_AreaList.this, "区域数据加载失败，请稍后重试");
					break;
				case 8888:
					// haswarminfo stays 1 until the user taps the alarm icon, which sets it back
					// to 0.
					AppContext.haswarminfo = 1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				default:
					break;
				}
			}
		};
		// Started only after mhandler is assigned, because parserXMl reports its outcome through
		// mhandler when it ends.
		Getdata thread = new Getdata();
		thread.start();

		sectionlist_reback_layout.setOnClickListener(new OnClickListener() {
			// 区域选择返回
			@Override
			public void onClick(View v) {
				// Result 0 tells the caller nothing was picked; the launching intent is returned
				// unchanged.
				setResult(0, intent);
				New_AreaList.this.finish();
			}
		});

		// ListView点击事件
		section_listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				String selectsection = ((AreaInfo) adapter.getItem(position))
						.getAreaName();
				String selectsecid = ((AreaInfo) adapter.getItem(position))
						.getAreaID();
				// The choice travels through these static fields, not the result intent;
				// New_CityList reacts to result 1 by finishing with 1 as well.
				SelectedProCityArea.area = selectsection;
				SelectedProCityArea.areacode = selectsecid;
				setResult(1, intent);
				New_AreaList.this.finish();
			}
		});

		alarmimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppContext.haswarminfo = 0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_AreaList.this);
			}
		});
	}

	public class Getdata extends Thread {

		@Override
		public void run() {
			parserXMl(SeletcteCity_ID);
		}

	}

	/**
	 * 数据初始化
	 */
	public void initWidget() {
		sectionlist_reback_layout = (RelativeLayout) this
				.findViewById(R.id.sectionlist_reback_layout);
		section_listview = (ListView) this
				.findViewById(R.id.section_listview);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		// Starts empty so the field is non-null even when parsing fails.
		arealist = new ArrayList<AreaInfo>();
		area_progressBar = (ProgressBar) this
				.findViewById(R.id.area_progressBar);
	}

	private void parserXMl(final String id) {
		Boolean successful = true;
		InputStream inputStream = null;
		try {
			inputStream = getAssets().open("ProvinceAndCity.xml");
			InputSource inputSource = new InputSource(inputStream);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			XMLReader reader = factory.newSAXParser().getXMLReader();
			AreaHandler handler = new AreaHandler(id);
			reader.setContentHandler(handler);
			reader.parse(inputSource);

			// Reached only when the parse completes; on any exception arealist keeps the empty
			// list from initWidget and the outcome becomes 2.
			arealist = handler.getAreaList();

		} catch (Exception e) {
			successful = false;
			e.printStackTrace();
		} finally {
			// A failed close is only logged and does not change the reported outcome.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Still on the worker thread; passing mhandler to setmessage with 1 or 2 matches the cases
		// handleMessage switches on.
		if (successful) {
			AppContext.setmessage(mhandler, 1);
		} else {
			AppContext.setmessage(mhandler, 2);
		}

	}

	/**
	 * Left empty: this screen does nothing for this base-class hook.
	 */
	@Override
	public void startsendData() {

	}

	/**
	 * 返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// While the bar is visible the parse is still running, so the key is consumed (true is
			// returned) but the screen stays open.
			if (area_progressBar.getVisibility() == View.INVISIBLE) {
				setResult(0, intent);
				New_AreaList.this.finish();
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			// Returning from the alarm list resets the shared isdonearminfo flag to 0.
			AppContext.isdonearminfo = 0;
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reclaimed on each resume because other screens overwrite whichActivity; receiverHandler
		// acts only while it names this screen.
		AppContext.whichActivity = CurrentActivity.Arealist;
		AppContext.fromsubinterface(alarmimg);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void receiverHandler(Intent intent) {
		if (AppContext.whichActivity == CurrentActivity.Arealist) {
			// All four alarm signals lead to the same 8888 message; any other signal value is
			// ignored.
			int keyvalue = intent.getExtras().getInt("signal");
			switch (keyvalue) {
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
			default:
				break;
			}
		}
	}

}
