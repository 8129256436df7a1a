/*
 * Holds a fixed catalogue of recipe message codes, each constant pairing a short display title
 * with a FixabilityCategory. The type implements MessageCode, so any constant can be passed
 * wherever that interface is expected. Through it, callers get the constant's own identifier as
 * the code string and the title as its readable label, and getFixability returns the category.
 * Each constant is built once when the enum class is initialised, and its two final fields never
 * change after that, so the same instance can be shared freely. Nothing here is computed at call
 * time; every answer comes straight from the arguments written beside each constant.
 */
package com.daltetra.dip.recipes.consistency;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

/**
 * The WARN_, ERR_ and INFO_ prefixes exist only in the constant names and therefore in the code
 * strings; the enum stores no separate severity field, so the prefix is the only trace of it here.
 */
public enum RecipeCodes implements MessageCode {

    /**
     * IRRELEVANT is used for this code and for WARN_SQL_QUERY; most other constants use
     * USER_CONFIG. Declaration order fixes ordinal() and the order of values(), so inserting a
     * constant in the middle shifts the ordinal of every later one, while getCode results stay the
     * same.
     */
    WARN_RECIPE_CODE_NOT_CHECKED("Code not checked", FixabilityCategory.IRRELEVANT),
    ERR_RECIPE_GENERIC_ERROR("Error in recipe", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_VALIDATION_FAILED("Validation failed", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_INCONSISTENT_RECIPE("Inconsistent recipe", FixabilityCategory.USER_CONFIG),    
    ERR_RECIPE_INCONSISTENT_PDEP("Inconsistent partition dependencies", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_INCONSISTENT_I_O("Inconsistent input/output", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_UNKNOWN_VARIABLE_SUBSTITUTION("Unknown variable substitution", FixabilityCategory.USER_CONFIG), 
    WARN_RECIPE_UNSUPPORTED_AGGREGATION("Unsupported aggregation", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_EMPTY_OUTPUT_SCHEMA("Empty output schema", FixabilityCategory.USER_CONFIG),
    /**
     * This code, the text-to-recipe code and the execution-plan code below use UNKNOWN rather than
     * USER_CONFIG, so they are not classed as a setting the user can change.
     */
    ERR_RECIPE_DATA_LINEAGE_FAILED("Failed to compute data lineage for recipe", FixabilityCategory.UNKNOWN),
    ERR_RECIPE_CREATION_FROM_TEXT_TO_RECIPE("Failed to generate a valid recipe configuration", FixabilityCategory.UNKNOWN),

    ERR_RECIPE_EXECUTION_PLAN_COMPUTATION_FAILED("Failed to compute execution plan", FixabilityCategory.UNKNOWN),
    
    /**
     * The CANNOT_CHECK_SCHEMA_CONSISTENCY family splits one situation into variants: a general
     * one, one for the recipe type, one for its settings, one that needs a built input, and one
     * for when expensive checks are disabled.
     */
    ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY("Cannot check schema consistency", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_ON_RECIPE_TYPE("Cannot check schema consistency on this recipe type", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_WITH_RECIPE_CONFIG("Cannot check schema consistency with this recipe settings", FixabilityCategory.USER_CONFIG),
    /**
     * The title itself carries the remedy, asking the user to build the input dataset first,
     * because no separate hint field exists on these codes.
     */
    ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_NEEDS_BUILD("Cannot compute output schema with an empty input dataset. Build the input dataset first.", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY_EXPENSIVE("Cannot check schema consistency: expensive checks disabled", FixabilityCategory.USER_CONFIG),
    
    /**
     * These two input-model warnings report that custom metrics or forecast quantiles changed;
     * both are tagged USER_CONFIG.
     */
    WARN_RECIPE_INPUT_MODEL_CUSTOM_METRICS_CHANGED("Custom metrics are changed", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_INPUT_TIMESERIES_MODEL_QUANTILES_CHANGED("Time series model forecast quantiles are changed", FixabilityCategory.USER_CONFIG),
    
    /**
     * The three SPARK_INDIRECT warnings share one pattern and differ only in the storage or Hive
     * interface named in the title.
     */
    WARN_RECIPE_SPARK_INDIRECT_HDFS("Dataset is not compatible with direct Spark HDFS interface", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_SPARK_INDIRECT_S3("Dataset is not compatible with direct Spark S3 interface", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_SPARK_INDIRECT_HIVE("Dataset is not compatible with direct Hive usage in Spark", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_INCOMPATIBLE_SCHEMA("Incompatible schema", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_PDEP_UPDATE_REQUIRED("Recipe partition dependencies update required", FixabilityCategory.USER_CONFIG),
    
    /**
     * The engine group separates refusing a change of engine, an engine unsuited to the setup,
     * Spark incompatibility, finding no engine at all, and an unusable Hive variant.
     */
    ERR_RECIPE_CANNOT_CHANGE_ENGINE("Cannot change engine", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_CANNOT_USE_ENGINE("Engine not compatible with setup", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_CANNOT_SPARK("Not compatible with Spark", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_CANNOT_FIND_ENGINE("No engine available", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_INVALID_HIVE_ENGINE("Hive engine variant not usable ", FixabilityCategory.USER_CONFIG),

    
    ERR_RECIPE_SQL_QUERY_INCONSISTENT_PARTITIONING("Output dataset is partitioned, but the query does not respect partitioning.", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_IMPALA_NOT_ENABLED("Impala is not enabled", FixabilityCategory.USER_CONFIG),

    /**
     * Among the five Kubernetes out-of-memory codes, only the code-recipe one uses
     * USER_CONFIG_CONTAINER_MEMORY; the training, scoring, evaluation and plugin ones use the
     * general USER_CONFIG.
     */
    ERR_RECIPE_ML_TRAINING_K8S_OOM("Out of memory for ML training recipe on Kubernetes", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_ML_SCORING_K8S_OOM("Out of memory for ML scoring recipe on Kubernetes", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_ML_EVALUATION_K8S_OOM("Out of memory for ML evaluation recipe on Kubernetes", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_CODE_K8S_OOM("Out of memory for code recipe on Kubernetes", FixabilityCategory.USER_CONFIG_CONTAINER_MEMORY),
    ERR_RECIPE_PLUGIN_K8S_OOM("Out of memory for plugin recipe on Kubernetes", FixabilityCategory.USER_CONFIG),

    
    /* VisualSQL */
    ERR_RECIPE_VISUALSQL_INVALID_FILTER("Invalid filter", FixabilityCategory.USER_CONFIG),    
    /**
     * Titles repeat across recipe families, for example Invalid computed column here, for Join,
     * Split, Pivot and the generic code, so a title alone cannot tell codes apart; the constant
     * name can.
     */
    ERR_RECIPE_VISUALSQL_INVALID_COMPUTED_COLUMN("Invalid computed column", FixabilityCategory.USER_CONFIG),

    /* Grouping */
    WARN_RECIPE_GROUPING_NO_KEY("No grouping key", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_GROUPING_NO_AGGREGATION("No aggregation", FixabilityCategory.USER_CONFIG),

    /**
     * The grouping family mixes warnings, such as no key or Min/Max on alphanumeric columns, with
     * hard errors for invalid keys, custom values, filters and ordering.
     */
    ERR_RECIPE_GROUPING_INVALID_KEY("Invalid grouping key", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_GROUPING_INVALID_CUSTOM_VALUE("Invalid custom grouping value", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_GROUPING_INVALID_CUSTOM_KEY("Invalid custom grouping key", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_GROUPING_MIN_MAX("Computing Min/Max on alphanum", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_GROUPING_DUPLICATE_OUTPUT("Duplicate output column", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_GROUPING_INVALID_FILTER("Invalid filter", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_GROUPING_MISSING_ORDERING("Missing ordering column", FixabilityCategory.USER_CONFIG),
    /**
     * Using a partitioning column as a key is reported as a warning here and in the Upsert,
     * Distinct and Pivot families as well.
     */
    WARN_RECIPE_GROUPING_PARTITION_USED_AS_KEY("Partitioning column used as grouping key", FixabilityCategory.USER_CONFIG),

    /* Extract Failed Rows */
    ERR_RECIPE_EXTRACT_FAILED_ROWS_DUPLICATE_OUTPUT("Duplicate output column", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_EXTRACT_FAILED_ROWS_INVALID_RULE_SELECTED("Invalid selected rules", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_EXTRACT_FAILED_ROWS_INCOMPATIBLE_RULE_SELECTED("Incompatible selected rules", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_EXTRACT_FAILED_ROWS_NO_RULES_SELECTED("No rules selected", FixabilityCategory.USER_CONFIG),
    /**
     * INFO_ prefix with USER_CONFIG: a selected but disabled rule is reported at the lowest prefix
     * level, yet the category still points to the user's configuration.
     */
    INFO_RECIPE_EXTRACT_FAILED_ROWS_SELECTED_RULE_IS_DISABLED("Selected rules disabled", FixabilityCategory.USER_CONFIG),

    /* Upsert */
    WARN_RECIPE_UPSERT_NO_KEY("No upsert key", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_UPSERT_INVALID_KEY("Invalid upsert key", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_UPSERT_INVALID_FILTER("Invalid filter", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_UPSERT_PARTITION_USED_AS_KEY("Partitioning column used as upsert key", FixabilityCategory.USER_CONFIG),

    /* Distinct */
    ERR_RECIPE_DISTINCT_NO_KEY("No distinct column", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_DISTINCT_PARTITION_USED_AS_KEY("Partitioning column used as distinct key", FixabilityCategory.USER_CONFIG),
    
    /* Sort */
    ERR_RECIPE_SORT_DUPLICATE_OUTPUT("Duplicate output column", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_SORT_NO_ORDER("No order column set", FixabilityCategory.USER_CONFIG),
    /**
     * The two Sort warnings tell apart an output dataset that cannot preserve order from one that
     * can but is not set to do so.
     */
    WARN_RECIPE_SORT_OUTPUT_DS_ORDER_NOT_SUPPORTED("Output dataset is not compatible with order preservation", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_SORT_OUTPUT_DS_NO_ORDER_SETTING("Output dataset is not configured to preserve order", FixabilityCategory.USER_CONFIG),

    /* Join */
    ERR_RECIPE_JOIN_INVALID_SELECTED("Invalid selected columns", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_JOIN_INVALID_COMPUTED("Invalid computed column", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_JOIN_INVALID_INPUT_COMPUTED("Invalid input computed column", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_JOIN_INVALID_JOIN("Invalid join condition", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_JOIN_INVALID_FILTER("Invalid filter", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_JOIN_EXPENSIVE("Expensive join", FixabilityCategory.USER_CONFIG),
    /**
     * This title also states the result, that the slower DSS engine will be used, since only the
     * title travels with the code.
     */
    WARN_RECIPE_JOIN_NOT_IN_DATABASE("Recipe cannot use the in-database engine. DSS engine (slow) will be used.", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_JOIN_INVALID_CHAR("Invalid character in the column name", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_JOIN_NO_SELECTED_COLUMN_IN_DATASET("No column selected in a dataset", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_JOIN_HASH_FALLBACK("Hash join will fall back to H2", FixabilityCategory.USER_CONFIG),
    /* Join Spatial */
    WARN_RECIPE_GEOJOIN_ENFORCE_POSTGIS_EXTENSION("PostGIS support is not explicitly enabled in the PostgreSQL " 
            + "connection settings.", FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),

    /* Top N */
	ERR_RECIPE_TOPN_DUPLICATE_OUTPUT("Duplicate output column", FixabilityCategory.USER_CONFIG),
	ERR_RECIPE_TOPN_INVALID_FILTER("Invalid filter", FixabilityCategory.USER_CONFIG),
	/**
	 * A negative row count is an error, while N and M both set to 0 (the next-but-one code) is
	 * only a warning.
	 */
	ERR_RECIPE_TOPN_NEGATIVE_ROW_NB("Negative row number", FixabilityCategory.USER_CONFIG),
	ERR_RECIPE_TOPN_NO_ORDER("No sorting column set", FixabilityCategory.USER_CONFIG),
	WARN_RECIPE_TOPN_ZERO_ROWS("Top N and Bottom M are set to 0", FixabilityCategory.USER_CONFIG),
	WARN_RECIPE_TOPN_PARTITION_DIM_NOT_RETRIEVED("Partition column not retrieved", FixabilityCategory.USER_CONFIG),
	WARN_RECIPE_TOPN_NO_RETRIEVED_COLS("No retrieved column selected", FixabilityCategory.USER_CONFIG),
	
	/* Extract Unstructured info */
	ERR_RECIPE_DOC_EXTRACTION_MISSING_FOLDER("Missing output folder", FixabilityCategory.USER_CONFIG),
	/**
	 * The unstructured-extraction codes cover a missing output folder, output partitioning that
	 * does not fit, and a schema change in smart mode.
	 */
	ERR_RECIPE_DOC_EXTRACTION_INCOMPATIBLE_OUTPUT_PARTITIONING("Incompatible output partitioning", FixabilityCategory.USER_CONFIG),
	WARN_RECIPE_EXTRACT_FIELDS_SCHEMA_CHANGED_IN_SMART_MODE("Extraction schema changed", FixabilityCategory.USER_CONFIG),

	/* Window */
    ERR_RECIPE_WINDOW_DUPLICATE_OUTPUT("Duplicate output column", FixabilityCategory.USER_CONFIG),
	ERR_RECIPE_WINDOW_INVALID_WINDOWS("Invalid windows", FixabilityCategory.USER_CONFIG),
	ERR_RECIPE_WINDOW_INVALID_AGGR("Invalid aggregation", FixabilityCategory.USER_CONFIG),    
	ERR_RECIPE_WINDOW_INVALID_CUSTOM_AGGR("Invalid custom aggregation", FixabilityCategory.USER_CONFIG),	
	/**
	 * The Window family repeats the Grouping check for Min/Max on alphanumeric columns under its
	 * own code, so each recipe type reports it separately.
	 */
	WARN_RECIPE_WINDOW_MIN_MAX("Computing Min/Max on alphanum", FixabilityCategory.USER_CONFIG),
	WARN_RECIPE_WINDOW_NO_AGGREGATION("No aggregation", FixabilityCategory.USER_CONFIG),
	ERR_RECIPE_WINDOW_INVALID_FILTER("Invalid filter", FixabilityCategory.USER_CONFIG),  
	
    /* Vert Stack */
    ERR_RECIPE_VSTACK_NO_COLUMN("No selected column", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_VSTACK_INVALID_COLUMN("Invalid column", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_VSTACK_INVALID_FILTER("Invalid filter", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_VSTACK_NO_OUTPUT_COLUMN("No output column", FixabilityCategory.USER_CONFIG),
    /**
     * The Stack family checks output columns for emptiness, inconsistent parameters, duplicate
     * names and mismatches as distinct codes.
     */
    ERR_RECIPE_VSTACK_INCONSISTENT_OUTPUT_COLUMNS("Inconsistent parameters for output columns",FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_VSTACK_DUPLICATE_OUTPUT_COLUMNS("Duplicate name in output columns", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_VSTACK_COLUMN_MISSMATCH("Miss match in output columns.", FixabilityCategory.USER_CONFIG),    
    /* Split */
    ERR_RECIPE_SPLIT_INVALID_VAR("Invalid variable", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_SPLIT_INVALID_SPLIT("Invalid split", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_SPLIT_INVALID_COMPUTED_COLUMNS("Invalid computed column", FixabilityCategory.USER_CONFIG),

	/**
	 * This generic computed-column code sits beside the Split and Join ones with the same title,
	 * so the name picks out which context reported it.
	 */
	ERR_RECIPE_INVALID_COMPUTED_COLUMNS("Invalid computed column", FixabilityCategory.USER_CONFIG),
	
	/* Sync */
	WARN_RECIPE_SLOW_SYNC_TO_REDSHIFT("Very slow Sync to Redshift", FixabilityCategory.USER_CONFIG),
	WARN_RECIPE_SLOW_WRITE_TO_REDSHIFT("Very slow write to Redshift", FixabilityCategory.USER_CONFIG),
	/**
	 * The Redshift codes step down from WARN_ for certainly slow sync and write to INFO_ for a
	 * possibly slow write.
	 */
	INFO_RECIPE_POSSIBLY_SLOW_WRITE_TO_REDSHIFT("Possibly very slow write to Redshift", FixabilityCategory.USER_CONFIG),

	INFO_RECIPE_POTENTIAL_FAST_PATH("Potential fast path configuration", FixabilityCategory.USER_CONFIG),
	INFO_RECIPE_IMPALA_POTENTIAL_FAST_PATH("Potential Impala fast path configuration", FixabilityCategory.USER_CONFIG),
	/**
	 * The two fast-path hints are USER_CONFIG while the absence of any fast path is UNKNOWN.
	 */
	INFO_RECIPE_NO_FAST_PATH("No fast path", FixabilityCategory.UNKNOWN),
	
        /* Pivot */    
        ERR_RECIPE_PIVOT_NO_PIVOT("No pivot defined", FixabilityCategory.USER_CONFIG),
        ERR_RECIPE_PIVOT_NO_KEY("No key defined", FixabilityCategory.USER_CONFIG),
        ERR_RECIPE_PIVOT_NO_AGG("No aggregation defined", FixabilityCategory.USER_CONFIG),
        ERR_RECIPE_PIVOT_INVALID_FILTER("Invalid prefilter", FixabilityCategory.USER_CONFIG),
        ERR_RECIPE_PIVOT_INVALID_COMPUTED("Invalid computed column", FixabilityCategory.USER_CONFIG),
        ERR_RECIPE_PIVOT_INVALID_AGGREGATE("Invalid aggregate", FixabilityCategory.USER_CONFIG),
        /**
         * This pivot error concerns one aggregate applied twice to the same column, which is
         * separate from the missing custom aggregate case two lines below.
         */
        ERR_RECIPE_PIVOT_DUPLICATE_AGGREGATE("Aggregate applied twice to the same column", FixabilityCategory.USER_CONFIG),
        ERR_RECIPE_PIVOT_UNKNOWN_COLUMN("Non-existing column", FixabilityCategory.USER_CONFIG),
        ERR_RECIPE_PIVOT_MISSING_CUSTOM_AGGREGATE("Custom aggregate not defined", FixabilityCategory.USER_CONFIG),
        WARN_RECIPE_PIVOT_PARTITION_USED_AS_ROW_IDENTIFIER("Partitioning column used as row identifier", FixabilityCategory.USER_CONFIG),

        
    ERR_RECIPE_ENGINE_NOT_SYNAPSE("Using a Synapse engine on a non Synapse database", FixabilityCategory.USER_CONFIG),

    ERR_RECIPE_SYNC_AWS_DIFFERENT_REGIONS("Redshift and S3 are in different AWS regions", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_KSQL_INCOMPATIBLE_ENDPOINT("Streaming endpoint not synchronizable to KSQL", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_KSQL_AMBIGUOUS_STATEMENT("Ambiguous association of statements to outputs", FixabilityCategory.USER_CONFIG),
    /**
     * The KSQL REST failure is tagged ADMIN_SETTINGS_CONNECTIONS, unlike the two KSQL
     * configuration errors just above it, which are USER_CONFIG.
     */
    ERR_RECIPE_KSQL_REST_ERROR("Unable to communicate with KSQL over REST", FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS),
    
    /* CSync */
    WARN_RECIPE_CSYNC_NONNATIVE_STREAMING("No native Spark Streaming reading", FixabilityCategory.UNKNOWN),
    
    // GenerateFeatures
    ERR_RECIPE_GENERATE_FEATURES_INVALID_RELATIONSHIP_PARAMS("Invalid relationships", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_GENERATE_FEATURES_SELECTED_COLUMNS_PARAMS("Invalid columns for computation", FixabilityCategory.USER_CONFIG),
    
    /**
     * A large number of generated columns is only a warning, while invalid relationships, columns
     * or output are errors.
     */
    WARN_RECIPE_GENERATE_FEATURES_MANY_COLUMNS("Large number of output columns", FixabilityCategory.USER_CONFIG),
    ERR_RECIPE_GENERATE_FEATURES_OUTPUT_PARAMS("Invalid output dataset", FixabilityCategory.USER_CONFIG),

    /* Jobs */
    ERR_ACTIVITY_DIRECTORY_SIZE_LIMIT_REACHED("Job activity directory size limit reached", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    
    WARN_SQL_QUERY("Warning raised while running SQL query", FixabilityCategory.IRRELEVANT),
    /**
     * ADMIN_SETTINGS_CODEENVS is used only here, marking an unavailable code env for the admin
     * settings category.
     */
    WARN_RECIPE_CODE_ENV_NOT_AVAILABLE("Code env not available", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),

    /* Embed in vector store */
    WARN_RECIPE_EMBED_DOCUMENTS_NEW_METADATA_FIELDS("New metadata columns", FixabilityCategory.USER_CONFIG),

    /* Warnings in List-Access */
    WARN_RECIPE_LIST_ACCESS_MANUAL_MAPPING_EMPTY_VALUES("Manual mapping row with both inputs being empty", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_LIST_ACCESS_MANUAL_MAPPING_EMPTY_DSS_GROUP("Empty manual mapping DSS group value", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_LIST_ACCESS_MANUAL_MAPPING_EMPTY_ENTRA_GROUP("Empty manual mapping Entra groups value", FixabilityCategory.USER_CONFIG),
    WARN_RECIPE_LIST_ACCESS_MANUAL_MAPPING_BAD_DSS_GROUP("Unknown DSS group name(s) in the manual mapping", FixabilityCategory.USER_CONFIG),
    /**
     * The lone semicolon closes the constant list, which Java requires because fields, a
     * constructor and methods follow; the comma before it is allowed by the language.
     */
    ;
    
    /**
     * Display label returned by getCodeTitle; being final, it is fixed from enum initialisation
     * on.
     */
    private final String title;
    /**
     * Category given by each constant's second argument and returned unchanged by getFixability.
     */
    private final FixabilityCategory fixability; 
    
    /**
     * Enum constructors are implicitly private, so this runs only once for each constant above,
     * during class initialisation, and no other code can make new codes.
     */
    RecipeCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // Enum.name() is final and returns the identifier exactly as declared, so the code string
        // cannot be altered by a toString override. Renaming a constant changes the code it
        // reports, and Enum.valueOf with that string returns the same constant.
        return name();
    }
    
    @Override
    public String getCodeTitle() {
        // Returns the stored title as given; several constants share a title, so callers cannot
        // use it to identify a code.
        return title;
    }

    public FixabilityCategory getFixability() {
        // Not marked @Override, unlike the two methods above; it just returns the category fixed
        // by the constructor.
        return fixability;
    }
}
