/*
 * Serves the REST endpoints for a project's continuous activities: list them, read one's live
 * state, start one and stop one. Each handler opens a read transaction only to authenticate the
 * caller and check project privileges, or, when starting, to check the recipe too. It closes that
 * transaction before calling the activities manager. The listing merges the states the manager
 * persists with the project's continuous recipes that have no stored state, and reports those
 * recipes as stopped.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.autorestart.AutoRestartingLoopThread;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO.DesiredState;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/continuous-activities")
public class PublicAPIContinuousActivitiesController extends PublicAPIControllerBase {

    /**
     * Injected collaborators. Only the transaction, auth, permissions, activities-manager and
     * recipes services are used by the handlers here.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ContinuousActivitiesManager continuousActivitiesManager;
    @Autowired private RecipesDAO recipesDAO;

    @AuditedCall({ "msgType", "continuous-activities-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method = RequestMethod.GET)
    public @ResponseBody List<ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState> listContinuousActivities(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // The read transaction covers the auth lookup, the privilege check and both reads below,
        // and it closes when the list is returned.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState> activities = continuousActivitiesManager.listProjectPersistentStates_T(projectKey);

            // The recipe ids that already have a persisted state, so a recipe is never listed
            // twice.
            Set<String> recipeIds = Sets.newHashSet();
            for (ContinuousActivityPersistentState activity : activities) {
                recipeIds.add(activity.recipeId);
            }
            // Adds continuous recipes that have never had a state. For example, stored states for
            // recipes A and B and continuous recipes A, B and C give A, B and a synthetic C marked
            // STOPPED. Recipes that are not continuous are skipped.
            for (SerializedRecipe recipe : recipesDAO.listUnsafe(projectKey)) {
                try {
                    RecipeMeta meta = RecipeRegistry.getMeta(recipe);
                    if (meta.isContinuous() && !recipeIds.contains(recipe.name)) {
                        ContinuousActivityPersistentState activity = new ContinuousActivityPersistentState();
                        activity.projectKey = projectKey;
                        activity.recipeId = recipe.name;
                        activity.recipeType = recipe.type;
                        activity.desiredState = DesiredState.STOPPED;
                        // Appends to the same list the manager returned, so the persisted states
                        // come first, then the synthetic ones.
                        activities.add(activity);
                    }
                } catch (Throwable e) {
                    logger.warn("Invalid recipe : "+ExceptionUtils.getMessageWithCauses(e));
                }
            }

            return activities;
        }
    }

    @AuditedCall({ "msgType", "continuous-activities-get", "projectKey", "${projectKey}", "recipeId", "${recipeId}"})
    @RequestMapping(value="/{recipeId}/", method = RequestMethod.GET)
    public void getState(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable  String recipeId) throws Exception {
        // Stays false unless the caller holds WRITE_CONF. Callers without it must still pass the
        // READ_CONF check, and they get the state with future ids stripped.
        boolean keepFutureIds = false;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepFutureIds = true;
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }
        // The state is read after the transaction has closed.
        ContinuousActivitiesManager.ContinuousActivityCurrentState state = continuousActivitiesManager.getState(projectKey, recipeId);
        if (!keepFutureIds) {
            state.stripFutureIds();
        }
        writeJSON(resp, state);
    }

    @AuditedCall({ "msgType", "continuous-activities-start", "projectKey", "${projectKey}", "recipeId", "${recipeId}"})
    @RequestMapping(value="/{recipeId}/start", method = RequestMethod.POST)
    public void start(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeId) throws Exception {
        // The loop parameters are read from the request body before authentication happens.
        AutoRestartingLoopThread.AutoRestartingLoopParams loopParams = getRequestBodyAs(req, AutoRestartingLoopThread.AutoRestartingLoopParams.class);
        // Declared outside the try block so the authenticated context is still available to
        // start_NT after the read transaction closes.
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Rejects two cases with separate messages: a recipe type with no registered metadata,
            // and a known type that is not continuous. Only after both pass does the activity
            // start.
            SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeId);
            if (!RecipeRegistry.hasMeta(recipe)) {
                throw new IllegalArgumentException("Unknown recipe type : "+recipe.type);
            } else if (!(RecipeRegistry.getMeta(recipe).isContinuous())) {
                throw new IllegalArgumentException("Recipe is not continuous: "+recipe.type);
            }
        }

        // The manager's start result is written back to the client as JSON.
        writeJSON(resp, continuousActivitiesManager.start_NT(authCtx, projectKey, recipeId, loopParams));
    }


    @AuditedCall({ "msgType", "continuous-activities-stop", "projectKey", "${projectKey}", "recipeId", "${recipeId}"})
    @RequestMapping(value="/{recipeId}/stop", method = RequestMethod.POST)
    public void stop(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable  String recipeId) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Stopping needs only WRITE_CONF. Unlike start, it does not look up or check the
            // recipe.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        continuousActivitiesManager.stop_NT(authCtx, projectKey, recipeId);
    }

    /**
     * Used by the listing to warn about recipes whose metadata lookup throws.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.continuousActivities");
}
