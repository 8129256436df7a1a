/*
 * Lets a caller edit an ML task's settings by JSON Patch while keeping the computed per-feature
 * state consistent. execute loads the task through a security-checked read, deep-copies it, strips
 * per-feature state and autoReason from the copy, applies the patch, rejects forbidden results by
 * comparing with the untouched original, then restores or resets per-feature state before saving
 * in one write transaction. The original and the patched copy must stay separate objects, because
 * both the rejection check and the state merge compare against the original.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Applies a JSON Patch (RFC 6902) to an ML task's {@link com.daltetra.dip.analysis.model.MLTask} payload and saves it.
 *
 * <p>Returns the analysis id and ML task id of the patched task; an invalid patch or a forbidden
 * modification raises an {@link IllegalArgumentException}.
 */
public class CobuildMLPatchMLTaskTool extends CobuildTool<CobuildMLPatchMLTaskTool.Request, CobuildMLPatchMLTaskTool.Result> {

    public static final String TOOL_NAME = "patch_ml_task";

    /**
     * Requires WRITE_CONF and the mayVisualML capability, and puts the tool in the edit_project
     * permission group whatever the request holds.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>(){
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a JSON Patch (RFC 6902) to an ML task settings payload, validate the result, and save the updated ML task.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() { return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF); }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayVisualML);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildMLPatchMLTaskTool();
        }
    };

    /**
     * patch arrives as a Jackson ArrayNode validated as an array, and execute converts it to a
     * Gson JsonArray.
     */
    public record Request(
            @JsonSchemaDoc("Visual analysis id containing the ML task.")
            @NotBlank
            String analysisId,
            @JsonSchemaDoc("ML task id.")
            @NotBlank
            String mltaskId,
            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
            @NotNull
            @JsonArrayNode
            ArrayNode patch
    ) {
    }
    /**
     * Echoes the request ids so the completion message and the updated-object list can name the
     * task without reloading it.
     */
    public record Result(String analysisId, String mlTaskId) {
    }

    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private CobuildMLUtilsService coBuildMLUtilsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
            translate(context,"COBUILD.ACTIVITY.ML_PATCH_ML_TASK.STARTED",  "**Updating** ML task %s.%s".formatted(request.analysisId(), request.mltaskId()),
                "analysis", request.analysisId(), "mlTask", request.mltaskId()),
            result -> translate(context, "COBUILD.ACTIVITY.ML_PATCH_ML_TASK.COMPLETED", "**Updated** ML task %s.%s".formatted(result.analysisId(), result.mlTaskId()),
                "analysis", result.analysisId(), "mlTask", result.mlTaskId())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // The change is reported on the analysis object, keyed by project key and analysis id, not
        // on the ML task itself.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.ANALYSIS, result.analysisId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // The analysis id leaves in the event only as its hash, under the key analysish.
        params.addProperty("analysish", CobuildToolUtils.dkuHashCode(result.analysisId()));
        return new CobuildWt1Event("cobuild-mltask-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        final MLTaskLoc loc = new MLTaskLoc(context.projectKey(), request.analysisId(), request.mltaskId());
        // Re-serializing the Jackson node and parsing it with the JSON helper yields the Gson
        // array that JSONPatchUtils takes.
        final JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
        final MLTask originalTask = coBuildMLUtilsService.getMLTaskWithSecurityCheck_AutoTXN(context.authCtx(), loc);
        // The patch mutates only this deep copy; originalTask must stay unchanged for
        // rejectForbiddenPatches and mergeFeatureStateFromMLTask.
        final MLTask patchableTask = JSON.deepCopy(originalTask);
        // Runs before the patch so computed state never counts as a user change: state and
        // autoReason on the copy start null, and the merge later decides them per feature.
        cleanupFeatureStateFromMLTask(patchableTask);

        final MLTask patchedTask;
        try {
            // Any RuntimeException from applying the patch or mapping the result back to MLTask is
            // rethrown as IllegalArgumentException; checked exceptions pass through unchanged.
            patchedTask = JSONPatchUtils.applyJsonPatch(patchableTask, patch, MLTask.class);
        } catch (RuntimeException e) {
            // Normalize error message: double quotes become single quotes
            throw new IllegalArgumentException(e.getMessage().replace("\"", "'"));
        }

        // Checked before the state merge and the write transaction, so a rejected patch leaves
        // nothing saved.
        rejectForbiddenPatches(originalTask, patchedTask);
        mergeFeatureStateFromMLTask(patchedTask, originalTask);

        // The analysis core and the task are written in this one write transaction as the
        // logged-in user; if either save throws, commit is never reached.
        try (var transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            var core = analysisCRUDService.getCoreMandatory(context.projectKey(), request.analysisId());
            analysisCRUDService.saveCore(core, true);
            analysisCRUDService.saveMLTask(loc, patchedTask, false);
            transaction.commit("patched ML task settings %s.%s".formatted(loc.analysisId, loc.mlTaskId));
        }
        return new Result(request.analysisId(), request.mltaskId());
    }

    /**
     * Compares against the original rather than trusting the patch: changing taskType, for example
     * CLUSTERING to PREDICTION, is refused, and any task whose backend is VERTICA after patching
     * is refused, including one that already used it.
     */
    private void rejectForbiddenPatches(MLTask originalTask, MLTask patchedTask) {
        if (patchedTask.taskType != originalTask.taskType) {
            throw new IllegalArgumentException("Cannot modify taskType of an ML task");
        }
        if (patchedTask.backendType == MLTask.BackendType.VERTICA) {
            throw new IllegalArgumentException("Cannot modify ML task settings: Vertica ML backend is no longer supported");
        }
    }

    /**
     * Mutates the given task in place; a missing preprocessing block or per_feature map leaves
     * nothing to clear.
     */
    private void cleanupFeatureStateFromMLTask(MLTask task) {
        // Clear the computed per-feature 'state' and 'autoReason' before the patch is applied
        final PreprocessingParams preprocessingParams = task.getPreprocessingParams();
        if (preprocessingParams == null || preprocessingParams.per_feature == null) {
            return;
        }
        for (FeaturePreprocessingParams fpp : preprocessingParams.per_feature.values()) {
            fpp.state = null;
            fpp.autoReason = null;
        }
    }

    /**
     * Example: with original features a and b, a patch that changes b's params and adds c leaves a
     * with its old state and autoReason, gives b a fresh state with userModified true and b's old
     * recordedMeaning, and gives c userModified true with no recordedMeaning; features the patch
     * removed are absent from task and simply dropped.
     */
    private void mergeFeatureStateFromMLTask(MLTask task, MLTask originalTask) {
        // Restore the original 'state' for unchanged features, mark changed or added features as user-modified
        final PreprocessingParams preprocessingParams = task.getPreprocessingParams();
        final PreprocessingParams originalPreprocessingParams = originalTask.getPreprocessingParams();
        if (preprocessingParams == null || preprocessingParams.per_feature == null) {
            return;
        }
        final Map<String, FeaturePreprocessingParams> newFeatures = preprocessingParams.per_feature;
        // An original without preprocessing params or per_feature is treated as empty, so every
        // remaining feature counts as added.
        final Map<String, FeaturePreprocessingParams> oldFeatures = originalPreprocessingParams != null && originalPreprocessingParams.per_feature != null ?
            originalPreprocessingParams.per_feature : Map.of();

        for (var entry : newFeatures.entrySet()) {
            var newFeature = entry.getValue();
            // Null entries, such as one left by a patch that sets a feature to null, are kept as
            // they are.
            if (newFeature == null) continue;
            if (oldFeatures.containsKey(entry.getKey())) {
                var oldFeature = oldFeatures.get(entry.getKey());
                if (featureIsDifferent(newFeature, oldFeature)) {
                    newFeature.state = new FeaturePreprocessingParams.FeatureState();
                    newFeature.state.userModified = true;
                    // Only the recorded meaning survives a user edit; the rest of the old state is
                    // replaced, and autoReason stays as the patch left it, null unless the patch
                    // set it.
                    newFeature.state.recordedMeaning = oldFeature.state != null ? oldFeature.state.recordedMeaning : null;
                } else {
                    newFeature.autoReason = oldFeature.autoReason;
                    newFeature.state = oldFeature.state;
                }
            } else {
                // feature was added
                newFeature.state = new FeaturePreprocessingParams.FeatureState();
                newFeature.state.userModified = true;
            }
        }
    }

    /**
     * Works on deep copies so clearing state and autoReason does not touch the caller's objects;
     * two features that differ only in autoReason compare equal, so the feature counts as
     * unchanged.
     */
    private boolean featureIsDifferent(FeaturePreprocessingParams left, FeaturePreprocessingParams right) {
        left = JSON.deepCopy(left);
        right = JSON.deepCopy(right);
        left.state = null;
        right.state = null;
        left.autoReason = null;
        right.autoReason = null;
        return !JSON.jsonEquals(left, right);
    }
}
