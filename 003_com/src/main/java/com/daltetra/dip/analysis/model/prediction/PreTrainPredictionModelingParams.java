/*
 * Holds the settings for training one prediction algorithm before training starts: which
 * Algorithm, the hyperparameter space for it, metrics, grid search settings, causal options and
 * report flags. Each Algorithm constant carries one PredictionAlgorithmMeta built when the enum is
 * first loaded, so every params object using that constant shares the same meta instance.
 * Description, naming, probability and search-strategy queries are handed to algorithm.meta, which
 * gets this object and can read whichever grid field it needs. The two-argument constructor copies
 * report flags and grid search settings from a PredictionModelingParams. setCausalMethodFields
 * must run before generatePreTrainDescription or generateName if causal output is wanted.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.*;
import com.daltetra.dip.analysis.model.prediction.algorithms.EnsembleMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.PredictionAlgorithmMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.VirtualAlgorithmMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.ArimaMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.AutoArimaMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.CatBoostMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.CausalForestMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.CrostonMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.CustomScikitMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.DeepNeuralNetworkMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.ETSMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.GluonTSMXNetDeepARMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.GluonTSMXNetMQCNNMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.GluonTSMXNetSimpleFeedForwardMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.GluonTSMXNetTransformerMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.GluonTSNPTSForecasterMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.GluonTSTorchDeepARMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.GluonTSTorchSimpleFeedForwardMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.KNNMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.KerasMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.LarsMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.LassoMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.LightGBMMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.NHITSMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.NeuralNetworkMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.OLSMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.ProphetMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.PyCustomPluginMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.PyDecisionTreeMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.PyExtraTreesMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.PyGradientBoostingMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.PyLogisticMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.PyRandomForestMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.RidgeMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.SGDMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.SVMMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.SeasonalLoessMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.SeasonalNaiveMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.TFTMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.TabICLMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.TabICLv2Meta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.TrivialIdentityTimeseriesMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.python.XGBoostMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.MLLibCustomMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.MLLibDecisionTreeMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.MLLibGBTMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.MLLibLinearRegressionMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.MLLibLogisticRegressionMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.MLLibNBMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.MLLibRandomForestMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.SparklingDeepLearningMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.SparklingGBMMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.SparklingGLMMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.SparklingNBMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.spark.SparklingRandomForestMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.vertica.VerticaLinearRegressionMeta;
import com.daltetra.dip.analysis.model.prediction.algorithms.vertica.VerticaLogitMeta;
import com.daltetra.dip.utils.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class PreTrainPredictionModelingParams implements PreTrainModelingParams {

    /**
     * Each constant wraps one meta instance, and its backend type is taken from that meta. Several
     * meta classes are reused with a boolean argument to tell paired constants apart, e.g.
     * RANDOM_FOREST_CLASSIFICATION passes true and RANDOM_FOREST_REGRESSION passes false.
     */
    public enum Algorithm {
        /**
         * The two ensemble constants share EnsembleMeta and differ only by the boolean, true for
         * the Python one and false for the Spark one.
         */
        PYTHON_ENSEMBLE(new EnsembleMeta(true)),
        SPARK_ENSEMBLE(new EnsembleMeta(false)),
        RANDOM_FOREST_CLASSIFICATION( new PyRandomForestMeta(true)),
        EXTRA_TREES ( new PyExtraTreesMeta()),
        CUSTOM_PLUGIN ( new PyCustomPluginMeta()),
        SCIKIT_MODEL(new CustomScikitMeta()),
        RANDOM_FOREST_REGRESSION( new PyRandomForestMeta(false)),
        RIDGE_REGRESSION ( new RidgeMeta()),
        LASSO_REGRESSION ( new LassoMeta()),
        LEASTSQUARE_REGRESSION ( new OLSMeta()),
        LOGISTIC_REGRESSION(new PyLogisticMeta()),
        SVC_CLASSIFICATION(new SVMMeta(true)),
        SVM_REGRESSION(new SVMMeta(false)),
        SGD_CLASSIFICATION(new SGDMeta(true)),
        SGD_REGRESSION(new SGDMeta(false)),
        GBT_CLASSIFICATION ( new PyGradientBoostingMeta(true)),
        GBT_REGRESSION ( new PyGradientBoostingMeta(false)),
        DECISION_TREE_CLASSIFICATION ( new PyDecisionTreeMeta(true)),
        DECISION_TREE_REGRESSION ( new PyDecisionTreeMeta(false)),
        KNN(new KNNMeta()),
        NEURAL_NETWORK(new NeuralNetworkMeta()),
        LARS(new LarsMeta()),
        LIGHTGBM_CLASSIFICATION(new LightGBMMeta(true)),
        LIGHTGBM_REGRESSION(new LightGBMMeta(false)),
        XGBOOST_CLASSIFICATION(new XGBoostMeta(true)),
        XGBOOST_REGRESSION(new XGBoostMeta(false)),
        CATBOOST_CLASSIFICATION(new CatBoostMeta(true)),
        CATBOOST_REGRESSION(new CatBoostMeta(false)),
        DEEP_NEURAL_NETWORK_CLASSIFICATION(new DeepNeuralNetworkMeta(true)),
        DEEP_NEURAL_NETWORK_REGRESSION(new DeepNeuralNetworkMeta(false)),
        TABICL_CLASSIFICATION(new TabICLMeta()),
        TABICLV2_CLASSIFICATION(new TabICLv2Meta(true)),
        TABICLV2_REGRESSION(new TabICLv2Meta(false)),
        KERAS_CODE(new KerasMeta()),

        SPARKLING_DEEP_LEARNING(new SparklingDeepLearningMeta()),
        SPARKLING_GBM(new SparklingGBMMeta()),
        SPARKLING_RF(new SparklingRandomForestMeta()),
        SPARKLING_GLM(new SparklingGLMMeta()),
        SPARKLING_NB(new SparklingNBMeta()),
        MLLIB_LOGISTIC_REGRESSION(new MLLibLogisticRegressionMeta()),
        MLLIB_DECISION_TREE(new MLLibDecisionTreeMeta()),
        MLLIB_LINEAR_REGRESSION(new MLLibLinearRegressionMeta()),
        MLLIB_RANDOM_FOREST(new MLLibRandomForestMeta()),
        MLLIB_NAIVE_BAYES(new MLLibNBMeta()),
        MLLIB_GBT(new MLLibGBTMeta()),
        MLLIB_CUSTOM(new MLLibCustomMeta()),
        VERTICA_LINEAR_REGRESSION(new VerticaLinearRegressionMeta()),
        VERTICA_LOGISTIC_REGRESSION(new VerticaLogitMeta()),
        /**
         * The two virtual constants each build their own VirtualAlgorithmMeta, so they hold
         * distinct instances of the same class.
         */
        VIRTUAL_MLFLOW_PYFUNC (new VirtualAlgorithmMeta()),
        VIRTUAL_PROXY_MODEL (new VirtualAlgorithmMeta()),
        TRIVIAL_IDENTITY_TIMESERIES(new TrivialIdentityTimeseriesMeta()),
        SEASONAL_NAIVE(new SeasonalNaiveMeta()),
        AUTO_ARIMA(new AutoArimaMeta()),
        ARIMA(new ArimaMeta()),
        CROSTON(new CrostonMeta()),
        ETS(new ETSMeta()),
        NHITS(new NHITSMeta()),
        TFT(new TFTMeta()),
        SEASONAL_LOESS(new SeasonalLoessMeta()),
        PROPHET(new ProphetMeta()),
        GLUONTS_NPTS_FORECASTER(new GluonTSNPTSForecasterMeta()),
        GLUONTS_TORCH_SIMPLE_FEEDFORWARD(new GluonTSTorchSimpleFeedForwardMeta()),
        GLUONTS_TORCH_DEEPAR(new GluonTSTorchDeepARMeta()),
        GLUONTS_SIMPLE_FEEDFORWARD(new GluonTSMXNetSimpleFeedForwardMeta()),
        GLUONTS_DEEPAR(new GluonTSMXNetDeepARMeta()),
        GLUONTS_TRANSFORMER(new GluonTSMXNetTransformerMeta()),
        GLUONTS_MQCNN(new GluonTSMXNetMQCNNMeta()),
        CAUSAL_FOREST(new CausalForestMeta())
        ;

        /**
         * Read once from meta.backendType() when the constant is built and never changed
         * afterwards, so it cannot follow any later change inside the meta.
         */
        public final MLTask.BackendType backendType;
        public final PredictionAlgorithmMeta meta;

        Algorithm(PredictionAlgorithmMeta meta) {
            this.backendType = meta.backendType();
            this.meta = meta;
        }
    }

    /**
     * A fixed-size list from Arrays.asList, so add or remove throws UnsupportedOperationException.
     * It leaves out the ensembles, Keras, both CatBoost constants, every Spark, H2O, MLlib and
     * Vertica constant, the virtual ones, the time series ones and CAUSAL_FOREST itself. A new
     * Python tabular algorithm is not picked up unless it is listed here.
     */
    public static final List<Algorithm> CAUSAL_BASE_LEARNERS = Arrays.asList(
            Algorithm.RANDOM_FOREST_CLASSIFICATION, Algorithm.RANDOM_FOREST_REGRESSION, Algorithm.EXTRA_TREES,
            Algorithm.CUSTOM_PLUGIN, Algorithm.SCIKIT_MODEL, Algorithm.RIDGE_REGRESSION, Algorithm.LASSO_REGRESSION,
            Algorithm.LEASTSQUARE_REGRESSION, Algorithm.LOGISTIC_REGRESSION, Algorithm.SVC_CLASSIFICATION,
            Algorithm.SVM_REGRESSION, Algorithm.SGD_CLASSIFICATION, Algorithm.SGD_REGRESSION,
            Algorithm.GBT_CLASSIFICATION, Algorithm.GBT_REGRESSION, Algorithm.DECISION_TREE_CLASSIFICATION,
            Algorithm.DECISION_TREE_REGRESSION, Algorithm.KNN, Algorithm.NEURAL_NETWORK, Algorithm.LARS,
            Algorithm.LIGHTGBM_CLASSIFICATION, Algorithm.LIGHTGBM_REGRESSION, Algorithm.XGBOOST_CLASSIFICATION,
            Algorithm.XGBOOST_REGRESSION, Algorithm.DEEP_NEURAL_NETWORK_CLASSIFICATION,
            Algorithm.DEEP_NEURAL_NETWORK_REGRESSION, Algorithm.TABICL_CLASSIFICATION,
            Algorithm.TABICLV2_CLASSIFICATION, Algorithm.TABICLV2_REGRESSION
    );

    /**
     * Every method except setCausalMethodFields and getEvaluationMetricName dereferences
     * algorithm.meta. This field must therefore be set before calling them, and the no-argument
     * constructor leaves it null.
     */
    public Algorithm algorithm;

    /**
     * Nothing in this class reads the search-space fields below. They start null and are read by
     * the algorithm's meta through the object passed to it.
     */
    public RandomForestHyperparametersSpace rf_regressor_grid;
    /**
     * The classifier and extra-trees grids share the regressor's RandomForestHyperparametersSpace
     * type but are separate fields.
     */
    public RandomForestHyperparametersSpace rf_classifier_grid;
    public RandomForestHyperparametersSpace extra_trees_grid;

    public GBTClassificationHyperparametersSpace gbt_classifier_grid;

    public GBTRegressionHyperparametersSpace gbt_regressor_grid;

    public DecisionTreeHyperparametersSpace dtc_classifier_grid;

    public LogisticRegressionHyperparametersSpace logit_grid;

    public NeuralNetworkHyperparametersSpace neural_network_grid;

    public SVMHyperparametersSpace svc_grid;

    /**
     * The SVM classifier and regressor use two fields of the same SVMHyperparametersSpace type.
     */
    public SVMHyperparametersSpace svr_grid;

    public LeastSquareHyperparametersSpace least_squares_grid;

    public SGDClassificationHyperparametersSpace sgd_grid;

    public SGDRegressionHyperparametersSpace sgd_reg_grid;

    public RidgeRegressionHyperparametersSpace ridge_grid;

    public LassoHyperparametersSpace lasso_grid;

    public LarsHyperparametersSpace lars_grid;

    public KNNHyperparametersSpace knn_grid;

    /**
     * LightGBM keeps separate regression and classification fields of one type.
     */
    public LightGBMHyperParametersSpace lightgbm_regression_grid;
    public LightGBMHyperParametersSpace lightgbm_classification_grid;

    /**
     * Only one XGBoost field exists, although two constants use XGBoostMeta, one with true and one
     * with false.
     */
    public XGBoostHyperparametersSpace xgboost_grid;

    /**
     * Like LightGBM, CatBoost keeps one field per variant of a shared type.
     */
    public CatBoostHyperparametersSpace catboost_regression_grid;
    public CatBoostHyperparametersSpace catboost_classification_grid;
    public DeepNeuralNetworkHyperParameterSpace deep_neural_network_regression_grid;
    public DeepNeuralNetworkHyperParameterSpace deep_neural_network_classification_grid;
    public TabICLHyperparametersSpace tabicl_classification_grid;
    public TabICLv2ClassificationHyperparametersSpace tabiclv2_classification_grid;
    public TabICLv2RegressionHyperparametersSpace tabiclv2_regression_grid;


    public CustomPythonParams custom_python;

    public CustomPythonPluginParams plugin_python_grid;

    public KerasCodeParams keras;

    // Time series algorithms
    public TrivialIdentityTimeseriesSpace trivial_identity_timeseries_grid;
    /**
     * The time series search spaces. Each field has its own space type, one per time series
     * constant except AUTO_ARIMA, which uses autoarima_timeseries_grid.
     */
    public SeasonalNaiveSpace seasonal_naive_timeseries_grid;
    public AutoArimaSpace autoarima_timeseries_grid;
    public ArimaSpace arima_grid;
    public CrostonSpace croston_timeseries_grid;
    public ETSSpace ets_timeseries_grid;
    public SeasonalLoessSpace seasonal_loess_timeseries_grid;
    public ProphetSpace prophet_timeseries_grid;
    public TFTSpace tft_timeseries_grid;
    public NHITSSpace nhits_timeseries_grid;
    public GluonTSNPTSForecasterSpace gluonts_npts_timeseries_grid;
    public GluonTSTorchSimpleFeedForwardSpace gluonts_torch_simple_feed_forward_timeseries_grid;
    public GluonTSTorchDeepARSpace gluonts_torch_deepar_timeseries_grid;
    public GluonTSMXNetSimpleFeedForwardSpace gluonts_simple_feed_forward_timeseries_grid;
    public GluonTSMXNetDeepARSpace gluonts_deepar_timeseries_grid;
    public GluonTSMXNetTransformerSpace gluonts_transformer_timeseries_grid;
    public GluonTSMXNetMQCNNSpace gluonts_mqcnn_timeseries_grid;

    /**
     * The MLlib search spaces. The random forest and GBT fields share
     * MLLibTreesEnsembleGridParams.
     */
    public MLLibLogisticRegressionGridParams mllib_logit_grid;
    public MLLibDecisionTreeGridParams mllib_dt_grid;
    public MLLibNaiveBayesGridParams mllib_naive_bayes_grid;
    public MLLibLinearRegressionGridParams mllib_linreg_grid;
    public MLLibTreesEnsembleGridParams mllib_rf_grid;
    public MLLibTreesEnsembleGridParams mllib_gbt_grid;
    public MLLibCustomGridParams custom_mllib_grid;

    /**
     * The H2O search spaces, one per SPARKLING constant.
     */
    public H2ODeepLearningGridParams deep_learning_sparkling_grid;
    public H2OGBMGridParams gbm_sparkling_grid;
    public H2OGLMGridParams glm_sparkling_grid;
    public H2ORandomForestGridParams rf_sparkling_grid;
    public H2ONaiveBayesGridParams nb_sparkling_grid;

    public VerticaLinearRegParams vertica_linreg_grid;

    public VerticaLogisticRegParams vertica_logit_grid;
    public EnsembleParams ensemble_params;

    /**
     * A plain int that defaults to 0 when not set.
     */
    public int max_ensemble_nodes_serialized;

    public CausalForestHyperparameterSpace causal_forest_grid;
    /**
     * Null means no causal method; generatePreTrainDescription and generateName then add nothing
     * causal. It is set together with meta_learner through setCausalMethodFields.
     */
    public CausalLearningMethod causal_method;
    /**
     * Read only when causal_method is META_LEARNER. In that case it must be non-null, or
     * generatePreTrainDescription and generateName throw a NullPointerException.
     */
    public CausalMetaLearner meta_learner;

    /**
     * getEvaluationMetricName dereferences this field without a check, so it must be set before
     * that call.
     */
    public MetricParams metrics;
    public boolean autoOptimizeThreshold;
    // Only used if autoOptimizeThreshold is false
    public double forcedClassifierThreshold;
    /**
     * The two-argument constructor fills this from the algorithm's meta. The no-argument
     * constructor keeps false.
     */
    public boolean isShiftWindowsCompatible = false;
    /**
     * The gridLength is the number of different combinations of hyperparameters explored during the grid search.
     */
    public int gridLength = 1;

    /**
     * Starts as a fresh default instance. The two-argument constructor replaces it with a deep
     * copy of the source's settings.
     */
    public GridSearchParams grid_search_params =  new GridSearchParams();

    // Set when a plugin algorithm provides its own grid search parameters
    public boolean pluginAlgoCustomGridSearch = false;

    // will train and produce a separate set of models with increasing training size of each split
    public boolean computeLearningCurves;
    // skip permutation importance and other similar reports
    public boolean skipExpensiveReports;
    // skip only permutation importance (but not other similar expensive reports)
    public boolean skipPermutationImportance = true;
    // generate permutation importance per identifier in case of time series
    public boolean perIdentifierPermutationImportance = false;

    // predict propensity trimming and weights
    public PropensityModeling propensityModeling;

    /**
     * Leaves algorithm, metrics and the causal fields null and the flags at their declared
     * defaults. Callers must fill in algorithm, and metrics where needed, before using the other
     * methods.
     */
    public PreTrainPredictionModelingParams(){}

    /**
     * Copies only the report flags, grid search settings and propensity modeling from pmp. Grids,
     * metrics, causal fields and computeLearningCurves are left for the caller to set. A null
     * algorithm or pmp throws a NullPointerException.
     */
    public PreTrainPredictionModelingParams(Algorithm algorithm, PredictionModelingParams pmp) {
        this.algorithm = algorithm;
        this.skipExpensiveReports = pmp.skipExpensiveReports;
        this.skipPermutationImportance = pmp.skipPermutationImportance;
        this.perIdentifierPermutationImportance = pmp.perIdentifierPermutationImportance;
        // A deep copy, so changing the grid search settings of this object does not change pmp or
        // any other params built from it.
        this.grid_search_params = JSON.deepCopy(pmp.gridSearchParams);
        // A plain reference assignment, so this object and pmp share the same PropensityModeling
        // instance.
        this.propensityModeling = pmp.propensityModeling;
        this.isShiftWindowsCompatible = algorithm.meta.isShiftWindowsCompatible();
    }

    /**
     * Store causal learning method on the PreTrainPredictionModelingParams object.
     * @param method  causal learning method used
     * @param metaLearner  provided if the meta-learner method is used
     */
    public void setCausalMethodFields(CausalLearningMethod method, @Nullable CausalMetaLearner metaLearner) {
        // Both fields are overwritten together. Passing META_LEARNER with a null metaLearner is
        // accepted here but fails later when the name or description is built.
        this.causal_method = method;
        this.meta_learner = metaLearner;
    }

    /**
     * Description solely based on the configuration before the train
     */
    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription() {
        // The meta builds the base description from this object's fields. Causal parameters are
        // appended to that same object, which is then returned.
        ModelTrainInfo.PreSearchDescription desc = algorithm.meta.generatePreTrainDescription(this);
        if (this.causal_method != null) {
            // Uses the enum constant name, not a display name, for the causal method.
            desc.withSVParam("Causal learning method", this.causal_method.name());
            if (CausalLearningMethod.META_LEARNER.equals(this.causal_method)) {
                // Added only for META_LEARNER, using the meta-learner's displayName.
                desc.withSVParam("Meta-learner", this.meta_learner.displayName);
            }
        }

        return desc;
    }

    @Override
    public String generateName() {
        // For META_LEARNER the name gets a prefix. With displayName "X" and a base name "Y" from
        // the meta, the result is "X | Y". Every other method, including null, returns the base
        // name alone.
        if (CausalLearningMethod.META_LEARNER.equals(this.causal_method)) {
            return this.meta_learner.displayName + " | " + algorithm.meta.generateName(this);
        } else {
            return algorithm.meta.generateName(this);
        }
    }

    @Override
    public String getEvaluationMetricName() {
        // Returns null when no metric is chosen, the user's custom name for CUSTOM, and otherwise
        // the enum's toString.
        if (metrics.evaluationMetric == null) {
            return null;
        } else if (metrics.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM) {
            return metrics.customEvaluationMetricName;
        } else {
            return metrics.evaluationMetric.toString();
        }
    }

    /**
     * Test if the strategy chosen by the user is supported by this algorithm backend
     * @param currentSearchStrategy The strategy chosen by the user
     * @return An Optional filled with the maximum supported strategy when the current one is not supported by the backend that will train the model
     */
    public Optional<GridSearchParams.Strategy> checkMaximumSearchStrategy(GridSearchParams.Strategy currentSearchStrategy) {
        // Strategies are compared by their declaration order in GridSearchParams.Strategy. If the
        // backend's maximum has ordinal 1 and the user picked ordinal 2, the result is
        // Optional.of(maximum). Ordinals of 1 or 0 give an empty Optional, meaning the choice is
        // supported as is.
        GridSearchParams.Strategy maxSupportedStrategy = algorithm.meta.getMaximumSupportedSearchStrategy();
        if (currentSearchStrategy.ordinal() > maxSupportedStrategy.ordinal())
            return Optional.of(maxSupportedStrategy);
        else
            return Optional.empty();
    }

    /**
     * Handed entirely to the meta, which receives this object and so can decide from its grid
     * settings.
     */
    public boolean hasProbabilities() {
        return algorithm.meta.hasProbabilities(this);
    }

}
