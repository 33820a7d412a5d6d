/*
 * Speaks CalDAV to the running server as user jan under /caldav/principals/jan/, using
 * ChyServer.send for PROPFIND, PUT, GET and REPORT. It checks the principal's calendar home and
 * its Work and Home calendars. It checks that an event or task PUT as iCalendar reads back in the
 * server's formatting and that a time-range REPORT finds it. It also checks that items written
 * straight into the engine, through a multipart POST to /cheyenne, come out as a whole-day VEVENT
 * or as a VTODO.
 */
package nl.veltetra.cheyenne.caldav;

import static nl.veltetra.cheyenne.ChyServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import nl.veltetra.cheyenne.ChyServer;

import org.junit.jupiter.api.Test;

/**
 * CalDAV over HTTP through ChyCaldavResourceFactory: principal, calendars, items as iCalendar.
 */
class CaldavTest {

	/**
	 * In responses this path appears with the /chy context path in front.
	 */
	private static final String HOME = "/caldav/principals/jan/";

	/**
	 * The two %s receive DTSTART and DTEND through String.format; lines end in CRLF.
	 */
	private static final String EVENT = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:meeting1\r\nDTSTAMP:20261201T080000Z\r\n"
			+ "DTSTART:%s\r\nDTEND:%s\r\nSUMMARY:Team meeting\r\nDESCRIPTION:Quarter plans\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

	/**
	 * Queries the Home calendar with Depth 1 for VEVENTs overlapping the range and returns the
	 * multistatus body. An event on 15 December from 09:00 to 10:00 falls inside 14 to 16 December
	 * but not inside 14 to 16 January.
	 */
	private static String report(String pStart, String pEnd) throws Exception {
		return send("REPORT", HOME + "Home/", "jan", "<?xml version=\"1.0\"?><C:calendar-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
				+ "<D:prop><D:getetag/></D:prop><C:filter><C:comp-filter name=\"VCALENDAR\"><C:comp-filter name=\"VEVENT\"><C:time-range start=\"" + pStart
				+ "\" end=\"" + pEnd + "\"/></C:comp-filter></C:comp-filter></C:filter></C:calendar-query>", "Depth", "1", "Content-Type", "text/xml").body();
	}

	@Test
	void principalHasItsCalendarHomeAndListsTheCalendars() throws Exception {
		String lPrincipal = send("PROPFIND", HOME, "jan", "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
				+ "<D:prop><C:calendar-home-set/></D:prop></D:propfind>", "Depth", "0").body();
		// The d: and cal: prefixes are matched as the server writes them.
		assertTrue(lPrincipal.contains("<cal:calendar-home-set><d:href>/chy/caldav/principals/jan/</d:href></cal:calendar-home-set>"), lPrincipal);

		// A Depth 1 PROPFIND without a body lists the calendars below the principal.
		String lCalendars = send("PROPFIND", HOME, "jan", null, "Depth", "1").body();
		assertTrue(lCalendars.contains("<d:href>/chy/caldav/principals/jan/Work/</d:href>"), lCalendars);
		assertTrue(lCalendars.contains("<d:href>/chy/caldav/principals/jan/Home/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/><cal:calendar/>"), lCalendars);
	}

	@Test
	void putEventThenGetListReportAndReplaceIt() throws Exception {
		assertEquals(201, send("PUT", HOME + "Home/meeting1.ics", "jan", String.format(EVENT, "20261215T090000Z", "20261215T100000Z"),
				"Content-Type", "text/calendar").statusCode());

		String lEvent = send("GET", HOME + "Home/meeting1.ics", "jan", null).body();
		assertTrue(lEvent.contains("BEGIN:VEVENT"), lEvent);
		// Times come back as VALUE=DATE-TIME, and the UID gets @/chy appended.
		assertTrue(lEvent.contains("DTSTART;VALUE=DATE-TIME:20261215T090000Z\r\nDTEND;VALUE=DATE-TIME:20261215T100000Z"), lEvent);
		assertTrue(lEvent.contains("UID:meeting1@/chy\r\nDESCRIPTION:Quarter plans"), lEvent);
		assertTrue(lEvent.contains("SUMMARY:Team meeting"), lEvent);
		assertTrue(send("PROPFIND", HOME + "Home/", "jan", null, "Depth", "1").body().contains("<d:href>/chy/caldav/principals/jan/Home/meeting1.ics</d:href>"));
		assertTrue(report("20261214T000000Z", "20261216T000000Z").contains("/chy/caldav/principals/jan/Home/meeting1.ics"));
		assertFalse(report("20270114T000000Z", "20270116T000000Z").contains("meeting1.ics"));

		// more saves than the engine connection pool holds at once
		for (String lHour : new String[] { "13", "14", "15" }) {
			// Each PUT replaces meeting1 with a new start, and the following GET must already show
			// it.
			send("PUT", HOME + "Home/meeting1.ics", "jan", String.format(EVENT, "20261215T" + lHour + "0000Z", "20261215T160000Z"), "Content-Type", "text/calendar");
			assertTrue(send("GET", HOME + "Home/meeting1.ics", "jan", null).body().contains("DTSTART;VALUE=DATE-TIME:20261215T" + lHour + "0000Z\r\nDTEND;VALUE=DATE-TIME:20261215T160000Z"));
		}
	}

	@Test
	void aTaskIsSavedAsTheEngineItem() throws Exception {
		assertEquals(201, send("PUT", HOME + "Home/task1.ics", "jan", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VTODO\r\nUID:task1\r\n"
				+ "DTSTAMP:20261201T080000Z\r\nDTSTART:20261216T090000Z\r\nSUMMARY:Write report\r\nEND:VTODO\r\nEND:VCALENDAR\r\n", "Content-Type", "text/calendar").statusCode());
		assertTrue(send("GET", HOME + "Home/task1.ics", "jan", null).body().contains("SUMMARY:Write report"));
	}

	/** Saves an item in the engine stand-in as it gives it: field name and value pairs */
	private static void engineItem(String... pFields) throws Exception {
		String lBoundary = "----chycal";
		StringBuilder lBody = new StringBuilder();
		// Each name and value pair becomes one form part; an odd count throws on the last name.
		for (int i = 0; i < pFields.length; i += 2) {
			lBody.append("--").append(lBoundary).append("\r\nContent-Disposition: form-data; name=\"").append(pFields[i]).append("\"\r\n\r\n")
					.append(pFields[i + 1]).append("\r\n");
		}
		lBody.append("--").append(lBoundary).append("--\r\n");
		// The answer is ignored, and no login is sent. The tests check the outcome through CalDAV
		// afterwards.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ChyServer.base() + "/cheyenne"))
				.header("Content-Type", "multipart/form-data; boundary=" + lBoundary).POST(HttpRequest.BodyPublishers.ofString(lBody.toString())).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void anAllDayItemOfTheEngineIsAWholeDayEventAndOneWithoutDatesATask() throws Exception {
		// all_day with both dates must become a VEVENT with date-only values, 20261225 and
		// 20261226.
		engineItem("cddid", "calendars.work", "uid", "holiday", "name", "Holiday", "date_from", "2026-12-25T00:00:00", "date_to", "2026-12-26T00:00:00",
				"all_day", "true");
		// An item with only a name and no dates must become a VTODO.
		engineItem("cddid", "calendars.work", "uid", "todo", "name", "Tidy up");

		// Items of calendars.work appear under Work/ as <uid>.ics.
		String lEvent = send("GET", HOME + "Work/holiday.ics", "jan", null).body();
		assertTrue(lEvent.contains("BEGIN:VEVENT"), lEvent);
		assertTrue(lEvent.contains("DTSTART;VALUE=DATE;VALUE=DATE:20261225\r\nDTEND;VALUE=DATE;VALUE=DATE:20261226"), lEvent);
		String lTask = send("GET", HOME + "Work/todo.ics", "jan", null).body();
		assertTrue(lTask.contains("BEGIN:VTODO\r\nDTSTAMP:"), lTask);
		assertTrue(lTask.contains("SUMMARY:Tidy up"), lTask);
	}
}
