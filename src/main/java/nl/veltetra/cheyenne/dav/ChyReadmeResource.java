/*
 * Serves one file from the local file system as a WebDAV resource that clients can read with GET
 * and list with PROPFIND. The name, modified date, length and content are all read from the
 * wrapped File each time they are asked for. The identity for a request comes from the servlet
 * container's user principal, and the access decision is left to isAuthenticated in the
 * superclass.
 */
package nl.veltetra.cheyenne.dav;

import io.milton.common.ContentTypeUtils;
import io.milton.common.Path;
import io.milton.common.RangeUtils;
import io.milton.http.Auth;
import io.milton.http.Range;
import io.milton.http.Request;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.exceptions.NotFoundException;
import io.milton.resource.GetableResource;
import io.milton.resource.PropFindableResource;
import io.milton.servlet.MiltonServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.util.Date;
import java.util.Map;

/**
 * special resource of the readme file within a collection
 * 
 */
public class ChyReadmeResource extends ChyAuthorisation implements GetableResource, PropFindableResource
{
    /**
     * The user name and password passed in are only logged. The result depends solely on the
     * principal of the current servlet request, and is a session Auth carrying that principal when
     * one exists.
     */
    @Override
    public Object authenticate(String pUser, String pPassword)
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(new StringBuilder("ChyReadmeResource.authenticate called - user=").append(pUser).toString());
        }

        Principal prin = MiltonServlet.request().getUserPrincipal();
        Auth user = null;
        if (prin != null)
        {
            user = new Auth(Auth.Scheme.SESSION, prin.getName(), prin);
        }
        else
        {
            // With no container principal, a fixed user name with a null tag is returned, so
            // authentication never yields null here.
            user = new Auth("GEN_USER", null); //$NON-NLS-1$
        }
        if (log4j.isInfoEnabled())
        {
            log4j.info(new StringBuilder("ChyReadmeResource.authenticate returned - result: ").append(user).toString());
        }

        return user;

    }

    /**
     * The identity is derived the same way as in authenticate. It is written into the request only
     * when no Auth was supplied, so an existing Auth is kept. The verdict depends only on the
     * method, through isAuthenticated.
     */
    @Override
    public boolean authorise(Request req, Request.Method met, Auth auth)
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyReadmeResource.authorise called - req=%1$ss, met=%2$s, auth=%3$s", req, met, auth));
        }

        Principal prin = MiltonServlet.request().getUserPrincipal();
        Auth user = null;
        if (prin != null)
        {
            user = new Auth(Auth.Scheme.SESSION, prin.getName(), prin);
        }
        else
        {
            user = new Auth("GEN_USER", null); //$NON-NLS-1$
        }
        if (auth == null)
        {
            req.setAuthorization(user);
            log4j.debug(new StringBuilder("auth changed to: ").append(user).toString());
        }
        
        boolean lIsAuth = isAuthenticated(met);
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyReadmeResource.authorise returns - value=%1$s", lIsAuth));
        }

        return lIsAuth;
    }

    /**
     * Set once by the constructor; every getter and sendContent read this file directly, so
     * changes on disk show up on the next call.
     */
    private File iFile = null;

    public ChyReadmeResource(File pFile)
    {
        iFile = pFile;
    }

    @Override
    public String getUniqueId()
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyReadmeResource.getUniqueId getter, returns=null (hard coded)"));
        }
        return null;
    }

    @Override
    public String getName()
    {
        // Only the last component of the file path, for example "readme.txt" for
        // "/data/x/readme.txt".
        return iFile.getName();
    }

    @Override
    public Date getModifiedDate()
    {
        // File.lastModified gives 0 for a missing file, which turns into the epoch date instead of
        // an error.
        return new Date(iFile.lastModified());
    }

    @Override
    public String checkRedirect(Request pRequest) throws NotAuthorizedException, BadRequestException
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyReadmeResource.checkRedirect called - pArg0=%1$s", pRequest));
        }
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyReadmeResource.checkRedirect returns null"));
        }
        return null;
    }

    public Date getCreateDate()
    {
        return null;
    }

    public void sendContent(OutputStream pOut, Range pRange, Map<String, String> pParams, String pContentType) throws IOException,
        NotAuthorizedException, BadRequestException, NotFoundException
    {
        // A null range writes the whole file.
        InputStream in = new FileInputStream(iFile);
        try
        {
            RangeUtils.writeRange(in, pRange, pOut);
        }
        finally
        {
            // Closed in finally so the file handle is released even when writing to the client
            // fails.
            in.close();
        }
    }

    public Long getMaxAgeSeconds(Auth pAuth)
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyReadmeResource.getMaxAgeSeconds getter - value=null (hard coded)"));
        }
        return null;
    }

    public String getContentType(String pAccepts)
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyReadmeResource.getContentType called - pAccepts=%1$s", pAccepts));
        }
        // Any name ending in "docx" takes the Word type, including one without a dot such as
        // "notesdocx"; other names are matched by extension, and pAccepts is not passed on.
        String file = Path.path(getName()).getName();
        String mime = null;
        if (file.endsWith("docx"))
        {
            mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        else
        {
            mime = ContentTypeUtils.findAcceptableContentTypeForName(file, null);
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug(new StringBuilder("file:").append(file).append(" mime:").append(mime).toString());
        }
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyReadmeResource.getContentType returns - value=%1$s", mime));
        }

        return mime;
    }

    public Long getContentLength()
    {
        // File.length gives 0 for a missing file, so the reported length is 0 rather than null.
        return iFile.length();
    }
}
