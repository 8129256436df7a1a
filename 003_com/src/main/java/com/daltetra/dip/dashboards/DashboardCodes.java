/*
 * Defines message codes for dashboard export failures when the server cannot start a Chromium
 * browser, each pairing a display title with a fixability category.
 */
package com.daltetra.dip.dashboards;

import com.daltetra.dip.coremodel.InfoMessage;

public enum DashboardCodes implements InfoMessage.MessageCode {
    ERR_DASHBOARD_EXPORT_SAND_BOXING_ERROR("Cannot start Chromium Web browser in sandboxed mode on server", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION),
    ERR_DASHBOARD_EXPORT_BROWSER_CREATION_ERROR("Cannot start Chromium Web browser on server", InfoMessage.FixabilityCategory.ADMIN_INSTALLATION)
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    DashboardCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant's own name, so renaming a constant changes the code string
        // callers see.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
