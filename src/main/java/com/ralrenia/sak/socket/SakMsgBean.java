/*
 * Holds one chat message as plain fields with getters and setters: message, from and to numbers, a
 * type byte, a time string, an off flag, text and raw bytes. In the chat tests type 2 carries
 * recorded voice in img, while types 3, 4 and 5 carry their payload in text.
 */
package com.ralrenia.sak.socket;

public class SakMsgBean {
	private int index;
	private long mid;
	private long from;
	private long to;
	private byte type;
	private String time;
	private boolean off;
	private String text;
	private byte[] img;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getMid() {
		return mid;
	}

	public void setMid(long mid) {
		this.mid = mid;
	}

	public long getFrom() {
		return from;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public long getTo() {
		return to;
	}

	public void setTo(long to) {
		this.to = to;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isOff() {
		return off;
	}

	public void setOff(boolean off) {
		this.off = off;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public byte[] getImg() {
		return img;
	}

	public void setImg(byte[] img) {
		// The array is kept as passed, not copied, so later changes to it show through this bean.
		this.img = img;
	}
}
