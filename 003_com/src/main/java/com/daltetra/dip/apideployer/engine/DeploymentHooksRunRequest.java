/*
 * Asks for a run permit under the balanced prioritization strategy, with the deployment infra's id
 * as the group key. All requests for the same infra share one group. The constructor throws
 * NullPointerException for a null infra.
 */
package com.daltetra.dip.apideployer.engine;

import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.dataflow.kernel.master.locking.BalancedPrioritizationStrategy;
import com.google.common.base.Preconditions;

public class DeploymentHooksRunRequest implements BalancedPrioritizationStrategy.PermitRequestWithGroup<String> {

    AbstractDeploymentInfra infra;

    public DeploymentHooksRunRequest(AbstractDeploymentInfra infra) {
        this.infra = Preconditions.checkNotNull(infra);
    }

    @Override
    public String getPermitGroupKey() {
        return infra.id;
    }

}
