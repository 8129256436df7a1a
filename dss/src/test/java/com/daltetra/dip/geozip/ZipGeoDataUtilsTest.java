/*
 * Writes a small gzipped geonames zip code table and runs ZipGeoDataUtils over the test folder as
 * its own process to build the zip data. It then loads that data with a gzipped countries table
 * and checks lookups. getData reads both the countries file and the same resource folder that the
 * tool was given.
 */
package com.daltetra.dip.geozip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daltetra.dip.testutil.ChildJvm;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tool turns a geonames zip code file into zipcodes.avro, which the zip geocoding then looks up. */
public class ZipGeoDataUtilsTest {
    @TempDir
    Path dir;

    /**
     * Writes the content as UTF-8 through gzip, and closes the stream so that the gzip trailer
     * gets written.
     */
    private static void gzip(Path file, String content) throws Exception {
        try (OutputStream os = new GZIPOutputStream(Files.newOutputStream(file))) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void buildsTheZipFileAndLooksUpCountryAndZip() throws Exception {
        Path resource = Files.createDirectories(dir.resolve("resource"));
        // The table is tab separated with a header row. Going by the header, the tenth and
        // eleventh columns are latitude and longitude, and the Paris row leaves the eleventh
        // column empty.
        gzip(resource.resolve("geonames-zipcodes.csv.gz"),
                "iso\tzip\tcity\tstate\ta\tb\tc\td\te\tlat\tlon\n"
                + "GB\tB10\tBirmingham\tEngland\t\t\t\t\t\t52.47\t-1.85\n"
                + "LU\tL-1234\tLuxembourg\t\t\t\t\t\t\t49.6\t6.1\n"
                + "FR\t75001\tParis\t\t\t\t\t\t\t48.86\t\n");
        // A non-zero exit fails the test, with the child's output as the message.
        ChildJvm run = ChildJvm.run(dir.toFile(), Map.of(), 120, ZipGeoDataUtils.class.getName());
        assertEquals(0, run.process.exitValue(), run.output());

        Path countries = dir.resolve("countries.tsv.gz");
        // The lookups below name countries as they appear in the fifth column, not by their codes.
        gzip(countries, "iso2\tiso3\tnum\tfips\tname\n"
                + "GB\tGBR\t826\tUK\tUnited Kingdom\n"
                + "LU\tLUX\t442\tLU\tLuxembourg\n"
                + "FR\tFRA\t250\tFR\tFrance\n");
        ZipGeoDataUtils.ZipGeoData data = ZipGeoDataUtils.getData(countries.toFile(), resource.toFile());

        // A lowercase country name and the full postcode B10 0AB still find the B10 row.
        GenericRecord birmingham = data.lookup("united kingdom", "B10 0AB");
        assertEquals(52.47, (Double) birmingham.get("lat"), 1e-9);
        assertEquals(-1.85, (Double) birmingham.get("lon"), 1e-9);
        // The postcode 1234 finds the row stored as L-1234.
        assertEquals(6.1, (Double) data.lookup("Luxembourg", "1234").get("lon"), 1e-9);
        // the row without a longitude was dropped, and an unknown country finds nothing
        assertNull(data.lookup("France", "75001"));
        assertNull(data.lookup("Atlantis", "B10"));
    }
}
