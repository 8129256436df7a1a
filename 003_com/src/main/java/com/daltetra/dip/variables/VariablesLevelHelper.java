/*
 * Builds the JSON objects that carry user-level and connection-level variables. Each public method
 * starts from an empty JsonObject and fills it from the AuthCtx. The impersonated login goes in as
 * dssUserLogin. User and admin properties go in under "userProperty:" and "adminProperty:"
 * prefixes, taken from the global API key for the two global API-key sources and from the stored
 * user record for personal keys and UI users. getForConnection adds decrypted credentials as
 * pucUser and pucPassword, depending on the connection type and credentials mode. The class holds
 * no state and fetches Spring beans through SpringUtils when it needs them.
 */
package com.daltetra.dip.variables;

import com.daltetra.common.stereotype.SecuritySensitive;
import com.daltetra.dip.connections.ConnectionCredentialUtils;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithPerUserOAuth2Credentials;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@SecuritySensitive
public class VariablesLevelHelper {
	    
    /**
     * Adds nothing for a null context, for AuthSource.NONE, or when the impersonation user is
     * blank.
     */
    private static void addUserLogin(JsonObject ret, AuthCtx authCtx) {
        if (authCtx != null && authCtx.getAuthSource() != AuthCtx.AuthSource.NONE) {
        	String associatedDSSUser = authCtx.getDSSUserForImpersonation();
        	if (StringUtils.isNotBlank(associatedDSSUser)) {
        		ret.addProperty("dssUserLogin", associatedDSSUser);
        	}
        }
    }
	
	/**
	 * authCtx must not be null, since its auth source is read at once. Any other auth source falls
	 * to default and adds nothing.
	 */
	private static void addUserProperties(JsonObject ret, AuthCtx authCtx) throws DKUSecurityException {
		switch (authCtx.getAuthSource()) {
		case GLOBAL_API_KEY_WITH_GROUPS:
		case CONFIGURABLE_API_KEY_GLOBAL:
			AbstractGlobalScopePublicAPIKey apiKey = (AbstractGlobalScopePublicAPIKey) ((DSSAuthCtx) authCtx).getAsPublicAPIKey();
			// Only JSON primitives are copied, as strings with a prefix, so {"team":"x"} becomes
			// "userProperty:team":"x". Objects and arrays are skipped. A null value removes the
			// key under its unprefixed name.
			for (Map.Entry<String, JsonElement> prop : apiKey.userProperties.entrySet()) {
				if (prop.getValue() == null || prop.getValue().isJsonNull()) {
					ret.remove(prop.getKey());
				} else if (prop.getValue().isJsonPrimitive()) {
					ret.addProperty("userProperty:" + prop.getKey(), prop.getValue().getAsString());
				}
			}
			break;
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			try {
				// The user record for this login comes from UsersDAO, and an IOException from that
				// read becomes a DKUSecurityException.
				String login = authCtx.getAssociatedDSSUserMand();
				UsersDAO.User user = getUserUnsafeAutoTXN(login);
				for (Map.Entry<String, JsonElement> prop : user.userProperties.entrySet()) {
					if (prop.getValue() == null || prop.getValue().isJsonNull()) {
						ret.remove(prop.getKey());
					} else if (prop.getValue().isJsonPrimitive()) {
						ret.addProperty("userProperty:" + prop.getKey(), prop.getValue().getAsString());
					}
				}
			} catch (IOException e) {
	            throw new DKUSecurityException("Cannot retrieve user/admin properties", e);
			}
			break;
		default:
			break;
		}
	}

	private static void addUserAdminProperties(JsonObject ret, AuthCtx authCtx) throws DKUSecurityException {
		switch (authCtx.getAuthSource()) {
		case GLOBAL_API_KEY_WITH_GROUPS:
		case CONFIGURABLE_API_KEY_GLOBAL:
			// Same handling as addUserProperties, but over adminProperties and with the
			// "adminProperty:" prefix.
			AbstractGlobalScopePublicAPIKey apiKey = (AbstractGlobalScopePublicAPIKey) ((DSSAuthCtx) authCtx).getAsPublicAPIKey();
			for (Map.Entry<String, JsonElement> prop : apiKey.adminProperties.entrySet()) {
				if (prop.getValue() == null || prop.getValue().isJsonNull()) {
					ret.remove(prop.getKey());
				} else if (prop.getValue().isJsonPrimitive()) {
					ret.addProperty("adminProperty:" + prop.getKey(), prop.getValue().getAsString());
				}
			}
			break;
		case PERSONAL_API_KEY:
		case USER_FROM_UI:
			try {
				String login = authCtx.getAssociatedDSSUserMand();
		        UsersDAO.User user = getUserUnsafeAutoTXN(login);
				for (Map.Entry<String, JsonElement> prop : user.adminProperties.entrySet()) {
					if (prop.getValue() == null || prop.getValue().isJsonNull()) {
						ret.remove(prop.getKey());
					} else if (prop.getValue().isJsonPrimitive()) {
						ret.addProperty("adminProperty:" + prop.getKey(), prop.getValue().getAsString());
					}
				}
			} catch (IOException e) {
	            throw new DKUSecurityException("Cannot retrieve admin properties", e);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the DAO lookup inside a transaction from retrieveOrBeginRead at IsolationLevel.YOLO,
	 * and try-with-resources closes that transaction before the user is returned.
	 */
	private static UsersDAO.User getUserUnsafeAutoTXN(String login) throws IOException {
		try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
			UsersDAO usersDAO = SpringUtils.getBean(UsersDAO.class);
			return usersDAO.getMandatoryUnsafe(login);
		}
	}

	/**
	 * Holds at most dssUserLogin, with no user or admin properties.
	 */
	public static JsonObject getNonEditableByUserUserLoginForUser(AuthCtx authCtx) throws DKUSecurityException {
		JsonObject ret = new JsonObject();
		addUserLogin(ret, authCtx);
		return ret;
	}

	/**
	 * Holds only "userProperty:" entries and no login.
	 */
	public static JsonObject getEditableByUserForUser(AuthCtx authCtx) throws DKUSecurityException{
		JsonObject ret = new JsonObject();
		addUserProperties(ret, authCtx);
		return ret;
	}

	/**
	 * The login is written first and the admin properties after it, into the same object.
	 */
	public static JsonObject getNonEditableByUserForUser(AuthCtx authCtx) throws DKUSecurityException {
	    JsonObject ret = new JsonObject();
        addUserLogin(ret, authCtx);
		addUserAdminProperties(ret, authCtx);
		return ret;
	}

	/**
	 * The branches are tested in order, so a connection of either credential type never reaches
	 * the PER_USER check. A connection that matches no branch yields an empty object. connection
	 * must not be null, since credentialsMode is read on it. Any credential failure is rewrapped
	 * as a DKUSecurityException.
	 */
	public static JsonObject getForConnection(DSSConnection connection, AuthCtx authCtx) throws DKUSecurityException {
		JsonObject ret = new JsonObject();
		if (connection instanceof ConnectionWithBasicCredential) {
		    if (((ConnectionWithBasicCredential)connection).actuallyHasBasicCredential()) {
                try {
                    ICredentialsService.Credential credential = ConnectionCredentialUtils.getDecryptedCredential_autoTXN(connection, authCtx);
                    // A basic credential exports both user and password, and a single-field
                    // credential exports only pucPassword.
                    if (credential instanceof ICredentialsService.BasicCredential basicCred) {
                        ret.addProperty("pucUser", basicCred.user);
                        ret.addProperty("pucPassword", basicCred.password);
                    } else if (credential instanceof ICredentialsService.SingleFieldCredential singleCred) {
                        ret.addProperty("pucPassword", singleCred.value);
                    }
                } catch (DKUSecurityException | IOException e) {
                    throw new DKUSecurityException("Managing credentials failed", e);
                }
            }
		} else if (connection instanceof ConnectionWithPerUserOAuth2Credentials) {
		    // No credential variables are exposed for OAuth2 connections
		} else if (connection.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
		    try {
                // In per-user mode only a BasicCredential exports variables, and any other
                // credential type adds nothing.
                ICredentialsService.Credential credential = ConnectionCredentialUtils.getDecryptedCredential_autoTXN(connection, authCtx);
                if (credential instanceof ICredentialsService.BasicCredential basicCred) {
                    ret.addProperty("pucUser", basicCred.user);
                    ret.addProperty("pucPassword", basicCred.password);
                }
            } catch (DKUSecurityException | IOException e) {
                throw new DKUSecurityException("Managing credentials failed", e);
            }
		}

		return ret;
	}



}
