/*
 * Plain holder for one message in the form that IMService's GetSakMsg and GetSakFF receive. The
 * service reads mid, uid, gid, msg, msgType, img and time from it. The fields follow the msg_list
 * columns, plus an off flag.
 */
package com.ralrenia.limitimadvance;

public class ImBean {
	private long id;
	/**
	 * Server message id. Receipt beans (types 70 and 71) use it to find the own row.
	 */
	private long mid;
	private long uid;
	private long gid;
	private String msg;
	private int fromType;
	/**
	 * Types 1, 2 and 3 carry a message, and 70 and 71 are receipts. Type 3 is stored locally as 4.
	 */
	private int msgType;
	private String time;
	private int msgState;
	/**
	 * When msg is "big", this holds the text of the image codes rather than image data.
	 */
	private byte[] img;
	private boolean off;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getMid() {
		return mid;
	}

	public void setMid(long mid) {
		this.mid = mid;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getGid() {
		return gid;
	}

	public void setGid(long gid) {
		this.gid = gid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getFromType() {
		return fromType;
	}

	public void setFromType(int fromType) {
		this.fromType = fromType;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	public byte[] getImg() {
		return img;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}

	public boolean isOff() {
		return off;
	}

	public void setOff(boolean off) {
		this.off = off;
	}
}
