package com.daltetra.dip.populardatasets;

/**
 * Default options for popular-dataset processing, held as public mutable fields of a nested class
 * so callers can change any value; maxDaysSinceLastRebuild starts at -1.
 */
public interface PopularDatasetsConfig {
    class ProcessingOptions {
        public int windowSize = 60;
        public int minimumShares = 3;
        public int maxDaysSinceLastRebuild = -1;
        public boolean onlyFromDataCollections = false;
        public boolean onlyTrendingDatasets = false;
        public double recentTrendTolerance = 2;
        public int trendMaxWindowCount = 24;
        public double trendPseudoLinearQuadraticThreshold = 0.005;
        public double trendPseudoLinearSlopeThreshold = -0.1;
        public boolean computePopularDatasets = true;
    }
}
