/*
 * Clustering preprocessing settings that add outlier and reduction groups to the inherited params;
 * both groups start non-null, so callers can set fields without creating them.
 */
package com.daltetra.dip.analysis.model.preprocessing;

public class ClusteringPreprocessingParams extends PreprocessingParams {
    public static enum OutliersHandlingMethod {
        NONE,
        DROP,
        CLUSTER
    };

    public static class OutliersParams {
        public OutliersHandlingMethod method = OutliersHandlingMethod.CLUSTER;
        public float min_cum_ratio = 0.01f;
        public int min_n;
    }
    public OutliersParams outliers = new OutliersParams();

    public static class ReductionParams {
        public boolean enable;
        /**
         * Enable and disable are separate flags: by default disable is true and enable is false.
         */
        public boolean disable = true;
        public float kept_variance;
    }

    public ReductionParams reduce = new ReductionParams();
}
