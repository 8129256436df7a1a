/*
 * Identifies one model evaluation by project key, store id and evaluation id, and resolves each of
 * its artifacts as a file inside one folder: the store's base folder plus the evaluation id.
 * Readers either parse those files as JSON into performance, schema and parameter objects, or
 * stream gzipped CSV samples through CSVSchemaAdapter into a target schema. Many answers depend on
 * evaluation.json, which getModelEvaluation parses on every call. The tabular and GenAI accessors
 * narrow its type and throw IllegalArgumentException on a mismatch. Static parse and parseSmart
 * turn the ME-... text forms back into instances, and toString and toSmartModelLikeId produce
 * them.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.AgentPerf;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.ClassificationModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.ColumnImportance;
import com.daltetra.dip.analysis.model.prediction.DataEvaluationMetrics;
import com.daltetra.dip.analysis.model.prediction.LLMModelPerf;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelPerf;
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf;
import com.daltetra.dip.analysis.model.prediction.OtherClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.mec.engine.CSVSchemaAdapter;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.beans.Transient;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Id of a model evaluation.
 *
 * Structure: ME-<projectKey>-<mesId>-<evaluationId>
 *
 */
public class FullModelEvaluationId extends ModelLikeId {

    /**
     * Unanchored at the start, so it captures only the trailing run of word characters; on
     * "ME-P-S1-E7" it yields "E7".
     */
    public static final Pattern EVALUATION_ID_PATTERN = Pattern.compile("(?<evaluationId>\\w+)$");
    /**
     * Each part is \w+, i.e. letters, digits or underscore, so a hyphen inside any part makes the
     * whole id fail to match. With ^ and $, find() acts as a full match. Example:
     * "ME-PROJ-store1-eval_2" gives projectKey PROJ, mesId store1, evaluationId eval_2.
     */
    public static final Pattern MODEL_EVALUATION_PATTERN = Pattern.compile("^ME-(?<projectKey>\\w+)-(?<mesId>\\w+)-(?<evaluationId>\\w+)$");
    /**
     * The smart form puts "*" in place of the project key; parseSmart takes the key from the
     * caller's context instead.
     */
    public static final Pattern SMART_MODEL_EVALUATION_PATTERN = Pattern.compile("^ME-\\*-(?<mesId>\\w+)-(?<evaluationId>\\w+)$");

    /**
     * Subfolder of the evaluation folder that holds post-computation outputs such as subpop.json.
     */
    public static final String POSTCOMPUTATION_SUBFOLDER = "postcomputation";

    /**
     * Gzipped scored sample read by the CSV streaming methods and named as the split path in
     * getSplitDesc.
     */
    public static final String SAMPLE_SCORED_CSV_GZ = "sample_scored.csv.gz";
    public static final String SAMPLE_SCORED_SCHEMA_JSON = "sample_scored_schema.json";

    /**
     * The drift reference counts as present only when this CSV and DRIFT_REFERENCE_SCHEMA_JSON
     * both exist; see hasDriftReference.
     */
    public static final String DRIFT_REFERENCE_CSV_GZ = "drift_reference.csv.gz";
    public static final String DRIFT_REFERENCE_SCHEMA_JSON = "drift_reference.json";
    public static final String DRIFT_REFERENCE_PREDICTION_STATISTICS_JSON = "drift_reference_prediction_statistics.json";

    /**
     * Optional: getDataEvaluationMetrics returns null when this is not a regular file.
     */
    public static final String DATA_METRICS_JSON = "data_metrics.json";

    /** The id of the model evaluation store */
    public String id;
    /** The id of the evaluation */
    public String evaluationId;

    /**
     * No validation here; parse and parseSmart are the checked entry points from text. The
     * model-like type is fixed to MODEL_EVALUATION.
     */
    public FullModelEvaluationId(String projectKey, String id, String evaluationId) {
        super(projectKey, ModelLikeType.MODEL_EVALUATION);
        this.id = id;
        this.evaluationId = evaluationId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // Inverse of parse, e.g. ("P", "S1", "E7") gives "ME-P-S1-E7".
        return String.format("ME-%s-%s-%s", projectKey, id, evaluationId);
    }

    @Override
    public String toSmartModelLikeId(String contextProjectKey) {
        // Within the same project the key is replaced by "*": for projectKey "P" and context "P"
        // the result is "ME-*-S1-E7", while context "Q" gets the full "ME-P-S1-E7".
        // StringUtils.equals treats two nulls as equal.
        if (StringUtils.equals(contextProjectKey, projectKey)) {
            return String.format("ME-*-%s-%s", id, evaluationId);
        } else {
            return this.toString();
        }
    }

    /**
     * The name is resolved relative to the evaluation folder, as in getEvaluationFile.
     */
    public boolean checkEvaluationFileExists(String file) {
        return DKUFileUtils.exists(getMainFolder(), file);
    }

    public boolean hasTabularPerformance() {
        // Either the plain or the gzipped performance file counts.
        return DKUFileUtils.exists(getMainFolder(), "perf.json")  || DKUFileUtils.exists(getMainFolder(), "perf.json.gz");
    }


    public PredictionModelPerf getTabularPerformance() throws IOException {
    	// Loads evaluation.json to learn the prediction type; throws IllegalArgumentException if
    	// the evaluation is not tabular.
    	TabularModelEvaluation evaluation = getTabularModelEvaluation();
        // A missing prediction type falls back to the other-classification performance class
        // rather than failing.
        if (null == evaluation.predictionType) {  
        	return evaluation.ref.parseEvaluationFile("perf.json", OtherClassificationModelPerf.class);
        }
        switch (evaluation.predictionType){
            case BINARY_CLASSIFICATION:
                return evaluation.ref.parseEvaluationFile("perf.json", BinaryClassificationModelPerf.class);
            case MULTICLASS:
                return evaluation.ref.parseEvaluationFile("perf.json", MulticlassModelPerf.class);
            case REGRESSION :
                RegressionModelPerf rperf = evaluation.ref.parseEvaluationFile("perf.json", RegressionModelPerf.class);
                // Drop an infinite or NaN MAPE
                if (rperf.metrics != null && rperf.metrics.mape != null && (rperf.metrics.mape.isInfinite() || rperf.metrics.mape.isNaN())) {
                    rperf.metrics.mape = null;
                }
                return rperf;
            case MULTI_TARGET_REGRESSION:
                return evaluation.ref.parseEvaluationFile("perf.json", MultiTargetRegressionModelPerf.class);
        }
        // Reached for any prediction type without a case above, such as a time series forecast;
        // this throws Error, not an exception.
        throw new Error("Unsupported prediction type:" + evaluation.predictionType);
    }

    private TimeseriesForecastingModelPerf getTimeseriesForecastingPerf() throws IOException {
        // Goes through parsePossiblyCompressedJsonFile, unlike the tabular path, which uses
        // parseEvaluationFile.
        return parsePossiblyCompressedJsonFile(getEvaluationFile("perf.json"), TimeseriesForecastingModelPerf.class);
    }

    public TimeseriesForecastingModelPerf getTimeseriesForecastingPerf(boolean withPerTimeseriesMetrics) throws IOException {
        // The assertion runs only with assertions enabled. getPredictionType itself reads
        // evaluation.json and requires a tabular evaluation.
        assert this.getPredictionType() == PredictionMLTask.PredictionType.TIMESERIES_FORECAST;
        TimeseriesForecastingModelPerf modelPerf = getTimeseriesForecastingPerf();
        if (withPerTimeseriesMetrics) {
            // Per-series metrics come from per_timeseries_perf.json and overwrite whatever
            // perTimeseriesMetrics the perf.json parse produced.
            modelPerf.perTimeseriesMetrics = getTimeseriesForecastingPerTimeseriesPerf();
        }
        return modelPerf;
    }

    public Map<String, TimeseriesForecastingModelPerf.TimeseriesForecastingMetrics> getTimeseriesForecastingPerTimeseriesPerf() throws IOException {
        // The per-series file is parsed with the TimeseriesForecastingModelPerf layout, and only
        // its perTimeseriesMetrics map is kept.
        TimeseriesForecastingModelPerf perf = parsePossiblyCompressedJsonFile(getEvaluationFile("per_timeseries_perf.json"), TimeseriesForecastingModelPerf.class);
        return perf.perTimeseriesMetrics;
    }

    public TimeseriesEvaluationForecasts getTimeseriesEvaluationForecasts() throws IOException {
        assert this.getPredictionType() == PredictionMLTask.PredictionType.TIMESERIES_FORECAST;
        return parsePossiblyCompressedJsonFile(getEvaluationFile("forecasts.json"), TimeseriesEvaluationForecasts.class);
    }

    public boolean hasLLMPerformance() {
        // Presence of this file is also what isLLM tests.
        return DKUFileUtils.exists(getMainFolder(), "llm_perf.json");
    }

    public LLMModelPerf getLLMPerformance() throws IOException {
        return parseEvaluationFile("llm_perf.json", LLMModelPerf.class);
    }

    public boolean hasAgentPerformance() {
        // Presence of this file is also what isAgent tests.
        return DKUFileUtils.exists(getMainFolder(), "agent_perf.json");
    }

    public AgentPerf getAgentPerformance() throws IOException {
        return parseEvaluationFile("agent_perf.json", AgentPerf.class);
    }

    public File getEvaluationFile(String file) {
        // The artifact accessors below go through this, so their paths are relative to
        // getMainFolder.
        return DKUFileUtils.getWithinFollowLink(getMainFolder(), file);
    }

    @Transient
    public <T> T parseEvaluationFile(String file, Class<T> clazz) throws IOException {
        return parseJsonFile(getEvaluationFile(file), clazz);
    }

    @Override
    public boolean hasResolvedPreprocessingParams() {
        File f = getEvaluationFile("rpreprocessing_params.json");
        // Requires a readable regular file, so a directory of that name or an unreadable file
        // counts as absent.
        return f.isFile() && f.canRead();
    }

    @Override
    public ResolvedPreprocessingParams getResolvedPreprocessingParams() throws IOException {
        File fileRPP = getEvaluationFile("rpreprocessing_params.json");
        // A missing or unreadable file gives null rather than an exception; callers such as
        // getFeatures must allow for that.
        if (fileRPP.exists() && fileRPP.canRead()) {
            return JSON.parseFile(fileRPP, ResolvedPreprocessingParams.class);
        } else {
            return null;
        }
    }

    @Transient
    @Override
    public Map<String, FeaturePreprocessingParams> getFeatures() throws IOException {
        ResolvedPreprocessingParams preprocessingParams = this.getResolvedPreprocessingParams();
        // Null when the preprocessing file is absent.
        return preprocessingParams == null ? null : preprocessingParams.per_feature;
    }

    @Transient
    public <T extends PredictionModelIntrinsicPerf> T getIPerf(Class<T> clazz) throws IOException {
        // The caller chooses the concrete intrinsic-performance class; the cast to T is unchecked.
        return (T) JSON.parseFile(getEvaluationFile("iperf.json"), clazz);
    }

    public boolean hasIPerformance() {
        return DKUFileUtils.exists(getMainFolder(), "iperf.json");
    }

    public PredictionModelIntrinsicPerf getIPerformance() throws IOException {
    	TabularModelEvaluation evaluation = getTabularModelEvaluation();
    	// Binary and multiclass share the classification intrinsic-performance class; any other
    	// listed type throws IllegalArgumentException.
    	switch(evaluation.predictionType){
    		case BINARY_CLASSIFICATION:
    		case MULTICLASS:
    			return this.<ClassificationModelIntrinsicPerf>parseEvaluationFile("iperf.json", ClassificationModelIntrinsicPerf.class);
    		case REGRESSION:
    			return this.<RegressionModelIntrinsicPerf>parseEvaluationFile("iperf.json", RegressionModelIntrinsicPerf.class);
    		default: throw new IllegalArgumentException("Unsupported prediction type: " + evaluation.predictionType);
    	}
    }

    @Transient
    @Override
    public File getMainFolder() {
        // The layout is the store's base folder for (projectKey, id), with one subfolder per
        // evaluation id.
        File storeFolder = MECPaths.modelEvaluationStoreBaseFolder(projectKey, id);
        return DKUFileUtils.getWithinFollowLink(storeFolder, evaluationId);
    }

    @Override
    public File getSplitFolder() {
        // The split, session and security folders all resolve to the evaluation folder itself.
        return getMainFolder(); // same folder
    }

    @Transient
    @Override
    public File getFolderEnsuringSecurity() {
        return getMainFolder();
    }

    @Transient
    public File getModelEvaluationFile() {
        return getEvaluationFile("evaluation.json");
    }

    @Override
    public boolean hasResolvedCoreParams() {
    	// Uses the same readable-regular-file test as the preprocessing params.
    	File f = getEvaluationFile("core_params.json");
    	return f.isFile() && f.canRead();
    }
    @Override
    public ResolvedCoreParams getResolvedCoreParams() throws IOException {
        // Unlike getResolvedPreprocessingParams, there is no existence check here; callers test
        // hasResolvedCoreParams first.
        return JSON.parseFile(getEvaluationFile("core_params.json"), ResolvedCoreParams.class);
    }

    public void saveResolvedCoreParams(ResolvedCoreParams resolvedCoreParams) throws IOException {
        // Overwrites core_params.json in the evaluation folder.
        JSON.prettyToFile(resolvedCoreParams, getEvaluationFile("core_params.json"));
    }

    @Override
    public DataEvaluationMetrics getDataEvaluationMetrics() throws IOException {
        File dataMetricsFile = getEvaluationFile(DATA_METRICS_JSON);
        if (dataMetricsFile.isFile()) {
            return JSON.parseFile(dataMetricsFile, DataEvaluationMetrics.class);
        } else {
            return null;
        }
    }

    public boolean hasDataEvaluationMetrics() {
        // Uses exists() while getDataEvaluationMetrics uses isFile(), so a directory named
        // data_metrics.json passes this check but yields null there.
        return getEvaluationFile(DATA_METRICS_JSON).exists();
    }

    @Override
    public File getCollectorDataFile() {
        return getEvaluationFile("collector_data.json");
    }

    @Override
    @Transient
    public File getSubpopulationFile() {
        // Lives under the postcomputation subfolder rather than directly in the evaluation folder.
        return DKUFileUtils.getWithinFollowLink(getPostOperationsFolder(), "subpop.json");
    }

    @Override
    public File getPredictionStatisticsFile() {
        return getEvaluationFile("prediction_statistics.json");
    }

    public File getReferencePredictionStatisticsFile() {
        return getEvaluationFile(DRIFT_REFERENCE_PREDICTION_STATISTICS_JSON);
    }

    public boolean hasReferencePredictionStatisticsFile() {
    	File referencePredictionFile =  getReferencePredictionStatisticsFile();
        // Requires a readable regular file.
        return referencePredictionFile.isFile() && referencePredictionFile.canRead();
    }

    @Override
    public boolean hasPredictionStatisticsFile() {
    	File predictionsFile = getPredictionStatisticsFile();
        return predictionsFile.isFile() && predictionsFile.canRead();
    }

    @Transient
    public AbstractModelEvaluation getModelEvaluation() throws IOException {
        // Parsed fresh from evaluation.json on every call, so each caller pays a file read. This
        // id is attached as the transient reference before returning.
        AbstractModelEvaluation me = JSON.parseFile(getModelEvaluationFile(), AbstractModelEvaluation.class);
        me.setTransientReference(this);
        return me;
    }

    @Transient
    public TabularModelEvaluation getTabularModelEvaluation() throws IOException{
    	AbstractModelEvaluation me = getModelEvaluation();
    	// Tabular-only accessors such as getTabularPerformance, getPredictionType and
    	// getUnderlyingModel fail here with IllegalArgumentException for any non-tabular
    	// evaluation.
    	if (!me.isTabular()) throw new IllegalArgumentException(String.format("The model evaluation %s is not tabular", me.ref.evaluationId));
    	return (TabularModelEvaluation) me;
    }

    public AbstractGenAIModelEvaluation getGenAIModelEvaluation() throws IOException{
    	AbstractModelEvaluation me = getModelEvaluation();
    	// Accepts either an LLM or an agent evaluation, as judged by the parsed evaluation object.
    	if (!(me.isLLM() || me.isAgent())) throw new IllegalArgumentException(String.format("The model evaluation %s is not genai", me.ref.evaluationId));
    	return (AbstractGenAIModelEvaluation) me;
    }

    @Transient
    public File getDriftReferenceFile() {
    	return getEvaluationFile(DRIFT_REFERENCE_CSV_GZ);
    }

    @Transient
    public File getDriftReferenceSchemaFile() {
    	return getEvaluationFile(DRIFT_REFERENCE_SCHEMA_JSON);
    }

    public Schema getScoredSchema() throws IOException {
        return JSON.parseFile(getEvaluationFile(SAMPLE_SCORED_SCHEMA_JSON), Schema.class);
    }

    public File getSampleSchemaFile() throws IOException {
        return getEvaluationFile("sample_schema.json");
    }

    public Schema getSampleSchema() throws IOException {
        return JSON.parseFile(getSampleSchemaFile(), Schema.class);
    }

    public Schema getDriftReferenceSchema() throws IOException {
        return JSON.parseFile(getEvaluationFile(DRIFT_REFERENCE_SCHEMA_JSON), Schema.class);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (this.getClass() != object.getClass()) {
            return false;
        }
        FullModelEvaluationId other = (FullModelEvaluationId) object;
        // Compares the same three fields that hashCode hashes, so equal ids hash equally. The
        // exact-class check above makes a subclass instance never equal to an instance of this
        // class.
        return StringUtils.equals(projectKey, other.projectKey) && StringUtils.equals(id, other.id) && StringUtils.equals(evaluationId, other.evaluationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectKey, id, evaluationId);
    }

    @Transient
    @Override
    public File getPostOperationsFolder() {
        return getEvaluationFile(POSTCOMPUTATION_SUBFOLDER);
    }

    @Override
    public MLTask.BackendType getBackendType() throws IOException {
        // Every model evaluation reports this fixed backend type.
        return MLTask.BackendType.PY_MEMORY;
    }

    @Override
    public FuturePayload buildPostComputationFuturePayload() {
        FuturePayload fp = new FuturePayload();
        fp.action = "postraining-computation";
        // The single target is this evaluation, narrowed to its post-computation part.
        fp.targets.add(DSSFuturePayloadUtils.forFME(this).withPart("modelevaluation-post-computation"));
        fp.displayName = "Model evaluation post computation";
        return fp;
    }

    @Override
    public ComputeResourceUsageContext getComputeResourceUsageContext(final DSSAuthCtx owner) {
        // Resource usage is attributed to the owner and to this evaluation's project, store and
        // evaluation ids.
        return ComputeResourceUsageContext.forModelEvaluationOperation(owner, this.getProjectKey(), id, evaluationId);
    }

    @Override 
    public File getSessionFolder() {
        return getMainFolder();
    }

    public File getSampleScoredFile() throws IOException {
        return getEvaluationFile(SAMPLE_SCORED_CSV_GZ);
    }

    public File getSampleFile() throws IOException {
        return getEvaluationFile("sample.csv.gz");
    }

    @Override
    public @Nullable ColumnImportance getColumnImportance() throws IOException {
        File file = getEvaluationFile("column_importance.json");
        // Optional file: when it is absent the result is null, as the annotation allows.
        if (file.isFile()) {
            return JSON.parseFile(file, ColumnImportance.class);
        } else {
            return null;
        }
    }

    @Override
    public Set<String> getUsedConnections() throws IOException {
        // Without a preprocessing file there is nothing to inspect, so an empty, immutable set is
        // returned.
        if (!hasResolvedPreprocessingParams()) {
            return Collections.emptySet();
        }
        ResolvedPreprocessingParams resolvedPreprocessingParams = getResolvedPreprocessingParams();
        return resolvedPreprocessingParams.getUsedConnections();
    }

    @Override
    public Set<String> getUsedLLMIds() throws IOException {
        // Collects ids from both the GenAI evaluation fields and the preprocessing params into one
        // set, so an id used in both places appears once.
        Set<String> llmIds = new HashSet<>();
        
        AbstractModelEvaluation evaluation = getModelEvaluation();
        // Evaluations of other types skip this block and contribute only through the preprocessing
        // params.
        if (evaluation instanceof AbstractGenAIModelEvaluation) {
            AbstractGenAIModelEvaluation genAIEvaluation = (AbstractGenAIModelEvaluation) evaluation;
            
            LLMRemappingUtils.registerLLMId(genAIEvaluation.embeddingLLMId, llmIds);
            LLMRemappingUtils.registerLLMId(genAIEvaluation.completionLLMId, llmIds);
        
            // Null trait lists and null entries are skipped; each remaining trait's completion LLM
            // id is registered.
            if (genAIEvaluation.customTraits != null) {
                genAIEvaluation.customTraits.forEach((trait) -> {
                    if (trait != null) {
                        LLMRemappingUtils.registerLLMId(trait.completionLLMId, llmIds);
                    }
                });
            }

            // Agent evaluations add their conversation-level traits on top of the common GenAI
            // ones.
            if (genAIEvaluation instanceof AgentModelEvaluation) {
                AgentModelEvaluation agentEvaluation = (AgentModelEvaluation) genAIEvaluation;
                if (agentEvaluation.customConversationTraits != null) {
                    agentEvaluation.customConversationTraits.forEach((trait) -> {
                        if (trait != null) {
                            LLMRemappingUtils.registerLLMId(trait.completionLLMId, llmIds);
                        }
                    });
                }
            }
        }
        
        if (hasResolvedPreprocessingParams()) {
            // Preprocessing params can name LLM ids too, so their set is merged in.
            llmIds.addAll(getResolvedPreprocessingParams().getUsedLLMIds());
        }
        return llmIds;
    }

    @Override
    public boolean remapAndSaveConnections(Map<String, String> replacements) throws IOException {
        boolean replaced = false;
        if (hasResolvedPreprocessingParams()) {
            ResolvedPreprocessingParams resolvedPreprocessingParams = getResolvedPreprocessingParams();
            // The file is rewritten only when remapConnections reports a change. The return value
            // tells the caller whether anything was saved; it is false when no preprocessing file
            // exists.
            if (resolvedPreprocessingParams.remapConnections(replacements)) {
                JSON.prettyToFile(resolvedPreprocessingParams, getEvaluationFile("rpreprocessing_params.json"));
                replaced = true;
            }
        }
        return replaced;
    }

    @Override
    public boolean hasDataToStreamCSV() throws IOException {
        File sampleScoredFile = getSampleScoredFile();
        // Only the scored sample is checked, because streamDataCSV reads from that file.
        return sampleScoredFile.isFile() && sampleScoredFile.canRead();
    }

    @Override
    public void streamDataCSV(OutputStream out) throws Exception {
        // The file's own scored schema describes the transform's input, and getDataSchema, taken
        // from evaluation.json, is its output schema.
        Schema sampleSchema = getScoredSchema();
        File file = getSampleScoredFile();
        logger.info("Streaming sample data from " + file);
        // The stream is decompressed on the fly and closed by try-with-resources even if the
        // transform throws.
        try (InputStream sampleData = new GZIPInputStream(new FileInputStream(file))) {
            CSVSchemaAdapter.transformCSV(sampleData, sampleSchema, false, getDataSchema(), out);
        }
    }

    public void streamDriftReferenceCSV(OutputStream out) throws Exception {
    	// The schema comes from the parsed evaluation object and serves as both the input and the
    	// output schema of the transform.
    	Schema driftReferenceSampleSchema = getModelEvaluation().getDriftReferenceSchema();
        File file = getDriftReferenceFile();
        logger.info("Streaming drift reference sample data from " + file);
        try (InputStream referenceSampleData = new GZIPInputStream(new FileInputStream(file))) {
            CSVSchemaAdapter.transformCSV(referenceSampleData, driftReferenceSampleSchema, false, driftReferenceSampleSchema, out);
        }
    }

    @Override
    public Schema getDataSchema() throws IOException {
    	AbstractModelEvaluation me = this.getModelEvaluation();
        return me.getDataSchema();
    }

    @Override
    public Schema getPredictedSchema() throws IOException {
        // Same subset schema that streamPredictedCSV writes, so the declared columns and the
        // streamed columns match.
        return getPredictionSubsetSchema();
    }

    @Override
    public void streamPredictedCSV(OutputStream out) throws Exception {
        Schema sampleSchema = getScoredSchema();
        // Requires a tabular evaluation; see getPredictionSubsetSchema.
        Schema predictionSubsetSchema = getPredictionSubsetSchema();
        try (InputStream sampleData = new GZIPInputStream(new FileInputStream(getSampleScoredFile()))) {
            CSVSchemaAdapter.transformCSV(sampleData, sampleSchema, false, predictionSubsetSchema, out);
        }
    }

    private Schema getPredictionSubsetSchema() throws IOException {
        // Builds a schema of prediction columns only, all typed STRING. Example: multi-target
        // variables ["y1", "y2"] give two columns, y1 and y2; an empty list gives one column named
        // by predictionVariable.
        Schema predictionSubsetSchema = new Schema();
        TabularModelEvaluation tabularEvaluation = getTabularModelEvaluation();
        if (!tabularEvaluation.getMultiTargetPredictionVariables().isEmpty()) {
            for (String predictionVariable : tabularEvaluation.getMultiTargetPredictionVariables()) {
                predictionSubsetSchema.addColumn(predictionVariable, Type.STRING);
            }
        } else {
            predictionSubsetSchema.addColumn(tabularEvaluation.predictionVariable, Type.STRING);
        }
        return predictionSubsetSchema;
    }

    public static FullModelEvaluationId parse(String fullId) {
        Matcher matcher = MODEL_EVALUATION_PATTERN.matcher(fullId);
        // Throws IllegalArgumentException for any text that does not match the full pattern, e.g.
        // "ME-P-S1" with only three parts.
        if (!matcher.find()) {
            throw new IllegalArgumentException("Invalid model evaluation id: " + fullId);
        }
        return new FullModelEvaluationId(matcher.group("projectKey"), matcher.group("mesId"), matcher.group("evaluationId"));
    }

    public static FullModelEvaluationId parseSmart(String smartFullId, String contextProjectKey) {
        // A null or empty context key is rejected with an Error before matching, since the smart
        // form carries no project key.
        if (StringUtils.isEmpty(contextProjectKey)) {
            throw new Error("Smart id expected, but no contextProjectKey provided. Can not parse " + smartFullId);
        }
        Matcher matcher = SMART_MODEL_EVALUATION_PATTERN.matcher(smartFullId);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Invalid smart model evaluation id: " + smartFullId);
        }
        // Example: "ME-*-S1-E7" with context "P" gives projectKey P, store S1 and evaluation E7,
        // the same id that toSmartModelLikeId turned into that text.
        return new FullModelEvaluationId(contextProjectKey, matcher.group("mesId"), matcher.group("evaluationId"));
    }

    @Override
    public TaggableObjectsService.TaggableObjectRef getUnderlyingStore() {
        // Refers to the enclosing store, typed as a model evaluation store and named by the store
        // id.
        return new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.MODEL_EVALUATION_STORE, id);
    }

	@Override
	public PredictionMLTask.PredictionType getPredictionType() throws IOException {
		// Reads evaluation.json; a non-tabular evaluation throws IllegalArgumentException.
		return getTabularModelEvaluation().predictionType;
	}

    @Override
    public FullModelId getUnderlyingModel() throws IOException {
        return getTabularModelEvaluation().getBackingFullModelId();
    }

    @Override
    public SplitDesc getSplitDesc() throws IOException {
        SplitDesc splitDesc = new SplitDesc();

        // Describes the scored sample as the split data. The path is relative to the split folder,
        // which is the evaluation folder, and the schema is the scored schema.
        splitDesc.format = "csv1";
        splitDesc.fullPath = SAMPLE_SCORED_CSV_GZ;
        splitDesc.schema = getScoredSchema();

        splitDesc.params = new SplitParams();
        // Single-dataset sorted split with a training ratio of 1.0 and kfold set.
        splitDesc.params.ttPolicy = SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET;
        splitDesc.params.ssdSplitMode = SplitParams.SplitMode.SORTED;
        splitDesc.params.ssdTrainingRatio = 1.0;
        splitDesc.params.kfold = true;

        return splitDesc;
    }

    /**
     * Method to know more easily whether an evaluation has a drift reference
     */
    public boolean hasDriftReference() {
    	// Both the schema JSON and the gzipped CSV must exist; either one alone counts as no
    	// reference.
    	return getEvaluationFile(DRIFT_REFERENCE_SCHEMA_JSON).exists()
    			&& getEvaluationFile(DRIFT_REFERENCE_CSV_GZ).exists();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.fullmodelevaluationid");

	/**
	 * Decided by the presence of llm_perf.json, not by parsing evaluation.json as
	 * getGenAIModelEvaluation does.
	 */
	public boolean isLLM() {
		return hasLLMPerformance();
	}

	public boolean isAgent() {
		return hasAgentPerformance();
	}

	public boolean isGenAi() {
		// True when either GenAI performance file exists.
		return isLLM() || isAgent();
	}

    public File getSampleWithMetricsFile() {
        return this.getEvaluationFile("sample_with_metrics.csv.gz");
    }

    public File getSampleWithMetricsSchemaFile() {
        return this.getEvaluationFile("sample_with_metrics_schema.json");
    }

    /**
     * Parses the schema stored next to sample_with_metrics.csv.gz.
     */
    public Schema getSampleWithMetricsSchema() throws IOException {
        return JSON.parseFile(getSampleWithMetricsSchemaFile(), Schema.class);
    }

}
