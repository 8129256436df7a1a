/*
 * Builds JSON objects of variables from an authentication context, and optionally from a
 * connection, for the caller to consume. getForUser adds only the impersonated user login and
 * user/admin properties. getForConnectionAndUser first adds the "pucUser"/"pucPassword" pair when
 * a basic credential can be resolved, then applies the same user properties. Properties come
 * either from the stored user record or from a global-scope API key, depending on the auth source.
 * The user record is read inside the caller's attached transaction, or inside a short read
 * transaction opened just for the lookup.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.connections.ConnectionCredentialUtils;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConnectionVariablesLevelHelper {

    // Add user properties in the ret object if authCtx is of user related origin (user, ui, apikey)
    private static void addUserProperties(JsonObject ret, AuthCtx authCtx) throws DKUSecurityException {
        // "dssUserLogin" is set only when there is an auth source and the impersonation login is
        // not blank.
        if (authCtx.getAuthSource() != AuthCtx.AuthSource.NONE) {
            String associatedDSSUser = authCtx.getDSSUserForImpersonation();
            if (StringUtils.isNotBlank(associatedDSSUser)) {
                ret.addProperty("dssUserLogin", associatedDSSUser);
            }
        }
        // Only these two sources read the user record and only the global configurable key reads
        // its own properties; any other source adds nothing beyond "dssUserLogin".
        switch (authCtx.getAuthSource()) {
        case PERSONAL_API_KEY:
        case USER_FROM_UI:
            try {
                // The lookup goes through getUserUnsafeAutoTXN, so it works with or without a
                // transaction already attached to the thread.
                UsersDAO.User user = getUserUnsafeAutoTXN(authCtx.getAssociatedDSSUserMand());

                for (Map.Entry<String, JsonElement> prop : user.userProperties.entrySet()) {
                    // A null or JSON-null value removes the key instead of storing a JSON null.
                    if (prop.getValue() == null || prop.getValue().isJsonNull()) {
                        ret.remove("userProperty:" + prop.getKey());
                    } else {
                        // Only primitives are kept, converted to strings (a number 42 becomes
                        // "42"); arrays and objects are skipped silently.
                        if (prop.getValue().isJsonPrimitive())
                            ret.addProperty("userProperty:" + prop.getKey(), prop.getValue().getAsString());
                    }
                }
                // Admin properties follow the same rules under the "adminProperty:" prefix, so
                // they never collide with user properties.
                for (Map.Entry<String, JsonElement> prop : user.adminProperties.entrySet()) {
                    if (prop.getValue() == null || prop.getValue().isJsonNull()) {
                        ret.remove("adminProperty:" + prop.getKey());
                    } else {
                        if (prop.getValue().isJsonPrimitive())
                            ret.addProperty("adminProperty:" + prop.getKey(), prop.getValue().getAsString());
                    }
                }

            } catch (IOException e) {
                // IOException from the lookup is rewrapped so callers only handle
                // DKUSecurityException.
                throw new DKUSecurityException("Cannot retrieve user/admin properties", e);
            }
            break;
        case CONFIGURABLE_API_KEY_GLOBAL:
            // The casts require this source to come from a DSSAuthCtx holding a global-scope key;
            // anything else fails with ClassCastException.
            GlobalScopePublicAPIKey apiKey = (GlobalScopePublicAPIKey) ((DSSAuthCtx) authCtx).getAsPublicAPIKey();
            // Same mapping as the user case, but the values come from the API key itself rather
            // than from a user record.
            for (Map.Entry<String, JsonElement> prop : apiKey.userProperties.entrySet()) {
                if (prop.getValue() == null || prop.getValue().isJsonNull()) {
                    ret.remove("userProperty:" + prop.getKey());
                } else {
                    if (prop.getValue().isJsonPrimitive())
                        ret.addProperty("userProperty:" + prop.getKey(), prop.getValue().getAsString());
                }
            }
            for (Map.Entry<String, JsonElement> prop : apiKey.adminProperties.entrySet()) {
                if (prop.getValue() == null || prop.getValue().isJsonNull()) {
                    ret.remove("adminProperty:" + prop.getKey());
                } else {
                    if (prop.getValue().isJsonPrimitive())
                        ret.addProperty("adminProperty:" + prop.getKey(), prop.getValue().getAsString());
                }
            }

            break;
        default:
            break;
        }

    }

    /* Conn vars. visible when user is involved, no secrets */
    public static JsonObject getForUser(AuthCtx authCtx) throws DKUSecurityException {
        JsonObject ret = new JsonObject();
        addUserProperties(ret, authCtx);
        return ret;
    }

    /* Conn vars. including the resolved connection credentials and the user properties */
    public static JsonObject getForConnectionAndUser(DSSConnection connection, AuthCtx authCtx) throws DKUSecurityException {
        final JsonObject ret = new JsonObject();
        // Connections of this type never reach the per-user branch, even when their mode is
        // PER_USER.
        if (connection instanceof ConnectionWithBasicCredential) {
            // When the connection has no basic credential, no "puc" keys are added at all.
            if (((ConnectionWithBasicCredential)connection).actuallyHasBasicCredential()) {
                try {
                    ICredentialsService.BasicCredential basicCred = connection.getFullyResolvedCredentials_fsLike(
                            new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);

                    ret.addProperty("pucUser", basicCred.user);
                    ret.addProperty("pucPassword", basicCred.password);
                } catch (DKUSecurityException | IOException e) {
                    // Both failure types are rewrapped with one message, keeping the original as
                    // the cause.
                    throw new DKUSecurityException("Managing credentials failed", e);
                }

            }
        } else if (connection.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            try {
                ICredentialsService.Credential credential = ConnectionCredentialUtils.getDecryptedCredential_autoTXN(connection, authCtx);
                // Credentials of any other kind are ignored, leaving the result without "puc"
                // keys.
                if (credential instanceof ICredentialsService.BasicCredential) {
                    ICredentialsService.BasicCredential basicCred = (ICredentialsService.BasicCredential) credential;
                    ret.addProperty("pucUser", basicCred.user);
                    ret.addProperty("pucPassword", basicCred.password);
                }
            } catch (DKUSecurityException | IOException e) {
                throw new DKUSecurityException("Managing credentials failed", e);
            }
        }
        // User properties come last; their prefixed keys cannot overwrite the "puc" entries.
        addUserProperties(ret, authCtx);

        return ret;

    }

    private static UsersDAO.User getUserUnsafeAutoTXN(String login) throws IOException {
        // Reusing the attached transaction avoids opening a nested one.
        if (TransactionContext.hasAttachedTransaction()) {
            return getUserUnsafe_T(login);
        }
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        // This check runs only when assertions are enabled.
        assert(transactionService!=null);
        // try-with-resources closes the read transaction once the user has been returned.
        try (Transaction t = transactionService.beginRead()) {
            return getUserUnsafe_T(login);
        }
    }

    private static UsersDAO.User getUserUnsafe_T(String login) throws IOException {
        UsersDAO usersDAO = SpringUtils.getBean(UsersDAO.class);
        return usersDAO.getMandatoryUnsafe(login);
    }

}
