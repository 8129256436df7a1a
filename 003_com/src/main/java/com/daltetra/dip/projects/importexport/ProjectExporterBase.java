/*
 * Builds one project's export bundle as a zip: most methods copy a folder of the data directory
 * (dataDirFS, rooted at the application base folder) into a fixed top-level folder of targetZipFS,
 * while others serialize objects read from DAOs and services. The gather methods fill an
 * ExportedProject with what the bundle depends on: connections, code envs, container execution
 * configs, loaded plugins, Code Studio templates and objects from other projects. The per-item
 * export methods for saved models, labeling tasks, evaluation stores, managed folders, datasets,
 * Code Studios, knowledge banks and prompt histories record sizes in a BundleContentSummary and
 * advance a FutureProgress counter. Neither projectKey nor targetZipFS is assigned in this class,
 * so both must be set before the methods that use them run. When an item has vanished, a null
 * InfoMessages makes the export throw, while a non-null one receives a fatal message and the
 * export moves on.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewTest;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.AbstractPredictionTrainingRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.TabularPredictionTrainingRecipePayloadParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUsage;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.containers.exec.ContainerExecUsagesService;
import com.daltetra.dip.containers.exec.UsedContainerExec;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetConnectionUtils.UsedConnection;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetHandler;
import com.daltetra.dip.datasets.statsdb.StatsDBDatasetHandler;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionList;
import com.daltetra.dip.discussions.DiscussionsInternalDB;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.experimenttracking.ExperimentTrackingExportData;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.export.ExportCodes;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.labeling.AnswerList;
import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.labeling.LocalLabelingAnswerCRUDService;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudio.PromptStudioPromptHistory;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudiosCRUDService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.projects.importexport.ExportedProject.InstalledCodeStudioTemplateRef;
import com.daltetra.dip.projects.importexport.ExportedProject.InstalledPluginRef;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary.IncludedDataset;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions.DatasetDataTransferMethod;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions.IncludedCodeStudio;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions.IncludedDatasetData;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions.IncludedLabelingTask;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions.IncludedManagedFolder;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions.IncludedModelEvaluationStore;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions.IncludedPromptStudioHistory;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions.IncludedSavedModel;
import com.daltetra.dip.projects.importexport.timeline.TimelineItemToJSONConverter;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ConnectionUsagesService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils.JupyterNotebookListEntry;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.ProjectTimeline;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;
import com.daltetra.dip.transactions.fs.utils.AcceptAllFilter;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DatasetFileTransferer;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StreamUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.webapps.codestudio.CodeStudioWebAppMeta.CodeStudioWebAppParams;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.daltetra.dss.shadelibpoi.org.apache.logging.log4j.message.ParameterizedMessage;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectExporterBase {
    /**
     * Starts null and is not assigned here; it names the source folders under dataDirFS and keys
     * every DAO lookup, and gatherUsedForeignObjects compares other projects' keys against it.
     */
    protected String projectKey = null;
    protected final AuthCtx authCtx;
    /**
     * Every source RelFile below, such as analysis-data/<projectKey>, is resolved against this
     * filesystem.
     */
    protected final NativeFS dataDirFS;
    /**
     * Not final and not set by the constructor; every write in this class goes through it, so it
     * must be open before any export method is called.
     */
    protected ZipWriteFS targetZipFS;

    @Autowired protected FlowGraphService graphService;
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected RecipesDAO recipesDAO;
    @Autowired protected ScenariosDAO scenariosDAO;
    @Autowired protected CobuildDAO cobuildDAO;
    @Autowired protected DatasetAccessService datasetAccessService;
    @Autowired protected SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired protected ConnectionsDAO connectionsDAO;
    @Autowired protected IPluginsRegistryService pluginsService;
    @Autowired protected TransactionService transactionService;
    @Autowired protected SavedModelsDAO savedModelsDAO;
    @Autowired protected ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired protected LabelingTasksDAO labelingTasksDAO;
    @Autowired protected ManagedFolderDAO managedFolderDAO;
    @Autowired protected CodeStudioObjectsDAO codeStudioObjectsDAO;
    @Autowired protected RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired protected PromptStudioDAO promptStudioDAO;
    @Autowired protected WebAppsDAO webAppsDAO;
    @Autowired protected CodeStudioTemplatesDAO codeStudioTemplatesDAO;
    @Autowired protected LambdaServicesDAO lambdaServicesDAO;
    @Autowired protected DiscussionsInternalDB discussionsDAO;

    @Autowired protected LocalLabelingAnswerCRUDService labelingAnswerCRUDService;
    @Autowired private DesignNodeCodeEnvsService designNodeCodeEnvsService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeCodeEnvsService;
    @Autowired private CodeEnvUsagesService codeEnvUsagesService;
    @Autowired private ContainerExecUsagesService containerExecUsagesService;
    @Autowired private ConnectionUsagesService connectionUsagesService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private ExperimentTrackingService experimentTrackingService;
    @Autowired private JupyterService jupyterService;
    @Autowired private PredictionSMMgmtService psmmService;
    @Autowired private OffloadRestorationService offloadRestorationService;
    @Autowired private PromptStudiosCRUDService promptStudiosCRUDService;
    @Autowired protected AgentReviewsDAO agentReviewsDAO;
    @Autowired private AgentReviewService agentReviewService;

    /**
     * Building the base-folder filesystem can fail with IOException, which is why the constructor
     * declares it.
     */
    ProjectExporterBase(AuthCtx authCtx) throws IOException {
        this.authCtx = authCtx;
        this.dataDirFS = NativeFS.from(DKUApp.getBaseFolderF()).build();
    }

    /**
     * Convenience overload that turns a slash path such as "insights-data" into a RelFile in the
     * zip.
     */
    protected void zipDirectory(RelFile from, String to) throws IOException {
        zipDirectory(from, RelFile.fromPath(to));
    }

    /**
     * Same string-to-RelFile overload, for the variant that can reject symlinks.
     */
    protected void zipDirectoryMaybeWithoutSymlinks(RelFile from, String to) throws IOException {
        zipDirectoryMaybeWithoutSymlinks(from, RelFile.fromPath(to));
    }

    /**
     * Recursive copy of one subtree of the data directory into the zip at the given path, with
     * FSUtils' default settings; nothing here filters symlinks.
     */
    protected void zipDirectory(RelFile from, RelFile to) throws IOException {
        FSUtils.newRecursiveCopy()
            .from(dataDirFS, from)
            .to(targetZipFS, to)
            .run();
    }

    /**
     * A separate NativeFS is rooted at the source folder so the rejectSymlinks setting applies to
     * the whole copied tree; the dku.exports.rejectSymlinks parameter defaults to true, and
     * setting it to false lets symlinks through. The copy then runs with dryRun explicitly off,
     * starting from that filesystem's root.
     */
    protected void zipDirectoryMaybeWithoutSymlinks(RelFile from, RelFile to) throws IOException {
        NativeFS noSymlinkFS = NativeFS.from(dataDirFS.resolve(from))
                .skipFileTypeCheck(false)
                .atomicWrite(false)
                .rejectSymlinks(DKUApp.getParams().getBoolParam("dku.exports.rejectSymlinks", true))
                .build();
        FSUtils.newRecursiveCopy()
            .dryRun(false)
            .from(noSymlinkFS)
            .to(targetZipFS, to)
            .run();
    }

    /**
     * A project without an analysis-data folder writes nothing and raises no error; when the
     * folder exists it goes through the symlink-aware copy.
     */
    protected void exportAllAnalysisData() throws IOException {
        RelFile analysisData = new RelFile("analysis-data", projectKey);
        if (dataDirFS.isDirectory(analysisData)){
            zipDirectoryMaybeWithoutSymlinks(analysisData, "analysis-data");
        }
    }

    /**
     * Uses the plain copy, so symlink rejection does not apply to insights data.
     */
    protected void exportInsightsData() throws IOException {
        logger.info("Exporting static insights data ...");
        RelFile insightsData = new RelFile("insights-data", projectKey);
        if (dataDirFS.isDirectory(insightsData)) {
            zipDirectory(insightsData, "insights-data");
        }
    }

    /**
     * The source lives under lib/projects/<projectKey>, but it is written into the zip under the
     * renamed folder project-resources.
     */
    protected void exportProjectResources() throws IOException {
        RelFile projectResources = new RelFile("lib", "projects", projectKey);
        if (dataDirFS.isDirectory(projectResources)) {
            zipDirectory(projectResources, "project-resources");
        }
    }

    /**
     * Works on the in-memory config view passed by exportConfig, so the notebook files in the data
     * directory stay unchanged. Paths are built from RelFile.root() because that view is already
     * rooted at projects/<projectKey>, and each notebook's checkpoint file is stripped as well as
     * the notebook itself.
     */
    private void stripNotebooksCellsOutputsFromConfig(ReadWriteFS projectConfig) throws IOException {
        for (JupyterNotebookListEntry nb : jupyterService.listUnsafe(authCtx, projectKey)) {
            RelFile notebookFile = jupyterService.getNotebookFile(RelFile.root(), nb.name);
            RelFile checkpointFile = jupyterService.getCheckpointFile(RelFile.root(), nb.name);
            jupyterService.stripCellOutputsFromNotebookFile(projectConfig, notebookFile);
            jupyterService.stripCellOutputsFromNotebookFile(projectConfig, checkpointFile);
        }
    }

    /**
     * The project key level is dropped in the zip: notebook_results/jupyter/<projectKey> becomes
     * notebook_results/jupyter.
     */
    protected void exportNotebooksWithOutputs() throws IOException {
        RelFile jupyterDir = new RelFile("notebook_results", "jupyter", projectKey);
        if (dataDirFS.isDirectory(jupyterDir)) {
            zipDirectory(jupyterDir, new RelFile("notebook_results", "jupyter"));
        }
    }

    /**
     * Copied only when the attachments folder exists; an empty or absent wiki adds nothing.
     */
    protected void exportWikiData() throws IOException {
        RelFile dir = new RelFile("wiki-attachments", projectKey);
        if (dataDirFS.isDirectory(dir)) {
            zipDirectory(dir, "wiki-attachments");
        }
    }

    /**
     * Every discussion of the project goes into a single JSON file wrapped in a DiscussionList.
     */
    protected void exportDiscussionsData() throws Exception {
        List<Discussion> discussions = discussionsDAO.getDiscussionsForProject(projectKey);
        // remove the projectKey from the exported discussions
        for (Discussion discu : discussions) {
            // This changes the loaded Discussion objects themselves before they are serialized.
            discu.projectKey = null;
        }
        targetZipFS.writeObject(new RelFile("discussions", "discussions.json"), new DiscussionList(discussions));
    }

    /**
     * The whole experiment tracking data for the project comes from one service call and lands in
     * one JSON file.
     */
    protected void exportExperimentTrackingData() throws Exception {
        ExperimentTrackingExportData exportData = experimentTrackingService.getExportData(projectKey);
        targetZipFS.writeObject(new RelFile("experiment-tracking", "experiment-tracking.json"), exportData);
    }

    /**
     * The review list is read inside a read transaction that is closed again before any tests are
     * streamed, so the per-review writes below run outside it.
     */
    protected void exportAgentReviewsTestsData() throws Exception {
        List<AgentReview> agentReviews;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            agentReviews = agentReviewsDAO.list(projectKey);
        }
        for (AgentReview agentReview : agentReviews) {
            // One file per review, named by review id, for example agent-reviews/tests/r1.json for
            // review r1.
            RelFile tgt = new RelFile("agent-reviews", "tests", agentReview.id + ".json");
            logger.debugV("Exporting tests of agent review %s", agentReview.id);
            try (OutputStream os = targetZipFS.writeStream(tgt)) {
                // Each test's projectKey is cleared as the Flux emits it, before StreamUtils
                // writes it into the JSON array, so the written tests carry no source project key.
                Flux<AgentReviewTest> testsWithNullKey = agentReviewService.streamTests(projectKey, agentReview.id, null).map(test -> { test.projectKey=null; return test;});
                StreamUtils.streamJSONArray(os, testsWithNullKey);
            }
        }
    }

    /**
     * Code reports are copied only if their folder exists.
     */
    protected void exportReportsData() throws IOException {
        RelFile reports = new RelFile("code-reports", projectKey);
        if (dataDirFS.isDirectory(reports)){
            zipDirectory(reports, "code-reports");
        }
    }

    /**
     * Report exports lose the project key level in the zip, as reports_exports/<projectKey>
     * becomes reports_exports.
     */
    protected void exportReportExportsData() throws IOException {
        RelFile reports = new RelFile("reports_exports", projectKey);
        if (dataDirFS.isDirectory(reports)){
            zipDirectory(reports, new RelFile("reports_exports"));
        }
    }

    /**
     * Every change here is made in an InMemoryDiff layered over the read transaction taken from
     * TransactionContext, so the live project configuration is never written; only the final copy
     * reads the diff. The order of steps is API key regeneration and status clearing (unless
     * exporting for a new branch), then API key decryption, optional notebook output stripping,
     * optional removal of the Git folder, and finally the filtered copy into project_config.
     */
    protected void exportConfig(RelFileFilter filter, boolean stripNotebooksCellsOutputsFromConfig, boolean exportGitRepository, boolean exportForNewBranch) throws Exception{
        InMemoryDiff inMemoryConfigDiff = new InMemoryDiff(TransactionContext.retrieveRead());
        ReadWriteFS projectConfig = inMemoryConfigDiff.directoryView(new RelFile("projects", projectKey));
        // For a new branch, existing API keys and the project status are kept as they are; every
        // other export gets regenerated keys and a cleared status.
        if (!exportForNewBranch) {
            ProjectImportExportUtils.regenerateAPIKeys(projectConfig, true);
            clearConfig(projectConfig);
        }
        // Decryption runs whatever exportForNewBranch is, so the API service keys always reach the
        // bundle decrypted.
        ProjectImportExportUtils.decryptApiServiceApiKeys(projectConfig);
        if (stripNotebooksCellsOutputsFromConfig) {
            stripNotebooksCellsOutputsFromConfig(projectConfig);
        }

        // Deleting .git in the diff view only hides it from the copy; the real repository stays in
        // place.
        if (!exportGitRepository) {
            logger.info("Removing Git repository");
            if(projectConfig.isDirectory(".git")) {
                projectConfig.deleteDirectory(".git");
            }
        }

        // The copy reads from the path projects/<projectKey>, so the filter receives full paths
        // such as projects/P/code_studios/x.json, which is the layout the filters built by the
        // make...Filter methods expect.
        FSUtils.newRecursiveCopy()
            .from(inMemoryConfigDiff, new RelFile("projects", projectKey))
            .to(targetZipFS, "project_config").filter(filter).run();
    }

    /**
     * If params.json is absent nothing is changed; otherwise the project is read, its
     * projectStatus set to null and written back into the same view.
     */
    private void clearConfig(ReadWriteFS projectConfig) throws Exception {
        String paramsFilePath = "params.json";
        if(projectConfig.isFile(paramsFilePath)) {
            SerializedProject sp = projectConfig.readObject(paramsFilePath, SerializedProject.class);
            sp.projectStatus = null;
            projectConfig.writeObject(paramsFilePath, sp);
        }
    }

    protected void gatherUsedConnections(ExportedProject ep, @Nullable InfoMessages messages) throws IOException, DKUSecurityException {
        // True as soon as any dataset of the project is partitioned; a project with no datasets
        // leaves it false.
        Boolean hasPartitionedDataset = false;
        for(SerializedDataset sd: datasetsDAO.listUnsafe(projectKey)) {
            if(sd.isPartitioned()) hasPartitionedDataset = true;
        }
        ep.hasPartitionedDataset = hasPartitionedDataset;

        // Each connection usage is sorted into one of two buckets: missing connections go into
        // allowedMissingConnections with an optional warning, and present ones into
        // requiredConnections keyed by connection name.
        Map<String, UsedConnection> used = connectionUsagesService.listUsages_T(authCtx, projectKey, true);
        for (Map.Entry<String, UsedConnection> entry: used.entrySet()) {
            if(entry.getValue().isMissing) {
                ep.allowedMissingConnections.add(entry.getKey());
                // A null messages object means the missing connection is recorded in the
                // ExportedProject without any warning.
                if(messages != null) {
                    messages.withWarningV(ProjectImportExportCodes.ERR_MISSING_CONNECTION_WHEN_EXPORTING, "Connection %s is missing", entry.getKey());
                }
            } else {
                ep.requiredConnections.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Does the same sorting of connection usages through listUsages_NT, but unlike
     * gatherUsedConnections it does not set hasPartitionedDataset.
     */
    public void gatherUsedConnections_NT(ExportedProject ep, @Nullable InfoMessages messages) throws IOException, DKUSecurityException {
        Map<String, UsedConnection> used = connectionUsagesService.listUsages_NT(authCtx, projectKey, true);
        for (Map.Entry<String, UsedConnection> entry: used.entrySet()) {
            if(entry.getValue().isMissing) {
                ep.allowedMissingConnections.add(entry.getKey());
                if(messages != null) {
                    messages.withWarningV(ProjectImportExportCodes.ERR_MISSING_CONNECTION_WHEN_EXPORTING, "Connection %s is missing", entry.getKey());
                }
            } else {
                ep.requiredConnections.put(entry.getKey(), entry.getValue());
            }
        }
    }


    /** Gathers used CodeEnv, EXCLUDING the ones that are referred to by notebooks if the 'includeNotebookCodeEnv' is false **/
    protected void gatherUsedCodeEnvs_NT(ExportedProject ep, @Nullable InfoMessages messages, boolean includeNotebookCodeEnv) throws IOException {
        // Maps every known code env (language plus name) to its deployment mode, read from the
        // automation node service or the design node service depending on the node type; a usage
        // whose ref is absent here is treated as a missing env.
        Map<UsedCodeEnvRef, CodeEnvDeploymentMode> deploymentModes = Maps.newHashMap();
        if (DSSNodeType.AUTOMATION == ApplicationConfigurator.getNodeType()) {
            for (CodeEnvListItem env : automationNodeCodeEnvsService.listCodeEnvs()) {
                deploymentModes.put(new UsedCodeEnvRef(env.envLang, env.envName), env.deploymentMode);
            }
        } else {
            for (CodeEnvListItem env : designNodeCodeEnvsService.listCodeEnvs()) {
                deploymentModes.put(new UsedCodeEnvRef(env.envLang, env.envName), env.deploymentMode);
            }
        }

        List<CodeEnvUsage> usages = codeEnvUsagesService.listUsages_AT(null, projectKey);
        Set<UsedCodeEnvRef> used = Sets.newHashSet();
        // Deduplication is keyed by env name only, so if a Python env and an R env share the name
        // "shared", only the first skip reason found for that name is logged or reported.
        Set<String> alreadyLogged = Sets.newHashSet(); // dedupe warnings

        // Usages are filtered in a fixed order: blank names are dropped silently, then unknown
        // envs, plugin envs and Business Application envs are skipped, then notebook usages are
        // skipped when notebooks are excluded, and only what remains is added.
        for (CodeEnvUsage usage : usages) {
            if (StringUtils.isBlank(usage.envName)) {
                continue;
            }
            UsedCodeEnvRef use = new UsedCodeEnvRef(usage.envLang, usage.envName);
            CodeEnvDeploymentMode deploymentMode = deploymentModes.get(use);
            // An unknown env gets the only user-facing warning; the plugin and Business
            // Application skips below are logged at info level only.
            if (deploymentMode == null) {
                if (alreadyLogged.add(usage.envName)) {
                    if(messages != null) {
                        messages.withWarningV(ProjectImportExportCodes.ERR_MISSING_CODE_ENV_WHEN_EXPORTING, "Code env %s is missing", usage.envName);
                    }
                    logger.warn("Skipping referencing of code env " + usage.envName + " because it doesn't exist");
                }
            } else if (deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED || deploymentMode == CodeEnvDeploymentMode.PLUGIN_NON_MANAGED) {
                if (alreadyLogged.add(usage.envName)) {
                    logger.info("Skipping referencing of code env " + usage.envName + " because it's a plugin's code env");
                }
            } else if (deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED || deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED) {
                if (alreadyLogged.add(usage.envName)) {
                    logger.info("Skipping referencing of code env " + usage.envName + " because it's a Business Application's code env");
                }
            } else {
                // The notebook check is only reached for envs that exist and are neither
                // plugin-managed nor Business Application envs, and it applies per usage, so an
                // env used by both a notebook and a recipe is still kept through the recipe usage.
                if (usage.envUsage == EnvUsage.NOTEBOOK && !includeNotebookCodeEnv) {
                    if (alreadyLogged.add(usage.envName)) {
                        logger.info("Skipping referencing of code env " + usage.envName + " because it's used by a notebook and they're not included in this export");
                    }
                } else {
                    // The set collapses repeated usages of the same env, so five recipes on one
                    // env give one ref.
                    used.add(use);
                }
            }
        }

        // Added to whatever refs the ExportedProject already holds; exportCodeEnvs later exports
        // exactly this collection.
        ep.usedCodeEnvRefs.addAll(used);
    }

    protected void gatherUsedContainerExecConfs_NT(ExportedProject ep, @Nullable InfoMessages messages) throws IOException {
        // Existing configuration names come from the global cluster settings; a usage is kept only
        // when its name matches one of them exactly.
        ClusterSettings clusterSettings = new ClusterSelector().selectGlobal(authCtx);
        List<String> existingConfigs = clusterSettings.getContainerSettings().executionConfigs.stream().map(c -> c.name).toList();

        List<UsedContainerExec> usages = containerExecUsagesService.listUsagesIncludingDeletedConfigs_NT(authCtx, projectKey);

        Set<UsedContainerExec> used = Sets.newHashSet();
        for (UsedContainerExec usage: usages) {
            String containerConf = usage.name;
            // Unlike code envs, warnings here are not deduplicated, so each usage of a missing
            // configuration produces its own warning and log line.
            if (!existingConfigs.contains(containerConf)) {
                if(messages != null) {
                    messages.withWarningV(ProjectImportExportCodes.ERR_MISSING_CONTAINER_EXEC_WHEN_EXPORTING, "Containerized execution config %s is missing", containerConf);
                }
                logger.warn("Skipping referencing of container exec '"+containerConf+"' because it doesn't exist");
            } else {
                used.add(usage);
            }
        }
        ep.usedContainerExecConfs.addAll(used);
    }

    /**
     * Every loaded plugin is recorded with its id and version, whether or not the project uses it.
     */
    protected void gatherInstalledPlugins(ExportedProject ep) {
        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            InstalledPluginRef ipr = new InstalledPluginRef();
            ipr.pluginId = ipd.desc.id;
            ipr.version = ipd.desc.version;
            ep.exportedWithPlugins.add(ipr);
        }
    }

    /**
     * Every installed template goes into exportedWithCodeStudioTemplates, and only those backing a
     * Code Studio used as a webapp also go into requiredCodeStudioTemplates. For example, with
     * templates A and B installed and one Code Studio webapp built on B, both are listed and only
     * B is required.
     */
    protected void gatherCodeStudioTemplates_T(ExportedProject ep) throws IOException {
        final Set<String> usedTemplateIds = gatherCodeStudiosUsedByWebapps_T().stream()
                .map(cs -> cs.templateId)
                .collect(Collectors.toSet());
        for (CodeStudioTemplate cst : codeStudioTemplatesDAO.list()) {
            final InstalledCodeStudioTemplateRef icstr = new InstalledCodeStudioTemplateRef();
            icstr.templateId = cst.id;
            icstr.templateLabel = cst.getLabel();
            // returning all available templates and requiring those used by this project
            ep.exportedWithCodeStudioTemplates.add(icstr);
            if (usedTemplateIds.contains(cst.id)) {
                ep.requiredCodeStudioTemplates.add(icstr);
            }
        }
    }

    /**
     * Turns the Code Studios used by webapps into IncludedCodeStudio entries that carry just the
     * id, the form taken by makeConfigCopyFilter and exportCodeStudiosData.
     */
    protected List<IncludedCodeStudio> gatherIncludedCodeStudiosUsedByWebapps_T() throws IOException {
        return gatherCodeStudiosUsedByWebapps_T().stream()
                .map(cs -> {
                    IncludedCodeStudio ics = new IncludedCodeStudio();
                    ics.id = cs.id;
                    return ics;
                })
                .toList();
    }

    /**
     * Only webapps of type CODE_STUDIO_AS_WEBAPP with a non-blank codeStudioId count. Any
     * exception while reading a webapp's params or fetching its Code Studio is logged and that
     * webapp is skipped, so one broken webapp cannot abort the export. Despite its name,
     * usedTemplates holds the CodeStudioObjects themselves.
     */
    private Set<CodeStudioObject> gatherCodeStudiosUsedByWebapps_T() throws IOException {
        final Set<CodeStudioObject> usedTemplates = new HashSet<>();
        for (WebApp webApp : webAppsDAO.listUnsafe(projectKey)) {
            try {
                if ("CODE_STUDIO_AS_WEBAPP".equals(webApp.type)) {
                    CodeStudioWebAppParams params = webApp.getParamsAs(CodeStudioWebAppParams.class);
                    if (StringUtils.isNotBlank(params.codeStudioId)) {
                        CodeStudioObject codeStudio = codeStudioObjectsDAO.getMandatoryUnsafe(projectKey, params.codeStudioId);
                        usedTemplates.add(codeStudio);
                    }
                }
            } catch (Exception e) {
                logger.warn("Cannot check if webapp " + webApp.getFullId() + " uses a Code Studio, ignoring", e);

            }
        }
        return usedTemplates;
    }

    /**
     * Builds the filter used by exportConfig for Code Studio definitions: anything outside
     * projects/<projectKey>/code_studios is accepted, and inside it only entries whose id appears
     * in kubToExport are kept. An empty list therefore drops every Code Studio file from the
     * config copy.
     */
    protected RelFileFilter makeConfigCopyFilter(List<IncludedCodeStudio> kubToExport) {
        final RelFile projectCodeStudios = new RelFile("projects", projectKey, "code_studios");
        final Set<String> kubIdsToExport = kubToExport.stream().map(e -> e.id).collect(Collectors.toSet());
        RelFileFilter filter = new RelFileFilter() {
            @Override
            public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException {
                if (file.isStrictChildOf(projectCodeStudios)) {
                    // Element 3 is the entry directly under code_studios (0 is projects, 1 the
                    // key, 2 code_studios). For example projects/P/code_studios/abc.json and
                    // projects/P/code_studios/abc/x.txt both resolve to the id abc.
                    String fileName = file.length() > 3 ? file.getElements()[3] : "__not_found__";
                    String kubId = fileName.endsWith(".json") ? fileName.substring(0, fileName.length()-5) : fileName;
                    return kubIdsToExport.contains(kubId);
                } else {
                    return true;
                }
            }
        };
        return filter;
    }

    /** Returns a filter to exclude the <project>/datasets/*.data and <project>/datasets/*.changes files
     * from project config export and handle them independently
     * */
    protected RelFileFilter makeConfigCopyExcludeEditableDatasetsFilter() {
        // Element 3 is the file directly under datasets, so projects/P/datasets/sales.data and
        // projects/P/datasets/sales.changes are rejected while projects/P/datasets/sales.json is
        // kept. exportInlineDatasetData writes those two files to project_config/datasets
        // separately.
        final RelFile projectConfigDatasets = new RelFile("projects", projectKey, "datasets");
        RelFileFilter filter = new RelFileFilter() {

            @Override
            public boolean accept(ReadOnlyFS fs, RelFile file) {
                if(file.isStrictChildOf(projectConfigDatasets)) {
                    String fileName = file.length() > 3 ? file.getElements()[3] : "__not_found__";
                    return !(fileName.endsWith(".data") || fileName.endsWith(".changes"));
                } else {
                    return true;
                }
            }

        };

        return filter;
    }

    /**
     * When notebooks are included every path passes; otherwise everything strictly under
     * projects/<projectKey>/ipython_notebooks is rejected, while the ipython_notebooks folder
     * itself is not a strict child and still passes.
     */
    protected RelFileFilter makeConfigCopyIncludeNotebook(boolean includeNotebooks) {
        if(includeNotebooks) {
            return new AcceptAllFilter();
        } else {
            final RelFile projectConfigNotebooks = new RelFile("projects", projectKey, "ipython_notebooks");
            RelFileFilter filter = new RelFileFilter() {
                @Override
                public boolean accept(ReadOnlyFS fs, RelFile file) {
                        return !file.isStrictChildOf(projectConfigNotebooks);
                }
            };
            return filter;
        }
    }

    /**
     * Writes one JSON object per timeline item, one per line, with no newline after the last item,
     * so three items give item0, newline, item1, newline, item2. Any failure, including one
     * partway through writing, is logged and swallowed, so the rest of the export goes on.
     */
    protected void exportTimelines() {
        try {
            final RelFile tgt = new RelFile("timelines", "timeline.txt");
            logger.info("Export timelines -> " + tgt.getFullPath());
            ProjectTimeline projectTimeline = timelinesService.getProjectTimeLineForExport_NT(projectKey);
            // Closing the PrintStream also closes the zip entry stream; autoflush is off and the
            // text is encoded as UTF-8.
            try (PrintStream printStream = new PrintStream(targetZipFS.writeStream(tgt), false, StandardCharsets.UTF_8)) {
                int lastItemIndex = projectTimeline.items.size() - 1;
                for (int i = 0; i <= lastItemIndex; i++) {
                    TimelineItem timelineItem = projectTimeline.items.get(i);
                    String timeLineItemAsJson = new TimelineItemToJSONConverter().convertToJSON(timelineItem);
                    if (i == lastItemIndex) {
                        printStream.print(timeLineItemAsJson);
                    } else {
                        printStream.println(timeLineItemAsJson);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to export timelines", e);
        }
    }

    /**
     * Each listed conversation is copied by the DAO into cobuild/conversations/<conversationId>;
     * an empty list writes nothing.
     */
    protected void exportCobuildChats(List<String> conversationIds) throws IOException {
        for (String conversationId : conversationIds) {
            RelFile tgt = new RelFile("cobuild", "conversations", conversationId);

            logger.debugV("Exporting Cobuild conversation %s", conversationId);
            cobuildDAO.exportCobuildConversationFolderNoZip(projectKey, conversationId, targetZipFS, tgt);
        }
    }

    /**
     * Keeps the older signature and exports every version of each saved model.
     */
    protected void exportSavedModelsData(List<IncludedSavedModel> list, BundleContentSummary contentSummary, InfoMessages messages) throws Exception {
        exportSavedModelsData(list, contentSummary, messages, false);
    }

    protected void exportSavedModelsData(List<IncludedSavedModel> list, BundleContentSummary contentSummary, InfoMessages messages, boolean exportSavedModelsRequiredVersions) throws Exception {

        // The progress state is sized to the number of requested models and popped automatically
        // when the try block ends, even if an exception escapes.
        try(AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Exporting saved models", list.size(), StateUnit.NONE)) {
            int i = 0;

            for(IncludedSavedModel ism :list) {
                logger.infoV("Exporting saved model %s", ism.id);

                SavedModel sm;
                // Each model is read in its own short read transaction, so a model deleted after
                // the export options were built comes back as null here.
                try(Transaction t = transactionService.beginRead()) {
                    sm = savedModelsDAO.getOrNullUnsafe(projectKey, ism.id);
                }

                // With no messages object the first deleted model aborts the whole export;
                // otherwise a fatal message is added and the loop moves to the next model without
                // writing a summary entry.
                if (sm == null) {
                    if (messages == null) {
                        throw new Exception("Cannot export saved model, it has been deleted from the project.");
                    }
                    messages.withFatal(BundleCodes.WARN_BUNDLE_EXPORT_SAVED_MODEL_EXPORT_FAILED, "Cannot export saved model, it has been deleted from the project.");
                    continue;
                }

                BundleContentSummary.IncludedSavedModel includedSavedModel = new BundleContentSummary.IncludedSavedModel();
                includedSavedModel.id = sm.id;
                includedSavedModel.name = sm.name;

                // With required versions only, the bundle holds the active version plus, for
                // partitioned models, the retraining source version; otherwise every version
                // folder is copied. Either way the size recorded is that of saved_models/<id> in
                // the zip.
                if (exportSavedModelsRequiredVersions) {
                    logger.infoV("Bundle includes only required versions of saved model %s.", ism.id);
                    Set<String> smVersionList = getModelUsedVersions(sm);
                    includedSavedModel.size = exportSavedModelUsedVersions(sm, smVersionList);
                } else {
                    logger.infoV("Bundle includes all versions of saved model %s.", ism.id);
                    includedSavedModel.size = exportSavedModel(sm);
                }
                contentSummary.includedSavedModels.add(includedSavedModel);
                FutureProgress.updateState(++i);
            }
        }
    }

    /**
     * The active version is always included. For a partitioned model whose first Flow predecessor
     * is its training recipe, that recipe's retraining source version is added too; for example
     * active v2 with an explicit retraining version v1 gives {v2, v1}. A non-partitioned model
     * yields only {activeVersion}.
     */
    private Set<String> getModelUsedVersions(SavedModel sm) throws Exception {
        Set<String> smVersionSet = new HashSet<>();
        smVersionSet.add(sm.activeVersion);
        logger.infoV("Adding active version %s to bundle export for saved model %s", sm.activeVersion, sm.id);

        if (sm.isPartitioned()) {
            FlowGraph fGraph;
            try(Transaction t = transactionService.beginRead()) {
                fGraph = graphService.getProjectGraphWithOrphansUnsafe(projectKey, false);
            }

            // The graph includes orphans, and without one the used versions cannot be worked out,
            // so the export fails rather than guessing.
            if (fGraph == null) {
                throw new Exception("Cannot get Flow graph from project " + projectKey);
            }

            List<? extends GraphNode> predecessors = fGraph.getModel(projectKey, sm.id).getPredecessors();
            // A partitioned model with no Flow predecessor has no recipe to read, so only its
            // active version is exported.
            if (predecessors.isEmpty()) {
                logger.infoV("Saved model %s is partitioned but haven't predecessor in flow. Not looking for a specified version for retraining.", sm.id);
            } else {
                FlowRecipe trainRecipe = (FlowRecipe) predecessors.get(0);
                AbstractPredictionTrainingRecipePayloadParams trainRecipePayload;
                try (Transaction t = transactionService.beginRead()) {
                    // The recipe payload is read inside a read transaction and parsed as training
                    // recipe params; a missing payload stops the export of this model with an
                    // exception.
                    trainRecipePayload = JSON.parse(recipesDAO.getPayloadOrNull(projectKey, trainRecipe.getName()), AbstractPredictionTrainingRecipePayloadParams.class);
                }
                if (trainRecipePayload == null) {
                    throw new Exception("Cannot get " + trainRecipe.getName() + " train recipe payload.");
                }

                String partitionedModelTrainRecipeVersion = getPartitionedModelTrainRecipeVersion(sm, trainRecipePayload);
                if (partitionedModelTrainRecipeVersion != null) {
                    smVersionSet.add(partitionedModelTrainRecipeVersion);
                }
            }
        }
        return smVersionSet;
    }

    /**
     * Returns the extra version to export, or null when there is none. The arrow-switch cases do
     * not fall through: EXPLICIT_VERSION and LATEST_VERSION return their version only when it
     * differs from the active one and otherwise fall out to return null, while ACTIVE_VERSION and
     * NONE only log.
     */
    private String getPartitionedModelTrainRecipeVersion(SavedModel sm, AbstractPredictionTrainingRecipePayloadParams trainRecipePayload) throws Exception {

        // The payload is cast to the tabular params type to read partSource and
        // partSourceVersionId.
        TabularPredictionTrainingRecipePayloadParams.PartitionedTrainingSource partSmSourceType = ((TabularPredictionTrainingRecipePayloadParams)trainRecipePayload).partSource;
        switch (partSmSourceType) {
            case EXPLICIT_VERSION -> {
                String explicitVersion = ((TabularPredictionTrainingRecipePayloadParams)trainRecipePayload).partSourceVersionId;
                if (sm.activeVersion.equals(explicitVersion)) {
                    logger.infoV("Retraining of partitioned model %s is configured with 'explicit version' version, which is also the 'active' version. Not adding it twice to the bundle.", sm.id);
                } else {
                    logger.infoV("Partitioned saved model %s used an explicit version for retraining, adding %s version to bundle export",
                        sm.id, explicitVersion);
                    return explicitVersion;

                }
            }
            case LATEST_VERSION -> {
                // File.listFiles returns null when the versions folder is missing or unreadable,
                // and that case aborts the export with an exception.
                File[] smVersions = MLPaths.savedModelVersionsFolder(sm).listFiles();
                if (smVersions == null) {
                    throw new Exception("No version found for partitioned saved model " + sm.id);
                }
                // The latest version id is taken from the versions reported by the management
                // service status; when it equals the active one it is not added twice.
                String latestVersion = PredictionSMMgmtService.getLatestSMVersionId(
                    psmmService.getStatus_NT(sm).versions
                );
                if (latestVersion.equals(sm.activeVersion)){
                    logger.infoV("Retraining of partitioned model %s is configured with 'latest'  version, which is also the 'active' version. Not adding it twice to the bundle.", sm.id);
                } else {
                    logger.infoV("Partitioned saved model %s used the latest version for retraining, adding %s version to bundle export",
                        sm.id, latestVersion);
                    return latestVersion;
                }
            }
            case ACTIVE_VERSION -> logger.infoV("Retraining of partitioned model %s is configured to 'active version' version. No other version added to bundle export.", sm.id);
            case NONE -> logger.infoV("Retraining of partitioned model %s is configured to reuse no prior version. No other version added to bundle export.", sm.id);
            default -> throw new Exception("Partitioned model " + sm.id + " retraining version type in training recipe not found.");
        }

        // 'active version' already added or 'no version'
        return null;
    }

    /**
     * Every offloaded version is restored first so the whole base folder, with all versions, can
     * be copied into saved_models/<id>. The returned size is measured in the zip; a missing base
     * folder logs a warning and returns 0 rather than failing.
     */
    private long exportSavedModel(SavedModel sm) throws Exception {
        restoreSavedModelFilesIfNeeded(sm);
        // We write all the files (of all versions) under saved_models/<ID>
        RelFile src = dataDirFS.relativize(MLPaths.savedModelBaseFolder(projectKey, sm.id));
        RelFile tgt = new RelFile("saved_models", sm.id);
        if (dataDirFS.isDirectory(src)) {
            zipDirectoryMaybeWithoutSymlinks(src, tgt);
            return FSUtils.calculateSize(targetZipFS, tgt);
        } else {
            logger.warn("Saved model " + sm.id + " base folder not found (" + src + ").");
            return 0;
        }
    }

    private long exportSavedModelUsedVersions(SavedModel sm, Set<String> versions) throws Exception {
        // We write the required versions files under saved_models/<ID>/versions
        RelFile src = dataDirFS.relativize(MLPaths.savedModelBaseFolder(sm));
        RelFile tgt = new RelFile("saved_models", sm.id);
        if (dataDirFS.isDirectory(src)) {
            savedModelVersionExportFolder(sm, versions);
            // We still export core folder
            if (MLPaths.savedModelCoreFolder(sm).exists()) {
                // The core folder is copied only when it exists, and its absence does not fail the
                // export.
                zipDirectoryMaybeWithoutSymlinks(dataDirFS.relativize(MLPaths.savedModelCoreFolder(sm)), new RelFile("saved_models", sm.id, "core"));
            }
            return FSUtils.calculateSize(targetZipFS, tgt);
        } else {
            logger.warn("Saved model " + sm.id + " base folder not found (" + src + ").");
            return 0;
        }
    }

    /**
     * Each requested version is restored from offload before its folder is checked; unlike a
     * missing base folder, a missing version folder throws. For partitioned models every partition
     * folder of that version is copied as well.
     */
    private void savedModelVersionExportFolder(SavedModel sm, Set<String> versions) throws Exception {

        for (String version : versions) {
            offloadRestorationService.restoreIfNeeded(new FullModelId(sm.projectKey, sm.id, version));
            RelFile src = dataDirFS.relativize(MLPaths.savedModelVersionFolder(sm, version));
            // Check if the version folder is a directory
            if (dataDirFS.isDirectory(src)) {
                zipDirectoryMaybeWithoutSymlinks(src, new RelFile("saved_models", sm.id, "versions", version));
                if (sm.isPartitioned()) {
                    FullModelId versionModelId = new FullModelId(sm.projectKey, sm.id, version);
                    for (File partitionPath : versionModelId.getPartitionModelFolders().values()) {
                        RelFile partitionRelPath = dataDirFS.relativize(partitionPath);
                        savedModelPartVersionExportFolder(sm, partitionRelPath);
                    }
                }
            } else {
                throw new Exception("Cannot export saved model "+ sm.id + ", saved model version folder not found (" + src + ").");
            }
        }
    }

    /**
     * Restoration is done for every version folder found, even versions that are not offloaded,
     * leaving the decision to restoreIfNeeded.
     */
    private void restoreSavedModelFilesIfNeeded(SavedModel sm) throws Exception {
        var versions = SMMgmtService.listVersionFolders(sm);
        for (var version : versions) {
            offloadRestorationService.restoreIfNeeded(new FullModelId(sm.projectKey, sm.id, version.getName()));
       }
    }

    /**
     * The last two path elements name the target: a partition folder ending in .../X/Y is written
     * as saved_models/<id>/pversions/X/Y, with X used as the partition id and Y as its version. A
     * missing folder throws.
     */
    private void savedModelPartVersionExportFolder(SavedModel sm, RelFile partitionPath) throws Exception {
        if (dataDirFS.isDirectory(partitionPath)) {
            String partitionVersion = partitionPath.getLeafName();
            String partitionId = partitionPath.getParent().getLeafName();
            zipDirectoryMaybeWithoutSymlinks(partitionPath, new RelFile("saved_models", sm.id, "pversions", partitionId, partitionVersion));
        }
        else {
            throw new Exception("Cannot export saved model "+ sm.id + ", saved model partitioned version folder not found ("+ partitionPath + ").");
        }
    }

    /**
     * Follows the same pattern as saved models: each task is read in its own transaction, a
     * deleted task either throws or adds a fatal message, and every exported task gets a summary
     * entry with its zipped size.
     */
    protected void exportLabelingTasksData(List<IncludedLabelingTask> list, BundleContentSummary contentSummary, InfoMessages messages) throws Exception {

        try(AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Exporting labeling task", list.size(), StateUnit.NONE)) {
            int i = 0;

            for(IncludedLabelingTask includedLabelingTask :list) {
                logger.infoV("Exporting labeling task %s", includedLabelingTask.id);
                LabelingTask labelingTask;
                try(Transaction t = transactionService.beginRead()) {
                    labelingTask = labelingTasksDAO.getOrNullUnsafe(projectKey, includedLabelingTask.id);
                }

                if (labelingTask == null) {
                    if (messages == null) {
                        throw new Exception("Cannot export labeling task, it has been deleted from the project.");
                    }
                    messages.withFatal(BundleCodes.WARN_BUNDLE_EXPORT_LABELING_TASK_EXPORT_FAILED, "Cannot export labeling task, it has been deleted from the project.");
                    continue;
                }

                BundleContentSummary.IncludedLabelingTask bundleIncludedLabelingTask = new BundleContentSummary.IncludedLabelingTask();
                bundleIncludedLabelingTask.id = labelingTask.id;
                bundleIncludedLabelingTask.name = labelingTask.name;
                bundleIncludedLabelingTask.size = exportLabelingTask(authCtx, includedLabelingTask.id);
                contentSummary.includedLabelingTasks.add(bundleIncludedLabelingTask);
                FutureProgress.updateState(++i);
            }
        }
    }

    /**
     * Writes two JSON files under labeling/<labelingTaskId> and returns their combined size in the
     * zip; the authCtx parameter shadows the field of the same name.
     */
    private long exportLabelingTask(AuthCtx authCtx, String labelingTaskId) throws Exception {

        // 2 steps writing
        //--- Write all labeling answers in one file
        RelFile tgtLabelingAnswers = new RelFile("labeling", labelingTaskId, "labeling-answers.json");
        List<LabelingAnswer> labelingAnswers = labelingAnswerCRUDService.listAllNoCheckMetadata(authCtx, projectKey, labelingTaskId);
        targetZipFS.writeObject(tgtLabelingAnswers, new AnswerList.LabelingAnswerList(labelingAnswers));

        //--- Write all verified labeling answers in one file
        RelFile tgtVerifiedLabelingAnswers = new RelFile("labeling", labelingTaskId, "verified-labeling-answers.json");
        List<VerifiedLabelingAnswer> verifiedLabelingAnswers = labelingAnswerCRUDService.listAllVerifiedNoCheckMetadata(authCtx, projectKey, labelingTaskId);
        targetZipFS.writeObject(tgtVerifiedLabelingAnswers, new AnswerList.VerifiedLabelingAnswerList(verifiedLabelingAnswers));

        return FSUtils.calculateSize(targetZipFS, new RelFile("labeling", labelingTaskId));
    }

    /**
     * Same per-item pattern as saved models, applied to model evaluation stores.
     */
    protected void exportModelEvaluationStoresData(List<IncludedModelEvaluationStore> list, BundleContentSummary contentSummary, InfoMessages messages) throws Exception {

        try(AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Exporting saved models", list.size(), StateUnit.NONE)) {
            int i = 0;

            for(IncludedModelEvaluationStore imes :list) {
                logger.infoV("Exporting saved model %s", imes.id);

                ModelEvaluationStore mes;
                try(Transaction t = transactionService.beginRead()) {
                    mes = modelEvaluationStoresDAO.getOrNullUnsafe(projectKey, imes.id);
                }

                if (mes == null) {
                    if (messages == null) {
                        throw new Exception("Cannot export model evaluation store, it has been deleted from the project.");
                    }
                    messages.withFatal(BundleCodes.WARN_BUNDLE_EXPORT_MODEL_EVALUATION_STORE_EXPORT_FAILED, "Cannot export model evaluation store, it has been deleted from the project.");
                    continue;
                }

                BundleContentSummary.IncludedModelEvaluationStore includedModelEvaluationStore = new BundleContentSummary.IncludedModelEvaluationStore();
                includedModelEvaluationStore.id = mes.id;
                includedModelEvaluationStore.name = mes.name;
                includedModelEvaluationStore.size = exportModelEvaluationStore(imes.id);
                contentSummary.includedModelEvaluationStores.add(includedModelEvaluationStore);
                FutureProgress.updateState(++i);
            }
        }
    }

    /**
     * The store folder loses the project key level: model_evaluation_stores/<projectKey>/<id>
     * becomes model_evaluation_stores/<id>. A missing folder yields size 0 and no error.
     */
    private long exportModelEvaluationStore(String modelId) throws IOException {
        RelFile src = new RelFile("model_evaluation_stores", projectKey, modelId);
        RelFile tgt = new RelFile("model_evaluation_stores", modelId);
        if (dataDirFS.isDirectory(src)){
            zipDirectory(src, tgt);
            return FSUtils.calculateSize(targetZipFS, tgt);
        } else {
            return 0;
        }
    }

    /**
     * Same per-item pattern; managed folders are copied through their handler rather than from the
     * data directory, so the folder's own storage decides what is read.
     */
    protected void exportManagedFoldersData(List<IncludedManagedFolder> list, BundleContentSummary contentSummary, InfoMessages messages) throws Exception {

        try(AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Exporting managed folders", list.size(), StateUnit.NONE)) {
            int i = 0;

            for(IncludedManagedFolder imf :list) {
                logger.infoV("Exporting managed folder %s", imf.id);

                ManagedFolder folder;
                try(Transaction t = transactionService.beginRead()) {
                    folder = managedFolderDAO.getOrNullUnsafe(projectKey, imf.id);
                }

                if (folder == null) {
                    if (messages == null) {
                        throw new Exception("Cannot export managed folder, it has been deleted from the project.");
                    }
                    messages.withFatal(BundleCodes.WARN_BUNDLE_EXPORT_MANAGED_FOLDER_EXPORT_FAILED, "Cannot export managed folder, it has been deleted from the project.");
                    continue;
                }

                BundleContentSummary.IncludedManagedFolder includedManagedFolder = new BundleContentSummary.IncludedManagedFolder();
                includedManagedFolder.id = folder.id;
                includedManagedFolder.name = folder.name;
                includedManagedFolder.size = exportManagedFolder(folder);
                contentSummary.includedManagedFolders.add(includedManagedFolder);
                FutureProgress.updateState(++i);
            }
        }
    }

    private long exportManagedFolder(ManagedFolder folder) throws Exception {
        RelFile tgt = new RelFile("managed_folders", folder.id);

        // The handler is closed by try-with-resources whether or not the transfer succeeds, and
        // its return value is used as the recorded size.
        try (
            ManagedFolderHandler handler = (ManagedFolderHandler) folder.buildHandler(authCtx);
        ) {
            return handler.transferToReadWriteFS(targetZipFS, tgt);
        }
    }

    /**
     * Each dataset goes through two phases. First a validation inside a read transaction rejects
     * partitioned datasets, jobsdb and statsdb types, Hive datasets and SQL datasets that are not
     * tables. Those rejections are not DataExportFailedException, so they leave the method
     * whatever messages is. Then the data is exported according to its type.
     */
    protected void exportDatasetsData(List<IncludedDatasetData> list, boolean includeResources, BundleContentSummary contentSummary, InfoMessages messages) throws Exception {
        try(AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Exporting datasets data", list.size(), StateUnit.NONE)) {
            int i = 0;

            for(IncludedDatasetData idd : list) {
                // A nested progress state names the current dataset while the outer counter tracks
                // how many are done.
                try(AutocloseableFutureProgressState f2 = FutureProgress.pushAutoCloseableState("Exporting dataset data: " + idd.name)) {
                    logger.infoV("Exporting dataset data %s", idd.name);

                    Dataset dataset = null;

                    try(Transaction t = transactionService.beginRead()) {
                        dataset = datasetAccessService.getMandatory(projectKey, idd.name);
                        if(dataset.getPartitioningSchema().isPartitioned()) {
                            throw ErrorContext.iaef("Cannot export data for a partitioned dataset: %s", dataset.getFullName());
                        }
                        if (dataset.getType().equals(JobsdbDatasetHandler.META.getType()) || dataset.getType().equals(StatsDBDatasetHandler.META.getType())) {
                            throw ErrorContext.iaef("Cannot export data for this dataset type (%s): %s", dataset.getType(), dataset.getFullName());
                        }
                        if (DatasetInspector.isHive(dataset)) {
                            throw ErrorContext.iaef("Cannot export data for this dataset type (%s as hive): %s", dataset.getType(), dataset.getFullName());
                        }
                        if (DatasetInspector.isSQL(dataset) && !DatasetInspector.isSQLTable(dataset)) {
                            throw ErrorContext.iaef("Cannot export data for this dataset type (%s as query): %s", dataset.getType(), dataset.getFullName());
                        }
                    }

                    try {
                        IncludedDataset id = new IncludedDataset();
                        id.name = idd.name;
                        id.type = dataset.getType();
                        // Filesystem datasets copy raw files, uploaded datasets copy their
                        // uploads, inline datasets copy their config-side data files, and every
                        // other type goes through a generic dump. The transfer method recorded in
                        // the summary follows the same choice.
                        switch(dataset.getType()) {
                            case "Filesystem":
                                id.size = exportFSDatasetData(dataset);
                                id.usedTransferMethod = DatasetDataTransferMethod.RAW_FILES;
                                break;
                            case "UploadedFiles":
                                id.size = exportUploadedDatasetData(dataset);
                                id.usedTransferMethod = DatasetDataTransferMethod.UPLOAD;
                                break;
                            case "Inline":
                                id.size = exportInlineDatasetData(dataset);
                                id.usedTransferMethod = DatasetDataTransferMethod.INLINE;
                                break;
                            default:
                                id.size = exportAnyDatasetData(dataset);
                                id.usedTransferMethod = DatasetDataTransferMethod.DATA_BUNDLE;
                                break;
                        }

                        // Resource files are added to the same size, so the summary shows data and
                        // resources as one number.
                        if (includeResources) {
                            id.size += exportAnyDatasetResources(dataset);
                        }

                        contentSummary.includedDatasets.add(id);
                        logger.infoV("Export of %s done: size=%d", dataset.getFullName(), id.size);
                    } catch(DataExportFailedException e) {
                        logger.warn("Export of " + dataset.getFullName() + " failed", e);
                        // An export-too-large error found in the cause chain is rethrown at once
                        // and ends the export, even when messages is present.
                        throwIfExportTooLarge(e);

                        if (messages == null) {
                            throw e;
                        } else {
                            messages.withFatal(BundleCodes.WARN_BUNDLE_EXPORT_DATASET_EXPORT_FAILED, "For dataset " + dataset.getFullName() + ": " + ExceptionUtils.getMessageWithCauses(e));
                        }
                    }
                }
                // Advanced after each dataset, including one whose export failure was turned into
                // a fatal message.
                FutureProgress.updateState(++i);
            }
        }
    }

    /**
     * Only the causes are examined, not e itself. For a DataExportFailedException wrapping a
     * CodedRuntimeException with code ERR_EXPORT_OUTPUT_TOO_LARGE, that inner exception is thrown;
     * if no cause matches, the method returns normally.
     */
    protected void throwIfExportTooLarge(Exception e) {
        Throwable t = e;
        while(t.getCause() != null) {
            if (t.getCause() instanceof CodedRuntimeException cause && ExportCodes.ERR_EXPORT_OUTPUT_TOO_LARGE.equals(cause.getCode())) {
                throw cause;
            }
            t = t.getCause();
        }
    }

    /**
     * Same per-item pattern as saved models, applied to Code Studios.
     */
    protected void exportCodeStudiosData(List<IncludedCodeStudio> list, BundleContentSummary contentSummary, InfoMessages messages) throws Exception {
        try(AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Exporting Code Studios", list.size(), StateUnit.NONE)) {
            int i = 0;

            for(IncludedCodeStudio icodeStudio : list) {
                logger.infoV("Exporting Code Studio %s", icodeStudio.id);

                CodeStudioObject codeStudio;
                try(Transaction t = transactionService.beginRead()) {
                    codeStudio = codeStudioObjectsDAO.getOrNullUnsafe(projectKey, icodeStudio.id);
                }

                if (codeStudio == null) {
                    if (messages == null) {
                        throw new Exception("Cannot export Code Studio, it has been deleted from the project.");
                    }
                    messages.withFatal(BundleCodes.WARN_BUNDLE_EXPORT_CODE_STUDIO_EXPORT_FAILED, "Cannot export Code Studio, it has been deleted from the project.");
                    continue;
                }
                BundleContentSummary.IncludedCodeStudio includedCodeStudio = new BundleContentSummary.IncludedCodeStudio();
                includedCodeStudio.id = codeStudio.id;
                includedCodeStudio.name = codeStudio.name;
                includedCodeStudio.size = exportCodeStudio(codeStudio);
                contentSummary.includedCodeStudios.add(includedCodeStudio);
                FutureProgress.updateState(++i);
            }
        }
    }

    private long exportCodeStudio(CodeStudioObject codeStudio) throws IOException {
        // The source path uses the Code Studio object's own projectKey and libName, and the target
        // is code_studios/<id>; a missing folder yields size 0.
        RelFile src = new RelFile("lib", "code_studio", codeStudio.projectKey, codeStudio.libName);
        RelFile tgt = new RelFile("code_studios", codeStudio.id);
        if (dataDirFS.isDirectory(src)){
            zipDirectory(src, tgt);
            return FSUtils.calculateSize(targetZipFS, tgt);
        } else {
            return 0;
        }
    }

    /**
     * The target folder is created before the dump, and any failure, including one from creating
     * the folder, is wrapped as DataExportFailedException so exportDatasetsData can report it per
     * dataset.
     */
    private long exportAnyDatasetData(Dataset dataset) throws DataExportFailedException {
        try {
            DatasetFileTransferer transferer = new DatasetFileTransferer();
            RelFile tgt = new RelFile("any_datasets_data", dataset.getName());
            targetZipFS.makeDirectory(tgt);
            transferer.dumpDatasetToZip(authCtx, projectKey, targetZipFS, tgt, dataset);
            return FSUtils.calculateSize(targetZipFS, tgt);
        }
        catch(Exception e) {
            throw new DataExportFailedException("Failed to export data for " + dataset.getFullName(), e);
        }
    }

    private long exportAnyDatasetResources(Dataset dataset) throws DataExportFailedException {
        try {
            // Resources are read from dataset_resources/<projectKey>/<name> and written without
            // the project key level.
            RelFile src = new RelFile("dataset_resources", projectKey, dataset.getName());
            RelFile tgt = new RelFile("dataset_resources", dataset.getName());
            if (dataDirFS.isDirectory(src)){
                zipDirectory(src, tgt);
            } else { //skips exceptions, if no resources are present then the tgt directory can't be created and size of tgt is 0
                logger.info(new ParameterizedMessage("Failed to export resources for dataset `{}`",dataset.getName()));
            }
            return FSUtils.calculateSize(targetZipFS, tgt);
        }
        catch(Exception e) {
            throw new DataExportFailedException("Failed to export resources for dataset " + dataset.getFullName(), e);
        }
    }

    /**
     * The uploads parent folder is created before the handler writes uploads/<name>, and the
     * handler's return value is taken as the size.
     */
    protected long exportUploadedDatasetData(Dataset dataset) throws DataExportFailedException{
        try(AbstractFSDatasetHandler fsHandler = (AbstractFSDatasetHandler)DatasetHandlerFactory.build(authCtx, dataset)) {
            targetZipFS.makeDirectory("uploads");
            RelFile tgt = new RelFile("uploads", dataset.getName());
            return fsHandler.transferToZip(targetZipFS, tgt);
        }
        catch(Exception e) {
            throw new DataExportFailedException("Failed to export data for " + dataset.getFullName(), e);
        }
    }

    /**
     * The cast requires the handler built for a Filesystem dataset to be an
     * AbstractFSDatasetHandler; a failing cast ends up wrapped like any other export failure.
     */
    private long exportFSDatasetData(Dataset dataset) throws DataExportFailedException {
        try(AbstractFSDatasetHandler fsHandler = (AbstractFSDatasetHandler)DatasetHandlerFactory.build(authCtx, dataset)) {
            RelFile tgt = new RelFile("fs_datasets_data", dataset.getName());
            return fsHandler.transferToZip(targetZipFS, tgt);
        }
        catch(Exception e) {
            throw new DataExportFailedException("Failed to export data for " + dataset.getFullName(), e);
        }
    }

    private long exportInlineDatasetData(Dataset dataset) throws IOException, DataExportFailedException {
        try(InlineDatasetHandler fsHandler = (InlineDatasetHandler)DatasetHandlerFactory.build(authCtx, dataset)) {
            // Inline data sits next to the dataset definition in the config folder as <name>.data
            // and <name>.changes; these are the files that
            // makeConfigCopyExcludeEditableDatasetsFilter leaves out of the config copy.
            RelFile srcData = new RelFile("config", "projects", dataset.getProjectKey(), "datasets", dataset.getName() + ".data");
            RelFile srcChanges = new RelFile("config", "projects", dataset.getProjectKey(), "datasets", dataset.getName() + ".changes");
            RelFile tgtData = new RelFile("project_config", "datasets", dataset.getName() + ".data");
            RelFile tgtChanges = new RelFile("project_config", "datasets", dataset.getName() + ".changes");

            // The .changes file is copied only when the .data file exists; zipDirectory is used
            // here on single files.
            if(dataDirFS.isFile(srcData)) {
                zipDirectory(srcData, tgtData);
                if(dataDirFS.isFile(srcChanges)) {
                    zipDirectory(srcChanges, tgtChanges);
                }
            }

            // The size counts only what reached the zip, and .changes only when .data is present:
            // both files give their sum, a lone .changes gives 0.
            long res = 0;
            if(targetZipFS.isFile(tgtData)) {
                res += FSUtils.calculateSize(targetZipFS, tgtData);
                if(targetZipFS.isFile(tgtChanges)) {
                    res += FSUtils.calculateSize(targetZipFS, tgtChanges);
                }
            }
            return res;
        }
        catch(Exception e) {
            throw new DataExportFailedException("Failed to export data for " + dataset.getFullName(), e);
        }
    }

    /**
     * Exports the definitions of the envs collected in ep.usedCodeEnvRefs, so
     * gatherUsedCodeEnvs_NT must run first or nothing is written. Python envs go to
     * python-envs/<name> and R envs to r-envs/<name>, through the automation node service (which
     * also takes the original project key) or the design node service; any other language is only
     * logged.
     */
    protected void exportCodeEnvs(ExportedProject ep) throws Exception {
        try(AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Exporting Python environments")) {
            for(UsedCodeEnvRef ref : ep.usedCodeEnvRefs) {
                if (ref.envLang == EnvLang.PYTHON) {
                    RelFile tgt = new RelFile("python-envs", ref.envName);
                    targetZipFS.makeDirectory(tgt);

                    logger.infoV("Exporting Code env %s: %s to %s", ref.envLang, ref.envName, tgt.getFullPath());
                    if (ApplicationConfigurator.isAutomation()) {
                        automationNodeCodeEnvsService.exportEnvDefToFS(ep.originalProjectKey, EnvLang.PYTHON, ref.envName, targetZipFS.directoryView(tgt));
                    } else {
                        designNodeCodeEnvsService.exportEnvDefToFS(EnvLang.PYTHON, ref.envName, targetZipFS.directoryView(tgt));
                    }
                } else if (ref.envLang == EnvLang.R) {
                    RelFile tgt = new RelFile("r-envs", ref.envName);
                    targetZipFS.makeDirectory(tgt);

                    logger.infoV("Exporting Code env %s: %s to %s", ref.envLang, ref.envName, tgt.getFullPath());
                    if (ApplicationConfigurator.isAutomation()) {
                        automationNodeCodeEnvsService.exportEnvDefToFS(ep.originalProjectKey, EnvLang.R, ref.envName, targetZipFS.directoryView(tgt));
                    } else {
                        designNodeCodeEnvsService.exportEnvDefToFS(EnvLang.R, ref.envName, targetZipFS.directoryView(tgt));
                    }
                } else {
                    logger.infoV("Unknown code env lang %s: %s, not exporting", ref.envLang, ref.envName);
                }

            }
        }
    }

    /**
     * Unlike the saved model loop, a deleted knowledge bank that only produces a fatal message
     * still advances the progress counter, since the update sits after the if/else.
     */
    protected void exportKnowledgeBankData(List<ProjectExportOptions.IncludedKnowledgeBank> list, BundleContentSummary contentSummary, InfoMessages messages) throws Exception {

        try(AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Exporting Retrievable Knowledge", list.size(), StateUnit.NONE)) {
            int i = 0;

            for(ProjectExportOptions.IncludedKnowledgeBank includedKnowledgeBank :list) {
                logger.infoV("Exporting Knowledge bank %s", includedKnowledgeBank.id);

                RetrievableKnowledge retrievableKnowledge;
                try(Transaction t = transactionService.beginRead()) {
                    retrievableKnowledge = retrievableKnowledgeDAO.getOrNullUnsafe(projectKey, includedKnowledgeBank.id);
                }

                if (retrievableKnowledge == null) {
                    if (messages == null) {
                        throw new Exception("Cannot export knowledge bank, it has been deleted from the project.");
                    }
                    messages.withFatal(BundleCodes.WARN_BUNDLE_EXPORT_RETRIEVABLE_KNOWLEDGE_EXPORT_FAILED, "Cannot export knowledge bank, it has been deleted from the project.");
                } else {
                    BundleContentSummary.IncludedKnowledgeBank knowledgeBankSummary = new BundleContentSummary.IncludedKnowledgeBank();
                    knowledgeBankSummary.id = retrievableKnowledge.id;
                    knowledgeBankSummary.name = retrievableKnowledge.name;
                    knowledgeBankSummary.size = exportKnowledgeBank(retrievableKnowledge);
                    contentSummary.includedKnowledgeBanks.add(knowledgeBankSummary);
                }
                FutureProgress.updateState(++i);
            }
        }
    }

    /**
     * The folder loses the project key level, so knowledge-banks/<projectKey>/<id> becomes
     * knowledge-banks/<id>; a missing folder yields size 0.
     */
    private long exportKnowledgeBank(RetrievableKnowledge retrievableKnowledge) throws IOException {
        RelFile src = new RelFile("knowledge-banks", projectKey, retrievableKnowledge.id);
        RelFile tgt = new RelFile("knowledge-banks", retrievableKnowledge.id);
        if (dataDirFS.isDirectory(src)){
            zipDirectory(src, tgt);
            return FSUtils.calculateSize(targetZipFS, tgt);
        } else {
            return 0;
        }
    }

    /**
     * Each entry names a prompt inside a Prompt Studio; the history is looked up by both ids
     * inside a read transaction, and a missing one gives a fatal message or an exception as
     * elsewhere.
     */
    protected void exportPromptStudioHistories(List<ProjectExportOptions.IncludedPromptStudioHistory> list, BundleContentSummary contentSummary, InfoMessages messages) throws Exception {

        try(AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Exporting Retrievable Knowledge", list.size(), StateUnit.NONE)) {
            int i = 0;

            for(ProjectExportOptions.IncludedPromptStudioHistory includedPromptStudioHistory :list) {
                logger.infoV("Exporting Prompt Studio History %s-%s", includedPromptStudioHistory.promptStudioId, includedPromptStudioHistory.promptId);

                PromptStudioPromptHistory promptStudioPromptHistory;
                try(Transaction t = transactionService.beginRead()) {
                    promptStudioPromptHistory = promptStudiosCRUDService.getPromptHistory(projectKey, includedPromptStudioHistory.promptStudioId, includedPromptStudioHistory.promptId);
                }

                if (promptStudioPromptHistory == null) {
                    if (messages == null) {
                        throw new Exception("Cannot export prompt studio prompt history, it has been deleted from the project.");
                    }
                    messages.withFatal(BundleCodes.WARN_BUNDLE_EXPORT_PROMPT_STUDIOS_HISTORIES_FAILED, "Cannot export prompt studio prompt history " + includedPromptStudioHistory.promptId + " it has been deleted from the project.");
                } else {
                    BundleContentSummary.IncludedPromptStudioHistory includedPromptStudioSummary = new BundleContentSummary.IncludedPromptStudioHistory();
                    includedPromptStudioSummary.promptId = includedPromptStudioHistory.promptId;
                    includedPromptStudioSummary.promptStudioId = includedPromptStudioHistory.promptStudioId;
                    includedPromptStudioSummary.size = exportPromptStudioHistory(includedPromptStudioHistory);
                    contentSummary.includedPromptStudiosHistories.add(includedPromptStudioSummary);
                }
                FutureProgress.updateState(++i);
            }
        }
    }

    private long exportPromptStudioHistory(IncludedPromptStudioHistory includedPromptStudioHistory) throws IOException {
        // Only the one prompt's folder is copied, with the project key level dropped, so
        // prompt-studios/<projectKey>/<studio>/prompts/<prompt> becomes
        // prompt-studios/<studio>/prompts/<prompt>.
        RelFile src = new RelFile("prompt-studios", projectKey, includedPromptStudioHistory.promptStudioId, "prompts", includedPromptStudioHistory.promptId);
        RelFile tgt = new RelFile("prompt-studios", includedPromptStudioHistory.promptStudioId, "prompts", includedPromptStudioHistory.promptId);
        if (dataDirFS.isDirectory(src)){
            zipDirectory(src, tgt);
            return FSUtils.calculateSize(targetZipFS, tgt);
        } else {
            return 0;
        }
    }

    /**
     * Scans six kinds of Flow computables (datasets, folders, models, streaming endpoints,
     * evaluation stores and knowledge banks) and records each one that belongs to another project.
     */
    protected void gatherUsedForeignObjects(FlowGraph projectGraph, ExportedProject ep) {
        gatherUsedForeignObjects(ep, projectGraph.datasets);
        gatherUsedForeignObjects(ep, projectGraph.folders);
        gatherUsedForeignObjects(ep, projectGraph.models);
        gatherUsedForeignObjects(ep, projectGraph.streamingEndpoints);
        gatherUsedForeignObjects(ep, projectGraph.evaluationStores);
        gatherUsedForeignObjects(ep, projectGraph.retrievableKnowledges);
    }

    /**
     * A null map is skipped. Each computable's full id is resolved to its owning project; when
     * that project differs from projectKey, a TaggableObjectRef with that project, the matching
     * taggable type and the object id is added, so a dataset owned by project OTHER and shared
     * into P is recorded while P's own datasets are not.
     */
    private void gatherUsedForeignObjects(ExportedProject ep, Map<String, ? extends FlowComputable> computables) {
        if (computables == null) {
            return;
        }
        for (FlowComputable computable : computables.values()) {
            AnyLoc loc = AnyLoc.resolveFull(computable.getFullId());
            boolean isLocal = loc.getProjectKey().equals(projectKey);
            if (!isLocal) {
                ep.foreignObjects.add(new TaggableObjectRef(loc.getProjectKey(), computable.getType().toTaggableType(), loc.getId()));
            }
        }
    }


    /**
     * Shared by every method of the class; export logs go to the dip.projects.export category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.projects.export");
}
