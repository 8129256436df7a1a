/*
 * Turns a date filter's parameters into a SQL boolean expression on one column, in one of three
 * modes: an inclusive min/max range, a list of calendar days or date-part numbers, or a window
 * relative to the current time. exprFor picks the mode from filterType and, when the input schema
 * knows the column, always requires the cell to be non-null, adding the mode's condition when
 * there is one. Constants are built as Joda DateTime, LocalDateTime or LocalDate to match the
 * column type, as toCorrectJodaObject decides. The relative mode derives its bounds from the
 * current UTC time truncated to the chosen part.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnDate;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.refine.expr.functions.date.DateTrunc;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SqlFilterAndFlagOnDate extends AbstractSqlFilterAndFlagOnSimpleCriteria {

    public SqlFilterAndFlagOnDate(SQLQueryWithSchema chain, FilterAndFlagOnDate.Parameter parameter) {
        super(chain, parameter);
    }

    @Override
    protected ExpressionBuilder exprFor(String column) {
        Preconditions.checkArgument(chain.getCurrentColumn(column)!=null, "No schema column found for column "+column);
        ExpressionBuilder comparableCol = chain.col(column);

        Optional<SchemaColumn> inputColumn = chain.getInputColumn(column);

        // A column missing from the input schema gives no type to decide on, so the bare column
        // expression comes back with no condition added.
        if(!inputColumn.isPresent()) {
            logger.debugV("No schema column found for column %s", column);
            return comparableCol;
        }

        Type columnType = inputColumn.get().getType();
        if (!columnType.isTemporal()) {
            // Non-temporal columns are cast to date so the comparisons below act on dates;
            // constants still follow the original columnType, which sends such columns to the
            // timezone-aware DateTime branch.
            comparableCol = comparableCol.castToDate();
        }
        
        ExpressionBuilder filterExpr;
        switch(getTypedParameter().filterType) {
            case RANGE:
                filterExpr = rangeFilter(comparableCol, columnType);
                break;
            case PART:
                filterExpr = partFilter(comparableCol, columnType);
                break;
            case RELATIVE:
                filterExpr = relativeDateFilter(comparableCol, columnType);
                break;
            default:
                throw new IllegalArgumentException("The filter type is not valid");
        }
        // A null mode result means the parameters carry no constraint (no bounds, only blank
        // values, or an absent or ineffective relative option), so only non-null cells pass.
        if(filterExpr == null) {
            return comparableCol.isnotnull();
        }
        else {
            return ebf.and(comparableCol.isnotnull(), filterExpr);
        }
    }

    /**
     * Both bounds are inclusive and a blank bound leaves that side open; with both blank the
     * method returns null.
     */
    private ExpressionBuilder rangeFilter(ExpressionBuilder comparableCol, Type columnType) {
        FilterAndFlagOnDate.Parameter params = getTypedParameter();
        // Bounds are parsed as ISO timestamps in the parameter's timezone before being reduced to
        // the column's type, so for a date-only column a bound becomes the calendar date in that
        // zone.
        Object min = parseTimestampAsJodaObject(params.min, params.timezone_id, columnType);
        Object max = parseTimestampAsJodaObject(params.max, params.timezone_id, columnType);
        if(min==null && max==null){
            return null;
        }else if(min==null){
            return comparableCol.lte(ebf.cst(max));
        }else if(max==null) {
            return comparableCol.gte(ebf.cst(min));
        }else{
            return comparableCol.gte(ebf.cst(min)).and(comparableCol.lte(ebf.cst(max)));
        }
    }

    /**
     * In INDIVIDUAL mode each value is a calendar day and the column is truncated to the day
     * before the membership test; otherwise each value is an integer compared with the extracted
     * part, whose SQL name is the enum constant's name.
     */
    private ExpressionBuilder partFilter(ExpressionBuilder comparableCol, Type columnType) {
        FilterAndFlagOnDate.Parameter params = getTypedParameter();
        if(hasOnlyEmptyValues(params.values)){
            return null;
        }
        if(params.part == ChartFilter.DateFilterPart.INDIVIDUAL) {
            // Each day string gets a midnight time in the form the column's type parses; for
            // timezone-aware columns the day is taken as midnight UTC. Strings that fail to parse
            // are dropped silently, so the list can be shorter than the input, or empty.
            List<Object> values = params.values
                    .stream()
                    .map(s -> {
                        try{
                            if(columnType == Type.DATEONLY){
                                return LocalDate.parse(s, DateOnly.FORMATTER);
                            }else if(columnType == Type.DATETIMENOTZ){
                                return LocalDateTime.parse(s + " 00:00:00.000", DatetimeNoTz.FORMATTER);
                            } else {
                                return new DateTime(s + "T00:00:00.000Z");
                            }
                        } catch(IllegalArgumentException  e) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if(columnType == Type.DATEONLY){
                return comparableCol.dateonlyTrunc("DAY").inList(values);
            }else if(columnType == Type.DATETIMENOTZ){
                return comparableCol.datetimenotzTrunc("DAY").inList(values);
            }else {
                return comparableCol.dateTrunc("DAY").inList(values);
            }
        } else {
            // Non-integer strings are dropped the same way; the catch works because
            // NumberFormatException is a subclass of IllegalArgumentException.
            List<Integer> values = params.values
                    .stream()
                    .map(s -> {
                        try{
                            return Integer.parseInt(s);
                        } catch(IllegalArgumentException  e) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if(columnType == Type.DATEONLY){
                return comparableCol.dateonlyPart(params.part.name()).inList(values);
            }else if(columnType == Type.DATETIMENOTZ){
                return comparableCol.datetimenotzPart(params.part.name()).inList(values);
            }else{
                return comparableCol.datePart(params.part.name()).inList(values);
            }
        }
    }

    /**
     * Builds a half-open window [lower, upper) in units of the chosen part around now in UTC,
     * closed at upper when isUntilNow. With MONTH_OF_YEAR, containsCurrentDatePart and last = 2:
     * lower starts at this month and upper at next month, then the last step moves lower back two
     * months, covering the two previous months plus the current one.
     */
    private ExpressionBuilder relativeDateFilter(ExpressionBuilder comparableCol, Type columnType) {
        DateTime now = new DateTime().withZone(DateTimeZone.UTC);
        DateTime lowerBoundDateTime,upperBoundDateTime=null;
        FilterAndFlagOnDate.Parameter params = getTypedParameter();
        if(params.option!=null && params.option.isEffective()){
            lowerBoundDateTime=null;
            upperBoundDateTime=null;
            if(params.option.containsCurrentDatePart){
                lowerBoundDateTime=getDatePart(now,0);
                if(params.option.isUntilNow){
                    upperBoundDateTime=now;
                }else{
                    upperBoundDateTime=getDatePart(now,1);
                }
            }
            // Moving lower back by last units keeps any upper already set; without the current
            // part, upper becomes the start of the current unit, so only the last complete units
            // match.
            if(params.option.last>0){
                lowerBoundDateTime=getDatePart(now,-params.option.last);
                if(upperBoundDateTime==null){
                    upperBoundDateTime=getDatePart(now,0);
                }
            }
            // Next is ignored when isUntilNow. Otherwise upper is 1 + next units ahead: next = 3
            // without the current part puts lower at the next unit's start and upper four units
            // ahead, covering the three following complete units.
            if(params.option.next>0 && !params.option.isUntilNow){
                if(lowerBoundDateTime==null){
                    lowerBoundDateTime=getDatePart(now,1);
                }
                upperBoundDateTime=getDatePart(now,1+params.option.next);
            }
            if(lowerBoundDateTime!=null && upperBoundDateTime!=null){
                ExpressionBuilder lowerBound = ebf.cst(toCorrectJodaObject(lowerBoundDateTime,columnType));
                ExpressionBuilder upperBound = ebf.cst(toCorrectJodaObject(upperBoundDateTime,columnType));
                return comparableCol.gte(lowerBound).and(params.option.isUntilNow?comparableCol.lte(upperBound):comparableCol.lt(upperBound));
            }
            else{
                // Each step above sets both bounds or neither, so this is reached when the
                // effective option enables none of them.
                throw new IllegalArgumentException("Invalid option: "+params.option);
            }
        }
        return null;
    }

    /**
     * Truncates to the start of the unit named by the parameter's part and shifts by diff whole
     * units, quarters moving in steps of three months; diff -1 with DAY_OF_MONTH gives the start
     * of the previous day. Any other part throws IllegalArgumentException.
     */
    private DateTime getDatePart(DateTime compareDate, int diff) {
        switch(getTypedParameter().part){
            case YEAR:
                return new DateTime(DateTrunc.truncate(compareDate, DateTrunc.DateUnit.YEARS)).plusYears(diff);
            case QUARTER_OF_YEAR:
                return new DateTime(DateTrunc.truncate(compareDate, DateTrunc.DateUnit.QUARTERS)).plusMonths(3*diff);
            case MONTH_OF_YEAR:
                return new DateTime(DateTrunc.truncate(compareDate, DateTrunc.DateUnit.MONTHS)).plusMonths(diff);
            case WEEK_OF_YEAR:
                return new DateTime(DateTrunc.truncate(compareDate, DateTrunc.DateUnit.WEEKS)).plusWeeks(diff);
            case DAY_OF_MONTH:
                return new DateTime(DateTrunc.truncate(compareDate, DateTrunc.DateUnit.DAYS)).plusDays(diff);
            case HOUR_OF_DAY:
                return new DateTime(DateTrunc.truncate(compareDate, DateTrunc.DateUnit.HOURS)).plusHours(diff);
            default:
                throw new IllegalArgumentException("Date part in not valid: " + getTypedParameter().part);
          
        }
    }

    private FilterAndFlagOnDate.Parameter getTypedParameter(){
        return (FilterAndFlagOnDate.Parameter) getTypedParams();
    }

    /**
     * Returns null for a blank timestamp, which rangeFilter reads as an open bound. The parsed
     * value is placed in timezoneId, which also serves as the zone for text carrying no offset;
     * unparseable text throws IllegalArgumentException out of exprFor.
     */
    private static Object parseTimestampAsJodaObject(String timestamp, String timezoneId, Type columnType){
        if(StringUtils.isBlank(timestamp)){
            return null;
        }
        DateTimeFormatter tzFormatter = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.forID(timezoneId));
        DateTime dateTime = tzFormatter.parseDateTime(timestamp);
        return toCorrectJodaObject(dateTime, columnType);
    }

    /**
     * DATEONLY and DATETIMENOTZ keep only the local date or local date-time of the instant in its
     * own zone; every other type keeps the zoned instant.
     */
    private static Object toCorrectJodaObject(DateTime dateTime, Type columnType) {
        if(columnType == Type.DATEONLY){
            return dateTime.toLocalDate();
        }else if(columnType == Type.DATETIMENOTZ){
            return dateTime.toLocalDateTime();
        }else{
            return dateTime;
        }
    }

    /**
     * True for a null list, an empty list, or one holding only blank strings.
     */
    private static boolean hasOnlyEmptyValues(List<String> values){
        return values == null || values
                .stream()
                .noneMatch(StringUtils::isNotBlank);
    }
}
