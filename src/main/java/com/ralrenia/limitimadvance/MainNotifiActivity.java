/*
 * Shows a notice over the lock screen: it wakes the screen, hides the keyguard and shows the
 * target user's remark or name from the intent extras. One button opens MainActivity with the same
 * login bean and closes the notice, and the other only closes it. The wake lock and keyguard lock
 * taken in onCreate are both undone in onDestroy.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

@SuppressLint("Wakelock")
public class MainNotifiActivity extends Activity{
	// --------------------------------------------------------------attr
	private PowerManager pm = null;
	private PowerManager.WakeLock wl = null;
	private KeyguardManager km = null;
	private KeyguardManager.KeyguardLock kl = null;
	LoginBean lb = null;
	ListBean tar = null;
	// --------------------------------------------------------------control
	ImageView iv1 = null;
	TextView tv1 = null;
	Button bt1 = null;
	Button bt2 = null;
	// --------------------------------------------------------------init
	public ImageLoaderConfiguration config = null;
    public DisplayImageOptions options = null;
    // --------------------------------------------------------------init
	public void imgInit(){
		// Decoded images are capped at 480x800 in both caches, and the disk cache stores them as
		// JPEG at quality 100.
		config = new ImageLoaderConfiguration.Builder(this)  
	    .discCacheExtraOptions(480, 800,Bitmap.CompressFormat.JPEG, 100, null)  
	    .memoryCacheExtraOptions(480, 800)
	    .build();  
		 // R.drawable.jiazai is shown while an image loads, and R.drawable.mrtx is shown for an
		 // empty URI or a failed load.
		 options = new DisplayImageOptions.Builder()  
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.showStubImage(R.drawable.jiazai)
		.showImageForEmptyUri(R.drawable.mrtx)
		.showImageOnFail(R.drawable.mrtx)
		.build();  
		// ImageLoader is a process-wide singleton, so this sets the configuration for every later
		// getInstance caller.
		ImageLoader.getInstance().init(config);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_im_notifi);
		imgInit();
		// ------控件事件初始化
		iv1 = (ImageView) findViewById(R.id.imageView1);
		tv1 = (TextView) findViewById(R.id.textView1);
		bt1 = (Button) findViewById(R.id.button1);
		bt2 = (Button) findViewById(R.id.button2);
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
		// --------电源管理设置
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, so the notice is
		// visible on a sleeping device; the lock is released in onDestroy.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		wl.acquire();
		km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("unLock");
		// Hides the keyguard so the notice shows over the lock screen; onDestroy re-enables it.
		kl.disableKeyguard();
		
		Bundle bundle = getIntent().getExtras();
		// The intent must carry both "login" and "tar" extras; with no extras, bundle is null and
		// onCreate throws.
		lb = (LoginBean) bundle.getSerializable("login");
		tar = (ListBean) bundle.getSerializable("tar");
		// The remark is preferred when it is non-empty; for example, remark "" and user name "u1"
		// shows "u1".
		tv1.setText(tar.getRemark().isEmpty() ? tar.getUserName() : tar.getRemark());
	}

	@Override
	protected void onDestroy() {
		// Undoes both the acquire and the disableKeyguard from onCreate, so the screen may sleep
		// and the lock screen returns.
		wl.release();
		kl.reenableKeyguard();
		super.onDestroy();
	}

	/**
	 * 跳转主界面
	 *
	 */
	class ButtonClick1 implements OnClickListener {
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("login", lb);
			// 正常跳转
			Intent im = new Intent(MainNotifiActivity.this, MainActivity.class);
			// FLAG_ACTIVITY_NEW_TASK starts MainActivity in a new task, apart from the task this
			// notice runs in.
			im.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			im.putExtras(bundle); // 在Intent中包含登录有的信息
			startActivity(im);
			// Finishing right after starting MainActivity takes the notice off the back stack.
			finish();
		}
	}
	
	/**
	 * 关闭界面
	 *
	 */
	class ButtonClick2 implements OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}
}
