/*
 * Message codes for problems found while exporting a project, each holding a display title and a
 * fixability category, with the constant's name as its code string.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.coremodel.InfoMessage;

public enum ProjectImportExportCodes implements InfoMessage.MessageCode {
    ERR_MISSING_CONNECTION_WHEN_EXPORTING("Missing connection", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    ERR_MISSING_CODE_ENV_WHEN_EXPORTING("Missing code environment", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    ERR_MISSING_CONTAINER_EXEC_WHEN_EXPORTING("Missing containerized execution config", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    ProjectImportExportCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant name, for example ERR_MISSING_CODE_ENV_WHEN_EXPORTING, so
        // renaming a constant changes its code.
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
