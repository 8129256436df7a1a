/*
 * Resolves the API key on an incoming request to a configured key object, for either query calls
 * against one service or admin calls. The public methods read the key string from the request with
 * APIAuthUtils.getKeyStr and hand it to private overloads that scan a key list for an exact string
 * match. Query keys come from the service's auth realm, and admin keys come from the shared auth
 * config held by the injected LambdaContext. A miss records the rejected key in the audit context
 * and throws NotAuthenticatedException.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;
import com.daltetra.lambda.model.serverconfig.AuthRealm;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

public class AuthVerificationService {
	@Autowired
	private LambdaContext lambdaContext;

	public QueryAPIKey checkQueryAuth(String serviceId, LambdaServiceConfig serviceConfig, HttpServletRequest req) throws IOException, DKUSecurityException {
		// A public service returns null before the key is even read, so callers receive a null
		// QueryAPIKey for every public call and must accept it.
		if (serviceConfig.publicAccess) {
			// Trick: no check !
			return null;
		} else {
			String keyStr = APIAuthUtils.getKeyStr(req);
			return checkQueryAuth(serviceId, serviceConfig, keyStr);
		}
	}

	private QueryAPIKey checkQueryAuth(String serviceId, LambdaServiceConfig serviceConfig, String apiKey) throws IOException, NotAuthenticatedException {
		if (serviceConfig.publicAccess) {
			// Trick: no check !
			return null;
		} else {
			AuthRealm realm = serviceConfig.authRealm;
			// A non-public service must carry a realm; Validate.notNull throws
			// IllegalArgumentException with this message otherwise.
			Validate.notNull(realm, "Bad config (null realm)");
			// The first key whose string equals apiKey is returned, so if two entries share a
			// string the earlier one wins.
			for (QueryAPIKey key : realm.queryKeys) {
				if (key.key.equals(apiKey)) {
					return key;
				}
			}
			AuditContextBase.addCustom("failedAPIKey", apiKey);
			throw new NotAuthenticatedException("Unknown API key", "unknown-api-key");
		}
	}

	public AdminAPIKey checkAdmin(HttpServletRequest req) throws IOException, DKUSecurityException {
		return checkAdmin(APIAuthUtils.getKeyStr(req));
	}

	private AdminAPIKey checkAdmin(String apiKey) throws IOException, NotAuthenticatedException {
		// Admin keys are not tied to any service: the same global list is checked for every admin
		// call.
		for (AdminAPIKey key : lambdaContext.getAuthConfig().keys) {
			if (key.key.equals(apiKey)) {
				return key;
			}
		}
		AuditContextBase.addCustom("failedAPIKey", apiKey);
		AuditContextBase.addCustom("unauthorizedAdminCall", "true");
		throw new NotAuthenticatedException("Unknown API key", "unknown-api-key");
	}
}
