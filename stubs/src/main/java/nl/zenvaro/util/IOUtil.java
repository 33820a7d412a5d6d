package nl.zenvaro.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the utility library's stream helpers, handing on to commons-io.
 */
public class IOUtil {

	public static long copy(InputStream pIn, OutputStream pOut) throws IOException {
		return IOUtils.copyLarge(pIn, pOut);
	}

	public static void copy(InputStream pIn, Writer pOut) throws IOException {
		IOUtils.copy(pIn, pOut, StandardCharsets.UTF_8);
	}

	public static void close(Closeable pCloseable) {
		IOUtils.closeQuietly(pCloseable);
	}

	public static String toString(InputStream pIn) throws IOException {
		return IOUtils.toString(pIn, StandardCharsets.UTF_8);
	}

	public static String getContentAsString(URL pUrl) throws IOException {
		return IOUtils.toString(pUrl, StandardCharsets.UTF_8);
	}
}
