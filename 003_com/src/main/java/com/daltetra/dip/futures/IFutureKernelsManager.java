/*
 * Contract for acquiring a kernel handle per caller and job, returning or killing it, invalidating
 * kernels, and reporting usability.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;

public interface IFutureKernelsManager {
    public FutureKernelHandle acquireKernel(AuthCtx authCtx, String jobId) throws Exception;
    public void releaseKernel(FutureKernelHandle kernel);
    public void releaseAndKillKernel(FutureKernelHandle kernel);
    public void invalidateKernels() ;
    boolean isUsable();
}
