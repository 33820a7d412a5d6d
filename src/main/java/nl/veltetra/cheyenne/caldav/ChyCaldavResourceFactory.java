/*
 * Resolves a request path to a Milton resource by walking its segments: the logged-in user, then
 * one of that user's calendars, then an item file. A segment matching the username loads the
 * calendars, a following segment selects a calendar, and an ".ics" segment selects a child item.
 * It returns null when nothing matches.
 */
package nl.veltetra.cheyenne.caldav;

import io.milton.common.Path;
import io.milton.http.ResourceFactory;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.Resource;
import io.milton.servlet.MiltonServlet;

import java.util.List;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Factory voor het opsturen van resources zoals calenders en dergelijke.
 * 
 */
public class ChyCaldavResourceFactory implements ResourceFactory {
	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Het ophalen van de gebruiksgegevens.
	 */
	public Resource getResource(String pHost, String pPath) throws NotAuthorizedException, BadRequestException {
		log4j.info("ChyCaldavResourceFactory.getResource called: path=" + pPath + ", host=" + pHost);
		ChyCaldavUser lUser = new ChyCaldavUser();
		// A user principal is required; a request without one throws NullPointerException here.
		String lUsername = MiltonServlet.request().getUserPrincipal().getName();
		lUser.setName(lUsername);

		ChyCaldavCalendar lCalendar = null;
		ChyCaldavItem lItem = null;
		
		Path lPath = Path.path(pPath);
		List<ChyCaldavCalendar> lCals = null;
		// Segments that match none of the three cases are skipped. Example:
		// "/caldav/u1/home/abc.ics" with user u1 ignores "caldav", loads the calendars at "u1",
		// selects "home", and returns the child whose uniqueId is "abc".
		for (String lPathItem : Path.path(pPath).getParts()) {
			// gebruiksnaam
			log4j.debug("resolving " + lPathItem);
			if (lPathItem.equals(lUsername)) {
				log4j.debug("process user: " + lPathItem);
				lCals = lUser.getCalendars();
				// The user or calendar is returned only when its segment is the last one in the
				// path; otherwise resolution continues deeper.
				if (lPath.getName().equals(lPathItem)) {
					log4j.info("ChyCaldavResourceFactory.getResource returned, value(ChyCaldavUser)=" + lUser);
					return lUser;
				}
			// kalender
			} else if (lCals != null && findCalendar(lCals, lPathItem) != null) {
				log4j.debug("process calendar: " + lPathItem);
				lCalendar = findCalendar(lCals, lPathItem);
				if (lPath.getName().equals(lPathItem)) {
					log4j.info("ChyCaldavResourceFactory.getResource returned, value(ChyCaldavCalendar)=" + lCalendar);
					return lCalendar;
				}
			// activiteiten item
			} else if (lPathItem.endsWith(".ics") && lCalendar != null) {
				log4j.info("Finding item with name: " + lPath.getName());
				log4j.debug("process item: " + lPathItem);
				for (ChyCaldavItem tItem : lCalendar.getChildren()) {
					log4j.debug("checking item "  + tItem.getUniqueId() + ".ics");
					if (lPathItem.equals(tItem.getUniqueId() + ".ics")) {
						log4j.info("ChyCaldavResourceFactory.getResource returned, value(ChyCaldavItem)=" + lItem);
						return tItem;
					}
				}
			}
		}
		
		log4j.info("ChyCaldavResourceFactory.getResource returned, value null (nothing found)");
		return null;
	}

	/**
	 * Zoeken van de gevraagde kalender binnen de properties.
	 * @param pCals
	 * @param pPathItem
	 * @return
	 */
	private ChyCaldavCalendar findCalendar(List<ChyCaldavCalendar> pCals, String pPathItem) {
		for (ChyCaldavCalendar lItem : pCals) {
			if (lItem.getName().equals(pPathItem)) {
				return lItem;

			}
		}
		return null;
	}
}
