package com.daltetra.dip.kernels;

import java.util.ArrayList;
import java.util.List;

/**
        Base class for kernel manager. This is a collection of all kernels
        and a collection of free kernels.
    */
public abstract class DSSKernelManagerBase {
    protected List<DSSKernelBase> allKernels = new ArrayList<DSSKernelBase>();
    protected List<DSSKernelBase> freeKernels = new ArrayList<DSSKernelBase>();

    protected abstract DSSKernelBase newKernel() throws Exception;

    /** Kills a non-free kernel and removes it from the managed kernels **/
    public synchronized void releaseAndDestroyKernel(DSSKernelBase kernel) {
        // These asserts are checked only when assertions are enabled. Otherwise a free or unknown
        // kernel passes through unchecked.
        assert(allKernels.contains(kernel));
        assert(!freeKernels.contains(kernel));
        try {
            // A failing kill is ignored so that the kernel is still dropped from allKernels.
            kernel.killWithoutMercy();
        } catch(Exception e) {}
        allKernels.remove(kernel);
    }
}
