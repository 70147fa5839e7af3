/*
 * Owns the IM connection. It connects on construction, writes framed requests, and on disconnect
 * closes the socket and flips the shared SakManager's state. SakIMRead reads from the same socket
 * and stops once this object's state leaves 1, and SakAliveThread sends its empty frames through
 * request. The object's own state is 1 after a successful connect and 0 after a failed connect or
 * any disconnect.
 */
package com.ralrenia.limitimadvance.socket;

import com.ralrenia.util.NumAByteArray;
import com.ralrenia.util.SakConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SakIM {

	private String hostIp;// 连接服务器IP
	private int hostListenningPort;// 连接服务器端口
	private Socket socket;
	private int state = 0;
	private SakManager sm;

	public SakIM(SakManager sm, String HostIp, int HostListenningPort)
			throws IOException {
		this.sm = sm;
		this.hostIp = HostIp;
		this.hostListenningPort = HostListenningPort;
		initialize();
	}

	public boolean connect() {
		boolean connected = true;
		try {
			if (socket == null) {
				socket = new Socket();
			}
			// With a non-zero timeout, a silent socket makes SakIMRead's blocking read throw,
			// which sends it to its disconnect path.
			socket.setSoTimeout(SakConfig.SOCKET_READTIMEOUT);
			socket.connect(new InetSocketAddress(hostIp, hostListenningPort),
					SakConfig.CONNECT_TIMEOUT);
			System.out.println(" ----- connect " + hostIp + ":"
					+ hostListenningPort + " ok ----- ");
			setState(1);
		} catch (Exception e) {
			e.printStackTrace();
			socket = null;
			System.out.println(" ----- connect " + hostIp + ":"
					+ hostListenningPort + " error ----- ");
			setState(0);
			connected = false;
		}
		return connected;
	}

	public boolean disconnect() {
		// Clearing the state before closing means SakIMRead sees state 0 when its blocked read
		// fails, so it does not call disconnect a second time.
		setState(0);
		if (socket != null) {
			System.out.println(" ----- disconnecting ----- ");
			try {
				socket.close();
				Thread.sleep(1000);
				System.out.println(" ----- disconnect ok ----- ");
			} catch (Exception e) {
				System.out.println(" ----- disconnect ok but error ----- ");
			} finally {
				socket = null;
			}
		}
		// The manager's state toggles: 1 becomes 0, and any other value, including 0, becomes 1.
		if (sm.getState() == 1) {
			sm.setState(0);
		} else {
			sm.setState(1);
		}

		return true;
	}

	public boolean disconnect(boolean stop) {
		setState(0);
		if (socket != null) {
			System.out.println(" ----- disconnecting ----- ");
			try {
				socket.close();
				Thread.sleep(1000);
				System.out.println(" ----- disconnect ok ----- ");
			} catch (Exception e) {
				System.out.println(" ----- disconnect ok but error ----- ");
			} finally {
				socket = null;
			}
		}
		// With stop true, the manager's state is left as it was.
		if (!stop) {
			if (sm.getState() == 1) {
				sm.setState(0);
			} else {
				sm.setState(1);
			}
		}
		return true;
	}

	public boolean reconnect() {
		boolean isOk = false;
		if (disconnect()) {
			isOk = connect();
		}
		return isOk;
	}

	private void initialize() throws IOException {
		// A failed connect still runs disconnect, which toggles the manager's state, unless that
		// state is -1. The constructor itself does not throw on failure.
		if (!connect()) {
			System.out.println(" ----- initialize error ----- ");
			if (sm.getState() != -1) {
				this.disconnect();
			}
		}
	}

	public void request(SakIMBean sb) throws IOException {
		this.request(sb.getType(), sb.getIndex(), sb.getOption(), sb.getData());
	}

	public void request(byte type, int index, byte option, byte[] data)
			throws IOException {
		if (socket != null) {
			try {
				// SakAliveThread sends option 9, so keep-alive frames are not logged.
				if (option != 9) {
					System.out.println(" ----- request index " + index
							+ " option " + option + " begin ----- ");
				}
				DataOutputStream streamWriter = new DataOutputStream(socket
						.getOutputStream());
				int dataLength = data.length;
				int length = 12 + dataLength;
				byte[] buffer = new byte[length];
				buffer[0] = 0;
				// The layout matches SakGet except that byte 1 carries the type and byte 6 the
				// option. For example, 3 data bytes give a 15-byte buffer ending in 127.
				buffer[1] = type;
				System.arraycopy(NumAByteArray.intToByte(index), 0, buffer, 2,
						4);
				buffer[6] = option;
				System.arraycopy(NumAByteArray.intToByte(dataLength), 0, buffer,
						7, 4);
				System.arraycopy(data, 0, buffer, 11, dataLength);
				buffer[length - 1] = 127;
				streamWriter.write(buffer);
				streamWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// Unlike in SakGet, a write failure leaves every state unchanged and only
				// rethrows.
				throw e;
			}
		} else {
			System.out.println(" ----- socket is not connected ----- ");
			// With no socket, the request is dropped and the manager's state is set to 1.
			sm.setState(1);
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public int getHostListenningPort() {
		return hostListenningPort;
	}

	public void setHostListenningPort(int hostListenningPort) {
		this.hostListenningPort = hostListenningPort;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public SakManager getSm() {
		return sm;
	}

	public void setSm(SakManager sm) {
		this.sm = sm;
	}
}
