/*
 * Runs one chat screen for the target held in tar, which can be a person, a public account or a
 * group. It binds to IMService over AIDL and sends text, expressions, voice, location and images
 * through it. It also shows the most recent rows of the local SQLite table msg_list. The service
 * reports back through mCallback; performAction4 reloads the list, which rebuilds imList and
 * imAdapter and posts to mHandlerList so the ListView is reset on the main thread. db is opened in
 * onCreate or onStart and closed in onStop. tar.getType() picks the path: types 0 and 1 use
 * one-to-one calls and queryMsgList, other types use group calls and queryGMsgList, and type 1
 * also gets a JSON-driven menu bar.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.limitimadvance.aidl.forActivity;
import com.ralrenia.limitimadvance.aidl.forService;
import com.ralrenia.util.HttpTool;
import com.ralrenia.util.MD5;
import com.ralrenia.util.SakConfig;
import com.ralrenia.util.SakMsg;
import com.ralrenia.util.StrWithByte;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ImActivity extends Activity {
	/**
	 * This is the size of the window of newest messages to load. Each pull-down adds countAdd, so
	 * the first refresh loads 18 rows. mHandlerList tests for exactly 11 to tell the first load
	 * from a refresh.
	 */
	int count = 11;// 初始化需要的数量，后面自动添加7条
	int countAdd = 7;// 后面自动添加的信息数
	
	TextView tv_title = null;

	EditText et_content = null;
	MyListView lv = null;
	TextView wait = null;
	View moudle1 = null;

	View bt_back = null;
	LinearLayout bt_user = null;
	Button bt_send = null;
	Button bt_history = null;
	LinearLayout bt_voice = null;// 录制语音按钮
	LinearLayout bt_select = null;// 选择功能按钮
	Button bt_voice_b = null;
	ImageView bt_voice_img = null;
	ImageView bt_select1 = null;
	ImageView bt_select2 = null;
	ImageView bt_select3 = null;
	ImageView bt_select4 = null;
	ImageView bt_select5 = null;
	SakPopupWindow popupWindow = null;
	Button mb1 = null;
	Button mb2 = null;
	Button mb3 = null;
	public forService mService;

	/**
	 * Login data from the starting intent. finish hands it back, and every activity opened from
	 * here receives it.
	 */
	LoginBean lb = null;
	/**
	 * The current chat target. Its uid keys every msg_list query and every service send, and its
	 * type chooses the one-to-one or the group path. It is replaced when request 100 returns.
	 */
	ListBean tar = null;

    public ImageLoaderConfiguration config = null;
    public DisplayImageOptions options = null;

	private List<ImBean> imList = null;// 消息列表数据
	private ImAdapter imAdapter = null;// 消息列表适配器

	SQLiteDatabase db = null;
	/**
	 * The first non-zero mid, in time order, of the last one-to-one load. ButtonClick6 passes it
	 * to the history screen.
	 */
	Long minMid = (long) 0;

	private MediaRecorder mRecorder = null;// 录音控件
	private MediaPlayer mPlayer = null;// 播放控件

	private String mFileName = "";// 录音文件名
	private String playFileName = "";// 播放文件名
	/**
	 * Set only by the long-click, so a finger lift after a plain tap does not try to stop a
	 * recording that never started.
	 */
	private boolean isLong = false;// 是否长按
	
	// 表情图片对应的资源，下面是View的图片
	int[] menu_image_array = { 
		R.drawable.dk, R.drawable.gz, R.drawable.kx, 
		R.drawable.lh, R.drawable.mm, R.drawable.mwt, 
		R.drawable.ng, R.drawable.tx, R.drawable.ty, 
		R.drawable.wbk, R.drawable.wx, R.drawable.zk 
	};

	/**
	 * Runs parallel to menu_image_array by index. Both need 12 entries in the same order, because
	 * the grid item at position n sends expression n+1.
	 */
	String[] menu_name_array = { 
		"大哭", "鼓掌", "开心", 
		"流汗", "卖萌", "没问题", 
		"难过", "偷笑", "同意", 
		"挖鼻孔", "微笑", "抓狂"
	};

	View menuView;

	// 对话框
	AlertDialog menuDialog;

	// 选择器
	GridView menuGrid;
	LinearLayout menuL;
	
	/**
	 * The MediaStore row made before the camera opens. Request 130 reads the photo back from this
	 * URI.
	 */
	private Uri photoUri;
	
	/**
	 * Kept so db can be reopened after onStop has closed it.
	 */
	SakSQLiteHelper sakHelper;

	/**
	 * Both audio paths name the same file on external storage, so playing a received clip
	 * overwrites the last recording. tar must already be set, because the title is read from it.
	 */
	public void buttonInit() {
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/audiorecordtest.3gp";
		playFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		playFileName += "/audiorecordtest.3gp";

		tv_title = (TextView) findViewById(R.id.im_title);

		et_content = (EditText) findViewById(R.id.im_content);
		lv = (MyListView) findViewById(R.id.im_list);
		wait = (TextView) findViewById(R.id.wait);
		moudle1 = findViewById(R.id.moudle1);
		bt_back = findViewById(R.id.im_back);
		bt_user = (LinearLayout)findViewById(R.id.im_user);
		bt_send = (Button)findViewById(R.id.im_send);
		bt_voice = (LinearLayout) findViewById(R.id.im_voice);
		bt_select = (LinearLayout) findViewById(R.id.im_more);
		bt_voice_b = (Button) findViewById(R.id.im_voice_b);
		bt_voice_img = (ImageView) findViewById(R.id.im_voice_img);
		bt_select1 = (ImageView) findViewById(R.id.select_button1);
		bt_select2 = (ImageView) findViewById(R.id.select_button2);
		bt_select3 = (ImageView) findViewById(R.id.select_button3);
		bt_select4 = (ImageView) findViewById(R.id.select_button4);
		bt_select5 = (ImageView) findViewById(R.id.select_button5);
		// The remark is preferred; when it is an empty string the user name is shown instead.
		tv_title.setText(tar.getRemark().isEmpty()?tar.getUserName():tar.getRemark());
		bt_history = (Button) findViewById(R.id.im_history);
		menuL = (LinearLayout) findViewById(R.id.menulayout);
		mb1 = (Button) findViewById(R.id.menuB1);
		mb2 = (Button) findViewById(R.id.menuB2);
		mb3 = (Button) findViewById(R.id.menuB3);
		
		// joinGroupTask drives this dialog, so TYJoinG only works after buttonInit has run.
		task_pBar = new ProgressDialog(ImActivity.this);
		task_pBar.setTitle("正在请求数据");
		task_pBar.setMessage("请稍候...");
		// 设置任务条的样式为水平对话框
		task_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		task_pBar.setCancelable(false);
		
		bt_back.setOnClickListener(new ButtonClick1());
		bt_user.setOnClickListener(new ButtonClick2());
		bt_send.setOnClickListener(new ButtonClick3());
		bt_voice.setOnClickListener(new ButtonClick7());
		bt_voice_b.setOnLongClickListener(new ButtonClick4());
		bt_voice_b.setOnTouchListener(new ButtonTouch4());
		bt_select.setOnClickListener(new ButtonClick5());
		bt_select1.setOnClickListener(new ButtonSelectClick1());
		bt_select2.setOnClickListener(new ButtonSelectClick2());// 地图消息功能
		bt_select3.setOnClickListener(new ButtonSelectClick3());
		bt_select4.setOnClickListener(new ButtonSelectClick4());
		bt_select5.setOnClickListener(new ButtonSelectClick5());
		bt_history.setOnClickListener(new ButtonClick6());

		// Pull-down loads more history by widening the window of newest rows rather than paging
		// from an offset.
		lv.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The count bump and the query run off the main thread. The query replaces
				// imAdapter and posts to mHandlerList, which attaches the new adapter on the main
				// thread. onPostExecute then refreshes it and resets the list header.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// 多加载countAdd条历史消息
						count += countAdd;
						if (tar.getType() == 0 || tar.getType() == 1) {
							queryMsgList(count);
						} else {
							queryGMsgList(count);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						imAdapter.notifyDataSetChanged();// 通知界面更新数据
						lv.onRefreshComplete();// 将刷新头修改为下拉刷新
					}
				}.execute(null, null, null);
			}
		});
		
		// 下面的处理选择器上面的表情显示区域内的点击时间处理
		menuView = View.inflate(this, R.layout.menu_gridview_exp, null);
		
		// Created once here and reused by ButtonSelectClick5, so the grid keeps its adapter and
		// listener.
		menuDialog = new AlertDialog.Builder(this).create();
		menuDialog.setView(menuView);

		menuGrid = (GridView) menuView.findViewById(R.id.gridview);
		menuGrid.setAdapter(getMenuAdapter(menu_name_array, menu_image_array));

		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				// The dialog is closed before sending. sendExp also flips the function panel back
				// to the list.
				if (menuDialog != null) {
					menuDialog.dismiss();
				}

				// Each position maps to exp text and code one higher, so the third cell (position
				// 2) calls sendExp("3", 3).
				switch (position) {
				case 0:
					sendExp("1", 1);
					break;
				case 1:
					sendExp("2", 2);
					break;
				case 2:
					sendExp("3", 3);
					break;
				case 3:
					sendExp("4", 4);
					break;
				case 4:
					sendExp("5", 5);
					break;
				case 5:
					sendExp("6", 6);
					break;
				case 6:
					sendExp("7", 7);
					break;
				case 7:
					sendExp("8", 8);
					break;
				case 8:
					sendExp("9", 9);
					break;
				case 9:
					sendExp("10", 10);
					break;
				case 10:
					sendExp("11", 11);
					break;
				case 11:
					sendExp("12", 12);
					break;
				}
			}
		});
	}

	// 表情选择器的界面内容
	private SimpleAdapter getMenuAdapter(String[] menuNameArray, int[] imageResourceArray) {
		// 定义一个动态数组
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// The loop is bounded by the names array, so the image array must be at least as long.
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);// 图像
			map.put("itemText", menuNameArray[i]);// 文本
			data.add(map);
		}
		
		// 定义一个适配器
		return new SimpleAdapter(this, data, R.layout.menu_item,
				// 动态数组特点一一对应
				new String[] { "itemImage", "itemText" }, new int[] { R.id.item_image, R.id.item_text });
	}

	/**
	 * Sets up the Universal Image Loader singleton. The disk cache stores images at up to 480x800
	 * as JPEG quality 100, and the memory cache holds decoded images at up to 480x800.
	 */
	public void imgInit(){
        //加载图片，定义一些初始化工作
        config = new ImageLoaderConfiguration.Builder(this)
       	.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 100, null)
	    .memoryCacheExtraOptions(480, 800)
	    .build();
        
        // Shows jiazai while an image loads, and mrtx when the URI is empty or loading fails.
        // Images are cached both on disk and in memory.
        options = new DisplayImageOptions.Builder()
        .cacheOnDisc(true)
        .cacheInMemory(true)
        .showStubImage(R.drawable.jiazai)
        .showImageForEmptyUri(R.drawable.mrtx)  
        .showImageOnFail(R.drawable.mrtx)  
        .build();
        
        //Initialize ImageLoader with configuration
        ImageLoader.getInstance().init(config);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im);
		
		// db is opened here because insertSessionList and the list queries below use it directly.
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		if(db == null){
			db = sakHelper.getWritableDatabase();
		}

		// The extras must hold "login" and "tar"; without tar, buttonInit fails on the title.
		Bundle bundle = getIntent().getExtras();
		lb = (LoginBean) bundle.getSerializable("login");
		tar = (ListBean) bundle.getSerializable("tar");
		
		// Order matters: the views must exist before getMenu hides or labels them, and db must be
		// open before insertSessionList.
		buttonInit();// 实例化按钮，用于处理事件
		initListDB();

		getMenu();
		
		insertSessionList(tar.getUid());

		// The message list is not loaded here. It is loaded in onServiceConnected, because
		// queryMsgList calls mService to report reads.
		initService();// 初始化并绑定通讯服务
	}

	@Override
	public void finish() {
		// Every exit, including the back button, returns the login bean with RESULT_OK to the
		// caller.
		Intent intent = new Intent();
		intent.putExtra("login", lb);
		// 调用setResult方法表示我将Destination的值带回给起调的那个Activity
		setResult(RESULT_OK, intent);
		super.finish();
		// 设置淡入淡出效果
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onStart() {
		// Reopens the database that onStop closed, so queries work again when the screen returns.
		if(db == null){
			db = sakHelper.getWritableDatabase();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Closing and nulling db lets onStart and performAction4 see that it must be reopened.
		if(db != null){
			db.close();
			db = null;
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		System.out.println("IM Activity Destroy");
		// Pairs with the bindService call in initService.
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releasing here means a later stopRecording finds mRecorder null and skips stop().
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		// All activity starts from this screen use a fade transition.
		super.startActivity(intent);
		// 设置淡入淡出效果
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		// 设置淡入淡出效果
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled: 100 is user info, 110 is the map, 120 is the gallery
		// and 130 is the camera. Other codes, such as 200 and 300, fall through to super.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				// The edited target replaces tar, so the title is worked out again from the new
				// remark or name.
				tar = (ListBean) data.getSerializableExtra("tar");
				tv_title.setText(tar.getRemark().isEmpty()?tar.getUserName():tar.getRemark());
				initListDB();
			} else if (requestCode == 110) {
				// The function panel is flipped back to the list first, since the result came from
				// one of its buttons.
				switchSelect();

				// These defaults apply only when the map activity returns no value for the extra.
				double lat = data.getDoubleExtra("lat", 25049611);
				double lon = data.getDoubleExtra("lon", 102722722);

				// Longitude comes first, so lon 102.7 and lat 25.0 give "102.7,25.0".
				String text = lon + "," + lat;

				try {
					// Sending goes ahead only when the service state is 5. For types other than 0
					// and 1 nothing is sent, yet the input is still cleared.
					if (mService.getState() == 5) {
						if (!text.isEmpty()) {
							if (tar.getType() == 0 || tar.getType() == 1) {
								mService.sendLoc(tar.getUid(), text);
							}
							et_content.setText("");
							et_content.clearFocus();
							// 收键盘
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
						} else {
							showMsg("参数不足");
						}
					} else {
						showMsg("网络拥挤，请稍后再发");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 120) {// 选择本地图片
				switchSelect();

				// The gallery URI is resolved to a file path through the DATA column. moveToFirst
				// must come before getString, or the cursor would still sit before the first row.
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// 好像是android多媒体数据库的封装接口，具体的看Android文档
				@SuppressWarnings("deprecation")
				Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
				// 按我个人理解 这个是获得用户选择的图片的索引值
				int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				actualimagecursor.moveToFirst();
				// 最后根据索引值获取图片路径
				String img_path = actualimagecursor.getString(actual_image_column_index);
				HttpTool ht = new HttpTool();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, the first decode only fills outHeight and outWidth
				// and returns no bitmap.
				options.inJustDecodeBounds = true;
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inJustDecodeBounds = true;
				Bitmap bp = BitmapFactory.decodeFile(img_path, options);
				Bitmap bp2 = BitmapFactory.decodeFile(img_path, options2);
				// Two sizes are made from one image: a small one near 64 px tall and a larger one
				// near 320 px. A 1280 px tall photo gives scale 20 and scale2 4, and the decoder
				// rounds these down to powers of two (16 and 4). Images shorter than 64 px give 0,
				// which is clamped to 1.
				int scale = (int) (options.outHeight / (float) 64);
				if (scale <= 0)
					scale = 1;
				int scale2 = (int) (options2.outHeight / (float) 320);
				if (scale2 <= 0)
					scale2 = 1;
				options.inSampleSize = scale;
				options.inJustDecodeBounds = false;
				options2.inSampleSize = scale2;
				options2.inJustDecodeBounds = false;
				// The decodes are repeated with the real sample sizes to get the bitmaps.
				bp = BitmapFactory.decodeFile(img_path, options);
				bp2 = BitmapFactory.decodeFile(img_path, options2);

				byte[] imgb = ht.getBitmapByte(bp);
				byte[] big = ht.getBitmapByte(bp2);

				try {
					if (mService.getState() == 5) {
						// Both encodings must be non-empty before either is sent.
						if (imgb.length != 0 && big.length != 0) {
							// Hex encoding doubles the size: a 10 000-byte image becomes 20 000
							// characters over the service call.
							String img1 = StrWithByte.bytesToHexStr(imgb);
							String img2 = StrWithByte.bytesToHexStr(big);

							// Types 0 and 1 go one-to-one; every other type goes to the group with
							// uid as the group id.
							if (tar.getType() == 0 || tar.getType() == 1) {
								mService.sendBig(tar.getUid(), img1, img2);
							} else {
								mService.sendBigToGroup(tar.getUid(), img1, img2);
							}
							et_content.setText("");
							et_content.clearFocus();
							// 收键盘
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
						} else {
							showMsg("参数不足");
						}
					} else {
						showMsg("网络拥挤，请稍后再发");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 130) {// 依据路径获取图片
				switchSelect();

				// The camera result has no data URI of its own, so the photoUri stored before
				// launch is used. The rest matches the gallery path.
				Uri uri = photoUri;
				String[] proj = { MediaStore.Images.Media.DATA };
				// 好像是android多媒体数据库的封装接口，具体的看Android文档
				@SuppressWarnings("deprecation")
				Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
				// 按我个人理解 这个是获得用户选择的图片的索引值
				int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				actualimagecursor.moveToFirst();
				// 最后根据索引值获取图片路径
				String img_path = actualimagecursor.getString(actual_image_column_index);
				HttpTool ht = new HttpTool();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inJustDecodeBounds = true;
				Bitmap bp = BitmapFactory.decodeFile(img_path, options);
				Bitmap bp2 = BitmapFactory.decodeFile(img_path, options2);
				// Scaling follows the same rule as the gallery branch: a height of 1280 gives 20
				// and 4, and a height under 64 is clamped to 1.
				int scale = (int) (options.outHeight / (float) 64);
				if (scale <= 0)
					scale = 1;
				int scale2 = (int) (options2.outHeight / (float) 320);
				if (scale2 <= 0)
					scale2 = 1;
				options.inSampleSize = scale;
				options.inJustDecodeBounds = false;
				options2.inSampleSize = scale2;
				options2.inJustDecodeBounds = false;
				bp = BitmapFactory.decodeFile(img_path, options);
				bp2 = BitmapFactory.decodeFile(img_path, options2);

				byte[] imgb = ht.getBitmapByte(bp);
				byte[] big = ht.getBitmapByte(bp2);

				try {
					if (mService.getState() == 5) {
						if (imgb.length != 0 && big.length != 0) {
							String img1 = StrWithByte.bytesToHexStr(imgb);
							String img2 = StrWithByte.bytesToHexStr(big);

							if (tar.getType() == 0 || tar.getType() == 1) {
								mService.sendBig(tar.getUid(), img1, img2);
							} else {
								mService.sendBigToGroup(tar.getUid(), img1, img2);
							}
							et_content.setText("");
							et_content.clearFocus();
							// 收键盘
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
						} else {
							showMsg("参数不足");
						}
					} else {
						showMsg("网络拥挤，请稍后再发");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 打印服务数据传递过来的log，这样的性能最好 标签：！
	 * 
	 */
	public void showLog(String msg) {
		// An empty or null message is logged as "error", under the tag "!".
		if(msg == null || msg.isEmpty()){
			msg = "error";
		}
		Log.v("!", msg);
	}

	/**
	 * 显示消息
	 */
	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void initListDB() {
	}

	/**
	 * IM 界面选择按钮点击事件，切换Listview和功能界面
	 */
	public void switchSelect() {
		// Toggles between the message list and the function panel, so two calls in a row return to
		// the first view.
		if (moudle1.getVisibility() == View.GONE) {
			lv.setVisibility(View.GONE);
			moudle1.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.VISIBLE);
			moudle1.setVisibility(View.GONE);
		}
	}

	/**
	 * IM 界面聊天消息发送
	 * 
	 * @param uid
	 *            对方uid
	 * @param msg
	 *            消息
	 */
	public void sendMsg(long uid, String msg) {
		// Sends only when the service state is 5 and the text is non-empty. Any exception,
		// including a null mService before binding, is printed and ignored.
		try {
			if (mService.getState() == 5) {
				String text = msg;
				if (!text.isEmpty()) {
					mService.sendMSG(uid, text);
				} else {
					showMsg("参数不足");
				}
			} else {
				showMsg("网络拥挤，请稍后再发");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The group version of sendMsg. joinGroupTask uses it to announce a new member.
	 */
	public void sendMsgG(long uid, String msg) {
		try {
			if (mService.getState() == 5) {
				String text = msg;
				if (!text.isEmpty()) {
					mService.sendMSGToGroup(uid, text);
				} else {
					showMsg("参数不足");
				}
			} else {
				showMsg("网络拥挤，请稍后再发");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * IM 界面表情发送，由用户点击表情发送
	 * 
	 * @param exp
	 *            表情参数
	 * @param expCode
	 *            表情代码
	 */
	public void sendExp(String exp, int expCode) {
		try {
			if (mService.getState() == 5) {
				// The payload is a bare JSON member without outer braces. For exp "3" and code 3
				// it is "sakExp":{"exp":"3","expCode":3}.
				String text = "\"sakExp\":{" + "\"exp\":\"" + exp + "\"," + "\"expCode\":" + expCode + "}";
				if (!text.isEmpty()) {
					// Expressions are sent only to types 0 and 1. For groups the input is still
					// cleared and the panel still flipped.
					if (tar.getType() == 0 || tar.getType() == 1) {
						mService.sendExp(tar.getUid(), text);
					}
					et_content.setText("");
					et_content.clearFocus();
					// 收键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
				} else {
					showMsg("参数不足");
				}
			} else {
				showMsg("网络拥挤，请稍后再发");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs whatever happened above, even on failure, so the panel always flips.
		switchSelect();
	}
	
	/**
	 * 将信息对象添加到会话列表
	 * @param uid
	 */
	public void insertSessionList(long uid){
		// The uid is bound as a parameter, and the row is inserted only if absent, so opening a
		// chat many times adds one session row.
		Cursor cursor = db.rawQuery("select * from session_list where uid = ?", new String[]{uid+""});
		if(cursor.getCount() == 0){
			String sql = "insert into session_list(uid) values(?)";
			Object[] args = {uid};
			db.execSQL(sql, args);
		}
		cursor.close();
	}

	/**
	 * 查询列表数据，更新imList、imAdapter
	 * @param cou 需要查询的数量
	 * 
	 * @return 返回显示结果
	 */
	public String queryMsgList(int cou) {
		// Rebuilds imList and imAdapter from the newest cou one-to-one rows and returns a
		// plain-text dump of them. Callers reach the view only through the mHandlerList post at
		// the end.
		String result = "";
		
		imList = new ArrayList<ImBean>();
		
		// Every received message with a non-zero mid and msgState other than 3 is reported read
		// through the service. Rows with msgType 7 use GetFFRead. A failure on one row is printed
		// and the loop goes on.
		Cursor c =  db.rawQuery("select mid,msgType from msg_list where uid = "+tar.getUid()+" and mid <> 0 and gid = 0 and fromType = 1 and msgState <> 3 order by time", null);
		long minId = 0;
		c.moveToFirst();
		while(!c.isAfterLast()){
			long mid = c.getLong(0);
			int mtype = c.getInt(1);
			try {
				// 这里如果没有连接，程序报错，可能需要其他处理
				if(mtype == 7){
					mService.GetFFRead(mid);
				}else{
					mService.GetMsgRead(tar.getUid(), mid);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			c.moveToNext();
		}
		c.close();

		int limit = cou;
		Cursor ccount = db.rawQuery("select * from msg_list where uid = "+tar.getUid()+" and gid = 0 order by time", null);
		// With 30 matching rows and limit 11, start is 19, so rows 19 to 29, the newest 11, are
		// read. With only 5 rows, start is -6, which SQLite treats as offset 0, so all 5 come
		// back.
		int start = ccount.getCount() - limit;
		ccount.close();
		
		Cursor cursor = db.rawQuery("select * from msg_list where uid = "+tar.getUid()+" and gid = 0 order by time limit " + start +","+limit, null);

		// Columns are found by name, so this loop does not depend on the table's column order.
		int idIndex = cursor.getColumnIndex("id");
		int midIndex = cursor.getColumnIndex("mid");
		int uidIndex = cursor.getColumnIndex("uid");
		int gidIndex = cursor.getColumnIndex("gid");
		int msgIndex = cursor.getColumnIndex("msg");
		int typeIndex = cursor.getColumnIndex("fromType");
		int mtypeIndex = cursor.getColumnIndex("msgType");
		int mimgIndex = cursor.getColumnIndex("img");
		int timeIndex = cursor.getColumnIndex("time");
		int stateIndex = cursor.getColumnIndex("msgState");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try {
				// Each row becomes one line of double-space-separated fields ending in msgState.
				result += cursor.getLong(idIndex)+"  ";
				result += cursor.getLong(midIndex)+"  ";
				result += cursor.getLong(uidIndex)+"  ";
				result += cursor.getLong(gidIndex)+"  ";
				result += cursor.getString(msgIndex)+"  ";
				result += cursor.getInt(typeIndex)+"  ";
				result += cursor.getInt(mtypeIndex)+"  ";
				result += cursor.getString(timeIndex)+"  ";
				result += cursor.getInt(stateIndex)+"\n";

				ImBean imBean = new ImBean();
				imBean.setId(cursor.getLong(idIndex));
				imBean.setMid(cursor.getLong(midIndex));
				imBean.setUid(cursor.getLong(uidIndex));
				imBean.setGid(cursor.getLong(gidIndex));
				imBean.setMsg(cursor.getString(msgIndex));
				imBean.setFromType(cursor.getInt(typeIndex));
				imBean.setMsgType(cursor.getInt(mtypeIndex));
				imBean.setTime(cursor.getString(timeIndex));
				imBean.setMsgState(cursor.getInt(stateIndex));
				imBean.setImg(cursor.getBlob(mimgIndex));
				imList.add(imBean);
				
				// Rows are sorted by time, so this keeps the first non-zero mid: the oldest
				// message in the window that has a server id.
				if(minId == 0){
					minId = imBean.getMid();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}

		minMid = minId;
		cursor.close();

		// The new adapter is not attached yet; mHandlerList attaches it on the main thread.
		imAdapter = new ImAdapter(ImActivity.this, imList);
		
		try {
			// This is posted through a Handler because the method runs on an AsyncTask or binder
			// thread, where views must not be touched.
			mHandlerList.obtainMessage().sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 查询列表数据，更新imList、imAdapter
	 * @param cou 需要查询的数量
	 * 
	 * @return 返回显示结果
	 */
	public String queryGMsgList(int cou) {
		String result = "";
		
		imList = new ArrayList<ImBean>();
		
		// Group chats mark read in the database instead of calling the service. Received rows with
		// a mid go to state 3, and own rows left in state 3 go back to 2.
		db.execSQL("update msg_list set msgState = 3 where gid = "+tar.getUid()+" and mid <> 0 and fromType = 1");
		db.execSQL("update msg_list set msgState = 2 where gid = "+tar.getUid()+" and fromType = 0 and msgState = 3");

		int limit = cou;
		// Same windowing as queryMsgList, keyed by gid instead of uid: 30 rows and limit 18 give
		// start 12.
		Cursor ccount = db.rawQuery("select * from msg_list where gid = "+tar.getUid()+" order by time", null);
		int start = ccount.getCount() - limit;
		ccount.close();
		
		Cursor cursor = db.rawQuery("select * from msg_list where gid = "+tar.getUid()+" order by time limit " + start +","+limit, null);

		int idIndex = cursor.getColumnIndex("id");
		int midIndex = cursor.getColumnIndex("mid");
		int uidIndex = cursor.getColumnIndex("uid");
		int gidIndex = cursor.getColumnIndex("gid");
		int msgIndex = cursor.getColumnIndex("msg");
		int typeIndex = cursor.getColumnIndex("fromType");
		int mtypeIndex = cursor.getColumnIndex("msgType");
		int mimgIndex = cursor.getColumnIndex("img");
		int timeIndex = cursor.getColumnIndex("time");
		int stateIndex = cursor.getColumnIndex("msgState");
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try {
				result += cursor.getLong(idIndex)+"  ";
				result += cursor.getLong(midIndex)+"  ";
				result += cursor.getLong(uidIndex)+"  ";
				result += cursor.getLong(gidIndex)+"  ";
				result += cursor.getString(msgIndex)+"  ";
				result += cursor.getInt(typeIndex)+"  ";
				result += cursor.getInt(mtypeIndex)+"  ";
				result += cursor.getString(timeIndex)+"  ";
				result += cursor.getInt(stateIndex)+"\n";

				ImBean imBean = new ImBean();
				imBean.setId(cursor.getLong(idIndex));
				imBean.setMid(cursor.getLong(midIndex));
				imBean.setUid(cursor.getLong(uidIndex));
				imBean.setGid(cursor.getLong(gidIndex));
				imBean.setMsg(cursor.getString(msgIndex));
				imBean.setFromType(cursor.getInt(typeIndex));
				imBean.setMsgType(cursor.getInt(mtypeIndex));
				imBean.setTime(cursor.getString(timeIndex));
				imBean.setMsgState(cursor.getInt(stateIndex));
				imBean.setImg(cursor.getBlob(mimgIndex));
				imList.add(imBean);
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();

		imAdapter = new ImAdapter(ImActivity.this, imList);
		
		try {
			mHandlerList.obtainMessage().sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 通过网络获取指定uid的用户列表对象信息 这里一般是此对象不在自己列表里面的时候，是直接通过网络获取而不是本地数据库获取
	 * 
	 * @param uid
	 *            获取信息的用户对象uid
	 */
	public ListBean getListBeanFromUidByHttp(long uid) {
		// Posts the login key and target uid. On success it URL-decodes the text fields as UTF-8
		// and caches the result in temp_list. Any failure or unsuccessful reply gives a
		// placeholder bean named "未知目标".
		ListBean listBean = new ListBean();

		ArrayList<String[]> query = new ArrayList<String[]>();
		query.add(new String[] { "key", lb.getKey() });
		query.add(new String[] { "target", uid + "" });
		HttpTool ht = new HttpTool();
		String res = ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientDetailed", query);
		try {
			JSONObject result = new JSONObject(res);
			if (result.getBoolean("success")) {
				long uuid = result.getLong("uid");
				String userName = URLDecoder.decode(result.getString("userName"), "utf-8");
				String remark = URLDecoder.decode(result.getString("remark"), "utf-8");
				String sign = URLDecoder.decode(result.getString("sign"), "utf-8");
				String menu = URLDecoder.decode(result.getString("menu"), "utf-8");
				String img = result.getString("avatarCode");
				String imgb = result.getString("bgImgCode");
				// The type comes from the last digit of the uid: a uid ending in 1 gives 0, ending
				// in 3 gives 1, ending in 0 gives 2, and any other digit stays 0.
				int type_first = (int) (uuid % 10);
				int type = 0;
				if (type_first == 1)
					type = 0;
				else if (type_first == 3)
					type = 1;
				else if (type_first == 0)
					type = 2;

				listBean.setUid(uuid);
				listBean.setUserName(userName);
				listBean.setSign(sign);
				listBean.setMenu(menu);
				listBean.setImg(img);
				listBean.setImgb(imgb);
				listBean.setType(type);
				listBean.setRemark(remark);
				
				// Deleting before inserting keeps at most one cached row per uid.
				db.execSQL("delete from temp_list where uid = ?", new Object[]{listBean.getUid()});
				String sql = "insert into temp_list(uid, userName, sign, menu, img, imgb, type, remark) values(?, ?, ?, ?, ?, ?, ?, ?)";
				Object[] args = { listBean.getUid(), listBean.getUserName(), listBean.getSign(), listBean.getMenu(), listBean.getImg(), listBean.getImgb(), listBean.getType(), listBean.getRemark() };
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
			// The same placeholder as the unsuccessful reply, used when the request, the JSON or
			// the decoding throws.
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
	 * 获取指定uid的用户列表对象信息
	 * 
	 * @param uid
	 *            获取信息的用户对象uid
	 */
	public ListBean getListBeanFromUid(long uid) {
		// Lookup order is user_list first, then the temp_list cache, then the network. Only the
		// network path writes anything.
		Cursor cursor = db.rawQuery("select * from user_list where uid = ?", new String[]{uid+""});

		Cursor cursor2 = db.rawQuery("select * from temp_list where uid = ?", new String[]{uid+""});
		ListBean listBean = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			listBean = new ListBean();
			// Columns are read by position, so both tables must keep the order uid, userName,
			// sign, menu, img, imgb, type, remark.
			listBean.setUid(cursor.getLong(0));
			listBean.setUserName(cursor.getString(1));
			listBean.setSign(cursor.getString(2));
			listBean.setMenu(cursor.getString(3));
			listBean.setImg(cursor.getString(4));
			listBean.setImgb(cursor.getString(5));
			listBean.setType(cursor.getInt(6));
			listBean.setRemark(cursor.getString(7));
			System.out.println("by ulist");
		}else if (cursor2.getCount() > 0) {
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
			listBean = getListBeanFromUidByHttp(uid);
			System.out.println("by net");
		}
		cursor.close();
		cursor2.close();

		return listBean;
	}

	// 公众号显示菜单，其它隐藏菜单和历史按钮
	public void getMenu() {
		// Only type 1 targets keep the history button and the menu bar.
		if(tar.getType() != 1){
			bt_history.setVisibility(View.GONE);
			menuL.setVisibility(View.GONE);
		}else{
			// Labels are cleared first, so menu slots the JSON does not fill stay blank.
			mb1.setText("");
			mb2.setText("");
			mb3.setText("");
			queryMenu(tar.getMenu());
		}
	}

	/**
	 * 显示菜单
	 */
	public void showPopupWindow(ArrayList<Button> blist, int index) {

		// The popup is anchored from the bottom-left at 95 dp up. x moves it over the top-level
		// button that opened it.
		int x = dip2px(this, 5);
		int y = dip2px(this, 95);

		if (index == 1) {
			x = dip2px(this, 5);
		} else if (index == 2) {
			// This sits one button width plus 10 dp from the left. A width of 200 px at density 2
			// gives 220.
			x = mb1.getWidth() + dip2px(this, 10);
		} else if (index == 3) {
			x = mb1.getWidth() + mb1.getWidth() + dip2px(this, 15);
		}

		// 一个自定义的布局，作为显示的内容
		if (popupWindow == null) {
			// 创建一个PopupWindow
			LinearLayout testll = new LinearLayout(this);
			// 加载布局
			testll.setOrientation(LinearLayout.VERTICAL);
			// Created only on the first call; later calls refill this same layout taken from the
			// popup.
			testll.setPadding(dip2px(this, 5), dip2px(this, 5), dip2px(this, 5), dip2px(this, 5));

			testll.removeAllViews();

			for (int i = 0; i < blist.size(); i++) {
				Button b = blist.get(i);
				b.setHeight(dip2px(this, 35));
				testll.addView(b);
			}

			// SakPopupWindow remembers which top-level index it shows, so a second tap on the same
			// button can toggle it.
			popupWindow = new SakPopupWindow(this);
			popupWindow.setIndex(index);
			popupWindow.setContentView(testll);
			// 设置SelectPicPopupWindow弹出窗体的宽
			popupWindow.setWidth(mb1.getWidth());
			// The height allows 43 dp per sub-button plus 12 dp. Three buttons at density 1 give
			// 141 px.
			popupWindow.setHeight(blist.size() * dip2px(this, 43) + dip2px(this, 12));

			Drawable dr = getResources().getDrawable(R.drawable.menuback);
			// 设置SelectPicPopupWindow弹出窗体的背景
			popupWindow.setBackgroundDrawable(dr);

			popupWindow.showAtLocation((View) findViewById(R.id.im_list), Gravity.BOTTOM | Gravity.LEFT, x, y);
		} else {
			// A different top-level button was tapped: the popup is hidden, refilled with that
			// button's items and shown again at the new x.
			if (popupWindow.getIndex() != index) {
				popupWindow.dismiss();

				LinearLayout testll = (LinearLayout) popupWindow.getContentView();
				// 加载布局
				testll.setOrientation(LinearLayout.VERTICAL);
				testll.setPadding(dip2px(this, 5), dip2px(this, 5), dip2px(this, 5), dip2px(this, 5));

				testll.removeAllViews();

				for (int i = 0; i < blist.size(); i++) {
					Button b = blist.get(i);
					b.setHeight(dip2px(this, 35));
					testll.addView(b);
				}
				popupWindow.setIndex(index);
				popupWindow.setHeight(blist.size() * dip2px(this, 42) + dip2px(this, 12));

				popupWindow.showAtLocation((View) findViewById(R.id.im_list), Gravity.BOTTOM | Gravity.LEFT, x, y);
			} else {
				// The same button was tapped again, so the popup toggles between shown and hidden.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					popupWindow.showAtLocation((View) findViewById(R.id.im_list), Gravity.BOTTOM | Gravity.LEFT, x, y);
				}
			}
		}
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int dip2px(Context context, float dpValue) {
		// Rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 显示菜单
	 * 
	 * @param menu
	 */
	public void queryMenu(String menu) {
		// Expects {"button":[{"name","key","url","button":[...]}]}. Each sub-item also has name,
		// key and url. An empty string hides the bar.
		String result = menu;
		if (!result.isEmpty()) {
			final ArrayList<Button> blist1 = new ArrayList<Button>();
			final ArrayList<Button> blist2 = new ArrayList<Button>();
			final ArrayList<Button> blist3 = new ArrayList<Button>();

			try {
				JSONObject m = new JSONObject(result);
				JSONArray bs = m.getJSONArray("button");
				// At most 3 top-level entries and 5 sub-items each are used; extras are ignored.
				for (int i = 0; i < bs.length() && i < 3; i++) {
					JSONObject b = (JSONObject) bs.get(i);
					String name = b.getString("name");
					// Kept final so the click listeners below can use them. A missing key throws
					// JSONException, which ends the parse with "json error".
					final String key = b.getString("key");
					final String url = b.getString("url");

					JSONArray bs2 = b.getJSONArray("button");
					if (i == 0) {
						mb1.setText(name);
						for (int j = 0; j < bs2.length() && j < 5; j++) {
							JSONObject b2 = (JSONObject) bs2.get(j);
							String name2 = b2.getString("name");
							final String key2 = b2.getString("key");
							final String url2 = b2.getString("url");

							// Each sub-item becomes a full-width 35 dp button with a 5 dp bottom
							// margin, later stacked in the popup.
							Button newButton = new Button(this);
							newButton.setBackgroundResource(R.drawable.mid_button);
							newButton.setTextColor(getResources().getColor(R.color.sak_button));
							LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(this, 35));
							params.setMargins(0, 0, 0, dip2px(this, 5));
							newButton.setTextSize(14);
							newButton.setLayoutParams(params);
							newButton.setText(name2);
							newButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if (popupWindow != null && popupWindow.isShowing()) {
										popupWindow.dismiss();
									}
									// A non-empty key wins and is sent as a click event through
									// the service. Otherwise a non-empty url opens
									// ShowWebActivity. If both are empty, the tap only closes the
									// popup.
									if (!key2.isEmpty()) {
										try {
											mService.sendClick(tar.getUid(), key2);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									} else if (!url2.isEmpty()) {
										Intent intent = new Intent(ImActivity.this, ShowWebActivity.class);
										intent.putExtra("login", lb);
										intent.putExtra("url", url2);
										intent.putExtra("uid", lb.getUid());
										intent.putExtra("username", lb.getLoginName());
										startActivity(intent);
									}
								}
							});
							blist1.add(newButton);
						}
						// A top-level entry with no sub-items acts directly on its own key or url;
						// otherwise it opens popup index 1.
						mb1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (blist1.size() == 0) {
									if (popupWindow != null && popupWindow.isShowing()) {
										popupWindow.dismiss();
									}
									if (!key.isEmpty()) {
										try {
											mService.sendClick(tar.getUid(), key);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									} else if (!url.isEmpty()) {
										Intent intent = new Intent(ImActivity.this, ShowWebActivity.class);
										intent.putExtra("login", lb);
										intent.putExtra("url", url);
										intent.putExtra("uid", lb.getUid());
										intent.putExtra("username", lb.getLoginName());
										startActivity(intent);
									}
								} else {
									showPopupWindow(blist1, 1);
								}
							}
						});
					} else if (i == 1) {
						// The second entry, built the same way, with popup index 2.
						mb2.setText(name);
						for (int j = 0; j < bs2.length() && j < 5; j++) {
							JSONObject b2 = (JSONObject) bs2.get(j);
							String name2 = b2.getString("name");
							final String key2 = b2.getString("key");
							final String url2 = b2.getString("url");

							Button newButton = new Button(this);
							newButton.setBackgroundResource(R.drawable.mid_button);
							newButton.setTextColor(getResources().getColor(R.color.sak_button));
							LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(this, 35));
							params.setMargins(0, 0, 0, dip2px(this, 5));
							newButton.setTextSize(14);
							newButton.setLayoutParams(params);
							newButton.setText(name2);
							newButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if (popupWindow != null && popupWindow.isShowing()) {
										popupWindow.dismiss();
									}
									if (!key2.isEmpty()) {
										try {
											mService.sendClick(tar.getUid(), key2);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									} else if (!url2.isEmpty()) {
										Intent intent = new Intent(ImActivity.this, ShowWebActivity.class);
										intent.putExtra("login", lb);
										intent.putExtra("url", url2);
										intent.putExtra("uid", lb.getUid());
										intent.putExtra("username", lb.getLoginName());
										startActivity(intent);
									}
								}
							});
							blist2.add(newButton);
						}
						mb2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (blist2.size() == 0) {
									if (popupWindow != null && popupWindow.isShowing()) {
										popupWindow.dismiss();
									}
									if (!key.isEmpty()) {
										try {
											mService.sendClick(tar.getUid(), key);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									} else if (!url.isEmpty()) {
										Intent intent = new Intent(ImActivity.this, ShowWebActivity.class);
										intent.putExtra("login", lb);
										intent.putExtra("url", url);
										intent.putExtra("uid", lb.getUid());
										intent.putExtra("username", lb.getLoginName());
										startActivity(intent);
									}
								} else {
									showPopupWindow(blist2, 2);
								}
							}
						});
					} else if (i == 2) {
						// The third entry, built the same way, with popup index 3.
						mb3.setText(name);
						for (int j = 0; j < bs2.length() && j < 5; j++) {
							JSONObject b2 = (JSONObject) bs2.get(j);
							String name2 = b2.getString("name");
							final String key2 = b2.getString("key");
							final String url2 = b2.getString("url");

							Button newButton = new Button(this);
							newButton.setBackgroundResource(R.drawable.mid_button);
							newButton.setTextColor(getResources().getColor(R.color.sak_button));
							LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(this, 35));
							params.setMargins(0, 0, 0, dip2px(this, 5));
							newButton.setTextSize(14);
							newButton.setLayoutParams(params);
							newButton.setText(name2);
							newButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if (popupWindow != null && popupWindow.isShowing()) {
										popupWindow.dismiss();
									}
									if (!key2.isEmpty()) {
										try {
											mService.sendClick(tar.getUid(), key2);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									} else if (!url2.isEmpty()) {
										Intent intent = new Intent(ImActivity.this, ShowWebActivity.class);
										intent.putExtra("login", lb);
										intent.putExtra("url", url2);
										intent.putExtra("uid", lb.getUid());
										intent.putExtra("username", lb.getLoginName());
										startActivity(intent);
									}
								}
							});
							blist3.add(newButton);
						}
						mb3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (blist3.size() == 0) {
									if (popupWindow != null && popupWindow.isShowing()) {
										popupWindow.dismiss();
									}
									if (!key.isEmpty()) {
										try {
											mService.sendClick(tar.getUid(), key);
										} catch (RemoteException e) {
											e.printStackTrace();
										}
									} else if (!url.isEmpty()) {
										Intent intent = new Intent(ImActivity.this, ShowWebActivity.class);
										intent.putExtra("login", lb);
										intent.putExtra("url", url);
										intent.putExtra("uid", lb.getUid());
										intent.putExtra("username", lb.getLoginName());
										startActivity(intent);
									}
								} else {
									showPopupWindow(blist3, 3);
								}
							}
						});
					}
				}
			} catch (JSONException e1) {
				// Buttons set up before the failing entry keep their labels and listeners.
				e1.printStackTrace();
				showMsg("json error");
			}
		} else {
			menuL.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化IMService 服务
	 */
	public void initService() {
		// Binds only while mService is unset. The list loads in onServiceConnected once the binder
		// arrives.
		if (mService == null) {
			Bundle args = new Bundle();

			Intent intent = new Intent(this, IMService.class);
			intent.putExtras(args);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} else {
			showMsg("service is started");
		}
	}

	/**
	 * These methods are called by the service over binder threads, not the main thread.
	 */
	public forActivity mCallback = new forActivity.Stub() {
		@Override
		public int performAction() throws RemoteException {
			return 1;
		}

		@Override
		public void exit() throws RemoteException {
		}

		@Override
		public void performAction2(String msg) throws RemoteException {
			// The text is forwarded to mHandler1, so the Toast is shown from the main thread.
			Message m = mHandler1.obtainMessage();
			Bundle d = new Bundle();
			d.putString("msg", msg);
			m.setData(d);
			m.sendToTarget();
		}

		@Override
		public void performAction3(int type) throws RemoteException {
		}

		@Override
		public void performAction4(String cho) throws RemoteException {
			// 检查数据库更新消息列表
			if(db == null){
				db = sakHelper.getWritableDatabase();
			}
			if(tar.getType() == 0 || tar.getType() == 1){
				queryMsgList(count);
			}else{
				queryGMsgList(count);
			}
		}

	};

	public ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			mService = forService.Stub.asInterface(service);
			try {
				// The callback is registered before the first load, so updates that arrive later
				// trigger performAction4. A RemoteException skips the load and is ignored.
				mService.registerTestCall(mCallback);
				mService.showState();
				if(tar.getType() == 0 || tar.getType() == 1){
					queryMsgList(count);
				}else{
					queryGMsgList(count);
				}
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.v("!", "disconnect service");
		}
	};

	// 这里处理实时显示消息
	Handler mHandler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String s = msg.getData().getString("msg");
			showMsg(s);
			super.handleMessage(msg);
		}
	};

	Handler mHandlerList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The new adapter replaces the old one, which resets the scroll position. The
			// selection below restores it.
			lv.setAdapter(imAdapter);

			// The first load scrolls to the newest message. On a refresh, the row that was on top
			// before stays in place: 18 rows with old = 11 select row 7, the first of the previous
			// 11.
			if (count == 11) {
				lv.setSelection(imAdapter.getCount());
			} else {
				int old = count - countAdd;
				int i = 0;
				if (imAdapter.getCount() > old) {
					i = imAdapter.getCount() - old;
				}
				lv.setSelection(i);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 开始录音
	 */
	private void startRecording() {
		// MediaRecorder needs source, then format, then output file, then encoder, all set before
		// prepare.
		mRecorder = new MediaRecorder();
		// 开放的麦克风
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 3GP格式
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		// 输出文件
		mRecorder.setOutputFile(mFileName);
		// 语音编码格式AMR_NB是低质量
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			// 准备并开始录音
			mRecorder.prepare();
			mRecorder.start();

			// The list is hidden and the wait view shown while the finger stays down.
			lv.setVisibility(View.GONE);
			wait.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// prepare or start failed (for example, no writable storage), so the views go back to
			// the list.
			e.printStackTrace();
			showMsg("需要安装SD卡");
			lv.setVisibility(View.VISIBLE);
			wait.setVisibility(View.GONE);
		}
	}

	/**
	 * 停止录音
	 */
	private void stopRecording() {
		try {
			if (mRecorder != null) {
				try {
					// release runs in finally, so the recorder is freed even when stop throws, as
					// it can after a very short recording.
					mRecorder.stop();
				} finally {
					mRecorder.release();
					mRecorder = null;
				}
			}
			// The whole recording is read and hex-encoded for the service. getByteFromFile returns
			// null on error, and the exception that follows is caught below.
			byte[] voice = getByteFromFile(mFileName);
			try {
				if (mService.getState() == 5) {
					if (voice.length != 0) {
						String v = StrWithByte.bytesToHexStr(voice);

						if (tar.getType() == 0 || tar.getType() == 1) {
							mService.sendVoice(tar.getUid(), v);
						} else {
							mService.sendVoiceToGroup(tar.getUid(), v);
						}
						et_content.setText("");
						et_content.clearFocus();
						// 收键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
					} else {
						showMsg("参数不足");
					}
				} else {
					showMsg("网络拥挤，请稍后再发");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			showMsg("需要安装SD卡");
		}

		// This runs on every path, so the list comes back after any send attempt.
		lv.setVisibility(View.VISIBLE);
		wait.setVisibility(View.GONE);
	}

	/**
	 * 播放本地录音文件
	 */
	private void startPlaying() {

		// A second tap while audio plays stops it instead of starting again.
		if (mPlayer != null && mPlayer.isPlaying()) {
			stopPlaying();
		} else {
			mPlayer = new MediaPlayer();
			// 设置播放完成监听
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
			try {
				// 设置数据源和准备、播放
				mPlayer.setDataSource(mFileName);
				mPlayer.prepare();
				mPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 播放语音---- 所有语音播放的主要执行函数
	 * 
	 * @param buffer
	 *            语音字节流
	 */
	public void startPlaying(byte[] buffer) {
		// The received bytes are first written to playFileName, then played from there.
		if (mPlayer != null && mPlayer.isPlaying()) {
			stopPlaying();
		} else {
			getFileFromByte(buffer);
			mPlayer = new MediaPlayer();
			// 设置播放完成监听
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
				}
			});
			try {
				// 设置数据源和准备、播放
				mPlayer.setDataSource(playFileName);
				mPlayer.prepare();
				mPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 播放结束
	 */
	private void stopPlaying() {
		// Shared by both playback paths and their completion listeners; it does nothing when no
		// player exists.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * 把文件转化成字节流
	 * 
	 * @param path
	 *            文件路径
	 * 
	 * @return 字节流，如果产生异常，则返回null
	 */
	public byte[] getByteFromFile(String path) {
		byte[] bs = null;

		try {
			File file = new File(path);
			FileInputStream in = new FileInputStream(file);
			// The buffer is sized from file.length and filled by readFully. Any error gives null
			// rather than a partial array.
			bs = new byte[(int) file.length()];
			new DataInputStream(in).readFully(bs);
			in.close();

		} catch (Exception e) {
			e.printStackTrace();
			bs = null;
		}

		return bs;
	}

	/**
	 * 把字节流转化成文件
	 * 
	 * @param buffer
	 *            字节流
	 * 
	 * @return 文件，如果产生异常，则返回null
	 */
	public File getFileFromByte(byte[] buffer) {
		File file = null;

		try {
			// The file is overwritten on each call; on failure a Toast appears and null is
			// returned.
			file = new File(playFileName);
			FileOutputStream out = new FileOutputStream(file);
			out.write(buffer);
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
			showMsg("需要安装SD卡");
			file = null;
		}

		return file;
	}

	public String getCode() {
		String code = "";

		try {
			// Returns "" when the remote call fails.
			code = mService.getCode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return code;
	}

	public String joinGroup(String u, String p, String gid) {
		String result = "";
		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "loginName", u });
			// The password is sent as an MD5 digest of its bytes in the platform default charset.
			// valueType "2" goes with gid as the value.
			query.add(new String[] { "password", MD5.getMD5(p.getBytes()) });
			query.add(new String[] { "valueType", "2" });
			query.add(new String[] { "value", gid });
			HttpTool ht = new HttpTool();
			result = ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientFriends", query);
		} catch (Exception e) {
			e.printStackTrace();
			result = "join group request error";
		}
		return result;
	}

	// 加载进度条
	private ProgressDialog task_pBar;
	// 执行任务操作请求的异步类
	// 定义AsyncTask的参数:
	// 第一个泛型参数指定启动任务执行的输入参数,第二个泛型参数指定任务的进度单位,
	// 第三个的泛型参数指定任务执行完成后返回类型
	class joinGroupTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// The progress values 0, 10, 40 and 100 are fixed steps, not a measure of the request.
			publishProgress(0);
			String result;
			try {
				publishProgress(10);
				// Exactly three parameters (login name, password, group id) are required; any
				// other count gives an error string.
				if (params.length == 3) {
					String ln = params[0];
					String pa = params[1];
					String gid = params[2];
					publishProgress(40);
					result = joinGroup(ln, pa, gid);
					publishProgress(100);
				} else {
					result = "join group params error";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "join group request error";
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// 在主线程中执行 任务条 ,进度随着后台耗时操作的进度同步显示
			task_pBar.setProgress(progress[0]);
		}

		/**
		 * 这里的String类型的参数值对应AsyncTask中的第三个参数 任务执行后 改变任务条的状态或者提示信息
		 */
		@Override
		protected void onPostExecute(String res) {
			if (res != null && !res.isEmpty()) {
				try {
					// The reply is JSON with "success". On success its "uid" is taken as the
					// joined group's id.
					JSONObject result = new JSONObject(res);
					if (result.getBoolean("success")) {
						long gid = result.getLong("uid");
						
						// The join is announced to the group through the service, and only when
						// its state is 5.
						sendMsgG(gid, "有新成员加入群");
						
						showMsg(" ----- 加入群组成功 ----- ");
					} else {
						showLog(result.getString("msg"));
						// The server's msg code is logged raw and shown through SakMsg.getMsg.
						showMsg(" ----- 加入群组失败，" + SakMsg.getMsg(result.getString("msg")) + " ----- " );
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("join group json error");
				}
			} else {
				showMsg("join group error");
			}

			// 控制任务条取消
			task_pBar.cancel();
		}

		@Override
		protected void onPreExecute() {
			// 进度条显示数据初始化
			task_pBar.setProgress(0);
			// 设置完毕后 开启任务进度条
			task_pBar.show();
		}

		@Override
		protected void onCancelled() {
			// 取消任务进度条
			task_pBar.cancel();
		}
	}

	/**
	 * Runs joinGroup off the main thread; the dialog is shown and closed by the task's callbacks.
	 */
	public void TYJoinG(String ln, String pa, String gid) {
		joinGroupTask task = new joinGroupTask();
		task.execute(ln, pa, gid);
	}

	// 以下都是按钮点击事件的实例化内容
	class ButtonClick1 implements OnClickListener {
		@Override
		public void onClick(View v) {
			ImActivity.this.finish();
		}
	}

	class ButtonClick2 implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The target type picks the detail screen: 0 is UserActivity (100), 1 is
			// PublicActivity (200) and 2 is GroupActivity (300). Other types do nothing.
			if (tar.getType() == 0) {
				Intent info = new Intent(ImActivity.this, UserActivity.class);
				info.putExtra("login", lb);
				info.putExtra("tar", tar);
				startActivityForResult(info, 100);
			} else if (tar.getType() == 1) {
				Intent info = new Intent(ImActivity.this, PublicActivity.class);
				info.putExtra("login", lb);
				info.putExtra("tar", tar);
				startActivityForResult(info, 200);
			} else if (tar.getType() == 2) {
				Intent info = new Intent(ImActivity.this, GroupActivity.class);
				info.putExtra("login", lb);
				info.putExtra("tar", tar);
				startActivityForResult(info, 300);
			}
		}
	}

	class ButtonClick3 implements OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (mService.getState() == 5) {
					// The typed text goes one-to-one for types 0 and 1, or to the group otherwise.
					// The input is cleared and the keyboard hidden only after a send.
					String text = et_content.getText().toString();
					if (!text.isEmpty()) {
						if (tar.getType() == 0 || tar.getType() == 1) {
							mService.sendMSG(tar.getUid(), text);
						} else {
							mService.sendMSGToGroup(tar.getUid(), text);
						}
						et_content.setText("");
						et_content.clearFocus();
						// 收键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
					} else {
						showMsg("参数不足");
					}
				} else {
					showMsg("网络拥挤，请稍后再发");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class ButtonClick4 implements OnLongClickListener {
		@Override
		public boolean onLongClick(View arg0) {
			// Recording starts on long-press. Returning true consumes the event, so no click fires
			// as well.
			startRecording();
			isLong = true;
			return true;
		}
	}

	class ButtonTouch4 implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent me) {
			// Only a finger lift after a long-press stops and sends. Returning false leaves the
			// event to the button, so long-press detection still works.
			if (me.getAction() == MotionEvent.ACTION_UP) {
				if (isLong) {
					stopRecording();
					isLong = false;
				}
			}
			return false;
		}
	}

	class ButtonClick5 implements OnClickListener {
		@Override
		public void onClick(View v) {
			switchSelect();
		}
	}

	class ButtonClick6 implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent his = new Intent(ImActivity.this, ShowHistoryActivity.class);
			Bundle bundle = new Bundle();
			bundle.putLong("id", tar.getUid());
			// The history screen gets the oldest server id loaded here, the target uid and a fixed
			// count of 2.
			bundle.putLong("mid", minMid);
			bundle.putInt("count", 2);
			bundle.putSerializable("login", lb);
			his.putExtras(bundle);
			startActivity(his);
		}
	}

	class ButtonClick7 implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Toggles between the text field and the hold-to-talk button, and swaps the icon to
			// show the other mode.
			if (bt_voice_b.getVisibility() == View.GONE) {
				et_content.setVisibility(View.GONE);
				bt_voice_b.setVisibility(View.VISIBLE);
				bt_voice_img.setImageResource(R.drawable.input);
			} else {
				et_content.setVisibility(View.VISIBLE);
				bt_voice_b.setVisibility(View.GONE);
				bt_voice_img.setImageResource(R.drawable.voice2);
			}
		}
	}

	class ButtonSelectClick1 implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Any image type from a picker, returned under request 120.
			intent.setType("image/*"); // 获取图片
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, 120);
		}
	}

	class ButtonSelectClick2 implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent map = new Intent(ImActivity.this, MapActivity.class);
			startActivityForResult(map, 110);
		}
	}

	class ButtonSelectClick3 implements OnClickListener {
		@Override
		public void onClick(View v) {
			// This option only closes the function panel.
			switchSelect();
		}
	}

	class ButtonSelectClick4 implements OnClickListener {
		@Override  
		public void onClick(View v) {
			// The camera is offered only when external storage is mounted, since the photo is
			// written to an external MediaStore row.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            ContentValues values = new ContentValues();
	            // An empty MediaStore insert gives a target URI for the camera to write into. It
	            // is kept in photoUri for request 130.
	            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	            startActivityForResult(intent, 130);  
			}else{
				showMsg("内存卡不存在");
			}
		}
	}

	class ButtonSelectClick5 implements OnClickListener {
		@Override
		public void onClick(View v) {
			// buttonInit already built menuDialog, so this normally just shows it again.
			if (menuDialog == null) {
				menuDialog = new AlertDialog.Builder(ImActivity.this).setView(menuView).show();
			} else {
				menuDialog.show();
			}
		}
	}

}
