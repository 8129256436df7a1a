package com.daltetra.dip.resourceusage;

import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;

/**
 * Drops every report: for processes, such as the command line tools, that record no usage.
 */
public class NoopComputeResourceUsageReportingService implements ComputeResourceUsageReportingService {
    @Override
    public void reportStart(ComputeResourceUsage usage) {
    }

    @Override
    public void reportUpdate(ComputeResourceUsage usage) {
    }

    @Override
    public void reportComplete(ComputeResourceUsage usage) {
    }

    @Override
    public void reportK8SClusterStatus(KubernetesClusterUsageStatus status) {
    }
}
