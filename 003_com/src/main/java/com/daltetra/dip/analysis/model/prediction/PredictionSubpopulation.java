package com.daltetra.dip.analysis.model.prediction;

public class PredictionSubpopulation {
    // information about the computation of subpopulation analysis extracts for the given model
    public FeatureInfo[] features;
    /**
     * Records how the extracts were computed: sample or full data, and the random state used.
     */
    public String computedOn;
    public boolean onSample;
    public int sampleSize;
    public int randomState;

    public static class FeatureInfo {
        /** feature name */
        public String feature;

        /** relative path folder containing data relative to the feature information */
        public String folderPath;

        /** timestamp of the computation of the feature data status. null if the feature is not computed */
        public Long done_at;

        /** return true if the feature has been computed */
        public boolean isComputed() {
            return done_at != null;
        }
    }

    /**
     * Returns the first entry with this name, or null. Neither features nor the argument may be
     * null.
     */
    public FeatureInfo getFeature(String feature) {
        for(FeatureInfo fi : features) {
            if(feature.equals(fi.feature)) return fi;
        }
        return null;
    }
}
