/*
 * Declares what an API node infrastructure offers: an infra status check and activity metrics that
 * each implementation must provide, plus system metrics that fail by default.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.NotImplementedException;

public interface ApiNodeInfraManager {
    InfoMessage.InfoMessages checkInfraStatus_NT(AuthCtx aCtx);

    /**
     * Both timeouts and the overriding connection name are passed to the implementation unchanged.
     */
    ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(AuthCtx authCtx, int connectTimeout, int socketTimeout,
                                                                               String overridingConnectionName) throws Exception;

    default SystemMetric.TimeAndMetricsByDeployment getSystemMetrics_NT(AuthCtx aCtx, int connectTimeout, int socketTimeout, String overridingConnectionName) throws Exception {
        // Infra types that support system metrics must override this method, or callers get
        // NotImplementedException at runtime.
        throw new NotImplementedException("System metrics are not yet supported for this infra type");
    }
}
