package nl.veltetra.xam.engine;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import nl.zenvaro.util.Properties;

/**
 * Stand-in for the dataset host's operation: parameters in, a value map, list or result set out.
 */
public interface Operation {

	Operator getOperator(String pName);

	void setParameter(String pName, Object pValue) throws OperationException;

	void setParameter(String pName, List<Object> pValue) throws OperationException;

	boolean canExecute();

	boolean supportsResultset();

	ResultSet executeAsResultset() throws OperationException;

	Map<String, List<Object>> executeAsValueMap() throws OperationException;

	List<Map<String, Object>> executeAsValueList() throws OperationException;

	void close();

	void setProperties(Properties pProperties);

	void setDataset(Dataset pDataset);

	String getDescription();
}
