/*
 * A mutable holder for a login reply: result, index, type and url come from the constructor, while
 * key starts null and changes only through setKey.
 */
package com.ralrenia.limitimadvance.socket;

/**
 * 分发服务器登录应答
 */
public class SakGetBean {
	private byte result;
	private int index;
	private byte type;
	private String url;
	/**
	 * Not a constructor argument; null until setKey.
	 */
	private String key;

	public SakGetBean(byte result, int index, byte type, String url) {
		this.result = result;
		this.index = index;
		this.type = type;
		this.url = url;
	}

	public byte getResult() {
		return result;
	}

	public void setResult(byte result) {
		this.result = result;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
