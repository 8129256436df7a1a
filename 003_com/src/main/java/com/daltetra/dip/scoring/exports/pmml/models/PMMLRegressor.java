/*
 * Shared base for the PMML regression models, and the place that chooses which concrete exporter
 * to build. The constructor marks the model as regression, builds the mining schema from the
 * features whose role is INPUT, and attaches the regression output. The static factory looks at
 * the pipeline's model type and returns the matching exporter. It builds linear and single-tree
 * exporters directly and sends forests and boosters to ensemble factory methods.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.ForestRegressor;
import com.daltetra.scoring.models.GradientBoostingRegressor;
import com.daltetra.scoring.models.LinearRegression;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.Pipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PMMLRegressor extends PMMLModel{
	
	@XML.Attribute
	final String functionName = "regression";

	
	/**
	 * This accepts any Pipeline, not only a regression pipeline, which lets tree exports for
	 * boosted classifiers reuse it.
	 */
	public PMMLRegressor(Pipeline pipe, ResolvedPredictionPreprocessingParams rppp){
		super();
		String[] cols = pipe.getPreprocessing().getOutputColumns();
		// Mining fields are the per-feature entries with role INPUT, in map iteration order. The
		// capacity hint comes from the output columns.
		List<PMMLMiningSchema.PMMLMiningField> fields = new ArrayList<>(cols.length);
		for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()){
			if (e.getValue().role == FeaturePreprocessingParams.Role.INPUT)
				fields.add(new PMMLMiningSchema.PMMLMiningField(e.getKey()));
		}
		MiningSchema = PMMLModel.PMMLMiningSchema.fromFields(fields);
		this.Output = PMMLOutput.regression();
	}
	
	/**
	 * The model type is tested in order: linear, then single tree, forest and gradient boosting.
	 */
	public static PMMLRegressor fromRegressionPipeline(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp){
		Regressor model = pipe.getModel();
		if (model instanceof LinearRegression){
			return new LinearModel(pipe, rppp);
		} else if (model instanceof DecisionTreeRegressor){
			return new PMMLTreeRegressor(pipe, rppp);
		} else if (model instanceof ForestRegressor){
			return PMMLTreeEnsembleRegressor.fromForest(pipe, rppp);
		} else if (model instanceof GradientBoostingRegressor){
			return PMMLTreeEnsembleRegressor.fromBooster(pipe, rppp);
		}else {
			// Any other regressor type fails here, and the message names its class.
			throw new IllegalArgumentException("Algorithm " + pipe.getModel().getClass() + " not supported for pmml export.");
		}
	}

}
