/*
 * Runs LDAP diagnostics against settings supplied by the caller: testSettings checks that a
 * connection works and reports server info, while getUserDetails looks up one username and copies
 * its record into a result. Both methods first check that the license allows LDAP, then build
 * connection params with the password encryption service. Once a connection is opened, they close
 * it in a finally block. Any exception is logged and stored as a SerializedError on the result
 * instead of being thrown, so callers get a result object and must read connectionOK and
 * connectionError to tell success from failure.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.util.LdapUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LdapTestService {
    
    public class LdapTestSettingsResult {
        /**
         * Stays false if any step throws, including the license check before any connection is
         * made.
         */
        public boolean connectionOK;
        public SerializedError connectionError;
        public String serverInfo;
    }
    
    public class LdapTestUserResult {
        public boolean connectionOK;
        public SerializedError connectionError;
        
        public String username;
        public String displayName;     
        public Set<String> groups;
        public String email;
        public String distinguishedName;
        public String serverInfo;
        /**
         * False both when the user is missing and when an exception occurred; connectionError
         * tells the two apart.
         */
        public boolean recordOK;
    }


    public static class LdapRequest {
        /**
         * Defaults give a non-null settings object and an empty username when the caller sets
         * neither.
         */
        public LdapSettings settings = new LdapSettings();
        public String username = "";
    }
    
    @Autowired private LicenseEnforcementService licenseEnforcementService;

	@Autowired private PasswordEncryptionService cryptoService;

    public LdapTestSettingsResult testSettings(LdapSettings settings) throws IOException {
        LdapTestSettingsResult result = new LdapTestSettingsResult();
    	try {
    	    licenseEnforcementService.checkLdapAllowed();
			LdapUtils.ConnectionParams params = new LdapUtils.ConnectionParams(settings, cryptoService);
			LdapUtils.Connection connection = new LdapUtils.Connection(params);
			try {
				result.serverInfo = connection.test().serverInfo;
				// Set only after test() returns, so a failing test leaves it false with
				// connectionError filled.
				result.connectionOK = true;
			} finally {
			    // Runs even when test() throws; that exception still reaches the outer catch.
			    connection.close();
			}
		} catch (Exception e) {
		    logger.warn("LDAP test failed", e);
			result.connectionError = new SerializedError(e, false);
		}

    	return result;
    }
    
    public LdapTestUserResult getUserDetails(LdapRequest ldapRequest) throws IOException {
        LdapTestUserResult result = new LdapTestUserResult();
        try {
            logger.info("Testing LDAP user: " + ldapRequest.username);
            licenseEnforcementService.checkLdapAllowed();
            LdapSettings settings = ldapRequest.settings;
            LdapUtils.ConnectionParams params = new LdapUtils.ConnectionParams(settings, cryptoService);
            LdapUtils.Connection connection = new LdapUtils.Connection(params);
            try {
                // A null return means the connection worked but no record matched, so connectionOK
                // is true and recordOK false.
                LdapUtils.LdapUser ldapUser = connection.lookupUser(ldapRequest.username);
                result.connectionOK = true;
                if (ldapUser == null) {
                    result.recordOK = false;
                    logger.info("User " + ldapRequest.username + " not found");
                } else {
                    result.username = ldapUser.username;
                    result.displayName = ldapUser.displayName;
                    result.email = ldapUser.email;
                    result.groups = ldapUser.groups;
                    result.distinguishedName = ldapUser.dn.getNormName();
                    // A second server round trip done only for found users; if it throws,
                    // connectionOK stays true and the user fields stay filled, but recordOK
                    // remains false and connectionError is set.
                    result.serverInfo = connection.test().serverInfo;
                    result.recordOK = true;
                    logger.info("Found user " + result.username + ": " + JSON.json(result));
                }
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            logger.error("LDAP user test failed", e);
            result.connectionError = new SerializedError(e, false);
        }

        return result;
    }
    
    /**
     * Static, so it is initialised when the class loads, before either method can log.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.ldap");
}
