/*
 * Applies a line-based text patch to the raw payload of a recipe. A category guard runs first,
 * then the recipe name and patch text go unchanged to the text payload service, whose warnings are
 * returned in the Result. The request documentation and the tool description give the caller the
 * patch format: a leading base=<md5> line, and a single bootstrap hunk when the payload has no
 * lines. Its companion read tool is to be called first. Lifecycle messages, the updated-object
 * list and the tracking event all use the recipe name copied from the request.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeCategoryGuards;
import com.daltetra.dip.server.cobuild.tools.common.CobuildTextRecipePayloadService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildUpdateRecipeTextPayloadTool extends CobuildTool<CobuildUpdateRecipeTextPayloadTool.Request, CobuildUpdateRecipeTextPayloadTool.Result> {

    /**
     * Returned by META.toolName().
     */
    public static final String TOOL_NAME = "update_recipe_text_payload";

    @Autowired
    private CobuildTextRecipePayloadService textRecipePayloadService;
    @Autowired
    private CobuildRecipeCategoryGuards cobuildRecipeCategoryGuards;

    /**
     * Tool descriptor; unlike the other recipe tools' META fields, this one is final.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a text patch to the raw payload of an existing recipe. Supports sql_query and python recipes. " +
                "Patch format starts with base=<md5>; empty payload bootstrap uses hunk#from=0:000#to=0:000.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Patching a payload needs WRITE_CONF on the project, the same privilege as the
            // definition patch tool.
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
            return new CobuildUpdateRecipeTextPayloadTool();
        }
    };

    /**
     * Both fields must be non-blank; a bootstrap patch for an empty payload still carries the base
     * line and one hunk, so it is never blank.
     */
    public record Request(
        @JsonSchemaDoc("Name of the recipe to update.")
        @NotBlank String recipeName,
        @JsonSchemaDoc(
            "Text patch to apply to the recipe payload. " +
            "Always call get_recipe_text_payload first so this patch is based on current line hashes and content MD5. " +
            "Patch format must start with `base=<md5>`. " +
            "Special case: if totalLineCount is 0, use `base=d41d8cd98f00b204e9800998ecf8427e` and exactly one bootstrap hunk `hunk#from=0:000#to=0:000` containing the full script."
        )
        @NotBlank String textPatch
    ) {
        @Override @NotBlank public String recipeName() { return recipeName; }
        @Override @NotBlank public String textPatch() { return textPatch; }
    }

    /**
     * warnings is whatever list applyTextPatch returned, passed on unchanged.
     */
    public record Result(
        String recipe,
        List<String> warnings
    ) {}

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // These messages use the placeholder key "name" where the other recipe tools use "recipe".
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.UPDATE_RECIPE_TEXT_PAYLOAD.STARTED",
                "**Updating** recipe [%s](RECIPE:%s.%s)".formatted(request.recipeName(), context.projectKey(), request.recipeName()),
                "name", request.recipeName(), "projectKey", context.projectKey()),
            result -> translate(context, "COBUILD.ACTIVITY.UPDATE_RECIPE_TEXT_PAYLOAD.COMPLETED",
                "**Updated** recipe [%s](RECIPE:%s.%s)".formatted(result.recipe(), context.projectKey(), result.recipe()),
                "name", result.recipe(), "projectKey", context.projectKey())
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports exactly one changed object, the recipe itself, in the current project.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.RECIPE, result.recipe())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Emits the same "cobuild-recipe-save" event as the definition patch tool, with a hash of
        // the recipe name.
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(result.recipe()));
        return new CobuildWt1Event("cobuild-recipe-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Runs before the patch is handed off, so a rejected recipe never reaches the payload
        // service.
        cobuildRecipeCategoryGuards.checkRecipePatchAllowed(context.authCtx(), context.projectKey(), request.recipeName());
        List<String> warnings = textRecipePayloadService.applyTextPatch(
            context.authCtx(),
            context.projectKey(),
            request.recipeName(),
            request.textPatch()
        );
        // The recipe in the Result is the request name, not a value read back from the saved
        // recipe.
        return new Result(request.recipeName(), warnings);
    }
}
