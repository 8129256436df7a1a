package com.daltetra.fm.model.published;

import java.util.List;

public class PublicProtoLogicalInstance {

    public String virtualNetworkId;
    public String instanceSettingsTemplateId;

    public String label;
    public String description;

    /**
     * Defaults to "design" when the field is not supplied. Every other string here starts null.
     */
    public String dssNodeType = "design";

    public String imageId;
    public String cloudInstanceType;

    public String dataVolumeType;
    public Integer dataVolumeSizeGB;
    public Integer dataVolumeSizeMaxGB;
    public Integer dataVolumeIOPS;

    /** Azure only */
    public String azurePublicIPId;
    public String azureInstanceName;
    public String azureDataVolumeName;
    public String azureOSVolumeName;
    public String azureNicName;
    public String azurePublicIPName;

    public String gcpInstanceName;
    public String gcpDataVolumeName;

    /**
     * Defaults to NONE. The key field next to it is not checked against the mode here.
     */
    public VolumeEncryptionMode volumesEncryption = VolumeEncryptionMode.NONE;
    public String volumesEncryptionKey;

    public Integer awsRootVolumeSizeGB;
    public String awsRootVolumeType;
    public Integer awsRootVolumeIOPS;

    /** Tags to add on created resources, if supported by the provider.
    */
    public CloudTagList cloudTags;

    /** FM usage tags, i.e. labels that are _not_ added to cloud resources */
    public List<String> fmTags;

    /**
     * A boxed Boolean, so null means "not specified", distinct from false. PublicLogicalInstance
     * uses a primitive boolean instead.
     */
    public Boolean enableAutomatedSnapshot;
    /** in hours */
    public Integer automatedSnapshotPeriod;
    /** in snapshots */
    public Integer automatedSnapshotRetention;

    public static enum VolumeEncryptionMode {
        NONE, DEFAULT_KEY, TENANT, CUSTOM
    }
}
