/*
 * Builds a probe query by filling ${name} placeholders in a caller-supplied SQL template. It
 * gathers one variable map from three sources. Probe variables come first, with lists turned into
 * comma-separated literals. Partition-filter variables follow in three forms, or as empty strings
 * when there is no filter. Dataset-source variables come last: the pre, main and post statements
 * of a query-mode dataset, or a dialect-quoted table name. The template itself is never parsed;
 * StrSubstitutor replaces the placeholders it contains.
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
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.Splitter;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;

public class ProbeQueryBuilder {
    /**
     * Supplies the dataset, the dialect and an optional partition filter for buildQuery.
     */
    public interface ProbeQueryBuilderEngine {
        Dataset getDataset();
        SQLDialect getDialect();
        ExpressionBuilder getPartitionFilter();

    }
    
    /**
     * query is the template to fill; probeVariables may be null, and each of its values is used
     * through toString, except lists.
     */
    public QueryBunch buildQuery(AuthCtx authCtx, ProbeQueryBuilderEngine engine, 
            String query, Map<String, Object> probeVariables) throws Exception {
        SQLDialect dialect = engine.getDialect();
        
        // Keys are written in order, so a probe variable that shares a name with one of the DKU_
        // keys below is overwritten.
        Map<String,String> variables = Maps.newHashMap();
        if (probeVariables != null) {
            for (Map.Entry<String, Object> probeVariable: probeVariables.entrySet()) {
                Object v = probeVariable.getValue();
                // List items become one string for use in IN-style lists: strings are quoted by
                // the dialect, other items use toString, e.g. a list of "a" and 3 becomes the
                // quoted a followed by ", 3".
                if (v instanceof List ) {
                    List<String> list = Lists.newArrayList();
                    for (Object o: ((List<Object>)v)) {
                        if (o instanceof String) {
                            list.add(dialect.quoteString((String)o));
                        } else {
                            list.add(o.toString());
                        }
                    }
                    variables.put(probeVariable.getKey(), Joiner.on(", ").join(list));
                } else {
                    variables.put(probeVariable.getKey(), v.toString());
                }
            }
        }
        
 
        ExpressionBuilder partitionFilter = engine.getPartitionFilter();
        if (partitionFilter != null) {
            String expression = partitionFilter.toSQL(dialect);
            // Three forms let a template use the filter alone, ahead of another condition, or as a
            // whole clause: an expression x = 1 gives "(x = 1) AND " and "WHERE (x = 1) ".
            variables.put("DKU_PARTITION_FILTER", expression);
            variables.put("DKU_PARTITION_FILTER_BLOCK", "(" + expression + ") AND ");
            variables.put("DKU_WHERE_PARTITION_FILTER", "WHERE (" + expression + ") ");
        } else {
            // Empty values make the filter placeholders disappear when no partition filter
            // applies, instead of staying as literal ${...} text.
            variables.put("DKU_PARTITION_FILTER", "");
            variables.put("DKU_PARTITION_FILTER_BLOCK", "");
            variables.put("DKU_WHERE_PARTITION_FILTER", "");
        }
        
        Dataset dataset = engine.getDataset();
        if (DatasetInspector.isHive(dataset) ||
                (DatasetInspector.isSQLAble(authCtx, dataset) && !(dialect instanceof SparkSQLDialect))) {
            DatasetHandler.DatasetParams params = dataset.getParams();
            if (params instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
                // The query here comes from the resolved config, and partition placeholders in it
                // are not substituted, unlike in MetricsQueryBuilder.
                AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.<AbstractSQLDatasetHandler.AbstractSQLConfig>getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
                if (config.mode.equals("query")) {
                    if (StringUtils.isBlank(config.query)) {
                        throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Dataset "
                            + dataset.getFullName()
                            + " is configured with mode 'SQL query' but the query is missing");
                    }

                    String datasetQuery = config.query;
                    // Handle the case when we have a query that contains a ; inside
                    Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
                    String[] statements = splitter.split(datasetQuery);

                    int selectStatementIndex = SQLUtils.findLastSelectStatement(statements, splitter);
                    // If we did not find a select statement, we try with the last statement anyway.
                    selectStatementIndex = selectStatementIndex < 0 ? statements.length -1 : selectStatementIndex;
                    // Split the query
                    List<String> preQueries = Lists.newArrayList();
                    List<String> postQueries = Lists.newArrayList();
                    for (int i = 0; i < selectStatementIndex;  i++) {
                        preQueries.add(statements[i]);
                    }
                    String mainQuery = statements[selectStatementIndex];
                    for (int i = selectStatementIndex + 1; i < statements.length;  i++) {
                        postQueries.add(statements[i]);
                    }

                    // Statements are joined with ";\n" and no trailing separator; when there are
                    // none, the variable is an empty string.
                    variables.put("DKU_DATASET_PRE_QUERIES", Joiner.on(";\n").join(preQueries));
                    variables.put("DKU_DATASET_POST_QUERIES", Joiner.on(";\n").join(postQueries));
                    variables.put("DKU_DATASET_QUERY", mainQuery);
                    
                } else if (config.mode.equals("table")) {
                    if (StringUtils.isBlank(config.table)) {
                        throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "The table is not set for this SQL dataset");
                    }
                    // Only this branch and the table branches below set DKU_DATASET_TABLE_NAME; in
                    // query mode a template using it keeps the placeholder unfilled.
                    variables.put("DKU_DATASET_TABLE_NAME", dialect.getQuotedTableFullName(config.catalog, config.schema, config.table));
                }
            } else if (params instanceof IcebergDatasetParams) {
                try (IcebergDatasetHandler handler = (IcebergDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                    SQLUtils.SQLTable tableRef = handler.getResolvedSQLTable();
                    variables.put("DKU_DATASET_TABLE_NAME", dialect.getQuotedTableFullName(tableRef.getCatalog(), tableRef.getSchemaNullIfBlank(), tableRef.getTable()));
                }
            } else {
                SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
                variables.put("DKU_DATASET_TABLE_NAME", dialect.getQuotedTableFullName(tableRef.getCatalog(), tableRef.getSchemaNullIfBlank(), tableRef.getTable()));
            }
        } else if (DatasetInspector.isHDFSDatasetOrHiveTableDataset(dataset)) {
            SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
            variables.put("DKU_DATASET_TABLE_NAME", dialect.getQuotedTableFullName(tableRef.getCatalog(), tableRef.getSchemaNullIfBlank(), tableRef.getTable()));
        } else if (dialect instanceof SparkSQLDialect) {
            // non SQL dataset mapped to Spark table
            variables.put("DKU_DATASET_TABLE_NAME", dialect.getQuotedTableFullName(null, null, dataset.getProjectKey() + "_" + dataset.getName()));
        }
        
        StrSubstitutor subs = new StrSubstitutor(variables);
        // StrSubstitutor leaves placeholders with no matching variable unchanged in the returned
        // query.
        query = subs.replace(query);
        return new QueryBunch(query);
    }
}
