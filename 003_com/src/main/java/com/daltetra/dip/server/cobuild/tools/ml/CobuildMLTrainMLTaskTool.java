/*
 * Implements a Cobuild tool that trains models for a visual ML task and blocks until that training
 * ends. execute rejects a task that is still guessing. startTraining then does every permission,
 * license and loading step in a read transaction, and starts a session through the prediction or
 * clustering service after that transaction closes. The tool then polls training status for the
 * task location while an abort hook for that task is registered. Finally it returns the session id
 * with the full model ids of the session's successful models. Training state is not kept here; it
 * is read through mlBaseService and CobuildMLUtilsService using the same MLTaskLoc.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.BackOffStrategy;
import com.google.api.client.util.BackOff;

import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLTrainMLTaskTool extends CobuildTool<CobuildMLTrainMLTaskTool.Request, CobuildMLTrainMLTaskTool.Result> {

    public static final String TOOL_NAME = "train_ml_task";

    public record Request(
            @JsonSchemaDoc("Analysis id") @NotBlank String analysisId,
            @JsonSchemaDoc("ML task id") @NotBlank String mlTaskId
    ) {
        @NotBlank
        @Override
        public String analysisId() {
            return analysisId;
        }

        @NotBlank
        @Override
        public String mlTaskId() {
            return mlTaskId;
        }
    }

    /**
     * modelIDs holds string forms of FullModelId and lists only the session's successful models,
     * so failed ones are absent.
     */
    public record Result(
            String sessionId,
            List<String> modelIDs
    ) {
    }

    /**
     * The tool needs WRITE_CONF and a profile with mayVisualML. It is listed in the AIML category
     * and maps to the "edit_project" group for any request.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Trains models for a ML task. Returns the list of trained model ids for this training session";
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
            return List.of(profile -> profile.mayVisualML);
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildMLTrainMLTaskTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private PredictionService predictionService;

    @Autowired
    private ClusteringService clusteringService;

    @Autowired
    private MLBaseService mlBaseService;

    @Autowired
    private CobuildMLUtilsService coBuildMLUtilsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private CobuildAbortHooks abortHooks;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The completion count is the size of result.modelIDs, so it counts successful models
        // only.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.ML_TRAIN_ML_TASK.STARTED", "**Training** ML task %s".formatted(request.mlTaskId()), "mlTask", request.mlTaskId()),
                result -> translate(
                        context,
                        "COBUILD.ACTIVITY.ML_TRAIN_ML_TASK.COMPLETED",
                        "**Trained** %d models for ML task %s (session: %s)".formatted(result.modelIDs().size(), request.mlTaskId(), result.sessionId()),
                        "count", result.modelIDs().size(),
                        "mlTask", request.mlTaskId(),
                        "session", result.sessionId()
                )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return new CobuildWt1Event("cobuild-model-train");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The same location, built from the context project and the two request ids, is used for
        // the guessing check, training start, abort hook, polling and result lookup.
        MLTaskLoc loc = new MLTaskLoc(context.projectKey(), request.analysisId(), request.mlTaskId());
        if (mlBaseService.isGuessing(loc)) {
            throw new IllegalStateException("The ML task is in guessing state. Wait for guessing to finish before training");
        }

        // The abort hook is pushed only after the session has started. Aborting the tool during
        // the wait therefore targets the running ML task. The hook is popped when the block exits,
        // whether normally, on an exception or on an interrupt.
        String sessionId = startTraining(context.authCtx(), context.projectKey(), request.analysisId(), loc);
        try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushMLTaskHook(loc)) {
            waitForTrainingCompletion(loc, sessionId);
        }

        // Successful models are looked up only after isTraining has turned false, so the list
        // reflects the finished session.
        return new Result(
                sessionId,
                coBuildMLUtilsService.getSuccessfulFullModelIds(loc, sessionId).stream().map(FullModelId::toString).toList()
        );
    }

    /**
     * Returns the session id produced by trainStart_NT. Checks and loading happen in a read
     * transaction, and the training start runs after that transaction has closed. Only the task
     * variable matching taskType is assigned; the other stays null.
     */
    private String startTraining(AuthCtx authCtx, String projectKey, String analysisId, MLTaskLoc loc) throws Exception {
        PredictionMLTask predictionTask = null;
        ClusteringMLTask clusteringTask = null;
        AnalysisCoreParams coreParams;
        MLTask.MLTaskType taskType;

        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            coreParams = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            MLTask task = coBuildMLUtilsService.getMLTask_AutoTXN(loc);
            taskType = task.taskType;
            // The license check runs after the task has been loaded but before the type-specific
            // loading and dataset permission checks.
            licenseEnforcementService.checkVisualMLAllowed(authCtx);
            // Each branch loads the typed task and checks that the caller may use the analysis
            // source dataset. An unsupported type fails here, inside the read phase, before
            // anything is started.
            switch (taskType) {
                case PREDICTION -> {
                    predictionTask = analysisCRUDService.getPMLTask(loc);
                    predictionService.checkSourceDatasetPermissions(authCtx, coreParams, loc);
                }
                case CLUSTERING -> {
                    clusteringTask = analysisCRUDService.getCMLTask(loc);
                    clusteringService.checkSourceDatasetPermissions(authCtx, coreParams, loc);
                }
                default -> throw new IllegalArgumentException("Unsupported ML task type for training: " + taskType);
            }
        }

        // The type captured during the read phase chooses the service. The typed task loaded then
        // is passed in, so each branch receives its own non-null task.
        return switch (taskType) {
            case PREDICTION -> predictionService.trainStart_NT(authCtx, coreParams, loc, predictionTask, null, null, false);
            case CLUSTERING -> clusteringService.trainStart_NT(authCtx, coreParams, loc, clusteringTask, null, null, false);
            default -> throw new IllegalArgumentException("Unsupported ML task type for training: " + taskType);
        };
    }

    /**
     * Polls until mlBaseService reports that the task location is no longer training. Between
     * checks it sleeps for the delay given by the exponential back-off configured with 1000, 60 *
     * 1000 and 1.3. If training has already stopped, it returns at once without sleeping. An
     * interrupt during the sleep propagates out as InterruptedException.
     */
    private void waitForTrainingCompletion(MLTaskLoc loc, String sessionId) throws IOException, InterruptedException {
        BackOff eb = BackOffStrategy.expBackOff(1000, 60 * 1000, 1.3).build();
        while (mlBaseService.isTraining(loc)) {
            Thread.sleep(eb.nextBackOffMillis());
        }
    }
}
