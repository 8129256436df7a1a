/*
 * Lists every ML task across all visual analyses of the current project, for a tool call that
 * takes no input. execute delegates to loadTasks, which opens a read transaction, checks the
 * caller's READ_CONF permission on the project, then walks each analysis head and each of its ML
 * tasks, flattening them into MLTaskInfo rows. The META descriptor declares the same READ_CONF
 * privilege plus the mayVisualML profile capability, and builds a fresh handler per call whose
 * services come from the Autowired fields.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLListMLTasksTool extends CobuildTool<NoInput, CobuildMLListMLTasksTool.Result> {

    public static final String TOOL_NAME = "list_ml_tasks";

    /**
     * One flattened row per ML task; taskType holds a coarse label derived in loadTasks rather
     * than the raw enum, while predictionType keeps the raw enum name or null.
     */
    public record MLTaskInfo(
        String analysisId,
            String mlTaskId,
            String datasetName,
            String taskType,
            String predictionType
    ) {}

    public record Result(List<MLTaskInfo> tasks) {}

    public static final CobuildToolMeta<NoInput, Result> META =
        new CobuildToolMeta<NoInput, Result>() {
            @Override
            public String toolName() {
                return TOOL_NAME;
            }

            @Override
            public String description() {
                return "Lists all ML tasks in the project";
            }

            @Override
            public Class<NoInput> requestClass() {
                return NoInput.class;
            }

            @Override
            public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
                return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            @Override
            public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
                return List.of(profile -> profile.mayVisualML);
            }

            @Override
            public CobuildTool<NoInput, Result> buildHandler() {
                return new CobuildMLListMLTasksTool();
            }
        };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) {
        // Only a start message is supplied, with the project key as its translation parameter.
        return createTransientLifecycle(
            translate(context, "COBUILD.ACTIVITY.ML_LIST_ML_TASKS.STARTED",
                    "**Listing** ML tasks in project %s".formatted(context.projectKey()),
                    "project", context.projectKey())
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // No analytics event is emitted for this read-only listing.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        var tasks = loadTasks(context);
        return new Result(tasks);
    }

    private List<MLTaskInfo> loadTasks(ToolExecutionContext context) throws Exception {
        var projectKey = context.projectKey();
        // The permission check and all listing calls run inside this one read transaction, which
        // try-with-resources closes even when checkPerm throws, so a caller without READ_CONF gets
        // no rows at all.
        try (var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            var analyses = analysisCRUDService.listHeadsUnsafe(projectKey, null, false);
            var tasks = new ArrayList<MLTaskInfo>();
            for (var analysis : analyses) {
                // An analysis with no ML tasks adds no rows; rows follow analysis order, then task
                // order within each analysis.
                var mlTasks = analysisCRUDService.listMLTasks(projectKey, analysis.id, true);
                for (var task : mlTasks) {
                    tasks.add(
                            new MLTaskInfo(
                                    analysis.id,
                                    task.mlTaskId,
                                    analysis.inputDatasetSmartName,
                                    switch (task.taskType) {
                                        // Prediction tasks are labelled by prediction type:
                                        // TIMESERIES_FORECAST becomes FORECASTING and every other
                                        // value, listed or not, becomes PREDICTION; for example a
                                        // BINARY_CLASSIFICATION task yields taskType PREDICTION
                                        // and predictionType BINARY_CLASSIFICATION.
                                        case PREDICTION -> switch (task.predictionType) {
                                            case REGRESSION, BINARY_CLASSIFICATION, MULTICLASS, MULTI_TARGET_REGRESSION ->
                                                    "PREDICTION";
                                            case TIMESERIES_FORECAST -> "FORECASTING";
                                            default -> "PREDICTION";
                                        };
                                        case CLUSTERING -> "CLUSTERING";
                                        // Task types other than PREDICTION and CLUSTERING get a
                                        // null label rather than an error.
                                        default -> null;
                                    },
                                    task.predictionType == null ? null : task.predictionType.toString()
                            )
                    );
                }
            }
            // The returned list is a mutable ArrayList, and it is empty when the project has no
            // analyses.
            return tasks;
        }
    }
}
