/*
 * Builds the SQL that sends each row of one input dataset to the outputs of a Split recipe.
 * computeEffectiveConditions runs first: it turns the chosen split mode into one WHERE condition
 * per output (RANDOM mode gives one share per output instead, and CENTILE mode also records a row
 * count and offset) and stores the results in fields. The generate methods then wrap the input in
 * stacked subqueries: prefilter, partition filter and casts, then computed columns, then a hash or
 * row-number column. From these they emit one query per output, a single Hive multi-insert, or
 * MySQL limit/offset queries. setBaseOutputSchema, and for CENTILE setTotalRecordsWithFilters,
 * must be called before any SQL is generated.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.code.hive.HiveQLQueryRecipeUtils;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.SplitRecipeService;
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SplitRecipeHelper {

    /**
     * Filled by the SpringUtils autowire call in the constructor, so it is not usable before that
     * call.
     */
    @Autowired
    protected DatasetsDAO datasetsDAO;

    @Autowired
    protected SplitRecipeService splitService;

    /**
     * Aliases of the stacked subqueries and of the helper columns they add. The split conditions
     * refer to ROW_NUMBER_ALIAS, COLUMNS_HASH_LAST_HEX and RAND_VAR_ALIAS by name, so renaming one
     * means renaming it where the column is selected too.
     */
    protected static final String SPLIT_INNER_QUERY_WITH_ROW_NUMBER_ALIAS = "__dku_with_row_number";
    protected static final String SPLIT_INNER_QUERY_WITH_COMPUTED_COLUMNS_ALIAS = "__dku_computed_columns";
    protected static final String SPLIT_INNER_QUERY_WITH_PREFILTERS_AND_PARTITIONS_ALIAS = "__dku_prefilters_and_part";
    protected static final String SPLIT_ENRICHED_INPUT_ALIAS = "__dku_enriched_input";
    protected static final String ROW_NUMBER_ALIAS = "__dku_row_number";
    protected static final String COLUMNS_HASH_LAST_HEX = "__dku_sel_cols_h_last_hex";
    protected static final String SPLIT_QUERY_WITH_HASH_LAST_HEX = "__dku_q_sel_cols_h_last_hex";
    /**
     * One shared, stateless factory used to build every column, constant and operator expression
     * in this class.
     */
    protected static final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

    protected final static String SPLIT_ROW_TABLE_ALIAS = "__dku_row_table";
    protected final static String MAIN_QUERY_HIVE_ALIAS = "__dku_main_query";
    protected final static String RAND_VAR_ALIAS = "__dku_rand_var";


    /**
     * Attached to CENTILE queries while totalRecordsWithFilters still holds its default of 100
     * rather than a real row count.
     */
    private static final String CENTILE_QUERY_COMMENT = "Query requires number of rows in table to compute ranges of row numbers. Here, Value arbitrarily set to 100 and actual value computed at runtime.";

    private com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();

    /**
     * Output full name to its WHERE condition, for every mode except RANDOM. Several splits that
     * target the same output are OR-merged by addCondition.
     */
    Map<String, ExpressionBuilder> effectiveConditions = new HashMap<>();
    /**
     * RANDOM mode only: output full name to its share in percent. Shares for the same output are
     * summed.
     */
    Map<String, Float> randomOutputs = new HashMap<>();

    /**
     * CENTILE row window of one output: size is the number of rows it takes, offset is the number
     * of ordered rows placed before it.
     */
    static class SizeAndOffset {
    	Long size;
    	Long offset;

    	SizeAndOffset(Long size, Long offset) {
    		this.size=size;
    		this.offset=offset;
    	}
    }
    /**
     * Filled together with effectiveConditions in CENTILE mode. generateSqlForCentileForMysql
     * reads it to build LIMIT/OFFSET.
     */
    Map<String, SizeAndOffset> centileOutputs = new HashMap<>();
    /**
     * Parallel lists aligned by index: entry i of centileOrderTypes is the direction for the
     * expression at entry i.
     */
    private List<ExpressionBuilder> centileOrderExpressions = new ArrayList<>();
    private List<QueryAst.OrderType> centileOrderTypes = new ArrayList<>();

    SplitRecipePayloadParams params;
    String projectKey;
    JobActivity activity;

    private Dataset inputDS;
    private Dataset inputDSWithComputedColumnsSchema = null; // input dataset carrying the base + computed columns schema
    private Schema inputAndComputedColumnsSchema; // base schema + computed columns
    private Schema baseOutputSchema; // schema that will be written starting from enriched input

    /**
     * Set by setPartitioning(SQLDialect) only when the engine must filter source partitions in
     * SQL. While these stay null, no partition WHERE clause is added.
     */
    List<Partition> sourcePartitions = null;
    PartitioningScheme sourcePartitionScheme = null;
    boolean lowerCaseColumns;

    /**
     * Row count used to turn CENTILE percentages into row numbers. It must be set before
     * computeEffectiveConditions, because the windows are fixed at that point.
     */
    long totalRecordsWithFilters = 100; // Only used for CENTILE.
    boolean shouldCommentCentileQuery = true; // Only used for CENTILE.

    void setTotalRecordsWithFilters(long totalRecordsWithFilters) {
        this.totalRecordsWithFilters = totalRecordsWithFilters;
    }

    void setShouldCommentCentileQuery(boolean shouldCommentCentileQuery) {
        this.shouldCommentCentileQuery = shouldCommentCentileQuery;
    }

    void setLowerCaseColumns(boolean lowerCaseColumns) {
        this.lowerCaseColumns = lowerCaseColumns;
    }

    // schema that will be written starting from enriched input + partitionColumns
    void setBaseOutputSchema(Schema baseOutputSchema) {
        this.baseOutputSchema = baseOutputSchema;
    }

    Schema getBaseOutputSchema() {
        return baseOutputSchema;
    }

    /**
     * Builds the copy once and caches it, so the dialect of the first call decides which types are
     * cleared; later calls return the cached copy whatever dialect they pass. originalSQLType is
     * cleared on columns of inputAndComputedColumnsSchema itself, before the deep copy of the
     * input is given that schema.
     */
    Dataset getInputDSWithComputedColumnsSchema(SQLDialect dialect) {
        if (inputDSWithComputedColumnsSchema == null) {
            if (dialect != null) {
                // we need to ignore types from source as they depend on the dialect
                for (SchemaColumn sc : inputAndComputedColumnsSchema.getColumns()) {
                    if(dialect.needCast(sc, inputDS.isManaged())) {
                        sc.originalSQLType = null;
                    }
                }
            }

            inputDSWithComputedColumnsSchema =
                    ((Dataset) JSON.deepCopy(inputDS)).withSchema(inputAndComputedColumnsSchema);
        }
        return inputDSWithComputedColumnsSchema;
    }


    /**
     * The autowire call must come before the schema computation, because that computation uses
     * splitService, which is only injected by autowiring.
     */
    public SplitRecipeHelper(JobActivity activity, Dataset inputDS, SplitRecipePayloadParams params, String projectKey)
            throws IOException {
        this.activity = activity;
        this.inputDS = inputDS;
        this.params = params;
        this.projectKey = projectKey;
        SpringUtils.getInstance().autowire(this);
        this.inputAndComputedColumnsSchema = splitService.getInputAndComputedColumnsBaseSchema(inputDS, params, true);
    }

    /**
     * The input is
     * - filter-based splits or
     * - value split or
     * - share-based splits or
     * - random columns based splits or
     * - centile based splits
     *
     * The output is a mapping from output to their filtering conditions.
     * This mapping captures the exclusive semantic of splits.
     *
     * Ex. outputA <- f1, outputB <- (! f1) && f2, outputDefault <- ! (f1 || f2)
     *
     */
    protected void computeEffectiveConditions(SQLDialect dialect) {
        // CENTILE reads totalRecordsWithFilters at this point, so its value must already be final.
        // RANDOM fills randomOutputs instead of effectiveConditions.
        switch (params.mode) {
        case FILTERS:
            computeEffectiveConditionsFromFilterSplits(params.filterSplits, dialect);
            break;
        case VALUES:
            computeEffectiveConditionsFromValueSplits(params.valueSplits);
            break;
        case RANGE:
            // Normalises the date bounds of the range splits in params before they are compiled as
            // ordinary filter splits.
            params.preprocessDateRanges();
            computeEffectiveConditionsFromFilterSplits(params.rangeSplits, dialect);
            break;
        case RANDOM_COLUMNS:
            computeEffectiveConditionsFromRandomColumnsSplits(params.randomColumnsSplits);
            break;
        case CENTILE:
            computeEffectiveConditionsFromCentileSplits(params.centileSplits);
            break;
        case RANDOM:
            computeRandomOutputs(params.randomSplits);
            break;
        default:
            throw ErrorContext.iae("Split mode is not specified");
        }
    }

    /**
     * Assigns consecutive row-number windows. With the default total of 100, shares 30 and 50 give
     * (0,30] and (30,80], and the default output takes rows above 80, with 20 rows remaining. Row
     * numbers start at 1, so the first window covers rows 1 to 30.
     */
    private void computeEffectiveConditionsFromCentileSplits(List<SplitRecipePayloadParams.ShareSplitDesc> splits) {
        // The order columns fill the lists later used by the ROW_NUMBER window and by the MySQL
        // ORDER BY.
        setCentileOrders(params.centileOrders);
        long totalRecords = totalRecordsWithFilters;

        long offset = 0;
        ExpressionBuilder sortingCol = ef.col(ROW_NUMBER_ALIAS);

        for (SplitRecipePayloadParams.ShareSplitDesc split: splits) {
            // Rounded up per split. For example, share 33.3 of 7 rows gives ceil(2.331) = 3.
            long targetRecords = (long) Math.ceil((split.share * totalRecords) / 100);
            if (split.outputDatasetFullName != null) {
                String id = DatasetLocUtils.resolveSmart(projectKey, split.outputDatasetFullName).getFullName();
                ExpressionBuilder condition = ef.and(
                        sortingCol.gt(offset),
                        sortingCol.lte(offset + targetRecords)
                );
                addCondition(id, condition);
                centileOutputs.put(id,new SizeAndOffset(targetRecords,offset));
            }
            // The offset advances even for a split with no output, so the rows of a dropped split
            // are skipped rather than passed to the next output.
            offset = offset + targetRecords;
        }
        long remainingRecords = totalRecords - offset;
        // The default output gets a condition only when rows remain. If the shares add up to 100
        // or more, it gets none and produces no query.
        if (StringUtils.isNotBlank(params.defaultOutputDataset) && remainingRecords > 0) {
            String id = DatasetLocUtils.resolveSmart(projectKey, params.defaultOutputDataset).getFullName();
            ExpressionBuilder condition = sortingCol.gt(offset);
            addCondition(id, condition);
            centileOutputs.put(id, new SizeAndOffset(remainingRecords,offset));
        }
    }

    /**
     * Makes the filters mutually exclusive, first match wins. With f1 and f2, the first output
     * gets f1, the second gets f2 AND NOT f1, and the default gets NOT (f1 OR f2).
     */
    private void computeEffectiveConditionsFromFilterSplits(List<SplitRecipePayloadParams.FilterSplitDesc> filterSplits, SQLDialect dialect) {
        ExpressionBuilder previousCases = null;
        for (SplitRecipePayloadParams.FilterSplitDesc split: filterSplits) {
            // Each filter is compiled against the schema that includes computed columns, so
            // filters may refer to computed columns.
            ExpressionBuilder baseCondition = FilterDescUtils.getSQLExpressionBuilder(split.filter, dialect, getInputDSWithComputedColumnsSchema(dialect), true);
            ExpressionBuilder condition;
            if (previousCases == null) {
                condition = baseCondition;
            } else {
                condition = baseCondition.and(previousCases.not());
            }
            if (StringUtils.isNotBlank(split.outputDatasetFullName)) {
                String id = DatasetLocUtils.resolveSmart(projectKey, split.outputDatasetFullName).getFullName();
                addCondition(id, condition);
            }
            // Only the raw filter is accumulated, and this happens even for splits without an
            // output. Rows matching a dropped split are therefore excluded from every later split
            // and from the default.
            previousCases = nullProofOr(previousCases, baseCondition);
        }
        computeDefaultConditionByNegatingAllPreviousCases(previousCases);
    }

    /**
     * One equality test per value, made exclusive and given a default in the same way as filter
     * splits. The type of the split column decides how the value text is parsed.
     */
    private void computeEffectiveConditionsFromValueSplits(List<SplitRecipePayloadParams.ValueSplitDesc> valueSplits) {
        ExpressionBuilder previousCases = null;

        String splitColumn = params.column;
        // Fails on a missing column name. A name absent from the schema yields a null column, and
        // the value is then compared as a string.
        if (splitColumn == null) {
            throw ErrorContext.iae("No column selected.");
        }
        // main schema should be sufficient
        SchemaColumn splitSchemaColumn = inputAndComputedColumnsSchema.getColumn(splitColumn);

        for (SplitRecipePayloadParams.ValueSplitDesc split: valueSplits) {
            ExpressionBuilder condition;

            if (splitSchemaColumn != null && splitSchemaColumn.getType() == Type.BOOLEAN) {
                ExpressionBuilder boolCol = ef.col(splitColumn).castToBoolean();
                // The value text is read by the boolean type's parser, and the column is cast to
                // boolean before the true/false test.
                if (booleanMeaning.parse(split.value)) {
                    condition = boolCol.isTrue();
                } else {
                    condition = boolCol.isFalse();
                }
            } else if (splitSchemaColumn != null && splitSchemaColumn.getType().isInteger()) {
                if(StringUtils.isBlank(split.value)){
                    condition = ef.col(splitColumn).isnull();
                }else {
                    // Long.parseLong throws NumberFormatException when the value is not a plain
                    // integer, which aborts SQL generation.
                    condition = ef.col(splitColumn).eq(Long.parseLong(split.value));
                }
            } else if (splitSchemaColumn != null && splitSchemaColumn.getType().isFloatingPoint()) {
                if(StringUtils.isBlank(split.value)){
                    condition = ef.col(splitColumn).isnull();
                }else {
                    condition = ef.col(splitColumn).eq(Double.parseDouble(split.value));
                }
            } else {
                if(StringUtils.isBlank(split.value)){
                    // Note: to guarantee exclusivity, "null out null and empty string"
                    condition = ef.col(splitColumn).eq("").or(ef.col(splitColumn).isnull());
                }else {
                    condition = ef.col(splitColumn).eq(split.value);
                }
            }

            if (StringUtils.isNotBlank(split.outputDatasetFullName)) {
                String id = DatasetLocUtils.resolveSmart(projectKey, split.outputDatasetFullName).getFullName();
                addCondition(id, condition);
            }
            previousCases = nullProofOr(previousCases, condition);
        }
        computeDefaultConditionByNegatingAllPreviousCases(previousCases);
    }

    /**
     * Each split takes the half-open range [cumulated, cumulated + share) of the hash suffix
     * column. The bounds come from shareToHexString and are compared as strings. Shares
     * accumulate, so the ranges are consecutive, and the default gets everything outside them.
     */
    private void computeEffectiveConditionsFromRandomColumnsSplits(List<SplitRecipePayloadParams.ShareSplitDesc> randomColumnsSplits) {
        ExpressionBuilder previousCases = null;
        ExpressionBuilder lastNHex = ef.col(COLUMNS_HASH_LAST_HEX);

        float cumulatedShare = 0.0f;
        for (SplitRecipePayloadParams.ShareSplitDesc split: randomColumnsSplits) {
            // Checked only when assertions are enabled. It guards only the start of each range,
            // not the end after the last share is added.
            assert cumulatedShare <= 100.0;
            String cumulatedShareInfHex = SplitRecipeService.shareToHexString(cumulatedShare);
            String cumulatedShareSupHex = SplitRecipeService.shareToHexString(cumulatedShare + split.share);

            ExpressionBuilder condition = ef.and(
                    lastNHex.lt(cumulatedShareSupHex),
                    lastNHex.gte(cumulatedShareInfHex));

            if (StringUtils.isNotBlank(split.outputDatasetFullName)) {
                String id = DatasetLocUtils.resolveSmart(projectKey, split.outputDatasetFullName).getFullName();
                addCondition(id, condition);
            }
            previousCases = nullProofOr(previousCases, condition);
            cumulatedShare = cumulatedShare + split.share;
        }
        computeDefaultConditionByNegatingAllPreviousCases(previousCases);
    }

    /**
     * Shares are only recorded here. The random ranges are laid out later, in generateSqlForHive,
     * and the default output takes whatever remains up to 100 percent.
     */
    private void computeRandomOutputs(List<SplitRecipePayloadParams.ShareSplitDesc> randomSplits) {
        float cumulatedShare = 0.0f;
        for (SplitRecipePayloadParams.ShareSplitDesc split: randomSplits) {
            assert cumulatedShare <= 100.0f;
            cumulatedShare += split.share;

            if (StringUtils.isNotBlank(split.outputDatasetFullName)) {
                String id = DatasetLocUtils.resolveSmart(projectKey, split.outputDatasetFullName).getFullName();
                addRandomOutput(id, split.share);
            }
        }
        // Nothing goes to the default output when the explicit shares already reach 100 percent.
        if (StringUtils.isNotBlank(params.defaultOutputDataset) && cumulatedShare < 100.0f) {
            String id = DatasetLocUtils.resolveSmart(projectKey, params.defaultOutputDataset).getFullName();
            addRandomOutput(id, 100.0f - cumulatedShare);
        }
    }

    private void addRandomOutput(String id, Float share) {
        Float currentShare = randomOutputs.get(id);
        randomOutputs.put(id, currentShare == null ? share : currentShare + share);
    }

    /**
     * previousCases is null only when no split produced a condition, for example an empty split
     * list. Otherwise the default output gets the negation of every case OR-ed together.
     */
    private void computeDefaultConditionByNegatingAllPreviousCases(ExpressionBuilder previousCases) {
        if (previousCases == null) {
            throw ErrorContext.iae("'default' cannot be the only output for Split recipe");
        }
        if (StringUtils.isNotBlank(params.defaultOutputDataset)) {
            String id = DatasetLocUtils.resolveSmart(projectKey, params.defaultOutputDataset).getFullName();
            addCondition(id, previousCases.not());
        }
    }

    /**
     * Width used for string casts in the hash. 255 is used when the column is not in the schema or
     * its maxLength is -1.
     */
    private int getMaxLength(String column) {
        SchemaColumn columnSchema = inputAndComputedColumnsSchema.getColumn(column);

        int maxLength = columnSchema == null ? 255 : columnSchema.maxLength;
        return maxLength == -1 ? 255 : maxLength;
    }

    /**
     * Either side may be null. The OR is built only when both sides exist, which lets the fold
     * begin from an empty accumulator.
     */
    private ExpressionBuilder nullProofOr(ExpressionBuilder a, ExpressionBuilder b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.or(b);
    }

    private void addCondition(String id, ExpressionBuilder condition) {
        ExpressionBuilder ec = nullProofOr(effectiveConditions.get(id), condition);
        effectiveConditions.put(id, ec);
    }

    /**
     * Returns one SELECT per key of effectiveConditions. In RANDOM mode that map stays empty, so
     * no query is produced here.
     */
    public Map<String, String> generateSqlForAllSplits(SQLDialect dialect) throws Exception {
        // construct complete query
        Map<String, String> sqlQueries = new HashMap<>();
        for (String outputDatasetFullId : effectiveConditions.keySet()) {
            sqlQueries.put(outputDatasetFullId, generateSql(dialect, outputDatasetFullId));
        }
        return sqlQueries;
    }


    protected String generateSql(SQLDialect dialect, String outputFullName) throws Exception {
        return generateSql(dialect, outputFullName, true);
    }

    /**
     * The output's condition is used as the whole WHERE clause of the prepared query.
     */
    protected String generateSql(SQLDialect dialect, String outputFullName, boolean withPartitioning) throws Exception {
        SelectQueryBuilder query = prepareQuery(dialect, withPartitioning, outputFullName);
        ExpressionBuilder whereClause = effectiveConditions.get(outputFullName);

        query.where(whereClause);
        return query.toSQL(dialect);
    }

    /**
     * Generate the Hive multi-insert query writing all split outputs
     */
    protected String generateSqlForHive(SQLDialect dialect) throws Exception {
        return generateSqlForHive(dialect, true);
    }

    /** The enriched input is computed once as a subquery, then each output inserts the rows
     *  matching its split condition (or its range of the random value in RANDOM mode).
     */
    protected String generateSqlForHive(SQLDialect dialect, boolean withPartitioning) throws Exception {
        // State shared across the loop over outputs. The two collections are cleared for each
        // output, and cumulatedShare carries the random ranges from one output to the next.
        ExpressionBuilder randCol = ef.col(RAND_VAR_ALIAS);
        Float cumulatedShare = 0.0f;
        Map<String, Dimension> partitionColumns = Maps.newHashMap();
        Set<String> columnsToRemove = Sets.newHashSet();
        String mainQuery = generateMainQueryForHive(dialect, withPartitioning);

        StringBuilder fullQueryBuilder = new StringBuilder();
        // Hive multi-insert: a single FROM over the enriched input, followed by one INSERT ...
        // SELECT ... WHERE block per output, so the input is read once.
        fullQueryBuilder.append("FROM (" + mainQuery + ") `" + MAIN_QUERY_HIVE_ALIAS + "` " + "\n");

        if (params.mode != SplitRecipePayloadParams.Mode.RANDOM) {
            for (Map.Entry<String, ExpressionBuilder> effectiveCondition : effectiveConditions.entrySet()) {
                String outputFullName = effectiveCondition.getKey();
                // Cleared for each output because setPartitioning only adds entries and
                // selectOutputSchemaWithLowerCase removes the ones it uses.
                partitionColumns.clear();
                columnsToRemove.clear();
                if (withPartitioning) {
                    setPartitioning(partitionColumns, columnsToRemove, outputFullName);
                }
                String insertOverwriteStatement = getInsertOverwriteStatement(withPartitioning, outputFullName);
                fullQueryBuilder.append("\n" + insertOverwriteStatement + " ");
                SelectQueryBuilder splitQuery = new SelectQueryBuilder();

                selectOutputSchemaWithLowerCase(splitQuery, partitionColumns, columnsToRemove, dialect);

                splitQuery.where(effectiveCondition.getValue());
                fullQueryBuilder.append(splitQuery.toSQL(dialect));
            }
        } else {
            for (Map.Entry<String, Float> randomOutput : randomOutputs.entrySet()) {
                String outputFullName = randomOutput.getKey();
                partitionColumns.clear();
                columnsToRemove.clear();
                if (withPartitioning) {
                    setPartitioning(partitionColumns, columnsToRemove, outputFullName);
                }
                String insertOverwriteStatement = getInsertOverwriteStatement(withPartitioning, outputFullName);
                fullQueryBuilder.append("\n" + insertOverwriteStatement + " ");
                SelectQueryBuilder splitQuery = new SelectQueryBuilder();

                selectOutputSchemaWithLowerCase(splitQuery, partitionColumns, columnsToRemove, dialect);

                Float currentShare = randomOutput.getValue();
                // Each output takes the next slice of the random value. With shares 30, 50 and 20
                // in iteration order, the slices are (0,0.3], (0.3,0.8] and (0.8,1.0]. HashMap
                // order decides which output gets which slice, but the slices never overlap.
                ExpressionBuilder condition = ef.and(
                        randCol.gt(cumulatedShare/100.0f),
                        randCol.lte((cumulatedShare + currentShare)/100.0f));
                cumulatedShare = cumulatedShare + currentShare;

                splitQuery.where(condition);
                fullQueryBuilder.append(splitQuery.toSQL(dialect));
            }
        }
        return fullQueryBuilder.toString();
    }

    /**
     * Looks up the output dataset and builds its INSERT OVERWRITE header for Hive.
     */
    private String getInsertOverwriteStatement(boolean withPartitioning, String outputFullName)
            throws IOException {
        AnyLoc loc = AnyLoc.resolveFull(outputFullName);
        Dataset outputDS = Dataset.fromSerialized(datasetsDAO.getMandatory(loc));

        PartitioningScheme outputPartitionScheme = null;
        if (withPartitioning) {
            Partition outputPartition = activity.getSubgraph().getTargetPartitions().get(outputFullName);
            // A partition clause is written only for a real target partition of a partitioned
            // output. The not-partitioned and all-partitions cases write the whole table.
            if (outputPartition != null && !outputPartition.isNP() && !outputPartition.isAll()
                    && outputDS.getPartitioningSchema().isPartitioned()) {
                outputPartitionScheme = outputDS.getPartitioningSchema();
            }
        }

        // Table names are prefixed with the database except when the engine is the local Hive CLI.
        boolean prefixWithDb = !params.engineParams.hive.executionEngine.equals(HiveRecipeMeta.HiveExecutionEngine.HIVECLI_LOCAL);

        return HiveQLQueryRecipeUtils.insertOverwriteFragment(outputDS, outputPartitionScheme, Output.WriteMode.OVERWRITE, prefixWithDb);
    }

    /** Enriched input query used as the source of the Hive multi-insert.
     *  In RANDOM mode, a random value column is added to it.
     */
    protected String generateMainQueryForHive(SQLDialect dialect, boolean withPartitioning) throws Exception {
        SelectQueryBuilder enrichInputDataset = enrichInputDatasetOrTable(dialect, withPartitioning);
        if (params.mode == SplitRecipePayloadParams.Mode.RANDOM) {
            // The seeded RAND column is computed once in the shared main query, so each
            // random-split WHERE clause tests the same value for a given row.
            enrichInputDataset.select(ef.op(QueryUtils.OperatorType.RAND, params.seed), RAND_VAR_ALIAS);
        }
        return enrichInputDataset.toSQL(dialect);
    }

    /**
     * Generate the centile query for MySQL: rows are ordered and the output's range is kept with a limit and an offset.
     */
    protected String generateSqlForCentileForMysql(SQLDialect dialect, String outputFullName) throws Exception {
        return generateSqlForCentileForMysql(dialect, outputFullName, true);
    }

    /**
     * MySQL lacks the ROW_NUMBER path, so the rows are ordered by the centile columns and this
     * output's window is cut with the dialect's limit/offset. centileOutputs must already be
     * filled by computeEffectiveConditions in CENTILE mode.
     */
    protected String generateSqlForCentileForMysql(SQLDialect dialect, String outputFullName, boolean withPartitioning) throws Exception {
        SelectQueryBuilder query = prepareQuery(dialect, withPartitioning, outputFullName);
        // Order the rows
        for (int i=0; i < centileOrderExpressions.size(); i++) {
            ExpressionBuilder oe = centileOrderExpressions.get(i);
            QueryAst.OrderType ot = centileOrderTypes.get(i);
            query.order(oe, ot);
        }
        // Keep only a subset of rows
        SizeAndOffset sizeAndOffset = centileOutputs.get(outputFullName);
        String sqlQuery = dialect.getLimitedQuery(query.toSQL(dialect), sizeAndOffset.size, sizeAndOffset.offset);
        return sqlQuery;
    }

    /**
     * Prepare a select query with the output columns and the origin (input or enriched subquery)
     */
    protected SelectQueryBuilder prepareQuery(SQLDialect dialect, boolean withPartitioning, String outputFullName) throws IOException {
        // Builds the outer SELECT for one output: output columns and partition columns over the
        // enriched input, or over the raw table when no enrichment is needed.
        SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDS, dialect, params.engineParams);
        SelectQueryBuilder query = new SelectQueryBuilder();

        Map<String, Dimension> partitionColumns = Maps.newHashMap();
        Set<String> columnsToRemove = Sets.newHashSet();
        if (withPartitioning) {
            // Must run before enrichInputDataset, which reads the source partition fields this
            // call sets.
            setPartitioning(dialect);
            setPartitioning(partitionColumns, columnsToRemove, outputFullName);
        }

        selectOutputSchemaWithLowerCase(query, partitionColumns, columnsToRemove, dialect);

        SelectQueryBuilder enrichedInputDS = enrichInputDataset(dialect, table, withPartitioning);

        fromSubqueryOrTable(query, enrichedInputDS, table, SPLIT_ENRICHED_INPUT_ALIAS);

        // Partition dimensions that were not consumed as schema columns by
        // selectOutputSchemaWithLowerCase are appended here as extra STRING columns holding the
        // destination partition id.
        for (Map.Entry<String,Dimension> partitionColumn : partitionColumns.entrySet()) {
            query.select(ef.dstPartitionId(new SchemaColumn(partitionColumn.getKey(), Type.STRING), partitionColumn.getValue()), partitionColumn.getKey());
        }

        // centile mode needs number of rows in the table before splitting
        if (params.mode == SplitRecipePayloadParams.Mode.CENTILE && shouldCommentCentileQuery) {
            query.comment(CENTILE_QUERY_COMMENT);
        }

        return query;
    }

    /**
     * Mutates partitionColumns by removing each dimension it selects, and callers use the entries
     * left over. Dimension columns listed in columnsToRemove are left out. With lowerCaseColumns
     * set, mixed-case names are aliased to lower case.
     */
    private void selectOutputSchemaWithLowerCase(SelectQueryBuilder query, Map<String, Dimension> partitionColumns,
            Set<String> columnsToRemove, SQLDialect dialect) {
        for (SchemaColumn sc :  baseOutputSchema.columns) {
            String name = sc.getName();
            if (columnsToRemove.contains(name)) {
                continue;
            }
            if (partitionColumns.containsKey(name)) {
                query.select(ef.dstPartitionId(sc, partitionColumns.get(name)), name);
                partitionColumns.remove(name);
            } else if (lowerCaseColumns && !name.equals(name.toLowerCase())) {
                query.select(ef.col(name), name.toLowerCase());
            } else {
                query.select(ef.col(name), name);
            }
        }
    }

    /**
     * Unlike enrichInputDataset, this never returns null. Without enrichment it falls back to a
     * plain SELECT of the output columns with the casts each one needs.
     */
    protected SelectQueryBuilder enrichInputDatasetOrTable(SQLDialect dialect, boolean withPartitioning) throws IOException {
        SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDS, dialect, params.engineParams);

        if (withPartitioning) {
            setPartitioning(dialect);
        }

        SelectQueryBuilder enrichedInputDS = enrichInputDataset(dialect, table, withPartitioning);

        if (enrichedInputDS != null) {
            // prefilters, partitions, casts, computed columns, last hex or row number
            return enrichedInputDS;
        }

        // if there is no computed columns, last hex or row number to add just cast columns as needed
        SelectQueryBuilder query = new SelectQueryBuilder();
        for (SchemaColumn sc : baseOutputSchema.columns) {
            query.select(ExpressionUtils.getAdjustedColumn(ef.col(sc.getName()), sc, inputDS, dialect), sc.getName());
        }

        query.from(table, SPLIT_ROW_TABLE_ALIAS);
        return query;
    }

    /**
     * Stacks up to three layers, each reading from the previous one or from the table: casts,
     * prefilter and partition filter; computed columns; then the hash suffix or row number.
     * Returns null when no layer is needed.
     */
    protected SelectQueryBuilder enrichInputDataset(SQLDialect dialect, SQLUtils.SQLTable table, boolean withPartitioning) {
        SelectQueryBuilder subquery = null;
        // When any output column needs a dialect adjustment, the first layer is forced even
        // without a prefilter or partitioning, because that layer applies the casts.
        boolean needCast = baseOutputSchema.columns.stream()
                .anyMatch(col -> ExpressionUtils.columnNeedsAdjustment(col, inputDS.getParams(), inputDS.isManaged(), dialect));
        if (params.hasPrefilter() || sourcePartitionScheme != null || needCast) {
            subquery = buildPreFiltersAndPartitionQuery(table, params.preFilter, dialect, withPartitioning);
        }
        if (params.hasComputedColumns()) {
            boolean caseInsensitive = dialect.hasCaseInsensitiveColumns();
            subquery = buildComputedColumnsQuery(subquery, table, params.computedColumns, dialect, inputDS.getSchema(), caseInsensitive);
        }
        if (params.mode == SplitRecipePayloadParams.Mode.RANDOM_COLUMNS) {
            subquery = buildQueryWithLastNHex(subquery, table, baseOutputSchema, dialect);
        }
        if (params.mode == SplitRecipePayloadParams.Mode.CENTILE) {
            // The row number is added only for SQL99 dialects. MySQL gets no row-number layer
            // here, and any other dialect fails.
            if (dialect.canSQL99()) {
                // ROW_NUMBER is SQL99
                subquery = buildQueryWithRowNumber(subquery, table, baseOutputSchema, dialect);
            } else if (!(dialect instanceof MySQLDialect)) {
                throw ErrorContext.iae("Centile split recipe has not been implemented yet for this engine");
            }
            // MySQL is handled by generateSqlForCentileForMysql
        }

        return subquery;
    }

    /**
     * Puts the computed columns first, then the input schema columns. Any duplicate name,
     * including one matching a computed column, raises a coded error. Names are compared
     * case-insensitively on dialects whose columns are case-insensitive.
     */
    protected SelectQueryBuilder buildComputedColumnsQuery(SelectQueryBuilder subquery, SQLUtils.SQLTable table, List<ComputedColumn> computedColumns, SQLDialect dialect, Schema inputSchema, boolean caseInsensitive) {
        SelectQueryBuilder query = new SelectQueryBuilder();

        Set<String> usedNames = new HashSet<>();

        if (params.hasComputedColumns()) {
            for (ComputedColumn computedColumn : computedColumns) {
                String name = computedColumn.name;
                if (containsCaseInsensitive(usedNames, name, caseInsensitive)) {
                    throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_COMPUTED_COLUMNS,
                            "Conflict in computed columns. The computed column named \"" + name + "\" already exists.");
                }
                ExpressionBuilder expr = QueryGenerationUtils.getComputedColumnExpr(computedColumn, dialect, inputAndComputedColumnsSchema);
                query.select(expr, name);
                usedNames.add(name);
            }
        }
        for (SchemaColumn sc : inputSchema.columns) {
            String name = sc.getName();
            if (containsCaseInsensitive(usedNames, name, caseInsensitive)) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_SPLIT_INVALID_COMPUTED_COLUMNS,
                        "Conflict between columns and computed columns. The column named \"" + name + "\" already exists.");
            }
            query.select(ef.col(name), sc.getName());
            usedNames.add(name);
        }

        fromSubqueryOrTable(query, subquery, table, SPLIT_INNER_QUERY_WITH_COMPUTED_COLUMNS_ALIAS);

        return query;
    }

    /**
     * A null or empty set, or a null name, counts as not contained. The case-insensitive branch
     * scans the whole set.
     */
    private boolean containsCaseInsensitive(Set<String> list, String string, boolean caseInsensitive) {
        if (list == null || list.isEmpty() || string == null) {
            return false;
        } else if (!caseInsensitive) {
            return list.contains(string);
        } else {
            for (String element : list) {
                if (string.equalsIgnoreCase(element)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Adds a column holding the last four characters of the MD5 of the random columns and the
     * salt, concatenated. SUBSTR starts at length minus 3 with length 4. Each value is cast to
     * string and NULL is replaced by a fixed marker, so a null column still gives a defined hash.
     */
    protected SelectQueryBuilder buildQueryWithLastNHex(SelectQueryBuilder subquery, SQLUtils.SQLTable table, Schema baseOutputSchema, SQLDialect dialect) {
        SelectQueryBuilder query = new SelectQueryBuilder();

        // compute the hash of randomColumns and randomColumnsSalt
        ExpressionBuilder concatColumns = null;
        List<ExpressionBuilder> concatColumnsList = new ArrayList<>();
        Iterator<String> colIterator = params.randomColumns.iterator();
        if (colIterator.hasNext()) {
            String currentColumn = colIterator.next();
            ExpressionBuilder nullCoalesce = ef.cst("__dku_null__").castToString("__dku_null__".length());
            concatColumns = ef.col(currentColumn).castToString(getMaxLength(currentColumn)).coalesce(nullCoalesce);
            while (colIterator.hasNext()) {
                currentColumn = colIterator.next();
                concatColumnsList.add(ef.col(currentColumn).castToString(getMaxLength(currentColumn)).coalesce(nullCoalesce));
            }
            // The salt is appended only when at least one random column exists, because it is
            // added inside this branch.
            if (StringUtils.isNotEmpty(params.randomColumnsSalt)) {
                concatColumnsList.add(ef.cst(params.randomColumnsSalt));
            }
            if (!concatColumnsList.isEmpty()) {
                concatColumns = concatColumns.concat(concatColumnsList.toArray());
            }
        }
        ExpressionBuilder hashColumns = ef.op(QueryUtils.OperatorType.MD5, concatColumns);
        ExpressionBuilder lastNHex = ef.op(QueryUtils.OperatorType.SUBSTR, hashColumns, hashColumns.length().minus(3), 4);


        query.select(lastNHex, COLUMNS_HASH_LAST_HEX);

        for (SchemaColumn sc : baseOutputSchema.columns) {
            query.select(ef.col(sc.getName()), sc.getName());
        }

        fromSubqueryOrTable(query, subquery, table, SPLIT_QUERY_WITH_HASH_LAST_HEX);
        return query;

    }

    /**
     * ROW_NUMBER over one window with no partition, ordered by the centile columns. It numbers all
     * filtered rows from 1, which is what the CENTILE windows expect.
     */
    private SelectQueryBuilder buildQueryWithRowNumber(SelectQueryBuilder subquery, SQLUtils.SQLTable table, Schema baseOutputSchema, SQLDialect dialect) {
        SelectQueryBuilder query = new SelectQueryBuilder();
        QueryAst.Window window = SelectQueryBuilder.window(null, centileOrderExpressions, centileOrderTypes);
        ExpressionBuilder rowNumber = ef.rowNumber().over(window);
        query.select(rowNumber, ROW_NUMBER_ALIAS);
        for (SchemaColumn sc : baseOutputSchema.columns) {
            query.select(ef.col(sc.getName()), sc.getName());
        }
        fromSubqueryOrTable(query, subquery, table, SPLIT_INNER_QUERY_WITH_ROW_NUMBER_ALIAS);
        return query;
    }

    private void setCentileOrders(List<SplitRecipePayloadParams.Order> centileOrders) {
        for (SplitRecipePayloadParams.Order order : centileOrders) {
            ExpressionBuilder col = ef.col(order.column);
            centileOrderExpressions.add(col);
            centileOrderTypes.add(order.desc ? QueryAst.OrderType.DESC : QueryAst.OrderType.ASC);
        }
    }

    /**
     * Base layer: every input column with its dialect adjustment, the optional prefilter, and a
     * source partition filter. The partition filter is added only when partitions were resolved,
     * partitioning is on, and the source is a true table.
     */
    protected SelectQueryBuilder buildPreFiltersAndPartitionQuery(SQLUtils.SQLTable table, FilterDesc preFilter, SQLDialect dialect, boolean withPartitioning) {
        SelectQueryBuilder query = new SelectQueryBuilder();
        for (SchemaColumn sc : inputDS.getSchema().columns) {
            query.select(ExpressionUtils.getAdjustedColumn(ef.col(sc.getName()), sc, inputDS, dialect), sc.getName());
        }

        if (params.hasPrefilter()) {
            QueryGenerationUtils.preFilter(query, preFilter, dialect, inputDS, false);
        }

        if(sourcePartitionScheme != null && withPartitioning && table.isTrueTable()) {
            ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(sourcePartitionScheme, inputDS,
                    sourcePartitions, dialect);
            query.where(partitionFilterExpression);
        }

        query.from(table, SPLIT_INNER_QUERY_WITH_PREFILTERS_AND_PARTITIONS_ALIAS);

        return query;
    }

    protected void fromSubqueryOrTable(SelectQueryBuilder query, SelectQueryBuilder subquery, SQLUtils.SQLTable table, String alias) {
        if (subquery == null){
            query.from(table, alias);
        } else {
            query.from(subquery, alias);
        }
    }

    /**
     * Source partitions are stored only when the engine must filter them in SQL and the first
     * requested partition is a real one of a partitioned input. Otherwise the fields stay null.
     */
    private void setPartitioning(SQLDialect dialect) {
        if (MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams)) {
            List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSingleSourceDataset());
            if (parts != null && parts.size() > 0 && !parts.get(0).isAll() && !parts.get(0).isNP() && inputDS.getPartitioningSchema().isPartitioned()) {
                sourcePartitions = parts;
                sourcePartitionScheme = inputDS.getPartitioningSchema();
            }
        }
    }

    /**
     * For a partitioned output, the dimensions either become computed partition-id columns, when
     * the schema must contain them, or are dropped from the select.
     */
    private void setPartitioning(Map<String, Dimension> partitionColumns, Set<String> columnsToRemove, String outputFullName) throws IOException {
        FlowDataset outputFDS = activity.getSubgraph().getTargetDataset(outputFullName);
        Dataset outputDS = outputFDS.getMandatoryUnsafe(datasetsDAO);

        PartitioningScheme partitioningScheme = outputDS.getPartitioningSchema();

        if(partitioningScheme != null && partitioningScheme.isPartitioned()) {
            if (DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDS)) {
                for(String dim : partitioningScheme.getDimensionNames()) {
                    partitionColumns.put(dim, partitioningScheme.getDimension(dim));
                }
            } else {
                columnsToRemove.addAll(partitioningScheme.getDimensionNames());
            }
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.split");
}
