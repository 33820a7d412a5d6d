package nl.veltetra.cheyenne.util;

import io.milton.servlet.MiltonServlet;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.log4j.Logger;

/**
 * This is a wrapper around a http/url to a cheyenne server
 * 
 */
@SuppressWarnings("deprecation")
public class CheyenneServerContent
{
	private static final long	serialVersionUID	= 1L;

	public static final String	SOURCECODE_VERSION	= "$Revision: 1.7 $";

	private static Logger		log4j				= Log4jUtil.createLogger();

	private HttpClient			client;

	/**
	 * One connection manager is shared by every instance and by the static post. It is created on
	 * first use.
	 */
	private static MultiThreadedHttpConnectionManager connMan;

	/**
	 * The base URL (context) of the cheyenne server
	 */
	public String				contextPath			= null;

	/**
	 * Session ID of the cheyenne connection
	 */
	public String				iSessionID			= null;
	/**
	 * Time the cheyenne session id was obtained
	 */
	public Calendar				iTimestamp			= null;

	private InputStream			in					= null;

	private GetMethod			get					= null;

	/**
	 * With 0, the expiry check does not move the clock back. A stored session therefore always
	 * counts as expired, and every call sends the login.
	 */
	private int							iTimeout			= 0;

	/**
	 * 
	 * @param request The current request
	 * @param pRequest The requested page on the cheyenne server
	 * @param pExpectedContentType The expected content of the result
	 *            (e.g. text/html or image/jpeg
	 */
	public CheyenneServerContent(HttpServletRequest request, String pRequest, String pExpectedContentType)
	{
		init(request, pRequest, pExpectedContentType, null);
	}	

	/**
	 * 
	 * @param request The current request
	 * @param pRequest The requested page on the cheyenne server
	 * @param pExpectedContentType The expected content of the result
	 *            (e.g. text/html or image/jpeg
	 *            @param pClient The session HttpClient
	 */
	public CheyenneServerContent(HttpServletRequest request, String pRequest, String pExpectedContentType, HttpClient pClient)
	{
		init(request, pRequest, pExpectedContentType, pClient);
	}	


	private void init(HttpServletRequest request, String pRequest, String pExpectedContentType, HttpClient pClient)
	{
		client = pClient;
		String lHost = ConfigurationProperties.get().get("Cheyenne.host");

		if (lHost == null)
		{
			lHost = "203.0.113.1";
		}

		String lPort = ConfigurationProperties.get().get("Cheyenne.port");

		if (lPort == null)
		{
			lPort = "8060";
		}

		String lContext = ConfigurationProperties.get().get("Cheyenne.context");

		if (lContext == null)
		{
			lContext = "example_ctx";
		}

		String lUser = ConfigurationProperties.get().get("Cheyenne.username");

		if (lUser == null)
		{
			lUser = "cheyenne_user";
		}

		String lPassword = ConfigurationProperties.get().get("Cheyenne.password");

		if (lPassword == null)
		{
			lPassword = "CHANGE_ME";
		}
		String lTimeout = ConfigurationProperties.get().get("Cheyenne.loginTimeout");
		
		if (lTimeout != null)
		{
			// A non-numeric value throws NumberFormatException, which is not caught here and
			// leaves the constructor.
			iTimeout = Integer.parseInt(lTimeout);
		}

		boolean expired = false;
		String lMyContext = request.getContextPath();
		
		log4j.info("Request Context="+lMyContext);
		log4j.info("Context"+lContext);
		
		// In this branch no expiry check is done, so expired stays false and no login POST is
		// sent.
		if(lMyContext.equals(lContext) || lContext.equals("/"))
		{
			// Make the cheyenne-session the same as the main application session
			iSessionID = request.getSession().getId();
			
		} else {
			
			// Reads the stored id and timestamp from the session of MiltonServlet.request(), not
			// from the request argument.
			getSession();
			
			// check if we have expired the cheyenne session
			//	calc back with timeout setting to see if current time is before now minus the timeout
			Calendar lNow = new GregorianCalendar();
			// Example: a timeout of 1800 at 12:00:00 moves the clock back to 11:30:00. A timestamp
			// of 11:45:00 is still valid; one of 11:20:00 has expired.
			lNow.add(Calendar.SECOND, -1 * iTimeout);
			expired = (iSessionID == null || iTimestamp == null || !lNow.before(iTimestamp)); 
			
			log4j.info("Cheyenne.loginTimeout:"+iTimeout);
			
			if (expired) {
				log4j.info("Session expired:");
				log4j.info("");
			}
			
		}
		
		
		String lContentType = "";

		String lRequest = "http://" + lHost + ":" + lPort + lContext + "/cheyenne"
				+ (iSessionID != null ? ";jsessionid=" + iSessionID : "") + "?" + pRequest;

		contextPath = "http://" + lHost + ":" + lPort + lContext + "/";

		HttpMethodBase get = new GetMethod(lRequest);

		// lUser and lPassword cannot be null here because of the defaults above, so only expired
		// decides on the login.
		if (expired && lUser != null && lPassword != null)
		{
			// Set login data, in the body of a POST so it stays out of the URL
			PostMethod lLogin = new PostMethod(lRequest);
			lLogin.setRequestBody(new NameValuePair[] { new NameValuePair("_username", lUser), new NameValuePair("_passwd", lPassword) });
			get = lLogin;
			
			if (log4j.isDebugEnabled())
				log4j.debug("Adding login info to cheyenne call");
		}

		// A client given to the constructor is reused together with its cookie state. Otherwise a
		// new client is built on the shared manager.
		if (client == null) {
			if (connMan == null)
				connMan = new MultiThreadedHttpConnectionManager();
			client = new HttpClient(connMan);
		}
		
		try
		{
			// Mask the password so it does not end up in the log
			if (log4j.isDebugEnabled())
				log4j.debug("GET: " + lRequest.replaceAll("_passwd=[^&]*", "_passwd=***"));
			// Execute the method.
			int statusCode = client.executeMethod(get);
			
			// This runs after the call, so the cookies of this response are already in the client
			// state. It also runs when the context is "/" but differs from the request context.
			if (!lMyContext.equals(lContext))
			{	
				// Set the cheyenne session id, unless we use the main application context
				setSessionID();
			}
			
			if (statusCode == HttpStatus.SC_OK)
			{
				for (Header hdr : get.getResponseHeaders())
				{
					if (log4j.isDebugEnabled())
						log4j.debug("Header: " + hdr.toExternalForm());

					if ("Content-Type".equalsIgnoreCase(hdr.getName()))
					{
						lContentType = hdr.getValue();
					}
				}

				if (log4j.isDebugEnabled())
					log4j.debug("Got contenttype: " + lContentType);

				// Matching is by substring, so "text/html; charset=UTF-8" satisfies "text/html". A
				// response without a Content-Type header counts as invalid content.
				if ((lContentType != null) && (lContentType.indexOf(pExpectedContentType) == -1))
				{
					this.setOk(false);
					this.setStatus("Invalid Content");
					// The body is kept even for wrong content, so the caller can read what came
					// back.
					iContent = get.getResponseBodyAsString();
					log4j.warn(this.getStatus());
					log4j.warn(iContent);
				}
				else
				{
					iContent = get.getResponseBodyAsString();
					this.setOk(true);
				}
			}
			else
			{
				log4j.error("Method failed: " + get.getStatusLine());
				this.setStatus("Method failed: " + get.getStatusLine());
				// Somehow, the method has not succeeded.
				iContent = get.getResponseBodyAsString();
				this.setOk(false);
			}
		}
		catch (HttpException e)
		{
			log4j.error(e);
			this.setOk(false);
			this.setStatus(e.getMessage());
		}
		catch (IOException e)
		{
			log4j.error(e);
			this.setOk(false);
			this.setStatus(e.getMessage());
		}
		finally
		{
			// Release the connection.
			get.releaseConnection();
		}
	}

	/**
	 * Gets the content from the cheyenne server
	 * @param request
	 * @param pRequest
	 * @param pExpectedContentType
	 * @param dest The file the content is written to
	 */
	public CheyenneServerContent(HttpServletRequest request, String pRequest, String pExpectedContentType, File dest)
	{
		// Without configuration this constructor falls back to the host, port and context of the
		// current request, so the call goes back to this same application.
		String lHost = ConfigurationProperties.get().get("Cheyenne.host");

		if (lHost == null)
			lHost = request.getLocalName();

		String lPort = ConfigurationProperties.get().get("Cheyenne.port");

		if (lPort == null)
			lPort = request.getLocalPort() + "";

		String lContext = ConfigurationProperties.get().get("Cheyenne.context");

		if (lContext == null)
			lContext = request.getContextPath();

		String lUser = ConfigurationProperties.get().get("Cheyenne.username");
		String lPassword = ConfigurationProperties.get().get("Cheyenne.password");

		// The main session id is always used here and there is no expiry check. The login POST is
		// sent whenever both username and password are configured.
		iSessionID = request.getSession().getId();

		String lRequest = "http://" + lHost + ":" + lPort + lContext + "/cheyenne";

		if (iSessionID != null) {
			
			lRequest += ";jsessionid=" + iSessionID;
		}
		
		lRequest += "?" + pRequest;

		HttpMethodBase get = new GetMethod(lRequest);

		if (lUser != null && lPassword != null)
		{
			// Set login data, in the body of a POST so it stays out of the URL
			PostMethod lLogin = new PostMethod(lRequest);
			lLogin.setRequestBody(new NameValuePair[] { new NameValuePair("_username", lUser), new NameValuePair("_passwd", lPassword) });
			get = lLogin;
		}

		// No client is passed to this constructor, so a new client on the shared manager is made
		// on every call.
		if (client == null) {
			if (connMan == null)
				connMan = new MultiThreadedHttpConnectionManager();
			client = new HttpClient(connMan);
		}

		try
		{
			// Execute the method.
			client.executeMethod(get);
			// String.valueOf turns a missing header into the text "null", so the response then
			// counts as invalid content.
			String lContentType = String.valueOf(get.getResponseHeader("Content-Type"));
			// Set the cheyenne session id
			this.setSessionID();
			if (log4j.isInfoEnabled())
				log4j.info("Got contenttype: " + lContentType);

			if (lContentType.indexOf(pExpectedContentType) != -1)
			{
				FileOutputStream file_out = new FileOutputStream(dest);
				DataOutputStream data_out = new DataOutputStream(file_out);

				byte[] b = new byte[1024];
				int len;

				InputStream in = get.getResponseBodyAsStream();
				try
				{
					while ((len = in.read(b)) != -1)
					{
						data_out.write(b, 0, len);
					}
				}
				finally
				{
					in.close();
					// Closing file_out is enough, because the DataOutputStream passes writes
					// straight through to it.
					file_out.close();
				}

				this.setOk(true);
			}
			else
			{
				this.setOk(false);
				this.setStatus("Invalid Content");
				iContent = get.getResponseBodyAsString();
				log4j.error("Invalid content, got type: " + lContentType + ", expected: "+pExpectedContentType);
			}
		}
		catch (FileNotFoundException e)
		{
			log4j.error(e);
			this.setOk(false);
			this.setStatus(e.getMessage());
		}
		catch (HttpException e)
		{
			log4j.error(e);
			this.setOk(false);
			this.setStatus(e.getMessage());
		}
		catch (IOException e)
		{
			log4j.error(e);
			this.setOk(false);
			this.setStatus(e.getMessage());
		}
		finally
		{
			// Release the connection.
			get.releaseConnection();
		}
	}

	private String iContent = null;

	private String iStatus;

	private boolean iOk;

	/**
	 * Get the content as a String
	 * 
	 * @return The content
	 */
	public String getContent()
	{
		// The stream is read only when nothing is stored yet and the call succeeded. After that,
		// the cached string is returned.
		if ((iContent == null || iContent.length() == 0) && iOk && in != null)
		{
			try
			{
				iContent = IOUtil.toString(in);
				in.close();
			}
			catch (Exception e)
			{
				log4j.error("Could not get content", e);
				System.out.println(e.getMessage());
			}
		}

		return iContent;
	}

	/**
	 * Change the content set
	 * 
	 * @param content The new content
	 */
	public void setContent(String content)
	{
		this.iContent = content;
	}

	/**
	 * The status (e.g. the error when something went wrong)
	 * 
	 * @return The status
	 */
	public String getStatus()
	{
		return iStatus;
	}

	/**
	 * Set the new status
	 * 
	 * @param status The new status of this content
	 */
	public void setStatus(String status)
	{
		this.iStatus = status;
	}

	/**
	 * Returns if the content is ok
	 * 
	 * @return True if everything went ok, otherwise false
	 */
	public boolean isOk()
	{
		return iOk;
	}

	/**
	 * Set if we are ok or nok
	 * 
	 * @param ok If this connection and get is ok
	 */
	public void setOk(boolean ok)
	{
		this.iOk = ok;
	}
	
	/**
	 * Each JSESSIONID cookie overwrites the previous one, so the last one wins. Storing the id and
	 * timestamp in the session is what lets getSession and the expiry check find them on the next
	 * call.
	 */
	public void setSessionID() {
		if (client != null) {
			HttpState state = client.getState();
			
			Cookie[] lCookies = state.getCookies();
			for (Cookie lCookie : lCookies)
			{
				if (lCookie.getName().equals("JSESSIONID"))
				{
					iSessionID = lCookie.getValue();
					iTimestamp = new GregorianCalendar();
					
					MiltonServlet.request().getSession().setAttribute("ChySessionID", iSessionID);
					MiltonServlet.request().getSession().setAttribute("ChySessionTimeout", iTimestamp);
					
					if (log4j.isDebugEnabled())
						log4j.debug("Got session id: " + iSessionID);
				}
			}
		}
	}
	
	public void getSession() {
		iSessionID = (String)MiltonServlet.request().getSession().getAttribute("ChySessionID");
		iTimestamp = (Calendar)MiltonServlet.request().getSession().getAttribute("ChySessionTimeout");
	}

	
	/**
	 * @param request
	 * @param postvars
	 * @return The HTTP status of the post
	 * @throws HttpException
	 * @throws IOException
	 */
	public static int post(HttpServletRequest request, Part[] postvars) throws HttpException, IOException 
	{
		// A fresh client carries no cookies, so the main session is passed only through the
		// jsessionid path parameter.
		if (connMan == null)
			connMan = new MultiThreadedHttpConnectionManager();
		HttpClient lClient = new HttpClient(connMan);
		
		String lHost = ConfigurationProperties.get().get("Cheyenne.host");

		if (lHost == null)
			lHost = request.getLocalName();

		String lPort = ConfigurationProperties.get().get("Cheyenne.port");

		if (lPort == null)
			lPort = request.getLocalPort() + "";

		String lContext = ConfigurationProperties.get().get("Cheyenne.context");

		if (lContext == null)
			lContext = request.getContextPath();
		
		String lSessionID = request.getSession().getId();

		String lRequest = "http://" + lHost + ":" + lPort + lContext + "/cheyenne";

		if (lSessionID != null)
			lRequest += ";jsessionid=" + lSessionID;
		
		// The query stays empty. All data goes in the multipart body.
		lRequest += "?";
		
		PostMethod post = new PostMethod(lRequest);
		post.setRequestEntity(new MultipartRequestEntity(postvars, post.getParams()));
		try
		{
			// The status is returned without checking it, so the caller decides what counts as
			// success.
			return lClient.executeMethod(post);
		}
		finally
		{
			post.releaseConnection();
		}
	}
}
