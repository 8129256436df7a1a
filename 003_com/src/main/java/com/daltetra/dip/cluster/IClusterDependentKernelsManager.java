package com.daltetra.dip.cluster;

/**
 * Handles from acquireKernel are returned through releaseKernel, or through releaseAndKillKernel
 * to end the kernel.
 */
public interface IClusterDependentKernelsManager<T extends ClusterDependentKernelHandle> {
    public boolean isUsable();

    public void invalidateKernels();

    public void releaseKernel(T kernelHandle);

    // acquire a kernel that depends on cluster settings
    public T acquireKernel(ClusterSettings clusterSettings) throws Exception;

    public void releaseAndKillKernel(T kernelHandle);
}
