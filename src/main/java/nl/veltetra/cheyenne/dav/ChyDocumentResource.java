package nl.veltetra.cheyenne.dav;

import io.milton.common.ContentTypeUtils;
import io.milton.common.Path;
import io.milton.common.RangeUtils;
import io.milton.http.Auth;
import io.milton.http.FileItem;
import io.milton.http.LockInfo;
import io.milton.http.LockResult;
import io.milton.http.LockTimeout;
import io.milton.http.LockToken;
import io.milton.http.Range;
import io.milton.http.Request;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.ConflictException;
import io.milton.http.exceptions.LockedException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.exceptions.NotFoundException;
import io.milton.http.exceptions.PreConditionFailedException;
import io.milton.property.PropertySource;
import io.milton.resource.CollectionResource;
import io.milton.resource.FileResource;
import io.milton.resource.LockableResource;
import io.milton.resource.MultiNamespaceCustomPropertyResource;
import io.milton.servlet.MiltonServlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import nl.veltetra.cheyenne.util.CheyenneServerContent;
import nl.veltetra.cheyenne.util.DocStore;
import nl.veltetra.utls.logUtil;

import org.apache.log4j.Logger;

/**
 * WebDAV file resource for one stored document. A document counts as locked when either the
 * database lock kept by ChyDavLock names a holder or the in-memory iLocked flag is set; database
 * locks are keyed on iDocId parsed as an int. Content is not read here but fetched through
 * callDocstore.jsp in the running application.
 */
public class ChyDocumentResource extends ChyAuthorisation implements FileResource, LockableResource, MultiNamespaceCustomPropertyResource {
    private static final long serialVersionUID = 1L;
    /** Contains the CVS revision number */
    public static final String SOURCECODE_VERSION     = "$Revision: 1.15.2.3 $";

    private static Logger log4j = Logger.getLogger("nl.veltetra.cheyenne.dav");


    /** Date of creation */
    private Date iDateCreated = null;
    /** Date of last modification */
    private Date iDateModified = null;
    /** Document name */
    protected String iName = null;
    /** Docstore location */
    private String iDocStoreLoc = null;
    /** Docstore location (for preview documents) */
    private String iDocStoreLocNew = null;
    /** Document id */
    private String iDocId = null;

    /**
     * Independent of the database lock: when true, delete and moveTo refuse, lock and refreshLock
     * answer ALREADY_LOCKED, and getCurrentLock reports a SYSTEM lock if the database names no
     * holder.
     */
    private boolean iLocked = false;

    private CheyenneServerContent iChyServ = null;
    public CheyenneServerContent getChyServ() {
        return iChyServ;
    }
    public void setChyServ(CheyenneServerContent value) {
        this.iChyServ = value;
    }

    /**
     * Null means the length is unknown and is passed on as null.
     */
    private Long iContentLength = null;

    /**
     * Class which is used to fill missing information
     */
    private ChyResourceBuilder iResBuilder = null;

    
    
    public String getDocStoreLoc() {
        return iDocStoreLoc;
    }
    public void setDocStoreLoc(String value) {
        iDocStoreLoc = value;
    }
    
    
    
    /**
     * 
     * CONSTRUCTORS
     * 
     *
     */
    public ChyDocumentResource(String pName, String pDocStoreLoc, CheyenneServerContent pChyServ) {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource constructor called - pName=%1$s, pDocStoreLoc=%2$s, pChyServ=%3$s", pName, pDocStoreLoc, pChyServ));
        }
        // Doc id, dates, builder and length stay null until their setters run; the lock methods
        // need the doc id.
        this.iName = pName;
        this.iDocStoreLoc = pDocStoreLoc;
        this.iChyServ = pChyServ;

        if (log4j.isInfoEnabled()) {
            log4j.info("ChyDocumentResource constructor returned");
        }
    }
    /**
     * Leaves name, docstore location and server content null; getContentLength and sendContent
     * dereference iDocStoreLoc, so setDocStoreLoc must run before either.
     */
    public ChyDocumentResource() {
        if (log4j.isInfoEnabled()) {
            log4j.info("ChyDocumentResource constructor called without parameters");
        }
    }
    
    /** IMPLEMENTED METHODS
     * 
     * copyTo (nothing implemented)
     * authenticate
     * authorise
     * checkRedirect (almost)
     * 
     *  modifyDate - gettter/setter
     *  getResBuilder - gettter/setter
     *  name - getter
     *  uniqueId - getter (see getDocId)
     *  delete
     *  contentLength - getter
     *  getSizeFromDocStore - internal
     *  setContentLength
     *  getContentType
     *  maxAgeSeconds - getter (null, hardcoded)
     *  sendContent
     *  moveTo
     *  processForm (nothing implemented)
     *  getCreateDate - getter
     *  setCreateDate - setter
     *  docStoreLocNew - getter/setter
     *  getDocId - getter
     *  setDocId - setter
     *  getCurrentLock
     *  lock
     *  refreshLock 
     *  unlock
     */
    


    /**
     * 
     * 
     * Copies this resource to the given parent collection. This involves
     * copying the actual data as well as all supported properties. The new
     * resource should have the given new name. A post process of the object
     * will take care of the linking of the copied object.
     * 
     * NOT IMPLEMENTED - only logs the call
     */
    public void copyTo(CollectionResource pToCollection, String pDestinationName) throws NotAuthorizedException, BadRequestException, io.milton.http.exceptions.ConflictException {
        // No data or properties are copied; the method returns normally.
        if (log4j.isInfoEnabled()) {
            log4j.info(logUtil.formatMsg("ChyDocumentResource.copyTo called -> ", pToCollection, pDestinationName));
        }

        if (log4j.isInfoEnabled()) {
            log4j.info("ChyDocumentResource.copyTo returned");
        }
    }
    
    
    /**
     * If called for the first time in a session (i.e. the given auth object is
     * null), authenticates a user. Returns an object which represents the now
     * authenticated user and which is stored by the WebDAV servlet in the
     * session.
     */
    @Override
    public Object authenticate(String pUsername, String pPassword) {
        if (log4j.isInfoEnabled()) {
            log4j.info(new StringBuilder("ChyDocumentResource.authenticate called - user=").append(pUsername).toString());
        }

        /**
         * Use the user principal of the servlet request when logged in,
         * otherwise fall back to a default VP_USER auth.
         */
        Principal prin = MiltonServlet.request().getUserPrincipal();
        Auth user = null;
        if (prin != null) {
            user = new Auth(Auth.Scheme.SESSION, prin.getName(), prin);
        } else {
            // A request without a container principal gets the fixed VP_USER identity.
            user = new Auth("VP_USER", null);
        }

        
        if (log4j.isInfoEnabled()) {
            log4j.info(new StringBuilder("ChyDocumentResource.authenticate returned").append(" - result: ").append(user).toString());
        }

        // The given user name and password are not checked; the identity comes from the servlet
        // request alone.
        return user;
    }

    
    /**
     * 
     * Checks if the given authentication object is authorised to perform the
     * given method action on this resource.
     * 
     * Returns true only when the given Auth object represents the
     * authenticated user (=logged in). In any other case, returns false.
     * 
     * In case of non-authenticated* HTTP requests, the WebDAV servlet invokes
     * this method with Method-parameter set to Request.Method.OPTIONS and 
     * the Auth-parameter set to null. 
     * 
     * *Note: there are 2 kinds of authentication: the logged in state (not 
     * known yet: that happens later on) and a 'WebDAV related' state. The first
     * kind of authentication is done once the request is processed. The
     * latter state is checked before processing the request.
     * 
     *      
     */
    @Override
    public boolean authorise(Request pRequest, Request.Method pMethod, Auth pAuth) {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.authorise called - req=%1$ss, met=%2$s, auth=%3$s", pRequest, pMethod, pAuth));
        }


        // Built exactly as in authenticate, so both agree on who the user is.
        Principal prin = MiltonServlet.request().getUserPrincipal();
        Auth user = null;
        if (prin != null) {
            user = new Auth(Auth.Scheme.SESSION, prin.getName(), prin);
        } else {
            user = new Auth("VP_USER", null);
        }
        
        // Only fills in an identity when milton passes none, as for an unauthenticated OPTIONS; a
        // given Auth is left untouched.
        if (pAuth == null) {
            pRequest.setAuthorization(user);
            log4j.debug(new StringBuilder("auth changed to: ").append(user).toString());
        }

        // The answer depends on the method through isAuthenticated; pAuth plays no part beyond the
        // null check above.
        boolean lIsAuth = this.isAuthenticated(pMethod);

        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.authorise returns - value=%1$s", lIsAuth));
        }

        return lIsAuth;
    }    
   
    /**
     * This method is called to allow this resource to redirect the request
     * to another resource.
     * 
     * <p/>If this returns some non-null value, the server will issue a redirect
     * with 307 (temporary redirect) to that value.
     * In other words, it automatically adds the HTTP 307 response header.
     * <p/>The value MUST be a fully qualified 
     * URL, and has no restriction regarding the host or context.
     * 
     */
    @Override
    public String checkRedirect(Request pRequest) throws NotAuthorizedException, BadRequestException {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.checkRedirect called - pArg0=%1$s", pRequest));
        }

        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.checkRedirect returns null"));
        }
        // No request is ever redirected.
        return null;
    }

    
    /**
     * Returns the last modified date, as a Date object
     */
    @Override
    public Date getModifiedDate() {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getModifyDate getter, returns %1$s", iDateModified));
        }

        return this.iDateModified;
    }
    public void setModifiedDate(Date value) {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.setModifyDate setter, value=%1$s", value));
        }

        this.iDateModified = value;
    }
    
    
    public ChyResourceBuilder getResBuilder() {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getResBuilder getter, returns=%1$s", iResBuilder));
        }

        return iResBuilder;
    }
    public void setResBuilder(ChyResourceBuilder value) {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.setResBuilders setter, value=%1$s", value));
        }

        iResBuilder = value;
    }

    
    /**
     * 
     * Get name of document
     */
    @Override
    public String getName() {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getName getter, returns=%1$s", iName));
        }

        return iName;
    }
    @Override
    public String getRealm() {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getRealm getter, returns=%1$s", iName));
        }

        // The document name doubles as the authentication realm.
        return this.iName;
    }

    @Override
    public String getUniqueId() {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getUniqueId getter, returns=null (hard coded)"));
        }

        // The document id serves as the unique id, so it is null until setDocId runs.
        return this.getDocId();
    }

    
    /**
     * Deletes this resource from the file system
     */
    @Override
    public void delete() throws NotAuthorizedException, io.milton.http.exceptions.ConflictException, BadRequestException {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.delete called - getName()=%1$s", this.getName()));
        }
        // Only the in-memory flag is checked here; a holder recorded through ChyDavLock is not
        // consulted.
        if (this.isLocked()) {
            log4j.info( "No delete, document locked");
            throw new io.milton.http.exceptions.ConflictException( "Document locked");
        }

        // Any result other than 0 counts as a failure and its number goes into the message.
        int lResult = this.dav_delete("P_DOC_ID=" + this.getDocId());
        if (lResult != 0) {
            throw new BadRequestException(new StringBuilder("Could not delete document. Error:").append(lResult).toString());
        }

        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.delete returns"));
        }
    }
    
    
    /**
     * Returns the length of this content in bytes.
     *
     * This is used for calls to get properties like getcontentlength
     *
     * This can return null if the contentLength is not known
     */
    @Override
    public Long getContentLength() {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getContentLength called"));
        }

        // The logged value is the stored length, before the .fo scaling below.
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getContentLength returns value=%1$s", iContentLength));
        }

        /**
         * Check backing document, if it's is going to be converted then fake
         * contentlength using x 1.125
         */
        if (iDocStoreLoc.endsWith(".fo") && iContentLength != null) {
            // .fo documents are sent converted to docx, so the stored size is scaled. Example:
            // 8000 bytes are reported as 9000; the cast truncates, so 1001 gives 1126 from
            // 1126.125.
            return ((long) (iContentLength * 1.125));
        } else {
            return iContentLength;
        }
        
    }
    
    /**
     * Through docstore call find out the actual document size.
     * 
     * TODO: check size of converted file!
     * 
     */
    private Long getSizeFromDocstore() {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getSizeFromDocstore called"));
        }

        // Needs a builder set through setResBuilder, which supplies the session id.
        DocStore ds = new DocStore(this.getResBuilder().getSessionID());
        Long lDocSize = null;
        try {
            lDocSize = ds.getSize(this.iDocStoreLoc);
        } catch (IOException e) {
            // A failed lookup leaves the size null, meaning unknown.
            log4j.warn("DocStore.getSize failed", e);
        }

        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getSizeFromDocstore returns - value=%1$s", lDocSize));
        }
        return lDocSize;
    }
    
    public void setContentLength(Long value) {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getContentLength setter - value=%1$s", value));
        }

        this.iContentLength = value;
    }

    
    
    /**
     * Gets the preferred content type to use when sending this resource to the
     * client, given that the client states that it accepts one of the given
     * range of content types.
     *
     * For example, if a browser requests a HTML resource then the accepts value may have
     * something like: text/html, * / * (ignore the space, im trying to avoid
     * instructing the compiler!)
     *
     * This method should return a content type that can be produced (possibly
     * after translating from one format to another) which is accepted by the
     * list of accepts
     *
     * @param contentType - null or any value to just use the default content type
     * @return
     */
    @Override
    public String getContentType(String contentType) {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getContentType called - pArg0=%1$s", contentType));
        }
        // Only the last segment of the name decides the type.
        Path p = Path.path(getName());
        String file = p.getName();
        String mime = null;
        // Tested before the general lookup so docx names always get the Word type. The test has no
        // dot, so any name ending in docx matches.
        if (file.endsWith("docx")) {
            mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else {
            // The requested contentType plays no part; the type follows from the file name alone.
            mime = ContentTypeUtils.findAcceptableContentTypeForName(file, null);
        }
        if (mime == null) {
            mime = "application/octet-stream";
        }
        
        if (log4j.isDebugEnabled()) {
            log4j.debug(
                    new StringBuilder("file:").append(file).append(" mime:").append(mime).toString()
                    );
        }
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getContentType returns - value=%1$s", mime));
        }

        return mime;
    }

    /**
     * The number of seconds after which a resource should be considered a stale
     * cache entry. Return at least 1 to enable caching in client browsers.
     *
     * Return null to specify that caching is to be turned off
     */
    @Override
    public Long getMaxAgeSeconds(Auth auth) {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getMaxAgeSeconds getter - value=null (hard coded)"));
        }

        // Null turns client caching off for document content.
        return null;
    }    
    
    
    /**
     * Sends the content for this resource to the given output stream. 
     * Each implementation differs - see the documentation of the implementation for
     * details about the byte streams sent.
     *
     * An example of an implementation is ChyDocumentResource.sendContent
     *
     * One or more of the parameters will be null, depending on the context in
     * which this method is being called, so null check them before using them
     *
     * Implementations SHOULD be efficient in sending large resources without
     * consuming large amounts of RAM. Implementations should note that this
     * method may be used to send files of many megabytes to the client. Each
     * request uses a single thread, so the time take to upload a resource should
     * be kept as short as possible.
     */
    @Override
    public void sendContent(OutputStream out, Range pRange, Map<String, String> pParams, String pContentType) throws IOException, NotAuthorizedException, BadRequestException, NotFoundException {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.sendContent called - out=%1$s, pRange=%2$s, pArgs=%3$s, contentType=%4$s", out, pRange, pParams, pContentType));
        }

        byte[] buff = new byte[1024]; // create buffer for input stream read
        // Placeholder so finally has a stream to close when the URL is malformed or openStream
        // throws; its bytes are never sent.
        InputStream in = new ByteArrayInputStream(buff); // declare input stream


        System.out.println("sendContent + path=" + this.getName());
        /**
         * Specify servlet to be called to load document from docstore and
         * pass docstore url and mimetype
         * 
         **/
        String contentUrl    = this.iChyServ.contextPath;
        URLConnection.getFileNameMap();

        // The session id goes in the path as ;jsessionid= so the JSP call runs under that server
        // session; the query string starts right after it.
        contentUrl += "jsp/callDocstore.jsp;jsessionid="+this.iChyServ.iSessionID + '?' ;

        /**
         * Document based conversions
         */
        if (this.iDocStoreLoc.endsWith(".fo")) {
            // The .fo source is asked for as docx, which is why getContentLength scales .fo sizes.
            contentUrl += "xslfo=docx&";
        }

        // Only the location is URL-encoded; mimeType and P_DOC_ID go in as they are. Example:
        // location a b.fo becomes url=a+b.fo.
        contentUrl += "url=" + URLEncoder.encode(this.iDocStoreLoc, "UTF-8") + '&';
        contentUrl += "mimeType=" + this.getContentType(null);

        contentUrl += "&P_DOC_ID=" + this.getDocId();

        System.out.println(contentUrl);
        
        try {
            URL content    = new URL(contentUrl);
            in                      = content.openStream(); // open stream to input content
            RangeUtils.writeRange(in, pRange, out);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } finally {
            in.close();
        }

        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.sendContent returns"));
        }

    }    


    /**
     * Move or rename this resource to the given location, with the given name
     */
    @Override
    public void moveTo(CollectionResource newParent, String newName) throws io.milton.http.exceptions.ConflictException, NotAuthorizedException, BadRequestException {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.moveTo called - newParent=%1$s, newName=%2$s", newParent, newName));
        }

        // Same in-memory check as delete, since a move takes the document from its old place.
        if (this.isLocked()) {
            log4j.info( "No delete, document locked");
            throw new io.milton.http.exceptions.ConflictException( "Document locked");
        }

        // The target must be a ChyFolderResource; any other collection throws ClassCastException.
        ChyFolderResource lNewParent = (ChyFolderResource) newParent;

        // A move needs create rights on the target folder and delete rights on this document.
        if (!lNewParent.isAuthCreate()) {
            throw new NotAuthorizedException( "Can not write in target folder", lNewParent);
        }

        if (!this.isAuthDelete()) {
            throw new NotAuthorizedException( "Can not move file", this);
        }

        int lResult;
        try {
            // Only the target folder path is URL-encoded into the parameter string; the new name
            // is passed separately.
            lResult = this.rename(newName, "P_DOC_ID=" + this.getDocId() + "&P_NEW_PATH=" + URLEncoder.encode(lNewParent.getPath().toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log4j.error(new StringBuilder("Encoding error target folder: ").append(lNewParent.getPath().toString()).toString(), e);
            throw new BadRequestException( lNewParent);
        }

        // As with delete, any non-zero result is a failure.
        if (lResult != 0) {
            throw new BadRequestException(new StringBuilder("Could not rename document. Error:").append(lResult).toString());
        }

        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.moveTo returns"));
        }

    }
    
    
    /**
     * doPost form
     */
    @Override
    public String processForm(Map<String, String> pParameters, Map<String, FileItem> pFiles) throws io.milton.http.exceptions.BadRequestException, NotAuthorizedException, io.milton.http.exceptions.ConflictException {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.processForm called - parameters=%1$s, files=%2$s", pParameters, pFiles));
        }

        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.processForm called - returns null (hard coded)"));
        }
        // Form fields and files are ignored.
        return null;
    }

    /**
     * Creation date
     */
    @Override
    public Date getCreateDate() {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getCreateDate getter - value=%1$s", iDateCreated));
        }

        return this.iDateCreated;
    }
    public void setCreateDate(Date value) {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.setCreateDate setter value=%1$s", value));
        }

        this.iDateCreated = value;
    }
    
    public String getDocStoreLocNew() {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getDocStoreLocNew getter - value=%1$s", iDocStoreLocNew));
        }

        return iDocStoreLocNew;
    }
    public void setDocStoreLocNew(String docStoreLocNew) {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.setDocStoreLocNew setter - value=%1$s", docStoreLocNew));
        }

        this.iDocStoreLocNew = docStoreLocNew;
    }
    
    public String getDocId() {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.getDocId getter - value=%1$s", iDocId));
        }

        return iDocId;
    }
    public void setDocId(String docId) {
        if (log4j.isInfoEnabled()) {
            log4j.info(String.format("ChyDocumentResource.setDocId setter - value=%1$s", docId));
        }

        iDocId = docId;
    }
    
    
    
    /**
     * Returns the current lock for this resource, or null if not locked
     */
     public LockToken getCurrentLock() {
         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.getCurrentLock called"));
         }

         // iDocId must not be null here; an empty id reports a fixed SYSTEM lock, and any other
         // value must parse as an int.
         LockToken lk = null;
         // Quick fix for when documentId is not available like with thumbnails
         if (iDocId.isEmpty()) {
             LockInfo lockInfo = new LockInfo();
             lockInfo.type = LockInfo.LockType.WRITE;
             lockInfo.scope = LockInfo.LockScope.EXCLUSIVE;
             lockInfo.depth = LockInfo.LockDepth.ZERO;
             lockInfo.lockedByUser = "SYSTEM";
             // Every token built in this class carries a one-hour timeout: 60 * 60 = 3600 seconds.
             LockTimeout lo = new LockTimeout(new Long(60 * 60));
             // Built from the name, e.g. docname_report.pdf, so it cannot clash with the doc_id_
             // tokens of documents that have an id.
             String token = new StringBuilder("docname_").append(this.getName()).toString();
             lk = new LockToken(token, lockInfo, lo);
         } else {
             int lDocId = Integer.parseInt(iDocId);
             // The database holder takes precedence; iLocked only yields a SYSTEM lock when the
             // database names nobody.
             String lLockUser = ChyDavLock.getLock(lDocId);
             // Check for document already being locked
             if (lLockUser != null) {
                 LockInfo lockInfo = new LockInfo();
                 lockInfo.type = LockInfo.LockType.WRITE;
                 lockInfo.scope = LockInfo.LockScope.EXCLUSIVE;
                 lockInfo.depth = LockInfo.LockDepth.ZERO;
                 lockInfo.lockedByUser = lLockUser;
                 LockTimeout lo = new LockTimeout(new Long(60 * 60));
                 // lock and getCurrentLock both derive doc_id_ plus the id, so the token a client
                 // received still matches what is reported later.
                 String token = this.getToken();
                 lk = new LockToken(token, lockInfo, lo);
             } else if (this.isLocked()) {
                 LockInfo lockInfo = new LockInfo();
                 lockInfo.type = LockInfo.LockType.WRITE;
                 lockInfo.scope = LockInfo.LockScope.EXCLUSIVE;
                 lockInfo.depth = LockInfo.LockDepth.ZERO;
                 lockInfo.lockedByUser = "SYSTEM";
                 LockTimeout lo = new LockTimeout(new Long(60 * 60));
                 String token = this.getToken();
                 lk = new LockToken(token, lockInfo, lo);
             }
         }
         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.getCurrentLock returns=%1$s", lk));
         }
         return lk;
     }

     
     /**
      * Handles a LOCK request, either to create a new lock or to refresh an existing one.
      *
      * <p/>A newly created lock should be returned, or a lock refresh. The lock refresh should be the same lock
      * but with an updated timeout date.
      *
      * <p/>In older versions of milton if the parameter 'locked' was false then this didnt require locking. Now,
      * locked is always set true.
      *
      * @param timeout - the timeout requested in the LOCK request
      * @param lockInfo - information about this LOCK request, including the lock scheme
      * @return
      */
     @Override
    public LockResult lock(LockTimeout timeout, LockInfo lockInfo) throws NotAuthorizedException, PreConditionFailedException, LockedException {
         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.lock called - timeout=%1$s,lockInfo=%2$s", timeout, lockInfo));
         }

         LockResult lr = null;
         // A null, empty or non-numeric id throws NumberFormatException before any lock is
         // touched.
         int lDocId = Integer.parseInt(iDocId);
         // Check and set as one step, so two LOCKs of the same document cannot both take it
         synchronized (ChyDavLock.class) {
             // The monitor orders only callers in this JVM that pass through here; refreshLock and
             // unlock reach ChyDavLock without it.
             String lLockUser = ChyDavLock.getLock(lDocId);
             // Check for document already being locked
             if (lLockUser == null && ! this.isLocked()) {
                 // The holder recorded is the user named in the request's lockInfo.
                 ChyDavLock.setLock(lDocId, lockInfo.lockedByUser);
                 // Whatever the client asked for, the granted lock is write, exclusive and depth
                 // zero; lockInfo is changed in place.
                 lockInfo.type = LockInfo.LockType.WRITE;
                 lockInfo.scope = LockInfo.LockScope.EXCLUSIVE;
                 lockInfo.depth = LockInfo.LockDepth.ZERO;
                 LockTimeout lo = new LockTimeout(new Long(60 * 60));
                 // the token that getCurrentLock reports for this lock
                 String token = this.getToken();
                 LockToken lt = new LockToken(token, lockInfo, lo);
                 // Start of the one-hour timeout.
                 lt.setFrom(new Date());
                 lr = new LockResult(null, lt);
             } else {
                 // A database holder and the in-memory flag both count as already locked.
                 lr = new LockResult(LockResult.FailureReason.ALREADY_LOCKED, null);
             }
         }
         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.lock returns=%1$s", lr));
         }
         return lr;
     }

     /**
      * Handles a LOCK request to refresh an existing lock.
      *
      * <p/>The refreshed lock should be returned.
      *
      * @param token
      * @return
      */
     @Override
     public LockResult refreshLock(String token) throws NotAuthorizedException, PreConditionFailedException {
         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.refreshLock called, token=%1$s", token));
         }

         LockResult lr = null;
         LockInfo lockInfo = new LockInfo();
         // A null, empty or non-numeric id throws NumberFormatException here too.
         int lDocId = Integer.parseInt(iDocId);
         String lLockUser = ChyDavLock.getLock(lDocId);
         // Nothing in the database means nothing to refresh, so the precondition fails.
         if (lLockUser == null) {
             log4j.warn(new StringBuilder("Refresh lock called for document ").append(this.getDocId()).append(" but no lock found").toString());
             lr = new LockResult(LockResult.FailureReason.PRECONDITION_FAILED, null);
         } else if (this.isLocked()) {
             lr = new LockResult(LockResult.FailureReason.ALREADY_LOCKED, null);
         } else {
             // Re-set with the current holder, not the caller, so ownership does not change on
             // refresh.
             ChyDavLock.setLock(lDocId, lLockUser);
             lockInfo.type = LockInfo.LockType.WRITE;
             lockInfo.scope = LockInfo.LockScope.EXCLUSIVE;
             lockInfo.depth = LockInfo.LockDepth.ZERO;
             lockInfo.lockedByUser = lLockUser;
             LockTimeout lo = new LockTimeout(new Long(60 * 60));
             // The client's token is returned unchanged rather than rebuilt from the id.
             LockToken lt = new LockToken(token, lockInfo, lo);
             lt.setFrom(new Date());
             lr = new LockResult(null, lt);
         }
         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.refreshLock returns=%1$s", lr));
         }

         return lr;
     }

     /**
      * Unlock document
      */
    @Override
    public void unlock(String token) throws NotAuthorizedException, PreConditionFailedException {
         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.unlock called - token=%1$s", token));
         }
         int lDocId = Integer.parseInt(iDocId);
         // Removes the lock without comparing token or holder, so any unlock for this document
         // clears it.
         ChyDavLock.removeLock(lDocId);

         // Check if we need dialog.documents.zero_kb_realtime here
         /**
          * Code follows AFTER lock update > do not alter the sequence!
          */
         Long size = this.getContentLength();
         // Reads getContentLength, so the .fo scaling applies, though 0 stays 0; an unknown (null)
         // length skips the follow-up call.
         if (size != null && size == 0) {
             try {
                 if (log4j.isInfoEnabled()) {
                     log4j.info(String.format("ChyDocumentResource.unlock detected 0kb document for docId=%1$s", this.iDocId));
                 }

                 StringBuilder url = new StringBuilder();
                 url.append("cddid=documents.zero_kb_realtime");
                 url.append("&cmode=xml");
                 // Only the doc id is encoded; the fixed parts need no encoding.
                 url.append("&P_DOC_ID=").append(URLEncoder.encode(this.iDocId,"UTF-8"));

                 CheyenneServerContent chy = this.getChyServ();
                 // getChyServ is only tested for null; the call itself uses a new
                 // CheyenneServerContent built on the current servlet request.
                 if (chy != null) {
                     CheyenneServerContent call = new CheyenneServerContent(MiltonServlet.request(), url.toString(), "text/xml");
                     if (!call.isOk()) {
                         log4j.warn(new StringBuilder("zero_kb_realtime dialog call failed for docId=").append(this.iDocId).toString());
                     }
                 } else {
                     log4j.warn(new StringBuilder("ChyDocumentResource.unlock: CheyenneServerContent is null, cannot trigger zero_kb_realtime for docId=").append(this.iDocId).toString());
                 }
             } catch (Exception e) {
                 // Any failure of the follow-up call is logged and kept here, so unlock still
                 // returns normally with the lock already removed.
                 log4j.error(new StringBuilder("Error while calling documents.zero_kb_realtime for docId=").append(this.iDocId).toString(), e);
             }
         }

         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.unlock returns"));
         }

    }

    

     private String getToken() {
         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.getToken getter - value=%1$s", this.getDocId()));
         }

         // Example: doc id 42 gives doc_id_42; a null id gives doc_id_null.
         return new StringBuilder("doc_id_").append(this.getDocId()).toString();
     }

     
     
     /**
      * Is this document locked
      */
     public boolean isLocked() {
         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.isLocked getter - value=%1$s", iLocked));
         }

         return iLocked;
     }
 
     /**
      * Sets whether this document is locked
      */
     public void setLocked(boolean pLocked) {
         if (log4j.isInfoEnabled()) {
             log4j.info(String.format("ChyDocumentResource.setLocked setter - value=%1$s", pLocked));
         }

         this.iLocked = pLocked;
     }
     
     private String getDbLock() {
         String lResult = null;

         return lResult;
     }

     private void SetDbLock() {
     }

     
     /**
      * Custom properties
      */
Map<QName, Object> iProps = new HashMap<>();
    @Override
    public List<QName> getAllPropertyNames() {
        // A copy of the current names, so callers cannot change iProps through the list.
        return new ArrayList<>(iProps.keySet());
    }

    @Override
    public Object getProperty(QName name) {
        return null;
    }

    @Override
    public PropertySource.PropertyMetaData getPropertyMetaData(QName name) {
        // DAV: properties stay with milton's own sources; any other namespace is a writable custom property
        return "DAV:".equals(name.getNamespaceURI()) ? PropertySource.PropertyMetaData.UNKNOWN
                : new PropertySource.PropertyMetaData(PropertySource.PropertyAccessibility.WRITABLE, String.class);
    }

    @Override
    public void setProperty(QName name, Object value) throws PropertySource.PropertySetException, NotAuthorizedException {
        log4j.info(new StringBuilder("Doc.setProperty, QName: ").append(name).append(", val: ").append(value).toString());
        // Kept on this object only; storing null keeps the name listed by getAllPropertyNames.
        iProps.put(name, value);
    }

    
    
}
