/*
 * Computes the output schema of a SQL query recipe by validating the query passed in as payload,
 * so setPayload must be called before getAutoupdateResult_NT. The validation runs synchronously
 * through a SQLQueryRecipeTester. Its schema result is returned as is, and a missing schema is
 * turned into an error that carries the first fatal message.
 */
package com.daltetra.dip.recipes.code.sql;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

public class SQLQueryRecipeSchemaComputer extends RecipeSchemaComputer 
    implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    private String query;
    
    public SQLQueryRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        this.query = payload;
    }

    @Override
    public boolean computesDiffItself() {
        return true;
    }

    @Override
    public RecipeSchemaService.RecipeSchemaAutoupdateResult getAutoupdateResult_NT() throws Exception {
        SQLQueryRecipeTester tester = new SQLQueryRecipeTester();
        // startValidate_NT returns a callable, and call() runs it on the current thread. The cast
        // relies on the tester returning a SQLQueryValidationResult.
        AbstractSQLQueryRecipeTester.SQLQueryValidationResult validationResult = (AbstractSQLQueryRecipeTester.SQLQueryValidationResult)tester.startValidate_NT(recipe, query, false, null, authCtx).call();
        // A null schema result means validation failed. The assertion expects at least one fatal
        // message in that case.
        if (validationResult.schemaResult == null) {
            assert(validationResult.messages.anyFatal());
            throw ErrorContext.iaef("Failed to compute output schema: %s", validationResult.messages.firstFatal());
        }
        return validationResult.schemaResult;
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.sqlquery.schema.computer");
}
