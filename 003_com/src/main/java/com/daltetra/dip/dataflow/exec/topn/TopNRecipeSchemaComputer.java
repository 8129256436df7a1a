/*
 * Computes the output schemas of a Top N recipe from its input dataset, its params and the engine
 * it would use. setPayload must be called before any schema is asked for, since getSchema reads
 * params.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.TopNRecipeService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TopNRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    @Autowired private TopNRecipeService service;
    @Autowired private VisualSQLRecipesBaseService visualRecipesService;
    @Autowired private TransactionService transactionService;
    private TopNRecipePayloadParams params;

    public TopNRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    public void setPayload(String payload) {
        this.params = service.loadParams(payload, recipe);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        Preconditions.checkArgument(ArrayUtils.contains(new String[] {"main", "rejects"}, role), "Recipe only has output roles 'main' or 'rejects', got: " + role);
        try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            if (role.equals("rejects") && recipe.getOutputsForRole(role).isEmpty()) {
                return Lists.newArrayList();
            }
            return Lists.newArrayList(getSchema());
        }
    }
    
    /**
     * Works from the dataset bound to the single "main" input. The engine is picked from
     * params.engineType, and whether column names are lower-cased depends on that engine. The
     * service then builds the output schema with the name overrides applied.
     */
    public Schema getSchema() throws Exception {
        AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
        Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
        boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        return service.getOutputSchemaAfterOverride(inputDataset, params, lowerCase);
    }
}
