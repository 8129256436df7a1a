/*
 * Builds one project's detailed usage report by scanning its recipes, datasets, analyses,
 * explores, worksheets, scenarios, API services, notebooks, labeling tasks, agent reviews,
 * webapps, dashboards, insights, wiki, libraries, code studios, settings and badges.
 * makeDetailedProjectReport first collects recipe inputs and outputs into sets, which makeDatasets
 * later uses to classify each dataset. One FilterReportBuilder is passed through recipes,
 * analyses, explores, worksheets, dashboards and insights, and is turned into the filters section
 * only after all of them have run. Most sections have their own try/catch that logs a warning, so
 * a failing section keeps its report defaults while later sections still run.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.activity.filterutils.FilterReportBuilder;
import com.daltetra.dip.activity.filterutils.FilterTraverser;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.badges.ProjectBadges;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioTemplateParams;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ProjectBadgesDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.eda.worksheets.WorksheetsDAO;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.eda.StatsTestRecipeMeta;
import com.daltetra.dip.recipes.eda.StatsTestRecipePayloadParams;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collaborators are field-injected and filled by the constructor, so an instance is usable only
 * once that autowiring call has returned.
 */
public class ProjectUsageSummaryBuilder {
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ScenariosDAO scenariosDAO;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private LambdaServicesDAO lambdaServicesDAO;
    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired private LabelingTasksCRUDService labelingTasksCRUDService;
    @Autowired private IJupyterService jupyterService;
    @Autowired private InsightsDAO insightsDAO;
    @Autowired private DashboardsDAO dashboardsDAO;
    @Autowired private WorksheetsDAO worksheetsDAO;
    @Autowired private ArticlesDAO articlesDAO;
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired private AppsService appsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ExploresService exploresService;
    @Autowired private CodeStudioObjectsDAO codeStudioObjectsDAO;
    @Autowired private CodeStudioTemplatesDAO codeStudioTemplatesDAO;
    @Autowired private ProjectBadgesDAO projectBadgesDAO;
    @Autowired private AgentReviewsDAO agentReviewsDAO;
    @Autowired private AgentReviewService agentReviewService;
    @Autowired private WebAppsDAO webAppsDAO;

    /**
     * One traverser instance serves every filter walk made by this builder, across all sections of
     * a report.
     */
    private FilterTraverser filterTraverser = new FilterTraverser();
    /**
     * Shared helper for most sections; makeDatasets declares its own local instance with the same
     * name, which hides this field there.
     */
    private UsageSummaryBuilderUtils usbu = new UsageSummaryBuilderUtils();

    public ProjectUsageSummaryBuilder() {
        // The builder is created with new, so its @Autowired fields stay null until this call
        // injects them from the Spring context.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Both lookup arguments may be null; when they are, instance counts and code-studio block
     * types are computed per call by scanning projects or loading templates, otherwise the
     * precomputed values are read. Exceptions from the recipe scan, makeDatasets, makeRecipes, the
     * library read and the project load are not caught here and end the whole report.
     */
    public UsageSummaryModel.ProjectDetailedReport makeDetailedProjectReport(
            String projectKey,
            GlobalUsageSummaryBuilder.@Nullable ApplicationInstanceInfoByAppId applicationInstanceInfoByAppId,
            GlobalUsageSummaryBuilder.@Nullable CodeStudioTemplateInfoById codeStudioTemplateInfoById) throws Exception {
        UsageSummaryModel.ProjectDetailedReport spr = new UsageSummaryModel.ProjectDetailedReport();
        // The report carries the MD5 hex digest of the key (32 lowercase hex characters), never
        // the key itself.
        spr.id = DigestUtils.md5Hex(projectKey);

        // Full names of every dataset read or written by a recipe; being sets, a dataset used by
        // several recipes is stored once.
        Set<String> inputObjects = new HashSet<>();
        Set<String> outputObjects = new HashSet<>();
        // Maps another project's key to the names of its datasets that this project's recipes
        // read; filled only when the resolved project differs from projectKey.
        Map<String, Set<String>> sharedInputObjects = new HashMap<>();
        for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
            for (SerializedRecipe.InputRole irole : sr.getInputsUnsafe().values()) {
                for (SerializedRecipe.RecipeInput rinput : irole.items) {
                    // References are resolved relative to projectKey, so a ref that points into
                    // another project yields that project's key, which the check below relies on.
                    DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, rinput.ref);
                    inputObjects.add(loc.getFullName());
                    if(!loc.getProjectKey().equals(projectKey)) {
                        sharedInputObjects.computeIfAbsent(loc.getProjectKey(), pk-> new HashSet<>()).add(loc.getName());
                    }
                }
            }
            for (SerializedRecipe.OutputRole orole : sr.getOutputsUnsafe().values()) {
                for (SerializedRecipe.RecipeOutput routput : orole.items) {
                    // Outputs are only collected as full names; no foreign-project check is made
                    // for them.
                    outputObjects.add(DatasetLocUtils.resolveSmart(projectKey, routput.ref).getFullName());
                }
            }
        }

        // Any kind of filter - we'll add them as we go to multiple reports
        FilterReportBuilder filterReportBuilder = new FilterReportBuilder();

        // Datasets
        spr.datasets = makeDatasets(projectKey, inputObjects, outputObjects, sharedInputObjects, filterReportBuilder);

        // Recipes
        spr.recipes = makeRecipes(projectKey, filterReportBuilder);

        // Shaker recipes
        spr.shakerRecipes = makeShakerRecipes(projectKey);

        // Charts
        spr.charts = makeCharts(projectKey);

        // Analyses
        spr.analysis = makeAnalysis(projectKey, filterReportBuilder);

        // Explores (step 1 of filters)
        try {
            // The try wraps the whole loop, so an exception on one explore also skips every
            // explore after it; the same holds for each list loop below.
            for (DatasetExploreSettings exploreSettings : exploresService.listExploresForProjectUnsafe(projectKey)) {
                filterTraverser.traverseFilters(filterReportBuilder, exploreSettings);
            }
        } catch (Throwable t) {
            logger.warn("Failed to add explore filter usage:" + ExceptionUtils.getMessageWithCauses(t));
        }
        // Worksheets (step 2 of filters)
        try {
            for (Worksheet worksheet : worksheetsDAO.listUnsafe(projectKey)) {
                filterTraverser.traverseFilters(filterReportBuilder, worksheet);
            }
        } catch (Throwable t) {
            logger.warn("Failed to add worksheet filter usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // Scenarios
        try {
            for (Scenario sc : scenariosDAO.listUnsafe(projectKey)) {
                // Each scenario is accumulated into the shared spr.scenarios section by the
                // helper.
                usbu.summarizeScenario(spr.scenarios, sc);
            }
        } catch (Throwable t) {
            logger.warn("Failed to summarize scenarios usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // API services
        try {
            for (LambdaService sc : lambdaServicesDAO.listUnsafe(projectKey)) {
                usbu.summarizeAPIService(spr.apiServices, sc);
            }
        } catch (Throwable t) {
            logger.warn("Failed to summarize lambdas usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // SQL notebooks
        try {
            for (SQLNotebook nbk : sqlNotebooksDAO.listUnsafe(projectKey)) {
                // notebooksByType is shared by SQL, search and Jupyter notebooks, so equal
                // language keys from different notebook kinds add up in one entry.
                spr.notebooks.nbSqlNotebooks++;
                inc(spr.notebooks.notebooksByType, nbk.language.toString());
            }
        } catch (Throwable t) {
            logger.warn("Failed to summarize SQL notebooks usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // Search notebooks
        try {
            for (SearchNotebook nbk : searchNotebooksDAO.listUnsafe(projectKey)) {
                spr.notebooks.nbSearchNotebooks++;
                inc(spr.notebooks.notebooksByType, nbk.language);
            }
        } catch (Throwable t) {
            logger.warn("Failed to summarize Search notebooks usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // Labeling tasks
        try {
            for (LabelingTask task : labelingTasksCRUDService.listAllUnsafe(projectKey)) {
                spr.labelingTasks.nbLabelingTasks++;
                // Counts tasks per type name, keyed by the enum's toString value.
                inc(spr.labelingTasks.nbLabelingTasksByTpe, task.type.toString());
            }
        } catch (Throwable t) {
            logger.warn("Failed to summarize Labeling tasks:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // Agent Reviews
        try {
            // The helper fills spr.agentReviews in place from projectKey; a failure leaves
            // whatever it had already written.
            usbu.fillAgentReviewsReport(spr.agentReviews, projectKey);
        } catch (Throwable t) {
            logger.warn("Failed to summarize agent reviews:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // Webapps
        try {
            // The webapp list read here is read again later for the code-studio webapp count.
            usbu.summarizeWebAppsUsage(webAppsDAO.listUnsafe(projectKey), spr.webapps);
        } catch (Throwable t) {
            logger.warn("Failed to summarize webapps usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // Jupyter notebooks
        try {
            // Listing runs with a context from DSSAuthCtx.newNone() instead of a caller's context.
            for (JupyterUtils.JupyterNotebookListEntry nbk : jupyterService.listUnsafe(DSSAuthCtx.newNone(), projectKey)) {
                spr.notebooks.nbJupyterNotebooks++;
                inc(spr.notebooks.notebooksByType, nbk.language);
            }
        } catch (Throwable t) {
            logger.warn("Failed to summarize jupyter usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // Filled by summarizeDashboards and then read by summarizeInsights, so dashboards must be
        // processed before insights; if the dashboard loop fails partway, insights see a partial
        // set.
        Set<String> dashboardInsights = new HashSet<>();
        // Dashboards
        try {
            for (Dashboard dashboard : dashboardsDAO.listUnsafe(projectKey)) {
                // The helper takes a list of target sections; here it gets a one-element list
                // holding this project's section.
                usbu.summarizeDashboards(dashboard, Collections.singletonList(spr.dashboards), projectKey, dashboardInsights);
                filterTraverser.traverseFilters(filterReportBuilder, dashboard);
            }
        } catch (Throwable t) {
            logger.warn("Failed to summarize dashboards usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // Insights
        try {
            for (Insight insight : insightsDAO.listUnsafe(projectKey)) {
                usbu.summarizeInsights(insight, dashboardInsights, Collections.singletonList(spr.insights));
                filterTraverser.traverseFilters(filterReportBuilder, insight);
            }
        } catch (Throwable t) {
            logger.warn("Failed to summarize insights usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // Wiki
        try {
            // Both counters are local and copied to the report only after the loop completes, so a
            // failure mid-loop leaves the wiki section untouched.
            int articleCount = 0;
            int nonEmptyArticleCount = 0;
            for (Article article : articlesDAO.listUnsafe(projectKey)) {
                articleCount++;
                // An article whose payload is null, empty or whitespace only counts as an article
                // but not as a non-empty one.
                if (StringUtils.isNotBlank(articlesDAO.getPayloadOrNull(projectKey, article.id))) {
                    nonEmptyArticleCount++;
                }
            }
            // With no articles the wiki fields keep their model defaults instead of being set to
            // zero.
            if (articleCount > 0) {
                spr.wiki.nbArticles = articleCount;
                spr.wiki.nbNonEmptyArticles = nonEmptyArticleCount;
            }
        } catch (Throwable t) {
            logger.warn("Failed to summarize wiki usage:" + ExceptionUtils.getMessageWithCauses(t));
        }

        // Project libraries
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile libDir = new RelFile("projects", projectKey, "lib");
        if (t.isDirectory(libDir)) {
            List<RelFile> libraryFiles = t.listRecursive(libDir);
            // Only files beyond the first 4 are counted
            if (libraryFiles.size() > 4) {
                spr.libraries.nbFiles += libraryFiles.size() - 4;
            }
        }
        // The four counters below add the sizes of the lists in external-libraries.json; imports
        // count only the non-null entries returned by getNonNullLibrariesFromProjects.
        DSSGitModel.ExternalLibraries el = t.readObjectDefaultUnsafe(new RelFile("projects", projectKey, "lib", "external-libraries.json"),
                DSSGitModel.ExternalLibraries.class);
        spr.libraries.nbGitRefs += el.gitReferences.size();
        spr.libraries.nbPythonRoots += el.pythonPath.size();
        spr.libraries.nbRRoots += el.rsrcPath.size();
        spr.libraries.nbImports += el.getNonNullLibrariesFromProjects().size();

        // Code studios
        try {
            for (CodeStudioObject codeStudio : codeStudioObjectsDAO.listUnsafe(projectKey)) {
                spr.codeStudios.nbCodeStudios++;

                // Without the precomputed map, each code studio loads its template here; with it,
                // a template id missing from the map falls back to a fresh
                // CodeStudioTemplateInfo's block types.
                Set<String> blockTypes = null == codeStudioTemplateInfoById
                    ? getCodeStudioTemplateBlockTypes(codeStudio.templateId)
                    : codeStudioTemplateInfoById.getOrDefault(codeStudio.templateId, new GlobalUsageSummaryBuilder.CodeStudioTemplateInfo()).blockTypes;
                // The lambda parameter is t2 because Java forbids a lambda parameter from reusing
                // the in-scope local t. Block types come as a set, so a template with two blocks
                // of the same type adds 1 for that type.
                blockTypes.stream().forEach(t2 -> inc(spr.codeStudios.countByBlockType, t2));
            }
            for (WebApp webApp : webAppsDAO.listUnsafe(projectKey)) {
                // Only webapps whose type string is exactly "CODE_STUDIO_AS_WEBAPP" are counted.
                if ("CODE_STUDIO_AS_WEBAPP".equals(webApp.type)) {
                    spr.codeStudios.nbCodeStudioWebapps++;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to summarize Code Studios usage:" + ExceptionUtils.getMessageWithCauses(e));
        }

        // When the project cannot be loaded, every settings-derived field below keeps its default
        // and only an error is logged.
        SerializedProject serializedProject = projectsDAO.getOrNullUnsafe(projectKey);
        if( serializedProject!= null) {
            spr.sparkPipelinesEnabled = serializedProject.settings.flowBuildSettings.mergeSparkPipelines;
            spr.sqlPipelinesEnabled = serializedProject.settings.flowBuildSettings.mergeSqlPipelines;
            spr.cdePipelinesEnabled = serializedProject.settings.flowBuildSettings.mergeCdePipelines;
            // True only when the mode is EXPLICIT_CONTAINER and a non-blank container config is
            // set; an explicit mode with a blank config gives false.
            spr.hasExplicitContainer = serializedProject.settings.container.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER && StringUtils.isNotBlank(serializedProject.settings.container.containerConf);
            spr.hasExplicitContainerForVisualRecipesWorkloads = serializedProject.settings.containerForVisualRecipesWorkloads.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER && StringUtils.isNotBlank(serializedProject.settings.containerForVisualRecipesWorkloads.containerConf);
            // Either a non-blank default cluster id or a non-blank cluster id is enough.
            spr.hasK8sClusterIdSet = StringUtils.isNotBlank(serializedProject.settings.k8sCluster.defaultClusterId) || StringUtils.isNotBlank(serializedProject.settings.k8sCluster.clusterId);
            spr.projectAppType = serializedProject.projectAppType;
            spr.sharingRequestsEnabled = serializedProject.settings.sharingRequestsEnabled;

            // Manifest-based fields are filled only for projects marked as app templates; for
            // other app types they keep defaults.
            if(SerializedProject.ProjectAppType.APP_TEMPLATE.equals(serializedProject.projectAppType)) {
                try {
                    AppManifest manifest = appsService.getManifestFromProjectUnsafe_T(projectKey);
                    // useAsRecipe reflects only whether the manifest has recipe settings at all,
                    // not their content.
                    spr.useAsRecipe = manifest.useAsRecipeSettings != null;
                    spr.instanceCount = applicationInstanceInfoByAppId == null
                        ? getInstancesByAppId(manifest.id)
                        : applicationInstanceInfoByAppId.getInstanceCount(manifest.id);
                    spr.appLimitedVisibilityEnabled = manifest.limitedVisibilityEnabled;
                    spr.appAccessRequestEnabled = manifest.accessRequestsEnabled;
                } catch (Throwable t2) {
                    // A manifest failure leaves the app fields at defaults but does not stop the
                    // rest of the settings from being read.
                    logger.warn("Unable to load app manifest of " + projectKey, t2);
                }
            }
            spr.accessRequestEnabled = serializedProject.settings.accessRequestsEnabled;
            spr.limitedVisibilityEnabled = serializedProject.settings.limitedVisibilityEnabled;
            // Each exposed object lands in exactly one of the quick-shared or managed-shared
            // counters, and datasets are counted again in the dataset counter. Example: a
            // quick-shared dataset plus a managed non-dataset give quickSharedObjects 1,
            // quickSharedDatasets 1, managedSharedObjects 1, managedSharedDatasets 0.
            serializedProject.exposedObjects.objects.forEach(exposedObject -> {
                boolean isDataset = exposedObject.type == ITaggingService.TaggableType.DATASET;
                if(exposedObject.quickSharingEnabled) {
                    spr.exposedObjects.quickSharedObjects++;
                    spr.exposedObjects.quickSharedDatasets += isDataset ? 1 : 0;
                } else {
                    spr.exposedObjects.managedSharedObjects++;
                    spr.exposedObjects.managedSharedDatasets += isDataset ? 1 : 0;
                }
            });

            spr.autogeneratedDocumentationEnabled = serializedProject.settings.autogeneratedDocumentationEnabled;
        }
        else {
            logger.errorV("Could not load serialized project for project %s.", projectKey);
        }

        // Filters
        try {
            // Must stay after every traversal above (recipes, analyses, explores, worksheets,
            // dashboards, insights); filters added after this call would not appear in the report.
            spr.filters = filterReportBuilder.toFilterSummaryReport();
        }
        catch (Throwable t2) {
            logger.warn("Failed to add filter usage - could not build report:" + ExceptionUtils.getMessageWithCauses(t2));
        }
        
        // Badges
        try {
            // Every TypeBadge value gets an entry, with 0 when the project has no set for that
            // badge; the count is the size of the badge's set.
            ProjectBadges badges = projectBadgesDAO.read(projectKey);
            for(TypeBadge badge : TypeBadge.values()) {
                int count = badges.typeBadges.getOrDefault(badge, new LinkedHashSet<>()).size();
                spr.nbContributorsPerProjectTypeBadge.put(badge, count);
            }
        } catch (Throwable t2) {
            logger.warn("Failed to add badges usage - could not build report:" + ExceptionUtils.getMessageWithCauses(t2));
        }

        return spr;
    }

    /**
     * Counts every project whose generatingAppId equals the given id. StringUtils.equals treats
     * two nulls as equal, so a null id counts projects without a generating app. Math.toIntExact
     * throws ArithmeticException if the count exceeds the int range.
     */
    private int getInstancesByAppId(String applicationTemplateId) throws IOException {
        return Math.toIntExact(projectsService.listAllUnsafe()
                .stream()
                .filter(project -> StringUtils.equals(project.generatingAppId, applicationTemplateId))
                .count());
    }

    /**
     * Returns the distinct block types of a "block_based" template; templates of any other type,
     * and any exception while loading or converting the template, give an empty set after logging.
     * Duplicate block types collapse into one entry.
     */
    private Set<String> getCodeStudioTemplateBlockTypes(String templateId) throws IOException {
        try {
            CodeStudioTemplate template = codeStudioTemplatesDAO.getMandatoryUnsafe(templateId);
            if ("block_based".equals(template.type)) {
                BlockBasedCodeStudioTemplateParams params = template.getParamsAs(BlockBasedCodeStudioTemplateParams.class);
                return params.blocks.stream()
                    .map(b -> b.type)
                    .collect(Collectors.toSet());
            }
        } catch (Exception e) {
            logger.warn("Can't list blocks of " + templateId, e);
        }
        return Sets.newHashSet();
    }

    /**
     * Lists the project's recipes again and keeps only those of type "shaker"; failures are
     * isolated per recipe.
     */
    private UsageSummaryModel.ShakerRecipesProjectReport makeShakerRecipes(String projectKey) throws Exception {
        UsageSummaryModel.ShakerRecipesProjectReport section = new UsageSummaryModel.ShakerRecipesProjectReport();
        UsageSummaryBuilderUtils.VisualIfRuleAggregator visualIfRuleAggregator = new UsageSummaryBuilderUtils.VisualIfRuleAggregator();
        for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
            if ("shaker".equals(sr.type)) {
                try {
                    // Incremented before the payload is parsed, so a shaker recipe whose payload
                    // fails to parse is still counted but adds no detail entry.
                    section.nbRecipes++;
                    String payloadStr = recipesDAO.getPayloadOrNull(projectKey, sr.name);
                    SerializedShakerScript sss = JSON.parse(payloadStr, SerializedShakerScript.class);
                    JsonObject obj = usbu.shakerDetails(section, sss);
                    obj.addProperty("shakerType", "recipe");
                    // datasetId is the MD5 hex of the recipe's single "main" input reference
                    // string.
                    obj.addProperty("datasetId", DigestUtils.md5Hex(sr.getSingleInput("main").ref));
                    section.details.add(obj);

                    // Visual-if rules of all shaker recipes are pooled in one aggregator and
                    // summarized once after the loop.
                    usbu.gatherVisualIfRules(visualIfRuleAggregator, sss);
                } catch (Throwable t) {
                    logger.warn("Failed to summarize shaker usage:" + ExceptionUtils.getMessageWithCauses(t));
                }
            }
        }
        section.visualIfProcessor = visualIfRuleAggregator.toSummary();
        return section;
    }

    /**
     * Analyses whose core parameters load as null are skipped without counting. The try covers a
     * whole analysis, so an exception in any step drops that analysis's remaining counts and
     * detail entry, though nbAnalyses may already have been incremented.
     */
    private UsageSummaryModel.AnalysisProjectReport makeAnalysis(String projectKey, FilterReportBuilder filterReportBuilder) throws Exception {
        UsageSummaryModel.AnalysisProjectReport section = new UsageSummaryModel.AnalysisProjectReport();
        UsageSummaryBuilderUtils.VisualIfRuleAggregator visIfAggregator = new UsageSummaryBuilderUtils.VisualIfRuleAggregator();
        List<AnalysisCoreParams.AnalysisListItem> analysis = analysisCRUDService.listHeadsUnsafe(projectKey, null);
        for (AnalysisCoreParams.AnalysisListItem ah : analysis) {
            try {
                AnalysisCoreParams acp = analysisCRUDService.getCoreOrNullUnsafe(projectKey, ah.id);
                if (acp != null) {
                    // Filters
                    filterTraverser.traverseFilters(filterReportBuilder, acp);

                    // Visual if rules
                    usbu.gatherVisualIfRules(visIfAggregator, acp.script);

                    section.nbAnalyses++;
                    // Per-analysis counters, reset for each analysis and reported in its detail
                    // entry besides being added to the section totals.
                    int nbClusteringTasks = 0, nbPredictionTasks = 0;
                    int nbBinaryPred = 0, nbMulticlass = 0, nbRegression = 0;
                    List<AnalysisCRUDService.MLTaskHead> mla = analysisCRUDService.listMLTasks(projectKey, acp.id, false);
                    for (AnalysisCRUDService.MLTaskHead head : mla) {
                        if (head.taskType == MLTask.MLTaskType.PREDICTION) {
                            nbPredictionTasks += 1;
                            // Prediction types other than the three listed count toward
                            // nbPredictionTasks only. Example: tasks binary, regression and
                            // clustering give nbTotal 3, nbClustMLTasks 1, prediction nbTotal 2,
                            // nbBinary 1, nbRegression 1, nbMulticlass 0.
                            switch (head.predictionType) {
                                case BINARY_CLASSIFICATION:
                                    nbBinaryPred += 1;
                                    break;
                                case MULTICLASS:
                                    nbMulticlass += 1;
                                    break;
                                case REGRESSION:
                                    nbRegression += 1;
                                    break;
                                default:
                                    break;
                            }

                            // The full prediction task is loaded only to walk its filters; if
                            // loading throws, the catch below drops the rest of this analysis.
                            PredictionMLTask mlTask = analysisCRUDService.getPMLTaskUnsafe(new MLTaskLoc(projectKey, acp.id, head.mlTaskId));
                            // filters
                            filterTraverser.traverseFilters(filterReportBuilder, mlTask);
                        } else if (head.taskType == MLTask.MLTaskType.CLUSTERING) {
                            // Task types other than prediction and clustering are ignored by every
                            // counter.
                            nbClusteringTasks += 1;
                        }
                    }

                    section.nbClustMLTasks += nbClusteringTasks;
                    section.nbPredMLTasks += nbPredictionTasks;

                    SerializedShakerScript sss = acp.script;
                    JsonObject detailObj = usbu.shakerDetails(section, sss);
                    detailObj.addProperty("shakerType", "script");
                    detailObj.addProperty("ncharts", acp.charts.size());
                    // Hashes the analysis's input smart name; it matches a shaker recipe's
                    // datasetId only when the two strings are identical.
                    detailObj.addProperty("datasetId", DigestUtils.md5Hex(acp.inputDatasetSmartName));

                    JsonObject mlTaskObj = new JsonObject();
                    // nbTotal counts only clustering and prediction tasks, not every listed task
                    // head.
                    mlTaskObj.addProperty("nbTotal", nbClusteringTasks + nbPredictionTasks);
                    mlTaskObj.addProperty("nbClustMLTasks", nbClusteringTasks);

                    JsonObject predObj = new JsonObject();
                    predObj.addProperty("nbTotal", nbPredictionTasks);
                    predObj.addProperty("nbBinary", nbBinaryPred);
                    predObj.addProperty("nbMulticlass", nbMulticlass);
                    predObj.addProperty("nbRegression", nbRegression);
                    mlTaskObj.add("nbPredMLTasks", predObj);

                    detailObj.add("nbMlTasks", mlTaskObj);

                    section.details.add(detailObj);
                }
            } catch (Throwable t) {
                logger.warn("Failed to summarize analyses usage (including related filters):" + ExceptionUtils.getMessageWithCauses(t));
            }
        }
        section.visualIfProcessor = visIfAggregator.toSummary();
        return section;
    }

    private UsageSummaryModel.ChartsProjectReport makeCharts(String projectKey) throws Exception {
        // Charts are built entirely by the helper from the project key.
        return usbu.buildSummarizedProjectChartsSection(projectKey);
    }

    private UsageSummaryModel.DatasetsProjectReport makeDatasets(String projectKey, Set<String> inputObjects, Set<String> outputObjects, Map<String, Set<String>> sharedInputObjects, FilterReportBuilder filterReportBuilder)
            throws Exception {
        final UsageSummaryBuilderUtils usbu = new UsageSummaryBuilderUtils();
        UsageSummaryModel.DatasetsProjectReport section = new UsageSummaryModel.DatasetsProjectReport();
        // Each dataset is handled in its own try, so one failing dataset is skipped after logging;
        // summarizeDataset may already have counted it if the later self-report step fails.
        for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
            try {
                DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, sd.name);

                // Receives the recipe input and output sets, which exist only because
                // makeDetailedProjectReport scanned the recipes before calling here.
                usbu.summarizeDataset(section, projectKey, sd, inputObjects, outputObjects);

                Dataset dataset = Dataset.fromSerializedUnsafe(loc.getFullName(), sd);
                // The detail object comes from the handler registered for the dataset's type.
                JsonObject datasetDetails = DatasetHandlerFactory.getMeta(sd.type).selfReport(dataset);
                section.details.add(datasetDetails);
            } catch (Throwable t) {
                logger.warn("Failed to summarize datasets usage (including filters):" + ExceptionUtils.getMessageWithCauses(t));
            }
        }
        // Datasets read from other projects are classified after the local datasets, into the same
        // flowInput map.
        updateSharedDataset(sharedInputObjects, section);
        return section;
    }
    
    /**
     * For each foreign project, each referenced name is looked up by local name among that
     * project's exposed objects: a dataset match adds QuickShared or ManagedShared, no match or an
     * unloadable project adds BrokenShared, and a match of a non-dataset type adds nothing. An
     * exception skips the remaining names of that project only.
     */
    private void updateSharedDataset(Map<String, Set<String>> sharedInputObjects, UsageSummaryModel.DatasetsProjectReport section) {
        for (Map.Entry<String, Set<String>> e : sharedInputObjects.entrySet()) {
            try {
                SerializedProject serializedProject = projectsService.getOrNullUnsafe(e.getKey());
                for (String objectName : e.getValue()) {
                    if (serializedProject != null) {
                        SerializedProject.ProjectExposedObjects exposedObjects = serializedProject.exposedObjects;
                        // Only the first exposed object with a matching local name is considered,
                        // whatever its type.
                        Optional<ExposedObject> first = exposedObjects.objects.stream().filter(exposedObject -> exposedObject.localName.equals(objectName)).findFirst();
                        if (first.isPresent() && first.get().type == ITaggingService.TaggableType.DATASET) {
                            if (first.get().quickSharingEnabled) {
                                inc(section.flowInput, "QuickShared");
                            } else {
                                inc(section.flowInput, "ManagedShared");
                            }
                        } else if (!first.isPresent()) {
                            inc(section.flowInput, "BrokenShared");
                        }
                    } else {
                        inc(section.flowInput, "BrokenShared");
                    }
                }
            } catch (Throwable t) {
                logger.warn("Failed to summarize shared datasets usage:" + ExceptionUtils.getMessageWithCauses(t));
            }
        }
    }

    private UsageSummaryModel.RecipesProjectReport makeRecipes(String projectKey, FilterReportBuilder filterReportBuilder)
            throws IOException {
        UsageSummaryModel.RecipesProjectReport ret = new UsageSummaryModel.RecipesProjectReport();
        for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
            // Counts every recipe, including those whose later steps fail.
            ret.all += 1;
            String recipeType = sr.type;
            // Stats-test recipes are refined to sr.type, a dash, then the payload's own type, and
            // this refined key is used for both byType and repeatingByType.
            if(StatsTestRecipeMeta.META.getType().equals(sr.type)) {
                // Reads the payload with the recipe's own projectKey field, and has no try/catch,
                // so a read or parse exception ends makeRecipes and the whole report.
                String recipePayload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
                StatsTestRecipePayloadParams<?> payloadParams = JSON.parse(recipePayload, StatsTestRecipePayloadParams.class);
                if(payloadParams != null) {
                    recipeType = sr.type + "-" + payloadParams.getType();
                }

            }
            inc(ret.byType, recipeType);
            for (SerializedRecipe.InputRole irole : sr.getInputsUnsafe().values()) {
                for (SerializedRecipe.RecipeInput rinput : irole.items) {
                    for (SerializedRecipe.SDep dep : rinput.deps) {
                        // Counts each input dependency by its func value, so a recipe with two
                        // inputs each carrying one dependency of the same func adds 2.
                        inc(ret.pdepByType, dep.func);
                    }
                }
            }

            // Only recipe params that support the variables-expansion loop are checked; a recipe
            // is counted as repeating when that loop is enabled.
            if (sr.params instanceof ParamsWithVariablesExpansionLoopConfig) {
                boolean veLoopEnabled
                = ((ParamsWithVariablesExpansionLoopConfig) sr.params).getVariablesExpansionLoopConfig()
                        .isEnabled();
                if (veLoopEnabled) {
                    inc(ret.repeatingByType, recipeType);
                }
            }

            try {
                // Filter errors are caught per recipe, so the remaining recipes are still counted.
                filterTraverser.traverseFilters(filterReportBuilder, sr);
            } catch (Throwable t) {
                logger.warn("Error while summarizing recipe filters:" + ExceptionUtils.getMessageWithCauses(t));
            }
        }

        return ret;
    }

    /**
     * Increments the count for key, starting from 0 when the key is absent. Example: keys "a",
     * "a", "b" give {a=2, b=1}.
     */
    private void inc(Map<String, Integer> countMap, String key) {
        Integer prev = countMap.get(key);
        if (prev == null) {
            prev = 0;
        }

        countMap.put(key, prev + 1);
    }

    /**
     * Static logger under the "dku.usage" name, shared by every instance and used for each
     * section's warnings.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.usage");
}
