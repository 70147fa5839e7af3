/*
 * Encodes each byte as two lowercase hex digits and decodes such pairs back, so 0xAB becomes "ab".
 */
package com.ralrenia.util;

/**
 * 字节数组与十六进制字符串互转
 */
public class StrWithByte {
	public static String bytesToHexStr(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		}
		return sb.toString();
	}

	public static byte[] hexStrToBytes(String s) {
		// An odd-length string drops its last character, and a non-hex pair throws
		// NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
