/*
 * A do-nothing implementation: it reports itself unusable, hands out no kernels, and ignores every
 * release, kill and invalidation call.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;

public class NoopFutureKernelsManager implements IFutureKernelsManager {

    @Override
    public void invalidateKernels() {
        //nop
    }

    @Override
    public void releaseKernel(FutureKernelHandle kernel) {
        //nop
    }

    @Override
    public FutureKernelHandle acquireKernel(AuthCtx authCtx, String jobId) throws Exception {
        // Returns null instead of a handle, so a caller that skips the isUsable check gets null
        // here.
        return null;
    }

    @Override
    public boolean isUsable() {
        return false;
    }

    @Override
    public void releaseAndKillKernel(FutureKernelHandle kernel) {
        //nop
    }

}
