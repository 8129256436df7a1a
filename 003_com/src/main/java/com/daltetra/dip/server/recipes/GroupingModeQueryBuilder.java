/*
 * Adds mode (most frequent value) aggregations that the grouped query does not compute itself. The
 * grouped query becomes a subquery aliased dku__basegroup, and for each such mode value a separate
 * subquery that computes that mode per group is left-joined onto it by the grouping keys. The
 * outer select then emits the grouping keys, every aggregation output column (from the joined
 * subquery for mode columns, from the base otherwise), the optional global count and any leftover
 * partition columns. Each mode subquery is built from the pre-grouping query in four nested
 * stages: count per value, window maximum of the counts, keep only the maximum, then collapse
 * ties.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingKey;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingValue;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SchemaUtils.SafeColumnIdentifierSuffixer;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.DB2SQLDialect;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class GroupingModeQueryBuilder {
    /**
     * Per-call settings shared by all helpers: the grouping keys that drive every GROUP BY, window
     * partition and join condition, the suffixer that derives the "_mode" output names, the
     * optional global count alias, the optional target partitioning, and the dialect and source
     * settings passed to column adjustment.
     */
    record ModeQueryContext(List<GroupingKey> resolvedGroupingKeys,
            SafeColumnIdentifierSuffixer safeSuffixer,
            String globalCountAlias,
            PartitioningScheme targetPartitionScheme,
            SQLDialect dialect,
            Schema inputSchema,
            boolean isSourceDatasetManaged) {
    }

    /**
     * Records which joined subquery alias holds a mode column, and whether that column is a JSON
     * array of all tied values rather than a single value.
     */
    private record ModeColumnMapping(String queryAlias, boolean multiple) {
    }

    private final ExpressionBuilderFactory ef = new ExpressionBuilderFactory();
    private final GroupingRecipePayloadParams params;
    private final DatasetHandler.DatasetParams sourceParams;
    /**
     * Alias of the grouped query inside the outer query; every column that is not a mode column is
     * read through it.
     */
    private static final String BASE_ALIAS = "dku__basegroup";

    GroupingModeQueryBuilder(GroupingRecipePayloadParams params, DatasetHandler.DatasetParams sourceParams) {
        this.params = params;
        this.sourceParams = sourceParams;
    }

    /**
     * The outer query must read from groupedQuery before the joins are added. Joins run before any
     * select because the selects need the alias map they produce. The select calls then fix the
     * output column order: keys, aggregation outputs, global count, partition columns.
     */
    SelectQueryBuilder wrapWithModeAggregations(SelectQueryBuilder groupedQuery,
                                                SelectQueryBuilder currentQuery,
                                                ModeQueryContext context,
                                                List<GroupingValue> nonNativeModes) {
        SelectQueryBuilder outerQuery = new SelectQueryBuilder();
        outerQuery.from(groupedQuery, BASE_ALIAS);
        Map<String, ModeColumnMapping> modeColumnMappings = addModeJoins(outerQuery, currentQuery, context, nonNativeModes);
        selectGroupingKeys(outerQuery, context.resolvedGroupingKeys());
        selectAggregationOutputs(outerQuery, modeColumnMappings, context);
        selectGlobalCount(outerQuery, context.globalCountAlias());
        selectPartitionColumns(outerQuery, context);
        return outerQuery;
    }

    private Map<String, ModeColumnMapping> addModeJoins(SelectQueryBuilder outerQuery,
                                                       SelectQueryBuilder currentQuery,
                                                       ModeQueryContext context,
                                                       List<GroupingValue> nonNativeModes) {
        // Keyed by the derived "_mode" output name, so selectOutputColumn can tell mode columns
        // apart from base columns by name alone.
        Map<String, ModeColumnMapping> mappings = new HashMap<>();
        int modeIndex = 0;

        for (GroupingValue input : nonNativeModes) {
            SchemaColumn schemaCol = ExpressionUtils.getSchemaColumn(input.column, context.inputSchema(), params.computedColumns);
            String modeColumn = context.safeSuffixer().addSuffix(input.column, "_mode");
            // A counter makes the aliases unique per joined subquery, e.g. dku__mode_0,
            // dku__mode_1.
            String modeQueryAlias = "dku__mode_" + (modeIndex++);

            SelectQueryBuilder modeQuery = buildModeAggregationQuery(currentQuery, input, schemaCol, context);
            // A LEFT join keeps every base group even when its mode subquery has no row for it,
            // e.g. when every value in the group is null and nulls are excluded; the mode column
            // then comes out null.
            SelectQueryBuilder.JoinClauseBuilder join = outerQuery.join(modeQuery, QueryAst.JoinType.LEFT, modeQueryAlias);
            addJoinOnGroupingKeys(join, context.resolvedGroupingKeys(), BASE_ALIAS, modeQueryAlias);

            mappings.put(modeColumn, new ModeColumnMapping(modeQueryAlias, input.modeMultiple));
        }

        return mappings;
    }

    private void selectGroupingKeys(SelectQueryBuilder outerQuery, List<GroupingKey> resolvedGroupingKeys) {
        for (GroupingKey key : resolvedGroupingKeys) {
            outerQuery.select(ef.col(BASE_ALIAS, key.column), key.column);
        }
    }

    private void selectAggregationOutputs(SelectQueryBuilder outerQuery,
                                         Map<String, ModeColumnMapping> modeColumnMappings,
                                         ModeQueryContext context) {
        // Walks params.values rather than the mode list, so output columns keep the configured
        // order and mode columns sit among the other aggregations.
        for (GroupingValue input : params.values) {
            // A value with no source column is a custom expression already computed in the grouped
            // query under customName, so it is copied by that name.
            if (input.column == null) {
                outerQuery.select(ef.col(BASE_ALIAS, input.customName), input.customName);
                continue;
            } else if (!input.hasAnyAggr()) {
                continue;
            }

            SchemaColumn inputSchemaColumn = ExpressionUtils.getSchemaColumn(input.column, context.inputSchema(), params.computedColumns);
            // Every derived output column of this value is copied one by one; only those whose
            // name matches a mode mapping are read from a joined subquery.
            for (SchemaColumn derivedColumn : input.getDerivedColumns(params, inputSchemaColumn.getType(), context.safeSuffixer())) {
                selectOutputColumn(outerQuery, derivedColumn.getName(), modeColumnMappings);
            }
        }
    }

    private void selectOutputColumn(SelectQueryBuilder outerQuery,
                                   String derivedColumnName,
                                   Map<String, ModeColumnMapping> modeColumnMappings) {
        ModeColumnMapping modeMapping = modeColumnMappings.get(derivedColumnName);
        if (modeMapping != null) {
            ExpressionBuilder modeColumn = ef.col(modeMapping.queryAlias(), derivedColumnName);
            // For multi-valued modes a group with no winners would otherwise give null; coalescing
            // to "[]" keeps the column a JSON array in every row.
            ExpressionBuilder outputColumn = modeMapping.multiple()
                ? modeColumn.coalesce(ef.cst("[]", Type.STRING))
                : modeColumn;
            outerQuery.select(outputColumn, derivedColumnName);
        } else {
            outerQuery.select(ef.col(BASE_ALIAS, derivedColumnName), derivedColumnName);
        }
    }

    private void selectGlobalCount(SelectQueryBuilder outerQuery, String globalCountAlias) {
        if (globalCountAlias != null) {
            outerQuery.select(ef.col(BASE_ALIAS, globalCountAlias), globalCountAlias);
        }
    }

    /**
     * Adds partition dimensions that are not already grouping keys, so no column is selected
     * twice.
     */
    private void selectPartitionColumns(SelectQueryBuilder outerQuery, ModeQueryContext context) {
        if (context.targetPartitionScheme() == null) {
            return;
        }

        Set<String> groupingKeysColumns = context.resolvedGroupingKeys().stream()
            .map(k -> k.column)
            .collect(Collectors.toSet());
        for (String col : context.targetPartitionScheme().getDimensionNames()) {
            if (!groupingKeysColumns.contains(col)) {
                outerQuery.select(ef.col(BASE_ALIAS, col), col);
            }
        }
    }

    private SelectQueryBuilder buildModeAggregationQuery(SelectQueryBuilder currentQuery,
                                                        GroupingValue input,
                                                        SchemaColumn schemaCol,
                                                        ModeQueryContext context) {
        // These aliases and helper column names stay inside the nested subqueries; only the
        // grouping keys and the "_mode" output column reach the outer join.
        final String sourceAlias = "dku__beforemode";
        final String countsAlias = "dku__modecnt";
        final String winnersAlias = "dku__modewin";
        final String modeValueColumn = "dku__mode_value";
        final String modeCountColumn = "dku__mode_count";
        final String maxCountColumn = "dku__mode_max";
        final String outputModeColumn = context.safeSuffixer().addSuffix(input.column, "_mode");

        SelectQueryBuilder countsQuery = new SelectQueryBuilder();
        countsQuery.from(currentQuery, sourceAlias);
        // Key expressions are adjusted the same way as the mode value and aliased back to the
        // plain key name, so later stages and the outer join can refer to them by that name.
        for (GroupingKey key : context.resolvedGroupingKeys()) {
            SchemaColumn keySchemaCol = ExpressionUtils.getSchemaColumn(key.column, context.inputSchema(), params.computedColumns);
            ExpressionBuilder keyExpr = ExpressionUtils.getAdjustedColumn(
                ef.col(key.column),
                keySchemaCol,
                sourceParams,
                context.isSourceDatasetManaged(),
                context.dialect());
            countsQuery.select(keyExpr, key.column);
            countsQuery.group(keyExpr);
        }
        ExpressionBuilder modeValueExpr = ExpressionUtils.getAdjustedColumn(
            ef.col(input.column),
            schemaCol,
            sourceParams,
            context.isSourceDatasetManaged(),
            context.dialect());
        // When nulls are excluded they are filtered out before counting, so null can never win.
        // When they are included, null is counted as its own value.
        if (!input.modeIncludeNulls) {
            countsQuery.where(modeValueExpr.isnotnull());
        }
        countsQuery.select(modeValueExpr, modeValueColumn);
        // Counts rows per (keys, value) pair. For a group holding a, a, b, b, c this gives a=2,
        // b=2, c=1.
        countsQuery.select(ef.col("*").count(), modeCountColumn);
        countsQuery.group(modeValueExpr);

        SelectQueryBuilder countsWithMaxQuery = new SelectQueryBuilder();
        countsWithMaxQuery.from(countsQuery, countsAlias);
        List<ExpressionBuilder> windowPartitionColumns = new ArrayList<>();
        for (GroupingKey key : context.resolvedGroupingKeys()) {
            ExpressionBuilder keyColumn = ef.col(countsAlias, key.column);
            countsWithMaxQuery.select(keyColumn, key.column);
            windowPartitionColumns.add(keyColumn);
        }
        countsWithMaxQuery.select(ef.col(countsAlias, modeValueColumn), modeValueColumn);
        countsWithMaxQuery.select(ef.col(countsAlias, modeCountColumn), modeCountColumn);

        // The window is partitioned by the grouping keys with no ordering or frame, so each row
        // gets the largest count in its group (2 in the example). With no keys the window spans
        // all rows.
        QueryAst.Window modeWindow = SelectQueryBuilder.window(windowPartitionColumns, List.of(), List.of());
        countsWithMaxQuery.select(ef.col(countsAlias, modeCountColumn).max().over(modeWindow), maxCountColumn);

        SelectQueryBuilder winnersQuery = new SelectQueryBuilder();
        winnersQuery.from(countsWithMaxQuery, countsAlias);
        for (GroupingKey key : context.resolvedGroupingKeys()) {
            winnersQuery.select(ef.col(countsAlias, key.column), key.column);
        }
        winnersQuery.select(ef.col(countsAlias, modeValueColumn), modeValueColumn);
        // Keeps every value whose count equals the group maximum, so ties leave several rows (a
        // and b in the example).
        winnersQuery.where(ef.col(countsAlias, modeCountColumn).eq(ef.col(countsAlias, maxCountColumn)));

        SelectQueryBuilder modeQuery = new SelectQueryBuilder();
        modeQuery.from(winnersQuery, winnersAlias);
        // The final stage groups by key again to fold tied winners into one row per group. With no
        // keys it has no GROUP BY and returns a single row.
        for (GroupingKey key : context.resolvedGroupingKeys()) {
            modeQuery.select(key.column);
            modeQuery.group(key.column);
        }
        // Multi-valued mode joins one JSON token per winner with commas inside brackets, e.g. a
        // and b give ["a","b"]. Single-valued mode takes the smallest tied value, a in the
        // example, so ties resolve to one value.
        if (input.modeMultiple) {
            ExpressionBuilder modeValue = ef.col(winnersAlias, modeValueColumn);
            ExpressionBuilder modeJsonArray = ef.cst("[")
                .concat(buildModeJsonToken(modeValue, schemaCol, context.dialect()).aggConcat(","))
                .concat("]");
            modeQuery.select(modeJsonArray, outputModeColumn);
        } else {
            modeQuery.select(
                    ExpressionUtils.min(ef.col(winnersAlias, modeValueColumn), schemaCol.getType(), null),
                    outputModeColumn);
        }
        return modeQuery;
    }

    private void addJoinOnGroupingKeys(SelectQueryBuilder.JoinClauseBuilder join,
                                      List<GroupingKey> resolvedGroupingKeys,
                                      String leftAlias,
                                      String rightAlias) {
        // With no grouping keys both sides are single-row results, and a constant true condition
        // supplies the ON clause a join requires.
        if (resolvedGroupingKeys.isEmpty()) {
            join.on(ef.cst(1).eq(ef.cst(1)));
            return;
        }
        for (GroupingKey key : resolvedGroupingKeys) {
            // Null-safe equality lets a group whose key is null still match its own mode row;
            // plain equality would never match on null.
            join.on(ef.col(leftAlias, key.column).nullSafeEq(ef.col(rightAlias, key.column)));
        }
    }

    /**
     * Turns one winner into a JSON array element. A null winner, possible only when nulls are
     * included, becomes the bare token null. Numbers and booleans are emitted unquoted, and every
     * other type is converted to a string and then JSON-quoted.
     */
    private ExpressionBuilder buildModeJsonToken(ExpressionBuilder valueExpr, SchemaColumn schemaCol, SQLDialect dialect) {
        if (schemaCol.getType().isNumericOrBoolean()) {
            // When the dialect has a JSON-string operator it is applied to the value directly;
            // otherwise the string form is used unquoted, which is valid JSON for numbers and for
            // the true/false produced below.
            if (dialect.supportsOperator(QueryUtils.OperatorType.TO_JSON_STRING)) {
                return ef.caseWhen(valueExpr.isnull(), ef.cst("null"), valueExpr.toJsonString());
            }
            return ef.caseWhen(valueExpr.isnull(), ef.cst("null"), buildModeValueAsString(valueExpr, schemaCol, dialect));
        }

        ExpressionBuilder valueAsString = buildModeValueAsString(valueExpr, schemaCol, dialect);
        if (dialect.supportsOperator(QueryUtils.OperatorType.TO_JSON_STRING)) {
            return ef.caseWhen(valueExpr.isnull(), ef.cst("null"), valueAsString.toJsonString());
        }

        return ef.caseWhen(valueExpr.isnull(), ef.cst("null"), ExpressionUtils.quoteAsJsonString(valueAsString));
    }

    private ExpressionBuilder buildModeValueAsString(ExpressionBuilder valueExpr, SchemaColumn schemaCol, SQLDialect dialect) {
        // Booleans are rendered as the literals true and false through a CASE. For Oracle and DB2
        // the condition is built with isTrue() instead of the bare value.
        if (schemaCol.getType() == Type.BOOLEAN) {
            ExpressionBuilder booleanCondition = (dialect instanceof OracleSQLDialect || dialect instanceof DB2SQLDialect)
                ? valueExpr.isTrue()
                : valueExpr;
            return ef.caseWhen(booleanCondition, ef.cst("true"), ef.cst("false"));
        }
        if (dialect instanceof OracleSQLDialect) {
            // Oracle converts with TO_CHAR on the rendered SQL text rather than a cast, for every
            // non-boolean type, strings included.
            return ef.expr("TO_CHAR(" + valueExpr.toSQL(dialect) + ")");
        }
        // Other dialects keep strings unchanged and cast every other type to a string of the
        // dialect's default varchar length.
        return schemaCol.getType() == Type.STRING
            ? valueExpr
            : valueExpr.castToString(dialect.getDefaultVarcharLen());
    }
}
