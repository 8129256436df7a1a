/*
 * Decides whether a request may query a service or call admin routes. checkAuth records the auth
 * method name and service id in the audit context, then validates through getAuthMethod, which
 * chooses the checker from the service's configured method. checkQueryAuth and checkAdmin read the
 * key string from the request with APIAuthUtils. They look it up in the service's realm or in the
 * context's admin keys, record any failed key and throw NotAuthenticatedException.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import jakarta.servlet.http.HttpServletRequest;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;
import com.daltetra.lambda.model.serverconfig.AuthRealm;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import java.io.IOException;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

public class AuthVerificationService {
	
	public static final String AUDIT_LOG_REF_SECURITY_ACCESS = "securityAccess";
	public static final String AUDIT_LOG_REF_SERVICE_ID = "service";

	/** Check if the request can trigger a query on the given service
	 * It throws a {@link NotAuthenticatedException} or a {@link UnauthorizedException} exception if it's not possible to check the request */
    public void checkAuth(String serviceId, LambdaServiceConfig serviceConfig, HttpServletRequest req) throws NotAuthenticatedException, UnauthorizedException {
		// The audit fields are written before validation so they are present even when validate
		// throws.
		AuditContextBase.addCustom(AUDIT_LOG_REF_SECURITY_ACCESS, serviceConfig.getAuthMethod().name());
		AuditContextBase.addCustom(AUDIT_LOG_REF_SERVICE_ID, serviceId);
		
		logger.debugV("Check the request auth using the method '%s'", serviceConfig.getAuthMethod());
		getAuthMethod(serviceId, serviceConfig).validate(req);
	}

	/**
	 * Anything other than PUBLIC or OAUTH2 falls to the default and is checked against the realm's
	 * query keys; a fresh checker is built per call.
	 */
	private AuthMethod<QueryAPIKey> getAuthMethod(String serviceId, LambdaServiceConfig serviceConfig) {
		switch (serviceConfig.getAuthMethod()) {
		case PUBLIC:
			return new PublicAuthMethod();

		case OAUTH2:
			return new OAuth2AuthMethod(serviceId, serviceConfig.oauth2Config);

		default:
			return new ApiKeyAuthMethod<QueryAPIKey>(serviceConfig.authRealm.queryKeys);
		}
	}
	
	
	/** Return an API Key that can be used by internal calls */
	public QueryAPIKey getApiKeyForInternalCalls(String serviceId, LambdaServiceConfig serviceConfig, HttpServletRequest req){		 
		// Uses the same method selection as checkAuth, so which key comes back depends on the
		// service's configured auth method.
		return getAuthMethod(serviceId, serviceConfig).getApiKeyForInternalCalls(req);
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");

	public QueryAPIKey checkQueryAuth(String serviceId, LambdaServiceConfig serviceConfig, HttpServletRequest req) throws IOException, DKUSecurityException {
		// For PUBLIC services the request's key is never read and null is returned, so callers
		// must accept a null key.
		if (serviceConfig.getAuthMethod() == LambdaAuthMethod.PUBLIC) {
			// Trick: no check !
			return null;
		} else {
			String keyStr = APIAuthUtils.getKeyStr(req);
			return checkQueryAuth(serviceId, serviceConfig, keyStr);
		}
	}

	public AdminAPIKey checkAdmin(HttpServletRequest req) throws IOException, DKUSecurityException {
		return checkAdmin(APIAuthUtils.getKeyStr(req));
	}

	private QueryAPIKey checkQueryAuth(String serviceId, LambdaServiceConfig serviceConfig, String apiKey) throws IOException, NotAuthenticatedException {
		if (serviceConfig.getAuthMethod() == LambdaAuthMethod.PUBLIC) {
			// Trick: no check !
			return null;
		} else {
			AuthRealm realm = serviceConfig.authRealm;
			// A service with no realm fails here with an IllegalArgumentException carrying this
			// message instead of a NullPointerException in the loop.
			Validate.notNull(realm, "Bad config (null realm)");
			// Query keys are matched by exact string equality, and the first matching key is
			// returned. A null apiKey matches nothing as long as the stored key strings are
			// non-null.
			for (QueryAPIKey key : realm.queryKeys) {
				if (key.key.equals(apiKey)) {
					return key;
				}
			}
			// The rejected key string is recorded in the audit context before the exception is
			// thrown.
			AuditContextBase.addCustom("failedAPIKey", apiKey);
			throw new NotAuthenticatedException("Unknown API key", "unknown-api-key");
		}
	}

	private AdminAPIKey checkAdmin(String apiKey) throws IOException, NotAuthenticatedException {
		// Admin keys are tried in list order, and the first key that compareKeySecret accepts is
		// returned.
		for (AdminAPIKey key : lambdaContext.getAuthConfig().keys) {
			// Stored hashed when the node was set up with hashed keys (hashApiKeys)
			if (ApiKeyUtils.compareKeySecret(apiKey, key.key)) {
				return key;
			}
		}
		AuditContextBase.addCustom("failedAPIKey", apiKey);
		// This uses the same audit entry name and value that ApiNodeAuthVerificationService writes
		// on a failed admin call.
		AuditContextBase.addCustom("unauthorizedAdminCall", "true");
		throw new NotAuthenticatedException("Unknown API key", "unknown-api-key");
	}
	/**
	 * Field injection; in this class lambdaContext is only used by the admin key lookup.
	 */
	@Autowired
	private LambdaContext lambdaContext;
}
