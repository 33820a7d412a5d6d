/*
 * Turns a WebDAV path into a Milton resource by asking the Cheyenne server for an XML listing of
 * that path and mapping the listing to resource objects. A file in the configured readme directory
 * whose name matches the last path segment is checked first and wins over the server. Otherwise
 * the first element under "diag" describes the requested path: a desktop.ini request becomes a
 * DesktopIniResource, a non-folder a ChyDocumentResource, and a folder a ChyFolderResource filled
 * with its children. The content object from the latest call stays in a field, so getSessionID and
 * the documents built in that call share it.
 */
package nl.veltetra.cheyenne.dav;

import io.milton.common.Path;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.Resource;
import io.milton.servlet.MiltonServlet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import nl.veltetra.cheyenne.util.CheyenneServerContent;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ChyResourceBuilder {
   private static final long serialVersionUID = 1L;

   public static final String SOURCECODE_VERSION = "$Revision: 1.12 $";

   private static Logger log4j = Log4jUtil.createLogger();

   /**
    * Configured once here for XInclude and namespaces; build asks it for a fresh parser on each
    * call.
    */
   private SAXParserFactory iSaxFactory = null;

   /**
    * Overwritten by every build call that reaches the server, so getSessionID reports the most
    * recent call; concurrent builds on one builder replace each other's value.
    */
   private CheyenneServerContent chyContent = null;

   /**
    * Read here and read again on each readme lookup, so a changed configuration value is seen
    * without a new builder.
    */
   private String iReadmePath = null;

   public ChyResourceBuilder() {
      iSaxFactory = SAXParserFactory.newInstance();
      iSaxFactory.setXIncludeAware(true);
      iSaxFactory.setNamespaceAware(true);
      iReadmePath = ConfigurationProperties.get().get("webdav.readme");
      log4j.info("Readme path=" + iReadmePath);
   }

   /**
    * Passes no extra query parameters, so no user name is sent to the server.
    */
   public Resource build(Path pUri) throws NotAuthorizedException,
         BadRequestException {
      return build(pUri, null);
   }

   /**
    * pExtraUrl is appended unencoded to the query string, so it must already start with "&" (as
    * "&cusername=..." or "&create=folder") or be null. Returns null when the listing has no element under "diag", or when
    * a desktop.ini lookup does not resolve to a folder.
    */
   public Resource build(Path pUri, String pExtraUrl)
         throws NotAuthorizedException, BadRequestException {
      if (log4j.isInfoEnabled()) {
         log4j.info(String.format(
               "ChyResourceBuilder.build called - uri=%1$s, extra=%2$s", pUri,
               pExtraUrl));
      }

      // Server dates are read as day-month-year with a 24-hour time in Amsterdam time; a text that
      // does not fit raises ParseException, which ends up as BadRequestException.
      SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
      formatter.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
      // One timestamp for the whole call, used wherever a created or modified attribute is missing
      // or empty.
      Date now = new Date();

      Resource lRetVal = null;
      
      // Checked before any server call, at any depth: "/a/b/notes.txt" and "/notes.txt" both match
      // a readme file named "notes.txt".
      ChyReadmeResource lReadmeResource = getReadmeResource(pUri);

      if (lReadmeResource != null)
         return lReadmeResource;

      try {
         // desktop.ini is looked up through its parent folder
         Path contentURI = pUri;
         // For "/docs/desktop.ini" the server is asked about "/docs", and the folder entry it
         // returns is turned into the desktop.ini resource.
         if (pUri.toString().endsWith("/desktop.ini"))
            contentURI = pUri.getParent();

         // Repair content URI if neccessary
         if (contentURI.toString().isEmpty())
            contentURI = Path.path("/");

         // The path is URL-encoded as UTF-8, so "/a b" is sent as "%2Fa+b"; the extra text is
         // appended as is.
         chyContent = new CheyenneServerContent(MiltonServlet.request(),
               "cddid=documents.dav&cmode=xml&path="
                     + URLEncoder.encode(contentURI.toString(), "UTF-8")
                     + "&contenttype=text/xml"
                     + (pExtraUrl != null ? pExtraUrl : ""), "text/xml");

         String content = chyContent.getContent();

         if (log4j.isDebugEnabled()) {
            log4j.debug("Get content from: "
                  + "cddid=documents.dav&cmode=xml&path="
                  + URLEncoder.encode(contentURI.toString(), "UTF-8")
                  + "&contenttype=text/xml"
                  + (pExtraUrl != null ? pExtraUrl : ""));
         }

         SAXParser parser = iSaxFactory.newSAXParser();
         SAXReader reader = new SAXReader(parser.getXMLReader());
         reader.setStripWhitespaceText(true);
         reader.setMergeAdjacentText(true);
         reader.setIgnoreComments(true);

         // A malformed reply raises DocumentException, which the catch blocks below turn into
         // BadRequestException.
         Document document = DocumentHelper.parseText(content);
         Element lRootNode = document.getRootElement();

         // element returns null when the reply has no "diag" child; the next use then throws, and
         // the generic catch turns that into BadRequestException.
         lRootNode = lRootNode.element("diag");

         if (pUri.toString().endsWith("/desktop.ini")) {
            // An empty "diag" makes get(0) throw, which also becomes BadRequestException; a first
            // entry that is not a folder falls through and the method returns null.
            lRootNode = lRootNode.elements().get(0);

            String created = lRootNode.attributeValue("created");
            String modified = lRootNode.attributeValue("modified");
            String name = lRootNode.attributeValue("name");

            String authCreate = lRootNode.attributeValue("auth_create");
            String authRead = lRootNode.attributeValue("auth_read");
            String authUpdate = lRootNode.attributeValue("auth_update");
            String authDelete = lRootNode.attributeValue("auth_delete");

            if ("folder".equals(lRootNode.getName())) {
               if (log4j.isDebugEnabled())
                  log4j.debug("Constructing DesktopIniResource");

               DesktopIniResource lChild = new DesktopIniResource();

               lChild
                     .setDateModified((modified != null && !modified
                           .equals("")) ? formatter.parse(modified) : now);
               lChild
                     .setDateCreated((created != null && !created.equals("")) ? formatter
                           .parse(created)
                           : now);
               // The parent name is the last segment of the folder path, e.g. "docs" for "/docs".
               lChild.setParentName(contentURI.getName());
               // Only the exact text "1" grants a right; a missing attribute or any other value,
               // such as "true", denies it.
               lChild.setAuthCreate(authCreate != null
                     && authCreate.equals("1"));
               lChild.setAuthRead(authRead != null && authRead.equals("1"));
               lChild.setAuthUpdate(authUpdate != null
                     && authUpdate.equals("1"));
               lChild.setAuthDelete(authDelete != null
                     && authDelete.equals("1"));
               
               if (log4j.isInfoEnabled()) {
            	   log4j.info(String.format("ChyResourceBuilder.build returns - value=%1$s", lChild));
            	}

               return lChild;
            }

         } else if (lRootNode.elements().size() > 0) {

            // Only the first child of "diag" describes the requested path itself.
            lRootNode = lRootNode.elements().get(0);
            
            String created = lRootNode.attributeValue("created");
            String modified = lRootNode.attributeValue("modified");
            String name = lRootNode.attributeValue("name");

            String authCreate = lRootNode.attributeValue("auth_create");
            String authRead = lRootNode.attributeValue("auth_read");
            String authUpdate = lRootNode.attributeValue("auth_update");
            String authDelete = lRootNode.attributeValue("auth_delete");

            // Anything not identified as "folder" is treated as a document.
            if (!"folder".equals(lRootNode.getName())) {
               if (log4j.isDebugEnabled())
                  log4j.debug("Constructing ChyDocumentResource");

               // The "url" attribute is the document store location handed to the document
               // resource together with the shared content object.
               String lDocStore = lRootNode.attributeValue("url");
               ChyDocumentResource lChild = new ChyDocumentResource(name,
                     lDocStore, chyContent);

               lChild
                     .setModifiedDate((modified != null && !modified
                           .equals("")) ? formatter.parse(modified) : now);
               lChild.setCreateDate((created != null && !created.equals("")) ? formatter
                     .parse(created)
                     : now);
               lChild.setResBuilder(this);
               // The document keeps the requested path, which ends in its name.
               lChild.setPath(pUri);
               lChild.setDocStoreLocNew(lRootNode.attributeValue("new_version_url"));
               lChild.setDocId(lRootNode.attributeValue("doc_id"));
               
               String lLock = lRootNode.attributeValue("locked");
               // Unlike the rights, the lock flag accepts "true" in any letter case.
               lChild.setLocked(lLock != null && lLock.equalsIgnoreCase("true"));
               
               String lSize = lRootNode.attributeValue("size");
               // A size that is not a whole number throws NumberFormatException, which becomes
               // BadRequestException; a missing or empty size leaves the content length unset.
               if (lSize != null && !lSize.isEmpty())
            	   lChild.setContentLength(new Long(lSize));
               
               lChild.setAuthCreate(authCreate != null
                     && authCreate.equals("1"));
               lChild.setAuthRead(authRead != null && authRead.equals("1"));
               lChild.setAuthUpdate(authUpdate != null
                     && authUpdate.equals("1"));
               lChild.setAuthDelete(authDelete != null
                     && authDelete.equals("1"));
               
               if (log4j.isInfoEnabled()) {
            	   log4j.info(String.format("ChyResourceBuilder.build returns - value=%1$s", lChild));
            	}
               return lChild;
               
            } else {
               if (log4j.isDebugEnabled())
                  log4j.debug("Constructing ChyFolderResource");

               ChyFolderResource lFolder = new ChyFolderResource();

               lFolder.setName(name);
               
               lFolder
                     .setModifiedDate((modified != null && !modified
                           .equals("")) ? formatter.parse(modified) : now);
               lFolder.setCreateDate((created != null && !created.equals("")) ? formatter
                     .parse(created)
                     : now);
               lFolder.setResBuilder(this);
               // The folder keeps the requested path, and each child's path is built from it by
               // appending the child's name.
               lFolder.setPath(pUri);
               lFolder.setAuthCreate(authCreate != null
                     && authCreate.equals("1"));
               lFolder.setAuthRead(authRead != null && authRead.equals("1"));
               lFolder.setAuthUpdate(authUpdate != null
                     && authUpdate.equals("1"));
               lFolder.setAuthDelete(authDelete != null
                     && authDelete.equals("1"));

               // Add every child the user has any right on
               int size = lRootNode.nodeCount();
               // nodeCount covers text and other node kinds too, so only Element nodes are turned
               // into children. The loop reuses the date and rights variables, which the folder
               // has already read.
               for (int i = 0; i < size; i++) {
                  Node node = lRootNode.node(i);
                  if (node instanceof Element) {
                     Element lENode = (Element) node;
                     created = lENode.attributeValue("created");
                     modified = lENode.attributeValue("modified");
                     authCreate = lENode.attributeValue("auth_create");
                     authRead = lENode.attributeValue("auth_read");
                     authUpdate = lENode.attributeValue("auth_update");
                     authDelete = lENode.attributeValue("auth_delete");
                     String lChildName = lENode.attributeValue("name");

                     if (log4j.isDebugEnabled())
                        log4j.debug("Got resource " + lChildName);

                     if ("folder".equals(lENode.getName())) {
                        ChyFolderResource lChild = new ChyFolderResource();
                        lChild.setName(lChildName);
                        
                        lChild
                              .setModifiedDate((modified != null && !modified
                                    .equals("")) ? formatter.parse(modified) : now);
                        lChild.setCreateDate((created != null && !created.equals("")) ? formatter
                              .parse(created)
                              : now);
                        lChild.setResBuilder(this);
                        // For "/docs" and a child named "a", the child path is "/docs/a".
                        lChild.setPath(Path.path(pUri, lChildName));
                        lChild.setAuthCreate(authCreate != null
                              && authCreate.equals("1"));
                        lChild.setAuthRead(authRead != null
                              && authRead.equals("1"));
                        lChild.setAuthUpdate(authUpdate != null
                              && authUpdate.equals("1"));
                        lChild.setAuthDelete(authDelete != null
                              && authDelete.equals("1"));

                        // A child folder with none of the four rights is left out of the listing.
                        if (lChild.isAuthCreate() || lChild.isAuthRead()
                              || lChild.isAuthUpdate() || lChild.isAuthDelete())
                           lFolder.addChilds(lChild);

                     } else {
                        // Only for non-folder children: a matching readme file replaces the server
                        // entry and is added whatever its rights.
                        ChyReadmeResource lReadme = getReadmeResource(Path
                              .path(pUri, lChildName));
                        if (lReadme != null) {
                           lFolder.addChilds(lReadme);
                           continue;
                        }

                        String lDocStore = lENode.attributeValue("url");
                        ChyDocumentResource lChild = new ChyDocumentResource(
                              lChildName, lDocStore, chyContent);
                        
                        lChild
                              .setModifiedDate((modified != null && !modified
                                    .equals("")) ? formatter.parse(modified) : now);
                        lChild.setCreateDate((created != null && !created.equals("")) ? formatter
                              .parse(created)
                              : now);
                        
                        lChild.setResBuilder(this);
                        lChild.setPath(Path.path(pUri, lChildName));
                        lChild.setDocStoreLocNew(lENode.attributeValue("new_version_url"));
                        lChild.setDocId(lENode.attributeValue("doc_id"));
                           
                        String lLock = lENode.attributeValue("locked");
                        
                        String lSize = lENode.attributeValue("size");
                        if (lSize != null && !lSize.isEmpty())
                     	   lChild.setContentLength(new Long(lSize));
                        
                        // The lock is read here after the size, with the same case-insensitive
                        // test as for a single document.
                        lChild.setLocked(lLock != null && lLock.equalsIgnoreCase("true"));
                        
                        lChild.setAuthCreate(authCreate != null
                              && authCreate.equals("1"));
                        lChild.setAuthRead(authRead != null
                              && authRead.equals("1"));
                        lChild.setAuthUpdate(authUpdate != null
                              && authUpdate.equals("1"));
                        lChild.setAuthDelete(authDelete != null
                              && authDelete.equals("1"));
                        
                        if (lChild.isAuthCreate() || lChild.isAuthRead()
                              || lChild.isAuthUpdate() || lChild.isAuthDelete())
                           lFolder.addChilds(lChild);
                     }
                  }
               }

               // Only the folder case reaches this assignment; every other branch either returns
               // directly or leaves null.
               lRetVal = lFolder;
            }
         }
      } catch (UnsupportedEncodingException e) {
         log4j.error(e);
         throw new BadRequestException("Could not get content from server", e);
      } catch (ParserConfigurationException e) {
         log4j.error(e);
         throw new BadRequestException("Could not get content from server", e);
      } catch (SAXException e) {
         log4j.error(e);
         throw new BadRequestException("Could not get content from server", e);
      } catch (DocumentException e) {
         log4j.error(e);
         throw new BadRequestException("Could not get content from server", e);
      } catch (ParseException e) {
         log4j.error(e);
         throw new BadRequestException("Could not get content from server", e);
      } catch (Exception e) {
         log4j.error(e);
         throw new BadRequestException("Could not get content from server", e);
      }

      if (log4j.isInfoEnabled()) {
         log4j.info(String.format("ChyResourceBuilder.build returns - value=%1$s", lRetVal));
      }

      return lRetVal;
   }

   /**
    * Returns null until a build call on this builder has contacted the server.
    */
   public String getSessionID() {
      if (chyContent != null)
         return chyContent.iSessionID;
      return null;
   }

   /**
    * Matches on the last path segment only, and returns null when the path has none, as for the
    * root. With no readme directory configured, File treats the name as relative to the working
    * directory.
    */
   private ChyReadmeResource getReadmeResource(Path pPath) {
      ChyReadmeResource lRes = null;
      iReadmePath = ConfigurationProperties.get().get("webdav.readme");
      log4j.info("Readme path=" + iReadmePath);
      String lReadmeFilename = pPath.getName();
      if (lReadmeFilename == null)
         return null;
      File lReadmeFile = new File(iReadmePath, lReadmeFilename);

      log4j.info("Detecting readme file for path: "
            + lReadmeFile.getAbsolutePath());
      if (lReadmeFile.exists()) {
         lRes = new ChyReadmeResource(lReadmeFile);
         // A readme resource gets read access only; its other rights are left as the resource
         // class sets them.
         lRes.setAuthRead(true);
         return lRes;
      }
      return null;
   }
}
