/*
 * Exercises statistics worksheets against a backend started for this class with its own home, a
 * project P1 and one CSV dataset; the sample is rebuilt once in setup and reused by the tests.
 * future posts a form and polls the job it starts until a result arrives or time runs out, and the
 * card tests rely on it. A worksheet is written straight into the project's configuration
 * directory and then read back through the API. Where computing needs the Python kernel, the tests
 * check only that the error names DKUPYTHONBIN.
 */
package com.daltetra.dip.server.controllers.eda;

import com.daltetra.dip.shaker.server.controllers.ShakerSampleTest;
import com.daltetra.dip.testutil.BackendProcess;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Statistics worksheets through the backend (started as the README starts it) on a dataset of the test's own: the
 * sample, the worksheets, the cards and their suggestions. The cards' statistics are computed by the product's Python
 * kernel, which is not in this repository: computing stops at its launch (DKUPYTHONBIN).
 */
class StatisticsSampleTest {
    /**
     * A PCA card on x and y, used both inside the worksheet that is written and as a card to
     * compute.
     */
    static final String PCA = "{\"type\":\"pca\",\"id\":\"p\",\"columns\":[{\"name\":\"x\",\"type\":\"CONTINUOUS\"},{\"name\":\"y\",\"type\":\"CONTINUOUS\"}],\"heatmapParams\":{}}";

    /**
     * Static, so one directory serves the whole class and holds both the backend home and the
     * dataset.
     */
    @TempDir
    static Path tmp;
    static BackendProcess backend;
    /**
     * The answer of the sample rebuild in setup, with the sample's id, its row count and its
     * whole-dataset flag.
     */
    static JsonObject sample;

    @BeforeAll
    static void start() throws Exception {
        // Walks up from the working directory until a parent holds 003_com, so the install tree is
        // found whichever directory the tests start in.
        Path root = Path.of("").toAbsolutePath();
        while (!Files.isDirectory(root.resolve("003_com"))) root = root.getParent();
        String install = root.resolve("003_com/src/main").toString();
        // The backend receives the install's fek binary and the test's own classpath through its
        // environment.
        backend = BackendProcess.start(tmp.resolve("home"), Map.of("DKUFEKBIN", install + "/bin/fek",
                "CLASSPATH", System.getProperty("java.class.path")));
        assertEquals(200, backend.post("api/projects/create", "projectKey=P1&name=P1").statusCode());
        // Three rows: y is twice x, k is 7 on every row, and e is empty on every row.
        ShakerSampleTest.csvDataset(backend, tmp, "people", "x,y,k,e\n1,2,7,\n2,4,7,\n3,6,7,\n");
        sample = ShakerSampleTest.call(backend, "api/eda/compute/samples/rebuild",
                "key", "{\"projectKey\":\"P1\",\"type\":\"STATISTICS_WORKSHEET\",\"id\":\"w1\"}",
                "dataSpec", "{\"inputDatasetSmartName\":\"people\",\"datasetSelection\":{\"samplingMethod\":\"FULL\",\"partitionSelectionMethod\":\"ALL\"}}");
    }

    @AfterAll
    static void stop() throws Exception {
        if (backend != null) backend.close();
    }

    /** Posts a form and follows the future it starts: its last state, with its result or its error */
    static JsonObject future(String path, String... kv) throws Exception {
        // Arguments come as key, value pairs, so an odd count throws when the last value is read;
        // values are URL-encoded, keys are not.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        JsonObject j = JsonParser.parseString(backend.post(path, form.toString()).body()).getAsJsonObject();
        // Polls every half second, at most 600 times or five minutes, while the answer names a job
        // that has no result yet; an answer without jobId is returned at once, and the last state
        // is returned even if the job is still running.
        for (int i = 0; i < 600 && j.has("jobId") && !j.get("hasResult").getAsBoolean(); i++) {
            Thread.sleep(500);
            j = JsonParser.parseString(backend.post("api/futures/get-update", "futureId=" + j.get("jobId").getAsString()).body()).getAsJsonObject();
        }
        return j;
    }

    @Test
    void theSampleIsBuiltFromTheDataset() {
        // The full sample has all three rows, so it covers the whole dataset.
        assertEquals(3, sample.get("nbRows").getAsInt());
        assertTrue(sample.get("isWholeDataset").getAsBoolean());
        String id = sample.get("id").getAsString();
        // The sample is stored under the backend's cache directory by its id, with a meta.json
        // file.
        assertTrue(Files.isRegularFile(backend.dipHome.resolve("caches/eda/samples/" + id + "/meta.json")), id);
    }

    static JsonObject columnAnalysis(String column) throws Exception {
        // Analyses one column with no preparation steps and an empty requested sample id, so the
        // analysis runs on the dataset's own sample.
        return JsonParser.parseString(backend.post("api/shaker/detailed-column-analysis", "contextProjectKey=P1&projectKey=P1&datasetName=people"
                + "&data=" + URLEncoder.encode("{\"origin\":\"DATASET_EXPLORE\",\"steps\":[]}", StandardCharsets.UTF_8) + "&column=" + column
                + "&alphanumMaxResults=10&requestedSampleId=&fullSamplePartitionId=NP&withFullSampleStatistics=false").body()).getAsJsonObject();
    }

    @Test
    void aColumnIsAnalysedOnTheSampleOfTheDataset() throws Exception {
        JsonObject x = columnAnalysis("x").getAsJsonObject("numericalAnalysis");
        // x is 1, 2, 3, so the mean is 2.
        assertEquals(2.0, x.get("mean").getAsDouble());
        // The quartiles are the medians of the lower and upper halves: 1, 2, 3 gives 1, 2 and 3.
        assertEquals("[1.0,2.0,3.0]", x.get("quartiles").toString());
        // The IQR is the third quartile less the first: 3 − 1 = 2.
        assertEquals(2.0, x.get("iqr").getAsDouble());

        JsonObject constant = columnAnalysis("k").getAsJsonObject("numericalAnalysis");
        // k is 7 on every row: no spread, and its histogram is a single bin holding all three
        // values.
        assertEquals(0.0, constant.get("stddev").getAsDouble());
        assertEquals("[3]", constant.get("histogram").toString());
        // An empty column has no numbers to analyse: all its values are missing.
        JsonObject empty = columnAnalysis("e");
        assertTrue(!empty.has("numericalAnalysis"), empty.toString());
        // missing is a fraction, so 1.0 means all three rows.
        assertEquals(1.0, empty.getAsJsonObject("alphanumFacet").get("missing").getAsDouble());
    }

    @Test
    void aWorksheetIsReadAndListedAsItsFileHoldsIt() throws Exception {
        // Saving a worksheet needs a licensed user profile: the worksheet is written as WorksheetsDAO reads it.
        Path dir = Files.createDirectories(backend.dipHome.resolve("config/projects/P1/statistics_worksheets"));
        // The file holds the name, the data spec and a root card with the PCA card; no id is
        // written in it, yet it is read back as w1.
        Files.writeString(dir.resolve("w1.json"), "{\"name\":\"Shape\",\"dataSpec\":{\"inputDatasetSmartName\":\"people\"},"
                + "\"rootCard\":{\"type\":\"worksheet_root\",\"cards\":[" + PCA + "]}}");

        JsonObject worksheet = JsonParser.parseString(backend.get("api/eda/worksheets/get-worksheet?projectKey=P1&worksheetId=w1").body()).getAsJsonObject();
        assertEquals("w1", worksheet.get("id").getAsString());
        assertEquals("pca", worksheet.getAsJsonObject("rootCard").getAsJsonArray("cards").get(0).getAsJsonObject().get("type").getAsString());
        // The list is filtered by dataset and checked by the worksheet's name in the body text.
        String list = backend.get("api/eda/worksheets/list-worksheets?projectKey=P1&datasetSmartName=people").body();
        assertTrue(list.contains("\"name\":\"Shape\""), list);
    }

    @Test
    void aCardIsFixedThenComputedUpToTheStatisticsKernel() throws Exception {
        // The root carries confidence level 0.9, and fixing gives the header's column a summary
        // card.
        String fixed = backend.post("api/eda/card-compute/fix-card", "card=" + URLEncoder.encode("{\"type\":\"worksheet_root\",\"id\":\"r\","
                + "\"confidenceLevel\":0.9,\"cards\":[{\"type\":\"univariate_header\",\"id\":\"u\",\"xColumns\":[{\"name\":\"x\",\"type\":\"CONTINUOUS\"}],"
                + "\"showSummary\":true,\"cards\":[]}]}", StandardCharsets.UTF_8)).body();
        // The header gets a column card for x holding its summary, at the worksheet's confidence level.
        JsonObject summary = JsonParser.parseString(fixed).getAsJsonObject().getAsJsonArray("cards").get(0).getAsJsonObject()
                .getAsJsonArray("cards").get(0).getAsJsonObject().getAsJsonArray("cards").get(0).getAsJsonObject();
        assertEquals("univariate_summary", summary.get("type").getAsString());
        assertEquals(0.9, summary.get("confidenceLevel").getAsDouble());

        String sampleId = sample.get("id").getAsString();
        // With cacheOnly true the future returns without computing, as the NOT_COMPUTED stat below
        // shows.
        JsonObject cached = future("api/eda/card-compute/compute-card-result", "card", fixed, "sampleId", sampleId, "cacheOnly", "true");
        // The worksheet's cards hold each its own result: the stats of the summary of x are not computed.
        JsonObject summaryResult = cached.getAsJsonObject("result").getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonArray("results").get(0)
                .getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals("NOT_COMPUTED", summaryResult.getAsJsonArray("stats").get(0).getAsJsonObject().get("type").getAsString(), cached.toString());

        // Without cacheOnly the PCA card reaches the kernel launch, and the future ends with a
        // message naming DKUPYTHONBIN.
        JsonObject computed = future("api/eda/card-compute/compute-card-result", "card", PCA, "sampleId", sampleId);
        assertTrue(computed.get("message").getAsString().contains("DKUPYTHONBIN"), computed.toString());
    }

    @Test
    void theCardSuggestionsSniffTheSampleInTheStatisticsKernel() throws Exception {
        // The suggestion query for x and k goes through the same polling; its answer must also
        // name VariableSniffer.sniff, showing that the query reached the sniffing of the sample.
        JsonObject suggested = future("api/eda/card-compute/run-interactive-query", "sampleId", sample.get("id").getAsString(),
                "query", "{\"type\":\"suggest_cards\",\"selectedVariables\":[\"x\",\"k\"],\"assistantSettings\":{\"confidenceLevel\":0.95}}");
        assertTrue(suggested.get("message").getAsString().contains("DKUPYTHONBIN"), suggested.toString());
        assertTrue(suggested.toString().contains("VariableSniffer.sniff"), suggested.toString());
    }
}
