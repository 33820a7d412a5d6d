package nl.veltetra.cheyenne.ChyStorageProvider.Docstore;

import java.util.Locale;

import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.veltetra.cheyenne.ChyStorageProvider.FilesContainer;

/**
 * Actions go only to checkFor and events only to sendEvent.
 */
public interface PermissionValidator {

    // Actions that need a check for permission
    public final static String READ_ACTION = "R";
    public final static String WRITE_ACTION = "W";
    public final static String DELETE_ACTION = "D";
    
    // Events that can be fired
    public final static String INSERT_EVENT = "I";
    public final static String UPDATE_EVENT = "U";
    /**
     * Same letter as DELETE_ACTION; the two sets never share a method, so they cannot be confused.
     */
    public final static String DELETE_EVENT = "D";

    /**
     * @return null if all ok, else an error message
     */
    public String checkFor(String action, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale);

    public void sendEvent(String event, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale);

}
