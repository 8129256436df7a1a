/*
 * Refreshes and reads summary metrics (size, record count, partition count) for datasets and other
 * partitionable data stores. A refresh request becomes a background future task.
 * prepareRefreshSummary builds the probe set, environment and handler. UpdateValuesThread then
 * recomputes the partitions-list metric on the whole store and finds stale partitions by comparing
 * stored content hashes. It relaunches the remaining probes on those partitions and rereads the
 * cached summary. MultiUpdateValuesThread runs several such tasks one after another inside a
 * single future and merges their messages, while cached reads and list views rely on already
 * stored metric values.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataflow.HashFormat;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricCodes;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.Model;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.metrics.probes.BasicProbeType;
import com.daltetra.dip.metrics.probes.PartitioningProbeType;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.metrics.probes.RecordsProbeType;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.metrics.DataStoreMetricsStatusService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Dataset-specific methods on metrics and status :
 *
 * Updates status (by waiting for recompute or relaying to computation service)
 * Reads status for a dataset
 * Handles status of multiple datasets
 */
@Service
public class DatasetMetricsStatusService {

    @Autowired
    private FutureService futureService;
    @Autowired
    private MetricsComputationService metricsComputationService;
    @Autowired
    private MetricsLaunchService   metricsLaunchService;
    @Autowired
    private MetricsService metricsService;
    /**
     * Source of the last stored metric data points; used both to log the partitions list and to
     * read the per-partition hashes of the staleness reference metric.
     */
    @Autowired
    private ReadOnlyJobsInternalDB jobsDatabaseAccessService;
    /**
     * Only used to acquire the database connection in which current content hashes are computed.
     */
    @Autowired
    private FlowStateInternalDB flowStateInternalDB;
    @Autowired
    private DataStoreMetricsStatusService dataStoreMetricsStatusService;

    /**
     * Summary handed to callers; size and records stay null when the cached status map has no
     * entry for that metric id.
     */
    public static class DatasetSummaryStatus {
        public Model.SummedDatasetMetricValue size;
        public Model.SummedDatasetMetricValue records;
        public long partitionsLastCompute;
        public int partitions;
    }

    /**
     * Metric ids computed once from the probe types; they are both the ids requested from the
     * cached data store status and the keys read back out of it.
     */
    private static final String SIZE_METRIC_ID =new BasicProbeType.BasicMetric(BasicProbeType.BasicMetrics.SIZE).getId();
    private static final String RECORD_COUNT_METRIC_ID = new RecordsProbeType.RecordsMetric(RecordsProbeType.RecordsMetrics.COUNT_RECORDS).getId();

    /**
     * Same summary plus info messages collected from metric computation reports; this is the
     * result type of one single-store refresh task.
     */
    @UIModel
    public static class  DatasetSummaryStatusWithMessages extends DatasetSummaryStatus {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();

    }

    /**
     * Reads the cached status for just the size and record-count metrics and copies it field by
     * field; no computation is triggered. The casts require those map values to be
     * SummedDatasetMetricValue instances.
     */
    public DatasetSummaryStatus getCachedSummaryStatus(final Partitionable dataStore) throws Exception {

        DataStoreMetricsStatusService.DataStoreSummaryStatus dataStoreSummaryStatus = dataStoreMetricsStatusService.getCachedSummaryStatus(dataStore, Set.of(SIZE_METRIC_ID, RECORD_COUNT_METRIC_ID));


        DatasetSummaryStatus ret = new DatasetSummaryStatus();
        ret.size = (Model.SummedDatasetMetricValue) dataStoreSummaryStatus.metricIdToValueMap().get(SIZE_METRIC_ID);
        ret.records = (Model.SummedDatasetMetricValue) dataStoreSummaryStatus.metricIdToValueMap().get(RECORD_COUNT_METRIC_ID);
        ret.partitions = dataStoreSummaryStatus.partitionCount();
        ret.partitionsLastCompute = dataStoreSummaryStatus.partitionsLastCompute();

        logger.traceV("getCachedSummaryStatus done dataStore=%s", dataStore.getFullName());
        return ret;
    }

    /**
     * Builds one refresh task, which opens the store handler immediately, then hands the task to
     * the future service to run.
     */
    public FutureResponse<DatasetSummaryStatusWithMessages> refreshSummary_F(AuthCtx user, final Dataset dataset, boolean includeRecordCount, boolean forceRecompute) throws Exception {

        UpdateValuesThread thread = prepareRefreshSummary(user, dataset, includeRecordCount, forceRecompute);

        return futureService.runFuture(thread, 100L /* wait max ms */, new TypeToken<FutureResponse<DatasetSummaryStatusWithMessages>>() {});
    }

    /**
     * Every sub-task is built here before anything runs. Each one opens its own handler while
     * being built. The handlers are closed when that sub-task's compute() runs, or here when
     * building a later sub-task fails.
     */
    public FutureResponse<InfoMessage.InfoMessages> refreshMultiSummaries_F(AuthCtx user, final List<? extends Partitionable> dataStores, boolean includeRecordCount, boolean forceRecompute) throws Exception {
        List<UpdateValuesThread> threads = new ArrayList<>();
        try {
            for (Partitionable dataStore : dataStores) {
                threads.add(prepareRefreshSummary(user, dataStore, includeRecordCount, forceRecompute));
            }
        } catch (Exception e) {
            // Close failures are attached to the original exception as suppressed ones, so the
            // build error is what the caller sees.
            for (UpdateValuesThread built : threads) {
                try {
                    built.handler.close();
                } catch (Exception closeError) {
                    e.addSuppressed(closeError);
                }
            }
            throw e;
        }

        // All tasks run sequentially inside one future, so the caller gets a single merged
        // InfoMessages result rather than one response per store.
        MultiUpdateValuesThread muvt = new MultiUpdateValuesThread(user, threads);
        return futureService.runFuture(muvt, 100L /* wait max ms */, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {});
    }

    /**
     * Partitioning and basic probes are always enabled; the records probe is enabled only when
     * includeRecordCount is true. Each probe gets a default configuration.
     */
    private UpdateValuesThread prepareRefreshSummary(AuthCtx user, final Partitionable dataStore, boolean includeRecordCount, boolean forceRecompute) throws IOException {
        ProbesSet metrics = new ProbesSet();

        Probe partitioningProbe = new  Probe("partitioning");
        Probe basicProbe = new Probe("basic");
        Probe recordsProbe = new Probe("records");

        metrics.probes.add(partitioningProbe);
        metrics.probes.add(basicProbe);
        metrics.probes.add(recordsProbe);

        PartitioningProbeType.PartitioningProbeConfiguration partitioningProbeConfiguration = new PartitioningProbeType.PartitioningProbeConfiguration();
        BasicProbeType.BasicProbeConfiguration basicProbeConfiguration = new BasicProbeType.BasicProbeConfiguration();
        RecordsProbeType.RecordsProbeConfiguration recordsProbeConfiguration = new RecordsProbeType.RecordsProbeConfiguration();


        partitioningProbe.withConfiguration(partitioningProbeConfiguration).withEnabled(true);
        basicProbe.withConfiguration(basicProbeConfiguration).withEnabled(true);
        recordsProbe.withConfiguration(recordsProbeConfiguration).withEnabled(includeRecordCount);

        MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
        environment.startedFromBuild = false;

        // Retrieving graphite settings from general settings
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettings();
        environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
        environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;

        // The handler is opened here, before the task runs; from this point the returned task owns
        // it and closes it in compute().
        PartitionableHandler handler = dataStore.buildHandler(user);

        // Use record count for staleness verification if we have it enabled, otherwise the size metric
        final com.daltetra.dip.metrics.Metric stalenessReference = includeRecordCount ? new RecordsProbeType.RecordsMetric(RecordsProbeType.RecordsMetrics.COUNT_RECORDS)
                : new BasicProbeType.BasicMetric(BasicProbeType.BasicMetrics.SIZE);

        return new UpdateValuesThread(user, dataStore, forceRecompute, handler, metrics, environment, stalenessReference);
    }

    /**
     * Targets the "status" part of the store; the multi-store payload further down reuses these
     * targets.
     */
    public static FuturePayload buildFuturePayload(Partitionable dataStore) {
        FuturePayload fp = new FuturePayload();
        fp.action = "data_repository_status_update";
        fp.targets.add(DSSFuturePayloadUtils.forDataStore(dataStore).withPart("status"));
        fp.displayName = "Updating dataset summary status on partitions of " + dataStore.getFullName();
        return fp;
    }

    /**
     * One refresh of one store. The shared ProbesSet's probe list is replaced twice during
     * doCompute and restored at the end, so a single instance must not compute concurrently.
     */
    private class UpdateValuesThread extends SimpleFutureThread<DatasetSummaryStatusWithMessages> {

        private Partitionable dataStore;
        private boolean forceRecompute;
        private ProbesSet metrics;
        private MetricsComputationService.MetricsComputationEnvironment environment;
        private PartitionableHandler handler;
        private com.daltetra.dip.metrics.Metric stalenessReference;
        private FuturePayload futurePayload;

        public UpdateValuesThread(AuthCtx user, Partitionable dataStore, boolean forceRecompute, PartitionableHandler handler, ProbesSet metrics, MetricsComputationService.MetricsComputationEnvironment environment, Metric stalenessReference) {
            super(user);
            this.dataStore = dataStore;
            this.forceRecompute = forceRecompute;
            this.handler = handler;
            this.metrics = metrics;
            this.environment = environment;
            this.stalenessReference = stalenessReference;
            // The payload is built eagerly, so getPayload and the multi-store payload can read its
            // targets before compute runs.
            this.futurePayload = DatasetMetricsStatusService.buildFuturePayload(dataStore);
        }

        @Override
        protected DatasetSummaryStatusWithMessages compute() throws Exception {
            // Closing in finally releases the handler from prepareRefreshSummary whether doCompute
            // returns or throws; the multi-store task relies on this too, since it calls compute()
            // directly.
            try {
                return doCompute();
            } finally {
                handler.close();
            }
        }

        private DatasetSummaryStatusWithMessages doCompute() throws Exception {
            PartitioningScheme partitioningScheme = dataStore.getPartitioningSchema();
            // Stores with no scheme or an unpartitioned scheme use the NP partition, partitioned
            // ones use ALL; this whole-store partition is the target of the partitions-list
            // metric.
            final Partition wholeDatasetPartition = partitioningScheme == null || !partitioningScheme.isPartitioned() ?
                    Partition.newNP() : Partition.newALL(partitioningScheme);

            // Copy kept so the finally block can put back the full probe list.
            List<Probe> probesAsBefore = Lists.newArrayList(metrics.probes);
            List<Probe> probesForPartitioning = Lists.newArrayList();
            List<Probe> probesForRest = Lists.newArrayList();
            // Split by probe type: the partitioning probe runs once on the whole store, the others
            // run only on stale partitions.
            for (Probe probe : metrics.probes) {
                if (probe.getType().equals("partitioning")) {
                    probesForPartitioning.add(probe);
                } else {
                    probesForRest.add(probe);
                }
            }
            // The progress scale has 10 steps; it is set to 2 after listing partitions and to 4
            // after the staleness check.
            try (FutureProgress.AutocloseableFutureProgressState afp = FutureProgress.pushAutoCloseableState("Updating status of " + dataStore.getName(), 10, FutureProgressState.StateUnit.NONE)) {

                // List the partitions from the handler and recompute the partitions list metric on the whole dataset
                List<Partition> partitions = null;
                try (FutureProgress.AutocloseableFutureProgressState afp2 = FutureProgress.pushAutoCloseableState("Enumerating partitions")) {
                    logger.info("Start recomputation starting, listing partitions");
                    partitions = handler.listPartitions();
                } catch (DataStoreIOException e) {
                    // Listing partitions failed because associated file is missing: clear the metrics
                    metricsService.clearMetrics(dataStore, "");
                    logger.warnV("Clearing metrics for dataset %s as associated file not found", dataStore.getName());
                    // Rethrown after clearing, so the task fails; the finally blocks still restore
                    // the probe list and close the handler.
                    throw e;
                }

                FutureProgress.getState().set(2);
                logger.info("Got partitions " + partitions.size());

                // Only the partitioning probe runs here, and the freshly listed partitions reach
                // it through the engine context.
                metrics.probes = probesForPartitioning;
                MetricsEngineDesc.MetricsEngineContext context = new MetricsEngineDesc.MetricsEngineContext(owner);
                context.partitions = partitions;
                metricsComputationService.computeMetrics(owner, dataStore, MetricTargetType.getMetricTargetType(dataStore), wholeDatasetPartition, metrics, context, environment);


                logger.info("Updated list of partitions metric. For safety, getting it back");
                logger.info(JSON.log(jobsDatabaseAccessService.getLastMetricValues(dataStore.getLoc(), new PartitioningProbeType.PartitioningMetric(PartitioningProbeType.PartitioningMetrics.PARTITIONS_LIST).getId())));


                List<String> stale = Lists.newArrayList();
                try (FutureProgress.AutocloseableFutureProgressState afp2 = FutureProgress.pushAutoCloseableState("Checking partitions status")) {
                    // Only the currently existing partitions are candidates for recomputation
                    Set<String> partitionIds = Sets.newHashSet();
                    for (Partition partition : partitions) {
                        partitionIds.add(partition.id());
                    }


                    boolean shouldForceRecompute = false;
                    if (dataStore instanceof Dataset) {
                        Dataset dataset = (Dataset) dataStore;
                        // Non-managed datasets are always fully recomputed whatever forceRecompute
                        // says; Partitionable types that are not Dataset follow forceRecompute
                        // alone.
                        shouldForceRecompute = !dataset.isManaged();
                    }

                    if (forceRecompute || shouldForceRecompute) {
                        // Every listed id is marked stale; unlike the hash branch below, no id is
                        // skipped here.
                        stale.addAll(partitionIds);
                    } else {
                        AnyLoc loc = dataStore.getLoc();
                        // The staleness reference is the record count when records are enabled,
                        // else the size. If several points share a partition, the later one in the
                        // list wins in the map.
                        List<ReadOnlyJobsInternalDB.MetricDataPoint> stalenessPoints = jobsDatabaseAccessService
                                .getLastMetricValues(loc, stalenessReference.getId());

                        Map<String, String> partitionHashes = Maps.newHashMap();
                        for (ReadOnlyJobsInternalDB.MetricDataPoint point : stalenessPoints) {
                            partitionHashes.put(point.partition, point.hash);
                        }

                        ComputableHashComputer hashComputer = new ComputableHashComputer(owner);

                        // Now figure out which partitions need to be recomputed
                        try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
                            for (String partition : partitionIds) {
                                if ("ALL".equals(partition)) continue;
                                // Example: listed ids {A, B, ALL} with stored hashes {A: h1}. A is
                                // stale only if its current hash does not match h1, B is stale
                                // because it was never computed, and ALL is skipped.
                                if (partitionHashes.containsKey(partition)) {
                                    String hash = hashComputer.getCurrentContentHash(conn, dataStore, PartitionFactory.fromIdentifier(partitioningScheme, partition)).hash;
                                    String storedHash = partitionHashes.get(partition);
                                    if (!matchesHash(hashComputer, storedHash, hash)) {
                                        // Stale for content reasons
                                        stale.add(partition);
                                    }
                                } else {
                                    // Stale because not computed
                                    stale.add(partition);
                                }
                            }
                        }
                    }
                }


                FutureProgress.getState().set(4);

                logger.info("Found " + stale.size() + " stale partitions, recomputing their record counts: " + Joiner.on(", ").join(stale));


                // Non-partitioning probes run only on the stale partition ids. The cached summary
                // is reread below only after this wait.
                FutureResponse<MetricsComputationService.MetricsComputationReports> computationFuture = null;
                metrics.probes = probesForRest;
                try (FutureProgress.AutocloseableFutureProgressState afp2 = FutureProgress.pushAutoCloseableState("Updating partitions status")) {
                    computationFuture = metricsLaunchService.launchComputeMetricsWithExplicitPartitionIds(owner, dataStore, stale, metrics, environment);
                    computationFuture = futureService.waitForFinalResponse(computationFuture);

                }


                // Round-trip through JSON to copy the summary into the subclass carrying messages
                String json = JSON.json(DatasetMetricsStatusService.this.getCachedSummaryStatus(dataStore));
                DatasetSummaryStatusWithMessages ret = JSON.parse(json, DatasetSummaryStatusWithMessages.class);


                // Each report adds its info messages to the result; a null result adds none.
                if (computationFuture.result != null) {
                    for (MetricsComputationService.MetricsComputationReport report : ((MetricsComputationService.MetricsComputationReports) computationFuture.result).reports) {
                        report.toInfoMessages(ret.messages);
                    }
                }


                return ret;
            } finally {
                // Restores the full probe list even when a step above throws.
                metrics.probes = probesAsBefore;
            }
        }

        /**
         * Returns true when the current hash equals the stored one. Otherwise, a stored hash that
         * is null or starts with "s~" is a mismatch. Any other stored hash is compared with the
         * current hash prefixed by the store's settings hash in each of the two listed formats.
         */
        private boolean matchesHash(ComputableHashComputer hashComputer, String storedHash, String hash) {
            if (hash.equals(storedHash)) return true;
            // If the stored hash does not have the latest format, we need to adjust it.
            if(storedHash == null || storedHash.startsWith("s~")){
                return false;
            }
            return storedHash.equals(ComputableHashComputer.withSettingsHashPrefix(hash, hashComputer.getSettingsHash(dataStore, HashFormat.DSS14_6)))
                    || storedHash.equals(ComputableHashComputer.withSettingsHashPrefix(hash, hashComputer.getSettingsHash(dataStore, HashFormat.DSS14_7)));
        }

        @Override
        public FuturePayload getPayload() {
            return this.futurePayload;
        }
    }

    /**
     * Fills size and records on each list item from one bulk read of the last metric points for
     * all items, keyed by project key and id. Items with no points keep their existing status
     * values, item.status must be non-null, and stored values must parse as long.
     */
    public void addSizeAndRecordsToDatasets(List<DatasetsCRUDController.DatasetListItem> datasets) throws Exception {
        Map<AnyLoc, List<ReadOnlyJobsInternalDB.MetricDataPoint>> datasetMapMetrics = jobsDatabaseAccessService.readAllLastProjectMetrics(
                Lists.newArrayList("records:COUNT_RECORDS", "basic:SIZE"),
                datasets.stream().map(d -> new AnyLoc(d.projectKey, d.id)).toList());
        for (DatasetsCRUDController.DatasetListItem item : datasets) {
            for (ReadOnlyJobsInternalDB.MetricDataPoint mdp : datasetMapMetrics.getOrDefault(new AnyLoc(item.projectKey, item.id), Collections.emptyList())) {
                if (mdp.metric.id.equals("basic:SIZE")) {
                    item.status.size = new Model.SummedDatasetMetricValue();
                    item.status.size.lastComputed = mdp.time;
                    item.status.size.totalValue = Long.parseLong(mdp.value);
                } else if (mdp.metric.id.equals("records:COUNT_RECORDS")) {
                    item.status.records = new Model.SummedDatasetMetricValue();
                    item.status.records.lastComputed = mdp.time;
                    item.status.records.totalValue = Long.parseLong(mdp.value);
                }
            }
        }
    }


    /**
     * Uses a different action name from the single-store payload; targets are every task's
     * targets, appended in task order.
     */
    public static FuturePayload buildFuturePayload(List<UpdateValuesThread> tasks) {
        FuturePayload fp = new FuturePayload();
        fp.action = "dataset_status_update";
        for (UpdateValuesThread task : tasks) {
            fp.targets.addAll(task.getPayload().targets);
        }
        fp.displayName = "Updating multiple dataset summary status";
        return fp;
    }

    /**
     * Runs each prepared task's compute() in this same thread, one after another, instead of
     * submitting separate futures; each compute still closes its own handler.
     */
    private class MultiUpdateValuesThread extends SimpleFutureThread<InfoMessage.InfoMessages> {

        private final List<UpdateValuesThread> tasks;
        private final FuturePayload futurePayload;

        public MultiUpdateValuesThread(AuthCtx user, List<UpdateValuesThread> tasks) {
            super(user);
            this.tasks = tasks;
            this.futurePayload = DatasetMetricsStatusService.buildFuturePayload(tasks);
        }

        @Override
        protected InfoMessage.InfoMessages compute() throws Exception {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            try(FutureProgress.AutocloseableFutureProgressState afp2 = FutureProgress.pushAutoCloseableState("Updating status of data store", tasks.size(), FutureProgressState.StateUnit.NONE);
            ) {
                int i=0;
                for (UpdateValuesThread thread : tasks) {
                    try {
                        DatasetSummaryStatusWithMessages dsswm = thread.compute();
                        ret.mergeFrom(dsswm.messages);
                    } catch (Exception e) {
                        logger.warn("One of the multi-compute failed", e);
                        ret.withFatal(MetricCodes.ERR_METRIC_DATASET_COMPUTATION_FAILED, String.format("data store:%s : %s", thread.dataStore.getFullName(), ExceptionUtils.getMessageWithCauses(e)));
                    }
                    ++i;
                    // Progress advances by one per finished task, out of tasks.size() steps.
                    FutureProgress.getState().set(i);
                }
            }
            return ret;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

    }


    /**
     * Static logger shared by the service and both of its inner task classes.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.status.service");

}
