/*
 * Builds Spring application contexts for the different command-line and worker processes, each
 * from a chosen set of service, DAO and internal-DB classes. Each method that returns a context
 * fills a LinkedHashSet of classes, often through the shared helpers registerAllBaseDAO,
 * registerCustomComponentServices, registerPlugins and registerSecretManager. The set keeps each
 * class at its first insertion position and drops repeats, so the helpers may overlap with each
 * other and with the callers' own lists. Most setups hand the set to createAppContext, which
 * registers, refreshes and then quiets some library loggers; doJEKSetup alone returns an
 * unrefreshed context that refreshAppContext must finish. A separate mini path skips Spring and
 * builds a datasets DAO by hand once doMiniSetup has run.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSBackendInitializer;
import com.daltetra.dip.activity.DSSUsageStatsInternalDB;
import com.daltetra.dip.agentreview.FileBasedAgentReviewsDAO;
import com.daltetra.dip.agents.blocks.custom.CustomBlocksGraphBlocksService;
import com.daltetra.dip.agents.tools.FilesBasedAgentsToolsDAO;
import com.daltetra.dip.agents.tools.custom.CustomAgentToolsService;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerService;
import com.daltetra.dip.analysis.ml.hf.JEKModelCacheDownloadService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPreprocessorService;
import com.daltetra.dip.analysis.ml.prediction.PartitionedExtractService;
import com.daltetra.dip.analysis.ml.prediction.PartitionedModelsService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesBasicService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSplitService;
import com.daltetra.dip.cluster.PythonPluginClustersService;
import com.daltetra.dip.code.AutomationNodeCodeEnvsAccessService;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.DesignNodeCodeEnvsAccessService;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockService;
import com.daltetra.dip.codestudio.component.PythonPluginCodeStudioTemplateService;
import com.daltetra.dip.connections.FilesBasedConnectionsDAO;
import com.daltetra.dip.connections.SQLBaseConnectionService;
import com.daltetra.dip.connections.SQLPooledConnectionService;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomJavaPolicyHooksService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DSSAuditTrailSettingsProvider;
import com.daltetra.dip.dao.EnterpriseAssetLibraryInternalDB;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.ProfilingDAO;
import com.daltetra.dip.dao.impl.FilesBasedAnalysisCoreDAO;
import com.daltetra.dip.dao.impl.FilesBasedClustersDAO;
import com.daltetra.dip.dao.impl.FilesBasedDatasetsDAO;
import com.daltetra.dip.dao.impl.FilesBasedGitInfoDAO;
import com.daltetra.dip.dao.impl.FilesBasedModelEvaluationStoresDAO;
import com.daltetra.dip.dao.impl.FilesBasedProjectVersionTagsDAO;
import com.daltetra.dip.dao.impl.FilesBasedRecipesDAO;
import com.daltetra.dip.dao.impl.FilesBasedSavedModelsDAO;
import com.daltetra.dip.dao.impl.FilesBasedStreamingEndpointsDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.dao.impl.FilesBasedZonesDAO;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dao.impl.ManualConnectionsDAO;
import com.daltetra.dip.dao.impl.ManualDatasetsDAO;
import com.daltetra.dip.dao.impl.ManualRecipesDAO;
import com.daltetra.dip.dao.impl.NoopProjectVersionTagsDAO;
import com.daltetra.dip.dao.impl.ThreadLocalManualConnectionsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSLicenseStatusService;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipeService;
import com.daltetra.dip.dataflow.exec.h2.H2dbFactory;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeService;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.datasets.DatasetComparisonService;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.datasets.sample.SampleDatasetsService;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.docextraction.PDFConverterService;
import com.daltetra.dip.docextraction.ScannedPDFDetectionService;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.enterpriseassetlibrary.FilesBasedEnterpriseAssetLibraryDAO;
import com.daltetra.dip.experimenttracking.ExperimentTrackingInternalDBNoCreate;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.export.ExportDAO;
import com.daltetra.dip.export.ExportUtils;
import com.daltetra.dip.exposition.custom.CustomExpositionsService;
import com.daltetra.dip.formats.custom.CustomJavaFormatsService;
import com.daltetra.dip.formats.custom.CustomPythonFormatsService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.NoopFutureKernelsManager;
import com.daltetra.dip.git.ProjectCommitModeService;
import com.daltetra.dip.hive.HiveServer2ConnectionPoolService;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.catalog.DSSHiveCatalogInternalDB;
import com.daltetra.dip.i18n.BackendTranslationService;
import com.daltetra.dip.labeling.AnnotationService;
import com.daltetra.dip.labeling.FilesBasedLabelingTasksDAO;
import com.daltetra.dip.labeling.LabelingInternalDBService;
import com.daltetra.dip.labeling.LabelingService;
import com.daltetra.dip.labeling.LocalLabelingAnswerCRUDService;
import com.daltetra.dip.labeling.RemoteLabelingAnswerCRUDService;
import com.daltetra.dip.labeling.consensus.ResolutionService;
import com.daltetra.dip.license.DKULicenseStatusService;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.cache.JEKLLMCacheService;
import com.daltetra.dip.llm.custom.CustomJavaLLMsService;
import com.daltetra.dip.llm.custom.CustomPythonLLMKernelPool;
import com.daltetra.dip.llm.custom.CustomPythonLLMsService;
import com.daltetra.dip.llm.evaluation.TestCustomMetricKernelPool;
import com.daltetra.dip.llm.governance.GuardrailsBypassTokensService;
import com.daltetra.dip.llm.governance.custom.CustomGuardrailsService;
import com.daltetra.dip.llm.governance.custom.PythonGuardrailServerPool;
import com.daltetra.dip.llm.governance.forbiddenterms.JEKForbiddenTermsService;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettingsService;
import com.daltetra.dip.llm.online.LLMRateLimitersSpecsService;
import com.daltetra.dip.llm.online.LLMRateLimitingRunnerService;
import com.daltetra.dip.llm.online.LLMRateLimitingSettingsService;
import com.daltetra.dip.llm.pii.PIIKernelPool;
import com.daltetra.dip.llm.retrieval.FilesBasedRetrievableKnowledgeDAO;
import com.daltetra.dip.llm.retrieval.RAGKernelPool;
import com.daltetra.dip.llm.savedmodels.SavedModelVersionDeploymentCRUDService;
import com.daltetra.dip.managedfolder.FilesBasedManagedFolderDAO;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.meanings.FilesBasedMeaningsDAO;
import com.daltetra.dip.meanings.NoopBasicMeaningsService;
import com.daltetra.dip.meanings.SharedBasicMeaningsService;
import com.daltetra.dip.mec.EvaluationSamplingService;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.metrics.checks.CustomPythonChecksService;
import com.daltetra.dip.metrics.probes.CustomPythonProbesService;
import com.daltetra.dip.metrics.probes.CustomSQLProbesService;
import com.daltetra.dip.mira.FilesBasedMiraSettingsDAO;
import com.daltetra.dip.notebooks.NotebooksTemplatesService;
import com.daltetra.dip.offload.restoration.JEKOffloadRestorationService;
import com.daltetra.dip.plugins.CustomJavaDatasetsService;
import com.daltetra.dip.plugins.CustomPythonDatasetsService;
import com.daltetra.dip.plugins.FileBasedPluginSettingsDAO;
import com.daltetra.dip.plugins.PluginRequirementService;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.SparkDriverNoopPluginSettingsDAO;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.projects.apps.CustomAppTemplatesService;
import com.daltetra.dip.projectstandards.ProjectStandardsKernelPool;
import com.daltetra.dip.projectstandards.component.PythonPluginProjectStandardsService;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeService;
import com.daltetra.dip.reports.NoopReflectedEventsService;
import com.daltetra.dip.reports.ReportsTemplateService;
import com.daltetra.dip.resourceusage.CDEComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.JEKComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.NoopComputeResourceUsageReportingService;
import com.daltetra.dip.savedmodels.SavedModelsAgentsBaseService;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmBaseService;
import com.daltetra.dip.savedmodels.agents.CustomAgentsService;
import com.daltetra.dip.scheduler.FilesBasedIntegrationChannelsDAO;
import com.daltetra.dip.scheduler.FilesBasedScenariosDAO;
import com.daltetra.dip.scheduler.runnables.CustomJavaRunnablesService;
import com.daltetra.dip.scheduler.runnables.CustomPythonRunnablesService;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.PythonPluginStepsService;
import com.daltetra.dip.scheduler.triggers.PythonPluginTriggersService;
import com.daltetra.dip.secretmanager.DKUSecretsManagerService;
import com.daltetra.dip.secretmanager.DKUSecretsPermissionService;
import com.daltetra.dip.secretmanager.DKUVaultsPermissionService;
import com.daltetra.dip.secretmanager.DKUVaultsService;
import com.daltetra.dip.secretmanager.DSSAWSSecretsManagerVaultProvider;
import com.daltetra.dip.secretmanager.DSSAzureKeyVaultVaultProvider;
import com.daltetra.dip.secretmanager.DSSGCPSecretManagerVaultProvider;
import com.daltetra.dip.secretmanager.FilesBasedSecretsDAO;
import com.daltetra.dip.secretmanager.FilesBasedVaultsDAO;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.FakePermissionsService;
import com.daltetra.dip.security.NoopPasswordEncryptionService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.UserBasicService;
import com.daltetra.dip.security.audit.AuditTrailBufferService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.audit.targets.DSSAuditTrailTargetFactory;
import com.daltetra.dip.security.auth.custom.CustomJavaUserAuthenticatorAndSupplierService;
import com.daltetra.dip.security.auth.custom.CustomJavaUserAuthenticatorService;
import com.daltetra.dip.security.auth.custom.CustomJavaUserSupplierService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.impersonation.NoopImpersonationResolverService;
import com.daltetra.dip.security.impersonation.ThreadLocalManualImpersonationResolverService;
import com.daltetra.dip.security.model.CredentialsService;
import com.daltetra.dip.security.model.PluginCredentialRequestService;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.tickets.SingleTicketService;
import com.daltetra.dip.semanticmodels.FilesBasedSemanticModelsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetFastPathService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetEngagementService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryCoreOperations;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryExporter;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryImporter;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryUsageService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetRatingService;
import com.daltetra.dip.server.recipes.ExtractFailedRowsRecipeService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.GroupingRecipeService;
import com.daltetra.dip.server.recipes.KernelsDownloadRecipeService;
import com.daltetra.dip.server.recipes.PivotRecipeService;
import com.daltetra.dip.server.recipes.SamplingRecipeService;
import com.daltetra.dip.server.recipes.SortRecipeService;
import com.daltetra.dip.server.recipes.SplitRecipeService;
import com.daltetra.dip.server.recipes.TopNRecipeService;
import com.daltetra.dip.server.recipes.UpsertRecipeService;
import com.daltetra.dip.server.recipes.WindowRecipeService;
import com.daltetra.dip.server.samples.FilesBasedSnippetsDAO;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.server.services.DatasetStreamService;
import com.daltetra.dip.server.services.JEKRecipeLLMUsageService;
import com.daltetra.dip.server.services.KernelGeneralSettingsService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.NoopProjectsService;
import com.daltetra.dip.server.services.NoopPubSubService;
import com.daltetra.dip.server.services.NoopScenariosService;
import com.daltetra.dip.server.services.NoopTransactionService;
import com.daltetra.dip.server.services.NoopWebAppsService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.SQLQueryStreamService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.DatasetExploreSettingsDAO;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.shaker.server.TableColoringService;
import com.daltetra.dip.shaker.server.TableSortingService;
import com.daltetra.dip.spark.SparkSQLConnectionPoolService;
import com.daltetra.dip.spark.yarnaware.YarnClusterCacheDAO;
import com.daltetra.dip.spark.yarnaware.YarnClusterService;
import com.daltetra.dip.sql.CustomJavaDialectsService;
import com.daltetra.dip.sql.queries.SQLGenerationService;
import com.daltetra.dip.streaming.endpoints.KernelStreamingEndpointService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.variables.BackendVariablesService;
import com.daltetra.dip.variables.ManualVariablesService;
import com.daltetra.dip.variables.TestsAndCLIOnlyAddableVariablesService;
import com.daltetra.dip.variables.ThreadLocalManualVariablesService;
import com.daltetra.dip.webapps.FilesBasedWebAppsDAO;
import com.daltetra.dip.webapps.WebAppsTemplatesService;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.daltetra.dip.wikis.FilesBasedArticlesDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Holds only static methods and one static flag; every context it builds is new, and none is kept
 * or closed here, so the caller owns its lifecycle.
 */
public class CLISetup {

	/**
	 * Raises the log4j root logger to DEBUG when the parsed command line carries the short option
	 * v. Without it the root level is left as it was, never lowered. Because cleanupLogging later
	 * pins three library hierarchies to INFO, those stay at INFO even in verbose mode.
	 */
	public static void setupVerbose(CommandLine line) {
		if (line.hasOption('v')) {
			Logger.getRootLogger().setLevel(Level.DEBUG);
		}
	}

	/**
	 * Pins the Hadoop, Spring beans and Pig logger hierarchies to INFO. An explicit level on these
	 * loggers overrides what they would inherit from root, so a DEBUG root set by setupVerbose
	 * does not flood the output with their messages. It runs after each refresh, so messages
	 * logged during the refresh itself still follow the inherited level.
	 */
	private static void cleanupLogging() {
		Logger.getLogger("org.apache.hadoop").setLevel(Level.INFO);
		Logger.getLogger("org.springframework.beans").setLevel(Level.INFO);
		Logger.getLogger("org.apache.pig").setLevel(Level.INFO);
	}

	/**
	 * Adds the common file-based DAOs for project objects (datasets, recipes, zones, connections,
	 * scenarios, users, saved models, folders and more) that the heavier backend setups share.
	 * Callers may add some of the same classes again; the set ignores the repeat and keeps the
	 * position given here, so the bean is still registered once.
	 */
	private static void registerAllBaseDAO(LinkedHashSet<Class<?>> toRegister) {
		toRegister.add(FilesBasedDatasetsDAO.class);
		toRegister.add(FilesBasedRecipesDAO.class);
		toRegister.add(FilesBasedAnalysisCoreDAO.class);
		toRegister.add(ExportDAO.class);
		toRegister.add(FilesBasedZonesDAO.class);
		toRegister.add(FilesBasedConnectionsDAO.class);
		toRegister.add(FilesBasedScenariosDAO.class);
		toRegister.add(FilesBasedStreamingEndpointsDAO.class);
		toRegister.add(FilesBasedIntegrationChannelsDAO.class);
		toRegister.add(ProjectsDAO.class);
		toRegister.add(FilesBasedMeaningsDAO.class);
		toRegister.add(FilesBasedUsersDAO.class);
		toRegister.add(FilesBasedSavedModelsDAO.class);
		toRegister.add(FilesBasedManagedFolderDAO.class);
		toRegister.add(FilesBasedClustersDAO.class);
		toRegister.add(YarnClusterCacheDAO.class);
		toRegister.add(FilesBasedModelEvaluationStoresDAO.class);
		toRegister.add(FilesBasedRetrievableKnowledgeDAO.class);
		toRegister.add(ApiNodeInfrasDAO.class);
		toRegister.add(AutomationNodeInfrasDAO.class);
		toRegister.add(FilesBasedLabelingTasksDAO.class);
		toRegister.add(FilesBasedProjectVersionTagsDAO.class);
		toRegister.add(DatasetExploreSettingsDAO.class);
		toRegister.add(FilesBasedAgentsToolsDAO.class);
		toRegister.add(FilesBasedSemanticModelsDAO.class);
		toRegister.add(FileBasedAgentReviewsDAO.class);
		toRegister.add(FilesBasedMiraSettingsDAO.class);
	}

	/**
	 * Adds the services that serve plugin-defined components: templates, custom datasets, formats,
	 * probes, checks, exporters, web apps, agents, runnables, LLMs, policy hooks and
	 * authenticators. It is reached through registerPlugins and directly from sparkDriverSetup,
	 * and in both it comes before PluginsLoadService is added, so these services take earlier
	 * registration slots than the loader.
	 */
	private static void registerCustomComponentServices(LinkedHashSet<Class<?>> toRegister) {
		toRegister.add(NotebooksTemplatesService.class);
		toRegister.add(ReportsTemplateService.class);
		toRegister.add(WebAppsTemplatesService.class); 
		toRegister.add(CustomCodeRecipesService.class);
		
		toRegister.add(CustomPythonDatasetsService.class);
		toRegister.add(CustomJavaDatasetsService.class);

		toRegister.add(CustomPythonProbesService.class);
		toRegister.add(CustomPythonFormatsService.class);
		toRegister.add(CustomJavaFormatsService.class);
		toRegister.add(CustomPythonChecksService.class);
		toRegister.add(CustomSQLProbesService.class);
		
		toRegister.add(CustomPythonExportersService.class);
		toRegister.add(CustomJavaExportersService.class);
		
		toRegister.add(CustomWebAppsService.class);
		
		toRegister.add(CustomAgentsService.class);
		toRegister.add(CustomAgentToolsService.class);

		toRegister.add(CustomBlocksGraphBlocksService.class);
		toRegister.add(CustomGuardrailsService.class);

		toRegister.add(PythonPluginStepsService.class);
		toRegister.add(PythonPluginTriggersService.class);
		toRegister.add(CustomPythonRunnablesService.class);
		toRegister.add(CustomJavaRunnablesService.class);

		toRegister.add(CustomPythonPredictionAlgoService.class);
		toRegister.add(CustomPythonPreprocessorService.class);
		
		toRegister.add(CustomPythonFSProvidersService.class);
		toRegister.add(CustomJavaFSProvidersService.class);

		toRegister.add(CustomJavaDialectsService.class);
		toRegister.add(CustomJythonProcessorsService.class);

		toRegister.add(PythonPluginClustersService.class);

		toRegister.add(PluginParameterSetsService.class);
		
		toRegister.add(CustomPolicyHooksRegistry.class);
		toRegister.add(CustomFieldsService.class);
		toRegister.add(CustomJavaPolicyHooksService.class);

		toRegister.add(CustomJavaUserSupplierService.class);
		toRegister.add(CustomJavaUserAuthenticatorService.class);
		toRegister.add(CustomJavaUserAuthenticatorAndSupplierService.class);

		toRegister.add(CustomAppTemplatesService.class);
		toRegister.add(CustomExpositionsService.class);

		toRegister.add(CustomJavaLLMsService.class);
		toRegister.add(CustomPythonLLMsService.class);

		toRegister.add(PythonPluginCodeStudioTemplateService.class);
		toRegister.add(PythonPluginCodeStudioBlockService.class);

		toRegister.add(ProjectStandardsKernelPool.class);
		toRegister.add(PythonPluginProjectStandardsService.class);
		
		toRegister.add(SampleDatasetsService.class);
	}

	/**
	 * Builds the smallest worker context, for a process that runs without reading the platform
	 * configuration: transactions, publishing, reflected events, password encryption and resource
	 * reporting are all no-op variants, and no DAO is registered.
	 */
	public static AnnotationConfigApplicationContext sparkExecutorSetup() {
		// Must run before any bean is created, since the beans registered below are built during
		// the refresh inside createAppContext.
		ApplicationConfigurator.configureFromEnvNoConfig();

		// A LinkedHashSet rather than a plain list so that insertion order becomes registration
		// order and a class added twice is registered once.
		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		// Every context built in this class starts from or contains SpringUtils, except the
		// backend-like setup whose contents come from a single configuration class.
		toRegister.add(SpringUtils.class);
		
		toRegister.add(NoopTransactionService.class);
		toRegister.add(NoopPubSubService.class);
		toRegister.add(NoopReflectedEventsService.class);

		
		toRegister.add(NoopPasswordEncryptionService.class);

		toRegister.add(NoopComputeResourceUsageReportingService.class);
		toRegister.add(WorkerService.class);

		toRegister.add(AWSClientBrokerService.class);
		
		// Registers and refreshes at once, so the returned context is already live and must not be
		// passed to refreshAppContext.
		return createAppContext(toRegister);
	}


	/**
	 * Shared finishing step for every setup except doJEKSetup: registers all collected classes in
	 * set order, refreshes, then applies cleanupLogging.
	 */
	private static AnnotationConfigApplicationContext createAppContext(LinkedHashSet<Class<?>> toRegister) {
		AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
		// The empty array only gives toArray its element type; the set's own size decides the
		// length. An empty set would still produce a context, just one with no registered classes.
		appContext.register(toRegister.toArray(new Class<?>[0]));
		// Refresh creates and wires the beans; a missing dependency between the registered classes
		// surfaces here as an exception, so a class removed from one setup can break another bean
		// in the same set.
		appContext.refresh();
		// Called after refresh so that the library loggers are pinned once the beans, which may
		// configure logging themselves, have been created.
		cleanupLogging();
		return appContext;
	}
	
	/**
	 * Builds the Spark driver context. canReadConf picks the real DKU transaction service when
	 * configuration is readable and the no-op one otherwise. multithread swaps variables,
	 * impersonation and connections for thread-local variants, so concurrent driver threads do not
	 * share manual state. Unlike sparkExecutorSetup, this method does not call
	 * ApplicationConfigurator itself.
	 */
	public static AnnotationConfigApplicationContext sparkDriverSetup(boolean canReadConf, boolean multithread) {
		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		toRegister.add(SpringUtils.class);
		
		// Example: sparkDriverSetup(false, true) registers NoopTransactionService together with
		// ThreadLocalManualVariablesService, ThreadLocalManualImpersonationResolverService and
		// ThreadLocalManualConnectionsDAO.
		if (canReadConf) {
			toRegister.add(DKUTransactionService.class);
		} else {
			toRegister.add(NoopTransactionService.class);
		}
		
		toRegister.add(NoopPasswordEncryptionService.class);

		toRegister.add(WorkerService.class);

		// Exactly one implementation of each of the three roles is registered; registering both
		// variants of a role would give Spring two candidates for the same dependency.
		if (multithread) {
			toRegister.add(ThreadLocalManualVariablesService.class);
			toRegister.add(ThreadLocalManualImpersonationResolverService.class);
			toRegister.add(ThreadLocalManualConnectionsDAO.class);
		} else {
			toRegister.add(ManualVariablesService.class);
			toRegister.add(NoopImpersonationResolverService.class);
			toRegister.add(ManualConnectionsDAO.class);
		}

		toRegister.add(NoopPubSubService.class);
		toRegister.add(NoopReflectedEventsService.class);
		// The driver uses a no-op plugin settings DAO instead of the file-based one, and it does
		// not go through registerPlugins, so ExportUtils, MLPluginsService and
		// PluginCredentialRequestService are absent from this context.
		toRegister.add(SparkDriverNoopPluginSettingsDAO.class);
		toRegister.add(RegularPluginsRegistryService.class);
		toRegister.add(PluginRequirementService.class);

		// The component services take their slots before PluginsLoadService is added on the next
		// line, matching the order registerPlugins uses.
		registerCustomComponentServices(toRegister);
		toRegister.add(PluginsLoadService.class);
		
		toRegister.add(NoopComputeResourceUsageReportingService.class);

		toRegister.add(AWSClientBrokerService.class);
		
		return createAppContext(toRegister);
	}

	/**
	 * Builds a context limited to settings, flow state and the shared base DAOs, with reflected
	 * events as a no-op. It configures the application itself through autoconfigure before
	 * registering anything.
	 */
	public static AnnotationConfigApplicationContext doHProxySetup() {
		ApplicationConfigurator.autoconfigure();
		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		toRegister.add(GeneralSettingsDAO.class);
		toRegister.add(FlowStateInternalDB.class);
		toRegister.add(NoopReflectedEventsService.class);
		// The helper's DAOs follow the three classes above in registration order, and SpringUtils
		// comes last here, unlike most other setups where it comes first.
		registerAllBaseDAO(toRegister);
		toRegister.add(SpringUtils.class);
		return createAppContext(toRegister);
	}

	/**
	 * Builds the largest context in this class: base DAOs plus dataset access, recipe services,
	 * labeling, enterprise asset library, code environments, SQL and Hive connection pools,
	 * secrets and the full plugin stack. It uses the regular DKU transaction service, and, unlike
	 * doJEKSetup, returns the context already refreshed. It does not call ApplicationConfigurator,
	 * so configuration must be in place before the call.
	 */
	public static AnnotationConfigApplicationContext doFEKSetup() {
		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		toRegister.add(GeneralSettingsDAO.class);
		toRegister.add(DSSDBConnectionsManagementService.class);
		registerAllBaseDAO(toRegister);
		
		toRegister.add(SpringUtils.class);
		toRegister.add(DatasetAccessService.class);
		toRegister.add(DatasetFastPathService.class);
		toRegister.add(DatasetWritingService.class);
		toRegister.add(UserBasicService.class);
		toRegister.add(AuthCtxCreationService.class);
		toRegister.add(DataService.class);
		toRegister.add(AnnotationService.class);
		toRegister.add(ResolutionService.class);
		toRegister.add(FutureService.class);
		toRegister.add(NoopFutureKernelsManager.class);
		toRegister.add(AchievementsService.class);
		toRegister.add(PubSubService.class);
		toRegister.add(DKUTransactionService.class);
		toRegister.add(DKULicenseStatusService.class);
		toRegister.add(BackendVariablesService.class);
		toRegister.add(ScenarioRunContext.class);
		toRegister.add(KernelsManagedFolderService.class);
		toRegister.add(KernelsDownloadRecipeService.class);
		toRegister.add(KernelStreamingEndpointService.class);
		toRegister.add(EvaluationSamplingService.class);
		toRegister.add(KernelsModelEvaluationStoresService.class);
		toRegister.add(TableColoringService.class);
		toRegister.add(TableSortingService.class);
		toRegister.add(FlowGraphService.class);
		toRegister.add(ShakerStreamService.class);
		toRegister.add(DatasetStreamService.class);
		toRegister.add(SharedBasicMeaningsService.class);
		toRegister.add(SampleBuilder.class);
		toRegister.add(DatasetComparisonService.class);
		toRegister.add(ComputableFromRefService.class);
		toRegister.add(LogsService.class);
		// Already added by registerAllBaseDAO above; this add returns false and leaves the class
		// at its earlier position, so it is registered once.
		toRegister.add(ExportDAO.class);
		toRegister.add(EnterpriseAssetLibraryInternalDB.class);
		toRegister.add(InterestsInternalDB.class);
		toRegister.add(EnterpriseAssetRatingService.class);
		toRegister.add(EnterpriseAssetEngagementService.class);
		toRegister.add(EnterpriseAssetLibraryCoreOperations.class);
		toRegister.add(EnterpriseAssetLibraryUsageService.class);
		toRegister.add(EnterpriseAssetLibraryImporter.class);
		toRegister.add(EnterpriseAssetLibraryExporter.class);
		toRegister.add(FilesBasedEnterpriseAssetLibraryDAO.class);
		toRegister.add(FilesBasedSnippetsDAO.class);

		toRegister.add(VStackRecipeService.class);
		toRegister.add(GeoJoinRecipeService.class);
		toRegister.add(GroupingRecipeService.class);
		toRegister.add(ExtractFailedRowsRecipeService.class);
		toRegister.add(UpsertRecipeService.class);
		toRegister.add(WindowRecipeService.class);
		toRegister.add(SplitRecipeService.class);
		toRegister.add(TopNRecipeService.class);
		toRegister.add(SortRecipeService.class);
		toRegister.add(PivotRecipeService.class);
		toRegister.add(H2dbFactory.class);
		toRegister.add(VisualSQLRecipesBaseService.class);
		toRegister.add(PredictionRecipesBasicService.class);
		toRegister.add(GenericRecipesValidationService.class);
		toRegister.add(FakeJobActivityFromRecipeBuilder.class);
		toRegister.add(SamplingRecipeService.class);

		toRegister.add(WorkerService.class);
		toRegister.add(AutomationNodeCodeEnvsAccessService.class);
		toRegister.add(DesignNodeCodeEnvsAccessService.class);
		toRegister.add(CodeEnvResolutionService.class);
		toRegister.add(KernelGeneralSettingsService.class);
		
		toRegister.add(ImpersonationResolverService.class);
		toRegister.add(ReadOnlyJobsInternalDB.class);

		toRegister.add(LabelingInternalDBService.class);
		toRegister.add(LocalLabelingAnswerCRUDService.class);
		toRegister.add(LabelingService.class);
		
		
		toRegister.add(DSSUsageStatsInternalDB.class);
		toRegister.add(ExperimentTrackingInternalDBNoCreate.class);

		toRegister.add(ProjectCommitModeService.class);
		toRegister.add(AnalysisDataService.class);
		toRegister.add(JobAuthCtxService.class);
		toRegister.add(InsecureProcessesLaunchService.class);

		toRegister.add(HiveServer2ConnectionPoolService.class);
		toRegister.add(SQLBaseConnectionService.class);
		toRegister.add(SQLPooledConnectionService.class);
		toRegister.add(MetastoreInspectionService.class);
		toRegister.add(SparkSQLConnectionPoolService.class);
		toRegister.add(YarnClusterService.class);
		
		toRegister.add(JEKComputeResourceUsageReportingService.class);
		toRegister.add(JEKRecipeLLMUsageService.class);
		toRegister.add(LLMRefEnricherService.class);
		toRegister.add(JEKForbiddenTermsService.class);
		
		toRegister.add(CredentialsService.class);
		
		toRegister.add(FlowStateInternalDB.class);

		toRegister.add(RegularPasswordEncryptionService.class);
		
		// Adds audit trail, vault providers and the secrets services; PubSubService and
		// AWSClientBrokerService arrive here for the first time in set order, and their later adds
		// in this method are ignored.
		registerSecretManager(toRegister);

		toRegister.add(SingleTicketService.class);
		
		toRegister.add(PredictionSplitService.class);

		toRegister.add(BackendTranslationService.class);
		
		toRegister.add(AWSClientBrokerService.class);
		
		// Plugin support goes last among the functional services; registerPlugins also reaches
		// registerCustomComponentServices, so every plugin component service is present.
		registerPlugins(toRegister);

		toRegister.add(NoopReflectedEventsService.class);
		
		return createAppContext(toRegister);
	}

	/**
	 * Adds the secrets manager with its dependencies: node directory, audit trail target factory,
	 * settings, buffer and service, permission checks, file-based secret and vault DAOs, and cloud
	 * vault providers. It is public so callers outside this class can compose it into their own
	 * sets. PubSubService and AWSClientBrokerService are included here because callers such as
	 * doSpringUtilsAndCoreServicesSetupForTestsAndCLI add neither themselves.
	 */
	public static void registerSecretManager(LinkedHashSet<Class<?>> toRegister) {
		toRegister.add(PubSubService.class);
		toRegister.add(NodesDirectoryService.class);
		toRegister.add(DSSAuditTrailTargetFactory.class);
		toRegister.add(DSSAuditTrailSettingsProvider.class);
		toRegister.add(AuditTrailBufferService.class);
		toRegister.add(AuditTrailService.class);
		toRegister.add(AWSClientBrokerService.class);
		toRegister.add(DKUSecretsPermissionService.class);
		toRegister.add(FilesBasedSecretsDAO.class);
		toRegister.add(DKUVaultsPermissionService.class);
		toRegister.add(FilesBasedVaultsDAO.class);
		// All three cloud vault providers are always registered together, ahead of
		// DKUVaultsService and DKUSecretsManagerService, which come last in the helper.
		toRegister.add(DSSAWSSecretsManagerVaultProvider.class);
		toRegister.add(DSSAzureKeyVaultVaultProvider.class);
		toRegister.add(DSSGCPSecretManagerVaultProvider.class);
		toRegister.add(DKUVaultsService.class);
		toRegister.add(DKUSecretsManagerService.class);
	}

	/**
	 * Collects the job-execution context: base DAOs, dataset and recipe services, labeling, code
	 * environments, partitioned models, LLM caches and kernel pools, rate limiting, guardrails,
	 * secrets and plugins. It returns the context registered but not refreshed, so a caller can
	 * add further classes before the single call to refreshAppContext that creates the beans.
	 */
	public static AnnotationConfigApplicationContext doJEKSetup() {
		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		toRegister.add(GeneralSettingsDAO.class);
		toRegister.add(ProfilingDAO.class);
		toRegister.add(DSSDBConnectionsManagementService.class);
		
		registerAllBaseDAO(toRegister);
		
		toRegister.add(SpringUtils.class);
		toRegister.add(DatasetAccessService.class);
		toRegister.add(DatasetFastPathService.class);
		toRegister.add(DatasetWritingService.class);
		toRegister.add(UserBasicService.class);
		toRegister.add(AuthCtxCreationService.class);
		toRegister.add(DataService.class);
		toRegister.add(FutureService.class);
		toRegister.add(NoopFutureKernelsManager.class);
		toRegister.add(PubSubService.class);
		// Transactions here go through the single-write transaction service, where doFEKSetup uses
		// DKUTransactionService and doCDESetup uses the same single-write variant.
		toRegister.add(SingleWriteTransactionTransactionService.class);
		toRegister.add(DKULicenseStatusService.class);
		toRegister.add(BackendVariablesService.class);
		toRegister.add(ScenarioRunContext.class);
		toRegister.add(KernelsManagedFolderService.class);
		toRegister.add(KernelsDownloadRecipeService.class);
		toRegister.add(KernelStreamingEndpointService.class);
		toRegister.add(EvaluationSamplingService.class);
		toRegister.add(KernelsModelEvaluationStoresService.class);
		toRegister.add(TableColoringService.class);
		toRegister.add(TableSortingService.class);
		toRegister.add(FlowGraphService.class);
		toRegister.add(ShakerStreamService.class);
		toRegister.add(DatasetStreamService.class);
		toRegister.add(SharedBasicMeaningsService.class);
		toRegister.add(SampleBuilder.class);
		toRegister.add(ComputableFromRefService.class);
		toRegister.add(AutomationNodeCodeEnvsAccessService.class);
		toRegister.add(DesignNodeCodeEnvsAccessService.class);
		toRegister.add(CodeEnvResolutionService.class);
		
		toRegister.add(RemoteRunFileExchangeService.class);
		toRegister.add(SQLGenerationService.class);		
		toRegister.add(VStackRecipeService.class);
		toRegister.add(GeoJoinRecipeService.class);
		toRegister.add(GroupingRecipeService.class);
		toRegister.add(ExtractFailedRowsRecipeService.class);
		toRegister.add(UpsertRecipeService.class);
		toRegister.add(WindowRecipeService.class);
		toRegister.add(SplitRecipeService.class);
		toRegister.add(TopNRecipeService.class);
		toRegister.add(SortRecipeService.class);
		toRegister.add(PivotRecipeService.class);
		toRegister.add(H2dbFactory.class);
		toRegister.add(VisualSQLRecipesBaseService.class);
		toRegister.add(PredictionRecipesBasicService.class);
		toRegister.add(GenericRecipesValidationService.class);
		toRegister.add(FakeJobActivityFromRecipeBuilder.class);
		toRegister.add(SamplingRecipeService.class);
		toRegister.add(SavedModelsAgentsBaseService.class);
		toRegister.add(SavedModelsRetrievalAugmentedLlmBaseService.class);

		toRegister.add(ScreenshotterService.class);
		toRegister.add(ScannedPDFDetectionService.class);
		toRegister.add(PDFConverterService.class);

		toRegister.add(KernelGeneralSettingsService.class);
		
		toRegister.add(ImpersonationResolverService.class);
		toRegister.add(ReadOnlyJobsInternalDB.class);

		toRegister.add(LabelingInternalDBService.class);
		toRegister.add(LocalLabelingAnswerCRUDService.class);
		toRegister.add(ResolutionService.class);
		toRegister.add(LabelingService.class);
		
		toRegister.add(DSSUsageStatsInternalDB.class);
		toRegister.add(ExperimentTrackingInternalDBNoCreate.class);

		toRegister.add(ProjectCommitModeService.class);
		toRegister.add(AnalysisDataService.class);
		toRegister.add(JobAuthCtxService.class);
		toRegister.add(InsecureProcessesLaunchService.class);

		toRegister.add(HiveServer2ConnectionPoolService.class);
		toRegister.add(SQLBaseConnectionService.class);
		toRegister.add(SQLPooledConnectionService.class);
		toRegister.add(MetastoreInspectionService.class);
		toRegister.add(SparkSQLConnectionPoolService.class);
		toRegister.add(YarnClusterService.class);
		toRegister.add(DSSHiveCatalogInternalDB.class);
		
		toRegister.add(CredentialsService.class);

		toRegister.add(FlowStateInternalDB.class);
		
		toRegister.add(RegularPasswordEncryptionService.class);
		
		registerSecretManager(toRegister);

		toRegister.add(PartitionedExtractService.class);
		toRegister.add(PartitionedModelsService.class);

		toRegister.add(JEKComputeResourceUsageReportingService.class);
		toRegister.add(JEKRecipeLLMUsageService.class);

		toRegister.add(WorkerService.class);

		toRegister.add(PredictionSplitService.class);

		toRegister.add(SQLQueryStreamService.class);

		toRegister.add(NoopReflectedEventsService.class);

		toRegister.add(JEKLLMCacheService.class);
		toRegister.add(JEKModelCacheDownloadService.class);
		toRegister.add(JEKOffloadRestorationService.class);

		toRegister.add(JEKForbiddenTermsService.class);
		toRegister.add(LLMRefEnricherService.class);

		toRegister.add(CDECompatibilityCheckerService.class);

		// These kernel pools and the deployment CRUD service appear in no other setup in this
		// class.
		toRegister.add(PIIKernelPool.class);
		toRegister.add(HuggingFaceKernelPool.class);
		toRegister.add(RAGKernelPool.class);
		toRegister.add(SavedModelVersionDeploymentCRUDService.class);
		toRegister.add(TestCustomMetricKernelPool.class);
		toRegister.add(CustomPythonLLMKernelPool.class);

		toRegister.add(BackendTranslationService.class);
		
		toRegister.add(AWSClientBrokerService.class);
		
		toRegister.add(GuardrailsBypassTokensService.class);
		toRegister.add(PythonGuardrailServerPool.class);
		
		toRegister.add(LLMInteractionLogProcessorSettingsService.class);
		toRegister.add(LLMRateLimitingRunnerService.class);
		toRegister.add(LLMRateLimitingSettingsService.class);
		toRegister.add(LLMRateLimitersSpecsService.class);

		registerPlugins(toRegister);

		// Not refreshed here: callers refresh it through refreshAppContext
		AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
		// Registration only; the bean definitions exist but no bean is created until
		// refreshAppContext, and calling this context's getBean before then fails.
		appContext.register(toRegister.toArray(new Class<?>[0]));
		// Runs before refresh as well as again inside refreshAppContext, so the library loggers
		// are already pinned while the beans are being created in this path.
		cleanupLogging();
		return appContext;
	}

	/**
	 * Adds plugin settings, the registry, requirement checks, every custom component service,
	 * ExportUtils, the loader, ML plugins and plugin credential requests. The component services
	 * precede PluginsLoadService, the same relative order sparkDriverSetup uses by hand. Callers
	 * that already added RegularPluginsRegistryService or PluginRequirementService keep their
	 * earlier positions.
	 */
	private static void registerPlugins(LinkedHashSet<Class<?>> toRegister) {
		toRegister.add(FileBasedPluginSettingsDAO.class);
		toRegister.add(RegularPluginsRegistryService.class);
		toRegister.add(PluginRequirementService.class);
		registerCustomComponentServices(toRegister);
		toRegister.add(ExportUtils.class);
		
		toRegister.add(PluginsLoadService.class);
		toRegister.add(MLPluginsService.class);
		
		toRegister.add(PluginCredentialRequestService.class);
	}

	/**
	 * Completes a context from doJEKSetup: creates the beans, then pins library logging again. A
	 * GenericApplicationContext allows only one refresh, so this must be called once per such
	 * context and never on a context that createAppContext already refreshed.
	 */
	public static void refreshAppContext(AnnotationConfigApplicationContext appContext) {
		appContext.refresh();
		cleanupLogging();
	}

	/**
	 * Builds a context for a containerized execution: base DAOs, dataset and recipe services,
	 * secrets and plugins, refreshed before return. Compared with doJEKSetup it swaps in the
	 * containerized license status service, CDE resource reporting and the remote labeling answer
	 * service, and leaves out the read-only jobs DB, flow state DB and database connection
	 * management.
	 */
	public static AnnotationConfigApplicationContext doCDESetup() {
		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		toRegister.add(GeneralSettingsDAO.class);

		registerAllBaseDAO(toRegister);
		
		toRegister.add(SpringUtils.class);
		toRegister.add(DatasetAccessService.class);
		toRegister.add(DatasetFastPathService.class);
		toRegister.add(DatasetWritingService.class);
		toRegister.add(UserBasicService.class);
		toRegister.add(AuthCtxCreationService.class);
		toRegister.add(DataService.class);
		toRegister.add(FutureService.class);
		toRegister.add(NoopFutureKernelsManager.class);
		toRegister.add(PubSubService.class);
		toRegister.add(SingleWriteTransactionTransactionService.class);
		// The license status comes from the containerized service here, where doFEKSetup,
		// doJEKSetup and the test setup use DKULicenseStatusService.
		toRegister.add(ContainerizedDSSLicenseStatusService.class);
		toRegister.add(BackendVariablesService.class);
		toRegister.add(ScenarioRunContext.class);
		toRegister.add(KernelsManagedFolderService.class);
		toRegister.add(KernelsDownloadRecipeService.class);
		toRegister.add(KernelStreamingEndpointService.class);
		toRegister.add(EvaluationSamplingService.class);
		toRegister.add(KernelsModelEvaluationStoresService.class);
		toRegister.add(TableColoringService.class);
		toRegister.add(TableSortingService.class);
		toRegister.add(FlowGraphService.class);
		toRegister.add(ShakerStreamService.class);
		toRegister.add(DatasetStreamService.class);
		toRegister.add(SharedBasicMeaningsService.class);
		toRegister.add(SampleBuilder.class);
		toRegister.add(ComputableFromRefService.class);
		toRegister.add(AutomationNodeCodeEnvsAccessService.class);
		toRegister.add(DesignNodeCodeEnvsAccessService.class);
		toRegister.add(CodeEnvResolutionService.class);

		toRegister.add(SQLGenerationService.class);
		toRegister.add(VStackRecipeService.class);
		toRegister.add(GeoJoinRecipeService.class);
		toRegister.add(GroupingRecipeService.class);
		toRegister.add(ExtractFailedRowsRecipeService.class);
		toRegister.add(UpsertRecipeService.class);
		toRegister.add(WindowRecipeService.class);
		toRegister.add(SplitRecipeService.class);
		toRegister.add(TopNRecipeService.class);
		toRegister.add(SortRecipeService.class);
		toRegister.add(PivotRecipeService.class);
		toRegister.add(H2dbFactory.class);
		toRegister.add(VisualSQLRecipesBaseService.class);
		toRegister.add(PredictionRecipesBasicService.class);
		toRegister.add(GenericRecipesValidationService.class);
		toRegister.add(FakeJobActivityFromRecipeBuilder.class);
		toRegister.add(SamplingRecipeService.class);
		
		toRegister.add(KernelGeneralSettingsService.class);
		
		toRegister.add(ImpersonationResolverService.class);

		toRegister.add(ProjectCommitModeService.class);
		toRegister.add(AnalysisDataService.class);
		toRegister.add(JobAuthCtxService.class);
		toRegister.add(InsecureProcessesLaunchService.class);

		toRegister.add(HiveServer2ConnectionPoolService.class);
		toRegister.add(SQLBaseConnectionService.class);
		
		toRegister.add(CredentialsService.class);
		
		toRegister.add(RegularPasswordEncryptionService.class);
		
		registerSecretManager(toRegister);

		toRegister.add(PartitionedExtractService.class);
		toRegister.add(PartitionedModelsService.class);

		toRegister.add(CDEComputeResourceUsageReportingService.class);

		toRegister.add(WorkerService.class);

		toRegister.add(SQLQueryStreamService.class);

		toRegister.add(CDECompatibilityCheckerService.class);

		toRegister.add(BackendTranslationService.class);

		toRegister.add(AWSClientBrokerService.class);

		// Labeling answers go through the remote CRUD service, while doFEKSetup and doJEKSetup
		// register the local one with LabelingInternalDBService.
		toRegister.add(LabelingService.class);
		toRegister.add(RemoteLabelingAnswerCRUDService.class);
		
		registerPlugins(toRegister);

		return createAppContext(toRegister);
	}

	/**
	 * Builds a test context that needs no data directory for projects, recipes or connections:
	 * those DAOs are manual in-memory variants, project version tags and meanings are no-ops, and
	 * only selected file-based DAOs are added by hand instead of through registerAllBaseDAO.
	 * Transactions use the no-op service.
	 */
	public static AnnotationConfigApplicationContext setupWithoutDipHomeForTests() {
		// Must precede the refresh in createAppContext, since beans such as GeneralSettingsDAO are
		// built during it.
		ApplicationConfigurator.autoconfigure();

		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		// The no-op tags DAO stands in for FilesBasedProjectVersionTagsDAO, which this setup never
		// registers.
		toRegister.add(NoopProjectVersionTagsDAO.class);
		toRegister.add(ManualRecipesDAO.class);
		toRegister.add(ManualDatasetsDAO.class);
		toRegister.add(ManualConnectionsDAO.class);
		toRegister.add(FilesBasedZonesDAO.class);
		toRegister.add(DatasetAccessService.class);
		toRegister.add(DatasetFastPathService.class);
		toRegister.add(NoopImpersonationResolverService.class);
		
		toRegister.add(SpringUtils.class);
		toRegister.add(FutureService.class);
		toRegister.add(NoopFutureKernelsManager.class);
		toRegister.add(PubSubService.class);
		toRegister.add(NoopTransactionService.class);
		toRegister.add(GeneralSettingsDAO.class);
		toRegister.add(DKULicenseStatusService.class);
		toRegister.add(DatasetWritingService.class);
		toRegister.add(BackendVariablesService.class);
		toRegister.add(ScenarioRunContext.class); 
		
		toRegister.add(VStackRecipeService.class);
		toRegister.add(GeoJoinRecipeService.class);
		toRegister.add(GroupingRecipeService.class);
		toRegister.add(ExtractFailedRowsRecipeService.class);
		toRegister.add(UpsertRecipeService.class);
		toRegister.add(SamplingRecipeService.class);
		toRegister.add(SplitRecipeService.class);
		toRegister.add(TopNRecipeService.class);
		toRegister.add(SortRecipeService.class);
		toRegister.add(PivotRecipeService.class);
		toRegister.add(WindowRecipeService.class);
		toRegister.add(H2dbFactory.class);
		toRegister.add(VisualSQLRecipesBaseService.class);
		toRegister.add(PredictionRecipesBasicService.class);
		
		toRegister.add(FilesBasedUsersDAO.class);
		toRegister.add(FilesBasedSavedModelsDAO.class);
		toRegister.add(FilesBasedAnalysisCoreDAO.class);
		toRegister.add(FilesBasedModelEvaluationStoresDAO.class);
		toRegister.add(FilesBasedManagedFolderDAO.class);
		toRegister.add(FilesBasedRetrievableKnowledgeDAO.class);
		
		toRegister.add(KernelsManagedFolderService.class);
		toRegister.add(KernelsDownloadRecipeService.class);
		toRegister.add(KernelStreamingEndpointService.class);
		toRegister.add(EvaluationSamplingService.class);
		toRegister.add(KernelsModelEvaluationStoresService.class);
		toRegister.add(TableColoringService.class);
		toRegister.add(TableSortingService.class);
		toRegister.add(FlowGraphService.class);
		toRegister.add(ShakerStreamService.class);
		toRegister.add(DatasetStreamService.class);

		toRegister.add(DataService.class);
		toRegister.add(ComputableFromRefService.class);
		toRegister.add(NoopBasicMeaningsService.class);
		
		toRegister.add(FilesBasedMeaningsDAO.class);
		toRegister.add(FilesBasedStreamingEndpointsDAO.class);
		toRegister.add(SampleBuilder.class);
		toRegister.add(JobAuthCtxService.class);
		
		toRegister.add(PredictionSplitService.class);

		toRegister.add(GenericRecipesValidationService.class);
		
		toRegister.add(DatasetExploreSettingsDAO.class);
		toRegister.add(ProjectsDAO.class);

		toRegister.add(BackendTranslationService.class);

		toRegister.add(NoopReflectedEventsService.class);

		return createAppContext(toRegister);
	}
	
	/**
	 * Registers a single configuration class and lets it declare the beans, so this context's
	 * contents are defined by that class, not by a list in this file.
	 */
	public static AnnotationConfigApplicationContext doFullSpringSetupLikeBackend() {
		ApplicationConfigurator.autoconfigure();

		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		toRegister.add(DSSBackendInitializer.RootContextConfiguration.class);

		return createAppContext(toRegister);
	}

	/**
	 * Builds a small context for tests and command-line tools: real DKU transactions, settings,
	 * commit mode, file-based connections, the variables service that those callers alone may add
	 * to, real password encryption and the full secrets manager. SQLBaseConnectionService is
	 * registered last, after everything registerSecretManager pulls in.
	 */
	public static AnnotationConfigApplicationContext doSpringUtilsAndCoreServicesSetupForTestsAndCLI() {
		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		toRegister.add(SpringUtils.class);
		toRegister.add(DKUTransactionService.class);
		toRegister.add(GeneralSettingsDAO.class);
		toRegister.add(ProjectCommitModeService.class);
		toRegister.add(FilesBasedConnectionsDAO.class);

		toRegister.add(TestsAndCLIOnlyAddableVariablesService.class);

		toRegister.add(RegularPasswordEncryptionService.class);
		
	
		// Brings in PubSubService, audit trail and AWS client broker, none of which this method
		// adds itself.
		registerSecretManager(toRegister);

		toRegister.add(NoopReflectedEventsService.class);
		toRegister.add(SQLBaseConnectionService.class);

		return createAppContext(toRegister);
	}

	/**
	 * Smallest possible context: SpringUtils alone, refreshed and with library logging pinned.
	 */
	public static AnnotationConfigApplicationContext doSpringUtilsSetupOnly() {
		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		toRegister.add(SpringUtils.class);
		return createAppContext(toRegister);
	}
	
	/**
	 * Builds the context for Git-backed project operations: DKU transactions, JGit project
	 * service, file-based DAOs for datasets, zones, scenarios, web apps, saved models, articles,
	 * users and Git info, plus no-op projects, scenarios and web apps services and fake
	 * permissions. Plugin support is added last through registerPlugins.
	 */
	public static AnnotationConfigApplicationContext doMiniJGitManagerServicesSetup() {
		LinkedHashSet<Class<?>> toRegister = new LinkedHashSet<Class<?>>();
		toRegister.add(SpringUtils.class);
		toRegister.add(DKUTransactionService.class);
		toRegister.add(GeneralSettingsDAO.class);
		toRegister.add(NoopPasswordEncryptionService.class);
		toRegister.add(PubSubService.class);
		
		toRegister.add(NoopProjectVersionTagsDAO.class);
		toRegister.add(FilesBasedDatasetsDAO.class);
		toRegister.add(FilesBasedZonesDAO.class);
		toRegister.add(FlowGraphService.class);
		toRegister.add(ProjectCommitModeService.class);
		toRegister.add(NoopProjectsService.class);
		toRegister.add(FilesBasedScenariosDAO.class); 
		toRegister.add(FilesBasedWebAppsDAO.class);
		toRegister.add(FilesBasedSavedModelsDAO.class);
		toRegister.add(NoopScenariosService.class);
		toRegister.add(NoopWebAppsService.class);
		toRegister.add(FakePermissionsService.class);
		toRegister.add(ProjectsJGitService.class);
		toRegister.add(ArticlesCacheService.class);
		toRegister.add(AchievementsService.class);
		toRegister.add(TaggableObjectDiffService.class);
		toRegister.add(FilesBasedGitInfoDAO.class);
		toRegister.add(FilesBasedArticlesDAO.class);
		toRegister.add(FilesBasedUsersDAO.class);
		toRegister.add(PublicAPIKeysService.class);
		toRegister.add(ProjectsDAO.class);
		toRegister.add(CredentialsService.class);
		// Adds the plugin stack after all Git-related classes, so its services occupy the last
		// registration slots.
		registerPlugins(toRegister);

		return createAppContext(toRegister);
	}
	
	/**
	 * Package-private, not volatile and never reset, so once doMiniSetup has run it stays true for
	 * the life of the class.
	 */
	static boolean miniSetup = false;
	/**
	 * Configures the application and pins library logging without building any Spring context,
	 * then records that this happened so getDatasetsDAO can check it.
	 */
	public static void doMiniSetup() {
		ApplicationConfigurator.autoconfigure();
		cleanupLogging();
		miniSetup = true;

	}

	public static FilesBasedDatasetsDAO getDatasetsDAO() {
		// Checked only when the JVM runs with assertions enabled; otherwise a call before
		// doMiniSetup proceeds unchecked.
		assert miniSetup;
		// Builds a new DAO on each call outside Spring and injects a new tags DAO by hand, so two
		// calls return two separate instances that share no state held in those objects.
		return (FilesBasedDatasetsDAO) new FilesBasedDatasetsDAO().withInjectedDAOs(new FilesBasedProjectVersionTagsDAO());
	}

	/**
	 * Returns the name of each entry under config/projects that holds a regular file named
	 * params.json. Example: with SALES/params.json present and an empty folder tmp, the result is
	 * ["SALES"]. Order follows File.listFiles, which guarantees none, and an empty folder gives an
	 * empty list.
	 */
	public static List<String> listProjectKeys() {
		List<String> out = new ArrayList<String>();
		// The path is resolved through ApplicationConfigurator, so configuration must already be
		// set, and the directory must exist and be readable because the loop iterates the array
		// listFiles returns directly.
		for (File f : ApplicationConfigurator.getFile("config/projects").listFiles()) {
			// A plain file entry also fails this test, since no params.json can sit under a
			// non-directory; only folders holding a regular file of that name count.
			if (new File(f, "params.json").isFile()) {
				out.add(f.getName());
			}
		}
		return out;
	}

	/**
	 * Builds and refreshes the job-execution context in one step and discards the reference; the
	 * context is neither returned nor closed, so its beans stay alive until the process ends.
	 */
	public static void doCAKSetup() {
		// Uses the two-step JEK path with nothing added between registration and refresh, so the
		// result holds exactly the classes doJEKSetup collects.
		AnnotationConfigApplicationContext appContext = CLISetup.doJEKSetup();
		CLISetup.refreshAppContext(appContext);
	}
}
