/*
 * Gathers usage statistics by adding counts to caller-supplied report objects: datasets, streaming
 * endpoints, scenarios, API services, app manifests, workspaces, shaker processors, charts and
 * visual-if rules. Each summarize method takes one item and bumps totals and per-key count maps
 * through the shared inc, iinc and incl helpers, so the same report can build up across many
 * calls. Chart statistics read chart definitions from three sources (analyses, dataset explores
 * and chart insights) using the injected services, drop untouched "New chart" placeholders, and
 * count each remaining chart into a ChartsSummaryReport. Visual-if rule statistics build up in a
 * VisualIfRuleAggregator over many scripts and become a summary only when toSummary is called.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.activity.UsageSummaryModel.APIServicesSummaryReport;
import com.daltetra.dip.activity.UsageSummaryModel.AnalysisProjectReport;
import com.daltetra.dip.activity.UsageSummaryModel.AppManifestsSummaryReport;
import com.daltetra.dip.activity.UsageSummaryModel.ChartAxesSummaryReport;
import com.daltetra.dip.activity.UsageSummaryModel.ChartsProjectReport;
import com.daltetra.dip.activity.UsageSummaryModel.ChartsSummaryReport;
import com.daltetra.dip.activity.UsageSummaryModel.DatasetsSummaryReport;
import com.daltetra.dip.activity.UsageSummaryModel.ScenariosSummaryReport;
import com.daltetra.dip.activity.UsageSummaryModel.ShakerRecipesProjectReport;
import com.daltetra.dip.activity.UsageSummaryModel.StreamingEndpointsSummaryReport;
import com.daltetra.dip.activity.UsageSummaryModel.VisualIfRuleSummary;
import com.daltetra.dip.activity.UsageSummaryModel.WorkspaceSummaryReport;
import com.daltetra.dip.activity.filterutils.FilterAnalyzer;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams.AnalysisChart;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams.AnalysisListItem;
import com.daltetra.dip.coremodel.AppHomepageTile;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ExploresService.DatasetChart;
import com.daltetra.dip.server.services.ExploresService.DatasetExploreSettings;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.ScriptUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfRule;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPredictionEndpointConfigBase;
import com.daltetra.lambda.model.studioconfig.DSSPredictionFeaturesLeftJoinMapping;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Apart from the injected services and the logger, instances hold no state; every counter lives in
 * the report or aggregator passed in, so one instance can serve many projects in turn.
 */
public class UsageSummaryBuilderUtils {

    public UsageSummaryBuilderUtils() {
        // Fills the @Autowired service fields below; the chart-definition lookups dereference
        // those fields and depend on this call.
        SpringUtils.getInstance().autowire(this);
    }

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private ExploresService exploresService;
    @Autowired private InsightsDAO insightsDAO;

    /**
     * Adds one dataset to ret. The flow sets hold full names built from project key and dataset
     * name, so a dataset matches only under its own project. Each dataset falls into exactly one
     * of flowIO, flowInput, flowOutput or notFlow. It counts as partitioned only when partitioning
     * exists and has at least one dimension.
     */
    public void summarizeDataset(DatasetsSummaryReport ret, String projectKey, SerializedDataset sd, Set<String> inputObjects, Set<String> outputObjects) {
        DatasetLoc loc = new DatasetLoc(projectKey, sd.name);
        ret.all++;
        inc(ret.allByType, sd.type);
        if (sd.managed) {
            ret.managed++;
            inc(ret.managedByType, sd.type);
        }
        //Flow
        if (inputObjects.contains(loc.getFullName()) && outputObjects.contains(loc.getFullName())) {
            inc(ret.flowIO, sd.type);
        } else if (inputObjects.contains(loc.getFullName())) {
            inc(ret.flowInput, sd.type);
        } else if (outputObjects.contains(loc.getFullName())) {
            inc(ret.flowOutput, sd.type);
        } else {
            inc(ret.notFlow, sd.type);
        }
        //Partition
        if (sd.partitioning != null && sd.partitioning.getDimensionNames().size() > 0) {
            // partitionedByType holds Long counts, so it goes through incl with a step of one, not
            // through inc.
            incl(ret.partitionedByType, sd.type, 1);
        }
    }

    /**
     * Same flow classification as summarizeDataset, with the endpoint id as the name inside the
     * project; endpoints have no managed or partition counters.
     */
    public void summarizeStreamingEndpoint(StreamingEndpointsSummaryReport ret, String projectKey, StreamingEndpoint se, Set<String> inputDatasets, Set<String> outputDatasets) {
        DatasetLoc loc = new DatasetLoc(projectKey, se.id);
        ret.all++;
        inc(ret.allByType, se.type);
        //Flow
        if (inputDatasets.contains(loc.getFullName()) && outputDatasets.contains(loc.getFullName())) {
            inc(ret.flowIO, se.type);
        } else if (inputDatasets.contains(loc.getFullName())) {
            inc(ret.flowInput, se.type);
        } else if (outputDatasets.contains(loc.getFullName())) {
            inc(ret.flowOutput, se.type);
        } else {
            inc(ret.notFlow, se.type);
        }
    }

    /**
     * Adds one to the key's count, starting at zero when the key is absent. A null key is stored
     * under the string "null", so null types are still counted and the map never receives a null
     * key. Example: {csv=2} becomes {csv=3} after inc(map, "csv"), and inc(map, null) then adds
     * "null"=1.
     */
    public static void inc(Map<String, Integer> countMap, String key) {
        if (key == null) {
            key = "null";
        }
        Integer prev = countMap.get(key);
        if (prev == null) {
            prev = 0;
        }
        countMap.put(key, prev + 1);
    }

    /**
     * Integer-keyed version of inc, used for histograms such as "how many manifests have N
     * sections": with {3=1}, iinc(map, 3) gives {3=2}.
     */
    public static void iinc(Map<Integer, Integer> countMap, int key) {
        Integer prev = countMap.get(key);
        if (prev == null) {
            prev = 0;
        }
        countMap.put(key, prev + 1);
    }

    /**
     * Adds any increment to a long count, starting from zero. Unlike inc, the key is used as
     * given, with no replacement for null.
     */
    public void incl(Map<String, Long> countMap, String key, long increment) {
        Long prev = countMap.get(key);
        if (prev == null) {
            prev = (long) 0;
        }
        countMap.put(key, prev + increment);
    }

    /**
     * Merge one count map into another one
     */
    public static void mergeCountMap(Map<String, Integer> to, Map<String, Integer> from) {
        // A key missing from to starts at zero, so afterwards to holds the sum of both maps and
        // from is only read. Example: to {a=1} merged with from {a=2, b=5} gives {a=3, b=5}.
        for (Entry<String, Integer> fk : from.entrySet()) {
            if (!to.containsKey(fk.getKey())) { to.put(fk.getKey(), 0); }
            to.put(fk.getKey(), to.get(fk.getKey()) + fk.getValue());
        }
    }

    /**
     * Extract details from shaker processors and add them to this shaker recipe report
     *
     * @param section shaker summary report for a project
     */
    public JsonObject shakerDetails(ShakerRecipesProjectReport section, SerializedShakerScript sss) {
        // Only the processor steps returned by ScriptUtils.getProcessorsFromSteps are counted.
        // Each one adds to processorsByType and adds its processor report to the "steps" array in
        // the same order, so the result has the shape {"steps": [...]}.
        JsonObject obj = new JsonObject();
        JsonArray steps = new JsonArray();
        obj.add("steps", steps);
        for (ProcessorScriptStep step : ScriptUtils.getProcessorsFromSteps(sss.steps)) {
            inc(section.processorsByType, step.type);
            JsonObject report = BaseProcessorsFactory.getReport(step);
            steps.add(report);
        }
        return obj;
    }

    /**
     * Same body as the shaker-report overload, but the counts go into an analysis section, so both
     * report kinds get identical step lists and type counts.
     */
    public JsonObject shakerDetails(AnalysisProjectReport section, SerializedShakerScript sss) {
        JsonObject obj = new JsonObject();
        JsonArray steps = new JsonArray();
        obj.add("steps", steps);
        for (ProcessorScriptStep step : ScriptUtils.getProcessorsFromSteps(sss.steps)) {
            inc(section.processorsByType, step.type);
            JsonObject report = BaseProcessorsFactory.getReport(step);
            steps.add(report);
        }
        return obj;
    }

    /**
     * withTriggers counts any scenario with at least one trigger, and activeWithTriggers counts
     * only the active ones among them, so activeWithTriggers never exceeds active or withTriggers.
     * Steps are counted only for step-based scenarios; other scenario kinds add nothing to
     * stepByType. Reporters with no messaging are skipped.
     */
    public void summarizeScenario(ScenariosSummaryReport ret, Scenario sc) {
        ret.all++;
        if (sc.triggers.size() > 0) { ret.withTriggers++; }
        if (sc.isActive()) {
            ret.active++;
            if (sc.triggers.size() > 0) { ret.activeWithTriggers++; }
        }
        inc(ret.scenarioByType, sc.getType());

        if (sc.getParams() instanceof StepBasedScenarioRunner.StepBasedScenarioParams) {
            for (Step step : sc.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class).steps) {
                inc(ret.stepByType, step.getType());
            }
        }

        for (Trigger trigger : sc.getTriggers()) {
            inc(ret.triggerByType, trigger.getType());
        }

        for (ScenarioReporter reporter : sc.getReporters()) {
            if (reporter.getMessaging() != null) {
                inc(ret.reporterByType, reporter.getMessaging().getType());
            }
        }
    }

    /**
     * Counts one service under its authorization method name, then every endpoint under its type
     * string. endpointsWithEnrich grows by one per endpoint that has any enrich mapping, while
     * datasetResourcesByType grows once per mapping: a prediction endpoint with three mappings
     * adds 1 and 3.
     */
    public void summarizeAPIService(APIServicesSummaryReport ret, LambdaService lsc) {
        ret.services++;
        inc(ret.servicesByAuthorizationMethod, lsc.authMethod.name());
        for (DSSLambdaEndpointConfig endpoint: lsc.endpoints) {
            ret.endpoints++;
            inc(ret.endpointsByType, endpoint.type.toString());

            if (endpoint instanceof DSSPredictionEndpointConfigBase) {
                DSSPredictionEndpointConfigBase pendpoint = (DSSPredictionEndpointConfigBase)endpoint;
                if (pendpoint.enrichMapping.size() > 0) {
                    ret.endpointsWithEnrich++;
                }
                for (DSSPredictionFeaturesLeftJoinMapping mapping : pendpoint.enrichMapping) {
                    inc(ret.datasetResourcesByType, mapping.packagingType.toString());
                }
            }
        }
    }

    /**
     * To retrieve practices and information about used charts in the using reports
     * @param projectKey project key under analyze
     * @return ChartsProjectReport containing analyze of the charts used by project and chartSection fields
     * @throws IOException
     */
    ChartsProjectReport buildSummarizedProjectChartsSection(String projectKey) throws IOException {

        // The three sources fill one section in this order, so the details list holds analysis
        // charts first, then dataset charts, then insight charts.
        ChartsProjectReport section = new ChartsProjectReport();

        buildSummarizedProjectChartsSection(section, projectKey, IndexableType.ANALYSIS);
        buildSummarizedProjectChartsSection(section, projectKey, IndexableType.DATASET);
        buildSummarizedProjectChartsSection(section, projectKey, IndexableType.INSIGHT);

        return section;
    }

    /**
     * To retrieve practices and information about used charts in the using reports to feed global chart section
     * @param chartsGlobalReport global report obj
     * @param chartsProjectReport reporting obj limited to the project
     * @param projectKey project key under analyze
     * @throws IOException
     */
    void summarizeGlobalChartsUsage(ChartsSummaryReport chartsGlobalReport, ChartsSummaryReport chartsProjectReport, String projectKey) throws IOException {
        // Each source's charts are counted into both the global and the project report, with no
        // details added to either.
        summarizeGlobalChartsUsage(chartsGlobalReport, chartsProjectReport, projectKey, IndexableType.ANALYSIS);
        summarizeGlobalChartsUsage(chartsGlobalReport, chartsProjectReport, projectKey, IndexableType.DATASET);
        summarizeGlobalChartsUsage(chartsGlobalReport, chartsProjectReport, projectKey, IndexableType.INSIGHT);
    }

    /**
     * Each chart gets its own details object, tagged with its source index before fillChartSection
     * adds the remaining properties and appends it.
     */
    private void buildSummarizedProjectChartsSection(ChartsProjectReport section, String projectKey, IndexableType chartSource) throws IOException {
        for (ChartDef chartDef : getDefinedChartDefinitions(projectKey, chartSource)) {

            final JsonObject details = new JsonObject();
            details.addProperty("chartSrc", chartSource.index());

            // Fill the chart section
            fillChartSection(section, chartSource, chartDef, details);
        }
    }

    /**
     * Counts one chart into the section: total, by source index, by chart type, plus its axis
     * dimensions merged into axesDetails. Details are filled and appended only when details is
     * non-null and the section is a ChartsProjectReport; otherwise only the counters change.
     */
    private void fillChartSection(ChartsSummaryReport section, IndexableType chartSource, ChartDef chartDef,
                                          @Nullable JsonObject details) {
        // Built once and used twice: merged into the section's axes, and read for the ndim detail.
        final ChartAxesSummaryReport axesDetailsForChart = buildChartAxesSummaryReport(chartDef);

        section.nbCharts++;
        inc(section.countPerOrigin, chartSource.index());
        inc(section.countPerType, chartDef.type.toString());
        section.axesDetails.merge(axesDetailsForChart);

        // Details are only available for the project charts report
        if(details != null && section instanceof ChartsProjectReport) {
            fillChartDetails(details, chartDef, axesDetailsForChart.computeTotalNumberOfDimension());
            ((ChartsProjectReport) section).details.add(details);
        }
    }

    /**
     * Overload used for global usage, where no details are kept.
     */
    private void fillChartSection(ChartsSummaryReport section, IndexableType chartSource, ChartDef chartDef) {
        this.fillChartSection(section, chartSource, chartDef, null);
    }

    /**
     * type and ndim are always written; nfilter only when there are filters, filled only for
     * admin_map charts, and cpalette only for a palette other than "default". colorOptions is read
     * without a null check, so it must be set here.
     */
    private void fillChartDetails(JsonObject details, ChartDef data, int totalNumberOfDimension) {
        if(details!=null) {
            details.addProperty("type", data.type.toString());
            if (CollectionUtils.isNotEmpty(data.filters)) {
                details.addProperty("nfilter", data.filters.size());
            }
            if (data.type == ChartType.admin_map) {
                details.addProperty("filled", data.variant == ChartVariant.filled_map);
            }
            if (data.colorOptions.colorPalette != null && !"default".equals(data.colorOptions.colorPalette)) {
                details.addProperty("cpalette", data.colorOptions.colorPalette);
            }
            details.addProperty("ndim", totalNumberOfDimension);
        }
    }

    /**
     * Adds each dimension of both generic dimension lists, treating a null list as empty. Example:
     * two dimensions in list 0 and a null list 1 lead to two add calls.
     */
    private ChartAxesSummaryReport buildChartAxesSummaryReport(ChartDef data) {
        final ChartAxesSummaryReport result = new ChartAxesSummaryReport();
        List<DimensionDef> genericDimension0 = data.genericDimension0 == null ? ImmutableList.<DimensionDef>of() : data.genericDimension0;
        List<DimensionDef> genericDimension1 = data.genericDimension1 == null ? ImmutableList.<DimensionDef>of() : data.genericDimension1;
        ImmutableList<DimensionDef> chartDimensions = FluentIterable.from(genericDimension0).append(genericDimension1).toList();
        for (DimensionDef chartDimension : chartDimensions) {
            result.add(chartDimension);
        }
        return result;
    }

    /**
     * Every chart from this source is counted twice, once per report, so the global totals grow by
     * the same amounts as the project totals.
     */
    private void summarizeGlobalChartsUsage(ChartsSummaryReport chartsGlobalReport, ChartsSummaryReport chartsProjectReport, String projectKey, IndexableType chartSource) throws IOException {
        final List<ChartDef> chartDefinitions = getDefinedChartDefinitions(projectKey, chartSource);
        for (ChartDef chartDefinition : chartDefinitions) {
            // Fill the chart section
            fillChartSection(chartsGlobalReport, chartSource, chartDefinition);
            fillChartSection(chartsProjectReport, chartSource, chartDefinition);
        }
    }

    /**
     * Every chart lookup in this class goes through here, so placeholders are never counted.
     */
    private List<ChartDef> getDefinedChartDefinitions(String projectKey, IndexableType chartSource) throws IOException {
        return removeNewChartPlaceholders(getChartDefinitions(projectKey, chartSource));
    }

    /**
     * A chart is dropped only when it is named exactly "New chart" and has no first-axis
     * dimensions and no measures. A "New chart" with one measure, or any renamed empty chart, is
     * still counted.
     */
    private List<ChartDef> removeNewChartPlaceholders(List<ChartDef> chartDefinitions) {
        return FluentIterable.from(chartDefinitions).filter(new Predicate<ChartDef>() {
            @Override
            public boolean apply(ChartDef chartDef) {
                boolean isNewChart = "New chart".equals(chartDef.name) &&
                        CollectionUtils.isEmpty(chartDef.genericDimension0) &&
                        CollectionUtils.isEmpty(chartDef.genericMeasures);
                return !isNewChart;
            }
        }).toList();
    }

    private List<ChartDef> getChartDefinitions(String projectKey, IndexableType chartSource) throws IOException {
        // The default branch throws for any IndexableType other than the three chart sources.
        switch (chartSource) {
            case DATASET: return getDatasetChartDefinitions(projectKey);
            case ANALYSIS: return getAnalysisChartDefinitions(projectKey);
            case INSIGHT: return getInsightChartDefinitions(projectKey);
            default: throw new UnsupportedOperationException(String.format("Unsupported chart source %s", chartSource));
        }
    }

    /**
     * A failure reading one analysis is logged with its causes and skipped, so the remaining
     * analyses are still read; analyses with no core params are skipped. Errors from listing the
     * analyses themselves are not caught and propagate.
     */
    private List<ChartDef> getAnalysisChartDefinitions(String projectKey) throws IOException {
        final List<ChartDef> result = new ArrayList<>();
        for (AnalysisListItem ah : analysisCRUDService.listHeadsUnsafe(projectKey, null)) {
            try {
                AnalysisCoreParams acp = analysisCRUDService.getCoreOrNullUnsafe(projectKey, ah.id);
                if (acp != null) result.addAll(analysisChartToChartDef(acp.charts));
            } catch (Exception e) {
                logger.warnV("Failed to read charts for analyse item %s: %s", ah.id, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return result;
    }

    /**
     * Explore settings that are null or have no chart list are skipped; there is no per-item
     * exception handling here.
     */
    private List<ChartDef> getDatasetChartDefinitions(String projectKey) throws IOException {
        final List<ChartDef> result = new ArrayList<>();
        for(DatasetExploreSettings exploreSettings : exploresService.listExploresForProjectUnsafe(projectKey)) {
            if(exploreSettings != null && exploreSettings.charts != null) {
                result.addAll(datasetChartToChartDef(exploreSettings.charts));
            }
        }
        return result;
    }
    
    /**
     * Only insights whose type is "chart" contribute; their params are cast to ChartInsightParams
     * and the definition is added as it is.
     */
    private List<ChartDef> getInsightChartDefinitions(String projectKey) throws IOException {
        final List<ChartDef> result = new ArrayList<>();
        for(Insight insight : insightsDAO.listUnsafe(projectKey)) {
            if("chart".equals(insight.type)) {
                ChartInsightParams cip = (ChartInsightParams) insight.params;
                result.add(cip.def);
            }
        }
        return result;
    }

    /**
     * Keeps the order of the analysis charts and drops those with no definition.
     */
    private static List<ChartDef> analysisChartToChartDef(List<AnalysisChart> charts) {
        return charts.stream()
                .map(chart -> chart.def)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Same mapping for dataset explore charts: order kept, charts with no definition dropped.
     */
    private static List<ChartDef> datasetChartToChartDef(List<DatasetChart> charts) {
        return charts.stream()
                .map(chart -> chart.def)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Counts one application manifest: histograms of section and tile counts, tile types, recipe
     * use, which kinds of data the export includes, and visibility mode. It also records in the
     * shared per-app info whether the manifest acts as a recipe.
     */
    public void summarizeAppManifest(AppManifestsSummaryReport ret, AppManifest manifest, GlobalUsageSummaryBuilder.ApplicationInstanceInfoByAppId applicationInstanceInfoByAppId) {
        ret.all++;

        // Example: a manifest with two sections holding 3 and 0 tiles adds one to
        // allBySectionCount[2], allByTileCount[3] and allByTileCount[0]. Null tiles or tiles with
        // no type are left out of tileByType but still count in the tile histogram.
        iinc(ret.allBySectionCount, manifest.homepageSections.size());
        for(AppManifest.AppHomepageSection section : manifest.homepageSections) {
                for (AppHomepageTile tile: section.tiles) {
                    if (tile != null && tile.type != null) {
                        inc(ret.tileByType, tile.type.name());
                    }
                }
                iinc(ret.allByTileCount, section.tiles.size());
        }

        // The type defaults to an application from a project and switches to the recipe variant
        // only when useAsRecipeSettings is present.
        GlobalUsageSummaryBuilder.ApplicationInstanceType applicationInstanceType = GlobalUsageSummaryBuilder.ApplicationInstanceType.APPLICATION_FROM_PROJECT;
        final boolean isUsedAsRecipe = manifest.useAsRecipeSettings != null;
        if (isUsedAsRecipe) {
            ret.useAsRecipe++;
            applicationInstanceType = GlobalUsageSummaryBuilder.ApplicationInstanceType.APPLICATION_AS_RECIPE_FROM_PROJECT;
        }
        // Stores the chosen type against the manifest id in the info shared by the caller across
        // manifests.
        applicationInstanceInfoByAppId.setApplicationInstanceTypeIfExists(manifest.id, applicationInstanceType);

        // Any one of the dataset export flags, or a non-empty list of included datasets, counts
        // the manifest once toward includesDatasetData; folders and models follow the same rule
        // with their own flags.
        if(manifest.projectExportManifest.exportAllDatasets
                || manifest.projectExportManifest.exportAllInputDatasets
                || manifest.projectExportManifest.exportUploads
                || manifest.projectExportManifest.exportManagedFS
                || !manifest.projectExportManifest.includedDatasetsData.isEmpty()) {
            ret.includesDatasetData++;
        }
        if(manifest.projectExportManifest.exportAllInputManagedFolders || manifest.projectExportManifest.exportManagedFolders || !manifest.projectExportManifest.includedManagedFolders.isEmpty()) {
            ret.includesFolderData++;
        }
        if(manifest.projectExportManifest.exportSavedModels || manifest.projectExportManifest.exportAnalysisModels || !manifest.projectExportManifest.includedSavedModels.isEmpty()) {
            ret.includesModelData++;
        }
        // The checks run in order and add to at most one counter; a value that matches none of the
        // three adds to none.
        if(manifest.limitedVisibilityEnabled.isDisabled())
            ret.privateAccessibility++;
        else if(manifest.limitedVisibilityEnabled.isEnabled())
            ret.limitedAccessAccessibility++;
        else if(manifest.limitedVisibilityEnabled.isInherited())
            ret.inheritedAccessibility++;
        // Counted apart from the three data counters above, when the manifest includes at least
        // one code studio.
        if (!manifest.projectExportManifest.includedCodeStudios.isEmpty())
            ret.includesCodeStudioData++;    }

    /**
     * Adds the workspace's object count and each object's type. Each permission counts as a user
     * when user is set, otherwise as a group when group is set, with role ADMIN or MEMBER from the
     * admin flag. An entry with both set counts only as a user, and one with neither is not
     * counted.
     */
    public void summarizeWorkspace(WorkspaceSummaryReport ret, Workspace workspace) {
        ret.objects += workspace.workspaceObjects.size();
        for(Workspace.WorkspaceObject object : workspace.workspaceObjects) {
            inc(ret.objectsByType, object.getType());
        }
        for(BasePermissions.PermissionItem permission : workspace.permissions) {
            String role = permission.admin ? "ADMIN" : "MEMBER";
            if (permission.user != null) {
                ret.users++;
                inc(ret.usersByRole, role);
            } else if (permission.group != null) {
                ret.groups++;
                inc(ret.groupsByRole, role);
            }
        }
    }

    /**
     * Running totals and maxima over every visual-if processor seen; the traverse methods update
     * the fields directly, and toSummary turns totals into averages.
     */
    public static class VisualIfRuleAggregator {
        public int nbProcessors = 0;
        public int totalNbRules = 0;
        public int maxNbRules = 0;
        public int totalNbConditions = 0;
        public int maxNbConditions = 0;
        public int totalNbGroups = 0;
        public int maxNbGroups = 0;
        public int totalDepths = 0;
        public int maxDepth = 0;
        public int totalNbThen = 0;
        public int maxNbThen = 0;
        public int totalNbElse = 0;
        public int maxNbElse = 0;


        /**
         * Returns null when no processor was seen, so a caller can leave the section out. Averages
         * differ in denominator: rules and else actions are per processor, while conditions,
         * depth, then actions and groups are per rule. Example: 2 processors, 5 rules and 10
         * conditions give avgNumberOfRule 2.5 and avgNbOfConditions 2.0.
         */
        public VisualIfRuleSummary toSummary() {
            if (nbProcessors == 0) {
                return null;
            }
            VisualIfRuleSummary summary = new VisualIfRuleSummary();
            summary.nbProcessors = nbProcessors;
            summary.avgNumberOfRule = nbProcessors > 0 ? ((double) totalNbRules / (double) nbProcessors) : 0.0;
            summary.maxNbOfRule = maxNbRules;
            summary.avgNbOfConditions = totalNbRules > 0 ? ((double) totalNbConditions / (double) totalNbRules) : 0.0;
            summary.maxNbOfConditions = maxNbConditions;
            summary.avgDepth = totalNbRules > 0 ? ((double) totalDepths / (double) totalNbRules) : 0.0;
            summary.maxDepth = maxDepth;
            summary.avgNbThen = totalNbRules > 0 ? ((double) totalNbThen / (double) totalNbRules) : 0.0;
            summary.maxNbThen = maxNbThen;
            // Else actions are divided by processors, since each processor has one else branch,
            // while then actions belong to each rule and are divided by rules.
            summary.avgNbElse = nbProcessors > 0 ? ((double) totalNbElse / (double) nbProcessors) : 0.0;
            summary.maxNbElse = maxNbElse;
            summary.avNbOfGroups = totalNbRules > 0 ? ((double) totalNbGroups / (double) totalNbRules) : 0.0;
            summary.maxNbOfGroups = maxNbGroups;
            return summary;
        }
    }

    /**
     * Counts one rule. A rule with no filter still adds to totalNbRules but adds no conditions,
     * depth or groups, which lowers those per-rule averages.
     */
    private void traverseIfThen(VisualIfRuleAggregator aggregator, VisualIfDesc.IfThen ifThen) {
        aggregator.totalNbRules++;
        if (ifThen.filter != null) {
            FilterAnalyzer.FilterSummary filterSummary = FilterAnalyzer.analyzeFilter(ifThen.filter);
            aggregator.totalNbConditions += filterSummary.numberOfConditions;
            aggregator.totalDepths += filterSummary.depth;
            aggregator.totalNbGroups += filterSummary.nbGroups;

            if (filterSummary.numberOfConditions > aggregator.maxNbConditions) {
                aggregator.maxNbConditions = filterSummary.numberOfConditions;
            }
            if (filterSummary.depth > aggregator.maxDepth) {
                aggregator.maxDepth = filterSummary.depth;
            }
            if (filterSummary.nbGroups > aggregator.maxNbGroups) {
                aggregator.maxNbGroups = filterSummary.nbGroups;
            }
        }
        if (ifThen.actions != null) {
            // Null entries in the action list are not counted as actions.
            int nbActions = (int) ifThen.actions.stream().filter(Objects::nonNull).count();
            aggregator.totalNbThen += nbActions;
            if (nbActions > aggregator.maxNbThen) {
                aggregator.maxNbThen = nbActions;
            }
        }
    }

    /**
     * Only steps whose type is "VisualIfRule" and whose params are VisualIfRule.Parameter are
     * read, and only those with a visualIfDesc count as processors. A processor's rules are its if
     * branch plus every non-null else-if: an if with two else-ifs, one of them null, gives 2
     * rules.
     */
    private void traverseVisualIfRuleProcessor(VisualIfRuleAggregator aggregator, ProcessorScriptStep step) {
        if ("VisualIfRule".equals(step.type) && step.params instanceof VisualIfRule.Parameter) {
            VisualIfRule.Parameter params = (VisualIfRule.Parameter) step.params;
            if (params.visualIfDesc != null) {
                aggregator.nbProcessors++;
                int nbRulesInProcessor = 0;
                if (params.visualIfDesc.ifThen != null) {
                    nbRulesInProcessor++;
                    traverseIfThen(aggregator, params.visualIfDesc.ifThen);
                }
                if (params.visualIfDesc.elseIfThens != null) {
                    for (VisualIfDesc.IfThen elseIfThen : params.visualIfDesc.elseIfThens) {
                        if (elseIfThen != null) {
                            nbRulesInProcessor++;
                            traverseIfThen(aggregator, elseIfThen);
                        }
                    }
                }
                // Track the highest number of rules in a single processor
                if (nbRulesInProcessor > aggregator.maxNbRules) {
                    aggregator.maxNbRules = nbRulesInProcessor;
                }
                if (params.visualIfDesc.elseActions != null) {
                    int nbElseActions = (int) params.visualIfDesc.elseActions.stream().filter(Objects::nonNull).count();
                    aggregator.totalNbElse += nbElseActions;
                    if (nbElseActions > aggregator.maxNbElse) {
                        aggregator.maxNbElse = nbElseActions;
                    }
                }
            }
        }
    }

    /**
     * Walks the top-level steps and skips null and disabled ones. Groups are opened one level, and
     * their disabled inner steps are skipped; a disabled group hides all of its steps. A null
     * script or step list adds nothing.
     */
    public void gatherVisualIfRules(VisualIfRuleAggregator aggregator, SerializedShakerScript sss) {
        if (sss != null && sss.steps != null) {
            for (ScriptStep step : sss.steps) {
                if (step != null && !step.disabled) {
                    if (step.metaType == ScriptStep.MetaType.PROCESSOR) {
                        traverseVisualIfRuleProcessor(aggregator, (ProcessorScriptStep) step);
                    } else if (step.metaType == ScriptStep.MetaType.GROUP) {
                        for (ProcessorScriptStep pss : ((GroupScriptStep) step).steps) {
                            if (!pss.disabled) {
                                traverseVisualIfRuleProcessor(aggregator, pss);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Shared logger used to warn when an analysis's charts cannot be read.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.usage");

}
