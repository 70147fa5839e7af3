/*
 * Adapts rows of {title, icon resource id, number} to self_item views. A row click goes to
 * SelfActivity.self_ButtonClick by casting the adapter's Context, so the adapter works only when
 * created with that activity.
 */
package com.ralrenia.limitimadvance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 个人页功能列表: 每行 {标题, 图标资源id(十进制), 序号}，点击调用 SelfActivity.self_ButtonClick(序号)
 */
public class SelfListAdapter extends BaseAdapter {

	private Context context = null;
	private ArrayList<String[]> List = null;
	private LayoutInflater inflater = null;

	public SelfListAdapter(Context context, ArrayList<String[]> list) {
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
		View view = inflater.inflate(R.layout.self_item, null);
		final String[] ss = List.get(position);
		ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
		TextView tv = (TextView) view.findViewById(R.id.textView1);
		tv.setText(ss[0]);
		// The icon id arrives as a decimal string. If it does not parse, the stack trace is
		// printed and the row keeps the layout's default image, while the title still binds.
		try {
			iv.setImageResource(Integer.parseInt(ss[1]));
		} catch (Exception e) {
			e.printStackTrace();
		}
		view.findViewById(R.id.self_Item).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((SelfActivity) context).self_ButtonClick(Integer
								.parseInt(ss[2]));
					}
				});
		return view;
	}

}
