/*
 * Describes a fixed-order ARIMA forecasting algorithm whose orders, seasonal orders, trend and
 * flags are each a single value. validateParameters checks an enabled ArimaSpace. expandModeling
 * wraps that same space object into one modeling set, estimated at one train. The two description
 * builders list the same settings before and after training. The regridify and refresh methods
 * write a space back into the task's arima_timeseries and set enabled, so the next validate and
 * expand calls act on it again.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ArimaMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        // The display name is fixed and does not depend on the parameters passed in.
        return "ARIMA";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Reads arima_grid, which expandModeling fills with the task's ArimaSpace, so the
        // description shows the values as configured.
        PredictionModelingParams.ArimaSpace params = rpmp.arima_grid;
        ModelTrainInfo.PreSearchDescription preSearchDescription = new ModelTrainInfo.PreSearchDescription(rpmp);
        // The object returned by the last call in the chain is the one kept and returned.
        preSearchDescription = preSearchDescription
                // Order
                .withSVParam("p", params.p)
                .withSVParam("d", params.d)
                .withSVParam("q", params.q)
                // Seasonal Order
                .withSVParam("P", params.P)
                .withSVParam("D", params.D)
                .withSVParam("Q", params.Q)
                .withSVParam("Season length", params.s)
                // Trend should be one of 'n', 'c', 't', 'ct'
                .withSVParam("Trend", params.trend)
                .withSVParam("Trend offset", params.trend_offset)
                // Enforce stationarity
                .withSVParam("Enforce stationarity", params.enforce_stationarity)
                // Enforce invertibility
                .withSVParam("Enforce invertibility", params.enforce_invertibility)
                // Concentrate scale
                .withSVParam("Concentrate scale", params.concentrate_scale);
        return preSearchDescription;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                                             PreTrainPredictionModelingParams before,
                                                                             PostTrainPredictionModelingParams after) {
        // Reads the values reported after training from arima_timeseries_params and lists them
        // under the same labels as the pre-train description, so the two line up row by row.
        PostTrainPredictionModelingParams.ArimaParams params = after.arima_timeseries_params;
        ModelTrainInfo.PostSearchDescription postSearchDescription = new ModelTrainInfo.PostSearchDescription();
        postSearchDescription = postSearchDescription
                // Order
                .withSVParam("p", params.p)
                .withSVParam("d", params.d)
                .withSVParam("q", params.q)
                // Seasonal Order
                .withSVParam("P", params.P)
                .withSVParam("D", params.D)
                .withSVParam("Q", params.Q)
                .withSVParam("Season length", params.s)
                // Trend should be one of 'n', 'c', 't', 'ct'
                .withSVParam("Trend", params.trend)
                .withSVParam("Trend offset", params.trend_offset)
                // Enforce stationarity
                .withSVParam("Enforce stationarity", params.enforce_stationarity)
                // Enforce invertibility
                .withSVParam("Enforce invertibility", params.enforce_invertibility)
                // Concentrate scale
                .withSVParam("Concentrate scale", params.concentrate_scale);
        return postSearchDescription;
    }


    /**
     * Checks the trend against the total differencing d + D. 'n' is always allowed, 'c' and 'ct'
     * only when the sum is 0 or below, and 't' when it is at most 1; anything else is rejected.
     * For d = 1 and D = 0 the sum is 1, so 't' passes while 'c' and 'ct' fail. A null trend makes
     * the string switch throw NullPointerException.
     */
    private boolean isTrendValid(String trend, int d, int D) {
        final int sum = d + D;
        switch(trend) {
            case "n":
                return true;
            case "c":
            case "ct":
                return sum <= 0;
            case "t":
                return sum <= 1;
            default:
                return false; // unknown parameter
        }
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.ArimaSpace space = pmp.arima_timeseries;
        // A missing or disabled ARIMA space is not checked at all, matching expandModeling, which
        // skips it too.
        if (space == null || !space.enabled) {
            return;
        }
        checks.checkNonNegative(space.p, "Order value p must be positive");
        checks.checkNonNegative(space.d, "Order value d must be positive");
        checks.checkNonNegative(space.q, "Order value q must be positive");
        checks.checkNonNegative(space.P, "Seasonal order value P must be positive");
        checks.checkNonNegative(space.D, "Seasonal order value D must be positive");
        checks.checkNonNegative(space.Q, "Seasonal order value Q must be positive");
        // Subtracting 2 turns the non-negative check into s >= 2: s = 2 gives 0 and passes, while
        // s = 1 gives -1 and fails.
        checks.checkNonNegative(space.s - 2, "Season length s must be greater than 2");
        // The membership check runs first so that an unknown trend is reported with this message.
        // isTrendValid also returns false for unknown values and would otherwise report them as a
        // degree problem.
        ErrorContext.check(Set.of("n", "c", "t", "ct").contains(space.trend),
                "Trend must be in [‘n’,’c’,’t’,’ct’]");
        ErrorContext.check(isTrendValid(space.trend, space.d, space.D),
                "Trend shouldn't have coefficients of degree lower than d+D");
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.ArimaSpace space = pmp.arima_timeseries;
        if (space == null || !space.enabled) {
            return Collections.emptyList();
        }
        // The task's space object itself becomes the grid. Exactly one train is estimated, and
        // unlike AutoArimaMeta no grid length or fold count enters the estimate.
        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.ARIMA, pmp);
        preTrainParams.arima_grid  = space;
        WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(preTrainParams);
        modelingSet.estimatedTrains = 1;
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(
            final PostTrainPredictionModelingParams optimized,
            final PreTrainPredictionModelingParams usedToTrain) {

        // Built from usedToTrain through getCopyWithGridStrategy.
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(
            PredictionModelingParams target,
            final PostTrainPredictionModelingParams optimized,
            final PreTrainPredictionModelingParams usedToTrain) {

       // Writes the regridified space into the task and re-enables it, because validateParameters
       // and expandModeling return early on a disabled space.
       PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
       target.arima_timeseries = preTrainParams.arima_grid;
       target.arima_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, final PreTrainPredictionModelingParams usedToTrain){
        // The same space object is assigned, so setting enabled here also changes
        // usedToTrain.arima_grid.
        target.arima_timeseries = usedToTrain.arima_grid;
        target.arima_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Returns true whatever the parameters.
        return true;
    }
}
