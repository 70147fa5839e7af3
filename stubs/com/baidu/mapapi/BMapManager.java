package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's engine manager (com.baidu.mapapi.BMapManager), which can't be
 * had. It only keeps its key and whether it is started; nothing talks to Baidu.
 */
public class BMapManager {
	private final Context context;
	private String key = null;
	private boolean started = false;

	public BMapManager(Context context) {
		this.context = context;
	}

	/** 保存 key；本地替身不联网校验，key 非空即成功 */
	public boolean init(String key, MKGeneralListener listener) {
		this.key = key;
		return key != null && context != null;
	}

	public boolean start() {
		started = key != null;
		return started;
	}

	public boolean stop() {
		started = false;
		return true;
	}

	public void destroy() {
		started = false;
		key = null;
	}
}
