/*
 * Serves an HTTP endpoint that reports how saving a recipe would affect its schema. Inside a read
 * transaction it resolves the calling user, checks the WRITE_CONF project privilege, and loads the
 * recipe and its stored payload. After the transaction has closed it hands these to
 * RecipeSchemaService and writes the computed impact back as JSON.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class RecipeSchemaUpdateController extends DIPInternalControllerBase {

	@Autowired private ProjectsService projectsService;
	@Autowired private RecipesDAO recipesDAO;
	@Autowired private UIAuthService authService;
	@Autowired private TransactionService transactionService;
	@Autowired private RecipeSchemaService recipeSchemaService;

	@AuditNotNeeded
	@RequestMapping("/api/flow/recipes/get-schema-update-result")
	public void getSchemaUpdateResult(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String projectKey,
			@RequestParam String recipeName) throws Exception {

		// These are declared outside the try block so their values are still available after the
		// read transaction is closed.
		SerializedRecipe sr = null;
		String payload = null;
		AuthCtx authCtx = null;
		try (Transaction t = transactionService.beginRead()) {
			authCtx =  authService.getMandatoryUser(req);
			// The permission check comes before any recipe data is read, so a caller without
			// WRITE_CONF on the project gets no recipe content.
			projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

			sr = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
			payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
		}
		// The impact computation runs after the read transaction has ended, using only the recipe,
		// payload and user captured inside it.
		writeJSON(resp, recipeSchemaService.computeSaveImpact_NT(authCtx, sr, payload));
	}

	private static DKULogger logger = DKULogger.getLogger("dku.flow.crud");
}
