/*
 * Static, stateless helpers that check and format amounts and card numbers, plus a dip-to-pixel
 * conversion.
 */
package com.lanlador.paysdk.util;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额、卡号的校验与显示
 */
public class AmountValidator {

	/**
	 * 大于0、最多两位小数的金额, 如"0.01"、"100"、"12.5"; "0"、"-1"、"1.234"、"01"不合法
	 */
	public static boolean isValidAmount(String amount) {
		// The regex caps the whole part at ten digits. signum rejects zero values that the regex
		// lets through, such as "0.00".
		return amount != null && amount.matches("(0|[1-9]\\d{0,9})(\\.\\d{1,2})?") && new BigDecimal(amount).signum() > 0;
	}

	/**
	 * 保留两位小数(四舍五入), 如 99.4 -> "99.40"
	 */
	public static String formatAmount(double amount) {
		// Going through String.valueOf keeps the short decimal form, so 2.675 rounds to "2.68".
		// new BigDecimal(2.675) would hold 2.67499... and give "2.67".
		return new BigDecimal(String.valueOf(amount)).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * 银行卡号: 13到19位数字
	 */
	public static boolean isValidCardNo(String cardNo) {
		return cardNo != null && cardNo.matches("\\d{13,19}");
	}

	/**
	 * 卡号每4位一组显示, 如"6228480012345678" -> "6228 4800 1234 5678"
	 */
	public static String formatCardNo(String cardNo) {
		if (cardNo == null) {
			return "";
		}
		// The lookahead adds a space only when more characters follow, so there is never a
		// trailing space; "12345678" becomes "1234 5678".
		return cardNo.replaceAll("(.{4})(?=.)", "$1 ");
	}

	/**
	 * 只显示前6后4位, 如"6228480012345678" -> "622848******5678"
	 */
	public static String maskCardNumber(String cardNo) {
		// Ten characters or fewer are returned whole. Longer numbers get length minus 10 stars,
		// for example 6 stars for 16 digits.
		if (cardNo == null || cardNo.length() <= 10) {
			return cardNo == null ? "" : cardNo;
		}
		StringBuilder sb = new StringBuilder(cardNo.substring(0, 6));
		for (int i = 10; i < cardNo.length(); i++) {
			sb.append('*');
		}
		return sb.append(cardNo.substring(cardNo.length() - 4)).toString();
	}

	/**
	 * 隐藏姓, 如"张三" -> "*三"
	 */
	public static String maskCardholder(String name) {
		if (name == null || name.length() == 0) {
			return "";
		}
		return "*" + name.substring(1);
	}

	public static int dipToPx(Context context, float dip) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dip at density
		// 1.5 gives 4.5 + 0.5, which is 5 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
