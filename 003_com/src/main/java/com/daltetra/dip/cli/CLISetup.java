/*
 * Builds the Spring application contexts used by the different command-line process kinds: Spark
 * executor, Spark driver, HProxy, FEK, JEK, tests, a full package scan and two small core setups.
 * Each setup method creates a fresh AnnotationConfigApplicationContext, registers a hand-picked
 * set of bean classes, refreshes it so the beans are created and wired, then calls cleanupLogging
 * and returns the live context to the caller. The file-based DAO set and the custom component
 * services are shared through the two register helpers, so a change there affects every setup that
 * calls them. Helpers outside Spring cover verbose logging, a context-free mini setup guarded by
 * the static miniSetup flag, listing project keys and loading a contextual variables file.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.activity.DSSUsageStatsInternalDB;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.distributed.RemoteWorkerService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.PartitionedExtractService;
import com.daltetra.dip.analysis.ml.prediction.PartitionedModelsService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesBasicService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSplitService;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.apideployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.cluster.PythonPluginClustersService;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockService;
import com.daltetra.dip.codestudio.component.PythonPluginCodeStudioTemplateService;
import com.daltetra.dip.connections.FilesBasedConnectionsDAO;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomJavaPolicyHooksService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.impl.FilesBasedAnalysisCoreDAO;
import com.daltetra.dip.dao.impl.FilesBasedClustersDAO;
import com.daltetra.dip.dao.impl.FilesBasedDatasetsDAO;
import com.daltetra.dip.dao.impl.FilesBasedModelEvaluationStoresDAO;
import com.daltetra.dip.dao.impl.FilesBasedRecipesDAO;
import com.daltetra.dip.dao.impl.FilesBasedSavedModelsDAO;
import com.daltetra.dip.dao.impl.FilesBasedStreamingEndpointsDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.dao.impl.FilesBasedZonesDAO;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dao.impl.ManualConnectionsDAO;
import com.daltetra.dip.dao.impl.ManualDatasetsDAO;
import com.daltetra.dip.dao.impl.ManualRecipesDAO;
import com.daltetra.dip.dao.impl.ThreadLocalManualConnectionsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipeService;
import com.daltetra.dip.dataflow.exec.h2.H2dbFactory;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeService;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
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
import com.daltetra.dip.labeling.AnnotationService;
import com.daltetra.dip.labeling.FilesBasedLabelingTasksDAO;
import com.daltetra.dip.labeling.LabelingAnswerCRUDService;
import com.daltetra.dip.labeling.LabelingInternalDBService;
import com.daltetra.dip.labeling.LabelingService;
import com.daltetra.dip.labeling.consensus.ResolutionService;
import com.daltetra.dip.license.DKULicenseStatusService;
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
import com.daltetra.dip.notebooks.NotebooksTemplatesService;
import com.daltetra.dip.plugins.CustomJavaDatasetsService;
import com.daltetra.dip.plugins.CustomPythonDatasetsService;
import com.daltetra.dip.plugins.FileBasedPluginSettingsDAO;
import com.daltetra.dip.plugins.PluginRequirementService;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.SparkDriverNoopPluginSettingsDAO;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.projects.apps.CustomAppTemplatesService;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.recipes.fromapp.JEKAppsService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.remoterun.RemoteRunEnvHelper;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeService;
import com.daltetra.dip.reports.ReportsTemplateService;
import com.daltetra.dip.resourceusage.JEKComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.NoopComputeResourceUsageReportingService;
import com.daltetra.dip.scheduler.FilesBasedIntegrationChannelsDAO;
import com.daltetra.dip.scheduler.FilesBasedScenariosDAO;
import com.daltetra.dip.scheduler.runnables.CustomJavaRunnablesService;
import com.daltetra.dip.scheduler.runnables.CustomPythonRunnablesService;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.PythonPluginStepsService;
import com.daltetra.dip.scheduler.triggers.PythonPluginTriggersService;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.NoopPasswordEncryptionService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.UserBasicService;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.impersonation.NoopImpersonationResolverService;
import com.daltetra.dip.security.impersonation.ThreadLocalManualImpersonationResolverService;
import com.daltetra.dip.security.model.CredentialsService;
import com.daltetra.dip.security.model.PluginCredentialRequestService;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.tickets.SingleTicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.GroupingRecipeService;
import com.daltetra.dip.server.recipes.KernelsDownloadRecipeService;
import com.daltetra.dip.server.recipes.PivotRecipeService;
import com.daltetra.dip.server.recipes.SamplingRecipeService;
import com.daltetra.dip.server.recipes.SortRecipeService;
import com.daltetra.dip.server.recipes.SplitRecipeService;
import com.daltetra.dip.server.recipes.TopNRecipeService;
import com.daltetra.dip.server.recipes.WindowRecipeService;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.server.services.DatasetStreamService;
import com.daltetra.dip.server.services.KernelGeneralSettingsService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.NoopPubSubService;
import com.daltetra.dip.server.services.NoopTransactionService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.SQLQueryStreamService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.shaker.server.TableColoringService;
import com.daltetra.dip.shaker.server.TableSortingService;
import com.daltetra.dip.spark.SparkSQLConnectionPoolService;
import com.daltetra.dip.spark.yarnaware.YarnClusterCacheDAO;
import com.daltetra.dip.spark.yarnaware.YarnClusterService;
import com.daltetra.dip.sql.CustomJavaDialectsService;
import com.daltetra.dip.sql.queries.SQLGenerationService;
import com.daltetra.dip.streaming.endpoints.KernelStreamingEndpointService;
import com.daltetra.dip.variables.AddableVariablesService;
import com.daltetra.dip.variables.BackendVariablesService;
import com.daltetra.dip.variables.ManualVariablesService;
import com.daltetra.dip.variables.ThreadLocalManualVariablesService;
import com.daltetra.dip.webapps.WebAppsTemplatesService;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * All members are static; the only mutable state is miniSetup, and every setup method builds and
 * returns a new context rather than keeping one.
 */
public class CLISetup {
    /**
     * Raises the root log4j logger to DEBUG only when the parsed command line has option v;
     * otherwise the level stays as configured. The three loggers set by cleanupLogging stay at
     * INFO either way, because an explicit level on a named logger overrides the level it would
     * inherit from root.
     */
    public static void setupVerbose(CommandLine line) {
        if(line.hasOption('v')) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }
    }

    /**
     * Gives the Hadoop, Spring beans and Pig loggers an explicit INFO level, so DEBUG output from
     * those packages is dropped even after setupVerbose. Each setup calls this after refresh, so
     * anything these packages log during refresh itself still follows the level they inherit at
     * that moment.
     */
    private static void cleanupLogging() {
        Logger.getLogger("org.apache.hadoop").setLevel(Level.INFO);
        Logger.getLogger("org.springframework.beans").setLevel(Level.INFO);
        Logger.getLogger("org.apache.pig").setLevel(Level.INFO);
    }

    /**
     * Registers the file-based DAO set shared by doHProxySetup, doFEKSetup and doJEKSetup. It only
     * adds bean definitions; nothing is created until the caller refreshes the same context, so it
     * must run before that refresh.
     */
    public static void registerAllBaseDAO(AnnotationConfigApplicationContext appContext) {
        appContext.register(FilesBasedDatasetsDAO.class);
        appContext.register(FilesBasedRecipesDAO.class);
        appContext.register(FilesBasedAnalysisCoreDAO.class);
        appContext.register(ExportDAO.class);
        appContext.register(FilesBasedZonesDAO.class);
        appContext.register(FilesBasedConnectionsDAO.class);
        appContext.register(FilesBasedScenariosDAO.class);
        appContext.register(FilesBasedStreamingEndpointsDAO.class);
        appContext.register(FilesBasedIntegrationChannelsDAO.class);
        appContext.register(ProjectsDAO.class);
        appContext.register(FilesBasedMeaningsDAO.class);
        appContext.register(FilesBasedUsersDAO.class);
        appContext.register(FilesBasedSavedModelsDAO.class);
        appContext.register(FilesBasedManagedFolderDAO.class);
        appContext.register(FilesBasedUsersDAO.class);
        appContext.register(FilesBasedClustersDAO.class);
        appContext.register(YarnClusterCacheDAO.class);
        appContext.register(FilesBasedModelEvaluationStoresDAO.class);
        appContext.register(ApiNodeInfrasDAO.class);
        appContext.register(AutomationNodeInfrasDAO.class);
        appContext.register(FilesBasedLabelingTasksDAO.class);
    }

    /**
     * Registers the custom component and plugin-facing services as one block. Each caller
     * (sparkDriverSetup, doFEKSetup, doJEKSetup) registers a plugin settings DAO,
     * RegularPluginsRegistryService and PluginRequirementService just before this call and
     * PluginsLoadService just after it. A new caller should keep that same surrounding set, since
     * it is the only combination this file shows.
     */
    private static void registerCustomComponentServices(AnnotationConfigApplicationContext appContext) {
        appContext.register(NotebooksTemplatesService.class);
        appContext.register(ReportsTemplateService.class);
        appContext.register(WebAppsTemplatesService.class);
        appContext.register(CustomCodeRecipesService.class);
        appContext.register(CustomPythonDatasetsService.class);
        appContext.register(CustomJavaDatasetsService.class);
        appContext.register(CustomPythonProbesService.class);
        appContext.register(CustomPythonFormatsService.class);
        appContext.register(CustomJavaFormatsService.class);
        appContext.register(CustomPythonChecksService.class);
        appContext.register(CustomSQLProbesService.class);
        appContext.register(CustomPythonExportersService.class);
        appContext.register(CustomJavaExportersService.class);
        appContext.register(CustomWebAppsService.class);
        appContext.register(PythonPluginStepsService.class);
        appContext.register(PythonPluginTriggersService.class);
        appContext.register(CustomPythonRunnablesService.class);
        appContext.register(CustomJavaRunnablesService.class);
        appContext.register(CustomPythonPredictionAlgoService.class);
        appContext.register(CustomPythonFSProvidersService.class);
        appContext.register(CustomJavaFSProvidersService.class);
        appContext.register(CustomJavaDialectsService.class);
        appContext.register(CustomJythonProcessorsService.class);

        appContext.register(PythonPluginClustersService.class);
        appContext.register(PluginParameterSetsService.class);

        appContext.register(CustomPolicyHooksRegistry.class);
        appContext.register(CustomFieldsService.class);
        appContext.register(CustomJavaPolicyHooksService.class);
        appContext.register(CustomAppTemplatesService.class);
        appContext.register(CustomExpositionsService.class);

        appContext.register(PythonPluginCodeStudioTemplateService.class);
        appContext.register(PythonPluginCodeStudioBlockService.class);
    }

    /**
     * The smallest context that still contains RemoteWorkerService: transaction, pub-sub and
     * password encryption are all Noop implementations. configureFromEnvNoConfig runs before the
     * context is created, so configuration is already in place when refresh constructs the beans.
     */
    public static AnnotationConfigApplicationContext sparkExecutorSetup() throws IOException {
        ApplicationConfigurator.configureFromEnvNoConfig();

        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        appContext.register(SpringUtils.class);
        appContext.register(NoopTransactionService.class);
        appContext.register(NoopPubSubService.class);
        appContext.register(NoopPasswordEncryptionService.class);

        appContext.register(RemoteWorkerService.class);
        // Refresh creates every registered singleton and injects its dependencies. A required
        // dependency with no registered candidate makes it throw, so any class added above must
        // have its injected types registered in this method as well. This kind of context can be
        // refreshed only once.
        appContext.refresh();
        cleanupLogging();
        return appContext;
    }

    /**
     * Two flags pick the implementations. canReadConf true registers DKUTransactionService, false
     * registers NoopTransactionService. multithread true registers thread-local variants of the
     * variables service, impersonation resolver and connections DAO; false registers the single
     * manual ones with a Noop impersonation resolver. For example, sparkDriverSetup(false, true)
     * gives Noop transactions plus the three thread-local services. Unlike sparkExecutorSetup,
     * this method makes no ApplicationConfigurator call.
     */
    public static AnnotationConfigApplicationContext sparkDriverSetup(boolean canReadConf, boolean multithread) throws IOException {
        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        appContext.register(SpringUtils.class);

        if (canReadConf) {
            appContext.register(DKUTransactionService.class);
        } else {
            appContext.register(NoopTransactionService.class);
        }

        appContext.register(NoopPasswordEncryptionService.class);

        if (multithread) {
            appContext.register(ThreadLocalManualVariablesService.class);
            appContext.register(ThreadLocalManualImpersonationResolverService.class);
            appContext.register(ThreadLocalManualConnectionsDAO.class);
        } else {
            appContext.register(ManualVariablesService.class);
            appContext.register(NoopImpersonationResolverService.class);
            appContext.register(ManualConnectionsDAO.class);
        }

        appContext.register(NoopPubSubService.class);
        // SparkDriverNoopPluginSettingsDAO takes the place that FileBasedPluginSettingsDAO holds
        // in doFEKSetup and doJEKSetup, ahead of the plugin registry block.
        appContext.register(SparkDriverNoopPluginSettingsDAO.class);

        appContext.register(RegularPluginsRegistryService.class);
        appContext.register(PluginRequirementService.class);
        registerCustomComponentServices(appContext);
        // PluginsLoadService comes after registerCustomComponentServices, the same order used in
        // doFEKSetup and doJEKSetup. At refresh, singletons with no dependency between them are
        // created in registration order.
        appContext.register(PluginsLoadService.class);
        // The Noop resource usage reporter is used here, whereas doFEKSetup and doJEKSetup
        // register JEKComputeResourceUsageReportingService.
        appContext.register(NoopComputeResourceUsageReportingService.class);
        appContext.refresh();
        cleanupLogging();
        return appContext;
    }

    /**
     * Calls autoconfigure, then registers only GeneralSettingsDAO, FlowStateInternalDB, the base
     * DAO set and SpringUtils. No transaction, pub-sub or plugin services are present, so any bean
     * added here must not require them.
     */
    public static AnnotationConfigApplicationContext doHProxySetup() throws IOException {
        ApplicationConfigurator.autoconfigure();
        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        appContext.register(GeneralSettingsDAO.class);
        appContext.register(FlowStateInternalDB.class);
        registerAllBaseDAO(appContext);
        appContext.register(SpringUtils.class);
        appContext.refresh();
        cleanupLogging();
        return appContext;
    }

    /**
     * The largest explicit bean list here. It makes no ApplicationConfigurator call itself.
     * Compared with doJEKSetup, it uses DKUTransactionService instead of
     * SingleWriteTransactionTransactionService and adds AnnotationService, LogsService and
     * SingleTicketService. It lacks the partitioned, Hive catalog, SQL generation, SQL query
     * stream, remote file exchange and JEKAppsService beans that doJEKSetup registers.
     */
    public static AnnotationConfigApplicationContext doFEKSetup() throws IOException {
        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        appContext.register(GeneralSettingsDAO.class);
        appContext.register(DSSDBConnectionsManagementService.class);
        registerAllBaseDAO(appContext);
        appContext.register(SpringUtils.class);
        appContext.register(DatasetAccessService.class);
        appContext.register(DatasetWritingService.class);
        appContext.register(UserBasicService.class);
        appContext.register(AuthCtxCreationService.class);
        appContext.register(DataService.class);
        appContext.register(AnnotationService.class);
        appContext.register(ResolutionService.class);
        appContext.register(FutureService.class);
        appContext.register(NoopFutureKernelsManager.class);
        appContext.register(AchievementsService.class);
        appContext.register(PubSubService.class);
        // The one transaction service in this context. doJEKSetup registers
        // SingleWriteTransactionTransactionService in this slot instead.
        appContext.register(DKUTransactionService.class);
        appContext.register(DKULicenseStatusService.class);
        appContext.register(BackendVariablesService.class);
        appContext.register(ScenarioRunContext.class);
        appContext.register(KernelsManagedFolderService.class);
        appContext.register(KernelsDownloadRecipeService.class);
        appContext.register(KernelStreamingEndpointService.class);
        appContext.register(EvaluationSamplingService.class);
        appContext.register(KernelsModelEvaluationStoresService.class);
        appContext.register(TableColoringService.class);
        appContext.register(TableSortingService.class);
        appContext.register(FlowGraphService.class);
        appContext.register(ShakerStreamService.class);
        appContext.register(DatasetStreamService.class);
        appContext.register(SharedBasicMeaningsService.class);
        appContext.register(SampleBuilder.class);
        appContext.register(ComputableFromRefService.class);
        appContext.register(LogsService.class);
        appContext.register(ExportDAO.class);
        appContext.register(VStackRecipeService.class);
        appContext.register(GeoJoinRecipeService.class);
        appContext.register(GroupingRecipeService.class);
        appContext.register(WindowRecipeService.class);
        appContext.register(SplitRecipeService.class);
        appContext.register(TopNRecipeService.class);
        appContext.register(SortRecipeService.class);
        appContext.register(PivotRecipeService.class);
        appContext.register(H2dbFactory.class);
        appContext.register(VisualSQLRecipesBaseService.class);
        appContext.register(PredictionRecipesBasicService.class);
        appContext.register(GenericRecipesValidationService.class);
        appContext.register(FakeJobActivityFromRecipeBuilder.class);
        appContext.register(SamplingRecipeService.class);
        appContext.register(RemoteWorkerService.class);
        appContext.register(CodeEnvResolutionService.class);

        appContext.register(KernelGeneralSettingsService.class);
        appContext.register(ImpersonationResolverService.class);

        // A read-only jobs database is used here, as it is in doJEKSetup.
        appContext.register(ReadOnlyJobsInternalDB.class);

        appContext.register(LabelingInternalDBService.class);
        appContext.register(LabelingAnswerCRUDService.class);
        appContext.register(ResolutionService.class);
        appContext.register(LabelingService.class);

        appContext.register(DSSUsageStatsInternalDB.class);

        appContext.register(ExperimentTrackingInternalDBNoCreate.class);
        appContext.register(ProjectCommitModeService.class);

        appContext.register(AnalysisDataService.class);
        appContext.register(JobAuthCtxService.class);
        appContext.register(InsecureProcessesLaunchService.class);

        appContext.register(HiveServer2ConnectionPoolService.class);
        appContext.register(MetastoreInspectionService.class);
        appContext.register(SparkSQLConnectionPoolService.class);
        appContext.register(YarnClusterService.class);

        // This is the same reporting service that doJEKSetup registers, not the Noop reporter used
        // by sparkDriverSetup.
        appContext.register(JEKComputeResourceUsageReportingService.class);

        appContext.register(CredentialsService.class);

        appContext.register(FlowStateInternalDB.class);

        appContext.register(RegularPasswordEncryptionService.class);

        appContext.register(SingleTicketService.class);
        appContext.register(PredictionSplitService.class);

        // This is the plugin block shared with doJEKSetup: settings DAO, registry and requirement
        // service first, then the custom component services, then ExportUtils, PluginsLoadService
        // and MLPluginsService.
        appContext.register(FileBasedPluginSettingsDAO.class);
        appContext.register(RegularPluginsRegistryService.class);
        appContext.register(PluginRequirementService.class);
        registerCustomComponentServices(appContext);
        appContext.register(ExportUtils.class);
        appContext.register(PluginsLoadService.class);
        appContext.register(MLPluginsService.class);

        appContext.register(PluginCredentialRequestService.class);
        // As in every setup here, refresh creates and wires all beans registered above, and
        // cleanupLogging runs only after it.
        appContext.refresh();
        cleanupLogging();
        return appContext;
    }

    /**
     * Builds the same base as doFEKSetup (base DAOs, dataset, user, auth, flow, recipe, labeling,
     * Hive, Spark SQL and plugin services), with SingleWriteTransactionTransactionService as its
     * transaction service. It adds remote run file exchange, SQL generation, the Hive catalog
     * database, partitioned extract and model services, JEKAppsService and SQLQueryStreamService.
     * It makes no ApplicationConfigurator call.
     */
    public static AnnotationConfigApplicationContext doJEKSetup() throws IOException {
        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        appContext.register(GeneralSettingsDAO.class);
        appContext.register(DSSDBConnectionsManagementService.class);
        registerAllBaseDAO(appContext);
        appContext.register(SpringUtils.class);
        appContext.register(DatasetAccessService.class);
        appContext.register(DatasetWritingService.class);
        appContext.register(UserBasicService.class);
        appContext.register(AuthCtxCreationService.class);
        appContext.register(DataService.class);
        appContext.register(FutureService.class);
        appContext.register(NoopFutureKernelsManager.class);
        appContext.register(AchievementsService.class);
        appContext.register(PubSubService.class);
        // The only setup here that uses this transaction implementation; every other setup that
        // registers one uses DKUTransactionService or NoopTransactionService.
        appContext.register(SingleWriteTransactionTransactionService.class);
        appContext.register(DKULicenseStatusService.class);
        appContext.register(BackendVariablesService.class);
        appContext.register(ScenarioRunContext.class);
        appContext.register(KernelsManagedFolderService.class);
        appContext.register(KernelsDownloadRecipeService.class);
        appContext.register(KernelStreamingEndpointService.class);
        appContext.register(EvaluationSamplingService.class);
        appContext.register(KernelsModelEvaluationStoresService.class);
        appContext.register(TableColoringService.class);
        appContext.register(TableSortingService.class);
        appContext.register(FlowGraphService.class);
        appContext.register(ShakerStreamService.class);
        appContext.register(DatasetStreamService.class);
        appContext.register(SharedBasicMeaningsService.class);
        appContext.register(SampleBuilder.class);
        appContext.register(ComputableFromRefService.class);
        appContext.register(CodeEnvResolutionService.class);
        // RemoteRunFileExchangeService is registered only in this setup among those in this class.
        appContext.register(RemoteRunFileExchangeService.class);

        appContext.register(SQLGenerationService.class);

        appContext.register(VStackRecipeService.class);
        appContext.register(GeoJoinRecipeService.class);
        appContext.register(GroupingRecipeService.class);
        appContext.register(WindowRecipeService.class);
        appContext.register(SplitRecipeService.class);
        appContext.register(TopNRecipeService.class);
        appContext.register(SortRecipeService.class);
        appContext.register(PivotRecipeService.class);
        appContext.register(H2dbFactory.class);
        appContext.register(VisualSQLRecipesBaseService.class);
        appContext.register(PredictionRecipesBasicService.class);
        appContext.register(GenericRecipesValidationService.class);
        appContext.register(FakeJobActivityFromRecipeBuilder.class);
        appContext.register(SamplingRecipeService.class);

        appContext.register(KernelGeneralSettingsService.class);
        appContext.register(ImpersonationResolverService.class);

        appContext.register(ReadOnlyJobsInternalDB.class);

        appContext.register(LabelingInternalDBService.class);
        appContext.register(LabelingAnswerCRUDService.class);
        appContext.register(ResolutionService.class);
        appContext.register(LabelingService.class);

        appContext.register(DSSUsageStatsInternalDB.class);

        appContext.register(ExperimentTrackingInternalDBNoCreate.class);
        appContext.register(ProjectCommitModeService.class);

        appContext.register(AnalysisDataService.class);
        appContext.register(JobAuthCtxService.class);
        appContext.register(InsecureProcessesLaunchService.class);
        appContext.register(HiveServer2ConnectionPoolService.class);
        appContext.register(MetastoreInspectionService.class);
        appContext.register(SparkSQLConnectionPoolService.class);
        appContext.register(YarnClusterService.class);
        // DSSHiveCatalogInternalDB appears only in this setup, next to the Hive and Spark SQL
        // connection services it is grouped with.
        appContext.register(DSSHiveCatalogInternalDB.class);

        appContext.register(CredentialsService.class);

        appContext.register(FlowStateInternalDB.class);

        appContext.register(RegularPasswordEncryptionService.class);

        // The partitioned extract and model services exist only in the JEK context, next to the
        // prediction recipe services registered above.
        appContext.register(PartitionedExtractService.class);
        appContext.register(PartitionedModelsService.class);

        appContext.register(JEKComputeResourceUsageReportingService.class);
        appContext.register(JEKAppsService.class);
        appContext.register(RemoteWorkerService.class);
        appContext.register(H2dbFactory.class);

        appContext.register(PredictionSplitService.class);

        // SQLQueryStreamService is registered only here; doFEKSetup has no SQL query stream bean.
        appContext.register(SQLQueryStreamService.class);

        appContext.register(FileBasedPluginSettingsDAO.class);
        appContext.register(RegularPluginsRegistryService.class);
        appContext.register(PluginRequirementService.class);
        registerCustomComponentServices(appContext);
        appContext.register(ExportUtils.class);
        appContext.register(PluginsLoadService.class);
        appContext.register(MLPluginsService.class);
        appContext.register(PluginCredentialRequestService.class);
        appContext.refresh();
        cleanupLogging();
        return appContext;
    }

    /**
     * Calls autoconfigure, then builds a test context in which recipes, datasets and connections
     * come from manual DAOs rather than the file-based ones. Impersonation, transactions and basic
     * meanings use Noop implementations. Other DAOs such as users, saved models, analysis core,
     * evaluation stores, managed folders, zones, meanings and streaming endpoints stay file-based.
     * There is no plugin block and no call to registerAllBaseDAO.
     */
    public static AnnotationConfigApplicationContext setupWithoutDipHomeForTests() throws IOException {
        ApplicationConfigurator.autoconfigure();
        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        // These three manual DAOs take the place of FilesBasedRecipesDAO, FilesBasedDatasetsDAO
        // and FilesBasedConnectionsDAO from registerAllBaseDAO.
        appContext.register(ManualRecipesDAO.class);
        appContext.register(ManualDatasetsDAO.class);
        appContext.register(ManualConnectionsDAO.class);

        appContext.register(FilesBasedZonesDAO.class);
        appContext.register(DatasetAccessService.class);
        appContext.register(NoopImpersonationResolverService.class);
        appContext.register(SpringUtils.class);
        appContext.register(FutureService.class);
        appContext.register(NoopFutureKernelsManager.class);
        appContext.register(PubSubService.class);
        appContext.register(NoopTransactionService.class);
        appContext.register(GeneralSettingsDAO.class);
        appContext.register(DKULicenseStatusService.class);
        appContext.register(DatasetWritingService.class);
        appContext.register(BackendVariablesService.class);
        appContext.register(ScenarioRunContext.class);
        appContext.register(VStackRecipeService.class);
        appContext.register(GeoJoinRecipeService.class);
        appContext.register(GroupingRecipeService.class);
        appContext.register(SamplingRecipeService.class);
        appContext.register(SplitRecipeService.class);
        appContext.register(TopNRecipeService.class);
        appContext.register(SortRecipeService.class);
        appContext.register(PivotRecipeService.class);
        appContext.register(WindowRecipeService.class);
        appContext.register(H2dbFactory.class);
        appContext.register(VisualSQLRecipesBaseService.class);
        appContext.register(PredictionRecipesBasicService.class);
        appContext.register(FilesBasedUsersDAO.class);
        appContext.register(FilesBasedSavedModelsDAO.class);
        appContext.register(FilesBasedAnalysisCoreDAO.class);
        appContext.register(FilesBasedModelEvaluationStoresDAO.class);
        appContext.register(FilesBasedManagedFolderDAO.class);
        appContext.register(KernelsManagedFolderService.class);
        appContext.register(KernelsDownloadRecipeService.class);
        appContext.register(KernelStreamingEndpointService.class);
        appContext.register(EvaluationSamplingService.class);
        appContext.register(KernelsModelEvaluationStoresService.class);
        appContext.register(TableColoringService.class);
        appContext.register(TableSortingService.class);
        appContext.register(FlowGraphService.class);
        appContext.register(ShakerStreamService.class);
        appContext.register(DatasetStreamService.class);
        appContext.register(DataService.class);
        appContext.register(ComputableFromRefService.class);
        // NoopBasicMeaningsService replaces the SharedBasicMeaningsService used by FEK and JEK,
        // while FilesBasedMeaningsDAO is still registered beside it.
        appContext.register(NoopBasicMeaningsService.class);
        appContext.register(FilesBasedMeaningsDAO.class);
        appContext.register(FilesBasedStreamingEndpointsDAO.class);
        appContext.register(SampleBuilder.class);

        appContext.register(JobAuthCtxService.class);
        appContext.register(PredictionSplitService.class);
        appContext.register(GenericRecipesValidationService.class);
        // Refresh fails if any bean above needs a type that only the file-based or plugin setups
        // provide. A class added here must therefore have its dependencies covered by this list.
        appContext.refresh();
        cleanupLogging();
        return appContext;
    }

    /**
     * Scans the whole com.daltetra.dip package instead of listing beans. CommonsMultipartResolver
     * lives in a Spring package outside that scan, so it has to be registered by hand.
     */
    public static AnnotationConfigApplicationContext doFullSpringSetupLikeBackend() throws IOException {
        ApplicationConfigurator.autoconfigure();
        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        // The scan registers each class under the package that carries a Spring component
        // annotation, so this is the broadest context here. Its refresh constructs all of those
        // beans, not a curated subset.
        appContext.scan("com.daltetra.dip");
        appContext.register(CommonsMultipartResolver.class);
        appContext.refresh();
        cleanupLogging();
        return appContext;
    }

    /**
     * A small context of core services, and the only explicit setup here that registers
     * AddableVariablesService, which addContextualVariablesFiles looks up. It makes no
     * ApplicationConfigurator call.
     */
    public static AnnotationConfigApplicationContext doSpringUtilsAndCoreServicesSetup() throws IOException {
        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        appContext.register(SpringUtils.class);
        appContext.register(DKUTransactionService.class);
        appContext.register(GeneralSettingsDAO.class);
        appContext.register(ProjectCommitModeService.class);
        appContext.register(FilesBasedConnectionsDAO.class);
        appContext.register(AddableVariablesService.class);
        appContext.register(RegularPasswordEncryptionService.class);
        appContext.refresh();
        cleanupLogging();
        return appContext;
    }

    /**
     * Registers SpringUtils alone, so refresh has no other bean to create or wire. This is the
     * cheapest context in this class.
     */
    public static AnnotationConfigApplicationContext doSpringUtilsSetupOnly() throws IOException {
        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        appContext.register(SpringUtils.class);
        appContext.refresh();
        cleanupLogging();
        return appContext;
    }

    /**
     * Does nothing when DKUFLOW_CONTEXT_FOLDER is unset. Otherwise it hands that folder's
     * variables.json to AddableVariablesService. There is no existence check here, so the file is
     * passed on whether or not it is present.
     */
    public static void addContextualVariablesFiles() {
        String value = RemoteRunEnvHelper.getEnv("DKUFLOW_CONTEXT_FOLDER");
        if (value != null) {
            // Example: a value of run/ctx gives the file run/ctx/variables.json.
            File f = new File(new File(value), "variables.json");
            // The bean is looked up through SpringUtils, so this needs an already refreshed
            // context that holds AddableVariablesService, such as the one from
            // doSpringUtilsAndCoreServicesSetup.
            SpringUtils.getBean(AddableVariablesService.class).addFile(f);
        }
    }

    /**
     * Set only by doMiniSetup and read only by the assert in getDatasetsDAO; nothing in this class
     * resets it.
     */
    static boolean miniSetup = false;
    /**
     * Configures the application and logging without building any Spring context, then records
     * that this happened in miniSetup.
     */
    public static void doMiniSetup() throws IOException {
        ApplicationConfigurator.autoconfigure();
        cleanupLogging();
        miniSetup = true;
    }

    /**
     * Returns a new FilesBasedDatasetsDAO on each call, created directly rather than taken from a
     * context. doMiniSetup must have run first.
     */
    public static FilesBasedDatasetsDAO getDatasetsDAO() throws IOException {
        // Java checks this assert only when assertions are enabled; without them, the DAO is built
        // even if doMiniSetup never ran.
        assert miniSetup;
        return new FilesBasedDatasetsDAO();
    }

    /**
     * Lists the names of folders under config/projects that contain a regular file named
     * params.json. config/projects must resolve to an existing directory, because listFiles
     * returns null otherwise and the loop would throw.
     */
    public static List<String> listProjectKeys() {
        List<String> out = new ArrayList<>();
        // listFiles gives no guaranteed order, so the returned keys are in no defined order. An
        // empty directory gives an empty list.
        for (File f : ApplicationConfigurator.getFile("config/projects").listFiles()) {
            // For a plain file f, f/params.json is never a file, so plain files are skipped. A
            // folder whose params.json is itself a directory is skipped too.
            if (new File(f, "params.json").isFile()) {
                out.add(f.getName());
            }
        }
        return out;
    }

}
