/*
 * Null-safe blank checks, in which null, empty and whitespace-only text all count as blank.
 */
package com.pellato.data.util;

public class StringUtils {

	public static boolean isBlank(CharSequence cs) {
		if (cs == null)
			return true;
		for (int i = 0; i < cs.length(); i++) {
			if (!Character.isWhitespace(cs.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * A null array or any blank element gives false; an empty array gives true.
	 */
	public static boolean isNoneBlank(CharSequence... css) {
		if (css == null)
			return false;
		for (CharSequence cs : css) {
			if (isBlank(cs))
				return false;
		}
		return true;
	}
}
