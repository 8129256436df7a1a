/*
 * Turns the cells kept by an aggregation filter into a temporary SQL table of axis-value tuples.
 * Rows of an evaluated pivot are binned to per-axis coordinates. Subtotal cells and cells not
 * marked in keptCells are dropped, and the first row seen for each remaining cell contributes its
 * raw axis values. The table gets a random name in a namespace resolved from project or global
 * variables, with one column per axis (DOUBLE for numeric axes, STRING otherwise), and is
 * registered for dropping on the executor. Tuples are inserted with a JDBC batch when the driver
 * reports batch support, otherwise as one multi-row INSERT.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.sql.binners.AxisBinner;
import com.daltetra.dip.pivot.backend.sql.binners.BinnerBuilder;
import com.daltetra.dip.pivot.backend.sql.binners.DoubleAxisBinner;
import com.daltetra.dip.pivot.backend.sql.binners.LongAxisBinner;
import com.daltetra.dip.pivot.backend.sql.binners.StringAxisBinner;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.builders.InMemoryResultSet;
import com.daltetra.dip.pivot.backend.sql.queries.AggregationFilterMaskJoinHelper;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.pivot.backend.sql.queries.SQLTemporaryTableLocationResolver;
import com.daltetra.dip.pivot.backend.sql.utils.ConnectionPool;
import com.daltetra.dip.pivot.backend.sql.utils.NullableDoubleArrayList;
import com.daltetra.dip.pivot.backend.sql.utils.NullableLongArrayList;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Static-only helper; the private constructor below prevents instances.
 */
public final class SQLAggregationFilterService {
    /**
     * Declared length of every STRING axis column in the temporary table.
     */
    private static final int TEMP_AXIS_STRING_MAX_LENGTH = 1999;

    private SQLAggregationFilterService() {
    }

    /**
     * Returns null when no cell survives, without touching the database; otherwise the returned
     * table holds one row per kept cell, and its lifetime is owned by the executor through the
     * cleanup statements registered here.
     */
    static SQLUtils.SQLTable createKeptTuplesTable(MainPivotHybridExecutor executor, InputTable input,
            PivotTableTensorRequest evalRequest, BasicStatsBuilder.BasicStats stats,
            PivotTableTensorResponse evalResponse, InMemoryResultSet evalMainData,
            List<InMemoryResultSet> evalAxesData, boolean[] keptCells) throws Exception {
        List<Object[]> keptTuples = extractKeptTuples(evalRequest, stats, evalResponse, evalMainData, evalAxesData, keptCells);
        if (keptTuples.isEmpty()) {
            return null;
        }

        ConnectionPool.PooledConnection connection = executor.getConnection();
        SQLDialect dialect = input.dialect;
        VariablesService variablesService = (VariablesService) SpringUtils.getBean(VariablesService.class);
        // Variables come from the project when the input has a project key, else from the global
        // context; they expand the naming rule's prefix and suffix below.
        VariablesContext variablesContext = input.projectKey != null
                ? variablesService.getForProject(input.projectKey)
                : variablesService.getForGlobal();
        SQLTemporaryTableLocationResolver.SQLTableNamespace namespace = SQLTemporaryTableLocationResolver.resolve(dialect, variablesContext, input);
        AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = namespace.namingRule();
        String prefix = Objects.requireNonNullElse(
                variablesContext.expand(namingRule.tableNameDatasetNamePrefix), "dku_temp_");
        String suffix = Objects.requireNonNullElse(
                variablesContext.expand(namingRule.tableNameDatasetNameSuffix), "");
        SQLUtils.SQLTable keptTuplesTable = dialect.getSafeRandomTemporaryTableName(input,
                namespace.catalog(), namespace.schema(), prefix, suffix);
        // The same type array drives both the CREATE and the inserts, so column declarations and
        // bound or inlined values stay aligned by axis index.
        Type[] keptTupleAxisTypes = buildKeptTupleAxisTypes(evalMainData, evalRequest.axes.length);
        String createTableQuery = dialect.createTemporaryTable(keptTuplesTable, buildKeptTupleColumnsSql(dialect, keptTupleAxisTypes));
        // The abort hook cancels the CREATE statement if the surrounding future is aborted while
        // it runs; hook and statement are both closed when the block exits.
        try (ConnectionPool.ManagedStatement stmt = connection.getStatement();
                FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
            logger.info("Running SQL query for creating aggregation filters results table:\n" + createTableQuery);
            // Run without resource usage reporting, unlike the bulk insert.
            SqlExecutionHelper.execute(connection, stmt, createTableQuery, false);
            logger.debug("End creating aggregation filters results table");
        }
        // Cleanups are registered only after the CREATE succeeds and before any insert, so a
        // failing insert still leaves the table registered for removal; the TRUNCATE, when the
        // dialect needs one, is registered ahead of the DROP.
        if (dialect.needsTruncateBeforeDropTemporaryTable()) {
            executor.addCleanup("TRUNCATE TABLE " + dialect.getQuotedTableFullName(keptTuplesTable));
        }
        executor.addCleanup(dialect.dropTemporaryTable(keptTuplesTable));
        insertKeptTuples(connection, keptTuplesTable, keptTuples, keptTupleAxisTypes, dialect);
        return keptTuplesTable;
    }

    /**
     * Returns one Object[] per kept, non-subtotal cell, in the order cells are first reached in
     * evalMainData; each element is the raw axis value (Long, Double, String or null) of that
     * first row, not its bin label.
     */
    private static List<Object[]> extractKeptTuples(PivotTableTensorRequest evalRequest,
            BasicStatsBuilder.BasicStats stats, PivotTableTensorResponse evalResponse, InMemoryResultSet evalMainData,
            List<InMemoryResultSet> evalAxesData, boolean[] keptCells) throws Exception {
        List<AxisBinner> binners = buildEvalBinners(evalRequest, stats, evalMainData, evalAxesData);
        if (evalRequest.computeSubTotals) {
            // The returned axis elements are discarded; the call is made on every binner before
            // any row is assigned.
            binners.forEach(AxisBinner::getAxisElts);
        }

        List<Object[]> keptTuples = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int row = 0; row < evalMainData.counts.size(); row++) {
            int[] coordinates = assignCoordinates(evalMainData, binners, row);
            // A row that any binner cannot place (negative coordinate) is skipped.
            if (coordinates == null) {
                continue;
            }
            // Skip subtotal cells and build a key so each cell is only kept once
            boolean hasTotal = false;
            // Coordinates [2, 0, 5] give the key "2|0|5"; the separator keeps [1, 23] and [12, 3]
            // distinct.
            StringBuilder dedupeKey = new StringBuilder();
            for (int axis = 0; axis < coordinates.length; axis++) {
                // A row landing on the total label of any axis is a subtotal cell and is never
                // kept, even if its cell index is marked in keptCells.
                if ("___dku_total_value___".equals(
                        evalResponse.axisLabels[axis].get(coordinates[axis]).label)) {
                    hasTotal = true;
                    break;
                }
                if (axis > 0) {
                    dedupeKey.append('|');
                }
                dedupeKey.append(coordinates[axis]);
            }
            if (hasTotal) {
                continue;
            }
            // loc maps the coordinates to the flat index used by keptCells; an index outside the
            // array counts as not kept instead of throwing.
            int loc = evalResponse.counts.loc(coordinates);
            if (loc < 0 || loc >= keptCells.length || !keptCells[loc]) {
                continue;
            }
            // Only the first row reaching a cell adds a tuple; later rows of the same cell, such
            // as other raw values falling in the same numeric bin, are ignored.
            if (seen.add(dedupeKey.toString())) {
                Object[] tuple = new Object[coordinates.length];
                for (int axis = 0; axis < coordinates.length; axis++) {
                    tuple[axis] = getAxisValue(evalMainData, axis, row);
                }
                keptTuples.add(tuple);
            }
        }
        return keptTuples;
    }

    /**
     * Builds one binner per request axis in axis order, so index i of the result matches
     * evalMainData.axes[i]. Separately queried axis data wins when present; a lone axis without
     * subtotals is built from the main data's axis values, and any other axis is binned from the
     * main data itself.
     */
    private static List<AxisBinner> buildEvalBinners(PivotTableTensorRequest evalRequest,
            BasicStatsBuilder.BasicStats stats, InMemoryResultSet evalMainData, List<InMemoryResultSet> evalAxesData) {
        List<AxisBinner> binners = new ArrayList<>();
        BinnerBuilder builder = new BinnerBuilder(stats, evalRequest.computeSubTotals);
        for (int axis = 0; axis < evalRequest.axes.length; axis++) {
            InMemoryResultSet axisData = evalAxesData != null && axis < evalAxesData.size()
                    ? evalAxesData.get(axis) : null;
            if (axisData != null) {
                binners.add(builder.buildFromAxis(evalRequest.axes[axis], axisData.axes[0]));
            } else if (evalRequest.axes.length == 1 && !evalRequest.computeSubTotals) {
                binners.add(builder.buildFromAxis(evalRequest.axes[axis], evalMainData.axes[axis]));
            } else {
                binners.add(builder.buildFromData(evalRequest.axes[axis], evalMainData.axes[axis]));
            }
        }
        return binners;
    }

    /**
     * Returns the bin coordinate of each axis for one row, or null as soon as any axis yields a
     * negative coordinate. The binner's class decides how the row is read: as a nullable long, a
     * nullable double or a string; any other binner throws IllegalArgumentException.
     */
    private static int[] assignCoordinates(InMemoryResultSet evalMainData, List<AxisBinner> binners, int row) {
        int[] coordinates = new int[binners.size()];
        for (int axis = 0; axis < binners.size(); axis++) {
            AxisBinner binner = binners.get(axis);
            int coord;
            if (binner instanceof LongAxisBinner) {
                coord = ((LongAxisBinner) binner).assign(
                        ((NullableLongArrayList) evalMainData.axes[axis]).getNullable(row));
            } else if (binner instanceof DoubleAxisBinner) {
                coord = ((DoubleAxisBinner) binner).assign(
                        ((NullableDoubleArrayList) evalMainData.axes[axis]).getNullable(row));
            } else if (binner instanceof StringAxisBinner) {
                @SuppressWarnings("unchecked")
                List<String> values = (List<String>) evalMainData.axes[axis];
                coord = ((StringAxisBinner) binner).assign(values.get(row));
            } else {
                throw new IllegalArgumentException("Unsupported SQL axis binner " + binner.getClass());
            }
            if (coord < 0) {
                return null;
            }
            coordinates[axis] = coord;
        }
        return coordinates;
    }

    private static Type[] buildKeptTupleAxisTypes(InMemoryResultSet evalMainData, int axisCount) {
        Type[] axisTypes = new Type[axisCount];
        for (int axis = 0; axis < axisCount; axis++) {
            axisTypes[axis] = getKeptTupleAxisType(evalMainData, axis);
        }
        return axisTypes;
    }

    /**
     * Long and double axes both map to DOUBLE, so Long values are stored as doubles; every other
     * axis maps to STRING.
     */
    private static Type getKeptTupleAxisType(InMemoryResultSet evalMainData, int axis) {
        if (evalMainData.axes[axis] instanceof NullableDoubleArrayList
                || evalMainData.axes[axis] instanceof NullableLongArrayList) {
            return Type.DOUBLE;
        }
        return Type.STRING;
    }

    /**
     * Produces the column list for the CREATE, e.g. a double axis then a string axis give "<kept
     * col 0> <double decl>, <kept col 1> <string decl of length 1999>", using the keptAxisColumn
     * names that both insert paths also use.
     */
    private static String buildKeptTupleColumnsSql(SQLDialect dialect, Type[] keptTupleAxisTypes) {
        List<String> columns = new ArrayList<>(keptTupleAxisTypes.length);
        for (int axis = 0; axis < keptTupleAxisTypes.length; axis++) {
            String sqlType = keptTupleAxisTypes[axis] == Type.DOUBLE
                    ? dialect.getSQLType(new SchemaColumn("", Type.DOUBLE), null).sqlDecl
                    : dialect.getSQLType(new SchemaColumn("", Type.STRING).withMaxLength(TEMP_AXIS_STRING_MAX_LENGTH), null).sqlDecl;
            columns.add(dialect.quoteIdentifier(AggregationFilterMaskJoinHelper.keptAxisColumn(axis)) + " " + sqlType);
        }
        return String.join(", ", columns);
    }

    /**
     * Uses a parameterized batched INSERT when the driver reports batch support, and one literal
     * multi-row INSERT otherwise or when batching throws SQLFeatureNotSupportedException. The
     * debug message in finally is logged whether or not the insert succeeds.
     */
    private static void insertKeptTuples(ConnectionPool.PooledConnection connection, SQLUtils.SQLTable keptTuplesTable,
            List<Object[]> keptTuples, Type[] keptTupleAxisTypes, SQLDialect dialect)
            throws SQLException, InterruptedException {
        if (!supportsBatchUpdates(connection)) {
            insertKeptTuplesAsSingleBulkStatement(connection, keptTuplesTable, keptTuples, keptTupleAxisTypes, dialect);
            return;
        }
        // For two axes this builds "INSERT INTO <table> (<c0>, <c1>) VALUES (?, ?)", one statement
        // reused for every tuple.
        StringBuilder placeholders = new StringBuilder();
        StringBuilder columns = new StringBuilder();
        for (int axis = 0; axis < keptTupleAxisTypes.length; axis++) {
            if (axis > 0) {
                placeholders.append(", ");
                columns.append(", ");
            }
            placeholders.append("?");
            columns.append(dialect.quoteIdentifier(AggregationFilterMaskJoinHelper.keptAxisColumn(axis)));
        }
        String insertQuery = "INSERT INTO " + dialect.getQuotedTableFullName(keptTuplesTable)
                + " (" + columns + ") VALUES (" + placeholders + ")";
        try (ConnectionPool.ManagedPreparedStatement stmt = connection.getPreparedStatement(insertQuery);
                FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
            PreparedStatement preparedStatement = stmt.get();
            try {
                for (Object[] tuple : keptTuples) {
                    bindKeptTuple(preparedStatement, tuple, keptTupleAxisTypes, dialect);
                    preparedStatement.addBatch();
                }
                // All tuples are sent in a single batch executed once.
                preparedStatement.executeBatch();
            } catch (SQLFeatureNotSupportedException e) {
                logger.info("Batch inserts are not supported for kept tuples, switching to a single bulk insert statement");
                // The fallback runs on a separate plain statement while the prepared statement is
                // still open.
                insertKeptTuplesAsSingleBulkStatement(connection, keptTuplesTable, keptTuples, keptTupleAxisTypes, dialect);
            }
        } finally {
            logger.debug("End inserting aggregation filters kept-tuples");
        }
    }

    /**
     * Builds one INSERT with every tuple inlined as literals, e.g. three two-axis tuples give
     * "VALUES (a, b), (c, d), (e, f)", so the statement grows with the number of kept cells.
     * Unlike the CREATE, it is executed with resource usage reporting.
     */
    private static void insertKeptTuplesAsSingleBulkStatement(ConnectionPool.PooledConnection connection, SQLUtils.SQLTable keptTuplesTable,
            List<Object[]> keptTuples, Type[] keptTupleAxisTypes, SQLDialect dialect)
            throws SQLException, InterruptedException {
        StringBuilder columns = new StringBuilder();
        for (int axis = 0; axis < keptTupleAxisTypes.length; axis++) {
            if (axis > 0) {
                columns.append(", ");
            }
            columns.append(dialect.quoteIdentifier(AggregationFilterMaskJoinHelper.keptAxisColumn(axis)));
        }
        StringBuilder insertQuery = new StringBuilder("INSERT INTO ")
                .append(dialect.getQuotedTableFullName(keptTuplesTable))
                .append(" (")
                .append(columns)
                .append(") VALUES ");
        for (int tupleIdx = 0; tupleIdx < keptTuples.size(); tupleIdx++) {
            if (tupleIdx > 0) {
                insertQuery.append(", ");
            }
            appendKeptTupleValues(insertQuery, keptTuples.get(tupleIdx), keptTupleAxisTypes, dialect);
        }
        try (ConnectionPool.ManagedStatement stmt = connection.getStatement();
                FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
            SqlExecutionHelper.execute(connection, stmt, insertQuery.toString(), true);
        }
    }

    /**
     * Appends one parenthesized tuple. Null becomes NULL and strings are quoted by the dialect;
     * numbers go through their double value, so Long 3 passes "3.0" to getValueAsSQLString, and a
     * null result from the dialect also becomes NULL.
     */
    private static void appendKeptTupleValues(StringBuilder insertQuery, Object[] tuple, Type[] keptTupleAxisTypes, SQLDialect dialect) {
        insertQuery.append('(');
        for (int axis = 0; axis < keptTupleAxisTypes.length; axis++) {
            if (axis > 0) {
                insertQuery.append(", ");
            }
            Object value = tuple[axis];
            if (value == null) {
                insertQuery.append("NULL");
            } else if (keptTupleAxisTypes[axis] == Type.STRING) {
                insertQuery.append(dialect.quoteString((String) value));
            } else {
                String sqlValue = dialect.getValueAsSQLString(keptTupleAxisTypes[axis], String.valueOf(((Number) value).doubleValue()));
                insertQuery.append(sqlValue == null ? "NULL" : sqlValue);
            }
        }
        insertQuery.append(')');
    }

    /**
     * JDBC parameters are 1-based, hence axis + 1. Nulls are filled by the dialect for the
     * column's type; Long and Double values are both bound as doubles to match the DOUBLE columns.
     */
    private static void bindKeptTuple(PreparedStatement preparedStatement, Object[] tuple,
            Type[] keptTupleAxisTypes, SQLDialect dialect) throws SQLException {
        for (int axis = 0; axis < keptTupleAxisTypes.length; axis++) {
            Object value = tuple[axis];
            if (value == null) {
                dialect.fillWithEmpty(preparedStatement, null, keptTupleAxisTypes[axis], axis + 1);
            } else if (value instanceof Number) {
                preparedStatement.setDouble(axis + 1, ((Number) value).doubleValue());
            } else {
                preparedStatement.setString(axis + 1, (String) value);
            }
        }
    }

    /**
     * A metadata failure is logged and treated as no batch support, which selects the single
     * multi-row INSERT.
     */
    private static boolean supportsBatchUpdates(ConnectionPool.PooledConnection connection) {
        try {
            return connection.getSqlConnection().getMetaData().supportsBatchUpdates();
        } catch (SQLException e) {
            logger.warn("Failed to detect JDBC batch support for kept-tuples inserts, falling back to row-by-row inserts", e);
            return false;
        }
    }

    /**
     * Returns the boxed value of one row, possibly null for numeric axes; any axis that is not a
     * nullable long or double list is read as a List<String>.
     */
    private static Object getAxisValue(InMemoryResultSet evalMainData, int axis, int row) {
        Object axisValues = evalMainData.axes[axis];
        if (axisValues instanceof NullableLongArrayList) {
            return ((NullableLongArrayList) axisValues).getNullable(row);
        } else if (axisValues instanceof NullableDoubleArrayList) {
            return ((NullableDoubleArrayList) axisValues).getNullable(row);
        } else {
            @SuppressWarnings("unchecked")
            List<String> values = (List<String>) axisValues;
            return values.get(row);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.charts.sql.aggregation_filters");
}
