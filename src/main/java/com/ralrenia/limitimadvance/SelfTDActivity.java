/*
 * Shows a paged list of the logged-in user's entries from the GetIncites endpoint (sent with type
 * 0) in a pull-to-refresh list. onCreate opens the database, reads the LoginBean from the intent,
 * binds qzAdapter to the shared qzList and loads the first page. Each load runs an XListTask: its
 * background step POSTs through queryX, and its UI-thread step parses "rows" into 13-element
 * string arrays in qzList. Pulling down resets start to 0 so the next result replaces the list;
 * pulling up advances start by 8 so the next result is appended.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.ralrenia.limitimadvance.tools.refresh.PullToRefreshLayout;
import com.ralrenia.limitimadvance.tools.refresh.PullableListView;
import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Silences the lint warning for the anonymous Handler subclasses created in MyListener.
 */
@SuppressLint("HandlerLeak")
public class SelfTDActivity extends Activity {
	public SQLiteDatabase db;
	SakSQLiteHelper sakHelper;
	LoginBean lb = null;
	PullToRefreshLayout ptrl = null;
	PullableListView qlv1 = null;
	/**
	 * Backing list shared with qzAdapter; XListTask changes it only on the UI thread and then
	 * notifies the adapter.
	 */
	private ArrayList<String[]> qzList = null;
	private SelfQZListAdapter qzAdapter = null;
	/**
	 * count is the page size sent to the server and start is the offset of the last page
	 * requested; onLoadMore steps start by 8 to match count.
	 */
	int old = 0, count = 8, start = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.self_td_job);
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION);
		// The same handle is given to the adapter below and closed in onDestroy, so the adapter
		// must not use it after that.
		db = sakHelper.getWritableDatabase();

		findViewById(R.id.button1).setOnClickListener(new ButtonClick1());
		// The caller must put a LoginBean under "login"; its name and password go with every
		// request.
		lb = (LoginBean) getIntent().getExtras().getSerializable("login");
		ptrl = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		qlv1 = (PullableListView) findViewById(R.id.content_view);
		ptrl.setOnRefreshListener(new MyListener());
		qzList = new ArrayList<String[]>();
		qzAdapter = new SelfQZListAdapter(this, qzList);
		qzAdapter.setDb(db);
		qzAdapter.setLb(lb);
		qzAdapter.setT("42");
		qlv1.setAdapter(qzAdapter);
		// Offset 0 marks a first page, so its result clears qzList before filling it.
		queryXList(start);
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	public void showMsg(String msg) {
		Toast.makeText(SelfTDActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	class ButtonClick1 implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * Blocks on the network, so it runs from XListTask's background step; any exception becomes
	 * the marker "error", which onPostExecute ignores.
	 */
	public String queryX(int s) {
		String result;
		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "type", "0" });
			query.add(new String[] { "start", s + "" });
			query.add(new String[] { "count", count + "" });
			query.add(new String[] { "k", lb.getLoginName() });
			query.add(new String[] { "v", lb.getPassword() });
			HttpTool ht = new HttpTool();
			result = ht.executePost("http://" + SakConfig.IP + ":"
					+ SakConfig.API_PORT + "/jmxClient/GetIncites", query);
		} catch (Exception e) {
			e.printStackTrace();
			result = "error";
		}
		return result;
	}

	public void queryXList(int s) {
		XListTask task = new XListTask();
		// from lets onPostExecute tell a first page (0), which replaces the list, from a later
		// page, which appends.
		task.from = s;
		task.execute(s);
	}

	class XListTask extends AsyncTask<Integer, Integer, String> {
		int from = 0;

		@Override
		protected String doInBackground(Integer... params) {
			publishProgress(0);
			String result;
			try {
				publishProgress(10);
				// Falls back to offset 8 only when no argument is given; queryXList always passes
				// one.
				int s = 8;
				if (params.length == 1) {
					s = params[0];
				}
				result = queryX(s);
				publishProgress(100);
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String res) {
			// An empty, "error" or "break" response leaves the current rows on screen unchanged.
			if (res.isEmpty() || res.equals("error") || res.equals("break")) {
			} else {
				try {
					JSONObject json = new JSONObject(res);
					JSONArray rows = json.getJSONArray("rows");
					// Clearing only after a response has parsed keeps the old rows visible when a
					// refresh fails.
					if (from == 0) {
						qzList.clear();
					}
					for (int i = 0; i < rows.length(); i++) {
						JSONObject newJob = (JSONObject) rows.get(i);
						String id = newJob.getLong("id") + "";
						String tit = newJob.getString("tit");
						String com = newJob.getString("com");
						String img = newJob.getString("img");
						String oth = newJob.getLong("oth") + "";
						String area = newJob.getString("area");
						String jtype = newJob.getString("jtype");
						String labels = newJob.getString("labels");
						String defImg = newJob.getBoolean("defImg") + "";
						String mps = newJob.getBoolean("mps") + "";
						String time = newJob.getString("time");
						// This screen's rows have no state, so index 11 stays empty while remark
						// fills index 12.
						String state = "";
						String remark = newJob.getString("remark");
						// Each row is stored as 13 strings in this fixed order; longs and booleans
						// become their text, e.g. true becomes "true".
						qzList.add(new String[] { id, tit, com, img, oth, area,
								jtype, labels, defImg, mps, time, state, remark });
					}
					// An empty later page (say start 16 with no rows) skips the redraw, but an
					// empty first page still redraws so the cleared list shows as empty.
					if (rows.length() > 0 || from == 0) {
						qzAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	class MyListener implements PullToRefreshLayout.OnRefreshListener {
		// 下拉刷新
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			// Resetting start makes the next result replace the list instead of appending to it.
			old = 0;
			start = 0;
			queryXList(start);
			// The refresh indicator closes after a fixed 1000 ms, whether or not the request has
			// finished.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}

		// 加载更多
		public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
			// After the first load, successive pulls request offsets 8, 16, 24 and so on.
			start += 8;
			queryXList(start);
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}
	}
}
