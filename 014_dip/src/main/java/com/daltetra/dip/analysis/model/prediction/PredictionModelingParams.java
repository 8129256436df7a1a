/*
 * Holds the modeling configuration of a prediction task as one mutable object. It has a public
 * field for each algorithm, each an instance of a nested settings class with an enabled flag and
 * hyperparameter dimensions (integer, float or categorical). It also has settings shared across
 * algorithms: metrics, hyperparameter search, causal learning and GPU use. The public constructors
 * start from the field defaults and change a few of them by prediction type. The static factories
 * either carry the non-algorithm settings over to a fresh instance or null out algorithm fields.
 * disableAll clears enabled flags, and the two list methods gather the
 * ClassicalMLHyperparametersSpace fields together with the plugin and custom Python entries.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPredictionAlgoDesc;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import com.daltetra.dip.analysis.model.prediction.NumericalHyperparameterDimension.Scaling;

/**
 * Every field initializer below runs before any constructor body. A constructor that changes a
 * setting therefore replaces or edits an object that already exists. Two instances never share a
 * settings object unless one is assigned into the other, as
 * fromPredictionModelingParamsNoEnabledAlgos does.
 */
public class PredictionModelingParams {

    /**
     * Common base of the per-algorithm settings classes. enabled is a plain boolean with no
     * initializer, so each space starts disabled until a caller or deserializer sets it.
     */
    public static abstract class HyperparametersSpace {
        public boolean enabled;

    }

    /**
     * Base for the spaces returned by listAllClassicalPythonHyperparametersSpace. Subclasses must
     * supply a display name, and they may opt in to monotonic constraints by overriding the
     * compatibility check.
     */
    public static abstract class ClassicalMLHyperparametersSpace extends HyperparametersSpace {

        /**
         * Defaults to false. Random forest, decision tree, LightGBM and XGBoost override it to
         * return true, and CatBoost overrides it to return true only for one grow policy; classes
         * that do not override it stay incompatible.
         */
        public boolean isCompatibleWithMonotonicConstraints() {
            return false;
        }

        public abstract String getAlgorithmName();
    }

    /**
     * Feature-selection modes for tree models. Each constant carries a lowercase token, which
     * toString returns.
     */
    public static enum TreeSelectionMode {
        AUTO("auto"),
        SQRT("sqrt"),
        LOG2("log2"),
        NUMBER("number"),
        PROP("prop");

        private final String name;

        TreeSelectionMode(String s) {
            name = s;
        }

        /**
         * Returns the lowercase token, for example "sqrt" for SQRT, while name() still returns
         * "SQRT". Code that needs the token must use toString or String.valueOf, not name().
         */
        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Settings shared by the random forest classification, random forest regression and extra
     * trees fields. The three constructors differ only in which defaults they change after the
     * field initializers have run.
     */
    public static class RandomForestHyperparametersSpace extends ClassicalMLHyperparametersSpace {

        public RandomForestHyperparametersSpace() {
        }

        /**
         * The field initializer has already built the default n_estimators dimension (80 to 200,
         * value 100). This constructor then swaps in the caller's dimension, which is how
         * extra_trees gets its 50 to 150 range.
         */
        public RandomForestHyperparametersSpace(IntegerHyperparameterDimension n_estimators) {
            this.n_estimators = n_estimators;
        }

        /**
         * With false, this behaves like the no-arg constructor. With true, it edits the dimensions
         * built by the initializers: updateRange(10, 20) on max_tree_depth (initialized with 6 and
         * 20), selection_mode set to PROP, and a single-value grid of 1.0 on max_feature_prop.
         */
        public RandomForestHyperparametersSpace(boolean regression) {
            if (regression) {
                max_tree_depth.updateRange(10L, 20L);
                selection_mode = TreeSelectionMode.PROP;
                max_feature_prop.setToSingleValueGrid(1.0);
            }
        }

        /**
         * Returns true, so every instance of this class counts as compatible with monotonic
         * constraints, extra_trees included.
         */
        @Override
        public boolean isCompatibleWithMonotonicConstraints() {
            return true;
        }

        /**
         * Arguments are lower bound 1, no upper bound (null), 80 and 200, linear scaling, and one
         * trailing value of 100. Later dimensions follow the same argument layout.
         */
        public IntegerHyperparameterDimension n_estimators = new IntegerHyperparameterDimension(1L, null, 80L, 200L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 100L);

        /**
         * n_jobs carries JSON.IgnoreForHash with appliesTo "SAFE", so the JSON hashing treats it
         * separately from the other settings of this space.
         */
        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public int n_jobs = 4;
        public IntegerHyperparameterDimension max_tree_depth = new IntegerHyperparameterDimension(1L, null, 6L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 8L);

        public IntegerHyperparameterDimension min_samples_leaf = new IntegerHyperparameterDimension(1L, null, 1L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        /**
         * Defaults to SQRT for classification. The regression constructor changes it to PROP.
         */
        public TreeSelectionMode selection_mode = TreeSelectionMode.SQRT;

        public IntegerHyperparameterDimension max_features = new IntegerHyperparameterDimension(1L, null, 1L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 5L);

        /**
         * minPositive is used as the lower limit, with 1.0 as the upper limit, 0.1 to 0.7 as the
         * range and 0.3 as the trailing value.
         */
        public FloatHyperparameterDimension max_feature_prop = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.1, 0.7,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.3);

        /********* Advanced settings ********/
        public boolean allow_sparse_matrices = true;

        @Override
        public String getAlgorithmName() {
            return "Random Forest";
        }
    }

    /**
     * Built through the boolean constructor, so it gets the 10 to 20 depth range, PROP selection
     * and the single 1.0 feature proportion. random_forest_classification keeps the plain
     * initializer defaults.
     */
    public RandomForestHyperparametersSpace random_forest_regression = new RandomForestHyperparametersSpace(true);
    public RandomForestHyperparametersSpace random_forest_classification = new RandomForestHyperparametersSpace();
    /**
     * Uses the same class as random forest but with its own n_estimators dimension (1, no upper
     * bound, 50 to 150, value 100). Every other default matches random_forest_classification.
     */
    public RandomForestHyperparametersSpace extra_trees = new RandomForestHyperparametersSpace(
            new IntegerHyperparameterDimension(1L, null, 50L, 150L, IntegerHyperparameterDimension.Scaling.LINEAR,
                    100L));

    /**
     * Shared settings for gradient boosted trees. The loss dimension starts empty, and each
     * subclass constructor fills it, so an instance of this base class on its own has no loss
     * values.
     */
    public static class GradientBoostedTreeHyperparametersSpace extends ClassicalMLHyperparametersSpace {

        public IntegerHyperparameterDimension n_estimators = new IntegerHyperparameterDimension(1L, null, 80L, 300L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 100L);
        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3L, 10L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 3L);
        public IntegerHyperparameterDimension min_samples_leaf = new IntegerHyperparameterDimension(1L, null, 1L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);
        public TreeSelectionMode selection_mode = TreeSelectionMode.SQRT;
        public IntegerHyperparameterDimension max_features = new IntegerHyperparameterDimension(1L, null, 1L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 0L);
        public FloatHyperparameterDimension max_feature_prop = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.1, 0.7,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.3);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.05, 0.5,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.1);
        /**
         * Empty at construction. The base field initializer runs first, and only afterwards do the
         * GBTClassification or GBTRegression constructors add their loss values to this same
         * object.
         */
        public CategoricalHyperparameterDimension loss = new CategoricalHyperparameterDimension();

        /********* Advanced settings ********/
        public boolean allow_sparse_matrices = true;

        @Override
        public String getAlgorithmName() {
            return "Gradient Boosted Trees";
        }

    }

    /**
     * Adds "deviance" (enabled) and "exponential" (disabled) to the inherited loss dimension. Each
     * instance gets its own dimension because the initializer runs once per object.
     */
    public static class GBTClassificationHyperparametersSpace extends GradientBoostedTreeHyperparametersSpace {
        public GBTClassificationHyperparametersSpace() {
            this.loss.withValue("deviance", true).withValue("exponential", false);
        }
    }

    /**
     * Adds three regression losses, with only "ls" enabled. Like random forest regression, it
     * switches selection_mode to PROP and reduces max_feature_prop to a single-value grid of 1.0.
     */
    public static class GBTRegressionHyperparametersSpace extends GradientBoostedTreeHyperparametersSpace {
        public GBTRegressionHyperparametersSpace() {
            this.loss.withValue("ls", true).withValue("lad", false).withValue("huber", false);
            selection_mode = TreeSelectionMode.PROP;
            max_feature_prop.setToSingleValueGrid(1.0);

        }
    }

    public GBTClassificationHyperparametersSpace gbt_classification = new GBTClassificationHyperparametersSpace();
    public GBTRegressionHyperparametersSpace gbt_regression = new GBTRegressionHyperparametersSpace();

    /**
     * The classification and regression fields both use this class and its defaults unchanged.
     * Criterion "gini" and splitter "best" start enabled, and "entropy" and "random" start
     * disabled.
     */
    public static class DecisionTreeHyperparametersSpace extends ClassicalMLHyperparametersSpace {

        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3L, 10L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 5L);

        public IntegerHyperparameterDimension min_samples_leaf = new IntegerHyperparameterDimension(1L, null, 1L, 20L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 1L);

        public CategoricalHyperparameterDimension criterion = new CategoricalHyperparameterDimension()
                .withValue("gini", true).withValue("entropy", false);

        public CategoricalHyperparameterDimension splitter = new CategoricalHyperparameterDimension()
                .withValue("best", true).withValue("random", false);

        /**
         * Returns true, so both decision tree fields report themselves as compatible with
         * monotonic constraints.
         */
        @Override
        public boolean isCompatibleWithMonotonicConstraints() {
            return true;
        }

        @Override
        public String getAlgorithmName() {
            return "Decision Tree";
        }
    }

    /**
     * The two instances are separate objects with identical defaults, so editing one leaves the
     * other untouched.
     */
    public DecisionTreeHyperparametersSpace decision_tree_classification = new DecisionTreeHyperparametersSpace();
    public DecisionTreeHyperparametersSpace decision_tree_regression = new DecisionTreeHyperparametersSpace();

    /**
     * Selects between a manual alpha and an automatic one for ridge regression. The default is
     * MANUAL.
     */
    public static enum RidgeSelectAlphaMode {
        MANUAL,
        AUTO
    }

    public static class RidgeRegressionHyperparametersSpace extends ClassicalMLHyperparametersSpace {
        public RidgeRegressionHyperparametersSpace() {
        }

        public RidgeSelectAlphaMode alphaMode = RidgeSelectAlphaMode.MANUAL;

        /**
         * Uses logarithmic scaling over 0.1 to 3.0 and passes three trailing values (0.1, 1.0,
         * 3.0), where most dimensions in this class pass one.
         */
        public FloatHyperparameterDimension alpha = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.1, 3.0,
                FloatHyperparameterDimension.Scaling.LOGARITHMIC, 0.1, 1.0, 3.0);

        @Override
        public String getAlgorithmName() {
            return "Ridge Regression";
        }

    }

    public RidgeRegressionHyperparametersSpace ridge_regression = new RidgeRegressionHyperparametersSpace();

    public static enum LassoSelectAlphaMode {
        MANUAL,
        AUTO_CV,
        AUTO_IC
    }

    /**
     * LASSO settings. alphaMode has three choices here, compared with two for ridge, and defaults
     * to AUTO_CV.
     */
    public static class LassoHyperparametersSpace extends ClassicalMLHyperparametersSpace {

        public LassoHyperparametersSpace() {
        }

        public LassoSelectAlphaMode alphaMode = LassoSelectAlphaMode.AUTO_CV;

        /**
         * Same layout as the ridge alpha, but the range and trailing values extend to 10.0.
         */
        public FloatHyperparameterDimension alpha = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.1, 10.0,
                FloatHyperparameterDimension.Scaling.LOGARITHMIC, 0.1, 1.0, 10.0);

        @Override
        public String getAlgorithmName() {
            return "LASSO Regression";
        }

    }

    public LassoHyperparametersSpace lasso_regression = new LassoHyperparametersSpace();

    /**
     * Least squares exposes no tuned dimensions, only an n_jobs count, which is excluded from
     * hashing in the same way as in the random forest space.
     */
    public static class LeastSquareHyperparametersSpace extends ClassicalMLHyperparametersSpace {

        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public int n_jobs = 2;

        @Override
        public String getAlgorithmName() {
            return "Least Square Regression";
        }
    }

    public LeastSquareHyperparametersSpace leastsquare_regression = new LeastSquareHyperparametersSpace();

    /**
     * Shared SGD settings. loss and penalty start empty and are filled by the regression and
     * classification constructors.
     */
    public static class SGDHyperparametersSpace extends ClassicalMLHyperparametersSpace {
        public CategoricalHyperparameterDimension loss = new CategoricalHyperparameterDimension();
        public CategoricalHyperparameterDimension penalty = new CategoricalHyperparameterDimension();
        /**
         * The three trailing values are listed from largest to smallest (1e-3, 1e-4, 1e-5) under
         * logarithmic scaling.
         */
        public FloatHyperparameterDimension alpha = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 1e-5, 1e-3,
                FloatHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3, 1e-4, 1e-5);

        public float l1_ratio = 0.15f;

        public int max_iter = 1000;

        public double tol = 1e-3;

        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public int n_jobs = 2;

        @Override
        public String getAlgorithmName() {
            return "Linear Stochastic Gradient Descent";
        }
    }

    /**
     * Adds an epsilon dimension that the classification variant lacks, with its own 1e-2 to 1e-1
     * logarithmic range.
     */
    public static class SGDRegressionHyperparametersSpace extends SGDHyperparametersSpace {

        public FloatHyperparameterDimension epsilon = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 1e-2, 1e-1,
                FloatHyperparameterDimension.Scaling.LOGARITHMIC, 1e-2);

        /**
         * The constructor is package-private, unlike most constructors in this file. Code outside
         * this package cannot call new on this class, though this file's own sgd_regression
         * initializer can.
         */
        SGDRegressionHyperparametersSpace() {
            // Fills the inherited dimensions: "squared_loss" is enabled and "huber" disabled, and
            // for penalty only "l1" is enabled.
            this.loss.withValue("squared_loss", true).withValue("huber", false);
            this.penalty.withValue("l1", true).withValue("l2", false).withValue("elasticnet", false);
        }
    }

    public SGDRegressionHyperparametersSpace sgd_regression = new SGDRegressionHyperparametersSpace();

    public static class SGDClassificationHyperparametersSpace extends SGDHyperparametersSpace {
        /**
         * Package-private, like the regression constructor. It enables "log" loss and "l1" penalty
         * and adds "modified_huber", "l2" and "elasticnet" as disabled values.
         */
        SGDClassificationHyperparametersSpace() {
            this.loss.withValue("log", true).withValue("modified_huber", false);
            this.penalty.withValue("l1", true).withValue("l2", false).withValue("elasticnet", false);

        }
    }

    public SGDClassificationHyperparametersSpace sgd_classifier = new SGDClassificationHyperparametersSpace();

    /**
     * Only k is a searchable dimension (3 to 7, value 5). The remaining settings are single fixed
     * values.
     */
    public static class KNNHyperparametersSpace extends ClassicalMLHyperparametersSpace {
        public IntegerHyperparameterDimension k = new IntegerHyperparameterDimension(1L, null, 3L, 7L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 5L);

        public boolean distance_weighting = false;

        /**
         * Defaults to AUTO, whose toString token is "auto".
         */
        public KNNAlgorithm algorithm = KNNAlgorithm.AUTO;

        public int p = 2;

        public int leaf_size = 30;

        @Override
        public String getAlgorithmName() {
            return "K Nearest Neighbors";
        }

    }

    /**
     * Search algorithm choices for nearest neighbours. toString returns the snake_case token, for
     * example "kd_tree".
     */
    public static enum KNNAlgorithm {
        AUTO("auto"),
        KD_TREE("kd_tree"),
        BALL_TREE("ball_tree"),
        BRUTE("brute");

        private final String name;

        KNNAlgorithm(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public KNNHyperparametersSpace knn = new KNNHyperparametersSpace();

    /**
     * multi_class defaults to OVR, with "l2" the only penalty enabled at first.
     */
    public static class LogisticRegressionHyperparametersSpace extends ClassicalMLHyperparametersSpace {
        public LogisticRegressionHyperparametersSpace() {
        }

        public LogisticRegressionClassifierMultiClass multi_class = LogisticRegressionClassifierMultiClass.OVR;

        public CategoricalHyperparameterDimension penalty = new CategoricalHyperparameterDimension()
                .withValue("l2", true).withValue("l1", false);
        /**
         * Logarithmic scaling from 0.01 to 100 with five trailing values, one per power of ten in
         * that span.
         */
        public FloatHyperparameterDimension C = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.01, 100.0,
                FloatHyperparameterDimension.Scaling.LOGARITHMIC, 0.01, 0.1, 1.0, 10.0, 100.0);

        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public int n_jobs = 2;

        @Override
        public String getAlgorithmName() {
            return "Logistic Regression";
        }
    }

    /**
     * toString returns "multinomial" or "ovr", not the constant name.
     */
    public static enum LogisticRegressionClassifierMultiClass {
        MULTINOMIAL("multinomial"),
        OVR("ovr");

        private final String name;

        LogisticRegressionClassifierMultiClass(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public LogisticRegressionHyperparametersSpace logistic_regression = new LogisticRegressionHyperparametersSpace();

    /**
     * Single-hidden-layer perceptron settings. Apart from layer_sizes (8 to 16, value 10), every
     * setting is a fixed scalar.
     */
    public static class NeuralNetworkHyperparametersSpace extends ClassicalMLHyperparametersSpace {
        public IntegerHyperparameterDimension layer_sizes = new IntegerHyperparameterDimension(1L, null, 8L, 16L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 10L);
        public String activation = "relu";
        public String solver = "adam";
        public float alpha = 0.001f;
        public int batch_size = 200;
        public boolean auto_batch = true;
        public int max_iter = 200;
        public int seed = 1337;
        public float tol = 1e-4f;
        public boolean early_stopping = false;
        public float validation_fraction = 0.1f;
        public float beta_1 = 0.9f;
        public float beta_2 = 0.999f;
        public float epsilon = 1e-8f;
        public String learning_rate = "constant";
        public float power_t = 0.5f;
        public float momentum = 0.8f;
        public boolean nesterovs_momentum = true;
        public boolean shuffle = true;
        public float learning_rate_init = 0.001f;

        @Override
        public String getAlgorithmName() {
            return "Single Hidden Layer Perceptron";
        }

    }

    public NeuralNetworkHyperparametersSpace neural_network = new NeuralNetworkHyperparametersSpace();

    /**
     * The svc_classifier and svm_regression fields share this class. custom_gamma sits alongside
     * the gamma choice and its "custom" value.
     */
    public static class SVMHyperparametersSpace extends ClassicalMLHyperparametersSpace {
        public FloatHyperparameterDimension C = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.1, 10.0,
                FloatHyperparameterDimension.Scaling.LOGARITHMIC, 1.0);
        /**
         * Three gamma choices, with only "scale" enabled by default.
         */
        public CategoricalHyperparameterDimension gamma = new CategoricalHyperparameterDimension()
                .withValue("scale", true).withValue("auto", false).withValue("custom", false);
        public FloatHyperparameterDimension custom_gamma = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 1e-4, 1.0,
                FloatHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3);

        /**
         * Only "rbf" is enabled by default. Three of the four kernels ("rbf", "poly", "sigmoid")
         * pass isGammaCompatibleKernel.
         */
        public CategoricalHyperparameterDimension kernel = new CategoricalHyperparameterDimension()
                .withValue("rbf", true).withValue("linear", false).withValue("poly", false)
                .withValue("sigmoid", false);

        public float coef0 = 0;

        public float tol = 1e-3f;

        public int max_iter = -1;

        /**
         * Returns true only for the exact lowercase strings "rbf", "sigmoid" and "poly". "linear",
         * "RBF" and null all give false, since List.contains on the Arrays.asList list does an
         * equals check that tolerates null.
         */
        public static boolean isGammaCompatibleKernel(String kernel) {
            return Arrays.asList("rbf", "sigmoid", "poly").contains(kernel);
        }

        /**
         * Walks the kernel dimension's value map and counts entries that are both enabled and
         * gamma-compatible. With the defaults only "rbf" is enabled, so the result is 1. Enabling
         * "linear" leaves it at 1, and enabling "poly" raises it to 2.
         */
        public int countGammaCompatibleKernels() {
            int ret = 0;
            for (Map.Entry<String, CategoricalHyperparameterValue> kernelEntry : kernel.values.entrySet()) {
                // Each map value is dereferenced, so the loop requires every entry in
                // kernel.values to be non-null.
                if (kernelEntry.getValue().enabled && isGammaCompatibleKernel(kernelEntry.getKey())) {
                    ret++;
                }
            }
            return ret;
        }

        @Override
        public String getAlgorithmName() {
            return "Support Vector Machine";
        }
    }

    /**
     * A separate instance from svm_regression, with the same defaults.
     */
    public SVMHyperparametersSpace svc_classifier = new SVMHyperparametersSpace();

    public SVMHyperparametersSpace svm_regression = new SVMHyperparametersSpace();

    /**
     * Two fixed integers with no search dimensions. They are still listed among the classical
     * spaces.
     */
    public static class LarsHyperparametersSpace extends ClassicalMLHyperparametersSpace {
        public int max_features = 0;
        public int K = 100;

        @Override
        public String getAlgorithmName() {
            return "Least Angle Regression";
        }
    }

    public LarsHyperparametersSpace lars_params = new LarsHyperparametersSpace();

    /**
     * LightGBM settings. Both the regression and classification fields use this class, unchanged
     * from the initializers.
     */
    public static class LightGBMHyperParametersSpace extends ClassicalMLHyperparametersSpace {

        public CategoricalHyperparameterDimension boosting_type = new CategoricalHyperparameterDimension()
                .withValue("gbdt", true).withValue("goss", false);

        // 3 complexity parameters
        public IntegerHyperparameterDimension num_leaves = new IntegerHyperparameterDimension(1L, null, 20L, 500L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 31L);

        /**
         * Passes two trailing values (0.1, 0.2) within a 0.1 to 0.6 linear range.
         */
        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.1, 0.6,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.1, 0.2);

        public IntegerHyperparameterDimension n_estimators = new IntegerHyperparameterDimension(1L, null, 50L, 200L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 75L);

        // Additional complexity parameters
        public FloatHyperparameterDimension min_split_gain = new FloatHyperparameterDimension(0.0, 1.0, 0.0, 1.0,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.0);

        public FloatHyperparameterDimension min_child_weight = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.001, 1.0,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.001);

        /**
         * An integer dimension with two trailing values, 10 and 30.
         */
        public IntegerHyperparameterDimension min_child_samples = new IntegerHyperparameterDimension(1L, null, 1L, 100L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 10L, 30L);

        // Randomisation parameters
        public FloatHyperparameterDimension colsample_bytree = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.5, 1.0,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.7, 0.9);

        // Regularisation parameters
        public FloatHyperparameterDimension reg_alpha = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.0);

        public FloatHyperparameterDimension reg_lambda = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.0);

        // Other parameters
        public boolean early_stopping = true;
        public int early_stopping_rounds = 4;
        public int random_state = 1337;

        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public int n_jobs = 4;

        /**
         * Fixed scalars passed beside the dimensions above. The subsample and subsample_freq
         * defaults sit next to the use_bagging flag, which is off by default.
         */
        public int max_depth = -1;

        public float subsample = 0.9f;

        public int subsample_freq = 1;

        public boolean use_bagging = false;
        public boolean allow_sparse_matrices = true;

        /**
         * Returns true for both LightGBM fields.
         */
        @Override
        public boolean isCompatibleWithMonotonicConstraints() {
            return true;
        }

        @Override
        public String getAlgorithmName() {
            return "LightGBM";
        }

    }

    /**
     * Separate instances with identical defaults, so the classification and regression settings
     * can diverge after edits.
     */
    public LightGBMHyperParametersSpace lightgbm_regression = new LightGBMHyperParametersSpace();

    public LightGBMHyperParametersSpace lightgbm_classification = new LightGBMHyperParametersSpace();

    /**
     * Base for the TabICLv2 spaces. It has no getAlgorithmName, so concrete subclasses must supply
     * one.
     */
    public static abstract class AbstractTabICLHyperparametersSpace extends ClassicalMLHyperparametersSpace {

        public IntegerHyperparameterDimension n_estimators = new IntegerHyperparameterDimension(1L, null, 4L, 32L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 4L);

        public int random_state = 1337;

        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public int n_jobs = 4;
        public int batch_size = 2;

        public float outlier_threshold = 4.0f;

        public boolean norm_none = true;
        public boolean norm_power = true;
        public boolean norm_quantile = false;
        public boolean norm_quantile_rtdl = false;
        public boolean norm_robust = false;

    }

    /**
     * This class extends ClassicalMLHyperparametersSpace directly, not
     * AbstractTabICLHyperparametersSpace. It declares its own copies of the same fields, so edits
     * to the abstract base do not reach it.
     */
    public static class TabICLHyperparametersSpace extends ClassicalMLHyperparametersSpace {
        public IntegerHyperparameterDimension n_estimators = new IntegerHyperparameterDimension(1L, null, 4L, 32L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 4L);

        /**
         * Both "true" and "false" start enabled. Both values of this dimension are therefore on by
         * default, unlike most categorical dimensions in this file, which enable only one.
         */
        public CategoricalHyperparameterDimension class_shift = new CategoricalHyperparameterDimension()
                .withValue("true", true).withValue("false", true);

        public int random_state = 1337;

        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public int n_jobs = 4;
        public int batch_size = 2;

        public float softmax_temperature = 0.9f;

        public float outlier_threshold = 4.0f;

        public boolean norm_none = true;
        public boolean norm_power = true;
        public boolean norm_quantile = false;
        public boolean norm_quantile_rtdl = false;
        public boolean norm_robust = false;

        @Override
        public String getAlgorithmName() {
            return "TabICL";
        }
    }

    public TabICLHyperparametersSpace tabicl_classification = new TabICLHyperparametersSpace();

    /**
     * Offload choices for TabICLv2. toString returns the lowercase parameter name, for example
     * "disk".
     */
    public static enum TabICLv2OffloadMode {
        AUTO("auto"),
        GPU("gpu"),
        CPU("cpu"),
        DISK("disk");

        private final String paramName;

        TabICLv2OffloadMode(String paramName) {
            this.paramName = paramName;
        }

        @Override
        public String toString() {
            return paramName;
        }
    }

    /**
     * Adds offload_mode, default AUTO, on top of the inherited TabICL fields. Both concrete
     * TabICLv2 classes derive from it.
     */
    public static abstract class AbstractTabICLv2HyperparametersSpace extends AbstractTabICLHyperparametersSpace {
        public TabICLv2OffloadMode offload_mode = TabICLv2OffloadMode.AUTO;
    }

    /**
     * The classification variant adds softmax_temperature and a class shuffle dimension to the
     * inherited fields.
     */
    public static class TabICLv2ClassificationHyperparametersSpace extends AbstractTabICLv2HyperparametersSpace {
        public float softmax_temperature = 0.9f;

        /**
         * Only "shift" starts enabled among the four shuffle methods.
         */
        public CategoricalHyperparameterDimension class_shuffle_method = new CategoricalHyperparameterDimension()
                .withValue("none", false).withValue("shift", true).withValue("random", false)
                .withValue("latin", false);

        @Override
        public String getAlgorithmName() {
            return "TabICLv2";
        }

    }

    /**
     * Adds nothing beyond the inherited fields and reports the same name as the classification
     * variant, "TabICLv2".
     */
    public static class TabICLv2RegressionHyperparametersSpace extends AbstractTabICLv2HyperparametersSpace {

        @Override
        public String getAlgorithmName() {
            return "TabICLv2";
        }
    }

    /**
     * These two fields carry JSON.IgnoreForHash without an appliesTo value. The n_jobs fields
     * elsewhere in this file pass "SAFE" instead.
     */
    @JSON.IgnoreForHash
    public TabICLv2ClassificationHyperparametersSpace tabiclv2_classification = new TabICLv2ClassificationHyperparametersSpace();

    @JSON.IgnoreForHash
    public TabICLv2RegressionHyperparametersSpace tabiclv2_regression = new TabICLv2RegressionHyperparametersSpace();

    /**
     * XGBoost settings. One field serves both problem kinds, and the owning constructor chooses
     * the regression or classification ranges.
     */
    public static class XGBoostHyperparametersSpace extends ClassicalMLHyperparametersSpace {
        /**
         * Sets max_delta_step to EXPLICIT random mode. This is the only step shared with the
         * boolean constructor and the only one the private no-arg PredictionModelingParams path
         * gets.
         */
        public XGBoostHyperparametersSpace() {
            max_delta_step.randomMode = NumericalHyperparameterDimension.ValueMode.EXPLICIT;
        }

        /**
         * Always sets max_delta_step to EXPLICIT random mode. For regression it also calls
         * learning_rate.updateRange(0.01, 0.5), where the initializer passed 0.1 and 0.5, and
         * gamma.updateRange(0.0, 0.4), where the initializer passed 0.0 and 1.0. This works
         * because the field initializers have already built both dimensions.
         */
        public XGBoostHyperparametersSpace(boolean isRegression) {
            this.max_delta_step.randomMode = NumericalHyperparameterDimension.ValueMode.EXPLICIT;
            if (isRegression) {
                this.learning_rate.updateRange(0.01, 0.5);
                this.gamma.updateRange(0.0, 0.4);
            }
        }

        // tuned params
        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3L, 10L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 3L);
        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.1, 0.5,
                FloatHyperparameterDimension.Scaling.LINEAR, 0.2);

        public FloatHyperparameterDimension gamma = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0,
                FloatHyperparameterDimension.Scaling.LINEAR, 0.0);
        public FloatHyperparameterDimension min_child_weight = new FloatHyperparameterDimension(0.0, null, 0.5, 5.0,
                FloatHyperparameterDimension.Scaling.LINEAR, 1.0);

        /**
         * Its randomMode is overwritten to EXPLICIT by both constructors right after this
         * initializer runs.
         */
        public FloatHyperparameterDimension max_delta_step = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0,
                FloatHyperparameterDimension.Scaling.LINEAR, 0.0);
        public FloatHyperparameterDimension subsample = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.5, 1.0, FloatHyperparameterDimension.Scaling.LINEAR,
                1.0);
        public FloatHyperparameterDimension colsample_bytree = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.5, 1.0, FloatHyperparameterDimension.Scaling.LINEAR,
                1.0);
        public FloatHyperparameterDimension colsample_bylevel = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.5, 1.0, FloatHyperparameterDimension.Scaling.LINEAR,
                1.0);
        public FloatHyperparameterDimension alpha = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0,
                FloatHyperparameterDimension.Scaling.LINEAR, 0.0);
        public FloatHyperparameterDimension lambda = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, null, 0.01, 1.0,
                FloatHyperparameterDimension.Scaling.LINEAR, 1.0);
        public CategoricalHyperparameterDimension booster = new CategoricalHyperparameterDimension()
                .withValue("gbtree", true).withValue("dart", false);

        /**
         * Seven objective choices covering regression, counting and classification, with only
         * "reg_linear" enabled by default.
         */
        public CategoricalHyperparameterDimension objective = new CategoricalHyperparameterDimension()
                .withValue("reg_linear", true).withValue("reg_logistic", false).withValue("reg_gamma", false)
                .withValue("reg_tweedie", false).withValue("count_poisson", false)
                .withValue("binary_logistic", false).withValue("multi_softprob", false);

        // fixed params
        public int n_estimators = 300;
        /**
         * Fixed, non-searched settings. impute_missing and missing have no initializer, so they
         * default to false and 0.0f.
         */
        public int nthread = 4;
        public float scale_pos_weight = 1.0f;
        public float base_score = 0.5f;
        public boolean impute_missing;
        public float missing;

        public String tree_method = "auto";
        public int seed = 1337;
        public boolean enable_early_stopping = true;
        public int early_stopping_rounds = 4;
        public float tweedie_variance_power = 1.5f;

        /********* Advanced settings ********/
        public boolean allow_sparse_matrices = true;

        /**
         * Returns true whatever the objective or booster.
         */
        @Override
        public boolean isCompatibleWithMonotonicConstraints() {
            return true;
        }

        @Override
        public String getAlgorithmName() {
            return "XGBoost";
        }
    }

    /**
     * The initializer uses the no-arg constructor (classification ranges), and the public
     * PredictionModelingParams constructor replaces it.
     */
    public XGBoostHyperparametersSpace xgboost = new XGBoostHyperparametersSpace();

    /**
     * CatBoost settings. The two enums map to CatBoost's parameter strings through toString and
     * back through fromParamName.
     */
    public static class CatBoostHyperparametersSpace extends ClassicalMLHyperparametersSpace {

        /**
         * Bootstrap types with mixed-case parameter names, for example "Bayesian" and "MVS".
         */
        public static enum BootstrapType {
            AUTO("Auto"),
            BAYESIAN("Bayesian"),
            BERNOULLI("Bernoulli"),
            MVS("MVS"),
            NO("No");

            private final String paramName;

            BootstrapType(String paramName) {
                this.paramName = paramName;
            }

            @Override
            public String toString() {
                return paramName;
            }

            /**
             * Linear scan with case-sensitive equals. "Bayesian" returns BAYESIAN, while
             * "bayesian" or null throws IllegalArgumentException naming the value. It is the
             * inverse of toString for each constant.
             */
            public static BootstrapType fromParamName(String value) {
                for (BootstrapType type : BootstrapType.values()) {
                    if (type.paramName.equals(value))
                        return type;
                }
                throw new IllegalArgumentException("Unknown CatBoost bootstrap type: " + value);
            }
        }

        public static enum GrowPolicy {
            SYMMETRIC_TREE("SymmetricTree"),
            DEPTHWISE("Depthwise"),
            LOSSGUIDE("Lossguide");

            private final String paramName;

            GrowPolicy(String paramName) {
                this.paramName = paramName;
            }

            @Override
            public String toString() {
                return paramName;
            }

            /**
             * Works the same way as BootstrapType.fromParamName. "Depthwise" maps to DEPTHWISE,
             * and an unknown or null value throws IllegalArgumentException.
             */
            public static GrowPolicy fromParamName(String value) {
                for (GrowPolicy policy : GrowPolicy.values()) {
                    if (policy.paramName.equals(value))
                        return policy;
                }
                throw new IllegalArgumentException("Unknown CatBoost grow policy: " + value);
            }
        }

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.01, 0.5,
                FloatHyperparameterDimension.Scaling.LINEAR, 0.03);

        /**
         * Unlike most dimensions here, it passes an upper bound (16) as well as a lower bound (1).
         */
        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, 16L, 4L, 10L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 6L);

        public FloatHyperparameterDimension l2_leaf_reg = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, null, 0.001, 100.0,
                NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 3.0);

        /**
         * A separate flag stored beside the border_count dimension. Its default is true.
         */
        public boolean border_count_mode_auto = true;

        /**
         * Bounded from 1 to 65535, with a 1 to 255 range and a trailing value of 254.
         */
        public IntegerHyperparameterDimension border_count = new IntegerHyperparameterDimension(1L, 65535L, 1L, 255L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 254L);

        public FloatHyperparameterDimension random_strength = new FloatHyperparameterDimension(0.0, null, 0.0, 10.0,
                FloatHyperparameterDimension.Scaling.LINEAR, 1.0);

        /**
         * An integer dimension with logarithmic scaling over 1 to 255, which is rare among the
         * integer dimensions in this file.
         */
        public IntegerHyperparameterDimension min_data_in_leaf = new IntegerHyperparameterDimension(1L, null, 1L, 255L,
                IntegerHyperparameterDimension.Scaling.LOGARITHMIC, 1L);

        public FloatHyperparameterDimension bagging_temperature = new FloatHyperparameterDimension(0.0, null, 0.0, 10.0,
                FloatHyperparameterDimension.Scaling.LINEAR, 1.0);

        public BootstrapType bootstrap_type = BootstrapType.AUTO;

        public GrowPolicy grow_policy = GrowPolicy.SYMMETRIC_TREE;

        public int nthread = 4;
        public int n_estimators = 1000;

        public boolean enable_early_stopping = true;
        public int early_stopping_rounds = 4;

        @Override
        public String getAlgorithmName() {
            return "CatBoost";
        }

        /**
         * Compatible only while grow_policy is SYMMETRIC_TREE. DEPTHWISE, LOSSGUIDE and null all
         * give false, and because equals is called on the constant, a null grow_policy does not
         * throw.
         */
        @Override
        public boolean isCompatibleWithMonotonicConstraints() {
            return GrowPolicy.SYMMETRIC_TREE.equals(this.grow_policy);
        }

    }

    /**
     * Two separate CatBoost instances with the same defaults.
     */
    public CatBoostHyperparametersSpace catboost_regression = new CatBoostHyperparametersSpace();
    public CatBoostHyperparametersSpace catboost_classification = new CatBoostHyperparametersSpace();

    /**
     * Used for both deep network fields. learning_rate uses logarithmic scaling over 1e-5 to 1e-1,
     * and the early-stopping and regularisation values are fixed scalars.
     */
    public static class DeepNeuralNetworkHyperParameterSpace extends ClassicalMLHyperparametersSpace {

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 1e-5, 1e-1,
                NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3);

        public IntegerHyperparameterDimension hidden_layers = new IntegerHyperparameterDimension(1L, null, 1L, 10L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public IntegerHyperparameterDimension units = new IntegerHyperparameterDimension(1L, null, 1L, 256L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 32L);

        public int batch_size = 32;
        public int max_epochs = 50;
        public boolean early_stopping_enabled = true;
        public int early_stopping_patience = 5;
        public float early_stopping_threshold = 1e-4f;

        public float dropout = 0.0f;
        public float reg_l2 = 0.0f;
        public float reg_l1 = 0.0f;

        @Override
        public String getAlgorithmName() {
            return "Deep Neural Network";
        }
    }

    public DeepNeuralNetworkHyperParameterSpace deep_neural_network_regression = new DeepNeuralNetworkHyperParameterSpace();
    public DeepNeuralNetworkHyperParameterSpace deep_neural_network_classification = new DeepNeuralNetworkHyperParameterSpace();

    /**
     * Serializable settings for H2O deep learning. legalFamilies-style static data is absent here,
     * and validate covers the layer and regularisation fields.
     */
    public static class H2ODeepLearningGridParams implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean enabled;

        // Network parameters
        public int[] hidden = new int[] { 10, 10 };
        public String activation = "RECTIFIER";

        // Training parameters
        public float epochs = 10.0f;
        public float l1 = 0.0f;
        public float l2 = 0.0f;
        public float max_w2 = -1;

        // Regularization
        public boolean dropout = false;
        public float input_dropout_ratio = 0;
        public double[] hidden_dropout_ratios = new double[] { 0.1, 0.2 };

        // Adaptative.
        public boolean use_adaptative = true;
        public float rho = 0.99f;
        public float epsilon = 1e-8f;

        // Annealing.
        public float rate = 0.005f;
        public float rate_annealing = 1e-6f;
        public float rate_decay = 1.0f;

        // Momentum
        public float momentum_start = 0;
        public float momentum_ramp = 1e6f;
        public float momentum_stable = 0;

        /**
         * Checks, in order, a non-empty hidden array, a positive size for each layer, non-negative
         * l1 and l2, and an input dropout in [0, 1). With the defaults, hidden {10, 10} passes,
         * and l1 = l2 = 0 passes because the condition is >= 0.
         */
        public void validate() {
            ErrorContext.checkNotEmpty(hidden, "No hidden layers specified !");
            for (int h : hidden) {
                ErrorContext.check(h > 0, "Hidden layers must have a positive number of elements !");
            }
            ErrorContext.check(l1 >= 0, "L1 parameter must be positive.");
            ErrorContext.check(l2 >= 0, "L2 parameter must be positive.");
            ErrorContext.check(input_dropout_ratio >= 0 && input_dropout_ratio < 1,
                    "Input dropout must be between 0 (inclusive) and 1 (exclusive).");
            // The hidden dropout checks run only when dropout is true and ratios are present. With
            // dropout on, the default {0.1, 0.2} matches the two hidden layers and each ratio is
            // in [0, 1). A null ratio array skips these checks entirely.
            if (dropout && hidden_dropout_ratios != null) {
                ErrorContext.check(hidden_dropout_ratios.length == hidden.length,
                        "Must have as many hidden dropout ratios as hidden layers !");
                for (double d : hidden_dropout_ratios) {
                    ErrorContext.check(d >= 0 && d < 1, "Hidden dropouts must be between 0 (inclusive) and 1 (exclusive).");
                }
            }
        }

    }

    public H2ODeepLearningGridParams deep_learning_sparkling = new H2ODeepLearningGridParams();

    /**
     * Serializable H2O GBM settings. validate checks only learn_rate, ntrees, max_depth, family,
     * nbins and nbins_cats.
     */
    public static class H2OGBMGridParams implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean enabled;
        public float learn_rate = 0.1f;
        public int ntrees = 50;
        public int max_depth = 5;
        public int min_rows = 10;
        public String family = "AUTO";
        public int nbins = 20;
        public int nbins_cats = 1024;
        public boolean balance_classes = false;
        public float max_after_balance_size = 2;
        public float tweedie_power = 1.5f;

        /**
         * A static field, so it belongs to the class rather than each instance and is not part of
         * the serialized form. Matching is case-sensitive: "AUTO" is upper case, and the other
         * names are lower case.
         */
        private static Set<String> legalFamilies = new HashSet<>(Arrays.asList("AUTO", "bernoulli", "multinomial",
                "gaussian", "poisson", "gamma", "tweedie"));

        /**
         * learn_rate must lie strictly between 0 and 1, so the default 0.1 passes and 1.0 fails.
         * ntrees, max_depth and both bin counts must be positive. A null family gives false from
         * HashSet.contains and fails the family check.
         */
        public void validate() {
            ErrorContext.check(learn_rate > 0 && learn_rate < 1, "GBM learning rate should be between 0 and 1, exclusive.");
            ErrorContext.check(ntrees > 0, "Should have at least one tree.");
            ErrorContext.check(max_depth > 0, "Trees should have at least depth 1.");
            ErrorContext.check(legalFamilies.contains(family), "Unknown family : " + family);
            ErrorContext.check(nbins > 0, "Number of bins should be positive");
            ErrorContext.check(nbins_cats > 0, "Number of cat bins should be positive");

        }
    }

    public H2OGBMGridParams gbm_sparkling = new H2OGBMGridParams();

    /**
     * Serializable H2O GLM settings, defaulting to the "gaussian" family.
     */
    public static class H2OGLMGridParams implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean enabled;
        public String family = "gaussian";
        public float alpha = 0.5f;
        public float lambda = 0;
        public int max_iter = 100;
        public float beta_epsilon = 1.0e-4f;
        public float tweedie_variance_power = 0.5f;

        /**
         * Differs from the GBM set: it lists "binomial" and has no "AUTO". A family value valid
         * for GBM, such as "AUTO" or "bernoulli", fails here.
         */
        private static Set<String> legalFamilies = new HashSet<>(Arrays.asList("binomial", "gaussian", "poisson", "gamma",
                "tweedie", "multinomial"));

        /**
         * alpha must lie in [0, 1] inclusive, and lambda and beta_epsilon must be >= 0. The
         * defaults 0.5, 0 and 1e-4 all pass.
         */
        public void validate() {
            ErrorContext.check(legalFamilies.contains(family), "Unknown family : " + family);
            ErrorContext.check(alpha <= 1 && alpha >= 0, "Alpha should be between 0 and 1, inclusive");
            ErrorContext.check(lambda >= 0, "Lambda should be nonnegative.");
            ErrorContext.check(beta_epsilon >= 0, "Beta epsilon should be nonnegative");
        }
    }

    public H2OGLMGridParams glm_sparkling = new H2OGLMGridParams();

    /**
     * Serializable H2O random forest settings. The mtries default of -1 is one of the two forms
     * its check accepts.
     */
    public static class H2ORandomForestGridParams implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean enabled;
        public int ntrees = 50;
        public int max_depth = 5;
        public int min_rows = 1;
        public int mtries = -1;
        public float sample_rate = 0.6666f;
        public int nbins = 20;
        public int nbins_cats = 1024;

        public void validate() {
            ErrorContext.check(ntrees > 0, "Should have at least one tree.");
            ErrorContext.check(max_depth > 0, "Trees should have at least depth 1.");
            ErrorContext.check(nbins > 0, "Number of bins should be positive");
            ErrorContext.check(nbins_cats > 0, "Number of cat bins should be positive");
            // Accepts exactly -1 or a positive value, so 0 and -2 fail.
            ErrorContext.check(mtries == -1 || mtries > 0, "Number of tries should be -1 or a positive integer.");
            // sample_rate must be in (0, 1]. The default 0.6666 passes, 1.0 passes and 0 fails.
            ErrorContext.check(sample_rate > 0 && sample_rate <= 1, "Sampling rate should be between 0 exclusive and 1 inclusive.");
            ErrorContext.check(min_rows > 0, "Min rows should be a positive integer.");
        }
    }

    public H2ORandomForestGridParams rf_sparkling = new H2ORandomForestGridParams();

    /**
     * Serializable H2O naive Bayes settings. Both checks accept zero.
     */
    public static class H2ONaiveBayesGridParams implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean enabled;
        public float laplace = 0.0f;
        public float min_std_dev = 1e-3f;

        public void validate() {
            ErrorContext.check(laplace >= 0, "Laplace parameter should be nonnegative");
            ErrorContext.check(min_std_dev >= 0, "min_std_dev should be nonnegative");
        }
    }

    public H2ONaiveBayesGridParams nb_sparkling = new H2ONaiveBayesGridParams();

    /**
     * MLlib naive Bayes. lambda is a logarithmic dimension over 0.1 to 10 with a trailing value of
     * 1.0.
     */
    public static class MLLibNaiveBayesGridParams {
        public boolean enabled;
        public FloatHyperparameterDimension lambda = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.1, 10.0,
                FloatHyperparameterDimension.Scaling.LOGARITHMIC, 1.0);
    }

    public MLLibNaiveBayesGridParams mllib_naive_bayes = new MLLibNaiveBayesGridParams();

    /**
     * MLlib logistic regression. reg_param is logarithmic over 0.001 to 10 with a lower limit of
     * 0.0, and enet_param is linear over 0 to 1.
     */
    public static class MLLibLogisticRegressionGridParams {
        public boolean enabled;

        public int max_iter = 30;
        public FloatHyperparameterDimension reg_param = new FloatHyperparameterDimension(0.0, null, 0.001, 10.0,
                FloatHyperparameterDimension.Scaling.LOGARITHMIC, 0.1);

        public FloatHyperparameterDimension enet_param = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0,
                FloatHyperparameterDimension.Scaling.LINEAR, 0.0);
    }

    public MLLibLogisticRegressionGridParams mllib_logit = new MLLibLogisticRegressionGridParams();

    /**
     * Same fields and defaults as the logistic regression grid.
     */
    public static class MLLibLinearRegressionGridParams {
        public boolean enabled;

        public int max_iter = 30;
        public FloatHyperparameterDimension reg_param = new FloatHyperparameterDimension(0.0, null, 0.001, 10.0,
                FloatHyperparameterDimension.Scaling.LOGARITHMIC, 0.1);

        public FloatHyperparameterDimension enet_param = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0,
                FloatHyperparameterDimension.Scaling.LINEAR, 0.0);
    }

    public MLLibLinearRegressionGridParams mllib_linreg = new MLLibLinearRegressionGridParams();

    /**
     * MLlib decision tree. Only max_depth is a dimension (3 to 8, value 3).
     */
    public static class MLLibDecisionTreeGridParams {
        public boolean enabled;
        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3L, 8L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 3L);

        public int max_bins = 32;
        public int max_memory_mb = 256;
        public double min_info_gain = 0.0;
        public int min_instance_per_node = 1;
        public boolean cache_node_ids = false;
        public int checkpoint_interval = 10;
    }

    public MLLibDecisionTreeGridParams mllib_dt = new MLLibDecisionTreeGridParams();

    /**
     * Shared by mllib_rf and mllib_gbt. It holds tree settings, forest settings (num_trees,
     * subset_strategy) and the boosting step_size in one class.
     */
    public static class MLLibTreesEnsembleGridParams {

        public boolean enabled;

        public boolean cache_node_ids = false;
        public int checkpoint_interval = 10;

        // trees parameters
        public MLLibRfImpurity impurity = MLLibRfImpurity.gini;
        public int max_bins = 32;
        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3L, 8L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 3L);

        public int max_memory_mb = 256;
        public float min_info_gain = 0.0f;
        public int min_instance_per_node = 1;

        public long seed = 1337l;
        public float subsampling_rate = 1.0f;

        // trees ensemble parameters
        public IntegerHyperparameterDimension num_trees = new IntegerHyperparameterDimension(1L, null, 10L, 50L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 20L);

        public MLLibRfFeatureSubsetStrategy subset_strategy = MLLibRfFeatureSubsetStrategy.auto;

        // GBT parameter
        public FloatHyperparameterDimension step_size = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.05, 0.5,
                FloatHyperparameterDimension.Scaling.LINEAR, 0.1);

    }

    /**
     * mllib_rf and mllib_gbt are separate instances of the same class with identical defaults.
     */
    public MLLibTreesEnsembleGridParams mllib_rf = new MLLibTreesEnsembleGridParams();

    public MLLibTreesEnsembleGridParams mllib_gbt = new MLLibTreesEnsembleGridParams();

    /**
     * Constant names are lowercase here, so name() and toString both give the tokens, for example
     * "onethird".
     */
    public static enum MLLibRfFeatureSubsetStrategy {
        auto, all, onethird, sqrt, log2
    }

    /**
     * Lowercase constant names, like the subset strategy enum. The impurity field defaults to
     * gini.
     */
    public static enum MLLibRfImpurity {
        gini, entropy, variance
    }

    @Deprecated
    public static class VerticaLinearRegParams {
        public boolean enabled;
        public int maxIterations = 200;
        public double epsilon = 1.0e-6;
        public String optimizer = "BFGS";
    }

    @Deprecated
    public VerticaLinearRegParams vertica_linear_regression = new VerticaLinearRegParams();

    @Deprecated
    public static class VerticaLogisticRegParams {
        public boolean enabled;
        public int maxIterations = 200;
        public double epsilon = 1.0e-6;
        public String optimizer = "BFGS";
    }

    @Deprecated
    public VerticaLogisticRegParams vertica_logistic_regression = new VerticaLogisticRegParams();

    /**
     * User-supplied Python model. code has no default and may be null, and the display name
     * defaults to "Custom Python model" until it is overwritten.
     */
    public static class CustomPythonParams extends ClassicalMLHyperparametersSpace {
        public String code;
        public String name = "Custom Python model";

        /**
         * Returns the editable name field, so the display name follows whatever name holds,
         * including null.
         */
        @Override
        public String getAlgorithmName() {
            return this.name;
        }
    }

    /**
     * Starts empty and mutable. Its entries are appended after the built-in spaces and the plugin
     * entries when listing classical spaces.
     */
    public List<CustomPythonParams> custom_python = new ArrayList<>();

    /**
     * Settings for a plugin-provided Python algorithm. Parameter values sit in a Gson JsonObject
     * that starts empty.
     */
    public static class CustomPythonPluginParams extends ClassicalMLHyperparametersSpace {
        public String pluginId, pluginVersion, elementId, name;
        public JsonObject params = new JsonObject();
        public boolean supportsSampleWeights;
        public boolean acceptsSparseMatrix;

        /**
         * Copies the plugin id and version from pluginDesc, and the element id and label from
         * algoDesc. Reading algoDesc.desc.meta.label requires desc and meta to be non-null.
         * supportsSampleWeights and acceptsSparseMatrix are not set here and stay false.
         */
        public CustomPythonPluginParams(PluginDesc pluginDesc, LoadedCustomPythonPredictionAlgoDesc algoDesc) {
            this.pluginId = pluginDesc.id;
            this.pluginVersion = pluginDesc.version;
            this.elementId = algoDesc.id;
            this.name = algoDesc.desc.meta.label;
        }

        @Override
        public String getAlgorithmName() {
            return this.name;
        }
    }

    /**
     * Mutable HashMap. Its values are added to the classical list in the map's iteration order,
     * which HashMap does not fix.
     */
    public Map<String, CustomPythonPluginParams> plugin_python = new HashMap<>();

    /**
     * Keras settings. It inherits useGPU (false) and gpuList ([0]) from GpuCodeParams, and
     * buildCode and fitCode have no default.
     */
    public static class KerasCodeParams extends GpuCodeParams {
        public int epochs = 10;
        public int batchSize = 32;
        public boolean trainOnAllData = true;
        public int stepsPerEpoch = 100;
        public boolean shuffleData = true;
        public boolean cachePreprocessedData = true;
        public float perGPUMemoryFraction = 0.5f;
        public boolean advancedFitMode = false;
        public boolean enabled;
        /**
         * Guava's newArrayList copies the immutable singleton list into a mutable ArrayList, so
         * inputs can be added or removed later.
         */
        public List<String> kerasInputs = Lists.newArrayList(Collections.singletonList("main"));
        public String buildCode;
        public String fitCode;
    }

    public KerasCodeParams keras = new KerasCodeParams();

    // timeseries algorithm

    public static class TrivialIdentityTimeseriesSpace extends HyperparametersSpace {
    }

    /**
     * The identity time series space has no settings beyond the inherited enabled flag.
     */
    public TrivialIdentityTimeseriesSpace trivial_identity_timeseries = new TrivialIdentityTimeseriesSpace();

    /**
     * A single integer dimension for season length, 1 to 7 with value 1.
     */
    public static class SeasonalNaiveSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension season_length = new IntegerHyperparameterDimension(1L, null, 1L, 7L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);
    }

    public SeasonalNaiveSpace seasonal_naive_timeseries = new SeasonalNaiveSpace();

    /**
     * Plain integer orders with no search dimensions. The seasonal period s defaults to 7, and the
     * other orders start at 0.
     */
    public static class ArimaSpace extends HyperparametersSpace {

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

    public ArimaSpace arima_timeseries = new ArimaSpace();

    /**
     * Auto-ARIMA search bounds, given as start and max pairs for each order, plus categorical
     * choices for the information criterion, tests and fit method.
     */
    public static class AutoArimaSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension m = new IntegerHyperparameterDimension(1L, null, 1L, 7L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 1L);

        public CategoricalHyperparameterDimension information_criterion = new CategoricalHyperparameterDimension()
                .withValue("aic", true).withValue("aicc", false)
                .withValue("bic", false).withValue("hqic", false).withValue("oob", false);

        public CategoricalHyperparameterDimension test = new CategoricalHyperparameterDimension()
                .withValue("kpss", true).withValue("adf", false).withValue("pp", false);

        public CategoricalHyperparameterDimension seasonal_test = new CategoricalHyperparameterDimension()
                .withValue("ocsb", true).withValue("ch", false);

        public CategoricalHyperparameterDimension method = new CategoricalHyperparameterDimension()
                .withValue("lbfgs", true).withValue("newton", false)
                .withValue("nm", false).withValue("bfgs", false)
                .withValue("powell", false).withValue("cg", false)
                .withValue("ncg", false).withValue("basinhopping", false);

        public int start_p = 1;
        public int max_p = 5;

        public @Nullable Integer d;
        public int max_d = 2;
        public int start_q = 1;
        public int max_q = 5;

        public int start_P = 1;
        public int max_P = 2;

        public @Nullable Integer D;
        public int max_D = 1;

        public int start_Q = 1;
        public int max_Q = 2;

        public int max_order = 5; // Maximum p+q+P+Q value
        public boolean stationary = false;

        public int maxiter = 50;
    }

    public AutoArimaSpace autoarima_timeseries = new AutoArimaSpace();

    /**
     * Croston settings. Of the three variants, only "SBA" starts enabled, and both smoothing
     * factors are linear on [0, 1] with value 0.1.
     */
    public static class CrostonSpace extends HyperparametersSpace {
        public CategoricalHyperparameterDimension variant = new CategoricalHyperparameterDimension()
                .withValue("CLASSIC", false).withValue("SBA", true).withValue("TSB", false);

        public FloatHyperparameterDimension alpha_d = new FloatHyperparameterDimension(0.0, 1.0,
                0.0, 1.0, NumericalHyperparameterDimension.Scaling.LINEAR, 0.1);
        public FloatHyperparameterDimension alpha_p = new FloatHyperparameterDimension(0.0, 1.0,
                0.0, 1.0, NumericalHyperparameterDimension.Scaling.LINEAR, 0.1);
    }

    public CrostonSpace croston_timeseries = new CrostonSpace();

    /**
     * ETS settings. Each component is a categorical dimension whose choices are strings, and
     * seasonal_periods defaults to 7.
     */
    public static class ETSSpace extends HyperparametersSpace {
        public CategoricalHyperparameterDimension trend = new CategoricalHyperparameterDimension()
                .withValue("none", true).withValue("add", false).withValue("mul", false);
        public CategoricalHyperparameterDimension damped_trend = new CategoricalHyperparameterDimension()
                .withValue("false", true).withValue("true", false);
        public CategoricalHyperparameterDimension seasonal = new CategoricalHyperparameterDimension()
                .withValue("none", true).withValue("add", false).withValue("mul", false);
        public CategoricalHyperparameterDimension error = new CategoricalHyperparameterDimension()
                .withValue("add", true).withValue("mul", false);
        public int seasonal_periods = 7;
        public boolean include_unstable = false;
        public int seed = 1337;
    }

    public ETSSpace ets_timeseries = new ETSSpace();

    /**
     * Seasonal loess settings. Three of the window dimensions use the odd-integer subclass, while
     * period and the jump dimensions use the plain integer class.
     */
    public static class SeasonalLoessSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension period = new IntegerHyperparameterDimension(2L, null, 2L, 7L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 2L);

        /**
         * Declared as the base type but holding an OddIntegerHyperparameterDimension. Its bounds 3
         * and 31 and trailing value 7 are all odd, as are those of trend and low_pass.
         */
        public IntegerHyperparameterDimension seasonal = new OddIntegerHyperparameterDimension(3L, null, 3L, 31L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 7L);
        public IntegerHyperparameterDimension trend = new OddIntegerHyperparameterDimension(3L, null, 3L, 11L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 3L);
        public IntegerHyperparameterDimension low_pass = new OddIntegerHyperparameterDimension(3L, null, 3L, 11L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 3L);

        /**
         * The degrees are the strings "0" and "1", with "1" enabled by default.
         */
        public CategoricalHyperparameterDimension seasonal_deg = new CategoricalHyperparameterDimension()
                .withValue("0", false).withValue("1", true);
        public CategoricalHyperparameterDimension trend_deg = new CategoricalHyperparameterDimension()
                .withValue("0", false).withValue("1", true);
        public CategoricalHyperparameterDimension low_pass_deg = new CategoricalHyperparameterDimension()
                .withValue("0", false).withValue("1", true);

        public IntegerHyperparameterDimension seasonal_jump = new IntegerHyperparameterDimension(1L, null, 1L, 10L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);
        public IntegerHyperparameterDimension trend_jump = new IntegerHyperparameterDimension(1L, null, 1L, 10L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);
        public IntegerHyperparameterDimension low_pass_jump = new IntegerHyperparameterDimension(1L, null, 1L, 10L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public boolean auto_trend = true;
        public boolean auto_low_pass = true;
    }

    public SeasonalLoessSpace seasonal_loess_timeseries = new SeasonalLoessSpace();

    /**
     * Prophet growth choices. toString returns the lowercase parameter name.
     */
    public static enum ProphetGrowth {
        LINEAR("linear"),
        LOGISTIC("logistic"),
        FLAT("flat");

        private final String paramName;

        ProphetGrowth(String paramName) {
            this.paramName = paramName;
        }

        public String toString() {
            return this.paramName;
        }
    };

    public static enum ProphetSeasonality {
        AUTO("auto"),
        ALWAYS("always"),
        NEVER("never");

        private final String paramName;

        ProphetSeasonality(String paramName) {
            this.paramName = paramName;
        }

        public String toString() {
            return this.paramName;
        }
    };

    /**
     * Prophet settings: three logarithmic prior scales, a categorical seasonality mode, and fixed
     * growth, changepoint and seasonality choices.
     */
    public static class ProphetSpace extends HyperparametersSpace {
        public FloatHyperparameterDimension changepoint_prior_scale = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null,
                0.001, 0.05, NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 0.005, 0.05);
        public FloatHyperparameterDimension seasonality_prior_scale = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.01, 10.0,
                NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 10.0);

        public CategoricalHyperparameterDimension seasonality_mode = new CategoricalHyperparameterDimension()
                .withValue("additive", true).withValue("multiplicative", false);

        public FloatHyperparameterDimension holidays_prior_scale = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.01, 10.0,
                NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 10.0);

        public ProphetGrowth growth = ProphetGrowth.LINEAR;

        public double floor = 0.0;
        /**
         * A boxed Double that defaults to null, while floor is a primitive that defaults to 0.0.
         * Readers must null-check cap before unboxing it.
         */
        public Double cap = null;

        public int n_changepoints = 25;
        public double changepoint_range = 0.80;

        /**
         * Each seasonality flag is a three-way choice (AUTO, ALWAYS, NEVER), not a boolean.
         */
        public ProphetSeasonality yearly_seasonality = ProphetSeasonality.AUTO;
        public ProphetSeasonality weekly_seasonality = ProphetSeasonality.AUTO;
        public ProphetSeasonality daily_seasonality = ProphetSeasonality.AUTO;

        public int seed = 1337;

        public boolean _use_external_features = false;
    }

    public ProphetSpace prophet_timeseries = new ProphetSpace();

    /**
     * GluonTS NPTS settings. exp_kernel_weights passes three trailing values (0.5, 1.0, 2.0) on a
     * linear scale.
     */
    public static class GluonTSNPTSForecasterSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public CategoricalHyperparameterDimension kernel_type = new CategoricalHyperparameterDimension()
                .withValue("exponential", true).withValue("uniform", false);

        public FloatHyperparameterDimension exp_kernel_weights = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null,
                0.1, 10.0, FloatHyperparameterDimension.Scaling.LINEAR,
                0.5, 1.0, 2.0);

        public FloatHyperparameterDimension feature_scale = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null,
                0.1, 10000.0, NumericalHyperparameterDimension.Scaling.LINEAR, 1000.0);

        public boolean full_context = true;
        public boolean use_seasonal_model = true;
        public boolean use_default_time_features = true;

        public int seed = 1337;
    }

    public GluonTSNPTSForecasterSpace gluonts_npts_timeseries = new GluonTSNPTSForecasterSpace();

    /**
     * GluonTS Torch DeepAR settings. It holds network-size dimensions, an output distribution
     * choice, logarithmic learning rate and weight decay, and fixed training counts.
     */
    public static class GluonTSTorchDeepARSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public IntegerHyperparameterDimension num_layers = new IntegerHyperparameterDimension(1L, null, 1L, 4L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 2L);
        public IntegerHyperparameterDimension num_cells = new IntegerHyperparameterDimension(1L, null, 30L, 50L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 40L);

        public FloatHyperparameterDimension dropout_rate = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.05, 0.2,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.1);

        public CategoricalHyperparameterDimension distr_output = new CategoricalHyperparameterDimension()
                .withValue("StudentTOutput", true).withValue("NegativeBinomialOutput", false);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null,
                1e-4, 1e-1, NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3);
        /**
         * The logarithmic range spans eleven orders of magnitude (1e-12 to 1e-1), with a trailing
         * value of 1e-8.
         */
        public FloatHyperparameterDimension weight_decay = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null,
                1e-12, 1e-1, NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-8);

        public boolean full_context = true;
        public boolean use_timeseries_identifiers_as_features = false;
        public boolean scaling = true;
        public int patience = 10;
        public int num_parallel_samples = 100;

        public int batch_size = 32;
        public int epochs = 10;

        public boolean auto_num_batches_per_epoch = true;
        public int num_batches_per_epoch = 50;

        public int seed = 1337;
    }

    public GluonTSTorchDeepARSpace gluonts_torch_deepar_timeseries = new GluonTSTorchDeepARSpace();

    public static class GluonTSTorchSimpleFeedForwardSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 1L, 10L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public CategoricalHyperparameterDimension distr_output = new CategoricalHyperparameterDimension()
                .withValue("StudentTOutput", true).withValue("NegativeBinomialOutput", false);

        public CategoricalHyperparameterDimension batch_normalization = new CategoricalHyperparameterDimension()
                .withValue("false", false).withValue("true", true);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 1e-4, 1e-1,
                NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3, 1e-2);

        public FloatHyperparameterDimension weight_decay = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null,
                1e-12, 1e-1, NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-8);

        /**
         * Arrays.asList gives a fixed-size list, so elements can be replaced with set while add or
         * remove throws UnsupportedOperationException. The same holds for every Arrays.asList list
         * field in this file.
         */
        public List<Long> num_hidden_dimensions = Arrays.asList(40L, 40L);

        public boolean full_context = true;

        public int batch_size = 32;
        public int epochs = 10;

        public boolean auto_num_batches_per_epoch = true;
        public int num_batches_per_epoch = 50;

        public int seed = 1337;
    }

    public GluonTSTorchSimpleFeedForwardSpace gluonts_torch_simple_feed_forward_timeseries = new GluonTSTorchSimpleFeedForwardSpace();

    /**
     * MXNet counterpart of the Torch feed-forward space. It adds a "GaussianOutput" choice, a
     * mean_scaling dimension and num_parallel_samples.
     */
    public static class GluonTSMXNetSimpleFeedForwardSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 1L, 10L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public CategoricalHyperparameterDimension distr_output = new CategoricalHyperparameterDimension()
                .withValue("StudentTOutput", true).withValue("GaussianOutput", false).withValue("NegativeBinomialOutput", false);

        public CategoricalHyperparameterDimension batch_normalization = new CategoricalHyperparameterDimension()
                .withValue("false", false).withValue("true", true);

        public CategoricalHyperparameterDimension mean_scaling = new CategoricalHyperparameterDimension()
                .withValue("true", true).withValue("false", false);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 1e-4, 1e-1,
                NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3, 1e-2);

        public List<Long> num_hidden_dimensions = Arrays.asList(40L, 40L);

        public boolean full_context = true;

        public int num_parallel_samples = 100;

        public int batch_size = 32;
        public int epochs = 10;

        public boolean auto_num_batches_per_epoch = true;
        public int num_batches_per_epoch = 50;

        public int seed = 1337;
    }

    public GluonTSMXNetSimpleFeedForwardSpace gluonts_simple_feed_forward_timeseries = new GluonTSMXNetSimpleFeedForwardSpace();

    /**
     * MXNet DeepAR settings. Compared with the Torch version, it adds cell types, alpha and beta
     * dimensions (linear over 0 to 0.2) and minimum_scale.
     */
    public static class GluonTSMXNetDeepARSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public IntegerHyperparameterDimension num_layers = new IntegerHyperparameterDimension(1L, null, 1L, 4L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 2L);
        public IntegerHyperparameterDimension num_cells = new IntegerHyperparameterDimension(1L, null, 30L, 50L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 40L);

        public CategoricalHyperparameterDimension cell_type = new CategoricalHyperparameterDimension()
                .withValue("lstm", true).withValue("gru", false);

        public CategoricalHyperparameterDimension dropoutcell_type = new CategoricalHyperparameterDimension()
                .withValue("ZoneoutCell", true).withValue("RNNZoneoutCell", false).withValue("VariationalDropoutCell", false)
                .withValue("VariationalZoneoutCell", false);

        public FloatHyperparameterDimension dropout_rate = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.05, 0.2,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.1);

        public FloatHyperparameterDimension alpha = new FloatHyperparameterDimension(0.0, 1.0, 0.0, 0.2, NumericalHyperparameterDimension.Scaling.LINEAR, 0.0);
        public FloatHyperparameterDimension beta = new FloatHyperparameterDimension(0.0, 1.0, 0.0, 0.2, NumericalHyperparameterDimension.Scaling.LINEAR,
                0.0);

        public CategoricalHyperparameterDimension distr_output = new CategoricalHyperparameterDimension()
                .withValue("StudentTOutput", true).withValue("GaussianOutput", false).withValue("NegativeBinomialOutput", false);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 1e-4, 1e-1,
                NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3);

        public boolean full_context = true;
        public boolean use_timeseries_identifiers_as_features = false;
        public boolean scaling = true;
        public int num_parallel_samples = 100;
        public double minimum_scale = 1e-10;

        public int batch_size = 32;
        public int epochs = 10;

        public boolean auto_num_batches_per_epoch = true;
        public int num_batches_per_epoch = 50;

        public int seed = 1337;
    }

    public GluonTSMXNetDeepARSpace gluonts_deepar_timeseries = new GluonTSMXNetDeepARSpace();

    /**
     * Transformer settings. model_dim, the feed-forward scale and num_heads are integer
     * dimensions, and dropout is a float dimension bounded by 1.0.
     */
    public static class GluonTSMXNetTransformerSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public IntegerHyperparameterDimension model_dim = new IntegerHyperparameterDimension(1L, null, 16L, 64L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 32L);
        public IntegerHyperparameterDimension inner_ff_dim_scale = new IntegerHyperparameterDimension(1L, null, 1L, 10L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 4L);
        public IntegerHyperparameterDimension num_heads = new IntegerHyperparameterDimension(1L, null, 4L, 8L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 8L);

        public FloatHyperparameterDimension dropout_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.05, 0.2,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.1);

        public CategoricalHyperparameterDimension distr_output = new CategoricalHyperparameterDimension()
                .withValue("StudentTOutput", true).withValue("GaussianOutput", false).withValue("NegativeBinomialOutput", false);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 1e-4, 1e-1,
                NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3);

        public boolean full_context = true;
        public boolean use_timeseries_identifiers_as_features = false;

        public int num_parallel_samples = 100;

        public int batch_size = 32;
        public int epochs = 10;

        public boolean auto_num_batches_per_epoch = true;
        public int num_batches_per_epoch = 50;

        public int seed = 1337;
    }

    public GluonTSMXNetTransformerSpace gluonts_transformer_timeseries = new GluonTSMXNetTransformerSpace();

    /**
     * MQCNN settings. The layer layout is given as fixed-size Long lists, not as dimensions.
     */
    public static class GluonTSMXNetMQCNNSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null,
                1e-4, 1e-1, NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3);

        public boolean full_context = true;
        public boolean use_timeseries_identifiers_as_features = false;
        public List<Long> decoder_mlp_dim_seq = Arrays.asList(30L);
        /**
         * channels_seq, dilation_seq and kernel_size_seq each hold three entries by default.
         */
        public List<Long> channels_seq = Arrays.asList(30L, 30L, 30L);
        public List<Long> dilation_seq = Arrays.asList(1L, 3L, 5L);
        public List<Long> kernel_size_seq = Arrays.asList(7L, 3L, 3L);
        public boolean scaling = true;

        public int batch_size = 32;
        public int epochs = 10;

        public boolean auto_num_batches_per_epoch = true;
        public int num_batches_per_epoch = 50;

        public int seed = 1337;
    }

    public GluonTSMXNetMQCNNSpace gluonts_mqcnn_timeseries = new GluonTSMXNetMQCNNSpace();

    /**
     * NHITS settings. Only the context length and the learning rate are dimensions, and the step
     * and patience limits are fixed integers.
     */
    public static class NHITSSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 1e-4, 1e-1,
                NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3);

        public int batch_size = 32;
        public int max_steps = 1000;
        public int patience = -1;

        public int random_state = 1337;
    }

    public NHITSSpace nhits_timeseries = new NHITSSpace();

    /**
     * TFT settings. hidden_size_factor, n_rnn_layers and n_head are integer dimensions, and
     * max_hidden_size sits next to the limit_hidden_size flag, which is off by default.
     */
    public static class TFTSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public IntegerHyperparameterDimension hidden_size_factor = new IntegerHyperparameterDimension(1L, null, 10L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 32L);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null,
                1e-4, 1e-1, NumericalHyperparameterDimension.Scaling.LOGARITHMIC, 1e-3);

        public IntegerHyperparameterDimension n_rnn_layers = new IntegerHyperparameterDimension(1L, null, 10L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 1L);

        public IntegerHyperparameterDimension n_head = new IntegerHyperparameterDimension(1L, null, 10L, 20L,
                IntegerHyperparameterDimension.Scaling.LINEAR, 4L);

        public int batch_size = 32;
        public int max_steps = 1000;
        public int patience = -1;

        public int random_state = 1337;
        public int max_hidden_size = 1024;
        public boolean limit_hidden_size = false;
    }

    public TFTSpace tft_timeseries = new TFTSpace();

    /**
     * Causal forest settings. This class extends HyperparametersSpace directly, so it is neither
     * in the classical list nor given a monotonic-constraint check.
     */
    public static class CausalForestHyperparameterSpace extends HyperparametersSpace {
        /**
         * Two trailing values (30 and 100) within the 10 to 100 linear range.
         */
        public IntegerHyperparameterDimension n_estimators = new IntegerHyperparameterDimension(1L, null, 10L, 100L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 30L, 100L);
        public CategoricalHyperparameterDimension criterion = new CategoricalHyperparameterDimension().withValue("mse", true).withValue("het", false);
        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3L, 8L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 3L);
        public IntegerHyperparameterDimension min_samples_leaf = new IntegerHyperparameterDimension(1L, null, 2L, 20L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 5L);
        public TreeSelectionMode selection_mode = TreeSelectionMode.AUTO;
        public IntegerHyperparameterDimension max_features = new IntegerHyperparameterDimension(1L, null, 5L, 20L,
                NumericalHyperparameterDimension.Scaling.LINEAR, 10L);
        public FloatHyperparameterDimension max_feature_prop = new FloatHyperparameterDimension(
                FloatHyperparameterDimension.minPositive, 1.0, 0.1, 0.7,
                NumericalHyperparameterDimension.Scaling.LINEAR, 0.3);
        public boolean honest = true;
        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public int n_jobs = 4;
    }

    public CausalForestHyperparameterSpace causal_forest = new CausalForestHyperparameterSpace();

    /**
     * Has no initializer, so it is null on a fresh instance. disableAll replaces it with an empty
     * HashSet, and newWithoutAnyAlgorithmSettings sets it back to null.
     */
    public Set<CausalMetaLearner> meta_learners;

    /**
     * Two ways of doing causal learning: meta learners or a causal forest.
     */
    public enum CausalLearningMethod {
        META_LEARNER,
        CAUSAL_FOREST
    }

    /**
     * Each learner carries a public display name such as "T-learner". toString is not overridden,
     * so it still returns the constant name.
     */
    public enum CausalMetaLearner {
        S_LEARNER("S-learner"),
        T_LEARNER("T-learner"),
        X_LEARNER("X-learner");

        public final String displayName;

        CausalMetaLearner(String name) {
            this.displayName = name;
        }
    }

    /**
     * Propensity settings. enabled defaults to true here, unlike the algorithm spaces.
     * calibrationDataRatio defaults to 0.1.
     */
    public static class PropensityModeling {
        public boolean enabled = true;
        public boolean calibrateProbabilities;
        public float calibrationDataRatio = 0.1f;
    }

    public PropensityModeling propensityModeling = new PropensityModeling();

    /** Hyperparameter optimization */
    public boolean grid_search;

    /**
     * Cross-validation schemes for the hyperparameter search. KFOLD is the default, and the time
     * series forecast constructor switches it to TIME_SERIES_KFOLD.
     */
    public static enum GridSearchCrossValidationMode {
        SHUFFLE,
        KFOLD,
        TIME_SERIES_KFOLD,
        TIME_SERIES_SINGLE_SPLIT,
        CUSTOM
    }

    /**
     * Search settings: a validation scheme and its sizes, a strategy (grid, random or Bayesian)
     * with a single Bayesian backend, and parallelism counts.
     */
    public static class GridSearchParams {
        public GridSearchCrossValidationMode mode = GridSearchCrossValidationMode.KFOLD;
        public float splitRatio = 0.8f;
        public int shuffleIterations = 1;
        public int nFolds = 5;
        public int cvSeed = 1337;

        public boolean stratified = true;

        public boolean grouped = false;
        /**
         * Has no default, so it is null until set. grouped defaults to false.
         */
        public String groupColumnName;

        public String code;
        /**
         * GRID by default. BayesianOptimizer has a single constant, so SCIKIT_OPTIMIZE is its only
         * possible value.
         */
        public Strategy strategy = Strategy.GRID;
        public BayesianOptimizer bayesianOptimizer = BayesianOptimizer.SCIKIT_OPTIMIZE;

        public boolean randomized = true;
        public int seed = 1337;
        public int nIter = 0;
        public int nIterRandom = 10;
        public int timeout = 0;
        public int nJobs = 4;
        public boolean distributed;
        public int nContainers = 4;

        public boolean foldOffset = true;
        public boolean equalDurationFolds = false;

        public enum Strategy {
            GRID,
            RANDOM,
            BAYESIAN;
        }

        public enum BayesianOptimizer {
            SCIKIT_OPTIMIZE;
        }
    }

    public GridSearchParams gridSearchParams = new GridSearchParams();

    /**
     * Used only by newWithoutAnyAlgorithmSettings. On this path xgboost keeps the no-arg
     * (classification) ranges, gridSearchParams keeps KFOLD with 5 folds, and metrics stays null.
     */
    private PredictionModelingParams() {
    }

    /**
     * Field initializers have already run, so this replaces xgboost and, for forecasting, edits
     * the existing gridSearchParams. metrics is not assigned and stays null.
     */
    public PredictionModelingParams(PredictionMLTask.PredictionType predictionType) {
        // REGRESSION and CAUSAL_REGRESSION select the regression ranges. Any other type,
        // forecasting included, gets the classification-style ranges, with only max_delta_step
        // changed.
        this.xgboost = new XGBoostHyperparametersSpace(
                predictionType == PredictionMLTask.PredictionType.REGRESSION
                        || predictionType == PredictionMLTask.PredictionType.CAUSAL_REGRESSION);
        // For TIMESERIES_FORECAST, the defaults change from KFOLD with 5 folds to
        // TIME_SERIES_KFOLD with 3 folds.
        if (predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            gridSearchParams.mode = GridSearchCrossValidationMode.TIME_SERIES_KFOLD;
            gridSearchParams.nFolds = 3;
        }
    }

    /**
     * Runs the single-argument constructor first, then always assigns a non-null metrics object.
     */
    public PredictionModelingParams(PredictionMLTask.PredictionType predictionType, PredictionModelingParams modeling) {
        this(predictionType);
        // When the source and its metrics are present, it builds new MetricParams from their
        // custom metrics. A null source or null metrics gives a default MetricParams.
        if (modeling != null && modeling.metrics != null) {
            this.metrics = new MetricParams(modeling.metrics.getCustomMetrics());
        } else {
            this.metrics = new MetricParams();

        }
    }

    /**
     * Builds a fresh instance for the given type and copies over only the non-algorithm settings.
     * The algorithm spaces are therefore the new defaults, and each starts with enabled false.
     */
    public static PredictionModelingParams fromPredictionModelingParamsNoEnabledAlgos(PredictionModelingParams from,
            PredictionMLTask.PredictionType predictionType) {
        PredictionModelingParams newPredictionModelingParams = new PredictionModelingParams(predictionType);
        // These are plain reference assignments, so the new instance shares metrics,
        // gridSearchParams, meta_learners and propensityModeling with the source, and a change
        // through either object shows in both. The copied primitives do not share.
        newPredictionModelingParams.metrics = from.metrics;
        newPredictionModelingParams.gridSearchParams = from.gridSearchParams;
        newPredictionModelingParams.max_ensemble_nodes_serialized = from.max_ensemble_nodes_serialized;
        newPredictionModelingParams.skipExpensiveReports = from.skipExpensiveReports;
        newPredictionModelingParams.skipPermutationImportance = from.skipPermutationImportance;
        newPredictionModelingParams.perIdentifierPermutationImportance = from.perIdentifierPermutationImportance;
        // meta_learners is taken from the source as is. Any learners chosen there stay selected on
        // the new instance even though the algorithm spaces are reset.
        newPredictionModelingParams.meta_learners = from.meta_learners;
        newPredictionModelingParams.propensityModeling = from.propensityModeling;
        return newPredictionModelingParams;

    }

    /**
     * Starts from the private constructor and sets each listed algorithm field to null. The
     * instance keeps gridSearchParams, propensityModeling and the empty plugin and custom
     * collections. Fields left out of the list, such as prophet_timeseries, nhits_timeseries and
     * tft_timeseries, keep their defaults.
     */
    public static PredictionModelingParams newWithoutAnyAlgorithmSettings() {
        PredictionModelingParams pmp = new PredictionModelingParams();

        pmp.glm_sparkling = null;
        pmp.gbm_sparkling = null;
        pmp.deep_learning_sparkling = null;
        pmp.mllib_linreg = null;
        pmp.mllib_logit = null;
        pmp.logistic_regression = null;
        pmp.mllib_rf = null;
        pmp.random_forest_regression = null;
        pmp.rf_sparkling = null;
        pmp.mllib_naive_bayes = null;
        pmp.random_forest_classification = null;
        pmp.xgboost = null;
        pmp.catboost_classification = null;
        pmp.catboost_regression = null;
        pmp.lightgbm_classification = null;
        pmp.lightgbm_regression = null;
        pmp.tabicl_classification = null;
        pmp.tabiclv2_classification = null;
        pmp.tabiclv2_regression = null;
        pmp.decision_tree_classification = null;

        pmp.lars_params = null;

        pmp.nb_sparkling = null;
        pmp.ridge_regression = null;
        pmp.decision_tree_regression = null;
        pmp.deep_neural_network_classification = null;
        pmp.deep_neural_network_regression = null;
        pmp.keras = null;

        pmp.mllib_dt = null;
        pmp.mllib_gbt = null;
        pmp.lasso_regression = null;
        pmp.svc_classifier = null;
        pmp.vertica_logistic_regression = null;
        pmp.vertica_linear_regression = null;
        pmp.gbt_classification = null;
        pmp.gbt_regression = null;
        pmp.knn = null;
        pmp.leastsquare_regression = null;
        pmp.sgd_classifier = null;
        pmp.svm_regression = null;
        pmp.extra_trees = null;
        pmp.neural_network = null;
        pmp.sgd_regression = null;

        pmp.trivial_identity_timeseries = null;
        pmp.seasonal_naive_timeseries = null;
        pmp.autoarima_timeseries = null;
        pmp.arima_timeseries = null;
        pmp.croston_timeseries = null;
        pmp.ets_timeseries = null;
        pmp.seasonal_loess_timeseries = null;
        pmp.gluonts_npts_timeseries = null;
        pmp.gluonts_torch_simple_feed_forward_timeseries = null;
        pmp.gluonts_torch_deepar_timeseries = null;
        pmp.gluonts_simple_feed_forward_timeseries = null;
        pmp.gluonts_deepar_timeseries = null;
        pmp.gluonts_transformer_timeseries = null;
        pmp.gluonts_mqcnn_timeseries = null;

        pmp.causal_forest = null;
        // Resets meta_learners to null, its state before any disableAll call.
        pmp.meta_learners = null;

        return pmp;
    }

    /**
     * Sets enabled to false on each space it names and empties meta_learners. It dereferences
     * every named field, so it requires them to be non-null. On an instance from
     * newWithoutAnyAlgorithmSettings it throws NullPointerException at its first line.
     */
    public void disableAll() {
        glm_sparkling.enabled = false;
        gbm_sparkling.enabled = false;
        deep_learning_sparkling.enabled = false;
        mllib_linreg.enabled = false;
        mllib_logit.enabled = false;
        logistic_regression.enabled = false;
        mllib_rf.enabled = false;
        random_forest_regression.enabled = false;
        rf_sparkling.enabled = false;
        mllib_naive_bayes.enabled = false;
        random_forest_classification.enabled = false;
        xgboost.enabled = false;
        catboost_classification.enabled = false;
        catboost_regression.enabled = false;
        lightgbm_classification.enabled = false;
        lightgbm_regression.enabled = false;
        tabicl_classification.enabled = false;
        tabiclv2_classification.enabled = false;
        tabiclv2_regression.enabled = false;
        decision_tree_classification.enabled = false;

        lars_params.enabled = false;

        nb_sparkling.enabled = false;
        ridge_regression.enabled = false;
        decision_tree_regression.enabled = false;
        deep_neural_network_regression.enabled = false;
        deep_neural_network_classification.enabled = false;
        keras.enabled = false;

        mllib_dt.enabled = false;
        mllib_gbt.enabled = false;
        lasso_regression.enabled = false;
        svc_classifier.enabled = false;
        vertica_logistic_regression.enabled = false;
        vertica_linear_regression.enabled = false;
        gbt_classification.enabled = false;
        gbt_regression.enabled = false;
        knn.enabled = false;
        leastsquare_regression.enabled = false;
        sgd_classifier.enabled = false;
        svm_regression.enabled = false;
        extra_trees.enabled = false;
        neural_network.enabled = false;
        sgd_regression.enabled = false;

        trivial_identity_timeseries.enabled = false;
        seasonal_naive_timeseries.enabled = false;
        autoarima_timeseries.enabled = false;
        arima_timeseries.enabled = false;
        croston_timeseries.enabled = false;
        ets_timeseries.enabled = false;
        seasonal_loess_timeseries.enabled = false;
        gluonts_npts_timeseries.enabled = false;
        gluonts_torch_simple_feed_forward_timeseries.enabled = false;
        gluonts_torch_deepar_timeseries.enabled = false;
        gluonts_simple_feed_forward_timeseries.enabled = false;
        gluonts_deepar_timeseries.enabled = false;
        gluonts_transformer_timeseries.enabled = false;
        gluonts_mqcnn_timeseries.enabled = false;

        causal_forest.enabled = false;
        // Assigns a new empty set instead of clearing the old one. A set shared with another
        // instance through fromPredictionModelingParamsNoEnabledAlgos is left untouched.
        meta_learners = new HashSet<>();

        // The plugin, custom Python and custom MLlib collections are walked element by element, so
        // empty collections are fine but a null element would throw.
        for (CustomPythonPluginParams algo : plugin_python.values()) {
            algo.enabled = false;
        }

        for (CustomPythonParams customPythonParams : custom_python) {
            customPythonParams.enabled = false;
        }

        for (MLLibCustomGridParams customMLLib : custom_mllib) {
            customMLLib.enabled = false;
        }

    }

    /**
     * User-supplied MLlib model. initializationCode has no default, and name defaults to "Custom
     * Mllib model".
     */
    public static class MLLibCustomGridParams {
        public boolean enabled;
        public String initializationCode;

        public String name = "Custom Mllib model";
    }

    /**
     * Starts empty and mutable. disableAll clears the flags of its entries, but the classical list
     * leaves this list out.
     */
    public List<MLLibCustomGridParams> custom_mllib = new ArrayList<>();

    /**
     * Null on instances built by the single-argument or private constructors. The two-argument
     * constructor always sets it, and fromPredictionModelingParamsNoEnabledAlgos shares the
     * source's object.
     */
    public MetricParams metrics;

    /**
     * skipPermutationImportance defaults to true and skipExpensiveReports to false.
     * max_ensemble_nodes_serialized defaults to 6000, and all of these are copied by
     * fromPredictionModelingParamsNoEnabledAlgos.
     */
    public boolean skipExpensiveReports;
    public boolean skipPermutationImportance = true;
    public boolean perIdentifierPermutationImportance = false;
    public int max_ensemble_nodes_serialized = 6000;

    /**
     * Returns a new list on each call, with the 28 named fields in a fixed order, then the plugin
     * map values, then custom_python. The elements are the live field objects, so editing an
     * element changes this instance, but adding to or removing from the list does not. A nulled
     * field shows up as a null element.
     */
    public List<ClassicalMLHyperparametersSpace> listAllClassicalPythonHyperparametersSpace() {
        ArrayList<ClassicalMLHyperparametersSpace> ret = new ArrayList<>();

        ret.add(logistic_regression);
        ret.add(random_forest_regression);
        ret.add(random_forest_classification);
        ret.add(xgboost);
        ret.add(catboost_classification);
        ret.add(catboost_regression);
        ret.add(lightgbm_classification);
        ret.add(lightgbm_regression);
        ret.add(tabicl_classification);
        ret.add(tabiclv2_classification);
        ret.add(tabiclv2_regression);
        ret.add(decision_tree_classification);
        ret.add(lars_params);
        ret.add(ridge_regression);
        ret.add(decision_tree_regression);
        ret.add(deep_neural_network_regression);
        ret.add(deep_neural_network_classification);
        ret.add(lasso_regression);
        ret.add(svc_classifier);
        ret.add(gbt_classification);
        ret.add(gbt_regression);
        ret.add(knn);
        ret.add(leastsquare_regression);
        ret.add(sgd_classifier);
        ret.add(svm_regression);
        ret.add(extra_trees);
        ret.add(neural_network);
        ret.add(sgd_regression);

        // The plugin entries come in HashMap iteration order, which is not fixed, so their
        // relative order may differ from call to call or across instances.
        ret.addAll(plugin_python.values());
        ret.addAll(custom_python);

        return ret;
    }

    /**
     * Filters the full list down to spaces whose enabled flag is true, keeping their relative
     * order. Reading space.enabled throws NullPointerException if any listed field is null, as on
     * an instance from newWithoutAnyAlgorithmSettings.
     */
    public List<ClassicalMLHyperparametersSpace> listAllEnabledClassicalPythonHyperparametersSpace() {
        ArrayList<ClassicalMLHyperparametersSpace> ret = new ArrayList<>();
        for (ClassicalMLHyperparametersSpace space : listAllClassicalPythonHyperparametersSpace()) {
            if (space.enabled) {
                ret.add(space);
            }
        }
        return ret;
    }

    /**
     * Holds the same fields and defaults as GluonTSMXNetSimpleFeedForwardSpace, written with the
     * imported Scaling alias and lowercase long literals. No field of this class declares this
     * type.
     */
    public static class GluonTSSimpleFeedForwardSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 1l, 10l, Scaling.LINEAR, 1L);
        public CategoricalHyperparameterDimension distr_output = new CategoricalHyperparameterDimension()
            .withValue("StudentTOutput", true)
            .withValue("GaussianOutput", false)
            .withValue("NegativeBinomialOutput", false);

        public CategoricalHyperparameterDimension batch_normalization = new CategoricalHyperparameterDimension()
            .withValue("false", false)
            .withValue("true", true);

        public CategoricalHyperparameterDimension mean_scaling = new CategoricalHyperparameterDimension()
            .withValue("true", true)
            .withValue("false", false);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.0001, 0.1, Scaling.LOGARITHMIC, 0.001, 0.01);

        public List<Long> num_hidden_dimensions = Arrays.asList(40L, 40L);

        public boolean full_context = true;

        public int num_parallel_samples = 100;
        public int batch_size = 32;
        public int epochs = 10;
        public boolean auto_num_batches_per_epoch = true;
        public int num_batches_per_epoch = 50;

        public int seed = 1337;
    }

    /**
     * Matches the fields and defaults of GluonTSMXNetDeepARSpace. No field of this class declares
     * this type.
     */
    public static class GluonTSDeepARSpace extends HyperparametersSpace {

        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10l, 20l, Scaling.LINEAR, 1L);

        public IntegerHyperparameterDimension num_layers = new IntegerHyperparameterDimension(1L, null, 1l, 4l, Scaling.LINEAR, 2L);
        public IntegerHyperparameterDimension num_cells = new IntegerHyperparameterDimension(1L, null, 30l, 50l, Scaling.LINEAR, 40L);
        public CategoricalHyperparameterDimension cell_type = new CategoricalHyperparameterDimension()
            .withValue("lstm", true)
            .withValue("gru", false);

        public CategoricalHyperparameterDimension dropoutcell_type = new CategoricalHyperparameterDimension()
            .withValue("ZoneoutCell", true)
            .withValue("RNNZoneoutCell", false)
            .withValue("VariationalDropoutCell", false)
            .withValue("VariationalZoneoutCell", false);

        public FloatHyperparameterDimension dropout_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.05, 0.2, Scaling.LINEAR, 0.1);
        public FloatHyperparameterDimension alpha =  new FloatHyperparameterDimension(0.0, 1.0, 0.0, 0.2, Scaling.LINEAR, 0.0);
        public FloatHyperparameterDimension beta =  new FloatHyperparameterDimension(0.0, 1.0, 0.0, 0.2, Scaling.LINEAR, 0.0);

        public CategoricalHyperparameterDimension distr_output = new CategoricalHyperparameterDimension()
            .withValue("StudentTOutput", true)
            .withValue("GaussianOutput", false)
            .withValue("NegativeBinomialOutput", false);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.0001, 0.1, Scaling.LOGARITHMIC, 0.001);

        public boolean full_context = true;
        public boolean use_timeseries_identifiers_as_features = false;
        public boolean scaling = true;
        public int num_parallel_samples = 100;
        public double minimum_scale = 1e-10;

        public int batch_size = 32;
        public int epochs = 10;
        public boolean auto_num_batches_per_epoch = true;
        public int num_batches_per_epoch = 50;
        public int seed = 1337;
    }

    /**
     * Matches the fields and defaults of GluonTSMXNetTransformerSpace. Its dimensions use the same
     * bounds, for example num_heads 4 to 8 with value 8.
     */
    public static class GluonTSTransformerSpace extends HyperparametersSpace {

        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10l, 20l, Scaling.LINEAR, 1L);
        public IntegerHyperparameterDimension model_dim = new IntegerHyperparameterDimension(1L, null, 16l, 64l, Scaling.LINEAR, 32L);
        public IntegerHyperparameterDimension inner_ff_dim_scale = new IntegerHyperparameterDimension(1L, null, 1l, 10l, Scaling.LINEAR, 4L);
        public IntegerHyperparameterDimension num_heads = new IntegerHyperparameterDimension(1L, null, 4l, 8l, Scaling.LINEAR, 8L);

        public FloatHyperparameterDimension dropout_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.05, 0.2, Scaling.LINEAR, 0.1);

        public CategoricalHyperparameterDimension distr_output = new CategoricalHyperparameterDimension()
            .withValue("StudentTOutput", true)
            .withValue("GaussianOutput", false)
            .withValue("NegativeBinomialOutput", false);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.0001, 0.1, Scaling.LOGARITHMIC, 0.001);

        public boolean full_context = true;
        public boolean use_timeseries_identifiers_as_features = false;
        public int num_parallel_samples = 100;

        public int batch_size = 32;
        public int epochs = 10;
        public boolean auto_num_batches_per_epoch = true;
        public int num_batches_per_epoch = 50;
        public int seed = 1337;
    }

    /**
     * Matches the fields and defaults of GluonTSMXNetMQCNNSpace, including the fixed-size Long
     * lists for the convolution layout.
     */
    public static class GluonTSMQCNNSpace extends HyperparametersSpace {

        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10l, 20l, Scaling.LINEAR, 1L);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.0001, 0.1, Scaling.LOGARITHMIC, 0.001);

        public boolean full_context = true;
        public boolean use_timeseries_identifiers_as_features = false;

        public List<Long> decoder_mlp_dim_seq = Arrays.asList(30L);
        public List<Long> channels_seq = Arrays.asList(30L, 30L, 30L);
        public List<Long> dilation_seq = Arrays.asList(1L, 3L, 5L);
        public List<Long> kernel_size_seq = Arrays.asList(7L, 3L, 3L);

        public boolean scaling = true;

        public int batch_size = 32;
        public int epochs = 10;
        public boolean auto_num_batches_per_epoch = true;
        public int num_batches_per_epoch = 50;
        public int seed = 1337;
    }

    /**
     * GPU settings for the GluonTS models. It is a separate GpuCodeParams instance from the one
     * inherited by keras, so the two GPU selections can differ.
     */
    public GpuCodeParams gluonts_gpu_params = new GpuCodeParams();

    /**
     * GPU use is off by default. KerasCodeParams extends this class to inherit both fields.
     */
    public static class GpuCodeParams {
        public boolean useGPU = false;
        /**
         * Device index 0 is wrapped from an immutable singleton into a mutable ArrayList, so
         * devices can be added or replaced later.
         */
        public List<Integer> gpuList = Lists.newArrayList(Collections.singletonList(0));
    }

}
