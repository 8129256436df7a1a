/*
 * Groups the values of one numeric column into bins, either fixed-width intervals bounded by an
 * optional minimum and maximum, or a list of custom named intervals. META is the entry point: it
 * describes the step, checks the settings in build and returns a StreamImpl that bins each row in
 * memory through BinnerAlgorithm. When the connection can use Snowflake UDFs, META can instead
 * return a translator that runs the same binning inside a Snowflake Java UDF. Parameter adds the
 * input and output column names to the binning settings, and an empty output means the input
 * column is overwritten. Lineage updates link a distinct output column to the input it was derived
 * from.
 */
package com.daltetra.dip.shaker.processors.numbers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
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
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang.StringUtils;

public class BinnerProcessor {

    /**
     * Ties the step together for the engine: metadata and help for the UI, the report, the
     * capability check, the in-memory builder, the SQL translator and the lineage update all hang
     * off this one object.
     */
    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {

        @Override
        public String getName() {
            return "BinnerProcessor";
        }

        @Override
        public String getDocPage() {
            return "binner";
        }

        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.MATH);
        }

        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.BinnerProcessor.HELP",
                    "Group numbers into bins (intervals). \n" + "\n" + "# Options\n" + "\n" + "**Input columns**\n"
                            + "\n" + "Number column to transform into bin.\n" + "\n"
                            + "**Binning mode**\n" + "\n" + "Choose from two binning modes:\n" + "\n"
                            + "* **Fixed size intervals:** Define **bin width** to create bins of equal width. For example, ``2`` generates ``...,-2:0, 0:2, 2:4, ....`` \n"
                            + "\n"
                            + "    * In each bin, the lower bound is included and the upper bound is excluded. \n"
                            + "\n"
                            + "    * **Minimum value:** Set a minimum value *N* below which the corresponding bin will be *< N*. This also creates an offset for the bins: with ``width=2`` and ``minimum=0.5``, the generated bins will be ``0.5:2.5, 2.5:4.5, 4.5:6.5, ...``\n"
                            + "\n"
                            + "    * **Maximum value:** Set a maximum value *N* above which the corresponding bin will be *>= N.*\n"
                            + "\n"
                            + "* **Custom, use raw values:** specify non-overlapping intervals to create bins. \n"
                            + "\n"
                            + "    * In each bin, the lower bound is included and the upper bound is excluded. \n"
                            + "\n" + "    * If a bound isn't specified, +/- infinity will be used. \n"
                            + "\n"
                            + "    * The output bin for a value that is out of the ranges will be an empty cell. \n"
                            + "\n"
                            + "**Output column**\n" + "\n"
                            + "Perform the binning in an additional output column or leave it empty to perform the binning in place. \n");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(),
                    translate(language, "SHAKER.PROCESSOR.BinnerProcessor.DESCRIPTION",
                            actionVerb("Discretize") + " (" + actionVerb("bin") + ") numerical values"),
                    null, false);
        }

        // The report is the parameter JSON without the column names and the interval list, so it
        // records the settings but not the user's bin values.
        public Object selfReport(Parameter param) {
            JsonObject out = JSON.toJsonObject(param);
            out.remove("input");
            out.remove("output");
            // keep only nb of bins, not actual bin values
            out.remove("bins");
            // Only the count survives, e.g. three custom intervals report numBins 3.
            out.addProperty("numBins", param.bins.size());
            return out;
        }

        // SQL translation is advertised only when the connection supports Snowflake UDFs;
        // otherwise the returned summary carries no capabilities.
        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams params,
                ProcessorWithRecordedReport.ProcessorRecordedReport report,
                SQLDialect dialect,
                AbstractSQLConnection conn) {
            ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary();
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);

            }
            return ret;
        }

        @Override
        public StreamImpl build(Parameter params) {
            // Width is checked only in WIDTH mode, so custom mode is accepted whatever the width
            // holds; 0 or a negative width is rejected.
            if (params.mode == BinnerAlgorithm.Mode.WIDTH && params.width <= 0)
                throw new IllegalArgumentException("width should be positive");
            // The bounds are compared only when both are enabled; min 5 with max 5 is rejected
            // because the check needs max strictly above min.
            if (params.useMin && params.useMax && params.min >= params.max)
                throw new IllegalArgumentException("Maximum value should be strictly superior to minimum value");
            // build writes this flag into the caller's parameters before the StreamImpl and its
            // BinnerAlgorithm are created. It is false when the application is not configured or
            // the setting is absent. These checks and the flag belong to this in-memory path;
            // getSQLTranslator receives the parameters directly.
            params.useDecimalSeparatorFromLocale = DKUApp.isConfigured()
                    && ApplicationConfigurator.getParams().getBoolParam(
                            "dku.recipes.prepare.processors.binner.useDecimalSeparatorFromLocale", false);

            return new StreamImpl(params);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter,
                ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // The cast throws ClassCastException if the step parameters are of another type.
            return new SnowflakeUDFSQLTranslator((Parameter) parameter);
        }

        // Copies every dataset pair's lineage. Binning in place leaves the copy unchanged, while a
        // distinct output column loses its earlier relations and is linked as derived from the
        // input.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException(
                        "Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter binnerParam = (Parameter) pss.params;
            if (StringUtils.isBlank(binnerParam.input)) {
                throw new IllegalConfigurationException(
                        "Missing columns information for lineage on the mean processor.");
            }
            RecipeLineage updatedRecipeLineage = new RecipeLineage();

            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                // If output is different of input
                if (StringUtils.isNotBlank(binnerParam.output) && !binnerParam.output.equals(binnerParam.input)) {
                    updatedDatasetPairLineage.removeRelationsOnColumn(binnerParam.output);
                    updatedDatasetPairLineage.addFactorizedColumnRelations(binnerParam.input, binnerParam.output);
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };

    /**
     * validate accepts everything; the width and bound checks live in META.build instead.
     */
    public static class Parameter extends BinnerAlgorithm.Parameter implements StepParams {

        /**
         * Name of the numeric column read for each row.
         */
        public String input;
        /**
         * Null or empty makes StreamImpl overwrite the input column; any other name creates a new
         * column placed after the input.
         */
        public String output;

        @Override
        public void validate() throws IllegalArgumentException {
        }

    }

    /**
     * Each translator instance appends a value from SecretKeyGenerator.generate() to both UDF
     * names. Both fields are set, but getUDFs and translate only use the one that matches the
     * mode, so the declared function and its call always share a name.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {

        private final String widthModeFunctionName = "numberBinner_widthMode_"
                + SecretKeyGenerator.generate();
        private final String customModeFunctionName = "numberBinner_customMode_"
                + SecretKeyGenerator.generate();
        private final Parameter params;

        private SnowflakeUDFSQLTranslator(Parameter params) {
            this.params = params;
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            // Adds the same core resource that the function definition imports in getUDFs.
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();

            SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.DKU_CORE_JAR);

            return resources;

        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {

            SnowflakeFunctionDef functionDef;
            // Only one UDF is declared, matching the mode. Width mode takes the input as a string
            // plus width, max and min as doubles, custom mode takes the input and an array; both
            // return a string.
            if (params.mode == BinnerAlgorithm.Mode.WIDTH) {
                functionDef = new SnowflakeFunctionDef(widthModeFunctionName,
                        "com.daltetra.dip.shaker.processors.numbers.BinnerProcessorUDF.widthModeProcess",
                        "input STRING, width DOUBLE, max DOUBLE, min DOUBLE", "STRING, DOUBLE, DOUBLE, DOUBLE",
                        "STRING");
            } else {
                functionDef = new SnowflakeFunctionDef(customModeFunctionName,
                        "com.daltetra.dip.shaker.processors.numbers.BinnerProcessorUDF.customModeProcess",
                        "input STRING, bins ARRAY", "STRING, ARRAY", "STRING");
            }
            functionDef.importStandardResources(StandardResource.DKU_CORE_JAR);
            return Lists.newArrayList(functionDef);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            SQLDialect d = chain.getDialect();
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            // When the input column was produced in the current query level, the chain is wrapped
            // first so the UDF call can refer to that column by name in the outer select.
            if (chain.isCreatedOrModifiedByCurrentQuery(params.input)) {
                chain = chain.makeSubquery();
            }
            ExpressionBuilder func;
            if (params.mode == BinnerAlgorithm.Mode.WIDTH) {
                // Locale.ROOT keeps the decimal point fixed in the generated SQL. The arguments
                // follow the declared order width, max, min, and a disabled bound becomes NULL:
                // width 2, no max and min 0.5 give the arguments 2, NULL, 0.5 after the column.
                func = ebf.expr(String.format(Locale.ROOT, "%s(%s, %s, %s, %s)",
                        widthModeFunctionName,
                        d.quoteIdentifier(params.input),
                        params.width,
                        params.useMax ? params.max : "NULL",
                        params.useMin ? params.min : "NULL"

                ));
            } else {
                // Flattens the intervals into one array in groups of three (lower bound, upper
                // bound, name), so two intervals give six elements. A missing bound or name is
                // sent as NULL, and the bounds are sent as quoted strings of their values.
                StringJoiner joiner = new StringJoiner(", ");
                for (BinnerAlgorithm.Interval interval : params.bins) {
                    joiner.add(interval.inf != null ? d.quoteString(interval.inf.toString()) : "NULL");
                    joiner.add(interval.sup != null ? d.quoteString(interval.sup.toString()) : "NULL");
                    joiner.add(interval.name != null ? d.quoteString(interval.name) : "NULL");
                }
                func = ebf.expr(
                        String.format(Locale.ROOT, "%s(%s, ARRAY_CONSTRUCT(%s))",
                                customModeFunctionName,
                                d.quoteIdentifier(params.input),
                                joiner.toString())
                );
            }

            // The result column is typed STRING in both modes, which matches the return type
            // declared for each UDF.
            chain.addAfterOrReplaceColumn(chain.getCurrentColumn(params.input), func, Type.STRING, params.output, false);
            return chain;
        }
    }

    /**
     * Row-by-row execution. init must run before processRow, since it sets the columns and the
     * BinnerAlgorithm that processRow reads.
     */
    private static class StreamImpl extends SingleRowProcessor implements Processor {

        private final Parameter params;
        private Column col;
        private Column outCol;

        private BinnerAlgorithm binnerAlgorithm;

        public StreamImpl(Parameter params) {
            this.params = params;
        }

        @Override
        public void init() throws Exception {
            col = getColumnFactory().column(params.input, ProcessorRole.INPUT_COLUMN);
            // A null or empty output makes the output column the input column itself, so each
            // row's value is replaced by its bin.
            if (params.output == null || params.output.equals("")) {
                outCol = col;
            } else {
                outCol = getColumnFactory().columnAfter(params.input, params.output, ProcessorRole.OUTPUT_COLUMN);
            }
            // Built after META.build has set the decimal separator flag on the same parameters, so
            // the algorithm sees that setting.
            binnerAlgorithm = new BinnerAlgorithm(params);
        }

        @Override
        public void processRow(Row row) throws Exception {
            // The raw cell is passed to the algorithm unchanged, and its label is written to the
            // output column, or back over the input when binning in place.
            row.put(outCol, binnerAlgorithm.bin(row.get(col)));
        }

        /**
         * Nothing to finish here, since each row is fully written by processRow.
         */
        @Override
        public void postProcess() throws Exception {
        }
    }

}
