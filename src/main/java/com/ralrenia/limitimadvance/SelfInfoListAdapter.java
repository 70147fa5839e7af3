/*
 * Adapts rows of {name, value, number} to self_info_item views. A row click casts the adapter's
 * Context to SelfInfoActivity and passes it the parsed number and the value, so the adapter works
 * only when created with that activity.
 */
package com.ralrenia.limitimadvance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 简历资料列表: 每行 {名称, 值, 序号}，点击调用 SelfInfoActivity.ButtonClick(序号, 值)
 */
public class SelfInfoListAdapter extends BaseAdapter {

	private Context context = null;
	private ArrayList<String[]> List = null;
	private LayoutInflater inflater = null;

	public SelfInfoListAdapter(Context context, ArrayList<String[]> list) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.self_info_item, null);
		final String[] ss = List.get(position);
		TextView tv1 = (TextView) view.findViewById(R.id.textView1);
		TextView tv2 = (TextView) view.findViewById(R.id.textView2);
		// Each row needs at least three elements, and ss[2] must be a decimal integer, since it is
		// parsed only when the row is clicked.
		tv1.setText(ss[0]);
		tv2.setText(ss[1]);
		view.findViewById(R.id.self_info_item).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((SelfInfoActivity) context).ButtonClick(
								Integer.parseInt(ss[2]), ss[1]);
					}
				});
		return view;
	}

}
