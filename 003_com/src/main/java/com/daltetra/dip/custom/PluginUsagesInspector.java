/*
 * Finds where one plugin's components are used across the instance, and checks flow objects for
 * plugin items that can no longer be resolved. A scan starts at getUsages. The global scope walks
 * code studio templates, every project, clusters, connections and project standards checks. The
 * project scope walks recipes, datasets, scenarios, webapps, analyses, saved models, agent tools,
 * prompt studios, virtual webapps and lambda services. Each object is resolved to a meta through
 * the registries: metas owned by the plugin become PluginUsage entries, holder metas are expanded
 * recursively into nested pluginifiables, and unresolvable types become MissingType entries, all
 * collected in one shared PluginUsages. Listing goes through helpers that reuse an attached
 * transaction or open a read one, while interruptableLoop logs per-item failures and stops when
 * the thread is interrupted.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.agents.blocks.custom.CustomBlocksGraphBlocksRegistry;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.CustomPythonPreprocessorService;
import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPredictionAlgoDesc;
import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPreprocessorDesc;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterRegistry;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioTemplateParams;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlock;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlockRegistry;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.AnalysisCoreDAO;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderBuildersRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.exceptions.UnavailableTypeException;
import com.daltetra.dip.export.CustomExportersRegistry;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsRegistry;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.metrics.checks.CheckType;
import com.daltetra.dip.metrics.checks.CustomPythonCheck;
import com.daltetra.dip.metrics.probes.ProbeType;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.projectstandards.ProjectStandardsCheck;
import com.daltetra.dip.projectstandards.ProjectStandardsConfigurableCheckRegistry;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipePayloadParams;
import com.daltetra.dip.savedmodels.SavedModelsAgentsBaseService;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.runnables.DSSRunnableRegistry;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRegistry;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepMeta;
import com.daltetra.dip.scheduler.steps.StepRegistry;
import com.daltetra.dip.scheduler.triggers.TriggerRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.controllers.PluginsController;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.sql.AbstractSqlQueryWithSchemaBuilder;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.webapps.plugins.CustomWebAppDesc;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.daltetra.dip.webapps.plugins.LoadedCustomWebApp;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps no scan state in its own fields; every result is accumulated into the PluginUsages
 * instance that is threaded through the private getUsages overloads and the per-object helpers.
 */
@Component
public class PluginUsagesInspector {

    /**
     * Private collaborators used to list the objects to inspect, resolve model and explore
     * details, and open read transactions when none is attached to the current thread.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ClustersDAO clustersDAO;
    @Autowired
    private CodeStudioTemplatesDAO codeStudioTemplatesDAO;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private LambdaServicesDAO lambdaServicesDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private ScenariosDAO scenariosDAO;
    @Autowired
    private WebAppsDAO webAppsDAO;
    @Autowired
    private AnalysisCoreDAO analysisCoreDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private MLPluginsService mlPluginsService;
    @Autowired
    private CustomPythonPredictionAlgoService customPythonPredictionAlgoService;
    @Autowired
    private CustomPythonPreprocessorService customPythonPreprocessorService;
    @Autowired
    private MLBaseService mLBaseService;
    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired
    private SavedModelsCRUDService smCRUDService;
    @Autowired
    private ProjectStandardsService projectStandardsService;
    @Autowired
    private ExploresService exploresService;
    @Autowired
    private CustomWebAppsService customWebAppsService;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    @Autowired
    private AgentToolsDAO agentToolsDAO;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private PromptStudioDAO promptStudioDAO;

    /**
     * Unlike the fields above, these four are not private; permissionsService and pluginsRegistry
     * back the access check performed before any scan started through the AuthCtx entry point.
     */
    @Autowired
    public VariablesService variablesService;
    @Autowired
    public ClustersService clustersService;
    @Autowired
    IPermissionsService permissionsService;
    @Autowired
    IPluginsRegistryService pluginsRegistry;

    /**
     * Every error caught by interruptableLoop, the listing helpers and the meta lookups is logged
     * here instead of being rethrown, so one broken object does not abort a whole scan.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.plugin.usages");

    /**
     * Throws DKUSecurityException unless the caller may see the plugin's usages: plugins with DEV
     * origin require the plugin-development privilege, all other origins require admin rights.
     */
    public void restrictToAdminAndDevPluginDeveloper(AuthCtx authCtx, String pluginId) throws DKUSecurityException, CodedException {
        // Resolved before the try block, so a failure to find the installed plugin propagates
        // unchanged instead of being turned into the security error below.
        InstalledPluginDesc installedDesc = PluginsController.getInstalledPluginDesc(pluginsRegistry, pluginId);
        try {
            if (installedDesc.origin == InstalledPluginDesc.PluginOrigin.DEV) {
                permissionsService.checkDevelopPluginPrivilege(authCtx);
            } else {
                permissionsService.checkAdmin(authCtx);
            }
        } catch (Exception exception) {
            logger.warnV(exception, "Plugin %s is restricted to admins and plugin developers", pluginId);
            throw new DKUSecurityException("Restricted to admins and plugin developers");
        }
    }

    /**
     * Public entry point that runs the access check first and then picks the scope: the caller's
     * project only, or every project plus the instance-wide objects.
     */
    public PluginUsages getUsages(AuthCtx authCtx, @Nullable String projectKey, String pluginId) throws DKUSecurityException, CodedException {
        restrictToAdminAndDevPluginDeveloper(authCtx, pluginId);
        // A null, empty or whitespace-only project key selects the instance-wide scan; any other
        // value limits the scan to that single project.
        if (StringUtils.isBlank(projectKey))
            return getUsages(pluginId);
        else
            return getUsages(projectKey, pluginId);
    }

    /**
     * <p>Get the usages of a given plugin in all projects.</p>
     * <em>Already manages its own transactions</em>.
     * @param pluginId the plugin id
     * @return a PluginUsages instanciation
     */
    public PluginUsages getUsages(String pluginId) {
        // Starts from an empty container; the private overload fills its usages and missingTypes
        // sets, opening read transactions only where none is attached.
        PluginUsages pluginUsages = new PluginUsages();
        getUsages(pluginId, pluginUsages);
        return pluginUsages;
    }

    /**
     * <p>Get the usages of a given plugin in a given project.</p>
     * <em>Already manages its own transactions</em>.
     * @param projectKey the project key
     * @param pluginId the plugin id
     * @return a PluginUsages instanciation
     */
    public PluginUsages getUsages(@NonNull String projectKey, String pluginId) {
        // Same as the instance-wide variant, but only the objects of one project are inspected, so
        // clusters, connections, templates, standards checks and cluster missing types are never
        // collected.
        PluginUsages pluginUsages = new PluginUsages();
        getUsages(projectKey, pluginId, pluginUsages);
        return pluginUsages;
    }

    /**
     * Utility consuming an itemListSupplier, and passing its elements to the passed consumer.
     * Loop is stopped when the parent thread is interrupted.
     * Any error while geting the iterable, or using the consumer, is logged; allowing to continue to iterate over mostly well-known items.
     *
     * @param <T> the type of element being iterated upon
     * @param itemListSupplier The iterable producer
     * @param humanReadableIdentifierSupplier a function enabling to log a identifier of the current element in case of error
     * @param consumer the consumer
     */
    private static <T> void interruptableLoop(
            ExceptionUtils.ThrowingSupplier<List<T>, Exception> itemListSupplier,
            Function<T, String> humanReadableIdentifierSupplier,
            ExceptionUtils.ThrowingConsumer<T, Exception> consumer
            ) {
        // Checked before the supplier runs, so once the thread is interrupted no further listing
        // or transaction work is started by any remaining loop.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        List<T> items;
        try {
            // A failing supplier only logs and returns, so the caller continues with its next
            // category; for example a failing recipe listing still lets datasets and scenarios be
            // scanned.
            items = itemListSupplier.get();
        } catch (Exception e) {
            logger.error("Error building an iterable for an interruptable loop", e);
            return;
        }
        for (T item : items) {
            // Thread.isInterrupted leaves the interrupt flag set, so an interruption seen in a
            // nested loop also stops the enclosing loops at their next check.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            try {
                consumer.accept(item);
            } catch (Exception e) {
                // The identifier function is only called on failure, to name the item in the log;
                // the loop then carries on with the next item.
                logger.error("Error in the interruptable loop interation for item " + humanReadableIdentifierSupplier.apply(item), e);
            }
        }
    }

    /**
     * Specialized overload of this.getUsages(String, PluginUsages) method : the objects contained
     * in the project are targeted by the provided plugin id.
     *
     * @param projectKey Project key
     * @param pluginId Plugin id
     * @param usages the usages to fill
     */
    private void getUsages(String projectKey, String pluginId, PluginUsages usages) {
        // Evaluated only when assertions are enabled for the JVM; otherwise a null container
        // surfaces as a NullPointerException inside the first consumer, where it is caught and
        // logged per item.
        assert null != usages;
        // Recipes use getRecipeUsages rather than the generic object overload so that prompt
        // recipe guardrails stored in the payload are also inspected.
        interruptableLoop(() -> listRecipes_autoTxn(projectKey), SerializedRecipe::getId, recipe ->
            getRecipeUsages(recipe, pluginId, recipe, projectKey, usages)
        );

        // Computed once per project: only custom webapps owned by this plugin matter for chart
        // usages, so the explore settings of each dataset are read only when this list is
        // non-empty.
        List<LoadedCustomWebApp> pluginWebapps = customWebAppsService.list()
            .stream()
            .filter(webApp -> StringUtils.equals(pluginId, webApp.ownerPluginId))
            .toList();

        // Datasets include the project's own datasets plus those exposed to it; each is checked
        // for its own plugin components and then for webapp charts in its explore settings.
        interruptableLoop(() -> listDatasets_autoTxn(projectKey), SerializedDataset::getId, dataset -> {
            getUsages(dataset, pluginId, dataset, projectKey, usages);
            if (!pluginWebapps.isEmpty()) {
                // retrieveOrBeginRead keeps one read transaction around all explore lookups of
                // this dataset, because getWebappExploreUsage and getDatasetExploreSettings do not
                // open one themselves.
                try (Transaction t = transactionService.retrieveOrBeginRead()) {
                    // The same list is returned for every dataset, so it is not listed again; each
                    // webapp's chart lookup fails independently and is logged by id.
                    interruptableLoop(() -> pluginWebapps, AbstractElementLoadedDesc::getId, webApp ->
                        getWebappExploreUsage(projectKey, webApp, dataset, usages)
                    );
                }
            }
        });

        // Scenarios, webapps, analyses, saved models, agent tools and prompt studios each get
        // their own loop, so a failure in one category never hides the usages found in the others.
        interruptableLoop(() -> listScenarios_autoTxn(projectKey), Scenario::getId, scenario -> getUsages(scenario, pluginId, scenario, projectKey, usages));

        interruptableLoop(() -> listWebApps_autoTxn(projectKey), WebApp::getId, webApp -> getUsages(webApp, pluginId, webApp, projectKey, usages));

        // Analyses are walked for their enabled preparation processors and for the completed
        // models of their prediction ML tasks.
        interruptableLoop(() -> listAnalyses_autoTxn(projectKey), TaggableObjectsService.TaggableObject::getFullId, analysis -> getAnalysisUsages(analysis, pluginId, analysis, projectKey, usages));

        // Saved models are inspected through their active or latest version: prediction models
        // through their plugins, agents through agent type, custom blocks and guardrails.
        interruptableLoop(() -> listSavedModels_autoTxn(projectKey), TaggableObjectsService.TaggableObject::getFullId, sm -> getSavedModelsUsages(sm, pluginId, sm, projectKey, usages));

        interruptableLoop(() -> listAgentTools_autoTxn(projectKey), TaggableObjectsService.TaggableObject::getFullId,
            agentTool -> getAgentToolUsages(agentTool, pluginId, agentTool, projectKey, usages));

        interruptableLoop(() -> listPromptStudios_autoTxn(projectKey), TaggableObjectsService.TaggableObject::getFullId,
            promptStudio -> getPromptStudioUsages(promptStudio, pluginId, promptStudio, projectKey, usages));

        // This step is not run through interruptableLoop at the top level and throws IOException,
        // so it has its own catch that logs and lets the lambda service scan still run.
        try {
            getVirtualWebappUsage(projectKey, pluginId, usages);
        } catch (Exception e) {
            logger.error("Unable to list uses of plugin " + pluginId + " in virtual webapps of project " + projectKey, e);
        }

        // Lambda services are scanned last; their prediction and clustering endpoints lead back to
        // saved models, which are inspected like the saved models above.
        interruptableLoop(() -> listLambdaService_autoTxn(projectKey), LambdaService::getId, ls -> getLambdaServicesUsages(ls, pluginId, ls, projectKey, usages));
    }

    /**
     * Specialized overload used when getting the usages of a plugin in all projects.
     *
     * @param pluginId Plugin id
     * @param usages the usages to fill
     */
    private void getUsages(String pluginId, PluginUsages usages) {
        // code studio templates
        interruptableLoop(this::listCodeStudioTemplates_autoTxn, CodeStudioTemplate::getLabel,
            template -> getCodeStudioTemplateUsages(template, pluginId, usages));

        // Runs the full per-project scan for every project key, each with its own nested loops, so
        // an error in one project is logged and the next project is still scanned.
        interruptableLoop(this::listProjectKeys_autoTxn, pkey -> pkey, projectKey -> getUsages(projectKey, pluginId, usages));

        // Clusters are not project objects, so a null project key is passed; makeUsage then
        // records the usage with a null project key and the cluster id.
        interruptableLoop(this::listClusters_autoTxn, cluster -> cluster.id, cluster -> getUsages(cluster, pluginId, cluster, null, usages));

        // Only LLM connections contribute, through their guardrails pipeline; other connection
        // types pass through getConnectionUsages without effect.
        interruptableLoop(this::listConnections_autoTxn, connection -> connection.name, connection -> getConnectionUsages(connection, pluginId, connection, usages));

        // Project standards checks are instance-wide and scanned with a null project key, like
        // clusters.
        interruptableLoop(this::listProjectStandards, check -> check.id, check -> getUsages(check, pluginId, check, null, usages));

        // Skipped when interrupted so a cancelled scan does not open a new transaction; the
        // missing types reported by the clusters DAO are merged into the same set as those found
        // during expansion.
        if (!Thread.currentThread().isInterrupted()) {
            try (Transaction t = transactionService.beginRead()) {
                usages.missingTypes.addAll(clustersDAO.listMissingTypes());
            } catch (Exception e) {
                logger.error("Unable to list uses of plugin " + pluginId + " in all clusters", e);
            }
        }
    }

    /**
     * The _autoTxn helpers share one rule: reuse the transaction already attached to the thread,
     * otherwise open a read transaction for the single DAO call and close it before returning the
     * list.
     */
    private List<String> listProjectKeys_autoTxn() throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return projectsService.listProjectKeys();
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return projectsService.listProjectKeys();
            }
        }
    }

    /**
     * Lambda services of one project, listed through the same reuse-or-open pattern.
     */
    private List<LambdaService> listLambdaService_autoTxn(String projectKey) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return lambdaServicesDAO.listUnsafe(projectKey);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return lambdaServicesDAO.listUnsafe(projectKey);
            }

        }
    }

    /**
     * Clusters are listed instance-wide, with no project key.
     */
    private List<Cluster> listClusters_autoTxn() throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return clustersDAO.listUnsafe();
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return clustersDAO.listUnsafe();
            }

        }
    }

    /**
     * Code studio templates are listed instance-wide, in the same way as clusters.
     */
    private List<CodeStudioTemplate> listCodeStudioTemplates_autoTxn() throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return codeStudioTemplatesDAO.listUnsafe();
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return codeStudioTemplatesDAO.listUnsafe();
            }
        }
    }

    /**
     * The DAO returns a map; its values are copied into a new list so they fit interruptableLoop's
     * List supplier, and the map keys are not used.
     */
    private List<DSSConnection> listConnections_autoTxn() throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return new ArrayList<>(connectionsDAO.listUnsafe().values());
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return new ArrayList<>(connectionsDAO.listUnsafe().values());
            }
        }
    }

    /**
     * Scenarios of one project, listed through the same reuse-or-open pattern.
     */
    private List<Scenario> listScenarios_autoTxn(String projectKey) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return scenariosDAO.listUnsafe(projectKey);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return scenariosDAO.listUnsafe(projectKey);
            }
        }
    }

    /**
     * Agent tools of one project, later filtered by type prefix in getAgentToolUsages.
     */
    private List<AgentTool> listAgentTools_autoTxn(String projectKey) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return agentToolsDAO.listUnsafe(projectKey);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return agentToolsDAO.listUnsafe(projectKey);
            }
        }
    }

    /**
     * Prompt studios of one project, whose prompts carry their own guardrails.
     */
    private List<PromptStudio> listPromptStudios_autoTxn(String projectKey) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return promptStudioDAO.listUnsafe(projectKey);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return promptStudioDAO.listUnsafe(projectKey);
            }
        }
    }

    /**
     * Calls the service directly, without the reuse-or-open transaction handling the other listing
     * helpers apply.
     */
    private List<ProjectStandardsCheck> listProjectStandards() throws IOException {
        return projectStandardsService.getChecksUnsafe();
    }

    /**
     * Uses retrieveOrBeginRead for the whole listing, so the project's own datasets and each
     * exposed dataset lookup are read under one transaction.
     */
    private List<SerializedDataset> listDatasets_autoTxn(String projectKey) throws IOException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            List<SerializedDataset> ret = datasetsDAO.listUnsafe(projectKey);
            // Exposed datasets are fetched one by one; a location that cannot be read is logged
            // and skipped, and one that resolves to null is dropped, so the rest of the list is
            // still returned.
            for (DatasetLocUtils.DatasetLoc accessibleLoc : projectsService.getExposedDatasets(projectKey)) {
                try {
                    SerializedDataset accessibleDataset = datasetsDAO.getOrNullUnsafe(accessibleLoc);
                    if (accessibleDataset != null)
                        ret.add(accessibleDataset);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to read dataset %s", accessibleLoc.getFullName());
                }
            }
            return ret;
        }
    }

    private List<SerializedRecipe> listRecipes_autoTxn(String projectKey) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return recipesDAO.listUnsafe(projectKey);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return recipesDAO.listUnsafe(projectKey);
            }

        }
    }

    private List<AnalysisCoreParams> listAnalyses_autoTxn(String projectKey) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return analysisCoreDAO.listUnsafe(projectKey);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return analysisCoreDAO.listUnsafe(projectKey);
            }
        }
    }

    private List<SavedModel> listSavedModels_autoTxn(String projectKey) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return savedModelsDAO.listUnsafe(projectKey);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return savedModelsDAO.listUnsafe(projectKey);
            }
        }
    }

    /**
     * Used only by the virtual webapp scan, through a CachedListSupplier, so folders are listed at
     * most once per project scan.
     */
    private List<ManagedFolder> listManagedFolders_autoTxn(String projectKey) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return managedFolderDAO.listUnsafe(projectKey);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return managedFolderDAO.listUnsafe(projectKey);
            }
        }
    }

    private List<WebApp> listWebApps_autoTxn(String projectKey) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return webAppsDAO.listUnsafe(projectKey);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return webAppsDAO.listUnsafe(projectKey);
            }
        }
    }

    /**
     * Raw ML tasks of one analysis; only their type and id are read here, to build the task
     * location of prediction tasks.
     */
    private List<MLTask> list_MLTask_autTxn(String projectKey, String analysisId) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return analysisCRUDService.listRawMLTasks(projectKey, analysisId);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return analysisCRUDService.listRawMLTasks(projectKey, analysisId);
            }
        }
    }

    /**
     * getMandatory is used, so a model reference that does not resolve fails here;
     * getLambdaServicesUsages catches and logs it per endpoint.
     */
    private SavedModel getSavedModelFromLoc_autTxn(AnyLoc loc) throws IOException {
        if (TransactionContext.hasAttachedTransaction()) {
            return smCRUDService.getMandatory(loc.getProjectKey(), loc.getId());
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return smCRUDService.getMandatory(loc.getProjectKey(), loc.getId());
            }
        }
    }

    /**
     * Maps an inspected object to the meta that the plugin checks rely on; returns null for
     * unknown object kinds, on any lookup exception, and for pluginifiables that resolve to
     * UnavailablePluginItemInfo.
     */
    private Object getMeta(Object object) {
        try {
            if (object instanceof IPluginifiedHolderMeta.Pluginifiable pluginifiable) {
                // UnavailablePluginItemInfo is turned into null so getUsages neither records a
                // usage nor expands it; the unavailability itself is only reported by checkDataset
                // and the flow checks.
                Object pMeta = getPluginifiableMeta(pluginifiable);
                return pMeta instanceof UnavailablePluginItemInfo ? null : pMeta;
            } else if (object instanceof SerializedRecipe) {
                // Recipes are resolved from the whole serialized recipe, while datasets, scenarios
                // and webapps are resolved from their subtype or type string alone.
                return RecipeRegistry.getMeta((SerializedRecipe) object);
            } else if (object instanceof SerializedDataset) {
                return DatasetHandlerFactory.getMeta(((SerializedDataset) object).getSubtype());
            } else if (object instanceof Scenario) {
                return ScenarioRegistry.getMeta(((Scenario) object).getType());
            } else if (object instanceof WebApp) {
                return WebAppRegistry.getMeta(((WebApp) object).getSubtype());
            } else if (object instanceof LoadedCustomWebApp) {
                return WebAppRegistry.getMeta(((LoadedCustomWebApp) object).webappType);
            } else if (object instanceof Cluster) {
                return ClusterRegistry.getMeta((Cluster) object);
            } else if (object instanceof ProjectStandardsCheck) {
                return ProjectStandardsConfigurableCheckRegistry.getMeta((ProjectStandardsCheck) object);
            } else if (object instanceof CodeStudioBlock) {
                return CodeStudioBlockRegistry.getMeta((CodeStudioBlock) object);
            } else {
                return null;
            }
        } catch (Exception e) {
            // The warning names the object's class only, since the object may lack a readable id
            // at this point.
            logger.warn("Cannot find meta for " + object.getClass().getCanonicalName(), e);
            return null;
        }
    }

    /**
     * Supplies the objectType recorded in a MissingType, and the category used for project
     * standards usages; returns null for other kinds or when the lookup throws.
     */
    private String getCategoryName(Object object) {
        try {
            if (object instanceof IPluginifiedHolderMeta.Pluginifiable pluginifiable) {
                // For a pluginifiable the category is its objectType string, for example
                // "guardrail" or "processor", not the type of the object that holds it.
                return pluginifiable.objectType;
            } else if (object instanceof TaggableObjectsService.TaggableObject taggableObject) {
                return taggableObject.getTaggableType().toHumanReadableString();
            } else if (object instanceof LoadedCustomWebApp) {
                return "webapp";
            } else if (object instanceof Cluster) {
                return "cluster";
            } else if (object instanceof ProjectStandardsCheck) {
                return "PROJECT_STANDARDS_CHECK";
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.warn("Cannot find category for " + object.getClass().getCanonicalName());
            return null;
        }
    }

    /**
     * Supplies the objectId recorded in a MissingType or in a project standards usage; for a
     * pluginifiable this is its elementType rather than a stored id.
     */
    private String getObjectId(Object object) {
        try {
            if (object instanceof IPluginifiedHolderMeta.Pluginifiable pluginifiable) {
                return pluginifiable.elementType;
            } else if (object instanceof TaggableObjectsService.TaggableObject taggableObject) {
                return taggableObject.getId();
            } else if (object instanceof LoadedCustomWebApp) {
                return ((LoadedCustomWebApp) object).getId();
            } else if (object instanceof Cluster) {
                return ((Cluster) object).id;
            } else if (object instanceof ProjectStandardsCheck) {
                return ((ProjectStandardsCheck) object).id;
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.warn("Cannot find id for " + object.getClass().getCanonicalName());
            return null;
        }
    }

    /**
     * Resolves a pluginifiable to its meta by its objectType string; the returned object may be a
     * registry meta, a probe or check type, a loaded algo or preprocessor desc, or an
     * UnavailablePluginItemInfo.
     */
    public Object getPluginifiableMeta(IPluginifiedHolderMeta.Pluginifiable object) {
        try {
            Object ret;
            // The case labels are matched exactly, with mixed casing such as "RECIPE" and
            // "fsProvider"; a producer using a different spelling lands in the default branch.
            switch (object.objectType) {
            case "RECIPE":
                ret = RecipeRegistry.getMeta(object.elementType);
                break;
            case "DATASET":
                ret = DatasetHandlerFactory.getMeta(object.elementType);
                break;
            case "SCENARIO":
                ret = ScenarioRegistry.getMeta(object.elementType);
                break;
            case "fsProvider":
                // Used without a null check, like the other cases; a registry that throws ends in
                // the catch below and thus also yields UnavailablePluginItemInfo.
                ret = CustomFSProviderBuildersRegistry.get(object.elementType);
                break;
            case "format":
                ret = FormatFactory.getMeta(object.elementType);
                break;
            case "probe":
                ret = ProbeType.getProbeType(object.elementType);
                break;
            case "check":
                ret = CheckType.getCheckType(object.elementType);
                break;
            case "trigger":
                ret = TriggerRegistry.getMeta(object.elementType);
                break;
            case "step":
                ret = StepRegistry.getMeta(object.elementType);
                break;
            case "processor":
                ret = BaseProcessorsFactory.getMeta(object.elementType);
                break;
            case "macro":
                ret = DSSRunnableRegistry.getMeta(object.elementType);
                break;
            case "algo":
                // Algo and preprocessor descs come from instance services rather than static
                // registries, which is why this method is not static.
                ret = customPythonPredictionAlgoService.get(object.elementType);
                break;
            case "preprocessor":
                ret = customPythonPreprocessorService.get(object.elementType);
                break;
            case "exporter":
                ret = CustomExportersRegistry.getMeta(object.elementType);
                break;
            case "cluster":
                ret = ClusterRegistry.getMeta(object.elementType);
                break;
            case "agent":
                ret = AgentTypesRegistry.getMeta(object.elementType);
                break;
            case "agentTool":
                ret = AgentToolsRegistry.getMeta(object.elementType);
                break;
            case "guardrail":
                ret = GuardrailsRegistry.getMeta(object.elementType);
                break;
            case "agentBlock":
                ret = CustomBlocksGraphBlocksRegistry.getMeta(object.elementType);
                break;
            // An unknown objectType returns plain null after a warning, which differs from the
            // fallthrough below: callers treat it as "no meta", not as an unavailable plugin item.
            default:
                logger.warnV("Unrecognized pluginifiable meta %s (%s)", object.objectType, object.elementType);
                return null;
            }

            // A known objectType whose lookup returns null, for example a format type no longer
            // registered, falls through to build an UnavailablePluginItemInfo.
            if (ret != null)
                return ret;
        } catch (Exception e) {
            logger.warn("Cannot find meta for " + object.getClass().getCanonicalName(), e);
        } // fallthrough

        // Reached on a null lookup result or on any exception from a known branch; the info
        // carries the objectType and elementType of the missing item.
        return UnavailablePluginItemInfo.fromObjectTypeAndType(object.objectType, object.elementType);
    }

    /**
     * Only block-based templates are inspected; each block is counted when its meta is both a code
     * studio block meta and owned by the plugin, and the usage carries no project key.
     */
    private void getCodeStudioTemplateUsages(CodeStudioTemplate template, String pluginId, PluginUsages pluginUsages) throws IOException {
        if (template.params instanceof BlockBasedCodeStudioTemplateParams params && params.blocks != null) {
            for (CodeStudioBlock block : params.blocks) {
                Object meta = getMeta(block);
                // Blocks whose meta cannot be found or is of another meta class are skipped
                // silently, since getMeta already logged any lookup failure.
                if (!(meta instanceof CodeStudioBlockMeta cbMeta)) continue;

                if (meta instanceof IPluginifiedMeta pluginifiedMeta) {
                    IElementLoadedDesc desc = pluginifiedMeta.getLoadedDesc();
                    if (desc != null && StringUtils.equals(pluginId, desc.getOwnerPluginId())) {
                        PluginUsage usage = makeUsage(desc.getType(), desc.getId(), desc.getFolderName(), template, null);
                        // Templates are the only root for which elementLabel is set, from the
                        // block type's label, as templates have no taggable object to describe
                        // them.
                        usage.elementLabel = cbMeta.getBlockType().label;
                        pluginUsages.usages.add(usage);
                    }
                }
            }
        }
    }

    /**
     * Get the usages starting from an AnalysisCoreParams.
     */
    private void getAnalysisUsages(AnalysisCoreParams object, String pluginId, Object rootObject, String projectKey, PluginUsages pluginUsages) throws IOException {
        // processors
        for (ProcessorScriptStep processor : AbstractSqlQueryWithSchemaBuilder.getFlattenedEnabledProcessorsList(object.script)) {
            getUsages(new IPluginifiedHolderMeta.Pluginifiable("processor", processor.type, processor), pluginId, rootObject, projectKey, pluginUsages);
        }

        // full model ids
        for (MLTask mlTask : list_MLTask_autTxn(object.projectKey, object.id)) {
            if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
                MLTaskLoc loc = new MLTaskLoc(object.projectKey, object.id, mlTask.id);
                // Every completed model of the task is checked, so one analysis can yield the same
                // algo usage many times; the PluginUsage set keeps a single entry per element and
                // root.
                for (FullModelId fmi : mLBaseService.listCompletedModelIds(loc)) {
                    getFullModelIdUsages(fmi, pluginId, rootObject, projectKey, pluginUsages);
                }
            }

        }
    }

    /**
     * Get the usages starting from a SavedModel.
     * <em>Does not manage transactions</em>.
     */
    private void getSavedModelsUsages(SavedModel sm, String pluginId, Object rootObject, String projectKey, PluginUsages pluginUsages) throws IOException {
        // Only the active version of a prediction model is inspected, so plugin algos used only by
        // older versions are not reported.
        if (sm.getType() == MLTask.MLTaskType.PREDICTION) {
            FullModelId activeFmi;
            try {
                activeFmi = predictionSMMgmtService.getActiveVersionFMI(sm);
            } catch (IllegalArgumentException e) {
                logger.info(String.format("Failed to retrieve active version for model %s : %s", sm.getId(), ExceptionUtils.getMessageWithCauses(e)));
                return;
            }
            getFullModelIdUsages(activeFmi, pluginId, rootObject, projectKey, pluginUsages);
        } else if (sm.savedModelType == SavedModel.SavedModelType.PLUGIN_AGENT) {
            SavedModel.SavedModelInlineVersion version = SavedModelsAgentsBaseService.getActiveOrLatestInlineVersion(sm);
            if (version != null) {
                String agentType = version.pluginAgentType;
                // The trailing underscore keeps plugin ids that share a prefix apart: with plugin
                // id "foo", "agent_foo_x" matches but "agent_foobar_x" does not.
                if (agentType != null && agentType.startsWith("agent_" + pluginId + "_")) {
                    getUsages(new IPluginifiedHolderMeta.Pluginifiable("agent", agentType, sm), pluginId, rootObject, projectKey, pluginUsages);
                }
            }
        } else if (sm.savedModelType == SavedModel.SavedModelType.STRUCTURED_AGENT) {
            SavedModel.SavedModelInlineVersion version = SavedModelsAgentsBaseService.getActiveOrLatestInlineVersion(sm);
            if (version != null && version.structuredAgentSettings != null) {
                // Only custom blocks of a structured agent are checked; their element type is
                // built by prefixing "Custom_", matching the name the blocks registry is queried
                // with.
                for (SavedModel.BlocksGraphBlock block : version.structuredAgentSettings.blocks) {
                    if (block instanceof SavedModel.CustomBlock customBlock) {
                        // Same prefix rule as agents: with plugin id "foo", component
                        // "blocks_graph_block_foo_a" matches, while "blocks_graph_block_foobar_a"
                        // does not.
                        if (customBlock.componentId.startsWith("blocks_graph_block_" + pluginId + "_")) {
                            getUsages(new IPluginifiedHolderMeta.Pluginifiable("agentBlock", "Custom_" + customBlock.componentId, customBlock), pluginId, rootObject, projectKey, pluginUsages);
                        }
                    }
                }
            }
        }

        // Runs for every agent kind after the type-specific checks above, so an agent can report
        // both its own component and its guardrails.
        if (sm.savedModelType.isAgent()) {
            SavedModel.SavedModelInlineVersion version = SavedModelsAgentsBaseService.getActiveOrLatestInlineVersion(sm);
            if (version != null) {
                List<GuardrailsPipelineSettings.GuardrailsPipelineElement> guardrails = version.guardrailsPipelineSettings.guardrails;
                getGuardrailsUsages(guardrails, pluginId, rootObject, projectKey, pluginUsages);
            }
        }

    }

    /**
     * Get the usages starting from an Agent tool.
     * <em>Does not manage transactions</em>.
     */
    private void getAgentToolUsages(AgentTool agentTool, String pluginId, Object rootObject, String projectKey, PluginUsages pluginUsages) throws IOException {
        // Agent tool types of this plugin share the prefix "Custom_agent_tool_" plus plugin id
        // plus underscore; tools of other plugins and built-in tools are not resolved at all.
        if (agentTool.type.startsWith("Custom_agent_tool_" + pluginId + "_")) {
            getUsages(new IPluginifiedHolderMeta.Pluginifiable("agentTool", agentTool.type, agentTool), pluginId, rootObject, projectKey, pluginUsages);
        }
    }

    /**
     * Get the usages starting from a PromptStudio.
     * <em>Does not manage transactions</em>.
     */
    private void getPromptStudioUsages(PromptStudio promptStudio, String pluginId, PromptStudio rootObject, String projectKey, PluginUsages pluginUsages) throws IOException {
        // Each prompt contributes its own guardrails, all attributed to the prompt studio passed
        // as root.
        for (PromptStudio.PromptStudioPrompt prompt : promptStudio.prompts) {
            List<GuardrailsPipelineSettings.GuardrailsPipelineElement> guardrails = prompt.prompt.guardrailsPipelineSettings.guardrails;
            getGuardrailsUsages(guardrails, pluginId, rootObject, projectKey, pluginUsages);
        }
    }

    /**
     * Get the usages starting from an LLM connection.
     * <em>Does not manage transactions</em>.
     */
    private void getConnectionUsages(DSSConnection connection, String pluginId, Object rootObject, PluginUsages pluginUsages) throws IOException {
        // Connections of other classes have no guardrails pipeline and add nothing; the usage is
        // recorded with a null project key and the connection name as object id.
        if (connection instanceof AbstractLLMConnection) {
            List<GuardrailsPipelineSettings.GuardrailsPipelineElement> guardrails = ((AbstractLLMConnection) connection).getLLMConnectionParams().guardrailsPipelineSettings.guardrails;
            getGuardrailsUsages(guardrails, pluginId, rootObject, null, pluginUsages);
        }
    }

    /**
     * Get the usages for a list of guardrails.
     * <em>Does not manage transactions</em>.
     */
    private void getGuardrailsUsages(List<GuardrailsPipelineSettings.GuardrailsPipelineElement> guardrails, String pluginId, Object rootObject, String projectKey, PluginUsages pluginUsages) throws IOException {
        // The type prefix filter avoids registry lookups for guardrails of other plugins; only
        // matching ones are resolved and checked for ownership.
        for (GuardrailsPipelineSettings.GuardrailsPipelineElement guardrail : guardrails) {
            if (guardrail.type.startsWith("Custom_guardrail_" + pluginId + "_")) {
                getUsages(new IPluginifiedHolderMeta.Pluginifiable("guardrail", guardrail.type, guardrail), pluginId, rootObject, projectKey, pluginUsages);
            }
        }
    }

    /**
     * Get the usages for a recipe.
     */
    private void getRecipeUsages(SerializedRecipe recipe, String pluginId, Object rootObject, String projectKey, PluginUsages pluginUsages) throws IOException {
        // The generic pass first covers the recipe type itself and its nested pluginifiables; the
        // prompt-specific pass below only adds guardrails.
        getUsages(recipe, pluginId, rootObject, projectKey, pluginUsages);

        // Specific case to retrieve Prompt Recipe guardrails
        if (Objects.equals(recipe.type, "prompt")) {
            String payload;
            // The payload is read inside the attached transaction when there is one, otherwise in
            // a short read transaction, following the same rule as the listing helpers.
            if (TransactionContext.hasAttachedTransaction()) {
                payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            } else {
                try (Transaction t = transactionService.beginRead()) {
                    payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
                }
            }
            // An empty or missing payload means no guardrails to read; a payload that cannot be
            // parsed throws, which the calling loop logs for this recipe.
            if (StringUtils.isNotBlank(payload)) {
                PromptRecipePayloadParams params = JSON.parse(payload, PromptRecipePayloadParams.class);
                List<GuardrailsPipelineSettings.GuardrailsPipelineElement> guardrails = params.prompt.guardrailsPipelineSettings.guardrails;
                // Guardrail usages found here are attributed to the recipe itself.
                getGuardrailsUsages(guardrails, pluginId, recipe, projectKey, pluginUsages);
            }
        }

    }

    /**
     * Get the usages for a lambda service
     */
    private void getLambdaServicesUsages(LambdaService ls, String pluginId, Object rootObject, String projectKey, PluginUsages pluginUsages) {
        // Only standard prediction and clustering endpoints refer to a saved model; other endpoint
        // types are skipped without being inspected.
        for (DSSLambdaEndpointConfig endpoint : ls.endpoints) {
            if (endpoint.type == LambdaEndpointConfig.EndpointType.STD_PREDICTION || endpoint.type == LambdaEndpointConfig.EndpointType.STD_CLUSTERING) {
                String modelRef = ((DSSPredictionEndpointConfig) endpoint).modelRef;
                if (StringUtils.isBlank(modelRef)) continue;
                // The model reference is resolved relative to the lambda service's own project,
                // while the usage is recorded under the scanned project key.
                AnyLoc modelLoc = AnyLoc.resolveSmart(ls.projectKey, modelRef);
                try {
                    SavedModel sm = getSavedModelFromLoc_autTxn(modelLoc);
                    getSavedModelsUsages(sm, pluginId, rootObject, projectKey, pluginUsages);
                } catch (Exception e) {
                    logger.warnV(e, "Unable to list saved model '%s' usage", modelLoc.getFullName());
                }
            }
        }
    }

    /**
     * Get the usages starting from full model id
     * <em>Does not manage transactions</em>.
     */
    private void getFullModelIdUsages(FullModelId fmi, String pluginId, Object rootObject, String projectKey, PluginUsages pluginUsages) throws IOException {
        // Null stays as the marker for "nothing to report" when the model's plugins cannot be
        // listed, so a bad model id ends the method quietly after an info log.
        Map<String, MLPluginsService.PluginInfo> usedPlugins = null;
        try {
            usedPlugins = mlPluginsService.getUsedPlugins(fmi);
        } catch (IllegalArgumentException e) {
            logger.info("Unable to list fmi '" + fmi + "' usages", e);
        }
        // Only the entry for the scanned plugin is used; models relying solely on other plugins
        // return here.
        if (usedPlugins == null || !usedPlugins.containsKey(pluginId)) return;
        getUsagesFromMLPlugins(usedPlugins.get(pluginId),  pluginId, rootObject, projectKey, pluginUsages);
    }

    private void getUsagesFromMLPlugins(MLPluginsService.PluginInfo pluginInfo, String pluginId, Object rootObject, String projectKey, PluginUsages pluginUsages) throws IOException {
        // Each custom algo id is resolved to its loaded desc and wrapped as an "algo"
        // pluginifiable; the generic overload then looks it up again by type and checks its owner.
        for (String algoId : pluginInfo.customAlgos) {
            LoadedCustomPythonPredictionAlgoDesc desc = customPythonPredictionAlgoService.get(pluginId, algoId);
            getUsages(new IPluginifiedHolderMeta.Pluginifiable("algo", desc.getType(), desc), pluginId, rootObject, projectKey, pluginUsages);
        };

        // Preprocessors follow the same path as algos, with the "preprocessor" object type.
        for (String preprocessorId : pluginInfo.customPreprocessors) {
            LoadedCustomPythonPreprocessorDesc desc = customPythonPreprocessorService.get(pluginId, preprocessorId);
            getUsages(new IPluginifiedHolderMeta.Pluginifiable("preprocessor", desc.getType(), desc), pluginId, rootObject, projectKey, pluginUsages);
        };

    }

    /**
     * Wrapper around {@link ExploresService#getUnsafe(String, String)}
     * <em>Does not manage transactions</em>.
     */
    private DatasetExploreSettings getDatasetExploreSettings(String projectKey, String datasetSmartName) throws IOException {
        // Needs a transaction from the caller; the per-project scan opens one around all webapp
        // lookups for a dataset.
        return exploresService.getUnsafe(projectKey, datasetSmartName);
    }

    /**
     * Get the usages for a webapp
     * <em>Does not manage transactions</em>.
     */
    private void getWebappExploreUsage(String projectKey, LoadedCustomWebApp webApp, SerializedDataset dataset, PluginUsages pluginUsages) throws IOException {
        // The dataset may belong to another project when it is exposed, so its location is built
        // from its own project key and named relative to the scanned project.
        AnyLoc loc = new AnyLoc(dataset.projectKey, dataset.name);
        DatasetExploreSettings dsExploreSettings = getDatasetExploreSettings(projectKey, loc.getSmartName(projectKey));
        for (DatasetExploreSettings.DatasetChart dsChart : dsExploreSettings.charts) {
            // A chart counts only when it is a webapp chart whose webapp type equals this webapp's
            // type; charts without a definition are skipped.
            if (dsChart.def != null && ChartType.webapp == dsChart.def.type && StringUtils.equals(dsChart.def.webAppType, webApp.webappType)) {
                // The owner plugin id is passed instead of the scanned id; both are equal since
                // the per-project scan filtered webapps by owner, and the dataset is recorded as
                // root.
                getUsages(webApp, webApp.getOwnerPluginId(), dataset, projectKey, pluginUsages);
            }
        }
    }

    /**
     * Get the usages for a virtual webapp.
     */
    private void getVirtualWebappUsage(String projectKey, String pluginId, PluginUsages pluginUsages) throws IOException {
        // The cached suppliers list saved models and managed folders at most once for the whole
        // project, no matter how many webapp roles ask for them.
        var savedModelSupplier = new CachedListSupplier<SavedModel>(() -> listSavedModels_autoTxn(projectKey));
        var managedFolderSupplier = new CachedListSupplier<ManagedFolder>(() -> listManagedFolders_autoTxn(projectKey));
        // All custom webapps are listed, not only this plugin's; ownership is checked later by the
        // generic overload, which records usages only for the scanned plugin.
        List<LoadedCustomWebApp> webApps = customWebAppsService.list().stream().toList();
        interruptableLoop(() -> webApps, AbstractElementLoadedDesc::getId, curWebApp -> {
            // A webapp without roles cannot attach to project objects and is skipped; roles of
            // types other than saved model or managed folder are ignored.
            if (!CollectionUtils.isEmpty(curWebApp.desc.roles)) {
                for (CustomWebAppDesc.WebAppRole r : curWebApp.desc.roles) {
                    if (ITaggingService.TaggableType.SAVED_MODEL == r.type) {
                        interruptableLoop(savedModelSupplier, SavedModel::getName, sm -> {
                            // An empty role content type matches every object, otherwise the
                            // object's content type must start with it; a role value "prediction"
                            // matches a model whose content type starts with "prediction".
                            if (StringUtils.isEmpty(r.contentType) || StringUtils.startsWith(sm.contentType, r.contentType)) {
                                getUsages(curWebApp, pluginId, sm, projectKey, pluginUsages);
                            }
                        });
                    } else if (ITaggingService.TaggableType.MANAGED_FOLDER == r.type) {
                        interruptableLoop(managedFolderSupplier, ManagedFolder::getName, mf -> {
                            if (StringUtils.isEmpty(r.contentType) || StringUtils.startsWith(mf.contentType, r.contentType)) {
                                getUsages(curWebApp, pluginId, mf, projectKey, pluginUsages);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Get usages of an object.
     *
     * @param rootObject used to fill the PluginUsage, the object holding the usage (dataset, recipe, notebook...). Can be an TaggableObject
     * @param projectKey nullable (when {@code root} is a Cluster)
     */
    private void getUsages(Object object, String pluginId, Object rootObject, String projectKey, PluginUsages toFill) throws IOException {
        // Central recursive step: a plugin-owned meta yields one usage, a holder meta is expanded
        // into its pluginifiables, and the two checks are independent, so one meta can do both.
        Object meta = getMeta(object);
        if (meta instanceof IPluginifiedMeta pluginifiedMeta) {
            IElementLoadedDesc desc = pluginifiedMeta.getLoadedDesc();
            // Ownership compares the loaded desc's owner with the scanned id; elements built into
            // the platform have no loaded desc and are never reported.
            if (desc != null && StringUtils.equals(pluginId, desc.getOwnerPluginId())) {
                toFill.usages.add(makeUsage(desc.getType(), desc.getId(), desc.getFolderName(), rootObject, projectKey));
            }
        }
        if (meta instanceof IPluginifiedHolderMeta pluginifiedHolderMeta) {
            String payload;
            // Only recipes supply a stored payload to their holder meta; every other object,
            // including nested pluginifiables, is expanded with a null payload.
            if (object instanceof SerializedRecipe) {
                if (TransactionContext.hasAttachedTransaction()) {
                    payload = recipesDAO.getPayloadOrNull(((SerializedRecipe) object).getProjectKey(), ((SerializedRecipe) object).getId());
                } else {
                    try (Transaction t = transactionService.beginRead()) {
                        payload = recipesDAO.getPayloadOrNull(((SerializedRecipe) object).getProjectKey(), ((SerializedRecipe) object).getId());
                    }
                }
            } else {
                payload = null;
            }
            try {
                // Each nested pluginifiable is passed back through this method with the same root
                // and project, so usages deep in a dataset or scenario are still attributed to it.
                for (IPluginifiedHolderMeta.Pluginifiable subObject : pluginifiedHolderMeta.getPluginifiables(object, payload)) {
                    getUsages(subObject, pluginId, rootObject, projectKey, toFill);
                }
            } catch (UnavailableTypeException ute) {
                MissingType missingType = new MissingType(ute.missingType, getCategoryName(object), projectKey, getObjectId(object), ute.missingPluginId);
                logger.warnV("Found missing type %s for %s %s in project %s", missingType.missingType, missingType.objectType, missingType.objectId, projectKey);
                toFill.missingTypes.add(missingType);
            }
        }
    }

    /**
     * Builds one usage from an element's type, id and folder name, then fills the container fields
     * according to the kind of root; roots of other kinds leave them null.
     */
    private PluginUsage makeUsage(String elementType, String elementId, String elementKind, Object rootObject, String contextProjectKey) {
        PluginUsage usage = new PluginUsage();
        usage.elementType = elementType;
        // The kind is cut at the first slash when that slash is not the first character:
        // "myplugin/python-lib" becomes "myplugin", while "/x" and "myplugin" stay unchanged.
        if (elementKind.indexOf('/') > 0) {
            usage.elementKind = elementKind.substring(0, elementKind.indexOf('/'));
        } else {
            usage.elementKind = elementKind;
        }
        // Taggable roots use the scan's project key rather than the object's own one, with the
        // object named relative to that project, so exposed datasets are listed under the scanning
        // project.
        if (rootObject instanceof TaggableObjectsService.TaggableObject taggableObject) {
            AnyLoc loc = new AnyLoc(taggableObject.getProjectKey(), taggableObject.getId());
            usage.projectKey = contextProjectKey;
            usage.objectId = loc.getSmartName(contextProjectKey);
            usage.objectType = ((TaggableObjectsService.TaggableObject) rootObject).getTaggableType().name();
        }
        // Clusters, connections, standards checks and templates are instance-wide roots, so their
        // usages always carry a null project key.
        if (rootObject instanceof Cluster cluster) {
            usage.projectKey = null;
            usage.objectId = cluster.id;
            usage.objectType = "CLUSTER";
        }
        if (rootObject instanceof DSSConnection connection) {
            usage.projectKey = null;
            usage.objectId = connection.name;
            usage.objectType = "CONNECTION";
        }
        if (rootObject instanceof ProjectStandardsCheck check) {
            usage.projectKey = null;
            usage.objectId = getObjectId(check);
            usage.objectType = getCategoryName(check);
        }
        if (rootObject instanceof CodeStudioTemplate template) {
            // Templates are the only root for which elementId, label, display type and owner are
            // recorded; other roots leave those fields null.
            usage.elementId = elementId;
            usage.projectKey = null;
            usage.objectId = template.id;
            usage.objectType = ITaggingService.TaggableType.CODE_STUDIO_TEMPLATE.name();
            // A blank template label is shown as "Untitled".
            usage.objectLabel = StringUtils.defaultIfBlank(template.getLabel(), "Untitled");
            usage.objectDisplayType = template.type;
            usage.objectOwner = template.owner;
        }
        return usage;
    }

    /**
     * For some component types, the usage of the exporter is recorded as a format.
     * Also, if the export is towards a dataset, the component isn't part of the exporters framework.
     * This helpers transforms an export parameters configuration into the the relevant "component".
     * @param components component list to append to
     * @param exportParams export parameters
     */
    public static void addExporterComponentToList(List<IPluginifiedHolderMeta.Pluginifiable> components, ExportParams exportParams) {
        // Custom managed destinations are always recorded as an exporter component.
        if (exportParams.destinationType == ExportParams.ExportDestinationType.CUSTOM_MANAGED) {
            components.add(new IPluginifiedHolderMeta.Pluginifiable("exporter", exportParams.exporterType, exportParams.config));
        } else if (exportParams.destinationType != ExportParams.ExportDestinationType.DATASET) {
            // There is no format for custom exports
            if (StringUtils.isNotBlank(exportParams.exporterType)) {
                // For other non-dataset destinations a named exporter type wins; with a blank
                // exporter type the usage is recorded as the output format type, with its params.
                components.add(new IPluginifiedHolderMeta.Pluginifiable("exporter", exportParams.exporterType, exportParams.config));
            } else {
                components.add(new IPluginifiedHolderMeta.Pluginifiable("format", exportParams.format.type, exportParams.format.params));
            }
        }
    }

    /**
     * Flat record of one usage: the plugin element that is used, and the object that uses it.
     */
    public static class PluginUsage {
        // Component information
        public String elementKind;
        public String elementType;
        public String elementId;
        public String elementLabel;

        // Container information
        public String objectType;
        public String projectKey;
        public String objectId;
        public String objectLabel;
        public String objectDisplayType;
        public String objectOwner;

        /**
         * Identity covers element kind and type plus object type, id and project; two usages
         * differing only in element id, labels, display type or owner are the same set entry.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this)
                return true;
            else if (other instanceof PluginUsage) {
                var castedOther = (PluginUsage) other;
                return Objects.equals(elementKind, castedOther.elementKind)
                        && Objects.equals(elementType, castedOther.elementType)
                        && Objects.equals(objectType, castedOther.objectType)
                        && Objects.equals(objectId, castedOther.objectId)
                        && Objects.equals(projectKey, castedOther.projectKey);
            } else
                return false;
        }

        @Override
        public int hashCode() {
            // Built from the same five fields as equals, so deduplication in the HashSet stays
            // consistent.
            return Objects.hash(elementKind, elementType, objectType, objectId, projectKey);
        }
    }

    /**
     * Records an object whose plugin type could not be resolved, with the type name and the plugin
     * id carried by the exception.
     */
    public static class MissingType {
        public final String missingType;
        public final String objectType;
        public final String projectKey;
        public final String objectId;
        public final String pluginId;

        public MissingType(String missingType, String objectType, String projectKey, String objectId, String pluginId) {
            super();
            this.missingType = missingType;
            this.objectType = objectType;
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.pluginId = pluginId;
        }

        /**
         * The plugin id is left out of equality, so two reports of the same type on the same
         * object collapse into one entry even if their plugin ids differ.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            else if (other instanceof MissingType castedOther) {
                return Objects.equals(missingType, castedOther.missingType)
                        && Objects.equals(objectType, castedOther.objectType)
                        && Objects.equals(objectId, castedOther.objectId)
                        && Objects.equals(projectKey, castedOther.projectKey);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(missingType, objectType, objectId, projectKey);
        }
    }

    /**
     * Both sets are hash sets, so repeated findings, for example the same algo across many
     * completed models, are stored once.
     */
    public static class PluginUsages {
        public Set<PluginUsage> usages = Sets.newHashSet();
        public Set<MissingType> missingTypes = Sets.newHashSet();

        public static class PluginUsagesStatistics {
            public int projectCount = 0;
            public int usedElemCount = 0;
            public int objectAnalysisErrors = 0;
        }

        /**
         * Derives the counts on each call from the current sets; the missing type count is set
         * before the early return, so it is reported even with no usages.
         */
        public PluginUsagesStatistics getStatistics() {
            PluginUsagesStatistics ret = new PluginUsagesStatistics();
            ret.objectAnalysisErrors = this.missingTypes.size();
            if (this.usages.isEmpty()) {
                return ret;
            }

            Set<String> projectIds = new HashSet<>();
            Set<String> usedElemTypes = new HashSet<>();
            for (PluginUsage usage : this.usages) {
                // Usages with a null project key, such as cluster or connection usages, all count
                // together as one entry in projectIds, as a HashSet accepts one null.
                projectIds.add(usage.projectKey);
                // Counts distinct element types, so two usages of the same component in different
                // objects count once.
                usedElemTypes.add(usage.elementType);
            }

            ret.projectCount = projectIds.size();
            ret.usedElemCount = usedElemTypes.size();
            return ret;
        }

    }

    /**
     * Returns the step wrapped with an unavailable item for the first custom Python check whose
     * check type was not resolved; later rules are not examined, and null means all are available.
     */
    public static StepMeta.UnavailableStepInfo checkChecks(List<? extends DataQualityRule> rules, Step step) {
        for (DataQualityRule check : rules) {
            if (check instanceof CustomPythonCheck customPythonCheck) {
                if (null == customPythonCheck.checkType) {
                    // The unavailable item uses the object type "custom_python" and the check's
                    // own type string.
                    return new StepMeta.UnavailableStepInfo(step, UnavailablePluginItemInfo.fromObjectTypeAndType("custom_python", customPythonCheck.type));
                }
            }
        }
        return null;
    }

    /**
     * @return an UnavailableStepInfo if this step uses an unavailable plugin item, null otherwise.
     */
    public StepMeta.UnavailableStepInfo checkFlowComputableSpecs(String projectKey, Step step, List<FlowComputableSpecification> flowComputableSpecs) throws Exception {
        for (FlowComputableSpecification spec : flowComputableSpecs) {
            // The object may be null or of a kind handled by neither branch below, in which case
            // the specification is treated as available.
            Object object = spec.getObjectOrNull(projectKey, datasetsDAO, managedFolderDAO, savedModelsDAO, modelEvaluationStoresDAO, retrievableKnowledgeDAO);
            UnavailablePluginItemInfo unavailablePluginItemInfo = null;

            if (object instanceof Dataset) {
                unavailablePluginItemInfo = checkDataset(((Dataset) object).getModel());
            } else if (object instanceof ManagedFolder) {
                unavailablePluginItemInfo = checkManagedFolder((ManagedFolder) object);
            }

            if (unavailablePluginItemInfo != null) {
                return new StepMeta.UnavailableStepInfo(step, unavailablePluginItemInfo);
            }
        }
        return null;
    }

    /**
     * Only folders whose type starts with "fsprovider" are checked; looking the type up in the
     * registry throws when its provider cannot be found.
     */
    public UnavailablePluginItemInfo checkManagedFolder(ManagedFolder object) {
        if (object.type.startsWith("fsprovider")) {
            try {
                CustomFSProviderBuildersRegistry.get(object.type);
            } catch (UnavailableDSSObjectException e) {
                logger.error("Unavailable " + object.type, e);
                // The info carried by the exception is returned as is; a successful lookup falls
                // through to null.
                return e.unavailableStepInfo;
            }
        }
        return null;
    }

    /**
     * Expands the dataset's pluginifiables without a payload and returns the first one that
     * getPluginifiableMeta reports as unavailable, or null when every one resolves.
     */
    public UnavailablePluginItemInfo checkDataset(SerializedDataset serializedDataset) {
        DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(serializedDataset.getSubtype());
        List<IPluginifiedHolderMeta.Pluginifiable> pluginifiables = meta.getPluginifiables(serializedDataset, null);
        for (IPluginifiedHolderMeta.Pluginifiable pluginifiable : pluginifiables) {
            Object pMeta = getPluginifiableMeta(pluginifiable);
            if (pMeta instanceof UnavailablePluginItemInfo)
                return (UnavailablePluginItemInfo) pMeta;
        }
        return null;
    }

    /**
     * Exposes the same DAO-backed lookup as checkFlowComputableSpecs, for callers that only need
     * the resolved object.
     */
    public Object getFlowComputableSpecObject(String projectKey, FlowComputableSpecification fcs) throws Exception {
        return fcs.getObjectOrNull(projectKey, datasetsDAO, managedFolderDAO, savedModelsDAO, modelEvaluationStoresDAO, retrievableKnowledgeDAO);
    }

    /*
     * A CachedSupplier address a not so simple problem : let's say we have that pseudo code to parse a list of savedModels and
     * a list of manageFolders :
     *
     *     for (var sm : savedModelsSupplier.get()) {
     *         for (var mf : managedFoldersSupplier.get()) {
     *             // actual processing code
     *         }
     *     }
     * It would result in a listManagedFolders_autoTxn() call per savedModel (or the reverse, one listSavedModels_autoTxn() call per manageFolder).
     * To prevent this from happening, we use a simple cache for such call.
     */
    private static class CachedListSupplier<R> implements ExceptionUtils.ThrowingSupplier<List<R>, Exception> {
        @Nullable
        List<R> result;
        ExceptionUtils.ThrowingSupplier<List<R>, Exception> supplier;

        CachedListSupplier(ExceptionUtils.ThrowingSupplier<List<R>, Exception> supplier) {
            this.supplier = supplier;
        }

        void init() {
            try {
                this.result = supplier.get();
            } catch (Exception e) {
                logger.error("Error building an iterable for an interruptable loop", e);
                // Logged with the same message as interruptableLoop, then replaced by an immutable
                // empty list, so later loops over this supplier iterate over nothing instead of
                // failing again.
                this.result = List.of();
            }
        }

        public List<R> get() {
            // Note : not thread safe.
            if (this.result == null) {
                this.init();
            }
            // postcondition : result is a non-null list.
            return this.result;
        }
    }
}
