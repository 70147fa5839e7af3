/*
 * Supplies the rows of the group list in AddGroupActivity from a list of ListBean. Each call to
 * getView inflates a new row, fills the name, time and a sign shortened to 15 characters, starts
 * an avatar load through IMGLoader using the activity's open database, and adds a long-press
 * dialog whose join choice calls back into AddGroupActivity.joinGroup2. Because of these casts the
 * context must be an AddGroupActivity.
 */
package com.ralrenia.limitimadvance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class AddGroupListAdapter extends BaseAdapter {

	private Context context = null;
	private List<ListBean> userList = null;  
	private LayoutInflater inflater = null;
	private DisplayImageOptions options = null;
	
	
	/**
	 * The context must be an AddGroupActivity, since getView casts it to reach the database and
	 * joinGroup2; the list is kept by reference, so later changes show only after
	 * notifyDataSetChanged.
	 */
	public AddGroupListAdapter(Context context, List<ListBean> userList,DisplayImageOptions options){
		
		super();
		this.context = context;
		this.userList = userList;
		this.options = options;
		this.inflater = LayoutInflater.from(this.context);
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
		// The position serves as the id, so ids are stable only while the list order is unchanged.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	} 
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {  

		View view;
		
		// A new row is inflated on every call and convertView is never reused; passing a null
		// parent means the root's layout parameters from the XML are not applied.
		view = inflater.inflate(R.layout.list_item, null);
         
		LinearLayout ll1 = (LinearLayout)view.findViewById(R.id.item_linear1);      
        ImageView iv1 = (ImageView)view.findViewById(R.id.item_img);
        ImageView iv2 = (ImageView)view.findViewById(R.id.item_stateImg);      
        TextView tv1 = (TextView)view.findViewById(R.id.item_name);
        TextView tv2 = (TextView)view.findViewById(R.id.item_time);
        TextView tv3 = (TextView)view.findViewById(R.id.item_msg);

		final ListBean listBean = userList.get(position);
		final long uid = listBean.getUid();
		final long guid = listBean.getGuid();
		final String userName = listBean.getUserName();
		final String sign = listBean.getSign();
		String img = listBean.getImg();
		String time = listBean.getTime();
		String msg_show;
		// Signs longer than 15 characters are cut to their first 15 plus "...", so a 20-character
		// sign shows as 18 characters; a null sign would throw here.
		if(sign.length()>15){
			msg_show = sign.subSequence(0, 15) + "...";
		} else {
			msg_show = sign;
		}
		
		// The avatar URL is the image server's /faceDump/ path followed by the avatar code.
		String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+
				"/faceDump/"+img;

		// Uses the activity's database, so rendering a row after that database is closed would
		// hand IMGLoader a closed handle.
		IMGLoader imgL = new IMGLoader(((AddGroupActivity)context).db,
				iv1,imgUrl,"face_img",uid,img);
		imgL.loadImg();
		
		tv1.setText(userName);
		tv2.setText(time);
		tv3.setText(msg_show);
		iv2.setVisibility(View.VISIBLE);
		iv2.setImageResource(R.drawable.s_g);
		
		ll1.setOnLongClickListener(
    			new android.view.View.OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        AlertDialog adRef = new AlertDialog.Builder(context).create();
                        adRef.setTitle("选择操作");
                        // The uid and guid are turned into decimal strings for joinGroup2, which
                        // finishes the activity with them as the result.
                        adRef.setButton("申请加入", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            	((AddGroupActivity)context).joinGroup2(uid+"",guid+"",userName);
                                dialog.cancel();
                            }
                        });

                        adRef.setButton2("取消",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                            }
                        });
                        adRef.show();
                        // Returning true consumes the long press so no ordinary click follows it.
                        return true;
                    }
                }
    	);

		return view;
	}
	
	
}
