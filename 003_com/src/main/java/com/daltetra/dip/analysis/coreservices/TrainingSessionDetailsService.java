/*
 * Builds a summary of one training session and publishes it as two events. A public publish method
 * creates a prediction or clustering details object. summarizeDetails fills it by walking the
 * session's model ids: session-level fields are set from a model while metric is still null, then
 * each model gets a per-model entry and is counted by state, and finished prediction models add a
 * feature handling report. The filled object is sent as a JSON reflected event, and its counts are
 * then sent in a task state change event.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringCoreParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only instance field is pubSub; every publish call builds a fresh details
 * object, so counters are never shared between calls.
 */
@Service
public class TrainingSessionDetailsService {
    @Autowired
    private PubSubService pubSub;

    /**
     * One entry per non-partition model; state picks which session counter is incremented, and
     * diagnosticsCount holds the number of diagnostics per warning type.
     */
    public static abstract class TrainingSessionModelInfo {
        public long totalTime;
        public ModelTrainInfo.ModelTrainState state;
        public Map<WarningsContext.WarningType, Integer> diagnosticsCount;
    }

    /**
     * Copy of the four session counters, handed to MLTaskStateChangedEvent.
     */
    public static class TrainingSessionResultSummary {
        public int done;

        public int failed;

        public int aborted;

        public int running;
    }

    // feature handling report per model
    public static class FeatureHandlingReport {
        /**
         * scores are stored untruncated, while handlings are capped at MAX_NB_FEATURES; both stay
         * null when the model has neither raw importances nor linear coefficients.
         */
        double[] scores;
        String[] handlings;

        /**
         * Above this count only the first 50 and the last 50 features are classified.
         */
        public static final int MAX_NB_FEATURES = 100;

        /**
         * Used with matches(), so the whole name must fit: either one listed prefix, a colon and
         * anything after it, or the single string "_".
         */
        public static final Pattern pattern = Pattern.compile("(?:(num_flagonly|num_binarized|num_quantized|"
                + "datetime_cyclical|NUM_DERIVATIVE|dummy|hashing|cat_flagpresence|ordinal|"
                + "frequency|glmm|impact|hashvect|countvec|tfidfvec|sentence_vec|interaction):(?:.*))|(?:_$)");

        /**
         * Examples: "dummy:color:red" gives "dummy", "_" gives "custom", and "age" or a bare
         * "dummy" with no colon gives "num_regular".
         */
        private static String parseFeatureName(String featureName) {
            String parsed;
            Matcher matcher = pattern.matcher(featureName);
            if (matcher.matches()) {
                // With matches(), group 0 is the whole name, and only "_" takes the second
                // alternative, where group 1 would be null.
                if (matcher.group(0).equals("_")) {
                    parsed = "custom";
                } else {
                    parsed = matcher.group(1);
                }
            } else {
                parsed = "num_regular";
            }
            return parsed;
        }

        /**
         * Returns one handling per kept feature; an empty array yields an empty result. With 250
         * names, res[0..49] come from names[0..49] and res[50..99] from names[200..249].
         */
        public static String[] parseFeatureHandlings(String[] featureNames) {
            // only keeps top and bottom
            if (featureNames.length <= MAX_NB_FEATURES) {
                String[] res = new String[featureNames.length];
                for (int i = 0; i < featureNames.length; i++) {
                    res[i] = parseFeatureName(featureNames[i]);
                }
                return res;
            } else {
                String[] res = new String[MAX_NB_FEATURES];
                // Each pass fills one slot from the front and one from the back, so 50 passes fill
                // all 100 slots.
                for (int i = 0; i < MAX_NB_FEATURES / 2; i++) {
                    res[i] = parseFeatureName(featureNames[i]);
                    res[MAX_NB_FEATURES - 1 - i] = parseFeatureName(featureNames[featureNames.length - 1 - i]);
                }
                return res;
            }
        }

    }

    // Session description
    public static abstract class TrainingSessionDetails {
        /**
         * Filled by summarizeDetails; running counts both PENDING and RUNNING models.
         */
        public int done;

        public int failed;

        public int aborted;

        public int running;

        /**
         * Holds the MD5 hex digest of the analysis project key, not the key itself.
         */
        public String projectKey;

        public String analysisId;

        public String mlTaskId;

        public String mlTaskType;

        /**
         * Also acts as the "session fields set" flag: summarizeDetails calls update only while
         * this is null.
         */
        public String metric;

        /**
         * Models whose files failed to parse are absent, since summarizeDetails skips them.
         */
        public List<TrainingSessionModelInfo> models = new ArrayList<>();

        public MLTask.DiagnosticsSettings diagnosticsSettings;

        /**
         * Gets one report per DONE prediction model that has intrinsic performance data, so its
         * indices do not follow those of models.
         */
        public List<FeatureHandlingReport> featureHandlings = new ArrayList<>();

        /**
         * Snapshot of the counters as they stand when called, so call it only after
         * summarizeDetails.
         */
        public TrainingSessionResultSummary summarizeSessionResults() {
            TrainingSessionResultSummary ret = new TrainingSessionResultSummary();
            ret.done = this.done;
            ret.failed = this.failed;
            ret.aborted = this.aborted;
            ret.running = this.running;
            return ret;
        }

        /**
         * Reads the model's files; any exception is caught per model by summarizeDetails, which
         * then leaves the model out.
         */
        protected abstract TrainingSessionModelInfo newTrainingSessionModelInfo(FullModelId fmi) throws IOException;

        /**
         * Sets session-wide fields (metric, diagnostics settings and, for prediction, the type)
         * from a single model.
         */
        protected abstract void update(FullModelId fmi) throws IOException;

        /**
         * No-op by default; only the prediction subclass builds feature handling reports.
         */
        protected void updateFeatureHandlings(FullModelId fmi) throws IOException {
        }
    }

    public static class ClusteringTrainingSessionModelInfo extends TrainingSessionModelInfo {
        PreTrainClusteringModelingParams.Algorithm algorithm;
    }

    /**
     * auc, f1 and r2 stay null unless perf.json exists and the prediction type fills them;
     * partitionSummaries is set only for partitioned base models.
     */
    public static class PredictionTrainingSessionModelInfo extends TrainingSessionModelInfo {
        PreTrainPredictionModelingParams.Algorithm algorithm;
        public ModelTrainInfo.PreSearchDescription preSearch;
        public ModelTrainInfo.PostSearchDescription postSearch;
        public Long trainRecords;
        public Long testRecords;
        public Long fullRecords;
        public Double auc;
        public Double f1;
        public Double r2;
        public List<PredictionTrainingSessionModelInfo> partitionSummaries;

        public PredictionTrainingSessionModelInfo(FullModelId fmi, PredictionMLTask.PredictionType predictionType, ModelTrainInfo trainInfo,
                PreTrainPredictionModelingParams.Algorithm algorithm) throws IOException {
            this.algorithm = algorithm;
            // A model without perf.json keeps all metric fields null.
            if (fmi.getModelFile("perf.json").exists()) {
                switch (predictionType) {
                case BINARY_CLASSIFICATION:
                    BinaryClassificationModelPerf bperf = fmi.parseModelFile("perf.json", BinaryClassificationModelPerf.class);
                    // F1 is taken at the optimal threshold: thresholdIndex maps that threshold to
                    // its slot in the per-cut arrays.
                    int thrIndex = bperf.thresholdIndex(bperf.optimalThreshold);
                    this.f1 = bperf.perCutData.f1[thrIndex];
                    this.auc = bperf.tiMetrics.auc;
                    break;
                case MULTICLASS:
                    MulticlassModelPerf mperf = fmi.parseModelFile("perf.json", MulticlassModelPerf.class);
                    this.f1 = mperf.metrics.f1;
                    // For multiclass, the multiclass ROC AUC is stored in auc.
                    this.auc = mperf.metrics.mrocAUC;
                    break;
                case REGRESSION:
                    RegressionModelPerf rperf = fmi.parseModelFile("perf.json", RegressionModelPerf.class);
                    // Regression only sets r2, leaving auc and f1 null.
                    this.r2 = rperf.metrics.r2;
                    break;
                }
            }
            this.preSearch = trainInfo.preSearchDescription;
            this.postSearch = trainInfo.postSearchDescription;
            this.fullRecords = trainInfo.fullRows;
            this.testRecords = trainInfo.testRows;
            this.trainRecords = trainInfo.trainRows;
            // Total time is training time plus preprocessing time from train_info.json.
            this.totalTime = trainInfo.trainingTime + trainInfo.preprocessingTime;
            this.diagnosticsCount = MLDiagnostics.countDiagnostics(fmi);
            this.state = trainInfo.state;
        }

    }

    /**
     * Clustering models record algorithm, time, diagnostics and state, with no performance
     * metrics.
     */
    public static class ClusteringTrainingSessionDetails extends TrainingSessionDetails {

        public ClusteringTrainingSessionDetails() {
            this.mlTaskType = "CLUSTERING";
        }

        @Override
        protected TrainingSessionModelInfo newTrainingSessionModelInfo(FullModelId fmi) throws IOException {
            ClusteringTrainingSessionModelInfo tsmi = new ClusteringTrainingSessionModelInfo();
            // Reads rmodeling_params.json and train_info.json for each model.
            PreTrainClusteringModelingParams modeling = fmi.parseModelFile("rmodeling_params.json", PreTrainClusteringModelingParams.class);
            tsmi.algorithm = modeling.algorithm;
            ModelTrainInfo trainInfo = fmi.parseModelFile("train_info.json", ModelTrainInfo.class);
            tsmi.totalTime = trainInfo.trainingTime + trainInfo.preprocessingTime;
            tsmi.diagnosticsCount = MLDiagnostics.countDiagnostics(fmi);
            tsmi.state = trainInfo.state;
            return tsmi;
        }

        @Override
        protected void update(FullModelId fmi) throws IOException {
            PreTrainClusteringModelingParams modeling = fmi.parseModelFile("rmodeling_params.json", PreTrainClusteringModelingParams.class);
            // The metric string comes from the evaluation metric's toString().
            this.metric = modeling.metrics.evaluationMetric.toString();
            // The cast expects the resolved core params of a clustering task.
            ResolvedClusteringCoreParams coreParams = (ResolvedClusteringCoreParams) fmi.getResolvedCoreParams();
            this.diagnosticsSettings = coreParams.diagnosticsSettings;
        }
    }

    public static class PredictionTrainingSessionDetails extends TrainingSessionDetails {
        /**
         * Set by update and read by newTrainingSessionModelInfo and updateFeatureHandlings;
         * summarizeDetails calls update before either of them.
         */
        public PredictionMLTask.PredictionType predictionType;

        public PredictionTrainingSessionDetails() {
            this.mlTaskType = "PREDICTION";
        }

        @Override
        protected TrainingSessionModelInfo newTrainingSessionModelInfo(FullModelId fmi) throws IOException {
            PreTrainPredictionModelingParams modeling = fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
            ModelTrainInfo trainInfo = fmi.parseModelFile("train_info.json", ModelTrainInfo.class);
            PredictionTrainingSessionModelInfo tsmi = new PredictionTrainingSessionModelInfo(fmi, this.predictionType, trainInfo,
                    modeling.algorithm);
            // Partitions appear only as partitionSummaries under their base model, since
            // summarizeDetails skips partition ids.
            if (fmi.isPartitionedBaseModel() && fmi.getPartFile().exists()) {
                tsmi.partitionSummaries = addPartition(fmi, this.predictionType, modeling.algorithm);
            }
            return tsmi;
        }

        @Override
        protected void update(FullModelId fmi) throws IOException {
            // Parsed as the generic params type; only the evaluation metric name is read from it.
            PreTrainModelingParams modeling = fmi.parseModelFile("rmodeling_params.json", PreTrainModelingParams.class);
            this.metric = modeling.getEvaluationMetricName();
            ResolvedPredictionCoreParams pcp = (ResolvedPredictionCoreParams) fmi.getResolvedCoreParams();
            this.predictionType = pcp.prediction_type;
            this.diagnosticsSettings = pcp.diagnosticsSettings;
        }

        @Override
        protected void updateFeatureHandlings(FullModelId fmi) throws IOException {
            // A null result means no report is added for this model.
            PredictionModelIntrinsicPerf iperf = FullModelId.getPredictionIntrinsicPerf(fmi.getModelFolder(), predictionType);
            if (iperf != null) {
                FeatureHandlingReport featureHandlingReport = new FeatureHandlingReport();
                // Raw importances win over linear coefficients when both exist.
                if (iperf.rawImportance != null) {
                    featureHandlingReport.handlings = FeatureHandlingReport.parseFeatureHandlings(iperf.rawImportance.variables);
                    featureHandlingReport.scores = iperf.rawImportance.importances;
                }
                else if (iperf.lmCoefficients != null) {
                    featureHandlingReport.handlings = FeatureHandlingReport.parseFeatureHandlings(iperf.lmCoefficients.variables);
                    // Coefficients become shares of the total absolute weight: [2, -1, 1] has
                    // sumAbs 4 and gives [0.5, 0.25, 0.25].
                    double sumAbs = Arrays.stream(iperf.lmCoefficients.rescaledCoefs).map(Math::abs).sum();
                    // When every coefficient is zero they are kept as is, which avoids dividing by
                    // zero and producing NaN.
                    featureHandlingReport.scores = sumAbs == 0.0 ? iperf.lmCoefficients.rescaledCoefs :
                        Arrays.stream(iperf.lmCoefficients.rescaledCoefs)
                        .map(x -> Math.abs(x) / sumAbs)
                        .toArray();
                }
                // Added even when neither branch ran, leaving handlings and scores null.
                this.featureHandlings.add(featureHandlingReport);
            }
        }

        /**
         * Builds one entry per partition from the extract's snippets, taking train info from the
         * snippet instead of each partition's train_info.json; perf.json is still read from the
         * partition folder.
         */
        private List<PredictionTrainingSessionModelInfo> addPartition(FullModelId fmi, PredictionMLTask.PredictionType predictionType,
                PreTrainPredictionModelingParams.Algorithm algorithm) {
            List<PredictionTrainingSessionModelInfo> partitionSummaries = new ArrayList<>();
            try {
                PartitionedModelExtract extract = fmi.getPartitionedModelExtract();
                for (PartitionedModelExtract.PartitionedModelSummary summary : extract.summaries.values()) {
                    FullModelId partitionFMI = FullModelId.parse(summary.snippet.fullModelId);
                    PredictionTrainingSessionModelInfo tsmi = new PredictionTrainingSessionModelInfo(partitionFMI, predictionType,
                            summary.snippet.trainInfo, algorithm);
                    partitionSummaries.add(tsmi);
                }
            } catch (IOException e) {
                logger.warn("Failed to retrieve partition extract: ", e);
            }
            return partitionSummaries;
        }

    }

    /**
     * publish prediction session summary and diagnostics details
     */
    public void publishPredictionSession(MLTaskLoc taskLoc, String sessionId, String initiator, AnalysisCoreParams cp, MLTask task) {
        // A new details object per call keeps counters from carrying over between sessions.
        publishEvent(new PredictionTrainingSessionDetails(), taskLoc, sessionId, initiator, cp, task);
    }

    /**
     * publish clustering session summary and diagnostics details
     */
    public void publishClusteringSession(MLTaskLoc taskLoc, String sessionId, String initiator, AnalysisCoreParams cp, MLTask task) {
        publishEvent(new ClusteringTrainingSessionDetails(), taskLoc, sessionId, initiator, cp, task);
    }

    private void publishEvent(TrainingSessionDetails sessionDetails, MLTaskLoc taskLoc, String sessionId, String initiator, AnalysisCoreParams cp,
            MLTask task) {
        // Details must be filled before either event is built, and the reflected event goes out
        // before the state change event.
        summarizeDetails(sessionDetails, taskLoc, sessionId);
        publishTrainingDetails(sessionDetails);
        publishSessionSummary(sessionDetails, sessionId, initiator, cp, task);
    }

    /**
     * publish training diagnostics details
     */
    private void publishTrainingDetails(TrainingSessionDetails sessionDetails) {
        // The whole details object, including per-model entries and feature handling reports, is
        // serialized as the event payload.
        IReflectedEventsService.ReflectedEvent evt = new IReflectedEventsService.ReflectedEvent("mltask-train-done",
                JSON.toJsonObject(sessionDetails));
        logger.info("Publishing mltask-train-done reflected event");
        pubSub.publish(new ReflectedEventEvent(evt));
    }

    /**
     * publish session is done event
     */
    private void publishSessionSummary(TrainingSessionDetails sessionDetails, String sessionId, String initiator, AnalysisCoreParams cp,
            MLTask task) {
        // Only the four counters travel in the state change event.
        TrainingSessionResultSummary results = sessionDetails.summarizeSessionResults();
        MLTaskStateChangedEvent event = new MLTaskStateChangedEvent(task, cp.projectKey, cp.id, sessionId, cp.inputDatasetSmartName, false, initiator,
                results);
        pubSub.publish(event);
    }

    private void summarizeDetails(TrainingSessionDetails details, MLTaskLoc taskLoc, String sessionId) {
        // Sends a 32-character MD5 hex digest instead of the raw project key.
        details.projectKey = DigestUtils.md5Hex(taskLoc.analysisProjectKey);
        details.analysisId = taskLoc.analysisId;
        details.mlTaskId = taskLoc.mlTaskId;
        List<FullModelId> chunk = taskLoc.listModelIds(sessionId);
        for (FullModelId fmi : chunk) {
            // Partition models are reported through their base model's partitionSummaries instead.
            if (fmi.isModelPartition()) {
                continue;
            }
            try {
                // If update throws, metric stays null and the next model retries it.
                if (details.metric == null) {
                    details.update(fmi);
                }
                TrainingSessionModelInfo tsmi = details.newTrainingSessionModelInfo(fmi);
                // A null state throws here, and the catch below drops the model.
                switch (tsmi.state) {
                case DONE:
                    details.done++;
                    // Only DONE models contribute feature handling reports.
                    details.updateFeatureHandlings(fmi);
                    break;
                case FAILED:
                    details.failed++;
                    break;
                case ABORTED:
                    details.aborted++;
                    break;
                case PENDING:
                case RUNNING:
                    details.running++;
                    break;
                // Models in other states are not counted but are still added to models.
                default:
                    break;
                }
                details.models.add(tsmi);
            } catch (Exception e) {
                logger.warn("Failed to get status for model " + fmi, e);
            }
        }
    }

    /**
     * Static logger shared by the service and the nested details classes.
     */
    private static final Logger logger = Logger.getLogger("dku.analysis.trainingdetails");
}
