package com.renvanex.firemarket.comm;

import java.util.regex.Pattern;

public class StringUtils {

	/** True for null, empty or whitespace-only text. */
	public static boolean isBlank(CharSequence str) {
		return str == null || str.toString().trim().length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}

	/** Removes every space, tab and line break, e.g. " a b\n" gives "ab". */
	public static String replaceBlank(String str) {
		return str == null ? "" : Pattern.compile("\\s*|\t|\r|\n").matcher(str).replaceAll("");
	}

	/** 6 to 16 visible ASCII characters, no spaces. */
	public static boolean isPwdRight(String pwd) {
		return pwd != null && pwd.matches("[\\x21-\\x7e]{6,16}");
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isPhonelRight(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/** 2 to 16 Chinese characters, letters, digits or underscores. */
	public static boolean isNicknameRight(String nickname) {
		return nickname != null && nickname.matches("[\\u4e00-\\u9fa5\\w]{2,16}");
	}

	/** 6 to 16 letters, digits or underscores, starting with a letter. */
	public static boolean isUserRight(String user) {
		return user != null && user.matches("[A-Za-z]\\w{5,15}");
	}
}
