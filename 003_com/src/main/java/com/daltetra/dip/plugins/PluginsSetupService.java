/*
 * Runs Python setup code for plugin component forms and app tiles, each in a kernel session that
 * stays open across several interactive calls. callPythonDo looks up a cached session by id or,
 * failing that, createSession builds one under a per-id lock. Building one resolves the component
 * description (a real plugin component, or a synthetic one for an app tile or app-as-recipe),
 * picks the setup code, issues an API ticket, starts a kernel and sends it the code. Sessions live
 * in a Guava cache that holds at most 100 entries and drops those idle for 5 minutes; each removal
 * closes the link, kills the kernel and expires the ticket. The Callable returned for each call
 * sends one request at a time on a session's link and drops the session when the link fails.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.agents.blocks.custom.CustomBlocksGraphBlocksService;
import com.daltetra.dip.agents.tools.custom.CustomAgentToolsService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPreprocessorService;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.cluster.PythonPluginClustersService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockService;
import com.daltetra.dip.codestudio.component.PythonPluginCodeStudioTemplateService;
import com.daltetra.dip.coremodel.AppHomepageTile;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.exposition.custom.CustomExpositionsService;
import com.daltetra.dip.formats.custom.CustomJavaFormatsService;
import com.daltetra.dip.formats.custom.CustomPythonFormatsService;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.io.SocketBlockLinkIOException;
import com.daltetra.dip.llm.governance.custom.CustomGuardrailsService;
import com.daltetra.dip.metrics.checks.CustomPythonChecksService;
import com.daltetra.dip.metrics.probes.CustomPythonProbesService;
import com.daltetra.dip.metrics.probes.CustomSQLProbesService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.LoadedPluginDesc;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projectstandards.component.PythonPluginProjectStandardsService;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.savedmodels.agents.CustomAgentsService;
import com.daltetra.dip.scheduler.runnables.CustomJavaRunnablesService;
import com.daltetra.dip.scheduler.runnables.CustomPythonRunnablesService;
import com.daltetra.dip.scheduler.steps.PythonPluginStepsService;
import com.daltetra.dip.scheduler.triggers.PythonPluginTriggersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.sql.CustomJavaDialectsService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.daltetra.dip.webapps.plugins.LoadedCustomWebApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * As a Spring service bean, its constructor builds the one session cache and cleanup timer that
 * every request thread shares through this instance.
 */
@Service
public class PluginsSetupService {
    /**
     * Registry queried for installed plugin descriptions, plugin settings, and the resource and
     * Python library folders handed to each kernel.
     */
    @Autowired
    private IPluginsRegistryService pluginsService;

    /**
     * From here on, each component service's list() adds loaded descriptions to the candidates
     * that getComponentDesc searches by plugin id and component id.
     */
    @Autowired private CustomCodeRecipesService customCodeRecipesService;
    @Autowired private CustomPythonDatasetsService customPythonDatasetsService;
    @Autowired private CustomJavaDatasetsService customJavaDatasetsService;
    @Autowired private CustomPythonProbesService customPythonProbesService;
    @Autowired private CustomPythonExportersService customPythonExporterService;
    @Autowired private CustomJavaExportersService customJavaExporterService;
    @Autowired private CustomPythonChecksService customPythonChecksService;
    @Autowired private CustomSQLProbesService customSQLProbesService;
    @Autowired private CustomPythonFormatsService customPythonFormatsService;
    @Autowired private CustomJavaFormatsService customJavaFormatsService;
    /**
     * Used only by buildDoRequestInputs to turn recipe input refs into computables.
     */
    @Autowired private ComputableFromRefService computableFromRefService;

    @Autowired private CustomPythonRunnablesService customPythonRunnablesService;
    @Autowired private CustomJavaRunnablesService customJavaRunnablesService;
    @Autowired private CustomWebAppsService customWebAppsService;
    @Autowired private CustomPythonFSProvidersService customPythonFSProvidersService;
    @Autowired private CustomJavaFSProvidersService customJavaFSProvidersService;
    @Autowired private CustomJavaDialectsService customJavaDialectsService;
    @Autowired private AppsService appsService;
    @Autowired private CustomExpositionsService customExpositionsService;
    @Autowired private CustomJythonProcessorsService customJythonProcessorsService;
    @Autowired private CustomPythonPredictionAlgoService customPythonPredictionAlgoService;
    @Autowired private CustomPythonPreprocessorService customPythonPreprocessorService;
    @Autowired private PythonPluginClustersService customPythonClustersService;
    @Autowired private PythonPluginStepsService customPythonStepsService;
    @Autowired private PythonPluginTriggersService customPythonTriggersService;
    @Autowired private PluginParameterSetsService customParameterSetsService;
    @Autowired private PythonPluginCodeStudioTemplateService customPythonCodeStudioTemplateService;
    @Autowired private PythonPluginCodeStudioBlockService customPythonCodeStudioBlockService;
    @Autowired private PythonPluginProjectStandardsService customPythonProjectStandardsService;
    /**
     * Issues one ticket per session, handed to the kernel; the ticket is expired whenever the
     * session is torn down.
     */
    @Autowired private APITicketService apiTicketService;
    @Autowired private CustomFieldsService customFieldsService;
    @Autowired private CustomAgentsService customAgentsService;
    @Autowired private CustomAgentToolsService customAgentToolsService;
    @Autowired private CustomBlocksGraphBlocksService customBlocksGraphBlocksService;
    @Autowired private CustomGuardrailsService customGuardrailsService;
    /**
     * Used by computeEnvName to check that a plugin's configured Python code env exists before a
     * kernel is started with it.
     */
    @Autowired private CodeEnvResolutionService codeEnvResolutionService;

    /**
     * Decides which component services getComponentDesc searches: only IN_PROJECT adds the
     * project-scoped ones, and every other value searches just the always-loaded set.
     */
    public enum CallPythonDoContext {
        IN_PROJECT, // called within a project
        IN_CLUSTER, // called within a cluster
        IN_PROJECT_CREATOR, // called to create a new project
        NONE
    }

    /**
     * getOwnerPluginId and getId are the keys getMatchingComponent compares; a blank setup file
     * name makes createSession_internal refuse a MAIN session.
     */
    public interface SetupableComponentLoadedDesc {
        public String getOwnerPluginId();

        public String getId();

        public String getPythonSetupFileName();
    }

    /**
     * Holds everything needed both to serve Do requests and to tear the session down; link and
     * kernel are set only in createSession_internal, after the ticket exists.
     */
    public static class SetupSession {
        SetupableComponentLoadedDesc loadedDesc;
        String id;
        long startTime;
        AuthCtx user;
        // kernel connection and kernel process
        public ResponderKernelLink link;
        public PluginSetupPythonKernel kernel;
        public String projectKey;
        public APITicketService.Ticket ticket;
    }

    /**
     * Runs on every removal from the cache, whether through idle expiry, size eviction, invalidate
     * or invalidateAll, and may run on a request thread or the timer thread.
     */
    private class SetupSessionCloser implements RemovalListener<String, SetupSession> {
        @Override
        public void onRemoval(RemovalNotification<String, SetupSession> removed) {
            // Each teardown step sits in its own try block, so a failing link close still lets the
            // kernel be killed and the ticket expired.
            SetupSession session = removed.getValue();
            logger.info("Destroy idle setup session " + session.id);
            try {
                // The null command goes out on the link before it is closed and before the kernel
                // process is killed.
                session.link.sendNullCommand();
                session.link.close();
            } catch (Exception e) {
                logger.warn("Failure during kernel shutdown", e);
            }
            try {
                session.kernel.killWithoutMercy();
            } catch (Exception e) {
                logger.warn("Failure during kernel shutdown", e);
            }

            try {
                apiTicketService.expireTicket(session.ticket); // fire'n'forget
            } catch (Exception e) {
                logger.warn("Failure when removing session ticket", e);
            }
        }
    }

    /**
     * Keyed by session id; read and written by request threads and the timer thread, with the
     * closer firing on whichever thread removes an entry.
     */
    Cache<String, SetupSession> setupSessions;

    PluginsSetupService() {
        // The 101st session evicts an older one, and each getIfPresent restarts an entry's
        // 5-minute idle clock, which is why callPythonDo touches the cache after every request.
        setupSessions = CacheBuilder.newBuilder().maximumSize(100).expireAfterAccess(5, TimeUnit.MINUTES) //
                .removalListener(new SetupSessionCloser())
                .build();

        // The daemon flag keeps this timer thread from holding the JVM open; the first run comes 5
        // minutes after construction, then every 5 minutes, as 300000 ms equals 5 × 60 × 1000.
        Timer cacheExpirationTimer = new Timer("PluginSetupUI-cleanup", true);
        long delay = 300000; // 5min
        cacheExpirationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                /*
                 * Invoke "maintenance", which is totally dumb, but it's what the cacheBuilder javadoc
                 * suggests just in case it doesn't get cleaned up often enough
                 */
                logger.info("Perform routine cleanup on setup sessions cache (" + setupSessions.size() + " sessions open)");
                // Guava applies expirations lazily during other cache operations; cleanUp forces
                // pending ones now, so idle kernels are killed even when no request touches the
                // cache.
                setupSessions.cleanUp();
            }
        }, delay, delay);
    }

    /**
     * Parsed from a componentId such as {"section":1,"tile":0}, meaning the first tile of the
     * second homepage section.
     */
    private static class TileCoordsInManifest {
        public int section;
        public int tile;
    }

    /**
     * Pseudo plugin id of an app tile form: the prefix followed by the app instance's project key.
     */
    private boolean isAppFakePluginId(String pluginId) {
        return StringUtils.isNotBlank(pluginId) && pluginId.startsWith("__dku_app_tile_");
    }

    /**
     * Caller must have checked the prefix first; "__dku_app_tile_PROJ" yields "PROJ".
     */
    private String getAppProjectKeyFromPluginId(String pluginId) {
        return pluginId.substring("__dku_app_tile_".length());
    }

    /**
     * Pseudo plugin id of an app used as a recipe: the prefix followed by the app template id.
     */
    private boolean isAppRecipeFakePluginId(String pluginId) {
        return StringUtils.isNotBlank(pluginId) && pluginId.startsWith("__dku_app_as_recipe_tile_");
    }

    /**
     * Caller must have checked the prefix first; returns everything after it.
     */
    private String getAppRecipeAppIdFromPluginId(String pluginId) {
        return pluginId.substring("__dku_app_as_recipe_tile_".length());
    }

    /**
     * Finds the form tile at the JSON coordinates in componentId within the project's app instance
     * manifest; with 2 sections, section 2 fails because 2 >= 2, and a tile that is not a
     * ProjectVariablesTile is rejected too.
     */
    private AppHomepageTile.ProjectVariablesTile getAppTileFromComponentId(AuthCtx authCtx, String projectKey, String componentId) throws IOException {
        AppManifest manifest = appsService.getAppInstanceManifestForProject_NT(authCtx, projectKey);
        assert manifest != null;

        TileCoordsInManifest tileCoords = JSON.parse(componentId, TileCoordsInManifest.class);
        if (tileCoords.section < 0 || tileCoords.section >= manifest.homepageSections.size()) {
            throw new IllegalArgumentException("Incorrect tile coordinate in manifest: section " + tileCoords.section + " doesn't exist");
        }
        if (tileCoords.tile < 0 || tileCoords.tile >= manifest.homepageSections.get(tileCoords.section).tiles.size()) {
            throw new IllegalArgumentException("Incorrect tile coordinate in manifest: tile " + tileCoords.tile + " doesn't exist");
        }
        AppHomepageTile tile = manifest.homepageSections.get(tileCoords.section).tiles.get(tileCoords.tile);

        if (!(tile instanceof AppHomepageTile.ProjectVariablesTile)) {
            throw new IllegalArgumentException("Incorrect tile coordinate in manifest: tile at " + componentId + " isn't a form");
        }
        return (AppHomepageTile.ProjectVariablesTile) tile;
    }

    /**
     * The componentId plays no part here: an app used as a recipe always has the single variables
     * tile from its template manifest's use-as-recipe settings.
     */
    private AppHomepageTile.ProjectVariablesTile getAppTileFromAppId(AuthCtx authCtx, String appId) throws IOException {
        AppManifest manifest = appsService.getAppTemplateManifest_NT(appId);
        assert manifest != null;

        return manifest.useAsRecipeSettings.variablesEditionTile;
    }

    /**
     * Builds a synthetic description for either kind of app id, whose setup file name is a marker
     * set only when the tile has Python code; getCode returns that code directly for these ids, so
     * the marker is never read as a file. Plugin ids are searched among the registered components,
     * and a missing match returns null.
     */
    private SetupableComponentLoadedDesc getComponentDesc(AuthCtx authCtx, final String pluginId, final String componentId, CallPythonDoContext pythonDoContext) throws IOException {
        if (isAppFakePluginId(pluginId)) { // App
            String projectKey = getAppProjectKeyFromPluginId(pluginId);
            // Resolved once here and captured by the anonymous description; getCode resolves the
            // tile again when the code is read.
            final AppHomepageTile.ProjectVariablesTile tile = getAppTileFromComponentId(authCtx, projectKey, componentId);
            return new SetupableComponentLoadedDesc() {
                @Override
                public String getOwnerPluginId() {
                    return pluginId;
                }

                @Override
                public String getId() {
                    return componentId;
                }

                @Override
                public String getPythonSetupFileName() {
                    // An empty name makes createSession_internal throw "doesn't declare python
                    // setup code" for this tile.
                    return StringUtils.isNotBlank(tile.python) ? "__dku_tile_python" : "";
                }

            };
        } else if (isAppRecipeFakePluginId(pluginId)) {
            String appId = getAppRecipeAppIdFromPluginId(pluginId);
            final AppHomepageTile.ProjectVariablesTile tile = getAppTileFromAppId(authCtx, appId);
            return new SetupableComponentLoadedDesc() {
                @Override
                public String getOwnerPluginId() {
                    return pluginId;
                }

                @Override
                public String getId() {
                    return componentId;
                }

                @Override
                public String getPythonSetupFileName() {
                    return StringUtils.isNotBlank(tile.python) ? "__dku_tile_python" : "";
                }

            };
        } else {
            // An uninstalled plugin throws here, unlike a missing component, which returns null
            // and becomes ERR_PLUGIN_COMPONENT_NOT_INSTALLED in createSession_internal.
            InstalledPluginDesc pluginDesc = pluginsService.getInstalledDesc(pluginId);
            if (pluginDesc == null) {
                throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Plugin " + pluginId + " not found");
            }

            // Candidates come from every plugin; filtering by pluginId happens only in
            // getMatchingComponent.
            List<SetupableComponentLoadedDesc> componentDescs = Lists.newArrayList();
            // Always loaded
            componentDescs.addAll(customPythonRunnablesService.list());
            componentDescs.addAll(customJavaRunnablesService.list());
            componentDescs.addAll(customExpositionsService.list());
            componentDescs.addAll(customPythonClustersService.list());
            componentDescs.addAll(customParameterSetsService.list());
            componentDescs.addAll(customPythonCodeStudioTemplateService.list());
            componentDescs.addAll(customPythonCodeStudioBlockService.list());
            componentDescs.addAll(customPythonProjectStandardsService.list());
            componentDescs.addAll(customFieldsService.list());
            componentDescs.addAll(customGuardrailsService.list());

            // With IN_CLUSTER, IN_PROJECT_CREATOR or NONE, a project-only component such as a
            // custom recipe is not among the candidates, so the lookup returns null.
            switch (pythonDoContext) {
                case IN_PROJECT:
                    // Components only available in projects
                    componentDescs.addAll(customCodeRecipesService.list());
                    componentDescs.addAll(customPythonDatasetsService.list());
                    componentDescs.addAll(customJavaDatasetsService.list());
                    componentDescs.addAll(customPythonProbesService.list());
                    componentDescs.addAll(customSQLProbesService.list());
                    componentDescs.addAll(customPythonChecksService.list());
                    componentDescs.addAll(customPythonExporterService.list());
                    componentDescs.addAll(customPythonFormatsService.list());
                    componentDescs.addAll(customJavaFormatsService.list());
                    componentDescs.addAll(customJavaExporterService.list());
                    componentDescs.addAll(customWebAppsService.list());
                    componentDescs.addAll(customPythonFSProvidersService.list());
                    componentDescs.addAll(customJavaFSProvidersService.list());
                    componentDescs.addAll(customJavaDialectsService.list());
                    componentDescs.addAll(customJythonProcessorsService.list());
                    componentDescs.addAll(customPythonPredictionAlgoService.list());
                    componentDescs.addAll(customPythonPreprocessorService.list());
                    componentDescs.addAll(customPythonStepsService.list());
                    componentDescs.addAll(customPythonTriggersService.list());
                    componentDescs.addAll(customAgentsService.list());
                    componentDescs.addAll(customAgentToolsService.list());
                    componentDescs.addAll(customBlocksGraphBlocksService.list());
                    break;
                case IN_CLUSTER:
                    // NOP
                    break;
                case IN_PROJECT_CREATOR:
                    // NOP
                    break;
                case NONE:
                default:
                    break;
            }
            // No match gives null; more than one match has already thrown in getMatchingComponent.
            return getMatchingComponent(pluginId, componentId, componentDescs).orElse(null);
        }
    }

    /**
     * Compares both ids with exact equals; zero matches gives an empty Optional, and two or more
     * are each logged before ERR_PLUGIN_INVALID_DEFINITION is thrown, so a result is always
     * unique.
     */
    public static Optional<SetupableComponentLoadedDesc> getMatchingComponent(String pluginId, String componentId,
            List<SetupableComponentLoadedDesc> componentDescs) {
        List<SetupableComponentLoadedDesc> matchingComponentDescs = Lists.newArrayList();
        for (SetupableComponentLoadedDesc componentDesc : componentDescs) {
            if (componentDesc.getOwnerPluginId().equals(pluginId)) {
                if (componentDesc.getId().equals(componentId)) {
                    matchingComponentDescs.add(componentDesc);
                }
            }
        }
        if (matchingComponentDescs.size() > 1) {
            for (SetupableComponentLoadedDesc componentDesc : matchingComponentDescs) {
                logger.error("Component with id " + componentId + " : " + JSON.prettyLog(componentDesc));
            }
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_INVALID_DEFINITION,
                    String.format("Ambiguous componentId %s matches %s components", componentId, matchingComponentDescs.size()));
        }
        return matchingComponentDescs.stream().findFirst();
    }

    /**
     * invalidateAll fires SetupSessionCloser for each cached session, killing every setup kernel.
     */
    public void killSessions() {
        setupSessions.invalidateAll();
    }

    /**
     * A blank sessionId gets a generated "sess-" id. The named lock serialises concurrent creators
     * of the same id, so the second one finds the first one's session in the cache instead of
     * starting a second kernel.
     */
    public SetupSession createSession(String pluginId, String componentId, AuthCtx user, String projectKey, SetupPart setupPart,
            CallPythonDoContext callPythonDoContext, String sessionId) throws Exception {
        if (StringUtils.isBlank(sessionId)) {
            sessionId = "sess-" + SecretKeyGenerator.generate(8);
        }

        // Try-with-resources releases the lock even when kernel startup throws.
        try (AutoCloseableLock lock = NamedLock.acquire(sessionId)) {
            SetupSession session = setupSessions.getIfPresent(sessionId);
            if (session != null) {
                // Case when the call that acquired the lock in second is actually just reusing the newly-created
                // session started by the previous thread
                logger.info("Session created in another concurrent call, reusing it");
                return session;
            } else {
                return createSession_internal(pluginId, componentId, user, projectKey, setupPart, callPythonDoContext, sessionId);
            }
        }
    }

    /**
     * Called with the id's lock held. Order matters: the description and file name are checked
     * before any ticket or process exists, and the session enters the cache only after the kernel
     * has accepted its code.
     */
    private SetupSession createSession_internal(String pluginId, String componentId, AuthCtx user, String projectKey,
                                                SetupPart setupPart, CallPythonDoContext callPythonDoContext, String sessionId)
            throws Exception {
        // A blank componentId means the plugin itself is the setup target, described by a
        // LoadedPluginDesc; otherwise getComponentDesc may return null, handled just below.
        SetupableComponentLoadedDesc loadedDesc = StringUtils.isNotBlank(componentId)
                ? getComponentDesc(user, pluginId, componentId, callPythonDoContext)
                : new LoadedPluginDesc(pluginsService.getDesc(pluginId));
        if (loadedDesc == null) {
            throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED,
                    "Plugin component " + componentId + " in " + pluginId + " not found");
        }

        String pythonFileName = null;
        // TOPBAR and LEFTBAR require the description to be a LoadedCustomWebApp, reading the
        // chart's bar setup files; any other description fails the cast.
        switch (setupPart) {
            case MAIN:
                pythonFileName = loadedDesc.getPythonSetupFileName();
                break;
            case TOPBAR:
                pythonFileName = ((LoadedCustomWebApp) loadedDesc).desc.chart.topBarPythonSetup;
                break;
            case LEFTBAR:
                pythonFileName = ((LoadedCustomWebApp) loadedDesc).desc.chart.leftBarPythonSetup;
                break;
        }
        // Blank covers an empty marker from an app tile without code, a component with no setup
        // file, and a missing bar setup file.
        if (StringUtils.isBlank(pythonFileName)) {
            throw new Exception("Plugin component " + componentId + " in " + pluginId + " doesn't declare python setup code");
        }

        SetupSession session = new SetupSession();
        session.loadedDesc = loadedDesc;
        session.id = sessionId;
        session.user = user;
        session.projectKey = projectKey;

        // Epoch milliseconds at creation.
        session.startTime = DateTime.now().getMillis();
        // The ticket refers to the session and is passed to the kernel; closeKernelLinkNoException
        // or SetupSessionCloser expires it.
        session.ticket = apiTicketService.createTicket(user, "plugin_ui_setup:" + pluginId, session);

        Optional<String> envNameOptional = computeEnvName(loadedDesc);

        logger.info("Start new session for custom form " + session.id);

        // The link gets the session id and the port range from application configuration.
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        session.link = new ResponderKernelLink(session.id, dssPortRange);
        // Resource and lib folders are null for apps; the env name is null when computeEnvName
        // finds no plugin code env.
        session.kernel = new PluginSetupPythonKernel(session.link, getResourceFolder(loadedDesc),
                getLibFolder(loadedDesc), session.ticket, session.projectKey, envNameOptional.orElse(null));

        // Any failure while starting the kernel, reading the code or sending the start request
        // lands in the catch below, which tears everything down and rethrows, so a broken session
        // is never cached.
        try {
            session.kernel.start();
            String code = getCode(user, loadedDesc, pythonFileName);

            PluginSetupPythonKernel.StartResponse started;
            try {
                PluginSetupPythonKernel.StartRequest req = new PluginSetupPythonKernel.StartRequest(code);
                String errorMessage = "Failed to start python worker";
                started = session.link.execute(req, PluginSetupPythonKernel.StartResponse.class, errorMessage);
            } catch (SocketBlockLinkException e) {
                // Attaches the kernel's log tail to the error; maybeRethrowAsProcessDied returns
                // the exception to throw.
                e.withLogTail(session.kernel);
                throw session.kernel.maybeRethrowAsProcessDied(e);
            }
            if (!(started.ok)) {
                logger.warn("Failed to start session");
                closeKernelLinkNoException(session);
                throw new Exception("Failed to start ui setup kernel: " + started.reason);
            }
        } catch (Exception e) {
            logger.warn("Kernel unable to start, kill it");
            closeKernelLinkNoException(session);
            throw e;
        }

        logger.info("Session ready");
        // Put last, so a concurrent getIfPresent only ever sees a session whose kernel has
        // started.
        setupSessions.put(session.id, session);
        return session;
    }

    /**
     * Returns empty for apps and for plugins whose code env language is not Python; otherwise
     * returns the non-blank codeEnvName from plugin settings after checkEnvExists has run on it.
     * Empty becomes a null env name for the kernel.
     */
    private Optional<String> computeEnvName(SetupableComponentLoadedDesc loadedDesc) throws IOException {
        String pluginId = loadedDesc.getOwnerPluginId();
        // Find the code-env
        boolean isCustomApp = isAppFakePluginId(pluginId) || isAppRecipeFakePluginId(pluginId);
        // The short-circuit keeps app pseudo ids away from the plugin registry lookup.
        if (isCustomApp || !CodeEnvModel.EnvLang.PYTHON.equals(pluginsService.getInstalledDescMand(pluginId).codeEnvLang)) {
            return Optional.empty();
        }

        Optional<String> pluginCodeEnvNameOptional = Optional.ofNullable(pluginsService.getSettings(pluginId).codeEnvName)
                .filter(StringUtils::isNotBlank);

        if (pluginCodeEnvNameOptional.isPresent()) {
            // Check if the code-env exist
            codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, pluginCodeEnvNameOptional.get());
        }

        return pluginCodeEnvNameOptional;
    }

    /**
     * Closes the link, then kills the kernel, logging each failure; the ticket is expired in
     * finally, so it runs even when the kill throws. Unlike SetupSessionCloser, no null command is
     * sent and expireTicket is not wrapped in its own catch.
     */
    private void closeKernelLinkNoException(SetupSession session) {
        try {
            session.link.close();
        } catch (Exception ex) {
            logger.error("Failed to close link setup kernel", ex);
        }
        try {
            session.kernel.killWithoutMercy();
        } catch (Exception ex) {
            logger.error("Failed to cleanup setup kernel", ex);
        } finally {
            apiTicketService.expireTicket(session.ticket);
        }
    }

    /**
     * Result of one Do call: the session id, which the client can send back to reuse the kernel,
     * and the kernel's JSON reply.
     */
    public static class SetupData {
        String sessionId;
        Object data;

        SetupData(String sessionId, Object data) {
            this.sessionId = sessionId;
            this.data = data;
        }
    }

    /**
     * Chooses which setup code a session runs: MAIN from the description, TOPBAR and LEFTBAR from
     * a webapp chart.
     */
    public static enum SetupPart {
        MAIN,
        TOPBAR,
        LEFTBAR,
    }

    /*
     * Resolves each input of the recipe config to the type and full id of its computable
     */
    public List<PluginSetupPythonKernel.DoRequestInput> buildDoRequestInputs(@Nullable SerializedRecipe recipeConfig)
            throws IOException {
        // A null recipe config gives an empty list; otherwise each item yields one entry, so a
        // role with two inputs produces two entries sharing that role name.
        List<PluginSetupPythonKernel.DoRequestInput> result = Lists.newArrayList();
        if (recipeConfig != null) {
            for (Map.Entry<String, SerializedRecipe.InputRole> recipeInputRole : recipeConfig.getInputsUnsafe().entrySet()) {
                for (SerializedRecipe.RecipeInput recipeInput : recipeInputRole.getValue().items) {
                    FlowComputable computable = computableFromRefService.get(recipeConfig.projectKey, recipeInput.ref);
                    result.add(new PluginSetupPythonKernel.DoRequestInput(recipeInputRole.getKey(), computable.getType(), computable.getFullId()));
                }
            }
        }
        return result;
    }

    /**
     * A blank sessionId always creates a fresh session with a generated id; a given id reuses its
     * cached session or creates one under that id. The returned Callable does the kernel call only
     * when invoked, but settings are resolved before it is returned.
     */
    public Callable<SetupData> callPythonDo(String sessionId, JsonObject config, JsonObject payload, String pluginId,
            String componentId, AuthCtx user, String projectKey, List<PluginSetupPythonKernel.DoRequestInput> recipeRequestInputs,
            SetupPart setupPart, CallPythonDoContext callPythonDoContext) throws Exception {
        SetupSession session;
        if (StringUtils.isBlank(sessionId)) {
            session = createSession(pluginId, componentId, user, projectKey, setupPart, callPythonDoContext, null);
        } else {
            logger.info("Getting or creating session " + sessionId);
            // Lock-free fast path; createSession checks again under the id's lock, so two
            // concurrent misses on one id still end with a single kernel.
            session = setupSessions.getIfPresent(sessionId);
            if (session == null) {
                session = createSession(pluginId, componentId, user, projectKey, setupPart, callPythonDoContext, sessionId);
            }
        }
        return callPythonDo(session, config, payload, recipeRequestInputs);
    }

    /**
     * Settings are resolved on the calling thread, so their IOException or DKUSecurityException
     * surfaces before any Callable exists; the Callable itself may run later on another thread.
     */
    private Callable<SetupData> callPythonDo(final SetupSession session, final JsonObject config, final JsonObject payload,
            final List<PluginSetupPythonKernel.DoRequestInput> inputs) throws IOException, DKUSecurityException {
        final PluginSettingsResolver.ResolvedSettings resolvedConfig = getComponentSettings(session.user, session.projectKey, session.loadedDesc, config);

        return new Callable<SetupData>() {
            @Override
            public SetupData call() throws Exception {
                try {
                    JsonObject data;
                    synchronized (session.link) { // one request at a time on the kernel link
                        PluginSetupPythonKernel.DoRequest req = new PluginSetupPythonKernel.DoRequest(payload, resolvedConfig, inputs);
                        String errorMessage = "Failed to call UI interactive code";
                        data = session.link.execute(req, JsonObject.class, errorMessage);
                    }
                    setupSessions.getIfPresent(session.id); // Reset expiration
                    return new SetupData(session.id, data);
                } catch (SocketBlockLinkException e) {
                    // Invalidation runs SetupSessionCloser, which kills the kernel, so the next
                    // call with this id starts a new session.
                    setupSessions.invalidate(session.id);
                    e.withLogTail(session.kernel);
                    throw session.kernel.maybeRethrowAsProcessDied(e);
                } catch (IOException e) {
                    // Any other IOException also drops the session and is wrapped with the
                    // kernel's log tail.
                    setupSessions.invalidate(session.id);
                    throw new SocketBlockLinkIOException("Failed to call UI interactive code", e).withLogTail(session.kernel);
                }
            }
        };

    }

    /**
     * Any description that is not an IElementLoadedDesc is taken to be an app and gets the raw
     * config with an empty second object; the assert checks this only when assertions are enabled.
     * Plugin components have their config resolved against their declared params.
     */
    private PluginSettingsResolver.ResolvedSettings getComponentSettings(AuthCtx liu, String projectKey,
            SetupableComponentLoadedDesc componentDesc, JsonObject config) throws IOException, DKUSecurityException {
        String pluginId = componentDesc.getOwnerPluginId();
        boolean isAppAsRecipeOrDaltetraApp = !(componentDesc instanceof IElementLoadedDesc);

        if (isAppAsRecipeOrDaltetraApp) {
            assert isAppRecipeFakePluginId(pluginId) || isAppFakePluginId(pluginId);
            return new PluginSettingsResolver.ResolvedSettings(config, new JsonObject());
        } else {
            List<ParamDesc> componentParams = ((IElementLoadedDesc) componentDesc).getParams();
            return new PluginSettingsResolver(liu, projectKey).getPluginSettings(componentParams, config, pluginId);
        }
    }

    /**
     * For app ids pythonFileName is ignored and the tile's inline code is returned; for plugins
     * the named file is read as UTF-8 from the plugin resource folder.
     */
    private String getCode(AuthCtx authCtx, SetupableComponentLoadedDesc loadedDesc, String pythonFileName) throws IOException {
        String pluginId = loadedDesc.getOwnerPluginId();

        if (isAppFakePluginId(pluginId)) {
            String projectKey = getAppProjectKeyFromPluginId(pluginId);
            AppHomepageTile.ProjectVariablesTile tile = getAppTileFromComponentId(authCtx, projectKey, loadedDesc.getId());
            return tile.python;
        } else if (isAppRecipeFakePluginId(pluginId)) {
            String appId = getAppRecipeAppIdFromPluginId(pluginId);
            AppHomepageTile.ProjectVariablesTile tile = getAppTileFromAppId(authCtx, appId);
            return tile.python;
        } else {
            File resourceDir = pluginsService.getPluginResourceFolder(pluginId);
            return FileUtils.readFileToString(new File(resourceDir, pythonFileName), "utf8");
        }
    }

    // Null for apps, which have no plugin resource folder
    private String getResourceFolder(SetupableComponentLoadedDesc loadedDesc) {
        String pluginId = loadedDesc.getOwnerPluginId();
        boolean isApp = isAppFakePluginId(pluginId) || isAppRecipeFakePluginId(pluginId);

        return isApp ? null
                : pluginsService.getPluginResourceFolder(pluginId).getAbsolutePath();
    }

    /**
     * Same split as getResourceFolder: null for apps, otherwise the absolute path of the plugin's
     * Python library folder.
     */
    private String getLibFolder(SetupableComponentLoadedDesc loadedDesc) {
        String pluginId = loadedDesc.getOwnerPluginId();
        boolean isApp = isAppFakePluginId(pluginId) || isAppRecipeFakePluginId(pluginId);

        return isApp ? null
                : pluginsService.getPluginPythonlibFolder(pluginId).getAbsolutePath();
    }

    /**
     * Static, so the static getMatchingComponent and the timer task can log through it.
     */
    private static Logger logger = Logger.getLogger("dku.plugins.setup");
}
