/*
 * Formats a Date as the device terminal time, yyMMddHHmmss, with a two-digit year and a 24-hour
 * clock.
 */
package com.lanlador.paysdk.framework.mposdriver.amount;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * 设备终端时间,格式yyMMddHHmmss
     */
    public static String formatDateTime(Date date) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(date);
    }
}
