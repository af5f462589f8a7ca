/*
 * Turns bytes into one line of standard Base64 text with no line breaks.
 */
package com.lanlador.paysdk.framework.util;

import android.util.Base64;

/**
 * 字节编码(Base64, 不换行)
 */
public class ByteEncoder {

	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
