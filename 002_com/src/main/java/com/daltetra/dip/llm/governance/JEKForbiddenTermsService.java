package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.util.Set;

public class JEKForbiddenTermsService implements IForbiddenTermsService {
    @Override
    public Set<String> getForbiddenTerms_NoCheck(AuthCtx authCtx, AbstractLLMConnection.ForbiddenTermDetectionSettings settings) throws Exception {
        // Asks the local backend for the terms over the privileged intercom API. The settings are
        // sent as JSON, and the caller is sent as its auth context identifier. The client is
        // closed after this single call.
        try (LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient()) {
            // The cast matches the Set<String> type token that is passed in.
            return (Set<String>) apiClient.getForm("/dip/api/pintercom/llm-forbidden-terms/get", new TypeToken<Set<String>>() {},
                    "settings", JSON.json(settings),
                    "authCtxIdentifier", authCtx.getIdentifier()
                    );
        }
    }
}
