package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.VirtualNetwork;

import java.util.List;

/**
 * Only cloudTags (empty list) and internetAccessMode (YES) have non-null defaults.
 * awsAutoCreateSecurityGroups starts false, and the lists and strings start null.
 */
public class ProtoVirtualNetworkDTO {
    /**
     * Not transient, unlike the same field in InstanceSettingsTemplateDTO, so it is serialized
     * with the rest.
     */
    public String forcedID;
    public String label;
    public String description;

    /** Tags to add on created resources, if supported by the provider.
     */
    public CloudTagList cloudTags = new CloudTagList();

    public VirtualNetwork.VirtualNetworkMode mode;

    public String awsVpcId;
    public String awsSubnetId;
    /** If true, auto-creates security groups and adds them to the allowed groups. */
    public boolean awsAutoCreateSecurityGroups = false;
    public List<String> awsSecurityGroups;

    public String azureVnId;
    public String azureSubnetId;
    /** If true, the allowed security groups are automatically updated */
    public boolean azureAutoUpdateSecurityGroups;

    public String gcpProjectId;
    public String gcpNetwork;
    public String gcpSubnetwork;
    public List<String> gcpNetworkTags;
    public boolean allowIngressSSH;

    /** Name of the Azure Resource Group into which automatically created resources should be put.
     */
    public String azureRgNameForCreatedResources;

    /** What level of Internet access the instances should be provided with.
     */
    public InternetAccessMode internetAccessMode = InternetAccessMode.YES;

    public static enum InternetAccessMode {
        NO, EGRESS_ONLY, YES
    }


}
