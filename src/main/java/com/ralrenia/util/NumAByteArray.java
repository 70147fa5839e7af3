/*
 * Packs int and long into 4 and 8 bytes, most significant first, and unpacks them; for example 258
 * becomes 00 00 01 02.
 */
package com.ralrenia.util;

/**
 * 数字与字节数组互转（大端序）
 */
public class NumAByteArray {
	public static byte[] intToByte(int n) {
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	public static int byteToInt(byte[] b) {
		// Masking each byte with 0xff stops sign extension. The array needs at least 4 entries (8
		// for long), and any extra ones are ignored.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static byte[] longToByte(long n) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) n;
			n >>>= 8;
		}
		return b;
	}

	public static long byteToLong(byte[] b) {
		long n = 0;
		for (int i = 0; i < 8; i++) {
			n = (n << 8) | (b[i] & 0xff);
		}
		return n;
	}
}
