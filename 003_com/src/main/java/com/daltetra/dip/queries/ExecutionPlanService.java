/*
 * Computes query execution plans for recipe code and SQL notebook queries, turning each database's
 * explain output into a text plan or a tabular plan whose lines carry a warning level. The public
 * entry points first find a connection: from the recipe's first main input dataset, from a
 * notebook's named connection, or from a Hive or Impala configuration for that dataset's database.
 * They then open a connection wrapper, which is closed once the plan is built. getExecutionPlan
 * splits the script into statements and runs the non-DML statements that come before the chosen
 * query. It then dispatches on connection type to a per-database explain routine, and runs the
 * non-DML statements after the query in a finally block. Local Hive CLI recipes skip all of this:
 * they go through the recipe tester with an "explain" prefix, and its raw plan lines are formatted
 * directly.
 */
package com.daltetra.dip.queries;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.ConnectionUtils.SQLConnectionType;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.SQLServerConnection;
import com.daltetra.dip.connections.bigquery.BigQueryExecutionInfo;
import com.daltetra.dip.connections.bigquery.builtin.BigQueryResultSet;
import com.daltetra.dip.connections.bigquery.builtin.BigQueryStatement;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.HiveServer2ConnectionPoolService;
import com.daltetra.dip.hive.HiveValidationTools;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.logging.MainLoggingConfigurator.ProcessType;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta.HiveExecutionEngine;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta.HiveRecipeParams;
import com.daltetra.dip.recipes.code.hive.HiveRecipeTester;
import com.daltetra.dip.recipes.code.hive.HiveRecipeTester.HiveCheckContext;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor.ImpalaExecutorParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUNumberUtils;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExecutionPlanService {

    /**
     * Filled by Spring and again by the constructor's autowire call, so the injected services are
     * present however the instance was created; used to load the recipe's first input dataset.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService;

    @Autowired
    private GenericRecipesValidationService validationService;

    @Autowired
    private VariablesService variablesService;

    /**
     * Unchecked exception that carries only a message.
     */
    public static class HiveTableNotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public HiveTableNotFound(String msg) {
            super(msg);
        }
    }

    /**
     * Common interface of both plan shapes. getExecutionPlan calls both setters on any non-null
     * plan, so the caller learns which connection type and which single statement the plan
     * describes.
     */
    public static interface ExecutionPlan {
        public void setDbType(String dbType);
        public void setQuery(String query);
    }

    /**
     * Per-step flag set by the formatters: WARNING for lines mentioning a nested loop (and, in
     * Synapse plans, "sql_operation"), and CLEAR for lines mentioning Hash or HASH. Every other
     * line gets null.
     */
    enum WarningLevel {WARNING, CLEAR};

    /**
     * Kept in each plan's type field, so a reader of a plan object can tell the text shape from
     * the tabular one without checking its class.
     */
    enum PlanType {TEXT, TABULAR};

    /**
     * One row of a tabular plan. Content holds every column value of the explain result row as a
     * string, in the same order as TabularPlan.columns.
     */
    static class TabularPlanStep {
        List<String> content;
        WarningLevel warningLevel;
    }

    /**
     * Plan built from a multi-column explain result set. Columns holds the result's column names,
     * and each step holds one row.
     */
    static class TabularPlan implements ExecutionPlan {
        PlanType type = PlanType.TABULAR;
        List<TabularPlanStep> steps = new ArrayList<>();
        List<String> columns = new ArrayList<String>();
        String db;
        String query;

        void addStep(List<String> content, WarningLevel warningLevel) {
            TabularPlanStep step = new TabularPlanStep();
            step.content = content;
            step.warningLevel = warningLevel;
            steps.add(step);
        }

        @Override
        public void setDbType(String db) {
            this.db = db;
        }

        @Override
        public void setQuery(String query) {
            this.query = query;
        }

        /**
         * Joins each row's values with "  ;  " and ends each row with a newline; column names and
         * warning levels are left out. For example, the row ["Scan", "10"] becomes "Scan  ;
         * 10\n".
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (TabularPlanStep step:steps) {
                sb.append(StringUtils.join(step.content, "  ;  "));
                sb.append('\n');
            }
            return sb.toString();
        }
    }

    /**
     * One line of a text plan, or for Synapse one line that already ends with a newline.
     */
    static class GenericPlanStep {
        String content;
        WarningLevel warningLevel;
    }

    static class TextPlan implements ExecutionPlan {
        PlanType type = PlanType.TEXT;
        List<GenericPlanStep> steps = new ArrayList<>();
        String db;
        String query;

        void addStep(String content, WarningLevel warningLevel) {
            GenericPlanStep step = new GenericPlanStep();
            step.content = content;
            step.warningLevel = warningLevel;
            steps.add(step);
        }

        @Override
        public void setDbType(String db) {
            this.db = db;
        }

        @Override
        public void setQuery(String query) {
            this.query = query;
        }

        /**
         * Adds a newline only when a step lacks one, so Synapse steps, which already end with one,
         * are not doubled.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (GenericPlanStep step:steps) {
                sb.append(step.content);
                if (!step.content.endsWith("\n")) {
                    sb.append('\n');
                }
            }
            return sb.toString();
        }
    }

    /**
     * Autowires itself through SpringUtils, so an instance created with new outside the container
     * still gets the injected services.
     */
    public ExecutionPlanService() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Resolves the source dataset at once, so a recipe with no main input or with a Hive-capable
     * input fails before the Callable is returned. The connection lookup and the explain run wait
     * until call(), and the connection is closed when call() returns.
     */
    public Callable<ExecutionPlan> getSqlExecutionPlan(final SerializedRecipe sa, final String query, final AuthCtx authCtx) throws Exception {
        final Dataset source = getExecutionPlanSourceDataset(sa, false);
        return new Callable<ExecutionPlan>() {
            @Override
            public ExecutionPlan call() throws Exception {
                SQLConnectionData connData = DatasetInspector.getSQLConnectionForSQLAbleDatasetOrHive(authCtx, source);
                try (SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtx, sa.getProjectKey())) {
                    return getExecutionPlan(conn, connData, query);
                }
            }
        };
    }

    /**
     * Expands the notebook SQL with the project's variables right away. The connection named by
     * the query is resolved and opened only inside call().
     */
    public Callable<ExecutionPlan> getSqlExecutionPlan(final SQLNotebookQuery query, final String projectKey, final AuthCtx authCtx) throws Exception {
        VariablesContext vc = variablesService.getForProject(projectKey);
        String sql = query.getExpandedSql(vc);
        return new Callable<ExecutionPlan>() {
            @Override
            public ExecutionPlan call() throws Exception {
                SQLConnectionData connData = SQLConnectionProvider.getConnectionData_NT(authCtx, projectKey, query.connection);
                try (SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtx, projectKey)) {
                    return getExecutionPlan(conn, connData, sql);
                }
            }
        };
    }

    /**
     * Overload that passes null Impala params. The four-argument form builds its connection from
     * the dataset's Hive database alone.
     */
    public ExecutionPlan getImpalaExecutionPlan(final SerializedRecipe sa, final String query, final AuthCtx authCtx) throws Exception {
        return getImpalaExecutionPlan(sa, query, authCtx, null);
    }

    /**
     * Two paths, chosen by hive.executionEngine. HIVECLI_LOCAL runs an "explain" check through the
     * recipe tester. Every other engine connects through the HiveServer2 pool to the input
     * dataset's database.
     */
    public ExecutionPlan getHiveExecutionPlan(final SerializedRecipe sa, final String query, final AuthCtx authCtx, final HiveRecipeParams hive)  throws Exception {
        if (hive.executionEngine == HiveExecutionEngine.HIVECLI_LOCAL) {
            HiveRecipeTester tester = new HiveRecipeTester();

            // The subgraph callable is built inside a read transaction but is run only after that
            // transaction closes.
            SingleWriteTransactionTransactionService.DetransactionalizedCallable<RecipeRunnableSubgraph> subgraphCallable;
            try (Transaction t = transactionService.beginRead()) {
                FlowGraph graph = new FlowGraph();
                FlowRecipe frecipe = graph.buildSingleRecipe(sa);
                subgraphCallable = validationService.getValidationRunnableSubgraph(authCtx, frecipe, null);
            }
            RecipeRunnableSubgraph subgraph = subgraphCallable.call_NT();

            final HiveCheckContext ctx;
            try (Transaction t = transactionService.beginRead()) {
                // Overwrites the caller's recipe params with the given Hive params before the
                // check starts, so the tester sees them.
                sa.params = hive;
                ctx = tester.startCheckHive(authCtx, sa, hive, true, "explain " + query, subgraph);
            }
            // proceed is checked both before and after doCheckHive_NT, since either stage can stop
            // the check. A stopped check or a response that is not ok falls through to the
            // exception, which carries the first fatal message.
            if (ctx.proceed) {
                tester.doCheckHive_NT(ctx);
                if (ctx.proceed) {
                    HiveValidationTools.removeIrrelevantMessages(ctx.rawHiveResponse, ctx.preprocessor);
                    HiveValidationTools.copyMessagesToEnriched(ctx.rawHiveResponse, ctx.status.topLevelMessages);

                    if (ctx.rawHiveResponse.ok) {
                        // The raw plan is a list of lines, formatted by the list overload. That
                        // overload marks db as "HIVE", and nothing on this path overwrites it.
                        return formatTextPlan(ctx.rawHiveResponse.plan);
                    }
                }
            }
            throw new Exception("Failed to get Hive execution plan (" + ctx.status.gatherAllMessages().firstFatal());

        } else {
            // Non-local engines require a Hive-capable input (useHive true), and the query runs
            // against that dataset's resolved Hive database.
            final Dataset source = getExecutionPlanSourceDataset(sa, true);
            String dbName = HiveSchemaHandler.getResolvedHiveDatabaseFromDataset(source);
            return getHiveExecutionPlan(sa.projectKey, dbName, query, hive, authCtx);
        }
    }

    /**
     * Requires a Hive-capable input. The schema of the dataset's resolved Hive table ref, null
     * when blank, picks the database for the Impala connection. The impala argument is not read
     * here.
     */
    public ExecutionPlan getImpalaExecutionPlan(final SerializedRecipe sa, final String query, final AuthCtx authCtx, final ImpalaExecutorParams impala) throws Exception {
        final Dataset source = getExecutionPlanSourceDataset(sa, true);
        String hiveDatabase = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(source).getSchemaNullIfBlank();
        ImpalaConnection connection = ImpalaConfigurator.configureConnectionForDatabase(authCtx, hiveDatabase);
        SQLConnectionData connData = connection.getConnectionData_NT(authCtx, sa.getProjectKey());
        try (SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtx, sa.getProjectKey())) {
            return getExecutionPlan(conn, connData, query);
        }
    }

    /**
     * Explains only one statement of the script and returns the plan, or null for JDBC connections
     * and for types with no plan routine. The caller owns conn; this method does not close it.
     */
    public ExecutionPlan getExecutionPlan(SQLConnectionWrapper conn, SQLConnectionData connData, String script) throws SQLException {
        if (connData.getType() == SQLConnectionType.JDBC) {
            logger.warn("Execution plan not implemented for " + connData.getType());
            return null;
        }
        logger.info("Compute execution plan");
        // Only logs. The explain still runs when a transaction is attached, and in the JEK process
        // type even the warning is skipped.
        if (TransactionContext.hasAttachedTransaction() && ApplicationConfigurator.getProcessType() != ProcessType.JEK) {
            logger.warn("Computing execution plan inside a transaction");
        }

        // The dialect supplies the finders that decide which portions of the script a semicolon
        // does not split.
        Splitter splitter = new Splitter(connData.getDialect().getSemicolonExclusionPortionFinders());
        String[] statementSqls = splitter.split(script);
        // Chooses the last SELECT, or the last statement when none is found. For "SET x=1; SELECT
        // a FROM t; DROP TABLE tmp" the index is 1, so statement 0 runs before the explain and
        // statement 2 runs after it.
        int selectStatementIndex = SQLUtils.findLastSelectStatement(statementSqls, splitter);
        if (selectStatementIndex < 0) {
            logger.info("SELECT statement not found, assuming it's the last one");
            selectStatementIndex = statementSqls.length-1;
        }
        String query = statementSqls[selectStatementIndex];

        // Statements are stripped of comments, and only those SQLUtils does not class as DML are
        // executed. The rest run first on the same connection, so their session effects apply to
        // the explain.
        for (int i = 0; i < selectStatementIndex; i++) {
            String statementSql = statementSqls[i];
            statementSql = splitter.stripComments(statementSql).trim();
            if (!SQLUtils.isDMLStatement(statementSql)) {
                try (Statement stmt = conn.createStatement()) {
                    logger.info("Executing pre-query statement : " + statementSql);
                    stmt.execute(statementSql);
                }
            }
        }

        // The finally block runs the trailing statements even when the explain throws. An
        // exception thrown there replaces the one from the try block.
        try {
            ExecutionPlan plan = null;
            switch (connData.getType()) {
                case DATABRICKSLAKEBASE:
                case POSTGRESQL:
                case ALLOYDB:
                case GREENPLUM:
                case REDSHIFT:
                case VERTICA:
                case H2:
                case IMPALA:
                case HIVESERVER2:
                case DATABRICKS:
                case TREASUREDATA:
                case TERADATA:
                    plan = getGenericExecutionPlan(conn, connData, query);
                    break;
                case MYSQL:
                    plan = getMySQLExecutionPlan(conn, connData, query);
                    break;
                case ORACLE:
                    plan = getOracleExecutionPlan(conn, connData, query);
                    break;
                case SNOWFLAKE:
                    plan = getSnowflakeExecutionPlan(conn, connData, query);
                    break;
                case SQLSERVER:
                    // SQLSERVER connections flagged azureDWH use the Synapse EXPLAIN path. Others
                    // use the SHOWPLAN_ALL session option.
                    if (((SQLServerConnection) connData.getConnection()).params.azureDWH) {
                        plan = getSynapseExecutionPlan(conn, connData, query);
                    } else {
                        plan = getSQLServerExecutionPlan(conn, query);
                    }
                    break;
                case SYNAPSE:
                    plan = getSynapseExecutionPlan(conn, connData, query);
                    break;
                case NETEZZA:
                    plan = getNetezzaExecutionPlan(conn, connData, query);
                    break;
                case SAPHANA:
                    plan = getSAPHANAExecutionPlan(conn, connData, query);
                    break;
                case BIGQUERY:
                    plan = getBigQueryExecutionPlan(conn, query);
                    break;

                case SPARK_SQL_DATABRICKS:
                case SPARKLIVY:
                case ATHENA:
                case TRINO:
                case DENODO:
                case KDBPLUS:
                case JDBC:
                case FABRICWAREHOUSE:
                    // These types leave plan null, so the caller gets null after this log line.
                    logger.info("No execution plan available for connection type " + connData.getType());
                    break;
            }

            // setDbType overwrites whatever db the formatter stored; for example formatTextPlan's
            // "HIVE" becomes "POSTGRESQL" on a POSTGRESQL connection. setQuery stores only the
            // selected statement, not the whole script.
            if (plan != null) {
                plan.setDbType(connData.getType().toString());
                plan.setQuery(query);
            }
            return plan;
        } finally {
            // Trailing statements use the same comment stripping and non-DML filter as the leading
            // ones, starting just after the explained statement.
            for (int i = selectStatementIndex+1; i < statementSqls.length; i++) {
                String statementSql = statementSqls[i];
                statementSql = splitter.stripComments(statementSql).trim();
                if (!SQLUtils.isDMLStatement(statementSql)) {
                    try (Statement stmt = conn.createStatement()) {
                        logger.info("Executing post-query statement : " + statementSql);
                        stmt.execute(statementSql);
                    }
                }
            }
        }
    }

    /**
     * Throws when the recipe has no main input. Otherwise the first input's Hive capability must
     * match useHive: the SQL path passes false and rejects Hive-capable inputs, while the Hive and
     * Impala paths pass true and reject other inputs.
     */
    private Dataset getExecutionPlanSourceDataset(SerializedRecipe sa, boolean useHive) throws IOException {
        if (sa.getInputsForRole("main").size() == 0) {
            throw ErrorContext.iaef("Recipe '%s' has no inputs", sa.name);
        }

        Dataset source = getFirstInput(sa);
        if (DatasetInspector.canHive(source)) {
            if (!useHive) {
                throw ErrorContext.iaef("Recipe '%s' cannot handle HDFS/Hive input", sa.name);
            }
        } else {
            if (useHive) {
                throw ErrorContext.iaef("Recipe '%s' cannot handle non-HDFS/Hive input", sa.name);
            }
        }
        return source;
    }

    private Dataset getFirstInput(SerializedRecipe sa) throws IOException {
        // The first main input's ref is resolved relative to the recipe's project key.
        DatasetLoc loc = DatasetLocUtils.resolveSmart(sa.projectKey, sa.getInputsForRole("main").get(0).ref);
        // Reuses an attached transaction when there is one. Otherwise it opens a read transaction
        // just for this lookup and closes it before returning.
        if (TransactionContext.hasAttachedTransaction()) {
            return datasetAccessService.getMandatory(loc);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                return datasetAccessService.getMandatory(loc);
            }
        }
    }

    /**
     * Builds a HiveServer2 connection for dbname from the Hive conf resolved for the project and
     * recipe params, then delegates to getExecutionPlan and closes the connection afterwards.
     */
    private ExecutionPlan getHiveExecutionPlan(String projectKey, String dbname, String query, HiveRecipeParams hive, AuthCtx authCtx) throws Exception {
        List<SimpleKeyValue> resolvedHiveConf = new HiveConfHelper().getResolvedConf(authCtx, projectKey, hive); // NO TRANSACTION

        HiveConnection connection = HiveConfigurator.configureConnectionForDatabase(authCtx, dbname, resolvedHiveConf, hiveServer2ConnectionPoolService);
        SQLConnectionData connData = connection.getConnectionData_NT(authCtx, projectKey);
        try (SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtx, projectKey)) {
            return getExecutionPlan(conn, connData, query);
        }
    }

    /**
     * synchronized static, so this call, the Oracle call and the SAPHANA call all share the class
     * lock and run one at a time. With SHOWPLAN_ALL on, the query returns plan rows instead of its
     * data. The finally block turns the option off before the statement closes, even on failure.
     */
    private synchronized static TabularPlan getSQLServerExecutionPlan(SQLConnectionWrapper conn, String query) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            String option = "SHOWPLAN_ALL";
            stmt.execute("SET " + option + " ON");

            try {
                ResultSet rs = stmt.executeQuery(query);
                return formatTabularPlan(rs);
            } finally {
                stmt.execute("SET " + option + " OFF");
            }
        }
    }

    private static TextPlan getSynapseExecutionPlan(SQLConnectionWrapper conn, SQLConnectionData connData, String query) throws SQLException {
        // autocommitMode is true when the connection type string is "Synapse" or the params enable
        // autocommit. Only when it is false does the method switch to autocommit, roll back any
        // open transaction, and restore manual commit in the outer finally.
        boolean autocommitMode = "Synapse".equals(connData.getConnection().type) || connData.getConnection().getParams().autocommitMode;
        if(!autocommitMode)
            conn.setAutoCommit(true);
        try {
            try {
                if(!autocommitMode)
                    SQLUtils.safeExec(conn, "ROLLBACK TRANSACTION");
            } catch (SQLException e) {
                // A rollback failure is only logged, so the explain is still tried.
                logger.info("Rollback failed pre-execution plan, ignoring: " +
                        ExceptionUtils.getMessageWithCauses(e));
            }

            try (Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("EXPLAIN " + query);
                return formatSynapsePlan(rs);
            }
        } finally {
            if(!autocommitMode)
                conn.setAutoCommit(false);
        }
    }

    /**
     * EXPLAIN PLAN FOR stores the plan on the server, and DBMS_XPLAN.DISPLAY reads it back as rows
     * of one text column, which formatTextPlan expects.
     */
    private synchronized static TextPlan getOracleExecutionPlan(SQLConnectionWrapper conn, SQLConnectionData connData, String query) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            String explainQuery = "EXPLAIN PLAN FOR " + query;
            stmt.execute(explainQuery);
            ResultSet rs = stmt.executeQuery("SELECT * FROM table(DBMS_XPLAN.DISPLAY)");
            return formatTextPlan(rs);
        }
    }

    private synchronized static ExecutionPlan getSAPHANAExecutionPlan(SQLConnectionWrapper conn, SQLConnectionData connData, String query) throws SQLException {
        // The statement name joins a file-friendly local timestamp with an eight-character
        // generated key, so the following select picks only this call's rows from
        // explain_plan_table.
        String stmtName = "dku_xpln_" + DKUDateUtils.isoFormatFileFriendlyLocalNow() + "_" + SecretKeyGenerator.generate(8);
        try (Statement stmt = conn.createStatement()) {

            String explainQuery = "EXPLAIN PLAN SET STATEMENT_NAME='" + stmtName + "' FOR " + query;
            stmt.execute(explainQuery);
            ResultSet rs = stmt.executeQuery("SELECT * FROM explain_plan_table WHERE statement_name = '" +stmtName + "'" );
            return formatTabularPlan(rs);
        }
    }

    /**
     * Shared by every type listed in the first switch group: one EXPLAIN whose rows are read as
     * one text column. Both the statement and the result set are closed here.
     */
    private static TextPlan getGenericExecutionPlan(SQLConnectionWrapper conn, SQLConnectionData connData, String query) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            String explainQuery = "EXPLAIN " + query;

            logger.info("Execution plan query: \n" + explainQuery);

            try (ResultSet rs = stmt.executeQuery(explainQuery)) {
                return formatTextPlan(rs);
            }
        }
    }

    /**
     * The EXPLAIN result has several columns, so it becomes a tabular plan.
     */
    private static TabularPlan getMySQLExecutionPlan(SQLConnectionWrapper conn, SQLConnectionData connData, String query) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            String explainQuery = "EXPLAIN " + query;
            ResultSet rs = stmt.executeQuery(explainQuery);
            return formatTabularPlan(rs);
        }
    }

    /**
     * The USING TEXT form returns the plan as text rows, read from the first column.
     */
    private static TextPlan getSnowflakeExecutionPlan(SQLConnectionWrapper conn, SQLConnectionData connData, String query) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            String explainQuery = "EXPLAIN USING TEXT " + query;
            ResultSet rs = stmt.executeQuery(explainQuery);
            return formatTextPlan(rs);
        }
    }

    /**
     * Only the built-in BigQueryStatement can report execution info. Its executeQuery is called
     * with true as the second argument, and the cast result set supplies the engine and
     * statistics. Any other driver gets a single WARNING step instead.
     */
    private static TextPlan getBigQueryExecutionPlan(SQLConnectionWrapper conn, String query) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            if (stmt instanceof BigQueryStatement) {
                BigQueryStatement bqSmtm = (BigQueryStatement) stmt;
                BigQueryResultSet resultSet = (BigQueryResultSet) bqSmtm.executeQuery(query, true);
                return formatBigQueryTextPlan(resultSet.getExecutionInfo());
            } else {
                final TextPlan result = new TextPlan();
                result.addStep("Execution plans are not available with user-supplied BigQuery driver", WarningLevel.WARNING);
                return result;
            }
        }
    }

    /**
     * REST engines give two fixed CLEAR lines. Otherwise available statistics form one sentence:
     * with both values set and 3 partitions it reads "This query will process <size> and 3
     * partitions when run", and exactly 1 gives "1 partition". When no step was added, whether
     * statistics were null or both values were missing, a fallback line is used.
     */
    private static TextPlan formatBigQueryTextPlan(BigQueryExecutionInfo executionInfo) {
        final TextPlan result = new TextPlan();
        if (executionInfo.queryExecutionEngine == BigQueryExecutionInfo.Engine.REST) {
            result.addStep("No queries will be executed: table data will be directly read via the REST or Storage API.", WarningLevel.CLEAR);
            result.addStep("No bytes will be processed or billed.", WarningLevel.CLEAR);
        } else if (executionInfo.queryStatistics != null) {
            final List<String> processed = new ArrayList<>();

            final Long totalBytesProcessed = executionInfo.queryStatistics.getTotalBytesProcessed();
            if (totalBytesProcessed != null) {
                processed.add(DKUNumberUtils.printSmartBytesSize(totalBytesProcessed));
            }

            final Long totalPartitionsProcessed = executionInfo.queryStatistics.getTotalPartitionsProcessed();
            if (totalPartitionsProcessed != null) {
                processed.add(totalPartitionsProcessed + (totalPartitionsProcessed != 1 ? " partitions" : " partition"));
            }

            if (!processed.isEmpty()) {
                result.addStep("This query will process " + String.join(" and ", processed) + " when run.", WarningLevel.CLEAR);
            }
        }

        if (result.steps.isEmpty()) {
            result.addStep("No information is available for this query", WarningLevel.CLEAR);
        }
        return result;
    }

    private static TextPlan getNetezzaExecutionPlan(SQLConnectionWrapper conn, SQLConnectionData connData, String query) throws SQLException {
        TextPlan tp = new TextPlan();
        try (Statement stmt = conn.createStatement()) {
            String explainQuery = "EXPLAIN PLANTEXT " + query;

            logger.info("Execution plan query: \n" + explainQuery);

            // Netezza provides execution plan as warnings
            stmt.execute(explainQuery);
            // Only the first warning of the chain is read. StringUtils.split drops empty tokens,
            // so blank lines in the message add no steps.
            SQLWarning warning = stmt.getWarnings();
            if (warning == null) {
                tp.addStep("No plan returned", WarningLevel.CLEAR);
            } else {
                String message = warning.getMessage();
                for (String line: StringUtils.split(message, "\n")) {
                    tp.addStep(line, WarningLevel.CLEAR);
                }
            }
            return tp;
        }
    }

    /**
     * Reads column 1 of each row; the assert runs only when assertions are enabled. Nested loop is
     * checked first, so "Hash Join inside Nested Loop" is WARNING, "Hash Join" is CLEAR, and "Seq
     * Scan" gets null. Blank lines are kept with a null level.
     */
    private static TextPlan formatTextPlan(ResultSet rs) throws SQLException {
        TextPlan plan = new TextPlan();
        while (rs.next()) {
            assert rs.getMetaData().getColumnCount() == 1;

            WarningLevel warn = null;
            String line = rs.getString(1);

            if (StringUtils.isNotBlank(line)) {
                if (line.toLowerCase().contains("nested loop")) {
                    warn = WarningLevel.WARNING;
                } else if (line.contains("Hash") || line.contains("HASH")) {
                    warn = WarningLevel.CLEAR;
                }
            }
            plan.addStep(line, warn);
        }
        plan.db = "HIVE";
        return plan;
    }

    /**
     * A single row may hold many plan lines. split treats \r and \n each as a separator and drops
     * empty tokens, so no token ends with either character and every step gets a newline appended.
     * Besides the usual checks, lines containing "sql_operation" are marked WARNING.
     */
    private static TextPlan formatSynapsePlan(ResultSet rs) throws SQLException {
        TextPlan plan = new TextPlan();
        while (rs.next()) {
            assert rs.getMetaData().getColumnCount() == 1;

            String data = rs.getString(1);

            if (StringUtils.isNotBlank(data)) {
                String[] lines = StringUtils.split(data, "\r\n");
                for(String line : lines) {
                    WarningLevel warn = null;
                    // ignore blank lines
                    if(StringUtils.isBlank(line))
                        continue;
                    // decide warning level
                    if (line.toLowerCase().contains("nested loop")) {
                        warn = WarningLevel.WARNING;
                    } else if (line.contains("Hash") || line.contains("HASH")) {
                        warn = WarningLevel.CLEAR;
                    } else if(line.contains("sql_operation")) {
                        warn = WarningLevel.WARNING;
                    }
                    // each step ends with a line break
                    if(!(line.endsWith("\n") || line.endsWith("\r")) ) {
                        line = line + "\n";
                    }
                    logger.info("Add step: " + line);
                    plan.addStep(line, warn);
                }
            }
        }
        return plan;
    }

    /**
     * Same classification rules as the ResultSet overload, applied to the Hive tester's raw plan
     * lines. Blank lines are kept with a null level.
     */
    private static TextPlan formatTextPlan(List<String> rs) throws SQLException {
        TextPlan plan = new TextPlan();
        for(String line : rs) {
            WarningLevel warn = null;

            if (StringUtils.isNotBlank(line)) {
                if (line.toLowerCase().contains("nested loop")) {
                    warn = WarningLevel.WARNING;
                } else if (line.contains("Hash") || line.contains("HASH")) {
                    warn = WarningLevel.CLEAR;
                }
            }
            plan.addStep(line, warn);
        }
        plan.db = "HIVE";
        return plan;
    }

    /**
     * Column names come from the result metadata, and every column of each row is stored as a
     * string. Only column 1 decides the level; for example, a first column of "Hash Match" gives
     * CLEAR, and a null first column gives null.
     */
    private static TabularPlan formatTabularPlan(ResultSet rs) throws SQLException {
        TabularPlan plan = new TabularPlan();
        ResultSetMetaData meta = rs.getMetaData();
        plan.columns = new ArrayList<>(meta.getColumnCount());
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            plan.columns.add(meta.getColumnName(i));
        }
        while (rs.next()) {
            WarningLevel warn = null;
            String stepName = rs.getString(1);
            if (stepName != null) {
                if (stepName.toLowerCase().contains("nested loop")) {
                    warn = WarningLevel.WARNING;
                } else if (stepName.contains("Hash") || stepName.contains("HASH")) {
                    warn = WarningLevel.CLEAR;
                }
            }
            List<String> step = new ArrayList<String>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                step.add(rs.getString(i));
            }
            plan.addStep(step, warn);
        }
        return plan;
    }

    /**
     * Static, so it is initialised when the class loads, before any static plan routine logs
     * through it.
     */
    static Logger logger = Logger.getLogger("dku.queries.executionplan");
}
