package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.VirtualNetwork;

/**
 * cloudTags has no default and may be null, unlike in ProtoVirtualNetworkDTO.
 */
public class VirtualNetworkSettingsDTO {

    public String id;
    public String label;
    public String description;

    /** Tags to add on created resources, if supported by the provider.
    */
    public CloudTagList cloudTags;

    public VirtualNetwork.VirtualNetworkMode mode;

    public String managedCidr;

    public String awsVpcId;
    public String awsAvailabilityZone;
    public String awsSubnetId;
    /**
     * Security groups and GCP network tags are single strings here, whereas ProtoVirtualNetworkDTO
     * holds them as lists.
     */
    public String awsSecurityGroups;
    public String awsDefaultSecurityGroup;

    public boolean awsAssignPublicIP; // AWS: if true, instances are assigned a public IP

    public boolean azureAssignPublicIP; // Azure: if true the Azure VM will be assigned a public IP

    public boolean gcpAssignPublicIP; // GCP: if true, instances have a public IP address

    public String azureVnId;
    public String azureRgName;
    public String azureSubnet;
    public String azureDnsZoneId;

    /** Name of the Azure Resource Group into which automatically created resources should be put.
    */
    public String azureRgNameForCreatedResources;

    public String gcpProjectId;
    /** Name of the GCP Project in which automatically created resources should be put.
     */
    public String gcpProjectIdForCreatedResources;
    public String gcpNetwork;
    public String gcpSubnetwork;
    public String gcpRegion;
    public String gcpZone;
    public String gcpCloudDnsPrivateIPZoneId;
    public String gcpCloudDnsPublicIPZoneId;
    public String gcpNetworkTags;

    public boolean managedNodesDirectory;
    public String eventServerNodeLabel;
    public String governServerNodeLabel;

    public VirtualNetwork.NodesDirectoryDeployerMode nodesDirectoryDeployerMode;

    /**
     * DNS and HTTPS default to NONE and HTTP to DISABLE. mode and nodesDirectoryDeployerMode have
     * no default and start null.
     */
    public VirtualNetwork.DNSStrategy dnsStrategy = VirtualNetwork.DNSStrategy.NONE;
    public String contactMail;
    public String awsRoute53PrivateIPZoneId;
    public String awsRoute53PublicIPZoneId;
    public VirtualNetwork.HTTPSStrategy httpsStrategy = VirtualNetwork.HTTPSStrategy.NONE;
    public VirtualNetwork.HTTPStrategy httpStrategy = VirtualNetwork.HTTPStrategy.DISABLE;

    public String awsRegionId;

    public int nbInstances; // Number of instances using this virtual network
    public int nbInstancesProvisioned; // Number of instances using this virtual network, currently in 'provisioned' state

}
