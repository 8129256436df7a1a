/*
 * Gives single-threaded pushers shared steps for reading a dataset and feeding rows into a
 * ProcessorOutput. A subclass typically turns a DatasetSelection into an InputFilter, builds
 * sampling or filtering outputs, and chains them with filterIfNeeded. It then pushes the input
 * splits through pushSplits, which reports progress to a lazily created listener. The static
 * helpers count records or value frequencies by opening their own dataset handler or running a
 * separate full push into a counting sink. The progress listener and warnings context are mutable
 * state that every later push reuses, so they must be set before pushing.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.PipelineInterruptedException;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.utils.ColumnSamplingProcessorOutput;
import com.daltetra.dip.datalayer.utils.FilterProcessorOutput;
import com.daltetra.dip.datalayer.utils.RandomRatioSamplingProcessorOutput;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.DelegateFSDatasetHandler;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.futures.FixedRecordsStreamFutureProgressListener;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.FormatExtractor;
import com.daltetra.dip.input.row.RowSequenceInputSplit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUMathsUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for pushers that have a single thread that reads records,
 * processes them (filter etc.) and pushes them.
 */
public class AbstractSingleThreadPusher {
    protected final AuthCtx authCtx;
    protected final Dataset dataset;
    protected final ColumnFactory cf;
    protected final RowFactory rf;
    /**
     * Output that subclasses push into; it is not assigned in this class.
     */
    protected ProcessorOutput finalOutput;
    protected InputSplitProgressListener _listener;
    protected WarningsContext warningsContext = null;

    /**
     * Fixed at construction; false when the four-argument constructor is used.
     */
    protected final boolean countProcessedRows;
    /**
     * Stays -1 unless a subclass records a count, so -1 reads as "not counted".
     */
    protected long processedRowCount = -1;
    protected boolean wasSamplingPushedDownToDB = false;

    protected AbstractSingleThreadPusher(AuthCtx authCtx, Dataset dataset, ColumnFactory cf, RowFactory rf) {
        this(authCtx, dataset, cf, rf, false);
    }

    protected AbstractSingleThreadPusher(AuthCtx authCtx, Dataset dataset, ColumnFactory cf, RowFactory rf, boolean countProcessedRows) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.cf = cf;
        this.rf = rf;
        this.countProcessedRows = countProcessedRows;
    }

    public void setListener(InputSplitProgressListener listener) {
        this._listener = listener;
    }

    public void setWarningsContext(WarningsContext warningsContext) {
        this.warningsContext = warningsContext;
    }

    /**
     * Creates a default records-based listener from the given state on the first call only. Later
     * calls return that same listener and ignore their argument, as do calls after setListener.
     */
    public InputSplitProgressListener getListener(FutureProgressState state) {
        if (_listener == null) {
            this._listener = new FixedRecordsStreamFutureProgressListener(state);
        }
        return _listener;
    }

    /**
     * Sets a byte-size progress target only for file-system handlers, only when progress is not
     * counted in records, and only if no target is set yet (negative). The target is the summed
     * size of the matching file partitions, and other partition kinds add nothing.
     */
    protected static void setSizeTargetIfPossible(FutureProgressState state, DatasetHandler handler, FilterResultWithSplits result) {
        if (handler instanceof AbstractFSDatasetHandler && state.unit != FutureProgressState.StateUnit.RECORDS && state.target < 0) {
            long totalFilesSize = 0;
            for (Partition p : result.getMatchingPartitions()) {
                if (p instanceof FilePartition) {
                    totalFilesSize += ((FilePartition) p).getTotalSize();
                }
            }
            state.setTarget(totalFilesSize);
        }
    }

    /**
     * Same as the overload above, but it sums over every partition the handler lists rather than
     * over a filter result, and listing can throw.
     */
    protected static void setSizeTargetIfPossible(FutureProgressState state, DatasetHandler handler) throws Exception {
        if (handler instanceof AbstractFSDatasetHandler && state.unit != FutureProgressState.StateUnit.RECORDS && state.target < 0) {
            long totalFilesSize = 0;
            for (Partition p : handler.listPartitions()) {
                if (p instanceof FilePartition) {
                    totalFilesSize += ((FilePartition) p).getTotalSize();
                }
            }
            state.setTarget(totalFilesSize);
        }
    }

    /**
     * Returns null when there is neither an active filter expression nor a partition restriction.
     * For example, a partitioned dataset with selection ALL and no filter gets null, and callers
     * must handle that.
     */
    protected InputFilter buildInputFilter(DatasetSelection datasetSelection) throws Exception {
        // A partition clause is needed only for a partitioned dataset whose selection method is
        // anything other than ALL.
        boolean needsPartitionFilter = dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned() && datasetSelection.partitionSelectionMethod != DatasetSelection.PartitionSelectionMethod.ALL;
        if (!FilterDescUtils.willFilter(datasetSelection.filter) && !needsPartitionFilter) {
            return null;
        }
        InputFilter ifilter = new InputFilter();
        if (needsPartitionFilter) {
            switch (datasetSelection.partitionSelectionMethod) {
                case SELECTED:
                    final PartitioningScheme scheme = dataset.getPartitioningSchema();
                    // An empty clause is set before adding, so the clause is non-null even when
                    // selectedPartitions is null or empty.
                    ifilter.setPartitionsClause(new ArrayList<>());
                    if (datasetSelection.selectedPartitions != null) {
                        for (String p : datasetSelection.selectedPartitions) {
                            // Each selected identifier is parsed against the dataset's own
                            // partitioning scheme.
                            ifilter.withSelectedPartition(PartitionFactory.fromIdentifier(scheme, p));
                        }
                    }
                    break;
                case LATEST_N:
                    ifilter.withSelectedPartitions(LatestPartitionsSelector.select(authCtx, dataset, datasetSelection.latestPartitionsN));
                    logger.info("Input filter selected latest partitions: " + StringUtils.join(PartitioningUtils.toIds(ifilter.getPartitionsClause()), ","));
                    break;
            }
        }
        // The filter is attached even when willFilter reported it inactive, as long as it is
        // non-null.
        if (datasetSelection.filter != null) {
            ifilter.withFilter(datasetSelection.filter);
        }
        return ifilter;
    }

    /**
     * Returns true when every split was fully pushed. It returns false when an extractor asked to
     * stop or the pipeline was interrupted. The list must not be empty, because the first split
     * decides how every split is handled and all of them are cast to that split's kind.
     */
    protected boolean pushSplits(DatasetHandler handler, ProcessorOutput output, FutureProgressState state, List<? extends InputSplit> splits, ExtractionLimit limit) throws Exception {

        InputSplit firstSplit = splits.get(0);
        try {
            if (firstSplit instanceof RowsInputSplit) {
                logger.info("Push row splits limit= " + JSON.log(limit));
                // Row splits report progress in records, which also stops setSizeTargetIfPossible
                // from later setting a byte target for this state.
                state.unit = FutureProgressState.StateUnit.RECORDS;
                List<RowsInputSplit> list = new ArrayList<>();
                for (InputSplit split : splits) {
                    list.add((RowsInputSplit) split);
                }
                // All row splits are chained into a single sequence so that the limit applies
                // across them as a whole rather than per split.
                RowSequenceInputSplit rsis = new RowSequenceInputSplit(list);
                rsis.push(output, cf, rf, limit, getListener(state), warningsContext);
                return true;
            } else if (firstSplit instanceof StreamsInputSplit) {
                final FormatExtractor fmt;
                // A delegating file-system handler whose dataset carries no format type is read
                // with the underlying dataset's format. The project key and credentials still come
                // from this dataset.
                if (handler instanceof DelegateFSDatasetHandler && dataset.getFormatType() == null) {
                    Dataset realDataset = ((DelegateFSDatasetHandler) handler).getRealDataset();
                    logger.info("Using delegate format, type: " + realDataset.getFormatType() + " params:" + JSON.log(realDataset.getFormatParams()));
                    fmt = FormatFactory.buildExtractor(realDataset.getFormatType(), realDataset.getFormatParams(), authCtx, dataset.getProjectKey());
                } else {
                    fmt = FormatFactory.buildExtractor(dataset.getFormatType(), dataset.getFormatParams(), authCtx, dataset.getProjectKey());
                }
                // The known schema is passed to the extractor when present; otherwise the
                // extractor runs without one.
                if (dataset.getSchema() != null) {
                    fmt.setSchema(dataset.getSchema(), false);
                }
                fmt.setLimit(limit);
                fmt.setProgressListener(getListener(state));
                fmt.setWarningsContext(warningsContext);
                for (InputSplit split : splits) {
                    boolean continu = fmt.run((StreamsInputSplit) split, output, cf, rf);
                    // The extractor signalled that the output wants no more rows, so the remaining
                    // splits are skipped.
                    if (!continu) {
                        return false;
                    }
                }
                return true;
            } else {
                throw ErrorContext.iaef("Unable to manage split of class %s", firstSplit.getClass().getName());
            }
        } catch (PipelineInterruptedException e) {
            logger.info("Pipeline was interrupted before the end");
            return false;
        }
    }

    /**
     * Samples so that roughly maxRecords rows survive, keyed on the selected column. The
     * probability is maxRecords divided by the filtered record count, for example 1000 / 4000 =
     * 0.25, and stays 1.0 when the count does not exceed maxRecords. This costs a full counting
     * pass first.
     */
    protected ColumnSamplingProcessorOutput buildOutputForColumnBased(DatasetSelection datasetSelection, InputFilter ifilter, ProcessorOutput output) throws Exception {
        assert output != null;

        double proba = 1.0;
        long count = nbRecordsWithFilter(authCtx, dataset, ifilter);
        if (count > datasetSelection.maxRecords) {
            proba = DKUMathsUtils.safeDivide(datasetSelection.maxRecords, count);
        }
        logger.info("Have " + count + " records, sampling with proba=" + proba);
        // The sampling seed comes from the current time truncated to int, so repeated runs select
        // different rows.
        return new ColumnSamplingProcessorOutput(output, cf, datasetSelection.column, proba, (int) System.currentTimeMillis());
    }

    /**
     * Uses the same probability rule as column-based sampling, but takes its seed from the
     * selection, so a fixed seed gives repeatable samples.
     */
    protected RandomRatioSamplingProcessorOutput buildOutputForRandomNb(DatasetSelection datasetSelection, InputFilter ifilter, ProcessorOutput output) throws Exception {
        long count = nbRecordsWithFilter(authCtx, dataset, ifilter);
        double proba = 1.0;
        if (count > datasetSelection.maxRecords) {
            proba = DKUMathsUtils.safeDivide(datasetSelection.maxRecords, count);
        }
        logger.info("Have " + count + " records, sampling with proba=" + proba);

        return new RandomRatioSamplingProcessorOutput(output, proba, datasetSelection.seed);
    }

    /**
     * Returns a filter stage with no downstream yet, so callers must attach one, for example
     * through filterIfNeeded. It returns null when there is no active expression or when the
     * filter result says the source already applied it.
     */
    protected FilterProcessorOutput buildUnpluggedFilterOutput(InputFilter ifilter, FilterResultWithSplits result) throws Exception {
        if (FilterDescUtils.willFilter(ifilter.getFilter())) {
            logger.info("Filter expression: " + FilterDescUtils.getFilterRepr(ifilter.getFilter()));
            if (result.isNeedsRefilter()) {
                logger.info("Create stream filter to apply filtering rules");
                return new FilterProcessorOutput(null, cf, ifilter.getFilter(), dataset.getSchema());
            } else {
                logger.info("Filtering fully handled in database request");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Counting follows three paths. An active filter expression forces a full push into a counting
     * sink, restricted to the filter's partitions if any. A partition clause alone sums the
     * per-partition record counts. No filter at all asks the handler for the total.
     */
    protected static long nbRecordsWithFilter(AuthCtx authCtx, Dataset dataset, InputFilter filter) throws Exception {
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
            long total = 0;
            if (filter != null && (filter.getPartitionsClause() != null || FilterDescUtils.willFilter(filter.getFilter()))) {
                // Only partition restrictions can be counted from metadata; any expression
                // requires actually reading and filtering the rows.
                if (FilterDescUtils.willFilter(filter.getFilter())) {
                    assert FilterDescUtils.willFilter(filter.getFilter());
                    StreamableDatasetSelection newSel = StreamableDatasetSelection.full();
                    newSel.filter = filter.getFilter();
                    if (filter.hasPartitionsFiltering()) {
                        newSel.withSelectedPartitions(filter.getPartitionsClause());
                    }
                    logger.info("Counting records using full-push-with-filter");
                    StreamColumnFactory scf = new StreamColumnFactory();
                    StreamRowFactory srf = new StreamRowFactory();
                    CountingProcessorOutput counting = new CountingProcessorOutput();
                    // The push builds its own handler for the dataset rather than reusing the
                    // handler opened above.
                    UniversalSingleThreadPusher.push(authCtx, dataset, newSel, counting, scf, srf);
                    return counting.getCount();
                }
                logger.info("First pass : counting records");
                try (FutureProgress.AutocloseableFutureProgressState computing = FutureProgress.pushAutoCloseableState("Counting records")) {
                    // Reached only when the clause is non-null and there is no active expression,
                    // so iterating the clause is safe here.
                    for (Partition p : filter.getPartitionsClause()) {
                        total += dh.getPartitionRecords(p);
                    }
                }
            } else {
                logger.info("First pass : counting records");
                total = dh.getRecords();
            }
            return total;
        }
    }

    /**
     * Sink that counts occurrences of each string value of one column.
     */
    protected static class CountMapProcessorOutput extends SinkProcessorOutput {
        private final Column cd;
        private long readRows = 0;
        CountMap<String> map = new CountMap<>();
        CountMapProcessorOutput(String column, ColumnFactory cf) {
            cd = cf.column(column);
        }
        @Override
        public void emitRow(Row row) throws Exception {
            String v = row.get(cd);
            if (StringUtils.isBlank(v)) {
                // Blank and null values are all counted under this single placeholder key, so they
                // are not spread across distinct empty strings.
                v = "__dku_no_value__";
            }
            map.inc(v);
            readRows++;
            // Progress is logged every 100000 rows.
            if (readRows % 100000 == 0) {
                logger.info("Counted " + readRows + " records");
            }
        }
    }

    /**
     * Pushes the dataset through a counting sink and returns the value frequencies of one column.
     * A negative withinNRecords reads everything, while zero or a positive value limits counting
     * to that many leading rows.
     */
    protected static CountMap<String> buildCountMap(AuthCtx authCtx, Dataset dataset, InputFilter filter, long withinNRecords, String column) throws Exception {
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
            StreamableDatasetSelection newSel = StreamableDatasetSelection.full();
            newSel.filter = filter != null ? filter.getFilter() : null;
            if (filter != null && filter.hasPartitionsFiltering()) {
                newSel.withSelectedPartitions(filter.getPartitionsClause());
            }
            if (withinNRecords >= 0) { // only downsample if explicitly asked
                newSel.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
                newSel.maxRecords = withinNRecords;
            }
            logger.info("Counting values using full-push-with-filter");
            StreamColumnFactory scf = new StreamColumnFactory();
            StreamRowFactory srf = new StreamRowFactory();
            CountMapProcessorOutput output = new CountMapProcessorOutput(column, scf);
            UniversalSingleThreadPusher.push(authCtx, dataset, newSel, output, scf, srf);
            return output.map;
        }
    }

    /**
     * Chains the optional filter in front of the given output and returns the head of the chain to
     * push into.
     */
    protected static ProcessorOutput filterIfNeeded(FilterProcessorOutput filterOutput, ProcessorOutput processorOutput) {
        if (filterOutput != null) {
            filterOutput.setDownstream(processorOutput);
            return filterOutput;
        } else {
            return processorOutput;
        }
    }

    public long getProcessedRowCount() {
        return processedRowCount;
    }

    public boolean wasSamplingPushedDownToDB() {
        return wasSamplingPushedDownToDB;
    }

    /**
     * Shared by the static helpers as well as instances.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.datasets.push");

}
