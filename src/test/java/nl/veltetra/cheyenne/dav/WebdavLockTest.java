/*
 * Checks WebDAV locking against the running server and the lock routines in the test database.
 * lock() sends LOCK, reads the token from a Depth 0 lockdiscovery PROPFIND and returns the doc_id
 * in the token; lockHolder() asks gen_documents.get_lock for that document's holder. Tests cover a
 * second user refused with 423 until UNLOCK and the engine logging a zero_kb_realtime line on
 * unlocking an empty document. They also check that ChyDavLock throws IllegalStateException when
 * its database lacks the lock routines.
 */
package nl.veltetra.cheyenne.dav;

import static nl.veltetra.cheyenne.ChyServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.veltetra.cheyenne.ChyServer;
import nl.zenvaro.util.ConfigurationProperties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/**
 * WebDAV locks kept in PostgreSQL through ChyDavLock. milton's enterprise LOCK handler answers 500
 * without a milton licence, after the resource has taken the lock; the statuses of LOCK as the
 * holder are therefore not asserted, its effects are.
 */
class WebdavLockTest {

	/**
	 * The %s becomes the user name, written as the lock owner.
	 */
	private static final String LOCK_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
			+ "<D:locktype><D:write/></D:locktype><D:owner>%s</D:owner></D:lockinfo>";

	private static String lock(String pPath, String pUser) throws Exception {
		send("LOCK", pPath, pUser, String.format(LOCK_BODY, pUser), "Content-Type", "text/xml");
		String lDiscovery = send("PROPFIND", pPath, pUser, "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:lockdiscovery/></D:prop></D:propfind>",
				"Depth", "0").body();
		// A token such as opaquelocktoken:doc_id_17 yields 17.
		Matcher lToken = Pattern.compile("opaquelocktoken:doc_id_(\\d+)").matcher(lDiscovery);
		assertTrue(lToken.find(), lDiscovery);
		assertTrue(lDiscovery.contains("<d:owner>" + pUser + "</d:owner>"), lDiscovery);
		return lToken.group(1);
	}

	private static String lockHolder(String pDocId) throws Exception {
		try (Connection lConnection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
				PreparedStatement lStatement = lConnection.prepareStatement("SELECT gen_documents.get_lock(?)")) {
			// The routine returns the holder's user name, or null once the document is unlocked.
			lStatement.setInt(1, Integer.parseInt(pDocId));
			try (ResultSet lResult = lStatement.executeQuery()) {
				lResult.next();
				return lResult.getString(1);
			}
		}
	}

	@Test
	void lockKeepsTheOtherUserOutUntilUnlock() throws Exception {
		// The setup results are not checked; later assertions fail if they went wrong.
		send("MKCOL", "/webdav/Locked", "jan", null);
		send("PUT", "/webdav/Locked/a.txt", "jan", "first");

		String lDocId = lock("/webdav/Locked/a.txt", "jan");
		assertEquals("jan", lockHolder(lDocId));

		// While jan holds the lock, piet's LOCK and PUT both get 423, yet jan's own PUT still
		// replaces the content.
		assertEquals(423, send("LOCK", "/webdav/Locked/a.txt", "piet", String.format(LOCK_BODY, "piet"), "Content-Type", "text/xml").statusCode());
		assertEquals(423, send("PUT", "/webdav/Locked/a.txt", "piet", "other").statusCode());
		send("PUT", "/webdav/Locked/a.txt", "jan", "holder");
		assertEquals("holder", send("GET", "/webdav/Locked/a.txt", "jan", null).body());

		// The Lock-Token header carries the token in angle brackets, rebuilt from the doc id.
		// After 204 no holder is left, so piet can take the lock.
		assertEquals(204, send("UNLOCK", "/webdav/Locked/a.txt", "jan", null, "Lock-Token", "<opaquelocktoken:doc_id_" + lDocId + ">").statusCode());
		assertNull(lockHolder(lDocId));
		lock("/webdav/Locked/a.txt", "piet");
		assertEquals("piet", lockHolder(lDocId));
	}

	@Test
	void unlockOfAnEmptyDocumentTellsTheEngine() throws Exception {
		StringWriter lLog = new StringWriter();
		Logger lEngineLog = Logger.getLogger("nl.evlavel.cheyenne.engine.servlet.CheyenneEngineServlet");
		WriterAppender lAppender = new WriterAppender(new SimpleLayout(), lLog);
		// INFO level lets the engine's info line reach the appender; the level stays set after the
		// test.
		lEngineLog.setLevel(Level.INFO);
		lEngineLog.addAppender(lAppender);
		try {
			send("MKCOL", "/webdav/Empty", "jan", null);
			// The empty body gives the zero-length document whose unlock is logged.
			send("PUT", "/webdav/Empty/empty.txt", "jan", "");
			String lDocId = lock("/webdav/Empty/empty.txt", "jan");

			assertEquals(204, send("UNLOCK", "/webdav/Empty/empty.txt", "jan", null, "Lock-Token", "<opaquelocktoken:doc_id_" + lDocId + ">").statusCode());
			assertTrue(lLog.toString().contains("zero_kb_realtime for document " + lDocId), lLog.toString());
		} finally {
			lEngineLog.removeAppender(lAppender);
		}
	}

	@Test
	void aLockQueryThatFailsIsNoAnswer() throws Exception {
		// a database without the lock routines
		Path lSettings = Files.writeString(ChyServer.work().resolve("nolock.properties"),
				"defaultJdbcConnectionName=nolock\njdbc.nolock.url=jdbc:postgresql://127.0.0.1:5432/postgres\njdbc.nolock.user=postgres\n");
		ConfigurationProperties lPrevious = ConfigurationProperties.get();
		ConfigurationProperties.set(new ConfigurationProperties(new File[] { lSettings.toFile() }));
		try {
			// Both reading and setting a lock must turn the database failure into
			// IllegalStateException.
			assertThrows(IllegalStateException.class, () -> ChyDavLock.getLock(1));
			assertThrows(IllegalStateException.class, () -> ChyDavLock.setLock(1, "jan"));
		} finally {
			ConfigurationProperties.set(lPrevious);
		}
	}
}
