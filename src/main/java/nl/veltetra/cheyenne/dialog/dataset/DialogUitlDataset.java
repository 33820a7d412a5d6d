/*
 * Serves a dataset that offers none of the create, read, update, delete or list operations.
 * Instead it offers two named operations, RequestString and RequestParamsJson. The engine gets the
 * names from listOperations and calls getOperation with a name to get a new operation instance.
 * Each instance receives whatever properties setProperties last stored, which is null if it has
 * not been called yet. getDocumentation reads a markdown text from the classpath.
 */
package nl.veltetra.cheyenne.dialog.dataset;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.veltetra.xam.engine.Dataset;
import nl.veltetra.xam.engine.Operation;
import nl.veltetra.xam.engine.OperationException;
import nl.veltetra.xam.engine.logging.ProcessLogManager;
import nl.veltetra.xam.engine.logging.ProcessLogger;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.Properties;

import org.apache.log4j.Logger;

/**
 * Dataset for useful util operations below a certain dialog
 */
public class DialogUitlDataset implements Dataset {

    // Internal constants

    /** Source-version */
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

    // Static fields
    /** Logger */
    private static Logger log4j = Log4jUtil.createLogger();

    /** Process logger */
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(DialogUitlDataset.class);

    // Class variables
    /** Dataset properties */
    private Properties iProperties = null;

    /*  ------------------ METAOPERATIONS ---------------------------*/

    /**
     * @see nl.veltetra.xam.engine.Dataset#getCreate()
     */
    @Override
    public Operation getCreate() throws OperationException {
        // No support for create
        return null;
    }

    /**
     * @see nl.veltetra.xam.engine.Dataset#getRead()
     */
    @Override
    public Operation getRead() throws OperationException {
        // No support for read
        return null;
    }

    /**
     * @see nl.veltetra.xam.engine.Dataset#getUpdate()
     */
    @Override
    public Operation getUpdate() throws OperationException {
        // No support for update
        return null;
    }

    /**
     * @see nl.veltetra.xam.engine.Dataset#getDelete()
     */
    @Override
    public Operation getDelete() throws OperationException {
        // No support for delete
        return null;
    }

    /**
     * @see nl.veltetra.xam.engine.Dataset#getList()
     */
    @Override
    public Operation getList() throws OperationException {
        // No support for list
        return null;
    }

    /**
     * @see nl.veltetra.xam.engine.Dataset#listOperations()
     */
    @Override
    public List<String> listOperations() {
        // Create return value
        List<String> lRetVal = new ArrayList<>();

        // These names must match the case labels in getOperation exactly, including letter case,
        // or getOperation returns null for them.
        lRetVal.add("RequestString");
        lRetVal.add("RequestParamsJson");
        return lRetVal;
    }

    /**
     * @see nl.veltetra.xam.engine.Dataset#getOperation(java.lang.String)
     */
    @Override
    public Operation getOperation(String pOperation) throws OperationException {
        // Stays null for any unknown name, so callers get null rather than an exception; a null
        // name, however, throws NullPointerException from the string switch.
        Operation lRet = null;
        switch (pOperation) {
            case "RequestString":
                lRet = new RequestStringOperation();
                // Hands over the same properties reference held by this dataset, not a copy made
                // here.
                lRet.setProperties(iProperties);
                break;
            case "RequestParamsJson":
                lRet = new RequestParamsJsonOperation();
                lRet.setProperties(iProperties);
                break;

            default:
                break;
        }

        // Return setting
        return lRet;
    }

    /** 
     * @see nl.veltetra.xam.engine.Dataset#setProperties(nl.zenvaro.util.Properties)
     */
    @Override
    public void setProperties(Properties pProperties) {
        // Only operations created by later getOperation calls see this value; instances made
        // earlier keep the reference they were given.
        iProperties = pProperties;
    }

    @Override
    public String getDescription() {
        return "DialogUitlDataset";
    }

    public String getDocumentation() {
        ClassLoader classLoader = getClass().getClassLoader();
        // The path is resolved from the root of this class's loader.
        InputStream lDocStream = classLoader.getResourceAsStream("finfact/documentation.md");
        
        try {
            return IOUtil.toString(lDocStream);
        } catch (IOException e) {
            // A read failure is logged, and the caller gets null instead of an exception.
            log4j.error("Could not get documentation", e);
            return null;
        }
    }

}
