/*
 * Abstract base for background deployment tasks. Subclasses fill the `report` field, which is
 * returned as the task result and attached to each progress snapshot. Log output is gathered by a
 * shared builder and exposed as a log tail. An abort with a message stores the message and then
 * delegates to the parent abort.
 */
package com.daltetra.dip.deployer.common.engine;

import com.daltetra.dip.futures.FutureProgressStateSnapshot;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.FutureThreadWithAbortMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;

import org.jspecify.annotations.Nullable;

public abstract class DeploymentFutureThread<T extends DeploymentReport> extends FutureThread<T> implements FutureThreadWithAbortMessage {

    protected DeploymentFutureThread(AuthCtx authCtx) {
        // The context is cast to `DSSAuthCtx`, so passing any other `AuthCtx` implementation
        // throws `ClassCastException` at construction.
        super((DSSAuthCtx) authCtx);
    }

    @Override
    public double getDangerosity() {
        return 0;
    }

    protected T report;

    @Override
    public T getResult() {
        return report;
    }

    final public DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

    @Override
    public SmartLogTail getLog() {
        return logTailBuilder.get();
    }

    @Override
    public DeploymentFutureProgressStateSnapshot getProgressSnapshot() {
        // The snapshot carries the report as it stands at this moment, which is null until the
        // subclass assigns it.
        return new DeploymentFutureProgressStateSnapshot(super.getProgressSnapshot(), report);
    }

    public static class DeploymentFutureProgressStateSnapshot extends FutureProgressStateSnapshot {
        public @Nullable DeploymentReport report;

        public DeploymentFutureProgressStateSnapshot(FutureProgressStateSnapshot snapshot, @Nullable DeploymentReport report) {
            // If the parent yields no snapshot, `states` keeps its default and only the report is
            // filled.
            if (snapshot != null) {
                this.states = snapshot.states;
            }
            this.report = report;
        }
    }
    public void abort(String warning) {
        // The message is stored before the parent abort runs, so it is already set by the time the
        // task starts aborting.
        this.abortMessage = warning;
        super.abort();
    }
    public String abortMessage;
}
