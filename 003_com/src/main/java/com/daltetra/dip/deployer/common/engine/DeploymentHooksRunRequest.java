/*
 * Permit request for one hook kernel, bound to a non-null infra whose key groups requests both for
 * per-infra limiting and for balanced prioritization.
 */
package com.daltetra.dip.deployer.common.engine;

import com.daltetra.dip.dataflow.kernel.master.locking.BalancedPrioritizationStrategy;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.google.common.base.Preconditions;

public class DeploymentHooksRunRequest implements BalancedPrioritizationStrategy.PermitRequestWithGroup<String>  {
    AbstractDeploymentInfra infra;

    public DeploymentHooksRunRequest(AbstractDeploymentInfra infra) {
        // A null infra fails here at construction rather than later in `getPermitGroupKey`.
        this.infra = Preconditions.checkNotNull(infra);
    }

    @Override
    public String getPermitGroupKey() {
        return infra.getKey();
    }
}
