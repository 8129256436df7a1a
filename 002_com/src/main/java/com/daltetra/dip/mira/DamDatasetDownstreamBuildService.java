/*
 * Starts one build job over the datasets downstream of a batch of DAM fetch sources and records
 * the result on each source's fetch result. startBuildAfterFetches is the entry point and never
 * throws. startBuildAfterDatasetFetches keeps only sources that wrote rows, and for partitioned
 * sources only those with written partition ids. startBuild opens a read transaction, has
 * buildJobDef assemble the job and starts it only when there are outputs. buildJobDef walks each
 * kept source's downstream computables, and addBuildableDownstreamOutput filters them by
 * partitioning and merges them per output dataset in a BuildOutputAccumulator.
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
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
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
     * Maximum number of partition ids printed in a log line before summarizePartitionSpecForLogs
     * switches to a count with a sample.
     */
    private static final int PARTITION_SPEC_LOG_SAMPLE_LIMIT = 5;

    /**
     * Any exception from planning or starting the job is turned into a warning on every source's
     * fetch result and a log line, so callers never see it. A null job id means there was nothing
     * to build, and the fetch results are left untouched.
     */
    public void startBuildAfterFetches(
            @Nonnull DSSAuthCtx authCtx,
            @Nonnull AbstractMiraInfra infra,
            @Nonnull KnownAgent agent,
            @Nonnull Collection<FetchBuildSource> fetchBuildSources) {
        String jobId;
        try {
            jobId = startBuildAfterDatasetFetches(authCtx, infra, agent, fetchBuildSources);
        } catch (Exception e) {
            // Every source gets the same warning, including sources that were themselves skipped
            // for writing no data, because the failure covers the whole batch.
            for (FetchBuildSource source : fetchBuildSources) {
                source.fetchResult.warnings.add("Failed to start downstream build after scheduled fetch: " + e.getMessage());
            }
            logger.warnV(e,
                "Failed to start downstream build after scheduled DAM dataset fetch batch for %s/%s: sources=%s",
                infra.name,
                agent.id,
                describeFetchBuildSources(fetchBuildSources));
            return;
        }

        if (jobId != null) {
            for (FetchBuildSource source : fetchBuildSources) {
                // All sources in the batch share the one job id, since a single job covers every
                // source.
                source.fetchResult.triggeredDownstreamBuildJobId = jobId;
            }
            logger.infoV("Started downstream build job %s after scheduled DAM dataset fetch batch for %s/%s: sources=%s",
                jobId,
                infra.name,
                agent.id,
                describeFetchBuildSources(fetchBuildSources));
        }
    }

    /**
     * Returns null when no source qualifies or when no downstream output survives filtering,
     * otherwise the started job id.
     */
    @Nullable
    private String startBuildAfterDatasetFetches(@Nonnull DSSAuthCtx authCtx,
                                                 @Nonnull AbstractMiraInfra infra,
                                                 @Nonnull KnownAgent agent,
                                                 @Nonnull Collection<FetchBuildSource> fetchBuildSources) throws Exception {
        List<SourceDatasetBuildPlan> sourceDatasetBuildPlans = new ArrayList<>();
        List<DatasetLoc> fetchedSourceDatasetLocs = new ArrayList<>();
        for (FetchBuildSource source : fetchBuildSources) {
            Dataset sourceDataset = Dataset.fromSerialized(source.serializedSourceDataset);
            DatasetLoc sourceDatasetLoc = sourceDataset.getDatasetLoc();
            // Added before the skip checks below, so even skipped sources become build stops and
            // take part in the downstream-of-another-source check in addBuildableDownstreamOutput.
            fetchedSourceDatasetLocs.add(sourceDatasetLoc);
            // A null row count is treated the same as zero: the source contributes no build plan.
            if (source.fetchResult.datasetRowsWrittenCount == null || source.fetchResult.datasetRowsWrittenCount == 0L) {
                logger.debugV("Skipping %s source for downstream build after DAM fetch operation %s for %s/%s: no rows written",
                    source.sourceDatasetKind.sourceLogLabel,
                    source.operation.operationId,
                    source.operation.infraName,
                    agent.id);
                continue;
            }

            // For a partitioned source, the spec is the comma-joined distinct non-blank written
            // partition ids, or null if there are none.
            boolean isSourceDatasetPartitioned = source.serializedSourceDataset.isPartitioned();
            // Non-partitioned sources carry no partition spec.
            String sourcePartitionSpec = isSourceDatasetPartitioned ? getSourcePartitionSpec(source.fetchResult.writtenPartitionIds) : null;
            // A partitioned source with no usable partition ids is skipped, because a partitioned
            // downstream output could not be given target partitions from it.
            if (isSourceDatasetPartitioned && sourcePartitionSpec == null) {
                logger.debugV("Skipping %s source for downstream build for %s/%s: fetch wrote no partitions in dataset %s",
                    source.sourceDatasetKind.sourceLogLabel,
                    infra.name,
                    agent.id,
                    sourceDatasetLoc.getFullName());
                continue;
            }

            sourceDatasetBuildPlans.add(new SourceDatasetBuildPlan(
                    source.sourceDatasetKind,
                    sourceDatasetLoc,
                    source.serializedSourceDataset.partitioning,
                    sourcePartitionSpec));
        }

        // This check also guarantees that buildJobDef receives a non-empty list, which it relies
        // on for the project key.
        if (sourceDatasetBuildPlans.isEmpty()) {
            logger.debugV("Skipping downstream build for %s/%s: scheduled fetch batch wrote no source data to build from", infra.name, agent.id);
            return null;
        }

        String jobId = startBuild(authCtx, infra, agent, sourceDatasetBuildPlans, fetchedSourceDatasetLocs);
        if (jobId != null) {
            logger.debugV("Started downstream build job %s for %s/%s from scheduled fetch sources %s",
                jobId,
                infra.name,
                agent.id,
                describeSourceDatasetBuildPlans(sourceDatasetBuildPlans));
        }
        return jobId;
    }

    @Nullable
    private String startBuild(@Nonnull DSSAuthCtx authCtx,
                              @Nonnull AbstractMiraInfra infra,
                              @Nonnull KnownAgent agent,
                              @Nonnull List<SourceDatasetBuildPlan> sourceDatasetBuildPlans,
                              @Nonnull List<DatasetLoc> fetchedSourceDatasetLocs) throws Exception {
        // The transaction from retrieveOrBeginRead is held while the flow graph is read and the
        // job is started, and try-with-resources closes it on every path, including exceptions.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            JobDef jobDef = buildJobDef(authCtx, infra, agent, sourceDatasetBuildPlans, fetchedSourceDatasetLocs);
            // Outputs can be empty even with valid sources, for example when every downstream
            // computable was skipped for partitioning reasons.
            if (jobDef.outputs.isEmpty()) {
                logger.debugV("Skipping downstream build for %s/%s: scheduled fetch sources %s have no buildable downstream outputs",
                    infra.name,
                    agent.id,
                    describeSourceDatasetBuildPlans(sourceDatasetBuildPlans));
                return null;
            }
            return flowExecutionService.startJob(jobDef, authCtx);
        }
    }

    @Nonnull
    private JobDef buildJobDef(@Nonnull DSSAuthCtx authCtx,
                               @Nonnull AbstractMiraInfra infra,
                               @Nonnull KnownAgent agent,
                               @Nonnull List<SourceDatasetBuildPlan> sourceDatasetBuildPlans,
                               @Nonnull List<DatasetLoc> fetchedSourceDatasetLocs) throws Exception {
        // The job's project key comes from the first plan only, and stop refs are expressed as
        // smart names relative to it.
        String projectKey = sourceDatasetBuildPlans.get(0).sourceDatasetLoc.getProjectKey();
        JobDef jobDef = new JobDef();
        jobDef.projectKey = projectKey;
        jobDef.name = "Build DAM scheduled fetch downstream datasets for " + infra.getDisplayName() + "/" + agent.id;
        // The job uses the recursive forced build type, bounded by the stop refs set below, and is
        // marked as triggered from the API by the caller's identity.
        jobDef.type = JobDef.JobType.RECURSIVE_FORCED_BUILD;
        jobDef.initiationTimestamp = System.currentTimeMillis();
        jobDef.triggeredFrom = JobDef.JobTriggerType.API;
        jobDef.initiator = authCtx.getIdentifier();

        // Keep the fetched source datasets as stops for the recursive build while recomputing their downstream outputs.
        jobDef.stopAtComputableRefs = fetchedSourceDatasetLocs.stream()
            .map(sourceDatasetLoc -> sourceDatasetLoc.getSmartName(jobDef.projectKey))
            .distinct()
            .collect(Collectors.toList());

        // Full names of every fetched source, whether skipped or not, used to refuse a build where
        // one fetched source lies downstream of another.
        Set<String> fetchedSourceFullNames = fetchedSourceDatasetLocs.stream()
            .map(AnyLoc::getFullName)
            .collect(Collectors.toSet());
        // Coalesce downstream outputs by dataset and accumulate source-derived partitions per output.
        Map<String, BuildOutputAccumulator> outputByFullName = new LinkedHashMap<>();

        // Each source's downstream computables are looked up in the source's own project using its
        // smart name there. Results from several sources can reach the same output, which the
        // accumulator map merges.
        for (SourceDatasetBuildPlan sourceDatasetBuildPlan : sourceDatasetBuildPlans) {
            String sourceProjectKey = sourceDatasetBuildPlan.sourceDatasetLoc.getProjectKey();
            String sourceSmartName = sourceDatasetBuildPlan.sourceDatasetLoc.getSmartName(sourceProjectKey);
            Collection<FlowComputable> downstreamComputables = flowGraphService.getDownstreamFromComputable(sourceProjectKey, sourceSmartName);
            for (FlowComputable downstreamComputable : downstreamComputables) {
                addBuildableDownstreamOutput(outputByFullName, agent, sourceDatasetBuildPlan, downstreamComputable, fetchedSourceFullNames);
            }
        }

        // The LinkedHashMap keeps outputs in the order each dataset was first reached.
        for (BuildOutputAccumulator outputAccumulator : outputByFullName.values()) {
            jobDef.outputs.add(outputAccumulator.toJobOutput());
        }

        // Expand output target partitions in place once all outputs are added.
        VariablesContext variablesContext = variablesService.getForProject(jobDef.projectKey);
        jobDef.expandInPlaceOutputsTargetPartition(variablesContext);
        return jobDef;
    }

    /**
     * Decides, for one source and one downstream computable, whether it becomes a job output. Self
     * references are ignored, another fetched source downstream aborts the batch, and partitioned
     * outputs with incompatible or invalid partitioning are skipped. Survivors are merged by full
     * name.
     */
    private void addBuildableDownstreamOutput(@Nonnull Map<String, BuildOutputAccumulator> outputByFullName,
                                              @Nonnull KnownAgent agent,
                                              @Nonnull SourceDatasetBuildPlan sourceDatasetBuildPlan,
                                              @Nonnull FlowComputable downstreamComputable,
                                              @Nonnull Set<String> fetchedSourceFullNames) throws Exception {
        AnyLoc outputLoc = AnyLoc.resolveFull(downstreamComputable.getFullId());
        // The source itself is in fetchedSourceFullNames, so this return must come before the
        // check below. Otherwise a computable resolving to the source would throw.
        if (outputLoc.equals(sourceDatasetBuildPlan.sourceDatasetLoc)) {
            return;
        }
        // Throwing aborts the whole batch; startBuildAfterFetches catches it and records it as a
        // warning on every source.
        if (fetchedSourceFullNames.contains(outputLoc.getFullName())) {
            throw new IllegalStateException(String.format(
                "Refusing to start DAM downstream build for %s/%s: fetched source dataset %s is downstream of fetched source dataset %s",
                agent.infrastructureName,
                agent.id,
                outputLoc.getFullName(),
                sourceDatasetBuildPlan.sourceDatasetLoc.getFullName()));
        }

        PartitioningScheme outputPartitioningScheme = flowGraphService.getComputablePartitioningScheme(downstreamComputable);
        // Non-partitioned outputs skip this check entirely, so they are kept whatever the source's
        // partitioning is.
        if (isPartitioned(outputPartitioningScheme) && !hasCompatiblePartitioning(outputPartitioningScheme, sourceDatasetBuildPlan.sourcePartitioningScheme)) {
            logger.warnV("Skipping downstream output %s for %s dataset %s: output partitioning does not match source partitioning",
                outputLoc.getFullName(),
                sourceDatasetBuildPlan.sourceDatasetKind.sourceLogLabel,
                sourceDatasetBuildPlan.sourceDatasetLoc.getFullName());
            return;
        }

        // Returns null both for non-partitioned outputs and for rejected partitioned ones; the
        // check below tells them apart.
        String outputPartitionSpec = getOutputPartitionSpec(
                sourceDatasetBuildPlan.sourceDatasetKind,
                sourceDatasetBuildPlan.sourceDatasetLoc,
                outputLoc,
                outputPartitioningScheme,
                sourceDatasetBuildPlan.sourcePartitionSpec);
        // Only a partitioned output with no spec is dropped. A non-partitioned output goes on with
        // a null spec, which marks its accumulator as unpartitioned.
        if (outputPartitionSpec == null && isPartitioned(outputPartitioningScheme)) {
            return;
        }

        // Keep first computable type for a dataset; partitions are unioned.
        outputByFullName
            .computeIfAbsent(outputLoc.getFullName(), ignored -> new BuildOutputAccumulator(outputLoc, downstreamComputable.getType()))
            .addPartitionSpec(outputPartitionSpec);
    }

    /**
     * Either passes the source's partition spec through unchanged or returns null. The output's
     * own scheme is used only to check that the spec parses.
     */
    @Nullable
    private String getOutputPartitionSpec(@Nonnull SourceDatasetKind sourceDatasetKind,
                                          @Nonnull DatasetLoc sourceDatasetLoc,
                                          @Nonnull AnyLoc outputLoc,
                                          @Nullable PartitioningScheme outputPartitioningScheme,
                                          @Nullable String sourcePartitionSpec) {
        if (!isPartitioned(outputPartitioningScheme)) {
            // Non-partitioned outputs take no partition spec.
            return null;
        }
        // Blank covers null, so a non-partitioned source feeding a partitioned output ends here.
        if (StringUtils.isBlank(sourcePartitionSpec)) {
            logger.debugV("Skipping downstream output %s for %s dataset %s: output is partitioned but no source partition was provided",
                outputLoc.getFullName(),
                sourceDatasetKind.sourceLogLabel,
                sourceDatasetLoc.getFullName());
            return null;
        }

        // The parsed partition is discarded; any exception from PartitionFactory.fromPartitionSpec
        // means the ids do not fit the output scheme, and the output is skipped with a warning
        // rather than failing the batch.
        try {
            PartitionFactory.fromPartitionSpec(outputPartitioningScheme, sourcePartitionSpec);
            return sourcePartitionSpec;
        } catch (Exception e) {
            logger.warnV(e,
                "Skipping downstream output %s for %s dataset %s: source partitions %s are not valid for output partitioning",
                outputLoc.getFullName(),
                sourceDatasetKind.sourceLogLabel,
                sourceDatasetLoc.getFullName(),
                summarizePartitionSpecForLogs(sourcePartitionSpec));
            return null;
        }
    }

    private boolean isPartitioned(@Nullable PartitioningScheme partitioningScheme) {
        return partitioningScheme != null && partitioningScheme.isPartitioned();
    }

    /**
     * Compatible only when both schemes are single-dimension and either equal or both yield a
     * single time dimension with the same mappedPeriod. If either scheme yields no time dimension
     * (null), it is incompatible unless the schemes are equal.
     */
    private boolean hasCompatiblePartitioning(@Nonnull PartitioningScheme outputPartitioningScheme,
                                              @Nullable PartitioningScheme sourcePartitioningScheme) {
        if (sourcePartitioningScheme == null) {
            return false;
        }

        // If either scheme has several dimensions, this branch is skipped and the method returns
        // false.
        if (outputPartitioningScheme.isSingleDimension() && sourcePartitioningScheme.isSingleDimension()) {
            if (outputPartitioningScheme.equals(sourcePartitioningScheme)) {
                return true;
            }

            TimeDimension outputTimeDimension = outputPartitioningScheme.getSingleTimeDimension();
            TimeDimension sourceTimeDimension = sourcePartitioningScheme.getSingleTimeDimension();
            return outputTimeDimension != null
                && sourceTimeDimension != null
                && outputTimeDimension.mappedPeriod == sourceTimeDimension.mappedPeriod;
        }

        // Multi-dimensional schemes are never considered compatible.
        return false;
    }

    /**
     * Example: ids ["a", "", "a", "b"] become "a,b": blanks are dropped and duplicates keep their
     * first position. An empty or all-blank list gives null, which callers treat as having no
     * partitions.
     */
    @Nullable
    private String getSourcePartitionSpec(@Nonnull List<String> writtenSourcePartitionIds) {
        List<String> nonBlankPartitionIds = writtenSourcePartitionIds.stream()
            .filter(StringUtils::isNotBlank)
            .distinct()
            .collect(Collectors.toList());
        if (nonBlankPartitionIds.isEmpty()) {
            return null;
        }
        return String.join(",", nonBlankPartitionIds);
    }

    /**
     * Comma-joined source kind labels for log messages; dataset names are not included.
     */
    @Nonnull
    private String describeFetchBuildSources(@Nonnull Collection<FetchBuildSource> fetchBuildSources) {
        return fetchBuildSources.stream()
            .map(source -> source.sourceDatasetKind.sourceLogLabel)
            .collect(Collectors.joining(", "));
    }

    /**
     * Comma-joined "label:fullName" pairs, one per surviving build plan.
     */
    @Nonnull
    private String describeSourceDatasetBuildPlans(@Nonnull List<SourceDatasetBuildPlan> sourceDatasetBuildPlans) {
        return sourceDatasetBuildPlans.stream()
            .map(source -> source.sourceDatasetKind.sourceLogLabel + ":" + source.sourceDatasetLoc.getFullName())
            .collect(Collectors.joining(", "));
    }

    /**
     * Example: seven ids p1 to p7 give "7 partitions (first 5: p1,p2,p3,p4,p5)", while three ids
     * are returned as "p1,p2,p3". StringUtils.split drops empty tokens, so a spec like ",," yields
     * "<empty>".
     */
    @Nonnull
    private String summarizePartitionSpecForLogs(@Nonnull String partitionSpec) {
        String[] partitionIds = StringUtils.split(partitionSpec, ',');
        if (partitionIds == null || partitionIds.length == 0) {
            return "<empty>";
        }

        String sample = Arrays.stream(partitionIds)
            .limit(PARTITION_SPEC_LOG_SAMPLE_LIMIT)
            .collect(Collectors.joining(","));
        if (partitionIds.length <= PARTITION_SPEC_LOG_SAMPLE_LIMIT) {
            return sample;
        }
        return partitionIds.length + " partitions (first " + PARTITION_SPEC_LOG_SAMPLE_LIMIT + ": " + sample + ")";
    }

    /**
     * Kind of fetched source dataset. sourceLogLabel names the source in this class's log lines
     * and warnings.
     */
    public enum SourceDatasetKind {
        LOG_FETCH("log fetch", "log"),
        OPERATIONAL_METRICS("operational metrics", "operational metrics");

        public final String sourceLogLabel;
        public final String fetchLogLabel;

        SourceDatasetKind(@Nonnull String sourceLogLabel, @Nonnull String fetchLogLabel) {
            this.sourceLogLabel = sourceLogLabel;
            this.fetchLogLabel = fetchLogLabel;
        }
    }

    /**
     * One fetched source handed in by the caller. fetchResult is mutated here: warnings are
     * appended and the triggered job id is set.
     */
    public record FetchBuildSource(@Nonnull SourceDatasetKind sourceDatasetKind,
                                   @Nonnull SerializedDataset serializedSourceDataset,
                                   @Nonnull DamOperation operation,
                                   @Nonnull DamAgentFetchResult fetchResult) {}

    /**
     * A source kept for building. The partition spec is null for non-partitioned sources and
     * otherwise comma-joined partition ids.
     */
    private record SourceDatasetBuildPlan(@Nonnull SourceDatasetKind sourceDatasetKind,
                                          @Nonnull DatasetLoc sourceDatasetLoc,
                                          @Nullable PartitioningScheme sourcePartitioningScheme,
                                          @Nullable String sourcePartitionSpec) {}

    /**
     * Merges every contribution to one output dataset. Partition ids are unioned in first-seen
     * order, and the computable type is the one seen first.
     */
    private static class BuildOutputAccumulator {
        @Nonnull
        private final AnyLoc outputLoc;
        @Nonnull
        private final FlowComputable.FCType outputType;
        @Nonnull
        private final LinkedHashSet<String> partitionIds = new LinkedHashSet<>();
        /**
         * Set once any contribution has a blank spec and never cleared, so it overrides any
         * partition ids gathered before or after.
         */
        private boolean unpartitioned;

        private BuildOutputAccumulator(@Nonnull AnyLoc outputLoc, @Nonnull FlowComputable.FCType outputType) {
            this.outputLoc = outputLoc;
            this.outputType = outputType;
        }

        private void addPartitionSpec(@Nullable String partitionSpec) {
            if (StringUtils.isBlank(partitionSpec)) {
                unpartitioned = true;
                return;
            }

            // Example: specs "a,b" then "b,c" leave ids a, b, c; the LinkedHashSet removes the
            // duplicate b.
            partitionIds.addAll(Arrays.asList(StringUtils.split(partitionSpec, ',')));
        }

        private JobDef.JobOutput toJobOutput() {
            // An unpartitioned output gets a null partition spec even if partitioned contributions
            // also added ids.
            String partitioningSpec = unpartitioned ? null : String.join(",", partitionIds);
            JobDef.JobOutput output = new JobDef.JobOutput(outputLoc.getProjectKey(), outputLoc.getId(), partitioningSpec);
            output.type = outputType;
            return output;
        }
    }

    /**
     * Shared logger for all messages in this service.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.dataset-downstream-build");
}
