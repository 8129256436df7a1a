/*
 * Computes, for each row, the time difference between a date column and a second reference:
 * another column, the current instant, or a fixed date. The result is expressed in one unit,
 * optionally negated, and for day counts can leave out weekends and bank holidays looked up per
 * country. META describes the step to the UI, reports which execution engines can run it, tracks
 * column lineage and builds either a per-row StreamImpl or an SQLTranslator. The SQL path is
 * offered natively only when neither exclusion is enabled. StreamImpl needs init before
 * processRow, and when exclusions are on it needs setRequiredFiles to have loaded the shared
 * weekend and holiday databases.
 */
package com.daltetra.dip.shaker.processors.time.ical;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.processors.time.TimezonableProcessor;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.Days;
import com.daltetra.dss.shadelib.org.joda.time.Hours;
import com.daltetra.dss.shadelib.org.joda.time.Minutes;
import com.daltetra.dss.shadelib.org.joda.time.Months;
import com.daltetra.dss.shadelib.org.joda.time.Seconds;
import com.daltetra.dss.shadelib.org.joda.time.Weeks;
import com.daltetra.dss.shadelib.org.joda.time.Years;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DateDifference implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Second time reference for the difference; the chosen constant decides which of input2,
     * refDate or the current instant is read.
     */
    public enum CompareTo implements Labelled {
        COLUMN {
            @Override
            public String getLabel() {
                return "Compare to column";
            }
        },
        NOW {
            @Override
            public String getLabel() {
                return "Compare to now";
            }
        },
        DATE {
            @Override
            public String getLabel() {
                return "Compare to specified date";
            }
        }
    }

    /**
     * Unit of the output value; the same constants drive the Joda period classes in getDifference
     * and the SQL unit names in SQLTranslator.
     */
    public enum TimeUnit implements Labelled {
        SECONDS, MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS;

        @Override
        public String getLabel() {
            // Builds the label from the constant name with only its first letter kept upper case,
            // so SECONDS is shown as Seconds.
            String s = super.toString();
            return s.substring(0, 1) + s.substring(1).toLowerCase();
        }
    }

    /**
     * Step settings filled from the UI. input2 is read only in COLUMN mode and refDate only in
     * DATE mode; output receives the difference.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        public String input1, input2, output;
        public TimeUnit outputUnit;
        public CompareTo compareTo;
        public String refDate;
        /**
         * When true the computed difference is multiplied by -1 on the row path, and on the SQL
         * path the operands keep their original order instead of being swapped.
         */
        public boolean reverse = false;

        /**
         * Both exclusion flags only change the result when outputUnit is DAYS, and enabling either
         * one removes native SQL and Spark execution.
         */
        public boolean excludeWeekends = false;
        public boolean excludeHolidays = false;
        /**
         * A two-letter country code, or the value extract_from_column to read the code from the
         * calendar_src column of each row.
         */
        public String calendar_id = "FR";
        public String calendar_src;
        /**
         * The value use_preferred_timezone makes the databases resolve days by themselves; any
         * other value sets up a timezone from this id or the timezone_src column.
         */
        public String timezone_id = "use_preferred_timezone";
        public String timezone_src;

        @Override
        public void validate() throws IllegalArgumentException {
        }

    }

    /**
     * Static descriptor of the step: UI form, help text, execution capabilities, lineage and
     * factories for the row and SQL implementations.
     */
    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {

        @Override
        public String getName() {
            return "DateDifference";
        }

        @Override
        public String getDocPage() {
            return "date-difference";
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
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.DateDifference.HELP",
                    "Compute the difference between an ISO-8601 formatted date column (*yyyy-MM-ddTHH:mm:ss.SSSZ*) and another time reference: the current time, a fixed date, or another column. \n\n" +
                            "# Options\n\n" +
                            "**Time since column**\n\n" +
                            "Column containing data in ISO-8601 format. Use a Prepare step to parse your data into this format if it isn't already. \n\n" +
                            "**Until**\n\n" +
                            "Choose the second time reference to compute the difference — now, another date column, or a fixed date.\n\n" +
                            "**Output time unit**\n\n" +
                            "Determine the unit of time in which to express the datetime difference — year, month, week, day, hour, minute or second. \n\n" +
                            "**Output column**\n\n" +
                            "Column into which the datetime difference will be written. \n\n" +
                            "**Reverse output**\n\n" +
                            "Multiply the computed difference by -1, reversing it: *3 days* → *-3 days*. \n\n" +
                            "**Exclude weekends** (if \"Output time unit\" is Days)\n\n" +
                            "When calculating the difference in days, exclude weekends days based on the selected calendar. \n\n" +
                            "**Exclude bank holidays** (if \"Output time unit\" is Days)\n\n" +
                            "Exclude bank holiday days. (AE, DE, ES, FR, IN, OM, SA, US)  (only for the whole country, not region-specific)" +
                            "\n\n" +
                            "**Country code**\n\n" +
                            "Choose the country for which to consider holidays and weekends.\n\n" +
                            "**Country's timezone**\n\n" +
                            "It's worth noting that a Date in DSS corresponds to a point in time, just like a timestamp. " +
                            "Conversely, a holiday is always defined by a timezone-less tuple (year,month,day). " +
                            "Consequently, a timezone must be provided in order to convert this timezone-less representation into a Date. \n\n" +
                            "Although the timezone can be specified explicitly, it may be more convenient to use the country's default timezone.\n\n" +
                            "| Country | Default timezone | Weekend days     |\n" +
                            "| :-----: |:----------------:| :--------------: |\n" +
                            "| AE      | Asia/Dubai       | Saturday, Sunday |\n" +
                            "| DE      | Europe/Berlin    | Saturday, Sunday |\n" +
                            "| ES      | Europe/Madrid    | Saturday, Sunday |\n" +
                            "| FR      | Europe/Paris     | Saturday, Sunday |\n" +
                            "| IN      | Asia/Kolkata     | Saturday, Sunday |\n" +
                            "| OM      | Asia/Dubai       | Friday, Saturday |\n" +
                            "| SA      | Asia/Riyadh      | Friday, Saturday |\n" +
                            "| US      | America/New_York | Saturday, Sunday |\n");

        }

        @Override
        public ProcessorDesc describe(String language) {
            // Country codes offered in the calendar dropdown; extract_from_column is put first so
            // values and labels stay aligned index by index.
            List<String> availableCalendars = Lists.newArrayList("AE", "DE", "ES", "FR", "IN", "OM", "SA", "US");
            List<String> calendarChoiceValues = new ArrayList<>();
            calendarChoiceValues.add("extract_from_column");
            calendarChoiceValues.addAll(availableCalendars);

            List<String> calendarChoiceLabels = new ArrayList<>();
            calendarChoiceLabels.add(translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.USE_COUNTRY_CODE_FROM_OTHER_COLUMN", "Use country code from another column..."));
            calendarChoiceLabels.add("AE (" + translate(language, "GLOBAL.COUNTRY.UNITED_ARAB_EMIRATES", "United Arab Emirates") + ")");
            calendarChoiceLabels.add("DE (" + translate(language, "GLOBAL.COUNTRY.GERMANY", "Germany") + ")");
            calendarChoiceLabels.add("ES (" + translate(language, "GLOBAL.COUNTRY.SPAIN", "Spain") + ")");
            calendarChoiceLabels.add("FR (" + translate(language, "GLOBAL.COUNTRY.FRANCE", "France") + ")");
            calendarChoiceLabels.add("IN (" + translate(language, "GLOBAL.COUNTRY.INDIA", "India") + ")");
            calendarChoiceLabels.add("OM (" + translate(language, "GLOBAL.COUNTRY.OMAN", "Oman") + ")");
            calendarChoiceLabels.add("SA (" + translate(language, "GLOBAL.COUNTRY.SAUDI_ARABIA", "Saudi Arabia") + ")");
            calendarChoiceLabels.add("US (" + translate(language, "GLOBAL.COUNTRY.UNITED_STATES", "United States") + ")");

            // Timezone ids and their display names are built in the same order, with the
            // preferred-timezone sentinel first, so each id pairs with the label at the same
            // index.
            List<String> timezoneIDs = new ArrayList<>();
            timezoneIDs.add("use_preferred_timezone");
            timezoneIDs.addAll(Arrays.asList(TimezonableProcessor.friendlyTimezoneIds));

            List<String> timezoneNames = new ArrayList<>();
            timezoneNames.add(translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.COUNTRY_DEFAULT_TIMEZONE", "Country's default timezone"));
            timezoneNames.addAll(Arrays.asList(TimezonableProcessor.friendlyTimezoneNames(language)));

            return new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.DateDifference.DESCRIPTION",
                    actionVerb("Compute") + " difference between dates"), false)
                    .withMNEColParam("input1", translate(language, "SHAKER.PROCESSOR.DateDifference.DESCRIPTION.INPUT1", "First date column"))
                    .withColParam("input2", translate(language, "SHAKER.PROCESSOR.DateDifference.DESCRIPTION.INPUT2", "Second date column"))
                    .withMNESParam("output", translate(language, "SHAKER.PROCESSORS.DESCRIPTION.OUTPUT_COLUMN", "Output column"))
                    .withParam("refDate", "string", false, true, "SHAKER.PROCESSORS.DESCRIPTION.REF_DATE", "Second date")
                    .withBool("reverse", translate(language, "SHAKER.PROCESSOR.DateDifference.DESCRIPTION.REVERSE", "Revert output"))
                    .withParam(ParamDesc.advancedSelect("outputUnit", translate(language, "SHAKER.PROCESSOR.DateDifference.DESCRIPTION.OUTPUT_UNIT", "Time unit"), "", TimeUnit.class).withDefaultValue(TimeUnit.DAYS))
                    .withParam(ParamDesc.advancedSelect("compareTo", translate(language, "SHAKER.PROCESSOR.DateDifference.DESCRIPTION.COMPARE_TO", "Compare to ..."), "", CompareTo.class).withDefaultValue(CompareTo.NOW))

                    .withParam(ParamDesc.advancedSelect("calendar_id", translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.CALENDAR_ID", "Calendar"), translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.CALENDAR_ID", "Calendar"), calendarChoiceValues.toArray(new String[]{}), calendarChoiceLabels.toArray(new String[]{}))
                            .withMandatory(false))
                    .withParam("calendar_src", "generic", false, true, translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.CALENDAR_SRC", "Country code source column"))
                    .withParam(ParamDesc.advancedSelect("timezone_id", translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.TIMEZONE_ID", "Timezone"), "Timezone", timezoneIDs.toArray(new String[]{}), timezoneNames.toArray(new String[]{}))
                            .withDefaultValue("use_preferred_timezone")
                            .withMandatory(false))
                    .withParam("timezone_src", "generic", false, true, translate(language, "SHAKER.PROCESSOR.HolidaysComputer.DESCRIPTION.TIMEZONE_SRC", "Timezone source column"));
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // Reports the settings with the three column names removed, so the report keeps only
            // the options.
            return JSON.deepCopyExcept(parameter, "input1", "input2", "output");
        }

        @Override
        public StreamImpl build(Parameter param) {
            return new StreamImpl(param);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // The engine-dependent options are the two exclusion flags; without them the step can
            // run natively in Spark and as SQL.
            Parameter p = (Parameter) params;
            ProcessorCapabilitiesSummary capabilities = new ProcessorCapabilitiesSummary();
            if (!p.excludeWeekends && !p.excludeHolidays) {
                return capabilities.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL, ProcessorCapabilities.SQL_TRANSLATABLE);
            } else {
                // When both flags are set, the reason text names only the weekends option.
                String excludeOption = p.excludeWeekends ? "'Exclude weekends'" : "'Exclude bank holidays'";
                capabilities.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, excludeOption + " option is not supported in SQL");
                capabilities.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, excludeOption + " option is not supported with native Spark");
                return capabilities;
            }
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.time.DateDifferenceNS";
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter) parameter);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // Lineage is only defined for this processor's own parameter type; anything else is
            // rejected early.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            Parameter parameter = (Parameter) pss.params;

            // Input and output columns must be set, and in COLUMN mode the second column too,
            // before any relation is recorded.
            if (StringUtils.isBlank(parameter.input1)) {
                throw new IllegalConfigurationException("Missing input column information for lineage on " + getName() + " processor parameters.");
            }
            if (StringUtils.isBlank(parameter.output)) {
                throw new IllegalConfigurationException("Missing output column information for lineage on " + getName() + " processor parameters.");
            }
            if (parameter.compareTo == DateDifference.CompareTo.COLUMN && StringUtils.isBlank(parameter.input2)) {
                throw new IllegalConfigurationException("Missing value column information for lineage on " + getName() + " processor parameters.");
            }

            RecipeLineage updatedRecipeLineage = new RecipeLineage();

            // Each dataset pair lineage is copied and extended, and the previous lineage object is
            // left as it is. input1 always feeds output; input2 feeds it only in COLUMN mode.
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                updatedDatasetPairLineage.addFactorizedColumnRelations(parameter.input1, parameter.output);
                if (parameter.compareTo == DateDifference.CompareTo.COLUMN) {
                    updatedDatasetPairLineage.addFactorizedColumnRelations(parameter.input2, parameter.output);
                }
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });

            return updatedRecipeLineage;
        }
    };

    /**
     * Turns the step into an SQL expression. It is offered as translatable only when no weekend or
     * holiday exclusion is set, since the expression has no such logic.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(ProcessorSQLTranslateParams translateParams) {
            SQLQueryWithSchema input = translateParams.input;

            // Fixed dates are read as ISO-8601 and interpreted in UTC when they carry no offset.
            DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);

            // Columns the expression reads; input2 counts only in COLUMN mode.
            List<String> affectedColumns = Lists.newArrayList(parameter.input1);
            if (parameter.compareTo == CompareTo.COLUMN && StringUtils.isNotBlank(parameter.input2)) {
                affectedColumns.add(parameter.input2);
            }
            // If a read column or the output column was created or modified by the current query,
            // the query is wrapped as a subquery before the new expression is added on top.
            boolean needsSubquery = input.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns);
            if (StringUtils.isNotBlank(parameter.output)) {
                needsSubquery |= input.isCreatedOrModifiedByCurrentQuery(parameter.output);
            }
            if (needsSubquery) {
                input = input.makeSubquery();
            }

            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

            SchemaColumn input1Col = input.getMandatoryCurrentColumn(parameter.input1);
            ExpressionBuilder dt = input.col(input1Col, translateParams.typeSystemVersion, translateParams.isDatasetManaged);
            Type dtType = input1Col.getType();
            // A non-temporal first column is cast to DATE, and its type is tracked separately so
            // the reference can be matched to it.
            if (!input1Col.getType().isTemporal()) {
                dt = dt.castToDate();
                dtType = Type.DATE;
            }
            ExpressionBuilder ref;
            Type refType;
            switch (parameter.compareTo) {
                case DATE: {
                    // The fixed date becomes a constant of the same kind as the first column: a
                    // local date for DATEONLY, a local date-time for DATETIMENOTZ, otherwise a
                    // full instant.
                    DateTime refDate = formatter.parseDateTime(parameter.refDate);
                    if (dtType == Type.DATEONLY) {
                        ref = ef.cst(refDate.toLocalDate());
                    } else if (dtType == Type.DATETIMENOTZ) {
                        ref = ef.cst(refDate.toLocalDateTime());
                    } else {
                        ref = ef.cst(refDate);
                    }
                    refType = dtType;
                    break;
                }
                case COLUMN: {
                    SchemaColumn input2Col = input.getMandatoryCurrentColumn(parameter.input2);
                    ref = input.col(input2Col, translateParams.typeSystemVersion, translateParams.isDatasetManaged);
                    // The second column gets the same non-temporal to DATE cast as the first.
                    refType = input2Col.getType();
                    if (!input2Col.getType().isTemporal()) {
                        ref = ref.castToDate();
                        refType = Type.DATE;
                    }
                    // When both sides have different types, bring them to a common DATE type
                    if (dtType != refType) {
                        // Only non-timestamp sides are cast, and both sides are then treated as
                        // DATE so minusDate gets a single type.
                        if (!dtType.isTimestamp()) {
                            dt = dt.castToDate();
                        }
                        if (!refType.isTimestamp()) {
                            ref = ref.castToDate();
                        }
                        dtType = Type.DATE;
                        refType = Type.DATE;
                    }
                    break;
                }
                case NOW: {
                    // The current instant is taken when the SQL is generated, so the query holds a
                    // fixed constant and not a per-execution now.
                    DateTime refDate = new DateTime();
                    if (dtType == Type.DATEONLY) {
                        ref = ef.cst(refDate.toLocalDate());
                    } else if (dtType == Type.DATETIMENOTZ) {
                        ref = ef.cst(refDate.toLocalDateTime());
                    } else {
                        ref = ef.cst(refDate);
                    }
                    refType = dtType;
                    break;
                }
                default: {
                    throw new Error("unreachable");
                }
            }

            // Without reverse the operands are swapped, so the same minusDate call below yields
            // the opposite sign of the reversed case. The tracked types are swapped along with
            // them so each expression keeps its own type.
            if (!parameter.reverse) {
                ExpressionBuilder swap;
                swap = ref;
                ref = dt;
                dt = swap;

                Type swapType;
                swapType = refType;
                refType = dtType;
                dtType = swapType;
            }

            // Types are written onto the expressions after the swap so minusDate sees the type of
            // each side.
            dt.expr.outputType.dssType = dtType;
            ref.expr.outputType.dssType = refType;

            ExpressionBuilder diff;
            switch (parameter.outputUnit) {
                case YEARS:
                    diff = dt.minusDate(ref, "YEAR");
                    break;
                case MONTHS:
                    diff = dt.minusDate(ref, "MONTH");
                    break;
                case WEEKS:
                    diff = dt.minusDate(ref, "WEEK");
                    break;
                case DAYS:
                    diff = dt.minusDate(ref, "DAY");
                    break;
                case HOURS:
                    diff = dt.minusDate(ref, "HOUR");
                    break;
                case MINUTES:
                    diff = dt.minusDate(ref, "MINUTE");
                    break;
                case SECONDS:
                    diff = dt.minusDate(ref, "SECOND");
                    break;
                default:
                    throw new Error("unreachable");
            }

            // The output is declared as BIGINT, either replacing an existing input column of that
            // name or appended last, and its select is set to the difference cast to bigint.
            input.addLastOrReplaceColumn(input.getInputColumn(parameter.output).orNull(), diff, Type.BIGINT, parameter.output);
            input.replaceSelect(parameter.output, diff.castToBigint(), parameter.output);

            return input;
        }
    }

    /**
     * Counts whole units from dt1 to dt2 with the Joda period classes: positive when dt2 is later,
     * and partial units are dropped. For example, 3 days and 23 hours apart gives 3 in DAYS and 95
     * in HOURS.
     */
    public static int getDifference(DateTime dt1, DateTime dt2, TimeUnit field) {
        switch (field) {
            case YEARS:
                return Years.yearsBetween(dt1, dt2).getYears();
            case MONTHS:
                return Months.monthsBetween(dt1, dt2).getMonths();
            case WEEKS:
                return Weeks.weeksBetween(dt1, dt2).getWeeks();
            case DAYS:
                return Days.daysBetween(dt1, dt2).getDays();
            case HOURS:
                return Hours.hoursBetween(dt1, dt2).getHours();
            case MINUTES:
                return Minutes.minutesBetween(dt1, dt2).getMinutes();
            case SECONDS:
                return Seconds.secondsBetween(dt1, dt2).getSeconds();
            default:
                return 0;
        }
    }

    /**
     * Row-by-row evaluation. Columns, the current instant and the fixed date are all resolved once
     * in init, so every row is compared with the same now and the same reference.
     */
    public static class StreamImpl extends TimezonableProcessor {

        Parameter param;
        Column inCD1, inCD2, outCD;
        /**
         * Parses the textual date values; msSinceEpoch signals an unparseable value with
         * Long.MAX_VALUE.
         */
        AnyTemporal temporalMeaning = new AnyTemporal();
        DateTime now;
        DateTime ref;
        /**
         * Set in init only when an exclusion is enabled, and read by computeHolidays and
         * computeWeekends to choose which database lookup to use.
         */
        boolean usePreferredTimezones;
        /**
         * Resolved only when the country code comes from a column, and read per row by
         * getCalendarId.
         */
        Column inCalendarCol;

        public StreamImpl(Parameter param) {
            this.param = param;
        }

        @Override
        public Map<String, File> gatherRequirements() {
            // Adds the weekend and holiday database files under the install folder to the parent's
            // requirements.
            Map<String, File> requirements = super.gatherRequirements();

            String installDir = ApplicationConfigurator.getInstallFolder();
            // A blank install folder is only logged, and both entries are still added.
            if (StringUtils.isBlank(installDir)) {
                logger.error("DKUINSTALLDIR is not defined. Cannot load holidays/weekends database.");
            }
            requirements.put("dku.holidays.db", new File(installDir, "resources/holidays.db"));
            requirements.put("dku.weekends.db", new File(installDir, "resources/weekends.db"));

            return requirements;
        }

        @Override
        public void setRequiredFiles(Map<String, File> requiredFiles) {
            // The databases are loaded into the static HolidaysExtractionHelper fields only when
            // an exclusion is enabled. Those fields are what computeHolidays and computeWeekends
            // read.
            if (param.excludeHolidays || param.excludeWeekends) {
                super.setRequiredFiles(requiredFiles);

                File holidaysDBFile = requiredFiles.get("dku.holidays.db");
                File weekendsDBFile = requiredFiles.get("dku.weekends.db");

                HolidaysExtractionHelper.loadSharedDatabase(weekendsDBFile, holidaysDBFile);
            }
        }

        /**
         * Turns any parseable temporal text into a UTC DateTime, returning null for values
         * AnyTemporal cannot read.
         */
        private DateTime anyValueToDateTime(String v) {
            long ts = temporalMeaning.msSinceEpoch(v);
            if (ts == Long.MAX_VALUE) return null;
            return new DateTime(ts).withZone(DateTimeZone.UTC);
        }

        public void init() throws Exception {
            inCD1 = getColumnFactory().column(param.input1, Processor.ProcessorRole.INPUT_COLUMN);
            if (param.compareTo == CompareTo.COLUMN) {
                // In COLUMN mode a blank input2 leaves inCD2 unset.
                if (param.input2 != null && !param.input2.equals("")) {
                    inCD2 = getColumnFactory().column(param.input2, Processor.ProcessorRole.INPUT_COLUMN);
                }
            } else if (param.compareTo == CompareTo.NOW) {
                // Captured once here so all rows share one now; a long job compares every row with
                // its start time.
                now = new DateTime();
            } else if (param.compareTo == CompareTo.DATE) {
                // The fixed reference is parsed here with the same parser as row values, and
                // becomes null if it cannot be read.
                ref = anyValueToDateTime(param.refDate);
            }

            // holiday days
            if (param.excludeWeekends || param.excludeHolidays) {
                // The calendar_id sentinel is compared case-insensitively, the same way as in
                // getCalendarId.
                if (StringUtils.equalsIgnoreCase(param.calendar_id, "extract_from_column")) {
                    inCalendarCol = getColumnFactory().column(param.calendar_src,
                            Processor.ProcessorRole.INPUT_COLUMN);
                }
                usePreferredTimezones = StringUtils.equalsIgnoreCase(param.timezone_id, "use_preferred_timezone");
                // A timezone is set up here only when it is given explicitly, and getTimezone in
                // the lookups relies on this.
                if (!usePreferredTimezones) {
                    this.initTimezonableWithParams(param.timezone_id, param.timezone_src);
                }
            }

            // The output column is placed right after input1, and a null or empty name leaves
            // outCD unset.
            if (param.output != null && !param.output.equals("")) {
                outCD = getColumnFactory().columnAfter(param.input1, param.output, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
        }

        /**
         * Returns the fixed country code or the row's code column, turning null into an empty
         * string so the lookups never receive null.
         */
        private String getCalendarId(Row row) {
            String calId;
            if (StringUtils.equalsIgnoreCase(param.calendar_id, "extract_from_column")) {
                calId = row.get(inCalendarCol);
            } else {
                calId = param.calendar_id;
            }
            if (calId == null) {
                calId = "";
            }
            return calId;
        }

        public void processRow(Row row) throws Exception {
            String first = row.get(inCD1);
            DateTime firstDate = null;
            boolean firstDateIsDateOnly = false;
            try {
                firstDate = anyValueToDateTime(first);
                // A raw value of exactly ten characters, the length of a date without time, is
                // treated as date-only.
                firstDateIsDateOnly = first != null && first.length() == 10;
            } catch (Exception e) {
                return;
            }

            DateTime secondDate = null;
            if (param.compareTo == CompareTo.COLUMN) {
                // No date-only alignment is done in COLUMN mode; both column values are used as
                // parsed.
                String second = row.get(inCD2);
                try {
                    secondDate = anyValueToDateTime(second);
                } catch (Exception e) {
                    return;
                }
            } else if (param.compareTo == CompareTo.NOW) {
                secondDate = now;
                // For a date-only first value the reference is cut to the start of its UTC day, so
                // the comparison uses the reference's UTC calendar day and not its time of day.
                if (firstDateIsDateOnly) {
                    secondDate = now.toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC);
                }
            } else if (param.compareTo == CompareTo.DATE) {
                secondDate = ref;
                if (firstDateIsDateOnly && ref != null) {
                    secondDate = ref.toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC);
                }
            }

            // If either side is missing or unreadable, the output cell is not written for this
            // row.
            if (firstDate != null && secondDate != null) {
                // Exclusions only apply to day counts; for every other unit the default branch
                // below ignores both flags.
                if ((param.excludeHolidays || param.excludeWeekends) && param.outputUnit == TimeUnit.DAYS) {
                    String calendarId = getCalendarId(row);
                    // Holiday/weekends exclusion
                    int daysDifference = DateDifference.getDifference(firstDate, secondDate, param.outputUnit);
                    // dayFrom values already subtracted, so a day found both as a weekend and as a
                    // holiday, or twice in one list, is removed once.
                    Set<Integer> removedDays = new HashSet<>();
                    List<HolidayOccurrence> occurrences = new ArrayList<>();
                    if (param.excludeWeekends) {
                        occurrences.addAll(this.computeWeekends(row, firstDate, daysDifference, calendarId));
                    }
                    if (param.excludeHolidays) {
                        occurrences.addAll(this.computeHolidays(row, firstDate, secondDate, calendarId));
                    }
                    for (HolidayOccurrence occurrence : occurrences) {
                        if (occurrence.type == HolidayOccurrence.Type.BANK
                                || occurrence.type == HolidayOccurrence.Type.WEEKEND) {
                            // Ensure we don't take 2 matches of the same day
                            if (!removedDays.contains(occurrence.dayFrom)) {
                                removedDays.add(occurrence.dayFrom);
                                // Each removed day moves the count one step toward zero, whichever
                                // sign it has. For example, a span of 10 days with two weekend
                                // days and one holiday on a weekday gives 7.
                                if (daysDifference > 0)
                                    daysDifference--;
                                else
                                    daysDifference++;
                            }
                        }
                    }
                    int difference = 0; // in days
                    switch (param.outputUnit) {
                        case YEARS:
                            difference = daysDifference / 365;
                            break;
                        case MONTHS:
                            difference = daysDifference / 30;
                            break;
                        case WEEKS:
                            difference = daysDifference / 7;
                            break;
                        case DAYS:
                            difference = daysDifference;
                            break;
                        case HOURS:
                            difference = daysDifference * 24;
                            break;
                        case MINUTES:
                            difference = daysDifference * 24 * 60;
                            break;
                        case SECONDS:
                            difference = daysDifference * 24 * 60 * 60;
                            break;
                    }

                    // Reverse only flips the sign of the adjusted count.
                    row.put(outCD, (param.reverse ? -1 : 1) * difference);
                } else {
                    // Default
                    row.put(outCD,
                            (param.reverse ? -1 : 1) * DateDifference.getDifference(firstDate, secondDate, param.outputUnit));

                }
            }
        }

        private List<HolidayOccurrence> computeHolidays(Row row, DateTime firstDate, DateTime secondDate, String calendarId) {
            // The holiday search wants the earlier instant first, so the endpoints are ordered
            // here, whatever the sign of the difference.
            if (firstDate.isAfter(secondDate)) {
                DateTime temp = firstDate;
                firstDate = secondDate;
                secondDate = temp;
            }
            // With the preferred timezone the instants go straight to the database; otherwise they
            // are first turned into calendar fields in the row's timezone.
            if (this.usePreferredTimezones) {
                return HolidaysExtractionHelper.holidaysDatabase.searchForPeriod(firstDate, secondDate, calendarId);
            } else {
                DateTimeZone currentTimezone = this.getTimezone(row);
                // When no timezone can be found for the row, no holidays are excluded.
                if (currentTimezone == null) {
                    return Collections.emptyList();
                } else {
                    Calendar date = new GregorianCalendar(currentTimezone.toTimeZone());
                    date.setTime(firstDate.toDate());
                    int lowerYear = date.get(Calendar.YEAR);
                    // Calendar months are zero-based, hence the +1 to pass month numbers 1 to 12.
                    int lowerMonth = date.get(Calendar.MONTH) + 1;
                    int lowerDay = date.get(Calendar.DAY_OF_MONTH);
                    date.setTime(secondDate.toDate());

                    int upperYear = date.get(Calendar.YEAR);
                    int upperMonth = date.get(Calendar.MONTH) + 1;
                    int upperDay = date.get(Calendar.DAY_OF_MONTH);
                    return HolidaysExtractionHelper.holidaysDatabase.searchForPeriod(lowerYear, lowerMonth, lowerDay,
                            upperYear, upperMonth, upperDay, calendarId);
                }
            }
        }

        /**
         * Weekend lookups are anchored at firstDate and cover the signed day count, not the second
         * endpoint.
         */
        private List<HolidayOccurrence> computeWeekends(Row row, DateTime firstDate, int daysDifference, String calendarId) {
            if (this.usePreferredTimezones) {
                return HolidaysExtractionHelper.weekendDatabase.searchForPeriod(firstDate, daysDifference, calendarId);
            } else {
                DateTimeZone currentTimezone = this.getTimezone(row);

                // When no timezone can be found for the row, no weekend days are excluded.
                if (currentTimezone == null) {
                    return Collections.emptyList();
                } else {
                    // The start instant is read as year, month and day in the row's timezone, so
                    // the weekend search starts on the local calendar day.
                    Calendar outCal = new GregorianCalendar(currentTimezone.toTimeZone());
                    outCal.setTime(firstDate.toDate());
                    int year = outCal.get(Calendar.YEAR);
                    int monthOfYear = outCal.get(Calendar.MONTH) + 1;
                    int dayOfMonth = outCal.get(Calendar.DAY_OF_MONTH);
                    return HolidaysExtractionHelper.weekendDatabase.searchForPeriod(year, monthOfYear, dayOfMonth,
                            daysDifference, calendarId);
                }
            }
        }

        public void postProcess() throws Exception {
        }

        private static Logger logger = Logger.getLogger("dku.date-diff");
    }

}
