package nl.zenvaro.util;

/**
 * Stand-in for the utility library's properties: a plain java.util.Properties.
 */
public class Properties extends java.util.Properties {

	private static final long serialVersionUID = 1L;
}
