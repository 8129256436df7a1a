/*
 * Shared string constants: two lifecycle stage values, one MLflow built-in tag key, two
 * human-readable display labels, and keys under the "dku-ext." prefix. Being interface fields,
 * they are implicitly public, static and final, so any class can read them directly or by
 * implementing the interface.
 */
package com.daltetra.dip.experimenttracking;

public interface ExperimentTrackingConstants {
    /**
     * Plain lowercase lifecycle stage values, compared as exact strings.
     */
    public static final String LIFECYCLE_STAGE_ACTIVE = "active";
    public static final String LIFECYCLE_STAGE_DELETED = "deleted";

    // MLFlow built-in tags
    public static final String MLFLOW_TAG_RUN_NAME = "mlflow.runName";

    // DSS displayable tags
    public static final String DISPLAYABLE_TAG_KEPT_EPOCH = "Best Epoch";
    /**
     * Display labels contain spaces, unlike the dot-separated keys around them.
     */
    public static final String DISPLAYABLE_TAG_KEPT_EPOCH_TIMESTAMP = "Best Epoch relative time";

    // DSS-specific tags
    public static final String DKU_EXT_TAG_EXPERIMENT_NAME = "dku-ext.experimentName";
    public static final String DKU_EXT_TAG_RUN_COUNT = "dku-ext.experimentRunCount";
    public static final String DKU_EXT_TAG_LAST_RUN_START = "dku-ext.experimentLastRunStart";
    public static final String DKU_EXT_TAG_DSS_USER = "dku-ext.dssUser";
    public static final String DKU_EXT_TAG_CLASSES = "dku-ext.targetClasses";
    public static final String DKU_EXT_TAG_PREDICTION_TYPE = "dku-ext.predictionType";
    public static final String DKU_EXT_TAG_CODE_ENV = "dku-ext.codeEnv";
    public static final String DKU_EXT_TAG_TARGET = "dku-ext.target";

    /**
     * The three git keys share the "dku-ext.git." prefix, so they group by prefix.
     */
    public static final String DKU_EXT_TAG_GIT_COMMIT = "dku-ext.git.commit";
    public static final String DKU_EXT_TAG_GIT_BRANCH = "dku-ext.git.branch";
    public static final String DKU_EXT_TAG_GIT_MESSAGE = "dku-ext.git.message";

    public static final String DKU_EXT_TAG_ORIGIN = "dku-ext.origin";
    public static final String DKU_EXT_TAG_FULL_MODEL_ID = "dku-ext.fullModelId";
    public static final String DKU_EXT_TAG_ANALYSIS_ID = "dku-ext.analysisId";
    public static final String DKU_EXT_TAG_MLTASK_TYPE = "dku-ext.mlTaskType";
    public static final String DKU_EXT_TAG_DISPLAY_NAME = "dku-ext.displayName";
    /**
     * Key-form counterparts of the two display labels above.
     */
    public static final String DKU_EXT_TAG_KEPT_EPOCH = "dku-ext.keptEpoch";
    public static final String DKU_EXT_TAG_KEPT_EPOCH_TIMESTAMP = "dku-ext.keptEpochTimestamp";
}
