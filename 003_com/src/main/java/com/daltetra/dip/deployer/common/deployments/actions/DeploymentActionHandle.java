package com.daltetra.dip.deployer.common.deployments.actions;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.server.SpringUtils;

import java.io.IOException;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Active handle for interacting with a running DeploymentAction.
 *
 * It is returned by DeploymentActionsService.updateDeployment and deleteDeployment calls.
 * It is intended to be passed alongside the FutureThread spawned for
 * the DeploymentAction so that the sub-FutureThread running the Job
 * can easily set a few attributes.
 *
 * It can be closed via try-with-resources to easily handle:
 *      - Job/FutureThread update failure (exception caught)
 *      - Marking the running action as terminated, so users are not blocked.
 */
public class DeploymentActionHandle implements AutoCloseable {

    private final @NonNull DeploymentAction action;

    private final @NonNull FutureThread<?> futureThread;

    /**
     * Stays null unless the job sets it; close() passes null on to endDeploymentAction.
     */
    private @Nullable AbstractDeploymentHeavyStatus heavyStatus;

    private @Nullable VersionTag deploymentTag;

    public DeploymentActionHandle(@NonNull DeploymentAction action,
                                  @NonNull FutureThread<?> futureThread){
        this.action = action;
        this.futureThread = futureThread;
    }

    /**
     * The deployment key stays registered until this runs. Until then, any new update or delete on
     * the same deployment fails with ERR_DEPLOYER_ACTION_IN_PROGRESS, so always close the handle,
     * including on failure.
     */
    @Override
    public void close() throws IOException, CodedException {
        var actionsService = SpringUtils.getBean(DeploymentActionsService.class);
        actionsService.endDeploymentAction(this.action, this.futureThread, this.heavyStatus, this.deploymentTag);
    }

    // ================
    // Mutators
    // ================

    public void setHeavyStatus(@NonNull AbstractDeploymentHeavyStatus heavyStatus) {
        // Set this before close(); it is read only when the action ends.
        this.heavyStatus = heavyStatus;
    }

    /**
     * Written onto the stored update's deployment at close(), and ignored for deletions.
     */
    public void setActionDeploymentTag(@NonNull VersionTag deploymentTag){
        this.deploymentTag = deploymentTag;
    }


}
