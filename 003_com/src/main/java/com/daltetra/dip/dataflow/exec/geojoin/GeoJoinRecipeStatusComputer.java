/*
 * Validates a geospatial join recipe and builds its status object with per-step messages, engine
 * choices and, where it applies, the generated SQL. A private fast pass runs first in every public
 * entry point: it loads the payload parameters, resolves the source datasets, builds and selects
 * an engine, checks the joins and generates SQL. It stores what later steps need in a
 * StatusInitializer. The full status then adds pre-filter, Snowflake, output-schema and
 * post-filter checks and an execution plan. When that plan fails, it plans smaller queries to find
 * which step caused the error. Each check runs only while no fatal message has been recorded, so
 * the first failing step stops the rest.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.connections.ConnectionUtils.SQLConnectionType;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnsStepStatus;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipeStatus;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeStatusUtils;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeRunner;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatus.StepStatus;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus.VisualSQLRecipeStatusRequest;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService.AppConfig;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService.SQLBasedEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.daltetra.dip.recipes.common.RecipeEngineStatus.setErrorStatus;
import static com.daltetra.dip.recipes.consistency.RecipeCodes.*;

/**
 * Every public entry point goes through the private fastStatusIgnorePartitions with a fresh
 * StatusInitializer, so later steps can read the activity, helper, sources and dialect it filled.
 */
public class GeoJoinRecipeStatusComputer extends VisualSQLRecipeStatusComputer {
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.geojoin.status");

    /**
     * A payload of exactly "{}" is treated as empty; the fast pass then reloads the stored payload
     * for this recipe from the DAO.
     */
    public GeoJoinRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public GeoJoinRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        // The initializer is local here and dropped on return, so callers get only the status;
        // unlike the other entry points, no read transaction is opened in this method.
        return fastStatusIgnorePartitions(new StatusInitializer(), authCtx);
    }

    /**
     * Status returned to callers, with one StepStatus per recipe step; its messages are merged
     * into one view for validity checks.
     */
    public static class GeoJoinRecipeStatus extends VisualSQLRecipeStatus implements JoinLikeRecipeStatus {

        /**
         * This schema maps to the physical output of the recipe in HIVE/SQL/DSS flavor
         * WITHOUT the computed columns.
         */
        public Schema outputSchemaWithoutComputedColumns;
        /**
         * Stays null unless some input has a pre-filter that is enabled or distinct; then
         * checkVirtualInputs creates it, which is why every later write to it follows a non-null
         * filter expression.
         */
        RecipeStatus.StepStatus preFilters;
        /**
         * Created eagerly because many checks write to it: dataset, schema and column checks,
         * engine checks, the PostGIS check, the Snowflake check and fast-pass exceptions.
         */
        RecipeStatus.StepStatus join = new RecipeStatus.StepStatus();

        ColumnsStepStatus selectedColumns = new ColumnsStepStatus();
        /**
         * Created only in the full status, when the post-filter is enabled or is disabled but
         * marked distinct; otherwise it stays null.
         */
        RecipeStatus.StepStatus postFilter;

        /**
         * Set by the fast pass from the payload; it stays null if loading failed, and the status
         * then already carries a fatal join message.
         */
        GeoJoinRecipePayloadParams params;

        /**
         * Merges messages in a fixed order: top-level, output, pre-filters, join, selected
         * columns, post-filter; the two optional steps may be null when passed in.
         */
        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

            ret.mergeFrom(topLevelMessages);
            ret.mergeFrom(output);
            ret.mergeFrom(preFilters);
            ret.mergeFrom(join);
            ret.mergeFrom(selectedColumns);
            ret.mergeFrom(postFilter);

            return ret;
        }

        /**
         * Rebuilds the merged messages on every call, so any fatal added to any step, including
         * output, makes the status invalid at once.
         */
        @Override
        public boolean isInvalid() {
            return gatherAllMessages().anyFatal();
        }

        @Override
        public void setOutputSchema(Schema schema) {
            this.outputSchema = schema;
        }

        @Override
        public ColumnsStepStatus getSelectedColumns() {
            return selectedColumns;
        }

        /**
         * Runs the schema computer on the payload and gives both schema fields the result of
         * getSchema, because output has no computed columns to remove here.
         */
        @Override
        public void initOutputSchema(AuthCtx authCtx, JobActivity activity, String payload) throws Exception {
            GeoJoinRecipeSchemaComputer schemaComputer = new GeoJoinRecipeSchemaComputer(authCtx, activity);
            schemaComputer.setPayload(payload);
            setOutputSchema(schemaComputer.getSchema());
            //in Geojoin or Join, the outputschema is the schema without computed columns.
            this.outputSchemaWithoutComputedColumns = schemaComputer.getSchema();
        }
    }

    /**
     * Full validation: fast pass, engine and alias setup, then pre-filters, Snowflake rules,
     * joins, output schema and post-filter, then an execution plan. A failed plan is attributed to
     * a pre-filter, the post-filter or the whole output. Any exception raised in these steps
     * becomes a fatal output message.
     */
    @Override
    public GeoJoinRecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) {
        JoinLikeStatusUtils joinLikeStatusUtils = new JoinLikeStatusUtils(authCtx, transactionService);

        // Index i matches virtualInputs index i, which lets a failing pre-filter be reported at
        // its input position.
        List<String> preFilterSQLExpressions; // A null for a pre filter means it's not relevant (disabled or null)
        String postFilterSQLExpression = null;

        StatusInitializer init = new StatusInitializer();

        GeoJoinRecipeStatus status;
        // The read transaction covers only the fast pass; later connection reads, such as the
        // PostGIS check, open their own.
        try (Transaction t = transactionService.beginRead()) { //The "Read Transaction" allows to read from all connections
            status = fastStatusIgnorePartitions(init, authCtx);
        }

        // Stops early on any fatal from the fast pass; the initializer fields it had not yet set
        // are then left null.
        if(status.isInvalid()) return status;

        GeoJoinRecipePayloadParams params = status.params;
        SQLDialect dialect = init.dialect;
        GeoJoinRecipeHelper helper = init.helper;
        List<Dataset> sources = init.sources;

        SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();
        // With no selected engine there is nothing to plan or generate SQL for, so validation ends
        // with a fatal output message.
        if(status.selectedEngine == null) {
            status.output.withFatal(ERR_RECIPE_VALIDATION_FAILED, "No available engine can run this recipe");
            return status;
        }

        // Column names are lowercased only when the payload asks for it and the selected engine
        // actually lowercases them; the same flag is used later when SQL is regenerated.
        boolean lowerCaseColumnsNames = params.engineParams.lowerCaseSchemaIfEngineRequiresIt && status.getSelectedSQLBasedEngine().lowercasesColumnNames();

        helper.initAliases(params, lowerCaseColumnsNames);

        // A request with exactPlan false switches to a simplified explain plan; with no request,
        // the plan stays exact.
        VisualSQLRecipeStatusRequest request = JSON.parse(requestData, VisualSQLRecipeStatusRequest.class);
        if(request != null && !request.exactPlan) {
            visualRecipesService.enableSimplifiedExplainPlan(selectedEngine, params);
        }

        // An empty default keeps the plan-failure loop below a no-op if an earlier step made the
        // status invalid and checkVirtualInputs never ran.
        preFilterSQLExpressions = new ArrayList<>(params.virtualInputs.size());
        // Runs before the guarded steps so that a connection lookup failure, recorded as a fatal
        // on join, stops them.
        validatePostGISsupport(authCtx, init, status);

        /* Checking:
              pre-filters
              joins
              output columns
              post-filters
        */

        try {
            if (!status.isInvalid()) {
                preFilterSQLExpressions = checkVirtualInputs(init, status, helper);
            }
            // TOUCHES conditions are rejected only when the dialect is Snowflake.
            if(!status.isInvalid() && (dialect instanceof SnowflakeSQLDialect)) {
                checkSnowflakeMatchingConditions(status);
            }
            if (!status.isInvalid()) {
                checkJoins(status, helper);
            }
            if (!status.isInvalid()) {
                joinLikeStatusUtils.validateOutputSchema(status, params,
                        dialect != null && dialect.hasCaseInsensitiveColumns(), payload, init.activity);
            }

            if(!status.isInvalid() && params.postFilter != null) {
                if(params.postFilter.enabled) {
                    status.postFilter = new StepStatus();
                    // Only the DSS engine gets a partial translation of the filter; all other
                    // engines need it translated fully to SQL.
                    boolean translateFully = !status.selectedEngine.type.equals("DSS");
                    // The post-filter is checked against the recipe output schema, so its columns
                    // must refer to output columns, not input columns.
                    postFilterSQLExpression = visualRecipesService.checkFilter(params.postFilter, new Dataset().withSchema(status.outputSchema), dialect, status.postFilter, translateFully);
                } else {
                    if(params.postFilter.distinct) status.postFilter = new StepStatus();
                }
            }

            // These flags drive error attribution: the plan error message is kept so it can be
            // reported on whichever step is found to cause it.
            boolean executionPlanFailed = false;
            String executionPlanErrMsg = null;
            boolean errorOriginFound = false;
            if(status.selectedEngine instanceof SQLBasedEngineStatus) {
                if(needToComputeExecutionPlan((SQLBasedEngineStatus) status.selectedEngine, status, request)) {
                    try {
                        status.executionPlan = getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(), status.sql, params.engineParams);
                    } catch (ExecutionPlanService.HiveTableNotFound ex) {
                        logger.error("Failed to compute execution plan", ex);
                        status.output.withWarning(ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, "Table not found in Hive global metastore:" + ExceptionUtils.getMessageWithCauses(ex));
                    } catch (Exception ex) {
                        logger.error("Failed to compute execution plan", ex);
                        logger.info("Query:\n" + status.sql);
                        executionPlanErrMsg = ex.getMessage();
                        executionPlanFailed = true;
                        status.output.withWarning(ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED, ExceptionUtils.getMessageWithCauses(ex));
                    }
                }
            }

            //This could be from init checks
            if(init.error != null && !status.isInvalid()) status.output.withFatal(ERR_RECIPE_VALIDATION_FAILED, init.error);

            // On Hive the plan error is reported on output directly, with no attempt to find the
            // failing step.
            if (executionPlanFailed && status.selectedEngine.type.equals("HIVE")) {
                status.output.withFatal(ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);

            } else if (executionPlanFailed) {

                // On other engines each active pre-filter is planned alone as SELECT * FROM its
                // table WHERE filter, so a failing plan points at that input.
                ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

                logger.info("Check pre-filters");
                for (int i = 0; i < preFilterSQLExpressions.size(); i++) {
                    String filterSQLExpression = preFilterSQLExpressions.get(i);
                    if (filterSQLExpression != null) {
                        JoinInputDescBase input = params.virtualInputs.get(i);
                        SelectQueryBuilder qb = new SelectQueryBuilder();
                        SQLUtils.SQLTable table = helper.sqlTablesMap.get(input.name);

                        qb.from(table, null);
                        qb.where(ef.expr(filterSQLExpression));
                        String sql = qb.toSQL(dialect);
                        try {
                            getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(), sql, params.engineParams);
                        } catch (Exception ex) {
                            logger.error("Pre-filter " + i + " invalid", ex);
                            // The position (i, 0) ties the message to the i-th virtual input,
                            // matching the positions used in checkVirtualInputs.
                            status.preFilters.addMessage(InfoMessage.fatal(ERR_RECIPE_JOIN_INVALID_FILTER, ExceptionUtils.getMessageWithCauses(ex)).withPos(i, 0));
                            errorOriginFound = true;
                        }
                    }
                }

                // The post-filter is tested only when no pre-filter was blamed; postFilter is
                // non-null here because a non-null expression is produced only in the branch that
                // creates it.
                if(postFilterSQLExpression != null && !errorOriginFound) {
                    logger.info("Check post-filter");

                    // Clean the filters in order to retrieve plan errors
                    GeoJoinRecipePayloadParams params2 = JSON.deepCopy(params);
                    for(JoinInputDescBase input : params2.virtualInputs) {
                        input.preFilter = null;
                    }
                    params2.postFilter = null;

                    String sql = helper.generateSQLIgnorePartitioning_NT(authCtx, init.activity, dialect, params2, lowerCaseColumnsNames);
                    // If this filter-free query also fails to plan, the exception goes to the
                    // outer catch and becomes a fatal output message instead.
                    getExecutionPlan(authCtx, sources, status.getSelectedSQLBasedEngine(), sql, params.engineParams);
                    // if we reach this point means no error
                    status.postFilter.withFatal(ERR_RECIPE_JOIN_INVALID_FILTER, formatDatabaseErrorMsg(executionPlanErrMsg, dialect));
                    logger.info("Post-filter invalid");
                    errorOriginFound = true;
                }

                // When neither a pre-filter nor the post-filter is blamed, the plan error is
                // reported on the whole output.
                if(!errorOriginFound) {
                    status.output.withFatal(ERR_RECIPE_VALIDATION_FAILED, executionPlanErrMsg);
                }
            }

        } catch (Exception ex) {
            logger.error("Invalid recipe", ex);
            status.output.withFatal(ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(ex));
        }

        // Ensures output carries a fatal whenever any step is invalid, so a reader of output alone
        // still sees that validation failed.
        if(status.isInvalid() && !status.output.anyFatal()) {
            status.output.withFatal(ERR_RECIPE_GENERIC_ERROR, "Some recipe steps did not validate");
        }

        return status;
    }

    /**
     * Applies only to the SQL engine; for a PostgreSQL or AlloyDB main connection without the
     * PostGIS flag it adds a warning, not a fatal.
     */
    private void validatePostGISsupport(AuthCtx authCtx, StatusInitializer init, GeoJoinRecipeStatus status) {
        if(!status.selectedEngine.type.equals("SQL")) return;
        try {
            //Warn if the main connection is PostgreSQL or AlloyDB and PostGIS is not enabled in its settings
            try (Transaction t = transactionService.beginRead()) { //The "Read Transaction" allows to read from all connections
                // The subgraph is cast to RecipeRunnableSubgraph because the main connection is
                // resolved from the recipe's runnable subgraph.
                String mainConnectionName = SQLQueryRecipeRunner.getMainSingleConnection(authCtx, (RecipeRunnableSubgraph)init.activity.getSubgraph(), datasetsDAO);
                SQLConnectionProvider.SQLConnectionData mainConnection = SQLConnectionProvider.getConnectionData_NT(authCtx, recipe.projectKey, mainConnectionName);

                if(mainConnection.getType() == SQLConnectionType.POSTGRESQL || mainConnection.getType() == SQLConnectionType.ALLOYDB) {
                    // The cast to PostgreSQL parameters relies on the type check above, which
                    // admits only PostgreSQL and AlloyDB connections.
                    PostgreSQLConnection.Params connParams = (PostgreSQLConnection.Params) mainConnection.getConnection().getParams();

                    boolean postGISenabled = connParams.postGISenabled;
                    if(!postGISenabled) {
                        status.join.withWarning(RecipeCodes.WARN_RECIPE_GEOJOIN_ENFORCE_POSTGIS_EXTENSION, String.format("PostGIS support is not explicitly enabled in the connection settings of: \"%s\". Make sure that PostGIS extension is installed in the corresponding PostgreSQL database.", mainConnectionName));
                    }
                }
            }
        } catch (IOException | SQLException | DKUSecurityException e) {
            // A lookup failure is fatal on join, which stops the guarded checks that run after it
            // in the full status.
            logger.error("Failed to get the main connection", e);
            status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Failed to get the main connection " + ExceptionUtils.getMessageWithCauses(e));
        }
    }


    /**
     * Returns one entry per virtual input: the checked SQL expression, or null when the input has
     * no active pre-filter. Example: for three inputs where only the second has an enabled filter,
     * the result is [null, expr, null].
     */
    private List<String> checkVirtualInputs(StatusInitializer init, GeoJoinRecipeStatus status, GeoJoinRecipeHelper helper) {
        GeoJoinRecipePayloadParams params = status.params;
        SQLDialect dialect = init.dialect;
        Map<String, Dataset> datasetsMap = helper.datasetsMap;

        List<String> preFilterSQLExpressions = new ArrayList<>(); // A null for a pre filter means it's not relevant (disabled or null)
        for (int i = 0; i < params.virtualInputs.size(); i++) {
            JoinInputDescBase input = params.virtualInputs.get(i);
            FilterDesc filterDesc = input.preFilter;

            String filterExpression = null;
            // A filter that is disabled but distinct is still checked, because deduplication still
            // applies to that input.
            if (filterDesc != null && (filterDesc.enabled || filterDesc.distinct)) {
                if (status.preFilters == null) status.preFilters = new RecipeStatus.StepStatus();
                // Each input gets its own scratch status so that only its first fatal is copied,
                // with the input position; its warnings are dropped.
                RecipeStatus.StepStatus fakeStatus = new RecipeStatus.StepStatus();

                Dataset dataset = datasetsMap.get(input.name);
                // Full translation needs a query-based engine that is not DSS; in every other case
                // the filter may be only partly translated.
                boolean translateFully = status.getSelectedSQLBasedEngine().queryBased && !status.getSelectedSQLBasedEngine().type.equals("DSS");
                filterExpression = visualRecipesService.checkFilter(filterDesc, dataset, dialect, fakeStatus, translateFully);

                if (fakeStatus.anyFatal()) status.preFilters.addMessage(fakeStatus.firstFatal().withPos(i, 0));
            }
            preFilterSQLExpressions.add(filterExpression);
        }

        return preFilterSQLExpressions;
    }

    @VisibleForTesting
    boolean checkJoins(GeoJoinRecipeStatus status, GeoJoinRecipeHelper helper) {
        GeoJoinRecipePayloadParams params = status.params;
        boolean usedCrossJoin = false;

        for (GeoJoinRecipePayloadParams.JoinDesc join : params.joins) {
            // table1 and table2 are indexes into virtualInputs; an index out of range throws, and
            // the caller's catch turns it into a fatal.
            JoinInputDescBase input1 = params.virtualInputs.get(join.table1);
            JoinInputDescBase input2 = params.virtualInputs.get(join.table2);

            // Tracked across all joins so that at most one cross-join warning is added.
            usedCrossJoin = usedCrossJoin || join.type == JoinType.CROSS;

            Dataset ds1 = helper.datasetsMap.get(input1.name);
            Dataset ds2 = helper.datasetsMap.get(input2.name);

            if (ds1 == null) {
                status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve dataset " + input1.name);
            }
            if (ds2 == null) {
                status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve dataset " + input2.name);
            }
            // A missing dataset skips only this join; the remaining joins are still checked, so
            // several messages can accumulate.
            if (ds1 == null || ds2 == null) continue;

            Schema schema1 = ds1.getSchema();
            Schema schema2 = ds2.getSchema();

            if (schema1 == null) {
                status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve schema from dataset " + input1.name);
            }
            if (schema2 == null) {
                status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve schema from dataset " + input2.name);
            }

            if (schema1 == null || schema2 == null) continue;

            // Runs once per join, so a dataset with no geometry column that appears in several
            // joins is reported once per join.
            validateGeospatialColumnsInSchema(status, input1, schema1, input2, schema2);

            // Only checks that each matching column exists in its dataset; column types are not
            // checked here.
            for (GeoJoinRecipePayloadParams.MatchingCondition matchingCondition : join.on) {
                if (!schema1.hasColumn(matchingCondition.column1.name)) {
                    status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve column " + matchingCondition.column1.name + " from dataset " + ds1.getFullName());
                }
                if (!schema2.hasColumn(matchingCondition.column2.name)) {
                    status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, "Cannot retrieve column " + matchingCondition.column2.name + " from dataset " + ds2.getFullName());
                }
            }
        }

        if(usedCrossJoin) {
            status.join.withWarning(WARN_RECIPE_JOIN_EXPENSIVE, "Cross join may result in a very large output");
        }

        return !status.join.anyFatal();
    }

    /**
     * A dataset passes when at least one schema column has a geo type; either dataset alone can
     * fail and gets its own fatal.
     */
    private void validateGeospatialColumnsInSchema(GeoJoinRecipeStatus status, JoinInputDescBase input1, Schema schema1, JoinInputDescBase input2, Schema schema2) {
        final String messageTemplate = "Dataset %s has no geospatial columns. Verify that the column types are set correctly.";
        if (schema1.columns.stream().noneMatch(sc -> sc.getType().isGeo())) {
            status.join.withFatalV(ERR_RECIPE_JOIN_INVALID_SELECTED, messageTemplate, input1.name);
        }
        if (schema2.columns.stream().noneMatch(sc -> sc.getType().isGeo())) {
            status.join.withFatalV(ERR_RECIPE_JOIN_INVALID_SELECTED, messageTemplate, input2.name);
        }
    }

    @Override
    public GeoJoinRecipeStatus getStatusForConversion_NT(AuthCtx authCtx) throws Exception {
        StatusInitializer init = new StatusInitializer();
        GeoJoinRecipeStatus status;

        try (Transaction t = transactionService.beginRead()) { //The "Read Transaction" allows to read from all connections
            status = fastStatusIgnorePartitions(init, authCtx);
            SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();
            if (selectedEngine != null) generateSQLqueryIfRequired(init, authCtx, status, selectedEngine);
        }
        return status;
    }

    /**
     * Two phases, each with its own catch. The first loads the structure, sample subgraph, helper
     * and parameters, and returns at once if it fails. The second resolves the sources, engines
     * and dialect, checks engines and joins, and generates SQL.
     */
    private GeoJoinRecipeStatus fastStatusIgnorePartitions(StatusInitializer init, AuthCtx authCtx) {
        GeoJoinRecipeStatus status = new GeoJoinRecipeStatus();
        try {
            performBasicStructureChecks(status, authCtx);

            init.activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(recipe)));

            init.helper  = new GeoJoinRecipeHelper();

            String dynamicPayload = null;
            // Only the exact string "{}" triggers the reload; if no payload is stored, the "{}"
            // payload itself is parsed.
            if("{}".equals(payload)) {
                //load payload from DB when the given payload is empty
                RecipesDAO recipesDAO = SpringUtils.getBean(RecipesDAO.class);
                dynamicPayload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            }
            status.params = init.helper.loadParams(dynamicPayload != null ? dynamicPayload : payload, recipe);
            status.engineParams = status.params.engineParams;

            // These checks signal problems by throwing, so a failure lands in the catch below as a
            // fatal on join.
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            recipesValidationService.checkTargetsAreWritable(init.activity);

        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.join.withFatal(ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
            return status;
        }

        try {
            init.sources = new ArrayList<>();
            for (FlowDataset fd : init.activity.getSubgraph().getSourceDatasets()) {
                // Each source dataset is resolved through the DAO; init.sources keeps subgraph
                // order and is later passed to execution-plan calls.
                init.sources.add(fd.getMandatoryUnsafe(datasetsDAO));
            }

            // Engines are built first, then one is picked using the resolved preference config and
            // the payload's engine type, then the statuses are adjusted.
            status.engines = getEnginesStatus(authCtx, init);
            RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(recipe.projectKey, recipe.type, status.params.enginesPreferences);
            visualRecipesService.selectEngine(authCtx, init.activity, status.params.engineType, status, recipe.type, repc);
            visualRecipesService.adjustEngineStatus(authCtx, init.activity, status, "Join in-database then streaming of results");

            SQLBasedEngineStatus selectedEngine = status.getSelectedSQLBasedEngine();

            // The dialect may be null; later code checks it for null before calling
            // hasCaseInsensitiveColumns.
            init.dialect = visualRecipesService.getDialect(authCtx, init.activity, selectedEngine);

            // Runs before checkJoins, so any fatal it adds to join also makes checkJoins return
            // false.
            checkEngines(authCtx, status, status.params, init);

            // Input datasets are set up as case-insensitive when column names must be lowercased
            // or when the dialect has case-insensitive columns.
            boolean caseInsensitive = visualRecipesService.mustLowerCaseColumnsNames(status.params, selectedEngine) || (init.dialect != null && init.dialect.hasCaseInsensitiveColumns());
            init.helper.initInputDatasets(init.activity, status.params, init.dialect, caseInsensitive);

            if (!checkJoins(status, init.helper)) {
                return status; //No use going further
            }

            try {
                status.params.validateJoins();
            } catch(Exception e) {
                logger.error("Invalid join params", e);
                status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, ExceptionUtils.getMessageWithCauses(e));
                return status; //No use going further
            }

            // A generation failure is stored in init.error and not raised here; only the full
            // status turns it into a fatal.
            generateSQLqueryIfRequired(init, authCtx, status, selectedEngine);

        } catch (Exception e) {
            logger.error("Invalid recipe", e);
            status.join.withFatal(ERR_RECIPE_VALIDATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        return status;
    }

    /**
     * Always returns two engines, DSS first and SQL second; DSS can always do full outer joins,
     * and SQL cannot when its main connection is PostgreSQL or AlloyDB.
     */
    public List<RecipeEngineStatus> getEnginesStatus(AuthCtx authCtx, StatusInitializer init) throws Exception {
        List<RecipeEngineStatus> ret = new ArrayList<>();

        JobActivity activity = init.activity;

        AppConfig appConfig = visualRecipesService.getAppConfig(authCtx, recipe.projectKey);
        SQLBasedEngineStatus dss  = visualRecipesService.makeDSSBasedEngineStatus();
        SQLBasedEngineStatus sql  = visualRecipesService.makeSQLEngineStatus(authCtx, activity);
        // Allows full outer join by default
        dss.canFullOuterJoin = true;

        // Compute if the sql engine also can
        if(sql.isSelectable) {
            // The main connection is looked up only for a selectable SQL engine; lookup errors
            // propagate to the fast pass catch.
            String mainConnectionName = SQLQueryRecipeRunner.getMainSingleConnection(authCtx, (RecipeRunnableSubgraph)init.activity.getSubgraph(), datasetsDAO);
            SQLConnectionProvider.SQLConnectionData mainConnection = SQLConnectionProvider.getConnectionData_NT(authCtx, recipe.projectKey, mainConnectionName);
            if(SQLConnectionType.POSTGRESQL.equals(mainConnection.getType())
               || SQLConnectionType.ALLOYDB.equals(mainConnection.getType())) {
                sql.canFullOuterJoin = false;
            }
        }

        ret.add(dss);
        ret.add(sql);

        return ret;

    }

    /**
     * The DSS engine needs no SQL. For other engines the generated query goes to status.sql; on
     * failure the exception message, or its toString when the message is null, is kept in
     * init.error.
     */
    private void generateSQLqueryIfRequired(StatusInitializer init, AuthCtx authCtx, GeoJoinRecipeStatus status, SQLBasedEngineStatus selectedEngine) {
        if (selectedEngine.type.equals("DSS")) return; // DSS engine does not generate any SQL query

        try {
            boolean lowerCaseColumnsNames = status.params.engineParams.lowerCaseSchemaIfEngineRequiresIt && selectedEngine.lowercasesColumnNames();
            status.sql = init.helper.generateSQLIgnorePartitioning(authCtx, init.activity, init.dialect, status.params, lowerCaseColumnsNames);
        } catch (Exception e) {
            logger.error("Failed to generate SQL query", e);
            init.error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Each engine is checked, and only the one equal to the selected engine gets selected-engine
     * checks and warnings.
     */
    private void checkEngines(AuthCtx authCtx, GeoJoinRecipeStatus status, GeoJoinRecipePayloadParams params, StatusInitializer init) {
        for(SQLBasedEngineStatus engine: status.getEngines()) {
            checkEngine(authCtx, engine, status, params, engine.equals(status.getSelectedSQLBasedEngine()), init);
        }
    }

    /**
     * Non-selectable engines are skipped. For query-based engines, enabled filters are translated
     * only to detect failures, and the results are discarded. A failure marks that engine's error
     * status rather than adding a step message. Distinct-only filters are not translated here.
     */
    private void checkEngine(AuthCtx authCtx, SQLBasedEngineStatus engine, GeoJoinRecipeStatus status, GeoJoinRecipePayloadParams params, boolean engineIsSelected, StatusInitializer init) {
        if(!engine.isSelectable) return;

        if(engine.type.equals("DSS") && engineIsSelected) {
            // When DSS is selected, the sources are checked in case another engine was expected
            // but is not selectable.
            JoinLikeStatusUtils.warnIfExpectedEngineIsNotSelectable(init.sources, status.getEngines(), status.join);
        }

        JoinLikeStatusUtils.checkFullOuterJoinSupport(engine, engineIsSelected, params.joins, status.join);
        JoinLikeStatusUtils.checkJoinMatchDeduplication(engine, engineIsSelected, status.join, params.joins);

        if(engine.queryBased) {
            try {
                boolean translateFully = !engine.type.equals("DSS");

                SQLDialect dialect = visualRecipesService.getDialect(authCtx, init.activity, engine);
                for(JoinInputDescBase virtualInput : params.virtualInputs) {
                    if(virtualInput.preFilter != null && virtualInput.preFilter.enabled) {
                        FilterDescUtils.getSQLExpression(virtualInput.preFilter, dialect, null, translateFully);
                    }
                }
                if(params.postFilter != null && params.postFilter.enabled) {
                    FilterDescUtils.getSQLExpression(params.postFilter, dialect, null, translateFully);
                }
            } catch(Exception e) {
                if(engine.type.equals("DSS")) {
                    setErrorStatus("Recipe configuration is not supported: " + ExceptionUtils.getMessageWithCauses(e), engine);
                } else {
                    setErrorStatus("Recipe cannot be translated to SQL: " + ExceptionUtils.getMessageWithCauses(e), engine);
                }

            }
        }
    }

    /**
     * The labeled break ends both loops at the first TOUCHES condition, so at most one fatal is
     * added however many conditions use it.
     */
    private void checkSnowflakeMatchingConditions(GeoJoinRecipeStatus status) {
        outer:
        for(GeoJoinRecipePayloadParams.JoinDesc join : status.params.joins) {
            for(GeoJoinRecipePayloadParams.MatchingCondition matchingCondition : join.on) {
                if(matchingCondition.type == GeoJoinRecipePayloadParams.MatchingType.TOUCHES) {
                    String errorMsg = "Operator TOUCHES is not supported by SnowFlake.";
                    status.join.withFatal(ERR_RECIPE_JOIN_INVALID_JOIN, errorMsg);
                    break outer;
                }
            }
        }
    }


    /**
     * Shared state between the fast pass and the callers. The fast pass sets activity, helper,
     * sources and dialect in that order, so any left null show where it stopped; error holds a SQL
     * generation failure.
     */
    private static class StatusInitializer {
        public JobActivity activity;
        public String error;
        GeoJoinRecipeHelper helper;

        List<Dataset> sources;
        SQLDialect dialect;
    }
}
