/*
 * Runs a data-quality recipe that reads the "main" input dataset, checks each row against the
 * configured rules, and writes only the rows that fail at least one rule, with one outcome column
 * per rule and column. prepareStages appends stages in order: one windowing stage per column of
 * each enabled uniqueness rule, then ExtractFailedRowsThread, then an optional renaming stage for
 * output column overrides. The windowing stages append a count column to every row, and
 * PreprocessingStagesBuilder records that column's name in the shared
 * EnrichedOutcomeColumnDetails. RowProcessor later reads the name back to find each row's count,
 * so the windowing stages must run before extraction.
 */
package com.daltetra.dip.dataflow.exec.dataquality;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.WindowDesc;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.WindowLimitMode;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.WindowValue;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.window.Windower;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.FailedRowsExtractRuleVisitor;
import com.daltetra.dip.dataquality.rules.AbstractMultiColumnRule;
import com.daltetra.dip.dataquality.rules.ColumnEmptyRule;
import com.daltetra.dip.dataquality.rules.ColumnMeaningValidityRule;
import com.daltetra.dip.dataquality.rules.ColumnNotEmptyRule;
import com.daltetra.dip.dataquality.rules.ColumnUniqueValuesRule;
import com.daltetra.dip.dataquality.rules.ValuesInRangeRule;
import com.daltetra.dip.dataquality.rules.ValuesInSetRule;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.meanings.SharedBasicMeaningsService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.server.recipes.ExtractFailedRowsSchemaGenerator;
import com.daltetra.dip.server.recipes.ExtractFailedRowsSchemaGenerator.FailedRowsSchemaDetails;
import com.daltetra.dip.server.recipes.ExtractFailedRowsSchemaGenerator.OutcomeColumnKey;
import com.daltetra.dip.server.recipes.ExtractFailedRowsSchemaGenerator.OutcomeColumnsDetails;
import com.daltetra.dip.shaker.processors.transform.ColumnRenamer;
import com.daltetra.dip.shaker.processors.transform.FindReplace.Substitution;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ExtractFailedRowsRecipeBuiltinRunner extends AbstractStagedThreadedBuiltinRunner {

    /**
     * Spring-injected; RowProcessor uses it to build meaning detectors for meaning-validity rules.
     */
    @Autowired
    SharedBasicMeaningsService meaningsService;

    private ExtractFailedRowsRecipePayloadParams params;

    public ExtractFailedRowsRecipeBuiltinRunner(JobActivity activity, ExtractFailedRowsRecipePayloadParams params) {
        super(activity);
        this.params = params;
    }

    @Override
    public List<AbstractInitializedRunner.Output> prepareStages(File tempDirectory) throws Exception {
        // These asserts run only when assertions are enabled; otherwise a missing "main" input or
        // output fails on the get(0) calls below.
        assert inputs.containsKey("main");
        assert !inputs.get("main").isEmpty();
        assert outputs.containsKey("main");
        assert !outputs.get("main").isEmpty();

        AbstractInitializedRunner.Input input = inputs.get("main").get(0);
        AbstractInitializedRunner.Output output = outputs.get("main").get(0);
        SerializedDataset sd = datasetsDAO.getMandatory(DatasetLocUtils.resolveFull(input.fullId));
        Dataset inputDS = Dataset.fromSerialized(sd);

        // Only Oracle inputs get a dialect, whose maximum identifier length is passed to schema
        // generation so generated outcome column names can take it into account; other inputs pass
        // null instead.
        SQLDialect dialect = inputDS.getType().equals(BuiltinSQLDatasets.ORACLE_META.getType()) ? new OracleSQLDialect(authCtxService.getAuthCtx(), inputDS): null;
        ExtractFailedRowsSchemaGenerator schemaGenerator = new ExtractFailedRowsSchemaGenerator(inputDS);
        schemaGenerator.checkRuleSelectionValidity(params, false);
        FailedRowsSchemaDetails schemaDetails = schemaGenerator.generate(params, dialect == null ? null: dialect.getIdentifiersMaxLength());
        List<DataQualityRule> rules = schemaDetails.rules;
        // Wraps the generated outcome column details so the preprocessing stages can add the names
        // of their count columns to the same object that RowProcessor later reads.
        EnrichedOutcomeColumnDetails outcomeColumnDetails = new EnrichedOutcomeColumnDetails(schemaDetails.outcomeColumnsDetails);

        // The preprocessing stages are added before the extraction thread because RowProcessor
        // reads the count columns those stages append.
        PreprocessingStagesBuilder preprocessingStagesBuilder = new PreprocessingStagesBuilder(tempDirectory, inputDS.getSchema(), outcomeColumnDetails);
        preprocessingStagesBuilder.build(rules);
        stages.addAll(preprocessingStagesBuilder.computationStages);
        stages.add(new ExtractFailedRowsThread(inputDS.getSchema(), rules, outcomeColumnDetails));

        // A renaming stage is added only when overrides exist; pairs where either name is blank
        // are skipped, so an override such as "a" to " " has no effect.
        if (!params.outputColumnNameOverrides.isEmpty()) {
            ColumnRenamer.Parameter rp = new ColumnRenamer.Parameter();

            for (String from: params.outputColumnNameOverrides.keySet()) {
                String to = params.outputColumnNameOverrides.get(from);
                if (StringUtils.isNotBlank(from) && StringUtils.isNotBlank(to)) {
                    rp.renamings.add(new Substitution(from, to));
                }
            }
            ColumnRenamer columnRenamer = new ColumnRenamer(rp);
            columnRenamer.setColumnFactory(output.cf);
            columnRenamer.init();
            this.stages.add(new RenamingThread(columnRenamer, schemaDetails.outputSchema));
        }

        // Only the first "main" output is returned, matching the single output the stages write
        // to.
        return Lists.newArrayList(output);
    }


    /**
     * Adds a map from (rule id, rule column) to the name of the count column a windowing stage
     * produced; adding the same key twice keeps the last name, and a lookup for a missing key
     * returns null.
     */
    private static class EnrichedOutcomeColumnDetails extends OutcomeColumnsDetails {
        final Map<OutcomeColumnKey, String> valuesCountColumns = new HashMap<>();

        EnrichedOutcomeColumnDetails(OutcomeColumnsDetails outcomeColumnsDetails) {
            super(outcomeColumnsDetails);
        }

        void addValuesCountColumn(String ruleId, String ruleColumn, String valuesCountColumn) {
            valuesCountColumns.put(new OutcomeColumnKey(ruleId, ruleColumn), valuesCountColumn);
        }

        String getValuesCountColumn(String ruleId, String ruleColumn) {
            return valuesCountColumns.get(new OutcomeColumnKey(ruleId, ruleColumn));
        }
    }

    /**
     * Visits every rule once to build preprocessing stages; only uniqueness rules need one,
     * because the other rules can be checked from a single row.
     */
    private class PreprocessingStagesBuilder implements FailedRowsExtractRuleVisitor {

        final File tempDirectory;
        final Schema inputSchema;
        final EnrichedOutcomeColumnDetails outcomeColumnDetails;

        final List<ComputationStage> computationStages = new ArrayList<>();

        /**
         * Schema of the rows leaving the most recent stage; each new windower is built against it,
         * so the stages chain and each sees the count columns added before it.
         */
        Schema currentStageSchema;

        PreprocessingStagesBuilder(File tempDirectory, Schema inputSchema, EnrichedOutcomeColumnDetails outcomeColumnDetails) {
            this.tempDirectory = tempDirectory;
            this.inputSchema = inputSchema;
            this.outcomeColumnDetails = outcomeColumnDetails;
        }

        /**
         * Starts again from the input schema, so each build produces a chain beginning at the raw
         * input.
         */
        void build(List<DataQualityRule> rules) {
            currentStageSchema = inputSchema;
            for (DataQualityRule rule: rules) {
                rule.accept(this);
            }
        }

        @Override
        public void visit(ValuesInSetRule rule) {

        }

        @Override
        public void visit(ValuesInRangeRule rule) {

        }

        @Override
        public void visit(ColumnNotEmptyRule rule) {

        }

        @Override
        public void visit(ColumnEmptyRule rule) {

        }

        /**
         * Adds one windowing stage per column, partitioned by that column, which counts the rows
         * sharing the value and passes every current column through. For a rule on A and B over
         * input [A, B, C], the first stage partitions by A and yields [A, B, C, countA]; the
         * second partitions by B and yields [A, B, C, countA, countB].
         */
        @Override
        public void visit(ColumnUniqueValuesRule rule) {
            // A disabled rule adds no stage; RowProcessor marks its columns EMPTY without reading
            // any count.
            if (!rule.enabled) {
                return;
            }

            for (final String column: rule.columns) {
                WindowDesc windowDesc = new WindowDesc();
                windowDesc.enablePartitioning = true;
                windowDesc.partitioningColumns = new ArrayList<>(List.of(column));
                windowDesc.enableLimits = true;
                windowDesc.windowLimitMode = WindowLimitMode.ROWS;
                // value is true for every column so all of them pass through, while count is true
                // only for the partition column, so each stage asks for one count.
                List<WindowValue> valuesDesc = currentStageSchema.columns.stream().map(schemaColumn -> {
                    WindowValue windowValue = new WindowValue();
                    windowValue.column = schemaColumn.getName();
                    windowValue.count = Objects.equals(column, schemaColumn.getName());
                    windowValue.value = true;
                    return windowValue;
                }).toList();
                Windower windower = new Windower(
                        windowDesc,
                        valuesDesc,
                        false,
                        false,
                        false,
                        false,
                        null,
                        new File(tempDirectory, "count_over_partition_by_" + column),
                        mergeSortParams,
                        null,
                        false
                );
                computationStages.add(new WindowerThread(windower, currentStageSchema));
                try {
                    // getOutputSchema declares a checked exception, which the visitor method
                    // cannot throw, so it is wrapped unchecked and aborts prepareStages.
                    currentStageSchema = windower.getOutputSchema(currentStageSchema);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Takes the last column of the new schema as the count column, and stores its name
                // under this rule id and column for RowProcessor.
                outcomeColumnDetails.addValuesCountColumn(
                        rule.getId(),
                        column,
                        currentStageSchema.columns.get(currentStageSchema.columns.size() - 1).getName()
                );
            }
        }

        @Override
        public void visit(ColumnMeaningValidityRule rule) {

        }
    }

    /**
     * Stage that reads every row, runs all rules on it through one RowProcessor, and emits the row
     * with its outcome columns when any rule marked it failed.
     */
    private class ExtractFailedRowsThread extends ComputationStage {

        final Schema inputSchema;
        final List<DataQualityRule> rules;
        final EnrichedOutcomeColumnDetails outcomeColumnDetails;

        ProcessorOutput output;
        RowInputStream input;
        ColumnFactory outputCf, inputCf;
        RowFactory outputRf;
        Throwable exception;

        ExtractFailedRowsThread(Schema inputSchema, List<DataQualityRule> rules, EnrichedOutcomeColumnDetails outcomeColumnDetails) {
            this.inputSchema = inputSchema;
            this.rules = rules;
            this.outcomeColumnDetails = outcomeColumnDetails;
        }

        @Override
        public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input) {
            // The input row factory is not kept; output rows are built only with outputRf.
            this.inputCf = cf;
            this.input = input;
        }

        @Override
        public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
            this.outputCf = cf;
            this.outputRf = rf;
            this.output = output;
        }

        @Override
        public void run() {
            try {
                RowProcessor rowProcessor = new RowProcessor(inputSchema, inputCf, outcomeColumnDetails);
                Row row = input.next();
                // input.next() returning null ends the stream; the processor is reset before each
                // row so outcomes and the emit flag never carry over.
                while (row != null) {
                    rowProcessor.reset(row);
                    for (DataQualityRule rule: rules) {
                        rule.accept(rowProcessor);
                    }
                    if (rowProcessor.emit) {
                        Row outputRow = outputRf.row();
                        // Only the original input columns are copied, so the count columns added
                        // by the windowing stages do not reach the output.
                        for (SchemaColumn schemaColumn : inputSchema.getColumns()) {
                            final String column = schemaColumn.getName();
                            outputRow = outputRow.with(outputCf, column, row.get(inputCf.column(column)));
                        }
                        for (Map.Entry<String, CheckOutcome> entry: rowProcessor.outcomesByColumn.entrySet()) {
                            // Outcomes are written as the enum constant's name, such as "ERROR" or
                            // "OK".
                            outputRow = outputRow.with(outputCf, entry.getKey(), entry.getValue().name());
                        }
                        output.emitRow(outputRow);
                    }
                    row = input.next();
                }

                // Called only after the loop finishes normally; both catch paths cancel the output
                // instead.
                output.lastRowEmitted();
            } catch (InterruptedException e) {
                logger.info("Interrupted failed rows export");
                try {
                    output.cancel();
                } catch(Exception ee) {
                    this.exception = ee;
                }
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Failed rows extract failed", e);
                // interrupt upstream threads
                ExtractFailedRowsRecipeBuiltinRunner.this.interruptStages();
                // cleanup output
                try {
                    output.cancel();
                } catch(Exception ee) {
                    logger.error("Failed to cleanup resources", ee);
                }
                exception = e;
            }
        }

        /**
         * Returns null when run finished without storing a failure.
         */
        @Override
        public Throwable getException() {
            return exception;
        }
    }

    /**
     * Evaluates every rule against one row at a time. outcomesByColumn maps each outcome column
     * name to its result for the current row, and emit becomes true as soon as any rule reports a
     * failure.
     */
    private class RowProcessor implements FailedRowsExtractRuleVisitor {

        final Schema inputSchema;
        final ColumnFactory inputCf;
        final EnrichedOutcomeColumnDetails outcomeColumnDetails;

        /**
         * Detectors keyed by meaning name, kept for the life of this processor, so each meaning is
         * built at most once per run; the key can be null when no meaning is found.
         */
        final Map<String, MeaningDetector> cachedMeaningsDetectors = new HashMap<>();

        final Map<String, CheckOutcome> outcomesByColumn = new HashMap<>();

        Row row;
        boolean emit;

        RowProcessor(Schema inputSchema, ColumnFactory inputCf, EnrichedOutcomeColumnDetails outcomeColumnDetails) {
            this.inputSchema = inputSchema;
            this.inputCf = inputCf;
            this.outcomeColumnDetails = outcomeColumnDetails;
        }

        /**
         * Must be called before the rules are applied to each row.
         */
        void reset(Row row) {
            this.row = row;
            outcomesByColumn.clear();
            emit = false;
        }

        /**
         * Blank values pass; a non-blank value not in the whitelist is an ERROR. With whitelist
         * {"a", "b"}, "c" gives ERROR and "" gives OK; a disabled rule gives EMPTY and never sets
         * emit.
         */
        @Override
        public void visit(ValuesInSetRule rule) {
            for (final String column: rule.getColumns()) {
                final String outcomeColumn = outcomeColumnDetails.getOutcomeColumn(rule.getId(), column);
                if (!rule.enabled) {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.EMPTY);
                    continue;
                }

                final String value = row.get(inputCf.column(column));
                if (StringUtils.isNotBlank(value) && (!rule.getWhitelistedValues().contains(value))) {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.ERROR);
                    emit = true;
                } else {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.OK);
                }
            }
        }

        /**
         * Unlike the other rules, a WARNING here also causes the row to be emitted.
         */
        @Override
        public void visit(ValuesInRangeRule rule) {
            for (final String column: rule.getColumns()) {
                final String outcomeColumn = outcomeColumnDetails.getOutcomeColumn(rule.getId(), column);
                if (!rule.enabled) {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.EMPTY);
                    continue;
                }

                final CheckOutcome outcome = evaluateColumnValue(column, rule);
                outcomesByColumn.put(outcomeColumn, outcome);
                if (outcome == CheckOutcome.ERROR || outcome == CheckOutcome.WARNING) {
                    emit = true;
                }
            }
        }

        /**
         * A column missing from the schema or not numeric in it gives WARNING whatever the value,
         * so an enabled rule on such a column causes every row to be emitted. On a numeric column
         * a blank value is OK, and "12.5" is parsed and checked against the bounds.
         */
        private CheckOutcome evaluateColumnValue(String column, ValuesInRangeRule rule) {
            SchemaColumn schemaColumn = inputSchema.getColumn(column);
            boolean isNumericColumn = schemaColumn != null && schemaColumn.getType().isNumeric();

            if (!isNumericColumn) {
                return CheckOutcome.WARNING;
            }

            final String valueStr = row.get(inputCf.column(column));
            if (StringUtils.isBlank(valueStr)) {
                return CheckOutcome.OK;
            }

            try {
                double value = Double.parseDouble(valueStr);
                return determineRangeViolation(value, rule);
            } catch (NumberFormatException e) {
                return nonNumericValueOutcome(rule);
            }
        }

        /**
         * Used when the cell does not parse as a double, for example "abc": ERROR if a hard bound
         * is enabled, else WARNING if a soft bound is enabled, else OK.
         */
        private CheckOutcome nonNumericValueOutcome(ValuesInRangeRule rule) {
            if (rule.maximumEnabled || rule.minimumEnabled) {
                return CheckOutcome.ERROR;
            } else if (rule.softMaximumEnabled || rule.softMinimumEnabled) {
                return CheckOutcome.WARNING;
            } else {
                return CheckOutcome.OK;
            }
        }

        /**
         * Hard bounds are checked first, so a value outside both the hard and soft ranges is an
         * ERROR.
         */
        private CheckOutcome determineRangeViolation(double value, ValuesInRangeRule rule) {
            if (rule.isHardRangeViolation(value)) {
                return CheckOutcome.ERROR;
            } else if (rule.isSoftRangeViolation(value)) {
                return CheckOutcome.WARNING;
            } else {
                return CheckOutcome.OK;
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
         * The empty rule fails non-blank values and the not-empty rule fails blank ones;
         * StringUtils treats null, "" and whitespace-only cells as blank.
         */
        private void visitEmptyOrNotEmptyRule(AbstractMultiColumnRule rule, boolean emptyRule) {
            for (final String column: rule.getColumns()) {
                final String outcomeColumn = outcomeColumnDetails.getOutcomeColumn(rule.getId(), column);
                if (!rule.enabled) {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.EMPTY);
                    continue;
                }

                final String value = row.get(inputCf.column(column));
                if (emptyRule ? StringUtils.isNotBlank(value): StringUtils.isBlank(value)) {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.ERROR);
                    emit = true;
                } else {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.OK);
                }
            }
        }

        /**
         * Reads the count written by this column's windowing stage. If "x" appears in three rows,
         * each of those rows has count 3 and gets ERROR; a count that does not parse as a long
         * throws and ends the run through run's generic catch.
         */
        @Override
        public void visit(ColumnUniqueValuesRule rule) {
            for (final String column: rule.getColumns()) {
                final String outcomeColumn = outcomeColumnDetails.getOutcomeColumn(rule.getId(), column);
                if (!rule.enabled) {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.EMPTY);
                    continue;
                }

                final String value = row.get(inputCf.column(column));
                // blank values are never reported as duplicates
                var count = Long.parseLong(row.get(inputCf.column(outcomeColumnDetails.getValuesCountColumn(rule.getId(), column))));
                if (StringUtils.isNotBlank(value) && count > 1) {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.ERROR);
                    emit = true;
                } else {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.OK);
                }
            }
        }

        /**
         * The rule's own meaning for the column is used first, falling back to the meaning set on
         * the schema column.
         */
        @Override
        public void visit(ColumnMeaningValidityRule rule) {
            for (final String column: rule.getColumns()) {
                final String outcomeColumn = outcomeColumnDetails.getOutcomeColumn(rule.getId(), column);
                if (!rule.enabled) {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.EMPTY);
                    continue;
                }

                String meaning = rule.getMeaningFor(column);
                if (meaning == null) {
                    SchemaColumn schemaColumn = inputSchema.getColumn(column);
                    if (schemaColumn != null) {
                        meaning = schemaColumn.getMeaning();
                    }
                }
                MeaningDetector meaningDetector = cachedMeaningsDetectors.get(meaning);
                if (meaningDetector == null) {
                    try {
                        meaningDetector = meaningsService.buildSingleDetector(meaning);
                        cachedMeaningsDetectors.put(meaning, meaningDetector);
                    } catch (IOException e) {
                        // A failure to build the detector is rethrown unchecked, which stops the
                        // extraction through run's generic catch.
                        throw new IllegalStateException(e);
                    }
                }
                final String value = row.get(inputCf.column(column));
                // A blank value is judged only by considerEmptyAsValid; other values go to the
                // detector.
                if (StringUtils.isBlank(value) ? !rule.considerEmptyAsValid : !meaningDetector.validates(value)) {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.ERROR);
                    emit = true;
                } else {
                    outcomesByColumn.put(outcomeColumn, CheckOutcome.OK);
                }
            }
        }
    }

    /**
     * One static logger shared by all instances of this runner.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.dataquality");
}
