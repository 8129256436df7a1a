/*
 * Contract for a sync worker: the runner starts it with run and stops it through abort.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.security.AuthCtx;

public interface CSyncExecutor {
    void run(AuthCtx authCtx) throws Exception;

    /** called on abort */
    void abort();
}
