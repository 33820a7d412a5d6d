package nl.evlavel.cheyenne.engine.components;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.evlavel.cheyenne.engine.Dialog;

/**
 * Stand-in for the Cheyenne engine's ASSIGN component: the values assigned between start and
 * finish become dialog variables at finish.
 */
public class Assign {

	private final Dialog iDialog;

	private final Map<String, Object> iValues = new LinkedHashMap<>();

	public Assign(Dialog pDialog) {
		iDialog = pDialog;
	}

	public void start() {
		iValues.clear();
	}

	public void assign(String pName, Object pValue) {
		iValues.put(pName, pValue);
	}

	public void finish() {
		iDialog.getVariables().putAll(iValues);
	}
}
