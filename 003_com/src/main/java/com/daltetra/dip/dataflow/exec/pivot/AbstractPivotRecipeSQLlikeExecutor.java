/*
 * Runs the SQL side of a pivot recipe, where subclasses supply the input table, dialect and
 * connection. Modality collection goes through doCollectModalities, then
 * getModalityCollectionQuery, then collectModalities. That path runs a value-count query on the
 * input connection and turns each result row into a PivotedModality. generateSQL then builds the
 * final pivot query from those modalities, adding partition filters only when the dialect, the
 * engine and the partitioning call for them.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.recipes.PivotRecipeService;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPivotRecipeSQLlikeExecutor extends AbstractPivotRecipeExecutor {
    /**
     * Shared parser that reads floating-point key values as doubles, so integral ones can be
     * rewritten without decimals.
     */
    private static final DoubleMeaning doubleMeaning = new DoubleMeaning();

    @Autowired protected PivotRecipeService service;

    public AbstractPivotRecipeSQLlikeExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, JobActivity activity, PivotRecipePayloadParams params) {
        super(engine, activity, params);
    }

    protected abstract SQLUtils.SQLTable getSQLTable() throws IOException, SQLException, DKUSecurityException;

    protected String generateSQL(List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities, SQLDialect dialect)
            throws IOException, SQLException, DKUSecurityException {
        PivotSQLGenerator sqlGenerator = new PivotSQLGenerator(params, inputDS, getSQLTable(), outputDS);

        List<Partition> sourcePartitions = null;
        PartitioningScheme sourcePartitionScheme = null;
        PartitioningScheme targetPartitionScheme = null;

        // Source partitions go into the WHERE clause only for a real subset of a partitioned
        // input. That means a non-empty list whose first partition is neither "all" nor NP;
        // otherwise both source values stay null.
        if (MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams)) {
            List<Partition> parts = this.sourcePartitions;
            if (parts != null && !parts.isEmpty() && !parts.get(0).isAll() && !parts.get(0).isNP() && inputDS.getPartitioningSchema().isPartitioned()) {
                sourcePartitions = parts;
                sourcePartitionScheme = inputDS.getPartitioningSchema();
            }
        }

        // A target scheme is set only when the output schema must hold partitioning columns and
        // the single target partition is a concrete one on a partitioned output.
        if (DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDS)) {
            Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
            if (part != null && !part.isNP() && !part.isAll() && outputDS.getPartitioningSchema().isPartitioned()) {
                targetPartitionScheme = outputDS.getPartitioningSchema();
            }
        }

        sqlGenerator.setPartitioning(sourcePartitionScheme, sourcePartitions, targetPartitionScheme);
        return sqlGenerator.generateQuery(identifiers, pivotElementsModalities, dialect, false).toSQL(dialect);
    }

    protected abstract SQLDialect getInputDialect() throws IOException, SQLException, DKUSecurityException;


    protected abstract AbstractSQLConnection getInputSQLConnection() throws IOException, SQLException, DKUSecurityException;

    @Override
    protected List<PivotedModality> doCollectModalities(PivotElement pivotElement) throws Exception {
        return collectModalities(pivotElement, getModalityCollectionQuery(pivotElement));
    }

    /**
     * The value-count query reads from the pivot's base select builder as a subquery. Passing a
     * null table below is what makes the generator use that builder instead of a table.
     */
    protected String getModalityCollectionQuery(PivotElement pivotElement) throws IOException, SQLException, DKUSecurityException {
        final SQLDialect dialect = getInputDialect();

        PivotSQLGenerator sqlGenerator = new PivotSQLGenerator(params, inputDS, getSQLTable(), outputDS);
        QueryGenerationUtils.SelectQueryBuilderAndSchema prepared = sqlGenerator.generateQueryForPivot(dialect);

        PivotElementSQLGenerator pivotSqlGenerator = new PivotElementSQLGenerator(pivotElement, prepared.schema);

        return pivotSqlGenerator.generateValueCollectionQuery(null, prepared.selectQueryBuilder).toSQL(dialect);
    }

    protected List<PivotedModality> collectModalities(final PivotElement pivotElement, String sql) throws Exception  {
        QueryBunch queryBunch = new QueryBunch();
        queryBunch.query = sql;

        List<PivotedModality> modalities = Lists.newArrayList();

        logger.info("Collection modalities for pivot element " + JSON.prettyLog(pivotElement));

        SQLConnectionProvider.SQLConnectionData connectionData = getInputSQLConnection().getConnectionData_NT(authCtxService.getAuthCtx(), recipe.getProjectKey());
        SQLQueryRuntime queryRuntime = new SQLQueryRuntime(queryBunch, connectionData, authCtxService.getAuthCtx(), recipe.getProjectKey());

        QueryRunResult queryRunResult;
        // If the task is aborted while the query runs, the Runnable cancels the query runtime.
        // Try-with-resources closes the hook when the block exits, on success or on an exception.
        try(AutoCloseable hook = startAbortableTask(new Runnable() {
            @Override
            public void run() {
                logger.info("Aborting modality collection query");
                try {
                    queryRuntime.cancel();
                } catch (SQLException e) {
                    logger.error("Failed to abord modality collection query", e);
                }
            }
        })) {
            queryRuntime.init(-1);
            // Only the first page of at most 100000 rows is read. Any rows beyond it are dropped,
            // which is reported only by the warning below.
            queryRunResult = queryRuntime.getPage(0, 100000, null);
        }

        // A failed query throws with the engine's message, so no partial modality list is ever
        // returned.
        if(!queryRunResult.success) {
            throw new Exception("Modality collection query failed : " + queryRunResult.errorMessage);
        }

        if(queryRunResult.totalRowsClipped) {
            logger.warn("Clipped the number of modalities, using only the first "+queryRunResult.rows.size()+" ones");
        }

        // Some databases return the count alias in another case. If it comes back equal to the
        // name only when case is ignored, for example as "_dku_value_count", the flag turns true
        // and cleanupKey lowercases every key so that lookups still match.
        boolean valueCountColumnWasLowercased = false;
        for(int i=0; i< queryRunResult.columns.size(); i++) {
            final String key = queryRunResult.columns.get(i).name;
            // detect if PivotElementSQLGenerator.COUNT_COLUMN_NAME has been lowercased in the result
            if ("_DKU_value_count".equalsIgnoreCase(key)) {
                valueCountColumnWasLowercased = !"_DKU_value_count".equals(key);
            }
        }

        // Maps each normalized column name to its position. If two names normalize to the same
        // key, the later index wins.
        Map<String, Integer> columnIndices = Maps.newHashMap();
        for(int i=0; i< queryRunResult.columns.size(); i++) {
            final String key = queryRunResult.columns.get(i).name;
            final String cleanKey = cleanupKey(key, valueCountColumnWasLowercased);
            columnIndices.put(cleanKey, i);
        }
        logger.info("Columns in the result: " + JSON.log(columnIndices));

        ModalitySlugifier modalitySlugifier = ModalitySlugifiers.getSlugifier(params.modalitySlugification);
        for(String[] row : queryRunResult.rows) {
            Map<String, String> keyValues = Maps.newHashMap();

            String key;
            for(int i=0; i<pivotElement.keyColumns.size(); i++) {
                key = pivotElement.keyColumns.get(i);
                key = cleanupKey(key, valueCountColumnWasLowercased);

                // The key column is looked up under the same normalization as the result columns;
                // the lookup assumes each key column is present in the result.
                Integer columnIndex = columnIndices.get(key);
                String value = row[columnIndex];

                // integral floating point values are written without decimals to avoid '1.0' vs '1' mismatch
                if(StringUtils.isNotBlank(value)){
                    final Type columnType = queryRunResult.columns.get(columnIndex).dssType;
                    if(columnType!=null && columnType.isNumeric() && columnType.isFloatingPoint()){
                        double v = doubleMeaning.doubleValue(value);
                        if(v == Math.floor(v)){
                            value = Long.toString((long)Math.floor(v));
                        }
                    }
                }

                // The map is keyed by the key column's original name, not the cleaned one used for
                // the index lookup.
                keyValues.put(pivotElement.keyColumns.get(i), value);
            }

            PivotedModality modality = PivotedModality.fromModalities(keyValues, pivotElement, modalitySlugifier);
            modalities.add(modality);
        }

        return modalities;
    }

    private String cleanupKey(String key, boolean valueCountColumnWasLowercased) throws IOException, SQLException, DKUSecurityException {
        // A key is lowercased when the dialect has case-insensitive columns, when lowercaseColumns
        // is set, or when the count column came back lowercased; otherwise it is returned
        // unchanged. The dialect is fetched again on each call.
        return !getInputDialect().hasCaseInsensitiveColumns() && !lowercaseColumns && !valueCountColumnWasLowercased ? key : key.toLowerCase();
    }

    private static Logger logger = Logger.getLogger("dip.pivot.abstract.sql");
}
