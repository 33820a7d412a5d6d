package nl.veltetra.cheyenne.dav;

import io.milton.common.Path;
import io.milton.http.exceptions.BadRequestException;
import io.milton.servlet.MiltonServlet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nl.veltetra.cheyenne.util.CheyenneServerContent;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Abstract resource for cheyenne
 */
@SuppressWarnings("nls")
public class ChyAbstractResource {
  /**
   * Log object
   */
  static Logger log4j = Logger.getLogger(ChyAuthorisation.class.getName());

  protected Path iPath = null;

  /**
   * Getter
   * 
   * @return Path
   */
  public Path getPath() {
    return this.iPath;
  }

  /**
   * Setter
   * 
   * @param pPath Path
   */
  public void setPath(Path pPath) {
    this.iPath = pPath;
  }

  /**
   * Rename this resource
   * 
   * @param newName to rename to
   * @return result by calling Cheyenne documents.dav_rename routine
   * @throws BadRequestException exception
   */
  protected int rename(String newName) throws BadRequestException {
    return this.rename(newName, null);
  }

  /**
   * Rename this resource
   * 
   * @param newName new name
   * @param pUserUrl additional data to pass in cheyenne url call
   * @return result by calling Cheyenne documents.dav_rename routine
   * @throws BadRequestException when rename faile
   */
  protected int rename(String newName, String pUserUrl) throws BadRequestException {
    if (ChyAbstractResource.log4j.isInfoEnabled())
      ChyAbstractResource.log4j.info(String.format("ChyAbstractResource.rename called - newName=%1$s", newName));

    int lResult = -1;
    String lUserUrl = "";
    // Extra user data is appended after an '&', so pUserUrl must already be a URL-encoded query
    // fragment without a leading '&'.
    if (pUserUrl != null)
      lUserUrl = "&" + pUserUrl;
    Principal prin = MiltonServlet.request().getUserPrincipal();

    // Without a logged-in principal nothing is sent to the server and -1 is returned, so callers
    // see the same value as for an unparsable reply.
    if (prin != null) {
      lUserUrl = lUserUrl + "&cusername=" + URLEncoder.encode(prin.getName(), StandardCharsets.UTF_8);
      try {
        final CheyenneServerContent lChyRename =
            new CheyenneServerContent(MiltonServlet.request(),
                "cddid=documents.dav_rename&cmode=xml&P_PATH="+URLEncoder.encode(this.getPath().toString(),"UTF-8")+"&P_NEW_NAME="+URLEncoder.encode(newName,"UTF-8").replace("+", "%20") + lUserUrl,
                "text/xml");

        // A non-OK reply becomes a BadRequestException carrying the server's content, rather than
        // a -1 result.
        if (!lChyRename.isOk()) {
          throw new BadRequestException("Could not rename document. Error:"
              + lChyRename.getContent());
        }

        // The result comes from the diag/result element of the XML reply; -1 means the reply could
        // not be parsed.
        lResult = this.getResultFromResponse(lChyRename.getContent());

      } catch (UnsupportedEncodingException e) {
        throw new BadRequestException("Could not rename document. encodeing error", e);
      }

    }else 
      return -1;

    if (ChyAbstractResource.log4j.isInfoEnabled())
      ChyAbstractResource.log4j.info(String.format("ChyAbstractResource.rename returns result="+lResult));

    return lResult;
  }

  /**
   * Delete this resource on server
   * 
   * @return result by calling Cheyenne documents.dav_delete
   * @throws BadRequestException when delete fails
   */
  protected int dav_delete() throws BadRequestException {
    return this.dav_delete(null);
  }

  /**
   * Actually delete this resource on the server
   * 
   * @param pUserUrl additional data to pass in cheyenne url call
   * @return result of documents.dav_delete call
   * @throws BadRequestException when delete fails
   */
  protected int dav_delete(String pUserUrl) throws BadRequestException {
	    if (ChyAbstractResource.log4j.isInfoEnabled())
	      ChyAbstractResource.log4j.info(String.format("ChyAbstractResource.dav_delete called"));

	    int lResult = -1;
	    String lUserUrl = "";
	    if (pUserUrl != null)
	      lUserUrl = "&" + pUserUrl;
	    Principal prin = MiltonServlet.request().getUserPrincipal();

	    // Same rule as rename: no principal means no server call and a result of -1.
	    if (prin != null) {
	      lUserUrl = lUserUrl + "&cusername=" + URLEncoder.encode(prin.getName(), StandardCharsets.UTF_8);
	      try {
	        final CheyenneServerContent lChyDelete =
	            new CheyenneServerContent(MiltonServlet.request(),
	                "cddid=documents.dav_delete&cmode=xml&P_PATH="+URLEncoder.encode(this.getPath().toString(),"UTF-8") + lUserUrl,
	                "text/xml");

	        if (!lChyDelete.isOk()) {
	          throw new BadRequestException("Could not delete document. Error:"
	              + lChyDelete.getContent());
	        }

	        lResult = this.getResultFromResponse(lChyDelete.getContent());

	      } catch (UnsupportedEncodingException e) {
	    	  throw new BadRequestException("Could not delete document. encodeing error", e);
	      }

	    }else 
	      return -1;

	    if (ChyAbstractResource.log4j.isInfoEnabled())
	      ChyAbstractResource.log4j.info(String.format("ChyAbstractResource.rename dav_delete result="+lResult));

	    return lResult;
  }
  
  /**
   * Parse the result from cheyenne
   * 
   * @param pResponse response from cheyenne
   * @return result of action
   */
  @SuppressWarnings("nls")
  private int getResultFromResponse(String pResponse) {
    int lResult = 0;

    SAXParserFactory lSaxFactory = null;

    lSaxFactory = SAXParserFactory.newInstance();
    lSaxFactory.setXIncludeAware(true);
    lSaxFactory.setNamespaceAware(true);

    try {
      SAXParser parser = lSaxFactory.newSAXParser();
      SAXReader reader = new SAXReader(parser.getXMLReader());
      reader.setStripWhitespaceText(true);
      reader.setMergeAdjacentText(true);
      reader.setIgnoreComments(true);

      // Parsing uses DocumentHelper.parseText, so the SAXReader set up above does not take part in
      // reading the response.
      Document document = DocumentHelper.parseText(pResponse);
      Element lRootNode = document.getRootElement();
      lRootNode = lRootNode.element("diag");
      Element lResultNode = lRootNode.element("result");
      // Expects a reply shaped like <root><diag><result>1</result></diag></root>, which gives 1; a
      // missing diag or result element throws NullPointerException and non-numeric text throws
      // NumberFormatException, neither of which is caught here.
      lResult = Integer.parseInt(lResultNode.getTextTrim());

      return lResult;

    } catch (DocumentException e) {
      ChyAbstractResource.log4j.warn(e);
    } catch (ParserConfigurationException e) {
      ChyAbstractResource.log4j.warn(e);
    } catch (SAXException e) {
      ChyAbstractResource.log4j.warn(e);
    }

    // Reached only after a logged parse or parser setup error.
    return -1;

  }
}
