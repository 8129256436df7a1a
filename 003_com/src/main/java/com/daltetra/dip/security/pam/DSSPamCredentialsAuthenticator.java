/*
 * Keeps the PAM settings used by the inherited PAM credentials check in step with the general
 * settings. They are read once when the bean is built, and read again each time a
 * general-settings-changed event is published.
 */
package com.daltetra.dip.security.pam;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSPamCredentialsAuthenticator extends PamCredentialsAuthenticator {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    @Autowired
    public DSSPamCredentialsAuthenticator(PAMService pamService, GeneralSettingsDAO gsDAO, PubSubService pubSubService) {
        super(pamService);

        // This first read means authentication has settings before any change event arrives.
        pamSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().pamSettings;

        // Reload the PAM settings whenever the general settings change
        pubSubService.subscribe("general-settings-changed",
            (DSSEvent event) -> {
                try {
                    GeneralSettingsDAO.GeneralSettings generalSettings = gsDAO.getUnsafeAutoTXN();
                    pamSettings = generalSettings.pamSettings;
                } catch (IOException e) {
                    // If the reload fails, the previous PAM settings stay in force and the error
                    // is only logged.
                    logger.error("Could not reload modified general settings", e);
                }
            });
    }

}
