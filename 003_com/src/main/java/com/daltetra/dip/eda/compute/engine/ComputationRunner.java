package com.daltetra.dip.eda.compute.engine;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;

public interface ComputationRunner extends AutoCloseable {

    /**
     * Trigger a computation and open a session to access the computation result.
     *
     * If the caller only needs the ComputationResult, then she should favor the
     * {@link #compute(Computation)} method, which will properly close the session for you.
     *
     * @return The session from which she will be able to access the computation
     *      result and the bigger data streams if relevant.
     */
    ComputationResultSession computeAndOpenSession(Computation computation) throws Exception;

    /**
     * The session is closed before returning, so only the ComputationResult stays usable; callers
     * needing data streams must use computeAndOpenSession. Exceptions thrown by close propagate
     * too.
     */
    default ComputationResult compute(Computation computation) throws Exception {
        try (ComputationResultSession session = this.computeAndOpenSession(computation)) {
            return session.getComputationResult();
        }
    }

    boolean isAlive();

}
