package com.daltetra.dip.shaker.processors.time.ical;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * The holidays of each calendar, searchable by day or by period. Stored as UTF-8 text, one
 * occurrence a line: calendarId|dayFrom|dayTo|TYPE|zone|preferredTimezone|name, days as
 * yyyyMMdd and dayTo excluded.
 */
public class HolidaysDatabase {
    private final Map<String, List<HolidayOccurrence>> byCalendar = new TreeMap<>();
    private final Map<String, IntervalTree<HolidayOccurrence, Integer>> trees = new TreeMap<>();

    public HolidaysDatabase(List<HolidayOccurrence> occurrences) {
        for (HolidayOccurrence o : occurrences) {
            byCalendar.computeIfAbsent(o.calendarId, k -> new ArrayList<>()).add(o);
        }
        for (Map.Entry<String, List<HolidayOccurrence>> e : byCalendar.entrySet()) {
            trees.put(e.getKey(), new IntervalTree<>(e.getValue()));
        }
    }

    /**
     * The database of the previous file (if any) where the calendars of the new occurrences are
     * replaced by them; the other calendars are kept.
     */
    public static HolidaysDatabase updatePreviousHolidaysDatabase(File previous, List<HolidayOccurrence> occurrences) throws IOException {
        Set<String> updated = new HashSet<>();
        for (HolidayOccurrence o : occurrences) {
            updated.add(o.calendarId);
        }
        List<HolidayOccurrence> all = new ArrayList<>();
        if (previous.isFile()) {
            for (HolidayOccurrence o : loadFromFile(previous).listAll()) {
                if (!updated.contains(o.calendarId)) {
                    all.add(o);
                }
            }
        }
        all.addAll(occurrences);
        return new HolidaysDatabase(all);
    }

    public List<String> listAvailableCalendars() {
        return new ArrayList<>(byCalendar.keySet());
    }

    private List<HolidayOccurrence> listAll() {
        List<HolidayOccurrence> ret = new ArrayList<>();
        byCalendar.values().forEach(ret::addAll);
        return ret;
    }

    public static HolidaysDatabase loadFromFile(File file) throws IOException {
        List<HolidayOccurrence> occurrences = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                String[] f = line.split("\\|", 7);
                occurrences.add(new HolidayOccurrence(f[6], f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[5],
                        HolidayOccurrence.Type.valueOf(f[3]), f[4]));
            }
        }
        return new HolidaysDatabase(occurrences);
    }

    public void saveToFile(File file) throws IOException {
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (HolidayOccurrence o : listAll()) {
                w.write(String.join("|", o.calendarId, String.valueOf(o.dayFrom), String.valueOf(o.dayTo), o.type.name(),
                        o.zone, o.preferredTimezone, o.eventName.replace('\n', ' ')));
                w.write("\n");
            }
        }
    }

    /** The preferred timezone of the calendar, UTC when it has none. */
    DateTimeZone getPreferredTimezone(String calendarId) {
        List<HolidayOccurrence> l = byCalendar.get(calendarId);
        if (l == null || l.isEmpty() || StringUtils.isBlank(l.get(0).preferredTimezone)) {
            return DateTimeZone.UTC;
        }
        return DateTimeZone.forID(l.get(0).preferredTimezone);
    }

    /** The occurrences of the calendar that cover the day of the instant, in the calendar's timezone. */
    public List<HolidayOccurrence> searchForDay(DateTime dt, String calendarId) {
        DateTime local = dt.withZone(getPreferredTimezone(calendarId));
        return searchForDay(local.getYear(), local.getMonthOfYear(), local.getDayOfMonth(), calendarId);
    }

    public List<HolidayOccurrence> searchForDay(int year, int month, int day, String calendarId) {
        int d = HolidayOccurrence.packDate(year, month, day);
        return search(d, d, calendarId);
    }

    /** The occurrences of the calendar that cover a day of the period, both ends included, in the calendar's timezone. */
    public List<HolidayOccurrence> searchForPeriod(DateTime from, DateTime to, String calendarId) {
        DateTimeZone tz = getPreferredTimezone(calendarId);
        DateTime f = from.withZone(tz);
        DateTime t = to.withZone(tz);
        return searchForPeriod(f.getYear(), f.getMonthOfYear(), f.getDayOfMonth(), t.getYear(), t.getMonthOfYear(), t.getDayOfMonth(), calendarId);
    }

    public List<HolidayOccurrence> searchForPeriod(int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay, String calendarId) {
        return search(HolidayOccurrence.packDate(fromYear, fromMonth, fromDay), HolidayOccurrence.packDate(toYear, toMonth, toDay), calendarId);
    }

    private List<HolidayOccurrence> search(int from, int to, String calendarId) {
        IntervalTree<HolidayOccurrence, Integer> tree = calendarId == null ? null : trees.get(calendarId);
        return tree == null ? Collections.emptyList() : tree.search(from, to);
    }
}
