/*
 * Holds one TCP connection and writes framed requests to it, while SakGetRead parses replies from
 * the same socket. The constructors connect at once but swallow failure, so callers check
 * getState() for 1 afterwards. reconnect closes and reopens the socket. The object's own state is
 * 1 after a successful connect and 0 otherwise, while write failures set the shared SakManager's
 * state to 0.
 */
package com.ralrenia.limitimadvance.socket;

import com.ralrenia.util.NumAByteArray;
import com.ralrenia.util.SakConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SakGet {

	private String hostIp;// 连接服务器IP
	private int hostListenningPort;// 连接服务器端口
	private Socket socket;
	private int index = 1;
	private int state = 0;
	private SakManager sm;

	public SakGet(SakManager sm) throws IOException {
		this.sm = sm;
		this.hostIp = SakConfig.SERVER_IP;
		this.hostListenningPort = SakConfig.SERVER_PORT;
		initialize();
	}

	public SakGet(SakManager sm, String HostIp, int HostListenningPort)
			throws IOException {
		this.sm = sm;
		this.hostIp = HostIp;
		this.hostListenningPort = HostListenningPort;
		initialize();
	}

	public boolean connect() {
		boolean connected = true;
		try {
			// A socket left from an earlier call is reused, and a failed attempt nulls it below so
			// the next call starts with a fresh Socket.
			if (socket == null) {
				socket = new Socket();
			}
			// When the value is non-zero, reads on this socket (including those in SakGetRead)
			// throw an IOException after this many milliseconds without data.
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
		if (socket != null) {
			System.out.println(" ----- disconnecting ----- ");
			try {
				socket.close();
				// The one-second pause runs on the calling thread, so disconnect blocks that long
				// whenever a socket was open.
				Thread.sleep(1000);
				System.out.println(" ----- disconnect ok ----- ");
			} catch (Exception e) {
				System.out.println(" ----- disconnect ok but error ----- ");
			} finally {
				socket = null;
			}
		}
		setState(0);
		return true;
	}

	public boolean disconnect(boolean stop) {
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
		setState(0);
		return true;
	}

	public boolean reconnect() {
		boolean isOk = false;
		// disconnect returns true in every path, so connect always runs and its result is what is
		// returned.
		if (disconnect()) {
			isOk = connect();
		}
		return isOk;
	}

	private void initialize() throws IOException {
		connect();
	}

	public void request(byte type, byte[] data) throws IOException {
		if (socket != null) {
			this.setIndex(index);
			try {
				System.out.println(" ----- get url begin ----- ");
				DataOutputStream streamWriter = new DataOutputStream(socket
						.getOutputStream());
				int dataLength = data.length;
				// The frame is two zero bytes, four index bytes, the type, four length bytes, the
				// data and then 127. For example, 5 data bytes give a 17-byte buffer with the data
				// at 11-15 and 127 at 16.
				int length = 12 + dataLength;
				byte[] buffer = new byte[length];
				buffer[0] = 0;
				buffer[1] = 0;
				System.arraycopy(NumAByteArray.intToByte(index), 0, buffer, 2,
						4);
				buffer[6] = type;
				System.arraycopy(NumAByteArray.intToByte(dataLength), 0, buffer,
						7, 4);
				System.arraycopy(data, 0, buffer, 11, dataLength);
				buffer[length - 1] = 127;
				streamWriter.write(buffer);
				streamWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// A write failure sets the manager to state 0 before rethrowing, and a missing
				// socket below sets the same state without throwing.
				sm.setState(0);
				throw e;
			}
		} else {
			System.out.println(" ----- socket is not connected ----- ");
			sm.setState(0);
		}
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

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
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
