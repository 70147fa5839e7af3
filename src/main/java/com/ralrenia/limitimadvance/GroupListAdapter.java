/*
 * Turns a list of ListBean entries into rows showing an avatar, name, time, a shortened sign and a
 * fixed status icon. The context must be a MainActivity, because rows cast it to reach its db for
 * IMGLoader, its lb login bean, and its exitGroup and delGroup methods. Tapping a row opens
 * ImActivity for that entry with request code 4000. A long press opens a dialog that calls
 * exitGroup or delGroup with the row's uid, or cancels.
 */
package com.ralrenia.limitimadvance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrenia.util.SakConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Held by reference, and getCount, getItem and getView all index it by position, so changes to
	 * the list appear after notifyDataSetChanged.
	 */
	private List<ListBean > userList = null;
	private LayoutInflater inflater = null;
	private DisplayImageOptions options=null;

    public GroupListAdapter(Context context,List<ListBean > userList,DisplayImageOptions options) {
		this.context = context;
		this.userList = userList;
		this.options=options;
		inflater = LayoutInflater.from(this.context);	
	}	 
	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when the list changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
    
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Each call inflates a new list_item row, and every view lookup below reads from that row.
		convertView = inflater.inflate(R.layout.list_item, null);
		LinearLayout ll1=(LinearLayout) convertView.findViewById(R.id.item_linear1);
		ImageView iv1=(ImageView) convertView.findViewById(R.id.item_img);
		ImageView iv2=(ImageView) convertView.findViewById(R.id.item_stateImg);
		TextView tv1=(TextView)convertView.findViewById(R.id.item_name);		
		TextView tv2=(TextView)convertView.findViewById(R.id.item_time);	
		TextView tv3=(TextView)convertView.findViewById(R.id.item_msg);		
		final ListBean listBean=userList.get(position);
		final long uid=listBean.getUid();
		final String userName=listBean.getUserName();
		String sign=listBean.getSign();
		String img=listBean.getImg();
		String time=listBean.getTime();
		String msg_show=sign;
		String temp=sign;
		// Signs longer than 15 characters are cut to the first 15 plus "...", so a 20-character
		// sign shows as 18 characters; shorter signs are shown whole. A null sign throws here.
		if(sign.length() > 15)
		temp = sign.subSequence(0, 15)+"...";
		msg_show=temp;
		
		//---------------------------
		String imgUrl="http://"+
                SakConfig.IMAGE_IP+":"+
                SakConfig.IMAGE_VIEW_PORT+
                "/faceDump/"+img;
		// The URL points to the faceDump path on SakConfig's image host. IMGLoader also receives
		// MainActivity's db, "face_img", the uid and the image name, and fills iv1.
		IMGLoader imgL=new IMGLoader(((MainActivity)context).db,iv1,
				imgUrl, "face_img", uid,img);
		imgL.loadImg();
		
		tv1.setText(userName);
		tv2.setText(time);
		tv3.setText(msg_show);
		iv2.setVisibility(View.VISIBLE);
		// Every row gets the same visible status image.
		iv2.setImageResource(R.drawable.s_g);
		
		
		ll1.setOnClickListener(new View.OnClickListener() {//响应userlist点击事件
			
			@Override
			public void onClick(View view) {//-----------------------------onClick
				Intent im=new Intent(context,ImActivity.class);								 
				 // Passes MainActivity's lb as "login" and this row's bean as "tar"; request code
				 // 4000 lets MainActivity tell this result apart in onActivityResult.
				 im.putExtra("login",((MainActivity)context).lb);
				 im.putExtra("tar",listBean);
				 ((MainActivity)context).startActivityForResult(im,4000);
			}//-----------------------------onClick
		});
		
		ll1.setOnLongClickListener(new View.OnLongClickListener() {//长按弹出群组操作
			
			@Override
			public boolean onLongClick(View arg0) {//---------------------------onLongClick
				AlertDialog adRef=new AlertDialog.Builder(context).create();
				adRef.setTitle("选择操作");

				// setButton, setButton3 and setButton2 fill the positive, neutral and negative
				// dialog buttons.
				adRef.setButton("退出群组", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						((MainActivity)context).exitGroup(uid+"");
						dialog.cancel();
					}
				});
				adRef.setButton3("解散群组", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						((MainActivity)context).delGroup(uid+"");
						dialog.cancel();
					}
				});
				adRef.setButton2("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				adRef.show();
					
								
				
				// Returning true consumes the long press, so the row's click listener does not
				// also fire.
				return true;
			}//----------------------------------------onLongClick
		});

		return convertView;
	}
   
}
