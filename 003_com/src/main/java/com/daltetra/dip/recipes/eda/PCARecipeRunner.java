/*
 * Runs a PCA recipe: it checks the target count, builds a PCA computation over the selected
 * columns, and feeds that computation with a FetchCSV of columns derived from the source schema.
 * Later, writeOutputs receives the finished session and checks the result's shape. It then writes
 * up to three datasets, one for each role the recipe has a target for. Projections come back as a
 * CSV stream, which is parsed and typed cell by cell against the schema from
 * computeProjectionsSchema. Eigenvectors and eigenvalues are written from in-memory arrays. Every
 * writer can append the computation timestamp.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.multivariate.FetchCSV;
import com.daltetra.dip.eda.compute.computations.multivariate.PCA;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.eda.worksheets.cards.PCACard;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.utils.ErrorContext;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PCARecipeRunner extends EDARecipeRunner<PCARecipePayloadParams> {

    public PCARecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    protected PCARecipePayloadParams parsePayload(String payload) {
        return PCARecipeMeta.META.parsePayload(payload);
    }

    @Override
    protected void validateRecipe() {
        super.validateRecipe();
        // A recipe needs one to three outputs; zero targets, or four and more, are rejected before
        // any computation is planned.
        if (recipe.getSuccessors().size() == 0) {
            throw ErrorContext.iae("The recipe requires at least one target, but none was found");
        }
        if (recipe.getSuccessors().size() > 3) { // projections + eigenvectors + eigenvalues
            throw ErrorContext.iaef("The recipe can have at most 3 targets, but %s were found", recipe.getSuccessors().size());
        }
    }

    @Override
    protected Computation getComputationPlan() {
        // The PCA is asked for as many components as there are selected columns. The result may
        // hold fewer, which writeOutputs accepts.
        int projectionDimension = payloadParams.columns.size();

        // The fetchable column names decide which columns FetchCSV streams back. writeProjections
        // recomputes the same details from the same source schema and relies on getting the same
        // column order.
        PCARecipePayloadParams.ProjectionsSchemaDetails schemaDetails = payloadParams.computeProjectionsSchema(sourceDs.getSchema());
        return new PCA(payloadParams.columns, new FetchCSV(schemaDetails.fetchableColumnNames), projectionDimension, "input_");
    }

    @Override
    protected void writeOutputs(ComputationResultSession session) throws Exception {
        ComputationResult rawResult = session.getComputationResult();
        // A partial failure aborts the whole write before any output is opened, and only the first
        // failure's message is reported.
        if (rawResult.isAtLeastPartiallyFailed()) {
            throw new IllegalArgumentException(String.format("Computation error: %s", rawResult.getFirstFailedResult().message));
        }
        PCA.PCAResult result = rawResult.as(PCA.PCAResult.class);

        // Both checks guard the writers below. They index eigenvectors by component and pad the
        // eigenvalues output up to the number of selected columns, which needs no more components
        // than columns.
        int nComponents = result.eigenvalues.length;
        if (nComponents != result.eigenvectors.length) {
            throw new IllegalArgumentException(String.format("Expected the same number of eigenvalues as eigenvectors, but got %d eigenvalues and %d eigenvectors",
                    nComponents, result.eigenvectors.length));
        }
        if (nComponents > payloadParams.columns.size()) {
            throw new IllegalArgumentException(String.format("Expected at most %d components, got %d", payloadParams.columns.size(), nComponents));
        }

        // Each output is written only when the recipe has a target for its role, so a recipe
        // without a projections target never reads the projection stream.
        if (hasRecipeOutput(PCARecipeOutputRole.PROJECTIONS.name)) {
            writeProjections(result, session.getDataStreamer());
        }

        if (hasRecipeOutput(PCARecipeOutputRole.EIGENVECTORS.name)) {
            writeEigenvectors(result);
        }

        if (hasRecipeOutput(PCARecipeOutputRole.EIGENVALUES.name)) {
            writeEigenvalues(result);
        }
    }

    private void writeProjections(PCA.PCAResult result, ComputationResultDataStreamer dataStreamer) throws Exception {
        // The projection values are not held in the result itself; they sit in a data stream kept
        // by the session and are fetched by the id that FetchCSV returned.
        ComputationResultDataStreamer.DataStreamId projectionStreamId = result.projectionComputationResult.as(FetchCSV.FetchCSVResult.class).dataStreamId;

        RowFactory rf = new StreamRowFactory();
        ColumnFactory cf = new StreamColumnFactory();
        ProcessorOutput writer = buildOutputDatasetWriter(PCARecipeOutputRole.PROJECTIONS.name, cf);

        // Only the first nComponents projection columns may hold values; the additional dimensions must be empty.
        ProjectionsSchemaDetailsHolder: ;
        PCARecipePayloadParams.ProjectionsSchemaDetails schemaDetails = payloadParams.computeProjectionsSchema(sourceDs.getSchema());
        int expectedColumnDimension = schemaDetails.fetchableColumnNames.size();
        // Cells at or past this count must be empty. Example: with 5 fetchable columns, 3 selected
        // columns and 2 eigenvalues, 5 - (3 - 2) = 4, so only cells 0 to 3 may hold values.
        int actualColumnDimension = expectedColumnDimension - (payloadParams.columns.size() - result.eigenvalues.length);

        try (InputStream inputStream = dataStreamer.streamData(projectionStreamId)) {
            InputStreamLineReader islr = new InputStreamLineReader(inputStream, StandardCharsets.UTF_8);
            // Each line of the stream is decoded as UTF-8 and parsed as RFC 4180 CSV with a comma
            // separator.
            RFC4180CSVParser csvParser = new RFC4180CSVParser(islr, ',');

            List<String> rowInput = new ArrayList<>();
            int rowIndex = 0;
            while (csvParser.next(rowInput)) {
                // A row with a missing or extra cell stops the write and reports its zero-based
                // row index, because cells are matched to schema columns by position.
                if (rowInput.size() != expectedColumnDimension) {
                    throw new IllegalArgumentException(String.format("Expected exactly %d columns for projections, got %d for row %d",
                            expectedColumnDimension, rowInput.size(), rowIndex));
                }

                Row row = rf.row();

                int colIndex = 0;
                for (String rawCellValue : rowInput) {
                    if (rawCellValue.length() > 0) { // empty cells are left unset
                        // The cell position selects the schema column, so schemaColumns must list
                        // columns in the same order as the fetched CSV.
                        SchemaColumn sc = schemaDetails.schemaColumns.get(colIndex);
                        if (colIndex + 1 > actualColumnDimension) { // non-empty token after nComponents
                            throw new IllegalArgumentException(String.format("Expected projections on only %d components, but there are non-empty projections on component '%s' (column %d) for row %d",
                                    result.eigenvalues.length, sc.getName(), colIndex, rowIndex));
                        }
                        // integer columns may come back with a trailing ".0", which is stripped
                        if (sc.getType().isInteger()) {
                            row.put(cf.column(sc.getName()), normalizeInteger(rawCellValue));
                        }
                        else {
                            row.put(cf.column(sc.getName()), rawCellValue);
                        }
                    }
                    // colIndex also advances for empty cells, which keeps later cells aligned with
                    // their columns.
                    ++colIndex;
                }
                if (payloadParams.addComputationTimestamp) {
                    row.put(cf.column("computation_timestamp"), computationTimestamp);
                }
                writer.emitRow(row);
                ++rowIndex;
            }
        }
        // The end of output is signalled only after the stream is closed, and it is skipped if
        // reading or parsing throws.
        writer.lastRowEmitted();
    }

    private String normalizeInteger(String rawCellValue) {
        // The length check leaves a bare ".0" unchanged instead of turning it into an empty
        // string. "42.0" becomes "42", while "42.5" is returned as is.
        if (rawCellValue.length() >= 3 && rawCellValue.endsWith(".0")) {
            return rawCellValue.substring(0, rawCellValue.length()-2);
        }
        return rawCellValue;
    }

    private void writeEigenvectors(PCA.PCAResult result) throws Exception {
        int nComponents = result.eigenvectors.length;
        int nRows = payloadParams.columns.size();

        // All lengths are checked before the writer is built, so a mismatch throws before this
        // output is opened.
        for (int i = 0; i < nComponents; i++) {
            if (result.eigenvectors[i].length != nRows) {
                throw new IllegalArgumentException(String.format("Eigenvectors should have a length of %d, got %d",
                        nRows, result.eigenvectors[i].length));
            }
        }

        RowFactory rf = new StreamRowFactory();
        ColumnFactory cf = new StreamColumnFactory();
        ProcessorOutput writer = buildOutputDatasetWriter(PCARecipeOutputRole.EIGENVECTORS.name, cf);

        // The output is transposed relative to the result: eigenvectors[j] holds component j, but
        // each emitted row is one input column carrying its weight in every component. Example:
        // with 3 columns and 2 components, row 1 gets eigenvectors[0][1] and eigenvectors[1][1].
        for (int i = 0; i < nRows; i++) {
            // i is row
            Row row = rf.row();
            row.put(cf.column(EDASchemaColumns.inputColumn()), payloadParams.columns.get(i));

            for (int j = 0; j < nComponents; j++) {
                // j is col
                row.put(cf.column(EDASchemaColumns.principalComponent(j)), result.eigenvectors[j][i]);
            }

            if (payloadParams.addComputationTimestamp) {
                row.put(cf.column("computation_timestamp"), computationTimestamp);
            }
            writer.emitRow(row);
        }
        writer.lastRowEmitted();
    }

    private void writeEigenvalues(PCA.PCAResult result) throws Exception {
        int nComponents = result.eigenvalues.length;
        int nRows = payloadParams.columns.size();

        RowFactory rf = new StreamRowFactory();
        ColumnFactory cf = new StreamColumnFactory();
        ProcessorOutput writer = buildOutputDatasetWriter(PCARecipeOutputRole.EIGENVALUES.name, cf);

        // cumulativeRatio adds the ratios in component order; with ratios 0.6 and 0.3, the two
        // rows get 0.6 and 0.9.
        double[] ratios = PCACard.explainedVarianceRatio(result.eigenvalues);
        double cumulativeRatio = 0.0;
        for (int i = 0; i < nComponents; i++) {
            Row row = rf.row();

            cumulativeRatio += ratios[i];

            row.put(cf.column(EDASchemaColumns.principalComponent()), EDASchemaColumns.principalComponent(i));
            row.put(cf.column(EDASchemaColumns.variance()), result.eigenvalues[i]);
            row.put(cf.column(EDASchemaColumns.varianceRatio()), ratios[i]);
            row.put(cf.column(EDASchemaColumns.cumulativeVarianceRatio()), cumulativeRatio);

            if (payloadParams.addComputationTimestamp) {
                row.put(cf.column("computation_timestamp"), computationTimestamp);
            }
            writer.emitRow(row);
        }
        // components beyond nComponents get a row with only their name, so that there is one row per input column
        for (int i = nComponents; i < nRows; i++) {
            Row row = rf.row();
            // Padding rows leave variance and both ratio columns unset. Example: 4 columns and 2
            // components give rows for components 0 to 3, and the last two hold only the name.
            row.put(cf.column(EDASchemaColumns.principalComponent()), EDASchemaColumns.principalComponent(i));
           
            if (payloadParams.addComputationTimestamp) {
                row.put(cf.column("computation_timestamp"), computationTimestamp);
            }
            writer.emitRow(row);
        }
        writer.lastRowEmitted();
    }
}
