/*
 * Stores and reads plugin settings as JSON files through the transaction context, with one file
 * per plugin globally and one per plugin inside each project. Reads use the current read
 * transaction and writes use the current write transaction, so callers must already be inside a
 * matching transaction. The two path helpers at the bottom build every relative path and reject
 * blank identifiers before any file is touched.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class FileBasedPluginSettingsDAO implements IPluginSettingsDAO {

    static Logger logger = Logger.getLogger("dku.plugins.settings");

    @Override
    public PluginSettings getSettings(String pluginId) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead(); 
        PluginSettings ps = (PluginSettings) t.readObjectDefault(pluginSettingsFile(pluginId), PluginSettings.class);
        return ps;
    }

    @Override
    public PluginSettings getProjectSettings(String pluginId, String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead(); 
        PluginSettings ps = (PluginSettings) t.readObjectDefault(pluginSettingsFile(pluginId, projectKey), PluginSettings.class);
        return ps;
    }
    
    @Override
    public void removeSettings(String pluginId) throws IOException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        // Only the global file is deleted; project-level files under projects/<key>/plugins are
        // left in place.
        tr.deleteFile(pluginSettingsFile(pluginId));
    }

    @Override
    public void setSettings(String pluginId, PluginSettings ps) throws IOException {
        assert(ps != null);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.writeObject(pluginSettingsFile(pluginId), ps);
    }
    
    /**
     * This is not part of IPluginSettingsDAO, so callers need the concrete type to write
     * project-scoped settings.
     */
    public void setProjectSettings(String pluginId, String projectKey, PluginSettings ps) throws IOException {
        assert(ps != null);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        tr.writeObject(pluginSettingsFile(pluginId, projectKey), ps);
    }

    private RelFile pluginSettingsFile(String pluginId) {
        // A null, empty or whitespace-only id fails here with IllegalArgumentException before any
        // path is built; for example, id "foo" gives plugins/foo/settings.json.
        Preconditions.checkArgument(StringUtils.isNotBlank(pluginId), "Plugin id is not specified");
        return new RelFile("plugins", pluginId, "settings.json");
    }
    
    private RelFile pluginSettingsFile(String pluginId, String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(pluginId), "Plugin id is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        // For example, id "foo" in project "P1" gives projects/P1/plugins/foo/settings.json.
        return new RelFile("projects", projectKey, "plugins", pluginId, "settings.json");
    }   


}
