/*
 * Collects the SQL connections and datasets around a SQL query recipe, then prepares and runs
 * parts of its execution. Connection lookups walk the recipe's "main" inputs and outputs, or a
 * subgraph's sources and targets, and resolve each dataset through the DatasetsDAO bean. They
 * record connection names in an SQLConnections holder that remembers the first one added, and
 * getDefaultConnection and getMainConnection use these to pick the connection the query runs in.
 * runsInSQLMode decides whether the query can run entirely inside the database; otherwise
 * buildProcessorOutput and streamSingleRow push result rows into the output dataset. The
 * substitution methods expand flow and project variables in query text or table names,
 * checkConnectionUsability checks permissions, and killMySQLConnection cancels a running query.
 */
package com.daltetra.dip.recipes.code.sql;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta.SQLQueryRecipeParams;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.GenericSQLDatasetMeta;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.queries.Splitter.QueryChunk;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SQLQueryRecipeUtils {

    /**
     * Shared by every static method here; the full-SQL mode decisions and the substituted variable
     * map are reported through it.
     */
    private static Logger logger = Logger.getLogger("dku.recipes.sql");


    /**
     * Accumulates distinct connection names in a hash set, which loses insertion order, so the
     * first name added is kept separately in firstConnection for getDefaultConnection.
     */
    public static class SQLConnections {
        public Set<String> connections = Sets.newHashSet();
        public String firstConnection;

        /**
         * firstConnection is set only while the set is empty, so it always holds the first value
         * passed, even a null one. Example: add("a"), add("b"), add("a") leaves connections {a, b}
         * and firstConnection "a". If the first call passes null, the set is no longer empty and
         * firstConnection stays null.
         */
        public void add(String connection) {
            if (connections.isEmpty()) {
                firstConnection = connection;
            }
            connections.add(connection);
        }
    }

    /**
     * Same as the two-argument overload below, but only source datasets of the given role count.
     * Each source is fetched with getMandatory, and DatasetInspector supplies its connection name
     * for SQL-capable or Hive datasets.
     */
    public static SQLConnections getSourceConnections(AuthCtx authCtx, RecipeRunnableSubgraph subgraph, DatasetsDAO datasetsDAO, String forRole) throws IOException {
        SQLConnections res = new SQLConnections();
        for (FlowDataset source : subgraph.getSourceDatasetsForRole(forRole)) {
            Dataset sourceDS = source.getMandatory(datasetsDAO);
            String sourceDSConnection = DatasetInspector.getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, sourceDS);
            res.add(sourceDSConnection);
        }
        return res;
    }

    /**
     * Return the connection used by the source tables, similar to the notion of
     * input connection in DSS.
     */
    public static SQLConnections getSourceConnections(AuthCtx authCtx, RecipeRunnableSubgraph subgraph, DatasetsDAO datasetsDAO) throws IOException  {
        // Iterates all source datasets regardless of role; the order of getSourceDatasets decides
        // which connection becomes firstConnection.
        SQLConnections res = new SQLConnections();
        for (FlowDataset source : subgraph.getSourceDatasets()) {
            Dataset sourceDS = source.getMandatory(datasetsDAO);
            String sourceDSConnection = DatasetInspector.getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, sourceDS);
            res.add(sourceDSConnection);
        }
        return res;
    }

    /**
     * Looks up the DatasetsDAO bean from the Spring context, so it works only where that context
     * is running.
     */
    public static SQLConnections getSourceConnections(AuthCtx authCtx, RecipeRunnableSubgraph subgraph) throws IOException  {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        return getSourceConnections(authCtx, subgraph, datasetsDAO);
    }

    /**
     * Inputs that cannot be found are already dropped by getSourceDatasetStream, so the list may
     * be shorter than the recipe's inputs.
     */
    public static List<Dataset> getSourceDatasets(SerializedRecipe recipe) throws IOException {
        return getSourceDatasetStream(recipe).map(Dataset::fromSerialized).collect(Collectors.toList());
    }

    /**
     * Each main-role ref is resolved against the recipe's project key, and refs with no dataset in
     * the DAO are skipped silently. The list is built eagerly, so every DAO lookup happens before
     * the stream is returned.
     */
    public static Stream<SerializedDataset> getSourceDatasetStream(SerializedRecipe recipe) throws IOException {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        List<SerializedDataset> datasets = new ArrayList<>();
        for (SerializedRecipe.RecipeInput input : recipe.getInputsForRole("main")) {
            DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.projectKey, input.ref);
            SerializedDataset inputDs = datasetsDAO.getOrNull(loc);
            if (inputDs != null) {
                datasets.add(inputDs);
            }
        }
        return datasets.stream();
    }

    /**
     * Sources come first, then targets. A dataset used both as input and output appears twice.
     */
    public static Stream<SerializedDataset> getAllDatasetStream(SerializedRecipe recipe) throws IOException {
        return Stream.concat(getSourceDatasetStream(recipe), getTargetDatasetStream(recipe));
    }

    /**
     * Connections of main-role outputs in output order; null connections are filtered out,
     * duplicates are kept.
     */
    public static Stream<String> getTargetConnectionStream(SerializedRecipe recipe) throws IOException {
        return getTargetDatasetStream(recipe)
                .map(dataset -> dataset.getParams().getConnection())
                .filter(Objects::nonNull);
    }

    /**
     * Inputs take priority over outputs. Example: input first "c1", output first "c2" gives "c1";
     * a null or whitespace-only input first connection gives "c2"; if both are blank, an
     * IllegalArgumentException is thrown. Only firstConnection is checked, so a blank first entry
     * is not replaced by later non-blank ones.
     */
    public static String getDefaultConnection(SQLConnections inputConnections, SQLConnections outputConnections) throws IllegalArgumentException {
        String connection;
        if (StringUtils.isNotBlank(inputConnections.firstConnection)) {
            connection = inputConnections.firstConnection;
        } else if (StringUtils.isNotBlank(outputConnections.firstConnection)) {
            connection = outputConnections.firstConnection;
        } else {
            throw ErrorContext.iae("No SQL connection among input nor output datasets.");
        }
        return connection;
    }

    public static String getMainConnection(SerializedRecipe recipe, AuthCtx authCtx) throws IOException, IllegalArgumentException  {
        // The cast throws ClassCastException if the recipe params are not SQLQueryRecipeParams.
        SQLQueryRecipeParams params = SQLQueryRecipeParams.class.cast(recipe.params);
        if (!params.allowMultipleConnections) {
            return getDefaultConnection(recipe, authCtx);
        }
        if (params.mainConnectionDataset == null) {
            throw ErrorContext.iae("The dataset whose connection the query should be run in is not specified (mandatory when using multiple connections).");
        }
        // mainConnectionDataset must equal one of the raw main-role refs by string equality;
        // inputs are searched before outputs, but only presence matters because the matched ref is
        // resolved afterwards.
        Optional<String> datasetRef = Stream.concat(
                recipe.getInputsForRole("main").stream().map(input -> input.ref),
                recipe.getOutputsForRole("main").stream().map(output -> output.ref)
        ).filter(params.mainConnectionDataset::equals).findFirst();

        if (!datasetRef.isPresent()) {
            throw ErrorContext.iaef("The dataset %s is not among the inputs nor output of the recipe.", params.mainConnectionDataset);
        }
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        // Resolved against the recipe's project key, the same way as in the stream helpers.
        SerializedDataset serializedDataset = datasetsDAO.getMandatoryUnsafe(DatasetLocUtils.resolveSmart(recipe.projectKey, datasetRef.get()));
        if (!DatasetInspector.isSQL(serializedDataset))  {
            throw ErrorContext.iaef("The dataset %s is not a SQL dataset.", params.mainConnectionDataset);
        }
        // The connection is returned as configured, without the getResolved step used in
        // getSourceConnections(SerializedRecipe).
        AbstractSQLConfig config = serializedDataset.getParamsAs(AbstractSQLConfig.class);
        return config.connection;
    }

    public static String getDefaultConnection(SerializedRecipe recipe, AuthCtx authCtx) throws IOException {
        // TODO FIXME : defaultConnection should be an overall recipe notion,
        // similar to the input connection, that should be used everywhere in
        // the above methods.
        SQLConnections sourceConnections = new SQLConnections();
        // Sources contribute through DatasetInspector, which covers Hive too, while targets count
        // only when they are SQL tables. A non-table output therefore never becomes the default.
        for (Dataset sourceDataset : getSourceDatasets(recipe)) {
            String sourceDSConnection = DatasetInspector.getSQLConnectionNameForSQLAbleDatasetOrHive(authCtx, sourceDataset);
            sourceConnections.add(sourceDSConnection);
        }
        SQLConnections targetConnections = getConnectionsFromSqlTableDatasets(getTargetDatasets(recipe));
        return getDefaultConnection(sourceConnections, targetConnections);
    }

    /**
     * Return the list of target datasets.
     */
    public static List<Dataset> getTargetDatasets(RecipeRunnableSubgraph subgraph) throws IOException {
        // Unlike the recipe-based overload, each target is fetched with getMandatory instead of
        // skipping missing datasets.
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        List<Dataset> targetsDatasets = new ArrayList<Dataset>();
        for (FlowDataset flowDataset : subgraph.getTargetsDatasets()) {
            targetsDatasets.add(flowDataset.getMandatory(datasetsDAO));
        }
        return targetsDatasets;
    }

    public static List<Dataset> getTargetDatasets(SerializedRecipe recipe) throws IOException {
        return getTargetDatasetStream(recipe).map(Dataset::fromSerialized).collect(Collectors.toList());
    }

    /**
     * Mirrors getSourceDatasetStream for main-role outputs: refs are resolved against the recipe's
     * project and missing datasets are skipped.
     */
    public static Stream<SerializedDataset> getTargetDatasetStream(SerializedRecipe recipe) throws IOException {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        List<SerializedDataset> datasets = new ArrayList<>();
        for (SerializedRecipe.RecipeOutput output : recipe.getOutputsForRole("main")) {
            DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.projectKey, output.ref);
            SerializedDataset outputDs = datasetsDAO.getOrNull(loc);
            if (outputDs != null) {
                datasets.add(outputDs);
            }
        }
        return datasets.stream();
    }

    /**
     * Only datasets that DatasetInspector reports as SQL tables contribute. A table dataset with a
     * null connection still adds null, which becomes firstConnection if it comes first.
     */
    public static SQLConnections getConnectionsFromSqlTableDatasets(List<Dataset> datasets) {
        SQLConnections res = new SQLConnections();
        for (Dataset dataset : datasets) {
            if (DatasetInspector.isSQLTable(dataset)) {
                res.add(dataset.getParams().getConnection());
            }
        }
        return res;
    }

    /**
     * Returns true only when three checks pass in order: the output's meta is
     * GenericSQLDatasetMeta, its connection equals mainConnection, and the upper-cased query
     * contains "SELECT". Example: main "a", output "a", query "insert into t select * from s"
     * gives true; "UPDATE t SET x = 1" gives false. A generic SQL output that is not in table mode
     * throws instead of returning false.
     */
    public static boolean runsInSQLMode(String mainConnection, Dataset outputDataset, String sqlQuery) {
        if (DatasetHandlerFactory.getMeta(outputDataset) instanceof GenericSQLDatasetMeta) {
            if (!DatasetInspector.isSQLTable(outputDataset)) {
                throw ErrorContext.iae("Can only write to a SQL dataset in TABLE mode");
            }
            // The cast depends on the GenericSQLDatasetMeta check above; a null output connection
            // makes the equals call throw NullPointerException.
            AbstractSQLConfig outputConfig = (AbstractSQLConfig) outputDataset.getParams();
            String outputConnection = outputConfig.connection;
            if (outputConnection.equals(mainConnection)) {
                if (sqlQuery.toUpperCase().contains("SELECT")) {
                    logger.info("Running the SQL query recipe in full-SQL mode");
                    return true;
                } else {
                    logger.info("Not running the SQL query recipe in full-SQL mode : no SELECT statement found");
                }
            } else {
                logger.info("Not running the SQL query recipe in full-SQL mode : output connection is not the same as input");
            }
        } else {
            logger.info("Not running the SQL query recipe in full-SQL mode : output is not SQL");
        }
        return false;
    }

    /**
     * Finds the recipe output entry for this dataset by full name across every output role, takes
     * its write mode, and opens an auto-bucketing ToDatasetStreamer on the dataset and partition.
     * The handler is only used to pre-clear, and it is closed before the streamer is created.
     */
    public static ProcessorOutput buildProcessorOutput(AuthCtx authCtx, Dataset dataset, Partition partition, JobActivity activity, ColumnFactory cf, RowFactory rf) throws Exception {
        FlowRecipe recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        SerializedRecipe.RecipeOutput recipeOutput = null;
        for (Entry<String, OutputRole> outputRole : recipe.getModel().getOutputsUnsafe().entrySet()) {
            for (RecipeOutput output : outputRole.getValue().items) {
                String outputFullName = output.getLoc(recipe.getProjectKey()).getFullName();
                if (outputFullName.equals(dataset.getFullName())) {
                    recipeOutput = output;
                    // The break leaves only the inner loop, so later roles are still scanned; if
                    // the dataset appears in several roles, the last match wins.
                    break;
                }
            }
        }
        // A dataset not listed among the outputs fails with ERR_RECIPE_INCONSISTENT_I_O instead of
        // writing with an unknown mode.
        if (recipeOutput == null) {
            throw new CodedException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "Could not find dataset " + dataset.getFullName() + " among outputs of " + recipe.getName());
        }
        WriteMode wm = recipeOutput.getWriteMode();
        try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset)) {
            logger.info("Output handles clear " +  handler.outputHandlesClear() + " ON " + handler + " wm " + wm);
            // When OVERWRITE is requested but the handler does not clear on output, the target
            // partition is cleared here and the mode switched to APPEND. The streamer then appends
            // into an already emptied partition.
            if (wm == WriteMode.OVERWRITE && !handler.outputHandlesClear()) {
                FlowComputable fc = activity.getSubgraph().getTargetDataset(dataset.getFullName());
                handler.clearPartitions(Lists.newArrayList(activity.getSubgraph().getTargetPartition(fc)));
                wm = WriteMode.APPEND;
            }
        }
        // Uses wm after any downgrade, so the streamer never sees OVERWRITE for handlers that
        // cannot clear themselves.
        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, dataset, partition, cf, activity.warnContext, wm);
        return streamer.getAsOutput();
    }

    /**
     * Converts the row that rs currently points at, so the caller must already have advanced it.
     * JDBC indexes are 1-based and the lists 0-based, hence i - 1. Only min(result columns, output
     * columns) values are copied: 5 result columns and 3 output columns give columns 1 to 3.
     * schemaColumns needs at least that many entries, and each entry's timestampNoTzAsDate flag,
     * together with assumedTz, steers date conversion in the dialect.
     */
    public static void streamSingleRow(SQLConnectionProvider.SQLConnectionData connData, List<Column> columns, List<SchemaColumn> schemaColumns, ResultSet rs, ResultSetMetaData meta, RowFactory rf, ProcessorOutput out, DateTimeZone assumedTz, boolean normalizeDoubleValues) throws Exception {
        Row r = rf.row();
        int columnCount = Math.min(meta.getColumnCount(), columns.size());
        for (int i = 1; i <= columnCount; i++) {
            SchemaColumn schemaColumn = schemaColumns.get(i - 1);
            String v = connData.getDialect().getValueAsDSSString(rs, meta.getColumnType(i), i, schemaColumn, normalizeDoubleValues, schemaColumn.timestampNoTzAsDate, assumedTz);
            r.put(columns.get(i-1), v); // note this may fail for arbitrary recipes. Oh well
        }
        out.emitRow(r);
    }

    public static String substituteAllAndStripComments(
            AuthCtx authCtx,
            String projectKey,
            RecipeRunnableSubgraph subgraph,
            String sqlQuery,
            SQLDialect dialect,
            boolean queryIsCommentFree) throws IOException, CodedException, DKUSecurityException {
        final DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        final VariablesService variablesService = SpringUtils.getBean(VariablesService.class);

        // Partitioning variables go in first, then where-clause variables, then SQL table
        // variables through putAll, so a later source overrides an earlier key of the same name.
        Map<String, String> variables = new HashMap<>();
        FlowVariables.addPartitioningVariables(authCtx, variables, subgraph, datasetsDAO);
        FlowVariables.addWhereClauseVariables(variables, subgraph, datasetsDAO, dialect);
        variables.putAll(FlowVariables.getSQLTableVariables(authCtx, subgraph.getRecipe().getModel()));

        // setup DSS variables
        VariablesContext variablesContext = variablesService.getForProject(projectKey);

        logger.info("Substituting variables in SQL query : " + JSON.prettyLog(variables));

        List<QueryChunk> queryChunks;
        // With queryIsCommentFree, the whole query becomes one code chunk and the splitter is
        // skipped; any comment markers still in the text are then substituted like code.
        if(queryIsCommentFree){
            queryChunks = Lists.newArrayList(new QueryChunk(sqlQuery, false)); // comments are already stripped
        }else{
            queryChunks = dialect.getSplitter().chunkComments(sqlQuery);
        }
        
        StringBuilder sb = new StringBuilder();
        for(QueryChunk queryChunk : queryChunks){
            String chunk = queryChunk.chunk;
            if (queryChunk.isComment) {
                // Comment chunks are dropped entirely, so variables written inside comments are
                // never expanded.
                continue;
            }
            // Flow variables are substituted first, and project variables are expanded on the
            // result, so text produced by the first step can be expanded by the second. Chunks are
            // concatenated without separators.
            chunk = FlowVariables.substitute(variables, chunk);
            chunk = variablesContext.expand(chunk);
            sb.append(chunk);
        }
        return sb.toString();
    }

    /**
     * Wraps any exception in a RuntimeException "Failed to substitute" with the original as cause,
     * for callers that cannot declare the checked exceptions.
     */
    public static String substituteAllAndStripCommentsUnchecked(
            AuthCtx authCtx, String projectKey, RecipeRunnableSubgraph subgraph, String sqlQuery, SQLDialect dialect, boolean queryIsCommentFree) {
        try{
            return substituteAllAndStripComments(authCtx, projectKey, subgraph, sqlQuery, dialect, queryIsCommentFree);
        }catch(Exception e){
            throw new RuntimeException("Failed to substitute", e);
        }
    }


    /**
     * Expands only project variables, never flow variables, in catalog, schema and table
     * separately. Null parts stay null, and a blank schema becomes null through
     * getSchemaNullIfBlank. A new SQLTable is returned that keeps isTrueTable.
     */
    public static SQLTable substituteAll(String projectKey, SQLTable sqlTable) {
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext variablesContext = variablesService.getForProject(projectKey);
        String catalog = sqlTable.getCatalog();
        String schema = sqlTable.getSchemaNullIfBlank();
        String table = sqlTable.getTable();
        if (catalog != null) {
            catalog = variablesContext.expand(catalog);
        }
        if (schema != null) {
            schema = variablesContext.expand(schema);
        }
        if (table != null) {
            table = variablesContext.expand(table);
        }
        return new SQLTable(catalog, schema, table, sqlTable.isTrueTable());
    }

    public static void killMySQLConnection(SQLConnectionData connectionData, SQLConnectionWrapper conn, AuthCtx authCtx, String projectKey) {
        // Unwraps the raw JDBC connection with getConnectionUnsafe(true) and delegates to the
        // reflective variant.
        killMySQLConnection(connectionData, conn.getConnectionUnsafe(true), authCtx, projectKey);
    }

    /**
     * Best effort only: no exception leaves this method, and failures are logged as warnings. The
     * server thread id is read through reflection on the driver's connection and IO objects, and
     * KILL is then sent on a fresh connection built from the same connection data, not on conn
     * itself.
     */
    private static void killMySQLConnection(SQLConnectionData connectionData, Connection conn, AuthCtx authCtx,
            String projectKey) {
        logger.info("Force the mysql connection to close");
        try {
            // tries to kill the query running on the server.
            // ignores exceptions as it is a nice to have

            // fetch threadId
            Method mysqlGetIo = conn.getClass().getMethod("getIO");
            Object mysqlIo = mysqlGetIo.invoke(conn);
            // getDeclaredMethod finds methods declared on that exact runtime class, including
            // non-public ones, and setAccessible allows invoking them.
            Method mysqlGetThreadId = mysqlIo.getClass().getDeclaredMethod("getThreadId");
            mysqlGetThreadId.setAccessible(true);
            Object threadId = mysqlGetThreadId.invoke(mysqlIo);

            // kill
            try (
                SQLConnectionWrapper cancelConn = SQLConnectionProvider.newConnection(connectionData, authCtx, projectKey);
                Statement cancelStmt = cancelConn.createStatement()
            ) {
                // The thread id object is appended through its toString to form the KILL
                // statement.
                cancelStmt.execute("KILL " + threadId);
            } catch (SQLException|DKUSecurityException|InterruptedException e) {
                logger.warn("Cannot force kill the mysql query, the cancel query failed");
            }
        } catch (NullPointerException|NoSuchMethodException|SecurityException|IllegalAccessException|IllegalArgumentException|InvocationTargetException  e) {
            logger.warn("Cannot force kill the mysql query, the jdbc driver is probably an old one");
        }
    }

    public static void checkConnectionUsability(Collection<String> connections, AuthCtx authCtx) throws SecurityException, IOException, DKUSecurityException {
        // A null authCtx skips every check. An empty collection also passes.
        if (authCtx == null) return;
        ConnectionsDAO connectionsDAO = ConnectionsDAO.get();
        for (String connection : connections) {
            // Each connection must exist for this user, and the first one not freely usable throws
            // a SecurityException naming it; later ones are not checked.
            DSSConnection conn = connectionsDAO.getMandatoryConnection(authCtx, connection);
            if (!conn.isFreelyUsableBy(authCtx)) {
                throw new SecurityException("You may not execute arbitrary SQL on connection " + conn.name);
            }
        }
    }

    /**
     * Unlike the subgraph-based overloads, this reads each input's params as AbstractSQLConfig and
     * resolves them against that dataset's own project key. Missing datasets and null connections
     * are skipped, so firstConnection is the first non-null connection found.
     */
    public static SQLConnections getSourceConnections(SerializedRecipe recipe) throws IOException {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        SQLConnections connections = new SQLConnections();
        for (RecipeInput source : recipe.getInputsForRole("main")) {
            DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.projectKey, source.ref);
            SerializedDataset sourceDS = datasetsDAO.getOrNull(loc);
            if (sourceDS == null) {
                continue;
            }
            String connection = sourceDS.getParamsAs(AbstractSQLConfig.class).getResolved(sourceDS.getProjectKey()).connection;
            if (connection != null) {
                connections.add(connection);
            }
        }
        return connections;
    }


    /**
     * Applies the same per-dataset lookup to main inputs, then outputs, collecting into one hash
     * set. Duplicates collapse, no order or first connection is kept, and the result is empty when
     * no dataset resolves to a connection.
     */
    public static Collection<String> getAllConnections(SerializedRecipe recipe) throws IOException {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        Set<String> conns = Sets.newHashSet();
        for (RecipeInput source : recipe.getInputsForRole("main")) {
            DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.projectKey, source.ref);
            SerializedDataset sourceDS = datasetsDAO.getOrNull(loc);
            if (sourceDS == null) {
                continue;
            }
            String connection = sourceDS.getParamsAs(AbstractSQLConfig.class).getResolved(sourceDS.getProjectKey()).connection;
            if (connection != null) {
                conns.add(connection);
            }
        }

        for (RecipeOutput target : recipe.getOutputsForRole("main")) {
            DatasetLoc loc = DatasetLocUtils.resolveSmart(recipe.projectKey, target.ref);
            SerializedDataset targetDS = datasetsDAO.getOrNull(loc);
            if (targetDS == null) {
                continue;
            }
            String connection = targetDS.getParamsAs(AbstractSQLConfig.class).getResolved(targetDS.getProjectKey()).connection;
            if (connection != null) {
                conns.add(connection);
            }
        }

        return conns;
    }
}
