/*
 * Builds the validation status of a SQL script recipe by checking its script text, its input and
 * output datasets and the SQL connections they use, then opening a test connection and, when a
 * request is supplied, substituting recipe variables into the script. getFullStatus_NT starts from
 * fastStatusIgnorePartitions, which runs the base structure checks and declares the single
 * in-database engine, then adds fatal messages, returning early on problems such as an empty
 * script or conflicting connections. Dataset and recipe lookups happen inside short read
 * transactions, while the driver loading and the connection test run outside them. Exceptions
 * escaping these steps become a fatal message on the status instead of being thrown.
 */
package com.daltetra.dip.recipes.code.sql;

import static com.daltetra.dip.connections.SQLConnectionProvider.newConnection;
import static com.daltetra.dip.connections.SQLDriverLoader.loadDriver;
import static com.daltetra.dip.datasets.DatasetInspector.isSQLQuery;
import static com.daltetra.dip.recipes.consistency.RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE;
import static com.daltetra.dip.recipes.consistency.RecipeCodes.ERR_RECIPE_VALIDATION_FAILED;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta.SQLScriptRecipeParams;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils.SQLConnections;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.PreprocessedQueryForSubstitution;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SQLScriptRecipeStatusComputer extends RecipeStatusComputer {

    /**
     * Source of the read transactions that bracket each group of dataset and recipe lookups in
     * getFullStatus_NT.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Adds no members; it gives this computer a status type of its own while reusing inherited
     * fields such as topLevelMessages and substitutionVariables.
     */
    public static class SQLScriptRecipeStatus extends CodeBasedRecipeStatus {
    }

    /**
     * The payload is the SQL script text, later checked for emptiness, preprocessed for the
     * connection dialect and run through variable substitution.
     */
    public SQLScriptRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    /**
     * Returns null only when fastStatusIgnorePartitions itself throws, because the outer catch can
     * attach its message only to an existing status; a JSON parse failure of requestData is thrown
     * before the try.
     */
    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) {
        // A null request is allowed and skips the variable substitution stage further down.
        CodeBasedRecipeStatusRequest request = JSON.parse(requestData, CodeBasedRecipeStatusRequest.class);
        SQLScriptRecipeStatus status = null;
        try {
            try (Transaction t = transactionService.beginRead()) {
                status = fastStatusIgnorePartitions(authCtx);
            }

            String mainConnection;
            try (Transaction t = transactionService.beginRead()) {

                if (payload == null || payload.length() == 0 || StringUtils.isWhitespace(payload)) {
                    status.topLevelMessages.withFatal(ERR_RECIPE_VALIDATION_FAILED, "Recipe SQL query is empty");
                    return status;
                }

                // Only the main role is counted, so a recipe with inputs but no outputs, or the
                // reverse, passes this check.
                if (recipe.getInputsForRole("main").size() == 0 && recipe.getOutputsForRole("main").size() == 0) {
                    status.topLevelMessages.withFatal(ERR_RECIPE_INCONSISTENT_RECIPE, "SQL recipe needs at least one input or one output ..");
                    return status;
                }

                List<Dataset> sourceDatasets = SQLQueryRecipeUtils.getSourceDatasets(recipe);
                // Input problems are recorded but do not end validation, so connection checks
                // below still run on the same datasets.
                status.topLevelMessages.mergeFrom(validateSourceDatasets(sourceDatasets));

                SQLConnections sourceConnections = new SQLConnections();

                for (Dataset dataset : sourceDatasets) {
                    // The connection name is resolved in the dataset's own project, which can
                    // differ from the recipe's project.
                    String sourceDSConnection = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey()).connection;
                    sourceConnections.add(sourceDSConnection);
                }

                List<Dataset> targetsDatasets = SQLQueryRecipeUtils.getTargetDatasets(recipe);
                for (Dataset targetDS : targetsDatasets) {
                    if (!DatasetInspector.isSQLTable(targetDS)) {
                        status.topLevelMessages.withFatalV(ERR_RECIPE_INCONSISTENT_RECIPE, "Output dataset %s cannot be used as output of this recipe", targetDS.getName());
                        // Only the first unusable output is reported, and validation continues
                        // after it.
                        break;
                    }
                }
                SQLConnections targetConnections = SQLQueryRecipeUtils.getConnectionsFromSqlTableDatasets(targetsDatasets);

                SQLScriptRecipeParams params = SQLScriptRecipeParams.class.cast(recipe.params);
                // Duplicates collapse here: an input and an output both on connection "pg" give a
                // set of size 1, which passes the single-connection rule.
                Set<String> allConnections = Sets.newHashSet();
                allConnections.addAll(sourceConnections.connections);
                allConnections.addAll(targetConnections.connections);

                if (!params.allowMultipleConnections && allConnections.size() > 1) {
                    status.topLevelMessages.withFatalV(ERR_RECIPE_INCONSISTENT_RECIPE,
                            "SQL recipe can't work on multiple connections simultaneously (inputs/outputs use %s)",
                            Joiner.on(", ").join(allConnections));
                    return status;
                }

                // Both loops below run to the end, so if the named dataset matches both an input
                // and an output, the output's lookup is the one kept; getOrNull yielding null
                // leads to the "not among the inputs" message.
                if (params.allowMultipleConnections) {
                    if (params.mainConnectionDataset == null) {
                        status.topLevelMessages.withFatalV(ERR_RECIPE_INCONSISTENT_RECIPE,
                                "The dataset whose connection the query should be run in is not specified (mandatory when using multiple connections).");
                        return status;
                    }
                    Dataset dataset = null;
                    for (RecipeInput source : recipe.getInputsForRole("main")) {
                        if (source.ref.equals(params.mainConnectionDataset)) {
                            dataset = datasetAccessService.getOrNull(DatasetLocUtils.resolveSmart(recipe.projectKey, source.ref));
                        }
                    }
                    for (RecipeOutput target : recipe.getOutputsForRole("main")) {
                        if (target.ref.equals(params.mainConnectionDataset)) {
                            dataset = datasetAccessService.getOrNull(DatasetLocUtils.resolveSmart(recipe.projectKey, target.ref));
                        }
                    }
                    if (dataset == null) {
                        status.topLevelMessages.withFatalV(ERR_RECIPE_INCONSISTENT_RECIPE,
                                "The dataset %s is not among the inputs nor output of the recipe.", params.mainConnectionDataset);
                        return status;
                    } else if (!DatasetInspector.isSQL(dataset)) {
                        status.topLevelMessages.withFatalV(ERR_RECIPE_INCONSISTENT_RECIPE,
                                "The dataset %s is not a SQL dataset.", params.mainConnectionDataset);
                        return status;
                    }

                    AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class);
                    mainConnection = config.getResolved(dataset.getProjectKey()).connection;
                } else {
                    // Without multiple connections, the first source connection is used, falling
                    // back to the first target when it is null or empty; a recipe with no inputs
                    // and one output table on "pg" therefore runs on "pg".
                    mainConnection = sourceConnections.firstConnection;
                    if (mainConnection == null || mainConnection.length() == 0) {
                        mainConnection = targetConnections.firstConnection;
                    }
                }
                // Null here means neither sources nor targets supplied a connection.
                if (mainConnection == null) {
                    status.topLevelMessages.withFatalV(ERR_RECIPE_INCONSISTENT_RECIPE, "No SQL connection among input nor output datasets.");
                    return status;
                }

                // Every connection in use is checked, not only the main one; any exception it
                // throws is reported by the outer catch as a validation failure.
                SQLQueryRecipeUtils.checkConnectionUsability(allConnections, authCtx);
            }
            SQLConnectionData connData;

            try {
                // Connection data is resolved outside any transaction, and a failure here is
                // reported with its full cause chain.
                connData = SQLConnectionProvider.getConnectionData_NT(authCtx, recipe.getProjectKey(), mainConnection);
            } catch (Exception e) {
                logger.error("Failed load connection", e);
                status.topLevelMessages.withFatalV(ERR_RECIPE_VALIDATION_FAILED, "Connection configuration error: %s", ExceptionUtils.getMessageWithCauses(e));
                return status;
            }

            try {
                // ClassNotFoundException and LinkageError come from driver loading and get a
                // message naming the driver; any other failure is treated as a connection error.
                validateConnection(authCtx, connData);
            } catch (ClassNotFoundException | LinkageError e) {
                logger.error("Failed to load JDBC driver (" + connData.getDriver(authCtx, recipe.getProjectKey()) + "): ", e);
                status.topLevelMessages.withFatalV(ERR_RECIPE_VALIDATION_FAILED, "Failed to load JDBC driver (%s): %s",
                        connData.getDriver(authCtx, recipe.getProjectKey()), ExceptionUtils.getMessageWithCauses(e));
                return status;
            } catch (Exception e) {
                logger.error("Failed to connect", e);
                status.topLevelMessages.withFatalV(ERR_RECIPE_VALIDATION_FAILED, "Failed to connect: %s", ExceptionUtils.getMessageWithCauses(e));
                return status;
            }

            if (request != null) {
                SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
                try (Transaction t = transactionService.beginRead()) {
                    // Renames the recipe object held by this computer before building a one-recipe
                    // graph used only to obtain the validation subgraph.
                    recipe.name = "testRecipe";
                    FlowGraph graph = new FlowGraph();
                    FlowRecipe frecipe = graph.buildSingleRecipe(recipe);

                    GenericRecipesValidationService validationService = SpringUtils.getBean(GenericRecipesValidationService.class);

                    subgraphCallable = validationService
                            .getValidationRunnableSubgraph(authCtx, frecipe, request.targetPartitionSpec);
                }
                // The callable is invoked after its read transaction has closed, as its
                // detransactionalized type suggests.
                RecipeRunnableSubgraph subgraph = subgraphCallable.call_NT();

                // The script is preprocessed with the dialect of the main connection so
                // substitution respects that dialect's syntax.
                PreprocessedQueryForSubstitution preprocessedQuery = PreprocessedQueryForSubstitution.preprocess_NT(payload, connData.getDialect());

                try (Transaction t = transactionService.beginRead()) {
                    RecipeVariablesHelper.RecipeSubstitutionVariablesResult vres = new RecipeVariablesHelper()
                            .getRecipeVariablesAndSubstitute(
                                    authCtx, recipe.projectKey,
                                    subgraph, preprocessedQuery,
                                    null);
                    // Messages and variables are stored before throwIfSubstitutionError, so they
                    // stay on the status even when substitution fails; the thrown error then adds
                    // its fatal message through the outer catch.
                    status.topLevelMessages.mergeFrom(vres.messages);
                    status.substitutionVariables = vres.substitutionVariables;
                    vres.throwIfSubstitutionError();
                    logger.info("Substituted query: " + vres.substituted);
                }
            }
        } catch (Exception e) {
            // Any exception from the steps above, including substitution errors, ends validation
            // with a single fatal message carrying its cause chain.
            InfoMessage err = InfoMessage.fatalV(ERR_RECIPE_VALIDATION_FAILED, "Failed to validate SQL recipe: " + ExceptionUtils.getMessageWithCauses(e));
            if (status != null) {
                status.topLevelMessages.addMessage(err);
            }
        }
        return status;
    }

    /**
     * Accepts datasets that are SQL tables or SQL queries, stops at the first other dataset, and
     * returns no messages for an empty list.
     */
    private InfoMessages validateSourceDatasets(List<Dataset> sourceDatasets) {
        InfoMessages messages = new InfoMessages();
        for (Dataset dataset : sourceDatasets) {
            if (!DatasetInspector.isSQLTable(dataset) && !isSQLQuery(dataset.getModel())) {
                messages.withFatalV(ERR_RECIPE_INCONSISTENT_RECIPE, "Input dataset %s cannot be used as input of this recipe", dataset.getName());
                break;
            }
        }
        return messages;
    }

    @VisibleForTesting
    protected void validateConnection(AuthCtx authCtx, SQLConnectionData connData) throws ClassNotFoundException, SQLException, DKUSecurityException, InterruptedException {
        String driverClass = connData.getDriver(authCtx, recipe.getProjectKey());
        if (driverClass != null) {
            loadDriver(driverClass, connData.getJarsDirectory(),
                    connData.getJarsFallThroughPackages(),
                    connData.getJarsNonFallThroughPackages());
        }
        newConnection(connData, authCtx, recipe.getProjectKey()).close();
    }

    @Override
    public SQLScriptRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        SQLScriptRecipeStatus ret = new SQLScriptRecipeStatus();
        performBasicStructureChecks(ret, authCtx);

        ret.addSingleEngine("SQL", "SQL", "IN_DB", "In Database", "In-database (SQL)");

        return ret;
    }

    /**
     * Shared by all instances; records connection and driver failures and the substituted query
     * text.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.status.sql");

}
