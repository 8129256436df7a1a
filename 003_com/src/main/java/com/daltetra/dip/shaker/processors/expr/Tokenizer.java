/*
 * Splits a text column into tokens after optional simplification and emits them in one of three
 * shapes chosen by params.operation. TO_JSON writes a JSON array into one column of the same row.
 * FOLD emits one copied row per token. SPLIT writes each token into its own numbered column. init
 * resolves only the columns the chosen operation uses, and processRow relies on that. META builds
 * the processor, describes its options and derives column lineage for each operation. postProcess
 * marks the end of output after the last row.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Tokenizer extends SingleInputSingleOutputRowProcessor {
    
    /**
     * Column names plus the inherited simplification flags, operation and prefix; unlike the text
     * simplifier step, normalize keeps the inherited default.
     */
    public static class Parameter extends TextSimplifier.Parameter implements StepParams {
        private static final long serialVersionUID = -1;

        public String inCol;
        public String outCol;
        
        /**
         * Performs no checks; lineage is where a blank inCol is rejected.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            
        }
    }
    
    public static final ProcessorMeta<Tokenizer, Parameter> META = new ProcessorMeta<Tokenizer, Parameter>() {
        @Override
        public String getName() {
            return "Tokenizer";
        }
        
        public String getDocPage() {
            return "tokenizer";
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
            return translate(language, "SHAKER.PROCESSOR.Tokenizer.HELP", 
                    "This processor tokenizes (splits in words) a text column.\n"
                    + "\n"
                    + "# Example use case\n"
                    + "\n"
                    + "You want to perform statistics on the words used in a product catalog or query log.\n"
                    + "Tokenization allows you to handle words separately.\n"
                    + "\n"
                    + "# Output\n"
                    + "\n"
                    + "The tokenizer offers several output modes:\n"
                    + "\n"
                    + "* Convert to array: An array (JSON-formatted) containing the words is generated, either in the input column or in another column.\n"
                    + "This mode is most useful if you intend to perform some custom processing and need to retain the structure of the original text.\n"
                    + "* One token per row: in this mode, for each token, a new row is generated. The row contains a copy of all other columns in the original row.\n"
                    + "This mode is most useful if you intend to group by word afterwards.\n"
                    + "* One token per column: in this mode, a new column is generated for each token. "
                    + "For example, if a column contains 4 words, and you use 'out_' as prefix, columns 'out_0', 'out_1', 'out_2' and 'out_3' will be generated.\n"
                    + "\n"
                    + "# Simplification\n"
                    + "\n"
                    + "Very often, you'll want to simplify the text to remove some variance in your text corpus.\n"
                    + "This processor offers several possible simplifications on the text to tokenize.\n"
                    + "\n"
                    + TextSimplifier.getHelp());
        }

        @Override
        public ProcessorDesc describe(String language) {
            ProcessorDesc pd = new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.Tokenizer.DESCRIPTION", actionVerb("Tokenize")+" text"), false)
                    .withMNEColParam("inCol", 
                            translate(language, "SHAKER.PROCESSOR.Tokenizer.DESCRIPTION.IN_COL", "Column"))
                    .withMandSParam("outCol", 
                            translate(language, "SHAKER.PROCESSOR.Tokenizer.DESCRIPTION.OUT_COL", "Output column"));
            // Passing true here, where the text simplifier step passes false, selects the variant
            // of the shared options that this processor shows.
            TextSimplifier.withParams(language, pd, true);
            return pd;
        }

        @Override
        public Tokenizer build(Parameter params) throws Exception {
            return new Tokenizer(params);
        }
        
        @Override
        protected Object selfReport(Parameter param) {
            // Reports the options without the column names.
            return JSON.deepCopyExcept(param, "inCol", "outCol");
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Same preconditions as the text simplifier lineage: Tokenizer.Parameter only and a
            // non-blank inCol.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter tokenizerParams = (Parameter) pss.params;
            if (StringUtils.isBlank(tokenizerParams.inCol)) {
                throw new IllegalConfigurationException("Missing input column information for lineage on the tokenizer processor.");
            }
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                switch (tokenizerParams.operation) {
                    case SPLIT:
                        // We don't know the number of new columns.
                        // If prefix is blank we can guess the name of the new columns but not if we remove some new intermediary columns.
                        updatedRecipeLineage.setUncertain(true);
                        // The schema column count is only an upper bound. The loop stops at the
                        // first missing index, so with a null prefix and inCol "text" it links
                        // text_0, text_1, … up to the first gap.
                        for (int i = 0; i < previousDatasetPairLineage.getOutputDatasetSchema().getColumns().size(); i++) {
                            // Like processRow, only a null prefix falls back to inCol + "_" + i.
                            String columnName = tokenizerParams.prefix == null ? tokenizerParams.inCol + "_" + i : tokenizerParams.prefix + i;
                            // A name absent from the schema ends the scan even if higher indexes
                            // exist.
                            if (previousDatasetPairLineage.getOutputDatasetSchema().hasColumn(columnName)) {
                                updatedDatasetPairLineage.addFactorizedColumnRelations(tokenizerParams.inCol, columnName);
                            } else {
                                break;
                            }
                        }
                        break;
                    case TO_JSON:
                    case FOLD:
                        // A blank outCol means the tokens replace inCol, so no relation is added.
                        if (StringUtils.isNotBlank(tokenizerParams.outCol)) {
                            if (!Objects.equals(tokenizerParams.outCol, tokenizerParams.inCol)) {
                                // Writing into a distinct column replaces whatever it held, so
                                // earlier relations on it are dropped before linking it to inCol.
                                updatedDatasetPairLineage.removeRelationsOnColumn(tokenizerParams.outCol);
                            }
                            updatedDatasetPairLineage.addFactorizedColumnRelations(tokenizerParams.inCol, tokenizerParams.outCol);
                        }   
                        break;
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };
    
    /**
     * The mode-specific fields are filled by init: outCD for TO_JSON and FOLD, nextColCD and
     * nextColName for SPLIT; the others stay null.
     */
    Parameter params;
    Column inCD, outCD, nextColCD;
    String nextColName;
    
    TextSimplifier textSimplifier;
    
    public Tokenizer(Parameter params) throws Exception {
        this.params = params;
        this.textSimplifier = new TextSimplifier(params);
    }

    @Override
    public void init() {
        inCD = getCf().column(params.inCol, Processor.ProcessorRole.INPUT_COLUMN);
        if (params.operation == TextSimplifier.OperationType.TO_JSON || params.operation == TextSimplifier.OperationType.FOLD) {
            // Only null or "" counts as in place here; a whitespace-only outCol goes to
            // columnAfter as a name.
            if (params.outCol == null || params.outCol.equals("")) {
                outCD = getCf().column(params.inCol, Processor.ProcessorRole.OUTPUT_COLUMN);
            } else {
                outCD = getCf().columnAfter(params.inCol, params.outCol, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
        } else if (params.operation == TextSimplifier.OperationType.SPLIT) {
            // SPLIT columns are later inserted before this neighbour, so they land between inCol
            // and it in index order; nextColName is null when getColumnAfter returns null.
            nextColCD = getCf().getColumnAfter(params.inCol);
            nextColName = nextColCD == null ? null : nextColCD.getName();
        }
    }

    @Override
    public void processRow(Row row) throws Exception {
        String v = row.get(inCD);
        // simplify changes the TokenizedText in place before any operation reads the tokens.
        TokenizedText tokenized = new TokenizedText(v);
        textSimplifier.simplify(tokenized);
        if (params.operation == TextSimplifier.OperationType.TO_JSON) {
            // One row out per row in, with the whole token list serialised as a JSON array string.
            row.put(outCD, tokenized.toJSONArray().toString());
            getProcessorOutput().emitRow(row);
        } else if (params.operation == TextSimplifier.OperationType.FOLD) {
            // A row with no tokens is still emitted once, with an empty output, so it is not
            // dropped.
            if (tokenized.size() == 0) {
                row.put(outCD, "");
                getProcessorOutput().emitRow(row);
            }
            // When there are tokens, the original row itself is not emitted; each token gets a
            // fresh row instead.
            for (int i=0; i<tokenized.size(); i++) {
                Row newRow = getRf().row();
                // Copies every known column, so a row with three tokens yields three rows that
                // differ only in outCD.
                for (Column c : getCf().columns()) {
                    String colVal = row.get(c);
                    if (!StringUtils.isBlank(colVal)) { //optim : don't store blank values in new rows, as the default value is already blank
                        newRow.put(c, colVal);
                    }
                }
                newRow.put(outCD, tokenized.get(i).toString());
                getProcessorOutput().emitRow(newRow);
            }
        } else if (params.operation == TextSimplifier.OperationType.SPLIT) {
            for (int i=0; i<tokenized.size(); i++) {
                // A null prefix gives inCol plus "_", so inCol text gives text_0, text_1; prefix
                // w_ gives w_0, w_1; an empty prefix gives plain 0, 1.
                String prefix = params.prefix == null ? params.inCol+"_" : params.prefix;
                // The column is created or looked up per token, so rows with more tokens add
                // higher-indexed columns as they arrive.
                row.put(getCf().columnBefore(nextColName, prefix+Integer.toString(i), Processor.ProcessorRole.OUTPUT_COLUMN), tokenized.get(i).toString());
            }
            // Emitted once after all tokens are written, including when there are none.
            getProcessorOutput().emitRow(row);
        }
    }

    @Override
    public void postProcess() throws Exception {
        // Emission happens in processRow, so this only signals that no more rows will follow.
        getProcessorOutput().lastRowEmitted();
    }
}
