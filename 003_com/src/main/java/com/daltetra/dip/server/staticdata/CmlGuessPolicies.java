/*
 * Serves the clustering guess policies as a fixed map with two keys. "auto" lists the KMEANS,
 * INTERACTIVE and ANOMALY_DETECTION policies, and "expert" lists ALGORITHMS and CUSTOM, each one
 * converted with toMap.
 */
package com.daltetra.dip.server.staticdata;

import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CmlGuessPolicies implements AbstractStaticData {
    @Override
    public String getKey() {
        return "cmlGuessPolicies";
    }

    @Override
    public Object getData() {
        return getCmlGuessPolicies();
    }

    private static Map<String, List<Map<String, Object>>> getCmlGuessPolicies() {
        // ImmutableMap.of keeps insertion order, so "auto" comes before "expert" when iterated;
        // toMap runs again on every call, with no caching.
        return ImmutableMap.of(
                "auto", Arrays.asList(
                        ClusteringGuessPolicy.KMEANS.toMap(),
                        ClusteringGuessPolicy.INTERACTIVE.toMap(),
                        ClusteringGuessPolicy.ANOMALY_DETECTION.toMap()
                ),
                "expert", Arrays.asList(
                        ClusteringGuessPolicy.ALGORITHMS.toMap(),
                        ClusteringGuessPolicy.CUSTOM.toMap()
                )
        );
    }
}
