/*
 * Runs a background thread that reads IM frames from SakIM's socket and files them in the
 * manager's maps by index. Each frame is a 0 byte, the type, four index bytes, the option, four
 * length bytes, the data and a 127 terminator, parsed one byte at a time. Type 1 frames go to the
 * response map and all others go to the get map. The loop lasts while SakIM's state is 1, and it
 * ends on a read error or on an option-10 frame whose first data byte is non-zero.
 */
package com.ralrenia.limitimadvance.socket;

import com.ralrenia.util.NumAByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SakIMRead implements Runnable {

	private SakManager sm;
	private SakIM sakIm;
	private DataInputStream in;
	private Thread thread;

	public SakIMRead(SakManager sm, SakIM sakIm) {
		this.sm = sm;
		this.sakIm = sakIm;
		try {
			in = new DataInputStream(this.sakIm.getSocket().getInputStream());
			this.thread = new Thread(this);
			this.thread.start();
			System.out.println(" ----- read thread init ok ----- ");
		} catch (IOException e) {
			System.out.println(" ----- read thread init error ----- ");
			e.printStackTrace();
			this.thread = null;
		}
	}

	public void run() {
		SakIMBean sib = new SakIMBean((byte) 0, 0, (byte) 0, null);
		int step = 0;
		byte[] indexb = null;
		int index = 0;
		byte typeb = 1;
		byte optionb = 0;
		byte[] dataLengthb = null;
		int dataLength = 0;
		byte[] datab = null;
		ByteArrayOutputStream dataBuffer = null;
		try {
			while (sakIm.getState() == 1) {
				byte value = in.readByte();
				if (step == 0) {// 0
					if (value == 0) {
						step++;
					} else {
						step = 0;
					}
				} else if (step == 1) {// 1 type
					typeb = value;
					step++;
				} else if (step >= 2 && step <= 5) {// 2-5 index
					if (step == 2) {
						indexb = new byte[4]; // 2
					}
					indexb[step - 2] = value; // 2-5
					if (step == 5) {
						index = NumAByteArray.byteToInt(indexb); // 5
					}
					step++;
				} else if (step == 6) {// 6 option
					optionb = value;
					step++;
				} else if (step >= 7 && step <= 10) { // 7-10 data length
					if (step == 7) {
						dataLengthb = new byte[4]; // 7
					}
					dataLengthb[step - 7] = value; // 7-10
					if (step == 10) {
						dataLength = NumAByteArray.byteToInt(dataLengthb); // 10
						// A negative length resyncs on the next 0 byte, while zero is allowed and
						// yields an empty data array.
						if (dataLength < 0 || dataLength > Integer.MAX_VALUE - 11) {
							step = 0;
							dataLength = 0;
							continue;
						}
						dataBuffer = new ByteArrayOutputStream(); // 10
					}
					step++;
				} else if (step >= 11 && step < dataLength + 11) { // 11-
					dataBuffer.write(value); // 11-
					step++;
				} else if (step == dataLength + 11 && value == 127) { // 11+dataLength
					datab = dataBuffer.toByteArray();
					sib.setType(typeb);
					sib.setIndex(index);
					sib.setOption(optionb);
					sib.setData(datab);
					if (sib.getType() == 1) {
						sm.getResponseMap().put(sib.getIndex(), sib);
					} else {
						sm.getGetMap().put(sib.getIndex(), sib);
					}
					// The frame has already been stored by this point, and returning ends the
					// thread after setting the manager to state 0.
					if (sib.getOption() == 10 && sib.getData().length > 0
							&& sib.getData()[0] != 0) {
						sm.setState(0);
						return;
					}
					step = 0;
					indexb = null;
					index = 0;
					typeb = 1;
					optionb = 0;
					dataLengthb = null;
					dataLength = 0;
					datab = null;
					dataBuffer = null;
					// A fresh bean is needed because the one just stored in a map must not be
					// changed by the next frame.
					sib = new SakIMBean((byte) 0, 0, (byte) 0, null);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read error disconnects unless the manager is in state -1 or the socket was already
			// disconnected.
			if (sm.getState() != -1 && sakIm.getState() == 1) {
				sakIm.disconnect();
			}
		}
	}

	public SakIM getSakIm() {
		return sakIm;
	}

	public void setSakIm(SakIM sakIm) {
		this.sakIm = sakIm;
	}

	public DataInputStream getIn() {
		return in;
	}

	public void setIn(DataInputStream in) {
		this.in = in;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public SakManager getSm() {
		return sm;
	}

	public void setSm(SakManager sm) {
		this.sm = sm;
	}

}
