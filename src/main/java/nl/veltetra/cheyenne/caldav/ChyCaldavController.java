/*
 * Maps the DAV tree for milton through annotations: the root leads to a users home, then to a
 * user, that user's calendars and each calendar's items. The data, unique id and modification date
 * of each item are read from ChyCaldavItem. Each level is built afresh on every request.
 */
package nl.veltetra.cheyenne.caldav;

import io.milton.annotations.Calendars;
import io.milton.annotations.ChildrenOf;
import io.milton.annotations.Get;
import io.milton.annotations.ICalData;
import io.milton.annotations.ModifiedDate;
import io.milton.annotations.ResourceController;
import io.milton.annotations.Root;
import io.milton.annotations.UniqueId;
import io.milton.annotations.Users;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.servlet.MiltonServlet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@ResourceController
public class ChyCaldavController
{

	@Root
	public ChyCaldavController getRoot()
	{
		return this;
	}

	/**
	 * Returns a new users home on each call, whatever root is passed.
	 */
	@ChildrenOf
	public UsersHome getUsersHome(ChyCaldavController root)
	{
		return new UsersHome();
	}

	/**
	 * Lists exactly one user, named after the principal of the current servlet request, so the
	 * request must be authenticated.
	 */
	@ChildrenOf
	@Users
	public List<ChyCaldavUser> getUsers(UsersHome usersHome)
	{
		List<ChyCaldavUser> users = new ArrayList<ChyCaldavUser>();
		ChyCaldavUser user = new ChyCaldavUser();
		String lUsername = MiltonServlet.request().getUserPrincipal().getName();
		user.setName(lUsername);
		users.add(user);
		return users;
	}

	@ChildrenOf
	@Calendars
	public List<ChyCaldavCalendar> getCalendarsHome(ChyCaldavUser user) throws BadRequestException
	{
		// The user's calendars as the engine lists them, each with its name and view
		return user.getCalendars();
	}

	/**
	 * Each listing refetches the items from the content server through getChildren.
	 */
	@ChildrenOf
	public List<ChyCaldavItem> getItems(ChyCaldavCalendar pCal) throws NotAuthorizedException,BadRequestException
	{
		return pCal.getChildren();
	}
	@Get
	@ICalData
	public byte[] getMeetingData(ChyCaldavItem m)
	{
		return m.getIcalData();
	}

	/**
	 * Exposes the numeric item id, not the uid string used in item paths.
	 */
	@UniqueId
	public long getUniqueId(ChyCaldavItem m)
	{
		return m.getId();
	}

	@ModifiedDate
	public Date getModifiedDate(ChyCaldavItem m)
	{
		return m.getModifiedDate();
	}

	/**
	 * The users home's name is always "users".
	 */
	public class UsersHome
	{
		public String getName()
		{
			return "users";
		}
	}

}
