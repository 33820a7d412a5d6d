/*
 * Base class for storages that picks a permission validator from configuration when it is
 * constructed and routes access checks and event notifications through it. The constructor sets
 * the id first because the validator lookup key is built from it. failIfNoPermission turns a
 * refusal into an IllegalArgumentException, while sendEvent only notifies. Both pass a null locale
 * and do nothing when no validator is set.
 */
package nl.veltetra.cheyenne.ChyStorageProvider.Docstore;

import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.veltetra.cheyenne.ChyStorageProvider.FilesContainer;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public abstract class StorageAbstract {

    private static final long serialVersionUID = 1L;
    public final static String SOURCECODE_VERSION = "$Revision: 1.1 $";

    /** Log4j instantie */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Construction fails with an IllegalArgumentException when the id has no recognised
     * .permissionValidator setting.
     */
    public StorageAbstract(String id) {
        setId(id);
        determinePermissionValidator();
    }

    public String getId() {
        return iId;
    }

    public void setId(String value) {
        iId = value;
    }

    private String iId = null;

    public PermissionValidator getPermissionValidator() {
        return iPermissionValidator;
    }

    /**
     * Setting the validator to null afterwards disables both the permission checks and the events.
     */
    public void setPermissionValidator(PermissionValidator value) {
        iPermissionValidator = value;
    }

    private PermissionValidator iPermissionValidator = null;

    protected void determinePermissionValidator() {
        // The key is the id plus .permissionValidator, e.g. docs.permissionValidator=http selects
        // the status-code validator and httpContent selects the body-based one.
        String lPermissionValidatorType = ConfigurationProperties.get().get2(this, getId() + ".permissionValidator");
        if (log4j.isDebugEnabled())
            log4j.debug("PermissionValidatorType=" + lPermissionValidatorType);
        if ("http".equals(lPermissionValidatorType)) {
            PermissionValidator lPermissionValidator = new PermissionValidatorHttp();
            setPermissionValidator(lPermissionValidator);
        } else if ("httpContent".equals(lPermissionValidatorType)) {
            PermissionValidator lPermissionValidator = new PermissionValidatorHttpContent();
            setPermissionValidator(lPermissionValidator);
        } else {
            // Any other value, including a missing entry, is rejected, so a storage cannot be
            // built without one of the two validators.
            throw new IllegalArgumentException("Unknown PermissionValidator: " + lPermissionValidatorType);
        }
    }

    /**
     * Precondition: both containers are non-null, because the validators dereference them.
     */
    protected void failIfNoPermission(String action, FilesContainer filesContainer, FileContainer fileContainer) {
        PermissionValidator lPermissionValidator = getPermissionValidator();
        if (lPermissionValidator == null) {
            if (log4j.isDebugEnabled())
                log4j.debug("lPermissionValidator=" + lPermissionValidator);
            return;
        }
        if (log4j.isDebugEnabled())
            log4j.debug("checkFor action=" + action + ", store=" + getId() + ", dirName=" + filesContainer.dirName + ", fileName=" + fileContainer.getName() + ", properties=" + filesContainer.properties);
        String lResult = lPermissionValidator.checkFor(action, getId(), filesContainer, fileContainer, null);
        // Any non-null result is a refusal, and its text becomes the exception message, e.g.
        // Permission refused, response code 403.
        if (lResult != null)
            throw new IllegalArgumentException(lResult);
    }

    protected void sendEvent(String event, FilesContainer filesContainer, FileContainer fileContainer) {
        PermissionValidator lPermissionValidator = getPermissionValidator();
        if (lPermissionValidator == null) {
            if (log4j.isDebugEnabled())
                log4j.debug("lPermissionValidator=" + lPermissionValidator);
            return;
        }
        if (log4j.isDebugEnabled())
            log4j.debug("sendEvent event=" + event + ", store=" + getId() + ", dirName=" + filesContainer.dirName + ", fileName=" + fileContainer.getName() + ", properties=" + filesContainer.properties);
        lPermissionValidator.sendEvent(event, getId(), filesContainer, fileContainer, null);
    }

}
