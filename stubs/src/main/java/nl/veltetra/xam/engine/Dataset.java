package nl.veltetra.xam.engine;

import java.util.List;

import nl.zenvaro.util.Properties;

/**
 * Stand-in for the dataset host's dataset: the engine asks it for its operations by name.
 */
public interface Dataset {

	Operation getCreate() throws OperationException;

	Operation getRead() throws OperationException;

	Operation getUpdate() throws OperationException;

	Operation getDelete() throws OperationException;

	Operation getList() throws OperationException;

	List<String> listOperations();

	Operation getOperation(String pOperation) throws OperationException;

	void setProperties(Properties pProperties);

	String getDescription();
}
