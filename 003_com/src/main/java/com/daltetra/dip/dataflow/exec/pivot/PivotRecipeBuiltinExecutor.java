/*
 * Runs a pivot recipe on the builtin streaming engine in two phases, each driven by a staged
 * runner inside an abortable task whose abort hook calls notifyBeforeAborting. doCollectModalities
 * reads the main input through the same optional distinct, filter and computed-column stages,
 * groups by the pivot key columns with a row count, and hands each grouped row to a collector that
 * keeps all, at-least-N or top-N key tuples. The kept tuples become PivotedModality objects.
 * execute then adds, for every modality and value column, a computed column that holds the source
 * value only on matching rows. Those columns feed a grouper built from the generated grouping
 * parameters, which writes to the main output.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner.Input;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner.Output;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.ComputedColumnUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.dataflow.exec.grouping.Grouper2;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingKey;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingValue;
import com.daltetra.dip.dataflow.exec.pivot.PivotElement.PivotValueLimit;
import com.daltetra.dip.dataflow.exec.pivot.PivotElementsModalitiesSnapshot.PivotElementsModalities;
import com.daltetra.dip.dataflow.exec.pivot.PivotedModality.PivotedColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService.SQLBasedEngineStatus;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.log4j.Logger;

import static com.google.common.collect.Lists.newArrayList;
import static org.apache.commons.lang.StringUtils.isNotBlank;

public class PivotRecipeBuiltinExecutor extends AbstractPivotRecipeExecutor {
    static private Logger logger = Logger.getLogger("dip.recipe.pivot.builtin.executor");

    /**
     * Parsers used by collect to turn raw key values into canonical strings.
     */
    private static final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
    private static final LongMeaning longMeaning = new LongMeaning();
    private static final DoubleMeaning doubleMeaning = new DoubleMeaning();
    /**
     * Column the collection grouper writes each group's row count under; the at-least-N and top-N
     * collectors read it back by this name.
     */
    private static final String COUNT_COLUMN_NAME = "__dku_count";

    public PivotRecipeBuiltinExecutor(SQLBasedEngineStatus engine, JobActivity activity, PivotRecipePayloadParams params) {
        super(engine, activity, params);
    }

    @Override
    protected void execute(final List<PivotElementsModalities> pivotElementsModalities) throws Exception {
        PivoterBuiltinRunner subRunner = new PivoterBuiltinRunner(activity, pivotElementsModalities);

        // The hook lets an abort notify the sub-runner before stopping it. Try-with-resources
        // closes the hook whether run ends normally or throws.
        try (AutoCloseable hook = startAbortableTask(new Runnable() {
            @Override
            public void run() {
                logger.info("Aborting pivoting query");
                subRunner.notifyBeforeAborting();
            }
        })) {
            // init must come before run, since prepareStages reads the inputs and outputs that
            // init registers.
            subRunner.init();
            subRunner.run();
        }
    }

    @Override
    protected List<PivotedModality> doCollectModalities(PivotElement pivotElement) throws Exception {
        PivotModalityCollectorBuiltinRunner subRunner;

        subRunner = new PivotModalityCollectorBuiltinRunner(activity, pivotElement);

        try (AutoCloseable hook = startAbortableTask(new Runnable() {
            @Override
            public void run() {
                logger.info("Aborting modality collection query");
                subRunner.notifyBeforeAborting();
            }
        })) {
            // initOutputs reads schemaAfterComputedCols, which initInputs sets, so inputs must be
            // initialised before outputs.
            subRunner.init();
            subRunner.run();
        }
        // Valid only after run: the collector is created in initOutputs and filled by the grouper
        // stage's output rows.
        return subRunner.getCollectedModalities();
    }

    /**
     * Builds the stage chain: optional distinct, optional filter, optional user computed columns,
     * one computed-column stage for all pivoted columns, then a grouper writing to the main
     * output.
     */
    public class PivoterBuiltinRunner extends AbstractStagedThreadedBuiltinRunner {
        private final List<PivotElementsModalities> pivotElementsModalities;

        public PivoterBuiltinRunner(JobActivity activity, List<PivotElementsModalities> pivotElementsModalities) {
            super(activity);
            this.pivotElementsModalities = pivotElementsModalities;
        }

        @Override
        public List<Output> prepareStages(File tempDirectory) throws Exception {
            // These checks run only when assertions are enabled; otherwise a missing role fails at
            // the get calls below.
            assert (inputs.containsKey("main") && !inputs.get("main").isEmpty());
            assert (outputs.containsKey("main") && !outputs.get("main").isEmpty());
            Input input = inputs.get("main").get(0);
            Output output = outputs.get("main").get(0);

            GrelExpression preFilterExpression;
            if (FilterDescUtils.willFilter(params.preFilter)) {
                preFilterExpression = FilterDescUtils.getGrelFilterExpression(params.preFilter);
            } else {
                preFilterExpression = null;
            }
            // The distinct stage is independent of whether the filter does anything, and it is
            // added before the filtering stage.
            if (params.preFilter != null && params.preFilter.distinct) {
                this.stages.add(
                        new KeepDistinctRowsThread(
                                input.schema,
                                new File(tempDirectory, "prefilter")                ));
            }
            if (preFilterExpression != null) {
                this.stages.add(new FilteringThread(preFilterExpression));
            }

            // Extended with the user computed columns so that source-column types and key-column
            // types used in the modality conditions can be looked up.
            Schema schemaAfterComputedCols = new Schema(input.schema);
            if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
                this.stages.add(new ComputedColumnsThread(params.computedColumns));
                for (ComputedColumn cc : params.computedColumns) {
                    ComputedColumnUtils.addToSchema(schemaAfterComputedCols, cc);
                }
            }

            // One GREL column per modality and value column, plus an optional count column per
            // modality. For example, 2 modalities and 3 value columns give 6 columns, and up to 2
            // more count columns.
            List<ComputedColumn> pivotedColumns = newArrayList();
            for (PivotElementsModalities pivotElementModalities : pivotElementsModalities) {

                List<PivotedModality> modalities = pivotElementModalities.pivotedModalities;
                PivotElement pivotElement = pivotElementModalities.pivotElement;

                for (PivotedModality modality : modalities) {
                    // Boolean GREL condition matching a row's key columns against this modality's
                    // values.
                    String condition = modality.asExpression(pivotElement.keyColumns, schemaAfterComputedCols);

                    for (PivotedColumn pivotedColumn : modality.valueColumns) {
                        ComputedColumn computedColumn = new ComputedColumn();
                        computedColumn.name = pivotedColumn.pivoted;
                        computedColumn.type = schemaAfterComputedCols.getColumn(pivotedColumn.source).getType().getName();
                        computedColumn.mode = ComputedColumn.Mode.GREL;
                        // Copies the source value as a string when the row matches and null
                        // otherwise, so the grouping aggregates only see matching rows. The source
                        // name is quoted so any column name is valid inside the expression.
                        computedColumn.expr = "if(" + condition + ",strval(" + FilterDescUtils.getGrelQuotedString(pivotedColumn.source) + "),null)";
                        pivotedColumns.add(computedColumn);
                    }

                    // Only modalities with a non-blank count column get the extra 1/null column.
                    if (isNotBlank(modality.globalCountColumn)) {
                        ComputedColumn computedColumn = new ComputedColumn();
                        computedColumn.name = modality.globalCountColumn;
                        computedColumn.type = Type.BIGINT.getName();
                        computedColumn.mode = ComputedColumn.Mode.GREL;
                        // 1 for rows matching the modality and null otherwise, typed BIGINT, so
                        // the count afterwards only counts matching rows.
                        computedColumn.expr = "if(" + condition + ",1,null)";
                        pivotedColumns.add(computedColumn);
                    }
                }
            }
            logger.info("Compute " + pivotedColumns.size() + " pivoted columns ");

            // Includes the pivoted columns so the grouping parameters and the grouper can resolve
            // their names and types.
            Schema schemaAfterPivot = new Schema(schemaAfterComputedCols);

            // first make the pivoted columns
            this.stages.add(new ComputedColumnsThread(pivotedColumns));
            for (ComputedColumn cc : pivotedColumns) {
                ComputedColumnUtils.addToSchema(schemaAfterPivot, cc);
            }

            // also compute classic aggregates
            GroupingRecipePayloadParams groupingParams = params.generateGroupingRecipeParams(identifiers, pivotElementsModalities, schemaAfterPivot);

            // Unlike the collection grouper, this one gets no count column name (null); the
            // aggregates come from the generated grouping values.
            Grouper2 grouper = new Grouper2(
                    groupingParams.getRawGroupingKeys(),
                    groupingParams.values,
                    null,
                    new File(tempDirectory, "grouper"),
                    mergeSortParams,
                    null);

            // Last stage: its grouped rows go to the single main output returned below.
            this.stages.add(new GrouperThread(grouper, schemaAfterPivot));

            return newArrayList(output);
        }
    }


    /**
     * Overrides input and output setup: it reads the whole main input dataset and sends grouped
     * rows to an in-memory CollectorRowProcessor instead of to a dataset.
     */
    public class PivotModalityCollectorBuiltinRunner extends AbstractStagedThreadedBuiltinRunner {
        private final PivotElement pivotElement;
        private CollectorRowProcessor collector;
        /**
         * Set by initInputs and used by initOutputs and prepareStages to type the key columns,
         * including computed ones.
         */
        private Schema schemaAfterComputedCols;

        public PivotModalityCollectorBuiltinRunner(JobActivity activity, PivotElement pivotElement) {
            super(activity);
            this.pivotElement = pivotElement;
        }

        /**
         * Turns each collected key tuple into one PivotedModality, named through the slugifier
         * chosen by params.modalitySlugification. Order follows the collector's list; for top-N
         * this is ascending count.
         */
        public List<PivotedModality> getCollectedModalities() {
            List<PivotedModality> modalities = Lists.newArrayList();
            ModalitySlugifier modalitySlugifier = ModalitySlugifiers.getSlugifier(params.modalitySlugification);
            for (List<String> values : collector.getModalities()) {
                modalities.add(PivotedModality.fromModalities(values, pivotElement, modalitySlugifier));
            }
            return modalities;
        }

        @Override
        protected void initInputs() throws IOException {
            String role = "main";

            // Only the first input of the main role is used.
            RecipeInput recipeInput = recipe.getModel().getInputsForRole(role).get(0);
            Input input = new Input();

            Dataset inputDS = Dataset.fromSerialized(datasetsDAO.getMandatory(recipeInput.getLoc(recipe.getProjectKey())));
            input.schema = inputDS.getSchema();

            // A full selection, so every row of the input is read.
            StreamableDatasetSelection ds = StreamableDatasetSelection.full();
            input.cf = new StreamColumnFactory(input.schema);
            input.is = UniversalSingleThreadPuller.pull(authCtxService.getAuthCtx(), inputDS, ds, input.cf, activity.warnContext);

            // The role's list is created on first use, then the input is appended.
            if (!inputs.containsKey(role))
                inputs.put(role, new ArrayList<Input>());
            inputs.get(role).add(input);

            // Built the same way as the pivoter's schema, so key columns that are computed columns
            // can be typed.
            schemaAfterComputedCols = new Schema(input.schema);
            if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
                for (ComputedColumn cc : params.computedColumns) {
                    ComputedColumnUtils.addToSchema(schemaAfterComputedCols, cc);
                }
            }
        }

        @Override
        protected void initOutputs() throws Exception {
            String role = "main";

            // No schema or dataset writer: the collector itself receives the grouped rows.
            Output output = new Output();
            output.cf = new StreamColumnFactory();
            output.rf = new StreamRowFactory();

            // The value limit picks the collector. A null or any other value matches no branch and
            // raises an Error.
            if (pivotElement.valueLimit == PivotValueLimit.NO_LIMIT) {
                collector = new CollectAllRowProcessor(output.cf, pivotElement.keyColumns, schemaAfterComputedCols);
            } else if (pivotElement.valueLimit == PivotValueLimit.AT_LEAST_N_OCC) {
                collector = new AtLeastNCollectorRowProcessor(output.cf, pivotElement.keyColumns, schemaAfterComputedCols, pivotElement.minOccLimit);
            } else if (pivotElement.valueLimit == PivotValueLimit.TOP_N) {
                collector = new TopNCollectorRowProcessor(output.cf, pivotElement.keyColumns, schemaAfterComputedCols, pivotElement.topnLimit);
            } else {
                throw new Error("Unexpected value limit on modality collection");
            }
            output.out = collector;
            outputs.put(role, newArrayList(output));
        }

        @Override
        public List<Output> prepareStages(File tempDirectory) throws Exception {
            assert (inputs.containsKey("main") && !inputs.get("main").isEmpty());
            assert (outputs.containsKey("main") && !outputs.get("main").isEmpty());
            Input input = inputs.get("main").get(0);
            Output output = outputs.get("main").get(0);

            GrelExpression preFilterExpression;
            if (FilterDescUtils.willFilter(params.preFilter)) {
                preFilterExpression = FilterDescUtils.getGrelFilterExpression(params.preFilter);
            } else {
                preFilterExpression = null;
            }
            if (params.preFilter != null && params.preFilter.distinct) {
                this.stages.add(
                        new KeepDistinctRowsThread(
                                input.schema,
                                new File(tempDirectory, "prefilter")                ));
            }
            if (preFilterExpression != null) {
                this.stages.add(new FilteringThread(preFilterExpression));
            }

            // Only the stage is added here; the schema already got these columns in initInputs.
            if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
                this.stages.add(new ComputedColumnsThread(params.computedColumns));
            }

            // now make a groupby
            List<GroupingKey> keysDesc = newArrayList();
            // Left empty, so the only per-group figure is the count written under
            // COUNT_COLUMN_NAME.
            List<GroupingValue> valuesDesc = newArrayList();

            for (String key : pivotElement.keyColumns) {
                keysDesc.add(new GroupingKey(key));
            }
            // Emits one row per distinct key tuple, with its row count.
            Grouper2 grouper = new Grouper2(
                    keysDesc,
                    valuesDesc,
                    COUNT_COLUMN_NAME,
                    new File(tempDirectory, "collector"),
                    mergeSortParams,
                    null);

            this.stages.add(new GrouperThread(grouper, schemaAfterComputedCols));
            return newArrayList(output);
        }
    }


    /**
     * Base collector: collect converts a grouped row's key values to canonical strings and appends
     * the tuple in arrival order. It keeps no counts itself and does nothing on postProcess or
     * cancel.
     */
    private static abstract class CollectorRowProcessor implements SingleInputRowProcessor {
        private final List<String> keys;
        protected final ColumnFactory cf;
        private final Schema schema;
        private final List<List<String>> modalities = newArrayList();

        public CollectorRowProcessor(ColumnFactory cf, List<String> keys, Schema schema) {
            this.cf = cf;
            this.keys = keys;
            this.schema = schema;
        }

        /**
         * Booleans go through booleanMeaning and Boolean.toString, integer types through
         * Long.toString, and other numeric types through Double.toString. For example, a double
         * key parsed as 3 is stored as "3.0". Other types keep the raw string.
         */
        public void collect(Row row) {
            List<String> values = newArrayList();
            for (String key : keys) {
                Column column = cf.column(key);
                SchemaColumn schemaColumn = schema.getColumn(key);
                String value = row.get(column);
                if (value != null) {
                    Type type = schemaColumn.getType();
                    if (type == Type.BOOLEAN) {
                        values.add(Boolean.toString(booleanMeaning.parse(value)));
                    } else if (type.isNumeric()) {
                        if (type.isInteger()) {
                            values.add(Long.toString(longMeaning.longValue(value)));
                        } else {
                            values.add(Double.toString(doubleMeaning.doubleValue(value)));
                        }
                    } else {
                        values.add(value);
                    }
                } else {
                    // Null stays as a null entry, so each tuple has one slot per key column, in
                    // keyColumns order.
                    values.add(null);
                }
            }
            // There is no duplicate check here; each grouped row adds one tuple.
            modalities.add(values);
        }

        public List<List<String>> getModalities() {
            return modalities;
        }

        @Override
        public void postProcess() throws Exception {
        }

        @Override
        public void cancel() throws Exception {
        }
    }

    /**
     * Keeps every grouped row, regardless of its count.
     */
    private static class CollectAllRowProcessor extends CollectorRowProcessor {
        public CollectAllRowProcessor(ColumnFactory cf, List<String> keys, Schema schema) {
            super(cf, keys, schema);
        }

        @Override
        public void processRow(Row row) throws Exception {
            collect(row);
        }
    }

    /**
     * Keeps tuples whose group count is at least minOccLimit. With a limit of 5, a count of 5 is
     * kept and a count of 4 is dropped.
     */
    private static class AtLeastNCollectorRowProcessor extends CollectorRowProcessor {
        private final int minOccLimit;

        public AtLeastNCollectorRowProcessor(ColumnFactory cf, List<String> keys, Schema schema, int minOccLimit) {
            super(cf, keys, schema);
            this.minOccLimit = minOccLimit;
        }

        @Override
        public void processRow(Row row) throws Exception {

            String countStr = row.get(cf.column(COUNT_COLUMN_NAME));
            // Rows with a blank count are skipped. A non-numeric count makes Long.parseLong throw.
            if (isNotBlank(countStr)) {
                long count = Long.parseLong(countStr);
                if (count >= minOccLimit) {
                    collect(row);
                }
            }
        }
    }

    /**
     * Keeps the topnLimit tuples with the highest counts, using a min-heap on count.
     */
    private static class TopNCollectorRowProcessor extends CollectorRowProcessor {
        private final int topnLimit;
        private final PriorityQueue<CollectedRow> collected;

        private static class CollectedRow {
            private final Row row;
            private final long count;

            public CollectedRow(Row row, long count) {
                this.row = row;
                this.count = count;
            }
        }

        public TopNCollectorRowProcessor(ColumnFactory cf, List<String> keys, Schema schema, int topnLimit) {
            super(cf, keys, schema);
            this.topnLimit = topnLimit;
            // PriorityQueue rejects an initial capacity below 1, hence the max. With topnLimit 0
            // or less, every added row is polled at once, so nothing is kept.
            this.collected = new PriorityQueue<CollectedRow>(Math.max(topnLimit, 1), new Comparator<CollectedRow>() {
                @Override
                public int compare(CollectedRow a, CollectedRow b) {
                    // Ascending order puts the lowest count at the head. Comparing with < and >
                    // avoids the overflow a subtraction cast to int could cause.
                    return a.count < b.count ? -1 : a.count > b.count ? 1 : 0;
                }
            });
        }

        @Override
        public void processRow(Row row) throws Exception {
            String countStr = row.get(cf.column(COUNT_COLUMN_NAME));
            if (isNotBlank(countStr)) {
                long count = Long.parseLong(countStr);
                collected.add(new CollectedRow(row, count));
                // With topnLimit 2 and counts 7, 3, 9, adding 9 makes the size 3, so 3 is polled
                // and 7 and 9 remain. Among tied counts, which one is dropped is left to the
                // queue.
                while (collected.size() > topnLimit) {
                    // drop the lowest count
                    collected.poll();
                }
            }
        }


        /**
         * Drains the heap into the collected list, lowest count first. A later call finds the heap
         * empty and returns the same list unchanged.
         */
        @Override
        public List<List<String>> getModalities() {

            CollectedRow row = collected.poll();
            while (row != null) {
                collect(row.row);
                row = collected.poll();
            }
            return super.getModalities();
        }
    }

}
