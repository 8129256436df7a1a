/*
 * Prepares and runs a list-access recipe job. init() requires a DSSAuthCtx, reads the recipe
 * params, checks the Azure AD settings and the caller's rights, then chooses an executor. run()
 * and notifyBeforeAborting() hand off to that executor, so init() must have completed first or
 * executor is still null. setIsRunningInContainer() only affects the result if it is called before
 * init(), since its flag is read once while the executor is chosen.
 */
package com.daltetra.dip.dataflow.exec.listaccess;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ListAccessRecipeRunner implements RecipeRunner, AbortableRecipeRunner, ContainerizedDSSEngineAble {

    @Autowired
    private JobAuthCtxService authCtxService;

    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Status is initialised once, in the constructor, and later updated through this activity; the
     * executor is given the same instance.
     */
    private final JobActivity activity;
    private ListAccessRecipeExecutor executor;
    /**
     * Stays false unless setIsRunningInContainer() is called; it is passed to the container
     * compatibility check in getExecutor.
     */
    private boolean isRunningInContainer;

    public ListAccessRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.activity.initStatus();
    }

    @Override
    public void init() throws Exception {
        activity.setStatusMessage("Initializing");
        AuthCtx authCtx = authCtxService.getAuthCtx();

        // Rejected before any settings are read, so a non-DSS context fails with
        // IllegalStateException rather than a permission error.
        if (!(authCtx instanceof DSSAuthCtx)) {
            throw new IllegalStateException("Your user needs the proper DSS authentication to run this recipe.");
        }

        ListAccessRecipeParams params = JSON.deepCopy(RecipeRegistry.getParamsAs(activity, ListAccessRecipeParams.class));
        // Runs before the executor is built, so a failed settings or permission check means no
        // executor is ever created.
        checkAzureADSettings(authCtx, params);
        FlowRecipe recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        // The returned executor is kept for the later run() and notifyBeforeAborting() calls.
        executor = getExecutor(recipe, params);
    }

    @Override
    public void run() throws Exception {
        executor.run();
    }

    @Override
    public void setIsRunningInContainer() {
        isRunningInContainer = true;
    }

    @Override
    public void notifyBeforeAborting() {
        executor.notifyBeforeAborting();
    }

    private void checkAzureADSettings(AuthCtx authCtx, ListAccessRecipeParams params) throws IOException, UnauthorizedException {
        // A null settings object, a null Azure AD section and disabled Azure AD are each reported
        // with their own IllegalStateException, in that order.
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
        if (generalSettings == null) {
            throw new IllegalStateException("Error retrieving general settings.");
        }

        if (generalSettings.azureADSettings == null) {
            throw new IllegalStateException("Error retrieving Azure AD settings.");
        }

        if (!generalSettings.azureADSettings.isEnabled()) {
            throw new IllegalStateException("Azure AD settings are not enabled. Please contact your admin to enable them via Settings > Security & Audit > User login & provisioning > Azure AD.");
        }

        // Admins skip the group-reading permission check entirely; every remaining check below
        // applies only to non-admins.
        if (!authCtx.isAdmin()) {
            // A null retrievable-by value is reported as a settings error, not as a permission
            // refusal.
            if (generalSettings.azureADSettings.azureADGroupsRetrievableBy == null) {
                throw new IllegalStateException("Error retrieving Azure AD settings.");
            }

            // Any value other than NOBODY lets a non-admin through without a manual mapping.
            if (generalSettings.azureADSettings.azureADGroupsRetrievableBy.equals(AzureADSettings.AzureADGroupsRetrievableBy.NOBODY)) {
                RunnableSubgraph subgraph = activity.getSubgraph();
                FlowRecipe recipe = ((RecipeRunnableSubgraph) subgraph).getRecipe();
                // The manual-mapping fallback needs all four conditions: exactly two predecessors,
                // a non-null second one, and both mapping column names non-empty. For example, a
                // recipe with one input, or two inputs but a blank entra column, gets
                // UnauthorizedException.
                if (recipe.getPredecessors().size() != 2 || recipe.getPredecessors().get(1) == null || StringUtils.isEmpty(params.manualMappingDssGroupCol) || StringUtils.isEmpty(params.manualMappingEntraGroupCol)) {
                    throw new UnauthorizedException("This recipe requires permission to read Azure AD groups. Please contact your admin to enable it via Settings > Security & Audit > User login & provisioning > Azure AD > Permissions. "
                            + "Alternatively, you can add a manual mapping as an input and set the corresponding column to map DSS groups to Entra groups.", "unauthorized-to-retrieve-azuread-groups");
                }
            }
        }
    }

    private ListAccessRecipeExecutor getExecutor(FlowRecipe recipe, ListAccessRecipeParams params) throws IOException, DKUSecurityException {
        // Sets the engine type on the current activity summary before the container decision, so
        // it is reported as DSS in both the container and the in-process case.
        JobContext.getCurrentActivitySummary().engineType = "DSS";

        // A null config means no container is used, and the in-process stream executor is built
        // below.
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(),
                activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), null);

        if (containerConfig != null) {
            logger.info("Run in container");
            return new ContainerizedListAccessRecipeExecutor(recipe, activity, containerConfig);
        }
        return new ListAccessRecipeStreamExecutor(authCtxService.getAuthCtx(), activity, params);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.recipe.runner.list_access");
}
