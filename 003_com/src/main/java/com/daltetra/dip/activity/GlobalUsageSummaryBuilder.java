/*
 * Builds usage summary reports for the whole instance by reading projects, users, settings,
 * plugins, deployer state and other stored objects, and turning them into counters on
 * UsageSummaryModel reports. buildGlobalSummary is the main entry: it fills the instance-wide
 * sections, then calls summarizeProject for each project, which adds every count both to the
 * shared global report and to a per-project report; buildGlobalMonitoringReport does a lighter
 * pass of the same kind through buildProjectMonitoringReport. Most steps open their own read
 * transaction and catch and log their own exceptions, so one failing section leaves the rest of
 * the report intact. Some state lives on the builder between steps: the application-instance and
 * Code Studio template maps built early in buildGlobalSummary are read later by the project pass,
 * and the inputDatasets and outputDatasets sets filled from recipe inputs and outputs are handed
 * to the dataset summaries.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.activity.filterutils.FilterReportBuilder;
import com.daltetra.dip.activity.filterutils.FilterTraverser;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.badges.ProjectBadges;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.PythonPluginClustersService;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioTemplateParams;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlock;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomJavaPolicyHooksService;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ProjectBadgesDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SanityCheckDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.DataCollectionDataset;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataquality.DataQualityTemplate;
import com.daltetra.dip.dataquality.DataQualityTemplatesDAO;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesDAO;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.InfraStage;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deployments.FileBasedDeploymentsDAO;
import com.daltetra.dip.deployer.common.infra.FilesBasedDeploymentInfrasDAO;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.deployer.common.published.FileBasedPublishedItemsDAO;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsDAO;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsDAO;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.eda.worksheets.WorksheetsDAO;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.enterpriseassetlibrary.CollectionKey;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.featurestore.FeatureStoreService;
import com.daltetra.dip.formats.custom.CustomJavaFormatsService;
import com.daltetra.dip.formats.custom.CustomPythonFormatsService;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.online.LLMCostLimitingCountersRepository;
import com.daltetra.dip.llm.online.LLMCostLimitingQuotasRepository;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RAGLLMSettings;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.checks.CustomPythonChecksService;
import com.daltetra.dip.metrics.probes.CustomPythonProbesService;
import com.daltetra.dip.metrics.probes.CustomSQLProbesService;
import com.daltetra.dip.plugins.CustomJavaDatasetsService;
import com.daltetra.dip.plugins.CustomPythonDatasetsService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.populardatasets.PopularDatasetsService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.apps.CustomAppTemplatesService;
import com.daltetra.dip.projects.apps.LoadedCustomAppTemplate;
import com.daltetra.dip.projectstandards.ProjectStandardsScope;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.recipes.eda.StatsTestRecipeMeta;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.evaluation.llm.LLMEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipePayloadParams;
import com.daltetra.dip.sanitycheck.SanityCheckService;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.runnables.CustomJavaRunnablesService;
import com.daltetra.dip.scheduler.runnables.CustomPythonRunnablesService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.steps.PythonPluginStepsService;
import com.daltetra.dip.scheduler.triggers.PythonPluginTriggersService;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.secretmanager.DKUSecret;
import com.daltetra.dip.secretmanager.DKUSecretType;
import com.daltetra.dip.secretmanager.DKUSecretsDAO;
import com.daltetra.dip.secretmanager.DKUVaultDefinition;
import com.daltetra.dip.secretmanager.DKUVaultType;
import com.daltetra.dip.secretmanager.DKUVaultsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.DSSCustomUserAuthenticatorDelegator;
import com.daltetra.dip.security.auth.DSSCustomUserSupplierDelegator;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.WelcomeEmailService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.sql.CustomJavaDialectsService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.stories.stats.StoriesGlobalStatsService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.theming.dao.DSSVisualizationThemeDAO;
import com.daltetra.dip.theming.model.DSSBuiltinThemesRegistry;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDeployerComputationService;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.daltetra.dip.webapps.plugins.LoadedCustomWebApp;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.base.CaseFormat;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Instances carry state from one build to the next: the two maps below are replaced on each
 * buildGlobalSummary call, while the inputDatasets and outputDatasets sets are only ever added to
 * by the code of this class, so they keep growing across calls on the same builder.
 */
public class GlobalUsageSummaryBuilder {

    /**
     * These services are filled by the autowire call in the constructor, not at declaration, so
     * they are null until that call has returned; every summary method below dereferences some of
     * them.
     */
    @Autowired private DKUSecretsDAO secretsDAO;
    @Autowired private DKUVaultsDAO vaultsDAO;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private ProjectsService projectsService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ExploresService exploresService;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private ScenariosDAO scenariosDAO;
    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired private IJupyterService jupyterService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private LambdaServicesDAO lambdaServicesDAO;
    @Autowired private MeaningsDAO meaningsDAO;
    @Autowired private InsightsDAO insightsDAO;
    @Autowired private APIServiceDeploymentsDAO apiServiceDeploymentsDAO;
    @Autowired private ProjectDeploymentsDAO projectDeploymentsDAO;
    @Autowired private DashboardsDAO dashboardsDAO;
    @Autowired private ApiNodeInfrasDAO apiNodeInfrasDAO;
    @Autowired private AutomationNodeInfrasDAO automationNodeInfrasDAO;
    @Autowired private ArticlesDAO articlesDAO;
    @Autowired private WorksheetsDAO worksheetsDAO;
    @Autowired private TransactionService transactionService;
    /**
     * The published API services DAO and, two lines below, the published projects DAO are the
     * published-items sources that addDeploymentAndInfraUsage chooses between, depending on which
     * deployer report it is filling.
     */
    @Autowired private PublishedAPIServicesDAO apiServicesDAO;
    @Autowired private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private PublishedProjectsDAO bundlesDAO;
    @Autowired private PublishedProjectsService publishedProjectsService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private UsersService usersService;
    @Autowired private PublicAPIKeysService publicAPIKeysService;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private ProjectStandardsService projectStandardsService;
    @Autowired private AppsService appsService;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private PromptStudioDAO promptStudiosDAO;
    @Autowired private AgentReviewsDAO agentReviewsDAO;
    @Autowired private AgentReviewService agentReviewService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    /**
     * Quota definitions and their usage counters: summarizeLLMCostLimiting lists each available
     * quota from the first and asks the second for the aggregated counter data of that quota.
     */
    @Autowired private LLMCostLimitingQuotasRepository llmCostLimitingQuotas;
    @Autowired private LLMCostLimitingCountersRepository llmCostLimitingCounters;
    @Autowired private LabelingTasksCRUDService labelingTasksCRUDService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private CodeStudioObjectsDAO codeStudioObjectsDAO;
    @Autowired private CodeStudioTemplatesDAO codeStudioTemplatesDAO;
    @Autowired private WebAppsDAO webAppsDAO;
    @Autowired private FeatureStoreService featureStoreService;
    @Autowired private ClustersDAO clustersDAO;
    @Autowired private IPluginsRegistryService pluginsService;
    @Autowired private CustomPythonDatasetsService customPythonDatasetsService;
    @Autowired private CustomJavaDatasetsService customJavaDatasetsService;
    @Autowired private CustomPythonProbesService customPythonProbesService;
    @Autowired private CustomPythonChecksService customPythonChecksService;
    @Autowired private CustomSQLProbesService customSQLProbesService;
    @Autowired private CustomCodeRecipesService customCodeRecipesService;
    @Autowired private CustomPythonFormatsService customPythonFormatsService;
    @Autowired private CustomJavaFormatsService customJavaFormatsService;
    @Autowired private CustomPythonExportersService customPythonExporterService;
    @Autowired private CustomJavaExportersService customJavaExporterService;
    @Autowired private PythonPluginStepsService pythonPluginStepsService;
    @Autowired private PythonPluginTriggersService pythonPluginTriggersService;
    @Autowired private CustomPythonRunnablesService customPythonRunnablesService;
    @Autowired private CustomJavaRunnablesService customJavaRunnablesService;
    @Autowired private CustomWebAppsService customWebAppsService;
    @Autowired private CustomPythonFSProvidersService customPythonFSProvidersService;
    @Autowired private CustomJavaFSProvidersService customJavaFSProvidersService;
    @Autowired private CustomJavaDialectsService customJavaDialectsService;
    @Autowired private CustomJythonProcessorsService customJythonStepsService;
    @Autowired private PythonPluginClustersService pythonPluginClustersService;
    @Autowired private CustomFieldsService customFieldsService;
    @Autowired private CustomJavaPolicyHooksService customJavaPolicyHooksService;
    @Autowired private CustomAppTemplatesService customAppTemplatesService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private StoriesGlobalStatsService storiesGlobalStatsService;
    @Autowired private ExperimentTrackingService experimentTrackingService;
    /**
     * Design node and automation node code env listings; countDesignPythonCodeEnvs and
     * countAutomationPythonCodeEnvs walk them separately but add into the same versions map of the
     * code env report.
     */
    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeEnvsService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private SanityCheckService sanityCheckService;
    @Autowired private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired private DataCollectionsService dataCollectionsService;
    @Autowired private PopularDatasetsService popularDatasetsService;
    @Autowired private UnifiedMonitoringDeployerComputationService unifiedMonitoringDeployerComputationService;
    @Autowired private DSSCustomUserAuthenticatorDelegator dssCustomUserAuthenticatorDelegator;
    @Autowired private DSSCustomUserSupplierDelegator dssCustomUserSupplierDelegate;
    @Autowired private DataQualityTemplatesDAO dataQualityTemplatesDAO;
    @Autowired private WelcomeEmailService welcomeEmailService;
    @Autowired private DSSVisualizationThemeDAO dssVisualizationThemeDAO;
    @Autowired private DSSBuiltinThemesRegistry builtinThemesRegistry;
    @Autowired private ProjectTypeBadgesService projectTypeBadgesService;
    @Autowired private ProjectBadgesDAO projectBadgesDAO;
    @Autowired private PythonDocPortalService pythonDocPortalService;
    @Autowired private EnterpriseAssetLibraryService enterpriseAssetLibraryService;

    /**
     * Counts of instance projects per generating application id, rebuilt from the project list in
     * buildGlobalSummary; summarizeProject passes it to the app manifest summary, the plugin loop
     * sets origin types on it, and summarizeApplicationInstances reads it at the end.
     */
    private ApplicationInstanceInfoByAppId applicationInstanceInfoByAppId;
    /**
     * Block types per Code Studio template id, built by summarizeCodeStudioTemplates before the
     * project loop so that summarizeProject can count each Code Studio by the blocks of its
     * template.
     */
    private CodeStudioTemplateInfoById codeStudioTemplateInfoById;

    /*
        Constructor
     */

    public GlobalUsageSummaryBuilder() {
        // Fills the @Autowired fields of this instance from the application context through
        // SpringUtils; without this call every injected service would be null and each summary
        // section would fail into its catch.
        SpringUtils.getInstance().autowire(this);
    }

    /*
        Getters
     */

    public ApplicationInstanceInfoByAppId getApplicationInstanceInfoByAppId() {
        // Null until buildGlobalSummary has run; each run replaces it with a new map built from
        // the projects listed in that run.
        return applicationInstanceInfoByAppId;
    }

    public CodeStudioTemplateInfoById getCodeStudioTemplateInfoById() {
        // Null until buildGlobalSummary reaches summarizeCodeStudioTemplates; replaced with a
        // fresh map on every run.
        return codeStudioTemplateInfoById;
    }

    /*
        Internal Classes
     */

    public static class ProjectSummaryReport extends UsageSummaryModel.SummaryReport {
        /**
         * projectKey and projectName are set by the callers after summarizeProject returns, not
         * inside summarizeProject itself.
         */
        public String projectKey;
        public String projectName;
        /**
         * Gets one entry per TypeBadge value, read from the project's badge data; a badge with no
         * contributors is stored as 0 rather than left out of the map.
         */
        public Map<TypeBadge, Integer> nbContributorsPerProjectTypeBadge = new HashMap<>();
    }

    /**
     * The report class buildGlobalSummary creates when withPerProject is true; only then are the
     * per-project reports kept, otherwise they are built and dropped.
     */
    public static class SummaryReportWithProjects extends UsageSummaryModel.SummaryReport {
        public List<ProjectSummaryReport> projectsSummaries = new ArrayList<>();
    }

    /**
     * Origin of an application, used by summarizeApplicationInstances to route instance counts
     * into project or plugin buckets; APPLICATION_FROM_UNKNOWN_SOURCE is the default and ends in
     * the logging branch there.
     */
    enum ApplicationInstanceType {
        APPLICATION_FROM_UNKNOWN_SOURCE,
        APPLICATION_FROM_PROJECT,
        APPLICATION_FROM_PLUGIN,
        APPLICATION_AS_RECIPE_FROM_PROJECT,
        APPLICATION_AS_RECIPE_FROM_PLUGIN
    }

    /**
     * Per-application counter: instanceCount goes up once per generated instance project in
     * buildApplicationInstanceInfoByAppId, and the type keeps its unknown default until a later
     * step sets it.
     */
    static class ApplicationInstanceInfo {

        private int instanceCount;
        private ApplicationInstanceType applicationInstanceType = ApplicationInstanceType.APPLICATION_FROM_UNKNOWN_SOURCE;

        void setApplicationInstanceType(ApplicationInstanceType applicationInstanceType) {
            this.applicationInstanceType = applicationInstanceType;
        }

        ApplicationInstanceType getApplicationInstanceType() {
            return applicationInstanceType;
        }

        public int getInstanceCount() {
            return instanceCount;
        }

        /**
         * Although private, it is callable from the enclosing builder, because Java grants a
         * top-level class access to the private members of its nested classes.
         */
        private void increment() {
            this.instanceCount++;
        }
    }

    /**
     * Map from generating application id to its info; an id only gets an entry once at least one
     * instance project names it as its generating app.
     */
    public static class ApplicationInstanceInfoByAppId extends HashMap<String, ApplicationInstanceInfo> {

        /**
         * Ids without an entry are ignored, so a plugin template that generated no project creates
         * no entry and no zero count.
         */
        void setApplicationInstanceTypeIfExists(String applicationId, ApplicationInstanceType applicationInstanceType) {
            if (this.containsKey(applicationId)) {
                this.get(applicationId).setApplicationInstanceType(applicationInstanceType);
            }
        }

        /**
         * Returns 0 for an id with no entry, so callers need no containsKey check of their own.
         */
        int getInstanceCount(String applicationId) {
            if (!this.containsKey(applicationId)) {
                return 0;
            }
            return this.get(applicationId).getInstanceCount();
        }
    }

    /**
     * Held as a set, so a block type that appears several times within one template is counted
     * once per Code Studio that uses the template.
     */
    static class CodeStudioTemplateInfo {
        public Set<String> blockTypes = Sets.newHashSet();
    }

    /**
     * Keyed by template id; templates that are not block based still get an entry, with an empty
     * block type set.
     */
    public static class CodeStudioTemplateInfoById extends HashMap<String, CodeStudioTemplateInfo> {
    }

    /*
        Summary Functions
    */

    private UsageSummaryModel.ProjectMonitoringReport buildProjectMonitoringReport(SerializedProject sp, UsageSummaryModel.MonitoringReport ret) {
        // Lighter per-project pass for the monitoring report: it counts recipes, datasets,
        // analyses, labeling tasks, agent reviews, notebooks, scenarios, API services, dashboards,
        // insights, charts and webapps, adding most counts to both ret and the returned project
        // report. Unlike summarizeProject it gathers no filter usage, visual-if rules, model
        // evaluation stores or saved models. Each section has its own try or helper with its own
        // catch, so an error in one is logged and the next still runs.
        UsageSummaryModel.ProjectMonitoringReport projectSpecific = new UsageSummaryModel.ProjectMonitoringReport();
        String projectKey = sp.projectKey;

        try {
            // Every recipe adds one to all, whatever its type, before its type key is worked out.
            for (SerializedRecipe sr :recipesDAO.listUnsafe(projectKey)) {
                ret.recipes.all++;
                projectSpecific.recipes.all++;
                String recipeType = sr.type;
                // For the statistical test recipe type the payload is read to get the test kind,
                // and the key becomes the recipe type, a hyphen and that kind; if parsing yields
                // null params the plain recipe type is kept as the key.
                if(StatsTestRecipeMeta.META.getType().equals(sr.type)) {
                    String recipePayload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
                    StatsTestRecipePayloadParams<?> payloadParams = JSON.parse(recipePayload, StatsTestRecipePayloadParams.class);
                    if (payloadParams != null) {
                        recipeType = sr.type  + "-" + payloadParams.getType();
                    }

                }
                inc(ret.recipes.byType, recipeType);
                inc(projectSpecific.recipes.byType, recipeType);

                // Only params implementing ParamsWithVariablesExpansionLoopConfig can loop;
                // enabled ones are counted in repeatingByType of ret only, under the same possibly
                // extended type key.
                if (sr.params instanceof ParamsWithVariablesExpansionLoopConfig) {
                    boolean veLoopEnabled = ((ParamsWithVariablesExpansionLoopConfig)sr.params).getVariablesExpansionLoopConfig().isEnabled();
                    if (veLoopEnabled) {
                        inc(ret.recipes.repeatingByType, recipeType);
                    }
                }

                // Counts input dependencies by their func value over every role, every item of a
                // role and every dep of an item, so one input with three deps adds three.
                for (SerializedRecipe.InputRole irole : sr.getInputsUnsafe().values()) {
                    for (SerializedRecipe.RecipeInput rinput : irole.items) {
                        for (SerializedRecipe.SDep dep : rinput.deps) {
                            inc(ret.recipes.pdepByType, dep.func);
                            inc(projectSpecific.recipes.pdepByType, dep.func);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize recipes of " + projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // Passes the builder's inputDatasets and outputDatasets sets; this method adds nothing
            // to them, so they hold whatever earlier summarizeProject calls on this builder
            // collected.
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                usbu.summarizeDataset(ret.datasets, projectKey, sd, inputDatasets, outputDatasets);
                usbu.summarizeDataset(projectSpecific.datasets, projectKey, sd, inputDatasets, outputDatasets);
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize datasets of " + projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // An analysis is counted before its core params are read; if reading fails the inner
            // catch logs that analysis by id and the loop moves on to the next one.
            for (AnalysisCoreParams.AnalysisListItem ah : analysisCRUDService.listHeadsUnsafe(projectKey, null)) {
                ret.analysis.nbAnalyses++;
                projectSpecific.analysis.nbAnalyses++;
                try {
                    AnalysisCoreParams acp = analysisCRUDService.getCoreOrNullUnsafe(projectKey, ah.id);
                    if (acp != null) {
                        for (AnalysisCRUDService.MLTaskHead head : analysisCRUDService.listMLTasks(projectKey, acp.id, false)) {
                            // Only PREDICTION and CLUSTERING tasks are counted; any other task
                            // type adds nothing.
                            if (head.taskType == MLTask.MLTaskType.PREDICTION) {
                                ret.analysis.nbPredMLTasks++;
                                projectSpecific.analysis.nbPredMLTasks++;
                            } else if (head.taskType == MLTask.MLTaskType.CLUSTERING) {
                                ret.analysis.nbClustMLTasks++;
                                projectSpecific.analysis.nbClustMLTasks++;
                            }
                        }

                        // Processors of the analysis script are counted by step type as listed by
                        // ScriptUtils.getProcessorsFromSteps.
                        for (ProcessorScriptStep step : ScriptUtils.getProcessorsFromSteps(acp.script.steps)) {
                            inc(ret.analysis.processorsByType, step.type);
                            inc(projectSpecific.analysis.processorsByType, step.type);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Failed to summarize analysis " + ah.id + " of " + projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize analyses : " + ExceptionUtils.getMessageWithCauses(e));
        }

        try{
            // Each labeling task adds one to the totals and one under its type's string form, in
            // both reports.
            for (LabelingTask task: labelingTasksCRUDService.listAllUnsafe(projectKey)) {
                projectSpecific.labelingTasks.nbLabelingTasks++;
                ret.labelingTasks.nbLabelingTasks++;
                inc(projectSpecific.labelingTasks.nbLabelingTasksByTpe, task.type.toString());
                inc(ret.labelingTasks.nbLabelingTasksByTpe, task.type.toString());
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize labeling tasks usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // Here agent reviews go only into the project report; summarizeProject fills the
            // global report's agent reviews instead.
            usbu.fillAgentReviewsReport(projectSpecific.agentReviews, projectKey);
        } catch(Exception e) {
            logger.warn("Failed to summarize agent reviews usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        // These helpers catch and log their own failures, which is why they are called outside any
        // try.
        buildNotebookSummaryReport(ret.notebooks, projectSpecific.notebooks, projectKey);
        buildScenarioSummaryReport(ret.scenarios, projectSpecific.scenarios, projectKey);
        buildApiServiceSummaryReport(ret.apiServices, projectSpecific.apiServices, projectKey);

        // A fresh set for this project, handed first to the dashboard summary and then to the
        // insights summary; keeping that order lets the insights step see whatever the dashboard
        // step put in the set.
        Set<String> dashboardInsights = new HashSet<>();
        buildDashboardSummaryReport(ret.dashboards, projectSpecific.dashboards, projectKey, dashboardInsights);
        buildInsightsSummaryReport(ret.insights, projectSpecific.insights, projectKey,dashboardInsights);
        usbu.summarizeGlobalChartsUsage(ret.charts, projectSpecific.charts, projectKey);

        try {
            // Lists the webapps and summarizes them in one call under its own try, so a listing
            // failure is logged with the project key and does not affect the sections above.
            usbu.summarizeWebAppsUsage(webAppsDAO.listUnsafe(projectKey), ret.webapps, projectSpecific.webapps);
        } catch (Exception e) {
            logger.warn("Failed to summarize WebApps of " + projectKey + " :" + ExceptionUtils.getMessageWithCauses(e));
        }

        return projectSpecific;
    }

    /**
     * Counts SQL, search and Jupyter notebooks of one project into both reports, each kind in its
     * own try so a failing kind does not stop the others; notebooksByType is shared by the three
     * kinds and keyed by language.
     */
    private void buildNotebookSummaryReport(UsageSummaryModel.NotebooksSummaryReport notebooksGlobalReport, UsageSummaryModel.NotebooksSummaryReport notebooksProjectReport, String projectKey) {
        try {
            for (SQLNotebook nbk : sqlNotebooksDAO.listUnsafe(projectKey)) {
                notebooksGlobalReport.nbSqlNotebooks++;
                // SQL notebook languages are converted with toString, while the search and Jupyter
                // entries pass their language string directly.
                inc(notebooksGlobalReport.notebooksByType, nbk.language.toString());
                notebooksProjectReport.nbSqlNotebooks++;
                inc(notebooksProjectReport.notebooksByType, nbk.language.toString());
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize SQL notebooks usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            for (SearchNotebook nbk : searchNotebooksDAO.listUnsafe(projectKey)) {
                notebooksGlobalReport.nbSearchNotebooks++;
                inc(notebooksGlobalReport.notebooksByType, nbk.language);
                notebooksProjectReport.nbSearchNotebooks++;
                inc(notebooksProjectReport.notebooksByType, nbk.language);
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize Search notebooks usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // Jupyter notebooks are listed with the context from DSSAuthCtx.newNone(); those with
            // a non-null gitReference are counted a second time in nbJupyterNotebooksOnGit.
            for (JupyterUtils.JupyterNotebookListEntry nbk : jupyterService.listUnsafe(DSSAuthCtx.newNone(), projectKey)) {
                notebooksGlobalReport.nbJupyterNotebooks++;
                inc(notebooksGlobalReport.notebooksByType, nbk.language);
                notebooksProjectReport.nbJupyterNotebooks++;
                inc(notebooksProjectReport.notebooksByType, nbk.language);
                if (nbk.gitReference != null) {
                    notebooksGlobalReport.nbJupyterNotebooksOnGit++;
                    notebooksProjectReport.nbJupyterNotebooksOnGit++;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize jupyter usage:" + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Each scenario goes through the same helper twice, once for the global report and once for
     * the project report.
     */
    private void buildScenarioSummaryReport(UsageSummaryModel.ScenariosSummaryReport scenariosGlobalReport, UsageSummaryModel.ScenariosSummaryReport scenariosProjectReport, String projectKey) {
        try {
            for (Scenario sc : scenariosDAO.listUnsafe(projectKey)) {
                usbu.summarizeScenario(scenariosGlobalReport, sc);
                usbu.summarizeScenario(scenariosProjectReport, sc);
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize scenarios usage:" + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Insights are summarized into both reports in one call with the dashboardInsights set, which
     * buildDashboardSummaryReport must have received first for the same project.
     */
    private void buildInsightsSummaryReport(UsageSummaryModel.InsightsSummaryReport insightGlobalReport, UsageSummaryModel.InsightsSummaryReport insightProjectReport, String projectKey, Set<String> dashboardInsights) {
        try {
            for(Insight insight : insightsDAO.listUnsafe(projectKey)){
                usbu.summarizeInsights(insight, dashboardInsights, Arrays.asList(insightGlobalReport, insightProjectReport));

            }
        } catch(Exception e){
            logger.warn("Failed to summarize insights usage:" + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Both callers run this before buildInsightsSummaryReport with the same set instance, so the
     * insights pass comes second.
     */
    private void buildDashboardSummaryReport(UsageSummaryModel.DashboardsSummaryReport dashboardsGlobalReport, UsageSummaryModel.DashboardsSummaryReport dashboardsProjectReport, String projectKey, Set<String> dashboardInsights) {
        try {
            for (Dashboard dashboard : dashboardsDAO.listUnsafe(projectKey)) {
                usbu.summarizeDashboards(dashboard, Arrays.asList(dashboardsProjectReport,dashboardsGlobalReport), projectKey, dashboardInsights);
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize dashboards usage:" + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * API services of the project are read through lambdaServicesDAO as LambdaService objects and
     * summarized into both reports.
     */
    private void buildApiServiceSummaryReport(UsageSummaryModel.APIServicesSummaryReport apiServicesGlobalReport, UsageSummaryModel.APIServicesSummaryReport apiServicesProjectReport, String projectKey) {
        try {
            for (LambdaService sc : lambdaServicesDAO.listUnsafe(projectKey)) {
                usbu.summarizeAPIService(apiServicesGlobalReport, sc);
                usbu.summarizeAPIService(apiServicesProjectReport, sc);
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize lambda usage:" + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Summarizes one project into ret and into the returned project report, and feeds the global
     * aggregators passed in by buildGlobalSummary. A FilterTraverser walks recipes, explores,
     * analyses, prediction tasks and worksheets into a project filter builder, which is merged
     * into the global one at the end. Recipes are read before datasets and streaming endpoints
     * because their inputs and outputs fill inputDatasets and outputDatasets, which the dataset
     * summaries then receive. The caller opens the read transaction, and most sections catch their
     * own errors.
     */
    private ProjectSummaryReport summarizeProject(SerializedProject sp, UsageSummaryModel.SummaryReport ret, FilterReportBuilder globalFilterReportBuilder, UsageSummaryBuilderUtils.VisualIfRuleAggregator globalShakerVisIfAggregator, UsageSummaryBuilderUtils.VisualIfRuleAggregator globalAnalysisVisIfAggregator, UsageSummaryBuilderUtils.ModelEvaluationStoresChecksAggregator mesChecksAggregator) {
        ProjectSummaryReport projectSpecific = new ProjectSummaryReport();
        final FilterTraverser filterTraverser = new FilterTraverser();
        final FilterReportBuilder projectFilterReportBuilder = new FilterReportBuilder();
        String projectKey = sp.projectKey;
        logger.info("Summarizing project " + projectKey);
        // Counted here for every project that reaches this method; buildGlobalSummary counts
        // temporary app instances itself and never passes them here, so each project lands in
        // projectByAppType once.
        inc(ret.projectByAppType, sp.projectAppType.name());
        
        // Only app template projects have a manifest to summarize; applicationInstanceInfoByAppId
        // must already be built, which buildGlobalSummary does before its project loop.
        if (sp.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
            try {
                AppManifest manifest = appsService.getManifestFromProjectUnsafe_T(projectKey);
                usbu.summarizeAppManifest(ret.appManifests, manifest, applicationInstanceInfoByAppId);
            } catch (Exception e) {
                logger.warn("Unable to summarize app manifest of " + projectKey, e);
            }
        }
        

        try {
            for (SerializedRecipe sr :recipesDAO.listUnsafe(projectKey)) {
                ret.recipes.all++;
                projectSpecific.recipes.all++;
                String recipeType = sr.type;
                // Same type extension as the monitoring pass: a statistical test recipe is keyed
                // by its type, a hyphen and the test kind read from its payload.
                if(StatsTestRecipeMeta.META.getType().equals(sr.type)) {
                    String recipePayload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
                    StatsTestRecipePayloadParams<?> payloadParams = JSON.parse(recipePayload, StatsTestRecipePayloadParams.class);
                    if (payloadParams != null) {
                        recipeType = sr.type  + "-" + payloadParams.getType();
                    }

                }
                inc(ret.recipes.byType, recipeType);
                inc(projectSpecific.recipes.byType, recipeType);

                // Looping recipes are counted only in the global repeatingByType map, not in the
                // project report.
                if (sr.params instanceof ParamsWithVariablesExpansionLoopConfig) {
                    boolean veLoopEnabled = ((ParamsWithVariablesExpansionLoopConfig)sr.params).getVariablesExpansionLoopConfig().isEnabled();
                    if (veLoopEnabled) {
                        inc(ret.recipes.repeatingByType, recipeType);
                    }
                }
                for (SerializedRecipe.InputRole irole : sr.getInputsUnsafe().values()) {
                    for (SerializedRecipe.RecipeInput rinput : irole.items) {
                        for (SerializedRecipe.SDep dep : rinput.deps) {
                            inc(ret.recipes.pdepByType, dep.func);
                            inc(projectSpecific.recipes.pdepByType, dep.func);
                        }
                        // Inputs with a ref are resolved against this project and stored by full
                        // name in the builder-wide inputDatasets set; the output loop below
                        // resolves every output ref into outputDatasets.
                        if (rinput.ref != null) {
                            inputDatasets.add(DatasetLocUtils.resolveSmart(projectKey, rinput.ref).getFullName());
                        }
                    }
                }
                for (SerializedRecipe.OutputRole orole : sr.getOutputsUnsafe().values()) {
                    for (SerializedRecipe.RecipeOutput routput : orole.items) {
                        outputDatasets.add(DatasetLocUtils.resolveSmart(projectKey, routput.ref).getFullName());
                    }
                }
                    
                UsageSummaryBuilderUtils.VisualIfRuleAggregator shakerVisIfAggregator = new UsageSummaryBuilderUtils.VisualIfRuleAggregator();
                // Shaker recipes have their payload parsed as a script, count their processors by
                // type, and give their visual-if rules to both the global and the per-recipe
                // aggregator; a failure is logged and the recipe loop continues.
                if ("shaker".equals(sr.type)) {
                    try {
                        ret.shakerRecipes.nbRecipes++;
                        projectSpecific.shakerRecipes.nbRecipes++;

                        String payloadStr = recipesDAO.getPayloadOrNull(projectKey, sr.name);
                        SerializedShakerScript sss = JSON.parse(payloadStr, SerializedShakerScript.class);
                        for (ProcessorScriptStep step : ScriptUtils.getProcessorsFromSteps(sss.steps)) {
                            inc(ret.shakerRecipes.processorsByType, step.type);
                            inc(projectSpecific.shakerRecipes.processorsByType, step.type);
                        }
                        usbu.gatherVisualIfRules(globalShakerVisIfAggregator, sss);
                        usbu.gatherVisualIfRules(shakerVisIfAggregator, sss);
                    } catch (Exception e) {
                        logger.warn("Failed to summarize shaker usage:" + ExceptionUtils.getMessageWithCauses(e));
                    }
                }
                projectSpecific.shakerRecipes.visualIfProcessor = shakerVisIfAggregator.toSummary();

                // Filter usage of every recipe, whatever its type, is gathered into the project
                // filter builder.
                filterTraverser.traverseFilters(projectFilterReportBuilder, sr);

                // Returns at once for recipe types without join in their name, so calling it on
                // every recipe adds nothing for the others.
                summarizeJoinRecipeUsage(ret, sr, projectSpecific, projectKey);

                // The LLM evaluation payload lists its metric names, each counted once per recipe
                // in both reports.
                if ("nlp_llm_evaluation".equals(sr.type)) {
                    try {
                        ret.llmEvaluationRecipes.nbRecipes++;
                        projectSpecific.llmEvaluationRecipes.nbRecipes++;

                        String payloadStr = recipesDAO.getPayloadOrNull(projectKey, sr.name);
                        LLMEvaluationRecipePayloadParams params = JSON.parse(payloadStr, LLMEvaluationRecipePayloadParams.class);
                        for (String metricName : params.metrics) {
                            inc(ret.llmEvaluationRecipes.metricsByType, metricName);
                            inc(projectSpecific.llmEvaluationRecipes.metricsByType, metricName);
                        }
                        // Custom metrics are only counted, not reported by name
                        inc(ret.llmEvaluationRecipes.metricsByType, "custom", params.customMetrics.size());
                        inc(projectSpecific.llmEvaluationRecipes.metricsByType, "custom", params.customMetrics.size());
                    } catch (Exception e) {
                        logger.warn("Failed to summarize llm evaluation recipe usage:" + ExceptionUtils.getMessageWithCauses(e));
                    }
                }
                // RAG embedding recipes are counted by vector store update method; String.valueOf
                // turns a null method into the key "null" rather than failing.
                if ("nlp_llm_rag_embedding".equals(sr.type)) {
                    try {
                        ret.ragEmbeddingRecipe.nbRecipes++;
                        projectSpecific.ragEmbeddingRecipe.nbRecipes++;

                        String payloadStr = recipesDAO.getPayloadOrNull(projectKey, sr.name);
                        RAGEmbeddingRecipePayloadParams params = JSON.parse(payloadStr, RAGEmbeddingRecipePayloadParams.class);

                        inc(ret.ragEmbeddingRecipe.vectorStoreUpdateMethod, String.valueOf(params.vectorStoreUpdateMethod));
                        inc(projectSpecific.ragEmbeddingRecipe.vectorStoreUpdateMethod, String.valueOf(params.vectorStoreUpdateMethod));
                    } catch (Exception e) {
                        logger.warn("Failed to summarize embedding recipe usage:" + ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize recipes of " + projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
        }

        // Explores
        try {
            // Explore settings only feed the filter report; Throwable is caught so even an Error
            // here leaves the later sections running.
            for (DatasetExploreSettings exploreSettings : exploresService.listExploresForProjectUnsafe(projectKey)) {
                filterTraverser.traverseFilters(projectFilterReportBuilder, exploreSettings);
            }
        } catch (Throwable t) {
            logger.warn("Failed to add explore filter usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        try {
            // Runs after the recipe loop so the input and output sets already hold this project's
            // recipe datasets; dataset rules are counted in ret only.
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                usbu.summarizeDataset(ret.datasets, projectKey, sd, inputDatasets, outputDatasets);
                usbu.summarizeDataset(projectSpecific.datasets, projectKey, sd, inputDatasets, outputDatasets);
                usbu.summarizeRules(ret.rules, sd);
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize datasets of " + projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // Streaming endpoints receive the same input and output sets as datasets.
            for (StreamingEndpoint se : streamingEndpointsDAO.listUnsafe(projectKey)) {
                usbu.summarizeStreamingEndpoint(ret.streamingEndpoints, projectKey, se, inputDatasets, outputDatasets);
                usbu.summarizeStreamingEndpoint(projectSpecific.streamingEndpoints, projectKey, se, inputDatasets, outputDatasets);
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize streaming endpoints of " + projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
        }

        // One aggregator for all analyses of the project, created outside the loop so it spans
        // every analysis, and turned into the project summary after the loop.
        UsageSummaryBuilderUtils.VisualIfRuleAggregator analysisVisIfAggregator = new UsageSummaryBuilderUtils.VisualIfRuleAggregator();
        try {
            for (AnalysisCoreParams.AnalysisListItem ah : analysisCRUDService.listHeadsUnsafe(projectKey, null)) {
                ret.analysis.nbAnalyses++;
                projectSpecific.analysis.nbAnalyses++;
                try {
                    AnalysisCoreParams acp = analysisCRUDService.getCoreOrNullUnsafe(projectKey, ah.id);
                    if (acp != null) {
                        // Filters and visual-if rules are gathered before the ML tasks are listed,
                        // so they count even if listing the tasks fails.
                        filterTraverser.traverseFilters(projectFilterReportBuilder, acp);

                        usbu.gatherVisualIfRules(analysisVisIfAggregator, acp.script);
                        usbu.gatherVisualIfRules(globalAnalysisVisIfAggregator, acp.script);

                        for (AnalysisCRUDService.MLTaskHead head : analysisCRUDService.listMLTasks(projectKey, acp.id, false)) {
                            if (head.taskType == MLTask.MLTaskType.PREDICTION) {
                                ret.analysis.nbPredMLTasks++;
                                projectSpecific.analysis.nbPredMLTasks++;
                                try {
                                    // Prediction tasks are loaded in full only for their filters;
                                    // if that fails it is logged and the task stays counted.
                                    MLTaskLoc mlTaskLoc = new MLTaskLoc(projectKey, acp.id, head.mlTaskId);
                                    PredictionMLTask mlTask = analysisCRUDService.getPMLTaskUnsafe(mlTaskLoc);
                                    filterTraverser.traverseFilters(projectFilterReportBuilder, mlTask);
                                } catch (Throwable t) {
                                    logger.warn("Error while summarizing mlTask filters: " + ExceptionUtils.getMessageWithCauses(t));
                                }
                            } else if (head.taskType == MLTask.MLTaskType.CLUSTERING) {
                                ret.analysis.nbClustMLTasks++;
                                projectSpecific.analysis.nbClustMLTasks++;
                            }
                        }

                        for (ProcessorScriptStep step : ScriptUtils.getProcessorsFromSteps(acp.script.steps)) {
                            inc(ret.analysis.processorsByType, step.type);
                            inc(projectSpecific.analysis.processorsByType, step.type);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Failed to summarize analysis " + ah.id + " of " + projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize analyses of " + projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
        }
        projectSpecific.analysis.visualIfProcessor = analysisVisIfAggregator.toSummary();

        try{
            for (ModelEvaluationStore mes : modelEvaluationStoresCRUDService.listUnsafe(projectKey)) {
                // Reads at most one evaluation header to decide whether the store holds time
                // series evaluations; an empty store counts as not timeseries.
                List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> sample = modelEvaluationStoresCRUDService.listEvaluations(mes, null, 1);
                boolean isTimeseries = !sample.isEmpty() && sample.get(0).isTimeseries();
                // nbME is the number of run ids in the store and nbChecks its number of metrics
                // checks; stores with checks hand the count to the aggregator, the others add to
                // nbESWithoutChecks.
                int nbME = modelEvaluationStoresCRUDService.listRunIds(mes).size();
                int nbChecks = mes.metricsChecks.getChecks().size();
                boolean hasChecks = nbChecks > 0;

                ret.modelEvaluationStores.nbMES++;
                ret.modelEvaluationStores.nbME+=nbME;
                if (hasChecks){
                    mesChecksAggregator.globalChecks.add(nbChecks);
                }
                else{
                    ret.modelEvaluationStores.MESChecks.nbESWithoutChecks++;
                }
                // Flavor decides the bucket first, LLM then AGENT, and only for other stores the
                // sampled timeseries flag, with tabular as the rest. An LLM store with 5 runs and
                // 3 checks adds 1 to nbMES and nbLLMMES, 5 to nbME and nbLLMME, and 3 to both the
                // global and the LLM check lists.
                if (ModelEvaluationStore.ModelEvaluationStoreFlavor.LLM.equals(mes.mesFlavor)){
                    ret.modelEvaluationStores.nbLLMMES++;
                    ret.modelEvaluationStores.nbLLMME +=nbME;
                    if (hasChecks){
                        mesChecksAggregator.llmChecks.add(nbChecks);
                    }
                    else{
                        ret.modelEvaluationStores.LLMMESChecks.nbESWithoutChecks ++;
                    }
                }
                else if (ModelEvaluationStore.ModelEvaluationStoreFlavor.AGENT.equals(mes.mesFlavor)){
                        ret.modelEvaluationStores.nbAgentMES++;
                        ret.modelEvaluationStores.nbAgentME+= nbME;
                        if (hasChecks){
                            mesChecksAggregator.agentChecks.add(nbChecks);
                        }
                        else{
                            ret.modelEvaluationStores.AgentMESChecks.nbESWithoutChecks ++;
                        }
                } else if (isTimeseries) {
                    ret.modelEvaluationStores.nbTimeseriesMES++;
                    ret.modelEvaluationStores.nbTimeseriesME += nbME;
                    if (hasChecks){
                        mesChecksAggregator.timeseriesChecks.add(nbChecks);
                    }
                    else{
                        ret.modelEvaluationStores.TimeseriesMESChecks.nbESWithoutChecks ++;
                    }
                }
                else {
                    ret.modelEvaluationStores.nbTabularMES++;
                    ret.modelEvaluationStores.nbTabularME += nbME;
                    if (hasChecks){
                        mesChecksAggregator.tabularChecks.add(nbChecks);
                    }
                    else{
                        ret.modelEvaluationStores.TabularMESChecks.nbESWithoutChecks ++;
                    }
                }
            }
        } catch(Exception e) {
            logger.warn("Failed to summarize model evaluation stores of "+projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
        }

        try{
            // Same labeling task counting as the monitoring pass, into both reports.
            for (LabelingTask task: labelingTasksCRUDService.listAllUnsafe(projectKey)) {
                projectSpecific.labelingTasks.nbLabelingTasks++;
                ret.labelingTasks.nbLabelingTasks++;
                inc(projectSpecific.labelingTasks.nbLabelingTasksByTpe, task.type.toString());
                inc(ret.labelingTasks.nbLabelingTasksByTpe, task.type.toString());
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize labeling tasks usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // Knowledge banks are counted and keyed by the string form of their vector store type.
            for (RetrievableKnowledge rk: retrievableKnowledgeDAO.listUnsafe(projectKey)) {
                projectSpecific.retrievableKnowledge.nbKb++;
                ret.retrievableKnowledge.nbKb++;
                inc(projectSpecific.retrievableKnowledge.vectorStoreType, rk.vectorStoreType.toString());
                inc(ret.retrievableKnowledge.vectorStoreType, rk.vectorStoreType.toString());
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize retrievable knowledge usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            for (AgentTool agentTool: agentToolsDAO.listUnsafe(projectKey)) {
                projectSpecific.agentTools.nbTools++;
                ret.agentTools.nbTools++;
                // A null type becomes "UNKNOWN", and every type starting with "Custom_" is grouped
                // under "CUSTOM", so two different custom tools share one key.
                String toolType = Objects.toString(agentTool.type, "UNKNOWN");
                if (toolType.startsWith("Custom_")) {
                    toolType = "CUSTOM";
                }
                inc(projectSpecific.agentTools.byType, toolType);
                inc(ret.agentTools.byType, toolType);
                // Tools that require human approval also add to a separate counter, in both
                // reports.
                if (agentTool.requireHumanApproval) {
                    projectSpecific.agentTools.nbToolsWithHumanApproval++;
                    ret.agentTools.nbToolsWithHumanApproval++;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize agent tools usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            for (SavedModel sm: savedModelsCRUDService.listUnsafe(projectKey)) {

                // Saved models are handled in three kinds, by handling type or agent flag; a model
                // matching none of them is skipped without a count.
                if (sm.savedModelType.savedModelHandlingType == SavedModel.SavedModelHandlingType.EXTERNAL_MLFLOW) {
                    // Without a versions folder there is nothing to inspect, so the model is
                    // skipped.
                    File versionsFolder = MLPaths.savedModelVersionsFolder(sm);
                    if (!versionsFolder.isDirectory()) {
                        continue;
                    }
                    for (File f : versionsFolder.listFiles(DKUFileUtils.FileFilter.DIRECTORIES)) {
                        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, f.getName());
                        // Only the folder whose version id equals the active version is read, so
                        // each model counts once at most.
                        if (!fmi.getSavedModelVersionID().equals(sm.activeVersion)) {
                            continue;
                        }

                        try {
                            MLFlowModelVersionInfo mlFlowImportedModelMetadata = fmi.getMLflowImportedModelMetadata();
                            // A missing prediction type is reported as "OTHER".
                            String externalModelPredictionType = mlFlowImportedModelMetadata.predictionType != null ? mlFlowImportedModelMetadata.predictionType.toString() : "OTHER";
                            if (!mlFlowImportedModelMetadata.isProxyModel()) {
                                inc(ret.externalModels.mlflowModels.byPredictionType, externalModelPredictionType);
                                ret.externalModels.mlflowModels.all++;
                                boolean found = false;
                                // The flavor is the part before the first colon of the first
                                // flavor label whose key contains "version", so a key abc:version
                                // gives abc; failing that, the value of the
                                // python_function:loader_module label is used, and failing both,
                                // "Unknown".
                                for (SimpleKeyValue kv : mlFlowImportedModelMetadata.flavorsLabels) {
                                    if (kv.key.contains("version")) {
                                        inc(ret.externalModels.mlflowModels.byFlavor, kv.key.split(":")[0]);
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    for (SimpleKeyValue kv : mlFlowImportedModelMetadata.pyfuncLabels) {
                                        if (kv.key.equals("python_function:loader_module")) {
                                            inc(ret.externalModels.mlflowModels.byFlavor, kv.value);
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    inc(ret.externalModels.mlflowModels.byFlavor, "Unknown");
                                }
                            } else {
                                // Proxy models are counted apart, and keyed by the protocol of
                                // their configuration only when a configuration is present.
                                inc(ret.externalModels.proxyModels.byPredictionType, externalModelPredictionType);
                                ret.externalModels.proxyModels.all++;
                                if (mlFlowImportedModelMetadata.proxyModelVersionConfiguration != null) {
                                    inc(ret.externalModels.proxyModels.byType, mlFlowImportedModelMetadata.proxyModelVersionConfiguration.proxyModelConfiguration.protocol);
                                }
                            }
                        } catch (Exception e) {
                            logger.warn("Failed to summarize MLFlow model " + sm.id + " of " + projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
                        }

                    }

                } else if (sm.savedModelType.savedModelHandlingType == SavedModel.SavedModelHandlingType.RETRIEVAL_AUGMENTED_LLM) {
                    // Only the active inline version is read; a model without one is logged as an
                    // error and not counted at all.
                    SavedModel.SavedModelInlineVersion activeSmiv = sm.getActiveSaveModelInlineVersion();
                    if (activeSmiv != null) {
                        projectSpecific.retrievalAugmentedLLM.nbRALLM++;
                        ret.retrievalAugmentedLLM.nbRALLM++;
                        RAGLLMSettings ragllmSettings = activeSmiv.ragllmSettings;

                        // Logging status comes from the model's selection, the project's agent
                        // selection and the global flag that buildGlobalSummary copied into
                        // ret.generalSettings before its project loop.
                        summarizeInteractionLoggingSelection(projectSpecific.retrievalAugmentedLLM.interactionLoggingDetails, ret.retrievalAugmentedLLM.interactionLoggingDetails, ragllmSettings.interactionLoggingSelection, sp.settings.agentInteractionLoggingSelection, ret.generalSettings.isInteractionLoggingEnabled);

                        UsageSummaryBuilderUtils.iinc(projectSpecific.retrievalAugmentedLLM.allByMaxDocumentsCount, ragllmSettings.maxDocuments);
                        UsageSummaryBuilderUtils.iinc(ret.retrievalAugmentedLLM.allByMaxDocumentsCount, ragllmSettings.maxDocuments);

                        // Each search type has its own counter; HYBRID also counts advanced
                        // reranking when enabled, and any other type falls to the empty default.
                        switch (ragllmSettings.searchType) {
                            case SIMILARITY -> {projectSpecific.retrievalAugmentedLLM.nbUseSimilarity++; ret.retrievalAugmentedLLM.nbUseSimilarity++;}
                            case SIMILARITY_THRESHOLD -> {projectSpecific.retrievalAugmentedLLM.nbUseSimilarityThreshold++; ret.retrievalAugmentedLLM.nbUseSimilarityThreshold++;}
                            case MMR -> {projectSpecific.retrievalAugmentedLLM.nbUseMMR++; ret.retrievalAugmentedLLM.nbUseMMR++;}
                            case HYBRID -> {
                                projectSpecific.retrievalAugmentedLLM.nbUseHybridSearch++; ret.retrievalAugmentedLLM.nbUseHybridSearch++;
                                if(ragllmSettings.useAdvancedReranking) { projectSpecific.retrievalAugmentedLLM.nbUseAdvancedReranking++; ret.retrievalAugmentedLLM.nbUseAdvancedReranking++; }
                            }

                            default -> {}
                        }

                        // Content inclusion, output format and retrieval source are counted only
                        // for models that print sources.
                        if (ragllmSettings.printSources) {
                            projectSpecific.retrievalAugmentedLLM.nbPrintSources++; ret.retrievalAugmentedLLM.nbPrintSources++;
                            if(ragllmSettings.includeContentInSources) { projectSpecific.retrievalAugmentedLLM.nbIncludeContentInSources++; ret.retrievalAugmentedLLM.nbIncludeContentInSources++; }
                            inc(projectSpecific.retrievalAugmentedLLM.outputFormatByType, ragllmSettings.outputFormat.toString()); inc(ret.retrievalAugmentedLLM.outputFormatByType, ragllmSettings.outputFormat.toString());
                            inc(projectSpecific.retrievalAugmentedLLM.retrievalSourceByType, ragllmSettings.retrievalSource.toString()); inc(ret.retrievalAugmentedLLM.retrievalSourceByType, ragllmSettings.retrievalSource.toString());
                        }

                        // Faithfulness and relevancy guardrails are counted independently, so one
                        // model can add to both counters.
                        if(ragllmSettings.hasFaithfulnessGuardrailsEnabled()) { projectSpecific.retrievalAugmentedLLM.nbUsingFaithfulnessGuardrails++; ret.retrievalAugmentedLLM.nbUsingFaithfulnessGuardrails++; }
                        if(ragllmSettings.hasRelevancyGuardrailsEnabled()) { projectSpecific.retrievalAugmentedLLM.nbUsingRelevancyGuardrails++; ret.retrievalAugmentedLLM.nbUsingRelevancyGuardrails++; }

                    }
                    else {
                        logger.error("No active version available on sm RETRIEVAL_AUGMENTED_LLM" + projectKey + " : " + sm.getId());
                    }
                } else if (sm.savedModelType.isAgent()) {
                    SavedModel.SavedModelInlineVersion activeSmiv = sm.getActiveSaveModelInlineVersion();
                    if (activeSmiv != null) {
                        SavedModel.AgentSettings agentSettings = activeSmiv.getAgentSettings(sm.savedModelType);
                        projectSpecific.agents.nbAgents++;
                        ret.agents.nbAgents++;
                        inc(projectSpecific.agents.byType, sm.savedModelType.toString());
                        inc(ret.agents.byType, sm.savedModelType.toString());
                        summarizeInteractionLoggingSelection(
                            projectSpecific.agents.interactionLoggingDetails,
                            ret.agents.interactionLoggingDetails,
                            agentSettings.interactionLoggingSelection,
                            sp.settings.agentInteractionLoggingSelection,
                            ret.generalSettings.isInteractionLoggingEnabled);
                        // A tool-using agent adds its number of tools as one value to the tools
                        // stats of both reports.
                        if (sm.savedModelType == SavedModel.SavedModelType.TOOLS_USING_AGENT) {
                            projectSpecific.agents.toolsUsingAgentDetails.nbAgents++;
                            ret.agents.toolsUsingAgentDetails.nbAgents++;
                            int nbTools = 0;
                            if (activeSmiv.toolsUsingAgentSettings != null && activeSmiv.toolsUsingAgentSettings.tools != null) {
                                // Counts only tool entries that are non-null and carry a toolRef;
                                // toIntExact throws if the count does not fit an int, and the
                                // outer catch then logs it.
                                nbTools = Math.toIntExact(activeSmiv.toolsUsingAgentSettings.tools.stream().filter(ut -> ut != null && ut.toolRef != null).count());
                            }
                            projectSpecific.agents.toolsUsingAgentDetails.toolsStats.addValue(nbTools);
                            ret.agents.toolsUsingAgentDetails.toolsStats.addValue(nbTools);
                        } else if (sm.savedModelType == SavedModel.SavedModelType.STRUCTURED_AGENT) {
                            // A structured agent adds its block count as one value to the blocks
                            // stats of both reports.
                            projectSpecific.agents.structuredAgentDetails.nbAgents++;
                            ret.agents.structuredAgentDetails.nbAgents++;
                            SavedModel.StructuredAgentSettings structuredAgentSettings = activeSmiv.structuredAgentSettings;
                            // nbBlocks stays 0 when there are no settings or no blocks, so such an
                            // agent still adds a zero value to the block stats.
                            int nbBlocks = 0;
                            if (structuredAgentSettings != null) {
                                // Objects.toString turns a null next turn behaviour into the key
                                // "null".
                                inc(projectSpecific.agents.structuredAgentDetails.nextTurnBehaviourByType, Objects.toString(structuredAgentSettings.nextTurnBehaviour));
                                inc(ret.agents.structuredAgentDetails.nextTurnBehaviourByType, Objects.toString(structuredAgentSettings.nextTurnBehaviour));
                                // Pre and post chain head blocks count only when their ids are not
                                // blank.
                                if (StringUtils.isNotBlank(structuredAgentSettings.preChainHeadBlockId)) {
                                    projectSpecific.agents.structuredAgentDetails.nbUsingPreChainHeadBlock++;
                                    ret.agents.structuredAgentDetails.nbUsingPreChainHeadBlock++;
                                }
                                if (StringUtils.isNotBlank(structuredAgentSettings.postChainHeadBlockId)) {
                                    projectSpecific.agents.structuredAgentDetails.nbUsingPostChainHeadBlock++;
                                    ret.agents.structuredAgentDetails.nbUsingPostChainHeadBlock++;
                                }
                                if (structuredAgentSettings.blocks != null) {
                                    for (SavedModel.BlocksGraphBlock block : structuredAgentSettings.blocks) {
                                        // Null entries in the block list are skipped and not
                                        // counted.
                                        if (block == null) {
                                            continue;
                                        }
                                        nbBlocks++;
                                        inc(projectSpecific.agentBlocks.byType, block.getType());
                                        inc(ret.agentBlocks.byType, block.getType());
                                    }
                                }
                            }
                            // Block totals are added once per agent, after its blocks have been
                            // counted.
                            projectSpecific.agentBlocks.nbBlocks += nbBlocks;
                            ret.agentBlocks.nbBlocks += nbBlocks;
                            projectSpecific.agents.structuredAgentDetails.blocksStats.addValue(nbBlocks);
                            ret.agents.structuredAgentDetails.blocksStats.addValue(nbBlocks);
                        }
                    }
                    else {
                        logger.error("No active version available on sm " + sm.savedModelType + " " + projectKey + " : " + sm.getId());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize MLflow usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        buildNotebookSummaryReport(ret.notebooks, projectSpecific.notebooks, projectKey);
        buildScenarioSummaryReport(ret.scenarios, projectSpecific.scenarios, projectKey);
        buildApiServiceSummaryReport(ret.apiServices, projectSpecific.apiServices, projectKey);
        usbu.summarizeGlobalChartsUsage(ret.charts, projectSpecific.charts, projectKey);
        Set<String> dashboardInsights = new HashSet<>();
        buildDashboardSummaryReport(ret.dashboards, projectSpecific.dashboards, projectKey, dashboardInsights);
        buildInsightsSummaryReport(ret.insights, projectSpecific.insights, projectKey, dashboardInsights);

        try{
            // A project counts as one wiki only if it has at least one article; an article is
            // non-empty when its payload is not blank.
            int articleCount = 0;
            int nonEmptyArticleCount = 0;
            for (Article article: articlesDAO.listUnsafe(projectKey)) {
                articleCount++;
                if (StringUtils.isNotBlank(articlesDAO.getPayloadOrNull(projectKey, article.id))) {
                    nonEmptyArticleCount++;
                }
            }
            if (articleCount > 0) {
                ret.wikis.nbWikis++;
                ret.wikis.nbArticles += articleCount;
                ret.wikis.nbNonEmptyArticles += nonEmptyArticleCount;
                // The maxima compare this project against the largest seen in earlier projects of
                // the same run.
                ret.wikis.maxNbArticlePerWiki = Math.max(articleCount, ret.wikis.maxNbArticlePerWiki);
                ret.wikis.maxNbNonEmptyArticlePerWiki = Math.max(nonEmptyArticleCount, ret.wikis.maxNbNonEmptyArticlePerWiki);

            }
        }catch (Exception e){
            logger.warn("Failed to summarize wikis usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // Reads the project's lib folder through the read transaction that the caller opened
            // for this project.
            TransactionRef t = TransactionContext.retrieveRead();
            RelFile libDir = new RelFile("projects", projectKey, "lib");
            if (t.isDirectory(libDir)) {
                List<RelFile> libraryFiles = t.listRecursive(libDir);
                // Only files beyond four are added, so a folder listing 10 files adds 6 and one
                // listing 3 adds nothing.
                if (libraryFiles.size() > 4) {
                    ret.libraries.nbFiles += libraryFiles.size() - 4;
                }
            }
            // Reads the external libraries file of the project and adds its git references, Python
            // paths, R paths and non-null imports from other projects; a failure here is logged
            // with the project key.
            DSSGitModel.ExternalLibraries el = (DSSGitModel.ExternalLibraries) t.readObjectDefaultUnsafe(new RelFile("projects", projectKey, "lib", "external-libraries.json"), DSSGitModel.ExternalLibraries.class);
            ret.libraries.nbGitRefs += el.gitReferences.size();
            ret.libraries.nbPythonRoots += el.pythonPath.size();
            ret.libraries.nbRRoots += el.rsrcPath.size();
            ret.libraries.nbImports += el.getNonNullLibrariesFromProjects().size();
        } catch (Exception e) {
            logger.warn("Failed to summarize project libraries of " + projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            for (CodeStudioObject codeStudio : codeStudioObjectsDAO.listUnsafe(projectKey)) {
                ret.codeStudios.nbCodeStudios++;
                projectSpecific.codeStudios.nbCodeStudios++;
                // A template id missing from codeStudioTemplateInfoById falls back to an empty
                // set, so the Code Studio is counted but adds no block types; the map must be
                // built before this runs.
                Set<String> blockTypes = codeStudioTemplateInfoById.getOrDefault(codeStudio.templateId, new CodeStudioTemplateInfo()).blockTypes;
                blockTypes.stream().forEach(t -> inc(ret.codeStudios.countByBlockType, t));
                blockTypes.stream().forEach(t -> inc(projectSpecific.codeStudios.countByBlockType, t));
            }

            // Webapps of type CODE_STUDIO_AS_WEBAPP are counted in the same try as the Code
            // Studios, so a failure in either drops the rest of both.
            for (WebApp webApp : webAppsDAO.listUnsafe(projectKey)) {
                if ("CODE_STUDIO_AS_WEBAPP".equals(webApp.type)) {
                    ret.codeStudios.nbCodeStudioWebapps++;
                    projectSpecific.codeStudios.nbCodeStudioWebapps++;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize Code Studios usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            for (Worksheet worksheet : worksheetsDAO.listUnsafe(projectKey)) {
                // Worksheet filters are traversed before counting so they reach the filter report
                // even if counting fails.
                filterTraverser.traverseFilters(projectFilterReportBuilder, worksheet);

                ret.worksheets.nbWorksheets++;
                projectSpecific.worksheets.nbWorksheets++;
                // Only the direct cards of the root card are counted; a card with splitBy set also
                // adds to nbCardsWithSplit, and every card is keyed by its JSON type.
                ret.worksheets.nbCards+= worksheet.rootCard.cards.size();
                projectSpecific.worksheets.nbCards+= worksheet.rootCard.cards.size();
                for (Card card : worksheet.rootCard.cards) {
                    if (card.splitBy != null){
                        ret.worksheets.nbCardsWithSplit++;
                        projectSpecific.worksheets.nbCardsWithSplit++;
                    }
                    inc(ret.worksheets.nbCardsPerType, JSON.getType(card));
                    inc(projectSpecific.worksheets.nbCardsPerType, JSON.getType(card));
                }
            }

        } catch(Exception e){
            logger.warn("Failed to summarize EDA usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // Comparisons are counted in ret only: each by task type, prediction ones also by
            // prediction type, and the compared models are summed.
            for (ModelComparison mec : modelComparisonsCRUDService.listUnsafe(projectKey)) {
                ret.mecs.nbModelComparisons++;
                ret.mecs.nbComparedModels += mec.comparedModels.size();
                if (mec.modelTaskType.isPrediction()) {
                    inc(ret.mecs.nbComparisonPerPredictionType, mec.modelTaskType.toString());
                }
                inc(ret.mecs.nbComparisonPerModelTaskType, mec.modelTaskType.toString());
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize MEC usage:" + ExceptionUtils.getMessageWithCauses(e));
        }
        try {
            for (PromptStudio ps : promptStudiosDAO.listUnsafe(projectKey)) {
                ret.promptStudios.nbPromptStudios++;
                ret.promptStudios.nbPrompts += ps.prompts.size();
                for (PromptStudio.PromptStudioPrompt prompt : ps.prompts) {
                    // Each prompt's LLM id is decoded to get its type; an id that fails to decode
                    // ends the whole prompt studio section through the catch.
                    LLMStructuredRef ref = LLMStructuredRef.decodeId(prompt.llmId);
                    inc(ret.promptStudios.nbPromptsPerLLMType, ref.type.toString());
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize Prompt Studio usage:" + ExceptionUtils.getMessageWithCauses(e));
        }
        try {
            // Unlike the monitoring pass, agent reviews go into the global report here.
            usbu.fillAgentReviewsReport(ret.agentReviews, projectKey);
        } catch (Exception e) {
            logger.warn("Failed to summarize Agent Review usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            usbu.summarizeWebAppsUsage(webAppsDAO.listUnsafe(projectKey), ret.webapps, projectSpecific.webapps);
        } catch (Exception e) {
            logger.warn("Failed to summarize WebApps usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        // Each exposed object is quick-shared or managed, and datasets also add to a second pair
        // of counters, so one quick-shared dataset adds 1 to quickSharedObjects and 1 to
        // quickSharedDatasets. This block has no try, so an error reaches the caller's catch and
        // drops this project's report.
        sp.exposedObjects.objects.forEach(exposedObject -> {
            boolean isDataset = exposedObject.type == ITaggingService.TaggableType.DATASET;

            if (exposedObject.quickSharingEnabled) {
                ret.exposedObjects.quickSharedObjects++;
                ret.exposedObjects.quickSharedDatasets += isDataset ? 1 : 0;
            } else {
                ret.exposedObjects.managedSharedObjects++;
                ret.exposedObjects.managedSharedDatasets += isDataset ? 1 : 0;
            }
        });

        try {
            // The badge data is read per project; any failure leaves the per-badge map empty for
            // this project.
            ProjectBadges badges = projectBadgesDAO.read(projectKey);
            for (TypeBadge badge : TypeBadge.values()) {
                // A badge absent from the data counts as 0 contributors.
                int count = badges.typeBadges.getOrDefault(badge, new LinkedHashSet<>()).size();
                projectSpecific.nbContributorsPerProjectTypeBadge.put(badge, count);
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize Type Badges usage: " + ExceptionUtils.getMessageWithCauses(e));
        }

        // Report filters usage for current project
        globalFilterReportBuilder.add(projectFilterReportBuilder);
        // The project filter report comes from the project builder only, while the global builder
        // now also holds every earlier project.
        projectSpecific.filters = projectFilterReportBuilder.toFilterSummaryReport();

        return projectSpecific;
    }

    /**
     * Counts join, fuzzy join and geo join recipes and the join types in their payloads into both
     * reports. Any other type containing join reaches the default branch, is logged as an error
     * and adds nothing. Each non-null join adds one under String.valueOf of its type, so a null
     * type is keyed "null".
     */
    private void summarizeJoinRecipeUsage(UsageSummaryModel.SummaryReport globalSummaryReport, SerializedRecipe serializedRecipe, ProjectSummaryReport projectSummaryReport, String projectKey) {
        if (serializedRecipe == null || serializedRecipe.type == null || !serializedRecipe.type.contains("join")) {
            return;
        }
        try {
            UsageSummaryModel.JoinRecipeSummaryReport.JoinRecipeSubSummary globalSummaryReportRecipeEntry;
            UsageSummaryModel.JoinRecipeSummaryReport.JoinRecipeSubSummary projectSummaryReportRecipeEntry;
            switch (serializedRecipe.type) {
                case "join" -> {
                    globalSummaryReportRecipeEntry = globalSummaryReport.joinRecipes.join;
                    projectSummaryReportRecipeEntry = projectSummaryReport.joinRecipes.join;
                }
                case "fuzzyjoin" -> {
                    globalSummaryReportRecipeEntry = globalSummaryReport.joinRecipes.fuzzyjoin;
                    projectSummaryReportRecipeEntry = projectSummaryReport.joinRecipes.fuzzyjoin;
                }
                case "geojoin" -> {
                    globalSummaryReportRecipeEntry = globalSummaryReport.joinRecipes.geojoin;
                    projectSummaryReportRecipeEntry = projectSummaryReport.joinRecipes.geojoin;
                }
                default -> {
                    logger.error("Unexpected join recipe type: " + serializedRecipe.type);
                    return;
                }
            }
            globalSummaryReportRecipeEntry.nbRecipes++;
            projectSummaryReportRecipeEntry.nbRecipes++;

            // The recipe is counted before its payload is parsed, so a payload that fails to parse
            // still leaves it counted.
            String payload = recipesDAO.getPayloadOrNull(projectKey, serializedRecipe.name);
            JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
            for (JoinRecipePayloadParams.JoinDesc join : params.joins) {
                if(join != null) {
                    inc(globalSummaryReportRecipeEntry.type, String.valueOf(join.type));
                    inc(projectSummaryReportRecipeEntry.type, String.valueOf(join.type));
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize join recipe usage:" + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    private void summarizeWorkspaces(UsageSummaryModel.SummaryReport ret) {
        summarizeWorkspacesInto(ret.workspaces, "workspace usage");
    }

    /**
     * The story count is read from the STORY entry of objectsByType, so it must run after the
     * workspace summary, and it is 0 when no story was seen.
     */
    private void summarizeMonitoringWorkspaces(UsageSummaryModel.MonitoringReport ret) {
        summarizeWorkspacesInto(ret.workspaces, "monitoring workspace usage");
        ret.stories.count = ret.workspaces.objectsByType.getOrDefault("STORY", 0);
    }

    /**
     * Lists the workspace keys in one read transaction, then reads each workspace in a new one, so
     * a failure on one is logged with its key and the rest continue. report.all is the number of
     * keys even when some workspaces fail or read as null. logContext only names the report in log
     * messages.
     */
    private void summarizeWorkspacesInto(UsageSummaryModel.WorkspacesSummaryReport report, String logContext) {
        try {
            List<String> workspaceKeys;
            try (Transaction ignored = transactionService.beginRead()) {
                workspaceKeys = workspacesService.listWorkspaceKeys();
            }
            report.all = workspaceKeys.size();
            for (String workspaceKey : workspaceKeys) {
                try (Transaction ignored = transactionService.beginRead()) {
                    try {
                        Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
                        if (workspace != null) {
                            usbu.summarizeWorkspace(report, workspace);
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to summarize " + logContext + " for workspace: " + workspaceKey, e);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize " + logContext + ".", e);
        }
    }

    private void summarizeStoriesGlobalStats(UsageSummaryModel.SummaryReport ret, GeneralSettingsDAO.GeneralSettings gs, AuthCtx authCtx) {
        // Stories stats are gathered only when stories are enabled; otherwise ret.stories keeps
        // whatever it held.
        if (!gs.daltetraStoriesSettings.enabled) {
            return;
        }
        try {
            // Replaces ret.stories with the service's global stats object rather than adding to
            // it.
            ret.stories = storiesGlobalStatsService.getGlobalStats();
        } catch (Exception e) {
            logger.warn("Failed to summarize Stories global stats", e);
        }
    }

    /**
     * Counts templates by type and the blocks of block-based templates by block type, and returns
     * one info per template id with its block types. The list is read inside a short read
     * transaction and processed after it closes. On a failure the returned map holds the templates
     * handled so far, and a template whose params fail to parse keeps the block types gathered
     * before the failure.
     */
    private CodeStudioTemplateInfoById summarizeCodeStudioTemplates(UsageSummaryModel.SummaryReport ret) {
        CodeStudioTemplateInfoById infoById = new CodeStudioTemplateInfoById();
        try {
            List<CodeStudioTemplate> templates;
            try (var x = transactionService.beginRead()) {
                templates = codeStudioTemplatesDAO.listUnsafe();
            }
            // Counts every template, including ones whose params later fail to parse.
            ret.codeStudioTemplates.nbCodeStudioTemplates = templates.size();
            for (CodeStudioTemplate template : templates) {
                inc(ret.codeStudioTemplates.countByType, template.type);
                CodeStudioTemplateInfo templateInfo = new CodeStudioTemplateInfo();
                if ("block_based".equals(template.type)) {
                    try {
                        BlockBasedCodeStudioTemplateParams params = template.getParamsAs(BlockBasedCodeStudioTemplateParams.class);
                        for (CodeStudioBlock block : params.blocks) {
                            inc(ret.codeStudioTemplates.blockCountByType, block.type);
                            templateInfo.blockTypes.add(block.type);
                        }
                    } catch (Exception e) {
                        logger.warn("Can't summarize Code Studio template " + template.id, e);
                    }
                }
                infoById.put(template.id, templateInfo);
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize Code Studio template usage. Cause:" + ExceptionUtils.getMessageWithCauses(e));
        }
        return infoById;
    }

    /**
     * Builds one quota report per available quota from its settings and its aggregated counters,
     * adds it to ret.llmCostLimiting.quotas and folds it into the totals with
     * aggregateQuotaSummary. An error stops the loop, keeping the quotas already added.
     */
    private void summarizeLLMCostLimiting(UsageSummaryModel.SummaryReport ret) {
        try {
            for (GeneralSettingsDAO.LLMCostLimitingQuota quota : llmCostLimitingQuotas.getAvailableQuotas()) {
                UsageSummaryModel.LLMCostLimitingQuotaReport quotaReport = new UsageSummaryModel.LLMCostLimitingQuotaReport();
                quotaReport.isFallback = quota.isFallback();
                quotaReport.resetPeriod = quota.periodicity.aggregationType.toString();
                quotaReport.rollingPeriods = quota.rollingPeriods;
                // A cost limit of exactly 0 marks the quota as set to zero.
                quotaReport.isSetToZero = quota.costLimit == 0;
                quotaReport.isBlocking = quota.blockingLimit;
                quotaReport.hasAlerts = alertsFullySetUpForQuota(quota);
                quotaReport.hasFilters = false;

                // Counters are read with the second argument false; counterCount and
                // reachedCounterCount come from this result.
                LLMCostLimitingCountersRepository.AggregatedDataWithDetails counter = llmCostLimitingCounters.getAggregatedDataWithDetails(quota, false);
                quotaReport.type = quota.scopeType.name();
                quotaReport.dimensions = quota.getEffectiveScopeDimensions().stream().map(Enum::name).toList();
                quotaReport.nbActualQuotas = counter.counterCount;
                // Reached counters only count as blocked quotas when the quota blocks; a
                // non-blocking quota always reports 0.
                quotaReport.nbBlockedQuotas =  quotaReport.isBlocking ? counter.reachedCounterCount : 0;
                // For other scope types isCurrentlyBlocked is left unset, and
                // aggregateQuotaSummary treats that the same as not blocked.
                if (quota.scopeType == GeneralSettingsDAO.LLMCostLimitingScopeType.GLOBAL) {
                    // For global quotas, we have a proper indication of current blocking status.
                    quotaReport.isCurrentlyBlocked = quotaReport.isBlocking && counter.reachedCounterCount > 0;
                }
                
                quotaReport.hasAllowedQueries = counter.allowedQueries > 0;
                quotaReport.hasBlockedQueries = counter.blockedQueries > 0;
                // Only non-fallback quotas are cast to the custom quota type; their filter is
                // reported only when enabled, counting clauses per dimension.
                if (!quotaReport.isFallback) {
                    GeneralSettingsDAO.CustomLLMCostLimitingQuota customQuota = (GeneralSettingsDAO.CustomLLMCostLimitingQuota) quota;
                    if (customQuota.filter.enabled) {
                        quotaReport.hasFilters = true;
                        reportFilterDimensions(quotaReport.nbClausesByFilterDimension, customQuota.filter);
                    }
                }

                ret.llmCostLimiting.quotas.add(quotaReport);
                aggregateQuotaSummary(ret.llmCostLimiting, quotaReport);
            }
        } catch (Exception e){
            logger.warn("Failed to summarize LLM Cost Limiting usage:" + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * All four must hold: a positive cost limit, an email channel, at least one reporting action
     * and at least one target; a quota with limit 0 never counts as having alerts.
     */
    private static boolean alertsFullySetUpForQuota(GeneralSettingsDAO.LLMCostLimitingQuota quota) {
        return quota.costLimit > 0 &&
            quota.emailChannelId != null &&
            !quota.reportingActions.isEmpty() &&
            !quota.reportingTargets.isEmpty();
    }

    /**
     * Walks the filter's UI conditions depth first: a condition with a sub-condition recurses into
     * it, any other adds one under its input. For a condition on A and a sub-filter with A and B,
     * the map ends with A=2 and B=1. A filter without uiData adds nothing.
     */
    private void reportFilterDimensions(Map<String, Integer> filterDimensionCounter, FilterDesc filter) {
        if (filter.uiData != null) {
            for (FilterDesc.FilterUiCondition condition: filter.uiData.conditions) {
                if (condition.subCondition != null) {
                    reportFilterDimensions(filterDimensionCounter, condition.subCondition);
                } else {
                    inc(filterDimensionCounter, condition.input);
                }
            }
        }
    }

    /**
     * Folds one quota report into the totals. Filter dimensions count once per quota whatever the
     * number of clauses on them, so the quota above adds 1 to A and 1 to B. Set-to-zero quotas are
     * split by blocking, and a fallback quota that saw allowed or blocked queries sets
     * hasFallbackQuotaQueries.
     */
    private void aggregateQuotaSummary(UsageSummaryModel.LLMCostLimitingSummaryReport report, UsageSummaryModel.LLMCostLimitingQuotaReport quotaReport) {
        report.nbQuotas++;
        inc(report.nbQuotasByType, quotaReport.type);
        
        if (quotaReport.isBlocking) {
            report.nbBlockingQuotas++;
        }

        if (quotaReport.isSetToZero) {
            if (quotaReport.isBlocking) {
                report.nbBlockingQuotasSetToZero++;
            } else {
                report.nbNonBlockingQuotasSetToZero++;
            }

        }

        inc(report.nbQuotasByResetPeriodDimension, quotaReport.resetPeriod);
        if (quotaReport.isFallback && (quotaReport.hasAllowedQueries || quotaReport.hasBlockedQueries)) {
            report.hasFallbackQuotaQueries = true;
        }

        if (quotaReport.hasFilters) {
            report.nbQuotasWithFilters++;
            for (String filterDimension : quotaReport.nbClausesByFilterDimension.keySet()) {
                inc(report.nbQuotasByFilterDimension, filterDimension);
            }

        }
        if (quotaReport.hasAllowedQueries) {
            report.nbQuotasWithAllowedQueries++;
        }
        if (quotaReport.hasBlockedQueries) {
            report.nbQuotasWithBlockedQueries++;
        }
        
        // Boolean.TRUE.equals treats an unset value the same as false.
        if (Boolean.TRUE.equals(quotaReport.isCurrentlyBlocked)) {
            report.nbQuotasCurrentlyBlocked ++;    
        }

        if (quotaReport.hasAlerts) {
            report.nbQuotasWithAlerts++;
        }
    }

    /**
     * Reads rate limiting settings in a read transaction and, per provider, counts each default
     * (completion, embedding, image generation) and each per-model config that is not managed. A
     * provider with any such entry counts once in nbProvidersWithCustomEntries, so one with a
     * custom completion default and two custom models adds 1, 2 and 1.
     */
    private void summarizeLLMRateLimiting(UsageSummaryModel.SummaryReport ret) {
        try {
            GeneralSettingsDAO.RateLimitingSettings userSettings;
            try (Transaction t = transactionService.beginRead()) {
                userSettings = generalSettingsDAO.read().generativeAISettings.rateLimitingSettings;
            }

            for (GeneralSettingsDAO.RateLimitingProviderSettings providerConfig : userSettings.perProviderSettings.values()) {
                boolean hasCustomEntry = false;
                if (providerConfig.completionDefault != null && !providerConfig.completionDefault.managed) {
                    ret.llmRateLimiting.nbCustomCompletionDefault++;
                    hasCustomEntry = true;
                }
                if (providerConfig.embeddingDefault != null && !providerConfig.embeddingDefault.managed) {
                    ret.llmRateLimiting.nbCustomEmbeddingDefault++;
                    hasCustomEntry = true;
                }
                if (providerConfig.imageGenerationDefault != null && !providerConfig.imageGenerationDefault.managed) {
                    ret.llmRateLimiting.nbCustomImageGenerationDefault++;
                    hasCustomEntry = true;
                }

                for (GeneralSettingsDAO.RateLimitingConfig modelConfig: providerConfig.perModelConfigs.values()) {
                    if (!modelConfig.managed) {
                        ret.llmRateLimiting.nbCustomModels++;
                        hasCustomEntry = true;
                    }
                }
                if (hasCustomEntry) {
                    ret.llmRateLimiting.nbProvidersWithCustomEntries++;
                }
            }
        } catch (Exception e){
            logger.warn("Failed to summarize LLM Rate Limiting usage:" + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    

    /**
     * Fills one deployer report, API or project, chosen by the report's runtime class; the same
     * code then runs against the matching deployments, infras, published items and service. Infras
     * are read first so each deployment can be placed by its infra's stage. Published item
     * statuses and OpenAPI packages are read after the transaction closes, through the auth
     * context created at the start.
     */
    private void addDeploymentAndInfraUsage(UsageSummaryModel.DeployerSummaryReport report, GeneralSettingsDAO.DeployerServerSettings serverSettings) {
        boolean isAPIDeployerInstance = report instanceof UsageSummaryModel.APIDeployerSummaryReport;
        FileBasedDeploymentsDAO<? extends AbstractDeployment> deploymentsDAO;
        FilesBasedDeploymentInfrasDAO<? extends AbstractDeploymentInfra> infrasDAO;
        FileBasedPublishedItemsDAO publishedItemsDAO;
        AbstractPublishedItemsService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra> publishedItemService;
        if (isAPIDeployerInstance) {
            deploymentsDAO = apiServiceDeploymentsDAO;
            infrasDAO = apiNodeInfrasDAO;
            publishedItemsDAO = apiServicesDAO;
            publishedItemService = publishedAPIServicesService;
        } else {
            deploymentsDAO = projectDeploymentsDAO;
            infrasDAO = automationNodeInfrasDAO;
            publishedItemsDAO = bundlesDAO;
            publishedItemService = publishedProjectsService;
        }

        try {
            DSSAuthCtx authCtx = DSSAuthCtx.fakeAdminForTests("dss-internal");

            // Counts deployments per pair of published item id and OpenAPI generation version, so
            // each package is looked up once however many deployments share it.
            Map<Pair<String, String>, Integer> deployedApiServiceWithOpenAPICounter = new HashMap<>();

            // Policy counts for automation infras; stored on the report only in the project
            // deployer case.
            UsageSummaryModel.AutomationNodeInfraPolicies policies = new UsageSummaryModel.AutomationNodeInfraPolicies();

            List<PublishedItem> publishedItems;

            try (Transaction t = transactionService.beginRead()) {

                Map<String, AbstractDeploymentInfra> infraMap = new HashMap<>();

                Map<String, Integer> deploymentCountsPerStage = new HashMap<>();
                // Deployments on a stage the server settings do not define are counted under this
                // key and appended after the defined stages.
                String othersStageName = "__OTHERS__";

                for (AbstractDeploymentInfra infrastructure : infrasDAO.list()) {

                    // Infras are keyed by their JSON type name, the same key compared against the
                    // infra type just below.
                    String infraType = JSON.getType(infrastructure);
                    inc(report.nbInfrasByType, infraType);

                    // Infras of the one type checked here are cast and split into one of two fixed
                    // keys by a boolean on that infra.
                    if(Objects.equals(infraType, AbstractDeploymentInfra.InfraType.DATABRICKS.toString())) {
                        DatabricksAPIDeploymentInfra dbxInfrastructure = (DatabricksAPIDeploymentInfra) infrastructure;
                        inc(report.nbDatabricksInfrasByModelStorageType, dbxInfrastructure.usesUnityCatalog?"UNITY_CATALOG":"WORKSPACE_MODEL_REGISTRY");
                    }

                    // Pre and post deployment hooks are summed over all infras by list size.
                    inc(report.nbHooksByType, "PREDEPLOY", infrastructure.deploymentHookSettings.preDeploymentHooks.size());
                    inc(report.nbHooksByType, "POSTDEPLOY", infrastructure.deploymentHookSettings.postDeploymentHooks.size());

                    // Keyed by infra id for the stage lookup of each deployment below.
                    infraMap.put(infrastructure.id, infrastructure);

                    if (!isAPIDeployerInstance) {
                        AbstractProjectDeploymentInfra automInfra = (AbstractProjectDeploymentInfra) infrastructure;

                        // The policy enum name is turned from upper underscore to upper camel, so
                        // a value SOME_POLICY is keyed permissionsPropagationSomePolicy.
                        String propagation = "permissionsPropagation" + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, automInfra.permissionsPropagationPolicy.name());
                        inc(policies.permissionsPropagationByType, propagation);

                        if (automInfra.setDeployAsUser) {
                            policies.deployAsUser++;
                        }
                        if (automInfra.overrideRunAsUser) {
                            policies.runAsUser++;
                        }
                    }
                }

                for (AbstractDeployment deployment: deploymentsDAO.list()) {

                    // The stage comes from the deployment's infra and falls back to the others key
                    // when serverSettings.stageExists rejects it.
                    String stage = infraMap.get(deployment.infraId).stage;
                    if (!serverSettings.stageExists(stage)) {
                        stage = othersStageName;
                    }

                    if (isAPIDeployerInstance) {
                        AbstractAPIServiceDeployment depl = (AbstractAPIServiceDeployment) deployment;
                        // A null version means OpenAPI generation is not used by this deployment,
                        // which is then left out of the counter.
                        String version = depl.getOpenAPISettingsGenerationIfIsUsedOrNull();
                        if (version != null) {
                            Pair<String, String> serviceIdAndVersion = new Pair(depl.getPublishedItemId(), version);
                            Integer count = deployedApiServiceWithOpenAPICounter.get(serviceIdAndVersion);
                            if (count == null) {
                                count = 0;
                            }
                            deployedApiServiceWithOpenAPICounter.put(serviceIdAndVersion, count + 1);
                        }
                    }

                    inc(deploymentCountsPerStage, stage);
                    inc(report.nbDeploymentsByType, JSON.getType(deployment));

                    // Deployments with no badges are keyed NONE; one with two badges adds one
                    // under each badge name.
                    if (deployment.typeBadges != null && !deployment.typeBadges.isEmpty()) {
                        deployment.typeBadges.forEach(typeBadge -> inc(report.nbDeploymentBadgesPerType, typeBadge.name()));
                    } else {
                        inc(report.nbDeploymentBadgesPerType, "NONE");
                    }
                }

                // Fill nbDeploymentsByStage in the same order as the stages defined in the server settings
                for (InfraStage stage : serverSettings.stages) {
                    // Stages with no deployments get 0 so list positions line up with the stages;
                    // with stages s1 and s2, 3 deployments on s2 and 1 on an undefined stage, the
                    // list is [0, 3, 1].
                    Integer stageCounts = deploymentCountsPerStage.get(stage.id);
                    if (stageCounts == null) {
                        stageCounts = 0;
                    }

                    report.nbDeploymentsByStage.add(stageCounts);
                }

                // The others count is appended only when at least one deployment fell there,
                // making the list one longer than the stages.
                Integer othersStageCount = deploymentCountsPerStage.get(othersStageName);
                if (othersStageCount != null) {
                    report.nbDeploymentsByStage.add(othersStageCount);
                }

                // Published items are listed inside the transaction; their statuses are read after
                // it in addPublishedItemsUsage.
                publishedItems = publishedItemsDAO.list();
            }

            if (isAPIDeployerInstance) {
                int nbDeploymentsWithOpenAPI = 0;
                // Looks up each distinct pair's package and adds all of its deployments when the
                // package has an OpenAPI doc; a missing package adds nothing, so two deployments
                // of one service version with a doc add 2.
                for (Map.Entry<Pair<String, String>, Integer> entry: deployedApiServiceWithOpenAPICounter.entrySet()) {
                    PublishedApiServicePackageInfo ppi = publishedAPIServicesService.getPublishedPackageOrNull_Check_NT(entry.getKey().first, entry.getKey().second, authCtx);
                    if (ppi != null && ppi.hasOpenAPIDoc) {
                        nbDeploymentsWithOpenAPI += entry.getValue();
                    }
                }

                ((UsageSummaryModel.APIDeployerSummaryReport) report).nbDeploymentsWithOpenAPI = nbDeploymentsWithOpenAPI;
            } else {
                ((UsageSummaryModel.ProjectDeployerSummaryReport) report).nbInfraPoliciesByOption = policies;
            }

            addPublishedItemsUsage(report, publishedItems, publishedItemService, authCtx);

        } catch (Exception e) {
            logger.warn("Unable to build report for " + (isAPIDeployerInstance ? "API" : "project") + " deployer : " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Counts packages per published item and lists the design nodes that published them, each with
     * its latest publish time. Packages without design node info or with an empty install id are
     * left out. merge with Long::max keeps the larger time, so times 100 and 250 for one install
     * id keep 250, which isoFormatLocal then formats.
     */
    private void addPublishedItemsUsage(UsageSummaryModel.DeployerSummaryReport report,
                                        List<PublishedItem> publishedItems,
                                        AbstractPublishedItemsService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra> publishedItemService,
                                        DSSAuthCtx authCtx) throws UnauthorizedException, IOException {
        Map<String, Long> nodeLastPublishByInstallId = new HashMap<>();
        for (PublishedItem publishedItem : publishedItems) {
            AbstractPublishedItemLightStatus lightStatus = publishedItemService.getPublishedItemLightStatusUnsafe_NT_Check(publishedItem.id, authCtx);
            report.addNumberOfPackages(lightStatus.packages.size());
            for (PublishedPackageInfo publishedPackage : lightStatus.packages) {
                if (publishedPackage.designNodeInfo != null && StringUtils.isNotEmpty(publishedPackage.designNodeInfo.installId)) {
                    nodeLastPublishByInstallId.merge(publishedPackage.designNodeInfo.installId, publishedPackage.publishedOn, Long::max);
                }
            }
        }
        report.sourceDesignNodes = nodeLastPublishByInstallId.entrySet().stream()
                .map(e -> new UsageSummaryModel.DeployerSourceNode(e.getKey(), DKUDateUtils.isoFormatLocal(e.getValue()))).collect(Collectors.toSet());
    }

    /**
     * Counts vaults and secrets, splitting vault secrets by their vault's type. Every known vault
     * type and UNKNOWN start at 0, so the maps list all types even when unused. A vault with no
     * type, or a non-local secret whose vault id matches no listed vault, counts under UNKNOWN.
     * The report is stored on ret only once all counting succeeds, so on an error
     * ret.secretsManager stays unchanged.
     */
    void summarizeSecretsManager(UsageSummaryModel.SummaryReport ret) {
        try {
            UsageSummaryModel.SecretsManagerSummaryReport report = new UsageSummaryModel.SecretsManagerSummaryReport();
            for (DKUVaultType type: DKUVaultType.values()) {
                report.vaultSecretsByType.put(type.name(), 0);
                report.vaultsByType.put(type.name(), 0);
            }
            report.vaultSecretsByType.put("UNKNOWN", 0);
            report.vaultsByType.put("UNKNOWN", 0);

            try (Transaction ignored = transactionService.beginRead()) {
                // Vaults are indexed by id so each secret can find its vault's type below.
                Map<String, DKUVaultDefinition> vaults = new HashMap<>();
                for (DKUVaultDefinition vault: vaultsDAO.getVaults()) {
                    vaults.put(vault.getId(), vault);
                    report.vaults++;

                    String type = vault.getType() == null ? "UNKNOWN" : vault.getType().name();
                    report.vaultsByType.merge(type, 1, Integer::sum);
                }

                for (DKUSecret secret: secretsDAO.getSecretsUnsafe()) {
                    // Any secret type other than LOCAL counts as a vault secret.
                    if (secret.getType() == DKUSecretType.LOCAL) {
                        report.localSecrets++;
                    } else {
                        report.vaultSecrets++;
                        DKUVaultDefinition vault = vaults.get(secret.getVaultId());
                        String type = vault != null && vault.getType() != null ? vault.getType().name() : "UNKNOWN";
                        report.vaultSecretsByType.merge(type, 1, Integer::sum);
                    }
                }
            }

            ret.secretsManager = report;
        } catch (Exception e) {
            logger.warn("Failed to summarize secrets manager for usage summary report", e);
        }
    }

    /**
     * Counts connections by type and adds one summary per LLM connection with its models and four
     * guardrail flags. A flag is set when any guardrail of the pipeline has that detector type,
     * and the matching global counter goes up once per connection whatever the number of matching
     * guardrails. Connections are listed in a read transaction; models are filled after it closes,
     * using the caller's auth context.
     */
    private void summarizeConnections(AuthCtx authCtx, UsageSummaryModel.SummaryReport ret) {
        try {
            Map<String, DSSConnection> connections = new HashMap<>();
            try (Transaction ignored = transactionService.beginRead()) {
                connections = ConnectionsDAO.get().listUnsafe();
            }
            ret.connections.all = connections.size();
            for (DSSConnection conn : connections.values()) {
                inc(ret.connections.connectionsByType, conn.type);
                if (conn instanceof AbstractLLMConnection<?,?,?> lconn) {
                    AbstractLLMConnection.AbstractLLMConnectionParams params = lconn.getLLMConnectionParams();
                    UsageSummaryModel.LLMConnectionSummary lcs = new UsageSummaryModel.LLMConnectionSummary();
                    lcs.type = conn.getType();
                    lconn.fillModelsForGlobalSummaryReport(authCtx, lcs);
                    List<GuardrailsPipelineSettings.GuardrailsPipelineElement> gr = params.guardrailsPipelineSettings.guardrails;
                    if (gr.stream().anyMatch(g -> "ForbiddenTermsDetector".equals(g.type))) {
                        lcs.queryForbiddenTermsDetection = true; ret.connections.llmQueryForbiddenTermsDetection++;
                    }
                    if (gr.stream().anyMatch(g -> "PIIDetector".equals(g.type))) {
                        lcs.queryPIIDetection = true; ret.connections.llmQueryPIIDetection++;
                    }
                    if (gr.stream().anyMatch(g -> "ToxicityDetector".equals(g.type))) {
                        lcs.queryToxicityDetection = true; ret.connections.llmQueryToxicityDetection++;
                    }
                    if (gr.stream().anyMatch(g -> "PromptInjectionDetector".equals(g.type))) {
                        lcs.promptInjectionDetection = true; ret.connections.llmPromptInjectionDetection++;
                    }
                    ret.connections.llmConnections.add(lcs);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize connections for usage summary report", e);
        }
    }

    /**
     * Lists clusters in a read transaction and counts them in ret.clusters; all is set to the list
     * size before any cluster is labelled.
     */
    private void summarizeClusters(UsageSummaryModel.SummaryReport ret) {
        try {
            List<Cluster> clusters;
            try (Transaction ignored = transactionService.beginRead()) {
                clusters = clustersDAO.listUnsafe();
            }
            ret.clusters.all = clusters.size();
            for (Cluster cluster : clusters) {
                // Known cluster types get a short label, others are reported by architecture only
                switch (cluster.type) {
                // A manual cluster with architecture X is keyed manual_X, and an unlisted type is
                // keyed custom_ followed by its architecture, so a null architecture gives
                // custom_null.
                case "manual" -> inc(ret.clusters.clustersByType, "manual_" + cluster.architecture);
                case "pycluster_gke-clusters_create-gke-cluster" -> inc(ret.clusters.clustersByType, "gke_create");
                case "pycluster_gke-clusters_attach-gke-cluster" -> inc(ret.clusters.clustersByType, "gke_attach");
                case "pycluster_aks-clusters_create-aks-cluster" -> inc(ret.clusters.clustersByType, "aks_create");
                case "pycluster_aks-clusters_attach-aks-cluster" -> inc(ret.clusters.clustersByType, "aks_attach");
                case "pycluster_eks-clusters_create-eks-cluster" -> inc(ret.clusters.clustersByType, "eks_create");
                case "pycluster_eks-clusters_attach-eks-cluster" -> inc(ret.clusters.clustersByType, "eks_attach");
                default -> inc(ret.clusters.clustersByType, "custom_" + cluster.architecture);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize clusters for usage summary report", e);
        }
    }

    /**
     * Builds the monitoring report: user-defined meanings, one ProjectMonitoringReport per
     * non-temporary project, and workspace and story counts. Projects and meanings are listed in
     * one read transaction, then each project gets its own, so a failing project is logged and
     * skipped. ret.projects counts all listed projects, temporary app instances included, although
     * those get no entry in projectsSummaries.
     */
    public UsageSummaryModel.MonitoringReportWithProjects buildGlobalMonitoringReport() throws IOException {
        UsageSummaryModel.MonitoringReportWithProjects ret = new UsageSummaryModel.MonitoringReportWithProjects();

        List<SerializedProject> serializedProjects;
        List<UserDefinedMeaning> meanings;

        try (Transaction ignored = transactionService.beginRead()) {
            serializedProjects = projectsService.listAllUnsafe();
            meanings = meaningsDAO.listUnsafe();
        }

        ret.projects = serializedProjects.size();


        // Every meaning counts in nbUDM and udmByType; detectable ones also count in nbDetectable
        // and detectableByType.
        for (UserDefinedMeaning meaning : meanings) {
            ret.udms.nbUDM++;
            if (meaning.detectable) {
                ret.udms.nbDetectable++;
                inc(ret.udms.detectableByType, meaning.type.toString());
            }
            inc(ret.udms.udmByType, meaning.type.toString());
        }

        for (SerializedProject sp : serializedProjects) {
            if (Boolean.TRUE.equals(sp.isTemporaryAppInstance)) continue;
            // One transaction per project
            try (var x = transactionService.beginRead()) {
                UsageSummaryModel.ProjectMonitoringReport report = buildProjectMonitoringReport(sp, ret);
                report.projectKey = sp.projectKey;
                report.projectName = sp.name;
                ret.projectsSummaries.add(report);
            } catch (Exception e) {
                logger.warn("Unable to build report for " + sp.projectKey + " : " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        // Runs after the projects and also sets the story count from the workspace objects.
        summarizeMonitoringWorkspaces(ret);



        
        return ret;
    }


    /**
     * Builds the global usage summary, optionally with per-project summaries.
     *
     * @param withPerProject Whether to also compute per-project summaries.
     * @return global usage summary
     */
    public UsageSummaryModel.SummaryReport buildGlobalSummary(AuthCtx authCtx, boolean withPerProject) throws Exception {
        // Order matters below: the application instance map is built from the project list before
        // the plugin loop tags plugin applications and before summarizeProject reads it; general
        // settings such as the interaction logging flag are copied before the project loop reads
        // them; Code Studio templates are summarized before the project loop; and the global
        // aggregators become summaries only after it. authCtx is passed on to the stories and
        // connection summaries.
        UsageSummaryModel.SummaryReport ret;
        if (withPerProject) {
           ret = new SummaryReportWithProjects();
        } else {
            ret = new UsageSummaryModel.SummaryReport();
        }

        // General settings are read once and shared by the deployer, user, plugin, settings and
        // stories sections.
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        //handle project folder tech values
        Map<String, ProjectFolder> projectFolders = new HashMap<>();
        // Folders are collected by id so the parent walk below can resolve each parent; if listing
        // fails the map stays empty and every folder count is 0.
        try (var x = transactionService.beginRead()) {
            for(ProjectFolder pf : projectFoldersService.listAll_Uncheck()) {
                projectFolders.put(pf.id, pf);
            }
        } catch(Exception e) {
            logger.warn("Unable to retrieve project folders : " + ExceptionUtils.getMessageWithCauses(e));
        }

        ret.projectFolders.nbProjectFolders = projectFolders.size();
        for (ProjectFolder pf: projectFolders.values()) {
            int depth = 0;
            ProjectFolder cPf = pf;
            boolean hasParent = StringUtils.isNotBlank(pf.parentId) && projectFolders.containsKey(pf.parentId);
            if (!hasParent) {
                ret.projectFolders.nbProjectsInRoot = pf.projectKeys.size();
            }
            // Depth is the number of parent hops up to a folder whose parent id is blank or not
            // among the listed folders; for R, A with parent R and B with parent A, B has depth 2
            // and maxDepth becomes 2.
            while (StringUtils.isNotBlank(cPf.parentId) && projectFolders.containsKey(cPf.parentId)) {
                cPf = projectFolders.get(cPf.parentId);
                depth++;
            }
            ret.projectFolders.maxDepth = Math.max(ret.projectFolders.maxDepth, depth);
            // Project keys of every folder are summed, root folders included.
            ret.projectFolders.nbProjectsTotal += pf.projectKeys.size();
        }

        //handle deployer related tech values
        addDeploymentAndInfraUsage(ret.apiDeployer, gs.apiDeployerServerSettings);
        // Both deployer reports are filled by the same routine, whose own catch means a failure on
        // one leaves the other untouched.
        addDeploymentAndInfraUsage(ret.projectDeployer, gs.projectDeployerServerSettings);

        //handle other various tech values
        ret.nodeType = ApplicationConfigurator.getNodeType();
        ret.deploymentMode = DKUApp.getDeploymentMode();
        ret.cloudStacksCloud = DKUApp.getCloudStacksCloud();

        List<SerializedProject> serializedProjects;
        List<UserDefinedMeaning> meanings;
        List<UsersDAO.User> users;
        Map<String, UserLastActivity> usersActivity;
        List<AbstractGlobalScopePublicAPIKey> globalScopePublicAPIKeys;

        // License limits and every list used below are read in one read transaction; user settings
        // are read later in one transaction per user.
        try (var x = transactionService.beginRead()) {
            ret.licenseLimits = licenseEnforcementService.getLimitsStatus();
            serializedProjects = projectsService.listAllUnsafe();
            meanings = meaningsDAO.listUnsafe();
            users = usersDAO.listUsersUnsafe();
            usersActivity = usersService.getAllUsersActivity(true);
            globalScopePublicAPIKeys = publicAPIKeysService.listGlobalAPIKeys();
        }

        // Built before the plugin loop and the project loop, which both use it; replaces any map
        // left by a previous run.
        applicationInstanceInfoByAppId = buildApplicationInstanceInfoByAppId(serializedProjects);

        // Group each user's hashed login by resulting profile, in the maps matching its enabled and trial status

        for (UsersDAO.User u : users) {
            try {
                // A user is counted before anything else, so a user whose later steps fail is
                // still in nbUsers.
                ret.userDetailedReport.nbUsers++;

                // Reports use an MD5 hex digest of the lowercased login in place of the login;
                // Locale.ENGLISH keeps the lowercasing independent of the default locale, so the
                // same login always gives the same hash.
                String loginHash = DigestUtils.md5Hex(u.login.toLowerCase(Locale.ENGLISH));

                List<Map<String, List<String>>> mapsWhereToAddTheUser = new ArrayList<>();

                // The pair holds the trial token status first and the resulting user profile
                // second.
                Pair<LicenseEnforcementService.TrialTokenStatus, String> p = UsersService.computeTrialStatusAndResultingUserProfile(gs, u);

                // Disabled users go to disabledByLogin only; enabled ones go to validTrialsByLogin
                // when the trial is valid, byLogin otherwise. An existing expired or illegal trial
                // also adds that map, so an enabled user with an expired, non-valid trial lands in
                // byLogin and expiredTrialsByLogin.
                if (!u.enabled) {
                    mapsWhereToAddTheUser.add(ret.licenseProfileDetails.disabledByLogin);
                } else {
                    if (p.first.valid) {
                        mapsWhereToAddTheUser.add(ret.licenseProfileDetails.validTrialsByLogin);
                    } else {
                        mapsWhereToAddTheUser.add(ret.licenseProfileDetails.byLogin);
                    }
                }

                if (p.first.exists && p.first.expired) {
                    mapsWhereToAddTheUser.add(ret.licenseProfileDetails.expiredTrialsByLogin);
                }
                if (p.first.exists && p.first.illegal) {
                    mapsWhereToAddTheUser.add(ret.licenseProfileDetails.illegalTrialsByLogin);
                }

                ret.userDetailedReport.inc(u.sourceType);

                UserSettingsService.UserSettings userSettings;
                // User settings are read in a transaction of their own; a user with no settings is
                // not counted for automatic stack up.
                try (var x = transactionService.beginRead()) {
                    userSettings = userSettingsService.getForUserUnsafe(u.login);
                }
                if (userSettings != null && userSettings.dashboards.autoStackUp) {
                    ret.userDetailedReport.nbUsersWithAutomaticStackUpEnabled++;
                }

                // The same profile key is used in each chosen map; a null profile is keyed
                // unknown, and the hash is appended to that profile's list, which is created on
                // first use.
                for (Map<String, List<String>> map : mapsWhereToAddTheUser) {
                    String resultingProfile = p.second;
                    if (resultingProfile == null) {
                        resultingProfile = "unknown";
                    }
                    List<String> profileList = map.get(resultingProfile);
                    if (profileList == null) {
                        profileList = new ArrayList<>();
                        map.put(resultingProfile, profileList);
                    }

                    profileList.add(loginHash);
                }

                // Activity is keyed by login hash; users with no activity record are left out of
                // the map.
                UserLastActivity activity = usersActivity.get(u.login);
                if (activity != null) {
                    ret.userActivity.put(loginHash, activity.lastSessionActivity);
                }
            } catch (Exception e) {
                logger.warn("Failed to increment counters for user '" + u.login + "' in the global report computation : " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        // Legacy keys count as without groups and keys with groups as with groups; any other key
        // class is only logged with its id.
        for(AbstractGlobalScopePublicAPIKey globalScopePublicAPIKey : globalScopePublicAPIKeys) {
            if (globalScopePublicAPIKey instanceof LegacyGlobalScopePublicAPIKey) {
                ret.apiKeys.globalScopeApiKeysWithoutGroupsCount++;
            } else if (globalScopePublicAPIKey instanceof GlobalScopePublicAPIKeyWithGroups) {
                ret.apiKeys.globalScopeApiKeysWithGroupsCount++;
            } else {
                logger.warnV("Unknown type '%s' of global scope public API key for key with id '%s'", globalScopePublicAPIKey.getClass(), globalScopePublicAPIKey.id);
            }
        }

        for (UserDefinedMeaning meaning : meanings) {
            ret.udms.nbUDM++;
            if (meaning.detectable) {
                ret.udms.nbDetectable++;
                inc(ret.udms.detectableByType, meaning.type.toString());
            }
            inc(ret.udms.udmByType, meaning.type.toString());
        }

        try {
            // All plugin counts share one try, so a failure in one service leaves every later
            // plugin count unset.
            for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
                ret.plugins.pluginIds.add(ipd.desc.id);
            }

            // nbCustomJS becomes 1 when the path ApplicationConfigurator resolves for
            // local/custom.js is a regular file, and is left as it was otherwise.
            final File customJSFile = ApplicationConfigurator.getFile("local/custom.js");
            if (customJSFile.isFile()) {
                ret.plugins.nbCustomJS = 1;
            }

            ret.plugins.nbPythonDatasets = customPythonDatasetsService.list().size();
            ret.plugins.nbJavaDatasets = customJavaDatasetsService.list().size();
            ret.plugins.nbRecipes = customCodeRecipesService.list().size();
            ret.plugins.nbPythonProbes = customPythonProbesService.list().size();
            ret.plugins.nbPythonChecks = customPythonChecksService.list().size();
            ret.plugins.nbSQLProbes = customSQLProbesService.list().size();
            ret.plugins.nbPythonFormats = customPythonFormatsService.list().size();
            ret.plugins.nbJavaFormats = customJavaFormatsService.list().size();
            ret.plugins.nbPythonExporters = customPythonExporterService.list().size();
            ret.plugins.nbJavaExporters = customJavaExporterService.list().size();
            ret.plugins.nbPythonScenarioSteps = pythonPluginStepsService.list().size();
            ret.plugins.nbPythonScenarioTriggers = pythonPluginTriggersService.list().size();
            ret.plugins.nbPythonRunnables = customPythonRunnablesService.list().size();
            ret.plugins.nbJavaRunnables = customJavaRunnablesService.list().size();
            ret.plugins.nbPythonFSProviders = customPythonFSProvidersService.list().size();
            ret.plugins.nbJavaFSProviders = customJavaFSProvidersService.list().size();
            ret.plugins.nbSQLDialects = customJavaDialectsService.list().size();
            ret.plugins.nbJythonProcessors = customJythonStepsService.list().size();
            ret.plugins.nbPythonClusters = pythonPluginClustersService.list().size();
            ret.plugins.nbCustomFields = customFieldsService.getCustomFieldsMap().size();
            ret.plugins.nbJavaPolicyHooks = customJavaPolicyHooksService.getPluginComponentRefs().size();

            // Webapps without a descriptor or base type are skipped, and base types outside the
            // five listed add nothing.
            for (LoadedCustomWebApp webapp : customWebAppsService.list()) {
                if (webapp.desc == null || webapp.desc.baseType == null) {
                    continue;
                }

                switch (webapp.desc.baseType) {
                    case "STANDARD":
                        ret.plugins.nbStandardWebapps++;
                        break;
                    case "SHINY":
                        ret.plugins.nbShinyWebapps++;
                        break;
                    case "BOKEH":
                        ret.plugins.nbBokehWebapps++;
                        break;
                    case "DASH":
                        ret.plugins.nbDashWebapps++;
                        break;
                    case "STREAMLIT":
                        ret.plugins.nbStreamlitWebapps++;
                        break;
                }
            }

            // Each custom app template counts as an application or as an application used as
            // recipe, and its entry in applicationInstanceInfoByAppId gets the matching plugin
            // type; templates with no instances only add to the plugin counts.
            for(LoadedCustomAppTemplate loadedCustomAppTemplate : customAppTemplatesService.list()) {
                final ApplicationInstanceType applicationInstanceType;
                if (loadedCustomAppTemplate.isUsedAsRecipe()) {
                    ret.plugins.nbApplicationAsRecipes++;
                    applicationInstanceType = ApplicationInstanceType.APPLICATION_AS_RECIPE_FROM_PLUGIN;
                } else {
                    ret.plugins.nbApplications++;
                    applicationInstanceType = ApplicationInstanceType.APPLICATION_FROM_PLUGIN;
                }

                applicationInstanceInfoByAppId.setApplicationInstanceTypeIfExists(loadedCustomAppTemplate.getType(), applicationInstanceType);
            }

            ret.plugins.devExplicitCommit = gs.pluginDevExplicitCommit;

        } catch (Exception e) {
            logger.warn("Failed to increment counters for plugins in the global report computation : " + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // The SSO protocol is copied only when SSO is on.
            ret.generalSettings.sso = gs.ssoSettings.enabled;
            if (ret.generalSettings.sso) {
                ret.generalSettings.ssoProtocol = gs.ssoSettings.protocol;
            }
            ret.generalSettings.ssoProvisioningEnabled = gs.ssoSettings.autoProvisionUsersAtLoginTime;
            ret.generalSettings.ldap = gs.ldapSettings.enabled;
            ret.generalSettings.ldapAuthEnabled = gs.ldapSettings.authenticationEnabled;
            ret.generalSettings.ldapProvisioningEnabled = gs.ldapSettings.autoImportUsers;

            ret.generalSettings.azureADSupplierEnabled = gs.azureADSettings.enabled;
            ret.generalSettings.azureADProvisioningEnabled = gs.azureADSettings.autoProvisionUsersAtLoginTime;
            ret.generalSettings.pamAuthenticatorEnabled = gs.pamSettings.enabled;
            ret.generalSettings.customAuthenticatorEnabled = dssCustomUserAuthenticatorDelegator.getAuthenticatorSettings().isAuthenticationEnabled();
            ret.generalSettings.customUserSupplierEnabled = dssCustomUserSupplierDelegate.getUserSupplierSettings().isEnabled();
            ret.generalSettings.enrichDSSUserFromLdapEnabled = false;
            ret.generalSettings.enableEmailAndDisplayNameModification = gs.security.enableEmailAndDisplayNameModification;
            ret.generalSettings.hashApiKeys = gs.security.hashApiKeys;
            ret.generalSettings.apiKeysLifetimeDays = gs.security.apiKeysLifetimeDays;
            ret.generalSettings.opalsEnabled = gs.opalsEnabled;
            ret.generalSettings.onboardingExperience = gs.onboardingExperience;
            ret.generalSettings.prepareAICompletionEnabled = gs.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.COBUILD);
            ret.generalSettings.sqlAssistantEnabled = gs.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.SQL_ASSISTANT);
            ret.generalSettings.aiExplanationsEnabled = gs.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.DOCUMENTATION_ASSISTANT);
            ret.generalSettings.storiesAIEnabled = gs.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.STORIES_ASSISTANT);
            // Vocal stories need both the stories assistant and the storiesVocal feature flag.
            ret.generalSettings.storiesVocalEnabled = (gs.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.STORIES_ASSISTANT) && FeatureFlags.isEnabled("storiesVocal"));
            ret.generalSettings.semanticSearchEnabled = gs.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.SEMANTIC_SEARCH_ASSISTANT);
            ret.generalSettings.mus = gs.impersonation.enabled;
            ret.generalSettings.hasDSSURL = StringUtils.isNotBlank(gs.studioExternalUrl);
            ret.generalSettings.hasAdminContact = StringUtils.isNotBlank(gs.studioAdminContact);
            ret.generalSettings.graphite = StringUtils.isNotBlank(gs.graphiteServerUrl);
            ret.generalSettings.hasDefaultK8sClusterId = StringUtils.isNotBlank(gs.defaultK8sClusterId);
            ret.generalSettings.cgroups = gs.cgroupSettings.enabled;

            // Set when the internal database settings carry a connection.
            ret.generalSettings.externalRuntimeDatabases = gs.internalDatabase.connection != null;
            ret.generalSettings.streaming = gs.streamingEnabled;

            ret.generalSettings.showProjectsGraphView = gs.showProjectsGraphView;

            GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();

            // Derived from the client deployer mode and the server flag by getDeployerUsageMode.
            ret.generalSettings.deployerMode = getDeployerUsageMode(ref, gs.deployerServerEnabledDespiteRemote);

            // True only when the portRangeLimitation feature flag is on and the port range is
            // enabled.
            ret.generalSettings.portRangeLimitation = FeatureFlags.isEnabled("portRangeLimitation") && gs.dssPortRange.enabled;

            ret.generalSettings.projectsAccessibilityMode = gs.projectVisibility.visibilityMode;
            ret.generalSettings.projectsAccessRequestMode = gs.projectVisibility.accessRequestsMode;
            ret.generalSettings.appsAccessibilityMode = gs.appVisibility.visibilityMode;
            ret.generalSettings.appsAccessRequestMode = gs.appVisibility.accessRequestsMode;
            ret.generalSettings.permissionsByEmailEnabled = gs.permissionsByEmailEnabled;
            ret.generalSettings.hasQuickSharingElementsEnabled = gs.quickSharingElementsEnabled;

            ret.generalSettings.objectSharingRequestsMode = gs.objectSharingRequestsMode;

            ret.generalSettings.trialBehavior = gs.licensingSettings.trialBehavior;
            ret.generalSettings.noneUsersCallToActionBehavior = gs.licensingSettings.noneUsersCallToActionBehavior;
            ret.generalSettings.userProfileForTrialsStartedByNoneUsers = gs.licensingSettings.userProfileForTrialsStartedByNoneUsers;
            ret.generalSettings.trialExpirationBehavior = gs.licensingSettings.trialExpirationBehavior;
            ret.generalSettings.trialExpirationTargetProfile = gs.licensingSettings.trialExpirationTargetProfile;
            ret.generalSettings.allowRequestAccessWithStartedTrial = gs.licensingSettings.allowRequestAccessWithStartedTrial;
            ret.generalSettings.hasSignUpMessage = StringUtils.isNotBlank(gs.licensingSettings.signUpMessage);
            ret.generalSettings.hasUpgradeProfileMessage = StringUtils.isNotBlank(gs.licensingSettings.upgradeProfileCallToActionMessage);
            ret.generalSettings.allowProfileUpgradeRequests = gs.licensingSettings.allowProfileUpgradeRequests;

            ret.generalSettings.welcomeEmailEnabled = gs.welcomeEmailSettings.enabled;
            ret.generalSettings.notificationEmailChannelEnabled = StringUtils.isNotBlank(gs.notifications.emailChannelId);
            // This count comes from the welcome email service, not from the settings object.
            ret.generalSettings.welcomeEmailsSentCount = welcomeEmailService.countWelcomeEmailsSent();

            // Copied before the project loop, where summarizeInteractionLoggingSelection reads it
            // for every RAG model and agent.
            ret.generalSettings.isInteractionLoggingEnabled = gs.generativeAISettings.agentInteractionLoggingEnabled;

            ret.generalSettings.autogeneratedDocumentationEnabled = gs.autogeneratedDocumentationEnabled;

            // Execution configs without type or workload type are skipped; others are keyed
            // type_workload, and one whose named image build config has a non-blank base image
            // counts as using a custom base image.
            for(ContainerExecRuntimeConfig config: gs.containerSettings.executionConfigs) {
                if(config.type != null && config.workloadType != null) {
                    inc(ret.generalSettings.containerConfigByTypeAndWorkload, String.format("%s_%s", config.type, config.workloadType));

                    if (StringUtils.isNotBlank(config.imageBuildConfig)) {
                        ContainerExecImageBuildConfig buildConfig = gs.containerSettings.getImageBuildConfigByNameOrNull(config.imageBuildConfig);

                        if (buildConfig != null && StringUtils.isNotBlank(buildConfig.baseImage)) {
                            ret.generalSettings.containerExecConfigsWithCustomBaseImage++;
                        }
                    }
                }
            }

            ret.generalSettings.hasDefaultExecutionConfig = StringUtils.isNotBlank(gs.containerSettings.defaultExecutionConfig);
            ret.generalSettings.hasDefaultExecutionConfigForVisualRecipesWorkloads = StringUtils.isNotBlank(gs.containerSettings.defaultExecutionConfigForVisualRecipesWorkloads);
            // A theme counts as set only when an id is selected and it is not one of the builtin
            // themes.
            ret.generalSettings.hasDSSVisualizationThemeSet = StringUtils.isNotBlank(gs.selectedDSSVisualizationThemeId) && !builtinThemesRegistry.has(gs.selectedDSSVisualizationThemeId);

        } catch (Exception e) {
            logger.warn("Failed to summarise the general settings usage in the global report computation : " + ExceptionUtils.getMessageWithCauses(e));
        }

        try {
            // Throwable is caught so even an Error from experiment tracking leaves the rest of the
            // report running.
            ret.experimentTracking.nbExperiments = experimentTrackingService.countAllExperiments();
        } catch(Throwable t) {
            logger.error("Failed to summarize experiment tracking",t);
        }

        // Workspaces, stories and Code Studio templates are summarized before the projects; the
        // returned template map is kept on the builder for summarizeProject.
        summarizeWorkspaces(ret);
        summarizeStoriesGlobalStats(ret, gs, authCtx);
        codeStudioTemplateInfoById = summarizeCodeStudioTemplates(ret);

        // No try here, so an exception from the project standards summary ends buildGlobalSummary
        // without a report.
        summarizeProjectStandards(ret);

        try {
            // Counts feature groups with an empty query and reads totalHits.value from the search
            // result; Throwable is caught as for experiment tracking.
            ret.featureStore.nbFeatureGroups = featureStoreService.searchFeatureGroups("", null, DSSAuthCtx.fakeAdminForTests("dss-internal"), null).totalHits.value;
        } catch (Throwable t) {
            logger.error("Failed to summarize feature store", t);
        }

        // Data quality templates have no catch here: an error in this transaction ends
        // buildGlobalSummary with that exception.
        try (var x = transactionService.beginRead()) {
            for (DataQualityTemplate template: dataQualityTemplatesDAO.listUnsafe()) {
                usbu.summarizeDataQualityTemplate(ret.dataQualityTemplates, template);
            }
        }

        summarizeLLMCostLimiting(ret);
        summarizeLLMRateLimiting(ret);

        // Counts every listed project, temporary app instances included.
        ret.projects = serializedProjects.size();
        // Aggregators shared by all projects; summarizeProject adds to them and they become
        // summaries after the loop.
        FilterReportBuilder globalFilterReportBuilder = new FilterReportBuilder();
        UsageSummaryBuilderUtils.VisualIfRuleAggregator globalShakerVisIfAggregator = new UsageSummaryBuilderUtils.VisualIfRuleAggregator();
        UsageSummaryBuilderUtils.VisualIfRuleAggregator globalAnalysisVisIfAggregator = new UsageSummaryBuilderUtils.VisualIfRuleAggregator();
        UsageSummaryBuilderUtils.ModelEvaluationStoresChecksAggregator mesChecksAggregator = new UsageSummaryBuilderUtils.ModelEvaluationStoresChecksAggregator();
        for (SerializedProject sp : serializedProjects) {
            // Temporary app instances are counted by app type here, and are neither summarized nor
            // counted for visibility.
            if (Boolean.TRUE.equals(sp.isTemporaryAppInstance)) {
                inc(ret.projectByAppType, sp.projectAppType.name());
                continue;
            }

            // One transaction per project
            try (var x = transactionService.beginRead()) {
                // Failures inside summarizeProject that escape its own catches are logged here and
                // the loop moves on to the next project.
                ProjectSummaryReport psum = summarizeProject(sp, ret, globalFilterReportBuilder, globalShakerVisIfAggregator, globalAnalysisVisIfAggregator, mesChecksAggregator);
                psum.projectKey = sp.projectKey;
                psum.projectName = sp.name;
                if (withPerProject) {
                    ((SummaryReportWithProjects) ret).projectsSummaries.add(psum);
                }
            } catch (Exception e) {
                logger.warn("Unable to summarize project : " + ExceptionUtils.getMessageWithCauses(e));
            }

            // Visibility is counted even when the summary failed; isDisabled counts as private,
            // and a value matching none of the three checks adds nothing.
            if(sp.settings.limitedVisibilityEnabled.isDisabled()) {
                ret.privateProjects += 1;
            } else if (sp.settings.limitedVisibilityEnabled.isEnabled()) {
                ret.limitedVisibilityProjects += 1;
            } else if (sp.settings.limitedVisibilityEnabled.isInherited()) {
                ret.inheritedVisibilityProjects += 1;
            }
        }

        // Global filter, visual-if and model evaluation check summaries are taken only now, once
        // every project has been added.
        ret.filters = globalFilterReportBuilder.toFilterSummaryReport();
        ret.shakerRecipes.visualIfProcessor = globalShakerVisIfAggregator.toSummary();
        ret.analysis.visualIfProcessor = globalAnalysisVisIfAggregator.toSummary();
        mesChecksAggregator.summarizeMESChecks(ret.modelEvaluationStores);

        // Runs after the plugin loop has set plugin types on the application map.
        summarizeApplicationInstances(ret);

        summarizeClusters(ret);
        summarizeConnections(authCtx, ret);
        summarizeSecretsManager(ret);
        summarizePythonCodeEnvs(ret.pythonCodeEnvs);
        summarizeSanityChecks(ret.sanityChecks);
        // summarizeDataCollections returns zero counts when listing fails, so this field is always
        // set.
        ret.dataCollections = summarizeDataCollections();

        try {
            ret.popularDatasets = popularDatasetsService.getReportData();
        } catch (Exception e) {
            logger.warn("Unable to summarize popular datasets : " + ExceptionUtils.getMessageWithCauses(e));
        }

        // Called without a catch here, as are the theme count and the type badges report below.
        ret.unifiedMonitoring = unifiedMonitoringDeployerComputationService.getReportData_NT();

        try (var x = transactionService.beginRead()) {
            ret.dssVisualizationThemeReport.counts = dssVisualizationThemeDAO.approximateCount();
        }

        ret.typeBadgesReport = projectTypeBadgesService.getTypeBadgesReport_NT();

        // Documentation portal and asset library summaries catch their own errors, so they cannot
        // stop the report from being returned.
        summarizePythonLibDocumentation(ret.documentationPortalReport);
        summarizeEnterpriseAssetLibrary(ret.enterpriseAssetLibrary);

        return ret;
    }

    /**
     * Maps the client deployer mode to the usage mode: a null mode stays null, REMOTE with the
     * server also enabled gives BOTH, and any other mode gives the DeployerUsageMode of the same
     * name.
     */
    private static UsageSummaryModel.DeployerUsageMode getDeployerUsageMode(GeneralSettingsDAO.DeployerRef ref, boolean deployerServerEnabledDespiteRemote) {
        if (ref.mode == null) {
            return null;
        }
        return ref.mode == GeneralSettingsDAO.DeployerMode.REMOTE && deployerServerEnabledDespiteRemote ? UsageSummaryModel.DeployerUsageMode.BOTH :
                UsageSummaryModel.DeployerUsageMode.valueOf(ref.mode.name());
    }

    /**
     * Reports the age of the latest sanity check run and its distinct non-blank message codes; a
     * timestamp of 0 or less leaves both fields unset. The age is whole hours by integer division,
     * so a run 90 minutes ago gives 1.
     */
    private void summarizeSanityChecks(UsageSummaryModel.SanityChecksSummaryReport ret) {
        try {
            SanityCheckDAO.SanityCheckFile latestRun = sanityCheckService.getLatestRun();
            long lastRunTimestamp = latestRun.lastRunTimestamp;
            if (lastRunTimestamp <= 0) {
                return;
            }
            ret.lastRunAgeInHours = (System.currentTimeMillis() - lastRunTimestamp) / (1000 * 60 * 60);
            ret.lastRunTriggeredCodes = latestRun.report.messages.stream()
                    .map(message -> message.code)
                    .filter(StringUtils::isNotBlank)
                    .distinct()
                    .toList();
        } catch (Exception e) {
            logger.warn("Failed to summarize sanity checks for usage summary report", e);
        }
    }

    /**
     * Like an int supplier but allowed to throw checked exceptions, so the asset library service
     * calls below can be passed as lambdas.
     */
    @FunctionalInterface
    private interface CollectionAssetCounter {
        int get() throws Exception;
    }

    /**
     * Counts asset library collections and, per collection, six kinds of assets split between the
     * my-assets collection and the rest. The shared code samples collection is added when the list
     * lacks it, so its samples are always counted; the list is copied into an ArrayList first so
     * it can be added to. All of it runs in one read transaction.
     */
    void summarizeEnterpriseAssetLibrary(UsageSummaryModel.EnterpriseAssetLibrarySummaryReport report) {
        try (var x = transactionService.beginRead()) {
            List<CollectionKey> collectionKeys = new ArrayList<>(enterpriseAssetLibraryService.listAllCollectionKeys());
            if (collectionKeys.stream().noneMatch(CollectionKey::isSharedCodeSamplesCollection)) {
                collectionKeys.add(CollectionKey.newSharedCodeSamplesCollectionKey());
            }

            for (CollectionKey collectionKey : collectionKeys) {
                boolean isMyAssetsCollection = collectionKey.isMyAssetsCollection();
                boolean isSharedCodeSamplesCollection = collectionKey.isSharedCodeSamplesCollection();

                // collectionsCount leaves out the my-assets and the shared code samples
                // collections.
                if (!isMyAssetsCollection && !isSharedCodeSamplesCollection) {
                    report.collectionsCount++;
                }

                // Projects are counted only when enterprise projects are allowed; the other five
                // kinds always are.
                if (enterpriseAssetLibraryService.isEnterpriseProjectsAllowed()) {
                    countEnterpriseAsset(report.projects, isMyAssetsCollection, "projects", collectionKey,
                            () -> enterpriseAssetLibraryService.getProjects(collectionKey).size());
                }

                countEnterpriseAsset(report.prompts, isMyAssetsCollection, "prompts", collectionKey,
                        () -> enterpriseAssetLibraryService.getPrompts(collectionKey).size());
                countEnterpriseAsset(report.promptTemplates, isMyAssetsCollection, "prompt templates", collectionKey,
                        () -> enterpriseAssetLibraryService.getPromptTemplates(collectionKey).size());
                countEnterpriseAsset(report.emailTemplates, isMyAssetsCollection, "email templates", collectionKey,
                        () -> enterpriseAssetLibraryService.getEmailTemplates(collectionKey).size());
                countEnterpriseAsset(report.codeSamples, isMyAssetsCollection, "code samples", collectionKey,
                        () -> enterpriseAssetLibraryService.getPersistedEalCodeSamplesCount(collectionKey));
                countEnterpriseAsset(report.starterCodeTemplates, isMyAssetsCollection, "starter code templates", collectionKey,
                        () -> enterpriseAssetLibraryService.getStarterCodeTemplates(collectionKey).size());
            }
        } catch (Exception e) {
            logger.warn("Unable to summarize enterprise asset library usage : " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Runs one count and adds it to myAssetsCount for the my-assets collection and to customCount
     * for any other, shared code samples included. A failing count is logged with its asset name
     * and collection and adds nothing, so the other kinds for that collection still run.
     */
    private void countEnterpriseAsset(UsageSummaryModel.AssetCountsReport assetCounts, boolean isMyAssetsCollection,
                                String assetName, CollectionKey collectionKey,
                                CollectionAssetCounter countSupplier) {
        try {
            int count = countSupplier.get();
            if (isMyAssetsCollection) {
                assetCounts.myAssetsCount += count;
            } else {
                assetCounts.customCount += count;
            }
        } catch (Exception e) {
            logger.warn("Unable to summarize " + assetName + " for collection " + collectionKey + " : " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Counts projects with libraries and the documented modules of each, then the global modules.
     * For a project, modules of the root package and of every listed package are summed, so a root
     * with 2 and packages with 3 and 0 give 5. An IOException in the stream is rethrown as
     * RuntimeException since the lambda cannot throw checked exceptions; it ends the whole section
     * in the outer catch, leaving projectsModules and globalModules not updated.
     */
    private void summarizePythonLibDocumentation(UsageSummaryModel.DocumentationPortalSummaryReport docPortalReport) {
        try {
            final List<PythonDocPortalService.ProjectKeyWithName> projects = pythonDocPortalService.listProjectsWithLibs(DSSAuthCtx.internalAdminAuth());
            docPortalReport.projectsWithLibs = projects.size();

            docPortalReport.projectsModules = projects
                    .stream()
                    .mapToInt(project -> {
                        int c = 0;
                        try {
                            final PythonDocPortalService.Package rootPackageDoc = pythonDocPortalService.getProjectPythonDoc(project.projectKey, "", "project");
                            if (rootPackageDoc != null) {
                                // Null packages and null module lists count as 0.
                                c += rootPackageDoc.modules != null ? rootPackageDoc.modules.size() : 0;
                            }
                            final List<String> packages = pythonDocPortalService.listPackages(project.projectKey, "project");
                            for (final String packageName : packages) {
                                final PythonDocPortalService.Package packageDoc = pythonDocPortalService.getProjectPythonDoc(project.projectKey, packageName, "project");
                                if (packageDoc != null) {
                                    c += packageDoc.modules != null ? packageDoc.modules.size() : 0;
                                }
                            }
                            return c;
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .sum();

            // Global libraries use the GLOBAL key with the global scope, in place of a project key
            // and the project scope.
            final PythonDocPortalService.Package rootPackageDoc = pythonDocPortalService.getProjectPythonDoc("GLOBAL", "", "global");
            if (rootPackageDoc != null) {
                docPortalReport.globalModules += rootPackageDoc.modules != null ? rootPackageDoc.modules.size() : 0;
            }

            for (final String packageName : pythonDocPortalService.listPackages("GLOBAL", "global")) {
                final PythonDocPortalService.Package packageDoc = pythonDocPortalService.getProjectPythonDoc("GLOBAL", packageName, "global");
                if (packageDoc != null) {
                    docPortalReport.globalModules +=  packageDoc.modules != null ? packageDoc.modules.size() : 0;
                }
            }

        } catch (Exception e) {
            logger.warn("Unable to summarize library documentation: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }


    /**
     * Adds each application's instance count to the project or plugin bucket, as an application or
     * as an application used as recipe, by its origin type; apps still of unknown source are only
     * logged with their count.
     */
    private void summarizeApplicationInstances(UsageSummaryModel.SummaryReport summaryReport) {
        try {
            for (ApplicationInstanceInfo applicationInstanceInfo : applicationInstanceInfoByAppId.values()) {
                switch (applicationInstanceInfo.getApplicationInstanceType()) {
                    case APPLICATION_FROM_PROJECT:
                        summaryReport.appInstances.projectApplicationInstances.applicationInstances += applicationInstanceInfo.instanceCount;
                        break;
                    case APPLICATION_AS_RECIPE_FROM_PROJECT:
                        summaryReport.appInstances.projectApplicationInstances.applicationAsRecipeInstances += applicationInstanceInfo.instanceCount;
                        break;
                    case APPLICATION_FROM_PLUGIN:
                        summaryReport.appInstances.pluginApplicationInstances.applicationInstances += applicationInstanceInfo.instanceCount;
                        break;
                    case APPLICATION_AS_RECIPE_FROM_PLUGIN:
                        summaryReport.appInstances.pluginApplicationInstances.applicationAsRecipeInstances += applicationInstanceInfo.instanceCount;
                        break;
                    default: // Handle the case when the Application instance was generated by the converted or removed Application
                        logger.infoV("Could not establish origin type for %d instances. The application used to generate the instances has been removed or converted back to a regular project.", applicationInstanceInfo.getInstanceCount());

                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize application instances for usage summary report", e);
        }
    }

    /**
     * baseEnvVersion comes from a static value computed once when the class loads; design and
     * automation envs are then counted into the same versions map.
     */
    public void summarizePythonCodeEnvs(final UsageSummaryModel.PythonCodeEnvsSummaryReport codeEnvsSummaryReport) {
        codeEnvsSummaryReport.baseEnvVersion = pythonBaseEnvVersion;

        countDesignPythonCodeEnvs(codeEnvsSummaryReport);
        countAutomationPythonCodeEnvs(codeEnvsSummaryReport);
    }

    /**
     * Only dataset items can count as existing; other item kinds, and lookups that throw
     * IOException, return false and are dropped by summarizeDataCollections.
     */
    private boolean dataCollectionItemExists(AbstractDataCollectionItem item) {
        try {
            if (!(item instanceof DataCollectionDataset)) return false;
            return datasetsDAO.exists(((DataCollectionDataset) item).reference.getProjectKey(), ((DataCollectionDataset) item).reference.getId());
        } catch (IOException e) {
            logger.error("Unable to test data-collection item existence", e);
            return false;
        }
    }

    /**
     * Replaces ret.projectStandards with counts of checks in the library, of scopes, of checks per
     * scope name and of scopes per check id. toMap throws on two scopes with the same name, and
     * with no catch here that exception leaves buildGlobalSummary.
     */
    private void summarizeProjectStandards(UsageSummaryModel.SummaryReport ret) throws IOException {
        List<ProjectStandardsScope> scopes = projectStandardsService.getScopesUnsafe();

        ret.projectStandards = new UsageSummaryModel.ProjectStandardsSummaryReport();
        ret.projectStandards.nbChecksInLibrary = projectStandardsService.getChecksUnsafe().size();
        ret.projectStandards.nbScopes = scopes.size();
        ret.projectStandards.nbChecksByScope = scopes.stream().collect(Collectors.toMap(s -> s.name, s -> s.checks.size()));
        // Each scope's checks go through a HashSet first, so a check listed twice in one scope
        // counts once for it: [c1, c1, c2] in S1 and [c1] in S2 give c1=2 and c2=1.
        ret.projectStandards.nbScopesByChecks = scopes.stream()
                .flatMap(scope -> new HashSet<>(scope.checks).stream())
                .collect(Collectors.groupingBy(checkId -> checkId, Collectors.summingInt(checkId -> 1)));

    }

    /**
     * Classifies one model's interaction logging into both reports; each completed call adds to
     * exactly one of nbEnabled and nbDisabled, and to one of nbDisabledWithoutInheritance,
     * nbInherited and nbExplicit. INHERIT counts as enabled only when the project selection is
     * EXPLICIT, so an inheriting model in a project set to NONE adds to nbInherited and
     * nbDisabled.
     */
    private void summarizeInteractionLoggingSelection(
        UsageSummaryModel.LLMInteractionLoggingDetails projectSpecificReport,
        UsageSummaryModel.LLMInteractionLoggingDetails globalReport,
        SavedModel.LLMInteractionLoggingSelection llmSelection,
        SavedModel.LLMInteractionLoggingSelection projectSelection,
        boolean isInteractionLoggingEnabled
    ) {
        if(!isInteractionLoggingEnabled) {
            // If the global LLM setting is disabled, it trumps all
            projectSpecificReport.nbDisabledWithoutInheritance++;
            globalReport.nbDisabledWithoutInheritance ++;
            projectSpecificReport.nbDisabled++;
            globalReport.nbDisabled ++;
            return;
        }

        switch (llmSelection.mode) {
          case NONE -> {
            projectSpecificReport.nbDisabledWithoutInheritance++;
            globalReport.nbDisabledWithoutInheritance ++;
            projectSpecificReport.nbDisabled++;
            globalReport.nbDisabled ++;
          }
          case INHERIT -> {
            projectSpecificReport.nbInherited ++;
            globalReport.nbInherited ++;
            if(projectSelection.mode == SavedModel.LLMInteractionLoggingSelection.LoggingMode.EXPLICIT) {
                projectSpecificReport.nbEnabled ++;
                globalReport.nbEnabled ++;
            } else {
                projectSpecificReport.nbDisabled ++;
                globalReport.nbDisabled ++;
            }
          }
          case EXPLICIT  -> {
            projectSpecificReport.nbExplicit ++;
            globalReport.nbExplicit ++;
            projectSpecificReport.nbEnabled ++;
            globalReport.nbEnabled ++;
          }
        }
    }

    /**
     * Keeps, per data collection, only the items that pass dataCollectionItemExists, then reports
     * the number of collections, the total and largest item counts, and the total and largest
     * dataset counts. When listing fails, items stays empty and every count is 0, since each
     * reduce starts from 0. Collections with 4 and 1 kept items give a total of 5 and a max of 4.
     */
    public UsageSummaryModel.DataCollectionsSummaryReport summarizeDataCollections() {
        UsageSummaryModel.DataCollectionsSummaryReport ret = new UsageSummaryModel.DataCollectionsSummaryReport();
        List<List<AbstractDataCollectionItem>> items= new ArrayList<>();

        try (var x = transactionService.beginRead()) {
            items = dataCollectionsService.listUnsafe().stream()
                    .map(collection -> (collection.items.stream()
                            .filter(this::dataCollectionItemExists))
                            .collect(Collectors.toList()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.warn("Unable to summarize data collections : " + ExceptionUtils.getMessageWithCauses(e));
        }

        ret.dataCollectionGlobalCount = items.size();
        List<Integer> itemCounts = items.stream().map(List::size).collect(Collectors.toList());
        ret.itemsGlobalCount = itemCounts.stream().reduce(0, Integer::sum);
        ret.itemsGlobalMax = itemCounts.stream().reduce(0, Integer::max);
        List<Integer> datasetsCounts = items.stream().map(c -> c.stream().filter(i -> i instanceof DataCollectionDataset).count()).map(Long::intValue).collect(Collectors.toList());
        ret.datasetsGlobalCount = datasetsCounts.stream().reduce(0, Integer::sum);
        ret.datasetsGlobalMax = datasetsCounts.stream().reduce(0, Integer::max);
        return ret;
    }



    /**
     * Counts one interpreter per design node code env, read from its list item; an env without an
     * interpreter is skipped with a warning.
     */
    private void countDesignPythonCodeEnvs(final UsageSummaryModel.PythonCodeEnvsSummaryReport codeEnvsSummaryReport) {
        try {
            for (final CodeEnvModel.CodeEnvListItem codeEnv : designNodeEnvsService.listCodeEnvs()) {
                addPythonCodeEnvToSummary(codeEnvsSummaryReport, codeEnv.pythonInterpreter);
            }
        } catch (Exception e) {
            logger.info("Unable to summarize code envs : " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * For each automation code env, counts the env without versions if it has that description,
     * else its current version, else every listed version; an env with three versions and neither
     * of the others adds three entries. A failing env is logged and the rest continue.
     */
    private void countAutomationPythonCodeEnvs(final UsageSummaryModel.PythonCodeEnvsSummaryReport codeEnvsSummaryReport) {
        try {
            for (final CodeEnvModel.CodeEnvListItem codeEnv : automationNodeEnvsService.listCodeEnvs()) {
                try {
                    final CodeEnvModel.AutomationUIPythonEnv automationPythonEnv = automationNodeEnvsService.getPythonEnvForUI(codeEnv.envName, false);
                    if (automationPythonEnv.noVersion != null) {
                        addPythonCodeEnvToSummary(codeEnvsSummaryReport, automationPythonEnv.noVersion.desc);
                    } else if (automationPythonEnv.currentVersion != null) {
                        addPythonCodeEnvToSummary(codeEnvsSummaryReport, automationPythonEnv.currentVersion.desc);
                    } else {
                        for (final CodeEnvModel.AutomationUIPythonEnvVersion pythonEnvVersion : automationPythonEnv.versions) {
                            addPythonCodeEnvToSummary(codeEnvsSummaryReport, pythonEnvVersion.desc);
                        }
                    }
                } catch (Exception e) {
                    logger.info("Unable to summarize code env " + codeEnv.envName + " : " + ExceptionUtils.getMessageWithCauses(e));
                }

            }
        } catch (Exception e) {
            logger.info("Unable to summarize code envs : " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * A null description is skipped with a warning before its interpreter is looked at.
     */
    private static void addPythonCodeEnvToSummary(final UsageSummaryModel.PythonCodeEnvsSummaryReport codeEnvsSummaryReport, final CodeEnvModel.PythonEnvDesc pythonDesc) {
        if (pythonDesc == null) {
            logger.warn("Bad code env, python desc is null. Will not be included in summary.");
            return;
        }
        addPythonCodeEnvToSummary(codeEnvsSummaryReport, pythonDesc.pythonInterpreter);
    }

    /**
     * Keys the count by the interpreter's toString and adds one, starting from 0 for a version not
     * seen before.
     */
    private static void addPythonCodeEnvToSummary(final UsageSummaryModel.PythonCodeEnvsSummaryReport codeEnvsSummaryReport, final StandardPythonInterpreter pythonInterpreter) {
        if (pythonInterpreter == null) {
            logger.warn("Bad code env, python interpreter is null. Will not be included in summary.");
            return;
        }
        final String pythonVersion = pythonInterpreter.toString();
        final Integer pythonVersionCount = codeEnvsSummaryReport.versionsCount.getOrDefault(pythonVersion, 0);
        codeEnvsSummaryReport.versionsCount.put(pythonVersion, pythonVersionCount + 1);
    }

    /**
     * Runs the interpreter named by DKUPYTHONBIN with a one-line script printing its version and
     * returns the trimmed UTF-8 output. Returns null when the variable is unset, and "unknown"
     * when running it fails or is interrupted.
     */
    private static String getPythonBaseEnvVersion() {
        final String pythonBin = System.getenv("DKUPYTHONBIN");
        if (pythonBin == null) {
            logger.error("DKUPYTHONBIN env variable is not set!");
            return null;
        }
        final ProcessBuilder builder = new ProcessBuilder(new File(pythonBin).getAbsolutePath(), "-c", "import sysconfig;print(sysconfig.get_python_version())");
        try {
            return new String(DKUtils.execAndGetOutput(builder, "Could not get python version."), StandardCharsets.UTF_8).trim();
        } catch (InterruptedException e) {
            logger.error("Failed to get Python base env version. Interrupted while retrieving version.", e);
            Thread.currentThread().interrupt(); // set interrupt flag, otherwise it will be cleared and lost !
        } catch (Exception e) {
            logger.error("Failed to get Python base env version.", e);
        }
        return "unknown";
    }


    /**
     * Adds one to the count stored for key.
     */
    private void inc(Map<String, Integer> countMap, String key) {
        inc(countMap, key, 1);
    }

    /**
     * Treats a missing key, or one mapped to null, as 0, so a first increment of 3 stores 3 and a
     * second of 2 stores 5.
     */
    private void inc(Map<String, Integer> countMap, String key, int increment) {
        Integer prev = countMap.get(key);

        if(prev == null){
            prev = 0;
        }

        countMap.put(key, prev+increment);
    }


    /**
     * Counts app instance projects per generating app id; projects of another app type or with a
     * blank generating id are skipped. Temporary instances count too, since the full project list
     * is passed. Three instances of app A give one entry for A with instanceCount 3 and the
     * unknown source type until the plugin loop sets it.
     */
    private ApplicationInstanceInfoByAppId buildApplicationInstanceInfoByAppId(List<SerializedProject> serializedProjects) {
        ApplicationInstanceInfoByAppId applicationInstancesInfoByAppId = new ApplicationInstanceInfoByAppId();

        for (SerializedProject serializedProject : serializedProjects) {
            boolean isNotApplicationInstance = !SerializedProject.ProjectAppType.APP_INSTANCE.equals(serializedProject.projectAppType);
            if (isNotApplicationInstance || StringUtils.isBlank(serializedProject.generatingAppId)) {
                continue;
            }

            applicationInstancesInfoByAppId
                    .computeIfAbsent(serializedProject.generatingAppId, s -> new ApplicationInstanceInfo())
                    .increment();
        }

        return applicationInstancesInfoByAppId;
    }

    /**
     * Dataset full names seen as recipe inputs and outputs by summarizeProject; as builder fields
     * they are shared by every project pass of this instance and only ever added to.
     */
    Set<String> inputDatasets = new HashSet<>();
    Set<String> outputDatasets = new HashSet<>();
    /**
     * Static fields are initialized in textual order, so logger is set before
     * getPythonBaseEnvVersion runs for the next field; placed after it, logger would still be null
     * inside that method.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.usage");
    /**
     * Computed once per class load by running a subprocess, so every builder shares this value and
     * later changes to the interpreter are not picked up.
     */
    private static final String pythonBaseEnvVersion = getPythonBaseEnvVersion();

    /**
     * Each builder creates its own helper instance, which all the summarizing calls above go
     * through.
     */
    private UsageSummaryBuilderUtils usbu = new UsageSummaryBuilderUtils();

}
