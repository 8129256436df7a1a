/*
 * Holds the settings for a data drift computation: per-column handling in a map keyed by string,
 * the histogram bin count and flag, and a confidence level.
 */
package com.daltetra.dip.mec.drift;

import java.util.HashMap;
import java.util.Map;

public class DataDriftParams {
    Map<String, PerColumnDriftParam> columns = new HashMap<>();

    int nbBins = 10;
    boolean computeHistograms = true;

    double confidenceLevel = 0.95;

    enum ColumnHandling {
        NUMERICAL, CATEGORICAL, AUTO
    }

    static class PerColumnDriftParam {
        ColumnHandling handling = ColumnHandling.AUTO;
        boolean enabled;
    }
}
