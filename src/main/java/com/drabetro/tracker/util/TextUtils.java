/*
 * Pulls the first substring matching a fixed code pattern out of free text.
 */
package com.drabetro.tracker.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
	
	/**
	 * Each {2}? is a reluctant exact count, so "123456789" matches as 12, 34567, 89.
	 */
	private static Pattern ttnPattern = Pattern.compile("[a-zA-Z0-9]{2}?[0-9]{5,}[a-zA-Z0-9]{2}?");
	
	public static String parseTTN(final String ttnCode) {
		final Matcher matcher = ttnPattern.matcher(ttnCode);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}
	
}
