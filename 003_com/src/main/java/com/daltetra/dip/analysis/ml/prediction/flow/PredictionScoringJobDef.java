/*
 * Plain data holder for a resolved prediction scoring job. It carries the project, the input and
 * output dataset references with their read parameters, the active model folder and model
 * identifier, the partition mode, the recipe parameters, the expanded preparation script with its
 * output schema, and a resource mapping.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;

import java.util.Map;

public class PredictionScoringJobDef {

    public String projectKey;
    public FlowDatasetRef input;
    public FlowDatasetRef output;
    public String activeModelFolder;
    public FullModelId fmi;
    public PredictionScoringRecipeStatusComputer.ModelPartitionMode modelPartitionMode;
    public InputDatasetsReadParams readParams;
    public TabularPredictionScoringRecipePayloadParams desc;
    public SerializedShakerScript script;
    public Schema prepOutSchema;
    public Map<String, String> resourceMapping;
}
