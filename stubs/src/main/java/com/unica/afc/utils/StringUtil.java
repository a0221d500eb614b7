// Stand-in for the platform's string helpers.
package com.unica.afc.utils;

public class StringUtil {

	/** True for null, "" and text of whitespace only. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
