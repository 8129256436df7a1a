/*
 * Decides whether another hook kernel permit may be granted, given the permits already held. Two
 * limits apply in turn: a global cap fixed at construction, then a per-infra cap read from the
 * candidate's infra settings. A refusal carries a readable reason and is logged as a warning; an
 * approval is logged as info.
 */
package com.daltetra.dip.deployer.common.engine;

import com.daltetra.dip.dataflow.kernel.master.locking.AcquirabilityTestResult;
import com.daltetra.dip.dataflow.kernel.master.locking.SchedulingConstraintPolicy;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

/**
 * Policy to limit the number of hooks running in parallel.
 * <ul>
 * <li>Global limit (active hooks for all infras must not exceed a maximum value)</li>
 * <li>Per infra limit (active hooks for a particular infra must not exceed a maximum value)</li>
 * </ul>
 */
public class DeploymentHooksRunLimiter implements SchedulingConstraintPolicy<DeploymentHooksRunRequest> {
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.hooks.run.limiter");
    private final int maxKernels;

    public DeploymentHooksRunLimiter(int maxKernels) {
        this.maxKernels = maxKernels;
    }
    
    @Override
    public ConstraintChecker<DeploymentHooksRunRequest> newConstraintChecker(List<DeploymentHooksRunRequest> acquiredPermits) {
        // The checker captures the list of acquired permits passed in and reads its current
        // contents on every `canBeAcquired` call.
        return new ConstraintChecker<DeploymentHooksRunRequest>() {

            @Override
            public AcquirabilityTestResult canBeAcquired(DeploymentHooksRunRequest candidatePermit) {
                // The global cap is checked first. With `maxKernels` 4 and 4 permits held, a
                // candidate is refused even if its infra has spare room; `maxKernels` 0 refuses
                // every request.
                if (acquiredPermits.size() >= maxKernels) {
                    logger.warnV("The global limit of deployment hooks kernels has already been reached, cannot authorize a new one (active: %d/maximum: %d)",
                            acquiredPermits.size(), maxKernels);
                    return AcquirabilityTestResult.no("The global limit of " + maxKernels + " running deployment hooks has been reached.");
                }

                // Counts the held permits whose infra key equals the candidate's. For example,
                // with three permits held, two of them for infra "a", a candidate for "a" whose
                // infra allows 2 gets a count of 2 and is refused.
                long count = acquiredPermits.stream().filter(p -> p.getPermitGroupKey().equals(candidatePermit.getPermitGroupKey())).count();
                if (count >= candidatePermit.infra.deploymentHookSettings.maxHooksKernels) {
                    logger.warnV(
                            "The maximum number of deployment hooks kernels for infra %s has already been reached, cannot authorize a new one (active: %d/maximum: %d)",
                            candidatePermit.getPermitGroupKey(),
                            count, candidatePermit.infra.deploymentHookSettings.maxHooksKernels);
                    return AcquirabilityTestResult.no(
                            "The limit of " + candidatePermit.infra.deploymentHookSettings.maxHooksKernels + " running deployment hooks for this infra has been reached.");
                }

                logger.infoV("Allowing to create a new deployment hooks kernel for infra %s", candidatePermit.getPermitGroupKey());
                return AcquirabilityTestResult.yes();
            }
        };
    }
}
