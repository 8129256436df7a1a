/*
 * Computes the output schema of a sampling recipe for its only output role, "main". The
 * constructor autowires itself through Spring because SamplingRecipeMeta builds it with new.
 * Inside a read transaction it checks the role and recipe compliance, then takes the output schema
 * from the status computer. The payload passed to that computer is whatever setPayload stored, or
 * null if it was never called.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SamplingRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired
    private TransactionService transactionService;

    private String payload;

    public SamplingRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Any role but "main" throws IllegalArgumentException; try-with-resources still closes
            // the transaction.
            Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            return Lists.newArrayList(getSchema());
        }
    }

    private Schema getSchema() throws Exception {
        // The same status computer the runner uses, ignoring partitions, so both see the same
        // engine and schema logic.
        SamplingRecipeStatusComputer sc = new SamplingRecipeStatusComputer(recipe, payload);
        SamplingRecipeStatusComputer.SamplingRecipeStatus status = sc.fastStatusIgnorePartitions(authCtx);
        return status.outputSchema;
    }
}
