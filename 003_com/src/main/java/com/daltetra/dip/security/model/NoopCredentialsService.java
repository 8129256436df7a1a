/*
 * Returns a connection's stored global credential only when the connection is in GLOBAL
 * credentials mode and is a ConnectionWithBasicCredential. Every other case throws an exception.
 * Both connection-based lookups switch on credentialsMode in the same way. The two-argument
 * decrypted variant forwards its call with HIDDEN visibility. Plugin credential requests are
 * always refused.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

/**
 * An implementation of the ICredentials service that only supports the
 * global credentials of connections.
 */
public class NoopCredentialsService implements ICredentialsService {

    @Override
    public Credential getCredential_AutoTXN(AuthCtx authCtx, DSSConnection connection) throws IOException {
        // A GLOBAL connection without a basic credential throws SecurityException, PER_USER throws
        // UnsupportedOperationException, and any other mode reaches the default branch and throws
        // Error. A null connection fails with NullPointerException when its field is read.
        switch ((connection).credentialsMode) {
            case GLOBAL:
                if (connection instanceof ConnectionWithBasicCredential) {
                    return ((ConnectionWithBasicCredential) connection).getGlobalCredential();
                } else {
                    throw new SecurityException("Don't know how to get credential for connection " + connection);
                }
            case PER_USER:
                throw new UnsupportedOperationException(
                        "This service does not support per-user credentials; connection was " + connection);
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    public BasicCredential getDecryptedCredential_AutoTXN(AuthCtx authCtx, DSSConnection connection) {
        // Supplies HIDDEN as the default visibility and delegates to the three-argument overload.
        return getDecryptedCredential_AutoTXN(authCtx, connection, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
    }

    @Override
    public BasicCredential getDecryptedCredential_AutoTXN(AuthCtx authCtx, DSSConnection connection, DKUSecretAccessCtx.SecretVisibility secretVisibility) {
        // Uses the same mode switch and the same exceptions as getCredential_AutoTXN, returning
        // the connection's global credential.
        switch ((connection).credentialsMode) {
            case GLOBAL:
                if (connection instanceof ConnectionWithBasicCredential) {
                    return ((ConnectionWithBasicCredential) connection).getGlobalCredential();
                } else {
                    throw new SecurityException("Don't know how to get credential for connection " + connection);
                }
            case PER_USER:
                throw new UnsupportedOperationException(
                        "This service does not support per-user credentials; connection was " + connection);
            default:
                throw new Error("unreachable");
        }
    }

    @Override
    public Credential getDecryptedCredential_AutoTXN(AuthCtx authCtx,
            PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo) {
        // Always throws, and puts the string form of the request info into the message.
        throw new UnsupportedOperationException(
                "This service does not support plugin credentials; plugin ID was "
                        + credentialRequestInfo);    }
}
