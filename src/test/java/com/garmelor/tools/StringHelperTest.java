/*
 * Checks StringHelper's validators against the limits the screens' messages state: password length
 * and character set, optional QQ, phone and e-mail fields, device names, emptiness and full-width
 * to half-width conversion.
 */
package com.garmelor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** StringHelper's rules as the screens' messages state them. */
public class StringHelperTest {

	@Test
	public void passwordIsSixToTwentyNonChineseCharacters() {
		// "请输入6-20位非中文字符" (login, register, reset and update password)
		assertTrue(StringHelper.isPassword("abc123"));
		// Twenty characters including symbols pass, so 20 is within the limit.
		assertTrue(StringHelper.isPassword("a#b$c%d^e&f*g(h)i_j+"));
		// Five characters are too short, and 21 characters on the next line are too long.
		assertFalse(StringHelper.isPassword("12345"));
		assertFalse(StringHelper.isPassword("abcdefghij0123456789x"));
		// Ten characters, within the length range, are still refused because they contain Chinese.
		assertFalse(StringHelper.isPassword("密码12345678"));
		assertFalse(StringHelper.isPassword(null));
		assertTrue(StringHelper.isSame("abc123", "abc123"));
		assertFalse(StringHelper.isSame("abc123", "abc124"));
	}

	@Test
	public void contactFieldsAcceptEmptyOrWellFormed() {
		// Account info: any of QQ, phone and e-mail may be left empty, a filled one must be valid.
		assertTrue(StringHelper.isQQ(""));
		// Five digits pass while three and sixteen are refused, and a letter among digits is
		// refused as well.
		assertTrue(StringHelper.isQQ("10001"));
		assertFalse(StringHelper.isQQ("123"));
		assertFalse(StringHelper.isQQ("1234567890123456"));
		assertFalse(StringHelper.isQQ("12a45"));
		assertTrue(StringHelper.isPhone("13800000000"));
		assertFalse(StringHelper.isPhone("138-0000"));
		assertTrue(StringHelper.isEmail("user.name@example.com"));
		assertFalse(StringHelper.isEmail("user@"));
		assertFalse(StringHelper.isEmail("user.example.com"));
	}

	@Test
	public void namesAndEmptiness() {
		// "请输入长度小于10的…名称"
		assertTrue(StringHelper.isdeviceName("客厅门磁"));
		// Nine characters pass and ten are refused, matching "shorter than 10". Four Chinese
		// characters pass.
		assertTrue(StringHelper.isdeviceName("123456789"));
		assertFalse(StringHelper.isdeviceName("1234567890"));
		assertTrue(StringHelper.isEmpty(null));
		assertTrue(StringHelper.isEmpty(""));
		// A string of spaces counts as empty.
		assertTrue(StringHelper.isEmpty("  "));
		assertFalse(StringHelper.isEmpty("a"));
		// Full-width letters, digits and comma, and the ideographic space U+3000, become their
		// ASCII forms.
		assertEquals("AB 1,", StringHelper.ToDBC("ＡＢ\u3000１，"));
	}
}
