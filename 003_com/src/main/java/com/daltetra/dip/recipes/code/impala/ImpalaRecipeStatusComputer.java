/*
 * Computes the validation status of an Impala code recipe. The fast path runs the basic structure
 * checks and reports Impala as the single engine. The full path computes that fast status under a
 * read transaction. When the request body parses to non-null, it then runs the Impala query tester
 * on the payload and copies the tester's schema result, substitution variables, substituted query,
 * messages and run result onto the status.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryRecipeTester;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ImpalaRecipeStatusComputer extends RecipeStatusComputer {

    @Autowired private TransactionService transactionService;
    
    public ImpalaRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    /**
     * Request body for a full status; run is passed unchanged to the tester's startValidate_NT
     * along with the inherited target partition spec.
     */
    public static class ImpalaRecipeStatusRequest extends CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest {
        public boolean run;
    }
    
    public static class ImpalaRecipeStatus extends CodeBasedRecipeStatus {
        public RecipeSchemaService.RecipeSchemaAutoupdateResult schemaResult;
        public QueryRunResult runResult;
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        ImpalaRecipeStatusRequest request = JSON.parse(requestData, ImpalaRecipeStatusRequest.class);
        
        // Stays the plain fast status when the request parses to null, in which case no query
        // validation is attempted.
        ImpalaRecipeStatus ret = null;
        // Only the basic checks run inside this read transaction; the tester call below runs after
        // it has closed.
        try (Transaction t = transactionService.beginRead()) {
            ret = fastStatusIgnorePartitions(authCtx);
        }
        
        if (request != null) {
            ImpalaQueryRecipeTester tester = new ImpalaQueryRecipeTester();
            
            AbstractSQLQueryRecipeTester.SQLQueryValidationResult res = (AbstractSQLQueryRecipeTester.SQLQueryValidationResult) tester.startValidate_NT(recipe, payload, request.run, request.targetPartitionSpec, authCtx).call();
            ret.schemaResult = res.schemaResult;
            ret.substitutionVariables = res.substitutionVariables;
            // Substituted code is reported only when substitution produced non-blank text that
            // differs from the raw payload, so a query with no variables leaves substitutedCode
            // unset.
            if (StringUtils.isNotBlank(res.substitutedQuery) && !res.substitutedQuery.equals(payload)) {
                ret.substitutedCode = res.substitutedQuery;
            }
            // Tester messages are merged into those already produced by the structure checks
            // rather than replacing them.
            ret.topLevelMessages.mergeFrom(res.messages);
            ret.runResult = res.runResult;
        }
        
        return ret;
    }

    @Override
    public ImpalaRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        ImpalaRecipeStatus ret = new ImpalaRecipeStatus();
        performBasicStructureChecks(ret, authCtx);
        
        ret.addSingleEngine("IMPALA", "Impala", null, null, "Impala");
        return ret;
    }
}
