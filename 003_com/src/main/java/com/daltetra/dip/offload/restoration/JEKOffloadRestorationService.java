/*
 * Restores offloaded models by asking the local server, through its ticket-authenticated intercom
 * API, to run the restoration, and then blocking until that work finishes. Each model version gets
 * its own request, made with a ticket from APITicketService. The saved-model overload walks the
 * version folders on disk and restores them one by one through the single-version method. Both
 * methods return at once when the "modelOffload" flag is off.
 */
package com.daltetra.dip.offload.restoration;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SMMgmtService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.reflect.TypeToken;

import java.io.File;

public class JEKOffloadRestorationService implements OffloadRestorationService {
    private static final DKULogger logger = DKULogger.getLogger("dku.offload");

    @Override
    public void restoreIfNeeded(FullModelId fmi) throws Exception {
        if (!FeatureFlags.isEnabled("modelOffload")) return;
        logger.infoV("Restoring model %s from remote storage", fmi);
        // The ticket usage and the client are both try-with-resources, so they close in reverse
        // order even if the request or the wait throws. The ticket's secret authenticates the
        // client.
        try (APITicketService.TicketUsage ticketUsage = SpringUtils.getBean(APITicketService.class).getAndUseSingleTicket();
             TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(ticketUsage.getTicket().getSecret())) {
            FutureResponse<Void> restorationFuture =
                    apiClient.postFormToJSON(
                            "/dip/api/tintercom/model-offload/restore",
                            new TypeToken<FutureResponse<Void>>() {
                            },
                            "fmi",
                            fmi.toString());
            // Waits for the server's future to complete, so the restoration is synchronous from
            // the caller's point of view.
            apiClient.waitCompletion(restorationFuture);
        }
    }

    @Override
    public void restoreIfNeeded(SavedModel savedModel) throws Exception {
        if (!FeatureFlags.isEnabled("modelOffload")) return;
        // Versions are restored one at a time. The first failure propagates and skips the
        // remaining folders. Each folder name is used as the version ID.
        for (File versionFolder : SMMgmtService.listVersionFolders(savedModel)) {
            restoreIfNeeded(new FullModelId(savedModel.projectKey, savedModel.id, versionFolder.getName()));
        }
    }
}
