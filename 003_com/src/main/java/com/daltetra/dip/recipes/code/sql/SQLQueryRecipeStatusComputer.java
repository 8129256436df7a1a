/*
 * Computes the editor status of an SQL query recipe. Cheap structural checks run first inside a
 * read transaction. When a request is present, the tester then validates or runs the query, and
 * its schema, variables, substituted code, messages and run result are copied onto that status.
 * Any exception becomes a fatal top-level message on the returned status instead of propagating.
 */
package com.daltetra.dip.recipes.code.sql;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SQLQueryRecipeStatusComputer extends RecipeStatusComputer {
	private static DKULogger logger = DKULogger.getLogger("dku.recipes.sql.validation");

    @Autowired private TransactionService transactionService;

    public static class SQLQueryRecipeStatusRequest extends CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest {
        /**
         * Passed to startValidate_NT to choose between validation alone and actually running the
         * query.
         */
        public boolean run;
    }

    public static class SQLQueryRecipeStatus extends CodeBasedRecipeStatus {
        public RecipeSchemaService.RecipeSchemaAutoupdateResult schemaResult;
        public QueryRunResult runResult;
    }

    public SQLQueryRecipeStatusComputer(SerializedRecipe serializedRecipe, String payload) {
        super(serializedRecipe, payload);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String data) {
        SQLQueryRecipeStatusRequest request = JSON.parse(data, SQLQueryRecipeStatusRequest.class);

        SQLQueryRecipeStatus ret = null;

        try {
            try (Transaction transaction = transactionService.beginRead()) {
                // The read transaction covers only the structural checks and is closed before the
                // slower validation starts.
                ret = fastStatusIgnorePartitions(authCtx);
            }

            // With a null request, only the fast status is returned.
            if (request != null) {
                AbstractSQLQueryRecipeTester.SQLQueryValidationResult res = (AbstractSQLQueryRecipeTester.SQLQueryValidationResult) createTester().startValidate_NT(recipe, payload, request.run, request.targetPartitionSpec, authCtx).call();

                ret.schemaResult = res.schemaResult;
                ret.substitutionVariables = res.substitutionVariables;
                // Example: if substitution leaves the text equal to the payload, or yields blank
                // text, substitutedCode stays unset.
                if(StringUtils.isNotBlank(res.substitutedQuery) && !res.substitutedQuery.equals(payload)) {
                    ret.substitutedCode = res.substitutedQuery;
                }
                ret.topLevelMessages.mergeFrom(res.messages);

                ret.runResult = res.runResult;
            }
        } catch (Exception e) {
            logger.error("Failed to validate SQL recipe", e);
            InfoMessage err = InfoMessage.fatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to validate SQL recipe: " + ExceptionUtils.getMessageWithCauses(e));
            // ret is still null if the fast check itself failed, so a fresh status is created just
            // to carry the error.
            if (ret == null) {
                ret = new SQLQueryRecipeStatus();
            }
            ret.topLevelMessages.addMessage(err);
        }
        return ret;
    }

    @VisibleForTesting
    protected SQLQueryRecipeTester createTester() {
        return new SQLQueryRecipeTester();
    }

    @Override
    public SQLQueryRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        SQLQueryRecipeStatus ret = new SQLQueryRecipeStatus();

        performBasicStructureChecks(ret, authCtx);
        // SQL query recipes offer exactly one engine, in-database SQL.
        ret.addSingleEngine("SQL", "SQL", "IN_DB", "In Database", "In-database (SQL)");

        return ret;
    }

}
