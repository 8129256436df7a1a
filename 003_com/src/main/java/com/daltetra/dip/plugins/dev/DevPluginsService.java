/*
 * Manages plugins under development. Each one is a folder beneath the dev plugins root whose files
 * are read and changed through versioned transactions, and whose components are generated from
 * bundled template resources. Almost every write follows one path: check that the plugin is a dev
 * plugin or that its folder exists, open a write transaction from getTransactionProvider, build
 * paths with pluginRelFile, write the files, commit with a message, then call
 * PluginsLoadService.reloadPlugin so the registry sees the change. Transaction providers are
 * cached per plugin id in one shared map, or a single global provider is used when plugin Git mode
 * is GLOBAL, and every pluginRelFile path must be paired with the provider for the same mode.
 * Plugin creation runs as a background future that starts empty, from a Git clone or from a Git
 * export, then writes plugin.json if needed, loads the plugin and saves its settings.
 */
package com.daltetra.dip.plugins.dev;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.agents.blocks.custom.CustomBlocksGraphBlocksService;
import com.daltetra.dip.agents.tools.custom.CustomAgentToolsService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPreprocessorService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioTemplateParams;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.sample.SampleDatasetsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.custom.CustomPythonLLMsService;
import com.daltetra.dip.llm.governance.custom.CustomGuardrailsService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginExtraInfo;
import com.daltetra.dip.plugins.PluginSettingsAccessService;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.model.StorePluginsList;
import com.daltetra.dip.recipes.code.scala.CodeMode;
import com.daltetra.dip.savedmodels.agents.CustomAgentsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.server.notifications.backend.PluginChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.AcceptAllFilter;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.DSSTransactionProviderSettings;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DKUIOUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppTemplate;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.ObjectArrays;
import com.google.common.io.Files;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DevPluginsService {

    /**
     * Placeholder tokens swapped into template resources with String.replace. Each call replaces
     * every occurrence, so a template may use a token many times, and a call whose token a
     * template lacks leaves the text unchanged. Other tokens such as __KIND__, __PLUGIN_ID__,
     * __BASE_TYPE__ or __HAS_BACKEND__ are written inline where they are used.
     */
    private static final String CLASSPACKAGE_REPLACEMENT = "__CLASSPACKAGE__";
    private static final String CLASSNAME_REPLACEMENT = "__CLASSNAME__";
    private static final String LABEL_REPLACEMENT = "__LABEL__";
    private static final String ID_REPLACEMENT = "__ID__";
    private static final String VERSION_REPLACEMENT = "__VERSION__";
    private static final String DESCRIPTION_REPLACEMENT = "__DESCRIPTION__";
    /**
     * Used only when exporting a Code Studio template, where it receives the pretty-printed JSON
     * of the template blocks.
     */
    private static final String TEMPLATE_BLOCKS_REPLACEMENT = "__TEMPLATE_BLOCKS__";
    private static final String AUTHOR_REPLACEMENT = "__AUTHOR__";
    private static final String PROVIDER_REPLACEMENT = "__PROVIDER__";
    /**
     * This token and ID_PACKAGE_REPLACEMENT are used only by addAgentBlockToDevPlugin, for the
     * plugin's Python package name and the block's package-safe id.
     */
    private static final String PLUGIN_PACKAGE_REPLACEMENT = "__PLUGIN_PACKAGE__";
    private static final String ID_PACKAGE_REPLACEMENT = "__ID_PACKAGE__";

    /**
     * Registry used for the loaded-plugin lookups: origin checks, app template types, the actual
     * plugin folder in getMandatory, and the existence check before creation.
     */
    @Autowired
    private IPluginsRegistryService pluginsService;

    /**
     * Validates plugin.json on each edit and whole file sets on request, and reports findings as
     * InfoMessages.
     */
    @Autowired
    private DevPluginValidationService devPluginValidationService;

    /**
     * Supplies the UI settings view of a plugin for getMandatory.
     */
    @Autowired
    private PluginSettingsAccessService pluginSettingsAccessService;

    /**
     * Loads, reloads and unloads plugins, and reads a plugin id from a folder during Git-based
     * creation. Every component generator calls reloadPlugin after committing.
     */
    @Autowired
    private PluginsLoadService loadService;

    /**
     * Does the actual listing, reading and editing of files. This service only hands it the
     * plugin's root RelFile and a transaction.
     */
    @Autowired
    private FolderEditorService folderEditorService;

    /**
     * Runs the plugin creation task and lets createEmptyPluginAndWait block on its result.
     */
    @Autowired
    private FutureService futureService;

    /**
     * Provides the general transactions, not the plugin-folder ones, used when the creation task
     * loads the new plugin and saves its settings.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Publishes the PluginChangedEvent sent after a dev plugin is deleted.
     */
    @Autowired
    private PubSubService pubSub;

    /**
     * Source of the store version that getMandatory reports when the plugin is also listed in the
     * plugin store.
     */
    @Autowired
    private PluginStoreService pluginStoreService;

    /**
     * A second reference of the registry type. The creation task uses it to read and write plugin
     * settings.
     */
    @Autowired
    IPluginsRegistryService pluginsRegistry;

    /**
     * This service and the six custom-component services below it are used here only through
     * getFolderName(), which gives the subfolder under the plugin root where a new component of
     * that kind is created.
     */
    @Autowired
    CustomPythonPredictionAlgoService pythonPredictionAlgoService;

    @Autowired
    CustomPythonPreprocessorService pythonPreprocessorService;

    @Autowired
    CustomGuardrailsService guardrailsService;

    @Autowired
    CustomAgentsService agentsService;

    @Autowired
    CustomAgentToolsService agentToolsService;

    @Autowired
    CustomBlocksGraphBlocksService blocksGraphBlocksService;

    @Autowired
    CustomPythonLLMsService pythonLLMsService;

    /**
     * Cache of transaction providers keyed by plugin id. The global provider is stored under the
     * null key. It is guarded by this object's monitor: getTransactionProvider and
     * getGlobalTransactionProvider are synchronized, and deleteDevPlugin_NT removes entries inside
     * synchronized(this).
     */
    private Map<String, TransactionProvider> transactionProviders = new HashMap<>();

    /**
     * Runs once after injection. Creating the dev plugins root at startup means getPluginRoot
     * always has an existing parent, even before the global provider is first built. The method
     * only creates the folder and logs.
     */
    @PostConstruct
    private void setupGit() throws IOException {
        logger.debug("Init plugindev service");
        FileUtils.forceMkdir(getPluginsRoot());
    }

    /**
     * Folder of one dev plugin, with pluginId resolved under getPluginsRoot through getWithin. The
     * folder may not exist yet; for example, the EMPTY creation mode creates it only later.
     */
    public File getPluginRoot(String pluginId) {
        return DKUFileUtils.getWithin(getPluginsRoot(), pluginId);
    }

    /**
     * Static so the location can be read without the bean. It is resolved from the application
     * configuration under "plugins" then "dev".
     */
    public static File getPluginsRoot() {
        return ApplicationConfigurator.getFile("plugins", "dev");
    }

    /**
     * Builds a path relative to the root of the provider that getTransactionProvider returns for
     * the same plugin. In GLOBAL mode that root is the dev plugins root, so the id is prefixed:
     * pluginRelFile("p", "plugin.json") gives p/plugin.json. In the other mode the root is the
     * plugin folder itself and the result is plugin.json. With no elements the result names the
     * plugin folder in GLOBAL mode and the provider root otherwise.
     */
    private RelFile pluginRelFile(String pluginId, String... elements) {
        if(ApplicationConfigurator.getPluginGitMode() == DSSGitModel.PluginGitMode.GLOBAL) {
            elements = ObjectArrays.concat(pluginId, elements);
        }
        return new RelFile(elements);
    }

    /**
     * Returns the provider that versions a plugin's files. In GLOBAL mode all plugins share one
     * provider. Otherwise a provider is built lazily for each plugin, cached, and reused on later
     * calls. The method is synchronized because the cache is a plain HashMap shared with
     * deleteDevPlugin_NT.
     */
    public synchronized TransactionProvider getTransactionProvider(String pluginId) throws IOException {
        if(ApplicationConfigurator.getPluginGitMode() == DSSGitModel.PluginGitMode.GLOBAL) {
            return getGlobalTransactionProvider();
        }

        TransactionProvider p = transactionProviders.get(pluginId);
        if (p != null)
            return p;
        logger.debug("Creating a transaction provider for plugin " + pluginId);
        File pluginRoot = getPluginRoot(pluginId);

        // A per-plugin provider is never built for a missing folder, so any caller creating a
        // plugin must make its folder on disk before asking for a provider. This throws a plain
        // RuntimeException, not a coded one.
        if (!pluginRoot.exists())
            throw new RuntimeException("Plugin folder does not exist: " + pluginId);

        p = new TransactionProvider(pluginRoot, new DSSTransactionProviderSettings(false, true, true, true));
        // Cached until deleteDevPlugin_NT removes the entry, so later calls for the same id return
        // this same instance.
        transactionProviders.put(pluginId, p );

        return p;
    }

    /**
     * The shared provider is stored under the null key, which HashMap allows and which cannot
     * equal any plugin id string. Its root is the dev plugins root, created here if absent.
     * Calling it from the synchronized getTransactionProvider is allowed because Java monitors are
     * reentrant.
     */
    private synchronized TransactionProvider getGlobalTransactionProvider() throws IOException {
        TransactionProvider p = transactionProviders.get(null);
        if (p != null)
            return p;

        logger.debug("Creating a transaction provider for plugin dev directory");
        File pluginDev = getPluginsRoot();
        FileUtils.forceMkdir(pluginDev);

        p = new TransactionProvider(pluginDev, new DSSTransactionProviderSettings(false, true, true, true));
        transactionProviders.put(null, p );

        return p;
    }

    /**
     * Keeps only the plugins the registry reports as loaded with DEV origin. Folders on disk are
     * not scanned, so a dev folder the registry does not list is not returned.
     */
    public synchronized List<InstalledPluginDesc> listDevPlugins() {
        List<InstalledPluginDesc> ret = new ArrayList<>();
        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            if (ipd.origin == InstalledPluginDesc.PluginOrigin.DEV)
                ret.add(ipd);
        }
        return ret;
    }

    /**
     * Aggregate view of one dev plugin, filled only by getMandatory. Its fields are
     * package-private.
     */
    public static class DevPluginData {
        InstalledPluginDesc installedDesc;
        String baseFolderPath;
        PluginSettingsAccessService.PluginUISettings settings;
        PluginExtraInfo extraInfo;
        /**
         * Stays null when the plugin store has no entry for this plugin id.
         */
        String pluginStoreVersion;
    }

    /**
     * Scans the loaded plugins for one with DEV origin and this id, fills a DevPluginData from the
     * first match and returns it. A loaded plugin with the same id but another origin counts as
     * not found. baseFolderPath is the canonical path of the folder the registry reports, so
     * symbolic links and relative segments are resolved in it.
     */
    public synchronized DevPluginData getMandatory(AuthCtx authCtx, String pluginId) throws Exception {
        DevPluginData dpd = new DevPluginData();
        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            if (ipd.origin == InstalledPluginDesc.PluginOrigin.DEV && pluginId.equals(ipd.desc.id)) {
                dpd.installedDesc = ipd;
                dpd.settings = pluginSettingsAccessService.get(authCtx, pluginId, null);
                dpd.baseFolderPath = pluginsService.getActualPluginFolder(pluginId).getCanonicalPath();
                dpd.extraInfo = new PluginExtraInfo(ipd);
                StorePluginsList.StorePlugin pluginStore = pluginStoreService.getStorePluginDesc(pluginId).orElse(null);
                if (pluginStore != null) {
                    dpd.pluginStoreVersion = pluginStore.storeVersion;
                }
                return dpd;
            }
        }

        // Reached when no loaded DEV plugin has this id, including when one exists with a
        // different origin.
        throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Dev plugin " + pluginId + " not found.");
    }

    /**
     * Unlike checkPluginIsDev, this returns false for a loaded plugin of another origin instead of
     * throwing. Only an id matching no loaded plugin throws ERR_PLUGIN_NOT_INSTALLED, and the
     * first loaded plugin with the id decides the answer.
     */
    public boolean isPluginDev(String pluginId) {
        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            if (pluginId.equals(ipd.desc.id)) {
                return ipd.origin == InstalledPluginDesc.PluginOrigin.DEV;
            }
        }

        throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Dev plugin " + pluginId + " not found.");
    }

    /**
     * Guard called at the start of most file operations. It tells an unknown id
     * (ERR_PLUGIN_NOT_INSTALLED) apart from a loaded plugin of another origin
     * (ERR_PLUGIN_WRONG_TYPE). Only a plugin with DEV origin returns normally.
     */
    public void checkPluginIsDev(String pluginId) {
        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            if (pluginId.equals(ipd.desc.id)) {
                if (ipd.origin == InstalledPluginDesc.PluginOrigin.DEV) {
                    return;
                } else {
                    throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_WRONG_TYPE, "Plugin " + pluginId + " is not a dev plugin");
                }
            }
        }

        throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Dev plugin " + pluginId + " not found.");

    }

    /**
     * Lists the whole plugin tree. The read transaction is closed by try-with-resources when the
     * method returns or throws, and pluginRelFile(pluginId) names the plugin root inside the
     * provider.
     */
    public List<FolderEditorService.FolderContent> getDevPluginContent_NT(String pluginId) throws Exception {
        checkPluginIsDev(pluginId);
        try (Transaction t = getTransactionProvider(pluginId).beginRead()) {
            return folderEditorService.getFolderContent(pluginRelFile(pluginId), t);
        }
    }

    /**
     * Fetches one entry given by a path relative to the plugin root. sendAnyway and the null
     * argument are passed to FolderEditorService unchanged, so any size or type rules live there.
     */
    public FolderEditorService.FolderContent getDevPluginContent_NT(String pluginId, String path, boolean sendAnyway) throws Exception {
        checkPluginIsDev(pluginId);
        try (Transaction t = getTransactionProvider(pluginId).beginRead()) {
            return folderEditorService.getFolderContent(pluginRelFile(pluginId), path, sendAnyway, null, t);
        }
    }

    /**
     * Returns the image bytes read by FolderEditorService under a short read transaction.
     */
    public byte[] previewImageStream_NT(String pluginId, String path) throws Exception {
        checkPluginIsDev(pluginId);
        try (Transaction t = getTransactionProvider(pluginId).beginRead()) {
            return folderEditorService.previewImageStream(pluginRelFile(pluginId), path, t);
        }
    }

    /**
     * Writes the raw file into the HTTP response while the read transaction is still open, so the
     * data is read before the transaction closes.
     */
    public void getRawDevPluginContent_NT(HttpServletResponse resp, String pluginId, String path) throws Exception {
        checkPluginIsDev(pluginId);
        try (Transaction t = getTransactionProvider(pluginId).beginRead()) {
            folderEditorService.getRawFolderContent(resp, pluginRelFile(pluginId), path, t);
        }
    }

    /**
     * Unlike the _NT methods, the caller supplies and owns the transaction, so this method neither
     * opens nor closes one.
     */
    public FolderEditorService.FolderContent getFileDetails(String pluginId, String path, Transaction t) throws Exception {
        checkPluginIsDev(pluginId);
        return folderEditorService.getFileDetails(pluginRelFile(pluginId), path, t);
    }

    /**
     * Validation runs before the write transaction opens, so a fatal plugin.json error rejects the
     * edit with nothing written or committed. Only the exact path "plugin.json" is validated; any
     * other file is stored as given, and one commit names the edited path.
     */
    public void setOrAddDevPluginContent_NT(String pluginId, String path, String data, AuthCtx authCtx) throws Exception {
        checkPluginIsDev(pluginId);
        checkPluginContent(pluginId, path, data);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            folderEditorService.setOrAddFolderContent(pluginRelFile(pluginId), path, data, t);
            t.commitV("Edited file '%s'", path);
        }
    }

    /**
     * Writes all entries in one transaction with the single commit "Edited files", so the batch
     * lands as one version. If any write throws, commitV is never reached.
     */
    public void setDevPluginContentList_NT(String pluginId, Map<String, String> fileMap, AuthCtx authCtx) throws Exception {
        checkPluginIsDev(pluginId);
        checkPluginContent(pluginId, fileMap);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            for (Map.Entry<String, String> pathToData : fileMap.entrySet()) {
                folderEditorService.setFolderContent(pluginRelFile(pluginId), pathToData.getKey(), pathToData.getValue(), t);
            }
            t.commitV("Edited files");
        }
    }

    /**
     * Copies one file into the HTTP response under a read transaction that closes after streaming.
     */
    public void streamContent_NT(String pluginId, String path, HttpServletResponse resp) throws IOException {
        checkPluginIsDev(pluginId);
        try (Transaction t = getTransactionProvider(pluginId).beginRead()) {
            folderEditorService.streamContent(pluginRelFile(pluginId), path, resp, t);
        }
    }

    /**
     * Returns every message, fatal or not, without throwing. Use checkPluginContent instead when a
     * fatal plugin.json error must stop a write.
     */
    public InfoMessage.InfoMessages validatePluginContent(String pluginId, Map<String, String> fileMap) {
        checkPluginIsDev(pluginId);
        return devPluginValidationService.validatePluginFiles(pluginId, fileMap);
    }

    /**
     * Only the map key "plugin.json" is validated; other keys are ignored. Only fatal messages
     * fail the check, and the first fatal message becomes the text of a CodedException with
     * ERR_PLUGIN_INVALID_DEFINITION, while warnings are dropped. An empty map passes.
     */
    public void checkPluginContent(String pluginId, Map<String, String> fileMap) throws CodedException {
        checkPluginIsDev(pluginId);

        for (Map.Entry<String, String> e : fileMap.entrySet()) {
            String path = e.getKey();
            String data = e.getValue();
            if ("plugin.json".equals(path)) {
                InfoMessage.InfoMessages messages = devPluginValidationService.validatePluginDesc(data, pluginId);
                if (messages.anyFatal()) {
                    throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_INVALID_DEFINITION, messages.firstFatal().message);
                }
            }
        }
    }

    /**
     * Wraps a single file into a one-entry map, so single and batch edits are checked by the same
     * rules.
     */
    private void checkPluginContent(String pluginId, String path, String data) throws CodedException {
        Map<String, String> fileMap = new HashMap<>();
        fileMap.put(path, data);
        checkPluginContent(pluginId, fileMap);
    }

    /**
     * Creates an empty file or folder at path, depending on isFolder, and commits with the path in
     * the message.
     */
    public void addDevPluginContent_NT(String pluginId, String path, boolean isFolder, AuthCtx authCtx) throws Exception {
        checkPluginIsDev(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            folderEditorService.addFolderContent(pluginRelFile(pluginId), path, isFolder, t);
            t.commitV("Created file '%s'", path);
        }
    }

    public void removeDevPluginContent_NT(String pluginId, String path, AuthCtx authCtx) throws Exception {
        checkPluginIsDev(pluginId);
        // The descriptor may not be deleted. The check compares the path string exactly and runs
        // before any transaction opens; renaming and moving are refused in the same way below,
        // while copying and overwriting stay allowed.
        if ("plugin.json".equals(path))
            throw new IllegalArgumentException("Cannot delete plugin.json");

        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            folderEditorService.removeFolderContent(pluginRelFile(pluginId), path, t);
            t.commitV("Removed '%s'", path);
        }
    }

    /**
     * Expands the archive at path inside one write transaction, so every extracted entry is part
     * of a single commit.
     */
    public void decompressDevPluginContent_NT(String pluginId, String path, AuthCtx authCtx) throws Exception {
        checkPluginIsDev(pluginId);

        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            folderEditorService.decompressFolderContent(pluginRelFile(pluginId), path, t);
            t.commitV("Decompressed file '%s'", path);
        }
    }

    /**
     * Streams the whole plugin folder into os. AcceptAllFilter lets every file through, and the
     * plugin id and the final null are passed to FolderEditorService as they are.
     */
    public void streamPluginContent_NT(String pluginId, OutputStream os) throws IOException {
        checkPluginIsDev(pluginId);
        try (Transaction t = getTransactionProvider(pluginId).beginRead()) {
            folderEditorService.streamFolderContent(pluginRelFile(pluginId), pluginId, new AcceptAllFilter(), os, t, null);
        }
    }

    /**
     * Deletes a dev plugin in a fixed order: collect its app template types, delete and commit the
     * folder, drop the cached provider, unload the plugin, then publish the event. The types must
     * be read first because getDevPluginAppIds searches the loaded plugins.
     */
    public void deleteDevPlugin_NT(String pluginId, AuthCtx authCtx) throws Exception {
        checkPluginIsDev(pluginId);

        List<String> appIds = getDevPluginAppIds(pluginId);
        // Uses the global provider in every Git mode, because new RelFile(pluginId) is relative to
        // the dev plugins root and names the plugin folder only from that root.
        try (RWTransaction t = getGlobalTransactionProvider().beginWrite(authCtx)) {
            t.deleteDirectory(new RelFile(pluginId));
            t.commitV("Removed plugin '%s'", pluginId);
        }

        // Removes the cached per-plugin provider under the same lock as getTransactionProvider, so
        // a plugin later recreated with this id gets a fresh provider instead of the one built for
        // the deleted folder.
        synchronized (this) {
            transactionProviders.remove(pluginId);
        }
        loadService.unloadPlugin(pluginId);
        
        // A failure to publish is only logged. The files are already deleted and the plugin
        // unloaded, so the method still returns normally.
        try {
            pubSub.publish(new PluginChangedEvent(pluginId, PluginChangedEvent.ActionType.DELETED, authCtx.getIdentifier(), appIds));
        } catch (Exception e) {
            logger.error("Failed to send notification", e);
        }
    }

    /**
     * Returns getType() of each custom app template of the loaded DEV plugin with this id, or an
     * empty list when there is none. For example, a plugin with two app templates of types "a" and
     * "b" gives ["a", "b"].
     */
    private List<String> getDevPluginAppIds(String pluginId) {
        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            if (ipd.origin == InstalledPluginDesc.PluginOrigin.DEV && pluginId.equals(ipd.desc.id)) {
                return ipd.customAppTemplates.stream()
                        .map(customAppTemplate -> customAppTemplate.getType())
                        .collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }
    
    /**
     * Renames within one write transaction and commits after the rename succeeds. It returns the
     * FolderContent that FolderEditorService reports for the renamed entry.
     */
    public FolderEditorService.FolderContent renameDevPluginContent_NT(String pluginId, String path, String newName, AuthCtx authCtx) throws Exception {
        checkPluginIsDev(pluginId);
        if ("plugin.json".equals(path))
            throw new IllegalArgumentException("Cannot rename plugin.json");
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            FolderEditorService.FolderContent newContent = folderEditorService.renameFolderContent(pluginRelFile(pluginId), path, newName, t);
            t.commitV("Renamed '%s' into '%s'", path, newName);
            return newContent;
        }
    }

    /**
     * Moves path to toPath in one write transaction. A failure inside moveFolderContent skips the
     * commit.
     */
    public FolderEditorService.FolderContent moveDevPluginContent_NT(String pluginId, String path, String toPath, AuthCtx authCtx) throws Exception {
        checkPluginIsDev(pluginId);
        if ("plugin.json".equals(path))
            throw new IllegalArgumentException("Cannot move plugin.json");
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            FolderEditorService.FolderContent newContent = folderEditorService.moveFolderContent(pluginRelFile(pluginId), path, toPath, t);
            t.commitV("Moved '%s' to '%s'", path, toPath);
            return newContent;
        }
    }

    /**
     * Copies an entry. plugin.json is not guarded here, because the original descriptor stays in
     * place. The returned content describes what FolderEditorService created.
     */
    public FolderEditorService.FolderContent copyDevPluginContent_NT(String pluginId, String path, AuthCtx authCtx) throws Exception {
        checkPluginIsDev(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            FolderEditorService.FolderContent newContent = folderEditorService.copyFolderContent(pluginRelFile(pluginId), path, t);
            t.commitV("Copied '%s'", path);
            return newContent;
        }
    }

    /**
     * Read-only pre-check of the candidate file paths against the destination folder. It writes
     * nothing and returns FolderEditorService's verdicts.
     */
    public FolderEditorService.UploadFeasabilities checkUploadContent_NT(String pluginId, String path, List<String> filePaths) throws Exception {
        checkPluginIsDev(pluginId);
        try (Transaction t = getTransactionProvider(pluginId).beginRead()) {
            return folderEditorService.checkUploadContent(pluginRelFile(pluginId), path, filePaths, t);
        }
    }

    /**
     * The callable from uploadContent is run with call() while the write transaction is open and
     * before the commit, so the uploaded file is part of the commit. The message adds a leading
     * slash: path "resource" gives "into '/resource'".
     */
    public FolderEditorService.FolderContent uploadContent_NT(String pluginId, String path, InputStream inputStream, String originalFilename, AuthCtx authCtx) throws Exception {
        checkPluginIsDev(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            FolderEditorService.FolderContent newContent = folderEditorService.uploadContent(pluginRelFile(pluginId), path, inputStream, originalFilename, t).call();
            t.commitV("Uploaded file '%s' into '%s'", originalFilename, "/" + path);
            return newContent;
        }
    }

    /**
     * Any loaded plugin with the id blocks creation, whatever its origin, so a dev plugin cannot
     * take the id of an installed one. Folders on disk that are not loaded are not checked here.
     * The check throws IllegalArgumentException.
     */
    public void checkDoesNotExist(String pluginId) {
        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            if (pluginId.equals(ipd.desc.id)) {
                throw new IllegalArgumentException("Plugin already exists");
            }
        }
    }

    /**
     * EMPTY writes a skeleton on disk. GIT_CLONE clones a repository and keeps its .git folder.
     * GIT_EXPORT shallow-clones one checkout and keeps either a subfolder or the whole tree
     * without .git.
     */
    public enum DevPluginBootstrapMode {
        EMPTY, GIT_CLONE, GIT_EXPORT
    }

    /**
     * NEW makes the recipe conversion methods create an empty plugin and wait for it first.
     * EXISTING adds the recipe to a plugin that must already exist.
     */
    public enum TargetPluginMode {
        NEW, EXISTING
    }

    /**
     * Result returned by nearly every add method, not only recipe ones. recipeId carries the
     * element id (for code envs, the language folder name), and pathToFiles is the absolute
     * on-disk path of the element folder.
     */
    public static class RecipeConversionResult {
        public String pathToFiles;
        public String pluginId;
        public String recipeId;
        public String relativePathToOpen;

        RecipeConversionResult(String p, String pid, String rid) {
            this.pathToFiles = p;
            this.pluginId = pid;
            this.recipeId = rid;
        }

        /**
         * Only this constructor sets relativePathToOpen; results built with the three-argument one
         * leave it null.
         */
        RecipeConversionResult(String p, String pid, String rid, String relPathToOpen) {
            this.pathToFiles = p;
            this.pluginId = pid;
            this.recipeId = rid;
            this.relativePathToOpen = relPathToOpen;
        }
    }

    /**
     * Result of converting an existing webapp. relativePathToOpen holds the full RelFile path of
     * the generated webapp.json.
     */
    public static class WebAppConversionResult {
        public String pathToFiles;
        public String pluginId;
        public String webappType;
        public String relativePathToOpen;
        public WebAppConversionResult(String pathToFiles, String pluginId, String webappType, String relativePathToOpen) {
            this.pathToFiles = pathToFiles;
            this.pluginId = pluginId;
            this.webappType = webappType;
            this.relativePathToOpen = relativePathToOpen;
        }
    }

    /**
     * Background task run by futureService. The AuthCtx given to super is available as owner,
     * which is used as plugin author, for Git commands and for the settings transaction. compute()
     * returns the InfoMessage that becomes the future's result.
     */
    private class CreatePluginSimpleFutureThread extends SimpleFutureThread<InfoMessage> {

        /**
         * Not final, because both Git modes overwrite it with the id read from the fetched plugin,
         * so any id the caller passed is ignored for them.
         */
        private String pluginId;
        private final DevPluginBootstrapMode mode;
        private final String gitRepository;
        private final String gitCheckout;
        private final String gitPath;
        private final FuturePayload futurePayload;

        CreatePluginSimpleFutureThread(String pluginId, DevPluginBootstrapMode mode, String gitRepository, String gitCheckout, String gitPath, AuthCtx authCtx) {
            super(authCtx);
            this.pluginId = pluginId;
            this.mode = mode;
            this.gitRepository = gitRepository;
            this.gitCheckout = gitCheckout;
            this.gitPath = gitPath;
            this.futurePayload = buildFuturePayload(pluginId);
        }

        /**
         * Built once in the constructor, so the payload keeps the caller's id even after compute
         * replaces it. A blank id, as the Git modes may pass, falls back to the target name
         * "plugin-import-from-git".
         */
        private FuturePayload buildFuturePayload(String pluginId) {
            FuturePayload fp = new FuturePayload();
            fp.action = "plugin_create";
            fp.targets.add(new FuturePayload.FuturePayloadTarget(StringUtils.defaultIfBlank(pluginId, "plugin-import-from-git"), "PLUGIN"));
            fp.displayName = "Creating plugin";
            return fp;
        }

        /**
         * The switch places the plugin folder on disk. Every mode then goes through the same
         * bootstrapping, loading and settings steps after it.
         */
        @Override
        protected InfoMessage compute() throws Exception {
            switch (mode) {
            case EMPTY: {
                // Checked before any folder is created, so an id clash leaves the disk untouched.
                checkDoesNotExist(pluginId);
                logger.debug("New empty plugin: " + pluginId);

                // This mode writes directly on disk instead of through a transaction. In
                // per-plugin Git mode getTransactionProvider throws until this folder exists.
                File pluginRoot = getPluginRoot(pluginId);
                File pythonLib = new File(pluginRoot, "python-lib");
                FileUtils.forceMkdir(pluginRoot);
                FileUtils.forceMkdir(pythonLib);

                // For example, "my-plugin" becomes the package folder python-lib/myplugin.
                // addAgentBlockToDevPlugin later writes block code into the same package name.
                String pythonModuleName = toPythonModuleName(pluginId);
                File pythonPackageFile = new File(pythonLib, pythonModuleName);

                String bootstrapCode = "# When creating plugins, it is a good practice to put the specific logic in libraries and keep plugin components (recipes, etc) short. \n"
                        + "# You can add functionalities to this package and/or create new packages under \"python-lib\"";

                FileUtils.forceMkdir(pythonPackageFile);

                Files.asCharSink(new File(pythonPackageFile, "__init__.py"), StandardCharsets.UTF_8).write(bootstrapCode);

                // Only the leaf name "plugin.json" of this RelFile is used. The descriptor is
                // written straight into the plugin root, so the later bootstrapConfig_NT call
                // finds it and does not write it again.
                RelFile descFile = pluginRelFile(pluginId, "plugin.json");

                String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-plugin.json");
                jsonFile = jsonFile.replace(ID_REPLACEMENT, pluginId);
                // The label comes from the id: "my-cool-plugin" gives "My cool plugin". Author and
                // provider are both set to owner's identifier.
                String pluginLabel = StringUtils.capitalize(pluginId.replace('-', ' '));
                jsonFile = jsonFile.replace(LABEL_REPLACEMENT, pluginLabel);
                jsonFile = jsonFile.replace(AUTHOR_REPLACEMENT, owner.getIdentifier());
                jsonFile = jsonFile.replace(PROVIDER_REPLACEMENT, owner.getIdentifier());

                Files.asCharSink(new File(pluginRoot, descFile.getLeafName()), StandardCharsets.UTF_8).write(jsonFile);
                break;
            }
            case GIT_CLONE: {
                // The repository URL is sanitised before logging. The PluginsGitService
                // precondition is checked before any cloning starts.
                logger.debug("New dev plugin: git clone of " + UrlRedactionUtils.sanitizeHttpUrls(gitRepository));
                PluginsGitService.checkPerPluginGit();
                // The temporary folder under "plugin-clones" is named after the current
                // milliseconds, and the repository is cloned into its root ".". It is closed at
                // the end of the try block.
                try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-clones", Long.toString(System.currentTimeMillis()))) {
                    GitRemoteCommands git = new GitRemoteCommands(tmpDir);
                    git.clone(owner, gitRepository, null, ".", true);

                    // The id comes from the cloned content, not the caller. A clash throws before
                    // the move, leaving the clone in the temporary folder.
                    pluginId = loadService.getPluginId(tmpDir);
                    checkDoesNotExist(pluginId);
                    
                    // Permission failures are logged but do not stop creation. With ownerOnly
                    // false, both calls grant the permission to all users, not only the owner.
                    if (!tmpDir.setExecutable(true, false)) {
                        logger.error(String.format("Unable to change execution permissions on file %s", tmpDir.getAbsolutePath()));
                    }
                    if (!tmpDir.setReadable(true, false)) {
                        logger.error(String.format("Unable to change read permissions on file %s", tmpDir.getAbsolutePath()));
                    }

                    // java.nio Files.move without options fails if the target already exists, so
                    // an existing plugin folder with the same id stops the move.
                    java.nio.file.Files.move(tmpDir.toPath(), getPluginRoot(pluginId).toPath());
                }
                break;
            }
            case GIT_EXPORT: {
                // Fetches only the requested checkout through a shallow clone, then works out
                // which folder becomes the plugin.
                logger.infoV("Creating dev plugin through git export (repository=%s checkout=%s path=%s)", UrlRedactionUtils.sanitizeHttpUrls(gitRepository), gitCheckout, gitPath);
                PluginsGitService.checkPerPluginGit();
                try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-clones", Long.toString(System.currentTimeMillis()))) {
                    GitRemoteCommands git = new GitRemoteCommands(tmpDir);
                    git.shallowClone(owner, gitRepository, gitCheckout);

                    File outputDir = tmpDir;
                    // Canonical paths reject a gitPath that leaves the clone. With the clone at
                    // /tmp/c, "sub/plug" gives /tmp/c/sub/plug and is accepted, while "../other"
                    // gives /tmp/other and fails. Adding File.separator stops /tmp/c2 from passing
                    // as inside /tmp/c.
                    if (StringUtils.isNotBlank(gitPath)) {
                        outputDir = new File(outputDir, gitPath);
                        String clonePath = tmpDir.getCanonicalPath();
                        String outputPath = outputDir.getCanonicalPath();
                        if (!outputPath.equals(clonePath) && !outputPath.startsWith(clonePath + File.separator)) {
                            throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_WRONG_PATH, "Given path for plugin is not inside the repository: '" + gitPath + "'");
                        }
                        // Existence is checked only after containment, so a path outside the clone
                        // is always reported as outside, even when it also does not exist.
                        if (!outputDir.exists()) {
                            throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_WRONG_PATH, "Given path for plugin does not exist in repository: '" + gitPath + "'");
                        }
                    } else {
                        // Without gitPath the whole checkout becomes the plugin, so its .git
                        // folder is removed. With gitPath, .git stays at the clone root, outside
                        // the folder that is moved.
                        DKUFileUtils.forceDelete(new File(outputDir, ".git"));
                    }
                    
                    if (!outputDir.setExecutable(true, false)) {
                        logger.error(String.format("Unable to change execution permissions on file %s", outputDir.getAbsolutePath()));
                    }
                    if (!outputDir.setReadable(true, false)) {
                        logger.error(String.format("Unable to change read permissions on file %s", outputDir.getAbsolutePath()));
                    }

                    // The id is read from the chosen folder and checked for uniqueness before
                    // anything moves into the plugins root.
                    pluginId = loadService.getPluginId(outputDir);
                    checkDoesNotExist(pluginId);

                    // Only outputDir is moved; any other part of the clone stays in the temporary
                    // folder.
                    java.nio.file.Files.move(outputDir.toPath(), getPluginRoot(pluginId).toPath());
                }
                break;
            }
            }
            // Runs for every mode with the final pluginId. plugin.json is written only if missing,
            // which in practice means the Git modes when the fetched tree lacks one, and it
            // requires the plugin folder to exist.
            bootstrapConfig_NT(owner, pluginId);
            try (Transaction t = transactionService.beginRead()) {
                // The folder becomes a loaded plugin here. pluginsRegistry.getSettings is called
                // only after this, in the next block.
                loadService.loadAfterStartup(pluginId);
            }
            // Settings are saved under owner in every mode. Only GIT_CLONE changes a field,
            // setting defaultRemoteName to "origin" and adding a note to the commit message, for
            // example "Bootstrap settings on p(Set default Git remote on to <url>)".
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {
                String notableAction = "";
                PluginSettings settings = pluginsRegistry.getSettings(pluginId);
                if (mode == DevPluginBootstrapMode.GIT_CLONE) {
                    settings.gitConfig.defaultRemoteName = "origin";
                    notableAction = "Set default Git remote on to " + UrlRedactionUtils.sanitizeHttpUrls(gitRepository);
                }
                pluginsRegistry.setSettings(pluginId, settings);
                t.commit("Bootstrap settings on " + pluginId + (StringUtils.isNotBlank(notableAction) ? "(" + notableAction + ")" : ""));
                
            }
            // The message carries the final id, so a caller of a Git mode learns which id the
            // repository provided.
            return new InfoMessage(InfoMessage.Severity.SUCCESS, "Successfully created plugin.", pluginId);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }

    /**
     * Returns right away with the FutureResponse; all the work happens in compute(). The Git modes
     * may pass a blank pluginId, since the task reads the id from the repository.
     */
    public FutureResponse<InfoMessage> startCreatePlugin(String pluginId, DevPluginBootstrapMode mode, String gitRepository, String gitCheckout, String gitPath, AuthCtx authCtx) throws Exception {

        CreatePluginSimpleFutureThread ft = new CreatePluginSimpleFutureThread(pluginId, mode, gitRepository, gitCheckout, gitPath, authCtx);
        return futureService.runFuture(ft, 0L, new TypeToken<FutureResponse<InfoMessage>>() {});
    }

    /**
     * Blocks until the EMPTY creation task finishes. warnAttachedTransaction runs first, because
     * the task opens its own transactions while this thread waits.
     */
    public void createEmptyPluginAndWait(String pluginId, AuthCtx authCtx) throws Exception {
        TransactionContext.warnAttachedTransaction();
        final FutureResponse<InfoMessage> future = startCreatePlugin(pluginId, DevPluginBootstrapMode.EMPTY, null, null, null, authCtx);
        futureService.waitForFinalResponse(future);
    }

    /**
     * Writes plugin.json only when it is absent, and commits only in that case, so calling it
     * again changes nothing. It returns the absolute path of the folder given by
     * RegularPluginsRegistryService.getDevPluginFolder, and it fails through
     * getTransactionProvider if the plugin folder does not exist.
     */
    public String bootstrapConfig_NT(AuthCtx authCtx, String pluginId) throws Exception {
        logger.info("Bootstrap dev plugin config: " + pluginId);

        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile descFile = pluginRelFile(pluginId, "plugin.json");
            if (!t.exists(descFile)) {
                // The same template and substitutions as the EMPTY branch, but written through the
                // transaction with authCtx's identifier as author and provider.
                String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-plugin.json");
                jsonFile = jsonFile.replace(ID_REPLACEMENT, pluginId);
                String pluginLabel = StringUtils.capitalize(pluginId.replace('-', ' '));
                jsonFile = jsonFile.replace(LABEL_REPLACEMENT, pluginLabel);
                jsonFile = jsonFile.replace(AUTHOR_REPLACEMENT, authCtx.getIdentifier());
                jsonFile = jsonFile.replace(PROVIDER_REPLACEMENT, authCtx.getIdentifier());
                t.writeStringUTF8(descFile, jsonFile);
                t.commit("Created plugin " + pluginId);
            }

            File pluginFolder = RegularPluginsRegistryService.getDevPluginFolder(pluginId);
            return pluginFolder.getAbsolutePath();
        }
    }

    /**
     * Generic Python component generator. For baseName "connector", label "Custom dataset" and id
     * "mydata" it creates python-connectors/mydata with connector.py and connector.json from
     * bootstrap-python-connector.*, labelled "Custom dataset mydata". The plugin folder is checked
     * on disk before the transaction opens.
     */
    private RecipeConversionResult addNewCustomPythonThingToDevPlugin_NT(String pluginId, String elementId, AuthCtx authCtx, String baseName, String baseLabel) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "python-" + baseName+"s", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-" + baseName + ".json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, baseLabel + " " + elementId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-" + baseName + ".py");
            pyFile = pyFile.replace(ID_REPLACEMENT, elementId);
            pyFile = pyFile.replace(LABEL_REPLACEMENT, baseLabel + " " + elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, baseName+".py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, baseName+".json"), jsonFile);
            t.commitV("Added component '%s' (%s)", elementId, baseLabel);
            // reloadPlugin runs after commitV and still inside the try block, so the registry is
            // refreshed with the committed files.
            loadService.reloadPlugin(pluginId);
            // t.resolve maps the RelFile to its on-disk location. In GLOBAL mode the RelFile
            // includes the plugin id and resolves under the dev plugins root.
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Same scheme as the Python generator with a "jython-" prefix; for baseName "processor" and id
     * "x" it creates jython-processors/x/processor.py and processor.json.
     */
    private RecipeConversionResult addNewCustomJythonThingToDevPlugin(String pluginId, String elementId, AuthCtx authCtx, String baseName, String baseLabel) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "jython-" + baseName+"s", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-jython-" + baseName + ".json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, baseLabel + " " + elementId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-jython-" + baseName + ".py");
            pyFile = pyFile.replace(ID_REPLACEMENT, elementId);
            pyFile = pyFile.replace(LABEL_REPLACEMENT, baseLabel + " " + elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, baseName+".py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, baseName+".json"), jsonFile);
            t.commitV("Added component '%s' (%s)", elementId, baseLabel);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * The folder comes from the prediction algorithm service, and the files are always algo.py and
     * algo.json. Only the id token is replaced; no label is substituted.
     */
    public RecipeConversionResult addNewPythonPredictionAlgoToDevPlugin(String pluginId, String algoId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, pythonPredictionAlgoService.getFolderName(), algoId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "boostrap-python-prediction-algo.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, algoId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "boostrap-python-prediction-algo.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, algoId);

            t.writeStringUTF8(new RelFile(elementDirectory, "algo.py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "algo.json"), jsonFile);
            t.commitV("Added new Python Prediction algo '%s'", algoId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, algoId);
        }
    }

    /**
     * Like the prediction algorithm generator, but the files are preprocessor.py and
     * preprocessor.json, and the folder comes from the preprocessor service.
     */
    public RecipeConversionResult addNewPythonPreprocessorToDevPlugin(String pluginId, String preprocessorId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, pythonPreprocessorService.getFolderName(), preprocessorId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-preprocessor.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, preprocessorId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-preprocessor.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, preprocessorId);

            t.writeStringUTF8(new RelFile(elementDirectory, "preprocessor.py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "preprocessor.json"), jsonFile);
            t.commitV("Added new Python Preprocessor '%s'", preprocessorId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, preprocessorId);
        }
    }

    /**
     * Creates web-app-templates/standard/<id> with five files: app.py, meta.json, app.css, app.js
     * and app.html. Each comes from its own template with only the id token replaced.
     */
    public RecipeConversionResult addNewStandardWebAppTemplateToDevPlugin(String pluginId, String elementId, AuthCtx authCtx) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "web-app-templates", "standard", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-standard-web-app-meta.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-standard-web-app.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, elementId);

            String cssFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-standard-web-app.css");
            cssFile = cssFile.replace(ID_REPLACEMENT, elementId);

            String jsFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-standard-web-app.js");
            jsFile = jsFile.replace(ID_REPLACEMENT, elementId);

            String htmlFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-standard-web-app.html");
            htmlFile = htmlFile.replace(ID_REPLACEMENT, elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, "app.py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "meta.json"), jsonFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "app.css"), cssFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "app.js"), jsFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "app.html"), htmlFile);
            t.commitV("Added new Standard Web App Template '%s'", elementId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Same pattern under web-app-templates/bokeh, with backend.py and meta.json.
     */
    public RecipeConversionResult addNewBokehWebAppTemplateToDevPlugin(String pluginId, String elementId, AuthCtx authCtx) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "web-app-templates", "bokeh", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-bokeh-web-app-meta.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-bokeh-web-app-backend.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, "backend.py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "meta.json"), jsonFile);
            t.commitV("Added new Bokeh Web App Template '%s'", elementId);

            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Same pattern under web-app-templates/dash, with backend.py and meta.json.
     */
    public RecipeConversionResult addNewDashWebAppTemplateToDevPlugin(String pluginId, String elementId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "web-app-templates", "dash", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-dash-web-app-meta.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-dash-web-app-backend.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, "backend.py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "meta.json"), jsonFile);
            t.commitV("Added new Dash Web App Template '%s'", elementId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Shiny templates get the two R files, server.R and ui.R, plus meta.json under
     * web-app-templates/shiny.
     */
    public RecipeConversionResult addNewShinyWebAppTemplateToDevPlugin(String pluginId, String elementId, AuthCtx authCtx) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "web-app-templates", "shiny", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-shiny-web-app-meta.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);

            String serverCode = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-shiny-web-app-server.R");
            serverCode = serverCode.replace(ID_REPLACEMENT, elementId);

            String uiCode = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-shiny-web-app-ui.R");
            uiCode = uiCode.replace(ID_REPLACEMENT, elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, "server.R"), serverCode);
            t.writeStringUTF8(new RelFile(elementDirectory, "ui.R"), uiCode);
            t.writeStringUTF8(new RelFile(elementDirectory, "meta.json"), jsonFile);
            t.commitV("Added new Shiny Web App Template '%s'", elementId);

            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Streamlit templates add config.toml beside backend.py and meta.json. The replacements are
     * chained straight onto each resource read.
     */
    public RecipeConversionResult addNewStreamlitWebAppTemplateToDevPlugin(String pluginId, String elementId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "web-app-templates", "streamlit", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-streamlit-web-app-meta.json")
                    .replace(ID_REPLACEMENT, elementId);
            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-streamlit-web-app-backend.py")
                    .replace(ID_REPLACEMENT, elementId);
            String config = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-streamlit-web-app-config.toml")
                    .replace(ID_REPLACEMENT, elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, "backend.py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "config.toml"), config);
            t.writeStringUTF8(new RelFile(elementDirectory, "meta.json"), jsonFile);
            t.commitV("Added new Streamlit Web App Template '%s'", elementId);

            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Creates report-templates/rmarkdown/<id> with script.Rmd and meta.json.
     */
    public RecipeConversionResult addNewRMarkdownReportTemplateToDevPlugin(String pluginId, String elementId, AuthCtx authCtx) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "report-templates", "rmarkdown", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-rmarkdown-meta.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);

            String scriptFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-rmarkdown-script.Rmd");
            scriptFile = scriptFile.replace(ID_REPLACEMENT, elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, "script.Rmd"), scriptFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "meta.json"), jsonFile);
            t.commitV("Added new Rmarkdown Report Template '%s'", elementId);

            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Declared to return Object, but the value is a RecipeConversionResult for custom-fields/<id>,
     * whose only file is custom-fields.json.
     */
    public Object addNewCustomFieldsToDevPlugin(String pluginId, String customFieldsId, AuthCtx authCtx) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "custom-fields", customFieldsId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-custom-fields.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, customFieldsId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom fields " + customFieldsId);

            t.writeStringUTF8(new RelFile(elementDirectory, "custom-fields.json"), jsonFile);
            t.commitV("Added new Custom Fields '%s'", customFieldsId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, customFieldsId);
        }
    }

    /**
     * When preBuilt is true the language folder is replaced by "pre-built", but the templates are
     * still chosen by language. For example, type "t", language "python" and preBuilt true give
     * notebook-templates/t/pre-built/<id> from bootstrap-python-notebook-*.
     */
    public RecipeConversionResult addNewNotebookTemplateToDevPlugin(String pluginId, String elementId, String type, String language, boolean preBuilt, AuthCtx authCtx) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = null;
            if (preBuilt) {
                elementDirectory = pluginRelFile(pluginId, "notebook-templates", type, "pre-built", elementId);
            } else {
                elementDirectory = pluginRelFile(pluginId, "notebook-templates", type, language, elementId);
            }
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-" + language + "-notebook-meta.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);

            String notebookFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-" + language + "-notebook-notebook.ipynb");
            notebookFile = notebookFile.replace(ID_REPLACEMENT, elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, "notebook.ipynb"), notebookFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "meta.json"), jsonFile);
            t.commitV("Added new Notebook Template '%s'", elementId);

            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Checks directly on disk, outside any transaction, that the registry's dev folder for this id
     * is a directory. Callers ignore the returned folder.
     */
    private File checkPluginFolder(String pluginId) {
        File pluginFolder = RegularPluginsRegistryService.getDevPluginFolder(pluginId);
        if (!pluginFolder.isDirectory())
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Dev plugin " + pluginId + " does not exist");
        return pluginFolder;
    }

    /**
     * Checks the same thing through the open transaction. It returns the plugin's RelFile, which
     * the Java generators use as the parent for build.xml.
     */
    private RelFile checkPluginFolderInTransaction(RWTransaction t, String pluginId) throws IOException {
        RelFile pluginFolder = pluginRelFile(pluginId);
        if (!t.exists(pluginFolder) || !t.isDirectory(pluginFolder)) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Dev plugin " + pluginId + " does not exist");
        }
        return pluginFolder;
    }

    /**
     * SQL component generator. For baseName "probe" and id "x" it creates sql-probes/x with
     * probe.sql and probe.json, both labelled with baseLabel and the id.
     */
    private RecipeConversionResult addNewCustomSQLThingToDevPlugin(String pluginId, String elementId, AuthCtx authCtx, String baseName, String baseLabel) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "sql-" + baseName + "s", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-sql-" + baseName + ".json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, baseLabel + " " + elementId);

            String sqlFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-sql-" + baseName + ".sql");
            sqlFile = sqlFile.replace(ID_REPLACEMENT, elementId);
            sqlFile = sqlFile.replace(LABEL_REPLACEMENT, baseLabel + " " + elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, baseName + ".sql"), sqlFile);
            t.writeStringUTF8(new RelFile(elementDirectory, baseName + ".json"), jsonFile);
            t.commitV("Added component '%s' (%s)", elementId, baseLabel);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Generic Java component generator. The class name must contain a package: "org.example.Foo"
     * splits at the last dot into package "org.example" and class "Foo", while "Foo" is rejected
     * before any transaction opens. Both placeholders go into the descriptor and the Java source
     * template.
     */
    private RecipeConversionResult addNewCustomJavaThingToDevPlugin(String pluginId, String elementId, String fullClassName, AuthCtx authCtx, String baseName, String baseLabel,
            boolean jsonFileNameVariant, boolean inClasspathAtStartup) throws Exception {
        checkPluginFolder(pluginId);

        int classNamePos = fullClassName.lastIndexOf('.');
        if (classNamePos < 0) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER, "Invalid class name (missing package definition) : " + fullClassName);
        }
        String classPackage = fullClassName.substring(0, classNamePos);
        String className = fullClassName.substring(classNamePos + 1);

        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "java-" + baseName + "s", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-" + baseName + ".json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, baseLabel + " " + elementId);
            jsonFile = jsonFile.replace(CLASSNAME_REPLACEMENT, className);
            jsonFile = jsonFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            String javaFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-" + baseName + ".j");
            javaFile = javaFile.replace(ID_REPLACEMENT, elementId);
            javaFile = javaFile.replace(LABEL_REPLACEMENT, baseLabel + " " + elementId);
            javaFile = javaFile.replace(CLASSNAME_REPLACEMENT, className);
            javaFile = javaFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            // The Java source is written first. build.xml is then created only if the plugin has
            // none, and the descriptor follows; with jsonFileNameVariant true its name gets a "j"
            // prefix, so the format descriptor is jformat.json.
            writeJavaFile(elementDirectory, classPackage, className, javaFile, t);
            // The component directory is given relative to the plugin folder, for example
            // "java-formats/myfmt", and it reaches build.xml only when this call creates that
            // file.
            addBuildXML(pluginId, pluginRelFile(pluginId), "java-" + baseName + "s/" + elementId, t, inClasspathAtStartup);
            t.writeStringUTF8(new RelFile(elementDirectory, (jsonFileNameVariant ? "j" : "") + baseName + ".json"), jsonFile);
            t.commitV("Added component '%s' (%s)", elementId, baseLabel);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    private void writeJavaFile(RelFile componentDir, String classPackage, String className, String data, RWTransaction t) throws Exception {
        writeFileIntoJavaPackage(componentDir, classPackage, className + ".java", data, t);
    }

    /**
     * Maps the package to folders under src: package "org.example.util" and "Foo.java" give
     * src/org/example/util/Foo.java inside componentDir. The parent folders are created first.
     */
    private void writeFileIntoJavaPackage(RelFile componentDir, String classPackage, String fileName, String data, RWTransaction t) throws Exception {
        String fileHierarchy = "src/" + StringUtils.replace(classPackage, ".", "/");
        RelFile javaFileLoc = componentDir.appendChildPath(fileHierarchy + "/" + fileName);
        t.makeDirectory(javaFileLoc.getParent());
        t.writeStringUTF8(javaFileLoc, data);
    }

    /**
     * Overload that keeps the "java-lib" distribution folder.
     */
    private void addBuildXML(String pluginId, RelFile pluginFolder, String componentDir, RWTransaction t) throws Exception {
        addBuildXML(pluginId, pluginFolder, componentDir, t, false);
    }

    /**
     * build.xml is written once per plugin. The first Java component fixes the plugin id, the
     * distribution folder ("lib" when inClasspathAtStartup, else "java-lib") and the component
     * directory, and later components leave the existing file unchanged.
     */
    private void addBuildXML(String pluginId, RelFile pluginFolder, String componentDir, RWTransaction t, boolean inClasspathAtStartup) throws Exception {
        RelFile buildxml = new RelFile(pluginFolder, "build.xml");
        if (!t.exists(buildxml)) {
            String buildxmlfile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-build.xml");
            buildxmlfile = buildxmlfile.replace("__PLUGIN_ID__", pluginId);
            buildxmlfile = buildxmlfile.replace("__DIST_DIR__", inClasspathAtStartup ? "lib": "java-lib");
            buildxmlfile = buildxmlfile.replace("__COMPONENT_DIR__", componentDir);
            t.writeStringUTF8(buildxml, buildxmlfile);
        }
    }

    public RecipeConversionResult addNewCustomPyDatasetToDevPlugin(String pluginId, String connectorId, AuthCtx authCtx) throws Exception {
        // Maps to python-connectors/<id> with connector.py and connector.json, labelled "Custom
        // dataset <id>".
        return addNewCustomPythonThingToDevPlugin_NT(pluginId, connectorId, authCtx, "connector", "Custom dataset");
    }

    public RecipeConversionResult addNewCustomPyFormatToDevPlugin(String pluginId, String formatId, AuthCtx authCtx) throws Exception {
        return addNewCustomPythonThingToDevPlugin_NT(pluginId, formatId, authCtx, "format", "Custom format");
    }

    public RecipeConversionResult addNewCustomJavaFormatToDevPlugin(String pluginId, String formatId, String className, AuthCtx authCtx) throws Exception {
        // jsonFileNameVariant is true here, so the descriptor is jformat.json, and the build uses
        // "java-lib".
        return addNewCustomJavaThingToDevPlugin(pluginId, formatId, className, authCtx, "format", "Custom format", true, false);
    }

    public RecipeConversionResult addNewCustomPyProbeToDevPlugin(String pluginId, String probeId, AuthCtx authCtx) throws Exception {
        return addNewCustomPythonThingToDevPlugin_NT(pluginId, probeId, authCtx, "probe", "Custom probe");
    }

    public RecipeConversionResult addNewCustomPyCheckToDevPlugin(String pluginId, String checkId, AuthCtx authCtx) throws Exception {
        return addNewCustomPythonThingToDevPlugin_NT(pluginId, checkId, authCtx, "check", "Custom check");
    }

    public RecipeConversionResult addNewCustomJythonProcessorToDevPlugin(String pluginId, String checkId, AuthCtx authCtx) throws Exception {
        // The parameter named checkId is used as the processor id, under jython-processors.
        return addNewCustomJythonThingToDevPlugin(pluginId, checkId, authCtx, "processor", "Custom processor");
    }

    public RecipeConversionResult addNewCustomSqlProbeToDevPlugin(String pluginId, String probeId, AuthCtx authCtx) throws Exception {
        // Produces sql-probes/<id> with probe.sql and probe.json.
        return addNewCustomSQLThingToDevPlugin(pluginId, probeId, authCtx, "probe", "Custom probe");
    }

    public RecipeConversionResult addNewCustomPyTriggerToDevPlugin(String pluginId, String triggerId, AuthCtx authCtx) throws Exception {
        return addNewCustomPythonThingToDevPlugin_NT(pluginId, triggerId, authCtx, "trigger", "Custom trigger");
    }

    public RecipeConversionResult addNewCustomPyRunnableToDevPlugin(String pluginId, String runnableId, AuthCtx authCtx) throws Exception {
        return addNewCustomPythonThingToDevPlugin_NT(pluginId, runnableId, authCtx, "runnable", "Custom runnable");
    }

    public RecipeConversionResult addNewCustomJavaRunnableToDevPlugin(String pluginId, String runnableId, String className, AuthCtx authCtx) throws Exception {
        // Produces java-runnables/<id> with runnable.json as the descriptor.
        return addNewCustomJavaThingToDevPlugin(pluginId, runnableId, className, authCtx, "runnable", "Custom runnable", false, false);
    }

    public Object addNewCustomJavaPolicyHookToDevPlugin(String pluginId, String policyHooksId, String className, AuthCtx authCtx) throws Exception {
        return addNewCustomJavaThingToDevPlugin(pluginId, policyHooksId, className, authCtx, "policy-hook", "Custom policy hooks", false, false);
    }

    public Object addNewCustomJavaUserSupplierToDevPlugin(String pluginId, String userSupplierId, String className, AuthCtx authCtx) throws Exception {
        // The user supplier and both authenticator variants pass inClasspathAtStartup true, so if
        // one of them creates build.xml, its distribution folder is "lib" instead of "java-lib".
        return addNewCustomJavaThingToDevPlugin(pluginId, userSupplierId, className, authCtx, "custom-user-supplier", "Custom user supplier", false, true);
    }

    public Object addNewCustomJavaUserAuthenticatorToDevPlugin(String pluginId, String userSupplierId, String className, AuthCtx authCtx) throws Exception {
        return addNewCustomJavaThingToDevPlugin(pluginId, userSupplierId, className, authCtx, "custom-user-authenticator", "Custom user authenticator", false, true);
    }

    public Object addNewCustomJavaUserAuthenticatorAndSupplierToDevPlugin(String pluginId, String userSupplierId, String className, AuthCtx authCtx) throws Exception {
        return addNewCustomJavaThingToDevPlugin(pluginId, userSupplierId, className, authCtx, "custom-user-authenticator-and-supplier", "Custom user authenticator and supplier", false, true);
    }

    public RecipeConversionResult addNewCustomJavaDatasetToDevPlugin(String pluginId, String connectorId, String className, AuthCtx authCtx) throws Exception {
        // Produces java-connectors/<id>, the Java counterpart of the Python dataset generator.
        return addNewCustomJavaThingToDevPlugin(pluginId, connectorId, className, authCtx, "connector", "Custom dataset", false, false);
    }

    /**
     * Java recipes differ from the generic Java generator: they go under custom-recipes/<id>,
     * __KIND__ is set to JAVA, and the descriptor is always recipe.json. build.xml keeps the
     * default "java-lib" folder.
     */
    public RecipeConversionResult addNewCustomJavaRecipeToDevPlugin(String pluginId, String recipeId, String fullClassName, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);

        int classNamePos = fullClassName.lastIndexOf('.');
        if (classNamePos < 0) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER, "Invalid class name (missing package definition) : " + fullClassName);
        }
        String classPackage = fullClassName.substring(0, classNamePos);
        String className = fullClassName.substring(classNamePos + 1);

        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile recipeDirectory = pluginRelFile(pluginId, "custom-recipes", recipeId);
            t.makeDirectory(recipeDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-recipe.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, recipeId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom recipe " + recipeId);
            jsonFile = jsonFile.replace("__KIND__", "JAVA");
            jsonFile = jsonFile.replace(CLASSNAME_REPLACEMENT, className);
            jsonFile = jsonFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            String javaFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-recipe.j");
            javaFile = javaFile.replace(ID_REPLACEMENT, recipeId);
            javaFile = javaFile.replace(LABEL_REPLACEMENT, "Custom recipe " + recipeId);
            javaFile = javaFile.replace(CLASSNAME_REPLACEMENT, className);
            javaFile = javaFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            writeJavaFile(recipeDirectory, classPackage, className, javaFile, t);
            addBuildXML(pluginId, pluginRelFile(pluginId), "custom-recipes/" + recipeId, t);
            t.writeStringUTF8(new RelFile(recipeDirectory, "recipe.json"), jsonFile);
            t.commitV("Added custom recipe '%s'", recipeId);
            loadService.reloadPlugin(pluginId);

            return new RecipeConversionResult(t.resolve(recipeDirectory).getAbsolutePath(), pluginId, recipeId);
        }
    }

    private RecipeConversionResult addCustomRecipeFromExisting(String pluginId, String scriptData, String kind, String bootstrapFile, String targetFile, String recipeFolder,
            AuthCtx authCtx) throws Exception {
        // Delegates with an empty additional configuration, so __ADDITIONAL_CONFIG__ simply
        // disappears from the descriptor.
        return addCustomRecipeFromExisting(pluginId, scriptData, kind, "", bootstrapFile, targetFile, recipeFolder, authCtx);
    }

    /**
     * recipeFolder serves as the recipe id, and the label is derived from it: "clean-data" gives
     * "Clean data". The existing script is appended after the template header, so the user code
     * follows the generated prelude in targetFile.
     */
    private RecipeConversionResult addCustomRecipeFromExisting(String pluginId, String scriptData, String kind, String additionalConfig, String bootstrapFile, String targetFile,
            String recipeFolder, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            String customRecipeId = recipeFolder;
            String customRecipeLabel = idToLabel(customRecipeId);
            RelFile recipeDirectory = pluginRelFile(pluginId, "custom-recipes", customRecipeId);
            t.makeDirectory(recipeDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-recipe.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, customRecipeId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, customRecipeLabel);
            jsonFile = jsonFile.replace("__KIND__", kind);
            jsonFile = jsonFile.replace("__ADDITIONAL_CONFIG__", additionalConfig);

            String codeFile = DKUIOUtils.getResourceFileContent(getClass(), bootstrapFile);
            codeFile = codeFile.replace(ID_REPLACEMENT, customRecipeId);
            codeFile = codeFile.replace(LABEL_REPLACEMENT, customRecipeLabel);
            codeFile += scriptData;

            t.writeStringUTF8(new RelFile(recipeDirectory, targetFile), codeFile);

            RelFile jsonFileToOpen = new RelFile(recipeDirectory, "recipe.json");
            t.writeStringUTF8(jsonFileToOpen, jsonFile);
            t.commitV("Added custom recipe '%s'", customRecipeId);

            loadService.reloadPlugin(pluginId);
            // The result names recipe.json as the file to open, using its full RelFile path.
            return new RecipeConversionResult(t.resolve(recipeDirectory).getAbsolutePath(), pluginId, customRecipeId, jsonFileToOpen.getFullPath());
        }
    }

    /**
     * Converts an existing webapp into a plugin webapp under webapps/<webappType>. It refuses when
     * that folder already exists and builds webapp.json from bootstrap-webapp.json, with an empty
     * description.
     */
    public WebAppConversionResult addCustomWebAppFromExisting(String targetPluginId, WebApp webapp, String webappType, AuthCtx authCtx) throws IOException {
        checkPluginFolder(targetPluginId);
        try (RWTransaction t = getTransactionProvider(targetPluginId).beginWrite(authCtx)) {
            RelFile webappDirectory = pluginRelFile(targetPluginId, "webapps", webappType);

            if (t.exists(webappDirectory)) {
                // It was already converted, stop now
                throw new RuntimeException("Plugin webapp \"" + webappType + "\"already exists");
            }

            String json = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-webapp.json");
            json = json.replace(ID_REPLACEMENT, webappType);
            json = json.replace(LABEL_REPLACEMENT, idToLabel(webappType));
            json = json.replace(DESCRIPTION_REPLACEMENT, "");
            json = json.replace("__BASE_TYPE__", webapp.type);

            // Defaults used by the non-standard types: a backend, JavaScript security off and no
            // libraries. hideWebAppConfig is never changed, so it is always "true".
            boolean hasBackend = false;
            boolean noJSSecurity = true;
            boolean hideWebAppConfig = true;
            List<WebAppTemplate.JavaScriptLibrary> jsLibraries = null;
            switch (webapp.type) {
            // STANDARD is the only type that turns JavaScript security on and carries libraries.
            // HTML and CSS are copied as they are, the JavaScript gets the config hint, and
            // backend.py is written only when the backend is enabled.
            case "STANDARD":
                StandardWebAppMeta.StandardWebAppParams params = webapp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);
                hasBackend = params.backendEnabled;
                noJSSecurity = false;
                jsLibraries = Lists.newArrayList(params.libraries);
                t.writeStringUTF8(new RelFile(webappDirectory, "body.html"), params.html);
                t.writeStringUTF8(new RelFile(webappDirectory, "style.css"), params.css);
                t.writeStringUTF8(new RelFile(webappDirectory, "app.js"), addJsHelperCommentForWebApp(params.js));
                if (hasBackend) {
                    t.writeStringUTF8(new RelFile(webappDirectory, "backend.py"), addPythonHelperCommentForWebApp(params.python));
                }
                break;
            // Bokeh, Dash and Streamlit get backend.py with the Python header, which also adds the
            // import the hint relies on.
            case "BOKEH":
                BokehWebAppMeta.BokehWebAppParams params1 = webapp.getParamsAs(BokehWebAppMeta.BokehWebAppParams.class);
                hasBackend = true;
                t.writeStringUTF8(new RelFile(webappDirectory, "backend.py"), addPythonHelperCommentForWebApp(params1.python));
                break;
            case "DASH":
                DashWebAppMeta.DashWebAppParams params2 = webapp.getParamsAs(DashWebAppMeta.DashWebAppParams.class);
                hasBackend = true;
                t.writeStringUTF8(new RelFile(webappDirectory, "backend.py"), addPythonHelperCommentForWebApp(params2.python));
                break;
            // Shiny has no backend.py. Both R files get the R hint header instead.
            case "SHINY":
                ShinyWebAppMeta.ShinyWebAppParams params3 = webapp.getParamsAs(ShinyWebAppMeta.ShinyWebAppParams.class);
                hasBackend = true;
                t.writeStringUTF8(new RelFile(webappDirectory, "ui.R"), addRHelperCommentForWebApp(params3.ui));
                t.writeStringUTF8(new RelFile(webappDirectory, "server.R"), addRHelperCommentForWebApp(params3.server));
                break;
            case "STREAMLIT":
                StreamlitWebAppMeta.StreamlitWebAppParams params4 = webapp.getParamsAs(StreamlitWebAppMeta.StreamlitWebAppParams.class);
                hasBackend = true;
                t.writeStringUTF8(new RelFile(webappDirectory, "backend.py"), addPythonHelperCommentForWebApp(params4.python));
                // The Streamlit configuration is copied unchanged, with no header added.
                t.writeStringUTF8(new RelFile(webappDirectory, "config.toml"), params4.config);
                break;
            default:
                // Any other type throws Error before webapp.json is written, so the transaction
                // closes with no commit.
                throw new Error("Not implemented");
            }

            // The booleans become the text "true" or "false". A null library list becomes the
            // literal null, and any list is JSON-serialised.
            json = json.replace("__HAS_BACKEND__", Boolean.toString(hasBackend));
            json = json.replace("__NO_JS_SECURITY__", Boolean.toString(noJSSecurity));
            json = json.replace("__JS_LIBRARIES__", jsLibraries == null ? "null" : JSON.json(jsLibraries));
            json = json.replace("__HIDE_WEBAPP_CONFIG__", Boolean.toString(hideWebAppConfig));

            RelFile jsonFile = new RelFile(webappDirectory, "webapp.json");
            t.writeStringUTF8(jsonFile, json);
            t.commit("added custom webapp");

            return new WebAppConversionResult(t.resolve(webappDirectory).getAbsolutePath(), targetPluginId, webappType, jsonFile.getFullPath());
        }
    }

    /**
     * Replaces each hyphen with a space and upper-cases the first character: "my-app-x" gives "My
     * app x". Other characters, underscores included, are kept.
     */
    private String idToLabel(String id) {
        return StringUtils.capitalize(id.replace('-', ' '));
    }

    /**
     * Prepends a three-line R comment block and a blank line to the converted code.
     */
    private String addRHelperCommentForWebApp(String code) {
        return "# Access the parameters that end-users filled in using webapp config\n"
                + "# For example, for a parameter called \"input_dataset\"\n"
                + "# input_dataset <- dkuWebAppConfig()[['input_dataset']]\n\n" + code;
    }

    /**
     * Same hint as a JavaScript comment, placed before the converted app.js code.
     */
    private String addJsHelperCommentForWebApp(String code) {
        return "// Access the parameters that end-users filled in using webapp config\n"
                + "// For example, for a parameter called \"input_dataset\"\n"
                + "// input_dataset = daltetra.getWebAppConfig()['input_dataset']\n\n" + code;
    }

    /**
     * Besides the hint, this adds a wildcard import of daltetra.customwebapp that the converted
     * backend relies on for get_webapp_config.
     */
    private String addPythonHelperCommentForWebApp(String code) {
        return "from daltetra.customwebapp import *\n\n"
                + "# Access the parameters that end-users filled in using webapp config\n"
                + "# For example, for a parameter called \"input_dataset\"\n"
                + "# input_dataset = get_webapp_config()[\"input_dataset\"]\n\n" + code;
    }

    /**
     * Removes hyphens without any replacement: "my-plugin" gives "myplugin". All other characters
     * pass through unchanged.
     */
    private String toPythonModuleName(String name) {
        return name.replace("-", "");
    }

    /**
     * In NEW mode an empty plugin is created and awaited before the recipe is added, so the recipe
     * generator finds the folder on disk. In EXISTING mode the plugin folder must already exist,
     * or checkPluginFolder throws.
     */
    public RecipeConversionResult addCustomRecipeFromPython(String pluginId, TargetPluginMode targetPluginMode, String scriptData, String recipeFolder,
            AuthCtx authCtx) throws Exception {
        logger.info("Creating custom code recipe from Python recipe");

        if (targetPluginMode == TargetPluginMode.NEW) {
            createEmptyPluginAndWait(pluginId, authCtx);
        }

        // The kind is PYTHON, the template is frompython-recipe.py and the user code is appended
        // into recipe.py.
        return addCustomRecipeFromExisting(pluginId, scriptData, "PYTHON", "frompython-recipe.py", "recipe.py", recipeFolder, authCtx);
    }

    public RecipeConversionResult addCustomRecipeFromR(String pluginId, TargetPluginMode targetPluginMode, String scriptData, String recipeFolder, AuthCtx authCtx)
            throws Exception {
        logger.info("Creating custom code recipe from R recipe");
        if (targetPluginMode == TargetPluginMode.NEW) {
            createEmptyPluginAndWait(pluginId, authCtx);
        }
        // The kind is R, and the code goes into recipe.R after the fromR-recipe.R header.
        return addCustomRecipeFromExisting(pluginId, scriptData, "R", "fromR-recipe.R", "recipe.R", recipeFolder, authCtx);

    }

    public RecipeConversionResult addCustomRecipeFromPyspark(String pluginId, TargetPluginMode targetPluginMode, String scriptData, String recipeFolder,
            AuthCtx authCtx) throws Exception {
        logger.info("Creating custom code recipe from PySpark recipe");
        if (targetPluginMode == TargetPluginMode.NEW) {
            createEmptyPluginAndWait(pluginId, authCtx);
        }
        // The target name is the same recipe.py as for Python; only the PYSPARK kind and the
        // template differ.
        return addCustomRecipeFromExisting(pluginId, scriptData, "PYSPARK", "frompyspark-recipe.py", "recipe.py", recipeFolder, authCtx);
    }

    public RecipeConversionResult addCustomRecipeFromSparkScala(String pluginId, TargetPluginMode targetPluginMode, String scriptData, String recipeFolder,
            CodeMode codeMode, AuthCtx authCtx) throws Exception {
        logger.info("Creating custom code recipe from Spark-Scala recipe");
        if (targetPluginMode == TargetPluginMode.NEW) {
            createEmptyPluginAndWait(pluginId, authCtx);
        }
        // The code mode chooses the template. The plugin is created before this switch, so with
        // NEW and an unsupported mode the empty plugin remains even though the exception stops the
        // conversion.
        String bootstrapFile;
        switch (codeMode) {
        case FREE_FORM:
            bootstrapFile = "fromsparkscala-recipe.scala";
            break;
        case FUNCTION:
            bootstrapFile = "fromsparkscala-fn-recipe.scala";
            break;
        default:
            throw new UnsupportedOperationException("Unsupported code mode " + codeMode);
        }
        // Built from the code mode's string form together with its trailing comma, for example
        // "codeMode": "FUNCTION",. It replaces __ADDITIONAL_CONFIG__ in the recipe descriptor.
        String additionalConfig = "\"codeMode\": \"" + codeMode + "\",";
        return addCustomRecipeFromExisting(pluginId, scriptData, "SPARK_SCALA", additionalConfig, bootstrapFile, "recipe.scala", recipeFolder, authCtx);
    }

    /**
     * Creates python-exporters/<id> with exporter.py and exporter.json, labelled "Custom exporter
     * <id>".
     */
    public RecipeConversionResult addNewCustomPyExporterToDevPlugin(String pluginId, String exporterId, AuthCtx authCtx) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile exporterDirectory = pluginRelFile(pluginId, "python-exporters", exporterId);
            t.makeDirectory(exporterDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-exporter.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, exporterId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom exporter " + exporterId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-exporter.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, exporterId);
            pyFile = pyFile.replace(LABEL_REPLACEMENT, "Custom exporter " + exporterId);

            t.writeStringUTF8(new RelFile(exporterDirectory, "exporter.py"), pyFile);
            t.writeStringUTF8(new RelFile(exporterDirectory, "exporter.json"), jsonFile);
            t.commitV("Added custom python exporter '%s'", exporterId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(exporterDirectory).getAbsolutePath(), pluginId, exporterId);
        }
    }

    /**
     * The class name is validated before any transaction opens. The plugin folder is then checked
     * through the transaction rather than on disk, and the descriptor is named jexporter.json.
     */
    public RecipeConversionResult addNewCustomJavaExporterToDevPlugin(String pluginId, String exporterId, String fullClassName, AuthCtx authCtx) throws Exception {
        int classNamePos = fullClassName.lastIndexOf('.');
        if (classNamePos < 0) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER, "Invalid class name (missing package definition) : " + fullClassName);
        }
        String classPackage = fullClassName.substring(0, classNamePos);
        String className = fullClassName.substring(classNamePos + 1);

        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile pluginFolder = pluginRelFile(pluginId);
            if (!t.exists(pluginFolder) || !t.isDirectory(pluginFolder)) {
                throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Dev plugin " + pluginId + " does not exist");
            }
            RelFile exporterDirectory = pluginRelFile(pluginId, "java-exporters", exporterId);
            t.makeDirectory(exporterDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-exporter.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, exporterId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom exporter " + exporterId);
            jsonFile = jsonFile.replace(CLASSNAME_REPLACEMENT, className);
            jsonFile = jsonFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            String javaFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-exporter.j");
            javaFile = javaFile.replace(ID_REPLACEMENT, exporterId);
            javaFile = javaFile.replace(LABEL_REPLACEMENT, "Custom exporter " + exporterId);
            javaFile = javaFile.replace(CLASSNAME_REPLACEMENT, className);
            javaFile = javaFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            writeJavaFile(exporterDirectory, classPackage, className, javaFile, t);
            addBuildXML(pluginId, pluginFolder, "java-exporters/" + exporterId, t);
            t.writeStringUTF8(new RelFile(exporterDirectory, "jexporter.json"), jsonFile);
            t.commitV("Added custom java exporter '%s'", exporterId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(exporterDirectory).getAbsolutePath(), pluginId, exporterId);
        }
    }

    /**
     * Creates python-steps/<id> with step.py and step.json, labelled "Custom step <id>".
     */
    public RecipeConversionResult addNewCustomPyStepToDevPlugin(String pluginId, String stepId, AuthCtx authCtx) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile stepDirectory = pluginRelFile(pluginId, "python-steps", stepId);
            t.makeDirectory(stepDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-step.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, stepId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom step " + stepId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-step.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, stepId);
            pyFile = pyFile.replace(LABEL_REPLACEMENT, "Custom step " + stepId);

            t.writeStringUTF8(new RelFile(stepDirectory, "step.py"), pyFile);
            t.writeStringUTF8(new RelFile(stepDirectory, "step.json"), jsonFile);
            t.commitV("Added custom python step '%s'", stepId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(stepDirectory).getAbsolutePath(), pluginId, stepId);
        }
    }

    /**
     * Creates python-clusters/<id> with cluster.py and cluster.json.
     */
    public RecipeConversionResult addNewCustomPyClusterToDevPlugin(String pluginId, String clusterId, AuthCtx authCtx) throws Exception {

        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile clusterDirectory = pluginRelFile(pluginId, "python-clusters", clusterId);
            t.makeDirectory(clusterDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-cluster.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, clusterId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom cluster " + clusterId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-cluster.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, clusterId);
            pyFile = pyFile.replace(LABEL_REPLACEMENT, "Custom cluster " + clusterId);

            t.writeStringUTF8(new RelFile(clusterDirectory, "cluster.py"), pyFile);
            t.writeStringUTF8(new RelFile(clusterDirectory, "cluster.json"), jsonFile);
            t.commitV("Added custom python cluster '%s'", clusterId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(clusterDirectory).getAbsolutePath(), pluginId, clusterId);
        }
    }

    /**
     * Creates python-code-studio-blocks/<id> with codeStudioBlock.py and codeStudioBlock.json.
     */
    public RecipeConversionResult addNewCustomPyCodeStudioBlockToDevPlugin(String pluginId, String codeStudioBlockId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile clusterDirectory = pluginRelFile(pluginId, "python-code-studio-blocks", codeStudioBlockId);
            t.makeDirectory(clusterDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-code-studio-block.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, codeStudioBlockId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom Code Studio block " + codeStudioBlockId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-code-studio-block.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, codeStudioBlockId);
            pyFile = pyFile.replace(LABEL_REPLACEMENT, "Custom Code Studio block " + codeStudioBlockId);

            t.writeStringUTF8(new RelFile(clusterDirectory, "codeStudioBlock.py"), pyFile);
            t.writeStringUTF8(new RelFile(clusterDirectory, "codeStudioBlock.json"), jsonFile);
            t.commitV("Added custom python Code Studio block '%s'", codeStudioBlockId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(clusterDirectory).getAbsolutePath(), pluginId, codeStudioBlockId);
        }
    }

    /**
     * Creates python-code-studios/<id> with code_studio.py and code_studio.json. The
     * exported-template method below writes to the same folder kind.
     */
    public RecipeConversionResult addNewCustomPyCodeStudioTemplateToDevPlugin(String pluginId, String codeStudioId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile clusterDirectory = pluginRelFile(pluginId, "python-code-studios", codeStudioId);
            t.makeDirectory(clusterDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-code-studio-template.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, codeStudioId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom Code Studio " + codeStudioId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-code-studio-template.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, codeStudioId);
            pyFile = pyFile.replace(LABEL_REPLACEMENT, "Custom Code Studio " + codeStudioId);

            t.writeStringUTF8(new RelFile(clusterDirectory, "code_studio.py"), pyFile);
            t.writeStringUTF8(new RelFile(clusterDirectory, "code_studio.json"), jsonFile);
            t.commitV("Added custom python Code Studio template '%s'", codeStudioId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(clusterDirectory).getAbsolutePath(), pluginId, codeStudioId);
        }
    }

    /**
     * Creates python-project-standards-check-specs/<id>, with both files named
     * project_standards_check_spec.
     */
    public RecipeConversionResult addNewCustomPyProjectStandardsCheckSpecToDevPlugin(String pluginId, String projectStandardsCheckSpecId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile checkerDirectory = pluginRelFile(pluginId, "python-project-standards-check-specs", projectStandardsCheckSpecId);
            t.makeDirectory(checkerDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-project-standards-check-spec.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, projectStandardsCheckSpecId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom Project Standards Check Template " + projectStandardsCheckSpecId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-project-standards-check-spec.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, projectStandardsCheckSpecId);
            pyFile = pyFile.replace(LABEL_REPLACEMENT, "Custom Project Standards Check Template " + projectStandardsCheckSpecId);

            t.writeStringUTF8(new RelFile(checkerDirectory, "project_standards_check_spec.py"), pyFile);
            t.writeStringUTF8(new RelFile(checkerDirectory, "project_standards_check_spec.json"), jsonFile);
            t.commitV("Added custom python Project Standards Check Spec '%s'", projectStandardsCheckSpecId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(checkerDirectory).getAbsolutePath(), pluginId, projectStandardsCheckSpecId);
        }
    }

    /**
     * Creates python-fs-providers/<id> with fs-provider.py and fs-provider.json.
     */
    public RecipeConversionResult addNewCustomPyFSProviderToDevPlugin(String pluginId, String fsProviderId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile fsProviderDirectory = pluginRelFile(pluginId, "python-fs-providers", fsProviderId);
            t.makeDirectory(fsProviderDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-fs-provider.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, fsProviderId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom FS provider " + fsProviderId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-python-fs-provider.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, fsProviderId);
            pyFile = pyFile.replace(LABEL_REPLACEMENT, "Custom FS provider " + fsProviderId);

            t.writeStringUTF8(new RelFile(fsProviderDirectory, "fs-provider.py"), pyFile);
            t.writeStringUTF8(new RelFile(fsProviderDirectory, "fs-provider.json"), jsonFile);
            t.commitV("Added custom python fs provider '%s'", fsProviderId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(fsProviderDirectory).getAbsolutePath(), pluginId, fsProviderId);
        }
    }

    /**
     * Java file system providers go under java-fs-providers/<id>. The plugin folder is checked
     * inside the transaction, and the returned RelFile becomes the build.xml parent.
     */
    public RecipeConversionResult addNewCustomJavaFSProviderToDevPlugin(String pluginId, String fsProviderId, String fullClassName, AuthCtx authCtx) throws Exception {

        int classNamePos = fullClassName.lastIndexOf('.');
        if (classNamePos < 0) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER, "Invalid class name (missing package definition) : " + fullClassName);
        }
        String classPackage = fullClassName.substring(0, classNamePos);
        String className = fullClassName.substring(classNamePos + 1);

        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile pluginFolder = checkPluginFolderInTransaction(t, pluginId);
            RelFile fsProviderDirectory = pluginRelFile(pluginId, "java-fs-providers", fsProviderId);
            t.makeDirectory(fsProviderDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-fs-provider.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, fsProviderId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom FS provider " + fsProviderId);
            jsonFile = jsonFile.replace(CLASSNAME_REPLACEMENT, className);
            jsonFile = jsonFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            String javaFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-fs-provider.j");
            javaFile = javaFile.replace(ID_REPLACEMENT, fsProviderId);
            javaFile = javaFile.replace(LABEL_REPLACEMENT, "Custom FS provider " + fsProviderId);
            javaFile = javaFile.replace(CLASSNAME_REPLACEMENT, className);
            javaFile = javaFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            writeJavaFile(fsProviderDirectory, classPackage, className, javaFile, t);
            addBuildXML(pluginId, pluginFolder, "java-fs-providers/" + fsProviderId, t);
            t.writeStringUTF8(new RelFile(fsProviderDirectory, "fs-provider.json"), jsonFile);
            t.commitV("Added custom java fs provider '%s'", fsProviderId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(fsProviderDirectory).getAbsolutePath(), pluginId, fsProviderId);
        }
    }
    
    /**
     * Same scheme as the Java file system provider, under java-dialects/<id> with dialect.json.
     */
    public RecipeConversionResult addNewCustomJavaDialectToDevPlugin(String pluginId, String dialectId, String fullClassName, AuthCtx authCtx) throws Exception {

        int classNamePos = fullClassName.lastIndexOf('.');
        if (classNamePos < 0) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER, "Invalid class name (missing package definition) : " + fullClassName);
        }
        String classPackage = fullClassName.substring(0, classNamePos);
        String className = fullClassName.substring(classNamePos + 1);

        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile pluginFolder = checkPluginFolderInTransaction(t, pluginId);
            RelFile dialectDirectory = pluginRelFile(pluginId, "java-dialects", dialectId);
            t.makeDirectory(dialectDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-dialect.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, dialectId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom dialect " + dialectId);
            jsonFile = jsonFile.replace(CLASSNAME_REPLACEMENT, className);
            jsonFile = jsonFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            String javaFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-dialect.j");
            javaFile = javaFile.replace(ID_REPLACEMENT, dialectId);
            javaFile = javaFile.replace(LABEL_REPLACEMENT, "Custom dialect " + dialectId);
            javaFile = javaFile.replace(CLASSNAME_REPLACEMENT, className);
            javaFile = javaFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            writeJavaFile(dialectDirectory, classPackage, className, javaFile, t);
            addBuildXML(pluginId, pluginFolder, "java-dialects/" + dialectId, t);
            t.writeStringUTF8(new RelFile(dialectDirectory, "dialect.json"), jsonFile);
            t.commitV("Added custom java dialect '%s'", dialectId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(dialectDirectory).getAbsolutePath(), pluginId, dialectId);
        }
    }

    /**
     * Same scheme under java-expositions/<id>, plus a base.yaml resource.
     */
    public RecipeConversionResult addNewCustomJavaExpositionToDevPlugin(String pluginId, String expositionId, String fullClassName, AuthCtx authCtx) throws Exception {

        int classNamePos = fullClassName.lastIndexOf('.');
        if (classNamePos < 0) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER, "Invalid class name (missing package definition) : " + fullClassName);
        }
        String classPackage = fullClassName.substring(0, classNamePos);
        String className = fullClassName.substring(classNamePos + 1);

        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile pluginFolder = checkPluginFolderInTransaction(t, pluginId);
            RelFile expositionDirectory = pluginRelFile(pluginId, "java-expositions", expositionId);
            t.makeDirectory(expositionDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-exposition.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, expositionId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Custom exposition " + expositionId);
            jsonFile = jsonFile.replace(CLASSNAME_REPLACEMENT, className);
            jsonFile = jsonFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);

            String javaFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-exposition.j");
            javaFile = javaFile.replace(ID_REPLACEMENT, expositionId);
            javaFile = javaFile.replace(LABEL_REPLACEMENT, "Custom exposition " + expositionId);
            javaFile = javaFile.replace(CLASSNAME_REPLACEMENT, className);
            javaFile = javaFile.replace(CLASSPACKAGE_REPLACEMENT, classPackage);
            
            // The YAML template is copied without any placeholder replacement. It is then placed
            // in the same package folder as the generated class.
            String yamlFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-java-exposition.yaml");

            writeJavaFile(expositionDirectory, classPackage, className, javaFile, t);
            writeFileIntoJavaPackage(expositionDirectory, classPackage, "base.yaml", yamlFile, t);
            addBuildXML(pluginId, pluginFolder, "java-expositions/" + expositionId, t);
            t.writeStringUTF8(new RelFile(expositionDirectory, "exposition.json"), jsonFile);
            t.commitV("Added custom java exposition '%s'", expositionId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(expositionDirectory).getAbsolutePath(), pluginId, expositionId);
        }
    }

    /**
     * Adds a code env folder for one language. There is no dev-origin check, only a check inside
     * the transaction that the plugin folder exists.
     */
    public RecipeConversionResult addNewCustomCodeEnvToDevPlugin(String pluginId, CodeEnvModel.EnvLang envLang, boolean forceConda, AuthCtx authCtx) throws Exception {
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            checkPluginFolderInTransaction(t, pluginId);

            RelFile codeEnvDir = pluginRelFile(pluginId, "code-env");
            t.makeDirectory(codeEnvDir);

            // Every known language folder is checked, so a plugin can hold only one code env in
            // total. Adding an R env to a plugin that already has a Python one fails here before
            // anything new is written.
            for (CodeEnvModel.EnvLang el : CodeEnvModel.EnvLang.values()) {
                RelFile codeEnvLangDir = new RelFile(codeEnvDir, el.getFolderName());
                if (t.exists(codeEnvLangDir)) {
                    // A plugin can only have one env spec; it must be deleted before a new one can be added
                    throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER, "Dev plugin already has a code env of type " + el.name());
                }
            }

            RelFile codeEnvLangDir = new RelFile(codeEnvDir, envLang.getFolderName());
            RelFile codeEnvSpecDir = new RelFile(codeEnvLangDir, "spec");

            t.makeDirectory(codeEnvLangDir);
            t.makeDirectory(codeEnvSpecDir);

            RelFile descFile = new RelFile(codeEnvLangDir, "desc.json");
            RelFile specFile = new RelFile(codeEnvSpecDir, envLang.getPackageFileName());
            RelFile condaSpecFile = new RelFile(codeEnvSpecDir, "environment.spec");

            CodeEnvModel.AbstractPluginEnvDesc desc;
            // Only PYTHON, which starts from createNewWithDefaults, and R are supported. Any other
            // language throws after the folders are made but before the commit.
            if (envLang == CodeEnvModel.EnvLang.PYTHON) {
                desc = CodeEnvModel.PythonPluginEnvDesc.createNewWithDefaults();
            } else if (envLang == CodeEnvModel.EnvLang.R) {
                desc = new CodeEnvModel.RPluginEnvDesc();
            } else {
                throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_DEV_INVALID_COMPONENT_PARAMETER, "Unknown code env language " + envLang);
            }

            desc.forceConda = forceConda;
            desc.installCorePackages = true;

            // The descriptor object is serialised into desc.json. The package spec file, named by
            // the language, starts empty, and environment.spec is added empty only when conda is
            // forced.
            t.writeObject(descFile, desc);
            t.writeStringUTF8(specFile, "");
            if (forceConda) {
                t.writeStringUTF8(condaSpecFile, "");
            }

            t.commitV("Added custom code env '%s'", envLang);
            loadService.reloadPlugin(pluginId);
            // recipeId carries the language folder name, for example the Python one, instead of an
            // element id.
            return new RecipeConversionResult(t.resolve(codeEnvLangDir).getAbsolutePath(), pluginId, envLang.getFolderName());
        }
    }

    /**
     * Deletes the whole code-env folder, whichever language it holds, then commits and reloads.
     * Afterwards addNewCustomCodeEnvToDevPlugin can add a new env.
     */
    public void removeCustomCodeEnvFromDevPlugin(String pluginId, AuthCtx authCtx) throws Exception {
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            checkPluginFolderInTransaction(t, pluginId);

            RelFile codeEnvDir = pluginRelFile(pluginId, "code-env");
            t.deleteDirectory(codeEnvDir);
            t.commit("Removed custom code env");
            loadService.reloadPlugin(pluginId);
        }
    }

    /**
     * Creates parameter-sets/<id> with a single parameter-set.json, labelled "Parameter set <id>".
     * The commit uses a plain concatenated message.
     */
    public RecipeConversionResult addNewParameterSetToDevPlugin(String pluginId, String elementId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "parameter-sets", elementId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-parameter-set.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, elementId);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Parameter set " + elementId);

            t.writeStringUTF8(new RelFile(elementDirectory, "parameter-set.json"), jsonFile);
            t.commit("Added parameter set " + elementId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Creates apps/<name> with app.json, labelled "App template <name>".
     */
    public RecipeConversionResult addNewAppTemplateToDevPlugin(String pluginId, String appName, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "apps", appName);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-app.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, appName);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "App template " + appName);

            t.writeStringUTF8(new RelFile(elementDirectory, "app.json"), jsonFile);
            t.commitV("Added new app template '%s'", appName);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, appName);
        }
    }

    /**
     * Exports a Code Studio template into the plugin and overwrites any earlier export with the
     * same label. Staged resources, if their folder exists, are copied recursively to
     * resource/python-code-studios/<label>, and the element folder is deleted and recreated before
     * the new files are written.
     */
    public RecipeConversionResult addNewCodeStudioTemplateToDevPlugin(String pluginId, String label, AuthCtx authCtx, CodeStudioTemplate template, File resourcesStageDir) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            if (resourcesStageDir.exists()) {
                NativeFS srcFolderFS = NativeFS.from(resourcesStageDir).build();
                RelFile dstFolder = pluginRelFile(pluginId, "resource", "python-code-studios", label);
                // if resource folder already exists, simple make sure the previous content is removed first
                if (t.exists(dstFolder)) {
                    t.deleteDirectory(dstFolder);
                }
                FSUtils.newRecursiveCopy().from(srcFolderFS, new RelFile()).to(t, dstFolder).run();
            }
            
            RelFile elementDirectory = pluginRelFile(pluginId, "python-code-studios", label);
            if (t.exists(elementDirectory)) {
                t.deleteDirectory(elementDirectory);
            }
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-exported-code-studio-template.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, label);
            jsonFile = jsonFile.replace(LABEL_REPLACEMENT, "Code Studio template " + label);
            // A blank or null short description becomes an empty string in the descriptor.
            jsonFile = jsonFile.replace(DESCRIPTION_REPLACEMENT, StringUtils.defaultIfBlank(template.shortDesc, ""));

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-exported-code-studio-template.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, label);
            pyFile = pyFile.replace(LABEL_REPLACEMENT, "Code Studio template " + label);
            // The template's blocks are pretty-printed as JSON and every backslash is doubled
            // before the text replaces __TEMPLATE_BLOCKS__ in the Python file.
            pyFile = pyFile.replace(TEMPLATE_BLOCKS_REPLACEMENT, JSON.pretty(template.getParamsAs(BlockBasedCodeStudioTemplateParams.class).blocks).replace("\\", "\\\\"));

            t.writeStringUTF8(new RelFile(elementDirectory, "code_studio.py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "code_studio.json"), jsonFile);
            t.commitV("Added new Code Studio template '%s'", label);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, label);
        }
    }

    /**
     * Creates sample-datasets/<label>. The id token receives the plugin id, and the label token
     * receives the label.
     */
    public RecipeConversionResult addNewCustomSampleDatasetToDevPlugin(String pluginId, String label, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, "sample-datasets", label);
            t.makeDirectory(elementDirectory);
            
            // The first version is "v1". It names the data folder, through SampleDatasetsService,
            // the versioned config file and the version token in both descriptors.
            String initialVersion = "v1";
            RelFile dataDirectory = pluginRelFile(pluginId, "sample-datasets", label, SampleDatasetsService.getDataFolderName(initialVersion));
            t.makeDirectory(dataDirectory);
            
            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-sample-dataset.json")
                    .replace(ID_REPLACEMENT, pluginId)
                    .replace(LABEL_REPLACEMENT, label)
                    .replace(VERSION_REPLACEMENT, initialVersion);
            t.writeStringUTF8(new RelFile(elementDirectory, "dataset.json"), jsonFile);
            
            String configFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-sample-dataset-config.json")
                    .replace(ID_REPLACEMENT, pluginId)
                    .replace(VERSION_REPLACEMENT, initialVersion);
            t.writeStringUTF8(new RelFile(elementDirectory, SampleDatasetsService.getConfigFileName(initialVersion)), configFile);
            
            // The bundled sample CSV is copied unchanged into the data folder.
            t.writeStringUTF8(new RelFile(dataDirectory, "sample.csv"), DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-sample-dataset.csv"));
            
            t.commitV("Added new custom file resource dataset component '%s'", pluginId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, label);
        }
    }

    /**
     * Read-only lookup that builds a result for an existing element. elementKind is the folder
     * name, for example "custom-recipes", and the element folder itself is not checked for
     * existence.
     */
    public RecipeConversionResult getRecipeConversionResult(String pluginId, String elementKind, String elementId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);

        try (Transaction t = getTransactionProvider(pluginId).beginRead()) {
            RelFile elementDirectory = pluginRelFile(pluginId, elementKind, elementId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, elementId);
        }
    }

    /**
     * Creates guardrail.py and guardrail.json in the guardrails service's folder, with only the id
     * token replaced.
     */
    public RecipeConversionResult addGuardrailToDevPlugin(String pluginId, String guardrailId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, guardrailsService.getFolderName(), guardrailId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-guardrail.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, guardrailId);

            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-guardrail.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, guardrailId);

            t.writeStringUTF8(new RelFile(elementDirectory, "guardrail.py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "guardrail.json"), jsonFile);
            t.commitV("Added new guardrail '%s'", guardrailId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, guardrailId);
        }
    }

    /**
     * Uses the caller's template when it is not blank and the bundled one otherwise. The id token
     * is replaced in either case, and the descriptor always comes from bootstrap-agent.json.
     */
    public RecipeConversionResult addAgentToDevPlugin(String pluginId, String agentId, String template, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, agentsService.getFolderName(), agentId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-agent.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, agentId);
            
            String pyFile;
            if (StringUtils.isBlank(template)) {
                pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-agent.py");
            } else {
                pyFile = template;
            }
            pyFile = pyFile.replace(ID_REPLACEMENT, agentId);

            t.writeStringUTF8(new RelFile(elementDirectory, "agent.py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "agent.json"), jsonFile);
            t.commitV("Added new agent '%s'", agentId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, agentId);
        }
    }

    /**
     * Creates tool.py and tool.json in the agent tools service's folder.
     */
    public RecipeConversionResult addAgentToolToDevPlugin(String pluginId, String toolId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, agentToolsService.getFolderName(), toolId);
            t.makeDirectory(elementDirectory);

            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-agent-tool.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, toolId);
            
            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-agent-tool.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, toolId);
            
            t.writeStringUTF8(new RelFile(elementDirectory, "tool.py"), pyFile);
            t.writeStringUTF8(new RelFile(elementDirectory, "tool.json"), jsonFile);
            t.commitV("Added new agent tool '%s'", toolId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, toolId);
        }
    }

    /**
     * For plugin "my-plugin" and block "my-block", block.json goes into the block folder, and the
     * code goes to python-lib/myplugin/custom_structured_agent_block_my_block.py. That is the
     * package the EMPTY creation mode sets up.
     */
    public RecipeConversionResult addAgentBlockToDevPlugin(String pluginId, String blockId, AuthCtx authCtx) throws Exception {
        checkPluginFolder(pluginId);
        try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
            RelFile elementDirectory = pluginRelFile(pluginId, blocksGraphBlocksService.getFolderName(), blockId);
            t.makeDirectory(elementDirectory);

            String pluginPackageName = toPythonModuleName(pluginId);
            String blockPackageName = blockId.replace("-", "_");
            
            String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-structured-agent-block.json");
            jsonFile = jsonFile.replace(ID_REPLACEMENT, blockId);
            jsonFile = jsonFile.replace(ID_PACKAGE_REPLACEMENT, blockPackageName);
            jsonFile = jsonFile.replace(PLUGIN_PACKAGE_REPLACEMENT, pluginPackageName);
            
            String pyFile = DKUIOUtils.getResourceFileContent(getClass(), "bootstrap-structured-agent-block.py");
            pyFile = pyFile.replace(ID_REPLACEMENT, blockId);
            
            // write the block description
            t.writeStringUTF8(new RelFile(elementDirectory, "block.json"), jsonFile);
            // write the block code in plugin python-lib
            t.writeStringUTF8(new RelFile(pluginRelFile(pluginId, "python-lib"), pluginPackageName, "custom_structured_agent_block_" + blockPackageName + ".py"), pyFile);
            t.commitV("Added new structured agent block '%s'", blockId);
            loadService.reloadPlugin(pluginId);
            return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, blockId);
        }
    }

    /**
     * The caller names both template resources. toolId serves as the model id, and the files are
     * always llm.py and llm.json.
     */
    public RecipeConversionResult addCustomLLMToDevPlugin(String pluginId, String toolId, AuthCtx authCtx, String jsonModelTemplate, String pythonModelTemplate) throws Exception {
    	checkPluginFolder(pluginId);
    	try (RWTransaction t = getTransactionProvider(pluginId).beginWrite(authCtx)) {
    		RelFile elementDirectory = pluginRelFile(pluginId, pythonLLMsService.getFolderName(), toolId);
    		t.makeDirectory(elementDirectory);
    		
    		String jsonFile = DKUIOUtils.getResourceFileContent(getClass(), jsonModelTemplate);
    		jsonFile = jsonFile.replace(ID_REPLACEMENT, toolId);
    		
    		String pyFile = DKUIOUtils.getResourceFileContent(getClass(), pythonModelTemplate);
    		pyFile = pyFile.replace(ID_REPLACEMENT, toolId);
    		
    		t.writeStringUTF8(new RelFile(elementDirectory, "llm.py"), pyFile);
    		t.writeStringUTF8(new RelFile(elementDirectory, "llm.json"), jsonFile);
    		t.commitV("Added new custom model '%s'", toolId);
    		loadService.reloadPlugin(pluginId);
    		return new RecipeConversionResult(t.resolve(elementDirectory).getAbsolutePath(), pluginId, toolId);
    	}
    }

    /**
     * Initialised when the class loads, before any instance method runs, so its position at the
     * end of the class has no effect.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.plugins.dev");
}
