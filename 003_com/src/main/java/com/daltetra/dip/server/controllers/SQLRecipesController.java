/*
 * Serves an endpoint that starts AI generation of a SQL query for a SQL recipe sent as JSON.
 * Inside one read transaction it checks the caller's project write permission and access to AI SQL
 * generation. It then walks the recipe inputs and keeps the table-backed SQL datasets, which must
 * all sit on a single connection. After the transaction it builds a CREATE TABLE statement per
 * kept dataset as schema context. It then maps the recipe type to a query origin and hands an
 * inner future thread to the generation service. That thread checks each generated query by
 * computing the recipe status with it.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AISQLQueryGenerationService;
import com.daltetra.dip.aigenerations.AISQLQueryGenerationService.AISqlQueryGenerationFrontendResponse;
import com.daltetra.dip.aigenerations.AISQLQueryGenerationService.AbstractAISqlQueryGenerationFutureThread;
import com.daltetra.dip.aigenerations.AISQLQueryGenerationService.QueryOrigin;
import com.daltetra.dip.aigenerations.AISQLQueryGenerationService.QueryValidationError;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeStatusComputer;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SQLRecipesController extends DIPInternalControllerBase {
    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private AISQLQueryGenerationService aiSqlQueryGenerationService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private LicenseStatusService licenseStatusService;
    @Autowired
    private ProjectsService projectsService;

    /**
     * Non-static inner class, so its constructor can read the controller's licenseStatusService
     * and pass the licensing status to the base thread.
     */
    private class RecipeAISqlQueryGenerationFutureThread extends AbstractAISqlQueryGenerationFutureThread {
        private final SerializedRecipe serializedRecipe;
        private final String targetPartition;

        public RecipeAISqlQueryGenerationFutureThread(AuthCtx owner, String projectKey, List<String> sqlTableSchemas, String query, AbstractSQLConnection connection, SerializedRecipe serializedRecipe, String targetPartition, QueryOrigin requestOrigin) {
            super(owner, projectKey, sqlTableSchemas, query, connection, licenseStatusService.getLicensingStatus(), requestOrigin);
            this.serializedRecipe = serializedRecipe;
            this.targetPartition = targetPartition;
        }

        @Override
        protected void validateQuery(AISqlQueryGenerationFrontendResponse response) throws QueryValidationError {
            RecipeStatusComputer computer = null;
            try {
                computer = RecipeRegistry.getMeta(serializedRecipe).buildStatusComputer(serializedRecipe, response.sqlQuery);
                if (computer == null) {
                    throw new IllegalArgumentException("Recipes of type " + serializedRecipe.type + " do not have a computable status");
                }
            } catch (Exception e) {
                throw new QueryValidationError("Failed to build recipe status", response.sqlQuery, response.queryName, response.reasoning, CreationMessage.Level.ERROR);
            }

            logger.infoV("Computing status of recipe %s.%s", serializedRecipe.projectKey, serializedRecipe.name);
            CodeBasedRecipeStatus status;
            try {
                CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest request = new CodeBasedRecipeStatus.CodeBasedRecipeStatusRequest();
                // A blank or null partition turns into null, so the request carries no partition
                // spec rather than an empty string.
                request.targetPartitionSpec = com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils.defaultIfBlank(targetPartition, null);
                status = (CodeBasedRecipeStatus) computer.getFullStatus_NT(authCtx, JSON.json(request));
            } catch (Exception e) {
                logger.error("Failed to compute recipe status", e);
                status = new CodeBasedRecipeStatus();
                status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to validate recipe: %s", ExceptionUtils.getMessageWithCauses(e));
            }

            // Warnings and other non-fatal messages never fail validation.
            if (status.gatherAllMessages().anyFatal()) {
                // Joins every gathered message, not only the fatal ones, one per line.
                String validationMessages = status.gatherAllMessages().messages.stream().map(m -> m.message).collect(Collectors.joining("\n"));

                if (!(status instanceof SQLQueryRecipeStatusComputer.SQLQueryRecipeStatus)) {
                    throw new QueryValidationError(validationMessages, response.sqlQuery, response.queryName, response.reasoning, CreationMessage.Level.ERROR);
                }

                SQLQueryRecipeStatusComputer.SQLQueryRecipeStatus sqlStatus = (SQLQueryRecipeStatusComputer.SQLQueryRecipeStatus) status;
                QueryRunResult runResult = sqlStatus.runResult;
                // A fatal status still passes when the query actually ran. For example, a fatal
                // message with runResult.success true returns normally, while a null runResult
                // throws.
                boolean isRunSuccessful = runResult != null && runResult.success;
                if (!isRunSuccessful) {
                    throw new QueryValidationError(validationMessages, response.sqlQuery, response.queryName, response.reasoning, CreationMessage.Level.ERROR);
                }
            }
        }
    }

    @AuditedCall({"msgType", "generate-sql-query", "projectKey", "${projectKey}", "query", "${query}"})
    @RequestMapping("/api/flow/recipes/sql/generate-query")
    public @ResponseBody FutureResponse<AISqlQueryGenerationFrontendResponse> generateSQLQuery(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String query, @RequestParam String recipe, @RequestParam(required = false) String targetPartition) throws Exception {
        SerializedRecipe sr = JSON.parse(recipe, SerializedRecipe.class);
        
        DSSConnection conn = null;
        AbstractSQLConnection sqlConnection = null;
        SQLDialect dialect = null;
        List<SerializedDataset> datasets = new ArrayList<>();
        AuthCtx liu;

        // Permission checks, dataset loading and connection resolution all happen in this read
        // transaction. Schema statements are built only after it closes.
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(liu, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            aiSqlQueryGenerationService.checkUserCanUseAISQLGeneration();

            for (SerializedRecipe.RecipeInput input : sr.getFlatInputs()) {
                // Read access is checked for every input before loading it, even inputs later
                // skipped as non-SQL or table-less.
                projectsService.checkDatasetReadAccessRegardlessOfContext(liu, input.getLoc(projectKey));
                SerializedDataset sd = datasetsDAO.getMandatoryUnsafe(input.getLoc(projectKey));
                if (!(sd.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig)) {
                    continue;
                }

                AbstractSQLDatasetHandler.AbstractSQLConfig config = ((AbstractSQLDatasetHandler.AbstractSQLConfig) sd.getParams()).getResolved(projectKey);
                if (StringUtils.isBlank(config.table)) {
                    continue; // Skip datasets that are not backed by a table
                }

                // The first table-backed input with a non-blank connection fixes the connection
                // for the whole request. The caller must be able to use that connection freely, or
                // a SecurityException aborts the request.
                if (conn == null) {
                    if (StringUtils.isNotBlank(config.connection)) {
                        conn = connectionsDAO.getMandatoryConnection(liu, config.connection);
                        if (!conn.isFreelyUsableBy(liu)) {
                            throw new SecurityException("You may not list tables on connection " + config.connection);
                        }
                        sqlConnection = SQLConnectionProvider.getDSSConnection(liu, conn.name);
                        dialect = sqlConnection.getDialect();
                    }
                } else if (StringUtils.isBlank(config.connection)) {
                    continue; // Skipped, like blank inputs before the connection is resolved
                } else if (!config.connection.equals(conn.name)) {
                    throw new IllegalArgumentException("You may not use tables from multiple connections.");
                }

                // Keeps only datasets seen once the connection and dialect are set. A table input
                // with a blank connection that comes before the first connected one is therefore
                // never included.
                if (sqlConnection != null && dialect != null) {
                    datasets.add(sd);
                }
            }
        }

        List<String> sqlTableSchemas = new ArrayList<>();
        if (sqlConnection != null && dialect != null) {
            sqlConnection.getConnectionData_NT(liu, projectKey);
            for (SerializedDataset sd : datasets) {
                try {
                    // A fresh message collector is used per dataset. An IllegalArgumentException
                    // is only logged, so that dataset gets no schema and the list may end up
                    // shorter than datasets, or even empty.
                    sqlTableSchemas.add(dialect.getCreateTableStatementSQL(sqlConnection, Dataset.fromSerialized(sd), new InfoMessage.InfoMessages(), false));
                } catch(IllegalArgumentException e) {
                    logger.warn(e);
                }
            }
        }

        // Generation starts whenever a connection was found, even with no schema statements.
        if (sqlConnection != null) {
            QueryOrigin requestOrigin;
            // Only sql_script and sql_query recipes are accepted. This check runs after the
            // permission checks and schema building, and only when a connection exists.
            switch (sr.getType()) {
                case "sql_script":
                    requestOrigin = QueryOrigin.SQL_RECIPE_SCRIPT;
                    break;
                case "sql_query":
                    requestOrigin = QueryOrigin.SQL_RECIPE_QUERY;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid recipe type to generate SQL query");
            }

            RecipeAISqlQueryGenerationFutureThread futureThread = new RecipeAISqlQueryGenerationFutureThread(liu, projectKey, sqlTableSchemas, query, sqlConnection, sr, targetPartition, requestOrigin);
            return aiSqlQueryGenerationService.startGeneration(futureThread);
        }

        // Reached for recipes with no usable SQL input, including recipes with no inputs at all.
        // No recipe-type check happens on this path.
        return new FutureResponse<>();
    }

    /**
     * Shared static logger, also used by the inner thread's validation.
     */
    private final static DKULogger logger = DKULogger.getLogger(SQLRecipesController.class);
}
