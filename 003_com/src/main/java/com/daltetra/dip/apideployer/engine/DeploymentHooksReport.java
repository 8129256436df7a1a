/*
 * Records the outcome of deployment hooks in three types: an info-message report, a per-hook
 * result and a per-deployment hook status. A hook result is created when its hook starts, with the
 * status not finished. It then takes a final status from the kernel's result or from an
 * interruption, a timeout or an error. The deployment status moves between no hook, skipped, in
 * progress, failed and success. Every transition except noHookDefined also replaces the status
 * message.
 */
package com.daltetra.dip.apideployer.engine;

import com.daltetra.dip.apideployer.datamodel.config.DeploymentHookResult;
import com.daltetra.dip.coremodel.InfoMessage;

import java.util.ArrayList;
import java.util.List;

public class DeploymentHooksReport extends InfoMessage.InfoMessages {

    public DeploymentHooksReport.HookExecutionStatus deploymentHookExecutionStatus;

    @Override
    public void summarize() {
        super.summarize();
        // If the base summary finds no severity, for example because there are no messages, the
        // report counts as a success.
        if (maxSeverity == null) {
            maxSeverity = InfoMessage.Severity.SUCCESS;
        }
    }

    public static class HookResult {
        String name;

        enum HookStatus {
            SUCCESS,
            WARNING,
            ERROR,
            NOT_FINISHED,
            INTERRUPTED,
            TIMED_OUT;
        }

        HookStatus status = HookStatus.NOT_FINISHED;
        String message;

        public static HookResult startExecutingHook(String name) {
            HookResult hookResult = new HookResult();
            hookResult.name = name;
            return hookResult;
        }

        public void setExecutionResult(DeploymentHookResult result) {
            // The kernel's status is matched by enum name. A name outside this list throws
            // IllegalArgumentException, and a null status throws NullPointerException.
            this.status = HookStatus.valueOf(result.status.toString());
            this.message = result.message;
        }

        public void executionInterrupted() {
            this.status = HookStatus.INTERRUPTED;
        }

        public void executionTimedOut() {
            this.status = HookStatus.TIMED_OUT;
        }

        public void executionError() {
            this.status = HookStatus.ERROR;
        }
    }


    public static class HookExecutionStatus {
        DeploymentHooksReport.HookExecutionStatus.DeploymentStatus deploymentStatus;
        String deploymentStatusMessage;

        enum DeploymentStatus {
            NO_HOOK, SKIPPED, IN_PROGRESS, FAILED, SUCCESS
        }

        /**
         * Both hook counters start at -1, not 0, and no method in this class changes them.
         */
        public long preHooks = -1;
        public List<DeploymentHooksReport.HookResult> preHookResults = new ArrayList<>();
        public long postHooks = -1;
        public List<DeploymentHooksReport.HookResult> postHookResults = new ArrayList<>();

        public void skipDeployment(String deploymentStatusMessage) {
            this.deploymentStatusMessage = deploymentStatusMessage;
            this.deploymentStatus = DeploymentStatus.SKIPPED;
        }

        public void doDeployment(String preHookMessage) {
            this.deploymentStatusMessage = preHookMessage;
            this.deploymentStatus = DeploymentStatus.IN_PROGRESS;
        }

        public void failDeployment(String deploymentStatusMessage) {
            this.deploymentStatusMessage = deploymentStatusMessage;
            this.deploymentStatus = DeploymentStatus.FAILED;
        }

        public void noHookDefined() {
            // Unlike the other transitions, this keeps any earlier status message.
            this.deploymentStatus = DeploymentStatus.NO_HOOK;
        }

        public void succeedDeployment(String deploymentStatusMessage) {
            this.deploymentStatusMessage = deploymentStatusMessage;
            this.deploymentStatus = DeploymentStatus.SUCCESS;
        }
    }
}
