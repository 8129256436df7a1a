/*
 * Builds ready-to-score pipelines from a model folder addressed by a URL. Each task builder reads
 * the pipeline meta file and checks that the named algorithm supports the task. It then loads the
 * preprocessing stages and the model through the algorithm's builder, plus an optional overrides
 * layer. When the meta names a partitioning, one sub-pipeline is built per partition, from the
 * partition's own folder or a caller-supplied URL, and they are wrapped in a PartitionedPipeline.
 * Coercion and Normalization are derived separately from rpreprocessing_params.json and, for
 * normalization, the column types in split/split.json.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.builders.AlgorithmBuilding.AlgorithmType;
import com.daltetra.scoring.builders.Build.MinifiedResolvedPreprocessingParams.FeaturePreprocessingParams.FeatureType;
import com.daltetra.scoring.builders.Build.MinifiedResolvedPreprocessingParams.FeaturePreprocessingParams.Role;
import com.daltetra.scoring.builders.Build.SplitDesc.Schema;
import com.daltetra.scoring.builders.Build.SplitDesc.Schema.SchemaColumn;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.Clusterer;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.Estimator;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.GradientBoostingRegressor;
import com.daltetra.scoring.models.MultiTargetRegressor;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.AbstractCalibrator;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipelineImpl;
import com.daltetra.scoring.pipelines.ClusteringPipeline;
import com.daltetra.scoring.pipelines.ClusteringPipelineImpl;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.MultiTargetRegressionPipeline;
import com.daltetra.scoring.pipelines.MultiTargetRegressionPipelineImpl;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipelineImpl;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipelineImpl;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.PartitionedPipeline;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;
import com.daltetra.scoring.pipelines.Processor;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.pipelines.RegressionPipelineImpl;
import com.daltetra.scoring.pipelines.overrides.NonProbabilisticClassificationOverridesLayer;
import com.daltetra.scoring.pipelines.overrides.OverridesOutcomeComputer;
import com.daltetra.scoring.pipelines.overrides.OverridesOutcomeComputerBuilder;
import com.daltetra.scoring.pipelines.overrides.ProbabilisticClassificationOverridesLayer;
import com.daltetra.scoring.pipelines.overrides.RegressionOverridesLayer;
import com.daltetra.scoring.pipelines.uncertainty.PredictionIntervalModel;
import com.daltetra.scoring.util.RawObservation;
import com.daltetra.scoring.util.StringUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

import static com.daltetra.scoring.util.ModelVersioning.getSourceDssVersion;

/**
 * Holds only static members; every builder resolves its file names relative to the resources URL
 * it is given, so the same code serves the root folder and each partition folder.
 */
public class Build {
    /**
     * Read both at the root and inside every partition folder; partitioned builders parse it once
     * per partition to get that partition's columns.
     */
    public static final String PIPELINE_META_FILE = "dss_pipeline_meta.json";

    /**
     * Fields carry the JSON key names they are read from. Every builder reads a null partitioning
     * as an unpartitioned model. A null classes array makes cluster renaming return null, and a
     * null targets array is rejected by the multi-target builder.
     */
    public static class DssPipelineMeta {
        public boolean isValid = false;
        public String backend;

        public ModelType type;
        /**
         * Must be present: getAlgorithm throws before any other file is read when it is null.
         */
        public AlgorithmBuilding algorithm_name;
        public String[] columns;
        public String[] classes; // For classification and clustering tasks
        public String []targets; // For multi-target
        /**
         * Partition names; each name picks a sub-folder or an entry of the caller's partitionUrls
         * map.
         */
        public String[] partitions; // for partitioned pipelines
        /**
         * Passed together with partitioningTypes to the PartitionedPipeline constructor.
         */
        public String[] partitioning; // for partitioned pipelines
        public DimensionType[] partitioningTypes; // for partitioned pipelines
        public String trainedWithDSSVersion;

        /**
         * Constructor flags are, in order, isProbabilistic, isThresholdDependent and
         * supportsPredictionIntervals. Only BINARY_PROBABILISTIC depends on a threshold, and only
         * REGRESSION supports intervals, which matches regressionPipeline being the only builder
         * that loads a PredictionIntervalModel.
         */
        public enum ModelType {
            REGRESSION(false, false, true),
            MULTI_TARGET_REGRESSION(false, false, false),
            CLASSIFICATION_ONLY(false, false, false),
            BINARY_PROBABILISTIC(true, true, false),
            MULTICLASS_PROBABILISTIC(true, false, false),
            CLUSTERING(false, false, false);

            public final boolean isProbabilistic;
            public final boolean isThresholdDependent;
            public final boolean supportsPredictionIntervals;

            private ModelType(boolean isProbabilistic, boolean isThresholdDependant, boolean supportsPredictionIntervals) {
                this.isProbabilistic = isProbabilistic;
                this.isThresholdDependent = isThresholdDependant;
                this.supportsPredictionIntervals = supportsPredictionIntervals;
            }
        }
    }

    /**
     * Uses java.net.URL relative resolution, so resources must end with "/": ".../model/" resolves
     * to ".../model/dss_pipeline_meta.json", while ".../model" would resolve to
     * ".../dss_pipeline_meta.json". Partition URLs built below end in "/" for this reason.
     */
    public static DssPipelineMeta pipelineMeta(URL resources) throws IOException {
        return BuildUtils.parseURL(new URL(resources, PIPELINE_META_FILE), DssPipelineMeta.class);
    }

    /**
     * The failure is an IllegalArgumentException rather than an IOException, so callers can tell a
     * malformed meta file from an unreadable one.
     */
    private static AlgorithmBuilding getAlgorithm(DssPipelineMeta meta) throws IOException {
        if (meta.algorithm_name == null)
            throw new IllegalArgumentException("Failed to parse a valid algorithm name from " + PIPELINE_META_FILE);
        return meta.algorithm_name;
    }

    /**
     * Only per_feature is read from rpreprocessing_params.json; its keys are the feature names
     * that all lookups below use.
     */
    static class MinifiedResolvedPreprocessingParams {
        public Map<String,FeaturePreprocessingParams> per_feature;

        /**
         * Maps each INPUT feature to true when it is NUMERIC and false for CATEGORY, TEXT or
         * VECTOR; features with any other role are left out. Example: {age: INPUT NUMERIC, city:
         * INPUT CATEGORY, label: TARGET NUMERIC} gives {age: true, city: false}. An input feature
         * with a null type throws NullPointerException at the equals call.
         */
        Coercion buildCoercion() {
            Map<String,Boolean> mapping = new HashMap<>();
            for (Entry<String,FeaturePreprocessingParams> e : per_feature.entrySet()) {
                if (e.getValue().role == Role.INPUT) {
                    mapping.put(e.getKey(), e.getValue().type.equals(FeatureType.NUMERIC));
                }
            }
            return new Coercion(mapping);
        }

        /**
         * Only features whose schema column has one of the three temporal types get an action;
         * every other feature gets no entry in the map.
         */
        Normalization buildNormalization(Schema schema, DssPipelineMeta meta) {
            Map<String,Normalization.Action> actions = new HashMap<>();
            // A null backend counts as not MLLIB, so the plain epoch and string actions are
            // chosen.
            boolean isMLlib = meta.backend != null && meta.backend.startsWith("MLLIB");
            // Matched exactly and case-sensitively against SchemaColumn.type.
            Set<String> temporalTypes = new HashSet<>();
            temporalTypes.add("date");
            temporalTypes.add("dateonly");
            temporalTypes.add("datetimenotz");
            for (Entry<String,FeaturePreprocessingParams> e : per_feature.entrySet()) {
                SchemaColumn column = schema.getColumn(e.getKey());
                // A feature absent from the schema is skipped only for TARGET, REJECT or WEIGHT
                // roles; an INPUT or PROFILING feature missing from split.json aborts the whole
                // build.
                if (column == null) {
                    switch (e.getValue().role) {
                        case TARGET:
                        case REJECT:
                        case WEIGHT:
                            // These roles may be missing from split.json
                            continue;
                        default:
                            throw new IllegalArgumentException("Unknown feature " + e.getKey());
                    }
                }
                // Targets never get an action even when they appear in the schema. REJECT, WEIGHT
                // and PROFILING columns that are present can still get one.
                if (e.getValue().role != Role.TARGET) {
                    // Temporal columns are converted to epoch or string depending on the feature type and backend
                    if (e.getValue().type == FeatureType.NUMERIC && temporalTypes.contains(column.type)) {
                        actions.put(e.getKey(), isMLlib ? Normalization.Action.TO_MLLIB_EPOCH : Normalization.Action.TO_EPOCH);
                    } else if (e.getValue().type == FeatureType.CATEGORY && temporalTypes.contains(column.type)) {
                        actions.put(e.getKey(), isMLlib ? Normalization.Action.TO_MLLIB_STRING : Normalization.Action.TO_STRING);
                    }
                }
            }
            return new Normalization(actions);
        }

        /**
         * Mirrors one per_feature entry; the methods above use the map key, not the name field.
         */
        static class FeaturePreprocessingParams {
            public enum Role { INPUT, REJECT, PROFILING, TARGET, WEIGHT}
            public enum FeatureType { NUMERIC, CATEGORY, TEXT, VECTOR }

            public String name;
            public Role role;
            public FeatureType type;
        }
    }

    /**
     * Reads and parses the file on every call; nothing is cached.
     */
    public static Coercion coercion(URL resources) throws IOException {
        return BuildUtils.parseURL(new URL(resources, "rpreprocessing_params.json"), MinifiedResolvedPreprocessingParams.class).buildCoercion();
    }

    /**
     * Only the schema of split/split.json is read. The field initializers give an empty schema and
     * column list until parsing replaces them.
     */
    public static class SplitDesc {
        public static class Schema {
            public static class SchemaColumn {
                public SchemaColumn(String name, String type) {
                    this.name = name;
                    this.type = type;
                }
                public String name;
                public String type;
            }
            public List<SchemaColumn> columns = new ArrayList<>();
            /**
             * Linear scan in list order, so with duplicate names the first column wins. A null key
             * matches a column whose name is null, and an unknown key returns null, which
             * buildNormalization checks.
             */
            public SchemaColumn getColumn(String key) {
                for (SchemaColumn column : columns) {
                    if (key == null ? column.name == null : key.equals(column.name)) return column;
                }
                return null;
            }
        }
        public Schema schema = new Schema();
    }

    private static Schema getSchema(URL resources) throws IOException {
        return BuildUtils.parseURL(new URL(resources, "split/split.json"), SplitDesc.class).schema;
    }

    /**
     * Parses rpreprocessing_params.json and split/split.json afresh on each call.
     */
    public static Normalization normalization(URL resources, DssPipelineMeta meta) throws IOException {
        return BuildUtils.parseURL(new URL(resources, "rpreprocessing_params.json"), MinifiedResolvedPreprocessingParams.class).buildNormalization(getSchema(resources), meta);
    }

    /**
     * The stage list comes from the resources folder, while meta.columns fixes the input column
     * order; partitioned builders pass each partition's own meta here.
     */
    public static PreprocessingPipeline preprocessingPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        List<Processor> stages = Processors.importAllFrom(resources);
        PreprocessingPipeline pipe = new PreprocessingPipeline(meta.columns, stages);
        logger.info("Loaded preprocessing pipeline: ");
        logger.info(pipe.toString());
        return pipe;
    }

    /**
     * Decides by cases. "dev/doesnotmatter" gives true, null or empty gives false, and an integer
     * string is compared with 13400, so "13399" is false and "13400" is true. Any string
     * Integer.parseInt rejects also gives true: "13.4.0", " 13400" with a space, or "99999999999",
     * which overflows int.
     */
    static boolean isTrainedAfter13400(String version) {
        if ("dev/doesnotmatter".equals(version)) {
            return true;
        }
        if (version == null || version.isEmpty()) {
            return false;
        }
        try {
            return Integer.parseInt(version) >= 13400;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Mutates the imported model in place before it is wrapped in a pipeline. Only the two
     * gradient-boosting types are inspected, and every other Estimator is left unchanged. Within
     * them only trees of the XGBOOST variant are switched to treat unrecorded values as missing,
     * and only when the version check passes. The classifier holds one array of trees per entry,
     * hence the nested loop.
     */
    private static void configureXgboostTrees(Estimator model, String trainedWithDSSVersion) {
        if (model instanceof GradientBoostingRegressor) {
            for (DecisionTreeRegressor tree : ((GradientBoostingRegressor) model).getTrees()) {
                if (tree.variant == DecisionTreeModel.TreeVariant.XGBOOST
                        && isTrainedAfter13400(trainedWithDSSVersion)) {
                    tree.setUnrecordedAsMissing();
                }
            }
        } else if (model instanceof GradientBoostingClassifier) {
            for (DecisionTreeRegressor[] trees : ((GradientBoostingClassifier) model).getTrees()) {
                for (DecisionTreeRegressor tree : trees) {
                    if (tree.variant == DecisionTreeModel.TreeVariant.XGBOOST
                            && isTrainedAfter13400(trainedWithDSSVersion)) {
                        tree.setUnrecordedAsMissing();
                    }
                }
            }
        }
    }

    /**
     * Regression overloads all funnel into the four-argument form. Missing arguments default to
     * the meta read from resources, partitionUrls null (sub-folders under parts/) and initialize
     * true.
     */
    public static RegressionPipeline regressionPipeline(URL resources) throws IOException {
        return regressionPipeline(resources, pipelineMeta(resources));
    }

    public static RegressionPipeline regressionPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        return regressionPipeline(resources, meta, null, true);
    }

    public static RegressionPipeline regressionPipeline(URL resources, Map<String, URL> partitionUrls) throws IOException {
        return regressionPipeline(resources, partitionUrls, true);
    }

    public static RegressionPipeline regressionPipeline(URL resources, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
        return regressionPipeline(resources, pipelineMeta(resources), partitionUrls, initialize);
    }

    /**
     * Order: algorithm check, then the overrides layer from the root folder, then either one model
     * or one model per partition, then optional init.
     */
    public static RegressionPipeline regressionPipeline(URL resources, DssPipelineMeta meta, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
        AlgorithmBuilding algo = getAlgorithm(meta);
        if (!algo.supports(AlgorithmType.REGRESSION)) throw new IllegalArgumentException("Trying to import a model trained with the "+algo+" algorithm, which does not support regression.");

        // Loaded once from the root folder with the root columns and shared by every partition
        // pipeline; a null result means scoring runs without overrides.
        OverridesOutcomeComputer<RawObservation> outcomeComputer = OverridesOutcomeComputerBuilder.importFromResourcesOrNull(resources, meta.columns);
        RegressionOverridesLayer overridesLayer = outcomeComputer == null ? null : new RegressionOverridesLayer(outcomeComputer);


        RegressionPipeline pipeline;
        if (meta.partitioning == null) {
            PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
            Regressor model = (Regressor) algo.builder.importFrom(resources, AlgorithmType.REGRESSION);
            configureXgboostTrees(model, getSourceDssVersion(resources));
            logger.info("Loaded model: " + model.toString());
            // The interval model is optional; only the unpartitioned branch loads one.
            PredictionIntervalModel predictionIntervalModel = PredictionIntervalModel.importFromResourcesOrNull(resources);
            pipeline = new RegressionPipelineImpl(preproc, model, overridesLayer, predictionIntervalModel);
        } else {
            // Each partition gets its preprocessing from its own meta and folder. The model is
            // imported with the root meta's algorithm, and the XGBoost version check uses the root
            // folder's version. Partition pipelines are built without a prediction-interval model.
            Map<String, RegressionPipeline> partitions = new HashMap<>(meta.partitions.length);
            for (String partition : meta.partitions) {
                // With a partitionUrls map, the URL comes only from the map, with no fallback.
                // Otherwise it is resources plus "parts/", the escaped partition name, and a
                // trailing "/" so the partition's own files resolve inside that folder.
                URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
                PreprocessingPipeline preproc = preprocessingPipeline(partUrl, pipelineMeta(partUrl));
                Regressor model = (Regressor) algo.builder.importFrom(partUrl, AlgorithmType.REGRESSION);
                configureXgboostTrees(model, getSourceDssVersion(resources));
                partitions.put(partition, new RegressionPipelineImpl(preproc, model, overridesLayer));
            }
            logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
            pipeline = new PartitionedPipeline.Regression(meta.partitioning, meta.partitioningTypes, partitions);
        }
        // Passing initialize=false returns the pipeline without calling init, leaving that call to
        // the caller.
        if(initialize) {
            pipeline.init();
        }
        return pipeline;
    }

    public static MultiTargetRegressionPipeline multiTargetRegressionPipeline(URL resources) throws IOException {
        return multiTargetRegressionPipeline(resources, pipelineMeta(resources));
    }

    public static MultiTargetRegressionPipeline multiTargetRegressionPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        return multiTargetRegressionPipeline(resources, meta, true);
    }
    /**
     * Rejects partitioned meta and fewer than two targets before any model file is read. Example:
     * targets ["a"] throws, while ["a","b"] is accepted and passed in that order to the pipeline.
     */
    public static MultiTargetRegressionPipeline multiTargetRegressionPipeline(URL resources, DssPipelineMeta meta, boolean initialize) throws IOException {
        AlgorithmBuilding algo = getAlgorithm(meta);
        if (!algo.supports(AlgorithmType.MULTI_TARGET_REGRESSION)) throw new IllegalArgumentException("Trying to import a model trained with the "+algo+" algorithm, which does not support multi-target regression.");

        if (meta.partitioning != null) {
            throw new UnsupportedOperationException("Partitioned multi-target regression pipelines are not supported.");
        }
        if (meta.targets == null || meta.targets.length < 2) {
            throw new IllegalArgumentException("Multi-target regression requires at least 2 targets in " + PIPELINE_META_FILE + ".");
        }
        PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
        MultiTargetRegressor model = (MultiTargetRegressor) algo.builder.importFrom(resources, AlgorithmType.MULTI_TARGET_REGRESSION);
        logger.info("Loaded model: " + model.toString());
        MultiTargetRegressionPipeline pipeline = new MultiTargetRegressionPipelineImpl(preproc, model, meta.targets);
        if(initialize) {
            pipeline.init();
        }
        return pipeline;

    }



    public static ClusteringPipeline clusteringPipeline(URL resources) throws IOException {
        return clusteringPipeline(resources, pipelineMeta(resources));
    }

    public static ClusteringPipeline clusteringPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        return clusteringPipeline(resources, meta, true);
    }

    /**
     * Clustering supports no partitioning and gets no overrides layer (null is passed). Its class
     * labels are renamed from user_meta.json before the pipeline is built.
     */
    public static ClusteringPipeline clusteringPipeline(URL resources, DssPipelineMeta meta, boolean initialize) throws IOException {
        AlgorithmBuilding algo = getAlgorithm(meta);
        if (!algo.supports(AlgorithmType.CLUSTERING)) throw new IllegalArgumentException("Trying to import a model trained with the "+algo+" algorithm, which does not support clustering.");

        if (meta.partitioning != null) {
            throw new UnsupportedOperationException("Partitioned clustering pipelines are not supported.");
        }



        PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
        Clusterer model = (Clusterer) algo.builder.importFrom(resources, AlgorithmType.CLUSTERING);
        logger.info("Loaded model: " + model.toString());

        String[] classes = remapClusterNames(resources, meta.classes);

        ClusteringPipeline pipeline = new ClusteringPipelineImpl(preproc, model, null, classes);

        if(initialize) {
            pipeline.init();
        }

        return pipeline;
    }

    public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources) throws IOException {
        return nonProbabilisticClassificationPipeline(resources, pipelineMeta(resources));
    }

    public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        return nonProbabilisticClassificationPipeline(resources, meta, null, true);
    }


    public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, Map<String, URL> partitionUrls) throws IOException {
        return nonProbabilisticClassificationPipeline(resources, partitionUrls, true);
    }

    public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
        return nonProbabilisticClassificationPipeline(resources, pipelineMeta(resources), partitionUrls, initialize);
    }

    /**
     * Same structure as the regression builder. Every partition pipeline receives the root meta's
     * classes and the shared overrides layer.
     */
    public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, DssPipelineMeta meta, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
        AlgorithmBuilding algo = getAlgorithm(meta);
        if (!algo.supports(AlgorithmType.CLASSIFICATION_ONLY)) throw new IllegalArgumentException("Trying to import a model trained with the "+algo+" algorithm, which does not support classification.");


        OverridesOutcomeComputer<RawObservation> outcomeComputer = OverridesOutcomeComputerBuilder.importFromResourcesOrNull(resources, meta.columns);
        NonProbabilisticClassificationOverridesLayer overridesLayer = outcomeComputer == null ? null : new NonProbabilisticClassificationOverridesLayer(outcomeComputer);

        NonProbabilisticClassificationPipeline pipeline;
        if (meta.partitioning == null) {
            PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
            Classifier model = (Classifier) algo.builder.importFrom(resources, AlgorithmType.CLASSIFICATION_ONLY);
            configureXgboostTrees(model, getSourceDssVersion(resources));
            logger.info("Loaded model: " + model.toString());

            pipeline = new NonProbabilisticClassificationPipelineImpl(preproc, model, meta.classes, overridesLayer);
        } else {
            Map<String,NonProbabilisticClassificationPipeline> partitions = new HashMap<>(meta.partitions.length);
            for (String partition : meta.partitions) {
                URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
                PreprocessingPipeline preproc = preprocessingPipeline(partUrl, pipelineMeta(partUrl));
                Classifier model = (Classifier) algo.builder.importFrom(partUrl, AlgorithmType.CLASSIFICATION_ONLY);
                configureXgboostTrees(model, getSourceDssVersion(resources));
                partitions.put(partition, new NonProbabilisticClassificationPipelineImpl(preproc, model, meta.classes, overridesLayer));
            }
            logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
            pipeline = new PartitionedPipeline.NonProbabilisticClassification(meta.partitioning, meta.partitioningTypes, partitions);
        }
        if(initialize) {
            pipeline.init();
        }
        return pipeline;
    }

    /**
     * Holds activeClassifierThreshold read from user_meta.json; used only when the caller gives no
     * threshold.
     */
    private static class BinaryData {
        public double activeClassifierThreshold;
    }

    /**
     * clusterMetas is keyed by the original cluster label found in meta.classes.
     */
    private static class ClusterNamingData {
        public Map<String, ClusterMeta> clusterMetas;

        static class ClusterMeta {
            public String name;
        }
    }

    /**
     * Null classes return null. An IOException reading user_meta.json, or an absent or empty map,
     * returns the original array instance. Otherwise a new array of the same length replaces each
     * label that has an entry with a non-null name. Example: ["cluster_0","cluster_1"] with
     * {cluster_0: {name: "Big"}} gives ["Big","cluster_1"]. Exceptions other than IOException
     * propagate.
     */
    private static String[] remapClusterNames(URL resources, String[] classes) {
        if (classes == null) {
            return null;
        }

        Map<String, ClusterNamingData.ClusterMeta> clusterMetas;
        try {
            clusterMetas = BuildUtils.parseURL(new URL(resources, "user_meta.json"), ClusterNamingData.class).clusterMetas;
        } catch (IOException e) {
            return classes;
        }

        if (clusterMetas == null || clusterMetas.isEmpty()) {
            return classes;
        }

        String[] remapped = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            ClusterNamingData.ClusterMeta meta = clusterMetas.get(classes[i]);
            remapped[i] = meta != null && meta.name != null ? meta.name : classes[i];
        }
        return remapped;
    }

    /**
     * Holds probaPercentiles read from perf.json; each binary pipeline receives the array from its
     * own folder.
     */
    private static class BinaryPerfData {
        public double[] probaPercentiles;
    }

    /**
     * Binary overloads funnel into the five-argument form. A null threshold means it is read from
     * user_meta.json rather than supplied by the caller.
     */
    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, final Double threshold) throws IOException {
        return binaryProbabilisticPipeline(resources, pipelineMeta(resources), threshold);
    }

    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        return binaryProbabilisticPipeline(resources, meta, null);
    }

    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, DssPipelineMeta meta, Double threshold) throws IOException {
        return binaryProbabilisticPipeline(resources, meta, threshold, null, true);
    }

    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, Double threshold, Map<String, URL> partitionUrls) throws IOException {
        return binaryProbabilisticPipeline(resources, threshold, partitionUrls, true);
    }

    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, Double threshold, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
        return binaryProbabilisticPipeline(resources, pipelineMeta(resources), threshold, partitionUrls, initialize);
    }

    /**
     * Order: algorithm check, shared overrides layer (given meta.classes), then threshold,
     * preprocessing, model, calibrator and percentiles. The unpartitioned pipeline gets a null
     * partition name, and each partition pipeline gets its own name.
     */
    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, DssPipelineMeta meta, Double threshold, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
        AlgorithmBuilding algo = getAlgorithm(meta);
        if (!algo.supports(AlgorithmType.PROBABILISTIC)) throw new IllegalArgumentException("Trying to import a model trained with the "+algo+" algorithm, which does not support binary probabilities.");

        OverridesOutcomeComputer<RawObservation> outcomeComputer = OverridesOutcomeComputerBuilder.importFromResourcesOrNull(resources, meta.columns);
        ProbabilisticClassificationOverridesLayer overridesLayer =  outcomeComputer == null ? null : new ProbabilisticClassificationOverridesLayer(outcomeComputer, meta.classes);

        BinaryProbabilisticPipeline pipeline;
        if (meta.partitioning == null) {
            // Only here is user_meta.json required. When the caller passes a threshold, the file
            // is not read at all in the unpartitioned case.
            if (threshold == null) {
                BinaryData binaryData = BuildUtils.parseURL(new URL(resources, "user_meta.json"), BinaryData.class);
                threshold = binaryData.activeClassifierThreshold;
            }

            PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
            ProbabilisticClassifier model = (ProbabilisticClassifier) algo.builder.importFrom(resources, AlgorithmType.PROBABILISTIC);
            configureXgboostTrees(model, getSourceDssVersion(resources));
            logger.info("Loaded model: " + model.toString());

            AbstractCalibrator calibrator = algo.builder.parseCalibrator(resources);

            // perf.json is required in every folder; a read failure propagates as IOException and
            // aborts the build.
            BinaryPerfData perfData = BuildUtils.parseURL(new URL(resources, "perf.json"), BinaryPerfData.class);
            double[] probaPercentiles = perfData.probaPercentiles;

            pipeline = new BinaryProbabilisticPipelineImpl(preproc, model, meta.classes, threshold, probaPercentiles, calibrator, null, overridesLayer);
        } else {
            Map<String,BinaryProbabilisticPipeline> partitions = new HashMap<>(meta.partitions.length);
            for (String partition: meta.partitions) {
                URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
                PreprocessingPipeline preproc = preprocessingPipeline(partUrl, pipelineMeta(partUrl));
                ProbabilisticClassifier model = (ProbabilisticClassifier) algo.builder.importFrom(partUrl, AlgorithmType.PROBABILISTIC);
                configureXgboostTrees(model, getSourceDssVersion(resources));
                AbstractCalibrator calibrator = algo.builder.parseCalibrator(partUrl);
                // A caller-supplied threshold applies to every partition. Only when it is null does
                // each partition take its own threshold from its own user_meta.json.
                double th = threshold != null ? threshold : BuildUtils.parseURL(new URL(partUrl, "user_meta.json"), BinaryData.class).activeClassifierThreshold;

                // Percentiles are read per partition, so each partition scores against its own
                // distribution.
                double[] probaPercentiles = BuildUtils.parseURL(new URL(partUrl, "perf.json"), BinaryPerfData.class).probaPercentiles;

                partitions.put(partition, new BinaryProbabilisticPipelineImpl(preproc, model, meta.classes, th, probaPercentiles, calibrator, partition, overridesLayer));
            }
            logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
            pipeline = new PartitionedPipeline.BinaryProbabilistic(meta.partitioning, meta.partitioningTypes, partitions);
        }
        if(initialize) {
            pipeline.init();
        }
        return pipeline;
    }

    public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources) throws IOException {
        return multiclassProbabilisticPipeline(resources, pipelineMeta(resources));
    }

    public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        return multiclassProbabilisticPipeline(resources, meta, null, true);
    }

    public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, Map<String, URL> partitionUrls) throws IOException {
        return multiclassProbabilisticPipeline(resources, partitionUrls, true);
    }

    public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
        return multiclassProbabilisticPipeline(resources, pipelineMeta(resources), partitionUrls, initialize);
    }

    /**
     * Same as the binary builder but with no threshold or percentiles. In the partitioned branch,
     * each partition pipeline gets the class list from its own meta file, while the shared
     * overrides layer was built with the root meta's classes.
     */
    public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, DssPipelineMeta meta, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
        AlgorithmBuilding algo = getAlgorithm(meta);
        if (!algo.supports(AlgorithmType.PROBABILISTIC)) throw new IllegalArgumentException("Trying to import a model trained with the "+algo+" algorithm, which does not support multiclass probabilities.");

        OverridesOutcomeComputer<RawObservation> outcomeComputer = OverridesOutcomeComputerBuilder.importFromResourcesOrNull(resources, meta.columns);
        ProbabilisticClassificationOverridesLayer overridesLayer =  outcomeComputer == null ? null : new ProbabilisticClassificationOverridesLayer(outcomeComputer, meta.classes);


        MulticlassProbabilisticPipeline pipeline;
        if (meta.partitioning == null) {
            PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
            ProbabilisticClassifier model = (ProbabilisticClassifier) algo.builder.importFrom(resources, AlgorithmType.PROBABILISTIC);
            configureXgboostTrees(model, getSourceDssVersion(resources));
            logger.info("Loaded model: " + model.toString());
            AbstractCalibrator calibrator = algo.builder.parseCalibrator(resources);

            pipeline = new MulticlassProbabilisticPipelineImpl(preproc, model, meta.classes, calibrator, null, overridesLayer);
        } else {
            Map<String,MulticlassProbabilisticPipeline> partitions = new HashMap<>(meta.partitions.length);
            for (String partition : meta.partitions) {
                URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
                DssPipelineMeta partitionMeta = pipelineMeta(partUrl);
                PreprocessingPipeline preproc = preprocessingPipeline(partUrl, partitionMeta);
                ProbabilisticClassifier model = (ProbabilisticClassifier) algo.builder.importFrom(partUrl, AlgorithmType.PROBABILISTIC);
                configureXgboostTrees(model, getSourceDssVersion(resources));
                AbstractCalibrator calibrator = algo.builder.parseCalibrator(partUrl);
                partitions.put(partition, new MulticlassProbabilisticPipelineImpl(preproc, model, partitionMeta.classes, calibrator, partition, overridesLayer));
            }
            logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
            pipeline = new PartitionedPipeline.MulticlassProbabilistic(meta.partitioning, meta.partitioningTypes, partitions);
        }
        if(initialize) {
            pipeline.init();
        }
        return pipeline;
    }

    /**
     * Shared by all builders. No static initializer uses it, so its place after the methods has no
     * effect on initialization order.
     */
    public final static Logger logger = Logger.getLogger("dku.scoring");
}
