/*
 * Computes the output schema of a sync recipe's single "main" role. Within a read transaction it
 * checks the role and the recipe's compliance, then derives the schema. If the params are null or
 * the schema mode is free, computation is refused with DontWantToCompute. In strict mode the input
 * schema is reused: it is deep-copied for a streaming endpoint output, or copied into the output
 * dataset, lowercased when the engine is Hive or Impala.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SyncRecipeSchemaComputer extends RecipeSchemaComputer {
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private StreamingEndpointsDAO streamingEndpointsDAO;

	public SyncRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		super(authCtx, activity);
	}

	@Override
	public boolean computesDiffItself() {
		return false;
	}

	@Override
	public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			// Any role other than "main" fails with IllegalArgumentException.
			Preconditions.checkArgument(role.equals("main"),
					"Recipe only has output role 'main', got: " + role);

			recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
			return Lists.newArrayList(getSchema());
		}
	}

	private Schema getSchema() throws Exception {
		SyncRecipeParams syncParams = (SyncRecipeParams) recipe.params;
		// Missing params are treated the same as the free-schema mode.
		if (syncParams == null) {
			throw new DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_WITH_RECIPE_CONFIG,
					"Sync recipe is in 'free output schema' mode");
		}
		switch (syncParams.schemaMode) {
		case FREE_SCHEMA_NAME_BASED:
			throw new DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_WITH_RECIPE_CONFIG,
					"Sync recipe is in 'free output schema' mode");
		case STRICT_SYNC:
			SyncRecipeStatusComputer sc = new SyncRecipeStatusComputer(recipe, null);

			// The engine is chosen ignoring partitions; only its type matters here, for the
			// lowercasing decision.
			String selectedEngineType = sc.fastStatusIgnorePartitions(authCtx).selectedEngine.type;
			AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
			Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);

			AnyLoc outputLoc = recipe.getSingleOutput("main").getLoc(recipe.projectKey);
			// A streaming endpoint at the output location takes precedence over a dataset lookup.
			if (streamingEndpointsDAO.getOrNull(outputLoc) != null) {
				// A deep copy, so changes to the returned schema do not touch the input dataset's
				// schema.
				return (Schema) JSON.deepCopy(inputDataset.getSchema());
			} else {
				Dataset outputDataset = datasetAccessService.getMandatory(outputLoc);
				// The input schema is copied onto the output dataset object and then read back, so
				// the result is in the output dataset's own form.
				ManagedDatasetsHelper.copySchema(authCtx, inputDataset.getSchema(), outputDataset);
				Schema outputSchema = outputDataset.getSchema();
				// Hive and Impala engines get a lowercased output schema
				if ("HIVE".equals(selectedEngineType)
						|| "IMPALA".equals(selectedEngineType)) {
					outputSchema = SchemaUtils.lowerCase(outputSchema);
				}
				return outputSchema;
			}
		}
		// Reached only for a schema mode that neither case handles.
		throw new Error("unreachable");
	}
}
