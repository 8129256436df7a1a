/*
 * Defines the error codes reported when a PDF summary export fails. Each constant carries a title
 * and a fixability category, which tells the reader who is expected to resolve the error.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.coremodel.InfoMessage;

public enum CoaskSummaryCodes implements InfoMessage.MessageCode {
    ERR_COASK_SUMMARY_INSTALL_ISSUE(
            "The Cobuild Insights PDF summary export installation is incomplete or invalid",
            InfoMessage.FixabilityCategory.ADMIN_INSTALLATION
    ),
    ERR_COASK_SUMMARY_PDF_RENDERING_FAILED(
            "The Cobuild Insights PDF renderer failed",
            InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING
    ),
    ERR_COASK_SUMMARY_PDF_NOT_CREATED(
            "The Cobuild Insights PDF renderer did not create a document",
            InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING
    );

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    /**
     * Titles are fixed here, one per constant, and getCodeTitle returns them unchanged.
     */
    CoaskSummaryCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's own name, so renaming a constant changes the code that
        // callers see.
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
