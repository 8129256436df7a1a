/*
 * Supplies LDAP authentication with the LDAP settings taken from the general settings and keeps
 * them current at runtime. The constructor reads the settings once, then subscribes to
 * general-settings-changed events and reassigns the inherited ldapSettings field on each reload.
 */
package com.daltetra.dip.security.ldap;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSLdapCredentialsAuthenticatorAndSupplier extends LdapCredentialsAuthenticatorAndSupplier {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    @Autowired
    public DSSLdapCredentialsAuthenticatorAndSupplier(LDAPConnectionFactory ldapConnectionFactory,
                                                      DkuLicenseEnforcementService licenseEnforcementService,
                                                      GeneralSettingsDAO generalSettingsDao,
                                                      PubSubService pubSubService) {
        super(ldapConnectionFactory, licenseEnforcementService);
        ldapSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().ldapSettings;
        pubSubService.subscribe("general-settings-changed", evt -> {
            try {
                // A failed reload is only logged, so the previously loaded LDAP settings stay in
                // use.
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();
                ldapSettings = generalSettings.ldapSettings;
            } catch (IOException e) {
                logger.error("Could not reload modified general settings", e);
            }
        });
    }
}
