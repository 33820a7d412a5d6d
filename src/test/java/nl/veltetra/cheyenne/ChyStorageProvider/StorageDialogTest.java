/*
 * Drives the storage dialog through the engine with unauthenticated GET requests to
 * /cheyenne?cddid=storage. One test saves text, reads the storage id from the XML answer and loads
 * the text back. It then deletes the item and checks that a load yields an empty <x/> and that the
 * gen_document row is gone. The other test checks the error elements returned when filename, type
 * or storageid is missing.
 */
package nl.veltetra.cheyenne.ChyStorageProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.veltetra.cheyenne.ChyServer;

import org.junit.jupiter.api.Test;

/**
 * The dialog storage component (CheyenneHelper) run through the engine's storage dialog.
 */
class StorageDialogTest {

	/**
	 * Parameters are appended as given, so callers must URL-encode any values themselves.
	 */
	private static HttpResponse<String> storage(String pParameters) throws Exception {
		return ChyServer.send("GET", "/cheyenne?cddid=storage&" + pParameters, null, null);
	}

	@Test
	void saveLoadAndDelete() throws Exception {
		String lSaved = storage("id=memo&action=save&type=fs&filename=memo.txt&data=" + URLEncoder.encode("He said \"hi\"", StandardCharsets.UTF_8)).body();
		// The id is fs: followed by everything up to the next tag.
		Matcher lStorageId = Pattern.compile("<memo_storageid>(fs:[^<]+)</memo_storageid>").matcher(lSaved);
		assertTrue(lStorageId.find(), lSaved);
		String lId = lStorageId.group(1);
		// 12 is the length of He said "hi": 2 + 1 + 4 + 1 + 4 characters.
		assertTrue(lSaved.contains("<memo_filesize>12</memo_filesize><memo_filename>memo.txt</memo_filename><memo_fileid>"), lSaved);
		// The element named by the dialog id holds the storage id and the file name joined by ^^.
		assertTrue(lSaved.contains("<memo>" + lId + "^^memo.txt</memo>"), lSaved);

		String lLoaded = storage("id=memo&action=load&storageid=" + lId).body();
		assertTrue(lLoaded.contains("<memo_content>He said \"hi\"</memo_content>"), lLoaded);

		storage("id=memo&action=delete&storageid=" + lId);
		// The XML declaration and the whitespace after it are stripped before comparing, so only
		// the empty root is left.
		assertEquals("<x/>", storage("id=memo&action=load&storageid=" + lId).body().replaceAll("<\\?xml.*\\?>\\s*", ""));
		// Checks the test database directly, where the row's name column holds the full storage
		// id.
		try (Connection lConnection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
				PreparedStatement lStatement = lConnection.prepareStatement("SELECT count(*) FROM gen_document WHERE name = ?")) {
			lStatement.setString(1, lId);
			ResultSet lCount = lStatement.executeQuery();
			lCount.next();
			assertEquals(0, lCount.getInt(1));
		}
	}

	@Test
	void saveWithoutFilenameOrTypeAndLoadWithoutStorageIdAreRefused() throws Exception {
		// Each request leaves out exactly one required parameter.
		assertTrue(storage("id=m&action=save&type=fs").body().contains("<error>filename is not set</error>"));
		assertTrue(storage("id=m&action=save&filename=a.txt").body().contains("<error>type is not set</error>"));
		assertTrue(storage("id=m&action=load").body().contains("<error>storageid is not set</error>"));
	}
}
