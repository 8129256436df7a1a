/*
 * Guards admin routes by checking a request against the admin keys from
 * lambdaContext.getAuthConfig(). It records the outcome in the audit context under
 * unauthorizedAdminCall: "false" when validation passes and "true" when it fails.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaContext;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class ApiNodeAuthVerificationService {
	
	public static final String AUDIT_LOG_REF_UNAUTHORIZED_ADMIN_CALL = "unauthorizedAdminCall";

	private LambdaContext lambdaContext;
	
	@Autowired
	public ApiNodeAuthVerificationService(LambdaContext lambdaContext){
		this.lambdaContext = lambdaContext;
	}

	 public void checkAdmin(HttpServletRequest req) throws IOException, DKUSecurityException {
			// Try to auth as an administrator : you must provide administrator sign of life in order to access admin routes.
			logger.debugV("Verify the admin API key");
			try{
				// A new ApiKeyAuthMethod is built on every call, so each check reads the key list
				// from the context at that moment.
				new ApiKeyAuthMethod<>(lambdaContext.getAuthConfig().keys).validate(req);
				AuditContextBase.addCustom(AUDIT_LOG_REF_UNAUTHORIZED_ADMIN_CALL, "false");
			} catch (UnauthorizedException | NotAuthenticatedException e) {
				AuditContextBase.addCustom(AUDIT_LOG_REF_UNAUTHORIZED_ADMIN_CALL, "true");
				throw e;
			}
	    }
	
	private static DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");
}
