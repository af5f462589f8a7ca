/*
 * Checks PinBlockEncryptor.encryptPin by undoing its output with plain JDK single DES and
 * comparing the result with the clear ISO format 0 PIN block.
 */
package com.lanlador.paysdk.framework.mposdriver.crypto;

import org.junit.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;

public class PinBlockEncryptorTest {

	/**
	 * Decrypts 8-byte blocks with DES in ECB mode and no padding, so the data must be a multiple
	 * of 16 hex digits; the result is uppercase hex.
	 */
	static String desDecrypt(String keyHex, String dataHex) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(keyHex), "DES"));
		byte[] out = c.doFinal(hex(dataHex));
		StringBuilder sb = new StringBuilder();
		for (byte b : out) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Reads the string as hex pairs; an odd trailing digit is dropped.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * PIN 123456 -> 06123456FFFFFFFF; PAN 6228480402564890018 without its check digit, rightmost
	 * 12 -> 0000040256489001; XOR -> 06123054A9B76FFE.
	 */
	@Test
	public void iso0BlockUnderDes() throws Exception {
		String key = "0123456789ABCDEF";
		String enc = PinBlockEncryptor.encryptPin("6228480402564890018", "123456", key);
		assertEquals("06123054A9B76FFE", desDecrypt(key, enc));
	}
}
