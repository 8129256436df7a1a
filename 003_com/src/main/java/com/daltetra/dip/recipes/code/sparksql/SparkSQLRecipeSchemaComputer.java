/*
 * Computes the output schema of a SparkSQL recipe from its query text, which setPayload must
 * supply before getSchemasForOutputRole_NT is called. It refuses when the recipe uses the global
 * metastore. Otherwise it builds a validation subgraph for the recipe inside a read transaction
 * and runs it outside. It then substitutes variables into the preprocessed query, splits it into
 * statements, has ScalaService validate them and returns the resulting schema.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.code.scala.ScalaService;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryRecipeTester;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.PreprocessedQueryForSubstitution;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Pair;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SparkSQLRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ScalaService scalaService;
    @Autowired
    private GenericRecipesValidationService validationService;

    /**
     * Holds the raw payload from setPayload; it is preprocessed as is when the schema is computed.
     */
    private String query;

    public SparkSQLRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        query = payload;
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Any role other than "main" throws IllegalArgumentException before any work is done.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);

        if (((SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams) recipe.params).useGlobalMetastore) {
            // DontWantToCompute reports, with a recipe code, that the schema is not computed for
            // this configuration rather than that it failed.
            throw new DontWantToCompute(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_WITH_RECIPE_CONFIG,
                    "Cannot compute output schema of SparkSQL recipe when using global metastore");
        }

        SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
        try (Transaction t = transactionService.beginRead()) {
            // This renames the recipe object held by the computer in place before it is turned
            // into a one-recipe graph.
            recipe.name = "testRecipe";
            FlowGraph graph = new FlowGraph();
            FlowRecipe frecipe = graph.buildSingleRecipe(recipe);
            subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, frecipe, null);
        }
        // The callable is obtained inside the read transaction but invoked only after it has
        // closed; no partition spec is given.
        RecipeRunnableSubgraph subgraph = subgraphCallable.call_NT();

        PreprocessedQueryForSubstitution preprocessedQuery = PreprocessedQueryForSubstitution.preprocess_NT(query, new SparkSQLDialect());
        Pair<String[], Integer[]> expandedSqlStatementsAndOffsets;
        try (Transaction t = transactionService.beginRead()) {
            RecipeVariablesHelper.RecipeSubstitutionVariablesResult vres = new RecipeVariablesHelper().getRecipeVariablesAndSubstitute(authCtx, recipe.projectKey, subgraph, preprocessedQuery, null);
            // Throws on any substitution error, so validation never receives partly substituted
            // text.
            vres.throwIfSubstitutionError();
            // The pair holds the split statements with their integer offsets, and both are handed
            // to the validator.
            expandedSqlStatementsAndOffsets = vres.substitutedAndSplit;
        }

        AbstractSQLQueryRecipeTester.SQLQuerySimpleValidationResult validation = scalaService.validateSparkSQL(authCtx, expandedSqlStatementsAndOffsets, recipe);

        // A null schema is expected only together with a fatal message; the assert checks this
        // only when assertions are enabled, and the first fatal message becomes the error text.
        if (validation.queryResultSchema == null) {
            assert validation.messages.anyFatal();
            throw ErrorContext.iae("Failed to compute output schema: " + validation.messages.firstFatal());
        }

        // Wraps the single schema in a mutable list, one entry for the one output role.
        return Lists.newArrayList(validation.queryResultSchema);
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.sparksql.schema.computer");
}
