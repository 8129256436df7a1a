/*
 * Computes the update recipe's output schema from its main input dataset, its main output dataset
 * and two flags in the recipe params. getSchemasForOutputRole_NT opens a read transaction, accepts
 * only the 'main' role and checks the recipe against its description before delegating to
 * getSchema. The runner also calls getSchema directly to set its main output schema.
 */
package com.daltetra.dip.dataflow.exec.update;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class UpdateRecipeSchemaComputer extends RecipeSchemaComputer {

    @Autowired
    private TransactionService transactionService;
    
    
    
    public UpdateRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            return Lists.newArrayList(getSchema());
        }
    }
    
    public Schema getSchema() throws Exception {
        AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
        Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);
        
        AnyLoc outputLoc = recipe.getSingleOutput("main").getLoc(recipe.projectKey);
        // Both datasets are fetched with getMandatory, so the output dataset must already exist,
        // as it does once the creator has saved it.
        Dataset outputDataset = datasetAccessService.getMandatory(outputLoc);
        
        // The params are not null-checked here; the runner has already rejected null params in
        // init before it calls getSchema.
        UpdateRecipeParams params = RecipeRegistry.getParamsAs(this.activity, UpdateRecipeParams.class);
        
        Schema schema;
        // The two flags select one of four cases. With input columns a,b and output columns b,c:
        // both flags true gives a,b; both false gives b,c; delete only gives the intersection b;
        // add only gives a union that covers a, b and c.
        if(params.deleteMissingCols && params.addMissingCols) {
            // Only input columns
            schema = inputDataset.getSchema();
        } else if (!params.deleteMissingCols && !params.addMissingCols) {
            // Only output columns
            schema = outputDataset.getSchema();
        } else if(params.deleteMissingCols && !params.addMissingCols) {
            // Intersect
            schema = SchemaUtils.intersect(inputDataset.getSchema(),
                                           outputDataset.getSchema());
        } else {
            // Union
            schema = SchemaUtils.union(inputDataset.getSchema(),
                                       outputDataset.getSchema());
        }
        return schema;
    }
    static DKULogger logger = DKULogger.getLogger("update");
}
