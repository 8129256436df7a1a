/*
 * Works out the output schema of an upsert recipe and auto-updates its upsert keys when input
 * columns disappear. The recipe parameters are held in a field that setPayload or setParams must
 * fill before either public method runs, because both read it. updateRecipe_NT reads the input
 * dataset's schema, adds the computed columns and drops keys whose column no longer exists,
 * reporting each removal. getSchemasForOutputRole_NT validates the recipe, then passes the input
 * dataset, the parameters and engine-dependent naming rules to the upsert service.
 */
package com.daltetra.dip.dataflow.exec.upsert;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.upsert.UpsertRecipePayloadParams.UpsertKey;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService.SQLBasedEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService.RecipeSchemaAutoupdateResult;
import com.daltetra.dip.server.recipes.UpsertRecipeService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UpsertRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
	@Autowired private UpsertRecipeService service;
	@Autowired private VisualSQLRecipesBaseService visualRecipesService;
	@Autowired private TransactionService transactionService;
	
	/**
	 * Shared between both public methods and changed in place by updateRecipe_NT, so a later
	 * schema computation on the same instance sees the pruned keys.
	 */
	private UpsertRecipePayloadParams params;
	
	public UpsertRecipeSchemaComputer(AuthCtx authCtx, JobActivity outputActivity) {
		super(authCtx, outputActivity);
	}

	@Override
	public void setPayload(String payload) {
		params = service.loadParams(payload, recipe);
	}
	
	public void setParams(UpsertRecipePayloadParams params) {
		this.params = params;
	}
	
	public static class UpsertRecipeUpdateOptions {
		/**
		 * Used as is when no options object is passed.
		 */
		public boolean removeMissingKeys = true;
	}
	
	@Override
	public boolean canUpdateRecipe() {
		return true;
	}
	
	@Override
	public RecipeSchemaAutoupdateResult updateRecipe_NT(JsonObject optionsObj) throws Exception {
		logger.info("update recipe options=" + JSON.log(optionsObj));
		UpsertRecipeUpdateOptions options = optionsObj == null? new UpsertRecipeUpdateOptions() : JSON.parse(optionsObj, UpsertRecipeUpdateOptions.class);
		RecipeSchemaAutoupdateResult ret = new RecipeSchemaAutoupdateResult();
		Schema inputSchema;
		// The transaction covers only the dataset lookup; the schema is kept and the merge below
		// runs after it closes.
		try(Transaction t = transactionService.beginRead()) {
			AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
			Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);
			inputSchema = inputDataset.getSchema();
		}
		// Keyed by exact column name, so a computed column replaces an input column of the same
		// name. For example, input column "a" of a string type plus computed column "a" of type
		// int leaves "a" as int.
		Map<String, SchemaColumn> columns = Maps.newHashMap();
		for (SchemaColumn c : inputSchema.columns) {
			columns.put(c.getName(), c);
		}
		for (ComputedColumn cc : params.computedColumns) {
			columns.put(cc.name, new SchemaColumn(cc.name, Type.forName(cc.type)));
		}
		if (options.removeMissingKeys) {
			List<UpsertKey> keyToRemove = Lists.newArrayList();
			for (UpsertKey key : params.keys ) {
				// A key survives only if its column name matches exactly, with case taken into
				// account, either an input column or a computed column.
				if (!columns.containsKey(key.column)) {
					keyToRemove.add(key);
				}
			}
			logger.info("found " + keyToRemove.size() + " keys to remove");
			// Removal is collected first and applied afterwards so that params.keys is not changed
			// while it is being iterated.
			params.keys.removeAll(keyToRemove);
			
			for (UpsertKey key : keyToRemove) {
				ret.recipeChanges.add(String.format("Removed upsert key %s", key.column));
			}
		}
		// The updated recipe and payload are filled in only when something changed; otherwise the
		// result carries no update.
		if (!ret.recipeChanges.isEmpty()) {
			ret.updatedRecipe = recipe;
			ret.updatedPayload = JSON.pretty(params);
		}
		return ret;
	}
	
	@Override
	public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
		// Any role other than "main" throws IllegalArgumentException before a transaction is
		// opened.
		Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
		try(Transaction t = transactionService.beginRead()) {
			recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
			return Lists.newArrayList(getSchema());
		}
	}

	private Schema getSchema() throws Exception {
		AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
		Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);
		
		// The selected engine decides whether column names are lower-cased and which SQL dialect
		// applies. A null dialect passes null as the identifier length limit.
		SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
		boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
		SQLDialect dialect = visualRecipesService.getDialect(authCtx, activity, selectedEngine);
		return service.getOutputSchemaAfterOverride(inputDataset, params, lowerCase, dialect == null ? null : dialect.getIdentifiersMaxLength());
	}
	/**
	 * All log lines from this class go to the "dip.upsert.schema" category.
	 */
	private static Logger logger = Logger.getLogger("dip.upsert.schema");
}
