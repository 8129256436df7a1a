/*
 * Lists project-related message codes, each pairing a readable title with a fixability category
 * and served through the InfoMessage.MessageCode methods.
 */
package com.daltetra.dip.projects;

import com.daltetra.dip.coremodel.InfoMessage;

public enum ProjectCodes implements InfoMessage.MessageCode {
    ERR_PROJECT_INVALID_ARCHIVE("Invalid project archive", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_PROJECT_INVALID_PROJECT_KEY("Invalid project key", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_PROJECT_INVALID_FOLDER_NAME("Invalid folder name", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_PROJECT_CANNOT_DELETE("Cannot delete project", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_PROJECT_UNKNOWN_PROJECT_KEY("Unknown project key", InfoMessage.FixabilityCategory.USER_CONFIG),
    /**
     * The lone semicolon ends the constant list, so a new constant can be added with a trailing
     * comma.
     */
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    private ProjectCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    public String getCode() {
        // Uses name(), so renaming a constant changes the code it reports, for example
        // "ERR_PROJECT_CANNOT_DELETE".
        return name();
    }

    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
