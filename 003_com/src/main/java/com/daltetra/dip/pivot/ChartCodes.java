/*
 * Message codes for chart errors, each pairing a user-facing title with the fixability category
 * that says who can resolve it.
 */
package com.daltetra.dip.pivot;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Plugs into InfoMessage as a code source, so each constant can be raised as an info message with
 * its title and fixability.
 */
public enum ChartCodes implements InfoMessage.MessageCode {
    ERR_EXCEL_EXPORT_NOT_SUPPORTED_WITH_JAVA7("Excel export requires DSS to run on Java 8 or above", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION),
    ERR_SNOWFLAKE_ENGINE_REQUIRE_DATABASE("Snowflake in-database engine requires a non-empty Database to be set for this connection.", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION),
    ;

    private final String title;

    private final InfoMessage.FixabilityCategory fixability;

    ChartCodes(String title, InfoMessage.FixabilityCategory fixability) {

        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's name, so renaming a constant changes the code that
        // message consumers see.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return this.title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }


}
