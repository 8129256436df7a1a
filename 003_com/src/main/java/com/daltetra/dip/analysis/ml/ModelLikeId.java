/*
 * Gives model-like objects (doctor models and model evaluations) one project-scoped identity, and
 * finds, reads and parses the JSON, CSV and gzip artifacts stored under their folders. Subclasses
 * supply folder locations, equality and type-specific data through the abstract members, and the
 * concrete helpers build file paths from getMainFolder or getPostOperationsFolder. Optional
 * artifacts come back as Optional.empty or null when their file is absent. A static Gson factory
 * adds a fullId property when any subclass is serialized. The static parse method turns a string
 * id into the matching subclass by its prefix.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ColumnImportance;
import com.daltetra.dip.analysis.model.prediction.DataEvaluationMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanations;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanationsAbsoluteImportance;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanationsFacts;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanationsObservations;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesInteractiveScoringScenarios;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.prediction.TimeseriesResiduals;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.input.formats.vendor.opencsv.CSVReader;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.beans.Transient;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public abstract class ModelLikeId {

    /**
     * Which family of model-like object an id refers to; fixed at construction and exposed by
     * getModelLikeType.
     */
    public enum ModelLikeType {
        DOCTOR_MODEL,
        MODEL_EVALUATION
    }

    static {
        // Runs once when the class loads and registers the factory with the shared JSON helper, so
        // every later JSON serialization of any ModelLikeId subclass goes through the adapter
        // below.
        JSON.registerFactory(new TypeAdapterFactory() {
            @SuppressWarnings("unchecked")
            @Override
            public <T extends Object> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                // Returning null tells Gson this factory does not handle the type, so it moves on
                // to the next factory; unrelated types are left untouched.
                if (!ModelLikeId.class.isAssignableFrom(type.getRawType())) {
                    return null;
                }
                // getDelegateAdapter skips this factory and returns the next adapter for the type,
                // so the delegate serializes normally without re-entering this factory and
                // recursing.
                final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
                return new TypeAdapter<T>() {
                    public void write(JsonWriter out, T id) throws IOException {
                        // The object is first serialized to a tree so an extra property can be
                        // added before it is written out.
                        JsonElement o = delegate.toJsonTree(id);
                        if (o != null && o.isJsonObject()) {
                            JsonObject jsonObj = o.getAsJsonObject();
                            // Adds fullId, taken from the subclass's toString, beside the
                            // delegate's own fields; a non-object tree (for example a JSON null)
                            // is written unchanged.
                            jsonObj.addProperty("fullId", id.toString());
                            Streams.write(jsonObj, out);
                        } else {
                            Streams.write(o, out);
                        }
                    };
                    // Reading passes straight to the delegate, and this adapter adds no handling
                    // of its own for the fullId property written above.
                    public T read(JsonReader r) throws IOException {
                        T id = delegate.read(r);
                        return id;
                    };
                };
            }
        });
    }

    /**
     * File names of the global explanation, permutation importance and sample artifacts, resolved
     * under the main folder by the getters below.
     */
    public static final String GLOBAL_EXPLANATIONS_OBSERVATIONS = "global_explanations_observations.json";
    public static final String GLOBAL_EXPLANATIONS_ABSOLUTE_IMPORTANCE = "global_explanations_absolute_importance.json";
    public static final String GLOBAL_EXPLANATIONS_FACTS = "global_explanations_facts.json";
    public static final String PERMUTATION_IMPORTANCE = "permutation_importance.json";
    public static final String SAMPLE_CSV_GZ = "sample.csv.gz";
    public static final String SAMPLE_SCHEMA_JSON = "sample_schema.json";
    public static final String SAMPLE_WITH_METRICS_CSV_GZ = "sample_with_metrics.csv.gz";
    public static final String SAMPLE_WITH_METRICS_SCHEMA_JSON = "sample_with_metrics_schema.json";

    /**
     * Set once by the constructor and never reassigned, so an id's type and project stay fixed for
     * its whole lifetime.
     */
    protected final ModelLikeType modelLikeType;
    private static DKULogger logger = DKULogger.getLogger("dku.analysis.ml");
    protected final String projectKey;

    public ModelLikeId(String projectKey, ModelLikeType modelLikeType) {
        this.modelLikeType = modelLikeType;
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return this.projectKey;
    }

    public abstract String getId();

    public abstract String toString();

    public abstract File getFolderEnsuringSecurity();

    public abstract File getMainFolder();

    public abstract File getSplitFolder();

    public abstract boolean hasResolvedCoreParams();

    public abstract ResolvedCoreParams getResolvedCoreParams() throws IOException;

    public abstract File getCollectorDataFile() throws IOException;

    public abstract File getSubpopulationFile();

    public abstract File getPredictionStatisticsFile();

    public abstract boolean hasPredictionStatisticsFile();

    /**
     * Declared abstract so each subclass must define its own equality and hash, which keeps ids
     * usable as map keys and set members.
     */
    public abstract boolean equals(Object obj);

    public abstract int hashCode();

    public abstract File getPostOperationsFolder();

    public abstract Map<String, FeaturePreprocessingParams> getFeatures() throws IOException;

    /**
     * Narrows the resolved preprocessing params and returns null when they are another kind, such
     * as non-classical or non-prediction params. Callers must check for null.
     */
    public ResolvedClassicalPredictionPreprocessingParams getResolvedClassicalPredictionPreprocessingParams() throws IOException {
        ResolvedPreprocessingParams params = getResolvedPreprocessingParams();
        return params instanceof ResolvedClassicalPredictionPreprocessingParams ? (ResolvedClassicalPredictionPreprocessingParams)params : null;
    }

    public abstract boolean hasResolvedPreprocessingParams();

    public abstract ResolvedPreprocessingParams getResolvedPreprocessingParams() throws IOException;

    public abstract DataEvaluationMetrics getDataEvaluationMetrics() throws IOException;

    public abstract MLTask.BackendType getBackendType() throws IOException;

    public abstract FuturePayload buildPostComputationFuturePayload();

    /**
     * Gets the class labels with a set order of sources. An MLflow import file, when it is a
     * readable regular file, takes precedence and its labels are used. Only when that file is
     * absent or unreadable does it fall back to the source values of the target remapping. Returns
     * null when neither source yields labels, including an MLflow file whose classLabels is null.
     * Collecting into a set drops duplicate labels.
     */
    public Set<String> getClasses() throws IOException {
        File f = DKUFileUtils.getWithinFollowLink(getMainFolder(), "mlflow_imported_model.json");
        if (f.isFile() && f.canRead()) {
            MLFlowModelVersionInfo mvi = JSON.parseFile(f, MLFlowModelVersionInfo.class);
            if (mvi.classLabels != null) {
                return mvi.classLabels.stream()
                        .map(cl -> cl.label)
                        .collect(Collectors.toSet());
            }
        } else if (hasResolvedPreprocessingParams()) {
            ResolvedClassicalPredictionPreprocessingParams preprocessing = getResolvedClassicalPredictionPreprocessingParams();
            // Preprocessing may be non-classical (cast gives null) or have no target remapping,
            // and both cases fall through to the null result.
            if (preprocessing != null && preprocessing.target_remapping != null) {
                return preprocessing.target_remapping.stream()
                        .map(mapping -> mapping.sourceValue)
                        .collect(Collectors.toSet());
            }
        }
        return null;
    }

    public abstract ComputeResourceUsageContext getComputeResourceUsageContext(DSSAuthCtx authCtx);

    public abstract File getSessionFolder();

    // Preview streamers
    public abstract boolean hasDataToStreamCSV() throws IOException;
    public abstract void streamDataCSV(OutputStream os) throws Exception;

    public abstract Schema getDataSchema() throws IOException;

    public abstract @Nullable Schema getPredictedSchema() throws IOException ;
    public abstract void streamPredictedCSV(OutputStream os) throws Exception;
    public abstract @Nullable ColumnImportance getColumnImportance() throws IOException;
    public abstract Set<String> getUsedConnections() throws IOException;
    public abstract Set<String> getUsedLLMIds() throws IOException;

    public abstract boolean remapAndSaveConnections(Map<String, String> remap)  throws IOException;

    public ModelLikeType getModelLikeType() {
        return modelLikeType;
    }

    /**
     * Returns null instead of throwing when the collector data file is missing or is not a regular
     * file.
     */
    public JsonObject getCollectorDataOrNull() throws IOException {
        File collectorDataFile = getCollectorDataFile();
        if (collectorDataFile.isFile()) {
            return JSON.parseFile(collectorDataFile, JsonObject.class);
        } else {
            return null;
        }
    }

    public abstract TaggableObjectsService.TaggableObjectRef getUnderlyingStore();

    public abstract PredictionMLTask.PredictionType getPredictionType() throws IOException;

    public abstract FullModelId getUnderlyingModel() throws IOException;

    /**
     * Each file getter only builds a path under the main folder and does not check that the file
     * exists. The read methods below make that check.
     */
    @Transient
    public File getGlobalExplanationsObservationsFile() {
        return DKUFileUtils.getWithinFollowLink(this.getMainFolder(), GLOBAL_EXPLANATIONS_OBSERVATIONS);
    }

    @Transient
    public File getGlobalExplanationsAbsoluteImportanceFile() {
        return DKUFileUtils.getWithinFollowLink(this.getMainFolder(), GLOBAL_EXPLANATIONS_ABSOLUTE_IMPORTANCE);
    }

    @Transient
    public File getGlobalExplanationsFactsFile() {
        return DKUFileUtils.getWithinFollowLink(this.getMainFolder(), GLOBAL_EXPLANATIONS_FACTS);
    }

    @Transient
    public File getPermutationImportanceFile() {
        return DKUFileUtils.getWithinFollowLink(this.getMainFolder(), PERMUTATION_IMPORTANCE);
    }

    @Transient
    public Optional<PredictionGlobalExplanationsObservations> getGlobalExplanationsObservations() throws IOException {
        File globalExplanationsFile = getGlobalExplanationsObservationsFile();
        if (globalExplanationsFile.isFile()) {
            return Optional.of(JSON.parseFile(globalExplanationsFile, PredictionGlobalExplanationsObservations.class));
        } else {
            // PredictionGlobalExplanations not computed for this model and/or sample
            return Optional.empty();
        }
    }

    @Transient
    public Optional<PredictionGlobalExplanationsAbsoluteImportance> getGlobalExplanationsAbsoluteImportance() throws IOException {
        File globalExplanationsFile = getGlobalExplanationsAbsoluteImportanceFile();
        if (globalExplanationsFile.isFile()) {
            return Optional.of(JSON.parseFile(globalExplanationsFile, PredictionGlobalExplanationsAbsoluteImportance.class));
        } else {
            // PredictionGlobalExplanations not computed for this model and/or sample
            return Optional.empty();
        }
    }

    /**
     * Merges two separately stored files into one result. Explanations and observations come from
     * the observations file and absolute importance from the other file. When either file is
     * missing, the whole result is empty, never partly filled.
     */
    @Transient
    public Optional<PredictionGlobalExplanations> getGlobalExplanations() throws IOException {
        PredictionGlobalExplanations globalExplanations = new PredictionGlobalExplanations();
        Optional<PredictionGlobalExplanationsAbsoluteImportance> globalExplanationsAbsoluteImportance = getGlobalExplanationsAbsoluteImportance();
        Optional<PredictionGlobalExplanationsObservations> globalExplanationsObservations = getGlobalExplanationsObservations();

        if (globalExplanationsAbsoluteImportance.isPresent() && globalExplanationsObservations.isPresent()) {
            globalExplanations.explanations = globalExplanationsObservations.get().explanations;
            globalExplanations.observations = globalExplanationsObservations.get().observations;
            globalExplanations.absoluteImportance = globalExplanationsAbsoluteImportance.get().absoluteImportance;
            return Optional.of(globalExplanations);
        } else {
            // PredictionGlobalExplanations not computed for this model and/or sample
            return Optional.empty();
        }
    }

    /**
     * Post-operation outputs sit in the post-operations folder, not the main folder used by the
     * other artifact getters.
     */
    @Transient
    public File getIndividualExplanationsFile() {
        return DKUFileUtils.getWithinFollowLink(this.getPostOperationsFolder(), "individual_explanations.json");
    }

    @Transient
    public File getLearningCurveFile() {
        return DKUFileUtils.getWithinFollowLink(this.getPostOperationsFolder(), "learning_curve.json");
    }

    public abstract SplitDesc getSplitDesc() throws IOException;

    /**
     * Unlike the observations and importance readers, this checks exists() instead of isFile()
     * before parsing.
     */
    @Transient
    public Optional<PredictionGlobalExplanationsFacts> getGlobalExplanationsFacts() throws IOException {
        File globalExplanationsFactsFile =  getGlobalExplanationsFactsFile();
        if (globalExplanationsFactsFile.exists()) {
            return Optional.of(JSON.parseFile(globalExplanationsFactsFile, PredictionGlobalExplanationsFacts.class));
        }
        return Optional.empty();
    }

    @Transient
    public Optional<TimeseriesPredictionPermutationImportance> getPermutationImportance() throws IOException {
        File permutationImportanceFile = getPermutationImportanceFile();
        if (permutationImportanceFile.exists()) {
            return Optional.of(JSON.parseFile(permutationImportanceFile, TimeseriesPredictionPermutationImportance.class));
        }
        return Optional.empty();
    }

    public abstract String toSmartModelLikeId(String smartId);

    /**
     * Prefix checks run in this order because the starred forms also match the shorter unstarred
     * ones. For example, "S-*..." would also start with "S-", so it must be tested first to reach
     * the smart parser that receives the context project key. A null id or an unknown prefix falls
     * through to IllegalArgumentException; for a null id the message begins with "null".
     */
    public static ModelLikeId parse(String smartId, String contextProjectKey) {
        if (smartId != null) {
            if (smartId.startsWith("S-*")) {
                return FullModelId.parseSmartSavedModelId(smartId, contextProjectKey);
            } else if (smartId.startsWith("A-*")) {
                return FullModelId.parseSmartAnalysisId(smartId, contextProjectKey);
            } else if (smartId.startsWith("ME-*")) {
                return FullModelEvaluationId.parseSmart(smartId, contextProjectKey);
            } else if (smartId.startsWith("S-")) {
                return FullModelId.parseSavedModelId(smartId);
            } else if (smartId.startsWith("A-")) {
                return FullModelId.parseAnalysisId(smartId);
            } else if (smartId.startsWith("ME-")) {
                return FullModelEvaluationId.parse(smartId);
            }
        }
        throw new IllegalArgumentException(smartId + " is not a FullModelId nor a FullModelEvaluationId");
    }

    @Transient
    private static void checkFileSize(File file) throws CodedIOException {
        if (file.length() > ApplicationConfigurator.getParams().getLongParam("dku.fileSizeLimit.modelDetailJson", 50 * 1024 * 1024)) {
            throw new CodedIOException(SavedModelCodes.ERR_ML_MODEL_DETAILS_OVERFLOW, file.getAbsolutePath() + " exceeds size limit: " + file.length()) ;
        }
    }

    @Transient
    public static <T> T parseJsonFile(File file, Class<T> clazz) throws IOException {
        checkFileSize(file);
        return JSON.parseFile(file, clazz);
    }

    @Transient
    public static <T> T parseJsonFileWithAutoDecompress(File file, Class<T> clazz) throws IOException {
        checkFileSize(file);
        return JSON.parse(DKUFileUtils.readWithAutoDecompress(file), clazz);
    }

    public File getMLDiagnosticsFile() {
        return DKUFileUtils.getWithinFollowLink(this.getMainFolder(), "ml_diagnostics.json");
    }

    /**
     * Returns null when the diagnostics file is absent. When it is present, parsing goes through
     * the size-limited parser, so an oversized file throws instead of loading.
     */
    public MLDiagnostics getMLDiagnostics() throws IOException {
        File mlDiagnosticsFile = getMLDiagnosticsFile();
        if (mlDiagnosticsFile.exists()) {
            return parseJsonFile(mlDiagnosticsFile, MLDiagnostics.class);
        }
        return null;
    }

    /**
     * - If there are at most rangeSize rows, returns them immediately, not flagged as a sample.
     * - Otherwise this population is considered a sample.
     * It keeps the first and last rows of the initial input to appear in the sample.
     * Other rows are randomly dropped with a fixed seed, keeping the order of the input csv.
     */
    private Pair<Boolean, List<String[]>> sampleRows(CSVReader reader, int rangeSize) throws IOException {
        // The whole file is read into memory before sampling, so cost grows with the file size,
        // not with rangeSize.
        List<String[]> allRows = reader.readAll();
        if (allRows.size() <= rangeSize) {
            return new Pair<>(false, allRows);
        }
        String[] firstRow = allRows.get(0);
        String[] lastRow = allRows.get(allRows.size() - 1);
        // The last row is removed before the first so that index 0 still points to the first row
        // when it is removed.
        allRows.remove(allRows.size() - 1);
        allRows.remove(0);
        // A fixed seed makes the same input always give the same sample, so repeated requests show
        // identical rows.
        Random random = new Random(1234);
        // Drops random interior rows until rangeSize - 2 remain, leaving room for the two kept end
        // rows. Example: 8 rows with rangeSize 5 leaves 6 interior rows, drops 3 of them, and
        // re-adds the first and last for 5 rows in their original relative order.
        while(allRows.size() > (rangeSize - 2)) {
            allRows.remove(random.nextInt(allRows.size()));
        }
        allRows.add(0, firstRow);
        allRows.add(lastRow);
        return new Pair<>(true, allRows);
    }

    /**
     * Builds residual series for each requested timeseries from files in the residuals folder. An
     * empty identifiers list means every identifier in the mapping. The result is empty only when
     * the mapping file is missing or no identifiers are left. If some or all identifiers fail, the
     * result is a map that leaves those identifiers out.
     */
    public Optional<Map<String, TimeseriesResiduals>> parseTimeseriesResiduals(List<String> identifiers) throws IOException {
        HashMap<String, TimeseriesResiduals> residualsByTimeseries = new HashMap<>();
        File residualsFolder = DKUFileUtils.getWithin(this.getMainFolder(), "residuals");
        if (!DKUFileUtils.exists(DKUFileUtils.getWithinFollowLink(residualsFolder, "identifiers_mapping.json"))) {
            return Optional.empty();
        }
        // The mapping links each identifier to the suffix used in its residuals-<suffix>.csv.gz
        // and stats-<suffix>.json file names.
        Map<String, String> identifiersMapping = JSON.parseFile(DKUFileUtils.getWithinFollowLink(residualsFolder, "identifiers_mapping.json"), Map.class);
        // Skip first columns if they are not dates (i.e. the columns used for the identifiers)
        Set<String> identifierColumns;
        try {
            // Only the first identifier key is examined: if it parses as a JSON object, its keys
            // are the identifier columns that lead each CSV row. Example: a key with two fields
            // gives offset 2, so the date is read from column 2. A key that is not JSON gives
            // offset 0.
            identifierColumns = JSON.parseToMap((String) identifiersMapping.keySet().toArray()[0]).keySet();
        } catch (JsonSyntaxException e) {
            identifierColumns = Set.of();
        }
        int offset = identifierColumns.size();
        Set<String> allIdentifiers = new HashSet<>();
        if (identifiers.size() == 0) {
            allIdentifiers = identifiersMapping.keySet();
        } else {
            allIdentifiers.addAll(identifiers);
        }
        if (allIdentifiers.isEmpty()) {
            return Optional.empty();
        }
        for (String identifier: allIdentifiers) {
            try {
                File residualsFile = DKUFileUtils.getWithinFollowLink(residualsFolder, "residuals-" + identifiersMapping.get(identifier) + ".csv.gz");
                // Residual files are tab-separated. The reader is closed in the finally block
                // right after sampling, before any row is converted.
                CSVReader csvReader = new CSVReader(
                        new InputStreamReader(DKUFileUtils.readWithAutoDecompress(residualsFile)),
                        '\t');
                Pair<Boolean, List<String[]>> pair;
                try {
                    // Series longer than MAX_SAMPLE_SIZE are thinned by sampleRows, which also
                    // reports whether thinning happened.
                    pair = sampleRows(csvReader, TimeseriesResiduals.MAX_SAMPLE_SIZE);
                } finally {
                    csvReader.close();
                }
                for (String[] row : pair.second) {
                    if (!residualsByTimeseries.containsKey(identifier)) {
                        residualsByTimeseries.put(identifier, new TimeseriesResiduals(identifier));
                    }
                    // After the offset, columns are read in a fixed order: date, target, fitted
                    // value, residual, standardized residual, theoretical quantile. A non-numeric
                    // cell makes parseDouble throw, and the identifier is then skipped by the
                    // catch below.
                    residualsByTimeseries.get(identifier).dates.add(row[0 + offset]);
                    residualsByTimeseries.get(identifier).target.add(Double.parseDouble(row[1 + offset]));
                    residualsByTimeseries.get(identifier).fittedValues.add(Double.parseDouble(row[2 + offset]));
                    residualsByTimeseries.get(identifier).residuals.add(Double.parseDouble(row[3 + offset]));
                    residualsByTimeseries.get(identifier).stdResiduals.add(Double.parseDouble(row[4 + offset]));
                    residualsByTimeseries.get(identifier).theoreticalQuantiles.add(Double.parseDouble(row[5 + offset]));
                }
                // If the file had no rows, no entry was created in the loop, so this dereference
                // throws and the catch logs it, leaving that identifier out of the result.
                residualsByTimeseries.get(identifier).isSample = pair.first;
                String statsFileName = "stats-" + identifiersMapping.get(identifier) + ".json";
                residualsByTimeseries.get(identifier).stats = JSON.parseFile(DKUFileUtils.getWithinFollowLink(residualsFolder, statsFileName), TimeseriesResiduals.Stats.class);
            } catch (Exception e) {
                // we may not be able to read 1+ files due to any error: do not make this entire function fail.
                logger.warn("Exception while parsing timeseries residuals for identifier " + identifier + ": " + e.getMessage());
            }
        }
        return Optional.of(residualsByTimeseries);
    }

    /**
     * Any IOException is logged and turned into an empty result, so callers cannot tell a missing
     * scenario folder from a read error.
     */
    public Optional<Map<String, TimeseriesInteractiveScoringScenarios>> parseTimeseriesInteractiveScoringScenario() {
        try {
            // Each scenario method builds a fresh folder helper from the main folder and the
            // current resolved preprocessing params, so no state is shared between calls.
            TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder isf = new TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder(getMainFolder(), this.getResolvedPreprocessingParams());
            return Optional.of(isf.parseScenarios());
        } catch (IOException e) {
            logger.warn(e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Same swallowing behavior as above for a single timeseries, except that the exception itself
     * is logged instead of only its message.
     */
    public Optional<TimeseriesInteractiveScoringScenarios> getTimeseriesInteractiveScoringScenario(String timeseriesIdentifier) {
        try {
            TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder isf = new TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder(getMainFolder(), this.getResolvedPreprocessingParams());
            return isf.getIdentifierScenarios(timeseriesIdentifier);
        } catch (IOException e) {
            logger.warn(e);
            return Optional.empty();
        }
    }

    /**
     * Unlike the read methods, this lets IOException propagate. Entries are written one timeseries
     * at a time, so a failure part-way leaves earlier timeseries already updated.
     */
    public void updateTimeseriesInteractiveScoringScenarios(Map<String, TimeseriesInteractiveScoringScenarios> scenarios) throws IOException {
        TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder isf = new TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder(getMainFolder(), this.getResolvedPreprocessingParams());
        for (Map.Entry<String, TimeseriesInteractiveScoringScenarios> entry : scenarios.entrySet()) {
            String timeseriesIdentifier = entry.getKey();
            TimeseriesInteractiveScoringScenarios perTimeseriesScenarios = entry.getValue();
            isf.updateTimeseriesScenarios(timeseriesIdentifier, perTimeseriesScenarios);
        }
    }

    /**
     * Also propagates IOException, so a caller sees why the forecasts could not be loaded.
     */
    public TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts getInteractiveScoringTimeseriesEvaluationForecasts(String timeseriesIdentifier) throws IOException {
        TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder isf = new TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder(getMainFolder(), this.getResolvedPreprocessingParams());
        return isf.getScenarioForecasts(timeseriesIdentifier);
    }

    /**
     * DKUFileUtils.getWithAutoDecompress chooses the file to read for the given path, and the
     * size-checked, decompressing parser then reads it.
     */
    public static <T> T parsePossiblyCompressedJsonFile(File file, Class<T> clazz) throws IOException {
        File possiblyGzippedModelFile = DKUFileUtils.getWithAutoDecompress(file);

        // Size-checked before parsing
        return parseJsonFileWithAutoDecompress(possiblyGzippedModelFile, clazz);
    }

    /**
     * True only when the main folder exists on disk; this does not check any individual artifact
     * inside it.
     */
    public boolean exists(){
        return getMainFolder().exists();
    }
}
