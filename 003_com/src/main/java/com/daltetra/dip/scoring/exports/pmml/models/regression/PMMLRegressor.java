/*
 * Base for PMML exports of single regression models. Each constructor fills the mining schema from
 * the pipeline and sets a regression output. The static factory picks the concrete exporter from
 * the pipeline's model class and then adds the target field. Subclasses add their model body and
 * may add derived fields to a transformation dictionary.
 */
package com.daltetra.dip.scoring.exports.pmml.models.regression;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.ForestRegressor;
import com.daltetra.scoring.models.GradientBoostingRegressor;
import com.daltetra.scoring.models.LinearRegression;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.Pipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;

public abstract class PMMLRegressor extends PMMLModel {

    /**
     * Written as the functionName attribute, with the same value for every regressor.
     */
    @XML.Attribute
    final String functionName = "regression";

    public PMMLRegressor(Pipeline<?,?> pipe, ResolvedPredictionPreprocessingParams rppp) {
        this.MiningSchema = PMMLModel.PMMLMiningSchema.createFrom(pipe, rppp);
        this.Output = PMMLModel.PMMLOutput.regression();
    }

    /**
     * Same as the two-argument constructor, except that the output is built with a class name, as
     * in the tree constructor that takes a class name.
     */
    public PMMLRegressor(Pipeline<?,?> pipe, ResolvedPredictionPreprocessingParams rppp, String className) {
        this.MiningSchema = PMMLModel.PMMLMiningSchema.createFrom(pipe, rppp);
        this.Output = PMMLModel.PMMLOutput.regression(className);
    }

    public static PMMLRegressor fromRegressionPipeline(RegressionPipeline pipe, ResolvedSingleTargetPredictionPreprocessingParams rppp) {
        PMMLRegressor pmmlRegressor;
        Regressor model = pipe.getModel();
        // The checks run in this order and the first instanceof match wins, so a model matching
        // several types takes the earliest branch.
        if (model instanceof LinearRegression) {
            pmmlRegressor = new PMMLLinearModel(pipe, rppp);
        } else if(model instanceof DecisionTreeRegressor) {
            pmmlRegressor = new PMMLTreeRegressor(pipe, rppp);
        } else if(model instanceof ForestRegressor) {
            pmmlRegressor = PMMLTreeEnsembleRegressor.fromForest(pipe, rppp);
        } else if (model instanceof GradientBoostingRegressor) {
            pmmlRegressor =  PMMLTreeEnsembleRegressor.fromBooster(pipe, rppp);
        } else {
            // Any other model class stops the export here, before any exporter is built.
            throw new IllegalArgumentException("Algorithm " + pipe.getModel().getClass() + " not supported for pmml export.");
        }
        // The target is added only after construction, so exporters built directly through their
        // constructors don't get the target field from this step.
        String target = rppp.getTarget();
        pmmlRegressor.addTargetField(target);
        return pmmlRegressor;
    }

    /**
     * Called with column names and the pipeline's model; each implementation decides which derived
     * fields, if any, its model needs.
     */
    public abstract void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Regressor model);


}
