/*
 * Builds one SQL SELECT that returns only the source rows failing at least one enabled
 * data-quality rule. An inner query selects every source column, adjusted for the dialect. It can
 * be filtered to the requested source partitions, and target partition columns can be replaced by
 * destination partition ids. It also adds one outcome column per rule and selected column, holding
 * ERROR, WARNING, OK or EMPTY. A rule visitor fills an insertion-ordered map with these outcome
 * expressions, and an outer query keeps rows where any outcome is ERROR or WARNING before name
 * overrides and insert casts are applied. Partitioning must be set with setPartitioning before
 * generateQuery for filters and partition columns to take effect.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipePayloadParams;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.FailedRowsExtractRuleVisitor;
import com.daltetra.dip.dataquality.rules.AbstractColumnsInRangeRule;
import com.daltetra.dip.dataquality.rules.AbstractMultiColumnRule;
import com.daltetra.dip.dataquality.rules.ColumnEmptyRule;
import com.daltetra.dip.dataquality.rules.ColumnMeaningValidityRule;
import com.daltetra.dip.dataquality.rules.ColumnNotEmptyRule;
import com.daltetra.dip.dataquality.rules.ColumnUniqueValuesRule;
import com.daltetra.dip.dataquality.rules.ValuesInRangeRule;
import com.daltetra.dip.dataquality.rules.ValuesInSetRule;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * This builds the query for the Extract failed rows recipe.
 */
public class ExtractFailedRowsQueryGenerator {
    private final ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
    private final ExtractFailedRowsRecipePayloadParams params;
    private final Dataset source;
    private final SQLTable sqlTable;
    private final Dataset outputDataset;

    // For partitioned query engines / computations
    private @Nullable PartitioningScheme sourcePartitionScheme;
    /**
     * Partitions to keep from the source; passed with the source scheme to build the WHERE filter,
     * and not read when that scheme is null or the SQL table is not a true table.
     */
    private @Nullable List<Partition> sourcePartitions;
    /**
     * When set, each of its dimension columns is overwritten in the inner select by the
     * destination partition id.
     */
    private @Nullable PartitioningScheme targetPartitionScheme;

    /**
     * Only params and source are null-checked here; sqlTable and outputDataset are stored as
     * given, and generateQuery reads sqlTable on every call.
     */
    public ExtractFailedRowsQueryGenerator(ExtractFailedRowsRecipePayloadParams params, Dataset source, SQLTable sqlTable, Dataset outputDataset) {
        Preconditions.checkNotNull(params);
        Preconditions.checkNotNull(source);
        this.source = source;
        this.sqlTable = sqlTable;
        this.outputDataset = outputDataset;
        this.params = params;
    }

    /**
     * Any argument may be null: a null source scheme turns off the partition filter and a null
     * target scheme leaves input columns as they are.
     */
    public void setPartitioning(
        PartitioningScheme sourcePartitionScheme,
        List<Partition> sourcePartitions,
        PartitioningScheme targetPartitionScheme
    ) {
        this.sourcePartitionScheme = sourcePartitionScheme;
        this.sourcePartitions = sourcePartitions;
        this.targetPartitionScheme = targetPartitionScheme;

        logger.info("Set partitioning: \nSource partition col: " + sourcePartitionScheme + "\nTarget partition col: " + targetPartitionScheme);
        logger.info("sourcePartitions: " + JSON.prettyLog(sourcePartitions));
    }

    /**
     * Renders the builder with the same dialect that was used to build it, so dialect-specific
     * choices stay consistent.
     */
    public String generateSQL(SQLDialect dialect) {
        return generateQuery(dialect).toSQL(dialect);
    }

    public SelectQueryBuilder generateQuery(SQLDialect dialect) {
        if (params == null) {
            throw ErrorContext.ice("No parameters given to query generator");
        }

        ExtractFailedRowsSchemaGenerator schemaGenerator = new ExtractFailedRowsSchemaGenerator(source);
        // Rule selection is validated before the schema details are generated; generate receives
        // the dialect's identifier max length, or null without a dialect, and returns the rules to
        // process and the outcome column details.
        schemaGenerator.checkRuleSelectionValidity(params, true);
        final ExtractFailedRowsSchemaGenerator.FailedRowsSchemaDetails schemaDetails = schemaGenerator.generate(
            params,
            dialect == null ? null : dialect.getIdentifiersMaxLength()
        );
        final List<DataQualityRule> rules = schemaDetails.rules;

        // sub-query to enrich input data with outcome columns
        final String sourceAlias = dialect != null && dialect.requireSourceColumnQualification()
            ? QueryUtils.safeRandomIdentifier("dku__src_") : sqlTable.getTable();
        final SelectQueryBuilder subQueryBuilder = new SelectQueryBuilder();
        // When the dialect requires qualified source columns, the table gets a random alias
        // prefixed dku__src_; otherwise the table name itself is the alias.
        subQueryBuilder.from(sqlTable, sourceAlias);

        // partition filter
        if (sourcePartitionScheme != null && sqlTable.isTrueTable()) {
            // The filter's column references are rewritten to the source alias so they still
            // resolve when the dialect requires qualification.
            ExpressionBuilder partitionFilterExpression = ExpressionUtils
                .getPartitionFilterClause(sourcePartitionScheme, source, sourcePartitions, dialect);
            ExpressionUtils.aliasColumns(partitionFilterExpression, sourceAlias);
            subQueryBuilder.where(partitionFilterExpression);
        }

        // input columns
        for (SchemaColumn column : source.getSchema().columns) {
            // Columns are selected in schema order, each under its own name, so outcome columns
            // always follow the input columns.
            final String columnName = column.getName();
            var selectBuilder = ExpressionUtils
                .getAdjustedColumn(ebf.col(columnName), columnName, source, dialect);

            subQueryBuilder.select(selectBuilder, columnName);
        }

        // output partitioning columns, overwriting the input columns in the query
        if (targetPartitionScheme != null) {
            for (String col : targetPartitionScheme.getDimensionNames()) {
                // The type comes from the output schema, falling back to a STRING column when the
                // output schema lacks it.
                final SchemaColumn sc = outputDataset.getSchema().getColumnOrDefault(col, Type.STRING);
                final ExpressionBuilder expr = ebf.dstPartitionId(sc, targetPartitionScheme.getDimension(col));
                // Replaces the same-named input column in place, so the target partition column
                // keeps its position but now holds the destination partition id.
                subQueryBuilder.replaceSelect(col, expr, col);
            }
        }

        // outcome columns
        final EnrichedOutcomeColumnDetails outcomeColumnDetails = new EnrichedOutcomeColumnDetails(schemaDetails.outcomeColumnsDetails);
        // Each visit adds entries to outcomeColumnExpressionBuilders; rules are visited in the
        // order the schema details list them.
        final RuleProcessor ruleProcessor = new RuleProcessor(dialect, outcomeColumnDetails, source);
        for (final DataQualityRule rule: rules) {
            rule.accept(ruleProcessor);
        }
        // Outcome columns are selected in map insertion order and named through getOutcomeColumn,
        // matching the generated output schema.
        outcomeColumnDetails.outcomeColumnExpressionBuilders.forEach(
            (outcomeColumnKey, expressionBuilder) -> subQueryBuilder.select(
                expressionBuilder, outcomeColumnDetails.getOutcomeColumn(outcomeColumnKey)
            )
        );

        // outer query, filtering by any rule having a WARNING or ERROR outcome
        SelectQueryBuilder selectQueryBuilder = new SelectQueryBuilder();
        // The outer query reads from the inner one so it can filter on outcome columns by name,
        // which a WHERE at the same level could not reference.
        selectQueryBuilder.from(subQueryBuilder, "__dku_inner");
        if (outcomeColumnDetails.outcomeColumnExpressionBuilders.isEmpty()) {
            // With zero rules, or only rules that select no column, 1 = 0 keeps the output schema
            // but returns no rows.
            selectQueryBuilder.where(ebf.cst(1).eq(ebf.cst(0))); // no outcome column: select no row
        } else {
            // ORs the tests for every outcome column, e.g. columns a and b give (a = 'ERROR' OR a
            // = 'WARNING') OR (b = 'ERROR' OR b = 'WARNING'); OK and EMPTY rows are dropped, and
            // orElseThrow cannot fire because the map is non-empty here.
            ExpressionBuilder whereExpressionBuilder = outcomeColumnDetails.outcomeColumnExpressionBuilders.keySet().stream()
                    .map(outcomeColumnKey -> {
                        final String outcomeColumn = outcomeColumnDetails.getOutcomeColumn(outcomeColumnKey);
                        return ebf.col("__dku_inner", outcomeColumn).eq(CheckOutcome.ERROR.name())
                                .or(ebf.col("__dku_inner", outcomeColumn).eq(CheckOutcome.WARNING.name()));
                    }).reduce((left, right) -> left.or(right)).orElseThrow();
            selectQueryBuilder.where(whereExpressionBuilder);
        }

        // Overrides rename output columns first; the insert casts are then applied to the renamed
        // query against the output dataset.
        selectQueryBuilder = QueryGenerationUtils.applyOverrides(selectQueryBuilder, params.outputColumnNameOverrides, dialect, true);
        selectQueryBuilder = QueryGenerationUtils.applyInsertIntoCasts(selectQueryBuilder, dialect, outputDataset);
        return selectQueryBuilder;
    }

    /**
     * Copies the schema generator's outcome details and adds the expression for each outcome
     * column; the LinkedHashMap keeps visit order, and a repeated (rule id, column) key replaces
     * the expression while keeping its first position.
     */
    private static class EnrichedOutcomeColumnDetails extends ExtractFailedRowsSchemaGenerator.OutcomeColumnsDetails {
        final Map<ExtractFailedRowsSchemaGenerator.OutcomeColumnKey, ExpressionBuilder> outcomeColumnExpressionBuilders;

        EnrichedOutcomeColumnDetails(ExtractFailedRowsSchemaGenerator.OutcomeColumnsDetails outcomeColumnsDetails) {
            super(outcomeColumnsDetails);
            this.outcomeColumnExpressionBuilders = new LinkedHashMap<>();
        }

        void addOutcomeColumnExpressionBuilder(String ruleId, String ruleColumn, ExpressionBuilder expressionBuilder) {
            this.outcomeColumnExpressionBuilders.put(
                    new ExtractFailedRowsSchemaGenerator.OutcomeColumnKey(ruleId, ruleColumn),
                    expressionBuilder
            );
        }
    }

    /**
     * Returns the enabled ColumnMeaningValidityRule instances in input order, or an empty list;
     * callers can check this before generateQuery, which throws on such rules.
     */
    public static List<DataQualityRule> getUnsupportedRules(List<DataQualityRule> rules) {
        RuleSupportEvaluator ruleSupportEvaluator = new RuleSupportEvaluator();
        for (DataQualityRule rule : rules) {
            rule.accept(ruleSupportEvaluator);
        }
        return ruleSupportEvaluator.unsupportedRules;
    }

    /**
     * All rule kinds but ColumnMeaningValidityRule are accepted without checks, and disabled
     * meaning-validity rules also count as supported since they only yield EMPTY.
     */
    private static class RuleSupportEvaluator implements FailedRowsExtractRuleVisitor {
        final List<DataQualityRule> unsupportedRules = new ArrayList<>();

        @Override
        public void visit(ValuesInSetRule rule) {}

        @Override
        public void visit(ValuesInRangeRule rule) {}

        @Override
        public void visit(ColumnNotEmptyRule rule) {}

        @Override
        public void visit(ColumnEmptyRule rule) {}

        @Override
        public void visit(ColumnUniqueValuesRule rule) {}

        @Override
        public void visit(ColumnMeaningValidityRule rule) {
            if (rule.enabled) {
                this.unsupportedRules.add(rule);
            }
        }
    }

    /**
     * Turns each rule into CASE expressions, one per column selected for it, and stores them in
     * the shared outcomeColumnDetails; a disabled rule yields the constant EMPTY, which the outer
     * filter never matches.
     */
    private static class RuleProcessor implements FailedRowsExtractRuleVisitor {
        final ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();

        final SQLDialect dialect;
        final EnrichedOutcomeColumnDetails outcomeColumnDetails;
        final Dataset source;

        RuleProcessor(SQLDialect dialect, EnrichedOutcomeColumnDetails outcomeColumnDetails, Dataset source) {
            this.dialect = dialect;
            this.outcomeColumnDetails = outcomeColumnDetails;
            this.source = source;
        }

        @Override
        public void visit(ValuesInSetRule rule) {
            // Duplicates, nulls and empty strings are removed from the allowed values before
            // building the IN list.
            final List<String> whitelistedValuesExceptEmpty = rule.valueSet.stream()
                    .distinct()
                    .filter(s -> s != null && !s.isEmpty())
                    .toList();
            for (final String column: outcomeColumnDetails.getSelectedColumnsForRule(rule)) {
                if (!rule.enabled) {
                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(rule.getId(), column, ebf.cst(CheckOutcome.EMPTY.name()));
                    continue;
                }
                // A set holding only null or empty values leaves nothing allowed, so every row,
                // null values included, gets ERROR.
                if (whitelistedValuesExceptEmpty.isEmpty()) {
                    // Whatever the value it's considered invalid
                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(rule.getId(), column, ebf.cst(CheckOutcome.ERROR.name()));
                } else {
                    // The column is cast to string with the dialect's default varchar length
                    // before NOT IN; under SQL three-valued logic a NULL value makes the condition
                    // unknown, so the CASE falls through to OK.
                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(
                        rule.getId(),
                        column,
                        ebf.caseWhen(
                            ebf.col(column).castToString(dialect.getDefaultVarcharLen()).inList(whitelistedValuesExceptEmpty).not(),
                            ebf.cst(CheckOutcome.ERROR.name()),
                            ebf.cst(CheckOutcome.OK.name())
                        )
                    );
                }
            }
        }

        @Override
        public void visit(ValuesInRangeRule rule) {
            // This loops over the columns selected for the rule.
            for (final String column: outcomeColumnDetails.getSelectedColumnsForRule(rule)) {
                if (!rule.enabled) {
                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(rule.getId(), column, ebf.cst(CheckOutcome.EMPTY.name()));
                    continue;
                }
                // A column missing from the source schema is treated like a non-numeric one.
                final SchemaColumn schemaColumn = source.getSchema().getColumn(column);
                final boolean isNumericColumn = schemaColumn != null && schemaColumn.getType().isNumeric();

                if (!isNumericColumn) {
                    // A constant WARNING matches the outer filter, so every row of a non-numeric
                    // column is extracted.
                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(
                        rule.getId(),
                        column,
                        ebf.cst(CheckOutcome.WARNING.name()) // throw warning since we can't check for elements in range
                    );
                } else {
                    // caseWhen takes alternating condition/result pairs and a final default, and
                    // the first matching condition wins: nulls are always OK, and a value breaking
                    // both hard and soft bounds gets ERROR.
                    List<ExpressionBuilder> caseExpressions = new ArrayList<>();
                    caseExpressions.add(ebf.col(column).isnull());
                    caseExpressions.add(ebf.cst(CheckOutcome.OK.name()));

                    // When no hard bound yields a condition, the Optional is empty and the ERROR
                    // pair is skipped; e.g. with both conditions the array has seven entries
                    // (isnull, OK, hard, ERROR, soft, WARNING, OK), with neither only three
                    // (isnull, OK, OK), so every row is OK.
                    Optional<ExpressionBuilder> hardViolationCondition = AbstractColumnsInRangeRule.buildViolationCondition(
                        ebf,
                        column,
                        rule.minimumEnabled,
                        rule.minimum,
                        rule.maximumEnabled,
                        rule.maximum
                    );
                    if (hardViolationCondition.isPresent()) {
                        caseExpressions.add(hardViolationCondition.get());
                        caseExpressions.add(ebf.cst(CheckOutcome.ERROR.name()));
                    }

                    Optional<ExpressionBuilder> softViolationCondition = AbstractColumnsInRangeRule.buildViolationCondition(
                        ebf,
                        column,
                        rule.softMinimumEnabled,
                        rule.softMinimum,
                        rule.softMaximumEnabled,
                        rule.softMaximum
                    );
                    if (softViolationCondition.isPresent()) {
                        caseExpressions.add(softViolationCondition.get());
                        caseExpressions.add(ebf.cst(CheckOutcome.WARNING.name()));
                    }

                    // Default case: OK outcome.
                    caseExpressions.add(ebf.cst(CheckOutcome.OK.name()));

                    final ExpressionBuilder finalCondition = ebf.caseWhen(caseExpressions.toArray());

                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(rule.getId(), column, finalCondition);
                }
            }
        }

        @Override
        public void visit(ColumnNotEmptyRule rule) {
            visitEmptyOrNotEmptyRule(rule, false);
        }

        @Override
        public void visit(ColumnEmptyRule rule) {
            visitEmptyOrNotEmptyRule(rule, true);
        }

        /**
         * An empty rule flags non-null values and a not-empty rule flags nulls; only SQL NULL is
         * tested, not empty strings.
         */
        private void visitEmptyOrNotEmptyRule(AbstractMultiColumnRule rule, boolean emptyRule) {
            for (final String column: outcomeColumnDetails.getSelectedColumnsForRule(rule)) {
                if (!rule.enabled) {
                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(rule.getId(), column, ebf.cst(CheckOutcome.EMPTY.name()));
                } else {
                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(
                        rule.getId(),
                        column,
                        ebf.caseWhen(
                            emptyRule ? ebf.col(column).isnotnull() : ebf.col(column).isnull(),
                            ebf.cst(CheckOutcome.ERROR.name()),
                            ebf.cst(CheckOutcome.OK.name())
                        )
                    );
                }
            }
        }

        @Override
        public void visit(ColumnUniqueValuesRule rule) {
            for (final String column: outcomeColumnDetails.getSelectedColumnsForRule(rule)) {
                if (!rule.enabled) {
                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(rule.getId(), column, ebf.cst(CheckOutcome.EMPTY.name()));
                } else {
                    // BigQuery: the window partitions on the column cast to string
                    ExpressionBuilder partitioningColumn = ebf.col(column);
                    if (dialect instanceof BigQuerySQLDialect) {
                        // BigQuery partitions the window on the column cast to string.
                        partitioningColumn = partitioningColumn.castToString(dialect.getDefaultVarcharLen());
                    }

                    // COUNT(*) OVER (PARTITION BY column) is computed after the inner WHERE, so
                    // duplicates are counted only within the filtered partitions; e.g. values a,
                    // a, b, null give ERROR, ERROR, OK, OK, since nulls are never flagged.
                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(
                        rule.getId(),
                        column,
                        ebf.caseWhen(
                            ebf.col(column).isnotnull().and(
                                ebf.count("*")
                                    .over(SelectQueryBuilder.window(List.of(partitioningColumn), List.of(), List.of()))
                                    .gt(ebf.cst(1))
                            ),
                            ebf.cst(CheckOutcome.ERROR.name()),
                            ebf.cst(CheckOutcome.OK.name())
                        )
                    );
                }
            }
        }

        @Override
        public void visit(ColumnMeaningValidityRule rule) {
            // An enabled rule throws IllegalStateException here; a disabled one still adds an
            // EMPTY column for each selected column so the output schema matches.
            if (rule.enabled) throw new IllegalStateException("Rule " + rule.getId() + " is enabled and not supported.");
            else {
                for (final String column: outcomeColumnDetails.getSelectedColumnsForRule(rule)) {
                    outcomeColumnDetails.addOutcomeColumnExpressionBuilder(rule.getId(), column, ebf.cst(CheckOutcome.EMPTY.name()));
                }
            }
        }
    }

    /**
     * Shared by all instances; setPartitioning logs the partitioning it receives.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.dataquality");
}
