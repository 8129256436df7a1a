/*
 * Row processor that turns one text cell into several rows, one per chunk produced by
 * RecursiveCharacterTextSplitter. Each output row copies the other non-blank cells, puts the chunk
 * in the output column and can number the chunks in a separate column. META describes the step to
 * the surrounding framework, builds instances from Parameter and states column lineage. init must
 * run before processRow because it resolves the columns and creates the splitter, and postProcess
 * signals that no more rows follow.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SplitIntoChunks extends SingleInputSingleOutputRowProcessor {
    /**
     * Splitter settings plus three column names. chunkIdCol is optional; leaving it blank turns
     * chunk numbering off.
     */
    public static class Parameter extends RecursiveCharacterTextSplitter.Parameter {
        private static final long serialVersionUID = -1L;

        public String inCol = "";
        public String outCol = "";
        public String chunkIdCol = "";
    }

    /**
     * Step registration: name, documentation page, category, NLP tag, help text, form description,
     * factory and lineage rules.
     */
    public static final ProcessorMeta<SplitIntoChunks, Parameter> META = new ProcessorMeta<SplitIntoChunks, Parameter>() {
        @Override
        public String getName() {
            return "SplitIntoChunks";
        }

        @Override
        public String getDocPage() {
            return "split-into-chunks";
        }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.NLP);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.SplitIntoChunks.HELP",
                             "This processor splits text into chunks (one row per chunk) using a recursive splitter approach.\n" +
                             "\n" +
                             "# Example use case\n" +
                             "You want to perform embedding and semantic search on a corpus of text documents for Retrieval-Augmented Generation (RAG). Splitting the text into smaller chunks ensures that each piece of text can be embedded into a vector store efficiently.\n" +
                             "\n" +
                             "# Output\n" +
                             "For each chunk, a new row is generated. The row contains a copy of all other columns in the original row and a new chunk column.\n" +
                             "# Options\n" +
                             "* Maximum Chunk Size: Define the maximum number of characters each chunk can contain. This helps to keep chunks within manageable sizes for embedding.\n" +
                             "* Chunk Overlap: Specify the number of characters that should overlap between consecutive chunks. This is useful for ensuring context continuity across chunks.\n" +
                             "* Separators: Specify the separators to consider for splitting the text. By default, the separators are (in the following order) double new lines, new line, space and between any character. The order of separators matters as the processor will apply them sequentially. You can add or remove separators as required.\n" +
                             "\n" +
                             "* Regular expressions can also be used to specify separators, providing additional flexibility for complex text structures.\n" +
                             "\n" +
                             "* Keep Separators: you can choose whether the separators should be kept in the output chunks or removed."
            );
        }

        @Override
        public ProcessorDesc describe(String language) {
            // Declares the column fields first, then appends the splitter's own fields through
            // RecursiveCharacterTextSplitter.withParams.
            ProcessorDesc ps = ProcessorDesc.withCustomForm(getName(), translate(language, "SHAKER.PROCESSOR.SplitIntoChunks.DESCRIPTION", actionVerb("Split") + " column into chunks"));
            ps.withMNEColParam("inCol", "");
            ps.withMNEColParam("outCol", "");
            ps.withColParam("chunkIdCol", "");
            RecursiveCharacterTextSplitter.withParams(ps);
            return ps;
        }

        @Override
        public SplitIntoChunks build(Parameter params) {
            return new SplitIntoChunks(params);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Only this processor's Parameter type is accepted, and blank input or output column
            // names are rejected before any lineage is built.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            Parameter splitParam = (Parameter) pss.params;

            if (StringUtils.isBlank(splitParam.inCol)) {
                throw new IllegalArgumentException("Split into chunks: Input column cannot be blank.");
            }
            if (StringUtils.isBlank(splitParam.outCol)) {
                throw new IllegalArgumentException("Split into chunks: Output column cannot be blank.");
            }

            RecipeLineage updatedRecipeLineage = new RecipeLineage();

            previousRecipeLineage
                    .getDatasetPairLineages()
                    .forEach((datasetPair, previousDatasetPairLineage) -> {
                        DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                        // Earlier relations on the output column are removed before it is linked
                        // to the input column, because the step writes that column. The chunk id
                        // column, when set, is handled the same way.
                        updatedDatasetPairLineage.removeRelationsOnColumn(splitParam.outCol);
                        updatedDatasetPairLineage.addFactorizedColumnRelations(splitParam.inCol, splitParam.outCol);

                        if (StringUtils.isNotBlank(splitParam.chunkIdCol)) {
                            updatedDatasetPairLineage.removeRelationsOnColumn(splitParam.chunkIdCol);
                            updatedDatasetPairLineage.addFactorizedColumnRelations(splitParam.inCol, splitParam.chunkIdCol);
                        }

                        updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
                    });

            return updatedRecipeLineage;
        }

        @Override
        protected Object selfReport(Parameter param) {
            // column names are left out of the report
            return JSON.deepCopyExcept(param, "inCol", "outCol");
        }
    };

    Parameter params;

    Column inCD;
    Column outCD;
    /**
     * Records whether chunkIdCD was resolved, so processRow writes chunk numbers only when a
     * column name was given.
     */
    boolean withChunkIdCol = false;
    Column chunkIdCD;

    /**
     * Created in init; processRow depends on it being set.
     */
    RecursiveCharacterTextSplitter splitter;

    public SplitIntoChunks(Parameter params) {
        this.params = params;
    }

    @Override
    public void init() {
        // The output column is placed right after the input column, and the chunk id column right
        // after the output column.
        inCD = getCf().column(params.inCol, Processor.ProcessorRole.INPUT_COLUMN);
        outCD = getCf().columnAfter(params.inCol, params.outCol, Processor.ProcessorRole.OUTPUT_COLUMN);

        if (StringUtils.isNotBlank(params.chunkIdCol)) {
            chunkIdCD = getCf().columnAfter(params.outCol, params.chunkIdCol, Processor.ProcessorRole.OUTPUT_COLUMN);
            withChunkIdCol = true;
        }

        splitter = new RecursiveCharacterTextSplitter(params);
    }

    @Override
    public void processRow(Row row) throws Exception {
        String v = row.get(inCD);

        // Null or empty input emits no rows at all, so such input rows are dropped from the output
        // instead of passing through.
        if (StringUtils.isEmpty(v)) {
            return;
        }

        // Chunk numbers start at 0 again for each input row.
        int chunkId = 0;

        // Example with chunkSize 10, chunkOverlap 3, the default separators and keepSeparator on:
        // the cell 'abcd efg hij k' gives two rows, 'abcd efg' with id 0 and 'hij k' with id 1.
        List<String> chunks = splitter.splitText(v);
        for (String chunk : chunks) {
            Row newRow = getRf().row();

            // Every column except the output column is copied, including any earlier value in the
            // chunk id column, which is overwritten below. Blank cells are left unset in the new
            // row.
            for (Column c : getCf().columns()) {
                if (Objects.equals(c.getName(), outCD.getName())) {
                    continue;
                }

                String colVal = row.get(c);
                if (! StringUtils.isBlank(colVal)) {
                    newRow.put(c, colVal);
                }
            }

            newRow.put(outCD, chunk);
            if (withChunkIdCol) {
                newRow.put(chunkIdCD, chunkId);
            }

            getProcessorOutput().emitRow(newRow);
            chunkId++;
        }
    }

    @Override
    public void postProcess() throws Exception {
        // Called once the input is exhausted, to report that every row has been emitted.
        getProcessorOutput().lastRowEmitted();
    }
}
