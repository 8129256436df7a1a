/*
 * Checks a Python script against given inputs and outputs by building a SerializedRecipe in
 * memory. It asks PythonRecipeMeta for a status computer on that recipe and script, then runs a
 * full status computation. The resulting messages are flattened into MessageItems with a valid
 * flag. The tool is offered only when the auth context allows safe code, and execute checks this
 * again before doing any work. Failures during validation, other than
 * CobuildToolValidationException, are rethrown as one, with the cause chain in the message.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildGetRecipeStatusTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class CobuildValidatePythonRecipeTool extends CobuildTool<CobuildValidatePythonRecipeTool.Request, CobuildValidatePythonRecipeTool.Result> {

    public static final String TOOL_NAME = "validate_python_recipe";

    /**
     * recipeName and targetPartitionSpec may be null; both id lists must hold at least one entry.
     */
    public record Request(
            @Nullable
            @JsonSchemaDoc("Optional recipe name used only for validation messages and fallback naming.")
            String recipeName,
            @JsonSchemaDoc("Python script to validate.")
            @NotBlank
            String pythonScript,
            @JsonSchemaDoc("Input object ids used by the Python recipe.")
            @NotEmpty
            List<String> inputObjectIds,
            @JsonSchemaDoc("Output object ids written by the Python recipe.")
            @NotEmpty
            List<String> outputObjectIds,
            @Nullable
            @JsonSchemaDoc("Optional partition spec used for partition-sensitive validations.")
            String targetPartitionSpec
    ) {

        /**
         * Only the constrained components restate their accessors; recipeName and
         * targetPartitionSpec keep the default ones.
         */
        @NotBlank
        public String pythonScript() {
            return pythonScript;
        }

        @NotEmpty
        public List<String> inputObjectIds() {
            return inputObjectIds;
        }

        @NotEmpty
        public List<String> outputObjectIds() {
            return outputObjectIds;
        }

    }

    /**
     * valid is the negation of the status's isInvalid, so messages can hold warnings even when
     * valid is true.
     */
    public record Result(
            boolean valid,
            List<CobuildGetRecipeStatusTool.MessageItem> messages
    ) {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Validate a Python recipe script with provided inputs and outputs before creating or patching the recipe.";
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
            // Both predicates apply to the profile: it must allow writing project content and
            // regular code.
            return List.of(
                    profile -> profile.mayWriteProjectContent,
                    profile -> profile.mayRegularCode
            );
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
            return authCtx.isSafeCodeAllowed();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildValidatePythonRecipeTool();
        }
    };

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
        // Null, empty or whitespace-only names all get the generic message, e.g. "   " yields
        // "Validating Python recipe".
        if (StringUtils.isBlank(request.recipeName())) {
            return translate(context, "COBUILD.ACTIVITY.VALIDATE_PYTHON_RECIPE.EMPTY",
                    "Validating Python recipe");
        }
        return translate(context, "COBUILD.ACTIVITY.VALIDATE_PYTHON_RECIPE",
                "Validating Python recipe %s".formatted(request.recipeName()),
                "recipe", request.recipeName());
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // This check sits outside the try block, so its exception propagates as is and is never
        // wrapped below.
        context.authCtx().failIfNoSafeCode("validate a Python recipe");
        try {
            SerializedRecipe recipe = new SerializedRecipe();
            recipe.projectKey = context.projectKey();
            // A blank name falls back to the fixed name, e.g. null becomes
            // "python_recipe_validation".
            recipe.name = StringUtils.defaultIfBlank(request.recipeName(), "python_recipe_validation");
            recipe.type = PythonRecipeMeta.META.getType();
            // Params start out as a fresh default PythonRecipeParams; the script is not stored on
            // them.
            recipe.params = new PythonRecipeMeta.PythonRecipeParams();

            // Every input and output goes under the single role "main", in request order, with
            // duplicates passed through unchanged.
            for (String input : request.inputObjectIds()) {
                recipe.addInput("main", input);
            }
            for (String output : request.outputObjectIds()) {
                recipe.addOutput("main", output, false);
            }

            // The script is handed to the status computer separately from the recipe object.
            RecipeStatusComputer computer = PythonRecipeMeta.META.buildStatusComputer(recipe, request.pythonScript());

            // The request data serializes to "{}" when no partition spec is given, or to an object
            // with a single targetPartitionSpec property.
            JsonObject requestData = new JsonObject();
            if (request.targetPartitionSpec() != null) {
                requestData.addProperty("targetPartitionSpec", request.targetPartitionSpec());
            }

            RecipeStatus status = computer.getFullStatus_NT(context.authCtx(), requestData.toString());
            List<CobuildGetRecipeStatusTool.MessageItem> messages = new java.util.ArrayList<>();
            for (InfoMessage msg : status.gatherAllMessages().messages) {
                messages.add(new CobuildGetRecipeStatusTool.MessageItem(
                        msg.severity.name(),
                        msg.isFatal,
                        StringUtils.isBlank(msg.title) ? null : msg.title,
                        StringUtils.isBlank(msg.details) ? null : msg.details));
            }
            return new Result(!status.isInvalid(), messages);
        } catch (CobuildToolValidationException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an error inside the status computation, is reported as a
            // validation error whose message includes its causes.
            throw new CobuildToolValidationException("Failed to validate Python recipe: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }
}
