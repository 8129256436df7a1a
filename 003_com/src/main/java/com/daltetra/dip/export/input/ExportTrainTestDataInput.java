/*
 * Exports a model's train and test split files as a single dataset and tags each row's origin in
 * an added "row_origin" column. The constructor takes the split schema and refuses one that
 * already has that column. It then appends the column last and resolves both split files; any
 * split that lacks either a train or a test path is rejected. stream reads the whole train file,
 * then the whole test file, parsing each as tab-separated CSV and mapping fields to columns by
 * position. It signals the end once, after both files.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ExportTrainTestDataInput implements ExportInput {

    private static final String SPLIT_COLUMN_NAME = "row_origin";

    private static final String SPLIT_COLUMN_TRAIN_SET_VALUE = "train";

    private static final String SPLIT_COLUMN_TEST_SET_VALUE = "test";

    private final Schema schema;

    private final File trainFile;

    private final File testFile;

    private final InputDescription description;

    private final FullModelId fullModelId;

    private StreamRowFactory rowFactory;

    private ColumnFactory columnFactory;

    public ExportTrainTestDataInput(FullModelId fullModelId) throws Exception {
        this.fullModelId = fullModelId;
        SplitDesc splitDesc = fullModelId.getSplitDesc();
        this.schema = splitDesc.schema;
        // The split value is written into the last schema column, so a name clash would give two
        // columns called row_origin.
        if (this.schema.hasColumn(SPLIT_COLUMN_NAME)) {
            throw new IllegalArgumentException("Cannot export dataset. Input dataset already contains a column called '" + SPLIT_COLUMN_NAME + "'.");
        }
        // The column must go last: streamOneFile takes the final schema column as the split column
        // and expects each CSV row to be exactly one field shorter than the schema.
        schema.addColumn(SPLIT_COLUMN_NAME, Type.STRING);
        // Both paths must be set. Otherwise the constructor throws and no export input is created.
        if (splitDesc.testPath != null && splitDesc.trainPath != null) {
            // train / test
            this.trainFile = fullModelId.getSplitFile(splitDesc.trainPath);
            this.testFile = fullModelId.getSplitFile(splitDesc.testPath);

        } else {
            throw new IllegalArgumentException("Unsupported split mode: can only export train/test set splits.");
        }
        this.description = new InputDescription();
        this.description.name = "Train and test sets export";
        this.description.projectKey = fullModelId.getProjectKey();
        this.description.description = "Export the train and test sets to a new dataset.";
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf) throws Exception {
        this.rowFactory = new StreamRowFactory();
        this.columnFactory = cf;
    }

    @Override
    public long getInputSize() {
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
        // Train rows are all emitted before test rows, and lastRowEmitted runs only after both
        // files, not after each one.
        streamOneFile(output, trainFile, SPLIT_COLUMN_TRAIN_SET_VALUE);
        streamOneFile(output, testFile, SPLIT_COLUMN_TEST_SET_VALUE);
        output.lastRowEmitted();
    }

    private void streamOneFile(ProcessorOutput output, File file, String splitColumnValue) throws Exception {
        try (
                InputStream gis = DKUFileUtils.readWithAutoDecompress(file)
        ) {
            // Uses the tab-separated Excel format, unlike the UNIX tab format used for residuals.
            CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
            RFC4180CSVParser csvParser = new RFC4180CSVParser(new InputStreamLineReader(gis, config.charset), config.getSeparatorChar());
            List<Column> schemaColumns = new ArrayList<>();
            for (SchemaColumn sc : schema.getColumns()) {
                schemaColumns.add(columnFactory.column(sc.getName()));
            }
            // The appended row_origin column, which is last in the schema.
            Column splitColumn = schemaColumns.get(schemaColumns.size() - 1);

            List<String> csvRow = new ArrayList<>();
            while (csvParser.next(csvRow)) {
                int csvRowNumCols = csvRow.size();
                int schemaNumCols = schemaColumns.size();
                // Each line must have one field fewer than the schema. A split schema of 4 columns
                // plus row_origin gives 5 columns, so exactly 4 fields are expected. A line with 3
                // or 5 fields throws and stops the stream partway through the file.
                if (csvRowNumCols != schemaNumCols - 1) {
                    throw new IllegalArgumentException("Row has unexpected number of columns: " + csvRowNumCols + " (should be " + (schemaNumCols - 1) + ")");
                }
                Row row = rowFactory.row();
                for (int i = 0; i < csvRowNumCols; i++) {
                    row.put(schemaColumns.get(i), csvRow.get(i));
                }
                // Every row from this file gets the same value, "train" or "test".
                row.put(splitColumn, splitColumnValue);
                output.emitRow(row);
            }
        }
    }

    @Override
    public FuturePayload.FuturePayloadTarget getSource() {
        return DSSFuturePayloadUtils.forFMI(fullModelId);
    }

    @Override
    public void close() {

    }
}
