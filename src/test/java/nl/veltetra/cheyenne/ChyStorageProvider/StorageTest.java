/*
 * Tests the storage servlet at /storage on the shared ChyServer, plus DiskHandler directly and the
 * Check command line. An upload goes to the fs handler, which stores the file two folder levels
 * deep with a sibling .properties and adds a gen_document row keyed by the full storage id.
 * Downloads by StorageID are checked for body and headers for the ds, archive and xam prefixes as
 * well; those files are laid out by hand in the folders ChyServer configured. Tests that swap the
 * global ConfigurationProperties put the previous one back in finally.
 */
package nl.veltetra.cheyenne.ChyStorageProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import nl.veltetra.cheyenne.ChyServer;
import nl.veltetra.cheyenne.ChyStorageProvider.Handlers.DiskHandler;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/**
 * The storage servlet with its handlers, and the Check command line.
 */
class StorageTest {

	/**
	 * Tests read and write gen_document rows through this connection, bypassing the servlet.
	 */
	private static Connection connection() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
	}

	@Test
	void uploadStoresTheFileAndItsRowAndDownloadGivesItBack() throws Exception {
		HttpResponse<String> lUpload = ChyServer.upload("fs", "report.txt", "report text".getBytes());
		assertEquals("ok", lUpload.body().trim());
		// The answer body is ok, and the new id arrives in the StorageID response header.
		String lStorageId = lUpload.headers().firstValue("StorageID").orElseThrow();
		assertTrue(lStorageId.startsWith("fs:"), lStorageId);
		// Dropping the fs: prefix leaves the file id. An id such as AB0000-1 is stored at
		// a/b/AB0000-1, using its first two characters in lower case.
		String lId = lStorageId.substring(3);
		Path lFile = ChyServer.work().resolve("StorageProvider.handler.fs.path").resolve(lId.substring(0, 1).toLowerCase())
				.resolve(lId.substring(1, 2).toLowerCase()).resolve(lId);
		assertEquals("report text", Files.readString(lFile));
		assertTrue(Files.readString(lFile.resolveSibling(lId + ".properties")).contains("name=report.txt"));
		try (Connection lConnection = connection();
				PreparedStatement lStatement = lConnection.prepareStatement("SELECT title, contenttype, size FROM gen_document WHERE name = ?")) {
			lStatement.setString(1, lStorageId);
			ResultSet lRow = lStatement.executeQuery();
			assertTrue(lRow.next());
			// 11 is the length of report text; text/plain comes from the multipart part header.
			assertEquals("report.txt|text/plain|11", lRow.getString(1) + "|" + lRow.getString(2) + "|" + lRow.getLong(3));
		}

		HttpResponse<String> lInline = ChyServer.send("GET", "/storage?StorageID=" + lStorageId, null, null);
		assertEquals("report text", lInline.body());
		// By default the file is served inline under its stored name, with a sandbox
		// Content-Security-Policy.
		assertEquals("inline; filename=\"report.txt\"", lInline.headers().firstValue("Content-Disposition").orElseThrow());
		assertEquals("sandbox", lInline.headers().firstValue("Content-Security-Policy").orElseThrow());
		// downloadAs switches to an attachment under the given name, with no space after the
		// semicolon.
		assertEquals("attachment;filename=\"x.txt\"",
				ChyServer.send("GET", "/storage?StorageID=" + lStorageId + "&downloadAs=x.txt", null, null).headers().firstValue("Content-Disposition").orElseThrow());

		// A GET without StorageID and an empty POST that is not multipart both end in status 500.
		assertEquals(500, ChyServer.send("GET", "/storage", null, null).statusCode());
		assertEquals(500, ChyServer.send("POST", "/storage", null, "").statusCode());
	}

	@Test
	void docstoreHandlerReadsTheDocstoreLayoutAndTheObfuscatedTitle() throws Exception {
		// The id ds:reports/q1.txt uses the name properties of the folder and the file, not D1 and
		// F1.
		Path lFolder = Files.createDirectories(ChyServer.work().resolve("docstore1.basedir").resolve("D1"));
		Files.writeString(lFolder.resolveSibling("D1.properties"), "name=reports\n");
		Files.writeString(lFolder.resolve("F1"), "quarter one");
		Files.writeString(lFolder.resolve("F1.properties"), "name=q1.txt\ncontentType=text/plain\n");

		HttpResponse<String> lPlain = ChyServer.send("GET", "/storage?StorageID=ds:reports/q1.txt", null, null);
		assertEquals("quarter one", lPlain.body());
		assertEquals("inline; filename=\"q1.txt\"", lPlain.headers().firstValue("Content-Disposition").orElseThrow());

		// The file's own name is G1. The inserted row, keyed by archive:reports/G1, supplies the
		// title report.txt that the download then uses.
		Path lArchive = Files.createDirectories(ChyServer.work().resolve("archive1.basedir").resolve("D2"));
		Files.writeString(lArchive.resolveSibling("D2.properties"), "name=reports\n");
		Files.writeString(lArchive.resolve("G1"), "archived");
		Files.writeString(lArchive.resolve("G1.properties"), "name=G1\ncontentType=text/plain\n");
		try (Connection lConnection = connection();
				PreparedStatement lStatement = lConnection.prepareStatement("INSERT INTO gen_document (doc_id, title, name) VALUES (nextval('gen_seq_doc_id'), ?, ?)")) {
			lStatement.setString(1, "report.txt");
			lStatement.setString(2, "archive:reports/G1");
			lStatement.executeUpdate();
		}

		HttpResponse<String> lObfuscated = ChyServer.send("GET", "/storage?StorageID=archive:reports/G1", null, null);
		assertEquals("archived", lObfuscated.body());
		assertEquals("inline; filename=\"report.txt\"", lObfuscated.headers().firstValue("Content-Disposition").orElseThrow());

		// a permission service that refuses with a status line without reason phrase
		try (ServerSocket lDeny = new ServerSocket(0)) {
			// Serves exactly one connection: it reads up to 4096 bytes of the request, answers 403
			// and closes.
			Thread lServer = new Thread(() -> {
				try (Socket lSocket = lDeny.accept(); OutputStream lOut = lSocket.getOutputStream()) {
					lSocket.getInputStream().read(new byte[4096]);
					lOut.write("HTTP/1.1 403\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			lServer.start();
			// The current settings are copied with docstore1.url appended, pointing at the socket
			// above.
			Path lSettings = ChyServer.work().resolve("deny.properties");
			Files.writeString(lSettings, Files.readString(ChyServer.work().resolve("configuration.properties")) + "\ndocstore1.url=http://127.0.0.1:"
					+ lDeny.getLocalPort() + "/permission\n");
			ConfigurationProperties lPrevious = ConfigurationProperties.get();
			ConfigurationProperties.set(new ConfigurationProperties(new File[] { lSettings.toFile() }));
			try {
				// Only asserts that the file content is not returned, not any particular status.
				assertNotEquals("quarter one", ChyServer.send("GET", "/storage?StorageID=ds:reports/q1.txt", null, null).body());
			} finally {
				ConfigurationProperties.set(lPrevious);
			}
			// Waits at most 10 seconds, so a thread that was never reached cannot hang the test.
			lServer.join(10000);
		}
	}

	@Test
	void anUploadWhoseFolderCannotBeMadeFails() throws Exception {
		// path names a regular file, so no folders can be made below it, and create must throw.
		Path lNotAFolder = Files.writeString(ChyServer.work().resolve("not-a-folder"), "file");
		Properties lSettings = new Properties();
		lSettings.setProperty("type", "fs");
		lSettings.setProperty("path", lNotAFolder.toString());
		DiskHandler lHandler = new DiskHandler();
		lHandler.init(lSettings);
		assertThrows(StorageProviderException.class, () -> lHandler.create(new ByteArrayInputStream("lost".getBytes()), "lost.txt", "text/plain"));
	}

	@Test
	void xamHandlerReadsTheFileOfTheStorageId() throws Exception {
		// xam uses the same two-level layout: id xam42 lives at x/a/xam42.
		Path lFile = Files.createDirectories(ChyServer.work().resolve("StorageProvider.handler.xam.path").resolve("x").resolve("a")).resolve("xam42");
		Files.writeString(lFile, "xam content");

		assertEquals("xam content", ChyServer.send("GET", "/storage?StorageID=xam:xam42", null, null).body());
	}

	@Test
	void checkLogsAFoundAndANotFoundLineForEachRow() throws Exception {
		// One real upload is followed by a row whose file was never written, giving one found case
		// and one missing case.
		String lStorageId = ChyServer.upload("fs", "checked.txt", "checked".getBytes()).headers().firstValue("StorageID").orElseThrow();
		try (Connection lConnection = connection();
				PreparedStatement lStatement = lConnection.prepareStatement("INSERT INTO gen_document (doc_id, title, name) VALUES (nextval('gen_seq_doc_id'), ?, ?)")) {
			lStatement.setString(1, "gone.txt");
			lStatement.setString(2, "fs:AB0000-GONE");
			lStatement.executeUpdate();
		}
		StringWriter lLog = new StringWriter();
		WriterAppender lAppender = new WriterAppender(new SimpleLayout(), lLog);
		// Check's log is captured in memory; the appender is removed in finally.
		Logger.getLogger(Check.class).addAppender(lAppender);
		ConfigurationProperties lPrevious = ConfigurationProperties.get();
		try {
			Check.main(new String[] { ChyServer.work().resolve("configuration.properties").toString() });
		} finally {
			// Putting the previous settings back keeps later tests on ChyServer's configuration.
			ConfigurationProperties.set(lPrevious);
			Logger.getLogger(Check.class).removeAppender(lAppender);
		}
		String lId = lStorageId.substring(3);
		// The expected path is built with File.separator, so it matches the logged path on any
		// platform.
		assertTrue(lLog.toString().contains("-- found: " + ChyServer.work().resolve("StorageProvider.handler.fs.path") + File.separator
				+ lId.substring(0, 1).toLowerCase() + File.separator + lId.substring(1, 2).toLowerCase() + File.separator + lId), lLog.toString());
		assertTrue(lLog.toString().contains("--No path found: [fs:AB0000-GONE]"), lLog.toString());
	}
}
