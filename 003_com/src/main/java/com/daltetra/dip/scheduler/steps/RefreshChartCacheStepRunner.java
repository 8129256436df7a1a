/*
 * Refreshes cached chart data and stored EDA results for a scheduler step, driven by lists of
 * dashboards and datasets in the step params. run first calls processCharts, which gathers, inside
 * one read transaction, every dataset used by LINO-engine charts on the listed dashboards, by
 * those dashboards' page filters, or by charts on the listed datasets. It groups each dataset's
 * distinct sample selections in DatasetWithSamplingInfos. It then builds each missing pivot cache
 * on a small thread pool, under a write lock per dataset and sample. processEda then recomputes
 * every EDA tile on the listed dashboards one after another and saves each result as the insight
 * payload.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightParams;
import com.daltetra.dip.dashboards.insights.eda.EdaInsightParams;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.compute.sampling.SamplesService;
import com.daltetra.dip.eda.worksheets.CardComputeService;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.dss.LinoCacheBuilderService;
import com.daltetra.dip.pivot.backend.dss.LinoPivotTablesService;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.ChartsOnDatasetDataSpec;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.ShakerSamplingUtils;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedRWLock;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RefreshChartCacheStepRunner implements StepRunner {

    /**
     * One step target, identified by a smart name resolved against the scenario's project; name is
     * used only for display in buildName.
     */
    public static class RefreshItem {
        public String smartName;
        public String name;
    }

    /**
     * Step configuration: force rebuilds caches even when a cached reader already exists;
     * dashboards feed both chart and EDA refresh, datasets only chart refresh.
     */
    public static class RefreshChartCacheStepParams extends NonFatalStepParams implements StepParams {
        public boolean force = false;

        public List<RefreshItem> dashboards = new ArrayList<>();
        public List<RefreshItem> datasets = new ArrayList<>();
    }


    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() { return "refresh_chart_cache"; }
        @Override
        public Class<? extends StepParams> paramsClass() { return RefreshChartCacheStepParams.class; }
        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new RefreshChartCacheStepRunner(step, step.getParamsAs(RefreshChartCacheStepParams.class));
        }
        // Only dashboard names are appended, never datasets; with null params the result is just
        // the fixed prefix.
        @Override
        public String buildName(Step step) {
            RefreshChartCacheStepParams rlcParams = step.getParamsAs(RefreshChartCacheStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("Refresh chart cache from dashboards");
            if (rlcParams != null) {
                for (RefreshItem d: rlcParams.dashboards) {
                    sb.append(" ").append(d.name);
                }
            }
            return sb.toString();
        }
        // Joins dashboard smart names with underscores, e.g. smart names "a" and "b" give
        // "refresh_chart_cache_a_b"; datasets do not contribute to the id.
        @Override
        public String buildId(Step step) {
            RefreshChartCacheStepParams rlcParams = step.getParamsAs(RefreshChartCacheStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("refresh_chart_cache");
            if (rlcParams != null) {
                for (RefreshItem d: rlcParams.dashboards) {
                    sb.append("_").append(d.smartName);
                }
            }
            return sb.toString();
        }
        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    @Autowired
    private DashboardsService dashboardsService;
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private DataService shakerDataService;

    @Autowired
    private FutureService futureService;
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ExploresService exploresService;

    @Autowired
    private CardComputeService cardComputeService;

    @Autowired
    private SamplesService samplesService;

    private final RefreshChartCacheStepParams params;
    private final Step step;

    public RefreshChartCacheStepRunner(Step step, RefreshChartCacheStepParams params) {
        this.step = step;
        this.params = params;
    }


    /**
     * Per-dataset accumulator keyed by a selection identifier; sampleSettings and scripts are
     * filled together in add, so they always hold the same keys.
     */
    static class DatasetWithSamplingInfos {
        Dataset dataset;
        Map<String, SerializedShakerScript.RefreshableStreamableSelection> sampleSettings ; //for a given dataset and 'selection', an id is computed and mapped to a RefreshableStreamableSelection
        Map <String, SerializedShakerScript> scripts ; //for a selection id, we add the dataset script

        DatasetWithSamplingInfos(Dataset dataset) {
            this.dataset = dataset;
            this.sampleSettings = new HashMap<>();
            this.scripts = new HashMap<>();
        }

        /**
         * The script supplier is evaluated only when the identifier is new, so explore settings
         * are read at most once per distinct selection.
         */
        public void add (SerializedShakerScript.RefreshableStreamableSelection refreshableStreamableSelection, Supplier<SerializedShakerScript> getScript) {
            // Without a selection there is no sample id to compute and no cache to build, so the
            // entry is left out.
            if (refreshableStreamableSelection.selection == null) {
                return;
            }
            // Two selections with the same identifier but different enabled filters become
            // distinct entries, e.g. "X" and "X, filter=<repr>"; a disabled filter is ignored and
            // the entry merges with the unfiltered one.
            String identifier = refreshableStreamableSelection.selection.getIdentifier();
            if ((refreshableStreamableSelection.selection != null) && (refreshableStreamableSelection.selection.filter != null) && (refreshableStreamableSelection.selection.filter.enabled)) {
                identifier = identifier + ", filter=" + FilterDescUtils.getFilterRepr(refreshableStreamableSelection.selection.filter);
            } //add the filter if needed
            // The first selection seen for an identifier wins; later duplicates from other charts
            // or tiles are dropped.
            sampleSettings.putIfAbsent(identifier, refreshableStreamableSelection) ; //update the sample settings only if they are not present otherwise
            scripts.computeIfAbsent(identifier, k ->  getScript.get()); //update the script only if it is not present otherwise
        }
    }

    @Override
    public void run(final StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {

        logger.info("Start step " + step.name);
        // Order matters only for outcome: SUCCESS is recorded only if both phases return normally,
        // and an exception from processEda propagates and leaves the outcome unset here.
        processCharts(stepRun);
        processEda(stepRun);

        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
        logger.info("Done refresh chart cache step " + step.name);

        assert (stepReportItem.getOutcome() != null);
    }


    public void processCharts(final StepRun stepRun) throws Exception {
        String contextProjectKey = stepRun.getScenarioRun().getScenario().getProjectKey();

        logger.info("Building the list of datasets to refresh");
        // Keyed by the resolved dataset location string, so the same dataset reached from several
        // dashboards, filters or dataset charts is loaded once.
        Map<String, DatasetWithSamplingInfos> datasets = new HashMap<>();
        // The transaction is held only while definitions are read; the expensive sample and cache
        // work below runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            addDatasetsFromDashboard(contextProjectKey, params.dashboards, datasets);
            addDatasetsFromCharts(contextProjectKey, params.datasets, datasets);
        }

        logger.info("Found datasets: " + StringUtils.join(datasets.keySet(), ", "));
        DSSAuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();

        if (!datasets.isEmpty()) {
            // The pool size is capped by the number of datasets, not of selections: two datasets
            // with three selections each give a pool of 2 threads running 6 tasks.
            ExecutorService executorService = Executors.newFixedThreadPool(Math.min(datasets.size(), 4));
            try {
            List<Future<Void>> futures = new ArrayList<>();
            for (DatasetWithSamplingInfos infos: datasets.values()) {
                // Checked once per dataset, before that dataset's tasks are submitted.
                ScenarioThread.checkInterrupted();
                Dataset dataset = infos.dataset;
                // here we go through the different sampleSettings
                for (Map.Entry<String, SerializedShakerScript.RefreshableStreamableSelection> selectionEntry: infos.sampleSettings.entrySet()) {
                    SerializedShakerScript.RefreshableStreamableSelection sampleSettings = selectionEntry.getValue();
                    SerializedShakerScript script = infos.scripts.get(selectionEntry.getKey());
                    final String datasetPath = dataset.getProjectKey() + "_" + dataset.getName();
                    // For a dataset with a partitioning schema that is not partitioned, the
                    // selection is switched to all partitions; this mutates the shared selection
                    // object before the sample id is computed from it.
                    if (dataset.getPartitioningSchema() != null && !dataset.getPartitioningSchema().isPartitioned() && sampleSettings.selection != null) {
                        sampleSettings.selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
                    }
                    // These script fields are set before the data fetch and the sample id
                    // computation below, which both receive the script.
                    script.contextProjectKey = dataset.getProjectKey();
                    script.origin = SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
                    // This fetch and the sample id computation run on the calling thread, one
                    // selection at a time; only the cache build itself is parallel.
                    MemTable mt = shakerDataService.get_NOTRANSACTION(dataset, script, null, null, true, authCtx).table;
                    String sampleId = ShakerSamplingUtils.computeSampleId(authCtx, dataset, sampleSettings, script.steps, mt);
                    // The cache folder depends on dataset path, sample id and the refresh trigger,
                    // so a changed selection or trigger points to a different folder.
                    final File cacheFolder = LinoPivotTablesService.getLinoCacheFolder(datasetPath, sampleId, sampleSettings._refreshTrigger);
                    // Lock names are per dataset and sample, e.g. project P, dataset orders and
                    // sample id S give "dku.pivot.lino.cacheBuild.P_orders.S", so only builds of
                    // the same cache wait on each other.
                    final String lockName = "dku.pivot.lino.cacheBuild." + datasetPath + "." + sampleId;
                    Future<Void> future = executorService.submit(() -> {
                        // With force set, no cached reader is looked up and the cache is always
                        // rebuilt.
                        LinoReader cacheReader = params.force ? null : LinoPivotTablesService.getCachedReader(cacheFolder, null);
                        try (AutoCloseableLock lock = NamedRWLock.acquireWrite(lockName)) {
                            if (cacheReader != null) {
                                logger.info("Not rebuilding because already cached: " + cacheFolder);
                            } else {
                                logger.info("Rebuild cache: " + cacheFolder);
                                try (FutureProgress.AutocloseableFutureProgressState s = FutureProgress.pushAutoCloseableState("Building cache")) {
                                    final LinoCacheBuilderService.BuildLinoCacheFutureThread ft = new LinoCacheBuilderService.BuildLinoCacheFutureThread(null, dataset, script, sampleSettings, script.steps, authCtx, shakerDataService);
                                    // Blocks the pool thread until the cache build future
                                    // completes.
                                    futureService.runAndWait(ft, new TypeToken<FutureResponse<LinoCacheBuilderService.BuildLinoCacheFutureResponse>>(){});
                                }
                            }
                        } finally {
                            // The reader is only used as a presence check and is closed here
                            // whether or not a rebuild was skipped.
                            if (cacheReader != null) {
                                cacheReader.close();
                            }
                        }
                        return null;
                    });
                    futures.add(future);
                }
            }
            // Results are awaited in submission order; a failing task is logged and the remaining
            // tasks are still awaited, while an interruption while waiting is rethrown and ends
            // the wait.
            for (Future<Void> future: futures) {
                try {
                    future.get();
                } catch (InterruptedException iex) {
                    throw iex;
                } catch (Exception e) {
                    logger.error("Error processing cache rebuild task", e);
                }
            }
            } finally {
                // shutdown lets already submitted tasks finish and stops the pool's threads
                // afterwards, so no thread is left behind on error.
                executorService.shutdown();
            }
        }
    }

    /**
     * Adds the sample selections of the LINO charts stored in each listed dataset's explore
     * settings; other engines are skipped.
     */
    private void addDatasetsFromCharts(String contextProjectKey, List<RefreshItem> datasets, Map<String, DatasetWithSamplingInfos> data) throws IOException {
        for (RefreshItem datasetItem: datasets) {
            AnyLoc datasetFullName = DatasetLocUtils.DatasetLoc.resolveSmart(contextProjectKey, datasetItem.smartName);
            DatasetExploreSettings datasetExploreSettings = exploresService.get(datasetFullName.getProjectKey(), datasetFullName.getId());

            for (DatasetExploreSettings.DatasetChart chart: datasetExploreSettings.charts) {
                if (chart.engineType != SerializedShakerScript.ChartsEngine.LINO) continue ; //other than LINO, no need to consider these
                // we here create a specs, to expand the sample settings
                ChartsOnDatasetDataSpec spec = new ChartsOnDatasetDataSpec();
                spec.datasetProjectKey = datasetFullName.getProjectKey();
                spec.datasetName = datasetFullName.getId() ;
                spec.copySelectionFromScript = chart.copySelectionFromScript;
                spec.engineType = chart.engineType;
                spec.script = datasetExploreSettings.script ; // we add the script
                spec.sampleSettings = chart.refreshableSelection;
                // This call may replace spec.sampleSettings, so the settings are read back from
                // spec below rather than taken from the chart.
                PivotTablesService.expandSampleSettingsFromScriptIfNeeded(spec) ; //we expand the sample settings from the script if needed
                addDataset(data, datasetFullName, spec.sampleSettings);
            }

        }
    }

    /**
     * Walks every page and its flattened tiles; each chart tile's insight is loaded, and only LINO
     * charts contribute a selection.
     */
    private void addDatasetsFromDashboard(String contextProjectKey, List<RefreshItem> dashboardItems, Map<String, DatasetWithSamplingInfos> data) throws IOException {
        for (RefreshItem d: dashboardItems) {
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(contextProjectKey, d.smartName);
            Dashboard dashboard = dashboardsService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
            for (DashboardPage page: dashboard.pages) {
                for (Tile tile: page.getFlattenedTileList()) {
                    if (!"chart".equals(tile.insightType)) {
                        continue;
                    }
                    Insight insight = insightsService.getMandatoryUnsafe(dashboard.projectKey, tile.insightId);
                    ChartInsightParams chartParams = insight.getParamsAs(ChartInsightParams.class);
                    if (chartParams.getEngineType() == SerializedShakerScript.ChartsEngine.LINO) {
                        // The chart's dataset is resolved against the dashboard's project, not the
                        // scenario's, so cross-project references follow the dashboard.
                        AnyLoc datasetFullName = DatasetLocUtils.DatasetLoc.resolveSmart(dashboard.projectKey, chartParams.datasetSmartName);
                        addDataset(data, datasetFullName, chartParams.getRefreshableSelection());
                    }
                }
                // A page filter dataset with a non-blank smart name is added with its own
                // selection, regardless of the charts on the page.
                if (page.filtersParams != null && StringUtils.isNotBlank(page.filtersParams.datasetSmartName)) {
                    addDataset(data, DatasetLocUtils.DatasetLoc.resolveSmart(dashboard.projectKey, page.filtersParams.datasetSmartName), page.filtersParams.refreshableSelection);
                }
            }
        }
    }


    /**
     * Loads the dataset definition only on first sight of its location; IOExceptions are wrapped
     * because the lambdas cannot throw checked exceptions.
     */
    private void addDataset(Map<String, DatasetWithSamplingInfos> data, AnyLoc datasetFullName, SerializedShakerScript.RefreshableStreamableSelection refreshableSelection) {
        DatasetWithSamplingInfos datasetWithSamplingInfos = data.computeIfAbsent(datasetFullName.toString(), k -> {
            try {
                return new DatasetWithSamplingInfos(Dataset.fromSerializedUnsafe(datasetsDAO.getMandatory(datasetFullName)));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // The supplier reads the dataset's explore script and is run only if the selection
        // identifier is new for this dataset.
        datasetWithSamplingInfos.add(refreshableSelection, () -> {
            try {
                return exploresService.get(datasetFullName.getProjectKey(), datasetFullName.getId()).script;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }


    /**
     * Unlike processCharts, there is no pool or per-tile error handling here: tiles are recomputed
     * one by one, and the first exception stops the phase and the step.
     */
    public void processEda(final StepRun stepRun) throws Exception {
        String contextProjectKey = stepRun.getScenarioRun().getScenario().getProjectKey();
        DSSAuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();

        for (RefreshItem d: params.dashboards)  {
            Dashboard dashboard;
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(contextProjectKey, d.smartName);
            // Each dashboard and each insight is read in its own short read transaction, so no
            // transaction stays open during sampling or computation.
            try (Transaction t = transactionService.beginRead()) {
                dashboard = dashboardsService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());

            }
            for (DashboardPage page: dashboard.pages) {
                for (Tile tile: page.getFlattenedTileList()) {
                    if (!"eda".equals(tile.insightType)) {
                        continue;
                    }
                    Insight insight;
                    EdaInsightParams edaParams;
                    try (Transaction t = transactionService.beginRead()) {
                        insight = insightsService.getMandatoryUnsafe(dashboard.projectKey, tile.insightId);
                        edaParams = insight.getParamsAs(EdaInsightParams.class);
                    }
                    logger.info("Recomputing eda insight: " + insight.id);
                    // The sample is fetched or rebuilt from the insight's own data spec, then the
                    // card is computed on it outside any transaction opened here.
                    Sample sample = samplesService.getOrRebuildCurrentSample_NT(authCtx, insight.getRef(), edaParams.dataSpec);
                    CardResult result = cardComputeService.computeResults_NT(authCtx, edaParams.card, false, sample);
                    // The computed result is serialized to JSON and saved in a separate write
                    // transaction per insight, so earlier tiles keep their saved payloads if a
                    // later tile fails.
                    try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                        insightsService.savePayload(insight, JSON.json(result));
                    }
                }
            }
        }
    }

    /**
     * Shared by the step runner and the pool tasks submitted in processCharts.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.refreshchartchache");
}
