/*
 * Formats a date as local wall-clock text, and builds a new formatter on each call, so no
 * SimpleDateFormat is shared between threads.
 */
package com.lanlador.paysdk.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化
 */
public class DateFormatUtil {

	/**
	 * yyyy-MM-dd HH:mm:ss (交易时间、接口时间戳)
	 */
	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
	}
}
