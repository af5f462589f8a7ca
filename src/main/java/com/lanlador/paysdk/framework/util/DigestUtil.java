/*
 * Hashes bytes with MD5 into a 32-character lowercase hex string.
 */
package com.lanlador.paysdk.framework.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具(MD5, 小写十六进制)
 */
public class DigestUtil {

	public static String digest(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// Masking with 0xff stops negative bytes from printing sign-extended, and %02x
				// pads to two digits, so 0x0a becomes 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
