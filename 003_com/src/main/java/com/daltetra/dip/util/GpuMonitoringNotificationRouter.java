/*
 * Delivers GPU stats events to a given set of users through the WebSocketController singleton,
 * which init looks up.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.notifications.NotificationsRouter;
import com.daltetra.dip.server.controllers.WebSocketController;

import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class GpuMonitoringNotificationRouter implements NotificationsRouter {
    
    WebSocketController wsController;
    
    @Override
    public void init() {
        wsController = WebSocketController.getInstance();
    }
    
    public void sendStats(GPUMonitoringService.GpuStatsResponseEvent evt, Set<String> users) {
        // Nothing is sent before init has found a controller, or when no user is interested.
        if (wsController != null && users.size() > 0) {
            wsController.broadcastToUsers(evt, users);
        }
    }
}
