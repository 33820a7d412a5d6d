package nl.zenvaro.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the utility library's string helpers.
 */
public class StringUtil {

	/**
	 * Keeps only the characters of pText that occur in pAllowed.
	 */
	public static String filter(String pText, String pAllowed) {
		StringBuilder lResult = new StringBuilder();
		for (char c : pText.toCharArray()) {
			if (pAllowed.indexOf(c) >= 0) {
				lResult.append(c);
			}
		}
		return lResult.toString();
	}

	public static String escapeURL(String pText) {
		return URLEncoder.encode(pText, StandardCharsets.UTF_8);
	}

	/**
	 * The non-empty tokens between the delimiters; null gives none.
	 */
	public static String[] tokenizeDelimitedToArray(String pText, String pDelimiter) {
		String[] lTokens = StringUtils.splitByWholeSeparator(pText, pDelimiter);
		return lTokens == null ? new String[0] : lTokens;
	}

	/**
	 * True for true, yes, y, on and 1, case ignored.
	 */
	public static boolean equalsTrueInSomeForm(String pText) {
		return pText != null && "|true|yes|y|on|1|".contains("|" + pText.trim().toLowerCase() + "|");
	}
}
