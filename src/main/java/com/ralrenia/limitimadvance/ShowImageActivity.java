/*
 * Displays one chat-message image full screen and lets the user save it to the device gallery.
 * onCreate reads uid, mid, code and the image name from the intent, then calls getBitmapFromMid.
 * That method first looks for cached bytes in the msg_list row for that mid. If they are present,
 * the image is shown at once. Otherwise an OpenNetIMGThread downloads it, and IMGHandler shows it
 * on the main thread and writes its bytes back into that row. isOk turns true only once an image
 * is displayed, and the save button refuses to act before then.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("HandlerLeak")
public class ShowImageActivity extends Activity {

	SakSQLiteHelper sakHelper;
	View bt1 = null;
	View bt2 = null;
	TextView tv1 = null;
	MyImageView iv1 = null;
	TextView wait = null;
	long uid = 0;
	String username = "";
	String password = "";
	int type = 0;
	long mid = 0;
	String code = "";
	String img = "";

	boolean isOk = false;

	public void buttonInit() {
		bt1 = this.findViewById(R.id.button1);
		bt2 = this.findViewById(R.id.button2);
		tv1 = (TextView) this.findViewById(R.id.textview1);
		iv1 = (MyImageView) this.findViewById(R.id.img1);
		wait = (TextView) this.findViewById(R.id.wait);
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_image);
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION);
		Bundle bundle = this.getIntent().getExtras();
		uid = bundle.getLong("uid");
		mid = bundle.getLong("mid");
		code = bundle.getString("code");
		img = bundle.getString("img");
		this.buttonInit();
		this.getBitmapFromMid(uid, mid);
	}

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	};

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ShowImageActivity.this.finish();
		}
	}

	class ButtonClick2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isOk) {
				// What gets saved is the view's drawing cache, meaning the image as the view
				// currently draws it rather than the downloaded bytes.
				iv1.buildDrawingCache();
				Bitmap bm = iv1.getDrawingCache();
				addBitmapToAlbum(ShowImageActivity.this, bm);
			} else {
				showMsg("please wait");
			}
		}
	}

	private boolean addBitmapToAlbum(Context context, Bitmap bm) {
		try {
			// insertImage returns the new content URI as a string, or null on failure. In that
			// case Uri.parse throws and the catch shows the failure toast.
			String url = MediaStore.Images.Media.insertImage(context.getContentResolver(),
					bm, "", "");
			// The scan request for the inserted image prompts the gallery to show it (apps may not
			// send ACTION_MEDIA_MOUNTED).
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse(url)));
			showMsg("保存成功");
		} catch (Exception e) {
			e.printStackTrace();
			showMsg("保存失败");
		}
		return true;
	}

	/**
	 * Downloads url synchronously and decodes it with getSakBitMap, so it must run off the main
	 * thread. An IOException yields null, and the stream is closed even if decoding throws.
	 */
	public Bitmap returnBitMap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			HttpTool ht = new HttpTool();
			try { bitmap = ht.getSakBitMap(is); } finally { is.close(); }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public Bitmap getBitmapFromMid(long uid, long mid) {
		SQLiteDatabase db = sakHelper.getReadableDatabase();
		Bitmap bp = null;
		HttpTool ht = new HttpTool();
		try {
			String[] col = { "imgb" };
			String sel = "mid = " + mid;
			Cursor cur = db.query("msg_list", col, sel, null, null, null, null);
			// Only the first matching row is used. If no row has this mid, nothing loads and the
			// wait text stays visible.
			if (cur.getCount() != 0) {
				cur.moveToFirst();
				byte[] bpb = cur.getBlob(0);
				// A null or empty blob means the image is not cached yet, so it is fetched by name
				// from the msgDump path. The view id travels with the request so the handler can
				// find the target view.
				if (bpb == null || bpb.length == 0) {
					String u = "http://" + SakConfig.IMAGE_IP + ":"
							+ SakConfig.IMAGE_VIEW_PORT + "/msgDump/" + img;
					Handler h = new IMGHandler(this);
					OpenNetIMGThread thread = new OpenNetIMGThread(u, h,
							iv1.getId());
					thread.start();
				} else {
					// The cached path finishes synchronously; when the download path is taken,
					// this method returns null and the image arrives later through IMGHandler.
					bp = ht.getBitmapFromByte(bpb);
					iv1.setImageBitmap(bp);
					iv1.setVisibility(View.VISIBLE);
					wait.setVisibility(View.GONE);
					isOk = true;
				}
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
			showMsg("error");
		}
		return bp;
	}

	class IMGHandler extends Handler {

		private Context context;

		public IMGHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			Bitmap bitmap = bundle.getParcelable("bitmap");
			int imgViewId = bundle.getInt("imgViewId");
			// A null bitmap from the download thread closes the screen after the failure toast.
			if (bitmap == null) {
				showMsg("加载失败");
				ShowImageActivity.this.finish();
			} else {
				ImageView iv = (ImageView) ((Activity) context)
						.findViewById(imgViewId);
				iv.setImageBitmap(bitmap);
				iv1.setVisibility(View.VISIBLE);
				wait.setVisibility(View.GONE);
				isOk = true;

				// Stores the downloaded image as bytes in the msg_list row so the next open of the
				// same mid takes the cached path. The byte array and mid are bound as parameters
				// of the update.
				SQLiteDatabase db = sakHelper.getReadableDatabase();
				HttpTool ht = new HttpTool();
				byte[] bpb = ht.getBitmapByte(bitmap);
				String sql = "update msg_list set imgb = ? where mid = ?";
				Object[] args = { bpb, mid };
				db.execSQL(sql, args);
			}
		}
	}

}
