/*
 * Holds the settings of a prediction scoring payload: backend and engine choice, which extra
 * outputs are written (probabilities, percentiles, explanations), an optional forced classifier
 * threshold, input column filtering, batch sizes and GPU options.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.recipes.SqlPipelineRecipeParams;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class PredictionScoringRecipePayloadParams {
    public MLTask.BackendType backendType = MLTask.BackendType.PY_MEMORY;
    public MLSparkParams sparkParams = new MLSparkParams();
    public SqlPipelineRecipeParams sqlPipelineParams = new SqlPipelineRecipeParams();
    public String engineType;
    public boolean forceOriginalEngine = false;

    public boolean outputExplanations = false;

    public boolean overrideModelSpecifiedThreshold;

    /**
     * As a primitive, this is 0.0 unless set.
     */
    public double forcedClassifierThreshold;

    public boolean outputProbaPercentiles = false;

    public boolean outputProbabilities = true;

    public boolean filterInputColumns;

    /**
     * Starts empty; filterInputColumns defaults to false.
     */
    public List<String> keptInputColumns = new ArrayList<>();

    public int batchSize = 100;

    public boolean useGPU = false;

    /**
     * Defaults to a mutable list holding the single GPU index 0.
     */
    public List<Integer> gpuList = Lists.newArrayList(0);

    public float perGPUMemoryFraction = 0.5f;

    public boolean gpuAllowGrowth = false;

    /**
     * Separate from batchSize, which defaults to 100.
     */
    public long pythonBatchSize = 100000;

    public IndividualExplanationParams individualExplanationParams = new IndividualExplanationParams();
}
