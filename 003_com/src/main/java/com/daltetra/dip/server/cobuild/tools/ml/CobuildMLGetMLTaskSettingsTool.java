/*
 * Serves a tool call that returns the stored configuration of one ML task in the current project.
 * execute checks READ_CONF and loads the task inside a single read transaction. It then returns
 * the loaded task object as the settings, together with the ids from the request.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLGetMLTaskSettingsTool
    extends CobuildTool<CobuildMLGetMLTaskSettingsTool.Request, CobuildMLGetMLTaskSettingsTool.Result> {

  /**
   * Name under which the tool is exposed; META.toolName returns it.
   */
  public static final String TOOL_NAME = "get_ml_task_settings";

  public record Request(
      @JsonSchemaDoc("Visual analysis id containing the ML task.") @NotBlank String analysisId,
      @JsonSchemaDoc("ML task id.") @NotBlank String mlTaskId) {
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
  }

  /**
   * settings is typed Object and receives the whole MLTask as loaded, so the caller gets whatever
   * that object serializes to.
   */
  public record Result(String analysisId, String mlTaskId, Object settings) {}

  /**
   * Descriptor requiring the READ_CONF privilege and a profile allowed to use visual ML, tagged
   * with the AIML permission category, and returning a new handler on each buildHandler call.
   */
  public static final CobuildTool.CobuildToolMeta<Request, Result> META =
      new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
          return TOOL_NAME;
        }

        @Override
        public String description() {
          return "Retrieves the configuration of a specific ML Task using its Analysis ID and ML Task ID.";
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
        public Set<CobuildPermissionCategory> getCategories() {
          return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
          return new CobuildMLGetMLTaskSettingsTool();
        }
      };

  @Autowired private TransactionService transactionService;
  @Autowired private ProjectsService projectsService;
  @Autowired private CobuildMLUtilsService coBuildMLUtilsService;

  @Override
  public Optional<LifecycleActivities<Result>> getLifecycleActivities(
      ToolExecutionContext context, Request request) {
    return createTransientLifecycle(
        translate(
            context,
            "COBUILD.ACTIVITY.ML_GET_ML_TASK_SETTINGS.STARTED",
            "**Reading** ML task settings for %s".formatted(request.mlTaskId()),
            "mlTask",
            request.mlTaskId()));
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    // The usage event uses the name cobuild-mltask-read and carries only a hash of the analysis
    // id.
    var params = new JsonObject();
    params.addProperty("analysish", CobuildToolUtils.dkuHashCode(request.analysisId()));
    return new CobuildWt1Event("cobuild-mltask-read", params);
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    // Declared before the try block so the task loaded inside the transaction stays in scope after
    // the transaction closes.
    MLTask task = null;
    try (var ignored = this.transactionService.beginRead()) {
      // The permission check runs before the load in the same transaction, so the task is read
      // only after checkPerm has returned.
      this.projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
      // The location takes the project key from the context and the two ids unchanged from the
      // request.
      task = this.coBuildMLUtilsService.getMLTask_AutoTXN(new MLTaskLoc(context.projectKey(), request.analysisId(), request.mlTaskId()));
    }

    // The ids are echoed from the request, not read from the loaded task.
    return new Result(request.analysisId, request.mlTaskId, task);
  }
}
