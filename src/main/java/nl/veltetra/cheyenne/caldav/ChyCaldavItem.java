/*
 * Represents one calendar entry served over CalDAV through Milton. It holds a title, start and end
 * dates, a description and an all-day flag. It renders them on demand into an iCalendar document:
 * a VTODO when there is no start date, otherwise a VEVENT with DATE or DATE-TIME values. The UTF-8
 * bytes are cached and serve GET requests and the content length. On update it parses an uploaded
 * iCalendar body and forwards its fields as a multipart POST through CheyenneServerContent.
 * Authentication and authorisation take their Auth from the principal of the current servlet
 * request.
 */
package nl.veltetra.cheyenne.caldav;

import io.milton.http.Auth;
import io.milton.http.Range;
import io.milton.http.Request;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.GetableResource;
import io.milton.resource.ICalResource;
import io.milton.resource.ReportableResource;
import io.milton.servlet.MiltonServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.SAXParserFactory;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.util.UidGenerator;

import nl.veltetra.cheyenne.dav.ChyAuthorisation;
import nl.veltetra.cheyenne.util.CheyenneServerContent;
import nl.zenvaro.util.FileUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;

/**
 * Een agenda item zoals een afspraak, notitie of dergelijke.
 * 
 */
public class ChyCaldavItem extends ChyAuthorisation implements ICalResource, GetableResource, ReportableResource {
	private long id = 0L;
	private String name;
	private Date modifiedDate;
	/**
	 * Cached iCalendar bytes, filled by processICalData and read by getIcalData, getICalData,
	 * sendContent and getContentLength. The setters of the other fields do not clear this cache,
	 * so after a title or date change the old bytes are served until setIcalData(null) is called
	 * or processICalData runs again.
	 */
	private byte[] icalData;
	private String iUniqueID;
	private Date iDateFrom = null;
	/**
	 * The string forms of the dates are only stored and returned by their accessors;
	 * processICalData and update do not read them.
	 */
	private String iDateFromStr = null;
	private Date iDateTo = null;
	private String iDateToStr = null;
	private String iDesc = null;
	/**
	 * Chooses date-only rendering in processICalData, but only when a start date is set.
	 */
	private boolean iAllDay = false;

	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	private static Logger log4j = Log4jUtil.createLogger();
	private SAXParserFactory iSaxFactory = null;
	private CheyenneServerContent chyContent = null;
	/** Verwijzing naar bovenliggende agenda */
	private ChyCaldavCalendar iCalendar = null;

	/**
	 * De bovenliggende agenda.
	 * @return
	 */
	public ChyCaldavCalendar getCalendar() {
		return iCalendar;
	}

	/**
	 * Instellen van de bovenliggende agenda.
	 * @param pCalendar
	 */
	public void setCalendar(ChyCaldavCalendar pCalendar) {
		this.iCalendar = pCalendar;
	}

	public ChyCaldavItem() {
		iSaxFactory = SAXParserFactory.newInstance();
		iSaxFactory.setXIncludeAware(true);
		iSaxFactory.setNamespaceAware(true);
		// Grants all four flags held by the superclass; authorise relies on the inherited
		// isAuthenticated for its answer.
		setPermissions();
	}

	private void setPermissions() {
		setAuthCreate(true);
		setAuthRead(true);
		setAuthUpdate(true);
		setAuthDelete(true);
	}

	/**
	 * The username and passwd arguments are not consulted. The result depends only on the servlet
	 * request: a SESSION Auth carrying the principal's name, or an Auth built from "VP_USER" and
	 * null when there is no principal.
	 */
	public Object authenticate(String username, String passwd) {
		log4j.info("ChyCaldavItem.authenticate called - user=" + username);
		Principal prin = MiltonServlet.request().getUserPrincipal();
		Auth user = null;
		if (prin != null) {
			user = new Auth(Auth.Scheme.SESSION, prin.getName(), prin);
		} else {
			user = new Auth("VP_USER", null);
		}
		log4j.info("ChyCaldavItem.authenticate returned - result: " + user);
		return user;
	}

	public boolean authorise(Request req, Request.Method method, Auth auth) {
		log4j.info(String.format("ChyCaldavItem.authorise called - req=%1$ss, met=%2$s, auth=%3$s", req, method, auth));
		Principal prin = MiltonServlet.request().getUserPrincipal();
		Auth user = null;
		if (prin != null) {
			user = new Auth(Auth.Scheme.SESSION, prin.getName(), prin);
		} else {
			user = new Auth("VP_USER", null);
		}

		// The principal-derived Auth is put on the request only when Milton supplied none, so an
		// existing Auth is kept. The yes/no answer comes from the inherited
		// isAuthenticated(method), not from either Auth.
		if (auth == null) {
			req.setAuthorization(user);
			log4j.debug("auth changed to: " + user);
		}
		boolean lIsAuth = isAuthenticated(method);
		log4j.info(String.format("ChyCaldavItem.authorise returns - value=%1$s", lIsAuth));
		return lIsAuth;
	}

	public String getUniqueId() {
		return iUniqueID;
	}

	public void setUniqueId(String value) {
		// Whatever FileUtil.removeExtension leaves is stored. getName then appends ".ics", and the
		// resource factory matches path segments against that same uniqueId + ".ics", so name and
		// uniqueId are one value.
		iUniqueID = FileUtil.removeExtension(value);
	}

	public String getName() {
		return getUniqueId() + ".ics";
	}
	
	public void setName(String name) {
		setUniqueId(name);
	}

	/**
	 * Display title that processICalData turns into SUMMARY; it is separate from the resource
	 * name.
	 */
	public String getItemName() {
		return name;
	}

	public void setItemName(String pName) {
		this.name = pName;
	}


	public long getId() {
		return id;
	}


	public void setId(long id) {
		this.id = id;
	}


	public Date getModifiedDate() {
		return modifiedDate;
	}


	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}


	public Date getDateFrom() {
		return iDateFrom;
	}

	/**
	 * De begindatum aflevering als iCal-datum gestructureerd.
	 * @return
	 */
	public net.fortuna.ical4j.model.Date getICalDateFrom() {
		// Shifts the instant forward by the Amsterdam offset in force at that moment, which is
		// 3,600,000 ms in winter and 7,200,000 ms in summer. Local midnight, stored as 23:00 UTC
		// in winter, thus becomes 00:00 UTC before it turns into a date-only value. iDateFrom must
		// not be null.
		return new net.fortuna.ical4j.model.Date(iDateFrom.getTime() + TimeZone.getTimeZone("Europe/Amsterdam").getOffset(iDateFrom.getTime()));
	}
	
	/**
	 * De begindatum/tijd als gestructureerd binnen de iCal-structuur.
	 * @return
	 */
	public DateTime getICalDateTimeFrom() {
		// Unlike getICalDateFrom, no offset is added; the instant is used as is.
		return new DateTime(iDateFrom);
	}

	public void setDateFrom(Date pDateFrom) {
		iDateFrom = pDateFrom;
	}


	public Date getDateTo() {
		return iDateTo;
	}

	/**
	 * De berichteinddatum van deze afspraak als datum bewerkbaar binnen het iCal-model.
	 * @return
	 */
	public net.fortuna.ical4j.model.Date getICalDateTo() {
		// Same offset shift as getICalDateFrom. processICalData calls it only after checking that
		// the end date is not null.
		return new net.fortuna.ical4j.model.Date(iDateTo.getTime() + TimeZone.getTimeZone("Europe/Amsterdam").getOffset(iDateTo.getTime()));
	}

	/**
	 * De berichteinddatum van deze afspraak EN tijd bewerkbaar binnen het iCal-model. Het
	 * resultaat wordt hoofdzakelijk gebruikt voor afspraken waarvoor een tijdstip geldt.
	 * @return
	 */
	public DateTime getICalDateTimeTo() {
		return new DateTime(iDateTo);
	}

	public void setDateTo(Date pDateTo) {
		iDateTo = pDateTo;
	}


	public String getDateFromStr() {
		return iDateFromStr;
	}


	public void setDateFromStr(String pDateFromStr) {
		this.iDateFromStr = pDateFromStr;
	}


	public String getDateToStr() {
		return iDateToStr;
	}


	public void setDateToStr(String pDateToStr) {
		this.iDateToStr = pDateToStr;
	}


	public String getDesc() {
		return iDesc;
	}


	public void setDesc(String pDesc) {
		this.iDesc = pDesc;
	}


	/**
	 * Indien true dan is dit item een gehele dagactiviteit. Indien false dan is de datum een
	 * van-tot bereik.
	 * @return
	 */
	public boolean isAllDay() {
		return iAllDay;
	}

	/**
	 * Zetten as we hebben te maken met een gehele dagactiviteit of niet.
	 * @param pAllDay
	 */
	public void setAllDay(boolean pAllDay) {
		this.iAllDay = pAllDay;
	}

	public byte[] getIcalData() {
		// Builds the cache lazily. An encoding failure is only logged and null is returned; other
		// failures inside processICalData surface as IllegalStateException.
		if (icalData == null) {
			try {
				processICalData();
			} catch (UnsupportedEncodingException e) {
				log4j.error(e);
			}
		}
		return icalData;
	}


	public void setIcalData(byte[] icalData) {
		this.icalData = icalData;
	}


	public Date getCreateDate() {
		// There is no separate creation date; the modification date is reported instead.
		return modifiedDate;
	}



	/**
	 * Aanmaken van de iCal-data waaruit de gegevens opgehaald worden.
	 * @throws UnsupportedEncodingException
	 */
	public String processICalData() throws UnsupportedEncodingException {
		log4j.info("ChyCaldavItem.processICalData called");
		// Calendar-level PRODID and a Gregorian CALSCALE are added before any component.
		net.fortuna.ical4j.model.Calendar lCal = new net.fortuna.ical4j.model.Calendar();
		lCal.getProperties().add(new ProdId("-//Events Calendar//iCal4j 1.0//EN"));
		lCal.getProperties().add(CalScale.GREGORIAN);

		StringWriter lOut = new StringWriter();
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));

		Date lNow = new Date();
		List<VEvent> lList = new ArrayList<VEvent>();
		try {
			TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
			net.fortuna.ical4j.model.TimeZone timezone= registry.getTimeZone("Europe/Amsterdam");
			VTimeZone tz = timezone.getVTimeZone();
			Summary lName = new Summary(getItemName());
			HttpServletRequest request = MiltonServlet.request();
			String context = request.getContextPath();

			// Chooses the component type. No start date gives a VTODO and ignores the all-day
			// flag. A start date with allDay gives a VEVENT with VALUE=DATE. A start date without
			// allDay gives a VEVENT with VALUE=DATE-TIME.
			if (getDateFrom() == null) {
				// null datum voor begin == to-do activiteit
				VToDo lTodo = new VToDo();
				@SuppressWarnings("unused")
				UidGenerator ug = new UidGenerator("" + id);
				// Example: uniqueId "abc" under context path "/chy" gives UID "abc@/chy"; an
				// application at the root context gives "abc@". An active Milton request is needed
				// for the context path.
				Uid lUid = new Uid(getUniqueId() + "@" + context);
				lTodo.getProperties().add(lName);
				// a to-do has a start or an end only where the item has that date
				if (getDateFrom() != null) {
					lTodo.getProperties().add(new DtStart(getICalDateTimeFrom()));
					lTodo.getProperties().getProperty(Property.DTSTART).getParameters().add(Value.DATE_TIME);
				}
				if (getDateTo() != null) {
					lTodo.getProperties().add(new DtEnd(getICalDateTimeTo()));
					lTodo.getProperties().getProperty(Property.DTEND).getParameters().add(Value.DATE_TIME);
				}
				// Adds the TZID property of the Europe/Amsterdam VTIMEZONE to the component
				// itself; the same step follows in the other two branches.
				lTodo.getProperties().add(tz.getTimeZoneId());
				lTodo.getProperties().add(lUid);
				// Description comes from getDesc() in all three branches.
				lTodo.getProperties().add(new Description(getDesc()));
				lCal.getComponents().add(lTodo);
			} else if (isAllDay() ) {
				// gehele dag activiteit. Hiervoor wordt alleen begindatum ingevoerd
				VEvent lEvent= new VEvent();
				@SuppressWarnings("unused")
				UidGenerator ug = new UidGenerator("" + id);
				Uid lUid = new Uid(getUniqueId() + "@" + context);
				lEvent.getProperties().add(lName);
				// Start and end come from the offset-shifted date getters, and both are marked
				// VALUE=DATE (DTSTART further down, after the UID).
				lEvent.getProperties().add(new DtStart(getICalDateFrom()));
				// an event without an end date has no DTEND
				if (getDateTo() != null) {
					lEvent.getProperties().add(new DtEnd(getICalDateTo()));
					lEvent.getProperties().getProperty(Property.DTEND).getParameters().add(Value.DATE);
				}
				lEvent.getProperties().add(tz.getTimeZoneId());
				lEvent.getProperties().add(lUid);
				lEvent.getProperties().add(new Description(getDesc()));
				lEvent.getProperties().getProperty(Property.DTSTART).getParameters().add(Value.DATE);
				lCal.getComponents().add(lEvent);

			} else {
				// Activiteiten met begin en eind tijdstip.
				VEvent lEvent= new VEvent();
				@SuppressWarnings("unused")
				UidGenerator ug = new UidGenerator("" + id);
				Uid lUid = new Uid(getUniqueId() + "@" + context);
				lEvent.getProperties().add(lName);
				// Start and end use the unshifted DateTime getters; DTSTART receives
				// VALUE=DATE-TIME after the other properties are added.
				lEvent.getProperties().add(new DtStart(getICalDateTimeFrom()));
				// an event without an end date has no DTEND
				if (getDateTo() != null) {
					lEvent.getProperties().add(new DtEnd(getICalDateTimeTo()));
					lEvent.getProperties().getProperty(Property.DTEND).getParameters().add(Value.DATE_TIME);
				}
				lEvent.getProperties().add(tz.getTimeZoneId());
				lEvent.getProperties().add(lUid);
				lEvent.getProperties().add(new Description(getDesc()));
				lEvent.getProperties().getProperty(Property.DTSTART).getParameters().add(Value.DATE_TIME);
				lCal.getComponents().add(lEvent);
			}
		} catch (Exception e) {
			log4j.error("Error getting ical data", e);
			throw new IllegalStateException("Error getting ical data", e);
		}
		String result = lCal.toString();
		// Stores the UTF-8 bytes as the cache, so later getIcalData and getContentLength calls
		// reuse them without rebuilding.
		this.setIcalData(result.getBytes("UTF-8"));
		log4j.debug("getIcaldata result:\n" + result);
		return result;
	}

	/**
	 * Verzenden van de ICal inhoud
	 */
	public void sendContent(OutputStream out, Range range, Map<String, String> params, String contentType) throws IOException, NotAuthorizedException,
			BadRequestException {
		log4j.info("ChyCaldavItem.sendContent called");
		// Writes the whole document whatever range, params or contentType ask for. It may trigger
		// generation through getIcalData.
		out.write(getIcalData());
	}

	public Long getMaxAgeSeconds(Auth pAuth) {
		return null;
	}

	
	
	
	/**
	 * Aangezien het ICS format alleen iCal bewerkt wordt het type altijd op
	 * text/calendar gezet.
	 */
	public String getContentType(String pAccepts) {
		return "text/calendar";
	}

	
	
	/**
	 * De lengte van de content is gelijk aan het aantal verzonden bytes.
	 */
	public Long getContentLength() {
		// Byte length of the UTF-8 cache, equal to what sendContent writes. For non-ASCII text it
		// exceeds the character count; for example "é" takes 2 bytes.
		return new Long(getIcalData().length);
	}


	
	/**
	 * Ophalen van de iCal data.
	 * @return
	 */
	public String getICalData() {
		// Unlike getIcalData, this also rebuilds when the cache is an empty array, not only when
		// it is null.
		if (icalData == null || icalData.length == 0) {
			try {
				processICalData();
			} catch (UnsupportedEncodingException e) {
				log4j.error("error getting icaldata", e);
				e.printStackTrace();
			}
		}
		return new String(icalData, StandardCharsets.UTF_8);
	}

	/**
	 * Aanpassen van een activiteit. De gewijzigde gegevens worden als
	 * formulierdelen naar de server verstuurd.
	 */
	public void update(InputStream pInputStream) throws IOException, ParserException {
		// Dates are sent as yyyy-MM-dd'T'HH:mm:ss in Amsterdam time. For example, a DTSTART
		// instant of 14:30 UTC in summer is sent with time 16:30:00.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
		
		CalendarBuilder builder = new CalendarBuilder();
        // A malformed body makes build throw ParserException, which propagates to the caller
        // before anything is posted.
        Calendar calendar = builder.build(pInputStream);
        
        // VTODO = Taak
        // VEvent = afspraak
        net.fortuna.ical4j.model.Component event = calendar.getComponent(net.fortuna.ical4j.model.Component.VEVENT);
        if (event == null)
        	event = calendar.getComponent(net.fortuna.ical4j.model.Component.VTODO);
        
        // Definieer arraylist die de waardes bevat voor de colelctie
        List<Part> lListParts = new ArrayList<Part>();
        
        // Naam / itemname
        final Summary propSumm = (Summary) event.getProperty(Property.SUMMARY);
        // Each field part is added only when its property is present. A field that is absent is
        // not sent at all, so an event without DTEND posts no date_to.
        if (propSumm != null) {
	        log4j.debug("Titel: " + propSumm.getValue());
	        lListParts.add(new StringPart("name", propSumm.getValue()));
        }
        
        // Begin datum
        final DtStart propStart = (DtStart) event.getProperty(Property.DTSTART);
        if (propStart != null) {
	        Date lStart = propStart.getDate();
	        log4j.debug("Start datum: " + lStart);
	        lListParts.add(new StringPart("date_from", formatter.format(lStart)));
        }
        
        // Einde datum
        final DtEnd propEnd = (DtEnd) event.getProperty(Property.DTEND);
        if (propEnd != null) {
	        Date lEnd = propEnd.getDate();
	        log4j.debug("Start datum: " + lEnd);
	        lListParts.add(new StringPart("date_to", formatter.format(lEnd)));
        }
        
        // Omschrijving
        final Description propDesc = (Description) event.getProperty(Property.DESCRIPTION);
        if (propDesc != null) {
	        log4j.debug("Omschrijving: " + propDesc.getValue());
	        lListParts.add(new StringPart("desc", propDesc.getValue()));
        }
        

        // Nu nog de header values (uid en de view id)
        lListParts.add(new StringPart("cddid", getCalendar().getView()));
        
        lListParts.add(new StringPart("uid", getUniqueId()));
        
        


        // Aanmaken part array en vullen met alle waardes uit de arraylist
        Part[] lParts = new Part[lListParts.size()];
        lParts = lListParts.toArray(lParts); 
        
        // Verwerken van de inhoud op de site en retourneren van de status code uit
        // de HTTP request.
        int status = CheyenneServerContent.post(MiltonServlet.request(), lParts);
        System.out.println("HTTP CALL STATUS: " + status);
        if (status != HttpStatus.SC_OK)
        	throw new IOException("Item not saved, HTTP status " + status);
	}
}
