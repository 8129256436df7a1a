/*
 * Each constant pairs a human-readable title with a fixability category, both set at construction
 * and returned through the InfoMessage.MessageCode methods; the code string is the constant's own
 * name.
 */
package com.daltetra.dip.transactions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;

/**
 * Error codes of the transactions layer.
 */
public enum TransactionCodes implements InfoMessage.MessageCode {
    ERR_TRANSACTION_FAILED_ENOSPC       ("Transaction failed: no space left on device", FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_TRANSACTION_GIT_COMMIT_FAILED   ("Changes could not be committed to Git", FixabilityCategory.IRRELEVANT);

    private final String title;
    private final FixabilityCategory fixability;

    TransactionCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is name(), so renaming a constant changes the code string that callers receive.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return this.title;
    }

    @Override
    public FixabilityCategory getFixability() {
        return this.fixability;
    }
}
