/*
 * Launches data quality rule computation on a dataset as asynchronous futures run through
 * FutureService. Each public entry point builds a Partition or a list of partitions from an id or
 * a spec, wraps them in a thread subclass, and hands that to runFuture with a TypeToken matching
 * the response type. Every thread shares execute from AbstractComputeRulesThread. It calls the
 * computation service's all-partitions method when computeForAllPartitions is set and the
 * explicit-partitions method otherwise, and stores the returned map of reports keyed by string in
 * result. The subclasses differ only in the partition arguments they pass up and in how getResult
 * reads that map.
 */
package com.daltetra.dip.server.services.dataquality;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport.DataQualityRulesComputationReport;
import com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataQualityRulesLaunchService {
    @Autowired
    DataQualityRuleComputationService dataQualityRuleComputationService;
    @Autowired FutureService futureService;

    /**
     * Immutable flags for where a run came from and which rules and results it covers; the
     * factories below fix the combination used by each kind of caller.
     */
    public static class RunOptions {
        public final DataQualityRunOrigin runOrigin;
        public final boolean saveRuleResult;
        public final boolean saveMetricsResult;
        public final boolean computeAllMetrics;
        public final boolean ignorePartitionSelectionMode;
        public final boolean computeAutoRunRules;
        public final boolean computeManualRules;
        public final boolean computeDisabledRules;

        public RunOptions(DataQualityRunOrigin runOrigin,
                          boolean saveRuleResult,
                          boolean computeAllMetrics,
                          boolean ignorePartitionSelectionMode,
                          boolean computeAutoRunRules,
                          boolean computeManualRules,
                          boolean computeDisabledRules) {
            this.runOrigin = runOrigin;
            this.saveRuleResult = saveRuleResult;
            this.saveMetricsResult = saveRuleResult;
            this.computeAllMetrics = computeAllMetrics;
            this.ignorePartitionSelectionMode = ignorePartitionSelectionMode;
            this.computeAutoRunRules = computeAutoRunRules;
            this.computeManualRules = computeManualRules;
            this.computeDisabledRules = computeDisabledRules;
        }

        public static RunOptions fromBuildJob(String jobProjectKey, String jobId) {
            // Build runs save results, compute all metrics and take only auto-run rules, leaving
            // manual and disabled rules out.
            return new RunOptions(new DataQualityRunOrigin.Build(jobProjectKey, jobId), true, true, false, true, false, false);
        }

        public static RunOptions manualRun(boolean computeAutoRunRules) {
            // Manual runs save results and include manual rules; auto-run rules join only when the
            // argument is true.
            return new RunOptions(new DataQualityRunOrigin.Manual(), true, false, false, computeAutoRunRules, true, false);
        }

        public static RunOptions testRun(boolean computeAutoRunRules) {
            // Test runs save nothing, ignore the partition selection mode, and also include
            // disabled rules.
            return new RunOptions(new DataQualityRunOrigin.Test(), false, false, true, computeAutoRunRules, true, true);
        }

        public static RunOptions fromPublicAPI() {
            // API runs save results and take both auto-run and manual rules, but not disabled
            // ones.
            return new RunOptions(new DataQualityRunOrigin.PublicAPI(), true, false, false, true, true, false);
        }
    }

    private abstract class AbstractComputeRulesThread<T> extends FutureThread<T> {

        private final Dataset dataset;
        private final List<DataQualityRule> rules;
        private final boolean computeForAllPartitions;
        private final boolean computeForFullDataset;
        private final List<Partition> partitions;
        private final FuturePayload payload;
        /**
         * Starts as an empty map, so calling getResult before execute yields an empty map or null
         * instead of failing; execute replaces it with the map the service returns.
         */
        protected Map<String, DataQualityRulesComputationReport> result = new HashMap<>();
        public final RunOptions options;

        public AbstractComputeRulesThread(DSSAuthCtx user, Dataset dataset, List<DataQualityRule> rules,
                                          boolean computeForAllPartitions, List<Partition> partitions,
                                          boolean computeForFullDataset,
                                          RunOptions options) {
            super(user);
            this.dataset = dataset;
            this.rules = rules;
            this.partitions = partitions;
            this.computeForAllPartitions = computeForAllPartitions;
            this.computeForFullDataset = computeForFullDataset;
            // The payload is built once here and returned by getPayload; it names the action and
            // lists the dataset as the target of this future.
            this.payload = new FuturePayload();
            payload.action = "data_quality_rules_computation";
            payload.targets.add(DSSFuturePayloadUtils.forDataset(dataset));
            payload.displayName = "Compute data quality rules on " + dataset.getFullName();
            this.options = options;
        }

        public String getPayloadForStartDoneMessage() {
            // For partitions with ids a and b this gives "dataset:<full name> - partitions:
            // [a,b]"; a null list, as in an all-partitions run, gives empty brackets.
            return "dataset:" + dataset.getFullName() + " - partitions: [" + (partitions == null ? "" : partitions.stream().map(Partition::id).collect(Collectors.joining(","))) + "]";
        }

        @Override
        public FuturePayload getPayload() {
            return payload;
        }

        @Override
        public double getDangerosity() {
            return 0.0;
        }

        public void execute() throws Exception {
            // Only this flag picks the service call; partitions and computeForFullDataset are
            // forwarded as given in both branches.
            if (computeForAllPartitions) {
                result = dataQualityRuleComputationService.computeRulesAllPartitions_NT(owner, dataset, rules, computeForFullDataset, options);
            } else {
                result = dataQualityRuleComputationService.computeRules_NT(owner, dataset, rules, partitions, computeForFullDataset, options);
            }
        }

    }

    private class ComputeRulesOnSinglePartitionThread extends AbstractComputeRulesThread<DataQualityRulesComputationReport> {

        public ComputeRulesOnSinglePartitionThread(DSSAuthCtx user, Dataset dataset, List<DataQualityRule> rules, Partition partition, RunOptions options) {
            // An ALL partition becomes an empty partition list with computeForFullDataset true,
            // and any other partition becomes a one-element list with that flag false.
            // computeForAllPartitions is always false here, so execute calls computeRules_NT.
            super(user, dataset, rules, false, partition.isAll() ? Collections.emptyList() : Collections.singletonList(partition), partition.isAll(), options);
            // Throws IllegalArgumentException for a non-partitioned dataset unless the partition
            // reports isNP(). The check runs after super, so the payload has already been built by
            // then.
            Preconditions.checkArgument(dataset.getModel().isPartitioned() || partition.isNP());
        }

        @Override
        public DataQualityRulesComputationReport getResult() {
            // Returns the first report the map's values yield, or null when the service returned
            // no entry.
            return result.values().stream().findFirst().orElse(null);
        }
    }


    private class ComputeRulesOnMultiplePartitionsThread extends AbstractComputeRulesThread<Map<String, DataQualityRulesComputationReport>> {

        public ComputeRulesOnMultiplePartitionsThread(DSSAuthCtx user, Dataset dataset, List<DataQualityRule> rules, List<Partition> partitions, boolean computeForFullDataset, RunOptions options) {
            // A null partitions list turns on computeForAllPartitions, so execute uses the
            // all-partitions call; a non-null list, even an empty one, goes to computeRules_NT.
            super(user, dataset, rules, partitions == null, partitions, computeForFullDataset, options);
        }

        @Override
        public Map<String, DataQualityRulesComputationReport> getResult() {
            return result;
        }

    }

    private class ComputeRulesOnAllPartitionsThread extends ComputeRulesOnMultiplePartitionsThread {
        public ComputeRulesOnAllPartitionsThread(DSSAuthCtx user, Dataset dataset, List<DataQualityRule> rules, boolean computeForFullDataset, RunOptions options) {
            // Passing null for partitions is what selects the all-partitions branch in execute.
            super(user, dataset, rules, null,  computeForFullDataset, options);
        }
    }

    /**
     * Computes the data quality rules {@code rules} on the partition {@code partitionId}
     */
    public FutureResponse<DataQualityRulesComputationReport> computeRulesOnSinglePartition(AuthCtx user, Dataset dataset, List<DataQualityRule> rules, @NonNull String partitionId, RunOptions options) throws Exception {
        // The id is parsed against the dataset's partitioning schema, and for "ALL" the thread
        // then branches on the resulting partition's isAll().
        final Partition partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partitionId);
        // The cast throws ClassCastException if user is not a DSSAuthCtx.
        final ComputeRulesOnSinglePartitionThread ft = new ComputeRulesOnSinglePartitionThread((DSSAuthCtx) user, dataset, rules, partition, options);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<DataQualityRulesComputationReport>>() {
        });
    }

    /**
     * Computes the data quality rules {@code rules} on the full dataset
     */
    public FutureResponse<DataQualityRulesComputationReport> computeRulesOnFullDataset(AuthCtx user, Dataset dataset, List<DataQualityRule> rules, RunOptions options) throws Exception {
        // Only partitioned datasets qualify; the single-partition path then runs with the id
        // "ALL".
        Preconditions.checkArgument(dataset.getModel().isPartitioned());
        return computeRulesOnSinglePartition(user, dataset, rules, "ALL", options);
    }

    /**
     * Computes the data quality rules {@code rules} on all partitions
     */
    public FutureResponse<Map<String, DataQualityRulesComputationReport>> computeRulesOnAllPartitions(AuthCtx user, Dataset dataset, List<DataQualityRule> rules, boolean computeOnFullDataset, RunOptions options) throws Exception {
        // Throws IllegalArgumentException for a non-partitioned dataset before any thread is
        // created.
        Preconditions.checkArgument(dataset.getModel().isPartitioned());
        final ComputeRulesOnAllPartitionsThread ft = new ComputeRulesOnAllPartitionsThread((DSSAuthCtx) user, dataset, rules, computeOnFullDataset, options);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<Map<String, DataQualityRulesComputationReport>>>() {
        });
    }

    /**
     * Computes the data quality rules {@code rules} on the partitions given by {@code partitionSpecs}
     */
    public FutureResponse<Map<String, DataQualityRulesComputationReport>> computeRulesOnMultiplePartitions(AuthCtx user, Dataset dataset, List<DataQualityRule> rules, @NonNull String partitionSpecs, boolean computeOnFullDataset, RunOptions options) throws Exception {
        // The spec string is expanded against the schema into a list; if that list comes back
        // null, the thread takes the all-partitions branch instead.
        final List<Partition> partitions = PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(), partitionSpecs);

        final ComputeRulesOnMultiplePartitionsThread ft = new ComputeRulesOnMultiplePartitionsThread((DSSAuthCtx) user, dataset, rules, partitions, computeOnFullDataset, options);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<Map<String, DataQualityRulesComputationReport>>>() {
        });
    }
}
