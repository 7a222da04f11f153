/*
 * Input checks on precompiled regex patterns, plus a fullwidth-to-halfwidth converter. The
 * optional fields phone, QQ and email accept the empty string but reject null.
 */
package com.garmelor.tools;

import java.util.regex.Pattern;

/**
 * 字符串校验与处理
 */
public class StringHelper {

	/** 6-20位非中文字符 */
	private static final Pattern PASSWORD = Pattern.compile("^[^\\u4e00-\\u9fa5]{6,20}$");
	/**
	 * One or more digits of any count, so even a single digit passes.
	 */
	private static final Pattern PHONE = Pattern.compile("^[0-9]+$");
	private static final Pattern QQ = Pattern.compile("^[0-9]{4,15}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/** null、空串或全为空白字符时返回true */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isPassword(String s) {
		return s != null && PASSWORD.matcher(s).matches();
	}

	/** 两次输入是否一致 */
	public static boolean isSame(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/** 纯数字电话，未填写(空串)时不作要求 */
	public static boolean isPhone(String s) {
		return s != null && (s.length() == 0 || PHONE.matcher(s).matches());
	}

	/** 4到15位纯数字QQ号，未填写(空串)时不作要求 */
	public static boolean isQQ(String s) {
		return s != null && (s.length() == 0 || QQ.matcher(s).matches());
	}

	/** 合法的邮箱地址，未填写(空串)时不作要求 */
	public static boolean isEmail(String s) {
		return s != null && (s.length() == 0 || EMAIL.matcher(s).matches());
	}

	/** 设备名称长度小于10 */
	public static boolean isdeviceName(String s) {
		// The empty string passes, since its length of 0 is below 10.
		return s != null && s.length() < 10;
	}

	/** 全角字符转半角 */
	public static String ToDBC(String input) {
		// Throws on null input, since toCharArray is called directly.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
				// Shifts U+FF01..U+FF5E down by 65248 to U+0021..U+007E; fullwidth A (U+FF21)
				// becomes A (U+0041).
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}
}
