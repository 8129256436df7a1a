/*
 * Returns a dataset's stored settings object as a JSON tree for a cobuild caller. execute resolves
 * the name against the context project, runs the read-use access check and the lookup in one read
 * transaction, and fails if the dataset is absent. It then replaces null descriptions with empty
 * strings, serialises the object without HTML escaping, parses it back into a JsonObject and drops
 * the record-count estimate under formatParams. The lifecycle shows only a started message, and
 * the tracking event carries a hash of the requested name.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tool that returns the full raw settings of a dataset as JSON,
 * exactly as stored on disk (the SerializedDataset object).
 */
public class CobuildGetDatasetSettings extends CobuildTool<CobuildGetDatasetSettings.Request, CobuildGetDatasetSettings.Result> {
  public static final String TOOL_NAME = "get_dataset_settings";

  public record Request(
    @JsonSchemaDoc("Name of the dataset in DSS.") @NotBlank String datasetName
  ) {}

  /**
   * Wraps the whole settings tree, so every configuration field of the dataset reaches the caller
   * except the one removed by sanitizeForToolOutput.
   */
  public record Result(JsonObject value) {}

  @Autowired
  private TransactionService transactionService;
  @Autowired
  private DatasetsDAO datasetsDAO;
  @Autowired
  private ProjectsService projectsService;

  public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
    @Override
    public String toolName() {
      return TOOL_NAME;
    }

    @Override
    public String description() {
      return "Return the full raw settings of a dataset as JSON, exactly as stored on disk. "
        + "Includes top-level metadata, connection, format, schema, partitioning, sampling, and all other configuration.";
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
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
      return List.of(profile -> profile.mayReadProjectContent);
    }

    @Override
    public CobuildTool<Request, Result> buildHandler() {
      return new CobuildGetDatasetSettings();
    }
  };

  @Override
  public Optional<LifecycleActivities<Result>> getLifecycleActivities(
    ToolExecutionContext context,
    Request request) throws Exception {
    // The location is resolved here only to build the activity text; execute resolves the name
    // again on its own.
    AnyLoc datasetLoc = resolveSmartItem(context, request.datasetName());
    String datasetId = datasetLoc.getId();
    String datasetProjectKey = datasetLoc.getProjectKey();
    // A transient lifecycle takes a started message only, so unlike the preview tool no completion
    // text is built from the result.
    return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.GET_DATASET_SETTINGS.STARTED",
      "**Reading** dataset [%s](DATASET:%s.%s) settings".formatted(datasetId, datasetProjectKey, datasetId),
      "dataset", datasetId, "projectKey", datasetProjectKey));
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    JsonObject params = new JsonObject();
    params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
    return new CobuildWt1Event("cobuild-dataset-settings-read", params);
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    String projectKey = context.projectKey();
    // The error message below uses this resolved location's id and project, which can differ from
    // the raw name and the context project.
    AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, request.datasetName());
    SerializedDataset sd;
    try (Transaction ignored = transactionService.beginRead()) {
      // The access check runs before the lookup, inside the same read transaction.
      projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), datasetLoc, projectKey);
      // Returns null for an unknown dataset, which is turned into the not-found validation error
      // below.
      sd = datasetsDAO.getOrNull(datasetLoc);
    }
    if (sd == null) {
      throw new CobuildToolValidationException("Dataset '" + datasetLoc.getId() + "' not found in project " + datasetLoc.getProjectKey());
    }
    // Ensure non-null strings for tool output
    sd.description = sd.description == null ? "" : sd.description;
    sd.shortDesc = sd.shortDesc == null ? "" : sd.shortDesc;

    // Serialisation comes first, and sanitising then edits the resulting tree, not the
    // SerializedDataset.
    return new Result(sanitizeForToolOutput(toUnescapedJsonObject(sd)));
  }

  /**
   * Mutates and returns the same object. When formatParams is missing or is not an object, the
   * tree is returned unchanged.
   */
  static JsonObject sanitizeForToolOutput(JsonObject settings) {
    if (settings.has("formatParams") && settings.get("formatParams").isJsonObject()) {
      settings.getAsJsonObject("formatParams").remove("probableNumberOfRecords");
    }
    return settings;
  }

  public static JsonObject toUnescapedJsonObject(SerializedDataset datasetSettings) {
    // Writes pretty JSON with HTML characters left unescaped and parses it back into a tree. A
    // null parse result throws NullPointerException with the given message.
    return Preconditions.checkNotNull(JSON.parse(JSON.prettyUnescapeHtml(datasetSettings), JsonObject.class), "Could not serialize dataset settings as JSON object");
  }
}
