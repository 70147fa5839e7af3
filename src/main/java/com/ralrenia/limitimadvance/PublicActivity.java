/*
 * Shows a user's profile and refreshes it from the server. onCreate opens a writable database and
 * reads the "login" and "tar" beans from the extras. buttonInit then fills the views from the
 * cached tar, and userInit starts InitUserTask, which posts the login key and the target uid to
 * the server. On success the task updates tar, its user_list row and the views, then reloads both
 * images. finish returns the possibly updated tar to the caller with RESULT_OK and closes the
 * database.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.util.ArrayList;

import org.json.JSONObject;

public class PublicActivity extends Activity {
	// --------------------------------------------------------------control
	SakSQLiteHelper sakHelper;
	/**
	 * Opened in onCreate and closed in finish; it is passed to each IMGLoader and written by
	 * InitUserTask.
	 */
	SQLiteDatabase db;
	View bt1 = null;
	TextView tv1 = null;
	TextView tv1_1 = null;
	TextView tv2 = null;
	ImageView iv1 = null;
	ImageView iv2 = null;
	LoginBean lb = null;
	ListBean tar = null;
	// --------------------------------------------------------------init
	public ImageLoaderConfiguration config = null;
	public DisplayImageOptions options = null;

	// --------------------------------------------------------------init
	public void buttonInit() {
		bt1 = findViewById(R.id.public_button1);
		tv1 = (TextView) findViewById(R.id.public_text1);
		tv1_1 = (TextView) findViewById(R.id.public_text1_1);
		tv2 = (TextView) findViewById(R.id.public_text2);
		iv1 = (ImageView) findViewById(R.id.public_img1);
		iv2 = (ImageView) findViewById(R.id.public_img2);
		// tar must be set before this method runs; these cached values show right away, before the
		// server answers.
		tv1_1.setText(tar.getUserName());
		TextPaint tp1 = tv1_1.getPaint();
		// STROKE style with width 3 draws tv1_1's text as outlines instead of filled glyphs.
		tp1.setStyle(Paint.Style.STROKE);
		tp1.setStrokeWidth(3f);
		tv1.setText(tar.getUserName());
		tv2.setText(tar.getSign());
		String imgUrl = "http://" + SakConfig.IMAGE_IP + ":"
				+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImg();
		IMGLoader imgL = new IMGLoader(db,iv1, imgUrl, "face_img",tar.getUid(),tar.getImg());
		imgL.loadImg();
		String imgUrl2 = "http://" + SakConfig.IMAGE_IP + ":"
				+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImgb();
		IMGLoader imgL2 = new IMGLoader(db,iv2, imgUrl2, "back_img",tar.getUid(),tar.getImgb());
		imgL2.loadImg();
		bt1.setOnClickListener(new ButtonClick1());
	}

	// --------------------------------------------------------------init
	public void imgInit() {
		config = new ImageLoaderConfiguration.Builder(this)
				.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 100,
						null).memoryCacheExtraOptions(480, 800).build();
		options = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.cacheInMemory(true).showStubImage(R.drawable.jiazai)
				.showImageForEmptyUri(R.drawable.mrtx)
				.showImageOnFail(R.drawable.mrtx).build();
		// ImageLoader is a process-wide singleton, so this replaces the configuration for every
		// caller.
		ImageLoader.getInstance().init(config);
	}

	// --------------------------------------------------------------init

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public);
		// ------默认获取写链接
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION);
		// A writable connection is needed because InitUserTask runs an UPDATE on user_list.
		db = sakHelper.getWritableDatabase();
		Bundle bundle = getIntent().getExtras();
		lb = (LoginBean) bundle.getSerializable("login");
		// Both extras must exist; a missing bundle or bean makes buttonInit or userInit throw.
		tar = (ListBean) bundle.getSerializable("tar");
		// ------控件事件初始化
		buttonInit();
		// ------请求用户详细信息
		userInit();
	}
	
	@Override
	public void finish() {
		// Sends tar back, with any fields InitUserTask updated, as the "tar" extra.
		Intent i = new Intent();
		i.putExtra("tar", tar);
		setResult(Activity.RESULT_OK, i);
		// 正常退出
		super.finish();
		db.close();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	// --------------------------------------------------------------------function

	public void showLog(String msg) {
		Log.v("!", ((msg == null || msg.isEmpty()) ? "error" : msg));
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void userInit() {
		InitUserTask task = new InitUserTask();
		// The uid becomes a string, for example 42 becomes "42", because every parameter of this
		// task is a String.
		task.execute(lb.getKey(), tar.getUid() + "");
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////control

	/**
	 * 关闭界面
	 * 
	 */
	class ButtonClick1 implements OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////asyncTask

	class InitUserTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			this.publishProgress(0);
			String result = null;
			try {
				this.publishProgress(10);
				// ----------获取请求参数
				String key = "";
				// This local tar shadows the activity's tar field for the rest of doInBackground.
				String tar = "";
				// With any count other than two, key and target stay empty strings and the request
				// is still sent.
				if (params.length == 2) {
					key = params[0];
					tar = params[1];
				}

				ArrayList<String[]> query = new ArrayList<String[]>();
				query.add(new String[] { "key", key });
				query.add(new String[] { "target", tar });

				HttpTool ht = new HttpTool();
				this.publishProgress(40);
				// POSTs the key and target pairs to /IMUsers/ClientDetailed and returns the raw
				// response body.
				result = ht.executePost("http://" + SakConfig.IP + ":"
						+ SakConfig.IMU_PORT + "/IMUsers/ClientDetailed",
						query);
				this.publishProgress(70);
				this.publishProgress(100);
			} catch (Exception e) {
				e.printStackTrace();
				// This text is non-empty, so onPostExecute tries to parse it as JSON, fails and
				// shows "users json error".
				result = "users http request error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("users data empty");
			} else {
				showLog(res);
				try {
					JSONObject result = new JSONObject(res);
					// A successful response must carry userName, sign and menu as URL-encoded
					// UTF-8, plus avatarCode, bgImgCode and uid; a failed one carries msg.
					if (result.getBoolean("success")) {
						// -------------------处理数据------------------
						String userName = URLDecoder.decode(result.getString("userName"), "utf-8");
						String sign = URLDecoder.decode(result.getString("sign"), "utf-8");
						String menu = URLDecoder.decode(result.getString("menu"), "utf-8");
						tar.setUserName(userName);
						tar.setSign(sign);
						tar.setMenu(menu);
						tar.setImg(result.getString("avatarCode"));
						tar.setImgb(result.getString("bgImgCode"));
						// Stores the decoded values in the cached row; the uid is taken from the
						// response, and the order of args matches the placeholders.
						String sql = "update user_list set userName = ?, sign = ?, menu = ?, img = ?, imgb = ? where uid = ?";
						Object[] args = new Object[] { userName, sign, menu,
								result.getString("avatarCode"),
								result.getString("bgImgCode"),
								result.getLong("uid") };
						db.execSQL(sql, args);
						
						// Sets the same text and outline style as buttonInit, using the fresh
						// values.
						tv1_1.setText(tar.getUserName());
						TextPaint tp1 = tv1_1.getPaint();
						tp1.setStyle(Paint.Style.STROKE);
						tp1.setStrokeWidth(3f);
						tv1.setText(tar.getUserName());
						tv2.setText(tar.getSign());
						
						// Reloads both images because the avatar and background codes may have
						// changed.
						String imgUrl = "http://" + SakConfig.IMAGE_IP + ":"
								+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImg();
						IMGLoader imgL = new IMGLoader(db,iv1, imgUrl, "face_img",tar.getUid(),tar.getImg());
						imgL.loadImg();
						String imgUrl2 = "http://" + SakConfig.IMAGE_IP + ":"
								+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImgb();
						IMGLoader imgL2 = new IMGLoader(db,iv2, imgUrl2, "back_img",tar.getUid(),tar.getImgb());
						imgL2.loadImg();
						showLog(" ----- 加载详细信息成功 ----- ");
					} else {
						// The server's msg code is turned into display text by SakMsg.getMsg.
						showMsg(SakMsg.getMsg(result.getString("msg")));
						showLog(" ----- 加载详细信息失败 ----- ");
					}
				} catch (Exception e) {
					// A missing field, malformed JSON, a decoding error or a SQL error all end
					// here with one generic toast.
					e.printStackTrace();
					showMsg("users json error");
				}
			}
		}
	}
}
