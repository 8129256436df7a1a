/*
 * Turns a text column into word n-grams in a data-preparation step. META describes the step's
 * parameters, builds the processor and updates column lineage, and the processor does the per-row
 * work. init must run before processRow so the input and output columns exist. processRow splits
 * each value into clauses, simplifies each clause with the shared TextSimplifier, and collects
 * n-grams of every size from nmin to nmax into one list: contiguous runs, or every ordered
 * combination when skip is set. It then writes that list as JSON, as one row per n-gram or as one
 * column per n-gram, and aborts a row whose n-gram count would reach the configured limit.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

public class NGramExtract extends SingleInputSingleOutputRowProcessor {

    /**
     * Inherits the simplification options, plus the operation and prefix fields read below, from
     * TextSimplifier.Parameter. The initializer block turns normalization and stop-word clearing
     * on by default.
     */
    public static class Parameter extends TextSimplifier.Parameter implements StepParams {
        private static final long serialVersionUID = -1L;        
        public String inCol, outCol;
        {
            normalize = true;
            clearStopWords = true;
        }
        /**
         * Both sizes are inclusive, so the defaults of 2 and 2 give only bigrams.
         */
        public int nmin = 2, nmax = 2;
        boolean skip;
        /**
         * On by default, so n-grams never cross clause punctuation unless the user turns it off.
         */
        boolean sentenceSplit = true;

        @Override
        public void validate() throws IllegalArgumentException {

        }

    }

    public static final ProcessorMeta<NGramExtract, Parameter> META = new ProcessorMeta<NGramExtract, Parameter>() {

        @Override
        public String getName() {
            return "NGramExtract";
        }

        @Override
        public String getDocPage() {
            return "extract-ngrams";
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
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.NGramExtract.HELP", 
                "This processor extracts sequences of words, called _ngrams_, from a text column.\n\n"+
                "# What are ngrams ?\n\n"+
                "For example, for text 'the quick brown fox jumps', the ngrams are:\n\n"+
                "* ngrams of size 2 (also called 2-grams) : the quick, quick brown, brown fox, fox jumps\n"+
                "* ngrams of size 3 (also called 3-grams): the quick brown, quick brown fox, brown fox jumps\n\n"+
                "# Example use case\n\n"+
                "You want to perform statistics on the sequence of words used in a query log.\n\n"+
                "# Output\n\n"+
                "The NGram extractor offers several output modes:\n\n"+
                "* Convert to JSON: A JSON array containing the ngrams is generated, either in the input column or in another column.\n"+
                "This mode is most useful if you intend to perform some custom processing and need to retain the structure of the original text.\n"+
                "* One ngram per row: in this mode, for each ngram, a new row is generated. The row contains a copy of all other columns in the original row.\n"+
                "This mode is most useful if you intend to group by ngram afterwards.\n"+
                "* One ngram per column: in this mode, a new column is generated for each ngram. For example, if a column contains 4 words, you ask for 2-grams, "+
                "and you use 'out_' as prefix, columns 'out_0', 'out_1' and 'out_2' will be generated.\n\n"+
                "# Simplification\n\n"+
                "Very often, you'll want to simplify the text to remove some variance in your text corpus.\n"+
                "This processor offers several possible simplifications on the text before extracting ngrams.\n\n" + TextSimplifier.getHelp() + "\n\n"+
                "Note: it is strongly advised to clear stop words before extracting ngrams\n\n"+
                "# Advanced options\n\n"+
                "* Split on sentence boundaries: Generally, you don't want to compute cross-sentence ngrams. For example, with text 'The rain falls. The sun shines', "+
                "you don't want to generate 'falls the' as a ngram.\n"+
                "* Compute skip-grams : In our sample sentence, the skip-grams would be: the brown, the fox, the jumps, quick fox, quick jumps, ...\n"+
                "Enabling skip-grams computation dramatically increases output size and computation requirements.\n"
            );
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            // The UI bounds nmin and nmax to 2..10 independently; if nmin exceeds nmax, the size
            // loops in extract and extractWithSkip run zero times and no n-grams come out.
            ProcessorDesc pd = new ProcessorDesc(getName(), 
                    translate(language, "SHAKER.PROCESSOR.NGramExtract.DESCRIPTION", actionVerb("Extract")+" ngrams"), false)
                    .withMNEColParam("inCol", translate(language, "SHAKER.PROCESSOR.NGramExtract.DESCRIPTION.IN_COL", "Column"))
                    .withParam("outCol", "string", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)"))
                    .withBool("skip", translate(language, "SHAKER.PROCESSOR.NGramExtract.DESCRIPTION.SKIP", "Also compute skip ngrams (non adjacent terms)"))
                    .withBool("sentenceSplit", translate(language, "SHAKER.PROCESSOR.NGramExtract.DESCRIPTION.SENTENCE_SPLIT",  "Compute ngrams on blocks separated by characters .,:; and new lines"))
                    .withBoundedMandInt("nmin", translate(language, "SHAKER.PROCESSOR.NGramExtract.DESCRIPTION.NMIN", "Smallest number of terms in ngrams."), 2, 10)
                    .withBoundedMandInt("nmax", translate(language, "SHAKER.PROCESSOR.NGramExtract.DESCRIPTION.NMAX", "Largest number of terms in ngrams."), 2, 10);
                    
            // Appends the shared text-simplification parameters after the n-gram ones.
            TextSimplifier.withParams(language, pd, true);
            return pd;
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // Reports every parameter except the two column names.
            return JSON.deepCopyExcept(parameter, "inCol", "outCol");
        }

        @Override
        public NGramExtract build(Parameter params) throws Exception {
            return new NGramExtract(params);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if(pss.params instanceof Parameter) {
                Parameter ngramExtractorParam = (Parameter) pss.params;
                RecipeLineage updatedRecipeLineage = new RecipeLineage();

                previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                    DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                    // Lineage depends on the output mode: JSON and fold write one known column,
                    // while split creates a data-dependent set of columns.
                    switch (ngramExtractorParam.operation) {
                    case FOLD :
                    case TO_JSON :
                        // A blank outCol means in-place output on inCol, so the copied lineage is
                        // kept unchanged.
                        if (StringUtils.isNotBlank(ngramExtractorParam.outCol)) {
                            // Override previous computation on out column
                            updatedDatasetPairLineage.removeRelationsOnColumn(ngramExtractorParam.outCol);
                            updatedDatasetPairLineage.addFactorizedColumnRelations(ngramExtractorParam.inCol, ngramExtractorParam.outCol);
                        }
                        break;
                    case SPLIT:
                        // The generated column names depend on how many n-grams each row yields,
                        // so lineage is flagged uncertain; control falls through to default.
                        updatedRecipeLineage.setUncertain(true);
                    default:
                        break;
                    }
                    updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
                });
                return updatedRecipeLineage; 
            }  else {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
        }

    };

    /**
     * All four columns are resolved by init: inCD always, outCD only for TO_JSON and FOLD,
     * nextColCD and nextColName only for SPLIT.
     */
    Parameter params;
    Column inCD, outCD, nextColCD;
    String nextColName;
    TextSimplifier textSimplifier;

    /**
     * Checked exception that propagates out of processRow, which declares Exception, so it stops
     * the whole run rather than skipping the row.
     */
    static class TooManyNgramsException extends Exception {
        TooManyNgramsException(int limit) {
            super(String.format("Too many ngrams generated (>= %d). Processing aborted.", limit));
        }
    }

    private final int ngramLimit;

    public NGramExtract(Parameter params) throws Exception {
        this.params = params;
        this.textSimplifier = new TextSimplifier(params);
        // A limit of 0 disables the check in extract and extractRec. It is 0 when the app is
        // unconfigured, runs without config or is in a Spark driver; otherwise it is the
        // configured value, 50000 by default.
        ngramLimit = DKUApp.isConfigured() && !DKUApp.getRunsWithoutConfig() && !ApplicationConfigurator.isInSparkDriver()
                ? DKUApp.getParams().getIntParam("dku.processors.ngramExtract.ngramLimit", 50000)
                : 0;
    }

    public void extract(TokenizedText tokens, int nmin, int nmax, ArrayList<TokenizedText> ngrams)
            throws TooManyNgramsException {
        for (int i = nmin; i <= nmax; i++) {
            // Checks before adding the tokens.size() - i + 1 n-grams of size i. With limit 50000,
            // 49990 already collected, 12 tokens and i = 2, 49990 + 11 = 50001 reaches the limit
            // and throws. The count includes n-grams from earlier clauses of the same row, because
            // processRow passes one shared list.
            if (ngramLimit > 0 && ngrams.size() + tokens.size() - i + 1 >= ngramLimit) {
                throw new TooManyNgramsException(ngramLimit);
            }
            // When the clause has fewer than i tokens, the bound is negative and nothing is added
            // for that size.
            for (int j = 0; j <= tokens.size() - i; j++)
                ngrams.add(tokens.getTokens(j, j + i));
        }
    }


    public void extractWithSkip(TokenizedText tokens, int nmin, int nmax, ArrayList<TokenizedText> ngrams)
            throws TooManyNgramsException {
        for (int i = nmin; i <= nmax; i++)
            extractRec(tokens, i, new TokenizedText(), ngrams);
    }

    /**
     * Adds every ordered choice of n tokens, each prefixed by prefix, by branching on whether the
     * first token is skipped or taken. For [a, b, c] with n = 2, skipping a yields "b c", then
     * taking a yields "a b" and "a c", in that order. A clause of k tokens gives C(k, n) results,
     * which grows fast with k.
     */
    private void extractRec(TokenizedText tokens, int n, TokenizedText prefix, ArrayList<TokenizedText> ngrams)
            throws TooManyNgramsException {
        if (tokens.size() == 0)
            return;
        if (n == 1) {
            // Checked only where results are added, counting the whole batch this leaf would add.
            // Long clauses therefore hit the limit after many recursive calls rather than up
            // front.
            if (ngramLimit > 0 && ngrams.size() + tokens.size() >= ngramLimit) {
                throw new TooManyNgramsException(ngramLimit);
            }
            for (int i = 0; i < tokens.size(); i++) {
                TokenizedText ng = new TokenizedText(prefix);
                ng.add(tokens.get(i));
                ngrams.add(ng);
            }
        } else if (n > 1) {
            // word not taken
            extractRec(tokens.getTokens(1, tokens.size()), n, prefix, ngrams);

            // Word taken: it joins the prefix, and only n - 1 more tokens are needed from the
            // rest.
            TokenizedText newPrefix = new TokenizedText(prefix);
            newPrefix.add(tokens.get(0));
            extractRec(tokens.getTokens(1, tokens.size()), n - 1, newPrefix, ngrams);
        }
    }

    @Override
    public void init() {
        inCD = getCf().column(params.inCol, Processor.ProcessorRole.INPUT_COLUMN);
        // JSON and fold write either a new column placed right after the input or, with a blank
        // outCol, the input column itself.
        if (params.operation == TextSimplifier.OperationType.TO_JSON || params.operation == TextSimplifier.OperationType.FOLD) {
            if (StringUtils.isNotBlank(params.outCol)) {
                outCD = getCf().columnAfter(params.inCol, params.outCol, Processor.ProcessorRole.OUTPUT_COLUMN);
            } else {
                outCD = getCf().column(params.inCol, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
        } else if (params.operation == TextSimplifier.OperationType.SPLIT) {
            // Split records the column that follows the input so processRow can insert the
            // generated columns before it, keeping them next to the input; this is null when the
            // input is the last column.
            nextColCD = getCf().getColumnAfter(params.inCol);
            nextColName = (nextColCD == null) ? null : nextColCD.getName();
        }
    }

    @Override
    public void processRow(Row row) throws Exception {
        String v = row.get(inCD);
        ArrayList<TokenizedText> tokenized = new ArrayList<TokenizedText>();
        ArrayList<TokenizedText> ngrams = new ArrayList<TokenizedText>();

        if (params.sentenceSplit) {
            // Sentence mode treats these characters as hard boundaries. "The rain falls. The sun
            // shines" becomes two clauses, so "falls the" is never produced.
            String delimiterClauses = "[\n\r\u0085\u2028\u2029,.:;()?!]"; // line breaks and clause punctuation
            // Only sentence mode maps a null cell to an empty string before splitting.
            if (v == null)
                v = "";
            String[] clauses = v.split(delimiterClauses);
            for (String s : clauses)
                tokenized.add(new TokenizedText(s));
        } else
            tokenized.add(new TokenizedText(v));

        // Simplification runs per clause before extraction, so stop-word removal can join words
        // that were not adjacent in the clause.
        for (TokenizedText tt : tokenized) {
            textSimplifier.simplify(tt);
            if (params.skip) {
                extractWithSkip(tt, params.nmin, params.nmax, ngrams);
            } else {
                extract(tt, params.nmin, params.nmax, ngrams);
            }
        }

        // The row is always emitted once, with "[]" when no n-gram was found; each n-gram becomes
        // a nested array of its tokens.
        if (params.operation == TextSimplifier.OperationType.TO_JSON) {
            JSONArray jsonArray = new JSONArray();
            for (TokenizedText ngram : ngrams) {
                jsonArray.put(ngram.toJSONArray());
            }
            row.put(outCD, jsonArray.toString());
            getProcessorOutput().emitRow(row);
        } else if (params.operation == TextSimplifier.OperationType.FOLD) {
            // With no n-grams the input row itself passes through, with an empty output value, so
            // it is not lost.
            if (ngrams.size() == 0) {
                row.put(outCD, "");
                getProcessorOutput().emitRow(row);
            }
            // Otherwise the input row is not emitted; each n-gram gets a fresh row instead.
            for (int i = 0; i < ngrams.size(); i++) {
                Row newRow = getRf().row();
                for (Column c : getCf().columns()) {
                    String colVal = row.get(c);
                    // Blank values are left unset in the new row rather than copied.
                    if (!StringUtils.isBlank(colVal)) {
                        newRow.put(c, colVal);
                    }
                }
                // Written after the copy loop so it overrides the value copied into outCD, which
                // may be the input column itself for in-place output.
                newRow.put(outCD, ngrams.get(i).toString());
                getProcessorOutput().emitRow(newRow);
            }
        } else if (params.operation == TextSimplifier.OperationType.SPLIT) {
            for (int i = 0; i < ngrams.size(); i++) {
                // Columns are named by prefix plus index, defaulting to the input name. With input
                // "text" and three n-grams, the columns are text_0, text_1 and text_2, so rows
                // with more n-grams create more columns.
                String prefix = params.prefix == null ? params.inCol + "_" : params.prefix;
                row.put(getCf().columnBefore(nextColName, prefix + Integer.toString(i), Processor.ProcessorRole.OUTPUT_COLUMN), ngrams.get(i).toString());
            }
            getProcessorOutput().emitRow(row);
        }
    }

    @Override
    public void postProcess() throws Exception {
        // Tells the output that no more rows follow, after the last processRow call.
        getProcessorOutput().lastRowEmitted();
    }
}
