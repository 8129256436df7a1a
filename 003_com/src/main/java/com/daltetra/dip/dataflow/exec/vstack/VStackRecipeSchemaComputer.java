/*
 * Computes the stack recipe's output schema. Params must be supplied first, either parsed through
 * setPayload or given through setParams, because getSchema reads them directly. getSchema picks
 * the engine, asks whether column names must be lower-cased for that engine, and lets the service
 * build the schema. The role-based entry point wraps this in a read transaction after checking the
 * role and the recipe's compliance with its description.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class VStackRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired
    private VStackRecipeService service;
    @Autowired
    private VisualSQLRecipesBaseService visualRecipesService;
    @Autowired
    private TransactionService transactionService;

    private VStackRecipePayloadParams params;

    public VStackRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        // Parses against this schema computer's recipe, so the recipe must be set before this
        // call.
        this.params = service.loadParams(payload, this.recipe);
    }

    public VStackRecipePayloadParams getParams() {
        return this.params;
    }

    public void setParams(VStackRecipePayloadParams params) {
        this.params = params;
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // try-with-resources closes the read transaction even when a check or the schema
        // computation throws.
        try(Transaction t = transactionService.beginRead()) {
            // Any role other than "main" fails with IllegalArgumentException.
            Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            return Lists.newArrayList(getSchema());
        }
    }

    public Schema getSchema() throws Exception {
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
        // Lower-casing depends on the chosen engine, so one payload can give different column
        // names under different engines.
        boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        return service.getOutputSchema(activity, params, lowerCase);
    }
}
