/*
 * Runs a deployment task as a background future whose report is both the final result and part of
 * every progress snapshot. execute stores what the subclass's compute returns, so getResult and
 * any snapshot carry null until compute finishes. Each snapshot also holds the hook execution
 * status object and the base progress states. Log output collects through a shared log tail
 * builder.
 */
package com.daltetra.dip.apideployer.engine;

import com.daltetra.dip.futures.FutureProgressStateSnapshot;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;

public abstract class DeploymentFutureThread<T> extends FutureThread<T> {
    public final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

    protected T report;

    protected DeploymentHooksReport.HookExecutionStatus hookExecutionStatus = new DeploymentHooksReport.HookExecutionStatus();

    protected DeploymentFutureThread(AuthCtx authCtx) {
        // The cast throws ClassCastException if the given context is not a DSSAuthCtx.
        super((DSSAuthCtx) authCtx);
    }

    @Override
    public double getDangerosity() {
        return 0;
    }

    @Override
    public T getResult() {
        return report;
    }

    public void execute() throws Exception {
        report = compute();
    }

    protected abstract T compute() throws Exception;

    public SmartLogTail getLog() {
        return logTailBuilder.get();
    }

    public static class DeploymentFutureProgressStateSnapshot<T> extends FutureProgressStateSnapshot {

        public T report;
        public DeploymentHooksReport.HookExecutionStatus deploymentHookExecutionStatus;

        public DeploymentFutureProgressStateSnapshot(FutureProgressStateSnapshot snapshot, T report, DeploymentHooksReport.HookExecutionStatus deploymentHookExecutionStatus){
            // When the base snapshot is null, states keeps its default value.
            if (snapshot != null) this.states = snapshot.states;
            this.report = report;
            this.deploymentHookExecutionStatus = deploymentHookExecutionStatus;
        }
    }

    @Override
    public DeploymentFutureProgressStateSnapshot<T> getProgressSnapshot() {
        // The status object is not copied, so a snapshot taken mid-run sees later changes made to
        // it. A report assigned after the snapshot does not appear in it.
        return new DeploymentFutureProgressStateSnapshot<>(super.getProgressSnapshot(), report, hookExecutionStatus);
    }
}
