/*
 * Edits the user-editable metadata of one trained model by JSON Patch. execute parses the full
 * model id, refuses models from another project, reads the current metadata through the parsed id,
 * applies the patch and saves the result through MLBaseService. Result carries nothing, so the
 * lifecycle messages and the analytics event take the model id from the request. META requires
 * WRITE_CONF, the mayVisualML capability and the edit_project permission group.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLPatchModelUserMetaTool
        extends CobuildTool<CobuildMLPatchModelUserMetaTool.Request, CobuildMLPatchModelUserMetaTool.Result> {

    public static final String TOOL_NAME = "patch_model_user_meta";

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>(){
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a JSON Patch (RFC 6902) to the user metadata of a trained model (either in a MLTask or Saved Model). Useful notably for editing description or cluster labels";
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
            return new CobuildMLPatchModelUserMetaTool();
        }
    };

    /**
     * fullModelId is read with FullModelId.parse, and its project key has to match the calling
     * context.
     */
    public record Request(
            @JsonSchemaDoc("Full model id")
            @NotBlank
            String fullModelId,
            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
            @NotNull
            @JsonArrayNode
            ArrayNode patch
        ) { }
    /**
     * Carries no data; messages and events take the model id from the request instead.
     */
    public record Result() { }

    @Autowired
    private MLBaseService mlBaseService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
            translate(context,"COBUILD.ACTIVITY.ML_PATCH_MODEL_USER_META.STARTED",  "**Updating** model user metadata for model %s".formatted(request.fullModelId()),
                "model", request.fullModelId()),
            result -> translate(context,"COBUILD.ACTIVITY.ML_PATCH_MODEL_USER_META.COMPLETED",  "**Updated** model user metadata for model %s".formatted(request.fullModelId()),
                "model", request.fullModelId())
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Only a hash of the full model id leaves in the event, under the key fullModelh.
        params.addProperty("fullModelh", CobuildToolUtils.dkuHashCode(request.fullModelId));
        return new CobuildWt1Event("cobuild-model-user-metadata-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        FullModelId fmi = FullModelId.parse(request.fullModelId());
        // The comparison uses the project key parsed from the id, so an id naming project B is
        // refused when the call runs in project A.
        if (!context.projectKey().equals(fmi.getProjectKey())) {
            throw new IllegalArgumentException("Only models from the current project can be modified.");
        }

        // Same Jackson-to-Gson conversion as the ML task patch tool, so JSONPatchUtils receives a
        // JsonArray.
        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
        ModelUserMeta oldMeta = fmi.getUserMeta();
        // Patch errors from JSONPatchUtils are not caught or reworded here, unlike in the ML task
        // tool, so they propagate as thrown.
        ModelUserMeta patchedMeta = JSONPatchUtils.applyJsonPatch(oldMeta, patch, ModelUserMeta.class);
        // The whole patched object is saved; no fields are compared with or restored from oldMeta
        // first.
        mlBaseService.saveModelUserMeta(fmi, patchedMeta);
        return new Result();
    }
}
