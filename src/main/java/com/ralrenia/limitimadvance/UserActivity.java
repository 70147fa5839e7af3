/*
 * Shows one contact's profile (display name, sign, avatar and background image), first from the
 * ListBean passed in the intent, then refreshed from the server. onCreate opens the local
 * database, reads the "login" and "tar" extras, fills the views through buttonInit and starts
 * InitUserTask, whose result rewrites both tar and the matching user_list row. Tapping either name
 * view opens ChangeFriendActivity. The name it returns is posted by changeNameTask, which on
 * success stores it as the remark. finish hands tar back to the caller and closes the database.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;
import com.ralrenia.util.SakMsg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class UserActivity extends Activity {
	View bt1 = null;

	TextView tv1 = null;// user name
	TextView tv1_1 = null;
	TextView tv2 = null;// sign

	ImageView iv1 = null;// user img
	ImageView iv2 = null;// background img

	/**
	 * lb supplies the session key sent with both requests; tar is the contact on screen, changed
	 * in place by both tasks and returned to the caller by finish.
	 */
	LoginBean lb = null;// self info
	ListBean tar = null;// target info

	// Http
	private ProgressDialog task_pBar;

	// Buffer
	SQLiteDatabase db;
	SakSQLiteHelper sakHelper;

	// Image
	public ImageLoaderConfiguration config = null;
	public DisplayImageOptions options = null;

	// load button
	public void buttonInit() {
		// Needs tar and db already set, which onCreate does before calling this.
		bt1 = findViewById(R.id.user_button1);

		tv1 = (TextView) findViewById(R.id.user_text1);
		tv1_1 = (TextView) findViewById(R.id.user_text1_1);
		tv2 = (TextView) findViewById(R.id.user_text2);

		iv1 = (ImageView) findViewById(R.id.user_img1);
		iv2 = (ImageView) findViewById(R.id.user_img2);

		// Not cancelable, so the user cannot dismiss it while a rename is posted; changeNameTask
		// closes it.
		task_pBar = new ProgressDialog(this);

		task_pBar.setTitle("正在处理数据");
		task_pBar.setMessage("请稍候...");
		task_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		task_pBar.setCancelable(false);

		// Display rule: remark "Bob" with user name "bob01" gives "Bob(bob01)"; an empty remark
		// gives just "bob01".
		tv1_1.setText(tar.getRemark().isEmpty() ? tar.getUserName()
				: (tar.getRemark() + "(" + tar.getUserName() + ")"));
		TextPaint tp1 = tv1_1.getPaint();
		// STROKE makes tv1_1 draw its text as an outline, 3 px wide from setStrokeWidth.
		tp1.setStyle(Paint.Style.STROKE);

		tp1.setStrokeWidth(3f);
		tv1.setText(tar.getRemark().isEmpty() ? tar.getUserName()
				: (tar.getRemark() + "(" + tar.getUserName() + ")"));
		tv2.setText(tar.getSign());
		String imgUrl = "http://" + SakConfig.IMAGE_IP + ":"
				+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImg();
		// Each loader gets the database, its target view, the URL, a kind tag ("face_img" or
		// "back_img"), the contact's uid and the image code.
		IMGLoader imgL = new IMGLoader(db, iv1, imgUrl, "face_img",
				tar.getUid(), tar.getImg());
		imgL.loadImg();
		String imgUrl2 = "http://" + SakConfig.IMAGE_IP + ":"
				+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImgb();
		IMGLoader imgL2 = new IMGLoader(db, iv2, imgUrl2, "back_img",
				tar.getUid(), tar.getImgb());
		imgL2.loadImg();

		bt1.setOnClickListener(new ButtonClick1());
		tv1.setOnClickListener(new TextClick1());
		tv1_1.setOnClickListener(new TextClick1());
	}

	// click action
	class ButtonClick1 implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Goes through the overridden finish, so tar is returned to the caller.
			UserActivity.this.finish();
		}
	}

	// Text
	class TextClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ReName();
		}
	}

	public void imgInit() {
		// Sets up the ImageLoader singleton with disc and memory caches bounded to 480x800, disc
		// images stored as JPEG at quality 100; options show jiazai while loading and mrtx for an
		// empty or failed URI.
		config = new ImageLoaderConfiguration.Builder(this)
				.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 100,
						null).memoryCacheExtraOptions(480, 800)
				.build();

		options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.cacheInMemory(true)
				.showStubImage(R.drawable.jiazai)
				.showImageForEmptyUri(R.drawable.mrtx)
				.showImageOnFail(R.drawable.mrtx)
				.build();

		ImageLoader.getInstance().init(config);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		// Opened before buttonInit because the image loaders receive db.
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION);// 数据库版本
		db = sakHelper.getWritableDatabase();

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry a LoginBean under "login" and a ListBean under "tar";
		// buttonInit and userInit dereference both.
		lb = (LoginBean) bundle.getSerializable("login");
		tar = (ListBean) bundle.getSerializable("tar");

		// buttonInit first shows the values already in tar; userInit then replaces them with
		// server data when its response arrives.
		buttonInit();
		userInit();
	}

	@Override
	protected void onDestroy() {
		// finish() closes the database; an activity destroyed without it closes it here
		if (!isFinishing())
			db.close();
		super.onDestroy();
	}

	public void finish() {
		// setResult runs before super.finish so the caller receives tar with any changed remark.
		Intent intent = new Intent();
		intent.putExtra("tar", tar);
		this.setResult(RESULT_OK, intent);
		super.finish();
		db.close();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 5300 is the request code used in ReName; only an OK result carrying data starts the
		// rename post.
		if (resultCode == RESULT_OK && requestCode == 5300 && data != null) {
			String name = data.getStringExtra("name");
			changeNameTask task = new changeNameTask();
			// The uid is sent as its decimal string, e.g. 42 becomes "42".
			task.execute(lb.getKey(), tar.getUid() + "", name);
		}
	}

	public void showLog(String msg) {
		// Logged under tag "!"; a null or empty message is logged as "error".
		Log.v("!", msg == null || msg.isEmpty() ? "error" : msg);
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void userInit() {
		InitUserTask task = new InitUserTask();
		task.execute(lb.getKey(), tar.getUid() + "");
	}

	/**
	 * Called from changeNameTask.doInBackground, so it runs off the UI thread. The name is
	 * URL-encoded as UTF-8 before posting, e.g. a space becomes "+". Any exception returns fixed
	 * text that is not JSON, so onPostExecute ends in its JSON-error toast.
	 */
	public String PostName(String key, String uid, String name) {
		String result = null;
		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "key", key });
			query.add(new String[] { "targetId", uid });
			query.add(new String[] { "value",
					URLEncoder.encode(name, "utf-8") });
			HttpTool ht = new HttpTool();
			result = ht.executePost("http://" + SakConfig.IP + ":"
					+ SakConfig.IMU_PORT + "/IMUsers/ClientChangeFriendFace",
					query);
		} catch (Exception e) {
			result = "change friend request error";
			e.printStackTrace();
		}
		return result;
	}

	public void ReName() {
		// ChangeFriendActivity gets only the login bean; the new name comes back as the "name"
		// extra handled in onActivityResult.
		Intent name = new Intent(this, ChangeFriendActivity.class);
		name.putExtra("login", lb);

		startActivityForResult(name, 5300);
	}

	// http
	class InitUserTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			String result = null;
			try {
				publishProgress(10);

				String key = "", target = "";
				// Any other argument count posts an empty key and target.
				if (params.length == 2) {
					key = params[0];
					target = params[1];
				}

				ArrayList<String[]> query = new ArrayList<String[]>();
				query.add(new String[] { "key", key });
				query.add(new String[] { "target", target });
				HttpTool ht = new HttpTool();

				publishProgress(40);
				result = ht.executePost("http://" + SakConfig.IP + ":"
						+ SakConfig.IMU_PORT + "/IMUsers/ClientDetailed",
						query);

				publishProgress(70);
				publishProgress(100);
			} catch (Exception e) {
				// Not JSON, so onPostExecute reaches its catch and shows "users json error".
				result = "users http request error";
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String res) {
			// Runs on the UI thread, so it can touch views and tar directly.
			if (res == null || res.isEmpty()) {
				showMsg("users data empty");
			} else {
				showLog(res);

				JSONObject result = null;
				try {
					result = new JSONObject(res);
					// Text fields are URL-decoded as UTF-8; avatarCode and bgImgCode are stored as
					// received.
					if (result.getBoolean("success")) {
						String userName = URLDecoder.decode(result
								.getString("userName"), "utf-8");
						String sign = URLDecoder.decode(result.getString("sign"),
								"utf-8");
						String menu = URLDecoder.decode(result.getString("menu"),
								"utf-8");
						String remark = URLDecoder.decode(result
								.getString("remark"), "utf-8");
						tar.setUserName(userName);
						tar.setSign(sign);
						tar.setMenu(menu);
						tar.setImg(result.getString("avatarCode"));
						tar.setImgb(result.getString("bgImgCode"));
						tar.setRemark(remark);

						// The row is selected by the uid in the response, not by tar's uid.
						String sql = "update user_list set userName = ?, sign = ?, menu = ?, img = ?, imgb = ?, remark = ? where uid = ?";
						Object[] args = { userName, sign, menu,
								result.getString("avatarCode"),
								result.getString("bgImgCode"), remark,
								result.getLong("uid") };
						db.execSQL(sql, args);

						// Redraws exactly as buttonInit does, now from the updated tar.
						tv1_1.setText(tar.getRemark().isEmpty() ? tar
								.getUserName() : (tar.getRemark() + "("
								+ tar.getUserName() + ")"));
						TextPaint tp1 = tv1_1.getPaint();
						tp1.setStyle(Paint.Style.STROKE);

						tp1.setStrokeWidth(3f);
						tv1.setText(tar.getRemark().isEmpty() ? tar
								.getUserName() : (tar.getRemark() + "("
								+ tar.getUserName() + ")"));
						tv2.setText(tar.getSign());
						String imgUrl = "http://" + SakConfig.IMAGE_IP + ":"
								+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/"
								+ tar.getImg();
						IMGLoader imgL = new IMGLoader(db, iv1, imgUrl,
								"face_img", tar.getUid(), tar.getImg());
						imgL.loadImg();
						String imgUrl2 = "http://" + SakConfig.IMAGE_IP + ":"
								+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/"
								+ tar.getImgb();
						IMGLoader imgL2 = new IMGLoader(db, iv2, imgUrl2,
								"back_img", tar.getUid(), tar.getImgb());
						imgL2.loadImg();

						showLog(" ----- 加载详细信息成功 ----- ");
					} else {
						// The server's msg is passed through SakMsg.getMsg before being shown.
						showMsg(SakMsg.getMsg(result.getString("msg")));
						showLog(" ----- 加载详细信息失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("users json error");
				}
			}
		}
	}

	class changeNameTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			String result = null;
			try {
				publishProgress(10);

				String key = null, uid = null, name = null;
				// Any other count returns text that is not JSON, which ends in the "change friend
				// json error" toast.
				if (params.length == 3) {
					key = params[0];
					uid = params[1];
					name = params[2];
				} else {
					return "change friend params error";
				}

				publishProgress(40);
				result = PostName(key, uid, name);
				publishProgress(100);
			} catch (Exception e) {
				result = "change friend request error";
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// Reset to 0 and shown before doInBackground starts.
			task_pBar.setProgress(0);
			task_pBar.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Receives the values published in doInBackground: 0, 10, 40, 100.
			task_pBar.setProgress(values[0]);
		}

		@Override
		protected void onCancelled() {
			task_pBar.cancel();
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("change friend error");
			} else {
				String msg = null;
				String name = null;
				boolean success = false;
				JSONObject result = null;
				try {
					result = new JSONObject(res);
					success = result.getBoolean("success");
					msg = result.getString("msg");
					// Both "msg" and "value" are read before success is checked, so a response
					// missing either throws and lands in the catch even when success is false.
					name = URLDecoder.decode(result.getString("value"), "utf-8");
					if (success) {
						// Both the local user_list row and tar take the new remark; finish later
						// returns tar to the caller.
						String sql = "update user_list set remark = ? where uid = ?";
						Object[] args = { name, tar.getUid() };
						db.execSQL(sql, args);

						tar.setRemark(name);
						tv1_1.setText(tar.getRemark().isEmpty() ? tar
								.getUserName() : (tar.getRemark() + "("
								+ tar.getUserName() + ")"));
						TextPaint tp1 = tv1_1.getPaint();
						tp1.setStyle(Paint.Style.STROKE);

						tp1.setStrokeWidth(3f);
						tv1.setText(tar.getRemark().isEmpty() ? tar
								.getUserName() : (tar.getRemark() + "("
								+ tar.getUserName() + ")"));
						showMsg("更改备注成功");
						showLog(" ----- 更改备注成功 ----- ");
					} else {
						showMsg(SakMsg.getMsg(msg));
						showLog(" ----- 更改备注失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("change friend json error");
				}
			}
			// Closes the dialog on every path, including empty responses and JSON errors.
			task_pBar.cancel();
		}
	}

}
