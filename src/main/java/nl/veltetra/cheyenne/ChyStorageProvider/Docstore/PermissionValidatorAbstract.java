/*
 * Expands URL templates for permission checks and events by replacing %name% placeholders with
 * URL-escaped values from the storage id, the files container, the single file and the locale.
 * resolveUrl does the shared substitution, and resolveActionUrl and resolveEventUrl call it and
 * then fill in %action% or %event%. Subclasses call these right before opening the URL.
 */
package nl.veltetra.cheyenne.ChyStorageProvider.Docstore;

import java.util.Locale;

import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.veltetra.cheyenne.ChyStorageProvider.FilesContainer;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

public abstract class PermissionValidatorAbstract {

    private static final long serialVersionUID = 1L;
    public final static String SOURCECODE_VERSION = "$Revision: 1.1 $";

    /** Log4j instantie */
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * Returns null only for a null template, and both containers must be non-null or a
     * NullPointerException follows. Placeholders whose source value is null (storageId, dirName,
     * name, fieldname, localPathName) stay in the result as literal text.
     */
    protected String resolveUrl(String urlString, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale) {
        if (urlString == null)
            return null;

        // Container properties are substituted first, so a property keyed storageId or fileName
        // fills that placeholder before the fixed fields below get the chance.
        if (filesContainer.properties != null) {
            for (String lKey: filesContainer.properties.keySet())
                urlString = urlString.replace("%" + lKey + "%", StringUtil.escapeURL(filesContainer.properties.get(lKey)));
        }
        if (storageId != null)
            urlString = urlString.replace("%storageId%", StringUtil.escapeURL(storageId));
        if (filesContainer.dirName != null)
            urlString = urlString.replace("%dirName%", StringUtil.escapeURL(filesContainer.dirName));
        if (fileContainer.getName() != null)
            urlString = urlString.replace("%fileName%", StringUtil.escapeURL(fileContainer.getName()));
        if (fileContainer.getFieldname() != null)
            urlString = urlString.replace("%fieldName%", StringUtil.escapeURL(fileContainer.getFieldname()));
        if (fileContainer.getLocalPathName() != null)
            urlString = urlString.replace("%localPathName%", StringUtil.escapeURL(fileContainer.getLocalPathName()));
        // A null originalName or contentType becomes empty text instead of leaving the
        // placeholder, and %size% goes in unescaped, e.g. a size of 2048 gives 2048.
        urlString = urlString.replace("%originalName%", StringUtil.escapeURL(fileContainer.getOriginalName() == null ? "" : fileContainer.getOriginalName()));
        urlString = urlString.replace("%contentType%", StringUtil.escapeURL(fileContainer.getContentType() == null ? "" : fileContainer.getContentType()));
        urlString = urlString.replace("%size%", "" + fileContainer.getSize());
        // A null locale, as StorageAbstract passes, yields the text null, e.g. lang=%locale%
        // becomes lang=null.
        urlString = urlString.replace("%locale%", StringUtil.escapeURL(locale == null ? "null" : locale.toString()));

        if (log4j.isDebugEnabled())
            log4j.debug("lUrl=" + urlString);
        return urlString;
    }

    /**
     * The caller must pass a non-null template, since the result of resolveUrl is used without a
     * null check.
     */
    protected String resolveActionUrl(String urlString, String actionId, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale) {
        urlString = resolveUrl(urlString, storageId, filesContainer, fileContainer, locale);
        urlString = urlString.replace("%action%", StringUtil.escapeURL(actionId));
        return urlString;
    }

    protected String resolveEventUrl(String urlString, String eventId, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale) {
        urlString = resolveUrl(urlString, storageId, filesContainer, fileContainer, locale);
        urlString = urlString.replace("%event%", StringUtil.escapeURL(eventId));
        return urlString;
    }

}
