/*
 * Runs one recipe without a cascade build and blocks until the job finishes. First, inside a read
 * transaction, it checks READ_CONF, loads the recipe and resolves each of its flat outputs to a
 * taggable reference. Outputs that cannot be resolved are logged and skipped. Then it starts the
 * run in RUN_RECIPE_ONLY mode with schema auto-update. An abort hook is registered for the job
 * while it waits for completion. The job state decides the Result: only DONE counts as success.
 * Failure fields are filled and updated outputs are reported only on success. Any exception in
 * either phase is rethrown as a CobuildToolValidationException carrying just its message.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildRunRecipeTool extends CobuildTool<CobuildRunRecipeTool.Request, CobuildRunRecipeTool.Result> {

    /**
     * Returned by META.toolName().
     */
    public static final String TOOL_NAME = "run_recipe";

    /**
     * Tool descriptor; its description steers the caller toward get_recipe_status before a run and
     * toward build_dataset for recursive builds.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Run one recipe without triggering any cascade build.
                This starts a non-recursive build of the recipe outputs only and returns the job id so you can inspect its status or logs.
                Call this tool to build outputs of the recipe for the first time.
                Always call get_recipe_status first and fix any errors before running.
                To recursively run multiple recipes, call build_dataset.
                """;
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // The same READ_CONF privilege is checked again while the recipe is loaded in
            // checkRecipeExistsAndGetOutputRefs.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // Uses the "edit_project" permission group even though the declared project privilege
            // is READ_CONF.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildRunRecipeTool();
        }
    };

    @Autowired
    private FlowExecutionService2 flowExecutionService;
    @Autowired
    private GenericRecipesValidationService genericRecipesValidationService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ComputableFromRefService computableFromRefService;
    @Autowired
    private CobuildAbortHooks abortHooks;

    /**
     * Only a recipe name is taken; the run mode and schema update are fixed in execute.
     */
    public record Request(
        @JsonSchemaDoc("Name of the recipe to run in the current project.")
        @NotBlank String recipeName
    ) {
        @Override @NotBlank public String recipeName() { return recipeName; }
    }

    /**
     * success is true only when the job ended in state DONE. jobStatus, error and errorDetails are
     * null on success and set from the job status otherwise. started and ended are copied from the
     * job's base status.
     */
    public record Result(
        boolean success,
        String recipe,
        @Nullable String jobId,
        List<TaggableObjectsService.TaggableObjectRef> outputs,
        Long started,
        Long ended,
        @Nullable String jobStatus,
        @Nullable String error,
        @Nullable String errorDetails
    ) {}

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // Picks the completion message from result.success(); the failure message also shows the
        // job state held in jobStatus.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.RUN_RECIPE.STARTED",
                        "**Running** recipe [%s](RECIPE:%s.%s)".formatted(request.recipeName(), context.projectKey(), request.recipeName()),
                        "recipe", request.recipeName(), "projectKey", context.projectKey()),
                result -> result.success()
                        ? translate(context, "COBUILD.ACTIVITY.RUN_RECIPE.COMPLETED",
                        "**Ran** recipe [%s](RECIPE:%s.%s)".formatted(result.recipe(), context.projectKey(), result.recipe()),
                        "recipe", result.recipe(), "projectKey", context.projectKey())
                        : translate(context, "COBUILD.ACTIVITY.RUN_RECIPE_FAILED.COMPLETED",
                        "**Failed to run** recipe [%s](RECIPE:%s.%s) (status: %s)".formatted(result.recipe(), context.projectKey(), result.recipe(), result.jobStatus()),
                        "recipe", result.recipe(), "status", result.jobStatus(), "projectKey", context.projectKey())
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Hashes the request name; here it equals result.recipe(), since execute copies it into
        // the Result.
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(request.recipeName()));
        return new CobuildWt1Event("cobuild-recipe-run", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String recipeName = request.recipeName();
        boolean runDownstream = false;
        // Passed to the run call below so output schemas may be updated as part of the run.
        boolean autoUpdateSchema = true;

        // Done before starting the job, so an unknown recipe fails with no job created, and the
        // output list reflects the recipe as it was at start.
        List<TaggableObjectsService.TaggableObjectRef> outputRefs = checkRecipeExistsAndGetOutputRefs(context, recipeName);
        GenericRecipesValidationService.RunRecipeFromUIResult runResult;
        String jobId;
        EnhancedSerializedJobStatus status;
        try {
            // RUN_RECIPE_ONLY with an empty JsonObject as extra settings starts a build of this
            // recipe's outputs only.
            runResult = genericRecipesValidationService.runRecipeFromUI_NT(context.authCtx(), context.projectKey(), recipeName,
                    GenericRecipesValidationService.RunRecipeFromUIMode.RUN_RECIPE_ONLY, new JsonObject(), autoUpdateSchema);
            jobId = runResult.jobId;
            // The hook is tied to this job id only while waiting; try-with-resources removes it
            // whether the wait returns or throws.
            try (var ignored = abortHooks.pushFlowJobHook(context, jobId)) {
                status = flowExecutionService.waitUntilFinished_NT(context.projectKey(), jobId);
            }
        } catch (Exception e) {
            // Failures from starting the run or waiting on it become validation errors carrying
            // only the message; the original exception is not attached.
            throw new CobuildToolValidationException(e.getMessage());
        }

        // Any final state other than DONE is treated as failure, and its name becomes jobStatus.
        var success = status.baseStatus.state == JobState.DONE;
        return new Result(
            success,
            recipeName,
            jobId,
            outputRefs,
            status.baseStatus.jobStartTime,
            status.baseStatus.jobEndTime,
            success ? null : status.baseStatus.state.toString(),
            success ? null : status.errorMessage,
            success ? null : JSON.json(status.error)
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // On failure no outputs are reported as updated, even if the job wrote some of them.
        return result.success() ? result.outputs().stream().map(CobuildTaggableObjectChange::updated).toList() : List.of();
    }

    /**
     * Returns references for the recipe's resolvable outputs. It throws
     * CobuildToolValidationException if the permission check fails, the recipe is missing or
     * anything else in the read throws.
     */
    private List<TaggableObjectsService.TaggableObjectRef> checkRecipeExistsAndGetOutputRefs(ToolExecutionContext context, String recipeName) {
        var outputRefs = new ArrayList<TaggableObjectsService.TaggableObjectRef>();
        try (var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            var recipe = recipesDAO.getOrNullUnsafe(context.projectKey(), recipeName);
            // Throws IllegalArgumentException with this message when the lookup returns null; the
            // catch below turns it into a validation error.
            Preconditions.checkArgument(recipe != null, "Recipe '%s' not found in project %s".formatted(recipeName, context.projectKey()));
            List<SerializedRecipe.RecipeOutput> outputs = recipe.getFlatOutputs();
            for (SerializedRecipe.RecipeOutput output : outputs) {
                // Unresolvable outputs come back as null and are dropped, so the list can be
                // shorter than getFlatOutputs().
                TaggableObjectsService.TaggableObjectRef taggableObjectRef = getTaggableObjectRefOrNull(context.projectKey(), output);
                if (taggableObjectRef != null) {
                    outputRefs.add(taggableObjectRef);
                }
            }
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
        return outputRefs;
    }

    /**
     * Builds a reference from the computable's full id resolved against the current project. The
     * reference's project key comes from the resolved location, so an output whose full id names
     * another project keeps that project.
     */
    private TaggableObjectsService.TaggableObjectRef getTaggableObjectRefOrNull(String contextProjectKey, SerializedRecipe.RecipeOutput output) {
        try {
            FlowComputable computable = computableFromRefService.get(contextProjectKey, output.ref);
            AnyLoc loc = AnyLoc.resolveSmart(contextProjectKey, computable.getFullId());
            return new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), computable.getType().toTaggableType(), loc.getId());
        } catch (Exception e) {
            // Any lookup failure is logged and yields null, so one bad output does not stop the
            // run.
            logger.warn("Unable to retrieve output object: " + output.ref, e);
            return null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.runRecipe");
}
