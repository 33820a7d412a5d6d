package nl.veltetra.docmerge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.deepoove.poi.XWPFTemplate;

/**
 * Stand-in for the document merge engine: fills the {{name}} placeholders of a DOCX template with
 * the text of the elements of the same name in the XML data feed, handing on to poi-tl.
 */
public class DocMerge {

	public void merge(File pTemplate, File pXmlData, String pOutPath) throws Exception {
		Map<String, Object> lData = new HashMap<>();
		collect(new SAXReader().read(pXmlData).getRootElement(), lData);
		try (XWPFTemplate lTemplate = XWPFTemplate.compile(pTemplate).render(lData); OutputStream lOut = new FileOutputStream(pOutPath)) {
			lTemplate.write(lOut);
		}
	}

	private void collect(Element pElement, Map<String, Object> pData) {
		for (Element lChild : pElement.elements()) {
			pData.put(lChild.getName(), lChild.getTextTrim());
			collect(lChild, pData);
		}
	}
}
