/*
 * Starts one backend process for the whole class, creates project P1 and a two-row CSV dataset
 * named people in it, and then has each test export that dataset and download the result. The
 * shared helper export builds the export parameters for the requested format and posts them. It
 * reads the export id from the backend's JSON answer and polls the download URL until it answers
 * 200. The CSV test compares the downloaded text exactly, while the Excel test parses the bytes as
 * a workbook and checks two cells. Both tests depend on the static backend and the dataset that
 * start sets up.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.shaker.server.controllers.ShakerSampleTest;
import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Sheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Workbook;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.WorkbookFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A dataset exported to CSV and to Excel by the backend (started as the README starts it) and downloaded */
class DatasetExportTest {
    @TempDir
    static Path tmp;
    static BackendProcess backend;

    @BeforeAll
    static void start() throws Exception {
        // Walks up from the working directory until it finds a folder that contains 003_com.
        // getParent returns null at the filesystem root, so without such a folder the loop ends in
        // a NullPointerException.
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        String install = root.resolve("003_com/src/main").toString();
        // The backend's home sits under the JUnit temporary directory, so each run starts from an
        // empty home, and the child process gets this JVM's class path.
        backend = BackendProcess.start(tmp.resolve("home"), Map.of("DKUFEKBIN", install + "/bin/fek",
                "CLASSPATH", System.getProperty("java.class.path")));
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        // The second row's quoted value holds a comma, so both export formats have to handle
        // quoting.
        ShakerSampleTest.csvDataset(backend, tmp, "people", "name,city\nAlice,Paris\n\"Smith, Bob\",Lyon\n");
    }

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) backend.close();
    }

    static byte[] export(String format) throws Exception {
        // Only the format type varies between calls. The whole params JSON is URL-encoded because
        // it travels as a single form field.
        String params = "{\"format\":{\"type\":\"" + format + "\",\"params\":{\"style\":\"excel\",\"charset\":\"utf8\","
                + "\"separator\":\",\",\"quoteChar\":\"\\\"\",\"parseHeaderRow\":true}},\"destinationType\":\"DOWNLOAD\"}";
        JsonObject status = JsonParser.parseString(backend.post("api/datasets/export", "contextProjectKey=P1&projectKey=P1&name=people&params="
                + URLEncoder.encode(params, StandardCharsets.UTF_8)).body()).getAsJsonObject();
        HttpRequest download = HttpRequest.newBuilder(backend.uri("api/exports/download?exportId=" + status.get("exportId").getAsString())).build();
        HttpResponse<byte[]> file = backend.client.send(download, HttpResponse.BodyHandlers.ofByteArray());
        // a file format (unlike a stream) is written before it can be downloaded
        for (int i = 0; i < 300 && file.statusCode() != 200; i++) {
            // Allows up to 300 retries one second apart, so a stuck export fails the test after
            // about five minutes instead of hanging it.
            Thread.sleep(1000);
            file = backend.client.send(download, HttpResponse.BodyHandlers.ofByteArray());
        }
        // On failure the assertion message shows the last response body, decoded as UTF-8.
        assertEquals(200, file.statusCode(), new String(file.body(), StandardCharsets.UTF_8));
        return file.body();
    }

    @Test
    void toCsv() throws Exception {
        // The export must reproduce the input byte for byte, including the quotes around the value
        // with a comma and the trailing newline.
        assertEquals("name,city\nAlice,Paris\n\"Smith, Bob\",Lyon\n", new String(export("csv"), StandardCharsets.UTF_8));
    }

    @Test
    void toExcel() throws Exception {
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(export("excel")))) {
            Sheet sheet = book.getSheetAt(0);
            // Row 0 holds the header because parseHeaderRow is true. Row 2 is the second data row,
            // and its cell keeps the comma without the CSV quotes.
            assertEquals("city", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("Smith, Bob", sheet.getRow(2).getCell(0).getStringCellValue());
        }
    }
}
