package nl.veltetra.cheyenne.caldav;

import io.milton.http.caldav.CalendarSearchService;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.principal.CalDavPrincipal;
import io.milton.resource.CalendarResource;
import io.milton.resource.ICalResource;
import io.milton.resource.SchedulingResponseItem;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

/**
 * Implements Milton's calendar search service with no searching: every method returns null,
 * including the scheduling collection names.
 */
public class ChyCaldavSearch implements CalendarSearchService {


	public List<SchedulingResponseItem> queryFreeBusy(CalDavPrincipal pPrincipal, String pICalText) {
		return null;
	}


	public List<ICalResource> findCalendarResources(CalendarResource pCalendar, Date pStart, Date pFinish) throws NotAuthorizedException, BadRequestException {
		return null;
	}


	public List<ICalResource> findCalendarResources(CalendarResource pCalendar, Date pStart, Date pFinish, AbstractMap.SimpleImmutableEntry<String, String> pPropFilter) throws NotAuthorizedException, BadRequestException {
		// The property filter is ignored; this overload delegates to the date-range search, which
		// returns null.
		return findCalendarResources(pCalendar, pStart, pFinish);
	}


	public List<ICalResource> findAttendeeResources(CalDavPrincipal pAttendee) throws NotAuthorizedException, BadRequestException {
		return null;
	}

	
	public String findAttendeeResourcesCTag(CalDavPrincipal pAttendee) throws NotAuthorizedException, BadRequestException {
		return null;
	}

	
	/**
	 * The scheduling collection names and the inbox and outbox names below are all null.
	 */
	public String getSchedulingColName() {
		return null;
	}

	
	public String getSchedulingInboxColName() {
		return null;
	}

	
	public String getSchedulingOutboxColName() {
		return null;
	}
	
	
	
}
