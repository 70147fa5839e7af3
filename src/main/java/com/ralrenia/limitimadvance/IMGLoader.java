/*
 * Loads a user's image from a URL into an ImageView, optionally cached in a caller-named SQLite
 * table keyed by uid and tagged with a code. With an empty table name, loadImg skips the cache and
 * always downloads. Otherwise the worker reads the row for id and reuses its stored bytes only if
 * the stored code equals the current code; if not, it downloads. Workers report through two
 * handlers created in loadImg. InitIMGHandler shows the loading drawable before a download, and
 * LoadIMGHandler shows the result: type 0 means cached or failed, type 1 means freshly downloaded
 * and to be stored.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.ralrenia.util.HttpTool;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("HandlerLeak")
public class IMGLoader {
	SQLiteDatabase db;
	ImageView iv = null;
	String path = "";
	String tableName = "";
	long id = 0;
	/**
	 * Compared with the row's second column to decide whether the cached image is still current.
	 * It is written into the size column when a new image is stored.
	 */
	String code = "";
	
	public IMGLoader(SQLiteDatabase db,ImageView iv,String path,String tableName,long id,String code){
		this.db = db;
		this.iv = iv;
		this.path = path;
		this.tableName = tableName;
		this.id = id;
		this.code = code;
	}
	
	public void loadImg(){
		// The handlers created here run on the calling thread's Looper, which must exist.
		Handler loadHandler = new LoadIMGHandler();
		Handler initHandler = new InitIMGHandler();
		// An empty table name selects the thread that never reads the database.
		if(tableName.isEmpty()){
			LoadNetIMGNoCacheThread imgThread = new LoadNetIMGNoCacheThread(path, loadHandler,initHandler);
			imgThread.start();
		}else{
			LoadNetIMGThread imgThread = new LoadNetIMGThread(path, loadHandler,initHandler);
			imgThread.start();
		}		
	}
	
	class LoadNetIMGNoCacheThread extends Thread{
		private String path;
		private Handler handler;
		private Handler initHandler;
		
		public LoadNetIMGNoCacheThread(String path, Handler handler, Handler initHandler) {
			this.path = path;
			this.handler = handler;
			this.initHandler = initHandler;
		}

		@Override
		public void run() {
			super.run();
			
			try {
				// The loading image is requested first, since this path always downloads.
				Message initMessage = initHandler.obtainMessage();
				initHandler.sendMessage(initMessage);
				
				URL url = new URL(path);
				URLConnection conn = url.openConnection();
				InputStream is = conn.getInputStream();
				HttpTool ht = new HttpTool();
				Bitmap bitmap;
				try { bitmap = ht.getSakBitMap(is); } finally { is.close(); }
				
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				bundle.putParcelable("bitmap", bitmap);
				Message message = handler.obtainMessage();
				message.setData(bundle);
				handler.sendMessage(message);				
			} catch (Exception e) {
				e.printStackTrace();
				
				Bundle bundle = new Bundle();
				bundle.putInt("type", 0);
				bundle.putParcelable("bitmap", null);
				Message message = handler.obtainMessage();
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}
	
	class LoadNetIMGThread extends Thread{
		private String path;
		private Handler handler;
		private Handler initHandler;
		
		public LoadNetIMGThread(String path, Handler handler, Handler initHandler) {
			this.path = path;
			this.handler = handler;
			this.initHandler = initHandler;
		}

		@Override
		public void run() {
			super.run();
			
			try {
				//判断本地缓存
				Cursor cursor = db.rawQuery("select * from " + tableName + " where uid = ?", new String[]{id+""});
				if(cursor != null && cursor.getCount()>0){
					cursor.moveToFirst();
					
					// E.g. a stored code "120" and a current code "240" differ, so the image is
					// downloaded again and the row replaced.
					if(cursor.getString(1).equals(code)){
						HttpTool ht = new HttpTool();
						// Column 1 of the select * result must hold the code and column 2 the
						// image bytes.
						Bitmap bitmap = ht.getBitmapFromByte(cursor.getBlob(2));
						cursor.close();
						
						// if exist local cache
						Bundle bundle = new Bundle();
						bundle.putInt("type", 0);
						bundle.putParcelable("bitmap", bitmap);
						Message message = handler.obtainMessage();
						message.setData(bundle);
						handler.sendMessage(message);
					}else{
						cursor.close();
						
						Message initMessage = initHandler.obtainMessage();
						initHandler.sendMessage(initMessage);
						
						URL url = new URL(path);
						URLConnection conn = url.openConnection();
						InputStream is = conn.getInputStream();
						HttpTool ht = new HttpTool();
						Bitmap bitmap;
						try { bitmap = ht.getSakBitMap(is); } finally { is.close(); }
						
						// init local cache
						Bundle bundle = new Bundle();
						bundle.putInt("type", 1);
						bundle.putParcelable("bitmap", bitmap);
						Message message = handler.obtainMessage();
						message.setData(bundle);
						handler.sendMessage(message);
					}	
				}else{
					// No row for this id, so this takes the same download path as a code mismatch.
					cursor.close();
					
					Message initMessage = initHandler.obtainMessage();
					initHandler.sendMessage(initMessage);
					
					URL url = new URL(path);
					URLConnection conn = url.openConnection();
					InputStream is = conn.getInputStream();
					HttpTool ht = new HttpTool();
					Bitmap bitmap;
					try { bitmap = ht.getSakBitMap(is); } finally { is.close(); }
					
					// init local cache
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putParcelable("bitmap", bitmap);
					Message message = handler.obtainMessage();
					message.setData(bundle);
					handler.sendMessage(message);
				}				
			} catch (Exception e) {
				e.printStackTrace();
				
				// A null bitmap makes the handler do nothing, leaving whatever the view already
				// shows.
				Bundle bundle = new Bundle();
				bundle.putInt("type", 0);
				bundle.putParcelable("bitmap", null);
				Message message = handler.obtainMessage();
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}

	class LoadIMGHandler extends Handler{
		public LoadIMGHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				Bundle bundle = msg.getData();
				int type = bundle.getInt("type");
				Bitmap bitmap = bundle.getParcelable("bitmap");
				// Type 0 bitmaps are only displayed. Type 1 bitmaps are displayed and, when a
				// database is set, also stored.
				if(bitmap != null && iv != null){
					if(type==0){
						iv.setImageBitmap(bitmap);
					}else if(db != null){
						// Removes any older row for this id so the insert leaves one row per id.
						db.execSQL("delete from " + tableName + " where uid = ?", new Object[]{id});
						
						iv.setImageBitmap(bitmap);
						HttpTool ht = new HttpTool();
						byte[] bpb = ht.getBitmapByte(bitmap);
						String sql = "insert into " + tableName + "(uid,size,img) values(?,?,?)";
						Object[] args = {id,code,bpb};
						db.execSQL(sql,args);
					}else{
						iv.setImageBitmap(bitmap);
					}				
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	class InitIMGHandler extends Handler{
		public InitIMGHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Unlike in IMGCacheLoader, the loading image here is fixed.
			iv.setImageResource(R.drawable.jiazai);
		}
	}
}
