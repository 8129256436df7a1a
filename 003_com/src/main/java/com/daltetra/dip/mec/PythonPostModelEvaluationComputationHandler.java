/*
 * Runs the Python post-computation step for a tabular model evaluation. init loads the underlying
 * model's resolved core params when that model exists, and envName reads the environment from
 * them. prepareParams builds the parameter map from the evaluation, its intrinsic performance, its
 * features and its resolved preprocessing, and fills in missing target and probability-column data
 * along the way. Containers use INHERIT mode, run in the evaluation's main folder, and take their
 * context from the underlying model folder when there is one. abort kills the kernel if one was
 * started.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.PredictionPostComputationHandler;
import com.daltetra.dip.analysis.ml.prediction.PythonPostComputationHandler;
import com.daltetra.dip.analysis.model.prediction.ClassificationModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PythonPostModelEvaluationComputationHandler extends PythonPostComputationHandler {

    /**
     * Set only by init, and only when the underlying model exists. It stays null otherwise, in
     * which case envName returns null.
     */
    private ResolvedClassicalPredictionCoreParams coreParams;

    public PythonPostModelEvaluationComputationHandler(AuthCtx authCtx, String jobId, ModelLikeId mle, PredictionPostComputationHandler.PostComputationCommand computationCommand, JsonObject computationParameters) {
        super(authCtx, jobId, mle, computationCommand, computationParameters);
    }

    @Override
    protected void abort() {
        // The kernel can be null when abort comes before a kernel was started.
        if (kernel != null) {
            kernel.killNoWaitNoException(true);
        }
    }

    @Override
    protected Map<String, Object> prepareParams() throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        // Assumes mle is a FullModelEvaluationId; any other ModelLikeId fails here with a
        // ClassCastException.
        TabularModelEvaluation me = ((FullModelEvaluationId)mle).getTabularModelEvaluation();

        PredictionModelIntrinsicPerf iperf = null;
        // Classification types load ClassificationModelIntrinsicPerf, which the probaAware cast
        // further down depends on. Regression loads the base class. Any other prediction type
        // throws before anything else runs.
        switch (me.predictionType) {
        case BINARY_CLASSIFICATION:
        case MULTICLASS:
            iperf = ((FullModelEvaluationId)mle).getIPerf(ClassificationModelIntrinsicPerf.class);
            break;

        case REGRESSION:
            iperf = ((FullModelEvaluationId)mle).getIPerf(PredictionModelIntrinsicPerf.class);
            break;
        default:
            throw new NotImplementedException("Unknown model type : " + me.modelType);
        }

        ResolvedClassicalPredictionPreprocessingParams rppp = mle.getResolvedClassicalPredictionPreprocessingParams();

        // The target is filled from resolved preprocessing only when it is null or empty. This
        // changes the evaluation object itself, which is then sent as "model_evaluation".
        if (StringUtils.isEmpty(me.targetVariable)) {
            me.targetVariable = rppp.getTarget();
        }

        // For probability-aware saved-model classifiers, probaColumns is replaced by one entry per
        // target remapping, with index mappedValue and column "proba_" plus sourceValue. For
        // example, a mapping of source "yes" to 1 yields (1, "proba_yes").
        if (TabularModelEvaluation.ModelType.SAVED_MODEL == me.modelType) {
            switch (me.predictionType) {
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                if (((ClassificationModelIntrinsicPerf)iperf).probaAware) {
                    me.probaColumns = new ArrayList<>();
                    for (PredictionPreprocessingParams.MappingValue mv: rppp.target_remapping) {
                        me.probaColumns.add(new TabularModelEvaluation.EvaluationModelInfoProba(mv.mappedValue, "proba_" + mv.sourceValue));
                    }
                }
                break;

            case REGRESSION:
                break;
            default:
                throw new IllegalArgumentException("Unknown prediction type: " + me.predictionType);
            }
        }

        params.put("job_id", jobId);
        params.put("model_evaluation", me);
        params.put("features", mle.getFeatures());
        params.put("resolved_preprocessing_params", rppp);
        params.put("iperf", iperf);
        params.put("modelevaluation_folder", mle.getMainFolder().getAbsolutePath());
        // modelRef is set only for saved-model evaluations by setTransientReference, so other
        // model types send a null model folder.
        params.put("model_folder", me.modelRef != null ? me.modelRef.getModelFolder().getAbsolutePath() : null);
        params.put("computation_parameters",  computationParameters);

        return params;
    }

    @Override
    protected File getExecutionDirForContainerExec() {
        return mle.getMainFolder();
    }

    @Override
    protected FullModelId.Type getFMIType() {
        return null;
    }

    @Override
    protected String envName() {
        return coreParams!= null ? coreParams.executionParams.envName : null;
    }

    @Override
    protected ContainerExecRuntimeConfig getContainerConfig() throws IOException, DKUSecurityException {
        ContainerExecSelection containerExecSelection = new ContainerExecSelection();
        // INHERIT mode defers the choice to selectForML_autoTXN, which resolves it from the
        // project key and the evaluation's backend type.
        containerExecSelection.containerMode = ContainerExecSelection.ContainerExecMode.INHERIT;
        return new ContainerExecConfigSelector().selectForML_autoTXN(this.authCtx, mle.getProjectKey(), containerExecSelection, mle.getBackendType());
    }

    @Override
    protected void init() throws IOException {
        // The exists check keeps init from reading core params of a model that is referenced but
        // missing. In that case coreParams stays null.
        if (mle.getUnderlyingModel() != null && mle.getUnderlyingModel().exists()) {
            coreParams = (ResolvedClassicalPredictionCoreParams) mle.getUnderlyingModel().getResolvedCoreParams();
        }
    }

    @Override
    protected File getContextDirForContainerExec() throws IOException {
        // The context dir prefers the underlying model's folder and falls back to the evaluation
        // folder. The execution dir is always the evaluation folder.
        FullModelId underlyingModel = mle.getUnderlyingModel();
        if (underlyingModel != null) {
            return underlyingModel.getModelFolder();
        }
        return mle.getMainFolder();
    }

    private static Logger logger = Logger.getLogger("dku.modelevaluation.postcomputation");
}
