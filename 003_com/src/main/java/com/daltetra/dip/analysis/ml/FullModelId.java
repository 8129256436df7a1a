/*
 * Identifies one trained model and maps that identity to its folders and JSON artifacts on disk.
 * The model is either a run inside an analysis ML task session or a saved model version, and
 * either kind may be a single partition of a partitioned model. Ids are parsed from and printed
 * back to compact "A-..." and "S-..." strings, or project-relative "*" forms, by the regex
 * patterns together with toString and toSmartModelLikeId. Most readers first resolve the model,
 * preprocessing or session folder for the id's type and then parse a named file there, while
 * MLflow-imported versions answer several of these calls from their own metadata instead.
 * Partition ids are derived from a parts file kept on the partitioned base model, which is read
 * lazily into two transient caches. Static helpers read performance and statistics files from any
 * given model folder, and others trim timeseries forecasts down to a snippet.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeployment;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc.SplitRef;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.KerasModelTrainingInfo;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelPerf;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo.Origin;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.ClassificationModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.ClassificationModelPredictionInfos;
import com.daltetra.dip.analysis.model.prediction.ColumnImportance;
import com.daltetra.dip.analysis.model.prediction.DataEvaluationMetrics;
import com.daltetra.dip.analysis.model.prediction.DeepHubPredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelPerf;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelPredictionInfos;
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf;
import com.daltetra.dip.analysis.model.prediction.OtherClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract.PartitionedModelSummary;
import com.daltetra.dip.analysis.model.prediction.PerTimeSeriesMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelFeaturesDistribution;
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPredictionInfos;
import com.daltetra.dip.analysis.model.prediction.RegressionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPredictionInfos;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUsage;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.input.stream.LineReader;
import com.daltetra.dip.mec.engine.CSVSchemaAdapter;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.partitioning.StratifiedModelUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.savedmodels.agents.CustomAgentMeta;
import com.daltetra.dip.savedmodels.agents.LoadedCustomAgent;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.base.Preconditions;

import java.beans.Transient;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * All identity fields are final and the constructor fixes which ones are set: an analysis id
 * leaves smId, smVersionId and partitionVersion null, and a saved id leaves taskLoc, sessionId,
 * preprocessingId and modelId null. The only mutable state is the two transient caches filled from
 * the parts file.
 */
public class FullModelId extends ModelLikeId {
    /**
     * Name of the subfolder under the main (model) folder that getPostOperationsFolder resolves,
     * and that holds the subpopulation file.
     */
    public static final String POSTTRAIN_SUBFOLDER = "posttrain";

    /**
     * Both parameter files are resolved inside the model folder by getAssertionsFile and
     * getOverridesFile.
     */
    public static final String ASSERTION_PARAMS_FILENAME = "rassertions.json";
    public static final String OVERRIDES_PARAMS_FILENAME = "roverrides.json";

    /**
     * Origin record of a saved model version. isModelUsable treats its presence as the sign that a
     * non-partition saved version is usable, and getSmOrigin reads it.
     */
    public static final String SMO_FILENAME = "sm_origin.json";
    private static final String MODEL_TRAIN_INFO_FILENAME = "train_info.json";
    /**
     * Base name only: getPartFile may resolve it to a compressed variant, and savePartFile writes
     * "parts.json.gz" when no part file exists yet.
     */
    private static final String PARTS_FILE_BASE_FILENAME = "parts.json";
    private static final String LLM_INFO_FILENAME = "llm_info.json";
    private static final String USER_META_FILENAME = "user_meta.json";

    /**
     * Upper bound on the entries kept in each list of each time series when a forecast snippet is
     * built by clipTimeseriesEvaluationForecastsForSnippet.
     */
    private static final int TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES = 1000;

    private static final String ACTUAL_PARAMS_FILENAME = "actual_params.json";

    /**
     * ANALYSIS ids are built by the MLTaskLoc constructor and SAVED ids by the two project-key
     * constructors; nearly every method branches on this value.
     */
    public enum Type {
        ANALYSIS, SAVED;
    }

    /**
     * Kept public and final; equals compares it first, so ids of different types are never equal.
     */
    public final Type type;

    private final MLTaskLoc taskLoc; // for runs only
    protected final String smId; // for saved models only.
    protected final String smVersionId; // for saved models only.

    private final String sessionId; // for runs only
    private final String preprocessingId; // for runs only
    private final String modelId; // for runs only

    /**
     * For analysis ids this is decoded from the "-part-" group of preprocessingId in the
     * constructor, so the two values always agree.
     */
    protected final String partitionName; // null unless this is a model partition
    protected final String partitionVersion; // only set for saved model partitions

    /**
     * Returns the saved model id, which is null for analysis ids.
     */
    @Override
    public String getId() {
        return smId;
    }

    /**
     * A version id must consist entirely of word characters, so "v2" passes and "v-2" is rejected
     * by checkVersionId.
     */
    private static final Pattern SAVED_MODEL_VERSIONID_PATTERN = Pattern.compile("^\\w+$");

    /**
     * Saved-model task id pattern
     */
    public static final Pattern SAVED_MODEL_PATTERN = Pattern.compile("^S-(?<projectKey>\\w+)-(?<savedModelId>\\w+)-(?<versionId>\\w+)(?:-part-(?<partitionName>\\w+)-(?<partitionVersion>v?\\d+))?$");
    /**
     * Same layout as SAVED_MODEL_PATTERN, with "*" in place of the project key, which is supplied
     * later by the caller's context project. Because \w never matches a hyphen, each
     * hyphen-separated group splits unambiguously, and partition names appear in the id only in
     * encoded form.
     */
    public static final Pattern SMART_SAVED_MODEL_PATTERN = Pattern.compile("^S-\\*-(?<savedModelId>\\w+)-(?<versionId>\\w+)(?:-part-(?<partitionName>\\w+)-(?<partitionVersion>v?\\d+))?$");

    /**
     * Full match is forced by the ^ and $ anchors even though find() is used. Example:
     * "S-PROJ-sm1-v2" yields project PROJ, saved model sm1 and version v2 with no partition.
     * "S-PROJ-sm1-v2-part-abc-v1" additionally yields partition "abc", after decoding, at
     * partition version "v1".
     */
    protected static FullModelId parseSavedModelId(String fullRunId) {
        Matcher matcher = SAVED_MODEL_PATTERN.matcher(fullRunId);
        if(!matcher.find()) {
            throw new IllegalArgumentException("Invalid saved model id: " + fullRunId);
        }
        // Both partition groups are required to be non-blank before a partition id is built;
        // otherwise the plain version constructor is used and any partition part is dropped.
        if (StringUtils.isNotBlank(matcher.group("partitionName")) && StringUtils.isNotBlank(matcher.group("partitionVersion"))) {
            String partitionName = PartitioningUtils.decode(matcher.group("partitionName"));
            return new FullModelId(matcher.group("projectKey"), matcher.group("savedModelId"), matcher.group("versionId"),
                    partitionName, matcher.group("partitionVersion"));
        } else {
            return new FullModelId(matcher.group("projectKey"), matcher.group("savedModelId"), matcher.group("versionId"));
        }
    }

    /**
     * Resolves a "S-*-..." id against contextProjectKey. A missing context key raises an Error
     * rather than an exception, and an id that does not fit the smart pattern raises
     * IllegalArgumentException.
     */
    protected static FullModelId parseSmartSavedModelId(String smartFullId, String contextProjectKey) {
        if (StringUtils.isEmpty(contextProjectKey))
            throw new Error("Smart id expected, but no contextProjectKey provided. Can not parse " + smartFullId);

        Matcher matcher = SMART_SAVED_MODEL_PATTERN.matcher(smartFullId);
        if(!matcher.find()) {
            throw new IllegalArgumentException("Invalid smart saved model id: " + smartFullId);
        }
        if (StringUtils.isNotBlank(matcher.group("partitionName")) && StringUtils.isNotBlank(matcher.group("partitionVersion"))) {
            String partitionName = PartitioningUtils.decode(matcher.group("partitionName"));
            return new FullModelId(contextProjectKey, matcher.group("savedModelId"), matcher.group("versionId"),
                    partitionName, matcher.group("partitionVersion"));
        } else {
            return new FullModelId(contextProjectKey, matcher.group("savedModelId"), matcher.group("versionId"));
        }
    }

    /**
     * Analysis task id pattern
     */
    public static final Pattern ANALYSIS_PPS_PATTERN = Pattern.compile("(?<ppsId>pp[0-9]+(?:-part-(?<partitionName>\\w+)|-base)?)");
    /**
     * Built in a static block from ANALYSIS_PPS_PATTERN, so the preprocessing ids this pattern
     * accepts are the same ones the constructor inspects for a partition name. Example:
     * "A-PROJ-an1-task1-s3-pp2-m5" gives analysis an1, ML task task1, session s3, preprocessing
     * pp2 and model m5. The preprocessing group may also read "pp2-base" or "pp2-part-<name>".
     */
    public static final Pattern ANALYSIS_PATTERN;
    /**
     * Captures only the leading "pp<digits>" of a preprocessing id, so sibling base or partition
     * ids can be rebuilt from it by swapping the suffix.
     */
    private static final Pattern PREPROCESSING_ID_PATTERN = Pattern.compile("^(?<id>pp[0-9]+)");

    static {
        ANALYSIS_PATTERN = Pattern
            .compile("^A-(?<projectKey>\\w+)-(?<analysisId>\\w+)-(?<mlTaskId>\\w+)-(?<sessionId>s[0-9]+)-" + ANALYSIS_PPS_PATTERN.pattern() + "-(?<modelId>m[0-9]+)$");
    }
    public static final Pattern SMART_ANALYSIS_PATTERN;

    static {
        SMART_ANALYSIS_PATTERN = Pattern
            .compile("^A-\\*-(?<analysisId>\\w+)-(?<mlTaskId>\\w+)-(?<sessionId>s[0-9]+)-" + ANALYSIS_PPS_PATTERN.pattern() + "-(?<modelId>m[0-9]+)$");
    }

    /**
     * The whole ppsId, suffix included, is passed through unchanged; the constructor then derives
     * partitionName from it.
     */
    protected static FullModelId parseAnalysisId(String fullRunId) {
        Matcher matcher = ANALYSIS_PATTERN.matcher(fullRunId);
        if(!matcher.find()) {
            throw new IllegalArgumentException("Invalid analysis model id " + fullRunId);
        }
        MLTaskLoc tl = new MLTaskLoc(matcher.group("projectKey"), matcher.group("analysisId"), matcher.group("mlTaskId"));
        return new FullModelId(tl, matcher.group("sessionId"), matcher.group("ppsId"), matcher.group("modelId"));
    }

    /**
     * Same as parseAnalysisId, except that the project key comes from contextProjectKey rather
     * than from the string, which must use "*" in that position.
     */
    protected static FullModelId parseSmartAnalysisId(String smartFullId, String contextProjectKey) {
        if (StringUtils.isEmpty(contextProjectKey))
            throw new Error("Smart id expected, but no contextProjectKey provided. Can not parse " + smartFullId);

        Matcher matcher = SMART_ANALYSIS_PATTERN.matcher(smartFullId);
        if(!matcher.find()) {
            throw new IllegalArgumentException("Invalid analysis model id " + smartFullId);
        }
        MLTaskLoc tl = new MLTaskLoc(contextProjectKey, matcher.group("analysisId"), matcher.group("mlTaskId"));
        return new FullModelId(tl, matcher.group("sessionId"), matcher.group("ppsId"), matcher.group("modelId"));
    }

    /**
     * Dispatches on the first character only. Smart "S-*" or "A-*" ids are rejected here, because
     * "*" is not a word character and the full patterns then fail to match; they need the
     * parseSmart variants and a context project.
     */
    public static FullModelId parse(String fullRunId) {
        if(fullRunId.startsWith("S")){
            return parseSavedModelId(fullRunId);
        }else if(fullRunId.startsWith("A")){
            return parseAnalysisId(fullRunId);
        }else{
            throw new IllegalArgumentException("Invalid model id " + fullRunId);
        }
    }

    /**
     * Saved ids are attached to their saved model, while analysis ids are attached to the
     * enclosing analysis, so every run in one analysis shares one store.
     */
    @Override
    public TaggableObjectRef getUnderlyingStore() {
        if(Type.SAVED == this.type) {
            return new TaggableObjectRef(projectKey, TaggableType.SAVED_MODEL, smId);
        }else{
            return new TaggableObjectRef(this.taskLoc.analysisProjectKey, TaggableType.ANALYSIS, this.taskLoc.analysisId);
        }
    }

    /**
     * Analysis partitions are derived purely from the id text. Saved partitions also need the
     * partition's version, which is looked up in the parts file; a partition missing from that
     * file yields a null version.
     */
    public FullModelId getModelPartition(String partitionName) throws IOException {
        if (type == Type.ANALYSIS) {
            return getAnalysisModelPartition(partitionName);
        } else {
            return getSMModelPartition(partitionName, getPartitionVersionId(partitionName));
        }
    }

    /**
     * Example: with preprocessingId "pp2-base" the leading "pp2" is kept and the partition suffix
     * produced by StratifiedModelUtils is appended; session and model ids stay the same.
     */
    private FullModelId getAnalysisModelPartition(String partitionName) {
        assert this.type == Type.ANALYSIS;
        String newPpsId = String.format("%s%s", extractPreprocessingId(), StratifiedModelUtils.generatePartitionSuffix(partitionName));
        return new FullModelId(taskLoc, sessionId, newPpsId, modelId);
    }

    /**
     * The new id keeps this id's project, saved model and version and differs only in its
     * partition fields.
     */
    public FullModelId getSMModelPartition(String partitionName, String partitionVersionId) {
        assert this.type == Type.SAVED;
        return new FullModelId(projectKey, smId, smVersionId, partitionName, partitionVersionId);
    }

    /**
     * For analysis ids a preprocessingId such as "pp2-part-abc" becomes "pp2-base". For saved ids
     * the partition fields are simply dropped.
     */
    public FullModelId getPartitionedBaseModel() {
        if (type == Type.ANALYSIS) {
            String newPpsId = String.format("%s%s", extractPreprocessingId(), "-base");
            return new FullModelId(taskLoc, sessionId, newPpsId, modelId);
        } else {
            return new FullModelId(projectKey, smId, smVersionId);
        }
    }

    /**
     * Only meaningful for analysis ids, since saved ids have a null preprocessingId. Throws when
     * the id does not begin with "pp" followed by digits.
     */
    private String extractPreprocessingId() {
        Matcher idMatcher = PREPROCESSING_ID_PATTERN.matcher(preprocessingId);
        if(!idMatcher.find()) {
            throw new IllegalArgumentException("FullModelId has incorrect preprocessingId: " + preprocessingId);
        }
        return idMatcher.group("id");
    }

    /**
     * Accepts only the full "A-<project>-..." form; smart "A-*" ids do not match ANALYSIS_PATTERN
     * and throw.
     */
    public static String extractAnalysisId(String fullModelId) {
        Matcher idMatcher = ANALYSIS_PATTERN.matcher(fullModelId);
        if(!idMatcher.find()) {
            throw new IllegalArgumentException("Cannot extract analysis ID from " + fullModelId);
        }
        return idMatcher.group("analysisId");
    }

    /**
     * Validates the task location when there is one, then the project, then passes every id
     * component that can end up in a file path to DKUFileUtils.checkNoPossibleEscape.
     */
    public void checkIdsValidity(String enforceProjectKey) throws DKUSecurityException {
        if (taskLoc != null)
            taskLoc.checkIdsValidity(enforceProjectKey);
        // A null enforceProjectKey skips the project comparison. Otherwise the comparison uses
        // getProjectKey, which for analysis ids is the task location's project.
        if (enforceProjectKey != null && !enforceProjectKey.equals(getProjectKey())) {
            throw new DKUSecurityException("Model must be within project " + enforceProjectKey + ", but was in " + getProjectKey());
        }
        DKUFileUtils.checkNoPossibleEscape(this.projectKey, "smProjectKey");
        DKUFileUtils.checkNoPossibleEscape(this.smId, "smId");
        DKUFileUtils.checkNoPossibleEscape(this.smVersionId, "smVersionId");
        DKUFileUtils.checkNoPossibleEscape(this.sessionId, "sessionId");
        DKUFileUtils.checkNoPossibleEscape(this.preprocessingId, "preprocessingId");
        DKUFileUtils.checkNoPossibleEscape(this.modelId, "modelId");
    }

    /**
     * Called from both saved constructors before any field is assigned. Rejects null versions and
     * any version that is not made only of word characters.
     */
    private void checkVersionId(String versionId) {
        if (versionId == null)
            throw new IllegalArgumentException("No version (null) specified as active for Saved Model " + smId);
        Matcher modelIdMatcher = SAVED_MODEL_VERSIONID_PATTERN.matcher(versionId);
        if(!modelIdMatcher.find()) {
            throw new IllegalArgumentException("Invalid model version id " + versionId);
        }
    }

    /**
     * Analysis constructor: the super project key is left null, and getProjectKey reads the
     * project from taskLoc instead. A null taskLoc fails immediately through
     * Preconditions.checkNotNull.
     */
    public FullModelId(MLTaskLoc taskLoc, String sessionId, String preprocessingId, String modelId) {
        super(null, ModelLikeId.ModelLikeType.DOCTOR_MODEL);
        this.type = Type.ANALYSIS;
        this.taskLoc = Preconditions.checkNotNull(taskLoc);
        this.sessionId = sessionId;
        this.modelId = modelId;
        this.preprocessingId = preprocessingId;
        // matches() requires the whole preprocessingId to fit the pattern. "pp2-part-abc" gives
        // the decoded name "abc", while "pp2" and "pp2-base" leave partitionName null.
        Matcher matcher = ANALYSIS_PPS_PATTERN.matcher(preprocessingId);
        if (matcher.matches() && StringUtils.isNotBlank(matcher.group("partitionName"))) {
            this.partitionName = PartitioningUtils.decode(matcher.group("partitionName"));
        } else {
            this.partitionName = null;
        }
        this.smId = null;
        this.smVersionId = null;
        this.partitionVersion = null;
    }

    /**
     * Saved partition constructor. partitionName is stored already decoded, and toString and
     * getModelFolder encode it again when they need to.
     */
    public FullModelId(String projectKey, String smId, String versionId, String partitionName, String partitionVersion) {
        super(projectKey, ModelLikeId.ModelLikeType.DOCTOR_MODEL);
        this.checkVersionId(versionId);
        this.type = Type.SAVED;
        this.smId = smId;
        this.smVersionId = versionId;
        this.partitionName = partitionName;
        this.partitionVersion = partitionVersion;
        this.sessionId = null;
        this.preprocessingId = null;
        this.modelId = null;
        this.taskLoc = null;
    }

    /**
     * Saved constructor for a whole version, or for the base of a partitioned version; both
     * partition fields stay null.
     */
    public FullModelId(String projectKey, String smId, String versionId) {
        super(projectKey, ModelLikeId.ModelLikeType.DOCTOR_MODEL);
        this.type = Type.SAVED;
        checkVersionId(versionId);
        this.smVersionId = versionId;
        this.smId = smId;
        this.taskLoc = null;
        this.sessionId = null;
        this.preprocessingId = null;
        this.modelId = null;
        this.partitionName = null;
        this.partitionVersion = null;
    }

    public Type getType() {
        return this.type;
    }

    /**
     * Inverse of parse: the output is the string that parseAnalysisId or parseSavedModelId reads
     * back. Example: "A-PROJ-an1-task1-s3-pp2-m5", or "S-PROJ-sm1-v2" followed by the partition
     * suffix for a saved partition.
     */
    public String toString() {
        if (this.type == Type.ANALYSIS) {
            return String.format("A-%s-%s-%s-%s-%s-%s", taskLoc.analysisProjectKey, taskLoc.analysisId, taskLoc.mlTaskId, sessionId, preprocessingId, modelId);
        } else if (this.type == Type.SAVED) {
            String smVersion = smVersionId;
            if (StringUtils.isNotBlank(partitionName)) {
                smVersion += StratifiedModelUtils.generatePartitionSuffix(partitionName, partitionVersion);
            }
            return String.format("S-%s-%s-%s", projectKey, smId, smVersion);
        } else {
            throw new Error("Unreachable");
        }
    }

    /**
     * Analysis ids take their project from the task location because the constructor passes null
     * as the super project key.
     */
    @Override
    public String getProjectKey() {
        if (this.type == Type.ANALYSIS) {
            return this.taskLoc.analysisProjectKey;
        } else if (this.type == Type.SAVED) {
            return this.projectKey;
        } else {
            throw new Error("Unreachable");
        }
    }

    /**
     * The assertion runs only when the JVM has assertions enabled; otherwise saved ids simply get
     * null.
     */
    public MLTaskLoc getTaskLoc() {
        assert (this.type == Type.ANALYSIS);
        return taskLoc;
    }

    public String getSessionId() {
        assert (this.type == Type.ANALYSIS);
        return sessionId;
    }

    /**
     * Reads the key stored by the super constructor, which is null for analysis ids.
     */
    public String getSavedModelProjectKey() {
        return this.projectKey;
    }

    public String getSavedModelID() {
        return this.smId;
    }

    public String getSavedModelVersionID() {
        return smVersionId;
    }

    public String getPartitionVersion() {
        return partitionVersion;
    }

    public String getPartitionName() {
        return partitionName;
    }

    /**
     * The partitionName field alone decides this; an analysis id with a "-part-" preprocessing id
     * counts as a partition.
     */
    public boolean isModelPartition() {
        return StringUtils.isNotBlank(partitionName);
    }

    /**
     * For analysis ids the answer comes from the id text alone. For saved ids it checks whether a
     * part file exists on disk, so each call touches the filesystem.
     */
    public boolean isPartitionedBaseModel() {
        if (type == Type.ANALYSIS) {
            return StringUtils.isBlank(partitionName) && StringUtils.endsWith(preprocessingId, "-base");
        } else {
            return getPartFile().exists();
        }
    }

    /**
     * Filled on the first call to getPartitionedModelExtract and returned as-is afterwards, even
     * if savePartFile later rewrites the file.
     */
    private transient PartitionedModelExtract extract;
    /**
     * Parses the parts file and then, before caching, overwrites each summary snippet's
     * fullModelId with the id string of the matching partition of this model. The snippets
     * therefore always point at partitions of this id, whatever id the file itself stored.
     */
    public PartitionedModelExtract getPartitionedModelExtract() throws IOException {
        assert isPartitionedBaseModel() : "Expected partitioned base model";
        if (extract == null) {
            PartitionedModelExtract tmpExtract = parsePossiblyCompressedJsonFile(getPartFile(), PartitionedModelExtract.class);
            for (Map.Entry<String, PartitionedModelExtract.PartitionedModelSummary> entry : tmpExtract.summaries.entrySet()) {
                String partitionName = entry.getKey();
                PartitionedModelExtract.PartitionedModelSummary summary = entry.getValue();
                FullModelId partitionFmi;
                switch (this.type) {
                    case ANALYSIS:
                        partitionFmi = getAnalysisModelPartition(partitionName);
                        break;
                    case SAVED:
                        // Saved partitions take their version from the extract's own versions map,
                        // keyed by partition name.
                        partitionFmi = getSMModelPartition(partitionName, tmpExtract.versions.get(partitionName));
                        break;
                    default:
                        throw new IllegalArgumentException("Unreachable");
                }
                // Mutates the freshly parsed extract; the result is published to the cache field
                // only after every snippet has been rewritten.
                summary.snippet.fullModelId = partitionFmi.toString();
            }
            extract = tmpExtract;
        }
        return extract;
    }

    /**
     * Partition name to partition version, cached the first time getPartitionToVersion succeeds;
     * it is only meaningful for saved ids.
     */
    private transient Map<String, String> partitionToVersion;

    @Transient
    public Map<String, String> getPartitionToVersion() throws IOException {
        if (partitionToVersion == null) {
            assert type == Type.SAVED : "Expected saved model";
            if (isModelPartition()) {
                // getPartitionedBaseModel creates a new id on every call, so that id's extract
                // cache is discarded and only the resulting map is kept here.
                partitionToVersion = this.getPartitionedBaseModel().getPartitionedModelExtract().versions;
            } else if (isPartitionedBaseModel()) {
                partitionToVersion = getPartitionedModelExtract().versions;
            } else {
                throw new IllegalArgumentException("Expected partitioned model, was " + this.toString());
            }
        }
        return partitionToVersion;
    }

    @Transient
    private String getPartitionVersionId(String partitionName) throws IOException {
        return getPartitionToVersion().get(partitionName);
    }

    @Transient
    public Set<String> listTrainedPartitions() throws IOException {
        if (!isPartitionedBaseModel()) return null;

        if (type == Type.SAVED) {
            return getPartitionToVersion().keySet();
        } else if (type == Type.ANALYSIS) {
            Set<String> partitions = new HashSet<>();
            for (Entry<String, PartitionedModelSummary> entry : getPartitionedModelExtract().summaries.entrySet()) {
                if (entry.getValue().state.isUsable()) {
                    partitions.add(entry.getKey());
                }
            }
            return partitions;
        } else {
            throw new Error("Unreachable");
        }
    }

    @Transient
    public Map<String, FullModelId> getPartitionsFmis() throws IOException {
        if (!isPartitionedBaseModel()) {
            throw new IllegalArgumentException("Can only get partitions fmis for a partitioned base model");
        }
        Set<String> partitionsNames = listTrainedPartitions();
        return partitionsNames.stream()
            .collect(Collectors.toMap(Function.identity(), name -> {
                try {
                    return getModelPartition(name);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }));
    }

    /**
     * Same keys as getPartitionsFmis, with each id turned into its toString form.
     */
    @Transient
    public Map<String, String> getPartitionsFmiStrings() throws IOException {
        return getPartitionsFmis().entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toString()));
    }

    @Override
    @Transient
    public File getMainFolder() {
        return getModelFolder();
    }

    @Override
    @Transient
    public File getFolderEnsuringSecurity() {
        if (type == Type.ANALYSIS) {
            return taskLoc.getDataFolder();
        } else if (type == Type.SAVED) {
            return MLPaths.savedModelBaseFolder(projectKey, smId);
        } else {
            throw new Error("Unreachable");
        }
    }

    @Transient
    public File getModelFolder() {
        if (type == Type.ANALYSIS) {
            return MLPaths.modelFolder(taskLoc, sessionId, preprocessingId, modelId);
        } else if (type == Type.SAVED) {
            if (this.isModelPartition()) {
                String encodedPartitionName = PartitioningUtils.encode(partitionName);
                return MLPaths.savedModelPartVersionFolder(projectKey, smId, encodedPartitionName, this.partitionVersion);
            } else {
                return MLPaths.savedModelVersionFolder(projectKey, smId, smVersionId);
            }
        } else {
            throw new Error("Unreachable");
        }
    }

    @Transient
    public File getPartitionModelFolder(String partitionName) throws IOException {
        switch (type) {
            case ANALYSIS:
                return MLPaths.modelFolder(taskLoc, sessionId, preprocessingId, modelId);
            case SAVED:
                String encodedPartitionName = PartitioningUtils.encode(partitionName);
                String partitionVersionId = getPartitionVersionId(partitionName);
                if (partitionVersionId == null) {
                    throw new IllegalArgumentException("No saved model partition associated with partition " + partitionName);
                }
                return MLPaths.savedModelPartVersionFolder(projectKey, smId, encodedPartitionName, partitionVersionId);
            default:
                throw new Error("Unreachable");
        }
    }

    @Transient
    public Map<String, File> getPartitionModelFolders() throws IOException {
        assert type == Type.SAVED : "Expected saved model";
        Map<String, File> partitionToModelFolder = new HashMap<>();
        for (Entry<String, String> entry : getPartitionToVersion().entrySet()) {
            String partition = entry.getKey();
            String partVersion = entry.getValue();

            String encodedPartitionName = PartitioningUtils.encode(partition);
            File partModelFolder = MLPaths.savedModelPartVersionFolder(projectKey, smId, encodedPartitionName, partVersion);

            partitionToModelFolder.put(partition, partModelFolder);
        }
        return partitionToModelFolder;
    }

    @Transient
    public Map<String, URL> getPartitionModelUrls() throws IOException {
        Map<String, URL> partitionToUrl = new HashMap<>();
        for (Entry<String, File> entry : getPartitionModelFolders().entrySet()) {
            partitionToUrl.put(entry.getKey(), entry.getValue().toURI().toURL());
        }
        return partitionToUrl;
    }

    @Transient
    public File getPreprocessingFolder() {
        if (type == Type.ANALYSIS) {
            return getModelFolder().getParentFile();
        } else if (type == Type.SAVED) {
            return getModelFolder();
        } else {
            throw new Error("Unreachable");
        }
    }

    @Override
    @Transient
    public File getSessionFolder() {
        if (type == Type.ANALYSIS) {
            return getPreprocessingFolder().getParentFile();
        } else if (type == Type.SAVED) {
            return getModelFolder();
        } else {
            throw new Error("Unreachable");
        }
    }

    /**
     * Returns the unscored sample used for streaming and schema lookup. With k-fold splitting the
     * full split file is used, otherwise the test split; MLflow versions use their own gzipped
     * sample in the model folder.
     */
    private File getNotScoredSampleFile() throws IOException{
        if (!isExternalMLflowModelVersion()) {
            SplitDesc splitDesc = getSplitDesc();
            // getSplitFile returns null when the chosen path is null, which hasDataToStreamCSV and
            // getDataSchema treat as having no data.
            String splitFileName = splitDesc.params.kfold ? splitDesc.fullPath : splitDesc.testPath;
            return getSplitFile(splitFileName);
        } else {
            return getModelFile("sample.csv.gz");
        }
    }

    @Override
    public boolean hasDataToStreamCSV() throws IOException {
        File notScoredSampleFile = getNotScoredSampleFile();
        return (notScoredSampleFile != null && notScoredSampleFile.isFile() && notScoredSampleFile.canRead());
    }

    @Override
    public void streamDataCSV(final OutputStream out) throws Exception {
        final File file = this.getNotScoredSampleFile();
        logger.info("Streaming sample data from " + file);
        // The sample is stored with the non-scored schema, so it is remapped
        // to the data schema (without targets) while streaming

        try (InputStream sampleData = openDataInputStreamCSV()) {
            CSVSchemaAdapter.transformCSV(sampleData, getNonScoredSchema(), false, getDataSchema(), out);
        }
    }

    /**
     * The stream is gunzipped on the fly, and closing it is left to the caller, as streamDataCSV
     * does with try-with-resources.
     */
    public InputStream openDataInputStreamCSV() throws Exception {
        return new GZIPInputStream(new FileInputStream(getNotScoredSampleFile()));
    }

    @Override
    public Schema getDataSchema() throws IOException {
        final File notScoredSampleFile = getNotScoredSampleFile();
        if (notScoredSampleFile != null && notScoredSampleFile.isFile()) {
            Schema schema = getNonScoredSchema();

            // Works on a deep copy so that removing target columns does not change the schema
            // object returned by getNonScoredSchema.
            Schema outSchema = JSON.deepCopy(schema);

            ResolvedPreprocessingParams preprocessingParams = getResolvedPreprocessingParams();
            if (preprocessingParams instanceof ResolvedClassicalPredictionPreprocessingParams) {
                ResolvedClassicalPredictionPreprocessingParams classicalPreprocessingParams = (ResolvedClassicalPredictionPreprocessingParams) preprocessingParams;
                outSchema.removeColumn(classicalPreprocessingParams.getTarget());
            } else if (preprocessingParams instanceof ResolvedMultiTargetPredictionPreprocessingParams) {
                ResolvedMultiTargetPredictionPreprocessingParams multiTargetPreprocessingParams = (ResolvedMultiTargetPredictionPreprocessingParams) preprocessingParams;
                for (String targetName : multiTargetPreprocessingParams.getTargets()) {
                    outSchema.removeColumn(targetName);
                }
            }
            return outSchema;
        } else {
            return null;
        }
    }

    /**
     * An MLflow import is recognised solely by a readable metadata file in the model folder; many
     * readers below then switch to that metadata.
     */
    public boolean isExternalMLflowModelVersion() {
        return hasReadableModelFile("mlflow_imported_model.json");
    }

    public boolean isFinetunedLLMSavedModel() {
        return hasReadableModelFile(LLM_INFO_FILENAME);
    }

    /**
     * Always false for analysis ids and for saved models that cannot be found, since getSavedModel
     * returns null in both cases.
     */
    public boolean isAgentLLMSavedModel() throws IOException {
        SavedModel sm = getSavedModel();
        if (sm == null) return false;

        return sm.savedModelType.isAgent();
    }

    public boolean isRetrievalAugmentedLLMSavedModel() throws IOException {
        SavedModel sm = getSavedModel();
        if (sm == null) return false;

        return sm.savedModelType.isRetrievalAugmentedLlm();
    }

    /**
     * Reuses the caller's transaction when one is attached, and otherwise opens a read transaction
     * just for this lookup. Returns null for analysis ids and when no saved model exists.
     */
    private SavedModel getSavedModel() throws IOException {
        if (this.type != Type.SAVED) return null;
        SavedModelsDAO smDAO = SpringUtils.getBean(SavedModelsDAO.class);
        SavedModel sm;
        if (TransactionContext.hasAttachedTransaction()) {
            sm = smDAO.getOrNullUnsafe(getSavedModelProjectKey(), getSavedModelID());
        } else {
            try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                sm = smDAO.getOrNullUnsafe(getSavedModelProjectKey(), getSavedModelID());
            }
        }
        return sm;
    }

    public MLFlowModelVersionInfo getMLflowImportedModelMetadata() throws IOException {
        return parseModelFile("mlflow_imported_model.json", MLFlowModelVersionInfo.class);
    }

    /**
     * Reads the MLflow metadata file, so it only works for MLflow-imported versions.
     */
    public @Nullable String getOriginalPythonCodeEnvName() throws IOException {
        return getMLflowImportedModelMetadata().pythonCodeEnvName;
    }

    public void writeMLflowImportedModelMetadata(MLFlowModelVersionInfo metadata) throws IOException {
        final File f = getModelFile("mlflow_imported_model.json");
        JSON.prettyToFile(metadata, f);
    }

    public File getPredictionFile() {
        return getModelFile("predicted.csv");
    }

    public File getClusteredFile() {
        return getModelFile("clustered.csv");
    }

    /**
     * A missing file yields null rather than an exception; getColumnImportance below follows the
     * same rule.
     */
    public @Nullable PredictionModelFeaturesDistribution getFeaturesDistribution() throws IOException {
        final File file = getModelFile("features_distribution.json");
        if (file.isFile()) {
            return JSON.parseFile(file, PredictionModelFeaturesDistribution.class);
        } else {
            return null;
        }
    }

    @Override
    public @Nullable ColumnImportance getColumnImportance() throws IOException {
        final File file = getModelFile("column_importance.json");
        if (file.isFile()) {
            return JSON.parseFile(file, ColumnImportance.class);
        } else {
            return null;
        }
    }

    @Override
    public void streamPredictedCSV(final OutputStream out) throws Exception {
        Schema predictedSchema = this.getPredictedSchema();

        try (InputStream sampleData = new FileInputStream(getPredictionFile())) {
            CSVSchemaAdapter.transformCSV(sampleData, predictedSchema, true, predictedSchema, out);
        }
    }

    @Override
    public Schema getPredictedSchema() throws IOException {
        File predictionFile = getPredictionFile();
        return getSchema(predictionFile);
    }

    public Schema getClusteredSchema() throws IOException {
        File clusteredFile = getClusteredFile();
        return getSchema(clusteredFile);
    }

    /**
     * Reads only the first row of a tab-separated UTF-8 file and declares each header as a STRING
     * column. Example: a header "id<TAB>prediction" gives two string columns. A missing file
     * yields null.
     */
    private static Schema getSchema(File modelFile) throws IOException {
        if (!modelFile.isFile()) {
            return null;
        }

        Schema schema = new Schema();
        try (FileInputStream inputStream = new FileInputStream(modelFile)) {
            LineReader lineReader = new InputStreamLineReader(inputStream, StandardCharsets.UTF_8);
            RFC4180CSVParser csvParser = new RFC4180CSVParser(lineReader, '\t');

            List<String> columns = new ArrayList<>();
            // Only the header row is consumed; the stream is closed right after it by
            // try-with-resources.
            csvParser.next(columns);

            for (String column : columns) {
                schema.addColumn(column, com.daltetra.dip.datasets.Type.STRING);
            }
        }
        return schema;
    }

    @Override
    @Transient
    public File getPostOperationsFolder() {
        // Resolved under the model folder through getMainFolder.
        return DKUFileUtils.getWithinFollowLink(this.getMainFolder(), POSTTRAIN_SUBFOLDER);
    }

    public boolean checkModelFileExists(String file) {
        return DKUFileUtils.exists(getModelFolder(), file);
    }

    /**
     * Every model-folder file accessor in this class goes through this resolution relative to
     * getModelFolder.
     */
    public File getModelFile(String file) {
        return DKUFileUtils.getWithinFollowLink(getModelFolder(), file);
    }

    public File getPossiblyCompressedModelFile(String file) {
        return DKUFileUtils.getWithAutoDecompress(getModelFile(file));
    }

    @Transient
    public File getPreprocessingFile(String file) {
        return DKUFileUtils.getWithinFollowLink(getPreprocessingFolder(), file);
    }

    @Transient
    public String getPreprocessingId() {
        return this.preprocessingId;
    }

    @Transient
    public String getModelId() {
        return this.modelId;
    }

    /**
     * A directory or an unreadable file counts as absent; hasReadableModelFile applies the same
     * rule in the model folder.
     */
    public boolean hasReadableSessionFile(String file){
        File sessionFile = getSessionFile(file);
        return sessionFile.isFile() && sessionFile.canRead();
    }

    @Transient
    public File getSessionFile(String file) {
        return DKUFileUtils.getWithinFollowLink(getSessionFolder(), file);
    }

    @Transient
    public boolean hasReadableModelFile(String file) {
        File modelFile = getModelFile(file);
        return modelFile.isFile() && modelFile.canRead();
    }

    @Transient
    public <T> T  parseModelFile(String file, Class<T> clazz) throws IOException {
        return parseJsonFile(getModelFile(file), clazz);
    }

    @Transient
    public <T> T parsePreprocessingFile(String file, Class<T> clazz) throws IOException {
        return parseJsonFile(getPreprocessingFile(file), clazz);
    }

    @Transient
    public <T> T parseSessionFile(String file, Class<T> clazz) throws IOException {
        return parseJsonFile(getSessionFile(file), clazz);
    }

    @Transient
    public <T> T parseGridsearchScoresFile(Class<T> clazz) throws IOException {
        return parseJsonFile(getGridsearchScoresFile(), clazz);
    }

    @Transient
    public KerasModelTrainingInfo parseKerasModelTrainingInfoFile() throws IOException {
        return parseJsonFile(getKerasModelTrainingInfoFile(), KerasModelTrainingInfo.class);
    }

    @Transient
    public KerasModelTrainingInfo parseDeepHubModelTrainingInfoFile() throws IOException {
        return parseJsonFile(getDeepHubModelTrainingInfoFile(), KerasModelTrainingInfo.class);
    }

    @Transient
    public <T> T parsePossiblyCompressedModelFile(String file, Class<T> clazz) throws IOException {
        return parsePossiblyCompressedJsonFile(getModelFile(file), clazz);
    }

    public <T> void saveModelFile(T value, String file) throws IOException {
        JSON.prettyToFile(value, getModelFile(file));
    }

    @Transient
    public File getStopSearchFile() {
        return getModelFile("stop_search");
    }

    @Transient
    public boolean hasSearchStopped() {
        return getStopSearchFile().exists();
    }

    @Transient
    public File getModelInfoFile() {
        return getModelFile(MODEL_TRAIN_INFO_FILENAME);
    }

    /**
     * Empty when the file is missing, and also when it cannot be parsed; parse failures are logged
     * as warnings, not rethrown.
     */
    public Optional<ModelTrainInfo> getTrainModelInfo() {
        if (hasReadableModelFile(MODEL_TRAIN_INFO_FILENAME)) {
            try {
                return Optional.of(parseJsonFile(getModelInfoFile(), ModelTrainInfo.class));
            } catch (IOException e) {
                logger.warn(String.format("Could not read train info file of model: %s", this), e);
            }
        }
        return Optional.empty();
    }

    public void saveModelTrainInfo(ModelTrainInfo mti) throws IOException {
        saveModelFile(mti, MODEL_TRAIN_INFO_FILENAME);
    }

    /**
     * Same contract as getTrainModelInfo: a missing or unreadable parameters file gives an empty
     * result plus a logged warning.
     */
    public Optional<ActualModelParameters> getActualModelParameters() {
        if (hasReadableModelFile(ACTUAL_PARAMS_FILENAME)) {
            try {
                return Optional.of(parseJsonFile(getModelFile(ACTUAL_PARAMS_FILENAME), ActualModelParameters.class));
            } catch (IOException e) {
                logger.warn(String.format("Could not read actual model parameters file of model: %s", this), e);
            }
        }
        return Optional.empty();
    }

    /**
     * Prefers the resolved algorithm name from the actual parameters file. Otherwise it uses the
     * first user-meta label whose key is "model:algorithm", and returns null when neither source
     * yields a name.
     */
    public String getAlgorithmName() {
        Optional<ActualModelParameters> actualModelParametersOpt = getActualModelParameters();
        if (actualModelParametersOpt.isPresent()) {
            return actualModelParametersOpt.get().resolved.getAlgorithmName();
        }
        Optional<ModelUserMeta> userMetaOpt = getUserMetaOpt();
        if (userMetaOpt.isPresent()) {
            for (SimpleKeyValue label : userMetaOpt.get().labels) {
                if (label.key.equals("model:algorithm")) {
                    return label.value;
                }
            }
        }
        return null;
    }
    /**
     * Example: "A | B c" becomes "A__B c" after the first replace, and "A__B-c" once the remaining
     * space, like any character outside letters, digits, "_" and "-", is turned into "-".
     */
    public String getAlgorithmSlug() {
        String name = getAlgorithmName();
        if (name == null) {
            return null;
        } else {
            return name.replace(" | ", "__").replaceAll("[^0-9a-zA-Z_-]", "-");
        }
    }
    
    @Transient
    public File getGridsearchScoresFile() {
        return getModelFile("grid_search_scores.json");
    }

    /**
     * Model partitions keep their split reference in the preprocessing folder, and everything else
     * keeps it in the session folder. A missing file yields null.
     */
    @Transient
    public @Nullable SplitRef getSplitRef() throws IOException {
        File splitRefPath = isModelPartition() ? this.getPreprocessingFile("split_ref.json") : this.getSessionFile("split_ref.json");
        if (splitRefPath.exists()) {
            return parseJsonFile(splitRefPath, SplitRef.class);
        } else {
            return null;
        }
    }

    @Transient
    public File getKerasModelTrainingInfoFile() {
        return getModelFile("keras_model_training_info.json");
    }

    @Transient
    public File getDeepHubModelTrainingInfoFile() {
        return getModelFile("deephub_model_info_handler.json");
    }

    @Transient
    public File getLLMStepwiseTrainingMetricsFile() {
        return getModelFile("llm_stepwise_training_metrics.json");
    }

    @Transient
    public File getLLMDeploymentFile() {
        return getModelFile("deployment.json");
    }

    public void writeLLMSavedModelDeployment(LLMSavedModelVersionDeployment deployment) throws IOException {
        final File f = getLLMDeploymentFile();
        JSON.prettyToFile(deployment, f);
    }

    /**
     * MLflow versions report true without any core params file, because getResolvedCoreParams
     * builds minimal params from their metadata.
     */
    @Override
    public boolean hasResolvedCoreParams() {
        if (isExternalMLflowModelVersion()) return true;

        File f = getSessionFile("core_params.json");
        return f.isFile() && f.canRead();
    }

    @Override
    public ResolvedCoreParams getResolvedCoreParams() throws IOException {
        // Avoids reading a session file that MLflow imports do not have.
        if (isExternalMLflowModelVersion()) {
            return getMLflowImportedModelMetadata().getMinimalClassicalPredictionCoreParams();
        }
        return parseSessionFile("core_params.json", ResolvedCoreParams.class);
    }

    @Override
    public File getCollectorDataFile() throws IOException {
        return getPreprocessingFile("collector_data.json");
    }

    @Override
    @Transient
    public File getSubpopulationFile() {
        return DKUFileUtils.getWithinFollowLink(getPostOperationsFolder(), "subpop.json");
    }

    @Override
    public File getPredictionStatisticsFile() {
        return getModelFile("prediction_statistics.json");
    }

    @Override
    public boolean hasPredictionStatisticsFile() {
        File predictionStatisticsFile = getPredictionStatisticsFile();
        return predictionStatisticsFile.isFile() && predictionStatisticsFile.canRead();
    }

    /**
     * The model-folder parts file passed through DKUFileUtils.getWithAutoDecompress;
     * isPartitionedBaseModel checks whether it exists.
     */
    @Transient
    public File getPartFile() {
        return getPossiblyCompressedModelFile(PARTS_FILE_BASE_FILENAME);
    }

    /**
     * Overwrites whichever part file is already there. When none exists it creates
     * "parts.json.gz", and JSON.prettyToFileAutoCompress chooses how to write it.
     */
    public void savePartFile(PartitionedModelExtract pme) throws IOException {
        File partFile = getPartFile().exists() ? getPartFile() : getModelFile(PARTS_FILE_BASE_FILENAME+".gz");
        JSON.prettyToFileAutoCompress(pme, partFile);
    }

    @Transient
    public File getAssertionsFile() {
        return getModelFile(ASSERTION_PARAMS_FILENAME);
    }

    @Transient
    public MLAssertionsParams getAssertionsParams() throws IOException {
        return parseJsonFile(getAssertionsFile(), MLAssertionsParams.class);
    }

    @Transient
    public File getOverridesFile() {
        return getModelFile(OVERRIDES_PARAMS_FILENAME);
    }

    @Transient
    public MLOverridesParams getOverridesParams() throws IOException {
        return parseJsonFile(getOverridesFile(), MLOverridesParams.class);
    }

    @Transient
    public boolean hasOverrides() throws IOException {
        if (!getOverridesFile().isFile()) return false;
        return getOverridesParams().hasOverrides();
    }

    @Override
    public File getSplitFolder() {
        if (getType() == Type.ANALYSIS) {
            return this.getTaskLoc().getSplitsFolder();
        } else {
            if (isExternalMLflowModelVersion()) return getModelFolder();
            return this.getModelFile("split");
        }
    }

    /**
     * Analysis runs pick their split description by the instance id in the split reference and
     * return null when there is no reference. Saved versions always use "split.json".
     */
    public @Nullable File getSplitDescFile() throws IOException {
        File splits = getSplitFolder();

        if (getType() == Type.ANALYSIS) {
            SplitRef splitRef = this.getSplitRef();
            if (splitRef == null) return null;
            return DKUFileUtils.getWithinFollowLink(splits, splitRef.splitInstanceId + ".json");
        } else {
            return DKUFileUtils.getWithinFollowLink(splits, "split.json");
        }
    }

    @Override
    public SplitDesc getSplitDesc() throws IOException {
        if (isExternalMLflowModelVersion()) {
            return new SplitDesc();
        }

        return JSON.parseFile(getSplitDescFile(), SplitDesc.class);
    }

    /**
     * A null name gives null instead of a path, so callers can pass optional split paths straight
     * through.
     */
    public File getSplitFile(String splitFileName) {
        if (splitFileName == null) {
            return null;
        }
        return DKUFileUtils.getWithinFollowLink(getSplitFolder(), splitFileName);
    }

    @Override
    public int hashCode() {
        if(this.type == Type.ANALYSIS){
            return Objects.hash(this.getTaskLoc(), this.sessionId, this.preprocessingId, this.modelId, partitionName);
        }else if (this.type == Type.SAVED){
            return Objects.hash(this.projectKey, this.smVersionId, this.smId, this.partitionName, this.partitionVersion);
        }
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        FullModelId other = (FullModelId) object;
        if(this.type != other.type){
            return false;
        }
        if(this.type == Type.ANALYSIS){
            // sessionId, preprocessingId and modelId are dereferenced directly here, so analysis
            // ids compared through this method need them non-null.
            return (this.getTaskLoc().equals(other.getTaskLoc())
                && this.sessionId.equals(other.getSessionId())
                && this.preprocessingId.equals(other.getPreprocessingId())
                && this.modelId.equals(other.getModelId())
                && StringUtils.equals(partitionName, other.partitionName));
        } else if (this.type == Type.SAVED){
            return this.projectKey.equals(other.getSavedModelProjectKey())
                && this.smVersionId.equals(other.getSavedModelVersionID())
                && this.smId.equals(other.getSavedModelID())
                && StringUtils.equals(partitionName, other.partitionName)
                && StringUtils.equals(partitionVersion, other.partitionVersion);
        }
        throw new Error("unreachable");
    }

    /**
     * Unlike getUserMetaOpt, this throws if the file is missing or cannot be parsed.
     */
    public ModelUserMeta getUserMeta() throws IOException {
        return parseModelFile(USER_META_FILENAME, ModelUserMeta.class);
    }

    /**
     * Empty for a missing file and for a parse failure, which is logged rather than thrown.
     */
    public Optional<ModelUserMeta> getUserMetaOpt() {
        if (hasReadableModelFile(USER_META_FILENAME)) {
            try {
                return Optional.of(getUserMeta());
            } catch (IOException e) {
                logger.warn(String.format("Could not read user meta file of model: %s", this), e);
            }
        }
        return Optional.empty();
    }

    public void saveUserMeta(ModelUserMeta mum) throws IOException {
        saveModelFile(mum, USER_META_FILENAME);
    }

    /**
     * Returns the current ML task, not the snapshot saved at training time. For analysis ids the
     * snapshot is read only to learn the task type; saved ids return the saved model's mini task.
     * Either way a read transaction is opened only when none is attached.
     */
    public MLTask getHeadMLTask() throws IOException {
        if(this.type == Type.ANALYSIS) {
            AnalysisCRUDService service = SpringUtils.getBean(AnalysisCRUDService.class);
            // The snapshot is read before any transaction is opened because it comes from the
            // session folder, not from the service.
            MLTask trainedWith = parseSessionFile("mltask.json", MLTask.class);

            if(TransactionContext.hasAttachedTransaction()) {
                return getCorrespondingMlTask(service, trainedWith);
            }else{
                try(Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                    return getCorrespondingMlTask(service, trainedWith);
                }
            }
        }else if(this.type == Type.SAVED) {
            SavedModelsDAO smDAO = SpringUtils.getBean(SavedModelsDAO.class);
            SavedModel sm;
            if(TransactionContext.hasAttachedTransaction()) {
                sm = smDAO.getMandatory(getSavedModelProjectKey(), getSavedModelID());
            }else{
                try(Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                    sm = smDAO.getMandatory(getSavedModelProjectKey(), getSavedModelID());
                    // In this branch the returned mini task also carries the saved model's name.
                    sm.miniTask.name = sm.name;
                }
            }
            return sm.miniTask;
        } else {
            throw new Error("unreachable");
        }
    }

    /**
     * Chooses the prediction or clustering getter from the type recorded in the training snapshot;
     * any other task type raises an Error.
     */
    private MLTask getCorrespondingMlTask(AnalysisCRUDService service, MLTask trainedWith) throws IOException {
        if (trainedWith.taskType == MLTaskType.PREDICTION) {
            return service.getPMLTask(this.getTaskLoc());
        } else if (trainedWith.taskType == MLTaskType.CLUSTERING) {
            return service.getCMLTask(this.getTaskLoc());
        } else {
            throw new Error("unreachable");
        }
    }

    /**
     * The snapshot written into the session folder at training time. Saved ids throw
     * NotImplementedException.
     */
    public MLTask getTrainedWithMLTask() throws IOException {
        if(this.type == Type.ANALYSIS) {
            return parseSessionFile("mltask.json", MLTask.class);
        }else{
            throw new NotImplementedException("Unhandled model type: " + this.type);
        }
    }

    /**
     * MLflow versions report the code env named in their import metadata; every other model goes
     * through collectDSSManagedCodeEnvUsage.
     */
    public List<CodeEnvUsage> collectCodeEnvUsage(EnvUsage usageType) throws IOException {
        if (isExternalMLflowModelVersion()) {
            return collectMLflowCodeEnvUsage(usageType);
        }else {
            return collectDSSManagedCodeEnvUsage(usageType);
        }
    }

    /**
     * Always returns exactly one Python usage, tied to this model's project and id string.
     */
    public List<CodeEnvUsage> collectMLflowCodeEnvUsage(EnvUsage usageType) throws IOException {
        List<CodeEnvUsage> usages = new ArrayList<>();
        usages.add(new CodeEnvUsage(
            EnvLang.PYTHON,
            getMLflowImportedModelMetadata().pythonCodeEnvName,
            usageType,
            getProjectKey(),
            this.toString()));
        return usages;
    }


    /**
     * Checks run in a fixed order. MLflow versions have no selection; agents take it from the
     * active inline version's agent settings; analysis runs must have finished training; and a
     * missing session folder gives null before core params are read.
     */
    public @Nullable ContainerExecSelection getContainerSelection() throws IOException{
        if (isExternalMLflowModelVersion()) {
            return null;
        }
        // A null result from any step of the agent lookup ends with null instead of falling
        // through to the core params path.
        if (isAgentLLMSavedModel()) {
            SavedModel sm = getSavedModel();
            if (sm == null) return null;
            SavedModel.SavedModelInlineVersion smiv = sm.getActiveSaveModelInlineVersion();
            if (smiv == null) return null;
            SavedModel.AgentSettings settings = smiv.getAgentSettings(sm.savedModelType);
            if (settings == null) return null;
            return settings.containerExecSelection;
        }
        // parseModelFile throws if the train info file is missing, so an analysis run without one
        // fails here rather than returning null.
        if (this.type == Type.ANALYSIS) {
            ModelTrainInfo info = parseModelFile(MODEL_TRAIN_INFO_FILENAME, ModelTrainInfo.class);
            if (!ModelTrainState.DONE.equals(info.state)) {
                return null;
            }
        }
        // Checked before reading core params so that models whose files are gone return null, with
        // an info log, instead of failing.
        if (!this.getSessionFolder().exists()) {
            logger.info("Files for model '" + this.toString() + "' do not exist, cannot collect contain-exec usages");
            return null;
        }

        return this.getResolvedCoreParams().getContainerSelection();
    }

    /**
     * False when train info is missing, unreadable or in any state other than DONE.
     */
    private boolean isModelTrainDone(){
        return getTrainModelInfo()
            .filter(info -> info.state == ModelTrainState.DONE)
            .isPresent();
    }

    /**
     * Analysis runs and saved partitions need train state DONE. Fine-tuned LLM and MLflow saved
     * versions are always usable, and other saved versions need a readable origin file.
     */
    public boolean isModelUsable(){
        switch (this.getType()){
            case ANALYSIS:
                return isModelTrainDone();
            case SAVED:
                if (isFinetunedLLMSavedModel()) return true;
                if (isExternalMLflowModelVersion()) return true;
                if (isModelPartition()){
                    return isModelTrainDone();
                }else{
                    return hasReadableModelFile(SMO_FILENAME);
                }
            default:
                throw new IllegalArgumentException("Unreachable");
        }
    }
    /**
     * Returns at most one usage. Analysis runs that have not finished training and models whose
     * session folder is missing return an empty list, and agent models report the env that matches
     * their agent type.
     */
    public List<CodeEnvUsage> collectDSSManagedCodeEnvUsage(EnvUsage usageType) throws IOException {
        List<CodeEnvUsage> usages = new ArrayList<>();
        if (this.type == Type.ANALYSIS) {
            ModelTrainInfo info = parseModelFile(MODEL_TRAIN_INFO_FILENAME, ModelTrainInfo.class);
            if (!ModelTrainState.DONE.equals(info.state)) {
                return usages;
            }
        }
        if (isAgentLLMSavedModel()) {
            String codeEnvName = null;
            SavedModel sm = getSavedModel();
            // Each agent type finds its env differently; a blank or null result at the end records
            // no usage.
            switch(sm.savedModelType){
                // Uses the settings of the inline version whose id equals the active version. No
                // versions, a blank active version or no matching version leaves the name null.
                case PYTHON_AGENT -> {
                    String activeVersion = sm.getActiveVersion();
                    if (sm.inlineVersions.isEmpty() || StringUtils.isBlank(activeVersion)) {
                        return usages;
                    }
                    for (SavedModelInlineVersion version : sm.inlineVersions) {
                        if (Objects.equals(version.versionId, activeVersion)) {
                            codeEnvName = new CodeEnvSelector().selectForPythonRecipe(sm.projectKey, version.pythonAgentSettings.codeEnvSelection);
                            break;
                        }
                    }
                }
                case PLUGIN_AGENT -> {
                    if (sm.inlineVersions.isEmpty()) {
                        return usages;
                    }
                    // Only the first inline version is consulted; its plugin agent type leads to
                    // the owning plugin, whose env is used.
                    CustomAgentMeta meta = AgentTypesRegistry.getMeta(sm.inlineVersions.get(0).pluginAgentType);
                    LoadedCustomAgent desc = (LoadedCustomAgent) meta.getLoadedDesc();
                    codeEnvName = new CodeEnvSelector().getCodeEnvNameForPlugin(desc.ownerPluginId);
                }
                case EXTERNAL_AGENT -> {
                    return usages;
                }
                case TOOLS_USING_AGENT -> {
                    codeEnvName = new CodeEnvSelector().selectForLLMAgent();
                    // The built-in env marker is turned into an empty name so that the blank check
                    // below skips it and no usage is recorded.
                    if (StringUtils.equals(codeEnvName, "__BUILTIN_ENV__")) {
                        codeEnvName = "";
                    }
                }
                // Uses the active inline version's env selection when there is an active version,
                // and the default LLM agent env otherwise, with the same built-in marker handling.
                case STRUCTURED_AGENT -> {
                    SavedModelInlineVersion activeSmiv = sm.getActiveSaveModelInlineVersion();
                    if (activeSmiv != null) {
                        codeEnvName = new CodeEnvSelector().selectForAdvancedLLMAgent(sm.projectKey, activeSmiv.structuredAgentSettings.codeEnvSelection);
                    } else {
                        codeEnvName = new CodeEnvSelector().selectForLLMAgent();
                    }
                    if (StringUtils.equals(codeEnvName, "__BUILTIN_ENV__")) {
                        codeEnvName = "";
                    }
                }
                // Other agent types record no env.
                default -> {
                }
            }
            // Guards against both null and empty names coming out of the agent cases.
            if (StringUtils.isNotBlank(codeEnvName)) {
                usages.add(new CodeEnvUsage(EnvLang.PYTHON, codeEnvName, usageType, getProjectKey(), this.toString()));
            }
            return usages;
        }
        // Checked before reading core params so that models with missing files return empty, with
        // an info log, instead of throwing.
        if (!this.getSessionFolder().exists()) {
            logger.info("Files for model '" + this.toString() + "' do not exist, cannot collect code-env usages");
            return usages;
        }
        // Non-agent models report the env named in the execution params of their resolved core
        // params.
        usages.add(new CodeEnvUsage(
            EnvLang.PYTHON,
            this.getResolvedCoreParams().executionParams.envName,
            usageType,
            getProjectKey(),
            this.toString()));
        return usages;
    }

    /**
     * Example: ("PROJ", "an1") gives "A-PROJ-an1-", a prefix of every analysis id string in that
     * analysis. The trailing hyphen keeps ids of analysis "an10" from matching.
     */
    public static String analysisPrefix(String projectKey, String analysisId) {
        return "A-" + projectKey + "-" + analysisId + "-";
    }

    @Override
    public Map<String, FeaturePreprocessingParams> getFeatures() throws IOException {
        return getResolvedPreprocessingParams().per_feature;
    }

    @Override
    public boolean hasResolvedPreprocessingParams() {
        File f = getPreprocessingFile("rpreprocessing_params.json");
        return f.isFile() && f.canRead();
    }

    @Override
    public ResolvedPreprocessingParams getResolvedPreprocessingParams() throws IOException {
        if (isExternalMLflowModelVersion()) {
            return getMLflowImportedModelMetadata().getMinimalClassicalPredictionPreprocessingParams();
        }
        return JSON.parseFile(getPreprocessingFile("rpreprocessing_params.json"), ResolvedPreprocessingParams.class, false);
    }

    public void savePreprocessingParams(ResolvedPreprocessingParams resolvedPreprocessingParams) throws IOException {
        JSON.prettyToFile(resolvedPreprocessingParams, getPreprocessingFile("rpreprocessing_params.json"));
    }

    @Override
    public BackendType getBackendType() throws IOException {
        return getResolvedCoreParams().backendType;
    }

    @Override
    public PredictionType getPredictionType() throws IOException {
        // Core params that are not prediction core params, such as those of clustering runs, make
        // this cast throw ClassCastException.
        return ((ResolvedPredictionCoreParams) getResolvedCoreParams()).prediction_type;
    }

    @Override
    public FullModelId getUnderlyingModel() throws IOException {
        return this;
    }

    @Override
    public FuturePayload buildPostComputationFuturePayload() {
        FuturePayload fp = new FuturePayload();
        fp.action = "postraining-computation";
        fp.targets.add(DSSFuturePayloadUtils.forFMI(this).withPart("post-training-computation"));
        fp.displayName = "Post training computation";
        return fp;
    }

    @Override
    public ComputeResourceUsageContext getComputeResourceUsageContext(final DSSAuthCtx owner) {

        switch (this.type) {
            case ANALYSIS:
                return ComputeResourceUsageContext.forAnalysisMLTrain(owner, this.taskLoc.analysisProjectKey, this.taskLoc.analysisId, this.taskLoc.mlTaskId, this.getSessionId() );
            case SAVED:
                return ComputeResourceUsageContext.forSavedMLOperation(owner, this.getSavedModelProjectKey(), this.getSavedModelID(), this.getSavedModelVersionID());
            default:
                throw new NotImplementedException("Unknown model type");
        }
    }

    /**
     * Regular models take the schema stored in their split description. MLflow imports read
     * "sample_schema.json" and return null when it is absent.
     */
    public Schema getNonScoredSchema() throws IOException {
        if (!isExternalMLflowModelVersion()) {
            SplitDesc splitDesc = ResultsReaderBase.readSplitDesc(this);
            return splitDesc.schema;
        }
        File file = getModelFile("sample_schema.json");
        if (file.isFile()) {
            return JSON.parseFile(file, Schema.class);
        } else {
            return null;
        }
    }

    /**
     * The following two methods assume that checks have been made on the model type.
     */
    public Optional<ClusteringModelPerf> getClusteringPerf() throws IOException {
        // The assert expression, including the task lookup in getHeadMLTask, is evaluated only
        // when assertions are enabled.
        assert this.getHeadMLTask().taskType == MLTask.MLTaskType.CLUSTERING;
        File resultsFile = getResultsFile(getModelFolder());
        if (!resultsFile.exists()) {
            return Optional.empty();
        }
        return Optional.of(parseJsonFile(resultsFile, ClusteringModelPerf.class));
    }

    /**
     * Empty when "perf.json" is missing. Otherwise the file is parsed into the perf class that
     * matches the prediction type; each getPredictionType call re-reads the core params.
     */
    public Optional<PredictionModelPerf> getClassicalPredictionPerf() throws IOException {
        PredictionType predictionType = getPredictionType();
        assert (predictionType == PredictionType.REGRESSION ||
                predictionType == PredictionType.MULTICLASS ||
                predictionType == PredictionType.BINARY_CLASSIFICATION);
        File perfFile = getPerfFile(getModelFolder());
        if (!perfFile.exists()) return Optional.empty();

        return Optional.of(getClassicalPredictionPerf(getModelFolder(), getPredictionType()));
    }

    /**
     * The type assertion only runs with assertions enabled; the static variant below does the
     * actual read.
     */
    public Optional<? extends DeepHubPredictionModelPerf> getDeepHubPredictionPerf() throws IOException {
        assert (getPredictionType() == PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION ||
                        getPredictionType() == PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION);
        return getDeepHubPredictionPerf(getModelFolder());
    }

    /**
     * Unlike the perf getters, this checks the type at runtime and throws. The cast holds because
     * the helper parses these two types into ClassificationModelPredictionInfos.
     */
    public ClassificationModelPredictionInfos getDeepHubPredictionStatistics() throws IOException {
        PredictionType predictionType = getPredictionType();
        if (predictionType != PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION &&
                predictionType != PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION) {
            throw new IllegalArgumentException("Unexpected prediction type: " + predictionType);
        }
        return (ClassificationModelPredictionInfos) getPredictionStatistics(getModelFolder(), getPredictionType());
    }

    /**
     * Returns an empty Optional when the perf file is missing, instead of failing.
     */
    public static Optional<? extends DeepHubPredictionModelPerf> getDeepHubPredictionPerf(File modelFolder) throws IOException {
        File perfFile = getPerfFile(modelFolder);
        if (!perfFile.exists()) {
            return Optional.empty();
        }
        return Optional.of(parseJsonFile(perfFile, DeepHubPredictionModelPerf.class));
    }

    public CausalPredictionModelPerf getCausalPredictionPerf() throws IOException {
        assert (EnumSet.of(PredictionType.CAUSAL_REGRESSION, PredictionType.CAUSAL_BINARY_CLASSIFICATION
        ).contains(getPredictionType()));
        return getCausalPredictionPerf(getModelFolder());
    }

    /**
     * Unlike the deep hub variant there is no existence check, so a missing perf file surfaces
     * from the parse.
     */
    public static CausalPredictionModelPerf getCausalPredictionPerf(File modelFolder) throws IOException {
        return parseJsonFile(getPerfFile(modelFolder), CausalPredictionModelPerf.class);
    }

    // Convenience method
    public TimeseriesForecastingModelPerf getTimeseriesForecastingPerf() throws IOException {
        return getTimeseriesForecastingPerf(false);
    }

    /**
     * When withPerTimeseriesMetrics is false, the per-series map is replaced with an empty one so
     * that only the aggregate metrics are returned.
     */
    public TimeseriesForecastingModelPerf getTimeseriesForecastingPerf(boolean withPerTimeseriesMetrics) throws IOException {
        assert (getPredictionType() == PredictionType.TIMESERIES_FORECAST);
        TimeseriesForecastingModelPerf modelPerf =  getTimeseriesForecastingPerf(getModelFolder());
        // Replaces the map on the object that was just parsed, so no file or shared state is
        // changed.
        if (!withPerTimeseriesMetrics) modelPerf.perTimeseriesMetrics = new HashMap<>();
        return modelPerf;
    }

    /**
     * Keys the per-series metrics of each partition by partition name. getPartitionsFmis throws
     * unless this id is a partitioned base model.
     */
    public Map<String, PerTimeSeriesMetrics> getPartitionedTimeseriesForecastingPerfs() throws IOException {
        assert getPartitionedBaseModel().isPartitionedBaseModel();
        assert (getPredictionType() == PredictionType.TIMESERIES_FORECAST);

        Map<String, PerTimeSeriesMetrics> ret = new HashMap<>();
        for (FullModelId partitionedFmi: getPartitionsFmis().values()) {
            PerTimeSeriesMetrics perTimeSeriesMetrics = new PerTimeSeriesMetrics(partitionedFmi.getTimeseriesForecastingPerf(true));
            ret.put(partitionedFmi.partitionName, perTimeSeriesMetrics);
        }
        return ret;
    }

    /**
     * Example: perfId 2 reads "fold_2/perf.json" in the model folder, possibly compressed.
     */
    public TimeseriesForecastingModelPerf getIndividualFoldTimeseriesForecastingPerf(int perfId) throws IOException {
        assert (getPredictionType() == PredictionType.TIMESERIES_FORECAST);
        return parsePossiblyCompressedJsonFile(getFoldPerfFile(getModelFolder(), perfId), TimeseriesForecastingModelPerf.class);
    }

    public static TimeseriesForecastingModelPerf getTimeseriesForecastingPerf(File modelFolder) throws IOException {
        return parsePossiblyCompressedJsonFile(getPerfFile(modelFolder), TimeseriesForecastingModelPerf.class);
    }

    public TimeseriesForecastingModelIntrinsicPerf getTimeseriesForecastingIPerf() throws IOException {
        assert (getPredictionType() == PredictionType.TIMESERIES_FORECAST);
        return (TimeseriesForecastingModelIntrinsicPerf) getPredictionIntrinsicPerf(getModelFolder(), PredictionType.TIMESERIES_FORECAST);
    }

    public static TimeseriesForecastingModelIntrinsicPerf getTimeseriesForecastingIPerf(File modelFolder) throws IOException {
        return (TimeseriesForecastingModelIntrinsicPerf) getPredictionIntrinsicPerf(modelFolder, PredictionType.TIMESERIES_FORECAST);
    }

    /**
     * Returns every series and every entry; getTimeseriesEvaluationForecastsForSnippet builds the
     * reduced form.
     */
    public TimeseriesEvaluationForecasts getTimeseriesEvaluationForecasts() throws IOException {
        assert (getPredictionType() == PredictionType.TIMESERIES_FORECAST);
        return parsePossiblyCompressedModelFile("forecasts.json", TimeseriesEvaluationForecasts.class);
    }

    public Map<String, TimeseriesEvaluationForecasts> getPartitionedTimeseriesEvaluationForecasts() throws IOException {
        assert getPartitionedBaseModel().isPartitionedBaseModel();
        assert (getPredictionType() == PredictionType.TIMESERIES_FORECAST);

        Map<String, TimeseriesEvaluationForecasts> ret = new HashMap<>();
        for (FullModelId partitionedFmi: getPartitionsFmis().values()) {
            TimeseriesEvaluationForecasts perTimeSeriesEvaluationForecasts = partitionedFmi.getTimeseriesEvaluationForecasts();
            ret.put(partitionedFmi.partitionName, perTimeSeriesEvaluationForecasts);
        }
        return ret;
    }

    /**
     * Reads "one_forecast.json" when it exists, and otherwise keeps only the first time series of
     * the full forecasts. It then numbers horizon steps and clips each list for display.
     */
    public TimeseriesEvaluationForecasts getTimeseriesEvaluationForecastsForSnippet() throws IOException {
        assert (getPredictionType() == PredictionType.TIMESERIES_FORECAST);

        File oneForecastFile = getModelFile("one_forecast.json");

        TimeseriesEvaluationForecasts evaluationForecasts;
        if (oneForecastFile.exists()) {
            evaluationForecasts = parseJsonFile(oneForecastFile, TimeseriesEvaluationForecasts.class);
        } else {
            // Falls back to the full forecasts file, which can be much larger than the
            // single-series file.
            evaluationForecasts = TimeseriesEvaluationForecasts.keepFirstTimeseries(getTimeseriesEvaluationForecasts());
        }

        // Horizon steps are computed on the unclipped fold ids, so the numbers kept after clipping
        // still reflect each entry's real position within its fold.
        computeHorizonStep(evaluationForecasts);
        clipTimeseriesEvaluationForecastsForSnippet(evaluationForecasts);

        return evaluationForecasts;
    }

    public LLMSavedModelInfo getLlmSavedModelInfo() throws IOException{
        assert isFinetunedLLMSavedModel();
        return parseModelFile(LLM_INFO_FILENAME, LLMSavedModelInfo.class);
    }

    public void saveLLMInfo(LLMSavedModelInfo llmSmi) throws IOException {
        saveModelFile(llmSmi, LLM_INFO_FILENAME);
    }

    /**
     * File-based models have no data evaluation metrics, so this is always null.
     */
    @Override
    public DataEvaluationMetrics getDataEvaluationMetrics() {
        return null;
    }

    /**
     * Parses "perf.json" into the class for the prediction type. A null type reads
     * OtherClassificationModelPerf, and types with no case here throw.
     */
    private static PredictionModelPerf parseClassicalPredictionPerfFile(File perfFile, PredictionType predictionType) throws IOException {
        if (null == predictionType) {
            return parseJsonFile(perfFile, OtherClassificationModelPerf.class);
        }
        switch (predictionType) {
            case BINARY_CLASSIFICATION:
                return parseJsonFile(perfFile, BinaryClassificationModelPerf.class);
            case MULTICLASS:
                return parseJsonFile(perfFile, MulticlassModelPerf.class);
            case REGRESSION:
                RegressionModelPerf perf = parseJsonFile(perfFile, RegressionModelPerf.class);
                // A MAPE that is infinite or NaN is replaced by null, so callers see no MAPE
                // rather than a non-finite number.
                if (perf.metrics != null && perf.metrics.mape != null) {
                    if (perf.metrics.mape.isInfinite() || perf.metrics.mape.isNaN()) {
                        perf.metrics.mape = null;
                    }
                }
                return perf;
            case MULTI_TARGET_REGRESSION:
                return parseJsonFile(perfFile, MultiTargetRegressionModelPerf.class);
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + predictionType);
        }
    }

    /**
     * Same parsing as getClassicalPredictionPerf, but reads "perf_without_overrides.json" instead
     * of "perf.json".
     */
    public static PredictionModelPerf getClassicalPredictionPerfWithoutOverrides(File baseFolder, PredictionType predictionType) throws IOException {
        File perfFile = getPerfWithoutOverridesFile(baseFolder);
        return parseClassicalPredictionPerfFile(perfFile, predictionType);
    }

    public static PredictionModelPerf getClassicalPredictionPerf(File baseFolder, PredictionType predictionType) throws IOException {
        File perfFile = getPerfFile(baseFolder);
        return parseClassicalPredictionPerfFile(perfFile, predictionType);
    }

    public static PredictionModelPredictionInfos getPredictionStatistics(File baseFolder, PredictionType predictionType) throws IOException {
        return getPredictionStatistics(baseFolder, predictionType, "prediction_statistics.json");
    }

    public static PredictionModelPredictionInfos getReferencePredictionStatistics(File baseFolder, PredictionType predictionType) throws IOException {
        return getPredictionStatistics(baseFolder, predictionType, "drift_reference_prediction_statistics.json");
    }

    /**
     * Classification-like types, deep hub included, share ClassificationModelPredictionInfos.
     * Timeseries forecasts, a null type and any other type throw.
     */
    private static PredictionModelPredictionInfos getPredictionStatistics(File baseFolder, PredictionType predictionType, String filename) throws IOException {
        if (predictionType == null) {
            throw new IllegalArgumentException("No prediction statistics for null prediction type.");
        }
        File predictionFile = DKUFileUtils.getWithinFollowLink(baseFolder, filename);
        switch (predictionType) {
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
            case DEEP_HUB_IMAGE_CLASSIFICATION:
                return parseJsonFile(predictionFile, ClassificationModelPredictionInfos.class);
            case REGRESSION:
                return parseJsonFile(predictionFile, RegressionModelPredictionInfos.class);
            case MULTI_TARGET_REGRESSION:
                return parseJsonFile(predictionFile, MultiTargetRegressionModelPredictionInfos.class);
            case TIMESERIES_FORECAST:
            // Timeseries forecasts deliberately share the error branch with unknown types.
            default:
                throw new IllegalArgumentException("No prediction statistics for: " +predictionType);
        }
    }

    public static MultiTargetRegressionModelPerf getMultiTargetPredictionPerf(File modelFolder) throws IOException {
        return parseJsonFile(getPerfFile(modelFolder), MultiTargetRegressionModelPerf.class);
    }

    public static MultiTargetRegressionModelIntrinsicPerf getMultiTargetPredictionIntrinsicPerf(File modelFolder) throws IOException {
        return (MultiTargetRegressionModelIntrinsicPerf) getPredictionIntrinsicPerf(modelFolder, PredictionType.MULTI_TARGET_REGRESSION);
    }

    /**
     * Every perf reader in this class, instance or static, resolves "perf.json" through this
     * method.
     */
    private static File getPerfFile(File baseFolder) {
        return DKUFileUtils.getWithinFollowLink(baseFolder, "perf.json");
    }

    /**
     * Example: foldId 3 resolves "fold_3/perf.json" under baseFolder.
     */
    private static File getFoldPerfFile(File baseFolder, int foldId) {
        String fold = "fold_" + foldId;
        return DKUFileUtils.getWithinFollowLink(baseFolder, fold, "perf.json");
    }

    public static File getPerfWithoutOverridesFile(File baseFolder) {
        return DKUFileUtils.getWithinFollowLink(baseFolder, "perf_without_overrides.json");
    }

    private static File getResultsFile(File baseFolder) {
        return DKUFileUtils.getWithinFollowLink(baseFolder, "results.json");
    }

    /**
     * Returns null for deep hub types without reading the file. A null predictionType makes the
     * enum switch throw NullPointerException.
     */
    public static PredictionModelIntrinsicPerf getPredictionIntrinsicPerf(File baseFolder, PredictionType predictionType) throws IOException {
        File perfFile = DKUFileUtils.getWithinFollowLink(baseFolder, "iperf.json");
        switch (predictionType) {
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                return parseJsonFile(perfFile, ClassificationModelIntrinsicPerf.class);
            case REGRESSION:
                return parseJsonFile(perfFile, RegressionModelIntrinsicPerf.class);
            case MULTI_TARGET_REGRESSION:
                return parseJsonFile(perfFile, MultiTargetRegressionModelIntrinsicPerf.class);
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
            case DEEP_HUB_IMAGE_CLASSIFICATION:
                return null;
            case TIMESERIES_FORECAST:
                return parseJsonFile(perfFile, TimeseriesForecastingModelIntrinsicPerf.class);
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + predictionType);
        }
    }

    /**
     * Saved ids only. A stored source id is rewritten into this model's project, so for a model in
     * project NEW an origin of "A-OLD-an1-t1-s1-pp1-m1" comes back as "A-NEW-an1-t1-s1-pp1-m1".
     */
    public SavedModelOriginInfo getSmOrigin() throws IOException {
        assert Type.SAVED.equals(type);
        SavedModelOriginInfo smOriginInfo = parseJsonFile(getSmOriginFile(), SavedModelOriginInfo.class);

        if (smOriginInfo.fullModelId == null) {
            return smOriginInfo;
        } else {
            FullModelId updatedFmi = buildFmiWithEnforcedProjectKey(smOriginInfo.fullModelId, this.getProjectKey());
            smOriginInfo.fullModelId = updatedFmi.toString();
            return smOriginInfo;
        }
    }

    @Deprecated
    public static FullModelId buildFmiWithEnforcedProjectKey(String fmiStr, String projectKey) {
        FullModelId tmpFmi = FullModelId.parse(fmiStr);

        switch (tmpFmi.getType()) {
            case ANALYSIS:
                MLTaskLoc mlTaskLoc = new MLTaskLoc(projectKey, tmpFmi.getTaskLoc().analysisId, tmpFmi.getTaskLoc().mlTaskId);
                return new FullModelId(mlTaskLoc, tmpFmi.getSessionId(), tmpFmi.getPreprocessingId(), tmpFmi.getModelId());
            case SAVED:
                return new FullModelId(projectKey, tmpFmi.getSavedModelID(), tmpFmi.getSavedModelVersionID(),
                        tmpFmi.partitionName, tmpFmi.partitionVersion);
            default:
                throw new IllegalArgumentException("Unsupported FullModelId type: " + tmpFmi.getType());
        }
    }

    /**
     * Writes the origin file into targetFolder rather than into this id's own folder, recording
     * this analysis id as the source.
     */
    public void saveSmOriginFromAnalysis(File targetFolder) throws IOException {
        assert this.type == Type.ANALYSIS;
        SavedModelOriginInfo smo = new SavedModelOriginInfo();
        smo.origin = Origin.EXPORTED_FROM_ANALYSIS;
        smo.fullModelId = this.toString();
        JSON.prettyToFile(smo, getSmOriginFile(targetFolder));
    }

    public static File getSmOriginFile(File targetFolder) {
        return DKUFileUtils.getWithinFollowLink(targetFolder, SMO_FILENAME);
    }

    public File getSmOriginFile() {
        return getSmOriginFile(getModelFolder());
    }

    /**
     * Same fields as toString without the "A-<project>-" prefix, e.g. "an1-task1-s3-pp2-m5".
     */
    public String getAnalysisModelId() {
        assert Type.ANALYSIS == this.type;
        return String.format("%s-%s-%s-%s-%s", taskLoc.analysisId, taskLoc.mlTaskId, sessionId, preprocessingId, modelId);
    }

    public AnyLoc getAnalysisModelLoc() {
        return new AnyLoc(taskLoc.analysisProjectKey, getAnalysisModelId());
    }

    @Override
    public Set<String> getUsedConnections() throws IOException {
        Set<String> s = new HashSet<>();
        if (this.type == Type.ANALYSIS) {
            s.addAll(getTrainedWithMLTask().getUsedConnections());
        }
        if (isFinetunedLLMSavedModel()) {
            s.add(getLlmSavedModelInfo().connection);
        } else if (isAgentLLMSavedModel() || isRetrievalAugmentedLLMSavedModel()) {
            // Agents and retrieval-augmented models keep their LLM connections in the SavedModel object
            s.addAll(getSavedModel().getLlmConnections());
        } else {
            s.addAll(getResolvedPreprocessingParams().getUsedConnections());
        }
        // Partitions are reached through the versions map of the parts file, and each partition
        // contributes its own used connections.
        if (this.type == Type.SAVED && isPartitionedBaseModel()) {
            for (FullModelId partitionedFmi : getSMPartitionsFmis()) {
                s.addAll(partitionedFmi.getUsedConnections());
            }
        }
        return s;
    }

    @Override
    public Set<String> getUsedLLMIds() throws IOException {
        Set<String> llmIds = new HashSet<>();
        if (type == Type.ANALYSIS) {
            llmIds.addAll(getTrainedWithMLTask().getUsedLLMIds());
        }
        if (isFinetunedLLMSavedModel()) {
            llmIds.addAll(getLlmSavedModelInfo().getUsedLLMIds());
        } else if (isAgentLLMSavedModel() || isRetrievalAugmentedLLMSavedModel()) {
            // Agents and retrieval-augmented models keep their LLM ids in the SavedModel object
            llmIds.addAll(getSavedModel().getLlmIds());
        } else {
            llmIds.addAll(getResolvedPreprocessingParams().getUsedLLMIds());
        }
        if (this.type == Type.SAVED && isPartitionedBaseModel()) {
            for (FullModelId partitionedFmi : getSMPartitionsFmis()) {
                llmIds.addAll(partitionedFmi.getUsedLLMIds());
            }
        }
        return llmIds;
    }

    @Override
    public boolean remapAndSaveConnections(Map<String, String> replacements) throws IOException {
        boolean replaced = false;
        if (type == Type.ANALYSIS) {
            MLTask mlTask = getTrainedWithMLTask();
            if (mlTask.replaceConnections(replacements)) {
                JSON.prettyToFile(mlTask, getSessionFile("mltask.json"));
                replaced = true;
            }
        }

        if (isFinetunedLLMSavedModel()) {
            LLMSavedModelInfo llmSavedModelInfo = getLlmSavedModelInfo();
            if (llmSavedModelInfo.remapConnections(replacements)) {
                saveLLMInfo(llmSavedModelInfo);
                replaced = true;
            }
        } else if (isAgentLLMSavedModel() || isRetrievalAugmentedLLMSavedModel()) {
            // These models have no file here for this method to remap, so it ends early with
            // false.
            return false;
        } else {
            ResolvedPreprocessingParams preprocessingParams = getResolvedPreprocessingParams();
            if (preprocessingParams.remapConnections(replacements)) {
                savePreprocessingParams(preprocessingParams);
                replaced = true;
            }

            // Each partition saves its own remapped files; one changed partition is enough to
            // report true.
            if (type == Type.SAVED && isPartitionedBaseModel()) {
                for (FullModelId partitionedFmi : getSMPartitionsFmis()) {
                    if (partitionedFmi.remapAndSaveConnections(replacements)) {
                        replaced = true;
                    }
                }
            }
        }
        return replaced;
    }

    /**
     * Builds partition ids from this model's cached partition-to-version map.
     */
    public Set<FullModelId> getSMPartitionsFmis() throws IOException {
        return getSMPartitionsFmis(this.getPartitionToVersion());
    }

    /**
     * Each map entry becomes a partition of this saved version; collecting into a set relies on
     * equals and hashCode above.
     */
    public Set<FullModelId> getSMPartitionsFmis(Map<String, String> partitionsVersions) {
        return partitionsVersions.entrySet()
            .stream()
            .map(entry -> getSMModelPartition(entry.getKey(), entry.getValue()))
            .collect(Collectors.toSet());
    }

    @Override
    public String toSmartModelLikeId(String contextProjectKey) {
        if (type == Type.ANALYSIS) {
            if (StringUtils.equals(contextProjectKey, taskLoc.analysisProjectKey)) {
                return String.format("A-*-%s-%s-%s-%s-%s", taskLoc.analysisId, taskLoc.mlTaskId, sessionId, preprocessingId, modelId);
            } else {
                return toString();
            }
        } else if (type == Type.SAVED) {
            if (StringUtils.equals(contextProjectKey, projectKey)) {
                String smVersion = smVersionId;
                if (StringUtils.isNotBlank(partitionName)) {
                    smVersion += StratifiedModelUtils.generatePartitionSuffix(partitionName, partitionVersion);
                }
                return String.format("S-*-%s-%s", smId, smVersion);
            } else {
                return toString();
            }
        } else {
            throw new Error("Unreachable");
        }
    }

    /**
     * Numbers each entry by its position inside its fold. The counter restarts at 1 whenever the
     * fold id differs from the previous entry, so fold ids [0, 0, 0, 1, 1] give horizon steps [1,
     * 2, 3, 1, 2].
     */
    protected static void computeHorizonStep(TimeseriesEvaluationForecasts evaluationForecasts) {
        for (Map.Entry<String, TimeseriesEvaluationForecasts.EvaluationForecasts> stringEvaluationForecastsEntry : evaluationForecasts.perTimeseries.entrySet()) {
            TimeseriesEvaluationForecasts.EvaluationForecasts forecast = stringEvaluationForecastsEntry.getValue();
            List<Integer> foldIds = forecast.foldId;
            List<Integer> horizonStep = new ArrayList<>();

            int currentStepId = 0;
            for (int j = 0; j < foldIds.size(); j++) {
                // Boxed Integers are compared with equals because == would compare object
                // references.
                if (j == 0 || !foldIds.get(j).equals(foldIds.get(j - 1))) {
                    currentStepId = 1;
                } else {
                    currentStepId++;
                }
                horizonStep.add(currentStepId);
            }
            forecast.horizonStep = horizonStep;
        }
    }

    /**
     * Clips every list of every series in place. Past-facing lists keep their last N entries and
     * future lists keep their first N, so 1500 forecasts keep the latest 1000 while 1500 future
     * forecasts keep the earliest 1000.
     */
    protected static void clipTimeseriesEvaluationForecastsForSnippet(TimeseriesEvaluationForecasts forecasts) {
        for (Map.Entry<String, TimeseriesEvaluationForecasts.EvaluationForecasts> stringEvaluationForecastsEntry : forecasts.perTimeseries.entrySet()) {
            TimeseriesEvaluationForecasts.EvaluationForecasts forecast = stringEvaluationForecastsEntry.getValue();

            clipList(forecast.groundTruthTime, TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES, false);
            clipList(forecast.forecastTime, TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES, false);
            clipList(forecast.groundTruth, TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES, false);
            clipList(forecast.forecast, TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES, false);
            clipList(forecast.foldId, TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES, false);
            clipList(forecast.horizonStep, TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES, false);

            // Quantiles follow the same split: their forecasts keep the end and their future
            // forecasts keep the start.
            for (TimeseriesEvaluationForecasts.Quantile quantile : forecast.quantiles) {
                clipList(quantile.forecast, TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES, false);
                clipList(quantile.futureForecast, TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES, true);
            }

            clipList(forecast.futureForecast, TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES, true);
            clipList(forecast.futureTime, TIMESERIES_EVALUATION_FORECASTS_SNIPPET_MAX_ENTRIES, true);
        }
    }

    /**
     * Null lists and lists within maxSize are left alone. Clearing a subList removes those
     * elements from the backing list, so it must be mutable. Example: 1200 entries with maxSize
     * 1000 and keepStart false clears indices 0 to 199, leaving the last 1000.
     */
    private static void clipList(List<?> list, int maxSize, boolean keepStart) {
        if (list != null && list.size() > maxSize) {
            if (keepStart) {
                list.subList(maxSize, list.size()).clear();
            } else {
                list.subList(0, list.size() - maxSize).clear();
            }
        }
    }

    /**
     * Shared by the train-info, actual-params and user-meta readers and by the streaming and
     * code-env methods for their log messages.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.fullmodelid");
}
