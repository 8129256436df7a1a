/*
 * Turns compute-resource-usage lifecycle reports into audit trail events and, for completed
 * usages, hands them on to aggregation. Start, update and complete each emit an audit object of
 * kind compute-resource-usage whose msgType names the phase, with the usage serialized as JSON.
 * reportComplete also publishes a to-aggregate event when aggregation is enabled, which the
 * aggregation service subscribes to. Kubernetes cluster status is audited with its cluster id and
 * pod status.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendComputeResourceUsageReportingService implements ComputeResourceUsageReportingService {
    
    @Autowired
    AuditTrailService auditTrailService;

    @Autowired
    private PubSubService pubSubService;
    
    /**
     * Read once when the instance is built, from the same parameter the aggregation service
     * checks; later changes to the parameter don't affect this instance.
     */
    private final boolean aggregationEnabled = DKUApp.getParams().getBoolParam("dku.usageReporting.cruAggregation.enabled", true);
    
    public void reportStart(ComputeResourceUsage usage) {
        auditTrailService.emit(new AuditObj("compute-resource-usage")
                .with("msgType", "compute-resource-usage-start")
                .with("computeResourceUsage", JSON.toJsonObject(usage)));
    }
    
    public void reportUpdate(ComputeResourceUsage usage) {
        auditTrailService.emit(new AuditObj("compute-resource-usage")
                .with("msgType", "compute-resource-usage-update")
                .with("computeResourceUsage", JSON.toJsonObject(usage)));
    }

    @Override
    public void reportComplete(ComputeResourceUsage usage) {
        auditTrailService.emit(new AuditObj("compute-resource-usage")
                .with("msgType", "compute-resource-usage-complete")
                .with("computeResourceUsage", JSON.toJsonObject(usage)));
        
        // Only completions are published, so start and update reports never reach the aggregation
        // counters.
        if (aggregationEnabled) {
            pubSubService.publish(new ComputeResourceUsageToAggregateEvent(usage));
        }
    }

    @Override
    public void reportK8SClusterStatus(KubernetesClusterUsageStatus status) {
        auditTrailService.emit(new AuditObj("compute-resource-usage")
                .with("msgType", "kubernetes-cluster-usage-status")
                .with("clusterId", status.clusterId)
                .with("podsStatus", JSON.toJsonObject(status.podsStatus)));
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.cru.reporting");
}
