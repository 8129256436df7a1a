/*
 * Builds one SQL select query for a join-like recipe from its payload params, source datasets and
 * SQL tables. The query is either the joined main output or the rows of one side of the first join
 * that found no match, chosen by the output role. generateQuery validates the params and dialect
 * limits and stores the dialect. It then starts from the first join's left input and adds each
 * further input, either directly or by wrapping the query built so far in an aliased subquery,
 * before projecting the selected columns. Inputs pass through filterTable, which nests prefilter,
 * partition-filter and computed-column subqueries. A counter for unique names, maps of tracked
 * column aliases and the stored dialect are shared by every helper. Partitioning and virtual
 * columns are read during generation, so they take effect only if set before it. Subclasses render
 * the join conditions and decide when a join needs a wrapper.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.WithComputedColumns;
import com.daltetra.dip.dataflow.exec.WithPostFilter;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Generic over the payload params, matching condition and join description types, so subclasses
 * get typed conditions. Subclasses supply requiresWrapper and joinUsingTypeSpecificOperators.
 */
public abstract class JoinLikeQueryGenerator<P extends JoinLikeRecipePayloadParams<? extends JoinInputDescBase, M, J>, M extends MatchingConditionBase, J extends JoinDescBase<M>> {

    /**
     * Used to produce fancy keys to suffix subqueries.
     */
    protected int _counter = 0;

    /**
     * Static, so this single factory instance is shared by all generators. It builds every column,
     * window and filter expression below.
     */
    protected static ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * Input index to the alias of the latest wrapper subquery through which that input's tracked
     * columns must be reached. Written only by updateTrackedNames.
     */
    protected Map<Integer, String> trackedTableAliases = new HashMap<>();
    /**
     * Per input index, source column name to the output alias it was selected under. Only columns
     * found here count as tracked, and tracked columns are then referenced by that alias instead
     * of table.column.
     */
    protected Map<Integer, Map<String, String>> trackedNames = new HashMap<>();
    /**
     * Aliases assigned by selectAll are collected here first and promoted into trackedNames only
     * when wrappedJoin wraps the query. Until then the inner table aliases are still visible, so
     * columns can still be referenced as table.column.
     */
    protected Map<Integer, Map<String, String>> trackedNamesBuffer = new HashMap<>();
    /**
     * Keyed by input name. selectAll, getAllColumnsNamesForInputDataset and
     * applyTimezoneConversion throw when an input's name is missing here.
     */
    protected Map<String, Dataset> sources;
    /**
     * These three stay null unless setPartitioning is called. filterTable and applyPartitioning
     * then skip partition handling.
     */
    protected Map<String, PartitioningScheme> sourcePartitionSchemes;
    protected Map<String, List<Partition>> sourcePartitions;
    protected PartitioningScheme targetPartitionScheme;
    protected P params;
    protected SQLDialect dialect;
    /**
     * Passed to both prefilter and post-filter translation.
     */
    protected boolean ignoreFilterTranslationError;

    /**
     * This map contains SQL tables that should be injected into the created queries.
     */
    protected Map<String, SQLUtils.SQLTable> tablesBySN;

    /**
     * The output dataset, to handle the insert into case
     */
    protected Dataset outputDataset;

    /**
     * List of virtual columns by dataset index
     */
    protected Map<Integer, List<SchemaColumn>> virtualColumnsByDataset = Maps.newHashMap();

    /**
     * Main, UnmatchedLeft or UnmatchedRight
     */
    protected JoinOutputRole role;

    /**
     * @param params non null
     * @param sources non null
     */
    public JoinLikeQueryGenerator(P params,
                                  Map<String, Dataset> sources,
                                  Map<String, SQLUtils.SQLTable> tables,
                                  Dataset outputDataset,
                                  JoinOutputRole role) {
        // Must be non-null by generation time: both output roles read its schema for partitioning,
        // and generateQuery uses it for insert casts.
        this.outputDataset = outputDataset;
        Preconditions.checkNotNull(params);
        Preconditions.checkNotNull(sources);

        this.params = params;
        this.sources = sources;
        this.tablesBySN = tables;
        this.role = role;
    }

    /**
     * Any argument may be null. filterTable expects a scheme entry for every input that has a
     * partition list and maps to a true table.
     */
    public void setPartitioning(Map<String, PartitioningScheme> sourcePartitionSchemes, Map<String, List<Partition>> sourcePartitions, PartitioningScheme targetPartitionScheme) {
        this.sourcePartitionSchemes = sourcePartitionSchemes;
        this.sourcePartitions = sourcePartitions;
        this.targetPartitionScheme = targetPartitionScheme;
    }

    /**
     * Sets the virtual columns on the query generator
     * @param virtualColumnsByDataset list of virtual columns to be taken into account during code generation, indexed by dataset
     */
    public void setVirtualColumns(Map<Integer, List<SchemaColumn>> virtualColumnsByDataset) {
        // Replaces the map wholesale. The default empty map means no input has virtual columns.
        this.virtualColumnsByDataset = virtualColumnsByDataset;
        logger.info("virtual columns=" + JSON.log(virtualColumnsByDataset));
    }

    /**
     * Builds the query and renders it with the same dialect that shaped it.
     */
    public String generateSQL(SQLDialect dialect) throws IOException {
        return generateQuery(dialect).toSQL(dialect);
    }

    /**
     * Builds the FROM and every join while selecting all columns of each input, with no final
     * projection. For joins [A-B, B-C] it starts from A, selects A's columns, joins B and selects
     * B's columns. If the second join needs a wrapper, that query is wrapped before C is joined.
     */
    private SelectQueryBuilder generateQueryWithoutSelectedColumnsAndPostTreatment() {
        SelectQueryBuilder query = new SelectQueryBuilder();
        // The chain always starts from the first join's table1. Later joins add only their table2.
        int fromTableIndex = params.joins.get(0).table1;
        JoinInputDescBase fromTableDesc = params.virtualInputs.get(fromTableIndex);

        QueryAst.TableLike fromTable = filterTable(fromTableDesc);
        query.from(fromTable);

        selectAll(query, fromTableIndex);

        List<J> joins = params.joins;

        for (int i = 0; i < joins.size(); i++) {
            J join = joins.get(i);

            // wrappedJoin returns a new outer query, so the reference is replaced; simpleJoin
            // mutates in place. Every join but the last qualifies columns with the subquery alias,
            // while the final wrapper selects bare names.
            if (requiresWrapper(join)) {
                query = wrappedJoin(query, join, i < joins.size() - 1);
            } else {
                simpleJoin(query, join);
            }
        }

        return query;
    }

    /**
     * Replaces the select-all list with the user's selected columns. Tracked columns are selected
     * by their existing alias, which the inner query already produced. Untracked ones are selected
     * as an expression renamed through getColumnAlias. The schema is built in the same order so
     * computed columns can resolve names and types.
     */
    private SelectQueryBuilder useSelectedAndComputedColumns(SelectQueryBuilder query) {
        Schema schemaBeforeCompCols = new Schema();
        query.clearSelected();
        for (ColumnDesc cd : params.getSelectedColumns()) {
            // When the dialect does not propagate types, every column enters the schema as STRING.
            SchemaColumn sourceColumn = dialect.propagateComputedColumnInputSchemaTypes() ? getSchemaColumn(cd) : null;
            Type sourceType = sourceColumn != null ? sourceColumn.getType() : Type.STRING;
            if (isTracked(cd)) {
                String colName = getTrackedName(cd);
                schemaBeforeCompCols.addColumn(new SchemaColumn(colName, sourceType));
                query.select(colName);

            } else {
                String colName = getColumnAlias(cd, params);
                schemaBeforeCompCols.addColumn(new SchemaColumn(colName, sourceType));
                query.select(col(cd), colName);
            }
        }

        // Computed columns may wrap the query, hence the reassignment.
        if (params instanceof WithComputedColumns withComputedColumns) {
            query = QueryGenerationUtils.computedColumns(query, withComputedColumns.getComputedColumns(), dialect, schemaBeforeCompCols);
        }

        return query;
    }

    /**
     * Returns null when the dataset or its schema is missing, letting the caller default to
     * STRING. Name resolution also looks at the input's computed columns.
     */
    private SchemaColumn getSchemaColumn(ColumnDesc cd) {
        JoinInputDescBase inputDesc = params.virtualInputs.get(cd.table);
        Dataset source = sources.get(inputDesc.name);
        if (source != null && source.getSchema() != null) {
            return ExpressionUtils.getSchemaColumn(cd.name, source.getSchema(), inputDesc.computedColumns);
        } else {
            return null;
        }
    }
    
    /**
     * The anti-join filter runs before the projection because it names columns of the empty side,
     * which the projection may drop. Post filters run last, so they see output aliases and
     * computed columns.
     */
    private SelectQueryBuilder generateMainQuery() {
        // First, generate a "select *" query that contains tracked names
        SelectQueryBuilder query = generateQueryWithoutSelectedColumnsAndPostTreatment();

        if (params.isAntiJoin()) {
            // only the first join is considered for antijoins
            applyAntiJoinFilter(query, params.joins.get(0).type == JoinType.LEFT_ANTI);
        }

        // then actually select the selected columns
        query = useSelectedAndComputedColumns(query);

        // Partition columns are added only for dimensions absent from the output schema.
        applyPartitioning(query, targetPartitionScheme, outputDataset.getSchema());

        // add the post-join filters
        return applyPostFilters(query);
    }

    /**
     * Params without a post filter pass through unchanged. A post filter may wrap the query.
     */
    private SelectQueryBuilder applyPostFilters(SelectQueryBuilder query) {
        if (params instanceof WithPostFilter) {
            query = QueryGenerationUtils.postFilter(query, ((WithPostFilter) params).getPostFilter(), dialect, ignoreFilterTranslationError);
        }
        return query;
    }

    /**
     * Returns the dataset's schema column names in schema order, then the input's computed column
     * names. Virtual columns are not included. Throws if the dataset or its schema is missing.
     */
    public List<String> getAllColumnsNamesForInputDataset(int tableIndex) {
        
        JoinInputDescBase table = params.virtualInputs.get(tableIndex);

        if (!sources.containsKey(table.name)) {
            throw ErrorContext.iaef("Dataset '%s' is not in the recipe sources. Has %s", table.name, sources.keySet().toString());
        }
        
        Schema unmatchedTableSchema = sources.get(table.name).getSchema();
        if (unmatchedTableSchema == null) {
            throw ErrorContext.iaef("Dataset '%s' has no schema", table.name);
        }
        List<String> result = new ArrayList<>();
        for (SchemaColumn sc : unmatchedTableSchema.getColumns()) {
            result.add(sc.getName());
        }
        if (table.computedColumns != null) {
            for (ComputedColumn cc : table.computedColumns) {
                result.add(cc.name);
            }
        }
        return result;
    }
    
    /**
     * leftUnmatched true targets table1 of the first join, false targets table2. Only the first
     * join is considered.
     */
    private SelectQueryBuilder generateUnmatchedQuery(boolean leftUnmatched) {
        J join = params.joins.get(0);
        int unmatchedTableIndex = leftUnmatched ? join.table1 : join.table2;

        SelectQueryBuilder query;
        // Uses a native anti join when possible; otherwise it builds the full join and keeps rows
        // where the other side is all null.
        if (canUseAntiJoinForUnmatchedRows(join)) {
            query = generateAntiJoinUnmatchedQuery(join, leftUnmatched);
        } else {
            // generate a generic "select *" query
            query = generateQueryWithoutSelectedColumnsAndPostTreatment();
            applyAntiJoinFilter(query, leftUnmatched);
        }
        // Drops the columns chosen by selectAll and reselects only the unmatched input's columns
        // under their raw names. Input column "id" with prefix "a" comes out as "id", not "a_id",
        // so the output matches that input's own column names.
        query.clearSelected();

        // then actually select the selected columns, with consistent names, but drop all left columns in right joins, and vice-versa
        for (String columnName : getAllColumnsNamesForInputDataset(unmatchedTableIndex)) {
            ColumnDesc cd = getColumnDesc(params, unmatchedTableIndex, columnName);
            query.select(col(cd), columnName);
        }

        // add the partitioning dimensions
        applyPartitioning(query, targetPartitionScheme, outputDataset.getSchema());
        return query;
    }

    /**
     * All five conditions are needed. Any wrapper, OR mode, non-equality condition or second join
     * falls back to the null-filter approach.
     */
    private boolean canUseAntiJoinForUnmatchedRows(J join) {
        return dialect.useAntiKeywordForUnmatchedQueries() &&
                params.joins.size() == 1 &&
                join.conditionsMode == ConditionsMode.AND &&
                join.isEquiJoin() &&
                !requiresWrapper(join);
    }

    /**
     * Always starts from table1; the anti-join direction alone decides which side's unmatched rows
     * remain. The caller clears the select list afterwards.
     */
    private SelectQueryBuilder generateAntiJoinUnmatchedQuery(J join, boolean leftUnmatched) {
        SelectQueryBuilder query = new SelectQueryBuilder();
        JoinInputDescBase fromTableDesc = params.virtualInputs.get(join.table1);

        QueryAst.TableLike fromTable = filterTable(fromTableDesc);
        query.from(fromTable);

        selectAll(query, join.table1);

        simpleJoin(query, join, leftUnmatched ? QueryAst.JoinType.LEFT_ANTI : QueryAst.JoinType.RIGHT_ANTI);
        return query;
    }

    /**
     * Adds one IS NULL condition for each column of the empty side, including its computed
     * columns. leftAntiJoin true checks table2, false checks table1.
     */
    private void applyAntiJoinFilter(SelectQueryBuilder query, boolean leftAntiJoin) {
        // only the first join is considered
        J join = params.joins.get(0);

        int emptySideTableIndex = leftAntiJoin ? join.table2 : join.table1;

        // the filter to keep a tuple is that all fields from the empty side are null
        for (String columnName : getAllColumnsNamesForInputDataset(emptySideTableIndex)) {
            ColumnDesc cd = getColumnDesc(params, emptySideTableIndex, columnName);
            query.where(col(cd).isnull());
        }
    }

    /**
     * Insert-into casts are applied on top of the finished query, against the output dataset.
     */
    public SelectQueryBuilder generateQuery(SQLDialect dialect) {
        SelectQueryBuilder query = generateQueryUncasted(dialect);

        return QueryGenerationUtils.applyInsertIntoCasts(query, dialect, outputDataset);
    }

    /**
     * The dialect field is assigned only after every check passes, so a rejected call leaves the
     * previous dialect in place.
     */
    public SelectQueryBuilder generateQueryUncasted(SQLDialect dialect) {
        params.validate();
        List<J> joins = params.joins;

        // Only conditions of the MatchingCondition class are checked; other condition types pass.
        if (dialect.useExplicitSupportedJoinMatchingTypes()) {
            for (J join : joins) {
                for (M condition : join.getJoinConditions()) {
                    if (condition instanceof JoinRecipePayloadParams.MatchingCondition) {
                        JoinRecipePayloadParams.MatchingCondition c = (JoinRecipePayloadParams.MatchingCondition) condition;
                        if (!dialect.supportsJoinMatchingType(c.type)) {
                            throw ErrorContext.iaef("%s join conditions are not supported by this SQL engine.", c.type.getDisplayName());
                        }
                    }
                }
            }
        }

        if (dialect instanceof OracleSQLDialect) {
            for (J join : joins) {
                if (join.conditionsMode == ConditionsMode.NATURAL) {
                    throw ErrorContext.iae("Natural join is not supported on Oracle.");
                }
            }
        } else if (dialect instanceof BigQuerySQLDialect) {
            for (J join : joins) {
                if (join.conditionsMode == ConditionsMode.NATURAL) {
                    throw ErrorContext.iae("Natural join is not supported on BigQuery.");
                }
                // BigQuery FULL joins: with several conditions, OR mode is rejected and AND mode
                // needs at least one equality. a=b AND c<d passes, a<b AND c<d fails. A single
                // condition must make an equi-join.
                if (join.type == JoinType.FULL) {
                    if (join.getJoinConditions().size() > 1) {
                        if (join.conditionsMode == ConditionsMode.OR) {
                            throw ErrorContext.iae("FULL joins cannot have more than one condition in OR mode on BigQuery.");
                        } else if (join.conditionsMode == ConditionsMode.AND && join.getJoinConditions().stream().noneMatch(MatchingConditionBase::isEqualityCondition)) {
                            throw ErrorContext.iae("FULL joins with multiple conditions must have an equality condition in AND mode on BigQuery.");
                        }
                    } else {
                        if (!join.isEquiJoin()) {
                            throw ErrorContext.iae("FULL joins with a single condition are only supported with equality on BigQuery.");
                        }
                    }
                }
            }
        }

        this.dialect = dialect;

        // Every role is covered. The helpers read the dialect field assigned just above.
        return switch (role) {
            case MAIN -> generateMainQuery();
            case UNMATCHED_ROWS_LEFT -> generateUnmatchedQuery(true);
            case UNMATCHED_ROWS_RIGHT -> generateUnmatchedQuery(false);
        };
    }

    /**
     * Static so it can be reused outside a generator instance. For each target dimension missing
     * from the output schema, it selects a partition-id expression aliased with the dimension
     * name. Dimensions already in the schema are left to the selected columns.
     */
    public static void applyPartitioning(SelectQueryBuilder query, PartitioningScheme targetPartitionScheme, Schema outputSchema) {
        // generate "dstpartN"
        if (targetPartitionScheme != null) {
            for (String col : targetPartitionScheme.getDimensionNames()) {
                if (outputSchema.getColumn(col) == null) {
                    // Gets the Schema column or default to String type
                    SchemaColumn sc = outputSchema.getColumnOrDefault(col, Type.STRING);
                    query.select(ef.dstPartitionId(sc, targetPartitionScheme.getDimension(col)), col);
                }
            }
        }
    }

    /**
     * Transform the input by adding filters to cut by partition if required and pre-filter to cut the data.
     */
    public QueryAst.TableLike filterTable(final JoinInputDescBase inputDesc) {
        SQLUtils.SQLTable inputTable = getTable(inputDesc);
        String inputTableAlias = getTableAlias(inputDesc);
        Dataset inputDataset = getDataset(inputDesc);

        // Check if the input dataset is limited in partitions
        ExpressionBuilder partitionFilterExpression = null;
        // Partition pruning applies only when this input has listed partitions and maps to a true
        // table. The dialect must already be set.
        if (sourcePartitions != null && sourcePartitions.get(inputDesc.name) != null) {
            if (inputTable.isTrueTable()) {
                partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(
                        sourcePartitionSchemes.get(inputDesc.name), sources.get(inputDesc.name),
                        sourcePartitions.get(inputDesc.name), dialect);
            }
        }

        boolean hasPartitionFilter = partitionFilterExpression != null;
        // A prefilter counts as present when it is enabled or requests distinct rows.
        boolean hasPreFilter = inputDesc.preFilter != null && (inputDesc.preFilter.distinct || inputDesc.preFilter.enabled);
        QueryAst.TableLike table;
        // With no prefilter and no partition filter the table itself is used, with no subquery.
        if (!hasPreFilter && !hasPartitionFilter) {
            // optimization: if this is not necessary, just scan the whole table
            table = SelectQueryBuilder.table(inputTable, inputTableAlias);
        } else {
            SelectQueryBuilder innerQuery = new SelectQueryBuilder();
            innerQuery.select(ef.col(inputTableAlias, "*"));
            innerQuery.from(inputTable, inputTableAlias);
            QueryGenerationUtils.preFilter(innerQuery, inputDesc.preFilter, dialect, inputDataset, ignoreFilterTranslationError);

            // apply partition filter after prefilter and before computed columns
            if (hasPartitionFilter) {
                // Added after the prefilter and before computed columns.
                innerQuery.where(partitionFilterExpression);
            }

            table = SelectQueryBuilder.table(innerQuery, inputTableAlias);
        }

        // Computed columns need the dataset schema, so a missing dataset is rejected here.
        if (inputDesc.computedColumns != null && !inputDesc.computedColumns.isEmpty()) {
            if (inputDataset == null) {
                throw new IllegalArgumentException("Failed to retrieve the input dataset '" + inputDesc.name + "': dataset is null");
            }

            SelectQueryBuilder innerQuery = new SelectQueryBuilder();
            innerQuery.from(table);
            innerQuery.select("*");
            Schema tableSchema = inputDataset.getSchema();
            List<SchemaColumn> virtualColumns = virtualColumnsByDataset.get(inputDesc.index);
            if (virtualColumns != null) {
                // Copies the schema so adding this input's virtual columns never changes the
                // dataset's own schema.
                tableSchema = new Schema(tableSchema);
                tableSchema.addColumns(virtualColumns);
            }
            innerQuery = QueryGenerationUtils.computedColumns(innerQuery, inputDesc.computedColumns, dialect, tableSchema);

            table = SelectQueryBuilder.table(innerQuery, inputTableAlias);
        }

        return table;
    }

    /**
     * Adds a column with unique keys.
     * /!\ No wrapper is added.
     */
    protected String addTemporaryUniqueKey(SelectQueryBuilder query) {
        // Wraps the current FROM source and appends a unique-id column named row_id_ plus the
        // counter. If the inner query has no select list, alias.* is selected first so the id sits
        // beside every column. The result is reattached under the same alias so existing
        // references still resolve. The caller must add any outer wrapper.
        SelectQueryBuilder fromQuery = SelectQueryBuilder.wrappedFrom(query);
        String alias = query.from().getAlias();
        String idName = "row_id_" + (_counter++);
        if(!fromQuery.hasSelectedItems()) {
            fromQuery.select(ef.col(alias, "*"));
        }
        fromQuery.selectUniqueId(idName);
        query.from(fromQuery, alias);
        return idName;
    }

    /**
     * Wraps the current query in a named subquery and joins the next table onto it.
     **/
    private SelectQueryBuilder wrappedJoin(SelectQueryBuilder query, J join, boolean fullyQualifySelectedColumns) {
        SelectQueryBuilder outerQuery = new SelectQueryBuilder();

        // The alias takes the next counter value, so it is unique within this generator.
        String fromTableAlias = "dku_tmp_subquery_" + (_counter++); // the
                                                                    // subquery
                                                                    // has to be
                                                                    // named to
                                                                    // be
                                                                    // aliased
        outerQuery.from(query, fromTableAlias);

        // The outer query is passed as the wrapper, so subclasses can place conditions on it
        // rather than on the inner query.
        join(outerQuery, query, join);

        // After wrapping, the inner table aliases are out of scope. The buffered aliases become
        // tracked and are all pointed at this new subquery alias.
        updateTrackedNames(fromTableAlias);

        // Re-exposes the inner query's columns, leaving out its temporary ones.
        for (String colName : outerQuery.getSubRequestedColumnsExceptTemp(query)) {
            ExpressionBuilder col = fullyQualifySelectedColumns ? ef.col(fromTableAlias, colName) : ef.col(colName);
            outerQuery.select(col);
        }

        return outerQuery;
    }

    /**
     * Join 2 subqueries with only one join.
     */
    private void simpleJoin(SelectQueryBuilder query, J join) {
        // The SQL join type comes from the join description and the output role.
        join(null, query, join, join.sqlType(role));
    }

    private void simpleJoin(SelectQueryBuilder query, J join, QueryAst.JoinType joinType) {
        join(null, query, join, joinType);
    }

    private void join(SelectQueryBuilder wrapper, SelectQueryBuilder query, J join) {
        join(wrapper, query, join, join.sqlType(role));
    }

    /**
     * The right input is filtered and optionally limited per join key before being joined. Its
     * columns are selected before the subclass adds conditions.
     */
    private void join(SelectQueryBuilder wrapper, SelectQueryBuilder query, J join, QueryAst.JoinType joinType) {

        JoinInputDescBase table1Desc = params.virtualInputs.get(join.table1);
        JoinInputDescBase table2Desc = params.virtualInputs.get(join.table2);

        QueryAst.TableLike joinedTable = filterTable(table2Desc);
        String joinedTableAlias = getTableAlias(table2Desc);

        // Equi-joins limit matches with a window partitioned by the join keys. Non-equi joins have
        // no such key, which requiresUniqueKey reflects.
        if (join.isEquiJoin() && join.hasImplicitOrExplicitRightLimit()) {
            SelectQueryBuilder limitedRight = limitRightEquiJoin(joinedTable, join);
            joinedTable = SelectQueryBuilder.table(limitedRight, joinedTableAlias);
        }

        SelectQueryBuilder.JoinClauseBuilder joinBuilder = query.join(joinedTable, joinType);
        if (join.conditionsMode == ConditionsMode.OR) {
            joinBuilder.withOperator("OR");
        }

        // select the second table's columns
        selectAll(query, join.table2);

        joinUsingTypeSpecificOperators(wrapper, query, join, joinBuilder, table1Desc, table2Desc);
    }

    protected abstract void joinUsingTypeSpecificOperators(SelectQueryBuilder wrapper, SelectQueryBuilder query, J join, SelectQueryBuilder.JoinClauseBuilder joinBuilder, JoinInputDescBase table1Desc, JoinInputDescBase table2Desc);

    /**
     * Limit the number of rows from the right table.
     * @param joinedTable the table to limit
     * @return a subquery
     */
    private SelectQueryBuilder limitRightEquiJoin(QueryAst.TableLike joinedTable, J join) {
        // The window partitions on the right-side condition columns after the same preparation
        // steps used for matching. Rows are therefore grouped exactly as the join will compare
        // them.
        List<ExpressionBuilder> partitionColumns = new ArrayList<>(join.getJoinConditions().size());
        for (M cond : join.getJoinConditions()) {
            ExpressionBuilder col = col(cond.column2);
            JoinInputDescBase table2Desc = params.virtualInputs.get(join.table2);
            // Retrieve the virtual column schema if present
            Map<String, SchemaColumn> flatVirtualColumnsMap = virtualColumnsByDataset.values().stream().flatMap(Collection::stream).collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));
            // Looks the column up among the dataset schema, the input's computed columns and all
            // virtual columns. The result is dereferenced, so the column must exist.
            SchemaColumn schemaColumn2 = ExpressionUtils.getSchemaColumn(cond.column2.name, sources.get(table2Desc.name).getSchema(), table2Desc.computedColumns, flatVirtualColumnsMap);
            col = applyColumnPreparationSteps(cond, col, schemaColumn2.getType());
            partitionColumns.add(col);
        }

        JoinRecipePayloadParams.RightLimitDesc rightLimit = join.getRightLimit();
        // Checked only when assertions are enabled. The caller reaches here only after
        // hasImplicitOrExplicitRightLimit.
        assert rightLimit != null;
        if (rightLimit.decisionColumn == null || StringUtils.isBlank(rightLimit.decisionColumn.name)) {
            throw ErrorContext.iae("Decision column to limit matches is not specified");
        }
        ExpressionBuilder orderExpression = col(rightLimit.decisionColumn);

        int maxMatches = rightLimit.maxMatches;
        boolean strict = rightLimit.strict;
        // KEEP_SMALLEST orders ascending, so rank 1 is the smallest decision value. KEEP_LARGEST
        // orders descending.
        switch (rightLimit.type) {
        case KEEP_SMALLEST:
            return keepSmallest(joinedTable, partitionColumns, orderExpression, maxMatches, strict);
        case KEEP_LARGEST:
            return keepBiggest(joinedTable, partitionColumns, orderExpression, maxMatches, strict);
        default:
            throw new NotImplementedException();
        }
    }

    /**
     * Return a subquery with maxMatches entries with the clause matching partitionColumns
     */
    private SelectQueryBuilder keepBiggest(QueryAst.TableLike table, List<ExpressionBuilder> partitionColumns, ExpressionBuilder orderExpression, int maxMatches, boolean strict) {
        return keepBiggestOrSmallest(table, partitionColumns, orderExpression, maxMatches, strict, QueryAst.OrderType.DESC);
    }

    private SelectQueryBuilder keepSmallest(QueryAst.TableLike table, List<ExpressionBuilder> partitionColumns, ExpressionBuilder orderExpression, int maxMatches, boolean strict) {
        return keepBiggestOrSmallest(table, partitionColumns, orderExpression, maxMatches, strict, QueryAst.OrderType.ASC);
    }

    /**
     * Inner query: table.* plus a rank column. Outer query: filters rank <= maxMatches. Example
     * with maxMatches 2, descending, and decision values 9, 7, 7, 3 for one key. Strict row
     * numbers 1, 2, 3, 4 keep 9 and one 7. Non-strict ranks 1, 2, 2, 4 keep 9, 7, 7.
     */
    private SelectQueryBuilder keepBiggestOrSmallest(QueryAst.TableLike table, List<ExpressionBuilder> partitionColumns, ExpressionBuilder orderExpression,
            int maxMatches, boolean strict, QueryAst.OrderType order) {
        SelectQueryBuilder innerQuery = new SelectQueryBuilder();
        innerQuery.select(ef.col(table, "*"));
        innerQuery.from(table);

        SelectQueryBuilder outerQuery = new SelectQueryBuilder();
        String tempName = "dku_tmp_subquery_" + (_counter++); // the subquery has to be named to be aliased
        outerQuery.from(innerQuery, tempName);

        limitMatches(outerQuery, innerQuery, partitionColumns, orderExpression, maxMatches, strict, order);
        return outerQuery;
    }

    /**
     * Defaults to ascending order.
     */
    protected void limitMatches(SelectQueryBuilder wrapper, SelectQueryBuilder query, List<ExpressionBuilder> partitionColumns, ExpressionBuilder orderExpression, int maxMatches, boolean strict) {
        limitMatches(wrapper, query, partitionColumns, orderExpression, maxMatches, strict, QueryAst.OrderType.ASC);
    }

    protected void limitMatches(SelectQueryBuilder wrapper, SelectQueryBuilder query, List<ExpressionBuilder> partitionColumns, ExpressionBuilder orderExpression,
            int maxMatches, boolean strict, QueryAst.OrderType order) {
        ExpressionBuilder selector;
        if (strict) {
            // row number
            selector = ef.rowNumber();
        } else {
            // rank
            selector = ef.rank();
        }
        // The filter goes on the wrapper because SQL cannot filter a window result in the WHERE of
        // the same query that computes it.
        String tmpColName = "dku_tmp_rank_" + (_counter++);
        QueryAst.Window w = SelectQueryBuilder.window(partitionColumns, Lists.newArrayList(orderExpression), Lists.newArrayList(order));
        query.select(selector.over(w), tmpColName);
        wrapper.where(ef.col(tmpColName).lte(maxMatches));
    }

    /**
     * Selects every schema column and computed column of the input. Each is selected by its
     * tracked alias if it has one; otherwise it gets a new alias, which is buffered. Virtual
     * columns are not selected here. Throws if the dataset or its schema is missing.
     */
    private void selectAll(SelectQueryBuilder query, int joinedTableIndex) {
        JoinInputDescBase joinedTable = params.virtualInputs.get(joinedTableIndex);
        if (!sources.containsKey(joinedTable.name)) {
            throw ErrorContext.iaef("Dataset '%s' is not in the recipe sources. Has %s", joinedTable.name, sources.keySet().toString());
        }
        Schema schema = sources.get(joinedTable.name).getSchema();
        if (schema == null) {
            throw ErrorContext.iaef("Dataset '%s' has no schema", joinedTable.name);
        }
        for (SchemaColumn sc : schema.columns) {
            ColumnDesc cd = getColumnDesc(params, joinedTableIndex, sc.getName());
            if (isTracked(cd)) {
                query.select(getTrackedName(cd));
            } else {
                query.select(col(cd), getColumnAlias(cd, params));
                // Goes to the buffer only, so it takes effect at the next wrappedJoin.
                addTrackedName(cd, getColumnAlias(cd, params));
            }
        }
        // also handle computed columns
        for (ComputedColumn cc : joinedTable.getComputedColumns()) {
            ColumnDesc cd = getColumnDesc(params, joinedTableIndex, cc.name);
            if (isTracked(cd)) {
                query.select(getTrackedName(cd));
            } else {
                query.select(col(cd), getColumnAlias(cd, params));
                addTrackedName(cd, getColumnAlias(cd, params));
            }
        }
    }

    /**
     * Hook for subclasses. columnType is the right-side column's type.
     */
    protected ExpressionBuilder applyColumnPreparationSteps(M condition, ExpressionBuilder eb, Type columnType) {
        // nothing to do by default
        return eb;
    }

    protected abstract boolean requiresWrapper(J join);

    /**
     * Without an equality key there is nothing to partition on, so a row id is needed to limit
     * matches.
     */
    protected boolean requiresUniqueKey(J join) {
        // used to limit the possible matches
        return !join.isEquiJoin() && join.hasImplicitOrExplicitRightLimit();
    }

    /**
     * Returns the selected-column entry for this input and name, so its alias is kept. Otherwise
     * it returns a fresh entry with no alias, which getColumnAlias then prefixes. Names are
     * compared case-sensitively.
     */
    public static ColumnDesc getColumnDesc(JoinLikeRecipePayloadParams<?, ?, ?> params, int table, String columnName) {
        for (ColumnDesc cd : params.getSelectedColumns()) {
            if (cd.table == table && cd.name.equals(columnName)) {
                return cd;
            }
        }
        ColumnDesc cd = new ColumnDesc();
        cd.name = columnName;
        cd.table = table;
        return cd;
    }

    private String getColumnAlias(ColumnDesc cd, P params) {
        JoinInputDescBase id = params.virtualInputs.get(cd.table);
        SQLUtils.SQLTable table = getTable(id);
        return getColumnAlias(cd, id, table);
    }

    /**
     * Precedence is explicit alias, then the input prefix, then schema_table, then table. With no
     * alias or prefix, schema "s", table "t" and column "c", the result is "s_t_c".
     */
    public static String getColumnAlias(ColumnDesc cd, JoinInputDescBase id, SQLUtils.SQLTable table) {
        String alias = cd.alias;
        if (StringUtils.isNotBlank(alias)) {
            return alias;
        }
        String prefix;
        if (StringUtils.isNotBlank(id.prefix)) {
            prefix = id.prefix;
        } else if (table.getSchemaNullIfBlank() != null) {
            prefix = table.getSchemaNullIfBlank() + "_" + table.getTable();
        } else {
            prefix = table.getTable();
        }
        return prefix + "_" + cd.name;
    }

    Dataset getDataset(JoinInputDescBase desc) {
        return sources.get(desc.name);
    }

    SQLUtils.SQLTable getTable(JoinInputDescBase desc) {
        return tablesBySN.get(desc.name);
    }

    String getTableAlias(JoinInputDescBase desc) {
        // Enforced only when assertions are enabled.
        assert desc.alias != null;
        return desc.alias;
    }

    // ---------------------------------------------------------------------
    // Tracked names

    /**
     * If the column has already been selected, sometimes later different columns might have the same name (which can
     * happen in multiple joins). In this case, we map all the columns descriptions to their trackedNames, and the
     * alias of the table containing them if any, when we output the column and query on these instead of simple
     * columns names.
     */

    private String getTrackedName(ColumnDesc col) {
        // Null when the input has no tracked names or this column is not among them.
        if (trackedNames.get(col.table) == null) {
            return null;
        } else {
            return trackedNames.get(col.table).get(col.name);
        }
    }

    private String getTrackedTableAlias(ColumnDesc col) {
        return trackedTableAliases.get(col.table);
    }

    private void addTrackedName(ColumnDesc col, String name) {
        trackedNamesBuffer.computeIfAbsent(col.table, k -> new HashMap<>());
        trackedNamesBuffer.get(col.table).put(col.name, name);
    }

    private void updateTrackedNames(String fromTableAlias) {
        // Replaces each input's map with the buffer's map, not merges into it. Every tracked input
        // then gets the newest alias, since after the latest wrap its columns are reachable only
        // through that alias.
        trackedNames.putAll(trackedNamesBuffer);
        for (Integer tableIndex : trackedNames.keySet()) {
            trackedTableAliases.put(tableIndex, fromTableAlias);
        }
    }

    private boolean isTracked(ColumnDesc cd) {
        return getTrackedName(cd) != null;
    }

    /**
     * A tracked column becomes its alias, optionally qualified by the wrapper alias. An untracked
     * column is referenced through its input's table alias with dialect timezone adjustment. A
     * tracked alias already points at the adjusted value selected earlier, so it is not adjusted
     * again.
     */
    protected ExpressionBuilder col(ColumnDesc cd, boolean withTrackedTableAlias) {
        if (isTracked(cd)) {
            String trackedColumnName = getTrackedName(cd);
            if (withTrackedTableAlias) {
                String trackedTableAlias = getTrackedTableAlias(cd);
                if (trackedTableAlias != null) {
                    return ef.col(trackedTableAlias, trackedColumnName);
                }
            }
            return ef.col(trackedColumnName);
        }
        JoinInputDescBase inputDesc = params.virtualInputs.get(cd.table);
        SQLUtils.SQLTable table = getTable(inputDesc);
        QueryAst.TableLike tl = SelectQueryBuilder.table(table, inputDesc.alias);
        return applyTimezoneConversion(ef.col(tl, cd.name), cd.name, inputDesc);
    }

    protected ExpressionBuilder col(ColumnDesc cd) {
        return col(cd, false);
    }

    // Adjusts the column from its source dataset for the dialect (timezone handling)
    private ExpressionBuilder applyTimezoneConversion(ExpressionBuilder col, String columnName, JoinInputDescBase inputDesc) {
        // Throws rather than adjusting a column from an unknown dataset.
        if (!sources.containsKey(inputDesc.name)) {
            throw ErrorContext.iaef("Dataset '%s' is not in the recipe sources. Has %s", inputDesc.name, sources.keySet().toString());
        }
        return ExpressionUtils.getAdjustedColumn(col, columnName, sources.get(inputDesc.name), dialect);
    }

    /**
     * Affects only prefilters and post filters translated after this call.
     */
    public void ignoreFilterTranslationError(boolean b) {
        this.ignoreFilterTranslationError = b;
    }

    private static final Logger logger = Logger.getLogger("dip.join.sql.generator");

}
