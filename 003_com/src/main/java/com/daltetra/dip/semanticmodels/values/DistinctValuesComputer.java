/*
 * Counts distinct values and their frequencies for chosen columns of one dataset.
 * computeDistinctValues first creates an empty entry per requested column in a shared result, then
 * branches on whether the dataset is SQL or Hive. The SQL path builds one GROUP BY query per
 * column over the dataset's table or inline query, optionally capped by a LIMIT on scanned rows,
 * and runs it with the dataset's pre- and post-queries. The non-SQL path streams rows once and
 * counts all columns together in memory. Both paths count blank values under one placeholder key.
 */
package com.daltetra.dip.semanticmodels.values;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

public class DistinctValuesComputer {

    /**
     * Placeholder key for null, empty or whitespace-only cells (StringUtils.isBlank), so all
     * blanks of a column share one count.
     */
    private static final String NO_VALUE = "__dku_no_value__";

    private static final DKULogger logger = DKULogger.getLogger("dku.semanticmodels.distinct-values");

    private final AuthCtx authCtx;
    private final Dataset dataset;
    /**
     * Looked up from the Spring context at construction; expands project variables in generated
     * SQL before it runs.
     */
    private final VariablesService variablesService;

    /**
     * Result for one column; the LinkedHashMap keeps insertion order, which on the SQL path is the
     * query's descending count order and on the non-SQL path is whatever order CountMap iterates
     * in.
     */
    public static class ColumnComputedDistinctValues {
        String columnName;

        public ColumnComputedDistinctValues() {
        }

        public ColumnComputedDistinctValues(String columnName) {
            this.columnName = columnName;
        }

        /*
         * Distinct values and the count of each distinct value.
         */
        Map<String, Long> distinctValuesCounts = new LinkedHashMap<>();
    }

    /**
     * Keyed by requested column name, so a column listed twice ends up with a single entry.
     */
    public static class ComputedDistinctValues {
        Map<String, ColumnComputedDistinctValues> columns = new HashMap<>();
    }

    /**
     * Binds the computer to one dataset and the caller's auth context, reused for every handler,
     * query and stream it opens.
     */
    public DistinctValuesComputer(
            final AuthCtx authCtx,
            final Dataset dataset) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.variablesService = SpringUtils.getBean(VariablesService.class);
    }

    /**
     * A null or empty list returns an empty result without touching the dataset.
     * maxKeptDistinctValuesPerColumn caps values kept per column; both paths add no cap when it is
     * zero or less. maxScannedRows caps rows read, negative meaning no cap. Example: columns [a,
     * b], cap 1000, maxScannedRows -1 on a SQL dataset gives two GROUP BY queries over all rows.
     */
    public ComputedDistinctValues computeDistinctValues(
            final List<String> columns,
            long maxKeptDistinctValuesPerColumn,
            long maxScannedRows) {
        ComputedDistinctValues out = new ComputedDistinctValues();
        if(columns == null || columns.isEmpty()) {
            return out;
        }
        // Entries exist before either path runs, so every requested column appears in the result
        // even when no rows come back.
        columns.forEach(column -> out.columns.put(column, new ColumnComputedDistinctValues(column)));
        assert maxKeptDistinctValuesPerColumn > 0;
        if(DatasetInspector.isSQLOrHive(dataset)) {
            computeDistinctValuesSQL(out, columns, maxKeptDistinctValuesPerColumn, maxScannedRows);
        } else {
            computeDistinctValuesNonSQL(out, columns, maxKeptDistinctValuesPerColumn, maxScannedRows);
        }
        return out;
    }

    /**
     * One query per column gives each column its own GROUP BY and its own top-N limit. Any
     * failure, including an unsuccessful query result, is rethrown as a RuntimeException with a
     * SQL-specific message.
     */
    private void computeDistinctValuesSQL(
            final ComputedDistinctValues out,
            final List<String> columns,
            long maxKeptDistinctValuesPerColumn,
            long maxScannedRows) {
        try(DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
            // The cast depends on computeDistinctValues having taken this path only for SQL or
            // Hive datasets; otherwise it throws ClassCastException, which the outer catch wraps.
            assert dh instanceof AbstractSQLDatasetHandler;
            AbstractSQLDatasetHandler sqlHandler = (AbstractSQLDatasetHandler) dh;
            SQLDialect dialect = sqlHandler.getDialect();

            // Collects the dataset's pre- and post-queries once, so they accompany every column
            // query below.
            QueryBunch baseQueryBunch = new QueryBunch();
            SelectQueryBuilder baseQuery = buildDatasetQuery(dialect, baseQueryBunch);

            SelectQueryBuilder scanQuery = baseQuery;
            // A limit of zero or more wraps the base query in a subquery with LIMIT, so grouping
            // only sees that many rows; 0 scans nothing. No ORDER BY is added here, so which rows
            // are kept is up to the database.
            if(maxScannedRows >= 0) {
                SelectQueryBuilder limited = new SelectQueryBuilder();
                limited.from(baseQuery, "dku_limited");
                limited.limit(maxScannedRows);
                scanQuery = limited;
            }

            for (String column : columns) {
                ColumnComputedDistinctValues colOut = out.columns.get(column);
                if(colOut == null) {
                    // shouldn't happen, we build all of them above
                    continue;
                }

                SelectQueryBuilder columnQuery = new SelectQueryBuilder();
                columnQuery.from(scanQuery, "dku_source");

                // Each column query reads as SELECT col AS dku_value, COUNT(*) AS dku_count FROM
                // (scan) dku_source GROUP BY col ORDER BY COUNT(*) DESC, so the most frequent
                // values come first and a LIMIT keeps the top ones.
                ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
                ExpressionBuilder colExpr = ebf.col(column);
                ExpressionBuilder countExpr = ebf.col("*").count();

                columnQuery.select(colExpr, "dku_value");
                columnQuery.select(countExpr, "dku_count");
                columnQuery.group(colExpr);
                columnQuery.order(countExpr, QueryAst.OrderType.DESC);
                if(maxKeptDistinctValuesPerColumn > 0) {
                    columnQuery.limit(maxKeptDistinctValuesPerColumn);
                }

                String sql = columnQuery.toSQL(dialect);
                sql = variablesService.getForProject(dataset.getProjectKey()).expand(sql);

                // Each column runs on a clone of the base bunch with only its main query replaced.
                QueryBunch queryBunch = baseQueryBunch.clone();
                queryBunch.query = sql;

                // getPage takes an int, so the long cap is narrowed only when it fits: a cap of
                // 1000 fetches 1000 rows, while 0 or a cap above Integer.MAX_VALUE fetches up to
                // Integer.MAX_VALUE rows.
                int rowsToReturn = Integer.MAX_VALUE;
                if(maxKeptDistinctValuesPerColumn > 0 && maxKeptDistinctValuesPerColumn < Integer.MAX_VALUE) {
                    rowsToReturn = (int) maxKeptDistinctValuesPerColumn;
                }

                SQLQueryRuntime sqr = new SQLQueryRuntime(
                        queryBunch,
                        sqlHandler.getConnectionData(),
                        authCtx,
                        dataset.getProjectKey());
                // While the query runs, aborting the enclosing future calls sqr.cancel; the hook
                // closes when the block exits, and a failed cancel is only logged.
                try(FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(() -> {
                    try {
                        sqr.cancel();
                    } catch (SQLException e) {
                        logger.error("Failed to cancel a query", e);
                    }
                })) {
                    // One page from offset 0 returns up to rowsToReturn rows; an unsuccessful
                    // result becomes an exception, which the outer catch wraps again.
                    sqr.init(0);
                    QueryRunResult res = sqr.getPage(0, rowsToReturn, null);
                    if(!res.success) {
                        throw new RuntimeException(res.errorMessage);
                    }
                    // Clearing first means a column listed twice is replaced, not doubled, on its
                    // second pass.
                    colOut.distinctValuesCounts.clear();
                    for (String[] row : res.rows) {
                        if (row.length == 0) {
                            continue;
                        }
                        String value = row[0];
                        if(StringUtils.isBlank(value)) {
                            value = NO_VALUE;
                        }
                        // A missing, blank or unparsable count becomes 0; a parse failure is
                        // logged and does not fail the column.
                        long count = 0;
                        if(row.length > 1 && StringUtils.isNotBlank(row[1])) {
                            try {
                                count = Long.parseLong(row[1]);
                            } catch (NumberFormatException e) {
                                logger.warn("Unable to parse count for column " + column + ": " + row[1]);
                            }
                        }
                        // merge sums because different database values can land on the same key
                        // after blank mapping: NULL with 3 rows and an empty string with 2 rows
                        // both become NO_VALUE with count 5.
                        colOut.distinctValuesCounts.merge(value, count, Long::sum);
                    }
                } finally {
                    // Runs whether the query succeeded, failed or was aborted, so the runtime is
                    // always closed.
                    sqr.close(false, false);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to compute distinct values on SQL dataset", e);
        }
    }

    /**
     * Build the base query for a SQL dataset.
     * Pre- and post-queries of the dataset are added to the queryBunch.
     */
    private SelectQueryBuilder buildDatasetQuery(SQLDialect dialect, QueryBunch queryBunch) throws Exception {
        // In query mode the configured SQL is split into statements with the dialect's semicolon
        // exclusions. The last SELECT becomes the inline subquery, earlier statements become
        // pre-queries and later ones post-queries: [SET x, SELECT ..., DROP y] gives one
        // pre-query, the subquery and one post-query. Table mode selects from the configured
        // catalog, schema and table.
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class)
                .getResolved(dataset.getProjectKey());

        if ("query".equals(config.mode)) {
            if(StringUtils.isBlank(config.query)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Dataset " + dataset.getFullName() + " is configured with mode 'SQL query' but the query is missing");
            }
            Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
            String[] statements = splitter.split(config.query);
            int selectStatementIndex = SQLUtils.findLastSelectStatement(statements, splitter);
            // A negative index falls back to the last statement as the query, making every earlier
            // statement a pre-query.
            selectStatementIndex = selectStatementIndex < 0 ? statements.length - 1 : selectStatementIndex;

            for (int i = 0 ; i < selectStatementIndex ; i++) {
                queryBunch.preQueries.add(statements[i]);
            }
            String query = statements[selectStatementIndex];
            for (int i = selectStatementIndex + 1 ; i < statements.length ; i++) {
                queryBunch.postQueries.add(statements[i]);
            }
            List<String> columnNames = null;
            // When the schema lists columns, the subquery is declared with those names, so outer
            // column references match the dataset schema; otherwise it is inlined without a column
            // list.
            if(dataset.getSchema() != null && dataset.getSchema().getColumns() != null) {
                columnNames = Lists.newArrayList(Iterables.transform(dataset.getSchema().getColumns(), schemaColumn -> schemaColumn.getName()));
            }
            QueryAst.TableLike table =
                    columnNames == null
                    ? queryBuilder.withInlineQuery(query, "dku_subquery")
                    : queryBuilder.withInlineQuery(query, columnNames, "dku_subquery");
                    queryBuilder.from(table);
        } else if ("table".equals(config.mode)) {
            // A blank table name is rejected with a coded config error before any query is built.
            if(StringUtils.isBlank(config.table)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table defined on SQL dataset " + dataset.getFullName());
            }
            queryBuilder.from(new SQLUtils.SQLTable(config.catalog, config.schema, config.table, true), "dku_datasource");
        }
        return queryBuilder;
    }

    /**
     * Reads the dataset once through a streaming push and counts every requested column on each
     * row. countsByIndex, columnRefs and columns share positions, so index i refers to the same
     * column in all three.
     */
    private void computeDistinctValuesNonSQL(
            final ComputedDistinctValues out,
            final List<String> columns,
            final long maxKeptDistinctValuesPerColumn,
            final long maxScannedRows) {
        final List<CountMap<String>> countsByIndex = new ArrayList<>(columns.size());
        final List<Column> columnRefs = new ArrayList<>(columns.size());

        com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();

        for (String column : columns) {
            countsByIndex.add(new CountMap<>());
            columnRefs.add(scf.column(column));
        }

        // A limit of zero or more switches the full selection to head-sequential sampling of at
        // most maxScannedRows records.
        final StreamableDatasetSelection selection = StreamableDatasetSelection.full();
        if(maxScannedRows >= 0) {
            selection.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
            selection.maxRecords = maxScannedRows;
        }

        SinkProcessorOutput output = new SinkProcessorOutput() {
            @Override
            public void emitRow(Row row) throws Exception {
                for (int i = 0; i < columns.size(); i++) {
                    CountMap<String> map = countsByIndex.get(i);
                    Column cd = columnRefs.get(i);
                    String value = row.get(cd);
                    if(StringUtils.isBlank(value)) {
                        value = NO_VALUE;
                    }
                    // Once a column holds the capped number of distinct values, new values are
                    // skipped but known ones keep counting. This keeps the first values seen, not
                    // the most frequent: with a cap of 2 and values a, b, c, c, c the result is
                    // a=1, b=1 and c is dropped.
                    if(maxKeptDistinctValuesPerColumn > 0 && !map.containsKey(value) && map.size() >= maxKeptDistinctValuesPerColumn) {
                        continue;
                    }
                    map.inc(value);
                }
            }
        };

        try {
            // Counts are complete only once push returns; any failure is rethrown with a non-SQL
            // message.
            UniversalSingleThreadPusher.push(authCtx, dataset, selection, output, scf, srf);
        } catch (Exception e) {
            throw new RuntimeException("Failed to compute distinct values on non-SQL dataset", e);
        }

        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            ColumnComputedDistinctValues colOut = out.columns.get(column);
            CountMap<String> countMap = countsByIndex.get(i);
            assert colOut != null;
            // Copies counts into the result as longs; for a column listed twice, the second copy
            // writes the same keys and counts over the first.
            for(Map.Entry<String, MutableInt> entry: countMap) {
                colOut.distinctValuesCounts.put(entry.getKey(), entry.getValue().toInteger().longValue());
            }
        }
    }

}
