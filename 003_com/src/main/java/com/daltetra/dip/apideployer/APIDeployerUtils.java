/*
 * A static-only holder whose one method passes the deployment class, the infrastructure class and
 * the Lambda endpoint config class to DKUtils.forceInit, one call each.
 */
package com.daltetra.dip.apideployer;

import com.daltetra.dip.apideployer.datamodel.config.Deployment;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentInfra;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

public class APIDeployerUtils {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private APIDeployerUtils() {}

    public static void loadClass() {
        DKUtils.forceInit(Deployment.class);
        DKUtils.forceInit(DeploymentInfra.class);
        DKUtils.forceInit(LambdaEndpointConfig.class);
    }

}
