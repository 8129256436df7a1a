/*
 * Computes the output schema of the stats-test recipe. setPayload must run first, since the column
 * list depends on the parsed payload. Only the "main" role is accepted, and before the schema is
 * returned the recipe is checked against its description inside a read transaction.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class StatsTestRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired
    private TransactionService transactionService;
    private StatsTestRecipePayloadParams<?> payloadParams;

    public StatsTestRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        // Precondition for getOutputSchema, which reads payloadParams without a null check.
        this.payloadParams = JSON.parse(payload, StatsTestRecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Any role other than "main" is rejected with an IllegalArgumentException before any
        // transaction is opened.
        if (!"main".equals(role)) {
            throw new IllegalArgumentException(String.format("Only the role '%s' is supported, got '%s'", "main", role));
        }
        // The try-with-resources closes the read transaction even when the compliance check
        // throws.
        try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
        }

        return Collections.singletonList(getOutputSchema());
    }

    /**
     * Example: a payload without alternatives and without timestamp gives six fixed columns (test,
     * split_mode, split_by, split_value, warnings, errors) plus the payload's own columns;
     * alternatives add two and the timestamp adds one more.
     */
    public Schema getOutputSchema() {
        List<SchemaColumn> columns = new ArrayList<>();
        columns.add(new SchemaColumn("test", Type.STRING));
        if (payloadParams instanceof StatsTestRecipePayloadParamsWithAlternativeHypothesis) {
            columns.add(new SchemaColumn("alternative_hypothesis", Type.STRING));
            columns.add(new SchemaColumn("alternative_hypothesis_explanation", Type.STRING));
        }
        columns.add(new SchemaColumn("split_mode", Type.STRING));
        columns.add(new SchemaColumn("split_by", Type.STRING));
        columns.add(new SchemaColumn("split_value", Type.STRING));
        columns.addAll(payloadParams.getSchemaColumns());

        columns.add(new SchemaColumn("warnings", Type.STRING));
        columns.add(new SchemaColumn("errors", Type.STRING));
        // Must match the runner, which writes computation_timestamp only when the same flag is
        // set.
        if (payloadParams.addComputationTimestamp) {
            SchemaColumn sc = new SchemaColumn("computation_timestamp", Type.DATE);
            columns.add(sc);
        }

        return new Schema(columns, false);
    }
}
