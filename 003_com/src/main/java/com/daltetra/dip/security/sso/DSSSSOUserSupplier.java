/*
 * Keeps the SSO settings that the SSOUserSupplier base class works from in step with the general
 * settings. It reads them once at construction and replaces the ssoSettings reference on each
 * "general-settings-changed" event. If a reload fails, the error is logged and the previous
 * settings remain.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSSSOUserSupplier extends SSOUserSupplier {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    @Autowired
    public DSSSSOUserSupplier(GeneralSettingsDAO gsDAO, PubSubService pubSubService) {
        // The initial read goes through ApplicationConfigurator, while refreshes use the injected
        // DAO.
        this.ssoSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().ssoSettings;

        pubSubService.subscribe("general-settings-changed", evt -> {
            try {
                GeneralSettingsDAO.GeneralSettings generalSettings = gsDAO.getUnsafeAutoTXN();
                this.ssoSettings = generalSettings.ssoSettings;
            } catch (IOException e) {
                logger.error("Could not reload modified general settings", e);
            }
        });
    }
}
