/*
 * Shows the signed-in user's profile in two tabbed lists and lets each field be edited on a
 * separate screen. onCreate reads the LoginBean passed as the "login" extra and wires the views in
 * buttonInit. It then starts InfoListTask, which posts the login name and password to the StuInfo
 * endpoint on a background thread. Back on the main thread, the task parses the JSON reply into
 * List1 (indexes 1–10) and List2 (indexes 11–27) and attaches their adapters. ButtonClick opens
 * SelfEditActivity with request code 50, and onActivityResult writes the returned value into the
 * row that matches the index, then refreshes that list.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class SelfInfoActivity extends Activity {

	View bt1 = null;
	TabHost tabHost = null;
	ScrollView sv = null;
	LoginBean lb = null;

	QZListView list1 = null;
	QZListView list2 = null;
	QZListView list3 = null;
	/**
	 * Rows for the first tab. Each array is {label, value, index}, where index is the 1-based
	 * number sent to the edit screen. The lists are assigned only in onPostExecute.
	 */
	private ArrayList<String[]> List1 = null;
	/**
	 * Rows for the second tab, with indexes 11 to 27; a row's position in this list is its index
	 * minus 11.
	 */
	private ArrayList<String[]> List2 = null;
	private SelfInfoListAdapter Adapter1 = null;
	private SelfInfoListAdapter Adapter2 = null;

	/**
	 * Must run after setContentView, because every lookup reads the inflated layout. A TabHost
	 * found by id needs setup() before addTab.
	 */
	public void buttonInit() {
		bt1 = this.findViewById(R.id.button1);
		sv = (ScrollView) this.findViewById(R.id.scrollView1);
		bt1.setOnClickListener(new ButtonClick1());

		tabHost = (TabHost) this.findViewById(R.id.tabHost);
		tabHost.setup();

		TabHost.TabSpec ts1 = tabHost.newTabSpec("必要资料");
		TabHost.TabSpec ts2 = tabHost.newTabSpec("扩展资料");
		ts1.setIndicator("必要资料");
		ts2.setIndicator("扩展资料");
		ts1.setContent(R.id.tab1);
		ts2.setContent(R.id.tab2);
		tabHost.addTab(ts1);
		tabHost.addTab(ts2);
		// Switching tabs scrolls the shared ScrollView back to the top, so the new tab shows its
		// first rows.
		tabHost.setOnTabChangedListener(new TabClick1());

		list1 = (QZListView) this.findViewById(R.id.list1);
		list2 = (QZListView) this.findViewById(R.id.list2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_self_info);

		// The starting screen must supply a LoginBean under "login". Its name and password feed
		// the profile request, and the bean is passed on to the edit screen.
		lb = (LoginBean) this.getIntent().getExtras().getSerializable("login");

		// Views are looked up before the task starts, because onPostExecute attaches adapters to
		// list1 and list2.
		buttonInit();
		queryInfoList();
	}

	@Override
	public void finish() {
		// Calling overridePendingTransition right after finish or startActivity replaces the
		// default animation with a fade in both directions.
		super.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one ButtonClick uses. Indexes 1 to 10 map to List1 positions 0 to
		// 9, and larger indexes map to List2 at index minus 11; for example, index 12 updates
		// List2 position 1, the phone row. A missing index defaults to 1, the first row. Only the
		// value slot s[1] changes before the adapter redraws.
		if (resultCode == RESULT_OK && requestCode == 50 && data != null) {
			int index = data.getIntExtra("index", 1);
			String value = data.getStringExtra("value");
			if (index <= 10) {
				String[] s = List1.get(index - 1);
				s[1] = value;
				Adapter1.notifyDataSetChanged();
			} else {
				String[] s = List2.get(index - 11);
				s[1] = value;
				Adapter2.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showLog(String msg) {
		// Null or empty text is replaced by "error" before it is logged at verbose level under the
		// tag "!".
		if (msg == null || msg.isEmpty())
			msg = "error";
		Log.v("!", msg);
	}

	public void showMsg(String msg) {
		Toast toast = Toast.makeText(SelfInfoActivity.this, msg,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			SelfInfoActivity.this.finish();
		}
	}

	class TabClick1 implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String arg0) {
			sv.smoothScrollTo(0, 0);
		}
	}

	/**
	 * Opens the edit screen for one field, passing the login, the row index and the current value.
	 * The edited value comes back through onActivityResult under request code 50.
	 */
	public void ButtonClick(int index, String value) {
		Intent intent = new Intent(this, SelfEditActivity.class);
		intent.putExtra("login", lb);
		intent.putExtra("index", index);
		intent.putExtra("value", value);
		startActivityForResult(intent, 50);
	}

	/**
	 * Called from InfoListTask's background thread. Credentials are sent as the form pairs "k" and
	 * "v", and any exception turns into the string "error", which onPostExecute treats as no data.
	 */
	public String queryInfo() {
		String res = "";
		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "k", lb.getLoginName() });
			query.add(new String[] { "v", lb.getPassword() });
			HttpTool ht = new HttpTool();
			res = ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.API_PORT
					+ "/jmxClient/StuInfo", query);
		} catch (Exception e) {
			e.printStackTrace();
			res = "error";
		}
		return res;
	}

	public void queryInfoList() {
		InfoListTask task = new InfoListTask();
		task.execute();
	}

	/**
	 * Fetches the profile on a background thread and builds both lists on the main thread. The
	 * published progress values go unused, because onProgressUpdate is not overridden.
	 */
	class InfoListTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			publishProgress(0);
			String res = "";
			try {
				publishProgress(10);
				res = queryInfo();
				publishProgress(100);
			} catch (Exception e) {
				e.printStackTrace();
				res = "error";
			}
			return res;
		}

		@Override
		protected void onPostExecute(final String res) {
			// Empty text, "error" and "break" all mean there is no usable reply, and the lists
			// stay as they were. A missing JSON key throws before List1 is reassigned, so old rows
			// also survive a partial reply.
			if (!res.isEmpty() && !res.equals("error")
					&& !res.equals("break")) {
				try {
					JSONObject json = new JSONObject(res);
					String userName = json.getString("userName");
					String sex = json.getString("sex");
					String birthday = json.getString("birthday");
					String nativePlace = json.getString("nativePlace");
					String graduateSchool = json.getString("graduateSchool");
					String pro = json.getString("pro");
					// Only the intro arrives URL-encoded, so only it is decoded, as UTF-8.
					String intro = URLDecoder.decode(json.getString("intro"),"UTF-8");

					String area = json.getString("area");
					String ztype = json.getString("ztype");
					String salary = json.getString("salary");
					String degree = json.getString("degree");
					String tel = json.getString("tel");
					String email = json.getString("email");
					String driverType = json.getString("driverType");
					String technicalTitle = json.getString("technicalTitle");
					String testCertification = json
							.getString("testCertification");

					String nation = json.getString("nation");
					String height = json.getString("height");
					String weight = json.getString("weight");
					String politicalLandscape = json.getString("politicalLandscape");
					String religiousBelieve = json.getString("religiousBelieve");
					String health = json.getString("health");
					// The certificate type is fixed here rather than read from the reply.
					String certificateType = "身份证";
					String certificateNum = json.getString("certificateNum");
					String computerLevel = json.getString("computerLevel");
					String experience = json.getString("experience");
					String worknature = json.getString("worknature");

					List1 = new ArrayList<String[]>();
					List2 = new ArrayList<String[]>();

					// The third element is the index the edit screen receives and that
					// onActivityResult maps back to a list position. The numbering must stay
					// consecutive, and the split at 10 must match that method.
					List1.add(new String[] { "真实姓名", userName, "1" });
					List1.add(new String[] { "真实性别", sex, "2" });
					List1.add(new String[] { "生日", birthday, "3" });
					List1.add(new String[] { "籍贯", nativePlace, "4" });
					List1.add(new String[] { "毕业院校", graduateSchool, "5" });
					List1.add(new String[] { "所学专业", pro, "6" });
					List1.add(new String[] { "个人简介", intro, "7" });
					List1.add(new String[] { "工作地点", area, "8" });
					List1.add(new String[] { "职位意向", ztype, "9" });
					List1.add(new String[] { "期望薪水", salary, "10" });
					List2.add(new String[] { "学历", degree, "11" });
					List2.add(new String[] { "电话", tel, "12" });
					List2.add(new String[] { "电子邮箱", email, "13" });
					List2.add(new String[] { "驾照类型", driverType, "14" });
					List2.add(new String[] { "技术职称", technicalTitle, "15" });
					List2.add(new String[] { "考试认证", testCertification, "16" });
					List2.add(new String[] { "民族", nation, "17" });
					List2.add(new String[] { "身高", height, "18" });
					List2.add(new String[] { "体重", weight, "19" });
					List2.add(new String[] { "政治面貌", politicalLandscape, "20" });
					List2.add(new String[] { "宗教信仰", religiousBelieve, "21" });
					List2.add(new String[] { "健康状态", health, "22" });
					List2.add(new String[] { "证件类型", certificateType, "23" });
					List2.add(new String[] { "证件号码", certificateNum, "24" });
					List2.add(new String[] { "电脑水平", computerLevel, "25" });
					List2.add(new String[] { "工作经验", experience, "26" });
					List2.add(new String[] { "工作性质", worknature, "27" });
					// Fresh adapters are built for each successful reply and attached to the views
					// found in buttonInit.
					Adapter1 = new SelfInfoListAdapter(SelfInfoActivity.this, List1);
					Adapter2 = new SelfInfoListAdapter(SelfInfoActivity.this, List2);
					list1.setAdapter(Adapter1);
					list2.setAdapter(Adapter2);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
