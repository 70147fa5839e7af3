/*
 * Main screen with three tab pages, for sessions, contacts and discovery, and the launchers for
 * the other screens. It needs a "login" extra, opens its own database connection, starts
 * IMService, shows the cached session and contact lists, and then reloads contacts from the
 * server. IMService writes messages from another component, so while resumed a background thread
 * polls a summary of msg_list every 300 ms and re-queries the session list on the UI thread when
 * that summary changes. Contact actions post to the /IMUsers/ endpoints through ActionTask and
 * then refresh user_list. Results from the launched screens are routed by request code.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.MD5;
import com.ralrenia.util.SakConfig;
import com.ralrenia.util.SakMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面: 会话, 联系人, 发现; 其余页面从这里打开
 */
public class MainActivity extends Activity {

	/**
	 * This screen's own connection, closed in onDestroy.
	 */
	public SQLiteDatabase db;
	public LoginBean lb;

	SakSQLiteHelper sakHelper;

	/**
	 * Pages in tab order: page i is moudles[i].
	 */
	View[] moudles;
	/**
	 * The three city buttons, which all show the same label.
	 */
	Button[] scans;
	ListView sList;
	ListView uList;
	EditText keyword;
	Spinner area;

	List<ListBean> sessionList = new ArrayList<ListBean>();
	List<ListBean> friendList = new ArrayList<ListBean>();
	List<ListBean> groupList = new ArrayList<ListBean>();
	/**
	 * Chooses whether uList shows groups or friends.
	 */
	boolean showGroup = false;

	/**
	 * Created on the UI thread, so the watcher's posts run there.
	 */
	Handler handler = new Handler();
	// 监视消息表, 新消息到来时刷新会话列表
	Thread watcher = null;
	/**
	 * Last summary seen. Set by onResume and updated by the watcher thread.
	 */
	String lastSeen = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();

		// Throws if the activity was started without extras.
		lb = (LoginBean) getIntent().getExtras().getSerializable("login");

		buttonInit();

		// Cached lists are shown at once; FriendListTask refreshes them after its request.
		querySessionList();
		queryUserList();

		// 通讯服务, 收到的消息存入msg_list/session_list
		startService(new Intent(this, IMService.class));

		new FriendListTask().execute();
	}

	public void buttonInit() {
		moudles = new View[] { findViewById(R.id.moudle2), findViewById(R.id.moudle3), findViewById(R.id.moudle4) };
		int[] tabs = { R.id.button0, R.id.button1, R.id.button2 };
		for (int i = 0; i < tabs.length; i++) {
			final int page = i;
			findViewById(tabs[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPage(page);
				}
			});
		}
		// A request code of 0 starts the screen without a result. Any other code is routed in
		// onActivityResult.
		findViewById(R.id.button3).setOnClickListener(new StartClick(ShowWebNewActivity.class, 80));
		findViewById(R.id.button4).setOnClickListener(new StartClick(MainNewActivity.class, 70));
		findViewById(R.id.button5).setOnClickListener(new StartClick(SelfActivity.class, 10));

		scans = new Button[] { (Button) findViewById(R.id.s_scan), (Button) findViewById(R.id.u_scan),
				(Button) findViewById(R.id.f_scan) };
		for (Button b : scans) {
			b.setOnClickListener(new StartClick(ChooseCityActivity.class, 30));
		}
		findViewById(R.id.s_link).setOnClickListener(new StartClick(SelfInfoActivity.class, 20));
		findViewById(R.id.f_link).setOnClickListener(new StartClick(SelfInfoActivity.class, 20));
		findViewById(R.id.u_link).setOnClickListener(new StartClick(AddGroupActivity.class, 60));

		sList = (ListView) findViewById(R.id.s_list1);
		uList = (ListView) findViewById(R.id.u_list1);
		findViewById(R.id.u_button1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showGroup = false;
				showUserList();
			}
		});
		findViewById(R.id.u_button2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showGroup = true;
				showUserList();
			}
		});
		findViewById(R.id.u_button3).setOnClickListener(new StartClick(AddFriendActivity.class, 40));
		findViewById(R.id.u_button4).setOnClickListener(new StartClick(CreateGroupActivity.class, 50));

		keyword = (EditText) findViewById(R.id.keyword);
		area = (Spinner) findViewById(R.id.area);
		// The positions of R.array.gzdq must line up with R.array.gzdqid, which showCity and the
		// search launcher index by the same position.
		area.setAdapter(ArrayAdapter.createFromResource(this, R.array.gzdq, android.R.layout.simple_spinner_item));
		findViewById(R.id.f_button1).setOnClickListener(new StartClick(HomeNewActivity.class, 0));
		findViewById(R.id.f_button2).setOnClickListener(new StartClick(HomeGoodActivity.class, 0));
		findViewById(R.id.f_button3).setOnClickListener(new StartClick(HomeXSActivity.class, 0));
		findViewById(R.id.f_button4).setOnClickListener(new StartClick(HomeSearchActivity.class, 0));
		showCity();
	}

	public void showPage(int page) {
		for (int i = 0; i < moudles.length; i++) {
			moudles[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
		}
	}

	public void showCity() {
		for (Button b : scans) {
			// A null or empty city shows a placeholder label.
			b.setText(lb.getCity() == null || lb.getCity().isEmpty() ? "城市" : lb.getCity());
		}
		String[] ids = getResources().getStringArray(R.array.gzdqid);
		for (int i = 0; i < ids.length; i++) {
			// If no id matches, the spinner keeps its current selection.
			if (ids[i].equals(lb.getCityValue())) {
				area.setSelection(i);
			}
		}
	}

	// 打开其他页面, 带上登录信息
	class StartClick implements OnClickListener {
		Class<?> target;
		int requestCode;

		StartClick(Class<?> target, int requestCode) {
			this.target = target;
			this.requestCode = requestCode;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, target);
			intent.putExtra("login", lb);
			if (target == ShowWebNewActivity.class) {
				intent.putExtra("url", SakConfig.QZ_URL);
				intent.putExtra("uid", lb.getUid());
				intent.putExtra("username", lb.getLoginName());
			} else if (target == HomeSearchActivity.class) {
				intent.putExtra("zid", "");
				// Sends the id at the spinner's position, not the label shown.
				intent.putExtra("area", getResources().getStringArray(R.array.gzdqid)[area.getSelectedItemPosition()]);
				intent.putExtra("keyword", keyword.getText().toString());
			}
			if (requestCode == 0) {
				startActivity(intent);
			} else {
				startActivityForResult(intent, requestCode);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled screens, and results without data, are ignored.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 1000 || requestCode == 2000 || requestCode == 4000) {
			querySessionList();
			queryUserList();
		} else if (requestCode == 10) {
			// The returned copy replaces lb. A state of 0 means the user logged out there.
			lb = (LoginBean) data.getSerializableExtra("login");
			if (lb.getState() == 0) {
				logout();
			}
		} else if (requestCode == 30) {
			lb.setCity(data.getStringExtra("city"));
			lb.setCityValue(data.getStringExtra("cityValue"));
			// Persists the chosen city so that later logins start with it.
			db.execSQL("update login_info set city=?, cityValue=? where uid=?",
					new Object[] { lb.getCity(), lb.getCityValue(), lb.getUid() });
			showCity();
		} else if (requestCode == 40) {
			// "f" equal to "0" adds by login name (valueType 0); any other value adds by user name
			// (valueType 1).
			if (data.getStringExtra("f").equals("0")) {
				action("ClientFriends", "valueType", "0", "value", data.getStringExtra("fln"));
			} else {
				action("ClientFriends", "valueType", "1", "value", data.getStringExtra("fun"));
			}
		} else if (requestCode == 50) {
			action("ClientCreateGroup", "value", data.getStringExtra("gname"));
		} else if (requestCode == 60) {
			// Joining a group uses the same endpoint with valueType 2.
			action("ClientFriends", "valueType", "2", "value", data.getStringExtra("gid"));
		}
	}

	// 注销: 状态置0, 回到登录界面
	public void logout() {
		// Sets state 0 on every login_info row. The service is stopped before the login screen
		// opens.
		db.execSQL("update login_info set state=?", new Object[] { 0 });
		stopService(new Intent(this, IMService.class));
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The baseline is taken first, so the thread reacts only to later changes.
		lastSeen = msgSign();
		watcher = new Thread() {
			public void run() {
				// The loop runs while this thread is still the one held in watcher. onPause and
				// onDestroy clear the field, so an old thread ends after its current sleep, and
				// onResume starts a new one.
				while (watcher == this) {
					try {
						Thread.sleep(300);
						String seen = msgSign();
						if (!seen.equals(lastSeen)) {
							lastSeen = seen;
							handler.post(new Runnable() {
								public void run() {
									querySessionList();
								}
							});
						}
					} catch (Exception e) {
						// Any exception, such as an interrupt or a failed query, ends the thread.
						return;
					}
				}
			}
		};
		watcher.start();
	}

	// 消息表与会话表的变化标记
	String msgSign() {
		// The summary combines the highest id, the row count, the sum of msgState and the session
		// count, for example "35,35,70,4". A new message raises the id and the count, a state
		// change such as 4→1 changes the sum, and a new session changes the last part.
		Cursor c = db.rawQuery("select ifnull(max(id), 0), count(*), ifnull(sum(msgState), 0), (select count(*) from session_list) from msg_list", null);
		c.moveToFirst();
		String sign = c.getLong(0) + "," + c.getLong(1) + "," + c.getLong(2) + "," + c.getLong(3);
		c.close();
		return sign;
	}

	@Override
	protected void onPause() {
		watcher = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		watcher = null;
		db.close();
		super.onDestroy();
	}

	// ------------------------------------------------------会话列表
	public void querySessionList() {
		sessionList.clear();
		Cursor c = db.rawQuery("select uid from session_list", null);
		while (c.moveToNext()) {
			sessionList.add(getSession(c.getLong(0)));
		}
		c.close();
		// Newest first, by comparing time strings as text, so times must be stored in a format
		// whose text order is time order. Sessions without messages have time "" and sort last.
		Collections.sort(sessionList, new Comparator<ListBean>() {
			@Override
			public int compare(ListBean a, ListBean b) {
				return b.getTime().compareTo(a.getTime());
			}
		});
		sList.setAdapter(new SessionListAdapter(this, sessionList, null));
	}

	// 会话一行: 对象资料与最新的一条消息
	public ListBean getSession(long uid) {
		ListBean bean = getListBean(uid);
		// -1 stays when the session has no message.
		bean.setState(-1);
		// Groups (type 2) take their newest message by gid. Others take one-to-one rows for that
		// uid only.
		String where = bean.getType() == 2 ? "gid=?" : "uid=? and gid=0";
		Cursor c = db.rawQuery("select msg, msgType, time, msgState, fromType from msg_list where " + where
				+ " order by time desc, id desc limit 1", new String[] { uid + "" });
		if (c.moveToFirst()) {
			int type = c.getInt(1);
			String[] names = { "", "", "[语音]", "[表情]", "[图片]", "[位置]", "[链接]", "[卡片]" };
			// Type 1, and any type of 8 or above, show the text itself. Types 2–7 show a label,
			// and type 0 shows "". For example, type 4 shows the image label.
			bean.setMsg(type == 1 || type >= names.length ? nvl(c.getString(0)) : names[type]);
			bean.setTime(nvl(c.getString(2)));
			// An incoming message reads as -1 once read (3) and as 5 before that. For own messages
			// the row's state is used: 0 failed, 1 sent, 2 delivered, 3 read, 4 sending.
			if (c.getInt(4) == 1) {
				bean.setState(c.getInt(3) == 3 ? -1 : 5);
			} else {
				bean.setState(c.getInt(3));
			}
		}
		c.close();
		return bean;
	}

	public ListBean getListBean(long uid) {
		ListBean bean = null;
		// Both tables are queried, but the first match (user_list) wins.
		for (String t : new String[] { "user_list", "temp_list" }) {
			Cursor c = db.rawQuery("select * from " + t + " where uid=?", new String[] { uid + "" });
			if (bean == null && c.moveToFirst()) {
				bean = readBean(c);
			}
			c.close();
		}
		// Unknown uids show their digits as the name, with the same last-digit type rule that
		// IMService.getTar uses.
		if (bean == null) {
			bean = new ListBean();
			bean.setUid(uid);
			bean.setUserName(uid + "");
			long d = uid % 10;
			bean.setType(d == 3 ? 1 : d == 0 ? 2 : 0);
		}
		return bean;
	}

	ListBean readBean(Cursor c) {
		ListBean bean = new ListBean();
		bean.setUid(c.getLong(0));
		bean.setUserName(nvl(c.getString(1)));
		bean.setSign(nvl(c.getString(2)));
		bean.setMenu(nvl(c.getString(3)));
		bean.setImg(nvl(c.getString(4)));
		bean.setImgb(nvl(c.getString(5)));
		bean.setType(c.getInt(6));
		bean.setRemark(nvl(c.getString(7)));
		// Column 8 holds guid in user_list.
		bean.setGuid(c.getLong(8));
		return bean;
	}

	String nvl(String s) {
		return s == null ? "" : s;
	}

	// ------------------------------------------------------联系人列表
	public void queryUserList() {
		friendList.clear();
		groupList.clear();
		Cursor c = db.rawQuery("select * from user_list", null);
		while (c.moveToNext()) {
			ListBean bean = readBean(c);
			(bean.getType() == 2 ? groupList : friendList).add(bean);
		}
		c.close();
		showUserList();
	}

	public void showUserList() {
		if (showGroup) {
			uList.setAdapter(new GroupListAdapter(this, groupList, null));
		} else {
			uList.setAdapter(new UserListAdapter(this, friendList, null));
		}
	}

	// 从服务器取好友与群组, 存入user_list
	class FriendListTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "loginName", lb.getLoginName() });
			// The password is sent as the MD5.getMD5 value of its bytes, not as plain text.
			query.add(new String[] { "password", MD5.getMD5(lb.getPassword().getBytes()) });
			HttpTool ht = new HttpTool();
			return ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientFriendList", query);
		}

		@Override
		protected void onPostExecute(String res) {
			try {
				JSONObject result = new JSONObject(res);
				if (!result.getBoolean("success")) {
					showMsg(SakMsg.getMsg(result.getString("msg")));
					return;
				}
				JSONArray list = result.getJSONArray("list");
				// The table is cleared and refilled only after a successful response.
				db.execSQL("delete from user_list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject u = list.getJSONObject(i);
					db.execSQL("insert into user_list(uid, userName, sign, menu, img, imgb, type, remark, guid) values(?, ?, ?, ?, ?, ?, ?, ?, ?)",
							new Object[] { u.getLong("uid"), u.getString("userName"), u.getString("sign"),
									u.getString("menu"), u.getString("img"), u.getString("imgb"), u.getInt("type"),
									u.getString("remark"), u.getLong("guid") });
				}
				queryUserList();
				querySessionList();
			} catch (Exception e) {
				e.printStackTrace();
				showMsg("friend list error");
			}
		}
	}

	// ------------------------------------------------------列表操作
	public void deleteSessionList(long uid) {
		// Only the session row goes; its messages stay in msg_list.
		db.execSQL("delete from session_list where uid=?", new Object[] { uid });
		querySessionList();
	}

	public void addFriend(String name) {
		action("ClientFriends", "valueType", "1", "value", name);
	}

	public void delFriend(String uid) {
		action("ClientDelFriend", "value", uid);
	}

	public void exitGroup(String gid) {
		action("ClientExitGroup", "value", gid);
	}

	public void delGroup(String gid) {
		action("ClientDelGroup", "value", gid);
	}

	public void action(String... params) {
		new ActionTask().execute(params);
	}

	// 参数: 接口名, 然后是成对的参数名与值
	class ActionTask extends AsyncTask<String, Integer, String> {
		String ep;
		String value;

		@Override
		protected String doInBackground(String... params) {
			ep = params[0];
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "loginName", lb.getLoginName() });
			query.add(new String[] { "password", MD5.getMD5(lb.getPassword().getBytes()) });
			// Arguments from index 1 on are read as name/value pairs, and an unpaired last
			// argument is dropped. value keeps the last pair's value. For example,
			// ("ClientDelFriend", "value", "42") gives value "42".
			for (int i = 1; i + 1 < params.length; i += 2) {
				query.add(new String[] { params[i], params[i + 1] });
				value = params[i + 1];
			}
			HttpTool ht = new HttpTool();
			return ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/" + ep, query);
		}

		@Override
		protected void onPostExecute(String res) {
			try {
				JSONObject result = new JSONObject(res);
				if (result.getBoolean("success")) {
					// Delete and exit endpoints remove the row locally by value. Every other
					// endpoint reloads the whole list from the server.
					if (ep.startsWith("ClientDel") || ep.equals("ClientExitGroup")) {
						db.execSQL("delete from user_list where uid=?", new Object[] { value });
						queryUserList();
					} else {
						new FriendListTask().execute();
					}
					showMsg("操作成功");
				} else {
					showMsg(SakMsg.getMsg(result.getString("msg")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				showMsg(ep + " error");
			}
		}
	}

	public void showLog(String msg) {
		// A null or empty message is logged as "error".
		Log.v("!", msg == null || msg.isEmpty() ? "error" : msg);
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
