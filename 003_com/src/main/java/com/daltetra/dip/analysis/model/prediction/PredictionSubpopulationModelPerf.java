/*
 * Performance split by one feature. It holds whole-dataset results plus one entry per modality
 * with bounds, counts, an exclusion flag and reason, a typed perf value and plain metrics. The
 * type parameter lets subclasses fix the perf type.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.utils.JSON;

public class PredictionSubpopulationModelPerf<T extends PredictionModelPerf> {
    public T allDatasetPerf;
    public String feature;
    public boolean isDate;
    public boolean sameNumRowsAsSplit;
    public FeaturePreprocessingParams.FeatureType computed_as_type;
    public FeatureModality<T>[] modalities;
    public Long nbRecords;
    public Double weightedNbRecords;

    /**
     * RandomState and onSample carry the JSON.FileTransient tag, unlike the other fields.
     */
    @JSON.FileTransient
    public int randomState;
    @JSON.FileTransient
    public boolean onSample;

    public static class FeatureModality<T> {
        public String filePath;
        public int index;
        public Long count;
        public Double weightedCount;
        /**
         * Bounds are boxed, so any bound that was not set stays null.
         */
        public Double lte, lt, gte, gt;
        public boolean missing_values;
        public String value;
        public boolean excluded;
        public String reason;
        public T perf;
        public PredictionModelPerformanceMetrics performanceMetrics;
    }
}
