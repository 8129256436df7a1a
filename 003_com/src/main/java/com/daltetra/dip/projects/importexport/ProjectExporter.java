/*
 * Writes one project into a zip archive and returns a result object that collects info messages.
 * export may first narrow the requested options under instance-wide restriction parameters and
 * runs a pre-export policy hook. It then opens the target file through a size-monitored stream and
 * a ZipWriteFS, stored in targetZipFS for the inherited export helpers. Inside one read
 * transaction it copies the configuration, builds the lists of objects whose data will be shipped,
 * and records connections and plugins. After that transaction closes, it gathers code envs and
 * container configs and writes each data kind in turn, moving progress from 1 to 20;
 * export-manifest.json is written last, and any failure deletes the partial archive.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.custompython.CustomJavaDatasetMeta;
import com.daltetra.dip.datasets.custompython.CustomPythonDatasetMeta;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetHandler;
import com.daltetra.dip.datasets.labeling.LabelsDatasetHandler;
import com.daltetra.dip.datasets.statsdb.StatsDBDatasetHandler;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.export.output.ExportToStream;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.controllers.ProjectImportExportController;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exports a project as a zip
 */
public class ProjectExporter extends ProjectExporterBase {

	private static final DKULogger logger = DKULogger.getLogger("dku.projects.export");



	/**
	 * The options exactly as the caller gave them; export derives the effective options from
	 * these, and areDataExportRestrictionsApplied compares against this field.
	 */
	private final ProjectExportOptions requestedExportOptions;
	/**
	 * Zip file written by export; it is opened without append, so any existing content is
	 * replaced, and it is deleted if export throws.
	 */
	private final File targetArchive;
	/**
	 * Filled by the autowire call in the constructor; its pre-export hook runs before the archive
	 * file is opened.
	 */
	@Autowired
	private CustomPolicyHooksRegistry customPolicyHooksRegistry;
	/**
	 * Also filled in the constructor; it supplies the Cobuild conversations to include when
	 * exportCobuildChats is set.
	 */
	@Autowired
	private CobuildConversationUIStoreService cobuildConversationUIStoreService;

	/**
	 * Equals the highest progress value export reports: it sets states 1.0 through 20.0 between
	 * stages.
	 */
	public static final int EXPORT_STEP_COUNT = 20;

	/**
	 * Fallback in megabytes for the dku.exports.project.maxSizeMB parameter, which caps the size
	 * of the monitored output stream.
	 */
	public static final int DEFAULT_EXPORT_MAX_SIZE_MB = 20000;

	/**
	 * Only stores the arguments, setting the inherited projectKey field; nothing is read or
	 * written until export or prepareExport is called.
	 */
	public ProjectExporter(AuthCtx authCtx, ProjectExportOptions exportOptions, String projectKey, File targetArchive)
			throws IOException {
		super(authCtx);

		requestedExportOptions = exportOptions;
		this.projectKey = projectKey;
		this.targetArchive = targetArchive;

		// Injects the @Autowired fields; without it they stay null and export fails at the policy
		// hook.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Fills a lighter ExportedProject with versions and connections only, without touching any
	 * file. The transaction-free gathering is deferred to the returned Callable, so the caller
	 * decides when and where it runs. Both phases fill the same instance, which the Callable
	 * returns.
	 */
	public Callable<ExportedProject> prepareExport() throws Exception {

		final ExportedProject ep = new ExportedProject();
		ep.originalProjectKey = projectKey;
		ep.generatedWithDSSVersion = ApplicationConfigurator.getDSSVersion().product_version;
		ep.generatedWithDSSConfVersion = ApplicationConfigurator.getDSSVersion().conf_version;

		// No result object is passed here, unlike in export where ret receives the messages.
		gatherUsedConnections(ep, null);

		return new Callable<ExportedProject>() {
			@Override
			public ExportedProject call() throws Exception {
				gatherUsedConnections_NT(ep, null);
				gatherUsedContainerExecConfs_NT(ep, null);
				return ep;
			}
		};
	}
	

	/**
	 * When applyDataExportRestrictions is false the requested options are used as they stand.
	 * Otherwise a narrowed copy is used, and the result carries an info message if anything was
	 * removed.
	 */
	public ProjectImportExportController.ProjectExportResult export(boolean applyDataExportRestrictions) throws Exception {
		ProjectExportOptions exportOptions = applyDataExportRestrictions
				? applyGlobalDataExportRestrictions(requestedExportOptions)
				: requestedExportOptions;

		// The policy hook gets its own short read transaction and runs before the output stream is
		// opened, so a hook that throws stops the export before any zip content is written.
		try (Transaction t = transactionService.beginRead()) {
			customPolicyHooksRegistry.onPreProjectExport(authCtx, projectKey, exportOptions);
		}

		ProjectImportExportController.ProjectExportResult ret = new ProjectImportExportController.ProjectExportResult();
		// Restrictions only add an info message; the export continues with the narrowed options.
		// Example: requested exportAllDatasets true with dku.exports.disableAllDatasetExports set
		// becomes false, the comparison differs, and the info is attached.
		if (applyDataExportRestrictions && areDataExportRestrictionsApplied(exportOptions)) {
			ret.withInfo(BundleCodes.INFO_BUNDLE_RESTRICTED_EXPORT_CAPABILITIES,
					"Export capabilities have been restricted by your administrator on this DSS instance. Some data might have been excluded from the generated export file");
		}

		// Unlike prepareExport, this manifest also records the effective options and whether the
		// caller is an admin; actualContent is assigned near the end, once the data stages have
		// filled it.
		final ExportedProject ep = new ExportedProject();
		ep.originalProjectKey = projectKey;
		ep.exportedWithOptions = exportOptions;
		ep.generatedWithDSSVersion = ApplicationConfigurator.getDSSVersion().product_version;
		ep.generatedWithDSSConfVersion = ApplicationConfigurator.getDSSVersion().conf_version;
		ep.exportedByAdmin = authCtx.isAdmin();
		BundleContentSummary contentSummary = new BundleContentSummary();

		// Each list gathers the objects whose data goes into the archive. Bulk flags fill a list
		// first, then explicit inclusions are appended, skipping entries already present as judged
		// by contains, that is by the element's equals.
		List<ProjectExportOptions.IncludedSavedModel> smToExport = new ArrayList<>();
		List<ProjectExportOptions.IncludedModelEvaluationStore> mesToExport = new ArrayList<>();
		List<ProjectExportOptions.IncludedLabelingTask> labelingTasksToExport = new ArrayList<>();
		List<ProjectExportOptions.IncludedDatasetData> datasetsToExport = new ArrayList<>();
		List<ProjectExportOptions.IncludedManagedFolder> mfToExport = new ArrayList<>();
		List<ProjectExportOptions.IncludedCodeStudio> codeStudioToExport = new ArrayList<>();
		List<ProjectExportOptions.IncludedKnowledgeBank> knowledgeBanksToExport = new ArrayList<>();
		List<ProjectExportOptions.IncludedPromptStudioHistory> promptStudioHistoriesToExport = new ArrayList<>();
		List<String> cobuildChatsToExport = new ArrayList<>();
		logger.info("Export with settings: " + JSON.prettyLog(exportOptions));
		// The cap is passed to the monitored stream; in the catch block any exception goes through
		// throwIfExportTooLarge before being rethrown.
		long maxFileSizeMB = DKUApp.getParams().getLongParam("dku.exports.project.maxSizeMB", DEFAULT_EXPORT_MAX_SIZE_MB);
		// Resources close in reverse order, so the zip is finished before the monitored and file
		// streams close.
		try (
				FileOutputStream fileOutputStream = new FileOutputStream(targetArchive, false);
				ExportToStream.MonitoredOutputStream monitoredStream = new ExportToStream.MonitoredOutputStream(fileOutputStream, maxFileSizeMB);
				ZipWriteFS zipWriteFS = new ZipWriteFS(monitoredStream)
		) {
			// Inherited export helpers write through targetZipFS, so it must be set before any of
			// them run.
			targetZipFS = zipWriteFS;

			// Config reads and list building share this one read transaction; the _T helpers are
			// called inside it and the _NT helpers only after it closes.
			try (Transaction t = transactionService.beginRead()) {

				// A missing or unreadable app manifest is not fatal: the allowed-missing
				// connection and code env lists simply stay unset.
				try {
					RelFile rf = new RelFile("projects", projectKey, "app-manifest.json");
					if (t.exists(rf)) {
						AppManifest manifest = t.readObject(rf, AppManifest.class);
						ep.allowedMissingConnections = manifest.allowedMissingConnections;
						ep.allowedMissingCodeEnvs = manifest.allowedMissingCodeEnvs;
					}
				} catch (Exception e) {
					logger.warn("Unable to get list of allowed missing connections from app manifest", e);
				}

				logger.info("Exporting config ...");
				// The second argument is the negation of exportNotebooksWithOutputs, the same flag
				// that later decides whether notebook outputs are exported.
				exportConfig(makeConfigCopyExcludeEditableDatasetsFilter(), !ep.exportedWithOptions.exportNotebooksWithOutputs,
						exportOptions.exportGitRepository, exportOptions.exportForNewBranch);

				// With exportSavedModels every saved model of the project is queued by id before
				// explicit inclusions are merged.
				if (exportOptions.exportSavedModels) {
					for (SavedModel sm : savedModelsDAO.list(projectKey)) {
						ProjectExportOptions.IncludedSavedModel ism = new ProjectExportOptions.IncludedSavedModel();
						ism.id = sm.id;
						smToExport.add(ism);
					}
				}
				if (!exportOptions.includedSavedModels.isEmpty()) {
					logger.info("Adding explicitly requested models");
					for (ProjectExportOptions.IncludedSavedModel sm : exportOptions.includedSavedModels) {
						if (!smToExport.contains(sm)) {
							smToExport.add(sm);
						}
					}
				}
				logger.info("Models to export: " + JSON.log(smToExport));

				if (exportOptions.exportModelEvaluationStores) {
					for (ModelEvaluationStore mes : modelEvaluationStoresDAO.list(projectKey)) {
						ProjectExportOptions.IncludedModelEvaluationStore imes = new  ProjectExportOptions.IncludedModelEvaluationStore();
						imes.id = mes.id;
						mesToExport.add(imes);
					}
				}
				if (!exportOptions.includedModelEvaluationStores.isEmpty()) {
					logger.info("Adding explicitly requested models");
					for (ProjectExportOptions.IncludedModelEvaluationStore mes : exportOptions.includedModelEvaluationStores) {
						if (!mesToExport.contains(mes)) {
							mesToExport.add(mes);
						}
					}
				}
				logger.info("Evaluation stores to export: " + JSON.log(mesToExport));

				// Code Studios used by webapps are always queued, whatever the flags; explicit
				// Code Studios are appended when not already present.
				codeStudioToExport.addAll(gatherIncludedCodeStudiosUsedByWebapps_T());
				if (!exportOptions.includedCodeStudios.isEmpty()) {
					logger.info("Adding explicitly requested Code Studios");
					for (ProjectExportOptions.IncludedCodeStudio ikub : exportOptions.includedCodeStudios) {
						if (!codeStudioToExport.contains(ikub)) {
							codeStudioToExport.add(ikub);
						}
					}
				}
				logger.info("Code Studios to export: " + JSON.log(codeStudioToExport));

				// Labeling tasks are listed here, but their explicit inclusions are merged further
				// down, after the Prompt Studio histories.
				if (exportOptions.exportLabelingTasks) {
					for (LabelingTask labelingTask : labelingTasksDAO.list(projectKey)) {
						ProjectExportOptions.IncludedLabelingTask includedLabelingTask = new ProjectExportOptions.IncludedLabelingTask();
						includedLabelingTask.id = labelingTask.id;
						labelingTasksToExport.add(includedLabelingTask);
					}
				}

				// Here the ids are appended to the options' own includedKnowledgeBanks list, and
				// that whole list then becomes the export list below without a duplicate check.
				if (exportOptions.exportKnowledgeBanks) {
					for (RetrievableKnowledge retrievableKnowledge : retrievableKnowledgeDAO.list(projectKey)) {
						ProjectExportOptions.IncludedKnowledgeBank irk = new ProjectExportOptions.IncludedKnowledgeBank();
						irk.id = retrievableKnowledge.id;
						exportOptions.includedKnowledgeBanks.add(irk);
					}
				}
				if (!exportOptions.includedKnowledgeBanks.isEmpty()) {
					logger.info("Adding explicitly requested knowledge banks");
					knowledgeBanksToExport.addAll(exportOptions.includedKnowledgeBanks);
				}
				logger.info("Knowledge banks to export: " + JSON.log(knowledgeBanksToExport));

				// Each prompt of each Prompt Studio becomes one entry holding the studio name,
				// studio id and prompt id, appended to the options list as for knowledge banks.
				if (exportOptions.exportPromptStudioHistories) {
					for (PromptStudio promptStudio : promptStudioDAO.list(projectKey)) {
						for (PromptStudio.PromptStudioPrompt promptStudioPrompt : promptStudio.prompts) {
							ProjectExportOptions.IncludedPromptStudioHistory includedPromptStudioHistory = new ProjectExportOptions.IncludedPromptStudioHistory();
							includedPromptStudioHistory.promptStudioName = promptStudio.name;
							includedPromptStudioHistory.promptStudioId = promptStudio.id;
							includedPromptStudioHistory.promptId = promptStudioPrompt.id;
							exportOptions.includedPromptStudiosHistories.add(includedPromptStudioHistory);
						}
					}
				}
				if (!exportOptions.includedPromptStudiosHistories.isEmpty()) {
					logger.info("Adding explicitly requested Prompt Studio Histories");
					promptStudioHistoriesToExport.addAll(exportOptions.includedPromptStudiosHistories);
				}
				logger.info("Prompt Studio Histories to export: " + JSON.log(promptStudioHistoriesToExport));

				if (!exportOptions.includedLabelingTasks.isEmpty()) {
					logger.info("Adding explicitly requested labeling tasks");
					for (ProjectExportOptions.IncludedLabelingTask labelingTask : exportOptions.includedLabelingTasks) {
						if (!labelingTasksToExport.contains(labelingTask)) {
							labelingTasksToExport.add(labelingTask);
						}
					}
				}
				logger.info("Labeling tasks to export: " + JSON.log(labelingTasksToExport));

				// The graph includes orphan items and is used to tell whether a dataset or folder
				// is a source of the flow.
				FlowGraph projectGraph = graphService.getProjectGraphWithOrphansUnsafe(projectKey, false);
				// For each dataset the exclusion rules are checked first, then the first matching
				// flag queues it; a dataset matching no flag is left out unless it is explicitly
				// included below.
				for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
					ProjectExportOptions.IncludedDatasetData idd = new ProjectExportOptions.IncludedDatasetData();
					idd.name = sd.name;
					// fd is null when the graph has no node for the dataset; only the
					// input-datasets rule uses it, and it checks for null.
					FlowDataset fd = projectGraph.getDataset(projectKey, sd.name);
					// Skip datasets whose data is never exported
					if (
							(sd.partitioning != null && sd.partitioning.getDimensionNames().size() > 0)
									|| (sd.type.equals(JobsdbDatasetHandler.META.getType()))
									|| (sd.type.equals(StatsDBDatasetHandler.META.getType()))
									|| (DatasetInspector.isHive(sd))
									|| (DatasetInspector.isSQL(sd) && !DatasetInspector.isSQLTable(sd)) // Filter out SQL views and query datasets
									|| (sd.type.equals(BuiltinFSDatasets.FILES_IN_FOLDER_META.getType()))
									|| (sd.type.equals(LabelsDatasetHandler.META.getType()))
									|| (sd.type.startsWith("Sample_"))
							) {
						continue;
					}
					// Plugin dataset types whose meta reports not writable are skipped too; types
					// for which hasParamsClass is false bypass this check.
					if(DatasetHandlerFactory.hasParamsClass(sd.type)){
						DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(sd.type);
						if((meta instanceof CustomPythonDatasetMeta && !((CustomPythonDatasetMeta)meta).isWritable()) || (meta instanceof CustomJavaDatasetMeta && !((CustomJavaDatasetMeta)meta).isWritable())){
							continue;
						}
					}

					// The branches are tried in order, so each dataset is added at most once here.
					// Example: an UploadedFiles dataset with exportAllDatasets false and
					// exportUploads true is added by the third branch.
					if (exportOptions.exportAllDatasets) {
						datasetsToExport.add(idd);
					} else if (exportOptions.exportManagedFS && sd.managed && sd.type.equals("Filesystem")) {
						datasetsToExport.add(idd);
					} else if (exportOptions.exportUploads && sd.type.equals("UploadedFiles")) {
						datasetsToExport.add(idd);
					} else if (exportOptions.exportAllInputDatasets && fd != null && FlowGraph.isSource(fd)) {
						datasetsToExport.add(idd);
					} else if (exportOptions.exportEditableDatasets && sd.type.equals(InlineDatasetHandler.META.getType())) {
						datasetsToExport.add(idd);
					}
				}

				// Explicit dataset inclusions are appended as they are and do not pass through the
				// exclusion checks above.
				if (!exportOptions.includedDatasetsData.isEmpty()) {
					logger.info("Adding explicitly requested datasets");
					for (ProjectExportOptions.IncludedDatasetData ds : exportOptions.includedDatasetsData) {
						if (!datasetsToExport.contains(ds)) {
							datasetsToExport.add(ds);
						}
					}
				}
				// Names are collected only for the log line.
				List<String> names = new ArrayList<>();
				for (ProjectExportOptions.IncludedDatasetData id : datasetsToExport) {
					names.add(id.name);
				}
				logger.infoV("Exporting datasets: %s", StringUtils.join(names, ", "));

				// Folders are looked up in the graph under projectKey plus a dot plus the folder
				// id. exportManagedFolders queues every folder; otherwise
				// exportAllInputManagedFolders queues only flow sources.
				for (ManagedFolder mf : managedFolderDAO.listUnsafe(projectKey)) {
					FlowComputable fc = projectGraph.getComputable(projectKey + "." + mf.id);
					ProjectExportOptions.IncludedManagedFolder imf = new ProjectExportOptions.IncludedManagedFolder();
					imf.id = mf.id;
					if (exportOptions.exportManagedFolders) {
						mfToExport.add(imf);
					} else if (exportOptions.exportAllInputManagedFolders && fc != null && FlowGraph.isSource(fc)) {
						mfToExport.add(imf);
					}
				}
				if (!exportOptions.includedManagedFolders.isEmpty()) {
					logger.info("Adding explicitly requested folders");
					for (ProjectExportOptions.IncludedManagedFolder mf : exportOptions.includedManagedFolders) {
						if (!mfToExport.contains(mf)) {
							mfToExport.add(mf);
						}
					}
				}
				logger.info("Folders to export: " + JSON.log(mfToExport));

				// Connections are gathered again, this time passing ret, as for the _NT calls
				// after the transaction.
				gatherUsedConnections(ep, ret);
				if(exportOptions.exportForeignObjectsReferences) {
					gatherUsedForeignObjects(projectGraph, ep);
				}
				// Manual plugin info replaces detection only when the flag is set and the info is
				// non-null; otherwise installed plugins are gathered.
				if (exportOptions.useManualPluginsInfo && exportOptions.manualPluginsInfo != null) {
					ep.exportedWithPlugins = exportOptions.manualPluginsInfo;
				} else {
					gatherInstalledPlugins(ep);
				}

				gatherCodeStudioTemplates_T(ep);

			}

			// These run after the read transaction has closed.
			gatherUsedConnections_NT(ep, ret);
			gatherUsedCodeEnvs_NT(ep, ret, true);
			gatherUsedContainerExecConfs_NT(ep, ret);

			logger.info("Datasets to export: " + JSON.log(datasetsToExport));

			if (exportOptions.exportAnalysisModels) {
				logger.info("Exporting ALL models from analysis ...");
				contentSummary.allAnalysisData = true;
				exportAllAnalysisData();
			}

			// Cobuild conversations are listed now but written only at the end, after
			// actualContent has been assigned.
			if (exportOptions.exportCobuildChats) {
				cobuildChatsToExport = new ArrayList<>(cobuildConversationUIStoreService.listConversationsForProjectExport(authCtx, projectKey));
			}

			// Progress advances one unit per stage, matching EXPORT_STEP_COUNT, even for stages
			// whose flag is off and which write nothing.
			FutureProgress.updateState(1.0);

			exportSavedModelsData(smToExport, contentSummary, ret);

			FutureProgress.updateState(2.0);

			exportModelEvaluationStoresData(mesToExport, contentSummary, ret);

			FutureProgress.updateState(3.0);

			exportDatasetsData(datasetsToExport, exportOptions.exportDatasetResources, contentSummary, ret);

			FutureProgress.updateState(4.0);

			exportManagedFoldersData(mfToExport, contentSummary, ret);

			FutureProgress.updateState(5.0);

			exportCodeStudiosData(codeStudioToExport, contentSummary, ret);

			FutureProgress.updateState(6.0);

			exportKnowledgeBankData(knowledgeBanksToExport, contentSummary, ret);

			FutureProgress.updateState(7.0);

			exportLabelingTasksData(labelingTasksToExport, contentSummary, ret);

			FutureProgress.updateState(8.0);

			// Timelines are exported without any option check.
			exportTimelines();

			FutureProgress.updateState(9.0);

			if (exportOptions.exportInsightsData) {
				contentSummary.insightsData = true;
				exportInsightsData();
			}

			FutureProgress.updateState(10.0);

			logger.info("Exporting reports data ...");
			// Reports, report exports, wiki, discussions and experiment tracking data are always
			// exported, without any option check.
			exportReportsData();

			FutureProgress.updateState(11.0);

			logger.info("Exporting reports exports data ...");
			exportReportExportsData();

			FutureProgress.updateState(12.0);

			logger.info("Exporting wiki data ...");
			exportWikiData();

			FutureProgress.updateState(13.0);

			logger.info("Exporting discussion data...");
			exportDiscussionsData();

			FutureProgress.updateState(14.0);

			logger.info("Exporting experiment tracking data...");
			exportExperimentTrackingData();

			FutureProgress.updateState(15.0);

			logger.info("Exporting project resources...");
			if (ep.exportedWithOptions.exportProjectResources) {
				exportProjectResources();
			}

			FutureProgress.updateState(16.0);

			logger.info("Exporting notebooks cells outputs...");
			if (ep.exportedWithOptions.exportNotebooksWithOutputs) {
				exportNotebooksWithOutputs();
			}

			FutureProgress.updateState(17.0);

			if (exportOptions.exportAgentReviews) {
				logger.info("Exporting agent reviews tests...");
				exportAgentReviewsTestsData();
			}

			FutureProgress.updateState(18.0);

			exportPromptStudioHistories(promptStudioHistoriesToExport, contentSummary, ret);

			FutureProgress.updateState(19.0);
			// contentSummary has been filled by the data stages above and is attached before the
			// manifest is written.
			ep.actualContent = contentSummary;

			if (!cobuildChatsToExport.isEmpty()) {
				logger.info("Exporting Cobuild Chats...");
				exportCobuildChats(cobuildChatsToExport);
			}

			FutureProgress.updateState(20.0);

			// The manifest is the last entry written to the zip, under its own progress label.
			try (FutureProgress.AutocloseableFutureProgressState f = FutureProgress.pushAutoCloseableState("Creating export archive")) {
				logger.info("Finalizing export ...");
				targetZipFS.writeObject("export-manifest.json", ep);
			}
		} catch (Exception e) {
			// Every failure, whether from the size cap or anything else, removes the partial file
			// before the exception propagates.
			DKUFileUtils.delete(targetArchive);
			// A size-limit failure is rethrown in its own form; any other exception continues as
			// it is.
			throwIfExportTooLarge(e);
			throw e;
		}

		return ret;
	}

	/**
	 * Works on a JSON deep copy, so the caller's options are never modified. The settings nest:
	 * disableAllExports implies the data switch, which implies the dataset and Cobuild switches.
	 * Flags and inclusion lists can only be cleared here, never set.
	 */
	private ProjectExportOptions applyGlobalDataExportRestrictions(ProjectExportOptions options)
			throws Exception {
		ProjectExportOptions result = JSON.parse(JSON.json(options), ProjectExportOptions.class);

		Params params = ApplicationConfigurator.getParams();
		// This check comes first and rejects the whole export, whereas the switches below only
		// narrow it.
		if (params.getBoolParam("dku.exports.disableProjectExports", false)) {
			throw new UnauthorizedException("Project exports have been forbidden by your administrator", "project-export-forbidden");
		}
		// Example: with only dku.exports.disableAllDataExports true, disableAllData,
		// disableAllDataset and disableCobuildChats become true while disableAll stays false.
		boolean disableAll = params.getBoolParam("dku.exports.disableAllExports", false);
		boolean disableAllData = disableAll || params.getBoolParam("dku.exports.disableAllDataExports", false);
		boolean disableAllDataset = disableAllData || params.getBoolParam("dku.exports.disableAllDatasetExports", false);
		boolean disableCobuildChats = disableAllData || params.getBoolParam("dku.exports.disableProjectExportCobuildChats", false);

		// Combining with the negation can only turn a true flag false. Managed folder flags follow
		// the data switch, not the dataset switch.
		result.exportUploads &= !disableAllDataset;
		result.exportAllInputDatasets &= !disableAllDataset;
		result.exportAllInputManagedFolders &= !disableAllData;
		result.exportAllDatasets &= !disableAllDataset;
		result.exportManagedFolders &= !disableAllData;
		result.exportManagedFS &= !disableAllDataset;
		result.exportCobuildChats &= !disableCobuildChats;
		if (disableAllDataset) {
			result.includedDatasetsData.clear();
		}
		if (disableAllData) {
			result.includedManagedFolders.clear();
		}

		return result;
	}

	/**
	 * These seven flags and the sizes of the two inclusion lists are compared. Because the
	 * restrictions only clear them, any difference means something the user requested was turned
	 * off.
	 */
	private boolean areDataExportRestrictionsApplied(ProjectExportOptions options) {
		// Compares the given options with the requestedExportOptions field, so it is meaningful
		// only for options derived from that field. Example: three requested dataset inclusions
		// cleared to zero differ in size and return true.
		return options.exportUploads != requestedExportOptions.exportUploads ||
				options.exportAllInputDatasets != requestedExportOptions.exportAllInputDatasets ||
				options.exportAllInputManagedFolders != requestedExportOptions.exportAllInputManagedFolders ||
				options.exportAllDatasets != requestedExportOptions.exportAllDatasets ||
				options.exportManagedFolders != requestedExportOptions.exportManagedFolders ||
				options.exportManagedFS != requestedExportOptions.exportManagedFS ||
				options.exportCobuildChats != requestedExportOptions.exportCobuildChats ||
				options.includedDatasetsData.size() != requestedExportOptions.includedDatasetsData.size() ||
				options.includedManagedFolders.size() != requestedExportOptions.includedManagedFolders.size();
	}
}
