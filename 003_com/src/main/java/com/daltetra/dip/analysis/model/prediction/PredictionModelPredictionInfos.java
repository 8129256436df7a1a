/*
 * Empty abstract base type for prediction info holders; declares no members.
 */
package com.daltetra.dip.analysis.model.prediction;

public abstract class PredictionModelPredictionInfos  {

}
