/*
 * Implements a data-preparation step that splits one temporal column into numeric parts: year,
 * month, day, weekday, hour, minute, second, millisecond, ISO week, ISO week-year and epoch
 * seconds. Parameter carries the input column name, one optional output name per part and the
 * timezone settings. StreamImpl.init must run before processRow; it creates an output column for
 * each non-blank name, and processRow then parses each cell to epoch milliseconds, resolves a
 * timezone and writes every requested part. META registers the step, describes its form, reports
 * which engines can run it, updates lineage and hands out SQLTranslator, which builds the same
 * parts as SQL expressions cast to BIGINT.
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
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

/**
 * Groups the step's parameters, row engine, metadata and SQL translator; the outer class holds no
 * instance state of its own.
 */
@SuppressWarnings("serial")
public class DateComponentsExtractor {

    /**
     * Step settings. Each out* field is optional, and a null, empty or whitespace-only name means
     * that part is not produced by any engine.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        /**
         * Name of the input column; null makes StreamImpl.init throw, but a blank name is not
         * rejected here.
         */
        public String column;
        public String outYearColumn;
        public String outMonthColumn;
        public String outDayColumn;
        public String outDayOfWeekColumn;
        public String outHourColumn;
        public String outMinuteColumn;
        public String outSecondColumn;
        public String outMSColumn;
        public String outWeekYearColumn;
        public String outWeekOfYearColumn;
        public String outTimestampColumn;

        /**
         * Used as a zone ID by the SQL translator. getCapabilities treats the values
         * "extract_from_column" and "extract_from_ip" as a per-row timezone; both fields are
         * handed unchanged to initTimezonableWithParams.
         */
        public String timezone_id;
        public String timezone_src;

        /**
         * Accepts any combination of fields; the only check, a null input column, is made in
         * StreamImpl.init.
         */
        @Override
        public void validate() throws IllegalArgumentException {
        }

    }

    /**
     * Row-at-a-time engine. Each output Column field stays null when its name is blank, and
     * processRow tests every one for null before writing, so only requested parts appear in the
     * row.
     */
    public static class StreamImpl extends TimezonableProcessor {
        /**
         * Converts the cell string to epoch milliseconds and returns Long.MAX_VALUE when the value
         * cannot be read as a temporal.
         */
        AnyTemporal temporalMeaning = new AnyTemporal();
        private Parameter params;
        private Column cd;
        private Column outYearCD;
        private Column outMonthCD;
        private Column outDayCD;
        private Column outDayOfWeekCD;
        private Column outHourCD;
        private Column outMinuteCD;
        private Column outSecondCD;
        private Column outMSCD;
        private Column outWeekOfYearCD;
        private Column outTimestampCD;
        private Column outWeekYearCD;

        public StreamImpl(Parameter params) {
            this.params = params;
        }

        /**
         * Resolves the input column and every requested output column, then configures the
         * timezone. Every output is positioned relative to the input column through columnAfter,
         * and StringUtils.isBlank treats null, empty and whitespace-only names alike.
         */
        @Override
        public void init() throws Exception {
            if (params.column == null) {
                throw new Exception("Missing input column");
            }
            cd = getColumnFactory().column(params.column, Processor.ProcessorRole.INPUT_COLUMN);
            
            if (!StringUtils.isBlank(params.outMSColumn)) {
                outMSCD = getColumnFactory().columnAfter(params.column, params.outMSColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }            
            if (!StringUtils.isBlank(params.outSecondColumn)) {
                outSecondCD = getColumnFactory().columnAfter(params.column, params.outSecondColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
            if (!StringUtils.isBlank(params.outMinuteColumn)) {
                outMinuteCD = getColumnFactory().columnAfter(params.column, params.outMinuteColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
            if (!StringUtils.isBlank(params.outHourColumn)) {
                outHourCD = getColumnFactory().columnAfter(params.column, params.outHourColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
            if (!StringUtils.isBlank(params.outDayOfWeekColumn)) {
                outDayOfWeekCD = getColumnFactory().columnAfter(params.column, params.outDayOfWeekColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
            if (!StringUtils.isBlank(params.outDayColumn)) {
                outDayCD = getColumnFactory().columnAfter(params.column, params.outDayColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
            if (!StringUtils.isBlank(params.outWeekYearColumn)) {
                outWeekYearCD = getColumnFactory().columnAfter(params.column, params.outWeekYearColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
            if (!StringUtils.isBlank(params.outWeekOfYearColumn)) {
                outWeekOfYearCD = getColumnFactory().columnAfter(params.column, params.outWeekOfYearColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
            if (!StringUtils.isBlank(params.outMonthColumn)) {
                outMonthCD = getColumnFactory().columnAfter(params.column, params.outMonthColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
            if (!StringUtils.isBlank(params.outYearColumn)) {
                outYearCD = getColumnFactory().columnAfter(params.column, params.outYearColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
            if (!StringUtils.isBlank(params.outTimestampColumn)) {
                outTimestampCD = getColumnFactory().columnAfter(params.column, params.outTimestampColumn, Processor.ProcessorRole.OUTPUT_COLUMN);
            }
            
            // Must run after the columns are set up and before any row is processed, because
            // processRow asks getTimezone for each row's zone.
            initTimezonableWithParams(params.timezone_id, params.timezone_src);
        }

        /**
         * Leaves every output unset for the row when the cell is not a parsable temporal or no
         * timezone can be found; otherwise all requested parts come from one instant read in one
         * zone.
         */
        @Override
        public void processRow(Row row) throws Exception {
            String val = row.get(cd);

            long lv = temporalMeaning.longValue(val);
            if (lv == Long.MAX_VALUE) {
                // Not a parsable temporal
                return;
            }

            // Apply TZ shift
            DateTimeZone tz = getTimezone(row);
            // getTimezone takes the row, so the zone may differ from row to row; a null result
            // skips the row entirely rather than falling back to UTC.
            if (tz == null) {
                return;
            }

            Date date = new Date(lv);
            // A fresh calendar per row, set to the resolved zone, so the date and clock fields
            // reflect local time while the instant itself stays lv.
            Calendar outCal = new GregorianCalendar(tz.toTimeZone());
            outCal.setFirstDayOfWeek(Calendar.MONDAY); // Make the Calendar conform to the ISO week definition, where the first day of the week is Monday
            outCal.setMinimalDaysInFirstWeek(4); // ISO week number must start with at least 4 days in the year
            // setTime comes after the week settings, so WEEK_OF_YEAR and getWeekYear follow the
            // ISO rules configured above.
            outCal.setTime(date);
            if (outYearCD != null) row.put(outYearCD, outCal.get(Calendar.YEAR));
            if (outMonthCD != null) row.put(outMonthCD, outCal.get(Calendar.MONTH) + 1); // Java returns a 0-indexed month !
            if (outDayCD != null) row.put(outDayCD, outCal.get(Calendar.DAY_OF_MONTH));
            if (outDayOfWeekCD != null) {
                // Java returns {"DAY_OF_WEEK" : 1="Sunday", 2="Monday",...}
                int dow = outCal.get(Calendar.DAY_OF_WEEK); // 1-7, 1=SUNDAY
                // Traced: Sunday 1 gives ((1+5)%7)+1 = 7, Monday 2 gives ((2+5)%7)+1 = 1, Saturday
                // 7 gives ((7+5)%7)+1 = 6.
                dow = ((dow + 5) % 7) + 1; // Shift to 1=Monday, 7=Sunday
                row.put(outDayOfWeekCD, dow);
            }
            // HOUR_OF_DAY is the 0-23 hour in the resolved zone, not the 1-12 hour.
            if (outHourCD != null) row.put(outHourCD, outCal.get(Calendar.HOUR_OF_DAY));
            if (outMinuteCD != null) row.put(outMinuteCD, outCal.get(Calendar.MINUTE));
            if (outSecondCD != null) row.put(outSecondCD, outCal.get(Calendar.SECOND));
            // Taken from the raw epoch value rather than the calendar. floorMod keeps the result
            // in 0-999 for instants before 1970: -1 ms gives 999, where the % operator would give
            // -1.
            if (outMSCD != null) row.put(outMSCD, Math.floorMod(date.getTime(), 1000L));
            if (outWeekOfYearCD != null) row.put(outWeekOfYearCD, outCal.get(Calendar.WEEK_OF_YEAR));
            // getTimeInMillis returns the instant passed to setTime, so the zone does not change
            // this value. Integer division truncates toward zero, so -1500 ms gives -1, not -2.
            if (outTimestampCD != null) row.put(outTimestampCD, outCal.getTimeInMillis() / 1000);
            // The week-year can differ from YEAR near New Year: 2021-01-01 is a Friday, and only
            // three days of that week fall in 2021, so YEAR is 2021, week is 53 and week-year is
            // 2020.
            if (outWeekYearCD != null) row.put(outWeekYearCD, outCal.getWeekYear());
        }

        /**
         * Nothing is buffered between rows, since processRow writes each row's results directly.
         */
        @Override
        public void postProcess() throws Exception {
        }

    }

    /**
     * Registration entry tying the name, help page, category, form description, engine choice, SQL
     * translation and lineage rules to StreamImpl and Parameter.
     */
    public static final ProcessorMeta<StreamImpl, Parameter> META = new ProcessorMeta<StreamImpl, Parameter>() {

        @Override
        public String getName() {
            return "DateComponentsExtractor";
        }

        @Override
        public String getDocPage() {
            return "date-components-extract";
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

        // Looks up the localized help under its key, with HELP passed as the default text.
        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.HELP", HELP);
        }

        // Builds the step's form. The input column comes first, then the timezone fields added by
        // TimezonableProcessor, then one optional output field per part; each field name given
        // here equals a Parameter field name.
        @Override
        public ProcessorDesc describe(String language) {
            ProcessorDesc desc = new ProcessorDesc(getName(), translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION", actionVerb("Extract") + " date elements"), false)
                    .withMNEColParam(
                            "column",
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.COLUMN", "Date column"));
            TimezonableProcessor.appendTimezoneParams(language, desc);

            desc.withParam("outYearColumn", "generic", false, true,
                    translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_YEAR_COLUMN", "'Year' column"))
                    .withParam("outMonthColumn", "generic", false, true,
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_MONTH_COLUMN", "'Month' column"))
                    .withParam("outDayColumn", "generic", false, true,
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_DAY_COLUMN", "'Day' column"))
                    .withParam("outDayOfWeekColumn", "generic", false, true,
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_DAY_OF_WEEK_COLUMN", "'Day of week' column"))
                    .withParam("outHourColumn", "generic", false, true,
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_HOUR_COLUMN", "'Hour' column"))
                    .withParam("outMinuteColumn", "generic", false, true,
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_MINUTE_COLUMN", "'Minutes' column"))
                    .withParam("outSecondColumn", "generic", false, true,
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_SECOND_COLUMN", "'Seconds' column"))
                    .withParam("outMSColumn", "generic", false, true,
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_MSCOLUMN", "'Milliseconds' column"))
                    .withParam("outWeekOfYearColumn", "generic", false, true,
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_WEEK_OF_YEAR_COLUMN", "'Week of Year' column"))
                    .withParam("outTimestampColumn", "generic", false, true,
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_TIMESTAMP_COLUMN", "'UNIX Timestamp' column"))
                    .withParam("outWeekYearColumn", "generic", false, true,
                            translate(language, "SHAKER.PROCESSOR.DateComponentsExtractor.DESCRIPTION.OUT_WEEK_YEAR_COLUMN", "'Week year' column"));

            return desc;
        }

        // Returns a new engine bound to the given parameters; init still has to be called on it
        // before rows are processed.
        @Override
        public StreamImpl build(Parameter parameter) {
            return new StreamImpl(parameter);
        }

        // Decides which engines may run the step. Native Spark is refused only for a timezone
        // taken from an IP. For SQL, the first matching reason is reported: a per-row timezone,
        // then milliseconds in a dialect that cannot extract them, then a requested week-year.
        // Example: timezone_id "extract_from_column" with week-year set gives native Spark allowed
        // and SQL refused for the dynamic timezone. The dialect is consulted only in the
        // milliseconds branch.
        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            Parameter p = (Parameter) params;
            ProcessorCapabilitiesSummary ret = new ProcessorCapabilitiesSummary();
            // HashSet.contains(null) is false, so a step with no timezone_id counts as a fixed
            // timezone and may run natively.
            if (!Sets.newHashSet("extract_from_ip").contains(p.timezone_id))
                ret.withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL);
            else
                ret.withCould(ProcessorCapabilities.NATIVE_SPARK_IMPL, "Cannot use optimized engine: cannot translate dynamic timezone shift from IP");
            if (Sets.newHashSet("extract_from_column", "extract_from_ip").contains(p.timezone_id))
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot translate dynamic timezone shift in SQL");
            else if (StringUtils.isNotBlank(p.outMSColumn) && !dialect.canExtractMilliseconds()) {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot extract milliseconds in this SQL dialect");
            } else if (StringUtils.isNotBlank(p.outWeekYearColumn)) {
                ret.withCould(ProcessorCapabilities.SQL_TRANSLATABLE, "Cannot extract ISO year in SQL");
            } else
                ret.withCan(ProcessorCapabilities.SQL_TRANSLATABLE);

            return ret;
        }

        // Returned as a plain string, so renaming that class is not caught by the compiler.
        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.time.DateComponentsExtractorNS";
        }

        // Casts without checking; any other StepParams type fails here with a ClassCastException.
        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter) parameter);
        }

        // Builds a new lineage holding only the dataset pairs from the previous one. Each pair's
        // lineage is copied and gains a link from the input column to every non-blank output name;
        // params of any other type raise IllegalArgumentException.
        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }
            Parameter dateExtractorParam = (Parameter) pss.params;
            RecipeLineage updatedRecipeLineage = new RecipeLineage();
            
            previousRecipeLineage.getDatasetPairLineages().forEach((datasetPair, previousDatasetPairLineage) -> {
                DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(previousDatasetPairLineage);
                Stream.of(
                        dateExtractorParam.outYearColumn,
                        dateExtractorParam.outMonthColumn,
                        dateExtractorParam.outDayColumn,
                        dateExtractorParam.outDayOfWeekColumn,
                        dateExtractorParam.outHourColumn,
                        dateExtractorParam.outMinuteColumn,
                        dateExtractorParam.outSecondColumn,
                        dateExtractorParam.outMSColumn,
                        dateExtractorParam.outWeekOfYearColumn,
                        dateExtractorParam.outTimestampColumn,
                        dateExtractorParam.outWeekYearColumn
                )
                        .filter(StringUtils::isNotBlank)
                        .forEach(column -> updatedDatasetPairLineage.addFactorizedColumnRelations(dateExtractorParam.column, column));
                updatedRecipeLineage.setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
            });
            
            return updatedRecipeLineage;
        }
    };

    /**
     * Produces SQL for the step by adding one BIGINT column per requested part to the incoming
     * query.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        /**
         * Decides whether a subquery is needed, resolves the input expression and its effective
         * type, applies the timezone shift, then adds each requested part. Returns the possibly
         * wrapped query.
         */
        @Override
        public SQLQueryWithSchema translate(ProcessorSQLTranslateParams translateParams) {
            SQLQueryWithSchema input = translateParams.input;
            List<String> affectedColumns = Lists.newArrayList(parameter.column);
            // Starts true when the input column was created or modified at the current query
            // level; the loop below extends this check to every non-blank output name.
            boolean needsSubquery = input.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns);
            for (String c : new String[] { parameter.outDayColumn, parameter.outDayOfWeekColumn, parameter.outHourColumn, parameter.outMinuteColumn,
                    parameter.outMonthColumn, parameter.outMSColumn, parameter.outSecondColumn, parameter.outTimestampColumn, parameter.outWeekOfYearColumn,
                    parameter.outWeekYearColumn, parameter.outYearColumn }) {
                if (StringUtils.isNotBlank(c)) {
                    needsSubquery |= input.isCreatedOrModifiedByCurrentQuery(c);
                    affectedColumns.add(c);
                }
            }

            // When any affected column was touched at the current level, the new expressions are
            // built on a wrapped query instead.
            if (needsSubquery) {
                input = input.makeSubquery();
            }

            SchemaColumn currentColumn = input.getMandatoryCurrentColumn(parameter.column);
            ExpressionBuilder dt = input.col(currentColumn, translateParams.typeSystemVersion, translateParams.isDatasetManaged);
            Type actualType = currentColumn.getType();
            // A non-temporal input is cast to a date and from then on handled with the DATE type.
            if (!currentColumn.getType().isTemporal()) {
                // Non-temporal column: try casting it to a date
                dt = dt.castToDate();
                actualType = Type.DATE;
            }
            // Records the resolved type on the expression's output type before any part is
            // extracted from it.
            dt.expr.outputType.dssType = actualType;
            // Shifts only timestamp types, and only for a non-blank zone other than UTC. The blank
            // check comes first, so forID is never called with a blank ID.
            if (actualType.isTimestamp() && StringUtils.isNotBlank(parameter.timezone_id) && DateTimeZone.forID(parameter.timezone_id) != DateTimeZone.UTC) {
                dt = dt.convertFromTz(parameter.timezone_id, "UTC");
            }

            // One column per non-blank output name; week-year has no branch here, matching
            // getCapabilities, which refuses SQL whenever week-year is requested.
            if (StringUtils.isNotBlank(parameter.outYearColumn)) {
                addColumnForDatePart(input, currentColumn, actualType, dt, DatePart.YEAR, parameter.outYearColumn);
            }
            if (StringUtils.isNotBlank(parameter.outMonthColumn)) {
                addColumnForDatePart(input, currentColumn, actualType, dt, DatePart.MONTH_OF_YEAR, parameter.outMonthColumn);
            }
            if (StringUtils.isNotBlank(parameter.outDayColumn)) {
                addColumnForDatePart(input, currentColumn, actualType, dt, DatePart.DAY_OF_MONTH, parameter.outDayColumn);
            }
            if (StringUtils.isNotBlank(parameter.outDayOfWeekColumn)) {
                addColumnForDatePart(input, currentColumn, actualType, dt, DatePart.DAY_OF_WEEK, parameter.outDayOfWeekColumn);
            }
            if (StringUtils.isNotBlank(parameter.outHourColumn)) {
                addColumnForDatePart(input, currentColumn, actualType, dt, DatePart.HOUR_OF_DAY, parameter.outHourColumn);
            }
            if (StringUtils.isNotBlank(parameter.outMinuteColumn)) {
                addColumnForDatePart(input, currentColumn, actualType, dt, DatePart.MINUTE_OF_HOUR, parameter.outMinuteColumn);
            }
            if (StringUtils.isNotBlank(parameter.outSecondColumn)) {
                addColumnForDatePart(input, currentColumn, actualType, dt, DatePart.SECOND_OF_MINUTE, parameter.outSecondColumn);
            }
            if (StringUtils.isNotBlank(parameter.outMSColumn)) {
                addColumnForDatePart(input, currentColumn, actualType, dt, DatePart.MILLISECOND_OF_SECOND, parameter.outMSColumn);
            }
            if (StringUtils.isNotBlank(parameter.outWeekOfYearColumn)) {
                addColumnForDatePart(input, currentColumn, actualType, dt, DatePart.WEEK_OF_YEAR, parameter.outWeekOfYearColumn);
            }
            if (StringUtils.isNotBlank(parameter.outTimestampColumn)) {
                addColumnForDatePart(input, currentColumn, actualType, dt, DatePart.SECOND_FROM_EPOCH, parameter.outTimestampColumn);
            }
            return input;
        }

        /**
         * Picks the extraction function by the effective type: a date-only part, a no-timezone
         * datetime part, or the general date part for all other types. The result is cast to
         * BIGINT and placed after the input column, or replaces an existing column of that name.
         */
        private void addColumnForDatePart(SQLQueryWithSchema input, SchemaColumn currentColumn, Type actualType, ExpressionBuilder dt, DatePart part,
                String outColumn) {
            ExpressionBuilder extracted;
            if (actualType == Type.DATEONLY) {
                extracted = dt.dateonlyPart(part.name());
            } else if (actualType == Type.DATETIMENOTZ) {
                extracted = dt.datetimenotzPart(part.name());
            } else {
                extracted = dt.datePart(part.name());
            }
            input.addAfterOrReplaceColumn(currentColumn, extracted.castToBigint(), Type.BIGINT, outColumn, false);
        }
    }

    /**
     * Default English help text passed to translate by getHelp. The day-of-week range it states,
     * 1=Monday to 7=Sunday, matches the shift done in processRow.
     */
    private final static String HELP = "Extract various elements of a ISO-8601 formatted date (``yyyy-MM-dd"
            + "T"
            + "HH:mm:ss.SSSZ``) to other columns.\n\n"
            + "# Options\n"
            + "**Date column**\n"
            + "Column containing data in ISO-8601 format. Use a Prepare step to parse your data into this format if it isn’t already. \n"
            + "**Timezone**\n"
            + "Change the timezone from the UTC default. Options include using a TZ column, an IP column, or specifying a timezone from the dropdown.\n"
            + "**Date elements**\n"
            + "To extract a given date element into a column, give the corresponding column a name. Each output column is optional; if left empty, the processor will not extract the date element.\n"
            + "Note : Year, month (1-12), day, day of week (1-7, 1=Monday, 7=Sunday), hour, minutes, seconds, milliseconds, week of year (1-53), timestamp "
            + "(UNIX timestamp in seconds since Epoch) can all be extracted as separate outputs.\n" + "# Related resources\n"
            + "For more information on managing dates with Daltetra DSS, please see the [reference documentation](https://doc.daltetra.com/dss/latest/preparation/dates.html)";

}
