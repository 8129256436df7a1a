/*
 * Exports a model's timeseries residuals as a dataset. It reads every gzipped tab-separated CSV
 * file in the model's "residuals" folder and emits each parsed line as a row. initialize reads
 * identifiers_mapping.json to find the identifier columns. getSchema puts those columns first, in
 * sorted order, ahead of six fixed datapoint columns. stream maps CSV fields to schema columns by
 * position, so each file's column order must match that schema. initialize must run before stream,
 * because it sets the column and row factories that stream uses.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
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
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ExportTimeseriesResiduals implements ExportInput {

    private final FullModelId fullModelId;
    private ColumnFactory columnFactory;
    private RowFactory rowFactory;
    /**
     * Empty by default, so a single-series model gets a schema with only the datapoint columns.
     */
    private Set<String> identifierColumns = Set.of();

    public ExportTimeseriesResiduals(FullModelId fullModelId) {
        this.fullModelId = fullModelId;
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf) throws Exception {
        this.rowFactory = new StreamRowFactory();
        this.columnFactory = cf;
        File residualsFolder = DKUFileUtils.getWithin(fullModelId.getMainFolder(), "residuals");
        Map<String, String> identifiersMapping = JSON.parseFile(DKUFileUtils.getWithinFollowLink(residualsFolder, "identifiers_mapping.json"), Map.class);
        // if identifiers mapping is a dictionnary with keys like "{\"ranger_product_id\":"artistic_frames"}", there are identifiers
        try {
            // Only the first key of the mapping is parsed, as a JSON object whose keys name the
            // identifier columns. The TreeSet sorts them, which fixes their schema order: a key of
            // {"store":"a","item":"b"} yields columns item, then store. An empty mapping makes
            // toArray()[0] throw ArrayIndexOutOfBoundsException, which this catch does not handle.
            this.identifierColumns = new TreeSet<>(JSON.parseToMap((String) identifiersMapping.keySet().toArray()[0]).keySet());
        } catch (JsonSyntaxException e) {
            // Reached when the first key is not JSON object text; identifierColumns then stays
            // empty.
            logger.info("No identifiers columns. Single-ts residuals export.");
        }
    }

    @Override
    public long getInputSize() {
        try {
            // The row count is read from the model's intrinsic performance data for a timeseries
            // forecast. getInputSize declares no checked exceptions, so an IOException is wrapped
            // in a RuntimeException.
            PredictionModelIntrinsicPerf iperf = FullModelId.getPredictionIntrinsicPerf(fullModelId.getModelFolder(), PredictionMLTask.PredictionType.TIMESERIES_FORECAST);
            return iperf.modelInputNRows;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputDescription describe() {
        InputDescription description = new InputDescription();
        description.name = "Timeseries residuals";
        description.projectKey = fullModelId.getProjectKey();
        description.description = "Export this model's residuals";
        return description;
    }

    @Override
    public Schema getSchema() throws Exception {
        Schema schema = new Schema();
        // Add ID columns
        this.identifierColumns.forEach((idCol) -> schema.addColumn(idCol, Type.STRING));
        // Add datapoint columns
        schema.addColumn("dates", Type.DATE);
        schema.addColumn("target", Type.STRING);
        schema.addColumn("fittedValues", Type.DOUBLE);
        schema.addColumn("residuals", Type.DOUBLE);
        schema.addColumn("stdResiduals", Type.DOUBLE);
        schema.addColumn("theoreticalQuantiles", Type.DOUBLE);
        return schema;
    }

    @Override
    public void stream(ProcessorOutput output) throws Exception {
        CSVFormatConfig config = CSVFormatConfig.getStandardTabUNIXFormat();
        File residualsFolder = DKUFileUtils.getWithin(fullModelId.getMainFolder(), "residuals");
        // Only files ending in .csv.gz are read. Their rows are emitted file by file, in the order
        // this list returns them.
        List<File> residualsFiles = DKUFileUtils.listFiles(residualsFolder).stream().filter(f -> f.getName().endsWith(".csv.gz")).collect(Collectors.toList());
        List<Column> schemaColumns = new ArrayList<>();
        // The column list is built from getSchema in the same order, so the i-th CSV field goes to
        // the i-th schema column. With identifiers {item, store}, field 0 lands in item and field
        // 2 in dates.
        for (SchemaColumn sc : getSchema().columns) {
            schemaColumns.add(this.columnFactory.column(sc.getName()));
        }

        for (File residualsFile : residualsFiles) {
            try (InputStream inputStream = DKUFileUtils.readWithAutoDecompress(residualsFile)) {
                RFC4180CSVParser csvParser = new RFC4180CSVParser(new InputStreamLineReader(inputStream, config.charset), config.getSeparatorChar());
                List<String> csvRow = new ArrayList<>();
                while (csvParser.next(csvRow)) {
                    int csvRowNumCols = csvRow.size();
                    Row row = rowFactory.row();
                    // Field counts are not checked against the schema. A line with more fields
                    // than schema columns makes schemaColumns.get throw, and a shorter line leaves
                    // its trailing columns unset.
                    for (int i = 0; i < csvRowNumCols; i++) {
                        row.put(schemaColumns.get(i), csvRow.get(i));
                    }
                    output.emitRow(row);
                }
            }
        }
        // Called once, after all files have been read.
        output.lastRowEmitted();
    }

    @Override
    public FuturePayload.FuturePayloadTarget getSource() {
        return DSSFuturePayloadUtils.forFMI(fullModelId);
    }

    @Override
    public void close() {

    }

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.timeseries.residuals.export");
}
