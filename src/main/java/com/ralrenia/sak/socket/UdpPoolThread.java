/*
 * Background worker that moves incoming UDP fragments from limitImRev.udpMap into reassembly
 * buffers in udptMap, one buffer per message key. When a message is complete, it is published to
 * getMap or responseMap under its index. The constructor starts the thread itself. run calls pool
 * every 5 ms while isRun is true and the receiver's state stays above -2. Each pool call handles
 * at most one fragment, and removes it from udpMap before checking it.
 */
package com.ralrenia.sak.socket;

import com.ralrenia.sak.LimitIMRev;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UdpPoolThread implements Runnable{
	public Thread thread;
	public LimitIMRev limitImRev;
	/**
	 * Setting this to false ends the loop after the pass in progress.
	 */
	public boolean isRun = false;
	public UdpPoolThread(LimitIMRev _limitImRev){
		limitImRev = _limitImRev;
		isRun = true;
		thread = new Thread(this);
		thread.start();
		System.out.println(" ----- udpPool thread init ok ----- ");
	}
	@Override
	public void run() {
		// An exception from one pass is printed and the loop goes on, so a malformed fragment does
		// not stop the worker.
		while(limitImRev.getState() > -2 && isRun){
			try {
				Thread.sleep(5L);
				pool();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void pool() throws IOException{
		ConcurrentHashMap<String, SakIMUdpBean> umap = limitImRev.udpMap;
		ConcurrentHashMap<Integer, SakIMUdpTempBean> tmap = limitImRev.udptMap;
		SakIMUdpTempBean sutb;
		Iterator<Map.Entry<String, SakIMUdpBean>> uiter = umap.entrySet().iterator();
		if(uiter.hasNext()){
			Map.Entry<String, SakIMUdpBean> entry = uiter.next();
			String keyStr = entry.getKey();
			// The message key is the text before the underscore: "12_3" gives 12 and "12" gives
			// 12. "12_3_4" reaches parseInt unsplit and throws NumberFormatException, which run
			// catches.
			Integer key = keyStr.split("_").length == 2 ? Integer.parseInt(keyStr.split("_")[0]) : Integer.parseInt(keyStr);
			SakIMUdpBean val = entry.getValue();
			uiter.remove();
			umap.remove(keyStr);
			// A fragment whose position is outside 1..p_size is dropped, because it has already
			// been removed from udpMap.
			if(val.getP_size() <= 0 || val.getP_index() < 1 || val.getP_index() > val.getP_size())
				return;
			// The first fragment to arrive for a key creates the buffer, and its p_size sets the
			// slot count for all later fragments of that key.
			if(tmap.get(key) == null){
				sutb = new SakIMUdpTempBean(val.getId(), val.getOption(),val.getIndex(), val.getP_size());
				limitImRev.udptMap.put(key, sutb);
			}else{
				sutb = tmap.get(key);
			}
			if(val.getP_index() > sutb.getP_size() || val.getP_index() > sutb.getList().size())
				return;
			sutb.getList().set(val.getP_index() - 1, val);
			// Example: with p_size 3, fragments 2, 1 and 3 arrive; only after the third does
			// hasNull return false and the message get published.
			if(!sutb.hasNull()){
				tmap.remove(key);
				// A positive option routes the message to getMap, and zero or a negative option
				// routes it to responseMap.
				if(sutb.getOption() > 0)
					limitImRev.getMap.put(sutb.getIndex(), sutb.turnToSakIMBean());
				else
					limitImRev.responseMap.put(sutb.getIndex(), sutb.turnToSakIMBean());
			}
		}
	}
}
