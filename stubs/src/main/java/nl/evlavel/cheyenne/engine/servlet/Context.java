package nl.evlavel.cheyenne.engine.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the Cheyenne engine's servlet context: the request and response of the dialog.
 */
public class Context {

	public HttpServletRequest iRequest;

	public HttpServletResponse iResponse;

	public Context(HttpServletRequest pRequest, HttpServletResponse pResponse) {
		iRequest = pRequest;
		iResponse = pResponse;
	}
}
