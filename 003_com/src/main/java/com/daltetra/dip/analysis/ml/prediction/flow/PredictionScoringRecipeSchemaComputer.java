/*
 * Computes the output schema of a prediction scoring recipe. setPayload parses the scoring
 * parameters, which getSchema_NT hands, with the activity and auth context, to
 * PredictionRecipesBasicService. getSchemasForOutputRole_NT accepts only the "main" role, checks
 * the recipe against its description inside a read transaction, and returns that single schema in
 * a list.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PredictionScoringRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired
    private PredictionRecipesBasicService service;

    @Autowired
    private TransactionService transactionService;

    private TabularPredictionScoringRecipePayloadParams params;

    public PredictionScoringRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        params = JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role)
            throws Exception {
        // Any role other than "main" fails here with an IllegalArgumentException carrying the role
        // received.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
        try (Transaction t = transactionService.beginRead()) {
            // The compliance check runs inside the read transaction, which closes before the
            // schema is computed.
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
        }

        return Lists.newArrayList(getSchema_NT());
    }

    /**
     * Uses params as set by setPayload; before that call the field is null.
     */
    public Schema getSchema_NT() throws Exception {

        return service.getScoringRecipeOutputSchema_NT(activity, params, authCtx);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.analysis.flow");
}
