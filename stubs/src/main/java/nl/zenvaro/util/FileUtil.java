package nl.zenvaro.util;

import org.apache.commons.io.FilenameUtils;

/**
 * Stand-in for the utility library's file helpers.
 */
public class FileUtil {

	public static String removeExtension(String pName) {
		return FilenameUtils.removeExtension(pName);
	}
}
