/*
 * Represents one CalDAV user (principal) whose child collections are calendars fetched from the
 * Cheyenne server for the current servlet request. getCalendars requests an XML calendar list
 * through CheyenneServerContent, parses it with dom4j over a namespace-aware SAX parser, and turns
 * each element under the calendars element into a ChyCaldavCalendar carrying its name, view, ctag
 * and four permission flags. getChildren and child delegate to getCalendars, so every lookup
 * fetches and parses the list again. The principal and home-set URLs are built from the request
 * context path and the user name.
 */
package nl.veltetra.cheyenne.caldav;

import io.milton.http.Request;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.values.HrefList;
import io.milton.http.values.SupportedCalendarComponentListsSet;
import io.milton.principal.CalDavPrincipal;
import io.milton.principal.Principal;
import io.milton.resource.Resource;
import io.milton.servlet.MiltonServlet;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nl.veltetra.cheyenne.dav.ChyFolderResource;
import nl.veltetra.cheyenne.util.CheyenneServerContent;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Acts as a folder resource for Milton and as a CalDAV principal at the same time.
 */
public class ChyCaldavUser extends ChyFolderResource implements CalDavPrincipal {

	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static Logger log4j = Log4jUtil.createLogger();
	private SAXParserFactory iSaxFactory = null;
	private CheyenneServerContent chyContent = null;
	private String name;
	private String password;
	private List<ChyCaldavCalendar> iCalendars = new ArrayList<ChyCaldavCalendar>();

	/**
	 * The parser factory is built once per user and reused by every getCalendars call; the user
	 * itself allows only reads.
	 */
	public ChyCaldavUser() {
		this.iSaxFactory =  SAXParserFactory.newInstance();
		this.iSaxFactory.setXIncludeAware(true);
		this.iSaxFactory.setNamespaceAware(true);
		this.setAuthCreate(false);
		this.setAuthRead(true);
		this.setAuthUpdate(false);
		this.setAuthDelete(false);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the list held in iCalendars, which setMeetings replaces; getCalendars builds its own
	 * list and does not touch this field.
	 */
	public List<ChyCaldavCalendar> getChyCaldavItems() {
		return iCalendars;
	}

	public List<ChyCaldavCalendar> getCalendars() throws BadRequestException{
		if (log4j.isInfoEnabled()) {
			log4j.info(String.format("ChyCaldavCalendar.getChildren called "));
		}
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
		Date today = new Date();

		List<ChyCaldavCalendar> lRetVal = new ArrayList<ChyCaldavCalendar>();
		try {
			// Needs an active Milton servlet request, since the content is fetched for the request
			// being served; a new content object is stored on each call.
			this.chyContent = new CheyenneServerContent(MiltonServlet.request(), "cddid=calendars.list_calendars&cmode=xml&contenttype=text/xml", "text/xml");
			String lContent = this.chyContent.getContent();

			if (log4j.isDebugEnabled()) { 
				log4j.debug("Get content from: cddid=calendars.list_calendars&cmode=xml&contenttype=text/xml"); 
			}
			SAXParser parser = this.iSaxFactory.newSAXParser();
			SAXReader reader = new SAXReader(parser.getXMLReader());
			reader.setStripWhitespaceText(true);
			reader.setMergeAdjacentText(true);
			reader.setIgnoreComments(true);
			// no DOCTYPE, so no external entities
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

			Document document = reader.read(new StringReader(lContent));
			Element lRootNode = document.getRootElement();
			Node lENode;
			Element lChildNode;
			int size;
			// Steps from the document root to its calendars child, so the expected shape is a root
			// element wrapping a calendars element; without that child the next line throws and
			// the call ends in BadRequestException.
			lRootNode = lRootNode.element("calendars");
			ChyCaldavCalendar lChild;
			String lName,lView,lETag,lAuthCreate,lAuthRead,lAuthUpdate,lAuthDelete;
			// With no child elements the loop is skipped and an empty list is returned.
			if (lRootNode.elements().size()>0) {
				// nodeCount also counts text and other non-element nodes, which the instanceof
				// check below skips.
				size = lRootNode.nodeCount();			
				for (int i=0;i<size;i++) {
					lENode = lRootNode.node(i);
					if (lENode instanceof Element) {
						lChildNode = (Element)lENode;
						lChild = new ChyCaldavCalendar(this);
						lName = lChildNode.attributeValue("name"); 
						lView = lChildNode.attributeValue("view"); 
						lETag = lChildNode.attributeValue("etag"); 
						lAuthCreate = lChildNode.attributeValue("auth_create"); 
						lAuthRead = lChildNode.attributeValue("auth_read"); 
						lAuthUpdate = lChildNode.attributeValue("auth_update"); 
						lAuthDelete = lChildNode.attributeValue("auth_delete"); 
						lChild.setName(lName);    
						lChild.setView(lView);    
						lChild.setCTag(lETag);    
						// A flag is true only for the exact string "1"; for example auth_read="1"
						// gives true while "0" or "true" gives false. Each of the four auth
						// attributes must be present, because a missing one makes equals throw and
						// the call fail with BadRequestException.
						lChild.setAuthCreate(lAuthCreate.equals("1"));   
						lChild.setAuthRead(lAuthRead.equals("1"));   
						lChild.setAuthUpdate(lAuthUpdate.equals("1"));   
						lChild.setAuthDelete(lAuthDelete.equals("1"));   
						lRetVal.add(lChild);       
					}
				}	
			}

			return lRetVal;
		} catch (ParserConfigurationException e) {
			log4j.error(e);
			throw new BadRequestException("Could not get content from server",e);
		} catch (SAXException e) {
			log4j.error(e);
			throw new BadRequestException("Could not get content from server",e);
		} catch (DocumentException e) {
			log4j.error(e);
			throw new BadRequestException("Could not get content from server",e);
		} catch (Exception e) {
			log4j.error(e);
			throw new BadRequestException("Could not get content from server",e);
		}


	}

	public void setMeetings(List<ChyCaldavCalendar> items) {
		this.iCalendars = items;
	}

	/**
	 * For context path "/app" and name "u1" this gives "/app/caldav/principals/u1/"; the home set
	 * and the user address set below return the same href.
	 */
	public String getPrincipalURL() {
		HttpServletRequest request = io.milton.servlet.MiltonServlet.request();
		String context = request.getContextPath();
		return context + "/caldav/principals/" + this.name + "/";
	}

	public Principal.PrincipleId getIdenitifer() {
		return null;
	}

	public String getUniqueId() {
		return null;
	}

	public String getRealm() {
		return null;
	}

	public Date getModifiedDate() {
		return null;
	}

	public String checkRedirect(Request request)
			throws NotAuthorizedException, BadRequestException {
		return null;
	}

	public Date getCreateDate() {
		return null;
	}

	public HrefList getCalendarHomeSet() {
		HrefList list = new HrefList();
		HttpServletRequest request = io.milton.servlet.MiltonServlet.request();
		String context = request.getContextPath();
		list.add(context + "/caldav/principals/" + this.name + "/");
		return list;
	}

	public HrefList getCalendarUserAddressSet() {
		HrefList list = new HrefList();
		HttpServletRequest request = io.milton.servlet.MiltonServlet.request();
		String context = request.getContextPath();
		list.add(context + "/caldav/principals/" + this.name + "/");
		return list;
	}

	public SupportedCalendarComponentListsSet getSupportedComponentSets() {
		return null;
	}

	public String getCalendarUserType() {
		return "INDIVIDUAL";
	}

	public List<ChyCaldavCalendar> getChildren() throws BadRequestException {
		return this.getCalendars();
	}

	/**
	 * Fetches the whole calendar list and returns the first calendar whose name equals pPath
	 * exactly and case-sensitively, or null when none matches.
	 */
	public Resource child(String pPath) throws NotAuthorizedException, BadRequestException {
		if (log4j.isInfoEnabled()) {
			log4j.info(String.format("ChyCaldavUser.child called - path=%1$s", pPath));
		}
		List<ChyCaldavCalendar> lChilds = this.getChildren();
		Iterator<ChyCaldavCalendar> lChildIter = lChilds.iterator();
		ChyCaldavCalendar lRes = null;
		while (lChildIter.hasNext()) {
			lRes = lChildIter.next();
			if (lRes.getName().equals(pPath)) {
				if (log4j.isInfoEnabled()) {
					log4j.info(String.format("ChyCaldavUser.child returns - value=%1$s", lRes));
				}
				return lRes;
			}
		}
		if (log4j.isInfoEnabled()) {
			log4j.info(String.format("ChyCaldavUser.child returns - value=null"));
		}
		return null;
	}
}
