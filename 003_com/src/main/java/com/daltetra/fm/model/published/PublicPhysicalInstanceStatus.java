/*
 * Reports the live state of a cloud machine: whether a physical instance and machine exist and are
 * up, provider identifiers for AWS, Azure and GCP, lifecycle stage, last agent heartbeat, network
 * addresses and URLs, and related labels and volume sizes.
 */
package com.daltetra.fm.model.published;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.server.agentapi.AgentAPIController;

public class PublicPhysicalInstanceStatus {

    public boolean hasPhysicalInstance;

    public boolean cloudMachineExists;
    public boolean cloudMachineIsUp;
    public boolean cloudInTransition;
    /**
     * Starts as an empty message list, so callers can add messages without a null check.
     */
    public InfoMessage.InfoMessages statusMessages = new InfoMessage.InfoMessages();

    public String awsRegionId;
    public String awsInstanceId;

    public String azureResouceGroup;
    public String azureInstanceName;
    public String azureOSVolumeName;
    public String azureDataVolumeName;
    public String azureNicName;
    public String azurePublicIPName;
    public String azureDataVolumeResourceGroup;

    public String gcpProjectId;
    public String gcpZone;
    public String gcpInstanceName;
    public String gcpDataVolumeName;

    public String imageId;

    public PhysicalInstance.LifecycleStage stage;
    /**
     * Primitive long, so a missing heartbeat reads as 0 rather than null.
     */
    public long lastHeartbeatTimestamp;
    public AgentAPIController.HeartbeatState lastHeartbeatState;

    public String privateIP;
    public String publicIP;
    public String privateDNS;
    public String publicDNS;
    public String privateURL; // http://host:port
    public String publicURL; // http://host:port

    public boolean logicalInstanceExists;
    public String logicalInstanceLabel;

    public String instanceSettingsTemplateId;
    public String instanceSettingsTemplateLabel;

    public String virtualNetworkLabel;

    /**
     * Primitive ints, unlike the nullable Integer sizes of PublicLogicalInstance, so an unknown
     * size reads as 0.
     */
    public int dataVolumeSizeGB;

    public int dataVolumeSizeMaxGB;
}
