/*
 * Configures the inherited LDAP authenticator and user supplier from the application's FM
 * settings. It reads the LDAP settings at construction and replaces them whenever a
 * general-settings-changed event arrives, so later logins use the latest values.
 */
package com.daltetra.fm.server.security.auth;

import com.daltetra.dip.security.ldap.LDAPConnectionFactory;
import com.daltetra.dip.security.ldap.LdapCredentialsAuthenticatorAndSupplier;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.fm.server.FMApp;

public class FMLdapCredentialsAuthenticatorAndSupplier extends LdapCredentialsAuthenticatorAndSupplier {
  public FMLdapCredentialsAuthenticatorAndSupplier(LDAPConnectionFactory ldapConnectionFactory, DkuLicenseEnforcementService licenseEnforcementService, PubSubService pubSubService) {
    super(ldapConnectionFactory, licenseEnforcementService);
    this.ldapSettings = FMApp.getFMSettingsUnsafe().ldapSettings;
    pubSubService.subscribe("general-settings-changed", evt -> ldapSettings = FMApp.getFMSettingsUnsafe().ldapSettings);
  }
}
