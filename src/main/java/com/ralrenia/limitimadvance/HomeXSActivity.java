/*
 * Shows a paged list of jobs for the logged-in user's city, fetched from the MpsJobs endpoint.
 * queryXSList starts an XSListTask. Its worker thread calls queryXS to POST the city, offset, page
 * size and login fields, and its onPostExecute parses the JSON rows into qzList, the list
 * QZListAdapter displays. Pull-down refresh resets start to 0 so results replace the list, and
 * pull-up adds count to start so results are appended. The database opened in onCreate is given to
 * the adapter and closed in onDestroy.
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

@SuppressLint("HandlerLeak")
public class HomeXSActivity extends Activity{
	SakSQLiteHelper sakHelper;
	public SQLiteDatabase db;
	LoginBean lb = null;
	
	//下拉刷新控件
    PullToRefreshLayout ptrl = null;
    
    PullableListView qlv1 = null;
    /**
     * Rows are 11-element arrays in the order id, tit, com, img, oth, area, jtype, labels, defImg,
     * mps, time, the same layout the search screen builds for this adapter.
     */
    private ArrayList<String[]> qzList = null;
    private QZListAdapter qzAdapter = null;
    
    int old = 0;
    
    /**
     * Page size; offsets step through 0, 8, 16 as pages are loaded.
     */
    int count = 8;
	int start = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		this.setContentView(R.layout.home_xs_job);
		sakHelper = new SakSQLiteHelper(this,SakConfig.DATABASE_NAME,null,SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();
		
		this.findViewById(R.id.button1).setOnClickListener(new ButtonClick1());
		
		Bundle bundle = this.getIntent().getExtras();
		// Only the login is read from the extras; the city is taken from it at request time.
		lb = (LoginBean) bundle.getSerializable("login");
		
		ptrl = (PullToRefreshLayout) findViewById(R.id.refresh_view);
	    qlv1 = (PullableListView) findViewById(R.id.content_view);
	    ptrl.setOnRefreshListener(new MyListener());	
	    
	    qzList = new ArrayList<String[]>();
		qzAdapter = new QZListAdapter(this,qzList);
		qzAdapter.setDb(db);
		qzAdapter.setLb(lb);
		qlv1.setAdapter(qzAdapter);
		
		queryXSList(this.start);
	}
	
	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	public void showMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	class ButtonClick1 implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			HomeXSActivity.this.finish();
		}
	}
	
	class MyListener implements PullToRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			// A zero offset makes the next task clear the list before adding rows.
			old = 0;
			start = 0;
			queryXSList(start);
			// 下拉刷新操作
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
			// E.g. after two pull-ups start is 16, and that task appends to the list.
			start += count;
			queryXSList(start);
			// 加载操作
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 千万别忘了告诉控件加载完毕了哦！
					pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}

	}
	
	public String queryXS(int start){
		String result = "";
		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			// Every request needs lb. If it is null, the call throws here and the method returns
			// "error".
			query.add(new String[]{"city",lb.getCityValue()});
			query.add(new String[]{"start",start+""});
			query.add(new String[]{"count",count+""});
			query.add(new String[]{"k",lb.getLoginName()});
			query.add(new String[]{"v",lb.getPassword()});
			HttpTool ht = new HttpTool();
			result = ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.API_PORT + "/jmxClient/MpsJobs", query);
		}catch (Exception e) {
			e.printStackTrace();
			result = "error";
		}
		return result;
	}
	
	public void queryXSList(int start){
		XSListTask task = new XSListTask();
		// Kept on the task so onPostExecute uses the offset this request was made with, not the
		// current value of start.
		task.from = start;
		task.execute(start);
	}
	
	class XSListTask extends AsyncTask<Integer, Integer, String> {
		int from = 0;
		@Override
		protected String doInBackground(Integer... params) {
			publishProgress(0);
			String result = "";
			try {
				publishProgress(10);
				int start = 8;
				if(params.length == 1){
					start = params[0];
				}	
				result = queryXS(start);
				publishProgress(100);
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}
		
		@Override  
        protected void onPostExecute(String res) {
			// These results mean no data, so the current list stays as it is.
			if(res.isEmpty() || res.equals("error") || res.equals("break")){
				return;
			}
			try{
				JSONObject json = new JSONObject(res);
				JSONArray rows = json.getJSONArray("rows");
				// Only the first page clears earlier rows.
				if(from==0){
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
					// Every row from this endpoint gets "true" in the mps slot; the value is not
					// read from the JSON.
					String mps = "true";
					String time = newJob.getString("time");
					qzList.add(new String[]{id,tit,com,img,oth,area,jtype,labels,defImg,mps,time});
				}
				// An empty first page still redraws so the cleared list is shown; an empty later
				// page changes nothing.
				if(rows.length() > 0 || from == 0){
					qzAdapter.notifyDataSetChanged();
				}				
			}catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
}
