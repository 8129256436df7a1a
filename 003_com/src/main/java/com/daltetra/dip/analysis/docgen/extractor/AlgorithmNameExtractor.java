/*
 * Maps an algorithm identifier, read from a model document through a fixed JsonPath, to a display
 * name for generated documentation. The constructor compiles the path once and extract reuses it.
 * extract reads a string and looks it up by exact constant name in the nested enum. It returns
 * that constant's display name, or the raw identifier when no constant matches. A missing path or
 * a null value ends in an IOException that names the path.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;

public class AlgorithmNameExtractor implements ModelExtractor<String> {
    /**
     * Raw path text, kept only so the error messages can quote it.
     */
    private final String jsonPath;
    /**
     * Compiled form of jsonPath, built once in the constructor so that each extract call skips
     * parsing the expression.
     */
    private final JsonPath compiled;

    /**
     * A holder for algorithm user friendly names.
     */
    public enum AlgorithmType {
        /**
         * Lookup is by exact constant name, so an identifier read from the document must match a
         * name here character for character. Several constants share one display name: both
         * RANDOM_FOREST constants give "Random Forest", for example. So a display name cannot be
         * mapped back to a single identifier.
         */
        PYTHON_ENSEMBLE("Ensemble model in Python "),
        SPARK_ENSEMBLE("Ensemble model in Spark"),
        CUSTOM_PLUGIN("Custom algorithm (Python)"),
        SCIKIT_MODEL("Custom algorithm (scikit-learn)"),
        RANDOM_FOREST_CLASSIFICATION("Random Forest"),
        EXTRA_TREES("Extra trees"),
        RANDOM_FOREST_REGRESSION("Random Forest"),
        RIDGE_REGRESSION("Ridge Regression"),
        LASSO_REGRESSION("Lasso Regression"),
        LEASTSQUARE_REGRESSION("Ordinary Least Squares"),
        LOGISTIC_REGRESSION("Logistic Regression"),
        SVC_CLASSIFICATION("Support Vector Machine (classification)"),
        SVM_REGRESSION("Support Vector Machine"),
        SGD_CLASSIFICATION("Stochastic Gradient Descent"),
        SGD_REGRESSION("Stochastic Gradient Descent"),
        GBT_CLASSIFICATION("Gradient Tree Boosting"),
        GBT_REGRESSION("Gradient Tree Boosting"),
        DECISION_TREE_CLASSIFICATION("Decision Tree"),
        DECISION_TREE_REGRESSION("Decision Tree"),
        KNN("KNN"),
        NEURAL_NETWORK("Neural Network"),
        LARS("LASSO-LARS"),
        XGBOOST_CLASSIFICATION("XGBoost"),
        XGBOOST_REGRESSION("XGBoost"),
        LIGHTGBM_CLASSIFICATION("LightGBM"),
        LIGHTGBM_REGRESSION("LightGBM"),
        DEEP_NEURAL_NETWORK_CLASSIFICATION("Deep Neural Network"),
        DEEP_NEURAL_NETWORK_REGRESSION("Deep Neural Network"),
        TABICL_CLASSIFICATION("TabICL"),
        TABICLV2_CLASSIFICATION("TabICL v2"),
        TABICLV2_REGRESSION("TabICL v2"),
        CATBOOST_CLASSIFICATION("CatBoost"),
        CATBOOST_REGRESSION("CatBoost"),
        KERAS_CODE("Custom algorithm (Keras)"),
        TRIVIAL_IDENTITY_TIMESERIES("Trivial identity"),
        SEASONAL_NAIVE("Seasonal naive"),
        AUTO_ARIMA("AutoARIMA"),
        ARIMA("ARIMA"),
        CROSTON("Croston"),
        ETS("ETS"),
        NHITS("NHITS"),
        SEASONAL_LOESS("Seasonal trend"),
        TFT("TFT"),
        PROPHET("Prophet"),
        GLUONTS_NPTS_FORECASTER("NPTS"),
        GLUONTS_SIMPLE_FEEDFORWARD("Simple feed forward"),
        GLUONTS_DEEPAR("DeepAR"),
        GLUONTS_TRANSFORMER("Transformer"),
        GLUONTS_MQCNN("MQ-CNN"),
        SPARKLING_DEEP_LEARNING("Deep Learning (H2O)"),
        SPARKLING_GBM("Generalized Linear Model (H2O)"),
        SPARKLING_RF("Random Forest (H2O)"),
        SPARKLING_GLM("Generalized Linear Model (H2O)"),
        SPARKLING_NB("Naive Bayes (H2O)"),
        MLLIB_LOGISTIC_REGRESSION("Logistic Regression (MLLib)"),
        MLLIB_DECISION_TREE("Decision Tree (MLLib)"),
        MLLIB_LINEAR_REGRESSION("Linear Regression (MLLib)"),
        MLLIB_RANDOM_FOREST("Random Forest (MLLib)"),
        MLLIB_NAIVE_BAYES("Naive Bayes (MLLib)"),
        MLLIB_GBT("Gradient Tree Boosting (MLLib)"),
        MLLIB_CUSTOM("Custom algorithm (MLLib)"),
        VERTICA_LINEAR_REGRESSION("Linear Regression (Vertica)"),
        VERTICA_LOGISTIC_REGRESSION("Logistic Regression (Vertica)"),
        KMEANS("KMeans"),
        /**
         * Unlike the constants around it, this one is mixed case, so only the exact string
         * "MiniBatchKMeans" matches it.
         */
        MiniBatchKMeans("Mini-Batch KMeans"),
        SPECTRAL("Spectral clustering"),
        WARD("Agglomerative clustering"),
        DBSCAN("DBSCAN"),
        HDBSCAN("HDBSCAN"),
        GMM("Gaussian Mixture"),
        PY_TWO_STEP("Interactive clustering"),
        PY_ISOLATION_FOREST("Isolation Forest"),
        MLLIB_KMEANS("KMeans (MLLib)"),
        MLLIB_GAUSSIAN_MIXTURE("Gaussian Mixture (MLLib)"),
        MLLIB_TWO_STEP("Interactive clustering (MLLib)"),
        MLLIB_ISOLATION_FOREST("Isolation Forest (MLLib)"),
        VERTICA_KMEANS("KMeans (Vertica)"),
        SPARKLING_KMEANS("KMeans (H2O)");

        private String userFriendlyName;

        AlgorithmType(final String userFriendlyName) {
            this.userFriendlyName = userFriendlyName;
        }

        String getUserFriendlyName() {
            return this.userFriendlyName;
        }
    }

    public AlgorithmNameExtractor(final String jsonPath) {
        this.jsonPath = jsonPath;
        // JsonPath.compile rejects an invalid expression here, so a bad path fails when the
        // extractor is built rather than on the first extract call.
        this.compiled = JsonPath.compile(jsonPath);
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        try {
            // The compiled path is evaluated against the document; a path absent from it raises
            // PathNotFoundException, which is handled below.
            final String algorithmName = documentContext.read(compiled);
            if (algorithmName != null) {
                // Linear, case-sensitive scan over all constants comparing names:
                // "LASSO_REGRESSION" returns "Lasso Regression", while "lasso_regression" matches
                // nothing.
                for (AlgorithmType algorithmType : AlgorithmType.values()) {
                    if (algorithmType.name().equals(algorithmName)) {
                        return algorithmType.getUserFriendlyName();
                    }
                }
                // Unknown identifiers pass through unchanged, so an identifier with no constant
                // here is still printed rather than failing; "FOO" yields "FOO".
                return algorithmName;
            } else {
                throw new IOException("Cannot extract the JsonPath \"" + this.jsonPath + "\".");
            }
        } catch (PathNotFoundException e) {
            // A missing path and a null value are reported with the same message, so callers
            // cannot tell the two apart.
            throw new IOException("Cannot extract the JsonPath \"" + this.jsonPath + "\".");
        }
    }

}
