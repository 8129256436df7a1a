/*
 * Builds per-fold performance metrics for a timeseries forecasting model and returns them as one
 * TimeseriesPerFoldMetrics object. getPerFoldMetrics rejects partitioned base models and any core
 * params that are not timeseries forecasting params. It then decides how many folds exist, taken
 * from the custom train/test intervals or from the stored split description.
 * getTimeseriesPerFoldPerfs reads each fold's performance, and the resulting map is passed to
 * TimeseriesPerFoldMetrics.computeTimeseriesPerFoldMetrics.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPerFoldMetrics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PredictionKFoldMetricsReader {
    public static TimeseriesPerFoldMetrics getPerFoldMetrics(FullModelId fmi) throws IOException {
        if (fmi.isPartitionedBaseModel()) {
            throw new IllegalArgumentException("Partitioned models not supported");
        }

        // This cast runs before the instanceof test, so resolved params that are not prediction
        // params fail here with ClassCastException rather than reaching the
        // IllegalArgumentException below.
        ResolvedPredictionCoreParams pcp = (ResolvedPredictionCoreParams) fmi.getResolvedCoreParams();
        if (pcp instanceof ResolvedTimeseriesForecastingCoreParams) {
            int numFolds;
            // Because && binds tighter than ||, an ANALYSIS model qualifies without touching the
            // origin file. A saved model qualifies only if its origin file exists and records an
            // export from an analysis.
            boolean AreModelingParamsRelevant = fmi.type.equals(FullModelId.Type.ANALYSIS)
                    || fmi.getSmOriginFile().exists()
                    && fmi.getSmOrigin().origin.equals(SavedModelOriginInfo.Origin.EXPORTED_FROM_ANALYSIS);
            if (AreModelingParamsRelevant && ((ResolvedTimeseriesForecastingCoreParams) pcp).customTrainTestSplit) {
                // Each custom train/test interval counts as one fold.
                numFolds = ((ResolvedTimeseriesForecastingCoreParams) pcp).customTrainTestIntervals.size();
            } else {
                SplitDesc splitDesc = ResultsReaderBase.readSplitDesc(fmi);
                numFolds = splitDesc.params.nFolds;
            }
            return TimeseriesPerFoldMetrics.computeTimeseriesPerFoldMetrics(fmi,
                    getTimeseriesPerFoldPerfs(fmi, numFolds));
        } else {
            throw new IllegalArgumentException("Unsupported core params: " + pcp.getClass().getSimpleName());
        }
    }

    private static Map<String, TimeseriesForecastingModelPerf> getTimeseriesPerFoldPerfs(FullModelId fmi, int numFolds)
            throws IOException {
        Map<String, TimeseriesForecastingModelPerf> perFoldPerf = new HashMap<>();
        for (int i = 0; i < numFolds; i++) {
            // Map keys are 1-based strings, while the fold read uses the 0-based index. With
            // numFolds 3, keys "1", "2" and "3" map to folds 0, 1 and 2. A fold count of zero
            // yields an empty map.
            perFoldPerf.put(String.valueOf(i + 1), fmi.getIndividualFoldTimeseriesForecastingPerf(i));
        }
        return perFoldPerf;
    }

}
