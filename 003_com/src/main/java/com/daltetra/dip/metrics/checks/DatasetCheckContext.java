/*
 * Supplies metric values and history for checks that run against a dataset, optionally restricted
 * to one partition. The constructor receives the metric values just computed in this run.
 * ensureLastValues fills the inherited lastValues map once, first with the values stored in the
 * jobs database and then with these fresh values. History and recent-data queries go straight to
 * the database, keyed by the dataset location and the partition id, or null when there is no
 * partition. Lookups of metrics on other datasets of the same project are cached per dataset name
 * and metric id in lastValuesPerDataset.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class DatasetCheckContext extends AbstractCheckContext {
    public final Dataset dataset;
    public final Partition partition;

    /**
     * Values from the current computation run. ensureLastValues writes them after the stored
     * values, so a fresh value replaces the stored one for the same metric id.
     */
    List<MetricsComputationService.ValuedMetric> computedMetrics;
    /**
     * Cache keyed by dataset name, then by metric id. ensureLastValuesDifferentDataset fills it on
     * first use and keeps it for the life of this context, so later database writes are not seen
     * here.
     */
    public Map<String, Map<String, List<ReadOnlyJobsInternalDB.MetricDataPoint>>> lastValuesPerDataset = Maps.newHashMap();

    /**
     * Timestamp given to every data point built from computedMetrics.
     */
    public final long metricsComputationTime;

    public DatasetCheckContext(Dataset dataset, Partition partition, long timeCheck,
                               ReadWriteJobsInternalDB jobsDatabaseService, APITicketService.Ticket ticket, String projectKey,
                               List<MetricsComputationService.ValuedMetric> computedMetrics, long metricsComputationTime) {
        super(timeCheck, jobsDatabaseService, ticket, projectKey);
        this.dataset = dataset;
        this.partition = partition;
        this.computedMetrics = computedMetrics;
        this.metricsComputationTime = metricsComputationTime;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public Partition getPartition() {
        return partition;
    }

    /**
     * Does its work only on the first call, while lastValues is still null. Stored points are
     * keyed by metric.getId() and fresh ones by metricId. For example, if a stored "count" point
     * exists and this run also computed "count", the map ends up holding the fresh value.
     */
    @Override
    public void ensureLastValues() throws Exception {
        if (lastValues == null) {
            lastValues = Maps.newHashMap();
            for (ReadOnlyJobsInternalDB.MetricDataPoint computed : jobsDatabaseService.getLastMetrics(dataset.getLoc(), partition == null ? null : partition.id())) {
                lastValues.put(computed.metric.getId(), computed);
            }
            for (MetricsComputationService.ValuedMetric value : computedMetrics) {
                lastValues.put(value.metricId, new ReadOnlyJobsInternalDB.MetricDataPoint(value.metric, getProjectKey(), dataset.getName(), metricsComputationTime, value.value, value.dataType,
                        partition != null ? partition.id() : null, null));
            }
        }
    }

    @Override
    public List<ReadOnlyJobsInternalDB.MetricDataPoint> getHistory(String metricId) throws Exception {
        return jobsDatabaseService.getMetrics(dataset.getLoc(), partition == null ? null : partition.id(), metricId);
    }

    @Override
    public CheckParameters setParamsForPythonChecks() throws Exception {
        // A dataset without a partition is sent with the partition string "NP".
        return new CheckParameters(
                MetricTargetType.DATASET,
                getPartition() != null ? getPartition().id() : "NP",
                getDataset().getFullName());
    }

    /**
     * With a null partition, returns the cached point with the greatest time. Otherwise it returns
     * the first point whose partition string equals the argument; StringUtils.equals also matches
     * two nulls. Returns null when no point qualifies.
     */
    public ReadOnlyJobsInternalDB.@Nullable MetricDataPoint getCurrentValueDifferentDataset(String datasetName,String metricId, String partition) throws Exception {
        List<ReadOnlyJobsInternalDB.MetricDataPoint> dataPoints = ensureLastValuesDifferentDataset(datasetName, metricId);
        if (partition == null) {
            return dataPoints.stream().max(Comparator.comparing(a -> a.time)).orElse(null);
        } else {
            return dataPoints.stream().
                    filter(pt -> StringUtils.equals(partition,pt.partition)).
                    findFirst().orElse(null);
        }
    }

    /**
     * Queries the database only the first time a given dataset name and metric id pair is
     * requested. The location is built from this context's project key, so only datasets in the
     * same project can be reached.
     */
    private List<ReadOnlyJobsInternalDB.MetricDataPoint> ensureLastValuesDifferentDataset(String datasetName,String metricId) throws Exception {
        Map<String, List<ReadOnlyJobsInternalDB.MetricDataPoint>> datasetMap = lastValuesPerDataset.computeIfAbsent(datasetName, k -> new HashMap<>());
        if (!datasetMap.containsKey(metricId)) {
            datasetMap.put(metricId, jobsDatabaseService.getLastMetricValues(new DatasetLocUtils.DatasetLoc(getProjectKey(), datasetName), metricId));
        }
        return datasetMap.get(metricId);
    }

    public void browseRecentMetricData(final String metricId, Predicate<ReadOnlyJobsInternalDB.MetricDataPoint> handle) throws Exception {
        jobsDatabaseService.browseRecentMetricData(dataset.getLoc(), partition == null ? null : partition.id(), metricId, handle);
    }
}
