package com.daltetra.dip.partitioning;

import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * A dimension whose values are periods of time (years, months, days or hours, in UTC). Value ids
 * are "YYYY", "YYYY-MM", "YYYY-MM-DD" or "YYYY-MM-DD-HH".
 */
public class TimeDimension extends Dimension {

    public enum Period {
        YEAR("Y"),
        MONTH("M"),
        DAY("D"),
        HOUR("H");

        private final String letter;

        Period(String letter) {
            this.letter = letter;
        }

        /** The token of this period in a file path pattern, for example "%M". */
        public String pattern() {
            return "%" + letter;
        }

        /** A regex matching the token and its variants "%_M" (no padding) and "%0M" (padded). */
        public String patternPattern() {
            return "%[_0]?" + letter;
        }

        /** Case-insensitive name of the period, for example "DAY" or "day". */
        public static Period parse(String s) {
            return Period.valueOf(Preconditions.checkNotNull(s, "No period").trim().toUpperCase());
        }

        int calendarField() {
            switch (this) {
                case YEAR: return Calendar.YEAR;
                case MONTH: return Calendar.MONTH;
                case DAY: return Calendar.DAY_OF_MONTH;
                default: return Calendar.HOUR_OF_DAY;
            }
        }
    }

    public Period mappedPeriod;

    /** Whether the values of this dimension have a year: always */
    public boolean hasYear() {
        return true;
    }

    /** Whether the values of this dimension have a month: at MONTH level or finer */
    public boolean hasMonth() {
        return mappedPeriod.compareTo(Period.MONTH) >= 0;
    }

    /** Whether the values of this dimension have a day: at DAY or HOUR level */
    public boolean hasDay() {
        return mappedPeriod.compareTo(Period.DAY) >= 0;
    }

    /** Whether the values of this dimension have an hour: at HOUR level */
    public boolean hasHour() {
        return mappedPeriod == Period.HOUR;
    }

    public TimeDimension(String name, Period mappedPeriod) {
        super(name);
        this.mappedPeriod = Preconditions.checkNotNull(mappedPeriod);
    }

    @Override
    public String getType() {
        return "time";
    }

    @Override
    public DimensionValue getValueFromId(String id) {
        return TimeDimensionValue.parse(this, id);
    }

    public TimeDimensionValue getValueFromDate(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        return new TimeDimensionValue(this).withCal(cal);
    }

    /**
     * A pattern is a value id, "CURRENT_&lt;PERIOD&gt;" for the period holding now (UTC), or an
     * inclusive range "from/to" of two of those, which gives every period in between.
     */
    @Override
    public List<DimensionValue> getValuesFromPattern(String pattern) {
        List<DimensionValue> ret = new ArrayList<>();
        int slash = pattern.indexOf('/');
        if (slash < 0) {
            ret.add(resolveSingle(pattern));
            return ret;
        }
        TimeDimensionValue from = resolveSingle(pattern.substring(0, slash));
        TimeDimensionValue to = resolveSingle(pattern.substring(slash + 1));
        long toMs = to.getCalendar().getTimeInMillis();
        for (TimeDimensionValue cur = from; cur.getCalendar().getTimeInMillis() <= toMs; cur = cur.nextPeriod()) {
            ret.add(cur);
        }
        return ret;
    }

    private TimeDimensionValue resolveSingle(String s) {
        s = s.trim();
        if (s.equalsIgnoreCase("CURRENT_" + mappedPeriod.name())) {
            return getValueFromDate(new Date());
        }
        return TimeDimensionValue.parse(this, s);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TimeDimension)) {
            return false;
        }
        TimeDimension o = (TimeDimension) other;
        return name.equals(o.name) && mappedPeriod == o.mappedPeriod;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, mappedPeriod);
    }

    @Override
    public String toString() {
        return "<TimeDimension " + name + " " + mappedPeriod + ">";
    }

    public static JsonObject serialize(TimeDimension dimension) {
        JsonObject json = new JsonObject();
        json.addProperty("name", dimension.getName());
        JsonObject params = new JsonObject();
        params.addProperty("period", dimension.mappedPeriod.name());
        json.add("params", params);
        return json;
    }

    public static TimeDimension deserialize(JsonObject json) {
        String period = json.getAsJsonObject("params").get("period").getAsString();
        return new TimeDimension(json.get("name").getAsString(), Period.parse(period));
    }
}
