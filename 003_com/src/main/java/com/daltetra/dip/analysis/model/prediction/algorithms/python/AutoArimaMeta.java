/*
 * Describes the automatic ARIMA algorithm. Its season length and categorical choices (information
 * criterion, unit root tests, solver) form a searched grid, while the order start and max values
 * are single settings. getGridLength multiplies the lengths of those dimensions, and
 * expandModeling takes the search size from getSearchSize to estimate trains from the fold count.
 * mightHaveSeasonalSearchPoints is shared by the pre-train description and validation, so seasonal
 * orders are shown and checked only when the season length could exceed 1. After training,
 * regridifyToPreTrain pins the grid to the optimized choices, and regridifyToMLTask writes that
 * narrowed space back into the task.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.IntegerHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.NumericalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AutoArimaMeta extends PyMemoryAlgorithmMeta {

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "AutoARIMA";
    }

    /**
     * Picks the value mode the active strategy uses: gridMode under GRID and randomMode otherwise.
     * Only an EXPLICIT list lets the answer be known ahead. Explicit values {1} give a maximum of
     * 1 and return false, while {1, 12} return true. Any other mode returns true, so seasonal
     * settings stay shown and checked whenever m is not an explicit list.
     */
    private boolean mightHaveSeasonalSearchPoints(
            PredictionModelingParams.GridSearchParams gsParams,
            IntegerHyperparameterDimension m) {
        boolean isGridSearch = (gsParams.strategy == PredictionModelingParams.GridSearchParams.Strategy.GRID);
        // The mode of the active strategy decides: grid mode under GRID, random mode
        // otherwise.
        if ((isGridSearch ? m.gridMode : m.randomMode)
                == NumericalHyperparameterDimension.ValueMode.EXPLICIT) {
            return m.getMaxValue().longValue() > 1;
        }
        return true;
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.AutoArimaSpace space = rpmp.autoarima_timeseries_grid;
        // Season length and information criterion are multi-valued grid rows, while the p and q
        // start and max values are single-value rows.
        ModelTrainInfo.PreSearchDescription preSearchDescription = new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("Season length", space.m)
                .withMVParam("Information criterion", space.information_criterion)
                .withSVParam("p (start)", space.start_p)
                .withSVParam("p (max)", space.max_p)
                .withSVParam("q (start)", space.start_q)
                .withSVParam("q (max)", space.max_q);
        // A stationary space gets no differencing rows. Otherwise a null d shows its upper bound
        // and the unit root test choices, and a set d is shown as one value.
        if (!space.stationary) {
            if (null == space.d) {
                preSearchDescription = preSearchDescription
                        .withSVParam("d (max)", space.max_d)
                        .withMVParam("Unit root test", space.test);
            } else {
                preSearchDescription = preSearchDescription.withSVParam("d", space.d);
            }
        }
        // Seasonal orders are listed only when m might exceed 1, so an explicit season length of 1
        // hides them.
        if (mightHaveSeasonalSearchPoints(rpmp.grid_search_params, space.m)) {
            preSearchDescription = preSearchDescription
                    .withSVParam("P (start)", space.start_P)
                    .withSVParam("P (max)", space.max_P)
                    .withSVParam("Q (start)", space.start_Q)
                    .withSVParam("Q (max)", space.max_Q);
            // D follows the same null-or-fixed rule as d does above.
            if (!space.stationary) {
                if (null == space.D) {
                    preSearchDescription = preSearchDescription
                            .withSVParam("D (max)", space.max_D)
                            .withMVParam("Seasonal unit root test", space.seasonal_test);
                } else {
                    preSearchDescription = preSearchDescription.withSVParam("D", space.D);
                }
            }
        }
        preSearchDescription = preSearchDescription.withSVParam("Maximum iterations", space.maxiter);
        preSearchDescription = preSearchDescription
                .withSVParam("Max. sum of orders", space.max_order)
                .withMVParam("Solver", space.method);
        return preSearchDescription;
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(
            ModelTrainInfo.PreSearchDescription descBefore,
            PreTrainPredictionModelingParams before,
            PostTrainPredictionModelingParams after) {
        PostTrainPredictionModelingParams.AutoArimaParams params = after.auto_arima_timeseries_params;
        ModelTrainInfo.PostSearchDescription postSearchDescription = new ModelTrainInfo.PostSearchDescription();
        // p, q, d, P, Q and D are maps, and every entry yields one row whose extra argument is the
        // entry's key. A map with two keys therefore gives two rows under the same label.
        postSearchDescription = postSearchDescription.withSVParam("Season length", params.m);
        for(Map.Entry<String, Integer> entry : params.p.entrySet()) {
            postSearchDescription = postSearchDescription.withSVParam("Auto-regressive model order (p)", entry.getValue(), entry.getKey());
        }
        for(Map.Entry<String, Integer> entry : params.q.entrySet()) {
            postSearchDescription = postSearchDescription.withSVParam("Moving-average model order (q)", entry.getValue(), entry.getKey());
        }
        if (!params.stationary) {
            for(Map.Entry<String, Integer> entry : params.d.entrySet()) {
                postSearchDescription = postSearchDescription.withSVParam("Differencing term (d)", entry.getValue(), entry.getKey());
            }
        }
        // Seasonal rows depend on the fitted m directly: m = 1 skips P, Q and D, while m = 12
        // lists them.
        if (params.m > 1) {
            for (Map.Entry<String, Integer> entry : params.P.entrySet()) {
                postSearchDescription = postSearchDescription.withSVParam("Seasonal auto-regressive model order (P)", entry.getValue(), entry.getKey());
            }
            for (Map.Entry<String, Integer> entry : params.Q.entrySet()) {
                postSearchDescription = postSearchDescription.withSVParam("Seasonal moving-average model order (Q)", entry.getValue(), entry.getKey());
            }
            if (!params.stationary) {
                for (Map.Entry<String, Integer> entry : params.D.entrySet()) {
                    postSearchDescription = postSearchDescription.withSVParam("Seasonal differencing term (D)", entry.getValue(), entry.getKey());
                }
            }
        }
        postSearchDescription = postSearchDescription
                .withSVParam("Information criterion", params.information_criterion)
                .withSVParam("Solver", params.method);
        return postSearchDescription;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.AutoArimaSpace space = pmp.autoarima_timeseries;
        if (space == null || !space.enabled) {
            return;
        }
        // Each categorical dimension needs a non-empty selection, because getGridLength multiplies
        // their lengths and one empty dimension would make the grid size 0.
        checks.checkPositive(space.information_criterion.getLength(),
                "At least one information criterion must be selected (AutoARIMA)");
        checks.checkPositive(space.test.getLength(),
                "At least one statistical test must be selected (AutoARIMA)");
        checks.checkPositive(space.seasonal_test.getLength(),
                "At least one seasonal statistical test must be selected (AutoARIMA)");
        checks.checkPositive(space.method.getLength(),
                "At least one solver method must be selected (AutoARIMA)");
        checks.checkNumericalDimension(space.m, "Season length (m) for seasonal differencing (AutoARIMA)");
        checks.checkBetween(space.start_p, 0.0, space.max_p,
                "The starting value of the auto-regressive model order (p) must be between 0 and its maximum value (AutoARIMA)");
        checks.checkBetween(space.start_q, 0.0, space.max_q,
                "The starting value of the moving-average model order (q) must be between 0 and its maximum value (AutoARIMA)");
        // Computed once and reused below, both to decide whether seasonal start values are checked
        // and whether they count toward the max_order bound.
        boolean mightHaveSeasonalSearchPoints = mightHaveSeasonalSearchPoints(pmp.gridSearchParams, space.m);
        if (mightHaveSeasonalSearchPoints) {
            checks.checkBetween(space.start_P, 0.0, space.max_P,
                    "The starting value of the auto-regressive seasonal model order (P) must be between 0 and its maximum value (AutoARIMA)");
            checks.checkBetween(space.start_Q, 0.0, space.max_Q,
                    "The starting value of the moving-average seasonal model order (Q) must be between 0 and its maximum value (AutoARIMA)");
        }
        // A null d or D is skipped here, matching the description, which shows max_d or max_D for
        // a null term instead.
        if (space.d != null) checks.checkNonNegative(space.d,
                "First-differencing order (d) must be a non-negative integer (AutoARIMA)");
        if (space.D != null) checks.checkNonNegative(space.D,
                "Seasonal differencing term (D) must be a non-negative integer (AutoARIMA)");
        // Sums the starting orders, adding the seasonal ones only when seasonal search points may
        // exist. With start_p 2, start_q 2, start_P 1 and start_Q 1 the sum is 6, so max_order 7
        // gives a difference of 1. With seasonality ruled out, the same values sum to 4.
        int upperBoundForMaxOrder = space.start_p + space.start_q +
                (mightHaveSeasonalSearchPoints ? space.start_P + space.start_Q : 0);
        checks.checkPositive(space.max_order - upperBoundForMaxOrder,
                "The upper bounds for the sum of orders must be strictly higher than the sum of the starting values of each order (AutoARIMA)");
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.AutoArimaSpace space = pmp.autoarima_timeseries;
        if (space == null || !space.enabled) {
            return Collections.emptyList();
        }
        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.AUTO_ARIMA, pmp);
        preTrainParams.autoarima_timeseries_grid  = space;
        // The task's space object itself becomes the grid, and its search size is kept in
        // gridLength for the estimate below.
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, space);
        WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(preTrainParams);
        // With more than one grid point, each point is trained once per fold, plus one extra
        // train: 4 points and 3 folds give 1 + 3 * 4 = 13. A single-point grid keeps whatever
        // estimate the ModelingSet constructor set.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = 1 + gsFolds * preTrainParams.gridLength;
        }
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(
            final PostTrainPredictionModelingParams optimized,
            final PreTrainPredictionModelingParams usedToTrain) {
        final PostTrainPredictionModelingParams.AutoArimaParams optimizedParams = optimized.auto_arima_timeseries_params;
        // The copy's space is edited in place below. m and each categorical dimension are pinned
        // to the optimized choice, while the order bounds stay as they were used to train.
        final PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        PredictionModelingParams.AutoArimaSpace space = preTrainParams.autoarima_timeseries_grid;
        space.m.setToSingleValueGrid(optimizedParams.m);
        // Each create call receives the optimized value first, then the full list of names that
        // dimension may take.
        space.information_criterion = CategoricalHyperparameterDimension.create(optimizedParams.information_criterion,
                "aic", "aicc", "bic", "hqic", "oob");
        space.test = CategoricalHyperparameterDimension.create(optimizedParams.test,
                "kpss", "adf", "pp");
        space.seasonal_test = CategoricalHyperparameterDimension.create(optimizedParams.seasonal_test,
                "ocsb", "ch");
        space.method = CategoricalHyperparameterDimension.create(optimizedParams.method,
                "lbfgs", "newton", "nm", "bfgs", "powell", "cg", "ncg", "basinhopping");
        return preTrainParams;
    }
    @Override
    public void regridifyToMLTask(
            PredictionModelingParams target,
            final PostTrainPredictionModelingParams optimized,
            final PreTrainPredictionModelingParams usedToTrain) {
        // Writes the narrowed space into the task and re-enables it, since validateParameters and
        // expandModeling skip a disabled space.
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        target.autoarima_timeseries = preTrainParams.autoarima_timeseries_grid;
        target.autoarima_timeseries.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, final PreTrainPredictionModelingParams usedToTrain) {
        // Assigns the very object held by usedToTrain, so enabling it here also changes
        // usedToTrain.autoarima_timeseries_grid.
        target.autoarima_timeseries = usedToTrain.autoarima_timeseries_grid;
        target.autoarima_timeseries.enabled = true;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Returns true whatever the parameters.
        return true;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        // The cast throws ClassCastException if any other space type is passed.
        PredictionModelingParams.AutoArimaSpace autoArimaSpace = (PredictionModelingParams.AutoArimaSpace) space;
        return autoArimaSpace.m.getLength()
                * autoArimaSpace.information_criterion.getLength()
                * autoArimaSpace.test.getLength()
                * autoArimaSpace.seasonal_test.getLength()
                * autoArimaSpace.method.getLength();
    }
}
