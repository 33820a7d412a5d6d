package nl.evlavel.pdfconversie;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;

/**
 * Stand-in for the Word to PDF conversion, handing on to the XWPF PDF converter.
 */
public class ConvertWordToPdf {

	public static void convert(InputStream pDocx, OutputStream pPdf) throws Exception {
		try (XWPFDocument lDocument = new XWPFDocument(pDocx)) {
			PdfConverter.getInstance().convert(lDocument, pPdf, PdfOptions.create());
		}
	}
}
