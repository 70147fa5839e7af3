/*
 * Receives UDP datagrams on the shared LimitIMRev socket in a loop on its own thread and checks
 * each one. Every accepted part is stored in udpMap under "index_p_index", and an acknowledgement
 * goes back through requestUdp. The loop stops when isRun is cleared or the socket field becomes
 * null. An exception that escapes the loop sets state 3.
 */
package com.ralrenia.sak.socket;

import com.ralrenia.sak.LimitIMRev;
import com.ralrenia.util.NumAByteArray;

import java.net.DatagramPacket;

public class SakIMRead implements Runnable {
	
	public LimitIMRev limitImRev;

	public Thread thread;

	public boolean isRun = false;

	public SakIMRead(LimitIMRev limitImRev) {
		this.limitImRev = limitImRev;

		try {
			isRun = true;
			thread = new Thread(this);
			thread.start();
			System.out.println(" ----- read thread init ok ----- ");
		} catch (Exception e) {
			System.out.println(" ----- read thread init error ----- ");
			e.printStackTrace();
			thread = null;
			isRun = false;
		}
	}

	@Override
	public void run() {
		// Holds the last accepted packet, and acknowledgements are built from it. A datagram that
		// is too short or lacks the leading marker, or a failed receive, is acknowledged with the
		// previous packet's option and index. The initial option 0 means nothing is acknowledged
		// before the first valid packet.
		SakIMUdpBean sub = new SakIMUdpBean((byte)0, 0, 0, 0, null);
		try {
			byte[] bufData = new byte[512];
			DatagramPacket packet = new DatagramPacket(bufData, bufData.length);
			while (isRun && limitImRev.theSocket != null) {
				byte[] resData = new byte[1 + 4];
				
				try {
					limitImRev.theSocket.receive(packet);
					// The header is 19 bytes: the marker at 0 to 1, the option at 2, the index at
					// 3 to 6, p_size at 7 to 10, p_index at 11 to 14 and the data length at 15 to
					// 18.
					byte[] udpData = packet.getData();

					// Packet: "$$", option, index, p_size, p_index, data length, data, xor checksum
					if (packet.getLength() >= 19
							&& udpData[0] == 36
							&& udpData[1] == 36) {
						byte[] tempArray = null;
						byte[] data;
						if (packet.getLength() > 19) {
							tempArray = new byte[4];
							System.arraycopy(udpData, 15, tempArray, 0, 4);
							int dataLen = NumAByteArray.byteToInt(tempArray);
							// A datagram with a payload must be exactly 19 header bytes, plus the
							// payload, plus 1 checksum byte, so a 10-byte payload needs length 30.
							// Datagrams that do not match are dropped without acknowledgement.
							if (dataLen <= 0 || packet.getLength() != dataLen + 19 + 1) {
								//数据长度有问题
								continue;
							}
							byte verify = udpData[packet.getLength() - 1];
							// The checksum starts from the option byte and XORs in each payload
							// byte, so option 10 with payload {3} expects 10^3 = 9 as the last
							// byte.
							byte verifyValue = udpData[2];
							data = new byte[dataLen];
							System.arraycopy(udpData, 19, data, 0, dataLen);
							for (byte vb : data) {
								verifyValue ^= vb;
							}
							if (verify != verifyValue) {
								//校验不通过
								continue;
							}
						} else {
							// A datagram of exactly 19 bytes carries no payload and no checksum
							// byte.
							data = new byte[0];
						}
						tempArray = new byte[4];
						System.arraycopy(udpData, 3, tempArray, 0, 4);
						int index = NumAByteArray.byteToInt(tempArray);

						System.arraycopy(udpData, 7, tempArray, 0, 4);
						int p_size = NumAByteArray.byteToInt(tempArray);

						System.arraycopy(udpData, 11, tempArray, 0, 4);
						int p_index = NumAByteArray.byteToInt(tempArray);

						byte option = udpData[2];
						sub = new SakIMUdpBean(option, index, p_size, p_index, data);
						// Index 5, part 2 gives the key "5_2". A repeated part replaces the
						// earlier one.
						limitImRev.udpMap.put(sub.getIndex() + "_" + sub.getP_index(), sub);
					}

					try {
						// A first byte of 0 marks success, 1 marks a failed receive, and bytes 1
						// to 4 echo the part index.
						resData[0] = 0;
						System.arraycopy(NumAByteArray.intToByte(sub.getP_index()), 0, resData, 1, 4);
					} catch (Exception e) {
						resData[0] = 1;
						System.arraycopy(NumAByteArray.intToByte(sub.getP_index()), 0, resData, 1, 4);
					}
				} catch (Exception e) {
					resData[0] = 1;
					System.arraycopy(NumAByteArray.intToByte(sub.getP_index()), 0, resData, 1, 4);
				}

				// Acknowledge the received part to the server
				if (sub.getOption() > 0) {
					SakIMUdpBean resSub = new SakIMUdpBean((byte) (sub.getOption() * -1), sub.getIndex(), 1, 1, resData);
					limitImRev.requestUdp(resSub, false);
				}
			}
			// Reached when isRun is cleared or the socket field becomes null; this path leaves the
			// state unchanged.
			isRun = false;
		} catch (Exception e) {
			e.printStackTrace();
			isRun = false;
			limitImRev.setState(3);
		}
	}
}
