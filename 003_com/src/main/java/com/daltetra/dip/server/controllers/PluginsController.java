/*
 * Spring controller for the plugin endpoints under /api/plugins. It covers reading plugin info and
 * settings, installing, uploading, cloning, removing, switching code envs, listing presets,
 * running plugin Python "do" calls and reporting usages. Each handler first opens a short read or
 * write transaction, resolves the logged-in user and checks privileges there. The heavier store,
 * setup or usage work runs after that transaction has closed, except for preset listing, which
 * does everything inside it. Results are written as JSON, or returned through @ResponseBody. The
 * only state shared across requests is the injected services and the static logger.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dataflow.cde.CDEImageBuilderService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginExtraInfo;
import com.daltetra.dip.plugins.PluginRequirementService;
import com.daltetra.dip.plugins.PluginSettingsAccessService;
import com.daltetra.dip.plugins.PluginSetupPythonKernel;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.PluginsSetupService;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.model.StorePluginsList;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.ParameterSetDesc;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.plugins.presets.PluginPreset;
import com.daltetra.dip.scheduler.runnables.DSSRunnableDesc;
import com.daltetra.dip.scheduler.runnables.DSSRunnablesService;
import com.daltetra.dip.scheduler.runnables.LoadedRunnable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class PluginsController extends DIPInternalControllerBase {

    /**
     * Spring injects these services and nothing reassigns them, so the synchronized handlers below
     * only serialize calls against each other on this controller instance.
     */
    @Autowired
    UIAuthService authService;
    @Autowired
    TransactionService transactionService;
    @Autowired
    IPluginsRegistryService pluginsRegistry;
    @Autowired
    PluginsLoadService pluginsLoadService;
    @Autowired
    PluginRequirementService pluginRequirementService;
    @Autowired
    PluginStoreService pluginStoreService;
    @Autowired
    DevPluginsService devPluginsService;
    @Autowired
    PluginsSetupService pluginsSetupService;
    @Autowired
    IPermissionsService permissionsService;
    @Autowired
    DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired
    AutomationNodeCodeEnvsService automationNodeEnvsService;
    @Autowired
    PluginSettingsAccessService pluginSettingsAccessService;
    @Autowired
    PluginParameterSetsService pluginPresetsService;
    @Autowired
    PluginUsagesInspector pluginUsagesInspector;
    @Autowired
    DSSRunnablesService runnablesService;
    @Autowired
    FutureService futureService;
    @Autowired
    private CDEImageBuilderService cdeImageBuilderService;

    /**
     * Response bundle written by the get endpoint. It pairs the registry descriptor with the
     * settings the caller may see and the store entry, if there is one.
     */
    public static class PluginInfo {
        public final InstalledPluginDesc installedDesc;
        public final PluginSettingsAccessService.PluginUISettings settings;
        /**
         * Derived once in the constructor, so it always matches the installedDesc passed in.
         */
        public final PluginExtraInfo extraInfo; // Computed from installedDesc
        /**
         * Null when the store has no entry for the plugin, because get passes orElse(null).
         */
        public final StorePluginsList.StorePlugin storeDesc;

        public PluginInfo(InstalledPluginDesc installedDesc,
                PluginSettingsAccessService.PluginUISettings settings, StorePluginsList.StorePlugin storeDesc) {
            this.installedDesc = installedDesc;
            this.settings = settings;
            this.extraInfo = new PluginExtraInfo(installedDesc);
            this.storeDesc = storeDesc;
        }
    }

    @AuditedCall({"msgType", "admin-plugins-get"})
    @RequestMapping("/api/plugins/get")
    public synchronized void get(HttpServletRequest req, HttpServletResponse resp,
                @RequestParam String pluginId,
                @RequestParam(required = false) String projectKey) throws Exception {
        // These are assigned inside the read transaction and used after it closes, so the JSON is
        // written without holding the transaction.
        InstalledPluginDesc installedDesc;
        StorePluginsList.StorePlugin storeDesc;
        PluginSettingsAccessService.PluginUISettings settings;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            installedDesc = pluginsRegistry.getInstalledDesc(pluginId);
            storeDesc = pluginStoreService.getStorePluginDesc(pluginId).orElse(null);
            // The caller is never rejected here. Privileges only decide whether real settings or
            // an empty settings object are returned.
            boolean canAdminPlugin = this.permissionsService.hasPluginPrivilege(authCtx, pluginId, Privileges.PluginLevelPrivilegeType.ADMIN);
            boolean canAdminProject = StringUtils.isNotBlank(projectKey) && this.permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            // canAdminProject is already false for a blank projectKey, so this reduces to "neither
            // plugin admin nor project admin". For example, a non-plugin-admin who passes
            // projectKey "P" and holds ADMIN on P gets the stored settings. The same user with no
            // projectKey gets an empty PluginUISettings.
            if (!canAdminPlugin && (!StringUtils.isNotBlank(projectKey) || !canAdminProject)) {
                settings = new PluginSettingsAccessService.PluginUISettings();
            } else {
                settings = this.pluginSettingsAccessService.get(authCtx, pluginId, projectKey);
            }
        }
        PluginInfo ret = new PluginInfo(installedDesc, settings, storeDesc);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "admin-plugins-list"})
    @RequestMapping("/api/plugins/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, boolean forceFetch) throws Exception {
        DSSAuthCtx liu;
        try (Transaction ignored = transactionService.beginRead()) {
            liu = (DSSAuthCtx) authService.getMandatoryUser(req);
        }
        // A forced fetch refreshes the store state for this user before the list is read, so the
        // list reflects it.
        if (forceFetch) {
            pluginStoreService.forceFetch(liu);
        }

        writeJSON(resp, pluginStoreService.getStateList(liu));
    }

    /**
     * Only a logged-in user is required. The list comes from loaded plugins, not from the store,
     * so plugins that are installed but not loaded never appear.
     */
    @AuditedCall({"msgType", "admin-plugins-list"})
    @RequestMapping("/api/plugins/list-plugins-with-presets")
    @ResponseBody
    public synchronized List<PluginStoreService.PluginStateInfo> listPresetable(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<PluginStoreService.PluginStateInfo> presetablePluginDescs = Lists.newArrayList();

        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        for (InstalledPluginDesc desc : pluginsRegistry.getLoadedPlugins()) {
            // A plugin qualifies only if it declares at least one custom parameter set. Plugins
            // with none are left out entirely.
            if (!desc.customParameterSets.isEmpty()) {
                PluginStoreService.PluginStateInfo info = PluginStoreService.PluginStateInfo.fromInstalled(desc);
                presetablePluginDescs.add(info);
            }
        }
        return presetablePluginDescs;
    }

    @AuditedCall({"msgType", "admin-plugin-install-from-store", "pluginId", "${pluginId}"})
    @RequestMapping("/api/plugins/install-from-store")
    public void install(HttpServletRequest req, HttpServletResponse resp, String pluginId, boolean update) throws Exception {
        // The admin check runs on the request before the user is fetched. A non-admin therefore
        // fails before any download starts.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            authCtx = authService.getUser(req);
        }
        // Download and install run outside the read transaction. The update flag is passed through
        // to the store service unchanged.
        writeJSON(resp, pluginStoreService.downloadAndInstall(pluginId, authCtx, update));
    }

    @AuditedCall({"msgType", "admin-plugin-upload"})
    @RequestMapping(value = "/api/plugins/upload", method = RequestMethod.POST)
    public void uploadPlugin(HttpServletRequest req,
                             HttpServletResponse resp,
                             @RequestParam("file") MultipartFile filePart,
                             @RequestParam boolean isUpdate) throws Exception {
        logger.info("Uploading new plugin from file " + filePart.getOriginalFilename());

        // Resolved inside the transaction and kept for the install call, which runs after the
        // transaction has closed.
        AuthCtx liu = null;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(liu);
        }

        // Once the copy succeeds, the temp folder is not closed here. It is handed, holding the
        // uploaded archive, to startUploadAndInstall, which receives its lifetime.
        AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-uploads");
        try {
            // The upload stream is written to the archive location that the store service derives
            // from the temp folder. The install step then reads it from that same place.
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), pluginStoreService.getPluginArchive(tmpDir));
        } catch (Exception e) {
            // On a failed copy nothing takes ownership of the folder, so it is closed here before
            // rethrowing. The partial upload does not stay on disk.
            tmpDir.close();
            throw e;
        }

        logger.info("Plugin received, installing it");
        writeJSON(resp, pluginStoreService.startUploadAndInstall(tmpDir, liu, isUpdate));
    }

    @AuditedCall({"msgType", "admin-plugin-clone"})
    @RequestMapping(value = "/api/plugins/clone", method = RequestMethod.POST)
    public void clonePlugin(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String repository,
                            @RequestParam String checkout,
                            @RequestParam String path,
                            @RequestParam boolean isUpdate) throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(user);
        }
        // The clone and install are started outside the transaction, with the repository, checkout
        // and path strings passed on as received.
        writeJSON(resp, pluginStoreService.startCloneAndInstall(repository, checkout, path, user, isUpdate));
    }

    /**
     * This overload shares the clonePlugin name but serves move-to-dev. It only takes a pluginId
     * and requires an admin.
     */
    @AuditedCall({"msgType", "admin-move-plugin-to-dev"})
    @RequestMapping(value = "/api/plugins/move-to-dev", method = RequestMethod.POST)
    public void clonePlugin(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(user);
        }
        // The _NT call is made after the read transaction has closed.
        writeJSON(resp, pluginStoreService.movePluginToDev_NT(pluginId));
    }

    @AuditedCall({"msgType", "plugindev-dss-restart"})
    @RequestMapping("/api/plugins/trigger-restart")
    public void triggerRestart(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Only an admin reaches the exit. The JVM then terminates with status 1, so no response
        // body is ever written.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            System.exit(1);
        }
    }

    @AuditedCall({"msgType", "plugindev-use-venv", "pluginId", "${pluginId}", "envName", "${envName}"})
    @RequestMapping("/api/plugins/use-code-env")
    public synchronized void useCodeEnv(HttpServletRequest req,
                                        HttpServletResponse resp,
                                        @RequestParam String pluginId,
                                        @RequestParam(required = false) String envName) throws Exception {
        // The previous env name is captured before the overwrite, so it can be compared after
        // commit to decide whether a rebuild is needed.
        String oldEnvName = null;
        AuthCtx authCtx;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            // Requires plugin-level ADMIN. Unlike get, a lack of privilege throws rather than
            // degrading the response.
            permissionsService.checkPluginPrivileges(authCtx, pluginId, Privileges.PluginLevelPrivilegeType.ADMIN);
            PluginSettings settings = pluginsRegistry.getSettings(pluginId);
            oldEnvName = settings.codeEnvName;
            // envName is optional. When it is absent, the plugin's code env setting is set to
            // null.
            settings.codeEnvName = envName;
            pluginsRegistry.setSettings(pluginId, settings);
            t.commit("Changed code env on plugin " + pluginId);
        }

        // StringUtils.equals is null-tolerant: null to null counts as unchanged, and null to
        // "py39" counts as changed. A rebuild is considered only after the settings change has
        // been committed. When no rebuild starts, the handler writes no response body.
        if (!StringUtils.equals(envName, oldEnvName) && cdeImageBuilderService.shouldRebuildCDEOnPluginCodeEnvChange(pluginId)) {
            writeJSON(resp, cdeImageBuilderService.startManualImageBuild(authCtx, new DKUtils.SmartLogTailBuilder(), new InfoMessage.InfoMessages(), true));
        }
    }

    @AuditedCall({"msgType", "admin-plugin-save-settings", "pluginId", "${pluginId}"})
    @RequestMapping("/api/plugins/save-settings")
    public void savePluginSettings(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String pluginId,
            @RequestParam(required = false) String projectKey,
            @RequestParam String data) throws Exception {
        AuthCtx authCtx;
        PluginSettingsAccessService.PluginSettingsSaveResult ret;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            // The data parameter must be JSON matching PluginUISettings. It is parsed and saved
            // inside the write transaction, and save is left to enforce who may change what.
            ret = pluginSettingsAccessService.save(authCtx, pluginId, projectKey, JSON.parse(data, PluginSettingsAccessService.PluginUISettings.class));
            t.commit("Saved settings on plugin " + pluginId);
        }
        // Post-save actions run only after the commit, using the result returned by save.
        writeJSON(resp, pluginSettingsAccessService.handleSavePostActions(authCtx, ret, null));
    }

    /**
     * One preset entry shown to the caller, limited to its name and description.
     */
    public static class PluginPresetItem {
        public String name;
        public String description;
    }

    /**
     * Response of list-accessible-presets. The inline parameter lists stay null unless
     * definableInline is true. presets starts empty, so it serializes as an empty list rather than
     * null.
     */
    public static class PluginPresetItems {
        public boolean definableInline;
        public List<ParamDesc> inlineParams;
        public List<ParamDesc> inlinePluginParams;
        public List<PluginPresetItem> presets = Lists.newArrayList();
    }

    @AuditedCall({"msgType", "plugin-get-presets", "pluginId", "${pluginId}", "elementId", "${elementId}"})
    @RequestMapping("/api/plugins/list-accessible-presets")
    public synchronized void listAccessiblePresets(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String pluginId,
            @RequestParam(required = false) String projectKey,
            @RequestParam String elementId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            // The preset type key is built from both ids. For example, pluginId "geo" with
            // elementId "conn" gives "parameter-set-geo-conn". Presets are matched against this
            // exact string below.
            String elementType = "parameter-set-" + pluginId + "-" + elementId;
            LoadedParameterSet loadedParameterSet = this.pluginPresetsService.getOrNull(elementType);

            // An unknown plugin/element pair yields no loaded parameter set and is rejected before
            // any settings are read.
            if (loadedParameterSet == null) {
                throw new IllegalArgumentException("Unknown preset type");
            }
            ParameterSetDesc parameterSetDesc = loadedParameterSet.desc;
            // Settings are resolved for this user and projectKey, which may be null. The resolved
            // settings supply the presets scanned below.
            PluginSettings settings = new PluginSettingsResolver(authCtx, projectKey).getAndMergePluginSettings(pluginId);

            PluginPresetItems ret = new PluginPresetItems();
            // Inline definition is a separate privilege on the parameter set. Without it, the
            // caller sees only named presets and no parameter descriptors.
            ret.definableInline = this.permissionsService.hasPluginParameterSetPrivilege(authCtx, pluginId, loadedParameterSet.id, Privileges.PluginParameterSetLevelPrivilegeType.INLINE);
            if (ret.definableInline) {
                ret.inlineParams = parameterSetDesc.params;
                ret.inlinePluginParams = parameterSetDesc.pluginParams;
            }
            // A preset is listed only if its type matches this element and the user holds USE on
            // that named preset in this project context. Presets of other parameter sets are
            // skipped.
            for (PluginPreset preset : settings.presets) {
                if (elementType.equals(preset.type) &&
                        this.permissionsService.hasPluginPresetPrivilege(authCtx, pluginId, projectKey, preset.name, elementId, Privileges.PluginPresetLevelPrivilegeType.USE)) {
                    PluginPresetItem item = new PluginPresetItem();
                    item.name = preset.name;
                    item.description = preset.description;
                    ret.presets.add(item);
                }
            }

            writeJSON(resp, ret);
        }
    }

    @AuditedCall({"msgType", "admin-plugin-install-requirements", "pluginId", "${pluginId}"})
    @RequestMapping("/api/plugins/install-requirements")
    public void installRequirements(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String pluginId, @RequestParam PluginRequirementService.DependencySystem type) throws Exception {
        // Both an admin check and a mandatory user are required. The user is kept for the install
        // call, which runs after the transaction has closed.
        AuthCtx liu = null;
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            liu = authService.getMandatoryUser(req);
        }

        // Throws a coded not-installed error for unknown plugins before any requirement
        // installation is attempted.
        InstalledPluginDesc installedDesc = getInstalledPluginDesc(pluginsRegistry, pluginId);
        writeJSON(resp, pluginRequirementService.installRequirements(installedDesc, type, liu));
    }

    @AuditedCall({"msgType", "plugin-python-do", "pluginId", "${pluginId}", "componentId", "${componentId}"})
    @RequestMapping("/api/plugins/call-python-do")
    public void callPythonDo(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required = false, defaultValue="") String sessionId,
            @RequestParam String pluginId,
            @RequestParam String componentId,
            @RequestParam(required = false) String projectKey,
            @RequestParam(required = false) String clusterId,
            @RequestParam(value = "part", required = false, defaultValue="") String partStr,
            @RequestParam("config") String configStr,
            @RequestParam(value="payload", required = false, defaultValue="") String payloadStr,
            @RequestParam(value="recipeConfig", required = false, defaultValue="") String recipeConfigStr) throws Exception {
        AuthCtx liu;
        PluginsSetupService.CallPythonDoContext callPythonDoContext;
        List<PluginSetupPythonKernel.DoRequestInput> recipeRequestInputs;
        // Privileges and recipe inputs are settled inside the read transaction. The Python call
        // itself runs after it has closed.
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);

            // The context is chosen by precedence. A non-blank projectKey wins and needs
            // WRITE_CONF on the project. Otherwise a non-blank clusterId needs UPDATE on the
            // cluster. With neither, the context is inferred from the component. A request that
            // carries both keys is therefore treated as project-scoped only.
            if (StringUtils.isNotBlank(projectKey)) {
                permissionsService.checkProjectPrivileges(liu, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                callPythonDoContext = PluginsSetupService.CallPythonDoContext.IN_PROJECT;
            } else if (StringUtils.isNotBlank(clusterId)) {
                permissionsService.checkClusterPrivileges(liu, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);
                callPythonDoContext = PluginsSetupService.CallPythonDoContext.IN_CLUSTER;
            } else {
                callPythonDoContext = inferPythonContextAndCheckRights((DSSAuthCtx) liu, pluginId, componentId);
            }

            // A blank recipeConfig gives null, which is still passed to buildDoRequestInputs, so
            // that method decides the inputs for the no-recipe case.
            SerializedRecipe recipeConfig = StringUtils.isNotBlank(recipeConfigStr) ? JSON.parse(recipeConfigStr, SerializedRecipe.class) : null;
            recipeRequestInputs = pluginsSetupService.buildDoRequestInputs(recipeConfig);
        }

        // A blank config or payload is passed on as null rather than as an empty JSON object.
        JsonObject config = StringUtils.isNotBlank(configStr) ? JSON.parse(configStr, JsonObject.class) : null;
        JsonObject payload = StringUtils.isNotBlank(payloadStr) ? JSON.parse(payloadStr, JsonObject.class) : null;
        // An empty part selects MAIN. Any other value must be an exact SetupPart constant name, or
        // valueOf throws IllegalArgumentException.
        PluginsSetupService.SetupPart setupPart = StringUtils.isNotBlank(partStr) ? PluginsSetupService.SetupPart.valueOf(partStr) : PluginsSetupService.SetupPart.MAIN;

        Callable<PluginsSetupService.SetupData> callable;
        callable = pluginsSetupService.callPythonDo(sessionId, config, payload, pluginId, componentId, liu, projectKey, recipeRequestInputs, setupPart, callPythonDoContext);
        // The callable is run synchronously on the request thread. Its SetupData is written only
        // after the Python side returns.
        writeJSON(resp, callable.call());
    }

    /**
     * Used only when neither projectKey nor clusterId is given. It looks the component up among
     * all runnables to decide which privilege applies.
     */
    private PluginsSetupService.CallPythonDoContext inferPythonContextAndCheckRights(DSSAuthCtx user, String pluginId, String componentId) throws DKUSecurityException {
        Optional<PluginsSetupService.SetupableComponentLoadedDesc> matchingComponent = PluginsSetupService.getMatchingComponent(pluginId, componentId, new ArrayList<>(runnablesService.listRunnables()));
        // Components declaring a project-creator macro role only need the right to create projects
        // from macros, not plugin admin.
        if (hasProjectCreationMacroRole(matchingComponent)) {
            PluginsSetupService.CallPythonDoContext callPythonDoContext;
            permissionsService.checkCanCreateProjectFromMacro(user);
            callPythonDoContext = PluginsSetupService.CallPythonDoContext.IN_PROJECT_CREATOR;
            return callPythonDoContext;
        }
        // Any other component, including one that matches no runnable, requires plugin-level ADMIN
        // and runs with context NONE.
        permissionsService.checkPluginPrivileges(user, pluginId, Privileges.PluginLevelPrivilegeType.ADMIN);
        return PluginsSetupService.CallPythonDoContext.NONE;
    }

    /**
     * An empty Optional gives false. The cast relies on the match having come from the runnables
     * list built in the caller.
     */
    private boolean hasProjectCreationMacroRole(Optional<PluginsSetupService.SetupableComponentLoadedDesc> matchingRunnable) {
        return matchingRunnable.isPresent() && ((LoadedRunnable) matchingRunnable.get()).getDesc().macroRoles.stream()
                .anyMatch(macroRoleDef -> DSSRunnableDesc.MacroRoleDef.Type.PROJECT_CREATOR.equals(macroRoleDef.type));
    }

    @AuditNotNeeded
    @RequestMapping("/api/plugins/get-lib-folders")
    public void getLibFolders(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId) throws Exception {
        // A logged-in user without code rights is rejected before any folder path is resolved.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            authCtx.failIfNoSafeCode("You are not allowed to use code-related functions");
        }
        // The folder paths are resolved after the transaction has closed.
        writeJSON(resp, new LibFolders(pluginsRegistry, pluginId));
    }

    public static class LibFolders {
        public String pythonLib;
        public String lib;
        public String resource;

        /**
         * Each field holds an absolute filesystem path taken from the registry for this pluginId.
         */
        public LibFolders(IPluginsRegistryService pluginsRegistry, String pluginId) {
            pythonLib = pluginsRegistry.getPluginPythonlibFolder(pluginId).getAbsolutePath();
            lib = pluginsRegistry.getPluginJavalibFolder(pluginId).getAbsolutePath();
            resource = pluginsRegistry.getPluginResourceFolder(pluginId).getAbsolutePath();
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/plugins/get-usages")
    public void getUsages(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String pluginId,
                                @RequestParam(required = false) @Nullable String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) { // no permission check here
            authCtx = authService.getMandatoryUser(req);
        }
        // Both the user and the optional projectKey are passed through, so the inspector works
        // with the caller's context.
        writeJSON(resp, pluginUsagesInspector.getUsages(authCtx, projectKey, pluginId));
    }

    @AuditNotNeeded
    @RequestMapping("/api/plugins/prepare-delete")
    @ResponseBody
    public FutureResponse<PluginUsagesInspector.PluginUsages.PluginUsagesStatistics> prepareDelete(
            HttpServletRequest req,
            @RequestParam String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Admin only. The plugin must also exist and be deletable before any background work
            // is started.
            permissionsService.checkAdmin(authCtx);
        }
        InstalledPluginDesc installedDesc = getInstalledPluginDesc(pluginsRegistry, pluginId);
        PluginValidatorHelper.checkDeletablePlugin(installedDesc);

        // The usage scan runs as a background future, and the caller receives a FutureResponse to
        // poll. The type token tells the future service the generic response type to produce.
        return futureService.runFuture(new SimpleFutureThread<PluginUsagesInspector.PluginUsages.PluginUsagesStatistics>(authCtx, "plugin-usages") {
            @Override
            protected PluginUsagesInspector.PluginUsages.PluginUsagesStatistics compute() {
                return pluginUsagesInspector.getUsages(pluginId).getStatistics();
            }

            @Override
            public FuturePayload getPayload() {
                // The label shown to clients while the future is running.
                return FuturePayload.newSimple("plugin_usages", "Computing plugin usages");
            }
        }, 0L, new TypeToken<FutureResponse<PluginUsagesInspector.PluginUsages.PluginUsagesStatistics>>(){});
    }

    @AuditNotNeeded
    @RequestMapping("/api/plugins/delete")
    public void delete(HttpServletRequest req,
                        HttpServletResponse resp,
                        @RequestParam String pluginId,
                        @RequestParam(required = false, defaultValue = "false") boolean force) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }
        InstalledPluginDesc installedDesc = getInstalledPluginDesc(pluginsRegistry, pluginId);
        // These checks come first, so a missing or non-deletable plugin fails even when force is
        // true.
        PluginValidatorHelper.checkDeletablePlugin(installedDesc);

        // Without force, any recorded usage blocks deletion with a coded error. With force, the
        // usage scan is skipped entirely and removal proceeds.
        if (!force) {
            PluginUsagesInspector.PluginUsages usages = pluginUsagesInspector.getUsages(pluginId);
            if (!usages.usages.isEmpty()) {
                throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_USED_PLUGIN_DELETION,
                        "The plugin " + pluginId + " is used; its deletion may be forced");
            }
        }

        // Removal runs outside the read transaction, using the admin's context.
        writeJSON(resp, pluginStoreService.remove(pluginId, authCtx));
    }

    @AuditNotNeeded
    @RequestMapping("/api/plugins/can-admin-plugin")
    public void canAdminPlugin(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Only a logged-in user is required. The privilege check runs after the transaction has
        // closed, and the response is a bare JSON boolean.
        boolean canAdminPlugin = this.permissionsService.hasPluginPrivilege(authCtx, pluginId, Privileges.PluginLevelPrivilegeType.ADMIN);
        writeJSON(resp, canAdminPlugin);
    }

    /**
     * Shared lookup that turns a null registry result into a coded not-installed error. Callers
     * can therefore rely on a non-null descriptor.
     */
    public static InstalledPluginDesc getInstalledPluginDesc(IPluginsRegistryService pluginsRegistry, String pluginId)
            throws CodedException {
        InstalledPluginDesc installedDesc = pluginsRegistry.getInstalledDesc(pluginId);
        if (installedDesc == null) {
            throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Plugin " + pluginId + " was not found");
        }
        return installedDesc;
    }

    /**
     * Logger used by the upload endpoint to record receipt of the file and the start of
     * installation.
     */
    private static Logger logger = Logger.getLogger("dku.plugins.controller");
}
