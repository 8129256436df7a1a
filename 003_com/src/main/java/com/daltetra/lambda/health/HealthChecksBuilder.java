package com.daltetra.lambda.health;

import com.codahale.metrics.health.HealthCheck;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

import java.util.HashMap;
import java.util.Map;

/**
 * Health checks of a service, registered by the context under "apinode.services.SERVICE". The
 * service is healthy when it is enabled, has an active generation that is not forced as not-alive,
 * and that generation defines endpoints.
 */
public class HealthChecksBuilder {

    public static Map<String, HealthCheck> buildForService(String serviceId, LambdaServiceConfig config) {
        Map<String, HealthCheck> checks = new HashMap<>();
        final boolean hasEndpoints = config != null && !config.endpoints.isEmpty();
        checks.put(serviceId, new HealthCheck() {
            @Override
            protected Result check() {
                ServiceManager manager = SpringUtils.getBean(ServicesService.class).getServiceManager(serviceId);
                if (manager == null) {
                    return Result.unhealthy("Unknown service " + serviceId);
                }
                String reason = manager.getNotAliveSimpleReason();
                if (reason != null) {
                    return Result.unhealthy(reason);
                }
                if (!hasEndpoints) {
                    return Result.unhealthy("The active generation of this service has no endpoint");
                }
                return Result.healthy();
            }
        });
        return checks;
    }
}
