/*
 * Upgrades one project that is an instance of a business application to the version of that
 * application now installed, as a background future. upgradeInstance starts an inner future thread
 * whose upgrade method checks the app and the instance. It imports the app archive as a temporary
 * reference project, copies its config into a temp directory and deletes that project. It then
 * stops the instance's webapp backend, disables scenario triggers and aborts scenarios and jobs.
 * Next it writes the instance's own project params, marked with the new version and code env, into
 * the copy and runs a Python upgrade script that receives both directories. On success it swaps
 * the directories with two atomic moves, invalidates caches, trusts and restarts the backend and
 * may remove the old code env; every outcome is collected in one shared result object that the
 * future returns.
 */
package com.daltetra.dip.businessapps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceParams;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceResult;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.ProjectCodeEnvsSelection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.projects.importexport.model.ActiveBundleState;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.trust.FingerprintService;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BusinessAppsUpgradeInstanceService {
    /**
     * Prefix of the key of the temporary reference project; createReferenceInstance appends the
     * instance's project key and asks projectsService for an available key derived from it.
     */
    public static final String DKU_UPGRADE_PREFIX = "__DKU_BUSINESS_APP_UPGRADE_INSTANCE__";

    @Autowired private BusinessAppsDAO businessAppsDAO;
    @Autowired private FutureService futureService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TransactionService transactionService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private ScenariosDAO scenariosDAO;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private WebAppsService webAppService;
    @Autowired private APITicketService apiTicketService;
    @Autowired private FlowExecutionService2 flowExecutionService2;
    @Autowired private TrustedCodeService trustedCodeService;
    @Autowired private BusinessAppsCodeEnvCleanupService businessAppsCodeEnvCleanupService;

    @Autowired private FingerprintService fingerprintService;
    @Autowired private UsersDAO usersDAO;

    /**
     * Wraps the work in a future thread and hands it to futureService.runFuture, which returns the
     * future's response; the upgrade itself runs in the thread's execute method.
     */
    public FutureResponse<CreateOrUpgradeInstanceResult> upgradeInstance(DSSAuthCtx authCtx, String businessAppId, String projectKey, BusinessAppsService businessAppsService) throws Exception {
        UpgradeBusinessAppInstanceFutureThread ft = new UpgradeBusinessAppInstanceFutureThread(authCtx, businessAppId, projectKey, businessAppsService);
        return futureService.runFuture(ft, 50L, new TypeToken<FutureResponse<CreateOrUpgradeInstanceResult>>() {});
    }

    /**
     * Non-static so it can reach the outer service's autowired collaborators; it acts as owner,
     * the user inherited from FutureThread, for transactions, tickets, aborts and imports.
     */
    private class UpgradeBusinessAppInstanceFutureThread extends FutureThread<CreateOrUpgradeInstanceResult> {
        /**
         * Single result shared by every step: errors, warnings and the script's messages are added
         * to it, and its error flag decides whether the directory swap happens.
         */
        private final CreateOrUpgradeInstanceResult result = new CreateOrUpgradeInstanceResult();

        private final String projectKey;
        private final String businessAppId;
        private final BusinessAppsService businessAppsService;
        private final FuturePayload futurePayload;

        public UpgradeBusinessAppInstanceFutureThread(DSSAuthCtx authCtx, String businessAppId, String projectKey, BusinessAppsService businessAppsService) {
            super(authCtx);
            this.projectKey = projectKey;
            this.businessAppId = businessAppId;
            this.businessAppsService = businessAppsService;
            // Built once here so getPayload returns the same payload for the whole life of the
            // future.
            this.futurePayload = buildFuturePayload(businessAppId, projectKey);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public CreateOrUpgradeInstanceResult getResult() {
            return this.result;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        /**
         * Any exception from upgrade is logged and turned into an error on the result, so the
         * future ends with a result instead of an exception; steps already done before the
         * failure, such as disabled triggers or a stopped backend, are left as they are.
         */
        public void execute() {
            try {
                this.upgrade();
            } catch (Exception e) {
                logger.error("Failed to upgrade the Business Application instance", e);
                result.withError(BusinessAppCodes.ERR_BUSINESS_APP_UPGRADE_INSTANCE, e.getMessage());
            }
        }

        private void upgrade() throws Exception {
            BusinessApp businessApp = businessAppsDAO.getMandatory(businessAppId, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR, BusinessAppsDAO.ReadOption.READ_SETTINGS, BusinessAppsDAO.ReadOption.READ_CODEENV);
            // The app's code env name is later handed to the kernel that runs the upgrade script,
            // so a missing env is rejected before anything is changed.
            if (!businessApp.codeEnvExist) {
                throw new IllegalStateException("The code environment for Business Application '" + businessAppId + "' does not exist.");
            }

            // The version is needed both to refuse a same-version upgrade and to stamp the
            // instance's params.
            if (businessApp.desc == null || StringUtils.isBlank(businessApp.desc.version)) {
                throw new IllegalStateException("Business Application '" + businessAppId + "' descriptor missing or its version is empty.");
            }

            // This first read only validates and gives the old webapp id and version; the params
            // actually written later come from a fresh read.
            SerializedProject sp = getAndValidateSerializedProject(businessApp.desc.version);
            logger.infoV("Upgrading instance '%s' of Business Application '%s' from %s to %s", projectKey, businessAppId, sp.businessAppVersion, businessApp.desc.version);

            File archive = businessAppsDAO.getArchive(businessApp.desc.id);

            // Temp directory under tmp/business-app-upgrade whose name starts with the project key
            // plus ".new"; it holds the new instance config until it is moved onto the live
            // project path.
            try (var _newInstanceDir = createTmpDir(projectKey + ".new")) {
                final var newInstanceDir = _newInstanceDir;

                logger.info("Creating new instance");
                try (var ignored = FutureProgress.pushAutoCloseableState("Preparing migration")) {
                    // The name and short description are placeholders for the reference project
                    // only; the instance's own params replace that project's params.json further
                    // down.
                    createNewInstanceData(newInstanceDir, businessApp, archive, new CreateOrUpgradeInstanceParams(businessAppId, projectKey, "Upgrade in progress", "This instance is being upgraded"));
                }

                // The instance is quieted before its files are flushed, read by the script and
                // moved: its running backend is stopped, triggers are switched off so no new
                // scenario starts, then running scenarios and jobs are aborted.
                try (var ignored = FutureProgress.pushAutoCloseableState("Stopping existing instance")) {
                    logger.info("Stopping webapp");
                    // Uses the webapp id stored on the instance, which belongs to the version
                    // being replaced, not the id of the new version.
                    stopWebAppBackend(projectKey, sp.businessAppWebAppId);

                    logger.info("Disabling scenario triggers and aborting scenario runs and jobs");
                    disableScenarioTriggers(projectKey);
                    scenariosService.abortRunningScenarios(projectKey, "Upgrading Business Application instance");
                    abortRunningJobs(projectKey);
                }

                // Read again rather than reusing the validated copy, so the params written below
                // reflect what was saved after the stop steps.
                sp = getSerializedProject();
                // Must run before setProjectCodeEnvToBusinessAppCodeEnv, which overwrites the
                // selection this reads; otherwise the previous env name would be lost and never
                // cleaned up.
                CodeEnvModel.UsedCodeEnvRef deprecatedCodeEnv = createDeprecatedProjectCodeEnvRef(sp, businessApp.desc.codeEnvName, businessApp.codeEnvLang);
                // Replaces the params.json copied from the reference project with the instance's
                // own project, so the instance keeps its key, name and settings while only the
                // version, webapp id and code env are taken from the new app.
                File newParamsFile = new File(newInstanceDir, "params.json");
                sp.businessAppVersion = businessApp.desc.version;
                sp.businessAppWebAppId = businessApp.desc.webAppId;
                setProjectCodeEnvToBusinessAppCodeEnv(sp, businessApp.desc.codeEnvName, businessApp.codeEnvLang);
                JSON.prettyToFile(sp, newParamsFile);

                try (var ignored = FutureProgress.pushAutoCloseableState("Running migration script")) {
                    logger.info("Flush pending commits on project if any");
                    // Flushed so the live directory on disk is up to date before the script reads
                    // it and before it is moved away.
                    transactionService.flushPendingCommits(projectKey);

                    File oldInstanceDir = DKUApp.getFile("config", "projects", projectKey);

                    logger.info("Running python upgrade script");
                    UpgradeBusinessAppInstanceScriptResult scriptResult = executeUpgradePythonScript(oldInstanceDir, newInstanceDir, businessApp.desc.codeEnvName);
                    // Script messages are copied into the result before its error flag is tested
                    // below, so they can stop the swap.
                    if (scriptResult.messages != null) {
                        scriptResult.messages.forEach(m -> this.result.messages.add(new InfoMessage(m.severity, m.title, m.details)));
                        this.result.summarize();
                    }
                    logger.infoV("Python upgrade script returned %s", JSON.log(scriptResult));

                    // The swap needs both the script's success flag and no error on the result;
                    // otherwise the live project directory is untouched.
                    if (scriptResult.success && !this.result.error) {
                        File projectBackupDir = getProjectBackupDirectory(projectKey);
                        // Old directory goes to a unique backup path first, then the new one takes
                        // its place; ATOMIC_MOVE throws if the move cannot be atomic, and if the
                        // second move fails the old config stays in the backup directory and the
                        // exception reaches execute.
                        Files.move(oldInstanceDir.toPath(), projectBackupDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
                        Files.move(newInstanceDir.toPath(), oldInstanceDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
                        // A backup that cannot be deleted is only logged; the upgrade still counts
                        // as done.
                        try { // Backup directory cleanup is not so critical
                            DKUFileUtils.deleteDirectory(projectBackupDir);
                        } catch (IOException e) {
                            logger.error("Failed to delete project directory: " + projectBackupDir, e);
                        }

                        logger.info("Invalidating caches");
                        // Project files were replaced outside the transaction layer, so cached
                        // state from the root path and the project's flow graph are dropped to
                        // force re-reads.
                        transactionService.invalidateCache(RelFile.fromPath("/"));
                        flowGraphService.invalidateCache(projectKey);

                        // Trust and restart happen only when the new version declares a webapp;
                        // failures in either become warnings, so the upgrade still succeeds.
                        if (StringUtils.isNotBlank(businessApp.desc.webAppId)) {
                            logger.info("Trusting webapp backend");
                            try {
                                trustWebAppBackend(businessApp);
                            } catch (Exception e) {
                                this.result.withWarning(BusinessAppCodes.WARN_BUSINESS_APP_UNABLE_TO_TRUST, "Unable to trust the backend for everybody.");
                                logger.warn("Unable to trust webapp backend", e);
                            }

                            logger.info("Starting webapp backend");
                            try {
                                startWebAppBackend(businessApp);
                            } catch (Exception e) {
                                this.result.withWarning(BusinessAppCodes.WARN_BUSINESS_APP_UNABLE_TO_START_WEBAPP, "Unable to automatically start the backend. You might need to manually start it to use the application.");
                                logger.warn("Unable to start webapp backend", e);
                            }
                        }

                        // Runs only after a successful swap, when the instance has been switched
                        // to the app's current env.
                        cleanupDeprecatedCodeEnv(deprecatedCodeEnv);
                    } else if (!this.result.error) {
                        this.result.withError(BusinessAppCodes.ERR_BUSINESS_APP_UPGRADE_INSTANCE, "Upgrade script returned an error without a message. Please check the logs.");
                    }
                }
            }
        }

        /**
         * Removes the env the instance used before the upgrade, but keeps it when another instance
         * of the same app still selects it or when that check throws; a failed removal is only
         * logged.
         */
        private void cleanupDeprecatedCodeEnv(CodeEnvModel.UsedCodeEnvRef deprecatedCodeEnv) {
            if (deprecatedCodeEnv == null) {
                return;
            }
            try {
                if (isCodeEnvUsedByOtherInstances(deprecatedCodeEnv)) {
                    logger.infoV("Deprecated code env %s (%s) is still used by at least one instance of Business Application '%s'.",
                            deprecatedCodeEnv.envName, deprecatedCodeEnv.envLang, businessAppId);
                    return;
                }
            } catch (Exception e) {
                logger.warnV(e, "Unable to determine whether deprecated code env %s (%s) is still used. Keeping it.",
                        deprecatedCodeEnv.envName, deprecatedCodeEnv.envLang);
                return;
            }

            try {
                businessAppsCodeEnvCleanupService.handleCodeEnvRemoval(owner, businessAppId, deprecatedCodeEnv);
            } catch (Exception e) {
                logger.warnV(e, "Unable to delete deprecated code env %s (%s).", deprecatedCodeEnv.envName, deprecatedCodeEnv.envLang);
            }
        }

        /**
         * Returns the env to retire, or null. Example: the project's PYTHON selection is
         * EXPLICIT_ENV with "env-v1" and the app's env is "env-v2", so the result is (PYTHON,
         * "env-v1"); with "env-v2", or a non-explicit mode, it is null. A null language is treated
         * as PYTHON.
         */
        private static CodeEnvModel.UsedCodeEnvRef createDeprecatedProjectCodeEnvRef(SerializedProject sp, String currentCodeEnvName, CodeEnvModel.EnvLang businessAppCodeEnvLang) {
            CodeEnvModel.EnvLang normalizedCodeEnvLang = businessAppCodeEnvLang == null ? CodeEnvModel.EnvLang.PYTHON : businessAppCodeEnvLang;
            String normalizedCurrentCodeEnvName = StringUtils.trimToNull(currentCodeEnvName);
            String deprecatedCodeEnvName = getDeprecatedExplicitCodeEnvName(
                    getProjectCodeEnvSelection(sp, normalizedCodeEnvLang),
                    normalizedCurrentCodeEnvName);
            if (deprecatedCodeEnvName != null) {
                return new CodeEnvModel.UsedCodeEnvRef(normalizedCodeEnvLang, deprecatedCodeEnvName);
            }
            return null;
        }

        /**
         * Picks the per-language selection from the project settings; a null project, settings or
         * codeEnvs gives null, and a null language falls back to the Python selection.
         */
        private static ProjectCodeEnvsSelection.ProjectCodeEnvSelection getProjectCodeEnvSelection(SerializedProject sp, CodeEnvModel.EnvLang envLang) {
            if (sp == null || sp.settings == null || sp.settings.codeEnvs == null) {
                return null;
            }
            if (envLang == null) {
                return sp.settings.codeEnvs.python;
            }
            return switch (envLang) {
                case PYTHON -> sp.settings.codeEnvs.python;
                case R -> sp.settings.codeEnvs.r;
                case JULIA -> sp.settings.codeEnvs.julia;
            };
        }

        /**
         * Only an explicit, non-blank env name that differs from the current one counts; names are
         * trimmed first, so " env-v1 " matches "env-v1".
         */
        private static String getDeprecatedExplicitCodeEnvName(ProjectCodeEnvsSelection.ProjectCodeEnvSelection selection, String currentCodeEnvName) {
            if (selection == null || selection.mode != CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                return null;
            }
            String envName = StringUtils.trimToNull(selection.envName);
            if (envName == null || StringUtils.equals(envName, currentCodeEnvName)) {
                return null;
            }
            return envName;
        }

        /**
         * Scans every instance of the app except the one being upgraded, which has just been
         * switched to the new env, and reports true on the first explicit selection with the same
         * trimmed name in the same language.
         */
        private boolean isCodeEnvUsedByOtherInstances(CodeEnvModel.UsedCodeEnvRef deprecatedCodeEnv) throws IOException {
            for (SerializedProject otherInstance : businessAppsService.listInstancesUnsafe(businessAppId)) {
                if (projectKey.equals(otherInstance.projectKey)) {
                    continue;
                }
                ProjectCodeEnvsSelection.ProjectCodeEnvSelection selection = getProjectCodeEnvSelection(otherInstance, deprecatedCodeEnv.envLang);
                if (selection == null || selection.mode != CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
                    continue;
                }
                String envName = StringUtils.trimToNull(selection.envName);
                if (StringUtils.equals(envName, deprecatedCodeEnv.envName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Makes the selection for the app's language explicit and points it at the app's env; a
         * blank env name, null settings or a null selection for that language leave the project as
         * it is, and codeEnvs is created first when absent.
         */
        private void setProjectCodeEnvToBusinessAppCodeEnv(SerializedProject sp, String codeEnvName, CodeEnvModel.EnvLang codeEnvLang) {
            if (sp == null || sp.settings == null) {
                return;
            }
            String normalizedCodeEnvName = StringUtils.trimToNull(codeEnvName);
            if (normalizedCodeEnvName == null) {
                return;
            }
            if (sp.settings.codeEnvs == null) {
                sp.settings.codeEnvs = new ProjectCodeEnvsSelection();
            }
            ProjectCodeEnvsSelection.ProjectCodeEnvSelection selection = getProjectCodeEnvSelection(sp, codeEnvLang);
            if (selection != null) {
                selection.mode = CodeEnvSelection.EnvMode.EXPLICIT_ENV;
                selection.envName = normalizedCodeEnvName;
            }
        }

        /**
         * Running jobs are listed inside a read transaction, and each is aborted as owner after it
         * closes.
         */
        private void abortRunningJobs(String projectKey) throws Exception {
            List<FlowExecutionService2.JobSummary> jobs;
            try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                jobs = flowExecutionService2.listRunningJobs(projectKey);
            }
            for (FlowExecutionService2.JobSummary job : jobs) {
                flowExecutionService2.abort_NT(owner, projectKey, job.def.id);
            }
        }

        /**
         * Every active trigger of every scenario is set inactive; only changed scenarios are
         * saved, and a commit is made only when at least one changed. This code never turns them
         * back on.
         */
        private void disableScenarioTriggers(String projectKey) throws IOException {
            try (RWTransaction rwTransaction = transactionService.beginWriteAsLoggedInUser(owner)) {
                boolean modified = false;
                List<Scenario> list = scenariosService.list(projectKey);
                for (Scenario scenario : list) {
                    List<Trigger> triggers = scenario.triggers;
                    boolean scenarioModified = false;
                    for (Trigger trigger : triggers) {
                        if (trigger.active) {
                            trigger.active = false;
                            scenarioModified = true;
                        }
                    }
                    if (scenarioModified) {
                        scenariosDAO.save(projectKey, scenario.getId(), scenario);
                        modified = true;
                    }
                }
                if (modified) {
                    rwTransaction.commit("Disabled scenario trigger before upgrade");
                }
            }
        }

        /**
         * Finds a backup path not yet on disk: "backup.KEY" first, then "backup.KEY.2",
         * "backup.KEY.3" and so on, since counter is incremented before its first use.
         */
        private File getProjectBackupDirectory(String projectKey) throws IOException {
            File tmpDir = DKUApp.getFile("tmp", "business-app-upgrade");
            DKUFileUtils.mkdirs(tmpDir);

            File backupDir = DKUFileUtils.getWithin(tmpDir, "backup." + projectKey);
            int counter = 1;
            while (backupDir.exists()) {
                counter++;
                backupDir = DKUFileUtils.getWithin(tmpDir, "backup." + projectKey + "." + counter);

            }
            return backupDir;
        }

        /**
         * Imports the reference project, copies its config directory into the temp directory, and
         * always deletes the reference project afterwards, even when the copy fails. If the import
         * throws, no key was set and nothing is deleted; a failed deletion is only logged.
         */
        private void createNewInstanceData(AutoDelete refInstanceDir, BusinessApp businessApp, File archive, CreateOrUpgradeInstanceParams params) throws Exception {
            String generatedProjectKey = null;
            try {
                generatedProjectKey = createReferenceInstance(businessApp, archive, params);
                DKUFileUtils.copyDirectory(DKUApp.getFile("config", "projects", generatedProjectKey), refInstanceDir);
            } finally {
                if (generatedProjectKey != null) {
                    try (var rwt = transactionService.beginWriteAsLoggedInUser(owner)) {
                        projectsService.deleteProject(owner, generatedProjectKey);
                        rwt.commit("Deleted Business Application reference instance generated to upgrade application");
                    } catch (Exception e) {
                        logger.error("Failed to delete the reference Business Application instance", e);
                    }
                }
            }
        }

        /**
         * Creates the parent directory if needed and wraps a new uniquely named temp directory in
         * AutoDelete.
         */
        private AutoDelete createTmpDir(String prefix) throws IOException {
            File subpath = DKUApp.getFile("tmp", "business-app-upgrade");
            DKUFileUtils.mkdirs(subpath);
            return new AutoDelete(Files.createTempDirectory(subpath.toPath(), prefix).toFile());
        }

        /**
         * Rejects projects that are not business app instances, instances of another app, and
         * instances already at the target version; any other version string passes, as no ordering
         * is compared.
         */
        private SerializedProject getAndValidateSerializedProject(String upgradeVersion) throws IOException {
            SerializedProject sp = getSerializedProject();

            if (sp.projectType != SerializedProject.ProjectType.BUSINESS_APP) {
                throw new IllegalStateException("Project '" + projectKey + "' is not a Business Application instance");
            }

            if (!businessAppId.equals(sp.businessAppId)) {
                throw new IllegalStateException("Project '" + projectKey + "' is not a Business Application instance of '" + businessAppId + "'");
            }

            if (upgradeVersion.equals(sp.businessAppVersion)) {
                throw new IllegalStateException("Business Application instance '" + sp.projectKey + "' is already in version " + upgradeVersion);
            }

            return sp;
        }

        /**
         * Reads the instance's project params inside a read transaction.
         */
        private SerializedProject getSerializedProject() throws IOException {
            try (var ignored = transactionService.beginRead()) {
                return projectsService.getMandatory(projectKey);
            }
        }

        /**
         * Starts a Python kernel in the named env with the new instance's library paths and an API
         * ticket created for owner, sends it one upgrade command with both absolute directory
         * paths, and blocks on call() for the typed result. The kernel and link are always torn
         * down, and failures are rethrown after logging.
         */
        private UpgradeBusinessAppInstanceScriptResult executeUpgradePythonScript(File oldInstanceDirectory, File newInstanceDirectory, String envName) throws Exception {
            SingleCommandKernelLink link = new SingleCommandKernelLink(SecretKeyGenerator.generate(16), ApplicationConfigurator.getPortRangeParams());
            APITicketService.Ticket ticket = apiTicketService.createTicket(owner, "Business Application instance upgrade", this);
            Map<String, String> pythonLibs = getPythonLibs(newInstanceDirectory);
            if (logger.isDebugEnabled()) {
                logger.debugV("Using python libs: %s", JSON.prettyLog(pythonLibs));
            }

            UpgradeBusinessAppInstancePythonKernel kernel = new UpgradeBusinessAppInstancePythonKernel(link, pythonLibs, ticket, projectKey, envName);
            UpgradeBusinessAppInstancePythonCommand command = UpgradeBusinessAppInstancePythonCommand.upgrade(oldInstanceDirectory.getAbsolutePath(), newInstanceDirectory.getAbsolutePath());
            String errorMessage = "Failed to upgrade Business Application instance.";

            UpgradeBusinessAppInstanceScriptResult result;
            try {
                kernel.start();

                try {
                    // call() waits for the kernel's answer, which is deserialized as the script
                    // result class given here.
                    result = (UpgradeBusinessAppInstanceScriptResult) link.executeAsync(command, null, UpgradeBusinessAppInstanceScriptResult.class, errorMessage).call();
                } catch (SocketBlockLinkException e) {
                    logger.error(e.getMessage());
                    // Socket errors are enriched with the kernel's log tail and may be rethrown as
                    // a process-death error instead.
                    throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing so callers up the stack still see
                // the interruption.
                Thread.currentThread().interrupt();
                logger.error(errorMessage, e);
                throw e;
            } catch (Exception e) {
                logger.warn(errorMessage, e);
                throw e;
            } finally {
                // The kernel is killed before the link is closed; a failure in either is logged so
                // it cannot hide the original exception or stop the other cleanup.
                closeQuietly(kernel::killWithoutMercy, "Failure while destroying Business Application upgrade instance kernel");
                closeQuietly(link::close, "Failure while closing link to kernel");
            }
            return result;
        }

        /**
         * Runs a cleanup step and logs any exception instead of throwing it.
         */
        private void closeQuietly(ThrowingRunnable runnable, String errorMessage) {
            try {
                runnable.run();
            } catch (Exception e) {
                logger.error(errorMessage, e);
            }
        }

        /**
         * Maps each Python path entry to an absolute path under the instance's lib folder, always
         * including "python". Example: external-libraries.json listing ["extra"] gives {"python":
         * <dir>/lib/python, "extra": <dir>/lib/extra}. Entry order follows the HashSet, kept by
         * the LinkedHashMap.
         */
        private Map<String, String> getPythonLibs(File referenceInstanceDirectory) throws IOException {
            Set<String> pythonPath = Sets.newHashSet("python");
            File projectLib = DKUFileUtils.getWithin(referenceInstanceDirectory, "lib");
            if (projectLib.isDirectory()) {
                File externalLibrariesFile = DKUFileUtils.getWithin(projectLib, "external-libraries.json");
                if (externalLibrariesFile.isFile()) {
                    DSSGitModel.ExternalLibraries externalLibraries = JSON.parseFile(externalLibrariesFile, DSSGitModel.ExternalLibraries.class);
                    if (externalLibraries.pythonPath != null) {
                        pythonPath.addAll(externalLibraries.pythonPath);
                    }
                }
            }
            return pythonPath.stream().collect(
                    Collectors.toMap(s -> s, s -> DKUFileUtils.getWithin(projectLib, s).getAbsolutePath(), (ov, nv) -> ov, LinkedHashMap::new));
        }

        /**
         * True only when the backend state, its future info and that future's alive flag are all
         * present and set.
         */
        private boolean isWebAppBackendStarted(String projectKey, String webAppId) throws Exception {
            WebApp webApp = getWebApp(projectKey, webAppId);
            WebAppBackendInstance.BackendState backendState = webAppService.getBackendState(webApp, false);
            return backendState != null && backendState.futureInfo != null && backendState.futureInfo.alive;
        }

        /**
         * The fingerprint is computed as the webapp's runAs user inside a read transaction, then
         * recorded as trusted on behalf of owner for this project and webapp.
         */
        private void trustWebAppBackend(BusinessApp app) throws IOException, DKUSecurityException, SQLException {
            if (StringUtils.isBlank(app.desc.webAppId)) {
                return;
            }

            String fingerprint;
            try (Transaction ignored = transactionService.beginRead()) {
                WebApp webApp = webAppService.getMandatoryUnsafe(projectKey, app.desc.webAppId);
                UsersDAO.User user = usersDAO.getMandatoryUnsafe(webApp.params.runAs);
                fingerprint = fingerprintService.computeWebAppFingerprint(webApp, DSSAuthCtx.forUserLogin(user));
            }

            trustedCodeService.trustBusinessApplicationWebApp_NT(this.owner, projectKey, app.desc.webAppId, fingerprint);
        }

        /**
         * Restarts the backend only when the webapp exists and has the backend and auto-start both
         * enabled, then waits for the final response; a response without a result becomes an
         * IOException.
         */
        private void startWebAppBackend(BusinessApp app) throws Exception {
            WebApp webApp = getWebApp(projectKey, app.desc.webAppId);
            if (webApp != null) {
                if (webApp.params.isBackendEnabled() && webApp.params.isAutoStartBackend()) {
                    try {
                        FutureResponse<WebAppBackendInstance.BackendState> response = futureService.waitForFinalResponse(webAppService.restartBackend_NT(owner, webApp));
                        if (!response.hasResult) {
                            throw new IOException("Failed to start backend of Business Application instance");
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        logger.errorV(e, "Interrupted while waiting for web app backend for instance '%s' of Business Application '%s' to start", this.projectKey, webApp.id);
                        throw e;
                    } catch (Exception e) {
                        logger.errorV(e, "Failed to start web app backend for instance '%s' of Business Application '%s'", this.projectKey, webApp.id);
                        throw e;
                    }
                }
            }
        }

        /**
         * Does nothing for a blank id or a backend that is not running; a stop failure is logged
         * and rethrown, so upgrade aborts before the migration.
         */
        private void stopWebAppBackend(String projectKey, String webAppId) throws Exception {
            if (StringUtils.isBlank(webAppId)) {
                return;
            }

            if (isWebAppBackendStarted(projectKey, webAppId)) {
                WebApp webApp = getWebApp(projectKey, webAppId);
                if (webApp != null) {
                    if (webApp.params.isBackendEnabled()) {
                        try {
                            webAppService.stopBackend(webApp);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            logger.errorV(e, "Interrupted while waiting for web app backend for instance '%s' of Business Application '%s' to stop", projectKey, webAppId);
                            throw e;
                        } catch (Exception e) {
                            logger.errorV(e, "Failed to stop web app backend for instance '%s' of Business Application '%s'", projectKey, webAppId);
                            throw e;
                        }
                    }
                }
            }

        }

        /**
         * Fetches the webapp in a read transaction; it may return null, while lookup errors are
         * logged and rethrown.
         */
        private WebApp getWebApp(String projectKey, String webAppId) throws IOException {
            try {
                WebApp webApp;
                try (Transaction ignored = transactionService.beginRead()) {
                    webApp = webAppService.getOrNull(projectKey, webAppId);
                }
                return webApp;
            } catch (Exception e) {
                logger.errorV(e, "Failed to retrieve the web app for instance '%s' of Business Application '%s'", projectKey, webAppId);
                throw e;
            }
        }

        /**
         * Imports the app archive as a new project under a temporary key, applying the app's
         * remapping settings, and returns that key; a failed import becomes a RuntimeException
         * carrying the logged import result.
         */
        private String createReferenceInstance(BusinessApp businessApp, File archive, CreateOrUpgradeInstanceParams params) throws Exception {
            String targetProjectKey = projectsService.getAvailableProjectKey(DKU_UPGRADE_PREFIX + projectKey);

            ProjectImporter.ProjectImportSettings importSettings = new ProjectImporter.ProjectImportSettings();
            importSettings.targetProjectKey = targetProjectKey;
            importSettings.importType = "BUSINESS_APP_UPGRADE";
            importSettings.targetProjectFolderId = null;
            importSettings.remapping = businessApp.settings.remapping;

            ProjectImporter pi = new ProjectImporter(this.owner, archive, importSettings, true) {
                @Override
                protected void fixupUnzippedProject(File importSourceDirectory) throws IOException {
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
                    super.preSaveHook(sp);
                    sp.name = params.projectName;
                    sp.shortDesc = params.shortDesc;
                    sp.projectType = SerializedProject.ProjectType.BUSINESS_APP;
                    sp.businessAppId = businessApp.desc.id;
                    sp.businessAppVersion = businessApp.desc.version;
                    sp.businessAppWebAppId = businessApp.desc.webAppId;
                }
            };

            ProjectImporter.ProjectImportResult result = pi.importProject(this.owner);
            if (!result.success) {
                throw new RuntimeException("Business Application project import failed:\n " + JSON.log(result));
            }
            return targetProjectKey;
        }
    }

    /**
     * One message from the upgrade script, converted to an InfoMessage on the result.
     */
    private static class UpgradeBusinessAppInstanceMessage {
        public InfoMessage.Severity severity;
        public String title;
        public String details;
    }

    /**
     * Reply of the upgrade script; success false with no message that sets the error flag leads to
     * the generic error in upgrade.
     */
    private static class UpgradeBusinessAppInstanceScriptResult {
        public boolean success;
        public List<UpgradeBusinessAppInstanceMessage> messages;
    }

    /**
     * Command sent to the kernel; upgrade fills the task name and both directory paths.
     */
    private static class UpgradeBusinessAppInstancePythonCommand {
        public String task;
        public String oldInstanceDirectory;
        public String newInstanceDirectory;

        public static UpgradeBusinessAppInstancePythonCommand upgrade(String oldInstanceDirectory, String newInstanceDirectory) {
            UpgradeBusinessAppInstancePythonCommand command = new UpgradeBusinessAppInstancePythonCommand();
            command.task = "upgrade";
            command.oldInstanceDirectory = oldInstanceDirectory;
            command.newInstanceDirectory = newInstanceDirectory;
            return command;
        }
    }

    /**
     * Lets method references that throw checked exceptions, such as kernel::killWithoutMercy and
     * link::close, be passed to closeQuietly.
     */
    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Describes the future as an "upgrade_instance" action with one target, the app id used for
     * its first three fields, plus the instance's project key as an extra.
     */
    private static FuturePayload buildFuturePayload(String appId, String projectKey) {
        FuturePayload fp = new FuturePayload();
        fp.action = "upgrade_instance";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(appId, appId, appId, "INSTANCE", "BUSINESS_APP"));
        fp.withExtra("instanceProjectKey", projectKey);
        fp.displayName = "Upgrading Business Application instance";
        return fp;
    }

    /**
     * Static logger of the outer class, shared by the inner future thread.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.businessapps.instances.upgrade");
}
