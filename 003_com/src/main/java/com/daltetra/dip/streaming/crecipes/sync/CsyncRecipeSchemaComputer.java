/*
 * Computes the output schema of a sync recipe for the "main" role inside a read transaction. After
 * the role and compliance checks it loads the input streaming endpoint. If the output location
 * resolves to an endpoint, it returns a deep copy of the source schema. Otherwise it copies the
 * schema onto the output dataset and returns that dataset's schema.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class CsyncRecipeSchemaComputer extends RecipeSchemaComputer {
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private StreamingEndpointsDAO streamingEndpointsDAO;
    
    public CsyncRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public boolean computesDiffItself() {
        return false;
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Any role other than "main" fails with IllegalArgumentException before any lookup or
            // compliance check.
            Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            return Lists.newArrayList(getSchema());
        }
    }

    private Schema getSchema() throws Exception {
        CSyncRecipeParams syncParams = (CSyncRecipeParams) recipe.params;
        AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
        AnyLoc outputLoc = recipe.getSingleOutput("main").getLoc(recipe.projectKey);

        // The input is looked up only as a streaming endpoint, and getMandatory makes a missing
        // source fail the computation.
        StreamingEndpoint source = streamingEndpointsDAO.getMandatory(inputLoc);
        // The output is probed as an endpoint first. The deep copy keeps the returned schema from
        // sharing objects with the loaded source endpoint.
        if (streamingEndpointsDAO.getOrNull(outputLoc) != null) {
            return (Schema) JSON.deepCopy(source.schema);
        }
        // Since no endpoint exists at the output location, it must resolve to a dataset. The
        // schema returned is the one read back from that dataset after copySchema.
        Dataset outputDataset = datasetAccessService.getMandatory(outputLoc);
        ManagedDatasetsHelper.copySchema(authCtx, source.schema, outputDataset);
        return outputDataset.getSchema();
    }
}
