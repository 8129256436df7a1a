/*
 * Exports a multiclass logistic regression as a PMML RegressionModel that uses softmax
 * normalization. The constructor reads the model's per-class intercepts and coefficient rows,
 * along with the normalized preprocessing output column names, and builds one logistic regression
 * table per class. Output is set to the multiclass classification form.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification.multiclass;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.PMMLClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.regression.PMMLRegressionModel;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.LogisticRegression;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;

import java.util.ArrayList;
import java.util.List;

@XML.Named(name = "RegressionModel")
public class PMMLLogisticMultiClassClassifier extends PMMLClassifier {

    @XML.Element List<PMMLRegressionModel.PMMLLogisticRegressionTable> RegressionTable = new ArrayList<PMMLRegressionModel.PMMLLogisticRegressionTable>();
    @XML.Attribute  final String normalizationMethod = "softmax"; // Normalization method for posterior distribution

    public PMMLLogisticMultiClassClassifier(MulticlassProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        super((ClassificationPipeline) pipe, rppp);
        Output = PMMLModel.PMMLOutput.multiclassClassification(pipe.getClasses());

        // Assumes the pipeline's model is a LogisticRegression; any other model type fails with
        // ClassCastException.
        LogisticRegression lr = ((LogisticRegression)pipe.getModel());
        // Column names come from the preprocessing output after normalization, and their order
        // must match each coefficient row.
        String[] colnames = PMMLPreprocessing.normalizedOutputColumns(pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing());

        RegressionTable = multiclassTables(pipe.getClasses(), lr.getBaseline(), lr.getCoefficients(), colnames);
    }

    /**
     * The arrays are matched to classes by position: intercepts[i] and coefs[i] belong to
     * classes[i], so both need at least classes.length entries, and coefs[i] must line up with
     * colnames. The assert rejects two or fewer classes only when assertions are enabled.
     */
    static List<PMMLRegressionModel.PMMLLogisticRegressionTable> multiclassTables(String[] classes, double[] intercepts, double[][] coefs, String[] colnames) {
        assert classes.length > 2;
        List<PMMLRegressionModel.PMMLLogisticRegressionTable> tables = new ArrayList<PMMLRegressionModel.PMMLLogisticRegressionTable>();
        for (int i = 0; i < classes.length; i++) {
            tables.add(new PMMLRegressionModel.PMMLLogisticRegressionTable(classes[i], intercepts[i], coefs[i], colnames));
        }
        return tables;
    }

    @Override
    public void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Classifier model) {}
}
