/*
 * Builds SQL for a top-N / bottom-M recipe: rows are numbered per group of key columns by a window
 * ordered on the configured order columns, and an outer query keeps the first N and last M rows of
 * each group, or the rows between them for any role other than "main". loadParams parses the JSON
 * payload and expands project variables. The two public generateSQL entry points resolve source
 * and target partitions and delegate to the dialect-level generateSQL. That method nests
 * getRowNumberQuery, optionally inner-joined with a per-group count from getDuplicateCountQuery,
 * inside getFilterQuery, whose where clause comes from getTopNWhereClause. The output schema
 * methods follow the column order that getFilterQuery selects, ending with BIGINT helper columns.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ComputedColumnUtils;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopNRecipeService {

    /**
     * Role name that hasRejectsOutput looks up; getTopNWhereClause returns the main condition only
     * for the role "main", so this role and any other get the rejects condition.
     */
    public static final String ROLE_REJECTS = "rejects";

    // hidden columns
    private static final String DUP_COUNT_INNER_QUERY_ALIAS = "__dup_count";
    /**
     * Name of the count(*) column inside the duplicate-count subquery; getRowNumberQuery
     * re-exposes it as DUP_COUNT_FINAL_COLUMN_NAME, which is the name the where clause uses.
     */
    private static final String DUP_COUNT_INNER_COLUMN_NAME = "__dup_cnt";
    /**
     * The final helper names are selected in the row-number query, referenced unqualified in the
     * where clause, and added to the output schema by getBaseOutputSchema, so all three places
     * must agree.
     */
    public static final String ROW_NUMBER_FINAL_COLUMN_NAME = "_row_number";
    public static final String RANK_FINAL_COLUMN_NAME = "_rank";
    public static final String DENSE_RANK_FINAL_COLUMN_NAME = "_dense_rank";
    public static final String DUP_COUNT_FINAL_COLUMN_NAME = "_duplicate_count";

    /**
     * Alias of the row-number subquery in the outer filter query; every selected column in
     * getFilterQuery is qualified with it.
     */
    private static final String TOP_N_BTM_M_QUERY_ALIAS = "__topn_btmm";
    /**
     * Reused for each filtered source subquery and for the select built on top of it, so
     * ORIGINAL_TABLE_ALIAS.column always refers to the nearest FROM.
     */
    private static final String ORIGINAL_TABLE_ALIAS = "__origin_table";

    /**
     * Single shared factory for every column, literal and window expression built here.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

    @Autowired
    private VariablesService variablesService;

    @Autowired
    protected DatasetsDAO datasetsDAO;

    /**
     * Substitutes project variables into the pre-filter and the computed columns in place; runs
     * inside loadParams, so params obtained that way are already expanded when SQL is generated.
     */
    private void expandParams(TopNRecipePayloadParams params, String projectKey) {
        VariablesContext vc = variablesService.getContext(projectKey);
        FilterDescUtils.expand(params.preFilter, vc);
        FilterDescUtils.expand(params.computedColumns, vc);
    }

    /**
     * A payload that parses to null fails checkNotNull with "Empty parameters" before expansion is
     * attempted.
     */
    public TopNRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
        Preconditions.checkNotNull(params, "Empty parameters");
        expandParams(params, sr.projectKey);
        return params;
    }

    public boolean hasRejectsOutput(SerializedRecipe recipe) {
        Map<String, SerializedRecipe.OutputRole> outputsUnsafe = recipe.getOutputsUnsafe();
        // True only when the rejects role exists and holds a non-null, non-empty item list; a
        // declared but empty role counts as no rejects output.
        return outputsUnsafe.containsKey(ROLE_REJECTS) && outputsUnsafe.get(ROLE_REJECTS).items != null
                && !outputsUnsafe.get(ROLE_REJECTS).items.isEmpty();
    }

    /**
     * Resolves the single output of the role in the recipe's project and loads it through
     * getMandatory, so a missing dataset fails here rather than returning null.
     */
    public Dataset getDatasetFromRole(SerializedRecipe recipe, String role) throws IOException {
        return Dataset.fromSerialized(
                datasetsDAO.getMandatory(recipe.getSingleOutput(role).getLoc(recipe.getProjectKey())));
    }

    /**
     * Returns null whenever no partition id column should be written; getFilterQuery then selects
     * no dstPartitionId expressions.
     */
    private PartitioningScheme getTargetPartitionScheme(JobActivity activity, Dataset outputDataset) {
        PartitioningScheme targetPartitionScheme = null;
        // only target a partition when the output schema requires the partitioning columns
        if (DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDataset)) {
            Partition part = activity.getSubgraph().getTargetPartition(
                    activity.getSubgraph().getTargetDataset(outputDataset.getFullName()));
            // A missing, NP or ALL target partition, or an unpartitioned output, leaves the scheme
            // null.
            if (part != null && !part.isNP() && !part.isAll() && outputDataset.getPartitioningSchema().isPartitioned()) {
                targetPartitionScheme = outputDataset.getPartitioningSchema();
            }
        }
        return targetPartitionScheme;
    }

    public String generateSQL(JobActivity activity, FlowRecipe recipe, SQLDialect dialect, Dataset inputDS,
            TopNRecipePayloadParams params, String role, boolean forceOutputColumnNameOverride) throws IOException {
        List<Partition> sourcePartitions = null;
        PartitioningScheme sourcePartitionScheme = null;
        // Source partition filtering is added to the where clause only when the runner reports
        // that this dialect and engine need it; otherwise both source values stay null.
        if (MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams)) {

            List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSingleSourceDataset());
            boolean hasPartition = (parts != null && !parts.isEmpty());
            // Only the first source partition is checked for ALL or NP; if it is neither and the
            // input is partitioned, the whole list is passed on.
            boolean isValidPartition = hasPartition && !parts.get(0).isAll() && !parts.get(0).isNP() && inputDS.getPartitioningSchema().isPartitioned();
            if (isValidPartition) {
                sourcePartitions = parts;
                sourcePartitionScheme = inputDS.getPartitioningSchema();
            }
        }

        Dataset outputDS = getDatasetFromRole(recipe.getModel(), role);
        PartitioningScheme targetPartitionScheme = getTargetPartitionScheme(activity, outputDS);

        // The output schema supplies the column types used when partition id columns are
        // generated.
        return generateSQL(dialect, inputDS, params, role, sourcePartitionScheme, sourcePartitions, targetPartitionScheme, outputDS.getSchema(), forceOutputColumnNameOverride);
    }


    /**
     * Passes null for both partition schemes and the partition list, so no partition where clause
     * and no partition id columns are produced.
     */
    public String generateSQLIgnoreParitions(JobActivity activity, FlowRecipe recipe, SQLDialect dialect, Dataset inputDS,
                                             TopNRecipePayloadParams params, String role, boolean forceOutputColumnNameOverride) throws IOException {
        Dataset outputDS = getDatasetFromRole(recipe.getModel(), role);
        return generateSQL(dialect, inputDS, params, role, null, null, null, outputDS.getSchema(), forceOutputColumnNameOverride);
    }

    /**
     * Builds a query counting the filtered input rows per group of keys.
     */
    private SelectQueryBuilder getDuplicateCountQuery(SQLDialect dialect, TopNRecipePayloadParams params, SQLUtils.SQLTable table, Dataset inputDS,
                                                      PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions) {
        // select the source, apply preFilter + partition condition
        SelectQueryBuilder dupCntQuerySub = new SelectQueryBuilder();
        // Reads the source table with the same partition filter, pre-filter and computed columns
        // as getRowNumberQuery, so each count equals the number of rows numbered in that group.
        dupCntQuerySub.from(table, ORIGINAL_TABLE_ALIAS);
        dupCntQuerySub.select(ef.expr("*"));

        // The partition clause is only applied to a true table; other resolved sources get no
        // partition condition.
        if (sourcePartitionScheme != null && table.isTrueTable()) {
            ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(sourcePartitionScheme, inputDS, sourcePartitions, dialect);
            dupCntQuerySub.where(partitionFilterExpression);
        }
        QueryGenerationUtils.preFilter(dupCntQuerySub, params.preFilter, dialect, inputDS, false);
        // computedColumns returns the builder to use from here on, so the result replaces
        // dupCntQuerySub.
        dupCntQuerySub = QueryGenerationUtils.computedColumns(dupCntQuerySub, params.computedColumns, dialect, inputDS.getSchema());

        // select keys and count(*) + group by keys
        SelectQueryBuilder dupCntQuery = new SelectQueryBuilder();
        dupCntQuery.from(dupCntQuerySub, ORIGINAL_TABLE_ALIAS);
        // Each key is selected under its own name so the join in getRowNumberQuery can refer to
        // DUP_COUNT_INNER_QUERY_ALIAS.key.
        for (String key : params.keys) {
            ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(ORIGINAL_TABLE_ALIAS, key), key, inputDS, dialect);
            dupCntQuery.select(col, key);
        }
        dupCntQuery.select(ef.count("*"), DUP_COUNT_INNER_COLUMN_NAME);
        // Grouping on the same adjusted key expressions; with no keys there is no GROUP BY and the
        // query yields one row holding the total count.
        for (String key : params.keys) {
            ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(ORIGINAL_TABLE_ALIAS, key), key, inputDS, dialect);
            dupCntQuery.group(col);
        }

        return dupCntQuery;
    }

    private SelectQueryBuilder getRowNumberQuery(SQLDialect dialect, TopNRecipePayloadParams params,
            SQLUtils.SQLTable table, Dataset inputDS, PartitioningScheme sourcePartitionScheme,
            List<Partition> sourcePartitions, boolean simpleSql) {
        // The key columns become the PARTITION BY of the window, so numbering restarts for each
        // distinct key combination.
        List<ExpressionBuilder> keyColumns = new ArrayList<>();
        for (String key : params.keys) {
            ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(ORIGINAL_TABLE_ALIAS, key), key, inputDS,
                    dialect);
            keyColumns.add(col);
        }

        /* ************** order by ************** */
        List<ExpressionBuilder> orderExpressions = new ArrayList<>();
        List<QueryAst.OrderType> orderTypes = new ArrayList<>();
        // Orders are applied in list order; desc maps to DESC, and anything else to ASC.
        for (TopNRecipePayloadParams.Order order : params.orders) {
            ExpressionBuilder col = ExpressionUtils
                    .getAdjustedColumn(ef.col(ORIGINAL_TABLE_ALIAS, order.column), order.column, inputDS, dialect);
            orderExpressions.add(col);
            orderTypes.add(order.desc ? QueryAst.OrderType.DESC : QueryAst.OrderType.ASC);
        }

        // One window is shared by ROW_NUMBER, RANK and DENSE_RANK, so all three rank rows the same
        // way.
        QueryAst.Window window = SelectQueryBuilder.window(keyColumns, orderExpressions, orderTypes);

        // select the source, apply preFilter + partition condition
        SelectQueryBuilder originalTableQuery = new SelectQueryBuilder();
        originalTableQuery.from(table, ORIGINAL_TABLE_ALIAS);

        if (sourcePartitionScheme != null && table.isTrueTable()) {
            ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(sourcePartitionScheme,
                    inputDS, sourcePartitions, dialect);
            originalTableQuery.where(partitionFilterExpression);
        }
        QueryGenerationUtils.preFilter(originalTableQuery, params.preFilter, dialect, inputDS, false);
        originalTableQuery = QueryGenerationUtils.computedColumns(originalTableQuery, params.computedColumns, dialect, inputDS.getSchema());

        SelectQueryBuilder rowNbQuery = new SelectQueryBuilder();
        rowNbQuery.from(originalTableQuery, ORIGINAL_TABLE_ALIAS);
        // Re-selects every input column by name, then computed columns, so the outer query can
        // refer to them through TOP_N_BTM_M_QUERY_ALIAS.
        for (SchemaColumn sc : inputDS.getSchema().columns) {
            ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(ORIGINAL_TABLE_ALIAS, sc.getName()), sc.getName(), inputDS, dialect);
            rowNbQuery.select(col, sc.getName());
        }

        for (ComputedColumn cc : params.computedColumns) {
            rowNbQuery.select(ef.col(ORIGINAL_TABLE_ALIAS, cc.name), cc.name);
        }

        /* ************** ROW_NUMBER() required ************** */
        rowNbQuery.select(ef.rowNumber().over(window), ROW_NUMBER_FINAL_COLUMN_NAME);

        // RANK / DENSE_RANK
        if (params.rank) {
            rowNbQuery.select(ef.rank().over(window), RANK_FINAL_COLUMN_NAME);
        }
        if (params.denseRank) {
            rowNbQuery.select(ef.denseRank().over(window), DENSE_RANK_FINAL_COLUMN_NAME);
        }

        /* ************** duplicate count required ************** */
        if (!simpleSql) {
            SelectQueryBuilder dupCntQuery = getDuplicateCountQuery(dialect, params, table, inputDS,
                    sourcePartitionScheme, sourcePartitions);
            rowNbQuery.select(ef.col(DUP_COUNT_INNER_QUERY_ALIAS, DUP_COUNT_INNER_COLUMN_NAME),
                    DUP_COUNT_FINAL_COLUMN_NAME);

            SelectQueryBuilder.JoinClauseBuilder join = rowNbQuery.join(dupCntQuery, QueryAst.JoinType.INNER, DUP_COUNT_INNER_QUERY_ALIAS);
            // Without keys the count subquery has one row, so the join uses the always-true 1 = 1
            // condition to attach that total to every row.
            if (params.keys.isEmpty()) {
                join.on(ef.expr("1").nullUnsafeEq(ef.expr("1")));
            }
            for (String key : params.keys) {
                // Each key is matched with nullUnsafeEq between the count subquery and the
                // numbered rows.
                join.on(ef.col(DUP_COUNT_INNER_QUERY_ALIAS, key).nullUnsafeEq(ef.col(ORIGINAL_TABLE_ALIAS, key)));
            }
        }
        return rowNbQuery;
    }

    public String generateSQL(SQLDialect dialect, Dataset inputDS, TopNRecipePayloadParams params, String role,
                              PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions,
                              PartitioningScheme targetPartitionScheme, Schema outputSchema, boolean forceOutputColumnNameOverride) throws IOException {
        // Simple mode applies when no bottom rows and no duplicate count are requested; for
        // example firstRows=3, lastRows=0 keeps _row_number <= 3 without the count join.
        boolean simpleSql = params.lastRows == 0 && !params.duplicateCount;

        SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDS, dialect, params.engineParams);

        // --- STEP 1: get row number
        Set<String> partitionColumnNames = Sets.newHashSet();
        if (targetPartitionScheme != null) {
            for (String col : targetPartitionScheme.getDimensionNames()) {
                partitionColumnNames.add(col);
            }
        }

        // Step 1 yields the numbered rows; step 2 wraps them with the column selection and the
        // top/bottom condition.
        SelectQueryBuilder rowNbQuery = getRowNumberQuery(dialect, params, table, inputDS, sourcePartitionScheme, sourcePartitions, simpleSql);

        // --- STEP 2: filter the row numbers + add partition if needed
        SelectQueryBuilder filterQuery = getFilterQuery(dialect, rowNbQuery, inputDS, params,
                role, simpleSql, params.retrievedColumnsSelectionMode == TopNRecipePayloadParams.RetrievedColumnsSelectionMode.ALL, targetPartitionScheme, partitionColumnNames, outputSchema, forceOutputColumnNameOverride);

        return filterQuery.toSQL(dialect);
    }

    private SelectQueryBuilder getFilterQuery(SQLDialect dialect, SelectQueryBuilder rowNbQuery, Dataset inputDS,
            TopNRecipePayloadParams params, String role, boolean simpleSql, boolean retrieveAllColumns,
            PartitioningScheme targetPartitionScheme, Set<String> partitionColumnNames, Schema outputSchema,
            boolean forceOutputColumnNameOverride) {
        // final select to apply the top N / btm M + add partition if needed
        SelectQueryBuilder filterQuery = new SelectQueryBuilder();
        filterQuery.from(rowNbQuery, TOP_N_BTM_M_QUERY_ALIAS);

        // Input columns keep schema order; in selection mode other than ALL, only names listed in
        // retrievedColumns are kept.
        for (SchemaColumn sc : inputDS.getSchema().columns) {
            if (!retrieveAllColumns && !params.retrievedColumns.contains(sc.getName())) {
                continue;
            }

            // A retrieved column that is also a target partition dimension is replaced by its
            // partition id, typed from the output schema with STRING as the default, and removed
            // from the set so the loop at the end does not add it again.
            if (partitionColumnNames.contains(sc.getName())) {
                SchemaColumn scOutput = outputSchema.getColumnOrDefault(sc.getName(), com.daltetra.dip.datasets.Type.STRING);
                filterQuery.select(
                        ef.dstPartitionId(scOutput, targetPartitionScheme.getDimension(sc.getName())), sc.getName());
                partitionColumnNames.remove(sc.getName());
            } else {
                ExpressionBuilder col = ef.col(TOP_N_BTM_M_QUERY_ALIAS, sc.getName());
                filterQuery.select(col, sc.getName());
            }
        }

        // A computed column is skipped when an input column with the same alias was already
        // selected above.
        for (ComputedColumn cc : params.computedColumns) {
            if ((retrieveAllColumns || params.retrievedColumns.contains(cc.name))
                    && !filterQuery.getSelectedItemsAliases().contains(cc.name)) {
                if (partitionColumnNames.contains(cc.name)) {
                    SchemaColumn scOutput = outputSchema.getColumnOrDefault(cc.name, com.daltetra.dip.datasets.Type.STRING);
                    filterQuery.select(ef.dstPartitionId(scOutput, targetPartitionScheme.getDimension(cc.name)), cc.name);
                    partitionColumnNames.remove(cc.name);
                } else {
                    filterQuery.select(ef.col(TOP_N_BTM_M_QUERY_ALIAS, cc.name), cc.name);
                }
            }
        }

        // Helper columns are added only when requested, always in the order duplicate count, row
        // number, rank, dense rank, matching getBaseOutputSchema.
        if (params.duplicateCount) {
            filterQuery.select(ef.col(TOP_N_BTM_M_QUERY_ALIAS, DUP_COUNT_FINAL_COLUMN_NAME),
                    DUP_COUNT_FINAL_COLUMN_NAME);
        }
        if (params.rowNumber) {
            filterQuery.select(ef.col(TOP_N_BTM_M_QUERY_ALIAS, ROW_NUMBER_FINAL_COLUMN_NAME),
                    ROW_NUMBER_FINAL_COLUMN_NAME);
        }
        if (params.rank) {
            filterQuery.select(ef.col(TOP_N_BTM_M_QUERY_ALIAS, RANK_FINAL_COLUMN_NAME), RANK_FINAL_COLUMN_NAME);
        }
        if (params.denseRank) {
            filterQuery.select(ef.col(TOP_N_BTM_M_QUERY_ALIAS, DENSE_RANK_FINAL_COLUMN_NAME), DENSE_RANK_FINAL_COLUMN_NAME);
        }

        // Partition dimensions still left in the set were not among the retrieved columns and are
        // appended at the end as partition id columns.
        if (targetPartitionScheme != null) {
            for (String col : targetPartitionScheme.getDimensionNames()) {
                if (partitionColumnNames.contains(col)) {
                    SchemaColumn scOutput = outputSchema.getColumnOrDefault(col, com.daltetra.dip.datasets.Type.STRING);
                    filterQuery.select(ef.dstPartitionId(scOutput, targetPartitionScheme.getDimension(col)), col);
                }
            }
        }

        ExpressionBuilder whereClause = getTopNWhereClause(params, simpleSql, role);
        filterQuery.where(whereClause);

        // Output column name overrides are applied after all selections and the where clause, so
        // they rename the final columns only.
        filterQuery = QueryGenerationUtils.applyOverrides(filterQuery, params.outputColumnNameOverrides, dialect, forceOutputColumnNameOverride);
        return filterQuery;
    }

    /**
     * Row numbers start at 1. Example: firstRows=2, lastRows=1, a group of 5 rows gives bottomRank
     * 5-1=4; main keeps rows 1, 2 and 5, rejects keeps 3 and 4. With 2 rows bottomRank is 1, main
     * keeps both and rejects keeps none.
     */
    private ExpressionBuilder getTopNWhereClause(TopNRecipePayloadParams params, boolean simpleSql, String role) {
        ExpressionBuilder topN = ef.expr(Integer.toString(params.firstRows));
        ExpressionBuilder rnCol = ef.col(ROW_NUMBER_FINAL_COLUMN_NAME);
        ExpressionBuilder mainExpr;
        ExpressionBuilder rejectsExpr;
        if (simpleSql) {
            mainExpr = rnCol.lte(topN);
            rejectsExpr = rnCol.gt(topN);
        } else {
            ExpressionBuilder bottomM = ef.expr(Integer.toString(params.lastRows));

            ExpressionBuilder dcCol = ef.col(DUP_COUNT_FINAL_COLUMN_NAME);

            ExpressionBuilder bottomRank = dcCol.minus(bottomM);

            mainExpr = rnCol.lte(topN).or(rnCol.gt(bottomRank));
            rejectsExpr = rnCol.gt(topN).and(rnCol.lte(bottomRank));
        }
        return "main".equals(role) ? mainExpr : rejectsExpr;
    }

    /**
     * When lowerCaseColumnsNames is set, the base schema is already lower-cased, so override keys
     * are matched against lower-cased names and the overridden names are lower-cased again
     * afterwards.
     */
    public Schema getOutputSchemaAfterOverride(Dataset inputDataset, TopNRecipePayloadParams params, boolean lowerCaseColumnsNames) {
        Schema schema = getOutputSchemaBeforeOverride(inputDataset, params, lowerCaseColumnsNames);
        if (params.outputColumnNameOverrides != null) {
            for (SchemaColumn sc : schema.columns) {
                String override = params.outputColumnNameOverrides.get(sc.getName());
                // Missing or blank overrides leave the column name unchanged.
                if (StringUtils.isNotBlank(override)) {
                    sc.setName(override);
                }
            }
        }
        if (lowerCaseColumnsNames) {
            SchemaUtils.lowerCase(schema);
        }
        return schema;
    }

    public Schema getOutputSchemaBeforeOverride(Dataset inputDataset, TopNRecipePayloadParams params, boolean lowerCaseColumnsNames) {
        Schema schema = getBaseOutputSchema(inputDataset, params);
        if (lowerCaseColumnsNames) {
            SchemaUtils.lowerCase(schema);
        }
        return schema;
    }

    /**
     * Follows the selection order of getFilterQuery: retrieved input columns, retrieved computed
     * columns, then the requested helper columns.
     */
    private Schema getBaseOutputSchema(Dataset inputDataset, TopNRecipePayloadParams params) {
        Schema outputSchema = new Schema();

        logger.info("getBaseOutputSchema, mode= " + params.retrievedColumnsSelectionMode + " cols=" + JSON.json(params.retrievedColumns) + " computedColumns=" + JSON.json(params.computedColumns));
        for (SchemaColumn sc : inputDataset.getSchema().columns) {
            if (params.retrievedColumnsSelectionMode == TopNRecipePayloadParams.RetrievedColumnsSelectionMode.ALL
                    || params.retrievedColumns.contains(sc.getName())) {
                outputSchema.addColumn(sc);
            }
        }
        for (ComputedColumn cc : params.computedColumns) {
            if (params.retrievedColumnsSelectionMode == TopNRecipePayloadParams.RetrievedColumnsSelectionMode.ALL
                    || params.retrievedColumns.contains(cc.name)) {
                ComputedColumnUtils.addToSchema(outputSchema, cc);
            }
        }

        // Add hidden extra columns to output dataset
        if (params.duplicateCount) {
            // Each helper column name is passed through outputSchema.transmogrify before being
            // added as BIGINT.
            outputSchema.addColumn(outputSchema.transmogrify(DUP_COUNT_FINAL_COLUMN_NAME), Type.BIGINT);
        }
        if (params.rowNumber) {
            outputSchema.addColumn(outputSchema.transmogrify(ROW_NUMBER_FINAL_COLUMN_NAME), Type.BIGINT);
        }
        if (params.rank) {
            outputSchema.addColumn(outputSchema.transmogrify(RANK_FINAL_COLUMN_NAME), Type.BIGINT);
        }
        if (params.denseRank) {
            outputSchema.addColumn(outputSchema.transmogrify(DENSE_RANK_FINAL_COLUMN_NAME), Type.BIGINT);
        }

        return outputSchema;
    }

    /**
     * Logger for this recipe's messages, such as the column selection logged while the base output
     * schema is built.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.topn");

}
