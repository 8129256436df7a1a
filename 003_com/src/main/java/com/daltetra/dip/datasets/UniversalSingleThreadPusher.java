/*
 * Reads a dataset on the calling thread and pushes its rows through a chain of processor outputs
 * that filter and sample them according to a StreamableDatasetSelection. The static push overloads
 * build a pusher, optionally set a selection, and run push(); prepareForCount returns a pusher
 * that has not run yet. push() picks the input splits using the filter and derives an
 * ExtractionLimit telling the handler what it may apply while reading. It then builds the output
 * chain for the sampling method and drives the handler through pushSplits while reporting
 * progress.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.utils.ColumnOrderedProcessorOutput;
import com.daltetra.dip.datalayer.utils.ColumnRebalanceApproximateProcessorOutput;
import com.daltetra.dip.datalayer.utils.ColumnSamplingProcessorOutput;
import com.daltetra.dip.datalayer.utils.FilterProcessorOutput;
import com.daltetra.dip.datalayer.utils.LimitProcessorOutput;
import com.daltetra.dip.datalayer.utils.RandomRatioSamplingProcessorOutput;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetOrdering;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.input.stream.StreamOrientedDatasetHandler;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class UniversalSingleThreadPusher extends AbstractSingleThreadPusher {

    /**
     * Set by setDatasetSelection; push() falls back to full() when null and may write a default
     * ordering into it.
     */
    private StreamableDatasetSelection originalSelection;
    private TranslationService translationService;

    public UniversalSingleThreadPusher(AuthCtx authCtx, Dataset dataset, ProcessorOutput finalOutput, ColumnFactory cf, RowFactory rf) {
        this(authCtx, dataset, finalOutput, cf, rf, false);
    }

    public UniversalSingleThreadPusher(AuthCtx authCtx, Dataset dataset, ProcessorOutput finalOutput, ColumnFactory cf, RowFactory rf, boolean count) {
        super(authCtx, dataset, cf, rf, count);
        this.finalOutput = finalOutput;
        // Looked up in the Spring context at construction; used only to label the progress state.
        this.translationService = SpringUtils.getBean(TranslationService.class);
    }


    /**
     * Adapts a row consumer to ProcessorOutput; end, cancel and memory calls are ignored, so the
     * consumer gets no end-of-data signal.
     */
    private static class ConsumerBridgeOutput implements ProcessorOutput{
        private final Consumer<Row> f;
        public ConsumerBridgeOutput(Consumer<Row> f){
            this.f = f;
        }
        @Override
        public void emitRow(Row row) throws Exception {
            f.accept(row);
        }

        @Override
        public void lastRowEmitted() throws Exception {

        }

        @Override
        public void cancel() throws Exception {

        }

        @Override
        public void setMaxMemoryUsed(long size) {

        }

    }


    /**
     * Like ConsumerBridgeOutput, but hands each row over together with the StreamColumnFactory
     * given at construction.
     */
    private static class BiConsumerBridgeOutput implements ProcessorOutput{
        private final BiConsumer<StreamColumnFactory, Row> f;
        private final StreamColumnFactory scf;

        public BiConsumerBridgeOutput(StreamColumnFactory scf, BiConsumer<StreamColumnFactory, Row> f){
            this.scf = scf;
            this.f = f;
        }
        @Override
        public void emitRow(Row row) throws Exception {
            f.accept(scf, row);
        }

        @Override
        public void lastRowEmitted() throws Exception {

        }

        @Override
        public void cancel() throws Exception {

        }

        @Override
        public void setMaxMemoryUsed(long size) {

        }

    }

    /**
     * Overloads without a selection read with full(), the default chosen in push().
     */
    public static boolean push(AuthCtx authCtx, Dataset dataset, ProcessorOutput output, ColumnFactory cf, RowFactory rf) throws Exception{
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, output, cf, rf);
        return pusher.push();
    }

    public static boolean push(AuthCtx authCtx, Dataset dataset, Consumer<Row> consumer, ColumnFactory cf, RowFactory rf) throws Exception{
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, new ConsumerBridgeOutput(consumer), cf, rf);
        return pusher.push();
    }

    public static boolean push(AuthCtx authCtx, Dataset dataset, ProcessorOutput output, ColumnFactory cf, RowFactory rf, boolean count) throws Exception{
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, output, cf, rf, count);
        return pusher.push();
    }

    public static boolean push(AuthCtx authCtx, Dataset dataset, Consumer<Row> consumer, ColumnFactory cf, RowFactory rf, boolean count) throws Exception{
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, new ConsumerBridgeOutput(consumer), cf, rf, count);
        return pusher.push();
    }

    public static boolean push(AuthCtx authCtx, Dataset dataset, StreamableDatasetSelection selection, ProcessorOutput output, ColumnFactory cf, RowFactory rf, WarningsContext warningsContext) throws Exception{
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, output, cf, rf);
        pusher.setWarningsContext(warningsContext);
        pusher.setDatasetSelection(selection);
        return pusher.push();
    }

    public static boolean push(AuthCtx authCtx, Dataset dataset, StreamableDatasetSelection selection, ProcessorOutput output, ColumnFactory cf, RowFactory rf) throws Exception{
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, output, cf, rf);
        pusher.setDatasetSelection(selection);
        return pusher.push();
    }
    public static boolean push(AuthCtx authCtx, Dataset dataset, StreamableDatasetSelection selection, Consumer<Row> consumer, ColumnFactory cf, RowFactory rf) throws Exception{
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, new ConsumerBridgeOutput(consumer), cf, rf);
        pusher.setDatasetSelection(selection);


        return pusher.push();
    }

    /**
     * The same StreamColumnFactory instance serves as the pusher's column factory and is passed to
     * the consumer with every row.
     */
    public static boolean push(AuthCtx authCtx, Dataset dataset, StreamableDatasetSelection selection, BiConsumer<StreamColumnFactory,Row> consumer) throws Exception{
        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, new BiConsumerBridgeOutput(scf, consumer), scf, srf);
        pusher.setDatasetSelection(selection);
        return pusher.push();
    }

    /**
     * Counting is on and push() has not run; the caller must call push(), after which the
     * processed row count is recorded.
     */
    public static UniversalSingleThreadPusher prepareForCount(AuthCtx authCtx, Dataset dataset, StreamableDatasetSelection selection, ProcessorOutput output, ColumnFactory cf, RowFactory rf) throws Exception{
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, output, cf, rf, true);
        pusher.setDatasetSelection(selection);
        return pusher;
    }



    public boolean push() throws Exception{
        assert(this.finalOutput != null);

        if (originalSelection == null){
            originalSelection = StreamableDatasetSelection.full();
        }
        DatasetHandler.DatasetMeta<?,?> meta = DatasetHandlerFactory.getMeta(dataset);
        // When the selection asks for no ordering and the dataset type supports read ordering, the
        // dataset's default read ordering is used instead. It is deep-copied so later changes to
        // the selection cannot alter the dataset model. This writes into the caller's selection
        // object.
        if (!originalSelection.ordering.enabled && meta.supportsReadOrdering()) {
            originalSelection.ordering = JSON.deepCopy(dataset.getModel().readWriteOptions.defaultReadOrdering);
            logger.info("Using ordering from dataset: " + JSON.log(originalSelection.ordering));
        }

        // The handler is closed whenever push() leaves this block, including on the early return
        // and on thrown errors.
        try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset)){

            InputFilter ifilter = buildInputFilter(originalSelection);
            //Start with making the filter if there is one
            FilterProcessorOutput filterOutput = null;
            List<? extends InputSplit> splits = null;
            if (ifilter != null){
                // With a filter, the handler chooses the splits to read. If it returns none,
                // push() reports success without calling pushSplits or touching finalOutput.
                FilterResultWithSplits result = handler.getFilterSplits(ifilter);
                if (result.getSplits().size() == 0){
                    return true;
                }
                splits = result.getSplits();

                // Built without a downstream; the sampling cases below connect it to the rest of
                // the chain.
                filterOutput = buildUnpluggedFilterOutput(ifilter, result);
            } else {
                // Without a filter the whole dataset is read as one split, taken from whichever
                // handler kind this is.
                if (handler instanceof RowOrientedDatasetHandler) {
                    splits = Lists.newArrayList(((RowOrientedDatasetHandler) handler).getSingleSplit());
                } else if (handler instanceof StreamOrientedDatasetHandler) {
                    splits = Lists.newArrayList(((StreamOrientedDatasetHandler) handler).getSingleSplit());
                } else {
                    throw new Error("Impossible");
                }

            }

            ProcessorOutput pushOutput = null;
            // Carries the limits and sampling settings to the handler so it can apply them while
            // reading. Cases below set maxRecords to -1 when the count must instead be applied
            // downstream, after filtering or sampling.
            ExtractionLimit pushLimit = new ExtractionLimit(originalSelection.maxRecords, originalSelection.maxReadUncompressedBytes);
            pushLimit.ordering = originalSelection.ordering;
            pushLimit.samplingMethod = originalSelection.samplingMethod;
            pushLimit.samplingRatio = originalSelection.targetRatio;
            pushLimit.samplingSeed = originalSelection.seed;
            // Set only for COLUMN_ORDERED with a record cap, whose sampler holds rows until it is
            // flushed after reading.
            ColumnOrderedProcessorOutput flushAfterPush = null;

            logger.info("USTP: push selection.method=" + originalSelection.samplingMethod + " records=" +  originalSelection.maxRecords + " ratio=" +  originalSelection.targetRatio + " col=" +  originalSelection.column);
            switch (originalSelection.samplingMethod){
                case COLUMN_BASED: {
                    // The column-based sampler picks rows itself, so the reader must not stop
                    // early.
                    pushLimit.maxRecords = -1;
                    ColumnSamplingProcessorOutput samplerToFinal = buildOutputForColumnBased(originalSelection, ifilter, finalOutput);
                    samplerToFinal.setWarningsContext(warningsContext);
                    pushOutput = filterIfNeeded(filterOutput, samplerToFinal);
                    break;
                }
                case RANDOM_FIXED_NB: {
                    //See if we can push the  sampling in db
                    ProcessorOutput samplerToFinal;
                    // Asked while pushLimit still holds the record count. If the handler can
                    // sample during the read, rows go straight to finalOutput and the flag records
                    // that. Otherwise the limit is lifted and an in-memory sampler built from the
                    // selection does the picking.
                    if (handler.handlesSamplingMethodDuringPush(pushLimit)){
                        wasSamplingPushedDownToDB = true;
                        samplerToFinal = finalOutput;
                    } else {
                        pushLimit.maxRecords = -1;
                        samplerToFinal = buildOutputForRandomNb(originalSelection, ifilter, finalOutput);
                    }
                    pushOutput = filterIfNeeded(filterOutput, samplerToFinal);
                    break;
                }
                case RANDOM_FIXED_RATIO: {
                    // Cleared before the handler is asked, so the handler sees only the ratio and
                    // seed.
                    pushLimit.maxRecords = -1;
                    //See if we can push the  sampling in db
                    ProcessorOutput samplerToFinal;
                    if (handler.handlesSamplingMethodDuringPush(pushLimit)){
                        wasSamplingPushedDownToDB = true;
                        samplerToFinal = finalOutput;
                    } else {
                        samplerToFinal = new RandomRatioSamplingProcessorOutput(finalOutput, originalSelection.targetRatio, originalSelection.seed);
                    }
                    pushOutput = filterIfNeeded(filterOutput, samplerToFinal);
                    break;
                }
                case HEAD_SEQUENTIAL:
                    // With a filter, the cap must count only rows that pass it. With maxRecords
                    // 10000 and a filter that keeps half, a reader stopped at 10000 would yield
                    // about 5000. So the reader runs without a limit and a LimitProcessorOutput
                    // after the filter stops at 10000. Without a filter, the limit stays in
                    // pushLimit for the handler.
                    if (filterOutput != null) {
                        pushLimit.maxRecords = -1;
                        filterOutput.setDownstream(new LimitProcessorOutput(finalOutput, originalSelection.maxRecords));
                        pushOutput = filterOutput;
                    } else {
                        pushOutput = finalOutput;
                    }
                    break;
                case FULL:
                    pushLimit.maxRecords = -1;
                    pushOutput = filterIfNeeded(filterOutput, finalOutput);
                    break;
                case CLASS_REBALANCE_TARGET_NB_APPROX: {
                    pushLimit.maxRecords = -1;
                    // Counts for the target column are built with the same filter and a limit of
                    // -1 before the main read, then handed to the sampler with the target record
                    // count.
                    CountMap<String> map = buildCountMap(authCtx, dataset, ifilter, -1, originalSelection.column);
                    ProcessorOutput samplerToFinal = new ColumnRebalanceApproximateProcessorOutput(
                            finalOutput, cf, originalSelection.column,
                            originalSelection.maxRecords, map, originalSelection.seed);
                    pushOutput = filterIfNeeded(filterOutput, samplerToFinal);
                    break;
                }
                case CLASS_REBALANCE_TARGET_RATIO_APPROX: {
                    pushLimit.maxRecords = -1;
                    // Same as the case above, but the target is a ratio.
                    CountMap<String> map = buildCountMap(authCtx, dataset, ifilter, -1, originalSelection.column);
                    ProcessorOutput samplerToFinal = new ColumnRebalanceApproximateProcessorOutput(
                            finalOutput, cf, originalSelection.column,
                            originalSelection.targetRatio, map, originalSelection.seed);
                    pushOutput = filterIfNeeded(filterOutput, samplerToFinal);
                    break;
                }
                case COLUMN_ORDERED:
                    pushLimit.maxRecords = -1;
                    // A negative maxRecords means no cap, so rows go to finalOutput without the
                    // column-ordered sampler.
                    if (originalSelection.maxRecords < 0){
                        pushOutput = filterIfNeeded(filterOutput, finalOutput);
                    } else {
                        // This sampler holds rows back while reading; flushAfterPush makes sure
                        // they are emitted once all splits are read.
                        ColumnOrderedProcessorOutput samplerToFinal = new ColumnOrderedProcessorOutput(finalOutput, dataset, cf, rf, originalSelection);
                        flushAfterPush = samplerToFinal;
                        pushOutput = filterIfNeeded(filterOutput, samplerToFinal);
                    }

                    break;
                case TAIL_SEQUENTIAL:
                case STRATIFIED_TARGET_NB_EXACT:
                case STRATIFIED_TARGET_RATIO_EXACT:
                case RANDOM_FIXED_NB_EXACT:
                case RANDOM_FIXED_RATIO_EXACT:
                    // These methods are rejected before anything is read.
                    throw new IllegalArgumentException("can't perform sampling of type " + originalSelection.samplingMethod+"  with streamable push");
                default:
                    break;
            }
            assert(pushOutput != null);
            FutureProgressState state = null;
            String stateName = translationService.translate("UNIVERSAL_SINGLE_THREAD_PUSHER.LABEL.READING_RECORDS", "Reading records");
            // Progress is counted in records only when a positive cap is set; a cap of 0 or -1
            // counts bytes with an unknown total of -1. The selection's cap is used, not
            // pushLimit's, so a cap applied downstream still sets the record total.
            if (originalSelection.maxRecords > 0) {
                // a record limit is set: progression is recorded in records
                state = FutureProgress.pushState(stateName, originalSelection.maxRecords, FutureProgressState.StateUnit.RECORDS);
            } else {
                // else the total_size/nb_records of the dataset is undeterminate: we record progression in bytes
                state = FutureProgress.pushState(stateName, -1d, FutureProgressState.StateUnit.SIZE);
            }
            boolean pushed;
            try{
                try{
                    // The counter wraps the head of the chain, so it sees rows as the handler
                    // pushes them, before the filter or sampler drop any.
                    if(this.countProcessedRows)
                        pushOutput = new CountingProcessorOutput(pushOutput);
                    pushed = pushSplits(handler, pushOutput, state, splits, pushLimit);
                    // Emit the rows held back by the column-ordered sampler
                    if (flushAfterPush != null){
                        // Must follow pushSplits, because the column-ordered sampler emits its
                        // rows only on flush.
                        flushAfterPush.flush();
                    }
                    if(this.countProcessedRows)
                        this.processedRowCount = ((CountingProcessorOutput)pushOutput).getCount();
                }catch (Exception e){
                    logger.error("Push failed, cleanup resources", e);
                    // Cancel goes to the head of the chain before the error is rethrown.
                    pushOutput.cancel();
                    throw e;
                }
            } finally {
                // Pops the state pushed above on both success and failure, keeping the progress
                // stack balanced.
                FutureProgress.popState();
            }

            return pushed;
        }
    }

    public void setDatasetSelection(StreamableDatasetSelection selection) throws Exception{
        // Keeps the caller's object itself, so push() may set its ordering.
        originalSelection = selection;
    }

    private static Logger logger = Logger.getLogger("dku.input.push");

}
