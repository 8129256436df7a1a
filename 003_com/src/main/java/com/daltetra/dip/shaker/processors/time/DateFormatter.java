/*
 * Turns date values in an input column into strings using a user-given SimpleDateFormat pattern,
 * either row by row or as a SQL expression. META describes the step's parameters and reports, from
 * the timezone mode and the SQL dialect, whether native Spark and SQL execution are possible. It
 * then builds either the row processor or SQLTranslator. The row processor needs init() to run
 * before processRow: init builds the formatter, resolves the input and output columns and stores
 * the timezone settings. processRow then tries three date meanings in turn and formats the result
 * in the row's timezone or in UTC.
 */
package com.daltetra.dip.shaker.processors.time;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.sql.SQLCapability;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class DateFormatter extends TimezonableProcessor {

    /**
     * Step settings shared by every execution path. lang defaults to en_US and timezone_id to
     * "UTC". getCapabilities compares timezone_id with "extract_from_ip" and
     * "extract_from_column", and init passes timezone_id together with timezone_src to the
     * timezone helper.
     */
    public static class Parameter extends DateProcessor.DateParameter {
        private static final long serialVersionUID = -1L;
        String format;
        Language lang = Language.en_US;
        String timezone_id = "UTC";
        String timezone_src;

        /**
         * Accepts every combination of parameters, since no field is checked here.
         */
        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    public static final ProcessorMeta<DateFormatter, Parameter> META = new DateProcessor.DateProcessorMeta<DateFormatter, Parameter>() {

        @Override
        public String getName() {
            return "DateFormatter";
        }

        @Override
        public String getDocPage() {
            return "date-formatter";
        }

        @Override
        public Category getCategory() {
            return Category.DATE;
        }

        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.DATE);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.DateFormatter.HELP",
                    "Format data in standard ISO-8601 format (*yyyy-MM-ddTHH:mm:ss.SSSZ*) to another custom date format. Use this processor to convert an ISO-8601 date into a string that may be easier to read. \n\n# Options\n\n"
                            + "**Input column**\n\n" + "Column containing data in ISO-8601 format. Use a Prepare step to parse your data into this format if it isn\u2019t already. \n\n"
                            + "**Date format**\n\n"
                            + "Specify the custom date format of the output column using the <a target=\"_blank\" href=\"http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html\">Java syntax for date specifier</a>. \n\n"
                            + "<u>*Note*</u>\n"
                            + "Common patterns include y (year), M (month in year), w (week in year), d (day in month), E (day name in week), a (am/pm marker), H (hour in day 0-24), h (hour in am/pm 1-12), m (minute in hour), s (second in minute), S (millisecond), Z (time zone).\n\n"
                            + "**Locale**\n\n"
                            + "Translate date information in locale format (like \u2018mercredi\u2019 or \u2018janvier\u2019 in French). \n\n**Timezone**\n\n"
                            + "Change the timezone from the UTC default. Options include using a TZ column, an IP column, or specifying a timezone from the dropdown.\n\n"
                            + "**Output column**\n\n" + "Leave blank to format data in place, or create a separate output column.\n\n"
                            + "<u>*Warning*</u>\n"
                            + "If the output format is not ISO-8601, DSS will treat it as an unparsed date. \n\n" + "# Related resources\n\n"
                            + "For more information on managing dates with Daltetra DSS, please see the <a target=\"_blank\" href=\"https://docs.example/dss/latest/preparation/dates.html\">reference documentation</a>.\n\n");
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            // Optional outCol means an empty value formats in place; the shared timezone
            // parameters are appended afterwards by the TimezonableProcessor helper.
            ProcessorDesc desc = new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.DateFormatter.DESCRIPTION", actionVerb("Format") + " date with custom format"), false)
                    .withMNEColParam("inCol", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.INPUT_COLUMN", "Input column"))
                    .withParam("outCol", "string", false, true, translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN_EMPTY_FOR_INPLACE", "Output column (empty for in-place)"))
                    .withMNESParam("format", translate(language, "SHAKER.PROCESSOR.DateFormatter.DESCRIPTION.FORMAT", "Output date format")).withParam(
                            ParamDesc.advancedSelect("lang", translate(language, "SHAKER.PROCESSOR.DateFormatter.DESCRIPTION.LANG", "Locale"), "", Language.class).withDefaultValue("auto"));
            TimezonableProcessor.appendTimezoneParams(language, desc);
            return desc;
        }

        // Checks run in a fixed order and report only the first failing reason for SQL. For
        // example, timezone_id "extract_from_column" leaves native Spark marked as possible but
        // gives SQL the reason "Only fixed timezone is supported", without consulting the dialect.
        // Only a fixed timezone, a dialect with a FORMAT operator and a pattern the dialect can
        // format together make the step SQL-translatable.
        @Override
        public ProcessorMeta.ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            Parameter p = (Parameter) params;
            ProcessorMeta.ProcessorCapabilitiesSummary ret = new ProcessorMeta.ProcessorCapabilitiesSummary();
            if ("extract_from_ip".equals(p.timezone_id)) {
                ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Only fixed or column timezone is supported");
            } else {
                ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
            }

            if ("extract_from_ip".equals(p.timezone_id) || "extract_from_column".equals(p.timezone_id)) {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Only fixed timezone is supported");
            } else if (dialect.getOperator(QueryUtils.OperatorType.FORMAT) == null) {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Format to string to date is not available");
            } else {
                SQLCapability capability = dialect.canFormatDate(p.format, false);
                if (!capability.capable) {
                    ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot handle format '" + p.format + "' : " + capability.reason);
                } else {
                    ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);
                }
            }

            return ret;
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // Column names are left out of the report copy, so it carries only the format, locale
            // and timezone settings.
            return JSON.deepCopyExcept(parameter, new String[] { "inCol", "outCol" });
        }

        @Override
        public DateFormatter build(Parameter parameter) {
            return new DateFormatter(parameter);
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter) parameter);
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.time.DateFormatterNS";
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            // Each dataset pair lineage is updated through the shared helper with a false flag,
            // and the results are collected into a new RecipeLineage under the same pair keys.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = super.getUpdatedDatasetPairLineage(pss.params, previousDatasetPairLineage, false);
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            return updatedRecipeLineage;
        }
    };

    /**
     * Turns the step into a dialect-specific format expression that is added to the SQL query
     * being built.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {

        private final Parameter parameter;

        private final ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        public SQLQueryWithSchema translate(ProcessorSQLTranslator.ProcessorSQLTranslateParams translateParams) {
            SQLQueryWithSchema input = translateParams.input;

            // When the output column equals the input column, outCol is set to null, so the step
            // is handled as in-place, the same way as a blank outCol. This changes the Parameter
            // object itself.
            if (StringUtils.equals(parameter.inCol, parameter.outCol)) {
                parameter.outCol = null;
            }

            List<String> affectedColumns = Lists.newArrayList(parameter.inCol);
            // When the input column, or a non-blank output column, was already created or modified
            // by the current query, the query is wrapped as a subquery before the expression is
            // added.
            boolean needsSubquery = input.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns);
            if (StringUtils.isNotBlank(parameter.outCol)) {
                needsSubquery |= input.isCreatedOrModifiedByCurrentQuery(parameter.outCol);
            }

            if (needsSubquery) {
                input = input.makeSubquery();
            }

            Locale locale = parameter.lang.toLocale();

            // These checks repeat those in getCapabilities and throw IllegalArgumentException if
            // translation is attempted anyway. Format support is checked before the FORMAT
            // operator.
            if (!input.getDialect().canFormatDate(parameter.format, false).capable) {
                throw new IllegalArgumentException("Cannot handle format '" + parameter.format + "'");
            }

            if (input.getDialect().getOperator(QueryUtils.OperatorType.FORMAT) == null) {
                throw new IllegalArgumentException("Cannot handle parse dates in " + input.getDialect().getId());
            }

            for (String column : affectedColumns) {
                SchemaColumn inputSchemaColumn = input.getCurrentColumn(column);
                Type inputType = inputSchemaColumn.getType();
                // Non-temporal inputs, such as strings, are passed to the format expression as
                // DATE.
                if (!inputType.isTemporal()) {
                    inputType = Type.DATE; // If date is string, we try
                }
                ExpressionBuilder col = input.col(inputSchemaColumn, translateParams.typeSystemVersion, translateParams.isDatasetManaged);
                // The pattern, locale and timezone_id go into the expression as constants. This is
                // why only a fixed timezone is reported as SQL-translatable.
                ExpressionBuilder e = col.format(ebf.cst(inputType), ebf.cst(parameter.format), ebf.cst(locale), ebf.cst(parameter.timezone_id));

                // The result is typed STRING and is added after the input column, or replaces it
                // when outCol is null.
                input.addAfterOrReplaceColumn(inputSchemaColumn, e, Type.STRING, parameter.outCol, false);
            }
            return input;
        }
    }

    /**
     * Built once in init and reused for every row. processRow resets its timezone before each
     * format call, because the previous row may have set a different zone.
     */
    private SimpleDateFormat dateFormat;
    private Column inCD;

    private Column outCD;
    /**
     * Each meaning turns a string into epoch milliseconds, returning Long.MAX_VALUE when the value
     * does not fit that meaning.
     */
    private final Date dateMeaning = new Date();
    private final DateOnly dateOnlyMeaning = new DateOnly();
    private final DatetimeNoTz datetimeNoTzMeaning = new DatetimeNoTz();
    private final TimeZone utcTz = TimeZone.getTimeZone("UTC");
    private Parameter params;

    public DateFormatter(Parameter params) {
        this.params = params;
    }

    @Override
    public void init() throws Exception {
        // When outCol is blank, the output column is the input column itself, so formatted strings
        // overwrite the input values. Otherwise a new column is placed right after the input.
        this.dateFormat = DateParser.getFormat(params.format, params.lang);
        inCD = this.getColumnFactory().column(params.inCol, Processor.ProcessorRole.INPUT_COLUMN);
        if (StringUtils.isNotBlank(params.outCol)) {
            outCD = this.getColumnFactory().columnAfter(params.inCol, params.outCol, Processor.ProcessorRole.OUTPUT_COLUMN);
        } else {
            outCD = this.getColumnFactory().column(params.inCol, Processor.ProcessorRole.OUTPUT_COLUMN);
        }
        // Stores the timezone mode in the superclass, which getTimezone(row) later uses to resolve
        // a zone for each row.
        initTimezonableWithParams(params.timezone_id, params.timezone_src);
    }

    @Override
    public void processRow(Row row) throws Exception {
        String rowVal = row.get(inCD);
        // Long.MAX_VALUE means the value does not parse with that meaning
        long dateVal = dateMeaning.longValue(rowVal);
        boolean inputHasTzInfo;
        // The meanings are tried in order: timezone-aware date, then datetime without timezone,
        // then date only. A value that fits none of them is left as it is, and no output is
        // written for that row.
        if (dateVal == Long.MAX_VALUE) {
            inputHasTzInfo = false;
            dateVal = datetimeNoTzMeaning.longValue(rowVal);
            if (dateVal == Long.MAX_VALUE) {
                dateVal = dateOnlyMeaning.longValue(rowVal);
                if (dateVal == Long.MAX_VALUE) {
                    return;
                }
            }
        } else {
            inputHasTzInfo = true;
        }

        // Only timezone-aware values use the configured timezone. If it cannot be resolved for
        // this row, getTimezone returns null and the row is skipped without output. For example,
        // epoch millis 0 with pattern "HH" and a fixed zone of +02:00 gives "02".
        if (inputHasTzInfo) {
            DateTimeZone tz = getTimezone(row);
            if (tz == null) {
                return;
            }
            java.util.Date date = new java.util.Date(dateVal);
            dateFormat.setTimeZone(tz.toTimeZone());
            String outputDate = dateFormat.format(date);
            row.put(outCD, outputDate);

        } else {
            // Values without timezone information are always formatted in UTC, whatever timezone
            // is configured. For example, epoch millis 0 with pattern "HH" gives "00".
            java.util.Date date = new java.util.Date(dateVal);
            dateFormat.setTimeZone(utcTz);
            String outputDate = dateFormat.format(date);
            row.put(outCD, outputDate);
        }
    }

    /**
     * Nothing is buffered across rows, so there is nothing to finish after the last row.
     */
    @Override
    public void postProcess() throws Exception {

    }
}
