/*
 * Fills a text view with a user's display name and loads their avatar. load starts a thread that
 * asks the ImActivity for the user's ListBean and sends the name and image code back in a message.
 * The handler, on the thread that called load, sets the text and starts an IMGLoader for the
 * avatar URL.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenia.util.SakConfig;

@SuppressLint("HandlerLeak")
public class NameLoader {
	TextView tv = null;
	ImageView iv = null;
	long uid = 0;
	ImActivity context = null;
	
	public NameLoader(TextView tv,ImageView iv,long uid,ImActivity context){
		this.tv = tv;
		this.iv = iv;
		this.uid = uid;
		this.context = context;
	}
	
	public void load(){
		// The handler binds to the calling thread's Looper, so load must be called from a thread
		// that has one; handleMessage then runs there and updates the views.
		Handler h = new LoadHandler();
		LoadNetThread netThread = new LoadNetThread(uid,h);
		netThread.start();
	}
	
	class LoadHandler extends Handler
    {
    	public LoadHandler() {
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		Bundle bundle = msg.getData();
    		String name = bundle.getString("name");
    		String img = bundle.getString("img");
    		// The error path sends a null name and an empty image code, and both are rejected
    		// here; a user with an empty image code also leaves the text unchanged.
    		if (name != null && !img.isEmpty()) {
				tv.setText(name);
				String imgUrl = "http://" + SakConfig.IMAGE_IP + ":"
						+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + img;
				IMGLoader imgL = new IMGLoader(context.db, iv, imgUrl, "face_img",uid,img);
				imgL.loadImg();
			}
    	}
    }
	
	class LoadNetThread extends Thread{  
	    private long uid;  
	    private Handler handler;  
	    public LoadNetThread(long uid,Handler handler){  
	        this.uid = uid;  
	        this.handler = handler;  
	    }  
	    @Override  
	    public void run() {  
	        super.run();
	        try {
				ListBean lb = context.getListBeanFromUid(this.uid);
            	Bundle bundle = new Bundle();  
            	// The remark is used when non-empty, otherwise the user name, the same rule
            	// MainNotifiActivity uses.
            	bundle.putString("name", lb.getRemark().isEmpty() ? lb.getUserName() : lb.getRemark());
            	bundle.putString("img", lb.getImg());
            	Message message = handler.obtainMessage();  
            	message.setData(bundle);  
            	handler.sendMessage(message); 
			} catch (Exception e) {
				e.printStackTrace();
				Bundle bundle = new Bundle();  
            	// A null name and an empty image code tell the handler to change nothing.
            	bundle.putString("name", null);
            	bundle.putString("img", "");
            	Message message = handler.obtainMessage();  
            	message.setData(bundle);  
            	handler.sendMessage(message); 
			}
	    }  
	}  
}
