/*
 * Counts how often a pattern occurs in an input column's text for each row and writes the count to
 * an output column. The constructor checks the mode combination, normalizes the pattern once and,
 * for regex and substring matching, compiles it. init() then resolves the input and output
 * columns, and processRow() uses them for every row. There are three matching modes: full-string
 * equality, which gives 0 or 1, literal substring counting, and regular-expression match counting.
 * META supplies the step's metadata, a report of its mode settings and lineage linking the output
 * column to the input column.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Counts occurrences of a certain pattern in the input column
 */
public class MatchCounter extends SingleRowProcessor implements Processor {

    /**
     * Defaults to exact, substring matching; validate() checks nothing, so invalid mode
     * combinations are rejected only when the constructor runs.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = 1L;
        public String inCol;
        public String outCol;
        public StringNormalizationMode normalizationMode = StringNormalizationMode.EXACT;
        public StringMatchingMode matchingMode = StringMatchingMode.SUBSTRING;
        public String pattern;

        @Override
        public void validate() throws IllegalArgumentException {

        }
    }

    public static final ProcessorMeta<MatchCounter, Parameter> META = new ProcessorMeta<MatchCounter, Parameter>() {

        @Override
        public String getName() {
            return "MatchCounter";
        }
        
        @Override
        public String getDocPage() {
            return "count-matches";
        }

        @Override
        public Category getCategory() {
            return Category.MISC;
        }
        
        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.STRING, ProcessorTag.NLP);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.MatchCounter.HELP", "This processor counts the number of occurrences of a pattern in the specified column\n" +
                "\n" +
                "# Matching modes\n" +
                "\n" +
                "* 'Complete value' : counts complete cell values (output can only be 0 or 1)\n" +
                "* 'Substring' : counts all occurrences of a string within the cell\n" +
                "* 'Regular expression': counts matches of a regular expression\n" +
                "\n" +
                "# Normalization modes\n" +
                "\n" +
                "* Case-sensitive matches ('Exact' mode)\n" +
                "* Case-insensitive matches ('Lowercase' mode)\n" +
                "* Accents-insensitive matches ('Normalize' mode)\n" +
                "\n" +
                "Note: accent-insensitive matching is only available for 'complete value' matching.");
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), translate(language, "SHAKER.PROCESSOR.MatchCounter.DESCRIPTION", actionVerb("Count") + " occurrences"))
            		.withMNEColParam("inCol", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Input column"))
            		.withParam("outCol", "string", true, false, translate(language, "SHAKER.PROCESSOR.MatchCounter.DESCRIPTION.OUT_COL", "Output column"))
            		.withParam("pattern", "string", true, false, translate(language, "SHAKER.PROCESSOR.MatchCounter.DESCRIPTION.PATTERN", "Pattern"))
            		.withParam(ParamDesc.advancedSelect("matchingMode", translate(language, "SHAKER.PROCESSOR.MatchCounter.DESCRIPTION.MATCH_MODE", "Match mode"), translate(language, "SHAKER.PROCESSOR.MatchCounter.DESCRIPTION.MATCH_MODE.TOOLTIP", "How to match the cell value"), StringMatchingMode.class, language)
            				.withDefaultValue(StringMatchingMode.FULL_STRING))
                    .withParam(ParamDesc.advancedSelect("normalizationMode", translate(language, "SHAKER.PROCESSOR.MatchCounter.DESCRIPTION.NORMALIZATION_MODE", "Normalization mode"), translate(language, "SHAKER.PROCESSOR.MatchCounter.DESCRIPTION.NORMALIZATION_MODE.TOOLTIP", "How to transform the cell value before matching"), StringNormalizationMode.class, language)
                    		.withDefaultValue(StringNormalizationMode.EXACT))
                    ;
        }

        // Serializes the parameters to JSON and strips the column names and the pattern, so the
        // report keeps the mode settings but not the user-entered values.
        @Override
        public Object selfReport(Parameter parameter) {
            JsonObject obj = JSON.parse(JSON.json(parameter), JsonObject.class);
            obj.remove("inCol");
            obj.remove("outCol");
            obj.remove("pattern");
            return obj;
        }

        @Override
        public MatchCounter build(Parameter parameter) {
            return new MatchCounter(parameter);
        }

        // Links outCol to inCol in every dataset pair of the previous lineage.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            Parameter counterParams = (Parameter) pss.params;

            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {

                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                // When the output overwrites the input column, its existing relations are kept so
                // the upstream links of that column survive; otherwise the old relations on outCol
                // are dropped first.
                if (!Objects.equals(counterParams.inCol, counterParams.outCol)) {
                    updatedDatasetPairLineage.removeRelationsOnColumn(counterParams.outCol);
                }

                updatedDatasetPairLineage.addFactorizedColumnRelations(counterParams.inCol, counterParams.outCol);
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };

    /**
     * inCD and outCD stay null until init() runs, and processRow depends on both.
     */
    private Column inCD;
    private Column outCD;
    private Parameter param;
    /**
     * Stays null in FULL_STRING mode, where processRow compares strings instead of using a
     * matcher.
     */
    private Pattern compiledPattern;
    /**
     * Normalized once here so that in FULL_STRING mode each cell only needs to be normalized
     * before comparison.
     */
    private String normalizedPattern;

    public MatchCounter(Parameter param) {
        this.param = param;
        int flag = 0;
        // Normalization is allowed only with full-string matching, so this combination fails at
        // build time before anything is compiled.
        if(param.normalizationMode == StringNormalizationMode.NORMALIZED && (param.matchingMode == StringMatchingMode.PATTERN || param.matchingMode == StringMatchingMode.SUBSTRING)) {
            // Accent-insensitive matching is only supported with full string matching
            throw ErrorContext.iaef("Error: Normalization not available for %s", param.matchingMode.getLabel());
        } else {
            normalizedPattern = param.normalizationMode.apply(param.pattern);
        }

        // In regex and substring modes the cell value is passed to the matcher without
        // normalization, so case-insensitivity there comes from these flags. UNICODE_CASE extends
        // the folding beyond ASCII.
        if(param.normalizationMode == StringNormalizationMode.LOWERCASE) {
            flag = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }

        if(param.matchingMode == StringMatchingMode.PATTERN) {
            // An invalid regular expression throws PatternSyntaxException from the constructor, so
            // the step cannot be built.
            compiledPattern = Pattern.compile(normalizedPattern, flag);
        } else if(param.matchingMode == StringMatchingMode.SUBSTRING) {
            // Quoting makes regex metacharacters literal: a pattern "a.b" counts only the text
            // "a.b" and never "axb".
            compiledPattern = Pattern.compile(Pattern.quote(normalizedPattern), flag);
        }
    }

    @Override
    public void init() throws Exception {
        inCD = getColumnFactory().column(param.inCol, ProcessorRole.INPUT_COLUMN);
        outCD = getColumnFactory().columnAfter(param.inCol, param.outCol, ProcessorRole.OUTPUT_COLUMN);
    }

    @Override
    public void processRow(Row row) throws Exception {
        String v = row.get(inCD);
        // Null, empty and whitespace-only cells all count as 0 without any matching.
        if(StringUtils.isBlank(v)) {
            row.put(outCD, 0);
        } else {
            if(param.matchingMode == StringMatchingMode.FULL_STRING) {
                // The cell is normalized with the same mode as the pattern, so exact equality of
                // the two normalized strings gives 1.
                if(param.normalizationMode.apply(v).equals(normalizedPattern)) {
                    row.put(outCD, 1);
                } else {
                    row.put(outCD, 0);
                }
            } else {
                // find() resumes after the end of each previous match, so counts are of
                // non-overlapping matches: substring "aa" in "aaaa" gives 2, and in "aaa" gives 1.
                Matcher m = compiledPattern.matcher(v);
                int numMatches = 0;
                while(m.find()) {
                    numMatches++;
                }
                row.put(outCD, numMatches);
            }
        }
    }


    @Override
    public void postProcess() {

    }

    private static DKULogger logger = DKULogger.getLogger("dip.shaker.expr.");
}
