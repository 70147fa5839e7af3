/*
 * Feeds a ListView with saved chat history, turning each ImBean into one of two freshly inflated
 * layouts. getView splits the message text on colons; when the first part is the quoted tag
 * "sakFF", it parses the rest as JSON and builds a news card with a headline image and title plus
 * up to four sub-items, each opening ShowNewsActivity on click. Any other message gets a plain
 * bubble with the raw text and time. The Context must be a ShowHistoryActivity, because image
 * loading and every click handler read its db and lb fields.
 */
package com.ralrenia.limitimadvance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrenia.util.SakConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {
	
	private Context context = null;
	/**
	 * Holds the caller's list itself, so getCount and getView see later changes, but only after
	 * the caller calls notifyDataSetChanged.
	 */
	private List<ImBean> imList = null;
	private LayoutInflater inflater = null;

	public HistoryAdapter(Context context, List<ImBean> imList) {
		this.context = context;
        this.imList = imList;
        this.inflater = LayoutInflater.from(this.context);
	}
	
	@Override
	public int getCount() {
		return imList.size();
	}

	@Override
	public Object getItem(int position) {
		return imList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so an id follows the slot rather than the message if
		// the list changes.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 加载布局为一个视图
		String msg = imList.get(position).getMsg();
		// Only the number of parts and the first part are checked here; the JSON is later parsed
		// from the full string, so colons inside it do no harm.
		String[] msgs = msg.split(":");
		View view = null;
		ImageView iv1;
		TextView tv1;
		TextView tv2;
		TextView tv3;
		TextView tv4;
		
		// Needs at least three parts, which means two or more colons, and a first part that is
		// exactly "sakFF" with its quotes. For example, "sakFF":{"tit":"a"} splits into "sakFF",
		// {"tit" and "a"}, which is three parts. A tagged message with only one colon falls to the
		// plain branch.
		if(msgs.length>2 && msgs[0].equals("\"sakFF\"")){
			//FF特殊消息
			view = inflater.inflate(R.layout.im_ff_item, null);
			tv3 = (TextView) view.findViewById(R.id.tv_time);
			tv3.setText(imList.get(position).getTime());
			
			try{
				// Offset 8 skips the prefix: the quoted tag "sakFF" is 7 characters and the colon
				// after it is the 8th, so the JSON object begins at index 8.
				JSONObject result = new JSONObject(msg.substring(8));
				final String tit = result.getString("tit");
				final long img = result.getLong("img");
				final String text = result.getString("text");
				final String url = result.getString("url");
				// The get field is optional; if it is absent or unreadable as a boolean, the
				// exception is swallowed and true is kept.
				boolean get = true;
				try{
					get = result.getBoolean("get");
				}catch(Exception e){
				}
				// Copied into a final local so the anonymous click listener can capture it.
				final boolean isGet = get;
		    	// The rows array must be present even when size is 0, or getJSONArray throws and
		    	// the card is left only partly filled.
		    	int size = result.getInt("size");
		    	JSONArray rows = result.getJSONArray("rows");
		    	
		    	ImageView iv_tit = (ImageView) view.findViewById(R.id.image1);
				TextView tv_tit = (TextView) view.findViewById(R.id.text1);
				tv_tit.setText(tit);
				String iv_tit_img = "http://"+SakConfig.FF_URL + img;
				// This cast ties the adapter to ShowHistoryActivity; any other host context throws
				// a ClassCastException here.
				new IMGLoader(((ShowHistoryActivity)context).db, iv_tit, iv_tit_img, "news_img", img, "").loadImg();
				iv_tit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putLong("img", img);
						bundle.putString("tit", tit);
						bundle.putString("text", text);
						bundle.putString("url", url);
						bundle.putBoolean("isGet", isGet);
						// The login bean is passed both whole and split into uid and username, so
						// ShowNewsActivity gets all three.
						bundle.putSerializable("login", ((ShowHistoryActivity)context).lb);
						bundle.putLong("uid", ((ShowHistoryActivity)context).lb.getUid());
						bundle.putString("username", ((ShowHistoryActivity)context).lb.getLoginName());
						Intent news = new Intent(context, ShowNewsActivity.class);
						news.putExtras(bundle);
						((ShowHistoryActivity)context).startActivity(news);
					}});
				
				// Sub-items are bounded by size > 0, by the rows length and by a hard cap of 4.
				// For example, size 6 with 6 rows fills list1 to list4 only, while size 3 with 2
				// rows fills two slots.
				if(size>0){
					for(int i=0; i<rows.length() && i<4; i++){
						JSONObject news = (JSONObject) rows.get(i);
						final String ntit = news.getString("tit");
						final long nimg = news.getLong("img");
						final String ntext = news.getString("text");
						final String nurl = news.getString("url");
						boolean nget = true;
						try{
							nget = news.getBoolean("get");
						}catch(Exception e){
						}
						final boolean nisGet = nget;
						// Each index maps to a fixed slot (list1 to list4 with matching image and
						// text ids), and only slots that receive a row are made visible here. The
						// four branches differ only in those ids.
						if(i==0){
							LinearLayout ll_it1 = (LinearLayout) view.findViewById(R.id.list1);
							ll_it1.setVisibility(View.VISIBLE);
							ImageView iv_it1 = (ImageView) view.findViewById(R.id.list_image1);
							TextView tv_it1 = (TextView) view.findViewById(R.id.list_text1);
							tv_it1.setText(ntit);
							String iv_it1_img = "http://"+SakConfig.FF_URL + nimg;
							new IMGLoader(((ShowHistoryActivity)context).db, iv_it1, iv_it1_img, "news_img", nimg, "").loadImg();
							// The whole sub-item row takes the click, not just its image, and it
							// opens that row's own news data.
							ll_it1.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putLong("img", nimg);
									bundle.putString("tit", ntit);
									bundle.putString("text", ntext);
									bundle.putString("url", nurl);
									bundle.putBoolean("isGet", nisGet);
									bundle.putSerializable("login", ((ShowHistoryActivity)context).lb);
									bundle.putLong("uid", ((ShowHistoryActivity)context).lb.getUid());
									bundle.putString("username", ((ShowHistoryActivity)context).lb.getLoginName());
									Intent news = new Intent(context, ShowNewsActivity.class);
									news.putExtras(bundle);
									((ShowHistoryActivity)context).startActivity(news);
								}});
						}else if(i==1){
							LinearLayout ll_it2 = (LinearLayout) view.findViewById(R.id.list2);
							ll_it2.setVisibility(View.VISIBLE);
							ImageView iv_it2 = (ImageView) view.findViewById(R.id.list_image2);
							TextView tv_it2 = (TextView) view.findViewById(R.id.list_text2);
							tv_it2.setText(ntit);
							String iv_it2_img = "http://"+SakConfig.FF_URL + nimg;
							new IMGLoader(((ShowHistoryActivity)context).db, iv_it2, iv_it2_img, "news_img", nimg, "").loadImg();
							ll_it2.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putLong("img", nimg);
									bundle.putString("tit", ntit);
									bundle.putString("text", ntext);
									bundle.putString("url", nurl);
									bundle.putBoolean("isGet", nisGet);
									bundle.putSerializable("login", ((ShowHistoryActivity)context).lb);
									bundle.putLong("uid", ((ShowHistoryActivity)context).lb.getUid());
									bundle.putString("username", ((ShowHistoryActivity)context).lb.getLoginName());
									Intent news = new Intent(context, ShowNewsActivity.class);
									news.putExtras(bundle);
									((ShowHistoryActivity)context).startActivity(news);
								}});
						}else if(i==2){
							LinearLayout ll_it3 = (LinearLayout) view.findViewById(R.id.list3);
							ll_it3.setVisibility(View.VISIBLE);
							ImageView iv_it3 = (ImageView) view.findViewById(R.id.list_image3);
							TextView tv_it3 = (TextView) view.findViewById(R.id.list_text3);
							tv_it3.setText(ntit);
							String iv_it3_img = "http://"+SakConfig.FF_URL + nimg;
							new IMGLoader(((ShowHistoryActivity)context).db, iv_it3, iv_it3_img, "news_img", nimg, "").loadImg();
							ll_it3.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putLong("img", nimg);
									bundle.putString("tit", ntit);
									bundle.putString("text", ntext);
									bundle.putString("url", nurl);
									bundle.putBoolean("isGet", nisGet);
									bundle.putSerializable("login", ((ShowHistoryActivity)context).lb);
									bundle.putLong("uid", ((ShowHistoryActivity)context).lb.getUid());
									bundle.putString("username", ((ShowHistoryActivity)context).lb.getLoginName());
									Intent news = new Intent(context, ShowNewsActivity.class);
									news.putExtras(bundle);
									((ShowHistoryActivity)context).startActivity(news);
								}});
						}else if(i==3){
							LinearLayout ll_it4 = (LinearLayout) view.findViewById(R.id.list4);
							ll_it4.setVisibility(View.VISIBLE);
							ImageView iv_it4 = (ImageView) view.findViewById(R.id.list_image4);
							TextView tv_it4 = (TextView) view.findViewById(R.id.list_text4);
							tv_it4.setText(ntit);
							String iv_it4_img = "http://"+SakConfig.FF_URL + nimg;
							new IMGLoader(((ShowHistoryActivity)context).db, iv_it4, iv_it4_img, "news_img", nimg, "").loadImg();
							ll_it4.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putLong("img", nimg);
									bundle.putString("tit", ntit);
									bundle.putString("text", ntext);
									bundle.putString("url", nurl);
									bundle.putBoolean("isGet", nisGet);
									bundle.putSerializable("login", ((ShowHistoryActivity)context).lb);
									bundle.putLong("uid", ((ShowHistoryActivity)context).lb.getUid());
									bundle.putString("username", ((ShowHistoryActivity)context).lb.getLoginName());
									Intent news = new Intent(context, ShowNewsActivity.class);
									news.putExtras(bundle);
									((ShowHistoryActivity)context).startActivity(news);
								}});
						}
					}
				}
			}catch(JSONException e){
				// After a parse failure, whatever was already set (at least the time) stays on the
				// card, and the view is still returned.
				e.printStackTrace();
			}
			
		}else{
			//普通消息
			view = inflater.inflate(R.layout.im_from_item, null);
			// Plain messages reuse the incoming-message layout with the avatar, name label and
			// second label hidden, leaving only the content and time.
			iv1 = (ImageView) view.findViewById(R.id.iv_user_image);
			tv1 = (TextView) view.findViewById(R.id.textView1);
			tv2 = (TextView) view.findViewById(R.id.tv_content);//信息
			tv3 = (TextView) view.findViewById(R.id.tv_time);
			tv4 = (TextView) view.findViewById(R.id.textView2);
			iv1.setVisibility(View.GONE);
			tv1.setVisibility(View.GONE);
			// Shows the whole raw message, including any tag or colons, because this branch does
			// no parsing.
			tv2.setText(imList.get(position).getMsg());
			tv3.setText(imList.get(position).getTime());
			tv4.setVisibility(View.GONE);
		}
		
		return view;
	}
	
}
