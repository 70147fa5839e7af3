/*
 * Shows a paged list of records fetched from the GetNJ endpoint, filtered by the user's city, with
 * pull-to-refresh and load-more. onCreate opens the local database, reads the login bean from the
 * launching intent, attaches a QZListAdapter over qzList and requests the first page. NewListTask
 * posts the request off the main thread, then onPostExecute converts the JSON rows into string
 * arrays and appends them, clearing the list when the page offset is 0. The start field is the
 * shared offset; refresh resets it to 0 and load-more advances it by count.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.ralrenia.limitimadvance.tools.refresh.PullToRefreshLayout;
import com.ralrenia.limitimadvance.tools.refresh.PullableListView;
import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class HomeNewActivity extends Activity{
	SakSQLiteHelper sakHelper;
	/**
	 * Opened in onCreate and closed in onDestroy; the adapter is handed this same instance, so it
	 * must not use it after the activity is gone.
	 */
	public SQLiteDatabase db;
	LoginBean lb = null;
	PullToRefreshLayout ptrl = null;
	PullableListView qlv1 = null;
	private ArrayList<String[]> qzList = null;
	private QZListAdapter qzAdapter = null;
	int old = 0;
	int count = 8;//读取条数
	/**
	 * The page offset: 0 on first load and on refresh, then 8, 16 and so on as each load-more adds
	 * count before requesting.
	 */
	int start = 0; //读取开始计数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉title
		setContentView(R.layout.home_new_job);
		
		sakHelper = new SakSQLiteHelper(this,
				SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();
		
		findViewById(R.id.button1).setOnClickListener(new ButtonClick1());
		
		// Requires extras with a "login" LoginBean on the launching intent; without any extras,
		// getExtras returns null and this throws.
		lb = (LoginBean) getIntent().getExtras().getSerializable("login");
		
		ptrl = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		qlv1 = (PullableListView) findViewById(R.id.content_view);
		ptrl.setOnRefreshListener(new MyListener());
		
		qzList = new ArrayList<String[]>();
		qzAdapter = new QZListAdapter(HomeNewActivity.this, qzList);
		qzAdapter.setDb(db);
		qzAdapter.setLb(lb);
		qlv1.setAdapter(qzAdapter);
		
		queryNewList(start);
		
	}
	
	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
	
	public void showMsg(String msg){
		Toast.makeText(HomeNewActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Runs on the worker thread. It sends the city value, start, count, and the login name and
	 * password as k and v, then returns the raw response, or "error" on any exception.
	 */
	public String queryNew(int s) {
		String result = "";
		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "city", lb.getCityValue() });
			query.add(new String[] { "start", s + "" });
			query.add(new String[] { "count", count + "" });
			query.add(new String[] { "k", lb.getLoginName() });
			query.add(new String[] { "v", lb.getPassword() });
			HttpTool ht = new HttpTool();
			result = ht.executePost("http://" + SakConfig.IP + ":"
					+ SakConfig.API_PORT + "/jmxClient/GetNJ", query);
		} catch (Exception e) {
			e.printStackTrace();
			result = "error";
		}
		return result;
	}
	
	public void queryNewList(int s){
		NewListTask task = new NewListTask();
		// Remembers the requested offset so onPostExecute can decide whether to clear the list.
		task.from = s;
		task.execute(new Integer[]{s});
	}
	
	class NewListTask extends AsyncTask<Integer, Integer, String> {
		int from = 0;

		@Override
		protected String doInBackground(Integer... arg) {
			publishProgress(0);
			String result = "";
			try {
				publishProgress(10);
				// 0 is used only when not exactly one argument is passed, which would request the
				// first page.
				int s = 0;
				if(arg.length==1){
					s = arg[0];
				}
				result = queryNew(s);
				publishProgress(100);
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String res) {

			// Empty, "error" and "break" results leave the list unchanged and give no message.
			if (res.isEmpty() || res.equals("error") || res.equals("break")) {

			} else {
				try {
					JSONObject json = new JSONObject(res);
			    	JSONArray rows = json.getJSONArray("rows");
			    	// A page from offset 0 replaces the list, and later pages are appended after
			    	// the existing rows.
			    	if(from == 0){
				    	qzList.clear();
			    	}
			    	for(int i=0; i<rows.length(); i++){
			    		JSONObject newJob = (JSONObject) rows.get(i);
			    		String id = "" + newJob.getLong("id");
			    		String tit = newJob.getString("tit");
			    		String com = newJob.getString("com");
			    		String img = newJob.getString("img");
			    		String oth = "" + newJob.getLong("oth");
			    		String area = newJob.getString("area");
			    		String jtype = newJob.getString("jtype");
			    		String labels = newJob.getString("labels");
			    		String defImg = "" + newJob.getBoolean("defImg");
			    		String mps = "" + newJob.getBoolean("mps");
			    		String time = newJob.getString("time");
			    		// Positional order: id, tit, com, img, oth, area, jtype, labels, defImg,
			    		// mps, time. Numeric and boolean fields become strings; for example, id 15
			    		// becomes "15" and defImg true becomes "true".
			    		qzList.add(new String[] { id, tit, com, img, oth, area, jtype, labels, defImg, mps, time });
			    	}
			    	// Redraws when rows arrived, and also on a first page with none, so a cleared
			    	// list is shown empty.
			    	if(rows.length()>0 || from == 0){
			    		qzAdapter.notifyDataSetChanged();
			    	}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	
	/**
	 * 返回
	 */
	class ButtonClick1 implements OnClickListener {
		@Override
		public void onClick(View v) {
			HomeNewActivity.this.finish();
		}
	}
	
	/**
	 * 下拉刷新与加载更多
	 */
	class MyListener implements PullToRefreshLayout.OnRefreshListener{
		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			// 下拉刷新操作
			old = 0;
			start = 0;
			queryNewList(start);
			// Ends the refresh indicator after a fixed 1000 ms on the main thread, regardless of
			// when the task completes.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 千万别忘了告诉控件刷新完毕了哦！
					pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}

		@Override
		public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
			// 加载更多操作
			start+=count;
			queryNewList(start);
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 千万别忘了告诉控件刷新完毕了哦！
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}

	}

}
