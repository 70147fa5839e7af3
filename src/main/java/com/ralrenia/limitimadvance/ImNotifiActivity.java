/*
 * Shows a wake-up prompt naming a chat target and lets the user either open the chat or dismiss
 * it. onCreate acquires a bright wake lock and disables the keyguard so the prompt appears over a
 * locked, dark screen. onDestroy releases both, so each acquire is paired with a release over the
 * activity's life. The login and target beans arrive as serializable extras under "login" and
 * "tar" and are passed on unchanged to ImActivity when the enter button is tapped.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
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
public class ImNotifiActivity extends Activity {
	
	private KeyguardManager.KeyguardLock keyguardLock;
	private KeyguardManager keyguardManager;
	private PowerManager.WakeLock wakeLock;
	private android.os.PowerManager powerManager;
	
	LoginBean loginBean = null;
	ListBean target = null;
	
	ImageView avatarView = null;
	TextView nameView = null;
	Button enterButton = null;
	Button closeButton = null;
	
	/**
	 * Builds the image loader configuration with 480x800 disc and memory cache limits, plus
	 * display options that show placeholder drawables while loading and on empty or failed URIs.
	 * It then initialises the process-wide ImageLoader singleton with that configuration.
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
	
	public ImageLoaderConfiguration config = null;
	public DisplayImageOptions options = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_im_notifi);
		
		imgInit();
		
		avatarView = (ImageView)findViewById(R.id.imageView1);
		nameView = (TextView)findViewById(R.id.textView1);
		enterButton = (Button)findViewById(R.id.button1);
		closeButton = (Button)findViewById(R.id.button2);
		
		enterButton.setOnClickListener(new ButtonClick1());
		closeButton.setOnClickListener(new ButtonClick2());
		
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquire rather than only
		// keeping it on; the lock stays held until onDestroy.
		powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
				PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		wakeLock.acquire();

		// The keyguard stays disabled until reenableKeyguard runs in onDestroy.
		keyguardManager = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("unLock");
		keyguardLock.disableKeyguard();
		
		// The starting intent must carry extras with both beans; if getExtras returns null, the
		// next line throws.
		Bundle bundle = this.getIntent().getExtras();
		loginBean = (LoginBean)bundle.getSerializable("login");
		target = (ListBean)bundle.getSerializable("tar");
		
		// An empty remark falls back to the user name, so a remark of "" shows getUserName()
		// instead.
		nameView.setText(target.getRemark().isEmpty() ? target.getUserName() : target.getRemark());
		
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the wake lock and keyguard changes from onCreate before the activity goes away.
		wakeLock.release();
		keyguardLock.reenableKeyguard();
		super.onDestroy();
	}

	/**
	 * Hands the same login and target beans to ImActivity, then finishes so this prompt is not
	 * left behind the chat screen.
	 */
	class ButtonClick1 implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("login", loginBean);
			bundle.putSerializable("tar", target);
			Intent im = new Intent(ImNotifiActivity.this, ImActivity.class);
			im.putExtras(bundle);
			startActivity(im);
			finish();
		}
		
	}
	
	/**
	 * Dismisses the prompt; onDestroy then restores the screen and lock state.
	 */
	class ButtonClick2 implements OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}
		
	}

}
