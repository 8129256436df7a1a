/*
 * Supplies message codes for errors in operations on taggable objects, each pairing a short title
 * with a fixability category through the InfoMessage.MessageCode interface.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.InfoMessage;

public enum TaggableObjectCodes implements InfoMessage.MessageCode {
    ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE("Operation not available", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_OBJECT_UNEXPECTED_ERROR("Unexpected error", InfoMessage.FixabilityCategory.IRRELEVANT),
    ERR_OBJECT_UNSHARE_ERROR("Unable to unshare objects", InfoMessage.FixabilityCategory.IRRELEVANT),
    /**
     * The lone semicolon ends the constant list, so new constants can be added above it without
     * editing the previous line.
     */
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;
    
    private TaggableObjectCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }
    
    @Override
    public String getCode() {
        // The code is the constant's own name, so renaming a constant changes the code string
        // callers receive.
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
