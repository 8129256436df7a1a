/*
 * Simplifies a text column in one of two ways: row by row in Java, or as a call to a Snowflake UDF
 * inside generated SQL. The simplifications are normalization, stemming, stop-word removal and
 * alphabetical sorting. META describes the step to the UI and reports SQL translatability from the
 * connection. It also builds StreamImpl for streaming or SnowflakeUDFSQLTranslator for SQL, and
 * updates column lineage. Both paths read the same Parameter: inCol, an optional outCol (blank
 * means in place), and the simplification flags inherited from TextSimplifier.Parameter.
 * StreamImpl must see init before processRow, because init resolves the column handles it reads
 * and writes.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.sql.SnowflakeUDFProcessorTranslator;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A processor that applies simplification to a column of text : 
 * lowercase, remove accents, remove stopwords.
 *
 */
public class TextSimplifierProcessor  {

    /**
     * Single descriptor shared by every step of this type: it builds the processor or the SQL
     * translator from a Parameter and computes lineage without running anything.
     */
    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {

        @Override
        public String getName() {
            return "TextSimplifierProcessor";
        }
        
        public String getDocPage() {
            return "simplify-text";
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
            return translate(language, "SHAKER.PROCESSOR.TextSimplifierProcessor.HELP", 
                    "Perform various simplifications on a text column.\n"
                    +"\n"
                    + "# Options\n\n"
                    + "* **Normalize text**: Transform to lowercase, remove punctuation and accents and perform Unicode NFD normalization (*Café* -> *cafe*).\n\n"
                    + "* **Stem words:** Transform each word into its \"stem\", i.e. its grammatical root. For example, *grammatical* is transformed to *grammat*."
                    + " This transformation is language-specific.\n\n"
                    + "* **Clear stop words**: Remove so-called \"stop words\" (*the*, *I*, *a*, *of*, ...). This transformation is language-specific.\n\n"
                    + "* **Sort words alphabetically:** Sorts all words of the text. For example, *the small dog* is transformed to *dog small the*, allowing strings containing the same words in different order to be matched.\n\n"
                    + "<u>*Note:*</u>  \n   "
                    + "Other processors with text operation — tokenization, n-gram extraction, fuzzy join — benefit from built-in text simplification options. "
                    + "You do not need to perform text simplification separately prior to using them."
            );
        }

        @Override
        public ProcessorDesc describe(String language) {
            // outCol is declared as an optional parameter, and leaving it empty makes both
            // StreamImpl and the lineage treat the step as in place. TextSimplifier.withParams
            // appends the simplification options; this processor passes false, where Tokenizer
            // passes true.
            ProcessorDesc pd = new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.TextSimplifierProcessor.DESCRIPTION", actionVerb("Simplify")+" text"), false)
                  .withMNEColParam("inCol", 
                          translate(language, "SHAKER.PROCESSOR.TextSimplifierProcessor.DESCRIPTION.IN_COL", "Column"))
                  .withParam("outCol", "string", false, true, 
                          translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)"));
            TextSimplifier.withParams(language, pd, false);
            return pd;
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams p, ProcessorWithRecordedReport.ProcessorRecordedReport r, SQLDialect dialect) {
            // The three-argument overload passes a null connection, so its answer is whatever
            // canUseSnowflakeUDF returns for null.
            return getCapabilities(p, r, dialect, null);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect,
                AbstractSQLConnection conn) {
            // Starts with no capabilities and adds SQL_TRANSLATABLE only when the connection can
            // host a Snowflake UDF; without it the step has no SQL capability declared here.
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
            return ret;
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // The report carries a copy of the parameters minus inCol and outCol, so it describes
            // only the simplification options.
            return JSON.deepCopyExcept(parameter, "inCol", "outCol");
        }

        @Override
        public StreamImpl build(Parameter params) throws Exception {
            return new StreamImpl(params);
        }
        
        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // The cast throws ClassCastException if the step params are of another StepParams
            // type.
            return new SnowflakeUDFSQLTranslator((Parameter) parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Rejects foreign param types and a blank inCol up front, so a misconfigured step
            // fails lineage instead of producing partial relations.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter textSimplifierProcessorParams = (Parameter) pss.params;
            if (StringUtils.isBlank(textSimplifierProcessorParams.inCol)) {
                throw new IllegalConfigurationException("Missing input column information for lineage on the text simplifier processor.");
            }

            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            // Every dataset pair of the previous lineage is copied into a new RecipeLineage, so
            // the previous one is left as it was.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                // Only a separate output column adds an inCol to outCol relation; in place (blank
                // outCol) the copied lineage is kept unchanged because no new column appears.
                if (StringUtils.isNotBlank(textSimplifierProcessorParams.outCol)) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(textSimplifierProcessorParams.inCol, textSimplifierProcessorParams.outCol);
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    
    /**
     * Parameters shared by both execution paths: column names here, simplification flags and
     * language inherited.
     */
    public static class Parameter extends TextSimplifier.Parameter implements StepParams {
        private static final long serialVersionUID = -1;
        
        public String inCol, outCol;
        
        public Parameter() {
            // Normalization is on by default for this processor, unlike Tokenizer.Parameter, which
            // keeps the inherited default.
            this.normalize = true;
        }

        /**
         * Accepts any values; among the methods shown, only lineage rejects a blank inCol.
         */
        @Override
        public void validate() throws IllegalArgumentException {
                
        }
    }
    
    /**
     * Emits SQL that calls a Java Snowflake UDF, plus the UDF definition and the jars it needs.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        /**
         * Initialised once per translator instance, so getUDFs and translate refer to the same
         * function name.
         */
        private final String functionName = "TextSimplifier_" + SecretKeyGenerator.generate();
        private final Parameter parameter;
        
        private SnowflakeUDFSQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }
        
        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            // Stop words and stemming pull in the four shared jars, and stemming adds commons-lang
            // on top. getUDFs repeats these same conditions for the function imports, so changing
            // one list needs the matching change in the other.
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            if (parameter.clearStopWords || parameter.stem) {
                SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.GUAVA_JAR, StandardResource.DKU_CORE_JAR, StandardResource.SHADELIB, StandardResource.LOG4J_JAR);
            }
            if (parameter.stem) {
                SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.COMMONS_LANG_JAR);
            }
            return resources;
        }
        
        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // The declared argument list and types must match, in order, the call built in
            // translate: input, normalize, stem, clearStopWords, sortAlphabetically, language,
            // returning STRING.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(functionName,
                    "com.daltetra.dip.shaker.processors.transform.TextSimplifierUDF.process",
                    "input STRING, normalize BOOLEAN, stem BOOLEAN, clearStopWords BOOLEAN, sortAlphabetically BOOLEAN, language STRING",
                    "STRING, BOOLEAN, BOOLEAN, BOOLEAN, BOOLEAN, STRING",
                    "STRING");
            if (parameter.clearStopWords || parameter.stem) {
                def.importStandardResources(StandardResource.GUAVA_JAR, StandardResource.DKU_CORE_JAR, StandardResource.SHADELIB, StandardResource.LOG4J_JAR);
            }
            if (parameter.stem) {
                def.importStandardResources(StandardResource.COMMONS_LANG_JAR);
            }
            return Lists.newArrayList(def);
        }
        
        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            SQLDialect d = chain.getDialect();
            // If inCol is computed by the current query, the chain is wrapped first so the UDF
            // call reads it as a plain column of the inner query.
            if (chain.isCreatedOrModifiedByCurrentQuery(parameter.inCol)) {
                chain = chain.makeSubquery();
            }
            // Booleans are rendered as true/false literals by %b and the language as a
            // dialect-quoted string; for example, with normalize and clearStopWords on and
            // language english, this gives functionName(quoted inCol, true, false, true, false,
            // quoted 'english').
            ExpressionBuilder eb = ebf.expr(String.format("%s(%s, %b, %b, %b, %b, %s)", functionName, d.quoteIdentifier(parameter.inCol), parameter.normalize, parameter.stem, parameter.clearStopWords, parameter.sortAlphabetically, d.quoteString(parameter.language)));
            // The result is typed STRING and outCol is passed as given, blank included, mirroring
            // the in-place option of the streaming path.
            chain.addAfterOrReplaceColumn(chain.getCurrentColumn(parameter.inCol), eb, Type.STRING, parameter.outCol, false);

            return chain;
        }
    }

    /**
     * Streaming implementation: one output value per input row, with no buffering.
     */
    static class StreamImpl extends SingleRowProcessor implements Processor {

        private final String inCol, outCol;
        private final TextSimplifier simplifier;
        /**
         * Resolved in init; processRow relies on both being set.
         */
        private Column inCD, outCD;

        public StreamImpl(Parameter params) throws Exception {
            this.inCol = params.inCol;
            this.outCol = params.outCol;
            this.simplifier = new TextSimplifier(params);
        }

        @Override
        public void init() throws Exception {
            inCD = getColumnFactory().column(inCol, ProcessorRole.INPUT_COLUMN);
            // A non-blank outCol is created right after inCol; a blank one writes back into inCol
            // itself.
            if (StringUtils.isNotBlank(outCol)) {
                outCD = getColumnFactory().columnAfter(inCol, outCol, ProcessorRole.OUTPUT_COLUMN);
            } else {
                outCD = getColumnFactory().column(inCol, ProcessorRole.OUTPUT_COLUMN);
            }
        }

        @Override
        public void processRow(Row row) throws Exception {
            String inV = row.get(inCD);
            // simplify works on the TokenizedText object in place; its result is read back from
            // the same object.
            TokenizedText in = new TokenizedText(inV);
            simplifier.simplify(in);
            // Tokens are rejoined with single spaces, so runs of whitespace in the input collapse
            // to one space if the tokenizer splits on them.
            row.put(outCD, in.toString(" "));
        }

        /**
         * Nothing is held between rows, so there is nothing to flush.
         */
        @Override
        public void postProcess() throws Exception {
        }
    }
}
