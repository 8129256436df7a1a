/*
 * Declares, for each group of placeholders, which ML task kinds and partition settings a document
 * placeholder may be used with. Each constant holds six boolean task flags and a partition-support
 * level, all final and set once by the constructor. supportMLTaskType tests a task against the
 * flags and throws an IOException naming the placeholder and the refused kind. supportPartition
 * answers the partition question with a boolean instead of throwing. Both only read the fields, so
 * they can be called in either order.
 */
package com.daltetra.dip.analysis.docgen.transform;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;

import java.io.IOException;

public enum PlaceholderCompatibility {
    // Legend: Regression, Binary, Multi, None Type, Clustering, Timeseries, placeholder support partition
    ALL(true, true, true, true, true, true, PlaceholderPartitionSupport.YES),
    /**
     * Same task flags as ALL, but a partitioned prediction task whose model id names no partition
     * is refused.
     */
    ALL_TYPES_NO_PARTITION(true, true, true, true, true, true, PlaceholderPartitionSupport.NO),
    PREDICTION(true, true, true, true, false, true, PlaceholderPartitionSupport.YES),
    CLASSICAL_PREDICTION(true, true, true, true, false, false, PlaceholderPartitionSupport.YES),
    PREDICTION_NO_PARTITION(true, true, true, true, false, true, PlaceholderPartitionSupport.NO),
    /**
     * With ONLY, supportPartition passes only a partitioned prediction task whose model id names
     * no partition; untyped predictions are also refused.
     */
    PREDICTION_ONLY_PARTITION(true, true, true, false, false, true, PlaceholderPartitionSupport.ONLY),

    /**
     * Accepts only non-prediction tasks, since every prediction flag, including the untyped one,
     * is false.
     */
    CLUSTERING(false, false, false, false, true, false, PlaceholderPartitionSupport.NO),

    REGRESSION(true, false, false, false, false, false, PlaceholderPartitionSupport.YES),
    REGRESSION_NO_PARTITION(true, false, false, false, false, false, PlaceholderPartitionSupport.NO),
    CLASSIFICATION(false, true, true, false, false, false, PlaceholderPartitionSupport.YES),
    CLASSIFICATION_NO_PARTITION(false, true, true, false, false, false, PlaceholderPartitionSupport.NO),
    BINARY_CLASSIFICATION(false, true, false, false, false, false, PlaceholderPartitionSupport.YES),
    BINARY_CLASSIFICATION_NO_PARTITION(false, true, false, false, false, false, PlaceholderPartitionSupport.NO),
    REGRESSION_AND_CLUSTERING(true, false, false, false, true, false, PlaceholderPartitionSupport.YES),
    REGRESSION_AND_CLUSTERING_NO_PARTITION(true, false, false, false, true, false, PlaceholderPartitionSupport.NO),
    REGRESSION_AND_BINARY_NO_PARTITION(true, true, false, false, false, false, PlaceholderPartitionSupport.NO),
    REGRESSION_BINARY_AND_MULTI_NO_PARTITION(true, true, true, false, false, false, PlaceholderPartitionSupport.NO),
    
    /**
     * Accepts only time-series forecasting predictions; untyped predictions and non-prediction
     * tasks fail.
     */
    TIMESERIES(false, false, false, false, false, true, PlaceholderPartitionSupport.YES),
    TIMESERIES_NO_PARTITION(false, false, false, false, false, true, PlaceholderPartitionSupport.NO),
    REGRESSION_AND_TIMESERIES(true, false, false, false, false, true, PlaceholderPartitionSupport.YES);

    private final boolean supportRegression;
    private final boolean supportBinaryClassification;
    private final boolean supportMulticlassClassification;
    /**
     * Tested for prediction tasks whose predictionType is null.
     */
    private final boolean supportsNoneType;
    /**
     * Tested for every task whose taskType is not PREDICTION, not only for clustering tasks.
     */
    private final boolean supportClustering;
    private final boolean supportTimeseries;
    private final PlaceholderPartitionSupport supportPartition;
    
    /**
     * YES accepts every case. NO refuses a partitioned prediction task whose model id names no
     * partition. ONLY accepts nothing but that case.
     */
    public enum PlaceholderPartitionSupport {
        YES, NO, ONLY
    }

    PlaceholderCompatibility(boolean supportRegression, boolean supportBinaryClassification,
            boolean supportMulticlassClassification, boolean supportsNoneType, boolean supportClustering, boolean supportTimeseries, PlaceholderPartitionSupport supportPartition) {
        this.supportRegression = supportRegression;
        this.supportBinaryClassification = supportBinaryClassification;
        this.supportMulticlassClassification = supportMulticlassClassification;
        this.supportsNoneType = supportsNoneType;
        this.supportClustering = supportClustering;
        this.supportTimeseries = supportTimeseries;
        this.supportPartition = supportPartition;
    }

    /**
     * Returns normally when the task is allowed and throws otherwise. A PREDICTION task must be a
     * PredictionMLTask, and its predictionType picks the flag to test, with null mapped to
     * supportsNoneType.
     */
    public void supportMLTaskType (String placeholderName, MLTask mlTask) throws IOException {
        // Example: REGRESSION_NO_PARTITION with a binary classification task throws with the type
        // "Binary classification".
        if (MLTask.MLTaskType.PREDICTION.equals(mlTask.taskType)) {
            if (!(mlTask instanceof PredictionMLTask)) {
                throw notSupportedException(placeholderName, mlTask.getClass().getSimpleName());
            }
            PredictionMLTask predictionMLTask = (PredictionMLTask) mlTask;
            if (predictionMLTask.predictionType == null) {
                if (!supportsNoneType) {
                    throw notSupportedException(placeholderName, "Other prediction type.");
                }
            } else {
                switch (predictionMLTask.predictionType) {
                    case REGRESSION:
                        if (!supportRegression) {
                            throw notSupportedException(placeholderName, "Regression");
                        }
                        break;
                    case BINARY_CLASSIFICATION:
                        if (!supportBinaryClassification) {
                            throw notSupportedException(placeholderName, "Binary classification");
                        }
                        break;
                    case MULTICLASS:
                        if (!supportMulticlassClassification) {
                            throw notSupportedException(placeholderName, "Multi-class classification");
                        }
                        break;
                    case TIMESERIES_FORECAST:
                        if (!supportTimeseries) {
                            throw notSupportedException(placeholderName, "Time series forecasting");
                        }
                        break;
                    // Any prediction type without its own case is refused here, whatever the flags
                    // say.
                    default:
                        throw notSupportedException(placeholderName, predictionMLTask.predictionType.name());
                }
            }
        } else if (!supportClustering) {
            throw notSupportedException(placeholderName, "Clustering");
        }
    }
    
    /**
     * The first branch covers a partitioned prediction task whose model id has no partition name,
     * where YES and ONLY pass. Every other case passes unless the level is ONLY. Example: with NO
     * and that first case the result is false, and with ONLY and a named partition it is also
     * false.
     */
    public boolean supportPartition(MLTask mlTask, FullModelId fmi) {
        if (mlTask instanceof PredictionMLTask && ((PredictionMLTask) mlTask).isPartitioned() && fmi.getPartitionName() == null) {
            return (supportPartition.equals(PlaceholderPartitionSupport.YES) || supportPartition.equals(PlaceholderPartitionSupport.ONLY));
        } else {
            return !supportPartition.equals(PlaceholderPartitionSupport.ONLY);
        }
    }

    /**
     * Only builds the exception; callers throw it. The message shows the placeholder name inside
     * double braces.
     */
    private static IOException notSupportedException (String placeholderName, String type) {
        return new IOException(String.format("The placeholder {{%s}} is not supported with ML task of type: %s.", placeholderName, type));
    }
}
