/*
 * Validates the hyperparameter settings and feature preprocessing of a prediction model and
 * collects warnings. The constructor keeps the modeling and preprocessing params and works out the
 * very sparse and quite sparse feature lists once. checkNumericalDimension picks range or explicit
 * validation from the grid search strategy and the dimension's value modes. Every failed condition
 * is passed to ErrorContext.check with a message naming the hyperparameter.
 * checkNoNumericalFeatures and addWarningSparse read the same preprocessing params for algorithms
 * that cannot take numeric or sparse inputs.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.FeatureUtils;
import com.daltetra.dip.analysis.model.ParameterChecks;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.utils.ErrorContext;

import java.util.List;

public class PredictionParameterChecks extends ParameterChecks {

    private final PredictionModelingParams modelingParams;
    private final PreprocessingParams preprocessingParams;
    private final List<String> verySparseFeatures;
    private final List<String> quiteSparseFeatures;

    /**
     * Sparse feature lists are computed here once, so later addWarningSparse calls reuse them
     * instead of scanning the preprocessing params again.
     */
    public PredictionParameterChecks(PredictionModelingParams modeling, PreprocessingParams preprocessing) {
        super();
        this.modelingParams = modeling;
        this.preprocessingParams = preprocessing;
        this.verySparseFeatures = FeatureUtils.getVerySparseFeatures(preprocessing);
        this.quiteSparseFeatures = FeatureUtils.getQuiteSparseFeatures(preprocessing);
    }

    public <T extends Number> void checkNumericalDimension(NumericalHyperparameterDimension<T> dimension, String dimensionName) {
        if(isRange(dimension)) {
            checkRange(dimension, dimensionName);
        } else {
            checkExplicit(dimension, dimensionName);
        }
    }

    /**
     * Under GRID strategy only gridMode decides, and under any other strategy only randomMode, so
     * one dimension can be a range for one strategy and explicit for the other.
     */
    private <T extends Number> boolean isRange(NumericalHyperparameterDimension<T> dimension) {
        boolean isGridSearch = this.modelingParams.gridSearchParams.strategy == PredictionModelingParams.GridSearchParams.Strategy.GRID;
        if(isGridSearch) {
            return dimension.gridMode == NumericalHyperparameterDimension.ValueMode.RANGE;
        } else {
            return dimension.randomMode == NumericalHyperparameterDimension.ValueMode.RANGE;
        }
    }

    private <T extends Number> void checkRange(NumericalHyperparameterDimension<T> dimension, String dimensionName) {
        ErrorContext.check(dimension.range != null, "Range is null for hyperparameter \""+dimensionName+"\"");
        ErrorContext.check(dimension.range.min != null, "Min of range is null for hyperparameter \""+dimensionName+"\"");
        ErrorContext.check(dimension.range.max != null, "Max of range is null for hyperparameter \""+dimensionName+"\"");

        // Bounds are compared through doubleValue, so integer and floating dimensions share one
        // numeric comparison.
        ErrorContext.check(dimension.range.min.doubleValue() <= dimension.range.max.doubleValue(),
                "Range is invalid for hyperparameter \""+dimensionName+"\": max < min");
        // Each limit bound is optional, and a null bound skips its check, so a dimension can be
        // limited on one side only.
        if(dimension.limit.min != null) {
            ErrorContext.check(dimension.limit.min.doubleValue() <= dimension.range.min.doubleValue(),
                    "Range is invalid for hyperparameter \""+dimensionName+"\": min < limit");
        }
        if(dimension.limit.max != null) {
            ErrorContext.check(dimension.limit.max.doubleValue() >= dimension.range.max.doubleValue(),
                    "Range is invalid for hyperparameter \""+dimensionName+"\": max > limit");
        }
        // Logarithmic spacing needs a strictly positive min, since the log of zero or a negative
        // number is undefined.
        if(dimension.range.scaling == NumericalHyperparameterDimension.Scaling.LOGARITHMIC) {
            ErrorContext.check(dimension.range.min.doubleValue() > 0,
                    "Range is invalid for hyperparameter \""+dimensionName+"\": min <= 0 is incompatible with logarithmic scaling");
        }
        // A value count is needed only when a grid is built from a range; random sampling over a
        // range draws values without a fixed count.
        if(this.modelingParams.gridSearchParams.strategy == PredictionModelingParams.GridSearchParams.Strategy.GRID && dimension.gridMode == NumericalHyperparameterDimension.ValueMode.RANGE) {
            ErrorContext.check(dimension.range.nbValues != null,
                    "Values count is null for hyperparameter \""+dimensionName+"\"");
            ErrorContext.check(dimension.range.nbValues >= 2,
                    "Values count is less than 2 for hyperparameter \""+dimensionName+"\"");

            if(dimension instanceof IntegerHyperparameterDimension) {
                if(dimension instanceof OddIntegerHyperparameterDimension) {
                    // Counts the odd values that can fit between the bounds, e.g. min=1 and max=9
                    // give floor(8/2)+1=5 (1,3,5,7,9), and min=3 and max=8 give floor(5/2)+1=3.
                    Long maxNbValues = 1 + (long)Math.floor((dimension.range.max.longValue() - dimension.range.min.longValue()) / 2.0);
                    ErrorContext.check(dimension.range.nbValues <= maxNbValues,
                            "Values count exceeds " + maxNbValues + " ([(max - min)/2] + 1) for odd integer hyperparameter \""+dimensionName+"\"");
                } else  {
                    // Each integer in the inclusive range is one distinct grid point, e.g. min=2
                    // and max=5 allow at most 4 values.
                    Long maxNbValues = dimension.range.max.longValue() - dimension.range.min.longValue() + 1;
                    ErrorContext.check(dimension.range.nbValues <= maxNbValues,
                            "Values count exceeds " + maxNbValues + " (max - min + 1) for integer hyperparameter \""+dimensionName+"\"");
                }
            }
        }
    }

    /**
     * The limits are checked against the smallest and largest listed values from getMinValue and
     * getMaxValue, not against each value in turn.
     */
    private <T extends Number> void checkExplicit(NumericalHyperparameterDimension<T> dimension, String dimensionName) {
        ErrorContext.check(dimension.values != null,
                "Explicit values list is null for hyperparameter \""+dimensionName+"\"");
        ErrorContext.check(dimension.values.length != 0,
                "Explicit values list is empty for hyperparameter \""+dimensionName+"\"");

        if(dimension.limit.min != null) {
            ErrorContext.check(dimension.limit.min.doubleValue() <= dimension.getMinValue().doubleValue(),
                    "Invalid explicit values for hyperparameter \""+dimensionName+"\": min < limit");
        }
        if(dimension.limit.max != null) {
            ErrorContext.check(dimension.limit.max.doubleValue() >= dimension.getMaxValue().doubleValue(),
                    "Invalid explicit values for hyperparameter \""+dimensionName+"\": max > limit");
        }

        if(dimension instanceof OddIntegerHyperparameterDimension) {
            Long[] values = ((OddIntegerHyperparameterDimension)dimension).values;
            for(long value: values) {
                // The test uses value % 2 != 0 rather than == 1, so negative odd values such as -3
                // (where -3 % 2 is -1) also pass.
                ErrorContext.check(value % 2 != 0, "Invalid explicit value ("+value+") for odd integer hyperparameter \""+dimensionName+"\"");
            }
        }
    }

    /**
     * Each input feature, meaning any feature whose role is neither REJECT nor TARGET, must be
     * non-numeric, or msg is reported. An empty per_feature map passes.
     */
    public void checkNoNumericalFeatures(String msg) {
        for(FeaturePreprocessingParams e : this.preprocessingParams.per_feature.values()) {
            ErrorContext.check(
                    e.role == FeaturePreprocessingParams.Role.REJECT || e.role == FeaturePreprocessingParams.Role.TARGET || e.type != FeaturePreprocessingParams.FeatureType.NUMERIC,
                    msg);
        }
    }


    /**
     * Adds at most one warning. Very sparse features take priority over quite sparse ones, and if
     * both lists are empty nothing is added.
     */
    public void addWarningSparse(String algo) {
        if(!verySparseFeatures.isEmpty()) {
            addWarning("Unsupported sparse features",
                    "You have selected handling methods for some features that will create an extremely large number of sparse columns, "
                            + "but the " + algo + " algorithm does not support these. Memory overruns may happen");
        } else if(!quiteSparseFeatures.isEmpty()) {
            addWarning("Unsupported sparse features", "You have selected handling methods for some features that may create a large number of sparse columns, "
                    + "but the " + algo + " algorithm does not support these. Memory overruns may happen");
        }
    }
}
