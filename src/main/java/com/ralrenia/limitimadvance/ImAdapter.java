/*
 * Turns a list of chat message beans into Android list rows, picking a layout from each bean's
 * message type (1 text, 2 voice, 3 sticker, 4 picture, 5 location, 7 card) and its from type.
 * getView inflates each row anew. It fills in the avatar, name, time and delivery-state label, and
 * wires click handlers that start other activities or call back into the host. The constructor's
 * context is cast to ImActivity wherever a row is bound or tapped, so rows read that activity's
 * login bean lb, its db and its bt_user button. Several payloads are a quoted tag, a colon and a
 * JSON object, and getView strips the tag by a fixed character offset before parsing.
 */
package com.ralrenia.limitimadvance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImAdapter extends BaseAdapter{
	private Context context = null;
	/**
	 * The constructor stores the caller's list object itself, so rows follow whatever the caller
	 * puts in it; after changing it the caller must notify the adapter before the list redraws.
	 */
	private List<ImBean> imList = null;
	private LayoutInflater inflater = null;
	/**
	 * View-type ids must lie between 0 and getViewTypeCount() - 1, which is why they are 1 and 0
	 * and the count below is 2.
	 */
	private int COME_MSG = 1;
	private int TO_MSG = 0;
	
	/**
	 * Every bound or tapped row casts this context to ImActivity, so any other Context type fails
	 * with a ClassCastException as soon as such a row is built.
	 */
	public ImAdapter(Context context,List<ImBean> imList){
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
		// Ids are plain positions, so they change whenever items are inserted or removed ahead of
		// a row.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		ImBean imBean = imList.get(position);
		// Only message type 1 maps to COME_MSG; voice, picture, location and card rows all share
		// TO_MSG, and the from type plays no part in the view type.
		return imBean.getMsgType() == 1?COME_MSG:TO_MSG;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any branch that matches no layout returns an empty view, never a recycled row.
		View tempView = new View(context);
		// Text rows are split on colons to detect a quoted tag in front of a JSON payload.
		if(imList.get(position).getMsgType() == 1){//文字
			final String msg = imList.get(position).getMsg();
			String[] msgs = msg.split(":");
			// A text such as "gps:abc" (exactly two parts, first "gps"), or one starting with the
			// sakFF tag and holding at least two colons, gets no layout and stays the empty view.
			if((msgs.length == 2&&msgs[0].equals("gps"))||(msgs.length > 2&&msgs[0].equals("\"sakFF\""))){
				//未知
			}else{
				// A link text looks like "\"sakUrl\":{\"text\":\"Hi\",\"url\":\"x\"}"; the JSON's
				// own key colons push the split past two parts, which the length check needs.
				if(msgs.length > 2&&msgs[0].equals("\"sakUrl\"")){
					//链接
					tempView = this.inflater.inflate(R.layout.im_url_from_item, null);
					ImageView iv1 = (ImageView)tempView.findViewById(R.id.iv_user_image);
					TextView tv1 = (TextView)tempView.findViewById(R.id.textView1);
					TextView tv2 = (TextView)tempView.findViewById(R.id.tv_content);
					TextView tv3 = (TextView)tempView.findViewById(R.id.tv_time);
					TextView tv4 = (TextView)tempView.findViewById(R.id.textView2);
					Button bt1 = (Button)tempView.findViewById(R.id.button1);
					// From type 0 marks the signed-in user's own message: the name is set to the
					// fixed self label and the avatar URL is built from the login bean's avatar
					// code and loaded through IMGLoader with the activity's db. Any other from
					// type hands name and avatar to NameLoader with the sender's uid.
					if(imList.get(position).getFromType() == 0){
						tv1.setText("我");
						String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+((ImActivity)context).lb.getAvatarCode();
						IMGLoader imgL = new IMGLoader(((ImActivity)context).db,iv1,imgUrl,"face_img",((ImActivity)context).lb.getUid(),((ImActivity)context).lb.getAvatarCode());
						imgL.loadImg();
					}else{
						new NameLoader(tv1,iv1,imList.get(position).getUid(),(ImActivity)context).load();
					}
					tv3.setText(imList.get(position).getTime());
					// Copied into a final local so the listener below can still read it after
					// getView has returned.
					final int FromType = imList.get(position).getFromType();
					// Tapping the avatar on someone else's message presses the activity's bt_user
					// button; on one's own message the tap does nothing.
					iv1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							if(FromType != 0){
								((ImActivity)context).bt_user.performClick();
							}
						}
					});
					// Message states 0 to 4 each get their own fixed label; any other value leaves
					// the text the layout was inflated with.
					if(imList.get(position).getMsgState() == 0){
						tv4.setText("失败");
					}else if(imList.get(position).getMsgState() == 1){
						tv4.setText("离线");
					}else if(imList.get(position).getMsgState() == 2){
						tv4.setText("送达");
					}else if(imList.get(position).getMsgState() == 3){
						tv4.setText("已读");
					}else if(imList.get(position).getMsgState() == 4){
						tv4.setText("等待");
					}
					// Rows with from type 1 hide the state label completely; every other from type
					// keeps it visible.
					if(imList.get(position).getFromType() == 1){
						tv4.setVisibility(View.GONE);
					}
					try {
						// Offset 9 is the length of "\"sakUrl\":", so the rest is the JSON object.
						// If text or url is missing, a JSONException is thrown and caught below,
						// leaving the title as inflated and the button without a listener.
						JSONObject result= new JSONObject(msg.substring(9));
						String tit = result.getString("text");//标题
						final String url = result.getString("url");
						System.out.println("text:"+tit);
						System.out.println("url:"+url);
						tv2.setText(tit);
						// The link is fixed when the row is bound, while the login bean, uid and
						// login name are read from the activity only when the button is tapped.
						bt1.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Bundle bundle = new Bundle();
								bundle.putSerializable("login", ((ImActivity)context).lb);//登陆信息
								bundle.putString("url", url);
								bundle.putLong("uid", ((ImActivity)context).lb.getUid());
								bundle.putString("username", ((ImActivity)context).lb.getLoginName());
								Intent news = new Intent(context,ShowWebActivity.class);
								news.putExtras(bundle);
								((ImActivity)context).startActivity(news);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if((msgs.length > 2&&msgs[0].equals("\"sakExp\""))||(msgs.length > 2&&msgs[0].equals("\"sakUJG\""))){
				}else{
					//普通消息
					if(imList.get(position).getFromType() == 1){
						// Texts tagged sakExp or sakUJG were skipped above and stay empty.
						// Everything else is shown unchanged in the incoming layout for from type
						// 1 and the outgoing layout otherwise.
						tempView = this.inflater.inflate(R.layout.im_from_item, null);
					}else{
						tempView = this.inflater.inflate(R.layout.im_to_item, null);
					}
					ImageView iv1 = (ImageView)tempView.findViewById(R.id.iv_user_image);
					TextView tv1 = (TextView)tempView.findViewById(R.id.textView1);
					TextView tv2 = (TextView)tempView.findViewById(R.id.tv_content);
					TextView tv3 = (TextView)tempView.findViewById(R.id.tv_time);
					TextView tv4 = (TextView)tempView.findViewById(R.id.textView2);
					if(imList.get(position).getFromType() == 0){
						tv1.setText("我");
						String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+((ImActivity)context).lb.getAvatarCode();
						IMGLoader imgL = new IMGLoader(((ImActivity)context).db,iv1,imgUrl,"face_img",((ImActivity)context).lb.getUid(),((ImActivity)context).lb.getAvatarCode());
						imgL.loadImg();
					}else{
						new NameLoader(tv1,iv1,imList.get(position).getUid(),(ImActivity)context).load();
					}
					tv2.setText(imList.get(position).getMsg());
					tv3.setText(imList.get(position).getTime());
					final int FromType = imList.get(position).getFromType();
					iv1.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							if(FromType != 0){
								((ImActivity)context).bt_user.performClick();
							}
						}
					});
					// Captured once so the long-press dialog copies exactly the text bound to this
					// row.
					final String ms = imList.get(position).getMsg();
					// A long press opens a copy/cancel dialog; returning true marks the press as
					// handled, so it is not also treated as a normal click.
					tv2.setOnLongClickListener(new OnLongClickListener(){
						@Override
						public boolean onLongClick(View arg0) {
							AlertDialog adRef = new AlertDialog.Builder(context).create();
							adRef.setTitle("选择操作"); 
							adRef.setButton("复制", new DialogInterface.OnClickListener() {   
								@SuppressLint("NewApi")   
								public void onClick(DialogInterface dialog, int which) {   
									try{
										// Any exception while reaching the clipboard is caught and
										// reported through the activity's showMsg; the dialog is
										// cancelled in both cases.
										ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);  
										ClipData mClipData = ClipData.newPlainText("data", ms); 
										cm.setPrimaryClip(mClipData);   
									}catch(Exception e1){
										((ImActivity)context).showMsg("不支持剪贴板");
									}
									dialog.cancel();     
								}      
							}); 
							adRef.setButton2("取消", new DialogInterface.OnClickListener() {  
								public void onClick(DialogInterface dialog, int which) {        
									dialog.cancel();     
								}     
							});        
							adRef.show(); 
							return true;
						}
					});
					if(imList.get(position).getMsgState() == 0){
						tv4.setText("失败");
					}else if(imList.get(position).getMsgState() == 1){
						tv4.setText("离线");
					}else if(imList.get(position).getMsgState() == 2){
						tv4.setText("送达");
					}else if(imList.get(position).getMsgState() == 3){
						tv4.setText("已读");
					}else if(imList.get(position).getMsgState() == 4){
						tv4.setText("等待");
					}
					if(imList.get(position).getFromType() == 1){
						tv4.setVisibility(View.GONE);
					}
				}
			}
		}else if(imList.get(position).getMsgType() == 2){//语音
			// Voice rows keep their audio in the bean's byte field, the same field picture rows
			// use for local image bytes.
			if(imList.get(position).getFromType() == 1){
				tempView = this.inflater.inflate(R.layout.im_voice_from_item, null);
			}else{
				tempView = this.inflater.inflate(R.layout.im_vioce_to_item, null);
			}
			final byte[] voice = imList.get(position).getImg();
			ImageView iv1 = (ImageView)tempView.findViewById(R.id.iv_user_image);
			TextView tv1 = (TextView)tempView.findViewById(R.id.textView1);
			ImageView tv2 = (ImageView)tempView.findViewById(R.id.tv_content);
			TextView tv3 = (TextView)tempView.findViewById(R.id.tv_time);
			TextView tv4 = (TextView)tempView.findViewById(R.id.textView2);
			// Same own-versus-other rule for name and avatar as in text rows.
			if(imList.get(position).getFromType() == 0){
				tv1.setText("我");
				String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+((ImActivity)context).lb.getAvatarCode();
				IMGLoader imgL = new IMGLoader(((ImActivity)context).db,iv1,imgUrl,"face_img",((ImActivity)context).lb.getUid(),((ImActivity)context).lb.getAvatarCode());
				imgL.loadImg();
			}else{
				new NameLoader(tv1,iv1,imList.get(position).getUid(),(ImActivity)context).load();
			}
			// Tapping the content image passes the captured audio bytes to the activity's
			// startPlaying.
			tv2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ImActivity)context).startPlaying(voice);
				}
			});
			tv3.setText(imList.get(position).getTime());
			final int FromType = imList.get(position).getFromType();
			iv1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(FromType != 0){
						((ImActivity)context).bt_user.performClick();
					}
				}
			});
			if(imList.get(position).getMsgState() == 0){
				tv4.setText("失败");
			}else if(imList.get(position).getMsgState() == 1){
				tv4.setText("离线");
			}else if(imList.get(position).getMsgState() == 2){
				tv4.setText("送达");
			}else if(imList.get(position).getMsgState() == 3){
				tv4.setText("已读");
			}else if(imList.get(position).getMsgState() == 4){
				tv4.setText("等待");
			}
			if(imList.get(position).getFromType() == 1){
				tv4.setVisibility(View.GONE);
			}
		}else if(imList.get(position).getMsgType() == 3){//表情
			String msg = imList.get(position).getMsg();
			String[] msgs = msg.split(":");
			// Sticker rows need the sakExp tag and at least two colons, e.g.
			// "\"sakExp\":{\"expCode\":3}" splits into three parts. Otherwise the row stays the
			// empty view.
			if(msgs.length > 2&&msgs[0].equals("\"sakExp\"")){
				if(imList.get(position).getFromType() == 1){
					tempView = this.inflater.inflate(R.layout.im_img_from_item, null);
				}else{
					tempView = this.inflater.inflate(R.layout.im_img_to_item, null);
				}
				ImageView iv1 = (ImageView)tempView.findViewById(R.id.iv_user_image);
				TextView tv1 = (TextView)tempView.findViewById(R.id.textView1);
				ImageView tv2 = (ImageView)tempView.findViewById(R.id.tv_content);
				TextView tv3 = (TextView)tempView.findViewById(R.id.tv_time);
				TextView tv4 = (TextView)tempView.findViewById(R.id.textView2);
				if(imList.get(position).getFromType() == 0){
					tv1.setText("我");
					String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+((ImActivity)context).lb.getAvatarCode();
					IMGLoader imgL = new IMGLoader(((ImActivity)context).db,iv1,imgUrl,"face_img",((ImActivity)context).lb.getUid(),((ImActivity)context).lb.getAvatarCode());
					imgL.loadImg();
				}else{
					new NameLoader(tv1,iv1,imList.get(position).getUid(),(ImActivity)context).load();
				}
				tv3.setText(imList.get(position).getTime());
				final int FromType = imList.get(position).getFromType();
				iv1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(FromType != 0){
							((ImActivity)context).bt_user.performClick();
						}
					}
				});
				if(imList.get(position).getMsgState() == 0){
					tv4.setText("失败");
				}else if(imList.get(position).getMsgState() == 1){
					tv4.setText("离线");
				}else if(imList.get(position).getMsgState() == 2){
					tv4.setText("送达");
				}else if(imList.get(position).getMsgState() == 3){
					tv4.setText("已读");
				}else if(imList.get(position).getMsgState() == 4){
					tv4.setText("等待");
				}
				if(imList.get(position).getFromType() == 1){
					tv4.setVisibility(View.GONE);
				}
				
				try {
					// Offset 9 again skips "\"sakExp\":". expCode picks one of twelve bundled
					// drawables, so code 3 shows kx. A code outside 1 to 12, or a parse failure,
					// leaves the image as inflated.
					JSONObject result= new JSONObject(msg.substring(9));
					int imgNum = result.getInt("expCode");//表情代码
					switch(imgNum){
						case 1:tv2.setImageResource(R.drawable.dk);break;
						case 2:tv2.setImageResource(R.drawable.gz);break;
						case 3:tv2.setImageResource(R.drawable.kx);break;
						case 4:tv2.setImageResource(R.drawable.lh);break;
						case 5:tv2.setImageResource(R.drawable.mm);break;
						case 6:tv2.setImageResource(R.drawable.mwt);break;
						case 7:tv2.setImageResource(R.drawable.ng);break;
						case 8:tv2.setImageResource(R.drawable.tx);break;
						case 9:tv2.setImageResource(R.drawable.ty);break;
						case 10:tv2.setImageResource(R.drawable.wbk);break;
						case 11:tv2.setImageResource(R.drawable.wx);break;
						case 12:tv2.setImageResource(R.drawable.zk);break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(imList.get(position).getMsgType() == 4){//图片
			// Picture messages hold an image code before the first slash and an optional extra
			// part after it, so "ab12/cd34" gives code ab12 and extra cd34.
			if(imList.get(position).getFromType() == 1){
				tempView = this.inflater.inflate(R.layout.im_img_from_item, null);
			}else{
				tempView = this.inflater.inflate(R.layout.im_img_to_item, null);
			}
			ImageView iv1 = (ImageView)tempView.findViewById(R.id.iv_user_image);
			TextView tv1 = (TextView)tempView.findViewById(R.id.textView1);
			ImageView tv2 = (ImageView)tempView.findViewById(R.id.tv_content);
			TextView tv3 = (TextView)tempView.findViewById(R.id.tv_time);
			TextView tv4 = (TextView)tempView.findViewById(R.id.textView2);
			if(imList.get(position).getFromType() == 0){
				tv1.setText("我");
				String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+((ImActivity)context).lb.getAvatarCode();
				IMGLoader imgL = new IMGLoader(((ImActivity)context).db,iv1,imgUrl,"face_img",((ImActivity)context).lb.getUid(),((ImActivity)context).lb.getAvatarCode());
				imgL.loadImg();
			}else{
				new NameLoader(tv1,iv1,imList.get(position).getUid(),(ImActivity)context).load();
			}
			// The message id is captured here for the image viewer started on tap.
			final long mid = imList.get(position).getMid();
			final String msg = imList.get(position).getMsg();
			// The same code is both the last path segment under msgDump and the final argument to
			// IMGLoader.
			String mImgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/msgDump/"+msg.split("/")[0];
			IMGLoader mImgL = new IMGLoader(((ImActivity)context).db,tv2,mImgUrl,"news_img",((ImActivity)context).lb.getUid(),msg.split("/")[0]);
			// Bytes already on the bean are decoded through HttpTool and shown directly; only rows
			// without bytes call the loader.
			if(imList.get(position).getImg() != null){
				byte[] img = imList.get(position).getImg();
				HttpTool ht = new HttpTool();
				Bitmap imgb = ht.getBitmapFromByte(img);
				tv2.setImageBitmap(imgb);
			}else{
				mImgL.loadImg();
			}
			tv2.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					//查看
					String code = ((ImActivity)context).getCode();
					// Opening the viewer needs a non-empty code from the activity; with a null or
					// empty code the tap does nothing. Otherwise the viewer gets the user's uid,
					// the mid, the code and the extra part.
					if(code == null||code.isEmpty()){
						return;
					}
					Bundle bundle = new Bundle();
					bundle.putLong("uid", ((ImActivity)context).lb.getUid());
					bundle.putLong("mid", mid);
					bundle.putString("code", code);
					// The extra part is sent only when the message splits into exactly two pieces,
					// so both "ab12" and "a/b/c" send an empty string.
					bundle.putString("img", msg.split("/").length==2?msg.split("/")[1]:"");
					Intent img = new Intent(context,ShowImageActivity.class);
					img.putExtras(bundle);
					((ImActivity)context).startActivity(img);
				}
			});
			tv3.setText(imList.get(position).getTime());
			final int FromType = imList.get(position).getFromType();
			iv1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(FromType != 0){
						((ImActivity)context).bt_user.performClick();
					}
				}
			});
			if(imList.get(position).getMsgState() == 0){
				tv4.setText("失败");
			}else if(imList.get(position).getMsgState() == 1){
				tv4.setText("离线");
			}else if(imList.get(position).getMsgState() == 2){
				tv4.setText("送达");
			}else if(imList.get(position).getMsgState() == 3){
				tv4.setText("已读");
			}else if(imList.get(position).getMsgState() == 4){
				tv4.setText("等待");
			}
			if(imList.get(position).getFromType() == 1){
				tv4.setVisibility(View.GONE);
			}
		}else if(imList.get(position).getMsgType() == 5){//地图
			String msg = imList.get(position).getMsg();
			// Location messages are two comma-separated numbers; the first becomes lon and the
			// second lat, so "116.4,39.9" gives lon 116.4 and lat 39.9.
			String[] msgs = msg.split(",");
			if(imList.get(position).getFromType() == 1){
				tempView = this.inflater.inflate(R.layout.im_gps_from_item, null);
			}else{
				tempView = this.inflater.inflate(R.layout.im_gps_to_item, null);
			}
			// Fewer than two parts or a non-numeric part throws here, and nothing in getView
			// catches it.
			final double lat = Double.parseDouble(msgs[1]);
			final double lon = Double.parseDouble(msgs[0]);
			ImageView iv1 = (ImageView)tempView.findViewById(R.id.iv_user_image);
			TextView tv1 = (TextView)tempView.findViewById(R.id.textView1);
			ImageView tv2 = (ImageView)tempView.findViewById(R.id.tv_content);
			TextView tv3 = (TextView)tempView.findViewById(R.id.tv_time);
			TextView tv4 = (TextView)tempView.findViewById(R.id.textView2);
			if(imList.get(position).getFromType() == 0){
				tv1.setText("我");
				String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+((ImActivity)context).lb.getAvatarCode();
				IMGLoader imgL = new IMGLoader(((ImActivity)context).db,iv1,imgUrl,"face_img",((ImActivity)context).lb.getUid(),((ImActivity)context).lb.getAvatarCode());
				imgL.loadImg();
			}else{
				new NameLoader(tv1,iv1,imList.get(position).getUid(),(ImActivity)context).load();
			}
			tv3.setText(imList.get(position).getTime());
			// Tapping the map image opens ShowMapActivity with the two values under the keys lat
			// and lon.
			tv2.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					//地图
					Bundle bundle = new Bundle();
					bundle.putDouble("lat", lat);
					bundle.putDouble("lon", lon);
					Intent map = new Intent(context,ShowMapActivity.class);
					map.putExtras(bundle);
					((ImActivity)context).startActivity(map);
				}
			});
			final int FromType = imList.get(position).getFromType();
			iv1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(FromType != 0){
						((ImActivity)context).bt_user.performClick();
					}
				}
			});
			if(imList.get(position).getMsgState() == 0){
				tv4.setText("失败");
			}else if(imList.get(position).getMsgState() == 1){
				tv4.setText("离线");
			}else if(imList.get(position).getMsgState() == 2){
				tv4.setText("送达");
			}else if(imList.get(position).getMsgState() == 3){
				tv4.setText("已读");
			}else if(imList.get(position).getMsgState() == 4){
				tv4.setText("等待");
			}
			if(imList.get(position).getFromType() == 1){
				tv4.setVisibility(View.GONE);
			}
		}else if(imList.get(position).getMsgType() == 6){
		}else if(imList.get(position).getMsgType() == 7){//卡片
			// Type 6 rows, and type 7 rows without the sakFF tag, keep the empty view; only tagged
			// cards are built.
			String msg = imList.get(position).getMsg();
			String[] msgs = msg.split(":");
			if(msgs.length > 2&&msgs[0].equals("\"sakFF\"")){
				tempView = this.inflater.inflate(R.layout.im_ff_item, null);
				TextView tv3 = (TextView)tempView.findViewById(R.id.tv_time);//时间
				tv3.setText(imList.get(position).getTime());
				try {
					// Offset 8 is the length of "\"sakFF\":". All required keys are read before
					// any view but the time is filled, so a missing tit, img, text, url, size or
					// rows leaves only the time shown.
					JSONObject result = new JSONObject(msg.substring(8));
					final String tit = result.getString("tit");//标题
					final long img = result.getLong("img");//图片
					final String text = result.getString("text");//文本
					final String url = result.getString("url");//连接
					boolean get = true;
					// The optional get flag defaults to true; a missing key or a non-boolean value
					// is swallowed and keeps that default.
					try{get = result.getBoolean("get");}catch(Exception e){}
					final boolean isGet = get;
					int size = result.getInt("size");//数量
					JSONArray rows = result.getJSONArray("rows");//列表
					//头
					ImageView iv_tit = (ImageView)tempView.findViewById(R.id.image1);//头图
					TextView tv_tit = (TextView)tempView.findViewById(R.id.text1);//头文字
					tv_tit.setText(tit);
					String iv_tit_img = "http://"+SakConfig.FF_URL+img;//图片地址
					IMGLoader iv_tit_imgL = new IMGLoader(((ImActivity)context).db,iv_tit,iv_tit_img,"news_img",img,"");
					iv_tit_imgL.loadImg();
					// Tapping the header image opens ShowNewsActivity with the card's fields plus
					// the login bean, uid and login name.
					iv_tit.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putLong("img", img);
							bundle.putString("tit", tit);
							bundle.putString("text", text);
							bundle.putString("url", url);
							bundle.putBoolean("isGet", isGet);
							bundle.putSerializable("login", ((ImActivity)context).lb);//登陆信息
							bundle.putLong("uid", ((ImActivity)context).lb.getUid());
							bundle.putString("username", ((ImActivity)context).lb.getLoginName());
							Intent news = new Intent(context,ShowNewsActivity.class);
							news.putExtras(bundle);
							((ImActivity)context).startActivity(news);
						}
					});
					//列表
					if(size > 0){
						// size only gates the list; the count is bounded by rows.length() and 4.
						// With size 3 and six rows, four entries are still drawn, and with size 0
						// none are.
						for(int i=0;(i<rows.length())&&(i<4);i++){//最多加载4条,0开始
							JSONObject news = (JSONObject) rows.get(i);
							final String ntit = news.getString("tit");//标题
							final long nimg = news.getLong("img");//图片
							final String ntext = news.getString("text");//文本
							final String nurl = news.getString("url");//连接
							boolean nget = true;
							try{nget = news.getBoolean("get");}catch(Exception e){}
							final boolean nisGet = nget;
							// Entry i fills the fixed slot list(i+1), makes it visible, loads its
							// image and opens ShowNewsActivity with that entry's values when
							// tapped.
							if(i==0){
								LinearLayout ll_it1 = (LinearLayout)tempView.findViewById(R.id.list1);
								ll_it1.setVisibility(View.VISIBLE);
								ImageView iv_it1 = (ImageView)tempView.findViewById(R.id.list_image1);//头图
								TextView tv_it1 = (TextView)tempView.findViewById(R.id.list_text1);//头文字
								tv_it1.setText(ntit);
								String iv_it1_img = "http://"+SakConfig.FF_URL+nimg;//图片地址
								IMGLoader iv_it1_imgL = new IMGLoader(((ImActivity)context).db,iv_it1,iv_it1_img,"news_img",nimg,"");
								iv_it1_imgL.loadImg();
								ll_it1.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										Bundle bundle = new Bundle();
										bundle.putLong("img", nimg);
										bundle.putString("tit", ntit);
										bundle.putString("text", ntext);
										bundle.putString("url", nurl);
										bundle.putBoolean("isGet", nisGet);
										bundle.putSerializable("login", ((ImActivity)context).lb);//登陆信息
										bundle.putLong("uid", ((ImActivity)context).lb.getUid());
										bundle.putString("username", ((ImActivity)context).lb.getLoginName());
										Intent news = new Intent(context,ShowNewsActivity.class);
										news.putExtras(bundle);
										((ImActivity)context).startActivity(news);
									}
								});
							}else if(i==1){
								LinearLayout ll_it2 = (LinearLayout)tempView.findViewById(R.id.list2);
								ll_it2.setVisibility(View.VISIBLE);
								ImageView iv_it2 = (ImageView)tempView.findViewById(R.id.list_image2);//头图
								TextView tv_it2 = (TextView)tempView.findViewById(R.id.list_text2);//头文字
								tv_it2.setText(ntit);
								String iv_it2_img = "http://"+SakConfig.FF_URL+nimg;//图片地址
								IMGLoader iv_it2_imgL = new IMGLoader(((ImActivity)context).db,iv_it2,iv_it2_img,"news_img",nimg,"");
								iv_it2_imgL.loadImg();
								ll_it2.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										Bundle bundle = new Bundle();
										bundle.putLong("img", nimg);
										bundle.putString("tit", ntit);
										bundle.putString("text", ntext);
										bundle.putString("url", nurl);
										bundle.putBoolean("isGet", nisGet);
										bundle.putSerializable("login", ((ImActivity)context).lb);//登陆信息
										bundle.putLong("uid", ((ImActivity)context).lb.getUid());
										bundle.putString("username", ((ImActivity)context).lb.getLoginName());
										Intent news = new Intent(context,ShowNewsActivity.class);
										news.putExtras(bundle);
										((ImActivity)context).startActivity(news);
									}
								});
							}else if(i==2){
								LinearLayout ll_it3 = (LinearLayout)tempView.findViewById(R.id.list3);
								ll_it3.setVisibility(View.VISIBLE);
								ImageView iv_it3 = (ImageView)tempView.findViewById(R.id.list_image3);//头图
								TextView tv_it3 = (TextView)tempView.findViewById(R.id.list_text3);//头文字
								tv_it3.setText(ntit);
								String iv_it3_img = "http://"+SakConfig.FF_URL+nimg;//图片地址
								IMGLoader iv_it3_imgL = new IMGLoader(((ImActivity)context).db,iv_it3,iv_it3_img,"news_img",nimg,"");
								iv_it3_imgL.loadImg();
								ll_it3.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										Bundle bundle = new Bundle();
										bundle.putLong("img", nimg);
										bundle.putString("tit", ntit);
										bundle.putString("text", ntext);
										bundle.putString("url", nurl);
										bundle.putBoolean("isGet", nisGet);
										bundle.putSerializable("login", ((ImActivity)context).lb);//登陆信息
										bundle.putLong("uid", ((ImActivity)context).lb.getUid());
										bundle.putString("username", ((ImActivity)context).lb.getLoginName());
										Intent news = new Intent(context,ShowNewsActivity.class);
										news.putExtras(bundle);
										((ImActivity)context).startActivity(news);
									}
								});
							}else if(i==3){
								LinearLayout ll_it4 = (LinearLayout)tempView.findViewById(R.id.list4);
								ll_it4.setVisibility(View.VISIBLE);
								ImageView iv_it4 = (ImageView)tempView.findViewById(R.id.list_image4);//头图
								TextView tv_it4 = (TextView)tempView.findViewById(R.id.list_text4);//头文字
								tv_it4.setText(ntit);
								String iv_it4_img = "http://"+SakConfig.FF_URL+nimg;//图片地址
								IMGLoader iv_it4_imgL = new IMGLoader(((ImActivity)context).db,iv_it4,iv_it4_img,"news_img",nimg,"");
								iv_it4_imgL.loadImg();
								ll_it4.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										Bundle bundle = new Bundle();
										bundle.putLong("img", nimg);
										bundle.putString("tit", ntit);
										bundle.putString("text", ntext);
										bundle.putString("url", nurl);
										bundle.putBoolean("isGet", nisGet);
										bundle.putSerializable("login", ((ImActivity)context).lb);//登陆信息
										bundle.putLong("uid", ((ImActivity)context).lb.getUid());
										bundle.putString("username", ((ImActivity)context).lb.getLoginName());
										Intent news = new Intent(context,ShowNewsActivity.class);
										news.putExtras(bundle);
										((ImActivity)context).startActivity(news);
									}
								});
							}
						}
					}
				} catch (JSONException e) {
					// A JSONException inside the row loop stops it there; entries already drawn
					// keep their content and listeners.
					e.printStackTrace();
				}
			}
		}
		// A new view is returned on every call, so no row ever carries over listeners or loaders
		// from an earlier position.
		return tempView;
	}

}
