/*
 * Builds the SQL ON clauses for a join recipe on top of JoinLikeQueryGenerator, which provides the
 * expression factory, dialect, sources and virtual columns. For each join,
 * joinUsingTypeSpecificOperators resolves the types of the two columns in every matching
 * condition, prepares text columns, casts the columns when needed and adds the operator's
 * predicates. It then adds any custom SQL condition. When a unique key is required, it limits
 * matches per row, ordered by the last distance-style condition. requiresWrapper tells the base
 * class when this limiting needs a wrapper query.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.joinlike.ConditionsMode;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeQueryGenerator;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class JoinQueryGenerator extends JoinLikeQueryGenerator<JoinRecipePayloadParams, JoinRecipePayloadParams.MatchingCondition, JoinRecipePayloadParams.JoinDesc> {
    public JoinQueryGenerator(JoinRecipePayloadParams params, Map<String, Dataset> sources, Map<String, SQLUtils.SQLTable> tables, Dataset outputDataset, JoinOutputRole role) {
        super(params, sources, tables, outputDataset, role);
    }

    @Override
    protected void joinUsingTypeSpecificOperators(SelectQueryBuilder wrapper, SelectQueryBuilder query, JoinRecipePayloadParams.JoinDesc join, SelectQueryBuilder.JoinClauseBuilder joinBuilder, JoinInputDescBase table1Desc, JoinInputDescBase table2Desc) {
        // The defaults are a constant order and the join's right limit, if it has one. Any
        // distance-style condition below overrides all three values, and when there are several
        // such conditions the last one wins.
        ExpressionBuilder orderExpression = ef.cst(1);
        int maxMatches = 0;
        boolean strict = false;

        // Without a right limit, maxMatches stays 0 and strict stays false.
        if (join.getRightLimit() != null) {
            maxMatches = join.getRightLimit().maxMatches;
            strict = join.getRightLimit().strict;
        }

        for (JoinRecipePayloadParams.MatchingCondition cond : join.getJoinConditions()) {
            ExpressionBuilder col1 = col(cond.column1, true);
            ExpressionBuilder col2 = col(cond.column2, true);

            // Merges the virtual columns of every dataset into one name map; if two datasets share
            // a column name, Collectors.toMap throws IllegalStateException.
            Map<String, SchemaColumn> flatVirtualColumnsMap = virtualColumnsByDataset.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toMap(SchemaColumn::getName, Function.identity()));

            // Looks up each side's type from its dataset schema, that side's computed columns or
            // the merged virtual columns.
            SchemaColumn schemaColumn1 = ExpressionUtils.getSchemaColumn(cond.column1.name, sources.get(table1Desc.name).getSchema(), table1Desc.computedColumns, flatVirtualColumnsMap);
            SchemaColumn schemaColumn2 = ExpressionUtils.getSchemaColumn(cond.column2.name, sources.get(table2Desc.name).getSchema(), table2Desc.computedColumns, flatVirtualColumnsMap);

            Type type1 = schemaColumn1.getType();
            Type type2 = schemaColumn2.getType();

            // Preparation uses the original types, so normalizing and lowercasing apply only to
            // columns that are STRING before any cast.
            col1 = applyColumnPreparationSteps(cond, col1, type1);
            col2 = applyColumnPreparationSteps(cond, col2, type2);

            Type effectiveType1 = type1;
            Type effectiveType2 = type2;

            // When auto-cast is on, incompatible sides are both turned into STRING using the
            // dialect's default varchar length; if one side is already STRING, only the other side
            // is cast.
            if (JoinRecipePayloadParams.incompatibleTypesForJoinCondition(type1, type2) && params.enableAutoCastInJoinConditions) {
                if (type1 != Type.STRING) {
                    col1 = col1.castToString(dialect.getDefaultVarcharLen());
                    effectiveType1 = Type.STRING;
                }
                if (type2 != Type.STRING) {
                    col2 = col2.castToString(dialect.getDefaultVarcharLen());
                    effectiveType2 = Type.STRING;
                }
            }

            // On dialects that need a common numeric ancestor, comparing an integral column with a
            // DOUBLE column casts only the integral side to DOUBLE.
            if (dialect.requiresCommonNumericTypeAncestorForComparison() && type1.isNumeric() && type2.isNumeric() && type1.isFloatingPoint() != type2.isFloatingPoint()) {
                if (type1 != Type.DOUBLE) {
                    col1 = col1.castToDouble();
                    effectiveType1 = Type.DOUBLE;
                }
                if (type2 != Type.DOUBLE) {
                    col2 = col2.castToDouble();
                    effectiveType2 = Type.DOUBLE;
                }
            }

            // Writes the effective type, after any cast, onto each expression's output type.
            col1.expr.outputType.dssType = effectiveType1;
            col2.expr.outputType.dssType = effectiveType2;

            // Every condition adds its predicates to the same join clause, always in the form
            // column1 operator column2.
            switch (cond.type) {
                case EQ:
                    joinBuilder.on(col1.nullUnsafeEq(col2));
                    break;
                case LTE:
                    joinBuilder.on(col1.lte(col2));
                    break;
                case LT:
                    joinBuilder.on(col1.lt(col2));
                    break;
                case GTE:
                    joinBuilder.on(col1.gte(col2));
                    break;
                case GT:
                    joinBuilder.on(col1.gt(col2));
                    break;
                case NE:
                    joinBuilder.on(col1.ne(col2));
                    break;
                case CONTAINS:
                    joinBuilder.on(col1.contains(col2));
                    break;
                case STARTS_WITH:
                    joinBuilder.on(col1.startsWith(col2));
                    break;
                case K_NEAREST:
                case WITHIN_RANGE:
                    // Both cases keep pairs whose absolute difference, in dateDiffUnit for dates,
                    // is at most maxDistance; that distance becomes the match ordering, and the
                    // condition's own match limit replaces the join's.
                    ExpressionBuilder absDiff = ExpressionUtils.diff(col1, col2, effectiveType2, cond.dateDiffUnit).abs();
                    joinBuilder.on(absDiff.lte(cond.maxDistance));
                    orderExpression = absDiff;
                    maxMatches = cond.maxMatches;
                    strict = cond.strict;
                    break;
                case K_NEAREST_INFERIOR: // AKA "ASOF JOIN"
                    // Keeps pairs whose signed difference lies between 0 and maxDistance, so only
                    // one direction of offset matches, unlike the absolute version above.
                    ExpressionBuilder diff = ExpressionUtils.diff(col1, col2, effectiveType2, cond.dateDiffUnit);
                    joinBuilder.on(diff.gte(0));
                    joinBuilder.on(diff.lte(cond.maxDistance));
                    orderExpression = diff;
                    maxMatches = cond.maxMatches;
                    strict = cond.strict;
                    break;
                case WITHIN_WINDOW_OF:
                    // With native date addition, col2 must be after col1 minus windowFrom and at
                    // or before col1 minus windowTo. For example, windowFrom 7 and windowTo 0 in
                    // days keeps col2 strictly between 7 days before col1 and col1.
                    if (dialect.getOperator(QueryUtils.OperatorType.DATE_ADD) != null) {
                        // Add the join conditions directly for dialects that supports date_add
                        joinBuilder.on(col2.gt(col1.dateAdd(-1L * cond.windowFrom, cond.dateDiffUnit)));
                        if (cond.windowTo == 0) {
                            joinBuilder.on(col2.lt(col1));
                        } else {
                            joinBuilder.on(col2.lte(col1.dateAdd(-1L * cond.windowTo, cond.dateDiffUnit)));
                        }
                    } else {
                        // Generic cross-dialect join
                        ExpressionBuilder withinDiff = ExpressionUtils.diff(col1, col2, effectiveType2, cond.dateDiffUnit);
                        // This fallback requires the generic difference to be below windowFrom and
                        // at least windowTo; with windowTo 0, the lower bound becomes the strict
                        // test col1 > col2.
                        joinBuilder.on(withinDiff.lt(cond.windowFrom));
                        if (cond.windowTo == 0) {
                            joinBuilder.on(col1.gt(col2));
                        } else {
                            joinBuilder.on(withinDiff.gte(cond.windowTo));
                        }
                    }
                    break;
            }
        }

        // Custom SQL is added alongside any conditions above for non-cross joins. $left and
        // $right, matched in any letter case, become the quoted aliases of the two inputs, so
        // $LEFT.id = $right.id compares the id columns of both aliases.
        if (join.type != JoinType.CROSS && join.conditionsMode == ConditionsMode.CUSTOM) {
            String left = dialect.quoteIdentifier(params.virtualInputs.get(join.table1).alias);
            String right = dialect.quoteIdentifier(params.virtualInputs.get(join.table2).alias);
            if (StringUtils.isBlank(join.customSQLCondition)) {
                // A CUSTOM-mode join with blank SQL is rejected instead of adding an empty
                // predicate.
                throw ErrorContext.iae("Empty custom join condition");
            }
            String expandedCondition = join.customSQLCondition
                    .replaceAll("(?i)\\$left", left)
                    .replaceAll("(?i)\\$right", right);
            joinBuilder.on(ef.expr(expandedCondition));
        }

        // Adds a temporary unique key to the query and limits the matches per key using the
        // orderExpression, maxMatches and strict values chosen above.
        if (requiresUniqueKey(join)) {
            String rowNumber = addTemporaryUniqueKey(query);
            limitMatches(wrapper, query, Lists.newArrayList(ef.col(rowNumber)), orderExpression, maxMatches, strict);
        }
    }

    @Override
    protected ExpressionBuilder applyColumnPreparationSteps(JoinRecipePayloadParams.MatchingCondition condition, ExpressionBuilder eb, Type columnType) {
        // Normalizing runs before lowercasing, and both apply only to STRING columns.
        if (columnType == Type.STRING && condition.normalizeText) {
            eb = eb.normalizeText();
        }
        if (columnType == Type.STRING && condition.caseInsensitive) {
            eb = eb.lower();
        }
        return eb;
    }

    @Override
    protected boolean requiresWrapper(JoinRecipePayloadParams.JoinDesc join) {
        // A wrapper is needed when a distance-style condition has a nonzero match limit and shares
        // the join with other conditions; otherwise the answer comes from requiresUniqueKey.
        for (JoinRecipePayloadParams.MatchingCondition cond : join.getJoinConditions()) {
            switch (cond.type) {
                case K_NEAREST:
                case WITHIN_RANGE:
                case K_NEAREST_INFERIOR:
                    if (cond.maxMatches != 0 && join.getJoinConditions().size() > 1) {
                        return true;
                    }
            }
        }
        return requiresUniqueKey(join);
    }
}
