/*
 * Plain data holder for results that come from the trained model itself. These are variable
 * importances, linear coefficients with their statistics, a learning curve, partial dependence per
 * feature, the shape and memory of the model input, and grid search cells. There are no methods,
 * so every value is whatever the code that fills it assigned, and the primitive fields read as
 * zero or false when left unset.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.google.gson.JsonObject;

import java.util.List;

public class PredictionModelIntrinsicPerf {

    public VariablesImportance rawImportance;
    public Coefficients lmCoefficients;
    /**
     * The learning curve type and its fields are package-private, so only code in this package can
     * build or read them.
     */
    static class LearningCurve {
        double[] trainScoreMean;
        double[] trainScoreStd;
        double[] cvScoreMean;
        double[] cvScoreStd;
        int[] samples;
    }
    public LearningCurve learningCurve;

    /**
     * Score and scoreStd are boxed and may be null, while the timing fields are primitives and
     * default to 0.0.
     */
    public static class GridCell {
        public JsonObject params;
        public Double score;
        public Double scoreStd;
        public double fitTime, fitTimeStd;
        public double scoreTime, scoreTimeStd;
    }

    /**
     * Per the comments below, continuous features fill featureBins and categorical ones fill
     * categories.
     */
    public static class PartialDependenceData {

        public String feature;
        // For continuous variables
        public double[] featureBins;
        // For categorical variables
        public String[] categories;

        public double[][] data;
        public String[] multiTargetVariables;
        public boolean isDate;
        /**
         * These two arrays start empty rather than null, so loops over them work unless a null is
         * assigned later.
         */
        public String[] unrepresentedModalities = new String[]{};
        public int[] indicesToDrop = new int[]{};
        public boolean computedPostTraining;
        public float[] distribution; // Features distribution among bins or categories
        public int nbRecords; // Number of records in input dataset used to compute distribution
        public boolean onSample;
        /**
         * Holds 1337 unless the filling code assigns another seed.
         */
        public int randomState = 1337;
    }

    public static class VariablesImportance {
        public String unavailableReason;
        public String[] variables;
        public double[] importances;
    }

    /**
     * Coefficient statistics come in raw and rescaled forms, each with a matching set of intercept
     * values.
     */
    public static class Coefficients {
        public String unavailableReason;
        public String[] variables;
        public double[] coefs;
        public double[] rescaledCoefs;
        public double[] stderr;
        public double[] rescaledStderr;
        public double[] tstat;
        public double[] pvalue;
        /**
         * Intercept statistics are kept as separate scalars, outside the per-variable arrays.
         */
        public double interceptCoef, interceptStderr, interceptTstat, interceptPvalue;
        public double rescaledInterceptCoef, rescaledInterceptStderr, rescaledInterceptTstat, rescaledInterceptPvalue;
    }

    public List<PartialDependenceData> partialDependencies;

    public boolean modelInputIsSparse;
    public int modelInputNRows;
    public int modelInputNCols;
    public int modelInputNSpecialFeatures;
    public long modelInputMemory;

    public boolean usedGridSearch;
    public double gridBestScore;
    public int gridSize;
    public List<GridCell> gridCells;

}
