package nl.veltetra.cheyenne.dav;

import io.milton.common.Path;
import io.milton.http.Auth;
import io.milton.http.Range;
import io.milton.http.Request;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.CollectionResource;
import io.milton.resource.FolderResource;
import io.milton.resource.Resource;
import io.milton.servlet.MiltonServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.veltetra.cheyenne.util.DocStore;
import nl.zenvaro.util.Log4jUtil;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Collection class that contains a directory of files and folders.
 * 
 */
public class ChyFolderResource extends ChyAuthorisation implements FolderResource
{
    private static final long serialVersionUID = 1L;

    public static final String SOURCECODE_VERSION = "$Revision: 1.9.2.6 $";

    private static Logger log4j = Log4jUtil.createLogger();

    //Container for childs of collection resources
    private List<Resource> iChilds = null;

    // Basic WebDAV properties
    private Date iDateCreated = null;
    private Date iDateModified = null;

    //Folder name
    private String iName = null;
    private ChyResourceBuilder iResBuilder = null;

    /**
     * constructor initializes iChilds container
     */
    public ChyFolderResource()
    {
        iChilds = new ArrayList<Resource>();
    }

    /**
     * Search for a child based on it's name
     * 
     * @param pPath -
     *            name to search for
     * @return - the child with that name, or null if none matches
     * @throws BadRequestException -
     *             on bad request
     * @throws NotAuthorizedException -
     *             if access was not authorized
     */
    public Resource child(String pPath) throws NotAuthorizedException, BadRequestException
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.child called - path=%1$s", pPath)); //$NON-NLS-1$
        }
        // Linear scan by exact, case-sensitive name match; the first child with that name wins, so
        // duplicates added through addChilds are never reached.
        Iterator<Resource> lChildIter = iChilds.iterator();
        Resource lRes = null;
        while (lChildIter.hasNext())
        {
            lRes = lChildIter.next();
            // A child whose getName() returns null throws a NullPointerException here.
            if (lRes.getName().equals(pPath))
            {
                if (log4j.isInfoEnabled())
                {
                    log4j.info(String.format("ChyFolderResource.child returns - value=%1$s", lRes)); //$NON-NLS-1$
                }
                return lRes;
            }
        }
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.child returns - value=null")); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * the list of children in this collection
     * 
     * @return - all children of this resource
     * @throws BadRequestException -
     *             on bad request
     * @throws NotAuthorizedException
     *             - if access was not authorised
     */
    public List<? extends Resource> getChildren() throws NotAuthorizedException, BadRequestException
    {
        if (log4j.isInfoEnabled())
        {
            // Guarded by the info level but written at debug level, so it only appears when both
            // are enabled.
            log4j.debug(new StringBuilder("ChyFolderResource.getChildren getter - returning ").append(iChilds.size()).append(" childs").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Returns the live list, not a copy; callers that modify it change this folder's children.
        return iChilds;
    }

    /**
     * Add a child resource
     * 
     * @param child -
     *            the child resource
     */
    public void addChilds(Resource child)
    {
        iChilds.add(child);
    }

    /**
     * Before performing any permission check, a method will generally authenticate a user. If a request includes
     * authentication credentials (username/password) then those credentials will be passed to this method. If the
     * credentials are valid then return some object which represents that user. If not, return null.
     * 
     * If no credentials were provided, the method will not be called, because authentication takes place passively
     * (i.e. its optional)
     * 
     * Some of the returned object might be cached, if you implemented Principal, then subsequent credentials presented
     * in a request will be compared to the cache and authentication will not require the credentials to be passed to
     * this method
     * 
     * @param pUser -
     *            username for user
     * @param pPassword -
     *            password of user
     * @return the authenticated object
     */
    @Override
    public Object authenticate(String pUser, String pPassword)
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(new StringBuilder("ChyFolderResource.authenticate called - user=").append(pUser).toString()); //$NON-NLS-1$
        }

        // Credentials passed in are ignored; identity comes only from the servlet container's
        // principal for the current request.
        Principal prin = MiltonServlet.request().getUserPrincipal();
        Auth user = null;
        if (prin != null)
        {
            user = new Auth(Auth.Scheme.SESSION, prin.getName(), prin);
        }
        else
        {
            // Without a container principal every caller gets the same fixed "VP_USER" identity.
            user = new Auth("VP_USER", null); //$NON-NLS-1$
        }
        if (log4j.isInfoEnabled())
        {
            log4j.info(new StringBuilder("ChyFolderResource.authenticate returned - result: ").append(user).toString()); //$NON-NLS-1$
        }

        return user;
    }

    /**
     * Check autorisation based on all data in request
     * 
     * @param req -
     *            user request
     * @param met -
     *            method requested
     * @param auth -
     *            userID for the request
     * @return true / false
     */

    @Override
    public boolean authorise(Request req, Request.Method met, Auth auth)
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.authorise called - req=%1$ss, met=%2$s, auth=%3$s", req, met, auth)); //$NON-NLS-1$
        }

        Principal prin = MiltonServlet.request().getUserPrincipal();
        Auth user = null;
        if (prin != null)
        {
            user = new Auth(Auth.Scheme.SESSION, prin.getName(), prin);
        }
        else
        {
            user = new Auth("VP_USER", null); //$NON-NLS-1$
        }
        // Only fills in an authorization when the framework has none; an existing Auth is left
        // untouched.
        if (auth == null)
        {
            req.setAuthorization(user);
            log4j.debug(new StringBuilder("auth changed to: ").append(user).toString()); //$NON-NLS-1$
        }
        
        // The decision depends only on the method; the request and auth values do not feed into
        // it.
        boolean authorised = isAuthenticated(met);
        
        if (log4j.isDebugEnabled())
        {
            log4j.debug(new StringBuilder("authorise called, result: ").append(authorised).toString()); //$NON-NLS-1$
        }
        
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.authorise returns - value=%1$s", authorised)); //$NON-NLS-1$
        }

        return authorised;
    }

    /**
     * Verifies the optional redirect. If true, then the redirect will be sent to the client for the given request
     * 
     * @param pRequest -
     *            request to check for redirect
     * @throws NotAuthorizedException -
     *             if access was not authorised
     * @throws BadRequestException -
     *             on bad request
     */

    @Override
    public String checkRedirect(Request pRequest) throws NotAuthorizedException, BadRequestException
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.checkRedirect called - pArg0=%1$s", pRequest)); //$NON-NLS-1$
        }
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.checkRedirect returns null"));

        }
        return null;
    }

    /**
     * Date of the last change to the currently requested representation of this resource.
     * 
     * If this date is older than one sent by the client in their request, then the resource will not be served, instead
     * the cache (on their side) will be served.
     * 
     * The value of this property will be included in the headers of the response to the GET request
     * 
     * @return - the modification date
     */
    @Override
    public Date getModifiedDate()
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.getModifyDate getter, returns %1$s", iDateModified));
        }
        return iDateModified;
    }

    public void setModifiedDate(Date value)
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.setModifyDate setter, value=%1$s", value)); //$NON-NLS-1$
        }
        iDateModified = value;
    }

    /**
     * name of the folder
     * 
     * @return -
     *         the folder name
     */
    @Override
    public String getName()
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.getName getter, returns=%1$s", iName));
        }
        return iName;
    }

    public void setName(String value)
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyDocumentResource.setName called, value=%1$s", value));
        }
        // Keeps only the last path segment, so "a/b/c" becomes "c"; a single-segment value is
        // stored exactly as given.
        Path lName = Path.path(value);
        String[] lParts = lName.getParts();
        if (lParts.length > 1)
        {
            iName = lParts[lParts.length - 1];
        }
        else
        {
            iName = value;
        }
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyDocumentResource.setName returns iName==%1$s", iName));
        }
    }

    /**
     * the authentication rules for this resource. The value returned here should be the name of one of the configured
     * authentication-handlers, or null.
     * 
     * If one is returned it will be asked to authenticate the request.
     * 
     * If it cannot authenticate the method will give up, otherwise the resource's authenticate method will be called.
     * 
     * @return - String
     */

    @Override
    public String getRealm()
    {
        return null;
    }

    /**
     * locale independent unique Id
     * 
     * @return - String
     */
    @Override
    public String getUniqueId()
    {
        return null;
    }

    /**
     * Date of creation, as presented on the user interface.
     * 
     * This isnt used by anything but can be presented to the user, so you can set to whatever is appropriate for the
     * implementation.
     * 
     * @return - Date
     */
    public Date getCreateDate()
    {
        return iDateCreated;
    }

    public void setCreateDate(Date value)
    {
        iDateCreated = value;
    }

    /**
     * to create a child collection based on the new name
     * 
     * @param newName -
     *            name of new collection
     * @return - the new collection
     * @throws NotAuthorizedException -
     *             if access not authorised
     * @throws ConflictException -
     *             on conflict between resources
     * @throws BadRequestException -
     *             on bad request
     */

    public CollectionResource createCollection(String newName) throws NotAuthorizedException, ConflictException, BadRequestException
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyDFolderResource.createCollection called, newName=%1$s", newName));
        }

        if (!isAuthCreate())
        {
            log4j.warn("Not allowed to create");
            throw new NotAuthorizedException();
        }
        
        // Rejects empty names and names containing backslash, slash, colon, double quote, star,
        // question mark, angle brackets, pipe, hash, percent, ampersand or U+FFFD. A null newName
        // throws a NullPointerException before this check.
        if (!newName.matches("^[^\\\\/:\\\"*?<>|#%&\uFFFD]+$"))
        {
            throw new BadRequestException(new StringBuilder("Folder name ").append(newName).append(" has unsupported characters").toString());
        }


        Path newUri = Path.path(getPath(), newName);
        CollectionResource lResult = null;

        if (log4j.isDebugEnabled())
        {
            log4j.debug(new StringBuilder("Create in ").append(getPath().toString()).append(" folder ").append(newName).toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug(new StringBuilder("new uri: ").append(newUri).toString()); //$NON-NLS-1$
        }
        // The builder is told by the "&create=folder" suffix to create rather than just look up;
        // getResBuilder must have been set or this throws.
        Resource newRes = getResBuilder().build(newUri, "&create=folder"); //$NON-NLS-1$
        if (log4j.isDebugEnabled())
        {
            log4j.debug(new StringBuilder("newRes after build:").append(newRes).toString()); //$NON-NLS-1$
        }
        // Anything other than a folder, including null, is reported as not authorised, not as a
        // failure.
        if (newRes instanceof ChyFolderResource)
        {
            ChyFolderResource resource = (ChyFolderResource) newRes;
            if (log4j.isInfoEnabled())
            {
                log4j.info(String.format(new StringBuilder("ChyDFolderResource.createCollection returns, value=").append(resource).toString())); //$NON-NLS-1$
            }
            return resource;
        }
        else
        {
            throw new NotAuthorizedException("Not allowed", newRes); //$NON-NLS-1$
        }

    }

    /**
     * to create a child resource with the matching inputstream and length
     * 
     * @param newName -
     *            name of the new resource
     * @param inputStream -
     *            contents of the file
     * @param length -
     *            length of the data stream
     * @param contentType -
     *            type of data in the stream
     * @return - Instance of resource
     * @throws IOException -
     *             error reading input stream
     * @throws ConflictException -
     *             on conflict between resources
     * @throws NotAuthorizedException -
     *             on access not authorised
     * @throws BadRequestException -
     *             on bad request
     */
    public Resource createNew(String newName, InputStream inputStream, Long length, String contentType) throws IOException,
        ConflictException, NotAuthorizedException, BadRequestException
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyDFolderResource.createNew called, newName=%1$s, length=%2$s, contentType=%3$s", newName, length, contentType));
        }

        if (!isAuthCreate())
        {
            log4j.warn("Not allowed to create");
            throw new NotAuthorizedException();
        }

        Path newUri = Path.path(getPath(), newName);
        File file = null;
        OutputStream os = null;
        String lExtraUrl = ""; //$NON-NLS-1$
        // A name such as "id{12}report.doc" marks an upload aimed at a specific version; such
        // uploads always add a new version and never replace the current one.
        boolean isVersion = newUri.getName().matches("id\\{\\d+\\}.*"); //$NON-NLS-1$
        if (log4j.isDebugEnabled())
        {
            log4j.debug(new StringBuilder("upload in ").append(getPath().toString()).append(" file ").append(newName).toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug(new StringBuilder("new uri: ").append(newUri).toString()); //$NON-NLS-1$
        }
        // The user name is added to the build request and the store calls only when a principal
        // exists.
        Principal prin = MiltonServlet.request().getUserPrincipal();
        if (prin != null)
        {
            lExtraUrl = new StringBuilder(lExtraUrl).append("&cusername=").append(URLEncoder.encode(prin.getName(), StandardCharsets.UTF_8)).toString(); //$NON-NLS-1$
        }

        Resource newRes = getResBuilder().build(newUri, new StringBuilder(lExtraUrl).append("&create=true").toString()); //$NON-NLS-1$
        if (log4j.isDebugEnabled())
        {
            log4j.debug(new StringBuilder("newRes after build:").append(newRes).toString()); //$NON-NLS-1$
        }

        // The document store is keyed by the HTTP session id, which must match the "sid" part sent
        // with the upload.
        DocStore ds = new DocStore(MiltonServlet.request().getSession().getId());

        if (newRes instanceof ChyDocumentResource)
        {
            ChyDocumentResource lNewDoc = (ChyDocumentResource) newRes;
            // A locked document or one without a doc id is refused before any bytes are read from
            // the client.
            if (lNewDoc.isLocked())
            {
                throw new NotAuthorizedException(lNewDoc);
            }
            if (lNewDoc.getDocId() == null)
            {
                throw new NotAuthorizedException();
            }

            try
            {
                // The body is buffered into a temp file first so its size can be checked before
                // storing. The file is deleted once stored or refused.
                file = File.createTempFile(newName, "tmp"); //$NON-NLS-1$
                os = new FileOutputStream(file);
                IOUtils.copy(inputStream, os);
            }
            catch (IOException e)
            {
                log4j.error("upload failed", e); //$NON-NLS-1$
                throw new BadRequestException("upload failed", e); //$NON-NLS-1$
            }
            finally
            {
                try
                {
                    inputStream.close();
                }
                finally
                {
                    // If createTempFile or the FileOutputStream constructor fails, os is still null
                    if (os != null)
                        os.close();
                }
            }
            // The length is only known when the client sent it
            if (length != null && file.length() < length)
            {
                file.delete();
                log4j.error("upload failed, file smaller then expected number of bytes"); //$NON-NLS-1$
                throw new BadRequestException("upload failed, file smaller then expected number of bytes"); //$NON-NLS-1$
            }

            // Check current version size of the docstore

            try
            {
                Long currentSize = lNewDoc.getContentLength();
                if (log4j.isDebugEnabled())
                {
                    log4j.debug(new StringBuilder("Current docstore size: ").append(currentSize).toString()); //$NON-NLS-1$
                    log4j.debug(new StringBuilder("path is version path?: ").append(isVersion).toString()); //$NON-NLS-1$
                    log4j.debug(new StringBuilder("Replace version?: ").append(!isVersion && currentSize != null && currentSize == 0L).toString()); //$NON-NLS-1$
                }
                // An empty current version (length 0) is overwritten in place. This commonly
                // happens when a client first creates a zero-byte file and then PUTs the content.
                // A null length means unknown and is treated as non-empty.
                if (!isVersion && currentSize != null && currentSize == 0L)
                {
                    // Current version is empty: replace it instead of adding a new version
                    Part[] lParts =
                    { new StringPart("sid", MiltonServlet.request().getSession().getId()), //$NON-NLS-1$
                    new StringPart("P_DOC_ID", lNewDoc.getDocId()), //$NON-NLS-1$
                    new StringPart("P_VERSION_REPLACED", "true"), //$NON-NLS-1$ //$NON-NLS-2$
                    new FilePart(newName, file) };

                    log4j.debug("Current version size = 0, replacing current"); //$NON-NLS-1$
                    // Replacing writes to the current version's location, while adding uses
                    // getDocStoreLocNew.
                    if (!ds.Store(file, newName, lParts, lNewDoc.getDocStoreLoc(), prin != null ? prin.getName() : null))
                    {
                        throw new BadRequestException("Cannot store file"); //$NON-NLS-1$
                    }
                }
                else
                {
                    Part[] lParts =
                    { new StringPart("sid", MiltonServlet.request().getSession().getId()), //$NON-NLS-1$
                    new StringPart("P_DOC_ID", lNewDoc.getDocId()), //$NON-NLS-1$
                    new FilePart(newName, file) };

                    if (!ds.Store(file, newName, lParts, lNewDoc.getDocStoreLocNew(), prin != null ? prin.getName() : null))
                    {
                        throw new BadRequestException("Cannot store file"); //$NON-NLS-1$
                    }
                }
            }
            catch (IOException e)
            {
                log4j.error("Cannot store file", e); //$NON-NLS-1$
                throw new BadRequestException("Cannot store file", e); //$NON-NLS-1$
            }
            finally
            {
                file.delete();
            }
            if (log4j.isInfoEnabled())
            {
                log4j.info(String.format("ChyDFolderResource.createNew returns - value=%1$s", newRes)); //$NON-NLS-1$
            }
            return newRes;
        }
        else
        {
            // A null or non-document result from the builder is reported as not authorised, with
            // the actual class name in the message.
            NotAuthorizedException e = new NotAuthorizedException(new StringBuilder("Resource class: ").append(newRes == null ? "null class" : newRes.getClass().getName()).toString(), newRes); //$NON-NLS-1$ //$NON-NLS-2$
            log4j.warn("Error creating file", e); //$NON-NLS-1$
            throw e;
        }
    }

    /**
     * to copy a resource with the folder and the new name
     * 
     * @param pParent -
     *            the folder in which the new resource is created
     * @param pName -
     *            name of the new resource created
     * @throws NotAuthorizedException -
     *             if access not authorised
     * @throws BadRequestException -
     *             if bad request
     * @throws ConflictException -
     *             on conflict
     */
    public void copyTo(CollectionResource pParent, String pName) throws NotAuthorizedException, BadRequestException, ConflictException
    {
    }

    /**
     * to perform delete on the folder
     * 
     * @throws NotAuthorizedException -
     *             if access not authorised
     * @throws BadRequestException -
     *             on bad request
     * @throws ConflictException -
     *             on conflict
     */
    public void delete() throws NotAuthorizedException, ConflictException, BadRequestException
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info("ChyFolderResource.delete called");
        }
        // Any non-zero result from dav_delete counts as failure, and that code is passed back in
        // the message.
        int lResult = dav_delete();
        if (lResult != 0)
        {
            throw new BadRequestException(new StringBuilder("Could not delete folder. Error:").append(lResult).toString());
        }
        if (log4j.isInfoEnabled())
        {
            log4j.info("ChyFolderResource.delete returns");
        }

    }

    /**
     * length in bytes
     * 
     * @return - Long
     */
    public Long getContentLength()
    {
        // The length of a folder is unknown.
        return null;
    }

    /**
     * mimetype of the content
     * 
     * @param pAccepts -
     *            requested mimitypes of the client
     */
    public String getContentType(String pAccepts)
    {
        return "text/html"; //$NON-NLS-1$
    }

    /**
     * The number of seconds which the client may cache this resource
     * 
     * @param pAuth -
     *            authorization for the container
     * @return - long
     */
    public Long getMaxAgeSeconds(Auth pAuth)
    {
        return null; // cache not required
    }

    /**
     * to send the content of the entire resource
     * 
     * @param out -
     *            OutputStream
     * @param range -
     *            Range of the data
     * @param params -
     *            Map of the parameters
     * @param contentType -
     *            Content type of the data
     * @throws IOException -
     *             if unable to read the stream
     * @throws NotAuthorizedException -
     *             if access not authorised
     * @throws BadRequestException -
     *             on bad request
     */
    public void sendContent(OutputStream out, Range range, Map<String, String> params, String contentType) throws IOException,
        NotAuthorizedException, BadRequestException
    {
        PrintWriter pw = new PrintWriter(out);
        pw.print("<html><body>"); //$NON-NLS-1$
        // Names are HTML-escaped; the canonical class name is written without escaping.
        pw.print(new StringBuilder("<h1>").append(escapeHtml(this.getName())).append("</h1>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        pw.print(new StringBuilder("<p>").append(this.getClass().getCanonicalName()).append("</p>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        doBody(pw);
        pw.print("</body>"); //$NON-NLS-1$
        pw.print("</html>"); //$NON-NLS-1$
        pw.flush();
    }

    /**
     * to display each child of resource
     * 
     * @param pw -
     *            Print writer
     */
    protected void doBody(PrintWriter pw)
    {
        // Writes to standard output on every listing, regardless of the log level.
        System.out.println(new StringBuilder("dobody - ").append(iChilds.size()).toString()); //$NON-NLS-1$
        pw.print("<ul>"); //$NON-NLS-1$

        for (Resource r : iChilds)
        {
            String href = r.getName();
            if (r instanceof CollectionResource)
                href += "/"; //$NON-NLS-1$
            pw.print(new StringBuilder("<li><a href='").append(escapeHtml(href)).append("'>").append(escapeHtml(r.getName())).append("(").append(r.getClass().getCanonicalName()).append(")").append("</a></li>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        pw.print("</ul>"); //$NON-NLS-1$
    }

    /**
     * Escapes characters that have a meaning in HTML text and attributes
     * 
     * @param pText -
     *            text to escape, may be null
     * @return - the escaped text, or null
     */
    private static String escapeHtml(String pText)
    {
        if (pText == null)
        {
            return null;
        }
        // Escapes the five characters that are significant in element text and in both single- and
        // double-quoted attributes. For example, "a<b'" becomes "a&lt;b&#39;".
        StringBuilder lResult = new StringBuilder(pText.length());
        for (int i = 0; i < pText.length(); i++)
        {
            char c = pText.charAt(i);
            switch (c)
            {
                case '&':
                    lResult.append("&amp;"); //$NON-NLS-1$
                    break;
                case '<':
                    lResult.append("&lt;"); //$NON-NLS-1$
                    break;
                case '>':
                    lResult.append("&gt;"); //$NON-NLS-1$
                    break;
                case '"':
                    lResult.append("&quot;"); //$NON-NLS-1$
                    break;
                case '\'':
                    lResult.append("&#39;"); //$NON-NLS-1$
                    break;
                default:
                    lResult.append(c);
            }
        }
        return lResult.toString();
    }

    /**
     * to cut a resource and paste it into a new name / folder
     * 
     * @param newParent -
     *            the folder in which the new resource is moved
     * @param newName -
     *            name of the new resource created
     * @throws NotAuthorizedException -
     *             if access not authorised
     * @throws BadRequestException -
     *             if bad request
     * @throws ConflictException -
     *             on conflict
     */

    public void moveTo(CollectionResource newParent, String newName) throws ConflictException, NotAuthorizedException, BadRequestException
    {
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.moveTo called - newParent=%1$s, newName=%2$s", newParent, newName));
        }

        // Uses the same name rule as createCollection, so a folder can't be moved to a name it
        // couldn't have been created with.
        if (!newName.matches("^[^\\\\/:\\\"*?<>|#%&\uFFFD]+$"))
        {
            throw new BadRequestException(new StringBuilder("Folder name ").append(newName).append(" has unsupported characters").toString());
        }

        // Assumes the target is a ChyFolderResource; any other collection type throws a
        // ClassCastException.
        ChyFolderResource lNewParent = (ChyFolderResource) newParent;
        // A move needs create rights on the target and delete rights on the source. Both are
        // checked before anything is renamed.
        if (!lNewParent.isAuthCreate())
        {
            throw new NotAuthorizedException("Can not write in target folder", lNewParent); //$NON-NLS-1$
        }
        if (!isAuthDelete())
        {
            throw new NotAuthorizedException("Can not move file", this); //$NON-NLS-1$
        }
        int lResult;
        try
        {
            // The target path is URL-encoded because it is appended as a query parameter; UTF-8 is
            // always supported, so the catch below cannot be reached in practice.
            lResult = rename(newName, new StringBuilder("&P_NEW_PATH=").append(URLEncoder.encode(lNewParent.getPath().toString(), "UTF-8")).toString());
        }
        catch (UnsupportedEncodingException e)
        {
            log4j.error(new StringBuilder("Encoding error target folder: ").append(lNewParent.getPath().toString()).toString(), e); //$NON-NLS-1$
            throw new BadRequestException(lNewParent);
        }

        if (lResult != 0)
        {
            throw new BadRequestException(new StringBuilder("Could not rename folder. Error:").append(lResult).toString());
        }
        if (log4j.isInfoEnabled())
        {
            log4j.info(String.format("ChyFolderResource.moveTo returns")); //$NON-NLS-1$
        }
    }

    public ChyResourceBuilder getResBuilder()
    {
        return iResBuilder;
    }

    public void setResBuilder(ChyResourceBuilder pResBuilder)
    {
        iResBuilder = pResBuilder;
    }
}
