/*
 * Creates a new project instance of an installed business application as a background future and
 * records every outcome in one result object. createInstance wraps the request in a future thread
 * that futureService runs. Its execute method loads the app, picks a free project key and resolves
 * the run-as user. It then imports the app archive through a ProjectImporter subclass whose hooks
 * stamp business-app metadata, container and code env choices and run-as users onto the project.
 * When the app declares a web app, its backend is then trusted and started, and any failure there
 * becomes a warning rather than an error.
 */
package com.daltetra.dip.businessapps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceParams;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceResult;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.ProjectCodeEnvsSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dashboards.insights.runnable.DSSRunnableInsightParams;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.projects.importexport.model.ActiveBundleState;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.trust.FingerprintService;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendInfra;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusinessAppsCreateInstanceService {

    @Autowired
    private BusinessAppsDAO businessAppsDAO;
    @Autowired
    private FutureService futureService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private WebAppsService webAppService;
    @Autowired
    private TrustedCodeService trustedCodeService;
    @Autowired
    private FingerprintService fingerprintService;

    /**
     * The work runs asynchronously. The TypeToken hands runFuture the full generic response type,
     * so the caller gets a FutureResponse carrying the thread's CreateOrUpgradeInstanceResult.
     */
    public FutureResponse<CreateOrUpgradeInstanceResult> createInstance(DSSAuthCtx authCtx, CreateOrUpgradeInstanceParams params) throws Exception {
        CreateBusinessAppInstanceFutureThread ft = new CreateBusinessAppInstanceFutureThread(authCtx, params);
        return futureService.runFuture(ft, 50L, new TypeToken<FutureResponse<CreateOrUpgradeInstanceResult>>() {});
    }

    /**
     * A non-static inner class, so the hooks and steps can reach the enclosing service's DAOs and
     * services. Failures are written into the shared result object instead of being thrown, so
     * execute itself lets no exception escape.
     */
    private class CreateBusinessAppInstanceFutureThread extends FutureThread<CreateOrUpgradeInstanceResult> {
        private final CreateOrUpgradeInstanceResult result;
        private final CreateOrUpgradeInstanceParams params;
        private final FuturePayload futurePayload;

        public CreateBusinessAppInstanceFutureThread(DSSAuthCtx authCtx, CreateOrUpgradeInstanceParams params) {
            super(authCtx);
            this.result = new CreateOrUpgradeInstanceResult();
            this.params = params;
            // The payload is built from the requested project key, which may be blank or may
            // differ from the key actually used, because the final key is only chosen later in
            // execute.
            this.futurePayload = buildFuturePayload(params.businessAppId, params.projectKey);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public CreateOrUpgradeInstanceResult getResult() {
            return result;
        }

        @Override
        public double getDangerosity() {
            // This operation always reports a dangerosity of zero.
            return 0.0;
        }

        @Override
        public void execute() {
            try {
                // Only the descriptor, settings and code env are read, and state is skipped. If
                // the app is not installed, getMandatory throws NotFoundException, and the outer
                // catch turns it into an ERR_BUSINESS_APP_CREATE_INSTANCE error on the result.
                BusinessApp businessApp = businessAppsDAO.getMandatory(params.businessAppId, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR, BusinessAppsDAO.ReadOption.READ_SETTINGS, BusinessAppsDAO.ReadOption.READ_CODEENV);
                File archive = businessAppsDAO.getArchive(businessApp.desc.id);
                // A blank requested key falls back to the app id. For example, projectKey "" with
                // businessAppId "SALES" gives the candidate "SALES", which getAvailableProjectKey
                // may then change if that key is already taken.
                String candidateProjectKey = StringUtils.isBlank(params.projectKey) ?  params.businessAppId : params.projectKey;
                // The user may have provided a project key. We still need to check if it is available, otherwise we should create an instance with an available key
                String projectKey = projectsService.getAvailableProjectKey(candidateProjectKey);
                // The run-as user is resolved before the import, because the importer hooks below
                // stamp it into permissions, scenarios, web apps and insights.
                String runAsUser = getRunAsUser(businessApp.settings, params.runAsUser);
                processImport(businessApp, archive, projectKey, runAsUser);
                // The two web app steps run only when the descriptor names a web app. Each has its
                // own try, so a failed trust still lets the start be attempted. Neither failure
                // undoes the import that already succeeded; each only adds a warning.
                if (StringUtils.isNotBlank(businessApp.desc.webAppId)) {
                    try {
                        trustWebAppBackend(businessApp, projectKey, runAsUser);
                    } catch (Exception e) {
                        result.withWarning(BusinessAppCodes.WARN_BUSINESS_APP_UNABLE_TO_TRUST, "Unable to trust the backend for everybody.");
                        logger.warn("Unable to trust webapp backend", e);
                    }
                    try {
                        startWebAppBackend(businessApp, projectKey);
                    } catch (Exception e) {
                        result.withWarning(BusinessAppCodes.WARN_BUSINESS_APP_UNABLE_TO_START_WEBAPP, "Unable to automatically start the backend. You might need to manually start it to use the application.");
                        logger.warn("Unable to start webapp backend", e);
                    }
                }

            } catch (Exception e) {
                // Any exception from loading, key selection, run-as resolution or the import lands
                // here, and its message becomes the result's error.
                logger.error("Unable to create Business Application instance: ", e);
                result.withError(BusinessAppCodes.ERR_BUSINESS_APP_CREATE_INSTANCE, e.getMessage());
            }
        }

        /**
         * An explicit login is used only when it is non-blank and the settings allow overrides;
         * otherwise the default run-as user applies. A blank value, the literal %%INSTANCE_OWNER%%
         * or the caller's own identifier yields the caller without any lookup. Any other user must
         * exist, or IllegalArgumentException is thrown. For example, with overrides allowed and
         * login "bob", "bob" is returned if found. With overrides disallowed and a blank default,
         * the caller is returned.
         */
        private String getRunAsUser(BusinessAppSettings settings, String login) throws IOException {
            String currentUser = owner.getIdentifier();
            String runAsUser = (StringUtils.isNotBlank(login) && settings.allowRunAsUserOverride) ? login : settings.defaultRunAsUser;
            if (!StringUtils.isBlank(runAsUser) && !"%%INSTANCE_OWNER%%".equals(runAsUser) && !currentUser.equals(runAsUser)) {
                // The user lookup runs inside a read transaction, which is closed before the
                // method returns or throws.
                try (Transaction ignored = transactionService.beginRead()) {
                    if (usersDAO.getOrNullUnsafe(runAsUser) == null) {
                        String errorMsg = settings.allowRunAsUserOverride ? "User '%s' does not exist" : "Default user '%s' does not exist. Update the settings of the Business Application or ask your DSS administrator to do it.";
                        throw new IllegalArgumentException(String.format(errorMsg, runAsUser));
                    }
                }
                return runAsUser;
            } else {
                return currentUser;
            }
        }

        /**
         * Imports the app's archive as a new project under targetProjectKey and copies the
         * import's messages and the final key into the shared result.
         */
        private void processImport(BusinessApp businessApp, File archive, String targetProjectKey, String runAsUser) throws Exception {
            ProjectImporter.ProjectImportSettings importSettings = new ProjectImporter.ProjectImportSettings();
            importSettings.targetProjectKey = targetProjectKey;
            importSettings.importType = "BUSINESS_APP";
            importSettings.targetProjectFolderId = null; // Business applications instances are always created at the Daltetra's Homepage
            // The remapping starts from the app's settings. Connection mappings whose target is
            // blank are then dropped, so only mappings that name a target are passed to the
            // importer.
            importSettings.remapping = (ProjectRemappingSettings)JSON.deepCopy(businessApp.settings.remapping);
            importSettings.remapping.connections = importSettings.remapping.connections.stream().filter(mapping -> StringUtils.isNotBlank(mapping.target)).toList();

            // The anonymous subclass captures params, businessApp, targetProjectKey and runAsUser,
            // so each hook sees the values resolved for this instance.
            ProjectImporter pi = new ProjectImporter(owner, archive, importSettings, true) {
                @Override
                protected void fixupUnzippedProject(File importSourceDirectory) throws IOException {
                    // Only on an automation node, an active-bundle.json file is written into the
                    // unzipped project_config folder. It marks bundle "business-app" as activated
                    // at the current local time, before the importer reads that folder.
                    if (ApplicationConfigurator.isAutomation()) {
                        File activeBundleFile = new File(new File(importSourceDirectory, "project_config"), "active-bundle.json");
                        ActiveBundleState abs = new ActiveBundleState();
                        abs.activatedOn = DKUDateUtils.isoFormatLocalNow();
                        abs.bundleId = "business-app";
                        JSON.prettyToFile(abs, activeBundleFile);
                    }
                }

                @Override
                protected void preSaveHook(SerializedProject sp) throws IOException {
                    // The base hook runs first, so the assignments below override whatever it set.
                    super.preSaveHook(sp);
                    // A blank requested name falls back to the descriptor's name. shortDesc is
                    // copied as given, even when null.
                    sp.name = StringUtils.isBlank(params.projectName) ? businessApp.desc.name : params.projectName;
                    sp.shortDesc = params.shortDesc;
                    sp.projectType = SerializedProject.ProjectType.BUSINESS_APP;
                    sp.businessAppId = businessApp.desc.id;
                    sp.businessAppVersion = businessApp.desc.version;
                    sp.businessAppWebAppId = businessApp.desc.webAppId;

                    // Apply settings
                    if (businessApp.settings != null) {
                        // Each container selection is replaced only when the app settings define
                        // one; otherwise the value from the imported project stays as it is.
                        if (businessApp.settings.container != null) {
                            sp.settings.container = new ContainerExecSelection(businessApp.settings.container);
                        }
                        if (businessApp.settings.containerForVisualRecipesWorkloads != null) {
                            sp.settings.containerForVisualRecipesWorkloads = new ContainerExecSelection(businessApp.settings.containerForVisualRecipesWorkloads);
                        }
                    }
                    // Apply code env that comes from the business app
                    if (StringUtils.isNotBlank(businessApp.desc.codeEnvName)) {
                        if (sp.settings.codeEnvs == null) {
                            sp.settings.codeEnvs = new ProjectCodeEnvsSelection();
                        }
                        // A Python or unknown language sets the Python env explicitly. R sets the
                        // R env. Any other language leaves the project's code env selection
                        // untouched.
                        if (businessApp.codeEnvLang == CodeEnvModel.EnvLang.PYTHON || businessApp.codeEnvLang == null) {
                            // Falls back on Python when the language is unknown
                            sp.settings.codeEnvs.python.mode = CodeEnvSelection.EnvMode.EXPLICIT_ENV;
                            sp.settings.codeEnvs.python.envName = businessApp.desc.codeEnvName;
                        } else if (businessApp.codeEnvLang == CodeEnvModel.EnvLang.R) {
                            sp.settings.codeEnvs.r.mode = CodeEnvSelection.EnvMode.EXPLICIT_ENV;
                            sp.settings.codeEnvs.r.envName = businessApp.desc.codeEnvName;
                        }
                    }
                    // When someone other than the caller runs the instance, that user is added to
                    // the project's permissions as an admin.
                    if (!runAsUser.equals(owner.getIdentifier())) {
                        sp.permissions.add(createProjectAdminPermission(runAsUser));
                    }
                }

                // After import, every scenario and every web app in the new project is set to run
                // as the resolved user and saved. Insights are changed only when their params are
                // runnable ones.
                @Override
                protected void adjustRunAsUsers() throws IOException {
                    for (Scenario item : scenariosDAO.list(targetProjectKey)) {
                        item.runAsUser = runAsUser;
                        scenariosDAO.save(targetProjectKey, item.getId(), item);
                    }

                    for (WebApp item : webAppsDAO.list(targetProjectKey)) {
                        item.params.runAs = runAsUser;
                        // Only the app's own web app, and only when the settings select a
                        // container, gets that container as its backend infra. The infra object is
                        // created if it is missing.
                        if (StringUtils.equals(item.id, businessApp.desc.webAppId) && businessApp.settings != null && businessApp.settings.container != null) {
                            // The backend uses the container if one is selected
                            if (item.params.infra == null) {
                                item.params.infra = new WebAppBackendInfra();
                            }
                            item.params.infra.containerSelection = new ContainerExecSelection(businessApp.settings.container);
                        }
                        webAppsDAO.save(item);
                    }

                    for (Insight insight : insightsDAO.list(targetProjectKey)) {
                        if (insight.params instanceof DSSRunnableInsightParams runnableInsightParams) {
                            runnableInsightParams.runAsUser = runAsUser;
                            insightsDAO.save(insight);
                        }
                    }
                }
            };
            // The import is performed as the requesting user.
            final ProjectImporter.ProjectImportResult importResult = pi.importProject(owner);
            // SUCCESS messages are filtered out, so only warnings and errors reach the result.
            // summarize runs after they are added. projectKey is the key actually used, which may
            // differ from the one requested.
            result.messages.addAll(importResult.messages.stream().filter(m -> m.severity != InfoMessage.Severity.SUCCESS).toList());
            result.summarize();
            result.projectKey = targetProjectKey;
            result.businessAppWebAppId = businessApp.desc.webAppId;
        }

        /**
         * The fingerprint is computed inside a read transaction, using the web app as imported and
         * the run-as user's auth context. The trust call is made after that transaction has
         * closed.
         */
        private void trustWebAppBackend(BusinessApp app, String projectKey, String runAsLogin) throws IOException, DKUSecurityException, SQLException {
            String fingerprint;
            try (Transaction ignored = transactionService.beginRead()) {
                WebApp webApp = webAppService.getMandatoryUnsafe(projectKey, app.desc.webAppId);
                UsersDAO.User user = usersDAO.getMandatoryUnsafe(runAsLogin);
                fingerprint = fingerprintService.computeWebAppFingerprint(webApp, DSSAuthCtx.forUserLogin(user));
            }
            trustedCodeService.trustBusinessApplicationWebApp_NT(owner, projectKey, app.desc.webAppId, fingerprint);
        }

        /**
         * A restart is requested only when the backend is enabled and not set to auto-start. The
         * call waits for the future's final response and treats a response without a result as a
         * failure.
         */
        private void startWebAppBackend(BusinessApp app, String projectKey) throws IOException {
            final WebApp webApp;
            try (Transaction ignored = transactionService.beginRead()) {
                webApp = webAppService.getMandatoryUnsafe(projectKey, app.desc.webAppId);
            }

            if (webApp != null && webApp.params.isBackendEnabled() && !webApp.params.isAutoStartBackend()) {
                try {
                    // The RuntimeException thrown here for a missing result is caught by the
                    // generic catch below, logged and rethrown wrapped in a new RuntimeException
                    // with the same message.
                    if (!futureService.waitForFinalResponse(webAppService.restartBackend_NT(owner, webApp)).hasResult) {
                        throw new RuntimeException("Failed to start backend of the new instance");
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is turned into a
                    // RuntimeException, so callers up the stack can still see that the thread was
                    // interrupted.
                    Thread.currentThread().interrupt();
                    logger.errorV(e, "Interrupted while waiting for web app backend for instance '%s' of Business Application '%s' to start", projectKey, app.desc.id);
                    throw new RuntimeException("Backend start operation aborted");
                } catch (Exception e) {
                    logger.errorV(e, "Failed to start web app backend for instance '%s' of Business Application '%s'", projectKey, app.desc.id);
                    throw new RuntimeException("Failed to start backend of the new instance", e);
                }
            }
        }

    }

    /**
     * The payload describes the action for the future: the app id fills all three identifying
     * fields of a target typed INSTANCE / BUSINESS_APP. The requested project key is attached as
     * the instanceProjectKey extra.
     */
    private static FuturePayload buildFuturePayload(String appId, String projectKey) {
        FuturePayload fp = new FuturePayload();
        fp.action = "create_instance";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(appId, appId, appId, "INSTANCE", "BUSINESS_APP"));
        fp.withExtra("instanceProjectKey", projectKey);
        fp.displayName = "Creating Business Application instance";
        return fp;
    }

    /**
     * Builds a permission entry that grants the given login admin rights on the project.
     */
    private static SerializedProject.PermissionItem createProjectAdminPermission(String login) {
        SerializedProject.PermissionItem pi = new SerializedProject.PermissionItem();
        pi.user = login;
        pi.admin = true;
        return pi;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.businessapps.instances.create");

}
