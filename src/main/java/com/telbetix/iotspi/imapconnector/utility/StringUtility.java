package com.telbetix.iotspi.imapconnector.utility;

/**
 * Checks on settings read from the configuration: a null or blank text counts as empty.
 */
public class StringUtility {

	public static boolean isEmpty(String aValue) {
		return aValue == null || aValue.trim().length() == 0;
	}

	public static boolean isNotEmpty(String aValue) {
		return !isEmpty(aValue);
	}

	public static boolean isNotEmptyString(String aValue) {
		return isNotEmpty(aValue);
	}

	/**
	 * False when the text is null.
	 */
	public static boolean contains(String aValue, String aPart) {
		return aValue != null && aValue.contains(aPart);
	}
}
