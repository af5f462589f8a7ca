/*
 * Validates a name as runs of CJK ideographs joined by single middle dots; null or empty fails.
 */
package com.lanlador.paysdk.framework.util;

/**
 * 中文姓名校验
 */
public class ChineseNameChecker {

	/**
	 * 全部为汉字(可含少数民族姓名的间隔点"·")
	 */
	public static boolean isChinese(String name) {
		return name != null && name.matches("[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)*");
	}
}
