/*
 * Displays the profile held in the ListBean tar (name, sign, avatar and background image) together
 * with a member list fetched with tar's uid as the groupId, and lets the user change each profile
 * part. onCreate opens the SQLite database, reads the login and tar beans from the intent extras
 * and binds the views, then starts InitUserTask and InitGroupTask, which fetch fresh detail and
 * member data over HTTP POST. Clicks start an image picker or an edit activity for a result.
 * onActivityResult turns each request code into a changeImgTask, changeNameTask or changeSignTask,
 * whose onPostExecute writes the server's reply to the user_list table, to tar and to the views.
 * The shared fields db, lb, tar and task_pBar tie these steps together, and finish hands the
 * possibly updated tar back to the caller.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.MD5;
import com.ralrenia.util.SakConfig;
import com.ralrenia.util.SakMsg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupActivity extends Activity {
	/**
	 * Opened in onCreate and closed in finish. db is passed to every IMGLoader, and the tasks'
	 * onPostExecute methods use it to update user_list.
	 */
	SakSQLiteHelper sakHelper;
	SQLiteDatabase db;
	
	Button bt1 = null;
	ListView lv = null;
	TextView tv1 = null;
	TextView tv1_1 = null;
	TextView tv2 = null;
	ImageView iv1 = null;
	ImageView iv2 = null;
	
	/**
	 * One dialog shared by the change and delete tasks. Each task shows it in onPreExecute, feeds
	 * it from onProgressUpdate and cancels it in onPostExecute or onCancelled.
	 */
	private ProgressDialog task_pBar;
	
	/**
	 * lb supplies the login name, password and key sent with each request. tar is the profile
	 * being shown and edited; the tasks update it in place before finish returns it.
	 */
	LoginBean lb = null;
	ListBean tar = null;
	
	/**
	 * Both are built only in imgInit. options is passed to GroupMemberAdapter each time the member
	 * list is built.
	 */
	public ImageLoaderConfiguration config = null;
	public DisplayImageOptions options = null;
	
	/**
	 * Rebuilt from scratch on every successful member load, so a reload after a kick replaces the
	 * whole list rather than appending to it.
	 */
	private List<ListBean> groupList = null;
	private GroupMemberAdapter groupMemberAdapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);

		// The database must be open before buttonInit runs, because the IMGLoader instances
		// created there receive db.
		sakHelper = new SakSQLiteHelper(
				GroupActivity.this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION
			);
			db = sakHelper.getWritableDatabase();

		// Both extras must be present. buttonInit dereferences tar at once, and every task reads
		// lb.
		Bundle bundle = getIntent().getExtras();   
        lb = (LoginBean) bundle.getSerializable("login");  
        tar = (ListBean) bundle.getSerializable("tar");  
        
        // Order matters here: buttonInit binds the views that the asynchronous results of userInit
        // and groupInit later write into.
        buttonInit();
        userInit();
		groupInit();
	}
	
	/**
	 * Binds the views, configures the shared progress dialog, fills the header from the cached tar
	 * values, starts loading both images and attaches the click listeners. InitUserTask later
	 * repeats the fill with server data.
	 */
	public void buttonInit() {
        bt1 = (Button)findViewById(R.id.group_button1);
        lv = (ListView)findViewById(R.id.group_list);
        tv1 = (TextView)findViewById(R.id.group_text1);
        tv1_1 = (TextView)findViewById(R.id.group_text1_1);
        tv2 = (TextView)findViewById(R.id.group_text2);
        iv1 = (ImageView)findViewById(R.id.group_img1);
        iv2 = (ImageView)findViewById(R.id.group_img2);
        
        // Horizontal style with cancelling disabled, so the dialog stays up until a task cancels
        // it. Progress values run from 0 to 100.
        task_pBar = new ProgressDialog(GroupActivity.this);
 		task_pBar.setTitle("正在请求数据");
 		task_pBar.setMessage("请稍候...");
 		task_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
 		task_pBar.setCancelable(false);
        
        tv1_1.setText(tar.getUserName());
        // The name in tv1_1 is drawn as an outline with a 3px stroke, while tv1 gets the same name
        // in the normal style. The same three paint lines are repeated wherever the name is
        // refreshed.
        TextPaint tp1 = tv1_1.getPaint(); 
        tp1.setStyle(Paint.Style.STROKE);  
        tp1.setStrokeWidth(3f);
        tv1.setText(tar.getUserName());
        tv2.setText(tar.getSign());
        
        // The URL is the image host and view port plus /faceDump/ plus the stored image code. The
        // loader receives db, the target view, the URL, the label face_img (back_img for the
        // background), tar's uid and the code.
        String imgUrl = "http://" + SakConfig.IMAGE_IP + ":" + SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImg();
		IMGLoader imgL = new IMGLoader(db, iv1, imgUrl, "face_img", tar.getUid(), tar.getImg());
		imgL.loadImg();
		
		String imgUrl2 = "http://" + SakConfig.IMAGE_IP + ":" + SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImgb();
		IMGLoader imgL2 = new IMGLoader(db, iv2, imgUrl2, "back_img", tar.getUid(), tar.getImgb());
		imgL2.loadImg();
        
        bt1.setOnClickListener(new ButtonClick1());
        iv1.setOnClickListener(new ImageClick1());
        iv2.setOnClickListener(new ImageClick2());
        tv1.setOnClickListener(new TextClick1());
        tv2.setOnClickListener(new TextClick2());
    }
	
public void imgInit() {
		
		// The disc cache keeps images up to 480x800 as JPEG at quality 100, and the memory cache
		// uses the same bound.
		config = new ImageLoaderConfiguration.Builder(GroupActivity.this)  
		.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 100, null)  
		.memoryCacheExtraOptions(480, 800)  
		.build();
		
		// jiazai is shown while an image loads, and mrtx when the URI is empty or loading fails.
		options = new DisplayImageOptions.Builder()  
		.cacheOnDisc(true)  
		.cacheInMemory(true)  
		.showStubImage(R.drawable.jiazai)  
		.showImageForEmptyUri(R.drawable.mrtx)  
		.showImageOnFail(R.drawable.mrtx)  
		.build();
		
		ImageLoader.getInstance().init(config);

	}
	
	/**
	 * Routes through the overridden finish, so the result carrying tar is set before the activity
	 * closes.
	 */
	class ButtonClick1 implements View.OnClickListener {
		public void onClick(View v) {
			GroupActivity.this.finish();
		}
	}
	
	/**
	 * Picks any image for the avatar. Request code 5100 selects the avatar branch in
	 * onActivityResult; ImageClick2 does the same with 5200 for the background.
	 */
	class ImageClick1 implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 5100);
		}
	}
	
	class ImageClick2 implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 5200);
		}
	}
	
	/**
	 * Name and sign edits open separate activities that receive the login bean. Their results come
	 * back as the name extra under 5300 or the sign extra under 5400.
	 */
	class TextClick1 implements View.OnClickListener {
		public void onClick(View v) {
			Intent name = new Intent(GroupActivity.this, ChangeNameActivity.class);
			name.putExtra("login", lb);
			startActivityForResult(name, 5300);
		}
	}
	
	class TextClick2 implements View.OnClickListener {
		public void onClick(View v) {
			Intent sign = new Intent(GroupActivity.this, ChangeSignActivity.class);
			sign.putExtra("login", lb);
			startActivityForResult(sign, 5400);
		}
	}
	
	/**
	 * Puts tar, with whatever the tasks changed, into the result before super.finish, so the
	 * caller sees the edits. The database is closed afterwards, and the fade transition applies to
	 * the closing.
	 */
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("tar", tar);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
		db.close();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Every plain startActivity call from this activity gets a fade in and fade out.
	 */
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. A cancelled picker or editor falls through to super
		// without sending any request.
		if (resultCode == RESULT_OK) {
			if (requestCode == 5100) {
				if (null != data) {
					// The picked content URI is resolved to a file path through the MediaStore
					// DATA column of the first cursor row.
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };

					Cursor actualimagecursor = managedQuery(uri, proj, null,
							null, null);
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					String img_path = actualimagecursor
							.getString(actual_image_column_index);

					// 图片超过72显示压缩
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the bounds; inSampleSize is then outHeight / 72.
					// A 1440px tall image gives 20, which the decoder rounds down to the power of
					// two 16, so it decodes at 90px. Images under 72px give 0, which is clamped to
					// 1 for full size.
					options.inJustDecodeBounds = true;

					BitmapFactory.decodeFile(img_path, options);

					int height = (int) (options.outHeight / 72f);
					if (height <= 0)
						height = 1;
					int sample = height;
					options.inSampleSize = sample;
					options.inJustDecodeBounds = false;

					Bitmap bbp = BitmapFactory.decodeFile(img_path, options);

					// 保存图片
					String mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
					mFileName = mFileName + "/" + "temp.jpg";
					
					// saveMyBitmap returns false on any exception while writing, and that is
					// reported with the SD card toast. A file is uploaded only after it was saved.
					boolean isC = saveMyBitmap(mFileName, bbp);
					if(!isC) {
						showMsg("需要安装SD卡");
					}else {
						changeImgTask task = new changeImgTask();
						// Parameters in the order changeImgTask expects: login name, password,
						// uid, imgType 0 for the avatar, then the file name.
						task.execute(
								lb.getLoginName(), lb.getPassword(), 
								tar.getUid() + "", "0", "temp.jpg"
							);
					}
				}
			}else if (requestCode == 5200) {
				
				if (null != data) {
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };

					Cursor actualimagecursor = managedQuery(uri, proj, null,
							null, null);
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					String img_path = actualimagecursor
							.getString(actual_image_column_index);

					// 图片超过230显示压缩
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Same sampling as the avatar branch with a 230px target. An 1840px tall image
					// gives 8, already a power of two, so it decodes at 230px.
					options.inJustDecodeBounds = true;

					BitmapFactory.decodeFile(img_path, options);

					int height = (int) (options.outHeight / 230f);
					if (height <= 0)
						height = 1;
					int sample = height;
					options.inSampleSize = sample;
					options.inJustDecodeBounds = false;

					Bitmap bbp = BitmapFactory.decodeFile(img_path, options);

					// 保存图片
					String mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
					// Uses temp2.jpg and imgType 1, so changeImgTask's onPostExecute updates imgb
					// and iv2 instead of img and iv1.
					mFileName = mFileName + "/" + "temp2.jpg";
					
					boolean isC = saveMyBitmap(mFileName, bbp);
					if(!isC) {
						showMsg("需要安装SD卡");
					}else {
						changeImgTask task = new changeImgTask();
						task.execute(
								lb.getLoginName(), lb.getPassword(), 
								tar.getUid() + "", "1", "temp2.jpg"
							);
					}
				}
			}else if (requestCode == 5300) {
				if (null != data) {
					// The new name is passed as typed; PostName URL-encodes it before sending.
					String name = data.getStringExtra("name");
					
					changeNameTask task = new changeNameTask();
					task.execute(
							lb.getLoginName(), lb.getPassword(), 
							tar.getUid() + "", name
						);
				}
			}else if (requestCode == 5400) {
				// The sign goes to changeSignTask in the same four-parameter order as the name
				// change.
				String sign = data.getStringExtra("sign");
				
				changeSignTask task = new changeSignTask();
				task.execute(
						lb.getLoginName(), lb.getPassword(), 
						tar.getUid() + "", sign
					);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void showLog(String msg) {
		// Logs at verbose level under the tag "!", and replaces a null or empty message with
		// "error".
		Log.v("!", (msg == null || msg.isEmpty() ? "error" : msg));
	}
	
	public void showMsg(String msg) {
		Toast.makeText(GroupActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Creates or reuses the file, writes the bitmap as JPEG at quality 100, and closes the stream
	 * in finally. Any exception while creating or writing the file yields false.
	 */
	public boolean saveMyBitmap(String bitName,Bitmap b) {
		boolean save = true;
		try {
			File f = new File(bitName);
            f.createNewFile();
		   FileOutputStream fOut = new FileOutputStream(f);
		   try {
			   b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			   fOut.flush();
		   } finally {
			   fOut.close();
		   }
		} catch (Exception e) {
			e.printStackTrace();
			save = false;
		}
		
		return save;
	}
	
	/**
	 * Uploads one image as a multipart POST to ClientChangeImg. The parts are the login name, the
	 * password passed through MD5.getMD5, targetId, imgType and the file under img. Response lines
	 * are joined without separators; on any exception the result stays null, which changeImgTask
	 * reports as "change img error".
	 */
	public String PostFile(String u, String p, String uid, String imgType, File file) {
		String result = null;
		BufferedReader in = null;
		
		String url = "http://" + SakConfig.IP + ":" + SakConfig.API_PORT + 
				"/IMUsers/ClientChangeImg";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			
			MultipartEntity mulentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);  
	        mulentity.addPart(
	        	"loginName", new StringBody(u)
	        	);
	        mulentity.addPart(
	        	"password", new StringBody(MD5.getMD5(p.getBytes()))
	        	);
	        mulentity.addPart(
	        	"targetId", new StringBody(uid)
	        	);
	        mulentity.addPart(
	        	"imgType", new StringBody(imgType)
	        	);
	        FileBody filebody = new FileBody(file);
	        mulentity.addPart("img", filebody);
	        httppost.setEntity(mulentity);
	        HttpResponse response = httpclient.execute(httppost);
	        
	        in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        StringBuffer strBuffer = new StringBuffer("");
	        String line = null;

	        while ((line = in.readLine()) != null) {
	        	strBuffer.append(line);
	        }
	        result = strBuffer.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	/**
	 * Sends a name change to ClientChangeFace with type 0 and the URL-encoded value; PostSign uses
	 * the same endpoint with type 1. On failure the returned error text is not JSON, so
	 * onPostExecute lands in its json error branch.
	 */
	public String PostName(String u, String p, String uid, String name) {
		String result = null;

		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[]{"loginName", u});
			query.add(new String[]{"password", MD5.getMD5(p.getBytes())});
			query.add(new String[]{"targetId", uid});
			query.add(new String[]{"type", "0"});
			query.add(new String[]{"value", URLEncoder.encode(name, "utf-8")});
			
			HttpTool ht = new HttpTool();
			String res = ht.executePost(
					"http://" + SakConfig.IP + ":" + SakConfig.API_PORT + 
					"/IMUsers/ClientChangeFace", query);
			result = res;
		} catch (Exception e) {
			e.printStackTrace();
			result = "change name request error";
		}

		return result;
	}
	
	public String PostSign(String u, String p, String uid, String sign) {
		String result = null;

		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[]{"loginName", u});
			query.add(new String[]{"password", MD5.getMD5(p.getBytes())});
			query.add(new String[]{"targetId", uid});
			query.add(new String[]{"type", "1"});
			query.add(new String[]{"value", URLEncoder.encode(sign, "utf-8")});
			
			HttpTool ht = new HttpTool();
			String res = ht.executePost(
					"http://" + SakConfig.IP + ":" + SakConfig.API_PORT + 
					"/IMUsers/ClientChangeFace", query);
			result = res;
		} catch (Exception e) {
			e.printStackTrace();
			result = "change sign request error";
		}

		return result;
	}
	
	public void userInit() {
		// Requests tar's detail, with the login key as key and tar's uid as target.
		InitUserTask task = new InitUserTask();
		task.execute(lb.getKey(), tar.getUid() + "");
	}

	/**
	 * Runs without the progress dialog. It overrides neither onPreExecute nor onProgressUpdate, so
	 * its publishProgress calls have no visible effect.
	 */
	class InitUserTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			String result = null;

			try {
				publishProgress(10);
				String key = "";
				String target = "";
				
				// With any other parameter count the request still goes out, with an empty key and
				// an empty target.
				if (params.length == 2) {
					key = params[0];
					target = params[1];
				}
				
				ArrayList<String[]> query = new ArrayList<String[]>();
				query.add(new String[]{"key", key});
				query.add(new String[]{"target", target});
				
				HttpTool ht = new HttpTool();
				publishProgress(40);
				String res = ht.executePost(
						"http://" + SakConfig.IP + ":" + SakConfig.API_PORT + 
						"/IMUsers/ClientDetailed", query);
				publishProgress(70);
				result = res;
				publishProgress(100);
			} catch (Exception e) {
				e.printStackTrace();
				// This error text is not JSON, so onPostExecute reports "users json error".
				result = "users http request error";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String res) {
			
			if (res == null || res.isEmpty()) {
				showMsg("users data empty");
			}else {
				try {
					JSONObject result = new JSONObject(res);
					
					// Text fields arrive URL-encoded and are decoded, while avatarCode and
					// bgImgCode are stored as they are. The user_list row is chosen by the uid in
					// the response, not by tar's uid.
					if (result.getBoolean("success")) {
						String userName = URLDecoder.decode(result.getString("userName"), "utf-8");
						String sign = URLDecoder.decode(result.getString("sign"), "utf-8");
						String menu = URLDecoder.decode(result.getString("menu"), "utf-8");
						
						tar.setUserName(userName);
						tar.setSign(sign);
						tar.setMenu(menu);
						tar.setImg(result.getString("avatarCode"));
						tar.setImgb(result.getString("bgImgCode"));
						
						String sql = "update user_list set userName = ?, sign = ?, "
								+ "menu = ?, img = ?, imgb = ? where uid = ?";
						Object[] args = new Object[]{
							userName, sign, menu, result.getString("avatarCode"), 
							result.getString("bgImgCode"), result.getLong("uid")
						};
						db.execSQL(sql, args);
						
						// The views and both images are refreshed from the new values, the same
						// way buttonInit did from the cached ones.
						tv1_1.setText(tar.getUserName());
				        TextPaint tp1 = tv1_1.getPaint(); 
				        tp1.setStyle(Paint.Style.STROKE);  
				        tp1.setStrokeWidth(3f);
						tv1.setText(tar.getUserName());
						tv2.setText(tar.getSign());
						
						String imgUrl = "http://" + SakConfig.IMAGE_IP + ":" + SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImg();
				        IMGLoader imgL = new IMGLoader(db, iv1, imgUrl, "face_img", tar.getUid(), tar.getImg());
				        imgL.loadImg();
				        
				        String imgUrl2 = "http://" + SakConfig.IMAGE_IP + ":" + SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImgb();
						IMGLoader imgL2 = new IMGLoader(db, iv2, imgUrl2, "back_img", tar.getUid(), tar.getImgb());
						imgL2.loadImg();
						
						showLog(" ----- 加载详细信息成功 ----- ");
					}else {
						// On failure the server's msg code goes through SakMsg.getMsg to produce
						// the toast text.
						String code = result.getString("msg");
						
						showMsg(SakMsg.getMsg(code));
						showLog(" ----- 加载详细信息失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("users json error");
				}
			}
		}
	}
	
	/**
	 * Expects exactly five strings. Any other count returns an error text that then fails JSON
	 * parsing in onPostExecute. Progress steps 0, 10, 40 and 100 drive task_pBar.
	 */
	class changeImgTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			String result = null;

			try {
				publishProgress(10);
				if (params.length == 5) {
					String ln = params[0];
					String pa = params[1];
					String uid = params[2];
					String imgType = params[3];
					String fileName = params[4];
					
					// Rebuilds the path saveMyBitmap wrote to, from the file name passed by
					// onActivityResult.
					String mFileName = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
					mFileName = mFileName + "/" + fileName;
					File file = new File(mFileName);
					
					publishProgress(40);
					String res = PostFile(
							ln, pa, 
							uid, imgType, file
							);
					result = res;
					publishProgress(100);
				}else {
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
			task_pBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("change img error");
			}else {
				try {
					JSONObject result = new JSONObject(res);
					// All four keys are read before success is checked. A reply lacking imgSize or
					// imgType therefore goes to the json error branch, even when it reports
					// failure.
					boolean success = result.getBoolean("success");
					String msg = result.getString("msg");
					String size = result.getString("imgSize");
					int type = result.getInt("imgType");
					
					if (success) {
						// The returned imgType 0 updates img and iv1; any other value updates imgb
						// and iv2. The server's imgSize becomes the new image code used in the
						// URL.
						if (type == 0) {
							String sql = "update user_list set img = ? where uid = ?";
							Object[] args = new Object[]{size, tar.getUid()};
							db.execSQL(sql, args);
							tar.setImg(size);
							String imgUrl = "http://" + SakConfig.IMAGE_IP + ":" + SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImg();
							IMGLoader imgL = new IMGLoader(db, iv1, imgUrl, "face_img", tar.getUid(), tar.getImg());
							imgL.loadImg();
						}else {
							String sql = "update user_list set imgb = ? where uid = ?";
							Object[] args = new Object[]{size, tar.getUid()};
							db.execSQL(sql, args);
							tar.setImgb(size);
							
							String imgUrl2 = "http://" + SakConfig.IMAGE_IP + ":" + SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + tar.getImgb();
							IMGLoader imgL2 = new IMGLoader(db, iv2, imgUrl2, "back_img", tar.getUid(), tar.getImgb());
							imgL2.loadImg();
						}
						
						showMsg("操作成功");
						showLog(" ----- 更改头像成功 ----- ");
					}else {
						showMsg(SakMsg.getMsg(msg));
						showLog(" ----- 更改头像失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("change img json error");
				}
			}

			// The dialog is cancelled on every path, including empty and malformed replies.
			task_pBar.cancel();
		}

		@Override
		protected void onPreExecute() {
			task_pBar.setProgress(0);
			task_pBar.show();
		}

		@Override
		protected void onCancelled() {
			task_pBar.cancel();
		}
	}
	
	/**
	 * Same shape as changeSignTask: four parameters, progress 0, 10, 40 and 100, and a reply whose
	 * value field holds the URL-encoded new text.
	 */
	class changeNameTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			String result = null;

			try {
				publishProgress(10);
				if (params.length == 4) {
					String ln = params[0];
					String pa = params[1];
					String uid = params[2];
					String name = params[3];

					publishProgress(40);
					String res = PostName(
							ln, pa, uid, name
							);
					
					result = res;
					publishProgress(100);
				}
				else {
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
			task_pBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("change name error");
			}else {
				try {
					JSONObject result = new JSONObject(res);
					boolean success = result.getBoolean("success");
					String msg = result.getString("msg");
					// The stored name is the decoded value returned by the server, not the text
					// the user typed.
					String name = URLDecoder.decode(result.getString("value"), "utf-8");
					
					if (success) {
						// Only userName in user_list, tar and the two name views change; tv2 and
						// the images are left as they are.
						String sql = "update user_list set userName = ? where uid = ?";
						Object[] args = new Object[]{name, tar.getUid()};
						db.execSQL(sql, args);
						tar.setUserName(name);
						
						tv1_1.setText(tar.getUserName());
				        TextPaint tp1 = tv1_1.getPaint(); 
				        tp1.setStyle(Paint.Style.STROKE);  
				        tp1.setStrokeWidth(3f);
						tv1.setText(tar.getUserName());
						
						showMsg("操作成功");
						showLog(" ----- 更改名称成功 ----- ");
					}else {
						showMsg(SakMsg.getMsg(msg));
						showLog(" ----- 更改名称失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("change name json error");
				}
			}

			task_pBar.cancel();
		}

		@Override
		protected void onPreExecute() {
			task_pBar.setProgress(0);
			task_pBar.show();
		}

		@Override
		protected void onCancelled() {
			task_pBar.cancel();
		}
	}
	
	class changeSignTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			String result = null;

			try {
				publishProgress(10);
				if (params.length == 4) {
					String ln = params[0];
					String pa = params[1];
					String uid = params[2];
					String sign = params[3];

					publishProgress(40);
					String res = PostSign(
							ln, pa, uid, sign
							);
					
					result = res;
					publishProgress(100);
				}
				else {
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
			task_pBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("change sign error");
			}else {
				try {
					JSONObject result = new JSONObject(res);
					boolean success = result.getBoolean("success");
					String msg = result.getString("msg");
					String sign = URLDecoder.decode(result.getString("value"), "utf-8");
					
					if (success) {
						// Updates only the sign column, tar and tv2.
						String sql = "update user_list set sign = ? where uid = ?";
						Object[] args = new Object[]{sign, tar.getUid()};
						db.execSQL(sql, args);
						tar.setSign(sign);
						tv2.setText(sign);
						
						showMsg("操作成功");
						showLog(" ----- 更改签名成功 ----- ");
					}else {
						showMsg(SakMsg.getMsg(msg));
						showLog(" ----- 更改签名失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("change sign json error");
				}
			}

			task_pBar.cancel();
		}

		@Override
		protected void onPreExecute() {
			task_pBar.setProgress(0);
			task_pBar.show();
		}

		@Override
		protected void onCancelled() {
			task_pBar.cancel();
		}
	}
	
	/**
	 * Asks ClientKickedOutMember to remove memberId from groupId, with the same login name and
	 * password handling as the other requests. On failure it returns a non-JSON error text.
	 */
	public String delUser(String u, String p, String gid, String uid) {
		String result = null;

		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[]{"loginName", u});
			query.add(new String[]{"password", MD5.getMD5(p.getBytes())});
			query.add(new String[]{"groupId", gid});
			query.add(new String[]{"memberId", uid});
			
			HttpTool ht = new HttpTool();
			String res = ht.executePost(
					"http://" + SakConfig.IP + ":" + SakConfig.API_PORT + 
					"/IMUsers/ClientKickedOutMember", query);
			result = res;
		} catch (Exception e) {
			e.printStackTrace();
			result = "del user request error";
		}

		return result;
	}
	
	/**
	 * Entry point for removing a member: queues delUserTask with the logged-in credentials. The
	 * four-argument overload above makes the actual request on the background thread.
	 */
	public void delUser(String gid, String uid) {
		delUserTask task = new delUserTask();
		task.execute(
				lb.getLoginName(), lb.getPassword(), gid, uid
			);
	}
	
	class delUserTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			String result = null;

			try {
				publishProgress(10);
				if (params.length == 4) {
					String ln = params[0];
					String pa = params[1];
					String gid = params[2];
					String uid = params[3];
					
					publishProgress(40);
					String res = delUser(ln, pa, gid, uid);
					result = res;
					publishProgress(100);
				}else {
					result = "del user params error";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "del user request error";
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			task_pBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("del user error");
			}else {
				try {
					JSONObject result = new JSONObject(res);
					boolean success = result.getBoolean("success");
					
					if (success) {
						// On success the member list is fetched again through groupInit instead of
						// being edited locally.
						groupInit();
					}else {
						String code = result.getString("msg");
						showMsg(SakMsg.getMsg(code));
					}

					showLog(" ----- 删除成员成功 ----- ");
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("del user json error");
					showLog(" ----- 删除成员失败 ----- ");
				}
			}

			task_pBar.cancel();
		}

		@Override
		protected void onPreExecute() {
			task_pBar.setProgress(0);
			task_pBar.show();
		}

		@Override
		protected void onCancelled() {
			task_pBar.cancel();
		}
	}

	public void groupInit() {
		InitGroupTask task = new InitGroupTask();
		// tar's uid is sent as the groupId, so the member list belongs to the entry this activity
		// shows.
		task.execute(
				lb.getLoginName(), lb.getPassword(), tar.getUid() + ""
		);
	}

	class InitGroupTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			String result = null;

			try {
				publishProgress(10);
				
				String ln = "";
				String pa = "";
				String gid = "";
				
				// With any other parameter count, empty strings are sent for all three values.
				if (params.length == 3) {
					ln = params[0];
					pa = params[1];
					gid = params[2];
				}
				
				ArrayList<String[]> query = new ArrayList<String[]>();
				query.add(new String[]{"loginName", ln});
				query.add(new String[]{"password", MD5.getMD5(pa.getBytes())});
				query.add(new String[]{"groupId", gid});
				
				HttpTool ht = new HttpTool();
				publishProgress(40);
				String res = ht.executePost(
						"http://" + SakConfig.IP + ":" + SakConfig.API_PORT + 
						"/IMUsers/ClientGroupMembers", query);
				publishProgress(70);
				result = res;
				publishProgress(100);
			} catch (Exception e) {
				e.printStackTrace();
				result = "groups http request error";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String res) {
			if (res == null || res.isEmpty()) {
				showMsg("groups data empty");
			}else {
				try {
					JSONObject result = new JSONObject(res);
					boolean success = result.getBoolean("success");
					
					if (success) {
						// Each entry of ulist becomes a ListBean. Text fields are URL-decoded, and
						// image codes are kept as they are.
						JSONArray glist = result.getJSONArray("ulist");
						
						groupList = new ArrayList<ListBean>();
						
						for(int i=0; i<glist.length(); i++) {
							JSONObject group = (JSONObject)glist.get(i);
							
							long uid = group.getLong("uid");
							String userName = URLDecoder.decode(group.getString("userName"), "utf-8");
							String sign = URLDecoder.decode(group.getString("sign"), "utf-8");
							String menu = URLDecoder.decode(group.getString("menu"), "utf-8");
							String img = group.getString("avatarCode");
							String imgb = group.getString("bgImgCode");
							
							// the last digit of the uid decides the member type
							int type_first = (int) (uid % 10);
							// Maps the last digit of the uid. 1021 gives 1 and type 0, 1023 gives
							// 3 and type 1, and 1020 gives 0 and type 2. Any other digit,
							// including the negative remainders of negative uids, keeps the
							// default 0.
							int type = 0;
							if(type_first == 1) {
								type = 0;
							}else if(type_first == 3) {
								type = 1;
							}else if(type_first == 0) {
								type = 2;
							}
							
							ListBean listBean = new ListBean();
							listBean.setUid(uid);
							listBean.setUserName(userName);
							listBean.setSign(sign);
							listBean.setMenu(menu);
							listBean.setImg(img);
							listBean.setImgb(imgb);
							listBean.setType(type);
							
							groupList.add(listBean);
						}
						
						// A new adapter is created on each load with the shared options and
						// replaces the list view's previous content.
						groupMemberAdapter = new GroupMemberAdapter(GroupActivity.this, groupList, options);
						lv.setAdapter(groupMemberAdapter);
						
						showLog(" ----- 加载群成员成功 ----- ");
					}else {
						String code = result.getString("msg");
						showMsg(SakMsg.getMsg(code));
						showLog(" ----- 加载群成员失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("groups json error");
				}
			}
		}
	}
	
}
