/*
 * Answers an HTTP GET with a document built from a stored template and XML data. doGet checks the
 * _fileName and _storageId parameters, sets the response headers and builds a URL to the local
 * "cheyenne" endpoint from every request parameter. merge fetches the XML from that URL under the
 * caller's session cookie, saves it to a temp file and has DocMerge fill the template chosen by
 * _storageId into a temp .docx. doGet then streams that .docx as it is, or converted to PDF, and
 * deletes it.
 */
package nl.veltetra.cheyenne.docmerge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.veltetra.cheyenne.ChyStorageProvider.StorageProvider;
import nl.veltetra.docmerge.DocMerge;
import nl.evlavel.pdfconversie.ConvertWordToPdf;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DocMergeServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  private static Logger log4j = Log4jUtil.createLogger();

  /** enum for docmerge renderType. */
  enum RenderType
  {
    /**
     * DOCX is the default; PDF is chosen only when _renderAs equals "PDF", ignoring case.
     */
    DOCX, PDF
  }

  /** Start docmerge engine.
   * @param url url of the xml data
   * @param diskId diskId
   * @param out output name
   * @param fileName file name
   * @param sessionId session id
   * @throws DocMergeException if docmerging was unsuccesful
   */
  public void merge(String url, String diskId, File out, String fileName, String sessionId) 
    throws DocMergeException {
    // Declared before the try so the finally block can reach them whichever step throws.
    InputStream xml = null;
    InputStream template = null;
    File xmlDoc = null;
    FileWriter writer = null;
    try {
      URL uri = new URL(url);
      java.net.URLConnection uriConn = uri.openConnection();
      // Sending the session id lets the XML request run in the same servlet session as the caller.
      String cookie = "JSESSIONID="+sessionId;
      uriConn.setRequestProperty("Cookie", cookie);
      uriConn.connect();

      // eerst xmlzaken tot xml-file verwerken
      xmlDoc = File.createTempFile(new File(fileName + ".xml").getName(), ".xmltmp", null);
      xmlDoc.deleteOnExit();
      writer = new FileWriter(xmlDoc);
      xml = uriConn.getInputStream();
      IOUtil.copy(xml, writer);
      // Closing the writer here flushes all XML to disk before DocMerge reads xmlDoc.
      writer.close();
      StorageProvider sp = new StorageProvider();
      // diskId selects the stored template file whose local path is handed to DocMerge.
      FileContainer fileContainer = sp.getFileContainer(diskId);
      DocMerge merge = new DocMerge();
      File templateDoc = new File(fileContainer.getLocalPathName());
      template = fileContainer.getInputStream();
      merge.merge(templateDoc, xmlDoc, out.getAbsolutePath()); 
    }
    catch (Throwable e) {
      e.printStackTrace();
      String msg = String.format("Error during merge, url %s, diskId: %s, fileName: %s", url, diskId, fileName);
      log4j.error(msg, e);
      throw new DocMergeException(msg, e);
    }
    finally {
      IOUtil.close(xml);
      IOUtil.close(template);
      IOUtil.close(writer);
      // Removes the XML temp file on success and on failure; deleteOnExit only matters if this
      // line is never reached.
      if (xmlDoc != null)
        xmlDoc.delete();
    }
  }

  /** do get.
   * @param pReq request
   * @param pResp response
   * @throws ServletException if a required parameter is missing or merging failed
   * @throws IOException if some io-error occurred
   */
  protected void doGet(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException 
  {
    System.setProperty("org.apache.poi.util.POILogger", "org.apache.poi.util.CommonsLogger");
    String url = null;
    String diskId = null;
    String fileName = null;
    RenderType renderType = RenderType.DOCX;
    File mergedDoc = null;
    // A missing or empty required parameter aborts before any header is set.
    if (pReq.getParameter("_fileName") == null || pReq.getParameter("_fileName").isEmpty())
      throw new ServletException("_fileName parameter not set!");
    else 
      fileName = pReq.getParameter("_fileName");
    if (pReq.getParameter("_storageId")  == null || pReq.getParameter("_storageId").isEmpty())
      throw new ServletException("_storageId parameter not set!");
    else
      diskId = pReq.getParameter("_storageId");
    if (pReq.getParameter("_renderAs") != null && pReq.getParameter("_renderAs").equalsIgnoreCase("PDF"))
      renderType = RenderType.PDF;
    
    if (renderType == RenderType.DOCX)
      pResp.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    else
      pResp.setContentType("application/pdf");
    // CR and LF are removed so the file name stays on one header line.
    pResp.addHeader("Content-Disposition", "inline;filename=" + fileName.replaceAll("[\\r\\n]", ""));
    pResp.setHeader("Pragma", "anytextexeptno-cache,true");
    pResp.setHeader("Cache-Control", "max-arg=0");
    url = getUrlFromRequest(pReq);
    try {
      // The .docx is always produced first, because the PDF branch converts it.
      mergedDoc = getTempFile(fileName + ".docx");
      merge(url, diskId, mergedDoc, fileName, pReq.getSession().getId());
    }
    catch (DocMergeException e) {
      // A failed merge leaves the temp file behind, so it is deleted before rethrowing.
      mergedDoc.delete();
      throw new ServletException("ERROR", e);
    }
    log4j.info("RenderType"+renderType);
    
    if (renderType == RenderType.PDF) {
      FileInputStream docIn = new FileInputStream(mergedDoc);
      try {
        // Any conversion exception is wrapped in an IOException so doGet keeps its declared
        // throws.
        ConvertWordToPdf.convert(docIn, pResp.getOutputStream());
      } 
      catch (Exception e) { 
        throw new IOException(e);
      }
      finally {
        // Both branches close the input and delete the merged file whether or not writing the
        // response succeeds.
        docIn.close();
        mergedDoc.delete();
      }
    }
    else {
      FileInputStream in = new FileInputStream(mergedDoc);
      try {
        IOUtil.copy(in, pResp.getOutputStream());
      }
      finally {
        in.close();
        mergedDoc.delete();
      }
    }
    return;
  }  

  /** get url from http request.
   * @param pReq original request
   * @return string representing url
   * @throws UnsupportedEncodingException if the encoding is not supported
   */
  private String getUrlFromRequest(HttpServletRequest pReq) throws UnsupportedEncodingException {
    // Builds LOCAL_BASE + "cheyenne?" followed by one "key=value&" pair per value. For example
    // _fileName=a b and _storageId=7 give "…cheyenne?_fileName=a+b&_storageId=7&", with the pairs
    // in map iteration order. "cheyenne" is appended directly, so LOCAL_BASE must end where that
    // path segment starts.
    StringBuilder url = new StringBuilder();
    String localBase = ConfigurationProperties.get().get("LOCAL_BASE");
    url.append(localBase);
    url.append("cheyenne");
    url.append("?");
    Map<String, String[]> params = pReq.getParameterMap();
    for (Map.Entry<String, String[]> param: params.entrySet()) {
      for (String p: param.getValue()) {
        // A parameter with several values is repeated once per value, and keys and values are
        // URL-encoded as UTF-8.
        url.append(URLEncoder.encode(param.getKey(), "UTF-8"));
        url.append("=");
        url.append(URLEncoder.encode(p, "UTF-8"));
        url.append("&");
      }
    }
    return url.toString();
  }

  /** get temp file.
   * @param fileName fileName
   * @return file 
   * @throws IOException if some io-error occurred
   */
  private File getTempFile(String fileName) throws IOException {
    File tempFile;
    // The caller deletes the file once it is sent; deleteOnExit is the fallback.
    tempFile = File.createTempFile(new File(fileName).getName(), ".tmp", null);
    tempFile.deleteOnExit();
    if (log4j.isDebugEnabled()) 
      log4j.debug("Temp xml file: " + tempFile.getAbsolutePath());
    return tempFile;
  }
}
