/*
 * Writes extracted document content into the recipe's main output dataset, one row per multimodal
 * chunk. The abstract base writer receives the schema built by getMainOutputSchema at construction
 * and the fixed names returned by the two name hooks. The schema has eight columns; the unbounded
 * text columns get a length value that depends on the dataset type. writeChunkAndUpdateRowIndex
 * turns each chunk into a row and advances a per-document index held by the caller.
 */
package com.daltetra.dip.recipes.nlp.extract_content;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.AbstractDocExtractionDatasetWriter;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedData;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.MultimodalSingleExtractedChunk;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.SingleExtractedChunk;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;
import com.google.gson.Gson;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

public class ExtractedDataDatasetWriter extends AbstractDocExtractionDatasetWriter {
    /**
     * One Gson instance per writer, reused to serialize every section outline.
     */
    private final Gson gson = new Gson();

    /**
     * Column names are shared by the schema and by row writing; renaming one changes both the
     * output schema and the keys the rows are filled under.
     */
    static final String SOURCE_FILEPATH_COLUMN = "source_file";
    static final String EXTRACTION_UNIT_INDEX_COLUMN = "index_in_file";
    static final String PAGE_RANGE_COLUMN = "page_range";
    static final String SECTION_OUTLINE_COLUMN = "section_outline";
    static final String EXTRACTED_CONTENT_COLUMN = "extracted_content";
    static final String JSON_CONTENT_COLUMN = "structured_content";
    static final String EXTRACTION_ENGINE_COLUMN = "extraction_engine";
    static final String EXTRACTION_UNIT_ID_COLUMN = "dku_content_id";

    public ExtractedDataDatasetWriter(SerializedRecipe.RecipeOutput datasetRO, Dataset outputDataset, AutoDelete outputTmpDir, AuthCtx authCtx, RecipeRunnableSubgraph subgraph, JobActivity activity, String projectKey) throws Exception {
        // The schema is computed from the output dataset by a static call, because it must be
        // ready before the super constructor runs.
        super(datasetRO, outputDataset, outputTmpDir, authCtx, subgraph, activity, projectKey, getMainOutputSchema(outputDataset));
    }

    @Override
    protected String getTemporaryDatasetNameSuffix() {
        // Fixed strings passed to the base writer for its temporary dataset and reusable rows
        // folder; they are the same for every run.
        return "extract_content_tmp_dataset";
    }

    @Override
    protected String getTemporaryRowsFolderName() {
        return "extract_content_rows_to_reuse";
    }

    /**
     * A null dataset is allowed and keeps the default length marker on every unbounded column.
     */
    public static Schema getMainOutputSchema(@Nullable Dataset dataset) {
        Schema outputSchema = new Schema();

        // Only four columns are unbounded; page range, engine and id are capped at 25, 30 and 45,
        // and the index is an INT with no length.
        int unlimitedLength = -1;
        // The type must equal one of the three listed strings exactly, so any other value keeps
        // -1.
        if (dataset != null && Set.of("MySQL","Oracle","Teradata").contains(dataset.getType())) {
            // these dataset types get the stream length marker instead of the unlimited one
            unlimitedLength = -2;
        }

        outputSchema.addColumn(new SchemaColumn(SOURCE_FILEPATH_COLUMN, Type.STRING, unlimitedLength));
        outputSchema.addColumn(new SchemaColumn(EXTRACTION_UNIT_INDEX_COLUMN, Type.INT));
        outputSchema.addColumn(new SchemaColumn(PAGE_RANGE_COLUMN, Type.STRING, 25));
        outputSchema.addColumn(new SchemaColumn(SECTION_OUTLINE_COLUMN, Type.STRING, unlimitedLength));
        outputSchema.addColumn(new SchemaColumn(EXTRACTED_CONTENT_COLUMN, Type.STRING, unlimitedLength));
        outputSchema.addColumn(new SchemaColumn(JSON_CONTENT_COLUMN, Type.STRING, unlimitedLength));
        outputSchema.addColumn(new SchemaColumn(EXTRACTION_ENGINE_COLUMN, Type.STRING, 30));
        outputSchema.addColumn(new SchemaColumn(EXTRACTION_UNIT_ID_COLUMN, Type.STRING, 45));

        return outputSchema;
    }

    @Override
    protected List<Row> writeChunkAndUpdateRowIndex(InputRefs.ManagedFolderDocumentRefWithMetadata document, SingleExtractedChunk chunk, ExtractedData.ExtractorEngine extractorEngine, AtomicInteger perDocumentRowIndex) {
        if (chunk instanceof MultimodalSingleExtractedChunk multimodalChunk) {
            List<Row> rows = new ArrayList<>();
            Row row = rf.row();

            // Paths.get normalizes the stored path string, for example "a//b/" becomes "a/b" on
            // Unix; a malformed path throws InvalidPathException.
            String documentPath = Paths.get(multimodalChunk.extractedMetadata.sourceFile.path).toString();

            row.put(cf.column(SOURCE_FILEPATH_COLUMN), documentPath);
            // incrementAndGet means a counter starting at 0 gives the first chunk of a document
            // index 1. The counter is shared across calls for the same document, so calls must
            // arrive in chunk order.
            row.put(cf.column(EXTRACTION_UNIT_INDEX_COLUMN), perDocumentRowIndex.incrementAndGet());

            // A null page range or outline leaves that column unset in the row, rather than
            // writing a placeholder.
            if (multimodalChunk.extractedMetadata.pageRange != null) {
                row.put(cf.column(PAGE_RANGE_COLUMN), multimodalChunk.extractedMetadata.pageRange.toString());
            }

            if (multimodalChunk.extractedMetadata.sectionOutline != null) {
                // The outline object is stored as JSON text in a string column.
                row.put(cf.column(SECTION_OUTLINE_COLUMN), gson.toJson(multimodalChunk.extractedMetadata.sectionOutline));
            }

            // The text value of the chunk and its structured JSON go into separate columns; the
            // engine is recorded by display name.
            row.put(cf.column(EXTRACTED_CONTENT_COLUMN), multimodalChunk.embedValue);
            row.put(cf.column(JSON_CONTENT_COLUMN), multimodalChunk.json);
            row.put(cf.column(EXTRACTION_ENGINE_COLUMN), extractorEngine.displayName);
            row.put(cf.column(EXTRACTION_UNIT_ID_COLUMN), multimodalChunk.uuid);

            rows.add(row);

            // The result always holds exactly one row for a multimodal chunk.
            return rows;
        } else {
            // Any other chunk type aborts writing with IllegalArgumentException instead of being
            // skipped.
            throw new IllegalArgumentException("Expected MultimodalSingleExtractedChunk for extract_content recipe");
        }
    }
}
