/*
 * Exports a binary logistic regression as a PMML RegressionModel. It turns the two classes'
 * intercepts and coefficients into a single table of their differences, plus an empty table for
 * the other class, and normalizes the result with softmax.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification.binary;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.models.regression.PMMLRegressionModel;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.LogisticRegression;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;

import java.util.ArrayList;
import java.util.List;

@XML.Named(name="RegressionModel")
public class PMMLLogisticBinaryClassifier extends PMMLBinaryClassifier {
    @XML.Element
    final List<PMMLRegressionModel.PMMLLogisticRegressionTable> RegressionTable;
    /**
     * With softmax over one scored table s and one zero table, the first class gets e^s/(e^s+1),
     * which is the logistic of the difference.
     */
    @XML.Attribute final String normalizationMethod = "softmax";

    public PMMLLogisticBinaryClassifier(BinaryProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        super(pipe, rppp);
        LogisticRegression lr = (LogisticRegression)pipe.getModel();
        RegressionTable = createPMMLRegressionTableFromScoringModel(pipe, lr, pipe.getClasses());
    }

    /**
     * Plain input columns need no derived fields.
     */
    @Override
    public void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Classifier model) {
    }

    private List<PMMLRegressionModel.PMMLLogisticRegressionTable> createPMMLRegressionTableFromScoringModel(BinaryProbabilisticPipeline pipe, LogisticRegression lr, String[] classes) {
        // Column names come from the preprocessing output columns after normalization, and they
        // must line up with the coefficient order.
        return binaryTables(classes, lr.getBaseline(), lr.getCoefficients(), PMMLPreprocessing.normalizedOutputColumns(pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing()));
    }

    /**
     * Needs at least two intercepts and two coefficient rows, with the second row at least as long
     * as the first. For example, intercepts [1.5, 0.5] give 1.0, and coefs [[2,3],[1,1]] give
     * [1,2].
     */
    static List<PMMLRegressionModel.PMMLLogisticRegressionTable> binaryTables(String[] classes, double[] intercepts, double[][] coefs, String[] colnames) {
        List<PMMLRegressionModel.PMMLLogisticRegressionTable> tables = new ArrayList<>();
        double intercept = intercepts[0] - intercepts[1];
        double[] coef = new double[coefs[0].length];
        for (int i = 0; i < coef.length; i++) {
            coef[i] = coefs[0][i]-coefs[1][i];
        }
        tables.add(new PMMLRegressionModel.PMMLLogisticRegressionTable(classes[0], intercept, coef, colnames));
        tables.add(new PMMLRegressionModel.PMMLLogisticRegressionTable(classes[1])); // Only one class needs coefficients because proba_0 = 1-proba_1;
        return tables;
    }
}
