/*
 * Binds job-list rows from string arrays. Each row's positional fields are read through field and
 * written into the row's text views. The same fields choose between a cached image and a
 * one-letter placeholder. The database and login object are injected after construction through
 * setDb and setLb. Without a database every row shows the placeholder, and without a login, clicks
 * do nothing. A click opens ShowWebActivity with a URL built from the row id.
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

/**
 * 职位列表的适配器，每行 {id, tit, com, img, oth, area, jtype, labels, defImg, mps, time}，
 * 点击一行打开职位页面
 */
public class QZListAdapter extends BaseAdapter {

	private Context context = null;
	private ArrayList<String[]> list = null;
	private LayoutInflater inflater = null;
	/**
	 * While null, no row loads an image.
	 */
	private SQLiteDatabase db = null;
	private LoginBean lb = null;

	public QZListAdapter(Context context, ArrayList<String[]> list) {
		super();
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 行里缺的字段当作空字符串
	private static String field(String[] row, int i) {
		// Short or null-filled rows read as empty strings, so a three-element row still binds
		// without an index error.
		return (i < row.length && row[i] != null) ? row[i] : "";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.qz_item, parent, false);
		final String[] row = list.get(position);
		// Final because the click listener below captures it.
		final String id = field(row, 0);
		String tit = field(row, 1);
		String com = field(row, 2);
		String img = field(row, 3);
		String oth = field(row, 4);
		String area = field(row, 5);
		String jtype = field(row, 6);
		String labels = field(row, 7);
		String defImg = field(row, 8);
		String mps = field(row, 9);
		String time = field(row, 10);

		((TextView) view.findViewById(R.id.textView22)).setText(tit);
		((TextView) view.findViewById(R.id.textViewCom)).setText(com);
		((TextView) view.findViewById(R.id.textViewMoney)).setText(oth);
		((TextView) view.findViewById(R.id.textViewType)).setText(jtype);
		((TextView) view.findViewById(R.id.textViewArea)).setText(area);
		((TextView) view.findViewById(R.id.textViewTime)).setText(time);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageViewFace);
		TextView tvimg = (TextView) view.findViewById(R.id.imageViewFaceText);
		// defImg must be exactly "true" to force the placeholder; the placeholder shows the first
		// character of com, or nothing when com is empty.
		if (defImg.equals("true") || img.isEmpty() || db == null) {
			// 没有图片时显示公司名的第一个字
			imageView.setVisibility(View.GONE);
			tvimg.setVisibility(View.VISIBLE);
			tvimg.setText(com.isEmpty() ? "" : com.substring(0, 1));
		} else {
			new IMGCacheLoader(db, imageView, img).loadImg();
		}

		// Labels are split on a backtick, and only the first five fill these slots; extras are
		// dropped. Example: "A`B" sets label 1 to A and label 2 to B, leaving the rest as laid
		// out.
		int[] labelIds = { R.id.textViewLabel1, R.id.textViewLabel2,
				R.id.textViewLabel3, R.id.textViewLabel4, R.id.textViewLabel5 };
		if (!labels.isEmpty()) {
			String[] labelTexts = labels.split("`");
			for (int i = 0; i < labelTexts.length && i < labelIds.length; i++) {
				TextView label = (TextView) view.findViewById(labelIds[i]);
				label.setText(labelTexts[i]);
				label.setVisibility(View.VISIBLE);
			}
		}

		MyTextView textmps = (MyTextView) view.findViewById(R.id.mps);
		// Only the exact string "true" shows the marker; any other value keeps the layout's
		// visibility.
		if (mps.equals("true"))
			textmps.setVisibility(View.VISIBLE);

		LinearLayout item = (LinearLayout) view.findViewById(R.id.qz_Item_top);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lb != null) {
					Intent intent = new Intent(context, ShowWebActivity.class);
					intent.putExtra("login", lb);
					// Example: id 42 gives QZ_URL followed by ?jid=42&isA=1.
					intent.putExtra("url", SakConfig.QZ_URL + "?jid=" + id + "&isA=1");
					intent.putExtra("uid", lb.getUid());
					intent.putExtra("username", lb.getLoginName());
					context.startActivity(intent);
				}
			}
		});

		return view;
	}

	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

	public void setLb(LoginBean lb) {
		this.lb = lb;
	}
}
