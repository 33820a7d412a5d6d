/*
 * Sends documents to a docstore server and queries their sizes over HTTP, using one HttpClient
 * shared by all instances and created by whichever method runs first. Store posts multipart parts
 * to a path, optionally adding an encoded username to the query, and reports whether the reply was
 * 200; getSize sends a HEAD request carrying this instance's session id and reads Content-Length.
 */
package nl.veltetra.cheyenne.util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import nl.zenvaro.util.Log4jUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;

/**
 * This is a wrapper around a http/url to a docstore server
 * 
 */
@SuppressWarnings("deprecation")
public class DocStore
{
	private static final long	serialVersionUID	= 1L;

	public static final String	SOURCECODE_VERSION	= "$Revision: 1.3.4.2 $";

	private static Logger		log4j				= Log4jUtil.createLogger();

	/**
	 * Static, so every instance uses the same client.
	 */
	private static HttpClient		client;

	private String iSessionID;

	/**
	 * 
	 * @param sessionId The session id passed to the docstore server
	 */
	public DocStore(String sessionId)
	{
		this.iSessionID = sessionId;
	}	

	public boolean Store(File doc, String filename, Part[] postvars, String path, String pUsername) throws IOException
	{
		if (client == null ) {
			client = new HttpClient();
		}
		
		// The path is encoded before the username is added, so the URLEncoder-encoded name is not
		// encoded twice; for example "/docs/a?x=1" with user "j d" becomes
		// "/docs/a?x=1&cusername=j+d".
		path = URIUtil.encodePathQuery(path);
		if (pUsername != null && path.indexOf("?") != -1 )
			path += "&cusername="+URLEncoder.encode(pUsername, "UTF-8");
		else if (pUsername != null)
			path += "?cusername="+URLEncoder.encode(pUsername, "UTF-8");
		PostMethod post = new PostMethod(path);
		if (log4j.isDebugEnabled())
			log4j.debug("Call docstore with path:"+path);
		post.setRequestEntity(new MultipartRequestEntity(postvars, post.getParams()));
		try
		{
			// Only status 200 counts as stored; any other status, 201 included, returns false.
			return client.executeMethod(post) == HttpStatus.SC_OK;
		}
		finally
		{
			post.releaseConnection();
		}
	}

	/**
	 * Gets the content size from the docstore server
	 * @param path The path of the document on the docstore server
	 * @return The content length, or null if unknown
	 */
	public Long getSize(String path) throws IOException
	{
		Long lSize = null;
		// A "?" at index 0 does not count as a query start, so "?" is added; "/doc?v=2" with sid
		// abc becomes "/doc?v=2&sid=abc".
		if (path.indexOf("?") > 0)
			path += "&";
		else
			path += "?";
		path += "sid="+iSessionID;
		if (client == null ) {
			client = new HttpClient();
		}
		
		path = URIUtil.encodePathQuery(path);
		HeadMethod head = new HeadMethod(path);
		if (log4j.isDebugEnabled())
			log4j.debug("Call docstore head with path:"+path);
		try
		{
			client.executeMethod(head);
			// A missing or empty Content-Length yields null; a non-numeric value throws
			// NumberFormatException.
			if (head.getResponseHeader("Content-Length") == null)
			{
				return null;
			}
			String lStrSize = head.getResponseHeader("Content-Length").getValue();
			if (lStrSize != null && !lStrSize.isEmpty())
			{
				lSize = new Long(lStrSize);
			}
			return lSize;
		}
		finally
		{
			head.releaseConnection();
		}
	}

}
