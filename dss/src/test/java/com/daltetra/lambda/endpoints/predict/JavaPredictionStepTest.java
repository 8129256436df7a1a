package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.PredictionResponse.ClassificationResponseItem;
import com.daltetra.lambda.model.api.PredictionResponse.RegressionResponseItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Scoring of each model type of the Java scoring library, from a model folder, on one feature x. */
class JavaPredictionStepTest {
    @TempDir File dir;

    @Test
    void regressionPredictsAndPassesPreIgnoredRows() throws Exception {
        PredictionResponse r = score(model("REGRESSION", "LINEAR", null, "{\"intercept\":1,\"coefficients\":[2]}"), "3", null);
        assertEquals(7.0, ((RegressionResponseItem) r.results.get(0)).prediction, 1e-9);
        assertTrue(r.results.get(1).ignored);
        assertEquals(PredictionResponse.IgnoreReason.IGNORED_BY_SCRIPT, r.results.get(1).ignoreReason);
    }

    @Test
    void classificationOnlyGivesTheLabel() throws Exception {
        PredictionResponse r = score(model("CLASSIFICATION_ONLY", "LOGISTIC", "[\"no\",\"yes\"]", LOGISTIC_2), "-2", "2");
        assertEquals("no", ((ClassificationResponseItem) r.results.get(0)).prediction);
        assertEquals("yes", ((ClassificationResponseItem) r.results.get(1)).prediction);
    }

    @Test
    void binaryProbabilisticGivesProbasAndPercentile() throws Exception {
        File m = model("BINARY_PROBABILISTIC", "LOGISTIC", "[\"no\",\"yes\"]", LOGISTIC_2);
        write(m, "user_meta.json", "{\"activeClassifierThreshold\":0.9}");
        write(m, "perf.json", "{\"probaPercentiles\":[0.1,0.2,0.3,0.4,0.5,0.6,0.7,0.8,0.9]}");
        ClassificationResponseItem item = (ClassificationResponseItem) score(m, "2", null).results.get(0);
        // p(yes) = sigmoid(2) / (sigmoid(0) + sigmoid(2)) = 0.638, under the 0.9 threshold
        assertEquals("no", item.prediction);
        assertEquals(0.638, item.probas.get("yes"), 1e-3);
        assertTrue(item.probaPercentile != null, "percentile");
    }

    @Test
    void multiclassProbabilisticGivesTheMostLikelyClass() throws Exception {
        ClassificationResponseItem item = (ClassificationResponseItem) score(model("MULTICLASS_PROBABILISTIC", "LOGISTIC", "[\"a\",\"b\",\"c\"]",
                "{\"policy\":\"MULTINOMIAL\",\"intercept\":[0,0,0],\"coefficients\":[[1],[0],[-1]]}"), "-3", null).results.get(0);
        assertEquals("c", item.prediction);
        assertEquals(3, item.probas.size());
    }

    @Test
    void refusesAModelTypeItDoesNotServe() throws Exception {
        File m = model("CLUSTERING", "LINEAR", null, "{}");
        assertThrows(IllegalArgumentException.class, () -> new JavaPredictionStep(m));
    }

    static final String LOGISTIC_2 = "{\"policy\":\"ONE_VERSUS_ALL\",\"intercept\":[0,0],\"coefficients\":[[0],[1]]}";

    /** Two rows; when second is null, the second row is marked as ignored before prediction */
    static PredictionResponse score(File modelFolder, String first, String second) throws Exception {
        MemTable table = new MemTable();
        PipelineMessage message = new PipelineMessage();
        for (String x : new String[]{first, second == null ? "0" : second}) {
            Row row = table.row();
            row.with(table.column("x"), x);
            table.appendRow(row);
        }
        message.table = table;
        message.prePredictIgnoreReasons.add(null);
        message.prePredictIgnoreReasons.add(second == null ? PredictionResponse.IgnoreReason.IGNORED_BY_SCRIPT : null);
        return new JavaPredictionStep(modelFolder).process(message);
    }

    File model(String type, String algorithm, String classes, String modelJson) throws IOException {
        File m = new File(dir, type);
        write(m, "dss_pipeline_meta.json", "{\"isValid\":true,\"type\":\"" + type + "\",\"algorithm_name\":\"" + algorithm
                + "\",\"columns\":[\"x\"]" + (classes == null ? "" : ",\"classes\":" + classes) + "}");
        write(m, "rpreprocessing_params.json", "{\"per_feature\":{\"x\":{\"role\":\"INPUT\",\"type\":\"NUMERIC\"}}}");
        write(m, "split/split.json", "{\"schema\":{\"columns\":[{\"name\":\"x\",\"type\":\"double\"}]}}");
        try (GZIPOutputStream gz = new GZIPOutputStream(Files.newOutputStream(new File(m, "dss_pipeline_model.gz").toPath()))) {
            gz.write(modelJson.getBytes(StandardCharsets.UTF_8));
        }
        return m;
    }

    static void write(File dir, String path, String content) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
    }
}
