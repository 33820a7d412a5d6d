package nl.evlavel.cheyenne.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.evlavel.cheyenne.engine.servlet.Context;

/**
 * Stand-in for the Cheyenne engine's dialog: its servlet context and its dialog variables.
 */
public class Dialog {

	private final Context iContext;

	private final Map<String, Object> iVariables = new LinkedHashMap<>();

	public Dialog(Context pContext) {
		iContext = pContext;
	}

	public Object getContext() {
		return iContext;
	}

	public Map<String, Object> getVariables() {
		return iVariables;
	}
}
