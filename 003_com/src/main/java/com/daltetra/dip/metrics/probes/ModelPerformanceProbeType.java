/*
 * Declares the "model_perf" probe type, which supplies no metric computers and no metrics to
 * compute, and instead describes the model performance and drift metrics it can carry.
 * ModelPerformanceMetrics lists every metric kind with a display name, and three further enums
 * name the univariate, embedding and image quality drift tests by the suffix they add to a feature
 * name. Each ModelPerformanceMetric constructor sets one kind of metric and then derives its id
 * from those fields. ModelPerformanceMetricSerializer turns a metric into id parts and parses them
 * back through the same constructors. Metadata for each kind comes from a static map filled once
 * from the enum's display names.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Probe type registered under TYPE; the metric classes and the id serializer are nested inside it.
 */
public class ModelPerformanceProbeType extends ProbeType {
    public static final String TYPE = "model_perf";

    /**
     * Holds no settings; getParamsClazz reports this class and getMatchingProbe attaches a fresh
     * instance to the probe it builds.
     */
    public static class ModelPerformanceProbeConfiguration implements ProbeConfiguration {
    }

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService basicMeaningsService) {
        // Returns an empty list, so this probe type supplies no computers of its own.
        return Lists.newArrayList();
    }

    public enum ModelPerformanceMetrics {
        R2("R2"),
        EVS("EVS"),
        MAPE("MAPE"),
        MAE("MAE"),
        MSE("MSE"),
        RMSE("RMSE"),
        RMSLE("RMSLE"),
        PEARSON("Pearson"),
        CUSTOMOPTIMISATIONSCORE("Custom optimisation score"),
        F1("F1"),
        RECALL("Recall"),
        PRECISION("Precision"),
        ACCURACY("Accuracy"),
        LOGLOSS("Log. loss"),
        AUC("AUC"),
        LIFT("Lift"),
        CALIBRATIONLOSS("Calibration Loss"),
        AVERAGE_PRECISION("Average Precision"),
        CUSTOM("Custom Metric"),
        PASSING_ASSERTIONS_RATIO("Passing assertions ratio"),
        ASSERTION_NB_MATCHING_ROWS("Rows matching criteria", true),
        ASSERTION_NB_DROPPED_ROWS("Dropped rows", true),
        ASSERTION_VALID_RATIO("Valid ratio", true),
        AVERAGE_PRECISION_IOU50("Average Precision (IoU=0.50)"),
        AVERAGE_PRECISION_IOU75("Average Precision (IoU=0.75)"),
        AVERAGE_PRECISION_ALL_IOU("Average Precision (all IoUs)"),
        MASE("MASE"),
        MEAN_ABSOLUTE_QUANTILE_LOSS("Mean Absolute Quantile Loss"),
        MEAN_WEIGHTED_QUANTILE_LOSS("Mean Weighted Quantile Loss"),
        MSIS("MSIS"),
        ND("ND"),
        SMAPE("sMAPE"),
        WORST_MASE("Worst MASE"),
        WORST_MAPE("Worst MAPE"),
        WORST_SMAPE("Worst sMAPE"),
        WORST_MSE("Worst MSE"),
        WORST_MSIS("Worst MSIS"),
        WORST_MAE("Worst MAE"),
        AUUC("AUUC"),
        QINI("QINI"),
        NET_UPLIFT("Net uplift"),
        DATA_DRIFT("Data Drift"),
        DATA_DRIFT_PVALUE("Data Drift p-value"),
        MIN_KS("Minimum KS"),
        MIN_CHISQUARE("Minimum Chi-square"),
        MAX_PSI("Maximum PSI"),
        UNIVARIATE_DRIFT("Univariate drift"),
        PREDICTION_DRIFT_KS("Prediction Drift KS"),
        PREDICTION_DRIFT_CHISQUARE("Prediction Drift Chi-square"),
        PREDICTION_DRIFT_PSI("Prediction Drift PSI"),
        EMBEDDING_DRIFT("Embedding drift"),
        IMAGE_QUALITY_DRIFT("Image Quality drift");


        /**
         * True only for the three ASSERTION_ rows; such metrics need an assertion name, which is
         * added to both their id and their metadata name.
         */
        final boolean isPerAssertion;
        final String displayName;

        ModelPerformanceMetrics(String displayName) {
            this.displayName = displayName;
            this.isPerAssertion = false;
        }

        ModelPerformanceMetrics(String displayName, boolean isPerAssertion) {
            this.displayName = displayName;
            this.isPerAssertion = isPerAssertion;
        }


        // Maps the legacy CUSTOMSCORE name to CUSTOMOPTIMISATIONSCORE
        public static ModelPerformanceMetrics fromString(String metricType) {
            // "CUSTOMSCORE" is checked before valueOf, which would throw IllegalArgumentException
            // because no constant has that name. Any other unknown or differently cased name also
            // throws, and a null argument throws NullPointerException at equals.
            if (metricType.equals("CUSTOMSCORE"))
                return CUSTOMOPTIMISATIONSCORE;
            return ModelPerformanceMetrics.valueOf(metricType);
        }
    }

    public enum UnivariateDriftMetric {
        KS("KS"),
        CHISQUARE("Chi-square"),
        PSI("PSI");

        /**
         * Suffix that the serializer joins to the feature name with "_", and that deserialization
         * strips off again.
         */
        final String testName;

        UnivariateDriftMetric(String testName) {
            this.testName = testName;
        }

        public static UnivariateDriftMetric getUnivariateDriftMetric(String univariateDriftMetricName) {
            // Matches on the end of the string, so "age_PSI" gives PSI and "age_KS" gives KS; a
            // name with none of the three suffixes throws.
            if (univariateDriftMetricName.endsWith(PSI.testName))
                return PSI;
            else if (univariateDriftMetricName.endsWith(KS.testName))
                return KS;
            else if (univariateDriftMetricName.endsWith(CHISQUARE.testName))
                return CHISQUARE;
            else
                throw new IllegalArgumentException("Unhandled metric name: " + univariateDriftMetricName);
        }
    }

    public enum EmbeddingDriftMetric {
        EUCLIDIAN_DISTANCE("Euclidian distance"),
        COSINE_SIMILARITY("Cosine similarity"),
        CLASSIFIER_GINI("Classifier Gini");

        final String metricName;

        EmbeddingDriftMetric(String metricName) {
            this.metricName = metricName;
        }

        public static EmbeddingDriftMetric getEmbeddingDriftMetric(String embeddingDriftMetricName) {
            // Same suffix matching as for univariate drift, but against the metricName strings, so
            // "emb_Cosine similarity" gives COSINE_SIMILARITY.
            if (embeddingDriftMetricName.endsWith(EUCLIDIAN_DISTANCE.metricName))
                return EUCLIDIAN_DISTANCE;
            else if (embeddingDriftMetricName.endsWith(COSINE_SIMILARITY.metricName))
                return COSINE_SIMILARITY;
            else if (embeddingDriftMetricName.endsWith(CLASSIFIER_GINI.metricName))
                return CLASSIFIER_GINI;
            else
                throw new IllegalArgumentException("Unhandled metric name: " + embeddingDriftMetricName);
        }
    }

    public enum ImageQualityDriftMetric {
        MEAN_RED("Mean Red KS"),
        MEAN_GREEN("Mean Green KS"),
        MEAN_BLUE("Mean Blue KS"),
        MEAN_SATURATION("Mean saturation KS"),
        RMS_CONTRAST("RMS contrast KS"),
        LAPLACIAN_VAR("Laplacian variance KS"),
        TENENGRAD("Tenengrad KS"),
        ENTROPY("Entropy KS"),
        EDGE_DENSITY("Edge density KS"),
        AREA("Area KS"),
        ASPECT_RATIO("Aspect ratio KS");

        public final String metricName;

        ImageQualityDriftMetric(String metricName) {
            this.metricName = metricName;
        }

        public static ImageQualityDriftMetric getImageQualityDriftMetric(String imageQualityDriftMetricName) {
            // Tests the constants in declaration order and returns the first whose metricName ends
            // the given string, for example "px_Mean Red KS" gives MEAN_RED; no match throws
            // IllegalArgumentException.
            return Arrays.stream(values())
                    .filter(metric -> imageQualityDriftMetricName.endsWith(metric.metricName))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unhandled metric name: " + imageQualityDriftMetricName));
        }
    }

    @UIModel
    public static class ModelPerformanceMetric extends Metric {
        /**
         * Only one of these variants is filled per instance: the flag set by the constructor that
         * built it tells the serializer which extra field goes into the id.
         */
        public ModelPerformanceMetrics metricType;
        public String assertionName;
        public String featureName;
        public boolean isCustomEvaluationMetric = false;
        public String customMetricName;
        public boolean isUnivariateDriftMetric = false;
        public UnivariateDriftMetric univariateDriftMetric;
        public boolean isEmbeddingDriftMetric = false;
        public EmbeddingDriftMetric embeddingDriftMetric;
        public boolean isImageQualityDriftMetric = false;
        public ImageQualityDriftMetric imageQualityDriftMetric;

        public ModelPerformanceMetric(ModelPerformanceMetrics metricType) {
            super(ModelPerformanceProbeType.TYPE, getDataTypeFromMetricType(metricType));
            // The check only runs when Java assertions are enabled; without them a per-assertion
            // type is accepted here with a null assertionName.
            assert(!metricType.isPerAssertion): "Invalid metricType: " + metricType.toString() + ", per assertion metric is not accepted without assertionName";
            this.metricType = metricType;
            // The id is computed last in each constructor because serialization reads the fields
            // set above; moving it earlier would drop the assertion, custom or feature part from
            // the id.
            this.id = serializeMetric(this);
        }

        /**
         * Custom metrics are always typed CUSTOM and keyed by their own name, which becomes the
         * third part of the id.
         */
        public ModelPerformanceMetric(String customMetricName) {
            super(ModelPerformanceProbeType.TYPE, getDataTypeFromMetricType(ModelPerformanceMetrics.CUSTOM));
            this.metricType = ModelPerformanceMetrics.CUSTOM;
            this.customMetricName = customMetricName;
            this.isCustomEvaluationMetric = true;
            this.id = serializeMetric(this);
        }

        /**
         * Counterpart of the single-argument constructor: only per-assertion types are expected
         * here, and the assertion name is kept for the id and the metadata name.
         */
        public ModelPerformanceMetric(ModelPerformanceMetrics metricType, String assertionName) {
            super(ModelPerformanceProbeType.TYPE, getDataTypeFromMetricType(metricType));
            assert(metricType.isPerAssertion): "Invalid metricType: " + metricType.toString() + ", expected a per assertion metric";
            this.metricType = metricType;
            this.assertionName = assertionName;
            this.id = serializeMetric(this);
        }

        /**
         * Drift on one feature: the id's third part is featureName, "_", and the test name, so
         * ("age", KS) gives "age_KS".
         */
        public ModelPerformanceMetric(UnivariateDriftMetric univariateDriftMetric, String featureName) {
            super(ModelPerformanceProbeType.TYPE, getDataTypeFromMetricType(ModelPerformanceMetrics.UNIVARIATE_DRIFT));
            this.metricType = ModelPerformanceMetrics.UNIVARIATE_DRIFT;
            this.isUnivariateDriftMetric = true;
            this.univariateDriftMetric = univariateDriftMetric;
            this.featureName = featureName;
            this.id = serializeMetric(this);
        }

        /**
         * Same pattern as univariate drift, with the embedding metric's metricName as the suffix.
         */
        public ModelPerformanceMetric(EmbeddingDriftMetric embeddingDriftMetric, String featureName) {
            super(ModelPerformanceProbeType.TYPE, getDataTypeFromMetricType(ModelPerformanceMetrics.EMBEDDING_DRIFT));
            this.metricType = ModelPerformanceMetrics.EMBEDDING_DRIFT;
            this.isEmbeddingDriftMetric = true;
            this.embeddingDriftMetric = embeddingDriftMetric;
            this.featureName = featureName;
            this.id = serializeMetric(this);
        }

        /**
         * Same pattern again, with the image quality metric's metricName such as "Mean Red KS" as
         * the suffix.
         */
        public ModelPerformanceMetric(ImageQualityDriftMetric imageQualityDriftMetric, String featureName) {
            super(ModelPerformanceProbeType.TYPE, getDataTypeFromMetricType(ModelPerformanceMetrics.IMAGE_QUALITY_DRIFT));
            this.metricType = ModelPerformanceMetrics.IMAGE_QUALITY_DRIFT;
            this.isImageQualityDriftMetric = true;
            this.imageQualityDriftMetric = imageQualityDriftMetric;
            this.featureName = featureName;
            this.id = serializeMetric(this);
        }

        // Every model performance metric is typed as a double
        private static Type getDataTypeFromMetricType(ModelPerformanceMetrics metricType) {
            // The argument is ignored, so the super calls above always receive Type.DOUBLE.
            return Type.DOUBLE;
        }

        public ModelPerformanceMetrics getMetricType() {
            return this.metricType;
        }

        @Override
        public String getColumn() {
            // Returns null because these metrics are not tied to a dataset column.
            return null;
        }

        @Override
        public String getColumnInvariantId(String columnId) {
            // Ignores columnId and returns the metric id, which already holds any feature or
            // assertion part.
            return this.getId();
        }

        @Override
        public MetricMetadata getMeta() {   // Overriding here because we use a single Java class to instantiate different type of metrics, some of which that should have distinct metadata
            // Non-assertion metrics return the shared map entry itself, so callers see the same
            // instance for every metric of that type.
            if (!this.metricType.isPerAssertion)
                return metadataPerType.get(metricType);

            // For per-assertion metrics the assertion name is appended to a new MetricMetadata
            // built from the shared entry, for example "Dropped rows: checkA", so the map's own
            // entry keeps its plain name.
            MetricMetadata typeMetaData = metadataPerType.get(metricType);
            MetricMetadata metadata = new MetricMetadata(typeMetaData);
            metadata.name = typeMetaData.name + ": " + assertionName;
            return metadata;
        }

        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            // The probes argument is not consulted; every call builds a new Probe of this type
            // with an empty configuration and the registered type's metadata.
            return new Probe(getType())
                .withConfiguration(new ModelPerformanceProbeConfiguration())
                .withMeta(ProbeType.getProbeType(ModelPerformanceProbeType.TYPE).getMeta());
        }
    }

    /**
     * Keyed by metric kind and read by ModelPerformanceMetric.getMeta.
     */
    private static final Map<ModelPerformanceMetrics, MetricMetadata> metadataPerType = Maps.newHashMap();
    static {
        // Fills one entry per constant with its display name and the "longReadableNumber" format,
        // so every kind, including the per-assertion ones, has an entry.
        for (ModelPerformanceMetrics metric: ModelPerformanceMetrics.values()) {
            metadataPerType.put(metric, new MetricMetadata().withName(metric.displayName).withFormat("longReadableNumber"));
        }
    }

    public ModelPerformanceProbeType() {
        super();
        // Sets the type string that the serializer also uses as the first id part.
        this.type = ModelPerformanceProbeType.TYPE;
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object model, MetricTargetType analysis, boolean candidateMode) {
        // Returns an empty list whatever probe, model or analysis is passed.
        return Lists.newArrayList();
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> schemaColumns, Probe probe) {
        // Returns null rather than a configuration, whatever the schema columns.
        return null;
    }

    @Override
    public ProbeType trimForSave() {
        // Returns a new instance that carries only the type set by the constructor.
        return new ModelPerformanceProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return ModelPerformanceProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        return new ProbeMetadata().withLevel(0).withName("Model performance");
    }

    @Override
    public boolean isUserSelectedProbe() {
        // Returns false, marking this probe as not one that users select.
        return false;
    }

    public static class ModelPerformanceMetricSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            // Rejects any other Metric subclass with a coded error instead of a
            // ClassCastException.
            if (! (metric instanceof ModelPerformanceMetric modelPerformanceMetric))
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER,
                    "Probe type " + getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
            // The order of checks matters only in that per-assertion types go first; each
            // constructor sets at most one of the flags tested below.
            if (modelPerformanceMetric.metricType.isPerAssertion)
                return Metric.buildMetricIdFromParts(ModelPerformanceProbeType.TYPE, modelPerformanceMetric.getMetricType().name(), modelPerformanceMetric.assertionName);
            if (modelPerformanceMetric.isCustomEvaluationMetric)
                return Metric.buildMetricIdFromParts(ModelPerformanceProbeType.TYPE, modelPerformanceMetric.getMetricType().name(), modelPerformanceMetric.customMetricName);
            // For feature "age" with KS the parts are "model_perf", "UNIVARIATE_DRIFT" and
            // "age_KS".
            if (modelPerformanceMetric.isUnivariateDriftMetric)
                return Metric.buildMetricIdFromParts(ModelPerformanceProbeType.TYPE, modelPerformanceMetric.getMetricType().name(), modelPerformanceMetric.featureName + "_" + modelPerformanceMetric.univariateDriftMetric.testName);
            if (modelPerformanceMetric.isEmbeddingDriftMetric)
                return Metric.buildMetricIdFromParts(ModelPerformanceProbeType.TYPE, modelPerformanceMetric.getMetricType().name(), modelPerformanceMetric.featureName + "_" + modelPerformanceMetric.embeddingDriftMetric.metricName);
            if (modelPerformanceMetric.isImageQualityDriftMetric)
                return Metric.buildMetricIdFromParts(ModelPerformanceProbeType.TYPE, modelPerformanceMetric.getMetricType().name(), modelPerformanceMetric.featureName + "_" + modelPerformanceMetric.imageQualityDriftMetric.metricName);
            // Plain metrics have just two parts: the type and the enum constant's name, for
            // example "model_perf" and "RMSE".
            return Metric.buildMetricIdFromParts(ModelPerformanceProbeType.TYPE, modelPerformanceMetric.getMetricType().name());
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            // The part count picks the constructor below: two parts mean a plain metric and three
            // mean one with a name; any other count falls through to the error.
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            if (parts.get(0).equals(ModelPerformanceProbeType.TYPE)) {
                // Goes through fromString so that ids stored with the legacy "CUSTOMSCORE" name
                // still parse.
                ModelPerformanceMetrics metricType = ModelPerformanceMetrics.fromString(parts.get(1));
                if (parts.size() == 2)
                    return new ModelPerformanceMetric(metricType);
                else if (parts.size() == 3) {
                    String metricName = parts.get(2);
                    if (metricType == ModelPerformanceMetrics.CUSTOM) {
                        return new ModelPerformanceMetric(metricName);
                    } else if (metricType == ModelPerformanceMetrics.UNIVARIATE_DRIFT) {
                        UnivariateDriftMetric univariateDriftMetric = UnivariateDriftMetric.getUnivariateDriftMetric(metricName);
                        // Drops the test name and the "_" before it: for "age_KS" that is length 6
                        // minus 2 minus 1, keeping "age". A feature name containing "_" keeps it,
                        // since only the last suffix is removed.
                        return new ModelPerformanceMetric(univariateDriftMetric, metricName.substring(0, metricName.length() - univariateDriftMetric.testName.length() - 1));
                    }
                    else if (metricType == ModelPerformanceMetrics.EMBEDDING_DRIFT) {
                        EmbeddingDriftMetric embeddingDriftMetric = EmbeddingDriftMetric.getEmbeddingDriftMetric(metricName);
                        // The same stripping as for univariate drift, but with the embedding
                        // metric's metricName as the suffix.
                        return new ModelPerformanceMetric(embeddingDriftMetric, metricName.substring(0, metricName.length() - embeddingDriftMetric.metricName.length() - 1));
                    }
                    else if (metricType == ModelPerformanceMetrics.IMAGE_QUALITY_DRIFT) {
                        ImageQualityDriftMetric imageQualityDriftMetric = ImageQualityDriftMetric.getImageQualityDriftMetric(metricName);
                        // The same stripping again; for "px_Mean Red KS" the suffix "Mean Red KS"
                        // and the "_" before it are removed, leaving "px".
                        return new ModelPerformanceMetric(imageQualityDriftMetric, metricName.substring(0, metricName.length() - imageQualityDriftMetric.metricName.length() - 1));
                    }
                    // Any other type with a third part goes to the per-assertion constructor,
                    // which takes that part as the assertion name.
                    return new ModelPerformanceMetric(metricType, metricName);
                }
            }
            // Reached when the first part is not "model_perf" or the part count is neither 2 nor
            // 3.
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER,
                "Probe type " + getClass().getSimpleName() + " does not handle " + metricId);
        }
    }
}
