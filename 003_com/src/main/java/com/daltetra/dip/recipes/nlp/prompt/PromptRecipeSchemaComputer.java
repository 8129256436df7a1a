/*
 * Builds the output schema of the prompt recipe, with "main" as its only output role. setPayload
 * must run first, because the schema method reads the parsed payload to decide whether the
 * raw-query column is added. When the "main" input role has items, the input dataset's schema is
 * fetched inside a read transaction and the LLM columns are appended to it. Otherwise the columns
 * go into an empty schema.
 */
package com.daltetra.dip.recipes.nlp.prompt;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PromptRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired
    private TransactionService transactionService;

    /**
     * Set only by setPayload. It must be non-null before getSchemasForOutputRole_NT runs.
     */
    private PromptRecipePayloadParams desc;

    /**
     * The string in each constant is the column name written into the output schema. All five
     * columns are strings.
     */
    public enum PromptRecipeColumn {
    	LLM_OUTPUT("llm_output", Type.STRING),
		LLM_VALIDATION_STATUS("llm_validation_status", Type.STRING),
    	LLM_RAW_QUERY("llm_raw_query", Type.STRING),
		LLM_RAW_OUTPUT("llm_raw_response", Type.STRING),
		LLM_ERROR_MSG("llm_error_message", Type.STRING);

    	public final String name;
        final Type type;

		PromptRecipeColumn(String name, Type type) {
			this.name = name;
			this.type = type;
		}
    }

    public PromptRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
    	this.desc = JSON.parse(payload, PromptRecipePayloadParams.class);
    }

	@Override
	public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
		// A role other than "main" fails here, before any schema work is done.
		Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
    	Schema schema = new Schema();

    	// do we need to copy the "passthrough" columns from the input schema?
    	if(!recipe.getInputsUnsafe().get(role).items.isEmpty()) {
			schema = getInputSchemaCopy();
		}
		// Add the desired output columns
		for (PromptRecipeColumn column : List.of(PromptRecipeColumn.LLM_OUTPUT, PromptRecipeColumn.LLM_VALIDATION_STATUS, PromptRecipeColumn.LLM_RAW_OUTPUT, PromptRecipeColumn.LLM_ERROR_MSG)){
			schema.withColumn(column.name, column.type);
		}
        // A null rawQueryOutputMode is not equal to NONE, so it also adds the raw-query column.
        if (!RawQueryOutputMode.NONE.equals(desc.rawQueryOutputMode)) {
			schema.withColumn(PromptRecipeColumn.LLM_RAW_QUERY.name, PromptRecipeColumn.LLM_RAW_QUERY.type);
		}
		return Collections.singletonList(schema);
	}

	private Schema getInputSchemaCopy() throws Exception {
		Dataset inputDataset;
		// The recipe is validated and its single "main" input is resolved under one read
		// transaction. The schema is read after that transaction has closed.
		try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
			AnyLoc inputDatasetLoc = recipe.getSingleInput("main").getLoc(recipe.getProjectKey());
            inputDataset = datasetAccessService.getMandatoryUnsafe(inputDatasetLoc);
        }
        return inputDataset.getSchema().getCopy();
	}
}
