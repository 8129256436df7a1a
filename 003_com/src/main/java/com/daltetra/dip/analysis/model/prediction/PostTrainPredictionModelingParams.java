/*
 * Holds the hyperparameter values of a trained prediction model as one nullable field per
 * algorithm family, each typed by a nested holder class, plus causal-learning and timeseries
 * settings. Classic, MLlib, Keras, causal-forest and timeseries holders sit side by side, and a
 * Python plugin's settings are kept as a raw JSON object. The two methods work through the
 * selected algorithm. `generatePostSearchDescription` lets the algorithm's `meta` build the
 * description from the pre-train params and this object, then appends causal details.
 * `getAlgorithmName` prefixes the meta-learner name when causal meta-learning is selected.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.PostTrainModelingParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public class PostTrainPredictionModelingParams implements PostTrainModelingParams {
    /**
     * Both methods below dereference this with no null check, so it must be set before either is
     * called; its `meta` builds the post-train description.
     */
    public PreTrainPredictionModelingParams.Algorithm algorithm;
    /**
     * `rf` and `extra_trees` share the `RandomForestParams` holder, so a change to that class
     * affects both.
     */
    public RandomForestParams rf;
    public RandomForestParams extra_trees;
    public GBTParams gbt;
    public DTParams dt;
    public LogitParams logit;
    public NeuralNetworkParams neural_network;
    public SVMParams2 svm;
    public LeastSquareParams least_squares;
    public SGDParams sgd;
    public RidgeParams ridge;
    public LassoParams lasso;
    public LARSParams lars;
    public KNNParams knn;
    public LightGBMParams lightgbm;
    public TabICLParams tabicl;
    public TabICLv2ClassificationParams tabiclv2_classification;
    public TabICLv2RegressionParams tabiclv2_regression;
    public XGBoostParams xgboost;
    public CatBoostParams catboost;
    public DeepNeuralNetworkParams deep_neural_network;

    /**
     * Carries both an integer `max_features` and a proportional `max_feature_prop` next to a
     * `selection_mode` string; this class does not decide which of the two applies.
     */
    public static class RandomForestParams {
        public int estimators;
        public int max_tree_depth;
        public int min_samples_leaf;
        public String selection_mode;
        public int max_features;
        public double max_feature_prop;
    }

    public static class GBTParams {
        public int n_estimators;
        public float learning_rate;
        public String loss;
        public int max_depth;
        public int max_features;
        public int min_samples_leaf;
        public double max_feature_prop;
        public String selection_mode;
    }

    public static class DTParams {
        public int max_depth;
        public String criterion;
        public int min_samples_leaf;
        public String splitter;
    }

    public static class LogitParams {
        public String penalty;
        /**
         * Uses the enum declared on `PredictionModelingParams`, so its allowed values are defined
         * there rather than as a free string.
         */
        public PredictionModelingParams.LogisticRegressionClassifierMultiClass multi_class;
        public float C;
    }

    public static class NeuralNetworkParams {
        public int layer_sizes;
    }

    /**
     * Unlike its sibling holders this is a non-static inner class, so building one with `new`
     * needs an enclosing `PostTrainPredictionModelingParams` instance.
     */
    public class SVMParams2 {
        public float C;
        public String gamma;
        public float custom_gamma;
        public String kernel;
        public float coef0;
        public float tol;
        public int max_iter;
    }

    /**
     * Has no fields, so the `least_squares` field can only be present or null and carries no
     * values.
     */
    public static class LeastSquareParams {
    }

    public static class SGDParams {
        public float alpha;
        public float l1_ratio;
        public String loss;
        public String penalty;
        /**
         * Boxed `Integer`, so unlike the primitive fields around it this one can be null when no
         * value is set.
         */
        public Integer n_iter;
        public double epsilon;
    }

    public static class RidgeParams {
        public float alpha;
    }

    public static class LassoParams {
        public float alpha;
    }

    public static class LARSParams {
        public int max_features;
        public int K;
    }

    public static class KNNParams {
        public int k;
        public boolean distance_weighting;
        public String algorithm;
        public int p;
        public int leaf_size;
    }

    public static class LightGBMParams {
        public String boosting_type;
        public long num_leaves;
        public long max_depth;
        public double learning_rate;
        public long n_estimators;
        public long subsample_for_bin;
        public String objective;
        public double min_split_gain;
        public double min_child_weight;
        public long min_child_samples;
        public double subsample;
        public long subsample_freq;
        public double colsample_bytree;
        public double reg_alpha;
        public double reg_lambda;
        public long random_state;
        /**
         * Marked to be left out of hashes of the kind named "SAFE", so two parameter sets that
         * differ only in thread count can hash the same there.
         */
        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public long n_jobs;
        public String importance_type;
    }

    /**
     * Fields shared by the first and second generation TabICL holders; subclasses inherit these,
     * including the hash exclusion on `n_jobs`.
     */
    public static abstract class AbstractTabICLParams {
        public long n_estimators;
        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public long n_jobs;
        public long random_state;
        public List<String> norm_methods;
        public long batch_size;
        public double outlier_threshold;
    }

    public static class TabICLParams extends AbstractTabICLParams {
        public boolean class_shift;
        public double softmax_temperature;
    }

    /**
     * Adds only the offload mode, typed by the `PredictionModelingParams` enum, on top of the
     * shared TabICL fields.
     */
    public static abstract class AbstractTabICLv2Params extends AbstractTabICLParams {
        public PredictionModelingParams.TabICLv2OffloadMode offload_mode;
    }
    
    public static class TabICLv2ClassificationParams extends AbstractTabICLv2Params {
        /**
         * Declared here separately from `TabICLParams.softmax_temperature` because the two classes
         * are siblings, not parent and child.
         */
        public double softmax_temperature;
        public String class_shuffle_method;
    }
    /**
     * Has no fields beyond the inherited ones, so regression and classification differ only by the
     * classification fields.
     */
    public static class TabICLv2RegressionParams extends AbstractTabICLv2Params {
    }

    public static class XGBoostParams {
        public int max_depth;
        public float learning_rate;
        public int n_estimators;
        public boolean silent;
        public String objective;
        public String booster;
        public int nthread;
        public float gamma;
        public float min_child_weight;
        public float max_delta_step;
        public float subsample;
        public float colsample_bytree;
        public float colsample_bylevel;
        public float alpha;
        public float lambda;
        public int seed;
        /**
         * `impute_missing` is paired with the double `missing` below, which holds the value it
         * relates to.
         */
        public boolean impute_missing;
        public double missing;
        public double base_score;
        public double scale_pos_weight;
        public float tweedie_variance_power;
    }

    public static class CatBoostParams {
        public float learning_rate;
        public long max_depth;
        public float l2_leaf_reg;
        /**
         * `border_count` is a nullable `Long` next to this flag, so it can be absent, for example
         * when the automatic mode is on.
         */
        public boolean border_count_mode_auto;
        public Long border_count;
        public float random_strength;
        public Long min_data_in_leaf;
        /**
         * Boxed `Float`, like `min_data_in_leaf`, so absence can be told apart from zero.
         */
        public Float bagging_temperature;
        public String bootstrap_type;
        public String grow_policy;
        public long n_estimators;
        public int nthread;
    }

    public static class DeepNeuralNetworkParams {
        public double learning_rate;
        public long hidden_layers;
        public long units;
        public long max_epochs;
        public long batch_size;
        public String device;
        public long epochs;
        public float dropout;

        public float reg_l2;
        public float reg_l1;

        public boolean early_stopping_enabled;
        public long early_stopping_patience;
        public double early_stopping_threshold;
    }

    /**
     * Unlike the other holders this records training progress as well as settings:
     * `completedEpochs` and `keptModelEpoch` next to the configured `epochs`.
     */
    public static class KerasCodeParams {
        public int epochs;
        /**
         * Defaults to false whenever an instance is built with `new` and the field is not
         * overwritten.
         */
        public boolean oneDimensionalOutput = false;
        public int completedEpochs;
        public int keptModelEpoch;
    }
    
    // TIMESERIES

    public static class TrivialIdentityTimeseriesParams {
    }

    public static class SeasonalNaiveParams {
        public long season_length;
    }


    /**
     * The order fields are maps from string keys to integers instead of single ints as in
     * `ArimaParams`; `m` is a single value.
     */
    public static class AutoArimaParams {
        public Map<String, Integer> p;
        public Map<String, Integer> q;
        public Map<String, Integer> d;
        public Map<String, Integer> P;
        public Map<String, Integer> Q;
        public Map<String, Integer> D;
        public long m;

        public String information_criterion;
        public String test;
        public String seasonal_test;
        public String method;

        public boolean stationary;
    }

    /**
     * The initializers give defaults whenever an instance is built with `new`: all six order terms
     * 0, `s` 7, `trend` "n", `trend_offset` 1, stationarity and invertibility enforced, scale not
     * concentrated.
     */
    public static class ArimaParams {
        public int p = 0;
        public int d = 0;
        public int q = 0;
        public int P = 0;
        public int D = 0;
        public int Q = 0;
        public int s = 7;
        public String trend = "n";
        public int trend_offset = 1;

        public boolean enforce_stationarity = true;
        public boolean enforce_invertibility = true;

        public boolean concentrate_scale = false;
    }

    public static class CrostonParams {
        public String variant;
        public double alpha_d;
        public double alpha_p;
    }

    public static class ETSParams {
        public String trend;
        public String damped_trend;
        public String seasonal;
        public String error;
        public int seasonal_periods;
        public int seed;
        public boolean include_unstable;
    }

    public static class SeasonalLoessParams {
        public long period;
        public long seasonal;
        public long trend;
        public long low_pass;
        public String seasonal_deg;
        public String trend_deg;
        public String low_pass_deg;
        public long seasonal_jump;
        public long trend_jump;
        public long low_pass_jump;
    }

    public static class TFTParams {
        public int context_length;
        public float learning_rate;
        public int max_steps;
        public int patience;
        public int batch_size;
        public int random_state;
        public int hidden_size;
        public int hidden_size_factor;
        public int n_rnn_layers;
        public int n_head;
    }
    

    public static class NHITSParams {
        public int context_length;
        public float learning_rate;
        public int max_steps;
        public int patience;
        public int batch_size;
        public int random_state;
    }


    /**
     * `cap` is a nullable `Double` while `floor` is a primitive `double`, so only the cap can be
     * absent.
     */
    public static class ProphetParams {
        public String growth;
        public double floor;
        public Double cap;
        public int n_changepoints;
        public double changepoint_range;
        public String yearly_seasonality;
        public String weekly_seasonality;
        public String daily_seasonality;
        public int seed;

        public String seasonality_mode;
        public double seasonality_prior_scale;

        public double changepoint_prior_scale;
        public double holidays_prior_scale;

        // Enables the use of external features
        public boolean _use_external_features;
    }

    public static class GluonTSNPTSForecasterParams {
        public long context_length;
        public String kernel_type;
        public double exp_kernel_weights;
        public boolean use_seasonal_model;
        public boolean use_default_time_features;
        public double feature_scale;
        public int seed;
    }

    public static class GluonTSTorchDeepARParams {
        public long context_length;
        public boolean use_timeseries_identifiers_as_features;
        public String distr_output;
        public long num_layers;
        public long num_cells;
        public double dropout_rate;
        public boolean scaling;
        public int num_parallel_samples;
        public double learning_rate;
        public double weight_decay;
        public int patience;
        public int batch_size;
        public int epochs;
        public int num_batches_per_epoch;
        public int seed;
    }

    public static class GluonTSTorchSimpleFeedForwardParams {
        public long context_length;
        public String  distr_output;
        public String batch_normalization;
        /**
         * A list of sizes, so its length and values both matter; null and an empty list are
         * different states.
         */
        public List<Long> num_hidden_dimensions;
        public double  learning_rate;
        public double  weight_decay;
        public int batch_size;
        public int epochs;
        public int num_batches_per_epoch;
        public int seed;
    }

    public static class GluonTSMXNetSimpleFeedForwardParams {
        public long context_length;
        public String distr_output;
        public String batch_normalization;
        public String mean_scaling;
        public List<Long> num_hidden_dimensions;
        public int num_parallel_samples;
        public double learning_rate;
        public int batch_size;
        public int epochs;
        public int num_batches_per_epoch;
        public int seed;
    }

    public static class GluonTSMXNetDeepARParams {
        public long context_length;
        public boolean use_timeseries_identifiers_as_features;
        public String distr_output;
        public long num_layers;
        public long num_cells;
        public String cell_type;
        public String dropoutcell_type;
        public double dropout_rate;
        public double alpha;
        public double beta;
        public boolean scaling;
        public int num_parallel_samples;
        public double minimum_scale;
        public double learning_rate;
        public int batch_size;
        public int epochs;
        public int num_batches_per_epoch;
        public int seed;
    }

    public static class GluonTSMXNetTransformerParams {
        public long context_length;
        public boolean use_timeseries_identifiers_as_features;
        public String distr_output;
        public long model_dim;
        public long inner_ff_dim_scale;
        public long num_heads;
        public double dropout_rate;
        public int num_parallel_samples;
        public double learning_rate;
        public int batch_size;
        public int epochs;
        public int num_batches_per_epoch;
        public int seed;
    }

    public static class GluonTSMXNetMQCNNParams {
        public long context_length;
        public boolean use_timeseries_identifiers_as_features;

        /**
         * The four `_seq` lists are separate fields, and no check here keeps their lengths in
         * step.
         */
        public List<Long> decoder_mlp_dim_seq;
        public List<Long> channels_seq;
        public List<Long> dilation_seq;
        public List<Long> kernel_size_seq;

        public boolean scaling;
        public double learning_rate;
        public int batch_size;
        public int epochs;
        public int num_batches_per_epoch;
        public int seed;
    }

    // CAUSAL
    public static class CausalForestParams {
        public int n_estimators;
        public String criterion;
        public int max_depth;
        public int min_samples_leaf;
        public String selection_mode;
        public int max_features;
        public double max_feature_prop;
        public boolean honest;
    }

    /**
     * Read by both methods below: a non-null value adds its name to the description, and
     * `META_LEARNER` changes the algorithm name.
     */
    public PredictionModelingParams.CausalLearningMethod causal_method;
    /**
     * Only consulted when `causal_method` is set; `getAlgorithmName` requires it to be non-null
     * when the method is `META_LEARNER`.
     */
    public PredictionModelingParams.CausalMetaLearner meta_learner;

    public CausalForestParams causal_forest_params;

    // PYTHON CUSTOM
    public JsonObject plugin_python;

    public KerasCodeParams keras;

    public TrivialIdentityTimeseriesParams trivial_identity_timeseries_params;
    public SeasonalNaiveParams seasonal_naive_timeseries_params;
    public AutoArimaParams auto_arima_timeseries_params;
    public ArimaParams arima_timeseries_params;
    public CrostonParams croston_timeseries_params;
    public ETSParams ets_params;
    public SeasonalLoessParams seasonal_loess_timeseries_params;

    public TFTParams tft_params;
    public NHITSParams nhits_params;
    public ProphetParams prophet_timeseries_params;
    public GluonTSNPTSForecasterParams gluonts_npts_timeseries_params;
    public GluonTSTorchDeepARParams gluonts_torch_deepar_timeseries_params;
    public GluonTSTorchSimpleFeedForwardParams gluonts_torch_simple_feedforward_timeseries_params;
    public GluonTSMXNetSimpleFeedForwardParams gluonts_simple_feedforward_timeseries_params;
    public GluonTSMXNetDeepARParams gluonts_deepar_timeseries_params;
    public GluonTSMXNetTransformerParams gluonts_transformer_timeseries_params;
    public GluonTSMXNetMQCNNParams gluonts_mqcnn_timeseries_params;

    public static class MLLibLogisticRegressionParams {
        public double reg_param;
        public double enet_param;
    }

    public static class MLLibLinearRegressionParams {
        public double reg_param;
        public double enet_param;
    }

    public static class MLLibDecisionTreeParams {
        public int max_depth;
        public int max_bins;
        public double min_info_gain;
        public int min_instance_per_node;
    }

    /**
     * Shared by `mllib_rf` and `mllib_gbt`, so the GBT-only `step_size` field also exists on
     * random-forest instances.
     */
    public static class MLLibRandomForestParams {
        public PredictionModelingParams.MLLibRfImpurity impurity;
        public int max_bins;
        public int max_depth;
        public float min_info_gain;
        public int min_instance_per_node;
        public float subsampling_rate;

        public int num_trees;
        public PredictionModelingParams.MLLibRfFeatureSubsetStrategy subset_strategy;

        public float step_size; // GBT only
    }

    public static class MLLibNaiveBayesParams {
        public double lambda;
    }

    public MLLibLogisticRegressionParams mllib_logit;
    public MLLibLinearRegressionParams mllib_linreg;
    public MLLibDecisionTreeParams mllib_dt;
    public MLLibRandomForestParams mllib_rf;
    /**
     * Reuses the random-forest holder; only `step_size` there is marked as GBT-specific.
     */
    public MLLibRandomForestParams mllib_gbt;
    public MLLibNaiveBayesParams mllib_naive_bayes;

    public boolean skipExpensiveReports;

    /**
     * Casts `before` to `PreTrainPredictionModelingParams`, so passing another
     * `PreTrainModelingParams` type throws `ClassCastException`.
     */
    @Override
    public ModelTrainInfo.PostSearchDescription generatePostSearchDescription(ModelTrainInfo.PreSearchDescription preSearchDescription, PreTrainModelingParams before) {
        // The algorithm's metadata builds the base description from the pre-search description,
        // the pre-train params and this object.
        ModelTrainInfo.PostSearchDescription desc = algorithm.meta.generatePostTrainDescription(preSearchDescription, (PreTrainPredictionModelingParams)before, this);
        // Causal entries are appended only when a causal method is set: a null `causal_method`
        // returns the algorithm's description unchanged.
        if(causal_method != null){
            desc.withSVParam("Causal learning method", causal_method.name());
            // The meta-learner entry needs both fields set; a causal method without a meta-learner
            // adds only the method line.
            if(meta_learner != null) {
                desc.withSVParam("Meta-learner", meta_learner.displayName);
            }
        }
        // The results of `withSVParam` are not used, so what is returned is the object the
        // algorithm's metadata produced.
        return desc;
    }

    /**
     * Yields either the plain enum name of the algorithm or, for causal meta-learning, the
     * meta-learner display name joined to it with " | "; for example a meta-learner named "M" with
     * algorithm `RF` gives "M | RF".
     */
    @Override
    public String getAlgorithmName(){
        // specific case for causal ML algorithm
        if (PredictionModelingParams.CausalLearningMethod.META_LEARNER.equals(causal_method)) {
            return meta_learner.displayName + " | " + algorithm.name();
        }
        // Uses the enum constant name, not a display name, so renaming an `Algorithm` constant
        // changes this string.
        return algorithm.name();
    }

}
