/*
 * Core settings of time series forecasting: time column, series identifiers, time step, forecast
 * length, quantiles, custom train and test intervals, and evaluation parameters. Partitioning
 * follows partitionedModel, as in classical prediction.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResolvedTimeseriesForecastingCoreParams extends ResolvedSingleTargetPredictionCoreParams {

    public PartitionedModelParams partitionedModel = new PartitionedModelParams();
    public String timeVariable;
    public List<String> timeseriesIdentifiers = new ArrayList<String>();
    public TimestepParams timestepParams = new TimestepParams();
    public long predictionLength;
    /**
     * No default is given, so this stays null until it is assigned.
     */
    public List<Double> quantilesToForecast;
    public boolean customTrainTestSplit = false;
    /**
     * Arrays.asList over an empty array gives a fixed-size empty list, so adding to this default
     * throws UnsupportedOperationException; assign a new list instead.
     */
    public List<SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.FoldInterval> customTrainTestIntervals = Arrays.asList(new SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.FoldInterval[] {});
    public boolean customTrainTestIntervalsEndDatesMigrated = true;
    public SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.TimeseriesEvaluationParams evaluationParams = new SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.TimeseriesEvaluationParams();
    public boolean skipTooShortTimeseriesForTraining;

    @Override
    public boolean isPartitioned() {
        return partitionedModel.isEnabled();
    }
}
