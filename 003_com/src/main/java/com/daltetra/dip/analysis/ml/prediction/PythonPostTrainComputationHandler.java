/*
 * A post-train computation that reads the resolved prediction core params from the underlying
 * model during init. Those params then supply the code env name, drive container selection and go
 * into the payload. The execution and context folders for container runs depend on whether the
 * model-like id is a doctor model or a model evaluation. Evaluations also send the underlying
 * model's training split beside their own split.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PythonPostTrainComputationHandler extends PythonPostComputationHandler {

    /**
     * Null until init() runs; envName, getContainerConfig and prepareParams all read it.
     */
    private ResolvedPredictionCoreParams coreParams;

    public PythonPostTrainComputationHandler(AuthCtx authCtx, String jobId, ModelLikeId mle, PostComputationCommand computationCommand,
            JsonObject computationParameters) {
        super(authCtx, jobId, mle, computationCommand, computationParameters);
    }

    @Override
    protected String envName() {
        return coreParams.executionParams.envName;
    }

    @Override
    protected ContainerExecRuntimeConfig getContainerConfig() throws IOException, DKUSecurityException {
        // Selection uses the project, the params' container selection and the backend type. A null
        // result makes the base class run the kernel locally.
        return new ContainerExecConfigSelector().selectForML_autoTXN(
            authCtx, mle.getProjectKey(), coreParams.executionParams.containerSelection, coreParams.backendType);
    }

    @Override
    protected File getExecutionDirForContainerExec() throws IOException {
        // Only DOCTOR_MODEL and MODEL_EVALUATION are handled. A doctor model is cast to
        // FullModelId so that its preprocessing folder can be used.
        switch(mle.getModelLikeType()) {
        case DOCTOR_MODEL:
            return ((FullModelId) mle).getPreprocessingFolder();
        case MODEL_EVALUATION:
            return mle.getMainFolder();
        }
        // Reached for any other model-like type.
        throw new IllegalArgumentException("Unknown model type: " + mle.getModelLikeType());
    }

    @Override
    protected void init() throws IOException {
        // The cast requires the underlying model's resolved params to be prediction params.
        coreParams = (ResolvedPredictionCoreParams) mle.getUnderlyingModel().getResolvedCoreParams();
    }

    @Override
    protected Map<String, Object> prepareParams() throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("job_id", jobId);
        params.put("split_desc", mle.getSplitDesc());
        params.put("core_params", coreParams);
        params.put("model_folder", mle.getUnderlyingModel().getModelFolder().getAbsolutePath());
        params.put("split_folder", mle.getSplitFolder().getAbsolutePath());
        params.put("fmi", mle.getUnderlyingModel().toString());
        params.put("modellike_folder", mle.getMainFolder().getAbsolutePath());
        params.put("preprocessing_folder", mle.getUnderlyingModel().getPreprocessingFolder().getAbsolutePath());
        params.put("computation_parameters", computationParameters);
        params.put("postcompute_folder", mle.getPostOperationsFolder().getAbsolutePath());

        // For an evaluation, split_desc is the evaluation's own split, while these two entries
        // describe the split the model was trained on.
        if (ModelLikeId.ModelLikeType.MODEL_EVALUATION == mle.getModelLikeType()) {
            params.put("train_split_desc", mle.getUnderlyingModel().getSplitDesc());
            params.put("train_split_folder", mle.getUnderlyingModel().getSplitFolder().getAbsolutePath());
        }
        return params;
    }

    @Override
    protected File getContextDirForContainerExec() throws IOException {
        switch(mle.getModelLikeType()) {
        case DOCTOR_MODEL:
            FullModelId fmi = mle.getUnderlyingModel();
            return MLPaths.getContextDir(fmi);
        case MODEL_EVALUATION:
            return mle.getUnderlyingModel().getMainFolder();
        }
        // This method throws NotImplementedException for unknown types, while the execution-dir
        // method throws IllegalArgumentException.
        throw new NotImplementedException("Unknown model like type");
    }

    @Override
    protected FullModelId.Type getFMIType() throws IOException {
        return mle.getUnderlyingModel().getType();
    }
}
