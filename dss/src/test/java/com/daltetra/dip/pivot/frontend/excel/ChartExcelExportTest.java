/*
 * Runs a backend process in a temporary home and creates a project and a CSV dataset through it,
 * then asks it for a pivot response. That response is posted with a chart definition to the export
 * route, and the workbook is downloaded by the returned id and its cells are checked with POI.
 * Every call goes to the one backend, whose state carries the project, the dataset and the export
 * from one step to the next.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.shaker.server.controllers.ShakerSampleTest;
import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFSheet;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

/**
 * A chart's pivot, computed by the backend (started as the README starts it) on a dataset of the test's own, exported
 * to Excel the way the charts editor does it: the pivot response and the chart go to excel-export, the file comes
 * from excel-download.
 */
class ChartExcelExportTest {
    /**
     * Form fields must be URL-encoded, since the JSON values contain characters such as &, = and
     * braces.
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    void aPivotTableIsExportedToExcelWithItsAggregates(@TempDir Path tmp) throws Exception {
        // Walks up from the working directory to the first directory holding 003_com; if none
        // does, getParent reaches null and the loop throws a NullPointerException.
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        // The pivot is computed in the future kernel, started through the install's launcher.
        try (BackendProcess backend = BackendProcess.start(tmp.resolve("home"), Map.of("DKUFEKBIN",
                root.resolve("003_com/src/main/bin/fek").toString(), "CLASSPATH", System.getProperty("java.class.path")))) {
            assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
            // Per category, a sums 1 + 3 = 4 and averages 2, b sums 2, and c sums 10.
            ShakerSampleTest.csvDataset(backend, tmp, "sales", "cat,amount\na,1\nb,2\na,3\nc,10\n");
            // The request asks for one axis on cat, sorted naturally in ascending order with up to
            // 20 values, then SUM and AVG of amount in that order.
            JsonObject pivot = ShakerSampleTest.call(backend, "api/shaker/charts/get-pivot-response", "projectKey", "P1",
                    "dataSpec", "{\"datasetProjectKey\":\"P1\",\"datasetName\":\"sales\",\"script\":{\"steps\":[]},"
                            + "\"sampleSettings\":{\"selection\":{\"samplingMethod\":\"FULL\",\"partitionSelectionMethod\":\"ALL\"}},\"engineType\":\"LINO\"}",
                    "request", "{\"type\":\"AGGREGATED_ND\",\"axes\":[{\"column\":\"cat\",\"type\":\"ALPHANUM\","
                            + "\"sortPrune\":{\"sortType\":\"NATURAL\",\"sortAscending\":true,\"maxValues\":20}}],"
                            + "\"aggregations\":[{\"column\":\"amount\",\"type\":\"NUMERICAL\",\"function\":\"SUM\"},"
                            + "{\"column\":\"amount\",\"type\":\"NUMERICAL\",\"function\":\"AVG\"}],\"counts\":true}");
            // The chart lists SUM then AVG, like the request, so the chart's measure order and the
            // response's aggregation order agree.
            String chart = "{\"name\":\"ByCat\",\"type\":\"pivot_table\",\"variant\":\"normal\",\"genericDimension0\":[],"
                    + "\"genericDimension1\":[],\"animationDimension\":[],\"filters\":[],\"xAxisFormatting\":{},"
                    + "\"xDimension\":[{\"column\":\"cat\",\"type\":\"ALPHANUM\"}],\"yDimension\":[],"
                    + "\"genericMeasures\":[{\"column\":\"amount\",\"function\":\"SUM\",\"type\":\"NUMERICAL\"},"
                    + "{\"column\":\"amount\",\"function\":\"AVG\",\"type\":\"NUMERICAL\"}],\"colorOptions\":{\"colorPalette\":\"dku_dss_next\"}}";
            String id = JsonParser.parseString(backend.post("api/shaker/charts/excel-export", "chartDef=" + enc(chart)
                    + "&pivotResponse=" + enc(pivot.get("pivotResponse").toString())).body()).getAsJsonObject().get("id").getAsString();

            // The download is read as raw bytes, since the body is a workbook file.
            HttpResponse<byte[]> file = backend.client.send(HttpRequest.newBuilder(backend.uri("api/shaker/charts/excel-download?id=" + id)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, file.statusCode());
            try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(file.body()))) {
                XSSFSheet sheet = wb.getSheetAt(0);
                // One column per category, one row per measure.
                assertEquals("a", sheet.getRow(2).getCell(1).getStringCellValue());
                assertEquals("c", sheet.getRow(2).getCell(3).getStringCellValue());
                assertEquals("Sum of amount", sheet.getRow(3).getCell(0).getStringCellValue());
                // Row 3 holds the sums, a = 4 and c = 10; row 4 holds the averages, a = (1 + 3) /
                // 2 = 2.
                assertEquals(4.0, sheet.getRow(3).getCell(1).getNumericCellValue());
                assertEquals(10.0, sheet.getRow(3).getCell(3).getNumericCellValue());
                assertEquals(2.0, sheet.getRow(4).getCell(1).getNumericCellValue());
            }
            // The file is handed out once per export id: an unknown id is not found.
            assertEquals(404, backend.get("api/shaker/charts/excel-download?id=unknown").statusCode());
        }
    }
}
