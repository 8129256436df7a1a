/*
 * Builds one SQL aggregation query that computes a list of metrics over a dataset, together with
 * the statements that must run before and after it. getSelectQueryBuilder picks the FROM source.
 * That source is an inline dataset query split into pre, main and post statements, a named SQL
 * table, an Iceberg table, a Hive table, or a Spark table. buildQuery then calls every
 * computation's computer in two passes over a select-all query: first for pre-aggregation columns,
 * then for aggregations. The first pass must finish first, because its result decides whether
 * aggregations read from that query wrapped as a subquery or from the source directly.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetParams;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MetricsQueryBuilder {
 
    /**
     * Supplies the dataset, the dialect, an optional partition filter and the partition that
     * buildQuery and getSelectQueryBuilder read.
     */
    public interface MetricsQueryBuilderEngine {
        Dataset getDataset();
        SQLDialect getDialect();
        ExpressionBuilder getPartitionFilter();
        Partition getPartition();
    }
    
    /**
     * buildQuery casts each computation's computer to this type, so every computer passed in must
     * implement it.
     */
    public interface MetricsQueryBuilderAggregation {
        /**
         * Returning true means columns were added to the select-all source query, which makes
         * buildQuery wrap that query and aggregate over it; the default adds nothing and keeps the
         * single-level query.
         */
        public default boolean addPreAggregations(AuthCtx authCtx, MetricsQueryBuilderEngine engine, 
                MetricComputation c, SQLDialect dialect, SelectQueryBuilder queryBuilder, Map<String, String> alreadyComputed, String filter) {
            return false;
        }
        
        void addAggregations(AuthCtx authCtx, MetricsQueryBuilderEngine engine, 
                                MetricComputation c, SQLDialect dialect, SelectQueryBuilder queryBuilder, 
                                Map<String, String> alreadyComputed) throws Exception;
        String getAggregate(QueryRunResult qres, MetricComputation c) throws Exception;

    }

    /**
     * The returned bunch holds the pre- and post-statements split off the dataset query, the final
     * SQL and the count of selected items; a blank filter is ignored, otherwise it is added as a
     * raw SQL WHERE condition.
     */
    public QueryBunch buildQuery(AuthCtx authCtx, MetricsQueryBuilderEngine engine, 
            List<MetricComputation> computations, 
            Map<String, String> alreadyComputed, 
            String filter) throws Exception {
        Dataset dataset = engine.getDataset();
        SQLDialect dialect = engine.getDialect();
        QueryBunch queryBunch = new QueryBunch();

        // The same queryBunch is passed in so that statements before and after the dataset's main
        // SELECT are collected into it.
        SelectQueryBuilder subQueryBuilder = getSelectQueryBuilder(authCtx, dataset, dialect, queryBunch, engine.getPartition());
        // Select all columns of the source
        subQueryBuilder.select(new ExpressionBuilder.ExpressionBuilderFactory().col(subQueryBuilder.from().getAlias(), "*"));

        boolean requiresSubQuery = false;
        for (MetricComputation c : computations) {
            MetricsQueryBuilderAggregation computer = (MetricsQueryBuilderAggregation) c.computer;
            // Using |= rather than a short-circuit means every computer's pre-aggregations are
            // still added after one has returned true, and a single true is enough to need the
            // subquery.
            requiresSubQuery |= computer.addPreAggregations(authCtx, engine, c, dialect, subQueryBuilder, alreadyComputed, filter);
        }
        SelectQueryBuilder queryBuilder;
        if (requiresSubQuery) {
            // If we created subquery columns, we use subquery
            // Create the top-level query
            queryBuilder = new SelectQueryBuilder();
            // This time, the aggregations will be done against the subquery instead
            queryBuilder.from(subQueryBuilder, "inner");
            
        } else {
            // Without pre-aggregation columns the source query is reused as is, and the "*"
            // selection is dropped so that only aggregations are selected.
            queryBuilder = subQueryBuilder;
            queryBuilder.clearSelected();
            // No need to keep the requested non-aggregated columns
        }
        
        for (MetricComputation c : computations) {
            MetricsQueryBuilderAggregation computer = (MetricsQueryBuilderAggregation) c.computer;
            computer.addAggregations(authCtx, engine, c, dialect, queryBuilder, alreadyComputed);
        }
        
        
        // Both filters go on whichever query holds the aggregations; in the subquery case they can
        // still name source columns because the inner query selects all of them.
        ExpressionBuilder partitionFilter = engine.getPartitionFilter();
        if (partitionFilter != null) {
            queryBuilder.where(partitionFilter);
        }
        if (StringUtils.isNotBlank(filter)) {
            queryBuilder.where(new ExpressionBuilder.ExpressionBuilderFactory().expr(filter));
        }
        
        // Aliases are limited to 30 characters before the SQL is rendered.
        queryBuilder.ensureAliasesMaxLength(30);
        
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        // The SQL is rendered for the dialect first, and the dataset's project variables are then
        // expanded on the rendered text.
        queryBunch.query = variablesService.getForProject(dataset.getProjectKey()).expand(queryBuilder.toSQL(dialect));
        queryBunch.selectedItemsCount = queryBuilder.getSelectedItemsCount();
        
        return queryBunch;
    }

    /**
     * Sets the FROM clause for the dataset and moves any extra dataset statements into queryBunch;
     * if no branch matches, the builder comes back with no FROM at all.
     */
    public static SelectQueryBuilder getSelectQueryBuilder(AuthCtx authCtx, Dataset dataset, SQLDialect dialect, QueryBunch queryBunch, Partition partition) throws Exception {
        SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
        if (DatasetInspector.isHive(dataset) ||
                (DatasetInspector.isSQLAble(authCtx, dataset) && !(dialect instanceof SparkSQLDialect))) {
            DatasetHandler.DatasetParams params = dataset.getParams();
            if (params instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
                // The raw config is kept because the partition-variable check and expansion work
                // on the unresolved query, while the resolved config supplies the mode and table
                // details.
                AbstractSQLDatasetHandler.AbstractSQLConfig rawConfig = dataset.<AbstractSQLDatasetHandler.AbstractSQLConfig>getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
                AbstractSQLDatasetHandler.AbstractSQLConfig config = rawConfig.getResolved(dataset.getProjectKey());
                if (config.mode.equals("query")) {
                    // A whole-dataset computation has no single value to put in a ${dimension}
                    // placeholder, so such queries are rejected before any expansion.
                    if (partition != null && partition.isAll() && containsPartitionVariables(dataset, rawConfig.query)) {
                        throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Dataset "
                                + dataset.getFullName()
                                + " uses partition variables, which are not supported for whole-dataset metrics");
                    }
                    // Partition values are substituted before project variables, so ${dimension}
                    // placeholders are not consumed by project expansion; the blank check runs on
                    // the expanded text.
                    String datasetQuery = expandPartitionVariablesBeforeProjectVariables(dataset, partition, rawConfig.query);
                    if (StringUtils.isBlank(datasetQuery)) {
                        throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Dataset "
                            + dataset.getFullName()
                            + " is configured with mode 'SQL query' but the query is missing");
                    }
                    
                    // Handle the case when we have a query that contains a ; inside
                    Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
                    // The dialect supplies the finders for portions of text in which a semicolon
                    // does not end a statement.
                    String[] statements = splitter.split(datasetQuery);

                    int selectStatementIndex = SQLUtils.findLastSelectStatement(statements, splitter);
                    // If we did not find a select statement, we try with the last statement anyway.
                    selectStatementIndex = selectStatementIndex < 0 ? statements.length -1 : selectStatementIndex;
                    // Split the query
                    for (int i = 0; i < selectStatementIndex;  i++) {
                        queryBunch.preQueries.add(statements[i]);
                    }
                    String query = statements[selectStatementIndex];
                    for (int i = selectStatementIndex + 1; i < statements.length;  i++) {
                        queryBunch.postQueries.add(statements[i]);
                    }

                    // The inline query is exposed under the alias "dku_subquery" with the dataset
                    // schema's column names, so outer expressions can refer to columns by name.
                    List<String> columnNames = Lists.newArrayList(Iterables.transform(dataset.getSchema().getColumns(), c -> c.getName()));
                    QueryAst.TableLike table = queryBuilder.withInlineQuery(query, columnNames, "dku_subquery");
                    queryBuilder.from(table);
                    
                } else if (config.mode.equals("table")) {
                    // Only the "query" and "table" modes set a source; any other mode leaves the
                    // builder without a FROM.
                    if (StringUtils.isBlank(config.table)) {
                        throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "No table defined on SQL dataset " + dataset.getFullName());
                    }
                    queryBuilder
                        .from(new SQLUtils.SQLTable(config.catalog, config.schema, config.table, true), "dku_datasource");
                }
            } else if (params instanceof IcebergDatasetParams) {
                // Try-with-resources closes the Iceberg handler once its resolved table reference
                // has been read.
                try (IcebergDatasetHandler handler = (IcebergDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                    SQLUtils.SQLTable tableRef = handler.getResolvedSQLTable();
                    queryBuilder
                        .from(new SQLUtils.SQLTable(tableRef.getCatalog(), tableRef.getSchemaNullIfBlank(), tableRef.getTable(), true), "dku_datasource");
                }
            } else {
                SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
                queryBuilder
                    .from(new SQLUtils.SQLTable(tableRef.getCatalog(), tableRef.getSchemaNullIfBlank(), tableRef.getTable(), true), "dku_datasource");
            }
        } else if (DatasetInspector.isHiveTable(dataset) || (DatasetInspector.isHDFSDataset(dataset) && !(dialect instanceof SparkSQLDialect))) {
            SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
            queryBuilder
                .from(new SQLUtils.SQLTable(tableRef.getCatalog(), tableRef.getSchemaNullIfBlank(), tableRef.getTable(), true), "dku_datasource");
        } else if (dialect instanceof SparkSQLDialect) {
            // non SQL dataset mapped to Spark table
            queryBuilder
                .from(new SQLUtils.SQLTable(null, null, dataset.getProjectKey() + "_" + dataset.getName(), true), "dku_datasource");
            
        }
        return queryBuilder;
    }

    /**
     * Returns true when the query contains the exact placeholder ${name} for any partition
     * dimension; a dataset without partitioning or a null query gives false.
     */
    private static boolean containsPartitionVariables(Dataset dataset, String query) {
        if (dataset.getPartitioningSchema() == null || query == null) {
            return false;
        }
        for (String dimensionName : dataset.getPartitioningSchema().getDimensionNames()) {
            if (query.contains("${" + dimensionName + "}")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each ${dimension} placeholder with that dimension value's id, skipping a null or NP
     * partition, then expands project variables without failing on unresolved ones; a null query
     * returns null, which the caller treats as blank.
     */
    private static String expandPartitionVariablesBeforeProjectVariables(Dataset dataset, Partition partition, String query) {
        if (query == null) {
            return null;
        }
        String expandedQuery = query;
        if (partition != null && !partition.isNP()) {
            for (Map.Entry<String, DimensionValue> dimensionValue : partition.getDimensionValues().entrySet()) {
                expandedQuery = StringUtils.replace(expandedQuery, "${" + dimensionValue.getKey() + "}", dimensionValue.getValue().id());
            }
        }
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        return variablesService.getForProject(dataset.getProjectKey()).expandAllowUnresolved(expandedQuery);
    }
}
