/*
 * Shows a news item, with its title, text and image, from intent extras, and offers buttons that
 * open ShowWebActivity with the article url and the user's login details. onCreate opens a
 * writable database, reads the extras, wires the buttons and then hands the database, the image
 * view and an image URL to IMGLoader. The database is closed once, either in finish() or in
 * onDestroy when the activity ends without finishing.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.util.SakConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

@SuppressLint("HandlerLeak")
public class ShowNewsActivity extends Activity {

	SakSQLiteHelper sakHelper;
	View bt1 = null;
	View bt2 = null;
	Button bt3 = null;
	Button bt4 = null;
	ImageView iv1 = null;
	TextView tv1 = null;
	TextView tv2 = null;
	TextView tv3 = null;

	long img = 0;
	String tit = "";
	String text = "";
	String url = "";
	boolean isGet = false;

	long uid = 0;
	String username = "";
	LoginBean lb = null;

	// 加载图片
	public ImageLoaderConfiguration config = null;
	public DisplayImageOptions options = null;
	
	SQLiteDatabase db = null;

	public void buttonInit() {
		bt1 = findViewById(R.id.button1);
		bt2 = findViewById(R.id.button2);
		bt3 = (Button) findViewById(R.id.button3);
		bt4 = (Button) findViewById(R.id.button4);

		iv1 = (ImageView) findViewById(R.id.imageview1);
		tv1 = (TextView) findViewById(R.id.textview1);
		tv2 = (TextView) findViewById(R.id.textview2);
		tv3 = (TextView) findViewById(R.id.textview3);

		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());

		bt3.setOnClickListener(new ButtonClick3());
		bt4.setOnClickListener(new ButtonClick4());

		// The url extra is read before this runs and must be present, since a null url would throw
		// here; an empty url hides all three buttons that open the web page.
		if (url.isEmpty()) {
			bt2.setVisibility(View.GONE);
			bt3.setVisibility(View.GONE);
			bt4.setVisibility(View.GONE);
		}
	}

	// 图片加载初始化
		public void imgInit() {
			// Disc and memory caches are capped at 480×800 with JPEG quality 100; jiazai shows
			// while loading and mrtx on an empty URI or a failure.
			config = new ImageLoaderConfiguration.Builder(this).discCacheExtraOptions(
					480, 800, Bitmap.CompressFormat.JPEG, 100, null).memoryCacheExtraOptions(
					480, 800).build();
			// Initialize ImageLoader with configuration.
			options = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(
					true).showStubImage(R.drawable.jiazai).showImageForEmptyUri(
					R.drawable.mrtx).showImageOnFail(R.drawable.mrtx).build();
			ImageLoader.getInstance().init(config);	
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_news);

		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION);
		// This handle stays open for the activity's lifetime and is shared with IMGLoader.
		db = sakHelper.getWritableDatabase();

		Bundle bd = this.getIntent().getExtras();
		// getLong gives 0 for a missing key, so the image URL then ends in 0.
		img = bd.getLong("img");
		tit = bd.getString("tit");
		text = bd.getString("text");
		url = bd.getString("url");
		isGet = bd.getBoolean("isGet");

		uid = bd.getLong("uid");
		username = bd.getString("username");
		lb = (LoginBean) bd.getSerializable("login");

		buttonInit();

		String imgUrl = "http://" + SakConfig.FF_URL + img;
		
		// The loader receives the open database and the target ImageView along with the URL and
		// the image id.
		IMGLoader imgL = new IMGLoader(db, iv1, imgUrl, "news_img", img,
				"");
		imgL.loadImg();
		

		tv2.setText(tit);

		tv3.setText(text);
	}

	@Override
	protected void onDestroy() {
		// finish() closes the database; an activity destroyed without it closes it here
		if (!isFinishing())
			db.close();
		super.onDestroy();
	}

	// 关闭Activity的动画效果
	@Override
	public void finish() {
		super.finish();
		
		// The database opened in onCreate is closed here, or in onDestroy when the activity ends
		// without going through finish().
		db.close();
		// The fade animations are set after super.finish() so they apply to the closing
		// transition.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	public void showMsg(String msg) {
		Toast.makeText(ShowNewsActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	class ButtonClick1 implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}
	}

	// 点击查看原文章时
	class ButtonClick2 implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// ButtonClick2 and ButtonClick3 send identical extras; ButtonClick4 omits isGet, so
			// ShowWebActivity reads its default value for that key.
			Intent upds = new Intent(ShowNewsActivity.this, ShowWebActivity.class);

			// lb is null when the login extra was absent and is forwarded as it is.
			upds.putExtra("login", lb);
			upds.putExtra("url", url);
			upds.putExtra("uid", uid);
			upds.putExtra("username", username);
			// 是否帮客按钮
			upds.putExtra("isGet", isGet);
			startActivity(upds);
		}
	}

	// 点击我要帮客时
	class ButtonClick3 implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent upds = new Intent(ShowNewsActivity.this, ShowWebActivity.class);

			upds.putExtra("login", lb);
			upds.putExtra("url", url);
			upds.putExtra("uid", uid);
			upds.putExtra("username", username);
			// 是否帮客按钮
			upds.putExtra("isGet", isGet);
			startActivity(upds);
		}
	}

	// 点击帮他人取件时
	class ButtonClick4 implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent upds = new Intent(ShowNewsActivity.this, ShowWebActivity.class);

			upds.putExtra("login", lb);
			upds.putExtra("url", url);
			upds.putExtra("uid", uid);
			upds.putExtra("username", username);
			startActivity(upds);
		}
	}
}
