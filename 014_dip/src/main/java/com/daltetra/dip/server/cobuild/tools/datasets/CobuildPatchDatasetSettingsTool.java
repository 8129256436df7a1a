/*
 * Applies a JSON Patch array to a dataset's stored settings and saves the result. execute converts
 * the Jackson ArrayNode into a Gson JsonArray and loads the dataset in a read transaction after
 * checking WRITE_CONF on the context project. It serialises the dataset to JSON, applies the
 * patch, and parses the tree back into a SerializedDataset. The new object is then saved through
 * DatasetSaveService in a write transaction committed as the logged-in user. Save messages become
 * editionWarnings, and getUpdatedObjects reports the dataset as updated.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tool that applies a JSON Patch (RFC 6902) to a dataset's settings.
 * Enables targeted modifications without requiring a full round-trip of the settings JSON.
 */
public class CobuildPatchDatasetSettingsTool extends CobuildTool<CobuildPatchDatasetSettingsTool.Request, CobuildPatchDatasetSettingsTool.Result> {

  private static final String TOOL_NAME = "patch_dataset_settings";

  @Autowired
  private TransactionService transactionService;
  @Autowired
  private DatasetsDAO datasetsDAO;
  @Autowired
  private DatasetSaveService datasetSaveService;
  @Autowired
  private IPermissionsService permissionsService;

  /**
   * The patch arrives as a Jackson ArrayNode checked by JsonArrayNode, and execute converts it to
   * Gson before use.
   */
  public record Request(
    @JsonSchemaDoc("Name of the dataset in DSS.") @NotBlank String datasetName,
    @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.") @NotNull @JsonArrayNode ArrayNode patch
  ) {}

  /**
   * success is true in every returned Result, because failures leave execute as exceptions
   * instead.
   */
  public record Result(
    boolean success,
    String datasetName,
    List<String> editionWarnings
  ) {}

  public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
    @Override
    public String toolName() {
      return TOOL_NAME;
    }

    @Override
    public String description() {
      return "Apply a JSON Patch (RFC 6902) to the settings of a dataset. "
        + "Use get_dataset_settings first to inspect the current structure before patching.";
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
      // Every request maps to the edit_project permission group, whatever its content.
      return CobuildPermissionGroups.definitionForGroup("edit_project");
    }

    @Override
    public CobuildTool<Request, Result> buildHandler() {
      return new CobuildPatchDatasetSettingsTool();
    }
  };

  @Override
  public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
    // Both messages use the raw requested name with the context project key, with no smart
    // resolution.
    return createDescriptionLifecycle(translate(context, "COBUILD.ACTIVITY.PATCH_DATASET_SETTINGS.STARTED",
      "**Changing** settings for dataset [%s](DATASET:%s.%s)".formatted(request.datasetName(), context.projectKey(), request.datasetName()),
      "dataset", request.datasetName(),
      "projectKey", context.projectKey()),
      result -> translate(context, "COBUILD.ACTIVITY.PATCH_DATASET_SETTINGS.COMPLETED",
        "**Changed** settings for dataset [%s](DATASET:%s.%s)".formatted(result.datasetName(), context.projectKey(), result.datasetName()),
        "dataset", result.datasetName(),
        "projectKey", context.projectKey()));
  }

  @Override
  public Result execute(ToolExecutionContext context, Request request) throws Exception {
    String datasetName = request.datasetName();
    // Converted through its string form because the patch is applied with Gson types, not Jackson
    // ones.
    JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);

    // Load, patch and save are strictly sequential; a patch failure throws before saveDataset is
    // reached, so nothing is written.
    SerializedDataset dataset = loadDataset(context, datasetName);
    SerializedDataset patchedDataset = applyPatch(dataset, patch);
    WithMessages<SerializedDataset> saveResult = saveDataset(context, datasetName, patchedDataset);

    return mapToResult(datasetName, saveResult);
  }

  @Override
  public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
    // The reference is built from the context project and the name echoed in Result, which is the
    // requested name.
    return List.of(CobuildTaggableObjectChange.updated(
      new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DATASET, result.datasetName())));
  }

  @Override
  public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
    JsonObject params = new JsonObject();
    params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.datasetName()));
    return new CobuildWt1Event("cobuild-dataset-settings-save", params);
  }

  private SerializedDataset loadDataset(ToolExecutionContext context, String datasetName) throws Exception {
    String projectKey = context.projectKey();
    SerializedDataset dataset;
    try (Transaction transaction = transactionService.beginRead()) {
      // Checks WRITE_CONF on the context project explicitly before the settings are read.
      permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(),
        new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
      // The location is built directly from the context project and the raw name, unlike the smart
      // resolution used by the read tools.
      dataset = datasetsDAO.getOrNullUnsafe(new AnyLoc(projectKey, datasetName));
    }
    if (dataset == null) {
      throw new CobuildToolValidationException("Dataset '" + datasetName + "' not found in project " + projectKey);
    }
    return dataset;
  }

  private SerializedDataset applyPatch(SerializedDataset dataset, JsonArray patch) {
    // Uses the same unescaped serialisation that get_dataset_settings starts from, so paths read
    // there address the same fields here.
    JsonElement doc = JsonParser.parseString(JSON.prettyUnescapeHtml(dataset));
    try {
      // Any failure while applying, such as a missing path or a failed test op, becomes a
      // validation error; double quotes in the message are turned into single quotes.
      doc = JSONPatchUtils.applyJsonPatch(doc, patch);
    } catch (Exception e) {
      throw new CobuildToolValidationException("JSON Patch failed: " + e.getMessage().replace("\"", "'"));
    }
    // The patched tree must still bind to SerializedDataset, which is the object passed to save.
    return JSON.parse(doc, SerializedDataset.class);
  }

  private WithMessages<SerializedDataset> saveDataset(ToolExecutionContext context, String datasetName, SerializedDataset dataset) throws Exception {
    AuthCtx authCtx = context.authCtx();
    WithMessages<SerializedDataset> result;

    // The commit is reached only if save returns without throwing, and its message names the
    // dataset.
    try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      result = datasetSaveService.save(context.projectKey(), datasetName, dataset, authCtx);
      transaction.commit("patched settings for dataset %s".formatted(datasetName));
    }
    return result;
  }

  /**
   * Each message maps to its text, or to its title when the text is null. With no messages the
   * warnings list is empty.
   */
  private Result mapToResult(String datasetName, WithMessages<SerializedDataset> saveResult) {
    List<String> messages = List.of();
    if (saveResult.messages != null) {
      messages = saveResult.getMessages().messages.stream()
        .map(m -> m.message != null ? m.message : m.title)
        .toList();
    }
    return new Result(true, datasetName, messages);
  }
}
