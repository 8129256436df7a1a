/*
 * Extends UserAuthenticationService with two values drawn from the general settings:
 * authSyncSettings and isEmailSafe are set in the constructor and refreshed whenever a
 * "general-settings-changed" message arrives. All other collaborators are forwarded to the
 * superclass unchanged, and gsDAO is kept for the reloads.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSUserAuthenticationService extends UserAuthenticationService {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    private final GeneralSettingsDAO generalSettingsDao;


    @Autowired
    public DSSUserAuthenticationService(
            AuditTrailService auditTrailService,
            DkuUsersService usersService,
            TransactionService transactionService,
            List<UserCredentialsAuthenticator> userAuthenticators,
            List<UserSupplier> userSuppliers,
            DkuLicenseEnforcementService licenseEnforcementService,
            GeneralSettingsDAO gsDAO, PubSubService pubSubService,
            PasswordEncryptionService symetricCryptoService) {
        // Must run first, as Java requires, so the settings fields below are assigned only after
        // the superclass has been built.
        super(auditTrailService, usersService, transactionService, userAuthenticators, userSuppliers, licenseEnforcementService);

        GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        generalSettingsDao = gsDAO;
        authSyncSettings = settings.authSyncSettings;
        // isEmailSafe is the inverse of the email-and-display-name modification switch: with
        // modification enabled (true) it is false, with modification disabled (false) it is true.
        isEmailSafe = !settings.security.enableEmailAndDisplayNameModification;
        pubSubService.subscribe("general-settings-changed", (DSSEvent event) -> {
            GeneralSettingsChangedEvent evt = (GeneralSettingsChangedEvent)event;
            try {
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();
                // Both fields are replaced from the same freshly read settings object, so they
                // stay consistent with each other after each reload.
                authSyncSettings = generalSettings.authSyncSettings;
                isEmailSafe = !generalSettings.security.enableEmailAndDisplayNameModification;
            } catch (IOException e) {
                // If the reload fails, both fields keep their earlier values.
                logger.error("Could not reload modified general settings", e);
            }
        });
    }
}
