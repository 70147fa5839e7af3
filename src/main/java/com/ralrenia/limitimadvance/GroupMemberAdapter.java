/*
 * Shows the members of one group as rows with an avatar and a name, reading the group from the
 * hosting GroupActivity. The context must be a GroupActivity, or each row throws
 * ClassCastException. A long press opens a dialog whose delete choice calls GroupActivity.delUser
 * with the group id and the member uid, both as strings.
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

public class GroupMemberAdapter extends BaseAdapter {
	private Context context = null;
	private List<ListBean > userList = null;
	private LayoutInflater inflater = null;
	private DisplayImageOptions options=null;

    public GroupMemberAdapter(Context context,List<ListBean > userList,DisplayImageOptions options) {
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
		// The position is used as the row id.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
    
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Each call inflates a new list_group_item row. These rows have no tap handler, only a
		// long press.
		convertView = inflater.inflate(R.layout.list_group_item, null);
		LinearLayout ll1=(LinearLayout) convertView.findViewById(R.id.item_linear1);
		ImageView iv1=(ImageView) convertView.findViewById(R.id.item_img);
		TextView tv1=(TextView)convertView.findViewById(R.id.item_name);		
	
		final ListBean listBean=userList.get(position);
		final long uid=listBean.getUid();
		final String userName=listBean.getUserName();
		final String img=listBean.getImg();
        
		// Read per row from GroupActivity's tar bean at bind time; a tar uid of 7 and a member uid
		// of 12 lead to delUser("7","12").
		final long gid=((GroupActivity)context).tar.getUid();
		String imgUrl="http://"+
                SakConfig.IMAGE_IP+":"+
                SakConfig.IMAGE_VIEW_PORT+
                "/faceDump/"+img;
		// Uses the same faceDump image path as the group list, but with GroupActivity's db.
		IMGLoader imgL=new IMGLoader(((GroupActivity)context).db,iv1,
				imgUrl, "face_img", uid,img);
		imgL.loadImg();
		
		tv1.setText(userName);
		

		ll1.setOnLongClickListener(new View.OnLongClickListener() {//长按弹出成员操作
			
			@Override
			public boolean onLongClick(View arg0) {//---------------------------onLongClick
				AlertDialog adRef=new AlertDialog.Builder(context).create();
 
				adRef.setTitle("选择操作");

				adRef.setButton("删除成员", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						((GroupActivity)context).delUser(gid+"",uid+"");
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
					
								
				
				// Returning true consumes the long press so no click is also delivered.
				return true;
			}//----------------------------------------onLongClick
		});

		return convertView;
	}
   
}
