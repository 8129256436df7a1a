package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.analysis.ml.prediction.flow.IndividualExplanationParams;
import com.daltetra.dip.externalml.mlflow.MLFlowInputOutput;

/**
 * Holds its settings in public mutable fields that callers set directly, with defaults applied
 * when an instance is constructed.
 */
public class DSSPredictionEndpointConfig extends DSSPredictionEndpointConfigBase {

    public String modelRef;
    /**
     * Starts as true, while both other boolean flags start as false.
     */
    public boolean useJava = true;
    public boolean computePropensity;
    public boolean outputExplanations = false; // whether to compute explanations on the fly
    /**
     * Each instance builds its own params object, so changing one config's explanation settings
     * leaves other configs unchanged.
     */
    public IndividualExplanationParams individualExplanationParams = new IndividualExplanationParams(); // if outputExplanations -> how to explain
    /**
     * Starts as the PARSED output style.
     */
    public MLFlowInputOutput.MLFlowPredictionOutputStyle mlFlowOutputStyle = MLFlowInputOutput.MLFlowPredictionOutputStyle.PARSED;
}
