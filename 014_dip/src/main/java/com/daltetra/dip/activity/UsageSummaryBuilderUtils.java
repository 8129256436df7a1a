/*
 * Counts usage statistics for many kinds of project artifacts into report objects from
 * UsageSummaryModel that the caller supplies. Most public methods take one artifact, such as a
 * dataset, scenario, dashboard, manifest or web app, and raise counters and per-key count maps
 * through the shared inc, iinc and incl helpers; callers loop over their artifacts and call them
 * once for each. Chart statistics are pulled by the class itself from three sources (analyses,
 * dataset explores and chart insights) through the injected DAOs and services. Each source is
 * gathered into a private ChartsInfos and then folded into one or two reports. The injected fields
 * are filled by Spring autowiring in the constructor, and a failure while reading one artifact is
 * mostly logged and skipped instead of being propagated.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.activity.filterutils.FilterAnalyzer;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewTestMode;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.AppHomepageTile;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.chart.DatasetSourceParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.DashboardPageSectionSettings;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.tiles.GroupTile;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.dataquality.DataQualityTemplate;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.metrics.checks.CustomPythonCheck;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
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
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.ScriptUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfRule;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableSet;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPredictionEndpointConfigBase;
import com.daltetra.lambda.model.studioconfig.DSSPredictionFeaturesLeftJoinMapping;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.math.Quantiles;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.refine.udaf.UdafUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no counts of its own: every accumulated value lives in the report objects passed in, so
 * the only state is the injected services and one instance can serve many projects.
 */
public class UsageSummaryBuilderUtils {

    /**
     * Used only when reading charts from analyses, to list analysis heads and load their core
     * params.
     */
    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    /**
     * Used by addEngineType to load the dataset behind a chart so its type can suffix the engine
     * key.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * Supplies the explore settings, keyed by dataset name, that hold the charts built on
     * datasets.
     */
    @Autowired
    private ExploresService exploresService;

    /**
     * Read both for chart insights and by summarizeDashboards to find the dataset behind a tile's
     * insight.
     */
    @Autowired
    private InsightsDAO insightsDAO;

    /**
     * Lists the agent reviews of a project for fillAgentReviewsReport.
     */
    @Autowired
    private AgentReviewsDAO agentReviewsDAO;

    /**
     * Supplies the per-review counts of runs, tests by mode and distinct contributors.
     */
    @Autowired
    private AgentReviewService agentReviewService;

    public UsageSummaryBuilderUtils() {
        // The instance injects its own @Autowired fields from the Spring context, so a plain new
        // gives a usable object without registering it as a bean.
        SpringUtils.getInstance().autowire(this);
    }

    /*
     * -----------------------------------------------
     * Datasets
     * -----------------------------------------------
     */

    public void summarizeDataset(UsageSummaryModel.DatasetsSummaryReport ret, String projectKey, SerializedDataset sd, Set<String> inputObjects, Set<String> outputObjects) {
        // loc.getFullName() is the key matched against inputObjects and outputObjects, so those
        // sets must hold names built the same way from project key and dataset name.
        DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, sd.name);
        // Each dataset counts once in all and once under its type; inc files a null type under the
        // key "null".
        ret.all++;
        inc(ret.allByType, sd.type);

        if (sd.managed) {
            ret.managed++;
            inc(ret.managedByType, sd.type);
        }

        // Datasets whose params hold an enabled variables-expansion loop config count as
        // repeating; a null config counts as not repeating.
        VariablesExpansionLoopConfig config = DatasetUtils.getDatasetVeLoopConfig(sd.getParams());
        if (config != null && config.isEnabled()) {
            inc(ret.repeatingByType, sd.type);
        }

        // Flow roles are exclusive: a dataset in both sets counts only as flowIO, and one in
        // neither counts as notFlow. Example: a name present only in outputObjects adds 1 to
        // flowOutput for its type.
        if (inputObjects.contains(loc.getFullName()) && outputObjects.contains(loc.getFullName())) {
            inc(ret.flowIO, sd.type);
        } else if (inputObjects.contains(loc.getFullName())) {
            inc(ret.flowInput, sd.type);
        } else if (outputObjects.contains(loc.getFullName())) {
            inc(ret.flowOutput, sd.type);
        } else {
            inc(ret.notFlow, sd.type);
        }

        // Partitioned means at least one dimension name. This map is long-valued and goes through
        // incl, which uses the type key as given without the "null" replacement that inc applies.
        if (sd.partitioning != null && sd.partitioning.getDimensionNames().size() > 0) {
            incl(ret.partitionedByType, sd.type, 1);
        }

        // The rule set is read under its own guard, so a malformed data quality config only logs a
        // warning; the counts above are already recorded by then.
        try {
            DataQualityRuleSet ruleSet = sd.getDataQualityRuleSet();
            // monitored and withDataQualityRules are independent: a dataset can add to both, one
            // or neither.
            if (ruleSet.monitor) {
                ret.monitored++;
            }
            if (!ruleSet.getRules().isEmpty()) {
                ret.withDataQualityRules++;
            }
        } catch (Exception e) {
            logger.warnV("Failed to read rules config on dataset %s: %s", sd.getId(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Counts each rule of the dataset once in all and once under its type. Any CustomPythonCheck
     * goes into the "plugin" bucket whatever its own type field says. If reading fails partway,
     * rules counted before the failure stay counted.
     */
    public void summarizeRules(UsageSummaryModel.DataQualitySummaryReport ret, SerializedDataset sd) {
        try {
            DataQualityRuleSet ruleSet = sd.getDataQualityRuleSet();
            for (DataQualityRule r : ruleSet.getRules()) {
                String type = r instanceof CustomPythonCheck ? "plugin" : r.type;

                ret.all++;
                inc(ret.byType, type);
            }
        } catch (Exception e) {
            logger.warnV("Failed to read detailed type of rules on dataset %s: %s", sd.getId(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * templateCount is raised before the rules are read, so a template whose rules fail to load
     * still counts as a template, with only the rules seen before the failure counted.
     */
    public void summarizeDataQualityTemplate(UsageSummaryModel.DataQualityTemplatesSummaryReport ret, DataQualityTemplate tpl) {
        try {
            ret.templateCount++;

            for (DataQualityRule r : tpl.getRules()) {
                String type = r instanceof CustomPythonCheck ? "plugin" : r.type;
                ret.totalRuleCount++;
                inc(ret.ruleCountByType, type);
            }
        } catch (Exception e) {
            logger.warnV("Failed to read rule template %s: %s", tpl.getId(), ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public void summarizeStreamingEndpoint(UsageSummaryModel.StreamingEndpointsSummaryReport ret, String projectKey, StreamingEndpoint se, Set<String> inputDatasets,
            Set<String> outputDatasets) {
        // The same exclusive flow classification as for datasets, keyed by the endpoint id in
        // place of a dataset name. The given sets must therefore hold endpoint names built the
        // same way.
        DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, se.id);
        ret.all++;
        inc(ret.allByType, se.type);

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
     * Raises the count for key by one, starting from zero when absent. A null key is stored as the
     * string "null", so these maps never hold a null key. Example: an empty map after inc("A")
     * twice holds {A=2}.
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
     * Integer-keyed variant for distributions, such as how many manifests have N sections.
     * Example: section counts 2, 2 and 3 give {2=2, 3=1}.
     */
    public static void iinc(Map<Integer, Integer> countMap, int key) {
        Integer prev = countMap.get(key);
        if (prev == null) {
            prev = 0;
        }
        countMap.put(key, prev + 1);
    }

    /**
     * Adds an arbitrary long increment instead of 1, starting from 0L when the key is absent.
     */
    public void incl(Map<String, Long> countMap, String key, long increment) {
        Long prev = countMap.get(key);
        if (prev == null) {
            prev = 0L;
        }
        countMap.put(key, prev + increment);
    }

    /**
     * Adds each count of from into to, inserting a missing key at zero first; from is not
     * modified. Example: to {a=1} and from {a=2, b=3} leave to as {a=3, b=3}.
     */
    public static void mergeCountMap(Map<String, Integer> to, Map<String, Integer> from) {
        for (Map.Entry<String, Integer> fk : from.entrySet()) {
            if (!to.containsKey(fk.getKey())) {
                to.put(fk.getKey(), 0);
            }
            to.put(fk.getKey(), to.get(fk.getKey()) + fk.getValue());
        }
    }

    /*
     * -----------------------------------------------
     * Recipes
     * -----------------------------------------------
     */

    public JsonObject shakerDetails(UsageSummaryModel.ShakerRecipesProjectReport section, SerializedShakerScript sss) {
        // Flattens the script's steps into processor steps through ScriptUtils, counts each
        // processor type into the section, and appends each processor's report to a "steps" array.
        // The array is attached before it is filled, and the returned object then holds every
        // step.
        JsonObject obj = new JsonObject();

        JsonArray steps = new JsonArray();
        obj.add("steps", steps);
        for (ProcessorScriptStep step : ScriptUtils.getProcessorsFromSteps(sss.steps)) {
            inc(section.processorsByType, step.type);
            steps.add(BaseProcessorsFactory.getReport(step));
        }

        return obj;
    }

    /**
     * The same walk as the recipe overload, counted into the analysis report's processorsByType
     * instead; the two overloads differ only in the section type.
     */
    public JsonObject shakerDetails(UsageSummaryModel.AnalysisProjectReport section, SerializedShakerScript sss) {
        JsonObject obj = new JsonObject();

        JsonArray steps = new JsonArray();
        obj.add("steps", steps);
        for (ProcessorScriptStep step : ScriptUtils.getProcessorsFromSteps(sss.steps)) {
            inc(section.processorsByType, step.type);
            steps.add(BaseProcessorsFactory.getReport(step));
        }

        return obj;
    }

    /*
     * -----------------------------------------------
     * Scenarios
     * -----------------------------------------------
     */

    public void summarizeScenario(UsageSummaryModel.ScenariosSummaryReport ret, Scenario sc) {
        // withTriggers counts any scenario with at least one trigger, active or not, while
        // activeWithTriggers needs both conditions.
        ret.all++;
        if (sc.triggers.size() > 0) {
            ret.withTriggers++;
        }
        if (sc.isActive()) {
            ret.active++;
            if (sc.triggers.size() > 0) {
                ret.activeWithTriggers++;
            }
        }
        if (sc.markedAsTest) {
            ret.markedAsTest++;
        }

        inc(ret.scenarioByType, sc.getType());

        // Steps are counted only for step-based scenarios; other param types add to scenarioByType
        // but to no step counts.
        if (sc.getParams() instanceof StepBasedScenarioRunner.StepBasedScenarioParams) {
            for (Step step : sc.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class).steps) {
                inc(ret.stepByType, step.getType());
                // Steps of a test scenario are counted twice: once in stepByType and once in
                // stepByTypeInTestScenario.
                if (sc.markedAsTest) {
                    inc(ret.stepByTypeInTestScenario, step.getType());
                }
            }
        }

        for (Trigger trigger : sc.getTriggers()) {
            inc(ret.triggerByType, trigger.getType());
        }

        // Reporters without a messaging config are skipped and add nothing to reporterByType.
        for (ScenarioReporter reporter : sc.getReporters()) {
            if (reporter.getMessaging() != null) {
                inc(ret.reporterByType, reporter.getMessaging().getType());
            }
        }
    }

    public void summarizeAPIService(UsageSummaryModel.APIServicesSummaryReport ret, LambdaService lsc) {
        ret.services++;
        // A null auth method or endpoint type is counted as "unknown", so these maps use that key
        // instead of inc's "null" key.
        inc(ret.servicesByAuthorizationMethod, lsc.authMethod == null ? "unknown" : lsc.authMethod.name());
        // servicesWithOpenAPI rises at most once per service, however many of its endpoints enable
        // OpenAPI.
        boolean serviceWithOpenAPI = false;
        for (DSSLambdaEndpointConfig endpoint : lsc.endpoints) {
            ret.endpoints++;
            String endpointType = endpoint.type == null ? "unknown" : endpoint.type.toString();
            inc(ret.endpointsByType, endpointType);
            // OpenAPI counts only when its config exists and is enabled; each such endpoint counts
            // as either manual or auto, never both.
            if (endpoint.openAPI != null && endpoint.openAPI.enabled) {
                if (endpoint.openAPI.isManual) {
                    inc(ret.manualOpenAPIByType, endpointType);
                } else {
                    inc(ret.autoOpenAPIByType, endpointType);
                }
                serviceWithOpenAPI = true;
            }
            // Only prediction endpoints carry enrichment mappings. endpointsWithEnrich counts
            // endpoints with at least one mapping, while datasetResourcesByType counts every
            // mapping; one endpoint with two mappings adds 1 and 2.
            if (endpoint instanceof DSSPredictionEndpointConfigBase) {
                DSSPredictionEndpointConfigBase pendpoint = (DSSPredictionEndpointConfigBase) endpoint;
                if (pendpoint.enrichMapping.size() > 0) {
                    ret.endpointsWithEnrich++;
                }
                for (DSSPredictionFeaturesLeftJoinMapping mapping : pendpoint.enrichMapping) {
                    inc(ret.datasetResourcesByType, mapping.packagingType == null ? "unknown" : mapping.packagingType.toString());
                }
            }
        }
        if (serviceWithOpenAPI) {
            ret.servicesWithOpenAPI++;
        }
    }

    /*
     * -----------------------------------------------
     * Charts
     * -----------------------------------------------
     */

    UsageSummaryModel.ChartsProjectReport buildSummarizedProjectChartsSection(String projectKey) {
        // Gathers charts from analyses, dataset explores and insights into one fresh project
        // report that includes per-chart JSON details; the three sources are simply summed.
        UsageSummaryModel.ChartsProjectReport section = new UsageSummaryModel.ChartsProjectReport();
        buildSummarizedProjectChartsSection(section, projectKey, IndexableType.ANALYSIS);
        buildSummarizedProjectChartsSection(section, projectKey, IndexableType.DATASET);
        buildSummarizedProjectChartsSection(section, projectKey, IndexableType.INSIGHT);
        return section;
    }

    /**
     * Feeds each chart of the project from the same three sources into both the global and the
     * project report in one pass. Charts are loaded once per source but counted in both reports,
     * and no per-chart details are produced on this path.
     */
    void summarizeGlobalChartsUsage(UsageSummaryModel.ChartsSummaryReport chartsGlobalReport, UsageSummaryModel.ChartsSummaryReport chartsProjectReport, String projectKey) {
        summarizeGlobalChartsUsage(chartsGlobalReport, chartsProjectReport, projectKey, IndexableType.ANALYSIS);
        summarizeGlobalChartsUsage(chartsGlobalReport, chartsProjectReport, projectKey, IndexableType.DATASET);
        summarizeGlobalChartsUsage(chartsGlobalReport, chartsProjectReport, projectKey, IndexableType.INSIGHT);
    }

    private void buildSummarizedProjectChartsSection(UsageSummaryModel.ChartsProjectReport section, String projectKey, IndexableType chartSource) {
        // Each chart is summarized under its own try, so one bad chart is logged and skipped. The
        // source-level totals gathered by getChartInfos are added once after the loop, not per
        // chart.
        ChartsInfos chartsInfos = getChartInfos(projectKey, chartSource);
        for (ChartDef chartDef : chartsInfos.charts) {
            try {
                JsonObject details = new JsonObject();
                // chartSrc records which of the three sources produced the chart.
                details.addProperty("chartSrc", chartSource.index());
                fillChartSection(section, chartSource, chartDef, details);
            } catch (Exception e) {
                logger.warn("Failed to summarize chart usage of " + projectKey + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        // merge with Integer::sum adds the engine counts onto keys already present from earlier
        // sources.
        chartsInfos.countPerEngine.forEach((key, value) -> section.countPerEngine.merge(key, value, Integer::sum));
        section.nbUDAFs += chartsInfos.nbOfCustomMeasures;
        section.nbReusableDimensions += chartsInfos.nbOfReusableDimensions;
        section.nbHierarchies += chartsInfos.nbOfHierarchies;

        section.nbOfReferenceLines += chartsInfos.nbOfReferenceLines;
    }

    private void fillChartSection(UsageSummaryModel.ChartsSummaryReport section, IndexableType chartSource, ChartDef chartDef, @Nullable JsonObject details) {
        // The axes report is built first because it is both merged into the section and used for
        // the ndim detail.
        UsageSummaryModel.ChartAxesSummaryReport axesDetailsForChart = buildChartAxesSummaryReport(chartDef);

        section.nbCharts++;
        fillAggregationFilterStats(section, chartDef);
        summarizeNativeDrillDowns(section, chartDef);

        // The nbCharts-with-X counters rise at most once per chart, unlike the source-level totals
        // such as nbUDAFs.
        if (UdafUtils.hasCustomMeasures(chartDef)) {
            section.nbChartsWithUDAF++;
        }

        if (hasReusableDimensions(chartDef)) {
            section.nbChartsWithReusableDimensions++;
        }
        if (hasHierarchies(chartDef)) {
            section.nbChartsWithHierarchies++;
        }

        // Connected points are counted under the chart type when either scatterOptions or
        // scatterMPOptions enables them; a chart enabling both still counts once.
        if ((chartDef.scatterOptions != null && chartDef.scatterOptions.connectPoints != null && chartDef.scatterOptions.connectPoints.enabled)
                || (chartDef.scatterMPOptions != null && chartDef.scatterMPOptions.connectPoints != null
                        && chartDef.scatterMPOptions.connectPoints.enabled)) {
            inc(section.countConnectPoints, Objects.toString(chartDef.type));
        }

        inc(section.countPerOrigin, chartSource.index());
        // Objects.toString turns a null chart type into "null", the same key inc uses for null.
        inc(section.countPerType, Objects.toString(chartDef.type));

        section.axesDetails.merge(axesDetailsForChart);

        // Details are filled and stored only when a details object is given and the section is a
        // ChartsProjectReport, so global reports never collect per-chart JSON.
        if (details != null && section instanceof UsageSummaryModel.ChartsProjectReport) {
            fillChartDetails(details, chartDef, axesDetailsForChart.computeTotalNumberOfDimension());
            ((UsageSummaryModel.ChartsProjectReport) section).details.add(details);
        }
    }

    private void fillChartSection(UsageSummaryModel.ChartsSummaryReport section, IndexableType chartSource, ChartDef chartDef) {
        // Overload for the global path, where no per-chart details are kept.
        fillChartSection(section, chartSource, chartDef, null);
    }

    /**
     * Writes short keys: type always, nfilter only when filters exist, filled only for admin maps,
     * cpalette only for a palette other than "default", and ndim from the axes report.
     */
    private void fillChartDetails(JsonObject details, ChartDef data, int totalNumberOfDimension) {
        if (details != null) {
            details.addProperty("type", Objects.toString(data.type));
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
     * A filter counts as a native drill-down only when it is a drill with a non-blank axis name.
     * DATE columns count as date drill-downs, NUMERICAL ones as binned-dimension drill-downs, and
     * other column types are ignored. Counts are per filter, so a chart with two date drills adds
     * 2.
     */
    static void summarizeNativeDrillDowns(UsageSummaryModel.ChartsSummaryReport section, ChartDef chartDef) {
        if (CollectionUtils.isEmpty(chartDef.filters)) {
            return;
        }
        for (ChartFilter filter : chartDef.filters) {
            if (filter != null && filter.isDrill && !StringUtils.isBlank(filter.axisName)) {
                if (filter.columnType == AxisDef.Type.DATE) {
                    section.nbNativeDrillDownsOnDates++;
                } else if (filter.columnType == AxisDef.Type.NUMERICAL) {
                    section.nbNativeDrillDownsOnBinnedDimensions++;
                }
            }
        }
    }

    /**
     * Feeds each dimension of the chart's standard axis lists and of its ua* lists into one axes
     * report, skipping any list that is null.
     */
    private UsageSummaryModel.ChartAxesSummaryReport buildChartAxesSummaryReport(ChartDef data) {
        UsageSummaryModel.ChartAxesSummaryReport result = new UsageSummaryModel.ChartAxesSummaryReport();
        //<editor-fold defaultstate="collapsed" desc="extract all chart axes">
        List<DimensionDef> allChartDimensions = Stream.of(data.genericDimension0, data.genericDimension1, data.boxplotBreakdownDim,
                        data.xDimension, data.yDimension, data.groupDimension, data.animationDimension, data.facetDimension)
                .filter(Objects::nonNull).flatMap(Collection::stream).toList();
        allChartDimensions.forEach(result::add);

        if (data.uaXDimension != null) {
            data.uaXDimension.forEach(result::add);
        }
        if (data.uaYDimension != null) {
            data.uaYDimension.forEach(result::add);
        }
        if (data.uaColor != null) {
            data.uaColor.forEach(result::add);
        }
        if (data.uaShape != null) {
            data.uaShape.forEach(result::add);
        }
        if (data.uaSize != null) {
            data.uaSize.forEach(result::add);
        }
        if (data.uaDimensionPair != null) {
            data.uaDimensionPair.forEach(result::add);
        }
        //</editor-fold>
        return result;
    }

    private void summarizeGlobalChartsUsage(UsageSummaryModel.ChartsSummaryReport chartsGlobalReport, UsageSummaryModel.ChartsSummaryReport chartsProjectReport, String projectKey,
            IndexableType chartSource) {

        // Both reports receive the same chart counts and source totals. The two calls share one
        // try: a failure on the first skips the chart for both reports, while a failure on the
        // second leaves it counted only in the global report.
        ChartsInfos chartsInfos = getChartInfos(projectKey, chartSource);
        for (ChartDef chartDefinition : chartsInfos.charts) {
            try {
                fillChartSection(chartsGlobalReport, chartSource, chartDefinition);
                fillChartSection(chartsProjectReport, chartSource, chartDefinition);
            } catch (Exception e) {
                logger.warn("Failed to summarize chart usage of " + projectKey + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        chartsInfos.countPerEngine.forEach((key, value) -> chartsGlobalReport.countPerEngine.merge(key, value, Integer::sum));
        chartsInfos.countPerEngine.forEach((key, value) -> chartsProjectReport.countPerEngine.merge(key, value, Integer::sum));
        chartsGlobalReport.nbUDAFs += chartsInfos.nbOfCustomMeasures;
        chartsProjectReport.nbUDAFs += chartsInfos.nbOfCustomMeasures;
        chartsGlobalReport.nbReusableDimensions += chartsInfos.nbOfReusableDimensions;
        chartsProjectReport.nbReusableDimensions += chartsInfos.nbOfReusableDimensions;
        chartsGlobalReport.nbHierarchies += chartsInfos.nbOfHierarchies;
        chartsProjectReport.nbHierarchies += chartsInfos.nbOfHierarchies;

        chartsGlobalReport.nbOfReferenceLines += chartsInfos.nbOfReferenceLines;
        chartsProjectReport.nbOfReferenceLines += chartsInfos.nbOfReferenceLines;
    }

    private ChartsInfos getChartInfos(String projectKey, IndexableType chartSource) {
        // Only the analysis, dataset and insight sources are handled, and the callers here pass
        // exactly those three; any other value throws outside the callers' per-chart try.
        switch (chartSource) {
            case DATASET:
                return getDatasetChartInfos(projectKey);
            case ANALYSIS:
                return getAnalysisChartInfos(projectKey);
            case INSIGHT:
                return getInsightChartInfos(projectKey);
            default:
                throw new UnsupportedOperationException(String.format("Unsupported chart source %s", chartSource));
        }

    }

    private ChartsInfos getAnalysisChartInfos(String projectKey) {
        // Two levels of guard: a listing failure returns what was gathered so far, and a failure
        // on one analysis is logged before moving on. This source never calls addEngineType, so
        // analyses add nothing to countPerEngine.
        ChartsInfos result = new ChartsInfos();
        // get charts from analyses
        try {
            for (AnalysisCoreParams.AnalysisListItem ah : analysisCRUDService.listHeadsUnsafe(projectKey, null)) {
                try {
                    AnalysisCoreParams acp = analysisCRUDService.getCoreOrNullUnsafe(projectKey, ah.id);
                    // Custom measures, reusable dimensions and hierarchies are counted from the
                    // analysis itself, so they count even when every chart in it is empty.
                    if (acp != null) {
                        result.nbOfCustomMeasures += acp.customMeasures.size();
                        result.nbOfReusableDimensions += acp.reusableDimensions.size();
                        result.nbOfHierarchies += acp.hierarchies.size();
                        // Reference lines are summed over every chart of the analysis before
                        // analysisChartToChartDef drops the empty ones. Example: charts with 2
                        // lines, none and 1 line add 3.
                        result.nbOfReferenceLines += acp.charts.stream()
                                .flatMapToInt(c -> c.def.referenceLines != null ? IntStream.of(c.def.referenceLines.length) : IntStream.empty()).sum();
                        result.charts.addAll(analysisChartToChartDef(acp.charts));
                    }
                } catch (Exception e) {
                    logger.warnV("Failed to read charts for analyse item %s: %s", ah.id, ExceptionUtils.getMessageWithCauses(e));
                }
            }
        } catch (Exception e) {
            logger.warn("Unable to list analysis charts : " + ExceptionUtils.getMessageWithCauses(e));
        }
        return result;
    }

    private ChartsInfos getDatasetChartInfos(String projectKey) {
        // Entries with no settings or no chart list are skipped entirely, including their measure,
        // dimension and hierarchy totals. The map key is the dataset name used to build the engine
        // key.
        ChartsInfos result = new ChartsInfos();
        // get charts from datasets
        try {
            for (Map.Entry<String, DatasetExploreSettings> entry : exploresService.listExploresForProjectUnsafeWithDatasetName(projectKey).entrySet()) {
                if (entry != null && entry.getValue() != null && entry.getValue().charts != null) {
                    result.nbOfCustomMeasures += entry.getValue().customMeasures.size();
                    result.nbOfReusableDimensions += entry.getValue().reusableDimensions.size();
                    result.nbOfHierarchies += entry.getValue().hierarchies.size();
                    result.nbOfReferenceLines += entry.getValue().charts.stream()
                            .flatMapToInt(c -> c.def.referenceLines != null ? IntStream.of(c.def.referenceLines.length) : IntStream.empty()).sum();
                    ArrayList<ChartDef> charts = new ArrayList<>();
                    for (DatasetExploreSettings.DatasetChart chart : entry.getValue().charts) {
                        // Only non-null, non-empty charts count toward the chart list and engine
                        // usage. An IOException from addEngineType ends the loop through the outer
                        // catch, while results from earlier entries remain.
                        if (chart != null && chart.def != null && !chart.def.isNewChartEmpty()) {
                            addEngineType(projectKey, entry.getKey(), chart.engineType, result);
                            charts.add(chart.def);
                        }
                    }
                    result.charts.addAll(charts);
                }
            }
        } catch (Exception e) {
            logger.warn("Unable to list analysis charts : " + ExceptionUtils.getMessageWithCauses(e));
        }
        return result;
    }

    /**
     * True when any dimension in the plain axis lists, or any dimension nested inside the
     * hierarchy lists, has isRBND equal to TRUE; a null flag counts as false. Null lists and null
     * hierarchy dimension lists become empty lists, and anyMatch stops at the first match.
     */
    private static boolean hasReusableDimensions(ChartDef chartDef) {
        return Stream.concat(
                Stream.of(Optional.ofNullable(chartDef.genericDimension0).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.boxplotBreakdownDim).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.genericDimension1).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.xDimension).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.yDimension).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.groupDimension).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.animationDimension).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.facetDimension).orElse(Collections.emptyList())).flatMap(Collection::stream),
                Stream.of(Optional.ofNullable(chartDef.genericHierarchyDimension).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.xHierarchyDimension).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.yHierarchyDimension).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.groupHierarchyDimension).orElse(Collections.emptyList()),
                        Optional.ofNullable(chartDef.boxplotBreakdownHierarchyDimension).orElse(Collections.emptyList()))
                        .flatMap(Collection::stream).flatMap(h -> Optional.ofNullable(h.dimensions).orElse(Collections.emptyList()).stream()))
                .anyMatch(dimensionDef -> Boolean.TRUE.equals(dimensionDef.isRBND));
    }

    /**
     * True when at least one of the five hierarchy lists is present and non-empty.
     */
    private static boolean hasHierarchies(ChartDef chartDef) {
        return Optional.ofNullable(chartDef.genericHierarchyDimension).map(h -> !h.isEmpty()).orElse(false)
                || Optional.ofNullable(chartDef.xHierarchyDimension).map(h -> !h.isEmpty()).orElse(false)
                || Optional.ofNullable(chartDef.yHierarchyDimension).map(h -> !h.isEmpty()).orElse(false)
                || Optional.ofNullable(chartDef.groupHierarchyDimension).map(h -> !h.isEmpty()).orElse(false)
                || Optional.ofNullable(chartDef.boxplotBreakdownHierarchyDimension).map(h -> !h.isEmpty()).orElse(false);
    }

    private ChartsInfos getInsightChartInfos(String projectKey) {
        // Only insights of type "chart" are read, and their params are cast to ChartInsightParams.
        // Any failure reaches the outer catch and ends the listing with what was collected so far.
        // Unlike the other two sources, the totals here are taken only when the chart is
        // non-empty.
        ChartsInfos result = new ChartsInfos();
        // get charts from insights
        try {
            for (Insight insight : insightsDAO.listUnsafe(projectKey)) {
                if ("chart".equals(insight.type)) {
                    ChartInsightParams cip = (ChartInsightParams) insight.params;
                    if (cip == null) {
                        continue;
                    }
                    ChartDef chartDef = cip.getChartDef();
                    if (chartDef != null && !chartDef.isNewChartEmpty()) {
                        result.nbOfCustomMeasures += cip.getCustomMeasures().size();
                        result.nbOfReusableDimensions += cip.getReusableDimensions().size();
                        result.nbOfHierarchies += cip.getHierarchies().size();
                        if (chartDef.referenceLines != null) {
                            result.nbOfReferenceLines += chartDef.referenceLines.length;
                        }
                        // The engine key is built from the insight's datasetSmartName, which may
                        // be blank, in which case no dataset lookup happens.
                        addEngineType(projectKey, cip.datasetSmartName, cip.getEngineType(), result);
                        result.charts.add(chartDef);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Unable to list analysis charts : " + ExceptionUtils.getMessageWithCauses(e));
        }
        return result;
    }

    private void addEngineType(String projectKey, String datasetName, SerializedShakerScript.ChartsEngine chartsEngine, ChartsInfos chartsInfos)
            throws IOException {
        // The key is the engine name, suffixed with "_" and the dataset type when the dataset
        // exists and DatasetInspector reports it as SQL. Example: engine E on a SQL dataset of
        // type T counts as "E_T"; on a missing or non-SQL dataset it counts as "E".
        String engineType = chartsEngine.toString();
        if (StringUtils.isNotBlank(datasetName)) {
            SerializedDataset nullUnsafe = datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
            if (nullUnsafe != null && DatasetInspector.isSQL(nullUnsafe)) {
                engineType += "_" + nullUnsafe.type;
            }
        }
        inc(chartsInfos.countPerEngine, engineType);
    }

    /**
     * Scratch totals for one source. charts holds only non-empty chart definitions, while the int
     * totals are summed per source and added to the reports once.
     */
    private static class ChartsInfos {

        public List<ChartDef> charts = new ArrayList<>();
        public Map<String, Integer> countPerEngine = new HashMap<>();
        public int nbOfCustomMeasures;
        public int nbOfReusableDimensions;
        public int nbOfHierarchies;
        public int nbOfReferenceLines;
    }

    /**
     * Drops charts with a null definition and empty new charts, returning a new list of the
     * remaining definitions in their original order.
     */
    private static List<ChartDef> analysisChartToChartDef(List<AnalysisCoreParams.AnalysisChart> charts) {
        return charts.stream()
                .map(chart -> chart.def)
                .filter(Objects::nonNull)
                .filter(def -> !def.isNewChartEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Each chart adds at most 1 to each of the three counters, however many matching filters it
     * has, and only active AGGREGATION_FILTER filters count. Missing options, or a mode other than
     * TOP_LEAST or CONSTRAINT, mark only the general counter.
     */
    private void fillAggregationFilterStats(UsageSummaryModel.ChartsSummaryReport section, ChartDef chartDef) {
        if (CollectionUtils.isEmpty(chartDef.filters)) {
            return;
        }
        boolean hasActiveAggregationFilter = false;
        boolean hasActiveTopLeastAggregationFilter = false;
        boolean hasActiveConstraintAggregationFilter = false;

        for (ChartFilter filter : chartDef.filters) {
            // Once all three flags are set, further filters cannot change the result, so the scan
            // stops early.
            if (hasActiveAggregationFilter && hasActiveTopLeastAggregationFilter && hasActiveConstraintAggregationFilter) {
                break;
            }
            if (filter != null && filter.active && filter.filterType == ChartFilter.FilterType.AGGREGATION_FILTER) {
                hasActiveAggregationFilter = true;
                ChartFilter.AggregationFilterMode mode = filter.aggregationFilterOptions == null ? null : filter.aggregationFilterOptions.mode;
                if (mode == ChartFilter.AggregationFilterMode.TOP_LEAST) {
                    hasActiveTopLeastAggregationFilter = true;
                } else if (mode == ChartFilter.AggregationFilterMode.CONSTRAINT) {
                    hasActiveConstraintAggregationFilter = true;
                }
            }
        }
        if (hasActiveAggregationFilter) {
            section.nbChartsWithActiveAggregationFilter++;
        }
        if (hasActiveTopLeastAggregationFilter) {
           section.nbChartsWithActiveTopLeastAggregationFilter++;
        }
        if (hasActiveConstraintAggregationFilter) {
            section.nbChartsWithActiveConstraintAggregationFilter++;
        }
    }

    /*
     * -----------------------------------------------
     * Insights
     * -----------------------------------------------
     */

    public void summarizeInsights(Insight insight, Set<String> dashboardInsights, List<UsageSummaryModel.InsightsSummaryReport> reports) {
        // Applies the same increments to each report in the list. dashboardInsights is filled by
        // summarizeDashboards, so an insight counts as not published unless a dashboard handled
        // earlier referenced its id.
        reports.forEach(report -> {
            report.nbInsights++;
            if (!dashboardInsights.contains(insight.id)) {
                report.nbInsightsNotPublished++;
            }
            inc(report.countByType, insight.type);
        });
    }

    /*
     * -----------------------------------------------
     * Dashboards
     * -----------------------------------------------
     */

    public void summarizeDashboards(Dashboard dashboard, List<UsageSummaryModel.DashboardsSummaryReport> reports, String projectkey, Set<String> dashboardInsights) {
        // Dashboard-level counters are applied once per report. The page-level tile and
        // dataset-source statistics below are computed in one pass over the pages and then applied
        // to every report.
        reports.forEach(report -> {
            report.nbDashboards++;
            report.nbSlides += dashboard.pages.size();
            // The pages stats object is created on first use, so a report that has seen no
            // dashboard keeps it null.
            if (report.stats.pages == null) {
                report.stats.pages = new UsageSummaryModel.SimpleStats();
            }
            report.stats.pages.addValue(dashboard.pages.size());

            // A dashboard is non-empty when any page's grid has at least one tile; a dashboard
            // with no pages counts as empty.
            if (dashboard.pages.stream().anyMatch(page -> !page.grid.tiles.isEmpty())) {
                report.nbNonEmptyDashboards++;
            } else {
                report.nbEmptyDashboards++;
            }
            if (dashboard.listed) {
                report.nbPublic++;
            }
            if (dashboard.autoStackUp) {
                report.nbDashboardsWithAutoStackUpEnabled++;
            }

            if (dashboard.pageSectionSettings.getZoomMode().equals(DashboardPageSectionSettings.ZoomMode.FIT_TO_PAGE)) {
                report.nbDashboardsWithFitToPageOn++;
            }
            if (dashboard.pageSectionSettings.getPageSectionFormat().getFormatName().equals(DashboardPageSectionSettings.PageSectionFormatName.CUSTOM)) {
                report.nbDashboardsWithCustomFormat++;
            }

            if (dashboard.pageSectionSettings.getShouldDisplayPageSeparators()) {
                report.nbDashboardsWithDisplayPageSeparators++;
            }

            // Formats are keyed by format name. putIfAbsent followed by get yields the one shared
            // entry, whose details then count orientations within that format; two dashboards with
            // the same format in different orientations give total 2 and one count for each
            // orientation.
            report.formats.putIfAbsent(dashboard.pageSectionSettings.getPageSectionFormat().getFormatName().name(), new UsageSummaryModel.DashboardPageSectionFormatReport());
            UsageSummaryModel.DashboardPageSectionFormatReport dashboardFormatReport = report.formats.get(dashboard.pageSectionSettings.getPageSectionFormat().getFormatName().name());

            dashboardFormatReport.total++;

            inc(dashboardFormatReport.details, dashboard.pageSectionSettings.getPageSectionFormat().getOrientation().name());
        });

        for (DashboardPage page : dashboard.pages) {
            // These three values are per page and reset for each page, so maxByPage compares one
            // page's counts and dataset sources are deduplicated only within a page.
            HashMap<String, Integer> countByType = new HashMap<>();
            int nbChildTilesInGroupTiles = 0;
            Set<String> datasetSources = new HashSet<>();
            for (Tile tile : page.getFlattenedTileList()) {
                // Every tile's insight id is recorded as appearing on a dashboard, which is what
                // summarizeInsights later checks.
                dashboardInsights.add(tile.insightId);

                // The key is the insight type when present, else the lowercase tile type name,
                // else "unknown".
                String tileType = tile.insightType == null ? (tile.tileType == null ? "unknown" : tile.tileType.name().toLowerCase()) : tile.insightType;
                countByType.put(tileType, countByType.getOrDefault(tileType, 0) + 1);
                // Group tiles add their direct children to the child count and never trigger a
                // dataset lookup.
                if (tile instanceof GroupTile groupTile && groupTile.grid.tiles != null) {
                    nbChildTilesInGroupTiles += groupTile.grid.tiles.size();
                } else if (ImmutableSet.of("dataset_table", "chart", "filters").contains(tileType)) { // optimize to list only the insights of interest
                    try {
                        Insight insightFound = insightsDAO.getOrNullUnsafe(projectkey, tile.insightId);
                        Optional.ofNullable(insightFound).ifPresent(i -> datasetSources.add(i.getParamsAs(DatasetSourceParams.class).datasetSmartName));
                    } catch (Exception e) {
                        logger.warn("Unable to summarize insight " + tile.insightId + " of dashboard " + dashboard.id + " : " + ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
            // The lambda below needs an effectively final copy of the counter.
            final int finalNbChildTilesInGroupTiles = nbChildTilesInGroupTiles;
            String groupTileTypeKey = Tile.TileType.GROUP.name().toLowerCase();
            // Each type's count for this page goes to every report. Example: a page with 3 charts
            // and a group holding 2 tiles adds 3 to the chart total, 1 to the group total and 2 to
            // nbChildTiles.
            countByType.forEach((key, count) -> reports.forEach((report) -> {
                if (groupTileTypeKey.equals(key)) {
                    updateGroupTileSummaryReport(report, groupTileTypeKey, count, finalNbChildTilesInGroupTiles);
                } else {
                    updateTilesSummaryReport(report, key, count);
                }
            }));
            // Pages with no dataset source add no value to datasetSourcesPerPage, so its stats
            // cover only pages that have some.
            if (!datasetSources.isEmpty()) {
                reports.forEach((report) -> {
                    if (report.stats.datasetSourcesPerPage == null) {
                        report.stats.datasetSourcesPerPage = new UsageSummaryModel.SimpleStats();
                    }
                    report.stats.datasetSourcesPerPage.addValue(datasetSources.size());
                });
            }
        }
    }

    public void updateGroupTileSummaryReport(UsageSummaryModel.DashboardsSummaryReport report, String groupTileTypeKey, int count, int numberOfChildTiles) {
        // The cast requires that the entry under the group key be a GroupTilesSummaryReport, which
        // holds when this method is the only one storing under that key. The put is needed because
        // getOrDefault does not insert a new entry.
        UsageSummaryModel.GroupTilesSummaryReport groupTileSummary = (UsageSummaryModel.GroupTilesSummaryReport) report.tiles.getOrDefault(groupTileTypeKey, new UsageSummaryModel.GroupTilesSummaryReport());
        groupTileSummary.nbChildTiles += numberOfChildTiles;
        updateTilesSummaryProperties(groupTileSummary, count);
        report.tiles.put(groupTileTypeKey, groupTileSummary);
    }

    public void updateTilesSummaryProperties(UsageSummaryModel.TilesSummaryReport tileSummary, int count) {
        // maxByPage keeps the largest single count passed in, and the callers pass one page's
        // count for one type.
        tileSummary.total += count;
        tileSummary.maxByPage = Math.max(tileSummary.maxByPage, count);
    }

    public void updateTilesSummaryReport(UsageSummaryModel.DashboardsSummaryReport report, String key, int count) {
        // The put stores a freshly created summary; for an existing one it re-stores the same
        // object.
        UsageSummaryModel.TilesSummaryReport tileSummary = report.tiles.getOrDefault(key, new UsageSummaryModel.TilesSummaryReport());
        updateTilesSummaryProperties(tileSummary, count);
        report.tiles.put(key, tileSummary);
    }

    /*
     * -----------------------------------------------
     * App Manifest, Workspace
     * -----------------------------------------------
     */

    public void summarizeAppManifest(UsageSummaryModel.AppManifestsSummaryReport ret, AppManifest manifest,
                                     GlobalUsageSummaryBuilder.ApplicationInstanceInfoByAppId applicationInstanceInfoByAppId) {
        // allBySectionCount groups manifests by their number of homepage sections, and
        // allByTileCount groups sections by their number of tiles. Null tiles count toward that
        // size but not toward tileByType.
        ret.all++;
        iinc(ret.allBySectionCount, manifest.homepageSections.size());
        for (AppManifest.AppHomepageSection section : manifest.homepageSections) {
            for (AppHomepageTile tile : section.tiles) {
                if (tile != null && tile.type != null) {
                    inc(ret.tileByType, tile.type.name());
                }
            }
            iinc(ret.allByTileCount, section.tiles.size());
        }

        // The instance type defaults to an application from a project and switches to the
        // as-recipe variant when useAsRecipeSettings is set; it is recorded under the manifest id.
        GlobalUsageSummaryBuilder.ApplicationInstanceType applicationInstanceType = GlobalUsageSummaryBuilder.ApplicationInstanceType.APPLICATION_FROM_PROJECT;
        boolean isUsedAsRecipe = manifest.useAsRecipeSettings != null;
        if (isUsedAsRecipe) {
            ret.useAsRecipe++;
            applicationInstanceType = GlobalUsageSummaryBuilder.ApplicationInstanceType.APPLICATION_AS_RECIPE_FROM_PROJECT;
        }
        applicationInstanceInfoByAppId.setApplicationInstanceTypeIfExists(manifest.id, applicationInstanceType);

        // Any dataset export flag or a non-empty explicit dataset list marks the manifest as
        // including dataset data; the folder and model checks below follow the same pattern.
        if (manifest.projectExportManifest.exportAllDatasets ||
                manifest.projectExportManifest.exportAllInputDatasets ||
                manifest.projectExportManifest.exportUploads ||
                manifest.projectExportManifest.exportManagedFS ||
                !manifest.projectExportManifest.includedDatasetsData.isEmpty()) {
            ret.includesDatasetData++;
        }

        if (manifest.projectExportManifest.exportAllInputManagedFolders ||
                manifest.projectExportManifest.exportManagedFolders ||
                !manifest.projectExportManifest.includedManagedFolders.isEmpty()) {
            ret.includesFolderData++;
        }

        if (manifest.projectExportManifest.exportSavedModels ||
                manifest.projectExportManifest.exportAnalysisModels ||
                !manifest.projectExportManifest.includedSavedModels.isEmpty()) {
            ret.includesModelData++;
        }

        // The three visibility states are exclusive; a value matching none of them counts in none
        // of the three counters.
        if (manifest.limitedVisibilityEnabled.isDisabled()) ret.privateAccessibility++;
        else if (manifest.limitedVisibilityEnabled.isEnabled()) ret.limitedAccessAccessibility++;
        else if (manifest.limitedVisibilityEnabled.isInherited()) ret.inheritedAccessibility++;

        if (!manifest.projectExportManifest.includedCodeStudios.isEmpty()) {
            ret.includesCodeStudioData++;
        }
        if (!manifest.projectExportManifest.includedKnowledgeBanks.isEmpty()) {
            ret.includesKnowledgeBankData++;
        }
        if (!manifest.projectExportManifest.includedPromptStudiosHistories.isEmpty()) {
            ret.includesPromptStudiosHistories++;
        }
    }

    public void summarizeWorkspace(UsageSummaryModel.WorkspaceSummaryReport ret, Workspace workspace) {
        // Every workspace object counts once in objects and once under its type.
        ret.objects += workspace.workspaceObjects.size();
        for (Workspace.WorkspaceObject object : workspace.workspaceObjects) {
            inc(ret.objectsByType, object.getType());
        }

        for (BasePermissions.PermissionItem permission : workspace.permissions) {
            // The role depends only on the admin flag. An item with a user counts as a user even
            // if it also names a group, and an item with neither counts nowhere.
            String role = permission.admin ? "ADMIN" : "MEMBER";
            if (permission.user != null) {
                ret.users++;
                inc(ret.usersByRole, role);
            } else if (permission.group != null){
                ret.groups++;
                inc(ret.groupsByRole, role);
            }
        }
    }

    /*
     * -----------------------------------------------
     * Visual If Rules - IfThen analysis
     * -----------------------------------------------
     */

    /**
     * Aggregated statistics for VisualIf Rules when parsing flow artifacts
     */
    public static class VisualIfRuleAggregator {
        /**
         * nbProcessors counts VisualIfRule processors and totalNbRules counts their if and else-if
         * branches. The condition, depth, group and then-action totals and maxima are per branch,
         * while the else-action ones are per processor.
         */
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
         * Export current aggregation to VisualIfRuleSummary, or null when no processor was seen
         */
        public UsageSummaryModel.VisualIfRuleSummary toSummary(){
            // Returning null lets callers omit the summary when no VisualIfRule processor was
            // seen.
            if (nbProcessors==0) return null;

            UsageSummaryModel.VisualIfRuleSummary summary = new UsageSummaryModel.VisualIfRuleSummary();
            summary.nbProcessors = nbProcessors;
            // Averages use different denominators: rules and else actions are averaged per
            // processor, while conditions, depth, then actions and groups are averaged per rule.
            // Example: 2 processors with 3 rules and 6 conditions give avgNumberOfRule 1.5 and
            // avgNbOfConditions 2.0. The totalNbRules guards matter because a processor may have
            // no branches.
            summary.avgNumberOfRule = nbProcessors > 0 ? (double) totalNbRules / nbProcessors : 0;
            summary.maxNbOfRule = maxNbRules;
            summary.avgNbOfConditions = totalNbRules > 0 ? (double) totalNbConditions / totalNbRules : 0;
            summary.maxNbOfConditions = maxNbConditions;
            summary.avgDepth = totalNbRules > 0 ? (double) totalDepths / totalNbRules : 0;
            summary.maxDepth = maxDepth;
            summary.avgNbThen = totalNbRules > 0 ? (double) totalNbThen / totalNbRules : 0;
            summary.maxNbThen = maxNbThen;
            summary.avgNbElse = nbProcessors > 0 ? (double) totalNbElse / nbProcessors : 0;
            summary.maxNbElse = maxNbElse;
            summary.avNbOfGroups = totalNbRules > 0 ? (double) totalNbGroups / totalNbRules : 0;
            summary.maxNbOfGroups = maxNbGroups;

            return summary;
        }
    }

    private void traverseIfThen(VisualIfRuleAggregator aggregator, VisualIfDesc.IfThen ifThen) {
        // Each branch counts as a rule even when its filter is null. Such a branch adds zero
        // conditions, depth and groups, which lowers the averages.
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
            // Null entries in the action list are not counted as then-actions.
            int nbActions = (int) ifThen.actions.stream().filter(Objects::nonNull).count();
            aggregator.totalNbThen += nbActions;

            if (nbActions > aggregator.maxNbThen) {
                aggregator.maxNbThen = nbActions;
            }
        }
    }

    private void traverseVisualIfRuleProcessor(VisualIfRuleAggregator aggregator, ProcessorScriptStep step) {
        // Only processors of type "VisualIfRule" with VisualIfRule.Parameter params and a non-null
        // description are counted; anything else leaves the aggregator unchanged.
        if (!"VisualIfRule".equals(step.type)) {
            return;
        }

        if (!(step.params instanceof VisualIfRule.Parameter)) {
            return;
        }

        VisualIfRule.Parameter params = (VisualIfRule.Parameter) step.params;
        if (params.visualIfDesc == null) {
            return;
        }

        aggregator.nbProcessors++;

        // Counts this processor's non-null branches so the largest per-processor count can update
        // maxNbRules.
        int nbRulesInProcessor = 0;

        // Traiter if + ifThen
        if (params.visualIfDesc.ifThen != null) {
            nbRulesInProcessor++;
            traverseIfThen(aggregator, params.visualIfDesc.ifThen);
        }

        // Traiter les else+if
        if (params.visualIfDesc.elseIfThens != null) {
            for (VisualIfDesc.IfThen elseIfThen : params.visualIfDesc.elseIfThens) {
                if (elseIfThen != null) {
                    nbRulesInProcessor++;
                    traverseIfThen(aggregator, elseIfThen);
                }
            }
        }

        // MAj du maxNbRules si nécessaire
        if (nbRulesInProcessor > aggregator.maxNbRules) {
            aggregator.maxNbRules = nbRulesInProcessor;
        }

        // Traiter les else pour les actions statiques
        if (params.visualIfDesc.elseActions != null) {
            // Null entries in the else list are not counted; a processor without else actions adds
            // nothing here and does not lower maxNbElse.
            int nbElseActions = (int) params.visualIfDesc.elseActions.stream()
                    .filter(Objects::nonNull).count();
            aggregator.totalNbElse += nbElseActions;

            if (nbElseActions > aggregator.maxNbElse) {
                aggregator.maxNbElse = nbElseActions;
            }
        }
    }

    public void gatherVisualIfRules(VisualIfRuleAggregator aggregator, SerializedShakerScript sss) {
        // Walks the top-level steps and one level of group steps. Disabled steps are skipped, and
        // a disabled group skips all of its children. A null script or step list adds nothing.
        if (sss == null || sss.steps == null) {
            return;
        }
        for (ScriptStep step : sss.steps) {
            if (step == null || step.disabled) {
                continue;
            }
            if (step.metaType == ScriptStep.MetaType.PROCESSOR) {
                // The cast relies on the PROCESSOR meta type; group children are typed as
                // processor steps, so groups nested inside groups are not reached.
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

    /*
     * -----------------------------------------------
     * Web Apps
     * -----------------------------------------------
     */

    public boolean isWebAppCoding(String webAppType) {
        // Coding versus visual is decided by the registry metadata for the web app type.
        return WebAppRegistry.getMeta(webAppType).isCodingWebApp();
    }

    public boolean isWebAppPublic(WebApp webApp) {
        return WebAppSecurityInfo.isPublic(webApp);
    }

    public void summarizeWebAppsUsage(List<WebApp> webApps, UsageSummaryModel.WebAppsSummaryReport... reports) {
        // Each web app counts once in every report given. The coding check runs again for each
        // report, so a type lookup that fails aborts the whole loop.
        for(WebApp webApp : webApps) {
            for(UsageSummaryModel.WebAppsSummaryReport report : reports) {
                report.all++;
                if (isWebAppCoding(webApp.type)) {
                    inc(report.allByType, "coding");
                } else {
                    inc(report.allByType, "visual");
                }

                if (isWebAppPublic(webApp)) {
                    report.nbPublic++;
                }
            }
        }
    }
    /*
    * -----------------------------------------------
    * Agent Reviews
    * -----------------------------------------------
    */
    public void fillAgentReviewsReport(UsageSummaryModel.AgentReviewsSummaryReport agentReviewsSummaryReport, String projectKey)
            throws IOException, SQLException {
        // Maxima are compared against the report's existing values and so can carry over from
        // earlier calls, while the averages are overwritten with this project's values. An empty
        // list leaves the report untouched and avoids dividing by zero.
        List<AgentReview> agentReviews = agentReviewsDAO.listUnsafe(projectKey);
        if (!agentReviews.isEmpty()) {
            int totalNbOfRuns = 0;
            int totalNbOfTests = 0;
            int totalNbOfContributors = 0;
            int totalNbOfTraits = 0;
            for (AgentReview ar : agentReviews) {
                agentReviewsSummaryReport.nbAgentReviews++;
                int numberOfRuns = agentReviewService.countRuns(projectKey, ar.id);
                totalNbOfRuns = totalNbOfRuns + numberOfRuns;
                agentReviewsSummaryReport.maxNumberOfRuns = Math.max(numberOfRuns, agentReviewsSummaryReport.maxNumberOfRuns);

                Map<AgentReviewTestMode, Integer> countsByMode = agentReviewService.countTestsByMode(projectKey, ar.id);
                // Only the SINGLE_TURN and MULTI_TURN_LLM_DRIVEN counts are summed. A review with
                // both kinds, or with neither, adds to neither only-counter.
                int nbOfSingleTurnTests = countsByMode.get(AgentReviewTestMode.SINGLE_TURN);
                int nbOfMultiTurnLlmDrivenTests = countsByMode.get(AgentReviewTestMode.MULTI_TURN_LLM_DRIVEN);
                int numberOfTests = nbOfSingleTurnTests + nbOfMultiTurnLlmDrivenTests;
                if (nbOfMultiTurnLlmDrivenTests > 0 && nbOfSingleTurnTests == 0) {
                    agentReviewsSummaryReport.nbAgentReviewsWithMultiTurnLlmDrivenTestsOnly++;
                }
                if (nbOfSingleTurnTests > 0 && nbOfMultiTurnLlmDrivenTests == 0) {
                    agentReviewsSummaryReport.nbAgentReviewsWithSingleTurnTestsOnly++;
                }
                totalNbOfTests = totalNbOfTests + numberOfTests;
                agentReviewsSummaryReport.maxNumberOfTests = Math.max(numberOfTests, agentReviewsSummaryReport.maxNumberOfTests);

                int numberOfContributors = agentReviewService.countDistinctContributors(projectKey, ar.id);
                totalNbOfContributors = totalNbOfContributors + numberOfContributors;
                agentReviewsSummaryReport.maxNumberOfContributors = Math.max(numberOfContributors, agentReviewsSummaryReport.maxNumberOfContributors);

                int numberOfTraits = ar.traits.size();
                totalNbOfTraits = totalNbOfTraits + numberOfTraits;
                agentReviewsSummaryReport.maxNumberOfTraits = Math.max(numberOfTraits, agentReviewsSummaryReport.maxNumberOfTraits);
            }
            // Integer division truncates: totals of 7 runs over 2 reviews give an average of 3.
            agentReviewsSummaryReport.avgNumberOfRuns = totalNbOfRuns / agentReviews.size();
            agentReviewsSummaryReport.avgNumberOfTests = totalNbOfTests / agentReviews.size();
            agentReviewsSummaryReport.avgNumberOfContributors = totalNbOfContributors / agentReviews.size();
            agentReviewsSummaryReport.avgNumberOfTraits = totalNbOfTraits / agentReviews.size();
        }
    }

    /*
     * -----------------------------------------------
     * MES checks
     * -----------------------------------------------
     */
    public static class ModelEvaluationStoresChecksAggregator {
        /**
         * Each list collects integer counts appended by the callers; summarizeMESChecks reduces
         * each list to its median.
         */
        public List<Integer> globalChecks = new ArrayList<>();
        public List<Integer> tabularChecks = new ArrayList<>();
        public List<Integer> timeseriesChecks = new ArrayList<>();
        public List<Integer> llmChecks = new ArrayList<>();
        public List<Integer> agentChecks = new ArrayList<>();

        public static double calculateMedian(List<Integer> values) {
            // A null or empty list gives 0.0. Otherwise the median interpolates for even sizes, so
            // [1, 2, 3, 4] gives 2.5, and input order does not matter.
            if (values == null || values.isEmpty()) {
                return 0.0;
            }
            return Quantiles.median().compute(values);
        }

        public void summarizeMESChecks(UsageSummaryModel.ModelEvaluationStoreSummaryReport messr) {
            // Writes one median into each of the report's five check sections, one for each list.
            messr.MESChecks.medianNbChecks = calculateMedian(globalChecks);
            messr.TabularMESChecks.medianNbChecks = calculateMedian(tabularChecks);
            messr.TimeseriesMESChecks.medianNbChecks = calculateMedian(timeseriesChecks);
            messr.LLMMESChecks.medianNbChecks = calculateMedian(llmChecks);
            messr.AgentMESChecks.medianNbChecks = calculateMedian(agentChecks);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.usage");
}
