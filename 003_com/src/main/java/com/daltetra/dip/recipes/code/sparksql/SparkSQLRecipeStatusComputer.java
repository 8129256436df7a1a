/*
 * Computes the editor status of a SparkSQL recipe from its payload. getFullStatus_NT starts from
 * fastStatusIgnorePartitions, which runs structure checks and declares Spark as the only engine.
 * When a request is given it builds a validation subgraph for the requested partition and
 * substitutes variables. Whether or not there is a request, it warns when Hive inputs are used
 * without the global metastore. With the global metastore it stops with a warning that the code
 * was not checked. Otherwise, with a request, it validates the expanded statements through
 * ScalaService and, if nothing is fatal, computes the schema update for the "main" output.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.code.scala.ScalaService;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryRecipeTester;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.PreprocessedQueryForSubstitution;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class SparkSQLRecipeStatusComputer extends RecipeStatusComputer {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ScalaService scalaService;
    @Autowired
    private RecipeSchemaService recipeSchemaService;
    @Autowired
    private GenericRecipesValidationService validationService;

    public static class SparkSQLRecipeStatus extends CodeBasedRecipeStatus {
        /**
         * Filled only when a request was given and validation produced no fatal message; otherwise
         * it stays null.
         */
        public RecipeSchemaService.RecipeSchemaAutoupdateResult schemaResult;
    }

    public SparkSQLRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = JSON.parse(requestData, CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest.class);

        // Both stay null without a request, and in that case validation below is skipped.
        Pair<String[], Integer[]> expandedSqlStatementsAndOffsets = null;
        RecipeRunnableSubgraph subgraph = null;

        // A null parsed request skips subgraph building, variable substitution and code
        // validation.
        if (request != null) {
            SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
            try (Transaction t = transactionService.beginRead()) {
                // This renames the recipe object held by the computer in place before the
                // one-recipe graph is built.
                recipe.name = "testRecipe";
                FlowGraph graph = new FlowGraph();
                FlowRecipe frecipe = graph.buildSingleRecipe(recipe);
                // The requested target partition spec shapes the subgraph used to resolve
                // substitution variables.
                subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, frecipe, request.targetPartitionSpec);
            }
            subgraph = subgraphCallable.call_NT();
        }

        PreprocessedQueryForSubstitution preprocessedQuery = PreprocessedQueryForSubstitution.preprocess_NT(payload, new SparkSQLDialect());

        SparkSQLRecipeStatus ret;
        try (Transaction t = transactionService.beginRead()) {
            // Structure checks run first, and a fatal result is returned before any substitution
            // or dataset lookup.
            ret = fastStatusIgnorePartitions(authCtx);

            if (ret.topLevelMessages.anyFatal()) {
                return ret;
            }

            if (request != null) {
                RecipeVariablesHelper.RecipeSubstitutionVariablesResult vres = new RecipeVariablesHelper().getRecipeVariablesAndSubstitute(authCtx, recipe.projectKey, subgraph, preprocessedQuery, null);

                // Substitution messages and variables are copied into the status before the error
                // check, so they are shown even when substitution fails.
                ret.topLevelMessages.mergeFrom(vres.messages);
                ret.substitutionVariables = vres.substitutionVariables;
                // checkSubstitutionError records problems into topLevelMessages; when it returns
                // false, the status is returned as it stands and nothing is validated.
                if (!vres.checkSubstitutionError(ret.topLevelMessages)) {
                    return ret;
                }

                expandedSqlStatementsAndOffsets = vres.substitutedAndSplit;
            }

            boolean needGlobalMetastore = false;
            // A single Hive table among the flat inputs is enough to set the flag; the loop keeps
            // going but the flag stays true.
            for (SerializedRecipe.RecipeInput input : recipe.getFlatInputs()) {
                SerializedDataset ds = datasetsDAO.getMandatoryUnsafe(DatasetLocUtils.DatasetLoc.resolveSmart(recipe.getProjectKey(), input.ref));
                if (DatasetInspector.isHiveTable(ds)) {
                    needGlobalMetastore = true;
                }
            }
            // Example: one Hive input with useGlobalMetastore false adds
            // WARN_RECIPE_SPARK_INDIRECT_HDFS; with it true, no warning is added here, but the
            // next check returns early.
            if (needGlobalMetastore && !((SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams) recipe.params).useGlobalMetastore) {
                ret.topLevelMessages.withWarning(RecipeCodes.WARN_RECIPE_SPARK_INDIRECT_HDFS,
                        "Hive datasets used as inputs will be streamed unless the recipe uses the global Hive metastore");
            }
        }

        // With the global metastore the code is never validated, even when a request was given;
        // only the warning and the checks so far are returned.
        if (((SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams) recipe.params).useGlobalMetastore) {
            ret.topLevelMessages.withWarning(RecipeCodes.WARN_RECIPE_CODE_NOT_CHECKED, "Code of SparkSQL recipes is not checked when using global metastore - only global consistency checks were performed");
            return ret;
        }

        if (request != null) {
            // The statements are non-null here because a request was given and substitution passed
            // its error check.
            AbstractSQLQueryRecipeTester.SQLQuerySimpleValidationResult svr = scalaService.validateSparkSQL(authCtx, expandedSqlStatementsAndOffsets, recipe);
            ret.topLevelMessages.mergeFrom(svr.messages);

            // The schema update is computed only when no step produced a fatal message, and its
            // reads run in a fresh read transaction.
            if (!ret.topLevelMessages.anyFatal()) {
                try (Transaction t = transactionService.beginRead()) {
                    Schema schema = svr.queryResultSchema;

                    ret.schemaResult = recipeSchemaService.getSchemaUpdateResult(authCtx, recipe, Lists.newArrayList(schema), "main");
                }
            }
        }

        return ret;
    }

    @Override
    public SparkSQLRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        SparkSQLRecipeStatus ret = new SparkSQLRecipeStatus();

        performBasicStructureChecks(ret, authCtx);

        // Spark is declared as the recipe's single engine.
        ret.addSingleEngine("SPARK", "Spark", "SPARK_SQL", "SparkSQL", "Spark");

        return ret;
    }
}
