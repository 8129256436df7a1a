/*
 * Builds a single grouped SQL query for column metrics. Each computation's computer adds its
 * aggregations to one shared select builder. The query is then restricted by the engine's
 * partition filter, grouped on the column named by the computers, and ordered by a row count, most
 * frequent value first. The rendered SQL is stored in the returned QueryBunch together with
 * whatever setup the select-builder factory put there.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;

import java.util.List;

public class ColumnMetricsQueryBuilder {

    /**
     * Supplies the dataset, SQL dialect, partition and optional partition filter the query is
     * built for.
     */
    public static interface ColumnMetricsQueryBuilderEngine {

        public Dataset getDataset();

        public SQLDialect getDialect();

        public Partition getPartition();

        public ExpressionBuilder getPartitionFilter();
    }

    public static interface ColumnMetricsQueryBuilderAggregation {

        public String getColumn(MetricComputation computation);

        public void addAggregations(ColumnMetricsQueryBuilderEngine engine, MetricComputation computation, SQLDialect dialect, SelectQueryBuilder queryBuilder) throws Exception;

        /**
         * buildQuery calls only getColumn and addAggregations; the result-handling methods are not
         * used here.
         */
        public boolean handleResult(List<QueryRunResult.ScriptRunResultColumn> columns, String[] resultRow, MetricComputation computation) throws Exception;

        public String getAggregate(MetricComputation computation) throws Exception;
    }

    public QueryBunch buildQuery(AuthCtx authCtx, ColumnMetricsQueryBuilderEngine engine, List<MetricComputation> computations) throws Exception {

        Dataset dataset = engine.getDataset();
        SQLDialect dialect = engine.getDialect();

        QueryBunch queryBunch = new QueryBunch();

        SelectQueryBuilder queryBuilder = MetricsQueryBuilder.getSelectQueryBuilder(authCtx, dataset, dialect, queryBunch, engine.getPartition());

        // Overwritten on each pass, so the column of the last computation is the one grouped on.
        String columnName = null;

        for (MetricComputation computation : computations) {
            // Every computer must implement ColumnMetricsQueryBuilderAggregation, or this cast
            // throws.
            ColumnMetricsQueryBuilderAggregation computer = ((ColumnMetricsQueryBuilderAggregation)computation.computer);

            computer.addAggregations(engine, computation, dialect, queryBuilder);

            columnName = computer.getColumn(computation);
        }

        ExpressionBuilder partitionFilter = engine.getPartitionFilter();
        if (partitionFilter != null) {
            queryBuilder.where(partitionFilter);
        }

        ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
        queryBuilder.group(ef.col(columnName));

        // Counting rows per group and sorting descending on this alias puts the most frequent
        // column values first.
        String alias = "__cnt_for_ordering__";
        queryBuilder.select(ef.expr("COUNT(*)"), alias);

        queryBuilder.order(ef.col(alias), QueryAst.OrderType.DESC);

        // Caps every alias at 30 characters before rendering, for dialects with short identifier
        // limits.
        queryBuilder.ensureAliasesMaxLength(30);

        queryBunch.query = queryBuilder.toSQL(dialect);
        return queryBunch;
    }
}
