/*
 * Wraps a Context and returns its servlet request and response, reading its fields on each call.
 */
package nl.evlavel.cheyenne.engine.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheyenneServletContext {
    private Context iContext;

    public CheyenneServletContext(Context aContext) {
        // A null aContext is stored as given, so both getters would then throw
        // NullPointerException.
        iContext = aContext;
    }

    public HttpServletRequest getRequest() {
        return iContext.iRequest;
    }

    public HttpServletResponse getResponse() {
        return iContext.iResponse;
    }

}
