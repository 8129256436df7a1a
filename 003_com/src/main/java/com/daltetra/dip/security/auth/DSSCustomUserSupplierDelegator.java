/*
 * Mirrors the authenticator delegator for user supply: the inherited customAuthSettings is copied
 * once at construction and then replaced with a fresh read each time a "general-settings-changed"
 * message is delivered.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.custom.CustomUserSupplierDelegator;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSCustomUserSupplierDelegator extends CustomUserSupplierDelegator {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth");


    @Autowired
    public DSSCustomUserSupplierDelegator(GeneralSettingsDAO generalSettingsDao, PubSubService pubSubService) {
        // Read through ApplicationConfigurator at startup; the injected DAO serves only the later
        // reloads.
        customAuthSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().customAuthSettings;
        pubSubService.subscribe("general-settings-changed", (DSSEvent event) -> {
            GeneralSettingsChangedEvent evt = (GeneralSettingsChangedEvent)event;
            try {
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();
                customAuthSettings = generalSettings.customAuthSettings;
            } catch (IOException e) {
                // An IOException is only logged, leaving the previously loaded settings in the
                // field until the next successful reload.
                logger.error("Could not reload modified general settings", e);
            }
        });
    }
}
