package com.daltetra.scoring.builders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.scoring.builders.ObservationBuilder.NormalizingCoercingBuilder;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.util.RawObservation;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each model family that Java scoring imports, loaded by Build from the files of a model's version (pipeline meta,
 * preprocessing, gzipped model) as the scoring recipe and the API node load them, then scored on a size and a room count.
 */
class ModelFamiliesTest {
    @TempDir
    Path dir;

    /** size <= 50 goes left (scikit-learn's bounds are inclusive): 10, else rooms <= 2: 20, else 30 */
    static final String TREE = "{\"node_id\":[0,2],\"feature\":[0,1],\"threshold\":[50,2],\"leaf_id\":[1,5,6],\"label\":[10,20,30]}";

    URL version(String type, String algorithm, String classes, String model) throws IOException {
        Files.writeString(dir.resolve("dss_pipeline_meta.json"), "{\"isValid\":true,\"type\":\"" + type + "\",\"algorithm_name\":\"" + algorithm
                + "\",\"columns\":[\"size\",\"rooms\"]" + (classes == null ? "" : ",\"classes\":" + classes) + "}");
        Files.writeString(dir.resolve("dss_pipeline_preprocessing.json"), "[]");
        try (GZIPOutputStream gz = new GZIPOutputStream(Files.newOutputStream(dir.resolve("dss_pipeline_model.gz")))) {
            gz.write(model.getBytes(StandardCharsets.UTF_8));
        }
        return dir.toUri().toURL();
    }

    static RawObservation house(double size, int rooms) {
        return new NormalizingCoercingBuilder(new Coercion(Map.of("size", true, "rooms", true)), new Normalization(Map.of()))
                .with("size", size).with("rooms", rooms).build();
    }

    double regress(String algorithm, String model, RawObservation obs) throws IOException {
        return Build.regressionPipeline(version("REGRESSION", algorithm, null, model)).getPredictionResults(obs).get().getPrediction();
    }

    @Test
    void decisionTreeSendsAValueAtTheThresholdLeft() throws Exception {
        assertEquals(10, regress("DECISION_TREE", TREE, house(50, 3)));
        assertEquals(30, regress("DECISION_TREE", TREE, house(50.5, 3)));
        assertEquals(20, regress("DECISION_TREE", TREE, house(80, 2)));
    }

    @Test
    void forestAveragesItsTrees() throws Exception {
        String single = "{\"node_id\":[],\"feature\":[],\"threshold\":[],\"leaf_id\":[0],\"label\":[2]}";
        assertEquals(16, regress("FOREST_REGRESSOR", "{\"trees\":[" + TREE + "," + single + "]}", house(80, 3)));
    }

    @Test
    void gradientBoostingAddsTheShrunkTreesToItsBaseline() throws Exception {
        assertEquals(100 + 0.1 * (30 + 30), regress("GRADIENT_BOOSTING_REGRESSOR", "{\"baseline\":100,\"shrinkage\":0.1,\"trees\":[" + TREE + "," + TREE + "]}",
                house(80, 3)), 1e-9);
        // gamma regression boosts in log space
        assertEquals(2 * Math.exp(0.1 * 10), regress("GRADIENT_BOOSTING_REGRESSOR", "{\"baseline\":2,\"shrinkage\":0.1,\"gamma_regression\":true,\"trees\":["
                + TREE + "]}", house(40, 3)), 1e-9);
    }

    @Test
    void mlpActivatesItsHiddenLayerButNotItsOutput() throws Exception {
        // hidden units relu(size - 60) and relu(rooms - 1), output 1 + h1 - 2 * h2
        String mlp = "{\"activation\":\"RELU\",\"biases\":[[-60,-1],[1]],\"weights\":[[[1,0],[0,1]],[[1,-2]]]}";
        assertEquals(1 - 2 * 2, regress("MLP", mlp, house(50, 3)), 1e-9);
        assertEquals(1 + 20, regress("MLP", mlp, house(80, 1)), 1e-9);
    }

    @Test
    void forestClassifierAveragesTheClassProbabilitiesOfItsTrees() throws Exception {
        String byRooms = "{\"node_id\":[0],\"feature\":[1],\"threshold\":[2],\"leaf_id\":[1,2],\"label\":[[0.8,0.2,0],[0,0.4,0.6]]}";
        String bySize = "{\"node_id\":[0],\"feature\":[0],\"threshold\":[50],\"leaf_id\":[1,2],\"label\":[[1,0,0],[0,0,1]]}";
        var pipeline = Build.multiclassProbabilisticPipeline(version("MULTICLASS_PROBABILISTIC", "FOREST_CLASSIFIER", "[\"small\",\"mid\",\"large\"]",
                "{\"trees\":[" + byRooms + "," + bySize + "]}"));
        var result = pipeline.getPredictionResults(house(80, 3)).get();
        assertArrayEquals(new double[] {0, 0.2, 0.8}, result.getProbabilities(), 1e-9);
        assertEquals("large", result.getPrediction());
        assertEquals("small", pipeline.getPredictionResults(house(40, 1)).get().getPrediction());
    }

    @Test
    void hashedTextAddsUpTheCountsOfTokensThatShareAnIndex() throws Exception {
        // one hashed feature, so every token of the text lands on index 0
        version("REGRESSION", "LINEAR", null, "{\"intercept\":0,\"coefficients\":[1]}");
        Files.writeString(dir.resolve("dss_pipeline_meta.json"),
                "{\"isValid\":true,\"type\":\"REGRESSION\",\"algorithm_name\":\"LINEAR\",\"columns\":[\"hvect:text:0\"]}");
        Files.writeString(dir.resolve("dss_pipeline_preprocessing.json"),
                "[{\"type\":\"HashingVectorizer\",\"columns\":[\"text\"],\"numFeatures\":[1]}]");
        RawObservation text = new NormalizingCoercingBuilder(new Coercion(Map.of("text", false)), new Normalization(Map.of()))
                .with("text", "a b a").build();
        assertEquals(3, Build.regressionPipeline(dir.toUri().toURL()).getPredictionResults(text).get().getPrediction());
    }
}
