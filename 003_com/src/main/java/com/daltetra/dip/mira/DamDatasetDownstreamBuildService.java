/*
 * Starts one recursive forced build of everything downstream of the source datasets that a batch
 * of scheduled DAM fetches has just written. startBuildAfterFetches turns each fetch into a
 * SourceDatasetBuildPlan, skipping fetches that wrote no rows or no partitions. buildJobDef then
 * walks the flow graph downstream of each plan and drops outputs whose partitioning cannot take
 * the source partitions. It merges the partition requests for each output in a
 * BuildOutputAccumulator, and the job is started inside a read transaction. The outcome goes back
 * into every source's fetchResult: the job id on success, or a warning if anything threw.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DamDatasetDownstreamBuildService {

    @Autowired
    private FlowExecutionService2 flowExecutionService;

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private VariablesService variablesService;

    /**
     * Caps how many partition ids a log message lists. Longer specs are shown as a count plus this
     * many leading ids.
     */
    private static final int PARTITION_SPEC_LOG_SAMPLE_LIMIT = 5;

    /**
     * Public entry point, which never throws. Any exception from planning or starting the job
     * becomes the same warning on every source's fetchResult, so one failed build shows on each
     * fetch of the batch. On success, every source gets the job id, including sources that were
     * skipped for writing nothing.
     */
    public void startBuildAfterFetches(@NonNull DSSAuthCtx authCtx,
                                       @NonNull AbstractMiraInfra infra,
                                       @NonNull KnownAgent agent,
                                       @NonNull Collection<FetchBuildSource> fetchBuildSources) {
        String jobId;
        try {
            jobId = startBuildAfterDatasetFetches(authCtx, infra, agent, fetchBuildSources);
        } catch (Exception e) {
            for (FetchBuildSource source : fetchBuildSources) {
                source.fetchResult.warnings.add(
                        "Failed to start downstream build after scheduled fetch: " + e.getMessage());
            }
            logger.warnV(e, "Failed to start downstream build after scheduled DAM dataset fetch batch for %s/%s: sources=%s",
                    infra.name, agent.id, describeFetchBuildSources(fetchBuildSources));
            return;
        }
        // A null id means there was nothing to build, so the fetch results are left untouched and
        // nothing is logged at info level.
        if (jobId != null) {
            for (FetchBuildSource source : fetchBuildSources) {
                source.fetchResult.triggeredDownstreamBuildJobId = jobId;
            }
            logger.infoV("Started downstream build job %s after scheduled DAM dataset fetch batch for %s/%s: sources=%s",
                    jobId, infra.name, agent.id, describeFetchBuildSources(fetchBuildSources));
        }
    }

    /**
     * Returns null without touching the flow graph when no source wrote usable data. Otherwise it
     * returns whatever startBuild returns, which is also null when no downstream output is
     * buildable.
     */
    private @Nullable String startBuildAfterDatasetFetches(@NonNull DSSAuthCtx authCtx,
                                                           @NonNull AbstractMiraInfra infra,
                                                           @NonNull KnownAgent agent,
                                                           @NonNull Collection<FetchBuildSource> fetchBuildSources) throws Exception {
        List<SourceDatasetBuildPlan> sourceDatasetBuildPlans = new ArrayList<>();
        // Every fetched dataset is collected here, even those skipped below. The job must stop at
        // all of them, and the downstream-of-a-fetched-dataset check must see the whole batch.
        List<DatasetLocUtils.DatasetLoc> fetchedSourceDatasetLocs = new ArrayList<>();
        for (FetchBuildSource source : fetchBuildSources) {
            Dataset sourceDataset = Dataset.fromSerialized(source.serializedSourceDataset);
            DatasetLocUtils.DatasetLoc sourceDatasetLoc = sourceDataset.getDatasetLoc();
            fetchedSourceDatasetLocs.add(sourceDatasetLoc);
            // A null count is treated like zero rows, so a fetch that did not report its count
            // never triggers a build.
            if (source.fetchResult.datasetRowsWrittenCount == null || source.fetchResult.datasetRowsWrittenCount == 0L) {
                logger.debugV("Skipping %s source for downstream build after DAM fetch operation %s for %s/%s: no rows written",
                        source.sourceDatasetKind.sourceLogLabel,
                        source.operation.operationId, source.operation.infraName, agent.id);
                continue;
            }
            boolean isSourceDatasetPartitioned = source.serializedSourceDataset.isPartitioned();
            // The spec comes only from partitions this fetch wrote. For example, written ids ["a",
            // " ", "a", "b"] give "a,b".
            String sourcePartitionSpec = isSourceDatasetPartitioned ? getSourcePartitionSpec(source.fetchResult.writtenPartitionIds) : null;
            // A partitioned source whose written ids are all blank or empty gets a null spec here.
            // Building it would mean building the whole dataset, so it is skipped instead.
            if (isSourceDatasetPartitioned && sourcePartitionSpec == null) {
                logger.debugV("Skipping %s source for downstream build for %s/%s: fetch wrote no partitions in dataset %s",
                        source.sourceDatasetKind.sourceLogLabel,
                        infra.name, agent.id, sourceDatasetLoc.getFullName());
                continue;
            }
            sourceDatasetBuildPlans.add(new SourceDatasetBuildPlan(source.sourceDatasetKind, sourceDatasetLoc,
                    source.serializedSourceDataset.partitioning, sourcePartitionSpec));
        }
        if (sourceDatasetBuildPlans.isEmpty()) {
            logger.debugV("Skipping downstream build for %s/%s: scheduled fetch batch wrote no source data to build from",
                    infra.name, agent.id);
            return null;
        }

        String jobId = startBuild(authCtx, infra, agent, sourceDatasetBuildPlans, fetchedSourceDatasetLocs);

        if (jobId != null) {
            logger.debugV("Started downstream build job %s for %s/%s from scheduled fetch sources %s",
                    jobId, infra.name, agent.id, describeSourceDatasetBuildPlans(sourceDatasetBuildPlans));
        }
        return jobId;
    }

    private @Nullable String startBuild(@NonNull DSSAuthCtx authCtx,
                                        @NonNull AbstractMiraInfra infra,
                                        @NonNull KnownAgent agent,
                                        @NonNull List<SourceDatasetBuildPlan> sourceDatasetBuildPlans,
                                        @NonNull List<DatasetLocUtils.DatasetLoc> fetchedSourceDatasetLocs) throws Exception {
        String jobId;
        // The read transaction covers both reading the flow graph in buildJobDef and starting the
        // job. Try-with-resources closes it on every exit, including the early null return and any
        // exception.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            JobDef jobDef = buildJobDef(authCtx, infra, agent, sourceDatasetBuildPlans, fetchedSourceDatasetLocs);
            if (jobDef.outputs.isEmpty()) {
                logger.debugV("Skipping downstream build for %s/%s: scheduled fetch sources %s have no buildable downstream outputs",
                        infra.name, agent.id, describeSourceDatasetBuildPlans(sourceDatasetBuildPlans));
                return null;
            }
            jobId = flowExecutionService.startJob(jobDef, authCtx);
        }
        return jobId;
    }

    private @NonNull JobDef buildJobDef(@NonNull DSSAuthCtx authCtx,
                                        @NonNull AbstractMiraInfra infra,
                                        @NonNull KnownAgent agent,
                                        @NonNull List<SourceDatasetBuildPlan> sourceDatasetBuildPlans,
                                        @NonNull List<DatasetLocUtils.DatasetLoc> fetchedSourceDatasetLocs) throws Exception {
        // The caller only gets here with at least one plan, so get(0) is safe. The job belongs to
        // the first source's project; outputs found in other projects still carry their own
        // project keys.
        String projectKey = sourceDatasetBuildPlans.get(0).sourceDatasetLoc.getProjectKey();
        JobDef jobDef = new JobDef();
        jobDef.projectKey = projectKey;
        jobDef.name = "Build DAM scheduled fetch downstream datasets for " + infra.getDisplayName() + "/" + agent.id;
        // A forced recursive build rebuilds upstream datasets too, which is why
        // stopAtComputableRefs is needed below.
        jobDef.type = JobDef.JobType.RECURSIVE_FORCED_BUILD;
        jobDef.initiationTimestamp = System.currentTimeMillis();
        jobDef.triggeredFrom = JobDef.JobTriggerType.API;
        jobDef.initiator = authCtx.getIdentifier();
        // The recursive build must not rebuild the datasets that were just fetched
        jobDef.stopAtComputableRefs = fetchedSourceDatasetLocs.stream()
                .map(sourceDatasetLoc -> sourceDatasetLoc.getSmartName(jobDef.projectKey))
                .distinct()
                .collect(Collectors.toList());
        // Full names are compared rather than smart names, because smart names are relative to a
        // project and could collide across projects.
        Set<String> fetchedSourceFullNames = fetchedSourceDatasetLocs.stream()
                .map(AnyLoc::getFullName)
                .collect(Collectors.toSet());

        // Keyed by full name so that several sources reaching the same output merge into a single
        // job output. Insertion order keeps the job outputs in the order they were discovered.
        Map<String, BuildOutputAccumulator> outputByFullName = new LinkedHashMap<>();
        for (SourceDatasetBuildPlan sourceDatasetBuildPlan : sourceDatasetBuildPlans) {
            String sourceProjectKey = sourceDatasetBuildPlan.sourceDatasetLoc.getProjectKey();
            // The smart name is taken relative to the source's own project, which is the project
            // the graph lookup is made in.
            String sourceSmartName = sourceDatasetBuildPlan.sourceDatasetLoc.getSmartName(sourceProjectKey);
            Collection<FlowComputable> downstreamComputables =
                    flowGraphService.getDownstreamFromComputable(sourceProjectKey, sourceSmartName);

            for (FlowComputable downstreamComputable : downstreamComputables) {
                addBuildableDownstreamOutput(outputByFullName, agent, sourceDatasetBuildPlan, downstreamComputable,
                        fetchedSourceFullNames);
            }
        }

        for (BuildOutputAccumulator outputAccumulator : outputByFullName.values()) {
            jobDef.outputs.add(outputAccumulator.toJobOutput());
        }
        VariablesContext variablesContext = variablesService.getForProject(jobDef.projectKey);
        // This runs after every output has been added, so target-partition expansion with the
        // project variables applies to all of them.
        jobDef.expandInPlaceOutputsTargetPartition(variablesContext);
        return jobDef;
    }

    private void addBuildableDownstreamOutput(@NonNull Map<String, BuildOutputAccumulator> outputByFullName,
                                              @NonNull KnownAgent agent,
                                              @NonNull SourceDatasetBuildPlan sourceDatasetBuildPlan,
                                              @NonNull FlowComputable downstreamComputable,
                                              @NonNull Set<String> fetchedSourceFullNames) throws Exception {
        // Adds the output to the map only if it can take this source's partitions. A fetched
        // dataset found downstream throws, which aborts the whole batch.
        AnyLoc outputLoc = AnyLoc.resolveFull(downstreamComputable.getFullId());
        // Guards against the graph returning the source itself among its downstream computables.
        if (outputLoc.equals(sourceDatasetBuildPlan.sourceDatasetLoc)) {
            return;
        }
        // This exception reaches startBuildAfterFetches, which turns it into warnings, so no job
        // starts for any source of the batch.
        if (fetchedSourceFullNames.contains(outputLoc.getFullName())) {
            throw new IllegalStateException(String.format(
                    "Refusing to start DAM downstream build for %s/%s: fetched source dataset %s is downstream of fetched source dataset %s",
                    agent.infrastructureName, agent.id,
                    outputLoc.getFullName(), sourceDatasetBuildPlan.sourceDatasetLoc.getFullName()));
        }

        PartitioningScheme outputPartitioningScheme = flowGraphService.getComputablePartitioningScheme(downstreamComputable);
        // Unpartitioned outputs always pass this check. A partitioned output needs a scheme
        // compatible with the source's, which excludes every partitioned output of an
        // unpartitioned source.
        if (isPartitioned(outputPartitioningScheme)
                && !hasCompatiblePartitioning(outputPartitioningScheme, sourceDatasetBuildPlan.sourcePartitioningScheme)) {
            logger.warnV("Skipping downstream output %s for %s dataset %s: output partitioning does not match source partitioning",
                    outputLoc.getFullName(), sourceDatasetBuildPlan.sourceDatasetKind.sourceLogLabel,
                    sourceDatasetBuildPlan.sourceDatasetLoc.getFullName());
            return;
        }
        String outputPartitionSpec = getOutputPartitionSpec(
                sourceDatasetBuildPlan.sourceDatasetKind,
                sourceDatasetBuildPlan.sourceDatasetLoc,
                outputLoc,
                outputPartitioningScheme,
                sourceDatasetBuildPlan.sourcePartitionSpec);
        // A partitioned output with no usable spec is dropped. An unpartitioned output reaches the
        // accumulator with a null spec, which marks it for a whole-dataset build.
        if (outputPartitionSpec == null && isPartitioned(outputPartitioningScheme)) {
            return;
        }

        outputByFullName
                .computeIfAbsent(outputLoc.getFullName(), ignored -> new BuildOutputAccumulator(outputLoc, downstreamComputable.getType()))
                .addPartitionSpec(outputPartitionSpec);
    }

    /**
     * Returns null for an unpartitioned output, because the whole dataset is built. It also
     * returns null when the source spec is blank or cannot be parsed against the output scheme.
     * Otherwise it passes the source spec through unchanged, so output partitions are named
     * exactly as the source partitions.
     */
    private @Nullable String getOutputPartitionSpec(@NonNull SourceDatasetKind sourceDatasetKind,
                                                    DatasetLocUtils.@NonNull DatasetLoc sourceDatasetLoc,
                                                    @NonNull AnyLoc outputLoc,
                                                    @Nullable PartitioningScheme outputPartitioningScheme,
                                                    @Nullable String sourcePartitionSpec) {
        if (!isPartitioned(outputPartitioningScheme)) {
            return null;
        }
        if (StringUtils.isBlank(sourcePartitionSpec)) {
            logger.debugV("Skipping downstream output %s for %s dataset %s: output is partitioned but no source partition was provided",
                    outputLoc.getFullName(), sourceDatasetKind.sourceLogLabel, sourceDatasetLoc.getFullName());
            return null;
        }
        try {
            // Only validates that the source partitions can be parsed with the output partitioning
            PartitionFactory.fromPartitionSpec(outputPartitioningScheme, sourcePartitionSpec);
            return sourcePartitionSpec;
        } catch (Exception e) {
            logger.warnV(e,
                    "Skipping downstream output %s for %s dataset %s: source partitions %s are not valid for output partitioning",
                    outputLoc.getFullName(), sourceDatasetKind.sourceLogLabel, sourceDatasetLoc.getFullName(),
                    summarizePartitionSpecForLogs(sourcePartitionSpec));
            return null;
        }
    }

    private boolean isPartitioned(@Nullable PartitioningScheme partitioningScheme) {
        return partitioningScheme != null && partitioningScheme.isPartitioned();
    }

    /**
     * The schemes are compatible only when both are single-dimension and are either equal or both
     * time dimensions with the same mappedPeriod. A null source scheme is never compatible, and
     * neither is any multi-dimension scheme.
     */
    private boolean hasCompatiblePartitioning(@NonNull PartitioningScheme outputPartitioningScheme,
                                              @Nullable PartitioningScheme sourcePartitioningScheme) {
        if (sourcePartitioningScheme == null) {
            return false;
        }
        if (outputPartitioningScheme.isSingleDimension() && sourcePartitioningScheme.isSingleDimension()) {
            if (outputPartitioningScheme.equals(sourcePartitioningScheme)) {
                return true;
            }
            TimeDimension outputTimeDimension = outputPartitioningScheme.getSingleTimeDimension();
            TimeDimension sourceTimeDimension = sourcePartitioningScheme.getSingleTimeDimension();
            return outputTimeDimension != null && sourceTimeDimension != null
                    && outputTimeDimension.mappedPeriod == sourceTimeDimension.mappedPeriod;
        }
        return false;
    }

    /**
     * Blank ids are dropped and duplicates removed while keeping first-seen order; for example,
     * ["x", "", "y", "x"] gives "x,y". Returns null when nothing is left, which the caller treats
     * as no partitions written.
     */
    private @Nullable String getSourcePartitionSpec(@NonNull List<String> writtenSourcePartitionIds) {
        List<String> nonBlankPartitionIds = writtenSourcePartitionIds.stream()
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
        if (nonBlankPartitionIds.isEmpty()) {
            return null;
        }
        return String.join(",", nonBlankPartitionIds);
    }

    private @NonNull String describeFetchBuildSources(@NonNull Collection<FetchBuildSource> fetchBuildSources) {
        return fetchBuildSources.stream().map(source -> source.sourceDatasetKind.sourceLogLabel).collect(Collectors.joining(", "));
    }

    private @NonNull String describeSourceDatasetBuildPlans(@NonNull List<SourceDatasetBuildPlan> sourceDatasetBuildPlans) {
        return sourceDatasetBuildPlans.stream().map(source -> source.sourceDatasetKind.sourceLogLabel + ":" + source.sourceDatasetLoc.getFullName()).collect(Collectors.joining(", "));
    }

    /**
     * Seven ids give "7 partitions (first 5: a,b,c,d,e)", and three ids give "a,b,c".
     * StringUtils.split skips empty tokens, so ",," counts as empty and gives "<empty>".
     */
    private @NonNull String summarizePartitionSpecForLogs(@NonNull String partitionSpec) {
        String[] partitionIds = StringUtils.split(partitionSpec, ',');
        if (partitionIds == null || partitionIds.length == 0) {
            return "<empty>";
        }
        String sample = Arrays.stream(partitionIds).limit(PARTITION_SPEC_LOG_SAMPLE_LIMIT).collect(Collectors.joining(","));
        if (partitionIds.length <= PARTITION_SPEC_LOG_SAMPLE_LIMIT) {
            return sample;
        }
        return partitionIds.length + " partitions (first " + PARTITION_SPEC_LOG_SAMPLE_LIMIT + ": " + sample + ")";
    }

    public enum SourceDatasetKind {
        LOG_FETCH("log fetch", "log"),
        OPERATIONAL_METRICS("operational metrics", "operational metrics");

        public final String sourceLogLabel;
        public final String fetchLogLabel;

        SourceDatasetKind(@NonNull String sourceLogLabel, @NonNull String fetchLogLabel) {
            this.sourceLogLabel = sourceLogLabel;
            this.fetchLogLabel = fetchLogLabel;
        }
    }

    /**
     * One fetch of a batch. Its fetchResult is written to by startBuildAfterFetches, which stores
     * either the job id or a warning on it.
     */
    public record FetchBuildSource(
            @NonNull SourceDatasetKind sourceDatasetKind,
            @NonNull SerializedDataset serializedSourceDataset,
            @NonNull DamOperation operation,
            @NonNull DamAgentFetchResult fetchResult
    ) {}

    /**
     * sourcePartitionSpec is null exactly when the source is unpartitioned. Otherwise it is a
     * comma-separated list of written partition ids.
     */
    private record SourceDatasetBuildPlan(
            @NonNull SourceDatasetKind sourceDatasetKind,
            DatasetLocUtils.@NonNull DatasetLoc sourceDatasetLoc,
            @Nullable PartitioningScheme sourcePartitioningScheme,
            @Nullable String sourcePartitionSpec
    ) {}

    /**
     * Collects the partition requests that one downstream output receives from all sources in the
     * batch.
     */
    private static class BuildOutputAccumulator {
        private final @NonNull AnyLoc outputLoc;
        private final FlowComputable.@NonNull FCType outputType;
        private final @NonNull LinkedHashSet<String> partitionIds = new LinkedHashSet<>();
        /**
         * This flag is sticky: once any source asks for the whole dataset, the partitions
         * collected for this output are ignored.
         */
        private boolean unpartitioned;

        private BuildOutputAccumulator(@NonNull AnyLoc outputLoc,
                                       FlowComputable.@NonNull FCType outputType) {
            this.outputLoc = outputLoc;
            this.outputType = outputType;
        }

        /**
         * A blank spec comes from an unpartitioned output and means build the whole dataset.
         */
        private void addPartitionSpec(@Nullable String partitionSpec) {
            if (StringUtils.isBlank(partitionSpec)) {
                this.unpartitioned = true;
                return;
            }
            // The set takes the union of the partitions from all sources, without duplicates, in
            // the order they were first added.
            this.partitionIds.addAll(Arrays.asList(StringUtils.split(partitionSpec, ',')));
        }

        private JobDef.JobOutput toJobOutput() {
            // Any unpartitioned request for this output means building it as a whole
            String partitioningSpec = unpartitioned ? null : String.join(",", partitionIds);
            // A null spec asks the job to build the output as a whole.
            JobDef.JobOutput output = new JobDef.JobOutput(outputLoc.getProjectKey(), outputLoc.getId(), partitioningSpec);
            output.type = outputType;
            return output;
        }
    }

    /**
     * The shared logger for this service. It is written to at debug level for skips, warn level
     * for failures and info level for started jobs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.dataset-downstream-build");

}
