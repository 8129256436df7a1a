/*
 * Shared base for the PMML classification models, and the place that chooses which concrete
 * exporter to build. The constructor marks the model as classification, builds the mining schema
 * from the features whose role is INPUT, and attaches the classification output. The static
 * factory looks at the pipeline's model type and returns the matching subclass. Every subclass
 * constructor calls this constructor first.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.models.ForestClassifier;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.LogisticRegression;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PMMLClassifier extends PMMLModel{
	
	@XML.Attribute
	final String functionName = "classification";

	
	public PMMLClassifier(NonProbabilisticClassificationPipeline pipe, ResolvedPredictionPreprocessingParams rppp){
		super();
		String[] cols = pipe.getPreprocessing().getOutputColumns();
		// The list capacity comes from the preprocessing output columns, but the fields come from
		// the per-feature parameters. Only INPUT features are kept, in the iteration order of that
		// map.
		List<PMMLMiningSchema.PMMLMiningField> fields = new ArrayList<>(cols.length);
		for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()){
			if (e.getValue().role == FeaturePreprocessingParams.Role.INPUT)
				fields.add(new PMMLMiningSchema.PMMLMiningField(e.getKey()));
		}
		MiningSchema = PMMLModel.PMMLMiningSchema.fromFields(fields);
		this.Output = PMMLOutput.classification();
	}
	
	/**
	 * This picks the exporter by checking the runtime model type in order: logistic regression,
	 * then single tree, forest and gradient boosting.
	 */
	public static PMMLClassifier fromClassificationPipeline(NonProbabilisticClassificationPipeline pipe, ResolvedPredictionPreprocessingParams rppp){
		Classifier model = pipe.getModel();
		if (model instanceof LogisticRegression){
			return new LogisticModel(pipe, rppp);
		} else if (model instanceof DecisionTreeClassifier){
			return new PMMLTreeClassifier(pipe, rppp);
		} else if (model instanceof ForestClassifier){
			return new PMMLRandomForestClassifier(pipe, rppp);
		} else if (model instanceof GradientBoostingClassifier){
			return new PMMLGradientBoostingClassifier(pipe, rppp);
		}else {
			// Any other model type fails here, and the message names its class.
			throw new IllegalArgumentException("Algorithm " + pipe.getModel().getClass() + " not supported for pmml export.");
		}
	}

}
