/*
 * Asks a configured HTTP endpoint whether a storage action is allowed and notifies another
 * endpoint of storage events. Both methods look up a per-storage URL template in
 * ConfigurationProperties, expand it through the inherited resolve methods and send a GET request
 * without caching or user interaction. For checks only the status code matters: 200 permits, and
 * any other code or any I/O failure refuses. Events are fire-and-forget, with the status logged
 * and errors not rethrown.
 */
package nl.veltetra.cheyenne.ChyStorageProvider.Docstore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.veltetra.cheyenne.ChyStorageProvider.FilesContainer;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class PermissionValidatorHttp extends PermissionValidatorAbstract implements PermissionValidator {

    private static final long serialVersionUID = 1L;
    public final static String SOURCECODE_VERSION = "$Revision: 1.1 $";

    /** Log4j instantie */
    private static Logger log4j = Log4jUtil.createLogger();

    @Override
    public String checkFor(String action, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale) {
        if (log4j.isDebugEnabled())
            log4j.debug("checkFor action=" + action + ", storageId=" + storageId + ", dirName=" + filesContainer.dirName + ", fileName=" + fileContainer.getName() + ", locale=" + locale + ", properties=" + filesContainer.properties);
        // The key is the storage id plus .url, e.g. docs.url, and with no such entry every action
        // is permitted by returning null.
        String lUrlString = ConfigurationProperties.get().get2(this, storageId + ".url");
        if (lUrlString == null)
            return null;

        lUrlString = resolveActionUrl(lUrlString, action, storageId, filesContainer, fileContainer, locale);

        if (log4j.isDebugEnabled())
            log4j.debug("lUrl=" + lUrlString);
        try {
            URL lURL = new URL(lUrlString);
            HttpURLConnection lHttpURLConnection = (HttpURLConnection) lURL.openConnection();
            lHttpURLConnection.setUseCaches(false);
            lHttpURLConnection.setAllowUserInteraction(false);
            lHttpURLConnection.setDoOutput(false);
            lHttpURLConnection.setDoInput(true);
            try {
                // Reading the response code sends the request, and only exactly 200 counts as
                // allowed, so for example 204 is refused.
                int lResponseCode = lHttpURLConnection.getResponseCode();
                if (lResponseCode == HttpURLConnection.HTTP_OK) {
                    if (log4j.isDebugEnabled())
                        log4j.debug("Response said 'ok', so it is allowed");
                    return null;
                } else {
                    String lMessage = lHttpURLConnection.getResponseMessage();
                    if (log4j.isDebugEnabled())
                        log4j.debug("Response was not 'ok', message=" + lMessage);
                    // The server's reason phrase is returned as the refusal, and when it is absent
                    // or empty, e.g. for 403, the text is Permission refused, response code 403.
                    return lMessage != null && !lMessage.isEmpty() ? lMessage : "Permission refused, response code " + lResponseCode;
                }
            } finally {
                // Disconnect runs in finally so the connection is released on both the allow and
                // the refuse path.
                lHttpURLConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            log4j.error(ExceptionUtil.describe(e));
            return "An error occured checking the permissions, blocking all access.";
        } catch (IOException e) {
            log4j.error(ExceptionUtil.describe(e));
            return "An error occured checking the permissions, blocking all access.";
        }
    }

    @Override
    public void sendEvent(String event, String storageId, FilesContainer filesContainer, FileContainer fileContainer, Locale locale) {
        if (log4j.isDebugEnabled())
            log4j.debug("sendEvent event=" + event + ", storageId=" + storageId + ", dirName=" + filesContainer.dirName + ", fileName=" + fileContainer.getName() + ", locale=" + locale + ", properties=" + filesContainer.properties);
        // The event URL comes from the storage id plus .event, and when that entry is missing no
        // notification is sent.
        String lUrlString = ConfigurationProperties.get().get2(this, storageId + ".event");
        if (lUrlString == null)
            return;

        lUrlString = resolveEventUrl(lUrlString, event, storageId, filesContainer, fileContainer, locale);

        if (log4j.isDebugEnabled())
            log4j.debug("lUrl=" + lUrlString);
        try {
            URL lURL = new URL(lUrlString);
            HttpURLConnection lHttpURLConnection = (HttpURLConnection) lURL.openConnection();
            lHttpURLConnection.setUseCaches(false);
            lHttpURLConnection.setAllowUserInteraction(false);
            lHttpURLConnection.setDoOutput(false);
            lHttpURLConnection.setDoInput(true);
            // The response code is read to trigger the request and for debug logging only, and it
            // changes nothing for the caller.
            int lResponseCode = lHttpURLConnection.getResponseCode();
            lHttpURLConnection.disconnect();
            if (log4j.isDebugEnabled())
                log4j.debug("lResponseCode=" + lResponseCode);
        } catch (MalformedURLException e) {
            log4j.error(ExceptionUtil.describe(e));
        } catch (IOException e) {
            log4j.error(ExceptionUtil.describe(e));
        }
    }

}
