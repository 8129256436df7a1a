/*
 * Message codes for the mail channels, each with a title and a fixability category. getCode
 * returns the constant name, so renaming ERR_MAIL_HOST_NOT_FOUND changes the code that callers and
 * stored messages see.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Message codes of the mail channels. getCode returns the enum constant name.
 */
public enum MailCodes implements InfoMessage.MessageCode {
    ERR_MAIL_HOST_NOT_FOUND("Mail server host not set", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    MailCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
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
