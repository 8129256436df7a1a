package com.daltetra.dip.analysis.model.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.daltetra.dip.utils.JSON;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A binary classifier's perf.json, as training writes it, read at the threshold that training optimised. */
public class BinaryClassificationModelPerfTest {
    static BinaryClassificationModelPerf perf(double optimalThreshold) {
        return JSON.parse("{\"optimalThreshold\":" + optimalThreshold + ",\"usedThreshold\":0.5,\"perCutData\":{\"cut\":[0.3,0.5,0.7],"
                + "\"precision\":[0.82,0.89,1.0],\"recall\":[0.9,0.89,0.67],\"f1\":[0.86,0.89],\"accuracy\":[0.85,0.9,0.85]},"
                + "\"tiMetrics\":{\"auc\":0.93}}", BinaryClassificationModelPerf.class);
    }

    @Test
    public void reportsTheMetricsOfTheFirstCutAtOrAboveTheOptimalThreshold() {
        Map<String, Double> between = perf(0.45).getMetricMap(false);
        assertEquals(0.89, between.get("precision"));
        assertEquals(0.9, between.get("accuracy"));
        assertEquals(0.93, between.get("auc"));
        // past the last cut: the last one; a metric with no value at that cut is left out
        Map<String, Double> above = perf(0.9).getMetricMap(false);
        assertEquals(1.0, above.get("precision"));
        assertFalse(above.containsKey("f1"), above.toString());
        assertEquals(0.82, perf(0.1).getMetricMap(false).get("precision"));
    }
}
