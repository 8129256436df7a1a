/*
 * Signals that the admin alert banner changed, carrying the new banner value from
 * GeneralSettingsDAO as a public final field for receivers.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.dao.GeneralSettingsDAO;

public class AdminMessageBannerChangedEvent extends BackendEvent {
    public static final String NAME = "admin-message-banner-changed";

    public final GeneralSettingsDAO.AlertBanner alertBanner;

    public AdminMessageBannerChangedEvent(GeneralSettingsDAO.AlertBanner alertBanner) {
        this.alertBanner = alertBanner;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
