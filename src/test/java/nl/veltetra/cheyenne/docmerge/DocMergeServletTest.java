/*
 * Tests the /docmerge servlet over HTTP. A DOCX template is uploaded to the fs storage, and its
 * storage id plus data fields go into the query string. The underscore parameters steer the merge,
 * while name and city end up in the text. The merged answer is checked as DOCX, by the text of
 * word/document.xml, and as PDF, by text extracted with the com.lowagie PdfTextExtractor.
 */
package nl.veltetra.cheyenne.docmerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.veltetra.cheyenne.ChyServer;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The engine's data merged into a stored DOCX template, as DOCX and as PDF.
 */
class DocMergeServletTest {

	/**
	 * Each call makes a new HttpClient, and the body is kept as bytes because the answer is a
	 * binary document.
	 */
	private static HttpResponse<byte[]> merge(String pQuery) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ChyServer.base() + "/docmerge?" + pQuery)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	private static String storedTemplate() throws Exception {
		// Each call uploads the template again and takes the storage id from the StorageID
		// response header; orElseThrow fails the test if that header is missing.
		return ChyServer.upload("fs", "letter.docx", Files.readAllBytes(Paths.get("stubs/templates/letter.docx"))).headers().firstValue("StorageID").orElseThrow();
	}

	@Test
	void mergesTheDataIntoADocx() throws Exception {
		// nanoTime makes the file name unique, so the temp-directory check below can only match
		// files of this request.
		String lName = "letter" + System.nanoTime();
		HttpResponse<byte[]> lMerged = merge("_fileName=" + lName + "&_storageId=" + storedTemplate() + "&name=Jan&city=Delft");
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", lMerged.headers().firstValue("Content-Type").orElseThrow());
		// the data and merged files are gone once the answer is sent
		try (Stream<Path> lTemp = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
			assertFalse(lTemp.anyMatch(lFile -> lFile.getFileName().toString().startsWith(lName)));
		}

		String lText = "";
		try (ZipInputStream lDocx = new ZipInputStream(new ByteArrayInputStream(lMerged.body()))) {
			for (ZipEntry lEntry = lDocx.getNextEntry(); lEntry != null; lEntry = lDocx.getNextEntry()) {
				if (lEntry.getName().equals("word/document.xml")) {
					// Removing every tag joins text split over several runs, and paragraphs join
					// with no separator, which gives "Dear Jan,Welcome to Delft.".
					lText = new String(lDocx.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]+>", "");
				}
			}
		}
		assertTrue(lText.contains("Dear Jan,Welcome to Delft."), lText);
	}

	@Test
	void rendersAsPdf() throws Exception {
		HttpResponse<byte[]> lMerged = merge("_fileName=letter&_storageId=" + storedTemplate() + "&name=Jan&city=Delft&_renderAs=PDF");
		assertEquals("application/pdf", lMerged.headers().firstValue("Content-Type").orElseThrow());

		String lText = new PdfTextExtractor(new PdfReader(lMerged.body())).getTextFromPage(1);
		assertTrue(lText.contains("Dear Jan,") && lText.contains("Welcome to Delft."), lText);
	}

	@Test
	void refusesWithoutFileNameOrStorageIdBeforeAnyHeader() throws Exception {
		// One query lacks _fileName and the other lacks _storageId. Both must fail with 500 and no
		// Content-Disposition header, which shows the check runs before the attachment header is
		// set.
		for (String lQuery : new String[] { "_storageId=fs:x", "_fileName=letter" }) {
			HttpResponse<byte[]> lRefused = merge(lQuery);
			assertEquals(500, lRefused.statusCode());
			assertFalse(lRefused.headers().firstValue("Content-Disposition").isPresent());
		}
	}
}
