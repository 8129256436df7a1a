package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.Job;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import org.springframework.beans.factory.annotation.Autowired;

public class PreRunSchemaPropagationHandler {

	/**
	 * Matched case-insensitively against the recipe's properties. Only the value "false", in any
	 * case, disables propagation.
	 */
	private static final String PRE_RUN_PROPAGATION_ENABLED = "dku.preRun.propagateSchema.enabled";

	private final FlowRecipe fr;
	
	@Autowired
	private DatasetWritingService datasetWritingService;
	@Autowired
	private RecipesDAO recipesDAO;
	
	public PreRunSchemaPropagationHandler(JobActivity activity, FlowRecipe fr) {
		this.fr = fr;
		// Autowiring in the constructor fills both injected fields, so the handler can be used as
		// soon as it is built.
		SpringUtils.getInstance().autowire(this);
	}
	
	private RecipeSchemaService.RecipeSchemaAutoupdateResult getAutoupdateResultFromBackend(String projectKey, String recipeName) throws Exception {
		APITicketService ticketService = (APITicketService) SpringUtils.getBean(APITicketService.class);
		RecipeSchemaService.RecipeSchemaAutoupdateResult result;

		try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket()) {
			// If the variable is missing or not numeric, parseInt throws NumberFormatException
			// before any request is made.
			int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
			logger.info("Getting schema update result from backend");
			try (TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient("http://127.0.0.1:" + backendPort, null,
					tu.getTicket().getSecret())) {
				// Parameters are passed as alternating name/value entries. autoUpdate "true" asks
				// for the automatically updated recipe.
				result = apiClient.postFormToJSON("/dip/api/tintercom/recipes/get-schema-update-result", RecipeSchemaService.RecipeSchemaAutoupdateResult.class,
						new Object[] { "projectKey", projectKey, "recipeName", recipeName, "autoUpdate", "true" });
			}
		}

		return result;
	}

	public void propagateRecipeUpdateToBackend(String projectKey, String recipeName, SerializedRecipe recipe, String payload) throws Exception {
		logger.info("Propagating update of recipe to backend");

		SerializedRecipe.SerializedRecipeAndPayload recipeAndPayload = new SerializedRecipe.SerializedRecipeAndPayload();
		recipeAndPayload.recipe = recipe;
		recipeAndPayload.payload = payload;
		
		APITicketService ticketService = (APITicketService) SpringUtils.getBean(APITicketService.class);

		try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket()) {
			int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
			logger.info("Propagating recipe update result to backend");
			try (TicketBasedIntercomAPIClient apiClient = new TicketBasedIntercomAPIClient("http://127.0.0.1:" + backendPort, null,
					tu.getTicket().getSecret())) {
				// A PUT of the recipe and payload to the recipe's path in its project; the
				// response body is discarded.
				apiClient.putObject("/dip/publicapi/projects/" + projectKey + "/recipes/" + recipeName, Void.class, recipeAndPayload);
			}
		}
	}

	/**
	 * @return an optional pair containing the updated recipe and payload
	 * @throws Exception
	 */
	public SerializedRecipe.SerializedRecipeAndPayload propagateIfNeeded() throws Exception {
		Job job = JobContext.getCurrentJobObj();
		if (job == null) {
			logger.warn("No job object in context, unexpected. Not propagating schema");
			return null;
		}

		if (!job.def.autoUpdateSchemaBeforeEachRecipeRun) {
			logger.debug("Pre-run schema propagation not enabled in this job");
			return null;
		}
		
		SerializedRecipe recipe = fr.getModel();

		// Any matching property disables propagation, wherever it appears in the list.
		for (AbstractSQLConnection.CustomDatabaseProperty prop : recipe.dkuProperties) {
			if (PRE_RUN_PROPAGATION_ENABLED.equalsIgnoreCase(prop.name) && "false".equalsIgnoreCase(prop.value)) {
				logger.debug("Pre-run schema propagation not enabled in this recipe");
				return null;
			}
		}

		logger.info("Propagating schema of recipe " + recipe.name + " of type " + recipe.type);

		RecipeSchemaService.RecipeSchemaAutoupdateResult updateResult = getAutoupdateResultFromBackend(recipe.projectKey, recipe.name);

		// The method returns early only when both counts are zero. With 2 incompatibilities and no
		// recipe changes, dataset schemas are still updated in step 1, but the method returns null
		// at the end.
		if (updateResult.totalIncompatibilities == 0 && updateResult.recipeChanges.size() == 0) {
			logger.info("No change to do");
			return null;
		}

		// 1. Apply computable changes
		for (RecipeSchemaService.ComputableSchemaAutoupdateResult computableResult : updateResult.computables) {
            logger.infoV("Performing update of schema on computable %s: %s", computableResult.id, JSON.log(computableResult));
			// Only dataset computables are written; any other type is just logged.
			if (computableResult.type == FlowComputable.FCType.DATASET) {
				// Directly write the dataset through the dataset writing service, then propagate to the backend
				DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(recipe.projectKey, computableResult.datasetName);
				logger.info("Writing new schema locally");
				// The schema is written locally first, under the current write transaction's user,
				// then sent on by name.
				datasetWritingService.writeDatasetSchema(TransactionContext.retrieveWrite().getUser(), loc, computableResult.newSchema, false, null);
				logger.info("Writing new schema to backend");
				KernelSession.propagateSchemaToJekOrBackend(loc.getFullName(), computableResult.newSchema);
			}
		}

		// 2. Apply recipe changes
		if (updateResult.recipeChanges.size() > 0) {
            logger.infoV("Performing update of recipe too recipeChanges=%s, updatedRecipe=%s, updatedPayload=%s", JSON.log(updateResult.recipeChanges), JSON.log(updateResult.updatedRecipe), JSON.log(updateResult.updatedPayload));
			// The recipe is saved locally first, then pushed to the backend. Only after both
			// succeed is the in-memory model replaced.
			recipesDAO.save(recipe.projectKey, recipe.name, updateResult.updatedRecipe, updateResult.updatedPayload);

			logger.info("Propagating new recipe to backend");
			propagateRecipeUpdateToBackend(recipe.projectKey, recipe.name, updateResult.updatedRecipe, updateResult.updatedPayload);

			// Later reads of the flow recipe's model see the updated recipe during this run.
			fr.updateModel(updateResult.updatedRecipe);

			SerializedRecipe.SerializedRecipeAndPayload recipeAndPayload = new SerializedRecipe.SerializedRecipeAndPayload();
			recipeAndPayload.recipe = updateResult.updatedRecipe;
			recipeAndPayload.payload = updateResult.updatedPayload;
			// The caller stores this payload, as MultiEngineRecipeRunner.init does through
			// setPayload.
			return recipeAndPayload;
		}
		return null;
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.flow.recipes.prerunpropagate");
}
