/*
 * Puts milton WebDAV handling in front of the web application as a servlet filter. init builds a
 * MiltonConfigurator, either of the class named in the "milton.configurator" init parameter or the
 * default one, and reads the comma-separated "milton.exclude.paths" prefixes. It then asks the
 * configurator for the HttpManager that handles requests. doFilter passes non-HTTP requests, and
 * HTTP requests whose URI starts with an excluded prefix, down the chain. Every other request goes
 * to doMiltonProcessing and stops there. Milton's thread-locals are set before processing and
 * cleared in a finally block, and destroy shuts the configurator down.
 */
package nl.veltetra.cheyenne.dav;

import io.milton.http.Auth;
import io.milton.http.HttpManager;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.servlet.DefaultMiltonConfigurator;
import io.milton.servlet.FilterConfigWrapper;
import io.milton.servlet.MiltonConfigurator;
import io.milton.servlet.MiltonFilter;
import io.milton.servlet.MiltonServlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.Log4jUtil;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

public class ChyWebdavFilter implements Filter {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Log4j logger to present in logfiles
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * SLF4J logger used for the milton related messages
	 */
	private static final org.slf4j.Logger log = LoggerFactory.getLogger(MiltonFilter.class);


	/**
	 * The configuration settings for this server.
	 */
	private FilterConfigWrapper config;
	
	private ServletContext servletContext;

	/**
	 * The manager for the HTTP protocol.
	 */
	protected HttpManager httpManager;

	/**
	 * The application's configuration.
	 */
	protected MiltonConfigurator configurator;
	
    public final static String SOURCECODE_VERSION = "$Revision: 1.3.2.1 $";
    
    /**
     * Stays null when the init parameter is absent. Entries are used exactly as split, without
     * trimming, and are matched as raw prefixes of the request URI.
     */
    private String excludeMiltonPaths[] = null;

    /**
     * Sets up the milton configurator, the excluded paths and the http manager.<p>
     *  @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
	public void init(FilterConfig config) throws ServletException {
        try {
        	this.config = new FilterConfigWrapper(config);
        	this.servletContext = config.getServletContext();
			String configuratorClassName = config.getInitParameter("milton.configurator");
			if (configuratorClassName != null) {
				configurator = (MiltonConfigurator) DefaultMiltonConfigurator.instantiate(configuratorClassName);
			} else {
				configurator = new DefaultMiltonConfigurator();
			}
    		log.info("Using configurator: " + configurator.getClass());
            String sExcludePaths = config.getInitParameter("milton.exclude.paths");
            log.info("init: exclude paths: " + sExcludePaths);
            if (sExcludePaths != null) {
            	this.excludeMiltonPaths = sExcludePaths.split(",");
            }
        	// Runs after the exclude paths are read, so httpManager is still null if an earlier
        	// step throws.
        	this.httpManager = configurator.configure(this.config);
        } catch (ServletException ex) {
            log.error("Exception starting milton servlet", ex);
            throw ex;
        } catch (Throwable ex) {
            log.error("Exception starting milton servlet", ex);
            throw new RuntimeException(ex);
        }
	}

	/**
     * Shuts down the configurator, if one was created
     * @see javax.servlet.Filter#destroy()
	 */
    @Override
	public void destroy() {
    	log.debug("destroy");
		// configurator is null when init failed before creating it.
		if (configurator == null) {
			return;
		}
        configurator.shutdown();
    }

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain fc) throws IOException, ServletException {
		if (req instanceof HttpServletRequest) {
			HttpServletRequest hsr = (HttpServletRequest)req;
			String url = hsr.getRequestURI();
			if (log4j.isInfoEnabled()) {
				log4j.info(String.format("ChyWebdavFilter.doFilter called - method=%1$s, uri=%2$s", hsr.getMethod(), url));
			}
			if (this.excludeMiltonPaths != null) {
	            for (String s : this.excludeMiltonPaths) {
	            	// This is a plain string prefix test on the undecoded URI, so an exclusion
	            	// "/app/js" also matches "/app/jsp/x.jsp".
	            	if (url.startsWith(s)) {
	            		fc.doFilter(req, resp);
	            		return;
	            	}
	            }
			}
			// Milton-handled requests are never passed further down the filter chain.
			doMiltonProcessing(hsr, (HttpServletResponse)resp );
			if (log4j.isInfoEnabled()) {
				log4j.info("ChyWebdavFilter.doFilter returns");
			}
		} else {
			fc.doFilter(req, resp);
		}

	}

	/**
	 * Resolves the WebDAV path to a document resource, then streams the document's bytes from
	 * callDocstore.jsp on the same session. For a docstore location "a/b.fo", session S and
	 * document id 7, the URL becomes contextPath +
	 * "jsp/callDocstore.jsp;jsessionid=S?xslfo=docx&url=a%2Fb.fo&mimeType=<type>&P_DOC_ID=7".
	 */
	private void doGet(HttpServletRequest pHsr, HttpServletResponse pResp)
			throws ServletException {
		log4j.info("ChyWEBDAVFilter.doGet called");
		MiltonServlet.setThreadlocals(pHsr, pResp);
		
		String lPath = pHsr.getRequestURI();
		lPath = fixPath(lPath);
		if (log4j.isDebugEnabled()) {
			log4j.debug("Get path: " + lPath);
		}
		
		byte[] buff = new byte[1024];
		InputStream in = new ByteArrayInputStream(buff);
		ChyResourceBuilder lRB = new ChyResourceBuilder();
		try {
			// A resource of any other type makes this cast throw ClassCastException, which none of
			// the catch blocks below handle.
			ChyDocumentResource lDR = (ChyDocumentResource)lRB.build(io.milton.common.Path.path(lPath));
			String lDocStoreLoc = lDR.getDocStoreLoc();
			// Content-Length is taken from the resource before the content is fetched, not from
			// the bytes actually copied.
			pResp.setHeader("Content-Length", lDR.getContentLength().toString());
			// The path parts are appended directly, so contextPath must already end with "/".
			String contentUrl = lDR.getChyServ().contextPath;
			contentUrl += "jsp/callDocstore.jsp;jsessionid=" + lRB.getSessionID() + '?';
			if (lDocStoreLoc.endsWith(".fo")) {
				contentUrl += "xslfo=docx&";
			}
			contentUrl += "url=" + URLEncoder.encode(lDocStoreLoc, "UTF-8") + '&';
			contentUrl += "mimeType=" + lDR.getContentType(null);
			contentUrl += "&P_DOC_ID=" + lDR.getDocId();
			if (log4j.isDebugEnabled()) {
				log4j.debug("ContentURL: " + contentUrl);
			}
			// contextPath must form an absolute URL with a protocol; otherwise a
			// MalformedURLException is raised and rethrown as a ServletException.
			URL content = new URL(contentUrl); 
			
			in = content.openStream();
			IOUtils.copy(in, pResp.getOutputStream());
		} catch (MalformedURLException murlx) {
			log4j.error("###Error during get", murlx);
			throw new ServletException("Error during get", murlx);
		} catch (IOException iox) {
			log4j.error("###Error during get", iox);
			throw new ServletException("Error during get", iox);
		} catch (NotAuthorizedException nax) {
			log4j.error("###Error during get", nax);
			throw new ServletException("Error during get", nax);
		} catch (BadRequestException brx) {
			log4j.error("###Error during get", brx);
			throw new ServletException("Error during get", brx);
		} finally {
			// Thread-locals are cleared even when the fetch fails.
			MiltonServlet.clearThreadlocals();
		}
		log4j.info("ChyWEBDAVFilter.doGet returns");
	}
	
	
	
    /**
     * Wraps the servlet request and response for milton, passes an already
     * authenticated user on as session authorization and lets the
     * httpManager process the request.
     *
     * @param req
     * @param resp
     *
     * @throws IOException
     */
	private void doMiltonProcessing(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		io.milton.servlet.ServletRequest request;
		io.milton.servlet.ServletResponse response;
		try {
			// A failure while wrapping is logged and turned into an IOException, so the caller
			// sees the declared exception type.
			request = new io.milton.servlet.ServletRequest(req, servletContext);
			response = new io.milton.servlet.ServletResponse(resp);
		} catch (Throwable e) {
			log.error("Exception creating milton request/response objects", e);
			throw new IOException("Exception creating milton request/response objects", e);
		}
		try {
			// check if we already have an authenticated user
			Principal prin = req.getUserPrincipal();
			Auth user = null;
			// A principal already set by the container becomes a SESSION-scheme Auth. Without one,
			// the authorization is set to null.
			if (prin != null) {
				user = new Auth(Auth.Scheme.SESSION, prin.getName(), prin);
			} else {
				user = null;
			}
			request.setAuthorization(user);
			MiltonServlet.setThreadlocals(req, resp);
			
			this.httpManager.process(request, response);
            response.setAcceptRanges("none");

		} catch (IllegalStateException e) {
			log4j.error("###Error during processing of webdav request", e);
			return;
		} finally {
            MiltonServlet.clearThreadlocals();
            // The flush runs on every exit path, and an IOException from it leaves this method.
            resp.getOutputStream().flush();
            resp.flushBuffer();
        }
	}
	
	
	/**
	 * URL-decodes the path and strips everything up to and including "/webdav"
	 *
	 * @param path
	 * @return the path relative to the webdav root
	 */
	public String fixPath(String path) {
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException ux) {
			log4j.warn("Could not URLDecode path", ux);
		}
		String lWebdav = "/webdav";
		int lWebdavIdx = path.indexOf(lWebdav);
		if (lWebdavIdx < 0) {
			return path;
		} else {
			return path.substring(lWebdavIdx + lWebdav.length());
		}
	}
}
