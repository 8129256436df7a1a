package com.daltetra.dip.shaker.processors.time.ical;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The weekend days of each calendar. Read from UTF-8 text, one calendar a line:
 * calendarId|preferredTimezone|DAY,DAY (day names as in java.time.DayOfWeek), '#' starting a
 * comment. Searches give one WEEKEND occurrence per weekend day.
 */
public class WeekendsDatabase {
    private final Map<String, Set<DayOfWeek>> weekendDays = new HashMap<>();
    private final Map<String, String> timezones = new HashMap<>();

    public static WeekendsDatabase loadFromFile(File file) throws IOException {
        WeekendsDatabase db = new WeekendsDatabase();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (StringUtils.isBlank(line) || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|");
                Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
                for (String d : f[2].split(",")) {
                    days.add(DayOfWeek.valueOf(d.trim()));
                }
                db.weekendDays.put(f[0].trim(), days);
                db.timezones.put(f[0].trim(), f[1].trim());
            }
        }
        return db;
    }

    private DateTimeZone getPreferredTimezone(String calendarId) {
        String tz = timezones.get(calendarId);
        return StringUtils.isBlank(tz) ? DateTimeZone.UTC : DateTimeZone.forID(tz);
    }

    /** The weekend days among the given number of days from the day of the instant, in the calendar's timezone. */
    public List<HolidayOccurrence> searchForPeriod(DateTime from, int days, String calendarId) {
        DateTime local = from.withZone(getPreferredTimezone(calendarId));
        return searchForPeriod(local.getYear(), local.getMonthOfYear(), local.getDayOfMonth(), days, calendarId);
    }

    /**
     * The weekend days among 'days' days counted from the given day: that day and the days after
     * it for a positive count, the days before it for a negative one.
     */
    public List<HolidayOccurrence> searchForPeriod(int year, int month, int day, int days, String calendarId) {
        LocalDate start = LocalDate.of(year, month, day);
        return days >= 0 ? search(start, start.plusDays(days - 1L), calendarId) : search(start.plusDays(days), start.minusDays(1), calendarId);
    }

    public List<HolidayOccurrence> searchForDay(DateTime dt, String calendarId) {
        return searchForPeriod(dt, 1, calendarId);
    }

    public List<HolidayOccurrence> searchForDay(int year, int month, int day, String calendarId) {
        return searchForPeriod(year, month, day, 1, calendarId);
    }

    private List<HolidayOccurrence> search(LocalDate first, LocalDate last, String calendarId) {
        List<HolidayOccurrence> ret = new ArrayList<>();
        Set<DayOfWeek> days = calendarId == null ? null : weekendDays.get(calendarId);
        if (days == null) {
            return ret;
        }
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) {
            if (days.contains(d.getDayOfWeek())) {
                LocalDate next = d.plusDays(1);
                ret.add(new HolidayOccurrence("Weekend", calendarId,
                        HolidayOccurrence.packDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth()),
                        HolidayOccurrence.packDate(next.getYear(), next.getMonthValue(), next.getDayOfMonth()),
                        timezones.get(calendarId), HolidayOccurrence.Type.WEEKEND, ""));
            }
        }
        return ret;
    }
}
