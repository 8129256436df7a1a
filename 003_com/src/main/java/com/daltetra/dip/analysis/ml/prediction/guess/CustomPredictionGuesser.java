/*
 * Builds the default modeling parameters for user-written custom models, with one branch per
 * backend. guessAlgorithms dispatches on the task's backend type: the MLlib path fills the custom
 * MLlib list with a sample Spark random forest snippet, and the Python in-memory path fills the
 * custom Python list with a sample scikit-learn AdaBoost snippet. Each path works in one of two
 * ways. It either keeps task.modeling and re-enables the custom entries already there, or it uses
 * a params object built from the prediction type and current modeling, whose list is replaced by
 * one default entry. Any other backend throws.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CustomPredictionGuesser extends ClassicalPredictionGuesser {
    public CustomPredictionGuesser(ClassicalPredictionMLTask task, MemTable table) {
        super(task, table);
    }

    /**
     * Reads the prediction type from the guesser's own task field, not from the task argument that
     * guessPythonAlgorithms receives. The returned entry is always enabled.
     */
    protected PredictionModelingParams.CustomPythonParams buildDefaultCustomPythonParams(){
        PredictionModelingParams.CustomPythonParams cpp = new PredictionModelingParams.CustomPythonParams();
        cpp.enabled = true;
        // Regression gets the regressor sample. Binary and multiclass share the classifier sample,
        // which also asks for a classes_ attribute and an optional predict_proba. Any other type
        // throws instead of returning an entry with no code.
        switch (task.predictionType) {
            case REGRESSION:
                cpp.code =
                    "# This sample code uses a standard scikit-learn algorithm, the Adaboost regressor.\n\n" +
                    "# Your code must create a 'clf' variable. This clf must be a scikit-learn compatible\n" +
                    "# model, ie, it should:\n" +
                    "#  1. have at least fit(X,y) and predict(X) methods\n" +
                    "#  2. inherit sklearn.base.BaseEstimator\n" +
                    "#  3. handle the attributes in the __init__ function\n" +
                    "#     See: https://doc.daltetra.com/dss/latest/machine-learning/custom-models.html\n\n" +
                    "from sklearn.ensemble import AdaBoostRegressor\n\n" +
                    "clf = AdaBoostRegressor(n_estimators=20)\n";
                break;
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                cpp.code = "" +
                    "# This sample code uses a standard scikit-learn algorithm, the Adaboost classifier.\n\n" +
                    "# Your code must create a 'clf' variable. This clf must be a scikit-learn compatible\n" +
                    "# classifier, ie, it should:\n" +
                    "#  1. have at least fit(X,y) and predict(X) methods\n" +
                    "#  2. inherit sklearn.base.BaseEstimator\n" +
                    "#  3. handle the attributes in the __init__ function\n" +
                    "#  4. have a classes_ attribute\n" +
                    "#  5. have a predict_proba method (optional)\n" +
                    "#     See: https://doc.daltetra.com/dss/latest/machine-learning/custom-models.html\n\n" +
                    "from sklearn.ensemble import AdaBoostClassifier\n\n" +
                    "clf = AdaBoostClassifier(n_estimators=20)\n";
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
        }

        return cpp;
    }
    private PredictionModelingParams guessPythonAlgorithms(ClassicalPredictionMLTask task, Boolean keepExistingParameters){
        // When keeping parameters, params is the same object as task.modeling, so enabling or
        // replacing the list below changes the task's settings directly. Otherwise a separate
        // object is returned and task.modeling is not touched here.
        PredictionModelingParams params = keepExistingParameters ? task.modeling : new PredictionModelingParams(task.predictionType, task.modeling);

        // Example: keep=true with two saved entries sets both to enabled and adds nothing.
        // Keep=true with an empty list falls to the else branch and ends with one default entry.
        // Keep=false always ends with exactly one default entry.
        if (keepExistingParameters && !params.custom_python.isEmpty()){
            for (PredictionModelingParams.CustomPythonParams customPythonParams: params.custom_python) {
                customPythonParams.enabled = true;
            }
        } else {
            params.custom_python = new ArrayList<>();
            params.custom_python.add(buildDefaultCustomPythonParams());
        }
        return  params;
    }

    private  PredictionModelingParams.MLLibCustomGridParams buildDefaultMLLibCustomGridParams(){
        PredictionModelingParams.MLLibCustomGridParams mlcgp = new PredictionModelingParams.MLLibCustomGridParams();
        mlcgp.initializationCode = "Custom MLlib model";
        mlcgp.enabled = true;
        // The target variable name becomes the label column in the generated snippet. The features
        // column and prediction column names are fixed strings the snippet itself says must not
        // change. Unsupported types throw before any entry is returned.
        switch (task.predictionType) {
            case REGRESSION:
                mlcgp.initializationCode =
                    "// This sample code uses a standard MLlib algorithm, the RandomForestRegressor.\n\n" +
                    "// import the Estimator from spark.ml\n" +
                    "import org.apache.spark.ml.regression.RandomForestRegressor\n\n" +
                    "// instantiate the Estimator\n" +
                    "new RandomForestRegressor()\n" +
                    "   .setLabelCol(\"" + task.targetVariable + "\")  // Must be the target column\n" +
                    "   .setFeaturesCol(\"__dku_features\")  // Must always be __dku_features\n" +
                    "   .setPredictionCol(\"prediction\")  // Must always be prediction\n" +
                    "   .setNumTrees(50)\n" +
                    "   .setMaxDepth(8)\n";
                break;
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                mlcgp.initializationCode = "" +
                    "// This sample code uses a standard MLlib algorithm, the RandomForestClassifier.\n\n" +
                    "// import the Estimator from spark.ml\n" +
                    "import org.apache.spark.ml.classification.RandomForestClassifier\n\n" +
                    "// instantiate the Estimator\n" +
                    "new RandomForestClassifier()\n" +
                    "   .setLabelCol(\"" +  task.targetVariable + "\")  // Must be the target column\n" +
                    "   .setFeaturesCol(\"__dku_features\")  // Must always be __dku_features\n" +
                    "   .setPredictionCol(\"prediction\")    // Must always be prediction\n" +
                    "   .setNumTrees(50)\n" +
                    "   .setMaxDepth(8)\n";
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
        }

        return mlcgp;
    }

    private PredictionModelingParams guessMLLibAlgorithms(ClassicalPredictionMLTask task, Boolean keepExistingParameters){

        PredictionModelingParams params = keepExistingParameters ? task.modeling : new PredictionModelingParams(task.predictionType, task.modeling);

        // Same keep-or-replace rule as the Python path, applied to the custom MLlib list.
        if (keepExistingParameters && !params.custom_mllib.isEmpty()){
            for (PredictionModelingParams.MLLibCustomGridParams customMLLib : params.custom_mllib) {
                customMLLib.enabled = true;
            }
        } else {
            params.custom_mllib = new ArrayList<>();
            params.custom_mllib.add(buildDefaultMLLibCustomGridParams());
        }

        return  params;
    }

    @Override
    public PredictionModelingParams guessAlgorithms(MemTable table, ClassicalPredictionMLTask task, boolean keepExistingParams) {
        // Only MLlib and in-memory Python are handled; any other backend type throws
        // IllegalArgumentException.
        switch (task.backendType){
            case MLLIB:
                return guessMLLibAlgorithms(task,keepExistingParams);
            case PY_MEMORY:
                return guessPythonAlgorithms(task,keepExistingParams);
            default:
                throw new IllegalArgumentException(task.backendType+" not supported.");
        }
    }

    private static final Logger logger = Logger.getLogger("dku.analysis.guess");
}
