/*
 * Keeps track of the web apps of projects, and of the backend processes that serve them. Persisted
 * web apps come from the DAO. Virtual web apps live only in memory, in two shared maps: one keyed
 * by location and one keyed by reuse key, both guarded by synchronizing on the location map. Every
 * single-item lookup checks the virtual map first and falls back to the DAO. Creation, save, copy
 * and delete run inside a write transaction that is already attached, and they fire tagging,
 * policy-hook and pub/sub side effects. The backend methods delegate to the backends manager.
 * Virtual web apps expire through timeout tasks named with the "webApp:" prefix, and a thread
 * started on the platform-start event sweeps those tasks.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.scheduler.runnables.StoppableWithTimeoutService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.security.trust.TrustInternalDB;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryUsageService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetUsageTarget;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseWebAppStarterCodeTemplate;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.samples.SnippetOrigin;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.WebAppUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.RunLogsUtils;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendRestartThread;
import com.daltetra.dip.webapps.backend.WebAppBackendsManager;
import com.daltetra.dip.webapps.backend.WebAppRunContext;
import com.daltetra.dip.webapps.codestudio.CodeStudioWebAppMeta;
import com.daltetra.dip.webapps.plugins.CustomWebAppDesc;
import com.daltetra.dip.webapps.plugins.CustomWebAppMeta;
import com.daltetra.dip.webapps.proxy.ProxyWebAppMeta;
import com.daltetra.dip.webapps.standard.AbstractStandardWebAppHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class WebAppsService implements ApplicationListener<DSSStartedEvent> {

    /**
     * Name prefix for the timeout tasks of virtual web apps. The sweeper thread kills only expired
     * tasks whose names start with it, and cleanupStoppedVirtualWebapp builds task names from it
     * too.
     */
    public static final String WEB_APP_TASK_PREFIX = "webApp:";
    /**
     * Reads the lifetime of a virtual web app, in minutes, from the
     * "dku.virtual_webapps.alive.mins" parameter, with 5.0 as the default, narrowed to float. It
     * serves both as the timeout given to each task and as the base of the sweeper's sleep
     * interval.
     */
    public static float getVirtualAliveMins() {
        return (float) ApplicationConfigurator.getParams().getDoubleParam("dku.virtual_webapps.alive.mins", 5.0d);
    }

    /**
     * Backend status reported per web app. getBackendInfoListForProject_NT and
     * calculateWebAppBackendStatus choose the value; UNKNOWN is used both as the initial value and
     * when the check fails.
     */
    public enum Status {
        STOPPED,
        BACKEND_READY,
        BACKEND_NOT_READY,
        BACKEND_NOT_ENABLED,
        UNKNOWN
    }

    /**
     * One row of the backend status report. status may still be UNKNOWN when the list is returned,
     * because the check of a live backend runs later on an executor.
     */
    public static class BackendInfo {
        public String id;
        public String name;
        public String type;
        public Status status;
        public boolean hasBackend;
        public boolean isBackendAutostartOn;

        /**
         * Starts a row in the "nothing known yet" state: status UNKNOWN and both flags false,
         * until getBackendInfoListForProject_NT fills them in.
         */
        public BackendInfo(String id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.status = Status.UNKNOWN;
            this.hasBackend = false;
            this.isBackendAutostartOn = false;
        }

        /**
         * With this constructor type stays null and both flags keep their Java default of false.
         */
        public BackendInfo(String id, String name, Status status) {
            this.id = id;
            this.name = name;
            this.status = status;
        }
    }

    private WebAppsDAO dao;
    private TaggingService taggingService;
    private CustomFieldsService customFieldsService;
    private PubSubService pubSub;
    private VariablesService variablesService;
    private ProjectsService projectsService;
    private TrustInternalDB trustInternalDB;
    private IPermissionsService permissionsService;
    private TransactionService transactionService;
    private CodeEnvPermissionsService codeEnvPermissionsService;
    private WebAppBackendsManager backendsManager;
    private WebAppsTemplatesService templatesService;
    private TaggableObjectsService taggableObjectsService;
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    private DevPluginsService pluginDeveloperService;
    private FutureService futureService;
    private StoppableWithTimeoutService stoppableWithTimeoutService;
    private PublicAPIKeysService publicAPIKeysService;
    private TrustedCodeService trustedCodeService;
    private CodeStudioObjectsDAO codeStudioObjectsDAO;
    private CodeStudioTemplatesDAO codeStudioTemplatesDAO;
    private AuthCtxCreationService authCtxCreationService;
    private PasswordEncryptionService passwordEncryptionService;
    private EnterpriseAssetLibraryService enterpriseAssetLibraryService;
    private EnterpriseAssetLibraryUsageService enterpriseAssetLibraryUsageService;

    /**
     * Virtual web apps keyed by (projectKey, id). This map is also the lock object for both
     * virtual maps, so any code that touches either map has to synchronize on it, as every method
     * here does.
     */
    public Map<AnyLoc, WebApp> virtualWebApps = Maps.newHashMap();
    /**
     * Virtual web apps grouped by reuse key. A set stays in the map after its last member is
     * removed, which is why getReusableOrNull checks for an empty set as well as a missing one.
     */
    public Map<String, Set<WebApp> > virtualWebAppsByReuseKey = Maps.newHashMap();

    /**
     * No-argument constructor: every service stays null and the two maps stay as the fresh empty
     * maps from their initializers.
     */
    protected WebAppsService() {
    }

    /**
     * Spring injects both virtual maps as well, so the maps built by the field initializers are
     * replaced by the injected instances.
     */
    @Autowired
    public WebAppsService(WebAppsDAO dao, TaggingService taggingService,
                          CustomFieldsService customFieldsService, PubSubService pubSub,
                          VariablesService variablesService, ProjectsService projectsService,
                          TrustInternalDB trustInternalDB, IPermissionsService permissionsService,
                          TransactionService transactionService, CodeEnvPermissionsService codeEnvPermissionsService,
                          WebAppBackendsManager backendsManager, WebAppsTemplatesService templatesService,
                          TaggableObjectsService taggableObjectsService, CustomPolicyHooksRegistry customPolicyHooksRegistry,
                          DevPluginsService pluginDeveloperService, FutureService futureService,
                          StoppableWithTimeoutService stoppableWithTimeoutService,
                          PublicAPIKeysService publicAPIKeysService, TrustedCodeService trustedCodeService,
                          CodeStudioObjectsDAO codeStudioObjectsDAO, CodeStudioTemplatesDAO codeStudioTemplatesDAO,
                          AuthCtxCreationService authCtxCreationService,
                          PasswordEncryptionService passwordEncryptionService,
                          EnterpriseAssetLibraryService enterpriseAssetLibraryService,
                          EnterpriseAssetLibraryUsageService enterpriseAssetLibraryUsageService,
                          Map<AnyLoc, WebApp> virtualWebApps,
                          Map<String, Set<WebApp> > virtualWebAppsByReuseKey) {
        this.dao = dao;
        this.taggingService = taggingService;
        this.customFieldsService = customFieldsService;
        this.pubSub = pubSub;
        this.variablesService = variablesService;
        this.projectsService = projectsService;
        this.trustInternalDB = trustInternalDB;
        this.permissionsService = permissionsService;
        this.transactionService = transactionService;
        this.codeEnvPermissionsService = codeEnvPermissionsService;
        this.backendsManager = backendsManager;
        this.templatesService = templatesService;
        this.taggableObjectsService = taggableObjectsService;
        this.customPolicyHooksRegistry = customPolicyHooksRegistry;
        this.pluginDeveloperService = pluginDeveloperService;
        this.futureService = futureService;
        this.stoppableWithTimeoutService = stoppableWithTimeoutService;
        this.publicAPIKeysService = publicAPIKeysService;
        this.trustedCodeService = trustedCodeService;
        this.codeStudioObjectsDAO = codeStudioObjectsDAO;
        this.codeStudioTemplatesDAO = codeStudioTemplatesDAO;
        this.authCtxCreationService = authCtxCreationService;
        this.passwordEncryptionService = passwordEncryptionService;
        this.enterpriseAssetLibraryService = enterpriseAssetLibraryService;
        this.enterpriseAssetLibraryUsageService = enterpriseAssetLibraryUsageService;
        this.virtualWebApps = virtualWebApps;
        this.virtualWebAppsByReuseKey = virtualWebAppsByReuseKey;
    }

    /**
     * Finds running backends whose public security info differs between the previous and the new
     * general settings in a way that needs a restart. It reports each one in messages, then
     * restarts them in the background. The method returns before any restart has finished.
     */
    public void reloadWebAppsIfNecessary(AuthCtx authCtx, GeneralSettingsChangedEvent evt, InfoMessage.InfoMessages messages) {
        try {
            List<WebApp> toRestart = new ArrayList<WebApp>();
            List<String> projects;
            // Project keys are read in their own short transaction. Each project then gets a
            // separate read transaction, so an error in one project is logged and skips only that
            // project.
            try (Transaction t = transactionService.beginRead()) {
                projects = projectsService.listKeys();
            }
            for (String projectKey : projects) {
                try (Transaction t = transactionService.beginRead()) {
                    // A project can disappear between the listing and this check; such a project
                    // is skipped.
                    if (!projectsService.projectExists(projectKey)) {
                        continue;
                    }
                    Set<String> registeredBackendIds = backendsManager.listRegisteredBackends(projectKey);
                    for (WebApp webApp : listUnsafe_noCode(projectKey)) {
                        WebAppSecurityInfo updated = WebAppSecurityInfo.createPublic(webApp, evt.newSettings.webAppSecuritySettings);
                        WebAppSecurityInfo previous = WebAppSecurityInfo.createPublic(webApp, evt.previousSettings.webAppSecuritySettings);
                        // Only backends registered with the manager are restarted. A web app whose
                        // backend is not running is left alone, even if its security info changed.
                        if (registeredBackendIds.contains(webApp.id) && WebAppSecurityInfo.needsRestart(previous, updated)) {
                            toRestart.add(webApp);
                        }
                    }
                } catch (Exception exc) {
                    logger.warnV(exc, "Error checking web application status in project '%s'", projectKey);
                }
            }

            // The messages are added on the calling thread, before the restart thread starts, so
            // the caller gets the full list of web apps to be restarted right away.
            for (WebApp webApp : toRestart) {
                messages.addMessage(InfoMessage.info(
                        WebAppsCode.WEBAPP_RESTART,
                        "Web app '" + webApp.getDisplayName() + "' (" + webApp.getProjectKey() + ") will be restarted."));
            }

            // The restarts run one after another on a daemon thread, outside any transaction. A
            // failure is logged and the loop moves on to the next web app.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (WebApp webApp : toRestart) {
                        try {
                            logger.info("Security info changed for backend '" + webApp.getFullId() + "', restarting...");
                            restartBackend_NT(authCtx, webApp);
                        } catch (Exception exc) {
                            logger.error("Unable to restart backend '" + webApp.getFullId() + "' .", exc);
                        }
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        } catch (Exception exc) {
            logger.error("Unable to list backends when reloading check.", exc);
        }
    }

    /**
     * Builds the key under which virtual web apps can be shared. Only custom web apps whose
     * descriptor sets canReuse get a key; every other type returns null. The key joins projectKey,
     * type, the auth context text when the descriptor sets perUser, and the JSON of each property
     * listed for reuse. A listed property that is missing from config, or a config that is null,
     * still adds its "-" with nothing after it. For example, project P, type t, properties [a, b]
     * and config {a: …} give "P-t-" + json(a) + "-".
     */
    public String computeReuseKey(AuthCtx authCtx, String projectKey, String webAppType, JsonObject config) {
        WebAppMeta meta = WebAppRegistry.getMeta(webAppType);
        if (!(meta instanceof CustomWebAppMeta)) {
            return null;
        }
        // The cast relies on a CustomWebAppMeta returning a CustomWebAppDesc.
        CustomWebAppDesc desc = (CustomWebAppDesc) meta.getWebAppDesc();
        if (!desc.canReuse) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(projectKey);
        sb.append("-");
        sb.append(webAppType);
        if (desc.perUser) {
            sb.append("-");
            sb.append(authCtx.toString());
        }
        for(String propName : desc.propertiesForReusability) {
            sb.append("-");
            if (config != null && config.has(propName)) {
                sb.append(JSON.json(config.get(propName)));
            }
        }
        return sb.toString();
    }

    /**
     * Returns one virtual web app that shares the computed reuse key, or null when the type has no
     * key or no live member is registered for it. The set is a HashSet, so when several apps share
     * a key, which one is returned is not defined.
     */
    public WebApp getReusableOrNull(AuthCtx authCtx, String projectKey, String webAppType, JsonObject config) {
        String key = computeReuseKey(authCtx, projectKey, webAppType, config);
        synchronized(virtualWebApps) {
            if (key != null && virtualWebAppsByReuseKey.containsKey(key) && !virtualWebAppsByReuseKey.get(key).isEmpty()) {
                return virtualWebAppsByReuseKey.get(key).iterator().next();
            }
            return null;
        }
    }

    /**
     * Looks up the virtual map only, under the shared lock. It returns null for persisted web
     * apps.
     */
    public WebApp getVirtualWebAppOrNull(String projectKey, String id) {
        synchronized(virtualWebApps) {
            AnyLoc loc = new AnyLoc(projectKey, id);
            WebApp app = virtualWebApps.get(loc);
            return app;
        }
    }

    public WebApp getVirtualWebAppOrNull(AnyLoc loc) {
        synchronized(virtualWebApps) {
            WebApp app = virtualWebApps.get(loc);
            return app;
        }
    }

    /**
     * Registers a virtual web app, replacing any entry at the same location. The reuse key is
     * recomputed with the given auth context on every call and stored on the web app, so that
     * removeVirtualWebApp can later find the set it was added to.
     */
    public void putVirtualWebApp(AuthCtx authCtx, WebApp webApp) {
        synchronized(virtualWebApps) {
            webApp.reuseKey = computeReuseKey(authCtx, webApp.projectKey, webApp.type, webApp.config);
            virtualWebApps.put(new AnyLoc(webApp.projectKey, webApp.id), webApp);
            // A blank or null key means the app cannot be reused, and it goes into the location
            // map only.
            if (StringUtils.isNotBlank(webApp.reuseKey)) {
                if(!virtualWebAppsByReuseKey.containsKey(webApp.reuseKey)) {
                    virtualWebAppsByReuseKey.put(webApp.reuseKey, new HashSet<>());
                }
                logger.info("Add reusable webApp " + webApp.getFullId() + " for key " + webApp.reuseKey);
                virtualWebAppsByReuseKey.get(webApp.reuseKey).add(webApp);
            }
        }
    }

    /**
     * Removes the app from the location map and from its reuse set, using the key stored on it. It
     * returns the removed app, or null if none was registered. The reuse set stays in the map even
     * when it becomes empty.
     */
    public WebApp removeVirtualWebApp(String projectKey, String id) {
        synchronized (virtualWebApps) {
            WebApp webApp = virtualWebApps.remove(new AnyLoc(projectKey, id));

            if (webApp != null && StringUtils.isNotBlank(webApp.reuseKey)) {
                Set<WebApp> webApps = virtualWebAppsByReuseKey.get(webApp.reuseKey);
                if (webApps != null) {
                    logger.info("Remove reusable webApp "  + webApp.getFullId() + " for key " + webApp.reuseKey);
                    webApps.remove(webApp);
                }
            }
            return webApp;
        }
    }


    /**
     * Fetches a web app by location, preferring the virtual copy, then has the handler for its
     * type read the code files into it. Missing-web-app handling is left to dao.getMandatory.
     */
    public WebApp getMandatory(String projectKey, String id) throws IOException {
        WebApp webapp = getVirtualWebAppOrNull(projectKey, id);
        if (webapp == null) {
            webapp = dao.getMandatory(projectKey, id);
        }
        WebAppRegistry.getMeta(webapp.type).buildHandler(webapp).readCodeFiles();
        return webapp;
    }

    /**
     * Same as getMandatory, but a persisted web app comes through the DAO's Unsafe lookup.
     */
    public WebApp getMandatoryUnsafe(String projectKey, String id) throws IOException {
        WebApp webapp = getVirtualWebAppOrNull(projectKey, id);
        if (webapp == null) {
            webapp = dao.getMandatoryUnsafe(projectKey, id);
        }
        WebAppRegistry.getMeta(webapp.type).buildHandler(webapp).readCodeFiles();
        return webapp;
    }


    /**
     * Same lookup as getMandatoryUnsafe, but the code files are not read, so only the descriptor
     * fields are filled.
     */
    public WebApp getMandatoryUnsafe_noCode(String projectKey, String id) throws IOException {
        WebApp webapp = getVirtualWebAppOrNull(projectKey, id);
        if (webapp == null) {
            webapp = dao.getMandatoryUnsafe(projectKey, id);
        }
        return webapp;
    }

    /**
     * Nullable variant: returns null when neither the virtual map nor the DAO has the web app, and
     * reads code files only when one is found.
     */
    public WebApp getOrNull(String projectKey, String id) throws IOException {
        WebApp webapp = getVirtualWebAppOrNull(projectKey, id);
        if (webapp == null) {
            webapp = dao.getOrNull(projectKey, id);
        }
        if (webapp != null) {
            WebAppRegistry.getMeta(webapp.type).buildHandler(webapp).readCodeFiles();
        }
        return webapp;
    }

    /**
     * Like getOrNull, but uses the DAO's Unsafe lookup. createNoSave and save use it for their
     * existence checks.
     */
    public WebApp getOrNullUnsafe(String projectKey, String id) throws IOException {
        WebApp webapp = getVirtualWebAppOrNull(projectKey, id);
        if (webapp == null) {
            webapp = dao.getOrNullUnsafe(projectKey, id);
        }
        if (webapp != null) {
            WebAppRegistry.getMeta(webapp.type).buildHandler(webapp).readCodeFiles();
        }
        return webapp;
    }

    /**
     * Like getOrNullUnsafe, but without reading code files.
     */
    public WebApp getOrNullUnsafe_noCode(String projectKey, String id) throws IOException {
        WebApp webapp = getVirtualWebAppOrNull(projectKey, id);
        if (webapp == null) {
            webapp = dao.getOrNullUnsafe(projectKey, id);
        }
        return webapp;
    }

    /**
     * Lists persisted web apps only; virtual web apps are not included. Code files are not read.
     */
    public List<WebApp> listUnsafe_noCode(String projectKey) throws IOException {
        return dao.listUnsafe(projectKey);
    }

    /**
     * Keeps only the apps that WebAppUtils reports as Agent Hubs. An app whose check throws is
     * logged and dropped rather than failing the whole call. The result comes from Stream.toList,
     * so it cannot be modified.
     */
    public List<WebApp> filterAgentHubs(List<WebApp> webApps) {
        return webApps.stream().filter(webApp -> {
            try {
                return WebAppUtils.isAgentHub(webApp);
            } catch(Exception e) {
                logger.warn("Failed to identify a WebApp as Agent Hub", e);
                return false;
            }
        }).toList();
    }

    /**
     * Reads each web app's code files and silently skips any app whose files fail to load (a
     * warning is logged). Callers get a partial list instead of an exception.
     */
    public List<WebApp> listUnsafe(String projectKey) throws IOException {
        List<WebApp> webapps = new ArrayList<WebApp>();
        for (WebApp webapp : dao.listUnsafe(projectKey)) {
            try {
                WebAppRegistry.getMeta(webapp.type).buildHandler(webapp).readCodeFiles();
                webapps.add(webapp);
            } catch (Exception e) {
                logger.warn("Unable to read code files of webapp " + webapp.id + ", skipping.", e);
            }
        }
        return webapps;
    }

    /**
     * Unlike listUnsafe, a failure to read any app's code files is propagated, so the call fails
     * as a whole.
     */
    public List<WebApp> list(String projectKey) throws IOException {
        List<WebApp> webapps = dao.list(projectKey);
        for (WebApp webapp : webapps) {
            WebAppRegistry.getMeta(webapp.type).buildHandler(webapp).readCodeFiles();
        }
        return webapps;
    }

    public int approximateCount(String projectKey) throws IOException {
        return dao.approximateCount(projectKey);
    }

    /**
     * Builds the list rows for a project. It asserts that no transaction is attached, reads the
     * registered backend ids first, then opens its own read transaction to list the apps.
     * backendRunning is true when an app's id is among the registered ids.
     */
    public List<WebApp.WebAppListItem> listHeads_NT(String projectKey) throws IOException {
        TransactionContext.assertNoAttachedTransaction();

        Set<String> registeredBackendIds = backendsManager.listRegisteredBackends(projectKey);
        logger.info("Running webapp backends in " + projectKey);
        logger.info(registeredBackendIds);

        List<WebApp.WebAppListItem> ret = new ArrayList<WebApp.WebAppListItem>();
        try (Transaction t = transactionService.beginRead()) {
            for (WebApp webApp : listUnsafe_noCode(projectKey)) {
                WebApp.WebAppListItem listItem = new WebApp.WebAppListItem(webApp);
                listItem.backendRunning = registeredBackendIds.contains(webApp.id);
                taggableObjectsService.setEditionInfoFromTags(webApp, listItem);
                ret.add(listItem);
            }
        }
        return ret;
    }

    /**
     * Unregisters a virtual web app and kills its timeout task, whose name here is the prefix plus
     * "projectKey.id".
     */
    public void cleanupStoppedVirtualWebapp(String projectKey, String id) {
        removeVirtualWebApp(projectKey, id);
        stoppableWithTimeoutService.kill(WEB_APP_TASK_PREFIX + projectKey + "." + id);
    }

    /**
     * Chooses whose identity a backend runs as: a non-blank runAs first, then the last author in
     * the version tag, otherwise null.
     */
    public String computeRunAs(WebApp webApp) {
        if (StringUtils.isNotBlank(webApp.params.runAs)) {
            return webApp.params.runAs;
        }

        if (webApp.versionTag != null) {
            return webApp.versionTag.getLastAuthor();
        }

        return null;
    }

    /**
     * Builds the auth context the backend actually uses. A non-empty runAs creates a context for
     * that user, with the caller's context as its parent. If there is no runAs, and the caller's
     * auth source is NONE and a version tag exists, the last author is used and marked as coming
     * via "None". In any other case the caller's context is returned unchanged.
     */
    public AuthCtx buildActualAuthCtx_T(AuthCtx orig, WebApp webApp) throws DKUSecurityException {
        if (webApp.params.runAs != null && !webApp.params.runAs.isEmpty()) {
            AuthCtx newAuthCtx = authCtxCreationService.create(webApp.params.runAs);
            newAuthCtx.addParent(orig);
            return newAuthCtx;
        } else if (orig.getAuthSource()==AuthCtx.AuthSource.NONE && webApp.versionTag != null) {
            logger.info("No 'runAs' field. Use last modifier.");
            String lastModifier = webApp.versionTag.getLastAuthor();
            AuthCtx newAuthCtx = authCtxCreationService.create(lastModifier);
            newAuthCtx.addVia("None");
            return newAuthCtx;
        } else {
            logger.info("No 'runAs' field. Use current auth context");
            return orig;
        }
    }

    /**
     * Reports the backend status of a project's web apps. The list is read in a short read
     * transaction, filtered, and turned into one BackendInfo per web app. A backend the manager
     * knows about is checked by a task submitted to executor, and that task sets info.status
     * later. A caller has to wait for the executor's tasks before reading those statuses, or it
     * may still see UNKNOWN.
     */
    public List<BackendInfo> getBackendInfoListForProject_NT(
            DKUExecutors.DKUExecutor executor, String projectKey, boolean autoStartedOnly,
            boolean includeWebappsWithNoBackend
    ) throws IOException {
        List<WebApp> webapps;

        try (Transaction ignored = transactionService.beginRead()) {
            webapps = listUnsafe_noCode(projectKey);
        }

        Stream<WebApp> webAppStream = webapps.stream();

        // autoStartedOnly takes precedence, and includeWebappsWithNoBackend is ignored when it is
        // set. With both flags false, only apps with backend enabled are kept. With
        // includeWebappsWithNoBackend true, all apps are kept.
        if (autoStartedOnly) {
            // if only autostarted webapps requested, only get webapps with backend AND autostart enabled
            webAppStream = webAppStream.filter(webApp -> webApp.params.isAutoStartBackend());
        } else if (!includeWebappsWithNoBackend) {
             // otherwise we either include webapps with no backend, or get webapps with backend enabled
            webAppStream = webAppStream.filter(webApp -> webApp.params.isBackendEnabled());
        }

        // Readiness timeout in milliseconds from "dku.webapp.backendReadiness.timeoutMS", 5000 by
        // default. Each readiness check on the executor receives it.
        int readinessTimeout = DKUApp.getParams().getIntParam("dku.webapp.backendReadiness.timeoutMS", 5_000);
        List<WebApp> filteredWebapps = webAppStream.collect(Collectors.toList());
        List<BackendInfo> infoList = new ArrayList<>();
        for (WebApp webApp : filteredWebapps) {
            String webAppId = webApp.id;
            String webAppName = webApp.getDisplayName();

            BackendInfo info = new BackendInfo(webAppId, webAppName, webApp.type);
            if (!webApp.params.isBackendEnabled()) {
                // if the webapp doesn't have a backend, there is nothing to check
                info.status = Status.BACKEND_NOT_ENABLED;
            } else {
                info.hasBackend = true;
                info.isBackendAutostartOn = webApp.params.isAutoStartBackend();

                try {
                    // No backend object in the manager means STOPPED, and nothing needs to be
                    // contacted.
                    WebAppBackend backend = backendsManager.getBackendOrNull(projectKey, webAppId);
                    if (backend == null) {
                        info.status = Status.STOPPED;
                    } else {
                        // The lambda captures info and writes its status from the executor's
                        // thread.
                        executor.submit(() -> {
                            info.status = this.calculateWebAppBackendStatus(webApp, backend, readinessTimeout);
                        });
                    }
                } catch (Exception e) {
                    // A failure to look up the backend gives UNKNOWN, and the row is still added
                    // to the list.
                    logger.warn("Unable to get status of backend for webapp " + webAppId, e);
                    info.status = Status.UNKNOWN;
                }
            }
            infoList.add(info);
        }
        return infoList;
    }

    /**
     * Asks the backend for its state. If the manager considers it alive, the handler checks
     * readiness within readinessTimeout, giving BACKEND_READY or BACKEND_NOT_READY. A backend that
     * is not alive gives STOPPED. An IOException is logged and gives UNKNOWN. Other exceptions
     * leave this method and reach the executor task.
     */
    private Status calculateWebAppBackendStatus(
            @NonNull WebApp webApp, @NonNull WebAppBackend backend, int readinessTimeout) {
        try {
            WebAppBackendInstance.BackendState state = backend.getState(true);
            if (WebAppBackendsManager.isBackendAlive(state)) {
                WebAppHandler webAppHandler = WebAppHandler.buildHandler(webApp);
                return webAppHandler.backendReady(state, readinessTimeout) ? Status.BACKEND_READY : Status.BACKEND_NOT_READY;
            } else {
                return Status.STOPPED;
            }
        } catch (IOException e) {
            logger.warn("Unable to get status of backend for webapp " + webApp.id, e);
            return Status.UNKNOWN;
        }
    }


    /**
     * Result of creation: the save response, plus the in-memory web app, which may be virtual.
     */
    public static class WebAppCreateResponse {
        public WebAppSaveResponse resp;
        public WebApp webapp;
    }

    /**
     * Creates a web app in memory with a generated id and no contextual code env, then either
     * saves it or registers it as virtual, depending on its plugin roles.
     */
    public WebAppCreateResponse create(final AuthCtx authCtx, String projectKey, String name, String webappType, WebAppTemplateDesc templateDesc, JsonObject params, JsonObject config) throws Exception {
        WebApp webApp = this.createNoSave(
            null, authCtx, projectKey, name, webappType, templateDesc, params, config, null);
        return this.persistCreatedWebApp(authCtx, webApp);
    }

    /**
     * Creates a web app from a starter-code reference. The reference is validated first, then
     * resolved either from the enterprise asset library or as a legacy template, and only one of
     * the two locals is set. A legacy template is passed to createNoSave, so the handler
     * initializes from it there. An enterprise template is applied to the in-memory app
     * afterwards.
     */
    public WebAppCreateResponse createFromTemplateReference(AuthCtx authCtx, String projectKey, String name, String webappType, EnterpriseWebAppStarterCodeTemplate templateReference, JsonObject params, JsonObject config) throws Exception {

        validateStarterCodeReference(webappType, templateReference);

        EnterpriseWebAppStarterCodeTemplate enterpriseAssetLibraryTemplate = null;
        WebAppTemplateDesc legacyTemplate = null;
        
        if (templateReference.templateSource == EnterpriseWebAppStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY) {
            enterpriseAssetLibraryTemplate = loadEnterpriseAssetLibraryWebAppTemplate(authCtx, templateReference);
        } else {
            legacyTemplate = loadLegacyWebAppTemplate(webappType, templateReference);
        }

        // Create the WebApp in memory only. The persisted config and codeFiles will be copied from the template instead
        WebApp webApp = this.createNoSave(null, authCtx, projectKey, name, webappType, legacyTemplate, params, config, null);

        // Copy WebApp config and code files from the template if it is an enterprise asset library one, it will be saved in persistCreatedWebApp
        // Legacy templates are handled by the usual process createNoSave > buildHandler > initWebAppTemplate
        if (enterpriseAssetLibraryTemplate != null) {
            // The enterprise template's config and code files are copied onto the app here, so
            // persistCreatedWebApp saves them.
            WebAppHandler.buildHandler(webApp).initWebAppStarterCode(enterpriseAssetLibraryTemplate);
        }
        
        WebAppCreateResponse response = this.persistCreatedWebApp(authCtx, webApp);
        // Usage is recorded only for enterprise templates, with the generated id of the created
        // app. This holds whether the app was saved or made virtual.
        if(enterpriseAssetLibraryTemplate != null) { recordStarterCodeTemplateUse(authCtx, projectKey, response.webapp.id, templateReference); }
        return response;
    }

    // Records usage asynchronously after the WebApp has been created
    private void recordStarterCodeTemplateUse(AuthCtx authCtx, String projectKey, String webAppId, EnterpriseWebAppStarterCodeTemplate templateReference) {
        // Runs after the attached write transaction commits, so the usage is recorded only if the
        // creation is committed. An SQLException is logged and not rethrown, so a recording
        // failure cannot undo the creation.
        TransactionContext.retrieveWrite().onPostCommit(() -> {
            try {
                enterpriseAssetLibraryUsageService.recordStarterCodeTemplateUse(
                    templateReference.collectionId,
                    templateReference.id,
                    new EnterpriseAssetUsageTarget(projectKey, ITaggingService.TaggableType.WEB_APP.name(), webAppId),
                    authCtx.getIdentifier()
                );
            } catch(SQLException e) {
                logger.error("Failed to record usage of starter code template " + templateReference.id, e);
            }
        });
    }

    // Either saves the created webapp or puts it as a virtual webapp if its plugin descriptor defines roles
    private WebAppCreateResponse persistCreatedWebApp(AuthCtx authCtx, WebApp webApp) throws Exception {
        // A custom web app whose descriptor lists at least one role becomes virtual. Every other
        // web app is saved through save with creation=true, which rejects an id that already
        // exists.
        final WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
        boolean runVirtual = false;

        if (meta instanceof CustomWebAppMeta) {
            List<CustomWebAppDesc.WebAppRole> roles = ((CustomWebAppDesc) meta.getWebAppDesc()).roles;
            runVirtual = (roles != null && !roles.isEmpty());
        }

        WebAppCreateResponse ret = new WebAppCreateResponse();
        if (runVirtual) {
            // Virtual path: tagging is set up, the app is flagged virtual and registered in the
            // shared maps, and a response is built by hand because save is not called.
            taggableObjectsService.handleCreate(webApp);
            webApp.isVirtual = true;
            putVirtualWebApp(authCtx, webApp);

            ret.resp = new WebAppSaveResponse();
            ret.resp.webAppId = webApp.id;

            // Schedules the expiry of the virtual app. When the sweeper fires it, the backend is
            // stopped and the run files are removed by preDelete_NT, then delete runs in a fresh
            // write transaction as DSS. Any error there is only logged.
            float virtualAliveMins = WebAppsService.getVirtualAliveMins();
            stoppableWithTimeoutService.stopWithTimeout(WEB_APP_TASK_PREFIX + webApp.getFullId(), new StoppableWithTimeoutService.Stoppable() {
                @Override
                public void stop() {
                    logger.infoV("Timeouting webapp %s", webApp.getFullId());
                    preDelete_NT(authCtx, webApp, null);
                    try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                        delete(authCtx, webApp.projectKey, webApp.id);
                        t.commit("Delete virtual webapp " + webApp.getFullId());
                    } catch (Exception e) {
                        logger.errorV("Couldn't remove webapp, project=%s, webapp=%s : %s", webApp.projectKey, webApp.id, ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }, virtualAliveMins, false);
        } else {
            webApp.isVirtual = false;
            ret.resp = save(webApp, true);
        }
        ret.webapp = webApp;
        return ret;
    }

    /**
     * Resolves a non-enterprise template reference. A collection id is rejected, and a PLUGIN
     * source must name a plugin. A CUSTOM source maps to a CUSTOM origin; any other source is
     * looked up as PLUGIN.
     */
    private WebAppTemplateDesc loadLegacyWebAppTemplate(String webappType, EnterpriseWebAppStarterCodeTemplate templateReference) throws IOException {
        if (StringUtils.isNotBlank(templateReference.collectionId)) {
            throw new IllegalArgumentException("Only enterprise web app starter code templates can specify a collection");
        }
        if (
            templateReference.templateSource == EnterpriseWebAppStarterCodeTemplate.TemplateSource.PLUGIN
            && StringUtils.isBlank(templateReference.pluginId)) {
            throw new IllegalArgumentException("Plugin web app starter code templates must specify a plugin");
        }

        SnippetOrigin origin = (templateReference.templateSource == EnterpriseWebAppStarterCodeTemplate.TemplateSource.CUSTOM)
            ? SnippetOrigin.CUSTOM
            : SnippetOrigin.PLUGIN;

        return this.templatesService.getTemplate(webappType, templateReference.id, origin, templateReference.pluginId);
    }

    private EnterpriseWebAppStarterCodeTemplate loadEnterpriseAssetLibraryWebAppTemplate(AuthCtx authCtx, EnterpriseWebAppStarterCodeTemplate templateReference) throws Exception {
        // The auth context must be a DSSAuthCtx, because the permission check below needs one, and
        // a non-blank collection id is required. Either failure gives the same error.
        if (!(authCtx instanceof DSSAuthCtx dssAuthCtx) || StringUtils.isBlank(templateReference.collectionId)) {
            throw new IllegalArgumentException("Enterprise web app starter code templates must specify a readable collection");
        }

        // Read permission on the collection is checked before the template is fetched.
        enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(templateReference.collectionId, dssAuthCtx);

        final EnterpriseStarterCodeTemplate starterCodeTemplate = enterpriseAssetLibraryService.getStarterCodeTemplate(
            templateReference.collectionId, templateReference.id, authCtx
        );

        // The fetched template must be a web app template from the enterprise asset library whose
        // subtypes include the subtype that was requested. Anything else is rejected with a
        // message saying which condition failed.
        if (starterCodeTemplate instanceof EnterpriseWebAppStarterCodeTemplate webAppStarterCodeTemplate) {
            if (
                webAppStarterCodeTemplate.templateSource == EnterpriseWebAppStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY
                && webAppStarterCodeTemplate.hasTemplateSubTypeName(templateReference.templateSubType.getName())
            ) {
                return webAppStarterCodeTemplate;
            }
            throw new IllegalArgumentException("Starter code " + templateReference.id + " is not compatible with the requested web app type");
        }

        throw new IllegalArgumentException("Starter code " + templateReference.id + " is not a web app template");
    }

    /**
     * Checks the reference for required metadata: an id, the WEB_APP template type, a subtype and
     * a source. The subtype must also equal the one derived from webappType. A null reference
     * fails the first check.
     */
    private static void validateStarterCodeReference(String webappType, EnterpriseWebAppStarterCodeTemplate templateReference) {
        if (
            templateReference == null
            || StringUtils.isBlank(templateReference.id)
            || templateReference.templateType != EnterpriseStarterCodeTemplate.TemplateType.WEB_APP
            || templateReference.templateSubType == null
            || templateReference.templateSource == null
        ) {
            throw new IllegalArgumentException("Web app starter code template has inconsistent metadata");
        }

        if (templateReference.templateSubType != EnterpriseWebAppStarterCodeTemplate.TemplateSubType.fromString(webappType)) {
            throw new IllegalArgumentException("Starter code " + templateReference.id + " is not compatible with the requested web app type");
        }
    }

    /**
     * Creates a virtual web app, optionally with a caller-chosen id (createNoSave rejects an id
     * already in use). Proxy types keep their params as created. For other types, the effective
     * backend settings are merged from the global and project settings; without a project key, new
     * VirtualWebAppBackendSettings(false) stands in for the project settings. The app is
     * registered in the shared maps but gets no tagging setup and no timeout task, so it stays
     * until something removes it.
     */
    public WebAppCreateResponse createVirtual(AuthCtx authCtx, String webAppId, String projectKey, String name, String webappType, WebAppTemplateDesc templateDesc, JsonObject params, JsonObject config, @Nullable String contextualCodeEnv) throws Exception {
        WebApp webApp = this.createNoSave(webAppId, authCtx, projectKey, name, webappType, templateDesc, params, config, contextualCodeEnv);

        final WebAppMeta meta = WebAppRegistry.getMeta(webappType);
        if (!(meta instanceof ProxyWebAppMeta)) {
            final VirtualWebAppBackendSettings globalBackendSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().virtualWebAppBackendSettings;
            final VirtualWebAppBackendSettings projectBackendSettings;
            if (StringUtils.isNotBlank(projectKey)) {
                projectBackendSettings = projectsService.getMandatoryUnsafe(projectKey).settings.virtualWebAppBackendSettings;
            } else {
                projectBackendSettings = new VirtualWebAppBackendSettings(false);
            }
            VirtualWebAppBackendSettings backendSettings = VirtualWebAppBackendSettings.getEffectiveSettings(globalBackendSettings, projectBackendSettings);
            logger.info("Apply backend settings to webapp : " + JSON.log(backendSettings));
            // USE_DEFAULT turns containers off for this backend, and EXPLICIT replaces the whole
            // infra block with the configured one. Any other mode leaves params as createNoSave
            // built them.
            if (backendSettings.mode == VirtualWebAppBackendSettings.SettingsMode.USE_DEFAULT) {
                webApp.params.infra.containerSelection.containerMode = ContainerExecSelection.ContainerExecMode.NONE;
            } else if (backendSettings.mode == VirtualWebAppBackendSettings.SettingsMode.EXPLICIT){
                webApp.params.infra = backendSettings.infra;
            }
        }

        webApp.isVirtual = true;
        putVirtualWebApp(authCtx, webApp);

        WebAppCreateResponse ret = new WebAppCreateResponse();
        ret.resp = new WebAppSaveResponse();
        ret.resp.webAppId = webApp.id;
        ret.webapp = webApp;
        return ret;
    }

    /**
     * Same as createVirtual, plus tagging setup and a timeout task. The task's stop step, which
     * stops the backend, deletes run files and deletes the app in a DSS write transaction, matches
     * the one in persistCreatedWebApp.
     */
    public WebAppCreateResponse createTimeoutableVirtual(final AuthCtx authCtx, String webAppId, String projectKey, String name, String webappType, WebAppTemplateDesc templateDesc, JsonObject params, JsonObject config, @Nullable String contextualCodeEnv) throws Exception {
        WebAppCreateResponse ret = createVirtual(authCtx, webAppId, projectKey, name, webappType, templateDesc, params, config, contextualCodeEnv);
        final WebApp webApp = ret.webapp;
        taggableObjectsService.handleCreate(webApp);

        float virtualAliveMins = WebAppsService.getVirtualAliveMins();
        stoppableWithTimeoutService.stopWithTimeout(WEB_APP_TASK_PREFIX + webApp.getFullId(), new StoppableWithTimeoutService.Stoppable() {
            @Override
            public void stop() {
                logger.infoV("Timeouting webapp %s", webApp.getFullId());
                preDelete_NT(authCtx, webApp, null);
                try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                    delete(authCtx, webApp.projectKey, webApp.id);
                    t.commit("Delete virtual webapp " + webApp.getFullId());
                } catch (Exception e) {
                    logger.errorV("Couldn't remove webapp, project=%s, webapp=%s : %s", webApp.projectKey, webApp.id, ExceptionUtils.getMessageWithCauses(e));
                }
            }
        }, virtualAliveMins, false);

        return ret;
    }

    /**
     * Builds a new web app in memory only; nothing is saved here. A null id is replaced by a
     * unique id from the DAO. A given id is rejected if a virtual or persisted app already uses
     * it. Params are parsed into the type's params class, or default-constructed when absent.
     * Custom (plugin) types require a config.
     */
    public WebApp createNoSave(String id, AuthCtx authCtx, String projectKey, String name, String webappType, WebAppTemplateDesc templateDesc, JsonObject params, JsonObject config, @Nullable String contextualCodeEnv) throws Exception {
        if (id == null) {
            id = dao.generateUniqueId(projectKey);
        } else {
            WebApp existing = getOrNullUnsafe(projectKey, id);
            if (existing != null) {
                throw new IllegalArgumentException(String.format("Webapp with id %s already exists", id));
            }
        }

        // A template of another type is rejected. A template whose type is null is accepted, and
        // the init step below then treats it as no template.
        if (templateDesc != null && templateDesc.type != null && !templateDesc.type.equals(webappType)) {
            throw new IllegalArgumentException("Cannot create webapp for type %s using template of type %s".formatted(webappType, templateDesc.type));
        }

        WebApp webApp = new WebApp();
        webApp.id = id;
        webApp.projectKey = projectKey;
        webApp.name = name;
        webApp.type = webappType;
        webApp.config = config;
        final WebAppMeta meta = WebAppRegistry.getMeta(webappType);
        // The params class of the meta is instantiated through its no-argument constructor when no
        // params JSON is given.
        webApp.params = params != null ? (WebApp.WebAppParams) JSON.parse(params, meta.getParamsClass()) :
                (WebApp.WebAppParams) meta.getParamsClass().getDeclaredConstructor().newInstance();

        if (meta.isCustomWebApp() && config == null) {
            throw new IllegalStateException("Config is mandatory for plugin webapps");
        }

        // For a code studio web app, the container config name chosen for its code studio is
        // compared with the project's default for user code. If the names are equal, the app
        // inherits. Otherwise it pins the studio's config explicitly. For example, studio "c1" and
        // project "c1" give INHERIT, while studio "c1" and project "c2" give EXPLICIT_CONTAINER
        // with conf "c1".
        if (meta instanceof CodeStudioWebAppMeta) {
            // Align the container configuration of code studio webapps with the one of their code studio
            CodeStudioWebAppMeta.CodeStudioWebAppParams codeStudioWebAppParams = webApp.getParamsAs(CodeStudioWebAppMeta.CodeStudioWebAppParams.class);
            CodeStudioObject codeStudio = this.codeStudioObjectsDAO.getMandatoryUnsafe(
                projectKey,
                codeStudioWebAppParams.codeStudioId
            );
            final CodeStudioTemplate template = this.codeStudioTemplatesDAO.getMandatoryUnsafe(codeStudio.templateId);

            // Depending on the code studio configuration:
            // * we will inherit the project's conf, *or*
            // * we will select the parent code studio's conf explicitly
            String codeStudioContainerConfig = new ContainerExecConfigSelector().selectNameForCodeStudio_autoTXN(
                authCtx,
                projectKey,
                template.defaultContainerConf,
                template.allowContainerConfOverride
            );
            String projectContainerConfig = new ContainerExecConfigSelector().selectName_autoTXN(
                projectKey,
                new ContainerExecSelection(),
                WorkloadType.USER_CODE
            );
            logger.info(
                "Code Studio set to run on " + StringUtils.defaultIfBlank(codeStudioContainerConfig, "<none>")
                    + ", project is using " + StringUtils.defaultIfBlank(projectContainerConfig, "<none>")
            );
            if (StringUtils.equals(codeStudioContainerConfig, projectContainerConfig)) {
                logger.info("Configuration is same as project, using 'inherit' for webapp");
                webApp.params.infra.containerSelection.containerMode = ContainerExecSelection.ContainerExecMode.INHERIT;
            } else {
                logger.info("Configuration is not the project's default, selecting explicitely in webapp");
                webApp.params.infra.containerSelection.containerMode = ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER;
                webApp.params.infra.containerSelection.containerConf = codeStudioContainerConfig;
            }
        }

        // A contextual code env applies only to custom types whose descriptor sets
        // useContextualCodeEnv and whose params allow code env selection. A non-blank name selects
        // that env explicitly, and a blank one selects the built-in env. A null contextualCodeEnv
        // leaves the params untouched.
        if (contextualCodeEnv != null && meta.isCustomWebApp() && ((CustomWebAppDesc) meta.getWebAppDesc()).useContextualCodeEnv && webApp.params instanceof ParamsWithSelectableCodeEnv) {
            if (StringUtils.isNotBlank(contextualCodeEnv)) {
                ((ParamsWithSelectableCodeEnv) webApp.params).setCodeEnvSelection(CodeEnvSelection.explicitEnv(contextualCodeEnv));
            } else {
                ((ParamsWithSelectableCodeEnv) webApp.params).setCodeEnvSelection(CodeEnvSelection.builtInEnvSelection());
            }
        }

        // Initialization order: from the template folder when a typed template was given,
        // otherwise the custom-web-app init for plugin types, otherwise the default init.
        WebAppHandler wah = WebAppHandler.buildHandler(webApp);
        if (templateDesc != null && templateDesc.type != null) {
            File templateDir = templatesService.getTemplateDir(webappType, templateDesc);
            wah.initWebAppTemplate(templateDesc.id, templateDir);
        } else if (meta.isCustomWebApp()) {
            wah.initCustomWebApp();
        } else {
            wah.initWebApp();
        }

        return webApp;
    }

    /**
     * Result of save. save itself does not fill backendState or trustedCodeReport.
     */
    public static class WebAppSaveResponse {
        public String webAppId;
        public FutureResponse<WebAppBackendInstance.BackendState> backendState;
        public boolean isVirtual;
        public TrustedCodeService.TrustedCodeCheckReport trustedCodeReport;
        public @Nullable VersionTag versionTag;
    }

    /**
     * Saves a new or existing web app in the attached write transaction. creation must match
     * whether the app exists, or it throws. Whether the app is treated as virtual depends on its
     * presence in the virtual map, not on its isVirtual flag. A virtual app is re-registered in
     * memory; a persisted one goes through the pre-save policy hook and then the DAO. A create,
     * rename or edit event is published after the transaction.
     */
    public WebAppSaveResponse save(WebApp webApp, boolean creation) throws Exception {
        Preconditions.checkNotNull(webApp.params, "Web app params are required");

        WebAppSaveResponse ret = new WebAppSaveResponse();
        ret.isVirtual = getVirtualWebAppOrNull(webApp.projectKey, webApp.id) != null;
        // Requires an attached write transaction. Its user is used for every permission check,
        // hook and event below.
        RWTransactionRef t = TransactionContext.retrieveWrite();

        WebApp existing = getOrNullUnsafe(webApp.projectKey, webApp.id);
        if (creation && existing != null) {
            throw new IllegalArgumentException("Webapp already exists");
        }
        if (!creation && existing == null) {
            throw new IllegalArgumentException("Webapp does not exist");
        }

        taggableObjectsService.handleUpdate(webApp, existing);

        // Admin rights are required only when runAs is set to a value that differs from the stored
        // one, including on creation. Clearing runAs to null, or keeping the same value, needs no
        // admin check.
        if (webApp.params.runAs != null && (existing == null || existing.params.runAs == null || !existing.params.runAs.equals(webApp.params.runAs))) {
            // Only admins may set or change the run-as user of a webapp backend
            permissionsService.checkAdmin(t.getUser(), "change run-as of a webapp backend");
        }
        final WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
        // The code env check receives the previous params when they exist, so it can compare the
        // old selection with the new one.
        if (meta instanceof MetaWithSelectableCodeEnv) {
            codeEnvPermissionsService.failIfCodeEnvNotUsable(webApp.projectKey,
                    ((MetaWithSelectableCodeEnv) meta).getEnvLang(), (ParamsWithSelectableCodeEnv)webApp.params,
                    existing == null ? null : (ParamsWithSelectableCodeEnv)existing.params, t.getUser());
        }

        if (creation) {
            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(webApp);
        }

        // The virtual path re-registers under the transaction user, which recomputes the reuse
        // key. The persisted path shows the hook the currently stored version, code files read,
        // before the DAO overwrites it.
        if(ret.isVirtual) {
            putVirtualWebApp(t.getUser(), webApp);
        } else {
            customPolicyHooksRegistry.onPreObjectSave(t.getUser(), getOrNull(webApp.projectKey, webApp.id),webApp);
            dao.save(webApp);
        }
        ret.webAppId = webApp.id;
        ret.versionTag = webApp.versionTag;

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", webApp.name);

        TaggableObjectChangedEvent.ActionType action;
        // Creation wins over rename. A rename needs a non-null new name that differs from the
        // stored one. Everything else is an edit, and tag changes are added to the event details.
        if (creation) {
            action = TaggableObjectChangedEvent.ActionType.WEB_APP_CREATE;
        } else if (webApp.name!=null && existing != null && !webApp.name.equals(existing.name)) {
            action = TaggableObjectChangedEvent.ActionType.WEB_APP_RENAME;
            details.addProperty("newName", webApp.name);
            details.addProperty("oldName", existing.name);
        } else {
            action = TaggableObjectChangedEvent.ActionType.WEB_APP_EDIT;
            TaggableObjectDiffService.addTagEditInfoIfNeeded(existing, webApp, details);
        }

        taggingService.onObjectSaved(webApp.projectKey, webApp.tags);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.WEB_APP, webApp.projectKey, webApp.id, t.getUser(), action).withDetails(details));

        return ret;
    }

    /**
     * Convenience overload that takes the location from the web app.
     */
    public void preDelete_NT(AuthCtx authCtx, WebApp webApp, Long allowedWait) {
        preDelete_NT(authCtx, webApp.projectKey, webApp.id, allowedWait);
    }

    /**
     * Stops the backend through the restart-thread helper, waiting at most allowedWait. It passes
     * a callback that force-deletes the app's "webappruns" folder when that folder exists. A
     * failure to delete is only logged.
     */
    public void preDelete_NT(AuthCtx authCtx, String projectKey, String webAppId, Long allowedWait) {
        WebAppBackendRestartThread.stop(projectKey, authCtx, webAppId, allowedWait, () -> {
            try {
                File runsFolder = ApplicationConfigurator.getFile("webappruns", projectKey, webAppId);
                if (runsFolder.exists() && runsFolder.isDirectory()) {
                    DKUFileUtils.forceDelete(runsFolder);
                }
            } catch (Exception e) {
                logger.warn("Failed to delete files of webapp runs", e);
            }
        });
    }

    /**
     * Deletes a web app in the attached write transaction. If the app is not found, nothing is
     * removed, but a delete event is still published, with empty details. A non-blank API key is
     * decrypted and removed from the project's keys; a failure there is logged and the deletion
     * continues. A virtual app is only removed from the shared maps, and its timeout task is left
     * in place. A persisted app loses its code files and its descriptor, and its trust entries are
     * cleaned up after commit.
     */
    public void delete(AuthCtx authCtx, String projectKey, String id) throws IOException, CodedException {
        JsonObject details = new JsonObject();
        WebApp wa = getOrNull(projectKey, id);
        if(wa != null){
            customPolicyHooksRegistry.onPreObjectDelete(authCtx, wa);
            details.addProperty("objectDisplayName", wa.name);
            if(StringUtils.isNotBlank(wa.apiKey)) {
                try {
                    String decryptedApiKey = passwordEncryptionService.ensureDecryptedWithConfigKey(wa.apiKey);
                    publicAPIKeysService.deleteProjectAPIKeyByKey(wa.projectKey, decryptedApiKey);
                } catch (Exception e) {
                    logger.warn("Failed to remove webapp's apiKey", e);
                }
            }

            if (wa.isVirtual) {
                removeVirtualWebApp(projectKey, id);
            } else {
                deleteDiskFiles(projectKey, id);
                dao.delete(projectKey, id);
                scheduleTrustDBCleanupAfterWebAppDeletion(projectKey, id);
            }
        }
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.WEB_APP, projectKey, id, authCtx, TaggableObjectChangedEvent.ActionType.WEB_APP_DELETE).withDetails(details));
    }

    /**
     * Stops every backend of the project, allowing a 30000 ms wait.
     */
    public void stopAll_NT(AuthCtx authCtx, String projectKey) {
        WebAppBackendRestartThread.stopAll(projectKey, authCtx, 30000L);
    }

    /**
     * Only the trust DB entries of the project are removed here, once the transaction commits.
     */
    public void deleteForProject(String projectKey) {
        scheduleTrustDBCleanupAfterProjectDeletion(projectKey);
    }

    /**
     * Runs after commit. An SQLException is rethrown unchecked, so the failure surfaces on the
     * thread running the post-commit hooks.
     */
    private void scheduleTrustDBCleanupAfterProjectDeletion(String projectKey) {
        TransactionContext.retrieveWrite().onPostCommit(()-> {
            try {
                trustInternalDB.removeEntriesForProject(projectKey);
            } catch (SQLException e) {
                throw new RuntimeException("Failed to cleanup trust DB for project " + projectKey);
            }
        });
    }

    /**
     * Same post-commit cleanup as for a project, limited to one web app's trust entries.
     */
    private void scheduleTrustDBCleanupAfterWebAppDeletion(String projectKey, String webAppId) {
        TransactionContext.retrieveWrite().onPostCommit(()-> {
            try {
                trustInternalDB.removeEntriesForWebApp(projectKey, webAppId);
            } catch (SQLException e) {
                throw new RuntimeException("Failed to cleanup trust DB for project " + projectKey);
            }
        });
    }

    /**
     * Copies a persisted web app within its project. The loaded object itself becomes the copy:
     * its id is replaced with a new small random key and its name with newName, or with the
     * original name when newName is blank. It is then re-initialized, saved and published as a
     * creation. Dataset-level API key permissions and trust entries are carried over from the
     * original.
     */
    public WebApp copy(String projectKey, String webAppId, String newName) throws Exception {

        WebApp webApp = getMandatory(projectKey, webAppId);
        if (webApp.isVirtual) {
            throw new IllegalArgumentException("Virtual webapps cannot be copied");
        }

        newName = StringUtils.isBlank(newName) ? webApp.name : newName;

        Preconditions.checkArgument(webApp.projectKey != null, "Original web app has no project key");

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", newName);

        TaggableObjectChangedEvent.ActionType action = TaggableObjectChangedEvent.ActionType.WEB_APP_CREATE;
        details.addProperty("copy", true);
        details.addProperty("originalObjectName", webApp.name);
        details.addProperty("originalObjectId", webApp.id);

        // Requires an attached write transaction; its user is the actor for the permission copy,
        // the hook and the event.
        AuthCtx user = TransactionContext.retrieveWrite().getUser();
        webApp.id = SecretKeyGenerator.generateSmall();
        webApp.name = newName;
        taggableObjectsService.handleCreate(webApp);

        // The original key is set aside before initWebApp runs, because the check below reads
        // webApp.apiKey after initialization.
        String originalApiKey = webApp.apiKey;

        WebAppHandler wah = WebAppHandler.buildHandler(webApp);
        wah.initWebApp();

        // Only standard handlers copy dataset-level permissions, from the original key to the
        // copy's key, and only when both keys exist. Any failure is logged, and the copy is kept
        // without those permissions.
        if (originalApiKey != null && wah instanceof AbstractStandardWebAppHandler) {
            try {
                if (webApp.apiKey != null) {
                    PublicAPIKey originKey = publicAPIKeysService.getKey(passwordEncryptionService.ensureDecryptedWithConfigKey(originalApiKey));
                    PublicAPIKeysService.WebAppDatasetLevelPermissions permissionsToCopy = publicAPIKeysService.getDatasetLevelPermissions(user, webApp.projectKey, originKey.id);
                    PublicAPIKey targetKey = publicAPIKeysService.getKey(passwordEncryptionService.ensureDecryptedWithConfigKey(webApp.apiKey));
                    publicAPIKeysService.setDatasetLevelPermissions(user, webApp.projectKey, targetKey.id, permissionsToCopy);
                }
            } catch (Exception e) {
                logger.warnV(e, "Copying dataset level permissions from webapp %s to new webapp %s failed", webAppId, webApp.id);
            }
        }

        // A null previous object tells the policy hook that this is a creation.
        customPolicyHooksRegistry.onPreObjectSave(user, null, webApp);

        // The descriptor is saved before the handler writes the code files.
        dao.save(webApp);
        wah.writeCodeFiles();
        taggingService.onObjectSaved(webApp.projectKey, webApp.tags);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.WEB_APP, webApp.projectKey, webApp.id, user, action).withDetails(details));

        // After commit, trust entries are copied from the original id (webAppId) to the new id in
        // the same project. A failure is logged only.
        TransactionContext.retrieveWrite().onPostCommit(() -> {
            try {
                trustedCodeService.copyTrustEntriesForWebApp_NT(projectKey, webAppId, projectKey, webApp.id);
            } catch (SQLException | IOException e1) {
                logger.error("Failed to copy trust entries for webapp " + webApp.getFullId(), e1);
            }
        });

        return webApp;
    }

    /**
     * Deletes the code files only; the descriptor stays. The handler is chosen from the virtual
     * copy when one exists, otherwise from the stored descriptor.
     */
    public void deleteDiskFiles(String projectKey, String id) throws IOException {
        WebApp webapp = getVirtualWebAppOrNull(projectKey, id);
        if (webapp == null) {
            webapp = dao.getMandatoryUnsafe(projectKey, id);
        }
        WebAppHandler wah = WebAppHandler.buildHandler(webapp);
        wah.deleteCodeFiles();
    }

    /**
     * One row of listAllBackendStates_NT. backendState stays null when the state lookup failed.
     */
    public static class BackendStateWithWebApp {
        String projectKey;
        String webAppId;
        String webAppName;
        WebAppBackendInstance.BackendState backendState;
        public String type;
    }

    /**
     * Runs on platform start and starts two threads. The first reads, in one read transaction, the
     * auto-start apps and the non-auto-start apps with persisted backend info. It stops the second
     * group, waits 60 s, then restarts the first group. Meanwhile the event thread clears the
     * nginx confs without waiting for the first thread. The second thread loops for good, sweeping
     * expired virtual web app tasks.
     */
    @Override
    public void onApplicationEvent(DSSStartedEvent dssStartedEvent) {
        logger.info("Starting web app backends in a bit of time");
        Thread startThread = new Thread() {
            @Override
            public void run() {
                try {
                    List<WebApp> webAppsToStart, webAppsToStop;
                    try (Transaction t = transactionService.beginRead()) {
                        webAppsToStart = listAutoStartWebApps();
                        webAppsToStop = listNotAutoStartWebAppsWithPersistedInfo();
                    }
                    logger.info("About to stop orphan webapps");
                    // Both startup passes run with a fresh "none" auth context, since no user is
                    // behind them.
                    stopBackends_NT(webAppsToStop, DSSAuthCtx.newNone());
                    // Sleep 60s to leave time for the orphan webapps backends if any to shut down
                    DKUtils.unsafeSleep(60000L);
                    logger.info("About to start all auto-start webapp backends");
                    restartAutoStartBackends_NT(webAppsToStart, DSSAuthCtx.newNone());
                } catch (Exception e) {
                    logger.error("Auto-start failed", e);
                }
            }
        };
        startThread.start();

        WebAppBackend.clearNginxConfs();

        Thread virtualWebAppsTimeout = new Thread() {
            @Override
            public void run() {
                while (true) {
                    // The sweeper sleeps half the configured lifetime, re-read on each pass; the
                    // default 5 min gives 0.5 × 5 × 60 × 1000 = 150000 ms. An interrupt is logged
                    // and the loop goes on. Each expired stoppable is then run on this thread.
                    // Throwable is caught so that one failing stop does not end the loop.
                    float virtualAliveMins = WebAppsService.getVirtualAliveMins();
                    try {
                        Thread.sleep((int) (0.5d * virtualAliveMins * 60d * 1000d));
                    } catch (InterruptedException e) {
                        logger.info("Interrupted while sleeping", e);
                    }
                    try {
                        List<StoppableWithTimeoutService.Stoppable> killed = stoppableWithTimeoutService.killIfExpiredByPrefix(WEB_APP_TASK_PREFIX);
                        for(StoppableWithTimeoutService.Stoppable s : killed) {
                            s.stop();
                        }

                    } catch (Throwable t) {
                        logger.error("Failed to cleanup virtual webapps", t);
                    }
                }
            }
        };
        virtualWebAppsTimeout.start();
    }

    /**
     * Returns the persisted web apps of the project whose ids are registered with the backends
     * manager. A registered id with no persisted app, such as a virtual one, is left out. No
     * transaction is opened here.
     */
    public Collection<WebApp> listRegisteredBackends(String projectKey) throws IOException {
        Set<String> ids = backendsManager.listRegisteredBackends(projectKey);

        List<WebApp> webApps = Lists.newArrayList();
        for (WebApp webApp : listUnsafe_noCode(projectKey)) {
            if (ids.contains(webApp.id)) {
                webApps.add(webApp);
            }
        }
        return webApps;
    }

    /**
     * Runs the per-project lookup for every project key and concatenates the results.
     */
    public Collection<WebApp> listRegisteredBackends() throws IOException {
        List<WebApp> webApps = Lists.newArrayList();
        for (String projectKey : projectsService.listKeys()) {
            webApps.addAll(listRegisteredBackends(projectKey));
        }
        return webApps;
    }

    /**
     * Uses listUnsafe, so an app whose code files fail to load is skipped and is not auto-started.
     */
    private List<WebApp> listAutoStartWebApps() throws IOException {
        List<WebApp> webApps = Lists.newArrayList();
        for (String projectKey : projectsService.listKeys()) {
            for (WebApp webApp : listUnsafe(projectKey)) {
                if (webApp.params.isAutoStartBackend()) {
                    webApps.add(webApp);
                }
            }
        }
        return webApps;
    }

    /**
     * Among apps with backend enabled but auto-start off, those whose backend holds persisted
     * instance info are returned to be stopped. For the others, the backend entry is dropped from
     * the manager right away.
     */
    private List<WebApp> listNotAutoStartWebAppsWithPersistedInfo() throws IOException {
        List<WebApp> webApps = Lists.newArrayList();
        for (String projectKey : projectsService.listKeys()) {
            for (WebApp webApp : listUnsafe(projectKey)) {
                if (webApp.params.isBackendEnabled() && !webApp.params.isAutoStartBackend()) {
                    WebAppBackend webAppBackend = backendsManager.getOrCreateBackend(webApp);
                    if (webAppBackend.hasPersistedInstanceInfo()) {
                        webApps.add(webApp);
                    } else {
                        backendsManager.removeBackend(projectKey, webApp.getId());
                    }
                }
            }
        }
        return webApps;
    }

    /**
     * Restarts each app in turn; a failure is logged and the next app is still tried.
     */
    private void restartAutoStartBackends_NT(List<WebApp> webApps, AuthCtx authCtx) {
        for (WebApp webApp : webApps) {
            logger.info("(Re)starting backend for webapp " + webApp.projectKey + " " + webApp.name + " (" + webApp.id + ")");
            try {
                restartBackend_NT(authCtx, webApp);
            } catch (Exception e) {
                logger.warn("(Re)starting backend for webapp " + webApp.projectKey + " " + webApp.name + " (" + webApp.id + ") failed",  e);
            }
        }
    }

    /**
     * Stops each app in turn; a failure is logged and the next app is still tried.
     */
    private void stopBackends_NT(List<WebApp> webApps, AuthCtx authCtx) {
        for (WebApp webApp : webApps) {
            logger.info("Stopping potentiallly orphan backend for webapp " + webApp.projectKey + " " + webApp.name + " (" + webApp.id + ")");
            try {
                stopBackend(webApp);
            } catch (Exception e) {
                logger.warn("Stopping potentiallly orphan backend for webapp " + webApp.projectKey + " " + webApp.name + " (" + webApp.id + ") failed",  e);
            }
        }
    }

    /**
     * Restarts a backend with the project variables as its variable context. Entries in parameters
     * are added on top and replace a project variable of the same name; for example, project x = 1
     * and parameter x = 2 give x = 2. A null map adds nothing.
     */
    public FutureResponse<WebAppBackendInstance.BackendState> restartBackend_NT(AuthCtx authCtx, WebApp webApp, Map<String, ?> parameters, boolean keepSensitiveInfo) throws Exception {
        JsonObject varCtx = variablesService.getForProject(webApp.projectKey).getAllVariablesTyped();
        if (parameters != null) {
            for (Map.Entry<String, ?> entry : parameters.entrySet()) {
                varCtx.add(entry.getKey(), JSON.toJsonElement(entry.getValue()));
            }
        }
        return backendsManager.forceRestart_NT(authCtx, webApp, varCtx, keepSensitiveInfo);
    }

    /**
     * Default restart: no extra parameters, keepSensitiveInfo true.
     */
    public FutureResponse<WebAppBackendInstance.BackendState> restartBackend_NT(AuthCtx authCtx, WebApp webApp) throws Exception {
        return restartBackend_NT(authCtx, webApp, null, true);
    }

    /**
     * Public batch restart: one app at a time, with a failure logged and the next app still tried.
     */
    public void restartBackends_NT(Collection<WebApp> webApps, AuthCtx authCtx) {
        for (WebApp webApp : webApps) {
            logger.info("(Re)starting backend for webapp " + webApp.projectKey + " " + webApp.name + " (" + webApp.id + ")");
            try {
                restartBackend_NT(authCtx, webApp);
            } catch (Exception e) {
                logger.warn("(Re)starting backend for webapp " + webApp.projectKey + " " + webApp.name + " (" + webApp.id + ") failed",  e);
            }
        }
    }

    /**
     * When the manager has no state for the app, a new BackendState built from the web app is
     * returned instead of null.
     */
    public WebAppBackendInstance.BackendState getBackendState(WebApp webApp, boolean keepSensitiveInfo) throws Exception {
        WebAppBackendInstance.BackendState state = backendsManager.getState(webApp, keepSensitiveInfo);
        if (state == null) {
            state = new WebAppBackendInstance.BackendState(webApp);
        }
        return state;
    }

    /**
     * Returns the result of the manager's stop call for this location.
     */
    public boolean stopBackend(WebApp webApp) throws Exception {
        return backendsManager.stop_NT(webApp.projectKey, webApp.id);
    }

    /**
     * Lists the registered backends in a short read transaction, then stops them outside it, one
     * by one, logging each failure.
     */
    public void stopAllForProject_NT(String projectKey) throws IOException {
        Collection<WebApp> webApps;
        try (Transaction t = transactionService.beginRead()) {
            webApps = listRegisteredBackends(projectKey);
        }
        for (WebApp webApp : webApps) {
            logger.info("Stopping backend for webapp " + projectKey + " " + webApp.name + " (" + webApp.id + ")");
            try {
                stopBackend(webApp);
            } catch (Exception e) {
                logger.warn("Stopping backend for webapp " + projectKey + " " + webApp.name + " (" + webApp.id + ") failed",  e);
            }
        }
    }

    /**
     * Restarts what was running, starts what should auto-start, and stops stray backends. For
     * example, take app A (running), B (stopped, auto-start on), C (stopped, auto-start off), and
     * a registered id D with no listed app. A is stopped then restarted, B is started, C is left
     * alone, and D is stopped. listUnsafe skips apps whose code cannot be read, so a running app
     * in that state ends up in the final loop and is stopped.
     */
    public void stopAllAndStartAutoForProject_NT(AuthCtx authCtx, String projectKey) throws Exception {
        Collection<WebApp> webApps;
        Set<String> runningWebAppIds;
        try (Transaction t = transactionService.beginRead()) {
            webApps = listUnsafe(projectKey);
            runningWebAppIds = backendsManager.listRegisteredBackends(projectKey);
        }
        Set<String> webAppIds = new HashSet<>();

        for (WebApp webApp : webApps) {
            webAppIds.add(webApp.id);
            boolean wasRunning = runningWebAppIds.contains(webApp.id);
            if (wasRunning) {
                logger.info("Stopping backend for webapp " + projectKey + " " + webApp.name + " (" + webApp.id + ")");
                try {
                    backendsManager.stop_NT(projectKey, webApp.id);
                } catch (Exception e) {
                    logger.warn("Stopping backend for webapp " + projectKey + " " + webApp.name + " (" + webApp.id + ") failed",  e);
                }
            }

            if (wasRunning || webApp.params.isAutoStartBackend()) {
                logger.info("(Re)starting backend for webapp " + projectKey + " " + webApp.name + " (" + webApp.id + ")");
                try {
                    restartBackend_NT(authCtx, webApp);
                } catch (Exception e) {
                    logger.warn("(Re)starting backend for webapp " + projectKey + " " + webApp.name + " (" + webApp.id + ") failed",  e);
                }
            }
        }

        // Registered ids that match no listed app are stopped here; the code logs them as removed
        // or disabled apps.
        for (String runningWebAppId : runningWebAppIds) {
            if (!webAppIds.contains(runningWebAppId)) {
                logger.warn("Stopping backend for removed/disabled webapp " + projectKey + "." + runningWebAppId);
                try {
                    backendsManager.stop_NT(projectKey, runningWebAppId);
                } catch (Exception e) {
                    logger.warn("Stopping backend for removed/disabled webapp " + projectKey + "." + runningWebAppId + " failed",  e);
                }
            }
        }
    }

    /**
     * Stops one backend by location. A failure is logged and not rethrown.
     */
    public void removeBackend_NT(String projectKey, String webAppId) {
        logger.info("Stopping backend for webapp " + projectKey + "." + webAppId);
        try {
            backendsManager.stop_NT(projectKey, webAppId);
        } catch (Exception e) {
            logger.warn("Stopping backend for webapp " + projectKey + "." + webAppId + " failed",  e);
        }
    }

    /**
     * Collects the backend-enabled apps of all projects inside one read transaction, then queries
     * each backend's state after the transaction is closed. A failed query is logged and leaves
     * that row's state null.
     */
    public List<BackendStateWithWebApp> listAllBackendStates_NT() throws IOException {
        List<BackendStateWithWebApp> ret = new ArrayList<BackendStateWithWebApp>();
        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey : projectsService.listKeys()) {
                for (WebApp webApp : listUnsafe_noCode(projectKey)) {
                    if (webApp.params.isBackendEnabled()) {
                        BackendStateWithWebApp ps = new BackendStateWithWebApp();
                        ps.projectKey = projectKey;
                        ps.webAppId = webApp.id;
                        ps.webAppName = webApp.name;
                        ps.type = webApp.type;
                        ret.add(ps);
                    }
                }
            }
        }
        for (BackendStateWithWebApp ps : ret) {
            try {
                ps.backendState = backendsManager.getState(ps.projectKey, ps.webAppId, true);
            } catch (Exception e) {
                logger.error("Failed to get webApp backend state", e);
            }

        }
        return ret;
    }

    /**
     * Turns a persisted, non-custom web app into a custom web app of a plugin. Virtual apps and
     * apps that are already custom are rejected. In NEW mode the plugin is created first and the
     * call blocks until that finishes, with a warning logged if a transaction is still attached.
     * The app, with its code files loaded, is then added to the target plugin.
     */
    public DevPluginsService.WebAppConversionResult convertWebAppToCustom(String projectKey, String id, String targetPluginId, DevPluginsService.TargetPluginMode mode, String webappType, AuthCtx authCtx) throws Exception {
        WebApp webapp;
        try (Transaction t = transactionService.beginRead())  {
            webapp = getMandatory(projectKey, id);
        }
        if (webapp.isVirtual) {
            throw new IllegalArgumentException("Virtual webapps cannot be converted");
        }
        WebAppMeta meta = WebAppRegistry.getMeta(webapp.type);
        if (meta instanceof CustomWebAppMeta) {
            throw new IllegalArgumentException("Only code webapps can be used to create plugin webapps");
        }

        try (Transaction t = transactionService.beginRead()) {
            // The code files are read again, under a read transaction, before the app is handed to
            // the plugin service.
            meta.buildHandler(webapp).readCodeFiles();
        }

        if (mode == DevPluginsService.TargetPluginMode.NEW) {
            TransactionContext.warnAttachedTransaction();
            FutureResponse<InfoMessage> future = pluginDeveloperService.startCreatePlugin(targetPluginId, DevPluginsService.DevPluginBootstrapMode.EMPTY, null, null, null, authCtx);
            futureService.waitForFinalResponse(future);
        }
        return pluginDeveloperService.addCustomWebAppFromExisting(targetPluginId, webapp, webappType, authCtx);
    }

    /**
     * Message codes for the info messages this service emits; getCode returns the constant's name.
     */
    enum WebAppsCode implements InfoMessage.MessageCode {
        WEBAPP_RESTART("WebApp restart", InfoMessage.FixabilityCategory.UNKNOWN),
        WEBAPP_RESTART_FAIL("WebApp restart failure", InfoMessage.FixabilityCategory.UNKNOWN),
        ;
        private final String title;
        private final InfoMessage.FixabilityCategory fixability;
        WebAppsCode(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }
        @Override
        public String getCode() {
            return name();
        }
        @Override
        public String getCodeTitle() {
            return title;
        }
        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    /**
     * Lists the run logs in the app's working folder. The current run id is passed along when a
     * backend exists, and null otherwise.
     */
    public RunLogsUtils.RunLogsList listLogs(String projectKey, String webappId) throws IOException {
        File workingDir = WebAppRunContext.webAppFolder(projectKey, webappId);

        WebAppBackend backend =  backendsManager.getBackendOrNull(projectKey, webappId);
        return RunLogsUtils.listLogs(workingDir, backend == null ? null : backend.getCurrentRunIdOrNull());
    }

    /**
     * Shared by all instances and by the background threads.
     */
    static DKULogger logger = DKULogger.getLogger("dku.webapps.service");


}
