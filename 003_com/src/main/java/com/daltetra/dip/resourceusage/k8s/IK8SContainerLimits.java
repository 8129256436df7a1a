package com.daltetra.dip.resourceusage.k8s;

/**
 * Resources requested by and allowed to a Kubernetes container; -1 when not set.
 */
public interface IK8SContainerLimits {
    public int getMemRequestMB();

    public int getMemLimitMB();

    public double getCpuRequest();

    public double getCpuLimit();
}
