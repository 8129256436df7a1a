/*
 * Post-train computation that retrains a saved version of a doctor model; the constructor rejects
 * any other id. Instead of the parent's full payload, it sends only the model folder and an
 * operation mode derived from the model's split description. When the kernel succeeds, the base
 * class calls postCompute. That hook recomputes and saves metrics, then refreshes the user
 * metadata labels and, for binary classification, the active threshold. Failures in postCompute
 * are logged and never rethrown.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.flow.AbstractPredictionTrainingRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PythonPostTrainRetrainingComputationHandler extends PythonPostTrainComputationHandler {

    public PythonPostTrainRetrainingComputationHandler(AuthCtx authCtx, String jobId, ModelLikeId mle, PostComputationCommand computationCommand,
            JsonObject computationParameters) {
        super(authCtx, jobId, mle, computationCommand, computationParameters);
        // Both conditions must hold. A doctor model of a type other than SAVED, or any model
        // evaluation, is rejected before a kernel exists.
        if (!((mle.getModelLikeType() == ModelLikeId.ModelLikeType.DOCTOR_MODEL && ((FullModelId)mle).type == FullModelId.Type.SAVED))) {
            throw new IllegalArgumentException("Can only run retraining a saved model version of Doctor model, current id is " + mle);
        }
    }

    @Override
    protected Map<String, Object> prepareParams() throws IOException {
        // Built from scratch rather than from the parent's map, so core params, split folders and
        // the job id are not sent.
        Map<String, Object> params = new HashMap<>();
        params.put("exec_folder", mle.getUnderlyingModel().getModelFolder().getAbsolutePath());
        params.put("operation_mode", getOperationMode());
        return params;
    }

    /**
     * Runs only after the kernel's results were awaited successfully and the kernel was not
     * aborted.
     */
    @Override
    public void postCompute() { // To run when retraining succeeds
        try {
            PredictionRecipesService predictionRecipesService = SpringUtils.getBean(PredictionRecipesService.class);
            // Metrics are saved first. If that throws, the user meta update is skipped as well,
            // because both calls share one try block.
            predictionRecipesService.computeAndSaveMetrics(authCtx, (FullModelId) mle);
            updateAndSaveUserMeta();
        } catch (Exception e) {
            // Swallowed, so a post-compute failure never turns a finished retraining into an error
            // from compute().
            logger.warn("Failed to post-compute", e);
        }
    }

    private void updateAndSaveUserMeta() throws IOException {
        FullModelId fmi = (FullModelId) mle;

        ModelUserMeta mum = fmi.getUserMeta();
        // A missing train info throws IllegalStateException, which postCompute catches and logs.
        ModelTrainInfo mti = fmi.getTrainModelInfo().orElseThrow(() -> new IllegalStateException(String.format("Train model info does not exist for saved model %s", fmi)));
        // The model name and the training end time are written into the labels, each call
        // returning the updated labels.
        mum.labels = EvaluationLabelsHelper.setModelNameToLabels(mum.labels, mum.name);
        mum.labels = EvaluationLabelsHelper.setTrainTime(mum.labels, mti.endTime);

        // Set new threshold
        if (fmi.getPredictionType() == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
            // The stored perf is cast to the binary classification type. When no perf exists, the
            // threshold stays unchanged.
            BinaryClassificationModelPerf perf = (BinaryClassificationModelPerf) fmi.getClassicalPredictionPerf().orElse(null);
            if (perf != null) {
                mum.activeClassifierThreshold = perf.usedThreshold;
            }
        }

        // User meta is saved even when the prediction type is not binary classification, since the
        // label changes above always apply.
        fmi.saveUserMeta(mum);
    }

    private AbstractPredictionTrainingRecipePayloadParams.OperationMode getOperationMode() throws IOException {
        SplitDesc splitDesc = ((FullModelId) mle).getSplitDesc();
        // The mode is derived only from the saved model's split description.
        return AbstractPredictionTrainingRecipePayloadParams.OperationMode.fromSplitDesc(splitDesc);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.ml.prediction.posttraining.retraining");
}
