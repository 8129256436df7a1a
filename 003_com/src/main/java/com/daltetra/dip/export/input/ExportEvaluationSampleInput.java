/*
 * Exports a model evaluation's sample, and when available its drift reference sample, as one row
 * stream. The constructor picks the files and schemas. For GenAI evaluations it uses the sample
 * with metrics. Otherwise it uses the scored sample, falls back to the unscored sample, and fails
 * if neither file exists. When a drift reference exists and the sample has no row_origin column,
 * it appends row_origin to the sample schema, and stream then emits both files, tagging each row
 * "current" or "reference". Every file is read as a tab-separated CSV and its columns are mapped
 * by name onto the sample schema.
 */
package com.daltetra.dip.export.input;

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
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ExportEvaluationSampleInput implements ExportInput {
    private static final DKULogger logger = DKULogger.getLogger("dku.evaluation.export");
    /**
     * Name of the extra column that tells evaluation rows from reference rows; the next two
     * constants are its values.
     */
    private static final String  SPLIT_COLUMN_NAME = "row_origin";
    private static final String  SPLIT_COLUMN_EVALUATION_SAMPLE_VALUE = "current";
    private static final String  SPLIT_COLUMN_REFERENCE_SAMPLE_VALUE = "reference";
    private Schema sampleSchema;
    private final Schema referenceSchema;
    private File evaluationSampleFile;
    private final File referenceSampleFile;
    private final InputDescription description;
    private final FullModelEvaluationId fmeId;
    /**
     * Both factories are set only in initialize, which must run before stream.
     */
    private StreamRowFactory rowFactory;
    private ColumnFactory columnFactory;


    public ExportEvaluationSampleInput(FullModelEvaluationId fmeId) throws Exception {
        this.fmeId = fmeId;
        if (fmeId.isGenAi()) {
            this.referenceSampleFile = null;
            this.referenceSchema = null;
            // GenAI evaluations export only this sample, so no split column is added.
            this.evaluationSampleFile = fmeId.getSampleWithMetricsFile();
            this.sampleSchema = fmeId.getSampleWithMetricsSchema();
        }
        else {
            this.evaluationSampleFile = fmeId.getSampleScoredFile();
            if (evaluationSampleFile.isFile() && evaluationSampleFile.exists()) {
                sampleSchema = fmeId.getScoredSchema();
            } else {
                // Reached when the scored sample file is absent; the unscored sample is tried
                // next.
                logger.debugV("Scored sample not found for %s. Trying non scored sample.", fmeId.toString());
                evaluationSampleFile = fmeId.getSampleFile();
                if (evaluationSampleFile.isFile() && evaluationSampleFile.exists()) {
                    sampleSchema = fmeId.getSampleSchema();
                } else {
                    // Thrown from the constructor, so no export input is created for an evaluation
                    // without a sample file.
                    throw new IllegalArgumentException("Cannot export dataset. Model Evaluation contains no evaluation sample.");
                }
            }
            if (fmeId.hasDriftReference()) {
                // If the sample already has row_origin, the two samples could not be told apart,
                // so the reference is left out entirely.
                if (sampleSchema.hasColumn(SPLIT_COLUMN_NAME)) {
                    logger.warnV("Evaluation sample already contains a column called '%s'. Not exporting reference sample.", SPLIT_COLUMN_NAME);
                    referenceSampleFile = null;
                    referenceSchema = null;
                } else {
                    // Appended as the last column; streamOneFile depends on that when it picks the
                    // split column.
                    sampleSchema.addColumn(SPLIT_COLUMN_NAME, Type.STRING);
                    referenceSampleFile = fmeId.getDriftReferenceFile();
                    referenceSchema = fmeId.getDriftReferenceSchema();
                }
            } else {
                logger.debugV("%s contains no reference sample", fmeId.toString());
                referenceSampleFile = null;
                referenceSchema = null;
            }
        }
        description = new InputDescription();
        // The description states whether the reference sample will be streamed too.
        if (null != referenceSampleFile) {
            description.name = "Evaluation and reference samples export";
            description.description = "Export the evaluation and reference samples to a new dataset.";
        }
        else {
            description.name = "Evaluation sample export";
            description.description = "Export the evaluation sample to a new dataset.";
        }
        description.projectKey = fmeId.getProjectKey();
    }

    /************************************
     * Export dataset
     */

    @Override
    public void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf) throws Exception {
        rowFactory = new StreamRowFactory();
        columnFactory = cf;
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
        return sampleSchema;
    }

    @Override
    public void stream(ProcessorOutput output) throws Exception {
        // The evaluation rows are tagged only when the reference rows follow; otherwise no split
        // value is written.
        streamOneFile(output, evaluationSampleFile, sampleSchema, null != referenceSampleFile ? SPLIT_COLUMN_EVALUATION_SAMPLE_VALUE : null);
        if(null != referenceSampleFile) streamOneFile(output, referenceSampleFile, referenceSchema, SPLIT_COLUMN_REFERENCE_SAMPLE_VALUE);
        output.lastRowEmitted();
    }

    private void streamOneFile(ProcessorOutput output, File file, Schema fileSchema, String splitColumnValue) throws Exception {
        try (InputStream gis = DKUFileUtils.readWithAutoDecompress(file)) {
            // Files may be compressed; they are decompressed on read and parsed with the standard
            // tab-separated Excel format and its charset.
            CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
            RFC4180CSVParser csvParser = new RFC4180CSVParser(new InputStreamLineReader(gis, config.charset),
                    config.getSeparatorChar());
            List<Column> schemaColumns = new ArrayList<Column>();
            // Output columns always come from sampleSchema, so rows from both files share one
            // column set.
            for (SchemaColumn sc : sampleSchema.getColumns()) {
                schemaColumns.add(columnFactory.column(sc.getName()));
            }
            Column splitColumn;
            if (null != splitColumnValue) {
                // This is the row_origin column, because the constructor appended it last.
                splitColumn = schemaColumns.get(schemaColumns.size() - 1);
            }
            else {
                splitColumn = null;
            }

            List<SchemaColumn> fileSchemaColumns = fileSchema.getColumns();
            List<Integer> columnMapping = new ArrayList<Integer>();
            for (SchemaColumn fileCol : fileSchemaColumns) {
                // Maps each file column position to its index in sampleSchema. For example,
                // reference columns [a, c] against sample columns [a, b, c, row_origin] give the
                // mapping [0, 2], so b stays unset in reference rows; a null index makes that
                // value dropped below.
                columnMapping.add(sampleSchema.getColumnIndex(fileCol.getName()));
            }
            List<String> csvRow = new ArrayList<String>();
            while ( csvParser.next(csvRow)) {
                int csvRowNumCols = csvRow.size();
                Row row = rowFactory.row();
                for (int i = 0; i < csvRowNumCols; i++) {
                    Integer mapping = columnMapping.get(i);
                    if(null != mapping) row.put(schemaColumns.get(mapping), csvRow.get(i));
                }
                // The split value is written after the file values, so it replaces any value that
                // was mapped to the same column.
                if (null != splitColumn) row.put(splitColumn, splitColumnValue);
                output.emitRow(row);
            }
        }
    }

    @Override
    public FuturePayload.FuturePayloadTarget getSource() {
        return DSSFuturePayloadUtils.forFME(fmeId);
    }

    @Override
    public void close() {
    }
}
