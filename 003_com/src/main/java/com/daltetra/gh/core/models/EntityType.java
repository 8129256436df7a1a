/*
 * Lists every kind of governed entity and pairs each kind with a human-readable label. The nested
 * Constants class repeats each name as a compile-time string constant, because an enum's name() is
 * not a constant expression. The constructor ties the two together: any constant whose name
 * differs from its string makes class initialization fail, so adding a kind means adding a
 * matching string in Constants too.
 */
package com.daltetra.gh.core.models;

public enum EntityType {

    /**
     * ALL is a regular member with its own label, so code iterating over values() includes it
     * alongside the concrete kinds.
     */
    ALL(Constants.ALL,"All item types"),
    BLUEPRINT(Constants.BLUEPRINT,"Blueprint"),
    BLUEPRINT_VERSION(Constants.BLUEPRINT_VERSION,"Blueprint Version"),
    BLUEPRINT_VERSION_TRACE(Constants.BLUEPRINT_VERSION_TRACE,"Blueprint Version Trace"),
    SIGNOFF_CONFIGURATION(Constants.SIGNOFF_CONFIGURATION, "Sign-off Configuration"),
    ARTIFACT(Constants.ARTIFACT,"Artifact"),
    SIGNOFF(Constants.SIGNOFF,"Sign-off"),
    ARTIFACT_SIGNOFFS(Constants.ARTIFACT_SIGNOFFS, "Artifact Sign-offs"),
    BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS(Constants.BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS, "Blueprint Version Sign-off Configurations"),
    SUBSCRIPTION(Constants.SUBSCRIPTION, "Subscription"),
    UPLOADED_FILE(Constants.UPLOADED_FILE, "Uploaded File"),
    UPLOADED_FILE_RELATIONSHIP(Constants.UPLOADED_FILE_RELATIONSHIP,"Uploaded File relationship"),
    REFERENCE_RELATIONSHIP(Constants.REFERENCE_RELATIONSHIP, "Reference relationship"),
    TIME_SERIES_RELATIONSHIP(Constants.TIME_SERIES_RELATIONSHIP, "Time Series relationship"),
    USER_MAPPING(Constants.USER_MAPPING, "User mapping"),
    GROUP_MAPPING(Constants.GROUP_MAPPING, "Group mapping"),
    GLOBAL_API_KEY_MAPPING(Constants.GLOBAL_API_KEY_MAPPING, "Global API Key mapping"),
    ROLE(Constants.ROLE, "Role"),
    BLUEPRINT_ROLE_ASSIGNMENTS(Constants.BLUEPRINT_ROLE_ASSIGNMENTS, "Blueprint Role Assignments"),
    ARTIFACT_ROLE_ASSIGNMENTS(Constants.ARTIFACT_ROLE_ASSIGNMENTS, "Artifact Role Assignments"),
    BLUEPRINT_PERMISSIONS(Constants.BLUEPRINT_PERMISSIONS, "Blueprint Permissions"),
    CUSTOM_PAGE(Constants.CUSTOM_PAGE,"Custom Page"),
    GOVERN_CONFIGURATION(Constants.GOVERN_CONFIGURATION,"Govern Configuration"),
    TIME_SERIES(Constants.TIME_SERIES, "Time Series"),
    TIME_SERIES_HEAD(Constants.TIME_SERIES_HEAD, "Time Series Head"),
    /**
     * The label here differs from the constant name, so use entityName, not name(), for display.
     */
    BLUEPRINT_VERSION_MIGRATION_PATH(Constants.BLUEPRINT_VERSION_MIGRATION_PATH, "Template Update"),
    AUTO_GOVERN_CONFIGURATION(Constants.AUTO_GOVERN_CONFIGURATION, "AutoGovern Configuration"),
    USER_CONFIGURATION(Constants.USER_CONFIGURATION, "User Configuration"),
    ACTION(Constants.ACTION, "Action"),
    PLUGIN_INSTALL_SCRIPT_RUN(Constants.PLUGIN_INSTALL_SCRIPT_RUN, "Plugin install script run"),
    ;

    /**
     * Each value must equal its field name exactly, because the enum constructor checks this.
     */
    public static class Constants {
        public static final String ALL = "ALL";
        public static final String BLUEPRINT = "BLUEPRINT";
        public static final String BLUEPRINT_VERSION = "BLUEPRINT_VERSION";
        public static final String BLUEPRINT_VERSION_TRACE = "BLUEPRINT_VERSION_TRACE";
        public static final String SIGNOFF_CONFIGURATION = "SIGNOFF_CONFIGURATION";
        public static final String ARTIFACT = "ARTIFACT";
        public static final String SIGNOFF = "SIGNOFF";
        public static final String ARTIFACT_SIGNOFFS = "ARTIFACT_SIGNOFFS";
        public static final String BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS = "BLUEPRINT_VERSION_SIGNOFF_CONFIGURATIONS";
        public static final String SUBSCRIPTION = "SUBSCRIPTION";
        public static final String UPLOADED_FILE = "UPLOADED_FILE";
        public static final String UPLOADED_FILE_RELATIONSHIP = "UPLOADED_FILE_RELATIONSHIP";
        public static final String REFERENCE_RELATIONSHIP = "REFERENCE_RELATIONSHIP";
        public static final String TIME_SERIES_RELATIONSHIP = "TIME_SERIES_RELATIONSHIP";
        public static final String USER_MAPPING = "USER_MAPPING";
        public static final String GROUP_MAPPING = "GROUP_MAPPING";
        public static final String GLOBAL_API_KEY_MAPPING = "GLOBAL_API_KEY_MAPPING";
        public static final String ROLE = "ROLE";
        public static final String BLUEPRINT_ROLE_ASSIGNMENTS = "BLUEPRINT_ROLE_ASSIGNMENTS";
        public static final String ARTIFACT_ROLE_ASSIGNMENTS = "ARTIFACT_ROLE_ASSIGNMENTS";
        public static final String BLUEPRINT_PERMISSIONS = "BLUEPRINT_PERMISSIONS";
        public static final String CUSTOM_PAGE = "CUSTOM_PAGE";
        public static final String GOVERN_CONFIGURATION = "GOVERN_CONFIGURATION";
        public static final String TIME_SERIES = "TIME_SERIES";
        public static final String TIME_SERIES_HEAD = "TIME_SERIES_HEAD";
        public static final String BLUEPRINT_VERSION_MIGRATION_PATH = "BLUEPRINT_VERSION_MIGRATION_PATH";
        public static final String AUTO_GOVERN_CONFIGURATION = "AUTO_GOVERN_CONFIGURATION";
        public static final String USER_CONFIGURATION = "USER_CONFIGURATION";
        public static final String ACTION = "ACTION";
        public static final String PLUGIN_INSTALL_SCRIPT_RUN = "PLUGIN_INSTALL_SCRIPT_RUN";
    }

    /**
     * Display label only; identity comparisons should rely on the enum constant or its name.
     */
    public final String entityName;

    EntityType(String value, String entityName) {
        // Throwing here happens during enum class initialization, so a mismatch makes the whole
        // enum unusable rather than just one member.
        if(!this.name().equals(value)) { // the constant name must stay equal to its value
            throw new IllegalArgumentException();
        }
        this.entityName = entityName;
    }
}
