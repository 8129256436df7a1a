/*
 * Exports a model's predicted data as a row stream. initialize must run before getSchema or
 * stream: it autowires the service, keeps the selection and column factory, and infers the schema
 * from an in-memory table of predicted data sampled with the head ML task's exploration settings.
 * stream picks its sources from the task type. For clustering and for prediction tasks other than
 * time series forecasting, each test set row is merged with the prediction row at the same
 * position through PredictedDataReader. For forecasting, the prediction CSV is emitted alone. Both
 * files are read through throwaway tab-separated filesystem datasets built by
 * buildEphemeralExportDataset.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictedDataService;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.TableToSchema;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides a way to export the predicted data of a model: the test set merged with the predicted.csv file,
 * or the predicted.csv / clustered.csv file alone when there is no test set file.
 *
 * When there is no predicted or clustered.csv file, streaming does not provide anything to the caller.
 *
 */
public class ExportPredictedDataInput implements ExportInput {
    private static final DKULogger logger = DKULogger.getLogger("dku.ml.predicted.data.export");

    /**
     * Injected by the autowire call in initialize, so it is null until initialize has run.
     */
    @Autowired
    private PredictedDataService predictedDataService;

    private final FullModelId fullModelId;
    private AuthCtx authCtx;
    private final ExportInput.InputDescription description;

    /**
     * These four fields are set in initialize; getSchema returns null before that call.
     */
    private Schema schema;
    private MemTable table;
    private StreamableDatasetSelection selection;
    private ColumnFactory columnFactory;

    /**
     * Only fills the description here; no file or service is touched until initialize.
     */
    public ExportPredictedDataInput(FullModelId fullModelId, AuthCtx authCtx) {
        this.fullModelId= fullModelId;
        this.authCtx = authCtx;
        this.description = new ExportInput.InputDescription();
        description.name = "Predicted data export";
        description.projectKey = fullModelId.getProjectKey();
        description.description = "Export this model's predicted data to a new dataset.";
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory columnFactory) throws Exception {
        this.columnFactory = columnFactory;
        this.selection = selection;

        // Must run before the predictedDataService call below, which would otherwise hit a null
        // field.
        SpringUtils.getInstance().autowire(this);

        // These sampling settings choose which rows make up the table that the export schema is
        // inferred from.
        SerializedShakerScript.ShakerExplorationSampleSettings explorationSampling = this.fullModelId.getHeadMLTask().predictionDisplayScript.explorationSampling;

        // The table is used here only for schema inference; stream reads the CSV files directly
        // and does not use it.
        this.table = predictedDataService.getUncachedUnfiltered_NOTRANSACTION(fullModelId, explorationSampling).table;
        this.schema = TableToSchema.inferSchemaSimple(table, true);
    }

    @Override
    public long getInputSize() {
        // No row count is computed for this input.
        return -1;
    }

    @Override
    public InputDescription describe() {
        return description;
    }

    @Override
    public Schema getSchema() throws Exception {
        return schema;
    }

    @Override
    public void stream(ProcessorOutput output) throws Exception {
        MLTask task = fullModelId.getHeadMLTask();
        SplitDesc splitDesc = fullModelId.getSplitDesc();

        // This is null for forecasting tasks and for task types other than clustering and
        // prediction, which sends stream to streamPrediction or to the empty branch.
        File testsetFile = getTestsetFile(task, splitDesc);
        Schema testsetSchema = splitDesc.schema;

        File predictionFile = getPredictionFile(task);
        // This throws when a prediction file is expected but no schema can be found, so the
        // failure happens before any row is emitted.
        Schema predictedSchema = getPredictionSchema(task);

        if (predictionFile != null) {
            if (testsetFile != null) {
                streamAndMergeTestsetAndPrediction(output, testsetFile, testsetSchema, predictionFile, predictedSchema);
            } else {
                streamPrediction(output, predictionFile, predictedSchema);
            }
        } else {
                // The end of stream is still signalled, so the consumer receives a finished, empty
                // export.
                logger.info("Model does not have test set file nor prediction file, nothing to export");
                output.lastRowEmitted();
        }
    }

    private void streamAndMergeTestsetAndPrediction(ProcessorOutput output, File testsetFile, Schema testsetSchema, File predictionFile, Schema predictedSchema)
            throws Exception {
        logger.info(String.format("Streaming and merging %s and %s for prediction data export.", testsetFile.getAbsolutePath(), predictionFile.getAbsolutePath()));
        // The model's default derived-columns computer adds computed columns to every merged row.
        PredictedDataReader predictedDataReader = new PredictedDataReader(authCtx, selection, columnFactory,
                PredictedDataService.getDefaultDerivedColumnsComputer(fullModelId), testsetFile, predictionFile, testsetSchema, predictedSchema);
        predictedDataReader.stream(output);
    }

    private void streamPrediction(ProcessorOutput output, File predictionFile, Schema predictedSchema) throws Exception {
        logger.info(String.format("Streaming %s for prediction data export.", predictionFile.getAbsolutePath()));

        // true means the prediction CSV's first line is parsed as a header, unlike the test set
        // file.
        Dataset predictedDataset = buildEphemeralExportDataset(predictionFile, predictedSchema, true);
        RowInputStream predictedRowInputStream = UniversalSingleThreadPuller.pull(authCtx, predictedDataset, selection, columnFactory);

        Row predictedRow = null;
        try {
            predictedRow = predictedRowInputStream.next();
            while (predictedRow != null) {
                output.emitRow(predictedRow);
                predictedRow = predictedRowInputStream.next();
            }
        } finally {
            // predictedRow is non-null here only when the loop was left by an exception; the
            // stream is then read to its end. On a normal finish next() has already returned null.
            if (predictedRow != null) {
                PredictedDataReader.closeRowInputStream(predictedRowInputStream);
            }
        }

        // This is reached only when no exception escaped the loop.
        output.lastRowEmitted();
    }

    /**
     * For clustering, the split's full file is used. For prediction, a k-fold split (params.kfold
     * true) also uses fullPath, and any other split uses testPath. Both paths are resolved inside
     * the model's split folder. Forecasting tasks get null.
     */
    private File getTestsetFile(MLTask task, SplitDesc splitDesc) {

        File testsetFile = null;
        if (task.taskType == MLTask.MLTaskType.CLUSTERING) {
            testsetFile = DKUFileUtils.getWithin(fullModelId.getSplitFolder(), splitDesc.fullPath);
        } else if (task.taskType == MLTask.MLTaskType.PREDICTION && !(task instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask)) {
            String datasetFilename = splitDesc.params.kfold ? splitDesc.fullPath : splitDesc.testPath;
            testsetFile = DKUFileUtils.getWithin(fullModelId.getSplitFolder(), datasetFilename);
        }
        return testsetFile;
    }

    /**
     * The file is looked up by a fixed name in the model folder: clustered.csv for clustering,
     * predicted.csv for prediction, and null for any other task type.
     */
    private File getPredictionFile(MLTask task) {
        File predictionFile = null;
        if (task.taskType == MLTask.MLTaskType.CLUSTERING) {
            predictionFile = fullModelId.getModelFile("clustered.csv");
        } else if (task.taskType == MLTask.MLTaskType.PREDICTION) {
            predictionFile = fullModelId.getModelFile("predicted.csv");
        }
        return predictionFile;
    }

    /**
     * The schema comes from the model id according to the task type. A prediction file with no
     * schema is rejected, while a task type with neither returns null without error.
     */
    private Schema getPredictionSchema(MLTask task) throws IOException {
        Schema predictedSchema = null;
        if (task.taskType == MLTask.MLTaskType.CLUSTERING) {
            predictedSchema = fullModelId.getClusteredSchema();
        } else if (task.taskType == MLTask.MLTaskType.PREDICTION) {
            predictedSchema = fullModelId.getPredictedSchema();
        }

        if (predictedSchema == null && getPredictionFile(task) != null) {
            throw new RuntimeException("Unable to define prediction schema");
        }

        return predictedSchema;
    }

    @Override
    public FuturePayload.FuturePayloadTarget getSource() {
        // The export is attached to this model id as its source.
        return DSSFuturePayloadUtils.forFMI(fullModelId);
    }

    @Override
    public void close() {
    }

    /**
     * Pairs a test set file and a prediction file by position: the nth prediction row's columns
     * are written onto the nth test row. stream first reads both files fully to compare row
     * counts, then reads them again in lockstep. For example, two files of 100 rows each yield 100
     * merged rows, while 100 and 99 rows fail before any output.
     */
    public static class PredictedDataReader {
        private final AuthCtx authCtx;
        private final StreamableDatasetSelection selection;
        private final ColumnFactory columnFactory;
        private final PredictedDataService.DerivedColumnsComputer derivedColumnsComputer;
        private final Schema predictedSchema;
        private final Dataset testsetDataset;
        private final Dataset predictedDataset;
        private long rowsCount = 0;

        public PredictedDataReader(AuthCtx authCtx, StreamableDatasetSelection selection, ColumnFactory columnFactory,
                PredictedDataService.DerivedColumnsComputer derivedColumnsComputer, File testsetFile, File predictionFile,
                                   Schema testsetSchema, Schema predictedSchema) {
            this.authCtx = authCtx;
            this.selection = selection;
            this.columnFactory = columnFactory;
            this.predictedSchema = predictedSchema;

            // The test set file is parsed without a header row and relies on the split schema. The
            // prediction file has a header row.
            this.testsetDataset = buildEphemeralExportDataset(testsetFile, testsetSchema, false);
            this.predictedDataset = buildEphemeralExportDataset(predictionFile, predictedSchema, true);
            this.derivedColumnsComputer = derivedColumnsComputer;
        }

        public void stream(ProcessorOutput processorOutput) throws Exception {
            // Runs first so that a count mismatch fails before anything reaches processorOutput.
            // The cost is reading both files twice.
            verifyMatchingLength_NT(testsetDataset, predictedDataset);
            streamAndMerge_NT(processorOutput, testsetDataset, predictedDataset);
        }

        private void streamAndMerge_NT(ProcessorOutput processorOutput, Dataset testsetDataset, Dataset predictedDataset) throws Exception {
            RowInputStream testsetRowInputStream = UniversalSingleThreadPuller.pull(authCtx, testsetDataset, selection, columnFactory);
            RowInputStream predictedRowInputStream = UniversalSingleThreadPuller.pull(authCtx, predictedDataset, selection, columnFactory);

            Row row = null;
            Row predictedRow = null;

            // Must be initialized before the first compute call; cleanEphemeralComputeColumns is
            // the matching teardown after the loop.
            this.derivedColumnsComputer.initializeComputeColumns(columnFactory);

            try {
                while(true) {
                    row = testsetRowInputStream.next();
                    predictedRow = predictedRowInputStream.next();
                    // Both streams ending together is the only normal exit from the loop.
                    if (isExportComplete(row, predictedRow))
                        break;
                    // When only one side has ended, the files are out of step and the export fails
                    // even though the earlier count check passed.
                    if (row == null || predictedRow == null)
                        throw new IOException("Cannot combine test set and prediction files, mismatch in rows count.");
                    // Each prediction column is looked up by name and its value is set on the test
                    // row. The merged row holds the test set columns followed by the prediction
                    // columns.
                    for (int columnIndex = 0 ; columnIndex < predictedSchema.getColumns().size() ; columnIndex++) {
                        Column predictedColumn = columnFactory.column(predictedSchema.getColumns().get(columnIndex).getName());
                        String predictedColumnValue = predictedRow.get(predictedColumn);
                        row.with(predictedColumn, predictedColumnValue);
                    }
                    // Derived columns are computed on the already merged row, so they can read
                    // both test and prediction values.
                    this.derivedColumnsComputer.compute(row, columnFactory);
                    processorOutput.emitRow(row);
                    rowsCount++;
                }
            } finally {
                // A stream is drained only if its last read returned a row, which happens when an
                // exception left the loop early.
                if (row != null) {
                    closeRowInputStream(testsetRowInputStream);
                }
                if (predictedRow != null) {
                    closeRowInputStream(predictedRowInputStream);
                }
            }

            // This is skipped when an exception escapes the loop, so derived-column cleanup and
            // the end signal happen only after a full merge.
            this.derivedColumnsComputer.cleanEphemeralComputeColumns(columnFactory);
            processorOutput.lastRowEmitted();
        }

        /**
         * Reads and discards rows until next() returns null; this depends on the stream ending by
         * itself.
         */
        protected static void closeRowInputStream(RowInputStream rowInputStream) throws Exception {
            while (rowInputStream.next() != null) {
            }
        }

        /**
         * Counts each file by reading every row through a separate pull. The counters are ints.
         */
        private void verifyMatchingLength_NT(Dataset testsetDataset, Dataset predictedDataset) throws Exception {
            RowInputStream testsetRowInputStream = UniversalSingleThreadPuller.pull(authCtx, testsetDataset, selection, columnFactory);
            int testsetRowCount = 0;
            while (testsetRowInputStream.next() != null) {
                ++testsetRowCount;
            }

            RowInputStream predictedRowInputStream = UniversalSingleThreadPuller.pull(authCtx, predictedDataset, selection, columnFactory);
            int predictionRowsCount = 0;
            while (predictedRowInputStream.next() != null) {
                ++predictionRowsCount;
            }

            if (testsetRowCount != predictionRowsCount) {
                String errorMessage = String.format("Cannot combine test set and prediction files, mismatch in rows count, test set has %d, "
                        + "prediction has %s", testsetRowCount, predictionRowsCount);
                logger.error(errorMessage);
                throw ErrorContext.iae(errorMessage);
            }
        }

        private boolean isExportComplete(Row testsetRow, Row predictedRow) {
            return testsetRow == null && predictedRow == null;
        }
    }

    /**
     * Describes a local CSV file as a filesystem dataset with the fixed name "export.dataset", the
     * given schema and the standard tab-separated UNIX CSV format, so UniversalSingleThreadPuller
     * can read it. Nothing here saves the dataset.
     */
    private static Dataset buildEphemeralExportDataset(File file, Schema schema, boolean firstLineIsHeader) {
        Dataset ephemeralDataset = new Dataset();
        ephemeralDataset.setType(BuiltinFSDatasets.FS_META.getType());
        ephemeralDataset.setFullName("export.dataset");
        FilesystemDatasetConfig fdc = new FilesystemDatasetConfig();
        fdc.path = file.getAbsolutePath();
        ephemeralDataset.setParams(fdc);

        ephemeralDataset.setSchema(schema);

        ephemeralDataset.setFormatType(CSVFormatExtractor.META.getType());
        CSVFormatConfig formatParams = CSVFormatConfig.getStandardTabUNIXFormat();
        // Only the header setting differs between the test set file (false) and prediction files
        // (true).
        formatParams.parseHeaderRow = firstLineIsHeader;
        ephemeralDataset.setFormatParams(formatParams);

        return ephemeralDataset;
    }
}
