/*
 * Lists kernel error codes as InfoMessage message codes, each constant pairing a title with a
 * fixability category.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.coremodel.InfoMessage;

public enum KernelErrorCodes implements InfoMessage.MessageCode {
    ERR_COMPUTE_KERNEL_FAILURE("Unexpected kernel failure", InfoMessage.FixabilityCategory.UNKNOWN),
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    private KernelErrorCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's own name, so it reads ERR_COMPUTE_KERNEL_FAILURE.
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
