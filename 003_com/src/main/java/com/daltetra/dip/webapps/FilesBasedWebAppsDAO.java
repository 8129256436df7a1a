/*
 * Stores each web app as its own JSON file at projects/<projectKey>/web_apps/<id>.json, going
 * through the read or write transaction obtained from TransactionContext. On read, the id,
 * projectKey and storageFile fields are filled in from the file path. Those fields are marked
 * file-transient on WebApp. Saving hands the base class a deep copy whose API key has passed
 * through the encryption service, so the caller's instance keeps its own apiKey value.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedWebAppsDAO extends AbstractStandardDAO<WebApp> implements WebAppsDAO {

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.WEB_APP.toHumanReadableString();
    }

    @Override
    protected WebApp getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile webAppFile = getDAOFile(projectKey, id);
        if (logger.isTraceEnabled()) {
            logger.trace("Reading web app file " + webAppFile);
        }
        if (!t.isFile(webAppFile)) {
            return null;
        }
        WebApp webApp = unsafe ? (WebApp)t.readObjectUnsafe(webAppFile, WebApp.class) : (WebApp)t.readObject(webAppFile, WebApp.class);
        webApp.id = id;
        webApp.projectKey = projectKey;
        webApp.storageFile = webAppFile;
        return webApp;
    }

    @Override
    protected List<WebApp> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<WebApp> ret = new ArrayList<WebApp>();
        RelFile webAppsFolder = getWebAppsFolder(projectKey);
        if (!t.exists(webAppsFolder)) {
            return ret;
        }
        for (RelFile file: t.listFiles(webAppsFolder, FileFilter.json())) {
            try {
                // The id is the leaf name without its suffix, for example "sales_dash.json"
                // becomes "sales_dash".
                String webAppId = StringUtils.removeEnd(file.getLeafName(), ".json");
                WebApp webApp = unsafe ? (WebApp)t.readObjectUnsafe(file, WebApp.class) : (WebApp)t.readObject(file, WebApp.class);
                webApp.id = webAppId;
                webApp.projectKey = projectKey;
                webApp.storageFile = file;
                ret.add(webApp);
            }
            catch (Exception e) {
                logger.error("Failed to read web app file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return ret;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile webAppsFolder = getWebAppsFolder(projectKey);
        if (!t.exists(webAppsFolder)) {
            return 0;
        }
        return t.listFiles(webAppsFolder, FileFilter.json()).size();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile webAppFile = getDAOFile(projectKey, id);
        // Deleting an id with no file is an error, reported as projectKey.id.
        if (!t.isFile(webAppFile)) {
            throw new NotFoundException("Web app does not exist: " + projectKey+"."+id);
        }
        t.deleteFile(webAppFile);
    }
    
    private RelFile getWebAppsFolder(String projectKey) {
        // A blank key or id fails with IllegalArgumentException before any path is built, so no
        // path with an empty segment is ever formed.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Webapp project key is not specified");
        return new RelFile("projects", projectKey, "web_apps");
    }
    
    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Webapp id is not specified");
        return new RelFile(getWebAppsFolder(projectKey), id + ".json");
    }
    
    @Override
    public void save(WebApp webApp) throws IOException {
        // The copy keeps encryption from altering the object the caller passed in.
        WebApp encryptedCopy = JSON.deepCopy(webApp);
        encryptedCopy.apiKey = passwordEncryptionService.ensureEncryptedWithConfigKey(encryptedCopy.apiKey);
        super.save(encryptedCopy);
    }

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;
}
