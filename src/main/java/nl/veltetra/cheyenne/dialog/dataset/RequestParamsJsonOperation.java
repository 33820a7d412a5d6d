package nl.veltetra.cheyenne.dialog.dataset;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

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
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Operation to read a map of parameters and build a JSON object from them.
 * All parameter values will be arrays of values using the parameter name as key
 * If flattenSingleValue is true, parameter values with a single value will be converted to a string
 * 
 * The JSON object will be placed as single field with name json
 */
public class RequestParamsJsonOperation implements Operation, DialogOperation {

    // Internal constants

    /** Source-version */
    public static final String SOURCECODE_VERSION = "$Revision: 1.0 $";

    // Static fields
    /** Logger */
    private static Logger log4j = Log4jUtil.createLogger();

    /** Process logger */
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(RequestParamsJsonOperation.class);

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

    /**
     * When true, the client address is added to the JSON under the key remote_ip.
     */
    private boolean includeRemoteIp = true;

    /**
     * When true, a parameter with exactly one value is stored as a plain string instead of a
     * one-element array.
     */
    private boolean flattenSingleValue = true;

    /**
     * Empty means every parameter is allowed; once filled, only the listed names pass.
     */
    private final Set<String> whitelist = new HashSet<>();
	
    /**
     * Parameter names that are always left out of the JSON, even when they are also whitelisted.
     */
    private final Set<String> blacklist = new HashSet<>(Arrays.asList("secret", "parmeter_value", "password", "token", "refresh_token"));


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
    	// Null values are dropped before the name is checked, so a null id or flag leaves the
    	// earlier setting unchanged.
    	if (pValue == null) {
    		return; // nothing to add
    	}
    	String text = String.valueOf(pValue);
        switch (pName) {
	        case "id":
	            setId(text);
	            return;
	            
	        case "includeRemoteIp":
	        	// Any text other than "true" (case ignored) turns the flag off, for example "yes"
	        	// gives false.
	        	includeRemoteIp = "true".equalsIgnoreCase(text);
	        	return;
	        	
	        case "flattenSingleValue":
	        	flattenSingleValue = "true".equalsIgnoreCase(text);
	        	return;
	        	
	        case "whitelist":
	        	// A new whitelist replaces the old one; "a, b,,c" gives the set {a, b, c}.
	        	whitelist.clear();
	            for (String part : text.split(",")) {
	            	if (StringUtils.isNotBlank(part)) {
	            		whitelist.add(part.trim());
	            	}
	            }
	            return;

	        case "blacklist":
	            // Blacklist entries are added to the built-in defaults and never replace them, so
	            // the defaults cannot be removed.
	            for (String part : text.split(",")) {
	            	if (StringUtils.isNotBlank(part)) {
	            		blacklist.add(part.trim());
	            	}
	            }
	            return;
	            
            default:
            	break;
        }
        // Forward
        iParams.put(pName, pValue);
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
        // Operation can always execute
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
    public ResultSet executeAsResultset() {
        // No support for resultset execution
        return null;
    }

    /** 
     * @see nl.veltetra.xam.engine.Operation#executeAsValueMap()
     */
    @Override
    public Map<String, List<Object>> executeAsValueMap() throws OperationException {

        Map<String, List<Object>> result = new HashMap<>();

        // Without a dialog the result is empty and holds no json field at all.
        if (iDialog == null) {
            return result;
        }

        Context chyContext = (Context) iDialog.getContext();
        CheyenneServletContext context = new CheyenneServletContext(chyContext);

        JSONObject root = new JSONObject();
        if (context != null && context.getRequest() != null) {

            Enumeration<String> names = context.getRequest().getParameterNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                
                // Blacklist wins over whitelist: a name present in both is skipped.
                if ((!whitelist.isEmpty() && !whitelist.contains(name)) || blacklist.contains(name)) {
                	continue;
                }
                
                String[] values = context.getRequest().getParameterValues(name);
                
                // Skips names that report no values, so the JSON never holds a null entry.
                if (values == null) {
                	continue;
                }
                
                // With flattening, ?a=1&b=1&b=2 gives {"a":"1","b":["1","2"]}; without it, a
                // becomes ["1"].
                if (values.length == 1 && flattenSingleValue) {
                	root.put(name, values[0]);
                } else {
                    JSONArray arr = new JSONArray();
                    for (String val : values) {
                        arr.add(val);
                    }
                    root.put(name, arr);
                }
                
            }
            if (includeRemoteIp) {
            	// normal or forwarded address
                String ip = context.getRequest().getHeader("X-FORWARDED-FOR");
                if (ip == null || ip.isEmpty()) {
                    ip = context.getRequest().getRemoteAddr();
                }
                // A request parameter named remote_ip is overwritten here.
                root.put("remote_ip", ip);
            }
        }

        // With id "x" the field is named x_json; otherwise it is json. The JSON is stored as a
        // single serialized string.
        String fieldName = "json";
        if (getId() != null) {
            fieldName = getId() + "_" + fieldName;
        }
        List<Object> fieldVal = new ArrayList<>();
        fieldVal.add(root.toString());
        result.put(fieldName, fieldVal);

        return result;
    }

    /** 
     * @see nl.veltetra.xam.engine.Operation#executeAsValueList()
     */
    @Override
    public List<Map<String, Object>> executeAsValueList() {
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
        return "RequestParamsJson";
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
