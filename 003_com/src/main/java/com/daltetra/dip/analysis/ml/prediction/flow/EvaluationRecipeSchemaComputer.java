/*
 * Computes the output schemas of an evaluation recipe, for each output role. setPayload must be
 * called before any schema request, because every later step reads the parsed params. For the
 * "main" role it first checks the recipe against its description inside a read transaction. It
 * then takes the base schema from PredictionRecipesBasicService and appends error or correctness
 * columns for the requested outputs, with one set of columns per target for multi-target
 * regression. The "metrics" role is handed to the same service, and any other role gets an empty
 * list.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetRegressionPredictionCoreParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EvaluationRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
	@Autowired
	private PredictionRecipesBasicService service;
	@Autowired
	private TransactionService transactionService;
	/**
	 * Null until setPayload parses the payload.
	 */
	private EvaluationRecipePayloadParams params;
	
	public EvaluationRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		super(authCtx, activity);
	}

	@Override
	public void setPayload(String payload) {
		params = JSON.parse(payload, EvaluationRecipePayloadParams.class);
	}
	
	@Override
	public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // role must be non-null. The main schema, with the compliance check before it, is computed
        // even when the recipe has no "main" output; the result is then dropped.
        if (role.equals("main")) {
	        // The transaction is closed by try-with-resources right after the compliance check, so
	        // building the schema runs outside it.
	        try (Transaction t = transactionService.beginRead()) {
			    recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
		    }
            Schema mainSchema = getMainSchema_NT();
			return recipe.getOutputsForRole("main").isEmpty() ? Collections.emptyList() : Lists.newArrayList(mainSchema);
        } else if ("metrics".equals(role)) {
        	return recipe.getOutputsForRole("metrics").isEmpty() ? Lists.newArrayList() : Lists.newArrayList(getMetricsSchema());
        }
        return Lists.newArrayList();
	}

	private Schema getMainSchema_NT() throws Exception {
		Schema schema = service.getEvaluationRecipeOutputSchema_NT(activity, params, authCtx);

		// When performance is not computed, the service schema is returned unchanged and no error
		// columns are added.
		if (params.dontComputePerformance){
			return schema;
		}

		// A null outputs list is treated as empty, which adds no columns.
		List<String> outputs = params.outputs == null ? Collections.emptyList() : params.outputs;
		if (PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION == params.predictionType) {
			addMultiTargetOutputColumns_NT(schema, outputs);
		} else {
			addSingleTargetOutputColumns_NT(outputs, schema);
		}

		return schema;
	}

	/**
	 * Columns are appended in this fixed order, not in the order of outputs. For example,
	 * ["prediction_correct", "error"] yields "error" DOUBLE, then "prediction_correct" BOOLEAN.
	 */
	private void addSingleTargetOutputColumns_NT(List<String> outputs, Schema schema) {
		if (outputs.contains("error")) {
			schema.addColumn("error", Type.DOUBLE);
		}
		if (outputs.contains("error_decile")) {
			schema.addColumn("error_decile", Type.SMALLINT);
		}
		if (outputs.contains("abs_error_decile")) {
			schema.addColumn("abs_error_decile", Type.SMALLINT);
		}
		if (outputs.contains("relative_error")) {
			schema.addColumn("relative_error", Type.DOUBLE);
		}

		if (outputs.contains("prediction_correct")) {
			schema.addColumn("prediction_correct", Type.BOOLEAN);
		}
	}

	/**
	 * Columns are grouped by target. For example, targets ["a", "b"] with outputs error and
	 * relative_error give error_a, relative_error_a, error_b, relative_error_b. prediction_correct
	 * is not handled in this path.
	 */
	private void addMultiTargetOutputColumns_NT(Schema schema, List<String> outputs) throws Exception {
		List<String> multiTargetVariables = getMultiTargetVariables_NT();
		for (String target : multiTargetVariables) {
			if (outputs.contains("error")) {
				schema.addColumn(new SchemaColumn("error_" + target, Type.DOUBLE));
			}
			if (outputs.contains("error_decile")) {
				schema.addColumn(new SchemaColumn("error_decile_" + target, Type.SMALLINT));
			}
			if (outputs.contains("abs_error_decile")) {
				schema.addColumn(new SchemaColumn("abs_error_decile_" + target, Type.SMALLINT));
			}
			if (outputs.contains("relative_error")) {
				schema.addColumn(new SchemaColumn("relative_error_" + target, Type.DOUBLE));
			}
		}
	}

	/**
	 * The version is chosen in the same way as for evaluation: the service resolves an override
	 * from the project key and params, and SavedModelVersionValidator picks the version to use.
	 * The cast assumes that version has multi-target regression core params; otherwise it throws
	 * ClassCastException.
	 */
	private List<String> getMultiTargetVariables_NT() throws Exception {
		SavedModel sm = PredictionRecipesBasicService.getSavedModel(activity);
		String versionIdOverride = service.resolveVersionIdOverrideEvaluationRecipe(recipe.getProjectKey(), params);
		String versionId = SavedModelVersionValidator.getModelVersionToUse(sm, versionIdOverride);

		FullModelId fmi = new FullModelId(sm.projectKey, sm.id, versionId);

		return ((ResolvedMultiTargetRegressionPredictionCoreParams) fmi.getResolvedCoreParams()).multi_target_variables;
	}

	private Schema getMetricsSchema() throws Exception {
		return service.getEvaluationRecipeMetricsSchema_NT(activity, params, authCtx);
	}

	static DKULogger logger = DKULogger.getLogger("dku.analysis.flow");
}
