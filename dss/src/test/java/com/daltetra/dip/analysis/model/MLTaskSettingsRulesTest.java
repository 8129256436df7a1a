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
import com.daltetra.dip.utils.JSON;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A visual ML task's settings as the lab reads, checks and expands them before training. */
public class MLTaskSettingsRulesTest {
    @Test
    public void readsAMultiTargetTaskWhoseTargetsComeBeforeItsType() {
        new MultiTargetRegressionPredictionMLTask(); // loads MLTask, which registers the adapter that reads tasks
        MLTask task = JSON.parse("{\"multiTargetVariables\":[\"price\",\"rent\"],\"taskType\":\"PREDICTION\"}", MLTask.class);
        assertInstanceOf(MultiTargetRegressionPredictionMLTask.class, task);
        assertEquals(List.of("price", "rent"), ((MultiTargetRegressionPredictionMLTask) task).multiTargetVariables);
    }

    @Test
    public void aCausalRegressionTrainsItsLightGBMAsARegression() {
        CausalPredictionMLTask task = new CausalPredictionMLTask();
        task.predictionType = PredictionType.CAUSAL_REGRESSION;
        PredictionModelingParams modeling = new PredictionModelingParams(PredictionType.CAUSAL_REGRESSION);
        modeling.lightgbm_regression.enabled = true;
        List<ModelingSet> sets = Algorithm.LIGHTGBM_REGRESSION.meta.expandModeling(modeling, task, 3);
        assertEquals(Algorithm.LIGHTGBM_REGRESSION, ((PreTrainPredictionModelingParams) sets.get(0).modelingParams).algorithm);
    }
}
