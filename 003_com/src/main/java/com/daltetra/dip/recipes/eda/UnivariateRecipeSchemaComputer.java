/*
 * Builds the output schema of the univariate recipe: ten string columns that describe each
 * statistic row, plus a date column when the JSON payload asks for a computation timestamp.
 * setPayload must run before getOutputSchema or getSchemasForOutputRole_NT, because the schema is
 * read from the parsed payload. getSchemasForOutputRole_NT also accepts only the "main" output
 * role, and it checks the recipe against its description inside a read transaction before it
 * returns the single schema.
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

public class UnivariateRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    @Autowired
    private TransactionService transactionService;

    private UnivariateRecipePayloadParams payloadParams;

    public UnivariateRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        this.payloadParams = JSON.parse(payload, UnivariateRecipePayloadParams.class);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Calling equals on the literal means a null role does not raise a NullPointerException;
        // it falls through to the IllegalArgumentException like any other role that is not "main".
        if (!"main".equals(role)) {
            throw new IllegalArgumentException(
                        String.format("Only the role '%s' is supported, got '%s'", "main", role));
        }
        // The read transaction is held only for the compliance check. Try-with-resources closes it
        // even when the check throws, and this happens before the schema is built.
        try (Transaction t = transactionService.beginRead()) {
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
        }
        return Collections.singletonList(getOutputSchema());
    }

    public Schema getOutputSchema() {
        List<SchemaColumn> columns = new ArrayList<>();
        columns.add(new SchemaColumn("variable", Type.STRING));
        columns.add(new SchemaColumn("split_mode", Type.STRING));
        columns.add(new SchemaColumn("split_by", Type.STRING));
        columns.add(new SchemaColumn("split_value", Type.STRING));
        columns.add(new SchemaColumn("origin", Type.STRING));
        columns.add(new SchemaColumn("statistic_type", Type.STRING));
        columns.add(new SchemaColumn("key", Type.STRING));
        columns.add(new SchemaColumn("value", Type.STRING));
        columns.add(new SchemaColumn("warnings", Type.STRING));
        columns.add(new SchemaColumn("errors", Type.STRING));
        // This dereferences payloadParams, so setPayload must have been called first. With the
        // flag set the schema has eleven columns; without it, ten.
        if (payloadParams.addComputationTimestamp) {
            var sc = new SchemaColumn("computation_timestamp", Type.DATE);
            columns.add(sc);
        }
        return new Schema(columns, false);
    }
}
