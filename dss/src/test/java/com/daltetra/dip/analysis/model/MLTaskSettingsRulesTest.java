/*
 * The three tests are independent checks on ML task settings. First, JSON parsing must pick the
 * multi-target regression subclass even when the target list precedes the task type. Second,
 * expanding a causal regression's LightGBM settings must yield a set whose algorithm is
 * LIGHTGBM_REGRESSION. Third, window and shift validation for a forecasting task must skip
 * feature-generation entries for a column that per_feature does not list. Each test builds its
 * settings objects directly, and the last one reads the outcome from the messages a
 * ParameterChecks collects.
 */
package com.daltetra.dip.analysis.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.CausalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams.FeatureShiftsParams;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams.RollingWindowsParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.utils.JSON;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A visual ML task's settings as the lab reads, checks and expands them before training. */
public class MLTaskSettingsRulesTest {
    @Test
    public void readsAMultiTargetTaskWhoseTargetsComeBeforeItsType() {
        new MultiTargetRegressionPredictionMLTask(); // loads MLTask, which registers the adapter that reads tasks
        // multiTargetVariables comes before taskType here, so the subclass cannot be chosen from
        // the first field read.
        MLTask task = JSON.parse("{\"multiTargetVariables\":[\"price\",\"rent\"],\"taskType\":\"PREDICTION\"}", MLTask.class);
        assertInstanceOf(MultiTargetRegressionPredictionMLTask.class, task);
        // The targets keep their order.
        assertEquals(List.of("price", "rent"), ((MultiTargetRegressionPredictionMLTask) task).multiTargetVariables);
    }

    @Test
    public void aCausalRegressionTrainsItsLightGBMAsARegression() {
        CausalPredictionMLTask task = new CausalPredictionMLTask();
        task.predictionType = PredictionType.CAUSAL_REGRESSION;
        // The modeling params are built for the causal regression type, with only LightGBM
        // regression enabled.
        PredictionModelingParams modeling = new PredictionModelingParams(PredictionType.CAUSAL_REGRESSION);
        modeling.lightgbm_regression.enabled = true;
        List<ModelingSet> sets = Algorithm.LIGHTGBM_REGRESSION.meta.expandModeling(modeling, task, 3);
        // The first expanded set carries the regression algorithm itself.
        assertEquals(Algorithm.LIGHTGBM_REGRESSION, ((PreTrainPredictionModelingParams) sets.get(0).modelingParams).algorithm);
    }

    /** A column removed from the dataset keeps its shifts and windows in the settings; they generate nothing */
    @Test
    public void shiftsAndWindowsOfARemovedColumnAreNotChecked() {
        PredictionPreprocessingParams preprocessing = new PredictionPreprocessingParams();
        preprocessing.per_feature.put("sales", new NumFeaturePreprocessingParams());
        // "sales" is the only column with per-feature settings, and it is the target.
        preprocessing.per_feature.get("sales").role = Role.TARGET;
        FeatureShiftsParams salesShifts = new FeatureShiftsParams();
        // This shift of −7 relative to the horizon applies to a known column, so it is expected to
        // pass.
        salesShifts.from_horizon.add(-7);
        preprocessing.feature_generation.shifts.put("sales", salesShifts);
        // "removed" has a shifts entry but no per_feature entry.
        preprocessing.feature_generation.shifts.put("removed", new FeatureShiftsParams());
        RollingWindowsParams window = new RollingWindowsParams();
        window.length = 3;
        window.shift = -7;
        // The window's only operations are on "removed", so once that column is skipped the window
        // does nothing.
        window.operations_map.put("removed", FeatureGenerationParams.createWindowOperationParams(true));
        preprocessing.feature_generation.windows.add(window);
        TimeseriesForecastingMLTask task = new TimeseriesForecastingMLTask();
        task.predictionLength = 7;
        task.modeling = new PredictionModelingParams(PredictionType.TIMESERIES_FORECAST);
        // The task forecasts 7 steps with ridge regression, the model the shifts and windows are
        // checked against.
        task.modeling.ridge_regression.enabled = true;
        ParameterChecks checks = new ParameterChecks();
        preprocessing.validateWindowsAndShifts(checks, task);
        // Exactly one message is expected: nothing about the removed column's shifts or window
        // operations.
        assertEquals(1, checks.getMessages().size());
        // Windows are numbered from 1 in the messages.
        assertEquals("Window 1 - Does not perform any operations.", checks.getMessages().get(0).details);
    }
}
