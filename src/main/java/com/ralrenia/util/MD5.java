/*
 * Digests bytes and hex-encodes them through StrWithByte; a missing MD5 provider becomes an
 * unchecked IllegalStateException.
 */
package com.ralrenia.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，32位小写十六进制
 */
public class MD5 {
	public static String getMD5(byte[] b) {
		try {
			return StrWithByte.bytesToHexStr(MessageDigest.getInstance("MD5").digest(b));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
