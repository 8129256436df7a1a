package com.daltetra.scoring;

import com.daltetra.scoring.builders.ObservationBuilder.NormalizingCoercingBuilder;
import com.daltetra.scoring.models.LinearRegression;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.pipelines.RegressionPipelineImpl;
import com.daltetra.scoring.pipelines.RegressionResult;
import com.daltetra.scoring.pipelines.Rescaler;
import com.daltetra.scoring.util.RawObservation;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScoringExampleTest {

    @Test
    void scoresAnObservationThroughPreprocessingAndModel() {
        // price = 100 + 20 * (size - 50) * 0.1 + 5 * rooms
        PreprocessingPipeline prep = new PreprocessingPipeline(new String[]{"size", "rooms"},
                List.of(new Rescaler(new String[]{"size"}, new double[]{50}, new double[]{0.1})));
        RegressionPipeline pipe = new RegressionPipelineImpl(prep, new LinearRegression(100, new double[]{20, 5}), null);
        pipe.init();
        RawObservation obs = new NormalizingCoercingBuilder(new Coercion(Map.of("size", true, "rooms", true)),
                new Normalization(Map.of())).with("size", "80").with("rooms", 3).build();

        Try<RegressionResult> result = pipe.getPredictionResults(obs);

        // size 80 is rescaled to 3: 100 + 20 * 3 + 5 * 3
        assertEquals(175.0, result.get().getPrediction(), 1e-9);
    }

    @Test
    void aCoercionShippedThroughJavaSerializationStillReadsNumbers() throws Exception {
        // Read back, the mapping holds new Boolean objects, not the cached Boolean.TRUE
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Coercion(Map.of("size", true)));
        }
        Coercion shipped;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            shipped = (Coercion) in.readObject();
        }

        RawObservation obs = new NormalizingCoercingBuilder(shipped, new Normalization(Map.of())).with("size", "80").build();

        assertEquals(80.0, obs.get("size"));
    }
}
