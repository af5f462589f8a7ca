/*
 * Builds an ISO 9564 format 0 PIN block from a card number and a PIN, encrypts it with DES in ECB
 * mode without padding under a hex key, and returns uppercase hex. Any failure, including bad hex
 * or a card number that is too short, is rethrown as IllegalArgumentException.
 */
package com.lanlador.paysdk.framework.mposdriver.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * ISO 9564 格式0 的PIN块,用16位十六进制工作密钥DES(ECB)加密。
 */
public class PinBlockEncryptor {

	/**
	 * @param pan 卡号
	 * @param pin 明文密码(4-12位数字)
	 * @param keyHex 16位十六进制密钥
	 * @return 加密后的PIN块,16位大写十六进制
	 */
	public static String encryptPin(String pan, String pin, String keyHex) {
		try {
			byte[] block = pinBlock(pan, pin);
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToBytes(keyHex), "DES"));
			return bytesToHex(cipher.doFinal(block));
		} catch (Exception e) {
			throw new IllegalArgumentException("PIN加密失败", e);
		}
	}

	/**
	 * 明文PIN块:0+长度+密码+F填充,与 0000+卡号去掉校验位后的右12位 异或
	 */
	private static byte[] pinBlock(String pan, String pin) {
		// Worked example: PIN "123456" gives "06123456", which padding turns into
		// "06123456FFFFFFFF"; the length is written as a single hex digit.
		StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
		while (pinField.length() < 16) {
			pinField.append('F');
		}
		// Worked example: card "1234567890123456" loses its check digit to become
		// "123456789012345", keeps the last 12 digits "456789012345", and gives
		// "0000456789012345"; a card number under 13 digits makes substring throw.
		String digits = pan.substring(0, pan.length() - 1);
		String panField = "0000" + digits.substring(digits.length() - 12);
		byte[] pinBytes = hexToBytes(pinField.toString());
		byte[] panBytes = hexToBytes(panField);
		// XORs all 8 bytes of the PIN field with the card field to form the plain block.
		for (int i = 0; i < 8; i++) {
			pinBytes[i] ^= panBytes[i];
		}
		return pinBytes;
	}

	private static byte[] hexToBytes(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Each pair of hex characters becomes one byte; an odd trailing character is ignored.
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	private static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xff stops negative bytes from printing in sign-extended form.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
