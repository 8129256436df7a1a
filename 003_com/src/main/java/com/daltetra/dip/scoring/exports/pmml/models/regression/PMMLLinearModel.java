/*
 * Exports a linear regression pipeline as a PMML RegressionModel element. The regressor base
 * builds the mining schema and the regression output, and one regression table is built from the
 * model against the normalized preprocessing output column names.
 */
package com.daltetra.dip.scoring.exports.pmml.models.regression;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.scoring.models.LinearRegression;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.Pipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;

@XML.Named(name="RegressionModel")
public class PMMLLinearModel extends PMMLRegressor {

    /**
     * Serialized as the RegressionTable child element; final, so it is set once, in the
     * constructor.
     */
    @XML.Element
    public final PMMLRegressionModel.PMMLLinearRegressionTable RegressionTable;

    public PMMLLinearModel(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        super((Pipeline) pipe, rppp);
        // The cast assumes the caller already checked the model type, as fromRegressionPipeline
        // does.
        LinearRegression reg = (LinearRegression)pipe.getModel();
        // Column names go through the same normalization that the tree exporters use, so the names
        // stay consistent across the export.
        String[] normalizedCols = PMMLPreprocessing.normalizedOutputColumns(pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing());
        this.RegressionTable = new PMMLRegressionModel.PMMLLinearRegressionTable(normalizedCols, reg);
    }

    /**
     * A linear table adds no derived fields, so the dictionary is left unchanged.
     */
    @Override
    public void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Regressor model) {
        //nothing to do
    }
}
