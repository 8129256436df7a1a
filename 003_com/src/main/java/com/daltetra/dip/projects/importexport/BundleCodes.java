/*
 * Defines the message codes raised while preloading, activating and exporting project bundles.
 * Each constant carries a short human-readable title and a fixability category, and exposes both
 * through the InfoMessage.MessageCode contract. Because getCode returns the constant's own name,
 * the identifier is the code string that consumers see.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Renaming or removing a constant changes the code string that getCode reports, so anything that
 * matches on those strings would no longer find it.
 */
public enum BundleCodes implements InfoMessage.MessageCode {
    /**
     * The ERR_, WARN_ and INFO_ prefixes are only part of each name; no field in this enum records
     * a severity.
     */
    ERR_BUNDLE_ACTIVATE_MISSING_CONNECTION("Missing connection", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    ERR_BUNDLE_ACTIVATE_BAD_CONNECTION_TYPE("Wrong connection type", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    ERR_BUNDLE_ACTIVATE_BAD_CONNECTION_PERMISSIONS("Connection not usable", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),

    /**
     * Every load-failure warning in this group uses the UNKNOWN category, since the cause of the
     * failure is not classified here.
     */
    WARN_BUNDLE_ACTIVATE_DATASET_LOAD_FAILED("Failed loading data for a dataset", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_DATASET_RESOURCES_LOAD_FAILED("Failed loading resources for a dataset", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_SAVED_MODEL_LOAD_FAILED("Failed loading data for a saved model", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_MODEL_EVALUATION_STORE_LOAD_FAILED("Failed loading data for a model evaluation store", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_MANAGED_FOLDER_LOAD_FAILED("Failed loading data for a managed folder", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_CODE_STUDIO_LOAD_FAILED("Failed loading data for a Code Studio", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_LABELING_TASK_LOAD_FAILED("Failed loading data for a labeling task", InfoMessage.FixabilityCategory.UNKNOWN),

    /**
     * The NO_DATA warnings, the external-dataset warning and the not-emptied warning all use the
     * UNKNOWN category.
     */
    WARN_BUNDLE_ACTIVATE_DATASET_NO_DATA("No data for bundled dataset", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_DATASET_EXTERNAL("An external dataset is used for bundled data", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_DATASET_NOT_EMPTIED("Cannot empty dataset before inserting bundled data", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_SAVED_MODEL_NO_DATA("No data for bundled saved model", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_MODEL_EVALUATION_STORE_NO_DATA("No data for bundled model evaluation store", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_MANAGED_FOLDER_NO_DATA("No data for bundled managed folder", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_CODE_STUDIO_NO_DATA("No data for bundled Code Studio", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_SAVED_MODEL_NO_ACTIVE_VERSION("No valid active version of a bundled saved model", InfoMessage.FixabilityCategory.UNKNOWN),

    /**
     * A missing code env or container configuration is UNKNOWN, while one that exists but is not
     * usable is USER_CONFIG_OR_ADMIN.
     */
    ERR_BUNDLE_ACTIVATE_MISSING_CODE_ENV("Missing code env", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_BUNDLE_ACTIVATE_CODE_ENV_NOT_USABLE("Code env not usable", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    ERR_BUNDLE_ACTIVATE_MISSING_CONTAINER_EXEC_CONFIG("Missing container execution config", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_BUNDLE_ACTIVATE_CONTAINER_EXEC_CONFIG_NOT_USABLE("Container execution config not usable", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    ERR_BUNDLE_ACTIVATE_CONTAINER_EXEC_INCOMPATIBLE_WORKLOAD_TYPE("Incompatible workload type", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),

    ERR_BUNDLE_ACTIVATE_CONNECTION_NOT_WRITABLE("Connection is not writable", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),

    WARN_BUNDLE_ACTIVATE_MEANING_CHANGED("Meaning will be overwritten", InfoMessage.FixabilityCategory.UNKNOWN),

    /**
     * Missing plugins, plugin version mismatches and missing templates are filed under
     * ADMIN_SETTINGS_MISC.
     */
    WARN_BUNDLE_ACTIVATE_MISSING_PLUGIN("Missing plugin", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    WARN_BUNDLE_ACTIVATE_PLUGIN_VERSION_MISMATCH("Plugin version mismatch", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    WARN_BUNDLE_ACTIVATE_MISSING_CODE_STUDIO_TEMPLATE("Missing Code Studio template", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    WARN_BUNDLE_ACTIVATE_BUNDLE_FROM_PREVIOUS_VERSION("Bundle exported from previous DSS version", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_INFRA_CONFIGURATION("Issue with infrastructure configuration", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_FAILED_CONNECTION_REMAPPING("Failed remapping connection", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_ACTIVATE_FAILED_CONTAINER_EXEC_CONFIG_REMAPPING("Failed remapping container exec", InfoMessage.FixabilityCategory.UNKNOWN),
    /**
     * From here on the codes belong to the export side, covering per-object data export failures,
     * all in the UNKNOWN category.
     */
    WARN_BUNDLE_EXPORT_DATASET_EXPORT_FAILED("Failed exporting data for a dataset", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_EXPORT_SAVED_MODEL_EXPORT_FAILED("Failed exporting data for a saved model", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_EXPORT_MODEL_EVALUATION_STORE_EXPORT_FAILED("Failed exporting data for a model evaluation store", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_EXPORT_LABELING_TASK_EXPORT_FAILED("Failed exporting data for a labeling task", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_EXPORT_MANAGED_FOLDER_EXPORT_FAILED("Failed exporting data for a managed folder", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_EXPORT_CODE_STUDIO_EXPORT_FAILED("Failed exporting data for a Code Studio", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_EXPORT_RETRIEVABLE_KNOWLEDGE_EXPORT_FAILED("Failed exporting data for a Knowledge Bank", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_BUNDLE_EXPORT_PROMPT_STUDIOS_HISTORIES_FAILED("Failed exporting data for a Prompt Studio History", InfoMessage.FixabilityCategory.UNKNOWN),

    /**
     * Of the two preload codes, the container one is a warning and the code-environment one is an
     * error, but both use ADMIN_SETTINGS_MISC.
     */
    WARN_BUNDLE_PRELOAD_NO_MATCHING_CONTAINER_CONFIG("No matching container configuration", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV("No code environment matching prerequisites", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),

    INFO_BUNDLE_RESTRICTED_EXPORT_CAPABILITIES("Restricted export capabilities", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    /**
     * This last constant ends the list with the semicolon, so new constants go before it.
     */
    WARN_BUNDLE_PYTHON_VERSION_DEPRECATED("Deprecated Python version", InfoMessage.FixabilityCategory.UNKNOWN);

    /**
     * The title is returned unchanged by getCodeTitle.
     */
    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    /**
     * Enum constructors are implicitly private, so these two values are fixed per constant and
     * cannot change afterwards.
     */
    BundleCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // name() returns the declared identifier exactly, for example
        // "ERR_BUNDLE_ACTIVATE_MISSING_CONNECTION".
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    /**
     * Returns the category given to this constant at construction.
     */
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
