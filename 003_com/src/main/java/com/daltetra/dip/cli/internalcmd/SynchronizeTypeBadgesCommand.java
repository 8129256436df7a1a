/*
 * Command-line command that recomputes the Type Badges of every project and of each project's API
 * services. execute parses the arguments, builds a Spring context through registerDependencies and
 * takes its beans. It then lists the projects and their API services in short read transactions.
 * On a dry run it logs counts and stops there; otherwise it groups the exposed web apps, recipes
 * and saved models by target project. Finally it synchronizes each project and then that project's
 * API services, in separate failure-tolerant steps, clearing the transaction cache after every
 * project.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.agentreview.FileBasedAgentReviewsDAO;
import com.daltetra.dip.agents.blocks.custom.CustomBlocksGraphBlocksService;
import com.daltetra.dip.agents.skills.AgentSkillContentService;
import com.daltetra.dip.agents.skills.FilesBasedAgentSkillsDAO;
import com.daltetra.dip.agents.tools.FilesBasedAgentsToolsDAO;
import com.daltetra.dip.agents.tools.custom.CustomAgentToolsService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPreprocessorService;
import com.daltetra.dip.analysis.ml.prediction.flow.AbstractPredictionScoringRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.AbstractPredictionTrainingRecipePayloadParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClustersFacts;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.PostTrainModelingParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.badges.ApiServiceTypeBadgesService;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.badges.TypeBadgesSyncResult;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.cluster.PythonPluginClustersService;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockService;
import com.daltetra.dip.codestudio.component.PythonPluginCodeStudioTemplateService;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomJavaPolicyHooksService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.ProjectBadgesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.impl.FilesBasedAnalysisCoreDAO;
import com.daltetra.dip.dao.impl.FilesBasedCodeStudioObjectsDAO;
import com.daltetra.dip.dao.impl.FilesBasedDatasetsDAO;
import com.daltetra.dip.dao.impl.FilesBasedModelComparisonsDAO;
import com.daltetra.dip.dao.impl.FilesBasedModelEvaluationStoresDAO;
import com.daltetra.dip.dao.impl.FilesBasedProjectVersionTagsDAO;
import com.daltetra.dip.dao.impl.FilesBasedRecipesDAO;
import com.daltetra.dip.dao.impl.FilesBasedSavedModelsDAO;
import com.daltetra.dip.dao.impl.FilesBasedStreamingEndpointsDAO;
import com.daltetra.dip.dao.impl.FilesBasedZonesDAO;
import com.daltetra.dip.dashboards.FilesBasedDashboardsDAO;
import com.daltetra.dip.dashboards.TileJsonAdapter;
import com.daltetra.dip.dashboards.insights.FilesBasedInsightsDAO;
import com.daltetra.dip.dashboards.insights.InsightDeserializer;
import com.daltetra.dip.datacollections.FilesBasedDataCollectionsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.datasets.fs.plugin.CustomJavaFSProvidersService;
import com.daltetra.dip.datasets.fs.plugin.CustomPythonFSProvidersService;
import com.daltetra.dip.datasets.sample.SampleDatasetsService;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.eda.worksheets.WorksheetsDAO;
import com.daltetra.dip.export.CustomJavaExportersService;
import com.daltetra.dip.export.CustomPythonExportersService;
import com.daltetra.dip.export.input.RemotableExportInput;
import com.daltetra.dip.exposition.custom.CustomExpositionsService;
import com.daltetra.dip.formats.custom.CustomJavaFormatsService;
import com.daltetra.dip.formats.custom.CustomPythonFormatsService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.NoopFutureKernelsManager;
import com.daltetra.dip.git.ProjectCommitModeService;
import com.daltetra.dip.labeling.FilesBasedLabelingTasksDAO;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.lambda.mgmt.FilesBasedLambdaServicesDAO;
import com.daltetra.dip.llm.custom.CustomJavaLLMsService;
import com.daltetra.dip.llm.custom.CustomPythonLLMsService;
import com.daltetra.dip.llm.governance.custom.CustomGuardrailsService;
import com.daltetra.dip.llm.promptstudio.FilesBasedPromptStudiosDAO;
import com.daltetra.dip.llm.retrieval.FilesBasedRetrievableKnowledgeDAO;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.managedfolder.FilesBasedManagedFolderDAO;
import com.daltetra.dip.metrics.checks.CustomPythonChecksService;
import com.daltetra.dip.metrics.probes.CustomPythonProbesService;
import com.daltetra.dip.metrics.probes.CustomSQLProbesService;
import com.daltetra.dip.notebooks.NotebooksTemplatesService;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.plugins.CustomJavaDatasetsService;
import com.daltetra.dip.plugins.CustomPythonDatasetsService;
import com.daltetra.dip.plugins.PluginRequirementService;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.projects.apps.CustomAppTemplatesService;
import com.daltetra.dip.projectstandards.ProjectStandardsKernelPool;
import com.daltetra.dip.projectstandards.component.PythonPluginProjectStandardsService;
import com.daltetra.dip.recipes.RecipeDeserializer;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.reports.FilesBasedReportsDAO;
import com.daltetra.dip.reports.ReportsTemplateService;
import com.daltetra.dip.savedmodels.agents.CustomAgentsService;
import com.daltetra.dip.scheduler.FilesBasedScenariosDAO;
import com.daltetra.dip.scheduler.runnables.CustomJavaRunnablesService;
import com.daltetra.dip.scheduler.runnables.CustomPythonRunnablesService;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.PythonPluginStepsService;
import com.daltetra.dip.scheduler.triggers.PythonPluginTriggersService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.custom.CustomJavaUserAuthenticatorAndSupplierService;
import com.daltetra.dip.security.auth.custom.CustomJavaUserAuthenticatorService;
import com.daltetra.dip.security.auth.custom.CustomJavaUserSupplierService;
import com.daltetra.dip.semanticmodels.FilesBasedSemanticModelsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterCRUDService;
import com.daltetra.dip.server.services.NoopExposedObjectsService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.processors.udf.CustomJythonProcessorsService;
import com.daltetra.dip.sql.CustomJavaDialectsService;
import com.daltetra.dip.sql.queries.ExprDeserializer;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.variables.BackendVariablesService;
import com.daltetra.dip.webapps.FilesBasedWebAppsDAO;
import com.daltetra.dip.webapps.WebAppsTemplatesService;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.daltetra.dip.wikis.FilesBasedArticlesDAO;
import com.daltetra.dip.workspaces.FilesBasedWorkspacesDAO;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.jspecify.annotations.NonNull;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SynchronizeTypeBadgesCommand extends CLICommand {

    /**
     * The same constant feeds the usage text and the name given to parseAndMiniSetup, so the help
     * and the argument parsing always agree on the command name.
     */
    private static final String command = "__synchronize_type_badges";

    static {
        // Force the initialization of these classes
        DKUtils.forceInit(LambdaEndpointConfig.class);
        // This is a static initializer, so it runs once when this command class is initialized,
        // before execute builds the context or reads any project. Each listed class's own static
        // initialization has therefore already happened when the badge services run.
        DKUtils.forceInit(DSSLambdaEndpointConfig.class);
        DKUtils.forceInit(FormatParams.class);
        DKUtils.forceInit(ResolvedCoreParams.class);
        DKUtils.forceInit(ExprDeserializer.class);
        DKUtils.forceInit(DSSAuthCtx.class);
        DKUtils.forceInit(PivotTableRequest.class);
        DKUtils.forceInit(PivotTableResponse.class);
        DKUtils.forceInit(DeepHubPreTrainModelingParams.class);
        DKUtils.forceInit(MLTask.class);
        DKUtils.forceInit(StreamingEndpoint.class);
        DKUtils.forceInit(InsightDeserializer.class);
        DKUtils.forceInit(TileJsonAdapter.class);
        DKUtils.forceInit(ExprDeserializer.class);
        DKUtils.forceInit(CustomMetricResult.class);
        DKUtils.forceInit(SerializedDataset.class);
        DKUtils.forceInit(LabelingTask.class);
        DKUtils.forceInit(RecipeDeserializer.class);
        DKUtils.forceInit(ScriptStep.class);
        DKUtils.forceInit(FeaturePreprocessingParams.class);
        DKUtils.forceInit(AbstractPredictionTrainingRecipePayloadParams.class);
        DKUtils.forceInit(AbstractPredictionScoringRecipePayloadParams.class);
        DKUtils.forceInit(PreTrainModelingParams.JsonAdapterInit.class);
        DKUtils.forceInit(PostTrainModelingParams.JsonAdapterInit.class);
        DKUtils.forceInit(ClustersFacts.ClusterFact.class);
        DKUtils.forceInit(ResolvedPreprocessingParams.class);
        DKUtils.forceInit(FSLikeDatasetTestHandler.DetectedFormat.class);
        DKUtils.forceInit(UserQueryFilter.class);
        DKUtils.forceInit(RemotableExportInput.class);
        DKUtils.forceInit(AbstractDeploymentInfra.class);
    }

    /**
     * The logger name is fixed here and is independent of the command constant, so renaming the
     * command does not change where its log lines are routed.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cli.migration.synchronize-type-badges");

    @Override
    public String usageString() {
        // The output is, for example, "__synchronize_type_badges [--dry-run]", and it should stay
        // in step with the option defined in opts.
        return String.format("%s [--dry-run]", command);
    }

    @Override
    public String description() {
        // The help text shown to users; keep it consistent with execute if the listing or dry-run
        // behaviour changes.
        return "Synchronize the Type Badges of projects and API services." +
                "  For each project on the instance, will compute the ML, LLM and AGENT badges, storing them in the badges.json project config file." +
                " Will also compute the Type Badges of every API service, storing them in the service's configuration file." +
                " Might take a while depending on the number of projects and their size.";
    }

    @Override
    public Options opts() {
        // The global options are added before the command's own flag, so the shared CLI options
        // are accepted alongside --dry-run.
        final Options options = new Options();
        DKU.addGlobalOptions(options);
        // The flag takes no argument (false), and execute tests it by its long name "dry-run", so
        // both names must stay matched.
        options.addOption("n", "dry-run", false, "Dry run. Only lists the projects and API services for which Type Badges would be computed.");
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        // The setup happens before the process type is set and before any Spring context exists,
        // so it cannot rely on beans.
        CommandLine cmdLine = parseAndMiniSetup(args, command, true);
        boolean dryRun = cmdLine.hasOption("dry-run");
        // The process type is set before the context is created, so any bean that reads it during
        // refresh sees DKU.
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);
        // Try-with-resources closes the context on every exit path, including the early dry-run
        // return and any exception thrown out of the loops.
        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            // The beans below are taken only after this call has registered every class and
            // refreshed the context. They are fetched through SpringUtils (registered first)
            // rather than directly from appContext.
            registerDependencies(appContext);

            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            ProjectsDAO projectsDAO = SpringUtils.getBean(ProjectsDAO.class);
            FilesBasedLambdaServicesDAO lambdaServicesDAO = SpringUtils.getBean(FilesBasedLambdaServicesDAO.class);
            ApiServiceTypeBadgesService apiServiceTypeBadgesService = SpringUtils.getBean(ApiServiceTypeBadgesService.class);
            ProjectTypeBadgesService projectTypeBadgesService = SpringUtils.getBean(ProjectTypeBadgesService.class);

            // On a real run the suffix is an empty string, so only a dry run is marked in this
            // line.
            logger.infoV("Starting the synchronization of Type badges %s", dryRun ? " (dry run)" : "");

            // First, list projects
            List<SerializedProject> projects;
            // The read transaction is closed as soon as the project list is loaded; later steps
            // open their own transactions.
            try (Transaction t = transactionService.beginRead()) {
                projects = projectsDAO.listAll();
            }
            // The keys keep the order returned by listAll, and this list, not the API-service map,
            // drives both the dry-run report and the synchronization loop.
            var projectKeys = projects.stream().map(SerializedProject::getProjectKey).toList();

            // List the API services of each project
            var projectToApiServices = new HashMap<String, List<String>>();
            // Each project gets its own read transaction, so one project's listing failure cannot
            // abort the others.
            for (var projectKey : projectKeys) {
                try (Transaction t = transactionService.beginRead()) {
                    // Only service IDs are kept; the badge step later re-resolves services from
                    // the project key and does not use this list.
                    var apiServices = lambdaServicesDAO.list_noTag(projectKey, false).stream().map(LambdaService::getId).toList();
                    projectToApiServices.put(projectKey, apiServices);
                } catch (Exception e) {
                    // A failed project is logged only at debug level and gets no map entry. It
                    // then counts as zero services in the total, but it is still synchronized
                    // later because the loop below iterates projectKeys.
                    logger.debugV(e, "Failed to list the API services of project %s, skipping it", projectKey);
                }
            }

            // Log the counts and stop here on a dry run
            var nApiServices = projectToApiServices.values().stream().mapToInt(List::size).sum();
            logger.infoV("Found %d projects, with a total of %d API services. Starting to compute their Type Badges, this might take some time.", projectKeys.size(), nApiServices);
            // The dry run returns before any exposure lookup or badge write, so it reads data and
            // writes nothing.
            if (dryRun) {
                // Only project keys are printed here; the API services appear only as a count.
                logger.infoV("Dry run. Would have computed the Type Badges of the following %d projects, and their %d API services: %s", projectKeys.size(), nApiServices, projectKeys);
                return 0;
            }

            // Fetch the objects that are exposed to each project
            var exposedObjectsByTargetProject = new HashMap<String, List<ProjectsService.AnyLocWithType>>();
            // A single read transaction covers the lookups for all three taggable types.
            try (Transaction t = transactionService.beginRead()) {
                for (var type : List.of(
                        ITaggingService.TaggableType.WEB_APP,
                        ITaggingService.TaggableType.RECIPE,
                        ITaggingService.TaggableType.SAVED_MODEL)) {
                    var map = projectsDAO.getAllExposedObjectsByTargetProject(type);
                    // computeIfAbsent creates one list per target project, and addAll appends to
                    // it across types. If project A exposes a web app to X and project B exposes a
                    // recipe to X, then X's list ends up holding both entries.
                    map.forEach((projectKey, list) -> exposedObjectsByTargetProject.computeIfAbsent(projectKey, k -> new ArrayList<>()).addAll(list));
                }
            }

            // Compute the Type Badges of each project & its API services
            int nSynchronizedProjects = 0;
            int nSynchronizedApiServices = 0;
            // The project step and the API-service step have separate try blocks. A failure in one
            // neither skips the other nor stops the loop over later projects.
            for (var projectKey : projectKeys) {
                try {
                    // Projects with nothing exposed to them get an empty list instead of null. No
                    // transaction is opened around this call.
                    projectTypeBadgesService.synchronizeBadges_NT(projectKey, exposedObjectsByTargetProject.getOrDefault(projectKey, Collections.emptyList()));
                    // Incremented only when the call returns without throwing, so the final count
                    // is at most the number of projects.
                    nSynchronizedProjects++;
                } catch (Exception e) {
                    logger.errorV(e, "Failed to synchronize Type Badges for project %s: %s. You may trigger this operation manually in the project settings",
                            projectKey, e.getMessage());
                }
                try {
                    // This is called even when the project step above failed; the two results are
                    // independent.
                    TypeBadgesSyncResult syncResult = apiServiceTypeBadgesService.synchronizeBadges_NT(projectKey);
                    // Partial results are counted per service. For example, successes 3 and
                    // failures 1 add 3 to the total and trigger the error log below with 1.
                    nSynchronizedApiServices += syncResult.successes();
                    if (syncResult.failures() > 0) {
                        logger.errorV("Failed to synchronize the Type Badges of %d API services of project %s. You may trigger this operation manually in the project settings",
                                syncResult.failures(), projectKey);
                    }
                } catch (Exception e) {
                    // When the whole call throws, none of this project's services are added to the
                    // success count.
                    logger.errorV(e, "Failed to synchronize Type Badges for the API services of project %s: %s. You may trigger this operation manually in the project settings",
                            projectKey, e.getMessage());
                }
                // Both try blocks catch Exception, so the cache is cleared after every project,
                // whether or not its steps succeeded.
                transactionService.clearCache();
            }

            // The counts report successes only; failures are visible only through the earlier
            // error log lines.
            logger.infoV("Finished synchronizing Type badges. %d projects and %d API services were successfully processed.",
                    nSynchronizedProjects, nSynchronizedApiServices);
        }
        // The exit code is 0 even when some projects or services failed, so callers must read the
        // logs to detect partial failure.
        return 0;
    }

    /**
     * Every class must be registered before refresh at the end, which builds the singletons.
     * Adding a dependency of the badge services or DAOs means adding its class to this list before
     * that call.
     */
    private void registerDependencies(@NonNull AnnotationConfigApplicationContext appContext) {
        // SpringUtils is registered first because execute looks up all of its beans through
        // SpringUtils.getBean, not through appContext.
        appContext.register(SpringUtils.class);
        appContext.register(FilesBasedProjectVersionTagsDAO.class);
        // ProjectsDAO is one of the beans execute fetches directly, for listing projects and
        // exposed objects.
        appContext.register(ProjectsDAO.class);
        // execute looks up TransactionService by type, so a class supplying that bean must be
        // among those registered here.
        appContext.register(DKUTransactionService.class);
        appContext.register(NoopFutureKernelsManager.class);
        appContext.register(GitReferencesService.class);
        appContext.register(ScenarioRunContext.class);
        appContext.register(FutureService.class);
        appContext.register(JupyterCRUDService.class);
        appContext.register(FilesBasedDatasetsDAO.class);
        appContext.register(FilesBasedSavedModelsDAO.class);
        appContext.register(FlowGraphService.class);
        appContext.register(FilesBasedModelEvaluationStoresDAO.class);
        appContext.register(FilesBasedInsightsDAO.class);
        appContext.register(FilesBasedDashboardsDAO.class);
        appContext.register(RegularPasswordEncryptionService.class);
        appContext.register(FilesBasedWebAppsDAO.class);
        appContext.register(FilesBasedCodeStudioObjectsDAO.class);
        appContext.register(FilesBasedReportsDAO.class);
        appContext.register(FilesBasedScenariosDAO.class);
        appContext.register(FilesBasedManagedFolderDAO.class);
        appContext.register(FilesBasedLabelingTasksDAO.class);
        appContext.register(FilesBasedStreamingEndpointsDAO.class);
        appContext.register(FilesBasedZonesDAO.class);
        appContext.register(FilesBasedRecipesDAO.class);
        appContext.register(SQLNotebooksDAO.class);
        appContext.register(SearchNotebooksDAO.class);
        // This is the DAO execute uses to list each project's API services.
        appContext.register(FilesBasedLambdaServicesDAO.class);
        appContext.register(PubSubService.class);
        appContext.register(ArticlesCacheService.class);
        appContext.register(FilesBasedArticlesDAO.class);
        appContext.register(FilesBasedModelComparisonsDAO.class);
        appContext.register(FilesBasedPromptStudiosDAO.class);
        appContext.register(ScenarioRunContext.class);
        appContext.register(BackendVariablesService.class);
        appContext.register(FilesBasedRetrievableKnowledgeDAO.class);
        appContext.register(FilesBasedAgentsToolsDAO.class);
        appContext.register(AgentSkillContentService.class);
        appContext.register(FilesBasedAgentSkillsDAO.class);
        appContext.register(FilesBasedAnalysisCoreDAO.class);
        appContext.register(WorksheetsDAO.class);
        appContext.register(FilesBasedWorkspacesDAO.class);
        appContext.register(FilesBasedDataCollectionsDAO.class);
        appContext.register(FileBasedAgentReviewsDAO.class);
        appContext.register(FilesBasedSemanticModelsDAO.class);
        appContext.register(TaggableObjectsReadService.class);
        appContext.register(NoopExposedObjectsService.class);
        // The DAO for project badge storage sits next to the project badge service that execute
        // calls per project.
        appContext.register(ProjectBadgesDAO.class);
        appContext.register(PubSubService.class);
        // The project badge service is fetched directly in execute and called once for every
        // listed project.
        appContext.register(ProjectTypeBadgesService.class);
        appContext.register(FilesBasedLambdaServicesDAO.class);
        // The API-service badge service is fetched directly in execute; its result supplies the
        // success and failure counts.
        appContext.register(ApiServiceTypeBadgesService.class);
        appContext.register(ProjectCommitModeService.class);
        // The registrations from here on cover plugin registries and custom component services,
        // loaded alongside the badge services in the same context.
        appContext.register(RegularPluginsRegistryService.class);
        appContext.register(NotebooksTemplatesService.class);
        appContext.register(WebAppsTemplatesService.class);
        appContext.register(ReportsTemplateService.class);
        appContext.register(CustomCodeRecipesService.class);
        appContext.register(CustomPythonDatasetsService.class);
        appContext.register(CustomJavaDatasetsService.class);
        appContext.register(CustomPythonProbesService.class);
        appContext.register(CustomPythonExportersService.class);
        appContext.register(CustomJavaExportersService.class);
        appContext.register(CustomPythonChecksService.class);
        appContext.register(CustomSQLProbesService.class);
        appContext.register(CustomPythonFormatsService.class);
        appContext.register(CustomJavaFormatsService.class);
        appContext.register(PythonPluginStepsService.class);
        appContext.register(PythonPluginTriggersService.class);
        appContext.register(CustomPythonRunnablesService.class);
        appContext.register(CustomWebAppsService.class);
        appContext.register(CustomAgentsService.class);
        appContext.register(CustomAgentToolsService.class);
        appContext.register(CustomBlocksGraphBlocksService.class);
        appContext.register(CustomGuardrailsService.class);
        appContext.register(CustomJavaRunnablesService.class);
        appContext.register(CustomPythonFSProvidersService.class);
        appContext.register(CustomJavaFSProvidersService.class);
        appContext.register(CustomJavaDialectsService.class);
        appContext.register(CustomJythonProcessorsService.class);
        appContext.register(PythonPluginClustersService.class);
        appContext.register(PluginParameterSetsService.class);
        appContext.register(CustomFieldsService.class);
        appContext.register(CustomPythonPredictionAlgoService.class);
        appContext.register(CustomPythonPreprocessorService.class);
        appContext.register(CustomPolicyHooksRegistry.class);
        appContext.register(CustomJavaPolicyHooksService.class);
        appContext.register(CustomJavaUserSupplierService.class);
        appContext.register(CustomJavaUserAuthenticatorService.class);
        appContext.register(CustomJavaUserAuthenticatorAndSupplierService.class);
        appContext.register(CustomAppTemplatesService.class);
        appContext.register(CustomExpositionsService.class);
        appContext.register(CustomJavaLLMsService.class);
        appContext.register(CustomPythonLLMsService.class);
        appContext.register(PythonPluginCodeStudioTemplateService.class);
        appContext.register(PythonPluginCodeStudioBlockService.class);
        appContext.register(ProjectStandardsKernelPool.class);
        appContext.register(PythonPluginProjectStandardsService.class);
        appContext.register(SampleDatasetsService.class);
        appContext.register(RegularPluginsRegistryService.class);
        // The plugin loading and requirement services are registered together, just before
        // refresh.
        appContext.register(PluginsLoadService.class);
        appContext.register(PluginRequirementService.class);
        // Refresh instantiates and wires the registered classes. It must remain the last step,
        // since the context is built only once and execute reads beans right after this method
        // returns.
        appContext.refresh();
    }
}
