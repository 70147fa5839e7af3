/*
 * Lists groups fetched from the server so the user can pick one to join. onCreate opens the local
 * database, reads the LoginBean passed under "login" and starts InitGroupTask, which posts the
 * login name and an MD5 of the password in the background; onPostExecute parses the JSON reply
 * into ListBean rows and hands them to AddGroupListAdapter. The adapter reads this activity's db
 * field for image loading and, on a long press, calls joinGroup2, which returns the group's ids
 * and name to the caller and finishes. The database stays open from onCreate until finish or
 * onDestroy closes it, so rows can only load images while the activity is alive.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.MD5;
import com.ralrenia.util.SakConfig;
import com.ralrenia.util.SakMsg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddGroupActivity extends Activity {

	Button bt1 = null;
	ListView lv = null;
	LoginBean lb = null;
	/**
	 * Opened writable in onCreate and read directly by AddGroupListAdapter through a cast of its
	 * context, so it must remain open while the list is shown.
	 */
	SQLiteDatabase db;
	SakSQLiteHelper sakHelper;
	
	//异步加载
	private ProgressDialog task_pBar;
	
	//图片加载
	public ImageLoaderConfiguration config = null;
	public DisplayImageOptions options = null;
	
	/**
	 * Replaced with a fresh list on every successful response rather than appended to.
	 */
	private List<ListBean> groupList = null;
	
	private AddGroupListAdapter addgroupAdapter = null;
	
	public void buttonInit(){
		bt1 = (Button)findViewById(R.id.gl_button1);
		lv = (ListView)findViewById(R.id.gl_list1);
		
		// Non-cancelable, so the back key cannot dismiss it while shown.
		task_pBar = new ProgressDialog(this);
		task_pBar.setTitle("正在处理数据");
		task_pBar.setMessage("请稍候...");
		task_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		task_pBar.setCancelable(false);
		
		bt1.setOnClickListener(new ButtonClick1());
	}
	
	/**
	 * Sets up the universal image loader with 480x800 limits for memory and disk caches (JPEG at
	 * quality 100) and display options that show a stub while loading and a default avatar for an
	 * empty URI or a failure.
	 */
	public void imgInit(){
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
		// The singleton must be initialized before any display call uses it.
		ImageLoader.getInstance().init(config);
		
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_group);
		
		sakHelper = new SakSQLiteHelper(this,
				SakConfig.DATABASE_NAME,null,SakConfig.DATABASE_VERSION);  
		db = sakHelper.getWritableDatabase();
		
		Bundle bd = getIntent().getExtras();
		// getExtras returns null when the starting intent carries no extras, so launching this
		// screen without a LoginBean under "login" fails here.
		lb = (LoginBean) bd.getSerializable("login");
		
		buttonInit();
		// Must follow the read of lb, since the task takes the login name and password from it.
		groupInit();
		
	}

	
	@Override
	protected void onDestroy() {
		// finish() closes the database; an activity destroyed without it closes it here
		if (!isFinishing())
			db.close();
		super.onDestroy();
	}

	@Override
	public void finish(){
        super.finish();
        db.close();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }
    @Override
    public void startActivity(Intent intent){
        // Gives every screen launched from here the same fade used when this one finishes.
        super.startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }
	

	class ButtonClick1 implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			AddGroupActivity.this.finish();
		}
		
	}
	
	/**
	 * Writes at verbose level under the tag "!", replacing a null or empty message with "error" so
	 * a line is always logged.
	 */
	public void showLog(String msg_in){
		String tag = "!";
		String msg = msg_in;
		if(msg == null || msg.isEmpty()){
			msg = "error";
		}

		Log.v(tag, msg);
	}
	
	public void showMsg(String msg_in){
		Toast.makeText(AddGroupActivity.this, msg_in, Toast.LENGTH_SHORT).show();
	}
	
	public void groupInit(){
		InitGroupTask task = new InitGroupTask();
		// Passes exactly two parameters; doInBackground falls back to empty credentials if the
		// count differs.
		task.execute(lb.getLoginName(),lb.getPassword());
	}
	
	class InitGroupTask extends AsyncTask<String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			publishProgress(0);
			try{
				publishProgress(10);
				String ln = "";
				String pa = "";
				if(params.length == 2) {
					ln = params[0];
					pa = params[1];
				}
				ArrayList<String[]> paramsList = new ArrayList<String[]>();
				paramsList.add(new String[]{"loginName",ln});
				// The password is sent as an MD5 of its bytes in the platform default charset,
				// never in plain form.
				paramsList.add(new String[]{"password",MD5.getMD5(pa.getBytes())});
				// The server is always asked for 16 groups.
				paramsList.add(new String[]{"count","16"});
				HttpTool ht = new HttpTool();
				publishProgress(40);
				result = ht.executePost("http://"+SakConfig.IP+":"+SakConfig.API_PORT+
						"/IMUsers/ClientGroupsInAreaR", paramsList);
				publishProgress(70);
				publishProgress(100);
			}catch (Exception e) {
				e.printStackTrace();
				result = "groups http request error";
			}

			return result;
		}
		
		@Override
	    protected void onPostExecute(String result) {
	        // Runs on the UI thread, so it may touch the list view; a null or empty reply only
	        // shows "groups data empty".
	        if(result != null && !result.isEmpty()){
	        	try{
	        		JSONObject result_json = new JSONObject(result);
	        		// A missing "success" or "glist" key throws and lands in the catch below, as
	        		// does any malformed entry, which aborts the whole list.
	        		if(result_json.getBoolean("success")){
	        			JSONArray glist = result_json.getJSONArray("glist");
	        			groupList = new ArrayList<ListBean>();
	        			for (int i=0;i<glist.length();i++) {
	        				JSONObject ganduid = (JSONObject) glist.get(i);
	        				long uid = ganduid.getLong("uid");
        					long guid = ganduid.getLong("owner");
        					// Group name, sign and menu arrive URL-encoded and are decoded as
        					// UTF-8; avatarCode and bgImgCode are used as received.
        					String userName = URLDecoder.decode(ganduid.getString("groupName"),"utf-8");
							String sign = URLDecoder.decode(ganduid.getString("sign"),"utf-8");
							String menu = URLDecoder.decode(ganduid.getString("menu"),"utf-8");
							String img = ganduid.getString("avatarCode");
							String imgb = ganduid.getString("bgImgCode");
							
							// The type comes from the last decimal digit of uid: 1 gives 0, 3
							// gives 1, 0 gives 2, and any other digit keeps 0. For example, uid
							// 1203 gives digit 3 and type 1; a negative uid yields a negative
							// remainder and so type 0.
							int type_first = (int)(uid%10);
							int type = 0;
							if(type_first == 1){
								type = 0;
							} else if(type_first == 3){
								type = 1;
							} else if(type_first == 0){
								type = 2;
							}
							
							ListBean listBean = new ListBean();
							listBean.setUid(uid);
							listBean.setGuid(guid);
							listBean.setUserName(userName);
							listBean.setSign(sign);
							listBean.setMenu(menu);
							listBean.setImg(img);
							listBean.setImgb(imgb);
							listBean.setType(type);
							groupList.add(listBean);
	        			}

	        			// The adapter receives this activity as its context and casts it back to
	        			// reach db and joinGroup2.
	        			addgroupAdapter = new AddGroupListAdapter(AddGroupActivity.this,groupList,options);
	        			lv.setAdapter(addgroupAdapter);
	        			
	        			showLog(" ----- 加载群列表成功 ----- ");
	                } else {
	                	// The server's "msg" code is turned into display text by SakMsg before
	                	// being shown.
	                	showMsg(SakMsg.getMsg(result_json.getString("msg")));
	                	showLog(" ----- 加载群列表失败 ----- ");
	                }
	        	} catch (Exception e){
	        		e.printStackTrace();
	        		showMsg("groups json error");
	        	}
	        } else {
	        	showMsg("groups data empty");
	        }
	    }
		
	}
	
	/**
	 * Returns only the group id under "gid"; finishing also closes the database.
	 */
	public void joinGroup(String in_uid){
		
		String uid = in_uid;
		
		Intent intent = new Intent();
		intent.putExtra("gid", uid);
		AddGroupActivity.this.setResult(RESULT_OK, intent);
		AddGroupActivity.this.finish();
		
	}
	
	/**
	 * Returns the group id, owner id and group name as strings under "gid", "guid" and "gname",
	 * then finishes, which closes the database.
	 */
	public void joinGroup2(String in_uid,String in_guid,String in_userName){
		
		String uid = in_uid;
		
		Intent intent = new Intent();
		intent.putExtra("gid", uid);
		intent.putExtra("guid", in_guid);
		intent.putExtra("gname", in_userName);
		AddGroupActivity.this.setResult(RESULT_OK, intent);
		AddGroupActivity.this.finish();
		
	}
	
}
