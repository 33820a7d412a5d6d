/*
 * Runs CheyenneCompiler on a storage dialog in two ways. Through main on an example XML file, with
 * System.out captured, it must print one import and then CheyenneHelper calls in a fixed order:
 * setters, start, setData and finish. Through compile on an in-memory element that has no action
 * attribute, it must fail.
 */
package nl.evlavel.cheyenne.compiler.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import nl.evlavel.cheyenne.compiler.CheyenneCompiler;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/**
 * The STORAGE node and its statement node, compiled by the compiler stand-in.
 */
class CheyenneNode_storageTest {

	@Test
	void exampleDialogCompilesToTheHelperStatements() throws Exception {
		PrintStream lOut = System.out;
		ByteArrayOutputStream lPrinted = new ByteArrayOutputStream();
		System.setOut(new PrintStream(lPrinted, true));
		try {
			// The dialog path is relative to the working folder, so the test must run from the
			// project root.
			CheyenneCompiler.main(new String[] { "stubs/dialogs/storage.xml" });
		} finally {
			System.setOut(lOut);
		}
		// The element's quotes come out escaped as \" inside the setData string literal, and the
		// whole printed text must match exactly.
		assertEquals("import nl.veltetra.cheyenne.ChyStorageProvider.CheyenneHelper;\n\n"
				+ "CheyenneHelper lTextfile1 = new CheyenneHelper(this);\n"
				+ "lTextfile1.setId(\"note\");\n"
				+ "lTextfile1.setFilename(\"note.txt\");\n"
				+ "lTextfile1.setType(\"fs\");\n"
				+ "lTextfile1.setAction(\"save\");\n"
				+ "lTextfile1.start();\n"
				+ "lTextfile1.setData(\"He said \\\"hello\\\"\");\n"
				+ "lTextfile1.finish();\n", lPrinted.toString());
	}

	@Test
	void storageWithoutActionStopsTheCompiler() throws Exception {
		IllegalArgumentException lError = assertThrows(IllegalArgumentException.class,
				() -> new CheyenneCompiler("d.xml").compile(DocumentHelper.parseText("<d><storage id=\"n\" type=\"fs\">x</storage></d>").getRootElement()));
		assertEquals("Action is one of: read, write or delete", lError.getMessage());
	}
}
