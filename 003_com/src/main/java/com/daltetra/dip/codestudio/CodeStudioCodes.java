/*
 * Defines the message codes for Code Studio operations, each pairing a short human-readable title
 * with a fixability category that says which kind of setting can resolve the problem. getCode
 * returns the constant's own name, so the enum identifier itself is the code string.
 */
package com.daltetra.dip.codestudio;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Constants are grouped as informational ones, then errors, and the trailing semicolon on its own
 * line lets a new constant be appended without touching the previous line.
 */
public enum CodeStudioCodes implements InfoMessage.MessageCode {
    // INFO/WARN
    INFO_CODE_STUDIO_TEMPLATE_MIGRATED_ON_IMPORT("Template import info", InfoMessage.FixabilityCategory.USER_CONFIG),

    // Errors
    ERR_CODE_STUDIO_INVALID_TEMPLATE_PROPERTY_CHANGE("Code Studio template property cannot be changed", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_CODE_STUDIO_UNKNOWN_TEMPLATE_TYPE("Code Studio template type is not registered", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS),
    ERR_CODE_STUDIO_INCOMPLETE_TEMPLATE_CONFIG("Code Studio template config is incomplete", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_CODE_STUDIO_INVALID_TEMPLATE_CONFIG("Invalid configuration", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_CODE_STUDIO_CONTAINER_IMAGE_BUILD_FAILED("Failed to build Code Studio image", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_CODE_STUDIO_CONTAINER_IMAGE_DELETE_FAILED("Failed to delete Code Studio image", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_CODE_STUDIO_TEMPLATE_DELETE_FAILED("Failed to delete Code Studio template", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_CODE_STUDIO_DELETE_FAILED("Failed to delete Code Studio", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_CODE_STUDIO_START("Failed to start Code Studio", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_CODE_STUDIO_INCOMPLETE_IMPORT_CONFIG("Missing import settings", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_CODE_STUDIO_IMPORT("Import failure", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_CODE_STUDIO_CREATE("Creation failure", InfoMessage.FixabilityCategory.UNKNOWN)

    ;

    /**
     * Title and fixability are set once per constant in the constructor and never change.
     */
    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    CodeStudioCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // Because the code is name(), renaming a constant changes the code string that any stored
        // or compared message carries.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
