/*
 * Splits a text column holding money with a currency symbol into an amount column and a
 * currency-code column, both in row-by-row mode and as Snowflake SQL. META describes the step and
 * builds StreamImpl for streaming, which calls CurrencyAmountMeaning.extractCurrencyAmount on each
 * cell. When the connection allows Snowflake UDFs, META hands out a SnowflakeUDFSQLTranslator
 * instead, which calls a Java UDF returning a two-element array and unpacks it into the two output
 * columns. All paths read the same Parameter, and lineage links the input column to both outputs.
 */
package com.daltetra.dip.shaker.processors.transform;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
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
import com.daltetra.dip.shaker.types.CurrencyAmountMeaning;
import com.daltetra.dip.shaker.types.CurrencyAmountMeaning.CurrencyAmount;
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
 * Holder class only: every behaviour sits in the nested META, Parameter, translator and stream
 * types.
 */
public class CurrencySplitter  {
    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {
        public String getName() {
            return "CurrencySplitter";
        }

        public String getDocPage() {
            return "currency-splitter";
        }

        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.MATH, ProcessorTag.SPLIT);
        }

        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.CurrencySplitter.HELP", "This processor takes a column containing an amount of money with its currency symbol ($,£,...)"
                    + "and outputs two new columns: in the first one the amount (number), in the second one the currency"
                    + "code (USD,GBP,...).\n\n");
        }

        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(
                    getName(),
                    translate(language, "SHAKER.PROCESSOR.CurrencySplitter.DESCRIPTION", actionVerb("Split") + " currencies in column"),
                    "",
                    false)
                    .withMNEColParam("inCol", translate(language, "SHAKER.PROCESSOR.CurrencySplitter.DESCRIPTION.IN_COL", "Column to be split"))
                    .withParam("outColCurrencyCode", "string", true, false, translate(language, "SHAKER.PROCESSOR.CurrencySplitter.DESCRIPTION.OUT_COL_CURRENCY_CODE", "Output column name for currency code"))
                    .withParam("outColAmount", "string", true, false, translate(language, "SHAKER.PROCESSOR.CurrencySplitter.DESCRIPTION.OUT_COL_AMOUNT", "Output column name for amounts of money"))
                    .withParam("pristineAmount", "boolean", true, false, translate(language, "SHAKER.PROCESSOR.CurrencySplitter.DESCRIPTION.PRISTINE_AMOUNT", "Leave the amount as is"));
        }


        // Drops the three column names from the report, leaving the pristineAmount flag as the
        // reported setting.
        public Object selfReport(CurrencySplitter.Parameter p) {
            return JSON.deepCopyExcept(p, "inCol", "outColAmount", "outColCurrencyCode");
        }

        public StreamImpl build(CurrencySplitter.Parameter params) {
            return new StreamImpl(params);
        }

        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            return getCapabilities(sp, report, dialect, null);
        }

        // SQL translation is offered only when PrepareSnowflakeUDFUtils accepts the connection;
        // otherwise the summary is empty and the step has no SQL_TRANSLATABLE capability. The
        // three-argument overload reaches this with a null connection.
        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams sp,
                ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
            return ret;
        }

        // Always returns the Snowflake UDF translator, so callers are expected to have checked
        // getCapabilities first.
        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, com.daltetra.dip.shaker.ProcessorWithRecordedReport.ProcessorRecordedReport report) throws IOException {
            return new SnowflakeUDFSQLTranslator((Parameter) parameter);
        }

        // Builds a new lineage where, for each dataset pair, both output columns are recorded as
        // derived from inCol. The blank-column check runs inside the loop, so a previous lineage
        // with no dataset pairs returns an empty lineage without raising, even when columns are
        // missing.
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter currencySplitterParams = (Parameter) pss.params;
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                if (StringUtils.isBlank(currencySplitterParams.inCol) || StringUtils.isBlank(currencySplitterParams.outColAmount) || StringUtils.isBlank(currencySplitterParams.outColCurrencyCode)) {
                    throw new IllegalConfigurationException("Missing columns information for lineage on the currency splitter processor.");
                }
                updatedDatasetPairLineage.addFactorizedColumnRelations(currencySplitterParams.inCol, currencySplitterParams.outColAmount);
                updatedDatasetPairLineage.addFactorizedColumnRelations(currencySplitterParams.inCol, currencySplitterParams.outColCurrencyCode);
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    /**
     * Step settings shared by the streaming, SQL and lineage paths; pristineAmount is passed
     * through to the amount extraction in both execution paths.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String inCol;
        public String outColAmount;
        public String outColCurrencyCode;
        public boolean pristineAmount;

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    /**
     * Turns the step into a call to a Java UDF run inside Snowflake, registering the function and
     * its jar dependencies and rewriting the query to read its result.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator  {

        private final Parameter parameter;
        private final String functionName;

        private SnowflakeUDFSQLTranslator(Parameter parameter) {
            this.parameter = parameter;
            // Appends the output of SecretKeyGenerator.generate() to the name, so the UDF name
            // varies per translator instance instead of being one fixed name.
            this.functionName = "currencySplitter_" + SecretKeyGenerator.generate();
        }

        /**
         * The UDF needs the shaded library and the commons-lang jar as staged resources; the same
         * two are imported by the function definition in getUDFs, and the two lists should stay in
         * step.
         */
        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException{
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.SHADELIB, StandardResource.COMMONS_LANG_JAR);
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // Declares the UDF with the handler method, the argument list (input text, pristine
            // flag) and an ARRAY result, which translate indexes as [0] amount and [1] currency
            // code.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(
                    functionName,
                    "com.daltetra.dip.shaker.processors.transform.CurrencySplitterUDF.process",
                    "data STRING, pristine BOOLEAN",
                    "STRING, BOOLEAN",
                    "ARRAY");

            def.importStandardResources(StandardResource.SHADELIB, StandardResource.COMMONS_LANG_JAR);

            return Lists.newArrayList(def);
        }

        /**
         * Works in two stages: the UDF result is selected once as an array alias, then an outer
         * subquery reads its two elements, so the UDF is called once per row rather than once per
         * output column.
         */
        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {

            SQLDialect d = chain.getDialect();
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            // pristineAmount is formatted straight into the SQL text as the literal true or false;
            // inCol is quoted through the dialect.
            chain.select(
                    ebf.expr(String.format("%s(%s, %s)", functionName,d.quoteIdentifier(parameter.inCol), parameter.pristineAmount)),
                    "CURRENCYEXTRACT_RESULT");


            // The subquery is needed because the outer query refers to CURRENCYEXTRACT_RESULT by
            // alias, which the same SELECT level could not do.
            SQLQueryWithSchema outer = chain.makeSubquery();

            // The input column is the anchor: both outputs are placed after it, or replace an
            // existing column with the same output name.
            SchemaColumn inputSchemaColumn = outer.getCurrentColumn(parameter.inCol);

            // build a new column ...and replace existing output column
            outer.addAfterOrReplaceColumn(
                    inputSchemaColumn,
                    ebf.expr("CURRENCYEXTRACT_RESULT[0]"),
                    Type.STRING,
                    parameter.outColAmount,
                    false);

            // build a new column ...and replace existing output column
            outer.addAfterOrReplaceColumn(
                    inputSchemaColumn,
                    ebf.expr("CURRENCYEXTRACT_RESULT[1]"),
                    Type.STRING,
                    parameter.outColCurrencyCode,
                    false);

            // remove auxiliary UDF result column
            outer.deleteColumn("CURRENCYEXTRACT_RESULT");
            // The alias has to be removed from both the schema and the select list, otherwise the
            // helper array would appear as an extra output column.
            outer.deleteSelect("CURRENCYEXTRACT_RESULT");

            return outer;
        }
    }

    /**
     * Streaming implementation: resolves the columns once in init, then fills both outputs per
     * row.
     */
    private static class StreamImpl extends SingleRowProcessor implements Processor {
        private final Parameter param;

        private Column inCD, outAmountCD, outCurrencyCD;

        StreamImpl(Parameter parameter) {
            this.param = parameter;
        }

        /**
         * init must run before processRow, since it resolves the input column and creates both
         * outputs right after it.
         */
        public void init() throws Exception {
            inCD = getColumnFactory().column(param.inCol, ProcessorRole.INPUT_COLUMN);
            outAmountCD = getColumnFactory().columnAfter(inCD.getName(), param.outColAmount, ProcessorRole.OUTPUT_COLUMN);
            outCurrencyCD = getColumnFactory().columnAfter(inCD.getName(), param.outColCurrencyCode, ProcessorRole.OUTPUT_COLUMN);
        }

        @Override
        public void processRow(Row row) throws Exception {
            String inString = row.get(inCD);
            // A null result means nothing was recognised; both output cells are then left
            // untouched rather than cleared.
            CurrencyAmount currencyAmount = CurrencyAmountMeaning.extractCurrencyAmount(inString, param.pristineAmount);
            if (currencyAmount != null) {
                row.put(outAmountCD, currencyAmount.amount);
                // The currency is written as the enum constant name of currencyAmount.currency.
                row.put(outCurrencyCD, currencyAmount.currency.name());
            }
        }

        public void postProcess() throws Exception {
        }
    }
}
