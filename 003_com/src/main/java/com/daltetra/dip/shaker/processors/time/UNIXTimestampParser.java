/*
 * Converts a column of UNIX timestamps into date strings, either row by row in the streaming
 * engine or inside a Snowflake query through a generated Java UDF. META is the entry point. build
 * turns a Parameter into a StreamImpl. getSQLTranslator wraps the same Parameter in a
 * SnowflakeUDFSQLTranslator. getCapabilities offers SQL translation only when the connection
 * allows Snowflake UDFs. The streaming path calls UNIXTimestampParserAlgorithm.parseString and the
 * SQL path calls the UNIXTimestampParserUDF.process handler; both receive the input text and the
 * milliseconds flag.
 */
package com.daltetra.dip.shaker.processors.time;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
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
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UNIXTimestampParser {
    public static final ProcessorMeta<StreamImpl, Parameter> META = new DateProcessor.DateProcessorMeta<StreamImpl, Parameter>() {
        @Override public String getName() {return "UNIXTimestampParser";}
        @Override public String getDocPage() { return "unixtimestamp-parser"; }
        @Override public Category getCategory() {return Category.DATE;}
        @Override public Set<ProcessorTag> getTags() {return Sets.newHashSet(ProcessorTag.MATH, ProcessorTag.DATE);}

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.UNIXTimestampParser.HELP",
                    "Convert a UNIX timestamp (number of seconds or number of milliseconds since Epoch — January 1, 1970) into a column containing ISO-8601 formatted dates. \n" +
                            "# Option\n" +
                            "\n" +
                            "**Treat input as milliseconds**\n" +
                            "\n" +
                            "By default, the conversion between UNIX and ISO-8601 is done in milliseconds. Deselect to treat input as seconds.");
        }

        @Override public Class<Parameter> stepParamClass() {return Parameter.class;}

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.UNIXTimestampParser.DESCRIPTION",
                    actionVerb("Convert") + " a UNIX timestamp to a date"), true)
                    .withMNEColParam("inCol", translate(language, "SHAKER.PROCESSOR.UNIXTimestampParser.DESCRIPTION.IN_COL", "Column"))
                    .withParam("outCol", "string", false, true,
                            translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)"))
                    .withParam(ParamDesc.booleanP("milliseconds",
                            translate(language, "SHAKER.PROCESSOR.UNIXTimestampParser.DESCRIPTION.MILLISECONDS", "Treat input as milliseconds"),
                            (String)null, true));
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // The report keeps the parameter without inCol and outCol, so it carries settings such
            // as the milliseconds flag but not which columns were used.
            return JSON.deepCopyExcept(parameter, new String[]{"inCol", "outCol"});
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report,
                SQLDialect dialect, AbstractSQLConnection conn) {
            ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary();
            // When the connection cannot run Snowflake UDFs, the summary is returned with no
            // capability set.
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
            return ret;
        }

        @Override
        public StreamImpl build(Parameter params) {
            return new StreamImpl(params.inCol, params.outCol, params.milliseconds);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // The cast assumes these params are this processor's Parameter. Each call builds a new
            // translator, and therefore a new UDF name.
            return new SnowflakeUDFSQLTranslator((Parameter) parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            RecipeLineage updatedRecipeLineage =  new RecipeLineage();
            // Each dataset pair of the previous lineage gets an updated lineage computed from this
            // step's params. Pairs are neither added nor dropped.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair,previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = super.getUpdatedDatasetPairLineage(pss.params, previousDatasetPairLineage, true);
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    /**
     * Adds the milliseconds flag to the inherited date-processor parameters, which supply the
     * inCol and outCol read by build and the translator.
     */
    public static class Parameter extends DateProcessor.DateParameter {
        private static final long serialVersionUID = -1L;

        boolean milliseconds;

        /**
         * No checks are made, so any inCol is accepted. A blank outCol is also accepted and later
         * means in-place output.
         */
        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {

        /**
         * The random suffix from SecretKeyGenerator gives each translator instance its own
         * function name, so two steps of this kind get distinct UDF names.
         */
        private final String functionName = "unixTimestampParser_" + SecretKeyGenerator.generate();
        private final Parameter params;


        private SnowflakeUDFSQLTranslator(Parameter params) {
            this.params = params;
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            // Starts from the standard resource list and adds the shaded library and the
            // commons-lang jar, the same two that the function definition imports in getUDFs.
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();

            SnowflakeUDFProcessorTranslator.addStandardResources(resources,
                    StandardResource.SHADELIB,
                    StandardResource.COMMONS_LANG_JAR
            );
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // Declares one function under functionName, backed by the process method of the UDF
            // class, taking the input as a string and the milliseconds flag as a boolean.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(
                    functionName,
                    "com.daltetra.dip.shaker.processors.time.UNIXTimestampParserUDF.process",
                    "inV STRING, milliseconds BOOLEAN",
                    "STRING, BOOLEAN",
                    "STRING"
            );
            def.importStandardResources(
                    StandardResource.SHADELIB,
                    StandardResource.COMMONS_LANG_JAR
            );

            return Lists.newArrayList(
                    def
            );
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            SQLDialect d = chain.getDialect();
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

            // If inCol was created or changed by the query being built, the chain is first wrapped
            // in a subquery so that the UDF call can refer to the column by name.
            if (chain.isCreatedOrModifiedByCurrentQuery(params.inCol)) {
                chain = chain.makeSubquery();
            }

            // For example, with inCol ts and milliseconds true this yields functionName(ts as
            // quoted by the dialect, true). The %s format writes the boolean as the bare literal
            // true or false.
            String callUdfToParseDate = String.format("%s(%s, %s)",
                    functionName,
                    d.quoteIdentifier(params.inCol),
                    params.milliseconds
            );

            // The UDF returns the parsed date as a string
            chain.addAfterOrReplaceColumn(
                    chain.getCurrentColumn(params.inCol),
                    ebf.expr(callUdfToParseDate),
                    Type.STRING,
                    params.outCol,
                    false
            );

            return chain;
        }
    }
    
    /**
     * Streaming implementation. init must run before processRow because it resolves the column
     * handles inCD and outCD used for every row.
     */
    private static class StreamImpl extends SingleRowProcessor implements Processor {
        private final String inCol;
        private final String outCol;
        private final boolean milliseconds;

        private Column inCD, outCD;

        public StreamImpl(String inCol, String outCol, boolean milliseconds) {
            this.inCol = inCol;
            this.outCol = outCol;
            this.milliseconds = milliseconds;
        }

        @Override
        public void init() {
            inCD = getColumnFactory().column(inCol,  ProcessorRole.INPUT_COLUMN);

            // A non-blank outCol creates a new column placed right after inCol. A blank or null
            // outCol makes the output the input column itself, so results overwrite the timestamps
            // in place.
            if (StringUtils.isNotBlank(outCol)) {
                outCD = getColumnFactory().columnAfter(inCol, outCol, ProcessorRole.OUTPUT_COLUMN);
            } else {
                outCD = getColumnFactory().column(inCol, ProcessorRole.OUTPUT_COLUMN);
            }
        }

        @Override
        public void processRow(Row row) {
            String inV = row.get(inCD);

            String output = UNIXTimestampParserAlgorithm.parseString(inV, milliseconds);

            // A null result removes the output cell instead of writing an empty value. In in-place
            // mode this also clears the original timestamp.
            if (output == null) {
                row.delete(outCD);
            } else {
                row.put(outCD, output);
            }
        }

        /**
         * Nothing is buffered per row, so there is nothing to flush after the last one.
         */
        @Override
        public void postProcess() throws Exception {}
    }
}
