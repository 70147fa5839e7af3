/*
 * Shows a slideshow of two drawables above a list, and fills the list from an AsyncTask that
 * builds eight three-string rows in the background and hands them to an adapter on the UI thread.
 * onCreate inflates the layout, buttonInit finds the views, then queryQZList starts the task.
 * Starting or finishing an activity from here uses a fade transition.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralrenia.limitimadvance.tools.moveView.SlideShowView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MainNewActivity extends Activity {
	QZListView qlv1 = null;
	SlideShowView mSlideShowView = null;
	
	// --------------------------------------------------------------data
	private ArrayList<String[]> qzList = null;
	private QZListAdapter qzAdapter = null;

	// ---------------------------------------------------------------------------------handler
	Handler mHandlerMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showMsg(msg.getData().getString("msg"));
			super.handleMessage(msg);
		}
	};

	// ------------------------------------------------------------------------------control

	public void buttonInit() {
		qlv1 = (QZListView) findViewById(R.id.qz_list1);

		// Drawable resource ids passed to the slideshow, in the order they are added here.
		List<Integer> imageUris = new ArrayList<Integer>();
		imageUris.add(R.drawable.zph1_1);
		imageUris.add(R.drawable.zph1_2);
		
		mSlideShowView = (SlideShowView) findViewById(R.id.qz_imageViewTop);
		mSlideShowView.setImageUris(imageUris);
	}

	// ------------------------------------------------------------------------------init

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_new);
		// buttonInit must run before queryQZList, because onPostExecute sets the adapter on qlv1,
		// which stays null until buttonInit finds it.
		buttonInit();
		queryQZList();
	}

	@Override
	public void finish() {
		super.finish();
		// The fade is applied right after super.finish so the closing screen fades instead of
		// using the default animation.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	// -------------------------------------------------------------------------------function

	public void showLog(String msg) {
		// A null or empty message is logged as "error" rather than as an empty line.
		Log.v("!", ((msg == null || msg.isEmpty()) ? "error" : msg));
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void queryQZList() {
		QZListTask task = new QZListTask();
		task.execute(0);
	}

	// ///////////////////////////////////////////////////////////////////////////////task

	class QZListTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			this.publishProgress(0);
			String result = null;
			try {
				this.publishProgress(10);
				// ----------获取信息
				qzList = new ArrayList<String[]>();
				qzList.add(new String[]{"111", "111", "111"});
				qzList.add(new String[]{"222", "222", "222"});
				qzList.add(new String[]{"333", "333", "333"});
				qzList.add(new String[]{"444", "444", "444"});
				qzList.add(new String[]{"555", "555", "555"});
				qzList.add(new String[]{"666", "666", "666"});
				qzList.add(new String[]{"777", "777", "777"});
				qzList.add(new String[]{"888", "888", "888"});
				// "ok" is the only success value that onPostExecute checks for.
				result = "ok";
				this.publishProgress(100);
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String res) {
			// Any other result, here only "error", is shown as a toast, and the list keeps no
			// adapter.
			if (res.equals("ok")) {
				// 设置适配器
				 qzAdapter = new QZListAdapter(MainNewActivity.this, qzList);
				 qlv1.setAdapter(qzAdapter);
			} else {
				showMsg(res);
			}
		}
	}
}
