/*
 * Unchecked exception whose message names the rejected infrastructure base type, using the type's
 * string form.
 */
package com.daltetra.dip.deployer.common.exceptions;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;

public class DeploymentInfraTypeException extends RuntimeException {

    public DeploymentInfraTypeException(AbstractDeploymentInfra.InfraType.BaseType type) {
        super("Invalid deployment infrastructure type: "  + type);
    }
}
