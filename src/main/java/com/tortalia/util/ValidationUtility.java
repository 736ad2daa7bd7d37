package com.tortalia.util;

import com.tortalia.constant.CoreConstant;

import java.util.regex.Pattern;

/**
 * Input checks shared by mail, address book and calendar.
 */
public class ValidationUtility {
	private static final Pattern EMAIL = Pattern.compile(CoreConstant.EMAIL_PATTERN);
	private static final Pattern PHONE = Pattern.compile(CoreConstant.PHONE_PATTERN);

	/**
	 * True for null, "" and text of blanks only.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Null is not an address.
	 */
	public static boolean isEmail(String value) {
		return value != null && EMAIL.matcher(value).matches();
	}

	/**
	 * Null is not a number.
	 */
	public static boolean isPhone(String value) {
		return value != null && PHONE.matcher(value).matches();
	}
}
