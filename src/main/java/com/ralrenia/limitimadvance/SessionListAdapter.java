/*
 * Binds a list of ListBean session entries to list rows, building one row per position. Each row
 * shows a display name (the remark if it is non-empty, otherwise the user name), a time, a preview
 * text cut to 15 characters, an avatar loaded through IMGLoader from the image server, and a
 * status icon picked from the state value. The adapter relies on its Context being a MainActivity.
 * A tap opens ImActivity for that session. A long press offers deleting the session or adding the
 * contact as a friend, and both actions call back into that activity.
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

public class SessionListAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * Held by reference, not copied, so getCount, getItem and getView always read the caller's
	 * current list.
	 */
	private List<ListBean> userList = null;
	private LayoutInflater inflater = null;
	private DisplayImageOptions options = null;

	public SessionListAdapter(Context context, List<ListBean> userList,
			DisplayImageOptions options) {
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
		// The position doubles as the id, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row with no parent, so no earlier row's state carries over into
		// this one.
		final View view = inflater.inflate(R.layout.list_item, null);
		final LinearLayout ll1 = (LinearLayout) view
				.findViewById(R.id.item_linear1);
		final ImageView iv1 = (ImageView) view.findViewById(R.id.item_img);
		final ImageView iv2 = (ImageView) view.findViewById(R.id.item_stateImg);
		final TextView tv1 = (TextView) view.findViewById(R.id.item_name);
		final TextView tv2 = (TextView) view.findViewById(R.id.item_time);
		final TextView tv3 = (TextView) view.findViewById(R.id.item_msg);
		final ListBean listBean = userList.get(position);
		final long uid = listBean.getUid();
		String userName;
		if (listBean.getRemark().isEmpty()) {
			userName = listBean.getUserName();
		} else {
			userName = listBean.getRemark();
		}

		final String sign = listBean.getSign();
		final String img = listBean.getImg();
		String time = listBean.getTime();
		final int state = listBean.getState();
		final String msg = listBean.getMsg();
		String temp;
		// The signature is the fallback when there is no message, and text longer than 15
		// characters is cut to its first 15 plus "...". For example, a 20-character message shows
		// as 18 characters, while one of exactly 15 stays whole.
		if (msg.isEmpty()) {
			if (sign.length() > 15) {
				temp = sign.subSequence(0, 15) + "...";
			} else {
				temp = sign;
			}
		} else {
			if (msg.length() > 15) {
				temp = msg.subSequence(0, 15) + "...";
			} else {
				temp = msg;
			}
		}

		final String msg_show = temp;
		String imgUrl = "http://" + SakConfig.IMAGE_IP + ":"
				+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + img;
		System.out.println(imgUrl);
		// The cast requires context to be a MainActivity; its db is passed to IMGLoader together
		// with the uid and the image file name.
		IMGLoader imgL = new IMGLoader(((MainActivity) context).db, iv1,
				imgUrl, "face_img", uid, img);
		imgL.loadImg();
		tv1.setText(userName);
		tv2.setText(time);
		tv3.setText(msg_show);
		// -1 0 1 2 3 4 5
		if (state == -1) {
			iv2.setVisibility(View.GONE);
		} else if (state == 0) {
			iv2.setVisibility(View.VISIBLE);
			iv2.setImageResource(R.drawable.s_0);

		} else if (state == 1) {
			iv2.setVisibility(View.VISIBLE);
			iv2.setImageResource(R.drawable.s_1);

		} else if (state == 2) {
			iv2.setVisibility(View.VISIBLE);
			iv2.setImageResource(R.drawable.s_2);

		} else if (state == 3) {
			iv2.setVisibility(View.VISIBLE);
			iv2.setImageResource(R.drawable.s_3);

		} else if (state == 4) {
			iv2.setVisibility(View.VISIBLE);
			iv2.setImageResource(R.drawable.s_4);

		} else if (state == 5) {
			iv2.setVisibility(View.VISIBLE);
			iv2.setImageResource(R.drawable.s_n);
		} else {
			iv2.setVisibility(View.GONE);
		}

		// Copied into a final local so the long-press dialog can pass the name actually shown
		// (remark or user name) to addFriend.
		final String displayName = userName;
		ll1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends both the logged-in user's bean and this row's bean; request code 1000 is
				// what MainActivity receives back when ImActivity returns.
				Intent im = new Intent(context, ImActivity.class);
				im.putExtra("login",
						((MainActivity) context).lb);
				im.putExtra("tar", listBean);
				((MainActivity) context).startActivityForResult(im,
						1000);
			}
		});

		ll1.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AlertDialog adRef;
				// The positive button deletes the session by uid, the neutral button (setButton3)
				// adds the friend by display name, and the negative button only closes the dialog.
				adRef = new AlertDialog.Builder(context).create();
				adRef.setTitle("选择操作");
				adRef.setButton("删除会话",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								((MainActivity) context)
										.deleteSessionList(uid);
								dialog.cancel();
							}
						});
				adRef.setButton3("添加好友",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								((MainActivity) context).addFriend(displayName);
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
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});

		return view;
	}
}
