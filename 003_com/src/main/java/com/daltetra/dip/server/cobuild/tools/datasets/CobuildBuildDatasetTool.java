/*
 * Runs a flow build job for one dataset or for every final output of a flow zone, waits for it to
 * finish and reports the outcome. A request is first reduced to a target type and name. Its
 * nullable fields are then turned into an effective build mode, a force-rebuild flag and a schema
 * auto-update flag. buildDataset or buildZone fill a JobDef with a job type and either explicit
 * outputs or a reverse starting point. runJob starts the job, blocks until it ends under an abort
 * hook, and maps the final job state into a Result. The static META holds the tool's name,
 * description and required privileges, and the lifecycle methods turn the same Result into
 * translated start, completion or failure text.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The type parameters bind this handler to Request as its input and Result as its output;
 * META.buildHandler creates a new instance on each call.
 */
public class CobuildBuildDatasetTool extends CobuildTool<CobuildBuildDatasetTool.Request, CobuildBuildDatasetTool.Result> {
    private static final String TOOL_NAME = "build_dataset";

    /**
     * In buildDataset, BUILD_ONLY_THIS becomes a non-recursive forced build, BUILD_UPSTREAM a
     * recursive build (forced when forceRebuild holds), BUILD_DOWNSTREAM a reverse forced build
     * from the dataset, and FIND_OUTPUTS_AND_BUILD a recursive build of the dataset's downstream
     * computables; zones accept only BUILD_UPSTREAM.
     */
    public enum BuildMode {
        BUILD_ONLY_THIS,
        BUILD_UPSTREAM,
        BUILD_DOWNSTREAM,
        FIND_OUTPUTS_AND_BUILD,
    }

    /**
     * displayName is the lower-case word used in the failure description, e.g. "dataset" or
     * "zone".
     */
    public enum TargetType {
        DATASET("dataset"),
        ZONE("zone");

        private final String displayName;

        TargetType(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Every nullable field is resolved by the effective* helpers below, so null always means "use
     * the default for this target type and mode", never false.
     */
    public record Request(
            @JsonSchemaDoc("Choose whether you want to build a DATASET or a ZONE.")
            TargetType targetType,
            @JsonSchemaDoc("The dataset smart name or the zone id to build, depending on targetType. "
                    + "For datasets, smart names like OTHER_PROJECT.dataset are accepted only when that dataset is reachable from the current project's graph. "
                    + "For zones, the target must be a flow zone id from the current project.")
            String target,
            @JsonSchemaDoc("Build strategy. For a dataset, the default is BUILD_ONLY_THIS. BUILD_ONLY_THIS matches the UI's 'Build only this'. "
                    + "BUILD_UPSTREAM matches the UI's 'Build upstream'; use forceRebuild=false for 'Build only modified' and forceRebuild=true for 'Build all upstream'. "
                    + "BUILD_DOWNSTREAM matches 'Build downstream' and performs a forced downstream rebuild. "
                    + "FIND_OUTPUTS_AND_BUILD matches 'Build downstream' + 'Find outputs and build recursively'. "
                    + "FIND_OUTPUTS_AND_BUILD supports forceRebuild flag. "
                    + "For a zone, only BUILD_UPSTREAM is supported.")
            @Nullable
            BuildMode mode,
            @JsonSchemaDoc("Optional. Only used with mode=BUILD_UPSTREAM or mode=FIND_OUTPUTS_AND_BUILD. "
                    + "For BUILD_UPSTREAM, false means 'Build only modified' and true means 'Build all upstream'. "
                    + "For FIND_OUTPUTS_AND_BUILD, false means 'Build required dependencies' and true means 'Force-rebuild all dependencies'. Defaults to false. "
                    + "If provided for another mode, it is ignored with a warning.")
            @Nullable
            Boolean forceRebuild,
            @JsonSchemaDoc("Optional. Whether schema propagation should run automatically before recipe runs triggered by this build. "
                    + "Set false after manually patching an output dataset's schema, or propagation may undo the patch. "
                    + "Defaults to true only for dataset mode=BUILD_DOWNSTREAM|BUILD_ONLY_THIS. "
                    + "Defaults to false for mode=BUILD_UPSTREAM|FIND_OUTPUTS_AND_BUILD, and zone builds.")
            @Nullable
            Boolean autoUpdateSchemaBeforeEachRecipeRun,
            @JsonSchemaDoc("When true, recursive builds stop at flow-zone boundaries instead of crossing into other zones. "
                    + "This applies to BUILD_UPSTREAM and FIND_OUTPUTS_AND_BUILD. It has no effect for BUILD_ONLY_THIS or BUILD_DOWNSTREAM. "
                    + "Defaults to true for zone builds and false otherwise.")
            @Nullable
            Boolean stopAtFlowZoneBoundary
    ) {
        // Used as a bean-validation constraint: it fails when targetType is null or when target is
        // null, empty or only whitespace.
        @AssertTrue(message = "Provide both targetType and target")
        public boolean hasValidTarget() {
            return targetType != null && StringUtils.isNotBlank(target);
        }
    }

    /**
     * jobStatus, error and errorDetails are filled only when the job did not end in DONE; warning
     * is set only when a forceRebuild value was ignored.
     */
    public record Result(
            boolean success,
            String targetName,
            String buildMode,
            @Nullable String jobId,
            List<TaggableObjectsService.TaggableObjectRef> outputs,
            Long started,
            Long ended,
            @Nullable String warning,
            @Nullable String jobStatus,
            @Nullable String error,
            @Nullable String errorDetails
    ) {}

    /**
     * Static metadata for the tool: callers need the WRITE_CONF project privilege and a profile
     * that may write project content, and every request maps to the "edit_project" permission
     * group whatever it contains.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                    Recursively rebuild a dataset or all outputs of a flow zone.
                    If the user simply asks to build a dataset, interpret that as BUILD_ONLY_THIS for that dataset.
                    If the dataset has never been built before prefer calling `run_recipe` or make sure to set autoUpdateSchemaBeforeEachRecipeRun=true.
                    After manually patching an output dataset's schema, set autoUpdateSchemaBeforeEachRecipeRun=false when rebuilding it so schema propagation does not undo the patch. Check the built dataset's schema and sample values afterward.
                    Zone builds target the zone's final buildable outputs and only supports BUILD_UPSTREAM.
                    When targetType is ZONE, the target must be a zone id.
                    """;
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildBuildDatasetTool();
        }
    };

    /**
     * Any target type other than DATASET, including a null one, takes the zone branch here.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        TargetSpec target = normalizeTarget(request);
        return target.type() == TargetType.DATASET
                ? getDatasetLifecycleActivities(context, target)
                : getZoneLifecycleActivities(context, target);
    }

    private Optional<LifecycleActivities<Result>> getDatasetLifecycleActivities(ToolExecutionContext context, TargetSpec target) {
        // The dataset location is resolved up front so that the start text can link to the
        // dataset's own project key and id.
        AnyLoc datasetLoc = resolveSmartItem(context, target.target());
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.BUILD_DATASET.STARTED",
                        "**Building** dataset [%s](DATASET:%s.%s)".formatted(target.target(), datasetLoc.getProjectKey(), datasetLoc.getId()),
                        "dataset", target.target(),
                        "projectKey", datasetLoc.getProjectKey(),
                        "datasetId", datasetLoc.getId()),
                result -> {
                    // A failed job shows the shared failure text, which includes the final job
                    // state, instead of the completion text.
                    if (!result.success()) {
                        return buildTargetFailedDescription(context, target, result);
                    }
                    // result.targetName() is the smart name relative to the current project, as
                    // passed to runJob by buildDataset.
                    return translate(context, "COBUILD.ACTIVITY.BUILD_DATASET.COMPLETED",
                            "**Built** dataset [%s](DATASET:%s.%s)".formatted(result.targetName(), datasetLoc.getProjectKey(), datasetLoc.getId()),
                            "dataset", result.targetName(),
                            "projectKey", datasetLoc.getProjectKey(),
                            "datasetId", datasetLoc.getId());
                }
        );
    }

    private Optional<LifecycleActivities<Result>> getZoneLifecycleActivities(ToolExecutionContext context, TargetSpec target) {
        String projectKey = context.projectKey();
        String zoneId = target.target();
        // The id is kept as the display name if the zone lookup below fails, so the start text can
        // still be built.
        String zoneName = zoneId;
        try (var tx = transactionService.beginRead()) {
            zoneName = CobuildToolUtils.resolveZoneByIdUnsafe(context.projectKey(), zoneId, taggableObjectsReadService)
                    .getName();
        } catch (Exception e) {
            logger.warn("Failed to resolve zone for id %s".formatted(zoneId), e);
        }
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.BUILD_FLOW_ZONE.STARTED",
                        "**Building** flow zone [%s](FLOW_ZONE:%s.%s)".formatted(zoneName, projectKey, zoneId),
                        "zone", zoneName,
                        "projectKey", projectKey,
                        "zoneId", zoneId),
                result -> {
                    if (!result.success()) {
                        return buildTargetFailedDescription(context, target, result);
                    }
                    // For zones, result.targetName() is the zone's name taken from buildZone, not
                    // its id.
                    return translate(context, "COBUILD.ACTIVITY.BUILD_FLOW_ZONE.COMPLETED",
                            "**Built** flow zone [%s](FLOW_ZONE:%s.%s)".formatted(result.targetName(), projectKey, zoneId),
                            "zone", result.targetName(),
                            "projectKey", projectKey,
                            "zoneId", zoneId);
                }
        );
    }

    /**
     * Shared by both target kinds; the status shown is the text of the final job state that runJob
     * stored in jobStatus.
     */
    private String buildTargetFailedDescription(ToolExecutionContext context, TargetSpec target, Result result) {
        String targetType = target.type().displayName;
        return translate(context, "COBUILD.ACTIVITY.BUILD_TARGET_FAILED",
                "**Failed to build** %s %s (status: %s)".formatted(targetType, target.target(), result.jobStatus()),
                "targetKind", targetType,
                "target", target.target(),
                "status", result.jobStatus());
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // The event carries only the target kind, not the mode or the outcome, even though the
        // result is available.
        var target = normalizeTarget(request);
        var params = new JsonObject();
        // A null target type is reported as ZONE, matching the branch choice in
        // getLifecycleActivities.
        params.addProperty("computableType", target.type == TargetType.DATASET ? "DATASET" : "ZONE");
        return new CobuildWt1Event("cobuild-flow-build-computable-start", params);
    }

    /**
     * The mode is derived first because the default for autoUpdateSchema depends on it;
     * forceRebuild is derived later inside each builder.
     */
    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        var target = normalizeTarget(request);
        BuildMode mode = effectiveBuildMode(request, target.type());
        boolean autoUpdateSchema = effectiveAutoUpdateSchema(request, mode, target.type());

        return target.type() == TargetType.DATASET
                ? buildDataset(context, request, target.target(), mode, autoUpdateSchema)
                : buildZone(context, request, target.target(), mode, autoUpdateSchema);
    }

    /**
     * Only a successful build reports its outputs as updated objects; a failed build reports none.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return result.success()
                ? result.outputs().stream().map(CobuildTaggableObjectChange::updated).toList()
                : List.of();
    }

    private Result buildDataset(ToolExecutionContext context, Request request, String datasetName, BuildMode mode, boolean autoUpdateSchema) throws Exception {
        // Resolution runs before any JobDef is built. It checks WRITE_CONF, that the dataset
        // exists, that it is in the current graph and that it is a dataset, so a bad target starts
        // no job.
        var target = resolveDatasetTarget(context, datasetName);
        boolean forceRebuild = effectiveForceRebuild(request, mode);
        // The warning is based on the raw request, so a forceRebuild passed with BUILD_ONLY_THIS
        // or BUILD_DOWNSTREAM is reported back in the Result.
        @Nullable String warning = ignoredForceRebuildWarning(request, mode);
        JobDef jobDef = createJobDef(context, autoUpdateSchema);
        // For datasets a null flag means false, unlike buildZone where null means true.
        boolean stopAtFlowZoneBoundary = Boolean.TRUE.equals(request.stopAtFlowZoneBoundary());
        List<TaggableObjectsService.TaggableObjectRef> outputs;

        switch (mode) {
            // Both modes name just this dataset as the single job output and differ only in job
            // type, as chosen by toUpstreamJobType.
            case BUILD_ONLY_THIS, BUILD_UPSTREAM -> {
                jobDef.type = toUpstreamJobType(mode, forceRebuild);
                jobDef.stopAtFlowZoneBoundary = stopAtFlowZoneBoundary;
                jobDef.outputs.add(toJobOutput(target.computable()));
                outputs = List.of(toTaggableObjectRef(target.computable()));
            }
            case BUILD_DOWNSTREAM -> {
                // Checked before the job is filled in, so a partitioned flow fails here and no
                // reverse job is ever started.
                ensureReverseBuildSupported(context.projectKey());
                jobDef.type = JobDef.JobType.REVERSE_FORCED_BUILD;
                // A reverse job is defined by its starting point rather than by outputs, so
                // jobDef.outputs stays empty in this branch.
                var startingPoint = new JobDef.ReverseJobStartingPoint();
                startingPoint.graphNodeSupertype = JobDef.GraphNodeSupertype.COMPUTABLE;
                startingPoint.projectKey = target.loc().getProjectKey();
                startingPoint.id = target.loc().getId();
                jobDef.reverseStartingPoints.add(startingPoint);
                // These outputs are only for reporting and for getUpdatedObjects; the job itself
                // starts from the starting point above. stopAtFlowZoneBoundary is not set in this
                // branch.
                outputs = downstreamOutputs(context.projectKey(), target.loc().getSmartName(context.projectKey()));
            }
            case FIND_OUTPUTS_AND_BUILD -> {
                // The downstream computables become the explicit job outputs; if there are none, a
                // validation error is raised and no job starts.
                var downstreamComputables = downstreamComputablesFromDataset(context.projectKey(), target.loc().getSmartName(context.projectKey()));
                if (downstreamComputables.isEmpty()) {
                    throw new CobuildToolValidationException("Dataset '%s' has no downstream buildable outputs.".formatted(datasetName));
                }
                // forceRebuild maps to the same two recursive job types as BUILD_UPSTREAM, but
                // here it applies to the found outputs.
                jobDef.type = toFoundOutputsJobType(forceRebuild);
                jobDef.stopAtFlowZoneBoundary = stopAtFlowZoneBoundary;
                outputs = new ArrayList<>(downstreamComputables.size());
                for (var downstream : downstreamComputables) {
                    jobDef.outputs.add(toJobOutput(downstream));
                    outputs.add(toTaggableObjectRef(downstream));
                }
            }
            // effectiveBuildMode never yields null, so this branch is reached only by a mode
            // constant without its own case above.
            default -> throw new CobuildToolValidationException("Unsupported build mode: " + mode);
        }

        // The smart name relative to the current project becomes the Result's targetName and
        // appears in the completion text.
        return runJob(context, jobDef, target.loc().getSmartName(context.projectKey()), mode, forceRebuild, outputs, warning);
    }

    /**
     * Sets the fields shared by dataset and zone builds; callers then set type, outputs or
     * starting points. The timestamp is taken when the definition is created, before the job
     * starts.
     */
    private JobDef createJobDef(ToolExecutionContext context, boolean autoUpdateSchema) {
        JobDef jobDef = new JobDef();
        jobDef.projectKey = context.projectKey();
        jobDef.refreshHiveMetastore = true;
        jobDef.triggeredFrom = JobDef.JobTriggerType.API;
        jobDef.initiationTimestamp = System.currentTimeMillis();
        // The initiator is the identifier of the calling auth context, and the same context is
        // passed to startJob in runJob.
        jobDef.initiator = context.authCtx().getIdentifier();
        jobDef.autoUpdateSchemaBeforeEachRecipeRun = autoUpdateSchema;
        return jobDef;
    }

    private Result buildZone(ToolExecutionContext context, Request request, String zoneId, BuildMode mode, boolean autoUpdateSchema) throws Exception {
        // effectiveBuildMode already turns a null mode into BUILD_UPSTREAM for zones, so only an
        // explicitly different mode is rejected here.
        if (mode != BuildMode.BUILD_UPSTREAM) {
            throw new CobuildToolValidationException("Zone builds only support BUILD_UPSTREAM.");
        }

        boolean forceRebuild = effectiveForceRebuild(request, mode);
        @Nullable String warning = ignoredForceRebuildWarning(request, mode);
        Zone zone;
        List<FlowComputable> finalComputables;
        // The zone lookup and its final computables are read inside one read transaction, and the
        // computables are copied into a new list.
        try (var tx = transactionService.beginRead()) {
            zone = CobuildToolUtils.resolveZoneByIdUnsafe(context.projectKey(), zoneId, taggableObjectsReadService);
            finalComputables = new ArrayList<>(
                    flowGraphService.getFinalComputablesOfFlow(context.projectKey(), zone.getId())
            );
        }

        // An empty zone is rejected before any job is created.
        if (finalComputables.isEmpty()) {
            throw new CobuildToolValidationException("Zone '%s' has no buildable outputs.".formatted(zone.getName()));
        }

        JobDef jobDef = createJobDef(context, autoUpdateSchema);
        jobDef.type = toUpstreamJobType(mode, forceRebuild);
        // Unlike dataset builds, null means true here, so only an explicit false lets the build
        // cross zone boundaries.
        jobDef.stopAtFlowZoneBoundary = request.stopAtFlowZoneBoundary() == null || request.stopAtFlowZoneBoundary();
        List<TaggableObjectsService.TaggableObjectRef> outputs = new ArrayList<>(finalComputables.size());
        // Each final computable is added both as a job output and as a reported ref, in the same
        // order.
        for (var computable : finalComputables) {
            jobDef.outputs.add(toJobOutput(computable));
            outputs.add(toTaggableObjectRef(computable));
        }

        return runJob(context, jobDef, zone.getName(), mode, forceRebuild, outputs, warning);
    }

    /**
     * Runs the job in two phases: it starts the job inside a read transaction, then waits outside
     * that transaction, so no read transaction stays open while the job runs.
     */
    private Result runJob(ToolExecutionContext context, JobDef jobDef, String targetName, BuildMode mode, boolean forceRebuild, List<TaggableObjectsService.TaggableObjectRef> outputs, @Nullable String warning) {
        String jobId;
        EnhancedSerializedJobStatus status;
        try {
            // Output partitions are expanded with the project's variables before startJob, so the
            // job starts from the expanded definition.
            jobDef.expandInPlaceOutputsTargetPartition(variablesService.getForProject(jobDef.projectKey));
            try (var tx = transactionService.beginRead()) {
                jobId = flowExecutionService.startJob(jobDef, context.authCtx());
            }
            // The abort hook is tied to this job id only while the wait lasts and is closed by
            // try-with-resources when the wait returns or throws.
            try (var abortHook = abortHooks.pushFlowJobHook(context, jobId)) {
                status = flowExecutionService.waitUntilFinished_NT(jobDef.projectKey, jobId);
            }
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }

        // Only DONE counts as success; every other final state fills jobStatus, error and
        // errorDetails.
        boolean success = status.baseStatus.state == JobState.DONE;
        return new Result(
                success,
                targetName,
                buildModeLabel(mode, forceRebuild),
                jobId,
                outputs,
                status.baseStatus.jobStartTime,
                status.baseStatus.jobEndTime,
                warning,
                success ? null : status.baseStatus.state.toString(),
                success ? null : status.errorMessage,
                success ? null : JSON.json(status.error)
        );
    }

    /**
     * Resolves a smart name against the current project and returns its location, stored dataset
     * and graph computable together.
     */
    private DatasetTarget resolveDatasetTarget(ToolExecutionContext context, String datasetName) {
        var loc = AnyLoc.resolveSmart(context.projectKey(), datasetName);
        try (var tx = transactionService.beginRead()) {
            // The write permission is checked on the current project, not on the project that owns
            // the resolved dataset.
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
            // Preconditions throws IllegalArgumentException with the formatted message; the catch
            // below rewraps it, so the caller still sees this message.
            Preconditions.checkArgument(dataset != null, "Dataset '%s' not found", datasetName);

            // The dataset is looked up by full name in the current project's graph, so a dataset
            // from another project passes only if it appears in this graph.
            FlowComputable computable = flowGraphService.getProjectGraphUnsafe(context.projectKey(), true)
                    .getComputable(loc.getFullName());
            Preconditions.checkArgument(computable != null, "Dataset '%s' is not reachable from the current project's graph", datasetName);
            // Rejects a computable of another kind that sits under the same full name.
            Preconditions.checkArgument(computable instanceof FlowDataset, "Object '%s' is not a dataset", datasetName);
            return new DatasetTarget(loc, dataset, computable);
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
    }

    /**
     * Reverse forced builds are refused for any flow that has partitioning anywhere in its graph;
     * the message points to FIND_OUTPUTS_AND_BUILD instead.
     */
    private void ensureReverseBuildSupported(String projectKey) throws Exception {
        boolean hasPartitioning;
        try (var tx = transactionService.beginRead()) {
            hasPartitioning = flowGraphService.hasAnyPartitioningInGraph(
                    flowGraphService.getProjectGraph(projectKey, true),
                    projectKey
            );
        }
        if (hasPartitioning) {
            throw new CobuildToolValidationException("'BUILD_DOWNSTREAM' is not supported when the Flow has partitioning. Use FIND_OUTPUTS_AND_BUILD instead.");
        }
    }

    /**
     * The graph is read inside a read transaction, and the result is returned as a new mutable
     * list with every element kept, since the stream step filters nothing.
     */
    private List<FlowComputable> downstreamComputablesFromDataset(String projectKey, String datasetSmartName) throws Exception {
        Collection<FlowComputable> downstream;
        try (var tx = transactionService.beginRead()) {
            downstream = flowGraphService.getDownstreamFromComputable(projectKey, datasetSmartName);
        }

        var buildable = downstream.stream().toList();
        return new ArrayList<>(buildable);
    }

    /**
     * Used only to report which objects a BUILD_DOWNSTREAM job affects, as refs in graph order.
     */
    private List<TaggableObjectsService.TaggableObjectRef> downstreamOutputs(String projectKey, String datasetSmartName) throws Exception {
        return downstreamComputablesFromDataset(projectKey, datasetSmartName).stream()
                .map(this::toTaggableObjectRef)
                .toList();
    }

    /**
     * BUILD_ONLY_THIS is always forced whatever forceRebuild says; any mode other than the two
     * handled throws IllegalArgumentException, not a validation exception.
     */
    private static JobDef.JobType toUpstreamJobType(BuildMode mode, boolean forceRebuild) {
        return switch (mode) {
            case BUILD_ONLY_THIS -> JobDef.JobType.NON_RECURSIVE_FORCED_BUILD;
            case BUILD_UPSTREAM -> forceRebuild ? JobDef.JobType.RECURSIVE_FORCED_BUILD : JobDef.JobType.RECURSIVE_BUILD;
            default -> throw new IllegalArgumentException("Unsupported upstream build mode: " + mode);
        };
    }

    /**
     * Gives the same mapping as BUILD_UPSTREAM: true yields RECURSIVE_FORCED_BUILD and false
     * yields RECURSIVE_BUILD.
     */
    private static JobDef.JobType toFoundOutputsJobType(boolean forceRebuildDependencies) {
        return forceRebuildDependencies ? JobDef.JobType.RECURSIVE_FORCED_BUILD : JobDef.JobType.RECURSIVE_BUILD;
    }

    /**
     * The computable's full id is split into a project key and an id, so outputs in other projects
     * keep their own project key.
     */
    private static JobDef.JobOutput toJobOutput(FlowComputable computable) {
        var loc = AnyLoc.resolveFull(computable.getFullId());
        JobDef.JobOutput output = new JobDef.JobOutput();
        output.type = computable.getType();
        output.targetDatasetProjectKey = loc.getProjectKey();
        output.targetDataset = loc.getId();
        return output;
    }

    /**
     * The taggable type is derived from the computable's type, so a ref matches whatever kind of
     * computable was built.
     */
    private TaggableObjectsService.TaggableObjectRef toTaggableObjectRef(FlowComputable computable) {
        var loc = AnyLoc.resolveFull(computable.getFullId());
        return new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), computable.getType().toTaggableType(), loc.getId());
    }

    private record DatasetTarget(AnyLoc loc, SerializedDataset dataset, FlowComputable computable) {
    }

    /**
     * Copies the type and name as given, with no trimming or checking, so a null type passes
     * through.
     */
    private static TargetSpec normalizeTarget(Request request) {
        return new TargetSpec(request.targetType(), request.target());
    }

    /**
     * For example, a null mode gives BUILD_ONLY_THIS for a dataset and BUILD_UPSTREAM for a zone;
     * an explicit mode is always kept.
     */
    private static BuildMode effectiveBuildMode(Request request, TargetType targetType) {
        return request.mode() == null
                ? (targetType == TargetType.DATASET ? BuildMode.BUILD_ONLY_THIS : BuildMode.BUILD_UPSTREAM)
                : request.mode();
    }

    /**
     * True only when the mode supports it and the request says true; for example, null with
     * BUILD_UPSTREAM gives false, and true with BUILD_DOWNSTREAM also gives false.
     */
    private static boolean effectiveForceRebuild(Request request, BuildMode mode) {
        return supportsForceRebuild(mode)
                && Boolean.TRUE.equals(request.forceRebuild());
    }

    /**
     * An explicit value wins for every mode and target. Otherwise a dataset with BUILD_ONLY_THIS
     * or BUILD_DOWNSTREAM gives true, and zones and the two recursive modes give false.
     */
    private static boolean effectiveAutoUpdateSchema(Request request, BuildMode mode, TargetType targetType) {
        if (request.autoUpdateSchemaBeforeEachRecipeRun() != null) {
            return request.autoUpdateSchemaBeforeEachRecipeRun();
        }
        return targetType == TargetType.DATASET
                && (mode == BuildMode.BUILD_DOWNSTREAM || mode == BuildMode.BUILD_ONLY_THIS);
    }

    /**
     * For example, BUILD_UPSTREAM with forceRebuild true gives
     * "BUILD_UPSTREAM(forceRebuild=true)", while BUILD_ONLY_THIS gives just "BUILD_ONLY_THIS".
     */
    private static String buildModeLabel(BuildMode mode, boolean forceRebuild) {
        return switch (mode) {
            case BUILD_UPSTREAM, FIND_OUTPUTS_AND_BUILD -> "%s(forceRebuild=%s)".formatted(mode.name(), forceRebuild);
            default -> mode.name();
        };
    }

    private static boolean supportsForceRebuild(BuildMode mode) {
        return mode == BuildMode.BUILD_UPSTREAM || mode == BuildMode.FIND_OUTPUTS_AND_BUILD;
    }

    /**
     * Any supplied value triggers the warning, false included, because only presence is tested.
     */
    private static @Nullable String ignoredForceRebuildWarning(Request request, BuildMode mode) {
        if (request.forceRebuild() != null && !supportsForceRebuild(mode)) {
            return "forceRebuild was provided but is ignored for mode=%s.".formatted(mode);
        }
        return null;
    }

    private record TargetSpec(TargetType type, String target) {
    }

    @Autowired
    private FlowExecutionService2 flowExecutionService;
    @Autowired
    private FlowGraphService flowGraphService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private CobuildAbortHooks abortHooks;

    /**
     * Used only to log zone lookup failures while the zone lifecycle text is prepared.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.build-dataset");

}
