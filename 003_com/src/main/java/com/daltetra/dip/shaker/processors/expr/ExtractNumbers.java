/*
 * Pulls numeric values out of a text column in one of three modes: only the first number as a
 * double, all numbers as one JSON-array string, or one new column per number named with a prefix
 * plus its index. StreamImpl runs ExtractNumbersAlgorithm row by row and remembers every per-index
 * column it creates, then publishes those names under the "producedColumns" report key. META reads
 * that recorded report to decide whether the step can run as SQL and to build
 * SnowflakeUDFSQLTranslator, which repeats the three modes through a Snowflake Java UDF. Lineage
 * reads the same key from the design-time report, so the stream run must have been recorded before
 * SQL translation or exact lineage of the column mode.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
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
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ExtractNumbers {

    /**
     * Report key shared by StreamImpl.getRecordedReport, the capability check, the SQL translator
     * and the lineage update; all four must agree on it.
     */
    private static final String PRODUCED_COLUMN = "producedColumns";

    /**
     * An enum describing the different options to input a delimiter.
     */
    public static enum LabelledDecimalDelimiter implements Labelled {
        /**
         * Each constant's no-argument getLabel falls back to English, and the language-aware
         * variant goes through the class's translate helper with the English text as default.
         */
        BEST_GUESS {
            @Override
            public String getLabel() {
                return getLabel("en");
            }

            @Override
            public String getLabel(String language) {
                return translate(language, "SHAKER.PROCESSOR.ExtractNumbers.LabelledDecimalDelimiter.BEST_GUESS", "Best guess");
            }
        },
        COMMA {
            @Override
            public String getLabel() {
                return getLabel("en");
            }

            @Override
            public String getLabel(String language) {
                return translate(language, "SHAKER.PROCESSOR.ExtractNumbers.LabelledDecimalDelimiter.COMMA", "Comma");
            }
        },
        DOT {
            @Override
            public String getLabel() {
                return getLabel("en");
            }

            @Override
            public String getLabel(String language) {
                return translate(language, "SHAKER.PROCESSOR.ExtractNumbers.LabelledDecimalDelimiter.DOT", "Dot");
            }
        }
    }

    /**
     * Only the column-related options are declared here; delimiter and replaceMultipliers, used by
     * the SQL translation, come from the algorithm's parameter class. validate accepts everything,
     * so an unset input is not rejected at this point.
     */
    public static class Parameter extends ExtractNumbersAlgorithm.Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        public String input;
        /**
         * Empty means different things per mode: in single-value or JSON mode the result
         * overwrites the input column; in the per-column mode StreamImpl.init replaces it with the
         * input name followed by "_".
         */
        public String output = "";
        /**
         * The field defaults to false, but the form built in describe declares this option with a
         * true default.
         */
        public boolean multipleValues = false;
        public boolean extractToJson = false;

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {
        @Override
        public String getName() {
            return "ExtractNumbers";
        }

        @Override
        public String getDocPage() {
            return "extract-numbers";
        }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.STRING, ProcessorTag.MATH, ProcessorTag.NLP);
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        // Help text shown in the UI; it warns that in SQL mode the set of output columns is taken
        // from the sample run.
        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.ExtractNumbers.HELP",
                    "Extract numerical values from a text column.\n\n" 
                            + "# Options\n" 
                            + "**Extract several values**\nBy default, the processor extracts several values and outputs each detected number into a separate column, suffixed with the index of the number. "
                            + "Unselect this option to extract only the first found number.\n" 
                           + "**Extract values into a JSON array**\nOutput the found number(s) in a single column as a JSON-array. \n"
                           + "Note: In SQL mode, the number of output columns must be fixed beforehand. It is therefore extrapolated from the sample."
                           + "\n**Expand \u2018k\u2019 to \u20181000\u2019 and \u2018m\u2019 to \u20181000000\u2019**\nAutomatically expand notations like \u201810K\u2019 and \u20185M\u2019"  + "\n"
                           + "**Decimal separator**\nUse the program's best guess or choose from between comma and dot separators.");
        }

        // Declares the form fields for input, output, the two mode flags, replaceMultipliers and
        // the decimal separator, which defaults to BEST_GUESS.
        @Override
        public ProcessorDesc describe(String language) {
            return new ProcessorDesc(getName(),
                    translate(language, "SHAKER.PROCESSOR.ExtractNumbers.DESCRIPTION",
                            actionVerb("Extract") + " numbers"),
                    "", true).withMNEColParam("input", translate(language,
                    "SHAKER.PROCESSOR.ExtractNumbers.DESCRIPTION.INPUT", "Input column")).withParam("output",
                    "string", false, true, translate(language,
                    "SHAKER.PROCESSOR.ExtractNumbers.DESCRIPTION.OUTPUT", "Output column or column prefix")).withBoolDefaultTrue("multipleValues", translate(
                    language, "SHAKER.PROCESSOR.ExtractNumbers.DESCRIPTION.MULTIPLE_VALUES",
                    "Extract several values"), "")
                    .withBool("extractToJson", translate(language,
                            "SHAKER.PROCESSOR.ExtractNumbers.DESCRIPTION.EXTRACT_TO_JSON", "Extract values into a JSON array"))
                    .withBool("replaceMultipliers", translate(language,
                            "SHAKER.PROCESSOR.ExtractNumbers.DESCRIPTION.REPLACE_MULTIPLIERS", "Expand 'k' to '1000' and 'm' to '1000000'"))
                   
                    .withParam(ParamDesc.advancedSelect("delimiter", translate(language,
                    "SHAKER.PROCESSOR.ExtractNumbers.DESCRIPTION.DELIMITER", "Decimal separator"), "", LabelledDecimalDelimiter.class,
                    language).withDefaultValue(LabelledDecimalDelimiter.BEST_GUESS))
            ;
        }

        // Returns an empty summary when the connection cannot use Snowflake UDFs. Otherwise SQL
        // translation is allowed only if a recorded report exists and holds the producedColumns
        // key; this applies to every mode, even though only the per-column mode uses the names.
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect,
                AbstractSQLConnection conn) {
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();

            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                if (report != null && report.report.has(PRODUCED_COLUMN)) {
                    ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                } else {
                    ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot use SQL engine: "+PRODUCED_COLUMN+" was not recorded");
                }
            }
            return ret;
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // The self-report keeps every option except the two column names.
            return JSON.deepCopyExcept(parameter, "input", "output");
        }

        @Override
        public StreamImpl build(Parameter parameter) {
            return new StreamImpl(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter,
                ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // The recorded array is handed to the translator, which copies its names into its own
            // list at construction.
            return new SnowflakeUDFSQLTranslator((Parameter) parameter, (JsonArray) report.report.get(PRODUCED_COLUMN));
        }

        // Starts from a copy of each previous dataset-pair lineage and adds relations according to
        // the mode; the returned lineage holds one updated entry per previous pair.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(final ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {

            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            Parameter numbersExtractParam = (Parameter) pss.params;
            RecipeLineage updatedRecipeLineage = new RecipeLineage();

            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                // Per-column mode: the real output names are known only from the design-time
                // report.
                if (numbersExtractParam.multipleValues && !numbersExtractParam.extractToJson) {
                    /*
                     * If multipleValues with no extractToJSON:
                     * Example: +------------+        +--------+--------+--------+
                     *          |   input    |   =>   | input0 | input1 | input2 |
                     *          +------------+        +--------+--------+--------+
                     * We can't know in advance how many output columns we'll have, 
                     * so as an approximation, we'll consider that all the output columns
                     * are related to the input column.
                     */

                    if (pss.designTimeReport != null && pss.designTimeReport.report != null
                            && pss.designTimeReport.report.has(PRODUCED_COLUMN)) {
                        JsonArray producedColumns = (JsonArray) pss.designTimeReport.report.get(PRODUCED_COLUMN);
                        for (JsonElement outputColumn: producedColumns) {
                            updatedDatasetPairLineage.addFactorizedColumnRelations(numbersExtractParam.input, outputColumn.getAsString());
                        }
                    } else {
                        // Without a recorded list no relation is added for this pair, and the
                        // whole recipe lineage is flagged as uncertain.
                        updatedRecipeLineage.setUncertain(true);
                    }
                }

                // Single-value or JSON mode with a distinct named output. When output is blank or
                // equals input the value is written in place, so the copied relations are left as
                // they were.
                if ((!numbersExtractParam.multipleValues || numbersExtractParam.extractToJson)
                    && StringUtils.isNotBlank(numbersExtractParam.output) && !numbersExtractParam.output.equals(numbersExtractParam.input)) {
                    /*
                     * In these cases, we simply:
                     *    - remove the previous ColumnRelations from/to [numbersExtractParam.output]
                     *    - factorize the relations with [numbersExtractParam.input -> numbersExtractParam.output]
                     */
                    updatedDatasetPairLineage.removeRelationsOnColumn(numbersExtractParam.output);
                    updatedDatasetPairLineage.addFactorizedColumnRelations(numbersExtractParam.input, numbersExtractParam.output);
                }

                // Every pair is stored, including those left unchanged.
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };

    /**
     * Emits SQL that calls a per-step Snowflake Java UDF wrapping the same extraction code, in the
     * form chosen by the mode flags.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        private final String functionName;
        private final Parameter params;
        /**
         * Output column names in the order recorded by the stream run; index i here is element i
         * of the UDF's array result.
         */
        private final List<String> producedColumns = new ArrayList<>();

        private SnowflakeUDFSQLTranslator(Parameter params, JsonArray producedColumnsArray) {
            // A random suffix gives each translator its own function name, so two such steps in
            // one query do not define the same UDF.
            this.functionName = "extractNumbers_" + SecretKeyGenerator.generate();
            this.params = params;
            for (JsonElement elt: producedColumnsArray) {
                this.producedColumns.add(elt.getAsString());
            }
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            // Both multi-value modes need the org.json jar on the UDF classpath; single-value mode
            // does not.
            if (params.multipleValues || params.extractToJson) {
                SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.ORGJSON_JAR);
            }
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            SnowflakeFunctionDef def;
            // All three definitions take the same arguments. Single-value mode calls
            // processForSingleValue and returns DOUBLE. Both multi-value modes call
            // processForMultipleValues and differ only in the declared SQL return type: STRING for
            // the JSON form, ARRAY for the per-column form.
            if (!params.multipleValues) {
                def = new SnowflakeFunctionDef(
                        functionName,
                        "com.daltetra.dip.shaker.processors.expr.ExtractNumbersUDF.processForSingleValue",
                        "inV STRING, delimiter STRING, replaceMultipliers BOOLEAN",
                        "STRING, STRING, BOOLEAN",
                        "DOUBLE"
                );
            } else if (params.extractToJson) {
                def = new SnowflakeFunctionDef(
                        functionName,
                        "com.daltetra.dip.shaker.processors.expr.ExtractNumbersUDF.processForMultipleValues",
                        "inV STRING, delimiter STRING, replaceMultipliers BOOLEAN",
                        "STRING, STRING, BOOLEAN",
                        "STRING"
                );
                def.importStandardResources(StandardResource.ORGJSON_JAR);
            } else {
                def = new SnowflakeFunctionDef(
                        functionName,
                        "com.daltetra.dip.shaker.processors.expr.ExtractNumbersUDF.processForMultipleValues",
                        "inV STRING, delimiter STRING, replaceMultipliers BOOLEAN",
                        "STRING, STRING, BOOLEAN",
                        "ARRAY"
                );
                def.importStandardResources(StandardResource.ORGJSON_JAR);
            }
            return Lists.newArrayList(def);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            SQLDialect d = chain.getDialect();
            ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

            // Same rule as the stream side: an empty output means the result replaces the input
            // column.
            String outputColumnName = StringUtils.isEmpty(params.output) ? params.input : params.output;
            // Builds a call with the quoted input column, the delimiter's string form as a quoted
            // literal and replaceMultipliers as a bare true/false literal.
            String funcCall = String.format("%s(%s, %s, %s)", functionName, d.quoteIdentifier(params.input), d.quoteString(params.delimiter.toString()), params.replaceMultipliers);

            // When the input column is produced within the current SELECT level, a new level is
            // opened so the call reads the finished value rather than an alias defined alongside
            // it.
            if (chain.isCreatedOrModifiedByCurrentQuery(params.input)) {
                chain = chain.makeSubquery();
            }

            if (!params.multipleValues) {
                // The column is added after the input, or replaces it when outputColumnName is the
                // input itself.
                chain.addAfterOrReplaceColumn(chain.getCurrentColumn(params.input), ebf.expr(funcCall), Type.DOUBLE, outputColumnName, false);
                return chain;
            } else if (params.extractToJson) {
                chain.addAfterOrReplaceColumn(chain.getCurrentColumn(params.input), ebf.expr(funcCall), Type.STRING, outputColumnName, false);
                return chain;
            } else {
                // Per-column mode first selects the whole UDF array under a random temporary name,
                // then wraps it in a subquery so the element accessors below can refer to that
                // name.
                String tmpColumnName = "EXTRACT_NUMBERS_" + SecretKeyGenerator.generate(16);
                chain.select(ebf.expr(funcCall), tmpColumnName);
                SQLQueryWithSchema outer = chain.makeSubquery();

                SchemaColumn inputSchemaColumn = outer.getCurrentColumn(params.input);
                // Example: recorded names [price_0, price_1] give tmp[0] inserted after price and
                // tmp[1] after price_0. The column count is fixed by the recorded list, so numbers
                // beyond that count in a value are not output.
                for (int i = 0; i < producedColumns.size(); i++) {
                    // Position i of the UDF array maps to the i-th recorded column. Inserting each
                    // one after the previously inserted column, in index order, matches the
                    // placement used in stream mode.
                    outer.addAfterOrReplaceColumn(inputSchemaColumn, ebf.expr(d.quoteIdentifier(tmpColumnName)+"["+i+"]"), Type.DOUBLE, producedColumns.get(i), false);
                    inputSchemaColumn = outer.getCurrentColumn(producedColumns.get(i));
                }
                // The temporary array is removed both from the tracked schema and from the SELECT
                // list, so it does not reach the result.
                outer.deleteColumn(tmpColumnName);
                outer.deleteSelect(tmpColumnName);
                return outer;
            }
        }
    }

    /**
     * Row-by-row implementation. init must run before processRow, and getRecordedReport is
     * meaningful only after rows have been processed.
     */
    private static class StreamImpl extends SingleRowProcessor implements Processor, ProcessorWithRecordedReport {
        /**
         * outCD is assigned only in single-value or JSON mode; the per-column mode creates its
         * output columns while processing each row.
         */
        private Column inCD, outCD;
        private final Parameter param;
        private final ExtractNumbersAlgorithm ena;
        /**
         * Insertion order matters for SQL translation. Each row adds names from index 0 upwards
         * with no gaps, so the set always reads prefix0, prefix1, and so on in index order. Rows
         * with 2 and then 3 numbers yield {p0, p1, p2}.
         */
        Set<String> producedColumns = new LinkedHashSet<String>();

        public StreamImpl(Parameter param) {
            this.param = param;
            this.ena = new ExtractNumbersAlgorithm(param);
        }

        @Override
        public void init() throws Exception {
            inCD = getColumnFactory().column(param.input, ProcessorRole.INPUT_COLUMN);
            // Single-value and JSON modes write to one fixed column, resolved once here.
            if (!param.multipleValues || param.extractToJson) {
                // case without multiple values or with Json output
                if (StringUtils.isEmpty(param.output)) {
                    outCD = getColumnFactory().column(param.input, ProcessorRole.OUTPUT_COLUMN);
                } else{
                    // A named output column is placed right after the input column.
                    outCD = getColumnFactory().columnAfter(param.input, param.output, ProcessorRole.OUTPUT_COLUMN);
                }
            } else {
                // default case, if output is empty the column prefix
                // becomes the input column name followed by "_"
                if (StringUtils.isEmpty(param.output)) {
                    // Changes the shared Parameter object itself, so processRow, and anyone else
                    // holding the same object, sees a prefix such as "price_" and produces
                    // price_0, price_1 and so on.
                    param.output = param.input + "_";
                }
            }
        }

        @Override
        public void processRow(Row row) throws Exception {
            String inV = row.get(inCD);
            if (!param.multipleValues) {
                Double res = ena.processForSingleValue(inV);
                // No number found clears the output cell. In in-place mode this empties the input
                // column instead of leaving the original text.
                if (res == null) {
                    row.delete(outCD);
                } else {
                    row.put(outCD, res.doubleValue());
                }
            } else {
                if (param.extractToJson) {
                    String res = ena.processForJSONArray(inV);
                    if (res == null) {
                        row.delete(outCD);
                    } else {
                        row.put(outCD, res);
                    }
                } else {
                    // An input with no numbers touches no columns and records nothing.
                    List<Double> values = ena.processForMultipleValues(inV);
                    int colCount = 0;
                    String beforeCol = param.input;
                    for (Double d : values) {
                        String newCol = param.output + colCount;
                        // Each column goes after the previous one, so the numbers of a value stay
                        // together and in order right after the input.
                        Column out = getColumnFactory().columnAfter(beforeCol, newCol, ProcessorRole.OUTPUT_COLUMN);
                        // Unlike single-value mode, which stores a double, per-column values are
                        // stored as their string form.
                        row.put(out, d.toString());
                        this.producedColumns.add(newCol);
                        colCount++;
                        beforeCol = newCol;
                    }
                }
            }
        }


        @Override
        public void postProcess() throws Exception {
        }

        @Override
        public ProcessorRecordedReport getRecordedReport() {
            ProcessorRecordedReport ret = new ProcessorRecordedReport();
            JsonArray arr = new JsonArray();
            // The key is always written, even with an empty array, which is enough for
            // getCapabilities to report the step as SQL-translatable.
            this.producedColumns.forEach(arr::add);
            ret.report.add(PRODUCED_COLUMN, arr);
            return ret;
        }
    }


    /**
     * Looks up the TranslationService bean on each call and falls back to defaultValue through
     * that service.
     */
    private static String translate(String language, String translationID, String defaultValue) {
        TranslationService sts = SpringUtils.getBean(TranslationService.class);
        return sts.translateNoContext(language, translationID, defaultValue);
    }
}
