/*
 * Builds the real runner only when the first computation arrives, builds it once on a private
 * single-thread executor, and then forwards every computation to it. A four-state machine (INIT,
 * BUILDING, READY, DEAD) guarded by this object's monitor coordinates callers. The first caller
 * submits the builder, and concurrent callers wait on the same future outside the lock. Close or a
 * build failure moves the state to DEAD, after which computations fail with a coded kernel-failure
 * error.
 */
package com.daltetra.dip.eda.compute.engine;

import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.exceptions.CodedException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LazyRunner implements ComputationRunner {

    /**
     * INIT means nothing has been submitted, BUILDING means the future is pending, READY means
     * runner is set, and DEAD is final.
     */
    private enum State {
        INIT, BUILDING, READY, DEAD
    }

    private ExecutorService executor;
    private Callable<ComputationRunner> builder;
    private ComputationRunner runner;
    private Future<ComputationRunner> futureRunner;
    private State state;

    public LazyRunner(final Callable<ComputationRunner> builder) {
        // One thread is enough because the builder is submitted at most once, on the INIT to
        // BUILDING transition.
        executor = Executors.newSingleThreadExecutor();
        this.builder = builder;
        state = State.INIT;
    }

    @Override
    public ComputationResultSession computeAndOpenSession(Computation computation) throws Exception {
        return getOrBuildRunner().computeAndOpenSession(computation);
    }

    @Override
    public synchronized boolean isAlive() {
        switch (state) {
        case READY:
            return runner.isAlive();
        case INIT:
        case BUILDING:
            return true;
        default:
            return false;
        }
    }

    @Override
    public synchronized void close() throws Exception {
        switch (state) {
        case READY:
            // The state is set to DEAD and the field is cleared before the runner is closed, so a
            // concurrent isAlive or computation already sees a dead runner.
            ComputationRunner runnerCopy = runner;
            state = State.DEAD;
            runner = null;
            runnerCopy.close();
            break;
        case INIT:
        case BUILDING:
            state = State.DEAD;
            break;
        default:
        }
        // This also runs when the state is already DEAD, and in BUILDING it interrupts a build
        // still in progress.
        executor.shutdownNow();
    }

    private ComputationRunner getOrBuildRunner() throws Exception {
        synchronized (this) {
            // Callers finding BUILDING skip this chain and fall through to wait on the future that
            // was already submitted.
            if (state == State.INIT) {
                futureRunner = executor.submit(builder);
                state = State.BUILDING;
            } else if (state == State.READY) {
                return runner;
            } else if (state == State.DEAD) {
                throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE, "EDA kernel is dead");
            }
        }

        try {
            // The wait happens outside the monitor so that isAlive and close are not blocked while
            // the runner is being built.
            ComputationRunner builtRunner = futureRunner.get();
            synchronized (this) {
                // The state is no longer BUILDING if close ran during the build, and then the
                // runner that was just built must not be published.
                if (state == State.BUILDING) {
                    state = State.READY;
                    this.runner = builtRunner;
                }
                if (state == State.READY) {
                    return runner;
                }
                // A runner built after close is closed here, once, by the first waiter to see it.
                if (runner != builtRunner) {
                    runner = builtRunner;
                    builtRunner.close();
                }
                throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE, "EDA kernel is dead");
            }
        } catch (ExecutionException | InterruptedException e) {
            synchronized (this) {
                // A build failure or an interrupted wait kills this runner for good, and every
                // later computation then gets the dead-kernel error.
                state = State.DEAD;
                runner = null;
                executor.shutdownNow();
            }
            throw e;
        }
    }

    @Override
    public String toString() {
        return super.toString() + " with builder " + builder + " and runner " + runner + " in state " + state;
    }
}
