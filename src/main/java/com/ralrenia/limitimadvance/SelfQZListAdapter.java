/*
 * Renders each 13-field String[] row as a job card and opens a web page for that job when its top
 * area is tapped. The rows list is shared with the owning activity, which fills it and calls
 * notifyDataSetChanged, and getView reads the fields by fixed position. The database, login and
 * tag t are set through setters after construction. db is used for image caching, while lb and t
 * decide whether a tap opens the page and make up part of its URL.
 */
package com.ralrenia.limitimadvance;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrenia.limitimadvance.tools.textview.MyTextView;
import com.ralrenia.util.SakConfig;

import java.util.ArrayList;

public class SelfQZListAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * The list is held by reference, so rows the owner adds or clears appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<String[]> List = null;
	private LayoutInflater inflater = null;
	private SQLiteDatabase db = null;
	private LoginBean lb = null;
	/**
	 * Appended to the click URL as f<t>=1; while it is empty, taps do nothing.
	 */
	private String t = "";

	public SelfQZListAdapter(Context context, ArrayList<String[]> list) {
		super();
		this.context = context;
		List = list;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return List.size();
	}

	@Override
	public Object getItem(int position) {
		return List.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call, and convertView is not reused.
		View view = inflater.inflate(R.layout.qz_self_item, null);
		final String[] ss = List.get(position);
		final String id = ss[0];
		String tit = ss[1];
		String com = ss[2];
		String img = ss[3];
		String oth = ss[4];
		String area = ss[5];
		String jtype = ss[6];
		String labels = ss[7];
		String defImg = ss[8];
		String mps = ss[9];
		String time = ss[10];
		String state = ss[11];
		String remark = ss[12];

		TextView tv1 = (TextView) view.findViewById(R.id.textView1);
		TextView tv2 = (TextView) view.findViewById(R.id.textViewCom);
		TextView tv3 = (TextView) view.findViewById(R.id.textViewMoney);
		TextView tv4 = (TextView) view.findViewById(R.id.textViewType);
		TextView tv5 = (TextView) view.findViewById(R.id.textViewArea);
		TextView tv6 = (TextView) view.findViewById(R.id.textViewTime);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageViewFace);
		TextView tvimg = (TextView) view.findViewById(R.id.imageViewFaceText);
		tv1.setText(tit);
		tv2.setText(com);
		tv3.setText(oth);
		tv4.setText(jtype);
		tv5.setText(area);
		tv6.setText(time);

		// When defImg is "true", the image is replaced by the company name's first character; for
		// com "Acme", that is "A".
		if (defImg.equals("true")) {
			imageView.setVisibility(View.GONE);
			tvimg.setVisibility(View.VISIBLE);
			tvimg.setText(com.substring(0, 1));
		} else {
			// With no database set, the context must be a MainActivity, and its db serves the
			// image cache.
			if (db == null)
				new IMGCacheLoader(((MainActivity) this.context).db, imageView,
						img).loadImg();
			else
				new IMGCacheLoader(db, imageView, img).loadImg();
		}

		TextView label1 = (TextView) view.findViewById(R.id.textViewLabel1);
		TextView label2 = (TextView) view.findViewById(R.id.textViewLabel2);
		TextView label3 = (TextView) view.findViewById(R.id.textViewLabel3);
		TextView label4 = (TextView) view.findViewById(R.id.textViewLabel4);
		TextView label5 = (TextView) view.findViewById(R.id.textViewLabel5);
		// Labels are separated by backticks and at most five are shown. For example, "a`b" fills
		// label1 and label2, and a sixth item would be ignored.
		if (!labels.isEmpty()) {
			String[] sss = labels.split("`");
			for (int i = 0; i < sss.length; i++) {
				String s = sss[i];
				if (i == 0) {
					label1.setText(s);
					label1.setVisibility(View.VISIBLE);
				} else if (i == 1) {
					label2.setText(s);
					label2.setVisibility(View.VISIBLE);
				} else if (i == 2) {
					label3.setText(s);
					label3.setVisibility(View.VISIBLE);
				} else if (i == 3) {
					label4.setText(s);
					label4.setVisibility(View.VISIBLE);
				} else if (i == 4) {
					label5.setText(s);
					label5.setVisibility(View.VISIBLE);
				}
			}
		}

		MyTextView textmps = (MyTextView) view.findViewById(R.id.mps);
		if (mps.equals("true"))
			textmps.setVisibility(View.VISIBLE);

		TextView tvState = (TextView) view.findViewById(R.id.textViewState);
		TextView tvRemark = (TextView) view.findViewById(R.id.textViewRemark);
		// Each known state code maps to a fixed text and badge background, and "2" and "3" look
		// the same. Any other non-empty value is shown as it is, and an empty state keeps the
		// badge hidden.
		if (!state.isEmpty()) {
			String temp;
			if (state.equals("true")) {
				temp = "已读";
				tvState.setBackgroundResource(R.drawable.bd_state_success);
			} else if (state.equals("false")) {
				temp = "未读";
				tvState.setBackgroundResource(R.drawable.bd_state_danger);
			} else if (state.equals("-4")) {
				temp = "没去";
				tvState.setBackgroundResource(R.drawable.bd_state_danger);
			} else if (state.equals("-1")) {
				temp = "被拒";
				tvState.setBackgroundResource(R.drawable.bd_state_danger);
			} else if (state.equals("0")) {
				temp = "想去";
				tvState.setBackgroundResource(R.drawable.bd_state_info);
			} else if (state.equals("1")) {
				temp = "同意";
				tvState.setBackgroundResource(R.drawable.bd_state_warning);
			} else if (state.equals("2")) {
				temp = "完成";
				tvState.setBackgroundResource(R.drawable.bd_state_success);
			} else if (state.equals("3")) {
				temp = "完成";
				tvState.setBackgroundResource(R.drawable.bd_state_success);
			} else {
				temp = state;
			}
			tvState.setText(temp);
			tvState.setVisibility(View.VISIBLE);
		}
		if (!remark.isEmpty()) {
			tvRemark.setText(remark);
			tvRemark.setVisibility(View.VISIBLE);
		}

		LinearLayout item = (LinearLayout) view.findViewById(R.id.qz_Item_top);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing until setLb and setT have supplied a login and a non-empty tag.
				if (lb != null && !t.isEmpty()) {
					Intent intent = new Intent(context, ShowWebActivity.class);
					intent.putExtra("login", lb);
					// For id 5 and t "41", the appended query is ?jid=5&isA=1&f41=1.
					intent.putExtra("url", SakConfig.QZ_URL + "?jid=" + id + "&isA=1&f"
							+ t + "=1");
					intent.putExtra("uid", lb.getUid());
					intent.putExtra("username", lb.getLoginName());
					context.startActivity(intent);
				}
			}
		});

		return view;
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

	public LoginBean getLb() {
		return lb;
	}

	public void setLb(LoginBean lb) {
		this.lb = lb;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

}
