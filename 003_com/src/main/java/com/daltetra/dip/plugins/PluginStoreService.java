/*
 * Keeps the catalogue of store plugins and runs plugin install, update, move-to-dev and delete
 * operations. fetchNow refreshes the list inherited from RepeatingListFetcher, falls back to the
 * bundled plugins-list.json when the fetch fails, and drops ids named in an exclusion property;
 * getStateList merges that list with the loaded plugins. Installs from the store, from a Git clone
 * or from an upload, and deletes, run as future threads through FutureService. The Git and upload
 * threads both go through installUploaded and installAndActivate, while the store thread repeats
 * the same install, activate, bootstrap-settings and read-settings sequence inline. fetchedList
 * and fetchException are read under this object's monitor, and any install or delete that needs a
 * restart sets pluginConfigurationIsDirty, which getStateList reports.
 */
package com.daltetra.dip.plugins;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.cli.PluginInstaller;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dataflow.cde.CDEImageBuilderService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.IPluginsRegistryService.PluginCodes;
import com.daltetra.dip.plugins.PluginSettingsAccessService.PluginUISettings;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.InstalledPluginState;
import com.daltetra.dip.plugins.model.InstalledPluginState.PluginGitState;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.model.StorePluginsList;
import com.daltetra.dip.plugins.model.StorePluginsList.Section;
import com.daltetra.dip.plugins.model.StorePluginsList.StorePlugin;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.PluginLevelPrivilegeType;
import com.daltetra.dip.server.DSSUpdateServiceUtils;
import com.daltetra.dip.server.notifications.backend.PagesSettingsForceIndexAllEvent;
import com.daltetra.dip.server.notifications.backend.PluginChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.RepeatingListFetcher;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * As a Spring service this is one shared bean, so the inner future threads below all read the same
 * fetched list and write the same pluginConfigurationIsDirty flag through PluginStoreService.this.
 */
@Service
public class PluginStoreService extends RepeatingListFetcher<StorePluginsList> {
    /**
     * Used in getStateList to decide per plugin whether the caller may see its settings, and in
     * handleCodeEnvRemoval to check code env privileges before deleting a plugin-managed env.
     */
    @Autowired
    IPermissionsService permissionsService;
    /**
     * Source of the loaded plugins and of every load, unload, reload and needsRestart call made by
     * the install, move and delete paths.
     */
    @Autowired
    private PluginsLoadService loadService;
    /**
     * Runs each install and delete thread and returns its FutureResponse to the caller.
     */
    @Autowired
    private FutureService futureService;
    /**
     * Every load, settings write and settings read is done inside a transaction from this service:
     * read transactions for loading, write transactions as the acting user for settings.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Publishes PagesSettingsForceIndexAllEvent after each fetch and PluginChangedEvent after
     * installs and deletes.
     */
    @Autowired
    private PubSubService pubSub;
    /**
     * Returns the UI settings placed in InstallationResult.settings and PluginStateInfo.settings.
     */
    @Autowired
    private PluginSettingsAccessService pluginSettingsAccessService;
    /**
     * Reads, writes and removes the stored settings of a plugin; the install paths get then set
     * them, the delete path reads them for the code env name and then removes them.
     */
    @Autowired
    private IPluginsRegistryService pluginsRegistryService;

    /**
     * Consulted only on automation nodes when a deleted plugin names a code env, to see whether
     * that env is plugin-managed and to delete it.
     */
    @Autowired
    private AutomationNodeCodeEnvsService automationNodeCodeEnvsService;

    /**
     * Same role as the automation service, used when the node type is DESIGN.
     */
    @Autowired
    private DesignNodeCodeEnvsService designNodeCodeEnvsService;

    /**
     * Decides in handleCDEImage whether a plugin change calls for a rebuild, and runs the build.
     */
    @Autowired
    private CDEImageBuilderService cdeImageBuilderService;

    /**
     * Set when a completed install or delete needs a restart. A later operation that needs no
     * restart leaves it set.
     * getStateList reports it as shouldRestart.
     */
    private volatile boolean pluginConfigurationIsDirty = false;

    /**
     * Shared logger for the fetcher superclass, the future threads and the helpers.
     */
    private static final Logger logger = Logger.getLogger("dku.pluginstore");
    /**
     * Property read by filterListItems; its value is a comma separated list of plugin ids to hide
     * from the store list.
     */
    public static final String DKU_PLUGINS_EXCLUDES_CONFIG = "dku.plugins.excludes";


    /**
     * The superclass receives the store list URL, this logger and the class to parse into; it owns
     * fetchedList, fetchException and settingsService used below.
     */
    public PluginStoreService() {
        super(DSSUpdateServiceUtils.getPluginsListURL(), logger, StorePluginsList.class);
    }

    /**
     * Result shape shared by store, Git and upload installs, updates, move-to-dev and deletes.
     * success starts false and is set true only at the end of a fully completed path; each failure
     * path fills installationError and errorMessage and stops.
     */
    public static class InstallationResult {
        public boolean success;
        /**
         * Set true together with success on every path that succeeds; failure paths leave it
         * false.
         */
        public boolean needsReload;
        /**
         * Copied from loadService.needsRestart for the installed or deleted plugin; move-to-dev
         * never sets it.
         */
        public boolean needsRestart;

        /**
         * Built with stack traces and log tails unless ApplicationConfigurator asks to hide them;
         * the first two flags both follow hideErrorStacks.
         */
        public SerializedError installationError;
        public String errorMessage;
        /**
         * Filled by loadAfterStartup during activation or deletion; it stays null when a path
         * fails before that step.
         */
        public InstalledPluginDesc pluginDesc;
        /**
         * Read settings of the installed plugin; handleCDEImage reads excludedFromCDE from it, so
         * it is set before that call.
         */
        public PluginSettingsAccessService.PluginUISettings settings;
        /**
         * Starts empty; success messages and CDE build messages are appended to it.
         */
        public InfoMessages messages = new InfoMessages();
    }

    /**
     * One row of the plugin page: an installed plugin, a store-only plugin, or an installed plugin
     * that addStoreData has matched to a store entry.
     */
    public static class PluginStateInfo {
        public final String id;
        public final boolean installed;
        public final InstalledPluginDesc installedDesc;
        public boolean inStore;
        public StorePlugin storeDesc;
        /**
         * Null when the caller lacks ADMIN privilege on the plugin, when permissions were not
         * checked, or when reading the settings failed.
         */
        public final PluginUISettings settings;
        /**
         * Built from installedDesc only for installed rows; store-only rows carry null.
         */
        public final PluginExtraInfo extraInfo;

        /**
         * Private, so rows come only from the two factories; installed and inStore are fixed by
         * the factory, and inStore can later turn true through addStoreData.
         */
        private PluginStateInfo(String id, boolean installed, boolean inStore,
                InstalledPluginDesc installedDesc, StorePlugin storeDesc, PluginUISettings uiSettings) {
            this.id = id;
            this.installed = installed;
            this.inStore = inStore;
            this.installedDesc = installedDesc;
            this.storeDesc = storeDesc;
            this.settings = uiSettings;

            if (installed) {
                this.extraInfo = new PluginExtraInfo(installedDesc);
            } else {
                this.extraInfo = null;
            }
        }

        /**
         * Store-only row: not installed, no installed desc, no settings and no extra info; the id
         * comes from the store entry.
         */
        public static PluginStateInfo fromStoreData(StorePlugin storeDesc) {
            return new PluginStateInfo(storeDesc.id, false, true, null, storeDesc, null);
        }

        public static PluginStateInfo fromInstalled(InstalledPluginDesc installedPluginDesc) {
            return fromInstalled(installedPluginDesc, null);
        }

        /**
         * @param uiSettings Can be null if user doesn't have the right to read settings.
         */
        public static PluginStateInfo fromInstalled(InstalledPluginDesc installedPluginDesc, PluginUISettings uiSettings) {
            // The id comes from the installed desc; inStore stays false until a matching store
            // entry is attached.
            return new PluginStateInfo(installedPluginDesc.desc.id, true, false, installedPluginDesc, null, uiSettings);
        }

        /**
         * Overwrites any earlier store entry, so when the store list holds the same id twice the
         * last match wins.
         */
        public void addStoreData(StorePlugin storeDesc) {
            this.storeDesc = storeDesc;
            this.inStore = true;
        }
    }

    /**
     * Response of getStateList, combining installed plugins, store entries, store sections and
     * fetch status.
     */
    public static class PluginsStateList {
        public boolean isPluginAdmin;
        public List<PluginStateInfo> plugins = new ArrayList<>();
        public List<Section> sections = new ArrayList<>();
        public boolean shouldRestart;
        /**
         * True only when a list is held and the last fetch recorded no error; it stays false when
         * the bundled fallback list is in use.
         */
        public boolean couldFetch;
        public SerializedError fetchError;
        /**
         * Counts every store item, including those merged into installed rows. With 3 installed
         * plugins and 5 store items of which 2 are installed, plugins holds 6 rows and this is 5.
         */
        public int pluginsNumberInStore;
    }

    /**
     * Checks permissions, so authCtx must be non-null: getStateList calls isAdmin and
     * getPermissions on it.
     */
    public PluginsStateList getStateList(DSSAuthCtx authCtx) {return getStateList(authCtx, true);}

    /**
     * Null context with checks off: isPluginAdmin is false and every installed row has null
     * settings.
     */
    public PluginsStateList getStateListNoCheck() {
        return getStateList(null, false);
    }

    /**
     * Wraps the inherited fetch with a fallback to the bundled list and a re-index notification.
     */
    @Override
    protected void fetchNow(Map<String,String> specialHeaders) {
        super.fetchNow(specialHeaders);
        // fetchException is copied out under the monitor so the fallback decision uses one
        // consistent value.
        SerializedError localFetchException;
        synchronized (this) {
            localFetchException = fetchException;
        }
        // On a failed fetch, the bundled plugins-list.json replaces the list. fetchException is
        // not cleared, so getStateList keeps reporting the failure and couldFetch false even
        // though entries are shown.
        if (localFetchException != null) {
            // something went wrong => try to open a local conf file
            StorePluginsList localFetchedList;
            try {
                localFetchedList = JSON.parseFile(DKUApp.getResourceFile("plugins-list.json"), StorePluginsList.class);
                // The exclusion property is applied to the bundled list too, so excluded ids stay
                // hidden either way.
                filterListItems(localFetchedList);
            } catch (IOException e) {
                logger.warn("Cannot parse plugins configuration", e);
                // If the bundled file cannot be read, fetchedList becomes null, and getStateList,
                // exists and getStorePluginDesc then see no store entries at all.
                localFetchedList = null;
            }
            synchronized (this) {
                // Written under the same monitor the readers use, so a reader sees either the old
                // list or the fallback, never a partial value.
                fetchedList = localFetchedList;
            }
        }

        // Published after every fetch, successful or not, so pages are re-indexed against the
        // current list.
        pubSub.publish(new PagesSettingsForceIndexAllEvent());
    }

    /**
     * Blank or missing property leaves the list unchanged; otherwise the items are replaced by the
     * filtered copy.
     */
    @Override
    public void filterListItems(StorePluginsList fetchedList) {
        String excludes = DKUApp.getProperty(DKU_PLUGINS_EXCLUDES_CONFIG, null);
        if (StringUtils.isBlank(excludes)) return;
        filterList(fetchedList, excludes);
    }

    /**
     * The value is split on "," with no trimming. "a,c" applied to items [a, b, c] leaves [b], but
     * "a, c" excludes "a" and " c" and so keeps c. An id that appears twice, as in "a,a", counts
     * once. Null items and items without an id are always kept.
     * fetchedList.items must be non-null.
     */
    private static void filterList(StorePluginsList fetchedList, String excludes) {
        // DKU_PLUGINS_EXCLUDES_CONFIG contains a comma separated list of plugin ids
        Set<String> names = Set.copyOf(Arrays.asList(excludes.split(",")));
        // Remove items that are in the excludes list
        List<StorePlugin> filtered = fetchedList.items.stream()
                .filter(item -> item == null || item.id == null || !names.contains(item.id))
                .collect(Collectors.toList());
        // A new list replaces items; the original items list object is not changed.
        fetchedList.items = filtered;
    }

    /**
     * Runs a fetch at once on the calling thread, with the tracking headers settingsService builds
     * for this user.
     */
    public void forceFetch(AuthCtx authCtx) {
        fetchNow(settingsService.getCustomHeadersForTracking(authCtx));
    }

    /**
     * Builds the page state in two passes: installed plugins first in load order, then store
     * entries either merged into a matching installed row or appended as store-only rows in list
     * order.
     */
    private PluginsStateList getStateList(DSSAuthCtx authCtx, boolean checkPermissions) {
        PluginsStateList ret = new PluginsStateList();
        // With checks off this short-circuits to false without touching the null authCtx;
        // otherwise admins and users allowed to develop plugins count as plugin admins.
        ret.isPluginAdmin = checkPermissions &&
                (authCtx.isAdmin() || authCtx.getPermissions().mayDevelopPlugins());
        Collection<InstalledPluginDesc> loadedPlugins = loadService.getLoadedPlugins();
        // seed with installed plugins
        for (InstalledPluginDesc loadedPlugin : loadedPlugins) {
            String pluginId = loadedPlugin.desc.id;

            PluginUISettings settings = null;
            try {
                // Settings are read only for plugins the caller administers; the && keeps authCtx
                // unused when checks are off.
                if (checkPermissions && permissionsService.hasPluginPrivilege(authCtx, pluginId, PluginLevelPrivilegeType.ADMIN))
                    settings = pluginSettingsAccessService.get(authCtx, pluginId, null);
            } catch (IOException | DKUSecurityException e) {
                // A failed settings read only loses the settings: the row is still added, with
                // null settings.
                logger.warn("Failed to get settings for installed plugin", e);
            }

            PluginStateInfo pluginInfo = PluginStateInfo.fromInstalled(loadedPlugin, settings);
            ret.plugins.add(pluginInfo);
        }

        // check for updates
        ret.shouldRestart = this.pluginConfigurationIsDirty;

        StorePluginsList localFetchList;
        // couldFetch, the list and the error are taken in one synchronized block so they describe
        // the same fetch.
        synchronized (this) {
            ret.couldFetch = (fetchedList != null && fetchException == null);
            localFetchList = fetchedList;
            ret.fetchError = fetchException;
        }
        // Each store item is compared with every installed row. Every installed row with that id
        // gets the store data; an item with no installed match becomes a new row, so a store id
        // listed twice and not installed yields two rows.
        if(localFetchList != null) {
            if(localFetchList.items != null) {
                for (StorePlugin fetchedPlugin : localFetchList.items) {
                    boolean isInstalled = false;
                    ret.pluginsNumberInStore++;
                    for (PluginStateInfo stateInfo : ret.plugins) {
                        if (stateInfo.id.equals(fetchedPlugin.id)) {
                            stateInfo.addStoreData(fetchedPlugin);
                            isInstalled = true;
                        }
                    }
                    if (!isInstalled) {
                        PluginStateInfo pluginInfo = PluginStateInfo.fromStoreData(fetchedPlugin);
                        ret.plugins.add(pluginInfo);
                    }
                }
            }
            // Section objects are copied by reference into the response's own list.
            if(localFetchList.sections != null) {
                for (Section section : localFetchList.sections) {
                    ret.sections.add(section);
                }
            }
        }

        return ret;
    }

    /**
     * Only installed plugins are returned; an id present only in the store, or nowhere, throws
     * ERR_PLUGIN_NOT_INSTALLED. Unlike getStateList, the row carries no UI settings.
     */
    public PluginStateInfo getMandatory(String pluginId) throws Exception {
        StorePluginsList localFetchedList;
        synchronized (this) {
            localFetchedList = fetchedList;
        }
        for (InstalledPluginDesc loadedPlugin : loadService.getLoadedPlugins()) {
            if (pluginId.equals(loadedPlugin.desc.id)) {
                PluginStateInfo pluginInfo = PluginStateInfo.fromInstalled(loadedPlugin);
                // Store data is attached only when a list is held; every matching item is applied,
                // so the last one wins.
                if(localFetchedList != null) {
                    for (StorePlugin fetchedPlugin : localFetchedList.items) {
                        if (pluginInfo.id.equals(fetchedPlugin.id)) {
                            pluginInfo.addStoreData(fetchedPlugin);
                        }
                    }
                }
                return pluginInfo;
            }
        }
        throw new CodedRuntimeException(PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Plugin " + pluginId + " not found.");
    }

    /**
     * Answers whether the current store list names the id; installation state is not consulted,
     * and false is returned when no list is held.
     */
    public boolean exists(String pluginId) {
        StorePluginsList localFetchList;
        synchronized (this) {
            localFetchList = fetchedList;
        }
        if(localFetchList != null) {
            return localFetchList.items.stream().anyMatch(item -> item.id.equals(pluginId));
        }
        return false;
    }

    /**
     * Returns the first store item with the id, or empty when no list is held or nothing matches.
     */
    public Optional<StorePlugin> getStorePluginDesc(String pluginId) {
        StorePluginsList localFetchList;
        synchronized (this) {
            localFetchList = fetchedList;
        }
        if(localFetchList != null) {
            return localFetchList.items.stream().filter(item -> {return item.id.equals(pluginId);}).findFirst();
        }
        return Optional.empty();
    }

    /*************************
     * Update
     **************************/

    public static FuturePayload buildFutureInstallPayload(String pluginId, boolean update) {
        FuturePayload fp = new FuturePayload();
        fp.action = "plugin_install";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(pluginId, "PLUGIN"));
        fp.withExtra("update", update);
        fp.displayName = (update ? "Updating" : "Installing") + " plugin";
        return fp;
    }

    /**
     * Store install run as a future: snapshot the store list, check install state, download,
     * install, activate, bootstrap settings, read settings, then build the CDE image and notify.
     * Each step's failure fills result and returns, leaving the later steps undone; getResult
     * returns the same object execute fills.
     */
    private class InstallFromStoreFutureThread extends FutureThread<InstallationResult> {
        private final InstallationResult result = new InstallationResult();
        private final String pluginId;
        private final boolean update;
        /**
         * Captured in the constructor, so the download uses the proxy settings current when the
         * install was requested.
         */
        private final ProxySettings proxySettings;
        private final FuturePayload futurePayload;
        /**
         * Collects the CDE build log; getLog exposes it while the future runs.
         */
        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

        public InstallFromStoreFutureThread(String pluginId, DSSAuthCtx authCtx, boolean update) {
            super(authCtx);
            this.pluginId = pluginId;
            this.update = update;
            this.proxySettings = ApplicationConfigurator.getProxySettings();
            this.futurePayload = buildFutureInstallPayload(pluginId, update);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public InstallationResult getResult() {
            return result;
        }

        @Override
        public SmartLogTail getLog() {
            return logTailBuilder.get();
        }

        /**
         * A fixed 0 is reported for this operation.
         */
        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public void execute() {
            InstallationResult ret = result;
            // The map is taken once, so a fetch that runs during this install does not change
            // which download URL is used.
            Map<String, StorePlugin> lastestFetchedPlugins = getFetchedAsMap();
            //STEP 1: DOWNLOAD PLUGIN
            File tempFile = null;
            try {
                // An id no longer in the list fails before anything is downloaded.
                if (!lastestFetchedPlugins.containsKey(pluginId)) {
                    throw new CodedException(PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                            "Plugin has since been removed from the store.");
                }

                Collection<InstalledPluginDesc> loadedPlugins = loadService.getLoadedPlugins();
                PluginDesc preexisting = null;
                for (InstalledPluginDesc loadedPlugin : loadedPlugins) {
                    if (loadedPlugin.desc.id.equals(pluginId)) {
                        preexisting = loadedPlugin.desc;
                    }
                }

                // An update needs the plugin loaded and a fresh install needs it absent; both
                // cases report the ERR_PLUGIN_NOT_INSTALLED code with different messages.
                if (update && preexisting == null) {
                    throw new CodedException(PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                            "Plugin '" + pluginId + "' is not installed");
                } else if (!update && preexisting != null) {
                    throw new CodedException(PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                            "Plugin '" + pluginId + "' is already installed.");
                }

                logger.info("Installing from plugin store: " + pluginId);
                final StorePlugin storePlugin = lastestFetchedPlugins.get(pluginId);

                logger.info("Downloading from " + storePlugin.downloadURL);
                // The zip goes to a temp file named after the plugin id; the download sends the
                // owner's tracking headers and uses the captured proxy settings.
                tempFile = DSSTempUtils.getTempFile("plugin-download", pluginId, "zip");
                HTTPClientUtils.downloadToFile(storePlugin.downloadURL, tempFile,
                        settingsService.getCustomHeadersForTracking(owner), proxySettings);
                logger.info("Download complete");
            } catch (Exception ex) {
                ret.success = false;
                ret.installationError = new SerializedError(ex,
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideLogTails());
                ret.errorMessage = "Could not fetch the plugin";
                logger.error("Could not fetch the plugin : " + pluginId, ex);
                return;
            }

            //STEP2 :  INSTALL PLUGIN
            try {
                // The archive is unpacked into the installed-plugin folder for this id, with
                // update telling the installer whether replacing is expected.
                PluginInstaller.installFromZip(tempFile, owner, update, RegularPluginsRegistryService.getInstalledPluginFolder(pluginId));
                logger.info("Installation done");
            } catch (Exception ex) {
                ret.success = false;
                ret.installationError = new SerializedError(ex,
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideLogTails());
                ret.errorMessage = "Could not install the plugin";
                // On a failed update the currently loaded version is unloaded before returning.
                if (update) {
                    loadService.unloadPlugin(pluginId);
                }
                logger.error("Plugin installation failed", ex);
                return;
            } finally {
                try {
                    if (tempFile != null && tempFile.exists()) {
                        DKUFileUtils.forceDelete(tempFile);
                    }
                } catch (Exception ex) {
                    // just log: failure to delete the file doesn't really matter too much
                    logger.warn("Failed to delete the downloaded plugin file", ex);
                }
            }

            //STEP3: ACTIVATE  PLUGIN
            try (Transaction tr = transactionService.beginRead()) {
                // For an update the old version is unloaded before the new files are loaded,
                // inside one read transaction.
                if (update) {
                    loadService.unloadPlugin(pluginId);
                }
                ret.pluginDesc = loadService.loadAfterStartup(pluginId);
            } catch (Exception ex) {
                ret.success = false;
                ret.installationError = new SerializedError(ex,
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideLogTails());
                ret.errorMessage = "Could not activate the plugin";
                logger.error("Plugin installation failed", ex);
                return;
            }

            // STEP 4: Bootstrap settings
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {
                PluginSettings settings = pluginsRegistryService.getSettings(pluginId);
                pluginsRegistryService.setSettings(pluginId, settings);
                t.commit("Bootstrap settings on " + pluginId);
            } catch (Exception ex) {
                ret.success = false;
                ret.installationError = new SerializedError(ex,
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideLogTails());
                ret.errorMessage = "Could not activate the plugin";
                logger.error("Plugin installation failed", ex);
                return;
            }

            // Last step: UI settings are read for the owner, and the restart need is recorded both
            // in the result and in the service-wide flag.
            try (Transaction tr = transactionService.beginRead()) {
                ret.settings = pluginSettingsAccessService.get(owner, pluginId, null);
                boolean needsRestart = loadService.needsRestart(ret.pluginDesc.desc);
                if (needsRestart) {
                    PluginStoreService.this.pluginConfigurationIsDirty = true;
                }
                ret.needsRestart = needsRestart;
                ret.success = true;
                ret.needsReload = true;
                logger.info("Store plugin install complete: " + pluginId);
            } catch (Exception ex) {
                ret.success = false;
                ret.installationError = new SerializedError(ex,
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideLogTails());
                ret.errorMessage = "Could not activate the plugin";
                logger.error("Plugin installation failed", ex);
            }
            // The success message, CDE rebuild and INSTALLED event happen only when every step
            // succeeded. handleCDEImage logs its own errors, so a failed build does not stop the
            // event or change success.
            if (ret.success) {
                ret.messages.withSuccess(
                        PluginCodes.INFO_PLUGIN_INSTALL_OK,
                        "Store plugin installation complete " + pluginId);
                // Update CDE image
                handleCDEImage(owner, pluginId, logTailBuilder, ret, update);
                try {
                    pubSub.publish(new PluginChangedEvent(
                            pluginId,
                            PluginChangedEvent.ActionType.INSTALLED, owner.getIdentifier()
                    ));
                } catch (Exception e) {
                    logger.error("Failed to send notification", e);
                }
            }
        }

        /**
         * Builds an id-to-item map from the current list under the outer service's monitor; a
         * later item with the same id replaces an earlier one, and no list gives an empty map.
         */
        private Map<String, StorePlugin> getFetchedAsMap() {
            StorePluginsList localFetchedList;
            synchronized (PluginStoreService.this) {
                localFetchedList = fetchedList;
            }
            Map<String, StorePlugin> map = Maps.newHashMap();
            if (localFetchedList != null) {
                for (StorePlugin fetchedPlugin : localFetchedList.items) {
                    map.put(fetchedPlugin.id, fetchedPlugin);
                }
            }
            return map;
        }
    }

    /**
     * Git install run as a future: shallow-clone into a temp folder, pick the optional sub-path,
     * install from that directory, then record the Git origin in the plugin's state file and
     * reload.
     */
    private class InstallFromGitSimpleFutureThread extends SimpleFutureThread<InstallationResult> {
        private final String repository;
        private final String checkout;
        private final String path;
        private final boolean isUpdate;
        private final FuturePayload futurePayload;
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        InstallFromGitSimpleFutureThread(String repository, String checkout, String path, AuthCtx authCtx, boolean isUpdate) {
            super(authCtx);
            this.repository = repository;
            this.checkout = checkout;
            this.path = path;
            this.isUpdate = isUpdate;
            // The payload target is the repository string, since the plugin id is only known after
            // installation.
            this.futurePayload = buildFutureInstallPayload(repository, isUpdate);
        }

        @Override
        protected InstallationResult compute() throws Exception {
            // The temp folder name uses the current time in milliseconds, and the folder is closed
            // when the try block exits, after installation and the state update.
            try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-clones", Long.toString(System.currentTimeMillis()))) {
                GitRemoteCommands git = new GitRemoteCommands(tmpDir);
                git.shallowClone(owner, repository, checkout);

                File outputDir = tmpDir;
                // The canonical sub-path must equal the clone root or lie under it. With a clone
                // at /tmp/c, "sub" resolves to /tmp/c/sub and passes, while "../x" resolves to
                // /tmp/x and fails; the added separator stops /tmp/c2 from passing as a prefix
                // match of /tmp/c.
                if (StringUtils.isNotBlank(path)) {
                    outputDir = new File(outputDir, path);
                    String clonePath = tmpDir.getCanonicalPath();
                    String outputPath = outputDir.getCanonicalPath();
                    if (!outputPath.equals(clonePath) && !outputPath.startsWith(clonePath + File.separator)) {
                        throw new CodedException(PluginCodes.ERR_PLUGIN_WRONG_PATH,
                                "Given path for plugin is not inside the repository: '" + path + "'");
                    }
                    if (!outputDir.exists()) {
                        throw new CodedException(PluginCodes.ERR_PLUGIN_WRONG_PATH,
                                "Given path for plugin does not exist in repository: '" + path + "'");
                    }
                }

                // With ownerOnly false these File calls grant the permission to all users, on the
                // chosen directory only and not on its contents; a refusal is logged and
                // installation goes on.
                if (!outputDir.setExecutable(true, false)) {
                    logger.error(String.format("Unable to change execution permissions on file %s", outputDir.getAbsolutePath()));
                }
                if (!outputDir.setReadable(true, false)) {
                    logger.error(String.format("Unable to change read permissions on file %s", outputDir.getAbsolutePath()));
                }
                // A directory is passed, so installAndActivate takes the installFromPath branch;
                // install failures come back in the result rather than as exceptions.
                InstallationResult ir = installUploaded(owner, outputDir, isUpdate, logTailBuilder);
                // On success, save the settings into the GitState of the installed plugin
                if (ir.success) {
                    String pluginId = ir.pluginDesc.desc.id;
                    File targetDir = RegularPluginsRegistryService.getInstalledPluginFolder(pluginId);
                    File stateFile = new File(targetDir, "state.json");
                    InstalledPluginState ips = JSON.parseFile(stateFile, InstalledPluginState.class);
                    ips.gitState = new PluginGitState();
                    ips.gitState.enabled = true;
                    ips.gitState.repository = repository;
                    ips.gitState.path = StringUtils.defaultString(path);
                    ips.gitState.checkout = StringUtils.defaultString(checkout);
                    JSON.prettyToFile(ips, stateFile);
                    // Reload the plugin so the git state is taken into account.
                    try (Transaction t = transactionService.beginRead()) {
                        // The reload makes the loaded plugin reflect the state file just written.
                        loadService.reloadPlugin(pluginId);
                    }
                }
                return ir;
            } catch (CodedException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new CodedRuntimeException(PluginCodes.ERR_PLUGIN_FAILED_TO_CLONE_AND_INSTALL,
                        "Plugin could not be cloned and installed from '" + repository + "'", ex);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public SmartLogTail getLog() {
            return logTailBuilder.get();
        }
    }

    /**
     * Upload install run as a future: the uploaded archive is expected as plugin.zip inside
     * tmpDir, which this thread closes in postRunCleanup after the run.
     */
    private class InstallFromUploadSimpleFutureThread extends SimpleFutureThread<InstallationResult> {
        private final AutoDelete tmpDir;
        private final boolean isUpdate;
        private final FuturePayload futurePayload;
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        InstallFromUploadSimpleFutureThread(AutoDelete tmpDir, AuthCtx authCtx, boolean isUpdate) {
            super(authCtx);
            this.tmpDir = tmpDir;
            this.isUpdate = isUpdate;
            // Null target id, because the uploaded archive has not been read yet.
            this.futurePayload = buildFutureInstallPayload(null, isUpdate);
        }

        @Override
        protected InstallationResult compute() {
            // The archive path comes from getPluginArchive, so the code that saves the upload must
            // use the same file name.
            return installUploaded(owner, getPluginArchive(tmpDir), isUpdate, logTailBuilder);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public SmartLogTail getLog() {
            return logTailBuilder.get();
        }

        @Override
        public void postRunCleanup() {
            tmpDir.close();
        }
    }

    /**
     * Fixed archive name inside a temp folder, shared by whoever stores an upload and by the
     * upload thread.
     */
    public File getPluginArchive(File tmpDir) {
        return new File(tmpDir, "plugin.zip");
    }

    /**
     * Shared install and activation for the Git and upload paths, reporting only through ret. A
     * directory is installed from its path and anything else as a zip; the plugin id comes from
     * the installer's return value.
     */
    private void installAndActivate(File file, AuthCtx user, boolean isUpdate, File targetDir, InstallationResult ret, SmartLogTailBuilder logTailBuilder) {
        //STEP2 :  INSTALL PLUGIN
        String pluginId = null;
        try {
            if (file.isDirectory()) {
                pluginId = PluginInstaller.installFromPath(file, user, isUpdate, targetDir);
            } else {
                pluginId = PluginInstaller.installFromZip(file, user, isUpdate, targetDir);
            }
            logger.info("Installation done");
        } catch (Exception ex) {
            ret.success = false;
            ret.installationError = new SerializedError(ex,
                    !ApplicationConfigurator.hideErrorStacks(),
                    !ApplicationConfigurator.hideErrorStacks(),
                    !ApplicationConfigurator.hideLogTails());
            ret.errorMessage = "Could not install the plugin";
            // Errors from this rollback are only logged, so ret keeps the installation error.
            if (isUpdate) {
                try {
                    loadService.unloadPlugin(pluginId);
                } catch (Exception e) {
                    logger.warn("Unable to properly rollback plugin install", e);
                }
            }
            logger.error("Plugin installation failed", ex);
            return;
        }

        //STEP3: ACTIVATE  PLUGIN
        try {
            // For an update the old version is unloaded before the new one is loaded.
            if (isUpdate) {
                loadService.unloadPlugin(pluginId);
            }
            try (Transaction tr = transactionService.beginRead()) {
                ret.pluginDesc = loadService.loadAfterStartup(pluginId);
            }

            // STEP 4: Bootstrap settings
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                PluginSettings settings = pluginsRegistryService.getSettings(pluginId);
                pluginsRegistryService.setSettings(pluginId, settings);
                t.commit("Bootstrap settings on " + pluginId);
            }

            try (Transaction tr = transactionService.beginRead()) {
                ret.settings = pluginSettingsAccessService.get(user, pluginId, null);
            }

            boolean needsRestart = loadService.needsRestart(ret.pluginDesc.desc);
            if (needsRestart) {
                // Sets the service-wide flag directly, since this is a method of the service
                // itself.
                pluginConfigurationIsDirty = true;
            }
            ret.needsRestart = needsRestart;
            ret.success = true;
            ret.needsReload = true;
            logger.info("Store plugin install complete: " + pluginId);
            ret.messages.withSuccess(
                    PluginCodes.INFO_PLUGIN_INSTALL_OK,
                    "Plugin installation complete " + pluginId);
            // Update CDE image
            handleCDEImage(user, pluginId, logTailBuilder, ret, isUpdate);
        } catch (Exception ex) {
            ret.success = false;
            ret.installationError = new SerializedError(ex,
                    !ApplicationConfigurator.hideErrorStacks(),
                    !ApplicationConfigurator.hideErrorStacks(),
                    !ApplicationConfigurator.hideLogTails());
            ret.errorMessage = "Could not activate the plugin";
            logger.error("Plugin installation failed", ex);
        }

    }

    /**
     * @param file Path to the zipped plugin or to the plugin directory
     * @param user User(@See {@link AuthCtx}) that uploaded the plugin
     * @param isUpdate Flag to indicate if the plugin is already installed
     * @param logTailBuilder Build to get the log of the plugin installation
     * @return InstallationResult object after plugin install
     */
    public InstallationResult installUploaded(AuthCtx user, File file, boolean isUpdate, SmartLogTailBuilder logTailBuilder) {
        InstallationResult result = new InstallationResult();
        installAndActivate(file, user, isUpdate, null, result, logTailBuilder);

        try {
            pubSub.publish(new PluginChangedEvent(
                    result.pluginDesc.desc.id,
                    PluginChangedEvent.ActionType.INSTALLED, user.getIdentifier()));
        } catch (Exception e) {
            logger.error("Failed to send notification", e);
        }

        return result;
    }

    /**
     * @param pluginId Id of plugin to be removed
     * @param authCtx User to service information
     * @return FutureResponse corresponding to the delete
     */
    public FutureResponse<InstallationResult> remove(String pluginId, AuthCtx authCtx) throws Exception {
        // The context is cast to DSSAuthCtx, so callers must pass that subtype; 50 is passed
        // through to runFuture as is.
        DeleteFutureThread ft = new DeleteFutureThread(pluginId, (DSSAuthCtx) authCtx);
        return futureService.runFuture(ft, 50, new TypeToken<FutureResponse<InstallationResult>>(){});
    }

    /**
     * @param pluginId Plugin Id for plugin Installation
     * @param authCtx User to service information
     * @param update If the plugin is already installed and has to be updated, this is set to true
     * @return FutureResponse corresponding to the installation
     */
    public FutureResponse<InstallationResult> downloadAndInstall(String pluginId, AuthCtx authCtx, boolean update) throws Exception {
        // Same DSSAuthCtx cast as remove; the store thread checks install state itself before
        // downloading.
        InstallFromStoreFutureThread ft = new InstallFromStoreFutureThread(pluginId, (DSSAuthCtx) authCtx, update);
        return futureService.runFuture(ft, 50, new TypeToken<FutureResponse<InstallationResult>>(){});
    }

    /**
     * @param repository Url of the Plugin Git Repository
     * @param checkout Branch, tag, commit or tag of the Plugin Git Repository
     * @param path Path in the Git repository where the plugin files reside. Can be null.
     * @param authCtx User to service information
     * @param isUpdate If the plugin is already installed and has to be updated, this is set to true
     * @return FutureResponse for tracking the progress of the clone, plugin installation and activation
     */
    public FutureResponse<InstallationResult> startCloneAndInstall(String repository, String checkout, String path, AuthCtx authCtx, boolean isUpdate) throws Exception {
        // Unlike the store and delete calls, 0 is passed to runFuture here.
        InstallFromGitSimpleFutureThread ft = new InstallFromGitSimpleFutureThread(repository, checkout, path, authCtx, isUpdate);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InstallationResult>>(){});
    }

    /**
     * @param tmpDir Temporary folder to store the zip to be installed
     * @param authCtx User for service information
     * @param isUpdate If the plugin is already installed and has to be updated, this is set to true
     * @return FutureResponse for tracking the progress of the plugin installation and activation
     */
    public FutureResponse<InstallationResult> startUploadAndInstall(AutoDelete tmpDir, AuthCtx authCtx, boolean isUpdate) throws Exception {
        // The thread takes over tmpDir and closes it after running.
        InstallFromUploadSimpleFutureThread ft = new InstallFromUploadSimpleFutureThread(tmpDir, authCtx, isUpdate);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InstallationResult>>(){});
    }

    /**
     * @param pluginId Plugin we want to move to the plugin dev folder
     * @return the result of the move, with success set if the plugin was moved
     */
    public InstallationResult movePluginToDev_NT(String pluginId) {
        InstallationResult ret = new InstallationResult();
        File installedDir = RegularPluginsRegistryService.getInstalledPluginFolder(pluginId);
        File devDir = RegularPluginsRegistryService.getDevPluginFolder(pluginId);
        try {
            if (!installedDir.exists()) {
                throw new IOException("Plugin is not installed where it should be.");
            }
            if (devDir.exists()) {
                throw new IOException("A plugin is already at that path in the development environment: " +
                        devDir.getAbsolutePath());
            }
            try (Transaction tr = transactionService.beginRead()) {
                loadService.unloadPlugin(pluginId);
                Files.move(installedDir.toPath(), devDir.toPath());
                FileUtils.deleteQuietly(new File(devDir, ".git")); // in case the plugin was installed by cloning a Git repo
                loadService.loadAfterStartup(pluginId);
            }
            ret.success = true;
            ret.needsReload = true;
        } catch (Exception ex) {
            ret.success = false;
            ret.installationError = new SerializedError(ex,
                    !ApplicationConfigurator.hideErrorStacks(),
                    !ApplicationConfigurator.hideErrorStacks(),
                    !ApplicationConfigurator.hideLogTails());
            ret.errorMessage = "Could not move the plugin";
            logger.error("Moving plugin to dev failed", ex);
        }
        return ret;
    }

    /*************************
     * Delete
     **************************/

    private class DeleteFutureThread extends FutureThread<InstallationResult> {
        private final InstallationResult result = new InstallationResult();
        private final String pluginId;
        /**
         * Kept separately for the settings write transaction and the code env privilege check; the
         * DELETED event uses the identifier of owner.
         */
        private final DSSAuthCtx authCtx;
        private final FuturePayload futurePayload;

        public DeleteFutureThread(String pluginId, DSSAuthCtx authCtx) {
            super(authCtx);
            this.pluginId = pluginId;
            this.authCtx = authCtx;
            this.futurePayload = buildFuturePayload(pluginId);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public InstallationResult getResult() {
            return result;
        }

        @Override
        public boolean abortable() {
            return false;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public void execute() {
            InstallationResult ret = result;

            //STEP 1: Check existence of plugin

            try {
                logger.info("Looking if plugin with id " + pluginId + " is installed");
                Collection<InstalledPluginDesc> loadedPlugins = loadService.getLoadedPlugins();
                PluginDesc preexisting = null;
                for (InstalledPluginDesc loadedPlugin : loadedPlugins) {
                    // Stops at the first loaded plugin with the id; a missing plugin fails the
                    // delete before anything changes.
                    if (loadedPlugin.desc.id.equals(pluginId)) {
                        preexisting = loadedPlugin.desc;
                        break;
                    }
                }

                if (preexisting == null) {
                    throw new CodedException(PluginCodes.ERR_PLUGIN_NOT_INSTALLED,
                            "Plugin '" + pluginId + "' is not installed");
                }
                logger.info("Plugin " + pluginId + " found");
            } catch (Exception ex) {
                ret.success = false;
                ret.installationError = new SerializedError(ex,
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideLogTails());
                ret.errorMessage = "Could not check if plugin is installed";
                return;
            }

            //STEP 2 : Load plugin desc

            try {
                // The desc obtained here supplies the restart check, the app template types and
                // the origin used to locate the folder.
                ret.pluginDesc =  loadService.loadAfterStartup(pluginId);
            } catch (Exception ex) {
                ret.success = false;
                ret.installationError = new SerializedError(ex,
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideLogTails());
                ret.errorMessage = "Could not load plugin desc";
                return;
            }

            //STEP 3 Remove settings of plugin

            boolean needsRestart = loadService.needsRestart(ret.pluginDesc.desc);
            // The types of the plugin's custom app templates are collected while the desc is at
            // hand and sent with the DELETED event.
            List<String> appIds = ret.pluginDesc.customAppTemplates.stream()
                .map(customAppTemplate -> customAppTemplate.getType())
                .collect(Collectors.toList());

            PluginSettings settings = null;
            // try to get the settings first, as we will need to get the code env of the plugin
            try (Transaction tr = transactionService.beginRead()) {
                settings = pluginsRegistryService.getSettings(pluginId);
            } catch (IOException ex) {
                logger.warn("Error retrieving plugin " + pluginId + " settings. Will not attempt to remove " +
                                "associated managed code env, if any.", ex);
            }

            // Env removal runs only when a code env name is set. Exceptions other than
            // DKUSecurityException raised while deleting that env leave handleCodeEnvRemoval and
            // execute before the settings are removed.
            if (null != settings && StringUtils.isNotEmpty(settings.codeEnvName)) {
                handleCodeEnvRemoval(settings);
            }

            // Settings are removed in a write transaction as the deleting user; an IOException
            // ends the delete while the plugin is still loaded and its folder still on disk.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                pluginsRegistryService.removeSettings(pluginId);
                t.commitV("Removed configuration of plugin '%s'", pluginId);
            } catch (IOException ex) {
                ret.success = false;
                ret.installationError = new SerializedError(ex,
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideLogTails());
                ret.errorMessage = "Could not delete the settings of the plugin";
                logger.error("Deletion of the settings of the plugin failed", ex);
                return;
            }

            //STEP 4: Deactivate the plugin

            loadService.unloadPlugin(pluginId);

            //STEP 5: Delete the plugin

            try {
                // Plugins of DEV origin are looked up under the dev plugins root, resolved with
                // getWithin; all others use the regular installed-plugin folder.
                File installedPluginFolder =  (ret.pluginDesc.origin == InstalledPluginDesc.PluginOrigin.DEV) ?
                    DKUFileUtils.getWithin(DevPluginsService.getPluginsRoot(), pluginId):
                    RegularPluginsRegistryService.getInstalledPluginFolder(pluginId);

                // If this fails, the settings are already removed and the plugin already unloaded;
                // the result reports only the directory error.
                DKUFileUtils.forceDelete(installedPluginFolder);
                logger.info("Removed plugin directory " + installedPluginFolder.getCanonicalPath());
            } catch (IOException ex) {
                ret.success = false;
                ret.installationError = new SerializedError(ex,
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideErrorStacks(),
                        !ApplicationConfigurator.hideLogTails());
                ret.errorMessage = "Could not delete the directory of the plugin";
                logger.error("Deletion of plugin directory failed", ex);
                return;
            }

            // needsRestart was computed from the desc before the plugin was unloaded.
            ret.needsRestart = needsRestart;
            ret.success = true;
            ret.needsReload = true;

            if (needsRestart) {
                PluginStoreService.this.pluginConfigurationIsDirty = true;
            }

            logger.info("Plugin deletion complete: " + pluginId);

            try {
                pubSub.publish(new PluginChangedEvent(
                        pluginId,
                        PluginChangedEvent.ActionType.DELETED, owner.getIdentifier(), appIds));
            } catch (Exception e) {
                logger.error("Failed to send notification", e);
            }

            // Runs after every successful delete, whatever the plugin's origin.
            loadService.reloadDevPlugins(); // Reload dev plugin folder
        }

        /**
         * Removes the plugin's code env only when it is a Python env whose deployment mode is
         * PLUGIN_MANAGED. Lookup errors, including node types other than AUTOMATION and DESIGN,
         * are logged and leave the env in place.
         */
        private void handleCodeEnvRemoval(PluginSettings settings) {
            // we should only support python plugins to begin with
            CodeEnvModel.EnvLang pluginEnvLang = CodeEnvModel.EnvLang.PYTHON;
            boolean isPluginManagedCodeEnv = false;

            try {
                switch (ApplicationConfigurator.getNodeType()) {
                    case AUTOMATION:
                        CodeEnvModel.AutomationEnvRootDef envRootDef = automationNodeCodeEnvsService
                            .getEnvRootDef(pluginEnvLang, settings.codeEnvName);
                        // A missing env gives a null definition and so counts as not
                        // plugin-managed.
                        isPluginManagedCodeEnv = (null != envRootDef) &&
                            (CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_MANAGED == envRootDef.deploymentMode);
                        break;
                    case DESIGN:
                        CodeEnvModel.AbstractEnvDesc envDesc = designNodeCodeEnvsService
                            .getEnvDesc(pluginEnvLang, settings.codeEnvName);
                        isPluginManagedCodeEnv = (null != envDesc) &&
                            (CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_MANAGED == envDesc.deploymentMode);
                        break;
                    default:
                        throw new IllegalArgumentException("No code envs on nodes of type " +
                            ApplicationConfigurator.getNodeType());
                }
            } catch (Exception e) {
                logger.error("Exception accessing associated code env. Will not try to remove it.", e);
            }

            if (!isPluginManagedCodeEnv) {
                logger.info("Code env associated to plugin " + pluginId + " does not exist or is not managed " +
                    "by the plugin. Not deleting it.");
            } else {
                try {
                    // The deleting user needs MANAGE_USERS on the env; without it a
                    // DKUSecurityException is logged and the env is kept while the plugin delete
                    // continues.
                    permissionsService.
                        checkCodeEnvPrivileges(authCtx, pluginEnvLang, settings.codeEnvName, CodeEnvLevelPrivilegeType.MANAGE_USERS);

                    CodeEnvModel.EnvDeletionResult edr;
                    SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
                    switch (ApplicationConfigurator.getNodeType()) {
                        case AUTOMATION:
                            edr = automationNodeCodeEnvsService.doDeleteCodeEnv(pluginEnvLang,
                                settings.codeEnvName, authCtx, logTailBuilder);
                            break;
                        case DESIGN:
                            edr = designNodeCodeEnvsService.doDeleteCodeEnv(pluginEnvLang,
                                settings.codeEnvName, authCtx, logTailBuilder);
                            break;
                        default:
                            throw new IllegalArgumentException("No code envs on nodes of type " +
                                ApplicationConfigurator.getNodeType());
                    }


                    // The deletion log lines are joined with newlines, but they are logged only
                    // when the deletion produced messages.
                    String smartLog = Joiner.on("\n").join(logTailBuilder.get().getLines());

                    if (!edr.messages.messages.isEmpty()) {
                        // The messages are summarized, then their highest severity picks the log
                        // level used for both the report and the log; an unmapped severity throws
                        // RuntimeException, which this method does not catch.
                        edr.messages.summarize();

                        InfoMessage.Severity s;

                        switch (edr.messages.maxSeverity) {
                            case ERROR:
                                s = InfoMessage.Severity.ERROR;
                                break;
                            case WARNING:
                                s = InfoMessage.Severity.WARNING;
                                break;
                            case INFO:
                                s = InfoMessage.Severity.INFO;
                                break;
                            case SUCCESS:
                                s = InfoMessage.Severity.SUCCESS;
                                break;
                            default:
                                throw new RuntimeException("Unhandled severity");
                        }

                        logger.log(s.logLevel, "On deletion of code env associated to plugin " + pluginId + ":" + edr.messages.report());
                        logger.log(s.logLevel, "On deletion of code env associated to plugin " + pluginId + ":" + smartLog);
                    }
                } catch (DKUSecurityException e) {
                    logger.warn("Did not have the privileges to remove managed code env " + settings.codeEnvName +
                        ". Did not remove it.", e);
                }
            }
        }

        /**
         * Delete payload for the futures UI: action plugin_delete with the plugin id as target and
         * no update flag.
         */
        public FuturePayload buildFuturePayload(String pluginId) {
            FuturePayload fp = new FuturePayload();
            fp.action = "plugin_delete";
            fp.targets.add(new FuturePayload.FuturePayloadTarget(pluginId, "PLUGIN"));
            fp.displayName = "Deleting plugin";
            return fp;
        }
    }

    /**
     * Update CDE image and builds it
     * @param authCtx the authentication context
     * @param pluginId id of plugin
     * @param logTailBuilder SmartLog tail builder to store information
     * @param ir   the results of the installation and activation
     * @param isUpdate the plugin has been updated
     */
    private void handleCDEImage(AuthCtx authCtx, String pluginId, SmartLogTailBuilder logTailBuilder, InstallationResult ir, boolean isUpdate) {
        try (FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Building CDE image")) {
            // The service decides from the plugin id, its excludedFromCDE setting and whether this
            // was an update.
            boolean shouldIncludePlugin = cdeImageBuilderService.shouldRebuildCDEOnPluginChange(pluginId, ir.settings.excludedFromCDE, isUpdate);

            if (shouldIncludePlugin) {
                logger.info("Building CDE image");
                // Blocks the calling future until the image build finishes, writing its log into
                // logTailBuilder.
                cdeImageBuilderService.waitForManualImageBuild(authCtx, logTailBuilder, ir.messages);
            } else {
                logger.info("Store plugin should not be in CDE image, skipping...");
            }
        } catch (Exception e) {
            logger.error("Could not rebuild CDE image", e);
        }
    }
}
