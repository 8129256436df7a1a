/*
 * Imports the contents of an unpacked project bundle into a target project and then adapts the
 * result to the local instance. It copies the configuration and side folders out of the bundle and
 * reloads the data of datasets, managed folders, saved models, evaluation stores, Code Studios and
 * labeling tasks. Every step finds bundle paths through importFile against importSourceDirectory
 * and writes under targetProjectKey, so a subclass must set both fields before it calls any step.
 * During data reload, a failure on one object becomes an InfoMessage and the loop goes on to the
 * next object. Later steps check plugins and templates, merge manifest additions, share foreign
 * objects, rewrite run-as users, and remap connections, code envs and container execution
 * settings.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FSProviderizableConnection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.containers.exec.UsedContainerExec;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.custom.PluginUsagesInspector.MissingType;
import com.daltetra.dip.custom.PluginUsagesInspector.PluginUsages;
import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.datasets.DatasetConnectionUtils.UsedConnection;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.datasets.fs.FilesystemDatasetHandler;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.labeling.AnnotationService;
import com.daltetra.dip.labeling.AnswerList.LabelingAnswerList;
import com.daltetra.dip.labeling.AnswerList.VerifiedLabelingAnswerList;
import com.daltetra.dip.labeling.BaseLabelingAnswer;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeUtils;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderCodes;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.MECPaths;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService.ModelEvaluationHeader;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginVersionUtils;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.projects.importexport.BundleActivator.InlineDataset;
import com.daltetra.dip.projects.importexport.BundleActivator.JupyterNotebook;
import com.daltetra.dip.projects.importexport.BundleActivator.ScenarioAndPayload;
import com.daltetra.dip.projects.importexport.ExportedProject.InstalledCodeStudioTemplateRef;
import com.daltetra.dip.projects.importexport.ExportedProject.InstalledPluginRef;
import com.daltetra.dip.projects.importexport.RunAsUserAdjuster.AgentRunAsAdjuster;
import com.daltetra.dip.projects.importexport.RunAsUserAdjuster.InsightRunAsAdjuster;
import com.daltetra.dip.projects.importexport.RunAsUserAdjuster.ProjectRunAsAdjuster;
import com.daltetra.dip.projects.importexport.RunAsUserAdjuster.ScenarioRunAsAdjuster;
import com.daltetra.dip.projects.importexport.RunAsUserAdjuster.WebappRunAsUserAdjuster;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary.IncludedCodeStudio;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary.IncludedDataset;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary.IncludedLabelingTask;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary.IncludedManagedFolder;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary.IncludedModelEvaluationStore;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary.IncludedSavedModel;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.projects.importexport.timeline.TimelineImporterProvider;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DatasetFileTransferer;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.wikis.WikisService;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS;
import static com.daltetra.dip.utils.ErrorContext.iae;
import static com.daltetra.dip.utils.ErrorContext.iaef;
import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;

public class ProjectImporterBase {

    /**
     * Name of the subfolder used on both sides of the copy: inside the bundle as the source, and
     * under the application data directory as the destination for the target project's knowledge
     * bank files.
     */
    public static final String KNOWLEDGE_BANK_FOLDER_NAME = "knowledge-banks";

    /**
     * Key of the project receiving the import. The constructor does not set it, so it must be
     * assigned before any step, because every DAO lookup, destination path and remapper here reads
     * it.
     */
    protected String targetProjectKey;
    /**
     * Root of the unpacked bundle. importFile, importWholeConfig and the timeline importer resolve
     * every source path against it.
     */
    protected File importSourceDirectory;
    protected boolean deleteImportSourceDirectory;
    /**
     * Identity used for connection lookups, handler builds, write transactions and cobuild
     * ownership. It is the only field fixed at construction.
     */
    protected final AuthCtx authCtx;

    /**
     * Spring-injected collaborators. They stay null unless the instance is autowired, so the
     * import steps work only on a wired instance.
     */
    @Autowired protected ProjectsService projectsService;
    @Autowired protected ConnectionsDAO connectionsDAO;

    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired protected RecipesDAO recipesDAO;
    @Autowired protected ScenariosDAO scenariosDAO;
    @Autowired protected WebAppsDAO webAppsDAO;
    @Autowired protected InsightsDAO insightsDAO;
    @Autowired protected ProjectsDAO projectsDAO;
    @Autowired protected SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired protected SearchNotebooksDAO searchNotebooksDAO;
    @Autowired protected TransactionService transactionService;
    @Autowired protected SavedModelsDAO savedModelsDAO;
    @Autowired protected ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired protected ManagedFolderDAO managedFolderDAO;
    @Autowired protected CodeStudioObjectsDAO codeStudioObjectsDAO;
    @Autowired protected CodeStudioTemplatesDAO codeStudioTemplatesDAO;
    @Autowired protected LabelingTasksDAO labelingTasksDAO;
    @Autowired private WikisService wikisService;
    @Autowired protected IPluginsRegistryService pluginsService;
    @Autowired protected DatasetAccessService datasetAccessService;
    @Autowired protected ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired protected AnalysisCRUDService analysisCRUDService;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private IPermissionsService permissionService;
    @Autowired private AnnotationService annotationService;
    @Autowired private TimelineImporterProvider timelineImporterProvider;
    @Autowired private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    @Autowired private PluginUsagesInspector pluginUsagesInspector;
    @Autowired protected RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired protected AgentReviewsDAO agentReviewsDAO;
    @Autowired protected AgentReviewService agentReviewService;
    @Autowired protected AgentReviewCRUDService agentReviewCRUDService;
    @Autowired protected AgentToolsDAO agentToolsDAO;
    @Autowired protected CobuildDAO cobuildDAO;

    /**
     * Sets only the identity. The target key and the source directory are left for subclasses to
     * fill in.
     */
    protected ProjectImporterBase(AuthCtx authCtx) {
        this.authCtx = authCtx;
    }

    /**
     * Joins the given path segments below importSourceDirectory. For example,
     * importFile("saved_models", "m1") names <source>/saved_models/m1. Callers test isDirectory or
     * isFile themselves, because absence is a normal case for most bundle parts.
     */
    protected File importFile(String... chunks) {
        return DKUFileUtils.getWithin(importSourceDirectory, chunks);
    }

    /**
     * Copies the bundle's project_config tree recursively into projects/<targetProjectKey>. It
     * uses the write transaction already attached to the current context and opens none, so the
     * caller must hold one and commit it.
     */
    protected void importWholeConfig() throws Exception {
        NativeFS srcFolderFS = NativeFS.from(importSourceDirectory).build();
        // Reading the attached transaction here, instead of beginning one, puts the configuration
        // copy in the same commit as whatever else the caller writes.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        FSUtils.newRecursiveCopy()
            .from(srcFolderFS, "project_config")
            .to(t, new RelFile("projects", targetProjectKey))
            .run();
    }

    /**
     * Copies the wiki attachment files directly on disk, outside any transaction, and then strips
     * attachments whose extensions are forbidden.
     */
    protected void importWikiData() throws IOException {
        // plain copy
        File dir = importFile("wiki-attachments");
        // A bundle without wiki attachments skips the copy, but the forbidden-attachment pass
        // below still runs on whatever the project already holds.
        if (dir.isDirectory()) {
            DKUFileUtils.copyDirectory(dir, ApplicationConfigurator.getFile("wiki-attachments", targetProjectKey));
        }

        // remove forbidden wiki attachments if any
        if (TransactionContext.hasAttachedTransaction()) {
            wikisService.removeForbiddenAttachments(targetProjectKey);
        } else {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                boolean needCommit = wikisService.removeForbiddenAttachments(targetProjectKey);
                // A commit is made only when removeForbiddenAttachments reports that it deleted
                // something; if it did not, the transaction closes without a commit.
                if (needCommit) {
                    t.commit("Removed Wiki attachments with forbidden extensions");
                }
            }
        }
    }

    /**
     * Walks each included dataset and then each included managed folder, and checks every
     * connection it uses. A connection that forbids writes adds a fatal message, because reloading
     * the object's data would write to it. Messages build up, so one call can report several
     * connections.
     */
    protected void v3CheckConnectionsWritability(ExportedProject ep, InfoMessages ims) throws IOException, DKUSecurityException {
        DatasetConnectionUtils dcu = new DatasetConnectionUtils();
        for (IncludedDataset id : ep.actualContent.includedDatasets) {
            SerializedDataset ds = datasetsDAO.getMandatory(targetProjectKey, id.name);
            List<UsedConnection> usedConnections = dcu.getUsedConnections(authCtx, ds, false);
            for (UsedConnection used : usedConnections) {
                DSSConnection conn = connectionsDAO.getConnection(authCtx, used.name);
                // A connection absent on this instance throws unless the bundle lists it in
                // allowedMissingConnections. If it is listed, the entry is skipped silently and
                // the writability check is not reached.
                if (conn == null) {
                    if (!ep.allowedMissingConnections.contains(used.name)) {
                        throw iaef("Connection %s does not exist", used.name);
                    } else {
                        continue;
                    }
                }
                if (!conn.allowWrite) {
                    ims.withFatal(BundleCodes.ERR_BUNDLE_ACTIVATE_CONNECTION_NOT_WRITABLE, "Write not allowed on connection " + used.name + ", cannot import data of included dataset " + id.name);
                }
            }
        }
        // Managed folders are looked up by id but reported by name, so the message shows the
        // readable folder name.
        for (IncludedManagedFolder imf : ep.actualContent.includedManagedFolders) {
            ManagedFolder mf = managedFolderDAO.getMandatory(targetProjectKey, imf.id);
            List<UsedConnection> usedConnections = dcu.getUsedConnections(authCtx, mf, false);
            for (UsedConnection used : usedConnections) {
                DSSConnection conn = connectionsDAO.getConnection(authCtx, used.name);
                if (conn == null) {
                    if (!ep.allowedMissingConnections.contains(used.name)) {
                        throw iaef("Connection %s does not exist", used.name);
                    } else {
                        continue;
                    }
                }
                if (!conn.allowWrite) {
                    ims.withFatal(BundleCodes.ERR_BUNDLE_ACTIVATE_CONNECTION_NOT_WRITABLE, "Write not allowed on connection " + used.name + ", cannot import data of included managed folder " + imf.name);
                }
            }
        }
    }

    /**
     * Performs the same checks as v3CheckConnectionsWritability, but the first non-writable
     * connection throws SecurityException. Nothing after that connection is checked and no message
     * list is filled.
     */
    protected void v3CheckConnectionsWritabilityWithFail(ExportedProject ep) throws IOException, DKUSecurityException {
        DatasetConnectionUtils dcu = new DatasetConnectionUtils();
        for (IncludedDataset id : ep.actualContent.includedDatasets) {
            SerializedDataset ds = datasetsDAO.getMandatory(targetProjectKey, id.name);
            List<UsedConnection> usedConnections = dcu.getUsedConnections(authCtx, ds, false);
            for (UsedConnection used : usedConnections) {
                DSSConnection conn = connectionsDAO.getConnection(authCtx, used.name);
                if (conn == null) {
                    if (!ep.allowedMissingConnections.contains(used.name)) {
                        throw iaef("Connection %s does not exist", used.name);
                    } else {
                        continue;
                    }
                }
                if (!conn.allowWrite) {
                    throw new SecurityException("Write not allowed on connection " + used.name + ", cannot import data of included dataset " + id.name);
                }
            }
        }
        for (IncludedManagedFolder imf : ep.actualContent.includedManagedFolders) {
            ManagedFolder mf = managedFolderDAO.getMandatory(targetProjectKey, imf.id);
            List<UsedConnection> usedConnections = dcu.getUsedConnections(authCtx, mf, false);
            for (UsedConnection used : usedConnections) {
                DSSConnection conn = connectionsDAO.getConnection(authCtx, used.name);
                if (conn == null) {
                    if (!ep.allowedMissingConnections.contains(used.name)) {
                        throw iaef("Connection %s does not exist", used.name);
                    } else {
                        continue;
                    }
                }
                if (!conn.allowWrite) {
                    throw new SecurityException("Write not allowed on connection " + used.name + ", cannot import data of included managed folder " + imf.name);
                }
            }
        }
    }

    /**
     * For Filesystem datasets whose connection has forcePathsOnDatasetsImport set, replaces the
     * stored path and saves the dataset. For example, target project SALES and dataset orders give
     * the path /SALES.orders. Datasets of other types are left unchanged.
     */
    protected void v3ForceReloadedDatasetsPath(ExportedProject ep) throws IOException, DKUSecurityException {
        for (IncludedDataset id : ep.actualContent.includedDatasets) {
            SerializedDataset sd = datasetsDAO.getMandatory(targetProjectKey, id.name);
            if ("Filesystem".equals(sd.type)) {
                String connName = sd.getParamsAs(FilesystemDatasetConfig.class).connection;
                DSSConnection connForTesting = connectionsDAO.getConnection(authCtx, connName);
                // The check is skipped only when the connection is both missing and allowed to be
                // missing. A missing connection that is not allowed falls through to the mandatory
                // lookup below.
                if (connForTesting == null && ep.allowedMissingConnections.contains(connName)) {
                    logger.infoV("Not forcing path in missing connection %s (allowed missing)", connName);
                    continue;
                }
                FsConnection conn = connectionsDAO.getMandatoryConnectionAs(authCtx, connName, FsConnection.class);
                if (conn.params.forcePathsOnDatasetsImport) {
                    logger.infoV("Forcing path in connection (%s) for FS dataset (%s)", connName, sd.name);
                    // The new path combines the target key and the dataset name, so two projects
                    // imported on the same connection get separate folders instead of sharing the
                    // exported path.
                    String newPath = "/" + targetProjectKey + "." + sd.name;
                    sd.getParamsAs(AbstractFSConfig.class).path = newPath;
                    logger.info("Forced path to " + newPath);
                    datasetsDAO.save(sd);
                }
            }
        }
    }

    /**
     * Reads the dataset in a short read transaction and closes it before any data moves, so a long
     * copy does not run inside it. The transfer is then chosen by usedTransferMethod; a value with
     * no case in the switch does nothing. The progress state is pushed for the duration and popped
     * when the try block closes.
     */
    protected void v3ReloadDataset(IncludedDataset idd, Collection<InfoMessage> messages) throws Exception {
        try (AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Importing dataset data: " + idd.name)) {
            Dataset dataset = null;
            try (Transaction t = transactionService.beginRead()) {
                dataset = datasetAccessService.getMandatory(targetProjectKey, idd.name);
            }
            switch (idd.usedTransferMethod) {
                case RAW_FILES:
                    reloadFSDatasetData(dataset, messages);
                    break;
                case UPLOAD:
                    reloadUploadedDatasetData(dataset, messages);
                    break;
                case DATA_BUNDLE:
                    reloadAnyDatasetData(dataset, messages);
                    break;
                case INLINE:
                    reloadInlineDatasetData(dataset, messages);
                    break;
            }
        }
    }

    /**
     * Reads the folder definition in its own read transaction and then transfers the bundle files
     * into the folder's storage outside it.
     */
    protected void v3ReloadManagedFolder(IncludedManagedFolder ism) throws Exception {
        try (AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Importing managed folder data: " + ism.id)) {
            ManagedFolder managedFolder = null;
            try (Transaction t = transactionService.beginRead()) {
                managedFolder = managedFolderDAO.getMandatory(targetProjectKey, ism.id);
            }
            reloadManagedFolderData(managedFolder);
        }
    }

    /**
     * Loads the task definition under a read transaction, then imports its stored answers through
     * reloadLabelingTaskData.
     */
    protected void v3ReloadLabelingTask(IncludedLabelingTask includedLabelingTask) throws Exception {
        try (AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Importing labeling task data: " + includedLabelingTask.id)) {
            LabelingTask labelingTask = null;
            try (Transaction t = transactionService.beginRead()) {
                labelingTask = labelingTasksDAO.getMandatory(targetProjectKey, includedLabelingTask.id);
            }
            reloadLabelingTaskData(labelingTask);
        }
    }

    /**
     * Loads the model definition under a read transaction so reloadSavedModelData can work out its
     * base folder, then replaces that folder with the bundle copy.
     */
    protected void v3ReloadSavedModel(IncludedSavedModel ism) throws Exception {
        try (AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Importing saved model data: " + ism.id)) {
            SavedModel savedModel = null;
            try (Transaction t = transactionService.beginRead()) {
                savedModel = savedModelsDAO.getMandatory(targetProjectKey, ism.id);
            }
            reloadSavedModelData(savedModel);
        }
    }

    /**
     * Loads the store definition under a read transaction, then replaces its base folder with the
     * bundle copy.
     */
    protected void v3ReloadModelEvaluationStore(IncludedModelEvaluationStore imes) throws Exception {
        try (AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Importing model evaluation store data: " + imes.id)) {
            ModelEvaluationStore modelEvaluationStore = null;
            try (Transaction t = transactionService.beginRead()) {
                modelEvaluationStore = modelEvaluationStoresDAO.getMandatory(targetProjectKey, imes.id);
            }
            reloadModelEvaluationStoreData(modelEvaluationStore);
        }
    }

    /**
     * Loads the Code Studio definition under a read transaction, then replaces its resources
     * folder with the bundle copy.
     */
    protected void v3ReloadCodeStudio(IncludedCodeStudio ikub) throws Exception {
        try (AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Importing Code Studio data: " + ikub.id)) {
            CodeStudioObject kub = null;
            try (Transaction t = transactionService.beginRead()) {
                kub = codeStudioObjectsDAO.getMandatory(targetProjectKey, ikub.id);
            }
            reloadCodeStudioData(kub);
        }
    }

    /**
     * Runs the full data reload and then the timeline import. Timeline failures are logged inside
     * importTimeline and never reach the caller.
     */
    protected void v3ReloadAllData(ExportedProject ep, Collection<InfoMessage> messages) throws InterruptedException {
        v3ReloadAllDataExceptTimeline(ep, messages);
        importTimeline(ep);
    }

    /**
     * Reloads the data of each kind of included object in a fixed order: saved models, evaluation
     * stores, Code Studios, datasets, dataset resources (only when the bundle was exported with
     * them), managed folders and labeling tasks. Each kind gets its own progress state sized to
     * its count. A failure on one object is logged and added as an error message, and the next
     * object is still tried.
     */
    protected void v3ReloadAllDataExceptTimeline(ExportedProject ep, Collection<InfoMessage> messages) throws InterruptedException {
        try (AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Importing saved models", ep.actualContent.includedSavedModels.size(), StateUnit.NONE)) {
            // The counter advances after each attempted object, including failed ones. A saved
            // model skipped for missing data leaves through continue and does not advance it.
            int i = 0;
            for (IncludedSavedModel ism : ep.actualContent.includedSavedModels) {
                File srcDir = importFile("saved_models", ism.id);
                // The directory is checked here so that a model without data gives a warning.
                // Without this check, reloadSavedModelData would throw and the model would be
                // reported as a load failure.
                if (!srcDir.isDirectory()) {
                    logger.warn("No data for saved model");
                    messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_SAVED_MODEL_NO_DATA, "No data for saved model: " + ism.id));
                    continue;
                }
                try {
                    v3ReloadSavedModel(ism);
                } catch (Exception e) {
                    logger.warn("Got error while importing a bundle saved model", e);
                    messages.add(InfoMessage.error(BundleCodes.WARN_BUNDLE_ACTIVATE_SAVED_MODEL_LOAD_FAILED, ism.id + ": " + getMessageWithCauses(e)));
                }
                FutureProgress.updateState(++i);
            }
        }
        try (AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Importing model evaluation stores", ep.actualContent.includedModelEvaluationStores.size(), StateUnit.NONE)) {
            int i = 0;
            for (IncludedModelEvaluationStore imes : ep.actualContent.includedModelEvaluationStores) {
                File srcDir = importFile("model_evaluation_stores", imes.id);
                // Performs the same pre-check as for saved models: a store folder absent from the
                // bundle is a warning, not an error.
                if (!srcDir.isDirectory()) {
                    logger.warn("No data for model evaluation store");
                    messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_MODEL_EVALUATION_STORE_NO_DATA, "No data for model evaluation store: " + imes.id));
                    continue;
                }
                try {
                    v3ReloadModelEvaluationStore(imes);
                } catch (Exception e) {
                    logger.warn("Got error while importing a bundle model evaluation store", e);
                    messages.add(InfoMessage.error(BundleCodes.WARN_BUNDLE_ACTIVATE_MODEL_EVALUATION_STORE_LOAD_FAILED, imes.id + ": " + getMessageWithCauses(e)));
                }
                FutureProgress.updateState(++i);
            }
        }
        try (AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Importing Code Studios", ep.actualContent.includedCodeStudios.size(), StateUnit.NONE)) {
            int i = 0;
            for (IncludedCodeStudio ikub : ep.actualContent.includedCodeStudios) {
                File srcDir = importFile("code_studios", ikub.id);
                // A Code Studio folder absent from the bundle is only a warning.
                // reloadCodeStudioData would otherwise reject it as an invalid bundle.
                if (!srcDir.isDirectory()) {
                    logger.warn("No data for Code Studio");
                    messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_CODE_STUDIO_NO_DATA, "No data for Code Studio: " + ikub.id));
                    continue;
                }
                try {
                    v3ReloadCodeStudio(ikub);
                } catch (Exception e) {
                    logger.warn("Got error while importing a bundle Code Studio", e);
                    messages.add(InfoMessage.error(BundleCodes.WARN_BUNDLE_ACTIVATE_CODE_STUDIO_LOAD_FAILED, ikub.id + ": " + getMessageWithCauses(e)));
                }
                FutureProgress.updateState(++i);
            }
        }
        try (AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Importing datasets data", ep.actualContent.includedDatasets.size(), StateUnit.NONE)) {
            int i = 0;
            // Datasets need no directory pre-check here, because each transfer method checks its
            // own source location and adds its own "No data" warning.
            for (IncludedDataset idd : ep.actualContent.includedDatasets) {
                try {
                    v3ReloadDataset(idd, messages);
                } catch (Exception e) {
                    logger.warn("Got error while importing a bundle dataset", e);
                    messages.add(InfoMessage.error(BundleCodes.WARN_BUNDLE_ACTIVATE_DATASET_LOAD_FAILED, idd.name + ": " + getMessageWithCauses(e)));
                }
                FutureProgress.peekState().set(++i);
            }
        }
        // Resources are a separate pass over the same dataset list. It runs only if the export
        // recorded that dataset resources were included.
        if (ep.exportedWithOptions.exportDatasetResources) {
            try (AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Importing datasets resources", ep.actualContent.includedDatasets.size(), StateUnit.NONE)) {
                int i = 0;
                for (IncludedDataset idd : ep.actualContent.includedDatasets) {
                    try {
                        importDatasetResources(idd);
                    } catch (Exception e) {
                        logger.warn("Got error while importing dataset resources", e);
                        // This message carries only the exception text and no dataset name, unlike
                        // the other failure messages in this method.
                        messages.add(InfoMessage.error(
                            BundleCodes.WARN_BUNDLE_ACTIVATE_DATASET_RESOURCES_LOAD_FAILED,
                            getMessageWithCauses(e)
                        ));
                    }
                    FutureProgress.peekState().set(++i);
                }
            }
        }
        try (AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Importing managed folders data", ep.actualContent.includedManagedFolders.size(), StateUnit.NONE)) {
            int i = 0;
            // Managed folders have no pre-check. reloadManagedFolderData hands the source path to
            // the folder handler whether or not it exists.
            for (IncludedManagedFolder ism : ep.actualContent.includedManagedFolders) {
                try {
                    v3ReloadManagedFolder(ism);
                } catch (Exception e) {
                    logger.warn("Got error while importing a bundle managed folder", e);
                    messages.add(InfoMessage.error(BundleCodes.WARN_BUNDLE_ACTIVATE_MANAGED_FOLDER_LOAD_FAILED, ism.id + ": " + getMessageWithCauses(e)));
                }
                FutureProgress.updateState(++i);
            }
        }
        try (AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Importing labeling tasks data", ep.actualContent.includedLabelingTasks.size(), StateUnit.NONE)) {
            int i = 0;
            for (IncludedLabelingTask includedLabelingTask : ep.actualContent.includedLabelingTasks) {
                try {
                    v3ReloadLabelingTask(includedLabelingTask);
                } catch (Exception e) {
                    logger.warn("Got error while importing a bundle labeling task", e);
                    messages.add(InfoMessage.error(BundleCodes.WARN_BUNDLE_ACTIVATE_LABELING_TASK_LOAD_FAILED, includedLabelingTask.id + ": " + getMessageWithCauses(e)));
                }
                FutureProgress.updateState(++i);
            }
        }
    }

    /**
     * Builds a timeline importer for this bundle and target project, and runs it. An IOException
     * is logged as a failure to read the timeline archive, and any other exception is logged
     * generically. Neither is rethrown, so the import goes on without the timeline.
     */
    private void importTimeline(ExportedProject exportedProject) {
        logger.debugV("Importing timeline for %s", targetProjectKey);
        try {
            timelineImporterProvider.importer(importSourceDirectory, targetProjectKey, exportedProject).importTimeline();
        } catch (IOException e) {
            logger.errorV(e,"Failed to load timeline archive file for %s.", targetProjectKey);
        } catch (Exception e) {
            logger.errorV(e, "Failed to import timeline for %s", targetProjectKey);
        }
    }

    /**
     * Copies the bundle's project-resources folder into lib/projects/<targetProjectKey>. If the
     * bundle has no such folder, nothing happens.
     */
    protected void importProjectResources() throws IOException {
        if (importFile("project-resources").isDirectory()) {
            DKUFileUtils.copyDirectory(
                importFile("project-resources"),
                ApplicationConfigurator.getFile("lib", "projects", targetProjectKey)
            );
        }
    }

    /**
     * Copies the stored Jupyter notebook outputs into notebook_results/jupyter/<targetProjectKey>
     * when the bundle has them.
     */
    protected void importNotebooksOutputs() throws IOException {
        if (importFile("notebook_results", "jupyter").isDirectory()) {
            DKUFileUtils.copyDirectory(
                importFile("notebook_results", "jupyter"),
                ApplicationConfigurator.getFile("notebook_results", "jupyter", targetProjectKey)
            );
        }
    }

    /**
     * Prunes the target project's notebook outputs. An empty id set deletes the whole folder.
     * Otherwise every listed file whose own name is not in the set is deleted; for example, with
     * {"a"} and files a and b, only b goes. Matching is by file name, not by relative path.
     */
    protected void deleteImportedNotebooksOutputsExcept(Set<String> localNotebookIds) throws IOException {
        File notebookResults = ApplicationConfigurator.getFile("notebook_results", "jupyter", targetProjectKey);
        // A project with no outputs folder has nothing to prune, so the method returns before any
        // listing.
        if (!notebookResults.isDirectory()) {
            return;
        }
        if (localNotebookIds.isEmpty()) {
            DKUFileUtils.deleteDirectory(notebookResults);
        } else {
            for (File f : DKUFileUtils.recursiveListFiles(notebookResults)) {
                if (!localNotebookIds.contains(f.getName())) {
                    DKUFileUtils.delete(f);
                }
            }
        }
    }

    /**
     * Copies the bundle's insights-data folder into insights-data/<targetProjectKey> when it is
     * present.
     */
    protected void importInsightsData() throws IOException {
        if (importFile("insights-data").isDirectory()) {
            DKUFileUtils.copyDirectory(
                importFile("insights-data"),
                ApplicationConfigurator.getFile("insights-data", targetProjectKey)
            );
        }
    }

    /**
     * Removes the target project's whole insights-data folder, and does nothing when the folder
     * does not exist.
     */
    protected void deleteInsightsData() throws IOException {
        if (ApplicationConfigurator.getFile("insights-data", targetProjectKey).isDirectory()) {
            DKUFileUtils.deleteDirectory(ApplicationConfigurator.getFile("insights-data", targetProjectKey));
        }
    }

    /**
     * Copies the prompt studio folder from the bundle into prompt-studios/<targetProjectKey> when
     * the bundle has one.
     */
    protected void importPromptStudioHistories() throws IOException {
        if (importFile("prompt-studios").isDirectory()) {
            DKUFileUtils.copyDirectory(
                importFile("prompt-studios"),
                ApplicationConfigurator.getFile("prompt-studios", targetProjectKey)
            );
        }
    }

    /**
     * Imports each subdirectory of cobuild/conversations as one conversation owned by the current
     * identifier. remapConversationOwner is passed on to the DAO unchanged. Each bad archive is
     * skipped with a warning, so one broken conversation does not stop the others.
     */
    protected void importCobuildChats(InfoMessages messages, boolean remapConversationOwner) throws IOException {
        File conversationsDir = importFile("cobuild", "conversations");
        if (!conversationsDir.isDirectory()) return;
        File[] archivedConversationDirs = conversationsDir.listFiles(File::isDirectory);
        // File.listFiles returns null when the directory cannot be read, so both null and an empty
        // array end the method quietly.
        if (archivedConversationDirs == null || archivedConversationDirs.length == 0) return;

        for (File archivedConversationDir : archivedConversationDirs) {
            File uiConversationFile = new File(archivedConversationDir, "ui.json");
            // An archive without ui.json is skipped before any parsing.
            if (!uiConversationFile.isFile()) {
                String message = "Skipping Cobuild conversation archive '" + archivedConversationDir.getName() + "': missing ui.json";
                logger.warn(message);
                messages.addMessage(InfoMessage.warning(message));
                continue;
            }

            try {
                // The parsed record is discarded. The parse serves only to reject malformed
                // ui.json before the folder is handed to cobuildDAO.
                JSON.parseFile(uiConversationFile, CobuildConversationRecord.class);
                cobuildDAO.importCobuildConversationFolderNoZip(targetProjectKey, authCtx.getIdentifier(), archivedConversationDir, remapConversationOwner);
            } catch (Exception e) {
                String message = "Skipping Cobuild conversation archive '"
                    + archivedConversationDir.getName()
                    + "': invalid ui.json ("
                    + ExceptionUtils.getMessageWithCauses(e)
                    + ")";
                logger.warn(message, e);
                messages.addMessage(InfoMessage.warning(message));
            }
        }
    }

    /**
     * Copies the knowledge bank folder from the bundle, then restricts permissions on every
     * subdirectory of the target project's knowledge bank folder. This includes subdirectories
     * that were there before this import.
     */
    protected void importKnowledgeBanksData() throws IOException, InterruptedException {
        if (importFile(KNOWLEDGE_BANK_FOLDER_NAME).isDirectory()) {
            File projectKnowledgeBanks = ApplicationConfigurator.getFile(KNOWLEDGE_BANK_FOLDER_NAME, targetProjectKey);
            DKUFileUtils.copyDirectory(
                importFile(KNOWLEDGE_BANK_FOLDER_NAME),
                projectKnowledgeBanks
            );

            // The destination is checked again after the copy, so the permission pass runs only on
            // a directory that exists.
            if (projectKnowledgeBanks.isDirectory()) {
                for (File kbFolder : projectKnowledgeBanks.listFiles()) {
                    if (kbFolder.isDirectory()) {
                        FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(kbFolder);
                    }
                }
            }
        }
    }

    /**
     * Copies one dataset's resource folder from dataset_resources/<name> in the bundle to
     * dataset_resources/<targetProjectKey>/<name>, and restricts its permissions. A dataset
     * without resources in the bundle is skipped.
     */
    protected void importDatasetResources(IncludedDataset dataset) throws IOException, InterruptedException {
        File srcDatasetResourcesFolder = importFile("dataset_resources", dataset.name);
        if (srcDatasetResourcesFolder.isDirectory()) {
            File projectDatasetResources = DKUApp.getFile("dataset_resources", targetProjectKey, dataset.name);
            DKUFileUtils.copyDirectory(
                srcDatasetResourcesFolder,
                projectDatasetResources
            );

            if (projectDatasetResources.isDirectory()) {
                FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(projectDatasetResources);
            }
        }
    }

    /**
     * Hands each JSON file under agent-reviews/tests to agentReviewService, which imports the
     * tests into the target project. A bundle without that folder imports nothing.
     */
    protected void importAgentReviewsTestsData() {
        File dir = importFile("agent-reviews", "tests");
        if (dir.isDirectory()) {
            List<File> testFiles = DKUFileUtils.listJsonFiles(dir);
            for (File testFile : testFiles) {
                agentReviewService.importTestsFromJSON(authCtx, testFile, targetProjectKey);
            }
        }
    }

    /**
     * Copies no data. An inline dataset's data is the project_config/datasets/<name>.data file,
     * which travels with the configuration that importWholeConfig copies. This method checks that
     * the file exists and then clears the dataset's never-built cache entry.
     */
    private void reloadInlineDatasetData(Dataset dataset, Collection<InfoMessage> messages) {
        logger.infoV("Reloading Inline datasets data: %s", dataset.getFullName());
        File srcDir = importFile("project_config", "datasets", dataset.getName() + ".data");
        if (!srcDir.isFile()) {
            logger.warnV("No data for dataset %s", dataset.getFullName());
            messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_DATASET_NO_DATA, "No data for " + dataset.getFullName()));
            return;
        }

        SerializedDataset sd = dataset.getModel();
        // The cache entry is keyed by target project, taggable type and dataset id. It is removed
        // only when the data file was found.
        neverBuiltComputablesCacheService.remove(
            new TaggableObjectsService.TaggableObjectRef(targetProjectKey, sd.getTaggableType(), sd.getId())
        );

        logger.infoV("Inline dataset %s reloaded", dataset.getFullName());
    }

    /**
     * Used for the RAW_FILES method. It copies files from fs_datasets_data/<name> through the
     * dataset's Filesystem handler, which the try block closes after the transfer. The cast
     * expects the handler factory to return a FilesystemDatasetHandler for this dataset.
     */
    private void reloadFSDatasetData(Dataset dataset, Collection<InfoMessage> messages) throws Exception {
        logger.infoV("Reloading FS datasets data: %s", dataset.getFullName());
        File srcDir = importFile("fs_datasets_data", dataset.getName());
        if (!srcDir.isDirectory()) {
            logger.warnV("No data for dataset %s", dataset.getFullName());
            messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_DATASET_NO_DATA, "No data for " + dataset.getFullName()));
            return;
        }
        try (FilesystemDatasetHandler fsdh = (FilesystemDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            fsdh.transferFrom(srcDir);
        }
        SerializedDataset sd = dataset.getModel();
        // Removing the cache entry after the copy stops the dataset from still being recorded as
        // never built, now that it has data.
        neverBuiltComputablesCacheService.remove(new TaggableObjectsService.TaggableObjectRef(targetProjectKey, sd.getTaggableType(), sd.getId()));
        logger.infoV("Copy done");
    }

    /**
     * Used for the DATA_BUNDLE method. DatasetFileTransferer loads the files from
     * any_datasets_data/<name> into whatever storage the dataset uses, and may add its own
     * messages to the list.
     */
    private void reloadAnyDatasetData(Dataset dataset, Collection<InfoMessage> messages) throws Exception {
        // Experiment-tracking datasets are skipped before the directory check, so they produce
        // neither data nor a "No data" warning.
        if (dataset.getType().equals("ExperimentsDB")) {
            logger.infoV("Skipping data reload for experiment tracking dataset: %s", dataset.getFullName());
            return;
        }

        File srcDir = importFile("any_datasets_data", dataset.getName());
        if (!srcDir.isDirectory()) {
            logger.warnV("No data for dataset %s", dataset.getFullName());
            messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_DATASET_NO_DATA, "No data for " + dataset.getFullName()));
            return;
        }

        DatasetFileTransferer dft = new DatasetFileTransferer();
        dft.loadDatasetFromDir(authCtx, srcDir, dataset, messages);
        SerializedDataset sd = dataset.getModel();
        neverBuiltComputablesCacheService.remove(new TaggableObjectsService.TaggableObjectRef(targetProjectKey, sd.getTaggableType(), sd.getId()));
    }

    /**
     * Used for the UPLOAD method. It copies uploads/<name> into the dataset's storage.
     */
    protected void reloadUploadedDatasetData(Dataset dataset, Collection<InfoMessage> messages) throws Exception {
        // Java checks the assert only when assertions are enabled. Without them, any dataset
        // reaching here goes straight to the cast below.
        assert(dataset.getType().equals("UploadedFiles"));
        File srcDir = importFile("uploads", dataset.getName());
        if (!srcDir.isDirectory()) {
            logger.warnV("No data for dataset %s", dataset.getFullName());
            messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_DATASET_NO_DATA, "No data for " + dataset.getFullName()));
            return;
        }

        try (AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            // For an uploaded-files handler, the managed storage of the underlying handler is
            // created before the transfer. Other AbstractFSDatasetHandler types transfer without
            // this step.
            if( fsdh instanceof UploadedFilesDatasetHandler ufdh ){
                ufdh.getRealHandler().createManaged();
            }
            fsdh.transferFrom(srcDir);
        }
        SerializedDataset sd = dataset.getModel();
        neverBuiltComputablesCacheService.remove(new TaggableObjectsService.TaggableObjectRef(targetProjectKey, sd.getTaggableType(), sd.getId()));
    }

    /**
     * Replaces the model's base folder with the copy from saved_models/<id>. Existing local
     * content is force-deleted first, so the result mirrors the bundle and is not merged. A
     * missing source throws as an invalid bundle.
     */
    protected void reloadSavedModelData(SavedModel savedModel) throws Exception {
        File srcDir = importFile("saved_models", savedModel.id);
        File dstDir = MLPaths.savedModelBaseFolder(savedModel);
        if (!srcDir.isDirectory()) {
            throw iae("Invalid import bundle: did not find " + srcDir);
        }
        if (dstDir.exists()) {
            DKUFileUtils.forceDelete(dstDir);
        }
        DKUFileUtils.copyDirectory(srcDir, dstDir);
        // Permissions are restricted after the copy, so that the copied files are covered.
        FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(dstDir);
    }

    /**
     * Replaces an evaluation store's base folder with the bundle copy, with the same
     * delete-then-copy rule and the same error on a missing source. It then applies the
     * store-specific permission restriction.
     */
    protected void reloadModelEvaluationStoreData(ModelEvaluationStore modelEvaluationStore) throws Exception {
        File srcDir = importFile("model_evaluation_stores", modelEvaluationStore.id);
        File dstDir = MECPaths.modelEvaluationStoreBaseFolder(modelEvaluationStore);
        if (!srcDir.isDirectory()) {
            throw iae("Invalid import bundle: did not find " + srcDir);
        }
        if (dstDir.exists()) {
            DKUFileUtils.forceDelete(dstDir);
        }
        DKUFileUtils.copyDirectory(srcDir, dstDir);
        MECPaths.restrictPermissionsMESFolder(dstDir);
    }

    /**
     * Replaces a Code Studio's resources folder with the bundle copy. Unlike saved models and
     * evaluation stores, no permission restriction follows.
     */
    protected void reloadCodeStudioData(CodeStudioObject codeStudio) throws Exception {
        File srcDir = importFile("code_studios", codeStudio.id);
        File dstDir = CodeStudioRuntime.getResourcesCodeStudioFolder(codeStudio);
        if (!srcDir.isDirectory()) {
            throw iae("Invalid import bundle: did not find " + srcDir);
        }
        if (dstDir.exists()) {
            DKUFileUtils.forceDelete(dstDir);
        }
        DKUFileUtils.copyDirectory(srcDir, dstDir);
    }

    /**
     * Transfers managed_folders/<id> from the bundle into the folder through its handler, which is
     * closed by the try block. The handler receives the source path without any existence check
     * here.
     */
    protected void reloadManagedFolderData(ManagedFolder managedFolder) throws Exception {
        File srcDir = importFile("managed_folders", managedFolder.id);
        try (ManagedFolderHandler handler = (ManagedFolderHandler) managedFolder.buildHandler(authCtx)) {
            handler.transferFrom(srcDir);
        }
    }

    /**
     * Reads the plain and the verified labeling answers from labeling/<id>. It rewrites the
     * project key on every answer so they belong to the target project, and imports them in one
     * call. A task with no folder in the bundle imports nothing.
     */
    protected void reloadLabelingTaskData(LabelingTask labelingTask) throws Exception {
        File dir = importFile("labeling", labelingTask.id);
        if (dir.isDirectory()) {
            List<BaseLabelingAnswer> answers = new ArrayList<>();
            answers.addAll(JSON.parseFile(new File(dir, "labeling-answers.json"), LabelingAnswerList.class).labelingAnswers);
            answers.addAll(JSON.parseFile(new File(dir, "verified-labeling-answers.json"), VerifiedLabelingAnswerList.class).verifiedLabelingAnswers);
            // The exported answers still carry the source project's key. Without this loop they
            // would be imported against the original project.
            for (BaseLabelingAnswer labelingAnswer : answers) {
                labelingAnswer.projectKey = targetProjectKey;
            }
            annotationService.importLabelingAnswers(answers);
        }
    }

    /**
     * Compares the plugins installed on the exporting instance with those installed here and
     * collects warnings into result. The targetProjectKey parameter shadows the field and is the
     * project passed to the usage inspector.
     */
    protected void checkPlugins(List<ExportedProject.InstalledPluginRef> exportInstancePluginList, String targetProjectKey, InfoMessages result) {
        DSSNodeType nodeType = ApplicationConfigurator.getNodeType();

        GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // When this setting is on, a missing or outdated plugin is reported only if the target
        // project actually uses it. When it is off, every plugin in the exported list is
        // considered.
        boolean warningOnUsedPluginsOnly = gs.deployerClientSettings.getRef().warningOnUsedPluginsOnly;

        List<String> missingPlugins = new ArrayList<>();
        for (ExportedProject.InstalledPluginRef ipr : exportInstancePluginList) {
            InstalledPluginDesc ipd = pluginsService.getInstalledDesc(ipr.pluginId);
            if (ipd == null) {
                if (warningOnUsedPluginsOnly) {
                    // In used-only mode, a plugin counts as missing only if the inspector reports
                    // a missing type whose pluginId matches it. The loop stops at the first match,
                    // so each plugin is added once.
                    PluginUsages usages = pluginUsagesInspector.getUsages(targetProjectKey, ipr.pluginId);
                    if (!usages.missingTypes.isEmpty()) {
                        Object[] missingTypes = usages.missingTypes.toArray();
                        for (Object cur : missingTypes) {
                            MissingType curMissingType = (MissingType) cur;
                            if (StringUtils.equals(curMissingType.pluginId, ipr.pluginId)) {
                                logger.debug("Usage found, adding to missing plugins.");
                                missingPlugins.add(ipr.pluginId);
                                break;
                            }
                        }
                    }
                } else {
                    missingPlugins.add(ipr.pluginId);
                }
            } else {
                // An installed plugin gets a version warning only when both versions are known and
                // shouldWarnOnPluginVersion finds the local one behind. A description or version
                // without a value skips the check.
                if (ipd.desc != null && ipd.desc.version != null && shouldWarnOnPluginVersion(ipd.desc.version, ipr.version)) {
                    if (warningOnUsedPluginsOnly) {
                        PluginUsages usages = pluginUsagesInspector.getUsages(targetProjectKey, ipr.pluginId);
                        if (!usages.usages.isEmpty()) {
                            addPluginVersionMismatchWarning(result, nodeType, ipr, ipd);
                        }
                    } else {
                        addPluginVersionMismatchWarning(result, nodeType, ipr, ipd);
                    }
                }
            }
        }

        // All missing plugins are reported together in a single warning. For example, missing a
        // and b with the setting on gives "…using plugins a, b but they're not installed".
        if (!missingPlugins.isEmpty()) {
            String messageVerb;
            if (warningOnUsedPluginsOnly) {
                messageVerb = "using";
            } else {
                messageVerb = "with";
            }
            if (missingPlugins.size() == 1) {
                result.messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_MISSING_PLUGIN, "Bundle was created on a design node " + messageVerb + " plugin " + missingPlugins.get(0) + " but it's not installed"));
            } else {
                result.messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_MISSING_PLUGIN, "Bundle was created on a design node " + messageVerb + " plugins " + StringUtils.join(missingPlugins, ", ") + " but they're not installed"));
            }
        }
    }

    /**
     * Names the plugin, both versions and the local node type in lower case in one warning.
     */
    private void addPluginVersionMismatchWarning(InfoMessages result, DSSNodeType nodeType,
                                                 InstalledPluginRef ipr, InstalledPluginDesc ipd) {
        result.messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_PLUGIN_VERSION_MISMATCH,
            "Bundle was created on a design node using plugin " + ipr.pluginId + " version " + ipr.version + " but this " + nodeType.name().toLowerCase() + " node has version " + ipd.desc.version));
    }

    /**
     * For example, installed 1.2.0 against exported 1.3.0 compares below zero, so it warns;
     * installed 2.0 against exported 1.3.0 does not. If the comparison throws, any difference
     * between the two strings warns.
     */
    private boolean shouldWarnOnPluginVersion(String installedPluginVersion, String exportedPluginVersion) {
        // warn when the installed version is older; fall back to plain inequality if versions can't be compared
        try {
            return PluginVersionUtils.comparePluginVersion(installedPluginVersion, exportedPluginVersion) < 0;
        } catch (Exception e) {
            return !installedPluginVersion.equals(exportedPluginVersion);
        }
    }

    /**
     * Collects every template the bundle requires that is not installed here, and adds one
     * combined warning. Each template is shown as "[id](label)", or as "[id]" when the label is
     * blank; for example, id t1 with label Py gives "[t1](Py)".
     */
    protected void checkCodeStudioTemplates(ExportedProject ep, InfoMessages result) throws IOException {
        List<String> missingCodeStudioTemplates = new ArrayList<>();
        for (InstalledCodeStudioTemplateRef icstr : ep.requiredCodeStudioTemplates) {
            CodeStudioTemplate kt = codeStudioTemplatesDAO.getOrNull(icstr.templateId);
            if (kt == null) {
                String txt;
                if (StringUtils.isBlank(icstr.templateLabel)) {
                    txt = String.format("[%s]", icstr.templateId);
                } else {
                    txt = String.format("[%s](%s)", icstr.templateId, icstr.templateLabel);
                }
                missingCodeStudioTemplates.add(txt);
            }
        }
        if (!missingCodeStudioTemplates.isEmpty()) {
            if (missingCodeStudioTemplates.size() == 1) {
                result.messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_MISSING_CODE_STUDIO_TEMPLATE, "Bundle uses the Code Studio template " + missingCodeStudioTemplates.get(0) + " but it's not installed"));
            } else {
                result.messages.add(InfoMessage.warning(BundleCodes.WARN_BUNDLE_ACTIVATE_MISSING_CODE_STUDIO_TEMPLATE, "Bundle uses the Code Studio templates " + StringUtils.join(missingCodeStudioTemplates, ", ") + " but they're not installed"));
            }
        }
    }

    /**
     * Merges export-manifest-additions.json from importPath into the manifest held in memory.
     * Entries already present win: a connection with the same name is kept as it is, even if the
     * types differ (which is logged). Code envs and container-exec configs are added only when the
     * lists do not already contain an equal entry.
     */
    protected void readAdditionalExportManifest(ExportedProject ep, File importPath) throws IOException {
        File additionsFile = new File(importPath, "export-manifest-additions.json");
        if (additionsFile.exists()) {
            logger.info("Found additions to the manifest");
            ExportedProject additions = JSON.parseFile(additionsFile, ExportedProject.class);
            // Connections are matched by name. Only names absent from the manifest are put in, so
            // the merge never overwrites an exported entry.
            for (Entry<String, UsedConnection> requiredConnection : additions.requiredConnections.entrySet()) {
                if (ep.requiredConnections.containsKey(requiredConnection.getKey())) {
                    if (!StringUtils.equals(requiredConnection.getValue().type, ep.requiredConnections.get(requiredConnection.getKey()).type)) {
                        logger.warn("Additional connection " + requiredConnection.getKey() + " conflicts in type with the one in the export manifest");
                    }
                } else {
                    ep.requiredConnections.put(requiredConnection.getKey(), requiredConnection.getValue());
                }
            }
            for (UsedCodeEnvRef usedCodeEnvRef : additions.usedCodeEnvRefs) {
                if (ep.usedCodeEnvRefs.contains(usedCodeEnvRef)) {
                    logger.warn("Additional code-env '" + usedCodeEnvRef.envName + "'(" + usedCodeEnvRef.envLang + ")  already listed in used code envs, not adding it");
                } else {
                    ep.usedCodeEnvRefs.add(usedCodeEnvRef);
                }
            }
            for (UsedContainerExec usedContainerExecConf : additions.usedContainerExecConfs) {
                if (ep.usedContainerExecConfs.contains(usedContainerExecConf)) {
                    logger.warn("Additional container-exec conf '" + usedContainerExecConf.name + "' already listed in used container-exec confs, not adding it");
                } else {
                    ep.usedContainerExecConfs.add(usedContainerExecConf);
                }
            }
        } else {
            logger.info("No addition to the manifest");
        }
    }

    /**
     * Makes sure a managed folder's type is one its connection can provide. If it cannot, the type
     * is set to the connection's first provider type and the folder is saved; for example,
     * providers [A, B] with folder type C give A. Any failure becomes a warning and the folder is
     * left unchanged.
     */
    protected void fixFolderType(InfoMessages ret, ManagedFolder folder) {
        try {
            // Ensure that the folder type is one of the provider types of its connection
            if (!StringUtils.equals("SCP", folder.getType()) && !StringUtils.equals("SFTP", folder.getType())) {
                DSSConnection folderConnection = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, folder.getParams().getConnection());
                // A connection that is not an FSProviderizableConnection throws ClassCastException
                // here. An empty provider list throws at get(0). The catch below turns both into
                // the warning.
                FSProviderizableConnection providerizableConnection = (FSProviderizableConnection) folderConnection;
                if (folder.getType() == null || !providerizableConnection.getProviderTypes().contains(folder.getType())) {
                    logger.infoV("Fixing folder type because it's not compatible with its connection %s / %s", folder.type, folderConnection.getType());
                    folder.type = providerizableConnection.getProviderTypes().get(0);
                    managedFolderDAO.save(folder);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to ensure the folder's connection is correct", e);
            ret.addMessage(InfoMessage.warning(ManagedFolderCodes.WARN_FOLDER_CONNECTION_TYPE_ERROR, "Failed to ensure that the folder type matches its connection : " + ExceptionUtils.getMessageWithCauses(e)));
        }
    }

    /**
     * Holds the state of the target project that the import steps consult, such as the run-as
     * adjusters. It holds the project, its local variables, the active state of each scenario and
     * lists of local objects. The get methods scan their list and return the first element with an
     * equal id, or null if none matches.
     */
    public static class StashedLocalConfig {
        public SerializedProject project;
        public JsonObject localVariables;

        public Scenario getScenario(String id) {
            for (Scenario scenario : allScenarios) {
                if (scenario.id.equals(id))
                    return scenario;
            }
            return null;
        }

        public WebApp getWebApp(String id) {
            for (WebApp webApp : allWebApps) {
                if (webApp.id.equals(id))
                    return webApp;
            }
            return null;
        }

        public Insight getInsight(String id) {
            for (Insight insight : allInsights) {
                if (insight.id.equals(id))
                    return insight;
            }
            return null;
        }

        public SavedModel getSavedModel(String id) {
            for (SavedModel sm : allSavedModels) {
                if (sm.id.equals(id))
                    return sm;
            }
            return null;
        }

        /**
         * Maps a scenario id to its active flag.
         */
        public Map<String, Boolean> scenariosActiveState = new HashMap<String,Boolean>();
        public List<WebApp> allWebApps = new ArrayList<WebApp>();
        public List<Insight> allInsights = new ArrayList<Insight>();
        public List<Scenario> allScenarios = new ArrayList<Scenario>();
        public List<SavedModel> allSavedModels = new ArrayList<SavedModel>();
        public List<ScenarioAndPayload> localScenarios = new ArrayList<ScenarioAndPayload>();
        public List<SQLNotebook> localSQLNotebooks = new ArrayList<SQLNotebook>();
        public List<SearchNotebook> localSearchNotebooks = new ArrayList<SearchNotebook>();
        public List<JupyterNotebook> localJupyterNotebooks = new ArrayList<JupyterNotebook>();
        public List<InlineDataset> inlineDatasetsNotInBundle = new ArrayList<InlineDataset>();
        public Map<String, Boolean> appAsRecipeKeepInstance = new HashMap<String,Boolean>();
    }

    /**
     * Lets each remapper's method be passed as a method reference. The method returns true only
     * when it changed the bank, and that is what makes executeKnowledgeBankDataRemapping write
     * kb.json back.
     */
    private interface KnowledgeBankRemapper {
        boolean remap(RetrievableKnowledge knowledgeBank) throws IOException, DKUSecurityException;
    }

    /**
     * Scenario, webapp and insight run-as users are adjusted only when requested. Project and
     * agent run-as users are always adjusted, in that order, after the optional ones.
     */
    protected void adjustRunAsUsers(StashedLocalConfig stashedLocalConfig, boolean inScenarios, boolean inWebApps, boolean inInsights) throws IOException {
        if (inScenarios) new ScenarioRunAsAdjuster(scenariosDAO, authCtx, stashedLocalConfig, targetProjectKey).adjust();
        if (inWebApps) new WebappRunAsUserAdjuster(webAppsDAO, authCtx, stashedLocalConfig, targetProjectKey).adjust();
        if (inInsights) new InsightRunAsAdjuster(insightsDAO, authCtx, stashedLocalConfig, targetProjectKey).adjust();
        new ProjectRunAsAdjuster(projectsDAO, authCtx, stashedLocalConfig, targetProjectKey).adjust();
        new AgentRunAsAdjuster(savedModelsDAO, authCtx, stashedLocalConfig, targetProjectKey).adjust();
    }

    /**
     * For each foreign object the bundle uses, shares it with the target project when it is not
     * already exposed to it, provided the source project exists and the user may share the object.
     * Otherwise a warning with a suggested action is added. An exception on one object adds a
     * warning and moves on to the next.
     */
    protected void shareForeignObjects(AuthCtx user, ExportedProject ep, InfoMessages infoMessages) {
        for (TaggableObjectRef object : ep.foreignObjects) {
            try {
                //Verify if the user can see the objects or not.
                ExposedObject exposedObject = exposedObjectsService.getExposedObject(object.projectKey, object.type, object.id);
                // An object already exposed to the target project needs nothing more and adds no
                // message.
                if (exposedObject == null || !exposedObject.canAccess(targetProjectKey)){
                    // Check that the source project is still accessible
                    SerializedProject project = getSerializedProject(object.projectKey);

                    if (project != null) {
                        if (canShareObject(user, project, object)) {
                            // Share with the current project
                            exposedObjectsService.addExposedObject(object.projectKey, object.type, object.id, targetProjectKey);
                        } else {
                            infoMessages.addMessage(new InfoMessage(InfoMessage.Severity.WARNING,
                                    String.format("Insufficient privileges to use the %s \"%s\" (from %s) in the imported project", object.type.toHumanReadableString(), object.id, object.projectKey),
                                    String.format("Ask an administrator of the project \"%s\" to share it with the imported project.", object.projectKey)
                            ));
                        }
                    } else {
                        infoMessages.addMessage(new InfoMessage(InfoMessage.Severity.WARNING,
                                String.format("%s \"%s\" will not be usable as its source project %s does not exist", object.type.toHumanReadableString(), object.id, object.projectKey),
                                String.format("Import project \"%s\" on this instance or remove the %s \"%s\" from this project.", object.projectKey, object.type.toHumanReadableString(), object.id)
                        ));
                    }
                }
            } catch(Exception e) {
                infoMessages.addMessage(new InfoMessage(InfoMessage.Severity.WARNING,
                        String.format("Error sharing foreign object %s \"%s\" (source project %s)", object.type.toHumanReadableString(), object.id, object.projectKey),
                        String.format("%s \"%s\" will not be usable as its source project %s does not exist", object.type.toHumanReadableString(), object.id, object.projectKey)
                ));
            }
        }
    }

    /**
     * An IOException is logged and returned as null, so shareForeignObjects treats an unreadable
     * project the same as a missing one.
     */
    protected SerializedProject getSerializedProject(String projectKey) {
        try {
            // fetches project, does not fail for unreadable projects, but returns null
            return projectsDAO.getOrNullUnsafe(projectKey);
        } catch (IOException e) {
            logger.error("Failed to read project permissions", e);
            return null;
        }
    }

    /**
     * Sharing is allowed by either of two routes. The first is the privilege to manage exposed
     * elements on the source project. The second is quick sharing being enabled on the object
     * combined with dashboard read permission. For example, a user without the privilege still
     * qualifies if quick sharing is on and they can read the dashboard.
     */
    private boolean canShareObject(AuthCtx user, SerializedProject project, TaggableObjectRef object) throws DKUSecurityException, IOException {
        // Check if user can manage elements in the "source" project
        if (permissionService.hasProjectPrivilege(user, project, MANAGE_EXPOSED_ELEMENTS)) {
            return true;
        }

        // Otherwise check the dashboards read permissions
        return exposedObjectsService.isQuickSharingEnabled(object.projectKey, object.type, object.id) &&
                projectsService.hasDashboardReadPermission(user, new SmartObjectRef(object.projectKey, object.type, object.id), object.projectKey);
    }

    /**
     * Lists the target project's evaluation stores under a read transaction, then remaps and saves
     * the connections of every evaluation in every store. The evaluation listing and the saves
     * happen after that transaction has closed.
     */
    protected void executeModelEvaluationConnectionRemapping(ExportedProject ep, ProjectRemappingSettings remappingSettings) throws IOException, DKUSecurityException {
        ConnectionRemapper connectionRemapper = new ConnectionRemapper(authCtx, null, remappingSettings, ep);
        List<ModelEvaluationStore> evaluationStores;
        try(Transaction t = transactionService.beginRead()) {
            evaluationStores = modelEvaluationStoresCRUDService.listUnsafe(targetProjectKey);
        }
        for (ModelEvaluationStore modelEvaluationStore : evaluationStores) {
            List<ModelEvaluationHeader> evaluationHeaders = modelEvaluationStoresCRUDService.listEvaluations(modelEvaluationStore, null, -1);
            for (ModelEvaluationHeader evaluationHeader : evaluationHeaders) {
                FullModelEvaluationId fme = evaluationHeader.evaluation.ref;
                connectionRemapper.remapAndSaveModelEvaluation(fme);
            }
        }
    }

    /**
     * An automation node gets the automation remapper. Every other node type gets the design-node
     * remapper.
     */
    protected AbstractCodeEnvRemapper buildCodeEnvRemapper(ExportedProject ep, ProjectRemappingSettings remappingSettings) {
        DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        if (nodeType == DSSNodeType.AUTOMATION) {
            return new AutomationNodeCodeEnvRemapper(authCtx, remappingSettings, ep);
        } else {
            return new DesignNodeCodeEnvRemapper(authCtx, remappingSettings, ep);
        }
    }

    /**
     * Remaps and saves the completed visual analysis data of each analysis in the target project.
     * The whole loop runs inside one read transaction.
     */
    protected void executeCompletedAnalysisRemapping(ExportedProject ep, ProjectRemappingSettings remappingSettings) throws IOException, DKUSecurityException {
        ConnectionRemapper connectionRemapper = new ConnectionRemapper(authCtx, null, remappingSettings, ep);
        try(Transaction t = transactionService.beginRead()) {
            for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(targetProjectKey, null)) {
                connectionRemapper.remapAndSaveCompletedVisualAnalysisData(acp);
            }
        }
    }

    /**
     * Reads the saved models under a read transaction, then saves each model whose connection
     * mapping changed in its own write transaction. A failure partway through therefore leaves the
     * earlier models committed.
     */
    protected void executeSavedModelConnectionRemapping(ExportedProject ep, ProjectRemappingSettings remappingSettings) throws IOException, DKUSecurityException {
        ConnectionRemapper connectionRemapper = new ConnectionRemapper(authCtx, null, remappingSettings, ep);
        List<SavedModel> savedModels;
        try (Transaction t = transactionService.beginRead()) {
            savedModels = savedModelsDAO.list(targetProjectKey);
        }

        for (SavedModel sm : savedModels) {
            if (connectionRemapper.remapSavedModel(sm)) {
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    savedModelsDAO.save(sm);
                    String msg = String.format("Remapped connection of saved model %s", sm.id);
                    logger.info(msg);
                    t.commit(msg);
                }
            }
        }
    }

    /**
     * Uses the same per-model commit pattern as connection remapping, applied to container
     * execution settings.
     */
    protected void executeSavedModelContainerExecRemapping(ExportedProject ep, ProjectRemappingSettings remappingSettings) throws IOException {
        ContainerExecRemapper remapper = new ContainerExecRemapper(authCtx, remappingSettings, ep);
        List<SavedModel> savedModels;
        try (Transaction t = transactionService.beginRead()) {
            savedModels = savedModelsDAO.list(targetProjectKey);
        }

        for (SavedModel sm : savedModels) {
            if (remapper.remapSavedModels(sm)) {
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    savedModelsDAO.save(sm);
                    String msg = String.format("Remapped container exec of saved model %s", sm.id);
                    logger.info(msg);
                    t.commit(msg);
                }
            }
        }

    }

    /**
     * Gathers the raw ML tasks of each analysis under one read transaction, then remaps container
     * execution on the trained models of each task. Nothing is saved here; a change is only logged
     * when the remapper reports one.
     */
    protected void executeAnalysisDataContainerExecRemapping(ExportedProject ep, ProjectRemappingSettings remappingSettings) throws IOException {
        ContainerExecRemapper remapper = new ContainerExecRemapper(authCtx, remappingSettings, ep);

        Map<AnalysisCoreParams, List<MLTask>> acps = new HashMap<>();
        try (Transaction t = transactionService.beginRead()) {
            for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(targetProjectKey, null)) {
                acps.put(acp, analysisCRUDService.listRawMLTasks(targetProjectKey, acp.id));
            }
        }

        for (Entry<AnalysisCoreParams, List<MLTask>> entry : acps.entrySet()) {
            for (MLTask mlTask : entry.getValue()) {
                if (remapper.remapTrainedModels(entry.getKey(), mlTask)) {
                    logger.infoV("Remapped container-exec of MlTask %s", mlTask.id);
                }
            }
        }

    }

    /**
     * Remaps container execution on each agent tool of the target project, and commits each
     * changed tool in its own write transaction.
     */
    protected void executeAgentToolContainerExecRemapping(ExportedProject ep, ProjectRemappingSettings remappingSettings) throws IOException {
        ContainerExecRemapper remapper = new ContainerExecRemapper(authCtx, remappingSettings, ep);
        List<AgentTool> agentTools;
        try (Transaction t = transactionService.beginRead()) {
            agentTools = agentToolsDAO.list(targetProjectKey);
        }

        for (AgentTool agentTool : agentTools) {
            if (remapper.remapAgentTool(agentTool)) {
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    agentToolsDAO.save(agentTool);
                    String msg = String.format("Remapped container exec of agent tool %s", agentTool.getDisplayName());
                    logger.info(msg);
                    t.commit(msg);
                }
            }
        }
    }

    /**
     * Points a knowledge bank's images folder at the target project when that folder belonged to
     * the original project and the two keys differ. A bank without a folder id, a folder in a
     * third project, or an import into the same key leaves it unchanged. The return value says
     * whether rk was modified.
     */
    protected boolean remapKnowledgeBankImagesFolder(RetrievableKnowledge rk, String originalProjectKey) {
        if (StringUtils.isEmpty(rk.managedFolderId)) return false;
        // The folder id is resolved with targetProjectKey as the context project, and its project
        // part is compared with the original key.
        AnyLoc folderLoc = AnyLoc.resolveSmart(targetProjectKey, rk.managedFolderId);
        if (Objects.equals(folderLoc.getProjectKey(), originalProjectKey) && !Objects.equals(targetProjectKey, originalProjectKey)) {
            rk.managedFolderId = (new AnyLoc(targetProjectKey, folderLoc.getId())).getFullName();
            return true;
        }
        return false;
    }

    protected void executeKnowledgeBankDataImagesFolderRemapping(ExportedProject ep) throws IOException, DKUSecurityException {
        // Applies the image-folder rule to the settings stored in each bank's data folder, using
        // the key the bundle was exported from.
        executeKnowledgeBankDataRemapping("images folder id", rk -> remapKnowledgeBankImagesFolder(rk, ep.originalProjectKey));
    }

    protected void executeKnowledgeBankDataConnectionRemapping(ExportedProject ep, ProjectRemappingSettings remappingSettings) throws IOException, DKUSecurityException {
        ConnectionRemapper remapper = new ConnectionRemapper(authCtx, null, remappingSettings, ep);
        // Rewrites connection references in each knowledge bank's data-folder settings through the
        // connection remapper.
        executeKnowledgeBankDataRemapping("connection", remapper::remapRetrievableKnowledge);
    }

    protected void executeKnowledgeBankDataCodeEnvRemapping(ExportedProject ep, ProjectRemappingSettings remappingSettings) throws IOException, DKUSecurityException {
        AbstractCodeEnvRemapper remapper = buildCodeEnvRemapper(ep, remappingSettings);
        // Picks the code-env remapper for this node type and applies it to each knowledge bank's
        // data-folder settings.
        executeKnowledgeBankDataRemapping("code env", remapper::remap);
    }

    protected void executeKnowledgeBankDataContainerExecRemapping(ExportedProject ep, ProjectRemappingSettings remappingSettings) throws IOException, DKUSecurityException {
        ContainerExecRemapper remapper = new ContainerExecRemapper(authCtx, remappingSettings, ep);
        // Rewrites container execution references in each knowledge bank's data-folder settings.
        executeKnowledgeBankDataRemapping("container exec", remapper::remapRetrievableKnowledge);
    }

    /**
     * Lists the target project's knowledge banks under a read transaction. For each, it opens the
     * kb.json file in the data folder of its current version, skips it if absent, and rewrites it
     * pretty-printed only when the remapper reports a change. Only these data-folder files are
     * written here; the listed bank definitions are not saved.
     */
    private void executeKnowledgeBankDataRemapping(String type, KnowledgeBankRemapper remapper) throws IOException, DKUSecurityException {
        List<RetrievableKnowledge> knowledgeBanks;
        try (Transaction t = transactionService.beginRead()) {
            knowledgeBanks = retrievableKnowledgeDAO.list(targetProjectKey);
        }

        for (RetrievableKnowledge kb: knowledgeBanks) {
            String version = RetrievableKnowledgeUtils.getCurrentVersionUnsafe(kb);
            File dataFolder = RetrievableKnowledgeUtils.getVersionFolder(kb, version);
            File kbSettingsFile = DKUApp.getFile(dataFolder, "kb.json");
            if (!kbSettingsFile.isFile()) {
                continue;
            }

            RetrievableKnowledge dataKb = JSON.parseFile(kbSettingsFile, RetrievableKnowledge.class);
            // The copy in the data folder may still carry exported identifiers. Taking the id and
            // project key from the listed bank lets the remapper see the target identity, and the
            // rewritten file keeps it.
            dataKb.id = kb.getId();
            dataKb.projectKey = kb.getProjectKey();
            if (remapper.remap(dataKb)) {
                logger.info("Remapped %s for knowledge bank %s within the data folder".formatted(type, dataKb.getId()));
                JSON.prettyToFile(dataKb, kbSettingsFile);
            }
        }
    }

    /**
     * Shared by every step of the importer and its subclasses, under the bundle import logger
     * name.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.bundles.import");

}
