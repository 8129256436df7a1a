/*
 * Extends DateFormatSymbols with getters that return one month, weekday, era or AM/PM name by
 * index. Both constructors copy the inherited name arrays into fields once, and every getter reads
 * those fields.
 */
package com.daltetra.dip.input.formats.parquet.datetime;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateFormatSymbolsEx extends DateFormatSymbols {
    String[] _months;
    String[] _shortMonths;
    String[] _weekdays;
    String[] _shortWeekdays;
    String[] _eras;
    String[] _ampms;

    public DateFormatSymbolsEx() {
        super();
        afterInit();
    }

    public DateFormatSymbolsEx(Locale locale) {
        super(locale);
        afterInit();
    }

    /**
     * Both constructors call this after super() has loaded the locale data. Setters inherited from
     * DateFormatSymbols are not overridden, so later setter calls do not update these fields.
     */
    protected void afterInit() {
        _months = this.getMonths();
        _shortMonths = this.getShortMonths();
        _weekdays = this.getWeekdays();
        _shortWeekdays = this.getShortWeekdays();
        _eras = this.getEras();
        _ampms = this.getAmPmStrings();
    }

    /**
     * Indexed like Calendar.MONTH, so Calendar.JANUARY (0) selects the first entry.
     */
    public String getMonth(int month) {
        return _months[month];
    }

    public String getShortMonth(int month) {
        return _shortMonths[month];
    }

    /**
     * Indexed by Calendar.SUNDAY through Calendar.SATURDAY (1 to 7); entry 0 of the inherited
     * weekday array is empty.
     */
    public String getWeekday(int weekday) {
        return _weekdays[weekday];
    }

    public String getShortWeekday(int weekday) {
        return _shortWeekdays[weekday];
    }

    public String getBcEra() {
        return _eras[GregorianCalendar.BC];
    }

    public String getAdEra() {
        return _eras[GregorianCalendar.AD];
    }

    public String getAM() {
        return _ampms[Calendar.AM];
    }

    public String getPM() {
        return _ampms[Calendar.PM];
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares these cached array references with
     * the original.
     */
    @Override
    public Object clone() {
        DateFormatSymbolsEx dfes = (DateFormatSymbolsEx) super.clone();
        return dfes;
    }
}
