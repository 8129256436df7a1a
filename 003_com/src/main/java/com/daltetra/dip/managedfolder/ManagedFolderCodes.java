/*
 * Message codes for managed folder failures, each carrying a readable title and a fixability
 * category. The code string is the constant's name, so ERR_FOLDER_CLEAR_FAILED is reported as
 * "ERR_FOLDER_CLEAR_FAILED" with title "Failed to clear folder".
 */
package com.daltetra.dip.managedfolder;

import com.daltetra.dip.coremodel.InfoMessage;

public enum ManagedFolderCodes implements InfoMessage.MessageCode {
    ERR_FOLDER_INVALID_CONFIG("Invalid folder configuration", InfoMessage.FixabilityCategory.USER_CONFIG_FOLDER),
    ERR_FOLDER_INVALID_PARTITIONING_CONFIG("Invalid partitioning", InfoMessage.FixabilityCategory.USER_CONFIG_FOLDER),
    WARN_FOLDER_CONNECTION_TYPE_ERROR("Invalid connection or folder type", InfoMessage.FixabilityCategory.UNKNOWN),

    ERR_FOLDER_CLEAR_FAILED("Failed to clear folder", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_FOLDER_DELETION_INTERNAL_ERROR("Internal error while clearing or deleting folder", InfoMessage.FixabilityCategory.UNKNOWN),
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;
    private ManagedFolderCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // Comes from name(), so renaming a constant changes the code that callers see.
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
