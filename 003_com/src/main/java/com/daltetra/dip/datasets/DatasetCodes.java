/*
 * Defines the fixed catalogue of dataset-related message codes, each pairing a short
 * human-readable title with a fixability category from InfoMessage. A caller picks a constant and
 * reads it back through the three MessageCode methods. The code string comes from the constant's
 * own name, while the title and category are the values given in its declaration. Each constant
 * holds only two final fields set once at construction, so nothing here changes after the class is
 * loaded.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

/**
 * The ERR_ and WARN_ prefixes are part of each constant's name and therefore of the string getCode
 * returns. The enum itself attaches no behaviour to them.
 */
public enum DatasetCodes implements MessageCode {
    ERR_DATASET_INVALID_NAME("Invalid dataset name", FixabilityCategory.USER_CONFIG_DATASET),
    ERR_DATASET_INVALID_CONFIG("Invalid dataset configuration", FixabilityCategory.USER_CONFIG_DATASET),
    ERR_DATASET_PARTITION_EMPTY("Input partition is empty", FixabilityCategory.USER_CONFIG_OR_BUILD),
    ERR_DATASET_DANGEROUS_PARTITIONING("Dangerous partition dependency", FixabilityCategory.USER_CONFIG),
    /**
     * Differs from the entry above only in name and title. Both carry USER_CONFIG, so a caller
     * that must tell them apart has to compare codes, not fixability.
     */
    ERR_DATASET_DANGEROUS_PARTITIONING_ACTIONABLE("Dangerous partition dependency, can be fixed automatically", FixabilityCategory.USER_CONFIG),

    ERR_DATASET_WRITE_IN_NON_WRITABLE_CONNECTION("Dataset is a target in Flow but is in a non-writable connection", FixabilityCategory.USER_CONFIG_DATASET),

    WARN_DATASET_USED_FOR_HIVE_BAD_CSV_FORMAT("Dataset used by a Hive recipe has incompatible format parameters", FixabilityCategory.USER_CONFIG_DATASET),

    ERR_DATASET_SCHEMA_TO_DATA_MISMATCH("Mismatch between dataset schema and data", FixabilityCategory.USER_CONFIG),
    ERR_DATASET_SCHEMA_CONSISTENCY_CHECK_FAILED("Failed to check consistency between schema and data", FixabilityCategory.UNKNOWN),

    ERR_DATASET_INVALID_FORMAT_CONFIG("Invalid format configuration", FixabilityCategory.USER_CONFIG_DATASET),

    ERR_DATASET_CANNOT_PARTITION_DATABASE_TABLE("Database table cannot be partitioned", FixabilityCategory.USER_CONFIG_DATASET),
    ERR_DATASET_HIVE_INCOMPATIBLE_SCHEMA("Dataset schema not compatible with Hive", FixabilityCategory.USER_CONFIG_DATASET),    

    WARN_DATASET_UNSAFE_NAME("Chosen dataset name may cause issues", FixabilityCategory.USER_CONFIG_DATASET),
    /**
     * Has exactly the same title as WARN_DATASET_UNSAFE_NAME, so the title alone cannot separate
     * the two; getCode can.
     */
    WARN_DATASET_MANAGED_UNSAFE_NAME("Chosen dataset name may cause issues", FixabilityCategory.USER_CONFIG_DATASET),
    WARN_DATASET_DELETION_INTERNAL_ERROR("Internal error while clearing or deleting dataset", FixabilityCategory.UNKNOWN),
    ERR_DATASET_DELETION_HIVE_FAILED("Failed dropping Hive table for dataset", FixabilityCategory.UNKNOWN),
    ERR_DATASET_DELETION_DATA_FAILED("Failed clearing data for dataset", FixabilityCategory.UNKNOWN),
    
    ERR_DATASET_ACTION_NOT_SUPPORTED("Action not supported", FixabilityCategory.UNKNOWN),
    ERR_DATASET_GENERIC_ERROR("Dataset error", FixabilityCategory.UNKNOWN),
    
    ERR_DATASET_INVALID_PARTITIONING_CONFIG("Invalid partitioning", FixabilityCategory.USER_CONFIG_DATASET),
    
    ERR_DATASET_INVALID_METRIC_IDENTIFIER("Invalid or outdated metric identifier", FixabilityCategory.IRRELEVANT), 
    
    WARN_DATASET_MYSQL_SCHEMA_TOO_LARGE("MySQL table schema may be too large", FixabilityCategory.USER_CONFIG),
    WARN_DATASET_TERADATA_SCHEMA_TOO_LARGE("Teradata table schema may be too large", FixabilityCategory.USER_CONFIG),
    WARN_DATASET_NETEZZA_SCHEMA_TOO_LARGE("Netezza table schema may be too large", FixabilityCategory.USER_CONFIG),
    WARN_DATASET_YELLOWBRICK_SCHEMA_TOO_LARGE("Yellowbrick table schema may be too large", FixabilityCategory.USER_CONFIG),
    WARN_SQL_TABLE_NAME_CONFLICTS_WITH_OTHER_DATASET("Table used by another dataset", FixabilityCategory.USER_CONFIG_DATASET),
    WARN_FS_PATH_CONFLICTS_WITH_OTHER_DATASET("File path used by another dataset", FixabilityCategory.USER_CONFIG_DATASET),

    /**
     * Unlike its neighbours this name has no DATASET segment, and getCode returns it exactly as
     * written.
     */
    ERR_MISSING_SCHEMA("Missing dataset connection schema", FixabilityCategory.USER_CONFIG_DATASET),
    
    ERR_DATASET_TRUNCATED_COMPRESSED_DATA("Truncated or invalid compressed data", FixabilityCategory.DATA),
    ERR_DATASET_CSV_UNTERMINATED_QUOTE("Unterminated quoted field at the end of the file", FixabilityCategory.USER_CONFIG_DATASET),
    ERR_DATASET_CSV_ROW_TOO_LARGE("CSV row too large", FixabilityCategory.USER_CONFIG_DATASET),
    ERR_DATASET_INVALID_JSON("Invalid JSON data", FixabilityCategory.DATA),
    ERR_DATASET_INVALID_TYPE("Invalid dataset type", FixabilityCategory.USER_CONFIG_DATASET);
    
    /**
     * Both fields are assigned only in the constructor, so a constant's title and category are
     * fixed for its lifetime.
     */
    private final String title;
    private final InfoMessage.FixabilityCategory fixability;
    
    private DatasetCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }
    /**
     * Returns name(), so renaming a constant changes the code string that callers see and may have
     * stored or compared.
     */
    public String getCode() {
        return name();
    }
    public String getCodeTitle() {
        return title;
    }
    /**
     * Returns the category from the declaration, for example DATA for ERR_DATASET_INVALID_JSON.
     */
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
