/*
 * Sums stored per-partition metric values for a partitioned dataset or folder, without recomputing
 * anything. getCachedSummaryStatus first resolves the known partition ids through
 * getCachedPartitionsList. For each requested metric id, getCachedValues then sums the last stored
 * value of each of those partitions and flags partitions that have no usable value. Both steps
 * read last metric values through the jobs database service, so results only reflect what was
 * stored earlier. The result pairs the per-metric sums with the partition list's compute time and
 * its partition count.
 */
package com.daltetra.dip.server.metrics;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.metrics.Model.DetailedSummedDatasetMetricValue;
import com.daltetra.dip.metrics.Model.LongMetricPartitionValue;
import com.daltetra.dip.metrics.Model.SummedDatasetMetricValue;
import com.daltetra.dip.metrics.probes.PartitioningProbeType.PartitioningMetric;
import com.daltetra.dip.metrics.probes.PartitioningProbeType.PartitioningMetrics;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.MetricDataPoint;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Exposes status about a partitioned data storage (dataset or folder)
 */
@Service
public class DataStoreMetricsStatusService {
    @Autowired
    private ReadOnlyJobsInternalDB jobsDatabaseAccessService;
    private static DKULogger logger = DKULogger.getLogger("dku.partitionable.status.service");

    /**
     * Turns stored metric strings into longs; getCachedValues catches the exception it throws for
     * values it cannot read.
     */
    private LongMeaning longMeaning = new LongMeaning();

    /**
     * Each id in metricIdSet becomes one key of the result map; because the input is a Set,
     * Collectors.toMap never meets a duplicate key.
     */
    public DataStoreSummaryStatus getCachedSummaryStatus(final Partitionable dataStore,
                                                                        Set<String> metricIdSet) throws Exception {
        logger.traceV("getCachedSummaryStatus dataStore=%s", dataStore.getFullName());
        CachedPartitionsList partitionsList = getCachedPartitionsList(dataStore);
        logger.traceV("getCachedSummaryStatus dataStore=%s nb_partitions=%d", dataStore.getFullName(), partitionsList.partitionIds.size());

        try {
            Map<String, SummedDatasetMetricValue> metricIdToValueMap = metricIdSet.stream().collect(Collectors.toMap(
                    Function.identity(),
                    ExceptionUtils.checkedFunction(metricId -> getCachedValues(dataStore, metricId, partitionsList.partitionIds, false))
            ));
            logger.traceV("getCachedSummaryStatus done dataStore=%s", dataStore.getFullName());
            // partitionCount is the size of the resolved id set, so a non-partitioned store
            // reports 1 (the "NP" id).
            return new DataStoreSummaryStatus(metricIdToValueMap, partitionsList.lastCompute, partitionsList.partitionIds().size());
        } catch (RuntimeException e) {
            // Unwraps the RuntimeException that left the stream and rethrows its cause, so a
            // lookup failure reaches the caller as the exception the lookup raised.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Walks the last stored points of one metric, keeps only points whose partition is in
     * partitionIdSet and is not "ALL", and sums their parsed values. It then checks every expected
     * id for a value. Example: ids {a,b,c} with points a="10", b="x", ALL="99" gives total 10,
     * hasData true and incomplete true, because b did not parse and c has no point. With details,
     * the list holds a=10, b=-1 and c=-1.
     */
    private SummedDatasetMetricValue getCachedValues(final Partitionable dataStore, String metricId, Set<String> partitionIdSet, boolean withDetails) throws Exception {
        AnyLoc loc = dataStore.getLoc();
        // Only the detailed subclass has a partitions list; the casts in the second loop rely on
        // withDetails matching the type chosen here.
        SummedDatasetMetricValue ret = withDetails ? new DetailedSummedDatasetMetricValue() : new SummedDatasetMetricValue();
        List<MetricDataPoint> values =  jobsDatabaseAccessService.getLastMetricValues(loc, metricId);
        long totalValue = 0L;
        Map<String, Long> partitionValues = Maps.newHashMap();
        boolean hasData = false;
        for (MetricDataPoint point: values) {
            if (point.partition.equals("ALL")) continue;
            if (!partitionIdSet.contains(point.partition)) continue;
            // The time range widens even when the value below fails to parse, so it covers every
            // matching point that was seen.
            ret.updateTimeRange(point.time);
            try {
                long partitionValue = longMeaning.permissiveLongValue(point.value);
                partitionValues.put(point.partition, partitionValue);
                totalValue += partitionValue;
                hasData = true;
            } catch(Exception ex) {
                logger.warn("Metric value " + point.value + " is not a record count. Ignoring partition " + point.partition);
            }
        }

        // Second pass over the expected ids: a partition with no parsed value sets incomplete, and
        // in detail mode it is listed with -1.
        boolean hasMissing = false;
        for (String partitionId: partitionIdSet) {
            if (partitionId.equals("ALL")) continue;
            Long partitionValue = partitionValues.get(partitionId);
            if (partitionValue == null) {
                hasMissing = true;
                if (withDetails) {
                    ((DetailedSummedDatasetMetricValue)ret).partitions.add(new LongMetricPartitionValue(partitionId, -1L));
                }
            } else if (withDetails) {
                ((DetailedSummedDatasetMetricValue)ret).partitions.add(new LongMetricPartitionValue(partitionId, partitionValue));
            }
        }
        // -1 means that no partition gave a value, which keeps it apart from a real total of 0.
        if (hasData) {
            ret.totalValue = totalValue;
        } else {
            ret.totalValue = -1L;
        }
        ret.incomplete = hasMissing;
        ret.hasData = hasData;
        return ret;
    }

    /**
     * For a partitioned store, merges the JSON id lists stored under the partitions-list metric on
     * points tagged "ALL" or "NP". If no such point exists, the set is empty and lastCompute stays
     * 0. A non-partitioned store always gets the single id "NP" and the current time.
     */
    private CachedPartitionsList getCachedPartitionsList(final Partitionable dataStore) throws Exception {
        AnyLoc loc = dataStore.getLoc();


        if (dataStore.getPartitioningSchema().isPartitioned()) {
            // Fetch the last compute of partitions
            long lastCompute = 0L;
            // And fetch all partition values
            Set<String> partitionIds = new HashSet<String>();
            List<MetricDataPoint> partitionList = jobsDatabaseAccessService.getLastMetricValues(loc, (new PartitioningMetric(PartitioningMetrics.PARTITIONS_LIST)).getId());
            for (MetricDataPoint point: partitionList) {
                // Only the whole-store "ALL" and "NP" points are read for the partition list;
                // points for single partitions are skipped.
                if (!point.partition.equals("ALL") && !point.partition.equals("NP")) continue;
                // The time of the last matching point in list order wins, which is not necessarily
                // the largest time.
                lastCompute = point.time;
                try {
                    // The anonymous TypeToken subclass keeps the List<String> element type so the
                    // JSON array parses into strings.
                    partitionIds.addAll(JSON.parse(point.value, new TypeToken<List<String>>() {}));
                } catch(Exception e) {
                    // Unparseable values are ignored
                }
            }
            return new CachedPartitionsList(lastCompute, partitionIds);
        } else {
            // Always consider non-partitioned dataset as having NP as partition
            return new CachedPartitionsList(System.currentTimeMillis(), Set.of("NP"));
        }
    }

    /**
     * Result returned to callers; partitionsLastCompute is 0 when a partitioned store has no
     * stored partition list.
     */
    public record DataStoreSummaryStatus(
            Map<String, SummedDatasetMetricValue> metricIdToValueMap,
            long partitionsLastCompute,
            int partitionCount
    ) {
    }

    /**
     * Holds the partition ids that getCachedValues checks for missing partitions, with the time
     * they were computed.
     */
    private record CachedPartitionsList(long lastCompute, Set<String> partitionIds) {
    }
}
