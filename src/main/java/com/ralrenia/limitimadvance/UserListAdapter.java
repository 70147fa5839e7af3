/*
 * Binds a list of ListBean contacts to list_item rows: each row shows the remark (or user name
 * when the remark is empty), the time, a sign cut to 15 characters and the avatar. Tapping a row
 * opens ImActivity for that contact; a long press offers deleting the friend through
 * MainActivity.delFriend. The context must be a MainActivity, since rows use its database, login
 * bean and methods.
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

public class UserListAdapter extends BaseAdapter {

	private Context context = null;
	private List<ListBean> userList = null;
	private LayoutInflater inflater = null;

	private DisplayImageOptions options = null;

	public UserListAdapter(Context context, List<ListBean> userList,
			DisplayImageOptions options) {
		this.context = context;
		this.userList = userList;
		this.options = options;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// The list is held by reference, so the caller's changes appear once the adapter is
		// notified.
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row; convertView is not reused.
		final View view = inflater.inflate(R.layout.list_item, null);
		final LinearLayout ll1 = (LinearLayout) view
				.findViewById(R.id.item_linear1);
		ImageView iv1 = (ImageView) view.findViewById(R.id.item_img);
		ImageView iv2 = (ImageView) view.findViewById(R.id.item_stateImg);
		TextView tv1 = (TextView) view.findViewById(R.id.item_name);
		TextView tv2 = (TextView) view.findViewById(R.id.item_time);
		TextView tv3 = (TextView) view.findViewById(R.id.item_msg);

		final ListBean listBean = userList.get(position);
		final long uid = listBean.getUid();
		// Prefers the remark alone, without the user name in parentheses that UserActivity adds.
		final String userName = listBean.getRemark().isEmpty() ? listBean
				.getUserName() : listBean.getRemark();
		final String sign = listBean.getSign();
		final String img = listBean.getImg();
		final String time = listBean.getTime();
		String temp = "";
		// A 20-character sign shows its first 15 characters plus "..."; a sign of 15 or fewer
		// shows whole.
		if (sign.length() > 15) {
			temp = sign.subSequence(0, 15) + "...";
		} else {
			temp = sign;
		}
		final String msg_show = temp;

		String imgUrl = "http://" + SakConfig.IMAGE_IP + ":"
				+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + img;
		// Casting context to MainActivity throws ClassCastException for any other context.
		IMGLoader imgL = new IMGLoader(((MainActivity) context).db, iv1, imgUrl,
				"face_img", uid, img);
		imgL.loadImg();

		tv1.setText(userName);
		tv2.setText(time);
		tv3.setText(msg_show);
		iv2.setVisibility(View.VISIBLE);
		iv2.setImageResource(R.drawable.s_u);

		ll1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Started through MainActivity with request code 2000, carrying its login bean and
				// this row's bean.
				Intent im = new Intent(context, ImActivity.class);
				im.putExtra("login", ((MainActivity) context).lb);
				im.putExtra("tar", listBean);

				((MainActivity) context).startActivityForResult(im, 2000);
			}
		});
		ll1.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// Returning true consumes the long press, so no click follows it.
				AlertDialog adRef = new AlertDialog.Builder(context).create();
				adRef.setTitle("选择操作");

				adRef.setButton("删除好友", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) context).delFriend(uid + "");
						dialog.cancel();
					}
				});
				adRef.setButton2("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				adRef.show();
				return true;
			}
		});

		return view;
	}
}
