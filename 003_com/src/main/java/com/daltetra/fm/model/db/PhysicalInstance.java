/*
 * JPA entity for the cloud machine behind a logical instance. It holds its own id, a lazily loaded
 * link to that logical instance, the AWS EC2 instance id and the current lifecycle stage. It
 * exposes getters only.
 */
package com.daltetra.fm.model.db;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * The cloud machine provisioned for a logical instance, and the stage of its lifecycle.
 */
@Entity(name="physicalinstance")
public class PhysicalInstance {
    public enum LifecycleStage {
        PROVISIONING,
        RUNNING,
        STOPPED
    }

    @Id
    private String id;

    @ManyToOne(fetch=FetchType.LAZY)
    private LogicalInstance logicalInstance;

    private String awsEC2InstanceId;

    /**
     * Stored by constant name, so renaming a LifecycleStage value breaks rows already written,
     * while reordering the values does not.
     */
    @Enumerated(EnumType.STRING)
    private LifecycleStage lifecycleStage;

    public String getId() {
        return id;
    }

    public String getAwsEC2InstanceId() {
        return awsEC2InstanceId;
    }

    public LifecycleStage getLifecycleStage() {
        return lifecycleStage;
    }
}
