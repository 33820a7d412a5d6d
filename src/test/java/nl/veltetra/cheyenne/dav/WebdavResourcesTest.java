/*
 * Checks the WebDAV extras over HTTP through ChyServer.send. It covers the desktop.ini answered
 * for a folder and readme files kept under webdav.readme in the server's work directory. It also
 * checks that permission depends on the method and that PROPPATCH accepts a custom property.
 */
package nl.veltetra.cheyenne.dav;

import static nl.veltetra.cheyenne.ChyServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import nl.veltetra.cheyenne.ChyServer;

import org.junit.jupiter.api.Test;

/**
 * desktop.ini, readme files, method rights and PROPPATCH over HTTP.
 */
class WebdavResourcesTest {

	@Test
	void desktopIniNamesTheFolder() throws Exception {
		send("MKCOL", "/webdav/Shell", "jan", null);

		// For folder Shell the body has three CRLF-ended lines, and the folder name appears as
		// both InfoTip and LocalizedResourceName.
		assertEquals("[.ShellClassInfo]\r\nInfoTip=Shell\r\nLocalizedResourceName=Shell\r\n", send("GET", "/webdav/Shell/desktop.ini", "jan", null).body());
	}

	@Test
	void readmeFileIsServedInEveryFolderAndReplacesADocumentOfItsName() throws Exception {
		send("MKCOL", "/webdav/Readme", "jan", null);
		send("PUT", "/webdav/Readme/about.txt", "jan", "the document");
		// The readme is written after about.txt was stored by PUT, so the GET below shows that the
		// readme wins over the stored document.
		Path lReadme = ChyServer.work().resolve("webdav.readme");
		Files.createDirectories(lReadme);
		Files.write(lReadme.resolve("about.txt"), "the readme".getBytes());

		assertEquals("the readme", send("GET", "/webdav/Readme/about.txt", "jan", null).body());
		// Folder Shell holds no about.txt of its own, yet the same readme text is answered there.
		assertEquals("the readme", send("GET", "/webdav/Shell/about.txt", "jan", null).body());
		String lListing = send("GET", "/webdav/Readme/", "jan", null).body();
		// The listing shows each entry with its resource class in parentheses, so the readme class
		// must also take the document's place in the listing.
		assertTrue(lListing.contains("about.txt(nl.veltetra.cheyenne.dav.ChyReadmeResource)"), lListing);
	}

	@Test
	void aMethodWithAMaskIsAllowedAndOneWithoutIsRefused() throws Exception {
		send("MKCOL", "/webdav/Rights", "jan", null);
		send("PUT", "/webdav/Rights/a.txt", "jan", "a");

		// On the same document PROPFIND gets 207 and COPY gets 403, so the refusal depends on the
		// method, not on the document.
		assertEquals(207, send("PROPFIND", "/webdav/Rights/a.txt", "jan", null, "Depth", "0").statusCode());
		assertEquals(403, send("COPY", "/webdav/Rights/a.txt", "jan", null, "Destination", ChyServer.base() + "/webdav/Rights/b.txt").statusCode());
	}

	@Test
	void proppatchAcceptsACustomProperty() throws Exception {
		send("MKCOL", "/webdav/Props", "jan", null);
		send("PUT", "/webdav/Props/a.txt", "jan", "a");

		String lAnswer = send("PROPPATCH", "/webdav/Props/a.txt", "jan", "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:schemas-microsoft-com:\">"
				+ "<D:set><D:prop><Z:Win32FileAttributes>00000020</Z:Win32FileAttributes></D:prop></D:set></D:propertyupdate>").body();
		// The answer uses lower-case d: prefixes and lists the set property as an empty element
		// with status 200.
		assertTrue(lAnswer.contains("Win32FileAttributes/></d:prop><d:status>HTTP/1.1 200 OK</d:status>"), lAnswer);
	}
}
