/*
 * Holds every modeling setting for one prediction task as a tree of public, mutable fields: one
 * settings object per algorithm, plus cross-validation and search settings, metrics and causal
 * options. Most algorithm objects extend HyperparametersSpace, so they carry an enabled flag next
 * to their integer, float and categorical search dimensions. Field initializers set the defaults,
 * and a few nested constructors change ranges or fill categorical choices. The public constructor
 * adjusts the XGBoost space and the cross-validation mode to the prediction type.
 * fromPredictionModelingParamsNoEnabledAlgos rebuilds the defaults but keeps the shared
 * non-algorithm settings, newWithoutAnyAlgorithmSettings returns an instance whose listed
 * algorithm fields are null, and disableAll clears enabled flags and needs those same fields to be
 * non-null.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPredictionAlgoDesc;
import com.daltetra.dip.analysis.model.prediction.NumericalHyperparameterDimension.Scaling;
import com.daltetra.dip.analysis.model.prediction.NumericalHyperparameterDimension.ValueMode;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Field initializers run before the body of either constructor. Both constructors therefore start
 * from the full set of default algorithm spaces and then only overwrite or null some of them. None
 * of the enabled fields in this class has an initializer, so every enabled flag starts false until
 * a caller sets it.
 */
public class PredictionModelingParams {
    /**
     * fromPredictionModelingParamsNoEnabledAlgos copies this flag as it is; nothing else in this
     * class reads it.
     */
    @SuppressWarnings("unused")
    public boolean skipExpensiveReports;

    /**
     * Base of most algorithm spaces. enabled is a plain boolean with no initializer, so each new
     * space starts disabled; disableAll writes false back into it.
     */
    public static class HyperparametersSpace {
        public boolean enabled;
    }

    /**
     * toString returns the lowercase token given to the constructor, so SQRT prints as "sqrt".
     * name() and valueOf still use the uppercase constant name, so parsing "sqrt" with valueOf
     * would fail.
     */
    public enum TreeSelectionMode {
        AUTO("auto"),
        SQRT("sqrt"),
        LOG2("log2"),
        NUMBER("number"),
        PROP("prop");

        private final String name;

        private TreeSelectionMode(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * All three constructors run every field initializer first. The no-arg constructor keeps those
     * defaults, the n_estimators constructor swaps out one already-built dimension, and the
     * boolean constructor changes max_tree_depth only when its argument is true.
     */
    public static class RandomForestHyperparametersSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension n_estimators = new IntegerHyperparameterDimension(1L, null, 80l, 200l, Scaling.LINEAR, 100L);
        public int n_jobs = 4;

        public IntegerHyperparameterDimension max_tree_depth = new IntegerHyperparameterDimension(1L, null, 6l, 20l, Scaling.LINEAR, 8L);
        public IntegerHyperparameterDimension min_samples_leaf = new IntegerHyperparameterDimension(1L, null, 1l, 20l, Scaling.LINEAR, 1L);
        public TreeSelectionMode selection_mode = TreeSelectionMode.AUTO;
        public IntegerHyperparameterDimension max_features = new IntegerHyperparameterDimension(1L, null, 1l, 20l, Scaling.LINEAR, 5L);
        public FloatHyperparameterDimension max_feature_prop = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.1, 0.7, Scaling.LINEAR, 0.3);

        public RandomForestHyperparametersSpace() {}

        public RandomForestHyperparametersSpace(IntegerHyperparameterDimension n_estimators) {
            this.n_estimators = n_estimators;
        }

        /**
         * max_tree_depth already exists here because initializers run before this body.
         * updateRange(10L, 20L) is called on it, while an argument of false leaves a space equal
         * to the no-arg one.
         */
        public RandomForestHyperparametersSpace(boolean regression) {
            if (regression) {
                this.max_tree_depth.updateRange(10L, 20L);
            }
        }
    }

    /**
     * The three instances differ only in the constructor used. Regression gets the adjusted depth
     * range, classification keeps the plain defaults, and extra_trees gets an n_estimators
     * dimension built with 50 and 150 where the default uses 80 and 200. All their other
     * dimensions are separate objects with identical defaults.
     */
    public RandomForestHyperparametersSpace random_forest_regression = new RandomForestHyperparametersSpace(true);
    public RandomForestHyperparametersSpace random_forest_classification = new RandomForestHyperparametersSpace();
    public RandomForestHyperparametersSpace extra_trees = new RandomForestHyperparametersSpace(new IntegerHyperparameterDimension(1L, null, 50l, 150l, Scaling.LINEAR, 100L));


    /**
     * loss starts as an empty categorical dimension and only the subclasses below add values to
     * it. The superclass field initializers finish before a subclass constructor body runs, so
     * loss is never null when withValue is called on it. A plain
     * GradientBoostedTreeHyperparametersSpace keeps an empty loss.
     */
    public static class GradientBoostedTreeHyperparametersSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension n_estimators = new IntegerHyperparameterDimension(1L, null, 80l, 300l, Scaling.LINEAR, 100L);
        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3l, 10l, Scaling.LINEAR, 3L);
        public IntegerHyperparameterDimension min_samples_leaf = new IntegerHyperparameterDimension(1L, null, 1l, 20l, Scaling.LINEAR, 1L);
        public TreeSelectionMode selection_mode = TreeSelectionMode.AUTO;
        public IntegerHyperparameterDimension max_features = new IntegerHyperparameterDimension(1L, null, 1l, 20l, Scaling.LINEAR, 0L);
        public FloatHyperparameterDimension max_feature_prop = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.1, 0.7, Scaling.LINEAR, 0.3);

        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.05, 0.5, Scaling.LINEAR, 0.1);

        public CategoricalHyperparameterDimension loss = new CategoricalHyperparameterDimension();

    }

    /**
     * The value returned by the withValue chain is discarded, so this relies on withValue changing
     * loss itself. Classification offers two losses, and only "deviance" starts enabled.
     */
    public static class GBTClassificationHyperparametersSpace extends GradientBoostedTreeHyperparametersSpace {
        public GBTClassificationHyperparametersSpace() {
            loss
                .withValue("deviance", true)
                .withValue("exponential", false);
        }
    }

    /**
     * Regression offers three losses. "ls" starts enabled, while "lad" and "huber" are present but
     * disabled.
     */
    public static class GBTRegressionHyperparametersSpace extends GradientBoostedTreeHyperparametersSpace {
        public GBTRegressionHyperparametersSpace() {
            loss
                .withValue("ls", true)
                .withValue("lad", false)
                .withValue("huber", false);
        }
    }

    public GBTClassificationHyperparametersSpace gbt_classification = new GBTClassificationHyperparametersSpace();
    public GBTRegressionHyperparametersSpace gbt_regression = new GBTRegressionHyperparametersSpace();

    /**
     * Unlike the GBT loss, criterion and splitter are assigned from the chain result at
     * declaration. The same class serves classification and regression, so the regression space
     * also offers "gini" and "entropy".
     */
    public static class DecisionTreeHyperparametersSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3l, 10l, Scaling.LINEAR, 5L);
        public IntegerHyperparameterDimension min_samples_leaf = new IntegerHyperparameterDimension(1L, null, 1l, 20l, Scaling.LINEAR, 1L);

        public CategoricalHyperparameterDimension criterion = new CategoricalHyperparameterDimension()
            .withValue("gini", true)
            .withValue("entropy", false);
        public CategoricalHyperparameterDimension splitter = new CategoricalHyperparameterDimension()
                .withValue("best", true)
                .withValue("random", false);
    }

    /**
     * Both fields share one class and identical defaults but are separate instances, so a change
     * to one does not change the other.
     */
    public DecisionTreeHyperparametersSpace decision_tree_classification = new DecisionTreeHyperparametersSpace();
    public DecisionTreeHyperparametersSpace decision_tree_regression = new DecisionTreeHyperparametersSpace();

    /**
     * There is no toString override, so the values print as MANUAL and AUTO, unlike the
     * lowercase-printing enums in this class.
     */
    public enum RidgeSelectAlphaMode {
        MANUAL, AUTO;
    }

    /**
     * Ridge defaults to MANUAL alpha selection while Lasso defaults to AUTO_CV. The alpha
     * dimensions differ only in the top of the range and the listed values (3.0 against 10.0).
     */
    public static class RidgeRegressionHyperparametersSpace extends HyperparametersSpace {
        public RidgeSelectAlphaMode alphaMode = RidgeSelectAlphaMode.MANUAL;
        public FloatHyperparameterDimension alpha = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.1, 3.0, Scaling.LOGARITHMIC, 0.1, 1.0, 3.0);
    }

    public RidgeRegressionHyperparametersSpace ridge_regression = new RidgeRegressionHyperparametersSpace();

    public enum LassoSelectAlphaMode {
        MANUAL, AUTO_CV, AUTO_IC;
    }

    public static class LassoHyperparametersSpace extends HyperparametersSpace {
        public LassoSelectAlphaMode alphaMode = LassoSelectAlphaMode.AUTO_CV;
        public FloatHyperparameterDimension alpha = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.1, 10.0, Scaling.LOGARITHMIC, 0.1, 1.0, 10.0);
    }

    public LassoHyperparametersSpace lasso_regression = new LassoHyperparametersSpace();

    /**
     * Apart from the inherited enabled flag, the only setting is a fixed n_jobs, with no search
     * dimension.
     */
    public static class LeastSquareHyperparametersSpace extends HyperparametersSpace {
        public int n_jobs = 2;
    }

    public LeastSquareHyperparametersSpace leastsquare_regression = new LeastSquareHyperparametersSpace();

    /**
     * loss and penalty start empty and are filled by the subclass constructors. l1_ratio,
     * max_iter, tol and n_jobs are fixed scalars rather than search dimensions.
     */
    public static class SGDHyperparametersSpace extends HyperparametersSpace {
        public CategoricalHyperparameterDimension loss = new CategoricalHyperparameterDimension();
        public CategoricalHyperparameterDimension penalty = new CategoricalHyperparameterDimension();
        public FloatHyperparameterDimension alpha = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.00001, 0.001, Scaling.LOGARITHMIC, 0.001, 0.0001, 0.00001);
        public float l1_ratio = 0.15f;
        public int max_iter = 1000;
        public double tol = 1e-3;
        public int n_jobs = 2;
    }

    /**
     * The constructor has no access modifier, so only code in this package can create this class
     * directly; the field below uses it.
     */
    static public class SGDRegressionHyperparametersSpace extends SGDHyperparametersSpace {
        public FloatHyperparameterDimension epsilon = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.01, 0.1, Scaling.LOGARITHMIC, 0.01);

        /**
         * Regression enables "squared_loss" and "l1" by default. The other choices are registered
         * but start disabled.
         */
        SGDRegressionHyperparametersSpace() {
            this.loss
                .withValue("squared_loss", true)
                .withValue("huber", false);
            this.penalty
                .withValue("l1", true)
                .withValue("l2", false)
                .withValue("elasticnet", false);
        }
    }

    public SGDRegressionHyperparametersSpace sgd_regression = new SGDRegressionHyperparametersSpace();

    /**
     * Classification enables "log" by default and registers "modified_huber" as disabled. The
     * penalty set and its default ("l1") match the regression space.
     */
    static public class SGDClassificationHyperparametersSpace extends SGDHyperparametersSpace {
        SGDClassificationHyperparametersSpace() {
            this.loss
                    .withValue("log", true)
                    .withValue("modified_huber", false);
            this.penalty
                    .withValue("l1", true)
                    .withValue("l2", false)
                    .withValue("elasticnet", false);

        }
    }

    public SGDClassificationHyperparametersSpace sgd_classifier = new SGDClassificationHyperparametersSpace();

    /**
     * Only k is a search dimension, built with 3 and 7 and a default of 5. distance_weighting,
     * algorithm, p and leaf_size are single fixed values.
     */
    public static class KNNHyperparametersSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension k = new IntegerHyperparameterDimension(1L, null, 3l, 7l, Scaling.LINEAR, 5L);
        public boolean distance_weighting = false;
        public KNNAlgorithm algorithm = KNNAlgorithm.AUTO;
        public int p = 2;
        public int leaf_size = 30;
    }

    /**
     * toString returns the lowercase token, so KD_TREE prints as "kd_tree". valueOf still needs
     * "KD_TREE".
     */
    public static enum KNNAlgorithm {
        AUTO("auto"),
        KD_TREE("kd_tree"),
        BALL_TREE("ball_tree"),
        BRUTE("brute");

        private final String name;

        private KNNAlgorithm(String s) {
            this.name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public KNNHyperparametersSpace knn = new KNNHyperparametersSpace();

    /**
     * multi_class defaults to OVR, and penalty starts with "l2" enabled and "l1" disabled. C is
     * logarithmic and lists five values, each ten times the one before: 0.01, 0.1, 1.0, 10.0 and
     * 100.0.
     */
    public static class LogisticRegressionHyperparametersSpace extends HyperparametersSpace {
        public LogisticRegressionClassifierMultiClass multi_class = LogisticRegressionClassifierMultiClass.OVR;
        public CategoricalHyperparameterDimension penalty = new CategoricalHyperparameterDimension()
                .withValue("l2", true)
                .withValue("l1", false);

        public FloatHyperparameterDimension C = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.01, 100.0, Scaling.LOGARITHMIC, 0.01, 0.1, 1.0, 10.0, 100.0);

        public int n_jobs = 2;
    }

    /**
     * toString yields "multinomial" or "ovr" for the two constants.
     */
    public static enum LogisticRegressionClassifierMultiClass {
        MULTINOMIAL("multinomial"),
        OVR("ovr");

        private final String name;

        private LogisticRegressionClassifierMultiClass(String s) {
            this.name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public LogisticRegressionHyperparametersSpace logistic_regression = new LogisticRegressionHyperparametersSpace();

    /**
     * layer_sizes is the only search dimension. activation, solver and learning_rate are free
     * strings that nothing in this class checks.
     */
    public static class NeuralNetworkHyperparametersSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension layer_sizes = new IntegerHyperparameterDimension(1L, null, 8L, 16L, Scaling.LINEAR, 10L);
        public String activation = "relu";
        public String solver = "adam";
        public float alpha = 0.001f;
        public int batch_size = 200;
        public boolean auto_batch = true;
        public int max_iter = 200;
        public int seed = 1337;
        public float tol = 0.0001f;
        public boolean early_stopping = false;
        public float validation_fraction = 0.1f;
        public float beta_1 = 0.9f;
        public float beta_2 = 0.999f;
        public float epsilon = 1e-08f;
        public String learning_rate = "constant";
        public float power_t = 0.5f;
        public float momentum = 0.8f;
        public boolean nesterovs_momentum = true;
        public boolean shuffle = true;
        public float learning_rate_init = 0.001f;
    }

    public NeuralNetworkHyperparametersSpace neural_network = new NeuralNetworkHyperparametersSpace();

    /**
     * gamma offers "scale", "auto" and "custom", with "scale" enabled; custom_gamma is a separate
     * float dimension. kernel starts with only "rbf" enabled.
     */
    public static class SVMHyperparametersSpace extends HyperparametersSpace {
        public FloatHyperparameterDimension C = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.1, 10.0, Scaling.LOGARITHMIC, 1.0);
        public CategoricalHyperparameterDimension gamma = new CategoricalHyperparameterDimension()
            .withValue("scale", true)
            .withValue("auto", false)
            .withValue("custom", false);
        public FloatHyperparameterDimension custom_gamma = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.0001, 1.0, Scaling.LOGARITHMIC, 0.001);
        public CategoricalHyperparameterDimension kernel = new CategoricalHyperparameterDimension()
            .withValue("rbf", true)
            .withValue("linear", false)
            .withValue("poly", false)
            .withValue("sigmoid", false);
        public float coef0 = 0;
        public float tol = 0.001f;
        public int max_iter = -1;

        /**
         * Exact, case-sensitive membership in a fixed three-item list. "linear" returns false,
         * "RBF" returns false, and null returns false because the list has no null element.
         */
        public static boolean isGammaCompatibleKernel(String kernel) {
            return Arrays.asList("rbf", "sigmoid", "poly").contains(kernel);
        }

        /**
         * Counts entries of kernel.values that are both enabled and gamma-compatible. With the
         * defaults only "rbf" is enabled, so the result is 1. Enabling "linear" as well still
         * gives 1, while enabling "poly" gives 2. A key outside the three names never counts,
         * whatever its enabled flag.
         */
        public int countGammaCompatibleKernels() {
            int ret = 0;
            for (Map.Entry<String, CategoricalHyperparameterValue> kernelEntry: this.kernel.values.entrySet()) {
                if (kernelEntry.getValue().enabled && isGammaCompatibleKernel(kernelEntry.getKey())) {
                    ret++;
                }
            }

            return ret;
        }
    }

    /**
     * Classification and regression use the same SVM class as two separate instances.
     */
    public SVMHyperparametersSpace svc_classifier = new SVMHyperparametersSpace();
    public SVMHyperparametersSpace svm_regression = new SVMHyperparametersSpace();

    public static class LarsHyperparametersSpace extends HyperparametersSpace {
        public int max_features = 0;
        public int K = 100;
    }

    public LarsHyperparametersSpace lars_params = new LarsHyperparametersSpace();

    /**
     * boosting_type starts with "gbdt" enabled and "goss" disabled. The scalar fields such as
     * early_stopping_rounds, max_depth and subsample are fixed values. Both LightGBM fields below
     * are built from the same defaults.
     */
    public static class LightGBMHyperParametersSpace extends HyperparametersSpace {
        public CategoricalHyperparameterDimension boosting_type = new CategoricalHyperparameterDimension()
            .withValue("gbdt", true)
            .withValue("goss", false);
        public IntegerHyperparameterDimension num_leaves = new IntegerHyperparameterDimension(1L, null, 20L, 500L, Scaling.LINEAR, 31L);
        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.1, 0.6, Scaling.LINEAR, 0.1, 0.2);
        public IntegerHyperparameterDimension n_estimators = new IntegerHyperparameterDimension(1L, null, 50l, 200l, Scaling.LINEAR, 75L);
        public FloatHyperparameterDimension min_split_gain = new FloatHyperparameterDimension(0.0, 1.0, 0.0, 1.0, Scaling.LINEAR, 0.0);
        public FloatHyperparameterDimension min_child_weight = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.001, 1.0, Scaling.LINEAR, 0.001);
        public IntegerHyperparameterDimension min_child_samples = new IntegerHyperparameterDimension(1L, null, 1l, 100l, Scaling.LINEAR, 10L, 30l);
        public FloatHyperparameterDimension colsample_bytree = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.5, 1.0, Scaling.LINEAR, 0.7, 0.9);
        public FloatHyperparameterDimension reg_alpha = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0, Scaling.LINEAR, 0.0);
        public FloatHyperparameterDimension reg_lambda = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0, Scaling.LINEAR, 0.0);
        public boolean early_stopping = true;
        public int early_stopping_rounds = 4;
        public int random_state = 1337;
        public int n_jobs = 4;
        public int max_depth = -1;
        public float subsample = 0.9f;
        public int subsample_freq = 1;
        public boolean use_bagging = false;
    }

    public LightGBMHyperParametersSpace lightgbm_regression = new LightGBMHyperParametersSpace();
    public LightGBMHyperParametersSpace lightgbm_classification = new LightGBMHyperParametersSpace();

    /**
     * These constructors appear above the field declarations, but Java still runs all field
     * initializers before either body. That is why max_delta_step is non-null here. Both
     * constructors set its randomMode to EXPLICIT, so it holds whichever one builds the instance.
     */
    public static class XGBoostHyperparametersSpace extends HyperparametersSpace {
        public XGBoostHyperparametersSpace() {
            this.max_delta_step.randomMode = ValueMode.EXPLICIT;
        }

        /**
         * With isRegression true, learning_rate, built with 0.1 and 0.5, gets updateRange(0.01,
         * 0.5), and gamma, built with 0.0 and 1.0, gets updateRange(0.0, 0.4). With false the
         * result matches the no-arg constructor.
         */
        public XGBoostHyperparametersSpace(boolean isRegression){
            this.max_delta_step.randomMode = ValueMode.EXPLICIT;
            if (isRegression) {
                this.learning_rate.updateRange(0.01, 0.5);
                this.gamma.updateRange(0.0, 0.4);
            }
        }

        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3l, 10l, Scaling.LINEAR, 3L);
        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.1, 0.5, Scaling.LINEAR, 0.2);
        public FloatHyperparameterDimension gamma = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0, Scaling.LINEAR, 0.0);
        public FloatHyperparameterDimension min_child_weight = new FloatHyperparameterDimension(0.0, null, 0.5, 5.0, Scaling.LINEAR, 1.0);
        public FloatHyperparameterDimension max_delta_step = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0, Scaling.LINEAR, 0.0);
        public FloatHyperparameterDimension subsample = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.5, 1.0, Scaling.LINEAR, 1.0);
        public FloatHyperparameterDimension colsample_bytree = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.5, 1.0, Scaling.LINEAR, 1.0);
        public FloatHyperparameterDimension colsample_bylevel = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.5, 1.0, Scaling.LINEAR, 1.0);

        public FloatHyperparameterDimension alpha = new FloatHyperparameterDimension(0.0, 1.0, 0.0, 1.0, Scaling.LINEAR, 0.0);
        public FloatHyperparameterDimension lambda = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.01, 1.0, Scaling.LINEAR, 1.0);

        public CategoricalHyperparameterDimension booster = new CategoricalHyperparameterDimension()
            .withValue("gbtree", true)
            .withValue("dart", false);
        /**
         * Neither constructor touches objective, so "reg_linear" starts enabled whatever the
         * prediction type.
         */
        public CategoricalHyperparameterDimension objective = new CategoricalHyperparameterDimension()
            .withValue("reg_linear", true)
            .withValue("reg_logistic", false)
            .withValue("reg_gamma", false)
            .withValue("binary_logistic", false)
            .withValue("multi_softprob", false);

        /**
         * n_estimators here is a plain int, unlike the search dimension of the same name in the
         * tree spaces.
         */
        public int n_estimators = 300;
        public int nthread = 4;

        public float scale_pos_weight = 1.0f;
        public float base_score = 0.5f;
        public boolean impute_missing = false;
        public float missing = 0.0f;
        /**
         *  cuda/gpu params
         */
        public String cpu_tree_method = "auto";
        public String gpu_tree_method = "gpu_exact";
        public boolean enable_cuda = false;
        /**
         * algorithm_params
         */
        public int seed = 1337;
        public boolean enable_early_stopping = true;
        public int early_stopping_rounds = 4;
    }

    /**
     * The initializer builds the no-arg variant. The public PredictionModelingParams constructor
     * then replaces it, while the private one keeps it.
     */
    public XGBoostHyperparametersSpace xgboost = new XGBoostHyperparametersSpace();

    /**
     * learning_rate is logarithmic, and hidden_layers and units are integer dimensions. Batch
     * size, epochs, device and the early-stopping and regularization values are fixed scalars.
     */
    public static class DeepNeuralNetworkHyperParameterSpace extends HyperparametersSpace{
        public FloatHyperparameterDimension learning_rate = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.00001, 0.1, Scaling.LOGARITHMIC, 0.001);
        public IntegerHyperparameterDimension hidden_layers = new IntegerHyperparameterDimension(1L, null, 1l, 10l, Scaling.LINEAR, 1L);
        public IntegerHyperparameterDimension units = new IntegerHyperparameterDimension(1L, null, 1l, 256l, Scaling.LINEAR, 32L);
        public int batch_size = 32;
        public int max_epochs = 50;
        public String device = "cpu";
        /**
         * early stop params
         */
        public boolean early_stopping_enabled = true;
        public int early_stopping_patience = 5;
        public float early_stopping_threshold = 0.0001f;

        /**
         * Regularization
         */
        public float dropout = 0.0f;
        public float reg_l2 = 0.0f;
        public float reg_l1 = 0.0f;

    }

    /**
     * The regression and classification fields get independent instances with identical defaults.
     */
    public DeepNeuralNetworkHyperParameterSpace deep_neural_network_regression = new DeepNeuralNetworkHyperParameterSpace();
    public DeepNeuralNetworkHyperParameterSpace deep_neural_network_classification = new DeepNeuralNetworkHyperParameterSpace();

    /**
     * This class implements Serializable with a fixed serialVersionUID and does not extend
     * HyperparametersSpace, so it declares its own enabled flag. validate is the only logic, and
     * the class holds no search dimensions.
     */
    public static class H2ODeepLearningGridParams implements java.io.Serializable {
        private static final long serialVersionUID = 1l;

        public boolean enabled;

        public int[] hidden = {10, 10};
        public String activation = "RECTIFIER";
        public float epochs = 10f;
        public float l1 = 0f;
        public float l2 = 0f;
        public float max_w2 = -1f;

        public boolean dropout = false;
        public float input_dropout_ratio = 0f;
        public double[] hidden_dropout_ratios = {0.1, 0.2};

        public boolean use_adaptative = true;
        public float rho = 0.99f;
        public float epsilon = 1e-08f;
        public float rate = 0.005f;
        public float rate_annealing = 1e-6f;
        public float rate_decay = 1.0f;
        public float momentum_start = 0.0f;
        public float momentum_ramp = 1e6f;
        public float momentum_stable = 0f;

        /**
         * The conditions are passed to ErrorContext in order: hidden is checked before its loop,
         * each layer size must be above 0, l1 and l2 must be at least 0, and input_dropout_ratio
         * must lie in [0, 1). The ratio array is only checked when dropout is true and the array
         * is not null. For example, hidden {10, 10} with ratios {0.1, 0.2} gives equal lengths of
         * 2 and values inside [0, 1). With dropout false, a ratio array of any length passes.
         */
        public void validate() {
            ErrorContext.checkNotEmpty(hidden, "No hidden layers specified !");
            for (int h : hidden) {
                ErrorContext.check(h > 0, "Hidden layers must have a positive number of elements !");
            }

            ErrorContext.check(l1 >= 0, "L1 parameter must be positive.");
            ErrorContext.check(l2 >= 0, "L2 parameter must be positive.");
            ErrorContext.check(input_dropout_ratio >= 0 && input_dropout_ratio < 1, "Input dropout must be between 0 (inclusive) and 1 (exclusive).");
            if (dropout && hidden_dropout_ratios != null) {
                ErrorContext.check(hidden_dropout_ratios.length == hidden.length, "Must have as many hidden dropout ratios as hidden layers !");
                for (double d: hidden_dropout_ratios) {
                    ErrorContext.check(d >= 0 && d < 1, "Hidden dropouts must be between 0 (inclusive) and 1 (exclusive).");
                }
            }
        }
    }

    public H2ODeepLearningGridParams deep_learning_sparkling = new H2ODeepLearningGridParams();

    /**
     * This class mirrors the deep-learning one: it is Serializable, has its own enabled flag and
     * is checked through validate.
     */
    public static class H2OGBMGridParams implements java.io.Serializable {
        private static final long serialVersionUID = 1l;

        public boolean enabled;

        public float learn_rate = 0.1f;
        public int ntrees = 50;
        public int max_depth = 5;
        public int min_rows = 10;
        public String family = "AUTO";
        public int nbins = 20;
        public int nbins_cats = 1024;
        public boolean balance_classes = false;

        public float max_after_balance_size = 2f;
        public float tweedie_power = 1.5f;

        /**
         * learn_rate must be strictly between 0 and 1, so the default 0.1 passes and 1.0 fails.
         * family goes through an exact HashSet lookup, so "AUTO" passes and "auto" fails.
         * min_rows, balance_classes, max_after_balance_size and tweedie_power are not checked.
         */
        public void validate() {
            ErrorContext.check(learn_rate > 0 && learn_rate < 1, "GBM learning rate should be between 0 and 1, exclusive.");
            ErrorContext.check(ntrees > 0, "Should have at least one tree.");
            ErrorContext.check(max_depth > 0, "Trees should have at least depth 1.");
            ErrorContext.check(legalFamilies.contains(family), "Unknown family : " + family);
            ErrorContext.check(nbins > 0, "Number of bins should be positive");
            ErrorContext.check(nbins_cats > 0, "Number of cat bins should be positive");
        }

        /**
         * This set is static, so it is built once when the nested class is initialized and shared
         * by all instances; static fields are not part of the serialized state. It accepts "AUTO"
         * and "bernoulli", while the GLM class keeps its own, separate set with "binomial" and no
         * "AUTO".
         */
        private static Set<String> legalFamilies;

        static {
            legalFamilies = new HashSet<String>(Arrays.asList("AUTO", "bernoulli", "multinomial", "gaussian", "poisson", "gamma", "tweedie"));
        }
    }

    public H2OGBMGridParams gbm_sparkling = new H2OGBMGridParams();

    public static class H2OGLMGridParams implements java.io.Serializable {
        private static final long serialVersionUID = 1l;

        public boolean enabled;

        public String family = "gaussian";
        public float alpha = 0.5f;
        public float lambda = 0f;
        public int max_iter = 100;
        public float beta_epsilon = 1e-4f;
        public float tweedie_variance_power = 0.5f;

        /**
         * The default family "gaussian" is in the GLM set. alpha must lie in [0, 1] inclusive, and
         * lambda and beta_epsilon must be at least 0, so 0 passes. max_iter and
         * tweedie_variance_power are not checked.
         */
        public void validate() {
            ErrorContext.check(legalFamilies.contains(family), "Unknown family : " + family);
            ErrorContext.check(alpha <= 1.0 && alpha >=0.0, "Alpha should be between 0 and 1, inclusive");
            ErrorContext.check(lambda >= 0.0, "Lambda should be nonnegative.");
            ErrorContext.check(beta_epsilon >= 0.0, "Beta epsilon should be nonnegative");
        }

        private static Set<String> legalFamilies;

        static {
            legalFamilies = new HashSet<String>(Arrays.asList("binomial", "gaussian", "poisson", "gamma", "tweedie", "multinomial"));
        }
    }

    public H2OGLMGridParams glm_sparkling = new H2OGLMGridParams();

    public static class H2ORandomForestGridParams implements java.io.Serializable {
        private static final long serialVersionUID = 1l;

        public boolean enabled;

        public int ntrees = 50;
        public int max_depth = 5;
        public int min_rows = 1;
        public int mtries = -1;
        public float sample_rate = 0.6666f;
        public int nbins = 20;
        public int nbins_cats = 1024;

        /**
         * mtries accepts only -1 or a positive number, so 0 fails. sample_rate must lie in (0, 1],
         * so the default 0.6666 and 1 both pass and 0 fails. min_rows must be at least 1, and
         * sample_rate is the only float condition.
         */
        public void validate() {
            ErrorContext.check(ntrees > 0, "Should have at least one tree.");
            ErrorContext.check(max_depth > 0, "Trees should have at least depth 1.");
            ErrorContext.check(nbins > 0, "Number of bins should be positive");
            ErrorContext.check(nbins_cats > 0, "Number of cat bins should be positive");
            ErrorContext.check(mtries == -1 || mtries > 0, "Number of tries should be -1 or a positive integer.");
            ErrorContext.check(sample_rate > 0 && sample_rate <= 1, "Sampling rate should be between 0 exclusive and 1 inclusive.");
            ErrorContext.check(min_rows > 0, "Min rows should be a positive integer.");
        }
    }

    public H2ORandomForestGridParams rf_sparkling = new H2ORandomForestGridParams();

    public static class H2ONaiveBayesGridParams implements java.io.Serializable {
        private static final long serialVersionUID = 1l;

        public boolean enabled;

        public float laplace = 0f;
        public float min_std_dev = 0.001f;

        /**
         * Both values may be 0, and the defaults 0 and 0.001 pass.
         */
        public void validate() {
            ErrorContext.check(laplace >= 0, "Laplace parameter should be nonnegative");
            ErrorContext.check(min_std_dev >= 0.0f, "min_std_dev should be nonnegative");
        }
    }

    public H2ONaiveBayesGridParams nb_sparkling = new H2ONaiveBayesGridParams();

    /**
     * The MLLib settings classes below are neither Serializable nor HyperparametersSpace
     * subclasses and have no validate method; each declares its own enabled flag.
     */
    public static class MLLibNaiveBayesGridParams {
        public boolean enabled;

        public FloatHyperparameterDimension lambda = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.1, 10.0, Scaling.LOGARITHMIC, 1.0);
    }

    public MLLibNaiveBayesGridParams mllib_naive_bayes = new MLLibNaiveBayesGridParams();

    public static class MLLibLogisticRegressionGridParams {
        public boolean enabled;

        public int max_iter = 30;
        public FloatHyperparameterDimension reg_param = new FloatHyperparameterDimension(0.0, null, 0.001, 10.0, Scaling.LOGARITHMIC, 0.1);
        public FloatHyperparameterDimension enet_param = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0, Scaling.LINEAR, 0.0);
    }

    public MLLibLogisticRegressionGridParams mllib_logit = new MLLibLogisticRegressionGridParams();

    public static class MLLibLinearRegressionGridParams {
        public boolean enabled;

        public int max_iter = 30;
        public FloatHyperparameterDimension reg_param = new FloatHyperparameterDimension(0.0, null, 0.001, 10.0, Scaling.LOGARITHMIC, 0.1);
        public FloatHyperparameterDimension enet_param = new FloatHyperparameterDimension(0.0, null, 0.0, 1.0, Scaling.LINEAR, 0.0);
    }

    public MLLibLinearRegressionGridParams mllib_linreg = new MLLibLinearRegressionGridParams();

    /**
     * max_depth is the only search dimension, built with 3 and 8 and a default of 3. Bins, memory,
     * gain and node-count limits and the checkpoint settings are fixed scalars.
     */
    public static class MLLibDecisionTreeGridParams {
        public boolean enabled;

        // Classification and regression

        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3l, 8l, Scaling.LINEAR, 3L);
        public int max_bins = 32;

        // Stopping tree building criteria
        public int max_memory_mb = 256;
        public double min_info_gain = 0;
        public int min_instance_per_node = 1;

        // Memory / speed tradeoff
        public boolean cache_node_ids = false;
        public int checkpoint_interval = 10;
    }

    public MLLibDecisionTreeGridParams mllib_dt = new MLLibDecisionTreeGridParams();

    /**
     * One class carries forest, impurity and step_size settings together and serves both mllib_rf
     * and mllib_gbt. Each of those instances therefore holds all of these fields.
     */
    public static class MLLibTreesEnsembleGridParams {
        public boolean enabled;

        // Memory / speed tradeoff
        public boolean cache_node_ids = false;
        public int checkpoint_interval = 10;

        // Tree hyperparameters (classification and (maybe) regression)
        public MLLibRfImpurity impurity = MLLibRfImpurity.gini;
        public int max_bins = 32;
        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3l, 8l, Scaling.LINEAR, 3L);
        public int max_memory_mb = 256;
        public float min_info_gain = 0;
        public int min_instance_per_node = 1;

        // RF hyperparameters (classification and (maybe) regression)
        public long seed = 1337;

        public float subsampling_rate = 1.0f;
        public IntegerHyperparameterDimension num_trees = new IntegerHyperparameterDimension(1L, null, 10l, 50l, Scaling.LINEAR, 20l);

        public MLLibRfFeatureSubsetStrategy subset_strategy = MLLibRfFeatureSubsetStrategy.auto;

        // GBT regression
        public FloatHyperparameterDimension step_size = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.05, 0.5, Scaling.LINEAR, 0.1);
    }

    public MLLibTreesEnsembleGridParams mllib_rf = new MLLibTreesEnsembleGridParams();
    public MLLibTreesEnsembleGridParams mllib_gbt = new MLLibTreesEnsembleGridParams();

    /**
     * The constants are already lowercase, so name() and toString agree, and valueOf needs the
     * lowercase form.
     */
    public static enum MLLibRfFeatureSubsetStrategy {
        auto, all, onethird, sqrt, log2
    }

    public static enum MLLibRfImpurity {
        gini, entropy, variance
    }

    /**
     * Though deprecated, these settings are still created by default, nulled by
     * newWithoutAnyAlgorithmSettings and cleared by disableAll, so removing them means editing
     * those methods too.
     */
    @Deprecated
    public static class VerticaLinearRegParams {
        public boolean enabled;

        public int maxIterations = 200;
        public double epsilon = 1e-6;
        public String optimizer = "BFGS";
    }

    @Deprecated
    public VerticaLinearRegParams vertica_linear_regression = new VerticaLinearRegParams();

    @Deprecated
    public static class VerticaLogisticRegParams {
        public boolean enabled;

        public int maxIterations = 200;
        public double epsilon = 1e-6;
        public String optimizer = "BFGS";
    }

    @Deprecated
    public VerticaLogisticRegParams vertica_logistic_regression = new VerticaLogisticRegParams();

    /**
     * code has no default and stays null until set. Each entry of custom_python is one such model,
     * and disableAll clears enabled on each.
     */
    public static class CustomPythonParams {
        public boolean enabled;

        public String code;
        public String name = "Custom Python model";
    }

    public List<CustomPythonParams> custom_python = new ArrayList<CustomPythonParams>();

    /**
     * There is no no-arg constructor, so an instance needs both descriptors. params starts as an
     * empty JsonObject, and supportsSampleWeights and acceptsSparseMatrix stay false because the
     * constructor does not set them.
     */
    public static class CustomPythonPluginParams extends HyperparametersSpace {
        public String pluginId;
        public String pluginVersion;
        public String elementId;
        public String name;

        public JsonObject params = new JsonObject();

        public boolean supportsSampleWeights;
        public boolean acceptsSparseMatrix;

        /**
         * The constructor copies identifiers by reading pluginDesc.id, pluginDesc.version,
         * algoDesc.id and algoDesc.desc.meta.label. A null descriptor, or a null desc or meta
         * inside one, raises NullPointerException here.
         */
        public CustomPythonPluginParams(PluginDesc pluginDesc, LoadedCustomPythonPredictionAlgoDesc algoDesc) {
            this.pluginId = pluginDesc.id;
            this.pluginVersion = pluginDesc.version;

            this.elementId = algoDesc.id;
            this.name = algoDesc.desc.meta.label;
        }
    }

    /**
     * The map starts empty. disableAll clears enabled on each value and leaves the keys and
     * entries in place.
     */
    public Map<String, CustomPythonPluginParams> plugin_python = new HashMap<String, PredictionModelingParams.CustomPythonPluginParams>();

    /**
     * Collections.singletonList alone cannot be changed; copying it with Lists.newArrayList gives
     * a growable list seeded with 0, so callers can add or remove entries.
     */
    public static class GpuCodeParams {
        public boolean useGPU = false;
        public List<Integer> gpuList = Lists.newArrayList(Collections.singletonList(0));
    }

    /**
     * This class extends GpuCodeParams rather than HyperparametersSpace, so it declares its own
     * enabled flag. kerasInputs uses the same copy-into-ArrayList pattern, seeded with "main".
     * buildCode and fitCode stay null until set.
     */
    public static class KerasCodeParams extends GpuCodeParams {
        public int epochs = 10;
        public int batchSize = 32;
        public boolean trainOnAllData = true;
        public int stepsPerEpoch = 100;
        public boolean shuffleData = true;
        public boolean cachePreprocessedData = true;
        public float perGPUMemoryFraction = 0.5f;
        public boolean gpuAllowGrowth = false;
        public boolean advancedFitMode = false;
        public boolean enabled;
        public List<String> kerasInputs = Lists.newArrayList(Collections.singletonList("main"));

        public String buildCode;
        public String fitCode;
    }

    public KerasCodeParams keras = new KerasCodeParams();

    /* --------------- TimeSeries specific Algorithms --------------- */

    public static class TrivialIdentityTimeseriesSpace extends HyperparametersSpace {}

    /**
     * This space has no dimensions, only the inherited enabled flag.
     */
    public TrivialIdentityTimeseriesSpace trivial_identity_timeseries = new TrivialIdentityTimeseriesSpace();

    public static class SeasonalNaiveSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension season_length = new IntegerHyperparameterDimension(1L, null, 1L, 7L, Scaling.LINEAR, 1L);
    }

    public SeasonalNaiveSpace seasonal_naive_timeseries = new SeasonalNaiveSpace();

    /**
     * Each categorical dimension starts with its first value enabled ("aic", "kpss", "ocsb",
     * "lbfgs"). d and D are boxed Integer values with no initializer, so they start null and may
     * be left unset, unlike the int bounds around them.
     */
    public static class AutoArimaSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension m = new IntegerHyperparameterDimension(1L, null, 1L, 7L, Scaling.LINEAR, 1L);

        public CategoricalHyperparameterDimension information_criterion = new CategoricalHyperparameterDimension()
            .withValue("aic", true)
            .withValue("aicc", false)
            .withValue("bic", false)
            .withValue("hqic", false)
            .withValue("oob", false);

        public CategoricalHyperparameterDimension test = new CategoricalHyperparameterDimension()
            .withValue("kpss", true)
            .withValue("adf", false)
            .withValue("pp", false);

        public CategoricalHyperparameterDimension seasonal_test = new CategoricalHyperparameterDimension()
            .withValue("ocsb", true)
            .withValue("ch", false);

        public CategoricalHyperparameterDimension method = new CategoricalHyperparameterDimension()
            .withValue("lbfgs", true)
            .withValue("newton", false)
            .withValue("nm", false)
            .withValue("bfgs", false)
            .withValue("powell", false)
            .withValue("cg", false)
            .withValue("ncg", false)
            .withValue("basinhopping", false);

        public int start_p = 1;
        public int max_p = 5;
        @Nullable public Integer d; // Fixed
        public int max_d = 2;
        public int start_q = 1;
        public int max_q = 5;

        public int start_P = 1;
        public int max_P = 2;
        @Nullable public Integer D; // Fixed
        public int max_D = 1;
        public int start_Q = 1;
        public int max_Q = 2;

        public int max_order = 5;

        public boolean stationary = false;

        public int maxiter = 50;
    }

    public AutoArimaSpace autoarima_timeseries = new AutoArimaSpace();

    /**
     * seasonal, trend and low_pass are declared as IntegerHyperparameterDimension but built as
     * OddIntegerHyperparameterDimension, with odd defaults 7, 3 and 3. Replacing one with a plain
     * IntegerHyperparameterDimension still compiles. The degree choices are the strings "0" and
     * "1", with "1" enabled.
     */
    public static class SeasonalLoessSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension period = new IntegerHyperparameterDimension(2L, null, 2L, 7L, Scaling.LINEAR, 2L);

        public IntegerHyperparameterDimension seasonal = new OddIntegerHyperparameterDimension(3L, null, 3L, 31L, Scaling.LINEAR, 7L);
        public IntegerHyperparameterDimension trend = new OddIntegerHyperparameterDimension(3L, null, 3L, 11L, Scaling.LINEAR, 3L);
        public IntegerHyperparameterDimension low_pass = new OddIntegerHyperparameterDimension(3L, null, 3L, 11L, Scaling.LINEAR, 3L);

        public CategoricalHyperparameterDimension seasonal_deg = new CategoricalHyperparameterDimension()
            .withValue("0", false)
            .withValue("1", true);
        public CategoricalHyperparameterDimension trend_deg = new CategoricalHyperparameterDimension()
            .withValue("0", false)
            .withValue("1", true);
        public CategoricalHyperparameterDimension low_pass_deg = new CategoricalHyperparameterDimension()
            .withValue("0", false)
            .withValue("1", true);

        public IntegerHyperparameterDimension seasonal_jump = new IntegerHyperparameterDimension(1L, null, 1L, 10L, Scaling.LINEAR, 1L);
        public IntegerHyperparameterDimension trend_jump = new IntegerHyperparameterDimension(1L, null, 1L, 10L, Scaling.LINEAR, 1L);
        public IntegerHyperparameterDimension low_pass_jump = new IntegerHyperparameterDimension(1L, null, 1L, 10L, Scaling.LINEAR, 1L);

        public boolean auto_trend = true;
        public boolean auto_low_pass = true;
    }

    public SeasonalLoessSpace seasonal_loess_timeseries = new SeasonalLoessSpace();

    /**
     * toString returns the lowercase parameter name, so LOGISTIC prints as "logistic".
     */
    public enum ProphetGrowth {
        LINEAR("linear"), LOGISTIC("logistic"), FLAT("flat");

        private final String paramName;

        ProphetGrowth(String paramName) {
            this.paramName = paramName;
        }

        @Override
        public String toString() {
            return paramName;
        }
    }

    /**
     * Each seasonality field defaults to AUTO, which prints as "auto".
     */
    public enum ProphetSeasonality {
        AUTO("auto"), ALWAYS("always"), NEVER("never");

        private final String paramName;

        ProphetSeasonality(String paramName) {
            this.paramName = paramName;
        }

        @Override
        public String toString() {
            return this.paramName;
        }
    }

    /**
     * changepoint_prior_scale lists two values, 0.005 and 0.05. The growth, changepoint and
     * seasonality fields are fixed values, not dimensions.
     */
    public static class ProphetSpace extends HyperparametersSpace {
        public FloatHyperparameterDimension changepoint_prior_scale = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.001, 0.05, Scaling.LOGARITHMIC, 0.005, 0.05);
        public FloatHyperparameterDimension seasonality_prior_scale = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.01, 10.0, Scaling.LOGARITHMIC, 10.0);
        public CategoricalHyperparameterDimension seasonality_mode = new CategoricalHyperparameterDimension()
            .withValue("additive", true)
            .withValue("multiplicative", false);
        public FloatHyperparameterDimension holidays_prior_scale = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.01, 10.0, Scaling.LOGARITHMIC, 10.0);

        public ProphetGrowth growth = ProphetGrowth.LINEAR;
        public int n_changepoints = 25;
        public double changepoint_range = 0.8;
        public ProphetSeasonality yearly_seasonality = ProphetSeasonality.AUTO;
        public ProphetSeasonality weekly_seasonality = ProphetSeasonality.AUTO;
        public ProphetSeasonality daily_seasonality = ProphetSeasonality.AUTO;

        public int seed = 1337;

        public boolean _use_external_features = false;
    }

    /**
     * Unlike the other timeseries spaces, newWithoutAnyAlgorithmSettings leaves this field set and
     * disableAll does not touch its enabled flag.
     */
    public ProphetSpace prophet_timeseries = new ProphetSpace();

    /**
     * kernel_type starts with "exponential" enabled, and exp_kernel_weights lists 0.5, 1.0 and
     * 2.0. The booleans and seed are fixed values.
     */
    public static class GluonTSNPTSForecasterSpace extends HyperparametersSpace {

        public IntegerHyperparameterDimension context_length = new IntegerHyperparameterDimension(1L, null, 10l, 20l, Scaling.LINEAR, 1L);

        public CategoricalHyperparameterDimension kernel_type = new CategoricalHyperparameterDimension()
            .withValue("exponential", true)
            .withValue("uniform", false);

        public FloatHyperparameterDimension exp_kernel_weights = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.1, 10.0, Scaling.LINEAR, 0.5, 1.0, 2.0);
        public FloatHyperparameterDimension feature_scale = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, null, 0.1, 10000.0, Scaling.LINEAR, 1000.0);

        public boolean full_context = true;
        public boolean use_seasonal_model = true;
        public boolean use_default_time_features = true;

        public int seed = 1337;
    }

    public GluonTSNPTSForecasterSpace gluonts_npts_timeseries = new GluonTSNPTSForecasterSpace();

    /**
     * batch_normalization and mean_scaling hold the strings "true" and "false" as categorical
     * choices, not Java booleans. num_hidden_dimensions comes from Arrays.asList, so set works but
     * add or remove throws UnsupportedOperationException.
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

    public GluonTSSimpleFeedForwardSpace gluonts_simple_feed_forward_timeseries = new GluonTSSimpleFeedForwardSpace();

    /**
     * cell_type starts with "lstm" enabled and dropoutcell_type with "ZoneoutCell". alpha and beta
     * are built with 0.0 and 0.2, each with a default of 0.0.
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

    public GluonTSDeepARSpace gluonts_deepar_timeseries = new GluonTSDeepARSpace();

    /**
     * num_heads is built with 4 and 8 and a default of 8. model_dim, inner_ff_dim_scale,
     * dropout_rate and learning_rate are the other dimensions.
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

    public GluonTSTransformerSpace gluonts_transformer_timeseries = new GluonTSTransformerSpace();

    /**
     * The four sequence lists come from Arrays.asList and so have a fixed size. channels, dilation
     * and kernel sizes each hold three values, while the decoder list holds one.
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

    public GluonTSMQCNNSpace gluonts_mqcnn_timeseries = new GluonTSMQCNNSpace();

    /**
     * This GPU setting is shared by the GluonTS spaces rather than held by each one. It starts
     * with useGPU false and gpuList [0], and newWithoutAnyAlgorithmSettings and disableAll leave
     * it as it is.
     */
    public GpuCodeParams gluonts_gpu_params = new GpuCodeParams();

    /**
     * n_estimators lists 30 and 100, and criterion starts with "mse" enabled. honest and n_jobs
     * are fixed values.
     */
    public static class CausalForestHyperparameterSpace extends HyperparametersSpace {
        public IntegerHyperparameterDimension n_estimators = new IntegerHyperparameterDimension(1L, null, 10l, 100l, Scaling.LINEAR, 30L, 100L);

        public CategoricalHyperparameterDimension criterion = new CategoricalHyperparameterDimension()
            .withValue("mse", true)
            .withValue("het", false);

        public IntegerHyperparameterDimension max_depth = new IntegerHyperparameterDimension(1L, null, 3l, 8l, Scaling.LINEAR, 3L);
        public IntegerHyperparameterDimension min_samples_leaf = new IntegerHyperparameterDimension(1L, null, 2l, 20l, Scaling.LINEAR, 5L);

        public TreeSelectionMode selection_mode = TreeSelectionMode.AUTO;
        public IntegerHyperparameterDimension max_features = new IntegerHyperparameterDimension(1L, null, 5l, 20l, Scaling.LINEAR, 10L);
        public FloatHyperparameterDimension max_feature_prop = new FloatHyperparameterDimension(FloatHyperparameterDimension.minPositive, 1.0, 0.1, 0.7, Scaling.LINEAR, 0.3);

        public boolean honest = true;

        public int n_jobs = 4;
    }

    public CausalForestHyperparameterSpace causal_forest = new CausalForestHyperparameterSpace();

    /**
     * There is no initializer, so this is null in a new instance. disableAll replaces it with an
     * empty HashSet, and fromPredictionModelingParamsNoEnabledAlgos shares the same Set object
     * between two instances.
     */
    public Set<CausalMetaLearner> meta_learners;

    public enum CausalLearningMethod {
        META_LEARNER,
        CAUSAL_FOREST
    }

    /**
     * toString is not overridden, so S_LEARNER prints as "S_LEARNER"; the hyphenated form is only
     * in displayName.
     */
    public enum CausalMetaLearner {
        S_LEARNER("S-learner"),
        T_LEARNER("T-learner"),
        X_LEARNER("X-learner");

        public final String displayName;

        private CausalMetaLearner(String name) {
            this.displayName = name;
        }
    }

    /**
     * enabled starts false and calibrationDataRatio starts at 0.1. disableAll does not change this
     * object.
     */
    public static class PropensityModeling {
        public boolean enabled;
        public boolean calibrateProbabilities;
        public float calibrationDataRatio = 0.1f;
    }

    public PropensityModeling propensityModeling = new PropensityModeling();

    /* GridSearchParams */

    public boolean grid_search;

    public enum GridSearchCrossValidationMode {
        SHUFFLE, KFOLD, TIME_SERIES_KFOLD, TIME_SERIES_SINGLE_SPLIT, CUSTOM;
    }

    /**
     * The defaults are KFOLD with 5 folds and the GRID strategy. The public outer constructor
     * switches mode and nFolds for timeseries forecasting.
     */
    public static class GridSearchParams {
        public enum Strategy {
            GRID, RANDOM, BAYESIAN
        }

        public enum BayesianOptimizer {
            SCIKIT_OPTIMIZE
        }

        public GridSearchCrossValidationMode mode = GridSearchCrossValidationMode.KFOLD;
        public float splitRatio = 0.8f; // Only used for SHUFFLE mode
        public int shuffleIterations = 1; // Only used for SHUFFLE mode
        public int nFolds = 5; // Only used for KFOLD mode
        public int cvSeed = 1337; // Only used for KFOLD and SHUFFLE
        public boolean stratified = true; // Only used for KFOLD and SHUFFLE in regression
        public boolean grouped = false; // Only used for KFold
        public String groupColumnName; // Only used for KFold

		// Custom split handling
		public String code;

        public Strategy strategy = Strategy.GRID;
        public BayesianOptimizer bayesianOptimizer = BayesianOptimizer.SCIKIT_OPTIMIZE;
        public boolean randomized = true; // Only used for RANDOM
		public int seed = 1337; // Only used for RANDOM and BAYESIAN
		public int nIter = 0; // "0" if unlimited - only used for BAYESIAN
		public int nIterRandom = 10; // only used for BAYESIAN
		public int timeout = 0;
        public int nJobs = 4;
        public boolean distributed;
        public int nContainers = 4;

        public boolean foldOffset = true; // used if mode is TIME_SERIES_KFOLD
    }

    /**
     * metrics has no initializer and stays null until set.
     * fromPredictionModelingParamsNoEnabledAlgos copies both of these references rather than the
     * objects.
     */
    public GridSearchParams gridSearchParams = new GridSearchParams();
    public MetricParams metrics;

    /* ------------------------------ */

    public static class MLLibCustomGridParams {
        public boolean enabled;

        public String initializationCode;
        public String name = "Custom Mllib model";
    }

    /**
     * Each entry is one custom MLLib model. disableAll clears enabled on each element and keeps
     * the list.
     */
    public List<MLLibCustomGridParams> custom_mllib = new ArrayList<MLLibCustomGridParams>();

    /* Performance */
    public int max_ensemble_nodes_serialized = 6 * 1000;

    /**
     * Only the field initializers run here, so xgboost stays the no-arg variant and grid search
     * stays KFOLD with 5 folds. newWithoutAnyAlgorithmSettings is the caller in this class.
     */
    private PredictionModelingParams() {

    }

    /**
     * REGRESSION and CAUSAL_REGRESSION build a regression XGBoost space; any other type, null
     * included, builds it with false and does not raise an error, because == compares references.
     * TIMESERIES_FORECAST alone switches grid search to TIME_SERIES_KFOLD with 3 folds; other
     * types keep KFOLD with 5.
     */
    public PredictionModelingParams(PredictionType predictionType) {
        this.xgboost = new XGBoostHyperparametersSpace(predictionType == PredictionType.REGRESSION || predictionType == PredictionType.CAUSAL_REGRESSION);

        if (predictionType == PredictionType.TIMESERIES_FORECAST) {
            this.gridSearchParams.mode = GridSearchCrossValidationMode.TIME_SERIES_KFOLD;
            this.gridSearchParams.nFolds = 3;
        }
    }

    /**
     * The result starts as fresh defaults for predictionType, so every copied algorithm space is
     * disabled, and custom_python, custom_mllib and plugin_python start empty. metrics,
     * gridSearchParams, meta_learners and propensityModeling are then assigned by reference, so a
     * change through either instance shows in both. Because gridSearchParams is replaced, the
     * TIMESERIES_FORECAST fold settings from the constructor are lost whenever from holds other
     * values. grid_search, prophet_timeseries and gluonts_gpu_params are not copied from from.
     */
    public static PredictionModelingParams fromPredictionModelingParamsNoEnabledAlgos(PredictionModelingParams from, PredictionType predictionType) {
        PredictionModelingParams newPredictionModelingParams = new PredictionModelingParams(predictionType);
        newPredictionModelingParams.metrics = from.metrics;
        newPredictionModelingParams.gridSearchParams = from.gridSearchParams;
        newPredictionModelingParams.max_ensemble_nodes_serialized = from.max_ensemble_nodes_serialized;
        newPredictionModelingParams.skipExpensiveReports = from.skipExpensiveReports;
        newPredictionModelingParams.meta_learners = from.meta_learners;
        newPredictionModelingParams.propensityModeling = from.propensityModeling;
        return newPredictionModelingParams;
    }

    /**
     * Starts from the private constructor and nulls each listed algorithm field. gridSearchParams,
     * propensityModeling, prophet_timeseries, gluonts_gpu_params and the custom_python,
     * plugin_python and custom_mllib collections stay non-null, and metrics stays null. Calling
     * disableAll on this result raises NullPointerException at its first line, because
     * glm_sparkling is null.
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
        pmp.lightgbm_classification = null;
        pmp.lightgbm_regression = null;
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
        pmp.seasonal_loess_timeseries = null;
        pmp.gluonts_npts_timeseries = null;
        pmp.gluonts_simple_feed_forward_timeseries = null;
        pmp.gluonts_deepar_timeseries = null;
        pmp.gluonts_transformer_timeseries = null;
        pmp.gluonts_mqcnn_timeseries = null;
        pmp.causal_forest = null;
        pmp.meta_learners = null;
        return pmp;
    }

    /**
     * Each line dereferences a field, so all listed spaces and the three collections must be
     * non-null; the first null field stops the method with the later flags unchanged.
     * meta_learners gets a new empty HashSet instead of being cleared, so any instance that shared
     * the old Set keeps its contents.
     */
    public void disableAll() {
        this.glm_sparkling.enabled = false;
        this.gbm_sparkling.enabled = false;
        this.deep_learning_sparkling.enabled = false;
        this.mllib_linreg.enabled = false;
        this.mllib_logit.enabled = false;
        this.logistic_regression.enabled = false;
        this.mllib_rf.enabled = false;
        this.random_forest_regression.enabled = false;
        this.rf_sparkling.enabled = false;
        this.mllib_naive_bayes.enabled = false;
        this.random_forest_classification.enabled = false;
        this.xgboost.enabled = false;
        this.lightgbm_classification.enabled = false;
        this.lightgbm_regression.enabled = false;
        this.decision_tree_classification.enabled = false;
        this.lars_params.enabled = false;
        this.nb_sparkling.enabled = false;
        this.ridge_regression.enabled = false;
        this.decision_tree_regression.enabled = false;
        this.deep_neural_network_regression.enabled = false;
        this.deep_neural_network_classification.enabled = false;
        this.keras.enabled = false;
        this.mllib_dt.enabled = false;
        this.mllib_gbt.enabled = false;
        this.lasso_regression.enabled = false;
        this.svc_classifier.enabled = false;
        this.vertica_logistic_regression.enabled = false;
        this.vertica_linear_regression.enabled = false;
        this.gbt_classification.enabled = false;
        this.gbt_regression.enabled = false;
        this.knn.enabled = false;
        this.leastsquare_regression.enabled = false;
        this.sgd_classifier.enabled = false;
        this.svm_regression.enabled = false;
        this.extra_trees.enabled = false;
        this.neural_network.enabled = false;
        this.sgd_regression.enabled = false;
        this.trivial_identity_timeseries.enabled = false;
        this.seasonal_naive_timeseries.enabled = false;
        this.autoarima_timeseries.enabled = false;
        this.seasonal_loess_timeseries.enabled = false;
        this.gluonts_npts_timeseries.enabled = false;
        this.gluonts_simple_feed_forward_timeseries.enabled = false;
        this.gluonts_deepar_timeseries.enabled = false;
        this.gluonts_transformer_timeseries.enabled = false;
        this.gluonts_mqcnn_timeseries.enabled = false;
        this.causal_forest.enabled = false;
        this.meta_learners = new HashSet<>();
        // Entries are switched off where they stand and not removed; the same objects stay in the
        // map and the lists, so HashMap order does not matter.
        for (CustomPythonPluginParams p : this.plugin_python.values()) {
            p.enabled = false;
        }
        for (CustomPythonParams p : this.custom_python) {
            p.enabled = false;
        }
        for (MLLibCustomGridParams p : this.custom_mllib) {
            p.enabled = false;
        }

    }
}
