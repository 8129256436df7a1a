/*
 * Static helpers for the deployer. One forces class initialization of the infrastructure and
 * endpoint-config model classes. The others each read a timeout in milliseconds from the
 * application parameters, passing a built-in default to getIntParam along with the parameter key.
 */
package com.daltetra.dip.deployer.common;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

public class DeployerUtils {

    /**
     * Defaults in milliseconds: 60000 is one minute, 120000 two minutes and 3600000 one hour, so
     * infrastructure calls get a far longer socket timeout than unified-monitoring calls.
     */
    private static final int DEFAULT_UM_CONNECT_TIMEOUT_MS = 60000;
    private static final int DEFAULT_UM_SOCKET_TIMEOUT_MS = 120000;
    private static final int DEFAULT_INFRA_CONNECT_TIMEOUT_MS = 60000;
    private static final int DEFAULT_INFRA_SOCKET_TIMEOUT_MS = 3600000;

    private DeployerUtils(){
        // Protect a default constructor
    }

    /** Force class loading of all classes related to infrastructure management */
    public static void loadClass() {
        DKUtils.forceInit(AbstractDeploymentInfra.class);
        DKUtils.forceInit(LambdaEndpointConfig.class);
    }
    public static int getUnifiedMonitoringConnectTimeout() {
        return ApplicationConfigurator.getParams().getIntParam("dku.deployer.umConnectTimeout", DEFAULT_UM_CONNECT_TIMEOUT_MS);
    }
    public static int getUnifiedMonitoringSocketTimeout() {
        return ApplicationConfigurator.getParams().getIntParam("dku.deployer.umSocketTimeout", DEFAULT_UM_SOCKET_TIMEOUT_MS);
    }

    public static int getInfraConnectTimeout() {
        return ApplicationConfigurator.getParams().getIntParam("dku.deployer.infraConnectTimeout", DEFAULT_INFRA_CONNECT_TIMEOUT_MS);
    }

    public static int getInfraSocketTimeout() {
        return ApplicationConfigurator.getParams().getIntParam("dku.deployer.infraSocketTimeout", DEFAULT_INFRA_SOCKET_TIMEOUT_MS);
    }
}
