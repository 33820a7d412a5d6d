package nl.veltetra.cheyenne.dialog.dataset;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.DialogOperation;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.Operator;
import nl.veltetra.xam.engine.logging.ProcessLogManager;
import nl.veltetra.xam.engine.logging.ProcessLogger;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.servlet.CheyenneServletContext;
import nl.evlavel.cheyenne.engine.servlet.Context;
import nl.zenvaro.util.Base64;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.Properties;

import org.apache.log4j.Logger;

/**
 * Operation to build a URL query string from the request parameters,
 * or from the encoded ctx parameter when that is set.
 * Ignored parameters are left out.
 * 
 * The query string will be placed as single field with name query
 */
public class RequestStringOperation implements Operation, DialogOperation {

	// Internal constants

	/** Source-version */
	public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

	// Static fields
	/** Logger */
	private static Logger log4j = Log4jUtil.createLogger();

	/** Process logger */
	private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(RequestStringOperation.class);

	// Class variables

	/** Operation dialog */
	private Dialog iDialog = null;

	/** Owning dataset */
	private Dataset iDataset;

	/** Operation parameters */
	private Map<String, Object> iParams = new HashMap<>();

	/** Dataset properties */
	private Properties iProperties;

	/** Operation id, used as field name prefix */
	private String iId;
	
	/** Base64 encoded context parameters */
	private String iCtx;
	
	/** Ignored parameters */
	List<String> iIgnoredParams = new ArrayList<>();


	/**
	 * These framework parameters are always excluded from the query string.
	 */
	public RequestStringOperation() {
		super();
		// Ignore configuration parameters
		iIgnoredParams.add("request.preventCache");
		iIgnoredParams.add("contenttype");
	}

    /**
     * Set operation dialog
     * 
     * @param pDialog the dialog to set
     */
    @Override
    public void setDialog(Dialog pDialog) {
    	iDialog = pDialog;
    }

    /**
     * Get operation dialog
     * 
     * @return the dialog
     */
    @Override
    public Dialog getDialog() {
        return iDialog;
    }

	/**
	 * @see nl.veltetra.xam.engine.Operation#getOperator(java.lang.String)
	 */
	@Override
	public Operator getOperator(String pName) {
		// Not supported operators
		return null;
	}

	/**
	 * @see nl.veltetra.xam.engine.Operation#setParameter(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setParameter(String pName, Object pValue) throws OperationException {
		// Any name starting with "ignore" adds its value to the ignore list, so several such
		// parameters can each add one name; a non-String value throws ClassCastException.
		if (pName.startsWith("ignore")) {
			iIgnoredParams.add((String)pValue);
		} else if (pName.equals("id")) {
			setId((String)pValue);
		} else if (pName.equals("ctx")) {
			// When ctx is set, the query is built from it instead of from the live request.
			iCtx = (String)pValue;
		} else {
			// Forward
			iParams.put(pName, pValue);
		}
	}

	/**
	 * @see nl.veltetra.xam.engine.Operation#setParameter(java.lang.String, java.util.List)
	 */
	@Override
	public void setParameter(String pName, List<Object> pValue) {
		// No multiple value parameters supported
	}

	/**
	 * @see nl.veltetra.xam.engine.Operation#canExecute()
	 */
	@Override
	public boolean canExecute() {	
		return true;
	}

	/** 
	 * @see nl.veltetra.xam.engine.Operation#supportsResultset()
	 */
	@Override
	public boolean supportsResultset() {
		// No support for resultset execution
		return false;
	}

	/** 
	 * @see nl.veltetra.xam.engine.Operation#executeAsResultset()
	 */
	@Override
	public ResultSet executeAsResultset() throws OperationException {
		// No support for resultset execution
		return null;
	}

	/** 
	 * @see nl.veltetra.xam.engine.Operation#executeAsValueMap()
	 */
	@Override
	public Map<String, List<Object>> executeAsValueMap() throws OperationException {

		Map<String, List<Object>> result = new HashMap<>();


		// Without a dialog no query field is produced at all.
		if (iDialog != null) {
			Context chyContext = (Context) iDialog.getContext();
			CheyenneServletContext context = new CheyenneServletContext(chyContext);

			if (iCtx != null) {
				// CTX parameter is set, build query string from there
				buildFromCtxParams(result);
				
			} else {
				// Build query string from context request
				buildFromRequest(result, context);
			}
		}

		return result;
	}

	private void buildFromCtxParams(Map<String, List<Object>> result) {
		StringJoiner queryBuilder = new StringJoiner("&");
		// Read base 64 string
		String[] contextParts = iCtx.split("\\:");
		byte[] contextBytes = Base64.decode(contextParts[0]);
		// Decodes with the platform default charset, so non-ASCII text may vary between servers.
		String contextString = new String(contextBytes);
		// Input that is not a JSON object gives an empty query string rather than an error.
		JSON json = JSONSerializer.toJSON(contextString);

		// Check json object
		if (json instanceof JSONObject) {
			JSONObject jsonObj = (JSONObject) json;
			
			// Get all names (request parameter names)
			Iterator<String> keys = jsonObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!iIgnoredParams.contains(key)) {
					// Every key must map to a JSON array of values; any other value type throws
					// here.
					JSONArray values = jsonObj.getJSONArray(key);

					// Add query parameters
					for (int i = 0; i < values.size(); i++) {
						String parameterValue = values.getString(i);
						try {
							// Names and values are URL-encoded, so a=1 with b values x y gives
							// "a=1&b=x&b=y".
							queryBuilder.add(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(parameterValue, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							// UTF-8 is always supported, so this unencoded fallback is not
							// expected to run.
							queryBuilder.add(key + "=" + parameterValue);
						}

					}
				}
			}
		}
		
		// Add request string parameter
		String fieldName = "query";
		if (getId() != null) {
			fieldName = getId() + "_" + fieldName;
		}
		List<Object> lFieldValue = new ArrayList<>();
		lFieldValue.add(queryBuilder.toString());
		result.put(fieldName, lFieldValue);
	}

	private void buildFromRequest(Map<String, List<Object>> result, CheyenneServletContext context) {
		// Ignore when no context
		if (context != null) {
			// A null request throws NullPointerException here; only a null context is checked.
			Enumeration<String> parameterNames = context.getRequest().getParameterNames();
			StringJoiner queryBuilder = new StringJoiner("&");
			while (parameterNames.hasMoreElements()) {
				String parameterName = parameterNames.nextElement();
				if (!iIgnoredParams.contains(parameterName)) {
					String[] parameterValues = context.getRequest().getParameterValues(parameterName);
					// Repeated parameters appear once per value, in the order the request returns
					// them.
					for (String parameterValue : parameterValues) {
						try {
							queryBuilder.add(URLEncoder.encode(parameterName, "UTF-8") + "=" + URLEncoder.encode(parameterValue, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							queryBuilder.add(parameterName + "=" + parameterValue);
						}
					}
				}
			}

			// With id "x" the field is named x_query; with no parameters the value is an empty
			// string.
			String fieldName = "query";
			if (getId() != null) {
				fieldName = getId() + "_" + fieldName;
			}
			List<Object> lFieldValue = new ArrayList<>();
			lFieldValue.add(queryBuilder.toString());
			result.put(fieldName, lFieldValue);

		}
	}

	/** 
	 * @see nl.veltetra.xam.engine.Operation#executeAsValueList()
	 */
	@Override
	public List<Map<String, Object>> executeAsValueList() throws OperationException {
		// No value list execution
		return null;
	}

	/**
	 * Close the operation
	 */
	@Override
	public void close() {
		// Nothing to close
	}

	/** 
	 * @see nl.veltetra.xam.engine.Operation#setProperties(nl.zenvaro.util.Properties)
	 */
	@Override
	public void setProperties(Properties pProperties) {
		iProperties = pProperties;		
	}

	/** 
	 * @see nl.veltetra.xam.engine.Operation#setDataset(nl.veltetra.xam.engine.Dataset)
	 */
	@Override
	public void setDataset(Dataset pDataset) {
		iDataset = pDataset;
		
	}

	@Override
	public String getDescription() {
		return "RequestString";
	}

    /**
     * Id of the operation, used as field name prefix.
     * 
     * @param pId the id to set
     */
    public void setId(String pId) {
        iId = pId;
    }

    /**
     * Id of the operation, used as field name prefix.
     */
    public String getId() {
        return iId;
    }

}
