/*
 * Describes an ensemble prediction algorithm to the modeling pipeline: a constructor flag picks
 * the Python in-memory or MLlib backend, and the train descriptions are built from the names of
 * the member models' own algorithms. The ensemble is never expanded into modeling sets, and
 * parameter validation and MLTask refresh do nothing. Regridding back to pre-train parameters
 * returns a grid-strategy copy, while regridding into an MLTask always throws.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EnsembleMeta extends PredictionAlgorithmMeta {
    /**
     * Fixed at construction; true selects PY_MEMORY and false selects MLLIB in backendType.
     */
    private final boolean isPython;

    public EnsembleMeta(boolean isPython) {
        this.isPython = isPython;
    }

    @Override
    public MLTask.BackendType backendType() {
        return isPython ? MLTask.BackendType.PY_MEMORY : MLTask.BackendType.MLLIB;
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Ensemble";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        ModelTrainInfo.PreSearchDescription d = new ModelTrainInfo.PreSearchDescription(rpmp);

        List<String> algos = new ArrayList<>();
        // Each member is named by delegating to its own algorithm meta, so the list keeps the
        // order of modeling_params.
        for (PreTrainPredictionModelingParams r : rpmp.ensemble_params.modeling_params) {
            algos.add(r.algorithm.meta.generateName(r));
        }

        // The method goes in as a single-value parameter and the member names as a multi-value
        // list.
        return d.withSVParam("method", rpmp.ensemble_params.method.methodName)
                .withMVParam("algorithms", algos);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        ModelTrainInfo.PostSearchDescription d = new ModelTrainInfo.PostSearchDescription();

        List<String> algos = new ArrayList<>();
        for (PreTrainPredictionModelingParams r : before.ensemble_params.modeling_params) {
            algos.add(r.algorithm.meta.generateName(r));
        }

        // Unlike the pre-train description, descBefore and after are unused and the names are
        // joined into one string, so members named A and B give "A,B".
        return d.withSVParam("method", before.ensemble_params.method.methodName)
                .withSVParam("algorithms", StringUtils.join(algos, ","));
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        // no op
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        return new ArrayList<>(); // an ensemble is not expanded
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return true; // an ensemble always has probabilities
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // The optimized parameters are ignored; the result comes only from the parameters used to
        // train.
        return getCopyWithGridStrategy(usedToTrain);
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Error is not a subclass of Exception, so callers catching Exception will not intercept
        // this.
        throw new Error("should not regridify an ensemble");
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // no op
    }
}
