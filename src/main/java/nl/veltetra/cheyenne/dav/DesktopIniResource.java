/*
 * Serves a virtual, read-only "desktop.ini" file that gives a folder a tooltip, a display name
 * and, for read-only folders, an icon. The text is rebuilt on each call from the parent name and
 * the update and create flags, which a caller sets together with the dates and lock state.
 * sendContent and getContentLength both encode the same generated text, so the reported length
 * matches the bytes written. Copy, move, delete and form posts do nothing, and every authorisation
 * check passes.
 */
package nl.veltetra.cheyenne.dav;

import io.milton.http.Auth;
import io.milton.http.FileItem;
import io.milton.http.Range;
import io.milton.http.Request;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.exceptions.NotFoundException;
import io.milton.resource.CollectionResource;
import io.milton.resource.FileResource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class DesktopIniResource extends ChyAuthorisation implements FileResource {
	
	/**
	 * Concatenated into the content as is, so a null name appears as the text "null".
	 */
	private String iParentName = null;
	
	private boolean iLocked = false;
	
	private Date iDateCreated = null;
	private Date iDateModified = null;
	
	/**
	 * Only the update and create flags shape the content. The read and delete flags are just
	 * stored.
	 */
	protected  boolean iAuthCreate = false;
	protected  boolean iAuthRead = false;
	protected  boolean iAuthUpdate = false;
	protected  boolean iAuthDelete = false;

	/**
	 * Log4j logger to present in logfiles
	 */
	private static Logger log4j = Log4jUtil.createLogger();
	

	public Date getDateCreated() {
		return iDateCreated;
	}

	public void setDateCreated(Date pDateCreated) {
		this.iDateCreated = pDateCreated;
	}

	public Date getDateModified() {
		return iDateModified;
	}

	public void setDateModified(Date pDateModified) {
		this.iDateModified = pDateModified;
	}

	public boolean isLocked() {
		return iLocked;
	}

	public void setLocked(boolean pLocked) {
		this.iLocked = pLocked;
	}
	
	public String getParentName() {
		return iParentName;
	}

	public void setParentName(String pParentName) {
		this.iParentName = pParentName;
	}

	@Override
	public boolean isAuthCreate() {
		return iAuthCreate;
	}

	@Override
	public void setAuthCreate(boolean pAuthCreate) {
		this.iAuthCreate = pAuthCreate;
	}

	@Override
	public boolean isAuthRead() {
		return iAuthRead;
	}

	@Override
	public void setAuthRead(boolean pAuthRead) {
		this.iAuthRead = pAuthRead;
	}

	@Override
	public boolean isAuthUpdate() {
		return iAuthUpdate;
	}

	@Override
	public void setAuthUpdate(boolean pAuthUpdate) {
		this.iAuthUpdate = pAuthUpdate;
	}

	@Override
	public boolean isAuthDelete() {
		return iAuthDelete;
	}

	@Override
	public void setAuthDelete(boolean pAuthDelete) {
		this.iAuthDelete = pAuthDelete;
	}
	

	/**
	 * Ignores the range, arguments and content type, writes the whole text, and closes the
	 * caller's stream.
	 */
	public void sendContent(OutputStream pOut, Range pRange, Map<String, String> pArgs,
			String pContentType) throws IOException, NotAuthorizedException, BadRequestException, NotFoundException {
		String lContent = getContent();
		if (log4j.isDebugEnabled()) {
			log4j.debug("desktop.ini content:\r\n" + lContent);
		}
		// getBytes() uses the platform default charset, the same call getContentLength makes, so
		// the two agree.
		pOut.write(lContent.getBytes());
		pOut.flush();
		pOut.close();
	}

	
	/**
	 * With parent "Reports" and both update and create allowed, the result is
	 * "[.ShellClassInfo]\r\nInfoTip=Reports\r\nLocalizedResourceName=Reports\r\n". Otherwise both
	 * values end in " [Read only]" and three icon lines follow.
	 */
	private String getContent() {
		String lContent = "[.ShellClassInfo]\r\n";
		lContent += "InfoTip=";
		if (isAuthUpdate() && isAuthCreate()) {
			lContent += getParentName() + "\r\n";
		} else {
			lContent +=  getParentName()	+ " [Read only]\r\n";
		}
		lContent += "LocalizedResourceName=";
		if (isAuthUpdate() && isAuthCreate()) {
			lContent += getParentName() +  "\r\n";
		} else {
			lContent +=  getParentName()	+ " [Read only]\r\n";


			// The icon entries are added only in the read-only branch, so writable folders keep
			// their default icon.
			lContent += "IconResource=%SystemRoot%\\system32\\SHELL32.dll,47\r\n";
			lContent += "IconFile=favicon.ico\r\n";
			lContent += "IconIndex=0\r\n";
		}
		
		return lContent;
	}


	public void copyTo(CollectionResource toCollection, String name)
			throws NotAuthorizedException, BadRequestException, ConflictException {
	}
	

	/**
	 * Grants every method to every user, whatever the authorisation flags say.
	 */
	@Override
	public boolean authorise(Request request, Request.Method method, Auth auth) {
		return true;
	}

	@Override
	public String checkRedirect(Request pRequest) throws NotAuthorizedException,
			BadRequestException {
		return null;
	}

	@Override
	public Date getModifiedDate() {
		return iDateModified;
	}

	@Override
	public String getName() {
		return "desktop.ini";
	}

	@Override
	public String getRealm() {
		return null;
	}

	@Override
	public String getUniqueId() {
		return null;
	}
	
	public void delete() throws NotAuthorizedException, ConflictException,
			BadRequestException {
	}


	/**
	 * With debug logging enabled, the content is generated twice.
	 */
	public Long getContentLength() {
		if (log4j.isDebugEnabled()) {
			log4j.debug("desktop.ini content size: " + getContent().getBytes().length);
		}
		// byte count of what sendContent writes, not the character count
		return Long.valueOf(getContent().getBytes().length);
	}

	
	/**
	 * The type is fixed whatever the argument is.
	 */
	public String getContentType(String contentType) {
		return "application/octet-stream";
	}

	public Long getMaxAgeSeconds(Auth pAuth) {
		return null;
	}

	public void moveTo(CollectionResource pNewParent, String pNewName)
			throws ConflictException, NotAuthorizedException,
			BadRequestException {
	}

	public String processForm(Map<String, String> params,
			Map<String, FileItem> files) throws BadRequestException,
			NotAuthorizedException, ConflictException {
		return null;
	}

	public Date getCreateDate() {
		return iDateCreated;
	}
}
