/*
 * Runs the login screen around one SQLite database opened in onCreate and closed in finish. On
 * creation it fills the fields from the stored login_info row and starts a background version
 * check. On the first window focus, autoLogin shows the welcome screen, jumps straight to
 * MainActivity when the stored state is 1, or waits for input. A login click runs LoginTask, which
 * checks the version again and posts the credentials; on success it rewrites the stored row and
 * opens MainActivity. A server version result other than "0" leads to a dialog that downloads an
 * update package to external storage and opens it with the installer.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.testin.agent.TestinAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LoginActivity extends Activity{
	
	/**
	 * Makes autoLogin run only once, on the first focus change; autoLogin clears it.
	 */
	boolean isFirstFocus = true;
	
	public TextView tv1 = null;
	
	public EditText et1 = null;
	public EditText et2 = null;
	
	public Button bt1 = null;
	public Button bt2 = null;
	public Button bt3 = null;
	public Button bt4 = null;
	
	public ImageView iv1 = null;
	
	SakSQLiteHelper sakHelper;
	SQLiteDatabase db;
	
	/**
	 * Binds views and shows the last stored login name. When a name exists, the name is shown as a
	 * fixed label with bt4 offered to edit it. It also builds login_pBar, which LoginTask uses in
	 * onPreExecute, so it must run before any login attempt.
	 */
	public void buttonInit(){
		tv1 = (TextView)findViewById(R.id.textView1);
		et1 = (EditText)findViewById(R.id.editText1);
		et2 = (EditText)findViewById(R.id.editText2);
		
		bt1 = (Button)findViewById(R.id.button1);
		bt2 = (Button)findViewById(R.id.button2);
		bt3 = (Button)findViewById(R.id.button3);
		bt4 = (Button)findViewById(R.id.button4);
		
		iv1 = (ImageView)findViewById(R.id.imageView1);
		
		LoginBean lastLogin = queryLast();
		tv1.setText(lastLogin.getLoginName());
		et1.setText(lastLogin.getLoginName());
		et2.setText("");
		
		// queryLast returns a bean with no login name when login_info is empty, hence the null
		// check.
		if(lastLogin.getLoginName() != null && !lastLogin.getLoginName().isEmpty()){
			tv1.setVisibility(View.VISIBLE);
			et1.setVisibility(View.GONE);
			bt4.setVisibility(View.VISIBLE);
		}
		
		// This dialog cannot be dismissed by the user and shows LoginTask's 0 to 100 progress
		// values.
		login_pBar = new ProgressDialog(this); 
		login_pBar.getWindow().setGravity(Gravity.BOTTOM);
		login_pBar.setTitle("正在登录");
		login_pBar.setMessage("请稍候...");
		login_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		login_pBar.setCancelable(false); 

		
		// Hides the registration button when registration is switched off in SakConfig.
		if(!SakConfig.BUTTON_REG_ENABLE){
			bt2.setVisibility(View.GONE);
		}
		
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
		bt3.setOnClickListener(new ButtonClick3());
		bt4.setOnClickListener(new ButtonClick4());;
		
		iv1.setOnClickListener(new ImageClick1());
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(SakConfig.TEST_ENABLE){
			showLog("debug open");
			TestinAgent.init(this, "YOUR_TESTIN_APP_KEY");
			TestinAgent.setLocalDebug(true);
		}
		
		setContentView(R.layout.activity_login_new);
		
		// The helper's database is opened once and shared through db by every query and task in
		// this activity.
		sakHelper = new SakSQLiteHelper(this,
				SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();
		
		buttonInit();
		
		// Starts the version check in the background as soon as the screen is built;
		// VTask.onPostExecute handles its result.
		queryV();
	}
	
	/**
	 * Closes the shared database when the activity ends and fades out.
	 */
	@Override
	public void finish() {
		super.finish();
		db.close();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Every activity started from here, including from the async tasks, uses a fade transition.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * autoLogin runs on the first callback whether focus was gained or lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(isFirstFocus)
			autoLogin();
		super.onWindowFocusChanged(hasFocus);
	}
	
	ImageLoaderConfiguration config = null;
	DisplayImageOptions options = null;
	
	/**
	 * Configures the global ImageLoader with 480x800 cache limits and placeholder drawables, and
	 * stores the config and options in fields.
	 */
	public  void imgInit(){
		config = new ImageLoaderConfiguration.Builder(this)
				   .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 100, null)
				   .memoryCacheExtraOptions(480, 800)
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
	
	/**
	 * Reads the first row of login_info into a bean. Column indices 0 to 14 follow the insert
	 * order used in LoginTask.onPostExecute. When there are no rows, it returns a fresh bean with
	 * default fields.
	 */
	public LoginBean queryLast(){
		LoginBean loginBean = new LoginBean();
		Cursor cursor = db.rawQuery("select * from login_info", null);
		
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			/*uid, loginName, password, userName, sign, menu, img, imgb, areaId, areaName, areaImg, state, key, city, cityValue*/

			loginBean.setSuccess(true);
			loginBean.setMsg("");
			loginBean.setUid(cursor.getLong(0));
			loginBean.setLoginName(cursor.getString(1));
			loginBean.setPassword(cursor.getString(2));
			loginBean.setUserName(cursor.getString(3));
			loginBean.setSign(cursor.getString(4));
			loginBean.setMenu(cursor.getString(5));
			loginBean.setAvatarCode(cursor.getString(6));
			loginBean.setBgImgCode(cursor.getString(7));
			loginBean.setAreaId(cursor.getLong(8));
			loginBean.setAreaName(cursor.getString(9));
			loginBean.setAreaImgCode(cursor.getString(10));
			loginBean.setState(cursor.getInt(11));
			
			loginBean.setKey(cursor.getString(12));
			loginBean.setCity(cursor.getString(13));
			loginBean.setCityValue(cursor.getString(14));
			
		}
		
		cursor.close();
		return loginBean;
	}
	
	/**
	 * Looks up the init_info row with uid 0 and treats column 1 equal to 1 as first launch. A
	 * missing row or any other value gives false.
	 */
	public boolean queryFirst(){
		boolean isfirst = false;
		
		Cursor cursor = db.rawQuery("select * from init_info where uid = 0",
				null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int isf = cursor.getInt(1);
			if (isf == 1)
				isfirst = true;
			else
				isfirst = false;
		}
		cursor.close();
		
		return isfirst;
	}
	
	/**
	 * Clears the first-launch flag on every init_info row, so the welcome screen is not shown
	 * again.
	 */
	public void setNotFirst(){
		db.execSQL("update init_info set isfirst = 0");
	}
	
	/**
	 * Checks run in a fixed order: welcome screen (only when WELCOME_ENABLE is set), then a stored
	 * state of 1, which skips the login form, then no stored password, which leaves the form for
	 * the user. Otherwise the stored avatar is loaded into iv1.
	 */
	public void autoLogin(){
		isFirstFocus = false;
		
		boolean isfirst = false;
		if(SakConfig.WELCOME_ENABLE)
			isfirst = queryFirst();
		LoginBean loginBean = queryLast();
		
		if(isfirst){
			Intent intent = new Intent(this, FirstActivity.class);
			// Request code 444 is handled in onActivityResult, which clears the first-launch flag.
			startActivityForResult(intent, 444);
		}
		else if(loginBean.getState() == 1){
			Bundle bundle = new Bundle();
			bundle.putSerializable("login", loginBean);
			Intent im = new Intent(this, MainActivity.class);
			im.putExtras(bundle);
			startActivity(im);
			finish();
		}
		else if(loginBean.getPassword() == null || loginBean.getPassword().isEmpty()){
			;
		}
		else{
			
			String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+loginBean.getAvatarCode();
			
			IMGLoader imgL = new IMGLoader(db, iv1, imgUrl, "face_img", loginBean.getUid(), loginBean.getAvatarCode());
			imgL.loadImg();
			
			if(loginBean.getState() == 1){
				et1.setText(loginBean.getLoginName());
				et2.setText(loginBean.getPassword());
				bt1.performClick();
				
			}
			
		}
	}
	
	
	
	/**
	 * Starts a LoginTask only when both the name and password are non-empty; otherwise the click
	 * does nothing. autoLogin and onActivityResult also trigger it through performClick.
	 */
	class ButtonClick1 implements OnClickListener {

		@Override
		public void onClick(View v) {
			String l = et1.getText().toString();
			String p = et2.getText().toString();
			if(!l.isEmpty() && !p.isEmpty()){
				LoginTask task = new LoginTask();
				task.execute(l, p);
			}
		}

	}
	
	/**
	 * Opens the registration page; request code 333 lets onActivityResult log in with credentials
	 * returned by that page.
	 */
	class ButtonClick2 implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, ShowWebActivity.class);
			intent.putExtra("url", SakConfig.REG_URL);
			startActivityForResult(intent, 333);
		}

	}
	
	/**
	 * Opens the password-recovery page under the same request code 333.
	 */
	class ButtonClick3 implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, ShowWebActivity.class);
			intent.putExtra("url", SakConfig.FORGET_URL);
			startActivityForResult(intent, 333);
		}

	}
	
	/**
	 * Switches from the fixed name label back to the editable name field.
	 */
	class ButtonClick4 implements OnClickListener {

		@Override
		public void onClick(View v) {
			tv1.setVisibility(View.GONE);
			et1.setVisibility(View.VISIBLE);
			bt4.setVisibility(View.GONE);
		}

	}
	
	class ImageClick1 implements OnClickListener {

		@Override
		public void onClick(View v) {
		}

	}
	
	/**
	 * Reads the local version code from an integer resource; returns -1 if the lookup throws.
	 */
	public int getVerCode(Context context) {  
        int res = -1;  
        try {
        	res = context.getResources().getInteger(R.integer.app_versionCode);
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return res;  
    } 
	
	
	/** 
     * 获取比对版本号，与服务端交互
     * 如果服务端返回的版本号比客服端高就更新 
     * @return 用于比较的状态 0, -1  
     *         version-url 新版的url 
     */  
    public String getServerVerCode(int verCode) {  
    	// Maps the server's reply: result 0 gives "0" (up to date), 1 gives msg (the new package
    	// URL), and any other value gives "-1". A network or JSON failure leaves "". This call
    	// does network work and is invoked from the background tasks.
    	String url = "";
		
		ArrayList<String[]> query = new ArrayList<String[]>();
		query.add(new String[]{"version", verCode+""});
    	HttpTool ht = new HttpTool();
		String que = ht.executePost("http://"+SakConfig.IP+":"+SakConfig.IMU_PORT+"/IMUsers/CheckClientVersionAD", query);
		try {
			JSONObject r = new JSONObject(que);
			int result = r.getInt("result");
			String msg = r.getString("msg");
			
			if(result==0)
				url = "0";
			else if(result==1)
				url = msg;
			else 
				url = "-1";
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return url;
    }
	
    /**
     * Shows a message whose only button closes the login screen.
     */
    private void notNewVersionShow(String msg) {  
        Dialog dialog = new AlertDialog.Builder(LoginActivity.this).setTitle("软件更新").setMessage(msg)  
                .setPositiveButton("确定",new DialogInterface.OnClickListener(){
  
             @Override  
             public void onClick(DialogInterface dialog, int which) {
            	 LoginActivity.this.finish();
             }}).create();
         dialog.show();  
    } 
    
    /**
     * The update button creates pBar before downFile, which shows it immediately. Declining the
     * update finishes the activity.
     */
    private void doNewVersionUpdate(String url) {  
        Dialog dialog = new AlertDialog.Builder(LoginActivity.this).setTitle("软件更新").setMessage("发现新版本, 是否更新?(必须有SD卡)")  
                .setPositiveButton("更新",new DialogInterface.OnClickListener(){
  
             @Override  
             public void onClick(DialogInterface dialog, int which) {  

            	 pBar = new ProgressDialog(LoginActivity.this);    
            	 pBar.setTitle("正在下载");    
            	 pBar.setMessage("请稍候...");    
            	 pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);    
            	 downFile(url);     
                     }  
                 }).setNegativeButton("暂不更新",  
                         new DialogInterface.OnClickListener() {  
                             public void onClick(DialogInterface dialog,  
                                     int whichButton) {
                            	 finish();
                             }  
                         }).create();// 创建  
         // 显示对话框  
         dialog.show();  
    } 
    
    private ProgressDialog pBar;     
    /**
     * Streams the response body on a new thread, in 1024-byte chunks, to SakConfig.UPDATE_SAVENAME
     * under external storage. It then calls down() to return to the UI thread.
     */
    void downFile(final String url) {    
        pBar.show();    
        new Thread() {    
            public void run() {    
                HttpClient client = new DefaultHttpClient();    
                HttpGet get = new HttpGet(url);    
                HttpResponse response;    
                try {    
                    response = client.execute(get);    
                    HttpEntity entity = response.getEntity();    
                    entity.getContentLength();    
                    InputStream is = entity.getContent();    
                    FileOutputStream fileOutputStream = null;    
                    if (is != null) {    
                         
                        File file = new File(    
                        	Environment.getExternalStorageDirectory(), SakConfig.UPDATE_SAVENAME);    
                          
                        fileOutputStream = new FileOutputStream(file);    
                          
                        byte[] buf = new byte[1024];    
                        int ch = -1;    
                        while ((ch = is.read(buf)) != -1) {    
                            fileOutputStream.write(buf, 0, ch);    
                        }    
                    }    
                    fileOutputStream.flush();    
                    if (fileOutputStream != null) {    
                        fileOutputStream.close();    
                    }    
                    down();    
                } catch (ClientProtocolException e) {    
                    e.printStackTrace();    
                } catch (IOException e) {    
                    e.printStackTrace();    
                }    
            }    
        }.start();    
    }    
    
    /**
     * Created during field initialisation on the main thread, so runnables posted through it run
     * on the UI thread where dialogs and activities can be touched.
     */
    private Handler handler = new Handler();    
    void down() {    
        handler.post(new Runnable() {    
            public void run() {    
                pBar.cancel();    
                update();    
            }    
        });    
    }    
   
    /**
     * Opens the downloaded file with the package-archive MIME type so the system installer handles
     * it, then closes this screen.
     */
    void update() {    
        Intent intent = new Intent(Intent.ACTION_VIEW);    
        intent.setDataAndType(Uri.fromFile(new File(Environment    
                .getExternalStorageDirectory(), SakConfig.UPDATE_SAVENAME)),    
                "application/vnd.android.package-archive");    
        startActivity(intent);  
        finish();
    }    
	
    /**
     * Compares the resource version with the server's answer; it blocks on the network, so it is
     * only called from doInBackground.
     */
    public String checkVersion(){
    	int vercode = this.getVerCode(LoginActivity.this);
    	String servercode = this.getServerVerCode(vercode);
    	
    	System.out.println(" check version code "+servercode);
    	return servercode;
    }
	
	/**
	 * Logs under the tag "!", substituting "error" for a null or empty message.
	 */
	public void showLog(String msg){
		Log.v("!", msg == null || msg.isEmpty() ? "error" : msg);
	}
	
	public void showMsg(String msg){
		Toast ts = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		ts.show();
	}
	
	private ProgressDialog login_pBar; 
	
	/**
	 * Takes {loginName, password}. On failure, msg carries a code for onPostExecute: "-1" for a
	 * failed version check, "-2" for a failed login or any exception, "" when the version request
	 * failed, and otherwise the update URL.
	 */
	class LoginTask extends AsyncTask<String, Integer, LoginBean>{

		@Override
		protected LoginBean doInBackground(String... params) {
			publishProgress(0);
			
			LoginBean lb = new LoginBean();
			 
			try{
				publishProgress(10);
				
				String ver = checkVersion();
				// The login request is sent only when the server reports the client as current.
				if(ver.equals("0")){
					
					String ln = "";
					String pa = "";
					
					// Any parameter count other than two sends empty credentials.
					if(params.length == 2){
						ln = params[0];
						pa = params[1];
					}
					
					ArrayList<String[]> query = new ArrayList<String[]>();
					query.add(new String[]{"loginName", ln});
					query.add(new String[]{"password", pa});
					
					HttpTool ht = new HttpTool();
					publishProgress(40);
					
					String res = ht.executePost("http://"+SakConfig.IP+":"+SakConfig.IMU_PORT+"/IMUsers/ClientLogin", query);
					
					publishProgress(70);
					
					JSONObject result = new JSONObject(res);
					lb.setSuccess(result.getBoolean("success"));
					lb.setMsg(result.getString("msg"));
					
					lb.setMsg("-2");
					
					lb.setUid(result.getLong("uid"));
					lb.setLoginName(ln);
					lb.setPassword(pa);
					// Text fields from the server are URL-encoded UTF-8 and decoded here, while
					// image codes and the key are kept as sent.
					lb.setUserName(URLDecoder.decode(result.getString("userName"),"utf-8"));
					lb.setSign(URLDecoder.decode(result.getString("sign"),"utf-8"));
					lb.setMenu(URLDecoder.decode(result.getString("menu"),"utf-8"));
					lb.setAvatarCode(result.getString("avatarCode"));
					lb.setBgImgCode(result.getString("bgImgCode"));
					lb.setAreaId(result.getLong("areaId"));
					lb.setAreaName(URLDecoder.decode(result.getString("areaName"),"utf-8"));
					lb.setAreaImgCode(result.getString("areaImgCode"));
					
					lb.setKey(result.getString("key"));
					
					lb.setCity("昆明");
					lb.setCityValue("2");
					
					// State 1 is what autoLogin later checks to skip the login form.
					lb.setState(1);
					
					publishProgress(100);
				}
				else{
					lb.setSuccess(false);		
					lb.setMsg(ver);
				}
			}catch(Exception e){
				e.printStackTrace();
				
				lb.setMsg("-2");
				lb.setSuccess(false);
			}
			
			return lb;
		}
		
		
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Moves the bar through the values 0, 10, 40, 70 and 100 published by doInBackground.
			login_pBar.setProgress(progress[0]);	
		}



		@Override
		protected void onPostExecute(LoginBean lb) {
			if(lb.isSuccess()){
				showLog(" ----- 登录成功 ----- ");

				// If a different account logs in, session_list and msg_list are emptied so the new
				// account starts without the previous account's rows.
				Cursor cursor = db.rawQuery("select loginName from login_info", null);
				if(cursor.getCount() > 0){	
					
					cursor.moveToFirst();
					String ln = cursor.getString(0);
					if(!lb.getLoginName().equals(ln)){
						db.execSQL("delete from session_list");
						db.execSQL("delete from msg_list");
					}
				}
				
				// login_info keeps at most one row, which is deleted and then re-inserted on each
				// success; queryLast reads that row.
				String del = "delete from login_info";
				db.execSQL(del);
				
				String sql = "insert into login_info(uid, loginName, password, userName, sign, menu, img, imgb, areaId, areaName, areaImg, state, key, city, cityValue) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
				// State is stored as the literal 1, so autoLogin skips the form on the next
				// launch.
				Object[] args = {	lb.getUid(), 
									lb.getLoginName(),
									lb.getPassword(),
									lb.getUserName(),
									lb.getSign(),
									lb.getMenu(),
									lb.getAvatarCode(),
									lb.getBgImgCode(),
									lb.getAreaId(),
									lb.getAreaName(),
									lb.getAreaImgCode(),
									1,
									lb.getKey(),
									lb.getCity(),
									lb.getCityValue()
								}; 
				db.execSQL(sql, args);
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("login", lb);
				Intent im = new Intent(LoginActivity.this, MainActivity.class);
				im.putExtras(bundle);
				startActivity(im);
				finish();
			}
			else{
				showLog(lb.getMsg());
				
				// Example: if the version request failed, ver is "", so msg is "" and no branch
				// matches; only the dialog is closed below. A URL in msg leads to the update
				// prompt.
				if(lb.getMsg().equals("-1"))
					notNewVersionShow("检查更新失败");
				else if(lb.getMsg().equals("-2"))
					showMsg("用户名或密码不正确！");
				else if(!lb.getMsg().isEmpty()){
					login_pBar.cancel();
					
					doNewVersionUpdate(lb.getMsg());
				}
				
			}
			
			// Closes the progress dialog in every outcome that has not already closed it.
			if(login_pBar.isShowing()){
				login_pBar.cancel();
			}
		}
		

		@Override
		protected void onPreExecute() {
			login_pBar.setProgress(0);
			login_pBar.show();
		}
		
		@Override
		protected void onCancelled() {
			login_pBar.cancel();
		}
	}
	
	/**
	 * Background version check run at startup. "0" becomes "break" and an exception becomes
	 * "error"; onPostExecute ignores both, as well as "".
	 */
	class VTask extends AsyncTask<Integer, Integer, String>{

		@Override
		protected String doInBackground(Integer... params) {
			publishProgress(0);
			
			String result = "";
			
			try{
				publishProgress(10);
			
				String ver = checkVersion();
				if(ver.equals("0")){
					
					result = "break";
					
				}
				else{
					result = ver;
				}
				
				publishProgress(100);
			}catch(Exception e){
				e.printStackTrace();
				
				result = "error";
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String res) {
			if(res.isEmpty() || res.equals("error") || res.equals("break"))
				return;
			
			// "-1" shows a failure dialog that closes the screen; any other value is treated as
			// the update URL.
			if(res.equals("-1"))
				notNewVersionShow("检查更新失败");
			else{
				login_pBar.cancel();
				
				doNewVersionUpdate(res);
			}
			
		}
		
	}
	
	public void queryV(){
		VTask task = new VTask();
		task.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode + resultCode is integer addition before string conversion, so 333 with
		// RESULT_OK (-1) logs "332".
		showLog(requestCode+resultCode+"");
		// Credentials returned by the web page under 333 are filled in and submitted at once.
		if(requestCode == 333 && resultCode == RESULT_OK && data.getStringExtra("ln") != null){
			String ln = data.getStringExtra("ln");
			String pa = data.getStringExtra("pa");
			
			et1.setText(ln);
			et2.setText(pa);
			
			bt1.performClick();
			
		}else if(requestCode == 444){
			if(resultCode == RESULT_OK){
				setNotFirst();
				bt2.performClick();
			}
			else{
				setNotFirst();
			}
		}
	}
	
}
