/*
 * Wraps one milton Resource together with a map of its child resources keyed by name, plus context
 * values (name, base URL, session, document id, new version URL and a CheyenneServerContent) that
 * callers fill in through the setters. Path lookups go through get, which resolves either to the
 * wrapped resource or to one child.
 */
package nl.veltetra.cheyenne.dav;

import io.milton.resource.Resource;

import java.util.HashMap;
import java.util.Map;

import nl.veltetra.cheyenne.util.CheyenneServerContent;

public class ChyResource
{

    private Resource   obj  = null;
    // key = name, value = child resource
    private Map<String,Resource> childs = null;
    private String objName = null;
    private String baseUrl = null;
    private String session = null;
    private CheyenneServerContent chyCont = null;
    private String docId = null;
    private String newVersionUrl = null;

    public String getNewVersionUrl()
    {
        return newVersionUrl;
    }

    public void setNewVersionUrl(String pNewVersionUrl)
    {
        newVersionUrl = pNewVersionUrl;
    }

    public String getDocId()
    {
        return docId;
    }

    public void setDocId(String pDocId)
    {
        docId = pDocId;
    }

    public CheyenneServerContent getChyCont() 
    {
        return chyCont;
    }

    public void setChyCont(CheyenneServerContent chyCont) 
    {
        this.chyCont = chyCont;
    }

    public String getSession() 
    {
        return session;
    }

    public void setSession(String pSession) 
    {
        session = pSession;
    }

    public String getBaseUrl() 
    {
        return baseUrl;
    }

    public void setBaseUrl(String pBaseUrl) 
    {
        baseUrl = pBaseUrl;
    }    
    
    public String getObjName() 
    {
        return objName;
    }

    public void setObjName(String pObjName) 
    {
        objName = pObjName;
    }

    /**
     * The child map is created here, so it is never null afterwards; the wrapped resource may be.
     */
    public ChyResource(Resource pObj)
    {
        this.obj  = pObj;
        this.childs = new HashMap<String,Resource>();        
    }

    public Resource objGet()
    {
        return this.obj;
    }

    public Resource childGet(String key)
    {
        return this.childs.get(key);
    }

    /**
     * A key that is already present is overwritten, so each name maps to at most one child.
     */
    public void childAdd(String key, Resource obj)
    {
        this.childs.put(key,obj);
    }
    
    /**
     * Returns the live map, so changes made by callers also change what childGet and get find.
     */
    public Map<String,Resource> getChilds()
    {
        return this.childs;
    }

    /**
     * "docs/a.txt" returns the child "a.txt", and "docs/" returns the child "docs" because split
     * drops trailing empty segments; a null path throws.
     */
    public Resource get(String path)
    {
        // an exact match on the own name first, otherwise the last path segment names the child
        if (path.equals(getObjName()))
        {
            return objGet();
        }
        String [] paths = path.split("/");
        // The length is zero only when the path is made of slashes alone, such as "/", which
        // yields null.
        if (paths.length > 0)
        {
            return childGet(paths[paths.length-1]);
        }
        return null;
    }

}
