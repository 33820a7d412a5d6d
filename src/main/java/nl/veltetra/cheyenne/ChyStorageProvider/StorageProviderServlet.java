/*
 * Exposes the StorageProvider over HTTP: POST or PUT uploads multipart files into the location
 * named by the StorageLocation parameter and answers with one StorageID header per stored file,
 * and GET streams a stored file back by its StorageID. init has to run first, since it sets the
 * temporary directory used for upload spooling and builds the StorageProvider that both handlers
 * share. Failures inside either handler are logged and rethrown as ServletException.
 */
package nl.veltetra.cheyenne.ChyStorageProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.CollectionUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class StorageProviderServlet extends HttpServlet 
{
	private static final long serialVersionUID = 1L;	
	/** versiebeheer der source  */
	public  static final String SOURCECODE_VERSION = "$Revision: 1.5 $";

	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Container-provided temporary directory where upload items above the memory threshold are
	 * written to disk.
	 */
	private File tempRepos;
	private StorageProvider storageProvider;
	
    @Override
	public void init(ServletConfig servletConfig) throws ServletException 
    {
        super.init(servletConfig);
		if (log4j.isInfoEnabled()) log4j.info("initializing " + getClass().getName());
		tempRepos = (File) servletConfig.getServletContext().getAttribute("javax.servlet.context.tempdir");
		try
		{
	        storageProvider = new StorageProvider();
		}
		catch (StorageProviderException e)
		{
			log4j.error(e.getMessage(), e);
			throw new ServletException(e.getMessage(), e);
		}
	}

	@Override
	public void doPut(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException
	{
		// PUT is handled exactly as a multipart POST.
		doPost(request, response);
	} // doPut()


	@Override
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException
	{
		if (log4j.isDebugEnabled()) log4j.debug("==========================");
		if (log4j.isDebugEnabled()) log4j.debug("processing request: " + request.getMethod() + " " + request.getRequestURL() + " / " + CollectionUtil.toString(request.getParameterMap()));
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		
		String storageLocation = request.getParameter("StorageLocation");
		if (storageLocation != null && ! storageLocation.isEmpty())
		{	
			// Create a factory for disk-based file items
			DiskFileItemFactory factory = new DiskFileItemFactory();

			// Set factory constraints
			factory.setSizeThreshold((int) storageProvider.getMaxMemSize(storageLocation));
			// Items larger than the location's max memory size are spooled to this directory
			// instead of being held in memory.
			factory.setRepository(tempRepos);

			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);

			// Set overall request size constraint
			upload.setSizeMax(storageProvider.getMaxFileSize(storageLocation));

			try
			{
				// A request larger than the configured size maximum makes parsing throw, which the
				// catch below turns into a ServletException.
				List<FileItem> fileItems = upload.parseRequest(request);
				Iterator<FileItem> i = fileItems.iterator();
				while ( i.hasNext() ) 
				{
					FileItem fi = i.next();
					// Plain form fields are ignored; only uploaded files are stored.
					if ( !fi.isFormField() ) 
					{
						String fileName = fi.getName();
						String contentType = fi.getContentType();
						FileContainer file = storageProvider.store(storageLocation, fi.getInputStream(), fileName, contentType);
						// One StorageID header is added per stored file, so a multi-file upload
						// returns several headers with the same name.
						response.addHeader("StorageID", file.getStorageId());
					}
				}
				
				// Written only after every file item has been stored without an exception.
				out.println("ok");
			}
			catch (Exception e)
			{
				log4j.error(e.getMessage(), e);
				throw new ServletException(e.getMessage(), e);
			}
		}
		else
		{
			throw new ServletException("StorageLocation parameter not provided.");
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (log4j.isDebugEnabled()) log4j.debug("==========================");
		if (log4j.isDebugEnabled()) log4j.debug("processing request: " + request.getMethod() + " " + request.getRequestURL() + " / " + CollectionUtil.toString(request.getParameterMap()));
		
		String storageId = request.getParameter("StorageID");
		if (storageId != null && ! storageId.isEmpty())
		{	
			// The location is the part before the first colon, so "docs:42" gives "docs".
			String storageLocation = storageId.split(":")[0];
			// The buffer size has to be set before any body content is written, which is why it
			// comes before the copy below.
			response.setBufferSize((int) storageProvider.getMaxMemSize(storageLocation));
			
			try
			{
				FileContainer fileContainer = storageProvider.getFileContainer(storageId);
				if (fileContainer == null)
				{
					// An unknown StorageID answers 404 instead of throwing.
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				// With downloadAs the browser is told to save the content under that name;
				// otherwise it is shown inline under the stored name.
				if(request.getParameter("downloadAs") != null)
				{
					if (log4j.isDebugEnabled()) log4j.debug("setting response header Content-Disposition=\"" + request.getParameter("downloadAs") + "\"");
					response.setHeader("Content-Disposition", "attachment;filename=\"" + request.getParameter("downloadAs") + "\"");
				}
				else
				{
					if (log4j.isDebugEnabled()) log4j.debug("setting response header Content-Disposition=\"inline; filename=\"" + fileContainer.getName() + "\"");
					response.setHeader("Content-Disposition", "inline; filename=\"" + fileContainer.getName() + "\"");
				}
				// The stored size is cast to int for the Content-Length header.
				response.setContentLength((int) fileContainer.getSize());
				response.setContentType(fileContainer.getContentType());
				// Uploaded content runs no script in the browser, whatever its content type
				response.setHeader("Content-Security-Policy", "sandbox");
				response.setHeader("X-Content-Type-Options", "nosniff");
				InputStream lStream = fileContainer.getInputStream();
				try
				{
					// All headers are set before this copy, since writing the body can commit the
					// response.
					IOUtil.copy(lStream,	response.getOutputStream());
				}
				finally
				{
					// The stored file's stream is closed even when copying to the client fails.
					IOUtil.close(lStream);
				}
			}
			catch (Exception e)
			{
				log4j.error(e.getMessage(), e);
				throw new ServletException(e.getMessage(), e);
			}
		}
		else
		{
			throw new ServletException("StorageID parameter not provided.");
		}
	}
}
