package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled") public class ShowWebActivity extends Activity{
	
	/**
	 * Request code that matches the file picker started by openFileChooser to its reply in
	 * onActivityResult.
	 */
	public static final int FILECHOOSER_RESULTCODE = 1;
	Uri cameraUri;
	/**
	 * Holds the page's pending upload callback; it is non-null only while a picker is open, which
	 * blocks a second picker.
	 */
	ValueCallback<Uri> mUploadMessage;
	
	View bt1 = null;
	TextView tv1 = null;
	
	String url = "";
	WebView mWebview = null;
	
	String imagePaths,compressPath = "";
	/**
	 * Session of the logged-in user; it supplies the request key for server lookups and is passed
	 * on to ImActivity.
	 */
	LoginBean lb = null;
	SakSQLiteHelper sakHelper = null;
	private ProgressDialog task_pBar;//显示进程的对话框
	/**
	 * Stays true unless a tologin command finishes the activity, so finish() can tell whether to
	 * put the default result in place.
	 */
	boolean isN = true;
	
	AlertDialog menuDialog2;
	GridView menuGrid2;
	View menuView2;
	/**
	 * Parallel to menu_name_array2; index i of each array makes grid cell i, and the click handler
	 * switches on that position.
	 */
	int[] menu_image_array2 = { R.drawable.wx0, R.drawable.pyq0, R.drawable.dx0, R.drawable.rrr7 };
	String[] menu_name_array2 = {"好友", "朋友圈", "短信", "取消"};
	
	/**
	 * Set by onReceivedTitle and read by the share methods, which do nothing while it is empty.
	 */
	String shareUrl = "";
	
	/**
	 * Wires the back button, a horizontal progress dialog for goToIMTask, and the share grid
	 * dialog. Setting the dialog non-cancelable means that only a grid choice closes it.
	 */
	public void buttonInit(){
		
		bt1 = findViewById(R.id.button1);
		tv1 = (TextView)findViewById(R.id.textview1);
		bt1.setOnClickListener(new ButtonClick1());
		
		task_pBar = new ProgressDialog(this);
		task_pBar.setTitle("正在请求数据");
		task_pBar.setMessage("请稍候...");
		task_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置水平进度条
		task_pBar.setCancelable(false);// 设置是否可以通过点击Back键取消
		
		menuView2 = View.inflate(ShowWebActivity.this, R.layout.menu_gridview, null);
		menuDialog2 = new AlertDialog.Builder(ShowWebActivity.this).create();
		menuDialog2.setView(menuView2);
		menuDialog2.setCancelable(false);
		menuGrid2 = (GridView) menuView2.findViewById(R.id.gridview);
		menuGrid2.setAdapter(getMenuAdapter(menu_name_array2, menu_image_array2));
		
		menuGrid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(menuDialog2 != null)
					menuDialog2.dismiss();
				// The page is stepped back before the chosen share runs, and the share still uses
				// the shareUrl already captured. Position 3 and any other position only dismiss
				// the dialog and go back, because case 2 falls through into default, which only
				// breaks.
				mWebview.goBack();
				switch (position) {
				case 0:{
					shareToF();
					break;
				}
				case 1:{
					shareToFs();
					break;
				}
				case 2:{
					shareToM();
				}
				default:
					break;
				}
			}
		});
		
	}
	
	
	/**
	 * Builds one map per menu entry, with image and text keys bound to item_image and item_text.
	 * The image array must be at least as long as the name array, or indexing throws.
	 */
	private SimpleAdapter getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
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
        super.setContentView(R.layout.activity_show_web);
        
        this.sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
        
		// The required url extra picks the page. uid, username, login and isGet are optional, and
		// the try blocks keep a bad extra from stopping startup.
		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url");
		long imid = 0;
		String loginName = "";
		try{
			imid = bundle.getLong("uid");
			loginName = bundle.getString("username");
		}catch (Exception e) {
		}
		try{
			lb = (LoginBean)bundle.getSerializable("login");
		}catch (Exception e) {
			lb = null;
		}
		
		boolean isGet = false;
		try{
			isGet = bundle.getBoolean("isGet");
		}catch (Exception e) {
		}
		
		System.out.println(isGet ? "url with get" : "url with post");
		// Both values go in as form fields. For example, imid 42 and name "a b" give
		// "sakWebPostIMID=42&sakWebPostLoginName=a%20b".
		String postData = "sakWebPostIMID="+imid+"&sakWebPostLoginName="+Uri.encode(loginName);
		
		buttonInit();
		webInit();
		WeiXin_init();
		
		// isGet defaults to false, so a caller that does not set it gets the POST path.
		if(isGet){
			mWebview.loadUrl(url);
		}else{
			mWebview.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
		}
		
    }

	
	/**
	 * The default result points at MainActivity. A tologin command clears isN first, so the
	 * LoginActivity intent it set is not replaced here.
	 */
	@Override
	public void finish() {
		if(isN){
			Intent back = new Intent(ShowWebActivity.this, MainActivity.class);
			setResult(RESULT_OK, back);
		}
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private IWXAPI wxApi = null;
	
	/**
	 * Registers the app id with the WX API. It must run before shareToF or shareToFs, which call
	 * wxApi.sendReq.
	 */
	public void WeiXin_init(){
		wxApi = WXAPIFactory.createWXAPI(this, SakConfig.WEIXIN_APPID, true);
		wxApi.registerApp(SakConfig.WEIXIN_APPID);
	}
	
	/**
	 * Sends shareUrl as a web-page message to a single chat (WXSceneSession). The thumbnail is the
	 * launcher icon turned into bytes by HttpTool.getBitmapByte.
	 */
	public void shareToF(){
		if(!shareUrl.isEmpty()){
			HttpTool ht = new HttpTool();
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			byte[] thumb = ht.getBitmapByte(bitmap);
			
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = shareUrl + "&customerindexid=1";
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpage;
			msg.title = "鸡毛信";
			msg.description = "这是一个支持信使计划的职位，成功面试此职位可返现5元。";
			msg.thumbData = thumb;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as a per-request transaction tag.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			
			wxApi.sendReq(req);
		}
	}
	
	/**
	 * Same message as shareToF but posted to the timeline scene, with the title replaced by the
	 * description text.
	 */
	public void shareToFs(){
		if(!shareUrl.isEmpty()){
			HttpTool ht = new HttpTool();
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			byte[] thumb = ht.getBitmapByte(bitmap);
			
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = shareUrl + "&customerindexid=1";
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpage;
			msg.title = "这是一个支持信使计划的职位，成功面试可返现5元。";
			msg.description = "这是一个支持信使计划的职位，成功面试可返现5元。";
			msg.thumbData = thumb;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			
			wxApi.sendReq(req);
		}
	}
	
	/**
	 * Opens the SMS app with an empty "smsto:" recipient and the message text plus link in
	 * sms_body, so the user picks the recipient there.
	 */
	public void shareToM(){
		if(!shareUrl.isEmpty()){
			String tar = "";
			String msg = "这是一个支持信使计划的职位，成功面试此职位可返现5元。 "+shareUrl+"&customerindexid=1";
			Uri smsToUri = Uri.parse("smsto:"+tar);
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
			sendIntent.putExtra("sms_body", msg);
			startActivity(sendIntent);
		}
	}
	
	
	/**
	 * Returns false when no active network exists; a connecting network counts as connected.
	 */
	public boolean isNetworkConnected() {
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    return ni != null && ni.isConnectedOrConnecting();
	}
	
	/**
	 * Enables JavaScript and DOM storage, then installs the navigation handler, the chooser and
	 * title handler, and the download hand-off.
	 */
	@SuppressLint("SetJavaScriptEnabled") public void webInit(){
		mWebview=(WebView)findViewById(R.id.web1);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        	}
        	
        	// Always returns true, so the WebView never loads by itself; every load goes through
        	// the explicit loadUrl calls below. A sakWeb command with the wrong field count is
        	// therefore dropped without loading anything.
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// strip everything up to and including the "example-app:" prefix
        		int ind = url.indexOf("example-app:");
        		if(ind!=-1){
        			url = url.substring(ind+12);
        		}
        		String[] parts = url.split("://");
        		if(parts.length==2){
        			String scheme = parts[0];
        			String command = parts[1];
        			if(scheme.equals("sakWeb")){
        				String[] fields = command.split(",");
        				if(fields.length==3){
        					try {
        						// Fields must appear in order and each must hold its "name="
        						// label. A field such as "uid7" splits into one element, so index
        						// 1 throws and the catch below logs it.
        						String option = fields[0].split("option=")[1];
        						if(option.equals("toim")){
        							String uid = fields[1].split("uid=")[1];
            						String lname = fields[2].split("lname=")[1];
            						goToIMTask goToIM = new goToIMTask();
        							// The lookup runs off the UI thread because it may query the
        							// database and the server; the result opens ImActivity in
        							// onPostExecute.
        							goToIM.execute(new String[]{uid, lname});
        						}else if(option.equals("tologin")){
        							String ln = fields[1].split("lname=")[1];
            						String pa = fields[2].split("password=")[1];
                                    
            						Intent back = new Intent(ShowWebActivity.this, LoginActivity.class);
									back.putExtra("ln", ln);
									back.putExtra("pa", pa);
									setResult(RESULT_OK, back);
									// Clearing isN before finish() keeps this LoginActivity
									// result.
									isN = false;
									finish();
        						}
        					} catch (Exception e) {
        						e.printStackTrace();
        					}
        				}
        			}else{
        				// Offline, ordinary links are swapped for the bundled 404 page under
        				// assets.
        				if(isNetworkConnected()){
        					view.loadUrl(url);
            			}else{
            				view.loadUrl("file:///android_asset/local/404.html");
            			}
        			}
        		}else{
        			if(isNetworkConnected()){
        				view.loadUrl(url);
        			}else{
        				view.loadUrl("file:///android_asset/local/404.html");
        			}
        		}
        		
        		return true;
        	}
        });
        
        mWebview.setWebChromeClient(new WebChromeClient()
        {
		      // Starts one generic file picker for any type. A request that arrives while a
		      // callback is still pending is not started.
		      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		          if (mUploadMessage == null) {
		              mUploadMessage = uploadMsg;
		              Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		              i.addCategory(Intent.CATEGORY_OPENABLE);
		              i.setType("*/*");
		              ShowWebActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
		          }
		      }

		      // The one- and three-argument forms drop their extra arguments and delegate to the
		      // two-argument form.
		      public void openFileChooser(ValueCallback<Uri> uploadMsg)
		      {
		          openFileChooser(uploadMsg, "");
		      }

		      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
		      {
		          openFileChooser(uploadMsg, acceptType);
		      }

		      @Override
		      public void onReceivedTitle(WebView view, String title) {
		    	  super.onReceivedTitle(view, title);
		    	  // Only pages whose title contains "Share" keep a share URL; every other title
		    	  // clears it, so a share made later from another page does nothing.
		    	  if(title.indexOf("Share")!=-1){
		    		  shareUrl = mWebview.getOriginalUrl();
		    		  
		    		  if (menuDialog2 == null){
		    			  menuDialog2 = new AlertDialog.Builder(ShowWebActivity.this).setView(menuView2)
		    						.show();
		    		  }else{
		    			  menuDialog2.show();
		    		  }
		    		  
		    	  }else{
		    		  shareUrl = "";
		    	  }
		    	  
		    	  // Titles are parsed like navigation URLs, without the prefix strip or the
		    	  // network check, so a page can send a sakWeb command by setting document.title.
		    	  String[] parts = title.split("://");
	      		if(parts.length==2){
	      			String scheme = parts[0];
	      			String command = parts[1];
	      			if(scheme.equals("sakWeb")){
	      				String[] fields = command.split(",");
	      				if(fields.length==3){
	      					try {
	      						String option = fields[0].split("option=")[1];
	      						if(option.equals("toim")){
	      							String uid = fields[1].split("uid=")[1];
	          						String lname = fields[2].split("lname=")[1];
	          						goToIMTask goToIM = new goToIMTask();
	      							goToIM.execute(new String[]{uid, lname});
	      						}else if(option.equals("tologin")){
	      							String ln = fields[1].split("lname=")[1];
	          						String pa = fields[2].split("password=")[1];
	                                  
	          						Intent back = new Intent(ShowWebActivity.this, LoginActivity.class);
			   								back.putExtra("ln", ln);
			   								back.putExtra("pa", pa);
			   								setResult(RESULT_OK, back);
			   								isN = false;
			   								finish();
	      						}
	      					} catch (Exception e) {
	      						e.printStackTrace();
	      					}
	      				}
	      			}
	      		}
		      }
        });
        
        // Downloads are not saved by the WebView; the URL goes to whatever app handles ACTION_VIEW
        // for it.
        mWebview.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            startActivity(intent);
			}
		});
        
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==FILECHOOSER_RESULTCODE)
		{
		    // With no pending callback there is nothing to answer, for example after the chooser
		    // was never opened.
		    if (null == mUploadMessage) return;
		    // A cancelled pick or a missing intent sends null, which still completes the page's
		    // pending file input.
		    Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
		    mUploadMessage.onReceiveValue(result);   
			// Clearing the callback lets openFileChooser start the next picker.
			mUploadMessage = null;

		}
    }
	
	
	class ButtonClick1 implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	
	public void showMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Takes {uid, lname} and returns the contact, or null on a wrong argument count or any
	 * exception. Progress moves through 0, 10, 40 and 100 on the shared task_pBar.
	 */
	class goToIMTask extends AsyncTask<String, Integer, ListBean> {
		@Override
		protected ListBean doInBackground(String... params) {

			publishProgress(0);

			try {

				ListBean tar = null;
				publishProgress(10);
				if (params.length == 2) {

					String uid = params[0];
					String lname = params[1];
					publishProgress(40);
					// A uid of "" or "0" means unknown, so the server is asked by login name;
					// otherwise, for example "7", the local-first lookup by number runs. A
					// non-numeric uid throws here and yields null.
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
			}

			return null;

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			/** * 这里仅仅是更新进度 */
			task_pBar.setProgress(progress[0]);

		}

		@Override
		protected void onPostExecute(ListBean tar) {

			if (tar != null) {
				// Both a contact and a session are needed to open the chat; with no session
				// nothing opens, but the dialog still closes.
				if (lb != null) {
					Intent im = new Intent(ShowWebActivity.this,
							ImActivity.class);
					im.putExtra("login", lb);
					im.putExtra("tar", tar);
					startActivity(im);
				}
			} else {
				showMsg("tar is null");
			}

			// The progress dialog is closed on every outcome, including the null-result toast.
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
	 * Posts the session key and numeric target to the ClientDetailed endpoint. On success it
	 * decodes the URL-encoded text fields and caches the row in temp_list. A failed reply or any
	 * exception gives an uncached placeholder that keeps the requested uid.
	 */
	public ListBean getListBeanFromUidByHttp(long uid, SQLiteDatabase db){
		ListBean listBean = new ListBean();
		ArrayList<String[]> query = new ArrayList<String[]>();
		// lb must be non-null; otherwise the resulting exception escapes to goToIMTask, which
		// returns null.
		query.add(new String[]{"key", lb.getKey()});
		query.add(new String[]{"target", uid+""});
		HttpTool ht = new HttpTool();
		String res = ht.executePost("http://"+SakConfig.IP+":"+SakConfig.IMU_PORT+"/IMUsers/ClientDetailed", query);
		
		try {
			JSONObject result = new JSONObject(res);
			if (result.getBoolean("success")) {
				
				long uuid = result.getLong("uid");
				String userName = URLDecoder.decode(
						result.getString("userName"), "utf-8");
				String remark = URLDecoder.decode(result.getString("remark"),
						"utf-8");
				String sign = URLDecoder.decode(result.getString("sign"),
						"utf-8");
				String menu = URLDecoder.decode(result.getString("menu"),
						"utf-8");
				String img = result.getString("avatarCode");
				String imgb = result.getString("bgImgCode");
				int type = 0;
				
				// The type comes from the last digit of the returned uid: 1 gives 0, 3 gives 1, 0
				// gives 2, and any other digit, or a negative remainder, keeps 0. For example, uid
				// 1234563 gives 3, so type 1.
				int type_first = (int)(uuid % 10);
				if(type_first==1){
					type = 0;
				}else if(type_first==3){
					type = 1;
				}else if(type_first==0){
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
				
				// Deleting before inserting leaves one temp_list row per uid across repeated
				// lookups.
				db.execSQL(
						"delete from temp_list where uid = ?",
						new Object[] { listBean.getUid() });
				// The column order matches the indexes 0 to 7 that getListBeanFromUid reads back.
				String sql = "insert into temp_list(uid, userName, sign, menu, img, imgb, type, remark) values(?, ?, ?, ?, ?, ?, ?, ?)";
				Object[] args = new Object[] {listBean.getUid(), listBean.getUserName(), listBean.getSign(), 
		    			listBean.getMenu(), listBean.getImg(), listBean.getImgb(), listBean.getType(), listBean.getRemark()};
				
				db.execSQL(sql, args);
				
			}else{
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
	 * Resolution order is user_list, then temp_list, then the server, and the first hit wins. A
	 * server hit is written into temp_list, so the next lookup for that uid is answered locally.
	 */
	public ListBean getListBeanFromUid(long uid){
		SQLiteDatabase db = sakHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from user_list where uid = ?",
				new String[] { uid + "" });
		Cursor cursor2 = db.rawQuery("select * from temp_list where uid = ?",
				new String[] { uid + "" });
		
		ListBean listBean = null;
	
		// Reads only the first row; columns must follow uid, userName, sign, menu, img, imgb,
		// type, remark.
		if (cursor.getCount() > 0) {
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
			
		} else if (cursor2.getCount() > 0) {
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
			// 查询服务器以查出信息，结果插入数据库
			listBean = getListBeanFromUidByHttp(uid, db);
			
			System.out.println("by net");
		}

		// The cursors and database are closed only after every branch, because the network branch
		// writes through the same db handle.
		cursor.close();
		cursor2.close();
		
		db.close();
		
		return listBean;
	}
	
	/**
	 * Same request as the numeric lookup, but the target is a login name and the result is never
	 * cached. A failed reply or any exception gives a placeholder with uid 0.
	 */
	public ListBean getListBeanFromLNameByHttp(String lname){
		ListBean listBean = new ListBean();
		ArrayList<String[]> query = new ArrayList<String[]>();
		query.add(new String[]{"key", lb.getKey()});
		query.add(new String[]{"target", lname});
		HttpTool ht = new HttpTool();
		String res = ht.executePost("http://"+SakConfig.IP+":"+SakConfig.IMU_PORT+"/IMUsers/ClientDetailed", query);
		System.out.println(res);
		try {
			JSONObject result = new JSONObject(res);
			if (result.getBoolean("success")) {
				
				long uuid = result.getLong("uid");
				String userName = URLDecoder.decode(
						result.getString("userName"), "utf-8");
				String remark = URLDecoder.decode(result.getString("remark"),
						"utf-8");
				String sign = URLDecoder.decode(result.getString("sign"),
						"utf-8");
				String menu = URLDecoder.decode(result.getString("menu"),
						"utf-8");
				String img = result.getString("avatarCode");
				String imgb = result.getString("bgImgCode");
				int type = 0;
				
				int type_first = (int)(uuid % 10);
				if(type_first==1){
					type = 0;
				}else if(type_first==3){
					type = 1;
				}else if(type_first==0){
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
				
			}else{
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
	 * Lookups by name always go to the server; no local table is consulted.
	 */
	public ListBean getListBeanFromLName(String lname){
		return getListBeanFromLNameByHttp(lname);
	}
	
	/**
	 * A null or empty message is logged as "error" at verbose level under the tag "!".
	 */
	public void showLog(String msg){
		if(msg == null || msg.isEmpty()){
			msg = "error";
		}
		Log.v("!", msg);
	}
}
