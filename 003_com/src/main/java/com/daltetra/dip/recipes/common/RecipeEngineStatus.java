/*
 * Describes one engine option for a recipe: its type and variant identifiers, labels, whether it
 * can be selected, and a warning level with messages. The static helpers raise the status of
 * several engines at once, never lowering it. Every status change made through setStatus is
 * ignored for non-selectable engines, while markAsNonSelectable always applies.
 */
package com.daltetra.dip.recipes.common;

import java.util.List;

public class RecipeEngineStatus {

    public static final String ENGINE_DSS = "DSS";
    public static final String ENGINE_USER_CODE = "USER_CODE"; // Engine used for pre-defined code recipes
    public static final String ENGINE_PLUGIN_CODE = "PLUGIN_CODE"; // Engine used for custom code recipes
    public static final String ENGINE_HADOOP_MR = "HADOOP_MAPREDUCE";
    public static final String ENGINE_SPARK = "SPARK";
    public static final String ENGINE_PIG = "PIG";
    public static final String ENGINE_SQL = "SQL";
    public static final String ENGINE_HIVE = "HIVE";
    public static final String ENGINE_IMPALA = "IMPALA";
    public static final String ENGINE_S3_TO_REDSHIFT = "S3_TO_REDSHIFT";
    public static final String ENGINE_REDSHIFT_TO_S3 = "REDSHIFT_TO_S3";
    public static final String ENGINE_AZURE_BLOB_TO_SYNAPSE = "AZURE_TO_SQLSERVER";
    public static final String ENGINE_AZURE_BLOB_TO_FABRIC = "AZURE_TO_FABRIC";
    public static final String TERADATA_HADOOP_CONNECTOR = "TDCH";
    public static final String ENGINE_GCS_TO_BIGQUERY = "GCS_TO_BIGQUERY";
    public static final String ENGINE_BIGQUERY_TO_GCS = "BIGQUERY_TO_GCS";
    public static final String ENGINE_S3_TO_SNOWFLAKE = "S3_TO_SNOWFLAKE";
    public static final String ENGINE_SNOWFLAKE_TO_S3 = "SNOWFLAKE_TO_S3";
    public static final String ENGINE_WASB_TO_SNOWFLAKE = "WASB_TO_SNOWFLAKE";
    public static final String ENGINE_SNOWFLAKE_TO_WASB = "SNOWFLAKE_TO_WASB";
    public static final String ENGINE_GCS_TO_SNOWFLAKE = "GCS_TO_SNOWFLAKE";
    public static final String ENGINE_SNOWFLAKE_TO_GCS = "SNOWFLAKE_TO_GCS";
    public static final String ENGINE_AZURE_TO_DATABRICKS = "AZURE_TO_DATABRICKS";
    public static final String ENGINE_DATABRICKS_TO_AZURE = "DATABRICKS_TO_AZURE";
    public static final String ENGINE_S3_TO_DATABRICKS = "S3_TO_DATABRICKS";
    public static final String ENGINE_DATABRICKS_TO_S3 = "DATABRICKS_TO_S3";
    public static final String ENGINE_DBVOLUME_TO_DATABRICKS = "DBVOLUME_TO_DATABRICKS";
    public static final String ENGINE_S3_TO_TRINO = "S3_TO_TRINO";
    public static final String ENGINE_TRINO_TO_S3 = "TRINO_TO_S3";
    public static final String ENGINE_AZURE_TO_TRINO = "AZURE_TO_TRINO";
    public static final String ENGINE_TRINO_TO_AZURE = "TRINO_TO_AZURE";
    public static final String ENGINE_GCS_TO_TRINO = "GCS_TO_TRINO";
    public static final String ENGINE_TRINO_TO_GCS = "TRINO_TO_GCS";

    public static final String VARIANT_MEMORY = "MEMORY";
    public static final String VARIANT_STREAM = "STREAM";
    public static final String VARIANT_DISK_COPY = "DISK_COPY";
    public static final String VARIANT_PYTHON = "PYTHON";
    public static final String VARIANT_R = "R";
    public static final String VARIANT_JULIA = "JULIA";
    public static final String VARIANT_SHELL = "SHELL";
    public static final String VARIANT_KSQL = "KSQL";
    public static final String VARIANT_SPARK_R = "SPARK_R";
    public static final String VARIANT_PY_SPARK = "PY_SPARK";
    public static final String VARIANT_SPARK_SQL = "SPARK_SQL";
    public static final String VARIANT_SPARK_SCALA = "SPARK_SCALA";
    public static final String VARIANT_SPARK_NATIVE = "SPARK_NATIVE";
    public static final String VARIANT_MLLIB = "MLLIB";
    public static final String VARIANT_H2O = "H20";
    public static final String VARIANT_IN_DB = "IN_DB";
    public static final String VARIANT_VERTICA_ML = "VERTICA_ML";
    public static final String VARIANT_SNOWFLAKE = "IN_SNOWFLAKE";
    public static final String VARIANT_TERADATA_TO_HADOOP = "TERADATA_TO_HADOOP";
    public static final String VARIANT_HADOOP_TO_TERADATA = "HADOOP_TO_TERADATA";

    public String type;
    public String typeLabel;
    public String variant;
    public String variantLabel;
    public String label;
    public String description;
    /**
     * Defaults to false. An engine built by either field-setting constructor is unselectable, and
     * setStatus does nothing to it until this is set to true.
     */
    public boolean isSelectable;



    /**
     * The helpers treat these as increasing severity: ERROR is never overwritten by them, and WARN
     * is not overwritten by another warning.
     */
    public static enum WarningLevel {
        OK,
        WARN,
        ERROR
    }

    /** Whether the engine status allows to build & run it, probably with a warning */
    public boolean isOK() {
    	// WARN still counts as OK; only ERROR or non-selectability makes this false.
    	return isSelectable && statusWarnLevel != WarningLevel.ERROR;
    }

    /**
     * Engines already in ERROR keep their first error message. The change goes through setStatus,
     * so non-selectable engines are left untouched.
     */
    public static void setErrorStatus(String msg, RecipeEngineStatus ... engines) {
        for( RecipeEngineStatus engine : engines){
            if( engine.statusWarnLevel != WarningLevel.ERROR ) {
                engine.setStatus(msg, WarningLevel.ERROR);
            }
        }
    }

    /**
     * Only engines still at OK are raised to WARN. An existing warning or error keeps its message,
     * so the first warning given wins.
     */
    public static void setWarningStatus(String msg, RecipeEngineStatus ... engines) {
        for( RecipeEngineStatus engine : engines){
            if( engine.statusWarnLevel != WarningLevel.ERROR && engine.statusWarnLevel != WarningLevel.WARN ) {
               engine.setStatus(msg, WarningLevel.WARN);
            }
        }
    }

    /**
     * Starts at OK, so a new engine passes isOK as soon as it is selectable.
     */
    public WarningLevel statusWarnLevel = WarningLevel.OK;
    public String statusMessage;
    public String statusMessageDetails; // Provides more technical details about the status
    public String notOptimizedBecauseMessage;
    public boolean recommended;
    /**
     * Defaults to true. The Boolean fields below start as null, which is distinct from false.
     */
    public boolean canEngineAppend = true;
    public Boolean isCDEDowngradedToLocal = null;
    public Boolean mayFallbackToDSSEngine = null;
    public Boolean isSparkSlow = null;

    public RecipeEngineStatus() {}

    public RecipeEngineStatus(String type, String typeLabel, String variant, String variantLabel, String label) {
        this.type = type;
        this.typeLabel = typeLabel;
        this.variant = variant;
        this.variantLabel = variantLabel;
        this.label = label;
    }

    /**
     * Copies each instance field, so changing the copy's status does not alter the source.
     */
    public RecipeEngineStatus(RecipeEngineStatus source) {
        this.type = source.type;
        this.typeLabel = source.typeLabel;
        this.variant = source.variant;
        this.variantLabel = source.variantLabel;
        this.label = source.label;
        this.isSelectable = source.isSelectable;
        this.statusWarnLevel = source.statusWarnLevel;
        this.statusMessage = source.statusMessage;
        this.statusMessageDetails = source.statusMessageDetails;
        this.notOptimizedBecauseMessage = source.notOptimizedBecauseMessage;
        this.recommended = source.recommended;
        this.canEngineAppend = source.canEngineAppend;
        this.isCDEDowngradedToLocal = source.isCDEDowngradedToLocal;
        this.description = source.description;
        this.mayFallbackToDSSEngine = source.mayFallbackToDSSEngine;
        this.isSparkSlow = source.isSparkSlow;
    }

    /**
     * Ignored for non-selectable engines, so a status set by markAsNonSelectable cannot be
     * replaced here. statusMessageDetails is never changed by this method.
     */
    public void setStatus(String statusMessage, WarningLevel statusWarningLevel) {
        if (isSelectable) {
            this.statusMessage = statusMessage;
            this.statusWarnLevel = statusWarningLevel;
        }
    }

    /**
     * Applies the status whatever isSelectable was, then clears it, which freezes the status
     * against later setStatus calls.
     */
    public void markAsNonSelectable(String statusMessage, WarningLevel statusWarningLevel) {
        this.statusMessage = statusMessage;
        this.statusWarnLevel = statusWarningLevel;
        this.isSelectable = false;
    }

    /**
     * Returns the first match in list order and throws IllegalArgumentException when none matches.
     * Every engine scanned must have a non-null type.
     */
    public static RecipeEngineStatus getByType(List<RecipeEngineStatus> list, String lookupType) {
        for (RecipeEngineStatus e : list) {
            if (e.type.equals(lookupType)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Engine of type '" + lookupType + "' not found");
    }

}
