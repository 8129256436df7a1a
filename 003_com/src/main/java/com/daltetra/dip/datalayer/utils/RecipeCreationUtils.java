/*
 * Fills the engine fields of recipe and executor parameter objects, choosing for each engine
 * between the cluster's global engine creation settings and the project's own settings, according
 * to that engine's useGlobal flag in the project settings. Each setup method picks the cluster
 * settings for the project through ClusterSelector with the caller's auth context, loads the
 * project settings through the ProjectsDAO bean, and copies values onto the given object.
 * IOException and DKUSecurityException are rethrown wrapped in RuntimeException.
 * setupAllEnginesCreationParams chains the Hive, Impala and Spark SQL setups on one visual SQL
 * engine object, and makeEqualsOrAllAvailableDep builds partition dependencies for a recipe input.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.cluster.ImpalaSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsDAO;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class RecipeCreationUtils {
    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private RecipeCreationUtils() {}

    /**
     * Adds one dependency per partition dimension of the input dataset to the recipe input found
     * by role and ref. A dimension that the output also has maps "equals" to the same-named
     * dimension of the main output; any other dimension becomes "all_available". For example,
     * input dimensions day and country with output dimension day give day equals day and country
     * all_available. An unpartitioned input gets no dependencies.
     */
    public static void makeEqualsOrAllAvailableDep(SerializedRecipe recipe, String inputRole, String inputRef, Dataset inputDataset, Partitionable output) {
        if (inputDataset.getPartitioningSchema().isPartitioned()) {
            PartitioningScheme outputPartitioning = output.getPartitioningSchema();
            SerializedRecipe.RecipeInput input = recipe.getInput(inputRole, inputRef);
            // Every "equals" dependency targets the recipe's output with role "main", whatever the
            // output argument stands for.
            String outputRef = recipe.getSingleOutput("main").ref;
            for (String dimension : inputDataset.getPartitioningSchema().getDimensionNames()) {
                // A null output partitioning scheme matches no dimension, so every input dimension
                // then falls to all_available.
                if (outputPartitioning != null && outputPartitioning.getDimensionNamesSet().contains(dimension)) {
                    input.deps.add(new SerializedRecipe.SDep(outputRef, dimension, dimension, "equals"));
                } else {
                    // An all_available dependency names no target ref and no target dimension,
                    // since it does not map to any output partition.
                    input.deps.add(new SerializedRecipe.SDep(null, dimension, null, "all_available"));
                }
            }
        }
    }

    /**
     * Sets only executionEngine on the given Hive params and returns the same object, so
     * setupAllEnginesCreationParams can reassign it. All other fields are left as they were.
     */
    public static HiveRecipeMeta.HiveRecipeParams setupHiveParams(AuthCtx authCtx, String projectKey, HiveRecipeMeta.HiveRecipeParams params) {
        try {
            HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getHiveSettings();
            SerializedProject.ProjectSettings ps = SpringUtils.getBean(ProjectsDAO.class).getMandatoryUnsafe(projectKey).settings;
            // The project's useGlobal flag decides whether the cluster-wide engine or the
            // project's own engine choice applies.
            if (ps.hiveEngineCreationSettings.useGlobal) {
                params.executionEngine = hiveSettings.engineCreationSettings.executionEngine;
            } else {
                params.executionEngine = ps.hiveEngineCreationSettings.executionEngine;
            }
            return params;
        } catch (IOException | DKUSecurityException e) {
            // Checked failures from cluster selection or the project lookup become unchecked, so
            // callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Executor variant: the chosen stream mode is written to forceStreamMode. The overload below
     * writes the same value to a recipe params field instead.
     */
    public static ImpalaExecutor.ImpalaExecutorParams setupImpalaParams(AuthCtx authCtx, String projectKey, ImpalaExecutor.ImpalaExecutorParams params) {
        try {
            ImpalaSettings is = new ClusterSelector().selectForProject(authCtx, projectKey).getImpalaSettings();
            SerializedProject.ProjectSettings ps = SpringUtils.getBean(ProjectsDAO.class).getMandatoryUnsafe(projectKey).settings;
            if (ps.impalaEngineCreationSettings.useGlobal) {
                params.forceStreamMode = is.engineCreationSettings.streamMode;
            } else {
                params.forceStreamMode = ps.impalaEngineCreationSettings.streamMode;
            }
            return params;
        } catch (IOException | DKUSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Recipe variant of the Impala setup: the stream mode goes to runInStreamMode, taken from the
     * same global or project source as in the executor overload.
     */
    public static ImpalaRecipeMeta.ImpalaRecipeParams setupImpalaParams(AuthCtx authCtx, String projectKey, ImpalaRecipeMeta.ImpalaRecipeParams params) {
        try {
            ImpalaSettings is = new ClusterSelector().selectForProject(authCtx, projectKey).getImpalaSettings();
            SerializedProject.ProjectSettings ps = SpringUtils.getBean(ProjectsDAO.class).getMandatoryUnsafe(projectKey).settings;
            if (ps.impalaEngineCreationSettings.useGlobal) {
                params.runInStreamMode = is.engineCreationSettings.streamMode;
            } else {
                params.runInStreamMode = ps.impalaEngineCreationSettings.streamMode;
            }
            return params;
        } catch (IOException | DKUSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the Spark engine, the metastore flag and possibly an inherited Spark config onto
     * Spark SQL executor params. executionEngine and useGlobalMetastore are always overwritten.
     * inheritConf is replaced only when the chosen executionConfig is not blank, so a null, empty
     * or whitespace config keeps the value already in params.sparkConfig. That object must be
     * non-null.
     */
    public static SparkSQLExecutor.SparkSQLExecutorParams setupSparkEngineParams(AuthCtx authCtx, String projectKey, SparkSQLExecutor.SparkSQLExecutorParams params) {
        try {
            SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
            SparkSettings.GlobalSparkEngineCreationSettings gs = sparkSettings.engineCreationSettings;
            SerializedProject.ProjectSettings p = SpringUtils.getBean(ProjectsDAO.class).getMandatoryUnsafe(projectKey).settings;
            SerializedProject.ProjectSparkEngineCreationSettings ps = p.sparkEngineCreationSettings;
            if (ps.useGlobal) {
                // Example: with a global executionConfig of "   ", the blank check fails and an
                // inheritConf set earlier by the caller survives.
                if (StringUtils.isNotBlank(gs.executionConfig)) {
                    params.sparkConfig.inheritConf = gs.executionConfig;
                }
                params.executionEngine = gs.executionEngine;
                params.useGlobalMetastore = gs.useGlobalMetastore;
            } else {
                if (StringUtils.isNotBlank(ps.executionConfig)) {
                    params.sparkConfig.inheritConf = ps.executionConfig;
                }
                params.executionEngine = ps.executionEngine;
                params.useGlobalMetastore = ps.useGlobalMetastore;
            }

            return params;
        } catch (IOException | DKUSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Convenience overload that starts from fresh MLSparkParams filled by the settings-based
     * overload. It then lets explicit caller choices win: a non-blank sparkConfName replaces the
     * inherited config, and a non-null useGlobalMetastore replaces the settings value.
     */
    public static MLSparkParams setupMLSparkParams(AuthCtx authCtx, String projectKey, String sparkConfName, Boolean useGlobalMetastore) {
        // The settings must be applied first; doing the overrides before this call would let the
        // settings overwrite them.
        MLSparkParams params = setupMLSparkParams(authCtx, projectKey, new MLSparkParams());
        if (StringUtils.isNotBlank(sparkConfName)) {
            params.sparkConf.inheritConf = sparkConfName;
        }
        // Boxed Boolean: null means no override, so the metastore flag from the settings stays.
        if (useGlobalMetastore != null) {
            params.sparkUseGlobalMetastore = useGlobalMetastore;
        }
        return params;
    }

    /**
     * Same selection as the Spark SQL executor setup, written to the ML field names sparkConf,
     * sparkExecutionEngine and sparkUseGlobalMetastore. params.sparkConf must be non-null whenever
     * the chosen executionConfig is not blank.
     */
    public static MLSparkParams setupMLSparkParams(AuthCtx authCtx, String projectKey, MLSparkParams params) {
        try {
            SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
            SparkSettings.GlobalSparkEngineCreationSettings gs = sparkSettings.engineCreationSettings;
            SerializedProject.ProjectSettings p = SpringUtils.getBean(ProjectsDAO.class).getMandatoryUnsafe(projectKey).settings;
            SerializedProject.ProjectSparkEngineCreationSettings ps = p.sparkEngineCreationSettings;
            if (ps.useGlobal) {
                if (StringUtils.isNotBlank(gs.executionConfig)) {
                    params.sparkConf.inheritConf = gs.executionConfig;
                }
                params.sparkExecutionEngine = gs.executionEngine;
                params.sparkUseGlobalMetastore = gs.useGlobalMetastore;
            } else {
                if (StringUtils.isNotBlank(ps.executionConfig)) {
                    params.sparkConf.inheritConf = ps.executionConfig;
                }
                params.sparkExecutionEngine = ps.executionEngine;
                params.sparkUseGlobalMetastore = ps.useGlobalMetastore;
            }
            return params;
        } catch (IOException | DKUSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the Spark, Hive and Impala parts of one shaker engine params object from a single
     * cluster selection and a single project lookup. Each engine follows its own useGlobal flag,
     * so a project can take the global Spark settings but its own Hive settings.
     * engineParams.spark, hive and impala must already exist, because the method writes into them
     * rather than creating them.
     */
    public static void setupShakerRecipeEngineParams(
            AuthCtx authCtx, String projectKey, ShakerRecipeParams recipeParams) {
        try {
            ClusterSelector clusterSelector = new ClusterSelector();
            ClusterSettings clusterSettings = clusterSelector.selectForProject(authCtx, projectKey);

            ShakerRecipeParams.ShakerRecipeEngineParams engineParams = recipeParams.engineParams;
            ProjectsDAO projectsDAO = SpringUtils.getBean(ProjectsDAO.class);
            SerializedProject.ProjectSettings p = projectsDAO.getMandatoryUnsafe(projectKey).settings;

            SparkSettings sparkSettings = clusterSettings.getSparkSettings();
            // Spark block: engine and metastore flag are always set, and inheritConf only when the
            // chosen config is not blank.
            if (p.sparkEngineCreationSettings.useGlobal) {
                SparkSettings.GlobalSparkEngineCreationSettings gs = sparkSettings.engineCreationSettings;
                if (StringUtils.isNotBlank(gs.executionConfig)) {
                    engineParams.spark.sparkConfig.inheritConf = gs.executionConfig;
                }
                engineParams.spark.executionEngine = gs.executionEngine;
                engineParams.spark.useGlobalMetastore = gs.useGlobalMetastore;
            } else {
                SerializedProject.ProjectSparkEngineCreationSettings ps = p.sparkEngineCreationSettings;
                if (StringUtils.isNotBlank(ps.executionConfig)) {
                    engineParams.spark.sparkConfig.inheritConf = ps.executionConfig;
                }
                engineParams.spark.executionEngine = ps.executionEngine;
                engineParams.spark.useGlobalMetastore = ps.useGlobalMetastore;
            }

            // Unlike setupHiveParams, this Hive block also copies a non-blank executionConfig into
            // hive.inheritConf.
            HiveSettings hiveSettings = clusterSettings.getHiveSettings();
            if (p.hiveEngineCreationSettings.useGlobal) {
                HiveSettings.GlobalHiveEngineCreationSettings gs = hiveSettings.engineCreationSettings;
                if (StringUtils.isNotBlank(gs.executionConfig)) {
                    engineParams.hive.inheritConf = gs.executionConfig;
                }
                engineParams.hive.executionEngine = gs.executionEngine;
            } else {
                SerializedProject.ProjectHiveEngineCreationSettings ps = p.hiveEngineCreationSettings;
                if (StringUtils.isNotBlank(ps.executionConfig)) {
                    engineParams.hive.inheritConf = ps.executionConfig;
                }
                engineParams.hive.executionEngine = ps.executionEngine;
            }

            // Impala only contributes the stream mode here, written to forceStreamMode.
            ImpalaSettings impalaSettings = clusterSettings.getImpalaSettings();
            if (p.impalaEngineCreationSettings.useGlobal) {
                engineParams.impala.forceStreamMode = impalaSettings.engineCreationSettings.streamMode;
            } else {
                engineParams.impala.forceStreamMode = p.impalaEngineCreationSettings.streamMode;
            }
        } catch (IOException | DKUSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same global-versus-project Spark selection as setupSparkEngineParams, applied in place to
     * Spark SQL query recipe params instead of being returned.
     */
    public static void setupSparkSQLRecipeEngineParams(AuthCtx authCtx, String projectKey, SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams recipeParams) {
        try {
            SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
            SparkSettings.GlobalSparkEngineCreationSettings gs = sparkSettings.engineCreationSettings;
            SerializedProject.ProjectSettings p = SpringUtils.getBean(ProjectsDAO.class).getMandatoryUnsafe(projectKey).settings;
            SerializedProject.ProjectSparkEngineCreationSettings ps = p.sparkEngineCreationSettings;
            if (ps.useGlobal) {
                if (StringUtils.isNotBlank(gs.executionConfig)) {
                    recipeParams.sparkConfig.inheritConf = gs.executionConfig;
                }
                recipeParams.executionEngine = gs.executionEngine;
                recipeParams.useGlobalMetastore = gs.useGlobalMetastore;
            } else {
                if (StringUtils.isNotBlank(ps.executionConfig)) {
                    recipeParams.sparkConfig.inheritConf = ps.executionConfig;
                }
                recipeParams.executionEngine = ps.executionEngine;
                recipeParams.useGlobalMetastore = ps.useGlobalMetastore;
            }
        } catch (IOException | DKUSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the Spark config and engine on any Spark recipe params. The metastore flag is written
     * only when the object is a SparkScalaRecipeParams; other subclasses keep whatever metastore
     * value they already have.
     */
    public static void setupAbstractSparkRecipeParams(AuthCtx authCtx, String projectKey, AbstractSparkRecipeParams recipeParams) {
        try {
            SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
            SparkSettings.GlobalSparkEngineCreationSettings gs = sparkSettings.engineCreationSettings;
            SerializedProject.ProjectSettings p = SpringUtils.getBean(ProjectsDAO.class).getMandatoryUnsafe(projectKey).settings;
            SerializedProject.ProjectSparkEngineCreationSettings ps = p.sparkEngineCreationSettings;
            if (ps.useGlobal) {
                if (StringUtils.isNotBlank(gs.executionConfig)) {
                    recipeParams.sparkConfig.inheritConf = gs.executionConfig;
                }
                recipeParams.executionEngine = gs.executionEngine;
                // useGlobalMetastore is reached through a cast because only the Scala params type
                // declares that field.
                if (recipeParams instanceof SparkScalaRecipeMeta.SparkScalaRecipeParams) {
                    ((SparkScalaRecipeMeta.SparkScalaRecipeParams)recipeParams).useGlobalMetastore = gs.useGlobalMetastore;
                }
            } else {
                if (StringUtils.isNotBlank(ps.executionConfig)) {
                    recipeParams.sparkConfig.inheritConf = ps.executionConfig;
                }
                recipeParams.executionEngine = ps.executionEngine;
                if (recipeParams instanceof SparkScalaRecipeMeta.SparkScalaRecipeParams) {
                    ((SparkScalaRecipeMeta.SparkScalaRecipeParams)recipeParams).useGlobalMetastore = ps.useGlobalMetastore;
                }
            }
        } catch (IOException | DKUSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the Hive, Impala and Spark SQL setups in turn, so the cluster is selected and the
     * project loaded three times. A failure in a later step leaves the earlier engines already
     * updated. The three sub-objects must be non-null.
     */
    public static void setupAllEnginesCreationParams(AuthCtx authCtx, String projectKey, VisualSQLRecipeEngineParams engineParams) {
        engineParams.hive = setupHiveParams(authCtx, projectKey, engineParams.hive);
        engineParams.impala = setupImpalaParams(authCtx, projectKey, engineParams.impala);
        engineParams.sparkSQL = setupSparkEngineParams(authCtx, projectKey, engineParams.sparkSQL);
    }

    /**
     * Forces HIVESERVER2 as the Hive engine when the dataset is a Hive dataset and leaves Impala
     * and Spark SQL untouched. Call it after setupAllEnginesCreationParams, because
     * setupHiveParams always overwrites executionEngine and would undo this choice.
     */
    public static void switchToHiveserverForHiveDataset(Dataset dataset, VisualSQLRecipeEngineParams engineParams) {
        if (DatasetInspector.isHive(dataset)) {
            engineParams.hive.executionEngine = HiveRecipeMeta.HiveExecutionEngine.HIVESERVER2;
        }
    }
}
