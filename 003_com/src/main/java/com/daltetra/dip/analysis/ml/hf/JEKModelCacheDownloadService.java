/*
 * Carries out model cache operations by forwarding each call over HTTP to intercom endpoints on
 * the local host, instead of doing the work in this process. Each method takes one API ticket and
 * opens a ticket-authenticated client with that ticket's secret. It makes a single request, and
 * try-with-resources closes the client before the ticket usage. A download is a two-step exchange:
 * the POST returns a future response, and the method then blocks until that future completes on
 * the server side.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.intercom.t.ModelCacheIntercomController;
import com.google.gson.reflect.TypeToken;

import org.jspecify.annotations.Nullable;

public class JEKModelCacheDownloadService implements IModelCacheDownloadService {

    @Override
    public void downloadModelIfNeeded_Check(String modelKey, AuthCtx authCtx, @Nullable String connectionName) throws Exception {
        // The ticket usage is scoped to this one call, so every operation spends its own ticket.
        try (APITicketService.TicketUsage tu = SpringUtils.getBean(APITicketService.class).getAndUseSingleTicket()) {
            try (TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                // A null connectionName is passed through as a form field; the server side decides
                // what it means.
                FutureResponse<Void> initialFutureResponse = apiClient.postFormToJSON("/dip/api/tintercom/ml/hf/download-model",
                    new TypeToken<FutureResponse<Void>>(){},
                    "modelKey", modelKey, "connectionName", connectionName
                );

                // Blocks until the remote download future finishes, so the caller only returns
                // once the model is available or the wait fails.
                apiClient.waitCompletion(initialFutureResponse, new TypeToken<FutureResponse<Void>>(){}, null, null);
            }
        }
    }

    @Override
    public String getLocalModelPath(String modelKey) throws Exception {
        try (APITicketService.TicketUsage tu = SpringUtils.getBean(APITicketService.class).getAndUseSingleTicket()) {
            try (TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                ModelCacheIntercomController.LocalModelInfo localModelInfo = apiClient.getForm("dip/api/tintercom/ml/hf/model/local-path", ModelCacheIntercomController.LocalModelInfo.class, "modelKey", modelKey);
                // Only the path field of the returned info object is exposed to callers.
                return localModelInfo.modelPath;
            }
        }
    }

    @Override
    public String getBaseModelKey(String modelKey) throws Exception {
        try (APITicketService.TicketUsage tu = SpringUtils.getBean(APITicketService.class).getAndUseSingleTicket()) {
            try (TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                return apiClient.getForm("dip/api/tintercom/ml/hf/model/base-model-key", String.class, "modelKey", modelKey);
            }
        }
    }
}
