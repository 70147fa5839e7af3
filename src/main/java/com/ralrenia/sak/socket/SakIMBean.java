/*
 * Holds one decoded frame: an index, an option byte, a payload, and an id that stays 0 when the
 * three-argument constructor is used. The request methods fill index, option and data from a
 * parsed reply, and PoolThread dispatches on the option.
 */
package com.ralrenia.sak.socket;

import java.io.UnsupportedEncodingException;

public class SakIMBean {
	
	private long id = 0;
	private int index;
	private byte option;
	private byte[] data;
	
	public SakIMBean(int index, byte option, byte[] data){
		super();
		this.index = index;
		this.option = option;
		this.data = data;
	}
	
	public SakIMBean(long id, int index, byte option, byte[] data){
		super();
		this.id = id;
		this.index = index;
		this.option = option;
		this.data = data;
	}
	
	/**
	 * Decodes the payload as UTF-8 for printing. Like showb, it throws NullPointerException when
	 * data is null.
	 */
	public void show() throws UnsupportedEncodingException{
		System.out.println("index: "+index);
		System.out.println("option: "+option);
		System.out.println("datab: "+showBytes(data));
		System.out.println("datas: "+(new String(data, "UTF-8")));
	}
	
	public void showb() throws UnsupportedEncodingException{
		System.out.println("index: "+index);
		System.out.println("option: "+option);
		System.out.println("datab: "+showBytes(data));
	}
	
	/**
	 * Writes bytes as signed decimals joined by commas, so {1,-2} becomes "[1,-2]".
	 */
	private String showBytes(byte[] b){
		String res = "[";
		for(int i=0; i<b.length; i++){
			if(i != 0){
				res += ",";
			}
			res += b[i];
		}
		res += "]";
		return res;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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
