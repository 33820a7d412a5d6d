/*
 * Checks that DocstoreMetadataToCsv turns a docstore layout into a CSV-like listing. The layout is
 * a folder named by a sibling .properties file, holding a file and that file's own .properties.
 * The test points the tool at a temporary folder with that layout, captures System.out around
 * main, and expects two lines, the second being the file's row.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class DocstoreMetadataToCsvTest {

	@Test
	void printsARowPerStoredFile() throws Exception {
		// a root relative to the working folder, as "." is
		Path lRoot = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "docstore");
		// The folder D1 gets its display name reports from the sibling D1.properties written next.
		Path lFolder = Files.createDirectories(lRoot.resolve("D1"));
		Files.writeString(lRoot.resolve("D1.properties"), "name=reports\n");
		Files.writeString(lFolder.resolve("F1"), "quarter");
		Files.writeString(lFolder.resolve("F1.properties"), "name=q1.txt\ncontentType=text/plain\n");
		PrintStream lOut = System.out;
		ByteArrayOutputStream lPrinted = new ByteArrayOutputStream();
		// Output is buffered here and checked after main returns, with autoflush so nothing is
		// left in the PrintStream.
		System.setOut(new PrintStream(lPrinted, true));
		try {
			// The root is a static field that must be set before main runs, and it stays set after
			// this test.
			DocstoreMetadataToCsv.root = lRoot.toString();
			DocstoreMetadataToCsv.main(new String[0]);
		} finally {
			// Restoring System.out in finally keeps later tests printing to the console even if
			// main throws.
			System.setOut(lOut);
		}
		String[] lLines = lPrinted.toString().split("\\R");
		assertEquals(2, lLines.length);
		// The row holds the id F1, the path /D1/F1, the name and type from F1.properties, the
		// folder name reports with a leading backslash, and 7, the length of "quarter".
		assertEquals("\"F1\";\"/D1/F1\";\"q1.txt\";\"\\reports\";\"text/plain\";\"7\"", lLines[1]);
	}
}
