/*
 * Computes statistics worksheet cards through the backend against a project made for this run,
 * holding small CSV datasets. sample builds each dataset through the public API and rebuilds a
 * full sample for it, compute posts a card together with a sample id, and stat picks single
 * statistics out of the results by flag name. The class uses a backend shared with other test
 * classes, so the project key is made new on each run. One test only compiles a chi-square card in
 * process and inspects its computation plan, with no server call.
 */
package com.daltetra.dip.server.controllers.eda;

import com.daltetra.dip.eda.compute.computations.bivariate.Chi2IndTest;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.Chi2IndTestCard;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.dip.shaker.server.controllers.ShakerSampleTest;
import com.daltetra.dip.testutil.BackendProcess;
import com.daltetra.dip.testutil.SharedBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Statistics worksheets' cards computed in the statistics kernel (the plain stand-in of the product's Python runtime) from
 * the sample that the backend streams to it, on a dataset of the test's own.
 */
class StatisticsCardsTest {
    /**
     * JUnit fills this once for the class because it is static; every dataset directory of the
     * class lives under it.
     */
    @TempDir
    static Path tmp;
    /**
     * Taken from SharedBackend rather than started here, and this class never closes it.
     */
    static BackendProcess backend;
    static String sampleId;
    /**
     * The nano time in base 36, uppercased and prefixed, gives a different project key on each
     * run, so the project does not meet one left in the shared backend by another run.
     */
    static String key = "EDA" + Long.toString(System.nanoTime(), 36).toUpperCase();

    @BeforeAll
    static void sample() throws Exception {
        // The project must exist before sample adds a dataset to it.
        backend = SharedBackend.get();
        ok(SharedBackend.publicApi("POST", "projects/", "{\"projectKey\":\"" + key + "\",\"name\":\"" + key + "\",\"owner\":\"admin\"}"));
        // Six rows: x is empty on the last row and c on the fourth, so each column has one missing
        // value; both columns are declared as strings and are typed only by the cards.
        sampleId = sample("people", "x,c\n1,a\n2,b\n3,a\n4,\n10,a\n,b\n", "{\"name\":\"x\",\"type\":\"string\"},{\"name\":\"c\",\"type\":\"string\"}");
    }

    /** Makes a dataset of the given CSV and schema columns, and the full sample of a worksheet on it. */
    static String sample(String name, String csv, String columns) throws Exception {
        // Each dataset gets a directory of its own named after it, because the dataset path is
        // that directory and its selection rule takes every file in it.
        Path dir = Files.createDirectories(tmp.resolve(name));
        Files.writeString(dir.resolve(name + ".csv"), csv);
        // The dataset reads the directory through the filesystem_root connection as
        // comma-separated CSV with a header row.
        ok(SharedBackend.publicApi("POST", "projects/" + key + "/datasets/", "{\"projectKey\":\"" + key + "\",\"name\":\"" + name + "\",\"type\":\"Filesystem\","
                + "\"params\":{\"connection\":\"filesystem_root\",\"path\":\"" + dir + "\",\"filesSelectionRules\":{\"mode\":\"ALL\"}},\"formatType\":\"csv\","
                + "\"formatParams\":{\"style\":\"excel\",\"charset\":\"utf8\",\"separator\":\",\",\"quoteChar\":\"\\\"\",\"parseHeaderRow\":true},"
                + "\"schema\":{\"columns\":[" + columns + "]}}"));
        // The worksheet id is the dataset name, and the full sample over all partitions holds
        // every row of the file; only the sample's id is returned.
        return ShakerSampleTest.call(backend, "api/eda/compute/samples/rebuild",
                "key", "{\"projectKey\":\"" + key + "\",\"type\":\"STATISTICS_WORKSHEET\",\"id\":\"" + name + "\"}",
                "dataSpec", "{\"inputDatasetSmartName\":\"" + name + "\",\"datasetSelection\":{\"samplingMethod\":\"FULL\",\"partitionSelectionMethod\":\"ALL\"}}")
                .get("id").getAsString();
    }

    static void ok(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
    }

    /**
     * Most tests compute on the sample of the people dataset built in setup.
     */
    static JsonObject compute(String card) throws Exception {
        return compute(card, sampleId);
    }

    static JsonObject compute(String card, String sample) throws Exception {
        return ShakerSampleTest.call(backend, "api/eda/card-compute/compute-card-result", "card", card, "sampleId", sample);
    }

    /**
     * Scans the stats in order and returns the first one carrying the flag; a missing flag fails
     * with the whole array in the message.
     */
    static JsonObject stat(JsonArray stats, String flag) {
        for (int i = 0; i < stats.size(); i++) {
            if (stats.get(i).getAsJsonObject().get("flagName").getAsString().equals(flag)) return stats.get(i).getAsJsonObject();
        }
        throw new AssertionError(flag + " not in " + stats);
    }

    @Test
    void univariateAndCategoricalCardsAreComputedFromTheSample() throws Exception {
        // fix-card expands the root and its univariate header for x and c into the cards they
        // hold; the body it returns is the card that is then computed.
        String fixed = backend.post("api/eda/card-compute/fix-card", "card=" + URLEncoder.encode("{\"type\":\"worksheet_root\",\"id\":\"r\","
                + "\"confidenceLevel\":0.95,\"cards\":[{\"type\":\"univariate_header\",\"id\":\"u\",\"xColumns\":[{\"name\":\"x\",\"type\":\"CONTINUOUS\"},"
                + "{\"name\":\"c\",\"type\":\"CATEGORICAL\"}],\"showSummary\":true,\"showQuantile\":true,\"showFrequencyTable\":true,\"cards\":[]}]}",
                StandardCharsets.UTF_8)).body();
        // Results nest as the cards do: root, then header, then one entry per column, then that
        // column's cards.
        JsonObject result = compute(fixed);
        JsonArray columns = result.getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonArray("results");

        // x: 1, 2, 3, 4, 10 and one missing value
        JsonArray x = columns.get(0).getAsJsonObject().getAsJsonArray("results");
        // Worked numbers: the mean is (1+2+3+4+10)/5 = 4; the squared deviations 9, 4, 1, 0 and 36
        // sum to 50, and 50/(5−1) = 12.5, so std is the sample deviation sqrt(12.5).
        JsonArray stats = x.get(0).getAsJsonObject().getAsJsonArray("stats");
        assertEquals(6, stat(stats, "totalCount").get("intValue").getAsLong(), result::toString);
        assertEquals(5, stat(stats, "completeCount").get("intValue").getAsLong());
        assertEquals(4.0, stat(stats, "mean").get("floatValue").getAsDouble());
        assertEquals(3.0, stat(stats, "median").get("floatValue").getAsDouble());
        assertEquals(Math.sqrt(12.5), stat(stats, "std").get("floatValue").getAsDouble(), 1e-12);
        assertEquals(1.0, stat(stats, "min").get("floatValue").getAsDouble());
        assertEquals(10.0, stat(stats, "max").get("floatValue").getAsDouble());
        // quantiles interpolated between the sorted values: the 95% one lies between 4 and 10
        JsonArray quantiles = x.get(1).getAsJsonObject().getAsJsonArray("quantiles");
        // At frequency 0.25 the position in the five sorted values is 0.25 × 4 = 1, which is
        // exactly 2; at 0.95 it is 3.8, so 4 + 0.8 × (10 − 4) = 8.8.
        assertEquals("{\"quantile\":2.0,\"freq\":0.25}", quantiles.get(2).toString(), quantiles::toString);
        assertEquals(8.8, quantiles.get(5).getAsJsonObject().get("quantile").getAsDouble(), 1e-9);

        // c: a three times, b twice, one empty
        JsonArray c = columns.get(1).getAsJsonObject().getAsJsonArray("results");
        JsonArray cStats = c.get(0).getAsJsonObject().getAsJsonArray("stats");
        // The mode is reported as a filter on the value a.
        assertEquals("[\"a\"]", stat(cStats, "mode").getAsJsonArray("filterValues").get(0).getAsJsonObject().get("values").toString());
        assertEquals(1, stat(cStats, "nbEmpty").get("intValue").getAsLong());
        // The empty value is counted by nbEmpty but not as a distinct value, which leaves only a
        // and b.
        assertEquals(2, stat(cStats, "distinctCount").get("intValue").getAsLong());
        JsonObject frequencies = c.get(1).getAsJsonObject().getAsJsonObject("frequencies");
        // The counts follow the order a, b, then the rest; the third filter is named Others, and
        // the counts add up to the total of 6.
        assertEquals("[3,2,1]", frequencies.get("counts").toString(), frequencies::toString);
        assertEquals(6, frequencies.get("totalCount").getAsLong());
        assertEquals("Others", frequencies.getAsJsonArray("filters").get(2).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void theChi2TestGroupsTheValuesAsItsTableDoes() {
        // Only compiled here: the plan is read from the card without any call to the backend.
        Chi2IndTestCard card = new Chi2IndTestCard(new Variable("x", Variable.Type.CATEGORICAL), new Variable("c", Variable.Type.CATEGORICAL), 3, 2, false);
        MultiComputation plan = (MultiComputation) card.compile().getComputationPlan();
        // The plan's first step groups the rows by the cross table of the two variables, and its
        // second step is the test itself.
        CrossGrouping table = (CrossGrouping) ((GroupedComputation) plan.get(0)).grouping;
        Chi2IndTest test = (Chi2IndTest) plan.get(1);
        // each axis of the table is "all rows" then the variable's values
        assertEquals(((UnionGrouping) table.groupings.get(0)).groupings.get(1), test.xGrouping);
        assertEquals(((UnionGrouping) table.groupings.get(1)).groupings.get(1), test.yGrouping);
    }

    @Test
    void aOneColumnSampleCountsItsEmptyValue() throws Exception {
        // in a one-column sample the missing value is an empty line
        String values = sample("values", "v\n5\n\n7\n9\n", "{\"name\":\"v\",\"type\":\"string\"}");
        // This card is computed on the new one-column sample instead of the default one.
        JsonObject result = compute("{\"type\":\"univariate_summary\",\"id\":\"s\",\"column\":{\"name\":\"v\",\"type\":\"CONTINUOUS\"},\"confidenceLevel\":0.95}", values);
        JsonArray stats = result.getAsJsonArray("stats");
        // Four rows: the empty line is kept as a row with a missing value, so only three of them
        // are complete.
        assertEquals(4, stat(stats, "totalCount").get("intValue").getAsLong(), result::toString);
        assertEquals(3, stat(stats, "completeCount").get("intValue").getAsLong(), result::toString);
    }

    @Test
    void aCardWhoseComputationTheStandInDoesNotMakeAnswersItsError() throws Exception {
        // The kernel used here does not compute pca, so the result is a card of type unavailable,
        // with reason FAILURE and a message naming the card type.
        JsonObject result = compute("{\"type\":\"pca\",\"id\":\"p\",\"columns\":[{\"name\":\"x\",\"type\":\"CONTINUOUS\"}],\"heatmapParams\":{}}");
        assertEquals("unavailable", result.get("type").getAsString(), result::toString);
        assertEquals("FAILURE", result.get("reason").getAsString());
        assertTrue(result.get("message").getAsString().contains("'pca' is not done by the plain stand-in"), result::toString);
    }
}
