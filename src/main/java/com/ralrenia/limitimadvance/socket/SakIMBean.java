/*
 * Carries one IM frame's type, index, option and raw data bytes, plus an id that the four-argument
 * constructor sets to 0. SakIMRead fills these fields and SakIM.request(SakIMBean) sends them.
 * show and showb print the fields, and show also decodes the data as UTF-8 text.
 */
package com.ralrenia.limitimadvance.socket;

import java.io.UnsupportedEncodingException;

public class SakIMBean {

	private long id;
	private byte type;
	private int index;
	private byte option;
	private byte[] data;

	public SakIMBean(byte type, int index, byte option, byte[] data) {
		this.id = 0;
		this.type = type;
		this.index = index;
		this.option = option;
		this.data = data;
	}

	public SakIMBean(long id, byte type, int index, byte option, byte[] data) {
		this.id = id;
		this.type = type;
		this.index = index;
		this.option = option;
		this.data = data;
	}

	public void show() throws UnsupportedEncodingException {
		System.out.println("type: " + type);
		System.out.println("index: " + index);
		System.out.println("option: " + option);
		System.out.println("datab: " + showBytes(data));
		// show expects data to be set; beans built by SakIMRead get an empty array rather than
		// null for frames with no data.
		System.out.println("datas: " + new String(data, "UTF-8"));
	}

	public void showb() throws UnsupportedEncodingException {
		System.out.println("type: " + type);
		System.out.println("index: " + index);
		System.out.println("option: " + option);
		System.out.println("datab: " + showBytes(data));
	}

	/**
	 * Builds a signed decimal list, so bytes 0x01 and 0xFF become "[1,-1]" and an empty array
	 * gives "[]".
	 */
	private String showBytes(byte[] b) {
		String res = "[";
		for (int i = 0; i < b.length; i++) {
			if (i != 0)
				res += ",";
			res += b[i];
		}
		return res + "]";
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public byte getOption() {
		return option;
	}

	public void setOption(byte option) {
		this.option = option;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
