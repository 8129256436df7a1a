/*
 * Builds the label lists, pairs of namespaced key and value, that describe a model and its
 * evaluation at train time and at evaluation time. Each builder gathers keys of the form
 * namespace:key in a HashMap: first from dataset tags and user labels, after expanding project
 * variables, then from fixed facts such as dates, names, algorithms and partitions. It then
 * converts the map to a SimpleKeyValue list. Because a later put replaces an earlier one, the
 * order of steps inside each builder decides which source wins on a shared key. The set* helpers
 * work on finished lists, replacing or appending single keys without touching the others.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Holds only static members; label keys are always a namespace constant, the separator and a key
 * constant, for example "model:algorithm" or "evaluationDataset:partition-count".
 */
public class EvaluationLabelsHelper {
    /**
     * Separator for namespace and key in a label.
     */
    public static final String SEPARATOR = ":";

    /**
     * Namespaces prefixed to keys, so that the same tag on the train, test, evaluation and
     * reference datasets gives distinct labels such as "trainDataset:env" and "testDataset:env".
     */
    public static final String TRAIN_DATASET_NAMESPACE = "trainDataset";
    public static final String TEST_DATASET_NAMESPACE = "testDataset";
    public static final String EVALUATION_DATASET_NAMESPACE = "evaluationDataset";
    public static final String REFERENCE_DATASET_NAMESPACE = "referenceDataset";
    public static final String MODEL_NAMESPACE = "model";
    /**
     * Value given to a tag that has no separator, so a bare tag acts as a boolean flag.
     */
    public static final String DEFAULT_VALUE = "true";
    /**
     * Key under the model namespace for the algorithm name, filled at train time and by
     * setAlgorithmModelNameAndSessionNameToLabels.
     */
    public static final String ALGORITHM = "algorithm";

    /**
     * Set only when the causal learning method is META_LEARNER, holding the meta-learner's display
     * name.
     */
    public static final String META_LEARNER = "meta-learner";

    /**
     * Holds the enum name of the causal learning method, for causal prediction tasks only.
     */
    public static final String CAUSAL_LEARNING_METHOD = "learning-method";
    // the MODEL_NAME will refer to the name of the model in the list of models in the evaluation stored model
    public static final String MODEL_NAME = "model-name";
    /**
     * Written only when the user meta has a non-null session name.
     */
    public static final String SESSION_NAME = "session-name";
    // the DATASET_NAME will refer to the dataset, not to the model
    public static final String DATASET_NAME = "dataset-name";

    /**
     * Namespace for facts about the evaluation run itself, such as its date and the judge LLMs.
     */
    public static final String EVALUATION_NAMESPACE = "evaluation";
    public static final String DATE = "date";
    public static final String NAME = "name";

    /**
     * Both partition keys sit under the evaluation dataset namespace and are written together by
     * addPartitions.
     */
    public static final String PARTITIONS = "partitions";
    public static final String PARTITION_COUNT = "partition-count";

    /**
     * Holds the sorted per-column drift handling summary built by addDataDriftColumnHandling.
     */
    public static final String DATA_DRIFT_COLUMN_HANDLING = "data-drift-column-handling";

    // LLM Evaluation
    public static final String EMBEDDING_LLM_AS_A_JUDGE = "embedding-llm-as-a-judge";
    /**
     * Holds the friendly name of the completion LLM, and is also the stem of the two per-trait
     * override prefixes below.
     */
    public static final String COMPLETION_LLM_AS_A_JUDGE = "completion-llm-as-a-judge";
    // Agent Evaluation
    public static final String EVALUATED_AGENT_ID = "evaluated-agent-id";
    /**
     * Written only when the agent version given to getAgentEvaluationTimeLabels_T is not blank.
     */
    public static final String EVALUATED_AGENT_VERSION = "evaluated-agent-version";

    /**
     * A normalized trait name is appended to these prefixes, e.g. trait "My Trait" gives
     * "evaluation:completion-llm-as-a-judge-override-single-turn-my-trait".
     */
    public static final String COMPLETION_LLM_AS_A_JUDGE_SINGLE_TURN_OVERRIDE_PREFIX = COMPLETION_LLM_AS_A_JUDGE + "-override-single-turn-";
    public static final String COMPLETION_LLM_AS_A_JUDGE_CONVERSATION_OVERRIDE_PREFIX = COMPLETION_LLM_AS_A_JUDGE + "-override-conversation-";

    // TS evaluation
    public static final String TS_NB_FORECAST_TIMESTEPS = "nb-evaluation-timesteps";

    /**
     * The dataset-name label is put after the tags, so the display name replaces any tag that is
     * itself named "dataset-name" in the same namespace.
     */
    private static void addDatasetTags(SerializedDataset dataset, VariablesContext variablesContext, String namespace, Map<String, String> toFill) {
        convertTagsToLabels(dataset.tags, variablesContext, namespace, toFill);
        String key = namespace + SEPARATOR + "dataset-name";
        toFill.put(key, dataset.getDisplayName());
    }

    /**
     * Convert a list of tags to labels.
     * The first part of a tag is the key, prefixed with the namespace; the rest is the value, "true" if not specified.
     *<br>
     *<code>foo:bar:baz</code> -> label(key = "namespace:foo", value = "bar:baz")
     *<br>
     * <code>foo</code> -> label(key = "namespace:foo", value = "true")
     *
     * @param tags to convert
     * @param variablesContext - to expand values of the resulting labels
     * @param namespace - will be prepended to the key name.
     * @param toFill - map to fill with key -> value of the corresponding label.
     */
    protected static void convertTagsToLabels(List<String> tags,VariablesContext variablesContext,  String namespace,  Map<String, String> toFill) {

        // A null or empty tag list adds nothing; the map is left as is.
        if (CollectionUtils.isNotEmpty(tags)) {
            for (String currentTag : tags) {
                // The separator is used as a regex by String.split, which drops trailing empty
                // parts, so "foo:" splits to one part and gets the default value "true".
                String[] splittedCurrentTag  = currentTag.split(SEPARATOR);
                // tag may contain the separator several times:
                // the first part is the key, the remaining parts are joined back with the separator to form the value

                String key = namespace + SEPARATOR + splittedCurrentTag[0];
                String value;
                // Only the value goes through variable expansion; the key is used literally.
                // Example with namespace "model": "env:prod:eu" gives key "model:env" and value
                // expand("prod:eu").
                if(splittedCurrentTag.length>1){
                    value = variablesContext.expand(String.join(SEPARATOR, Arrays.copyOfRange(splittedCurrentTag, 1, splittedCurrentTag.length)));
                }else{
                    value = DEFAULT_VALUE;
                }

                // A later tag with the same first part replaces the earlier one's value.
                toFill.put(key, value);
            }
        }
    }

    /**
     * Picks the test and train dataset names from the split policy and writes their tags: the test
     * dataset under both the test and evaluation namespaces, the train dataset under the train
     * namespace.
     */
    private static void getLabelsFromDatasetsTags(String projectKey,  SplitParams splitParams, String defaultInputDataset, DatasetsDAO datasetsDAO, VariablesContext variablesContext, Map<String, String> toFill) throws IOException {
        String trainDatasetName = null;
        String testDatasetName = null;

        if (null != splitParams) {
            // Explicit filtering on one dataset and single-dataset split set only the test name,
            // so the train labels later come from that same dataset.
            switch (splitParams.ttPolicy) {

                case EXPLICIT_FILTERING_SINGLE_DATASET:
                    testDatasetName = splitParams.efsdDatasetSmartName;
                    break;
                case EXPLICIT_FILTERING_TWO_DATASETS:
                    trainDatasetName = splitParams.eftdTrain.datasetSmartName;
                    testDatasetName = splitParams.eftdTest.datasetSmartName;
                    break;
                case SPLIT_SINGLE_DATASET:
                    testDatasetName = splitParams.ssdDatasetSmartName;
                    break;
                // Any other policy fails the whole label extraction instead of producing partial
                // labels.
                default:
                    throw new NotImplementedException("Unknown Train TestPolicy: " + splitParams.ttPolicy);
            }
        }

        // Covers both null and "", falling back to the analysis input dataset.
        if (StringUtils.isEmpty(testDatasetName)) {
            testDatasetName = defaultInputDataset;
        }

        // The same test dataset is written twice, so testDataset:* and evaluationDataset:* labels
        // carry identical values.
        SerializedDataset testDataset = datasetsDAO.getOrNull(AnyLoc.resolveSmart(projectKey, testDatasetName));
        addDatasetTags(testDataset, variablesContext, TEST_DATASET_NAMESPACE, toFill);
        addDatasetTags(testDataset, variablesContext, EVALUATION_DATASET_NAMESPACE, toFill);

        // Only the two-datasets policy sets a train name; otherwise train labels reuse the test
        // dataset name.
        if (null == trainDatasetName) {
            trainDatasetName = testDatasetName;
        }

        SerializedDataset trainDataset = datasetsDAO.getOrNull(AnyLoc.resolveSmart(projectKey, trainDatasetName));
        addDatasetTags(trainDataset, variablesContext, TRAIN_DATASET_NAMESPACE, toFill);
    }

    /**
     * Expand the labels and add them to the given map
     * @param namespace the namespace to add to input labels whose key has no separator
     * @param labels the original labels
     * @param variablesContext to expand labels of the recipe
     * @param toFill map filled with namespace:label.key (or label.key if it already contains the separator) -> expand(label.value)
     */

    protected static void expandLabels(String namespace, List<SimpleKeyValue> labels, VariablesContext variablesContext, Map<String, String> toFill) {
        // A null or empty namespace gives an empty prefix, so keys without a separator are stored
        // bare, as the evaluation-time builder does for recipe labels.
        String prefix;
        if (StringUtils.isNotEmpty(namespace)) {
            prefix = namespace + SEPARATOR;
        } else {
            prefix = "";
        }

        // Null or empty label lists add nothing.
        if (CollectionUtils.isNotEmpty(labels)) {
            for (SimpleKeyValue curLabel : labels) {
                String labelKey = Objects.toString(curLabel.key, "");
                // A key that already has a separator keeps its own namespace: with namespace
                // "model", "owner" becomes "model:owner" but "trainDataset:owner" stays as is and
                // can overwrite a dataset label. A null key becomes the prefix alone.
                toFill.put(labelKey.contains(SEPARATOR) ? labelKey : prefix + labelKey, variablesContext.expand(curLabel.value));
            }
        }
    }

    /**
     * Order of the returned list follows HashMap iteration, not insertion, so callers should look
     * labels up by key rather than by position.
     */
    protected static List<SimpleKeyValue> collectLabelsMap(Map<String, String> labels) {
        return labels.entrySet().stream().map(ent -> new SimpleKeyValue(ent.getKey(), ent.getValue())).collect(Collectors.toList());
    }

    /**
     * Clustering variant: the sampling dataset, or the input dataset when it is empty, is the only
     * dataset. Its tags fill the train, test and evaluation namespaces, then task labels go under
     * the model namespace. Runs inside a read transaction that is joined or opened and closed by
     * try-with-resources.
     */
    public static List<SimpleKeyValue> getTrainTimeLabels(final MLTaskLoc loc, final ClusteringMLTask task, final AnalysisCoreParams acp) {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
            VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
            VariablesContext variablesContext = variablesService.getForProject(loc.analysisProjectKey);

            String testDatasetName = task.sampling.datasetSmartName;
            if (StringUtils.isEmpty(testDatasetName)) {
                testDatasetName = acp.inputDatasetSmartName;
            }

            SerializedDataset testDataset = datasetsDAO.getOrNull(AnyLoc.resolveSmart(loc.analysisProjectKey, testDatasetName));

            Map<String, String> labelsMap = new HashMap<>();
            // All three namespaces get the same dataset's tags because clustering has no
            // train/test split.
            addDatasetTags(testDataset, variablesContext, TRAIN_DATASET_NAMESPACE, labelsMap);
            addDatasetTags(testDataset, variablesContext, TEST_DATASET_NAMESPACE, labelsMap);
            addDatasetTags(testDataset, variablesContext, EVALUATION_DATASET_NAMESPACE, labelsMap);
            // Task labels come last, so a task label whose key already names a dataset namespace
            // overrides the tag-derived value.
            expandLabels(MODEL_NAMESPACE, task.labels, variablesContext, labelsMap);
            return collectLabelsMap(labelsMap);
        } catch (IOException e) {
            logger.error("Error while extracting dataset labels", e);
            return new ArrayList<>();
        }
    }

    /**
     * Prediction variant: dataset labels follow the task's split parameters, then task labels are
     * added under the model namespace; read transaction and IOException handling match the
     * clustering overload.
     */
    public static List<SimpleKeyValue> getTrainTimeLabels(final MLTaskLoc loc, final PredictionMLTask task, final AnalysisCoreParams acp) {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            Map<String, String> labelsMap = new HashMap<>();
            DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
            VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
            VariablesContext variablesContext = variablesService.getForProject(loc.analysisProjectKey);

            getLabelsFromDatasetsTags(loc.analysisProjectKey, task.splitParams, acp.inputDatasetSmartName, datasetsDAO, variablesContext, labelsMap);

            expandLabels(MODEL_NAMESPACE, task.labels, variablesContext, labelsMap);
            return collectLabelsMap(labelsMap);
        } catch (IOException e) {
            logger.error("Error while extracting dataset labels", e);
            return new ArrayList<>();
        }
    }


    /**
     * Labels for a trained saved model. Unlike the getTrainTimeLabels overloads, it opens no
     * transaction and lets IOException propagate to the caller. Steps run in overriding order:
     * dataset tags, recipe labels, saved model tags, then the fixed date, algorithm, causal and
     * name keys, which therefore always win.
     */
    public static List<SimpleKeyValue> getTrainTimeLabels_T(SerializedRecipe recipe, SplitParams splitParams, SavedModel sm, String defaultInputDataset,
                                                            String algorithmName, ModelTrainInfo mti, ModelUserMeta mum) throws IOException {
        final DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext variablesContext = variablesService.getForProject(recipe.projectKey);
        Map<String, String> labelsMap = new HashMap<>();
        getLabelsFromDatasetsTags(recipe.projectKey, splitParams, defaultInputDataset, datasetsDAO, variablesContext, labelsMap);
        expandLabels(MODEL_NAMESPACE, recipe.labels, variablesContext, labelsMap);
        convertTagsToLabels(sm.tags, variablesContext, MODEL_NAMESPACE, labelsMap);
        // The train end time is used for both dates, so at train time model:date and
        // evaluation:date are equal; setTrainTime applies the same rule to existing lists.
        String trainEndDateTime = DKUDateUtils.isoFormatLocal(mti.endTime);
        labelsMap.put(MODEL_NAMESPACE + SEPARATOR + DATE, trainEndDateTime);
        labelsMap.put(EVALUATION_NAMESPACE + SEPARATOR + DATE, trainEndDateTime);
        labelsMap.put(MODEL_NAMESPACE + SEPARATOR + ALGORITHM, algorithmName);

        // Causal settings are not on the mini task, so they are read from the modeling params file
        // of the saved model's active version.
        if (sm.miniTask instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask) {
            FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
            PreTrainPredictionModelingParams preTrainModelingParams = fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);

            labelsMap.put(MODEL_NAMESPACE + SEPARATOR + CAUSAL_LEARNING_METHOD, preTrainModelingParams.causal_method.name());

            // The meta-learner label exists only for the META_LEARNER method; other methods get
            // only the learning-method label.
            if (PredictionModelingParams.CausalLearningMethod.META_LEARNER.equals(preTrainModelingParams.causal_method)) {
                labelsMap.put(MODEL_NAMESPACE + SEPARATOR + META_LEARNER, preTrainModelingParams.meta_learner.displayName);
            }
        }

        labelsMap.put(MODEL_NAMESPACE + SEPARATOR + NAME, mum.name);

        if (mum.sessionName != null) {
            labelsMap.put(MODEL_NAMESPACE + SEPARATOR + SESSION_NAME, mum.sessionName);
        }

        return collectLabelsMap(labelsMap);
    }

    /**
     * Evaluation-time labels: model user labels under the model namespace and the model name, then
     * evaluation and optional reference dataset tags, the current time as evaluation:date, recipe
     * labels, partitions and drift handling. A null model meta skips the model part entirely.
     */
    public static List<SimpleKeyValue> getEvaluationTimeLabels_T(
            String projectKey,
            ModelUserMeta mum,
            SerializedDataset evaluationDataset,
            SerializedDataset referenceDataset,
            List<SimpleKeyValue> recipeLabels,
            List<Partition> partitionsList,
            Map<String, DriftParams.PerColumnDriftParam> dataDriftColumnHandling) {

        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        VariablesContext variablesContext = variablesService.getForProject(projectKey);
        Map<String, String> labelsMap = new HashMap<>();


        if (null != mum) {
            expandLabels(MODEL_NAMESPACE, mum.labels, variablesContext, labelsMap);
            // The model's name is stored under the evaluation namespace as model-name, not as
            // model:name, since it names the model in the evaluation's list.
            String modelUserName = EVALUATION_NAMESPACE + SEPARATOR + MODEL_NAME;
            labelsMap.put(modelUserName, mum.name);
        }

        addDatasetTags(evaluationDataset, variablesContext, EVALUATION_DATASET_NAMESPACE, labelsMap);
        if (referenceDataset != null) {
            // Data drift : both evaluation (sample) and reference dataset
            addDatasetTags(referenceDataset, variablesContext, REFERENCE_DATASET_NAMESPACE, labelsMap);
        }
        // The date is set before recipe labels, so a recipe label keyed "evaluation:date" replaces
        // the current time.
        addEvaluationTime(labelsMap);
        // Null namespace: recipe label keys without a separator are stored bare, e.g. "owner"
        // stays "owner".
        expandLabels(null, recipeLabels, variablesContext, labelsMap);

        // Partitions and drift handling are added last, so they override recipe labels that use
        // the same keys.
        addPartitions(labelsMap, partitionsList);
        addDataDriftColumnHandling(labelsMap, dataDriftColumnHandling);

        return collectLabelsMap(labelsMap);
    }

    /**
     * Time series variant: the standard labels without a reference dataset, plus the forecast
     * horizon under "evaluation:nb-evaluation-timesteps", which setUniqueKeyValue places at the
     * end of the list after removing any existing entry.
     */
    public static List<SimpleKeyValue> getTSEvaluationTimeLabels_T(
            String projectKey,
            ModelUserMeta mum,
            SerializedDataset evaluationDataset,
            List<SimpleKeyValue> recipeLabels,
            List<Partition> partitionList,
            Map<String, DriftParams.PerColumnDriftParam> dataDriftColumnHandling,
            Integer maxNbForecastTimeSteps) {

        List<SimpleKeyValue> ret = getEvaluationTimeLabels_T(projectKey, mum, evaluationDataset, null, recipeLabels, partitionList, dataDriftColumnHandling);
        ret = EvaluationLabelsHelper.setUniqueKeyValue(ret, "evaluation:" + TS_NB_FORECAST_TIMESTEPS, Integer.toString(maxNbForecastTimeSteps));
        return ret;
    }

    /**
     * LLM variant: no model meta, reference dataset or drift handling, so only dataset, date,
     * recipe and partition labels, plus judge LLM names when they are not blank.
     */
    public static List<SimpleKeyValue> getLLMEvaluationTimeLabels_T(
            String projectKey,
            SerializedDataset evaluationDataset,
            List<SimpleKeyValue> recipeLabels,
            List<Partition> partitionList,
            @Nullable String embeddingLLMFriendlyName,
            @Nullable String completionLLMFriendlyName) {

        List<SimpleKeyValue> ret = getEvaluationTimeLabels_T(projectKey, null, evaluationDataset, null, recipeLabels, partitionList, null);
        if (StringUtils.isNotBlank(embeddingLLMFriendlyName)) {
            ret = setUniqueKeyValue(ret, EVALUATION_NAMESPACE + SEPARATOR + EMBEDDING_LLM_AS_A_JUDGE, embeddingLLMFriendlyName);
        }
        if (StringUtils.isNotBlank(completionLLMFriendlyName)) {
            ret = setUniqueKeyValue(ret, EVALUATION_NAMESPACE + SEPARATOR + COMPLETION_LLM_AS_A_JUDGE, completionLLMFriendlyName);
        }

        return ret;
    }

    /**
     * Agent variant: builds the LLM evaluation labels, then adds the agent id and version and one
     * label for each enabled custom trait, single-turn or conversation, whose completion LLM
     * differs from the recipe's.
     */
    public static List<SimpleKeyValue> getAgentEvaluationTimeLabels_T(
            final String projectKey,
            final SerializedDataset evaluationDataset,
            final List<SimpleKeyValue> recipeLabels,
            final List<Partition> partitionList,
            final @Nullable String embeddingLLMFriendlyName,
            final @Nullable String completionLLMFriendlyName,
            final @Nullable String evaluatedAgentId,
            final @Nullable String evaluatedAgentVersion,
            final @Nullable String recipeCompletionLLMId,
            final List<CustomEvaluationTrait> customTraits,
            final List<CustomEvaluationTrait> customConversationTraits) {

        List<SimpleKeyValue> ret = getLLMEvaluationTimeLabels_T(projectKey, evaluationDataset, recipeLabels, partitionList, embeddingLLMFriendlyName, completionLLMFriendlyName);
        if (StringUtils.isNotBlank(evaluatedAgentId)) {
            ret = setUniqueKeyValue(ret, EVALUATION_NAMESPACE + SEPARATOR + EVALUATED_AGENT_ID, evaluatedAgentId);
        }
        if (StringUtils.isNotBlank(evaluatedAgentVersion)) {
            ret = setUniqueKeyValue(ret, EVALUATION_NAMESPACE + SEPARATOR + EVALUATED_AGENT_VERSION, evaluatedAgentVersion);
        }

        // Add completion LLMs used in custom traits (if different than top-level completion LLM)
        for (final CustomEvaluationTrait trait : CollectionUtils.emptyIfNull(customTraits)) {
            // A trait is skipped when null, disabled, unnamed, with a blank LLM id, with the
            // literal text "null" in any case as its id, or when its LLM equals the recipe's own
            // completion LLM.
            if ((trait != null) && trait.enabled && StringUtils.isNotBlank(trait.name) && StringUtils.isNotBlank(trait.completionLLMId) &&
                !StringUtils.equalsIgnoreCase(trait.completionLLMId, "null") && !StringUtils.equals(trait.completionLLMId, recipeCompletionLLMId)) {
                // The trait name is trimmed, lower-cased and has whitespace runs replaced by "-":
                // " Answer  Relevance " gives "answer-relevance". Two traits that normalize to the
                // same name keep only the later one's LLM id.
                ret = setUniqueKeyValue(ret, EVALUATION_NAMESPACE + SEPARATOR + COMPLETION_LLM_AS_A_JUDGE_SINGLE_TURN_OVERRIDE_PREFIX + trait.name.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "-"), trait.completionLLMId);
            }
        }
        // Conversation traits get the same filtering and key normalization, under the conversation
        // prefix, so a name can appear in both lists without clashing.
        for (final CustomEvaluationTrait trait : CollectionUtils.emptyIfNull(customConversationTraits)) {
            if ((trait != null) && trait.enabled && StringUtils.isNotBlank(trait.name) && StringUtils.isNotBlank(trait.completionLLMId) &&
                !StringUtils.equalsIgnoreCase(trait.completionLLMId, "null") && !StringUtils.equals(trait.completionLLMId, recipeCompletionLLMId)) {
                ret = setUniqueKeyValue(ret, EVALUATION_NAMESPACE + SEPARATOR + COMPLETION_LLM_AS_A_JUDGE_CONVERSATION_OVERRIDE_PREFIX + trait.name.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "-"), trait.completionLLMId);
            }
        }

        return ret;
    }

    /**
     * Replaces every entry with the given key by one appended at the end, returning a new list. A
     * blank value returns the input list itself, unchanged, so an existing value for the key is
     * kept rather than removed.
     */
    private static List<SimpleKeyValue> setUniqueKeyValue(final List<SimpleKeyValue> list, final String key, final String value) {
        if (StringUtils.isNotBlank(value)) {
            final List<SimpleKeyValue> result = list.stream().filter(kv -> !StringUtils.equals(key, kv.key)).collect(Collectors.toList());
            result.add(new SimpleKeyValue(key, value));
            return result;
        }

        return list;
    }

    public static List<SimpleKeyValue> getEvaluationTimeLabels_T(
            String projectKey,
            ModelUserMeta mum,
            SerializedDataset evaluationDataset,
            List<SimpleKeyValue> recipeLabels,
            List<Partition> partitionList,
            Map<String, DriftParams.PerColumnDriftParam> dataDriftColumnHandling) {

        return getEvaluationTimeLabels_T(projectKey, mum, evaluationDataset, null, recipeLabels, partitionList, dataDriftColumnHandling);
    }

    /**
     * Returns a new list where the algorithm, name and session-name keys are rebuilt from the
     * modeling set; the input list is not modified. Only prediction, deep hub and clustering
     * pre-train params are handled; any other type throws IllegalArgumentException.
     */
    public static List<SimpleKeyValue> setAlgorithmModelNameAndSessionNameToLabels(List<SimpleKeyValue> existingLabels, WorkSet.ModelingSet ms) {
        String algorithmKey = MODEL_NAMESPACE + SEPARATOR + ALGORITHM;
        String nameKey = MODEL_NAMESPACE + SEPARATOR + NAME;
        String sessionNameKey = MODEL_NAMESPACE + SEPARATOR + SESSION_NAME;

        List<SimpleKeyValue> labels = existingLabels
                .stream()
                .filter(kv -> !Arrays.asList(algorithmKey, nameKey, sessionNameKey).contains(kv.key))
                .collect(Collectors.toList());

        if (ms.modelingParams instanceof PreTrainPredictionModelingParams) {
            PreTrainPredictionModelingParams predictionModelingParams = (PreTrainPredictionModelingParams) ms.modelingParams;

            // Learning-method and meta-learner labels are added only when a causal method is set;
            // only the three keys above were filtered out beforehand.
            if (predictionModelingParams.causal_method != null) {
                String learningMethodKey = MODEL_NAMESPACE + SEPARATOR + CAUSAL_LEARNING_METHOD;
                labels.add(new SimpleKeyValue(learningMethodKey, predictionModelingParams.causal_method.name()));

                if (PredictionModelingParams.CausalLearningMethod.META_LEARNER.equals(predictionModelingParams.causal_method)) {
                    String metaLearnerKey = MODEL_NAMESPACE + SEPARATOR + META_LEARNER;
                    labels.add(new SimpleKeyValue(metaLearnerKey, predictionModelingParams.meta_learner.displayName));
                }
            }

            labels.add(new SimpleKeyValue(algorithmKey, predictionModelingParams.algorithm.name()));

        } else if (ms.modelingParams instanceof DeepHubPreTrainModelingParams) {
            // Deep hub params have no algorithm enum used here, so the generated name serves as
            // the algorithm label.
            labels.add(new SimpleKeyValue(algorithmKey, ms.modelingParams.generateName()));

        } else if (ms.modelingParams instanceof PreTrainClusteringModelingParams) {
            labels.add(new SimpleKeyValue(algorithmKey, ((PreTrainClusteringModelingParams) ms.modelingParams).algorithm.name()));

        } else {
            throw new IllegalArgumentException("Unsupported modeling params: " + ms.modelingParams.getClass().getSimpleName());
        }

        labels.add(new SimpleKeyValue(nameKey, ms.userMeta.name));
        // Session name is optional; without it the old session-name label stays removed.
        if (ms.userMeta.sessionName != null) {
            labels.add(new SimpleKeyValue(sessionNameKey, ms.userMeta.sessionName));
        }

        return labels;
    }

    /**
     * Adds the model user name to the list of labels. If there is already a
     * name in the list, replaces it.
     *
     * @param existingLabels the original labels
     * @param modelName a human-readable name
     * @return the labels with the added user-defined name
     */
    public static List<SimpleKeyValue> setModelNameToLabels(List<SimpleKeyValue> existingLabels, String modelName) {
        // Because setUniqueKeyValue ignores blank values, a blank name leaves the existing
        // model:name label in place.
        String nameKey = MODEL_NAMESPACE + SEPARATOR + NAME;
        List<SimpleKeyValue> labels = setUniqueKeyValue(existingLabels, nameKey, modelName);
        return labels;
    }

    /**
     * Sets model:date and evaluation:date to the same formatted train time, replacing earlier
     * values of both keys.
     */
    public static List<SimpleKeyValue> setTrainTime(List<SimpleKeyValue> existingLabels, long trainTime) {
        String modelKey = MODEL_NAMESPACE + SEPARATOR + DATE;
        String evaluationKey = EVALUATION_NAMESPACE + SEPARATOR + DATE;
        String trainTimeStr = DKUDateUtils.isoFormatLocal(trainTime);
        List<SimpleKeyValue> labels = setUniqueKeyValue(existingLabels, modelKey, trainTimeStr);
        labels = setUniqueKeyValue(labels, evaluationKey, trainTimeStr);
        return labels;
    }

    /**
     * Uses the current local time, so every call stamps a different date; it is called once per
     * evaluation-time build.
     */
    private static void addEvaluationTime(Map<String, String> labelsMap) {
        String key = EVALUATION_NAMESPACE + SEPARATOR + DATE;
        labelsMap.put(key, DKUDateUtils.isoFormatLocalNow());
    }

    /**
     * Returns a mutable list holding only the model:name label.
     */
    public static List<SimpleKeyValue> getMLflowSMVLabels(String modelName) {
        String modelNameKey = MODEL_NAMESPACE + SEPARATOR + NAME;
        List<SimpleKeyValue> labels = new ArrayList<>();
        labels.add(new SimpleKeyValue(modelNameKey, modelName));
        return labels;
    }

    /**
     * Writes a comma-separated list of partition ids and their count under the evaluation dataset
     * namespace. Nothing is written for a null or empty list or for a single partition whose id is
     * "NP"; ids "a" and "b" give "a, b" and count "2".
     */
    public static void addPartitions(Map<String, String> labelsMap, List<Partition> partitionList) {
        String partitionsKey = EVALUATION_DATASET_NAMESPACE + SEPARATOR + PARTITIONS;
        String partitionCountKey = EVALUATION_DATASET_NAMESPACE + SEPARATOR + PARTITION_COUNT;
        if (partitionList == null || partitionList.isEmpty() || (partitionList.size() == 1 && "NP".equals(partitionList.get(0).id()))) {
            return;
        }
        String partitions = partitionList.stream().map(Partition::id).collect(Collectors.joining(", "));
        labelsMap.put(partitionsKey, partitions);
        labelsMap.put(partitionCountKey, String.valueOf(partitionList.size()));
    }

    /**
     * Summarizes per-column drift handling as "column(HANDLING)", with disabled columns shown as
     * "column(IGNORED)". Entries are sorted as whole strings, so the label is stable despite map
     * order; a null or empty map writes nothing.
     */
    public static void addDataDriftColumnHandling(Map<String, String> labelsMap, Map<String, DriftParams.PerColumnDriftParam> dataDriftColumnHandling) {
        String dataDriftColumnHandlingKey = EVALUATION_NAMESPACE + SEPARATOR + DATA_DRIFT_COLUMN_HANDLING;
        if (MapUtils.isEmpty(dataDriftColumnHandling))
            return;
        labelsMap.put(dataDriftColumnHandlingKey, dataDriftColumnHandling.entrySet().stream()
                .map(entry -> entry.getKey() + "(" + ((!entry.getValue().enabled) ? "IGNORED" : entry.getValue().handling.name()) + ")")
                .sorted()
                .collect(Collectors.joining(", ")));
    }

    /**
     * Used only by the two getTrainTimeLabels overloads to log IOException; static initialization
     * runs before any method, so its late position is harmless.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");
}
