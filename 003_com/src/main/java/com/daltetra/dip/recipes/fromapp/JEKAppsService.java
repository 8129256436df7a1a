/*
 * Fetches recipe-app manifests from the local backend through a privileged intercom call when the
 * bean is initialized, then registers one recipe per app in RecipeRegistry. The static test flag
 * lets tests skip the whole fetch.
 */
package com.daltetra.dip.recipes.fromapp;

import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.server.intercom.p.JobsIntercomPrivilegedController;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.TestFlag;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import javax.annotation.PostConstruct;

public class JEKAppsService {
    @VisibleForTesting
    public static final TestFlag skipInit = new TestFlag();

    @PostConstruct
    public void init() throws Exception {
        // When the flag is activated, init returns before any backend call, so no recipe-apps are
        // registered.
        if (skipInit.isActivated()) {
            return;
        }
        LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient();
        JobsIntercomPrivilegedController.RecipeAppsManifest manifests;
        try {
            manifests = apiClient.postFormToJSON(
                    "/dip/api/pintercom/jobs/get-recipe-app-manifests",
                    JobsIntercomPrivilegedController.RecipeAppsManifest.class
            );
        } finally {
            // Closing in finally releases the client even when the request throws; the exception
            // still propagates out of init.
            apiClient.close();
        }

        // The map key supplies the app id, and its manifest supplies the recipe metadata for that
        // id.
        for(Map.Entry<String, AppManifest> e : manifests.manifests.entrySet()) {
            AppManifest am = e.getValue();
            String appId = e.getKey();
            logger.info("Registering recipe-app " + appId);

            AppRecipeMeta arm = new AppRecipeMeta(appId, am);
            RecipeRegistry.register(arm);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.jek.apps");
}
