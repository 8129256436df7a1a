/*
 * Builds the holidays database file offline from a directory of per-calendar .meta descriptors
 * found under DKUINSTALLDIR. main visits the descriptors in sorted name order and may refresh each
 * calendar's data file over HTTP. It then turns the file into HolidayOccurrence records, either by
 * expanding iCalendar events through extractFromICal or by reading pipe-separated lines. All
 * occurrences go to HolidaysDatabase together with the existing holidays.db, and the result is
 * written back to that file. Progress goes through logMessage, which shares one static writer with
 * main; main closes it in its finally block.
 */
package com.daltetra.dip.shaker.processors.time.ical;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClients;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.util.CompatibilityHints;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * extractFromICal is public and static and can be called without main. It logs through logMessage,
 * though, so it also needs DKUINSTALLDIR to be set.
 */
public class HolidaysDatabaseBuilder {

    static {
        // Relax ical4j so that non-conforming calendar files can still be parsed
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_OUTLOOK_COMPATIBILITY, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_NOTES_COMPATIBILITY, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_VCARD_COMPATIBILITY, true);

        // All six hints are global ical4j settings applied once when the class loads, so they are
        // in force before any CalendarBuilder in extractFromICal is created.
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_VALIDATION, true);
    }

    /**
     * JSON shape of one .meta file, filled by JSON.parseFile. source selects both the data file
     * extension and the parsing path. type and source have defaults when the JSON omits them. For
     * ICAL sources, yearFrom and yearTo are unboxed, so they must be present there.
     */
    public static class MetaFile {
        public enum Source {ICAL, MANUAL};

        String calendarId;
        String preferredTimezone;
        String url;
        String zone;
        HolidayOccurrence.Type type = HolidayOccurrence.Type.BANK;
        Integer yearFrom;
        Integer yearTo;
        String exclude;
        /**
         * replacePattern and replaceBy are parallel arrays: entry i of replaceBy replaces matches
         * of entry i of replacePattern. Both are ignored unless both are set and have equal
         * length.
         */
        String replacePattern[];
        String replaceBy[];

        Source source = Source.ICAL; // default
    }

    /**
     * Opened lazily by the first logMessage call, shared by every later call in the run, and
     * closed by main.
     */
    private static FileWriter writer;
    private static void logMessage(String msg) {
        // Because the log lives under DKUINSTALLDIR, every log call fails with a RuntimeException
        // when it is unset, including calls from extractFromICal.
        String installDir = System.getenv("DKUINSTALLDIR");
        if (StringUtils.isBlank(installDir)) {
            throw new RuntimeException("DKUINSTALLDIR is not defined");
        }

        try {
            // The first call of a run deletes any build.log left by a previous run and starts a
            // fresh one. Later calls keep writing to the open writer.
            if (writer == null) {
                File buildLog = new File(installDir, "build-resources/holidays/build.log");
                if (buildLog.exists()) {
                    DKUFileUtils.forceDelete(buildLog);
                }
                writer = new FileWriter(buildLog);
            }

            // Each message goes to stderr as well as to the log file, one message per line.
            System.err.println(msg);
            writer.write(msg);
            writer.write("\n");
        } catch (Exception e) {
            throw new RuntimeException("IO error", e);
        }
    }

    public static void main(String[] argv) throws IOException, ParserException {
        try {
            logMessage("Welcome to the Example Holidays database builder !");
            // The first logMessage call above already throws a RuntimeException when this is
            // unset. This check throws the IOException that main declares.
            String installDir = System.getenv("DKUINSTALLDIR");
            if (StringUtils.isBlank(installDir)) {
                throw new IOException("DKUINSTALLDIR is not defined");
            }

            File resources = new File(installDir, "resources");
            if (!resources.isDirectory()) {
                throw new IOException("Unable to find resources directory " + resources.getAbsolutePath());
            }
            File holidayDbFile = new File(resources, "holidays.db");

            File sourceCalendars = new File(installDir, "build-resources/holidays");
            if (!sourceCalendars.isDirectory()) {
                throw new IOException("Unable to find source ICal directory " + sourceCalendars.getAbsolutePath());
            }

            List<HolidayOccurrence> allOccurrences = new ArrayList<>();

            // list returns null when the directory cannot be read, which is treated here as no
            // files. Sorting makes the calendar processing order and the log order the same on
            // every run, whatever the file system order.
            String[] sortedFilenames = sourceCalendars.list();
            if (sortedFilenames == null) {
                sortedFilenames = new String[] {};
            }
            Arrays.sort(sortedFilenames);
            for (String metaFileName : sortedFilenames) {
                File metaFile = new File(sourceCalendars, metaFileName);
                if (!metaFile.getName().endsWith(".meta")) {
                    continue;
                }
                if (!metaFile.isFile()) {
                    continue;
                }

                MetaFile mf = JSON.parseFile(metaFile, MetaFile.class);

                String metaFileFullPath = metaFile.getAbsolutePath();
                // The data path is the .meta path with its extension swapped. For example, fr.meta
                // gives fr.ics for an ICAL source or fr.psv for a MANUAL one.
                String dataFilePath = StringUtils.removeEnd(metaFileFullPath, ".meta");
                dataFilePath += mf.source == MetaFile.Source.ICAL ? ".ics" : ".psv";
                File dataFile = new File(dataFilePath);
                File dataTmpFile = new File(dataFilePath + ".tmp");

                // A leftover .tmp from an earlier run is removed so that the size check below only
                // sees a file written by this run's download.
                if (dataTmpFile.exists()) {
                    DKUFileUtils.forceDelete(dataTmpFile);
                }

                if (!StringUtils.isBlank(mf.url)) {
                    logMessage("Try to update " + dataFile.getName() + " from " + mf.url);

                    try (CloseableHttpClient client = HttpClients.createDefault() ) {
                        HttpGet get = new HttpGet(mf.url);
                        get.addHeader("User-Agent", "curl/7.54.0");

                        try (CloseableHttpResponse resp = client.execute(get)) {
                            // The body is read before the status check so an error response's body
                            // can go into the exception. Any status above 299 throws, and since
                            // nothing catches it, the whole build stops.
                            String body = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                            if (resp.getStatusLine().getStatusCode() > 299){
                                throw new IllegalArgumentException("Failed to query, code: " + resp.getStatusLine().getStatusCode() + ", body " + body);
                            }

                            // The download lands in the .tmp file first, so a failed or empty
                            // download never overwrites the data file.
                            DKUFileUtils.writeFileUTF8(dataTmpFile, body);
                        }
                    }
                }

                // Only a non-empty download replaces the data file. Otherwise the existing file is
                // kept and parsed below, which also covers meta files with no url, though they
                // still log the warning.
                if (dataTmpFile.isFile() && dataTmpFile.length() > 0) {
                    DKUFileUtils.forceDelete(dataFile);
                    if (!dataTmpFile.renameTo(dataFile)) {
                        throw new IOException("Failed to rename " + dataTmpFile + " to " + dataFile);
                    }
                } else {
                    logMessage("Warn: Cannot download " + dataFile.getName() + " from " + mf.url + ". You might want to update this file manually.");
                }

                if (mf.source == MetaFile.Source.ICAL) {
                    logMessage("Processing ICAL " + dataFile.getName());

                    // exclude is matched with find, so the pattern only has to occur somewhere in
                    // an event summary to drop all of that event's occurrences.
                    Pattern exclude = null;
                    if (!StringUtils.isBlank(mf.exclude)) {
                        exclude = Pattern.compile(mf.exclude);
                    }
                    byte[] bytes = FileUtils.readFileToByteArray(dataFile);

                    // yearFrom and yearTo bound the window in which recurring events are expanded.
                    List<HolidayOccurrence> occurrences = extractFromICal(
                            mf.calendarId,
                            bytes,
                            new Date(mf.yearFrom - 1900, 1, 1),
                            new Date(mf.yearTo - 1900, 1, 1),
                            mf.preferredTimezone,
                            mf.type,mf.zone, exclude, mf.replacePattern, mf.replaceBy);
                    logMessage("> Imported " + occurrences.size() + " occurrences from ICAL");

                    allOccurrences.addAll(occurrences);
                } else if (mf.source == MetaFile.Source.MANUAL) {
                    logMessage("Processing PSV " + dataFile.getName());

                    List<HolidayOccurrence> occurrences = new ArrayList<>();
                    try (FileInputStream fis = new FileInputStream(dataFile);
                            InputStreamReader isr = new InputStreamReader(fis,  StandardCharsets.UTF_8);
                            BufferedReader br = new BufferedReader(isr)) {

                        String line;
                        // Reading stops at the first blank line, so any lines after it are
                        // ignored.
                        while ((line = br.readLine()) != null) {
                            if (StringUtils.isBlank(line)) {
                                break;
                            }

                            if (line.startsWith("#")) {
                                continue; // comment
                            }
                            // Each data line holds five pipe-separated fields: from, to, a
                            // HolidayOccurrence.Type constant name, zone and name. A line with
                            // fewer fields, a non-integer day or an unknown type name throws and
                            // stops the build.
                            String[] splitted = line.split("\\|");
                            int from = Integer.parseInt(splitted[0]);
                            int to = Integer.parseInt(splitted[1]);
                            HolidayOccurrence.Type type = HolidayOccurrence.Type.valueOf(splitted[2]);
                            String zone = splitted[3];
                            String name = splitted[4];
                            // from and to are compared as plain integers, so a row whose end is
                            // not strictly after its start is logged and skipped.
                            if (from >= to) {
                                logMessage("Warn: unable to insert event because duration <= 1day: [" + from + "->" + to + "] " + name);
                                continue;
                            }

                            HolidayOccurrence occurrence = new HolidayOccurrence(
                                    name,
                                    mf.calendarId,
                                    from,
                                    to,
                                    mf.preferredTimezone,
                                    type,
                                    zone);
                            occurrences.add(occurrence);
                        }
                    }

                    logMessage("> Imported " + occurrences.size() + " manually crafted holiday occurrences");

                    allOccurrences.addAll(occurrences);
                } else {
                    logMessage("Error: Unknown source");
                }
            }

            // The existing db file is passed along with this run's occurrences. The returned
            // database is listed and then saved over the same file.
            HolidaysDatabase db = HolidaysDatabase.updatePreviousHolidaysDatabase(holidayDbFile, allOccurrences);
            logMessage("Generated calendars:");
            for (String c: db.listAvailableCalendars()) {
                logMessage("  - " + c);
            }
            // The total counts the occurrences collected in this run, not what the database held
            // before.
            logMessage("Total: " + allOccurrences.size() + " entries");

            db.saveToFile(holidayDbFile);
        } finally {
            // writer stays null if no message was ever logged, for example when DKUINSTALLDIR is
            // unset and the first logMessage call threw.
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Parses the calendar bytes and expands each VEVENT's recurrences inside the from–to window.
     * It returns one HolidayOccurrence per occurrence, carrying calendarId, preferredTimezone,
     * type and zone unchanged. Events with no summary, or whose summary matches exclude,
     * contribute nothing.
     */
    public static List<HolidayOccurrence> extractFromICal(
            String calendarId,
            byte[] bytes,
            Date from,
            Date to,
            String preferredTimezone,
            HolidayOccurrence.Type type,
            String zone,
            Pattern exclude,
            String[] replacePattern,
            String[] replaceBy) throws IOException, ParserException {

        CalendarBuilder builder = new CalendarBuilder();
        Calendar cal = builder.build(new ByteArrayInputStream(bytes));

        // calculateRecurrenceSet below is limited to this Period, so occurrences outside the
        // window are not produced.
        Period period = new Period(new DateTime(from), new DateTime(to));
        List<HolidayOccurrence> entries = new ArrayList<>();

        for (Object o : cal.getComponents("VEVENT")) {
            VEvent vEvent = (VEvent) o;

            Summary summary = vEvent.getSummary();
            if (summary == null) {
                continue;
            }
            String summaryValue = summary.getValue();

            if (exclude != null && exclude.matcher(summaryValue).find()) {
                logMessage("Info: excluded all occurrences of \"" + summaryValue + "\"");
                continue;
            }

            // rename
            if (replacePattern != null && replaceBy != null && replacePattern.length == replaceBy.length) {
                for (int i = 0; i < replacePattern.length; i++) {
                    Pattern pt = Pattern.compile(replacePattern[i]);
                    String newVal = pt.matcher(summaryValue).replaceAll(replaceBy[i]);
                    if (!newVal.equals(summaryValue)) {
                        logMessage("Renamed \"" + summaryValue + "\" -> \"" + newVal + "\"");
                        summaryValue = newVal;
                        break;
                    }
                }
            }
            // Trimming runs after renaming, so surrounding spaces left by a replacement are still
            // removed.
            summaryValue = summaryValue.trim();

            if (summary != null) {
                PeriodList periods = vEvent.calculateRecurrenceSet(period);
                for (Object po : periods) {
                    Period p = (Period) po;
                    Date dateEnd = p.getEnd();
                    Date dateStart = p.getStart();
                    
                    boolean logFixed = false;
                    // An occurrence that starts and ends on the same calendar day gets one day
                    // added to its end. For example, start and end both on day D become D to D+1,
                    // so single-day events pass the dayFrom >= dayTo check below.
                    if (dateEnd.getYear() == dateStart.getYear()
                            && dateEnd.getDate() == dateStart.getDate()
                            && dateEnd.getMonth() == dateStart.getMonth()) {
                        logFixed = true;
                        dateEnd = org.apache.commons.lang.time.DateUtils.addDays(dateEnd, 1);
                    }

                    // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1
                    // before packing into HolidayOccurrence's integer day form.
                    int dayFrom = HolidayOccurrence.packDate(dateStart.getYear() + 1900, dateStart.getMonth() + 1, dateStart.getDate());
                    int dayTo = HolidayOccurrence.packDate(dateEnd.getYear() + 1900, dateEnd.getMonth() + 1, dateEnd.getDate());

                    if (logFixed) {
                        logMessage("Info: event because duration was <= 1day but the issue bas been automatically fixed: [" + dayFrom + "->" + dayTo + "] " + summaryValue);
                    }

                    // Any occurrence that still does not end strictly after its start, such as one
                    // whose end precedes its start, is logged and dropped.
                    if (dayFrom >= dayTo) {
                        logMessage("Warn: unable to insert event because duration <= 1day: [" + dayFrom + "->" + dayTo + "] " + summaryValue);
                        continue;
                    }

                    HolidayOccurrence eventOccurrence = new HolidayOccurrence(summaryValue, calendarId, dayFrom, dayTo, preferredTimezone, type, zone);
                    entries.add(eventOccurrence);
                }
            }
        }

        return entries;
    }


}
