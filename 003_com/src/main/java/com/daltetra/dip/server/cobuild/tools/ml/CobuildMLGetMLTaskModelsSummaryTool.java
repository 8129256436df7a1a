/*
 * Serves a tool call that lists summary snippets for the successful models of one ML task in the
 * current project, optionally only those from one training session. execute resolves the task with
 * a security check and collects the successful model ids. It then asks the clustering or
 * prediction service for snippets according to the task type and simplifies each snippet. Task
 * types and prediction types outside the handled set are rejected with IllegalArgumentException.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLGetMLTaskModelsSummaryTool
    extends CobuildTool<CobuildMLGetMLTaskModelsSummaryTool.Request, CobuildMLGetMLTaskModelsSummaryTool.Result> {

  /**
   * Name under which the tool is exposed; META.toolName returns it.
   */
  public static final String TOOL_NAME = "get_mltask_models_summary";

  /**
   * sessionId carries no NotBlank constraint. A null, empty or whitespace-only value means all
   * sessions.
   */
  public record Request(
      @JsonSchemaDoc("Visual analysis id") @NotBlank String analysisId,
      @JsonSchemaDoc("ML task id") @NotBlank String mlTaskId,
      @JsonSchemaDoc("Optional. Limit to this training session id") String sessionId) {
    @Override
    @NotBlank
    public String analysisId() {
      return analysisId;
    }

    @Override
    @NotBlank
    public String mlTaskId() {
      return mlTaskId;
    }

    @Override
    public String sessionId() {
      return sessionId;
    }
  }

  public record Result(List<JsonObject> models) {}

  /**
   * Descriptor requiring the READ_CONF project privilege and a profile allowed to use visual ML;
   * buildHandler returns a new handler on each call.
   */
  public static final CobuildTool.CobuildToolMeta<Request, Result> META =
      new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
          return TOOL_NAME;
        }

        @Override
        public String description() {
          return "Retrieves summary information (notably including performance metrics (Accuracy, ROC AUC, etc.) for models trained in a ML task.\n"
              + "Optionally limited to a specific session";
        }

        @Override
        public Class<Request> requestClass() {
          return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
          return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>>
            requiredUserProfileCapabilities() {
          return List.of(profile -> profile.mayVisualML);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
          return new CobuildMLGetMLTaskModelsSummaryTool();
        }
      };
  @Autowired private CobuildMLUtilsService coBuildMLUtilsService;
  @Autowired private PredictionService predictionService;
  @Autowired private ClusteringService clusteringService;

  @Override
  public Optional<LifecycleActivities<Result>> getLifecycleActivities(
      ToolExecutionContext context, Request request) {
    return createTransientLifecycle(
        translate(
            context,
            "COBUILD.ACTIVITY.ML_GET_ML_TASK_MODELS_SUMMARY.STARTED",
            "**Reading** models performance for ML task"));
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    // The usage event carries only a hash of the analysis id; the ML task and session ids are not
    // sent.
    var params = new JsonObject();
    params.addProperty("analysish", CobuildToolUtils.dkuHashCode(request.analysisId()));
    return new CobuildWt1Event("cobuild-mltask-read", params);
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    // The location always uses the context's project key, so the request cannot point at another
    // project.
    MLTaskLoc loc =
        new MLTaskLoc(context.projectKey(), request.analysisId(), request.mlTaskId());
    // Both the lookup and the security check are delegated to getMLTaskWithSecurityCheck_AutoTXN;
    // no transaction is opened in this method.
    MLTask task =
        this.coBuildMLUtilsService.getMLTaskWithSecurityCheck_AutoTXN(context.authCtx(), loc);

    // StringUtils.isBlank treats null, empty and whitespace-only values as absent, which selects
    // the unfiltered id list. Any other value limits the ids to that session.
    var modelIds =
        StringUtils.isBlank(request.sessionId)
            ? this.coBuildMLUtilsService.getSuccessfulFullModelIds(loc)
            : this.coBuildMLUtilsService.getSuccessfulFullModelIds(loc, request.sessionId);

    // Each branch keeps only the non-null snippet values and simplifies each one. The list follows
    // the iteration order of the map the service returns.
    List<JsonObject> models =
        switch (task.taskType) {
          case CLUSTERING ->
              this.clusteringService.getSnippets_NT(modelIds).values().stream()
                  .filter(Objects::nonNull)
                  .map(CobuildMLUtils::simplifySnippet)
                  .toList();
          case PREDICTION -> {
            PredictionMLTask predictionMLTask = (PredictionMLTask) task;
            // Time-series forecasting and the four classical prediction types run the same snippet
            // call. Any other prediction type throws.
            if (predictionMLTask.predictionType
                == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
              yield this.predictionService.getSnippets_NT(
                      (PredictionMLTask) task, modelIds).values().stream()
                  .filter(Objects::nonNull)
                  .map(CobuildMLUtils::simplifySnippet)
                  .toList();
            } else if (predictionMLTask.predictionType
                    == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION
                || predictionMLTask.predictionType == PredictionMLTask.PredictionType.MULTICLASS
                || predictionMLTask.predictionType == PredictionMLTask.PredictionType.REGRESSION
                || predictionMLTask.predictionType
                    == PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION) {
              yield this.predictionService.getSnippets_NT(
                      (PredictionMLTask) task, modelIds).values().stream()
                  .filter(Objects::nonNull)
                  .map(CobuildMLUtils::simplifySnippet)
                  .toList();
            } else {
              throw new IllegalArgumentException(
                  "Unsupported prediction type: " + predictionMLTask.predictionType);
            }
          }
          // Task types other than clustering and prediction are rejected.
          default ->
              throw new IllegalArgumentException("Unsupported ML task type: " + task.taskType);
        };
    return new Result(models);
  }
}
