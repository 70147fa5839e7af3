/*
 * Downloads one image on its own thread. It opens the URL, decodes the stream through
 * HttpTool.getSakBitMap, and posts a Message to the given Handler. The message's Bundle carries
 * the bitmap and the caller's view id, so the handler can match the result to its view.
 */
package com.ralrenia.limitimadvance;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralrenia.util.HttpTool;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 后台下载网络图片，下载完成后交给handler（"bitmap"，失败时为null；"imgViewId"）
 */
public class OpenNetIMGThread extends Thread {
	private String path;
	private Handler handler;
	private int imgViewId;

	public OpenNetIMGThread(String path, Handler handler, int imgViewId) {
		this.path = path;
		this.handler = handler;
		this.imgViewId = imgViewId;
	}

	@Override
	public void run() {
		super.run();
		Bitmap bitmap = null;
		try {
			URL url = new URL(path);
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			HttpTool ht = new HttpTool();
			// The finally closes the stream even when decoding throws; any exception in this block
			// leaves bitmap null.
			try { bitmap = ht.getSakBitMap(is); } finally { is.close(); }
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("bitmap", bitmap);
		bundle.putInt("imgViewId", imgViewId);
		// A message is sent on failure too, with a null bitmap, so the handler hears back for the
		// id.
		Message message = handler.obtainMessage();
		message.setData(bundle);
		handler.sendMessage(message);
	}
}
