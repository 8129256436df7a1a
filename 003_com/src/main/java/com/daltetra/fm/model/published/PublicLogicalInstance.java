/*
 * Describes a logical instance as shown to API clients: its network, settings template and license
 * choice, image and machine type, volume sizes and encryption, snapshot schedule, cloud tags,
 * provider-specific networking and naming fields for AWS, Azure and GCP, and SSL certificate
 * sources. It holds only public fields with no logic, plus display labels for the template,
 * network and resource group.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.InstanceSettingsTemplate;
import com.daltetra.fm.model.db.LogicalInstance;

import java.util.List;

public class PublicLogicalInstance {

    public String id;

    public String virtualNetworkId;
    public String dssNodeType;

    public String label;
    public String description;


    public String instanceSettingsTemplateId;
    public List<String> fmTags;

    public LogicalInstance.InstanceLicenseSelectionMode licenseSelectionMode;
    public String sublicenseId;

    public String imageId;
    public String imageLabel;
    public String cloudInstanceType;

    /**
     * Boxed Integer, unlike the boolean flags, so sizes and IOPS can be null; unboxing a null here
     * throws NullPointerException, so check before arithmetic.
     */
    public Integer dataVolumeSizeGB;
    public Integer dataVolumeSizeMaxGB;
    public String dataVolumeType;
    public Integer dataVolumeIOPS;

    /**
     * Primitive booleans default to false, so encryption and public IP assignment are off unless
     * set.
     */
    public boolean encryptDataVolume;
    public String dataVolumeEncryptionKey;

    public boolean encryptRootVolume;

    /** Toggle for periodical automated snapshot of data disk. Disabled by default */
    public boolean enableAutomatedSnapshot;
    /** in hours */
    public Integer automatedSnapshotPeriod;
    /** in snapshots */
    public Integer automatedSnapshotRetention;
    /** Tags to add on created resources, if supported by the provider.
     */
    public  CloudTagList cloudTags;

    public boolean awsAssignElasticIP;
    public String awsElasticIPAllocationId;
    public String awsPrivateIP;
    public Integer awsRootVolumeSizeGB;
    public String awsRootVolumeType;
    public Integer awsRootVolumeIOPS;

    public boolean azureAssignElasticIP;
    public String azurePublicIPId;
    public String azurePrivateIP;
    public String azureInstanceName;
    public String azurePublicIPName;
    public String azureDataVolumeName;
    public String azureNicName;
    public String azureOSVolumeName;

    public String gcpZone;
    public String gcpPrivateIP;
    public boolean gcpAssignPublicIP;
    public String gcpPublicIPId;
    public String gcpInstanceName;
    public String gcpDataVolumeName;

    public List<String> additionalDomainNamesForCertificate;
    public String sslCertificatePEM;
    /**
     * The key may come as PEM text or as a reference to a secret held by AWS, Azure or GCP, named
     * by the fields that follow.
     */
    public LogicalInstance.CustomCertificateKeyStorageMode sslCertificateKeyStorageMode;
    public String sslCertificateKeyPEM;
    public String sslCertificateAwsSecretName;
    public String awsSecretsManagerRegion;
    public String azureSSLCertificateSecretName;
    public String azureSSLCertificateSecretVersion;
    public String azureKeyvaultUrl;
    public String azureSSLCertificateName;
    public String azureSSLCertificateVersion;
    public InstanceSettingsTemplate.CertificateContentType azureSSLCertificateContentType;
    public String azureUserAssignedManagedServiceIdentity;
    public String azureUserAssignedManagedServiceClientId;

    /** GCP SSL certificate secret identifier */
    public String sslCertificateGcpSecretId;

    /**
     * Only a flag is exposed here, not any password value.
     */
    public boolean hasInitialAdminPassword;

    public String instanceSettingsTemplateLabel;
    public String virtualNetworkLabel;
    public String resourceGroupForCreatedResources;
}
