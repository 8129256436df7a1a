/*
 * Imports a project from an export archive, either a zip file or an already-extracted folder, into
 * a new project key in two passes. importProject unzips the archive, checks the manifest and the
 * key, and migrates old formats. It then replays the whole config inside a write transaction that
 * it never commits, running connection, code-env and container-exec remapping checks and
 * collecting their messages; any fatal message ends the import there. A second, committed write
 * transaction imports the config again, applies the remappings, resets ownership, permissions,
 * sharing, tags and Git state, and disables scenarios. After that commit, data outside the config
 * is copied according to the manifest version, then best-effort NoFail remappings run whose errors
 * are only logged; prepareImport separately pairs what an extracted archive uses with what this
 * node offers for remapping.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.badges.ApiServiceTypeBadgesService;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.ProjectLibrariesEditionService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.UsedContainerExec;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.twitter.TwitterDatasetConfig;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionList;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.experimenttracking.ExperimentTrackingExportData;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.projects.ProjectCodes;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.importexport.model.BundleContentSummary;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.recipes.ManagedDatasetConnection;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.webapps.backend.WebAppBackendRestartThread;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the state of one import: the source archive, the settings, and values found along the way
 * (target key, conf version, extraction folder). Later steps read these fields, so the order of
 * calls inside importProject matters.
 */
public class ProjectImporter extends ProjectImporterBase {

	/**
	 * Values of importSettings.importType. The create value adds the project to a folder without
	 * the permission check; the upgrade value skips folder handling, the import tag and webapp
	 * backend restarts, and saves the project as an UPGRADE edit.
	 */
	public static final String IMPORT_TYPE__BUSINESS_APP_CREATE = "BUSINESS_APP";
	public static final String IMPORT_TYPE__BUSINESS_APP_UPGRADE = "BUSINESS_APP_UPGRADE";

	/**
	 * Used only when an app template's manifest is saved again, passed to
	 * saveAppTemplateManifestForProject; the three-argument constructor sets it to false.
	 */
	private boolean isFromTrustedSource;
	/**
	 * Either a zip archive, which importProject extracts to a temp folder, or an already-extracted
	 * folder read in place; prepareImport only ever reads it as a folder.
	 */
	private File archiveFile;
	private ProjectImportSettings importSettings;
	/**
	 * Stays null when a branch is created or when the manifest's conf version does not parse as an
	 * integer; importDiscussionsData rewrites article ids only when it is set and below 6000.
	 */
	private Integer confVersion = null;

	/**
	 * These services are filled in by the SpringUtils autowire call at the end of the constructor,
	 * so they are null until that call returns.
	 */
	@Autowired
	private ScenariosService scenariosService;

	@Autowired
	private TaggingService taggingService;

	@Autowired
	private DesignNodeCodeEnvsService codeEnvsService;

	@Autowired
	private JupyterService jupyterService;

	@Autowired
	private DiscussionsService discussionsService;

	@Autowired
	private WikisService wikisService;

	@Autowired
	protected WebAppsDAO webAppsDAO;

	@Autowired
	protected ReportsDAO reportsDAO;

	@Autowired
	protected LambdaServicesDAO lambdaServicesDAO;

	@Autowired
	protected SavedModelsDAO savedModelsDAO;

	@Autowired
	protected ArticlesDAO articlesDAO;

	@Autowired
	private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

	@Autowired
	private ProjectFoldersService projectFoldersService;

	@Autowired
	private ProjectLibrariesEditionService projectLibrariesEditionService;

	@Autowired
	private ArticlesCacheService articlesCacheService;

	@Autowired
	private AppsService appsService;

	@Autowired
	private ExperimentTrackingService experimentTrackingService;

	@Autowired
	private PromptStudioDAO promptStudioDAO;

	@Autowired
	private AgentToolsDAO agentToolsDAO;

	@Autowired
	private ProjectsJGitService projectsGitService;

	@Autowired
	private ProjectTypeBadgesService projectTypeBadgesService;

	@Autowired
	private ApiServiceTypeBadgesService apiServiceTypeBadgesService;

	/**
	 * Seeds targetProjectKey from the settings; a null key is later replaced by the manifest's
	 * original key. autowire runs last, so no injected service may be used before it.
	 */
	public ProjectImporter(AuthCtx authCtx, File archiveFile, ProjectImportSettings importSettings, boolean isFromTrustedSource) {
		super(authCtx);
		this.importSettings = importSettings;
		this.targetProjectKey = importSettings.targetProjectKey;
		this.archiveFile = archiveFile;
		this.isFromTrustedSource = isFromTrustedSource;
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Same as the four-argument form, with isFromTrustedSource set to false.
	 */
	public ProjectImporter(AuthCtx authCtx, File archiveFile, ProjectImportSettings importSettings) {
		this(authCtx, archiveFile, importSettings, false);
	}

	/**
	 * Options chosen by the caller. importType selects special handling: business app create or
	 * upgrade, DUPLICATED, the app instantiation tag name, or null for a plain import. remapping
	 * drives all three remappers, and createBranch switches off several resets.
	 */
	@UIModel
	public static class ProjectImportSettings {
		/**
		 * Null means the manifest's originalProjectKey is used; any other non-empty value must
		 * consist only of letters, digits and underscores.
		 */
		public String targetProjectKey;
		public String importType;
		/**
		 * Created by default, so importProject reads remapping flags such as
		 * enableContainerExecRemapping without a null test.
		 */
		public ProjectRemappingSettings remapping = new ProjectRemappingSettings();
		/**
		 * Folder that addProjectToFolder places the project in; for a business app creation it is
		 * asserted to be null.
		 */
		public String targetProjectFolderId;
		/**
		 * When true, API keys are not regenerated, permissions and owner are kept, no import tag
		 * is added, and flow zone descriptions are left as exported.
		 */
		public boolean createBranch = false;
		public String targetProjectName;
	}

	/**
	 * Collects messages from both passes. The success flag is set only after the committed
	 * transaction, so an early return on fatal messages leaves it unset.
	 */
	public static class ProjectImportResult extends InfoMessage.InfoMessages {
		/**
		 * The key actually used, which comes from the manifest when the settings left it null.
		 */
		public String usedProjectKey;
		/**
		 * Whether AutoMigrator rewrote the extracted content into the current format.
		 */
		public boolean neededAMigration;
		public List<DatasetConnectionUtils.UsedConnection> usedConnections = new ArrayList<DatasetConnectionUtils.UsedConnection>();
	}

	/**
	 * Runs the whole import. user opens the committed transaction and lists notebooks, while the
	 * constructor's authCtx drives the check transaction, the remappers and scenario saves. It
	 * returns early, with fatal messages and no success flag, when checks fail; the extraction
	 * folder is deleted in the finally block whenever this method created it.
	 */
	public ProjectImportResult importProject(AuthCtx user) throws Exception {
		ProjectImportResult ret = new ProjectImportResult();
		try {
			try (FutureProgress.AutocloseableFutureProgressState zipping = FutureProgress.pushAutoCloseableState("Unzipping")) {
				// note: this is not run as root, since we do nothing fancy
				// ACL-wise

				// 1/ Unzip
				if (archiveFile.isFile()) {
					// Extracting into a fresh temp folder and setting deleteImportSourceDirectory
					// lets the outer finally remove it once the import ends, whatever the outcome.
					importSourceDirectory = DSSTempUtils.getTempFolder("project-import", archiveFile.getName());
					deleteImportSourceDirectory = true;
					logger.info("Unarchiving to " + importSourceDirectory);
					ZipUnzipDir.extractFolder(archiveFile, importSourceDirectory, false);
				} else if (archiveFile.isDirectory()) {
					// An already-extracted folder is used in place and is not flagged for deletion
					// here, so it survives the import.
					importSourceDirectory = archiveFile;
				} else {
					throw new IOException("Import source `" + archiveFile + "` does not exist");
				}

				// The manifest at the root is the only shape test; a folder without it fails with
				// ERR_PROJECT_INVALID_ARCHIVE before any transaction starts.
				if (!importFile("export-manifest.json").isFile()) {
					throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "This does not look like a DSS project archive");
				}
			}

			// 2/ Fixup project dir
			fixupUnzippedProject(importSourceDirectory);

			// The Importing progress state spans the rest of the work: both transactions and the
			// data copy that follows the commit.
			try (FutureProgress.AutocloseableFutureProgressState importing = FutureProgress.pushAutoCloseableState("Importing")) {
				// Parsed after fixupUnzippedProject, so a subclass can adjust the extracted files
				// first; the same ep is then passed to the migrator and to
				// readAdditionalExportManifest.
				ExportedProject ep = JSON.parseFile(importFile("export-manifest.json"), ExportedProject.class);

				// An upgrade of a business app instance changes later steps: no import tag, the
				// UPGRADE edit subtype, no folder handling and no webapp backend restart.
				boolean upgradeBusinessAppInstance = ProjectImporter.IMPORT_TYPE__BUSINESS_APP_UPGRADE.equals(importSettings.importType);

				// Stays false when a branch is created and for manifests whose conf version is
				// below 17 or does not parse.
				boolean needToRegenerateAPIKeys = false;

				if (!importSettings.createBranch) {
					// Projects exported with conf version 17 or later get their local project keys regenerated
					try {
						// If the value is missing or not numeric, parseInt throws before
						// confVersion is assigned, so the warning is logged and keys are kept. For
						// example "16" keeps the keys, while "17" or "18" sets
						// needToRegenerateAPIKeys.
						confVersion = Integer.parseInt(ep.generatedWithDSSConfVersion);
						if(confVersion >= 17) {
							logger.info("Exported from conf version >= 17, regenerating local project keys");
							needToRegenerateAPIKeys = true;
						}
					} catch(Exception e) {
						logger.warn("Failed to check if should regenerate project keys", e);
					}
				}


				// A null key falls back to the exported project's original key, so importing the
				// same archive twice on one instance stops at the already-used check below.
				if (this.targetProjectKey == null){
					this.targetProjectKey = ep.originalProjectKey;
				}
				logger.info("Importing to project key " + this.targetProjectKey);

				// Set before the key checks, so an early return on fatal messages still reports
				// the key that was tried.
				ret.usedProjectKey = this.targetProjectKey;

				// Null or empty keys skip this pattern test; otherwise only ASCII letters, digits
				// and underscores pass. For example SALES_Q1 passes, and sales-q1 fails on the
				// hyphen.
				if (this.targetProjectKey != null && !this.targetProjectKey.isEmpty() && !Pattern.matches("^[A-Za-z_0-9]+$", this.targetProjectKey)) {
					throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_PROJECT_KEY, "Invalid project key '" + this.targetProjectKey + "'. Project key should only contains letters and digits.");
				}

				try (Transaction t = transactionService.beginRead()) {
					// An existing projects/<key> config directory means the key is taken; this is
					// read in a read-only transaction before anything is written.
					if (t.exists(new RelFile("projects", this.targetProjectKey))) {
						throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_PROJECT_KEY, "Project key " + this.targetProjectKey + " is already used. Please check that you have not already imported this project.");
					}
				}

				// 3/ Migrate if needed
				AutoMigrator migrator = new AutoMigrator(importSourceDirectory, ep);
				// Migration rewrites the extracted files in place, before any config is read from
				// them into a transaction.
				ret.neededAMigration = migrator.migrateIfNeeded();

				// 3.5/ Read optional external metadata
				// This has to be done *after* the migrator
				readAdditionalExportManifest(ep, importSourceDirectory);

				// 4/ Check
				try (RWTransaction rwt = transactionService.beginNonCommittableWriteAsLoggedInUser(authCtx)) {
					// The check pass imports everything into a write transaction that is never
					// committed, so the DAOs below list the imported objects of the target key.
					logger.info("Doing test config import");
					importWholeConfig();

					logger.info("Checking remapping");

					// Each check returns messages instead of throwing. In the loops below, an
					// exception from a check is wrapped into ERR_PROJECT_INVALID_ARCHIVE naming
					// the object, which aborts the whole import.
					ConnectionRemapper connectionRemapper = new ConnectionRemapper(authCtx, null, importSettings.remapping,
							ep);
					// Dataset
					for (SerializedDataset sd : datasetsDAO.list(targetProjectKey)) {
						// Dataset checks are the only ones not wrapped in a try, so their
						// exceptions propagate as thrown, without the object name.
						ret.messages.addAll(connectionRemapper.checkRemapDataset(sd));
						Dataset ds = Dataset.fromSerializedUnsafe(sd);
						// Datasets that qualify are registered in the never-built cache during
						// this check pass; no other step in this class feeds that cache.
						if (neverBuiltComputablesCacheService.canBeAdded(ds)) {
							neverBuiltComputablesCacheService.add(new TaggableObjectsService.TaggableObjectRef(sd));
						}
					}
					// Streaming endpoints
					for(StreamingEndpoint se: streamingEndpointsDAO.list(targetProjectKey)) {
						try {
							ret.messages.addAll(connectionRemapper.checkRemapStreamingEndpoint(se));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Streaming endpoint: " + se.id, e);
						}
					}

					// ML
					for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(this.targetProjectKey, null)) {
						// ML tasks are listed per analysis, using the project key stored in each
						// analysis's own params.
						for (MLTask mlTask : analysisCRUDService.listRawMLTasks(acp.projectKey, acp.id)) {
							try {
								ret.messages.addAll(connectionRemapper.checkRemapMLTask(mlTask));
							} catch (Exception e) {
								throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Analysis: " + acp.name, e);
							}
						}
					}

					for (SavedModel sm : savedModelsDAO.list(this.targetProjectKey)) {
						try {
							// Unlike the other checks, the saved model check also receives the
							// extraction folder.
							ret.messages.addAll(connectionRemapper.checkRemapSavedModel(importSourceDirectory, sm));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Saved model: " + sm.id, e);
						}
					}

					// SQL Notebooks
					for (SQLNotebook notebook : sqlNotebooksDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(connectionRemapper.checkRemapNotebook(notebook));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid SQL notebook: " + notebook.name, e);
						}
					}

					// Search Notebooks
					for (SearchNotebook notebook : searchNotebooksDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(connectionRemapper.checkRemapNotebook(notebook));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Search notebook: " + notebook.name, e);
						}
					}

					// Folders
					for(ManagedFolder folder : managedFolderDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(connectionRemapper.checkRemapManagedFolder(folder));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Managed Folder: " + folder.name, e);
						}
					}

					// Recipe
					for (SerializedRecipe sr : recipesDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(connectionRemapper.checkRemapRecipe(sr));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Recipe: " + sr.name, e);
						}
					}

					// Scenario
					for (Scenario sr : scenariosDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(connectionRemapper.checkRemapScenario(sr));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Scenario: " + sr.name, e);
						}
					}

					for(LambdaService sr : lambdaServicesDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(connectionRemapper.checkRemapLambdaService(sr));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid API service: " + sr.name, e);
						}
					}

					// Knowledge Banks
					for(RetrievableKnowledge rk : retrievableKnowledgeDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(connectionRemapper.checkRetrievableKnowledge(rk));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid knowledge bank: " + rk.name, e);
						}
					}

					for(PromptStudio ps : promptStudioDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(connectionRemapper.checkPromptStudio(ps));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid prompt studio: " + ps.name, e);
						}
					}

					for(AgentTool at : agentToolsDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(connectionRemapper.checkAgentTool(at));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid agent tool: " + at.getDisplayName(), e);
						}
					}


					// Code-env
					AbstractCodeEnvRemapper codeEnvRemapper = buildCodeEnvRemapper(ep);
					// On the automation-node remapper, versioned envs are prepared for the
					// original and target keys before any checkRemap call below.
					if (codeEnvRemapper instanceof AutomationNodeCodeEnvRemapper) {
						((AutomationNodeCodeEnvRemapper) codeEnvRemapper).prepareVersionedEnvs(ep.originalProjectKey, this.targetProjectKey);
					}

					// The project object is checked first, then each object type that can
					// reference a code env; recipes and datasets are listed again from the same
					// uncommitted import.
					ret.messages.addAll(codeEnvRemapper.checkRemap(projectsDAO.getMandatoryUnsafe(this.targetProjectKey)));
					for (SerializedRecipe sr : recipesDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(sr));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Recipe: " + sr.name, e);
						}
					}
					for (SerializedDataset sd : datasetsDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(sd));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Dataset: " + sd.name, e);
						}
					}
					// Notebooks are listed as the caller's user here, but with a null user in the
					// container-exec checks below.
					for (JupyterUtils.JupyterNotebookListEntry nbk : jupyterService.listUnsafe(user, this.targetProjectKey)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(nbk));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Notebook: " + nbk.name, e);
						}
					}
					for (Scenario scenario : scenariosService.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(scenario));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Scenario: " + scenario.name, e);
						}
					}
					for (WebApp webApp : webAppsDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(webApp));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid WebApp: " + webApp.name, e);
						}
					}
					for (Report report : reportsDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(report));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Report: " + report.name, e);
						}
					}
					for (LambdaService service : lambdaServicesDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(service));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid API Service: " + service.name, e);
						}
					}
					for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(this.targetProjectKey, null)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(acp));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Analysis: " + acp.name, e);
						}
					}
					for (SavedModel sm : savedModelsDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(sm));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Saved Model: " + sm.id, e);
						}
					}
					for (RetrievableKnowledge rk : retrievableKnowledgeDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(rk));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid knowledge bank: " + rk.name, e);
						}
					}
					for(AgentTool agentTool : agentToolsDAO.list(this.targetProjectKey)) {
						try {
							ret.messages.addAll(codeEnvRemapper.checkRemap(agentTool));
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid agent tool: " + agentTool.getDisplayName(), e);
						}
					}

					// Container exec
					if (importSettings.remapping.enableContainerExecRemapping) {
						ContainerExecRemapper containerExecRemapper = new ContainerExecRemapper(authCtx, importSettings.remapping, ep);
						ret.messages.addAll(containerExecRemapper.checkRemapProject(projectsDAO.getMandatoryUnsafe(this.targetProjectKey)));
						// Each recipe is checked twice, once on its definition and once on its
						// payload.
						for (SerializedRecipe sr : recipesDAO.listUnsafe(this.targetProjectKey)) {
							try {
								ret.messages.addAll(containerExecRemapper.checkRemapRecipe(sr));
								ret.messages.addAll(containerExecRemapper.checkRemapPayloadRecipe(sr));
							} catch (Exception e) {
								throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Recipe: " + sr.name, e);
							}
						}
						// Notebooks are listed with a null user, and the target key is passed
						// explicitly to the checker.
						for (JupyterUtils.JupyterNotebookListEntry listEntry : jupyterService.listUnsafe(null, this.targetProjectKey)) {
							try {
								ret.messages.addAll(containerExecRemapper.checkRemapNotebooks(listEntry, this.targetProjectKey));
							} catch (Exception e) {
								throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Notebook: " + listEntry.name, e);
							}
						}
						for (WebApp webApp : webAppsDAO.listUnsafe(this.targetProjectKey)) {
							try {
								ret.messages.addAll(containerExecRemapper.checkRemapWebApp(webApp));
							} catch (Exception e) {
								throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid WebApp: " + webApp.name, e);
							}
						}
						for (RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(this.targetProjectKey)) {
							try {
								ret.messages.addAll(containerExecRemapper.checkRetrievableKnowledge(rk));
							} catch (Exception e) {
								throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid knowledge bank: " + rk.name, e);
							}
						}
						for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(this.targetProjectKey, null)) {
							try {
								ret.messages.addAll(containerExecRemapper.checkRemapAnalysis(acp));
							} catch (Exception e) {
								throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Analysis: " + acp.name, e);
							}
						}
						for (SavedModel sm : savedModelsDAO.listUnsafe(this.targetProjectKey)) {
							try {
								ret.messages.addAll(containerExecRemapper.checkRemapSavedModels(sm));
							} catch (Exception e) {
								throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid Saved Model: " + sm.id, e);
							}
						}
						// Agent tools are listed with list, while the other container-exec loops
						// use the listUnsafe variants.
						for(AgentTool agentTool : agentToolsDAO.list(this.targetProjectKey)) {
							try {
								ret.messages.addAll(containerExecRemapper.checkRemapAgentTool(agentTool));
							} catch (Exception e) {
								throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid agent tool: " + agentTool.getDisplayName(), e);
							}
						}
					} else {
						logger.info("Skipping check of container exec remapping.");
					}

					// Connection remapping is applied inside the uncommitted transaction only when
					// the checks so far produced no messages of any severity. With even one
					// warning, the plugin check below runs against unremapped objects.
					if (ret.messages.size() == 0) {
						// execute mapping before plugin check,
						// because partial remapping will fail the check
						executeConnectionRemapping(ep, ret);

						// The writability of remapped connections is checked only for v3
						// manifests, and only after remapping.
						if (ep.manifestVersion == 3) {
							v3CheckConnectionsWritability(ep, ret);
						}
					}

					// The plugin and code studio checks run whatever the remapping outcome, adding
					// to the same message list.
					checkPlugins(ep.exportedWithPlugins, this.targetProjectKey, ret);

					// Code Studios
					checkCodeStudioTemplates(ep, ret);


					// Each wiki article's forbidden uploads become warning messages naming the
					// attachment and the article; a failure while listing them aborts the import
					// as an invalid archive.
					for (Article article : articlesDAO.listUnsafe(this.targetProjectKey)) {
						try {
							ret.messages.addAll(
									wikisService.listForbiddenUploadedAttachments(article, null)
											.stream()
											.map(att -> InfoMessage.warning("Forbidden wiki attachment removed: " + att.getDetails().get("objectDisplayName").getAsString() + " in " + article.getDisplayName()))
											.collect(Collectors.toList())
							);
						} catch (Exception e) {
							throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "Invalid wiki article: " + article.name, e);
						}
					}
					// Deliberately avoid rollback rwt


					ret.summarize();
					// When any message is fatal the method returns here, before the committing
					// transaction begins, leaving the check transaction uncommitted.
					if (ret.anyFatal()) {
						return ret;
					}
				}

				// 5/ Do !
				SerializedProject.ProjectAppType projectAppType;
				// Second pass: the same import and remappings, now in a transaction opened as user
				// and committed at the end. Any exception before the commit leaves this
				// transaction uncommitted.
				try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(user)) {
					// Let's avoid double read
					ReadWriteFS projectConfigFS = NativeFS.from(new File(importSourceDirectory, "project_config")).build();

					// Keys are regenerated only in this pass, on the extracted project_config
					// files and before importWholeConfig runs; the check pass saw the exported
					// keys.
					if (needToRegenerateAPIKeys) {
						// project keys
						ProjectImportExportUtils.regenerateAPIKeys(projectConfigFS, false);
					}

					// Service API Keys
					ProjectImportExportUtils.encryptApiServiceApiKeys(projectConfigFS);

					// Config
					logger.info("Importing config"); importWholeConfig();
					// In global Git mode a per-project .git from the archive is deleted. As a
					// result the non-duplicate block further down finds no .git and clears
					// useRemoteGit.
					if(ApplicationConfigurator.getGitMode() == DSSGitModel.GitMode.GLOBAL) {
						RelFile importedGit = new RelFile("projects", this.targetProjectKey, ".git");
						if(rwt.isDirectory(importedGit)) {
							logger.info("Removing imported Git repository (global Git mode)");
							rwt.deleteDirectory(importedGit);
						}
					}

					// For v2 manifests, datasets on the filesystem_managed connection get their
					// paths rewritten to /<key>.<name> before any remapping.
					if (ep.manifestVersion == 2) {
						logger.info("Importing a DSS-v2 project");

						v2FixupAllManagedFSDataPaths();

					} else if (ep.manifestVersion == 3) {
						logger.info("Importing a DSS-v3 project");
					}


					// Remappings
					executeConnectionRemapping(ep, ret);
					// Remappings run in this order: connections, code envs, container execs. Each
					// one lists the objects again from the DAOs, so it sees what the previous one
					// saved.
					executeCodeEnvRemapping(user, ep);
					executeContainerExecRemapping(user, ep);

					// Foreign Objects
					shareForeignObjects(user, ep, ret);

					// Unset as FG objects
					unsetDatasetsAsFeatureGroups(ep);

					// Fix the images folder for knowledge bank
					updateFolderIdForKB(ep);

					// For v3 the writability check now fails the import instead of adding a
					// message, and the paths of reloaded datasets are forced.
					if (ep.manifestVersion == 3) {
						v3CheckConnectionsWritabilityWithFail(ep);
						v3ForceReloadedDatasetsPath(ep);
					}

					// IPython notebook file rewriting
					for (JupyterUtils.JupyterNotebookListEntry nb : jupyterService.listUnsafe(this.authCtx, this.targetProjectKey)) {
						jupyterService.rewriteNotebook(authCtx, nb.projectKey, nb.name);
					}


					// Loaded after the remapping steps, so the project saved below includes their
					// changes to the project object.
					SerializedProject projectConfig = projectsDAO.getMandatory(this.targetProjectKey);

					// DUPLICATED is compared case-sensitively here, while the exposed-objects
					// filter below uses equalsIgnoreCase; for example "duplicated" filters exposed
					// objects but is otherwise handled as a plain import.
					boolean duplicateProject = "DUPLICATED".equals(this.importSettings.importType);
					if (!this.importSettings.createBranch && !duplicateProject) {
						projectConfig.settings.flowDisplaySettings.showFlowZoneDescriptions = true;
					}
					// Outside branch creation, a plain import gets an empty permission list and a
					// duplicate keeps the exported permissions. Both get the transaction user as
					// owner when that user has an identifier.
					if (!this.importSettings.createBranch) {
						if(!duplicateProject) {
							// don't copy permissions when duplicating a project!
							projectConfig.permissions = new ArrayList<>();
						}
						if(rwt.getUser().getIdentifier() != null) {
							projectConfig.owner = rwt.getUser().getIdentifier();
						}
					}

					// Sharing settings: app instantiation forces all three off, a plain import
					// resets them to INHERIT, and a duplicate keeps the exported values. An app
					// template also gets two of its manifest settings reset to INHERIT.
					if (TaggingService.DEFAULT_TAG.APP_INSTANTIATION.name.equals(this.importSettings.importType)) {
						// limitedVisibility is forced to false, and shared objects as well
						projectConfig.settings.limitedVisibilityEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.DISABLED;
						projectConfig.settings.accessRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.DISABLED;
						projectConfig.settings.sharingRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.DISABLED;
					} else if(!duplicateProject) {
						projectConfig.settings.limitedVisibilityEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
						projectConfig.settings.accessRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
						projectConfig.settings.sharingRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;


						if(SerializedProject.ProjectAppType.APP_TEMPLATE.equals(projectConfig.projectAppType)) {
							AppManifest manifest = appsService.getAppTemplateManifestForProject_T(this.targetProjectKey);
							manifest.limitedVisibilityEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
							manifest.accessRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;

							appsService.saveAppTemplateManifestForProject(this.targetProjectKey, manifest, isFromTrustedSource);
						}
					}

					// && binds tighter than ||, so app instantiation filters exposed objects even
					// when createBranch is set, while DUPLICATED does so only without it. The
					// objects kept are those with quick sharing, and peek clears each one's rules
					// list in place.
					if ((TaggingService.DEFAULT_TAG.APP_INSTANTIATION.name.equalsIgnoreCase(this.importSettings.importType)
							|| TaggingService.DEFAULT_TAG.DUPLICATED.name.equalsIgnoreCase(this.importSettings.importType) && !this.importSettings.createBranch)
					) {
						// Only keep objects exposed via quick sharing, with their rules cleared
						projectConfig.exposedObjects.objects = projectConfig.exposedObjects.objects.stream()
								.filter(eo -> eo.quickSharingEnabled)
								.peek(eo -> eo.rules.clear())
								.collect(Collectors.toList());
					}


					// The tag defaults to IMPORTED and becomes the tag named by importType when
					// getByName finds one. It is added once to the project tags, defined in the
					// project's tags file if missing, and the file is then saved.
					if (!this.importSettings.createBranch && !upgradeBusinessAppInstance) {
						TaggingService.DEFAULT_TAG tag = TaggingService.DEFAULT_TAG.IMPORTED;
						if (this.importSettings.importType != null) {
							TaggingService.DEFAULT_TAG importTag = TaggingService.DEFAULT_TAG.getByName(this.importSettings.importType);
							if (importTag != null) {
								tag = importTag;
							}
						}
						if (projectConfig.tags == null) {
							projectConfig.tags = new ArrayList<>();
						}
						if (!projectConfig.tags.contains(tag.name)) {
							projectConfig.tags.add(tag.name);
						}
						TaggingService.TagsFile tagsFile = taggingService.listTags(this.targetProjectKey);
						if (tagsFile.tags.get(tag.name) == null) {
							tagsFile.tags.put(tag.name, tag.tagInfo);
						}

						taggingService.setTags(this.targetProjectKey, tagsFile, null);
					}

					// For anything but a duplicate, useRemoteGit is kept only if a .git directory
					// came with the archive, and any exported git-info.json is deleted.
					if(!duplicateProject) {
						// Clear git state
						RelFile importedGit = new RelFile("projects", this.targetProjectKey, ".git");
						if(!rwt.isDirectory(importedGit)) {
							// Remove reference to remote.
							// If a Git repo was exported, we keep this information.
							projectConfig.settings.useRemoteGit = null;
						}
						RelFile gitInfo = new RelFile("projects", this.targetProjectKey, ".dss-meta", "git-info.json");
						if (rwt.exists(gitInfo)) {
							logger.info("Removing git-info.json");
							rwt.deleteFile(gitInfo);
						}
					}

					// Now save...
					TaggableObjectChangedEvent.ProjectEditSubtype editSubtype = upgradeBusinessAppInstance ? TaggableObjectChangedEvent.ProjectEditSubtype.UPGRADE :
							duplicateProject ? TaggableObjectChangedEvent.ProjectEditSubtype.DUPLICATION : TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN;
					// UPGRADE takes precedence over DUPLICATION when both apply, and every other
					// case saves as UNKNOWN. Both hooks around the save are empty here;
					// preSaveHook can still change the project object before it is written.
					preSaveHook(projectConfig);
					projectsService.save(projectConfig, editSubtype);
					postSaveHook();

					// Read back after the save and kept beyond the transaction, to decide on app
					// template handling at the very end.
					projectAppType = projectsDAO.getMandatory(this.targetProjectKey).projectAppType;

					// Disable scenarios
					for (Scenario s : scenariosService.list(this.targetProjectKey)) {
						if (s.active) {
							logger.infoV("Disabling scenario %s", s.id);
							s.active = false;
							scenariosService.save(authCtx, this.targetProjectKey, s);
						}
					}

					// Runs before the commit, so an exception from the folder permission check
					// ends the import with the transaction uncommitted.
					addProjectToFolder();

					projectLibrariesEditionService.generateProjectLibrariesContent(rwt, this.targetProjectKey);

					adjustRunAsUsers();

					// Remove diff noise from the serialization of the project's datasets
					List<String> datasets = datasetAccessService.list(this.targetProjectKey).stream()
							.map(Dataset::getName)
							.collect(Collectors.toList());
					// Dataset names are listed after every save above, so the serialization
					// clean-up works on the final set of datasets.
					projectsGitService.removeDiffNoiseFromSerialization(this.targetProjectKey, datasets);

					// OK, commit everything, we're done
					if (duplicateProject) {
						// A duplicate's commit message names the original key and the key from the
						// settings; other imports name the key actually used.
						rwt.commit("Duplicated project " + ep.originalProjectKey + " into " + this.importSettings.targetProjectKey);
					} else {
						rwt.commit("Imported project " + this.targetProjectKey);
					}
				}

				// Success is set after the config commit. Failures in the data steps below still
				// throw out of the method, with the project config already committed.
				ret.success = true;
				this.projectsGitService.addProjectTagOnProjectImport_NT(authCtx, ret.usedProjectKey);

				// Badge synchronization failures come back as warnings in the result, not as
				// exceptions.
				Set<InfoMessage> badgesSyncMessages = synchronizeTypeBadges();
				ret.messages.addAll(badgesSyncMessages);
				logger.info("Config import done, continuing with data");

				// v2 data: analysis and saved models are imported only if the export options say
				// so, managed filesystem datasets always, and uploads only if they were exported.
				if (ep.manifestVersion == 2) {
					logger.info("Importing a DSS-v2 project");

					if (ep.exportedWithOptions.exportAnalysisModels) {
						logger.info("Importing ALL Analysis ML data");
						importAllAnalysisData();
					}


					if (ep.exportedWithOptions.exportSavedModels) {
						logger.info("Importing ALL saved models");
						importAllSavedModels();
					}

					logger.info("Importing ALL managed FS datasets");
					v2ImportManagedFSData();

					if (ep.exportedWithOptions.exportUploads) {
						logger.info("Importing ALL uploaded datasets");
						v2ImportUploadData();
					}

				} else if (ep.manifestVersion == 3) {
					logger.info("Importing a DSS-v3 project");
					// The v3 data steps read actualContent to know what the bundle holds.
					assert ep.actualContent != null;

					// Analysis data is remapped right after copying, with each family in its own
					// NoFail wrapper, so one failing family does not stop the others.
					if (ep.actualContent.allAnalysisData) {
						logger.info("Importing ALL Analysis ML data");
						importAllAnalysisData();

						executeAnalysisDataConnectionRemappingNoFail(ep);
						executeAnalysisDataCodeEnvRemappingNoFail(ep);
						executeAnalysisDataContainerExecRemappingNoFail(ep);
					}

					if (ep.actualContent.insightsData) {
						logger.info("Importing static insights data");
						importInsightsData();
					}

					// The steps defined in this class among these (reports, report exports,
					// discussions, experiment tracking) do nothing when their folder is missing
					// from the archive.
					importReportsData();
					importReportsExportsData();

					importWikiData();

					importDiscussionsData();

					importExperimentTrackingData();

					importProjectResources();

					importNotebooksOutputs();

					importKnowledgeBanksData();

					importPromptStudioHistories();

					importAgentReviewsTestsData();

					// Conversation owners are remapped to the local current user,
					// unless the project was exported by an admin
					boolean remapConversationOwner = (ep.exportedByAdmin == null || !ep.exportedByAdmin)
							// or the forced remapping is enabled and the current user is an admin
							|| ((DKUApp.getParams().getBoolParam("dku.cobuild.force.conversation.owner.remaping", false) && authCtx.isAdmin()));

					importCobuildChats(ret, remapConversationOwner);

					// in case of app instantiation, timeline is not imported
					if (TaggingService.DEFAULT_TAG.APP_INSTANTIATION.name.equals(this.importSettings.importType)) {
						v3ReloadAllDataExceptTimeline(ep, ret.messages);
					} else {
						v3ReloadAllData(ep, ret.messages);
					}

					// doing it after reloading the content
					executeSavedModelDataCodeEnvRemappingNoFail(ep);
					executeSavedModelContainerExecRemappingNoFail(ep);
					executeSavedModelConnectionRemappingNoFail(ep);
					executeModelEvaluationConnectionRemappingNoFail(ep);
					executeKnowledgeBankDataImagesFolderRemappingNoFail(ep);
					executeKnowledgeBankDataConnectionRemappingNoFail(ep);
					executeKnowledgeBankDataCodeEnvRemappingNoFail(ep);
					executeKnowledgeBankDataContainerExecRemappingNoFail(ep);

				}

				if (!upgradeBusinessAppInstance) {
					// No webapp backend restart on upgrade
					WebAppBackendRestartThread.restartAll(this.targetProjectKey, user);
				}

				if (projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
					// Done after all import operations
					appsService.handleProjectImported_NT(this.targetProjectKey);
				}

			}
		} finally {
			// Runs on success, on the early return and on an exception alike, but only for a
			// folder extracted by this method.
			if (this.deleteImportSourceDirectory) {
				DKUFileUtils.deleteDirectory(importSourceDirectory);
			}
		}
		return ret;
	}

	/**
	 * A null importType is handled before the switch, because switching on a null String throws
	 * NullPointerException; it gets the same checked add as any unrecognised type.
	 */
	private void addProjectToFolder() throws IOException, DKUSecurityException {
		// no check in case of business app creation / upgrade

		if (this.importSettings.importType == null) {
			projectFoldersService.addProject_Check(authCtx, this.importSettings.targetProjectFolderId, this.targetProjectKey);
			return;
		}

		switch (this.importSettings.importType) {
			// A business app creation adds the project without the permission check, with the
			// folder id expected to be null.
			case IMPORT_TYPE__BUSINESS_APP_CREATE -> {
				assert this.importSettings.targetProjectFolderId == null;
				projectFoldersService.addProject_NoCheck(this.importSettings.targetProjectFolderId, this.targetProjectKey);
			}
			case IMPORT_TYPE__BUSINESS_APP_UPGRADE -> {
				// no folder tag
			}
			default -> projectFoldersService.addProject_Check(authCtx, this.importSettings.targetProjectFolderId, this.targetProjectKey);
		}

	}

	/**
	 * Returns warnings instead of throwing, so a badge failure cannot fail an import whose config
	 * is already committed. Project type badges are skipped when a badges file exists, while API
	 * service badges are always attempted.
	 */
	private Set<InfoMessage> synchronizeTypeBadges() throws IOException {
		Set<InfoMessage> messages = new HashSet<>();

		// We avoid synchronizing project type badges if a badges file already exists
		if (!this.projectTypeBadgesService.hasBadgesFile(this.targetProjectKey)) {
			try {
				this.projectTypeBadgesService.synchronizeBadges_NT(this.targetProjectKey);
			} catch (Exception e) {
				String message = String.format("Failed to synchronize badges for project %s, you may synchronize them " +
						"manually in the project settings", this.targetProjectKey);
				messages.add(InfoMessage.warning(message));
				logger.warn(message, e);
			}
		}
		// If a badges file already exists, we don't override it
		else {
			logger.debugV("Badges file already exists in project %s, skipping synchronization of project type badges",
					this.targetProjectKey);
		}

		// We still need to synchronize the API service badges
		try {
			this.apiServiceTypeBadgesService.synchronizeBadges_NT(this.targetProjectKey);
		} catch (Exception e) {
			String message = String.format("Failed to synchronize badges for the API services of project %s, you may synchronize them " +
					"manually in the project settings", this.targetProjectKey);
			messages.add(InfoMessage.warning(message));
			logger.warn(message, e);
		}

		return messages;
	}

	/**
	 * Clears the feature-group flag on each dataset listed in the bundle summary, saving a dataset
	 * only when the flag was set.
	 */
	private void unsetDatasetsAsFeatureGroups(ExportedProject ep) throws Exception {
		// A manifest without actualContent leaves every dataset unchanged.
		if(ep.actualContent == null) {
			return;
		}
		for(BundleContentSummary.IncludedDataset id : ep.actualContent.includedDatasets) {
			SerializedDataset sd = datasetsDAO.getMandatory(this.targetProjectKey, id.name);
			if(sd.featureGroup == true) {
				sd.featureGroup = false;
				datasetsDAO.save(sd);
			}
		}
	}

	/**
	 * Each knowledge bank is handled on its own: a failure is logged and the loop moves on. A bank
	 * is saved only when remapKnowledgeBankImagesFolder reports that it changed the images folder
	 * reference from the original key.
	 */
	private void updateFolderIdForKB(ExportedProject ep) {
		if(ep.actualContent == null || ep.actualContent.includedKnowledgeBanks == null) {
			return;
		}

		for(BundleContentSummary.IncludedKnowledgeBank ikb : ep.actualContent.includedKnowledgeBanks) {
			try {
				RetrievableKnowledge rk = this.retrievableKnowledgeDAO.getMandatory(this.targetProjectKey, ikb.id);
				boolean remapped = remapKnowledgeBankImagesFolder(rk, ep.originalProjectKey);
				if(remapped) {
					this.retrievableKnowledgeDAO.save(rk);
				}
			} catch(Exception e) {
				logger.warn("Failed to update the folder id on knowledge bank " + ikb.id, e);
			}
		}
	}

	/**
	 * Extension points around projectsService.save in importProject; both do nothing in this
	 * class.
	 */
	protected void preSaveHook(SerializedProject project) throws IOException {}
	protected void postSaveHook() throws IOException {}

	/**
	 * Each of the three adjustments is on unless its parameter is set to false; the base method
	 * does the work with a new StashedLocalConfig.
	 */
	protected void adjustRunAsUsers() throws IOException {
		boolean adjustRunAsInScenarios = ApplicationConfigurator.getParams().getBoolParam("dku.security.projectImport.adjustRunAsUserInScenarios", true);
		boolean adjustRunAsInWebapps = ApplicationConfigurator.getParams().getBoolParam("dku.security.projectImport.adjustRunAsUserInWebapps", true);
		boolean adjustRunAsInInsights = ApplicationConfigurator.getParams().getBoolParam("dku.security.projectImport.adjustRunAsUserInInsights", true);
		super.adjustRunAsUsers(new StashedLocalConfig(), adjustRunAsInScenarios, adjustRunAsInWebapps, adjustRunAsInInsights);
	}

	/**
	 * Called once on the extraction folder, before the manifest is parsed; it does nothing in this
	 * class.
	 */
	protected void fixupUnzippedProject(File importSourceDirectory) throws IOException {
	}

	/**
	 * Pairs what the archive uses with what this node offers, for three families: connections,
	 * code envs and container exec configs.
	 */
	@UIModel
	public static class PrepareImportResponse {
		public String originalProjectKey;
		public List<DatasetConnectionUtils.UsedConnection> usedConnections = new ArrayList<>();
		public List<ManagedDatasetConnection> availableConnections = new ArrayList<>();

		public List<CodeEnvModel.UsedCodeEnvRef> usedCodeEnvs = new ArrayList<>();
		public List<CodeEnvModel.CodeEnvListItem> availableCodeEnvs = new ArrayList<>();

		public List<UsedContainerExec> usedContainerExecConfs = new ArrayList<>();
		public List<ContainerExecRuntimeConfig> availableContainerExecConfs = new ArrayList<>();
	}

	/**
	 * Builds a summary of every connection that liu may use freely, copying name, description,
	 * type and SQL flag; other connections are skipped. An empty list means the user has none.
	 */
	public static List<ManagedDatasetConnection> collectAvailableConnections(ConnectionsDAO connectionsDAO, AuthCtx liu) throws IOException {
		List<ManagedDatasetConnection> availableConnections = new ArrayList<ManagedDatasetConnection>();
		for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
			// We filter out connections which are not freely usable by this user
			if (!c.isFreelyUsableBy(liu)) {
				continue;
			}
			ManagedDatasetConnection mdc = new ManagedDatasetConnection();
			mdc.name = c.name;
			mdc.description = c.description;
			mdc.type = c.getType();
			mdc.sql = c.isProperSQL();
			availableConnections.add(mdc);
		}
		return availableConnections;
	}

	/**
	 * Drops connections that parseVirtualConnection recognises and keeps the others in the map's
	 * iteration order; an empty map gives an empty list.
	 */
	public static List<DatasetConnectionUtils.UsedConnection> parseUsedConnection(Map<String, DatasetConnectionUtils.UsedConnection> requiredConnections) {
		List<DatasetConnectionUtils.UsedConnection> usedConnections = Lists.newArrayList();
		for (DatasetConnectionUtils.UsedConnection requiredConnection : requiredConnections.values()) {
			// virtual connections are not offered for remapping
			if (ConnectionsDAO.parseVirtualConnection(requiredConnection.name) == null) {
				usedConnections.add(requiredConnection);
			}
		}
		return usedConnections;
	}

	/**
	 * Must be called with no attached transaction. It lists remapping targets and, when
	 * archiveFile is set, reads the manifest from it as a folder, so a zip file fails the manifest
	 * check. Available connections use authCtx, while container configs are filtered by liu.
	 */
	public PrepareImportResponse prepareImport(AuthCtx liu) throws Exception {
		PrepareImportResponse ret = new PrepareImportResponse();
		TransactionContext.assertNoAttachedTransaction();

		// Project
		ret.availableConnections = collectAvailableConnections(connectionsDAO, this.authCtx);

		// CodeEnv
		for (CodeEnvModel.CodeEnvListItem codeEnv : codeEnvsService.listCodeEnvs()) {
			// don't allow plugin or business app managed code envs to be remapped
			if (codeEnv.deploymentMode != CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_MANAGED
					&& codeEnv.deploymentMode != CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_NON_MANAGED
					&& codeEnv.deploymentMode != CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
					&& codeEnv.deploymentMode != CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED
			) {
				ret.availableCodeEnvs.add(codeEnv);
			}
		}

		// Container exec
		for (ContainerExecRuntimeConfig c: new ClusterSelector().selectGlobal(this.authCtx).getContainerSettings().executionConfigs) {
			// Container configs come from the global cluster selection for authCtx and are then
			// filtered by what liu may use freely.
			if (!c.isFreelyUsableBy(liu)) {
				continue;
			}
			ret.availableContainerExecConfs.add(c);
		}

		// With a null archive, only the available connections, code envs and container configs are
		// returned.
		if (archiveFile != null) {
			// Project level details
			File exportManifestFile = new File(archiveFile, "export-manifest.json");
			if (!exportManifestFile.isFile()) {
				throw new CodedException(ProjectCodes.ERR_PROJECT_INVALID_ARCHIVE, "This does not look like a DSS project archive");
			}
			ExportedProject ep = JSON.parseFile(exportManifestFile, ExportedProject.class);

			// Additional manifest data is merged in before the used lists are read; unlike
			// importProject, no migration runs here.
			readAdditionalExportManifest(ep, archiveFile);

			ret.originalProjectKey = ep.originalProjectKey;
			ret.usedConnections = parseUsedConnection(ep.requiredConnections);

			// Code env and container exec uses are returned as the manifest lists them, without
			// filtering.
			ret.usedCodeEnvs = ep.usedCodeEnvRefs;
			ret.usedContainerExecConfs = ep.usedContainerExecConfs;

		}

		return ret;
	}

	// ===================================================
	//     =====  Complex data import  =====
	// ===================================================

	protected void v2FixupAllManagedFSDataPaths() throws IOException {
		// Only Filesystem and Twitter typed datasets on the filesystem_managed connection change.
		// For example, key SALES and dataset orders get the path /SALES.orders, and each changed
		// dataset is re-serialized and saved.
		for (SerializedDataset sd : datasetsDAO.list(this.targetProjectKey)) {
			if (sd.type.equals("Filesystem")) {
				Dataset ds = Dataset.fromSerialized("X.X", sd);
				if (ds.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).connection.equals("filesystem_managed")) {
					// Managed data goes to /<targetProj>.<dsname>
					String newPath = "/" + this.targetProjectKey + "." + sd.name;
					ds.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).path = newPath;
					datasetsDAO.save(ds.serialize());
				}
			} else if (sd.type.equals("Twitter")) {
				Dataset ds = Dataset.fromSerialized("X.X", sd);
				if (ds.getParamsAs(TwitterDatasetConfig.class).connection.equals("filesystem_managed")) {
					// Managed data goes to /<targetProj>.<dsname>
					String newPath = "/" + this.targetProjectKey + "." + sd.name;
					ds.getParamsAs(TwitterDatasetConfig.class).path = newPath;
					datasetsDAO.save(ds.serialize());
				}
			}
		}
	}

	/**
	 * Uses the same path rule as v2FixupAllManagedFSDataPaths: the archive folder
	 * managed_datasets/<name> is copied to /<key>.<name> under managed_datasets, and only when
	 * that folder exists in the archive.
	 */
	protected void v2ImportManagedFSData() throws IOException {
		try (Transaction t = transactionService.beginRead()) {
			for (SerializedDataset sd : datasetsDAO.list(this.targetProjectKey)) {
				if (sd.type.equals("Filesystem")) {
					Dataset ds = Dataset.fromSerialized("X.X", sd);
					if (ds.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).connection.equals("filesystem_managed")) {
						// Managed data goes to /<targetProj>.<dsname>
						String newPath = "/" + this.targetProjectKey + "." + sd.name;

						// The archive folder is named by dataset name alone, while the destination
						// is prefixed with the target key.
						if (importFile("managed_datasets", sd.name).isDirectory()) {
							logger.info("Copying managed FS dataset " + sd.name);
							DKUFileUtils.copyDirectory(importFile("managed_datasets", sd.name),
									ApplicationConfigurator.getFile("managed_datasets", newPath));
						}
					}
				} else if (sd.type.equals("Twitter")) {
					Dataset ds = Dataset.fromSerialized("X.X", sd);
					if (ds.getParamsAs(TwitterDatasetConfig.class).connection.equals("filesystem_managed")) {
						// Managed data goes to /<targetProj>.<dsname>
						String newPath = "/" + this.targetProjectKey + "." + sd.name;

						if (importFile("managed_datasets", sd.name).isDirectory()) {
							logger.info("Copying managed Twitter dataset " + sd.name);
							DKUFileUtils.copyDirectory(importFile("managed_datasets", sd.name),
									ApplicationConfigurator.getFile("managed_datasets", newPath));
						}
					}
				}
			}
		}
	}

	/**
	 * For each UploadedFiles dataset, a handler built for authCtx pulls uploads/<name> from the
	 * archive; try-with-resources closes the handler after each transfer.
	 */
	protected void v2ImportUploadData() throws IOException, DKUSecurityException, CodedException {
		try (Transaction t = transactionService.beginRead()) {
			for (SerializedDataset sd : datasetsDAO.listUnsafe(this.targetProjectKey)) {
				if (sd.type.equals("UploadedFiles")) {
					try (AbstractFSDatasetHandler fsdh = (AbstractFSDatasetHandler) DatasetHandlerFactory.build(this.authCtx,
							Dataset.fromSerialized(sd))) {
						fsdh.transferFrom(importFile("uploads", sd.name));
					}
				}
			}
		}
	}

	/**
	 * Copies the archive's analysis-data tree into analysis-data/<key>, then restricts permissions
	 * on each top-level entry; nothing happens when the archive has no analysis-data folder.
	 */
	protected void importAllAnalysisData()
			throws IOException, InterruptedException {
		if (importFile("analysis-data").isDirectory()) {
			File projectAnalysisData = ApplicationConfigurator.getFile("analysis-data", this.targetProjectKey);
			DKUFileUtils.copyDirectory(importFile("analysis-data"), projectAnalysisData);

			// Restrict permissions
			if (projectAnalysisData.isDirectory()) {
				// Only the immediate children of analysis-data/<key> are restricted, and listFiles
				// is called only after the folder is confirmed to exist.
				for (File analysisFolder : projectAnalysisData.listFiles()) {
					MLPaths.restrictPermissionsAnalysisFolder(analysisFolder);
				}
			}
		}
	}

	/**
	 * Moves each discussion to the target key, points project-level ones at the new key, and for
	 * conf versions below 6000 resolves article names to ids. All affected objects and users are
	 * then notified in one call, which also runs with empty sets when the archive holds no
	 * discussions.
	 */
	protected void importDiscussionsData()
			throws IOException, SQLException {
		Set<String> affectedUsers = new HashSet<>();
		Set<TaggableObjectsService.TaggableObjectRef> affectedTors = new HashSet<>();

		File dir = importFile("discussions");
		if (dir.isDirectory()) {
			List<Discussion> discussions = JSON.parseFile(new File(dir, "discussions.json"), DiscussionList.class).discussions;
			for (Discussion discussion : discussions) {
				discussion.projectKey = this.targetProjectKey;
				if (discussion.objectType == ITaggingService.TaggableType.PROJECT){
					discussion.objectId = targetProjectKey;
				}else if (discussion.objectType == ITaggingService.TaggableType.ARTICLE && confVersion != null
						&& confVersion < 6000){ //articles used names as ids in older conf versions
					String id = null;
					try (Transaction t = this.transactionService.beginRead()) {
						id = articlesCacheService.getIdFromName(discussion.projectKey, discussion.objectId);
					}
					// When no id is found, the discussion keeps the old name as its objectId and
					// is still imported.
					if (StringUtils.isNotBlank(id)) {
						discussion.objectId = id;
					} else {
						logger.warn("Unable to find new ID for article: " + discussion.projectKey + "." + discussion.objectId);
					}
				}
				// The ref is built from the objectId after any rewrite above, so events target the
				// object in the new project.
				affectedTors.add(new TaggableObjectsService.TaggableObjectRef(discussion.projectKey, discussion.objectType, discussion.objectId));
				affectedUsers.addAll(discussionsService.importWholeDiscussion(discussion));
			}
		}
		discussionsService.massActionSendEvents(affectedTors, affectedUsers);

	}

	/**
	 * Parses experiment-tracking.json with legacy formats accepted and inserts it under the target
	 * key; skipped when the folder is absent.
	 */
	protected void importExperimentTrackingData()
			throws IOException, SQLException {
		File dir = importFile("experiment-tracking");
		if (dir.isDirectory()) {
			final ExperimentTrackingExportData experimentTrackingExportData = this.experimentTrackingService.parseExperimentTrackingExportDataWithLegacySupport(new File(dir, "experiment-tracking.json"));
			this.experimentTrackingService.insertExportData(this.targetProjectKey, experimentTrackingExportData);
		}
	}


	/**
	 * Copies code-reports into code-reports/<key> when the archive has that folder;
	 * importReportsExportsData below does the same for reports_exports.
	 */
	protected void importReportsData() throws IOException {
			File reports = importFile("code-reports");
			if (reports.isDirectory()) {
				DKUFileUtils.copyDirectory(
						reports,
						ApplicationConfigurator.getFile("code-reports", this.targetProjectKey));
			}
	}
	protected void importReportsExportsData() throws IOException {
			File exports = importFile("reports_exports");
			if (exports.isDirectory()) {
				DKUFileUtils.copyDirectory(
						exports,
						ApplicationConfigurator.getFile("reports_exports", this.targetProjectKey));
			}
	}

	/**
	 * Works like importAllAnalysisData, but restricts only the subdirectories of
	 * saved_models/<key>; plain files at the top level are left as copied.
	 */
	protected void importAllSavedModels()
			throws IOException, InterruptedException {
		if (importFile("saved_models").isDirectory()) {
			File projectSavedModels = ApplicationConfigurator.getFile("saved_models", this.targetProjectKey);
			DKUFileUtils.copyDirectory(importFile("saved_models"), projectSavedModels);

			// Restrict permissions
			if (projectSavedModels.isDirectory()) {
				for (File smFolder : projectSavedModels.listFiles()) {
					if (smFolder.isDirectory()) {
						FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(smFolder);
					}
				}
			}
		}
	}

	/**
	 * Applies the connection remapping to each object family of the target key and saves an object
	 * only when its remap call reports a change. importProject calls this in the check pass (when
	 * there are no messages) and again in the committed pass; ret receives messages only from
	 * fixFolderType.
	 */
	private void executeConnectionRemapping(ExportedProject ep, InfoMessage.InfoMessages ret) throws IOException, DKUSecurityException {
		ConnectionRemapper connectionRemapper = new ConnectionRemapper(authCtx, null,
				importSettings.remapping, ep);

		// Datasets
		for (SerializedDataset sd : datasetsDAO.list(this.targetProjectKey)) {
			boolean wasRemapped = connectionRemapper.remapDataset(sd);
			if (wasRemapped) {
				logger.infoV("Saving remapped dataset %s", sd.name);
				sd.projectKey = this.targetProjectKey;
				datasetsDAO.save(sd);
			}
		}

		// Streaming endpoints
		for(StreamingEndpoint se: streamingEndpointsDAO.list(this.targetProjectKey)) {
			boolean wasRemapped = connectionRemapper.remapStreamingEndpoint(se);
			if (wasRemapped) {
				logger.infoV("Saving remapped streaming endpoint %s", se.id);
				se.projectKey = this.targetProjectKey;
				streamingEndpointsDAO.save(se);
			}
		}

		// SQL Notebooks
		for (SQLNotebook notebook : sqlNotebooksDAO.list(this.targetProjectKey)) {
			boolean wasRemapped = connectionRemapper.remapNotebook(notebook);
			if (wasRemapped) {
				logger.infoV("Saving remapped sql notebook %s", notebook.name);
				sqlNotebooksDAO.save(notebook);
			}
		}

		// Search Notebooks
		for (SearchNotebook notebook : searchNotebooksDAO.list(this.targetProjectKey)) {
			boolean wasRemapped = connectionRemapper.remapNotebook(notebook);
			if (wasRemapped) {
				logger.infoV("Saving remapped search notebook %s", notebook.name);
				searchNotebooksDAO.save(notebook);
			}
		}

		// Folders
		for(ManagedFolder folder : managedFolderDAO.list(this.targetProjectKey)) {
			boolean wasRemapped = connectionRemapper.remapManagedFolder(folder);
			if (wasRemapped) {
				logger.infoV("Saving remapped folder %s", folder.name);
				managedFolderDAO.save(folder);
			}
			// The folder type is checked for every folder, remapped or not, and may add messages
			// to ret.
			fixFolderType(ret, folder);
		}

		// Recipes
		for (SerializedRecipe sr : recipesDAO.list(this.targetProjectKey)) {
			ConnectionRemapper.RecipeRemappingResult remappingResult = connectionRemapper.remapRecipe(sr);
			if (remappingResult.wasRemapped) {
				logger.infoV("Saving remapped recipe %s", sr.name);
				// The recipe payload carried by the remapping result is saved with the recipe as
				// JSON.
				recipesDAO.save(this.targetProjectKey, sr.name, sr, JSON.json(remappingResult.payloadParams));
			}
		}

		// Scenarios
		for (Scenario sc : scenariosDAO.list(this.targetProjectKey)) {
			boolean wasRemapped = connectionRemapper.remapScenario(sc);
			if (wasRemapped) {
				logger.infoV("Saving remapped scenario %s", sc.id);
				scenariosDAO.save(this.targetProjectKey, sc.id, sc);
			}
		}

		for(RetrievableKnowledge retrievableKnowledge : retrievableKnowledgeDAO.list(this.targetProjectKey)) {
			boolean wasRemapped = connectionRemapper.remapRetrievableKnowledge(retrievableKnowledge);
			if (wasRemapped) {
				logger.infoV("Saving remapped retrievable knowledge %s", retrievableKnowledge.id);
				retrievableKnowledgeDAO.save(retrievableKnowledge);
			}
		}

		for(PromptStudio promptStudio : promptStudioDAO.list(this.targetProjectKey)) {
			boolean wasRemapped = connectionRemapper.remapPromptStudio(promptStudio);
			if (wasRemapped) {
				logger.infoV("Saving remapped prompt studio %s", promptStudio.id);
				promptStudioDAO.save(promptStudio);
			}
		}

		for(AgentTool agentTool : agentToolsDAO.list(this.targetProjectKey)) {
			boolean wasRemapped = connectionRemapper.remapAgentTool(agentTool);
			if (wasRemapped) {
				logger.infoV("Saving remapped agent tool %s", agentTool.id);
				agentToolsDAO.save(agentTool);
			}
		}

		// Lambda Service
		for(LambdaService service : lambdaServicesDAO.list(this.targetProjectKey)) {
			// The listed entry is replaced by the object fetched again by project key and id; that
			// fetched object is the one remapped and saved.
			service = lambdaServicesDAO.getOrNull(service.projectKey, service.id);
			boolean wasRemapped = connectionRemapper.remapLambdaService(service);
			if (wasRemapped) {
				logger.infoV("Saving remapped API service %s", service.id);
				lambdaServicesDAO.save(service);
			}
		}

		// ML
		for(AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(this.targetProjectKey, null)) {
			for(MLTask mlTask : analysisCRUDService.listRawMLTasks(this.targetProjectKey, acp.id)) {
				boolean wasRemapped = connectionRemapper.remapMLTask(mlTask);
				if(wasRemapped) {
					logger.infoV("Saving remapped ML task %s.%s", acp.id, mlTask.id);
					analysisCRUDService.saveMLTask(new MLTaskLoc(this.targetProjectKey, acp.id, mlTask.id), mlTask, true);
				}
			}
		}

		// Agent Review
		for (AgentReview agentReview : agentReviewsDAO.list(this.targetProjectKey)) {
			boolean wasRemapped = connectionRemapper.remapAgentReview(agentReview);
			if (wasRemapped) {
				logger.infoV("Saving remapped agent review %s", agentReview.id);
				agentReviewsDAO.save(agentReview);
			}
		}
	}

	/**
	 * Delegates to the base builder with the current remapping settings.
	 */
	private AbstractCodeEnvRemapper buildCodeEnvRemapper(ExportedProject ep) {
		return buildCodeEnvRemapper(ep, importSettings.remapping);
	}

	/**
	 * Must run inside an attached write transaction, since notebooks are read and written through
	 * TransactionContext.retrieveWrite. A recipe whose definition and payload both change is saved
	 * twice: first with a null payload, then with the pretty-printed new payload.
	 */
	private void executeCodeEnvRemapping(AuthCtx user, ExportedProject ep) throws Exception {
		AbstractCodeEnvRemapper codeEnvRemapper = buildCodeEnvRemapper(ep);
		SerializedProject sp = projectsDAO.getMandatoryUnsafe(this.targetProjectKey);
		if(codeEnvRemapper.remapProject(sp)) {
			logger.infoV("Saving remapped project %s", sp.name);
			projectsDAO.save(sp);
		}
		for (SerializedRecipe sr : recipesDAO.list(this.targetProjectKey)) {
			if (codeEnvRemapper.remap(sr)) {
				logger.infoV("Saving remapped recipe %s", sr.name);
				recipesDAO.save(this.targetProjectKey, sr.name, sr, null);
			}
			Object newPayload = codeEnvRemapper.remapPayload(sr);
			if (newPayload != null) {
				logger.infoV("Saving remapped recipe payload %s", sr.name);
				recipesDAO.save(this.targetProjectKey, sr.name, sr, JSON.pretty(newPayload));
			}
		}
		for (SerializedDataset sd : datasetsDAO.list(this.targetProjectKey)) {
			if (codeEnvRemapper.remap(sd)) {
				logger.infoV("Saving remapped dataset %s", sd.name);
				datasetsDAO.save(sd);
			}
		}
		for (JupyterUtils.JupyterNotebookListEntry nbk : jupyterService.listUnsafe(user, this.targetProjectKey)) {
			RelFile rf = jupyterService.getNotebookFile(this.targetProjectKey, nbk.name);
			RWTransactionRef t = TransactionContext.retrieveWrite();
			JsonObject notebook = t.readObjectUnsafe(rf, JsonObject.class);
			if (codeEnvRemapper.remapNotebook(nbk.name, notebook)) {
				logger.infoV("Saving remapped notebook %s", nbk.name);
				t.writeObject(rf, notebook);
			}
		}
		for (Scenario scenario : scenariosService.list(this.targetProjectKey)) {
			if (codeEnvRemapper.remap(scenario)) {
				logger.infoV("Saving remapped scenario %s", scenario.name);
				scenariosService.save(authCtx, this.targetProjectKey, scenario);
			}
		}
		for (WebApp webApp : webAppsDAO.list(this.targetProjectKey)) {
			if (codeEnvRemapper.remap(webApp)) {
				logger.infoV("Saving remapped webApp %s", webApp.name);
				webAppsDAO.save(webApp);
			}
		}
		for (Report report : reportsDAO.list(this.targetProjectKey)) {
			if (codeEnvRemapper.remap(report)) {
				logger.infoV("Saving remapped report %s", report.name);
				reportsDAO.save(report, null);
			}
		}
		for (LambdaService service : lambdaServicesDAO.list(this.targetProjectKey)) {
			service = lambdaServicesDAO.getOrNull(service.projectKey, service.id);
			if (codeEnvRemapper.remap(service)) {
				logger.infoV("Saving remapped API service %s", service.id);
				lambdaServicesDAO.save(service);
			}
		}
		for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(this.targetProjectKey, null)) {
			for (MLTask task : analysisCRUDService.listRawMLTasks(this.targetProjectKey, acp.id)) {
				if (codeEnvRemapper.remap(acp, task)) {
					logger.infoV("Saving remapped ML task %s.%s", acp.id, task.id);
					analysisCRUDService.saveMLTask(new MLTaskLoc(this.targetProjectKey, acp.id, task.id), task, true);
				}
			}
		}
		for(RetrievableKnowledge rk : retrievableKnowledgeDAO.list(this.targetProjectKey)) {
			if (codeEnvRemapper.remap(rk)) {
				logger.infoV("Saving remapped Retrievable Knowledge %s", rk.id);
				retrievableKnowledgeDAO.save(rk);
			}
		}
		for(AgentTool at : agentToolsDAO.list(this.targetProjectKey)) {
			if (codeEnvRemapper.remap(at)) {
				logger.infoV("Saving remapped Agent Tool %s", at.id);
				agentToolsDAO.save(at);
			}
		}
	}

	/**
	 * Does nothing unless container-exec remapping is enabled; otherwise it follows the same
	 * pattern as executeCodeEnvRemapping, including the need for an attached write transaction for
	 * notebooks.
	 */
	private void executeContainerExecRemapping(AuthCtx user, ExportedProject ep) throws Exception {
		if (!importSettings.remapping.enableContainerExecRemapping) {
			logger.info("Skipping container exec remapping.");
			return;
		}
					ContainerExecRemapper containerExecRemapper = new ContainerExecRemapper(authCtx, importSettings.remapping, ep);
					SerializedProject sp = projectsDAO.getMandatory(this.targetProjectKey);
					if(containerExecRemapper.remapProject(sp)) {
						logger.infoV("Saving remapped project %s", sp.name);
						projectsDAO.save(sp);
					}
					for (SerializedRecipe sr : recipesDAO.list(this.targetProjectKey)) {
						if (containerExecRemapper.remapRecipe(sr)) {
							logger.infoV("Saving remapped recipe %s", sr.name);
							recipesDAO.save(this.targetProjectKey, sr.name, sr, null);
						}
						Object newPayload = containerExecRemapper.remapRecipePayload(sr);
						if (newPayload != null) {
							logger.infoV("Saving remapped recipe payload %s", sr.name);
							recipesDAO.save(this.targetProjectKey, sr.name, sr, JSON.pretty(newPayload));
						}
					}
					for (JupyterUtils.JupyterNotebookListEntry nbk : jupyterService.listUnsafe(user, this.targetProjectKey)) {
						RelFile rf = jupyterService.getNotebookFile(this.targetProjectKey, nbk.name);
						RWTransactionRef t = TransactionContext.retrieveWrite();
						JsonObject notebook = t.readObject(rf, JsonObject.class);
						if (containerExecRemapper.remapNotebook(nbk.name, notebook)) {
							logger.infoV("Saving remapped notebook %s", nbk.name);
							t.writeObject(rf, notebook);
						}
					}
					for (WebApp webApp : webAppsDAO.list(this.targetProjectKey)) {
						if (containerExecRemapper.remapWebApp(webApp)) {
							logger.infoV("Saving remapped webApp %s", webApp.name);
							webAppsDAO.save(webApp);
						}
					}
					for (AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(this.targetProjectKey, null)) {
						for (MLTask task : analysisCRUDService.listRawMLTasks(this.targetProjectKey, acp.id)) {
							if (containerExecRemapper.remapAnalysis(acp, task)) {
								logger.infoV("Saving remapped ML task %s.%s", acp.id, task.id);
								analysisCRUDService.saveMLTask(new MLTaskLoc(this.targetProjectKey, acp.id, task.id), task, true);
							}
						}
					}
					for(RetrievableKnowledge rk : retrievableKnowledgeDAO.list(this.targetProjectKey)) {
						if (containerExecRemapper.remapRetrievableKnowledge(rk)) {
							logger.infoV("Saving remapped Retrievable Knowledge %s", rk.id);
							retrievableKnowledgeDAO.save(rk);
						}
					}
					for (AgentTool agentTool : agentToolsDAO.list(this.targetProjectKey)) {
						if(containerExecRemapper.remapAgentTool(agentTool)) {
							logger.infoV("Saving remapped Agent Tool %s", agentTool.getDisplayName());
							agentToolsDAO.save(agentTool);
						}
					}
	}

	/**
	 * Reads the analyses and their raw ML tasks in a short read transaction, then remaps trained
	 * models outside it. Any exception stops the remaining tasks and is logged at info level, not
	 * rethrown.
	 */
	private void executeAnalysisDataCodeEnvRemappingNoFail(ExportedProject ep) {
		AbstractCodeEnvRemapper codeEnvRemapper = buildCodeEnvRemapper(ep);

		try {
			Map<AnalysisCoreParams, List<MLTask>> acps = new HashMap<>();
			try (Transaction t = transactionService.beginRead()) {
				for(AnalysisCoreParams acp : analysisCRUDService.listCoreUnsafe(targetProjectKey, null)) {
					acps.put(acp, analysisCRUDService.listRawMLTasks(targetProjectKey, acp.id));
				}
			}

			// The keys are AnalysisCoreParams objects in a HashMap, so tasks are visited in hash
			// order, not listing order.
			for(Map.Entry<AnalysisCoreParams, List<MLTask>> entry : acps.entrySet()) {
				for (MLTask mlTask : entry.getValue()) {
					if (codeEnvRemapper.remapTrainedModels(entry.getKey(), mlTask)) {
						logger.infoV("Remapped code-env of MlTask %s", mlTask.id);
					}
				}
			}
		} catch (Exception e) {
			logger.info("Failed to remap code-env for imported analysis data of '" + this.targetProjectKey + "'", e);
		}
	}

	/**
	 * Skipped when container-exec remapping is disabled; otherwise any exception from the base
	 * remapping is logged and swallowed.
	 */
	protected void executeAnalysisDataContainerExecRemappingNoFail(ExportedProject ep) {
					if (!importSettings.remapping.enableContainerExecRemapping) {
						logger.info("Skipping container exec remapping in analysis data.");
						return;
					}
					try {
						executeAnalysisDataContainerExecRemapping(ep, importSettings.remapping);
					} catch (Exception e) {
						logger.info("Failed to remap container exec for imported analysis data of '" + this.targetProjectKey + "'", e);
					}
	}

	private void executeAnalysisDataConnectionRemappingNoFail(ExportedProject ep) {
		try {
			executeCompletedAnalysisRemapping(ep, importSettings.remapping);
		} catch (Exception e) {
			logger.info("Failed to remap connection for imported analysis data of '" + this.targetProjectKey + "'", e);
		}
	}

	/**
	 * Lists saved models in a read transaction. For each one the remapper changes, it saves and
	 * commits only a PYTHON_AGENT model, each in its own write transaction; for other types the
	 * change is only logged here. The first exception ends the loop and is logged.
	 */
	private void executeSavedModelDataCodeEnvRemappingNoFail(ExportedProject ep){
		AbstractCodeEnvRemapper codeEnvRemapper = buildCodeEnvRemapper(ep);

		try {
			List<SavedModel> sms;
			try (Transaction t = transactionService.beginRead()) {
				sms = savedModelsDAO.listUnsafe(this.targetProjectKey);
			}

			for(SavedModel sm : sms) {
				if(codeEnvRemapper.remapSavedModels(sm)){
					String message = "Remapped code-env of saved model " + sm.id;
					//only python agents are saved here
					if(sm.savedModelType == SavedModel.SavedModelType.PYTHON_AGENT){
						try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
							savedModelsDAO.save(sm);
							t.commit(message);
						}
					}
					logger.info(message);
				}
			}
		} catch (Exception e) {
			logger.info("Failed to remap code-env for imported saved model data of '" + this.targetProjectKey + "'", e);
		}
	}

	protected void executeSavedModelContainerExecRemappingNoFail(ExportedProject ep) {
					if (!importSettings.remapping.enableContainerExecRemapping) {
						logger.info("Skipping container exec remapping in saved model data.");
						return;
					}
					try {
						executeSavedModelContainerExecRemapping(ep, importSettings.remapping);
					} catch (Exception e) {
						logger.info("Failed to remap container exec for imported saved model data of '" + this.targetProjectKey + "'", e);
					}
	}

	/**
	 * This and the NoFail wrappers below share one rule: the base remapping runs, and any
	 * exception is logged at info level with the target key, so data-stage problems never fail an
	 * import whose config is already committed.
	 */
	private void executeSavedModelConnectionRemappingNoFail(ExportedProject ep) {
		try {
			executeSavedModelConnectionRemapping(ep, importSettings.remapping);
		} catch (Exception e) {
			logger.info("Failed to remap connection for imported saved model data of '" + this.targetProjectKey + "'", e);
		}
	}

	private void executeModelEvaluationConnectionRemappingNoFail(ExportedProject ep) {
		try {
			executeModelEvaluationConnectionRemapping(ep, importSettings.remapping);
		} catch (Exception e) {
			logger.info("Failed to remap connection for imported evaluation store of '" + this.targetProjectKey + "'", e);
		}
	}

	private void executeKnowledgeBankDataImagesFolderRemappingNoFail(ExportedProject ep) {
		try {
			executeKnowledgeBankDataImagesFolderRemapping(ep);
		} catch (Exception e) {
			logger.info("Failed to remap images folder id for imported knowledge bank of '%s'".formatted(this.targetProjectKey), e);
		}
	}

	private void executeKnowledgeBankDataConnectionRemappingNoFail(ExportedProject ep) {
		try {
			executeKnowledgeBankDataConnectionRemapping(ep, importSettings.remapping);
		} catch (Exception e) {
			logger.info("Failed to remap connection for imported knowledge bank of '%s'".formatted(this.targetProjectKey), e);
		}
	}

	private void executeKnowledgeBankDataCodeEnvRemappingNoFail(ExportedProject ep) {
		try {
			executeKnowledgeBankDataCodeEnvRemapping(ep, importSettings.remapping);
		} catch (Exception e) {
			logger.info("Failed to remap code env for imported knowledge bank of '%s'".formatted(this.targetProjectKey), e);
		}
	}

	/**
	 * Checks the container-exec switch before delegating, like the other container-exec wrappers.
	 */
	private void executeKnowledgeBankDataContainerExecRemappingNoFail(ExportedProject ep) {
		if (!importSettings.remapping.enableContainerExecRemapping) {
			logger.info("Skipping container exec remapping in knowledge banks data.");
			return;
		}
		try {
			executeKnowledgeBankDataContainerExecRemapping(ep, importSettings.remapping);
		} catch (Exception e) {
			logger.info("Failed to remap container exec for imported knowledge bank of '%s'".formatted(this.targetProjectKey), e);
		}
	}

	/**
	 * Shared by every importer instance; all messages go to the dku.projects.import logger.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.projects.import");


}
