/*
 * Presents a calendar folder as a CalDAV calendar whose items are fetched from a content server
 * each time they are listed. getChildren asks the server for XML built from this calendar's view
 * and name, parses it with dom4j, and turns each child element of the root's json element that has
 * both an id and a uid into a ChyCaldavItem linked back to this calendar. child and createNew both
 * go through getChildren, matching a path against an item's uid plus ".ics". createNew fills a
 * matching item, or a new one, from the uploaded stream. Color, order and description are fixed or
 * derived values, and their setters ignore input.
 */
package nl.veltetra.cheyenne.caldav;

import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.values.SupportedCalendarComponentList;
import io.milton.resource.CalendarResource;
import io.milton.resource.ReportableResource;
import io.milton.resource.Resource;
import io.milton.servlet.MiltonServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.fortuna.ical4j.data.ParserException;

import nl.veltetra.cheyenne.dav.ChyFolderResource;
import nl.veltetra.cheyenne.util.CheyenneServerContent;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ChyCaldavCalendar extends ChyFolderResource implements CalendarResource,ReportableResource
{
	private static final long	serialVersionUID	= 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/**
	 * Scans a fresh getChildren result, so every lookup refetches the whole calendar from the
	 * server. A path matches only as uid plus ".ics": uid "abc" matches "abc.ics" but not "abc".
	 * Returns null when nothing matches.
	 */
	public Resource child(String pPath) throws NotAuthorizedException,BadRequestException
	{
		if (log4j.isInfoEnabled()) log4j.info(String.format("ChyFolderResource.child called - path=%1$s", pPath));
		List<ChyCaldavItem> lChilds = getChildren();
		Iterator<ChyCaldavItem> lChildIter = lChilds.iterator();
		ChyCaldavItem lRes = null;

		while (lChildIter.hasNext())
		{
			lRes = lChildIter.next();
			if (pPath.equals(lRes.getUniqueId() + ".ics"))
			{
				if (log4j.isInfoEnabled()) log4j.info(String.format("ChyCaldavCalendar.child returns - value=%1$s", lRes));
				return lRes;
			}
		}
		if (log4j.isInfoEnabled()) log4j.info(String.format("ChyCaldavCalendar.child returns - value=null"));
		return null;
	}


	private static Logger log4j = Log4jUtil.createLogger();
	/**
	 * Set up the same way in both constructors; getChildren draws a new parser from it on each
	 * call.
	 */
	private SAXParserFactory iSaxFactory = null;
	/**
	 * Replaced on every getChildren call, so it only holds the latest server request.
	 */
	private CheyenneServerContent chyContent = null;


	@SuppressWarnings("unchecked")
	public List<ChyCaldavItem> getChildren() throws NotAuthorizedException,BadRequestException {
		if (log4j.isInfoEnabled()) log4j.info(String.format("ChyCaldavCalendar.getChildren called "));
		// Built per call because a SimpleDateFormat keeps mutable parse state. Server dates carry
		// no zone and are read as Europe/Amsterdam local time in the yyyy-MM-dd'T'HH:mm:ss
		// pattern.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
		Date now = new Date();

		List<ChyCaldavItem> lRetVal = new ArrayList<ChyCaldavItem>();

		try {

			// The view goes in as cddid next to the calendar name, and XML is requested back; the
			// current servlet request is passed along with the query.
			chyContent = new CheyenneServerContent(MiltonServlet.request(), "cddid=" + this.getView() + "&cmode=xml&name=" + getName() + "&contenttype=text/xml", "text/xml");
			String content = chyContent.getContent();
			if (log4j.isDebugEnabled()) {
				log4j.debug("Get content from: cddid=" + this.getView() + "&cmode=xml&name=" + getName() + "&contenttype=text/xml");
			}

			SAXParser parser = iSaxFactory.newSAXParser();
			SAXReader reader = new SAXReader(parser.getXMLReader());
			reader.setStripWhitespaceText(true);
			reader.setMergeAdjacentText(true);
			reader.setIgnoreComments(true);

			// Parse without resolving external entities or DTDs
			SAXReader lSafeReader = new SAXReader();
			lSafeReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			lSafeReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			lSafeReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = lSafeReader.read(new StringReader(content));

			Element lRootNode = document.getRootElement();
			// Items are expected as the child elements of the root's json element.
			lRootNode = lRootNode.element("json");

			if (lRootNode.elements().size() > 0)
			{
				// nodeCount also counts text and comment nodes, which is why the loop keeps only
				// Element instances.
				int size = lRootNode.nodeCount();
				for (int i=0; i<size;i++)
				{
					Node node = lRootNode.node(i);
					if (node instanceof Element)
					{
						Element lENode = (Element) node;
						Integer lInstanceId = new Integer(0);
						String lUniqueId = null;
						String lChildName = null;
						Date lDateFrom = null;
						Date lDateTo = null;
						String lDateFromStr = null;
						String lDateToStr = null;
						Date lModifiedDate = null;
						String lDesc = null;
						String lPostUrl = null;
						String lAllDay = null;

						// Permission attributes sit on the item element itself, not on its child
						// elements.
						String lAuthCreate = lENode.attributeValue("auth_create");
						String lAuthRead = lENode.attributeValue("auth_read");
						String lAuthUpdate = lENode.attributeValue("auth_update");
						String lAuthDelete = lENode.attributeValue("auth_delete");

						// An element is kept only if it has both an id and a uid child, and one
						// missing either is skipped without a log line. The id text must parse as
						// an int; if it doesn't, the exception reaches the catch-all and the whole
						// listing fails.
						Element lIdNode = lENode.element("id");
						if (lIdNode != null)
						{
							lInstanceId = Integer.parseInt(lIdNode.getText());

							Element lUIdNode = lENode.element("uid");
							if (lUIdNode != null)
							{
								lUniqueId = lUIdNode.getText();

								// From here on the fields are optional and stay null when their
								// element is absent.
								Element lNameNode = lENode.element("name");
								if (lNameNode != null)
								{
									lChildName = lNameNode.getText();
								}

								Element lDateFromNode = lENode.element("date_from");
								if (lDateFromNode != null)
								{
									// Trimmed text must match the formatter's pattern. A
									// ParseException on any item's date aborts the entire listing,
									// not just that item.
									lDateFrom = formatter.parse(lDateFromNode.getTextTrim());
									if (log4j.isDebugEnabled()) log4j.debug("date_from: " + lDateFrom);
								}

								Element lDateToNode = lENode.element("date_to");
								if (lDateToNode != null)
								{
									lDateTo = formatter.parse(lDateToNode.getTextTrim());
									if (log4j.isDebugEnabled()) log4j.debug("date_to: " + lDateTo);
								}

								Element lDateModifiedNode = lENode.element("modified");
								if (lDateModifiedNode != null)
								{
									lModifiedDate = formatter.parse(lDateModifiedNode.getTextTrim());
								}

								Element lDescNode = lENode.element("desc");
								if (lDescNode != null)
								{
									lDesc = lDescNode.getText();
								}

								Element lPostNode = lENode.element("post_url");
								if (lPostNode != null)
								{
									lPostUrl = lPostNode.getText();
								}

								Element lAllDayNode = lENode.element("all_day");
								if (lAllDayNode != null)
								{
									lAllDay = lAllDayNode.getText();
								}

								
								log4j.info("Adding item: " + lChildName);
								ChyCaldavItem lChild = new ChyCaldavItem();
								lChild.setItemName(lChildName);
								lChild.setModifiedDate(lModifiedDate);
								lChild.setId(lInstanceId);
								lChild.setUniqueId(lUniqueId);
								lChild.setCalendar(this);
								lChild.setDateFrom(lDateFrom);
								lChild.setDateTo(lDateTo);
								// lAllDay is null when the item has no all_day element.
								lChild.setAllDay(StringUtil.equalsTrueInSomeForm(lAllDay));
								lChild.setDesc(lDesc);
								// Each permission flag is true only when its attribute is exactly
								// "1"; values such as "true" or "yes" give false.
								lChild.setAuthCreate(lAuthCreate.equals("1"));
								lChild.setAuthRead(lAuthRead.equals("1"));
								lChild.setAuthUpdate(lAuthUpdate.equals("1"));
								lChild.setAuthDelete(lAuthDelete.equals("1"));

								lRetVal.add(lChild);
							}
						}
					}
				}
			}
		}
		catch (ParserConfigurationException e) {
			log4j.error(e);
			throw new BadRequestException("Could not get content from server",e);
		}
		catch (SAXException e) {
			log4j.error(e);
			throw new BadRequestException("Could not get content from server",e);
		}
		catch (DocumentException e) {
			log4j.error(e);
			throw new BadRequestException("Could not get content from server",e);
		} catch (ParseException e) {
			log4j.error(e);
			throw new BadRequestException("Could not get content from server",e);
		} catch (Exception e) {
			log4j.error(e);
			throw new BadRequestException("Could not get content from server",e);
		}

		return lRetVal;
	}

	/**
	 * An existing item is reused when pNewName equals its uid plus ".ics". Otherwise a new item is
	 * created with pNewName as its unique id. Either way its content comes from the stream. An
	 * unparsable iCalendar body becomes a BadRequestException, while an IOException passes through
	 * to the caller.
	 */
	public Resource createNew(String pNewName, InputStream pInputStream, Long pLength, String pContentType) throws IOException,
			ConflictException, NotAuthorizedException, BadRequestException
	{
		if (log4j.isInfoEnabled()) log4j.info(String.format("ChyCaldavCalendar.createNew called, newName=%1$s, length=%2$s, contentType=%3$s", pNewName, pLength, pContentType));
		ChyCaldavItem lItem = (ChyCaldavItem) this.child(pNewName);
		try
		{
			if (lItem == null)
			{
				lItem = new ChyCaldavItem();
				lItem.setCalendar(this);
				lItem.setUniqueId(pNewName);
			}
			lItem.update(pInputStream);
		}
		catch (ParserException e)
		{
			throw new BadRequestException("Can not parse content",e);
		}
		return lItem;
	}

	/**
	 * Set from outside through setCTag and returned as is; nothing in this class changes it.
	 */
	private String iCTag = null;
	private ChyCaldavUser iUser = null;
	private String iName = null;
	private String iView = null;
	
	public String getView() {
		return iView;
	}

	public void setView(String pView) {
		this.iView = pView;
	}

	/**
	 * Without a user, iUser stays null; the other constructor differs only in setting it.
	 */
	public ChyCaldavCalendar()
	{
		iSaxFactory = SAXParserFactory.newInstance();
		iSaxFactory.setXIncludeAware(true);
		iSaxFactory.setNamespaceAware(true);
	}

	public ChyCaldavCalendar(ChyCaldavUser pUser)
	{
		iSaxFactory = SAXParserFactory.newInstance();
		iSaxFactory.setXIncludeAware(true);
		iSaxFactory.setNamespaceAware(true);
		iUser = pUser;
	}

	public String getContentType()
	{
		return "text/calendar";
	}

	public String getCTag()
	{
		return this.iCTag;
	}

	public void setCTag(String pValue)
	{
		this.iCTag = pValue;
	}


	public String getName()
	{
		return this.iName;
	}

	public void setName(String value)
	{
		this.iName = value;
	}

	/**
	 * The description is always the calendar name.
	 */
	public String getCalendarDescription()
	{
		return this.getName();
	}

	public String getColor()
	{
		return "#2c72b8";
	}

	public void setColor(String pS)
	{
		// do nothing
	}

	/**
	 * Only events and tasks are advertised as supported components.
	 */
	public SupportedCalendarComponentList getSupportedComponentSet()
	{
		return SupportedCalendarComponentList.asList(new CalendarResource.ComponentType[] { CalendarResource.ComponentType.VEVENT,
				CalendarResource.ComponentType.VTODO });
	}

	public String getCalendarOrder()
	{
		return null;
	}

	public void setCalendarOrder(String pValue)
	{
		// do nothing
	}
}
