package com.daltetra.dip.server.services.licensing;

/**
 * The license enforcement that user authentication relies on, shared by the nodes that
 * authenticate users.
 */
public interface DkuLicenseEnforcementService {
    /**
     * The user profiles declared by the license, with how many users each one holds.
     */
    LimitsStatusComputer.LicenseLimitsStatus getLimitsStatus();

    /**
     * Refuses when the license does not allow LDAP authentication.
     */
    void checkLdapAllowed() throws LimitsStatusComputer.LicenseLimitException;
}
