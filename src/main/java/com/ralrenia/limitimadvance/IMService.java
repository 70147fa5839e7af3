/*
 * Runs the messaging connections for the last logged-in account and keeps the local msg_list and
 * session_list tables in step with what is sent and received. On creation it reads login_info.
 * Only when a login name and password are present does it start two connections. The LimitIMRev
 * connection carries one-to-one messages, receipts and notices, and the SakManager carries group
 * messages and menu clicks. Each outgoing message is first inserted with mid 0 and msgState 4,
 * then updated when its send result arrives (1 or 0, or 2 for group sends) and again when receipts
 * arrive (2 or 3). A receipt that arrives before its send result waits in pending. Screens call in
 * through the forService binder, and the service answers through the one registered forActivity
 * with refresh, prompt and state calls. The database methods share the service's lock, and db is
 * set to null on destroy so that later callbacks skip their writes.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.ralrenia.limitimadvance.aidl.forActivity;
import com.ralrenia.limitimadvance.aidl.forService;
import com.ralrenia.limitimadvance.socket.SakManager;
import com.ralrenia.sak.LimitIMRev;
import com.ralrenia.sak.listener.OnGetFFListener;
import com.ralrenia.sak.listener.OnGetFFSListener;
import com.ralrenia.sak.listener.OnGetMsgListener;
import com.ralrenia.sak.listener.OnGetMsgSListener;
import com.ralrenia.sak.listener.OnGetMsgStateListener;
import com.ralrenia.sak.listener.OnGetNoticeListener;
import com.ralrenia.sak.listener.OnSendImageListener;
import com.ralrenia.sak.listener.OnSendListener;
import com.ralrenia.sak.listener.OnStateChangeListener;
import com.ralrenia.sak.socket.SakIMUdpTempBean;
import com.ralrenia.sak.socket.SakMsgBean;
import com.ralrenia.util.AES;
import com.ralrenia.util.DateFormat;
import com.ralrenia.util.HttpTool;
import com.ralrenia.util.NumAByteArray;
import com.ralrenia.util.SakConfig;
import com.ralrenia.util.StrWithByte;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 即时通讯服务：一对一消息走 LimitIMRev，群消息和菜单点击走 SakManager，
 * 收发的消息写入 msg_list，并通知绑定的聊天界面刷新
 */
public class IMService extends Service implements OnStateChangeListener, OnSendListener, OnGetMsgStateListener,
		OnGetMsgListener, OnGetMsgSListener, OnGetFFListener, OnGetFFSListener, OnSendImageListener, OnGetNoticeListener {

	/**
	 * One-to-one connection. It stays null when no login is stored, and is set back to null by
	 * stopIM. Binder methods reach it through im(), which turns null into a RemoteException.
	 */
	private LimitIMRev limitIM = null;
	/**
	 * Group and menu connection. It is null in the same cases as limitIM.
	 */
	SakManager sm = null;
	/**
	 * Volatile because binder calls set it while connection callbacks read it. Every reader copies
	 * it to a local before the null check, so a concurrent clear cannot null it between the check
	 * and the call.
	 */
	private volatile forActivity callback = null;
	/**
	 * Opened in onCreate and closed in onDestroy. The field db is also read outside the lock, but
	 * it is only written under the lock.
	 */
	private SakSQLiteHelper sakHelper = null;
	private SQLiteDatabase db = null;
	/**
	 * Filled by queryLogin. It supplies the credentials, the own uid for group rows, the key for
	 * profile requests, and the "login" extra for pop-up screens.
	 */
	private LoginBean lb = new LoginBean();

	// 正在显示的聊天对象（没有时为 -1）
	private volatile long openUid = -1;
	// 通过 SakManager 发出、等待结果的本地消息 id
	private HashSet<Long> sakIds = new HashSet<Long>();
	// 群大图：本地 id -> {小图, 大图}
	private HashMap<Long, byte[][]> bigMap = new HashMap<Long, byte[][]>();
	// 先于发送结果到达的回执：mid -> 状态
	private HashMap<Long, Integer> pending = new HashMap<Long, Integer>();

	@Override
	public void onCreate() {
		super.onCreate();
		// The database must be open before queryLogin reads login_info from it.
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();
		queryLogin();
		// Resume, pause and destroy events keep openUid current and clear a stale callback.
		getApplication().registerActivityLifecycleCallbacks(life);
		String name = lb.getLoginName();
		String pass = lb.getPassword();
		// With no stored name, or a null password, neither connection starts, and getState reports
		// -2.
		if (name != null && !name.isEmpty() && pass != null) {
			// ANDROID_ID is used as the device id. A null value is replaced with an empty string.
			String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			limitIM = new LimitIMRev(SakConfig.SERVER_IP, SakConfig.SERVER_PORT + "", name, pass, imei == null ? "" : imei);
			// The service handles every LimitIMRev event itself. All nine listeners are attached
			// before Begin().
			limitIM.setOnStateChangeListener(this);
			limitIM.setOnSendListener(this);
			limitIM.setOnGetMsgStateListener(this);
			limitIM.setOnGetMsgListener(this);
			limitIM.setOnGetMsgSListener(this);
			limitIM.setOnGetFFListener(this);
			limitIM.setOnGetFFSListener(this);
			limitIM.setOnSendImageListener(this);
			limitIM.setOnGetNoticeListener(this);
			limitIM.Begin();
			// SakManager is built with the same name and password and is handed this service.
			sm = new SakManager(name, pass, this);
			sm.Start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Connections are stopped first. db is then set to null under the same lock the database
		// methods use, so a callback that arrives later finds null and skips its write instead of
		// touching a closed database.
		stopIM();
		getApplication().unregisterActivityLifecycleCallbacks(life);
		synchronized (this) {
			if (db != null) {
				db.close();
				db = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * 断开两条通讯连接
	 */
	private void stopIM() {
		if (limitIM != null) {
			limitIM.End();
			limitIM = null;
		}
		if (sm != null) {
			// Logout is wrapped so that a failure there still reaches Stop() and the reset to
			// null.
			try {
				sm.Logout();
			} catch (Exception e) {
				e.printStackTrace();
			}
			sm.Stop();
			sm = null;
		}
	}

	/**
	 * 读取最后登录的用户（login_info，列顺序同 LoginActivity.queryLast）
	 */
	private void queryLogin() {
		// Only the first row is read. On an empty table lb keeps its null fields, and onCreate
		// then starts nothing. Column indexes 0–14 must follow the table's column order.
		Cursor cursor = db.rawQuery("select * from login_info", null);
		if (cursor.moveToFirst()) {
			lb.setUid(cursor.getLong(0));
			lb.setLoginName(cursor.getString(1));
			lb.setPassword(cursor.getString(2));
			lb.setUserName(cursor.getString(3));
			lb.setSign(cursor.getString(4));
			lb.setMenu(cursor.getString(5));
			lb.setAvatarCode(cursor.getString(6));
			lb.setBgImgCode(cursor.getString(7));
			lb.setAreaId(cursor.getLong(8));
			lb.setAreaName(cursor.getString(9));
			lb.setAreaImgCode(cursor.getString(10));
			lb.setState(cursor.getInt(11));
			lb.setKey(cursor.getString(12));
			lb.setCity(cursor.getString(13));
			lb.setCityValue(cursor.getString(14));
		}
		cursor.close();
	}

	// ---------------------------------------------------------------- 数据库

	/**
	 * 写入一条消息，返回本地 id
	 */
	private synchronized long insertMsg(long mid, long uid, long gid, String msg, int fromType, int msgType,
			byte[] img, String time, int msgState, byte[] imgb) {
		// When the database is closed it returns 0 without writing anything.
		if (db == null) {
			return 0;
		}
		db.execSQL("insert into msg_list(mid, uid, gid, msg, fromType, msgType, img, time, msgState, imgb) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { mid, uid, gid, msg, fromType, msgType, img, time, msgState, imgb });
		// last_insert_rowid is per connection. Because the method holds the lock, no other insert
		// can run between the insert and this read.
		Cursor idc = db.rawQuery("select last_insert_rowid()", null);
		long id = idc.moveToFirst() ? idc.getLong(0) : 0;
		idc.close();
		// Sessions are keyed by group id for group messages and by the other user's uid otherwise.
		// For example, gid 500 with uid 23 gives session 500, and gid 0 with uid 23 gives session
		// 23.
		long session = gid != 0 ? gid : uid;
		// The session row is only added when missing, so this path adds at most one row per
		// session.
		Cursor c = db.rawQuery("select * from session_list where uid = ?", new String[] { session + "" });
		if (c.getCount() == 0) {
			db.execSQL("insert into session_list(uid) values(?)", new Object[] { session });
		}
		c.close();
		return id;
	}

	private synchronized void update(String sql, Object[] args) {
		if (db != null) {
			db.execSQL(sql, args);
		}
	}

	/**
	 * 找到最早一条等待结果的自己发的一对一消息
	 */
	private synchronized long findWaiting(long uid, int msgType, String msg) {
		if (db == null) {
			return 0;
		}
		// Matches only the own (fromType 0), one-to-one (gid 0) rows of this type that have no
		// server mid yet and are still sending (state 4). Ordering by id picks the oldest, so
		// results pair with rows in send order. For example, two pending "hi" texts to uid 7 with
		// ids 10 and 12 mean the first result updates id 10. When nothing matches it returns 0,
		// and an update for id 0 changes no row.
		String sql = "select id from msg_list where uid = ? and gid = 0 and fromType = 0 and mid = 0 and msgState = 4 and msgType = ?";
		String[] args = { uid + "", msgType + "" };
		if (msg != null) {
			sql += " and msg = ?";
			args = new String[] { uid + "", msgType + "", msg };
		}
		Cursor c = db.rawQuery(sql + " order by id limit 1", args);
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return id;
	}

	private synchronized ListBean queryTar(long uid) {
		ListBean listBean = null;
		// user_list is searched before temp_list. The loop stops at the first table that has the
		// uid.
		for (String t : new String[] { "user_list", "temp_list" }) {
			if (listBean != null || db == null) {
				break;
			}
			Cursor cursor = db.rawQuery("select * from " + t + " where uid = ?", new String[] { uid + "" });
			if (cursor.moveToFirst()) {
				listBean = new ListBean();
				listBean.setUid(cursor.getLong(0));
				listBean.setUserName(str(cursor, 1));
				listBean.setSign(str(cursor, 2));
				listBean.setMenu(str(cursor, 3));
				listBean.setImg(str(cursor, 4));
				listBean.setImgb(str(cursor, 5));
				listBean.setType(cursor.getInt(6));
				listBean.setRemark(str(cursor, 7));
			}
			cursor.close();
		}
		return listBean;
	}

	private static String str(Cursor c, int i) {
		// A NULL column becomes "".
		return c.isNull(i) ? "" : c.getString(i);
	}

	/**
	 * 本地没有时通过网络获取对象信息（同 ImActivity.getListBeanFromUidByHttp）
	 */
	private ListBean getTar(long uid) {
		// The local cache is tried first. The HTTP request below runs on the calling thread.
		ListBean listBean = queryTar(uid);
		if (listBean != null) {
			return listBean;
		}
		listBean = new ListBean();
		listBean.setUid(uid);
		// Type is guessed from the last decimal digit of the uid. For example, 1203 gives 1, 1200
		// gives 2 and 1207 gives 0.
		int type_first = (int) (uid % 10);
		listBean.setType(type_first == 3 ? 1 : (type_first == 0 ? 2 : 0));
		ArrayList<String[]> query = new ArrayList<String[]>();
		query.add(new String[] { "key", lb.getKey() });
		query.add(new String[] { "target", uid + "" });
		String res = new HttpTool().executePost("http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientDetailed", query);
		try {
			JSONObject result = new JSONObject(res);
			if (result.getBoolean("success")) {
				// Text fields arrive URL-encoded and are decoded as UTF-8. The avatar and
				// background codes are stored as they come.
				listBean.setUserName(URLDecoder.decode(result.getString("userName"), "utf-8"));
				listBean.setRemark(URLDecoder.decode(result.getString("remark"), "utf-8"));
				listBean.setSign(URLDecoder.decode(result.getString("sign"), "utf-8"));
				listBean.setMenu(URLDecoder.decode(result.getString("menu"), "utf-8"));
				listBean.setImg(result.getString("avatarCode"));
				listBean.setImgb(result.getString("bgImgCode"));
				// Delete-then-insert replaces any cached row, so temp_list holds one row for the
				// uid. Nothing is cached when success is false; the bean then keeps its ""
				// defaults.
				update("delete from temp_list where uid = ?", new Object[] { uid });
				update("insert into temp_list(uid, userName, sign, menu, img, imgb, type, remark) values(?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { uid, listBean.getUserName(), listBean.getSign(), listBean.getMenu(), listBean.getImg(),
								listBean.getImgb(), listBean.getType(), listBean.getRemark() });
			}
		} catch (Exception e) {
			// Any failure here, such as no response, bad JSON or a missing field, leaves the uid
			// digits as the display name.
			listBean.setUserName(uid + "");
		}
		return listBean;
	}

	// ---------------------------------------------------------------- 界面

	/**
	 * 通知聊天界面刷新消息列表
	 */
	private void tell() {
		forActivity cb = callback;
		if (cb != null) {
			try {
				cb.performAction4("");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 在聊天界面上显示一句提示
	 */
	public void showText(String s) {
		forActivity cb = callback;
		if (cb != null) {
			try {
				cb.performAction2(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 新消息弹窗：一对一消息打开 ImNotifiActivity，FF 卡片打开 MainNotifiActivity
	 */
	private void notifi(long uid, Class<?> cls) {
		// No pop-up is shown while that user's chat screen is in the foreground.
		if (uid == openUid) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("login", lb);
		// getTar may make a network request before the screen opens.
		bundle.putSerializable("tar", getTar(uid));
		Intent intent = new Intent(this, cls);
		intent.putExtras(bundle);
		// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// 记录正在显示的聊天对象，聊天界面销毁后不再回调它
	private Application.ActivityLifecycleCallbacks life = new Application.ActivityLifecycleCallbacks() {
		public void onActivityResumed(Activity a) {
			// openUid differs from -1 only between an ImActivity's resume and its pause.
			if (a instanceof ImActivity && ((ImActivity) a).tar != null) {
				openUid = ((ImActivity) a).tar.getUid();
			}
		}

		public void onActivityPaused(Activity a) {
			if (a instanceof ImActivity) {
				openUid = -1;
			}
		}

		public void onActivityDestroyed(Activity a) {
			// Only a callback that belongs to the destroyed screen is cleared. A newer screen that
			// registered before the old one was destroyed keeps its registration.
			if (a instanceof ImActivity && ((ImActivity) a).mCallback == callback) {
				callback = null;
			}
		}

		public void onActivityCreated(Activity a, Bundle b) {
		}

		public void onActivityStarted(Activity a) {
		}

		public void onActivityStopped(Activity a) {
		}

		public void onActivitySaveInstanceState(Activity a, Bundle b) {
		}
	};

	// ---------------------------------------------------------------- LimitIMRev 回调

	@Override
	public void stateChange(int preState, int curState) {
		forActivity cb = callback;
		// Only transitions into or out of state 5 are forwarded. For example, 3→5 and 5→2 reach
		// the screen, but 2→3 does not. showState passes preState 0, so it forwards only when the
		// current state is 5.
		if (cb != null && (preState == 5 || curState == 5)) {
			try {
				cb.performAction3(curState);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSend(String result, SakIMUdpTempBean request) {
		try {
			// Payload layout: bytes 0–7 hold the target uid, byte 8 the message type, and the rest
			// UTF-8 content.
			byte[] data = request.turnToSakIMBean().getData();
			byte[] idb = new byte[8];
			System.arraycopy(data, 0, idb, 0, 8);
			long uid = NumAByteArray.byteToLong(idb);
			int mtype = data[8];
			String content = new String(data, 9, data.length - 9, "UTF-8");
			String msg = null;
			if (mtype == 1) {
				// Text (type 1) is decrypted with the connection's true_code, to compare with the
				// plain text stored at send time. Types 3 and 5 are compared as sent. Any other
				// type leaves msg null, so only uid and type are matched. Any exception is logged
				// and no row changes.
				msg = new String(AES.decrypt(content, limitIM.true_code), "UTF-8");
			} else if (mtype == 3 || mtype == 5) {
				msg = content;
			}
			sendOver(findWaiting(uid, mtype, msg), result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSendImage(String result, long uid, byte[] bytes, byte[] bytesbig) {
		// 第二个参数是发送对象的 uid，mid 在结果里
		sendOver(findWaiting(uid, 4, null), result);
	}

	/**
	 * 发送结果：成功为已交给服务器(1，等对方的送达回执)，否则失败(0)
	 */
	private void sendOver(long id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			boolean ok = json.getBoolean("success");
			// mid is read even for a failed send. A parse error skips the update, but tell() still
			// runs.
			long mid = Long.parseLong(json.getString("mid"));
			// The msgState = 4 guard changes only a row still waiting for its result.
			update("update msg_list set mid = ?, msgState = ? where id = ? and msgState = 4", new Object[] { mid, ok ? 1 : 0, id });
			Integer state;
			synchronized (this) {
				// A receipt stored earlier for this mid is applied only on success. For example, a
				// delivered receipt for mid 900 is held in pending, this update sets the row to
				// mid 900 with state 1, and SendStateResult then moves it to 2. On failure the
				// held receipt is discarded.
				state = pending.remove(mid);
			}
			if (ok && state != null) {
				SendStateResult(mid, state);
			}
			if (!ok) {
				showText(json.getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		tell();
	}

	@Override
	public void getMsgState(SakMsgBean bean) {
		// Type 113 means read (3); every other type counts as delivered (2).
		SendStateResult(bean.getMid(), bean.getType() == 113 ? 3 : 2);
	}

	@Override
	public void getMsg(SakMsgBean bean) {
		saveGet(bean, bean.getType());
		tell();
		notifi(bean.getFrom(), ImNotifiActivity.class);
	}

	@Override
	public void getMsgS(SakMsgBean[] beans) {
		if (beans == null || beans.length == 0) {
			return;
		}
		for (SakMsgBean bean : beans) {
			// Types 112 and 113 inside a batch are receipts and write no row. The pop-up uses only
			// the first bean's sender.
			if (bean.getType() == 112 || bean.getType() == 113) {
				getMsgState(bean);
			} else {
				saveGet(bean, bean.getType());
			}
		}
		tell();
		notifi(beans[0].getFrom(), ImNotifiActivity.class);
	}

	@Override
	public void getFF(SakMsgBean bean) {
		// Cards are stored as msgType 7, whatever type the bean carries.
		saveGet(bean, 7);
		tell();
		notifi(bean.getFrom(), MainNotifiActivity.class);
	}

	@Override
	public void getFFS(SakMsgBean[] beans) {
		if (beans == null || beans.length == 0) {
			return;
		}
		for (SakMsgBean bean : beans) {
			saveGet(bean, 7);
		}
		tell();
		notifi(beans[0].getFrom(), MainNotifiActivity.class);
	}

	private void saveGet(SakMsgBean bean, int msgType) {
		getTar(bean.getFrom()); // 会话行要显示对方的名字
		// Incoming rows are stored one-to-one (gid 0) with fromType 1 and state 2. An unread row
		// therefore has a state other than 3 until GetMsgRead marks it.
		insertMsg(bean.getMid(), bean.getFrom(), 0, bean.getText(), 1, msgType, bean.getImg(), bean.getTime(), 2, null);
	}

	@Override
	public void getNotice(int[] notice) {
		// Only notice code 0 is acted on; other codes are ignored.
		if (notice[0] == 0) {
			// 同一账号在其他终端登录，本服务停止
			showText("您的账号已在其他终端登录，通讯服务已停止");
			stopIM();
			// stopIM has already cleared both connections, so the stopIM call in onDestroy does
			// nothing more.
			stopSelf();
		}
	}

	// ---------------------------------------------------------------- SakManager 回调

	/**
	 * SakManager 收到的一对一或群消息（SakPoolThread 的类型：文字1 语音2 图片3，回执70/71）
	 */
	public void GetSakMsg(ImBean ib) {
		if (ib == null) {
			return;
		}
		// Receipts 70 and 71 update own rows and store nothing new.
		if (ib.getMsgType() == 70 || ib.getMsgType() == 71) {
			SendStateResult(ib.getMid(), ib.getMsgType() == 71 ? 3 : 2);
			return;
		}
		// The image type 3 from SakManager becomes the local type 4, because locally 3 is the
		// expression type that sendExp uses. Other types are kept.
		int msgType = ib.getMsgType() == 3 ? 4 : ib.getMsgType();
		String msg = ib.getMsg();
		byte[] img = ib.getImg();
		if ("big".equals(msg) && img != null) {
			// 大图消息的内容是 "小图编号/大图编号"
			msg = new String(img);
			img = null;
		}
		// Profiles are fetched, and pop-ups shown, only for one-to-one messages.
		if (ib.getGid() == 0) {
			getTar(ib.getUid());
		}
		insertMsg(ib.getMid(), ib.getUid(), ib.getGid(), msg, 1, msgType, img, ib.getTime(), 2, null);
		tell();
		if (ib.getGid() == 0) {
			notifi(ib.getUid(), ImNotifiActivity.class);
		}
	}

	/**
	 * SakManager 收到的 FF 卡片
	 */
	public void GetSakFF(ImBean ib) {
		if (ib == null) {
			return;
		}
		insertMsg(ib.getMid(), ib.getUid(), 0, ib.getMsg(), 1, 7, null, ib.getTime(), 2, null);
		tell();
		notifi(ib.getUid(), MainNotifiActivity.class);
	}

	public void SendResult(long id, long mid, int state, String times) {
		synchronized (this) {
			// remove() returns false for ids that were not group sends of this service. That is
			// what separates menu click results from message results.
			if (!sakIds.remove(id)) {
				// 菜单点击的结果（id 是对象 uid），没有本地消息
				return;
			}
		}
		// Unlike sendOver, there is no state-4 guard here, and the given state is written as it
		// is.
		update("update msg_list set mid = ?, msgState = ? where id = ?", new Object[] { mid, state, id });
		tell();
	}

	public void BigResult(long id, String key, String ip, String port) {
		byte[][] imgs;
		synchronized (this) {
			// A missing entry means the id is unknown or already finished.
			imgs = bigMap.get(id);
		}
		if (imgs == null) {
			return;
		}
		try {
			// An empty key, or no SakManager, is handled like a failed send. BigBigResult then
			// marks the row failed (0) and releases the image pair.
			if (key.isEmpty() || sm == null) {
				throw new Exception("no big server");
			}
			sm.SendBigBig(id, key, imgs[0], imgs[1], ip, port);
		} catch (Exception e) {
			e.printStackTrace();
			BigBigResult(id, 0, false, "");
		}
	}

	public void BigBigResult(long id, long mid, boolean result, String times) {
		synchronized (this) {
			// The pair is released whether the send succeeded or failed.
			bigMap.remove(id);
		}
		update("update msg_list set mid = ?, msgState = ? where id = ?", new Object[] { mid, result ? 2 : 0, id });
		tell();
	}

	/**
	 * 对方的回执：2 送达，3 已读；回执先于发送结果到达时先记下
	 */
	public void SendStateResult(long mid, int state) {
		synchronized (this) {
			if (db == null) {
				return;
			}
			ContentValues cv = new ContentValues();
			cv.put("msgState", state);
			// The update targets own rows with this mid. It skips rows already read (3), so a late
			// delivered receipt cannot lower read back to delivered. When no row matches, usually
			// because the send result has not yet set the mid, the state is held for sendOver.
			if (db.update("msg_list", cv, "mid = ? and fromType = 0 and msgState <> 3", new String[] { mid + "" }) == 0) {
				pending.put(mid, state);
			}
		}
		tell();
	}

	public void showState() {
		stateChange(0, getState());
	}

	/**
	 * 调度服务拒绝登录：停止服务
	 */
	public void Exit() {
		showText("登录被拒绝，通讯服务已停止");
		stopIM();
		stopSelf();
	}

	public int getState() {
		LimitIMRev l = limitIM;
		// Returns -2 when the connection is stopped or was never started.
		return l == null ? -2 : l.getState();
	}

	// ---------------------------------------------------------------- 发送

	private long sendOne(long uid, String msg, int msgType, byte[] img, byte[] imgb) {
		// The row is inserted before anything is sent, with mid 0, state 4 and the current time,
		// so that findWaiting can match the result later.
		long id = insertMsg(0, uid, 0, msg, 0, msgType, img, DateFormat.getDate(), 4, imgb);
		tell();
		return id;
	}

	private long sendGroup(long gid, String msg, int msgType, byte[] img, byte[] imgb) {
		// Group rows carry the own uid and the group id. No refresh happens here; the caller
		// refreshes after handing off or marking failure.
		long id = insertMsg(0, lb.getUid(), gid, msg, 0, msgType, img, DateFormat.getDate(), 4, imgb);
		synchronized (this) {
			// Registered so that SendResult accepts this id.
			sakIds.add(id);
		}
		return id;
	}

	/**
	 * 群发之前 SakManager 必须已登录(4)，否则本地消息记为失败
	 */
	private SakManager sakOnline(long id) {
		SakManager s = sm;
		// Returns null after marking the row failed, so callers just return.
		if (s == null || s.getState() != 4) {
			sakFailed(id);
			return null;
		}
		return s;
	}

	private LimitIMRev im() throws RemoteException {
		LimitIMRev l = limitIM;
		if (l == null) {
			throw new RemoteException("IM stopped");
		}
		return l;
	}

	private void sakFailed(long id) {
		update("update msg_list set msgState = 0 where id = ?", new Object[] { id });
		tell();
	}

	private final forService.Stub mBinder = new forService.Stub() {
		@Override
		public void registerTestCall(forActivity cb) throws RemoteException {
			// Replaces any earlier registration; one screen is served at a time.
			callback = cb;
		}

		@Override
		public void showState() throws RemoteException {
			IMService.this.showState();
		}

		@Override
		public int getState() throws RemoteException {
			return IMService.this.getState();
		}

		@Override
		public String getCode() throws RemoteException {
			LimitIMRev l = limitIM;
			// Returns "" when the connection is stopped.
			return l == null ? "" : l.true_code;
		}

		@Override
		public void sendMSG(long uid, String msg) throws RemoteException {
			sendOne(uid, msg, 1, null, null);
			im().SendMsg(uid, msg);
		}

		@Override
		public void sendExp(long uid, String exp) throws RemoteException {
			sendOne(uid, exp, 3, null, null);
			im().SendExp(uid, exp);
		}

		@Override
		public void sendLoc(long uid, String loc) throws RemoteException {
			sendOne(uid, loc, 5, null, null);
			im().SendLocation(uid, loc);
		}

		@Override
		public void sendVoice(long uid, String voice) throws RemoteException {
			// Voice arrives as a hex string and is decoded to bytes. It is stored in the img
			// column with empty text.
			byte[] v = StrWithByte.hexStrToBytes(voice);
			sendOne(uid, "", 2, v, null);
			im().SendVoice(uid, v);
		}

		@Override
		public void sendBig(long uid, String small, String big) throws RemoteException {
			byte[] s = StrWithByte.hexStrToBytes(small);
			byte[] b = StrWithByte.hexStrToBytes(big);
			// The small image goes into the img column and the big one into imgb.
			sendOne(uid, "", 4, s, b);
			im().SendImage(uid, s, b);
		}

		@Override
		public void sendMSGToGroup(long gid, String msg) throws RemoteException {
			long id = sendGroup(gid, msg, 1, null, null);
			SakManager sk = sakOnline(id);
			if (sk == null) {
				return;
			}
			try {
				sk.SendMSGGroup(id, gid, msg);
			} catch (Exception e) {
				sakFailed(id);
				return;
			}
			tell();
		}

		@Override
		public void sendVoiceToGroup(long gid, String voice) throws RemoteException {
			byte[] v = StrWithByte.hexStrToBytes(voice);
			long id = sendGroup(gid, "", 2, v, null);
			SakManager sk = sakOnline(id);
			if (sk == null) {
				return;
			}
			try {
				sk.SendVoiceGroup(id, gid, v);
			} catch (Exception e) {
				sakFailed(id);
				return;
			}
			tell();
		}

		@Override
		public void sendBigToGroup(long gid, String small, String big) throws RemoteException {
			byte[] s = StrWithByte.hexStrToBytes(small);
			byte[] b = StrWithByte.hexStrToBytes(big);
			long id = sendGroup(gid, "", 4, s, b);
			synchronized (IMService.this) {
				// Big images take a two-step path. The id leaves sakIds, so SendResult ignores it,
				// and the pair stays in bigMap until BigBigResult.
				sakIds.remove(id);
				bigMap.put(id, new byte[][] { s, b });
			}
			SakManager sk = sakOnline(id);
			if (sk == null) {
				return;
			}
			try {
				sk.SendBigGroup(id, gid);
			} catch (Exception e) {
				sakFailed(id);
				return;
			}
			tell();
		}

		@Override
		public void sendClick(long uid, String key) throws RemoteException {
			try {
				// No local row is written. Any exception, including one raised when sm is null, is
				// only logged.
				sm.SendClick(uid, key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void GetMsgRead(long uid, long mid) throws RemoteException {
			// The incoming row is marked read locally first. If the connection is stopped, im()
			// then throws and the sender is not told.
			update("update msg_list set msgState = 3 where uid = ? and mid = ? and gid = 0 and fromType = 1",
					new Object[] { uid, mid });
			im().SendRead(uid, mid);
		}

		@Override
		public void GetFFRead(long mid) throws RemoteException {
			// Card read marks match on mid and type 7 only, with no uid.
			update("update msg_list set msgState = 3 where mid = ? and msgType = 7 and fromType = 1", new Object[] { mid });
			im().SendFFRead(mid);
		}
	};
}
