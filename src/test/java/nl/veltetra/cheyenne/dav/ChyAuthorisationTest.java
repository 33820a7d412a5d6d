/*
 * Checks the WebDAV rights of ChyFolderResource. isAuthenticated is tried on entries with chosen
 * create, read, update and delete flags against the shipped webdav.auth masks. A local HttpServer
 * then plays the engine with one folder listing, and the settings are pointed at its port. With
 * milton's thread-locals filled by mocked servlet objects, ChyResourceBuilder builds the folder
 * and its desktop.ini. Their children and text show which entries are left out and how a read-only
 * folder is marked. Settings, thread-locals and the server are reset in finally.
 */
package nl.veltetra.cheyenne.dav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.milton.common.Path;
import io.milton.http.Request;
import io.milton.resource.Resource;
import io.milton.servlet.MiltonServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.util.ConfigurationProperties;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules of the webdav.auth method masks and of the entry rights the engine gives.
 */
class ChyAuthorisationTest {

	/**
	 * Builds a bare folder resource with only the four right flags set.
	 */
	private static ChyFolderResource entry(boolean pCreate, boolean pRead, boolean pUpdate, boolean pDelete) {
		ChyFolderResource lEntry = new ChyFolderResource();
		lEntry.setAuthCreate(pCreate);
		lEntry.setAuthRead(pRead);
		lEntry.setAuthUpdate(pUpdate);
		lEntry.setAuthDelete(pDelete);
		return lEntry;
	}

	@Test
	void masksGrantAMethodByLetterAndRight() {
		// shipped masks: OPTIONS=A, PUT=CU, COPY none
		assertTrue(entry(false, false, false, false).isAuthenticated(Request.Method.OPTIONS));
		// COPY is refused even with every right, because its mask grants nothing.
		assertFalse(entry(true, true, true, true).isAuthenticated(Request.Method.COPY));
		// PUT needs create or update: read plus delete is not enough, while update alone or create
		// alone is.
		assertFalse(entry(false, true, false, true).isAuthenticated(Request.Method.PUT));
		assertTrue(entry(false, false, true, false).isAuthenticated(Request.Method.PUT));
		assertTrue(entry(true, false, false, false).isAuthenticated(Request.Method.PUT));
	}

	@Test
	void entriesWithoutRightsAreLeftOutAndAFolderWithoutUpdateRightIsReadOnly() throws Exception {
		HttpServer lEngine = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same answer. Folder F has create, read and delete but no update; its
		// subfolder has no rights at all, and document r.txt has read.
		lEngine.createContext("/", pExchange -> {
			byte[] lAnswer = ("<x><diag><folder name=\"F\" auth_create=\"1\" auth_read=\"1\" auth_update=\"0\" auth_delete=\"1\">"
					+ "<folder name=\"NoRights\" auth_create=\"0\" auth_read=\"0\" auth_update=\"0\" auth_delete=\"0\"/>"
					+ "<document name=\"r.txt\" doc_id=\"5\" url=\"http://127.0.0.1/d\" size=\"3\" auth_read=\"1\"/></folder></diag></x>")
					.getBytes(StandardCharsets.UTF_8);
			pExchange.getResponseHeaders().add("Content-Type", "text/xml");
			// The length sent is the exact byte count of the answer written next.
			pExchange.sendResponseHeaders(200, lAnswer.length);
			pExchange.getResponseBody().write(lAnswer);
			pExchange.close();
		});
		lEngine.start();
		ConfigurationProperties lPrevious = ConfigurationProperties.get();
		try {
			Properties lSettings = new Properties();
			try (InputStream lIn = getClass().getClassLoader().getResourceAsStream("configuration.properties")) {
				lSettings.load(lIn);
			}
			// Only the engine port changes, so the resource code's engine calls reach the local
			// server.
			lSettings.setProperty("Cheyenne.port", String.valueOf(lEngine.getAddress().getPort()));
			File lFile = File.createTempFile("engine", ".properties");
			try (OutputStream lOut = new FileOutputStream(lFile)) {
				lSettings.store(lOut, null);
			}
			ConfigurationProperties.set(new ConfigurationProperties(new File[] { lFile }));
			// Stubs the context path and session id that the resource code asks for through
			// milton's thread-locals.
			HttpServletRequest lRequest = mock(HttpServletRequest.class);
			HttpSession lSession = mock(HttpSession.class);
			when(lRequest.getContextPath()).thenReturn("/chy");
			when(lRequest.getSession()).thenReturn(lSession);
			when(lSession.getId()).thenReturn("session");
			MiltonServlet.setThreadlocals(lRequest, mock(HttpServletResponse.class));

			List<String> lChildren = new ArrayList<>();
			for (Resource lChild : ((ChyFolderResource) new ChyResourceBuilder().build(Path.path("/F"))).getChildren()) {
				lChildren.add(lChild.getName());
			}
			// NoRights, having no rights, is left out; r.txt stays.
			assertEquals(List.of("r.txt"), lChildren);

			ByteArrayOutputStream lIni = new ByteArrayOutputStream();
			((DesktopIniResource) new ChyResourceBuilder().build(Path.path("/F/desktop.ini"))).sendContent(lIni, null, null, null);
			// Without the update right, the tip and the localized name get a [Read only] suffix.
			assertEquals("[.ShellClassInfo]\r\nInfoTip=F [Read only]\r\nLocalizedResourceName=F [Read only]\r\n"
					+ "IconResource=%SystemRoot%\\system32\\SHELL32.dll,47\r\nIconFile=favicon.ico\r\nIconIndex=0\r\n", lIni.toString());
		} finally {
			MiltonServlet.clearThreadlocals();
			ConfigurationProperties.set(lPrevious);
			lEngine.stop(0);
		}
	}
}
