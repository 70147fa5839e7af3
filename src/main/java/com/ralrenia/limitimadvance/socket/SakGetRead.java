/*
 * Parses one reply frame per read() call from SakGet's socket into a SakGetBean. A step counter
 * waits for the bytes 0,1 and then takes the index, type and data length. Inside the data come a
 * result byte, a one-byte url length, the url, and the rest as the key, all decoded as UTF-8. The
 * loop runs only while SakGet's own state is 1, and a read error sets the manager to state 0
 * unless it is -1.
 */
package com.ralrenia.limitimadvance.socket;

import com.ralrenia.util.NumAByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SakGetRead {

	private SakManager sm;
	private SakGet sakGet;
	DataInputStream in;

	public SakGetRead(SakManager sm, SakGet sakGet) {
		this.sm = sm;
		this.sakGet = sakGet;
		try {
			in = new DataInputStream(this.sakGet.getSocket().getInputStream());
			System.out.println(" ----- read thread init ok ----- ");
		} catch (IOException e) {
			System.out.println(" ----- read thread init error ----- ");
			e.printStackTrace();
		}
	}

	public SakGetBean read() {
		SakGetBean sgb = new SakGetBean((byte) 1, 0, (byte) 0, "");
		int step = 0;
		byte[] indexb = null;
		int index = 0;
		byte typeb = 0;
		byte[] dataLengthb = null;
		int dataLength = 0;
		byte result = 1;
		byte[] urlb = new byte[0];
		int urlLength = 0;
		byte[] keyb = null;
		ByteArrayOutputStream keyBuffer = new ByteArrayOutputStream();
		try {
			while (sakGet.getState() == 1) {
				byte value = in.readByte();
				if (step == 0) {// 0
					if (value == 0) {
						step++;
					} else {
						step = 0;
					}
				} else if (step == 1) {// 1
					if (value == 1) {
						step++;
					} else {
						step = 0;
					}
				} else if (step >= 2 && step <= 5) {// 2-5 index
					if (step == 2) {
						indexb = new byte[4]; // 2
					}
					indexb[step - 2] = value; // 2-5
					if (step == 5) {
						index = NumAByteArray.byteToInt(indexb); // 5
					}
					step++;
				} else if (step == 6) {// 6 type
					typeb = value;
					step++;
				} else if (step >= 7 && step <= 10) { // 7-10 data length
					if (step == 7) {
						dataLengthb = new byte[4]; // 7
					}
					dataLengthb[step - 7] = value; // 7-10
					if (step == 10) {
						dataLength = NumAByteArray.byteToInt(dataLengthb); // 10
						// The data must hold at least the result and url-length bytes, and a bad
						// length restarts the search for the 0,1 start pair.
						if (dataLength < 2 || dataLength > Integer.MAX_VALUE - 11) {
							step = 0;
							continue;
						}
					}
					step++;
				} else if (step == 11) { // 11 result
					result = value;
					step++;
				} else if (step == 12) {// 12 url length
					urlLength = value;
					// The byte is signed, so url lengths above 127 read as negative and are
					// rejected, as are lengths that overrun the data.
					if (urlLength < 0 || urlLength > dataLength - 2) {
						step = 0;
						continue;
					}
					urlb = new byte[urlLength];
					step++;
				} else if (step >= 13 && step < 13 + urlLength) { // 13 to 13 + url length: url
					urlb[step - 13] = value;
					step++;
				} else if (step >= 13 + urlLength && step < 11 + dataLength) { // rest of data: key
					keyBuffer.write(value);
					step++;
				} else if (step == 11+dataLength) {
					// The byte after the data is consumed here whatever its value, and that ends
					// the frame.
					break;
				}
			}
			keyb = keyBuffer.toByteArray();
			sgb.setResult(result);
			sgb.setIndex(index);
			sgb.setType(typeb);
			sgb.setUrl(new String(urlb, "UTF-8"));
			sgb.setKey(new String(keyb, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			if (sm.getState() != -1) {
				sm.setState(0);
			}
		}
		return sgb;
	}

	public SakManager getSm() {
		return sm;
	}

	public void setSm(SakManager sm) {
		this.sm = sm;
	}

}
