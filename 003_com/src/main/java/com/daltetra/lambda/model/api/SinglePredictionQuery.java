/*
 * One features-and-context item that carries the options a batch query holds for all its items.
 */
package com.daltetra.lambda.model.api;

public class SinglePredictionQuery extends MultiplePredictionQuery.Item {
    public PredictionQueryDispatch dispatch;
    public ExplanationsQuery explanations;
    public MultiplePredictionQuery.PyPredictionAdvancedOptions pyPredictionAdvancedOptions;
    public String partition;
}
