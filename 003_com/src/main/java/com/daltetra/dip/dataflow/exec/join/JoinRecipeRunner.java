/*
 * Runs a join recipe by choosing an engine and delegating all work to nested runners. setPayload
 * parses the payload into params, which init reads for container selection, so it must come first.
 * init may refresh the payload through schema propagation, then creates a built-in runner, a
 * containerized runner or one runner per output, and initializes them. run executes them in order,
 * and abort notices are forwarded to them. initForSQLGeneration builds per-output runners only,
 * and getNestedRunners returns them.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.VisualRecipeRunner;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.utils.FakeJobActivityBuilder;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class JoinRecipeRunner extends VisualRecipeRunner implements RecipeRunner, AbortableRecipeRunner, RecipeRunnerWithPayload, FlowRunnable, ContainerizedDSSEngineAble {

    @Autowired private CDECompatibilityCheckerService cdeCompatibilityCheckerService;
    @Autowired protected JobAuthCtxService authCtxService;

    private final JoinRecipeHelper joinHelper = new JoinRecipeHelper();

    /**
     * Set by notifyBeforeAborting and checked at the start of init, so an abort received before
     * init stops the job early.
     */
    protected boolean abortNotified;
    private boolean isRunningInContainer;
    private JoinRecipePayloadParams params;
    private final List<InitializableAbortableRecipeRunner> nestedRunners = new ArrayList<>();

    public JoinRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        logger.info("SET PAYLOAD: " + payload);
        this.payload = payload;
        // Params are parsed on every call, so a payload replaced during init also refreshes the
        // container selection read later.
        this.params = joinHelper.loadParams(payload, recipe.getModel());
    }

    @Override
    public void init() throws Exception {
        if (abortNotified) {
            throw new ActivityAbortedException();
        }

        // Propagation can return an updated payload; it is set again so params and the nested
        // runners see the new schema.
        final SerializedRecipe.SerializedRecipeAndPayload srp = new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        if (srp != null && srp.payload != null) {
            setPayload(srp.payload);
        }

        // When one runner per output is forced, skip the engine selection.
        final VisualSQLRecipesBaseService.SQLBasedEngineStatus engineToUse;
        // A recipe property force.oneRunnerPerOutput equal to "true" leaves engineToUse null,
        // which falls through to one runner per output.
        if (recipe.getModel().dkuProperties.stream().anyMatch(p -> "force.oneRunnerPerOutput".equals(p.name) && "true".equals(p.value))) {
            engineToUse = null; // Leads to one nested runner per output
        } else if (this.isRunningInContainer) {
            // we are already in a container, always use DSS
            engineToUse = new VisualSQLRecipesBaseService.SQLBasedEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS");
        } else {
            final VisualSQLRecipeStatus recipeStatus = getRecipeStatus();
            engineToUse = getEngineToUse(recipeStatus);
        }
        // Only the DSS engine gets a single built-in or containerized runner, a null container
        // config choosing built-in; any other engine, or null, gets one runner per output.
        if (engineToUse != null && "DSS".equals(engineToUse.type)) {
            final ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService
                .getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
            if (containerConfig != null) {
                createNestedRunnerForCDE(containerConfig);
            } else {
                createNestedRunnerForBuiltin();
            }
        } else {
            createNestedRunnersForEachOutput();
        }

        // Nested runners are initialized only after all of them exist; an exception from one stops
        // the rest.
        for (InitializableAbortableRecipeRunner r: nestedRunners) {
            r.init();
        }
    }

    private void createNestedRunnerForBuiltin() {
        logger.info("Using H2 implementation");
        final JoinRecipeBuiltinRunner builtinRunner = new JoinRecipeBuiltinRunner(activity, null);
        // The runner is created with new rather than by Spring, so its injected fields are filled
        // in by this explicit autowire call.
        SpringUtils.getInstance().autowire(builtinRunner);
        if (this.isRunningInContainer) {
            builtinRunner.setIsRunningInContainer();
        }
        builtinRunner.setPayload(payload);
        nestedRunners.add(builtinRunner);
    }

    private void createNestedRunnerForCDE(ContainerExecRuntimeConfig containerConfig) throws Exception {
        logger.info("Run in container");
        // This executor is neither autowired nor given the payload here, unlike the other nested
        // runners.
        final ContainerizedJoinExecutor containerizedRunner =  new ContainerizedJoinExecutor(recipe, null, activity, containerConfig);
        nestedRunners.add(containerizedRunner);
    }


    public void initForSQLGeneration() {
        createNestedRunnersForEachOutput();
    }

    private void createNestedRunnersForEachOutput() {
        // MAIN output is mandatory
        final SerializedRecipe.RecipeOutput mainOutput = recipe.getModel().getSingleOutput(JoinOutputRole.MAIN.name);
        nestedRunners.add(new JoinRecipeSingleOutputRunner(
            FakeJobActivityBuilder.fakeJobActivity(activity).build(mainOutput.getLoc(recipe.getProjectKey()).getFullName()), JoinOutputRole.MAIN)
        );

        // Optional outputs
        recipe.getModel().getOutputsForRole(JoinOutputRole.UNMATCHED_ROWS_LEFT.name).stream()
            .findFirst()
            .ifPresent(recipeOutput -> nestedRunners.add(new JoinRecipeSingleOutputRunner(
                FakeJobActivityBuilder.fakeJobActivity(activity).build(recipeOutput.getLoc(recipe.getProjectKey()).getFullName()), JoinOutputRole.UNMATCHED_ROWS_LEFT))
            );
        recipe.getModel().getOutputsForRole(JoinOutputRole.UNMATCHED_ROWS_RIGHT.name).stream()
            .findFirst()
            .ifPresent(recipeOutput -> nestedRunners.add(new JoinRecipeSingleOutputRunner(
                FakeJobActivityBuilder.fakeJobActivity(activity).build(recipeOutput.getLoc(recipe.getProjectKey()).getFullName()), JoinOutputRole.UNMATCHED_ROWS_RIGHT))
            );

        // All runners are autowired first, then given the payload, then marked as in-container
        // when this runner is.
        for (InitializableAbortableRecipeRunner r: nestedRunners) {
            SpringUtils.getInstance().autowire(r);
        }
        for (InitializableAbortableRecipeRunner r: nestedRunners) {
            if (r instanceof RecipeRunnerWithPayload) {
                ((RecipeRunnerWithPayload) r).setPayload(payload);
            }
        }
        if (isRunningInContainer) {
            for (InitializableAbortableRecipeRunner r: nestedRunners) {
                if (r instanceof ContainerizedDSSEngineAble) {
                    ((ContainerizedDSSEngineAble)r).setIsRunningInContainer();
                }
            }
        }
    }

    @Override
    public void notifyBeforeAborting() {
        // The flag is set before forwarding so a later init throws; runners not yet created
        // receive no notice.
        abortNotified = true;
        for (InitializableAbortableRecipeRunner r: nestedRunners) {
            r.notifyBeforeAborting();
        }
    }

    @Override
    public void run() throws Exception {
        // Runners execute sequentially in creation order, MAIN first for per-output runners; an
        // exception stops the remaining ones.
        for (InitializableAbortableRecipeRunner r: nestedRunners) {
            r.run();
        }
    }

    @Override
    public void setIsRunningInContainer() {
        isRunningInContainer = true;
    }

    public List<JoinRecipeSingleOutputRunner> getNestedRunners() {
        final List<JoinRecipeSingleOutputRunner> ret = new ArrayList<>();
        for (InitializableAbortableRecipeRunner r: nestedRunners) {
            if (r instanceof JoinRecipeSingleOutputRunner) {
                ret.add((JoinRecipeSingleOutputRunner)r);
            } else {
                // Fails when init chose the built-in or containerized runner, since only
                // per-output runners can be handed out.
                throw new IllegalArgumentException("Cannot use runner of type " + r.getClass().getCanonicalName() + " for pipelines");
            }
        }

        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipe.join");
}
