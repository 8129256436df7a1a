/*
 * Applies an RFC 6902 JSON Patch to the stored settings of a dataset in the current project.
 * execute converts the Jackson patch into a Gson array, then loads the dataset in a read
 * transaction after checking WRITE_CONF. It serializes the dataset to a JSON tree, applies the
 * patch, and parses the tree back into a SerializedDataset. It then saves that object through
 * DatasetSaveService in a separate write transaction and turns the save messages into the Result.
 * Loading and saving use two different transactions, and patch errors are reported as
 * CobuildToolValidationException.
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
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPatchDatasetSettingsTool extends CobuildTool<CobuildPatchDatasetSettingsTool.Request, CobuildPatchDatasetSettingsTool.Result> {

    private static final String TOOL_NAME = "patch_dataset_settings";

    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private IPermissionsService permissionsService;

    public record Request(
            @JsonSchemaDoc("Name of the dataset in DSS.")
            @NotBlank String datasetName,
            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), " +
                    "'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
            @NotNull @JsonArrayNode ArrayNode patch) {

        @NotBlank
        public String datasetName() { return datasetName; }

        @NotNull
        public ArrayNode patch() { return patch; }
    }

    /**
     * success is only built as true, and messages stays null rather than empty when the save
     * reports no messages.
     */
    public record Result(
            boolean success,
            String dataset,
            List<String> messages //All messages returned by save
    ) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a JSON Patch (RFC 6902) to the settings of a dataset. " +
                    "Use get_dataset_settings first to inspect the current structure before patching.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // WRITE_CONF is declared here and also checked again in loadDataset inside the read
            // transaction.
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
            return new CobuildPatchDatasetSettingsTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext ctx, Request request) throws Exception {
        // Both texts link to the dataset in the current project; the completed text uses the
        // dataset name from the Result.
        return createDescriptionLifecycle(
                translate(ctx, "COBUILD.ACTIVITY.PATCH_DATASET_SETTINGS.STARTED",
                        "**Changing** settings for dataset [%s](DATASET:%s.%s)".formatted(
                                request.datasetName(), ctx.projectKey(), request.datasetName()),
                        "dataset", request.datasetName(),
                        "projectKey", ctx.projectKey()),
                result -> translate(ctx, "COBUILD.ACTIVITY.PATCH_DATASET_SETTINGS.COMPLETED",
                        "**Changed** settings for dataset [%s](DATASET:%s.%s)".formatted(
                                result.dataset(), ctx.projectKey(), result.dataset()),
                        "dataset", result.dataset(),
                        "projectKey", ctx.projectKey())
        );
    }

    @Override
    public Result execute(ToolExecutionContext ctx, Request request) throws Exception {
        String datasetName = request.datasetName();
        // The Jackson node is turned into Gson by printing it to text and parsing it, because
        // applyPatch and JSONPatchUtils work on Gson elements.
        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);

        // Load current dataset
        var dataset = loadDataset(ctx, datasetName);

        // Apply patch
        var patchedDataset = applyPatch(dataset, patch);

        // Save changes
        var saveResult = saveDataset(ctx, datasetName, patchedDataset);

        // Reached only when load, patch and save did not throw, which is why the Result always
        // reports success.
        return mapToResult(datasetName, saveResult);
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext ctx, Result result) {
        // Reports the dataset as updated in the current project under the requested name.
        return List.of(CobuildTaggableObjectChange.updated(
                new TaggableObjectsService.TaggableObjectRef(ctx.projectKey(), ITaggingService.TaggableType.DATASET, result.dataset)));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request request, Result result) {
        var params = new com.google.gson.JsonObject();
        // Sends a hash of the dataset name under "dataseth" rather than the name itself.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.dataset()));
        return new CobuildWt1Event("cobuild-dataset-settings-save", params);
    }

    /**
     * The privilege check runs first inside the read transaction, so a user without WRITE_CONF
     * never reads the dataset. A missing dataset is reported after the transaction has closed.
     */
    private SerializedDataset loadDataset(ToolExecutionContext ctx, String datasetName) throws Exception {
        String projectKey = ctx.projectKey();
        SerializedDataset dataset;
        try (var t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(ctx.authCtx(), ctx.projectKey(),
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            dataset = datasetsDAO.getOrNullUnsafe(new AnyLoc(projectKey, datasetName));
        }

        if (dataset == null) {
            throw new CobuildToolValidationException("Dataset '" + datasetName + "' not found in project " + projectKey);
        }

        return dataset;
    }

    private SerializedDataset applyPatch(SerializedDataset dataset, JsonArray patch) {
        // Round-trip through JSON to apply the patch on the raw structure
        JsonElement doc = com.google.gson.JsonParser.parseString(JSON.prettyUnescapeHtml(dataset));

        try {
            // Any exception from applyJsonPatch becomes a validation error with double quotes
            // swapped for single ones, so the message path "/x" reads path '/x'.
            doc = JSONPatchUtils.applyJsonPatch(doc, patch);
        } catch (Exception e) {
            throw new CobuildToolValidationException("JSON Patch failed: " + e.getMessage().replace("\"", "'"));
        }

        // Convert back to SerializedDataset
        return JSON.parse(doc, SerializedDataset.class);
    }

    /**
     * The save runs as the logged-in user; commit follows only a save that returns, so an
     * exception from save leaves nothing committed.
     */
    private WithMessages<SerializedDataset> saveDataset(ToolExecutionContext ctx, String datasetName, SerializedDataset dataset) throws Exception {
        AuthCtx authCtx = ctx.authCtx();
        WithMessages<SerializedDataset> result;
        try (var t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            result = datasetSaveService.save(ctx.projectKey(), datasetName, dataset, authCtx);
            t.commit("patched settings for dataset %s".formatted(datasetName));
        }
        return result;
    }

    /**
     * Each save message becomes its message text, or its title when the text is null; a message
     * with null text and title "Warning" yields "Warning".
     */
    private Result mapToResult(String datasetName, WithMessages<SerializedDataset> saveResult) {
        List<String> messages = null;
        // Both the container and its emptiness are tested before the inner messages list is read;
        // otherwise the Result carries null.
        if (saveResult.messages != null && !saveResult.messages.isEmpty()) {
            messages = saveResult.messages.messages.stream()
                    .map(m -> m.message != null ? m.message : m.title)
                    .toList();
        }
        return new Result(true, datasetName, messages);
    }
}
