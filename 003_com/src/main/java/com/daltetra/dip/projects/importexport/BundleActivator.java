/*
 * Activates an exported project bundle into an existing target project. checkActivable is a dry
 * run: it imports the bundle inside a non-committable write transaction, collects warnings and
 * fatal messages, then rolls back. run does the real activation. It parses the bundle manifest and
 * migrates the extracted bundle if needed, then records which objects and active model versions
 * already exist. Inside one write transaction it backs up the current config, stashes locally
 * modified objects, replaces the project config with the bundle's, remaps connections and
 * container execution configs, restores the stashed local state and commits. After the commit it
 * imports the data kept outside the transaction and runs data-level remapping, turning each
 * failure there into a warning. Both entry points set the shared remapping and ep fields first,
 * because every helper reads them.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.JupyterCodeEnvUtils;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.git.BaseDiffBuilder;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.output.InlineDataOutputWriter;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.importexport.model.ActiveBundleState;
import com.daltetra.dip.projects.importexport.model.BundleActivationTestResult;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.recipes.fromapp.AppRecipeParams;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.MeaningsFolderChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectBundleActivatedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.server.services.SearchNotebooksService;
import com.daltetra.dip.server.services.dataquality.DataQualitySummaryService;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendRestartThread;
import com.daltetra.dss.shadelib.com.google.common.collect.HashMultimap;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The importer state lives in instance fields that the two entry points assign and the helpers
 * read. This covers the manifest, the remapping settings, the stash and the cached admin check.
 * Nothing in this class resets the stash lists or the admin flag once they are filled or set.
 */
public class BundleActivator extends ProjectImporterBase {
    @Autowired private ProjectsService projectsService;
    @Autowired private LambdaServicesDAO lambdaServicesDAO;
    @Autowired private MeaningsDAO meaningsDAO;
    @Autowired private IBasicMeaningsService basicMeaningsService;
    @Autowired private FlowGraphService graphService;
    @Autowired private PubSubService pubSub;
    @Autowired private SQLNotebooksService sqlNotebooksService;
    @Autowired private SearchNotebooksService searchNotebooksService;
    @Autowired private JupyterService jupyterService;
    @Autowired private AutomationNodeCodeEnvsService codeEnvsService;
    @Autowired private AppsService appsService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private PromptStudioDAO promptStudioDAO;
    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private DataQualitySummaryService dataQualitySummaryService;
    @Autowired private DataService dataService;

    /**
     * The packed bundle file, as opposed to the extracted copy in importSourceDirectory.
     * CommonBundleUtils reads it directly to list the saved model versions and configs the bundle
     * carries.
     */
    private final File bundleArchive;
    /**
     * Taken from the target project's own bundleContainerSettings before the bundle config
     * overwrites it. When it is null, no connection, container exec or knowledge bank remapping
     * runs, in either the check or the activation.
     */
    private ProjectRemappingSettings remapping;
    /**
     * Holds the parsed export-manifest.json of the bundle. checkActivable and run each assign it
     * first. The remappers, bundle id lookups and included-content lists all read it afterwards.
     */
    private ExportedProject ep;
    /**
     * Caller-chosen behaviour for this activation. It sets the run-as override user, which
     * meanings to import, forced scenario active states, dashboard authorization handling and
     * whether web app backends restart or stop.
     */
    AbstractBundleService.BundleActivationOptions activationOptions;

    public BundleActivator(AuthCtx initiator, File bundleArchive, File bundlePath, String projectKey, AbstractBundleService.BundleActivationOptions activationOptions) {
        super(initiator);
        this.targetProjectKey = projectKey;
        this.bundleArchive = bundleArchive;
        this.importSourceDirectory = bundlePath;
        this.activationOptions = activationOptions;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * The result returned by run. It holds the collected info messages plus a flag telling whether
     * AutoMigrator had to migrate the bundle before import.
     */
    public static class BundleActivationReport extends InfoMessage.InfoMessages {
        public boolean neededAMigration;

        @Override
        public void mergeFrom(InfoMessage.InfoMessages other) {
            // The flag is copied only when the other side is also a BundleActivationReport. It is
            // assigned, not OR-ed, so merging in a report whose flag is false clears a true flag
            // here.
            super.mergeFrom(other);
            if (other instanceof BundleActivationReport) {
                this.neededAMigration = ((BundleActivationReport) other).neededAMigration;
            }
        }
    }

    /**
     * Added by checkActivable when a user-defined meaning that already exists on the node would
     * change after import. It carries the meaning id and a diff from the old pretty-printed JSON
     * to the new.
     */
    public static class UDMConflictWarning extends InfoMessage {
        public String udmId;
        public GitModel.FileChange diff;

        public UDMConflictWarning(String udmId, GitModel.FileChange diff) {
            super(InfoMessage.Severity.WARNING, BundleCodes.WARN_BUNDLE_ACTIVATE_MEANING_CHANGED, udmId);
            this.udmId = udmId;
            this.diff = diff;
        }
    }

    /**
     * Caches a passed admin check. checkAdminIfRunAsOverride is called once per object whose
     * run-as value changes, and after the first success the permission test is skipped.
     */
    boolean checkedAdminIfRunAsOverride = false;

    /**
     * Does nothing when no override user is set or a previous call already passed. Otherwise the
     * caller context, or its immediate parent, must be admin, or UnauthorizedException is thrown.
     * Callers invoke it only when an object's run-as value actually differs. A bundle whose new
     * objects already use the requested user therefore needs no admin at all.
     */
    protected void checkAdminIfRunAsOverride() throws UnauthorizedException {
        if (StringUtils.isNotEmpty(activationOptions.setRunAsUser) && !checkedAdminIfRunAsOverride) {
            logger.info("Import specifies an override of scenarios, agents interaction logging and webapps runAs user. Checking permissions.");
            // A null immediate parent counts as not admin, so a non-admin context without a parent
            // is rejected. A non-admin context whose immediate parent is admin passes.
            if (!authCtx.isAdmin() && ((null == authCtx.getImmediateParent()) || !authCtx.getImmediateParent().isAdmin()))
                throw new UnauthorizedException("Action forbidden, you are not admin", "not-admin");
            checkedAdminIfRunAsOverride = true;
        }
    }

    /**
     * Returns the messages a real activation would produce, without persisting anything. With
     * forDesignRevert set, the plugin, code env and code studio template checks are skipped; the
     * remapping, meaning and saved model version checks still run. The result is summarized only
     * after the transaction has been rolled back and closed.
     */
    public BundleActivationTestResult checkActivable(boolean forDesignRevert) throws Exception {
        BundleActivationTestResult result = new BundleActivationTestResult();
        // Assigns the shared manifest field, which the remappers and the saved model version check
        // read later.
        ep = JSON.parseFile(importFile("export-manifest.json"), ExportedProject.class);
        result.bundleId = ep.bundleId;

        // Unlike run, this only reports that a migration would be needed; migrateIfNeeded is not
        // called, so the extracted bundle is left as it is here.
        AutoMigrator migrator = new AutoMigrator(importSourceDirectory, ep);
        String shouldMigrateFrom = migrator.getMigrateFrom();
        if (shouldMigrateFrom != null) {
            result.messages.add(InfoMessage.warning(
                    BundleCodes.WARN_BUNDLE_ACTIVATE_BUNDLE_FROM_PREVIOUS_VERSION,
                    "Bundle was created with DSS: " + shouldMigrateFrom + ". It is recommended to export a new bundle."));
        }

        readAdditionalExportManifest(ep, importSourceDirectory);

        // Every write below lands in this transaction, and the explicit rollback at the end
        // discards it. The checks therefore see the project exactly as it would look after import
        // without changing anything.
        try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsLoggedInUser(authCtx)) {
            // Read before the delete below, because the remapping settings belong to the existing
            // project's config and not to the bundle.
            SerializedProject projectConfigBefore = projectsService.getMandatory(targetProjectKey);
            this.remapping = projectConfigBefore.bundleContainerSettings == null ? null : projectConfigBefore.bundleContainerSettings.remapping;

            // Deleting the project config folder before importing makes objects missing from the
            // bundle disappear, so the check works on the same state that run produces.
            rwt.deleteDirectory(new RelFile("projects", targetProjectKey));
            importWholeConfig();

            // Remapping checks run only when the existing project defines remapping settings.
            // Container exec checks additionally require enableContainerExecRemapping.
            if (remapping != null) {
                checkConnectionsRemapping(result);
                if (remapping.enableContainerExecRemapping) {
                    checkContainerExecRemapping(result);
                } else {
                    logger.info("Skipping check of container exec remapping.");
                }

                // The remapping is executed only when no message at all has been collected so far.
                // This includes the migration warning added above, so a bundle from an older
                // version skips this step. It then feeds the writability check of the remapped
                // connections.
                if (result.messages.size() == 0) {
                    executeKnowledgeBankImageFolderRemapping();
                    executeConnectionRemapping(result);
                    if (remapping.enableContainerExecRemapping) {
                        executeContainerExecRemapping();
                    } else {
                        logger.info("Skipping container exec remapping.");
                    }
                    v3CheckConnectionsWritability(ep, result);
                }
            }

            // The meanings are indexed by id before the import so each can be compared with its
            // imported version. Only meanings that existed before and whose pretty JSON now
            // differs produce a warning; brand new meanings produce none.
            Map<String, UserDefinedMeaning> meaningsBefore = DKUtils.listToMap(meaningsDAO.listUnsafe(), "id");
            importUserDefinedMeanings();
            for (UserDefinedMeaning meaning : meaningsDAO.listUnsafe()) {
                if (meaningsBefore.containsKey(meaning.id)) {
                    String newMeaning = JSON.prettyAsFile(meaning);
                    String oldMeaning = JSON.prettyAsFile(meaningsBefore.get(meaning.id));
                    if (!newMeaning.equals(oldMeaning)) {
                        result.messages.add(new UDMConflictWarning(meaning.id, new BaseDiffBuilder().diffStrings(oldMeaning, newMeaning)));
                    }
                }
            }

            // Design revert skips these environment checks because the plugins, code envs and code
            // studio templates of the node are not at stake in that flow.
            if (!forDesignRevert) {
                checkPlugins(ep.exportedWithPlugins, targetProjectKey, result);
                checkCodeEnvs(ep, result, projectConfigBefore.bundleContainerSettings);
                checkCodeStudioTemplates(ep, result);
            }

            // Reads from the bundle archive, not from the transaction, so it does not depend on
            // the import above.
            result.messages.addAll(checkSavedModelVersions());

            // The rollback discards the imported config; the messages already added to result are
            // plain objects and survive it.
            rwt.rollback();
        }
        result.summarize();
        return result;
    }

    /**
     * Builds one ConnectionRemapper and asks it, for every object kind of the freshly imported
     * project, which connections cannot be remapped. Objects are only inspected here, never
     * changed, and every returned message is appended to result.
     */
    private void checkConnectionsRemapping(BundleActivationTestResult result) throws Exception {
        ConnectionRemapper connectionRemapper = new ConnectionRemapper(authCtx, null, remapping, this.ep);
        for (SerializedDataset sd : datasetsDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkRemapDataset(sd));
        }
        for (StreamingEndpoint se : streamingEndpointsDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkRemapStreamingEndpoint(se));
        }
        for (SavedModel sm : savedModelsDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkRemapSavedModel(importSourceDirectory, sm));
        }
        for (SQLNotebook notebook : sqlNotebooksDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkRemapNotebook(notebook));
        }
        for (SearchNotebook notebook : searchNotebooksDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkRemapNotebook(notebook));
        }
        for (ManagedFolder folder : managedFolderDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkRemapManagedFolder(folder));
        }
        for (SerializedRecipe sr : recipesDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkRemapRecipe(sr));
        }
        for (Scenario sr : scenariosDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkRemapScenario(sr));
        }
        for (LambdaService sr : lambdaServicesDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkRemapLambdaService(sr));
        }
        for (RetrievableKnowledge rk : retrievableKnowledgeDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkRetrievableKnowledge(rk));
        }
        for (PromptStudio ps : promptStudioDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkPromptStudio(ps));
        }
        for (AgentReview ar : agentReviewsDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkAgentReview(ar));
        }
        for (AgentTool at : agentToolsDAO.list(targetProjectKey)) {
            result.messages.addAll(connectionRemapper.checkAgentTool(at));
        }
    }

    /**
     * Container-exec counterpart of checkConnectionsRemapping, checking project-level settings
     * first and then each object kind. Each recipe is checked twice, once for the recipe
     * definition and once for its payload.
     */
    private void checkContainerExecRemapping(BundleActivationTestResult result) throws IOException {
        ContainerExecRemapper containerExecRemapper = new ContainerExecRemapper(authCtx, remapping, this.ep);
        SerializedProject sp = projectsService.getMandatory(targetProjectKey);
        result.messages.addAll(containerExecRemapper.checkRemapProject(sp));

        for (SerializedRecipe sr : recipesDAO.listUnsafe(targetProjectKey)) {
            result.messages.addAll(containerExecRemapper.checkRemapRecipe(sr));
            result.messages.addAll(containerExecRemapper.checkRemapPayloadRecipe(sr));
        }

        for (JupyterUtils.JupyterNotebookListEntry listEntry : jupyterService.listUnsafe(null, targetProjectKey)) {
            result.messages.addAll(containerExecRemapper.checkRemapNotebooks(listEntry, targetProjectKey));
        }
        for (WebApp webApp : webAppsDAO.listUnsafe(targetProjectKey)) {
            result.messages.addAll(containerExecRemapper.checkRemapWebApp(webApp));
        }
        for (RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(targetProjectKey)) {
            result.messages.addAll(containerExecRemapper.checkRetrievableKnowledge(rk));
        }

        for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(targetProjectKey, null)) {
            result.messages.addAll(containerExecRemapper.checkRemapAnalysis(acp));
        }

        for (SavedModel sm : savedModelsDAO.listUnsafe(targetProjectKey)) {
            result.messages.addAll(containerExecRemapper.checkRemapSavedModels(sm));
        }

        for (AgentTool agentTool : agentToolsDAO.list(targetProjectKey)) {
            result.messages.addAll(containerExecRemapper.checkRemapAgentTool(agentTool));
        }
    }

    /**
     * Checks every code env reference the bundle manifest records as used. An empty list produces
     * no messages.
     */
    private void checkCodeEnvs(ExportedProject ep, BundleActivationTestResult ret, BundleContainerSettings containerSettings) throws Exception {
        for (CodeEnvModel.UsedCodeEnvRef envRef : ep.usedCodeEnvRefs) {
            checkCodeEnv(envRef.envLang, envRef.envName, ret, containerSettings);
        }
    }

    /**
     * Resolves where the bundle stores this env and looks the env up on this node. It returns
     * silently when no import-time mode is configured and adds a deprecation warning for Python
     * envs. A versioned env already linked to this project and bundle id is accepted as is.
     * Otherwise the configured mode decides between failing, warning or doing nothing.
     */
    private void checkCodeEnv(CodeEnvModel.EnvLang envLang, String envName, BundleActivationTestResult ret, BundleContainerSettings containerSettings) throws Exception {
        // The context pushed here tags every log line of this check with the env language and
        // name, and try-with-resources pops it on every return.
        try (ErrorContext.ACNDC acndc = ErrorContext.pushWithNDC("check-env-" + envLang + "-" + envName)) {
            logger.infoV("Checking code env: %s %s", envLang, envName);

            // Every language other than PYTHON is read from the r-envs folder of the extracted
            // bundle.
            java.io.File exportedEnvDir = envLang == CodeEnvModel.EnvLang.PYTHON
                    ? importFile("python-envs", envName)
                    : importFile("r-envs", envName);
            // find in automation node
            CodeEnvModel.AutomationEnvRootDef envRootDef = codeEnvsService.getEnvRootDefOrNull(envLang, envName);

            // Without container settings, code env behaviour or an import-time mode, nothing is
            // checked at all, not even the Python deprecation.
            if (containerSettings == null || containerSettings.codeEnvsBehavior == null || containerSettings.codeEnvsBehavior.importTimeMode == null) {
                return;
            }

            // Is the env deprecated?
            if (envRootDef != null && envLang == CodeEnvModel.EnvLang.PYTHON) {
                checkPythonDeprecated(envName, ret, containerSettings, exportedEnvDir, envRootDef);
            }

            // A named link for this exact bundle id means a version was already bound to this
            // bundle, for example by preloading, so no match check is needed.
            if (envRootDef != null && envRootDef.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                logger.info("Env already exists in AUTOMATION_VERSIONED mode, checking for bundle link");
                CodeEnvModel.EnvVersionRef evr = AutomationNodeManagedEnvUtils.getNamedBundleLink(envLang, envName, targetProjectKey, ep.bundleId);
                if (evr != null) {
                    logger.infoV("Found existing link " + JSON.log(evr));
                    return;
                }
            }

            // DO_NOTHING returns without a message. Mode values without a case here also leave the
            // result unchanged.
            switch (containerSettings.codeEnvsBehavior.importTimeMode) {
                case DO_NOTHING:
                    logger.info("Do nothing mode, doing nothing");
                    return;

                case FAIL_IF_MISS:
                case INSTALL_IF_MISS:
                    // A completely missing env is fatal under FAIL_IF_MISS but only a warning
                    // under INSTALL_IF_MISS, pointing the user to preloading or manual creation.
                    if (envRootDef == null) {
                        logger.infoV("Env does not exist at all, failing");
                        if (containerSettings.codeEnvsBehavior.importTimeMode == BundleContainerSettings.PythonEnvImportTimeMode.FAIL_IF_MISS) {
                            ret.withFatalV(
                                    BundleCodes.ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV,
                                    "No matching environment for code env " + envName);
                        } else {
                            ret.withWarningV(
                                    BundleCodes.ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV,
                                    "No matching environment for code env " + envName + ". Use the bundle preloading, or manually create it.");
                        }
                        return;
                    }
                    // When the env exists, a content mismatch is fatal only in FAIL_IF_MISS mode;
                    // in INSTALL_IF_MISS mode it is reported as a warning.
                    boolean failIfDifferent = containerSettings.codeEnvsBehavior.importTimeMode == BundleContainerSettings.PythonEnvImportTimeMode.FAIL_IF_MISS;
                    checkExistingCodeEnv(envLang, envName, ret, containerSettings, exportedEnvDir, envRootDef, failIfDifferent);
                    return;
            }
        }
    }

    /**
     * Loads the Python env description of the version that would be used. For a single-version env
     * that is its only directory; for a versioned env it is the version matching the bundle under
     * the configured specification mode. When no version matches, or the deployment mode has no
     * case, no description is loaded and no warning is added.
     */
    private void checkPythonDeprecated(String envName, BundleActivationTestResult ret, BundleContainerSettings containerSettings, java.io.File exportedEnvDir, CodeEnvModel.AutomationEnvRootDef envRootDef) throws IOException {
        CodeEnvModel.PythonEnvDesc pydesc = null;
        switch (envRootDef.deploymentMode) {
            case AUTOMATION_SINGLE: {
                java.io.File rootDir = AutomationNodeManagedEnvUtils.getEnvDir(CodeEnvModel.EnvLang.PYTHON, envName);
                pydesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, CodeEnvModel.PythonEnvDesc.class);
                break;
            }
            case AUTOMATION_VERSIONED: {
                CodeEnvModel.EnvVersionRef versionRef = codeEnvsService.findMatchingEnvVersion(CodeEnvModel.EnvLang.PYTHON, envName, exportedEnvDir, containerSettings.codeEnvsBehavior.envImportSpecificationMode);
                if (versionRef == null) {
                    break;
                }
                java.io.File rootDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(CodeEnvModel.EnvLang.PYTHON, envName, versionRef.envVersion);
                pydesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, CodeEnvModel.PythonEnvDesc.class);
                break;
            }
        }
        // Warns when the interpreter recorded in the env description is deprecated, naming both
        // the interpreter and the env.
        if (pydesc != null && pydesc.pythonInterpreter.isDeprecated()) {
            ret.addMessage(InfoMessage.warning(
                    BundleCodes.WARN_BUNDLE_PYTHON_VERSION_DEPRECATED,
                    "Bundle was created with Python '" + pydesc.pythonInterpreter + "' for code env: " + envName + ". '" + pydesc.pythonInterpreter + "' is deprecated and will soon be removed"
            ));
        }
    }

    /**
     * Compares an env that exists on this node with the one exported in the bundle. SINGLE mode
     * compares the one installed version, and VERSIONED mode searches all versions for a match. A
     * mismatch becomes fatal or a warning according to failIfDifferent. The design deployment
     * modes throw an Error, which is not an Exception and so is not caught by catch (Exception)
     * handlers.
     */
    private void checkExistingCodeEnv(
            CodeEnvModel.EnvLang envLang, String envName, BundleActivationTestResult ret, BundleContainerSettings containerSettings,
            java.io.File exportedEnvDir, CodeEnvModel.AutomationEnvRootDef envRootDef, boolean failIfDifferent
    ) throws Exception, Error {
        switch (envRootDef.deploymentMode) {
            case AUTOMATION_SINGLE:
                logger.info("Env is in SINGLE mode: checking if single version matches");
                if (!codeEnvsService.checkIfNonVersionedCodeEnvMatches(envLang, envName, exportedEnvDir, containerSettings.codeEnvsBehavior.envImportSpecificationMode)) {
                    if (failIfDifferent) {
                        ret.withFatalV(BundleCodes.ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV, "No matching environment for code env " + envName);
                    } else {
                        ret.withWarningV(BundleCodes.ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV, "No matching environment for code env " + envName + ". Use the bundle preloading, or manually update it.");
                    }
                }
                return;

            case AUTOMATION_VERSIONED:
                logger.info("Env is in VERSIONED mode: checking if a version matches");
                CodeEnvModel.EnvVersionRef versionRef = codeEnvsService.findMatchingEnvVersion(envLang, envName, exportedEnvDir, containerSettings.codeEnvsBehavior.envImportSpecificationMode);
                if (versionRef == null) {
                    if (failIfDifferent) {
                        ret.withFatalV(BundleCodes.ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV, "No matching environment for py env " + envName);
                    } else {
                        ret.withWarningV(BundleCodes.ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV, "No matching environment for py env " + envName + ". Use the bundle preloading, or manually update it.");
                    }
                }
                return;

            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                throw new Error("illegal env deployment mode");
        }
    }

    /**
     * Performs the activation and returns the messages gathered along the way. An exception before
     * the commit call skips the commit, so the config changes are not committed. Steps after the
     * transaction block operate outside it, so a failure there leaves the new config committed.
     */
    public BundleActivationReport run() throws Exception {
        BundleActivationReport ret = new BundleActivationReport();
        // Re-parsed here rather than reused, so run does not depend on checkActivable having been
        // called on this instance.
        this.ep = JSON.parseFile(importFile("export-manifest.json"), ExportedProject.class);

        AutoMigrator migrator = new AutoMigrator(importSourceDirectory, ep);
        // Migrates the extracted bundle in place before anything else reads it. Whether it did so
        // is surfaced through the report flag.
        ret.neededAMigration = migrator.migrateIfNeeded();

        readAdditionalExportManifest(ep, importSourceDirectory);

        // Declared outside the read transaction so that the pre-import snapshots remain usable
        // after it closes.
        Set<String> existingScenarioIds;
        Set<String> existingWebAppIds;
        Set<String> existingAgentReviewIds;
        Map<String, String> smActive; // active versions of the saved models existing before the import
        Map<String, List<String>> existingLlmSavedModelInlineVersionIds;
        // These reads capture the project before it is overwritten. Later steps use them to tell
        // pre-existing objects from new ones, to restore active model versions and to clean up
        // data of agent reviews the bundle removed.
        try (Transaction t = transactionService.beginRead()) {
            // Grab existing scenarios' and webapps' IDs before overwriting them. This lets us know which ones are brand new and which ones are upgraded.
            existingScenarioIds = scenariosDAO.listUnsafe(targetProjectKey).stream().map(s -> s.id).collect(Collectors.toSet());
            existingWebAppIds = webAppsDAO.listUnsafe(targetProjectKey).stream().map(w -> w.id).collect(Collectors.toSet());
            existingAgentReviewIds = agentReviewsDAO.listUnsafe(targetProjectKey).stream().map(ar -> ar.id).collect(Collectors.toSet());
            List<SavedModel> savedModels = savedModelsDAO.listUnsafe(targetProjectKey);
            // Models without an active version are filtered out first, because Collectors.toMap
            // throws on null values.
            smActive = savedModels.stream()
                    .filter(sm -> null != sm.activeVersion)
                    .collect(Collectors.toMap(SavedModel::getId, SavedModel::getActiveVersion));
            // Maps each LLM-type saved model id to the ids of its inline versions. Run-as
            // overrides later skip those versions, so only versions new with this bundle are
            // changed.
            existingLlmSavedModelInlineVersionIds = savedModels.stream()
                    .filter(sm -> sm.savedModelType.isLLM())
                    .collect(Collectors.toMap(SavedModel::getId, sm -> sm.inlineVersions.stream()
                            .map(v -> v.versionId)
                            .toList()));
        }

        SerializedProject.ProjectAppType projectAppType;
        // The whole config replacement happens in this single write transaction, while the
        // progress state labels it as "Importing config"; both are closed when the block exits.
        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx);
             FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Importing config")) {

            shareForeignObjects(authCtx, ep, ret);

            // Stashing must happen before the project folder is deleted below, because it reads
            // the current scenarios, notebooks, inline data and variables.
            stashLocalConfig(rwt);

            SerializedProject projectConfigBefore = projectsService.getMandatory(targetProjectKey);
            AppManifest appManifestBefore = null;
            // Keep track of the existing app template manifest (only for projects of type APP_TEMPLATE),
            // since the project visibility settings are stored in it.
            if (SerializedProject.ProjectAppType.APP_TEMPLATE.equals(projectConfigBefore.projectAppType)
                    && appsService.hasAppTemplateManifestFile_T(targetProjectKey)) {
                appManifestBefore = appsService.getAppTemplateManifestForProject_T(targetProjectKey);
            }
            // Remapping settings come from the existing project, because the bundle config will
            // replace bundleContainerSettings until it is restored further down.
            this.remapping = projectConfigBefore.bundleContainerSettings == null ? null : projectConfigBefore.bundleContainerSettings.remapping;

            // Backup folder named after the bundle id and a file-safe timestamp, for example
            // bundle_activation_backups/KEY/b1-<timestamp>. The project config is copied from the
            // transaction, so it reflects the state before deletion.
            java.io.File configBackupDir = ApplicationConfigurator.getFile("bundle_activation_backups", targetProjectKey, ep.bundleId + "-" + DKUtils.formatTSFileCompatible(null));
            DKUFileUtils.mkdirs(configBackupDir);
            NativeFS configBackupFS = NativeFS.from(configBackupDir).build();
            FSUtils.newRecursiveCopy().from(rwt, new RelFile("projects", targetProjectKey)).to(configBackupFS, new RelFile("project_config", targetProjectKey)).run();

            // Backup the complete UDM directory
            RelFile meaningsDir = new RelFile("meanings");
            // The meanings folder may not exist, so it is copied only when present.
            if (rwt.isDirectory(meaningsDir)) {
                FSUtils.newRecursiveCopy().from(rwt, "meanings").to(configBackupFS, "meanings").run();
            }

            // In Automation Node, we will need to clean up the environment when we re-activate a bundle (either with a newer version of the same bundle, or simply replacing it with another bundle)
            try {
                // Old code env links are removed only when another bundle was active, the new
                // bundle differs and this is an automation node. The cleanup is registered as a
                // post-commit action, so a failed activation leaves the previous links in place.
                // An IllegalArgumentException from the lookup is only logged and activation
                // continues.
                String previousBundleId = CommonBundleUtils.getActiveBundleId(targetProjectKey);
                if (previousBundleId != null && !previousBundleId.equals(ep.bundleId) && ApplicationConfigurator.isAutomation()) {
                    rwt.onPostCommit(() -> {
                        cleanupAutomationNodeCodeEnv(targetProjectKey, previousBundleId);
                    });
                }
            } catch (IllegalArgumentException e) {
                logger.warn("bundle id not found for project: "+targetProjectKey);
            }

            // Wipes the current project config so that objects absent from the bundle do not
            // survive the import.
            rwt.deleteDirectory(new RelFile("projects", targetProjectKey));
            // The extracted bundle's project_config is rewritten in place before the import: API
            // keys are hashed, and web app and API service keys are encrypted. This must precede
            // importWholeConfig so the processed values are what gets copied.
            ReadWriteFS projectConfigFS = NativeFS.from(new java.io.File(importSourceDirectory, "project_config")).build();
            // Hash the sensitive API keys that will be imported into the DSS node
            ProjectImportExportUtils.hashApiKeys(projectConfigFS);
            ProjectImportExportUtils.encryptWebAppKeys(projectConfigFS);
            ProjectImportExportUtils.encryptApiServiceApiKeys(projectConfigFS);

            importWholeConfig();

            importUserDefinedMeanings();

            // Wiki attachments live outside the transaction and are cleared before importing the
            // bundle's wiki data, so attachments from the previous config do not linger.
            java.io.File wikiAttachmentDir = ApplicationConfigurator.getFile("wiki-attachments", targetProjectKey);
            DKUFileUtils.deleteDirectory(wikiAttachmentDir);
            importWikiData();

            // The order is knowledge bank image folders first, then connections, then container
            // exec configs. The last step runs only when explicitly enabled in the remapping
            // settings.
            if (remapping != null) {
                executeKnowledgeBankImageFolderRemapping();

                executeConnectionRemapping(ret);
                if (remapping.enableContainerExecRemapping) {
                    executeContainerExecRemapping();
                } else {
                    logger.info("Skipping container exec remapping.");
                }
            }

            // Must come after import and remapping so the activeVersion field is up to date
            updateModelVersions(smActive);

            // Rewrites kernel references in stored notebooks to this project's versioned env
            // links. It must run after importWholeConfig has placed the bundle's notebooks.
            remapCodeEnvsInNotebooks();

            v3CheckConnectionsWritabilityWithFail(ep);
            v3ForceReloadedDatasetsPath(ep);

            // Every Jupyter notebook of the imported project is passed through rewriteNotebook
            // within the same transaction.
            for (JupyterUtils.JupyterNotebookListEntry nb : jupyterService.listUnsafe(authCtx, targetProjectKey)) {
                jupyterService.rewriteNotebook(authCtx, nb.projectKey, nb.name);
            }

            // now, take the adjusted project configuration, and modify it with local values
            SerializedProject projectConfigAfter = projectsService.getMandatory(targetProjectKey);
            // Only evaluated when the JVM runs with assertions enabled.
            assert (projectConfigBefore.projectKey.equals(projectConfigAfter.projectKey));
            projectConfigAfter.owner = projectConfigBefore.owner;
            projectConfigAfter.permissions = projectConfigBefore.permissions;
            projectConfigAfter.additionalDashboardUsers = projectConfigBefore.additionalDashboardUsers;
            projectConfigAfter.bundleContainerSettings = projectConfigBefore.bundleContainerSettings;
            projectConfigAfter.projectStatus = projectConfigBefore.projectStatus;
            projectConfigAfter.settings.limitedVisibilityEnabled = projectConfigBefore.settings.limitedVisibilityEnabled;
            projectConfigAfter.settings.accessRequestsEnabled = projectConfigBefore.settings.accessRequestsEnabled;
            projectConfigAfter.settings.sharingRequestsEnabled = projectConfigBefore.settings.sharingRequestsEnabled;
            // For app templates, a first import sets the visibility and access request settings to
            // INHERIT. A re-import keeps the values the previous manifest had, because those
            // settings live in the manifest and the bundle would otherwise overwrite them.
            if (SerializedProject.ProjectAppType.APP_TEMPLATE.equals(projectConfigAfter.projectAppType)) {
                AppManifest manifest = appsService.getAppTemplateManifestForProject_T(targetProjectKey);
                if (appManifestBefore == null) { // This is a new import
                    manifest.limitedVisibilityEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
                    manifest.accessRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
                } else {
                    manifest.limitedVisibilityEnabled = appManifestBefore.limitedVisibilityEnabled;
                    manifest.accessRequestsEnabled = appManifestBefore.accessRequestsEnabled;
                }
                appsService.saveAppTemplateManifestForProject(targetProjectKey, manifest);
            }
            projectAppType = projectConfigAfter.projectAppType;

            // On an automation node the project becomes a bundle container and loses its exporter
            // settings, whatever the bundle declared.
            if (ApplicationConfigurator.isAutomation()) {
                projectConfigAfter.projectType = SerializedProject.ProjectType.BUNDLE_CONTAINER;
                projectConfigAfter.bundleExporterSettings = null;
            }

            // USE_FROM_BUNDLE leaves the bundle's authorizations in place, KEEP_EXISTING restores
            // the previous ones, and MERGE adds the previous entries into the bundle's object. Any
            // other value throws, which aborts the transaction before commit.
            switch (activationOptions.authorizedObjectsHandling) {
                case USE_FROM_BUNDLE: {
                    logger.info("Replacing the dashboardAuthorizations of the project with the ones from the bundle");
                    // do nothing, keep the value from the bundle
                    break;
                }
                case KEEP_EXISTING: {
                    logger.info("Keeping the dashboardAuthorizations of the project, ignoring the ones from the bundle");
                    projectConfigAfter.dashboardAuthorizations = projectConfigBefore.dashboardAuthorizations;
                    break;
                }
                case MERGE: {
                    logger.info("Merging the dashboardAuthorizations of the project with the ones from the bundle");
                    mergeDashboardAuthorizations(projectConfigBefore.dashboardAuthorizations, projectConfigAfter.dashboardAuthorizations);
                    break;
                }
                default: {
                    throw new IllegalStateException("Unknown authorized objects handling: " + activationOptions.authorizedObjectsHandling);
                }
            }
			projectsService.save(projectConfigAfter, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN);

            // Restores the local state only after the bundle config and the adjusted project
            // settings exist, so it writes into the imported project rather than being overwritten
            // by it.
            unstashLocalConfig(rwt);

            //Run As override
            if (StringUtils.isNotEmpty(activationOptions.setRunAsUser)) {
                adjustRunAsUserAccordingToBundleOptions(activationOptions.setRunAsUser, existingScenarioIds, existingWebAppIds, existingLlmSavedModelInlineVersionIds);
            }
            // A dataset type starting with "Sample_" that has no registered params class belongs
            // to a plugin not installed here, which is reported as a warning rather than a
            // failure.
            for (SerializedDataset dataset : datasetsDAO.listUnsafe(targetProjectKey)) {
            	if (dataset.type.startsWith("Sample_") && !DatasetHandlerFactory.hasParamsClass(dataset.type)) {
            		ret.withWarningV(BundleCodes.WARN_BUNDLE_ACTIVATE_MISSING_PLUGIN, "Bundle contains a custom sample dataset of type '" + dataset.type + "' from a plugin that is not installed");
            	}
            }

            // Compares with the pre-import snapshot to clear stored data of agent reviews the
            // bundle no longer contains.
            clearDataOfNoLongerExistingAgentReviews(existingAgentReviewIds);

            // Records which bundle is now active, when and by whom, written inside the transaction
            // so it commits together with the new config.
            ActiveBundleState abs = new ActiveBundleState();
            abs.activatedOn = DKUDateUtils.isoFormatLocalNow();
            abs.bundleId = ep.bundleId;
            abs.activatedBy = authCtx.getIdentifier();
            rwt.writeObject(new RelFile("projects", targetProjectKey, "active-bundle.json"), abs);

            // The project's sub-repository view is invalidated because its files were replaced
            // wholesale.
            JGitManager gitManager = (JGitManager) transactionService.getGitManager();
            gitManager.invalidateSubGit(targetProjectKey);

            // The activation event is registered before the commit through
            // publishAfterTransaction, which ties it to this transaction.
            pubSub.publishAfterTransaction(new ProjectBundleActivatedEvent(targetProjectKey, projectConfigAfter.name));
            rwt.commit("Activated bundle " + ep.bundleId);
        }

        // From here on, work happens outside the transaction, starting with cache invalidation so
        // that readers see the new flow and inline data.
        graphService.invalidateCache();

        // Bust inline datasets disk cache
        invalidateInlineDatasetsCache();

        // Web app backends are either restarted or stopped, so none keeps running with the
        // previous config.
        if (activationOptions.restartWebApps) {
            WebAppBackendRestartThread.restartAll(targetProjectKey, authCtx);
        } else {
            WebAppBackendRestartThread.stopAll(targetProjectKey, authCtx, null);
        }

        // projectAppType was captured inside the transaction because projectConfigAfter is out of
        // scope here.
        if (projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
            appsService.handleProjectImported_NT(targetProjectKey);
        }

        // These imports copy data kept outside the config transaction and run only after the
        // commit succeeded.
        importProjectResources();
        importKnowledgeBanksData();
        importPromptStudioHistories();
        importAgentReviewsTestsData();

        // Outputs are imported only when the bundle was exported with notebooks and their outputs.
        // Otherwise, imported outputs are deleted except the files of stashed local Jupyter
        // notebooks. A local notebook "nb1" keeps nb1.ipynb and nb1-checkpoint.ipynb.
        if (ep.exportedWithOptions.exportNotebooks && ep.exportedWithOptions.exportNotebooksWithOutputs) {
            importNotebooksOutputs();
            remapCodeEnvsInNotebooksResults();
        } else {
            deleteImportedNotebooksOutputsExcept(
                    stashedLocalConfig.localJupyterNotebooks.stream()
                            .flatMap(nb -> Stream.of(nb.id + ".ipynb", nb.id + "-checkpoint.ipynb"))
                            .collect(Collectors.toSet())
            );
        }

        dataQualitySummaryService.updateProjectStatusOnBundleActivation(targetProjectKey, System.currentTimeMillis());

        // Delete the static insights data from a previous activation, so it doesn't reference deleted insights.
        logger.infoV("Deleting previous static insights data of project %s", targetProjectKey);
        // Always deleted first, so a bundle without insights data leaves no stale data pointing at
        // insights that no longer exist.
        deleteInsightsData();
        if (ep.actualContent.insightsData) {
            logger.infoV("Importing static insights data of project %s", targetProjectKey);
            importInsightsData();
        }

        // Data reload and data-level remapping report problems into ret.messages, and summarize
        // then runs over everything collected.
        v3ReloadAllData(ep, ret.messages);
        executeAllDataRemapping(ep, remapping, ret.messages);

        ret.summarize();
        return ret;
    }

    /**
     * Takes the difference between the pre-import id set and the current one. With {a,b} before
     * and {b,c} after, only a is cleared. An SQLException for one review is logged and the loop
     * continues; other exceptions propagate.
     */
    private void clearDataOfNoLongerExistingAgentReviews(Set<String> existingAgentReviewIds) throws IOException {
        Set<String> currentAgentReviewIds = agentReviewsDAO.listUnsafe(targetProjectKey).stream().map(ar -> ar.id).collect(Collectors.toSet());
        for (String existingAgentReviewId : existingAgentReviewIds) {
            if (!currentAgentReviewIds.contains(existingAgentReviewId)) {
                try {
                    logger.infoV("Deleting data for no longer existing agent review %s", existingAgentReviewId);
                    agentReviewCRUDService.clearAgentReviewForDeletion(targetProjectKey, existingAgentReviewId);
                } catch (SQLException exception) {
                    logger.warnV(exception, "Could not clean DB from data of agent review %s", existingAgentReviewId);
                }
            }
        }
    }


    /**
     * Each remapping step has its own try/catch, so one failure becomes a warning and the
     * remaining steps still run. remapping may be null when passed to the first four steps. The
     * container exec steps run only when remapping exists and has container exec remapping
     * enabled.
     */
    private void executeAllDataRemapping(ExportedProject ep, ProjectRemappingSettings remapping, Set<InfoMessage> messages) {
        try {
            executeSavedModelConnectionRemapping(ep, remapping);
        } catch (Exception e) {
            logger.warn("Failed to remap connection for imported saved model data of '" + targetProjectKey + "'", e);
            messages.add(InfoMessage.warning(
                    BundleCodes.WARN_BUNDLE_ACTIVATE_FAILED_CONNECTION_REMAPPING,
                    "Failed remapping connections in saved models:  " + e.toString()
            ));
        }

        try {
            executeModelEvaluationConnectionRemapping(ep, remapping);
        } catch (Exception e) {
            messages.add(InfoMessage.warning(
                    BundleCodes.WARN_BUNDLE_ACTIVATE_FAILED_CONNECTION_REMAPPING,
                    "Failed remapping connections in model evaluation stores:  " + e.toString()
            ));
        }

        try {
            executeKnowledgeBankDataImagesFolderRemapping(ep);
        } catch (Exception e) {
            messages.add(InfoMessage.warning(
                    BundleCodes.WARN_BUNDLE_ACTIVATE_FAILED_CONNECTION_REMAPPING,
                    "Failed remapping images folder id in knowledge banks:  " + e.toString()
            ));
        }

        try {
            executeKnowledgeBankDataConnectionRemapping(ep, remapping);
        } catch (Exception e) {
            messages.add(InfoMessage.warning(
                    BundleCodes.WARN_BUNDLE_ACTIVATE_FAILED_CONNECTION_REMAPPING,
                    "Failed remapping connections in knowledge banks:  " + e.toString()
            ));
        }

        if (remapping != null && remapping.enableContainerExecRemapping) {
            try {
                executeSavedModelContainerExecRemapping(ep, remapping);
            } catch (Exception e) {
                logger.warn("Failed to remap container exec for imported saved model data of '" + targetProjectKey + "'", e);
                messages.add(InfoMessage.warning(
                        BundleCodes.WARN_BUNDLE_ACTIVATE_FAILED_CONTAINER_EXEC_CONFIG_REMAPPING,
                        "Failed remapping container exec configs in saved models:  " + e.toString()
                ));
            }
            try {
                executeAnalysisDataContainerExecRemapping(ep, remapping);
            } catch (Exception e) {
                logger.warn("Failed to remap container exec for imported analysis data of '" + targetProjectKey + "'", e);
                messages.add(InfoMessage.warning(
                        BundleCodes.WARN_BUNDLE_ACTIVATE_FAILED_CONTAINER_EXEC_CONFIG_REMAPPING,
                        "Failed remapping container exec configs in analysis data:  " + e.toString()
                ));
            }
            try {
                executeKnowledgeBankDataContainerExecRemapping(ep, remapping);
            } catch (Exception e) {
                logger.warn("Failed to remap container exec for imported knowledge bank data of '" + targetProjectKey + "'", e);
                messages.add(InfoMessage.warning(
                        BundleCodes.WARN_BUNDLE_ACTIVATE_FAILED_CONTAINER_EXEC_CONFIG_REMAPPING,
                        "Failed remapping container exec configs in knowledge banks data:  " + e.toString()
                ));
            }
            try {
                executeAgentToolContainerExecRemapping(ep, remapping);
            } catch (Exception e) {
                logger.warn("Failed to remap container exec for imported agent tool data of '" + targetProjectKey + "'", e);
                messages.add(InfoMessage.warning(
                        BundleCodes.WARN_BUNDLE_ACTIVATE_FAILED_CONTAINER_EXEC_CONFIG_REMAPPING,
                        "Failed remapping container exec configs in agent tools:  " + e.toString()
                ));
            }
        } else {
            logger.info("Skipping container exec remapping in data.");
        }
    }

    /**
     * Pairs an automation-local scenario with its "py" payload so both can be written back after
     * the import.
     */
    static class ScenarioAndPayload {
        Scenario scenario;
        String payload;
    }

    /**
     * Raw bytes of an automation-local Jupyter notebook, keyed by its notebook name.
     */
    static class JupyterNotebook {
        String id;
        byte[] data;
    }

    /**
     * An inline dataset's definition together with its data and pending changes, held across the
     * config replacement.
     */
    static class InlineDataset {
        Dataset dataset;
        InlineDataOutputWriter.InlineData data;
        InlineDataOutputWriter.InlineData changes;
    }

    /**
     * Filled by stashLocalConfig and read by unstashLocalConfig. After the commit, run also reads
     * its local notebook list to decide which output files to keep.
     */
    private ProjectImporterBase.StashedLocalConfig stashedLocalConfig = new ProjectImporterBase.StashedLocalConfig();

    /**
     * "Stash" the locally modified configuration (variables, explicit scenarios, local notebooks), mostly as objects.
     *
     * This configuration will be restored in {@link #unstashLocalConfig(RWTransactionRef)} to the newly imported project.
     */
    private void stashLocalConfig(TransactionRef t) throws Exception {
        // The project as it was before import, kept alongside the other stashed objects.
        this.stashedLocalConfig.project = getSerializedProject(targetProjectKey);

        RelFile rf = new RelFile("projects", targetProjectKey, "localvariables.json");
        // When the file is absent, localVariables stays null and unstashLocalConfig writes
        // nothing.
        if (t.isFile(rf)) {
            this.stashedLocalConfig.localVariables = t.readObject(rf, JsonObject.class);
        }

        // Every scenario has its active flag recorded. Only automation-local ones are stashed in
        // full with their payload, which may come back null and is then not rewritten.
        for (Scenario scenario : scenariosDAO.list(targetProjectKey)) {
            this.stashedLocalConfig.allScenarios.add(scenario);
            if (scenario.automationLocal) {
                ScenarioAndPayload sap = new ScenarioAndPayload();
                sap.scenario = scenario;
                sap.payload = scenariosDAO.getPayload(targetProjectKey, scenario.id, "py");
                this.stashedLocalConfig.localScenarios.add(sap);
            }
            this.stashedLocalConfig.scenariosActiveState.put(scenario.id, scenario.active);
        }

        // Web apps, insights and saved models are collected in full, not only local ones, for the
        // run-as adjustment done during unstash.
        for (WebApp webApp: webAppsDAO.list(targetProjectKey)) this.stashedLocalConfig.allWebApps.add(webApp);
        for (Insight insight: insightsDAO.list(targetProjectKey)) this.stashedLocalConfig.allInsights.add(insight);
        for (SavedModel sm: savedModelsDAO.list(targetProjectKey)) this.stashedLocalConfig.allSavedModels.add(sm);

        for (SQLNotebook sqlNotebook : sqlNotebooksService.list(targetProjectKey)) {
            if (sqlNotebook.automationLocal) {
                logger.infoV("Preserving automation-local SQL notebook %s", sqlNotebook.id);
                this.stashedLocalConfig.localSQLNotebooks.add(sqlNotebook);
            }
        }

        for (SearchNotebook searchNotebook : searchNotebooksService.list(targetProjectKey)) {
            if (searchNotebook.automationLocal) {
                logger.infoV("Preserving automation-local Search notebook %s", searchNotebook.id);
                this.stashedLocalConfig.localSearchNotebooks.add(searchNotebook);
            }
        }

        // The list is taken with an empty auth context, and the notebook bytes are read through
        // the read transaction of the current context.
        for (JupyterUtils.JupyterNotebookListEntry entry : jupyterService.listSimple(DSSAuthCtx.newNone(), targetProjectKey)) {
            if (entry.automationLocal) {
                logger.infoV("Preserving automation-local Jupyter notebook %s", entry.name);
                JupyterNotebook nbk = new JupyterNotebook();
                nbk.id = entry.name;
                nbk.data = TransactionContext.retrieveRead().readBytes(jupyterService.getNotebookFile(targetProjectKey, entry.name));
                this.stashedLocalConfig.localJupyterNotebooks.add(nbk);
            }
        }

        // Bundle inline datasets carry their own data, so only inline datasets the bundle does not
        // include need stashing. With local Inline datasets A and B and a bundle including A, only
        // B's data is stashed.
        Set<String> bundleIncludedInlineDatasets = ep.actualContent.includedDatasets.stream().filter(d -> "Inline".equals(d.type)).map(d -> d.name).collect(Collectors.toSet());

        for (Dataset dataset : datasetAccessService.list(targetProjectKey)) {
            if ("Inline".equals(dataset.getType()) && !bundleIncludedInlineDatasets.contains(dataset.getName())) {
                // Stash the data of inline datasets that are not present in the bundle
                try (InlineDatasetHandler inlineDatasetHandler = (InlineDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                    InlineDataset inlineDataset = new InlineDataset();
                    inlineDataset.dataset = inlineDatasetHandler.getDataset();
                    inlineDataset.data = inlineDatasetHandler.getDataAsInlineData();
                    inlineDataset.changes = inlineDatasetHandler.getChangesAsInlineData();
                    this.stashedLocalConfig.inlineDatasetsNotInBundle.add(inlineDataset);
                }
            }
        }

        // The keepInstance flag of app-as-recipe recipes is stored by recipe name, because the
        // imported recipes would otherwise carry the bundle's value.
        for (SerializedRecipe sr: recipesDAO.list(targetProjectKey)) {
            if (sr.type.startsWith("App_") && sr.params instanceof AppRecipeParams appRecipeParams) {
                this.stashedLocalConfig.appAsRecipeKeepInstance.put(sr.name, appRecipeParams.keepInstance);
            }
        }
    }

    /**
     * Restores the "stashed" configuration into the newly imported project.
     */
    private void unstashLocalConfig(RWTransactionRef rwt) throws IOException {
        // Local variables are written back as pretty JSON without HTML escaping, replacing
        // whatever the bundle brought.
        if (this.stashedLocalConfig.localVariables != null) {
            RelFile rf = new RelFile("projects", targetProjectKey, "localvariables.json");
            rwt.writeStringUTF8(rf, JSON.prettyUnescapeHtml(this.stashedLocalConfig.localVariables));
        }

        // A bundle scenario with the same id as a local scenario makes the activation fail with
        // IllegalArgumentException before anything is committed, rather than silently overwriting
        // either one.
        for (ScenarioAndPayload sap : this.stashedLocalConfig.localScenarios) {
            Scenario conflicting = scenariosDAO.getOrNull(targetProjectKey, sap.scenario.id);
            if (conflicting != null) {
                throw ErrorContext.iae("Conflicting scenario: " + sap.scenario.id);
            }
            scenariosDAO.save(targetProjectKey, sap.scenario.id, sap.scenario);
            if (sap.payload != null) {
                scenariosDAO.savePayload(targetProjectKey, sap.scenario.id, "py", sap.payload);
            }
        }

        // Each object kind can be excluded from run-as adjustment through a node parameter; all
        // three default to true.
        boolean adjustRunAsInScenarios = ApplicationConfigurator.getParams().getBoolParam("dku.security.bundleActivation.adjustRunAsUserInScenarios", true);
        boolean adjustRunAsInWebapps = ApplicationConfigurator.getParams().getBoolParam("dku.security.bundleActivation.adjustRunAsUserInWebapps", true);
        boolean adjustRunAsInInsights = ApplicationConfigurator.getParams().getBoolParam("dku.security.bundleActivation.adjustRunAsUserInInsights", true);
        adjustRunAsUsers(stashedLocalConfig, adjustRunAsInScenarios, adjustRunAsInWebapps, adjustRunAsInInsights);

        // The active flag is resolved in priority order: explicit activation override, then the
        // state before import, then false for new scenarios. A new scenario with no override ends
        // up inactive, while an existing inactive one stays inactive even if the bundle marks it
        // active.
        for (Scenario scenario : scenariosDAO.list(targetProjectKey)) {
            Boolean wasActive = stashedLocalConfig.scenariosActiveState.get(scenario.id);
            Boolean activeOnActivationOverride = activationOptions.scenariosActiveOnActivation.get(scenario.id);
            if(activeOnActivationOverride != null) {
                logger.infoV("Scenario %s manually specified to have its active state set to %s upon bundle activation", scenario.id, activeOnActivationOverride);
                scenario.active = activeOnActivationOverride;
            } else if (wasActive != null) {
                logger.infoV("Scenario %s already existed, keeping its active state", scenario.id);
                scenario.active = wasActive;
            } else {
                logger.infoV("Scenario %s just imported, disabling it", scenario.id);
                scenario.active = false;
            }
            scenariosDAO.save(targetProjectKey, scenario.id, scenario);
        }

        for (SQLNotebook sqlNotebook : this.stashedLocalConfig.localSQLNotebooks) {
            logger.info("Restoring automation-local SQL notebook");
            sqlNotebooksDAO.save(sqlNotebook);
        }

        for (SearchNotebook searchNotebook : this.stashedLocalConfig.localSearchNotebooks) {
            logger.info("Restoring automation-local Search notebook");
            searchNotebooksDAO.save(searchNotebook);
        }

        for (JupyterNotebook entry : this.stashedLocalConfig.localJupyterNotebooks) {
            logger.info("Restoring automation-local Jupyter notebook");
            TransactionContext.retrieveWrite().writeBytes(
                    jupyterService.getNotebookFile(targetProjectKey, entry.id),
                    entry.data);
        }

        // Stashed data is restored only if a dataset with that name still exists and is still
        // Inline after import; otherwise it is dropped.
        for (InlineDataset inlineDataset : this.stashedLocalConfig.inlineDatasetsNotInBundle) {
            SerializedDataset dataset = datasetsDAO.getOrNull(targetProjectKey, inlineDataset.dataset.getName());
            if (dataset != null && "Inline".equals(dataset.type)) {
                // The inline dataset exists after the import, restore its stashed data
                try (InlineDatasetHandler inlineDatasetHandler = (InlineDatasetHandler) DatasetHandlerFactory.build(authCtx, inlineDataset.dataset)) {
                    inlineDatasetHandler.setData_T(inlineDataset.data);
                    inlineDatasetHandler.setChanges_T(inlineDataset.changes);
                }
            }
        }

        // A name missing from the stash means the recipe is new, and keepInstance is set to false
        // rather than keeping the bundle's value.
        for (SerializedRecipe recipe : recipesDAO.list(targetProjectKey)) {
            Boolean wasKeepingInstance = stashedLocalConfig.appAsRecipeKeepInstance.get(recipe.name);
            if (recipe.type.startsWith("App_")
                    && recipe.params instanceof AppRecipeParams appRecipeParams) {
                appRecipeParams.keepInstance = wasKeepingInstance == null ? false : wasKeepingInstance;
                recipesDAO.save(targetProjectKey, recipe.name, recipe, null);
            }
        }
    }
    /**
     * Listing happens in its own read transaction. An IOException leaves the list empty, so
     * nothing is invalidated. A failure on one dataset is logged without its stack trace and the
     * loop continues.
     */
    private void invalidateInlineDatasetsCache() {
        List<Dataset> datasets = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            datasets = datasetAccessService.listUnsafe(targetProjectKey);
        } catch (IOException e) {
            logger.warnV(e, "Failed to list datasets for inline cache invalidation in project %s", targetProjectKey);
        }

        for (Dataset dataset : datasets) {
            if ("Inline".equals(dataset.getType())) {
                try {
                    dataService.invalidateCache(dataset.getDatasetLoc());
                    SampleBuilder.clearSamplesWithLock(dataset);
                } catch (Exception e) {
                    logger.warnV("Unable to clear disk cache for dataset %s", dataset.getFullName());
                }
            }
        }
    }

    /**
     * Points knowledge bank image folder references from the bundle's original project key to this
     * project. Only knowledge banks reported as remapped are saved.
     */
    private void executeKnowledgeBankImageFolderRemapping() throws IOException {
        logger.info("Starting knowledge bank images folder remapping...");
        for (RetrievableKnowledge rk : retrievableKnowledgeDAO.list(targetProjectKey)) {
            boolean remapped = remapKnowledgeBankImagesFolder(rk, this.ep.originalProjectKey);
            if (remapped) {
                logger.info("Saving retrievable knowledge %s after remapping its images folder id".formatted(rk.getId()));
                retrievableKnowledgeDAO.save(rk);
            }
        }
        logger.info("Knowledge bank images folder remapping done.");
    }

    /**
     * For each object kind the remapper mutates the object in place and reports whether it
     * changed, and only changed objects are saved. The remapper is created with a null second
     * argument, as in the check path.
     */
    private void executeConnectionRemapping(InfoMessage.InfoMessages ret) throws IOException, DKUSecurityException {
        logger.info("Starting connection remapping...");
        ConnectionRemapper connectionRemapper = new ConnectionRemapper(this.authCtx, null, remapping, this.ep);
        for (SerializedDataset sd : datasetsDAO.list(targetProjectKey)) {
            boolean wasRemapped = connectionRemapper.remapDataset(sd);
            if (wasRemapped) {
                logger.infoV("Saving dataset %s after remapping its connection", sd.name);

                // The changes in the connection remapper mutate the object, so no need to do more than persist it
                sd.projectKey = targetProjectKey;
                datasetsDAO.save(sd);
            }
        }
        for (StreamingEndpoint se : streamingEndpointsDAO.list(targetProjectKey)) {
            boolean wasRemapped = connectionRemapper.remapStreamingEndpoint(se);
            if (wasRemapped) {
                logger.infoV("Saving streaming endpoint %s after remapping its connection", se.id);

                // The changes in the connection remapper mutate the object, so no need to do more than persist it
                se.projectKey = targetProjectKey;
                streamingEndpointsDAO.save(se);
            }
        }
        for (SQLNotebook notebook : sqlNotebooksDAO.list(targetProjectKey)) {
            boolean wasRemapped = connectionRemapper.remapNotebook(notebook);
            if (wasRemapped) {
                logger.infoV("Saving notebook %s after remapping its connection", notebook.name);

                sqlNotebooksDAO.save(notebook);
            }
        }
        for (SearchNotebook notebook : searchNotebooksDAO.list(targetProjectKey)) {
            boolean wasRemapped = connectionRemapper.remapNotebook(notebook);
            if (wasRemapped) {
                logger.infoV("Saving notebook %s after remapping its connection", notebook.name);

                searchNotebooksDAO.save(notebook);
            }
        }
        for (ManagedFolder folder : managedFolderDAO.list(targetProjectKey)) {
            boolean wasRemapped = connectionRemapper.remapManagedFolder(folder);
            if (wasRemapped) {
                logger.infoV("Saving folder %s after remapping its connection", folder.name);

                // The changes in the connection remapper mutate the object, so no need to do more than persist it
                managedFolderDAO.save(folder);
            }

            // fixFolderType runs for every folder, whether or not its connection was remapped, and
            // may add messages to ret.
            fixFolderType(ret, folder);
        }
        for (SerializedRecipe sr : recipesDAO.list(targetProjectKey)) {
            ConnectionRemapper.RecipeRemappingResult remappingRecipe = connectionRemapper.remapRecipe(sr);
            if (remappingRecipe.wasRemapped) {
                logger.infoV("Saving recipe %s after remapping its connection", sr.name);
                // Recipes are saved together with the remapped payload params serialized to JSON,
                // because connection references can also live in the payload.
                recipesDAO.save(targetProjectKey, sr.name, sr, JSON.json(remappingRecipe.payloadParams));
            }
        }
        for (Scenario sc : scenariosDAO.list(targetProjectKey)) {
            boolean wasRemapped = connectionRemapper.remapScenario(sc);
            if (wasRemapped) {
                logger.infoV("Saving scenario %s after remapping its connection", sc.name);
                scenariosDAO.save(targetProjectKey, sc.id, sc);
            }
        }
        for (RetrievableKnowledge retrievableKnowledge : retrievableKnowledgeDAO.list(targetProjectKey)) {
            boolean wasRemapped = connectionRemapper.remapRetrievableKnowledge(retrievableKnowledge);
            if (wasRemapped) {
                logger.infoV("Saving retrievable knowledge %s after remapping its connection", retrievableKnowledge.id);
                retrievableKnowledgeDAO.save(retrievableKnowledge);
            }
        }
        for (PromptStudio promptStudio : promptStudioDAO.list(targetProjectKey)) {
            boolean wasRemapped = connectionRemapper.remapPromptStudio(promptStudio);
            if (wasRemapped) {
                logger.infoV("Saving prompt studio %s after remapping its connection", promptStudio.id);
                promptStudioDAO.save(promptStudio);
            }
        }
        for (AgentReview agentReview : agentReviewsDAO.list(targetProjectKey)) {
            boolean wasRemapped = connectionRemapper.remapAgentReview(agentReview);
            if (wasRemapped) {
                logger.infoV("Saving agent review %s after remapping its connection", agentReview.id);
                agentReviewsDAO.save(agentReview);
            }
        }
        for (AgentTool agentTool : agentToolsDAO.list(targetProjectKey)) {
            boolean wasRemapped = connectionRemapper.remapAgentTool(agentTool);
            if (wasRemapped) {
                logger.infoV("Saving remapped agent tool %s", agentTool.id);
                agentToolsDAO.save(agentTool);
            }
        }

        for (LambdaService ls : lambdaServicesDAO.list(targetProjectKey)) {
            // The stored version of each service is re-read by project key and id, and that
            // reloaded copy is what gets remapped and saved.
            ls = lambdaServicesDAO.getOrNull(ls.projectKey, ls.id); // reload the stored version of the service
            boolean wasRemapped = connectionRemapper.remapLambdaService(ls);
            if (wasRemapped) {
                logger.infoV("Saving service %s after remapping its connection", ls.name);
                lambdaServicesDAO.save(ls);
            }
        }

        // ML tasks are reached through every analysis of the project and saved back at their full
        // location.
        for (AnalysisCoreParams acp: analysisCRUDService.listCoreUnsafe(targetProjectKey, null)) {
            for (MLTask mlTask : analysisCRUDService.listRawMLTasks(targetProjectKey, acp.id)) {
                boolean wasRemapped = connectionRemapper.remapMLTask(mlTask);
                if (wasRemapped) {
                    logger.infoV("Saving ML task %s.%s after remapping its connection", acp.id, mlTask.id);
                    analysisCRUDService.saveMLTask(new MLTaskLoc(targetProjectKey, acp.id, mlTask.id), mlTask, true);
                }
            }
        }

        logger.info("Connection remapping done.");
    }

    /**
     * Adjusts the runAs user of the newly imported scenarios, webapps and agents' interaction logging settings.
     *
     * Objects that were already present in the project keep their settings.
     * @param setRunAsUser user to set the runAs config of the scenarios, webapps, and project-level agents' interaction logging settings (only useful when set by admin)
     * @param existingScenarioIds objects that were already in the project. They should not be overridden
     * @param existingWebAppIds objects that were already in the project. They should not be overridden
     * @param existingLlmSavedModelInlineVersionIds the objects that were already in the project. They should not be overridden
     */
    private void adjustRunAsUserAccordingToBundleOptions(@NonNull String setRunAsUser, Set<String> existingScenarioIds, Set<String> existingWebAppIds, Map<String, List<String>> existingLlmSavedModelInlineVersionIds) throws Exception {
        // Scenarios whose ids existed before import are skipped, so only scenarios new with this
        // bundle get the override user. The admin check runs lazily, only when a value actually
        // changes.
        List<Scenario> scenarioList = scenariosDAO.list(targetProjectKey);
        for (Scenario currentScenario : scenarioList) {
            // Don't override the pre-existing objects' runAsUser
            if (existingScenarioIds.contains(currentScenario.id)) {
                logger.debugV("Scenario %s pre-existed. Not setting its runAs user", currentScenario.id);
                continue;
            }
            if (!StringUtils.equals(currentScenario.runAsUser, setRunAsUser)) {
                checkAdminIfRunAsOverride();
                logger.info("Setting runAsUser of scenario "+currentScenario.id+" of project "+targetProjectKey+" to "+setRunAsUser);
                currentScenario.runAsUser = setRunAsUser;
                scenariosDAO.save(targetProjectKey, currentScenario.id, currentScenario);
            }
        }

        List<WebApp> webAppList = webAppsDAO.list(targetProjectKey);
        for (WebApp currentWebapp : webAppList) {
            if (existingWebAppIds.contains(currentWebapp.id)) {
                logger.debugV("WebApp %s pre-existed. Not setting its runAs user", currentWebapp.id);
                continue;
            }
            if (!StringUtils.equals(currentWebapp.params.runAs, setRunAsUser)) {
                checkAdminIfRunAsOverride();
                logger.info("Setting runAsUser of webapp "+currentWebapp.id+" of project "+targetProjectKey+" to "+setRunAsUser);
                currentWebapp.params.runAs = setRunAsUser;
                webAppsService.save(currentWebapp, false);
            }
        }

        // Handle project-level agent interaction logging settings runAs override
        SerializedProject project = projectsService.getMandatoryUnsafe(targetProjectKey);
        SavedModel.LLMInteractionLoggingSettings projectLoggingSettings = project.settings.agentInteractionLoggingSelection.getExplicitSettings();
        if (projectLoggingSettings != null && !StringUtils.equals(projectLoggingSettings.writeAsUser, setRunAsUser)) {
            checkAdminIfRunAsOverride();
            logger.infoV("Setting runAsUser of project-level agent interaction logging settings of project %s to %s", targetProjectKey, setRunAsUser);
            projectLoggingSettings.writeAsUser = setRunAsUser;
            projectsDAO.save(project);
        }

        // Saved model types that are not compatible with interaction logging and metrics are
        // skipped, because they have no logging settings to adjust.
        List<SavedModel> savedModelsList = savedModelsDAO.list(targetProjectKey);
        for (SavedModel currentSavedModel : savedModelsList) {
            // Only look at models compatible with interaction logging and metrics
            if (!currentSavedModel.savedModelType.isCompatibleWithInteractionLoggingAndMetrics()) {
                continue;
            }
            boolean hasChanged = false;
            for (SavedModel.SavedModelInlineVersion currentInlineVersion : currentSavedModel.inlineVersions) {
                // Don't override the pre-existing versions' logging settings runAsUser
                List<String> existingInlineVersionIds = existingLlmSavedModelInlineVersionIds.get(currentSavedModel.id);
                if (existingInlineVersionIds != null && existingInlineVersionIds.contains(currentInlineVersion.versionId)) {
                    logger.debugV("Agent version %s:%s pre-existed. Not setting its runAs user", currentSavedModel.id, currentInlineVersion.versionId);
                    continue;
                }
                SavedModel.LLMInteractionLoggingSelection interactionLoggingSelection = currentInlineVersion.getInteractionLoggingSelection(currentSavedModel.savedModelType);
                SavedModel.LLMInteractionLoggingSettings explicitSettings = interactionLoggingSelection != null ? interactionLoggingSelection.getExplicitSettings() : null;
                if (explicitSettings != null && !StringUtils.equals(explicitSettings.writeAsUser, setRunAsUser)) {
                    checkAdminIfRunAsOverride();
                    logger.infoV("Setting runAsUser of agent version %s:%s of project %s to %s", currentSavedModel.id, currentInlineVersion.versionId, targetProjectKey, setRunAsUser);
                    explicitSettings.writeAsUser = setRunAsUser;
                    hasChanged = true;
                }
            }
            // A model is saved once, after all its versions are processed, and only if at least
            // one version changed.
            if (hasChanged) {
                savedModelsDAO.save(currentSavedModel);
            }
        }
    }

    /**
     * Mirrors the connection remapping for container exec configs. It covers project-level
     * settings, recipes, knowledge banks, Jupyter notebooks, web apps and ML tasks, saving only
     * the objects the remapper reports as changed.
     */
    private void executeContainerExecRemapping() throws IOException, UnauthorizedException {
        logger.info("Starting container exec remapping...");
        ContainerExecRemapper containerExecRemapper = new ContainerExecRemapper(authCtx, remapping, this.ep);
        SerializedProject sp = projectsDAO.getMandatory(targetProjectKey);
        if (containerExecRemapper.remapProject(sp)) {
            logger.infoV("Saving project %s after remapping its container exec", sp.name);
            projectsDAO.save(sp);
        }
        for (SerializedRecipe sr : recipesDAO.list(targetProjectKey)) {
            boolean isRecipeRemapped = containerExecRemapper.remapRecipe(sr);
            Object newPayload = containerExecRemapper.remapRecipePayload(sr);
            // A recipe counts as remapped if either its definition changed or a new payload was
            // produced. The payload is then saved pretty-printed with the recipe.
            isRecipeRemapped |= newPayload != null;

            if (isRecipeRemapped) {
                logger.infoV("Saving recipe %s after remapping its container exec", sr.name);
                recipesDAO.save(targetProjectKey, sr.name, sr, JSON.pretty(newPayload));
            }
        }
        for (RetrievableKnowledge retrievableKnowledge: retrievableKnowledgeDAO.list(targetProjectKey)) {
            boolean wasRemapped = containerExecRemapper.remapRetrievableKnowledge(retrievableKnowledge);
            if (wasRemapped) {
                logger.infoV("Saving retrievable knowledge %s after remapping its container exec", retrievableKnowledge.id);

                // The changes in the container exec remapper mutate the object, so no need to do more than persist it
                retrievableKnowledgeDAO.save(retrievableKnowledge);
            }
        }

        for (JupyterUtils.JupyterNotebookListEntry nbk : jupyterService.listUnsafe(authCtx, targetProjectKey)) {
            RelFile rf = jupyterService.getNotebookFile(targetProjectKey, nbk.name);
            // Notebooks are read and written as JSON directly through the write transaction of the
            // current context.
            RWTransactionRef t = TransactionContext.retrieveWrite();
            JsonObject notebook = t.readObject(rf, JsonObject.class);
            if (containerExecRemapper.remapNotebook(nbk.name, notebook)) {
                logger.infoV("Saving notebook %s after remapping its container exec", nbk.name);
                t.writeObject(rf, notebook);
            }
        }

        for (WebApp webApp: webAppsDAO.list(targetProjectKey)) {
            boolean wasRemapped = containerExecRemapper.remapWebApp(webApp);
            if (wasRemapped) {
                logger.infoV("Saving web app %s after remapping its container exec", webApp.id);
                webAppsDAO.save(webApp);
            }
        }

        for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(targetProjectKey, null)) {
            for (MLTask task : analysisCRUDService.listRawMLTasks(targetProjectKey, acp.id)) {
                if (containerExecRemapper.remapAnalysis(acp, task)) {
                    logger.infoV("Saving ML task %s.%s after remapping its container exec", acp.id, task.id);
                    analysisCRUDService.saveMLTask(new MLTaskLoc(targetProjectKey, acp.id, task.id), task, true);
                }
            }
        }

        logger.info("Container exec remapping done.");
    }

    /**
     * Returns the names of the subdirectories of the model's versions folder, or an empty list
     * when that folder does not exist.
     */
    private List<String> getModelVersions(SavedModel sm) {
        List<String> ret = new ArrayList<>();
        java.io.File versionsFolder = MLPaths.savedModelVersionsFolder(sm);
        if (!versionsFolder.isDirectory()){
            return ret;
        }
        return Arrays.stream(versionsFolder.listFiles(DKUFileUtils.FileFilter.DIRECTORIES))
                .map(java.io.File::getName).collect(Collectors.toList());
    }

    /**
     * Fixes active versions after import. For a model the bundle does not include, a version
     * missing on disk falls back to the pre-import active version or to null. An agent's active
     * version must match one of its inline versions, and retrieval-augmented models are left
     * alone. For an included model the active version must be among those the archive carries,
     * otherwise it is cleared. Example: included model m1 with active "v2" while the archive holds
     * only v1 gets null.
     */
    private void updateModelVersions(Map<String, String> preexistingSMActivVersions) throws Exception {
        HashMultimap<String, String> includedSavedModelWithVersion = CommonBundleUtils.getIncludedSavedModelVersionsInArchive(bundleArchive);
        for (SavedModel savedModel : savedModelsDAO.list(targetProjectKey)) {
            if (ep.actualContent.includedSavedModels.stream().noneMatch(ism -> StringUtils.equals(ism.id, savedModel.id))) {
                if (savedModel.savedModelType.isRetrievalAugmentedLlm()) {
                    // GenAI saved models have no file versions: skip these
                    continue;
                }
                if (savedModel.savedModelType.isAgent()) {
                    // For agents, check that the active version exists among the inline versions
                    if (savedModel.activeVersion != null && savedModel.inlineVersions.stream().noneMatch(inlineVersion -> StringUtils.equals(inlineVersion.versionId, savedModel.activeVersion))) {
                        logger.warnV("Active version %s configured for included agent %s not found in bundle archive. Agent will have no active version.", savedModel.activeVersion, savedModel.id);
                        savedModel.activeVersion = null;
                        savedModelsDAO.save(savedModel);
                    }
                    continue;
                }
                List<String> preexistingVersions = getModelVersions(savedModel);
                // A null active version is never in the list, so it too is replaced by the
                // pre-import active version when one was recorded.
                if (!preexistingVersions.contains(savedModel.activeVersion)) {
                    if (preexistingSMActivVersions.containsKey(savedModel.id)) {
                        savedModel.activeVersion = preexistingSMActivVersions.get(savedModel.id);
                        logger.infoV("Preserving pre-import active version of model %s: %s", savedModel.id, savedModel.activeVersion);
                    } else {
                        savedModel.activeVersion = null;
                        logger.warnV("Active version specified in config for saved model %s does not exist. Setting to null.", savedModel.id);
                    }
                    savedModelsDAO.save(savedModel);
                }
                continue;
            }
            // It is included in the bundle: check that the active version has been included in the bundle
            if (savedModel.activeVersion == null) {
                logger.warnV("There is no active version for saved model %s included in the bundle: active version is null", savedModel.id);
                continue;
            }
            if (!includedSavedModelWithVersion.get(savedModel.id).contains(savedModel.activeVersion)) {
                logger.warnV("Active version %s configured for included saved model %s not found in bundle archive. Saved Model will have no active version.", savedModel.activeVersion, savedModel.id);
                savedModel.activeVersion = null;
                savedModelsDAO.save(savedModel);
            }
        }
    }

    /**
     * For each saved model the bundle includes, its config is read from the archive. The four
     * agent types are skipped because they have no file versions. A warning is added when
     * activeVersion is missing or not among the versions stored in the archive for that model.
     */
    private List<InfoMessage> checkSavedModelVersions() throws IOException {
        List<InfoMessage> ret = new ArrayList<>();
        HashMultimap<String, String> includedSavedModelWithVersion = CommonBundleUtils.getIncludedSavedModelVersionsInArchive(bundleArchive);
        for (BundleContentSummary.IncludedSavedModel ism: ep.actualContent.includedSavedModels) {
            JsonObject smConfig = CommonBundleUtils.getSavedModelConfigFromArchive(bundleArchive, ism.id);
            JsonElement smType = smConfig.get("savedModelType");
            if (smType != null && List.of(SavedModel.SavedModelType.PYTHON_AGENT.toString(), SavedModel.SavedModelType.PLUGIN_AGENT.toString(), SavedModel.SavedModelType.TOOLS_USING_AGENT.toString(), SavedModel.SavedModelType.STRUCTURED_AGENT.toString()).contains(smType.getAsString())) {
                continue;
            }
            JsonElement smVersion = smConfig.get("activeVersion");
            if (smVersion != null  && includedSavedModelWithVersion.get(ism.id).contains(smVersion.getAsString())) {
                continue;
            }
            ret.add(InfoMessage.warningV(BundleCodes.WARN_BUNDLE_ACTIVATE_SAVED_MODEL_NO_ACTIVE_VERSION, "Included saved model %s has no valid active version in the bundle", ism.id));
        }
        return ret;
    }

    /**
     * Works on notebook files on disk outside the transaction, walking the outputs directory
     * recursively. A failure on one file is logged and the rest are still processed.
     */
    private void remapCodeEnvsInNotebooksResults() throws Exception {
        java.io.File notebooksDirectory = jupyterService.getNotebooksWithOutputsDir(targetProjectKey);
        if (!notebooksDirectory.isDirectory()) return;

        for (java.io.File f: DKUFileUtils.recursiveListFiles(notebooksDirectory)) {
            if (f.getPath().endsWith(".ipynb")) {
                try {
                    JsonObject notebook = JSON.parseFile(f, JsonObject.class);
                    boolean changed = remapCodeEnvsInNotebook(f.getPath(), notebook);
                    if (changed) {
                        logger.info("Did change notebook "+f.getPath());
                        JSON.prettyToFile(notebook, f);
                    }
                } catch (Exception e) {
                    logger.warn("Failed to remap venv in "+f.getPath(), e);
                }
            }
        }
    }
    /**
     * Transactional counterpart for stored notebooks. Each .ipynb is parsed, remapped and written
     * back only if changed. Errors per notebook are logged, including the exception thrown for an
     * unknown env.
     */
    private void remapCodeEnvsInNotebooks() throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile notebooksDirectory = jupyterService.getNotebooksDir(targetProjectKey);
        if (!t.exists(notebooksDirectory)) return;

        for (RelFile rf: t.listFiles(notebooksDirectory)) {
            if (rf.getLeafName().endsWith(".ipynb")) {
                try {
                    JsonObject notebook = t.readObject(rf, JsonObject.class);
                    boolean changed = remapCodeEnvsInNotebook(rf.getFullPath(), notebook);
                    if (changed) {
                        logger.info("Did change notebook "+rf.getFullPath());
                        t.writeObject(rf, notebook);
                    }
                } catch (Exception e) {
                    logger.warn("Failed to remap venv in "+rf.getFullPath(), e);
                }
            }
        }
    }

    /**
     * Returns true only when the notebook's kernel points at a code env deployed in
     * AUTOMATION_VERSIONED mode. The kernel and display names are then rebuilt from the target
     * project key and bundle id, keeping the env and container conf. A null kernel info or
     * built-in kernel gives false. An env unknown on this node throws IllegalArgumentException,
     * which the callers catch and log.
     */
    private boolean remapCodeEnvsInNotebook(String filePath, JsonObject notebook) throws IOException {
        JupyterCodeEnvUtils.NotebookCodeEnvInfo kernelInfo = JupyterCodeEnvUtils.getCodeEnvInfoFromNotebook(notebook);
        if (kernelInfo == null) return false;

        if (kernelInfo.envLang != null) { // not built-in kernel
            String envName = kernelInfo.envName;

            CodeEnvModel.AutomationEnvRootDef rootDef = codeEnvsService.getEnvRootDefOrNull(kernelInfo.envLang, envName);
            if (rootDef == null) {
                throw new IllegalArgumentException("Unknown " + kernelInfo.envLang + " env: " + envName);
            }

            if (rootDef.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                kernelInfo.projectKey = targetProjectKey;
                kernelInfo.bundleId = this.ep.bundleId;

                String kernelName = JupyterCodeEnvUtils.getKernelName(kernelInfo.envLang, kernelInfo.envName, kernelInfo.projectKey, kernelInfo.bundleId, kernelInfo.containerConf);
                logger.warn("Notebook " + filePath + " references versioned py env " + kernelInfo.kernelName + ", remapping to " + kernelName);
                JupyterCodeEnvUtils.setKernelNameInNotebook(notebook, kernelName);
                JupyterCodeEnvUtils.setDisplayNameInNotebook(notebook, JupyterCodeEnvUtils.getDisplayName(kernelInfo.envLang, kernelInfo.envName, kernelInfo.projectKey, kernelInfo.bundleId, kernelInfo.containerConf));

                return true;
            } else {
                logger.warn("Notebook " + filePath + " references non-versioned py env " + envName + ", not-remapping");
                return false;
            }

        } else {
            logger.info("Kernel is not a versioned kernel: " + JSON.log(kernelInfo));
            return false;
        }
    }

    /**
     * Copies the bundle's meanings folder into the current write transaction. A null
     * meaningsToImport map copies everything. Otherwise directories always pass and a file passes
     * only when its id maps to true: "m1.json" with {m1:true} is copied, but is skipped with
     * {m1:false} or no entry. Meanings on the node that the bundle lacks are not deleted here.
     */
    protected void importUserDefinedMeanings() throws Exception {
        NativeFS srcFolderFS = NativeFS.from(importSourceDirectory).build();
        RWTransactionRef t = TransactionContext.retrieveWrite();

        RelFileFilter filter;
        if (activationOptions.meaningsToImport != null) {
            filter = new RelFileFilter() {
                @Override
                public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException {
                    if (fs.isDirectory(file)) {
                        return true;
                    }
                    String meaningId = FilenameUtils.removeExtension(file.getLeafName());
                    return activationOptions.meaningsToImport.containsKey(meaningId) && activationOptions.meaningsToImport.get(meaningId);
                }
            };
        } else {
            filter = new RelFileFilter() {
                @Override
                public boolean accept(ReadOnlyFS fs, RelFile file) {
                    return true;
                }
            };
        }
        FSUtils.newRecursiveCopy().from(srcFolderFS, RelFile.global("meanings")).to(t, "meanings")
                .filter(filter)
                .run();

        // The meanings cache is invalidated and a folder-changed event published so readers pick
        // up the new definitions.
        this.basicMeaningsService.invalidateCache();
        this.pubSub.publishAfterTransaction(new MeaningsFolderChangedEvent());
    }

    /**
     * Merges the project's previous authorizations into the bundle's object in place.
     * allAuthorized becomes true if either side was true. Each previous entry with an object
     * reference is added with a copy of its modes, and null modes become an empty set. Null
     * entries or entries without a reference are ignored.
     */
    private void mergeDashboardAuthorizations(SerializedProject.ProjectDashboardAuthorizations before, SerializedProject.ProjectDashboardAuthorizations after) {
        logger.trace(() -> "Existing project dashboardAuthorizations: " + JSON.log(before));
        logger.trace(() -> "Bundle dashboardAuthorizations: " + JSON.log(after));

        after.allAuthorized |= before.allAuthorized;
        for (SerializedProject.ReaderAuthorization beforeAuthorization : before.authorizations) {
            if (beforeAuthorization != null && beforeAuthorization.objectRef != null) {
                Set<SerializedProject.ReaderAuthorization.Mode> sourceModes = beforeAuthorization.modes == null ? new HashSet<>() : new HashSet<>(beforeAuthorization.modes);
                after.addAuthorization(beforeAuthorization.objectRef, sourceModes);
            }
        }

        logger.trace(() -> "Merged dashboardAuthorizations: " + JSON.log(after));
    }

    /**
     * Runs after commit for the previous bundle id. Every versioned env still linked to that
     * bundle first has its Jupyter support removed and is then unlinked. Failures for a single env
     * are logged by the helpers. A failure listing envs is logged and aborts the whole cleanup
     * without throwing.
     */
    private void cleanupAutomationNodeCodeEnv(String projectKey, String bundleId){
        try {
            codeEnvsService.listCodeEnvs()
                    .stream()
                    .filter(env -> env.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED)
                    .filter(env -> hasBundleLink(env, projectKey, bundleId))
                    .forEach(env -> {
                        this.removeJupyterSupport(env, projectKey, bundleId);
                        this.unlinkBundle(env, projectKey, bundleId);
                    });
        }
        catch (IOException e) {
            logger.warn("Unable to cleanup code env links for bundle " + bundleId + " in project " + projectKey, e);
        }
    }

    /**
     * An IOException while reading the link is logged and treated as no link, so that env is left
     * untouched.
     */
    private boolean hasBundleLink(CodeEnvModel.CodeEnvListItem env, String projectKey, String bundleId){
        try {
            return AutomationNodeManagedEnvUtils.getNamedBundleLink(env.envLang, env.envName, projectKey, bundleId) != null;
        } catch(IOException e){
            logger.warn("Unable to inspect bundle link for " + env.envName + ", " + e.getMessage());
            return false;
        }
    }

    /**
     * Failures are logged with only the exception message, so the cleanup continues with the next
     * env.
     */
    private void unlinkBundle(CodeEnvModel.CodeEnvListItem env, String projectKey, String bundleId){
        try {
            AutomationNodeManagedEnvUtils.unlinkBundle(env.envLang, env.envName, projectKey, bundleId);
        } catch(IOException e){
            logger.warn("Unable to unlink bundle " + env.envName + ", " + e.getMessage());
        }
    }

    /**
     * Catches any Exception, logs only the message, and lets the unlink step for the same env
     * still run.
     */
    private void removeJupyterSupport(CodeEnvModel.CodeEnvListItem env, String projectKey, String bundleId){
        try {
            AutomationNodeManagedEnvUtils.removeJupyterSupportForEnv(authCtx, env.envLang, env.envName, projectKey, bundleId);
        } catch(Exception e){
            logger.warn("Unable to remove Jupyter kernel for " + env.envName + ", " + e.getMessage());
        }
    }

    /**
     * Shared by both dry run and activation, under the "dku.projects.import" logger name.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.projects.import");
}
