package com.daltetra.scoring.pipelines.uncertainty;

import com.daltetra.scoring.builders.BuildUtils;
import com.daltetra.scoring.pipelines.RegressionResult;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Prediction intervals of a regression model, from the quantiles of its residuals measured at
 * training: the interval of a prediction p is [p + lower_residual_quantile, p +
 * upper_residual_quantile].
 */
public class PredictionIntervalModel implements Serializable {
    private static final long serialVersionUID = 0L;

    public static final String MODEL_FILE = "dss_prediction_intervals_model.gz";

    private double lower_residual_quantile;
    private double upper_residual_quantile;

    public PredictionIntervalModel(double lowerResidualQuantile, double upperResidualQuantile) {
        this.lower_residual_quantile = lowerResidualQuantile;
        this.upper_residual_quantile = upperResidualQuantile;
    }

    public RegressionResult.PredictionInterval predictInterval(double prediction) {
        return new RegressionResult.PredictionInterval(prediction + lower_residual_quantile, prediction + upper_residual_quantile);
    }

    /**
     * The model of MODEL_FILE under resources, or null when the model was trained without
     * prediction intervals (no such file).
     */
    public static PredictionIntervalModel importFromResourcesOrNull(URL resources) {
        try {
            return BuildUtils.parseGzippedURL(new URL(resources, MODEL_FILE), PredictionIntervalModel.class);
        } catch (IOException e) {
            logger.fine("No prediction intervals: " + e.getMessage());
            return null;
        }
    }

    private static final Logger logger = Logger.getLogger("dku.scoring");
}
