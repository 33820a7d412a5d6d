/*
 * Starts one embedded Jetty server for the whole test run, lazily on the first call to base(), and
 * gives tests helpers to reach it. base() finds a free port and copies configuration.properties
 * from the classpath into a temporary folder, rewriting the port, LOCAL_BASE and every
 * storage-like path. It installs that copy as the global ConfigurationProperties, runs the schema
 * script and deploys src/main/webapp at /chy. work(), send() and upload() all go through base(),
 * so any of them can trigger startup; iBase and iWork are set once and shared.
 */
package nl.veltetra.cheyenne;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import nl.zenvaro.util.ConfigurationProperties;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test harness: the web application as mvn jetty:run deploys it (web.xml, the stand-in override
 * descriptor and realm), on a free port, with the settings pointed at that port and at a temporary
 * storage folder, and the schema applied.
 */
public final class ChyServer {

	/**
	 * Stays null until startup has fully finished, because it is assigned last; a startup that
	 * throws leaves it null, so the next call tries again.
	 */
	private static String iBase = null;

	private static Path iWork = null;

	private static final HttpClient iClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	private ChyServer() {
	}

	/** http://127.0.0.1:port/chy */
	public static synchronized String base() throws Exception {
		// The method is synchronized, so tests calling at once start only one server.
		if (iBase == null) {
			int lPort;
			// Port 0 makes the system pick a free port. The socket is closed straight away so
			// Jetty can bind that same port below.
			try (ServerSocket lSocket = new ServerSocket(0)) {
				lPort = lSocket.getLocalPort();
			}
			iWork = Files.createTempDirectory("chy");
			Properties lSettings = new Properties();
			try (InputStream lIn = ChyServer.class.getClassLoader().getResourceAsStream("configuration.properties")) {
				lSettings.load(lIn);
			}
			lSettings.setProperty("Cheyenne.port", String.valueOf(lPort));
			lSettings.setProperty("LOCAL_BASE", "http://127.0.0.1:" + lPort + "/chy/");
			// Each matching key is pointed at a folder named after the key. For example,
			// StorageProvider.handler.fs.path becomes <work>/StorageProvider.handler.fs.path,
			// which the storage tests resolve by that name.
			for (String lKey : lSettings.stringPropertyNames()) {
				if (lKey.endsWith(".path") || lKey.endsWith(".basedir") || lKey.equals("webdav.readme")) {
					lSettings.setProperty(lKey, iWork.resolve(lKey).toString());
				}
			}
			File lFile = iWork.resolve("configuration.properties").toFile();
			try (OutputStream lOut = new FileOutputStream(lFile)) {
				lSettings.store(lOut, null);
			}
			// From here on, code reading the global settings sees the rewritten file rather than
			// the classpath one.
			ConfigurationProperties.set(new ConfigurationProperties(new File[] { lFile }));

			// The user is postgres with an empty password, and the whole SQL file is sent as one
			// statement string.
			try (Connection lConnection = DriverManager.getConnection(lSettings.getProperty("jdbc.cheyenne.url"), "postgres", "");
					Statement lStatement = lConnection.createStatement()) {
				lStatement.execute(new String(Files.readAllBytes(Paths.get("src/main/sql/cheyenne.sql")), StandardCharsets.UTF_8));
			}

			Server lServer = new Server(new InetSocketAddress("127.0.0.1", lPort));
			WebAppContext lContext = new WebAppContext("src/main/webapp", "/chy");
			lContext.setOverrideDescriptor("stubs/override-web.xml");
			// Parent-first loading lets the webapp share the test classpath's classes, including
			// the settings instance installed above.
			lContext.setParentLoaderPriority(true);
			// Basic authentication checks against the users in stubs/realm.properties, under the
			// realm name Cheyenne.
			lContext.getSecurityHandler().setLoginService(new HashLoginService("Cheyenne", "stubs/realm.properties"));
			lServer.setHandler(lContext);
			lServer.start();
			iBase = "http://127.0.0.1:" + lPort + "/chy";
		}
		return iBase;
	}

	/** The temporary folder that the storage and readme settings point into, a folder per setting */
	public static Path work() throws Exception {
		// Called only for its side effect of starting the server, which sets iWork.
		base();
		return iWork;
	}

	/**
	 * Sends pMethod to pPath (below /chy) as pUser (password = name, or null for none), with
	 * header name and value pairs.
	 */
	public static HttpResponse<String> send(String pMethod, String pPath, String pUser, String pBody, String... pHeaders) throws Exception {
		// A null body sends no body. Every request times out after 30 seconds.
		HttpRequest.Builder lRequest = HttpRequest.newBuilder(URI.create(base() + pPath)).timeout(Duration.ofSeconds(30))
				.method(pMethod, pBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(pBody));
		if (pUser != null) {
			// The password is the user name itself, sent as Basic credentials in the form
			// user:user.
			lRequest.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((pUser + ":" + pUser).getBytes(StandardCharsets.UTF_8)));
		}
		// Headers come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < pHeaders.length; i += 2) {
			lRequest.header(pHeaders[i], pHeaders[i + 1]);
		}
		return iClient.send(lRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Uploads pContent as a multipart file to /storage?StorageLocation=pLocation */
	public static HttpResponse<String> upload(String pLocation, String pFileName, byte[] pContent) throws Exception {
		String lBoundary = "----chyboundary";
		// One form part named file. Its Content-Type is always text/plain, whatever pContent
		// holds.
		byte[] lHead = ("--" + lBoundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + pFileName
				+ "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] lTail = ("\r\n--" + lBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// The head, the content and the tail are joined as bytes, so binary content passes through
		// unchanged.
		byte[] lBody = new byte[lHead.length + pContent.length + lTail.length];
		System.arraycopy(lHead, 0, lBody, 0, lHead.length);
		System.arraycopy(pContent, 0, lBody, lHead.length, pContent.length);
		System.arraycopy(lTail, 0, lBody, lHead.length + pContent.length, lTail.length);
		// Sent without an Authorization header, through a new default client instead of iClient.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base() + "/storage?StorageLocation=" + pLocation))
				.header("Content-Type", "multipart/form-data; boundary=" + lBoundary).POST(HttpRequest.BodyPublishers.ofByteArray(lBody)).build(),
				HttpResponse.BodyHandlers.ofString());
	}
}
