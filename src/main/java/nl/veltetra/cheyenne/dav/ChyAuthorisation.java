/*
 * Decides, per resource instance, which WebDAV methods and privileges a caller gets, from four
 * create, read, update and delete flags set through setters plus per-method letter masks read from
 * configuration. The constructor reads the configuration once into a map from request method to
 * letter flags. isAuthenticated then combines that map with the four flags, while getPriviledges
 * turns the flags alone into a Milton privilege list. The flags start false, so until a setter is
 * called every method is denied unless its mask holds A. The remaining interface methods return
 * null or false or throw UnsupportedOperationException.
 */
package nl.veltetra.cheyenne.dav;

import io.milton.http.Auth;
import io.milton.http.Request;
import io.milton.http.exceptions.BadRequestException;
import io.milton.http.exceptions.NotAuthorizedException;
import io.milton.http.values.HrefList;
import io.milton.principal.Principal;
import io.milton.resource.AccessControlledResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zenvaro.util.ConfigurationProperties;

import org.apache.log4j.Logger;

/**
 * Simple implementation of the AccessControlledResource, which grants privileges based on the
 * create, read, update and delete flags and the configured method masks.
 */
public class ChyAuthorisation extends ChyAbstractResource implements AccessControlledResource {
    /**
     * SourceCode version
     */
    @SuppressWarnings("nls")
    public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";
    
    /**
     * Letters recognised in a configured mask: A grants the method with no flag needed, while C,
     * R, U and D grant it only when the matching create, read, update or delete flag is set.
     */
    private enum ACRUD {
    	  A,C,R,U,D
    } 
    
  /**
   * Log object
   */
  static Logger log4j = Logger.getLogger(ChyAuthorisation.class.getName());
  
  /**
   * Name to configure methods
   */
  static String iConfigName = "webdav.auth.";
  
  /** 
   * flag, if create is autorized or not
   */
  protected boolean iAuthCreate = false;

  /** 
   * flag, if read is autorized or not
   */
  protected boolean iAuthRead = false;

  /** 
   * flag, if update is autorized or not
   */
  protected boolean iAuthUpdate = false;

  /** 
   * flag, if delete is autorized or not
   */
  protected boolean iAuthDelete = false;
  
  /** 
   * configuration properties
   */
  private ConfigurationProperties iConfigurationProperties = null;
  
  /**
   * methods that are authorized 
   */
  private Map<Request.Method, Map<String, Boolean>> iMethods = null;
  

  /**
   * Constructor
   */
  public ChyAuthorisation() {
	  super();
      if (ChyAuthorisation.log4j.isInfoEnabled())
          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation constructor called"));
	  
	  // The configuration must be loaded before readConfig runs, since readConfig takes every mask
	  // from it; the method map is filled once here, so configuration changes made after
	  // construction do not reach this instance.
	  iConfigurationProperties = ConfigurationProperties.get();
	  iMethods = new HashMap<Request.Method, Map<String, Boolean>>();
	  
	  this.readConfig();
	  
      if (ChyAuthorisation.log4j.isInfoEnabled())
          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation constructor returns"));
	  
  }

  /**
   * Read the configurations
   */
  @SuppressWarnings("nls")
 private void readConfig() {
      if (ChyAuthorisation.log4j.isInfoEnabled())
          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.readConfig called"));

	  for (Request.Method lMethod : Request.Method.values()) {
		// The key is the prefix plus the method's string form, for example webdav.auth.PUT for
		// PUT; a method without such a key gets no map entry, and isAuthenticated then denies it.
		String lMask = iConfigurationProperties.get(iConfigName+lMethod);
		if (lMask == null)
			continue;
		Map<String, Boolean> lAuth = new HashMap<String, Boolean>();
		// Every one of the five letters gets an entry, true or false, so the unboxing lookups in
		// isAuthenticated never meet a missing key for a configured method.
		for (ACRUD lCrud : ACRUD.values()) {
	         if (log4j.isDebugEnabled() && lMask.contains(lCrud.toString())) 
	    		 log4j.debug("Adding method: "+lMethod+" for "+lCrud);
			// Matching is case-sensitive and looks for the letter anywhere in the mask: a mask of
			// RU stores R and U as true and A, C and D as false, and any other characters in the
			// mask are ignored.
			lAuth.put(lCrud.toString(), lMask.contains(lCrud.toString()));
		}
		this.iMethods.put(lMethod, lAuth);
	}
	  if (ChyAuthorisation.log4j.isInfoEnabled())
	      ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.readConfig returns"));
	  return;
  }
  
  /**
   * Check of method is authorized or not
   * 
   * @param pMethod that should be tested if authorized or not
   * @return true when authorized
   */
  @SuppressWarnings("nls")
protected boolean isAuthenticated(Request.Method pMethod) {
	  if (ChyAuthorisation.log4j.isInfoEnabled())
	      ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthenticated called - method=%1$s", pMethod));
	
	  // Each getter called here also writes its own info line, so enabling debug output produces
	  // extra info output as well.
	  if (ChyAuthorisation.log4j.isDebugEnabled())	  {
	      ChyAuthorisation.log4j.debug("Authorizing method "+pMethod.toString());
	      ChyAuthorisation.log4j.debug("Create: "+this.isAuthCreate());
	      ChyAuthorisation.log4j.debug("Read: "+this.isAuthRead());
	      ChyAuthorisation.log4j.debug("Update: "+this.isAuthUpdate());
	      ChyAuthorisation.log4j.debug("Delete: "+this.isAuthDelete());
	  }
	  
	  // The checks below run A first and then C, R, U and D, returning true at the first letter
	  // whose flag matches; for a mask of RU with only the read flag set, the U check is never
	  // reached because the R check already grants the method.
	  Map<String, Boolean> lMethod = this.iMethods.get(pMethod);
	  if(ChyAuthorisation.log4j.isDebugEnabled())
		  ChyAuthorisation.log4j.debug("Method: "+lMethod);

	  // A null map means no webdav.auth key was configured for this method, so it is refused
	  // before any letter or flag is looked at.
	  if (lMethod == null) {
		  if (ChyAuthorisation.log4j.isDebugEnabled())
			  ChyAuthorisation.log4j.debug("No method found");
			  
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	      	  ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthenticated returns - value=false"));
	      return false;
	  }
	  
	  // A needs no flag, so a method whose mask contains A is granted even when all four flags are
	  // still false.
	  if (lMethod.get("A"))
	  {
		  if (ChyAuthorisation.log4j.isDebugEnabled())
			  ChyAuthorisation.log4j.debug("Allways authorized");
			  
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	      	  ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthenticated returns - value=true"));
	      return true;
	  }

	  if (lMethod.get("C") && this.isAuthCreate())
	  {
		  if (ChyAuthorisation.log4j.isDebugEnabled())
			  ChyAuthorisation.log4j.debug("Autorized for create");
			  
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	      	  ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthenticated returns - value=true"));
	      return true;
	  }
	  
	  if (lMethod.get("R") && this.isAuthRead())
	  {
		  if (ChyAuthorisation.log4j.isDebugEnabled())
			  ChyAuthorisation.log4j.debug("Autorized for read");

	      if (ChyAuthorisation.log4j.isInfoEnabled())
	      	  ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthenticated returns - value=true"));
	      
	      return true;
	  }
	  
	  if (lMethod.get("U") && this.isAuthUpdate())
	  {
		  if (ChyAuthorisation.log4j.isDebugEnabled())
			  ChyAuthorisation.log4j.debug("Autorized for update");

	      if (ChyAuthorisation.log4j.isInfoEnabled())
	      	  ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthenticated returns - value=true"));
	      return true;
	  }
	  
	  if (lMethod.get("D") && this.isAuthDelete())
	  {
		  if (ChyAuthorisation.log4j.isDebugEnabled())
			  ChyAuthorisation.log4j.debug("Autorized for delete");
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	      	  ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthenticated returns - value=true"));
	      return true;
	  }
	  
	  if (ChyAuthorisation.log4j.isDebugEnabled())
		  ChyAuthorisation.log4j.debug("Not Autorized");      
	
	  // Reached when the method has a mask but none of its letters meets a set flag, for example a
	  // mask of CU while only the read flag is set.
	  if (ChyAuthorisation.log4j.isInfoEnabled())
	      ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthenticated returns - value=false"));
	  return false;
  }

	/**
	 * Getter
	 * 
	 * @return the iAuthCreate
	 */
	public boolean isAuthCreate() {
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthCreate getter - value=%1$s", this.iAuthCreate));

		return this.iAuthCreate;
	}

	/**
	 * Setter
	 * 
	 * @param pAuthCreate the iAuthCreate to set
	 */
	public void setAuthCreate(boolean pAuthCreate) {
	      // The setters only store the flag; isAuthenticated and getPriviledges read the flags on
	      // every call and cache nothing, so a change takes effect on their next call.
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.setAuthCreate setter - value=%1$s", pAuthCreate));

		this.iAuthCreate = pAuthCreate;
	}

	/**
	 * Getter
	 * 
	 * @return the iAuthRead
	 */
	public boolean isAuthRead() {
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthRead getter - value=%1$s", this.iAuthRead));

		return this.iAuthRead;
	}

	/**
	 * Setter
	 * 
	 * @param pAuthRead the iAuthRead to set
	 */
	public void setAuthRead(boolean pAuthRead) {
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.setAuthRead setter - value=%1$s", pAuthRead));

		this.iAuthRead = pAuthRead;
	}

	/**
	 * Getter
	 * 
	 * @return the iAuthUpdate
	 */
	public boolean isAuthUpdate() {
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthUpdate getter - value=%1$s", this.iAuthUpdate));

		return this.iAuthUpdate;
	}

	/**
	 * Setter
	 * 
	 * @param pAuthUpdate the iAuthUpdate to set
	 */
	public void setAuthUpdate(boolean pAuthUpdate) {
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.setAuthUpdate setter - value=%1$s", pAuthUpdate));
	      
	      this.iAuthUpdate = pAuthUpdate;
	}

	/**
	 * Getter
	 * 
	 * @return the iAuthDelete
	 */
	public boolean isAuthDelete() {
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.isAuthDelete getter - value=%1$s", this.iAuthDelete));

		return this.iAuthDelete;
	}

	/**
	 * Setter
	 * 
	 * @param pAuthDelete the iAuthDelete to set
	 */
	public void setAuthDelete(boolean pAuthDelete) {
	      if (ChyAuthorisation.log4j.isInfoEnabled())
	          ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.setAuthDelete setter - value=%1$s", pAuthDelete));

		this.iAuthDelete = pAuthDelete;
	}
	
	/**
	 * Throws on every call, so no access control list can be read from or written to this resource
	 * through this method or its setter below.
	 */
	public Map<Principal, List<Priviledge>> getAccessControlList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds the list from the four flags only; the auth argument is just logged and the
     * configured method masks play no part. Create, update and delete each add the same five write
     * privileges, so with create and delete both set, WRITE and the other four appear twice. Read
     * adds its four read privileges once, and with all flags false the list is empty.
     */
    public List<Priviledge> getPriviledges(Auth auth) {
        if (ChyAuthorisation.log4j.isInfoEnabled())
            ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.getPriviledges called auth=%1$s", auth));
        
        List<Priviledge> priviledgesList = new ArrayList<Priviledge>();
        
        if (this.isAuthCreate()) {
            priviledgesList.add(Priviledge.WRITE);
            priviledgesList.add(Priviledge.WRITE_ACL);
            priviledgesList.add(Priviledge.WRITE_CONTENT);
            priviledgesList.add(Priviledge.WRITE_PROPERTIES);
            priviledgesList.add(Priviledge.UNLOCK);
            
        }
        if (this.isAuthRead()) {
        	priviledgesList.add(Priviledge.READ);
        	priviledgesList.add(Priviledge.READ_ACL);
        	priviledgesList.add(Priviledge.READ_CONTENT);
            priviledgesList.add(Priviledge.READ_PROPERTIES);
            
        }
        if (this.isAuthUpdate()) {
            priviledgesList.add(Priviledge.WRITE);
            priviledgesList.add(Priviledge.WRITE_ACL);
            priviledgesList.add(Priviledge.WRITE_CONTENT);
            priviledgesList.add(Priviledge.WRITE_PROPERTIES);
            priviledgesList.add(Priviledge.UNLOCK);
            
        }
        if (this.isAuthDelete()) {
            priviledgesList.add(Priviledge.WRITE);
            priviledgesList.add(Priviledge.WRITE_ACL);
            priviledgesList.add(Priviledge.WRITE_CONTENT);
            priviledgesList.add(Priviledge.WRITE_PROPERTIES);
            priviledgesList.add(Priviledge.UNLOCK);
            
        }
        
        ChyAuthorisation.log4j.info("getPriviledges returned");
        
        if (ChyAuthorisation.log4j.isInfoEnabled())
            ChyAuthorisation.log4j.info(String.format("ChyAuthorisation.getPrivileges returns - value=%1$s", priviledgesList));
        
        return priviledgesList;
    }

    public void setAccessControlList(Map<Principal, List<Priviledge>> privs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * This and the identity, realm, date and redirect accessors below return null, and
     * authenticate returns null for any user name and password.
     */
    public String getPrincipalURL() {
        return null;
    }

    public String getUniqueId() {
         return null;
    }

    @Override
    public String getName() {
        return null;
    }

    public Object authenticate(String user, String password) {
         return null;
    }

    /**
     * Returns false whatever the request, method or auth, so the masks and flags take effect only
     * through isAuthenticated and getPriviledges.
     */
    public boolean authorise(Request request, Request.Method method, Auth auth) {
            return false;
    }

    public String getRealm() {
        return null;
    }

    public Date getModifiedDate() {
        return null;
    }

    public String checkRedirect(Request request) throws NotAuthorizedException, BadRequestException {
        return null;
    }
    
    public HrefList getPrincipalCollectionHrefs() {
        return null;
    }
}
