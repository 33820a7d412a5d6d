package nl.evlavel.cheyenne.engine.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.veltetra.cheyenne.ChyStorageProvider.CheyenneHelper;
import nl.veltetra.cheyenne.dialog.dataset.DialogUitlDataset;
import nl.veltetra.xam.engine.DialogOperation;
import nl.veltetra.xam.engine.Operation;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the Cheyenne engine, reached over HTTP in the same web application as in
 * production. /cheyenne answers the dialogs the services call (documents.dav*, calendars, storage,
 * any other as its request parameters with the dataset's fields) as text/xml;
 * /jsp/callDocstore.jsp streams the document at url; /docstore keeps the documents' bytes. All
 * state is in memory: an empty root folder at start, the calendars of init-param "calendars"
 * (name=view,...). Its documents are numbered from 1 at each start, so the WebDAV locks of an
 * earlier start (gen_documents.dav_lock) are cleared when it starts.
 */
public class CheyenneEngineServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger log4j = Log4jUtil.createLogger();

	/** A folder or a document of the document tree */
	private static class Entry {
		String iName;
		Entry iParent;
		Map<String, Entry> iChildren;
		int iDocId;
		byte[] iContent = new byte[0];
		Date iCreated = new Date();
		Date iModified = iCreated;
	}

	private final Entry iRoot = folder("", null);

	private int iDocCount = 0;

	/** view of each calendar name */
	private final Map<String, String> iCalendars = new LinkedHashMap<>();

	/** items of each calendar view, by uid */
	private final Map<String, Map<String, Map<String, String>>> iItems = new LinkedHashMap<>();

	@Override
	public void init() throws ServletException {
		String lCalendars = getInitParameter("calendars");
		if (lCalendars != null) {
			for (String lCalendar : lCalendars.split(",")) {
				String[] lNameView = lCalendar.trim().split("=");
				iCalendars.put(lNameView[0], lNameView[1]);
				iItems.put(lNameView[1], new LinkedHashMap<>());
			}
		}
		JdbcConnectionPool lPool = JdbcConnectionPoolFactory.getConnectionPool(ConfigurationProperties.get().get("defaultJdbcConnectionName"));
		Connection lConnection = lPool.borrowConnection();
		try (Statement lStatement = lConnection.createStatement()) {
			log4j.info("Cleared " + lStatement.executeUpdate("DELETE FROM gen_documents.dav_lock") + " WebDAV locks of an earlier start");
			lConnection.commit();
		} catch (SQLException e) {
			throw new ServletException(e);
		} finally {
			lPool.returnConnection(lConnection);
		}
	}

	@Override
	protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
		String lServletPath = pRequest.getServletPath();
		if (lServletPath.equals("/jsp/callDocstore.jsp")) {
			// not synchronized: the document is read through /docstore of this servlet
			pResponse.setContentType(pRequest.getParameter("mimeType"));
			try (InputStream lIn = new URL(pRequest.getParameter("url")).openStream()) {
				IOUtil.copy(lIn, pResponse.getOutputStream());
			}
			return;
		}
		synchronized (this) {
			if (lServletPath.equals("/docstore")) {
				docstore(pRequest, pResponse);
			} else {
				answer(pResponse, dialog(pRequest, pResponse));
			}
		}
	}

	private void docstore(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
		Entry lDocument = findDocument(iRoot, Integer.parseInt(pRequest.getParameter("doc")));
		if (lDocument == null) {
			pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		pResponse.setContentType("application/octet-stream");
		pResponse.setContentLength(lDocument.iContent.length);
		if (!pRequest.getMethod().equals("HEAD")) {
			pResponse.getOutputStream().write(lDocument.iContent);
		}
	}

	@Override
	protected synchronized void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
		Map<String, String> lFields = new LinkedHashMap<>();
		byte[] lFile = null;
		try {
			for (FileItem lItem : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(pRequest)) {
				if (lItem.isFormField()) {
					lFields.put(lItem.getFieldName(), lItem.getString("UTF-8"));
				} else {
					lFile = lItem.get();
				}
			}
		} catch (FileUploadException e) {
			throw new ServletException(e);
		}
		if (pRequest.getServletPath().equals("/docstore")) {
			// store a document's new content, from its url or its new version url
			Entry lDocument = findDocument(iRoot, Integer.parseInt(pRequest.getParameter("doc")));
			if (lDocument == null || lFile == null) {
				pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			lDocument.iContent = lFile;
			lDocument.iModified = new Date();
			pResponse.getWriter().print("ok");
			return;
		}
		// a calendar item saved with the uid it is given
		Map<String, Map<String, String>> lItems = iItems.get(lFields.get("cddid"));
		if (lItems == null) {
			pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Map<String, String> lItem = lItems.computeIfAbsent(lFields.get("uid"), k -> new LinkedHashMap<>());
		lItem.putIfAbsent("id", String.valueOf(++iDocCount));
		lItem.putAll(lFields);
		lItem.put("modified", calendarDate(new Date()));
		answer(pResponse, result(0));
	}

	private Element dialog(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException {
		String lDialog = String.valueOf(pRequest.getParameter("cddid"));
		Element lAnswer = DocumentHelper.createElement("x");
		switch (lDialog) {
			case "documents.dav":
				return documentsDav(pRequest, lAnswer);
			case "documents.dav_rename":
				return result(rename(pRequest));
			case "documents.dav_delete":
				Entry lEntry = entry(pRequest);
				if (lEntry == null || lEntry == iRoot) {
					return result(1);
				}
				lEntry.iParent.iChildren.remove(lEntry.iName);
				return result(0);
			case "documents.zero_kb_realtime":
				Entry lDocument = findDocument(iRoot, Integer.parseInt(pRequest.getParameter("P_DOC_ID")));
				log4j.info("zero_kb_realtime for document " + pRequest.getParameter("P_DOC_ID"));
				return result(lDocument != null && lDocument.iContent.length == 0 ? 0 : 1);
			case "calendars.list_calendars":
				Element lList = lAnswer.addElement("calendars");
				for (Map.Entry<String, String> lCalendar : iCalendars.entrySet()) {
					rights(lList.addElement("calendar").addAttribute("name", lCalendar.getKey()).addAttribute("view", lCalendar.getValue())
							.addAttribute("etag", String.valueOf(iItems.get(lCalendar.getValue()).hashCode())));
				}
				return lAnswer;
			case "storage":
				return storage(pRequest, pResponse, lAnswer);
			default:
				if (iItems.containsKey(lDialog)) {
					Element lJson = lAnswer.addElement("json");
					for (Map<String, String> lItem : iItems.get(lDialog).values()) {
						Element lElement = rights(lJson.addElement("item"));
						for (String lField : new String[] { "id", "uid", "name", "date_from", "date_to", "modified", "desc", "all_day" }) {
							if (lItem.get(lField) != null) {
								lElement.addElement(lField).setText(lItem.get(lField));
							}
						}
					}
					return lAnswer;
				}
				return generic(pRequest, pResponse, lAnswer);
		}
	}

	/**
	 * The entry at path, made first when create is folder or true and its parent folder exists.
	 */
	private Element documentsDav(HttpServletRequest pRequest, Element pAnswer) {
		String lPath = pRequest.getParameter("path");
		Entry lEntry = find(lPath);
		String lCreate = pRequest.getParameter("create");
		int lSlash = lPath.lastIndexOf('/');
		Entry lParent = lSlash < 0 ? null : find(lPath.substring(0, lSlash));
		if (lEntry == null && lCreate != null && lParent != null && lParent.iChildren != null) {
			String lName = lPath.substring(lSlash + 1);
			lEntry = lCreate.equals("folder") ? folder(lName, lParent) : new Entry();
			if (lEntry.iChildren == null) {
				lEntry.iName = lName;
				lEntry.iParent = lParent;
				lEntry.iDocId = ++iDocCount;
			}
			lParent.iChildren.put(lName, lEntry);
			lParent.iModified = new Date();
		}
		Element lDiag = pAnswer.addElement("diag");
		if (lEntry != null) {
			Element lElement = describe(lDiag, lEntry, pRequest);
			if (lEntry.iChildren != null) {
				for (Entry lChild : lEntry.iChildren.values()) {
					describe(lElement, lChild, pRequest);
				}
			}
		}
		return pAnswer;
	}

	/**
	 * Moves the document P_DOC_ID or the entry at P_PATH into folder P_NEW_PATH (else its own) as
	 * P_NEW_NAME.
	 */
	private int rename(HttpServletRequest pRequest) {
		Entry lEntry = entry(pRequest);
		String lNewPath = pRequest.getParameter("P_NEW_PATH");
		String lNewName = pRequest.getParameter("P_NEW_NAME");
		if (lEntry == null || lEntry == iRoot || lNewName == null || lNewName.isEmpty()) {
			return 1;
		}
		Entry lTarget = lNewPath == null ? lEntry.iParent : find(lNewPath);
		for (Entry lAncestor = lTarget; lAncestor != null; lAncestor = lAncestor.iParent) {
			if (lAncestor == lEntry) {
				return 1;
			}
		}
		if (lTarget == null || lTarget.iChildren == null || (lTarget.iChildren.containsKey(lNewName) && lTarget.iChildren.get(lNewName) != lEntry)) {
			return 1;
		}
		lEntry.iParent.iChildren.remove(lEntry.iName);
		lEntry.iName = lNewName;
		lEntry.iParent = lTarget;
		lTarget.iChildren.put(lNewName, lEntry);
		return 0;
	}

	/**
	 * Runs the storage component the way a compiled dialog does and answers its dialog variables.
	 */
	private Element storage(HttpServletRequest pRequest, HttpServletResponse pResponse, Element pAnswer) {
		Dialog lDialog = new Dialog(new Context(pRequest, pResponse));
		try {
			CheyenneHelper lHelper = new CheyenneHelper(lDialog);
			lHelper.setId(pRequest.getParameter("id"));
			lHelper.setFilename(pRequest.getParameter("filename"));
			lHelper.setType(pRequest.getParameter("type"));
			lHelper.setAction(pRequest.getParameter("action"));
			lHelper.setStorageId(pRequest.getParameter("storageid"));
			lHelper.start();
			if (pRequest.getParameter("data") != null) {
				lHelper.setData(pRequest.getParameter("data"));
			}
			lHelper.finish();
		} catch (CheyenneEngineException | IllegalArgumentException e) {
			pResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			pAnswer.addElement("error").setText(e.getMessage());
		}
		for (Map.Entry<String, Object> lVariable : lDialog.getVariables().entrySet()) {
			pAnswer.addElement(lVariable.getKey()).setText(String.valueOf(lVariable.getValue()));
		}
		return pAnswer;
	}

	/**
	 * Each request parameter as an element, then the fields of the dataset's operations run on the
	 * live request.
	 */
	private Element generic(HttpServletRequest pRequest, HttpServletResponse pResponse, Element pAnswer) throws ServletException {
		for (Map.Entry<String, String[]> lParameter : pRequest.getParameterMap().entrySet()) {
			pAnswer.addElement(lParameter.getKey()).setText(lParameter.getValue()[0]);
		}
		DialogUitlDataset lDataset = new DialogUitlDataset();
		try {
			for (String lName : lDataset.listOperations()) {
				Operation lOperation = lDataset.getOperation(lName);
				((DialogOperation) lOperation).setDialog(new Dialog(new Context(pRequest, pResponse)));
				for (Map.Entry<String, List<Object>> lField : lOperation.executeAsValueMap().entrySet()) {
					pAnswer.addElement(lField.getKey()).setText(String.valueOf(lField.getValue().get(0)));
				}
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		return pAnswer;
	}

	private Element describe(Element pParent, Entry pEntry, HttpServletRequest pRequest) {
		SimpleDateFormat lFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		lFormat.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
		Element lElement = pParent.addElement(pEntry.iChildren != null ? "folder" : "document").addAttribute("name", pEntry.iName)
				.addAttribute("created", lFormat.format(pEntry.iCreated)).addAttribute("modified", lFormat.format(pEntry.iModified));
		if (pEntry.iChildren == null) {
			String lUrl = pRequest.getScheme() + "://" + pRequest.getServerName() + ":" + pRequest.getServerPort() + pRequest.getContextPath()
					+ "/docstore?doc=" + pEntry.iDocId;
			lElement.addAttribute("doc_id", String.valueOf(pEntry.iDocId)).addAttribute("url", lUrl)
					.addAttribute("new_version_url", lUrl + "&version=new").addAttribute("size", String.valueOf(pEntry.iContent.length));
		}
		return rights(lElement);
	}

	private static Element rights(Element pElement) {
		return pElement.addAttribute("auth_create", "1").addAttribute("auth_read", "1").addAttribute("auth_update", "1")
				.addAttribute("auth_delete", "1");
	}

	private static Element result(int pResult) {
		Element lAnswer = DocumentHelper.createElement("x");
		lAnswer.addElement("diag").addElement("result").setText(String.valueOf(pResult));
		return lAnswer;
	}

	private static void answer(HttpServletResponse pResponse, Element pAnswer) throws IOException {
		Document lDocument = DocumentHelper.createDocument(pAnswer);
		pResponse.setContentType("text/xml; charset=UTF-8");
		pResponse.getWriter().print(lDocument.asXML());
	}

	private static String calendarDate(Date pDate) {
		SimpleDateFormat lFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		lFormat.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
		return lFormat.format(pDate);
	}

	private static Entry folder(String pName, Entry pParent) {
		Entry lFolder = new Entry();
		lFolder.iName = pName;
		lFolder.iParent = pParent;
		lFolder.iChildren = new LinkedHashMap<>();
		return lFolder;
	}

	/** The document P_DOC_ID, else the entry at P_PATH */
	private Entry entry(HttpServletRequest pRequest) {
		String lDocId = pRequest.getParameter("P_DOC_ID");
		return lDocId != null ? findDocument(iRoot, Integer.parseInt(lDocId)) : find(pRequest.getParameter("P_PATH"));
	}

	private Entry find(String pPath) {
		Entry lEntry = iRoot;
		for (String lPart : pPath.split("/")) {
			if (lPart.isEmpty()) {
				continue;
			}
			lEntry = lEntry.iChildren == null ? null : lEntry.iChildren.get(lPart);
			if (lEntry == null) {
				return null;
			}
		}
		return lEntry;
	}

	private static Entry findDocument(Entry pFolder, int pDocId) {
		for (Entry lChild : new ArrayList<>(pFolder.iChildren.values())) {
			Entry lFound = lChild.iChildren != null ? findDocument(lChild, pDocId) : (lChild.iDocId == pDocId ? lChild : null);
			if (lFound != null) {
				return lFound;
			}
		}
		return null;
	}
}
