/*
 * Checks whether a recipe's declared output schemas match what its schema computer derives from
 * the recipe definition, and returns the resulting schema update diff. Setup happens inside one
 * read transaction: it rejects recipes without a main output, builds a sample-subgraph activity,
 * checks the type's schema computability and builds the computer. If the computer accepts a
 * payload, it is given the stored one. Computation then runs outside that transaction: either the
 * computer produces the diff itself, or schemas are computed per output role and each role is
 * diffed in its own short read transaction. Refusals are signalled by
 * RecipeSchemaComputer.DontWantToCompute carrying a RecipeCodes value.
 */
package com.daltetra.dip.recipes.consistency;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class RecipeSchemaConsistencyChecker {

    private static DKULogger logger = DKULogger.getLogger("dku.flow.recipe.schema");

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private GenericRecipesValidationService validationService;

    @Autowired
    private RecipeSchemaService recipeSchemaService;

    public RecipeSchemaConsistencyChecker() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Checks that the recipe declaration is consistent with actual recipe definition
     * @param authCtx
     * @param fr
     * @param performExpensive whether expensive schema computations are allowed
     * @return the schema update result for the recipe outputs
     */
    public RecipeSchemaService.RecipeSchemaAutoupdateResult checkRecipe(AuthCtx authCtx, FlowRecipe fr, boolean performExpensive) throws Exception {
        // Must be called with no transaction attached to the current TransactionContext, because
        // this method opens and closes its own read transactions.
        TransactionContext.assertNoAttachedTransaction();
        SerializedRecipe sr = fr.getModel();
        // Work on a fresh FlowRecipe built from the model
        fr = new FlowRecipe(sr);

        RecipeDesc desc;
        RecipeSchemaComputer computer;
        try (Transaction t = transactionService.beginRead()) {

            // This refusal carries a code other than the recipe-type code, so
            // RecipeConsistencyCheckRunner reports it as a warning rather than dropping it.
            if(sr.getOutputsForRole("main").size() == 0) {
                throw new RecipeSchemaComputer.DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY, "No main output ?");

            }

            JobActivity activity = new JobActivity(validationService.getSampleSubgraph(fr));

            RecipeMeta rm = RecipeRegistry.getMeta(activity);
            desc = rm.getRecipeDesc();

            // NONE, and EXPENSIVE when performExpensive is false, abort with distinct codes; any
            // other computability value falls through to building the computer.
            switch(rm.getOutputSchemasComputability()) {
                case NONE:
                    logger.warn("Cannot compute schema on " + rm.getType());
                    throw new RecipeSchemaComputer.DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_ON_RECIPE_TYPE, "Output schema can't be automatically computed on '" +  rm.getType() + "' recipes");
                case EXPENSIVE:
                    if (!performExpensive) {
                        throw new RecipeSchemaComputer.DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_EXPENSIVE, "'Expensive' checks are disabled");
                    }
                    break;
            }

            computer = rm.buildSchemaComputer(authCtx, activity);
            // Only computers implementing RecipeSchemaComputerWithPayload get the payload, which
            // is read while the setup transaction is still open.
            if (computer instanceof RecipeSchemaComputer.RecipeSchemaComputerWithPayload) {
                String payload = recipesDAO.getPayloadOrNull(fr.getProjectKey(), fr.getName());
                ((RecipeSchemaComputer.RecipeSchemaComputerWithPayload) computer).setPayload(payload);
            }
        }

        try {
            if (computer.computesDiffItself()) {
                return  computer.getAutoupdateResult_NT();
            } else {

                RecipeSchemaService.RecipeSchemaAutoupdateResult ret = new RecipeSchemaService.RecipeSchemaAutoupdateResult();

                // Roles whose definition has no schema are skipped. Schemas are computed outside
                // any transaction, and only the diff against the stored recipe runs in a read
                // transaction; the diffs are merged across roles. For a recipe with two output
                // roles where one has no schema, exactly one diff is merged.
                for (RecipeDesc.IORoleDef role : desc.outputRoles) {
                    if (!role.hasSchema()) {
                        continue;
                    }

                    List<Schema> computedSchemas = computer.getSchemasForOutputRole_NT(role.name);

                    try (Transaction t = transactionService.beginRead()) {
                        ret.merge(recipeSchemaService.getSchemaUpdateResult(authCtx, sr, computedSchemas, role.name));
                    }
                }
                return ret;
            }
        } catch (RecipeSchemaComputer.DontWantToCompute e) {
            // Refusals raised during computation are logged and rethrown unchanged, so callers can
            // still tell them apart from other failures by type and code.
            logger.info("Schema computer decided he did not want to compute: " + e.getMessage());
            throw e;
        }
    }
}
