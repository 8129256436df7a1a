/*
 * Catalog of Spark-related message codes, each pairing a human-readable title with a fixability
 * category that says who is expected to resolve the problem. The enum plugs into InfoMessage
 * through the MessageCode interface. getCode yields the constant's name and getCodeTitle yields
 * its title, so a message raised with one of these constants carries both the stable code and the
 * display text.
 */
package com.daltetra.dip.spark;

import com.daltetra.dip.coremodel.InfoMessage;

public enum SparkCodes implements InfoMessage.MessageCode {
    /**
     * ERR_ constants describe failures; the two unspecified ones cover Python or Scala user code
     * that failed without a more specific diagnosis, so their fixability stays UNKNOWN.
     */
    ERR_SPARK_PYSPARK_CODE_FAILED_UNSPECIFIED("Pyspark code failed", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_SPARK_SCALA_CODE_FAILED_UNSPECIFIED("Scala code failed", InfoMessage.FixabilityCategory.UNKNOWN),
    /**
     * Memory failures are split by where they happened (killed by YARN, inside a task, in the
     * driver, in a container), each with its own code so a report can name the exact location.
     */
    ERR_SPARK_FAILED_YARN_KILLED_MEMORY("Spark failure: killed by YARN (excessive memory usage)", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_SPARK_FAILED_TASK_OOM("Spark failure: out of memory in task", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_SPARK_FAILED_DRIVER_OOM("Spark failure: out of memory in driver", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_SPARK_FAILED_CONTAINER_OOM("Spark failure: out of memory in container", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_SPARK_SQL_LEGACY_UNION_SUPPORT("Your current Spark version doesn't support UNION clause", InfoMessage.FixabilityCategory.THIRD_PARTY_SYSTEM),
    ERR_SPARK_YARN_CLUSTER_SETTING_INCOMPLETE("Your Spark settings don't define a temporary storage for yarn-cluster mode", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_SPARK_LIVY_CONNECTION_FAILED("Failed to connect to Livy", InfoMessage.FixabilityCategory.HADOOP_INTEGRATION),
    ERR_SPARK_LIVY_CONFIG_INCOMPLETE("Livy settings are incomplete", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_SPARK_LIVY_CALL_FAILED("Call to Livy failed", InfoMessage.FixabilityCategory.HADOOP_INTEGRATION),
    ERR_SPARK_LIVY_JOB_FAILED("Spark job failed", InfoMessage.FixabilityCategory.UNKNOWN),
    /**
     * Classed ADMIN_INSTALLATION because resolving them means changing the Spark installation
     * itself, not a recipe or a setting.
     */
    ERR_SPARK_MISSING_KAFKA_JARS("Kafka datasource jars not present in the Spark installation", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION),
    ERR_SPARK_COMMONS_LANG3_JAR_CONFLICT("Version of commons-lang3 is invalid for Spark Streaming, use 3.8+", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION),

    /**
     * WARN_ constants flag conditions under which a job can still proceed, such as non-distributed
     * reads or writes and tasks hitting memory or disk limits; they are classed as fixable by user
     * configuration or by an admin.
     */
    WARN_SPARK_NON_DISTRIBUTED_READ("Performance warning: Input dataset is read in a non-distributed way", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    WARN_SPARK_NON_DISTRIBUTED_WRITE("Performance warning: Output dataset is written in a non-distributed way", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    WARN_SPARK_UDFS_MAY_BE_BROKEN("Setup warning: the image for the executors wasn't built for the code env of the driver, Python UDFs may fail.", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    WARN_SPARK_TASK_OOM("Some Spark tasks encountered out of memory", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    WARN_SPARK_TASK_DISKFULL("Some Spark tasks encountered disk space issues", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    WARN_SPARK_MISSING_DRIVER_TO_EXECUTOR_CONNECTIVITY("The Spark driver cannot call into the executors", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    WARN_SPARK_K8S_KILLED_EXECUTORS("Some Kubernetes executors were killed. Possibly insufficient memory", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),

    /**
     * The Databricks warnings come in pairs: the plain variant names the recipe or engine to use
     * instead, and the _DIFFERENT_CONNECTION variant adds the cross-workspace or Delta Sharing
     * route for a dataset on another Databricks instance.
     */
    WARN_PYSPARK_WITH_DATABRICKS_DATASET("Use a Python recipe with Databricks Connect integration to leverage your Databricks cluster compute resources instead of the DSS Spark engine.",
                                         InfoMessage.FixabilityCategory.USER_CONFIG),
    WARN_PYSPARK_WITH_DATABRICKS_DATASET_DIFFERENT_CONNECTION("Use a Python recipe with Databricks Connect integration on a primary Databricks instance with cross-workspace access " +
                                                              "to leverage your Databricks cluster compute resources.",
                                         InfoMessage.FixabilityCategory.USER_CONFIG),
    WARN_SPARK_WITH_DATABRICKS_DATASET("Use a SQL recipe to leverage your Databricks cluster compute resources instead of the DSS Spark engine.",
                                                      InfoMessage.FixabilityCategory.USER_CONFIG),
    WARN_SPARK_WITH_DATABRICKS_DATASET_DIFFERENT_CONNECTION("Use a SQL recipe combined with Databricks Delta Sharing on a primary Databricks instance " +
            "to leverage your Databricks cluster compute resources.", InfoMessage.FixabilityCategory.USER_CONFIG),
    WARN_VISUAL_RECIPES_WITH_DATABRICKS_DATASET("Use SQL engine to leverage your Databricks cluster compute resources", InfoMessage.FixabilityCategory.USER_CONFIG),
    WARN_VISUAL_RECIPES_WITH_DATABRICKS_DATASET_DIFFERENT_CONNECTION("Use the SQL or 'Partially in database' engine to leverage your Databricks cluster compute resources",
                                                                     InfoMessage.FixabilityCategory.USER_CONFIG);

    /**
     * Display title for the constant, set once in its declaration.
     */
    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    SparkCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * Returns the constant's name, so renaming a constant changes the code string that InfoMessage
     * consumers see and may match on.
     */
    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    /**
     * Not among the overridden MessageCode methods here; exposes the category chosen in the
     * constant's declaration.
     */
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
