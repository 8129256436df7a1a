/*
 * Creates, reads, lists and serves the files of model evaluations, which are kept in one folder
 * per evaluation inside a per-project evaluation store folder. Store lookups go straight to
 * ModelEvaluationStoresDAO, while evaluation records are read from and written to JSON files in
 * the folders that MECPaths locates. The make* helpers build type-and-JSON-params pairs and
 * evaluation info objects that callers pass into setupTabularRun. setupTabularRun, setupLLMRun and
 * setupAgentRun all use initializeEvaluationSetup to choose an id and a name and to recreate the
 * folder, then write "_evaluation.json". finaliseRun must be called afterwards to rename that file
 * to "evaluation.json", the only file name that getEvaluation and listEvaluations read.
 * createCustomModelEvaluation skips that two-step path and writes evaluation.json, user_meta.json
 * and perf.json at once.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationDatasetHelper;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.BaseCustomEvaluationMeasure;
import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.CustomMetricSuccess;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.core.ModelCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.OtherClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.AnalysisCoreDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.mec.drift.ImageDriftParams;
import com.daltetra.dip.mec.drift.TextDriftParams;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;
import com.daltetra.dip.recipes.nlp.common.LLMEmbeddingSettings;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.evaluation.llm.LLMTaskType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-evaluation state; besides the injected collaborators and the logger, its only
 * shared resource is its own monitor, which initializeEvaluationSetup and
 * createCustomModelEvaluation lock to space out creation timestamps.
 */
@Service
public class KernelsModelEvaluationStoresService {

    /**
     * SimpleDateFormat pattern for the default evaluation name: four-digit year, month, day, then
     * 24-hour time to the second, formatted in the JVM's default time zone.
     */
    public static final String ME_DEFAULT_NAME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;

    @Autowired
    private VariablesService variablesService;

    @Autowired
    private AnalysisCoreDAO analysisCoreDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * This method and the next five pass their arguments unchanged to the DAO method of the same
     * name; any difference between the plain and Unsafe variants lives in the DAO.
     */
    public ModelEvaluationStore getOrNull(String projectKey, String id) throws IOException {
        return modelEvaluationStoresDAO.getOrNull(projectKey, id);
    }

    public ModelEvaluationStore getOrNullUnsafe(String projectKey, String id) throws IOException {
        return modelEvaluationStoresDAO.getOrNullUnsafe(projectKey, id);
    }

    public ModelEvaluationStore getMandatory(String projectKey, String id) throws IOException {
        return modelEvaluationStoresDAO.getMandatory(projectKey, id);
    }

    public ModelEvaluationStore getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, id);
    }

    public List<ModelEvaluationStore> list(String projectKey) throws IOException {
        return modelEvaluationStoresDAO.list(projectKey);
    }

    public List<ModelEvaluationStore> listUnsafe(String projectKey) throws IOException {
        return modelEvaluationStoresDAO.listUnsafe(projectKey);
    }

    /**
     * Resolves a store by id first and only then by display name, so an id match wins over another
     * store whose name equals the same string. Among name matches, the first store in listUnsafe
     * order is returned. NotFoundException is thrown when neither lookup matches.
     */
    public ModelEvaluationStore lookupMandatoryUnsafe(String projectKey, String lookup) throws IOException {
        ModelEvaluationStore ret = modelEvaluationStoresDAO.getOrNullUnsafe(projectKey, lookup);
        if (ret != null) {
            return ret;
        }
        for (ModelEvaluationStore mes : modelEvaluationStoresDAO.listUnsafe(projectKey)) {
            if (mes.name.equals(lookup)) {
                return mes;
            }
        }

        throw new NotFoundException("Model evaluation store with id/name '" + lookup + "' does not exist in project " + projectKey);
    }

    /**
     * Reads only the finalised "evaluation.json", so a run that has not been through finaliseRun
     * and has only "_evaluation.json" is not found here. The reference is rebuilt from the store
     * and the folder id, not from file content.
     */
    public AbstractModelEvaluation getEvaluation(ModelEvaluationStore mes, String evaluationId) throws IOException {
        File runFolder = MECPaths.modelEvaluationBaseFolder(mes, evaluationId);
        AbstractModelEvaluation me = JSON.parseFile(new File(runFolder, "evaluation.json"), AbstractModelEvaluation.class);
        me.setTransientReference(new FullModelEvaluationId(mes.projectKey, mes.id, evaluationId));
        return me;
    }

    /**
     * Output of makeModelTypeAndParams and model input of setupTabularRun; params holds a typed
     * model description (such as EvaluatedDSSModel) converted to JSON.
     */
    public static class ModelTypeAndParams {
        public TabularModelEvaluation.ModelType type;
        public JsonObject params;
    }

    /**
     * Output of makeDataTypeAndParams or makeTrainDataTypeAndParams; setupTabularRun stores it
     * either as the evaluation data (dataType/dataParams) or as the train data
     * (trainDataType/trainDataParams).
     */
    public static class DataTypeAndParams {
        public AbstractModelEvaluation.DataType type;
        public JsonObject params;
    }

    /**
     * Input shared by all setup*Run methods and read by initializeEvaluationSetup. When
     * evaluationId or name is set, it is expanded with the project variables plus "createdAt";
     * labels are copied as they are into the evaluation's user metadata.
     */
    public static class AbstractEvaluationModelInfo {
        public String evaluationId;
        public String name;
        public List<SimpleKeyValue> labels = new ArrayList<>();
        public boolean limitSampling;
        public EvaluationDatasetHelper.EvaluationDatasetType evaluationDatasetType;
    }

    /**
     * setupTabularRun copies each of these fields one to one onto the TabularModelEvaluation.
     */
    public static class TabularEvaluationModelInfo extends AbstractEvaluationModelInfo {
        public PredictionMLTask.PredictionType predictionType;
        public MetricParams metricParams;

        public boolean thresholdAutoOptimized;
        public double activeClassifierThreshold;
        public double referenceClassifierThreshold;

        public String predictionVariable;
        public String targetVariable;
        public List<String> multiTargetPredictionVariables;
        public List<String> multiTargetVariables;

        public String weightsVariable;

        public List<TabularModelEvaluation.EvaluationModelInfoProba> probaColumns;

        public boolean outputProbabilities;

        public EvaluateRecipeParams evaluateRecipeParams;
        public FullModelId smvToFilterLogsOn;


        /**
         * Defaults to true, so only callers that evaluate without a model have to clear it.
         */
        public boolean hasModel = true;

        public boolean skipScoring;

        public boolean hasTextDrift = false;
        public TextDriftParams textDriftParams;

        public boolean hasImageDrift = false;
        public ImageDriftParams imageDriftParams;

        public String managedFolderSmartId;
    }

    /**
     * Input shared by setupLLMRun and setupAgentRun; the custom metric and trait lists start empty
     * rather than null.
     */
    public abstract static class AbstractLLMEvaluationModelInfo extends AbstractEvaluationModelInfo{
        public AbstractGenAIEvaluationRecipePayloadParams.@NonNull GenAiEvalInputFormat inputFormat;
        public @NonNull String inputColumnName;
        public @Nullable String outputColumnName;
        public @Nullable String groundTruthColumnName;

        public @Nullable String bertScoreModelType;

        public @Nullable String embeddingLLMId;
        public @Nullable String embeddingLLMFriendlyName;
        public @Nullable LLMEmbeddingSettings embeddingSettings;
        public @Nullable String completionLLMId;
        public @Nullable String completionLLMFriendlyName;
        public @Nullable LLMCompletionSettings completionSettings;

        public @NonNull List<GenAiCustomEvaluationMetric> customMetrics = Lists.newArrayList();
        public @NonNull List<CustomEvaluationTrait> customTraits = Lists.newArrayList();

        public StreamableDatasetSelection selection;
    }

    /**
     * Adds the fields that only setupLLMRun reads: task type, context column and BLEU tokenizer.
     */
    public static class LLMEvaluationModelInfo extends AbstractLLMEvaluationModelInfo {
        public @NonNull LLMTaskType taskType;
        public @Nullable String contextColumnName;

        public @Nullable String bleuTokenizer;
    }

    /**
     * Adds the agent-specific fields that setupAgentRun reads.
     */
    public static class AgentEvaluationModelInfo extends AbstractLLMEvaluationModelInfo {
        public @Nullable String evaluatedAgentId;
        public @Nullable String evaluatedAgentVersion;
        public @Nullable String actualToolCallsColumnName;
        public @Nullable String referenceToolCallsColumnName;
        public @Nullable String conversationIdColumnName;
        public @Nullable String conversationSortingKeyColumnName;
        /**
         * setupAgentRun copies the two conversation column names only when this is true; otherwise
         * they stay unset on the evaluation.
         */
        public boolean hasConversations = false;
        public @NonNull List<GenAiCustomEvaluationMetric> customConversationMetrics = Lists.newArrayList();
        public @NonNull List<CustomEvaluationTrait> customConversationTraits = Lists.newArrayList();
    }

    /**
     * The one-argument constructor leaves probas, classes, features and isProbaAware null.
     */
    public static class EvaluateRecipeParams {
        public EvaluateRecipeParams(Boolean dontComputePerformance, List<SimpleKeyValue> probas, List<String> classes,
                List<FeaturePreprocessingParams> features, Boolean isProbaAware) {
            this.dontComputePerformance = dontComputePerformance;
            this.probas = probas;
            this.classes = classes;
            this.features = features;
            this.isProbaAware = isProbaAware;
        }

        public EvaluateRecipeParams(Boolean dontComputePerformance) {
            this.dontComputePerformance = dontComputePerformance;
        }

        public Boolean dontComputePerformance;
        public List<SimpleKeyValue> probas;
        public List<String> classes;
        public List<FeaturePreprocessingParams> features;
        public Boolean isProbaAware;
    }

    /**
     * Builds the SAVED_MODEL pair for a saved model version: ref and versionId are always filled,
     * and the other fields depend on the handling type. INTERNAL models read user_meta.json and,
     * except for multi-target regression, rmodeling_params.json; isEnsembled is true when
     * ensemble_params is present. EXTERNAL_MLFLOW uses the saved model name, with the version id
     * as the version name. Agent and LLM handling types throw IllegalArgumentException, and a
     * handling type not listed leaves only ref and versionId. trainInfo may be null, in which case
     * trainEndTime stays unset.
     */
    public ModelTypeAndParams makeModelTypeAndParams(String projectKey, SavedModel sm, FullModelId fmi, @Nullable ModelTrainInfo trainInfo ) throws Exception {
        TabularModelEvaluation.EvaluatedDSSModel savedModelParams = new TabularModelEvaluation.EvaluatedDSSModel();
        savedModelParams.ref = sm.getRef().getLoc().getSmartName(projectKey);
        savedModelParams.versionId = fmi.getSavedModelVersionID();
        switch (sm.savedModelType.savedModelHandlingType) {
            case INTERNAL:
                // The user metadata name is used both as the model name and as the version name.
                ModelUserMeta meta = fmi.parseModelFile("user_meta.json", ModelUserMeta.class);
                savedModelParams.name = meta.name;
                savedModelParams.description = meta.description;
                savedModelParams.versionName = meta.name;
                savedModelParams.partitionName = fmi.getPartitionName();
                if ( null != trainInfo){
                    savedModelParams.trainEndTime = trainInfo.endTime;
                }
                // The cast assumes that internal saved models in an evaluation store always have
                // prediction core params.
                ResolvedPredictionCoreParams coreParams = (ResolvedPredictionCoreParams) fmi.getResolvedCoreParams();
                savedModelParams.isPartitioned = coreParams.isPartitioned();
                // Multi-target regression is marked as not ensembled without reading
                // rmodeling_params.json.
                if (PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION == coreParams.prediction_type) {
                    savedModelParams.isEnsembled = false;
                } else {
                    PreTrainPredictionModelingParams modeling = fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
                    savedModelParams.isEnsembled = null != modeling.ensemble_params;
                }
                break;
            case EXTERNAL_MLFLOW:
                savedModelParams.name = sm.name;
                savedModelParams.versionName = fmi.getSavedModelVersionID();
                break;
            case PYTHON_AGENT: case PLUGIN_AGENT: case EXTERNAL_AGENT: case TOOLS_USING_AGENT: case STRUCTURED_AGENT:
                throw new IllegalArgumentException("Agents are not supported in evaluation store");
            case LLM_GENERIC: throw new IllegalArgumentException("Fine-tuned LLMs are not supported in evaluation store");
            case RETRIEVAL_AUGMENTED_LLM: throw new IllegalArgumentException("Retrieval Augmented LLMs are not supported in evaluation store");
        }

        ModelTypeAndParams ret = new ModelTypeAndParams();
        ret.type = TabularModelEvaluation.ModelType.SAVED_MODEL;
        ret.params = JSON.toJsonObject(savedModelParams);
        return ret;
    }

    /**
     * Static variant for models that still live in an analysis, with the analysis model id as
     * versionId. The assert only runs when the JVM has assertions enabled. Unlike the saved-model
     * variant, trainInfo is dereferenced, so it must not be null.
     */
    public static ModelTypeAndParams makeModelTypeAndParams(String projectKey, FullModelId fmi, ModelTrainInfo trainInfo) throws Exception {
        assert (FullModelId.Type.ANALYSIS == fmi.type);

        TabularModelEvaluation.EvaluatedDSSModel modelParams = new TabularModelEvaluation.EvaluatedDSSModel();
        modelParams.ref = fmi.getAnalysisModelLoc().getSmartName(projectKey);
        modelParams.versionId = fmi.getAnalysisModelId();
        ModelUserMeta meta = fmi.parseModelFile("user_meta.json", ModelUserMeta.class);
        modelParams.name = meta.name;
        modelParams.description = meta.description;
        modelParams.versionName = meta.name;
        modelParams.partitionName = fmi.getPartitionName();
        modelParams.trainEndTime = trainInfo.endTime;

        ModelTypeAndParams ret = new ModelTypeAndParams();
        ret.type = TabularModelEvaluation.ModelType.ANALYSIS_MODEL;
        ret.params = JSON.toJsonObject(modelParams);
        return ret;
    }

    /**
     * Records the input dataset's smart name and the id of each partition evaluated. An empty
     * partition list gives an empty partitions field, which relies on the list EvaluatedDataset
     * starts with.
     */
    public DataTypeAndParams makeDataTypeAndParams(String projectKey, Dataset inputDataset, List<Partition> partitions) throws Exception {
        AbstractModelEvaluation.EvaluatedDataset datasetParams = new AbstractModelEvaluation.EvaluatedDataset();
        datasetParams.ref = inputDataset.getSmartName(projectKey);
        for (Partition p : partitions) {
            datasetParams.partitions.add(p.id());
        }

        DataTypeAndParams ret = new DataTypeAndParams();
        ret.type = AbstractModelEvaluation.DataType.DATASET;
        ret.params = JSON.toJsonObject(datasetParams);
        return ret;
    }

    /**
     * Describes the train data of a model as a SPLIT. The dataset name is looked for in three
     * steps, each tried only while the name is still blank: first the split policy, then the
     * analysis that produced originFmiStr, then the policy id string. Partitions come from an
     * explicit selection when there is one, otherwise a single "NP" entry.
     */
    public DataTypeAndParams makeTrainDataTypeAndParams(SplitDesc splitDesc, String originFmiStr) throws Exception {
        AbstractModelEvaluation.EvaluatedSplit params = new AbstractModelEvaluation.EvaluatedSplit();

        StreamableDatasetSelection selection = null;
        if (splitDesc != null) {
            params.generationDate = splitDesc.generationDate;
            // With explicit filtering on two datasets, the name and selection come from the
            // test-side dataset (eftdTest). Any ttPolicy not listed leaves both the name and the
            // selection unset.
            switch (splitDesc.params.ttPolicy) {
                case EXPLICIT_FILTERING_SINGLE_DATASET:
                    params.datasetName = splitDesc.params.efsdDatasetSmartName;
                    selection = splitDesc.params.efsdTrain.selection;
                    break;
                case EXPLICIT_FILTERING_TWO_DATASETS:
                    params.datasetName = splitDesc.params.eftdTest.datasetSmartName;
                    selection = splitDesc.params.eftdTest.selection;
                    break;
                case SPLIT_SINGLE_DATASET:
                    params.datasetName = splitDesc.params.ssdDatasetSmartName;
                    selection = splitDesc.params.ssdSelection;
                    break;
            }
        }

        // Opens or joins a read transaction so the analysis DAO can be queried; try-with-resources
        // closes it. If the analysis no longer exists, the name stays blank and the regex step
        // below is tried.
        if (StringUtils.isBlank(params.datasetName) && StringUtils.isNotBlank(originFmiStr)) {
            FullModelId originFmi = FullModelId.parse(originFmiStr);
            MLTaskLoc taskLoc = originFmi.getTaskLoc();
            String analysisProjectKey = taskLoc.analysisProjectKey;
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                if (analysisCoreDAO.exists(analysisProjectKey, taskLoc.analysisId)) {
                    AnalysisCoreParams coreParams = analysisCoreDAO.getMandatory(analysisProjectKey, taskLoc.analysisId);
                    params.datasetName = coreParams.inputDatasetSmartName;
                }
            }
        }

        // Example: policyId "x,dataset=foo,y" yields "foo". The key needs a comma on both sides,
        // so "dataset=foo" with nothing around it does not match. Because the leading ".*" is
        // greedy, the last matching key wins: "a,ds=one,testSet=two,z" yields "two". A null
        // policyId is replaced by "", which never matches.
        if (splitDesc != null && StringUtils.isBlank(params.datasetName)) {
            // Fall back to extracting the dataset name from the split policy id
            final Pattern datasetNamePattern = Pattern.compile("^.*,(dataset|ds|testSet)=([^,]+),.*$");
            Matcher datasetNameMatcher = datasetNamePattern.matcher(StringUtils.defaultIfEmpty(splitDesc.policyId, ""));
            if (datasetNameMatcher.matches()) {
                params.datasetName = datasetNameMatcher.group(2);
            }
        }

        // Only an explicit SELECTED partition selection is copied; every other case, including a
        // split without a selection, stores the single value "NP".
        if (selection != null && selection.partitionSelectionMethod == DatasetSelection.PartitionSelectionMethod.SELECTED) {
            params.partitions = Lists.newArrayList(selection.selectedPartitions);
        } else {
            params.partitions = Lists.newArrayList("NP");
        }

        DataTypeAndParams ret = new DataTypeAndParams();
        ret.type = AbstractModelEvaluation.DataType.SPLIT;
        ret.params = JSON.toJsonObject(params);
        return ret;
    }

    /**
     * For forecasting, the prediction variable is the target itself. The thresholds keep their 0.0
     * defaults and no weights variable is set. The metrics are deep-copied, so later edits to the
     * info leave the model details unchanged.
     */
    public TabularEvaluationModelInfo makeTimeseriesEvaluationInfo(TimeseriesForecastingModelDetails details) {
        TabularEvaluationModelInfo ret = new TabularEvaluationModelInfo();
        ret.predictionType = details.coreParams.prediction_type;
        ret.targetVariable = details.coreParams.target_variable;
        ret.predictionVariable = details.coreParams.target_variable;
        ret.thresholdAutoOptimized = false;
        ret.metricParams = JSON.deepCopy(details.modeling.metrics);
        return ret;
    }

    /**
     * The weights variable is set only when a weight configuration exists and sample weighting is
     * enabled; both thresholds are taken as given. Metrics are deep-copied here too.
     */
    public TabularEvaluationModelInfo makeEvaluationInfo(ClassicalPredictionModelDetails details, double referenceClassifierThreshold, double activeClassifierThreshold) {
        TabularEvaluationModelInfo ret = new TabularEvaluationModelInfo();
        ret.predictionType = details.coreParams.prediction_type;
        ret.targetVariable = details.coreParams.target_variable;
        if (details.coreParams.weight != null && details.coreParams.weight.isSampleWeightEnabled()) {
            ret.weightsVariable = details.coreParams.weight.sampleWeightVariable;
        }
        ret.predictionVariable = details.coreParams.target_variable;
        ret.thresholdAutoOptimized = false;
        ret.referenceClassifierThreshold = referenceClassifierThreshold;
        ret.activeClassifierThreshold = activeClassifierThreshold;
        ret.metricParams = JSON.deepCopy(details.modeling.metrics);
        return ret;
    }

    /**
     * Overload with no reference dataset; it passes null, so an EXTERNAL model gets
     * hasDriftReference false.
     */
    public TabularModelEvaluation setupTabularRun(
            ModelEvaluationStore evaluationStore,
            ModelTypeAndParams model, // the (train-time) model reference
            DataTypeAndParams data, // the evaluation data
            DataTypeAndParams trainData, // the train data
            TabularEvaluationModelInfo info
            ) throws Exception {
        return setupTabularRun(evaluationStore, model, data, trainData, info, null);

    }

    /**
     * Full setup of a tabular run. initializeEvaluationSetup chooses the id, name and folder
     * first, then the model params, train data and every info field are copied onto the
     * evaluation, which is written as "_evaluation.json".
     */
    public TabularModelEvaluation setupTabularRun(
            ModelEvaluationStore evaluationStore,
            ModelTypeAndParams model,
            DataTypeAndParams data,
            DataTypeAndParams trainData,
            TabularEvaluationModelInfo info,
            String referenceDatasetSmartName
    ) throws Exception {
        TabularModelEvaluation modelEvaluation = new TabularModelEvaluation();

        File evaluationFolder = initializeEvaluationSetup(modelEvaluation, evaluationStore, info, data);

        modelEvaluation.modelType = model.type;
        modelEvaluation.modelParams = model.params;
        // The model params are parsed into their typed class and converted back to JSON, so what
        // is stored is what that class carries. Any model type other than SAVED_MODEL or EXTERNAL
        // throws NotImplementedException.
        switch (modelEvaluation.modelType) {
            case SAVED_MODEL:
                TabularModelEvaluation.EvaluatedDSSModel modelParams = JSON.parse(model.params, TabularModelEvaluation.EvaluatedDSSModel.class);
                modelEvaluation.modelParams = JSON.toJsonObject(modelParams);
                break;
            case EXTERNAL:
                TabularModelEvaluation.EvaluatedExternalModel externalModelParams = JSON.parse(model.params, TabularModelEvaluation.EvaluatedExternalModel.class);
                modelEvaluation.modelParams = JSON.toJsonObject(externalModelParams);
                // Only external models record whether a drift reference dataset was given.
                modelEvaluation.hasDriftReference = referenceDatasetSmartName != null;
                break;
            default: throw new NotImplementedException("Unknown model type in evaluation : " + modelEvaluation.modelType);
        }
        modelEvaluation.trainDataType = trainData.type;
        modelEvaluation.trainDataParams = trainData.params;
        modelEvaluation.predictionType = info.predictionType;

        modelEvaluation.thresholdAutoOptimized = info.thresholdAutoOptimized;
        modelEvaluation.activeClassifierThreshold = info.activeClassifierThreshold;
        modelEvaluation.referenceClassifierThreshold = info.referenceClassifierThreshold;
        modelEvaluation.metricParams = info.metricParams;

        modelEvaluation.predictionVariable = info.predictionVariable;
        modelEvaluation.targetVariable = info.targetVariable;
        modelEvaluation.multiTargetPredictionVariables = info.multiTargetPredictionVariables;
        modelEvaluation.multiTargetVariables = info.multiTargetVariables;

        modelEvaluation.weightsVariable = info.weightsVariable;

        modelEvaluation.outputProbabilities = info.outputProbabilities;
        modelEvaluation.probaColumns = info.probaColumns;
        modelEvaluation.evaluateRecipeParams = info.evaluateRecipeParams;
        modelEvaluation.smvToFilterLogsOn = info.smvToFilterLogsOn;

        modelEvaluation.hasModel = info.hasModel;

        modelEvaluation.skipScoring = info.skipScoring;

        modelEvaluation.hasTextDrift = info.hasTextDrift;
        modelEvaluation.textDriftParams = info.textDriftParams;

        modelEvaluation.hasImageDrift = info.hasImageDrift;
        modelEvaluation.imageDriftParams = info.imageDriftParams;

        modelEvaluation.managedFolderSmartId = info.managedFolderSmartId;

        // Written under the temporary name; the run stays invisible to listEvaluations and
        // getEvaluation until finaliseRun renames it.
        JSON.prettyToFile(modelEvaluation, new File(evaluationFolder, "_evaluation.json"));
        return modelEvaluation;
    }

    /**
     * LLM counterpart of setupTabularRun: same folder setup, then the LLM-specific fields are
     * copied from info and written as "_evaluation.json", which finaliseRun must later rename.
     */
    public LLMModelEvaluation setupLLMRun(ModelEvaluationStore evaluationStore, DataTypeAndParams data,
            LLMEvaluationModelInfo info) throws IOException, InterruptedException {
        LLMModelEvaluation modelEvaluation = new LLMModelEvaluation();

        File evaluationFolder = initializeEvaluationSetup(modelEvaluation, evaluationStore, info, data);

        modelEvaluation.inputFormat = info.inputFormat;
        modelEvaluation.llmTaskType = info.taskType;
        modelEvaluation.inputColumnName = info.inputColumnName;
        modelEvaluation.outputColumnName = info.outputColumnName;
        modelEvaluation.groundTruthColumnName = info.groundTruthColumnName;
        modelEvaluation.contextColumnName = info.contextColumnName;
        modelEvaluation.bertScoreModelType = info.bertScoreModelType;
        modelEvaluation.bleuTokenizer = info.bleuTokenizer;
        modelEvaluation.embeddingLLMId = info.embeddingLLMId;
        modelEvaluation.embeddingSettings = info.embeddingSettings;
        modelEvaluation.completionLLMId = info.completionLLMId;
        modelEvaluation.completionSettings = info.completionSettings;
        modelEvaluation.customMetrics = info.customMetrics;
        modelEvaluation.customTraits = info.customTraits;
        modelEvaluation.selection = info.selection;
        modelEvaluation.embeddingLLMFriendlyName = info.embeddingLLMFriendlyName;
        modelEvaluation.completionLLMFriendlyName = info.completionLLMFriendlyName;

        JSON.prettyToFile(modelEvaluation, new File(evaluationFolder, "_evaluation.json"));
        return modelEvaluation;
    }

    /**
     * Agent counterpart of setupLLMRun. It also copies the tool-call columns and the
     * conversation-level metrics and traits, and it writes to the same temporary file.
     */
    public AgentModelEvaluation setupAgentRun(ModelEvaluationStore evaluationStore, DataTypeAndParams data,
            AgentEvaluationModelInfo info) throws IOException, InterruptedException {
        AgentModelEvaluation modelEvaluation = new AgentModelEvaluation();

        File evaluationFolder = initializeEvaluationSetup(modelEvaluation, evaluationStore, info, data);

        modelEvaluation.inputFormat = info.inputFormat;
        modelEvaluation.inputColumnName = info.inputColumnName;
        modelEvaluation.outputColumnName = info.outputColumnName;
        modelEvaluation.groundTruthColumnName = info.groundTruthColumnName;
        modelEvaluation.evaluatedAgentId = info.evaluatedAgentId;
        modelEvaluation.evaluatedAgentVersion = info.evaluatedAgentVersion;
        modelEvaluation.actualToolCallsColumnName = info.actualToolCallsColumnName;
        modelEvaluation.referenceToolCallsColumnName = info.referenceToolCallsColumnName;
        modelEvaluation.hasConversations = info.hasConversations;
        if(info.hasConversations) {
            modelEvaluation.conversationIdColumnName = info.conversationIdColumnName;
            modelEvaluation.conversationSortingKeyColumnName = info.conversationSortingKeyColumnName;
        }
        modelEvaluation.bertScoreModelType = info.bertScoreModelType;
        modelEvaluation.embeddingLLMId = info.embeddingLLMId;
        modelEvaluation.embeddingSettings = info.embeddingSettings;
        modelEvaluation.completionLLMId = info.completionLLMId;
        modelEvaluation.completionSettings = info.completionSettings;
        modelEvaluation.customMetrics = info.customMetrics;
        modelEvaluation.customConversationMetrics = info.customConversationMetrics;
        modelEvaluation.customTraits = info.customTraits;
        modelEvaluation.customConversationTraits = info.customConversationTraits;
        modelEvaluation.selection = info.selection;
        modelEvaluation.embeddingLLMFriendlyName = info.embeddingLLMFriendlyName;
        modelEvaluation.completionLLMFriendlyName = info.completionLLMFriendlyName;

        JSON.prettyToFile(modelEvaluation, new File(evaluationFolder, "_evaluation.json"));
        return modelEvaluation;
    }

    /**
     * Shared first step of every setup*Run method. It fills the creation time, evaluation id, user
     * name, labels, data params and reference on the evaluation, and returns a freshly emptied
     * folder for it.
     */
    private File initializeEvaluationSetup(AbstractModelEvaluation modelEvaluation, ModelEvaluationStore evaluationStore,
            AbstractEvaluationModelInfo info, DataTypeAndParams data) throws IOException, InterruptedException {
        File evaluationStoreFolder = MECPaths.modelEvaluationStoreBaseFolder(evaluationStore.projectKey, evaluationStore.id);

        // Sleeping 1 ms while holding this instance's lock means two creations through the same
        // service instance cannot read the same millisecond. The created value feeds "createdAt",
        // the default name and the sort order of listEvaluations.
        synchronized (this) {
            Thread.sleep(1);
            modelEvaluation.created = System.currentTimeMillis();
        }

        String evaluationId;
        // The requested id is expanded with the project variables plus "createdAt" and must then
        // match \w+ (letters, digits and underscore only). For example, a result of "eval_1" is
        // accepted, while "eval-1" throws IllegalArgumentException. With no id requested, a
        // 12-character generated key is used.
        if (StringUtils.isNotBlank(info.evaluationId)) {
            logger.info("Creating ME with evaluationId=" + info.evaluationId);
            VariablesContext vc = variablesService.getForProject(evaluationStore.projectKey);
            vc.add("createdAt", Long.toString(modelEvaluation.created));
            evaluationId = vc.expand(info.evaluationId);
            if (!Pattern.matches("\\w+", evaluationId)) {
                throw new IllegalArgumentException("Run id '" + evaluationId + "' contains invalid characters");
            }
        } else {
            logger.info("Creating ME with random id");
            evaluationId = SecretKeyGenerator.generate(12);
        }

        // The name is expanded the same way, but its characters are not checked; with no name
        // given, the creation time is formatted with ME_DEFAULT_NAME_FORMAT.
        if (StringUtils.isNotBlank(info.name)) {
            logger.info("Naming ME: " + info.name);
            VariablesContext vc = variablesService.getForProject(evaluationStore.projectKey);
            vc.add("createdAt", Long.toString(modelEvaluation.created));
            modelEvaluation.userMeta.name = vc.expand(info.name);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(ME_DEFAULT_NAME_FORMAT);
            modelEvaluation.userMeta.name = sdf.format(modelEvaluation.created);
        }

        // Reusing an id deletes the whole existing folder, including a finalised evaluation and
        // every file in it.
        File evaluationFolder = new File(evaluationStoreFolder, evaluationId);
        if (evaluationFolder.exists()) {
            logger.warn("A model evaluation with evaluationId '" + evaluationId + "' already exists, overwriting");
            DKUFileUtils.forceDelete(evaluationFolder);
        }
        DKUFileUtils.mkdirs(evaluationFolder);
        // When impersonation is enabled, access to the new folder is limited through the
        // filesystem ACL utility.
        FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(evaluationFolder);

        modelEvaluation.dataType = data.type;
        modelEvaluation.dataParams = data.params;
        modelEvaluation.userMeta.labels = info.labels;
        // The reference is set only after the final id is known, so later path lookups through ref
        // point at the folder just created.
        modelEvaluation.setTransientReference(new FullModelEvaluationId(evaluationStore.projectKey, evaluationStore.id, evaluationId));

        modelEvaluation.evaluationDatasetType = info.evaluationDatasetType;
        modelEvaluation.limitSampling = info.limitSampling;
        return evaluationFolder;
    }

    /**
     * Publishes a run by renaming "_evaluation.json" to "evaluation.json" when the evaluation
     * folder exists. Commons-IO moveFile throws if the source is missing or the destination
     * already exists, so a second call on the same run fails.
     */
    public void finaliseRun(AbstractModelEvaluation modelEvaluation) throws IOException {
        if (modelEvaluation.ref.getMainFolder().exists()) {
            FileUtils.moveFile(
                    modelEvaluation.ref.getEvaluationFile("_evaluation.json"),
                    modelEvaluation.ref.getEvaluationFile("evaluation.json"));
        }
    }

    /**
     * Returns the finalised evaluations of a store, oldest first. Entries that are not directories
     * or have no evaluation.json are skipped, which includes unfinalised runs, and a file that
     * cannot be parsed is logged and skipped rather than failing the whole list. A missing store
     * folder gives an empty list.
     */
    public List<AbstractModelEvaluation> listEvaluations(ModelEvaluationStore mes) throws IOException {
        List<AbstractModelEvaluation> list = Lists.newArrayList();
        File storeFolder = MECPaths.modelEvaluationStoreBaseFolder(mes.projectKey, mes.id);
        if ((storeFolder != null) && storeFolder.exists()) {
            for (File runFolder : storeFolder.listFiles()) {
                File evaluationFile = new File(runFolder, "evaluation.json");
                if (runFolder.isDirectory() && evaluationFile.exists() && evaluationFile.isFile()) {
                    try {
                        AbstractModelEvaluation evaluation = JSON.parseFile(new File(runFolder, "evaluation.json"), AbstractModelEvaluation.class);
                        // The evaluation id is taken from the folder name, not from the file
                        // content.
                        evaluation.setTransientReference(new FullModelEvaluationId(mes.projectKey, mes.id, runFolder.getName()));
                        list.add(evaluation);
                    } catch (Exception e) {
                        logger.warn("Unable to read evaluation, skipping", e);
                    }
                }
            }
        }
        // Long.compare orders by creation time without the overflow risk of subtracting longs.
        // Collections.sort is stable, so equal times keep the directory listing order.
        Collections.sort(list, new Comparator<AbstractModelEvaluation>() {
            @Override
            public int compare(AbstractModelEvaluation first, AbstractModelEvaluation second) {
                return Long.compare(first.created, second.created);
            }
        });
        return list;
    }

    /**
     * Resolves the path against the evaluation folder immediately, but streams the file only when
     * the returned Callable runs. If the file cannot be opened, FileInputStream fails before
     * getOutputStream is called, so the error branch can still use getWriter to send a 404 with a
     * plain message.
     */
    public Callable<Void> handleDownloadRequest(
            final AbstractModelEvaluation me,
            final String path,
            final HttpServletResponse resp) throws Exception {
        final File file = DKUFileUtils.getWithin(MECPaths.modelEvaluationBaseFolder(me), path);
        logger.info("Download from " + me  +" -> " + path);

        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try (InputStream is = new FileInputStream(file); OutputStream os = resp.getOutputStream()) {
                    resp.setStatus(200);
                    resp.setContentType(DKUtils.guessMimeTypeFromExtension(file.getName()));
                    // Content-Disposition makes clients save the file under its own base name, and
                    // Content-Length is the size on disk at send time.
                    resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
                    resp.setHeader("Content-Length", "" + file.length());
                    IOUtils.copy(is, os);
                } catch (IOException e) {
                    logger.error("Failed to send file", e);
                    resp.setStatus(404);
                    resp.getWriter().write("No such file in this model evaluation.");
                }
                return null;
            }
        };
    }

    /**
     * Resolves the target path against the evaluation folder now and writes when the Callable
     * runs. An existing file raises IOException unless forceUpload is set, in which case
     * FileOutputStream truncates and overwrites it. Parent folders are not created here.
     */
    public Callable<Void> handleUploadRequest(AbstractModelEvaluation me, final InputStream is, final String path, final boolean forceUpload) throws Exception {
        final File file = DKUFileUtils.getWithin(MECPaths.modelEvaluationBaseFolder(me), path);
        logger.info("Upload to" + me  +" -> " + path);

        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (!forceUpload && file.exists()) {
                    throw new IOException("File already exists");
                }
                try (OutputStream os = new FileOutputStream(file)) {
                    IOUtils.copy(is, os);
                }
                return null;
            }
        };
    }

    /**
     * Custom metric that carries an already computed value; the constructor tags it
     * MODEL_WITH_VALUE, so it is told apart from metrics computed at evaluation time.
     */
    public static class ModelCustomEvaluationMetricWithValue extends ModelCustomEvaluationMetric {
        public double value;

        public ModelCustomEvaluationMetricWithValue(){
            type = BaseCustomEvaluationMeasure.CustomEvaluationMeasureType.MODEL_WITH_VALUE;
        }
    }

    /**
     * Records an evaluation whose metrics were computed elsewhere, without scoring. It writes
     * evaluation.json directly instead of using the setup*Run and finaliseRun pair, so the result
     * is listed at once. user_meta.json and perf.json are written alongside it. The model is a
     * saved model version when both sm and fmi are given, otherwise EXTERNAL; the data is always
     * EXTERNAL.
     */
    public TabularModelEvaluation createCustomModelEvaluation(
            AuthCtx authCtx,
            ModelEvaluationStore evaluationStore,
            String evaluationId,
            String name,
            List<ModelCustomEvaluationMetricWithValue> metrics,
            List<SimpleKeyValue> labels,
            PredictionMLTask.PredictionType predictionType,
            SavedModel sm,
            FullModelId fmi) throws Exception {
        File evaluationStoreFolder = MECPaths.modelEvaluationStoreBaseFolder(evaluationStore.projectKey, evaluationStore.id);
        TabularModelEvaluation modelEvaluation = new TabularModelEvaluation();
        if (StringUtils.isNotBlank(evaluationId)) {
            // The id must first pass EVALUATION_ID_PATTERN with find, which accepts a match
            // anywhere in the string, and then the stricter whole-string \w+ check. Unlike
            // initializeEvaluationSetup, the id is used as given, not variable-expanded.
            Matcher matcher = FullModelEvaluationId.EVALUATION_ID_PATTERN.matcher(evaluationId);
            if (!matcher.find()) {
                throw new IllegalArgumentException("Invalid evaluation id: " + evaluationId);
            }
            logger.info("Creating ME with evaluationId=" + evaluationId);
            VariablesContext vc = variablesService.getForProject(evaluationStore.projectKey);
            vc.add("createdAt", Long.toString(modelEvaluation.created));
            if (!Pattern.matches("\\w+", evaluationId)) {
                throw new IllegalArgumentException("Run id '" + evaluationId + "' contains invalid characters");
            }
        } else {
            logger.info("Creating ME with random id");
            evaluationId = SecretKeyGenerator.generate(12);
        }
        modelEvaluation.setTransientReference(new FullModelEvaluationId(evaluationStore.projectKey, evaluationStore.id, evaluationId));

        // Same 1 ms spacing under this instance's lock as in initializeEvaluationSetup, so
        // creations through both paths get distinct timestamps.
        synchronized (this) {
            Thread.sleep(1);
            modelEvaluation.created = System.currentTimeMillis();
        }

        if (StringUtils.isNotBlank(name)) {
            logger.info("Naming ME: " + name);
            VariablesContext vc = variablesService.getForProject(evaluationStore.projectKey);
            vc.add("createdAt", Long.toString(modelEvaluation.created));
            modelEvaluation.userMeta.name = vc.expand(name);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(ME_DEFAULT_NAME_FORMAT);
            modelEvaluation.userMeta.name = sdf.format(modelEvaluation.created);
        }

        // Empty or null labels keep whatever labels a new TabularModelEvaluation starts with.
        if (CollectionUtils.isNotEmpty(labels)) {
            modelEvaluation.userMeta.labels = labels;
        }
        modelEvaluation.predictionType = predictionType;

        File evaluationFolder = new File(evaluationStoreFolder, evaluationId);
        if (evaluationFolder.exists()) {
            logger.warn("A model evaluation with evaluationId '" + evaluationId + "' already exists, overwriting");
            DKUFileUtils.forceDelete(evaluationFolder);
        }
        // Both the saved model and the model id are needed to describe a saved model. Passing a
        // null trainInfo leaves trainEndTime unset, and the model's user-meta name is added to the
        // labels through EvaluationLabelsHelper.
        if (null != sm && null != fmi) {
            ModelTypeAndParams modelTypeAndParams = makeModelTypeAndParams(fmi.getProjectKey(), sm, fmi, null);
            modelEvaluation.modelType = modelTypeAndParams.type;
            modelEvaluation.modelParams = modelTypeAndParams.params;
            ModelUserMeta modelUserMeta = fmi.getUserMeta();
            // We add the model name to the labels by default.
            modelEvaluation.userMeta.labels = EvaluationLabelsHelper.setModelNameToLabels(
                    modelEvaluation.userMeta.labels,
                    modelUserMeta.name
            );
        } else {
            // Without a saved model, the evaluation is recorded as EXTERNAL with empty params.
            modelEvaluation.modelType = TabularModelEvaluation.ModelType.EXTERNAL;
            modelEvaluation.modelParams = new JsonObject();
        }
        DKUFileUtils.mkdirs(evaluationFolder);
        FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(evaluationFolder);
        modelEvaluation.dataType = AbstractModelEvaluation.DataType.EXTERNAL;
        modelEvaluation.dataParams = new JsonObject();

        // The user metadata is also stored on its own as user_meta.json, next to the full
        // evaluation record.
        JSON.prettyToFile(modelEvaluation.userMeta, new File(evaluationFolder, "user_meta.json"));
        JSON.prettyToFile(modelEvaluation, new File(evaluationFolder, "evaluation.json"));

        // Each supplied metric becomes a CustomMetricSuccess carrying its own value, stored in an
        // OtherClassificationModelPerf whatever the prediction type. An empty metrics list gives
        // an empty results array, and a null list throws when streamed.
        OtherClassificationModelPerf predMetrics = new OtherClassificationModelPerf();
        predMetrics.metrics.customMetricsResults = metrics.stream().map(cm -> {
            CustomMetricSuccess ret = new CustomMetricSuccess();
            ret.metric = cm;
            ret.value = cm.value;
            return ret;
        }).collect(Collectors.toList()).toArray(new CustomMetricResult[0]);
        JSON.prettyToFile(predMetrics, new File(evaluationFolder, "perf.json"));

        return modelEvaluation;
    }

    /**
     * Instance field, initialised when the service is constructed, so it is ready before any
     * method runs even though it is declared last.
     */
    private DKULogger logger = DKULogger.getLogger("dku.services.modelEvaluationStoresKernel");
}
