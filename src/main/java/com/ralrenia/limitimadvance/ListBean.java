/*
 * Serializable contact, group or session row. It is passed between screens in Intent extras, such
 * as the "tar" extra for pop-ups. Every String field starts as "", so a bean built without a
 * database row still gives non-null text unless a setter is given null.
 */
package com.ralrenia.limitimadvance;

import java.io.Serializable;

public class ListBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private long uid;
	/**
	 * Read from user_list column 8 by MainActivity.readBean.
	 */
	private long guid;
	private String userName = "";
	private String sign = "";
	private String menu = "";
	private String img = "";
	private String imgb = "";
	private String remark = "";
	/**
	 * Filled only for session rows: the time and preview text of the newest message.
	 */
	private String time = "";
	private String msg = "";
	/**
	 * 2 marks a group (its messages are found by gid). Otherwise the value is guessed as 1 for
	 * uids ending in 3 and 0 for the rest.
	 */
	private int type;
	/**
	 * For session rows, -1 means there is no message or the newest incoming message has been read.
	 * 5 means it is unread. Any other value is the msgState of the own newest message.
	 */
	private int state;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getGuid() {
		return guid;
	}

	public void setGuid(long guid) {
		this.guid = guid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getMenu() {
		return menu;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getImgb() {
		return imgb;
	}

	public void setImgb(String imgb) {
		this.imgb = imgb;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
