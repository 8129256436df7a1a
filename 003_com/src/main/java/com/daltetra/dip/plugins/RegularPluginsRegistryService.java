/*
 * Keeps an in-memory index from plugin id to its installed descriptor, filled only by register and
 * emptied only by unregister, and finds each plugin's folder on disk from its origin: dev,
 * installed or builtin, each with its own base directory. The folder getters first require the id
 * to be registered and then require the folder to still be a directory. Settings, global or per
 * project, are read through the IPluginSettingsDAO bean, inside the caller's transaction or a read
 * transaction opened for the call. Defaults from the plugin descriptor are then merged in before
 * the settings are returned.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.plugins.exceptions.DuplicatePluginException;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class RegularPluginsRegistryService implements IPluginsRegistryService {

    /**
     * The base directories are resolved once, when the class loads, and are shared by every
     * instance.
     */
    private static File baseDir = ApplicationConfigurator.getFileUnsafe("plugins", "installed");
    private static File baseDevDir = ApplicationConfigurator.getFileUnsafe("plugins", "dev");
    private static File baseBuiltinDir;
    
    static {
        // An unset, empty or whitespace-only DSS_DEV gives resources/plugins under the install
        // dir; any other value gives plugins.
        if (StringUtils.isBlank(System.getenv("DSS_DEV"))) {
            baseBuiltinDir = ApplicationConfigurator.getInstallFile("resources/plugins");
        } else {
            baseBuiltinDir = ApplicationConfigurator.getInstallFile("plugins");
        }
    }

    @Override
    public boolean isPluginInstalled(String pluginId) {
        return map.containsKey(pluginId);
    }

    @Override
    public boolean isPluginInstalledAsDev(String pluginId) {
        // containsKey is checked first so that get is never dereferenced for an unknown id.
        return map.containsKey(pluginId) && map.get(pluginId).origin == InstalledPluginDesc.PluginOrigin.DEV;
    }

    @Override
    public PluginDesc getDesc(String pluginId) {
        // For an unknown id map.get returns null and this throws NullPointerException.
        // getInstalledDesc returns null instead, and getInstalledDescMand throws a descriptive
        // error.
        return map.get(pluginId).desc;
    }

    @Override
    public InstalledPluginDesc getInstalledDesc(String pluginId) {
        return map.get(pluginId);
    }

    @Override
    public InstalledPluginDesc getInstalledDescMand(String pluginId) {
        if (!map.containsKey(pluginId))
            throw ErrorContext.iaef("Plugin %s is not installed", pluginId);
        return map.get(pluginId);
    }

    @Override
    public Collection<InstalledPluginDesc> getLoadedPlugins() {
        // Returns a copy, so later register or unregister calls do not change a list already
        // handed out.
        return Lists.newArrayList(map.values());
    }

    @Override
    public Collection<String> getLoadedPluginIds() {
        return Lists.newArrayList(map.keySet());
    }

    @Override
    public File getPluginResourceFolder(String pluginId) {
        // This and the two getters below throw unless the plugin is registered and its folder
        // exists. The subfolder itself is not checked.
        return new File(getActualPluginFolder(pluginId), "resource");
    }

    @Override
    public File getPluginPythonlibFolder(String pluginId) {
        return new File(getActualPluginFolder(pluginId), "python-lib");
    }

    @Override
    public File getPluginJavalibFolder(String pluginId) {
        return new File(getActualPluginFolder(pluginId), "java-lib");
    }


    /**
         * @return the plugin installation folder
     */
    @Override
    public File getActualPluginFolder(String pluginId) {
        // Fails first when the plugin is unregistered, then when its registered folder has been
        // removed or is not a directory.
        InstalledPluginDesc ipd = getInstalledDescMand(pluginId);
        File dir = getPluginFolder(ipd.origin, pluginId);
        if (dir.isDirectory()) {
            return dir;
        }
        throw ErrorContext.iaef("Could not locate plugin %s anymore.", pluginId);
    }

    public static File getPluginFolder(InstalledPluginDesc.PluginOrigin origin, String pluginId) {
        // A null origin throws NullPointerException here, before any case is tried.
        switch (origin) {
            case DEV: {
                return getDevPluginFolder(pluginId);
            }
            case INSTALLED: {
                return getInstalledPluginFolder(pluginId);
            }
            case BUILTIN: {
                return getBuiltinPluginFolder(pluginId);
            }
            default: throw new RuntimeException("unreachable");
        }
    }

    /**
         * @return the plugin installation folder for installed plugins
     */
    public static File getInstalledPluginFolder(String pluginId) {
        return DKUFileUtils.getWithin(baseDir, pluginId);
    }

    /**
         * @return the plugin installation folder for dev plugins
         */
    public static File getDevPluginFolder(String pluginId) {
        return DKUFileUtils.getWithin(baseDevDir, pluginId);
    }

    public static File getBuiltinPluginFolder(String pluginId) {
        return DKUFileUtils.getWithin(baseBuiltinDir, pluginId);
    }

    /**
         * Throws error if the plugin is already registered
         */
    public void checkNotRegistered(String pluginId) throws DuplicatePluginException {
        // Duplicates are found by id only, whatever the origin of the entry already loaded.
        if (map.containsKey(pluginId))
            throw new DuplicatePluginException("Duplicate plugin identifier: '" + pluginId + "' is already loaded.");
    }

    public void register(String pluginId, InstalledPluginDesc desc) {
        // put replaces any existing entry for the id, so checkNotRegistered must run first if
        // duplicates are to be rejected.
        map.put(pluginId, desc);
    }

    public void unregister(String pluginId) {
        map.remove(pluginId);
    }

    @Override
    public void removeSettings(String pluginId) throws IOException {
        // Unlike setSettings, this does not require the plugin to be registered.
        IPluginSettingsDAO dao = SpringUtils.getBean(IPluginSettingsDAO.class);
        dao.removeSettings(pluginId);
    }

    @Override
    public void setSettings(String pluginId, PluginSettings settings) throws IOException {
        if (!map.containsKey(pluginId))
            throw ErrorContext.iaef("Plugin %s is not installed", pluginId);
        IPluginSettingsDAO dao = SpringUtils.getBean(IPluginSettingsDAO.class);
        dao.setSettings(pluginId, settings);
    }

    @Override
    public PluginSettings getSettings(String pluginId) throws IOException {
        InstalledPluginDesc desc = getInstalledDescMand(pluginId);
        try {
            PluginSettings settings;
            IPluginSettingsDAO dao = SpringUtils.getBean(IPluginSettingsDAO.class);

            // An attached transaction is reused. Otherwise a read transaction is opened just for
            // the DAO call and closed by try-with-resources.
            if(TransactionContext.hasAttachedTransaction()) {
                settings = dao.getSettings(pluginId);
            } else {
                TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
                try (Transaction t = transactionService.beginRead()) {
                    settings = dao.getSettings(pluginId);
                }
            }

            // Missing config values are filled from the descriptor's params, so callers see
            // defaults even when nothing was stored.
            settings.config = PluginConfigUtils.setDefaultValues(desc.desc.params, settings.config);
            PluginConfigUtils.setDefaultParameterSetPermissions(desc, settings);
            return settings;

        } catch(Exception e) {
            logger.error("Failed to read plugin settings. PluginId: " + pluginId);
            throw new Error(e);
        }
    }

    @Override
    public void setProjectSettings(String pluginId, String projectKey, PluginSettings settings) throws IOException {
        if (!map.containsKey(pluginId))
            throw ErrorContext.iaef("Plugin %s is not installed", pluginId);
        // Writes go through the FileBasedPluginSettingsDAO bean, while getProjectSettings reads
        // through the IPluginSettingsDAO bean.
        FileBasedPluginSettingsDAO dao = SpringUtils.getBean(FileBasedPluginSettingsDAO.class);
        dao.setProjectSettings(pluginId, projectKey, settings);
    }

    @Override
    public PluginSettings getProjectSettings(String pluginId, String projectKey) throws IOException {
        InstalledPluginDesc desc = getInstalledDescMand(pluginId);
        try {
            PluginSettings settings;
            IPluginSettingsDAO dao = SpringUtils.getBean(IPluginSettingsDAO.class);
            if(TransactionContext.hasAttachedTransaction()) {
                settings = dao.getProjectSettings(pluginId, projectKey);
            } else {
                TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
                try (Transaction t = transactionService.beginRead()) {
                    settings = dao.getProjectSettings(pluginId, projectKey);
                }
            }

            settings.config = PluginConfigUtils.setDefaultValues(desc.desc.params, settings.config);
            PluginConfigUtils.setDefaultParameterSetPermissions(desc, settings);
            return settings;

        } catch(Exception e) {
            logger.error("Failed to read plugin settings. PluginId: " + pluginId);
            throw new Error(e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.plugins.registry");

    /**
     * ConcurrentHashMap rejects null keys, so every lookup, register or unregister with a null id
     * throws NullPointerException.
     */
    private final Map<String, InstalledPluginDesc> map = new ConcurrentHashMap<>();
}
