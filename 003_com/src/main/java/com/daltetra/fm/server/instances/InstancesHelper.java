package com.daltetra.fm.server.instances;

import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.server.db.DatabaseAccessService;

/**
 * Lookups of instances shared by the instance services.
 */
public class InstancesHelper {

    /** The physical instance of a tenant's logical instance, null when none is provisioned */
    public static PhysicalInstance getPhysicalInstance(DatabaseAccessService dbService, String tenantId, String instanceId) {
        return dbService.getSingleResult(PhysicalInstance.class,
                "SELECT pi from physicalinstance pi where pi.logicalInstance.tenant.id=?1 AND pi.logicalInstance.id=?2", tenantId, instanceId);
    }

    /** The stage of a physical instance, null when there is none */
    public static PhysicalInstance.LifecycleStage computeLifeCycleStage(PhysicalInstance instance) {
        return instance == null ? null : instance.getLifecycleStage();
    }

    public static void assertInstanceRunning(PhysicalInstance.LifecycleStage stage) {
        if (stage != PhysicalInstance.LifecycleStage.RUNNING) {
            throw new IllegalStateException("Instance is not running (" + (stage == null ? "not provisioned" : stage) + ")");
        }
    }
}
