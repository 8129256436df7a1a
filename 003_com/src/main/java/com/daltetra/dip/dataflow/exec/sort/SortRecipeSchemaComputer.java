/*
 * Computes the output schema of the Sort recipe from its payload and its single input dataset.
 * setPayload parses the payload into params and must run before any schema request.
 * getSchemasForOutputRole_NT validates the recipe inside a read transaction and wraps getSchema.
 * getSchema resolves the input dataset and selects an engine from the params. That engine decides
 * whether column names are lowercased before the service applies the output name overrides.
 */
package com.daltetra.dip.dataflow.exec.sort;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.SortRecipeService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SortRecipeSchemaComputer
    extends RecipeSchemaComputer
    implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired private SortRecipeService service;
    @Autowired private VisualSQLRecipesBaseService visualRecipesService;
    @Autowired private TransactionService transactionService;

    private SortRecipePayloadParams params;

    public SortRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        this.params = service.loadParams(payload, recipe);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Only the 'main' role exists. Any other role throws IllegalArgumentException before a
        // transaction is opened.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);

        // The read transaction stays open across both the compliance check and the schema
        // computation.
        try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            return Lists.newArrayList(getSchema());
        }
    }

    /**
     * Computes the full schema of the output.
     */
    public Schema getSchema() throws Exception {
        AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
        Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);

        // The engine is resolved only to learn whether it forces lowercase column names. The
        // returned schema depends on that flag.
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
        boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        return service.getOutputSchemaAfterOverride(inputDataset, params, lowerCase);
    }
}
