package com.daltetra.dip.llm.governance.forbiddenterms;

import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.util.Set;

/**
 * This is a simple implementation of the forbidden terms detector for the JEK. It proxies the actual list retrieval 
 * to the backend. 
 */
public class JEKForbiddenTermsService implements IForbiddenTermsService {

	@Override
	public Set<String>  getForbiddenTerms_NoCheck(AuthCtx authCtx, ForbiddenTermsDetectionGuardrail.Params settings) throws Exception {
		// One client per call, closed on exit. The settings are sent as JSON, and the auth context
		// only as its identifier for the backend to resolve.
		try (LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient()) {
			// No caching here: each call issues one request to the backend.
			return apiClient.getForm(
			"/dip/api/pintercom/llm-forbidden-terms/get",
			new TypeToken<Set<String>>(){},
			"settings", JSON.json(settings),
			"authCtxIdentifier", authCtx.getIdentifier()
			);
		}
	}


}
