/*
 * Validates a SQL query recipe before it runs. It checks the recipe's consistency, outputs, query
 * text and source connections, substitutes variables into the query, then tests the database
 * connection. It can also run the query and compare the query's result schema with the target
 * dataset's schema. startValidate_NT does the checks inside two read transactions, with connection
 * lookup and subgraph building in between, and hands off to generateConnectionTest. That method
 * opens a JDBC connection at once and returns a Callable for the slow part; every early stop
 * instead returns a Callable that yields the result gathered so far. Subclasses supply the recipe
 * type, the connection lookups and the recipe-specific checks.
 */
package com.daltetra.dip.recipes.code.sql;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLDriverLoader;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.consistency.BasicRecipeConsistencyChecker;
import com.daltetra.dip.recipes.consistency.MiscStuffChecker;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.PreprocessedQueryForSubstitution;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.RedshiftSQLDialect;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Params;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSQLQueryRecipeTester {

    /**
     * Result state shared by the validation flows. Messages accumulate as checks run, and a fatal
     * message marks failure. The flags are set in order as stages pass: configOK after the
     * full-SQL mode check, then driverOK and connectionOK once the JDBC connection has opened.
     */
    public static abstract class SQLRecipeValidationResult {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        /**
         * Filled from the variable substitution step, even when substitution then reports an
         * error.
         */
        public LinkedHashMap<String, RecipeVariablesHelper.AvailableVariable> substitutionVariables;
        /**
         * The query text after variable substitution, set only once the connection has opened.
         */
        public String substitutedQuery;
        public boolean configOK;
        public String configErrorMessage;
        public boolean driverOK;
        public String driverErrorMsg;
        public boolean connectionOK;
        public String connectionErrorMsg;
    }

    /**
     * One partitioning column that is missing from the query result, or is in the wrong place in
     * it. expectedPosition is the zero-based index of the column in the target dataset schema.
     */
    public static class FatalPartitioningErrorColumn {
        public final String partitioningColumn;
        public final int expectedPosition;
        /**
         * Name of the query column found at expectedPosition, or null when the query has fewer
         * columns than that position needs.
         */
        public final String foundInstead;
        public FatalPartitioningErrorColumn(String partitioningColumn, int expectedPosition, String foundInstead) {
            this.partitioningColumn = partitioningColumn;
            this.expectedPosition = expectedPosition;
            this.foundInstead = foundInstead;
        }
        /**
         * Prints the position one-based. For example, expectedPosition 2 with foundInstead "b"
         * reads "in position 3, but this column was 'b' instead".
         */
        public String describe() {
            if(foundInstead != null)
                return String.format("Partitioning column '%s' MUST appear in the query, in position %s, but this column was '%s' instead",
                        partitioningColumn, expectedPosition + 1, foundInstead);
            else
                return String.format("Partitioning column '%s' MUST appear in the query, in position %s, but this query does not have enough columns",
                        partitioningColumn, expectedPosition + 1);
        }
    }

    /**
     * Thrown by getSchemaResult_NT, and caught by the validation callable, which turns it into a
     * fatal message. It carries either the missing columns or the misplaced ones, never both at
     * once.
     */
    public static class FatalPartitioningError extends Exception {
        private static final long serialVersionUID = 1L;
        public final List<FatalPartitioningErrorColumn> columns = Lists.newArrayList();
        /**
         * Joins each column's description with ";" and no space. An error with no columns gives an
         * empty string.
         */
        public String describe() {
            List<String> columnDescriptions = Lists.newArrayList();
            for (FatalPartitioningErrorColumn column : columns) {
                columnDescriptions.add(column.describe());
            }
            return Joiner.on(";").join(columnDescriptions);
        }
    }

    /**
     * Result of the full validation. schemaResult stays null when the partitioning check fails or
     * the callable hits an exception, and runResult comes from the real run or from a placeholder.
     */
    public static class SQLQueryValidationResult extends SQLRecipeValidationResult {
        public RecipeSchemaService.RecipeSchemaAutoupdateResult schemaResult;
        public QueryRunResult runResult;
    }
    public static class SQLQuerySimpleValidationResult  extends SQLRecipeValidationResult {
        public Schema queryResultSchema;
    }

    public static class SQLRecipeValidationRequest {
        public SerializedRecipe serializedRecipe;
        public Pair<String[], Integer[]> sqlStatementsAndOffsets;
        public String apiTicket;
        public List<FlowDatasetRef> inputRefs = new ArrayList<FlowDatasetRef>();
        public SparkJobExecEnv execEnv = new SparkJobExecEnv();
    }

    /**
     * Its result is only logged; an exception from it ends validation with a connection
     * configuration error.
     */
    protected abstract boolean willRunInFullSQL(AuthCtx authCtx, String mainConnection, Dataset targetDataset, String sqlQuery, SerializedRecipe recipe);
    /**
     * May return null. getInputConnections drops null names, while startValidate_NT passes every
     * returned name to the mismatch check.
     */
    protected abstract String getSQLDatasetConnectionName(AuthCtx authCtx, Dataset sourceDataset);
    /**
     * A true result ends validation with a fatal message listing the connections.
     */
    protected abstract boolean checkConnectionsMismatch(Set<String> connections, SerializedRecipe recipe);
    /**
     * A null result stops validation quietly with no new message, and an IllegalArgumentException
     * is reported as an inconsistent recipe.
     */
    protected abstract String getMainConnection(SerializedRecipe recipe, AuthCtx authCtx) throws IOException;
    /**
     * Called outside any transaction. Any exception from it becomes a fatal connection
     * configuration error.
     */
    protected abstract SQLConnectionProvider.SQLConnectionData getConnectionDataFromConnection_NT(AuthCtx authCtx, String projectKey, String connectionName) throws IOException, DKUSecurityException, SQLException;
    /**
     * Checked against the recipe's type by an assert, which only fires when assertions are
     * enabled.
     */
    protected abstract String getRecipeType();
    protected abstract String getRecipeDisplayName();
    /**
     * An IllegalArgumentException thrown here is reported as an inconsistent recipe and stops
     * validation.
     */
    protected abstract void validateSourceDatasets(List<Dataset> sourceDatasets, AuthCtx authCtx) throws IllegalArgumentException;

    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected DatasetAccessService datasetAccessService;
    @Autowired protected TransactionService transactionService;
    @Autowired protected GenericRecipesValidationService validationService;

    protected static DKULogger logger = DKULogger.getLogger("dku.datasets.sql");

    /**
     * Same as the six-argument form, with no pre-split statements.
     */
    public static RecipeSchemaService.RecipeSchemaAutoupdateResult getSchemaResult_NT(AuthCtx authCtx, Dataset targetDataset, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper jdbcConn, String sqlQuery) throws Exception {
        return getSchemaResult_NT(authCtx, targetDataset, connData, jdbcConn, sqlQuery, null);
    }

    /**
     * Reads the schema that the query produces and checks it against the target dataset. It throws
     * FatalPartitioningError when partitioning columns are missing or misplaced, and otherwise
     * returns a result listing one computable when the schemas are incompatible.
     */
    public static RecipeSchemaService.RecipeSchemaAutoupdateResult getSchemaResult_NT(AuthCtx authCtx, Dataset targetDataset, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper jdbcConn, String sqlQuery, String[] sqlStatements) throws Exception {
        AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
        AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS;
        // Under the V1 type system, date-only values are read as dates and datetimes without
        // timezone as strings. Any other version keeps both AS_IS before the Oracle adjustment.
        if (targetDataset.getTypeSystemVersion() == SerializedDataset.TypeSystemVersion.V1) {
            dateonlyReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE;
            datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING;
            if (connData != null && connData.getDialect() instanceof RedshiftSQLDialect) {
                // Connection and dataset properties may ask to read datetimes without timezone as dates
                boolean useOldStyle = true;
                if (connData.getConnection() != null) {
                    Params params = connData.getConnection().getDkuPropertiesAsParams();
                    useOldStyle = params.getBoolParam("dku.useTimestampForDatetimeTz", useOldStyle);
                }
                useOldStyle = targetDataset.getDkuPropertiesAsParams().getBoolParam("dku.useTimestampForDatetimeTz", useOldStyle);
                if (useOldStyle) {
                    datetimenotzReadMode = AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE;
                }
            }
        }
        // Applied for every dialect and type system version, after the Redshift choice above.
        dateonlyReadMode = OracleSQLDialect.adjustDateonlyReadMode(dateonlyReadMode, datetimenotzReadMode, connData.getDialect(), targetDataset);

        // The target dataset's current schema is passed along with the two read modes.
        Schema querySchema = SchemaReader.getQuerySchema(authCtx, connData, jdbcConn, sqlQuery, sqlStatements, datetimenotzReadMode, dateonlyReadMode, targetDataset.getSchema());

        Params mergedParams = Params.merged(connData.getConnection().getDkuPropertiesAsParams(), targetDataset.getDkuPropertiesAsParams());
        // The check runs only when it is not disabled in the merged connection and dataset
        // properties, the target is partitioned, and the target is a SQL table.
        if (!mergedParams.getBoolParam("dku.partitioning.disableSQLRecipePartitioningCheck", false)
                && targetDataset.getPartitioningSchema().isPartitioned()
                && DatasetInspector.isSQLTable(targetDataset)) {
            Map<String, Integer> partitioningColumnIndicesInDataset = Maps.newHashMap();
            List<String> missingInDataset = Lists.newArrayList();
            // First pass: every partitioning dimension must already be a column of the dataset
            // schema. Its index there is the position the query must match.
            for (String dimensionName : targetDataset.getPartitioningSchema().getDimensionNames()) {
                Integer i = targetDataset.getSchema().getColumnIndex(dimensionName);
                if (i == null) { // partitioning column MUST be in the dataset schema
                    missingInDataset.add(dimensionName);
                    continue;
                }
                partitioningColumnIndicesInDataset.put(dimensionName, i);
            }
            if (!missingInDataset.isEmpty()) {
                // All missing dimensions are listed together before anything is compared with the
                // query.
                throw ErrorContext.iaef("Dataset '%s' is partitioned on columns '%s' but they don't appear in the schema (it must already be in the schema before validating)", targetDataset.getFullName(), Joiner.on(",").join(missingInDataset));
            }
            Map<String, Integer> partitioningColumnIndicesInQuery = Maps.newHashMap();
            List<String> missingInQuery = Lists.newArrayList();
            List<String> differentPositionInQuery = Lists.newArrayList();
            // Second pass: each dimension must be in the query schema at the same index as in the
            // dataset. For example, with dataset columns [a, b, day] and query columns [day, a,
            // b], day is at 0 instead of 2, so it is misplaced.
            for (String dimensionName : targetDataset.getPartitioningSchema().getDimensionNames()) {
                Integer i = querySchema.getColumnIndex(dimensionName);
                if (i == null) { // partitioning column MUST be in the SQL query result
                    missingInQuery.add(dimensionName);
                    continue;
                }
                if (!i.equals(partitioningColumnIndicesInDataset.get(dimensionName))) { // partitioning column MUST be at the position corresponding to its index in the dataset schema
                    differentPositionInQuery.add(dimensionName);
                    continue;
                }
                partitioningColumnIndicesInQuery.put(dimensionName, i);
            }
            // Missing columns are reported first. When some are missing and others misplaced, only
            // the missing ones are thrown.
            if (!missingInQuery.isEmpty()) {
                FatalPartitioningError fpe = new FatalPartitioningError();
                for (String dimensionName : missingInQuery) {
                    fpe.columns.add(new FatalPartitioningErrorColumn(dimensionName, partitioningColumnIndicesInDataset.get(dimensionName), null));
                }
                throw fpe;
            }
            if (!differentPositionInQuery.isEmpty()) {
                FatalPartitioningError fpe = new FatalPartitioningError();
                for (String dimensionName : differentPositionInQuery) {
                    int idx = partitioningColumnIndicesInDataset.get(dimensionName);
                    // The found column is the query column at the dataset index, if the query is
                    // long enough. With query [day, a] and dataset index 2, it is null, which
                    // produces the "not enough columns" wording.
                    String foundInstead = (idx < querySchema.getColumns().size()) ? ((SchemaColumn) querySchema.getColumns().get(idx)).getName() : null;
                    fpe.columns.add(new FatalPartitioningErrorColumn(dimensionName, idx, foundInstead));
                }
                throw fpe;
            }
        }

        RecipeSchemaService.RecipeSchemaAutoupdateResult ret = new RecipeSchemaService.RecipeSchemaAutoupdateResult();
        // Implicit columns are fixed up for the connection type before comparing, so the
        // comparison sees the adjusted query schema.
        SchemaUtils.fixupImplicitColumns(connData.getConnection().type, querySchema);
        List<String> incompatibilities = SchemaComparator.findIncompatibilities(targetDataset, querySchema, true);
        // An empty incompatibility list returns a result with no computables and a zero count.
        if (!incompatibilities.isEmpty()) {
            RecipeSchemaService.ComputableSchemaAutoupdateResult dsRet = RecipeSchemaService.ComputableSchemaAutoupdateResult.forDataset();
            dsRet.datasetName = targetDataset.getName();
            // Flags that the dataset had no columns before, so the new schema would be its first.
            if (targetDataset.getSchema().columns.isEmpty()) {
                dsRet.previousSchemaWasEmpty = true;
            }
            dsRet.incompatibilities = incompatibilities;
            dsRet.newSchema = querySchema;
            dsRet.isPartitioned = targetDataset.getPartitioningSchema().isPartitioned();
            dsRet.isHDFS = DatasetInspector.canHDFS(targetDataset);
            // Counts datasets, not incompatibility strings: one incompatible target adds 1 however
            // many differences were found.
            ret.totalIncompatibilities++;
            ret.computables.add(dsRet);
        }
        return ret;
    }

    /**
     * Collects the distinct connection names of the recipe's "main" inputs. Inputs that don't
     * resolve to a dataset, and datasets without a SQL connection name, are skipped.
     */
    public Collection<String> getInputConnections(AuthCtx authCtx, SerializedRecipe recipe) throws IOException{
        Set<String> conns = Sets.newHashSet();
        for (SerializedRecipe.RecipeInput source : recipe.getInputsForRole("main")) {
            Dataset sourceDS = datasetAccessService.getOrNull(DatasetLocUtils.resolveSmart(recipe.projectKey, source.ref));
            if (sourceDS == null) continue;
            String connection = getSQLDatasetConnectionName(authCtx, sourceDS);
            if (connection != null) {
                conns.add(connection);
            }
        }
        return conns;
    }

    /**
     * Wraps a finished result so that early exits have the same Callable return type as the real
     * connection test.
     */
    private Callable<SQLRecipeValidationResult> getNoopCallable(final SQLRecipeValidationResult ret) {
        return () -> ret;
    }

    /**
     * The returned callable should be invoked outside of a transaction since it may fail and/or be slow.
     */
    public Callable<SQLRecipeValidationResult> startValidate_NT(final SerializedRecipe _recipe, String sqlQuery, final boolean run, final String targetPartitionSpec, final AuthCtx liu) throws Exception {
        // Every later step, including the rename to "testRecipe", works on this deep copy.
        final SerializedRecipe recipe = JSON.deepCopy(_recipe);
        SQLQueryValidationResult ret = new SQLQueryValidationResult();
        assert recipe.type.equals(getRecipeType());

        String mainConnection;
        SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
        // First read transaction: static checks, connection selection and preparing the subgraph.
        // Each failure records a message and returns a no-op callable before any connection is
        // opened.
        try (Transaction t = transactionService.beginRead()){
            new BasicRecipeConsistencyChecker(recipe).check(ret.messages);
            new MiscStuffChecker(recipe).check(ret.messages, liu, recipe.projectKey);
            // Consistency checker problems stop here, before the output and query checks run.
            if (ret.messages.anyFatal()) {
                return getNoopCallable(ret);
            }

            try {
                // Outputs are checked before the query text. Both raise IllegalArgumentException,
                // reported under the validation-failed code.
                validateOutputs(recipe.getOutputsForRole("main"));
                validateQuery(sqlQuery);
            } catch (IllegalArgumentException e) {
                logger.error(e.getMessage(), e);
                ret.messages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, e.getMessage());
                return getNoopCallable(ret);
            }

            List<Dataset> sourceDatasets = SQLQueryRecipeUtils.getSourceDatasets(recipe);
            try {
                validateSourceDatasets(sourceDatasets, liu);
            } catch (IllegalArgumentException e) {
                logger.error(e.getMessage(), e);
                ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, e.getMessage());
                return getNoopCallable(ret);
            }

            // Every source dataset's connection name is added, including null names, before the
            // mismatch check.
            SQLQueryRecipeUtils.SQLConnections sourceConnections = new SQLQueryRecipeUtils.SQLConnections();
            for (Dataset sourceDataset : sourceDatasets) {
                String sourceDSConnection = getSQLDatasetConnectionName(liu, sourceDataset);
                sourceConnections.add(sourceDSConnection);
            }

            if (checkConnectionsMismatch(sourceConnections.connections, recipe)) {
                ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "%s cannot use multiple connections (%s)",getRecipeDisplayName(), Joiner.on(", ").join(sourceConnections.connections));
                return getNoopCallable(ret);
            }

            try {
                mainConnection = getMainConnection(recipe, liu);
            } catch (IllegalArgumentException e) {
                logger.error(e.getMessage(), e);
                ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, e.getMessage());
                return getNoopCallable(ret);
            }

            logger.info("SQL: mainConnection is " + mainConnection);
            if (mainConnection == null) {
                return getNoopCallable(ret);
            }
            // Source connections and the main connection are both checked for usability by the
            // current user.
            SQLQueryRecipeUtils.checkConnectionUsability(sourceConnections.connections, liu);
            SQLQueryRecipeUtils.checkConnectionUsability(Collections.singleton(mainConnection), liu);


            if (!ret.messages.anyFatal()) {
                ret.messages.mergeFrom(getFullSqlRecommendation(recipe, mainConnection));
            }

            // The single-recipe graph built from this recipe feeds the validation service, which
            // returns a callable meant to be run outside a transaction.
            recipe.name = "testRecipe";
            FlowGraph graph = new FlowGraph();
            FlowRecipe frecipe = graph.buildSingleRecipe(recipe);
            // Actually get the callable that will generate the graph
            subgraphCallable = validationService.getValidationRunnableSubgraph(liu, frecipe, targetPartitionSpec);
        }

        SQLConnectionProvider.SQLConnectionData cd;
        try {
            // Looked up after the first transaction closes, because this may be slow or fail; a
            // failure becomes a configuration error message.
            cd = getConnectionDataFromConnection_NT(liu, recipe.projectKey, mainConnection);
        } catch (Exception e) {
            ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Connection configuration error: %s", ExceptionUtils.getMessageWithCauses(e));
            return getNoopCallable(ret);
        }

        // Generate the graph outside of any transaction
        RecipeRunnableSubgraph subgraph = subgraphCallable.call_NT();

        // The query is preprocessed using the connection's dialect before variables are
        // substituted into it.
        PreprocessedQueryForSubstitution preprocessedQuery = PreprocessedQueryForSubstitution.preprocess_NT(sqlQuery, cd.getDialect());
        RecipeVariablesHelper.RecipeSubstitutionVariablesResult vres = getRecipeVariablesSubstitutes(preprocessedQuery, liu, recipe, cd, subgraph);
        ret.messages.mergeFrom(vres.messages);
        ret.substitutionVariables = vres.substitutionVariables;

        // A false result means substitution failed. The messages already merged explain why, and
        // validation stops.
        if (!vres.checkSubstitutionError(ret.messages)) {
            return getNoopCallable(ret);
        }
        // From here on, both the run and the schema read use the substituted text and its split
        // statements, not the raw query.
        sqlQuery = vres.substituted;

        String[] sqlStatements = vres.substitutedAndSplit.first;

        Dataset targetDataset;
        // Second read transaction: load the target dataset for the schema check, and confirm the
        // full-SQL mode decision can be made. configOK is set only if that succeeds.
        try (Transaction t = transactionService.beginRead()){
            // getOrNull may give a null target, which is then passed on unchanged to the schema
            // check.
            targetDataset = datasetAccessService.getOrNull(DatasetLocUtils.resolveSmart(recipe.projectKey, recipe.getSingleOutput("main").ref));
            try {
                boolean fullSql = willRunInFullSQL(liu, mainConnection, targetDataset, sqlQuery, recipe);
                logger.info("The recipe is expected to run in " + (fullSql ? "full sql" : "stream") + " mode");
            } catch (Exception ex) {
                ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Connection configuration error: %s", ExceptionUtils.getMessageWithCauses(ex));
                return getNoopCallable(ret);
            }
            ret.configOK = true;
        }
        return generateConnectionTest(sqlQuery, sqlStatements, run, liu, recipe, ret, cd,
                mainConnection, targetDataset);
    }

    @VisibleForTesting
    protected RecipeVariablesHelper.RecipeSubstitutionVariablesResult getRecipeVariablesSubstitutes (PreprocessedQueryForSubstitution preprocessedQuery,
            AuthCtx liu, SerializedRecipe recipe, SQLConnectionProvider.SQLConnectionData cd, RecipeRunnableSubgraph subgraph) throws IOException, CodedException, DKUSecurityException {
        VariablesExpansionLoopConfig veLoopConfig = null;
        if (recipe.params instanceof ParamsWithVariablesExpansionLoopConfig) {
            veLoopConfig = ((ParamsWithVariablesExpansionLoopConfig)recipe.params).getVariablesExpansionLoopConfig();
        }

        return new RecipeVariablesHelper().getRecipeVariablesAndSubstitute(
                liu, recipe.projectKey, subgraph, preprocessedQuery, veLoopConfig);
    }

    @VisibleForTesting
    protected Callable<SQLRecipeValidationResult> generateConnectionTest(String sqlQuery, String[] sqlStatements, boolean run,
            final AuthCtx liu, final SerializedRecipe recipe, SQLQueryValidationResult ret, final SQLConnectionProvider.SQLConnectionData cd,
            final String mainConnection, Dataset targetDataset) {
        final Dataset fTargetDataset = targetDataset;
        final String fMainConnection = mainConnection;
        final String fSQLQuery = sqlQuery;
        SQLConnectionProvider.SQLConnectionWrapper jdbcConn;

        // Check if the connection is functional
        try {
            // Driver loading and connection opening both happen here; driverOK and connectionOK
            // are set to true together only once this returns.
            jdbcConn = getJdbcConnection(liu, recipe.projectKey, cd);
            ret.driverOK = true;
        } catch (CodedSQLException e){
            logger.error(e.getMessage(),e);
            ret.messages.withFatalV(e.getCode(), ExceptionUtils.getMessageWithCauses(e));
            return getNoopCallable(ret);
        } catch (Exception e) {
            logger.error("Failed to connect to database", e);
            ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to connect: %s", ExceptionUtils.getMessageWithCauses(e));
            return getNoopCallable(ret);
        }
        final SQLConnectionProvider.SQLConnectionWrapper fJDBCConn = jdbcConn;
        ret.connectionOK = true;

        logger.info("Substituted query: " + sqlQuery);
        ret.substitutedQuery = sqlQuery;
        final SQLConnectionProvider.SQLConnectionData fCD = cd;

        return new Callable<SQLRecipeValidationResult>() {
            @Override
            public SQLRecipeValidationResult call() throws Exception {
                try {
                    // With run set, the query is executed first through a separate query runtime.
                    // The schema is read afterwards on the JDBC connection opened above.
                    if (run) {
                        QueryParams qp = new QueryParams();
                        qp.connection = fMainConnection;
                        qp.sql = fSQLQuery;
                        qp.sqlStatements = sqlStatements;
                        SQLQueryRuntime sqr = new SQLQueryRuntime(qp, null, fCD, liu, recipe.projectKey);
                        // Registers a hook so that aborting the surrounding future cancels the
                        // running query. A cancel failure is only logged.
                        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(() -> {
                                try {
                                    sqr.cancel();
                                } catch (SQLException e) {
                                    logger.error("Failed to cancel a query", e);
                                }
                        })) {
                            sqr.init(1000);
                            ret.runResult = sqr.getPage(0, 20, null);
                            // A failed run returns at once with a fatal message. The schema check
                            // is skipped, but both finally blocks still close the runtime and the
                            // connection.
                            if (!ret.runResult.success) {
                                ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "%s", ret.runResult.errorMessage);
                                return ret;
                            }
                        } finally {
                            // The runtime is closed whether the run succeeded, failed or threw.
                            sqr.close(false, false);
                        }
                    }
                    try {
                        ret.schemaResult = getSchemaResult_NT(liu, fTargetDataset, fCD, fJDBCConn, fSQLQuery, sqlStatements);
                    } catch (FatalPartitioningError e) {
                        ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "%s", e.describe());
                    }
                    if (ret.schemaResult != null) {
                        // Any incompatible dataset counts as a fatal error, while the full schema
                        // result is still kept for the caller.
                        if (ret.schemaResult.totalIncompatibilities > 0) {
                            ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Schema is incompatible");
                        }
                    }
                    // Without a run, a placeholder successful runResult with no rows stands in for
                    // the query result.
                    if (!run) {
                        ret.runResult = new QueryRunResult();
                        ret.runResult.success = true;
                        ret.runResult.rows = null;
                    }
                } catch(Exception e) {
                    logger.info("Running failed", e);
                    // A failure drops any schema result, even one that was already computed.
                    ret.schemaResult = null;
                    // Only validation without a run turns the exception into a failed runResult.
                    // With run set, runResult stays as it was before the exception. A fatal
                    // message is recorded in both cases.
                    if (!run) {
                        ret.runResult = new QueryRunResult();
                        ret.runResult.success = false;
                        ret.runResult.errorMessage = "Query failed: " + ExceptionUtils.getMessageWithCauses(e);
                        ret.runResult.apiError = new APIError(e, false);
                        ret.runResult.rows = null;
                        ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "%s", ret.runResult.errorMessage);
                    } else {
                        ret.messages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Query failed: %s", ExceptionUtils.getMessageWithCauses(e));
                    }
                } finally {
                    // Closes the JDBC connection opened by generateConnectionTest on every path
                    // through the callable.
                    fJDBCConn.close();
                }
                return ret;
            }
        };
    }

    /**
     * Loads the driver class first, with the connection's jar directory and package rules, when
     * the connection data names one. It then opens a new connection.
     */
    private SQLConnectionProvider.SQLConnectionWrapper getJdbcConnection(AuthCtx liu, String projectKey, SQLConnectionProvider.SQLConnectionData sqlConnectionData) throws SQLException, DKUSecurityException, InterruptedException {
        String driverClass = sqlConnectionData.getDriver(liu, projectKey);
        if (driverClass != null) {
            SQLDriverLoader.loadDriver(driverClass, sqlConnectionData.getJarsDirectory(), sqlConnectionData.getJarsFallThroughPackages(), sqlConnectionData.getJarsNonFallThroughPackages());
        }
        return SQLConnectionProvider.newConnection(sqlConnectionData, liu, projectKey);
    }

    /**
     * Merged into the messages only when no fatal message has been recorded yet.
     */
    protected abstract InfoMessage.InfoMessages getFullSqlRecommendation(SerializedRecipe recipe,String mainConnection) throws IOException;

    /**
     * Exactly one "main" output is required, so both zero and two outputs are rejected.
     */
    protected void validateOutputs(List<SerializedRecipe.RecipeOutput> outputs) throws IllegalArgumentException {
        if (outputs.size() != 1) {
            throw ErrorContext.iaef("Recipe %s must have exactly 1 output", getRecipeDisplayName());
        }
    }

    /**
     * A null, empty or whitespace-only query is rejected before any connection work begins.
     */
    protected void validateQuery(String sqlQuery) throws IllegalArgumentException{
        if (StringUtils.isBlank(sqlQuery)) {
            throw ErrorContext.iaef("Recipe %s is empty", getRecipeDisplayName());
        }
    }

}
