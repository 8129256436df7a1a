/*
 * Bundles the two Cobuild routers so one init call subscribes both directions: first
 * frontend-to-backend updates, then backend-to-frontend stream updates.
 */
package com.daltetra.dip.notifications;

import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendNotificationsRouter implements NotificationsRouter {

    private final CobuildFromFrontendNotificationsRouter fromFrontendRouter;
    private final CobuildToFrontendNotificationsRouter toFrontendRouter;


    public CobuildFrontendNotificationsRouter(
        CobuildFromFrontendNotificationsRouter fromFrontendRouter,
        CobuildToFrontendNotificationsRouter toFrontendRouter
    ) {
        this.fromFrontendRouter = fromFrontendRouter;
        this.toFrontendRouter = toFrontendRouter;
    }

    @Override
    public void init() {
        fromFrontendRouter.init();
        toFrontendRouter.init();
    }
}
