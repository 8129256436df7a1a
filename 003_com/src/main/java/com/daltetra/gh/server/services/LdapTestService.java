/*
 * Tests caller-supplied LDAP settings without saving them. testSettings opens a connection and
 * queries server information, while getUserDetails looks up one user and copies that user's
 * attributes. Both build connection parameters with the password encryption service, close any
 * opened connection in a finally block, and report exceptions inside the returned result instead
 * of throwing them.
 */
package com.daltetra.gh.server.services;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.util.LdapUtils.Connection;
import com.daltetra.dip.util.LdapUtils.ConnectionParams;
import com.daltetra.dip.util.LdapUtils.LdapUser;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LdapTestService{

    @Autowired
    private PasswordEncryptionService cryptoService;
    
    public LdapTestSettingsResult testSettings(LdapSettings settings) throws IOException{
        
        LdapTestSettingsResult result = new LdapTestSettingsResult();
        
        try{
            ConnectionParams cParams = new ConnectionParams(settings, cryptoService);
            
            Connection connection = new Connection(cParams); 
            try{
                // connectionOK is set only after test returns, so a failing test leaves it false
                // and fills connectionError instead.
                result.serverInfo = connection.test().serverInfo;
                result.connectionOK = true;            
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            logger.warn("LDAP test failed", e);
            // The error is serialized into the result, so the caller gets a normal response that
            // describes the failure.
            result.connectionError = new SerializedError(e, false);
        }
        
        return result;
    }
    
    public LdapTestUserResult getUserDetails(LdapRequest ldapRequest) throws IOException{
        LdapTestUserResult res = new LdapTestUserResult();
        
        try {
            logger.info("Testing LDAP user: " + ldapRequest.username);
            LdapSettings settings = ldapRequest.settings;
            ConnectionParams cParams = new ConnectionParams(settings, cryptoService);
            Connection connection = new Connection(cParams);
            try {
                LdapUser user = connection.lookupUser(ldapRequest.username);
                // A lookup that returns means the connection works even when the user is absent;
                // recordOK then tells whether the record was found.
                res.connectionOK = true;
                if(user == null) {
                    res.recordOK = false;
                    logger.info("User " + ldapRequest.username + " not found");
                } else {
                    res.username = user.username;
                    res.displayName = user.displayName;
                    res.email = user.email;
                    res.groups = user.groups;
                    res.distinguishedName = user.dn.getNormName();
                    // Server information is queried with a second test call only when the user was
                    // found.
                    res.serverInfo = connection.test().serverInfo;
                    res.recordOK = true;
                    logger.info("Found user " + res.username + ": " + JSON.json(res));
                }
            } finally {
                connection.close();
            }
            
        } catch (Exception e) {
            logger.error("LDAP user test failed", e);
            res.connectionError = new SerializedError(e, false);
        }
        
        return res;
    }
    
    /**
     * Request body with defaults, so an omitted field starts as empty settings or an empty
     * username rather than null.
     */
    public static class LdapRequest {
        public LdapSettings settings = new LdapSettings();
        public String username = "";
    }
    
    /**
     * Non-static inner class, so each instance is tied to the service instance that creates it.
     */
    public class LdapTestUserResult {
        public boolean connectionOK;
        public SerializedError connectionError;
        
        public String username;
        public String displayName;
        public Set<String> groups;
        public String email;
        public String distinguishedName;
        public String serverInfo;
        public boolean recordOK;
    }
    
    public class LdapTestSettingsResult{
        public boolean connectionOK;
        public SerializedError connectionError;

        public String serverInfo;
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.ldap");
}
