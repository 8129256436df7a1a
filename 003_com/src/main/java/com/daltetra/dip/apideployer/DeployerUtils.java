/*
 * Static-only helper whose loadClass forces static initialization of two deployment config classes
 * ahead of their first use.
 */
package com.daltetra.dip.apideployer;

import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

public class DeployerUtils {
    /**
     * Private constructor blocks instantiation.
     */
    private DeployerUtils() {}

    public static void loadClass() {
        // Force static initialization of these classes
        DKUtils.forceInit(AbstractDeploymentInfra.class);
        DKUtils.forceInit(LambdaEndpointConfig.class);
    }
}
