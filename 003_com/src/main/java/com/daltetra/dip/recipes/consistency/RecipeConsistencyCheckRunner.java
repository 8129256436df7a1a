/*
 * Runs a consistency check on one flow recipe and collects status and schema messages into a
 * single validation result. It reads the stored payload, then asks the recipe type's status
 * computer for either a full status or a fast status, depending on the request. It can then
 * delegate to RecipeSchemaConsistencyChecker with expensive computations allowed. Schema
 * incompatibilities become fatal messages. Schema-check refusals become warnings, except the
 * refusal for recipe types that cannot compute schemas, which is dropped.
 */
package com.daltetra.dip.recipes.consistency;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class RecipeConsistencyCheckRunner {

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private TransactionService transactionService;


    /**
     * Fields are injected from the Spring context at construction, so instances can be created
     * with new outside Spring.
     */
    public RecipeConsistencyCheckRunner() {
        SpringUtils.getInstance().autowire(this);
    }

    public GenericRecipesValidationService.RecipeValidationResult checkWithFlow_NT(AuthCtx authCtx, FlowRecipe fr, RecipeConsistencyCheckRequest request) throws Exception {

        SerializedRecipe sr = fr.getModel();
        RecipeMeta recipeMeta = RecipeRegistry.getMeta(sr);

        GenericRecipesValidationService.RecipeValidationResult recipeCheckResult = new GenericRecipesValidationService.RecipeValidationResult();

        String payload = null;
        // The payload is read in its own short read transaction, which is closed before any status
        // or schema work starts, and is passed as-is to the status computer.
        try (Transaction t = transactionService.beginRead()) {
            payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
        }

        // otherExpensiveChecks chooses between the full status and a fast status that ignores
        // partitions; only the fast path is wrapped in a read transaction.
        if (request.otherExpensiveChecks) {
            RecipeStatusComputer sc = recipeMeta.buildStatusComputer(sr, payload);
            RecipeStatus status = sc.getFullStatus_NT(authCtx, "");
            recipeCheckResult.mergeFrom(status.gatherAllMessages());
        } else {
            RecipeStatusComputer sc = recipeMeta.buildStatusComputer(sr, payload);
            try (Transaction t = transactionService.beginRead()) {
                RecipeStatus status = sc.fastStatusIgnorePartitions(authCtx);
                recipeCheckResult.mergeFrom(status.gatherAllMessages());
            }
        }

        if (request.schemaConsistency) {

            RecipeSchemaConsistencyChecker schemaChecker = new RecipeSchemaConsistencyChecker();

            // No transaction is open at this point, which checkRecipe asserts on entry. Each
            // incompatibility string of each output computable becomes its own fatal message, so
            // two computables with one incompatibility each give two fatal entries.
            try {
                RecipeSchemaService.RecipeSchemaAutoupdateResult schemaUpdateResult = schemaChecker.checkRecipe(authCtx, fr, true);
                for(RecipeSchemaService.ComputableSchemaAutoupdateResult dr : schemaUpdateResult.computables) {
                    for (String message : dr.incompatibilities) {
                        recipeCheckResult.withFatal(RecipeCodes.ERR_RECIPE_INCOMPATIBLE_SCHEMA,  message);
                    }
                }

            } catch (RecipeSchemaComputer.DontWantToCompute e) {
                if (e.getCode() != RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_ON_RECIPE_TYPE) {
                    recipeCheckResult.withWarning(e.getCode(), e.getMessage());
                }
            } catch (Exception e) {
                recipeCheckResult.withFatal(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY,  "Failed to check schema consistency: " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        // Removed last so that this code is absent from the result whichever branches ran.
        recipeCheckResult.removeCode(RecipeCodes.WARN_RECIPE_CODE_NOT_CHECKED);

        return recipeCheckResult;
    }


}
