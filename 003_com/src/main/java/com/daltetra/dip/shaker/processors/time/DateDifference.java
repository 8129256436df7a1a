/*
 * Computes the signed difference between a date column and a second time reference, expressed as a
 * whole count of a chosen unit. The second reference is another column, the current instant or a
 * fixed date. META describes the step's parameters, builds either a row-by-row StreamImpl or an
 * SQLTranslator that emits the same calculation as an SQL expression, and names a native Spark
 * class. In the streaming path init must run before processRow: init resolves column handles and
 * fixes the reference instant once, and processRow parses each row and writes getDifference,
 * negated when reverse is set. Both paths parse dates with the ISO-8601 parser set to UTC.
 */
package com.daltetra.dip.shaker.processors.time;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorCapabilities;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.sql.ProcessorSQLTranslator;
import com.daltetra.dip.shaker.sql.SQLQueryWithSchema;
import com.daltetra.dip.shaker.text.Labelled;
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

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DateDifference implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Selects the second operand: COLUMN reads input2 from each row, NOW uses the instant captured
     * at init or translation time, and DATE parses refDate.
     */
    public enum CompareTo implements Labelled {
        COLUMN {
            public String getLabel() {
                return "Compare to column";
            }
        },
        NOW {
            public String getLabel() {
                return "Compare to now";
            }
        },
        DATE {
            public String getLabel() {
                return "Compare to specified date";
            }
        }
    }

    public enum TimeUnit implements Labelled{ // label is the capitalized name, e.g. "Days"
        SECONDS, MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS;
        public String getLabel() {
            String name = super.toString();
            // Keeps the first letter and lowercases the rest, so MINUTES becomes "M" + "inutes" =
            // "Minutes".
            return name.substring(0,1) + name.substring(1).toLowerCase();
        }
    }

    /**
     * Holds the step configuration as public fields. validate throws nothing, so a value such as
     * refDate is first checked when init or translate parses it.
     */
    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;
        public String input1;
        public String input2;
        public String output;
        public TimeUnit outputUnit;
        public CompareTo compareTo;
        /**
         * Read only when compareTo is DATE; a string without an offset is taken as UTC because the
         * parser is set to that zone.
         */
        public String refDate;
        /**
         * Negates the result in StreamImpl; in SQL it instead decides whether the operands are
         * swapped.
         */
        public boolean reverse = false;

        public void validate() throws IllegalArgumentException {}
    }


    /**
     * Ties together the parameter class, the UI description and help text, and the streaming and
     * SQL implementations of the step.
     */
    public static final ProcessorMeta<DateDifference.StreamImpl, DateDifference.Parameter> META = new ProcessorMeta<DateDifference.StreamImpl, DateDifference.Parameter>() {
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

        public Class<DateDifference.Parameter> stepParamClass() {
            return DateDifference.Parameter.class;
        }

        public String getHelp() {
            return "Compute the difference between an ISO-8601 formatted date column (*yyyy-MM-ddTHH:mm:ss.SSSZ*) and another time reference: the current time, a fixed date, or another column. \n"
                    +"\n"
                    +"# Options\n"
                    +"\n"
                    +"**Time since column**\n"
                    +"\n"
                    +"Column containing data in ISO-8601 format. Use a Prepare step to parse your data into this format if it isn't already. \n"
                    +"\n"
                    +"**Until**\n"
                    +"\n"
                    +"Choose the second time reference to compute the difference — now, another date column, or a fixed date.\n"
                    +"\n"
                    +"**Output time unit**\n"
                    +"\n"
                    +"Determine the unit of time in which to express the datetime difference — year, month, week, day, hour, minute or second. \n"
                    +"\n"
                    +"**Output column**\n"
                    +"\n"
                    +"Column into which the datetime difference will be written. \n"
                    +"\n"
                    +"**Reverse output**\n"
                    +"\n"
                    +"Multiply the computed difference by -1, reversing it: *3 days* → *-3 days*. \n";
        }

        @Override
        public ProcessorDesc describe() {
            // Declares the editable parameters. outputUnit defaults to DAYS and compareTo to NOW.
            return new ProcessorDesc(getName(), actionVerb("Compute") + " difference between dates", false)
                    .withMNEColParam("input1", "First date column")
                    .withColParam("input2", "Second date column")
                    .withMNESParam("output", "Output column")
                    .withParam("refDate", "string", false, true, "Second date")
                    .withBool("reverse", "Revert output")
                    .withParam(ParamDesc.advancedSelect("outputUnit", "Time unit", "", TimeUnit.class).withDefaultValue(TimeUnit.DAYS))
                    .withParam(ParamDesc.advancedSelect("compareTo", "Compare to ...", "", CompareTo.class).withDefaultValue(CompareTo.NOW));
        }

        @Override
        public Object selfReport(Parameter parameter) {
            // Reports the settings without the three column names, leaving outputUnit, compareTo,
            // refDate and reverse.
            return JSON.deepCopyExcept(parameter, "input1", "input2", "output");
        }

        @Override
        public StreamImpl build(Parameter param) {
            return new StreamImpl(param);
        }

        @Override
        public ProcessorCapabilitiesSummary getCapabilities(StepParams params, ProcessorWithRecordedReport.ProcessorRecordedReport report, SQLDialect dialect) {
            // Declares native Spark and SQL translation for every parameter set and dialect, since
            // none of the arguments are consulted.
            return (new ProcessorCapabilitiesSummary())
                .withCan(ProcessorCapabilities.NATIVE_SPARK_IMPL, ProcessorCapabilities.SQL_TRANSLATABLE);
        }

        @Override
        public String getNativeSparkClassname() {
            return "com.daltetra.dip.shaker.processors.time.DateDifferenceNS";
        }

        @Override
        public ProcessorSQLTranslator getSQLTranslator(StepParams parameter, ProcessorWithRecordedReport.ProcessorRecordedReport report) {
            return new SQLTranslator((Parameter)parameter);
        }
    };

    /**
     * Rewrites the query so the output column holds the date difference cast to BIGINT, matching
     * the sign convention of StreamImpl.
     */
    private static class SQLTranslator implements ProcessorSQLTranslator {
        private final Parameter parameter;

        private SQLTranslator(Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public SQLQueryWithSchema translate(final SQLQueryWithSchema input) {
            DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);
            SQLQueryWithSchema ret = input;
            // Only the columns the expression reads count here; input2 is added only when
            // compareTo is COLUMN and it is non-blank.
            List<String> affectedColumns = Lists.newArrayList(parameter.input1);
            if (parameter.compareTo == CompareTo.COLUMN && StringUtils.isNotBlank(parameter.input2)) {
                affectedColumns.add(parameter.input2);
            }
            // If a read column, or the output name, was created or modified at the current query
            // level, the query is wrapped as a subquery. The new expression then builds on the
            // finished values of that level.
            boolean needsSubquery = ret.isAnyCreatedOrModifiedByCurrentQuery(affectedColumns);
            if (StringUtils.isNotBlank(parameter.output)) {
                needsSubquery |= ret.isCreatedOrModifiedByCurrentQuery(parameter.output);
            }
            if (needsSubquery) {
                ret = ret.makeSubquery();
            }

            ExpressionBuilder dt, ref;
            ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            // A null compareTo makes this switch throw a NullPointerException.
            switch (parameter.compareTo) {
                case COLUMN:
                    ref = ret.col(parameter.input2);
                    // Non-DATE columns, such as strings, are cast to a date before subtracting.
                    if (ret.getCurrentColumn(parameter.input2).getType() != Type.DATE) {
                        ref = ref.castToDate();
                    }
                    break;
                case DATE:
                    // refDate is parsed at translation time with the UTC parser, so a malformed
                    // value makes translate throw.
                    ref = ef.cst(formatter.parseDateTime(parameter.refDate));
                    break;
                case NOW:
                    // The current instant becomes a constant in the SQL, fixed when the query is
                    // translated rather than when it runs.
                    ref = ef.cst(new DateTime());
                    break;
                default:
                    throw new Error("unreachable");
            }

            dt = ret.col(parameter.input1);
            if (ret.getCurrentColumn(parameter.input1).getType() != Type.DATE) {
                dt = dt.castToDate();
            }

            // The difference is computed as dt - ref: swap operands unless the output is reversed
            if (!parameter.reverse) {
                // With reverse off, the expression becomes second date minus input1. For input1
                // 2020-01-01 and a second date of 2020-01-04 in DAYS, this gives 3, the same sign
                // as getDifference(first, second).
                ExpressionBuilder swap = ref;
                ref = dt;
                dt = swap;
            }

            ExpressionBuilder diff;
            // Each unit is passed to minusDate as an SQL date-part name; a null outputUnit throws
            // here.
            switch(parameter.outputUnit) {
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
                default: throw new Error("unreachable");
            }

            // Places the BIGINT output column right after input1, the same position StreamImpl
            // uses with columnAfter.
            ret.addColumnAfter(parameter.input1, new SchemaColumn(parameter.output, Type.BIGINT));
            ret.select(diff.castToBigint(), parameter.output);

            return ret;
        }
    }

    /**
     * Counts whole units from dt1 to dt2, positive when dt2 is later. The Joda between methods
     * count only completed units, so 2020-01-01T00:00 to 2020-01-02T23:00 in DAYS gives 1. All
     * seven units have a case, so no constant reaches default. Differences too large for an int,
     * such as seconds across about 70 years, make Joda throw ArithmeticException.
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
            default : return 0;
        }
    }

    /**
     * Handles rows one at a time, using handles and reference values prepared once in init.
     */
    public static class StreamImpl extends SingleRowProcessor implements Processor {

        Parameter param;
        /**
         * inCD2 is set only for COLUMN, now only for NOW and ref only for DATE; the others stay
         * null.
         */
        Column inCD1, inCD2, outCD;
        DateTimeFormatter formatter;
        DateTime now;
        DateTime ref;

        public StreamImpl(Parameter param) {
            this.param = param;
        }

        public void init() throws Exception {
            // Accepts ISO-8601 forms where the time and offset are optional; values without an
            // offset are read as UTC.
            formatter = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC);

            inCD1 = getColumnFactory().column(param.input1, ProcessorRole.INPUT_COLUMN);

            if (param.compareTo == CompareTo.COLUMN) {
                if (param.input2 != null && !param.input2.equals("")) {
                    inCD2 = getColumnFactory().column(param.input2, ProcessorRole.INPUT_COLUMN);
                }
            } else if (param.compareTo == CompareTo.NOW) {
                // Captured once, so every row of a run is compared with the same instant.
                now = new DateTime();
            } else if (param.compareTo == CompareTo.DATE) {
                // A malformed refDate makes init throw before any row is processed.
                ref = formatter.parseDateTime(param.refDate);
            }

            if (param.output != null && !param.output.equals("")) {
                // The output is created right after input1; with a blank output name, outCD stays
                // null.
                outCD = getColumnFactory().columnAfter(param.input1, param.output, ProcessorRole.OUTPUT_COLUMN);
            }
        }

        public void processRow(Row row) throws Exception {

            String first = row.get(inCD1);

            DateTime firstDate = null;
            DateTime secondDate = null;

            // A first value that fails to parse is skipped: the method returns without writing the
            // output for that row.
            try {
                firstDate = formatter.parseDateTime(first);
            } catch (Exception e) {
                return;
            }

            if (param.compareTo == CompareTo.COLUMN) {
                String second = row.get(inCD2);
                // A second value that fails to parse also leaves the row unchanged.
                try {
                    secondDate = formatter.parseDateTime(second);
                } catch (Exception e) {
                    return;
                }
            } else if (param.compareTo == CompareTo.NOW) {
                secondDate = now;
            } else if (param.compareTo == CompareTo.DATE) {
                secondDate = ref;
            }

            // Both parses either succeed or return, so secondDate is null here only when compareTo
            // matches no branch, for example when it is null.
            if (firstDate != null && secondDate != null) {
                // For a first date of 2020-01-01, a second date of 2020-01-04 and DAYS, this
                // writes 3, or -3 with reverse set.
                row.put(outCD, (param.reverse? -1 : 1) * getDifference(firstDate, secondDate, param.outputUnit));
            }
        }


        /**
         * Does nothing, because rows are written as they are processed and no state remains to
         * flush.
         */
        @Override
        public void postProcess() throws Exception {
        }
    }

}
