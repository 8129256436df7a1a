package com.daltetra.dip.shaker.processors.time.ical;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The holidays and weekends databases shared by the processors of the process (loaded once from
 * the install's resource files), and the helpers that turn found occurrences into flags, reasons
 * and zones.
 */
public class HolidaysExtractionHelper {

    public static HolidaysDatabase holidaysDatabase;
    public static WeekendsDatabase weekendDatabase;
    private static CachedDB cachedDB;

    /** Holidays and weekends of a day, searched together. */
    public static class CachedDB {
        public List<HolidayOccurrence> searchForDay(DateTime dt, String calendarId) {
            List<HolidayOccurrence> ret = new ArrayList<>(holidaysDatabase.searchForDay(dt, calendarId));
            ret.addAll(weekendDatabase.searchForDay(dt, calendarId));
            return ret;
        }

        public List<HolidayOccurrence> searchForDay(int year, int month, int day, String calendarId) {
            List<HolidayOccurrence> ret = new ArrayList<>(holidaysDatabase.searchForDay(year, month, day, calendarId));
            ret.addAll(weekendDatabase.searchForDay(year, month, day, calendarId));
            return ret;
        }
    }

    public static class SearchResult {
        public boolean isBankHoliday;
        public boolean isSchoolHoliday;
        public boolean isWeekend;
        public List<String> bankHolidayReasons = new ArrayList<>();
        public List<String> schoolHolidayReasons = new ArrayList<>();
        public List<String> zones = new ArrayList<>();
    }

    /** Loads both databases on the first call; later calls keep them. */
    public static synchronized void loadSharedDatabase(File weekendsDBFile, File holidaysDBFile) {
        if (cachedDB != null) {
            return;
        }
        try {
            holidaysDatabase = HolidaysDatabase.loadFromFile(holidaysDBFile);
            weekendDatabase = WeekendsDatabase.loadFromFile(weekendsDBFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load the holidays databases", e);
        }
        cachedDB = new CachedDB();
    }

    public static CachedDB getCachedDB() {
        return cachedDB;
    }

    /**
     * Flags, reasons (event names) and zones of the occurrences of the requested types; reasons
     * and zones are only gathered when asked for.
     */
    public static SearchResult handleOccurences(List<HolidayOccurrence> occurrences, boolean flagSchoolHolidays, boolean flagBankHolidays,
                                                boolean flagWeekends, boolean extractReasons, boolean extractZones) {
        SearchResult result = new SearchResult();
        TreeSet<String> zones = new TreeSet<>();
        for (HolidayOccurrence o : occurrences) {
            boolean counted = false;
            if (o.type == HolidayOccurrence.Type.BANK && flagBankHolidays) {
                result.isBankHoliday = true;
                if (extractReasons && !result.bankHolidayReasons.contains(o.eventName)) {
                    result.bankHolidayReasons.add(o.eventName);
                }
                counted = true;
            } else if (o.type == HolidayOccurrence.Type.SCHOOL && flagSchoolHolidays) {
                result.isSchoolHoliday = true;
                if (extractReasons && !result.schoolHolidayReasons.contains(o.eventName)) {
                    result.schoolHolidayReasons.add(o.eventName);
                }
                counted = true;
            } else if (o.type == HolidayOccurrence.Type.WEEKEND && flagWeekends) {
                result.isWeekend = true;
            }
            if (counted && extractZones && !o.zone.isEmpty()) {
                zones.add(o.zone);
            }
        }
        result.zones.addAll(zones);
        return result;
    }

    /** The values as a JSON array. */
    public static String jsonify(Collection<String> values) {
        return JSON.json(values);
    }
}
