package com.daltetra.fm.cloud;

/**
 * JSON friendly class that carries all the metadata fields associated with
 * virtual networks on multiple clouds.
 *
 */
public class VirtualNetworkMetadata {
    /**
     * No field is initialized here, so any field left unset stays null.
     */
    public String awsVpcId;
    public String awsSubnetId;
    public String azureVNId;
    public String azureSubnetName;
    public String gcpProjectId;
    public String gcpNetwork;
    public String gcpSubnetwork;
}
