/*
 * Returns the stored definition of a named recipe in the current project, read through
 * CobuildRecipeService. Prepare recipe definitions are first converted with toJsonForCobuild,
 * others pass through unchanged, and either form is turned into a JSON element by
 * CobuildDefinitionSerializer. Result exposes that element as its own JSON value, so no wrapper
 * object appears in the output. META requires READ_CONF and a profile that may read project
 * content. The lifecycle shows start and completion messages, and each call reports a Wt1 event
 * carrying a hash of the recipe name.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.IRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.PrepareRecipeDefinition;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDefinitionSerializer;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetRecipeDefinitionTool extends CobuildTool<CobuildGetRecipeDefinitionTool.Request, CobuildGetRecipeDefinitionTool.Result> {

    public static final String TOOL_NAME = "get_recipe_definition";

    public record Request(
            @JsonSchemaDoc("The name of the recipe.") @NotBlank String recipeName
    ) {
    }

    public record Result(@JsonValue Object value) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return the current full definition of an existing recipe, exposing its parameters and their paths for patches. Note: create_recipe already returns the definition on creation — only call this to re-read a recipe that was created or modified earlier.";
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
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetRecipeDefinitionTool();
        }
    };

    @Autowired
    private CobuildRecipeService cobuildRecipeService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // Both messages link to the recipe as RECIPE:projectKey.recipeName and pass recipe and
        // projectKey as translation parameters; the completion message does not use the result.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_RECIPE_DEFINITION.STARTED", "**Reading** recipe [%s](RECIPE:%s.%s)".formatted(request.recipeName(), context.projectKey(), request.recipeName()), "recipe", request.recipeName(), "projectKey", context.projectKey()),
                result -> translate(context, "COBUILD.ACTIVITY.GET_RECIPE_DEFINITION.COMPLETED", "**Read** recipe [%s](RECIPE:%s.%s)".formatted(request.recipeName(), context.projectKey(), request.recipeName()), "recipe", request.recipeName(), "projectKey", context.projectKey())
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the recipe name is put in the event, under the recipeh key, never the
        // name itself.
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(request.recipeName()));
        return new CobuildWt1Event("cobuild-recipe-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        IRecipeDefinition<?> definition = cobuildRecipeService.getDefinition(context.authCtx(), context.projectKey(), request.recipeName());
        // The pattern match selects the Prepare-specific JSON form; any other definition type is
        // serialized as it is.
        Object definitionForCobuild = definition instanceof PrepareRecipeDefinition prepareDefinition
                ? prepareDefinition.toJsonForCobuild()
                : definition;
        return new Result(CobuildDefinitionSerializer.toJsonElement(definitionForCobuild));
    }
}
