/*
 * Endpoint settings added on top of PredictionEndpointConfigBase. They name the saved model and
 * its type, and hold flags and options for Java scoring, propensity, explanations and MLflow
 * output style, each with a default.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.analysis.ml.prediction.flow.IndividualExplanationParams;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.externalml.mlflow.MLFlowInputOutput;

public class PredictionEndpointConfig extends PredictionEndpointConfigBase {    
    public String modelId;
    public SavedModel.SavedModelType savedModelType = SavedModel.SavedModelType.DSS_MANAGED;
    /**
     * This flag and the two after it default to false, so those features stay off unless set.
     */
    public boolean useJava = false;
    public boolean computePropensity = false;
    public boolean outputExplanations = false;

    /**
     * Starts as a fresh instance, so reading it needs no null check unless it is set to null.
     */
    public IndividualExplanationParams individualExplanationParams = new IndividualExplanationParams();
    
    /**
     * Defaults to RAW when not configured.
     */
    public MLFlowInputOutput.MLFlowPredictionOutputStyle mlFlowOutputStyle = MLFlowInputOutput.MLFlowPredictionOutputStyle.RAW;
}
