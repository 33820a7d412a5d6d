/*
 * Serves as Milton's resource factory: each request path has everything up to and including
 * "/webdav" removed and is then handed to one builder that this factory creates at construction.
 * When the servlet request has a logged-in principal, that user's name is sent to the server as an
 * extra query parameter, otherwise the plain build is used. Every request shares that single
 * builder and therefore its last-content state.
 */
package nl.veltetra.cheyenne.dav;

import io.milton.common.Path;
import io.milton.http.ResourceFactory;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.resource.Resource;
import io.milton.servlet.MiltonServlet;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;

import nl.veltetra.cheyenne.util.CheyenneServerContent;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class ChyResourceFactory implements ResourceFactory {

   private static final long serialVersionUID = 1L;

   public static final String SOURCECODE_VERSION = "$Revision: 1.6 $";
	
   /***
    * The log4j logger
    */
   private static Logger log4j = Log4jUtil.createLogger();

   private CheyenneServerContent chyContent;
   
   /**
    * True only when the configuration value "ChyDav.runsFromRoot" is "true" in any letter case.
    */
   private boolean runsFromRoot = false;
   
   /**
    * Created once, so every request through this factory shares the builder's last content and
    * session.
    */
   private ChyResourceBuilder iResBuild = null;

   public ChyResourceFactory() {
      String lrunsFromRoot = ConfigurationProperties.get().get("ChyDav.runsFromRoot"); 
      iResBuild = new ChyResourceBuilder();
      if (lrunsFromRoot != null && lrunsFromRoot.equalsIgnoreCase("true"))
         runsFromRoot = true;
   }
   
   @Override
   public Resource getResource(String pHost, String pPath) throws NotAuthorizedException, BadRequestException {
      if (log4j.isInfoEnabled()) {
         log4j.info(String.format("ChyResourceFactory.getResource called - path=%1$s, host=%2$s", pPath, pHost));
      }

      if (log4j.isDebugEnabled())
         log4j.debug("getResource: url: " + pPath);
      String lPath = fixPath(pPath);
      Path path = Path.path(lPath);
      Resource resource = find(path);
      if (log4j.isDebugEnabled())
         log4j.debug("_found: " + resource + " for url: " + pPath + " and path: " + path);
      
      if (log4j.isInfoEnabled()) {
         log4j.info(String.format("ChyResourceFactory.returns - value=%1$s", resource));
      }

      return resource;
   }

   private Resource find(Path path) throws NotAuthorizedException, BadRequestException {
      return parse(path);
   }

   /**
    * Cuts at the first "/webdav": "/ctx/webdav/docs/a.txt" gives "/docs/a.txt", "/ctx/webdav"
    * gives an empty string, and a path without "/webdav" comes back unchanged.
    */
   public String fixPath(String path) {
      String lWebdav = "/webdav";
      int lWebdavIdx =  path.indexOf(lWebdav);
      if (lWebdavIdx < 0)
         return path;
      return path.substring(lWebdavIdx + lWebdav.length());
   }

   /**
    * The user name is URL-encoded as UTF-8, so a principal "j doe" adds "&cusername=j+doe", which
    * already starts with "&" as the builder requires.
    */
   private Resource parse(Path path) throws NotAuthorizedException, BadRequestException {
      Principal prin = MiltonServlet.request().getUserPrincipal();
      if (prin != null)
         return iResBuild.build(path,"&cusername="+ URLEncoder.encode(prin.getName(), StandardCharsets.UTF_8));
      return iResBuild.build(path);
   }
}
