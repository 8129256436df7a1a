/*
 * Builds the entries a model comparison can offer, from three kinds of source: trained models in
 * visual analyses, usable versions of prediction saved models, and evaluations (tabular, LLM or
 * agent) held in model evaluation stores. listFilteredComparableItems gathers summaries from each
 * requested source, filters them by task type and by referenced saved model versions, then
 * truncates the result, while comparableItemFromId builds one summary from an id.
 * getComparableItemDetails_NT loads fuller details (metrics, model and data parameters) per id,
 * each in a fresh read transaction. The drift-compatibility rules live on the summary types, where
 * each tabular check builds on the previous one.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.ModelLikeId.ModelLikeType;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.EvaluationMetrics;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.BaseUserMeta;
import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.MetricParams.EvaluationMetric;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerformanceMetrics;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.TabularPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService.DataTypeAndParams;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService.ModelTypeAndParams;
import com.daltetra.dip.mec.ModelComparison.ModelTaskType;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService.AbstractModelEvaluationDetails;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService.AgentEvaluationDetails;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService.LLMModelEvaluationDetails;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService.TabularModelEvaluationDetails;
import com.daltetra.dip.mec.TabularModelEvaluation.EvaluatedDSSModel;
import com.daltetra.dip.mec.TabularModelEvaluation.ModelType;
import com.daltetra.dip.mec.engine.ModelComparisonCodes;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader.fillCausalPerformanceMetrics;
import static com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader.fillClassicalPerformanceMetrics;
import static com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader.fillTimeseriesPerformanceMetrics;
import static com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader.makeModelDetails;
import static com.daltetra.dip.mec.ModelComparison.ModelTaskType.from;
import static com.daltetra.dip.mec.ModelComparisonsService.MELikesSource.FROM_ANALYSIS;
import static com.daltetra.dip.mec.ModelComparisonsService.MELikesSource.FROM_MES;
import static com.daltetra.dip.mec.ModelComparisonsService.MELikesSource.FROM_SAVED_MODELS;

/**
 * Spring-managed service; every collaborator is injected, and each listing step opens its own read
 * transaction through transactionService instead of relying on the caller's.
 */
@Service
public class ModelComparisonsService {

    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private PredictionService predictionService;

    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;

    /**
     * Used to load single evaluations from a store and to build the training-data type and
     * parameters of a model's details.
     */
    @Autowired
    private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    SavedModelsDAO savedModelsDAO;

    @Autowired
    KernelsModelEvaluationStoresService modelEvaluationStoresService;

    /**
     * Shared logger; each per-item failure is logged here so that one unreadable model or
     * evaluation does not abort a whole listing.
     */
    static private DKULogger logger = DKULogger.getLogger("dip.mec");
    /**
     * Origins listFilteredComparableItems may collect from; passing null origins means all three
     * are collected.
     */
    static public enum MELikesSource {FROM_MES, FROM_SAVED_MODELS, FROM_ANALYSIS}

    /**
     * Each concrete summary type is serialized with the type tag listed here; ComparableModelItem,
     * TabularComparableModelItem and GenAiComparableModelEvaluation get no tag of their own.
     */
    @PolyJSON(
            value={
                    @Mapping(type = "SAVED_MODEL_VERSION", value = ComparableSavedModelVersion.class),
                    @Mapping(type = "ANALYSIS_TRAINED_MODEL", value = ComparableAnalysisTrainedModel.class),
                    @Mapping(type = "MODEL_EVALUATION", value = TabularComparableModelEvaluation.class),
                    @Mapping(type = "LLM_MODEL_EVALUATION", value = LLMComparableModelEvaluation.class),
                    @Mapping(type = "AGENT_MODEL_EVALUATION", value = AgentComparableModelEvaluation.class)
            })
    public static abstract class ComparableModelItem {
        // For saved model versions and analysis models this is the model's FullModelId; for
        // evaluations it is the evaluation's own ref.
        public ModelLikeId mli;
        public String displayName;
        // Built from user-meta key/value pairs, dropping any pair whose key or value is null; when
        // a key repeats, the later value wins. A null label list gives an empty map, so this is
        // never null once built here.
        public Map<String, String> labels;
        public ModelTaskType modelTaskType;
        // Evaluation summaries copy the evaluation's creation time; model summaries use the
        // training end time from the model details.
        public long createdOn;
        public boolean isCompatibleReference;
        // Stays true unless a builder overrides it: LLM and agent summaries set false, tabular
        // evaluations copy evaluation.hasModel. With prediction-type filtering on, a non-GenAI
        // item whose flag is false is dropped.
        boolean hasModel = true;


        // The three checks decide whether this item and other can be paired for drift analysis;
        // GenAI evaluations answer false to all of them.
        public abstract boolean canBeUsedToComputeDriftAgainst (ComparableModelItem other);
        public abstract boolean canBeUsedToComputeDataDriftAgainst (ComparableModelItem other);
        public abstract boolean canBeUsedToComputePredictionDriftAgainst (ComparableModelItem other);
    }


    /**
     * Tabular compatibility is layered: data drift needs both items to support drift, prediction
     * drift adds equal task types and equal class sets, and full drift adds equal target-variable
     * lists.
     */
    public static abstract class TabularComparableModelItem extends ComparableModelItem {
        public String targetVariable;
        public List<String> multiTargetVariables;
        public EvaluationMetric evaluationMetric;
        public boolean isPartitioned;
        public boolean isEnsembled;
        /**
         * String form of the backing FullModelId; left null for an evaluation that has no backing
         * model.
         */
        String modelUniqueId;
        /**
         * Compared with Objects.equals, so two items whose classes are both null count as
         * matching.
         */
        Set<String> classes;
        /**
         * Every builder in this class sets this to true, so the data-drift check then reduces to
         * both items being tabular.
         */
        boolean driftSupported;
        /**
         * Copied only from tabular evaluations; model summaries leave it false.
         */
        boolean hasDriftReference;


        @Override
        public boolean canBeUsedToComputeDriftAgainst(ComparableModelItem other) {
            // A GenAI evaluation as the other side is never compatible.
            if (! (other instanceof TabularComparableModelItem otherTabularComparableModelItem)) {
                return false;
            }
            // Compares normalized target lists: a single-target model on "price" and a
            // multi-target model on ["price"] both give ["price"] and match, while ["a","b"] and
            // ["b","a"] differ because list order counts.
            return canBeUsedToComputePredictionDriftAgainst(other) && Objects.equals(getTargetVariablesForCompatibility(), otherTabularComparableModelItem.getTargetVariablesForCompatibility());
        }

        @Override
        public boolean canBeUsedToComputeDataDriftAgainst(ComparableModelItem other) {
            if (! (other instanceof TabularComparableModelItem otherTabularComparableModelItem)) {
                return false;
            }
            // Only the driftSupported flags of both sides are consulted here; task type and
            // targets are left to the stricter checks.
            return this.driftSupported && otherTabularComparableModelItem.driftSupported;
        }

        /**
         * Return a list of target variables to be used for computing compatibility between two models for drift detection.
         * For single target models, return the target variables as a one element list.
         * @return list of target variables
         */
        private List<String> getTargetVariablesForCompatibility() {
            // A multi-target list wins when present; otherwise the single target is wrapped in a
            // one-element list, or an empty list when there is no target at all.
            return this.multiTargetVariables == null ?
                    (this.targetVariable == null ? List.of() : List.of(this.targetVariable))
                    : this.multiTargetVariables;
        }

        @Override
        public boolean canBeUsedToComputePredictionDriftAgainst(ComparableModelItem other) {
            if (! (other instanceof TabularComparableModelItem otherTabularComparableModelItem)) {
                return false;
            }
            // Data-drift compatibility must hold first; then task types and class sets are
            // compared, each null-tolerant through Objects.equals.
            return canBeUsedToComputeDataDriftAgainst(other)
                    && Objects.equals(modelTaskType, other.modelTaskType)
                    && Objects.equals(classes, otherTabularComparableModelItem.classes);
        }
    }

    /**
     * Summary of a saved model version; savedModelName has the form "<display name> (<saved model
     * id>)".
     */
    static class ComparableSavedModelVersion extends TabularComparableModelItem {
        public String savedModelName;
        public String savedModelVersionName;
        public boolean isActive;
    }

    /**
     * Summary of a model trained inside a visual analysis ML task.
     */
    static class ComparableAnalysisTrainedModel extends TabularComparableModelItem {
        public MLTaskLoc mlTaskLoc;
        public String analysisName;
        public String mlTaskName;
        public String modelName;
    }

    /**
     * Summary of a tabular evaluation; evaluatedSavedModelVersion is the backing model id and
     * drives the saved-version filter.
     */
    static class TabularComparableModelEvaluation extends TabularComparableModelItem {
        public String storeName;
        public String evaluationName;
        public FullModelId evaluatedSavedModelVersion;
        public ModelType modelType;
    }

    /**
     * Summary shared by LLM and agent evaluations; it only records column names, and every drift
     * check returns false, so it never pairs for drift even with another GenAI item.
     */
    static class GenAiComparableModelEvaluation extends ComparableModelItem {
        public String storeName;
        public String evaluationName;
        public @NonNull String inputColumnName;
        public @Nullable String outputColumnName;
        public @Nullable String groundTruthColumnName;

        @Override
        public boolean canBeUsedToComputeDriftAgainst (ComparableModelItem other) {
            return false;
        }

        @Override
        public boolean canBeUsedToComputeDataDriftAgainst (ComparableModelItem other) {
            return false;
        }

        @Override
        public boolean canBeUsedToComputePredictionDriftAgainst (ComparableModelItem other) {
            return false;
        }
    }

    static class LLMComparableModelEvaluation extends GenAiComparableModelEvaluation {
        public @Nullable String contextColumnName;
    }

    static class AgentComparableModelEvaluation extends GenAiComparableModelEvaluation {
        public @Nullable String referenceToolCallsColumnName;
        public @Nullable String actualToolCallsColumnName;
        public @Nullable String conversationIdColumnName;
        public @Nullable String conversationSortingKeyColumnName;
        /**
         * The conversation id and sorting-key columns are copied only when this is true; otherwise
         * they stay null.
         */
        public boolean hasConversations = false;
    }


    /**
     * Collection order is analysis models, then saved model versions, then evaluations, and
     * truncation keeps the first maxComparables in that order; maxComparables of zero or less
     * disables truncation. A non-null versions list keeps only items tied to those saved model
     * versions, which always excludes analysis models and GenAI evaluations.
     */
    public List<ComparableModelItem> listFilteredComparableItems(String projectKey, @Nullable List<MELikesSource> origins, @Nullable ModelTaskType modelTaskType, boolean filterOnPredictionType, @Nullable List<String> versions, @Nullable InfoMessages messages, int maxComparables) throws IOException {
        final List<ComparableModelItem> models = new ArrayList<>();

        //Collection

        if (origins == null || origins.contains(FROM_ANALYSIS)) {
            models.addAll(listComparableTM(projectKey));
        }
        if (origins == null || origins.contains(FROM_SAVED_MODELS)) {
            models.addAll(listComparableSMV(projectKey));
        }
        if (origins == null || origins.contains(FROM_MES)) {
            models.addAll(listComparableME(projectKey));
        }

        //Filtering
        List<ComparableModelItem> res = models.stream()
                .filter(comparable -> !filterOnPredictionType || ((comparable instanceof GenAiComparableModelEvaluation || comparable.hasModel) && comparable.modelTaskType == modelTaskType))
                .filter(comparable -> versions == null || isReferencingSMVs(comparable, versions))
                .collect(Collectors.toList());

        // For example 130 surviving items with maxComparables 100 adds one warning (when messages
        // is given) and returns items 0 to 99.
        if (maxComparables > 0 && res.size() > maxComparables) {
            if (null != messages) {
                messages.withWarningV(ModelComparisonCodes.WARN_TRUNCATED_COMPARABLE_LIST, "Too many comparables (%d) found. The list was truncated to the %d first items.",
                        res.size(), maxComparables);
            }
            // subList returns a view backed by the filtered list rather than a new list.
            res = res.subList(0, maxComparables);
        }

        return res;
    }

    /**
     * Matches by string form: a tabular evaluation on its backing model id, a saved model version
     * on its own id; analysis models, GenAI items and evaluations with no backing model never
     * match.
     */
    private static boolean isReferencingSMVs(ComparableModelItem comparable, List<String> versions) {
        if (comparable instanceof TabularComparableModelEvaluation tabularComparableModelEvaluation &&
                tabularComparableModelEvaluation.evaluatedSavedModelVersion != null) {
            return versions.contains(tabularComparableModelEvaluation.evaluatedSavedModelVersion.toString());
        } else if (comparable instanceof ComparableSavedModelVersion comparableSavedModelVersion) {
            return versions.contains(comparableSavedModelVersion.mli.toString());
        } else {
            return false;
        }
    }

    //Comparable constructors from ModelEvaluations logics
    private  ComparableModelItem comparableItemFromME(ModelEvaluationStore mes, AbstractModelEvaluation evaluation) throws IOException {
        if (evaluation.isTabular()) {
            return comparableItemFromTabularME(mes, (TabularModelEvaluation) evaluation);
        } else if (evaluation.isLLM()) {
            return comparableItemFromLlmME(mes, (LLMModelEvaluation) evaluation);
        } else if (evaluation.isAgent()) {
            return comparableItemFromAgentME(mes, (AgentModelEvaluation) evaluation);
        } else {
            throw new IllegalArgumentException("Only Tabular and LLM Model Evaluations can be used for comparisons.");
        }
    }

    /**
     * Copies the evaluation's metric, targets, classes and drift flags into a tabular summary;
     * partitioning and ensembling are read only for evaluations of a saved model and otherwise
     * stay false.
     */
    private TabularComparableModelEvaluation comparableItemFromTabularME(ModelEvaluationStore mes, TabularModelEvaluation evaluation) throws IOException {
        TabularComparableModelEvaluation cm = new TabularComparableModelEvaluation();
        cm.evaluationMetric = evaluation.metricParams.evaluationMetric;
        cm.evaluatedSavedModelVersion = evaluation.getBackingFullModelId();
        List<SimpleKeyValue> meLabels = evaluation.userMeta.labels;
        // With labels [(k,"a"),(k,"b")] the merge function keeps the second value, giving {k:"b"}.
        if (null != meLabels) {
            cm.labels = meLabels.stream()
                    .filter(s -> s.key != null && s.value != null)
                    .collect(Collectors.toMap(s -> s.key, s -> s.value, (key1, key2) -> key2));
        } else {
            cm.labels = new HashMap<>();
        }
        cm.modelTaskType = from(evaluation.predictionType);
        cm.targetVariable = evaluation.targetVariable;
        cm.multiTargetVariables = evaluation.multiTargetVariables;
        cm.mli = evaluation.ref;
        // Store label has the form "<store name> (<store id>)", e.g. store "Prod" with id "x1"
        // gives "Prod (x1)".
        cm.storeName = mes.name + " (" + mes.id + ")";
        cm.evaluationName = evaluation.userMeta.name;
        // The model parameters are read as EvaluatedDSSModel only for the SAVED_MODEL type, where
        // that shape applies.
        if (ModelType.SAVED_MODEL == evaluation.modelType) {
            cm.isPartitioned = evaluation.getModelParamsAs(EvaluatedDSSModel.class).isPartitioned;
            cm.isEnsembled = evaluation.getModelParamsAs(EvaluatedDSSModel.class).isEnsembled;
        }
        cm.classes = evaluation.ref.getClasses();
        cm.createdOn = evaluation.created;
        cm.driftSupported = true;
        cm.hasDriftReference = evaluation.hasDriftReference;
        // The backing model id may be null, in which case modelUniqueId stays unset.
        FullModelId backingModel = evaluation.getBackingFullModelId();
        if (backingModel != null) {
            cm.modelUniqueId = backingModel.toString();
        }
        cm.displayName = cm.evaluationName;
        cm.modelType = evaluation.modelType;
        cm.hasModel = evaluation.hasModel;
        return cm;
    }

    /**
     * Builds an LLM summary: task type fixed to LLM, no model, no targets or classes, plus the
     * evaluation's column names including the context column.
     */
    private LLMComparableModelEvaluation comparableItemFromLlmME(ModelEvaluationStore mes, LLMModelEvaluation evaluation) throws IOException {
        LLMComparableModelEvaluation cm = new LLMComparableModelEvaluation();
        List<SimpleKeyValue> meLabels = evaluation.userMeta.labels;
        if (null != meLabels) {
            cm.labels = meLabels.stream()
                    .filter(s -> s.key != null && s.value != null)
                    .collect(Collectors.toMap(s -> s.key, s -> s.value, (key1, key2) -> key2));
        } else {
            cm.labels = new HashMap<>();
        }
        cm.modelTaskType = ModelTaskType.LLM;
        cm.mli = evaluation.ref;
        cm.storeName = mes.name + " (" + mes.id + ")";
        cm.evaluationName = evaluation.userMeta.name;
        cm.createdOn = evaluation.created;
        cm.displayName = cm.evaluationName;
        cm.hasModel = false;
        cm.inputColumnName = evaluation.inputColumnName;
        cm.outputColumnName = evaluation.outputColumnName;
        cm.groundTruthColumnName = evaluation.groundTruthColumnName;
        cm.contextColumnName = evaluation.contextColumnName;
        return cm;
    }

    /**
     * Builds an agent summary: task type fixed to AGENT, no model, plus input, output,
     * ground-truth and tool-call columns.
     */
    private AgentComparableModelEvaluation comparableItemFromAgentME(ModelEvaluationStore mes, AgentModelEvaluation evaluation) throws IOException {
        AgentComparableModelEvaluation cm = new AgentComparableModelEvaluation();
        List<SimpleKeyValue> meLabels = evaluation.userMeta.labels;
        if (null != meLabels) {
            cm.labels = meLabels.stream()
                    .filter(s -> s.key != null && s.value != null)
                    .collect(Collectors.toMap(s -> s.key, s -> s.value, (key1, key2) -> key2));
        } else {
            cm.labels = new HashMap<>();
        }
        cm.modelTaskType = ModelTaskType.AGENT;
        cm.mli = evaluation.ref;
        cm.storeName = mes.name + " (" + mes.id + ")";
        cm.evaluationName = evaluation.userMeta.name;
        cm.createdOn = evaluation.created;
        cm.displayName = cm.evaluationName;
        cm.hasModel = false;
        cm.inputColumnName = evaluation.inputColumnName;
        cm.outputColumnName = evaluation.outputColumnName;
        cm.groundTruthColumnName = evaluation.groundTruthColumnName;
        cm.actualToolCallsColumnName = evaluation.actualToolCallsColumnName;
        cm.referenceToolCallsColumnName = evaluation.referenceToolCallsColumnName;
        cm.hasConversations = evaluation.hasConversations;
        // Conversation columns are taken only for evaluations that have conversations.
        if (evaluation.hasConversations) {
            cm.conversationIdColumnName = evaluation.conversationIdColumnName;
            cm.conversationSortingKeyColumnName = evaluation.conversationSortingKeyColumnName;
        }
        return cm;
    }

    /**
     * Lists stores in one read transaction, then run ids per store, then loads each evaluation in
     * its own read transaction. A store whose runs cannot be listed is skipped and an evaluation
     * that fails to load is logged and left out, so the result can be partial but the call does
     * not fail for them.
     */
    private List<ComparableModelItem> listComparableME(String projectKey) throws IOException {
        List<ComparableModelItem> ret = new ArrayList<>();
        List<ModelEvaluationStore> listMES;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            listMES = modelEvaluationStoresCRUDService.list(projectKey);
        }
        for (ModelEvaluationStore mes : listMES) {
            List<String> evaluationIds;
            try {
                evaluationIds = modelEvaluationStoresCRUDService.listRunIds(mes);
            } catch (Exception e) {
                logger.error("Could not list model evaluations in " + mes.getFullName(), e);
                continue;
            }
            for (String currentModelEvaluationId : evaluationIds) {
                try (Transaction t = transactionService.retrieveOrBeginRead()){
                    AbstractModelEvaluation currentModelEvaluation = kernelsModelEvaluationStoresService.getEvaluation(mes, currentModelEvaluationId);
                    ret.add(comparableItemFromME(mes, currentModelEvaluation));
                } catch (Exception e) {
                    logger.error("Could not get info for model evaluation " + currentModelEvaluationId, e);
                }
            }
        }
        return ret;
    }

    /**
     * Builds one summary from an id. Evaluations are looked up by store (project key and store id)
     * plus evaluation id; analysis models must have finished training; saved model versions are
     * built from their saved model. Any other model-like type, or a model id of another kind, ends
     * at the "Unsupported model type" exception.
     */
    public ComparableModelItem comparableItemFromId (ModelLikeId mli) throws Exception {
        switch (mli.getModelLikeType()) {
            case MODEL_EVALUATION -> {
                // The MODEL_EVALUATION type implies the id is a FullModelEvaluationId, so the cast
                // carries its evaluationId.
                FullModelEvaluationId mei = (FullModelEvaluationId) mli;
                try (Transaction t = transactionService.retrieveOrBeginRead()){
                    ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatory(mli.getProjectKey(), mli.getId());
                    AbstractModelEvaluation currentModelEvaluation = kernelsModelEvaluationStoresService.getEvaluation(mes, mei.evaluationId);
                    return comparableItemFromME(mes, currentModelEvaluation);
                }
            }
            case DOCTOR_MODEL -> {
                FullModelId fmi = (FullModelId) mli;
                if (fmi.type == FullModelId.Type.ANALYSIS) {
                    AnalysisCoreParams acp;
                    MLTask mlTask;
                    try (Transaction t = transactionService.retrieveOrBeginRead()) {
                        acp = analysisCRUDService.getCoreMandatory(fmi.getProjectKey(), fmi.getTaskLoc().analysisId);
                        mlTask = analysisCRUDService.getMLTask(fmi.getTaskLoc());
                    }
                    // Model details are read after the transaction closes, only the analysis and
                    // ML task lookups run inside it.
                    var modelDetails = makeModelDetails(fmi);
                    // Only models whose training state is DONE are comparable; any other state
                    // throws.
                    if (modelDetails.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE) {
                        throw new RuntimeException("Model training is not done");
                    }
                    return comparableItemFromTM(mlTask, acp, fmi, modelDetails);
                } else if (fmi.type == FullModelId.Type.SAVED) {
                    SavedModel sm;
                    try (Transaction t = transactionService.retrieveOrBeginRead()){
                        sm = savedModelsCRUDService.getMandatory(mli.getProjectKey(), mli.getId());
                    }
                    return comparableItemFromSMV(sm, fmi);
                }
            }
        }

        throw new RuntimeException("Unsupported model type");
    }


    //Comparable constructors from SavedModel logics
    private ComparableSavedModelVersion comparableItemFromSMV(SavedModel sm, FullModelId versionFmi) throws IOException {
        ComparableSavedModelVersion cm = new ComparableSavedModelVersion();

        ModelUserMeta userMeta;
        if (versionFmi.hasReadableModelFile("user_meta.json")) {
            userMeta  = versionFmi.getUserMeta();
        } else {
            logger.debugV("Saved model version %s has no user_meta.json", versionFmi.toString());
            userMeta = new ModelUserMeta(); // allow skipping
        }
        List<SimpleKeyValue> modelLabels = userMeta.labels;
        if (null != modelLabels) {
            cm.labels = modelLabels.stream().filter(s -> s.key != null && s.value != null).collect(Collectors.toMap(s -> s.key, s -> s.value, (key1, key2) -> key2));
        } else {
            cm.labels = new HashMap<>();
        }

        PredictionModelDetails modelDetails = makeModelDetails(versionFmi);
        // Fills task type, targets, metric, classes and drift flags; unsupported details types
        // throw IOException here.
        fillTabularComparableModelItemFromModelDetails(cm, versionFmi, modelDetails);

        cm.savedModelName = sm.getDisplayName() + " (" + versionFmi.getId() + ")";
        cm.savedModelVersionName = userMeta.name;
        cm.mli = versionFmi;
        // Objects.equals tolerates a saved model with no active version, which then makes no
        // version active.
        cm.isActive = Objects.equals(versionFmi.getSavedModelVersionID(), sm.activeVersion);
        // For example a version named "v3" that is active displays as "v3 (active version)".
        cm.displayName = cm.savedModelVersionName  + (cm.isActive ? " (active version)" : "");


        return cm;
    }

    /**
     * Lists saved models in one read transaction, keeps prediction saved models, and turns each
     * usable, comparable version into a summary; the per-version reads run after that transaction
     * has closed. A failing version or a failing saved model is logged and contributes nothing.
     */
    private List<ComparableModelItem> listComparableSMV(String projectKey) throws IOException {

        final List<SavedModel> listSavedModels;
        try (var t = transactionService.retrieveOrBeginRead()) {
            listSavedModels = savedModelsCRUDService.list(projectKey);
        }

        return listSavedModels.stream()
                .filter(sm -> sm.getType() == MLTask.MLTaskType.PREDICTION)
                .flatMap(sm -> {
                    try {
                        return predictionSMMgmtService.listUsableVersions(sm).stream()
                                .filter(ModelComparisonsService::isComparableModel)
                                .flatMap(versionFmi -> {
                                    try {
                                        // Stays null when the version has no resolved core params;
                                        // instanceof is then false for all four types, so only an
                                        // external MLflow version can still be admitted.
                                        ResolvedCoreParams coreParams = null;
                                        if (versionFmi.hasResolvedCoreParams()) {
                                            coreParams = versionFmi.getResolvedCoreParams();
                                        }
                                        if (coreParams instanceof ResolvedClassicalPredictionCoreParams
                                                || coreParams instanceof  ResolvedMultiTargetPredictionCoreParams
                                                || coreParams instanceof ResolvedTimeseriesForecastingCoreParams
                                                || coreParams instanceof ResolvedCausalPredictionCoreParams
                                                || versionFmi.isExternalMLflowModelVersion()
                                        ) {
                                            return Stream.of(comparableItemFromSMV(sm, versionFmi));
                                        }
                                        return Stream.empty();
                                    } catch (Exception e) {
                                        logger.error("Could not read saved model version " + versionFmi, e);
                                        return Stream.empty();
                                    }
                                });
                    } catch (Exception e) {
                        logger.error("Error processing saved model " + sm.getFullId(), e);
                        return Stream.empty();
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * A model is comparable when its prediction type is one of the seven listed regression,
     * classification, forecast or causal types; any error while reading the type is logged and
     * treated as not comparable.
     */
    static boolean isComparableModel(final FullModelId versionFmi) {
        try {
            final PredictionType predictionType = versionFmi.getPredictionType();
            return predictionType == PredictionType.REGRESSION
                    || predictionType == PredictionType.MULTI_TARGET_REGRESSION
                    || predictionType == PredictionType.BINARY_CLASSIFICATION
                    || predictionType == PredictionType.MULTICLASS
                    || predictionType == PredictionType.TIMESERIES_FORECAST
                    || predictionType == PredictionType.CAUSAL_REGRESSION
                    || predictionType == PredictionType.CAUSAL_BINARY_CLASSIFICATION;
        } catch (Exception e) {
            logger.error("Error getting prediction type of " + versionFmi, e);
            return false;
        }
    }

    /**
     * Fills the fields common to saved-version and analysis summaries from model details:
     * multi-target details set the target list and never count as ensembled, single-target details
     * set the target and count as ensembled when ensemble parameters exist. Any other details
     * class throws IOException, which the listing callers catch and log.
     */
    private void fillTabularComparableModelItemFromModelDetails(TabularComparableModelItem cm, FullModelId fullModelId, PredictionModelDetails modelDetails) throws IOException {
        if (modelDetails instanceof MultiTargetRegressionModelDetails multiTargetModelDetails) {
            ResolvedMultiTargetPredictionCoreParams coreParams = multiTargetModelDetails.getCoreParams();
            cm.evaluationMetric = multiTargetModelDetails.modeling.metrics.evaluationMetric;
            cm.modelTaskType = ModelTaskType.from(coreParams.prediction_type);
            cm.multiTargetVariables = coreParams.multi_target_variables;
            cm.isPartitioned = coreParams.isPartitioned();
            cm.isEnsembled = false;
        } else if (modelDetails instanceof TabularPredictionModelDetails tabularModelDetails) {
            ResolvedSingleTargetPredictionCoreParams coreParams = tabularModelDetails.getCoreParams();
            cm.evaluationMetric = tabularModelDetails.modeling.metrics.evaluationMetric;
            cm.modelTaskType = ModelTaskType.from(coreParams.prediction_type);
            cm.targetVariable = coreParams.target_variable;
            cm.isPartitioned = coreParams.isPartitioned();
            cm.isEnsembled = null != tabularModelDetails.modeling.ensemble_params;
        } else {
            throw new IOException("Unsupported model details type for model comparison: " + modelDetails.getClass().getName());
        }
        // Creation time for models is the training end time.
        cm.createdOn = modelDetails.trainInfo.endTime;
        cm.classes = fullModelId.getClasses();
        cm.driftSupported = true;
        cm.modelUniqueId = fullModelId.toString();
    }

    //Comparable constructors from MLTask logics
    private ComparableAnalysisTrainedModel comparableItemFromTM(MLTask mlTask, AnalysisCoreParams acp, FullModelId fullModelId, PredictionModelDetails modelDetails) throws Exception {
        ComparableAnalysisTrainedModel cm = new ComparableAnalysisTrainedModel();
        List<SimpleKeyValue> modelLabels = modelDetails.userMeta.labels;
        if (null != modelLabels) {
            cm.labels = modelLabels.stream().filter(s -> s.key != null && s.value != null).collect(Collectors.toMap(s -> s.key, s -> s.value, (key1, key2) -> key2));
        } else {
            cm.labels = new HashMap<>();
        }

        fillTabularComparableModelItemFromModelDetails(cm, fullModelId, modelDetails);

        cm.mli = fullModelId;
        cm.analysisName = acp.name + "(" + fullModelId.getTaskLoc().analysisId + ")";
        cm.mlTaskName = mlTask.name;
        cm.modelName = modelDetails.userMeta.name;
        cm.displayName = cm.modelName;
        return cm;
    }

    /**
     * Walks analyses, their prediction ML tasks and each task's model ids, each level in its own
     * read transaction. A failing model is logged and skipped; a failure while listing an
     * analysis's tasks skips the rest of that analysis.
     */
    private List<ComparableModelItem> listComparableTM(String projectKey) throws IOException {
        List<ComparableModelItem> ret = new ArrayList<>();

        List<AnalysisCoreParams> listAnalysisCoreParams;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            listAnalysisCoreParams = analysisCRUDService.listCoreUnsafe(projectKey, null);
        }

        for (AnalysisCoreParams acp : listAnalysisCoreParams) {
            try {
                List<MLTask> listMLTasks;
                try (Transaction t = transactionService.retrieveOrBeginRead()){
                    listMLTasks = analysisCRUDService.listRawMLTasks(acp.projectKey, acp.id);
                }
                for (MLTask mlTask : listMLTasks.stream().filter(mlTask1 -> mlTask1.taskType == MLTask.MLTaskType.PREDICTION).collect(Collectors.toList())) {
                    try (Transaction t = transactionService.retrieveOrBeginRead()){
                        MLTaskLoc mlTaskLoc = new MLTaskLoc(acp.projectKey, acp.id, mlTask.id);
                        for (FullModelId fullModelId : predictionService.listTaskModelIds(mlTaskLoc)) {
                            try {
                                // Partition models are skipped, so a partitioned model is
                                // represented only by its overall model.
                                if (! isComparableModel(fullModelId) || fullModelId.isModelPartition())
                                    continue;
                                PredictionModelDetails modelDetails = makeModelDetails(fullModelId);
                                // Models not yet trained to DONE are silently left out.
                                if (modelDetails.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE)
                                    continue;
                                ret.add(comparableItemFromTM(mlTask, acp, fullModelId, modelDetails));
                            } catch (Exception e) {
                                logger.error("Could not load trained model " + fullModelId, e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Could not list ML tasks for analysis " + acp.projectKey + "." + acp.id, e);
            }
        }

        return ret;
    }

    /**
     * Detailed view of one comparable item; ref, metrics and task type are fixed by the
     * constructor, while metadata and data parameters are filled by each subclass.
     */
    public static abstract class AbstractComparableItemDetails {
        public BaseUserMeta userMeta;
        public final ModelLikeId ref;
        public ModelLikeId.ModelLikeType modelLikeType;
        public AbstractModelEvaluation.DataType dataType;
        public JsonObject dataParams;
        public final EvaluationMetrics metrics;
        public final ModelTaskType modelTaskType;

        AbstractComparableItemDetails(ModelLikeId ref, EvaluationMetrics metrics, ModelTaskType modelTaskType) {
            this.ref = ref;
            this.metrics = metrics;
            this.modelTaskType = modelTaskType;
        }
    }

    /**
     * Tabular details come either from a model (typed DOCTOR_MODEL) or from a tabular evaluation
     * (typed MODEL_EVALUATION); only the evaluation path fills dataType and dataParams.
     */
    public static class TabularComparableItemDetails extends AbstractComparableItemDetails{
        public final MetricParams metricParams;
        public final PredictionModelDetails details;
        public final TabularModelEvaluation.ModelType modelType;
        public final JsonObject modelParams;
        public AbstractModelEvaluation.DataType trainDataType;
        public JsonObject trainDataParams;


        /**
         * Model path: metric parameters come from the model details, model type and parameters
         * from modelTypeAndParams, and the training-data fields stay null when
         * trainDataTypeAndParams is null.
         */
        TabularComparableItemDetails(PredictionModelDetails details, ModelLikeId ref, ModelTypeAndParams modelTypeAndParams,
                                     DataTypeAndParams trainDataTypeAndParams, PredictionModelPerformanceMetrics metrics, PredictionType predictionType) {
            super(ref, metrics, from(predictionType));
            modelLikeType = ModelLikeType.DOCTOR_MODEL;
            this.details = details;
            this.userMeta = details.userMeta;
            this.metricParams = details.getMetricParams();

            this.modelType = modelTypeAndParams.type;
            this.modelParams = modelTypeAndParams.params;
            if (null != trainDataTypeAndParams) {
                this.trainDataType = trainDataTypeAndParams.type;
                this.trainDataParams = trainDataTypeAndParams.params;
            }
        }

        /**
         * Evaluation path: metrics, model and both train and evaluated data settings are all
         * copied from the stored evaluation.
         */
        TabularComparableItemDetails(TabularModelEvaluationDetails evaluationFullInfo, ModelLikeId ref) {
            super(ref, evaluationFullInfo.metrics, from(evaluationFullInfo.getModelEvaluation().predictionType));
            TabularModelEvaluation tabularModelEvaluation = evaluationFullInfo.getModelEvaluation();
            this.modelLikeType = ModelLikeType.MODEL_EVALUATION;
            this.details = evaluationFullInfo.details;
            this.metricParams = tabularModelEvaluation.metricParams;
            this.userMeta = tabularModelEvaluation.userMeta;
            this.trainDataType = tabularModelEvaluation.trainDataType;
            this.trainDataParams = tabularModelEvaluation.trainDataParams;
            this.dataType = tabularModelEvaluation.dataType;
            this.dataParams = tabularModelEvaluation.dataParams;
            this.modelType = tabularModelEvaluation.modelType;
            this.modelParams = tabularModelEvaluation.modelParams;
        }

    }

    /**
     * LLM evaluation details, adding the evaluation's custom metrics and traits.
     */
    public static class LLMComparableItemDetails extends AbstractComparableItemDetails {
        List<GenAiCustomEvaluationMetric> customMetrics;
        List<CustomEvaluationTrait> customTraits;

        LLMComparableItemDetails(LLMModelEvaluationDetails evaluationFullInfo, ModelLikeId ref) {
            super(ref, evaluationFullInfo.metrics, ModelTaskType.LLM);
            LLMModelEvaluation llmModelEvaluation = (LLMModelEvaluation) evaluationFullInfo.evaluation;
            this.modelLikeType = ModelLikeType.MODEL_EVALUATION;
            this.customMetrics = llmModelEvaluation.customMetrics;
            this.customTraits = llmModelEvaluation.customTraits;
            this.userMeta = llmModelEvaluation.userMeta;
            this.dataType = llmModelEvaluation.dataType;
            this.dataParams = llmModelEvaluation.dataParams;
        }

    }

    /**
     * Agent evaluation details, keeping per-row and per-conversation custom metrics and traits
     * separately along with the input format.
     */
    public static class AgentComparableItemDetails extends AbstractComparableItemDetails {
        List<GenAiCustomEvaluationMetric> customMetrics;
        List<GenAiCustomEvaluationMetric> customConversationMetrics;
        List<CustomEvaluationTrait> customTraits;
        List<CustomEvaluationTrait> customConversationTraits;
        GenAiEvalInputFormat inputFormat;

        AgentComparableItemDetails(AgentEvaluationDetails evaluationFullInfo, ModelLikeId ref) {
            super(ref, evaluationFullInfo.metrics, ModelTaskType.AGENT);
            AgentModelEvaluation agentModelEvaluation = (AgentModelEvaluation) evaluationFullInfo.evaluation;
            this.modelLikeType = ModelLikeType.MODEL_EVALUATION;
            this.customMetrics = agentModelEvaluation.customMetrics;
            this.customConversationMetrics = agentModelEvaluation.customConversationMetrics;
            this.customTraits = agentModelEvaluation.customTraits;
            this.customConversationTraits = agentModelEvaluation.customConversationTraits;
            this.inputFormat = agentModelEvaluation.inputFormat;
            this.userMeta = agentModelEvaluation.userMeta;
            this.dataType = agentModelEvaluation.dataType;
            this.dataParams = agentModelEvaluation.dataParams;
        }

    }

    /**
     * Must be called with no transaction attached, since each id gets a fresh read transaction
     * from beginRead. The result keeps the input's size and order: an id that fails yields a null
     * entry, e.g. ids [A, B, C] with B failing give [details A, null, details C].
     */
    public List<AbstractComparableItemDetails> getComparableItemDetails_NT(List<ModelLikeId> modelLikeIds) {
        TransactionContext.assertNoAttachedTransaction();

        List<AbstractComparableItemDetails> ret = new ArrayList<>();

        for(ModelLikeId modelLikeId : modelLikeIds) {
            try(Transaction t = transactionService.beginRead()) {
                if(modelLikeId instanceof FullModelId fmi) {
                    // Non-comparable prediction types throw here and end up as a null entry
                    // through the catch below.
                    if (!isComparableModel(fmi)) {
                        throw new IllegalArgumentException("Unsupported prediction type for model comparison: " + fmi.getPredictionType());
                    }
                    PredictionModelDetails modelDetails = makeModelDetails(fmi);
                    ModelTypeAndParams modelTypeAndParams;
                    // Saved versions build model type and parameters from their saved model, read
                    // with the saved model's own project key; analysis models use the static
                    // variant; any other id type throws.
                    switch (fmi.getType()) {
                        case SAVED:
                            SavedModel sm = savedModelsDAO.getMandatory(fmi.getSavedModelProjectKey(), fmi.getSavedModelID());
                            modelTypeAndParams = modelEvaluationStoresService.makeModelTypeAndParams(fmi.getProjectKey(), sm, fmi, modelDetails.trainInfo);
                            break;
                        case ANALYSIS:
                            modelTypeAndParams = KernelsModelEvaluationStoresService.makeModelTypeAndParams(fmi.getProjectKey(), fmi, modelDetails.trainInfo);
                            break;
                        default:
                            throw new NotImplementedException("Unhandled full model id type: " + fmi.getType());
                    }

                    SplitDesc splitDesc = ResultsReaderBase.readSplitDesc(fmi);
                    // The split description gives the training data settings; the saved-model
                    // origin id is passed only when the details record one.
                    DataTypeAndParams trainDataTypeAndParams = kernelsModelEvaluationStoresService.makeTrainDataTypeAndParams(splitDesc, modelDetails.smOrigin == null ? null : modelDetails.smOrigin.fullModelId);
                    PredictionModelPerformanceMetrics metrics = new PredictionModelPerformanceMetrics();
                    final TabularComparableItemDetails comparableItem;
                    ResolvedPredictionCoreParams rpcp = (ResolvedPredictionCoreParams) modelDetails.getCoreParams();



                    // Each prediction-type branch casts the details to the class it needs and
                    // fills metrics with the matching filler; an unknown type throws and becomes a
                    // null entry.
                    if (PredictionType.TIMESERIES_FORECAST.equals(rpcp.prediction_type)) {
                        TabularPredictionModelDetails details = (TabularPredictionModelDetails) modelDetails;
                        fillTimeseriesPerformanceMetrics(metrics, (TimeseriesForecastingModelPerf) details.getPerf());
                        comparableItem = new TabularComparableItemDetails(details, modelLikeId, modelTypeAndParams, trainDataTypeAndParams, metrics, details.getCoreParams().prediction_type);
                    } else if (EnumSet.of(PredictionType.BINARY_CLASSIFICATION, PredictionType.MULTICLASS, PredictionType.REGRESSION).contains(rpcp.prediction_type)) {
                        TabularPredictionModelDetails details = (TabularPredictionModelDetails) modelDetails;
                        fillClassicalPerformanceMetrics(metrics, fmi, (ClassicalPredictionModelDetails) details);
                        comparableItem = new TabularComparableItemDetails(details, modelLikeId, modelTypeAndParams, trainDataTypeAndParams, metrics, details.getCoreParams().prediction_type);
                    } else if (PredictionType.MULTI_TARGET_REGRESSION.equals(rpcp.prediction_type)) {
                        MultiTargetRegressionModelDetails details = (MultiTargetRegressionModelDetails) modelDetails;
                        var md  = details.modeling.metrics;
                        // The sample weight variable is passed only when sample weighting is
                        // enabled, otherwise null.
                        fillClassicalPerformanceMetrics(metrics, rpcp.prediction_type, null, details.perf, md, 0, details.coreParams.weight.isSampleWeightEnabled() ? details.coreParams.weight.sampleWeightVariable : null );
                        comparableItem = new TabularComparableItemDetails(details, modelLikeId, modelTypeAndParams, trainDataTypeAndParams, metrics, details.getCoreParams().prediction_type);
                    } else if (EnumSet.of(PredictionType.CAUSAL_REGRESSION, PredictionType.CAUSAL_BINARY_CLASSIFICATION).contains(rpcp.prediction_type)) {
                        TabularPredictionModelDetails details = (TabularPredictionModelDetails) modelDetails;
                        fillCausalPerformanceMetrics(metrics, (CausalPredictionModelDetails) details);
                        comparableItem = new TabularComparableItemDetails(details, modelLikeId, modelTypeAndParams, trainDataTypeAndParams, metrics, details.getCoreParams().prediction_type);
                    } else {
                        throw new IllegalArgumentException("Unsupported prediction type for model comparison: " + rpcp.prediction_type);
                    }
                    ret.add(comparableItem);
                } else if (modelLikeId instanceof FullModelEvaluationId fme) {
                    ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatory(fme.getProjectKey(), fme.getId());
                    AbstractModelEvaluationDetails evaluationFullInfo = modelEvaluationStoresCRUDService.getEvaluationDetails(mes, fme.evaluationId);
                    if (evaluationFullInfo.isTabular()) {
                        ret.add(new TabularComparableItemDetails((TabularModelEvaluationDetails) evaluationFullInfo, modelLikeId));
                    } else if (evaluationFullInfo.isLLM()) {
                        ret.add(new LLMComparableItemDetails((LLMModelEvaluationDetails) evaluationFullInfo, modelLikeId));
                    } else if (evaluationFullInfo.isAgent()) {
                        ret.add(new AgentComparableItemDetails((AgentEvaluationDetails) evaluationFullInfo, modelLikeId));
                    } else {
                        throw new IllegalArgumentException("Only Tabular, LLM and Agent Model Evaluations can be used for comparisons.");
                    }

                } else {
                    throw new RuntimeException("Unsupported model ID");
                }
            } catch (Exception e) {
                logger.error("Could not load " + modelLikeId.toString(), e);
                ret.add(null);
            }
        }
        return ret;
    }

}
