/*
 * Message codes of the data catalog, each constant carrying a title and the category of who can
 * fix the problem it reports.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Message codes for the data catalog.
 */
public enum CatalogCodes implements InfoMessage.MessageCode {
    WARN_CATALOG_DISABLED("Catalog indexing is disabled", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION),
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    private CatalogCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's name, so renaming a constant changes the code that its
        // messages carry.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
