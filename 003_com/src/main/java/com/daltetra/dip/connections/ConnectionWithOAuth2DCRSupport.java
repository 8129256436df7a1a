package com.daltetra.dip.connections;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.OAuth2DCRHelper;

/**
 * This is implemented by connections that can register their own OAuth2 client through Dynamic
 * Client Registration.
 */
public interface ConnectionWithOAuth2DCRSupport {
    /**
     * Registers a new OAuth2 client with the authorization server using the Dynamic Client Registration (DCR) protocol.
     *
     * @param authCtx       The authorization context of the current user/system.
     * @param clientName    The name of the client to register.
     * @return              Returns an `OAuth2DCRInfo` object upon successful registration.
     * @throws DKUSecurityException if there's a security concern or issue during the registration process.
     */
    OAuth2DCRHelper.OAuth2DCRInfo registerOAuth2Client(AuthCtx authCtx, String clientName) throws DKUSecurityException;
}
