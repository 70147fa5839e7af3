/*
 * Turns bytes into a hex ciphertext and back. Encrypt and decrypt share one key derivation in
 * cipher, so the same code string must be passed to both.
 */
package com.ralrenia.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding，密钥取code的前16字节，密文为十六进制字符串
 */
public class AES {
	private static Cipher cipher(int mode, String code) throws GeneralSecurityException, UnsupportedEncodingException {
		// Codes shorter than 16 UTF-8 bytes fill only the start of the key and leave the rest as
		// zero bytes, so a 5-byte code fills bytes 0 to 4. Longer codes are cut to 16 bytes.
		byte[] key = new byte[16];
		byte[] kb = code.getBytes("utf-8");
		System.arraycopy(kb, 0, key, 0, Math.min(16, kb.length));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"));
		return c;
	}

	public static String encrypt(byte[] plain, String code) throws UnsupportedEncodingException {
		try {
			return StrWithByte.bytesToHexStr(cipher(Cipher.ENCRYPT_MODE, code).doFinal(plain));
		} catch (GeneralSecurityException e) {
			// Cipher failures surface as an unchecked IllegalStateException here, while decrypt
			// lets them propagate as declared.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] decrypt(String hex, String code) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, code).doFinal(StrWithByte.hexStrToBytes(hex));
	}
}
