package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled") public class ShowWebNewActivity extends Activity {
	/**
	 * Request code that onActivityResult matches to pick out the file chooser's reply.
	 */
	public final static int FILECHOOSER_RESULTCODE = 1;
	
	Button bt1 = null;
	TextView tv1 = null;
	String url = "";
	WebView mWebview = null;
	/**
	 * Non-null only while a chooser is open; openFileChooser ignores new requests until
	 * onActivityResult answers this one and clears it.
	 */
	ValueCallback<Uri> mUploadMessage;
	Uri cameraUri;
	String imagePaths, compressPath = "";
	LoginBean lb = null;
	SakSQLiteHelper sakHelper = null;
	
	private ProgressDialog task_pBar;
	/**
	 * Cleared by the "tologin" command so that finish() does not replace the LoginActivity result
	 * already set.
	 */
	boolean isN = true;

	/**
	 * Wires the close button and builds the non-cancelable progress dialog that goToIMTask shows
	 * and hides.
	 */
	public void buttonInit() {
		bt1 = (Button) findViewById(R.id.button1);
		bt1.setOnClickListener(new ButtonClick1());
		task_pBar = new ProgressDialog(ShowWebNewActivity.this);
		task_pBar.setTitle("正在请求数据");
		task_pBar.setMessage("请稍候...");
		task_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		task_pBar.setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_web_new);

		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		
		Bundle bundle = getIntent().getExtras();
    	url = bundle.getString("url");
    	// uid and login name keep these defaults when the extras cannot be read, so the POST still
    	// carries both fields.
    	long imid = 0;
    	String loginName = "";
    	try {
    		imid = bundle.getLong("uid");
    		loginName = bundle.getString("username");
    	} catch (Exception e) {}
    	
    	try {
    		lb = (LoginBean) bundle.getSerializable("login");
    	} catch (Exception e) {
    		// With no login bean, a resolved "toim" target opens no chat screen.
    		lb = null;
    	}
    	
    	boolean isGet = false;
    	try {
    		isGet = bundle.getBoolean("isGet");
    	} catch (Exception e) {}
    	
    	if(isGet) {
    		System.out.println("url with get");
    	} else {
    		System.out.println("url with post");
    	}
    	
		// Form-encoded body; e.g. imid 1001 and name "a b" give
		// "sakWebPostIMID=1001&sakWebPostLoginName=a%20b".
		String postData = "sakWebPostIMID=" + imid + "&sakWebPostLoginName=" + Uri.encode(loginName);
		
		// initialize component
		buttonInit();
		// Must run before the load below because it assigns mWebview.
		webInit();
		
		if(isGet) {
			mWebview.loadUrl(url);
		} else {
			mWebview.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
		}
	}
	
	@Override
	public void finish() {
		// The result is set before super.finish() so the caller receives it.
		if(isN) {
			Intent back = new Intent(ShowWebNewActivity.this, MainActivity.class);
			setResult(RESULT_OK, back);
		}
		
		super.finish();
		// Replaces the default exit animation with a fade; it takes effect only when called right
		// after finish().
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void webInit() {
		mWebview = (WebView) findViewById(R.id.web1);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setDomStorageEnabled(true);
		
		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String u) {
				String url = u;
				int ind = u.indexOf("example-app:");
				// 12 is the length of "example-app:"; any text before the prefix is dropped as
				// well.
				if(ind != -1) url = u.substring(ind + 12);
				String[] parts = url.split("://");
				// A URL with no "://", or with more than one, is loaded unchanged.
				if(parts.length == 2) {
					String scheme = parts[0];
					String command = parts[1];
					if(scheme.equals("sakWeb")) {
						String[] fields = command.split(",");
						// sakWeb commands without exactly three comma-separated fields are
						// ignored.
						if(fields.length == 3) {
							try {
								// A field without its key, or with an empty value, yields a
								// one-element array, and indexing [1] throws; the catch below
								// drops the command.
								String option = fields[0].split("option=")[1];
								if(option.equals("toim")) {
									String uid = fields[1].split("uid=")[1];
									String lname = fields[2].split("lname=")[1];
									
									goToIMTask goToIM = new goToIMTask();
									goToIM.execute(uid, lname);						
									
								} else if(option.equals("tologin")) {
									String ln = fields[1].split("lname=")[1];
									String pa = fields[2].split("password=")[1];
									
									Intent back = new Intent(ShowWebNewActivity.this, LoginActivity.class);
									back.putExtra("ln", ln);
									back.putExtra("pa", pa);
									setResult(RESULT_OK, back);
									// finish() then keeps the LoginActivity intent as the result
									// instead of replacing it.
									isN = false;
									finish();
								}
							} catch (Exception e) { e.printStackTrace(); }
						}						
					} else {
						view.loadUrl(url);
					}
				}
				else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		
		mWebview.setWebChromeClient(new WebChromeClient() {
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				// Accept type is ignored: the chooser always asks for any openable file.
				if (mUploadMessage == null) {
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					startActivityForResult(Intent.createChooser(i,
							"File Chooser"), FILECHOOSER_RESULTCODE);
				}
			}

			// Each overload funnels into the two-argument version; acceptType and capture have no
			// effect there.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}
		});
		
		// open downloads in an external viewer
		mWebview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are not saved here; the URL is handed to any app that can view it.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			// A cancelled or empty pick still delivers null, so the page's request completes.
			Uri result = data == null || resultCode != RESULT_OK ? null
					: data.getData();
			mUploadMessage.onReceiveValue(result);
			// Without this reset the guard in openFileChooser would block every later upload.
			mUploadMessage = null;
		}
	}

	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	
	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	// 异步线程处理库函数
	class goToIMTask extends AsyncTask<String, Integer, ListBean> {
		// onPreExecute方法用于在执行后台任务前做一些UI操作
		@Override
		protected void onPreExecute() {
			task_pBar.setProgress(0);
			task_pBar.show();
		}

		// doInBackground方法内部执行后台任务,不可在此方法内修改UI
		@Override
		protected ListBean doInBackground(String... params) {
			// Progress steps 0, 10, 40 and 100 drive the horizontal dialog through
			// onProgressUpdate.
			publishProgress(0);
			try {
				ListBean tar = null;
				publishProgress(10);
				
				// Expects exactly (uid, lname); any other count returns null, which shows the "tar
				// is null" toast.
				if(params.length == 2) {
					String uid = params[0];
					String lname = params[1];
					
					publishProgress(40);
					
					// An empty uid or "0" means the page sent only a login name; a uid that is not
					// numeric makes parseLong throw and yields null.
					if (uid.isEmpty() || uid.equals("0")) {
						tar = getListBeanFromLName(lname);
					} else {
						tar = getListBeanFromUid(Long.parseLong(uid));
					}
					
					publishProgress(100);
				}
				
				return tar;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					return null;
				} catch (Exception ee) {
					return null;
				}
			}
		}

		// onProgressUpdate方法用于更新进度信息
		@Override
		protected void onProgressUpdate(Integer... progresses) {
			task_pBar.setProgress(progresses[0]);
		}

		// onPostExecute方法用于在执行完后台任务后更新UI,显示结果
		@Override
		protected void onPostExecute(ListBean tar) {
			// The chat opens only when a target was found and a login bean exists; the dialog is
			// closed in every case.
			if(tar != null) {
				if(lb != null) {
					Intent im = new Intent(ShowWebNewActivity.this, ImActivity.class);
					im.putExtra("login", lb);
					im.putExtra("tar", tar);
					startActivity(im);
				}
			} else {
				showMsg("tar is null");
			}
			
			task_pBar.cancel();
		}

		// onCancelled方法用于在取消执行中的任务时更改UI
		@Override
		protected void onCancelled() {
			task_pBar.cancel();
		}
	}
	
	/**
	 * Asks ClientDetailed for the target by uid using the login key from lb. On failure or on any
	 * exception it returns a placeholder that keeps the requested uid and is not cached. The
	 * caller opens and closes db.
	 */
	public ListBean getListBeanFromUidByHttp(long uid, SQLiteDatabase db) {
		ListBean listBean = new ListBean();
		
		ArrayList<String[]> query = new ArrayList<String[]>();
		query.add(new String[]{"key", lb.getKey()});
		query.add(new String[]{"target", uid + ""});
		
		HttpTool ht = new HttpTool();
		String res = ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientDetailed", query);
		try {
			JSONObject result = new JSONObject(res);
			if(result.getBoolean("success")) {
				long uuid = result.getLong("uid");
				String userName = URLDecoder.decode(result.getString("userName"), "utf-8");
				String remark = URLDecoder.decode(result.getString("remark"), "utf-8");
				String sign = URLDecoder.decode(result.getString("sign"), "utf-8");
				String menu = URLDecoder.decode(result.getString("menu"), "utf-8");
				String img = result.getString("avatarCode");
				String imgb = result.getString("bgImgCode");
				
				// Type comes from the last digit of the uid: 1 gives 0, 3 gives 1, 0 gives 2, and
				// any other digit gives 0. For example, uid 12343 ends in 3, so its type is 1.
				int type_first = (int)(uuid % 10);
				int type = 0;
				if (type_first == 1) {
					type = 0;
				} else if (type_first == 3) {
					type = 1;
				} else if (type_first == 0) {
					type = 2;
				}
				
				listBean.setUid(uuid);
				listBean.setUserName(userName);
				listBean.setSign(sign);
				listBean.setMenu(menu);
				listBean.setImg(img);
				listBean.setImgb(imgb);
				listBean.setType(type);
				listBean.setRemark(remark);
				
				// cache the fetched user in temp_list
				db.execSQL("delete from temp_list where uid = ?", new Object[]{listBean.getUid()});
				String sql = "insert into temp_list(uid, userName, sign, menu, img, imgb, type, remark) values(?, ?, ?, ?, ?, ?, ?, ?)";
				Object[] args = new Object[] {listBean.getUid(), listBean.getUserName(), listBean.getSign(), listBean.getMenu(), listBean.getImg(), listBean.getImgb(), listBean.getType(),listBean.getRemark()};
				db.execSQL(sql, args);
			} else {
				listBean.setUid(uid);
				listBean.setUserName("未知目标");
				listBean.setSign("");
				listBean.setMenu("");
				listBean.setImg("");
				listBean.setImgb("");
				listBean.setType(0);
				listBean.setRemark("");
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			listBean.setUid(uid);
			listBean.setUserName("未知目标");
			listBean.setSign("");
			listBean.setMenu("");
			listBean.setImg("");
			listBean.setImgb("");
			listBean.setType(0);
			listBean.setRemark("");
		}
		
		return listBean;
	}
	
	/**
	 * Runs on goToIMTask's worker thread. The select * reads assume the column order uid,
	 * userName, sign, menu, img, imgb, type, remark, which is the order used by the temp_list
	 * insert. A user_list row wins over a temp_list row.
	 */
	public ListBean getListBeanFromUid(long uid){
		SQLiteDatabase db = sakHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from user_list where uid = ?", new String[]{uid + ""});
		Cursor cursor2 = db.rawQuery("select * from temp_list where uid = ?", new String[]{uid + ""});
		
		ListBean listBean = null;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			listBean = new ListBean();
			listBean.setUid(cursor.getLong(0));
			listBean.setUserName(cursor.getString(1));
			listBean.setSign(cursor.getString(2));
			listBean.setMenu(cursor.getString(3));
			listBean.setImg(cursor.getString(4));
			listBean.setImgb(cursor.getString(5));
			listBean.setType(cursor.getInt(6));
			listBean.setRemark(cursor.getString(7));
			
			System.out.println("by ulist");
		} else if(cursor2.getCount() > 0) {
			cursor2.moveToFirst();
			
			listBean = new ListBean();
			listBean.setUid(cursor2.getLong(0));
			listBean.setUserName(cursor2.getString(1));
			listBean.setSign(cursor2.getString(2));
			listBean.setMenu(cursor2.getString(3));
			listBean.setImg(cursor2.getString(4));
			listBean.setImgb(cursor2.getString(5));
			listBean.setType(cursor2.getInt(6));
			listBean.setRemark(cursor2.getString(7));
			
			System.out.println("by temp");
		} else {
			// Passes the open db so that a fetched user can be cached before the db is closed
			// below.
			listBean = getListBeanFromUidByHttp(uid, db);
			System.out.println("by net");
		}
		
		cursor.close();
		cursor2.close();
		db.close();
		
		return listBean;
	}
	
	/**
	 * Same request as the uid lookup, with the login name as target. A failure placeholder has uid
	 * 0, and results are never written to temp_list.
	 */
	public ListBean getListBeanFromLNameByHttp(String lname){
		ListBean listBean = new ListBean();
		
		ArrayList<String[]> query = new ArrayList<String[]>();
		query.add(new String[]{"key", lb.getKey()});
		query.add(new String[]{"target", lname});
		
		HttpTool ht = new HttpTool();
		String res = ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientDetailed", query);
		System.out.println(res);
		try {
			JSONObject result = new JSONObject(res);
			if(result.getBoolean("success")) {
				long uuid = result.getLong("uid");
				String userName = URLDecoder.decode(result.getString("userName"), "utf-8");
				String remark = URLDecoder.decode(result.getString("remark"), "utf-8");
				String sign = URLDecoder.decode(result.getString("sign"), "utf-8");
				String menu = URLDecoder.decode(result.getString("menu"), "utf-8");
				String img = result.getString("avatarCode");
				String imgb = result.getString("bgImgCode");
				
				int type_first = (int)(uuid % 10);
				int type = 0;
				if (type_first == 1) {
					type = 0;
				} else if (type_first == 3) {
					type = 1;
				} else if (type_first == 0) {
					type = 2;
				}
				
				listBean.setUid(uuid);
				listBean.setUserName(userName);
				listBean.setSign(sign);
				listBean.setMenu(menu);
				listBean.setImg(img);
				listBean.setImgb(imgb);
				listBean.setType(type);
				listBean.setRemark(remark);
			} else {
				listBean.setUid(0);
				listBean.setUserName("未知目标");
				listBean.setSign("");
				listBean.setMenu("");
				listBean.setImg("");
				listBean.setImgb("");
				listBean.setType(0);
				listBean.setRemark("");
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			listBean.setUid(0);
			listBean.setUserName("未知目标");
			listBean.setSign("");
			listBean.setMenu("");
			listBean.setImg("");
			listBean.setImgb("");
			listBean.setType(0);
			listBean.setRemark("");
		}
		
		return listBean;
	}
	
	/**
	 * Name lookups skip the local tables and always go to the server.
	 */
	public ListBean getListBeanFromLName(String lname) {
		return getListBeanFromLNameByHttp(lname);
	}
	
	public void showLog(String msg) {
		String text = "error";
		// Null or empty messages are logged as "error" under the tag "!".
		if(msg != null && !msg.isEmpty()) text = msg;
		Log.v("!", text);
	}
}
