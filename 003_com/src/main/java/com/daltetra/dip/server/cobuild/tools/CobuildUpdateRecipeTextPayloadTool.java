/*
 * Applies a text patch to the stored payload of an existing recipe. META requires the WRITE_CONF
 * project privilege, a profile that may write project content, and the edit_project permission
 * group. execute runs the recipe category guard first and then hands the patch to
 * CobuildTextRecipePayloadService, which does the parsing and applying. The Result echoes the
 * recipe name. getUpdatedObjects uses that name to report a RECIPE change in the current project,
 * and getWt1Event uses it to build a save event carrying only a hash of the name.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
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
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildUpdateRecipeTextPayloadTool extends CobuildTool<CobuildUpdateRecipeTextPayloadTool.Request, CobuildUpdateRecipeTextPayloadTool.Result> {
    public static final String TOOL_NAME = "update_recipe_text_payload";

    /**
     * execute dereferences both collaborators, so they must be set, either by Spring injection or
     * by the package-private constructor. A no-arg instance that has not been injected fails with
     * a NullPointerException on the first call.
     */
    @Autowired
    private CobuildTextRecipePayloadService textRecipePayloadService;
    @Autowired
    private CobuildRecipeCategoryGuards cobuildRecipeCategoryGuards;

    public record Request(
            @JsonSchemaDoc("Name of the recipe to update.") @NotBlank String recipeName,
            @JsonSchemaDoc("Text patch to apply to the recipe payload. Always call get_recipe_text_payload first so this patch is based on current line hashes and content MD5. Patch format must start with `base=<md5>`. Special case: if totalLineCount is 0, use `base=d41d8cd98f00b204e9800998ecf8427e` and exactly one bootstrap hunk `hunk#from=0:000#to=0:000` containing the full script.") @NotBlank String textPatch
    ) {
        @NotBlank
        public String recipeName() {
            return recipeName;
        }

        @NotBlank
        public String textPatch() {
            return textPatch;
        }
    }

    /**
     * recipe holds the recipe name taken from the request, not a value returned by the patch
     * service.
     */
    public record Result(
            String recipe
    ) {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a text patch to the raw payload of an existing recipe. Supports sql_query and python recipes. Patch format starts with base=<md5>; empty payload bootstrap uses hunk#from=0:000#to=0:000.";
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
            // The user's licensed profile must allow writing project content.
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition() {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildUpdateRecipeTextPayloadTool();
        }
    };

    /**
     * Lets code in the same package supply both collaborators directly instead of relying on field
     * injection.
     */
    CobuildUpdateRecipeTextPayloadTool(CobuildTextRecipePayloadService textRecipePayloadService,
                                       CobuildRecipeCategoryGuards cobuildRecipeCategoryGuards) {
        this.textRecipePayloadService = textRecipePayloadService;
        this.cobuildRecipeCategoryGuards = cobuildRecipeCategoryGuards;
    }

    public CobuildUpdateRecipeTextPayloadTool() {
    }

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
        return translate(context, "COBUILD.ACTIVITY.UPDATE_RECIPE_TEXT_PAYLOAD",
                "Updating recipe %s".formatted(request.recipeName()),
                "name", request.recipeName());
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // The object reference is built from the result's name and the context's project key, so
        // it only points at the patched recipe if the name given matched an existing one.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.RECIPE, result.recipe())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the recipe name goes into the event parameters, never the name itself.
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(result.recipe()));
        return new CobuildWt1Event("cobuild-recipe-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The guard runs before the patch, so if it throws, applyTextPatch is never called and the
        // payload stays unchanged.
        cobuildRecipeCategoryGuards.checkRecipePatchAllowed(context.authCtx(), context.projectKey(), request.recipeName());
        textRecipePayloadService.applyTextPatch(
                context.authCtx(),
                context.projectKey(),
                request.recipeName(),
                request.textPatch()
        );
        // Reaching this line means applyTextPatch returned without throwing.
        return new Result(request.recipeName());
    }
}
