/*
 * Serves model-evaluation requests. It writes evaluation metadata back to the evaluation's JSON
 * file and passes drift work to DriftService. It also starts background computations
 * (subpopulation, partial dependence, individual explanations) and reads stored individual
 * explanations. Every computation starter first replaces null parameters with an empty JSON object
 * and checks that its input is usable. Subpopulation goes further: it checks the features, fills
 * in its parameters and checks compatibility. Only then does it hand off to the future service or
 * to PredictionService.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.PredictionPostComputationHandler;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.PredictionIndividualExplanations;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.DriftResult;
import com.daltetra.dip.mec.drift.DriftService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Params;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelEvaluationService {
    @Autowired private FutureService futureService;
    @Autowired private PredictionService predictionService;
    @Autowired private DriftService driftService;

    public AbstractModelEvaluation getModelEvaluation(FullModelEvaluationId fme) throws IOException {
        return fme.getModelEvaluation();
    }

    /**
     * Only analysis-model, saved-model and external evaluations are accepted. A blank new name
     * keeps the stored name, while the description is always overwritten, even with null. The
     * stored name is read before the blank test, so modelParams must already hold a "name". For
     * example, meta.name "  " with a stored name "rf" keeps "rf".
     */
    public void saveModelUserMeta(TabularModelEvaluation me, ModelUserMeta meta) throws IOException {
        // A null model type fails here with NullPointerException instead of reaching the default
        // branch.
        switch (Objects.requireNonNull(me.modelType)) {
            case ANALYSIS_MODEL, SAVED_MODEL, EXTERNAL:
                me.modelParams.addProperty("name", StringUtils.defaultIfBlank(meta.name, me.modelParams.get("name").getAsString()));
                me.modelParams.addProperty("description", meta.description);

                save(me);
                break;
            default:
                throw new NotImplementedException("Unknown model type in evaluation: " + me.modelType);
        }
    }

    public FutureResponse<DriftResult> startDriftComputation(DSSAuthCtx owner, String projectKey, ModelLikeId referenceModelLikeId, ModelLikeId currentModelLikeId, DriftParams params) throws Exception {
        return driftService.startDriftComputation(owner, projectKey, referenceModelLikeId, currentModelLikeId, params);
    }

    public ModelLikeId getReferenceForDrift(ModelLikeId currentId) throws IOException {
        return driftService.getReferenceForDrift(currentId);
    }

    public List<ModelComparisonsService.ComparableModelItem> getCompatibleReferences(String projectKey, ModelLikeId currentId, InfoMessage.@Nullable InfoMessages infoMessages, int maxComparables) throws IOException, DKUSecurityException {
        return driftService.getCompatibleReferences(projectKey, currentId, infoMessages, maxComparables);
    }

    /**
     * Writes the whole evaluation as pretty-printed JSON to the file named by its ref, replacing
     * the earlier contents.
     */
    public void save(AbstractModelEvaluation me) throws IOException {
        JSON.prettyToFile(me, me.ref.getModelEvaluationFile());
    }


    /**
     * A caller-supplied params object is changed in place. The features are checked against the
     * model before they are written into the params. The compatibility check then runs before the
     * work thread is built. If no value is configured, max_modalities is 10.
     */
    public FutureResponse<?> subpopulationComputationStart(DSSAuthCtx user, FullModelEvaluationId fme, List<String> features, JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }

        PredictionService.assertFeaturesInModelPerFeature(fme, features, PredictionPostComputationHandler.PostComputationCommand.MODELLESS_SUBPOPULATION);
        computationParams.add("features_to_compute", JSON.toJsonArray(features));

        Params dipProperties = ApplicationConfigurator.getParams();
        int maxModalities = dipProperties.getIntParam("dku.ml.postTraining.subpopulation.maxModalities", 10);
        computationParams.addProperty("max_modalities", maxModalities);

        PredictionPostComputationHandler.PostComputationCommand.MODELLESS_SUBPOPULATION.checkCompatible(fme);
        PredictionPostComputationHandler.SubpopulationMEWorkThread thread = new PredictionPostComputationHandler.SubpopulationMEWorkThread(user, fme, features, computationParams);
        return futureService.runFuture(thread, 0, thread.getTypeToken());
    }

    public FutureResponse<?> pdpComputationStart(DSSAuthCtx user, FullModelEvaluationId fme, List<String> features, JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        // This checks only that the underlying model reference is non-null. The
        // individual-explanations starter below checks exists() instead.
        if (null == fme.getUnderlyingModel()) {
            throw new CodedException(ModelEvaluationCodes.ERR_SAVED_MODEL_NO_LONGER_AVAILABLE, "Model associate to " + fme.toString() + " not found");
        }

        return predictionService.pdpComputationStart(user, fme, features, computationParams);
    }

    public FutureResponse<?> individualExplanationsComputationStart(DSSAuthCtx user, FullModelEvaluationId fme, JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        // Here fme must yield a non-null model id, because exists() is called on it directly.
        FullModelId fmi = fme.getUnderlyingModel();
        if (!fmi.exists()) {
            throw new CodedException(ModelEvaluationCodes.ERR_SAVED_MODEL_NO_LONGER_AVAILABLE, "Model " + fme.toString() + " not found");
        }

        return predictionService.individualExplanationsComputationStart(user, fme, computationParams);
    }


    /**
     * The model id is rebuilt from the evaluation's project key and the evaluated model's ref and
     * version. A missing model raises an unchecked coded exception here, where the computation
     * starters throw the checked CodedException.
     */
    public PredictionIndividualExplanations getIndividualExplanations(FullModelEvaluationId fme) throws IOException {
        TabularModelEvaluation me = fme.getTabularModelEvaluation();
        TabularModelEvaluation.EvaluatedDSSModel esm = me.getModelParamsAs(TabularModelEvaluation.EvaluatedDSSModel.class);
        FullModelId fmi = new FullModelId(me.ref.getProjectKey(), esm.ref, esm.versionId);
        if (!fmi.exists()) {
            throw new CodedRuntimeException(ModelEvaluationCodes.ERR_SAVED_MODEL_NO_LONGER_AVAILABLE, "Model " + fme + " not found");
        }
        return PredictionResultsReader.getIndividualExplanations(fme);
    }


    private static DKULogger logger = DKULogger.getLogger("dku.services.modelevaluation");

}
