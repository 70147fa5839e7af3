/*
 * Shows the message history with one contact, fetched from the server in windows that grow by
 * seven records per request. onCreate reads the contact id, an mid bound and the login bean from
 * the intent, then starts a first fetch. Pulling the list to refresh, or the load-more button,
 * raises count and fetches again. Each fetch runs on a GetHistoryThread, which posts the raw
 * response to a HistoryHandler on the main thread. The handler turns the JSON rows into ImBean
 * items and installs a new HistoryAdapter. An empty or failed response shows a toast and closes
 * the screen.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowHistoryActivity extends Activity {

	SakSQLiteHelper sakHelper;
	View bt1 = null;
	Button bt2 = null;
	TextView tv1 = null;
	TextView wait = null;
	MyListView lv1 = null;
	private List<ImBean> imList = null;
	private HistoryAdapter historyAdapter = null;
	long id = 0;
	long mid = 0;
	/**
	 * Number of records requested. It starts at 11 and each refresh adds countAdd, giving 11, 18,
	 * 25 and so on. The handler compares it with 11 to tell the first load from later ones.
	 */
	int count = 11;
	int countAdd = 7;
	LoginBean lb = null;

	public ImageLoaderConfiguration config = null;
	public DisplayImageOptions options = null;

	public void buttonInit() {
		bt1 = this.findViewById(R.id.button1);
		bt2 = (Button) this.findViewById(R.id.button2);
		tv1 = (TextView) this.findViewById(R.id.textview1);
		wait = (TextView) this.findViewById(R.id.wait);
		lv1 = (MyListView) this.findViewById(R.id.listview);
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
		bt2.setVisibility(View.GONE);
		lv1.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The whole enlarged count is requested again, not only the extra seven.
				count += countAdd;
				Handler h = new HistoryHandler();
				GetHistoryThread getThread = new GetHistoryThread(id, mid,
						count, h);
				getThread.start();
			}
		});
	}

	public void imgInit() {
		this.config = new ImageLoaderConfiguration.Builder(this)
				.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 100, null)
				.memoryCacheExtraOptions(480, 800).build();
		this.options = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.cacheInMemory(true).showStubImage(R.drawable.jiazai)
				.showImageForEmptyUri(R.drawable.mrtx).showImageOnFail(R.drawable.mrtx).build();
		ImageLoader.getInstance().init(this.config);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_history);
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION);
		// The database is opened here and in onStart, and closed and nulled in onStop, so it is
		// reopened whenever the activity becomes visible again.
		if (db == null) {
			db = sakHelper.getWritableDatabase();
		}
		Bundle bundle = this.getIntent().getExtras();
		// getExtras must not be null: the starting intent has to carry id, mid and login.
		id = bundle.getLong("id");
		mid = bundle.getLong("mid");
		lb = (LoginBean) bundle.getSerializable("login");
		this.buttonInit();
		this.listInit();
	}

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	};

	SQLiteDatabase db = null;

	@Override
	protected void onStart() {
		if (db == null) {
			db = sakHelper.getWritableDatabase();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (db != null) {
			db.close();
			db = null;
		}
		super.onStop();
	}

	public void listInit() {
		Handler h = new HistoryHandler();
		GetHistoryThread getThread = new GetHistoryThread(id, mid, count, h);
		getThread.start();
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ShowHistoryActivity.this.finish();
		}
	}

	class ButtonClick2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			count += countAdd;
			Handler h = new HistoryHandler();
			GetHistoryThread getThread = new GetHistoryThread(id, mid, count, h);
			getThread.start();
		}
	}

	class GetHistoryThread extends Thread {

		private long id;
		private long mid;
		private int count;
		private Handler handler;

		public GetHistoryThread(long id, long mid, int count, Handler handler) {
			this.id = id;
			this.mid = mid;
			this.count = count;
			this.handler = handler;
		}

		@Override
		public void run() {
			super.run();
			try {
				ArrayList<String[]> query = new ArrayList<String[]>();
				// lb is read from the activity, so the login bean must already be set when the
				// thread runs. id is sent as tid and mid as limitId.
				query.add(new String[] { "key", lb.getKey() });
				query.add(new String[] { "tid", "" + id });
				query.add(new String[] { "limitId", "" + mid });
				query.add(new String[] { "count", "" + count });
				HttpTool ht = new HttpTool();
				String res = ht.executePost("http://" + SakConfig.IP + ":"
						+ SakConfig.IMU_PORT + "/IMUsers/InformationRecord",
						query);
				Bundle bundle = new Bundle();
				bundle.putString("res", res);
				Message message = handler.obtainMessage();
				message.setData(bundle);
				handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();
				bundle.putString("res", "error");
				Message message = handler.obtainMessage();
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	class HistoryHandler extends Handler {

		public HistoryHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String res = bundle.getString("res");
			// An empty body and the error marker both end the screen after the toast, with no
			// retry.
			if (res == null || res.isEmpty() || res.equals("error")) {
				showMsg("加载失败");
				ShowHistoryActivity.this.finish();
			} else {
				// The list is rebuilt from scratch from each response, replacing the items from
				// earlier loads.
				imList = new ArrayList<ImBean>();
				try {
					JSONObject result = new JSONObject(res);
					JSONArray rows = result.getJSONArray("rows");
					int len = rows.length();
					for (int i = 0; i < len; i++) {
						JSONObject m = (JSONObject) rows.get(i);
						ImBean imBean = new ImBean();
						long id = m.getLong("id");
						String time = m.getString("date");
						String text = m.getString("content");
						// Content arrives URL-encoded and is decoded as UTF-8. A malformed escape
						// throws and ends up in the json error branch below.
						text = URLDecoder.decode(text, "UTF-8");
						imBean.setId(id);
						imBean.setMsg(text);
						imBean.setTime(time);
						imList.add(imBean);
					}
					historyAdapter = new HistoryAdapter(
							ShowHistoryActivity.this, imList);
					lv1.setAdapter(historyAdapter);
					lv1.setVisibility(View.VISIBLE);
					// The first load selects past the last row so the list opens at its bottom. A
					// later load selects count minus the previous count. For example, with count
					// 18, old is 11, and 18 returned rows give selection 7. If 11 rows or fewer
					// come back, the selection stays at 0.
					if (count == 11) {
						lv1.setSelection(historyAdapter.getCount());
					} else {
						int old = count - countAdd;
						int i = 0;
						if (historyAdapter.getCount() > old) {
							i = historyAdapter.getCount() - old;
						}
						lv1.setSelection(i);
					}
					lv1.onRefreshComplete();
					wait.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("json error");
					lv1.onRefreshComplete();
					wait.setVisibility(View.GONE);
				}
			}
		}
	}
}
