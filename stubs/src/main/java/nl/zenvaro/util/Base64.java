package nl.zenvaro.util;

/**
 * Stand-in for the utility library's base64 decoder, handing on to the JDK.
 */
public class Base64 {

	public static byte[] decode(String pText) {
		return java.util.Base64.getMimeDecoder().decode(pText);
	}
}
