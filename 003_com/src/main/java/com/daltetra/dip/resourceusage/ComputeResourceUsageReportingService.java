package com.daltetra.dip.resourceusage;

import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;

/**
 * Where the process reports the compute resources that its jobs, kernels and calls use. The
 * backend records them; the other processes forward them to the backend.
 */
public interface ComputeResourceUsageReportingService {
    public void reportStart(ComputeResourceUsage usage);

    public void reportUpdate(ComputeResourceUsage usage);

    public void reportComplete(ComputeResourceUsage usage);

    public void reportK8SClusterStatus(KubernetesClusterUsageStatus status);
}
