/*
 * Serves one calendar over local HTTP on a free port and writes two sources under
 * build-resources/holidays: a downloaded calendar whose local copy is stale, and a manual one in
 * pipe-separated form. It then runs the builder's main in a child JVM pointed at the folder by
 * DKUINSTALLDIR. Finally it loads resources/holidays.db and looks up days from both calendars.
 */
package com.daltetra.dip.shaker.processors.time.ical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.testutil.ChildJvm;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The builder refreshes each calendar from its URL, adds the hand-written ones, and merges them into resources/holidays.db. */
public class HolidaysDatabaseBuilderTest {
    @TempDir
    Path installDir;

    @Test
    public void buildsTheDatabaseFromDownloadedAndManualCalendars() throws Exception {
        // One all-day event ends the day after it starts and recurs yearly, so it yields one day
        // in each year of the meta's range.
        byte[] ics = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:1@test\r\nDTSTART;VALUE=DATE:20240704\r\n"
                + "DTEND;VALUE=DATE:20240705\r\nSUMMARY:Founders Day\r\nRRULE:FREQ=YEARLY\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back to build the meta's URL.
        HttpServer calendars = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        calendars.createContext("/xx.ics", ex -> {
            // The declared length is the byte count, so the body is sent in full and then closed.
            ex.sendResponseHeaders(200, ics.length);
            ex.getResponseBody().write(ics);
            ex.close();
        });
        calendars.start();
        try {
            Files.createDirectories(installDir.resolve("resources"));
            Path sources = Files.createDirectories(installDir.resolve("build-resources/holidays"));
            Files.writeString(sources.resolve("xx.meta"), "{\"calendarId\": \"XX\", \"preferredTimezone\": \"UTC\", \"url\": \"http://127.0.0.1:"
                    + calendars.getAddress().getPort() + "/xx.ics\", \"yearFrom\": 2024, \"yearTo\": 2026}");
            Files.writeString(sources.resolve("xx.ics"), "stale");
            Files.writeString(sources.resolve("yy.meta"), "{\"calendarId\": \"YY\", \"preferredTimezone\": \"UTC\", \"source\": \"MANUAL\"}");
            // The first line is a comment and one line is blank; the last row has an empty zone.
            Files.writeString(sources.resolve("yy.psv"), "# from|to|type|zone|name\n20250101|20250102|BANK|north|New Year\n\n20250501|20250502|BANK||ignored\n");

            ChildJvm run = ChildJvm.run(null, Map.of("DKUINSTALLDIR", installDir.toString()), 120, HolidaysDatabaseBuilder.class.getName());
            assertEquals(0, run.process.exitValue(), run.output());
            assertTrue(run.output().contains("Total: 3 entries"), run.output());
            assertTrue(Files.readString(sources.resolve("xx.ics")).contains("Founders Day"));

            HolidaysDatabase db = HolidaysDatabase.loadFromFile(installDir.resolve("resources/holidays.db").toFile());
            assertEquals("Founders Day", db.searchForDay(2025, 7, 4, "XX").get(0).eventName);
            // The day after the event has no entry, so the event's end date counts as exclusive.
            assertEquals(0, db.searchForDay(2025, 7, 5, "XX").size());
            assertEquals("north", db.searchForDay(2025, 1, 1, "YY").get(0).zone);
            // The row with an empty zone adds nothing on its day.
            assertEquals(0, db.searchForDay(2025, 5, 1, "YY").size());
        } finally {
            // Stopped in finally, so the server does not outlive a failed assertion.
            calendars.stop(0);
        }
    }
}
