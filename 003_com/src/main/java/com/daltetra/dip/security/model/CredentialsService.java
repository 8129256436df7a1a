/*
 * Resolves the credential that a connection or a plugin credential request should use for the user
 * in an auth context, and can also decrypt it. Connection lookups first try a custom provider
 * class named on the connection. Failing that, they use either the connection's global credential
 * or the impersonated user's stored credential, depending on the connection's credentials mode.
 * Per-user lookups for both connections and plugins read the user's stored credential map by name
 * inside a read transaction, opened only when none is attached, and turn the stored entry into a
 * typed credential. Missing per-user credentials raise a coded security exception, except for
 * plugin requests that are not mandatory.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithGlobalOAuth2Credentials;
import com.daltetra.dip.connections.ConnectionWithOAuth2Credentials;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityRuntimeException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CredentialsService implements ICredentialsService {

    /**
     * Lookup type labels passed down with the credential name, one for the connection path and one
     * for the plugin path.
     */
    private static final String CONNECTION = "connection";

    private static final String PLUGIN_CREDENTIAL_REQUEST = "plugin credential request";

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private TransactionService transactionService;

    @Override
    public Credential getDecryptedCredential_AutoTXN(AuthCtx authCtx, DSSConnection conn) throws IOException {
        // Uses HIDDEN visibility for the decryption step when the caller gives none.
        return getDecryptedCredential_AutoTXN(authCtx, conn, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
    }

    @Override
    public Credential getDecryptedCredential_AutoTXN(AuthCtx authCtx, DSSConnection conn, DKUSecretAccessCtx.SecretVisibility secretVisibility) throws IOException {
        // Validate.notNull throws IllegalArgumentException when the auth context is null, before
        // any lookup is made.
        Validate.notNull(authCtx);
        // The encryption service is fetched from the Spring context on each call rather than
        // injected as a field.
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        Credential cred = getCredential_AutoTXN(authCtx, conn);
        // Decryption changes the returned credential object itself; no separate decrypted copy is
        // made.
        cred.decryptInPlaceForConnection(authCtx, conn, cryptoService, secretVisibility);
        return cred;
    }

    @Override
    public Credential getDecryptedCredential_AutoTXN(AuthCtx authCtx, PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo) throws IOException {
        Validate.notNull(authCtx);
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        Credential cred = getUserCredential_AutoTXN(authCtx, credentialRequestInfo);
        // A non-mandatory plugin request with no stored credential yields null, which is returned
        // without decrypting.
        if (cred != null) {
            cred.decryptInPlaceForPlugin(authCtx, credentialRequestInfo, cryptoService);
        }
        return cred;
    }

    @Override
    public Credential getCredential_AutoTXN(AuthCtx authCtx, DSSConnection connection) throws IOException {
        // If there is a custom credential provider class -> use it
        if (StringUtils.isNotBlank(connection.customBasicConnectionCredentialProviderClass)) {
            // The class is loaded by name and built with its no-argument constructor, then given
            // the connection and its params before it is asked for the credential. Any Throwable
            // on the way is wrapped in a RuntimeException, including a missing class, a failed
            // cast or the provider's own error, so callers never see the original exception type
            // directly.
            try {
                Class<?> clazz = Class.forName(connection.customBasicConnectionCredentialProviderClass);
                DSSConnection.BasicConnectionCredentialProvider provider= (DSSConnection.BasicConnectionCredentialProvider) clazz.newInstance();
                provider.setConnection(connection);
                provider.setParams(connection.customBasicConnectionCredentialProviderParams);
                return provider.getCredential(authCtx);
            } catch (Throwable t) {
                throw new RuntimeException("Failed to resolve connection credential", t);
            }
        }

        // else use the default credential provider
        switch (connection.credentialsMode) {
        // In GLOBAL mode, a connection that really holds a global OAuth2 credential is refused
        // before the basic-credential check. Any other connection must implement
        // ConnectionWithBasicCredential, or a SecurityException is thrown.
        case GLOBAL:
            if (connection instanceof ConnectionWithGlobalOAuth2Credentials) {
                if (((ConnectionWithGlobalOAuth2Credentials) connection).actuallyHasGlobalOAuth2Credential()) {
                    throw new SecurityException("Retrieving token for Global OAuth is not supported for connection " + connection);
                }
            }

            if (connection instanceof ConnectionWithBasicCredential) {
                return ((ConnectionWithBasicCredential) connection).getGlobalCredential();
            } else {
                throw new SecurityException("Don't know how to get credential for connection " + connection);
            }
        case PER_USER:
            // PER_USER reads the impersonated user's stored credentials and throws when none
            // match.
            return getUserCredential_AutoTXN(authCtx, connection);
        default:
            // Any credentials mode other than GLOBAL and PER_USER ends here with an Error.
            throw new Error("unreachable");
        }

    }

    /**
     * Looks up the user's credential under the connection's credential name, then drops an OAuth
     * refresh token whose non-blank client id differs from the connection's non-null client id.
     * Example: a stored client id A with a connection client id B gives null and so the exception
     * below. A blank stored client id keeps the token.
     */
    private Credential getUserCredential_AutoTXN(AuthCtx authCtx, DSSConnection connection) throws IOException {
        Credential userCredential = getUserCredential_AutoTXN(authCtx, connection.getNameForCredentials(), CONNECTION);
        if (userCredential instanceof OAuthRefreshTokenCredential
                && !StringUtils.isBlank(((OAuthRefreshTokenCredential) userCredential).clientId)
                && connection instanceof ConnectionWithOAuth2Credentials) {
            ConnectionWithOAuth2Credentials nconnection = (ConnectionWithOAuth2Credentials) connection;
            if (nconnection.getOAuth2ClientId() != null) {
                // Don't use refresh token obtained with a different client id.
                // A null client id on the connection keeps the stored credential.
                if (!StringUtils.equals(((OAuthRefreshTokenCredential) userCredential).clientId, nconnection.getOAuth2ClientId())) {
                    userCredential = null;
                }
            }
        }

        // The message names the connection by its name field, while the payload carries its
        // credential name; the error code lets callers recognise a missing credential.
        if (userCredential == null) {
            throw new DKUSecurityRuntimeException("User '" + authCtx.getDSSUserForImpersonation()
                    + "' does not have credentials for connection '" + connection.name + "' to access " + connection.type)
                            .withCode(ConnectionCodes.ERR_CONNECTION_NO_CREDENTIALS)
                            .withPayload("connectionName", connection.getNameForCredentials())
                            .withPayload("user", authCtx.getDSSUserForImpersonation())
                            .withPayload("sameUser", authCtx.isUserSameAsParent());
        }
        return userCredential;
    }

    private Credential getUserCredential_AutoTXN(AuthCtx authCtx, PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo) throws IOException {
        Credential userCredential = getUserCredential_AutoTXN(authCtx, credentialRequestInfo.getNameForCredentialMap(), PLUGIN_CREDENTIAL_REQUEST);

        // Only a mandatory request turns a missing credential into an exception; otherwise null
        // goes back to the caller.
        if (userCredential == null && credentialRequestInfo.mandatory) {
            throw new DKUSecurityRuntimeException("User '" + authCtx.getDSSUserForImpersonation()
                    + "' does not have credentials for plugin parameter '" + credentialRequestInfo.getNameForCredentialMap() + "'")
                            .withCode(ConnectionCodes.ERR_CONNECTION_NO_CREDENTIALS)
                            .withPayload("pluginId", credentialRequestInfo.pluginId)
                            .withPayload("paramSetId", credentialRequestInfo.paramSetId)
                            .withPayload("presetId", credentialRequestInfo.presetId)
                            .withPayload("paramName", credentialRequestInfo.paramName)
                            .withPayload("user", authCtx.getDSSUserForImpersonation())
                            .withPayload("sameUser", authCtx.isUserSameAsParent());
        }
        return userCredential;
    }

    private Credential getUserCredential_AutoTXN(AuthCtx authCtx, String credentialName, String type) throws IOException {
        // Reuses the attached transaction when there is one. Otherwise a read transaction is
        // opened and closed by try-with-resources once the lookup returns, so the credential is
        // built inside it and returned after the close.
        if (TransactionContext.hasAttachedTransaction()) {
            return getUserCredential(authCtx, credentialName, type);
        } else {
            try (Transaction transaction = transactionService.beginRead()) {
                return getUserCredential(authCtx, credentialName, type);
            }
        }
    }

    private Credential getUserCredential(AuthCtx authCtx, String credentialName, String type) throws IOException {
        String dssUser = authCtx.getDSSUserForImpersonation();
        // The impersonated user, not the parent user, owns the credentials looked up here.
        UsersDAO.User user = usersDAO.getMandatoryUnsafe(dssUser);
        StoredCredential storedCred = null;
        // A user with no credential map, or with no entry under this name, gives null rather than
        // an exception.
        if (user.credentials != null) {
            storedCred = user.credentials.get(credentialName);
        }
        if (storedCred == null) {
            return null;
        } else {
            switch (storedCred.type) {
                case SINGLE_FIELD:
                    return new SingleFieldCredential(storedCred.password);
                case BASIC:
                    return new BasicCredential(storedCred.user, storedCred.password);
                // Both OAuth stored types map to the same refresh-token credential, which carries
                // the client id used by the client id check in the connection path.
                case OAUTH_REFRESH_TOKEN:
                case AZURE_OAUTH_DEVICECODE:
                    return new OAuthRefreshTokenCredential(storedCred.refreshToken, storedCred.lastUpdate, storedCred.clientId);
                case SSH:
                    return new SSHCredential(storedCred.order, storedCred.sshPublicKey, storedCred.sshPrivateKey, storedCred.sshPassphrase, storedCred.gitReposWhitelistRegex);
                default:
                    // Any stored type outside the listed cases ends here with an Error.
                    throw new Error("unreachable");
            }
        }
    }
}
