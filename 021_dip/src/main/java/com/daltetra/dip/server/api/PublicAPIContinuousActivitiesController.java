/*
 * Serves the public HTTP API for a project's continuous activities: listing them, reading one
 * activity's state, and starting or stopping it. Each handler resolves the caller in a read
 * transaction and checks a project privilege, READ_CONF for list and get and WRITE_CONF for start
 * and stop. Listing merges the persisted activity states with every continuous recipe that has
 * none, reported as STOPPED. Starting also checks inside the transaction that the recipe type is
 * known and continuous, while the manager's state, start and stop calls run after the transaction
 * closes. Results are written straight to the servlet response as JSON rather than returned.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.autorestart.AutoRestartingLoopThread;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO;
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

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/continuous-activities")
public class PublicAPIContinuousActivitiesController extends PublicAPIControllerBase {
	@Autowired
	private TransactionService transactionService;

	@Autowired
	private MetaAuthService authService;

	@Autowired
	private IPermissionsService permissionsService;

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private ContinuousActivitiesManager continuousActivitiesManager;

    @Autowired
    private RecipesDAO recipesDAO;

	@AuditedCall({"msgType", "continuous-activities-list", "projectKey", "${projectKey}"})
	@RequestMapping(value = "/", method = RequestMethod.GET)
	public void listContinuousActivities(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
		AuthCtx authCtx;
		try(Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
			// This list is added to below, so the synthesized entries end up in the same response
			// as the persisted ones.
			List<ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState>  activities = continuousActivitiesManager.listProjectPersistentStates_T(projectKey);
			// Ids of recipes that already have a persisted state, so a recipe is never reported
			// twice.
			Set<String> recipeIds = Sets.newHashSet();
            // We update the activities list with the list of continuous recipes
            for(ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState activity : activities) {
                recipeIds.add(activity.recipeId);
            }
            for(SerializedRecipe recipe : recipesDAO.listUnsafe(projectKey)) {
                try {
                    RecipeMeta meta = RecipeRegistry.getMeta(recipe);
                    // For example, with a persisted state for r1 and continuous recipes r1 and r2,
                    // only r2 gets a synthesized entry; it is added to the response only and not
                    // saved anywhere here.
                    if (meta.isContinuous() && !recipeIds.contains(recipe.name)) {
                        ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState activity = new ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState();
                        activity.projectKey = projectKey;
                        activity.recipeId = recipe.name;
                        activity.recipeType = recipe.type;
                        activity.desiredState = ContinuousActivitiesPersistentStateDAO.DesiredState.STOPPED;
                        activities.add(activity);
                    }
                } catch(Throwable e) {
                    logger.warn("Invalid recipe : " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
			// Unlike the other handlers, this one writes its JSON while the read transaction is
			// still open.
			writeJSON(resp, activities);
		}
	}

	@AuditedCall({"msgType", "continuous-activities-get", "projectKey", "${projectKey}", "recipeId", "${recipeId}"})
	@RequestMapping(value = "/{recipeId}/", method = RequestMethod.GET)
	public void getState(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeId) throws Exception {
		AuthCtx authCtx;
		try(Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
		}
		// The state is read after the transaction has closed, once the READ_CONF check has passed.
		writeJSON(resp, continuousActivitiesManager.getState(projectKey, recipeId));
	}

	@AuditedCall({"msgType", "continuous-activities-start", "projectKey", "${projectKey}", "recipeId", "${recipeId}"})
	@RequestMapping(value = "/{recipeId}/start", method = RequestMethod.POST)
    public void start(HttpServletRequest req,  HttpServletResponse resp,
    		@PathVariable String projectKey, @PathVariable String recipeId) throws Exception {

		// The loop parameters are parsed before authentication, so a malformed body fails before
		// any privilege check.
		AutoRestartingLoopThread.AutoRestartingLoopParams loopParams = getRequestBodyAs(req, AutoRestartingLoopThread.AutoRestartingLoopParams.class);

		AuthCtx authCtx;
		try(Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

			SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeId);
			// Checked before getMeta so an unknown recipe type is reported with its own message.
			if (!RecipeRegistry.hasMeta(recipe)) {
                throw new IllegalArgumentException("Unknown recipe type : " + recipe.type);
            }

			// Only recipes whose metadata marks them continuous may be started as continuous
			// activities.
			if (!RecipeRegistry.getMeta(recipe).isContinuous()) {
				throw new IllegalArgumentException("Recipe is not continuous: " + recipe.type);
			}
		}

		// Starting runs outside the transaction, using the AuthCtx resolved inside it, and its
		// result is written as JSON.
		writeJSON(resp, continuousActivitiesManager.start_NT(authCtx, projectKey, recipeId, loopParams));
    }

    @AuditedCall({"msgType", "continuous-activities-stop", "projectKey", "${projectKey}", "recipeId", "${recipeId}"})
    @RequestMapping(value = "/{recipeId}/stop", method = RequestMethod.POST)
    public void stop(HttpServletRequest req,  HttpServletResponse resp,
    		@PathVariable String projectKey, @PathVariable String recipeId) throws Exception {
		AuthCtx authCtx;
		try(Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
		}
		// Nothing is written to the response body, unlike start.
		continuousActivitiesManager.stop_NT(authCtx, projectKey, recipeId);
    }

	/**
	 * Used by the listing handler to log recipes whose metadata cannot be read.
	 */
	static DKULogger logger = DKULogger.getLogger("dip.api.continuousActivities");
}
