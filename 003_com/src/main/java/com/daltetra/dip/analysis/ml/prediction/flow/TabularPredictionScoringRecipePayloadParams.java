/*
 * Settings for a tabular prediction scoring recipe, extending the abstract scoring payload. Every
 * constructor sets the backend to PY_MEMORY; the two typed constructors also pick PARSED MLflow
 * output when a prediction type is given and RAW otherwise. Fields cover engine choice,
 * explanations, probability outputs, a classifier threshold override that the Snowflake UDF
 * subrunner passes to its jar build, time-series options, treatment assignment and batch sizes.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.GpuConfig;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.externalml.mlflow.MLFlowInputOutput;
import com.daltetra.dip.recipes.SqlPipelineRecipeParams;

import java.util.Optional;

public class TabularPredictionScoringRecipePayloadParams extends AbstractPredictionScoringRecipePayloadParams {

    public TabularPredictionScoringRecipePayloadParams() {
        backendType = MLTask.BackendType.PY_MEMORY;
    }

    public TabularPredictionScoringRecipePayloadParams(PredictionMLTask.PredictionType predictionType, SavedModel.SavedModelType savedModelType, Optional<String> proxyModelProtocol) {
        backendType = MLTask.BackendType.PY_MEMORY;
        this.savedModelType = savedModelType;
        this.predictionType = predictionType;
        // A null prediction type selects RAW output, any other value PARSED.
        this.mlFlowOutputStyle = (predictionType != null) ? MLFlowInputOutput.MLFlowPredictionOutputStyle.PARSED : MLFlowInputOutput.MLFlowPredictionOutputStyle.RAW;
        // The proxy protocol is set only when present; an empty Optional keeps the inherited
        // value.
        if (proxyModelProtocol.isPresent()) {
            this.proxyModelProtocol = proxyModelProtocol.get();
        }
    }

    /**
     * Hands gpuConfig to the parent constructor and leaves the proxy protocol untouched.
     */
    public TabularPredictionScoringRecipePayloadParams(PredictionMLTask.PredictionType predictionType, SavedModel.SavedModelType savedModelType, GpuConfig gpuConfig) {
        super(gpuConfig);
        backendType = MLTask.BackendType.PY_MEMORY;
        this.predictionType = predictionType;
        this.savedModelType = savedModelType;
        this.mlFlowOutputStyle = (predictionType != null) ? MLFlowInputOutput.MLFlowPredictionOutputStyle.PARSED : MLFlowInputOutput.MLFlowPredictionOutputStyle.RAW;
    }

    /**
     * Field initializers run before every constructor body even though declared after them, so the
     * values computed in the constructors override these defaults.
     */
    public MLSparkParams sparkParams = new MLSparkParams();
    public SqlPipelineRecipeParams sqlPipelineParams = new SqlPipelineRecipeParams();
    public String engineType;
    public boolean forceOriginalEngine = false;

    /**
     * Add columns describing the importance of each input feature for the input record
     */
    public boolean outputExplanations = false;

    /**
     * Override the active classifier threshold
     */
    public boolean overrideModelSpecifiedThreshold;
    /**
     * Read only when overrideModelSpecifiedThreshold is true; otherwise the model's own threshold
     * applies and this value is ignored.
     */
    public double forcedClassifierThreshold;

    public boolean outputProbaPercentiles = false;

    public boolean outputProbabilities = true;

    public int pastTimestepsToInclude = -1;

    public boolean refitModel = false;

    public Long predictionLength;

    //fields relative to treatments
    public enum AssignmentMode{
        SAMPLE_RATIO_EXACT,
        SAMPLE_RATIO_APPROX,
        THRESHOLD
    }
    public boolean assignTreatment;
    public AssignmentMode treatmentAssignmentMode = AssignmentMode.SAMPLE_RATIO_APPROX;
    public boolean computePropensity;
    public float treatmentRatio;
    public float assignmentThreshold;
    public int batchSize = 100;

    /**
     * A separate long setting from the int batchSize above, with a default of 100000 instead of
     * 100.
     */
    public long pythonBatchSize = 100000;

    public IndividualExplanationParams individualExplanationParams = new IndividualExplanationParams();

    /**
     * Stays RAW only with the no-argument constructor; the typed constructors set this from the
     * prediction type.
     */
    public MLFlowInputOutput.MLFlowPredictionOutputStyle mlFlowOutputStyle = MLFlowInputOutput.MLFlowPredictionOutputStyle.RAW;

}
