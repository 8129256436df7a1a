/*
 * Validates a proposed Python recipe without creating it. execute first requires code permission
 * on the caller, then, inside a read transaction, checks READ_CONF on the project and read access
 * to each input, and rejects outputs that refer to another project. After the transaction closes,
 * it builds an in-memory Python recipe with every input and output in the "main" role. It then
 * runs the Python status computer on the script, with an optional partition spec, and returns
 * every status message together with a validity flag. META offers the tool only when
 * isSafeCodeAllowed holds and files it under the CODE permission category.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handler created by META.buildHandler; it uses projectsService for permission checks and
 * transactionService for the read transaction around them.
 */
public class CobuildValidatePythonRecipeTool extends CobuildTool<CobuildValidatePythonRecipeTool.Request, CobuildValidatePythonRecipeTool.Result> {

    /**
     * Registered tool name, returned by META.toolName.
     */
    public static final String TOOL_NAME = "validate_python_recipe";

    public static final CobuildToolMeta<CobuildValidatePythonRecipeTool.Request, CobuildValidatePythonRecipeTool.Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Validate a Python recipe script with provided inputs and outputs before creating or patching the recipe.";
        }

        @Override
        public Class<CobuildValidatePythonRecipeTool.Request> requestClass() {
            return CobuildValidatePythonRecipeTool.Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // Both predicates are listed, so the profile needs to read project content and to
            // write regular code.
            return List.of(
                lp -> lp.mayReadProjectContent,
                lp -> lp.mayRegularCode
            );
        }

        // Places the tool in the CODE permission category.
        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
            // Hides the tool entirely from users whose auth context does not allow code; execute
            // repeats this check with failIfNoSafeCode.
            return authCtx.isSafeCodeAllowed();
        }

        @Override
        public CobuildTool<CobuildValidatePythonRecipeTool.Request, CobuildValidatePythonRecipeTool.Result> buildHandler() {
            return new CobuildValidatePythonRecipeTool();
        }
    };

    /**
     * Inputs may be foreign, written as "PROJECT.id", but outputs must be local ids; recipeName
     * only labels the activity and the in-memory recipe.
     */
    public record Request(
        @JsonSchemaDoc("Optional recipe name used only for validation messages and fallback naming.")
        @Nullable String recipeName,
        @JsonSchemaDoc("Python script to validate.")
        @NotBlank String pythonScript,
        @JsonSchemaDoc("Input object ids used by the Python recipe.")
        List<String> inputObjectIds,
        @JsonSchemaDoc("Output object ids written by the Python recipe.")
        @NotEmpty List<String> outputObjectIds,
        @JsonSchemaDoc("Optional partition spec used for partition-sensitive validations.")
        @Nullable String targetPartitionSpec
    ) {
        @NotBlank
        public String pythonScript() {
            return pythonScript;
        }

        @NotEmpty
        public List<String> outputObjectIds() {
            return outputObjectIds;
        }
    }

    /**
     * messages hold every gathered status message whether valid is true or false.
     */
    public record Result(
        boolean valid,
        List<CobuildGetRecipeStatusTool.MessageItem> messages
    ) {
    }

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // A blank or null recipe name gives a generic label; otherwise the label links to the
        // recipe through a RECIPE:projectKey.name reference.
        return createTransientLifecycle(
            StringUtils.isBlank(request.recipeName())
                ? translate(context, "COBUILD.ACTIVITY.VALIDATE_PYTHON_RECIPE.EMPTY.STARTED", "**Validating** Python recipe")
                : translate(
                    context,
                    "COBUILD.ACTIVITY.VALIDATE_PYTHON_RECIPE.STARTED",
                    "**Validating** Python recipe [%s](RECIPE:%s.%s)".formatted(request.recipeName(), context.projectKey(), request.recipeName()),
                    "recipe", request.recipeName(), "projectKey", context.projectKey()
                )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Checked before any transaction is opened, so a user without code permission gets no
        // further.
        context.authCtx().failIfNoSafeCode("validate a Python recipe");

        // The transaction covers only the permission and output checks and is closed before the
        // status computation starts.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            for (String input : request.inputObjectIds()) {
                // The input's object type is not known here, so the check that works without a
                // type is used for each input id.
                projectsService.failIfNoTaggableTypeReadUseAccessWithUnknownType(
                    context.authCtx(), AnyLoc.resolveSmart(context.projectKey(), input), context.projectKey()
                );
            }
            for (String output : request.outputObjectIds()) {
                // A dot marks an id in another project; for example "OTHER.sales" is rejected
                // while "sales" passes.
                if (output.contains(".")) {
                    throw new CobuildToolValidationException("Recipe output cannot be a foreign object: " + output);
                }
            }
        }

        try {
            SerializedRecipe recipe = new SerializedRecipe();
            recipe.projectKey = context.projectKey();
            // Example: a blank or null recipeName gives the name "python_recipe_validation".
            recipe.name = StringUtils.defaultIfBlank(request.recipeName(), "python_recipe_validation");
            recipe.type = PythonRecipeMeta.META.getType();
            // Starts from default Python recipe parameters; the script is not stored in them but
            // passed separately below.
            recipe.params = new PythonRecipeMeta.PythonRecipeParams();

            for (String input : request.inputObjectIds()) {
                // Every input and output shares the single role "main", in request order.
                recipe.addInput("main", input);
            }
            for (String output : request.outputObjectIds()) {
                recipe.addOutput("main", output, false);
            }

            // The status computer receives the recipe's inputs and outputs together with the
            // script text to check.
            RecipeStatusComputer computer = PythonRecipeMeta.META.buildStatusComputer(recipe, request.pythonScript());
            JsonObject requestData = new JsonObject();
            // The request data is a JSON object holding only the partition spec; when none is
            // given, the string passed on is "{}".
            if (request.targetPartitionSpec() != null) {
                requestData.addProperty("targetPartitionSpec", request.targetPartitionSpec());
            }

            RecipeStatus status = computer.getFullStatus_NT(context.authCtx(), requestData.toString());
            List<CobuildGetRecipeStatusTool.MessageItem> messages = new ArrayList<>();
            // Titles and details that are blank become null in the returned items; severity is
            // sent as its enum name.
            for (InfoMessage msg : status.gatherAllMessages().messages) {
                messages.add(new CobuildGetRecipeStatusTool.MessageItem(
                    msg.severity.name(),
                    msg.isFatal,
                    StringUtils.isBlank(msg.title) ? null : msg.title,
                    StringUtils.isBlank(msg.details) ? null : msg.details
                ));
            }

            // valid is true unless the status reports itself invalid.
            return new Result(!status.isInvalid(), messages);
        } catch (CobuildToolValidationException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure becomes a validation error whose text includes the messages of the
            // whole cause chain.
            throw new CobuildToolValidationException("Failed to validate Python recipe: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }
}
