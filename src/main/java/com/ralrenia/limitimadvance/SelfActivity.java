/*
 * Shows the signed-in user's profile screen and lets the user change nickname, signature, avatar,
 * background and password, clear cached images, log out or open a QR page. The LoginBean passed in
 * under "login" drives the screen: it fills the header views, is sent to the child screens that
 * collect new values, and is handed back to the caller in finish. Each edit follows the same path.
 * A child activity or image picker returns through onActivityResult, an AsyncTask posts the value
 * to the server off the UI thread, and onPostExecute parses the JSON reply, writes the new value
 * into the local login_info table and into the LoginBean, and refreshes the views. All four tasks
 * share one progress dialog, which each task shows in onPreExecute and cancels when it ends.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.MD5;
import com.ralrenia.util.SakConfig;
import com.ralrenia.util.SakMsg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SelfActivity extends Activity {
	SakSQLiteHelper sakHelper;
	/**
	 * Writable database from sakHelper. It is opened in onCreate before self_buttonInit runs and
	 * closed in finish, and the tasks, IMGLoader calls and ClearImg all write through it while it
	 * is open.
	 */
	SQLiteDatabase db;

	View self_bt1 = null; // 返回
	Button self_bt3 = null; // 功能栏
	TextView self_tv1 = null; // 昵称
	TextView self_tv1_1 = null; // 阴影
	TextView self_tv2 = null; // 签名
	TextView self_tv3 = null; // 版本号
	ImageView self_iv1 = null; // 头像
	ImageView self_iv2 = null; // 背景
	private ProgressDialog self_task_pBar;

	/**
	 * User record delivered in the launching intent. Tasks update its fields only after the server
	 * confirms a change, and finish returns it under the same "login" key, so changes made here
	 * reach the previous screen.
	 */
	LoginBean lb = null;

	AlertDialog self_menuDialog;// menu菜单Dialog。
	GridView self_menuGrid;
	View self_menuView;

	/* 功能栏图标 */
	int[] self_menu_image_array = { R.drawable.rrr1, R.drawable.rrr2,
			R.drawable.rrr3, R.drawable.rrr4, R.drawable.rrr5, R.drawable.rrr6,
			R.drawable.rrr7, R.drawable.rrr4 };
	/* 功能栏图标 */
	int[] self_menu_image_array2 = { R.drawable.rrr1, R.drawable.rrr2,
			R.drawable.rrr3, R.drawable.rrr4, R.drawable.rrr5, R.drawable.rrr6,
			R.drawable.rrr4 };
	/* 功能栏名称 */
	String[] self_menu_name_array = { "修改昵称", "修改签名", "修改头像", "修改背景",
			"修改密码", "清除缓存", "退出登录", "我的二维" };
	/* 功能栏名称 */
	String[] self_menu_name_array2 = { "修改昵称", "修改签名", "修改头像", "修改背景",
			"修改密码", "清除缓存", "我的二维" };

	/**
	 * Three lists filled from the rows built at the end of self_buttonInit: one info row, four job
	 * rows and one settings row.
	 */
	QZListView self_list1 = null;
	QZListView self_list2 = null;
	QZListView self_list3 = null;

	/**
	 * Each row is {label, drawable resource id as a string, index}. The index values 1 to 6 are
	 * the same numbers self_ButtonClick dispatches on.
	 */
	private ArrayList<String[]> selfList1 = null; // 信息
	private ArrayList<String[]> selfList2 = null; // 求职
	private ArrayList<String[]> selfList3 = null; // 设置
	private SelfListAdapter selfAdapter1 = null;
	private SelfListAdapter selfAdapter2 = null;
	private SelfListAdapter selfAdapter3 = null;

	/**
	 * Binds every view and builds the screen from lb and db, so it must run after onCreate has
	 * read lb and opened the database. With lb still null it throws NullPointerException at the
	 * first lb access.
	 */
	public void self_buttonInit() {
		self_bt1 = findViewById(R.id.self_button1);
		self_bt3 = (Button) findViewById(R.id.self_button3);
		self_tv1 = (TextView) findViewById(R.id.self_text1);
		self_tv1_1 = (TextView) findViewById(R.id.self_text1_1);
		self_tv2 = (TextView) findViewById(R.id.self_text2);
		self_tv3 = (TextView) findViewById(R.id.self_text3);
		self_iv1 = (ImageView) findViewById(R.id.self_img1);
		self_iv2 = (ImageView) findViewById(R.id.self_img2);

		// One dialog is reused by all four tasks. The user cannot cancel it, so it goes away only
		// when a task's onPostExecute or onCancelled cancels it.
		self_task_pBar = new ProgressDialog(this);
		self_task_pBar.setTitle("正在处理数据");
		self_task_pBar.setMessage("请稍候...");
		self_task_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		self_task_pBar.setCancelable(false);

		// self_tv1_1 carries the same nickname drawn as a 3-pixel stroke outline (the 阴影 layer),
		// while self_tv1 draws it filled. changeNameTask repeats these steps when the name
		// changes.
		self_tv1_1.setText(lb.getUserName());
		TextPaint self_tp1 = self_tv1_1.getPaint();
		self_tp1.setStyle(Paint.Style.STROKE);
		self_tp1.setStrokeWidth(3);
		self_tv1.setText(lb.getUserName());
		self_tv2.setText(lb.getSign());
		self_tv3.setText("Ver. "
				+ getResources().getString(R.string.app_versionName));

		// The image URL is the faceDump path on the image server followed by the code stored in
		// lb. The avatar and background calls differ only in the code, the target view and the
		// table name given to IMGLoader, face_img or back_img, which are tables ClearImg empties.
		String imgUrl = "http://" + SakConfig.IMAGE_IP + ":"
				+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/"
				+ lb.getAvatarCode();
		Log.v("!", imgUrl);
		IMGLoader imgL = new IMGLoader(db, self_iv1, imgUrl,
				"face_img", lb.getUid(), lb.getAvatarCode());
		imgL.loadImg();

		String imgUrl2 = "http://" + SakConfig.IMAGE_IP + ":"
				+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/"
				+ lb.getBgImgCode();
		IMGLoader imgL2 = new IMGLoader(db, self_iv2, imgUrl2,
				"back_img", lb.getUid(), lb.getBgImgCode());
		imgL2.loadImg();

		self_bt1.setOnClickListener(new self_ButtonClick1());
		self_bt3.setOnClickListener(new self_ButtonClick3());
		self_iv1.setOnClickListener(new self_ImageClick1());
		self_iv2.setOnClickListener(new self_ImageClick2());
		self_tv1.setOnClickListener(new self_TextClick1());
		self_tv2.setOnClickListener(new self_TextClick2());

		// menu 设置
		self_menuView = View.inflate(SelfActivity.this, R.layout.menu_gridview,
				null);
		// The dialog is built once here with the grid inside it. The menu button and index 6 of
		// self_ButtonClick only call show on it again.
		self_menuDialog = new AlertDialog.Builder(this).create();
		self_menuDialog.setView(self_menuView);
		self_menuGrid = (GridView) self_menuView.findViewById(R.id.gridview);
		// The two name and icon array pairs differ only by the 退出登录 entry. The grid has eight
		// items when BUTTON_EXIT_ENABLE is true and seven when it is false.
		if (SakConfig.BUTTON_EXIT_ENABLE) {
			self_menuGrid.setAdapter(self_getMenuAdapter(
					self_menu_name_array, self_menu_image_array));
		} else {
			self_menuGrid.setAdapter(self_getMenuAdapter(
					self_menu_name_array2, self_menu_image_array2));
		}
		/* menu接口监听 */
		self_menuGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Closes the menu first, before the chosen action opens any screen or picker.
				if (self_menuDialog != null) {
					self_menuDialog.dismiss();
				}
				// without 退出登录 the grid's last item, 我的二维, sits at position 6
				switch (SakConfig.BUTTON_EXIT_ENABLE || position < 6 ? position : position + 1) {
				case 0:// 修改昵称
					ReName();
					break;
				case 1:// 修改签名
					ReSign();
					break;
				case 2:// 修改头像
					ReFace();
					break;
				case 3:// 修改背景
					ReBack();
					break;
				case 4:// 修改密码
					RePass();
					break;
				case 5:// 清除缓存
					ClearImg();
					break;
				case 6:// 退出登录
					Logout();
					break;
				case 7:// 我的二维
					MyQRCode();
					break;
				}
			}
		});

		self_list1 = (QZListView) findViewById(R.id.self_list1);
		self_list2 = (QZListView) findViewById(R.id.self_list2);
		self_list3 = (QZListView) findViewById(R.id.self_list3);

		selfList1 = new ArrayList<String[]>();
		selfList2 = new ArrayList<String[]>();
		selfList3 = new ArrayList<String[]>();
		// 数据
		selfList1.add(new String[] { "个人信息", String.valueOf(R.drawable.self_1), "1" });
		selfList2.add(new String[] { "面试邀请", String.valueOf(R.drawable.self_2), "2" });
		selfList2.add(new String[] { "投档邀请", String.valueOf(R.drawable.self_3), "3" });
		selfList2.add(new String[] { "已投简历", String.valueOf(R.drawable.self_4), "4" });
		selfList2.add(new String[] { "信使计划", String.valueOf(R.drawable.self_5), "5" });
		selfList3.add(new String[] { "设置", String.valueOf(R.drawable.self_6), "6" });
		// 填充数据到List
		selfAdapter1 = new SelfListAdapter(this, selfList1);
		selfAdapter2 = new SelfListAdapter(this, selfList2);
		selfAdapter3 = new SelfListAdapter(this, selfList3);
		self_list1.setAdapter(selfAdapter1);
		self_list2.setAdapter(selfAdapter2);
		self_list3.setAdapter(selfAdapter3);
	}

	/**
	 * menu item Adapter
	 */
	private SimpleAdapter self_getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
		// Builds one map per menu entry, keyed by itemImage and itemText, which SimpleAdapter
		// binds to item_image and item_text in menu_item. imageResourceArray must be at least as
		// long as menuNameArray, or the loop throws ArrayIndexOutOfBoundsException.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.menu_item, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_self);

		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();

		Intent intent = getIntent();
		// The intent must carry extras with a "login" entry. Without extras this line throws;
		// without the entry, lb stays null and self_buttonInit fails at its first use.
		lb = (LoginBean) intent.getExtras().getSerializable("login");

		self_buttonInit();
	}

	@Override
	public void finish() {
		// On each call to finish, whether from the back view or from Logout, the result carries lb
		// back under "login" with RESULT_OK. The caller therefore sees the latest profile and any
		// state Logout set.
		Intent intent = new Intent();
		intent.putExtra("login", lb);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
		// The database is closed after super.finish, so db must not be used once finish has run.
		db.close();
		// Swaps the default transition for a fade. It is called right after finish or
		// startActivity so that it applies to that transition.
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void startActivity(Intent i) {
		super.startActivity(i);
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. A cancelled picker or child screen falls straight
		// through to the super call and changes nothing.
		if (resultCode == RESULT_OK) {
			// Avatar path: the picked content URI is resolved through MediaStore to a file path,
			// downscaled, saved as temp.jpg in external storage and uploaded with image type "0".
			if (requestCode == 5100) {// 头像
				if (data != null) {
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor actualimagecursor = managedQuery(uri, proj, null,
							null, null);
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(Media.DATA);
					actualimagecursor.moveToFirst();
					String img_path = actualimagecursor
							.getString(actual_image_column_index);
					Options options = new Options();
					// This first decode only fills options.outWidth and outHeight without
					// allocating pixels, so the sample size can be chosen from the height.
					options.inJustDecodeBounds = true;
					Bitmap bitmap = BitmapFactory.decodeFile(img_path, options);
					// The sample size is the height divided by 72, truncated. A 720-pixel-tall
					// image gives 10. Anything under 72 pixels gives 0, which the check below
					// raises to 1, so the image is decoded at full size.
					int scale = (int) (options.outHeight / 72f);
					if (scale <= 0) {
						scale = 1;
					}
					options.inSampleSize = scale;
					options.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeFile(img_path, options);
					String mFileName = Environment
							.getExternalStorageDirectory().getAbsolutePath();
					mFileName += "/temp.jpg";
					// A false return from saveMyBitmap is reported as a missing SD card, whatever
					// the cause.
					boolean isC = saveMyBitmap(mFileName, bitmap);
					if (!isC) {
						showMsg("需要安装SD卡");
					} else {
						changeImgTask task = new changeImgTask();
						// Arguments follow changeImgTask's order: key, image type 0 for avatar,
						// and a file name relative to external storage. The name must match the
						// one just saved.
						task.execute(new String[] { lb.getKey(), "0", "temp.jpg" });
					}
				}
			} else if (requestCode == 5200) {// 背景
				if (data != null) {
					// Unlike the avatar branch, this branch catches any exception, such as a null
					// cursor or bitmap, and reports it with the same SD card message.
					try {
						Uri uri = data.getData();
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor actualimagecursor = managedQuery(uri, proj, null,
								null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(Media.DATA);
						actualimagecursor.moveToFirst();
						String img_path = actualimagecursor
								.getString(actual_image_column_index);
						Options options = new Options();
						options.inJustDecodeBounds = true;
						Bitmap bitmap = BitmapFactory
								.decodeFile(img_path, options);
						// Same sizing as the avatar, with a 230-pixel target: a 920-pixel-tall
						// image gives a sample size of 4.
						int scale = (int) (options.outHeight / 230f);
						if (scale <= 0) {
							scale = 1;
						}
						options.inSampleSize = scale;
						options.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(img_path, options);
						String mFileName = Environment
								.getExternalStorageDirectory().getAbsolutePath();
						mFileName += "/temp2.jpg";
						boolean isC = saveMyBitmap(mFileName, bitmap);
						if (!isC) {
							showMsg("需要安装SD卡");
						} else {
							changeImgTask task = new changeImgTask();
							task.execute(new String[] { lb.getKey(), "1",
									"temp2.jpg" });
						}
					} catch (Exception e) {
						showMsg("需要安装SD卡");
					}
				}
			} else if (requestCode == 5300) {// 姓名
				if (data != null) {
					// The child screen returns the new name in the "name" extra. It goes to the
					// server first; the local copy changes only in changeNameTask.onPostExecute.
					String name = data.getStringExtra("name");
					changeNameTask task = new changeNameTask();
					task.execute(new String[] { lb.getKey(), name });
				}
			} else if (requestCode == 5400) {// 签名
				String sign = data.getStringExtra("sign");
				changeSignTask task = new changeSignTask();
				task.execute(new String[] { lb.getKey(), sign });
			} else if (requestCode == 5500) {// 密码
				// ChangePassActivity returns both the old and the new password, and they are
				// handed to changePassTask in the order key, old, new.
				String oPass = data.getStringExtra("oPass");
				String nPass = data.getStringExtra("nPass");
				changePassTask task = new changePassTask();
				task.execute(new String[] { lb.getKey(), oPass, nPass });
			} else if (requestCode == 8000) {
				// Shows the "qr" extra returned for request 8000 as a toast.
				String qr = data.getStringExtra("qr");
				showMsg(qr);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showLog(String msg) {
		// Null or empty messages are replaced by "error", so a log line is always written.
		if (msg == null || msg.isEmpty()) {
			msg = "error";
		}
		Log.v("!", msg);
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to bitName, replacing any existing file. Returns
	 * true only if creating, compressing, flushing and closing all succeed. Any exception,
	 * including one from a null bitmap, gives false.
	 */
	public boolean saveMyBitmap(String bitName, Bitmap b) {
		File f = new File(bitName);
		boolean save = false;
		try {
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			try {
				b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
			} finally {
				// Closing in finally releases the stream even when compress or flush throws.
				fOut.close();
			}
			save = true;
		} catch (Exception e) {
			save = false;
			e.printStackTrace();
		}
		return save;
	}

	/**
	 * Uploads one image. It expects params {key, imgType, fileName}. Any other count returns a
	 * plain error text, which onPostExecute cannot parse as JSON, so the user sees the JSON error
	 * toast.
	 */
	class changeImgTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// The steps 0, 10, 40 and 100 are fixed markers around one blocking request. They do
			// not measure bytes sent.
			publishProgress(0);
			try {
				publishProgress(10);
				if (params.length == 3) {
					String key = params[0];
					String imgType = params[1];
					String fileName = params[2];
					// 从存储卡中图片地址存值到文件
					String mFileName = Environment
							.getExternalStorageDirectory().getAbsolutePath();
					mFileName += "/" + fileName;
					File file = new File(mFileName);
					publishProgress(40);
					// PostFile returns null on failure, which onPostExecute turns into the "change
					// img error" toast.
					result = PostFile(key, imgType, file);
					publishProgress(100);
				} else {
					result = "change img params error";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "change img request error";
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			self_task_pBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("change img error");
			} else {
				try {
					// success, msg, imgCode and imgType are all read before success is checked. A
					// reply missing any of them throws JSONException and lands in the catch,
					// showing the JSON error toast instead of the server message.
					JSONObject result = new JSONObject(res);
					boolean success = result.getBoolean("success");
					String msg = result.getString("msg");
					String size = result.getString("imgCode");
					int type = result.getInt("imgType");
					if (success) {
						// The reply's imgType, not the request's, chooses what is updated. Type 0
						// updates the avatar in column img; any other value updates the background
						// in column imgb.
						if (type == 0) {
							final String sql1 = "update login_info set img = ?"
									+ " where uid = ?";
							final Object[] args1 = { size, lb.getUid() };
							// The order is: database row first, then lb, then the view is reloaded
							// through IMGLoader with a URL built from the new code.
							db.execSQL(sql1, args1);
							lb.setAvatarCode(size);
							String imgUrl = "http://"
									+ SakConfig.IMAGE_IP + ":"
									+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/"
									+ lb.getAvatarCode();
							IMGLoader imgL = new IMGLoader(db, self_iv1,
									imgUrl, "face_img", lb.getUid(),
									lb.getAvatarCode());
							imgL.loadImg();
						} else {
							final String sql1 = "update login_info set imgb = ?"
									+ " where uid = ?";
							final Object[] args1 = { size, lb.getUid() };
							db.execSQL(sql1, args1);
							lb.setBgImgCode(size);
							String imgUrl2 = "http://"
									+ SakConfig.IMAGE_IP + ":"
									+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/"
									+ lb.getBgImgCode();
							IMGLoader imgL = new IMGLoader(db, self_iv2,
									imgUrl2, "back_img", lb.getUid(),
									lb.getBgImgCode());
							imgL.loadImg();
						}
						showMsg("操作成功");
						showLog(" ----- 更改头像成功 ----- ");
					} else {
						showMsg(SakMsg.getMsg(msg));
						showLog(" ----- 更改头像失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("change img json error");
				}
			}
			// Runs after every outcome (success, server failure, or a parse exception) so the
			// shared dialog is always released.
			self_task_pBar.cancel();
		}

		@Override
		protected void onPreExecute() {
			self_task_pBar.setProgress(0);
			self_task_pBar.show();
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the dialog is released here
			// instead.
			self_task_pBar.cancel();
		}
	}

	/**
	 * Sends a new nickname. It expects params {key, name}. The server's reply holds the name
	 * URL-encoded in "value", and it is decoded before being stored locally.
	 */
	class changeNameTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			publishProgress(0);
			try {
				publishProgress(10);
				if (params.length == 2) {
					String key = params[0];
					String name = params[1];
					publishProgress(40);
					// PostName never returns null. A network failure returns an error text, which
					// then fails JSON parsing in onPostExecute.
					result = PostName(key, name);
					publishProgress(100);
				} else {
					result = "change name params error";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "change name request error";
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			self_task_pBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("change name error");
			} else {
				try {
					JSONObject result = new JSONObject(res);
					boolean success = result.getBoolean("success");
					String msg = result.getString("msg");
					String name = result.getString("value");
					// Decoded as UTF-8, the same charset PostName uses to encode the name before
					// sending.
					name = URLDecoder.decode(name, "utf-8");
					if (success) {
						final String sql1 = "update login_info set userName = ?"
								+ " where uid = ?";
						final Object[] args1 = { name, lb.getUid() };
						db.execSQL(sql1, args1);
						lb.setUserName(name);
						// Both nickname views and the stroke paint are refreshed exactly as in
						// self_buttonInit.
						self_tv1_1.setText(lb.getUserName());
						TextPaint self_tp1 = self_tv1_1.getPaint();
						self_tp1.setStyle(Paint.Style.STROKE);
						self_tp1.setStrokeWidth(3);
						self_tv1.setText(lb.getUserName());
						showMsg("操作成功");
						showLog(" ----- 更改名称成功 ----- ");
					} else {
						showMsg(SakMsg.getMsg(msg));
						showLog(" ----- 更改名称失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("change name json error");
				}
			}
			self_task_pBar.cancel();
		}

		@Override
		protected void onPreExecute() {
			self_task_pBar.setProgress(0);
			self_task_pBar.show();
		}

		@Override
		protected void onCancelled() {
			self_task_pBar.cancel();
		}
	}

	/**
	 * Same flow as changeNameTask for the signature: PostSign, the "value" field URL-decoded, then
	 * the sign column, lb and self_tv2 are updated.
	 */
	class changeSignTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			publishProgress(0);
			try {
				publishProgress(10);
				if (params.length == 2) {
					String key = params[0];
					String sign = params[1];
					publishProgress(40);
					result = PostSign(key, sign);
					publishProgress(100);
				} else {
					result = "change sign params error";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "change sign request error";
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			self_task_pBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("change sign error");
			} else {
				try {
					JSONObject result = new JSONObject(res);
					boolean success = result.getBoolean("success");
					String msg = result.getString("msg");
					String sign = result.getString("value");
					sign = URLDecoder.decode(sign, "utf-8");
					if (success) {
						final String sql1 = "update login_info set sign = ?"
								+ " where uid = ?";
						final Object[] args1 = { sign, lb.getUid() };
						db.execSQL(sql1, args1);
						lb.setSign(sign);
						self_tv2.setText(sign);
						showMsg("操作成功");
						showLog(" ----- 更改签名成功 ----- ");
					} else {
						showMsg(SakMsg.getMsg(msg));
						showLog(" ----- 更改签名失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("change sign json error");
				}
			}
			self_task_pBar.cancel();
		}

		@Override
		protected void onPreExecute() {
			self_task_pBar.setProgress(0);
			self_task_pBar.show();
		}

		@Override
		protected void onCancelled() {
			self_task_pBar.cancel();
		}
	}

	/**
	 * Changes the password. It expects params {key, old password, new password}. On success, the
	 * reply's "pass" value, not the typed one, is stored in login_info and lb.
	 */
	class changePassTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			publishProgress(0);
			try {
				publishProgress(10);
				if (params.length == 3) {
					String key = params[0];
					String p = params[1];
					String pass = params[2];
					publishProgress(40);
					result = PostPass(key, p, pass);
					publishProgress(100);
				} else {
					result = "change pass params error";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "change pass request error";
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			self_task_pBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("change pass error");
			} else {
				try {
					JSONObject result = new JSONObject(res);
					boolean success = result.getBoolean("success");
					String msg = result.getString("msg");
					String pass = result.getString("pass");
					if (success) {
						final String sql1 = "update login_info set password = ?"
								+ " where uid = ?";
						final Object[] args1 = { pass, lb.getUid() };
						db.execSQL(sql1, args1);
						lb.setPassword(pass);
						showMsg("操作成功");
						showLog(" ----- 更改密码成功 ----- ");
					} else {
						showMsg(SakMsg.getMsg(msg));
						showLog(" ----- 更改密码失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("change pass json error");
				}
			}
			self_task_pBar.cancel();
		}

		@Override
		protected void onPreExecute() {
			self_task_pBar.setProgress(0);
			self_task_pBar.show();
		}

		@Override
		protected void onCancelled() {
			self_task_pBar.cancel();
		}
	}

	/**
	 * Sends key, imgType and the image file as a multipart POST to ClientChangeImg and returns the
	 * reply body. readLine drops line breaks and the lines are joined directly, so a reply of "a"
	 * and "b" on two lines becomes "ab". Returns null if anything throws.
	 */
	public String PostFile(String key, String imgType, File file) {
		String result = null;
		BufferedReader reader = null;
		String url = "http://" + SakConfig.IP + ":"
				+ SakConfig.IMU_PORT + "/IMUsers/ClientChangeImg";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			MultipartEntity mulentity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			mulentity.addPart("key", new StringBody(key));
			mulentity.addPart("imgType", new StringBody(imgType));
			FileBody filebody = new FileBody(file);
			mulentity.addPart("img", filebody);
			httpPost.setEntity(mulentity);
			HttpResponse response = httpclient.execute(httpPost);
			// InputStreamReader without a charset decodes the reply with the platform default.
			reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));
			String line = "";
			StringBuffer strBuffer = new StringBuffer("");
			while ((line = reader.readLine()) != null) {
				strBuffer.append(line);
			}
			result = strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The reader is closed even after a failure. A failed close is only printed, and the
			// body already read is still returned.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return result;
	}

	/**
	 * Posts key, type 0 and the URL-encoded name to ClientChangeFace through HttpTool. PostSign
	 * posts to the same endpoint, and type 1 instead of 0 is the only difference between the two
	 * requests.
	 */
	public String PostName(String key, String name) {
		String result = null;
		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "key", key });
			query.add(new String[] { "type", "0" });
			query.add(new String[] { "value", URLEncoder.encode(name, "utf-8") });
			HttpTool ht = new HttpTool();
			String res = ht
					.executePost(
							"http://" + SakConfig.IP + ":"
									+ SakConfig.IMU_PORT
									+ "/IMUsers/ClientChangeFace", query);
			result = res;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception becomes an error text rather than null, so the caller's empty check
			// does not catch it.
			result = "change name request error";
		}
		return result;
	}

	public String PostSign(String key, String sign) {
		String result = null;
		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "key", key });
			query.add(new String[] { "type", "1" });
			query.add(new String[] { "value", URLEncoder.encode(sign, "utf-8") });
			HttpTool ht = new HttpTool();
			String res = ht
					.executePost(
							"http://" + SakConfig.IP + ":"
									+ SakConfig.IMU_PORT
									+ "/IMUsers/ClientChangeFace", query);
			result = res;
		} catch (Exception e) {
			e.printStackTrace();
			result = "change sign request error";
		}
		return result;
	}

	/**
	 * The old password is sent as MD5.getMD5 of its default-charset bytes, while the new one is
	 * sent as given. The form fields are key, password and newPassword.
	 */
	public String PostPass(String key, String p, String pass) {
		String result = null;
		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "key", key });
			query.add(new String[] { "password",
					MD5.getMD5(p.getBytes()) });
			query.add(new String[] { "newPassword", pass });
			HttpTool ht = new HttpTool();
			String res = ht.executePost(
					"http://" + SakConfig.IP + ":"
							+ SakConfig.IMU_PORT
							+ "/IMUsers/ClientChangePassword", query);
			result = res;
		} catch (Exception e) {
			e.printStackTrace();
			result = "change pass request error";
		}
		return result;
	}

	/**
	 * Request codes 5100 to 5500 link each launcher here to its branch in onActivityResult, so a
	 * code must be changed in both places together.
	 */
	public void ReName() {
		Intent name = new Intent(this, ChangeNameActivity.class);
		name.putExtra("login", lb);
		startActivityForResult(name, 5300);
	}

	public void ReSign() {
		Intent sign = new Intent(this, ChangeSignActivity.class);
		sign.putExtra("login", lb);
		startActivityForResult(sign, 5400);
	}

	/**
	 * Asks any app that can supply an image. The pick comes back as a content URI to the 5100
	 * branch; ReBack does the same for 5200.
	 */
	public void ReFace() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 5100);
	}

	public void ReBack() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, 5200);
	}

	public void RePass() {
		Intent pass = new Intent(this, ChangePassActivity.class);
		pass.putExtra("login", lb);
		startActivityForResult(pass, 5500);
	}

	/**
	 * Empties five cache tables, including face_img and back_img, which the IMGLoader calls write
	 * to. The statements are not in a transaction, so if one fails, the tables before it stay
	 * empty and the toast reports failure.
	 */
	public void ClearImg() {
		try {
			final String sql1 = "delete from face_img";
			db.execSQL(sql1);
			final String sql2 = "delete from back_img";
			db.execSQL(sql2);
			final String sql3 = "delete from news_img";
			db.execSQL(sql3);
			final String sql4 = "delete from temp_list";
			db.execSQL(sql4);
			final String sql5 = "delete from cache_img";
			db.execSQL(sql5);
			showMsg("清除成功");
		} catch (Exception e) {
			e.printStackTrace();
			showMsg("清除失败");
		}
	}

	public void Logout() {
		// State 0 travels back to the caller inside lb through finish.
		lb.setState(0);
		finish();
	}

	/**
	 * Opens SELF_URL in ShowWebActivity with lb, the user's uid and the login name.
	 */
	public void MyQRCode() {
		Intent intent = new Intent(SelfActivity.this,
				ShowWebActivity.class);
		intent.putExtra("login", lb);
		intent.putExtra("url", SakConfig.SELF_URL);
		intent.putExtra("uid", lb.getUid());
		intent.putExtra("username", lb.getLoginName());
		startActivity(intent);
	}

	/**
	 * 功能区接口
	 * */
	public void self_ButtonClick(int index) {
		// The index matches the third field of the list rows. Index 1 opens QZ_URL with the fixed
		// query m51=1&isA=1, indices 2 to 5 each open one screen with lb, and 6 shows the same
		// menu dialog as the menu button. Any other value does nothing.
		if (index == 1) {
			Intent intent = new Intent(SelfActivity.this,
					ShowWebActivity.class);
			intent.putExtra("login", lb);
			intent.putExtra("url", SakConfig.QZ_URL + "?m51=1&isA=1");
			intent.putExtra("uid", lb.getUid());
			intent.putExtra("username", lb.getLoginName());
			startActivity(intent);
		} else if (index == 2) {
			Intent intent = new Intent(SelfActivity.this,
					SelfMSActivity.class);
			intent.putExtra("login", lb);
			startActivity(intent);
		} else if (index == 3) {
			Intent intent = new Intent(SelfActivity.this,
					SelfTDActivity.class);
			intent.putExtra("login", lb);
			startActivity(intent);
		} else if (index == 4) {
			Intent intent = new Intent(SelfActivity.this,
					SelfYTActivity.class);
			intent.putExtra("login", lb);
			startActivity(intent);
		} else if (index == 5) {
			Intent intent = new Intent(SelfActivity.this,
					SelfXSActivity.class);
			intent.putExtra("login", lb);
			startActivity(intent);
		} else if (index == 6) {
			if (self_menuDialog == null) {
				self_menuDialog = new AlertDialog.Builder(SelfActivity.this)
						.setView(self_menuView).show();
			} else {
				self_menuDialog.show();
			}
		}
	}

	class self_ButtonClick1 implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Back view: finish also returns lb to the caller.
			finish();
		}
	}

	class self_ButtonClick2 implements OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}

	class self_ButtonClick3 implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The null branch rebuilds the dialog from self_menuView, which exists only after
			// self_buttonInit has run.
			if (self_menuDialog == null) {
				self_menuDialog = new AlertDialog.Builder(SelfActivity.this)
						.setView(self_menuView).show();
			} else {
				self_menuDialog.show();
			}
		}
	}

	class self_ImageClick1 implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Tapping the avatar or the background image starts the same pickers as the menu
			// entries.
			ReFace();
		}
	}

	class self_ImageClick2 implements OnClickListener {
		@Override
		public void onClick(View v) {
			ReBack();
		}
	}

	class self_TextClick1 implements OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}

	class self_TextClick2 implements OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}
}
