/*
 * Computes output schemas for a split recipe. The non-transactional entry opens a read transaction
 * and delegates to the transactional method, which checks the role, validates the recipe against
 * its descriptor and returns one schema per output. The schema comes from the single main input
 * dataset and the parsed params. Column names are lowercased when the fast engine status picks
 * Hive or Impala. setPayload must be called first, because both params and the raw payload feed
 * the computation.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.SplitRecipeService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SplitRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired private SplitRecipeService service;
    @Autowired private TransactionService transactionService;

    private SplitRecipePayloadParams params;
    private String payload;

    public SplitRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        this.payload = payload;
        // Parsed params are kept beside the raw payload: the output schema uses params, while the
        // engine status reads the raw payload.
        params = service.loadParams(payload, activity, recipe.projectKey);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            return getSchemasForOutputRole_T(role);
        }
    }

    public List<Schema> getSchemasForOutputRole_T(String role) throws Exception {
        // Only the "main" role exists; any other role raises IllegalArgumentException before any
        // validation runs.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);

        recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);

        Schema schema = getSchema();
        List<Schema> ret = new ArrayList<Schema>();
        // Every output gets its own Schema object built from the same computed schema, so three
        // outputs give three equal schemas and zero outputs give an empty list.
        for (int i = 0; i < recipe.getOutputsForRole(role).size(); i++) {
            ret.add(new Schema(schema));
        }
        return ret;
    }

    private Schema getSchema() throws Exception {
        // Exactly one "main" input is expected, and its dataset must exist or getMandatory fails.
        AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
        Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);

        // Column names are lowercased when the selected engine is Hive or Impala
        SplitRecipeStatusComputer sc = new SplitRecipeStatusComputer(recipe, payload);
        RecipeStatus status = sc.fastStatusIgnorePartitions(authCtx);
        // Any other engine type leaves column names as they are.
        boolean lowerCase = "HIVE".equals(status.selectedEngine.type) || "IMPALA".equals(status.selectedEngine.type);

        return service.getOutputSchema(inputDataset, params, lowerCase);
    }

}
