/*
 * Inspects one serialized recipe and adds warnings or info entries to a caller-supplied
 * InfoMessages for two concerns: writes into Redshift that will not use the S3 fast-path, and
 * Spark execution against S3 or HDFS datasets whose connection readability, encryption mode or
 * file format may cause problems. check is the entry point. It always runs the Redshift check,
 * then runs the Spark dataset check only when the cluster selected for the project has Spark
 * enabled. Both checks read the recipe given to the constructor and the DAOs and services injected
 * there, and neither returns a result other than the messages it appends.
 */
package com.daltetra.dip.recipes.consistency;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.MLFlowUtils;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesMeta;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringTrainingRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionScoringRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.StandaloneEvaluationRecipePayloadParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.RedshiftConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeMeta;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.S3ToRedshift;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeParams;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeMeta;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeMeta;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.hadoop.HadoopFlavorUtils;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.shaker.mrimpl.formats.UniversalFileOutputFormat;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MiscStuffChecker {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetAccessService datasetsAccesService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private ComputableFromRefService cfrService;

    /**
     * Visual recipe types whose engine choice is stored in the recipe payload as
     * VisualSQLRecipePayloadParams, not in sr.params. For these, the Spark check reads either the
     * explicit engineType or the resolved engine preferences.
     */
    private static final List<String> SQL_BASED_RECIPE_META_TYPES =
            Arrays.asList(SplitRecipeMeta.META.getType(),
                          GroupingRecipeMeta.META.getType(),
                          DistinctRecipeMeta.META.getType(),
                          TopNRecipeMeta.META.getType(),
                          SortRecipeMeta.META.getType(),
                          PivotRecipeMeta.META.getType(),
                          WindowRecipeMeta.META.getType(),
                          VStackRecipeMeta.META.getType(),
                          JoinRecipeMeta.META.getType()
            );

    /**
     * Compared case-sensitively against engineType strings and against the first entry of a
     * resolved engine preference list.
     */
    private static final String ENGINE_TYPE_SPARK = "SPARK";

    private final SerializedRecipe sr;

    public MiscStuffChecker(SerializedRecipe sr) {
        this.sr = sr;
        // Must run before any check method, since every check dereferences the injected DAO and
        // service fields.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * A recipe is a candidate when it has exactly one output, that output is a Redshift dataset,
     * and the dataset's named connection is a RedshiftConnection with useAutoFastPath off. Sync
     * recipes then get a compatibility probe. SQL query, SQL script and visual SQL recipes get no
     * message. Shaker and Spark-category recipes get a warning, and every other type gets an info
     * entry.
     */
    private void checkS3ToRedshift(InfoMessage.InfoMessages messages) throws IOException {
        RecipeMeta meta = RecipeRegistry.getMeta(sr.type);
        boolean isCandidate = false;
        // Zero outputs or several outputs skip the check entirely, so multi-output recipes writing
        // to Redshift are never reported.
        if (sr.getFlatOutputs().size() == 1) {
            FlowComputable target = cfrService.get(sr.projectKey, sr.getFlatOutputs().get(0).ref);
            if (target instanceof FlowDataset) {
                SerializedDataset sd = ((FlowDataset)target).getSerializedMandatoryUnsafe(datasetsDAO);
                if (BuiltinSQLDatasets.REDSHIFT_META.getType().equals(sd.type)) {
                    String connectionName = sd.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getConnection();
                    if (StringUtils.isNotBlank(connectionName)) {
                        // A connection name that is not in the list yields null, and the
                        // instanceof test then leaves isCandidate false.
                        DSSConnection conn = (DSSConnection) ConnectionsDAO.get().listUnsafe().get(connectionName);
                        if (conn != null && conn instanceof RedshiftConnection) {
                            // With auto fast-path enabled on the connection, nothing is reported
                            // for this recipe.
                            if (!((RedshiftConnection)conn).params.useAutoFastPath) {
                                isCandidate = true;
                            }
                        }
                    }
                }
            }
        }
        if (isCandidate) {
            if (SyncRecipeMeta.META.getType().equals(sr.type)) {
                DatasetLocUtils.DatasetLoc sourceLoc = DatasetLocUtils.resolveSmart(sr.projectKey, sr.getSingleInput("main").ref); // can have aliases
                Dataset sourceDS = datasetsAccesService.getMandatory(sourceLoc);
                DatasetLocUtils.DatasetLoc targetLoc = DatasetLocUtils.resolveSmart(sr.projectKey, sr.getSingleOutput("main").ref); // can have aliases
                Dataset targetDS = datasetsAccesService.getMandatory(targetLoc);
                // setCompatible fills the probe. isSelectable true means the S3-to-Redshift path
                // applies between these two datasets, so the method returns silently; otherwise
                // the probe's statusMessage explains the warning.
                RecipeEngineStatus probe = new RecipeEngineStatus();
                S3ToRedshift.setCompatible(sourceDS, targetDS, probe);
                if (probe.isSelectable) {
                    return;
                }
                messages.withWarning(RecipeCodes.WARN_RECIPE_SLOW_SYNC_TO_REDSHIFT, "Sync to Redshift does not use S3 fast-path: " + probe.statusMessage);
            } else {
                // These types are checked before the Shaker/Spark branch, so a recipe matching
                // both groups produces no message.
                if (SQLQueryRecipeMeta.META.getType().equals(sr.type) ||
                    SQLScriptRecipeMeta.META.getType().equals(sr.type) ||
                    meta.getCategoryFlags().isVisualSQL) {
                    // Cannot check, so assume it works
                    return;
                }
                if (ShakerRecipeMeta.META.getType().equals(sr.type) ||
                    meta.getCategoryFlags().isSpark) {
                    messages.withWarning(RecipeCodes.WARN_RECIPE_SLOW_WRITE_TO_REDSHIFT, "Write to Redshift should use S3 fast-path");
                    return;
                }
                messages.withInfo(RecipeCodes.INFO_RECIPE_POSSIBLY_SLOW_WRITE_TO_REDSHIFT, "Write to Redshift may not be using S3 fast-path");
            }
        }

    }

    /**
     * Decides whether the recipe runs on Spark, then checks every distinct input and output
     * dataset. A Spark category flag settles the question directly. Otherwise each known recipe
     * type is inspected through its params or its JSON payload, and unknown types count as
     * non-Spark. S3 and HDFS datasets are checked for connection readability and format support,
     * and S3 datasets also for encryption mode.
     */
    private void checkSparkToIndirectHDFS(InfoMessage.InfoMessages messages, AuthCtx authCtx) throws IOException, DKUSecurityException {
        RecipeMeta meta = RecipeRegistry.getMeta(sr.type);
        boolean isSpark = meta.getCategoryFlags().isSpark;
        if (!isSpark) {
            // Fetched once for every non-Spark-category recipe, although only the payload-based
            // branches below parse it.
            String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
            if (sr.type.equals(ShakerRecipeMeta.META.getType())) {
                isSpark = sr.params != null && isSpark(((ShakerRecipeParams)sr.params).engineType);

            } else if (sr.type.equals(SyncRecipeMeta.META.getType())) {
                isSpark = sr.params != null && isSpark(((SyncRecipeParams)sr.params).engineType);

            } else if (sr.type.equals(SamplingRecipeMeta.META.getType())) {
                isSpark = sr.params != null && isSpark(((SamplingRecipeMeta.SamplingRecipeParams)sr.params).engineType);
            } else if (SQL_BASED_RECIPE_META_TYPES.contains(sr.type)) {
                VisualSQLRecipePayloadParams params = JSON.parse(payload, VisualSQLRecipePayloadParams.class);
                // An unparsable or absent visual payload ends the check with no messages.
                if (params == null) {
                    return;
                }
                // An explicit engine overrides preferences. Otherwise only the first preferred
                // engine counts: for example [SPARK, SQL] gives true, while [SQL, SPARK], an empty
                // list or no entry for the type gives false.
                if (StringUtils.isNotBlank(params.engineType)) {
                    isSpark = ENGINE_TYPE_SPARK.equals(params.engineType);
                } else {
                    RecipeEnginesPreferenceConfig preferenceConfig = new RecipeConfigUtils().getResolvedPreferenceConfig(sr.projectKey, sr.type, params.enginesPreferences);
                    isSpark =  preferenceConfig != null
                            && preferenceConfig.preferenceByRecipeType != null
                            && preferenceConfig.preferenceByRecipeType.get(sr.type) != null
                            && !preferenceConfig.preferenceByRecipeType.get(sr.type).isEmpty()
                            && ENGINE_TYPE_SPARK.equals(preferenceConfig.preferenceByRecipeType.get(sr.type).get(0));
                }
            } else if (sr.type.equals(PredictionRecipesMeta.EVALUATION_META.getType())) {
                EvaluationRecipePayloadParams desc = JSON.parse(payload, EvaluationRecipePayloadParams.class);
                isSpark = desc != null && desc.backendType.isSparkBased();

            } else if (sr.type.equals(PredictionRecipesMeta.STANDALONE_EVALUATION_META.getType())) {
                StandaloneEvaluationRecipePayloadParams desc = JSON.parse(payload, StandaloneEvaluationRecipePayloadParams.class);
                isSpark = desc != null && isSpark(desc.engineType);

            }  else if (sr.type.equals(PredictionRecipesMeta.SCORING_META.getType())) {
                PredictionScoringRecipePayloadParams desc = JSON.parse(payload, PredictionScoringRecipePayloadParams.class);
                if (desc != null) {
                    // Order of decision: an engineType of SPARK wins. A Spark-based backend is
                    // treated as Spark when forceOriginalEngine is set or engineType is null.
                    // Otherwise a status computer decides, and the recipe counts as Spark when it
                    // is not Java-compatible. A non-Spark backend with any other engineType stays
                    // non-Spark.
                    if("SPARK".equals(desc.engineType)){
                        isSpark = true;
                    }else if (desc.backendType.isSparkBased()) {
                        if (desc.forceOriginalEngine) {
                            isSpark = true;
                        } else if (desc.engineType == null) {
                            isSpark = true;
                        } else {
                            try {
                                // Any failure here, including the cast of the status computer, is
                                // rethrown as an IOException carrying the recipe name.
                                MLFlowUtils.PredictionScoringRecipeStatusComputer statusComputer = (MLFlowUtils.PredictionScoringRecipeStatusComputer)meta.buildStatusComputer(sr, payload);
                                isSpark = !statusComputer.isJavaCompatible();
                            } catch (Exception e) {
                                throw new IOException("Error computing recipe status for " + sr.name, e);
                            }
                        }
                    }
                }
            } else if (sr.type.equals(ClusteringRecipesMeta.SCORING_META.getType()) || sr.type.equals(ClusteringRecipesMeta.CLUSTER_META.getType())) {
                ClusteringTrainingRecipePayloadParams desc = JSON.parse(payload, ClusteringTrainingRecipePayloadParams.class);
                isSpark = desc != null && desc.backendType.isSparkBased();

            } else if (sr.type.equals(PySparkRecipeMeta.META.getType()) || sr.type.equals(SparkRRecipeMeta.META.getType())
                    || sr.type.equals(SparkSQLQueryRecipeMeta.META.getType()) || sr.type.equals(SparkScalaRecipeMeta.META.getType())) {
                isSpark = true;
            }
            // Recipes not identified as Spark leave without adding messages; this early exit is
            // reached only when the category flag was false.
            if (!isSpark) {
                return;
            }
        }
        // Get datasets
        HashMap<String, Dataset> datasets = new HashMap<>();
        for (SerializedRecipe.RecipeInput input : sr.getFlatInputs()) {
            FlowComputable target = cfrService.get(sr.projectKey, input.ref);
            // Inputs that are not datasets (other computable types) are ignored.
            if (!target.getType().equals(FlowComputable.FCType.DATASET)) {
                continue;
            }
            DatasetLocUtils.DatasetLoc targetLoc = DatasetLocUtils.resolveSmart(sr.projectKey, input.ref); // can have aliases
            if (!datasets.containsKey(targetLoc.getFullName())) {
                datasets.put(targetLoc.getFullName(), datasetsAccesService.getOrNullUnsafe(targetLoc));
            }
        }
        for (SerializedRecipe.RecipeOutput output : sr.getFlatOutputs()) {
            FlowComputable target = cfrService.get(sr.projectKey, output.ref);
            // Same filtering and deduplication as for inputs; an output already seen as an input
            // keeps its earlier entry.
            if (!target.getType().equals(FlowComputable.FCType.DATASET)) {
                continue;
            }
            DatasetLocUtils.DatasetLoc targetLoc = DatasetLocUtils.resolveSmart(sr.projectKey, output.ref); // can have aliases
            if (!datasets.containsKey(targetLoc.getFullName())) {
                datasets.put(targetLoc.getFullName(), datasetsAccesService.getOrNullUnsafe(targetLoc));
            }
        }
        // Each dataset gets at most one connection check. For example, an S3 CSV dataset with
        // parseHeaderRow true, an unreadable connection and an older Hadoop gets three warnings,
        // all under WARN_RECIPE_SPARK_INDIRECT_S3.
        for (Dataset targetDS : datasets.values()) {
            if (targetDS == null) {
                continue;
            }
            RecipeCodes messageCode;
            if (BuiltinFSDatasets.S3_META.getType().equals(targetDS.getType())) {
                messageCode = RecipeCodes.WARN_RECIPE_SPARK_INDIRECT_S3;
                String connectionName = targetDS.getParamsAs(BuiltinFSDatasets.S3DatasetConfig.class).connection;
                // Cast assumes the connection behind an S3 dataset is an EC2Connection.
                EC2Connection connection = (EC2Connection) ConnectionsDAO.get().getConnection(authCtx, connectionName);
                checkConnectionReadability(messages, connection, authCtx, messageCode, "S3 credentials");
                S3DatasetHandler.EncryptionMode encryptionMode = connection.params.encryptionMode;
                // Warns only when both hold: the encryption mode does not allow direct Spark
                // writes, and the Hadoop flavor is older than 2.9.0.
                if (!encryptionMode.sparkDirectWrite && !HadoopFlavorUtils.isAtLeast(2,9,0)) {
                    messages.withWarning(messageCode, "S3 encryption mode is " + encryptionMode);
                }
            } else if (BuiltinFSDatasets.HDFS_META.getType().equals(targetDS.getType())) {
                messageCode = RecipeCodes.WARN_RECIPE_SPARK_INDIRECT_HDFS;
                String connectionName = targetDS.getParamsAs(HDFSDatasetHandler.Config.class).connection;
                checkConnectionReadability(messages, ConnectionsDAO.get().getConnection(authCtx, connectionName), authCtx, messageCode, "HDFS connection details");
            } else {
                // Datasets other than S3 and HDFS skip the format checks too.
                continue;
            }
            // A CSV dataset passes only with a non-null config, zero rows skipped before and after
            // the header, and no header row parsed; any one of these failing triggers a single
            // warning.
            if (targetDS.getFormatType().equals(CSVFormatExtractor.META.getType())) {
                CSVFormatConfig csvFormat = (CSVFormatConfig) targetDS.getFormatParams();
                if (csvFormat == null || csvFormat.skipRowsBeforeHeader != 0 || csvFormat.parseHeaderRow || csvFormat.skipRowsAfterHeader != 0) {
                    messages.withWarning(messageCode, "Non-empty header in CSV format");
                }
            } else if (DeltaFormat.META.getType().equals(targetDS.getFormatType()) ||
                    UniversalFileOutputFormat.getFormatAdapter(targetDS.getFormatParams()) != null) {
                // Supported format, nothing to report
            } else {
                messages.withWarning(messageCode, "Unsupported dataset format: " + targetDS.getFormatType());
            }
        }
    }

    /**
     * Adds a warning only when both conditions hold: impersonation is enabled or
     * security.hideConnectionsInSingleUserSecurity is "true" (case-insensitive, default "false"),
     * and the connection's details are not readable by authCtx. Otherwise connection readability
     * is never evaluated. When impersonation is on, the message names the impersonated user.
     */
    private void checkConnectionReadability(InfoMessage.InfoMessages messages, DSSConnection connection, AuthCtx authCtx, RecipeCodes messageCode, String unreadableItem)
            throws IOException {
        boolean isImpersonationEnabled = SpringUtils.getBean(ImpersonationResolverService.class).isEnabled();
        if ((isImpersonationEnabled || ApplicationConfigurator.getProperty("security.hideConnectionsInSingleUserSecurity", "false").equalsIgnoreCase("true"))
                && !connection.detailsReadableBy(authCtx)) {
            messages.withWarning(messageCode, unreadableItem + " not readable by " + (isImpersonationEnabled ? "user impersonated by " : "") + "Spark for " + authCtx.getIdentifier());
        }
    }

    /**
     * Null or blank yields false; otherwise an exact, case-sensitive match with "SPARK" is
     * required, so "spark" is false.
     */
    private boolean isSpark(String engineType) {
        return !StringUtils.isBlank(engineType) && engineType.equals(ENGINE_TYPE_SPARK);
    }

    /**
     * Appends to messages and does not clear them. The Redshift check runs whatever the Spark
     * settings are, and the Spark check is skipped when Spark is disabled.
     */
    public void check(InfoMessage.InfoMessages messages, AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        checkS3ToRedshift(messages);
        // The cluster is chosen for the given projectKey and user context, while both checks look
        // up datasets and payloads through sr.projectKey.
        SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
        if (sparkSettings.sparkEnabled) {
            checkSparkToIndirectHDFS(messages, authCtx);
        }
    }
}
