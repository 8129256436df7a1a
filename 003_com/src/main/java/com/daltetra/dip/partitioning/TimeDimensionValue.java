package com.daltetra.dip.partitioning;

import com.daltetra.dip.partitioning.TimeDimension.Period;
import com.daltetra.dip.utils.ErrorContext;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A value of a time dimension: the fields down to the dimension's period are set (month, day and
 * hour are 1-based, 1-based and 0-23). The period starts at the given instant in UTC.
 */
public class TimeDimensionValue extends DimensionValue {

    private final TimeDimension dimension;
    private int year;
    private int month = 1;
    private int day = 1;
    private int hour = 0;

    public TimeDimensionValue(TimeDimension dimension) {
        this.dimension = dimension;
    }

    public TimeDimensionValue(TimeDimension dimension, int year) {
        this(dimension);
        this.year = year;
    }

    public TimeDimensionValue(TimeDimension dimension, int year, int month) {
        this(dimension, year);
        this.month = month;
    }

    public TimeDimensionValue(TimeDimension dimension, int year, int month, int day) {
        this(dimension, year, month);
        this.day = day;
    }

    public TimeDimensionValue(TimeDimension dimension, int year, int month, int day, int hour) {
        this(dimension, year, month, day);
        this.hour = hour;
    }

    private static final Pattern ID_PATTERN = Pattern.compile("^([0-9]{4})(?:-([0-9]{1,2})(?:-([0-9]{1,2})(?:-([0-9]{1,2}))?)?)?$");

    /** Reads an id of the dimension's period, for example "2024-03-05" for a DAY dimension. */
    public static TimeDimensionValue parse(TimeDimension dimension, String id) {
        Matcher m = ID_PATTERN.matcher(id == null ? "" : id.trim());
        int expectedParts = dimension.mappedPeriod.ordinal() + 1;
        if (!m.matches() || m.group(expectedParts) == null || (expectedParts < 4 && m.group(expectedParts + 1) != null)) {
            throw ErrorContext.iae("Invalid partition id '" + id + "' for a time dimension by " + dimension.mappedPeriod);
        }
        TimeDimensionValue v = new TimeDimensionValue(dimension, Integer.parseInt(m.group(1)));
        if (expectedParts > 1) v.month = Integer.parseInt(m.group(2));
        if (expectedParts > 2) v.day = Integer.parseInt(m.group(3));
        if (expectedParts > 3) v.hour = Integer.parseInt(m.group(4));
        return v;
    }

    public TimeDimension getDimension() {
        return dimension;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    /** Takes the fields of the calendar, in its own time zone, down to the dimension's period. */
    public TimeDimensionValue withCal(Calendar src) {
        Period period = dimension.mappedPeriod;
        year = src.get(Calendar.YEAR);
        month = period.compareTo(Period.MONTH) >= 0 ? src.get(Calendar.MONTH) + 1 : 1;
        day = period.compareTo(Period.DAY) >= 0 ? src.get(Calendar.DAY_OF_MONTH) : 1;
        hour = period == Period.HOUR ? src.get(Calendar.HOUR_OF_DAY) : 0;
        return this;
    }

    /** The start of the period, in UTC. */
    public Calendar getCalendar() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, month - 1, day, hour, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** The start of the period, in UTC (the same as getCalendar). */
    public Calendar getUTCCalendar() {
        return getCalendar();
    }

    /** The day the period starts. */
    public LocalDate getLocalDate() {
        return LocalDate.of(year, month, day);
    }

    /**
     * The field of one period as it appears in paths ("2024" for YEAR, "03" for MONTH); null for
     * a period finer than the one of the dimension.
     */
    public String getPeriodValue(Period period) {
        if (period.compareTo(dimension.mappedPeriod) > 0) {
            return null;
        }
        switch (period) {
            case YEAR:
                return String.format("%04d", year);
            case MONTH:
                return String.format("%02d", month);
            case DAY:
                return String.format("%02d", day);
            default:
                return String.format("%02d", hour);
        }
    }

    /** The value of the following period of the same dimension. */
    public TimeDimensionValue nextPeriod() {
        Calendar cal = getCalendar();
        cal.add(dimension.mappedPeriod.calendarField(), 1);
        return new TimeDimensionValue(dimension).withCal(cal);
    }

    /**
     * Replaces the tokens of the periods this value holds: "%Y" by the year, "%M", "%D", "%H" and
     * their "%0" forms by two digits, their "%_" forms by the unpadded number.
     */
    public String resolvePattern(String pattern) {
        String ret = pattern.replace("%Y", String.format("%04d", year))
                .replace("%_Y", String.valueOf(year)).replace("%0Y", String.format("%04d", year));
        Period period = dimension.mappedPeriod;
        if (period.compareTo(Period.MONTH) >= 0) ret = resolveToken(ret, "M", month);
        if (period.compareTo(Period.DAY) >= 0) ret = resolveToken(ret, "D", day);
        if (period == Period.HOUR) ret = resolveToken(ret, "H", hour);
        return ret;
    }

    private static String resolveToken(String s, String letter, int value) {
        String padded = String.format("%02d", value);
        return s.replace("%_" + letter, String.valueOf(value)).replace("%0" + letter, padded).replace("%" + letter, padded);
    }

    @Override
    public DimensionValue copy() {
        return new TimeDimensionValue(dimension, year, month, day, hour);
    }

    @Override
    public String id() {
        switch (dimension.mappedPeriod) {
            case YEAR:
                return String.format("%04d", year);
            case MONTH:
                return String.format("%04d-%02d", year, month);
            case DAY:
                return String.format("%04d-%02d-%02d", year, month, day);
            default:
                return String.format("%04d-%02d-%02d-%02d", year, month, day, hour);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TimeDimensionValue)) {
            return false;
        }
        TimeDimensionValue o = (TimeDimensionValue) other;
        return dimension.mappedPeriod == o.dimension.mappedPeriod && id().equals(o.id());
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension.mappedPeriod, id());
    }

    @Override
    public String toString() {
        return "<TDV " + id() + ">";
    }
}
