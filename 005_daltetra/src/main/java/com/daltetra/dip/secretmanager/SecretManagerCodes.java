/*
 * Message codes for secret manager errors; each constant carries a title and a fixability
 * category.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.coremodel.InfoMessage;

public enum SecretManagerCodes implements InfoMessage.MessageCode {
    ERR_SECRET_MANAGER_VAULT_STILL_REFERENCED("Vault is still referenced by secrets", InfoMessage.FixabilityCategory.USER_CONFIG);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    SecretManagerCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's own name, for example
        // ERR_SECRET_MANAGER_VAULT_STILL_REFERENCED.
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
