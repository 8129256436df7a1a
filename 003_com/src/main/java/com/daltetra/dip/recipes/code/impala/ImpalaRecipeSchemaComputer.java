/*
 * Computes an Impala SQL recipe's output schema by validating the query payload with an Impala
 * query tester and returning the schema result it produces. If no schema is produced, it throws an
 * error naming the first failing validation stage. setPayload must run before
 * getAutoupdateResult_NT, which reads the stored query.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryRecipeTester;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

public class ImpalaRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    public ImpalaRecipeSchemaComputer(AuthCtx authCtx, JobActivity parentActivity) {
        super(authCtx, parentActivity);

    }

    private ImpalaQueryRecipeTester impalaQueryTestService = new ImpalaQueryRecipeTester();

    @Override
    public boolean computesDiffItself() {
        return true;
    }

    private String query;

    @Override
    public void setPayload(String payload) {
        // The query is stored as given and stays null until this is called.
        this.query = payload;
    }

    @Override
    public RecipeSchemaService.RecipeSchemaAutoupdateResult getAutoupdateResult_NT() throws Exception {

        // call() runs the validation immediately, and its result is cast to the SQL validation
        // result type.
        AbstractSQLQueryRecipeTester.SQLQueryValidationResult vr = (AbstractSQLQueryRecipeTester.SQLQueryValidationResult) impalaQueryTestService.startValidate_NT(recipe, query, /* resetSchemas */ false, null, authCtx).call();
        // A missing schema means validation failed; the stages are checked in order (config,
        // driver, connection, fatal messages), so the earliest failing one is reported.
        if (vr.schemaResult == null) {
            if (!vr.configOK) {
                throw ErrorContext.iaef("Failed to validate: %s", vr.configErrorMessage);
            } else if (!vr.driverOK) {
                throw ErrorContext.iaef("Failed to validate: %s", vr.driverErrorMsg);
            } else if (!vr.connectionOK) {
                throw ErrorContext.iaef("Failed to validate: %s", vr.connectionErrorMsg);
            } else if (vr.messages.anyFatal()) {
                throw ErrorContext.iaef("Failed to validate: %s", vr.messages.firstFatal());
            }
            // Reached when every stage passed and there is no fatal message, yet no schema was
            // produced.
            throw ErrorContext.iae("Failed to validate: unknown error");
        }
        return vr.schemaResult;
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.impala.schema.computer");
}
