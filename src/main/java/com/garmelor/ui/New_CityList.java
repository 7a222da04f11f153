/*
 * Lists the cities under one province and, once an area under the chosen city is also picked,
 * returns to the caller. onCreate reads the province ID extra, builds a main-looper handler and
 * then starts a worker thread that SAX-parses the ProvinceAndCity.xml asset with CityHandler,
 * reporting 1 (parsed) or 2 (failed) to the handler, which fills the list or shows a toast.
 * Tapping a city stores its name and ID in SelectedProCityArea and opens the area list for that
 * ID; only a result of 1 from that list makes this screen finish with 1, while back finishes with
 * 0. Alarm broadcasts post 8888, lighting the alarm icon and playing a sound.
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

import com.garmelor.adapter.ListViewCityListAdapter;
import com.garmelor.app.AppContext;
import com.garmelor.common.CityHandler;
import com.garmelor.common.Cityinfo;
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

public class New_CityList extends BaseClassOfActivities { // 城市选择
	private List<Cityinfo> citylist;
	private RelativeLayout citylist_reback_layout;
	private ListView city_listview;
	private Intent intent;
	/**
	 * Province ID from the launching intent, passed unchanged to CityHandler on the worker thread.
	 */
	private String SeletctePrivince_ID;

	private ProgressBar city_progressBar;
	private ListViewCityListAdapter adapter;

	/**
	 * Main-looper handler for the parse outcome (1 or 2) and alarm notices (8888); views are only
	 * touched from here.
	 */
	private Handler mhandler;
	private ImageView alarmimg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_city_list);
		AppContext.whichActivity = CurrentActivity.Citylist;

		intent = getIntent();
		// The launching intent must carry extras; getExtras() returns null otherwise and this line
		// throws.
		SeletctePrivince_ID = intent.getExtras()
				.getString("SeletctePrivince_ID");
		initWidget();

		mhandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The adapter exists only after a successful parse, so no row can be clicked
					// while it is still null; citylist was replaced before message 1 was posted.
					adapter = new ListViewCityListAdapter(New_CityList.this,
							citylist, R.layout.new_citylist_item);
					city_listview.setAdapter(adapter);
					// Hidden in both outcomes; onKeyDown treats the hidden bar as the sign that
					// loading is finished.
					city_progressBar.setVisibility(View.INVISIBLE);
					break;
				case 2:
					city_progressBar.setVisibility(View.INVISIBLE);
					AppToast.dialogcenter(New_CityList.this, "城市数据加载失败，请稍后重试");
					break;
				case 8888:
					// haswarminfo stays 1 until the alarm icon is tapped, which resets it to 0.
					AppContext.haswarminfo = 1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				default:
					break;
				}
			}
		};
		// Started only after mhandler is assigned, since parserXMl posts its outcome through
		// mhandler.
		Getdata thread = new Getdata();
		thread.start();

		citylist_reback_layout.setOnClickListener(new OnClickListener() {
			// 城市选择返回
			@Override
			public void onClick(View v) {
				// Result 0 means no selection; the launching intent is returned unchanged.
				setResult(0, intent);
				New_CityList.this.finish();
			}
		});

		// ListView点击事件
		city_listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				String selectcityname = ((Cityinfo) adapter
						.getItem(position)).getCityName();
				// The city is stored before the area list opens, so once that list returns 1
				// SelectedProCityArea holds both city and area.
				SelectedProCityArea.city = selectcityname;
				String selectcityid = ((Cityinfo) adapter.getItem(position))
						.getCityID();
				SelectedProCityArea.citycode = selectcityid;
				// This screen stays open; its own result depends on what the area list returns,
				// handled in onActivityResult.
				UIHelper.showAreaList(New_CityList.this, selectcityid);
			}
		});

		// 查看报警信息事件
		alarmimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppContext.haswarminfo = 0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_CityList.this);
			}
		});
	}
	
	public class Getdata extends Thread {

		@Override
		public void run() {
			parserXMl(SeletctePrivince_ID);
		}

	}

	/**
	 * 数据初始化
	 */
	public void initWidget() {
		citylist_reback_layout = (RelativeLayout) this
				.findViewById(R.id.citylist_reback_layout);
		city_listview = (ListView) findViewById(R.id.city_listview);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		// Starts empty so citylist is non-null even if parsing fails.
		citylist = new ArrayList<Cityinfo>();
		city_progressBar = (ProgressBar) this
				.findViewById(R.id.city_progressBar);
		citylist = new ArrayList<Cityinfo>();
	}

	private void parserXMl(final String id) {
		Boolean successful = true;

		InputStream inputStream = null;
		try {
			inputStream = getAssets().open("ProvinceAndCity.xml");
			InputSource inputSource = new InputSource(inputStream);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// CityHandler receives the province ID, and the city list is read from it once parse
			// returns.
			CityHandler handler = new CityHandler(id);
			reader.setContentHandler(handler);
			reader.parse(inputSource);

			// 获得从解析类中返回的指定省份下城市的列表
			citylist = handler.getCityList();
		} catch (Exception e) {
			// Any parse or IO error ends as outcome 2, and citylist keeps its empty list.
			successful = false;
			e.printStackTrace();
		} finally {
			// A failed close is only logged and does not change the outcome.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (successful) {
			AppContext.setmessage(mhandler, 1);
		} else {
			AppContext.setmessage(mhandler, 2);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case UIHelper.AREA_REQUESTCODE:
			// Result 1 means an area was picked; it is passed up with the same intent. Result 0
			// leaves this screen open so another city can be chosen.
			if (resultCode == 1) {
				setResult(1, intent);
				New_CityList.this.finish();
			}
			break;
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			// Returning from the alarm list resets the shared isdonearminfo flag to 0.
			AppContext.isdonearminfo = 0;
			break;
		default:
			break;
		}
	}

	protected void onResume() {
		super.onResume();
		// Reclaimed on each resume because other screens overwrite whichActivity; receiverHandler
		// only reacts while it names this screen.
		AppContext.whichActivity = CurrentActivity.Citylist;
		AppContext.fromsubinterface(alarmimg);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 按下返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// While the bar is still visible the parse is running, so the key is consumed but the
			// screen does not close.
			if (city_progressBar.getVisibility() == View.INVISIBLE) {
				setResult(0, intent);
				New_CityList.this.finish();
			}
			flag = true;

		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Left empty: this screen does nothing for this base-class hook.
	 */
	@Override
	public void startsendData() {

	}

	@Override
	public void receiverHandler(Intent intent) {
		if (AppContext.whichActivity == CurrentActivity.Citylist) {
			// The four alarm signals all lead to the same 8888 message; any other value is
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
