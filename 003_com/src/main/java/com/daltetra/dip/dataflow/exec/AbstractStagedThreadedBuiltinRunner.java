/*
 * Runs a recipe as a chain of stages, each on its own thread, which a subclass's prepareStages
 * adds to the shared stages list. With auto-piping, run links the stages in list order: the first
 * reads the main input, each later one reads an in-memory stream written by the one before, and
 * the last writes the main output. Wiring must be done before start, and for each stage
 * setInputFactories must come before setOutputFactories, because most stages copy their input
 * columns into the output factory. A stage that fails calls interruptStages to stop all stages,
 * then cancels its own output. The runner joins every thread and rethrows the first recorded stage
 * error. The filtering and distinct-row logic is also provided as standalone ProcessorOutput
 * sinks.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.dataflow.exec.grouping.Grouper2;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.sort.NumberedRow;
import com.daltetra.dip.datalayer.sort.RowsComparator;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.window.Windower;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.ExpressionError;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.processors.transform.ColumnRenamer;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The Staged Runner is a algorithm that consists in a succession of stages that each have input and 
 * output row interfaces. Intermediate rows are made of streams, i.e. they can just be read once and not shared. 
 * Whereas, stages are each assigned a thread and run independently. It is possible/natural to backpropagate
 * interruption up from the last stage. 
 */
public abstract class AbstractStagedThreadedBuiltinRunner extends AbstractInitializedRunner {

	/**
	 * Shared by the runner and every inner stage class; the two static sink classes below use
	 * their own loggers.
	 */
	private static  DKULogger logger = DKULogger.getLogger("dku.recipes.abstractthreaded.builtin");

	/**
	 * Filled by prepareStages; list order is pipe order when auto-piping, and is also the order in
	 * which stages are started, joined and checked for errors.
	 */
	protected final List<ComputationStage> stages = Lists.newArrayList();

	/**
	 * Defaults created in the constructor; read by KeepDistinctRowsThread when it builds its
	 * sorter and spill storage inside run, so a subclass can replace it any time before run.
	 */
	protected Sorter.MergeSortParams mergeSortParams;
	
	/**
	 * When false, run does no wiring, so prepareStages must call setInputFactories and
	 * setOutputFactories on every stage itself.
	 */
	protected boolean autoPiping;

	/**
	 * Defaults to auto-piping.
	 */
	public AbstractStagedThreadedBuiltinRunner(JobActivity activity) {
		this(activity, true);
	}

	public AbstractStagedThreadedBuiltinRunner(JobActivity activity, boolean autoPiping) {
		super(activity);
		// Runs Spring autowiring on this instance before the runner's own fields are set.
		SpringUtils.getInstance().autowire(this);
		this.mergeSortParams = new Sorter.MergeSortParams();
		this.autoPiping = autoPiping;
	}
	

	@Override
	public void notifyBeforeAborting() {
	}

    /**
     * Must add at least one stage to stages; run ignores the returned list. The directory is
     * removed once run leaves its try block, so stages may only use it while they run.
     */
    abstract protected List<Output> prepareStages(File tempDirectory) throws Exception;

    @Override
	public void run() throws Exception {
        // The temp folder is deleted only after every stage has been joined, or when an exception
        // leaves this block.
        try (AutoDelete tempDirectory = FlowJobUtils.getTmpFolder("staged-runner", "tmp")) {
            prepareStages(tempDirectory);
            
            // Do a basic auto-piping if asked, connecting output of i to input of i+1

            if (stages.isEmpty()) {
                throw new RuntimeException("Recipe has no stage");
            }

            // Only the first "main" input and the first "main" output are used; any other inputs
            // or outputs are left for the stages to handle.
            if (autoPiping) {
                if (  !inputs.containsKey("main") 
                   || inputs.get("main").isEmpty() 
                   || !outputs.containsKey("main") 
                   || outputs.get("main").isEmpty()) {
                    throw new RuntimeException("Cannot auto-pipe the stages together, because there is no main input or no main output. Consider turning autoPiping to false.");
                }
                
                Input mainInput = inputs.get("main").get(0);
                Output mainOutput = outputs.get("main").get(0);

                // The first stage gets the main input's column factory and stream but a null row
                // factory, so stages must cope with a null input RowFactory; RenamingThread, for
                // example, falls back to its output factory.
                ColumnFactory lastCf = mainInput.cf;
                RowFactory lastRf = null;
                RowInputStream lastInput = mainInput.is;

                // With three stages: stage 0 reads the main input and writes stream A, stage 1
                // reads A and writes stream B, and stage 2 reads B and writes the main output.
                for (int i = 0; i < stages.size(); i++) {
                    ComputationStage stage = stages.get(i);
                    // Each stage's input is wired before its output, and its output column factory
                    // becomes the next stage's input factory, so columns added by a stage are
                    // visible to the stages after it.
                    stage.setInputFactories(lastCf, lastRf, lastInput);

                    if (i == stages.size() - 1) {
                        // The last stage writes through an adapter around the main output's
                        // ProcessorOutput.
                        stage.setOutputFactories(mainOutput.cf, mainOutput.rf, new ProcessorOutputToSIP(mainOutput.out));
                    } else {
                        // build intermediate streams and connect input/output
                        ColumnFactory nextCf = new StreamColumnFactory();
                        RowFactory nextRf = new StreamRowFactory();
                        // The same stream object is the ProcessorOutput of stage i and the
                        // RowInputStream of stage i+1, which is why intermediate rows can be read
                        // only once.
                        UniversalSingleThreadPuller.Stream stream = new UniversalSingleThreadPuller.Stream();
                        stage.setOutputFactories(nextCf, nextRf, stream);
                        lastCf = nextCf;
                        lastRf = nextRf;
                        lastInput = stream;
                    }
                }

            }


            // All stages start before any join, so producers and consumers run at the same time,
            // with rows flowing through the streams.
            startStages();
            waitStages();

            // Errors are checked only after every thread has ended; if several stages failed, only
            // the first in list order is wrapped and thrown.
            for (ComputationStage stage : stages) {
                if (stage.getException() != null) throw new Exception("One stage failed", stage.getException());
            }
        }
    }

	/**
	 * Synchronized on the same monitor as interruptStages: if a stage fails while the others are
	 * still being started, its interruptStages call waits until the loop ends and then also
	 * reaches the stages started last.
	 */
	private synchronized void startStages() {
		for (ComputationStage stage : stages) {
			stage.start();
		}
	}

	/**
	 * Joins stages in list order. If the runner thread is interrupted, it restores the flag,
	 * interrupts every stage and rethrows without waiting for the remaining threads.
	 */
	private void waitStages() throws InterruptedException {
		for (ComputationStage stage : stages) {
			try {
				stage.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logger.warn("Failed to join with thread", e);
				interruptStages();
				throw e;
			}
		}
	}

	/**
	 * Called by a failing stage from its own thread, or by waitStages. It interrupts every stage,
	 * including the caller, so a stage blocked reading or writing a stream can stop.
	 */
	protected synchronized void interruptStages() {
		logger.warn("Interrupting staged recipe runner");
		for (ComputationStage stage : stages) {
			stage.interrupt();
		}
	}
	

	/**
	 * An abstract stage in the runner, run as its own Thread.
	 * isn't instantiated per se, subclass need to be used instead.
	 */
	public abstract class ComputationStage extends Thread {
	    
	    /**
	     * Non-static inner class, so subclasses can call the enclosing runner's interruptStages
	     * and read its mergeSortParams.
	     */
	    protected ComputationStage() {
            super();
        }
	    
        @Override
        abstract public void run();
        
        /** Set input objects for this stage */
        abstract public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input);
        
        /** Set output objects for this stage */
        abstract public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output);

        /**
         * Null after a clean run or a plain interruption. Set inside run and read by the runner
         * after join, which makes the write visible to it.
         */
        protected abstract Throwable getException();

    }


    /**
     * Copies each input row into a new row, applies the ColumnRenamer to that copy in place, and
     * emits it.
     */
    public class RenamingThread extends ComputationStage {
        private final ColumnRenamer columnRenamer;
        private Throwable exception;
        private RowInputStream input;
        private RowFactory inputRf;
        private long rowCount = 0;
        private ProcessorOutput output;
        private ColumnFactory inputCf;
        private RowFactory outputRf;
        /**
         * Columns registered in the input factory before any row is read.
         */
        private Schema inputSchema;

        public RenamingThread(ColumnRenamer columnRenamer, Schema inputSchema) {
            super();
            this.columnRenamer = columnRenamer;
            this.inputSchema = inputSchema;
        }


        /**
         * Add schema columns from the schema to the column factory, so that they're actually created regardless of what the column factory gives
         */
        public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input) {
            this.input = input;
            this.inputRf = rf;
            this.inputCf = cf;
            // Registering every schema column makes the copy loop in run include columns the
            // upstream factory had not yet created.
            if (inputCf != null) for (SchemaColumn c: this.inputSchema.getColumns()) {
                inputCf.column(c.getName()); // Will crash in sealed ColumnFactory
            }
        }

        /**
         * Add all columns from the input factory to the output factory, so the final data-frame has all columns
         */
        public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
            this.output = output;
            this.outputRf = rf;
            // Copies every input column name, including those just registered from inputSchema, so
            // the output factory covers the whole input.
            if (this.inputCf != null && cf != null) for (Column c: this.inputCf.columns()) {
                cf.column(c.getName()); // Will crash in sealed ColumnFactory
            }
        }

        @Override
        public void run() {
            try {
                Row row = input.next();
                while (row != null) {
                    rowCount ++;

                    // Under auto-piping the first stage has no input row factory, so the row is
                    // built from the output factory instead.
                    Row currentRow = (inputRf != null ? inputRf : outputRf).row();
                    // Values are copied column by column over the input factory's columns, so a
                    // column the renamer adds or renames exists only in the copy.
                    for (Column sc2: inputCf.columns()) {
                        currentRow.put(sc2, row.get(sc2)); // Will crash in sealed row
                    }

                    columnRenamer.processRow(currentRow);
                    this.output.emitRow(currentRow);
                    row = input.next();
                }

                // Signals the end of the stream downstream; without it the next stage would block
                // waiting for rows.
                this.output.lastRowEmitted();
                logger.info("Renamed columns in " + rowCount + " rows");
            } catch (InterruptedException e) {
                logger.info("Interrupted renaming columns after " + rowCount + " rows");
                try {
                    this.output.cancel();
                } catch (Exception e1) {
                    this.exception = e1;
                }
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Renaming columns failed after " + rowCount + " rows", e);
                interruptStages();
                try {
                    this.output.cancel();
                } catch (Exception e1) {
                    logger.error("Failed to cleanup resources", e1);
                }
                exception = e;
            }
        }

        @Override
        protected Throwable getException() {
            return exception;
        }

    }

	 
	/**
	 * Evaluates one formula per computed column against each input row, and emits a copy of the
	 * row with the results added under the computed column names.
	 */
	public class ComputedColumnsThread extends ComputationStage {
	    private final List<ComputedColumn> computedColumns;
	    /**
	     * Keyed by expression text, so two computed columns with identical formulas share one
	     * Expression, compiled with the variables context of the later one.
	     */
	    private final Map<String, Expression> compiledExpressions = Maps.newHashMap();
	    private Throwable exception;
	    private RowInputStream input;
	    private ColumnFactory inputCf;
	    private long rowCount = 0;
	    private ProcessorOutput output;
	    private ColumnFactory outputCf;
	    private RowFactory outputRf;

        public ComputedColumnsThread(List<ComputedColumn> computedColumns) {
            super();
            this.computedColumns = computedColumns;
        }

        @Override
        public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input) {
            this.input = input;
            this.inputCf = cf;
            // Need to compile out new expressions with the new columnset & context.
            for (ComputedColumn cc : computedColumns) {
                // Only formula mode GREL is accepted. The exception is thrown during wiring, in
                // the runner thread, before any stage starts.
                if (cc.mode != ComputedColumn.Mode.GREL) {
                    throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE,
                            "Cannot use DSS engine with formula of type " + cc.mode);
                }

                Expression exp = new Expression(cc.expr);
                exp.setVariablesContext(cc.exprVariablesContext);
                // Compiled against the input factory, and run evaluates against the input row, so
                // a formula does not see values computed earlier in the same stage.
                exp.setColumnFactory(inputCf);
                compiledExpressions.put(cc.expr, exp);
            }
        }

        @Override
        public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
            this.output = output;
            this.outputCf = cf;
            this.outputRf = rf;
            // Only input columns are copied here; computed result columns are created in the
            // output factory by name in run.
            if (this.inputCf != null && this.outputCf != null) for (Column c: inputCf.columns()) {
                this.outputCf.column(c.getName()); // Will crash in sealed ColumnFactory
            }
        }

        @Override
        protected Throwable getException() {
            return exception;
        }

        public void run() {
            try {
                Row row = input.next();
                while (row != null) {
                    rowCount ++;

                    // The output row factory is used unconditionally here, so this stage needs a
                    // non-null one.
                    Row outRow = outputRf.row();
                    for (Column c: inputCf.columns()) {
                        outRow.put(c, row.get(c));
                    }
                    
                    for (ComputedColumn cc : computedColumns) {
                        Column col = outputCf.column(cc.name);
                        Expression exp = compiledExpressions.get(cc.expr);
                        
                        // Conversion of results: a String is stored as is; a Boolean is stored as
                        // a boolean; a Number such as 3.5 is stored as the string "3.5"; null is
                        // stored as a null string; any other object is stored through toString
                        // with a warning.
                        Object out = exp.evaluate(row);
                        
                        // A formula error aborts the whole stage. The IllegalArgumentException
                        // reaches the general catch below, which interrupts every stage.
                        if (out instanceof ExpressionError) {
                            throw new IllegalArgumentException("Computed column evaluation of '" + cc.expr + "' failed: " + ((ExpressionError)out).message); 
                        } else if (out instanceof String) {
                            outRow.put(col, (String) out);
                        } else if (out instanceof Boolean) {
                            outRow.put(col, ((Boolean) out).booleanValue());
                        } else if (out instanceof Number) {
                            outRow.put(col, ((Number) out).toString());
                        } else if (out == null) {
                            outRow.put(col, (String) null);        
                        } else {
                            logger.warn("Unknown type of formula result: " + cc.expr);
                            outRow.put(col, out.toString());
                        }
                    }

                    output.emitRow(outRow);
                    row = input.next();
                }

                output.lastRowEmitted();
                logger.info("Computed " + rowCount + " rows with computed columns");
            } catch (InterruptedException e) {
                logger.info("Interrupted computed columns");
                try {
                    this.output.cancel();
                } catch (Exception e1) {
                    this.exception = e1;
                }
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Computed columns failed", e);
                interruptStages();
                try {
                    this.output.cancel();
                } catch (Exception e1) {
                    logger.error("Failed to cleanup resources", e1);
                }
                exception = e;
            }
        }
    }

    /**
     * Passes every input row through a FilteringRowsProcessorOutput that writes kept rows to this
     * stage's output.
     */
    public class FilteringThread extends ComputationStage {
        private final GrelExpression grelFilter;
        private Expression filter;
        private Throwable exception;
        private RowInputStream input;
        private ProcessorOutput output;
        private ColumnFactory inputCf;

        public FilteringThread(GrelExpression grelFilter) {
            super();
            this.grelFilter = grelFilter;
        }

        @Override
        public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input) {
            this.input = input;
            this.inputCf = cf;
            this.filter = GrelExpression.build(grelFilter);
            this.filter.setColumnFactory(cf);
        }

        @Override
        public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
            this.output = output;
            // Filtering only drops rows, so the output column set is exactly the input one.
            if (this.inputCf != null && cf != null) for (Column c: inputCf.columns()) {
                cf.column(c.getName()); // Will crash in sealed ColumnFactory
            }
        }

        @Override
        protected Throwable getException() {
            return exception;
        }

        public void run() {
            FilteringRowsProcessorOutput processor = null;
            try {
                // The processor compiles its own filter against the input factory and forwards
                // kept rows unchanged, without copying them.
                processor = new FilteringRowsProcessorOutput(this.output, inputCf, this.grelFilter);

                Row row = input.next();
                while (row != null) {
                    processor.emitRow(row);
                    row = input.next();
                }

                processor.lastRowEmitted();
            } catch (InterruptedException e) {
                logger.info("Interrupted filtering rows");
                try {
                    // Cancelling through the processor in turn cancels this stage's output.
                    processor.cancel();
                } catch (Exception e1) {
                    this.exception = e1;
                }
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Filtering rows failed", e);
                interruptStages();
                try {
                    this.output.cancel();
                } catch (Exception e1) {
                    logger.error("Failed to cleanup resources", e1);
                }
                exception = e;
            }
        }
    }

    
    /**
     * A sink that evaluates a GREL filter on each row and forwards truthy rows to the wrapped
     * output. It is static, so it needs no runner and can be used on its own.
     */
    public static class FilteringRowsProcessorOutput extends SinkProcessorOutput {

        private static final DKULogger logger = DKULogger.getLogger("dku.recipes.processor.filtering");

        private final ProcessorOutput output;
        private long inputRowCount = 0;
        private long outputRowCount = 0;
        private final GrelExpression grelFilter;
        private Expression filter;

        public FilteringRowsProcessorOutput(ProcessorOutput output, ColumnFactory inputCf, GrelExpression grelFilter) {
            super();
            this.output = output;
            this.grelFilter = grelFilter;
            this.filter = GrelExpression.build(this.grelFilter);
            this.filter.setColumnFactory(inputCf);
        }

        @Override
        public void emitRow(Row row) throws Exception {
            try {
                inputRowCount++;
                // Progress is logged every 1000 input rows, for example at rows 1000 and 2000 but
                // not 1500.
                if (inputRowCount % 1000 == 0) {
                    logger.info("Done " + inputRowCount);
                }

                // The same Row object is forwarded, and the output count rises only for forwarded
                // rows.
                if (filter.isTrueish(row)) {
                    output.emitRow(row);
                    outputRowCount++;
                }

            } catch (Exception e) {
                cancel();
                throw e;
            }
        }

        @Override
        public void lastRowEmitted() throws Exception {
            try {
                logger.info("Read " + inputRowCount + " rows");
                output.lastRowEmitted();
                logger.info("Done filtering.");
                // For example, 100 rows read with 40 truthy gives "Kept 40 filtered rows out of
                // 100".
                logger.info("Kept " + outputRowCount + " filtered rows out of " + inputRowCount);
            } catch (Exception e) {
                cancel();
                throw e;
            }
        }

        @Override
        public void cancel() throws Exception {
            output.cancel();
        }

    }

    /**
     * Removes duplicate rows by sorting every row on all schema columns, spilling to the given
     * folder when needed, and then emitting only the first row of each run of equal rows. Output
     * comes in sorted order, not input order.
     */
    public static class KeepDistinctRowsProcessorOutput extends SinkProcessorOutput {

        private static final DKULogger logger = DKULogger.getLogger("dku.recipes.processor.keepdistinct");

        private final ProcessorOutput output;
        public final Sorter sorter;
        private final SpilledRowsStorage storage;
        private final List<Sorter.SortSpec> outputSpecs;
        private final File folder;
        private long inputRowCount = 0;
        private long outputRowCount = 0;

        public KeepDistinctRowsProcessorOutput(ProcessorOutput output, Schema schema, RowFactory outputRf, ColumnFactory inputCf, ColumnFactory outputCf, File folder, Sorter.MergeSortParams mergeSortParams)
                throws IOException {
            super();
            this.output = output;

            // Input specs bind schema columns to the input factory for sorting; output specs bind
            // the same names to the output factory for comparing the rows the sorter returns,
            // which it builds with outputRf and outputCf.
            List<Sorter.SortSpec> inputSpecs = this.buildSpecs(schema, inputCf);
            this.outputSpecs = this.buildSpecs(schema, outputCf);

            this.folder = folder;
            // Spill files go under the folder and hold the schema's columns as resolved in the
            // input factory.
            this.storage = new SpilledRowsStorage(this.folder, SpilledRowsStorage.factoryColumnsOfSchema(inputCf, schema), mergeSortParams);
            this.sorter = new Sorter(inputSpecs, schema, inputCf, this.storage, outputRf, outputCf, mergeSortParams);
        }

        @Override
        public void emitRow(Row row) throws Exception {
            try {
                // Counted only after the sorter has accepted the row.
                sorter.emitRow(row);
                inputRowCount++;
                if (inputRowCount % 1000 == 0) {
                    logger.info("Done " + inputRowCount);
                }
            } catch (Exception e) {
                cancel();
                closeStorage();
                throw e;
            }
        }

        @Override
        public void lastRowEmitted() throws Exception {
            try {
                logger.info("Read " + inputRowCount + " rows");
                sorter.lastRowEmitted();
                // Writing is closed after the sorter finishes and before read, so the iterator
                // sees every spilled row.
                storage.doneWriting();

                logger.info("Done sorting, start removing duplicates");
                RowsComparator outputComparator = new RowsComparator(outputSpecs, RowsComparator.NullsOrdering.AUTO);

                SortedRowsIterator rowsIterator = sorter.read();
                NumberedRow lastPeer = null;
                while (rowsIterator.hasNext()) {
                    NumberedRow row = rowsIterator.next().row;
                    // Duplicates are adjacent after sorting, so a comparison with the last emitted
                    // row is enough: sorted values a, a, b, b, b, c emit a, b and c, giving "Kept
                    // 3 distinct rows out of 6". Columns outside the schema are ignored when
                    // comparing.
                    if (lastPeer == null || outputComparator.compare(lastPeer, row) != 0) {
                        lastPeer = row;
                        this.output.emitRow(row.row);
                        outputRowCount++;
                    }
                }
                output.lastRowEmitted();
                logger.info("Kept " + outputRowCount + " distinct rows out of " + inputRowCount);

            } catch (Exception e) {
                cancel();
                throw e;
            } finally {
                // Runs on success and on failure, so spill files are released either way.
                closeStorage();
            }

        }

        /**
         * Close failures are only logged, so they never hide the exception that led here.
         */
        private void closeStorage() {
            try {
                logger.infoV("Deleting temporary storage: %s", new Object[] { folder.getAbsolutePath() });
                storage.close();
            } catch (Exception e) {
                logger.warnV(e, "Failed to close temporary storage: %s", new Object[] { folder.getAbsolutePath() });
            }
        }

        @Override
        public void cancel() throws Exception {
            // Stops the sorter first, then the downstream output.
            sorter.cancel();
            output.cancel();
        }

        @Override
        public void setMaxMemoryUsed(long size) {
            this.sorter.setMaxMemoryUsed(size);
        }

        /**
         * One ascending spec per schema column, in schema order, bound to the factory's column
         * with the same name.
         */
        private List<Sorter.SortSpec> buildSpecs(Schema schema, ColumnFactory cf) {
            List<Sorter.SortSpec> specs = Lists.newArrayList();
            for (SchemaColumn schemaColumn : schema.getColumns()) {
                Sorter.SortSpec spec = new Sorter.SortSpec(schemaColumn.getName(), true);
                spec.schemaColumn = schemaColumn;
                spec.factoryColumn = cf.column(schemaColumn.getName());
                specs.add(spec);
            }
            return specs;
        }

    }
    
    /**
     * Streams its input into a KeepDistinctRowsProcessorOutput built at the start of run, which
     * then emits the distinct rows to this stage's output.
     */
    public class KeepDistinctRowsThread extends ComputationStage {
        private final Schema schema;
        private final File folder;
        private Throwable exception;
        private RowInputStream input;
        private ProcessorOutput output;
        private RowFactory outputRf;
        private ColumnFactory outputCf;
        private ColumnFactory inputCf;

        public KeepDistinctRowsThread(Schema schema, File folder) {
            super();
            this.schema = schema;
            this.folder = folder;
        }

        @Override
        public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input) {
            this.input = input;
            this.inputCf = cf;
        }

        @Override
        public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
            this.output = output;
            this.outputRf = rf;
            this.outputCf = cf;

            // Copies the input column names so the distinct rows read back from the sorter carry
            // every input column.
            if (this.inputCf != null && this.outputCf != null)
                for (Column c : inputCf.columns()) {
                    this.outputCf.column(c.getName()); // Will crash in sealed ColumnFactory
                }
        }

        public void run() {
            KeepDistinctRowsProcessorOutput processor = null;
            try {
                // Built inside run, so spill storage is created on this thread, and the runner's
                // current mergeSortParams are used.
                processor = new KeepDistinctRowsProcessorOutput(this.output, schema, outputRf, inputCf, outputCf, folder, mergeSortParams);

                Row row = input.next();
                while (row != null) {
                    processor.emitRow(row);
                    row = input.next();
                }

                processor.lastRowEmitted();
            } catch (InterruptedException e) {
                logger.info("Interrupted keeping distinct rows");
                try {
                	processor.cancel();
                } catch (Exception e1) {
                    this.exception = e1;
                }
                // Closed here because lastRowEmitted, whose finally would do it, never ran;
                // processor is null if its constructor threw.
                if (processor != null) processor.closeStorage();
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Keep distinct rows failed", e);
                interruptStages();
                // Spill storage is released before the downstream output is cancelled.
                if (processor != null) processor.closeStorage();
                try {
                	this.output.cancel();
                } catch (Exception e1) {
                    logger.error("Failed to cleanup resources", e1);
                }
                exception = e;
            }
        }

        @Override
        protected Throwable getException() {
            return exception;
        }

    }

	/**
	 * Hands the whole stream to Grouper2.compute, which reads the input and writes grouped rows,
	 * then signals the end of output itself.
	 */
	public class GrouperThread extends ComputationStage {
		private final Grouper2 grouper;
		private final Schema inputSchema;
		private ProcessorOutput output;
		private RowInputStream input;
		private RowFactory outputRf;
		private ColumnFactory outputCf;
		private ColumnFactory inputCf;
		private Throwable exception;

		public GrouperThread(Grouper2 grouper, Schema inputSchema) {
			super();
			this.grouper = grouper;
			this.inputSchema = inputSchema;
		}

		public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input) {
			this.inputCf = cf;
			this.input = input;
		}

		/**
		 * Unlike the copying stages, no input columns go into the output factory here; the output
		 * column set is left to the grouper.
		 */
		public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
			this.outputCf = cf;
			this.outputRf = rf;
			this.output = output;
		}

		public void run() {
			try {
				grouper.compute(this.input, this.output, this.inputCf, this.outputCf, this.inputSchema, this.outputRf);
				// End of stream is signalled here only after compute returns normally.
				this.output.lastRowEmitted();
			} catch (InterruptedException e) {
				logger.info("Interrupted grouper aggregator");
				try {
					// On interruption the grouper is cancelled rather than the output, and a
					// cancel failure becomes the stage exception.
					grouper.cancel();
				} catch (Exception e1) {
					this.exception = e1;
				}
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				logger.error("Grouper aggregation failed", e);
				interruptStages();
				try {
					this.output.cancel();
				} catch (Exception e1) {
					logger.error("Failed to cleanup resources", e1);
				}
				exception = e;
			} finally {
                try {
                    grouper.close();
                } catch (IOException e) {
                    logger.error("Grouper aggregation cleanup failed", e);
                }
			}
		}

		public Throwable getException() {
			return exception;
		}
	}

    /**
     * Same flow as GrouperThread but with a Windower. There is no finally block, so the windower
     * is never closed here.
     */
    public class WindowerThread extends ComputationStage {
        private final Windower windower;
        private final Schema inputSchema;
        private ProcessorOutput output;
        private RowInputStream input;
        private RowFactory outputRf;
        private ColumnFactory outputCf;
        private ColumnFactory inputCf;
        private Throwable exception;

        public WindowerThread(Windower windower, Schema inputSchema) {
            super();
            this.windower = windower;
            this.inputSchema = inputSchema;
        }

        public void setInputFactories(ColumnFactory cf, RowFactory rf, RowInputStream input) {
            this.inputCf = cf;
            this.input = input;
        }

        public void setOutputFactories(ColumnFactory cf, RowFactory rf, ProcessorOutput output) {
            this.outputCf = cf;
            this.outputRf = rf;
            this.output = output;
        }

        public void run() {
            try {
                windower.compute(this.input, this.output, this.inputCf, this.outputCf, this.inputSchema, this.outputRf);
                this.output.lastRowEmitted();
            } catch (InterruptedException e) {
                logger.info("Interrupted window aggregator");
                try {
                    // On interruption the windower is cancelled, and a cancel failure becomes the
                    // stage exception.
                    windower.cancel();
                } catch (Exception e1) {
                    this.exception = e1;
                }
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Window aggregation failed", e);
                interruptStages();
                try {
                    this.output.cancel();
                } catch (Exception e1) {
                    logger.error("Failed to cleanup resources", e1);
                }
                exception = e;
            }
        }

        public Throwable getException() {
            return exception;
        }
    }

}
