/*
 * Converts a monetary column from one currency to another, either row by row in Java through
 * StreamImpl or inside Snowflake as a UDF call built by SnowflakeUDFSQLTranslator. META describes
 * the step form, builds the stream processor, reports SQL translatability only when the connection
 * allows Snowflake UDFs, and propagates column lineage. Parameter holds the configuration shared
 * by both paths, and DateInput decides whether the rate date is the literal "lastKnownDate", a
 * custom string or a per-row date column. StreamImpl needs setRequiredFiles before init, because
 * init loads the rate file from the folder received there, and init must run before processRow.
 */
package com.daltetra.dip.shaker.processors.numbers;

import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.data.currency.CurrencyDataUtils;
import com.daltetra.dip.datalayer.CellData;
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
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This processor converts a column with monetary data from one currency to another.
 * It supports around 40 currencies with historical data
 *
 */
public class CurrencyConverterProcessor {

    /**
     * Chooses where the reference date for the exchange rate comes from; both execution paths map
     * LATEST to the literal "lastKnownDate", CUSTOM to refDateCustom and COLUMN to a per-row date
     * formatted as yyyy-MM-dd.
     */
    public enum DateInput implements Labelled {
        LATEST {
            @Override
            public String getLabel() {
                return "Last known";
            }
        }, COLUMN {
            @Override
            public String getLabel() {
                return "From column";
            }
        }, CUSTOM {
            @Override
            public String getLabel() {
                return "Custom input";
            }
        }
    }

    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {
        @Override
        public String getName() {
            return "CurrencyConverterProcessor";
        }

        @Override
        public String getDocPage() {
            return "currency-converter";
        }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.MATH);
        }

        @Override
        public String getHelp(String language) {
            // The English text is the fallback passed to translate with the localisation key, so
            // it applies only when no translation exists for the language.
            return translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.HELP", ("" +
                    "This processor converts a column with monetary data from one currency to another.\n\n" +
                    "It supports around 40 currencies with historical data\n\n" +
                    "# Input currency\n\n" +
                    "The processor can either use a constant input currency, or read a different input currency from a dedicated column. " +
                    "This can be used to 'realign' different input currencies to a single output\n\n" +
                    "# Output currency\n\n" +
                    "The processor outputs all output in the same currency\n\n" +
                    "# Reference date\n\n" +
                    "The processor includes historical data for the currencies. You can either set the conversion to a fixed date, " +
                    "or use a Date-typed column to use a different reference date for each row. " +
                    "If a row contains an empty reference date, the last known date for the currency will be used"
                    ));
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            // Parameter names here must match the public fields of Parameter; dateInput defaults
            // to LATEST and decimalNumber to 2.
            return ProcessorDesc.withCustomForm(getName(), translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION", actionVerb("Convert") + " currencies"))
                    .withMNEColParam("inputColumn", translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION.INPUT_COLUMN", "Column to convert"))
                    .withBool("isCurrencyFromColumn", translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION.IS_CURRENCY_FROM_COLUMN", "Currency input is column"))
                    .withParam("refCurrencyColumn", "column", false, false, translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION.REF_CURRENCY_COLUMN", "Column currency input"))
                    .withParam("inputCurrency", "string", false, true, translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION.INPUT_CURRENCY", "Input currency"))
                    .withParam("outputCurrency", "string", false, true, translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION.OUTPUT_CURRENCY", "Output currency"))
                    .withParam(ParamDesc.advancedSelect("dateInput", translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION.DATE_INPUT", "Input date source"), "", DateInput.class).withDefaultValue(DateInput.LATEST))
                    .withParam("refDateColumn", "column", false, false, translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION.REF_DATE_COLUMN", "Column date input"))
                    .withParam("refDateCustom", "string", false, true, translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION.REF_DATE_CUSTOM", "Custom date input"))
                    .withParam(ParamDesc.intP("decimalNumber", translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION.DECIMAL_NUMBER", "Precision"), "", 2))
                    .withMandSParam("outputColumn", translate(language, "SHAKER.PROCESSOR.CurrencyConverterProcessor.DESCRIPTION.OUTPUT_COLUMN", "Output column"));
        }

        @Override
        public StreamImpl build(Parameter parameter) {
            return new StreamImpl(parameter);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams sp, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // Delegates to the four-argument form, passing no connection.
            return getCapabilities(sp, report, dialect, null);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect, AbstractSQLConnection conn) {
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)) {
                // Translatable only when Snowflake UDFs can be used on this connection
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
            }
            return ret;
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            // A new translator is built on each call, and each one gets its own randomly suffixed
            // UDF name.
            return new SnowflakeUDFSQLTranslator((Parameter) parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Only this processor's Parameter can describe the columns to relate, so any other
            // params type is rejected up front.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            Parameter params = (Parameter) pss.params;
            if (StringUtils.isBlank(params.inputColumn)) {
                throw new IllegalConfigurationException("Missing input column for Convert currencies processor");
            }
            // A blank output column means the conversion is written in place, e.g. inputColumn
            // "price" with no output gives outputColumn "price".
            String outputColumn = StringUtils.isBlank(params.outputColumn) ? params.inputColumn : params.outputColumn;

            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            // Each dataset pair gets a copy of its previous lineage. For input "price" and output
            // "price_eur", existing relations on "price_eur" are dropped, then "price" →
            // "price_eur" is added, plus the currency and date columns → "price_eur" when those
            // modes are on.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);

                if (!params.inputColumn.equals(outputColumn)) {
                    // this is to prevent removing all the lineage on inputColumn
                    updatedDatasetPairLineage.removeRelationsOnColumn(params.outputColumn);
                }
                updatedDatasetPairLineage.addFactorizedColumnRelations(params.inputColumn, outputColumn);
                // These checks run inside the loop, so a missing currency or date column is only
                // reported when there is at least one dataset pair.
                if (params.isCurrencyFromColumn) {
                    if(StringUtils.isBlank(params.refCurrencyColumn)) {
                        throw new IllegalConfigurationException("Missing currency column for Convert currencies processor");
                    }
                    updatedDatasetPairLineage.addFactorizedColumnRelations(params.refCurrencyColumn, outputColumn);
                }
                if (params.dateInput == DateInput.COLUMN) {
                    if(StringUtils.isBlank(params.refDateColumn)) {
                        throw new IllegalConfigurationException("Missing date column for Convert currencies processor");
                    }
                    updatedDatasetPairLineage.addFactorizedColumnRelations(params.refDateColumn, outputColumn);
                }

                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    /**
     * Configuration bound from the step form; the same instance feeds both the Java stream path
     * and the Snowflake SQL path.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        public String inputColumn;
        public String outputColumn;
        public String inputCurrency;
        public String outputCurrency;
        public DateInput dateInput;
        public String refDateColumn;
        public String refDateCustom;
        public String refCurrencyColumn;
        public Integer decimalNumber;
        /**
         * Defaults to a constant inputCurrency; when true, the currency code is read per row from
         * refCurrencyColumn.
         */
        public boolean isCurrencyFromColumn = false;

        /*
         * Check that the currency column and the date column are set when they are used
         */
        @Override
        public void validate() throws IllegalArgumentException {
            // Only the column-based modes are checked; inputCurrency, outputCurrency and
            // refDateCustom are not validated here.
            if (isCurrencyFromColumn && StringUtils.isBlank(refCurrencyColumn)) {
                throw ErrorContext.iae("'refCurrencyColumn' is mandatory when 'isCurrencyFromColumn' is enabled");
            }
            if (dateInput == DateInput.COLUMN
                    && StringUtils.isBlank(refDateColumn)) {
                throw ErrorContext.iae("'refDateColumn' is mandatory when input date source is '" + DateInput.COLUMN + "'");
            }
        }
    }

    /**
     * Pushes the conversion into Snowflake by registering a Java UDF together with the currency
     * rate data and replacing the column with a call to it.
     */
    private static class SnowflakeUDFSQLTranslator implements SnowflakeUDFProcessorTranslator {
        private final Parameter parameter;
        private final String functionName;

        private SnowflakeUDFSQLTranslator(Parameter parameter) {
            this.parameter = parameter;
            // The random suffix gives each translator instance a distinct function name, so two
            // conversion steps do not register the same UDF name.
            this.functionName = "currencyConverter_" + SecretKeyGenerator.generate();
        }

        @Override
        public List<SnowflakeUDFResource> getUDFResources() throws IOException {
            // The UDF needs the core jar for its handler class and the currency rate file, which
            // getUDFs imports as "data.csv.gz".
            List<SnowflakeUDFResource> resources = SnowflakeUDFProcessorTranslator.createStandardResourceList();
            SnowflakeUDFProcessorTranslator.addStandardResources(resources, StandardResource.DKU_CORE_JAR);
            resources.add(new SnowflakeUDFResource(CurrencyDataUtils.getStandardResourceFile(), ""));
            return resources;
        }

        @Override
        public List<SnowflakeFunctionDef> getUDFs() {
            // Five arguments mirror the convert call in StreamImpl: value, input currency, output
            // currency, date string and precision; the result is a FLOAT.
            SnowflakeFunctionDef def = new SnowflakeFunctionDef(functionName,
                "com.daltetra.dip.shaker.processors.numbers.CurrencyConverterUDF.process",
                "input STRING, inputCurrency STRING, outputCurrency STRING, date STRING, decimalNumber INTEGER",
                "STRING, STRING, STRING, STRING, INTEGER","FLOAT");
            def.importStandardResources(StandardResource.DKU_CORE_JAR);
            def.imports.add("data.csv.gz");
            return Lists.newArrayList(def);
        }

        @Override
        public SQLQueryWithSchema translate(SQLQueryWithSchema chain) {
            final SQLDialect d = chain.getDialect();
            final ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
            // If any column the UDF reads was created or changed in the current query level, the
            // chain is wrapped in a subquery so the call reads the computed values instead of
            // expressions from the same SELECT.
            if (chain.isCreatedOrModifiedByCurrentQuery(parameter.inputColumn)
                    || (parameter.isCurrencyFromColumn && chain.isCreatedOrModifiedByCurrentQuery(parameter.refCurrencyColumn))
                    || (parameter.dateInput == DateInput.COLUMN && chain.isCreatedOrModifiedByCurrentQuery(parameter.refDateColumn))) {
                chain = chain.makeSubquery();
            }

            // The literal "lastKnownDate" is the default for LATEST and for any dateInput other
            // than COLUMN or CUSTOM.
            String rateDate = d.quoteString("lastKnownDate");
            if (parameter.dateInput == DateInput.COLUMN) {
                // The date column is rendered as a yyyy-MM-dd string, the same shape StreamImpl
                // produces with outFormatter.
                rateDate = ebf.col(parameter.refDateColumn).format(Type.DATE, "yyyy-MM-dd").toSQL(d);
            } else if (parameter.dateInput == DateInput.CUSTOM ) {
                rateDate = d.quoteString(parameter.refDateCustom);
            }
            // A column currency is passed as a quoted identifier so it is read per row, while a
            // constant currency becomes a string literal.
            String inputCurrency = parameter.isCurrencyFromColumn ? d.quoteIdentifier(parameter.refCurrencyColumn) : d.quoteString(parameter.inputCurrency);
            // For example, with input "price", constant currency USD, output EUR, LATEST and
            // precision 2, this builds functionName("price", 'USD', 'EUR', 'lastKnownDate', 2),
            // with quoting chosen by the dialect.
            ExpressionBuilder func = ebf.expr(String.format(Locale.ROOT, "%s(%s, %s, %s, %s, %s)", functionName, d.quoteIdentifier(parameter.inputColumn), inputCurrency,
                    d.quoteString(parameter.outputCurrency), rateDate, parameter.decimalNumber));
            // The result is typed DOUBLE and is placed after the input column or replaces it,
            // depending on outputColumn.
            chain.addAfterOrReplaceColumn(chain.getCurrentColumn(parameter.inputColumn), func, Type.DOUBLE, parameter.outputColumn, false);
            return chain;
        }
    }

    /**
     * Row-by-row execution: reads the amount, resolves currency and date for the row, and writes
     * the converted value or an empty string.
     */
    static class StreamImpl extends SingleRowProcessor implements Processor, ProcessorWithResourceFiles {
        private final Parameter parameter;

        /**
         * Dates are parsed as ISO date-times in UTC, so the printed day is the UTC day, e.g.
         * "2021-03-06T01:00:00+02:00" becomes 2021-03-05T23:00Z and is printed as "2021-03-05".
         */
        private final DateTimeFormatter inFormatter = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);
        private final DateTimeFormatter outFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

        /**
         * Resolved in init; dateRateColumn and currencyFromColumn stay null unless their mode is
         * on and a column name is set.
         */
        private Column currencyValueColumn;
        private Column outputColumn;
        private Column dateRateColumn;
        private Column currencyFromColumn;

        /**
         * Supplied through setRequiredFiles under the "dku.currencyconverter.rates" key and must
         * be set before init.
         */
        private File currencyResourceFolder;

        private CurrencyConverterAlgorithm currencyConverterAlgorithm;

        /**
         * Buffers reused for every row: each row.get overwrites them, so their contents are only
         * valid during the current processRow call.
         */
        private final CellData currencyValueCell = new CellData();
        private final CellData dateRateCell = new CellData();
        private final CellData currencyFromCell = new CellData();

        private StreamImpl(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public void init() {
            // Loads rates from data.csv.gz inside the folder from setRequiredFiles, the same file
            // name the Snowflake UDF imports.
            currencyConverterAlgorithm = CurrencyConverterAlgorithm.getInstance(new File(currencyResourceFolder, "data.csv.gz"));
            currencyValueColumn = getColumnFactory().column(parameter.inputColumn, ProcessorRole.INPUT_COLUMN);
            if (parameter.dateInput == DateInput.COLUMN && !StringUtils.isBlank(parameter.refDateColumn)) {
                dateRateColumn = getColumnFactory().column(parameter.refDateColumn, ProcessorRole.INPUT_COLUMN);
            }

            if (parameter.isCurrencyFromColumn && !StringUtils.isBlank(parameter.refCurrencyColumn)) {
                currencyFromColumn = getColumnFactory().column(parameter.refCurrencyColumn, ProcessorRole.INPUT_COLUMN);
            }


            // A named output becomes a new column placed after the input; otherwise the converted
            // value overwrites the input column.
            if (!StringUtils.isBlank(parameter.outputColumn)) {
                outputColumn = getColumnFactory().columnAfter(parameter.inputColumn, parameter.outputColumn, ProcessorRole.OUTPUT_COLUMN);
            } else {
                outputColumn = currencyValueColumn;
            }
        }

        /**
         * Returns the rate date for this row: a yyyy-MM-dd date, the custom string,
         * "lastKnownDate", or null when the date cell is empty or dateInput matches none of the
         * cases.
         */
        private String getRateDate(Row row) {

            if (parameter.dateInput == DateInput.COLUMN && dateRateColumn != null) {
                row.get(dateRateColumn, dateRateCell);
                if (dateRateCell.hasData()) {
                    return outFormatter.print(inFormatter.parseDateTime(dateRateCell.toString()));
                }
            } else if (parameter.dateInput == DateInput.CUSTOM ) {
                return parameter.refDateCustom;
            } else if (parameter.dateInput == DateInput.LATEST){
                return "lastKnownDate";
            }
            return null;
        }

        /**
         * Returns null for an empty currency cell, and uses the constant inputCurrency when no
         * currency column was resolved in init.
         */
        private String getInputCurrency(Row row) {

            if(currencyFromColumn != null) {
                row.get(currencyFromColumn, currencyFromCell);
                if(currencyFromCell.hasData()) {
                    return currencyFromCell.toString();
                } else {
                    return null;
                }
            } else {
                return parameter.inputCurrency;
            }
        }

        /**
         * Empty amounts and failed conversions (null result) both produce an empty output cell
         * rather than an error.
         */
        @Override
        public void processRow(Row row) {
            row.get(currencyValueColumn, currencyValueCell);
            if (currencyValueCell.hasData()) {
                String date = getRateDate(row);
                String inputCurrency = getInputCurrency(row);
                // The amount is passed as its string form, and parsing it is left to the converter
                // along with currency and date lookup.
                Double convertedValue = currencyConverterAlgorithm.convert(currencyValueCell.toString(), inputCurrency, parameter.outputCurrency, date, parameter.decimalNumber);
                if (convertedValue != null) {
                    row.put(outputColumn, convertedValue.doubleValue());
                } else {
                    row.put(outputColumn, "");
                }
            } else {
                row.put(outputColumn, "");
            }
        }

        /**
         * Asks the framework for the standard currency rate folder; the key must match the one
         * read in setRequiredFiles.
         */
        @Override
        public Map<String, File> gatherRequirements() {
            Map<String, File> ret = new HashMap<>();
            ret.put("dku.currencyconverter.rates", CurrencyDataUtils.getStandardResourceFolder());
            return ret;
        }

        @Override
        public void setRequiredFiles(Map<String, File> requiredFiles) {
            // Only stores the folder; the rate file is opened later in init.
            currencyResourceFolder = requiredFiles.get("dku.currencyconverter.rates");

        }

        /**
         * Nothing is buffered across rows, so there is nothing to flush after the last row.
         */
        @Override
        public void postProcess() {}
    }
}
