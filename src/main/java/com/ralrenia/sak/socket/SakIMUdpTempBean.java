/*
 * Collects the numbered UDP fragments of one message into a slot list of fixed size, then joins
 * them back into a single SakIMBean once every slot is filled. The constructor fills p_size null
 * slots so a caller can store fragment n at position n-1. hasNull reports whether any slot is
 * still empty, and turnToSakIMBean joins the fragments' data in slot order.
 */
package com.ralrenia.sak.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SakIMUdpTempBean {
	private long id;
	private byte option;
	private	int index;
	private int p_size;
	private ArrayList<SakIMUdpBean> list;
	public SakIMUdpTempBean(long _id,
			byte _option,
			int _index,
			int _p_size){
		id = _id;
		option = _option;
		index = _index;
		p_size = _p_size;
		list = new ArrayList<SakIMUdpBean>();
		// The null slots make list.size() equal p_size, so set(n - 1, ...) works for any n from 1
		// to p_size; a zero or negative p_size leaves the list empty.
		for(int i = 0; i < p_size; i ++)
			list.add(null);
	}
	
	public boolean hasNull(){
		boolean hasNull = false;
		// Checks only the first p_size slots, so p_size must not exceed the list size or get
		// throws IndexOutOfBoundsException.
		for(int i = 0; i < p_size; i ++){
			if(list.get(i) == null){
				hasNull = true;
				break;
			}
		}
		return hasNull;
	}
	
	public SakIMBean turnToSakIMBean(){
		// While a fragment is missing, the bean is returned as built here (id 0, option 0, null
		// data) rather than null.
		SakIMBean sib = new SakIMBean(0, (byte)0, null);
		if(!hasNull()) {
			sib.setId(id);
			sib.setIndex(index);
			sib.setOption(option);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			try {
				for(int i = 0; i < p_size; i ++){
					// Slot order fixes byte order: with three fragments of 4, 4 and 2 bytes, the
					// joined data is 10 bytes, starting with fragment 1.
					byteOut.write(list.get(i).getData());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			sib.setData(byteOut.toByteArray());
		}
		return sib;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public byte getOption() {
		return option;
	}

	public void setOption(byte option) {
		this.option = option;
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getP_size() {
		return p_size;
	}

	public void setP_size(int p_size) {
		this.p_size = p_size;
	}

	public ArrayList<SakIMUdpBean> getList() {
		return list;
	}

	public void setList(ArrayList<SakIMUdpBean> list) {
		this.list = list;
	}
}
