package com.daltetra.gh.core.models.security;

/**
 * Tells UsersContainerValidationService, for each kind of users container reference (roles,
 * users, groups, global API keys), what to do with references to objects that do not exist.
 */
public class UsersContainersValidationConfig {
    public enum ValidationBehavior {
        /** Every reference must exist: a missing one fails the validation. */
        ALL,
        /** Missing references are handed back to be dropped; existing ones are kept. */
        EXISTING,
        /** Nothing is checked and every given reference is handed back to be dropped. */
        NONE
    }

    public ValidationBehavior forRoles;
    public ValidationBehavior forUsers;
    public ValidationBehavior forGroups;
    public ValidationBehavior forApiKeys;

    public static UsersContainersValidationConfig build(ValidationBehavior forRoles, ValidationBehavior forUsers,
                                                        ValidationBehavior forGroups, ValidationBehavior forApiKeys) {
        UsersContainersValidationConfig config = new UsersContainersValidationConfig();
        config.forRoles = forRoles;
        config.forUsers = forUsers;
        config.forGroups = forGroups;
        config.forApiKeys = forApiKeys;
        return config;
    }

    public static UsersContainersValidationConfig buildValidateAll() {
        return build(ValidationBehavior.ALL, ValidationBehavior.ALL, ValidationBehavior.ALL, ValidationBehavior.ALL);
    }
}
